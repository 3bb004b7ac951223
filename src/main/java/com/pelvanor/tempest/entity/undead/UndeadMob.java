package com.pelvanor.tempest.entity.undead;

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
import com.pelvanor.tempest.entity.MoveBolts;
import com.pelvanor.tempest.entity.MoveDrive;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared base of the undead mobs: a synced look variant, a rise-from-the-ground spawn, a
 * blow lifecycle (anim, impact tick, cooldown), sunlight burning, a timed death crumble,
 * extra look loot and a geckolib locomotion controller. Subclasses supply their looks,
 * their attacks and their animation speeds.
 */
public abstract class UndeadMob extends Monster implements GeoEntity {

	private static final EntityDataAccessor<Integer> LOOK = 
			SynchedEntityData.defineId(UndeadMob.class, EntityDataSerializers.INT);
	/**
	 * -1 when not rising; otherwise the ticks elapsed in the rise, 0 up to riseTicks() - 1.
	 */
	private static final EntityDataAccessor<Integer> RISING = 
			SynchedEntityData.defineId(UndeadMob.class, EntityDataSerializers.INT);

	protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
	protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
	protected static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
	protected static final RawAnimation RISE = RawAnimation.begin().thenPlayAndHold("misc.rise");
	protected static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
	protected static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	private @Nullable Blow blow;
	private int blowAge;
	private int cooldown;
	private int sunTicks;
	/** State for code-driven moves, ticked every server tick while alive. */
	protected final MoveDrive drive = new MoveDrive();
	protected final MoveBolts bolts = new MoveBolts(this, this::harmable);

	private final List<Later> laters = new ArrayList<>();

	private record Later(int due, Runnable run) {}

	/** Runs {@code run} once after {@code ticks} server ticks (at least one), while alive. */
	protected void later(int ticks, Runnable run) {
		// A delay of zero or less counts as one tick, so nothing runs in the tick it was queued.
		// Entries still pending at death are never run.
		laters.add(new Later(tickCount + Math.max(1, ticks), run));
	}

	/** A declared move: its anim, its length, and the age it lands (the hit/fire beat). */
	protected record Blow(String anim, int length, int impact) {
	}

	protected UndeadMob(EntityType<? extends UndeadMob> type, Level level) {
		super(type, level);
		this.xpReward = 5;
	}

	//region look

	/** This mob's look names; the index is the synced look id. */
	protected abstract String[] looks();

	public int lookId() {
		// Clamped so an out-of-range synced value still indexes looks(), which must not be empty.
		return Mth.clamp(this.entityData.get(LOOK), 0, this.looks().length - 1);
	}

	public String look() {
		return this.looks()[this.lookId()];
	}

	public void setLook(int id) {
		this.entityData.set(LOOK, Mth.clamp(id, 0, this.looks().length - 1));
	}

	public void setLook(String name) {
		String[] all = this.looks();
		for (int i = 0; i < all.length; i++) {
			// There is no break, so with duplicate names the last match wins. An unknown name
			// leaves the look unchanged.
			if (all[i].equals(name)) this.setLook(i);
		}
	}

	/** Chooses a look id for the spawn position, called once at spawn finalize. */
	protected abstract int pickLook(ServerLevelAccessor level, BlockPos pos);

	//endregion

