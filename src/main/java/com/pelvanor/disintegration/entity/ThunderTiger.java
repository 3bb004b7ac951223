/*
 * Configures a heavy summoned tiger by overriding hooks of the Summoned base class with its own
 * timings, reach, speeds and sounds. Its attack hook gives a forward leap four ticks into an
 * attack. Its land hook strikes the target, sends thunder-pounce cues at the target and ahead of
 * its paws, and forks four damage to at most two other entities that Summons.canHit allows near
 * the target. A blue arc cue also marks the leap and an early point of the death.
 */
package com.pelvanor.disintegration.entity;

import com.pelvanor.disintegration.skill.Summons;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Thunder Tiger, a summon that leaps at its target and lands with a lightning
 * pounce whose forks jump to up to two nearby targets. Heavy, with a voice
 * pitched a register down.
 */
public class ThunderTiger extends Summoned {
    /**
     * Blue colour shared by the leap and death arc cues.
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

    @Override
    protected int spawnTicks() {
        // The Summoned hook values below are passed through unchanged; their meaning lies in that
        // class.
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

    @Override
    protected void tickDeath() {
        super.tickDeath();
        // Fires once, two ticks into death, after the base death handling has run and only while
        // the tiger is not yet removed.
        if (deathTime == 2 && level() instanceof ServerLevel level && !isRemoved()) {
            // Body yaw gives a flat facing vector; 1.6 blocks forward and 1.95 up places the cue
            // at the head.
            Vec3 mouth = position()
                    .add(net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, yBodyRot).scale(1.6))
                    .add(0.0, 1.95, 0.0);
            Vfx.at(level, Vfx.Kind.ARCS, mouth).entity(this).param(2.0).color(ARC_BLUE).life(8).send();
            playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7F, 1.6F);
        }
    }

    @Override
    protected void onAttackTick(ServerLevel level, LivingEntity target, int elapsed) {
        // Four ticks into the attack, the tiger launches toward the target.
        if (elapsed == 4) {
            Vec3 to = target.position().subtract(position());
            Vec3 flat = new Vec3(to.x, 0.0, to.z);
            // Skips the horizontal push when the target is almost straight above or below. The
            // normalised vector would be undefined there, but the arc cue and sound still play.
            if (flat.lengthSqr() > 0.0001) {
                // Push is 0.3 + 0.18 × distance, capped at 0.9. Example: 3 blocks gives 0.84, and
                // 4 blocks gives 1.02, which is capped to 0.9. Lift is always 0.38.
                Vec3 leap = flat.normalize().scale(Math.min(0.9, 0.3 + flat.length() * 0.18));
                setDeltaMovement(leap.x, 0.38, leap.z);
                needsSync = true;
            }
            Vfx.at(level, Vfx.Kind.ARCS, position()).entity(this).param(0.0).color(ARC_BLUE).life(5).send();
            playSound(SoundEvents.PANDA_PRE_SNEEZE, 0.4F, 0.5F);
        }
    }

    @Override
    protected void land(ServerLevel level, LivingEntity target) {
        this.doHurtTarget(level, target);
        // The cue sits at the target's mid-height.
        Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        Vfx.at(level, Vfx.Kind.THUNDER_POUNCE, at)
                .size(1.6).life(10).send();
        // the pounce's charge arcs out from under the paws
        Vec3 paws = position()
                .add(net.minecraft.world.phys.Vec3.directionFromRotation(0.0F, yBodyRot).scale(1.4))
                .add(0.0, 0.8, 0.0);
        Vfx.at(level, Vfx.Kind.THUNDER_POUNCE, paws)
                .size(2.2).life(14).send();
        // forks jump to up to two nearby targets
        int forks = 0;
        // Searches a box 4.5 blocks larger than the target's. The main target is excluded so it is
        // never hit twice.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(4.5),
                other -> other != target && Summons.canHit(this, other))) {
            // The post-increment lets counts 0 and 1 through and breaks on the third entity, so at
            // most two forks fire.
            if (forks++ >= 2) break;
            // Each fork deals a flat 4 damage attributed to this tiger, and its own cue appears at
            // the struck entity's mid-height.
            e.hurtServer(level, damageSources().mobAttack(this), 4.0F);
            Vfx.at(level, Vfx.Kind.THUNDER_POUNCE,
                    e.position().add(0.0, e.getBbHeight() * 0.5, 0.0))
                    .size(1.2).life(10).send();
        }
        playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9F, 1.4F);
        playSound(SoundEvents.RAVAGER_ROAR, 0.5F, 1.3F);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PANDA_AMBIENT;
    }

    @Override
    public float getVoicePitch() {
        // Pitch below 1, so every voice sound plays lower.
        return 0.45F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    protected void deathCue(ServerLevel level) {
        foxFireFade(level);
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.PANDA_STEP, 0.35F, 0.6F);
    }
}
