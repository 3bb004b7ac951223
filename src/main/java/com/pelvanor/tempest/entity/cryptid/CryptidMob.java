package com.pelvanor.tempest.entity.cryptid;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.realm.other.Otherworld;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base class for cryptid mobs: a synced growth stage that scales size, health and damage, a timed move-set
 * with a wind-up and an impact tick, stage-scaled drops, and the [Fight] goal that drives the attacking.
 */
public abstract class CryptidMob extends Monster implements GeoEntity {

 private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(CryptidMob.class, EntityDataSerializers.INT);

 protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
 protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
 protected static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
 protected static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
 protected static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
 protected static final RawAnimation GROW = RawAnimation.begin().thenPlay("misc.grow");

 /**
  * Scale per growth stage.
  */
 public static final double[] SCALES = { 1.0, 1.4, 1.9 };

 /**
  * HEALTH and DAMAGE are indexed by stage just like SCALES, but MAX_STAGE comes from SCALES alone.
  * Both tables need at least as many entries as SCALES.
  */
 private static final double[] HEALTH = { 1.0, 1.8, 3.0 };
 private static final double[] DAMAGE = { 1.0, 1.35, 1.8 };

 public static final int MAX_STAGE = SCALES.length - 1;

 private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

 /**
  * One move of a move-set: the animation it plays, its length in ticks, and the tick on which its harm lands.
  */
 protected record Move(String anim, int length, int impact) {}

 private static final Identifier GRAVITY_ID = PelvanorTempest.id("cryptid_otherworld_gravity");

 private @Nullable Move move;
 private int moveAge;
 private int cooldown;
 private boolean forming;

 protected CryptidMob(EntityType<? extends CryptidMob> type, Level level) {
  super(type, level);
  this.xpReward = 8;
 }

 public abstract String look();

 protected abstract double bornHealth();

 protected abstract double bornDamage();

 protected abstract double walkBps();

 protected abstract double runBps();

 protected abstract Footsteps.Gait steps();

 // Step spacing follows the cryptid's gait.
 protected float nextStep() { return Footsteps.nextStep(this, steps()); }

 @Override
 protected void playStepSound(BlockPos pos, BlockState state) { Footsteps.play(this, steps(), state); }

 /**
  * The clamp keeps a stray synced value from indexing past the stage tables.
  */
 public int stage() { return Mth.clamp(this.entityData.get(STAGE), 0, MAX_STAGE); }

 public void setStage(int stage) {
  stage = Mth.clamp(stage, 0, MAX_STAGE);
  this.entityData.set(STAGE, stage);
  if (this.level().isClientSide()) return;
  final double baseHealth = this.bornHealth();
  final double baseDamage = this.bornDamage();
  final AttributeInstance s = this.getAttribute(Attributes.SCALE);
  final AttributeInstance h = this.getAttribute(Attributes.MAX_HEALTH);
  final AttributeInstance d = this.getAttribute(Attributes.ATTACK_DAMAGE);
  if (s != null) s.setBaseValue(SCALES[stage]);
  // Health and damage multiply the subclass's born values. For example, bornHealth 20 at stage 2
  // gives 20 × 3.0 = 60 max health.
  if (h != null) h.setBaseValue(baseHealth * HEALTH[stage]);
  if (d != null) d.setBaseValue(baseDamage * DAMAGE[stage]);
  // Lowering the stage shrinks max health, so current health is cut down to the new maximum.
  if (this.getHealth() > this.getMaxHealth()) this.setHealth(this.getMaxHealth());
 }

