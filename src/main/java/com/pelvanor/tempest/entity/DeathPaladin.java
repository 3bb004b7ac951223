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
 * A heavy summoned undead knight whose attack lands two blows: a single strike, then a wide sweep.
 */
public class DeathPaladin extends Summoned {

    /** The owner's UUID, captured in {@link #die} so the death effect can drift toward them. */
    private @Nullable UUID master;

    public DeathPaladin(EntityType<? extends DeathPaladin> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.20D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6D)
                .add(Attributes.FOLLOW_RANGE, 28.0D);
    }

    @Override
    protected int spawnTicks() {
        return 40;
    }

    @Override
    protected int impactTick() {
        // This must equal the first entry of impactTicks.
        return 7;
    }

    /**
     * Two blows per attack: the strike, then the sweep.
     */
    @Override
    protected int[] impactTicks() {
        // The blow index is the position in this array: blow 0 lands on tick 7 and blow 1 on tick
        // 13. Any other index is treated as a sweep.
        return new int[] { 7, 13 };
    }

    @Override
    protected int attackLockTicks() {
        return 18;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 2.13D;
    }

    @Override
    protected int attackInterval() {
        return 24;
    }

    @Override
    protected int deathTicks() {
        return 42;
    }

    /**
     * Game time of the last hurt ripple; ripples play at most once every six ticks.
     */
    private long lastRipple = -100L;

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        long now = level.getGameTime();
        // If the paladin is hit at tick 100 and again at 105, the second ripple is skipped; one at
        // tick 106 plays. Blocked hits and killing blows make no ripple.
        if (hurt && isAlive() && now - lastRipple >= 6L) {
            lastRipple = now;
            // The ripple is directed away from where the damage came from, if it has a position.
            Vec3 center = position().add(0.0D, getBbHeight() * 0.55D, 0.0D);
            Vec3 from = source.getSourcePosition();
            // A source with no position, such as some environmental damage, gives a ripple with no
            // direction.
            Vec3 blow = from == null ? Vec3.ZERO : center.subtract(from);
            Vfx.at(level, Vfx.Kind.HEX_RIPPLE, center).entity(this).dir(blow).color(0x6AD8FF).life(8).send();
        }
        return hurt;
    }

    /**
     * The owner is captured before the base death handling runs.
     */
    @Override
    public void die(DamageSource source) {
        ServerPlayer owner = Summons.owner(this);
        if (owner != null) {
            master = owner.getUUID();
        }
        super.die(source);
    }

    @Override
    protected void deathCue(ServerLevel level) {
        // The soul rises from a fixed height of 2.3125 above the feet, not from a height based on
        // the hitbox.
        Vec3 soul = position().add(0.0D, 2.3125D, 0.0D);
        ServerPlayer owner = master == null ? null : level.getServer().getPlayerList().getPlayer(master);
        // This uses the same rule as the drift: the owner must be in the same level and within 24
        // blocks, or there is no direction.
        Vec3 home = owner != null && owner.level() == level && owner.distanceToSqr(this) < 24.0D * 24.0D
                ? owner.position().add(0.0D, owner.getBbHeight() * 0.6D, 0.0D).subtract(soul) : Vec3.ZERO;
        Vfx.at(level, Vfx.Kind.SOUL_FADE, soul).dir(home).size(getBbHeight()).color(0x6AD8FF).life(24).send();
    }

    @Override
    protected double reach() {
        return 1.7D;
    }

    @Override
    protected void onAttackStart(LivingEntity target) {
        playSound(ModSounds.HEAVY_SWING, 1.0F, 0.85F);
    }

    /**
     * The first blow strikes the target alone; the second is the sweep.
     */
    @Override
    protected void land(ServerLevel level, LivingEntity target, int blow) {
        // The first blow hits only the current target, even if others are in front.
        if (blow == 0) {
            doHurtTarget(level, target);
            Vec3 look = Vec3.directionFromRotation(0.0F, getYRot());
            Vfx.at(level, Vfx.Kind.SOUL_CLEAVE, position().add(0.0D, getBbHeight() * 0.6D, 0.0D))
                    .dir(look).size(1.8D).param(1.0D).life(12).send();
            playSound(ModSounds.BLADE_HIT, 0.9F, 0.85F);
            return;
        }
        // The target can be struck again here, on top of blow 0.
        sweep(level, target);
    }

    /**
     * The horizontal sweep: hits every valid entity within 3.6 blocks horizontally that is in front,
     * and the current target within that range even if it is not in front.
     */
    private void sweep(ServerLevel level, LivingEntity target) {
        Vec3 look = Vec3.directionFromRotation(0.0F, getYRot());
        Vec3 chest = position().add(0.0D, getBbHeight() * 0.55D, 0.0D);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(3.4D, 1.0D, 3.4D), e -> Summons.canHit(this, e))) {
            Vec3 to = e.position().subtract(position());
            // Inside the arc, or the current target: the target is never passed over.
            Vec3 flat = new Vec3(to.x, 0.0D, to.z);
            // A dot product below 0.3 means more than about 72 degrees off the facing, so the arc
            // spans about 145 degrees. Entities within 0.1 blocks horizontally have no direction
            // and always count as in front. The target skips only the arc test, not the range
            // test.
            if (flat.lengthSqr() > 3.6D * 3.6D
                    || flat.lengthSqr() > 0.01D && flat.normalize().dot(look) < 0.3D && e != target) {
                continue;
            }
            doHurtTarget(level, e);
        }
        Vfx.at(level, Vfx.Kind.SOUL_CLEAVE, chest).dir(look).size(2.4D).life(14).send();
        playSound(ModSounds.BLADE_HIT, 1.0F, 0.75F);
        playSound(ModSounds.SOUL_DRAWN, 0.8F, 0.9F);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.IDLE_BONE;
    }

    /** A lower voice than the default. */
    @Override
    public float getVoicePitch() {
        // The pitch falls between 0.78 and 0.86.
        return 0.78F + random.nextFloat() * 0.08F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.HURT_BONE;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.DEATH_BONE;
    }

    @Override
    protected float getSoundVolume() {
        return 0.6F;
    }

    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.ARMOUR, 2.13D, 0.8D, 2).plainSpeed();

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }
}
