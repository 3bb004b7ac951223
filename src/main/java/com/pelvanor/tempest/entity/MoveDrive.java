package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.entity.flight.FlightSpec;
import com.pelvanor.tempest.entity.flight.Flyer;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Moves a mob to a destination over a set number of ticks.
 *
 * <p>{@code arc} picks how it travels: negative flies it straight along the line, positive
 * jumps it in an arc of that height, zero slides it over the ground. Gravity is switched off
 * for the flown and arced moves and restored afterwards.
 */
public final class MoveDrive {

    private @Nullable Vec3 from;
    private @Nullable Vec3 to;
    private int age, ticks;
    private double arc;
    private boolean gravityWas, active;

    public boolean active() { return active; }

    /** Ticks into the drive. */
    public int age() { return age; }

    /** Begin driving {@code mob} to {@code to} over {@code ticks} (at least 1). Replaces any drive in progress. */
    public void start(Mob mob, Vec3 to, int ticks, double arc) {
        // Ending any earlier drive first restores gravity, so gravityWas does not record a value
        // that drive forced.
        stop(mob);
        this.from = mob.position();
        this.to = to;
        // At least 1 so age / ticks never divides by zero.
        this.ticks = Math.max(1, ticks);
        this.arc = arc;
        this.age = 0;
        this.active = true;
        this.gravityWas = mob.isNoGravity();
        if (arc != 0) mob.setNoGravity(true);
        mob.getNavigation().stop(); // drop any path it was following
    }

    /**
     * A point on the horizontal line from {@code from} toward {@code target}, at most {@code most}
     * away and stopping {@code shortOf} before the target, at the target's height.
     */
    public static Vec3 toward(Vec3 from, Vec3 target, double most, double shortOf) {
        Vec3 flat = new Vec3(target.x - from.x, 0, target.z - from.z);
        double d = flat.length();
        // With the target straight above or below, the start point is returned unchanged, at its
        // own height.
        if (d < 1.0E-4) return from;
        // Distance 10, shortOf 2, most 5 gives 5; distance 1, shortOf 2 gives 0.
        double go = Mth.clamp(d - shortOf, 0, most);
        return new Vec3(from.x + flat.x / d * go, target.y, from.z + flat.z / d * go);
    }

    /**
     * Carry the body one tick. True while it is still moving; false once the drive has ended
     * (and gravity is restored).
     */
    public boolean tick(Mob mob) {
        if (!active || from == null || to == null) return false;
        if (!mob.isAlive()) {
            stop(mob);
            return false;
        }
        age++;
        double t = Math.min(1, (double) age / ticks);
        Vec3 want = from.lerp(to, t);
        Vec3 at = mob.position();
        Vec3 step;
        if (arc < 0) step = want.subtract(at);                          // flown: straight along the line
        else if (arc > 0) {                                             // arced in, then dropped
            // The bump arc * 4t(1 - t) is 0 at both ends and equals arc at t = 0.5; arc 2 rises 2
            // blocks at mid-drive.
            double y = Mth.lerp(t, from.y, to.y) + arc * 4 * t * (1 - t);
            step = new Vec3(want.x - at.x, y - at.y, want.z - at.z);
        } else step = new Vec3(want.x - at.x, mob.onGround() ? -0.08 : -0.35, want.z - at.z);

        Vec3 face = new Vec3(to.x - from.x, 0, to.z - from.z);
        // Blocks can stop the move short; the next step is worked out from where it actually ended
        // up.
        mob.move(MoverType.SELF, step);
        // Velocity is cleared so normal physics adds no drift; a slide keeps only downward motion.
        mob.setDeltaMovement(0, arc != 0 ? 0 : Math.min(0, mob.getDeltaMovement().y), 0);
        if (face.lengthSqr() > 1.0E-4 && !backwards) {
            // A flyer turns toward the heading gradually, at its flight's turn rate
            float yaw = (float) (Mth.atan2(face.z, face.x) * 57.2957763671875) - 90;
            if (arc < 0 && mob instanceof Flyer f && f.flight() != null) {
                FlightSpec spec = f.flight().spec;
                yaw = Mth.approachDegrees(mob.getYRot(), yaw, (float) Math.max(spec.maxTurn, spec.hover ? spec.hoverTurn : 0));
            }
            mob.setYRot(yaw);
            mob.yBodyRot = yaw;
            mob.yHeadRot = yaw;
        }
        // Unless arced, the drive also ends when it runs into a wall after its first two ticks
        if (age >= ticks || (arc <= 0 && mob.horizontalCollision && age > 2)) {
            stop(mob);
            return false;
        }
        return true;
    }

    /** Drive without turning to face the direction of travel. */
    public void startBack(Mob mob, Vec3 to, int ticks, double arc) {
        start(mob, to, ticks, arc);
        // Set after start, because start calls stop, which clears it.
        backwards = true;
    }

    /** End the drive early and put gravity back how it was found. */
    public void stop(Mob mob) {
        // Does nothing when idle, so gravity is left alone.
        if (!active) return;
        active = false;
        backwards = false;
        if (arc != 0) mob.setNoGravity(gravityWas);
    }

    private boolean backwards;
}
