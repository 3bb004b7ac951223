package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Gender;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the species system: the menu key, the choice screen the server asks
 * for, the reminder while no race is chosen, the picker preview, and the per-player
 * animation state behind each rendered look.
 */
public final class SpeciesClient {
    /**
     * The menu key's default binding; register() hands it to the key mapping helper, and tick()
     * drains its presses.
     */
    public static final KeyMapping MENU = new KeyMapping("key.pelvanor_tempest.species", InputConstants.Type.KEYSYM,
            InputConstants.KEY_K, SlimeClient.CATEGORY);

    /**
     * The rendered look for an entity: its race and tier, whether it is a picker
     * preview, the interpolated wing spread and flap phase, whether it is airborne,
     * the rebirth, illusion and evolve progresses (0 to 1, each -1 outside its
     * window), and the chosen gender, variant, type and hair.
     */
    public record Look(@Nullable Species species, int tier, boolean preview, float spread, float flap, boolean airborne,
                       float rebirth, float illusion, float evolve,
                       @Nullable Gender gender, int variant, int type, int hair) {
    }

    private static final class Anim {
        float spread;
        float prevSpread;
        float flap;
        float prevFlap;
        boolean airborne;
        boolean flying;
        /**
         * Half of Long.MIN_VALUE marks a window that never played. Now minus it stays a large
         * positive number without wrapping, so progress() reports -1 and the prune in tick() sees
         * the window as long over.
         */
        long rebirthNanos = Long.MIN_VALUE / 2;
        long illusionNanos = Long.MIN_VALUE / 2;
        long evolveNanos = Long.MIN_VALUE / 2;
    }

    /**
     * Each window in nanoseconds: rebirth 2.4 s, illusion 0.45 s, evolve 3.2 s.
     */
    private static final long REBIRTH_NANOS = 2_400_000_000L;
    private static final long ILLUSION_NANOS = 450_000_000L;
    private static final long EVOLVE_NANOS = 3_200_000_000L;
    /**
     * Keyed by entity id. tick() prunes it, and disconnect clears it.
     */
    private static final Map<Integer, Anim> ANIMS = new HashMap<>();
    private static boolean choicePending;
    private static @Nullable Species preview;
    private static int previewTier;
    private static @Nullable Gender previewGender;
    private static int previewVariant;
    private static int previewType;
    private static int previewHair;

    private SpeciesClient() {
    }

    public static final RenderStateDataKey<Look> LOOK_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:species_look");

