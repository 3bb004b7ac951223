/*
 * Runs a hovering fire creature whose server tick first counts down a synced rising timer, then
 * checks its calling Ifrit, and then either continues a flame breath or hovers and chooses between
 * a bite and a new breath. The rising value is synced so the client's base animation controller
 * can show the rise pose. hover serves both branches at different speeds. Damage is refused while
 * rising and from Ifrit, its doubles and other salamanders, and death is replaced by a 20-tick ash
 * dispersal in tickDeath.
 */
package com.pelvanor.tempest.boss.ifrit;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.boss.BossAdd;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A flying fire elemental that can be called by Ifrit. It rises, hovers
 * around its foe, breathes a cone of flame and bites up close, and
 * disperses once its Ifrit is gone.
 */
public class Salamander extends Monster implements GeoEntity, BossAdd {

    /**
     * Ticks left of the rise; rise sets it to 30, and customServerAiStep counts it down.
     */
    private static final EntityDataAccessor<Integer> RISING = SynchedEntityData.defineId(
            Salamander.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RISE = RawAnimation.begin().thenPlayAndHold("misc.rise");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    static final double BREATH_RANGE = 5.5D;
    /**
     * Cosine of the cone's 28° half-angle, about 0.883; a direction with a lower dot product
     * against the view lies outside the cone.
     */
    static final double BREATH_COS = Math.cos(Math.toRadians(28.0D));

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID boss;

    /**
     * The first breath can come 40 ticks after spawning; biteCd starts at 0, so a bite is
     * available at once.
     */
    private int breathCd = 40;
    private int biteCd;
    /**
     * -1 when not breathing; otherwise the number of ticks into the current breath.
     */
    private int breath = -1;

    public Salamander(EntityType<? extends Salamander> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RISING, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Nullable
    @Override
    public UUID bossUuid() {
        return this.boss;
    }

    @Override
    public void setBossUuid(@Nullable UUID boss) {
        this.boss = boss;
    }

    public void rise() {
        this.entityData.set(RISING, 30);
    }

    public boolean rising() {
        return this.entityData.get(RISING) > 0;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        int r = this.entityData.get(RISING);
        // While rising it is frozen, and the boss check, cooldowns and attacks are all skipped.
        if (r > 0) {
            this.entityData.set(RISING, r - 1);
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Disperse once the calling Ifrit is missing or dead.
        if (this.boss != null && this.tickCount % 20 == 0
                && (!(level.getEntity(this.boss) instanceof Ifrit ifrit) || !ifrit.isAlive())) {
            Vfx.at(level, Vfx.Kind.IFRIT_DISPERSE, this.position())
                    .entity(this).size(1.0D).param(1.0D).life(16).send();
            discard();
            return;
        }

        // Offset to tick 1 of each 95, with a life of 100, so each mantle overlaps the next.
        if (this.tickCount % 95 == 1) {
            Vfx.at(level, Vfx.Kind.IFRIT_MANTLE, this.position())
                    .entity(this).param(3.0D).life(100).send();
        }
        if (this.tickCount % 16 == 0) {
            this.playSound(IfritBoss.SOUND_SALAMANDER_FLAP, 0.7F, 0.9F + this.random.nextFloat() * 0.2F);
        }

        this.breathCd--;
        this.biteCd--;
        // Only players are chosen as foes, the nearest within 24 blocks.
        Player foe = level.getNearestPlayer(this, 24.0D);
        if (foe != null && !Ifrit.foeOf(this, foe)) foe = null;
        this.setTarget(foe);

        if (this.breath >= 0) {
            // Breathing: slow down and scorch foes inside the cone every 5 ticks.
            this.breath++;
            hover(level, foe, 0.04D);
            if (foe != null) this.getLookControl().setLookAt(foe, 15.0F, 40.0F);
            // Damage lands on breath ticks 15, 20, 25 and 30, four pulses in all.
            if (this.breath >= 15 && this.breath <= 30 && this.breath % 5 == 0) {
                Vec3 mouth = this.getEyePosition();
                Vec3 look = this.getViewVector(1.0F);
                // The inflated box is a coarse filter; the exact reach and cone tests follow.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        this.getBoundingBox().inflate(BREATH_RANGE), e -> Ifrit.foeOf(this, e))) {
                    Vec3 to = e.getBoundingBox().getCenter().subtract(mouth);
                    double len = to.length();
                    // The 0.001 floor avoids dividing by zero when a target's centre sits at the
                    // mouth.
                    if (len > BREATH_RANGE || len < 0.001D) continue;
                    if (to.scale(1.0D / len).dot(look) < BREATH_COS) continue;
                    Ifrit.scorch(level, this, e, 2.0F, 3.0F);
                }
            }
            // The breath ends at 36 ticks, matching the 36-tick life of its effect.
            if (this.breath >= 36) this.breath = -1;
            return;
        }

        hover(level, foe, 0.2D);
        if (foe == null) return;
        this.getLookControl().setLookAt(foe, 20.0F, 40.0F);
        double d = this.distanceTo(foe);
        // Bite takes priority: within 2.2 blocks it bites at most every 25 ticks; otherwise,
        // within 5.5, it may breathe.
        if (d < 2.2D && this.biteCd <= 0) {
            this.biteCd = 25;
            Ifrit.scorch(level, this, foe, 4.0F, 2.0F);
        } else if (d < BREATH_RANGE && this.breathCd <= 0) {
            this.breath = 0;
            // The 70–99 tick cooldown starts with the breath, so after the 36-tick breath the next
            // one waits at least 34 more ticks.
            this.breathCd = 70 + this.random.nextInt(30);
            triggerAnim("action", "breath");
            Vfx.at(level, Vfx.Kind.SALAMANDER_BREATH, this.getEyePosition())
                    .entity(this).size(BREATH_RANGE).life(36).send();
            this.playSound(IfritBoss.SOUND_SALAMANDER, 1.2F, 1.2F);
        }
    }

    private void hover(ServerLevel level, @Nullable Player foe, double speed) {
        Vec3 want;
        if (foe == null) {
            want = this.position().add(0.0D, Math.sin(this.tickCount * 0.1D) * 0.05D, 0.0D);
        } else {
            // Orbit angle advances 0.035 rad per tick, offset by id times 1.7 so several
            // salamanders spread out. The radius is 3.5 ± 1 and the height is 2.2 ± 0.8 above the
            // foe.
            double ang = this.tickCount * 0.035D + this.getId() * 1.7D;
            double rad = 3.5D + 1.0D * Math.sin(this.tickCount * 0.05D + this.getId());
            want = foe.position().add(Math.cos(ang) * rad,
                    2.2D + 0.8D * Math.sin(this.tickCount * 0.07D + this.getId()),
                    Math.sin(ang) * rad);
        }
        // Stay at least one block above the ground.
        double floor = Ifrit.ground(level, want).y;
        if (want.y < floor + 1.0D) want = new Vec3(want.x, floor + 1.0D, want.z);
        Vec3 to = want.subtract(this.position());
        double len = to.length();
        Vec3 v = len < 0.05D ? Vec3.ZERO : to.scale(Math.min(speed, len * 0.25D) / len);
        this.setDeltaMovement(this.getDeltaMovement().scale(0.6D).add(v.scale(0.4D)));
        // With no foe it faces its direction of travel; with a foe it faces the foe.
        if (v.lengthSqr() > 1.0E-4D && foe == null) {
            this.setYRot((float) Math.toDegrees(Math.atan2(-v.x, v.z)));
        }
        if (foe != null) {
            float yaw = (float) Math.toDegrees(Math.atan2(-(foe.getX() - this.getX()),
                    foe.getZ() - this.getZ()));
            this.setYRot(yaw);
            this.setYBodyRot(yaw);
        }
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Untouchable while rising, and immune to Ifrit, its doubles and
        // other salamanders.
        if (rising()) return false;
        if (source.getEntity() instanceof Ifrit || source.getEntity() instanceof IfritDouble
                || source.getEntity() instanceof Salamander) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death handling; effects and removal happen only on the server.
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
        if (this.deathTime == 1) {
            // Disperse in ash instead of dying in place.
            Vfx.at(level, Vfx.Kind.IFRIT_DISPERSE, this.position())
                    .entity(this).size(1.0D).param(1.0D).life(20).send();
        }
        if (this.deathTime >= 20) {
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return IfritBoss.SOUND_SALAMANDER;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return IfritBoss.SOUND_SALAMANDER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return IfritBoss.SOUND_SALAMANDER_HURT;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Called salamanders never despawn by distance.
        return this.boss == null && super.removeWhenFarAway(distance);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only whether a boss existed is saved, not its UUID.
        output.putBoolean("Called", this.boss != null);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Restoring a non-null boss keeps the despawn exemption and the every-20-ticks boss check
        // active.
        if (input.getBooleanOr("Called", false)) this.boss = new UUID(0L, 0L);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 4, this::base));
        controllers.add(new AnimationController<>("action", 2, test -> PlayState.STOP)
                .triggerableAnim("breath", RawAnimation.begin().thenPlay("attack.breath")));
    }

    private PlayState base(AnimationTest<Salamander> test) {
        // Dying takes priority over rising; otherwise walk plays above 0.02 blocks of horizontal
        // movement per tick.
        if (this.isDeadOrDying()) return test.setAndContinue(DIE);
        if (rising()) return test.setAndContinue(RISE);
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        return test.setAndContinue(dx * dx + dz * dz > 0.0004D ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
