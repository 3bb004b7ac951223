package com.pelvanor.tempest.entity.turn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;

import org.jspecify.annotations.Nullable;

/**
 * Rotation inertia for grounded mobs, scaled by body length and weight:
 * larger and heavier bodies turn slower, small things keep a quick turn.
 *
 *  1. Per AI tick: yaw eases towards the AI's intended yaw with limited
 *     acceleration, and holds while the target is nearly straight
 *     above or below.
 *  2. Per body tick: body yaw eases towards yaw (or towards the head when
 *     standing still with the head turned far enough), and the head is
 *     clamped to the body's yaw limit.
 */
public final class Turning {
    private Turning() {
    }

    /**
     * @param length body length in blocks
     * @param weight divisor on the length-based turn rate (>1 heavier/slower)
     * @param pitchUp/pitchDown/yaw head limits relative to body
     */
    public record Body(float length, float weight, float pitchUp, float pitchDown, float yaw, boolean headOnly) {
        Body(float length, float weight, float pitchUp, float pitchDown, float yaw) {
            this(length, weight, pitchUp, pitchDown, yaw, false);
        }
    }

    private static final Body SKIP = new Body(0, 0, 0, 0, 0);

    /** Hand-tuned body data keyed by entity path; {@code SKIP} disables turning. */
    static final Map<String, Body> TABLE = Map.ofEntries(
            Map.entry("horn_rabbit", new Body(0.6f, 0.8f, 35, 40, 50)),
            Map.entry("cryptid_hare", new Body(1.0f, 0.8f, 35, 40, 50)),
            Map.entry("marsh_crab", new Body(0.6f, 0.8f, 15, 20, 20)),
            Map.entry("hell_moth_larva", new Body(1.0f, 1.2f, 20, 30, 30)),
            Map.entry("direwolf", new Body(1.8f, 0.9f, 35, 45, 55)),
            Map.entry("tempest_wolf", new Body(1.8f, 0.9f, 35, 45, 55)),
            Map.entry("cryptid_fox", new Body(2.2f, 0.9f, 35, 45, 55)),
            Map.entry("moon_rabbit", new Body(1.6f, 0.9f, 35, 40, 50)),
            Map.entry("blade_tiger", new Body(3.0f, 1.0f, 35, 45, 50)),
            Map.entry("thunder_tiger", new Body(2.6f, 1.0f, 35, 45, 50)),
            Map.entry("cattledeer", new Body(2.2f, 1.1f, 30, 55, 50)),
            Map.entry("unicorn", new Body(2.6f, 1.0f, 35, 45, 50)),
            Map.entry("pegasus", new Body(2.6f, 1.0f, 35, 45, 50)),
            Map.entry("ogre_bear", new Body(2.2f, 1.3f, 35, 45, 45)),
            Map.entry("sword_grizzly", new Body(2.8f, 1.4f, 35, 45, 45)),
            Map.entry("giant_bear", new Body(3.2f, 1.4f, 35, 45, 45)),
            Map.entry("war_gnome", new Body(2.0f, 1.6f, 30, 40, 45)),
            Map.entry("salamander", new Body(2.5f, 1.0f, 30, 40, 45)),
            Map.entry("insectoid_ant", new Body(3.0f, 1.0f, 25, 35, 40)),
            Map.entry("insectoid_scorpion", new Body(4.0f, 1.2f, 25, 35, 40)),
            Map.entry("insectoid_beetle", new Body(4.0f, 1.4f, 20, 30, 30)),
            Map.entry("knight_spider", new Body(3.5f, 1.1f, 20, 30, 30)),
            Map.entry("lesser_daemon", new Body(3.0f, 1.2f, 35, 40, 50)),
            Map.entry("zelanus", new Body(3.5f, 1.0f, 35, 40, 50)),
            Map.entry("black_spider", new Body(4.5f, 1.2f, 20, 30, 30)),
            Map.entry("giant_ant", new Body(4.5f, 1.1f, 25, 35, 35)),
            Map.entry("peliod", new Body(5.0f, 1.2f, 30, 40, 40)),
            Map.entry("winged_serpent", new Body(5.0f, 0.6f, 35, 45, 50)),
            Map.entry("armorsaurus", new Body(8.0f, 1.5f, 30, 40, 40)),
            Map.entry("grave_lizard", new Body(8.5f, 1.3f, 30, 40, 40)),
            Map.entry("wyvern", new Body(8.0f, 1.0f, 30, 40, 45)),
            Map.entry("tamed_wyvern", new Body(8.0f, 1.0f, 30, 40, 45)),
            Map.entry("evil_centipede", new Body(10.0f, 0.6f, 35, 45, 45)),
            Map.entry("tempest_serpent", new Body(20.0f, 0.5f, 30, 40, 60)),
            Map.entry("lesser_dragon", new Body(10.0f, 1.3f, 30, 40, 45)),
            Map.entry("ground_dwelling_dragon", new Body(12.0f, 1.5f, 30, 40, 45)),
            Map.entry("dragon_zombie", new Body(12.0f, 1.5f, 30, 40, 45)),
            Map.entry("medium_dragon", new Body(14.0f, 1.4f, 30, 40, 45)),
            Map.entry("death_dragon", new Body(20.0f, 1.4f, 30, 40, 45)),
            Map.entry("archdragon_fire", new Body(30.0f, 1.5f, 30, 30, 45, true)),
            Map.entry("archdragon_ice", new Body(30.0f, 1.5f, 30, 30, 45, true)),
            Map.entry("archdragon_wind", new Body(30.0f, 1.5f, 30, 30, 45, true)),
            Map.entry("archdragon_earth", new Body(30.0f, 1.5f, 30, 30, 45, true)),
            Map.entry("charybdis", new Body(40.0f, 2.0f, 25, 25, 30)),
            Map.entry("brood_cluster", new Body(2.0f, 3.0f, 10, 10, 10)),
            Map.entry("shadow_double", SKIP)
    );

