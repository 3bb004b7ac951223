package com.pelvanor.tempest.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A tamed creature the player rides. Rider jumps start on the server through
 * handleStartJump(int power) and are mirrored to clients through a synced counter.
 */
public abstract class TempestMount extends TamableAnimal
        implements PlayerRideableJumping, Growth.Grows {

    private static final EntityDataAccessor<Integer> RIDER_JUMPS =
            SynchedEntityData.defineId(TempestMount.class, EntityDataSerializers.INT);
    /** Pending rider jump power, 0..1, consumed by tickRidden. */
    protected float jumpPending;
    /**
     * Starting at half of Integer.MIN_VALUE keeps tickCount - riderJumpAt from overflowing, so
     * with no jump yet the age is about 1.07 billion ticks rather than a negative number.
     */
    private int riderJumpAt = Integer.MIN_VALUE / 2;
    private int riderJumpsSeen;
    /** Y at the last ground contact and the highest Y reached since. */
    private double groundY = Double.NaN, peakY = Double.NaN;
    /** Ticks a rider-jump pose should persist. */
    protected static final int JUMP_LAND_TICKS = 11;

    protected TempestMount(EntityType<? extends TempestMount> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RIDER_JUMPS, 0);
    }

    /**
     * Replays a rider jump on clients that are not authoritative for this mount, keyed
     * off the synced jump counter.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (RIDER_JUMPS.equals(key) && level().isClientSide()) {
            int jumps = entityData.get(RIDER_JUMPS);
            // A change seen on tick 0 is the initial sync, not a new jump.
            if (jumps != riderJumpsSeen && tickCount > 0 && !isLocalInstanceAuthoritative())
                startRiderJump();
            // Recorded even when no replay happens, so the initial sync and authoritative
            // instances never trigger a jump later.
            riderJumpsSeen = jumps;
        }
    }

    // ===== growth =====
    /** The baby's size. */
    @Override
    public float babyScale() {
        return 0.5f;
    }

    /** Applies the age, then updates the growth state for the baby size. */
    @Override
    public void setAge(int age) {
        super.setAge(age);
        Growth.update(this, babyScale());
    }

    public float getAgeScale() {
        return 1f;
    }

    /** A baby can't carry passengers. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !isBaby() && super.canAddPassenger(passenger);
    }

    // The first passenger controls the mount only when it is a player who owns it.
    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player p && isOwnedBy(p)
                ? p : super.getControllingPassenger();
    }

    /** Input contribution of the owner while riding. */
    protected Vec3 getRiddenInput(Player rider, Vec3 selfInput) {
        // Strafe at half authority; when backing up, scale forward to 0.35 and leave it negative.
        float forward = rider.zza <= 0f ? rider.zza * 0.35f : rider.zza;
        return new Vec3(rider.xxa * 0.5f, 0, forward);
    }

    /** Speed of the mount while ridden. */
    protected float getRiddenSpeed(Player rider) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /**
     * jumpPending is cleared only when riderJump succeeds, so a refused jump is retried on each
     * later ridden tick.
     */
    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);                        // move the mount first…
        // …then face the rider's camera.
        steerByRider(rider);
        // Consume a pending rider jump where this instance is authoritative.
        if (isLocalInstanceAuthoritative() && jumpPending > 0f
                && riderJump(jumpPending, input)) jumpPending = 0f;
    }

    /** Faces the mount along the rider's camera while riding. */
    protected void steerByRider(Player rider) {
        setRot(rider.getYRot(), rider.getXRot() * 0.5f);
        float h = getYRot();
        this.yHeadRot = h;
        this.yBodyRot = h;
        this.yRotO = h;   // keep the render interpolation in lockstep
    }

    /**
     * Perform a rider-triggered leap with the given 0..1 power and the rider's steering
     * input vector (input.z = forward/back, input.x = strafe). Returns whether the jump
     * was performed.
     */
    protected abstract boolean riderJump(float power, Vec3 input);

    /** Fired when a rider's jump starts: arm the jump animation state here. */
    protected void riderJumped() {
    }

    /** Age, in ticks, of the current rider-jump pose (huge when none has happened). */
    protected int ticksSinceRiderJump() {
        return tickCount - riderJumpAt;
    }

    /** Stamps the jump start, enters LEAP for leaping mounts and notifies the subclass. */
    private void startRiderJump() {
        riderJumpAt = tickCount;
        if (leapsForward()) beginJumpPhase(JumpPhase.LEAP);
        riderJumped();
    }

    /**
     * Jump animation phase as a small state machine: LEAP when a jump starts,
     * FALL/LAND track actual motion, and NONE leaves the locomotion states in control.
     * tickJumpPhase() drives it every tick off vertical movement and groundedness.
     */
    public enum JumpPhase { NONE, LEAP, FALL, LAND }
    private JumpPhase jumpPhase = JumpPhase.NONE;
    private int jumpPhaseAt;
    private int jumpAirTicks;
    /** Lead, in ticks, added to the clip time. */
    private static final double JUMP_CLIP_LEAD = 1.85;

    /** True if this mount's jump animation uses the jump phases. */
    protected boolean leapsForward() {
        return false;
    }

    /** Start the given jump clip (client side). */
    protected void playJumpClip(JumpPhase phase) {
    }

    /** The current rider-jump phase. */
    public JumpPhase jumpPhase() {
        return jumpPhase;
    }

    /** Seconds into the current phase clip, lead included. */
    public double jumpClipSeconds() {
        // For example, 10 ticks into a phase gives (10 + 1.85) / 20 = 0.5925 s. LAND therefore
        // ends at age 10, since age 9 gives only 0.5425 s.
        return (tickCount - jumpPhaseAt + JUMP_CLIP_LEAD) / 20.0;
    }

    /** Enter {@code phase}: stamp it and, on the client, start its clip. */
    private void beginJumpPhase(JumpPhase phase) {
        jumpPhase = phase;
        jumpPhaseAt = tickCount;
        // NONE never plays a clip.
        if (phase != JumpPhase.NONE && level().isClientSide()) playJumpClip(phase);
    }

    /** Drive the phase machine off real motion. */
    private void tickJumpPhase() {
        // Swimming, climbing or riding another entity never counts as airborne, and doing any of
        // them resets the air tick count.
        boolean air = !onGround() && !isInWater() && !isInLava()
                && !onClimbable() && !isPassenger();
        jumpAirTicks = air ? jumpAirTicks + 1 : 0;
        double dy = getY() - yo;
        int age = tickCount - jumpPhaseAt;
        switch (jumpPhase) {
            // LAND returns to NONE without restamping or playing a clip, so the locomotion states
            // take over from the current frame.
            case NONE, LAND -> {
                // Only a fast rise within the first three airborne ticks counts as a jump. A drop
                // after four or more ticks counts as a fall.
                if (air && dy > 0.12 && jumpAirTicks <= 3) { beginJumpPhase(JumpPhase.LEAP); break; } // press -> airborne
                if (air && dy < -0.2 && jumpAirTicks >= 4) { beginJumpPhase(JumpPhase.FALL); break; } // walked off a ledge
                // The landing pose holds until its clip reaches 0.55 s.
                if (jumpPhase == JumpPhase.LAND && jumpClipSeconds() >= 0.55) jumpPhase = JumpPhase.NONE;
            }
            case LEAP -> {
                // LEAP usually starts while still on the ground. Waiting two ticks stops it from
                // switching straight to LAND before lift-off.
                if (!air && age > 2) { beginJumpPhase(JumpPhase.LAND); break; }                                // grounded
                if (air && dy < 0) beginJumpPhase(JumpPhase.FALL);                                             // past apex
            }
            case FALL -> {
                if (!air) beginJumpPhase(JumpPhase.LAND);
            }
        }
    }

    /**
     * Sample a rider-jump track at {@code t} s, eased between keys, the last key held
     * past the end. Each key is {@code {time, value, easing}}: 1 = ease-out, 2 = ease-in,
     * anything else = smoothstep.
     */
    public static double track(double[][] keys, double t) {
        // keys must be non-empty and sorted by time. Before the first key, its value is held.
        if (t <= keys[0][0]) return keys[0][1];
        for (int i = 1; i < keys.length; i++) {
            double[] a = keys[i - 1], b = keys[i];
            if (t <= b[0]) {
                double k = Mth.clamp((t - a[0]) / (b[0] - a[0]), 0, 1);
                // At k = 0.5, ease-out gives 0.75, ease-in gives 0.25 and smoothstep gives 0.5.
                // The easing comes from the later key.
                k = b[2] == 1 ? 1 - (1 - k) * (1 - k) : b[2] == 2 ? k * k : k * k * (3 - 2 * k);
                return a[1] + (b[1] - a[1]) * k;
            }
        }
        return keys[keys.length - 1][1];
    }

    public void onPlayerJump(int power) {
        if (power <= 0) return;
        // Meter power 0..90 -> a guaranteed minimum leap; a full charge is a full leap.
        jumpPending = power >= 90 ? 1f : 0.4f + 0.6f * power / 90f;
        startRiderJump();
    }

    public void handleStartJump(int power) {
        if (level().isClientSide()) return;   // the server owns the jump and publishes it through the counter
        // The comparison with riderJumpsSeen uses !=, so a wrap on overflow still shows up as a
        // change.
        entityData.set(RIDER_JUMPS, entityData.get(RIDER_JUMPS) + 1);
        // The server stamps its own jump here, because only clients replay jumps from the counter.
        startRiderJump();
    }

    public void handleStopJump() {
    }

    public boolean canJump() {
        return isVehicle();
    }

    protected abstract Vec3 seat();   // where the rider sits, before scaling and rotation

    // The seat scaled and rotated with the mount's yaw.
    protected final Vec3 getPassengerAttachmentPoint(Entity passenger,
            EntityDimensions dimensions, float scale) {
        // Yaw is in degrees. It is converted to radians and negated for Vec3.yRot.
        return seat().scale(scale).yRot(-getYRot() * (float) (Math.PI / 180.0));
    }

    @Override
    public void tick() {
        super.tick();
        if (leapsForward()) tickJumpPhase();
        if (onGround() || isInWater() || isInLava() || onClimbable()) {
            // Swimming, lava and climbing also count as ground, and they reset both the take-off
            // height and the peak.
            groundY = peakY = getY();   // grounded resets the reference every tick
        } else if (!Double.isNaN(peakY)) {
            peakY = Math.max(peakY, getY());
        }
    }

    // A fall that followed a rise no higher than a jump (plus slack) only counts the
    // drop below the take-off height.
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier,
            DamageSource damageSource) {
        double fall = fallDistance;
        // Until the first ground contact, groundY is NaN and the full fall distance applies.
        if (!Double.isNaN(groundY)
                && peakY - groundY <= jumpHeight(getAttributeValue(Attributes.JUMP_STRENGTH)) + 1.5)
            fall = Math.min(fallDistance, groundY - getY());
        // When the reduced fall computes to no damage, super is skipped and false is returned.
        if (calculateFallDamage(fall, damageMultiplier) <= 0) return false;
        return super.causeFallDamage(fall, damageMultiplier, damageSource);
    }

    /** Height a jump with the given initial vertical speed reaches (gravity 0.08, drag 0.98). */
    public static double jumpHeight(double speed) {
        double y = 0;
        // Adds each tick's rise until upward speed runs out. For example, speed 0.1 gives 0.1,
        // then (0.1 - 0.08) * 0.98 = 0.0196, for a total of 0.1196. A speed of 0 or less gives 0.
        for (double v = speed; v > 0; v = (v - 0.08) * 0.98) y += v;
        return y;
    }

}