 /**
  * Grows the cryptid one stage and refills its health, with the grow animation, effect and sound.
  */
 public void feed(ServerLevel level) {
  if (this.stage() >= MAX_STAGE || !this.isAlive()) return;
  this.setStage(this.stage() + 1);
  // The refill comes after setStage, so it uses the new stage's larger maximum.
  this.setHealth(this.getMaxHealth());
  this.triggerAnim("attack", "grow");
  Vfx.at(level, Vfx.Kind.CRYPTID_MAGICULES, this.position())
   .entity(this).size(this.getBbWidth()).param(1.0).life(20).send();
  // The pitch uses the stage after growth: stage 1 gives 1.0 and stage 2 gives 0.85.
  this.playSound(Cryptids.GROW, 1.4F, 1.15F - 0.15F * this.stage());
 }

 @Override
 protected void defineSynchedData(SynchedEntityData.Builder builder) {
  super.defineSynchedData(builder);
  builder.define(STAGE, 0);
 }

 @Override
 protected void addAdditionalSaveData(ValueOutput output) {
  super.addAdditionalSaveData(output);
  output.putInt("Stage", this.stage());
 }

 @Override
 protected void readAdditionalSaveData(ValueInput input) {
  super.readAdditionalSaveData(input);
  this.setStage(input.getIntOr("Stage", 0));
 }

