package com.pelvanor.tempest.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.player.Player;

/**
 * Slime form on the client: the toggle key, and the data the renderers read each frame.
 *
 * <p>Landing squash and morph pop are detected here from vertical movement, so they
 * cost no network traffic.</p>
 */
public final class SlimeClient {
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(PelvanorTempest.id("pelvanor"));
    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.pelvanor_tempest.slime_form", InputConstants.Type.KEYSYM,
            InputConstants.KEY_G, CATEGORY);

    /**
     * Per-entity model state for one frame.
     *
     * @param slime whether the figure is in slime form this frame
     * @param stretch the overall vertical scale
     * @param hop the additive lift
     * @param pop the morph pop-in scale (1 once settled)
     * @param ring a 0-to-1 expansion of the morph ring, negative when absent
     * @param blink an eye-height multiplier, both eyes as one
     * @param facing the facing yaw in degrees
     * @param tier the species tier
     * @param wobble a 0-to-1 wobble strength
     * @param age the entity's age in ticks
     */
    public record Info(boolean slime, float stretch, float hop, float pop, float ring,
                        float blink, float facing, int tier, float wobble, float age) {}

    public static final RenderStateDataKey<Info> INFO_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:slime_form");

    /**
     * The pop-in lasts 0.4 s and the ring 0.55 s, in System.nanoTime units.
     */
    private static final long MORPH_NANOS = 400_000_000L;
    private static final long RING_NANOS = 550_000_000L;

    private static final class State {
        boolean known;
        boolean slime;
        boolean onGround;
        double lastY;
        float lastVy;
        /**
         * Half of MIN_VALUE makes now minus this huge but not overflowing, so it reads as long
         * past.
         */
        long morphNanos = Long.MIN_VALUE / 2;
        long landNanos = Long.MIN_VALUE / 2;
        float landStrength;
    }

    /**
     * Keyed by entity id; cleared on disconnect and pruned every tick.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    private SlimeClient() {}

    public static void register() {
        KeyMappingHelper.registerKeyMapping(TOGGLE);
        ClientTickEvents.END_CLIENT_TICK.register(SlimeClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> STATES.clear());
    }

    private static void tick(Minecraft mc) {
        // Every queued press is drained each tick; a press from a non-slime is dropped rather than
        // kept.
        while (TOGGLE.consumeClick()) {
            // Only a slime asks the server to toggle the form.
            if (mc.player != null && Reincarnation.species(mc.player) == Species.SLIME) {
                ClientPlayNetworking.send(SlimeForm.ToggleC2S.INSTANCE);
            }
        }
        if (mc.level == null) return;
        long now = System.nanoTime();
        for (Player player : mc.level.players()) {
            State st = STATES.computeIfAbsent(player.getId(), id -> new State());
            boolean slime = SlimeForm.isSlime(player);
            // The first sighting only records the form, so a player coming into view does not play
            // a morph.
            if (!st.known || st.slime != slime) {
                // The form changes the hitbox, so the dimensions are recomputed on every switch.
                player.refreshDimensions();
                if (st.known) st.morphNanos = now;
                else st.lastY = player.getY();
                st.slime = slime;
                st.known = true;
            }
            float vy = (float) (player.getY() - st.lastY);
            boolean onGround = player.onGround();
            // A landing is slime, on the ground now, airborne last tick, and falling faster than
            // 0.12 blocks per tick. For example, lastVy -0.4 gives strength 0.72, and the strength
            // caps at 1 from about -0.56.
            if (slime && onGround && !st.onGround && st.lastVy < -0.12F) {
                st.landNanos = now;
                st.landStrength = Math.min(1F, -st.lastVy * 1.8F);
            }
            st.onGround = onGround;
            st.lastVy = vy;
            st.lastY = player.getY();
        }
        // Drops the state of players no longer present in the level.
        STATES.keySet().removeIf(id -> mc.level.getEntity(id) == null);
    }

    /** The state for one player's figure, or null when nothing should be drawn differently. */
    public static Info info(Player player, LivingEntityRenderState state) {
        // On the species screen the previewed species decides the form.
        boolean previewing = SpeciesClient.previewing(player);
        // A preview has no tracked state: no squash, ring, pop, airborne stretch or hop.
        State st = previewing ? null : STATES.get(player.getId());
        boolean slime = previewing
                ? SpeciesClient.previewSpecies() == com.pelvanor.tempest.species.Species.SLIME
                : SlimeForm.isSlime(player);
        long now = System.nanoTime();
        long sinceMorph = st == null ? Long.MAX_VALUE : now - st.morphNanos;
        float ring = sinceMorph < RING_NANOS ? sinceMorph / (float) RING_NANOS : -1F;
        // A player who has just left slime form still gets Info until the 0.55 s ring finishes.
        if (!slime && ring < 0F) return null;

        float age = state.ageInTicks;
        // Landing squash: a short damped oscillation after landing.
        float squash = 0F;
        if (st != null) {
            float t = (now - st.landNanos) / 1_000_000_000F;
            if (t < 1F) {
                // At strength 1 and t 0 the squash is 0.42, so stretch is scaled by 0.58; it
                // decays by e^(-9t) while oscillating.
                squash = st.landStrength * 0.42F * (float) (Math.exp(-t * 9F) * Math.cos(t * 24F));
            }
        }
        // The body wobbles while it settles from a landing, and faintly while walking.
        float wobble = 0F;
        if (st != null) {
            float t = (now - st.landNanos) / 1_000_000_000F;
            // The landing wobble starts at landStrength and decays by e^(-3.5t), stopping after
            // 1.4 s.
            if (t < 1.4F) wobble = st.landStrength * (float) Math.exp(-t * 3.5);
        }
        // Walking adds up to 0.35, and the total is capped at 1.
        wobble = Math.min(1F, wobble + Math.min(1F, state.walkAnimationSpeed * 1.6F) * 0.35F);
        // Airborne: elongate with vertical speed.
        float air = 0F;
        if (st != null && !st.onGround) {
            // For example, |lastVy| 0.1 gives 0.16, capped at 0.35.
            air = Math.min(0.35F, Math.abs(st.lastVy) * 1.6F);
        }
        // Locomotion: the walk cycle drives a hop and a stretch mid-bounce, scaled by
        // walking speed so standing still settles to the rest pose. The breathing
        // adds a faint continuous pulse at rest.
        float speed = Math.min(1F, state.walkAnimationSpeed * 1.6F);
        float phase = state.walkAnimationPos * 0.9F;
        float hop = (st != null && st.onGround) ? Math.abs((float) Math.sin(phase)) * 0.16F * speed : 0F;
        float hopStretch = (st != null && st.onGround) ? -0.12F * (float) Math.cos(2F * phase) * speed : 0F;
        float breathe = 0.03F * (float) Math.sin(age * 0.12F);
        // The factors multiply: squash shortens, while air, hop stretch and breathing lengthen.
        float stretch = (1F - squash) * (1F + air) * (1F + hopStretch) * (1F + breathe);
        // Back-out easing for the pop-in after a morph.
        float pop = 1F;
        if (sinceMorph < MORPH_NANOS && slime) {
            float m = sinceMorph / (float) MORPH_NANOS;
            float c1 = 1.70158F;
            float c3 = c1 + 1F;
            // At m 0 the curve is 0 and is clamped to 0.05. At m 0.5 it overshoots to about 1.088,
            // and it settles at 1 when m reaches 1.
            pop = Math.max(0.05F, 1F + c3 * (float) Math.pow(m - 1F, 3) + c1 * (float) Math.pow(m - 1F, 2));
        }
        // Blink: both eyes close briefly at an interval phased per entity,
        // so a crowd never blinks in unison.
        double cycle = (now / 1_000_000_000.0 + player.getId() * 0.37) % 3.7;
        // Within the first 0.13 s, |cos| runs 1, then 0 at 0.065 s, then back to 1. The result is
        // floored at 0.12 below, so the eyes never fully vanish.
        float blink = cycle < 0.13 ? (float) Math.abs(Math.cos(cycle / 0.13 * Math.PI)) : 1F;
        int tier = previewing ? SpeciesClient.previewTier()
                : com.pelvanor.tempest.species.Evolution.tier(player);
        return new Info(slime, stretch, hop, pop, ring, Math.max(0.12F, blink), state.bodyRot + state.yRot,
                tier, wobble, age);
    }
}
