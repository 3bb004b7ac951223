/*
 * Defines a heavy melee summon whose attack slams the ground around it instead of striking one
 * foe. Its timing hooks hand tick counts, mostly from GnomeTimes, to the Summoned base class.
 * land, given the server level, damages, lifts and slows each living thing in a short ring that
 * Summons.canHit accepts, then sends a wave effect and a slam sound. One heavy gait drives both
 * step timing and step sounds.
 */
package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The War Gnome — a slow, heavy summon of living stone. Its attack is a ground slam: every living
 * thing that {@link Summons} allows it to hit in the ring around it is struck, thrown upwards and
 * slowed.
 */
public class WarGnome extends Summoned {
    private static final double POUND = 3.0;

    public WarGnome(EntityType<? extends WarGnome> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Knockback resistance 1.0 cancels knockback entirely; step height 1.1 lets it climb full
        // blocks without jumping.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 90.0)
                .add(Attributes.ATTACK_DAMAGE, 11.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    // ---- timing --------------------------------
    @Override protected int spawnTicks() { return GnomeTimes.SPAWN; }
    @Override protected int impactTick() { return GnomeTimes.IMPACT; }
    @Override protected int attackLockTicks() { return GnomeTimes.LOCK; }
    @Override protected int attackInterval() { return 44; }
    @Override protected int deathTicks() { return GnomeTimes.DEATH; }
    @Override protected double reach() { return 2.6; }
    @Override protected double strideBlocksPerSecond() { return GnomeTimes.STRIDE; }

    // ---- the hit ---------------------------------------------------------------
    @Override
    protected void land(ServerLevel level, LivingEntity target) {
        // Distances run from the gnome's feet. The squared cutoff 14.4 is about 3.8 blocks,
        // trimmed further by a box reaching 3 blocks past the hitbox sideways and 1.5 up or down.
        // A foe 3.5 blocks out on level ground (12.25) is hit, but one 3 by 3 blocks off
        // diagonally (18) is not.
        Vec3 c = position();
        // The shockwave: everything hittable around the gnome is struck, lifted and slowed.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(3.0, 1.5, 3.0),
                e -> Summons.canHit(this, e)
                        && e.position().distanceToSqr(c) < 14.4)) {
            // The target argument gets no separate hit; it is struck only if it stands in the ring
            // like everything else.
            doHurtTarget(level, e);
            // The lift adds to current velocity, so a victim already falling is slowed rather than
            // launched.
            e.setDeltaMovement(e.getDeltaMovement().add(0.0, 0.55, 0.0));
            e.needsSync = true;
            // Players also get syncVelocity, since a player's motion is run by its own client.
            if (e instanceof Player) {
                e.syncVelocity = true;
            }
            // Amplifier 1 is Slowness II, lasting 50 ticks (2.5 seconds), with no particles but an
            // icon shown.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1, false, false, true), this);
        }
        // The wave effect starts a little in front of the gnome's feet.
        Vec3 front = c.add(getLookAngle().multiply(1.0, 0.0, 1.0).normalize().scale(1.8));
        // front is the look direction flattened and normalized, so the wave sits level 1.8 blocks
        // ahead. Looking straight up or down flattens it to zero, normalize then gives zero, and
        // the wave starts at the feet.
        Vfx.at(level, Vfx.Kind.P1C_ELEMENTAL_HIT, front).dir(getLookAngle())
                .param(1.0).size(3.0).life(24).send();
        playSound(ModSounds.QUAKE_SLAM, 0.9F, 1.05F);
    }

    @Override
    protected void deathCue(ServerLevel level) {
        Vfx.at(level, Vfx.Kind.P1C_ELEMENTAL_HIT, position()).param(3.0)
                .size(getBbHeight()).life(24).send();
    }

    // ---- sound ------------------------------------------------------------------
    @Override
    protected SoundEvent getAmbientSound() {
        return null; // a quarry does not chat
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.STONE_HURT;
    }

    @Override
    public float getVoicePitch() {
        return 0.9F;
    }

    protected SoundEvent getDeathSound() {
        return ModSounds.STONE_DEATH;
    }

    // ---- the step -------------------------------------------------------------------
    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.HEAVY, 1.08, 1.1, 2).plainSpeed();

    /**
     * Step timing and step sounds both read the same STEPS gait.
     */
    protected float nextStep() { return Footsteps.nextStep(this, STEPS); }
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    /** Animation timings, in ticks. */
    static final class GnomeTimes {
        /**
         * At 20 ticks a second, SPAWN and DEATH are 2 and 1.5 seconds; IMPACT at 13 falls inside
         * the 24-tick LOCK.
         */
        static final int SPAWN = 40;
        static final int IMPACT = 13;
        static final int LOCK = 24;
        static final int DEATH = 30;
        /**
         * In blocks per second, matching the 1.08 given to the walking gait.
         */
        static final double STRIDE = 1.08;
    }
}