 @Override
 public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                     EntitySpawnReason reason, @Nullable SpawnGroupData data) {
  SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
  // Resetting to stage 0 applies the born health, damage and scale to a newly spawned mob.
  this.setStage(0);
  // only fresh spawns play the forming effect; loaded and dimension-travelling ones skip it
  if (reason != EntitySpawnReason.LOAD && reason != EntitySpawnReason.DIMENSION_TRAVEL) this.forming = true;
  return out;
 }

 /** Plays the forming effect and sound. */
 public void form(ServerLevel level) {
  Vfx.at(level, Vfx.Kind.CRYPTID_MAGICULES, this.position())
   .entity(this).size(this.getBbWidth()).param(0.0).life(22).send();
  this.playSound(Cryptids.FORM, 1.1F, 1.0F);
 }

 /**
  * True while a move is playing.
  */
 public boolean attacking() { return this.move != null; }

 public boolean busy() { return this.move != null || this.isDeadOrDying(); }

 public boolean ready() { return !this.busy() && this.cooldown <= 0; }

 protected void begin(Move m) {
  this.move = m;
  this.moveAge = 0;
  this.triggerAnim("attack", m.anim());
  // Navigation stops so the mob stays put through the wind-up.
  this.getNavigation().stop();
  Tells.begin(this, m.anim(), m.impact());
 }

 /**
  * Names of this cryptid's moves.
  */
 public abstract String[] moves();

 /**
  * Runs the named move against the given target.
  */
 public abstract void testMove(String name, LivingEntity target);

 // Whether the last attacker hit within the given number of ticks.
 protected boolean hurtWithin(int ticks) {
  // This is true only if an attacker is recorded and its last hit came at most ticks ago.
  return this.getLastHurtByMob() != null && this.tickCount - this.getLastHurtByMobTimestamp() <= ticks;
 }

 /**
  * Harmable living entities within r blocks horizontally and one block vertically.
  */
 protected List<LivingEntity> near(double r) {
  // The box grows by r on X and Z and by 1 on Y around the mob's own bounds.
  return this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(r, 1.0, r), this::harmable);
 }

 /**
  * Picks a move for a target within reach, or null for none.
  */
 protected abstract @Nullable Move close(LivingEntity target, double gap);

 /**
  * Picks a move for a target beyond reach, or null for none.
  */
 protected abstract @Nullable Move far(LivingEntity target, double gap);

 /** Called on the move's impact tick. */
 protected abstract void impact(ServerLevel level, Move move, @Nullable LivingEntity target);

 /** Called every tick of a move; does nothing by default. */
 protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {}

 protected int interval() { return 10; }

 /**
  * Melee reach in blocks, growing with scale.
  */
 protected double reach() { return 0.9 * this.getScale(); }

 /**
  * Edge-to-edge gap to the target: center distance minus both half-widths, clamped at zero, then judged by
  * [Reach].
  */
 public double gap(LivingEntity t) {
  // For example, a centre distance of 3.0 with widths 1.4 and 0.6 leaves an edge gap of 3.0 − 1.0
  // = 2.0 before Reach adjusts it.
  return Reach.gap(this, t, Math.max(0.0, this.distanceTo(t) - (this.getBbWidth() + t.getBbWidth()) * 0.5), this.reach());
 }

 // In melee range when the edge gap is within reach plus a little slack, or when vanilla says so.
 @Override
 public boolean isWithinMeleeAttackRange(LivingEntity t) {
  // At scale 1.9, reach is 1.71, so the slack makes anything up to a gap of 2.01 count as in
  // range.
  return this.gap(t) <= this.reach() + 0.3 || super.isWithinMeleeAttackRange(t);
 }

 /**
  * Alive, not itself, and not a creative or spectator player. A mob of the same type counts only when it is
  * the current target.
  */
 protected boolean harmable(LivingEntity e) {
  if (e == this || !e.isAlive() || e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
  // Same-type mobs other than the current target are excluded, so area moves spare the mob's kin.
  return e.getType() != this.getType() || e == this.getTarget();
 }

 /**
  * Hurts the target with a mob attack and, on a hit, pushes it away from the mob.
  */
 protected boolean strike(ServerLevel level, LivingEntity t, float amount, double shove, double up) {
  final boolean hit = t.hurtServer(level, this.damageSources().mobAttack(this), amount);
  if (hit && (shove > 0.0 || up > 0.0)) push(t, this.position(), shove, up);
  return hit;
 }

 /** Pushes a body horizontally away from a point, plus an upward push. */
 protected static void push(LivingEntity e, Vec3 from, double strength, double up) {
  Vec3 away = new Vec3(e.getX() - from.x, 0.0, e.getZ() - from.z);
  // When the body is within 0.01 blocks horizontally of the point, it gets only the upward push,
  // which avoids normalizing a near-zero vector.
  away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(strength);
  e.push(away.x, up, away.z);
  e.needsSync = true;
  // A player's motion is driven by its own client, so the new velocity must be sent to that player
  // as well.
  if (e instanceof Player p) p.syncVelocity = true;
 }

 /** Turns yaw, body and head to face the target. */
 public void face(Entity t) {
  final double dx = t.getX() - this.getX();
  final double dz = t.getZ() - this.getZ();
  // Minecraft yaw 0 faces +Z. A target straight along +X gives −90°.
  final float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
  this.setYRot(yaw);
  this.setYBodyRot(yaw);
  this.setYHeadRot(yaw);
 }

 /**
  * Leaps toward a point. Horizontal speed grows with the distance, capped at most, scaled by the local gravity
  * share.
  */
 protected void leapAt(Vec3 at, double up, double most) {
  final Vec3 to = at.subtract(this.position()).multiply(1.0, 0.0, 1.0);
  final double d = Math.min(most, to.length());
  final Vec3 v = to.lengthSqr() < 1.0E-4 ? Vec3.ZERO
   : to.normalize().scale(0.18 + d * 0.11 * this.gravityShare());
  this.setDeltaMovement(v.x, up, v.z);
  this.needsSync = true;
 }

 /**
  * The gravity share at the mob's position in the Otherworld, 1.0 anywhere else.
  */
 protected double gravityShare() {
  return Otherworld.is(this.level()) ? Otherworld.gravityShare(this.level(), this.blockPosition()) : 1.0;
 }

 @Override
 protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
  super.actuallyHurt(level, source, amount);
  if (this.isAlive()) this.triggerAnim("hurt", "hurt");
 }

 // Takes half the usual fall damage.
 @Override
 public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
  return super.causeFallDamage(fallDistance, multiplier * 0.5F, source);
 }

 // Drop items: pelts scale with stage, a stone drops when killed by a player. Nothing drops at stage 0.
 protected abstract Item pelt();

 protected abstract Item stone();

 @Override
 protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
  super.dropCustomDeathLoot(level, source, killedByPlayer);
  final int s = this.stage();
  if (s <= 0) return;
  // Pelt count is s plus a random 0..s. Stage 1 drops 1–2 pelts, and stage 2 drops 2–4.
  this.spawnAtLocation(level, new ItemStack(this.pelt(), s + this.random.nextInt(s + 1)));
  // Exactly one stone drops per player kill, and only from stage 1 up.
  if (killedByPlayer) this.spawnAtLocation(level, new ItemStack(this.stone()));
 }

 /** Ticks the body lingers after death before dissolving. */
 protected int deathTicks() { return 24; }

 @Override
 protected void tickDeath() {
  this.deathTime++;
  // deathTime advances on both sides so the death animation can run. Only the server removes the
  // body.
  if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
  // This replaces the vanilla removal timing with deathTicks().
  if (this.deathTime >= this.deathTicks()) {
   Vfx.at(level, Vfx.Kind.CRYPTID_MAGICULES, this.position())
    .size(this.getBbWidth()).param(2.0).life(24).send();
   this.remove(RemovalReason.KILLED);
  }
 }

 @Override
 public void aiStep() {
  super.aiStep();
  if (!(this.level() instanceof ServerLevel level)) return;
  if (this.move != null && !this.isDeadOrDying()) {
   this.moveAge++;
   this.during(level, this.move, this.moveAge, this.getTarget());
   // The impact fires only on the tick where moveAge equals impact. moveAge is 1 on the first
   // counted tick, so an impact of 0, or one past the move's length, never fires.
   if (this.move != null && this.moveAge == this.move.impact()) this.impact(level, this.move, this.getTarget());
   if (this.move != null && this.moveAge >= this.move.length()) {
    this.move = null;
    // The cooldown starts only when a move ends, and it counts down only while no move plays. With
    // the default interval of 10, ready() turns true 10 ticks after a move finishes.
    this.cooldown = this.interval();
   }
  } else if (this.cooldown > 0) this.cooldown--;
  if (!this.isAlive()) return;
  // the forming effect plays once, shortly after a fresh spawn
  if (this.forming && this.tickCount >= 2) { this.forming = false; this.form(level); }
  // every 10 ticks, match the gravity modifier to the Otherworld's share, and drop it outside the Otherworld
  if (this.tickCount % 10 == 0) {
   final AttributeInstance g = this.getAttribute(Attributes.GRAVITY);
   if (g != null) {
    if (Otherworld.is(level)) {
     final double share = Otherworld.gravityShare(level, this.blockPosition());
     final AttributeModifier have = g.getModifier(GRAVITY_ID);
     // ADD_MULTIPLIED_TOTAL with share − 1 scales gravity by the share. A share of 0.4 gives an
     // amount of −0.6, so gravity becomes ×0.4. The modifier is rewritten only when the share
     // moves by more than 0.01.
     if (have == null || Math.abs(have.amount() - (share - 1.0)) > 0.01)
      g.addOrUpdateTransientModifier(new AttributeModifier(GRAVITY_ID, share - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    } else if (g.hasModifier(GRAVITY_ID)) g.removeModifier(GRAVITY_ID);
   }
  }
 }

 /** Registers the move animations on the "attack" controller. */
 protected abstract void attackAnims(AnimationController<CryptidMob> controller);

 @Override
 public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
  controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
  // This controller returns STOP on its own, so it plays only triggered animations: the moves and
  // grow.
  final AnimationController<CryptidMob> attack = new AnimationController<>("attack", 2, test -> PlayState.STOP);
  this.attackAnims(attack);
  attack.triggerableAnim("grow", GROW);
  controllers.add(attack);
  controllers.add(new AnimationController<>("hurt", 0, test -> PlayState.STOP)
   .triggerableAnim("hurt", HURT));
 }

 protected PlayState baseAnimation(AnimationTest<CryptidMob> test) {
  if (this.isDeadOrDying()) {
   test.setControllerSpeed(1.0F);
   return test.setAndContinue(DIE);
  }
  final double dx = this.getX() - this.xo;
  final double dz = this.getZ() - this.zo;
  // speed in blocks per second relative to scale; turning in place counts as movement too
  double bps = Math.sqrt(dx * dx + dz * dz) * 20.0 / Math.max(0.1, this.getScale());
  bps = Math.max(bps, Turning.turnBps(this));
  if (bps > 0.3) {
   // The run animation takes over above 1.6 × walkBps. Playback speed is then matched to the
   // nearer gait and clamped.
   final boolean fast = bps > this.walkBps() * 1.6;
   test.setControllerSpeed((float) (fast ? Mth.clamp(bps / this.runBps(), 0.45, 2.0) : Mth.clamp(bps / this.walkBps(), 0.5, 2.2)));
   return test.setAndContinue(fast ? RUN : WALK);
  }
  test.setControllerSpeed(1.0F);
  return test.setAndContinue(IDLE);
 }

 @Override
 public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

 @Override
 public float getVoicePitch() { return super.getVoicePitch() * (float) (1.0 / Math.sqrt(this.getScale())); }

 @Override
 public int getAmbientSoundInterval() { return 200; }

 @Override
 protected abstract @Nullable SoundEvent getAmbientSound();

 @Override
 protected void registerGoals() {
  this.goalSelector.addGoal(0, new FloatGoal(this));
  this.goalSelector.addGoal(1, new Fight(this));
  this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
  this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
  this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
  this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
  this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
  // also hunts cryptids of other types
  this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, CryptidMob.class, 20, true, false,
   (e, level) -> e.getType() != this.getType()));
 }

 static final class Fight extends Goal {
  private final CryptidMob mob;
  private int repath;

  Fight(CryptidMob mob) {
   this.mob = mob;
   this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
  }

  @Override
  public boolean canUse() {
   final LivingEntity t = this.mob.getTarget();
   return t != null && t.isAlive() && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
  }

  @Override
  public boolean canContinueToUse() { return this.mob.busy() || (this.canUse() && this.mob.distanceToSqr(this.mob.getTarget()) < 1600.0); }

  @Override
  public boolean requiresUpdateEveryTick() { return true; }

  @Override
  public void start() {
   this.mob.setAggressive(true);
   this.repath = 0;
  }

  @Override
  public void stop() {
   this.mob.getNavigation().stop();
   this.mob.setAggressive(false);
  }

  @Override
  public void tick() {
   final LivingEntity t = this.mob.getTarget();
   if (t == null) return;
   // While a move plays, this goal neither turns the mob nor changes its path.
   if (this.mob.busy()) return; // leave the mob alone while a move plays
   this.mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
   final double gap = this.mob.gap(t);
   // a move only starts with the target in sight
   final boolean sees = this.mob.hasLineOfSight(t);
   if (sees && this.mob.ready()) {
    // Choosing between close and far uses bare reach, without the 0.3 slack that
    // isWithinMeleeAttackRange allows.
    final Move m = gap <= this.mob.reach() ? this.mob.close(t, gap)
     : this.mob.far(t, gap);
    if (m != null) {
     this.mob.face(t);
     this.mob.begin(m);
     return;
    }
   }
   // re-path every 6 to 11 ticks or when the path ends; stop once close enough
   if (--this.repath <= 0 || this.mob.getNavigation().isDone()) {
    // The next re-path comes after 6 to 11 ticks.
    this.repath = 6 + this.mob.getRandom().nextInt(6);
    // The mob stops moving once the edge gap is 0.4 blocks or less.
    if (gap > 0.4) this.mob.getNavigation().moveTo(t, 1.25);
    else this.mob.getNavigation().stop();
   }
  }
 }
}