    public record Profile(Body body, float bodyRate, float accel, float headRate, float wanderScale) {
        public float pitchUp() {
            return body.pitchUp;
        }

        public float pitchDown() {
            return body.pitchDown;
        }

        public float yaw() {
            return body.yaw;
        }

        /**
         * This reads the table length, not the scaled one, so a mob's scale never changes big().
         */
        public boolean big() {
            return body.length >= 3f;
        }
    }

    /**
     * Turn rate in degrees per tick from body length and weight:
     * 42 / length^0.8 / weight, clamped to 1.5..36.
     */
    public static float bodyRate(float len, float weight) {
        // Both inputs are floored at 0.3 to avoid division by zero. For example, length 8 and
        // weight 1.5 give 42 / 5.28 / 1.5 ≈ 5.3. Length 1 gives 42, which is clamped to 36, and
        // length 40 with weight 2 gives about 1.1, which is raised to 1.5.
        return Mth.clamp((float) (42.0 / Math.pow(Math.max(0.3f, len), 0.8) / Math.max(0.3f, weight)), 1.5f, 36f);
    }

    private static final Map<EntityType<?>, Profile> CACHE = new ConcurrentHashMap<>();
    private static final Profile NONE = new Profile(SKIP, 0, 0, 0, 1f);

    public static @Nullable Profile of(Entity e) {
        if (!(e instanceof Mob)) return null;
        // Cached per entity type; mobs with a non-default scale get a
        // profile rescaled from the cached body.
        Profile p = CACHE.computeIfAbsent(e.getType(), t -> make(t, e));
        // This is an identity check against the shared NONE marker.
        if (p == NONE) return null;
        float s = ((Mob) e).getScale();
        // Scales within 0.01 of 1 reuse the cached profile. Any other scale builds a fresh profile
        // on every call.
        return Math.abs(s - 1f) < 0.01f ? p : scaled(p.body, s);
    }

