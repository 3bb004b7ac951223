package com.pelvanor.tempest.client.species;

import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.entity.ShadowDoubleRenderer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Eased motion weights for the stature solver. Each composite weight eases toward a target read
 * from the render state, with separate time constants toward a higher and a lower target, so pose
 * changes stay continuous. Tracks are kept per entity id and written into the render state.
 */
public final class StatureMotion {

    /**
     * Indices into each track's weights. VALID is 1 only after a complete extract.
     */
    public static final int VALID = 0;
    public static final int CROUCH = 1;
    public static final int AIR = 2;
    public static final int FALL = 3;
    public static final int FLY = 4;
    public static final int RIDE = 5;
    public static final int ARM_R = 6;
    public static final int ARM_L = 7;
    public static final int HOLD_R = 8;
    public static final int HOLD_L = 9;
    /**
     * Impact animation clock: seconds since the landing that started it (99 = inactive). Not eased.
     */
    public static final int LAND = 10;
    /** Landing strength from the fall speed at touchdown, in [0, 1]. */
    public static final int LAND_K = 11;

    public static final int COUNT = 12;

    /** The composites below this index are eased. */
    private static final int EASED = 10;

    static final float NO_LAND = 99F;

    /** Per index easing time constants (seconds), toward a higher and toward a lower target. */
    private static final float[] TAU_IN = {0F, .12F, .08F, .15F, .25F, .20F, .05F, .05F, .15F, .15F};
    private static final float[] TAU_OUT = {0F, .15F, .06F, .15F, .20F, .20F, .12F, .12F, .15F, .15F};

    public interface Holder {
        float tempest$motion(int composite);

        void tempest$motion(int composite, float weight);
    }

    private static final class Track {
        final float[] w = new float[COUNT];
        long last;
        long seenTick;
        /** Airborne at the previous extraction: touchdown is the airborne-to-grounded edge. */
        boolean wasAir;
        /** Vertical delta while last airborne: the fall speed at touchdown. */
        double vy;
        /** Landing clock start; 0 = no landing yet. */
        long landAt;
        /** Impact strength of the current landing. */
        float landK;
    }

    /** Per-entity tracks, keyed by entity id. */
    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();
    /** Tick counter for pruning stale tracks. */
    private static long tick;

    private StatureMotion() {
    }

    /** Capture the witnessed targets, then move the weights toward them. */
    public static void extract(final Avatar entity, final AvatarRenderState state) {
        // The render state must implement Holder, or this cast throws.
        final Holder h = (Holder) state;
        // Invalid until every weight below has been written.
        h.tempest$motion(VALID, 0F);
        final SpeciesModel body = StatureSolver.bodyOf(state);
        // Returning here leaves VALID at 0, so weight() falls back to the raw targets.
        if (body == null || body.rig() == null) {
            return;
        }

        Track t = TRACKS.get(entity.getId());
        if (t == null) {
            t = new Track();
            TRACKS.put(entity.getId(), t);
        }
        final long now = System.nanoTime();
        // A new track takes a long first step, so it starts at its targets.
        final float dt = t.last == 0L ? 10F : Math.min(1F / 4F, (now - t.last) / 1_000_000_000F);
        t.last = now;
        t.seenTick = tick;

        // Shared scratch array, so extract must not run for two entities at once.
        final float[] target = TARGET;
        targets(state, ((FabricRenderState) state).getData(SpeciesClient.LOOK_KEY),
                entity.getY() - entity.yo, SpeciesClient.flying(entity.getId()), target);
        for (int i = 1; i < EASED; i++) {
            final float tau = target[i] > t.w[i] ? TAU_IN[i] : TAU_OUT[i];
            // With tau 0.15 and dt 0.05, the factor is about 0.72, so about 28% of the gap closes
            // in that step.
            t.w[i] = target[i] + (t.w[i] - target[i]) * (float) Math.exp(-dt / tau);
            h.tempest$motion(i, t.w[i]);
        }

        // Touchdown starts a landing clock, with a strength from the last airborne vertical delta.
        final boolean air = target[AIR] > 0F;
        final double dy = entity.getY() - entity.yo;
        if (air) {
            t.vy = dy;
        } else if (t.wasAir) {
            // A touchdown too soft to score zeroes the strength but keeps the previous landing's
            // clock start.
            t.landK = landStrength(t.vy);
            if (t.landK > 0F) {
                t.landAt = now;
            }
        }
        t.wasAir = air;
        // The clock is capped at 99, so an expired landing reads the same as no landing.
        h.tempest$motion(LAND, t.landAt == 0L ? NO_LAND : Math.min(NO_LAND, (now - t.landAt) / 1_000_000_000F));
        h.tempest$motion(LAND_K, t.landK);

        // Marked valid only once every weight is written.
        h.tempest$motion(VALID, 1F);
    }

