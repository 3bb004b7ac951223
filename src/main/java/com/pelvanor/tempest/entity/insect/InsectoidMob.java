package com.pelvanor.tempest.entity.insect;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.entity.npc.VillageNpc;
import com.pelvanor.tempest.skill.SkillDamageSource;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The shared insectoid base: a GeckoLib-animated {@link Monster} with a synced look variant, a self-incarnation
 * tremor on natural/spawner spawns, the shared goal set (float, {@link BeastKit.StrikeGoal strikes}, stroll,
 * gaze, and targeting), magic mitigation, footsteps, and the base/action animation controllers. Each species
 * supplies its looks, strikes, sounds, gait and triggerable actions.
 */
public abstract class InsectoidMob extends Monster implements GeoEntity {

    /** Ticks of self-incarnation tremor. */
    public static final int FORM_TICKS = 30;

    /**
     * The look index, synced to clients. The stored value is clamped again on every read and
     * write.
     */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(InsectoidMob.class, EntityDataSerializers.INT);

    // -- animation clip names shared by every insectoid (per-species attacks are triggerable, declared by `actions`)
    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    protected static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    protected static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Scheduled contacts run only on the server, ticked from tick.
     */
    protected final BeastKit.Show show = new BeastKit.Show();
    protected int forming;   // tremor countdown: movement stopped until 0

    protected InsectoidMob(EntityType<? extends InsectoidMob> type, Level level) {
        super(type, level);
    }

    // ---- species contract ---------------------------------------------------------------------------
    /** The species' look names (first = base look), indexed by the synced look value. */
    public abstract String[] looks();

    /** Multiplier applied to magic damage taken, in {@link #hurtServer}. */
    public abstract float magicTaken();

    /** The species' tint colour for the incarnation effect. */
    public abstract int ciliaRgb();

    /** The species' melee strike goal, with its own {@link BeastKit.Striker}. */
    protected abstract BeastKit.StrikeGoal<? extends InsectoidMob> strikes();

    // ---- species sound contract ---------------------------------------------------------------------
    protected abstract SoundEvent ambient();
    protected abstract SoundEvent hurt();
    protected abstract SoundEvent death();

    // ---- species stepping contract ------------------------------------------------------------------
    /** The species' {@link Footsteps.Gait} (walk and run cadence). */
    protected abstract Footsteps.Gait steps();

    // ---- animation contract -------------------------------------------------------------------------
    protected abstract void actions(AnimationController<InsectoidMob> action);

    /** Perform a named per-species action on the server. */
    public abstract void perform(String action);

