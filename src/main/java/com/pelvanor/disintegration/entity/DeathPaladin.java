/*
 * Builds a heavy summoned melee fighter whose attack lands twice: impactTicks lists ticks 7 and
 * 13, and land branches on the blow index. Blow 0 hits the target alone, and any other index runs
 * sweep, which damages every hittable entity in a forward arc. Damage that lands while it is still
 * alive sends a hex ripple that points away from the source, limited to one every 6 ticks through
 * lastRipple. On death it stores the owner's UUID, so deathCue can later aim the soul fade at that
 * player.
 */
package com.pelvanor.disintegration.entity;

import com.pelvanor.disintegration.skill.Summons;
import com.pelvanor.disintegration.vfx.Vfx;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

import org.jspecify.annotations.Nullable;

/**
 * A heavy summoned melee fighter with a two-blow combo: a single-target smash,
 * then a cleave that hits everything in the arc in front of it. Taking damage
 * shows a hex ripple effect.
 */
public class DeathPaladin extends Summoned {

    /**
     * Set only in die. If no owner is found it stays null and the fade gets no direction.
     */
    private @Nullable UUID master; // owner cached on death for the death cue

    public DeathPaladin(final EntityType<? extends DeathPaladin> type, final Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    @Override
    protected int spawnTicks() {
        return 40;
    }

    @Override
    protected int impactTick() {
        // Matches the first entry of impactTicks.
        return 7; // smash
    }

    @Override
    protected int[] impactTicks() {
        // A new array is built on each call. The ticks rise in order, and the first one is the
        // smash at 7.
        return new int[] {7, 13};
    }

    @Override
    protected int attackLockTicks() {
        return 18;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 2.13;
    }

    @Override
    protected int attackInterval() {
        return 24;
    }

    @Override
    protected int deathTicks() {
        return 42;
    }

    /** Game time of the last hex ripple; ripples are throttled to one per 6 ticks. */
    private long lastRipple = -100L;

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // super runs first, so its result decides whether a ripple is shown and is passed back
        // unchanged.
        final boolean hurt = super.hurtServer(level, source, amount);
        final long now = level.getGameTime();
        // Nothing ripples when no damage was taken or the blow was fatal. lastRipple starts at
        // -100, so the first hit always passes. Example: hits at ticks 50, 53 and 56 ripple at 50
        // and 56 only.
        if (hurt && isAlive() && now - lastRipple >= 6L) {
            lastRipple = now;
            final Vec3 center = position().add(0.0, getBbHeight() * 0.55, 0.0);
            // Sources with no position give null here, and the ripple is then sent with a zero
            // direction.
            final Vec3 from = source.getSourcePosition();
            final Vec3 blow = from == null ? Vec3.ZERO : center.subtract(from); // points away from the damage source
            Vfx.at(level, Vfx.Kind.HEX_RIPPLE, center).entity(this).dir(blow).color(0x6AD8FF).life(8).send();
        }
        return hurt;
    }

    @Override
    public void die(final DamageSource source) {
        // Cached before super.die runs, the same way as in the skeleton summon.
        final ServerPlayer owner = Summons.owner(this);
        if (owner != null) {
            master = owner.getUUID();
        }
        super.die(source);
    }

    @Override
    protected void deathCue(final ServerLevel level) {
        // The soul fade drifts toward the owner when the owner is in this level and within 24 blocks
        final Vec3 soul = position().add(0.0, 2.3125, 0.0);
        // Returns null once the owner has left the server.
        final ServerPlayer owner = master == null ? null
                : level.getServer().getPlayerList().getPlayer(master);
        // The 576 limit is 24 blocks squared. The result is an unnormalised offset from the soul
        // point at 2.3125 to 60% up the owner's body.
        final Vec3 home = owner == null || owner.level() != level || owner.distanceToSqr(this) >= 24.0 * 24.0
                ? Vec3.ZERO
                : owner.position().add(0.0, owner.getBbHeight() * 0.6, 0.0).subtract(soul);
        // Uses the same colour as the hex ripple.
        Vfx.at(level, Vfx.Kind.SOUL_FADE, soul).dir(home).size(getBbHeight()).color(0x6AD8FF).life(24).send();
    }

    @Override
    protected double reach() {
        return 1.7;
    }

    @Override
    protected void onAttackStart(final LivingEntity target) {
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.55f);
    }

    @Override
    protected void land(final ServerLevel level, final LivingEntity target, final int blow) {
        // The result of doHurtTarget is ignored, so the cleave effect and sound play even when the
        // smash deals no damage.
        if (blow == 0) {
            doHurtTarget(level, target);
            // Pitch 0 makes this the horizontal facing, as in sweep.
            final Vec3 look = Vec3.directionFromRotation(0.0f, getYRot());
            Vfx.at(level, Vfx.Kind.SOUL_CLEAVE, position().add(0.0, getBbHeight() * 0.6, 0.0))
                    .dir(look)
                    .size(1.8)
                    .param(1.0)
                    .life(12)
                    .send();
            playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.8f);
        } else {
            // Every blow index other than 0 runs the area cleave.
            sweep(level, target);
        }
    }

    /**
     * Second blow of the combo: hits every valid entity within 3.6 blocks
     * horizontally that lies in the arc in front of the paladin, plus the target
     * itself. The arc test uses only the horizontal direction.
     */
    private void sweep(final ServerLevel level, final LivingEntity target) {
        final Vec3 look = Vec3.directionFromRotation(0.0f, getYRot());
        final Vec3 chest = position().add(0.0, getBbHeight() * 0.55, 0.0);
        // The query box is the paladin's own box grown by 3.4 on each horizontal side and 1
        // vertically. Summons.canHit filters entities here, so the target is struck only if it is
        // both inside the box and hittable.
        for (final LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(3.4, 1.0, 3.4),
                candidate -> Summons.canHit(this, candidate))) {
            // Distance is measured from the paladin's feet, not its box, so the 3.6 radius below
            // trims the square corners of the query box.
            final Vec3 to = e.position().subtract(position());
            final Vec3 flat = new Vec3(to.x, 0.0, to.z);
            // Because && binds before ||, an entity is skipped if it is further than 3.6 blocks
            // (12.96 = 3.6²), or if it is more than 0.1 blocks away, off the arc (dot under 0.3,
            // about 72° either side of the facing) and not the target. Entities almost directly on
            // top skip the arc test, since their direction is unreliable. Example: an entity at
            // (2, 0, 2) with the paladin facing +Z has length² 8 and dot 0.71, so it is hit; one
            // at (3, 0, 0) has dot 0 and is spared unless it is the target.
            if (flat.lengthSqr() > 12.96 || flat.lengthSqr() > 1.0E-2 && flat.normalize().dot(look) < 0.3 && e != target) {
                continue;
            }
            // Each entity that passes takes its own separate attack.
            doHurtTarget(level, e);
        }
        Vfx.at(level, Vfx.Kind.SOUL_CLEAVE, chest)
                .dir(look)
                .size(2.4)
                .life(14)
                .send();
        playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.6f);
        // SOUL_ESCAPE is held as a holder, so value() unwraps the SoundEvent that playSound needs.
        playSound(SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.8f);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITHER_SKELETON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource source) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_SKELETON_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6f;
    }

    @Override
    protected void playStepSound(final BlockPos pos, final BlockState state) {
        playSound(SoundEvents.NETHERITE_BLOCK_STEP, 0.35f, 0.8f);
    }
}
