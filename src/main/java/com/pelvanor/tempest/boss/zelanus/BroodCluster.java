/*
 * Defines a rooted mob that a queen can summon. setBossUuid records the caller and marks the
 * cluster as called, which keeps it from being saved and starts a server-tick countdown that
 * discards it once queen() has found no living Peliod for 40 ticks. On death it plays a burst,
 * tells a living queen, and is removed 30 ticks later. A looping base controller and a
 * trigger-only action controller animate it.
 */
package com.pelvanor.tempest.boss.zelanus;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.boss.BossAdd;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A stationary brood cluster bound to a {@link Peliod} queen. It never moves, tells the queen when it bursts, and
 * fades away once the queen that called it is gone.
 */
public class BroodCluster extends Mob implements GeoEntity, BossAdd {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The queen that called this cluster, if any. */
    private @Nullable UUID boss;
    /**
     * Set only through setBossUuid. It controls both saving and the fade-out countdown.
     */
    private boolean wasCalled;
    private int faded;

    public BroodCluster(EntityType<? extends BroodCluster> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps vanilla despawning from
        // removing the cluster.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // Zero speed and full knockback resistance work with the per-tick velocity clamp to keep
        // the cluster rooted.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 80.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    @Override
    public @Nullable UUID bossUuid() {
        return boss;
    }

    @Override
    public void setBossUuid(@Nullable UUID boss) {
        this.boss = boss;
        // Passing null also clears wasCalled, so the cluster is then saved by the Mob default and
        // never fades.
        this.wasCalled = boss != null;
    }

    @Override
    public boolean shouldBeSaved() {
        // A called cluster is never saved. An uncalled one falls back to the Mob rule.
        return !wasCalled && super.shouldBeSaved();
    }

    public @Nullable Peliod queen(ServerLevel level) {
        // The UUID is looked up in this level on every call. The result is null when it is unset,
        // when the entity is missing or is not a Peliod, or when she is dead.
        return boss != null && level.getEntity(boss) instanceof Peliod q && q.isAlive() ? q : null;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Stays in place; only vertical motion is kept.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // faded counts ticks since a called cluster lost its queen; 40 such ticks is 2 seconds at
        // 20 ticks per second.
        if (!wasCalled || queen(level) != null) faded = 0;
        else if (++faded >= 40) discard();
    }

    /** Plays the hatch animation, effect and sound. */
    public void hatch(ServerLevel level) {
        triggerAnim("action", "hatch");
        Vfx.at(level, Vfx.Kind.BROOD_HATCH, position().add(0, getBbHeight(), 0)).entity(this).life(30).send();
        // Pitch is random, between 0.8 and 1.0.
        level.playSound(null, getX(), getY() + 1.0, getZ(), ZelanusBoss.SOUND_BROOD_HATCH, SoundSource.HOSTILE, 1.6F,
                0.8F + random.nextFloat() * 0.2F);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // The isAlive check skips the hurt animation on the killing blow, so the die pose shows
        // instead.
        if (hurt && isAlive()) triggerAnim("action", "hurt");
        return hurt;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // On a client, only super.die runs.
        if (!(level() instanceof ServerLevel level)) return;
        // Burst effect and sound, then let the queen know this cluster is gone.
        Vfx.at(level, Vfx.Kind.BROOD_BURST, getBoundingBox().getCenter()).entity(this).size(2.4).life(30).send();
        level.playSound(null, getX(), getY() + 1.0, getZ(), ZelanusBoss.SOUND_BROOD_BURST, SoundSource.HOSTILE, 3.0F, 0.8F);
        // The result is null once the queen is dead, so the cluster bursts without calling her.
        Peliod q = queen(level);
        if (q != null) q.clusterBurst(level, this);
    }

    /** Removed 30 ticks after death instead of lingering as a corpse. */
    @Override
    protected void tickDeath() {
        // Only the server removes the entity, after 30 death ticks, which is 1.5 seconds at 20
        // ticks per second.
        if (++deathTime >= 30 && !level().isClientSide()) remove(Entity.RemovalReason.KILLED);
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        // The death sound is null because die() already plays the burst sound.
        return ZelanusBoss.SOUND_BROOD_HATCH;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    /** Top centre of the cluster. */
    public Vec3 top() {
        return position().add(0, getBbHeight(), 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate is re-checked while animating, so dying swaps the idle loop for the held
        // die pose.
        controllers.add(new AnimationController<>("base", 4, test -> test.setAndContinue(isDeadOrDying() ? DIE : IDLE)));
        // This controller plays only animations started by triggerAnim in hatch() and
        // hurtServer().
        AnimationController<BroodCluster> action = new AnimationController<>("action", 2, test -> PlayState.STOP);
        action.triggerableAnim("hatch", RawAnimation.begin().thenPlay("misc.hatch"));
        action.triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
        controllers.add(action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
