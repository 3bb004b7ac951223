package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sylphide — a flying wind spirit. Her attack is a gust that hits the target and every
 * hittable entity in a cone toward it, pushing them away and upward.
 */
public class Sylphide extends Summoned {

    /**
     * Horizontal reach of the gust, in blocks, around the target's hitbox.
     */
    private static final double GUST = 2.5;

    public Sylphide(EntityType<? extends Sylphide> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FLYING_SPEED, 0.60D)
                .add(Attributes.FOLLOW_RANGE, 28.0D);
    }

    @Override
    protected boolean flies() {
        return true;
    }

    // Timing table, in ticks.
    static final class SylphideTimes {
        /** 1.5 s rise. */
        static final int SPAWN = 30;
        /** Tick the gust lands. */
        static final int IMPACT = 8;
        /** 0.7 s attack lock. */
        static final int LOCK = 14;
        /** 1.2 s dissolve. */
        static final int DEATH = 24;
    }

    @Override
    protected int spawnTicks() {
        return SylphideTimes.SPAWN;
    }

    @Override
    protected int impactTick() {
        return SylphideTimes.IMPACT;
    }

    @Override
    protected int attackLockTicks() {
        // With the impact at 8, the single gust lands well before the attack unlocks at 14.
        return SylphideTimes.LOCK;
    }

    @Override
    protected int attackInterval() {
        // Measured from the commit: 10 free ticks follow the 14-tick lock.
        return 24;
    }

    @Override
    protected int deathTicks() {
        return SylphideTimes.DEATH;
    }

    /** Wider reach than the default: the gust connects from further away. */
    @Override
    protected double reach() {
        // With the 1.2 slack in the blow check, the gust lands at an edge gap of up to 3.4 blocks.
        return 2.2;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 3.0;
    }

    /**
     * The gust: hits the target and every hittable entity near it that lies in a cone
     * along her direction toward the target, then knocks them back and up.
     */
    @Override
    protected void land(ServerLevel level, LivingEntity target) {
        Vec3 apex = position();
        Vec3 axis = target.position().subtract(apex);
        // When the target sits at her position, the axis cannot be normalized, so her look
        // direction is used instead.
        Vec3 dir = axis.lengthSqr() < 1.0e-6
                ? getLookAngle() : axis.normalize();
        // The search box grows 2.5 blocks horizontally and 1 block vertically around the target's
        // hitbox.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(GUST, 1.0, GUST),
                e -> Summons.canHit(this, e)
                        && (e == target
                        || e.position().subtract(apex).normalize().dot(dir) > 0.6))) {
            doHurtTarget(level, e);
            // Adds to the current velocity: 0.9 along the horizontal direction and a fixed 0.35
            // upward, whatever the vertical aim.
            Vec3 push = new Vec3(dir.x, 0.0, dir.z).normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(push.x * 0.9, 0.35, push.z * 0.9));
            e.needsSync = true;
            // Players move client-side, so they also need the velocity pushed to their client.
            if (e instanceof Player) {
                e.syncVelocity = true;
            }
        }
        Vfx.at(level, Vfx.Kind.P1C_ELEMENTAL_HIT, target.position()
                        .add(0, target.getBbHeight() * 0.5, 0))
                .dir(dir).param(0).life(14).send();
        playSound(ModSounds.WIND_GUST, 0.9f, 1.1f);
    }

    @Override
    protected void deathCue(ServerLevel level) {
        Vfx.at(level, Vfx.Kind.P1C_ELEMENTAL_HIT, position())
                .param(2).size(getBbHeight()).life(24).send();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Returning null plays no ambient sound.
        return null;            // no ambient sound
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.HURT_SPIRIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DEATH_SPIRIT;
    }
}
