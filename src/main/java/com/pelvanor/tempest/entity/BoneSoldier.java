/*
 * A summoned skeleton swordsman built on Summoned: it supplies attributes, animation timings and a
 * walk-and-run gait, and adds a blade sound and chop effect to each landed hit. On death, die
 * records the owner's UUID before the base death handling, and deathCue reads it to aim the
 * soul-fade effect toward that player.
 */
package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

import org.jspecify.annotations.Nullable;

/**
 * A summoned skeleton swordsman.
 */
public class BoneSoldier extends Summoned {

    /** The owner's UUID, captured in {@link #die} so the death effect can drift toward them. */
    private @Nullable UUID master;

    public BoneSoldier(EntityType<? extends BoneSoldier> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.26D)
                .add(Attributes.ARMOR, 3.0D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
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
        return 20;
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
        return 1.67D;
    }

    @Override
    protected void onAttackStart(LivingEntity target) {
        playSound(ModSounds.IDLE_BONE, 0.6F, 1.1F);
    }

    @Override
    protected void land(ServerLevel level, LivingEntity target) {
        // The base landing runs first; the sound and chop effect below only add to it.
        super.land(level, target);
        playSound(ModSounds.BLADE_HIT, 0.8F, 1.0F);
        // The chop effect sits at the target's torso, on the near side, along the facing direction.
        Vec3 swing = Vec3.directionFromRotation(0.0F, getYRot());
        // Example: for a target 1.8 tall and 0.6 wide, the point sits 1.08 above its feet and is
        // pulled back 0.4 along the facing, toward the soldier.
        Vec3 hit = target.position().add(0.0D, target.getBbHeight() * 0.6D, 0.0D)
                .subtract(swing.scale(target.getBbWidth() * 0.5D + 0.1D));
        Vfx.at(level, Vfx.Kind.BONE_CHOP, hit).dir(swing).life(6).send();
    }

    /**
     * The owner is captured before the base death handling runs.
     */
    @Override
    public void die(DamageSource source) {
        // When no owner is found, master keeps whatever it held before, which is null unless set
        // earlier.
        ServerPlayer owner = Summons.owner(this);
        if (owner != null) {
            master = owner.getUUID();
        }
        super.die(source);
    }

    @Override
    protected void deathCue(ServerLevel level) {
        // The body's middle.
        Vec3 mid = position().add(0.0D, getBbHeight() / 2.0D, 0.0D);
        // The owner is looked up by UUID again at cue time, so it is null if that player is no
        // longer in the server's player list.
        ServerPlayer owner = master == null ? null : level.getServer().getPlayerList().getPlayer(master);
        // home points from the body's middle to 0.6 of the owner's height, but only if the owner
        // is in the same level and closer than 24 blocks (576 squared); otherwise it is zero and
        // the effect gets no drift direction.
        Vec3 home = owner != null && owner.level() == level && owner.distanceToSqr(this) < 24.0D * 24.0D
                ? owner.position().add(0.0D, owner.getBbHeight() * 0.6D, 0.0D).subtract(mid) : Vec3.ZERO;
        Vfx.at(level, Vfx.Kind.SOUL_FADE, mid).dir(home).size(getBbHeight()).color(0x9AFFD0).life(24).send();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.IDLE_BONE;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.HURT_BONE;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DEATH_BONE;
    }

    /**
     * The walk stride 1.67 and run values 4.04 and 2.5 repeat strideBlocksPerSecond,
     * runStrideBlocksPerSecond and runAbove below, so a change to one should be made to its match.
     */
    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.BONE, 1.67D, 0.8D, 2)
            .run(4.04D, 0.5D, 2, 2.5D)
            .plainSpeed();

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    @Override
    protected double runAbove() {
        return 2.5D;
    }

    @Override
    protected double runStrideBlocksPerSecond() {
        return 4.04D;
    }
}
