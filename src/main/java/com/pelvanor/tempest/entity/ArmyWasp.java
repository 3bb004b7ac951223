package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
 * A flying summon that circles its target, darts in to sting, and holds at the sting point while
 * the attack plays out.
 */
public class ArmyWasp extends Summoned {

    /** Top speed of the dart, in blocks per tick. */
    private static final double DART_SPEED = 0.7D;
    /** Top speed while circling, in blocks per tick. */
    private static final double WHEEL_SPEED = 0.45D;
    /** How far out the wasp hangs from the target's surface. */
    private static final double STRIKE_GAP = 0.25D;
    private static final int TURN_TICKS = 2;

    /** Top speed while holding at the sting point, in blocks per tick. */
    private static final double STING_HOLD_SPEED = 0.08D;

    /** Where the current sting was aimed; cleared whenever no attack is running. */
    private @Nullable Vec3 stingAnchor;

    /** Whether the wasp is mid-dart, so the dart effect plays once per dart. */
    private boolean darting;

    public ArmyWasp(EntityType<? extends ArmyWasp> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.4D)
                .add(Attributes.FLYING_SPEED, 0.9D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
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
        return 0.35D;
    }

    @Override
    protected double chaseSpeed() {
        return 1.4D;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 5.0D;
    }

    /** A fixed per-entity stagger so a swarm does not circle and attack in unison. */
    private int slot() {
        // floorMod keeps the slot in 0..5 even for a negative id, so every wasp lands in one of
        // six fixed groups.
        return Math.floorMod(getId(), 6);
    }

    @Override
    public boolean readyToAttack() {
        // Each slot waits two more ticks after spawning before its first attack. Slot 0 may attack
        // at age 12, and slot 5 only at age 12 + 10 = 22.
        return super.readyToAttack() && age() >= spawnTicks() + 2L * slot();
    }

    @Override
    public void moveTowards(LivingEntity target, double speed) {
        // Movement is steered directly in customServerAiStep.
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // A leftover anchor from the last sting must not be reused, so the next attack always
        // fixes a fresh point.
        if (!attacking()) {
            stingAnchor = null;
        }
        LivingEntity target = getTarget();
        if (spawning() || isDeadOrDying() || target == null || !target.isAlive()
                || target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            // Resetting here means the dart effect plays again on the next approach, not only on
            // the first one.
            darting = false;
            return;
        }
        if (attacking()) {
            darting = false;
            // This falls back to a fresh strike point if the attack is running with no anchor
            // fixed at its start.
            if (stingAnchor == null) {
                stingAnchor = strikePoint(target);
            }
            hold(stingAnchor);
        } else if (readyToAttack()) {
            Vec3 aim = strikePoint(target);
            // The effect plays only for a real dart, one aimed more than one block away (the
            // squared distance is compared with 1.0).
            if (!darting && aim.distanceToSqr(position()) > 1.0D) {
                darting = true;
                Vfx.at(level, Vfx.Kind.WASP_DART, position()).entity(this).life(8).send();
            }
            // With ease 0.5 the speed is min(0.7, d * 0.5), so the wasp starts braking within 1.4
            // blocks of the aim.
            steer(aim, DART_SPEED, 0.5D);
        } else {
            darting = false;
            // With ease 0.35 the speed is min(0.45, d * 0.35), which eases the wasp onto the ring
            // within about 1.3 blocks.
            steer(ringPoint(target), WHEEL_SPEED, 0.35D);
        }
        face(target);
    }