    public static void register() {
        KeyMappingHelper.registerKeyMapping(MENU);
        ClientPlayNetworking.registerGlobalReceiver(Reincarnation.OpenScreenS2C.TYPE,
                (payload, context) -> choicePending = true);
        ClientPlayNetworking.registerGlobalReceiver(Reincarnation.RebirthS2C.TYPE,
                (payload, context) -> anim(payload.entity()).rebirthNanos = System.nanoTime());
        ClientPlayNetworking.registerGlobalReceiver(Reincarnation.IllusionS2C.TYPE,
                (payload, context) -> anim(payload.entity()).illusionNanos = System.nanoTime());
        ClientPlayNetworking.registerGlobalReceiver(Evolution.EvolvedS2C.TYPE,
                (payload, context) -> anim(payload.entity()).evolveNanos = System.nanoTime());
        ClientTickEvents.END_CLIENT_TICK.register(SpeciesClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Ids are only meaningful within one connection, so all per-entity state and any
            // pending choice are dropped.
            ANIMS.clear();
            StatureMotion.clear();
            choicePending = false;
        });
    }

    private static Anim anim(int entityId) {
        return ANIMS.computeIfAbsent(entityId, id -> new Anim());
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            // Presses made outside a world are drained so they do not open the menu on joining.
            while (MENU.consumeClick()) {
                // Drop presses made outside a world.
            }
            return;
        }
        // This is read once, before the key opens anything, so this tick's reminder and pending
        // check use the same answer.
        boolean chosen = Reincarnation.species(mc.player) != null;
        while (MENU.consumeClick()) {
            if (mc.gui.screen() == null) {
                open(mc);
            }
        }
        // A pending request waits while any screen is open. Once consumed, it is dropped if a race
        // is already chosen.
        if (choicePending && mc.gui.screen() == null) {
            choicePending = false;
            if (!chosen) {
                open(mc);
            }
        }
        // Keep the race choice discoverable: a gold reminder on the action bar while
        // no race is chosen, naming the menu key. It stays quiet while a screen is
        // open and shows once every 400 ticks.
        if (!chosen && mc.gui.screen() == null && mc.player.tickCount % 400 == 200) {
            // The offset of 200 puts the first reminder 200 ticks into the player's life, then one
            // every 400 ticks after that.
            mc.player.sendOverlayMessage(Component.translatable("species.pelvanor_tempest.reminder",
                    MENU.getTranslatedKeyMessage()).withStyle(ChatFormatting.GOLD));
        }

        for (Player action : mc.level.players()) {
            Anim anim = anim(action.getId());
            // The previous values are stored before the update so look() can interpolate between
            // the last two ticks.
            anim.prevSpread = anim.spread;
            anim.prevFlap = anim.flap;
            // This is vertical movement since the last tick. A value below -0.3 counts as falling
            // rather than flying for other players.
            double vy = action.getY() - action.yo;
            boolean airborne = !action.onGround() && !action.isPassenger()
                    && !action.isInWater() && !action.onClimbable();
            // The local player reads the real flying ability, others an airborne
            // body that is not dropping fast.
            boolean flying = action == mc.player
                    ? action.getAbilities().flying
                    : airborne && vy > -0.3;
            anim.airborne = airborne;
            anim.flying = flying;
            float spreadTarget = airborne ? 1f : 0f;
            // Each tick closes 30% of the gap. From 0 toward 1 the spread runs 0.3, 0.51, 0.657
            // and so on.
            anim.spread += (spreadTarget - anim.spread) * 0.3f;
            // The flap phase only grows: 0.5 per tick while flying, 0.18 while merely airborne,
            // and frozen on the ground.
            anim.flap += flying ? 0.5f : airborne ? 0.18f : 0f;
        }

        // Entries for entities the level no longer holds are kept until their rebirth and evolve
        // windows both end, so those effects can still finish.
        ANIMS.keySet().removeIf(id -> mc.level.getEntity(id) == null
                && ANIMS.get(id).rebirthNanos < System.nanoTime() - REBIRTH_NANOS
                && ANIMS.get(id).evolveNanos < System.nanoTime() - EVOLVE_NANOS);
        StatureMotion.tick(mc.level);
    }

    /** Whether the entity was counted as flying on the last client tick. */
    public static boolean flying(int entityId) {
        Anim anim = ANIMS.get(entityId);
        // An entity with no entry counts as not flying.
        return anim != null && anim.flying;
    }

    public static void open(Minecraft mc) {
        // The screen receives the current race, which is null before one is chosen.
        mc.gui.setScreen(new SpeciesScreen(Reincarnation.species(mc.player)));
    }

    /**
     * Show a form on the local player before it is chosen, as the picker's live
     * preview. A null species ends the preview.
     */
    static void setPreview(@Nullable Species species, int tier, @Nullable Gender gender,
                           int variant, int type, int hair) {
        preview = species;
        previewTier = tier;
        previewGender = gender;
        previewVariant = variant;
        previewType = type;
        previewHair = hair;
    }

    /** Whether the preview reaches this entity: it only ever shows on the local player. */
    public static boolean previewing(@Nullable Entity entity) {
        // This is an identity check against the local player instance.
        return preview != null && entity != null && entity == Minecraft.getInstance().player;
    }

    /** The race the picker preview would choose, or null outside a preview. */
    public static @Nullable Species previewSpecies() {
        return preview;
    }

    /** The tier the picker preview shows. */
    public static int previewTier() {
        return previewTier;
    }

    public static @Nullable Look look(LivingEntity entity, float partialTick) {
        if (!(entity instanceof Player player)) {
            return null;
        }
        if (previewing(player)) {
            // The preview ignores ticked motion. It holds a fixed spread of 0.75 and advances the
            // flap by 3 per second of wall-clock time.
            float time = System.nanoTime() / 1e9f;
            return new Look(preview, previewTier, true, 0.75f, time * 3f, false, -1f, -1f, -1f,
                    previewGender, previewVariant, previewType, previewHair);
        }
        Species species = Reincarnation.species(player);
        int tier = Evolution.tier(player);
        Gender gender = Reincarnation.gender(player);
        int variant = Reincarnation.look(player);
        int type = Reincarnation.type(player);
        int hair = Reincarnation.hair(player);
        Anim anim = ANIMS.get(player.getId());
        // There is no entry before the first tick sees this player, so the look carries no motion
        // and no effect windows.
        if (anim == null) {
            return species == null ? null : new Look(species, tier, false, 0f, 0f, false, -1f, -1f, -1f,
                    gender, variant, type, hair);
        }
        long now = System.nanoTime();
        float rebirth = progress(now - anim.rebirthNanos, REBIRTH_NANOS);
        float illusion = progress(now - anim.illusionNanos, ILLUSION_NANOS);
        float evolve = progress(now - anim.evolveNanos, EVOLVE_NANOS);
        // A player without a race still shows a look while its rebirth plays.
        if (species == null && rebirth < 0) {
            return null;
        }
        return new Look(species, tier, false, Mth.lerp(partialTick, anim.prevSpread, anim.spread),
                Mth.lerp(partialTick, anim.prevFlap, anim.flap), anim.airborne, rebirth, illusion, evolve,
                gender, variant, type, hair);
    }

    private static float progress(long elapsed, long duration) {
        // Returns -1 outside [0, duration). For example, 1.2 s into the 2.4 s rebirth gives 0.5.
        return elapsed < 0 || elapsed >= duration ? -1f : (float) elapsed / duration;
    }

    /** Whether the local player holds the perk. */
    public static boolean localHas(Species.Perk perk) {
        return Reincarnation.has(Minecraft.getInstance().player, perk);
    }

    /**
     * The full-body model the local player wears, or null in slime form, for a race
     * that is neither humanoid nor slime-bodied, or when the model is not full-body.
     * The picker preview takes precedence over the real race.
     */
    public static @Nullable SpeciesModel localBody() {
        Player player = Minecraft.getInstance().player;
        if (player == null || SlimeForm.isSlime(player)) {
            return null;
        }
        Species species = previewing(player) ? preview : Reincarnation.species(player);
        // && binds tighter than ||, so this rejects a null race or one whose body is neither
        // humanoid nor slime.
        if (species == null || species.body != Species.Body.HUMANOID && species.body != Species.Body.SLIME) {
            return null;
        }
        // The preview's chosen options replace the player's own here, matching the race picked
        // just above.
        SpeciesModel model = previewing(player)
                ? SpeciesModels.get(species, previewTier, previewGender, previewType, previewHair, previewVariant)
                : SpeciesModels.get(species, Evolution.tier(player), Reincarnation.gender(player),
                        Reincarnation.type(player), Reincarnation.hair(player), Reincarnation.look(player));
        return model == null || !model.fullBody() ? null : model;
    }

    /**
     * Whether this frame draws the race model. A humanoid race always does; a
     * slime-bodied race does unless the slime form is showing; another body never does.
     */
    public static boolean drawsRaceModel(Look look, SlimeClient.@Nullable Info slime) {
        if (look.species() == null) {
            return false;
        }
        return switch (look.species().body) {
            case HUMANOID -> true;
            case SLIME -> slime == null || !slime.slime();
            default -> false;
        };
    }

    /** Whether the local player's hands are hidden: in slime form or as a Tempest Wolf. */
    public static boolean hidesHands() {
        Player player = Minecraft.getInstance().player;
        return player != null && (SlimeForm.isSlime(player)
                || Reincarnation.species(player) == Species.TEMPEST_WOLF);
    }
}
