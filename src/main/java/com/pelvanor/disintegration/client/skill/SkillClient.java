package com.pelvanor.disintegration.client.skill;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.KatanaSwing;
import com.pelvanor.disintegration.client.SlimeClient;
import com.pelvanor.disintegration.skill.Skill;
import com.pelvanor.disintegration.skill.SkillEffects;
import com.pelvanor.disintegration.skill.Skills;
import com.pelvanor.disintegration.species.Reincarnation;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;

import org.jspecify.annotations.Nullable;

/**
 * Client side of skills: the skill keys, each skill's cooldown as the server reports it, the local chant
 * and the sense effect.
 */
public final class SkillClient {
    /** The four skill keys — public so the HUD can show which key drives each slot. */
    public static final KeyMapping[] KEYS = {
            new KeyMapping("key.disintegration.skill_1", InputConstants.Type.KEYSYM, 29, SlimeClient.CATEGORY),
            new KeyMapping("key.disintegration.skill_2", InputConstants.Type.KEYSYM, 27, SlimeClient.CATEGORY),
            new KeyMapping("key.disintegration.skill_3", InputConstants.Type.KEYSYM, 6, SlimeClient.CATEGORY),
            new KeyMapping("key.disintegration.skill_4", InputConstants.Type.KEYSYM, 25, SlimeClient.CATEGORY)
    };

    /**
     * Keyed by skill. Each entry holds the game tick the skill is ready at and the full length it
     * was given, so the HUD can show a fraction.
     */
    private static final Map<Skill, Cooldown> COOLDOWNS = new EnumMap<>(Skill.class);
    /**
     * The press state last sent to the server for each slot. It is compared against so that only
     * edges send a KeyC2S, not every tick a key is held.
     */
    private static final boolean[] DOWN = new boolean[4];
    /**
     * -1 means no chant. chantSlot only matters while chantStart is 0 or more.
     */
    private static long chantStart = -1L;
    private static int chantSlot = -1;
    private static long senseUntil;

    private SkillClient() {}

    public static void register() {
        for (KeyMapping key : KEYS) KeyMappingHelper.registerKeyMapping(key);
        ClientPlayNetworking.registerGlobalReceiver(Skills.CooldownS2C.TYPE, (payload, ctx) -> {
            Skill skill = Skill.byId(payload.skill());
            if (skill == null || ctx.client().level == null) return;
            // A zero or negative length clears the skill's cooldown.
            if (payload.ticks() <= 0) {
                COOLDOWNS.remove(skill);
            } else {
                // At game time 1000 with 100 ticks this stores readyAt 1100 and total 100.
                COOLDOWNS.put(skill, new Cooldown(ctx.client().level.getGameTime() + payload.ticks(), payload.ticks()));
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(SkillEffects.SenseS2C.TYPE, (payload, ctx) -> {
            if (ctx.client().level != null) senseUntil = ctx.client().level.getGameTime() + payload.ticks();
        });
        ClientTickEvents.END_CLIENT_TICK.register(SkillClient::tick);
        // chantSlot is left as it is. Setting chantStart to -1 already makes it inert.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            COOLDOWNS.clear();
            java.util.Arrays.fill(DOWN, false);
            chantStart = -1L;
            senseUntil = 0L;
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                DisintegrationMod.id("skills"), SkillHud::extract);
    }

    private static void tick(net.minecraft.client.Minecraft mc) {
        boolean playing = mc.player != null && mc.level != null && Reincarnation.species(mc.player) != null;
        for (int i = 0; i < KEYS.length; i++) {
            boolean clicked = false;
            while (KEYS[i].consumeClick()) clicked = true;
            // Held state is dropped with no release packet.
            if (!playing) {
                DOWN[i] = false;
                continue;
            }
            // Any open screen counts as the key being released.
            boolean down = KEYS[i].isDown() && mc.gui.screen() == null;
            // A press released again before this poll still shows up as a click; report it as a press too.
            if ((down || clicked && mc.gui.screen() == null) && !DOWN[i]) {
                DOWN[i] = true;
                ClientPlayNetworking.send(new Skills.KeyC2S(i, true));
                Skill skill = Skills.inSlot(mc.player, i);
                if (skill != null && skill.channel && remaining(skill) <= 0.0f) {
                    chantStart = mc.level.getGameTime();
                    chantSlot = i;
                }
            }
            // After a click-only tap, down is false, so the press just sent is followed by a
            // release in the same tick.
            if (!down && DOWN[i]) {
                DOWN[i] = false;
                ClientPlayNetworking.send(new Skills.KeyC2S(i, false));
                if (chantSlot == i) chantStart = -1L;
            }
        }
        // The strict < keeps an entry through the tick equal to readyAt. remaining() already
        // returns 0 there.
        if (mc.level != null) COOLDOWNS.values().removeIf(c -> c.readyAt() < mc.level.getGameTime());
    }

    /** Ticks left on a skill's cooldown, fractional. */
    public static float remaining(Skill skill) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Cooldown c = COOLDOWNS.get(skill);
        if (c == null || mc.level == null) return 0.0f;
        // Subtracting the partial tick smooths the count between ticks. With readyAt 1100, time
        // 1090 and partial 0.5, this gives 9.5.
        return Math.max(0.0f, c.readyAt() - mc.level.getGameTime()
                - mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    /** The cooling fraction left on a skill's cooldown, 1 right after the cast down to 0. */
    public static float cooldownFraction(Skill skill) {
        Cooldown c = COOLDOWNS.get(skill);
        // The total check avoids dividing by zero. The cap of 1 covers a remaining time that
        // exceeds the total.
        return c == null || c.total() <= 0 ? 0.0f : Math.min(1.0f, remaining(skill) / c.total());
    }

    /** How far the local chant has progressed, 0..1, or -1 when nothing is being chanted. */
    public static float chant() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (chantStart < 0 || mc.level == null || mc.player == null) return -1.0f;
        // A chant takes 40 ticks with a katana in hand and 60 otherwise. 30 ticks into a katana
        // chant gives 0.75.
        int needed = KatanaSwing.isKatana(mc.player.getMainHandItem()) ? 40 : 60;
        return Math.min(1.0f, (mc.level.getGameTime() - chantStart
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / needed);
    }

    /** Whether the skill key in a slot is currently held. */
    public static boolean isDown(int slot) {
        // Slots out of range read as not held.
        return slot >= 0 && slot < DOWN.length && DOWN[slot];
    }

    /** Whether a sense effect from the server is active right now. */
    public static boolean sensing() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc.level != null && senseUntil > mc.level.getGameTime();
    }

    /** Whether an entity is seen through the senses — a living entity other than the player, within 48 blocks. */
    public static boolean senses(@Nullable net.minecraft.world.entity.Entity entity) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Comparing squared distances skips the square root. It is true only while sensing() is.
        return entity instanceof net.minecraft.world.entity.LivingEntity
                && entity != mc.player && mc.player != null && sensing()
                && entity.distanceToSqr(mc.player) < 48.0 * 48.0;
    }

    private record Cooldown(long readyAt, int total) {}
}