    private static Profile make(EntityType<?> type, Entity sample) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Every type outside the pelvanor_tempest namespace is cached as NONE, so the registry
        // lookup runs once per type.
        if (id == null || !"pelvanor_tempest".equals(id.getNamespace())) return NONE;
        Body b = TABLE.get(id.getPath());
        // This is an identity comparison. Only the SKIP constant disables turning, not another
        // zero-filled Body.
        if (b == SKIP) return NONE;
        if (b == null) {
            // Unlisted: estimate length from the unscaled bounding box,
            // using the larger of width and half the height.
            float s = Math.max(0.1f, ((Mob) sample).getScale());
            float len = Math.max(sample.getBbWidth(), sample.getBbHeight() * 0.5f) / s;
            b = new Body(len, 1f, 35, 40, 50);
        }
        return scaled(b, 1f);
    }

    private static Profile scaled(Body b, float s) {
        float len = b.length * s;
        float rate = bodyRate(len, b.weight);
        // Longer bodies take longer to reach full speed. Length 8 at rate 5.3 gives accel 5.3 /
        // 6.8 ≈ 0.78, never below 0.08.
        float accel = Math.max(0.08f, rate / (2f + len * 0.6f));
        float head = Math.min(40f, rate * 2.5f + 5f);
        float wander = Mth.clamp(1f + len / 4f, 1f, 4f);
        return new Profile(b, rate, accel, head, wander);
    }

    // ---- per-entity state, attached via Holder ----

    public static final class State {
        public float omega;
        public float bodyOmega;
        /**
         * NaN means not recorded yet. Each reader falls back to the current rotation in that case.
         */
        public float lastYaw = Float.NaN;
        public float lastBody = Float.NaN;
        /** Yaw before this tick's AI ran (beforeAi anchor). */
        public float startYaw = Float.NaN;
        /** Head yaw recorded after the last AI step. */
        public float aiHead = Float.NaN;
        /** Consecutive airborne ticks. */
        public int air;
        public boolean bodyTurning;
        /** Overhead latch state, see {@link #overhead(Mob, Entity, State)}. */
        public boolean overhead;
        public boolean overheadLook;
        public boolean looked;
        public float tail;
        /** Ticks the head has stayed turned away from the body while standing. */
        public int stableTicks;
    }

    public interface Holder {
        Turning.State pelvanor$turn();
    }

    public static State state(Mob m) {
        // The mob must implement Holder; otherwise the cast throws.
        return ((Holder) m).pelvanor$turn();
    }

    /** Grounded = AI-driven, unridden, living mob that is on the ground or
     *  only briefly airborne; floating, swimming and flying mobs are out. */
    public static boolean grounded(Mob m) {
        if (m.isNoAi() || m.isDeadOrDying() || m.isPassenger()) return false;
        if (m.getControllingPassenger() != null) return false;
        // A no-gravity mob counts only while touching the ground.
        if (m.isNoGravity() && !m.onGround()) return false;
        // Airborne for more than 8 ticks.
        if (state(m).air > 8) return false;
        // Swimming without ground contact.
        if (m.isInWater() && !m.onGround()) return false;
        // Flyers count only while standing on the ground.
        if (m.getMoveControl() instanceof FlyingMoveControl && !m.onGround()) return false;
        return true;
    }

    /** Horizontal radius, growing with bounding-box width, inside which a
     *  target above or below counts as overhead. */
    public static double deadZone(Mob m) {
        return 0.35 + m.getBbWidth() * 0.45;
    }

    /** Hysteresis latch: enter inside deadZone, leave only when farther
     *  than deadZone*1.4, so the state does not chatter at the threshold. */
    public static boolean overhead(Mob m, Entity t, State s) {
        double dx = t.getX() - m.getX(), dz = t.getZ() - m.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        double dz0 = deadZone(m);
        // Only counts when the target is more than 0.75 blocks above or below.
        boolean under = Math.abs(t.getY() - m.getY()) > 0.75;
        // When the height difference is 0.75 or less, the latch clears at once. A mob of width 1
        // enters at 0.8 blocks and leaves beyond 1.12.
        s.overhead = under && (s.overhead ? h < dz0 * 1.4 : h < dz0);
        return s.overhead;
    }

    /**
     * One-axis step with acceleration-aware braking: the angular speed
     * never exceeds what still allows stopping at the target. Writes the
     * new angular speed to {@code out[0]} and returns the new angle.
     */
    public static float ease(float from, float to, float omega, float rate, float accel, float[] out) {
        float d = Mth.wrapDegrees(to - from);
        float ad = Math.abs(d);
        // Snap when close and nearly stopped.
        if (ad < 0.6f && Math.abs(omega) < accel * 1.5f) {
            out[0] = 0f;
            return from + d;
        }
        // Highest angular speed from which a constant deceleration of accel still stops within the
        // remaining angle. For example, accel 0.5 and 9 degrees left give sqrt(9) = 3 degrees per
        // tick.
        float stop = (float) Math.sqrt(2.0 * accel * ad);
        // The target speed is the turn rate capped by the stopping speed, raised to at least accel
        // so the step never stalls, and never larger than the remaining angle, so a step never
        // overshoots.
        float desired = Math.signum(d) * Math.min(Math.max(Math.min(rate, stop), accel), ad);
        float w;
        // Also taken from rest, since signum(0) is 0. A reversal or a start never moves faster
        // than accel in the new direction.
        if (Math.signum(omega) != Math.signum(d)) {
            w = Mth.clamp(desired, -accel, accel);
        } else if (Math.abs(omega) > Math.abs(desired)) {
            // The speed drops straight to the braking limit rather than by accel, so the stopping
            // bound always holds.
            w = desired; // braking
        } else {
            w = omega + Mth.clamp(desired - omega, -accel, accel);
        }
        out[0] = w;
        return from + w;
    }

    private static void countAir(Mob m, State s) {
        boolean air = !m.onGround() && !m.isInWater();
        s.air = air ? (s.air + 1) : 0;
    }

    /**
     * Records the yaw before the AI runs, used as the anchor in afterTick.
     */
    public static void beforeAi(Mob m) {
        if (of(m) == null) return;
        State s = state(m);
        countAir(m, s);
        // The smoothed yaw from the previous tick is the anchor once one exists.
        s.startYaw = Float.isNaN(s.lastYaw) ? m.getYRot() : s.lastYaw;
    }

    /**
     * After the entity tick: re-applies the overhead hold, limits the yaw
     * change since beforeAi, and restores the body yaw if something else
     * changed it.
     */
    public static void afterTick(Entity e) {
        if (!(e instanceof Mob m)) return;
        Profile p = of(m);
        if (p == null || !grounded(m)) return;
        State s = state(m);
        LivingEntity t = m.getTarget();
        // The hold needs an anchor from beforeAi, so it does nothing before the first AI tick.
        if (t != null && t.isAlive() && overhead(m, t, s) && !Float.isNaN(s.startYaw)) {
            // Target overhead: keep the yaw from before the AI ran.
            m.setYRot(s.startYaw);
            s.lastYaw = s.startYaw;
            if (!Float.isNaN(s.aiHead)) m.yHeadRot = s.aiHead;
        }
        if (!Float.isNaN(s.startYaw)) {
            float ad = Mth.wrapDegrees(m.getYRot() - s.startYaw);
            // This caps the whole yaw change between beforeAi and the end of the tick. At rate 5.3
            // the cap is about 6.6 degrees.
            float lim = p.bodyRate() * 1.25f;
            if (Math.abs(ad) > lim) {
                float ym = s.startYaw + Math.signum(ad) * lim;
                m.setYRot(ym);
                s.lastYaw = ym;
            }
        }
        // The threshold is 0.01 degrees, so only a real outside write to the body yaw triggers the
        // restore.
        if (!Float.isNaN(s.lastBody) && Math.abs(Mth.wrapDegrees(m.yBodyRot - s.lastBody)) > 0.01f) {
            // Body was changed outside bodyTick: restore it and re-clamp the head.
            m.yBodyRot = s.lastBody;
            // The head may go 10 degrees past the profile's yaw limit, matching the clamp in
            // bodyTick.
            float limit = p.yaw() + 10f;
            m.yHeadRot = s.lastBody + Mth.clamp(Mth.wrapDegrees(m.yHeadRot - s.lastBody), -limit, limit);
        }
    }

    /**
     * AI-tick smoothing: yaw eases from the last yaw towards the AI's
     * intended yaw within the profile's turn rate and acceleration.
     */
    public static void afterAi(Mob m) {
        Profile p = of(m);
        if (p == null) return;
        State s = state(m);
        // Speed is reset so the smoothing starts from rest when the mob is grounded again.
        if (!grounded(m)) {
            s.lastYaw = m.getYRot();
            s.omega = 0f;
            return;
        }
        float last = Float.isNaN(s.lastYaw) ? m.getYRot() : s.lastYaw;
        // Hold the yaw while the target is overhead.
        float want = m.getYRot();
        LivingEntity t = m.getTarget();
        if (t != null && t.isAlive() && overhead(m, t, s)) want = last;
        float[] out = new float[1];
        float ny = ease(last, want, s.omega, p.bodyRate(), p.accel(), out);
        s.omega = out[0];
        m.setYRot(ny);
        s.lastYaw = ny;
        // This is the head yaw that afterTick restores while the overhead hold is active.
        s.aiHead = m.yHeadRot;
    }

    /**
     * Body rotation step: the body eases towards yaw; when standing still
     * on the server with yaw aligned to the body, the body stays put unless
     * the head is turned far enough (or long enough), in which case body and
     * yaw turn towards the head. Returns false when the mob is not handled.
     */
    public static boolean bodyTick(Mob m) {
        Profile p = of(m);
        if (p == null) return false;
        State s = state(m);
        // On the client this method also advances the airborne counter.
        if (m.level().isClientSide()) countAir(m, s);
        if (!grounded(m)) {
            s.lastBody = m.yBodyRot;
            s.bodyOmega = 0f;
            // The smoothed turn decays by 20% per tick while the mob is not handled.
            s.tail *= 0.8f;
            return false;
        }
        float bodyRef = Float.isNaN(s.lastBody) ? m.yBodyRot : s.lastBody;
        float yaw = m.getYRot();
        float target = yaw;
        boolean server = !m.level().isClientSide();
        double mdx = m.getX() - m.xo, mdz = m.getZ() - m.zo;
        // The threshold is 2.5e-7, the square of 0.0005. Moving means more than 0.0005 blocks
        // horizontally per tick.
        boolean moving = mdx * mdx + mdz * mdz > 2.5e-7;
        boolean trackBody = false;
        if (server && !moving && Math.abs(Mth.wrapDegrees(yaw - bodyRef)) < 2f) {
            float dh = Mth.wrapDegrees(m.yHeadRot - bodyRef);
            float adh = Math.abs(dh);
            // The counter only grows while the head is more than 12 degrees off the body, and
            // resets otherwise.
            s.stableTicks = adh > 12f ? s.stableTicks + 1 : 0;
            boolean posed = s.overhead || s.overheadLook;
            if (posed) s.stableTicks = 0;
            // A body turn starts when the head exceeds 60% of the yaw limit (30 degrees for limit
            // 50) or has stayed turned for over 50 ticks. It never starts during an overhead pose.
            if (!s.bodyTurning && !posed && (adh > p.yaw() * 0.6f || s.stableTicks > 50)) s.bodyTurning = true;
            if (posed) s.bodyTurning = false;
            else if (s.bodyTurning && adh < 4f) s.bodyTurning = false;
            trackBody = s.bodyTurning;
            // Not turning towards the head: the body holds still.
            if (!trackBody) target = bodyRef;
        } else if (moving) {
            s.bodyTurning = false;
        }
        if (server && trackBody) target = m.yHeadRot;
        float[] out = new float[1];
        // The body turns at 1.25 times the rate with 1.5 times the acceleration, so it catches up
        // with the yaw.
        float bn = ease(bodyRef, target, s.bodyOmega, p.bodyRate() * 1.25f, p.accel() * 1.5f, out);
        s.bodyOmega = out[0];
        // Smoothed body turn per tick.
        float dy = Mth.wrapDegrees(bn - bodyRef);
        // This is an exponential average with factor 0.25 over the body's per-tick turn.
        s.tail += (dy - s.tail) * 0.25f;
        m.yBodyRot = bn;
        s.lastBody = bn;
        // The yaw is moved with the body so the next tick still sees yaw within 2 degrees of the
        // body.
        if (server && trackBody) {
            m.setYRot(bn);
            s.lastYaw = bn;
        }
        // Clamp the head to the new body.
        float limit = p.yaw() + 10f;
        // For yaw limit 50 the head stays within ±60 degrees of the new body yaw.
        m.yHeadRot = bn + Mth.clamp(Mth.wrapDegrees(m.yHeadRot - bn), -limit, limit);
        return true;
    }

    /**
     * Body turning speed at the body's edge in blocks per second
     * (turn per tick in radians * half width * 20), divided by the scale;
     * 0 below 0.8 degrees per tick.
     */
    public static double turnBps(LivingEntity e) {
        float deg = Math.abs(Mth.wrapDegrees(e.yBodyRot - e.yBodyRotO));
        if (deg < 0.8f) return 0;
        // The radius is floored at 0.5 blocks. For example, 5 degrees per tick at width 2 gives 5
        // × 0.01745 × 1 × 20 ≈ 1.75 blocks per second.
        double r = Math.max(0.5, e.getBbWidth() * 0.5);
        double bps = deg * 0.017453292f * r * 20.0;
        return bps / Math.max(0.1, e.getScale());
    }

}
