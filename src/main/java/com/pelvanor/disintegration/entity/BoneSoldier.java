/*
 * Builds a summoned skeleton that fights in melee by overriding the timing, stride and sound hooks
 * of Summoned, and adds a sound plus a chop effect to each landed hit. When it dies it first
 * records its owner's UUID and then runs the base death handling. deathCue later finds the owner
 * again by that UUID through the server's player list, so the soul-fade effect can drift toward
 * them.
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

/** A summoned skeleton soldier that walks to its target and fights in melee. */
public class BoneSoldier extends Summoned {

    /**
     * Stays null when Summons.owner finds no owner at death, and deathCue then sends the fade with
     * no direction.
     */
    private @Nullable UUID master; // owner cached on death for the death cue

    public BoneSoldier(final EntityType<? extends BoneSoldier> type, final Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.ARMOR, 3.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected int spawnTicks() {
        return 22;
    }

    @Override
    protected int impactTick() {
        return 8;
    }

    @Override
    protected int attackInterval() {
        return 20; // one hit per second
    }

    @Override
    protected int attackLockTicks() {
        return 15;
    }

    @Override
    protected int deathTicks() {
        return 36;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 1.67;
    }

    @Override
    protected void onAttackStart(final LivingEntity target) {
        playSound(SoundEvents.SKELETON_AMBIENT, 0.6f, 1.3f);
    }

    @Override
    protected void land(final ServerLevel level, final LivingEntity target) {
        // The base land deals the hit; this override only adds the sound and the effect.
        super.land(level, target);
        playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 0.8f);
        // Chop effect at the target's near side, along the facing direction
        final Vec3 swing = Vec3.directionFromRotation(0.0f, getYRot());
        // The point sits at 60% of the target's height and is pulled back along the facing by half
        // the target's width plus 0.1. For a 0.6-wide target that is 0.4 blocks back, just outside
        // the near face of its hitbox.
        final Vec3 hit = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0)
                .subtract(swing.scale(target.getBbWidth() * 0.5 + 0.1));
        Vfx.at(level, Vfx.Kind.BONE_CHOP, hit).dir(swing).life(6).send();
    }

    @Override
    public void die(final DamageSource source) {
        // The owner is read before super.die runs, so the UUID is already stored when the base
        // death handling starts.
        final ServerPlayer owner = Summons.owner(this);
        if (owner != null) {
            master = owner.getUUID();
        }
        super.die(source);
    }

    @Override
    protected void deathCue(final ServerLevel level) {
        // The soul fade drifts toward the owner's chest when the owner is in this
        // level and within 24 blocks; otherwise it has no direction.
        final Vec3 mid = position().add(0.0, getBbHeight() / 2.0f, 0.0);
        // The lookup returns null if the owner is no longer on the server, and home then falls
        // back to zero.
        final ServerPlayer owner = master == null ? null
                : level.getServer().getPlayerList().getPlayer(master);
        // Comparing squared distance with 24² (576) avoids a square root. home is not normalised:
        // its length equals the distance from the soldier's middle to the owner's chest.
        final Vec3 home = owner == null || owner.level() != level || owner.distanceToSqr(this) >= 24.0 * 24.0
                ? Vec3.ZERO
                : owner.position().add(0.0, owner.getBbHeight() * 0.6, 0.0).subtract(mid);
        // The fade scales with the soldier's own height and lasts 24 ticks.
        Vfx.at(level, Vfx.Kind.SOUL_FADE, mid).dir(home).size(getBbHeight()).color(0x9AFFD0).life(24).send();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(final DamageSource source) {
        return SoundEvents.SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }

    @Override
    protected void playStepSound(final BlockPos pos, final BlockState state) {
        playSound(SoundEvents.SKELETON_STEP, 0.15f, 1.0f);
    }

    @Override
    protected double runAbove() {
        return 2.5;
    }

    @Override
    protected double runStrideBlocksPerSecond() {
        return 4.04;
    }
}
