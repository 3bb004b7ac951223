/*
 * Runs a summoned tiger whose fight and lifecycle are driven by the Summoned base class, which
 * this class tunes with tick counts, reach, chase and stride speeds. Its attack is a pounce: on
 * attack tick 4 it leaps toward the target with arc sparks, and `land` hits the target, shows
 * pounce bursts and deals a fixed 4 damage to at most two other entities that `Summons.canHit`
 * allows. The death adds a mouth spark on the second tick, and footsteps come from a heavy-paw
 * gait whose speeds match the stride overrides.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ThunderTiger extends Summoned {

    /**
     * RGB colour passed to the arc cues in `onAttackTick`; the death spark writes the same value
     * inline.
     */
    private static final int ARC_BLUE = 0x7FD8FF;

    public ThunderTiger(EntityType<? extends ThunderTiger> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 45.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    /**
     * Lifecycle lengths in ticks read by the base class: a 40-tick spawn, a 32-tick death, and
     * attacks at least 22 ticks apart that lock the tiger for 15 ticks with impact on tick 8.
     */
    @Override
    protected int spawnTicks() {
        return 40;
    }

    @Override
    protected int impactTick() {
        return 8;
    }

    @Override
    protected int attackLockTicks() {
        return 15;
    }

    @Override
    protected int attackInterval() {
        return 22;
    }

    @Override
    protected int deathTicks() {
        return 32;
    }

    @Override
    protected void tickDeath() {
        // The base death step runs first and may remove the entity, which is why `isRemoved` is
        // checked before the spark.
        super.tickDeath();
        // a spark at the mouth early in the death
        if (deathTime != 2 || !(level() instanceof ServerLevel level) || isRemoved()) return;
        // A point 1.6 blocks ahead along the body yaw and 1.95 blocks up, where the spark is
        // placed.
        Vec3 mouth = position().add(Vec3.directionFromRotation(0, yBodyRot).scale(1.6)).add(0, 1.95, 0);
        com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.ARCS, mouth)
                .entity(this).param(2).color(0x7FD8FF).life(8).send();
        playSound(com.pelvanor.tempest.ModSounds.TIGER_SPARK, 0.9F, 1.0F);
    }

    @Override
    protected double reach() {
        return 1.6;
    }

    @Override
    protected double chaseSpeed() {
        return 1.25;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 1.18;
    }

    @Override
    protected double runStrideBlocksPerSecond() {
        return 5.95;
    }

    @Override
    protected double runAbove() {
        return 3.4;
    }

    /** At attack tick 4 the tiger leaps toward its target. */
    @Override
    protected void onAttackTick(ServerLevel level, LivingEntity target, int t) {
        // The leap happens only on tick 4; any other tick does nothing.
        if (t == 4) {
            Vec3 d = target.position().subtract(position());
            Vec3 h = new Vec3(d.x, 0, d.z);
            // A target almost straight above or below gives no usable horizontal direction, so the
            // push is skipped but the sparks and sounds still play.
            if (h.lengthSqr() > 1.0E-4) {
                // The horizontal speed grows with distance and is capped at 0.9: 2 blocks gives
                // 0.3 + 0.36 = 0.66, and 4 or more blocks hits the cap.
                Vec3 push = h.normalize().scale(Math.min(0.9, 0.3 + h.length() * 0.18));
                setDeltaMovement(push.x, 0.38, push.z);
                // Flags the entity so the new velocity is sent to clients.
                needsSync = true;
            }
            com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.ARCS, position())
                    .entity(this).param(0).color(ARC_BLUE).life(5).send();
            playSound(ModSounds.BEAST_LEAP, 0.8F, 0.85F);
            playSound(ModSounds.TIGER_SPARK, 0.5F, 1.2F);
        }
    }

    /** The pounce hits the target, then forks to at most two more nearby entities. */
    @Override
    protected void land(ServerLevel level, LivingEntity target) {
        doHurtTarget(level, target);
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
        com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.THUNDER_POUNCE, at)
                .size(1.6).life(10).send();
        // a second burst at the tiger's paws
        Vec3 paws = position().add(Vec3.directionFromRotation(0, yBodyRot).scale(1.4)).add(0, 0.8, 0);
        com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.THUNDER_POUNCE, paws)
                .size(2.2).life(14).send();

        int hit = 0;
        // Candidates lie within 4.5 blocks of the target's box, excluding the target and anything
        // `Summons.canHit` rejects.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(4.5),
                e -> e != target && Summons.canHit(this, e))) {
            // The post-increment lets the first two through and breaks on the third, so at most
            // two extra entities are hit, in the order the query returns them rather than by
            // distance.
            if (hit++ >= 2) break;
            // The forked hits deal a fixed 4 damage as a mob attack from the tiger, whatever its
            // attack attribute.
            e.hurtServer(level, damageSources().mobAttack(this), 4.0F);
            com.pelvanor.tempest.vfx.Vfx.at(level, com.pelvanor.tempest.vfx.Vfx.Kind.THUNDER_POUNCE,
                    e.position().add(0, e.getBbHeight() * 0.5, 0)).size(1.2).life(10).send();
        }
        playSound(ModSounds.TIGER_SPARK, 1.0F, 0.9F);
        playSound(ModSounds.BEAST_GROWL, 0.7F, 1.0F);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.IDLE_BEAST;
    }

    @Override
    public float getVoicePitch() {
        return 0.82F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.HURT_BEAST;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DEATH_BEAST;
    }

    @Override
    protected void deathCue(ServerLevel level) {
        // The death visual is the fading fire effect from the base class.
        foxFireFade(level);
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    /**
     * Walk speed 1.18, run speed 5.95 and the 3.4 run threshold match `strideBlocksPerSecond`,
     * `runStrideBlocksPerSecond` and `runAbove`, so the sounds and the stride speeds agree.
     */
    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY_PAW, 1.18, 1.2, 4)
            .run(5.95, 0.6, 4, 3.4).plainSpeed();

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }
}
