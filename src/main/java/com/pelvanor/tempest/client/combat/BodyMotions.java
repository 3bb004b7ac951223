package com.pelvanor.tempest.client.combat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.combat.Motion;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Combat poses that move the whole body. Three bodies are posed — player Slime form,
 * player wolf form and any other living entity — each with its own keyframe tracks
 * for guard, deflect, block, stagger, guard break, riposte and dodge (mobs only
 * stagger).
 *
 * <p>Motions are started through {@link #play}; {@link #frame} samples the current
 * pose in real time and {@link #apply} turns it into a transform on the pose stack.
 */
public final class BodyMotions {
    private BodyMotions() {}

    /** Same pose, new keyframe time — lets a pose template be reused at any point
     * of a track. */
    private static float[] retimed(float time, float[] template) {
        // Clone so retiming never writes into a shared template such as SLIME_GUARD, which several
        // tracks reuse.
        float[] copy = template.clone();
        copy[0] = time;
        return copy;
    }

    /**
     * Identity pose: no offset or rotation and unit scale, so a track that starts or ends here
     * blends from or to the unposed body.
     */
    private static float[] rest(float time) {
        return key(time, 0, 0, 0, 0, 0, 0, 1, 1, 1);
    }

    /** Compact keyframe literal — 10 floats in order: time, tx, ty, tz, rx/pitch,
     * ry/yaw, rz/roll, sx, sy, sz. */
    private static float[] key(float time, float tx, float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {
        return new float[]{time, tx, ty, tz, rx, ry, rz, sx, sy, sz};
    }

    /** Slime guard: squashed down with a slight pitch. */
    private static final float[] SLIME_GUARD = key(0, 0, 0, 0, 3, 0, 0, 1.14f, 0.80f, 1.14f);

    /**
     * Rises from rest to the guard pose over 4 ticks, then 4..20 is the hold cycle that frame()
     * loops. Keys 4 and 20 match, so the loop has no seam.
     */
    private static final float[][] SLIME_GUARD_K = {
            rest(0),
            key(4, 0, 0, 0, 3, 0, 0, 1.14f, 0.80f, 1.14f),
            key(12, 0, 0, 0, 4, 0, 0, 1.12f, 0.83f, 1.12f),
            key(20, 0, 0, 0, 3, 0, 0, 1.14f, 0.80f, 1.14f)};

    /**
     * Starts at the held guard pose so releasing a guard continues from where the loop shows the
     * body.
     */
    private static final float[][] SLIME_GUARD_END = {
            retimed(0, SLIME_GUARD),
            key(3, 0, 0.04f, 0, 0, 0, 0, 0.94f, 1.08f, 0.94f),
            rest(6)};

    /**
     * Starts and ends on the guard pose so a deflect slots into a sustained guard without a jump.
     */
    private static final float[][] SLIME_DEFLECT = {
            retimed(0, SLIME_GUARD),
            key(1, 0, 0.06f, 0.05f, -6, 0, 0, 0.88f, 1.20f, 0.88f),
            key(3, 0, 0f, 0.03f, 6, 0, 0, 1.20f, 0.76f, 1.20f),
            key(6, 0, 0, 0, 3, 0, 0, 1.10f, 0.86f, 1.10f),
            retimed(10, SLIME_GUARD)};

    private static final float[][] SLIME_BLOCK = {
            retimed(0, SLIME_GUARD),
            key(2, 0, 0, 0.10f, 8, 0, 0, 1.24f, 0.68f, 1.24f),
            retimed(8, SLIME_GUARD)};

    private static final float[][] SLIME_STAGGER = {
            rest(0),
            key(2, 0, 0, 0.08f, 14, 0, 10, 1.15f, 0.80f, 1.15f),
            key(5, 0, 0, 0.05f, 6, 0, -9, 0.90f, 1.12f, 0.90f),
            key(9, 0, 0, 0.03f, 4, 0, 7, 1.08f, 0.92f, 1.08f),
            key(13, 0, 0, 0, 0, 0, -4, 0.96f, 1.04f, 0.96f),
            key(18, 0, 0, 0, 0, 0, 2, 1.02f, 0.98f, 1.02f),
            rest(22)};

    private static final float[][] SLIME_BREAK = {
            retimed(0, SLIME_GUARD),
            key(2, 0, 0, 0.05f, 4, 0, 0, 1.40f, 0.52f, 1.40f),
            key(8, 0, 0, 0, 2, 0, 0, 1.30f, 0.62f, 1.30f),
            key(13, 0, 0.03f, 0, 0, 0, 0, 0.92f, 1.10f, 0.92f),
            rest(18)};

    private static final float[][] SLIME_RIPOSTE = {
            rest(0),
            key(2, 0, 0, 0.06f, 6, 0, 0, 1.15f, 0.80f, 1.10f),
            key(4, 0, 0.05f, -0.45f, -10, 0, 0, 0.85f, 0.85f, 1.45f),
            key(8, 0, 0.02f, -0.30f, -4, 0, 0, 0.92f, 0.95f, 1.20f),
            rest(16)};

    /** Dodge: a full turn about X with a hop and squash on landing. */
    private static final float[][] SLIME_DODGE = {
            rest(0),
            key(1, 0, 0, 0, 0, 0, 0, 1.20f, 0.75f, 1.20f),
            key(4, 0, 0.3f, 0, -180, 0, 0, 0.95f, 1.05f, 0.95f),
            key(7, 0, 0.05f, 0, -360, 0, 0, 1.00f, 1.00f, 1.00f),
            key(8, 0, 0, 0, -360, 0, 0, 1.18f, 0.80f, 1.18f),
            key(9, 0, 0, 0, -360, 0, 0, 1.00f, 1.00f, 1.00f)};

    /** Wolf guard: lowered, slightly pitched and compressed. */
    private static final float[] WOLF_GUARD = key(0, 0, -0.08f, 0.03f, -7, 0, 0, 1.02f, 0.92f, 1.0f);

    /**
     * Same shape as the Slime guard: ramp in by tick 4, then a 4..20 hold cycle whose ends are
     * both WOLF_GUARD.
     */
    private static final float[][] WOLF_GUARD_K = {
            rest(0),
            retimed(4, WOLF_GUARD),
            key(12, 0, -0.09f, 0.03f, -8, 0, 0, 1.03f, 0.91f, 1.0f),
            retimed(20, WOLF_GUARD)};

    private static final float[][] WOLF_GUARD_END = {
            retimed(0, WOLF_GUARD),
            rest(5)};

    private static final float[][] WOLF_DEFLECT = {
            retimed(0, WOLF_GUARD),
            key(2, 0, 0.04f, 0.10f, 14, 8, 0, 1.0f, 1.04f, 1.0f),
            key(5, 0, 0, 0.05f, 4, 3, 0, 1.0f, 0.96f, 1.0f),
            retimed(10, WOLF_GUARD)};

    private static final float[][] WOLF_BLOCK = {
            retimed(0, WOLF_GUARD),
            key(2, 0, -0.06f, 0.14f, 6, 0, 0, 1.03f, 0.90f, 1.0f),
            retimed(8, WOLF_GUARD)};

    private static final float[][] WOLF_STAGGER = {
            rest(0),
            key(3, 0, -0.04f, 0.12f, 12, 0, 10, 1.0f, 0.95f, 1.0f),
            key(7, 0, -0.06f, 0.08f, 6, 0, -8, 1.0f, 0.94f, 1.0f),
            key(12, 0, -0.03f, 0.04f, 3, 0, 5, 1.0f, 0.97f, 1.0f),
            key(17, 0, 0, 0, 0, 0, -2, 1.0f, 1.0f, 1.0f),
            rest(22)};

    private static final float[][] WOLF_BREAK = {
            retimed(0, WOLF_GUARD),
            key(3, 0, -0.12f, 0.10f, -4, 0, 26, 1.04f, 0.86f, 1.0f),
            key(10, 0, -0.10f, 0.06f, -2, 0, 18, 1.03f, 0.90f, 1.0f),
            rest(18)};

    private static final float[][] WOLF_RIPOSTE = {
            rest(0),
            key(2, 0, -0.10f, 0.08f, 6, 0, 0, 1.0f, 0.90f, 0.95f),
            key(5, 0, 0.18f, -0.60f, -14, 0, 0, 1.0f, 1.0f, 1.12f),
            key(9, 0, 0.04f, -0.35f, -5, 0, 0, 1.0f, 1.0f, 1.05f),
            rest(16)};

    private static final float[][] WOLF_DODGE = {
            rest(0),
            key(1, 0, -0.06f, 0, 0, 0, 0, 1.0f, 0.92f, 1.0f),
            key(4, 0, 0.32f, 0, -22, 0, 0, 1.0f, 1.02f, 1.0f),
            key(7, 0, 0.04f, 0, -10, 0, 0, 1.0f, 1.0f, 1.0f),
            key(8, 0f, -0.04f, 0, 0, 0, 0, 1.0f, 0.94f, 1.0f),
            rest(9)};

    /** Non-player stagger — a shallow rocking reel. */
    private static final float[][] MOB_STAGGER = {
            rest(0),
            key(3, 0, 0, 0.10f, 12, 0, 6, 1.0f, 1.0f, 1.0f),
            key(8, 0, 0, 0.07f, 7, 0, -7, 1.0f, 1.0f, 1.0f),
            key(14, 0, 0, 0.04f, 4, 0, 4, 1.0f, 1.0f, 1.0f),
            key(20, 0, 0, 0, 1, 0, -1.5f, 1.0f, 1.0f, 1.0f),
            rest(26)};

    /**
     * startNanos is System.nanoTime() at play(). param reaches apply() as the spin angle.
     * guardAfter re-enters GUARD at clip end if the entity still guards.
     */
    private record Playing(Motion motion, long startNanos, int param, boolean guardAfter) {}

    /**
     * Keyed by entity id, one motion per entity. Entries leave at clip end, on a body or track
     * mismatch, through stop(), clear() or tick().
     */
    private static final Map<Integer, Playing> PLAYING = new HashMap<>();

    private enum Body {SLIME, WOLF, MOB}

    /**
     * The Player branch comes first. A player in neither Slime nor wolf form gets null, never MOB,
     * even though it is a LivingEntity.
     */
    private static @Nullable Body body(Entity entity) {
        if (entity instanceof Player player) {
            if (SlimeForm.isSlime(player)) return Body.SLIME;
            if (Reincarnation.species(player) == Species.TEMPEST_WOLF) return Body.WOLF;
            return null;
        }
        return entity instanceof LivingEntity ? Body.MOB : null;
    }

    /** True when this entity has a body that combat motions can pose. */
    public static boolean ours(Entity entity) {
        return body(entity) != null;
    }

    /** Starts a motion on the entity; ignored for entities without a posable body. */
    static void play(Entity entity, Motion motion, int param, boolean guardAfter) {
        if (body(entity) == null) return;
        // Replaces any running motion and restarts its clock.
        PLAYING.put(entity.getId(), new Playing(motion, System.nanoTime(), param, guardAfter));
    }

    static void stop(Entity entity) {
        PLAYING.remove(entity.getId());
    }

    static void clear() {
        PLAYING.clear();
    }

    /** The keyframe track for one (body, motion) — null when this body has no track
     * for the motion. */
    private static float @Nullable [][] track(Body body, Motion motion) {
        return switch (body) {
            case SLIME -> switch (motion) {
                case GUARD -> SLIME_GUARD_K;
                case GUARD_END -> SLIME_GUARD_END;
                case DEFLECT -> SLIME_DEFLECT;
                case BLOCK -> SLIME_BLOCK;
                case STAGGER -> SLIME_STAGGER;
                case GUARD_BREAK -> SLIME_BREAK;
                case RIPOSTE -> SLIME_RIPOSTE;
                case DODGE -> SLIME_DODGE;
                default -> null;
            };
            case WOLF -> switch (motion) {
                case GUARD -> WOLF_GUARD_K;
                case GUARD_END -> WOLF_GUARD_END;
                case DEFLECT -> WOLF_DEFLECT;
                case BLOCK -> WOLF_BLOCK;
                case STAGGER -> WOLF_STAGGER;
                case GUARD_BREAK -> WOLF_BREAK;
                case RIPOSTE -> WOLF_RIPOSTE;
                case DODGE -> WOLF_DODGE;
                default -> null;
            };
            // Mobs only have a stagger track; every other motion yields null and the entry is
            // dropped in frame().
            case MOB -> motion == Motion.STAGGER ? MOB_STAGGER : null;
        };
    }

    /** The sampled pose this frame, or null when nothing plays (or the clip ended).
     * Layout: tx, ty, tz, rx, ry, rz, sx, sy, sz, param, entity height. */
    public static float @Nullable [] frame(Entity entity) {
        Playing playing = PLAYING.get(entity.getId());
        if (playing == null) return null;
        Body body = body(entity);
        float[][] keys = body == null ? null : track(body, playing.motion);
        // The body may have changed since play() (for example the player left Slime form), or it
        // may have no track for this motion. The stale entry is dropped.
        if (keys == null) {
            PLAYING.remove(entity.getId());
            return null;
        }
        // 50,000,000 ns is one 50 ms game tick, giving a fractional tick so the pose moves between
        // game ticks. Example: 125 ms elapsed gives tick 2.5.
        float tick = (System.nanoTime() - playing.startNanos) / 50_000_000f;
        float end = keys[keys.length - 1][0];
        // Needs end > 4, or the modulo divides by zero. With end 20: tick 27 maps to 4 + 23 % 16 =
        // 11.
        if (playing.motion == Motion.GUARD && tick > end) {
            // A sustained GUARD loops its hold cycle (from tick 4 on) instead of
            // finishing at the clip end.
            tick = 4f + (tick - 4f) % (end - 4f);
        }
        if (tick > end) {
            PLAYING.remove(entity.getId());
            // The clip finished: go back to the held guard pose if the entity still guards.
            if (playing.guardAfter && CombatClient.guarding(entity.getId())) {
                // guardAfter is false, and GUARD loops rather than ending, so this never chains
                // again.
                play(entity, Motion.GUARD, 0, false);
            }
            return null;
        }
        int i = 0;
        while (i + 2 < keys.length && keys[i + 1][0] <= tick) i++;
        float[] prev = keys[i];
        // Math.min covers a one-key track, where prev and next are the same key.
        float[] next = keys[Math.min(i + 1, keys.length - 1)];
        float span = next[0] - prev[0];
        // A zero span (duplicate key times or a single key) snaps to next instead of dividing by
        // zero.
        float f = span <= 0 ? 1f : Math.clamp((tick - prev[0]) / span, 0f, 1f);
        // Smoothstep eases in and out of every key, so motion pauses briefly at each one. f = 0.25
        // becomes 0.156, and 0.5 stays 0.5.
        f = f * f * (3f - 2f * f);
        float[] out = new float[11];
        // Shifts fields 1..9 down to 0..8, dropping the key time.
        for (int k = 1; k < 10; k++) out[k - 1] = prev[k] + (next[k] - prev[k]) * f;
        out[9] = playing.param;
        out[10] = entity.getBbHeight(); // apply() has no entity handle
        return out;
    }

    /** Apply a sampled pose in the body's facing frame: translation scaled by the
     * entity's height, rotation pitch/yaw/roll about a pivot at half the entity's
     * height (inside the yaw offset carried as param), then scale, and finally undo
     * the facing rotation. */
    public static void apply(PoseStack pose, float[] values, float bodyYaw) {
        // Height is floored at 0.4 for the pivot. Translations are scaled relative to a 1.8 tall
        // body and clamped to 0.4..3. Height 0.9 turns tx 0.3 into 0.15; height 7.2 clamps to 3.
        float bbh = Math.max(0.4f, values[10]);
        float hScale = Math.clamp(bbh / 1.8f, 0.4f, 3.0f);
        // Rotates into the body's facing so tx/tz act as sideways/forward offsets. Line 295 undoes
        // this.
        pose.rotateDegrees(Axis.YP, 180f - bodyYaw);
        pose.translate(values[0] * hScale, values[1] * hScale, values[2] * hScale);
        float spinDeg = values[9];
        // The spin turns the rotation axes only; it is undone before scaling, so translation and
        // scale stay in the facing frame.
        if (spinDeg != 0f) pose.rotateDegrees(Axis.YP, -spinDeg);
        // Pivot at half the body height.
        pose.translate(0f, bbh * 0.5f, 0f);
        pose.rotateDegrees(Axis.XP, values[3]);
        pose.rotateDegrees(Axis.YP, values[4]);
        pose.rotateDegrees(Axis.ZP, values[5]);
        // Moves back from the pivot so rotation does not shift the body's feet.
        pose.translate(0f, -bbh * 0.5f, 0f);
        if (spinDeg != 0f) pose.rotateDegrees(Axis.YP, spinDeg);
        pose.scale(values[6], values[7], values[8]);
        pose.rotateDegrees(Axis.YP, -(180f - bodyYaw));
    }

    /** Prune entries whose entity is no longer in the level; clear all without a level. */
    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level no entity can be sampled, so every entry goes.
        if (level == null) {
            PLAYING.clear();
            return;
        }
        // Removing through keySet() drops the whole map entry.
        PLAYING.keySet().removeIf(id -> level.getEntity(id) == null);
    }
}
