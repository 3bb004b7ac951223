package com.pelvanor.disintegration.entity;

import com.pelvanor.disintegration.ModSounds;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A flying summoned wasp: it circles its target on a ring, darts in to sting
 * when ready, and poisons what it hits.
 *
 * <p>Each wasp takes one of six orbit slots from its entity id, which spreads
 * the swarm around the ring and staggers when each one may attack.
 */
public class ArmyWasp extends Summoned {

    private static final double DART_SPEED = 0.7; // max blocks/tick while darting in
    private static final double WHEEL_SPEED = 0.45; // max blocks/tick while circling
    private static final double STRIKE_GAP = 0.25; // blocks kept between hitboxes at the strike point
    private static final int TURN_TICKS = 2;

    private boolean darting;

    public ArmyWasp(final EntityType<? extends ArmyWasp> type, final Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.4)
                .add(Attributes.FLYING_SPEED, 0.9)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected boolean flies() {
        return true;
    }

    @Override
    protected int spawnTicks() {
        return 12;
    }

    @Override
    protected int impactTick() {
        return 6;
    }

    @Override
    protected int attackLockTicks() {
        return 10;
    }

    @Override
    protected int attackInterval() {
        return 40;
    }

    @Override
    protected int deathTicks() {
        return 24;
    }

    @Override
    protected double reach() {
        return 0.35;
    }

    @Override
    protected double chaseSpeed() {
        return 1.4;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 5.0;
    }

    /**
     * Orbit slot (0-5) taken from the entity id. Different wasps may share a slot.
     */
    private int slot() {
        // floorMod keeps the slot in 0-5 even for a negative id; for example, id 13 gives slot 1
        // and id -1 gives slot 5.
        return Math.floorMod(getId(), 6);
    }

    @Override
    public boolean readyToAttack() {
        // A further per-slot stagger so the swarm doesn't strike in a tidy wave
        return super.readyToAttack() && age() >= spawnTicks() + 2L * slot();
    }

    // Movement is handled by the flight steering in customServerAiStep.
    @Override
    public void moveTowards(final LivingEntity target, final double speed) {
    }

    @Override
    protected void customServerAiStep(final ServerLevel level) {
        super.customServerAiStep(level);
        final LivingEntity target = getTarget();
        // Clearing darting here means the next launch plays the dart effect again. No steering is
        // applied on this path, so the wasp keeps its current velocity.
        if (spawning() || isDeadOrDying() || target == null || !target.isAlive()
                || (target instanceof final Player player && (player.isCreative() || player.isSpectator()))) {
            darting = false;
            return;
        }
        if (attacking()) {
            // Hold position at the strike point while the attack plays out
            darting = false;
            steer(strikePoint(target), 0.3, 0.5);
        } else if (readyToAttack()) {
            final Vec3 aim = strikePoint(target);
            // The effect plays only when the launch starts more than 1 block from the strike
            // point, so a wasp already hovering there doesn't flash.
            if (!darting && aim.distanceToSqr(position()) > 1.0) {
                darting = true; // dart effect once per launch
                Vfx.at(level, Vfx.Kind.WASP_DART, position()).entity(this).life(8).send();
            }
            steer(aim, DART_SPEED, 0.5);
        } else {
            darting = false;
            steer(ringPoint(target), WHEEL_SPEED, 0.35);
        }
        face(target);
    }

    /**
     * The point a wasp holds while stinging: on the target's side facing the wasp,
     * horizontally (half-widths + {@value #STRIKE_GAP}) from the target's centre,
     * at the flight aim height.
     */
    private Vec3 strikePoint(final LivingEntity target) {
        Vec3 away = new Vec3(getX() - target.getX(), 0.0, getZ() - target.getZ());
        // A wasp directly above or below the target has no horizontal direction. It falls back to
        // +Z instead of normalizing a near-zero vector.
        away = away.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : away.normalize();
        // Example: a 0.6-wide target and this 0.5-wide wasp give 0.55 + 0.25 = 0.8 blocks from the
        // target's centre.
        final double d = (target.getBbWidth() + getBbWidth()) / 2.0f + STRIKE_GAP;
        return new Vec3(target.getX() + away.x * d,
                target.getY() + target.getBbHeight() * flightAim(),
                target.getZ() + away.z * d);
    }

    /** The wheel-slot point on the orbit ring around the target. */
    private Vec3 ringPoint(final LivingEntity target) {
        final long t = level().getGameTime();
        // The ring turns 0.11 rad per tick, so a full lap takes about 57 ticks. Slots sit 60
        // degrees apart.
        final double angle = t * 0.11 + slot() * (Math.PI / 3.0);
        // For a 0.6-wide target the radius is 2.3 blocks.
        final double r = 2.0 + target.getBbWidth() / 2.0f;
        // Height bobs by up to 0.45 around 80% of the target's height, at a phase that drifts
        // slower than the orbit.
        final double y = target.getY() + target.getBbHeight() * 0.8 + 0.45 * Math.sin(angle - t * 0.03);
        return new Vec3(target.getX() + Math.cos(angle) * r, y, target.getZ() + Math.sin(angle) * r);
    }

    /**
     * Proportional flight toward a goal with a speed cap: slows down near the
     * goal, blends into the new velocity, and lifts up on a horizontal collision.
     */
    private void steer(final Vec3 goal, final double vmax, final double ease) {
        final Vec3 to = goal.subtract(position());
        final double d = to.length();
        // Speed is min(vmax, d * ease). With ease 0.35 and vmax 0.45 the cap holds beyond about
        // 1.29 blocks, and nearer than that the wasp slows. Below 1e-3 the wanted velocity is
        // zero, which avoids dividing by d.
        Vec3 want = d < 1.0e-3 ? Vec3.ZERO : to.scale(Math.min(vmax, d * ease) / d);
        if (horizontalCollision) {
            want = want.add(0.0, 0.12, 0.0);
        }
        // Each tick closes 60% of the gap to the wanted velocity, which smooths turns rather than
        // snapping.
        setDeltaMovement(getDeltaMovement().lerp(want, 0.6));
    }

    private void face(final LivingEntity target) {
        final double dx = target.getX() - getX();
        final double dz = target.getZ() - getZ();
        // When the wasp is straight above the target, atan2 has no useful heading, so the last yaw
        // is kept.
        if (dx * dx + dz * dz < 1.0e-4) {
            return;
        }
        // The factor converts radians to degrees. Subtracting 90 turns atan2's +X zero into the
        // game's yaw, where 0 faces +Z.
        final float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
    }

    @Override
    protected void land(final ServerLevel level, final LivingEntity target) {
        if (doHurtTarget(level, target)) {
            // Poison lasts 80 ticks (4 seconds) at amplifier 1, which is level II. It is applied
            // only when the hit lands, but the sting sound plays either way.
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1), this);
            Vfx.at(level, Vfx.Kind.VENOM_HIT, target.position()).entity(target).life(16).send();
        }
        playSound(ModSounds.WASP_STING, 0.9f, 0.95f + getRandom().nextFloat() * 0.1f);
    }

    @Override
    public void die(final DamageSource source) {
        super.die(source);
        // This runs after super.die, so the fall applies to the dying body.
        setNoGravity(false); // dead wasps fall
        if (level() instanceof final ServerLevel level) {
            Vfx.at(level, Vfx.Kind.VENOM_HIT, position()).entity(this).life(10).send();
        }
    }

    // No ambient sound.
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource source) {
        return SoundEvents.BEE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.BEE_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.4f;
    }

    @Override
    public float getVoicePitch() {
        return 1.6f;
    }
}
