package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.vfx.CastPoses;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Poses a species body's rig each frame. The rig's clips (idle, walk, run, crouch, rise, fall, fly,
 * land) are mixed by the eased {@link StatureMotion} weights into the rig's accumulator, then written
 * over the parts the vanilla pose left: arms in use and legs while riding keep the vanilla pose,
 * head and wing bones take the clip on top of theirs. A playing cast blends its clip in last. The
 * same clips can pose a plain vanilla model ({@link #castOnVanilla}), and the rig's proportions move
 * the first-person arm and the shoulder parrot.
 */
public final class StatureSolver {

    private StatureSolver() {
    }

    /** The vanilla player models whose layers draw species bodies (wide and slim arms). */
    private static final Set<PlayerModel> MAIN = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Vanilla arm pivots (right, left) and the hand end of a vanilla arm, in model pixels. */
    private static final float VANILLA_ARM_X = 5f, VANILLA_ARM_Y = 2f;
    private static final float VANILLA_GRIP_X = 1f, VANILLA_GRIP_Y = 10f;

    /** Scratch for the motion targets and for a cast on a vanilla model (16 fixed slots). */
    private static final float[] TARGETS = new float[StatureMotion.COUNT];
    private static final float[] VANILLA_ACC = new float[StatureRig.FIXED * 7];

    /** Registers a player model that carries species bodies, so its shoulder parrots are refitted. */
    public static void registerMain(PlayerModel model) {
        MAIN.add(model);
    }

    /** The full-body species model this state draws, or null when the player stays vanilla. */
    public static @Nullable SpeciesModel bodyOf(AvatarRenderState state) {
        FabricRenderState data = (FabricRenderState) state;
        SpeciesClient.Look look = data.getData(SpeciesClient.LOOK_KEY);
        if (look == null || !SpeciesClient.drawsRaceModel(look, data.getData(SlimeClient.INFO_KEY))) {
            return null;
        }
        SpeciesModel model = SpeciesModels.get(look);
        return model != null && model.fullBody() ? model : null;
    }

    /** The rig of the body this state draws; null for anything but a rigged species body. */
    public static @Nullable StatureRig rigOf(HumanoidRenderState state) {
        if (!(state instanceof AvatarRenderState avatar)) return null;
        SpeciesModel body = bodyOf(avatar);
        return body == null ? null : body.rig();
    }

    /**
     * Poses the rig's parts for this frame, over the pose {@link SpeciesModel#setupAnim} already
     * loaded. Sleeping bodies keep that pose.
     */
    public static void applyLocal(StatureRig rig, HumanoidRenderState state, float[] wingFold, float spread) {
        if (StatureMotion.sleeping(state)) return;
        FabricRenderState data = (FabricRenderState) state;
        float[] raw = TARGETS;
        StatureMotion.targets(state, data.getData(SpeciesClient.LOOK_KEY), 0.0, false, raw);
        float crouch = StatureMotion.weight(state, StatureMotion.CROUCH, raw);
        float air = StatureMotion.weight(state, StatureMotion.AIR, raw);
        float fall = StatureMotion.weight(state, StatureMotion.FALL, raw);
        float fly = StatureMotion.weight(state, StatureMotion.FLY, raw);
        float ride = StatureMotion.weight(state, StatureMotion.RIDE, raw);

        // Locomotion: on the ground idle gives way to walk and then run with the walk speed; off
        // it, rise or fall; flying has its own clip.
        float[] acc = rig.acc;
        Arrays.fill(acc, 0f);
        SpeciesClips clips = rig.clips;
        float seconds = state.ageInTicks / 20f;
        float cycle = state.walkAnimationPos * rig.cyclesPerPos(state.scale);
        float move = Mth.clamp(state.walkAnimationSpeed / 0.25f, 0f, 1f);
        float run = clips.has(SpeciesClips.RUN) ? Mth.clamp((state.walkAnimationSpeed - 0.6f) / 0.3f, 0f, 1f) : 0f;
        float ground = (1f - air) * (1f - fly);
        float stand = ground * (1f - crouch);
        play(clips.clip(SpeciesClips.IDLE), seconds, false, stand * (1f - move), acc);
        play(clips.clip(SpeciesClips.WALK), cycle, true, stand * move * (1f - run), acc);
        play(clips.clip(SpeciesClips.RUN), cycle, true, stand * move * run, acc);
        play(clips.clip(SpeciesClips.CROUCH), seconds, false, ground * crouch * (1f - move), acc);
        play(clips.clip(SpeciesClips.CROUCH_WALK), cycle, true, ground * crouch * move, acc);
        play(clips.clip(SpeciesClips.RISE), seconds, false, air * (1f - fly) * (1f - fall), acc);
        play(clips.clip(SpeciesClips.FALL), seconds, false, air * (1f - fly) * fall, acc);
        play(clips.clip(SpeciesClips.FLY), seconds, false, fly, acc);
        // A landing plays once from touchdown, as strongly as the fall was hard.
        SpeciesClips.Clip land = clips.land();
        float since = state instanceof StatureMotion.Holder h && h.tempest$motion(StatureMotion.VALID) > 0f
                ? h.tempest$motion(StatureMotion.LAND) : StatureMotion.NO_LAND;
        if (land != null && since < land.length) {
            float k = ((StatureMotion.Holder) state).tempest$motion(StatureMotion.LAND_K);
            land.addTo(since, k * (1f - air), acc);
        }

        for (int slot = 0; slot < rig.slots; slot++) {
            ModelPart part = rig.parts[slot];
            if (part == null) continue;
            float w = acc[slot * 7 + 6];
            if (w <= 0f) continue;
            // How much of the vanilla pose survives: arms in use, legs in the saddle.
            float keep = switch (slot) {
                case StatureRig.RARM -> StatureMotion.weight(state, StatureMotion.ARM_R, raw);
                case StatureRig.LARM -> StatureMotion.weight(state, StatureMotion.ARM_L, raw);
                case StatureRig.RLEG, StatureRig.LLEG -> ride;
                default -> 0f;
            };
            // The head keeps the look, and wings their fold and spread (the clip's share fades as
            // they spread); both take the clip on top.
            boolean additive = slot == StatureRig.HEAD || rig.wing[slot] >= 0;
            float share = rig.wing[slot] >= 0 ? 1f - spread : 1f;
            write(rig, slot, part, acc, w, keep, additive, share);
        }

        // A cast plays over everything, fading in and out with its progress.
        CastPoses.Active cast = data.getData(CastPoses.KEY);
        if (cast == null) return;
        SpeciesClips.Clip clip = CastPoses.clip(cast, clips);
        float cw = CastPoses.weight(cast);
        if (clip == null || cw <= 0f) return;
        float[] castAcc = rig.castAcc;
        Arrays.fill(castAcc, 0f);
        clip.addTo(cast.progress() * clip.length, 1f, castAcc);
        for (int slot = 0; slot < rig.slots; slot++) {
            ModelPart part = rig.parts[slot];
            if (part == null || castAcc[slot * 7 + 6] <= 0f) continue;
            write(rig, slot, part, castAcc, castAcc[slot * 7 + 6], 1f - cw, slot == StatureRig.HEAD, 1f);
        }
    }

    /** Adds a clip at time t: looping clips wrap (t counted in cycles when {@code cycles}), the others hold their end. */
    private static void play(SpeciesClips.@Nullable Clip clip, float t, boolean cycles, float w, float[] acc) {
        if (clip == null || w <= 0.001f) return;
        float at = cycles ? (t - Mth.floor(t)) * clip.length
                : clip.loop ? t % clip.length : Math.min(t, clip.length);
        clip.addTo(at, w, acc);
    }

    /**
     * Writes one slot from an accumulator: the weighted mean of the clip values, taken from the
     * rest pose (or added to the current pose when additive), then blended back toward the pose
     * the part had by {@code keep}.
     */
    private static void write(StatureRig rig, int slot, ModelPart part, float[] acc, float w,
                              float keep, boolean additive, float share) {
        int a = slot * 7, r = slot * 6;
        float mix = (1f - keep) * share;
        if (additive) {
            part.xRot += mix * acc[a] / w;
            part.yRot += mix * acc[a + 1] / w;
            part.zRot += mix * acc[a + 2] / w;
            part.x += mix * acc[a + 3] / w;
            part.y += mix * acc[a + 4] / w;
            part.z += mix * acc[a + 5] / w;
            return;
        }
        part.xRot = Mth.lerp(mix, part.xRot, rig.rest[r + 3] + acc[a] / w);
        part.yRot = Mth.lerp(mix, part.yRot, rig.rest[r + 4] + acc[a + 1] / w);
        part.zRot = Mth.lerp(mix, part.zRot, rig.rest[r + 5] + acc[a + 2] / w);
        part.x = Mth.lerp(mix, part.x, rig.rest[r] + acc[a + 3] / w);
        part.y = Mth.lerp(mix, part.y, rig.rest[r + 1] + acc[a + 4] / w);
        part.z = Mth.lerp(mix, part.z, rig.rest[r + 2] + acc[a + 5] / w);
    }

    /**
     * Plays a cast clip on a plain humanoid model: the clip's six stock bones (head, body, arms,
     * legs) are posed from their rest by the clip at {@code progress} (0..1), blended over the
     * current pose by {@code weight}.
     */
    public static void castOnVanilla(HumanoidModel<?> model, SpeciesClips.Clip clip, float progress, float weight) {
        float[] acc = VANILLA_ACC;
        Arrays.fill(acc, 0f);
        clip.addTo(progress * clip.length, 1f, acc);
        ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        for (int slot = 0; slot < parts.length; slot++) {
            float w = acc[slot * 7 + 6];
            if (w <= 0f) continue;
            ModelPart part = parts[slot];
            PartPose rest = part.getInitialPose();
            int a = slot * 7;
            // The head keeps its look and takes the clip on top.
            if (slot == StatureRig.HEAD) {
                part.xRot += weight * acc[a] / w;
                part.yRot += weight * acc[a + 1] / w;
                part.zRot += weight * acc[a + 2] / w;
                continue;
            }
            part.xRot = Mth.lerp(weight, part.xRot, rest.xRot() + acc[a] / w);
            part.yRot = Mth.lerp(weight, part.yRot, rest.yRot() + acc[a + 1] / w);
            part.zRot = Mth.lerp(weight, part.zRot, rest.zRot() + acc[a + 2] / w);
            part.x = Mth.lerp(weight, part.x, rest.x() + acc[a + 3] / w);
            part.y = Mth.lerp(weight, part.y, rest.y() + acc[a + 4] / w);
            part.z = Mth.lerp(weight, part.z, rest.z() + acc[a + 5] / w);
        }
    }

    /**
     * The shift, in model pixels, of the arm pivot that puts a species arm's hand where the vanilla
     * hand is in first person: the gap between the vanilla hand end and the rig's grip, both taken
     * from the pivot and turned by the arm's rotation (the grip is authored for the right arm and
     * mirrored for the left). {@code side} 0 is right.
     */
    public static void firstPersonOffset(StatureRig rig, int side, float xRot, float yRot, float zRot, float[] out) {
        float mirror = side == 0 ? 1f : -1f;
        // Vanilla: the middle of the hand end of a 4-wide, 12-long arm, 1 pixel outward of the pivot.
        Vector3f gap = new Vector3f(mirror * (-VANILLA_GRIP_X - rig.gripX), VANILLA_GRIP_Y - rig.gripY, -rig.gripZ);
        new Matrix3f().rotationZYX(zRot, yRot, xRot).transform(gap);
        out[0] = gap.x;
        out[1] = gap.y;
        out[2] = gap.z;
    }

    /**
     * Moves a shoulder parrot from the vanilla shoulder to the rig's: by the offset of the rig's arm
     * pivot from the vanilla one, on the side the parrot sits. Vanilla players are left alone.
     */
    public static void fitShoulder(HumanoidModel<?> model, AvatarRenderState state, boolean left, PoseStack pose) {
        if (!(model instanceof PlayerModel player) || !MAIN.contains(player)) return;
        StatureRig rig = rigOf(state);
        int arm = left ? StatureRig.LARM : StatureRig.RARM;
        if (rig == null || !rig.has(arm)) return;
        float dx = rig.rest[arm * 6] - (left ? VANILLA_ARM_X : -VANILLA_ARM_X);
        float dy = rig.rest[arm * 6 + 1] - VANILLA_ARM_Y;
        float dz = rig.rest[arm * 6 + 2];
        // Model pixels to blocks.
        pose.translate(dx / 16f, dy / 16f, dz / 16f);
    }
}
