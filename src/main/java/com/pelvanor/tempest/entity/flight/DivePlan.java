package com.pelvanor.tempest.entity.flight;

import com.pelvanor.tempest.combat.body.CreatureBodies;
import com.pelvanor.tempest.combat.body.Reach;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Stages a flier's dive on its prey: it flies out to gain room, turns back in above the prey,
 * commits to a stoop once bearing and slope line up, then pulls up. Hovering fliers skip the
 * outward leg.
 *
 * <p>The dive aims the body's striking part, not the body's centre, at where the prey is
 * predicted to be ({@link #lead}).
 */
public final class DivePlan {

    /** Largest bearing off the prey, in degrees, at which a dive may commit. */
    public static final double CONE = 22;

    /** Allowed slope, in degrees, from the strike point down to the prey when committing. */
    public static final double SLOPE_MIN = 14, SLOPE_MAX = 48;
    /** Longest a committed dive may run, in ticks. */
    static final int COMMIT_MAX = 100;
    /** How long the pull-up lasts, in ticks. */
    static final int PULL_TICKS = 26;

    /** Upper bound on the run-out distance, in blocks. */
    public static final double ROOM_MAX = 56;

    /** What `keepTicking` last renewed, and when, for the debug line. */
    private String ticketAt = "none";

    /**
     * A run goes from NONE to OUT or BACK, then to COMMIT, then PULL, then back to NONE. struck
     * and cancel can cut it short.
     */
    public enum Stage {
        NONE,
        /** Flying away from the prey to gain room. */
        OUT,
        /** Heading back to a point above the prey until a dive lines up. */
        BACK,
        /** Diving. */
        COMMIT,
        /** Climbing away after the dive. */
        PULL,
    }

    private final Flight flight;

    private Stage stage = Stage.NONE;
    private int ticks;
    private int dives;

    // The prey's smoothed per-tick motion, with the vertical part damped, used to lead the aim.
    private @Nullable Vec3 preyWas;
    private Vec3 preyVel = Vec3.ZERO;
    // Closest approach in the current dive; lastMiss keeps the one from the dive before.
    private double closest = Double.POSITIVE_INFINITY, lastMiss = -1;
    private double lastFlat = Double.POSITIVE_INFINITY;
    private boolean struck;
    // What `fly` last read, recorded for `debug`.
    private double lastD, lastBearing, lastSlope, lastRoom;
    private int retries;


    /** One line describing the current stage and the values `fly` last read. */
    public String debug() {
        return String.format(Locale.ROOT,
            "%s t%d d=%.1f bearing=%.0f slope=%.0f room=%.0f speed=%.2f tries=%d, ticket renewed at %s",
            stage, ticks, lastD, lastBearing, lastSlope, lastRoom, flight.speed(), retries, ticketAt);
    }

    DivePlan(Flight flight) {
        this.flight = flight;
    }

    public Stage stage() {
        return stage;
    }

    public boolean diving() {
        return stage == Stage.COMMIT;
    }

    public boolean active() {
        return stage != Stage.NONE;
    }

    public int dives() {
        return dives;
    }

    public double lastMiss() {
        return lastMiss;
    }

    /** Start a dive run. Does nothing while one is already under way, except during the pull-up. */
    public void begin() {
        // A call during the pull-up starts a fresh run. A call during OUT, BACK or COMMIT is
        // ignored.
        if (stage != Stage.NONE && stage != Stage.PULL) return;
        // A hovering flier starts by heading back over the prey instead of flying out.
        stage = flight.spec.hover ? Stage.BACK : Stage.OUT;
        ticks = 0;
        retries = 0;
        // The dives count and lastMiss are kept across runs.
        struck = false;
    }

    /** The strike landed; end any dive and pull up. */
    public void struck() {
        // This switches to PULL from any stage, including NONE.
        struck = true;
        if (stage == Stage.COMMIT) endCommit();
        stage = Stage.PULL;
        ticks = 0;
    }

    /** Abandon the run. */
    public void cancel() {
        if (stage == Stage.COMMIT) endCommit();
        stage = Stage.NONE;
    }

    private void endCommit() {
        // lastMiss is -1 until the first dive ends. It stays infinite if no gap was sampled during
        // that dive.
        lastMiss = closest;
        closest = Double.POSITIVE_INFINITY;
    }

    // Cached once per game tick.
    private long partsAt = Long.MIN_VALUE;
    private List<Vec3> parts = List.of();

    /**
     * World positions of the main move's contact points this tick; empty when the body is unknown.
     */
    public List<Vec3> parts(Mob mob) {
        long now = mob.level().getGameTime();
        if (now == partsAt) return parts;
        // The list is cleared before the lookup, so one failed lookup leaves it empty for the rest
        // of that tick. The cache is keyed by time only, so each plan must serve a single mob.
        partsAt = now;
        parts = List.of();
        try {
            CreatureBodies.Body b = CreatureBodies.of(mob);
            CreatureBodies.Move m = b == null ? null : b.mainMove();
            if (b != null && m != null) parts = Reach.origins(mob, b, m, m.contact(), mob.getYRot());
        } catch (RuntimeException ignored) {}
        return parts;
    }

    /** Gap between the box and the nearest contact point, or the strike point when there are none. */
    public double partGap(Mob mob, AABB box) {
        List<Vec3> ps = parts(mob);
        if (ps.isEmpty()) return distance(box, strikePoint(mob));
        double best = Double.POSITIVE_INFINITY;
        for (Vec3 p : ps) best = Math.min(best, distance(box, p));
        return best;
    }

    /** The first contact point's offset this tick, as a (forward, up) pair; falls back to {@link #strike}. */
    public double[] strikeNow(Mob mob) {
        List<Vec3> ps = parts(mob);
        if (ps.isEmpty()) return strike(mob);
        Vec3 f = Vec3.directionFromRotation(0, mob.getYRot());
        Vec3 d = ps.get(0).subtract(mob.position());
        // Forward is the offset projected on the horizontal facing, and up is the raw height
        // difference. An offset of (1, 0.5, 1) at yaw 0 gives {1, 0.5}.
        return new double[] { d.x * f.x + d.z * f.z, d.y };
    }

    /**
     * This is computed once, at whatever yaw and size the mob had on the first call, and never
     * recomputed.
     */
    private double @Nullable [] strike;

    /**
     * Mean (forward, up) offset of the main move's tips from the body, computed once and cached.
     * Falls back to half the width forward and 30% of the height up.
     */
    public double[] strike(Mob mob) {
        if (strike != null) return strike;
        // A 2-wide, 1.5-tall body gives {1.0, 0.45}.
        double[] s = { mob.getBbWidth() * 0.5, mob.getBbHeight() * 0.3 };
        try {
            CreatureBodies.Body b = CreatureBodies.of(mob);
            CreatureBodies.Move m = b == null ? null : b.mainMove();
            if (b != null && m != null) {
                List<Vec3> tips = Reach.origins(mob, b, m, m.contact(), mob.getYRot());
                if (!tips.isEmpty()) {
                    Vec3 f = Vec3.directionFromRotation(0, mob.getYRot());
                    double fwd = 0, up = 0;
                    // The sums are divided by the move's tip count, with a floor of 1.
                    int n = Math.max(1, m.tips().size());
                    for (int i = 0; i < n && i < tips.size(); i++) {
                        Vec3 d = tips.get(i).subtract(mob.position());
                        fwd += d.x * f.x + d.z * f.z;
                        up  += d.y;
                    }
                    s = new double[] { fwd / n, up / n };
                }
            }
        } catch (RuntimeException ignored) {}
        strike = s;
        return s;
    }

    /** The strike offset placed in the world at the mob's current position and facing. */
    public Vec3 strikePoint(Mob mob) {
        double[] s = strike(mob);
        Vec3 f = Vec3.directionFromRotation(0, mob.getYRot());
        return mob.position().add(f.scale(s[0])).add(0, s[1], 0);
    }

    /**
     * Where the body has to be so that its first contact point lands on the aim point.
     * @param mob the flier
     * @param aim the point it needs to strike
     */
    public Vec3 bodyFor(Mob mob, Vec3 aim) {
        List<Vec3> ps = parts(mob);
        Vec3 tip = ps.isEmpty() ? strikePoint(mob) : ps.get(0);
        return aim.subtract(tip.subtract(mob.position()));
    }

    /** The prey's position extrapolated {@code t} ticks ahead, capped at 30 ticks. */
    public Vec3 lead(LivingEntity prey, double t) {
        // A negative t clamps to 0, which gives the current position.
        return prey.position().add(preyVel.scale(Mth.clamp(t, 0, 30)));
    }

    /** Update the prey's motion estimate without flying. */
    public void track(LivingEntity prey) {
        watch(prey);
    }

    private void watch(LivingEntity prey) {
        Vec3 p = prey.position();
        if (preyWas != null) {
            // The new estimate is 30% of the old one plus 70% of this tick's step, with the step's
            // vertical part scaled by 0.3. The first call only records a position. A jump of 0.4
            // adds 0.084 up. A change of prey reads the gap between the two as one step of motion.
            preyVel = preyVel.scale(0.3).add(p.subtract(preyWas).multiply(1, 0.3, 1).scale(0.7));
        }
        preyWas = p;
    }

    /**
     * Fly one tick of the dive run and return the resulting stage.
     *
     * @param mob the body to steer
     * @param prey the target
     * @param height how far above the prey it flies while setting up
     * @param cruise speed while setting up
     * @param stoopSpeed speed of the dive
     * @param reach contact-point gap within which a dive counts as a hit
     */
    public Stage fly(Mob mob, LivingEntity prey, double height, double cruise,
                     double stoopSpeed, double reach) {
        watch(prey);
        // fly calls this every tick, but it renews the ticket only every tenth tick.
        keepTicking(mob);
        ticks++;
        FlightSpec s = flight.spec;
        Vec3 pos = mob.position();

        // Bearing and distance are measured in the horizontal plane.
        Vec3 preyMid = prey.position().add(0, prey.getBbHeight() * 0.5, 0);
        Vec3 flat = new Vec3(preyMid.x - pos.x, 0, preyMid.z - pos.z);
        double d = flat.length();
        double heading = mob.getYRot();
        // Bearing runs from 0 to 180 and uses Minecraft's yaw, where yaw 0 faces +Z. Being
        // directly over the prey counts as on bearing.
        double bearing = d < 0.001 ? 0
                : Math.abs(Mth.wrapDegrees(Math.toDegrees(Math.atan2(-flat.x, flat.z)) - heading));
        // Slope is measured from the striking part, not the body's origin.
        double[] st = strikeNow(mob);
        // The drop is floored at 1, so the slope stays positive even when the flier is below the
        // prey.
        double drop = Math.max(1, pos.y + st[1] - preyMid.y);
        // With a drop of 6, d = 10 and a forward offset of 2, the slope is atan(6 / 8), about 37
        // degrees.
        double slope = Math.toDegrees(Math.atan2(drop, Math.max(0.5, d - st[0])));
        double radius = Math.max(s.radius, 1.5);
        // height / tan(32°) is the distance at which that height makes a 32-degree slope. Height 8
        // gives about 12.8. The forward offset is added before the cap of 56.
        double room = Math.min(ROOM_MAX, Math.max(radius * 2.2, height / Math.tan(Math.toRadians(32.0)))
                + st[0]);

        lastD = d; lastBearing = bearing; lastSlope = slope; lastRoom = room;

        switch (stage) {
            case OUT -> {
                // Ahead, bent away from the prey, at working height.
                Vec3 away = d < 0.001 ? Vec3.directionFromRotation(0, mob.getYRot()) : flat.scale(-1 / d);
                Vec3 ahead = Vec3.directionFromRotation(0, mob.getYRot());
                Vec3 dir = ahead.add(away.scale(0.6)).normalize();
                flight.step(mob, pos.add(dir.scale(20)).with(Direction.Axis.Y, preyMid.y + height), cruise);

                // The commit check runs second, so a lined-up dive wins over BACK on the same
                // tick.
                if (d >= room || ticks > 140) next(Stage.BACK);
                if (readyToCommit(bearing, slope, d, room)) next(Stage.COMMIT);
            }
            case BACK -> {
                // Toward a point above where the prey will be.
                Vec3 at = lead(prey, d / Math.max(0.1, cruise))
                        .add(0, prey.getBbHeight() * 0.5 + height, 0);
                // A hovering flier turns to face the prey while it approaches.
                if (s.hover) flight.face((float) Math.toDegrees(Math.atan2(-flat.x, flat.z)));
                flight.step(mob, at, cruise);

                if (readyToCommit(bearing, slope, d, room)) {
                    next(Stage.COMMIT);
                } else if (s.hover && bearing < CONE) {
                    next(Stage.COMMIT);
                } else if (!s.hover && d < radius * 1.2 && ticks > 20) {
                    // Overshot without lining up: after two tries, commit if roughly on bearing, else go out again.
                    if (++retries >= 2 && bearing < CONE * 1.2) next(Stage.COMMIT);
                    else next(Stage.OUT);
                } else if (ticks > 200) {
                    next(bearing < CONE * 1.5 ? Stage.COMMIT : Stage.OUT);
                }
            }
            case COMMIT -> {
                List<Vec3> ps = parts(mob);
                Vec3 tip = ps.isEmpty() ? strikePoint(mob) : ps.get(0);
                // Time for the contact point to reach the prey's edge at the current speed.
                double tipFlat = Math.max(0, Math.hypot(preyMid.x - tip.x, preyMid.z - tip.z)
                        - prey.getBbWidth() * 0.5);
                // With the speed floored at 0.2, t is at most five times the flat gap.
                double t = tipFlat / Math.max(0.2, flight.speed());
                // The final stretch of the dive.
                boolean last = t < 8.0F + mob.getBbWidth();
                Vec3 aim = lead(prey, t).add(0, prey.getBbHeight() * 0.5, 0);
                Vec3 f = Vec3.directionFromRotation(0, mob.getYRot());
                // The forward pull-back is capped at half the flat distance, so near the prey the
                // body aim stays on the near side.
                Vec3 body = aim
                        .subtract(f.scale(Math.min(st[0], d * 0.5)))
                        .subtract(0, st[1], 0);

                // Climb rate that reaches the body's target height by the time it covers the horizontal gap,
                // never dropping the striking part below the aim point.
                double fd = Math.max(1, Math.hypot(body.x - pos.x, body.z - pos.z));
                double sp = Math.max(flight.speed(), 0.2);
                // With a height gap of -6, speed 0.6 and a flat gap of 10, this gives -0.36 per
                // tick.
                double vy = (body.y - pos.y) * sp / fd;
                double floor = aim.y - st[1] - 0.3;
                if (pos.y + vy < floor) vy = floor - pos.y;
                flight.aimClimb(vy);
                flight.stoop();
                // Half turn rate until the final stretch.
                Vec3 v = flight.step(mob, new Vec3(body.x, body.y, body.z),
                        stoopSpeed, last ? s.maxTurn : s.maxTurn * 0.5, Double.NaN, false);

                // t > 0.5 keeps the division by t below from blowing up the correction.
                if (last && t > 0.5) {
                    // Nudge sideways so the contact point's projected pass goes through the aim point.
                    Vec3 passes = tip.add(v.scale(t));
                    Vec3 err = aim.subtract(passes);
                    Vec3 along = v.lengthSqr() < 1.0E-6 ? Vec3.ZERO : v.normalize();
                    // Only the part across the direction of travel is kept, spread over the
                    // remaining t ticks. The cap is 0.16 per tick for a 2-wide body.
                    err = err.subtract(along.scale(err.dot(along))).scale(1.0 / t);
                    double cap = 0.08 + 0.04 * mob.getBbWidth();
                    if (err.length() > cap) err = err.normalize().scale(cap);
                    mob.setDeltaMovement(v.add(err));
                }

                closest = Math.min(closest, partGap(mob, prey.getBoundingBox()));

                // The dive ends once the prey is behind it, it starts moving away, or it runs too long.
                boolean behind = bearing > 100 && d > st[0] + 1;
                // A hit is recorded only once the gap starts opening again. It never counts while
                // still closing.
                if (closest <= reach && d > lastFlat + 0.05) struck = true;
                if (behind || (d > lastFlat + 0.05 && d > st[0] + 2.0) || ticks > COMMIT_MAX) {
                    endCommit();
                    next(Stage.PULL);
                }
                // This is stored after the checks, so they compare against the previous tick. On
                // the first COMMIT tick lastFlat is infinite and cannot end the dive.
                lastFlat = d;
            }
            case PULL -> {
                // Climb away ahead.
                Vec3 ahead = Vec3.directionFromRotation(0, mob.getYRot());
                flight.step(mob, pos.add(ahead.scale(20)).add(0, 10, 0), cruise * 1.1);
                // ticks is reset when entering PULL and incremented before this check, so the
                // climb lasts 27 ticks.
                if (ticks > PULL_TICKS) next(Stage.NONE);
            }
            default -> { /* NONE. */ }
        }
        return stage;
    }

    /** Hovering fliers only need the bearing; others also need the slope and to be within range. */
    private boolean readyToCommit(double bearing, double slope, double d, double room) {
        if (flight.spec.hover) return bearing < CONE;
        // The distance limit is 1.6 times the run-out room.
        return bearing < CONE && slope >= SLOPE_MIN && slope <= SLOPE_MAX && d <= room * 1.6;
    }

    private void next(Stage s) {
        // Entering a dive counts it and resets the per-dive tracking.
        if (s == Stage.COMMIT && stage != Stage.COMMIT) {
            dives++;
            closest = Double.POSITIVE_INFINITY;
            lastFlat = Double.POSITIVE_INFINITY;
        }
        stage = s;
        ticks = 0;
    }

    /**
     * Go straight into a dive, without {@link #begin}.
     */
    public void committedByMove() {
        // This skips begin, so struck and retries keep their old values.
        next(Stage.COMMIT);
    }

    /**
     * Track the prey and, while diving, the closest approach, without steering.
     */
    public void watchPass(Mob mob, LivingEntity prey) {
        watch(prey);
        if (stage != Stage.COMMIT) return;
        closest = Math.min(closest, partGap(mob, prey.getBoundingBox()));
    }

    /** The move driving the dive has ended. */
    public void moveDone() {
        if (stage == Stage.COMMIT) endCommit();
        stage = Stage.NONE;
    }

    /** Distance from the point to the box; 0 inside. */
    static double distance(AABB box, Vec3 p) {
        double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }


    private static final TicketType KEEP_TICKING =
            new TicketType(60, 6);

    /** Every 10 ticks, renew a chunk ticket around the mob so its chunk keeps ticking during the run. */
    public void keepTicking(Mob mob) {
        // The ticket is renewed only on the server, on ticks divisible by 10.
        if (mob.tickCount % 10 != 0 || !(mob.level() instanceof ServerLevel level)) return;
        level.getChunkSource().addTicketWithRadius(KEEP_TICKING, mob.chunkPosition(), 4);
        ticketAt = mob.chunkPosition() + "@" + mob.tickCount;
    }
}