	//region lifecycle: synced data + state

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(LOOK, 0);
		builder.define(RISING, -1);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		// Saved by name, not index, so reordering looks() keeps saved mobs' looks.
		output.putString("Look", this.look());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// A missing key gives the first look.
		this.setLook(input.getStringOr("Look", this.looks()[0]));
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			EntitySpawnReason reason, @Nullable SpawnGroupData data) {
		this.setLook(this.pickLook(level, this.blockPosition()));
		// Only these spawn reasons rise out of the ground; others spawn standing. A riseTicks() of
		// 0 or less turns the rise off.
		if (this.riseTicks() > 0 && (
				reason == EntitySpawnReason.NATURAL
				|| reason == EntitySpawnReason.SPAWN_ITEM_USE
				|| reason == EntitySpawnReason.SPAWNER
				|| reason == EntitySpawnReason.REINFORCEMENT)) {
			this.startRise();
		}
		return super.finalizeSpawn(level, difficulty, reason, data);
	}

	protected int riseTicks() {
		return 30;
	}

	public boolean rising() {
		return this.entityData.get(RISING) >= 0;
	}

	public void startRise() {
		this.entityData.set(RISING, 0);
		if (this.level() instanceof ServerLevel sl) {
			Vfx.at(sl, Vfx.Kind.UNDEAD_RISE, this.position())
					.entity(this).size(this.getBbWidth() * 1.6).life(this.riseTicks() + 6).send();
		}
	}

	public boolean attacking() {
		return this.blow != null;
	}

	public boolean busy() {
		return this.rising() || this.attacking() || this.isDeadOrDying();
	}

	public boolean readyToAttack() {
		return !this.busy() && this.cooldown <= 0;
	}

	//endregion

	//region blow

	protected void begin(Blow b) {
		this.blow = b;
		// Age is raised before during() and the impact check, so the first blow tick sees age 1.
		// An impact of 0 or beyond the length never fires. With Blow("x", 20, 8), the hit lands on
		// the 8th tick and the blow ends on the 20th, starting the cooldown.
		this.blowAge = 0;
		this.triggerAnim("attack", b.anim());
		this.getNavigation().stop();
		//announce the coming blow and the tick it lands on
		Tells.begin(this, b.anim(), b.impact());
	}

	/** The anim of the blow in progress, or null between blows. */
	public @Nullable String currentMove() {
		return this.blow == null ? null : this.blow.anim();
	}

	/** Called every server tick of a blow, before its impact check. Does nothing by default. */
	protected void during(Blow b, int age, @Nullable LivingEntity target) {
	}

	//endregion

	//region moves

	/** Launches a named move directly. Returns false if the move is unknown; by default
	 *  every move is. */
	public boolean perform(String move, @Nullable LivingEntity target) {
		return false;
	}

	protected boolean harmable(LivingEntity e) {
		return e != this && e.isAlive() && !(e instanceof UndeadMob)
				&& !(e instanceof Player p
						&& (p.isCreative() || p.isSpectator()));
	}

	//endregion

	//region combat ai

	public abstract void startAttack(LivingEntity target);

	protected abstract void impact(Blow blow, @Nullable LivingEntity target);

	protected int attackInterval() {
		return 14;
	}

	/** Whether the target is close enough to strike. Uses Reach's measurement when it applies
	 *  to this mob, otherwise a flat horizontal distance between the two bodies plus reach. */
	public boolean inReach(LivingEntity target, double reach) {
		if (Reach.measuredMelee(this))
			return Reach.inReach(this, target);
		// Both half-widths plus reach are measured horizontally, using this mob's own Y. Height is
		// a separate gate. Widths 0.6 and 0.6 with reach 1.0 give r = 1.6: in reach within 1.6
		// blocks across and under 2.2 blocks up or down.
		double r = this.getBbWidth() / 2.0F + target.getBbWidth() / 2.0F + reach;
		double dy = Math.abs(target.getY() - this.getY());
		return dy < 2.2 && this.distanceToSqr(target.getX(), this.getY(), target.getZ()) <= r * r;
	}

	/** Damage everything in a horizontal cone ahead. Returns how many were struck. */
	protected int hitInFront(ServerLevel level, double radius, double halfAngle, float damage) {
		// Built from yaw alone, so the cone is flat and ignores pitch.
		Vec3 look = Vec3.directionFromRotation(0, this.getYRot());
		int hits = 0;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				this.getBoundingBox().inflate(radius, 1.5, radius),
				e -> e != this && e.isAlive() && !(e instanceof UndeadMob)
						&& !(e instanceof Player p
								&& (p.isCreative() || p.isSpectator())))) {
			Vec3 to = e.position().subtract(this.position()).multiply(1, 0, 1);
			double d = to.length();
			// A target counts if any part of its width reaches the radius.
			if (d > radius + e.getBbWidth() / 2.0F) continue;
			// Within 0.4 blocks the target counts as ahead whatever its angle, since the direction
			// to a near-overlapping body is unreliable.
			if (d > 0.4) {
				// Clamped so rounding past ±1 cannot make acos return NaN.
				double ang = Math.toDegrees(Math.acos(Mth.clamp(to.normalize().dot(look), -1, 1)));
				if (ang > halfAngle) continue;
			}
			if (e.hurtServer(level, this.damageSources().mobAttack(this), damage)) hits++;
		}
		return hits;
	}

	//endregion

	//region daylight burning

	/** Server-side sky check: dry, where monsters burn, bright enough and open to the sky
	 *  at eye height. */
	public boolean inSunlight() {
		Level level = this.level();
		if (level.isClientSide() || this.isInWaterOrRain()) return false;
		if (!level.environmentAttributes().getValue(
				EnvironmentAttributes.MONSTERS_BURN, this.position()))
			return false;
		if (this.getLightLevelDependentMagicValue() <= 0.5F) return false;
		return level.canSeeSky(BlockPos.containing(
				this.getX(), this.getEyeY(), this.getZ()));
	}

	/** Health lost per sear; a sear happens once a second after the first second in the sun. */
	protected float sunDamage() {
		return 1.0F;
	}

	private void sunStep(ServerLevel level) {
		if (!this.inSunlight()) {
			this.sunTicks = 0;
			return;
		}
		// Post-increment: a pulse fires when the counter is 0, 20, 40… before the step. The first
		// pulse, one tick into the sun, only shows the effect and sound. Searing starts 20 ticks
		// later. Leaving the sun resets the count.
		if (this.sunTicks++ % 20 != 0) return;
		Vfx.at(level, Vfx.Kind.UNDEAD_SEAR, this.position())
				.entity(this).size(this.getBbHeight())
				.param(this instanceof Ghost ? 1.0 : 0.0).life(22).send();
		this.playSound(Undead.SEAR, 0.6F, 0.9F + 0.2F * this.random.nextFloat());
		if (this.sunTicks > 1) this.sear(level);
	}

	/** Takes health directly (skipping armor), records it with the sunlight source, and
	 *  kills with that source when nothing is left. */
	private void sear(ServerLevel level) {
		// Sets health directly, bypassing hurt, armor and the hurt anim. The damage is still
		// recorded so the kill is credited to sunlight.
		if (this.isInvulnerable()) return;
		DamageSource sun = level.damageSources().source(Undead.SUNLIGHT);
		float left = this.getHealth() - this.sunDamage();
		if (left > 0) {
			this.setHealth(left);
			this.getCombatTracker().recordDamage(sun, this.sunDamage());
		} else {
			this.setHealth(0);
			this.die(sun);
		}
	}

	//endregion

	@Override
	public void aiStep() {
		super.aiStep();
		if (!(this.level() instanceof ServerLevel level)) return;

		int r = this.entityData.get(RISING);
		if (r >= 0) {
			this.getNavigation().stop();
			this.setDeltaMovement(this.getDeltaMovement().multiply(0, 1, 0));
			// With the default 30 the count runs 0..29 and is cleared on the 30th server tick.
			// Vertical motion is kept so gravity still applies.
			this.entityData.set(RISING, r + 1 >= this.riseTicks() ? -1 : r + 1);
		}

		// Blows freeze while dying. The cooldown only counts down between blows.
		if (this.blow != null && !this.isDeadOrDying()) {
			this.blowAge++;
			Blow b = this.blow;
			this.during(b, this.blowAge, this.getTarget());
			// The identity check skips the impact when during() has begun a different blow; the
			// length check below then reads the new blow, whose age begin() reset to 0.
			if (this.blow == b && this.blowAge == b.impact()) this.impact(b, this.getTarget());
			if (this.blow != null && this.blowAge >= this.blow.length()) {
				this.blow = null;
				this.cooldown = this.attackInterval();
			}
		} else if (this.cooldown > 0) {
			this.cooldown--;
		}

		if (this.isAlive()) {
			this.drive.tick(this);
			this.bolts.tick(level);
			if (!this.laters.isEmpty()) {
				List<Later> due = new ArrayList<>();
				// Due entries are gathered first and run after removal, so a callback that calls
				// later() does not change the list mid-pass. Its new entry waits at least one
				// tick.
				this.laters.removeIf(l -> l.due() <= this.tickCount && due.add(l));
				for (Later l : due) l.run().run();
			}
			this.sunStep(level);
		} else {
			this.bolts.clear(level);
		}
	}

	@Override
	protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
		super.actuallyHurt(level, source, amount);
		// Only while alive, so a killing hit leaves the die anim alone.
		if (this.isAlive()) this.triggerAnim("hurt", "hurt");
	}

	//region death: timed crumble, then removal

	protected int deathTicks() {
		return 32;
	}

	/** Color of the crumble effect. */
	protected abstract int crumbleColor();

	@Override
	protected void tickDeath() {
		this.deathTime++;
		// deathTime advances on both sides, but removal happens only on the server. The removed
		// check stops a second crumble.
		if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;

		if (this.deathTime >= this.deathTicks()) {
			Vfx.at(level, Vfx.Kind.UNDEAD_CRUMBLE, this.position())
					.entity(this).size(this.getBbHeight()).param(this.crumbleKind())
					.color(this.crumbleColor()).life(26).send();
			this.remove(Entity.RemovalReason.KILLED);
		}
	}

	protected abstract int crumbleKind();

	//endregion

	//region loot

	/** An extra loot table for the current look, dropped in addition to the regular one.
	 *  None by default. */
	protected Optional<ResourceKey<LootTable>>
			lookLoot() {
		return Optional.empty();
	}

	protected static ResourceKey<LootTable>
			loot(String path) {
		return ResourceKey.create(
				Registries.LOOT_TABLE,
				PelvanorTempest.id(path));
	}

	@Override
	protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
		super.dropFromLootTable(level, source, playerKill);
		// The look table is rolled with the same source and kill flag, in addition to the regular
		// drop.
		this.lookLoot().ifPresent(key -> this.dropFromLootTable(level, source, playerKill, key));
	}

	//endregion

	//region movement + locomotion controller

	/** Blocks per second the walk anim plays at normal speed. */
	protected abstract double walkBps();

	/** Blocks per second the run anim plays at normal speed. */
	protected abstract double runBps();

	/** Above this speed in blocks per second the run anim plays instead of the walk anim. */
	protected double runAbove() {
		return 3.0;
	}

	/** Registers the attack anims on the attack controller. */
	protected abstract void attackAnims(AnimationController<UndeadMob> controller);

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
		// This controller only plays triggered anims. The names passed to begin() must be
		// registered in attackAnims().
		AnimationController<UndeadMob> attack = new AnimationController<>("attack", 2, s -> PlayState.STOP);
		this.attackAnims(attack);
		controllers.add(attack);
		controllers.add(new AnimationController<>("hurt", 0, s -> PlayState.STOP)
				.triggerableAnim("hurt", HURT));
	}

	protected PlayState baseAnimation(AnimationTest<UndeadMob> test) {
		// Reset on every pass so rise, die and idle play at normal speed.
		test.setControllerSpeed(1.0F);
		if (this.isDeadOrDying()) return test.setAndContinue(DIE);
		if (this.rising()) return test.setAndContinue(RISE);

		// Speed is last tick's horizontal travel times 20 ticks per second. Turning in place
		// counts too, so it plays the walk. A 0.15-block step gives 3.0 bps, which is not above
		// the default 3.0, so the walk plays at 3.0 / walkBps(), clamped to 0.5..2.2.
		double dx = this.getX() - this.xo;
		double dz = this.getZ() - this.zo;
		double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
		bps = Math.max(bps, Turning.turnBps(this));

		// Below 0.25 blocks per second the mob shows idle.
		if (bps > 0.25) {
			boolean fast = bps > this.runAbove();
			test.setControllerSpeed((float) (fast
					? Mth.clamp(bps / this.runBps(), 0.5, 2.0)
					: Mth.clamp(bps / this.walkBps(), 0.5, 2.2)));
			return test.setAndContinue(fast ? RUN : WALK);
		}
		return test.setAndContinue(IDLE);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	//endregion

	//region goals

	/** Chases the target and, once in reach with line of sight and ready, starts an attack.
	 *  Stands still while the mob is busy. */
	protected static class Melee extends Goal {

		protected final UndeadMob mob;
		private final double speed;
		private final double reach;
		private int repath;

		public Melee(UndeadMob mob, double speed, double reach) {
			this.mob = mob;
			this.speed = speed;
			this.reach = reach;
			this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			LivingEntity t = this.mob.getTarget();
			return t != null && t.isAlive() && !this.mob.rising()
					&& !(t instanceof Player p
							&& (p.isCreative() || p.isSpectator()));
		}

		@Override
		public void start() {
			this.repath = 0;
			this.mob.setAggressive(true);
		}

		@Override
		public void stop() {
			this.mob.getNavigation().stop();
			this.mob.setAggressive(false);
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			LivingEntity t = this.mob.getTarget();
			if (t == null) return;
			this.mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
			if (this.mob.busy()) {
				this.mob.getNavigation().stop();
				return;
			}
			// Standing still in reach, the goal attacks only once cooldown and busy state allow.
			if (this.mob.inReach(t, this.reach) && this.mob.hasLineOfSight(t)) {
				this.mob.getNavigation().stop();
				if (this.mob.readyToAttack()) this.mob.startAttack(t);
				return;
			}
			// repath starts at 0, so the first tick paths at once. After that it re-paths every 4
			// to 9 ticks instead of every tick.
			if (--this.repath <= 0) {
				this.repath = 4 + this.mob.getRandom().nextInt(6);
				this.mob.getNavigation().moveTo(t, this.speed);
			}
		}
	}

	/** In sunlight with no target: walk to a nearby shaded spot. */
	protected static final class SeekShade extends Goal {

		private final UndeadMob mob;
		private @Nullable Vec3 to;

		SeekShade(UndeadMob mob) {
			this.mob = mob;
			this.setFlags(EnumSet.of(Goal.Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			if (this.mob.busy() || !this.mob.inSunlight()) return false;
			if (this.mob.getTarget() != null) return false;
			this.to = this.shade();
			return this.to != null;
		}

		private @Nullable Vec3 shade() {
			BlockPos at = this.mob.blockPosition();
			// Twelve random tries within -10..9 blocks across and -3..2 blocks vertically. A spot
			// needs no sky view, two air blocks and a solid floor. With no find, the goal does not
			// start.
			for (int i = 0; i < 12; i++) {
				BlockPos p = at.offset(this.mob.getRandom().nextInt(20) - 10,
						this.mob.getRandom().nextInt(6) - 3, this.mob.getRandom().nextInt(20) - 10);
				Level level = this.mob.level();
				if (!level.canSeeSky(p) && level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
						&& level.getBlockState(p.below()).isSolidRender())
					return Vec3.atBottomCenterOf(p);
			}
			return null;
		}

		@Override
		public void start() {
			if (this.to != null) this.mob.getNavigation().moveTo(this.to.x, this.to.y, this.to.z, 1.25);
		}

		@Override
		public boolean canContinueToUse() {
			// Sunlight is not rechecked; the walk goes on until the path ends or a target appears.
			return !this.mob.getNavigation().isDone() && this.mob.getTarget() == null;
		}
	}

	//endregion
}