    // ---- look variant -------------------------------------------------------------------------------
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saved as the raw synced value, and clamped again on load.
        output.putInt("Look", this.entityData.get(LOOK));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key loads as the base look.
        this.setLook(input.getIntOr("Look", 0));
    }

    public String look() {
        var l = this.looks();
        // The read is clamped too, so an out-of-range synced value shows the last look instead of
        // throwing.
        return l[Mth.clamp(this.entityData.get(LOOK), 0, l.length - 1)];
    }

    public void setLook(int look) {
        // With two looks, 5 becomes 1 and -1 becomes 0.
        this.entityData.set(LOOK, Mth.clamp(look, 0, this.looks().length - 1));
    }

    public void setLook(String name) {
        var l = this.looks();
        // An unknown name leaves the look unchanged, and if names repeat the last match wins.
        for (int i = 0; i < l.length; i++)
            if (l[i].equals(name)) this.setLook(i);
    }

    // ---- self-incarnation ---------------------------------------------------------------------------
    /** A 1-in-4 chance of the second look, then (for a natural/spawner spawn only) the tremor. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // A species with a single look clamps the 1 back to 0.
        this.setLook(this.random.nextInt(4) == 0 ? 1 : 0);
        // Self-incarnate on a NATURAL/SPAWNER world spawn only, not on a spawn-egg or command.
        if (reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.SPAWNER)
            this.selfIncarnate(level.getLevel());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** Start the incarnation tremor and send its effect. */
    public void selfIncarnate(ServerLevel level) {
        // The strike picker and aiStep both read this countdown, so the mob neither moves nor
        // strikes for 30 ticks.
        this.forming = FORM_TICKS;
        Vfx.at(level, Vfx.Kind.INSECT_FORM, this.position())
                .size(this.getBbHeight()).color(this.ciliaRgb()).life(FORM_TICKS).send();
    }

    public boolean forming() { return forming > 0; }

    // ---- AI -----------------------------------------------------------------------------------------
    /** Register the goals: float, {@link BeastKit.StrikeGoal strikes}, stroll and gaze, plus the targeting. */
    @Override
    protected void registerGoals() {
        // A lower number means higher priority, so floating always runs before strikes, and
        // strikes before strolling or gazing.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, this.strikes());
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Fight back when hurt (never against other insectoids), then go after nearby players.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, InsectoidMob.class));
        // A player target must be in line of sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Also hunt anything tagged as an insectoid foe, and village NPCs.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                (target, level) -> target.typeHolder().is(Insectoids.FOES) || target instanceof VillageNpc));
    }

    @Override
    public void aiStep() {
        // This runs before super.aiStep so the stop and the zeroed horizontal speed hold through
        // this tick's movement. Vertical speed is kept so the mob still falls.
        if (forming > 0 && !this.level().isClientSide()) { forming--; this.getNavigation().stop(); this.setDeltaMovement(this.getDeltaMovement().multiply(0, 1, 0)); }
        super.aiStep();
    }

    /** Tick the scheduled show actions on the server. */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide()) show.tick();
    }

    // ---- combat -------------------------------------------------------------------------------------
    /** Damage a contacted entity through {@link Guard#hit}. */
    protected boolean hit(ServerLevel level, LivingEntity target, float mult) {
        return hit(level, target, mult, null);
    }

    /** {@link #hit(ServerLevel, LivingEntity, float)} plus an {@code onLand} action passed on to {@link Guard#hit}. */
    protected boolean hit(ServerLevel level, LivingEntity target, float mult, @Nullable Consumer<LivingEntity> onLand) {
        return Guard.hit(this, target, mult, onLand);
    }

    /** How far the melee strike reaches; species with a wider strike override this. Also used by
     *  {@link #isWithinMeleeAttackRange}. */
    protected double meleeReach() { return 1.5; }

    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        // Either the gap test with 0.5 slack or the vanilla test is enough to count as in range.
        return BeastKit.StrikeGoal.gap(this, target) <= meleeReach() + 0.5 || super.isWithinMeleeAttackRange(target);
    }

    /** A point {@code reach} beyond the front of the bounding box, raised by {@code up}. */
    protected Vec3 front(double reach, double up) {
        Vec3 f = Vec3.directionFromRotation(0f, this.getYRot());
        // Facing ignores pitch. A box 2 wide with a reach of 1 gives a point 2 blocks from centre.
        return this.position().add(f.scale(this.getBbWidth() * 0.5 + reach)).add(0, up, 0);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Skill damage and damage types tagged witch-resistant count as magic.
        boolean magic = source instanceof SkillDamageSource || source.is(DamageTypeTags.WITCH_RESISTANT_TO);
        if (magic) amount *= magicTaken();
        return super.hurtServer(level, source, amount);
    }

    /** Never attack another insectoid. */
    @Override
    public boolean canAttack(LivingEntity target) {
        return !(target instanceof InsectoidMob) && super.canAttack(target);
    }

    // ---- sounds -------------------------------------------------------------------------------------
    @Override protected @Nullable SoundEvent getAmbientSound() { return ambient(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return hurt(); }
    @Override protected @Nullable SoundEvent getDeathSound() { return death(); }
    // 160 ticks (~8s) between ambient sounds.
    @Override public int getAmbientSoundInterval() { return 160; }

    /** Next footfall distance off the species' {@link #steps()} cadence. */
    protected float nextStep() { return Footsteps.nextStep(this, steps()); }

    /** Play the species' footfall for the block stepped on. */
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, steps(), state);
    }

    /** Play the hurt animation when a hit is survived. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Only when the hit is survived, so a killing blow never plays the hurt clip over the
        // death.
        if (this.isAlive()) this.triggerAnim("action", "hurt");
    }

    /** Death is handled by {@link BeastKit#quietDeath}. */
    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 32, 0x9A86C8);
    }

    // ---- animation ----------------------------------------------------------------------------------
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 4, test -> {
            test.setControllerSpeed(1.0f);
            // Death overrides locomotion and holds on the last frame.
            if (this.isDeadOrDying()) return test.setAndContinue(DIE);
            // Idle/walk/run off the species' walk and run pace; the walk/run switch sits at their midpoint.
            return BeastKit.gait(test, this, IDLE, WALK, RUN, walkBps(), runBps(), (walkBps() + runBps()) * 0.5);
        }));
        // Returning STOP means this controller plays only triggered clips, and with a transition
        // of 0 they cut in at once.
        AnimationController<InsectoidMob> action = new AnimationController<InsectoidMob>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"))
                .triggerableAnim("threat", RawAnimation.begin().thenPlay("misc.threat"));
        // Species clips must be registered before the controller is added.
        this.actions(action);
        controllers.add(action);
    }

    /** The species' walk / run pace in blocks per second, used by the locomotion animation. */
    protected abstract double walkBps();
    protected abstract double runBps();

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
