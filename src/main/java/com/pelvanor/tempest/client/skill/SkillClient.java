package com.pelvanor.tempest.client.skill;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.SkillEffects;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.species.Reincarnation;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public final class SkillClient {
    private SkillClient() {}

    /** The four slot keys; with the active bar they pick skill slot bar * 4 + key. */
    public static final KeyMapping[] KEYS = {
            new KeyMapping("key.pelvanor_tempest.skill_1", InputConstants.Type.KEYSYM, InputConstants.KEY_Z, SlimeClient.CATEGORY),
            new KeyMapping("key.pelvanor_tempest.skill_2", InputConstants.Type.KEYSYM, InputConstants.KEY_X, SlimeClient.CATEGORY),
            new KeyMapping("key.pelvanor_tempest.skill_3", InputConstants.Type.KEYSYM, InputConstants.KEY_C, SlimeClient.CATEGORY),
            new KeyMapping("key.pelvanor_tempest.skill_4", InputConstants.Type.KEYSYM, InputConstants.KEY_V, SlimeClient.CATEGORY)
    };
    /** The skill-bar switch: one key dedicated to flipping the bar. */
    public static final KeyMapping BAR_KEY = new KeyMapping("key.pelvanor_tempest.skill_bar",
            InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, SlimeClient.CATEGORY);

    private static final Map<Skill, Cooldown> COOLDOWNS = new EnumMap<>(Skill.class);
    /**
     * One flag per slot: two bars of four keys.
     */
    private static final boolean[] DOWN = new boolean[8];
    /**
     * Per key, the slot it pressed, or -1. A release goes to that slot even if the bar changed
     * while held.
     */
    private static final int[] HELD = {-1, -1, -1, -1};
    /** Game time the chant in progress started; -1 = not channeling. */
    private static long chantStart = -1;
    private static int chantSlot = -1;
    private static long senseUntil;
    /** Toggle-bar state (only used when {@link VfxOptions#barToggle} is on). */
    private static boolean barOn;
    /** Last down state of the bar key, for the in-menu press edge. */
    private static boolean barKeyWas;

    public static void register() {
        for (var k : KEYS) KeyMappingHelper.registerKeyMapping(k);
        KeyMappingHelper.registerKeyMapping(BAR_KEY);
        ClientPlayNetworking.registerGlobalReceiver(Skills.CooldownS2C.TYPE, (msg, ctx) -> {
            Skill s = Skill.byId(msg.skill());
            if (s == null || ctx.client().level == null) return;
            // Zero or negative ticks cancel the cooldown. Otherwise the end time is stored as
            // absolute game time along with the full length.
            if (msg.ticks() <= 0) COOLDOWNS.remove(s);
            else COOLDOWNS.put(s, new Cooldown(ctx.client().level.getGameTime() + msg.ticks(), msg.ticks()));
        });
        ClientPlayNetworking.registerGlobalReceiver(SkillEffects.SenseS2C.TYPE, (msg, ctx) -> {
            if (ctx.client().level != null) senseUntil = ctx.client().level.getGameTime() + msg.ticks();
        });
        ClientTickEvents.END_CLIENT_TICK.register(SkillClient::tick);
        // Returns every slot to released and the bar to its first page, so a new connection starts
        // clean.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            COOLDOWNS.clear();
            Arrays.fill(DOWN, false);
            Arrays.fill(HELD, -1);
            chantStart = -1;
            senseUntil = 0;
            barOn = false;
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                PelvanorTempest.id("skills"), SkillHud::extract);
    }

    private static void tick(Minecraft mc) {
        boolean playing = mc.player != null && mc.level != null && Reincarnation.species(mc.player) != null;
        // The bar key is also read raw, so a press still counts while a screen is open.
        boolean barKey = barKeyDown();
        int presses = 0;
        while (BAR_KEY.consumeClick()) presses++;
        // consumeClick does not see presses while a screen is open, so a raw down edge there
        // counts as one press.
        if (mc.gui.screen() != null && barKey && !barKeyWas) presses++;
        // Only an odd number of presses flips the toggle; two in one tick cancel.
        if (com.pelvanor.tempest.client.vfx.VfxOptions.barToggle && presses % 2 == 1) barOn = !barOn;
        barKeyWas = barKey;
        // Read once so all four keys use the same bar this tick.
        int bar = bar();
        for (int i = 0; i < KEYS.length; i++) {
            boolean clicked = false;
            while (KEYS[i].consumeClick()) clicked = true;
            // Not playing a species: release any held slot.
            if (!playing) {
                // Clears local state only; no release is sent here.
                if (HELD[i] >= 0) DOWN[HELD[i]] = false;
                HELD[i] = -1;
                continue;
            }
            // Keys are ignored while a screen is open.
            boolean down = KEYS[i].isDown() && mc.gui.screen() == null;
            // A click counts even if the key is already up. The press is sent now and the release
            // below in the same tick.
            if ((down || (clicked && mc.gui.screen() == null)) && HELD[i] < 0) {
                int slot = bar * 4 + i;
                HELD[i] = slot;
                DOWN[slot] = true;
                ClientPlayNetworking.send(new Skills.KeyC2S(slot, true));
                // A channelled skill that is off cooldown starts the chant bar.
                Skill s = Skills.inSlot(mc.player, slot);
                // Uses the partial-tick remaining time, so a skill only just off cooldown starts
                // the chant bar.
                if (s != null && s.channel && remaining(s) <= 0) {
                    chantStart = mc.level.getGameTime();
                    chantSlot = slot;
                }
            }
            if (!down && HELD[i] >= 0) {
                int slot = HELD[i];
                HELD[i] = -1;
                DOWN[slot] = false;
                ClientPlayNetworking.send(new Skills.KeyC2S(slot, false));
                // Releasing the chant's slot ends the chant bar.
                if (chantSlot == slot) chantStart = -1;
            }
        }
        // Drops only cooldowns past their end; remaining() already reports 0 from readyAt onward.
        if (mc.level != null) COOLDOWNS.values().removeIf(c -> c.readyAt() < mc.level.getGameTime());
    }

    /** Ticks until the skill can fire again (0 = ready). */
    public static float remaining(Skill skill) {
        Minecraft mc = Minecraft.getInstance();
        Cooldown c = COOLDOWNS.get(skill);
        if (c == null || mc.level == null) return 0;
        // The partial tick smooths the countdown. Example: 10 ticks left and partial 0.4 gives
        // 9.6.
        return Math.max(0, c.readyAt() - mc.level.getGameTime()
                - mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    public static float cooldownFraction(Skill skill) {
        Cooldown c = COOLDOWNS.get(skill);
        // Runs from 1 at the start down to 0 when ready.
        return c == null || c.total() <= 0 ? 0 : Math.min(1, remaining(skill) / c.total());
    }

    /** Chant progress: -1 = not channeling, else 0..1. */
    public static float chant() {
        Minecraft mc = Minecraft.getInstance();
        if (chantStart < 0 || mc.level == null || mc.player == null) return -1;
        // A moonlight main-hand item shortens the chant to 40 ticks from 60. Example: 30 ticks
        // into 60 gives 0.5.
        int needed = KatanaSwing.isMoonlight(mc.player.getMainHandItem()) ? 40 : 60;
        return Math.min(1f, (mc.level.getGameTime() - chantStart
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / needed);
    }

    /** The active bar (0 or 1): the bar key toggles it or swaps it while held, per the option. */
    public static int bar() {
        if (com.pelvanor.tempest.client.vfx.VfxOptions.barToggle) return barOn ? 1 : 0;
        return barKeyDown() ? 1 : 0;
    }

    /** Whether the bar key is held, falling back to the physical key state for keyboard binds. */
    private static boolean barKeyDown() {
        if (BAR_KEY.isDown()) return true;
        com.mojang.blaze3d.platform.InputConstants.Key key =
                net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.getBoundKeyOf(BAR_KEY);
        // The raw check applies only to bound keyboard keys; mouse binds rely on isDown alone.
        return key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM
                && key.getValue() != com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue()
                && com.mojang.blaze3d.platform.InputConstants.isKeyDown(key.getValue());
    }

    /** Short label of the key for a skill slot. */
    public static String keyLabel(int slot) {
        // floorMod maps any slot, including negatives, to keys 0 to 3. Example: slot 6 uses the
        // third key.
        return shortKey(KEYS[Math.floorMod(slot, 4)]);
    }

    /** Display name of the bar key, as the user bound it. */
    public static String barKeyName() {
        return BAR_KEY.getTranslatedKeyMessage().getString();
    }

    /** A key's label, cut to three characters. */
    public static String shortKey(KeyMapping key) {
        String s = key.getTranslatedKeyMessage().getString();
        return s.length() > 3 ? s.substring(0, 3) : s;
    }

    public static boolean isDown(int slot) {
        // Slots outside 0 to 7 read as not held.
        return slot >= 0 && slot < DOWN.length && DOWN[slot];
    }

    public static boolean sensing() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && senseUntil > mc.level.getGameTime();
    }

    /** Whether a living entity within 48 blocks is revealed by an active sense effect. */
    public static boolean senses(@Nullable Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // Strictly within 48 blocks, and only while sensing() holds.
        return e instanceof LivingEntity && e != mc.player && mc.player != null
                && sensing() && e.distanceToSqr(mc.player) < 48 * 48;
    }

    private record Cooldown(long readyAt, int total) {}
}