    @Override
    protected void onAttackStart(LivingEntity target) {
        // The sting point is fixed when the attack begins; the wasp stops there.
        stingAnchor = strikePoint(target);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Drifts toward the anchor at no more than {@link #STING_HOLD_SPEED}. */
    private void hold(Vec3 anchor) {
        Vec3 to = anchor.subtract(position());
        double d = to.length();
        // A step is never longer than the remaining distance, so the wasp never overshoots the
        // anchor. At 0.05 blocks away it moves exactly 0.05; at 0.5 away it moves 0.08.
        setDeltaMovement(d < 1.0E-3D ? Vec3.ZERO : to.scale(Math.min(STING_HOLD_SPEED, d) / d));
    }

    /** A point beside the target on the wasp's side, just clear of both hitboxes, at the flight aim height. */
    private Vec3 strikePoint(LivingEntity target) {
        Vec3 away = new Vec3(getX() - target.getX(), 0.0D, getZ() - target.getZ());
        // When the wasp is straight above or below the target there is no horizontal direction to
        // normalize, so +Z is used.
        away = away.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : away.normalize();
        // This is the centre-to-centre distance that leaves STRIKE_GAP between the hitboxes. For
        // example, widths 0.6 and 0.4 give 0.5 + 0.25 = 0.75.
        double d = (target.getBbWidth() + getBbWidth()) / 2.0F + STRIKE_GAP;
        return new Vec3(target.getX() + away.x * d,
                target.getY() + target.getBbHeight() * flightAim(),
                target.getZ() + away.z * d);
    }

    /** A point on a circle around the target, near the top of its body, phased by slot and with a slight bob. */
    private Vec3 ringPoint(LivingEntity target) {
        long t = level().getGameTime();
        // At 0.11 rad per tick a lap takes about 57 ticks. The six slots are spaced 60 degrees
        // apart, so a full swarm spreads evenly around the ring.
        double angle = t * 0.11D + slot() * (Math.PI / 3.0D);
        double r = 2.0D + target.getBbWidth() / 2.0F;
        // The bob runs at angle - 0.03t, which is slower than the circling, so the height changes
        // smoothly by up to 0.45 blocks either way.
        double y = target.getY() + target.getBbHeight() * 0.8D + 0.45D * Math.sin(angle - t * 0.03D);
        return new Vec3(target.getX() + Math.cos(angle) * r, y, target.getZ() + Math.sin(angle) * r);
    }

    /**
     * Steer toward {@code goal} at up to {@code vmax}, slowing as it nears the point. When blocked
     * sideways it rises.
     */
    private void steer(Vec3 goal, double vmax, double ease) {
        Vec3 to = goal.subtract(position());
        double d = to.length();
        Vec3 want = d < 1.0E-3D ? Vec3.ZERO : to.scale(Math.min(vmax, d * ease) / d);
        if (horizontalCollision) {
            // This upward push is added before blending, so a wasp pressed against a wall climbs
            // over it instead of stalling.
            want = want.add(0.0D, 0.12D, 0.0D);
        }
        // Blend toward the wanted velocity so turns are not instant.
        setDeltaMovement(getDeltaMovement().lerp(want, 0.6D));
    }

    /** Turns toward the target at the flight spec's hover turn rate. */
    private void face(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // When the wasp is almost directly above the target, atan2 has no stable direction, so the
        // yaw is left as it is.
        if (dx * dx + dz * dz < 1.0E-4D) {
            return;
        }
        float yaw = Mth.approachDegrees(getYRot(),
                (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F,
                (float) flight().spec.hoverTurn);
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
    }

    @Override
    protected void land(ServerLevel level, LivingEntity target) {
        // Poison and its effect only follow a hit that landed. The sting sound plays either way.
        if (doHurtTarget(level, target)) {
            // This is 80 ticks of Poison at amplifier 1 (level II).
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1), this);
            Vfx.at(level, Vfx.Kind.VENOM_HIT, target.position()).entity(target).life(16).send();
        }
        // The pitch varies between 0.95 and 1.05.
        playSound(ModSounds.WASP_STING, 0.9F, 0.95F + getRandom().nextFloat() * 0.1F);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // A dead wasp falls.
        setNoGravity(false);
        // The effect is sent only from the server side.
        if (level() instanceof ServerLevel level) {
            Vfx.at(level, Vfx.Kind.VENOM_HIT, position()).entity(this).life(10).send();
        }
    }

    /** No ambient sound. */
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.HURT_INSECT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DEATH_INSECT;
    }

    @Override
    protected float getSoundVolume() {
        return 0.4F;
    }

    @Override
    public float getVoicePitch() {
        return 1.6F;
    }
}