    /**
     * Target weights for each composite, read from the render state and the passed look, vertical
     * delta and flight flag.
     */
    static void targets(final HumanoidRenderState state, final SpeciesClient.@Nullable Look look,
            final double dy, final boolean flying, final float[] out) {
        // Shadow doubles and previews take no airborne, flight, arm-use or katana targets.
        final boolean shadow = ShadowDoubleRenderer.isShadow(state);
        final boolean preview = look != null && look.preview();
        final boolean still = shadow || preview;

        out[CROUCH] = state.isCrouching ? 1F : 0F;
        // Flight excludes the airborne target.
        out[AIR] = (!still && look != null && look.airborne() && !flying) ? 1F : 0F;
        // A small downward delta doesn't count as falling.
        out[FALL] = dy < -0.04 ? 1F : 0F;
        out[FLY] = (!still && flying) ? 1F : 0F;
        out[RIDE] = state.isPassenger ? 1F : 0F;
        // The landing values are written by extract.
        out[LAND] = 99F;
        out[LAND_K] = 0F;

        final boolean katana = !still && ((FabricRenderState) state).getData(ClientKatana.MOVE_KEY) != null;
        for (int s = 0; s < 2; s++) {
            final HumanoidArm arm = s == 0 ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            final HumanoidModel.ArmPose pose = arm == HumanoidArm.RIGHT ? state.rightArmPose : state.leftArmPose;
            final HumanoidModel.ArmPose other = arm == HumanoidArm.RIGHT ? state.leftArmPose : state.rightArmPose;
            boolean active = pose != HumanoidModel.ArmPose.EMPTY && pose != HumanoidModel.ArmPose.ITEM;
            // && binds tighter than ||, so another arm that is two-handed makes this arm active on
            // its own.
            if (other.isTwoHanded() || other.affectsOffhandPose() && other != HumanoidModel.ArmPose.EMPTY && other != HumanoidModel.ArmPose.ITEM) {
                active = true;
            }
            if (state.swingAnimation > 0F && state.currentSwing != null && state.currentSwing.hand().asArm(state.mainArm) == arm) {
                active = true;
            }
            // The off hand is the side opposite the main arm.
            if (state.isUsingItem && state.useItemHand != null) {
                final HumanoidArm using = state.useItemHand == InteractionHand.MAIN_HAND
                        ? state.mainArm : state.mainArm.getOpposite();
                if (using == arm) {
                    active = true;
                }
            }
            // A katana move makes both arms active.
            out[s == 0 ? ARM_R : ARM_L] = (active || katana) ? 1F : 0F;
            out[s == 0 ? HOLD_R : HOLD_L] = pose == HumanoidModel.ArmPose.ITEM ? 1F : 0F;
        }
    }

    /** The eased weight when valid and not a shadow double, else the raw target. */
    static float weight(final HumanoidRenderState state, final int which, final float[] targets) {
        // Shadow doubles always get raw targets, even with valid eased weights.
        if (state instanceof Holder h && h.tempest$motion(VALID) > 0F && !ShadowDoubleRenderer.isShadow(state)) {
            return h.tempest$motion(which);
        }
        return targets[which];
    }

    /** Landing strength from the vertical delta: none down to 0.1 per tick, full at 0.6. */
    static float landStrength(final double vy) {
        // A delta of -0.35 gives 0.5. Anything from -0.1 upward gives 0, and -0.6 or below gives
        // 1.
        return (float) Math.min(1D, Math.max(0D, (-vy - 0.10D) / 0.50D));
    }

    /** Every 200 ticks, drops tracks not seen for 200 ticks or whose entity is gone. */
    public static void tick(final @Nullable Level level) {
        tick++;
        if (tick % 200L != 0L) {
            return;
        }
        // A null level drops every track.
        TRACKS.int2ObjectEntrySet().removeIf(e -> tick - e.getValue().seenTick > 200L
                || level == null || level.getEntity(e.getIntKey()) == null);
    }

    public static void clear() {
        TRACKS.clear();
    }

    static boolean sleeping(final HumanoidRenderState state) {
        return state.hasPose(Pose.SLEEPING);
    }

    /** Whether the state carries slime info marking a slime. */
    static boolean jelly(final FabricRenderState data) {
        final SlimeClient.Info slime = data.getData(SlimeClient.INFO_KEY);
        return slime != null && slime.slime();
    }

    private static final float[] TARGET = new float[COUNT];
}
