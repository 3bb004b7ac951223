package com.pelvanor.tempest.entity.flight;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The shared flight model: heading, speed, turn and climb, and the pitch and
 * bank the body shows. A mob is steered by {@link #step}, followed by
 * {@link #observe} when something else moves it, or flown by a rider through
 * {@link #ride}. The attitude is synced to clients for drawing.
 */
public final class Flight {
    public final FlightSpec spec;
    @Nullable
    private final Sync sync;
    /** Whether flight has begun since the last landing. */
    private boolean started;
    private boolean hovering;
    private double heading;
    private double speed;
    private double turn;
    private double climb;
    private double pitch;
    private double bank;
    private Vec3 drift = Vec3.ZERO;
    /** One-shot yaw from `face`: used, then gone. */
    @Nullable
    private Float face;
    private float lastYaw = Float.NaN;
    private double pathPitch;
    private float pitchO;
    private float pitchC;
    private float bankO;
    private float bankC;
    /** One-shot climb target from `aimClimb`, NaN when unset. */
    private double climbAim = Double.NaN;
    @Nullable
    private DivePlan dive;
    private boolean stoop;
    private boolean flaring;
    private double flare;

    public Flight(final FlightSpec spec, @Nullable final Sync sync) {
        this.spec = spec;
        this.sync = sync;
    }

    /** The current horizontal speed, in blocks per tick. */
    public double speed() {
        return this.speed;
    }

    /** The yaw change this tick, in degrees: the value that carries the bank. */
    public double turn() {
        return this.turn;
    }

    /** The vertical speed this tick. */
    public double climb() {
        return this.climb;
    }

    /** The body's pitch, in degrees. */
    public double pitch() {
        return this.pitch;
    }

    /** The body's bank, in degrees. */
    public double bank() {
        return this.bank;
    }

    /** The pitch of the flight path, in degrees. */
    public double pathPitch() {
        return this.pathPitch;
    }

    /** How far the landing flare has come in, from 0 to 1. */
    public double flare() {
        return this.flare;
    }

    /** Whether the ridden flight flared this tick. */
    public boolean flaring() {
        return this.flaring;
    }

    /** Whether the body is hovering. */
    public boolean hovering() {
        return this.hovering;
    }

    /** The current turn radius in blocks; infinite when flying straight. */
    public double turnRadius() {
        final double t = Math.toRadians(Math.abs(this.turn));
        // Speed over the turn in radians gives the radius: 0.6 blocks per tick turning 3 degrees
        // (0.052 rad) circles at about 11.5 blocks. Turns under 1e-6 rad count as straight, which
        // also keeps the division off zero.
        return t < 1.0e-6 ? Double.POSITIVE_INFINITY : this.speed / t;
    }

    /** Start from the entity's current facing and drift. */
    public void begin(final Entity e) {
        this.heading = e.getYRot();
        this.lastYaw = e.getYRot();
        final Vec3 v = e.getDeltaMovement();
        final Vec3 f = forward(this.heading);
        // The forward component of the drift, not its magnitude.
        this.speed = Math.max(0.0, v.x * f.x + v.z * f.z);
        this.climb = v.y;
        this.turn = 0.0;
        // Pitch is positive nose-down, hence the minus. The 0.05 floor keeps a nearly still body
        // from reading a vertical path: falling at 0.1 with no speed gives about 63 degrees down,
        // not 90.
        this.pathPitch = -Math.toDegrees(Math.atan2(v.y, Math.max(0.05, this.speed)));
        this.drift = new Vec3(v.x, 0.0, v.z);
        this.started = true;
    }

    /** Stop flying: turn, climb and speed reset. */
    public void ground() {
        this.started = false;
        this.hovering = false;
        this.climb = 0.0;
        this.turn = 0.0;
        this.speed = 0.0;
        this.drift = Vec3.ZERO;
        this.flare = 0.0;
        this.pathPitch = 0.0;
        // Fold the wings, don't snap them.
        this.pitch *= 0.8;
        this.bank *= 0.8;
        if (Math.abs(this.pitch) < 0.05) this.pitch = 0.0;
        if (Math.abs(this.bank) < 0.05) this.bank = 0.0;
    }

    /** Whether flight has begun since the last landing. */
    public boolean started() {
        return this.started;
    }

    /** Turn toward this yaw on the next {@link #step}, hovering in place for a hover spec. */
    public void face(final float yaw) {
        this.face = yaw;
    }

    /** The dive planner, made on first use. */
    public DivePlan dive() {
        // Made lazily, so a body that never dives never builds a planner.
        return this.dive == null
                ? this.dive = new DivePlan(this) : this.dive;
    }

    /** Add speed along the heading, clamped to the spec's limits. */
    public void addSpeed(final double s) {
        this.speed = Mth.clamp(this.speed + s, 0.0, this.spec.maxSpeed);
    }

    /** Use this vertical speed as the climb target on the next {@link #step}. */
    public void aimClimb(final double vy) {
        this.climbAim = vy;
    }

    /** Triple the climb response on the next {@link #step}. */
    public void stoop() {
        this.stoop = true;
    }

    /** Begin flight from the current facing with the given speed and path pitch. */
    public void launch(final Entity e, final double speed, final double pathPitch) {
        begin(e);
        // begin sets speed and path pitch from the current drift; these lines overwrite them, so
        // they must come after it.
        this.pathPitch = pathPitch;
        this.speed = speed;
        this.flare = 0.0;
    }

    private static Vec3 forward(final double yaw) {
        final double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    private void takeOutsideYaw(final Entity e) {
        // NaN until the first begin or setYaw, so nothing is adopted before then. The 0.01 slack
        // covers the float rounding of the yaw setYaw wrote.
        if (!Float.isNaN(this.lastYaw)
                && Math.abs(Mth.wrapDegrees(e.getYRot() - this.lastYaw)) > 0.01F) {
            this.heading = e.getYRot(); // Turned outside: adopt, don't jerk.
        }
    }

    private void setYaw(final Entity e) {
        // Wrapping to -180..180 before the float cast keeps the heading from growing without bound
        // as turns add up.
        this.heading = Mth.wrapDegrees(this.heading);
        final float yaw = (float) this.heading;
        e.setYRot(yaw);
        // A mob's body steers at its own rate: lead it in step or the body
        // trails the heading.
        if (e instanceof final Mob m) m.yBodyRot = yaw;
        // The float actually written is kept, so takeOutsideYaw compares like with like.
        this.lastYaw = yaw;
    }

    /** The rider's input for one tick of {@link #ride}. */
    public record RideInput(float lookYaw, float lookPitch, double fwd, double side,
                            boolean flapping, boolean takingOff, double lift, double above) { }

    /** Follow motion applied elsewhere: read the body's movement into the flight state. */
    public void observe(final Mob e) {
        if (!this.started) begin(e);
        keepHunterTicking(e);
        final Vec3 v = e.getDeltaMovement();
        final double yaw = e.getYRot();
        // The turn is read against the old heading, so this must come before the heading is
        // replaced.
        this.turn = Mth.wrapDegrees(yaw - this.heading);
        this.heading = yaw;
        this.lastYaw = e.getYRot();
        final Vec3 f = forward(this.heading);
        // Hovering carries no forward speed: there the figure is the drift's
        // horizontal magnitude, otherwise its forward component.
        this.drift = new Vec3(v.x, 0.0, v.z);
        this.speed = Math.hypot(v.x, v.z);
        this.hovering = this.spec.hover && this.speed < this.spec.hoverSpeed;
        if (this.speed > 0.001 && !this.hovering) {
            this.speed = Math.max(0.0, v.x * f.x + v.z * f.z);
        }
        this.climb = v.y;
        attitude(this.hovering);
    }

    private void keepHunterTicking(final Mob e) {
        // The dive planner ticks only on the server and only while the mob has a target.
        if (e.getTarget() == null || e.level().isClientSide()) return;
        dive().keepTicking(e);
    }

    /** Fly one tick toward {@code goal} at {@code cruise}, within the spec's limits. */
    public Vec3 step(final Mob e, final Vec3 goal, final double cruise) {
        return step(e, goal, cruise, Double.NaN, Double.NaN, false);
    }

    /**
     * Fly one tick toward {@code goal}: {@code cruise} is the wanted speed,
     * eased toward, not snapped; {@code maxTurn} and {@code maxClimb} override
     * the spec's limits unless NaN; {@code landing} tightens the turn circle
     * and lowers the speed floor.
     */
    public Vec3 step(final Mob e, final Vec3 goal, final double cruise,
                     final double maxTurn, final double maxClimb, final boolean landing) {
        if (!this.started) begin(e);
        keepHunterTicking(e);
        takeOutsideYaw(e);
        final FlightSpec s = this.spec;
        final Vec3 pos = e.position();
        final double dx = goal.x - pos.x;
        final double dz = goal.z - pos.z;
        final double flat = Math.hypot(dx, dz);
        final Float faceYaw = this.face;
        // The face order is one-shot: cleared here whether or not this step hovers.
        this.face = null;
        // A hover spec hovers when asked to face, near the goal, or when slow.
        final boolean hover = s.hover && (faceYaw != null
                || flat < 1.0 + this.speed * 8.0 || cruise <= s.hoverSpeed * 0.5);
        final double most = Double.isNaN(maxTurn) ? s.maxTurn : maxTurn;
        final Vec3 vel;
        if (hover) {
            // Entering the hover, the drift starts from the forward motion.
            if (!this.hovering) this.drift = forward(this.heading).scale(this.speed);
            this.hovering = true;
            // The hover speed is also capped at 0.3 of the remaining distance, so the approach
            // slows: 2 blocks out allows at most 0.6.
            final double sp = Math.min(Math.min(cruise, s.hoverSpeed), flat * 0.3);
            // Directly over the goal there is no direction, so the wanted drift is zero.
            final Vec3 want = flat < 1.0E-4 ? Vec3.ZERO :
                    new Vec3(dx / flat * sp, 0.0, dz / flat * sp);
            // Change the drift at a clamped rate.
            final Vec3 dv = want.subtract(this.drift);
            final double dl = dv.length();
            // The drift moves at most accel per tick toward want; within accel it lands exactly,
            // which also keeps dl off zero in the division.
            this.drift = dl <= s.accel ? want : this.drift.add(dv.scale(s.accel / dl));
            final double wantYaw = faceYaw != null ? faceYaw : this.drift.length() > 0.05
                    ? Math.toDegrees(Math.atan2(-this.drift.x, this.drift.z)) : this.heading;
            final double lim = Math.min(most, s.hoverTurn);
            final double wantTurn = Mth.clamp(
                    Mth.wrapDegrees(wantYaw - this.heading) * s.turnGain * 2, -lim, lim);
            // The turn rate itself changes by at most turnAccel per tick, so turns roll in and
            // out.
            this.turn += Mth.clamp(wantTurn - this.turn, -s.turnAccel, s.turnAccel);
            this.heading += this.turn;
            this.speed = this.drift.length();
            vel = new Vec3(this.drift.x, climbStep(e, pos, goal, maxClimb,
                    s.climbMax, s.diveMax, landing), this.drift.z);
        } else {
            // Coming off hover, the forward part of the drift carries on.
            if (this.hovering) this.speed = Math.max(0.0, this.drift.dot(forward(this.heading)));
            this.hovering = false;
            // The speed floor: none for a hover spec, lower when landing.
            final double floor = s.hover ? 0.0 : landing ? s.minSpeed * 0.4 : s.minSpeed;
            // cruise is clamped between the floor and maxSpeed; the speed then moves at most accel
            // toward it.
            final double target = Mth.clamp(cruise, floor, s.maxSpeed);
            final double before = this.speed;
            this.speed += Mth.clamp(target - this.speed, -s.accel, s.accel);
            // Climb headroom shrinks toward the stall speed.
            double up = s.climbMax;
            if (s.minSpeed > 0.0 && !s.hover)
                up *= Mth.clamp((this.speed - s.minSpeed) / s.minSpeed, 0.2, 1.0);
            final double cl = climbStep(e, pos, goal, maxClimb, up, s.diveMax, landing);
            // cl / air is the sine of the path angle; the 0.05 floor keeps it finite when speed
            // and climb are both near zero.
            final double air = Math.max(0.05, Math.hypot(this.speed, cl));
            // Climbing costs speed, diving gains it.
            this.speed -= s.trade * cl / air;
            // Turning bleeds speed.
            this.speed -= s.turnDrag * Math.abs(this.turn) * this.speed;
            // The floor holds against the trade and the drag, reached no
            // faster than the acceleration allows.
            this.speed = Mth.clamp(Math.max(this.speed,
                    Math.min(floor, before + s.accel)), 0.0, s.maxSpeed);
            final double wantYaw = flat > 0.001
                    ? Math.toDegrees(Math.atan2(-dx, dz)) : this.heading;
            // The turn circle bounds the turn rate at this speed.
            final Circle circle = new Circle(s, landing);
            final double lim = circle.limit(this.speed, most);
            final double wantTurn = Mth.clamp(
                    Mth.wrapDegrees(wantYaw - this.heading) * s.turnGain, -lim, lim);
            this.turn += Mth.clamp(wantTurn - this.turn, -s.turnAccel, s.turnAccel);
            if (s.radius > 0.0) {
                // The turnAccel step can leave the turn outside the circle when the speed has just
                // dropped; this clamps it back to the circle alone, whatever maxTurn allows.
                final double hard = circle.limit(this.speed, Double.MAX_VALUE);
                this.turn = Mth.clamp(this.turn, -hard, hard);
            }
            this.heading += this.turn;
            this.drift = forward(this.heading).scale(this.speed);
            vel = new Vec3(this.drift.x, cl, this.drift.z);
        }
        attitude(hover);
        setYaw(e);
        e.setDeltaMovement(vel);
        return vel;
    }

    private record Circle(FlightSpec s, boolean landing) {
        double limit(final double speed, final double most) {
            double t = most;
            // Landing shrinks the circle to 0.35 of the radius: with radius 14 at 0.6 blocks per
            // tick, the limit goes from about 2.5 to 7 degrees per tick. A radius of 0 or less
            // leaves only most.
            final double r = this.landing ? this.s.radius * 0.35 : this.s.radius;
            if (r > 0.0) t = Math.min(t, Math.toDegrees(Math.max(0.0, speed) / r));
            return t;
        }
    }

    /** Ease the climb toward the goal's height, or the aimed climb, within the limits. */
    private double climbStep(final Mob e, final Vec3 pos, final Vec3 goal,
                             final double maxClimb, double up, double down, final boolean landing) {
        final FlightSpec s = this.spec;
        // An explicit maxClimb replaces both the climb and the dive limit.
        if (!Double.isNaN(maxClimb)) down = up = maxClimb;
        // A stoop triples the climb response for one tick.
        final double k = this.stoop ? 3.0 : 1.0;
        this.stoop = false;
        final double aim = this.climbAim;
        // The aimed climb is consumed like the stoop: it holds for one step only.
        this.climbAim = Double.NaN;
        final double wantDy = Mth.clamp(Double.isNaN(aim)
                ? (goal.y - pos.y) * s.climbGain * k : aim, -down, up);
        this.climb += Mth.clamp(wantDy - this.climb, -s.climbAccel * k, s.climbAccel * k);
        return this.climb;
    }

    /** Ease the pitch toward the flight path and the bank toward the turn. */
    private void attitude(final boolean hover) {
        final FlightSpec s = this.spec;
        // The wings take only a share of the path's pitch.
        double wantPitch = Mth.clamp(-Math.toDegrees(Math.atan2(this.climb,
                Math.max(0.05, hover ? Math.max(this.speed, 0.15) : this.speed))) * s.pitchShare, -s.pitchMax, s.pitchMax);
        double wantBank = this.turn * s.bankPerTurn;
        if (hover) {
            final Vec3 f = forward(this.heading);
            // r is forward turned a quarter turn: the body's right-hand axis.
            final Vec3 r = new Vec3(-f.z, 0.0, f.x);
            // Lean with the drift: forward into the pitch, sideways into the bank.
            wantPitch = Mth.clamp(wantPitch * 0.5 + this.drift.dot(f) * s.lean,
                    -s.pitchMax, s.pitchMax);
            // Sideways drift banks at 60 degrees per block per tick, before the bankMax clamp.
            wantBank += this.drift.dot(r) * 60.0;
        } else {
            wantPitch = Mth.clamp(wantPitch + this.speed * s.lean, -s.pitchMax, s.pitchMax);
        }
        wantBank = Mth.clamp(wantBank, -s.bankMax, s.bankMax);
        // Each tick closes the ease share of the gap: at 0.15, a 30 degree gap shrinks by 4.5.
        this.pitch += (wantPitch - this.pitch) * s.ease;
        this.bank += (wantBank - this.bank) * s.ease;
        // Self-repairing: one NaN here would otherwise stay for good.
        if (!Double.isFinite(this.pitch) || !Double.isFinite(this.bank)) {
            this.pitch = this.bank = 0.0;
        }
    }

    /**
     * Ridden flight: one tick of glide, flapping and turning from the rider's
     * input. Returns the velocity to apply.
     */
    public Vec3 ride(final Mob e, final RideInput in) {
        if (!this.started) begin(e);
        takeOutsideYaw(e);
        final FlightSpec s = this.spec;
        // The glide follows the look pitch, within 45 degrees up and 65 down.
        double want = Mth.clamp(in.lookPitch(), -45.0f, 65.0f);
        if (in.fwd() < 0.0) want = Math.min(want, -10.0); // pulling up
        // Stalled: the glide drops to at least 35 degrees down, except on take-off.
        final boolean stalled = this.speed < s.minSpeed && !in.takingOff();
        if (stalled) want = Math.max(want, 35.0);
        // The path pitch moves 2 degrees per tick at rest, rising to 4 at a speed of 1 and above.
        final double rate = 2.0 + 2.0 * Math.min(this.speed, 1.0);
        this.pathPitch += Mth.clamp(want - this.pathPitch, -rate, rate);
        final double p = Math.toRadians(this.pathPitch);
        // Climbing trades speed for height, diving the reverse; drag and
        // turning bleed speed.
        this.speed += s.trade * Math.sin(p);
        this.speed -= s.drag * this.speed * this.speed
                + s.turnDrag * Math.abs(this.turn) * this.speed;
        // Flap thrust tapers to nothing at flapTop and never brakes above it.
        if (in.flapping()) this.speed += s.thrust * Math.max(0.0, 1.0 - this.speed / s.flapTop);
        if (in.fwd() < 0.0) this.speed *= 0.95;
        this.speed = Mth.clamp(this.speed, 0.0, s.maxSpeed);
        // Side input offsets the aim by 40 degrees per unit.
        final double aim = Mth.wrapDegrees(in.lookYaw() - in.side() * 40.0 - this.heading);
        // The turn limit bounds both the wanted turn and the actual one.
        final double lim = s.turnLimit(this.speed, s.maxTurn);
        final double wantTurn = Mth.clamp(aim * 0.12, -lim, lim);
        this.turn += Mth.clamp(wantTurn - this.turn, -s.turnAccel, s.turnAccel);
        this.turn = Mth.clamp(this.turn, -lim, lim);
        this.heading += this.turn;
        // Below the lift speed the wings sink more; flapping lessens the sink.
        final double lift = Mth.clamp(this.speed / s.liftSpeed, 0.0, 1.0);
        double sink = s.sink + (1.0 - lift) * s.stallSink;
        if (in.flapping()) sink -= 0.08 + 0.04 * (1.0 - lift);
        // Same convention: a positive pathPitch points dir.y down.
        final Vec3 dir = Vec3.directionFromRotation((float) this.pathPitch, (float) this.heading);
        double vy = dir.y * this.speed - sink + in.lift();
        // Flare near the ground while sinking: bleed speed and limit the sink.
        final boolean flaring = !in.takingOff() && in.above() < 4.0
                && vy < -0.02 && in.fwd() <= 0.0;
        this.flaring = flaring;
        final int flareDir = flaring ? 1 : 0;
        // The flare eases in and out by 0.15 per tick, so it is full after 7 ticks.
        this.flare += Mth.clamp(flareDir - this.flare, -0.15, 0.15);
        if (flaring) {
            this.speed *= 0.93;
            // A flare caps the sink at 0.22 per tick and never adds to a climb.
            vy = Math.max(vy, -0.22);
        }
        this.climb = vy;
        // The bank eases at up to 3.5 degrees per tick.
        final double wantBank = Mth.clamp(this.turn * s.bankPerTurn, -s.bankMax, s.bankMax);
        this.bank += Mth.clamp(wantBank - this.bank, -3.5, 3.5);
        // The nose comes up as the flare sets in.
        this.pitch = this.pathPitch - 25.0 * this.flare;
        this.hovering = false;
        setYaw(e);
        return new Vec3(dir.x * this.speed, vy, dir.z * this.speed);
    }

    /** Halve the speed. */
    public void bump() {
        this.speed *= 0.5;
    }

    /** Server: publish the attitude so every watcher's model flies with you. */
    public void sync(final Entity e) {
        // Without a Sync nothing is published.
        if (this.sync != null) this.sync.set(e, (float) this.pitch, (float) this.bank);
    }

    /**
     * Client: roll the drawn attitude on by a tick, from the synced values
     * unless the flight is simulated on this side.
     */
    public void clientTick(final Entity e, final boolean flownHere) {
        // The last tick's values are kept so drawnPitch and drawnBank can interpolate within the
        // frame.
        this.pitchO = this.pitchC;
        this.bankO = this.bankC;
        if (!flownHere && this.sync != null) {
            this.pitchC = this.sync.pitch(e);
            this.bankC = this.sync.bank(e);
        } else {
            // Flown here, or without a Sync, the local state is drawn.
            this.pitchC = (float) this.pitch;
            this.bankC = (float) this.bank;
        }
    }

    /** The entity's synced pitch, or the local one without sync. */
    public float syncedPitch(final Entity e) {
        return this.sync != null ? this.sync.pitch(e) : (float) this.pitch;
    }

    /** The entity's synced bank, or the local one without sync. */
    public float syncedBank(final Entity e) {
        return this.sync != null ? this.sync.bank(e) : (float) this.bank;
    }

    /** The pitch to pose with this frame. */
    public float drawnPitch(final float partial) {
        return Mth.lerp(partial, this.pitchO, this.pitchC);
    }

    /** The bank to pose with this frame. */
    public float drawnBank(final float partial) {
        return Mth.lerp(partial, this.bankO, this.bankC);
    }

    /** The synced pitch and bank data of a flying entity type. */
    public static final class Sync {
        private final EntityDataAccessor<Float> pitch;
        private final EntityDataAccessor<Float> bank;

        private Sync(final Class<? extends SyncedDataHolder> type) {
            // Each Sync defines two new data ids on the type, so make one per entity type and keep
            // it.
            this.pitch = SynchedEntityData.defineId(type, EntityDataSerializers.FLOAT);
            this.bank = SynchedEntityData.defineId(type, EntityDataSerializers.FLOAT);
        }

        public static Sync of(final Class<? extends SyncedDataHolder> type) {
            return new Sync(type);
        }

        public void define(final SynchedEntityData.Builder builder) {
            // Every entity of the type must define these before pitch or bank is read.
            builder.define(this.pitch, 0.0F);
            builder.define(this.bank, 0.0F);
        }

        // Only finite values, and only when they changed noticeably.
        void set(final Entity e, final float p, final float b) {
            if (!Float.isFinite(p) || !Float.isFinite(b)) return;
            final SynchedEntityData d = e.getEntityData();
            // Changes of 0.05 degrees or less are not written, so small jitter does not mark the
            // data dirty each tick.
            if (Math.abs(d.get(this.pitch) - p) > 0.05F) d.set(this.pitch, p);
            if (Math.abs(d.get(this.bank) - b) > 0.05F) d.set(this.bank, b);
        }

        public void setBank(final Entity e, final float b) {
            // Unlike set, this always writes, clamped to plus or minus 80; non-finite input is
            // dropped.
            if (Float.isFinite(b)) {
                e.getEntityData().set(this.bank, Mth.clamp(b, -80.0F, 80.0F));
            }
        }

        public void setPitch(final Entity e, final float p) {
            // Always written, clamped to plus or minus 90; non-finite input is dropped.
            if (Float.isFinite(p)) {
                e.getEntityData().set(this.pitch, Mth.clamp(p, -90.0F, 90.0F));
            }
        }

        public float pitch(final Entity e) {
            return e.getEntityData().get(this.pitch);
        }

        public float bank(final Entity e) {
            return e.getEntityData().get(this.bank);
        }
    }
}
