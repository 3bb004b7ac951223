/*
 * Runs a wild dragon on the server that switches between fighting on foot and flying, handing
 * movement to a shared Flight object while airborne. Each server tick, customServerAiStep drops a
 * target that has become invalid, then calls groundStep or flightStep according to the synced
 * flight mode, and ends with flight.sync. On the ground, named attacks count down from a contact
 * tick to an end tick, vanilla goals run only while the dragon is idle, and takeOff switches it
 * into the air under a plan. In the air, the plan (patrol, hunt or land) and, while hunting, a
 * phase (circle, lineup, dive or climb) choose a wanted point, a speed and a flight mode until
 * touchDown returns it to the ground. Look, flight mode and resting are synced entity data that
 * the client reads for body rotation and for baseAnimation.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.entity.flight.DivePlan;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base for wild dragons that alternate between fighting on foot and taking wing. The shared behaviour -- grounded
 * fighting, the flapping/gliding/diving hunt, takeoff and landing and timed ground attacks -- lives here, and each
 * concrete dragon supplies its numbers, its look table, the timings of its own ground attacks and its sounds.
 */
public abstract class WildDragon extends Monster implements GeoEntity, Flyer {
	/**
	 * Values of the synced MODE field; every value other than MODE_GROUND counts as flying, and
	 * baseAnimation maps the other three to the flap, glide and dive loops.
	 */
	public static final int MODE_GROUND = 0, MODE_FLAP = 1, MODE_GLIDE = 2, MODE_DIVE = 3;

	/**
	 * LOOK holds an index into looks(); it is clamped both when it is written and when it is read.
	 */
	private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.defineId(WildDragon.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(WildDragon.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> RESTING = SynchedEntityData.defineId(WildDragon.class, EntityDataSerializers.BOOLEAN);
	private static final Flight.Sync FLIGHT = Flight.Sync.of(WildDragon.class);

	/**
	 * The numbers that give a dragon its character: how it moves in the air, how it hunts, and how it fights.
	 */
	public record Spec(double cruise, double dive, double accel, double radius, double altitude, double minAltitude, double huntHeight, double swoopReach, float swoopDamage, int swoopCooldown,
					   int flapPeriod, boolean groundFighter, int wanderChance) {
	}

	/**
	 * The air plan; in flightStep every plan other than HUNT and LAND, GROUND included, takes the
	 * patrol branch.
	 */
	private enum Plan {
		GROUND, PATROL, HUNT, LAND
	}

	/**
	 * Sub-state used only under HUNT: circle above the target, line up and dive through the
	 * DivePlan, then climb away before circling again.
	 */
	private enum Phase {
		CIRCLE, LINEUP, DIVE, CLIMB
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	private Plan plan = Plan.GROUND;
	private Phase phase = Phase.CIRCLE;
	/**
	 * Centre of the patrol circle: set to the takeoff point, to the target's position on every
	 * circling tick of a hunt, and to the current position when a hunt loses its target.
	 */
	private Vec3 anchor = Vec3.ZERO;
	/**
	 * Touchdown point of a LAND plan; when LAND begins without one, flightStep picks a perch on
	 * its first landing tick.
	 */
	@Nullable
	private Vec3 landAt;
	/**
	 * Bearing on the circle in radians; it advances by cruise/radius each tick, so the arc flown
	 * per tick is about the cruise speed.
	 */
	private double angle;
	/**
	 * planTicks counts ticks in the current plan, phaseTicks in the current hunt phase and
	 * groundTicks since touchdown; swoopWait counts down to the next circling attack; swoops
	 * counts air attacks until a ground fighter chooses to land; flapClock and glideClock pace the
	 * wing and glide sounds; attackWait is the cooldown after a ground attack.
	 */
	private int turnSign = 1, planTicks, phaseTicks, groundTicks, swoopWait, flapClock, glideClock, attackWait, swoops;
	@Nullable
	private String attack;
	/**
	 * attackContact counts down to the strike, which fires when it reaches exactly 0; attackLength
	 * counts down to the end of the attack.
	 */
	private int attackContact = -1, attackLength;

	private final Flight flight;

	protected WildDragon(EntityType<? extends WildDragon> type, Level level) {
		super(type, level);
		this.xpReward = 20;
		this.flight = new Flight(Flyers.of(this), FLIGHT);
	}

	@Override
	public Flight flight() {
		return flight;
	}

	@Override
	public boolean onTheWing() {
		return flying();
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) {
			this.flight.clientTick(this, false);
		}
	}

	/** The dragon's biology. */
	protected abstract Spec spec();

	/** The look names of this dragon; index 0 is the default. */
	protected abstract String[] looks();

	/**
	 * An out-of-range synced index falls back to the nearest valid entry, e.g. index 3 with two
	 * looks gives looks()[1].
	 */
	public String lookName() {
		var l = looks();
		return l[Mth.clamp(this.entityData.get(LOOK), 0, l.length - 1)];
	}

	public void setLook(int look) {
		this.entityData.set(LOOK, Mth.clamp(look, 0, looks().length - 1));
	}

	public int flightMode() {
		return this.entityData.get(MODE);
	}

	public boolean flying() {
		return flightMode() != MODE_GROUND;
	}

	public boolean resting() {
		return this.entityData.get(RESTING);
	}

	public void setResting(boolean resting) {
		this.entityData.set(RESTING, resting);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(LOOK, 0);
		builder.define(MODE, MODE_GROUND);
		builder.define(RESTING, false);
		FLIGHT.define(builder);
	}

	/**
	 * Only the look and whether the dragon was airborne are saved; plan, phase, timers and any
	 * running attack start from their defaults after loading.
	 */
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putInt("Look", this.entityData.get(LOOK));
		output.putBoolean("Flying", flying());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		setLook(input.getIntOr("Look", 0));
		// A dragon saved in the air resumes gliding on a patrol centred where it now stands, with
		// gravity off.
		if (input.getBooleanOr("Flying", false)) {
			this.entityData.set(MODE, MODE_GLIDE);
			this.setNoGravity(true);
			this.plan = Plan.PATROL;
			this.anchor = this.position();
		}
	}

	@Nullable
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
		// One spawn in five gets look 1; the rest keep the default look 0.
		setLook(this.random.nextInt(5) == 0 ? 1 : 0);
		return super.finalizeSpawn(level, difficulty, reason, data);
	}

	@Override
	protected void registerGoals() {
		// Goals only run on the ground; the flight loop drives movement whenever the dragon is airborne.
		this.goalSelector.addGoal(6, new OnGround(new WaterAvoidingRandomStrollGoal(this, 0.6D)));
		this.goalSelector.addGoal(7, new OnGround(new LookAtPlayerGoal(this, Player.class, 24.0F)));
		this.goalSelector.addGoal(8, new OnGround(new RandomLookAroundGoal(this)));
		// Target goals are not wrapped, so the dragon also picks targets while flying, and having
		// a target keeps the wrapped ground goals idle.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	/** A goal that runs only while the dragon is grounded, awake, not attacking and without a target. */
	private final class OnGround extends Goal {
		private final Goal goal;

		OnGround(Goal goal) {
			this.goal = goal;
			// The wrapper claims the wrapped goal's flags; a goal with no flags is registered as
			// holding LOOK instead.
			setFlags(EnumSet.copyOf(goal.getFlags().isEmpty() ? EnumSet.of(Flag.LOOK) : goal.getFlags()));
		}

		private boolean free() {
			// Checked both on start and on continue, so a running goal stops on the tick the
			// dragon takes off, rests, starts an attack or gains a target.
			return !flying() && !resting() && attack == null && getTarget() == null;
		}

		@Override
		public boolean canUse() {
			return free() && goal.canUse();
		}

		@Override
		public boolean canContinueToUse() {
			return free() && goal.canContinueToUse();
		}

		@Override
		public void start() {
			goal.start();
		}

		@Override
		public void stop() {
			goal.stop();
		}

		@Override
		public void tick() {
			goal.tick();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return goal.requiresUpdateEveryTick();
		}
	}

	@Override
	protected BodyRotationControl createBodyControl() {
		return new BodyRotationControl(this) {
			@Override
			public void clientTick() {
				// While flying, body and head are pinned to the yaw that the flight steering sets
				// instead of turning gradually.
				if (flying()) {
					yBodyRot = getYRot();
					yHeadRot = getYRot();
				} else {
					super.clientTick();
				}
			}
		};
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		if (!isAlive()) {
			return;
		}
		var target = getTarget();
		// Targets are dropped when dead, spectating, in creative mode, or farther than 80 blocks,
		// or farther than 160 blocks while a dive is active.
		if (target != null && (!target.isAlive() || target.isSpectator() || target instanceof Player p && p.isCreative() || distanceToSqr(target) > (flight.dive().active() ? 160 * 160 : 80 * 80))) {
			setTarget(null);
			target = null;
		}
		if (attackWait > 0) {
			attackWait--;
		}
		// While hunting in the air, the dive plan is kept ticking every tick.
		if (flying() && plan == Plan.HUNT && target != null) {
			flight.dive().keepTicking(this);
		}
		if (flying()) {
			flightStep(level, target);
		} else {
			// flight.ground() runs on every grounded tick, and flight.sync runs after whichever
			// branch has changed this tick's state.
			flight.ground();
			groundStep(level, target);
		}
		flight.sync(this);
	}

	/// Ground

	private void groundStep(ServerLevel level, @Nullable LivingEntity target) {
		groundTicks++;
		// Order matters: a running attack pre-empts everything, then water or lava forces a
		// takeoff, then the target, resting and wandering rules apply; if canFly is false, takeOff
		// returns at once and the step simply ends.
		if (attack != null) {
			tickAttack(level, target);
			return;
		}
		if (isInWater() || isInLava()) {
			takeOff(level, target != null ? Plan.HUNT : Plan.PATROL);
			return;
		}
		if (target != null) {
			setResting(false);
			var gap = gap(target);
			if (!canFly()) {
				groundFight(level, target, gap);
				return;
			}
			// Ground fighters fight on foot when the target is near and within a few blocks of their own height.
			if (spec().groundFighter() && gap < 18 && Math.abs(target.getY() - getY()) < 5) {
				groundFight(level, target, gap);
				return;
			}
			// A flier that is not fighting on foot bites only when in reach and off cooldown;
			// otherwise it takes off to hunt once it has been down more than 10 ticks, since
			// touchDown reset groundTicks.
			if (gap < biteReach() && attackWait <= 0) {
				startAttack(level, target, "bite");
				return;
			}
			if (groundTicks > 10) {
				takeOff(level, Plan.HUNT);
			}
			return;
		}
		if (resting()) {
			// Resting ends with a 1 in 1200 chance per tick, about once a minute on average at 20
			// ticks a second.
			if (this.random.nextInt(1200) == 0) {
				setResting(false);
			}
			return;
		}
		// After 300 ground ticks each tick has a 1 in 900 chance to lie down; after 200 ticks a 1
		// in wanderChance chance to fly off on patrol, so wanderChance must be positive.
		if (groundTicks > 300 && this.random.nextInt(900) == 0) {
			setResting(true);
			getNavigation().stop();
			return;
		}
		if (groundTicks > 200 && this.random.nextInt(spec().wanderChance()) == 0) {
			takeOff(level, Plan.PATROL);
		}
	}

	private void groundFight(ServerLevel level, LivingEntity target, double gap) {
		// Turns at most 6 degrees per tick toward the target, and picks an attack only when off
		// cooldown.
		turnTo(target.position(), 6F);
		getLookControl().setLookAt(target, 30F, 30F);
		var pick = attackWait <= 0 ? pickGroundAttack(target, gap) : null;
		if (pick != null) {
			startAttack(level, target, pick);
			return;
		}
		// The dragon closes in only beyond 70% of bite reach, e.g. with a reach of 4 it walks
		// while the gap is above 2.8.
		if (gap > biteReach() * 0.7D) {
			getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1);
		}
		// Takes off to hunt when the gap exceeds 14, or above 5 with a 1 in 160 chance per tick.
		if (gap > 14 || gap > 5 && this.random.nextInt(160) == 0) {
			takeOff(level, Plan.HUNT);
		}
	}

	/** The distance between the body boxes, refined by {@link Reach} for living targets. */
	protected double gap(Entity target) {
		// The centre distance minus half of both widths, floored at 0, e.g. centres 10 apart with
		// widths 4 and 0.6 give 7.7; living targets are then passed through Reach.gap with the
		// bite reach.
		var body = Math.max(0, Math.sqrt(distanceToSqr(target)) - (getBbWidth() + target.getBbWidth()) * 0.5D);
		return target instanceof LivingEntity l ? Reach.gap(this, l, body, biteReach()) : body;
	}

	/** How far the bite reaches. */
	protected abstract double biteReach();

	/** The ground attack to start, or {@code null} for none. */
	@Nullable
	protected String pickGroundAttack(LivingEntity target, double gap) {
		return gap < biteReach() ? "bite" : null;
	}

	/** The contact tick and total length of the named attack. */
	protected abstract int[] attackTiming(String attack);

	/** The dragon's own strike, applied at the contact tick. */
	protected abstract void landAttack(ServerLevel level, String attack, @Nullable LivingEntity target);

	/** Ticks to wait after the named attack before another can start. */
	protected abstract int attackCooldown(String attack);

	/**
	 * Navigation stops so the dragon does not walk during the attack; the animation trigger, the
	 * onAttackStart hook and Tells.begin all receive the attack name, and Tells also receives the
	 * contact delay.
	 */
	private void startAttack(ServerLevel level, @Nullable LivingEntity target, String name) {
		var t = attackTiming(name);
		this.attack = name;
		this.attackContact = t[0];
		this.attackLength = t[1];
		getNavigation().stop();
		triggerAnim("action", name);
		onAttackStart(level, name);
		Tells.begin(this, name, t[0]);
	}

	protected void onAttackStart(ServerLevel level, String attack) {
	}

	private void tickAttack(ServerLevel level, @Nullable LivingEntity target) {
		if (target != null) {
			getLookControl().setLookAt(target, 30F, 30F);
		}
		// Both counters drop before the checks, so with timing {8, 20} the strike lands on the 8th
		// call and the attack ends on the 20th, setting the cooldown; a contact of 0 or less never
		// reaches 0, so no strike lands.
		attackContact--;
		attackLength--;
		if (attackContact == 0) {
			landAttack(level, attack, target);
		}
		if (attackLength <= 0) {
			this.attackWait = attackCooldown(attack);
			this.attack = null;
		}
	}

	/// Takeoff and touchdown

	private void takeOff(ServerLevel level, Plan next) {
		// Does nothing if the dragon is already flying or cannot fly; otherwise a running attack
		// is discarded without a cooldown.
		if (flying() || !canFly()) {
			return;
		}
		setResting(false);
		this.attack = null;
		this.entityData.set(MODE, MODE_FLAP);
		this.setNoGravity(true);
		getNavigation().stop();
		this.plan = next;
		this.phase = Phase.CIRCLE;
		this.phaseTicks = 0;
		this.planTicks = 0;
		// The first circling attack waits 30 ticks; the start bearing and the circling direction
		// are random.
		this.swoopWait = 30;
		this.anchor = position();
		this.angle = this.random.nextDouble() * Math.PI * 2.0;
		this.turnSign = this.random.nextBoolean() ? 1 : -1;
		setDeltaMovement(getDeltaMovement().add(0, takeoffLift(), 0));
		triggerAnim("action", "takeoff");
		playSound(takeoffSound(), flightVolume(), 0.95F + 0.1F * this.random.nextFloat());
		playSound(wingSound(), flightVolume(), 0.9F + 0.1F * this.random.nextFloat());
		Vfx.at(level, Vfx.Kind.DRAGON_GUST, position()).size(getBbWidth() * 1.6F).param(0).life(26).send();
	}

	/** Takes wing, hunting if there is a target and patrolling otherwise. */
	public void takeOff(ServerLevel level) {
		takeOff(level, getTarget() != null ? Plan.HUNT : Plan.PATROL);
	}

	/** The upward speed added at takeoff. */
	protected abstract double takeoffLift();

	/** Whether this dragon may take wing at all. */
	protected boolean canFly() {
		return true;
	}

	private void touchDown(ServerLevel level) {
		this.entityData.set(MODE, MODE_GROUND);
		flight.ground();
		this.setNoGravity(false);
		this.plan = Plan.GROUND;
		this.groundTicks = 0;
		this.landAt = null;
		// Keeps 20% of horizontal speed, drops vertical speed, and resets groundTicks, which
		// restarts the 10-, 200- and 300-tick ground timers.
		setDeltaMovement(getDeltaMovement().multiply(0.2, 0, 0.2));
		triggerAnim("action", "land");
		playSound(landSound(), flightVolume(), 0.95F + 0.1F * this.random.nextFloat());
		Vfx.at(level, Vfx.Kind.DRAGON_GUST, position()).size(getBbWidth() * 1.8F).param(1).life(30).send();
	}

	/// Flight

	private void flightStep(ServerLevel level, @Nullable LivingEntity target) {
		var s = spec();
		planTicks++;
		phaseTicks++;
		var pos = position();
		// Defaults: hold position at cruise speed in glide mode; each branch below overrides what
		// it needs before the floor, steering and sound steps.
		var want = pos;
		var speed = s.cruise();
		boolean low = false, flown = false;
		var mode = MODE_GLIDE;

		// A target turns any plan into HUNT, except for a ground fighter already descending to a
		// chosen landing spot, which keeps landing and fights on foot.
		if (target != null && plan != Plan.HUNT && !(plan == Plan.LAND && s.groundFighter() && landAt != null)) {
			this.plan = Plan.HUNT;
			flight.dive().cancel();
			this.phase = Phase.CIRCLE;
			this.phaseTicks = 0;
			this.swoopWait = 20;
		}

		switch (plan) {
			case HUNT -> {
				if (target == null) {
					this.plan = Plan.PATROL;
					this.anchor = pos;
					this.planTicks = 0;
					// With the target lost, the dragon patrols around its current position, aiming
					// 8 blocks ahead along its look direction for this tick.
					want = pos.add(getLookAngle().scale(8));
					break;
				}
				switch (phase) {
					case LINEUP, DIVE -> {
						var dp = flight.dive();
						if (!dp.active()) {
							dp.begin();
						}
						// The DivePlan moves the dragon in these phases, so flown is set and steer
						// is skipped below.
						var stage = dp.fly(this, target, s.huntHeight(), s.cruise(), s.dive(), s.swoopReach());
						flown = true;
						if (stage == DivePlan.Stage.COMMIT) {
							// The first committed tick switches to DIVE once, calls onStoop and
							// sends the swoop effect; low keeps the floor clamp from lifting the
							// dive.
							if (phase != Phase.DIVE) {
								this.phase = Phase.DIVE;
								this.phaseTicks = 0;
								onStoop(level);
								Vfx.at(level, Vfx.Kind.DRAGON_SWOOP, position()).entity(this).size(getBbWidth()).param(0).life(50).send();
							}
							mode = MODE_DIVE;
							low = true;
							// The swoop hits once the gap closes to the swoop reach.
							if (gap(target) <= s.swoopReach()) {
								swoopHit(level, target);
								dp.struck();
								dp.cancel();
								this.phase = Phase.CLIMB;
								this.phaseTicks = 0;
							}
						} else if (phase == Phase.DIVE || !dp.active()) {
							// The dive ended without a strike; climb away.
							dp.cancel();
							this.phase = Phase.CLIMB;
							this.phaseTicks = 0;
						} else if (phaseTicks > 400) {
							// Give up a lineup that takes too long and go back to circling.
							dp.cancel();
							this.phase = Phase.CIRCLE;
							this.phaseTicks = 0;
							this.swoopWait = s.swoopCooldown();
						}
					}
					case CLIMB -> {
						// Climbs toward a point 12 blocks ahead along the horizontal heading and 8
						// up, at 1.25 times cruise, for 30 ticks before circling again with a
						// cooldown plus 0 to 39 random ticks.
						var fwd = horizontal(getDeltaMovement());
						want = pos.add(fwd.scale(12)).add(0, 8, 0);
						speed = s.cruise() * 1.25D;
						mode = MODE_FLAP;
						if (phaseTicks > 30) {
							this.phase = Phase.CIRCLE;
							this.phaseTicks = 0;
							this.swoopWait = s.swoopCooldown() + this.random.nextInt(40);
						}
					}
					default -> {
						this.anchor = target.position();
						// Circles the target at 55% of the patrol radius and huntHeight above it,
						// e.g. cruise 0.6 and radius 40 give r = 22 and about 0.027 rad per tick,
						// a lap in about 230 ticks.
						var r = s.radius() * 0.55D;
						this.angle += this.turnSign * s.cruise() / r;
						want = circlePoint(this.anchor, r, target.getY() + s.huntHeight());
						// swoopWait drops on every circling tick; once it is at or below 0, every
						// tick retries until the dragon is not holding flight and can see the
						// target, then tries airAttack first, then a landing for a ground fighter
						// after two attacks, and otherwise a lineup.
						if (--swoopWait <= 0 && !holdingFlight() && hasLineOfSight(target)) {
							if (airAttack(level, target)) {
								this.swoopWait = s.swoopCooldown() + this.random.nextInt(40);
								this.swoops++;
							} else if (s.groundFighter() && target.onGround() && swoops >= 2) {
								this.plan = Plan.LAND;
								this.planTicks = 0;
								this.landAt = landingNear(level, target.position(), 6);
								this.swoops = 0;
							} else {
								this.phase = Phase.LINEUP;
								this.phaseTicks = 0;
								this.swoops++;
								flight.dive().begin();
							}
						}
					}
				}
			}
			case LAND -> {
				if (this.landAt == null) {
					this.landAt = findPerch(level);
				}
				var h = new Vec3(this.landAt.x - pos.x, 0, this.landAt.z - pos.z);
				double dist = h.length();
				// Far away, the dragon aims above the spot, 3 plus a quarter of the distance, and
				// at least 2 over the ground below it, with speed dist*0.05 kept between 0.15 and
				// cruise; e.g. at 5 blocks the speed is 0.25.
				if (dist > 3) {
					want = new Vec3(this.landAt.x, Math.max(this.landAt.y + 3 + dist * 0.25D, groundY(pos) + 2), this.landAt.z);
					speed = Math.max(0.15D, Math.min(s.cruise(), dist * 0.05D));
				} else {
					want = this.landAt;
					speed = 0.18D;
					low = true;
					mode = MODE_FLAP;
				}
				if (dist < 4) {
					mode = MODE_FLAP;
				}
				// Touches down on ground contact, when within 2 blocks and less than 0.6 above the
				// spot, or after 600 ticks in LAND regardless of position.
				if (this.verticalCollisionBelow || (dist < 2 && getY() - this.landAt.y < 0.6D) || planTicks > 600) {
					touchDown(level);
					return;
				}
			}
			default -> {
				// Patrol: circle the anchor at cruising altitude over the ground there, and land after a while.
				this.angle += this.turnSign * s.cruise() / s.radius();
				// The altitude rises and falls by 3 blocks with a period of about 628 ticks.
				double alt = groundY(this.anchor) + s.altitude() + 3.0D * Math.sin(planTicks * 0.01D);
				want = circlePoint(this.anchor, s.radius(), alt);
				// The random bound is rerolled every tick, so a patrol lands some time between
				// 1200 and 1800 plan ticks unless holdingFlight keeps it up.
				if (!holdingFlight() && planTicks > 1200 + this.random.nextInt(600)) {
					this.plan = Plan.LAND;
					this.planTicks = 0;
					this.landAt = findPerch(level);
				}
			}
		}

		// The floor is minAltitude above the ground 10 blocks ahead along the horizontal heading;
		// it is not applied to low moves, the committed dive and the final landing approach.
		double floor = groundY(pos.add(horizontal(getDeltaMovement()).scale(10))) + s.minAltitude();
		if (!low && want.y < floor) {
			want = new Vec3(want.x, floor, want.z);
		}
		// A horizontal collision raises the wanted point 6 blocks so the dragon climbs over the
		// obstacle.
		if (this.horizontalCollision) {
			want = want.add(0, 6, 0);
		}

		if (!flown) {
			steer(want, speed, plan == Plan.LAND);
		} else {
			setXRot((float) Mth.clamp(flight.pitch(), -45, 45));
			this.yBodyRot = this.yHeadRot = getYRot();
		}
		var v = getDeltaMovement();
		// Gliding becomes flapping while climbing faster than 0.04, below 60% of cruise speed, or
		// during 60 of every 240 plan ticks; dive mode is never changed here.
		if (mode == MODE_GLIDE && (v.y > 0.04D || v.horizontalDistance() < s.cruise() * 0.6D || (planTicks / 60) % 4 == 0)) {
			mode = MODE_FLAP;
		}
		this.entityData.set(MODE, mode);

		if (mode == MODE_FLAP && ++flapClock >= s.flapPeriod()) {
			flapClock = 0;
			playSound(wingSound(), flightVolume(), 0.92F + 0.12F * this.random.nextFloat());
		}
		// Outside flapping, flapClock is preset to flapPeriod - 2, so the first wing sound plays
		// on the second tick of flapping.
		if (mode != MODE_FLAP) {
			flapClock = s.flapPeriod() - 2;
		}
		// The glide sound repeats every 55 to 64 ticks when not flapping; flapping zeroes the
		// clock, so the sound plays on the first tick after flapping stops, louder and at a fixed
		// pitch in a dive.
		if (mode != MODE_FLAP && --glideClock <= 0) {
			glideClock = 55 + this.random.nextInt(10);
			playSound(glideSound(), flightVolume() * (mode == MODE_DIVE ? 1.2F : 0.9F), mode == MODE_DIVE ? 1.1F : 0.95F + 0.1F * this.random.nextFloat());
		} else if (mode == MODE_FLAP) {
			glideClock = 0;
		}
	}

	/** Called once when the dive commits, before the strike can land. */
	protected void onStoop(ServerLevel level) {
	}

	/** While true, the dragon neither starts swoops nor leaves its patrol to land. */
	protected boolean holdingFlight() {
		return false;
	}

	/** Attempts an attack from the air other than the shared dive; {@code true} if one was made instead of a dive. */
	protected boolean airAttack(ServerLevel level, LivingEntity target) {
		return false;
	}

	/** The shared dive strike: damage, a shove along the flight path, sound and effect. */
	protected void swoopHit(ServerLevel level, LivingEntity target) {
		triggerAnim("action", "strike");
		target.hurtServer(level, damageSources().mobAttack(this), spec().swoopDamage());
		// The shove follows the dragon's horizontal heading, with strength 1.2 and lift 0.35.
		var kb = horizontal(getDeltaMovement());
		shove(target, kb, 1.2D, 0.35D);
		playSound(strikeSound(), 2.5F, 1F);
		Vfx.at(level, Vfx.Kind.DRAGON_SWOOP, target.position().add(0, target.getBbHeight() * 0.6D, 0)).dir(getDeltaMovement().normalize()).size(getBbWidth()).param(1).life(14).send();
	}

	/** Knocks the target along {@code dir}, scaled by how much knockback resistance it has left. */
	protected static void shove(LivingEntity e, Vec3 dir, double strength, double lift) {
		// Full knockback resistance cancels the shove; e.g. resistance 0.4 gives k = 0.6, so a
		// strength of 1.2 pushes 0.72 sideways and a lift of 0.35 adds 0.21 upward.
		double k = Math.max(0, 1 - e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
		if (k <= 0) {
			return;
		}
		var h = horizontal(dir);
		e.setDeltaMovement(e.getDeltaMovement().add(h.x * strength * k, lift * k, h.z * strength * k));
		e.syncVelocity = true;
	}

	private Vec3 circlePoint(Vec3 c, double r, double y) {
		return new Vec3(c.x + Math.cos(this.angle) * r, y, c.z + Math.sin(this.angle) * r);
	}

	protected static Vec3 horizontal(Vec3 v) {
		var h = new Vec3(v.x, 0, v.z);
		// Near-zero horizontal input yields +Z, so callers always get a unit direction.
		return h.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : h.normalize();
	}

	private double groundY(Vec3 p) {
		// Uses the MOTION_BLOCKING heightmap; spot uses the variant without leaves, so a tree
		// crown cannot serve as a perch surface.
		return level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(p.x), Mth.floor(p.z));
	}

	/// Steering

	private void steer(Vec3 want, double speed, boolean landing) {
		flight.step(this, want, speed, Double.NaN, Double.NaN, landing);
		// Pitch is clamped to 45 degrees either way; body and head follow the yaw.
		setXRot((float) Mth.clamp(flight.pitch(), -45, 45));
		this.yBodyRot = this.yHeadRot = getYRot();
	}

	private void turnTo(Vec3 p, float maxDeg) {
		// atan2 gives a math angle; subtracting 90 degrees converts it to the entity yaw
		// convention, and approachDegrees limits the turn to maxDeg per call.
		float yaw = (float) (Mth.atan2(p.z - getZ(), p.x - getX()) * Mth.RAD_TO_DEG) - 90;
		setYRot(Mth.approachDegrees(getYRot(), yaw, maxDeg));
		this.yBodyRot = getYRot();
	}

	/// Terrain and perches

	private Vec3 findPerch(ServerLevel level) {
		// Samples 24 random points 4 to 32 blocks out from the anchor, or from the dragon itself
		// under a HUNT plan, and keeps the highest valid spot; with none, the ground straight
		// below is used.
		Vec3 best = null;
		double bestY = -1.0E9D;
		var from = this.plan == Plan.HUNT ? position() : this.anchor;
		for (int i = 0; i < 24; i++) {
			double a = this.random.nextDouble() * Math.PI * 2.0D;
			double r = 4 + this.random.nextDouble() * 28;
			var c = spot(level, from.x + Math.cos(a) * r, from.z + Math.sin(a) * r);
			if (c != null && c.y > bestY) {
				bestY = c.y;
				best = c;
			}
		}
		return best != null ? best : new Vec3(getX(), groundY(position()), getZ());
	}

	private Vec3 landingNear(ServerLevel level, Vec3 p, double r) {
		// Tries up to 12 points exactly r from p and returns the first valid one, falling back to
		// the ground height at p itself.
		for (int i = 0; i < 12; i++) {
			double a = this.random.nextDouble() * Math.PI * 2.0D;
			var c = spot(level, p.x + Math.cos(a) * r, p.z + Math.sin(a) * r);
			if (c != null) {
				return c;
			}
		}
		return new Vec3(p.x, groundY(p), p.z);
	}

	@Nullable
	private Vec3 spot(ServerLevel level, double x, double z) {
		// y is the first free height in the column; the block below must hold no fluid and have a
		// sturdy top, and the dragon's box in its current pose must fit there.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
		var below = BlockPos.containing(x, y - 1, z);
		if (!level.getFluidState(below).isEmpty() || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
			return null;
		}
		var box = getDimensions(getPose()).makeBoundingBox(new Vec3(x, y, z));
		return level.noCollision(this, box) ? new Vec3(x, y, z) : null;
	}

	/// Overrides

	@Override
	public void travel(Vec3 input) {
		// While flying, vanilla travel is skipped, so there is no gravity, friction or input
		// handling; the velocity set by steering is applied as it stands.
		if (flying() && isAlive()) {
			move(MoverType.SELF, getDeltaMovement());
			return;
		}
		super.travel(input);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Every hit wakes the dragon; a grounded flier that is not a ground fighter and not
		// mid-attack takes off to hunt on one hit in three.
		boolean hit = super.hurtServer(level, source, amount);
		if (hit && isAlive()) {
			triggerAnim("action", "hurt");
			setResting(false);
			if (!flying() && !spec().groundFighter() && attack == null && this.random.nextInt(3) == 0) {
				takeOff(level, Plan.HUNT);
			}
		}
		return hit;
	}

	@Override
	public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
		return false;
	}

	/** Every block is as good a walk target as any other. */
	public float getWalkTargetValue(BlockPos pos, LevelReader level) {
		return 0;
	}

	/** Spawn placement is decided by {@link #canSpawn} instead. */
	public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
		return true;
	}

	/**
	 * Peaceful always blocks; spawn reasons other than natural and chunk generation pass, while
	 * those two need open sky, sturdy dry ground, and fewer than most dragons of the same type
	 * within the box, e.g. radius 64 gives a 129-block-wide box.
	 */
	public static boolean canSpawn(EntityType<? extends WildDragon> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random, int most, int radius) {
		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			return false;
		}
		if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) {
			return true;
		}
		if (!level.canSeeSky(pos) || !level.getFluidState(pos.below()).isEmpty()) {
			return false;
		}
		if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
			return false;
		}
		return level.getEntitiesOfClass(WildDragon.class, new AABB(pos).inflate(radius), d -> d.getType() == type).size() < most;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return true;
	}

	/* Voice */

	protected abstract SoundEvent wingSound();

	protected abstract SoundEvent landSound();

	protected abstract SoundEvent takeoffSound();

	protected abstract SoundEvent glideSound();

	protected abstract float flightVolume();

	protected abstract SoundEvent strikeSound();

	/** Ticks of the death pose before the body is removed. */
	protected int deathTicks() {
		return 34;
	}

	@Override
	protected void tickDeath() {
		this.deathTime++;
		// An airborne body gets gravity back and ground mode so it falls; baseAnimation checks for
		// death first, so the die loop plays either way.
		if (flying()) {
			this.setNoGravity(false);
			this.entityData.set(MODE, MODE_GROUND);
		}
		if (!(level() instanceof ServerLevel level) || isRemoved()) {
			return;
		}
		// Removal happens only on the server, after deathTicks() ticks, e.g. 34 by default, with a
		// fading soul effect.
		if (this.deathTime >= deathTicks()) {
			Vfx.at(level, Vfx.Kind.SOUL_FADE, position().add(0, getBbHeight() * 0.3D, 0)).size(getBbWidth() * 0.9F).color(0xCFC2A4).life(24).send();
			remove(RemovalReason.KILLED);
		}
	}

	/* Animation */

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	/**
	 * Picks the base loop: the death pose, one of the three flight loops by flight mode, or on the ground the walk
	 * (sped to match travel) or the rest or idle loop. {@code walkBps} is the travel speed the walk loop is timed against.
	 */
	protected RawAnimation baseAnimation(RawAnimation die, RawAnimation rest, RawAnimation idle, RawAnimation walk, RawAnimation fly, RawAnimation glide, RawAnimation dive, AnimationTest<? extends WildDragon> test, double walkBps) {
		// The speed is reset on every call, so the flight and idle loops never keep a walk speed.
		test.setControllerSpeed(1);
		if (isDeadOrDying()) {
			return die;
		}
		switch (flightMode()) {
			case MODE_FLAP -> {
				return fly;
			}
			case MODE_GLIDE -> {
				return glide;
			}
			case MODE_DIVE -> {
				return dive;
			}
		}
		// Blocks per second from the movement since the last tick; turning speed also counts, so
		// turning in place plays the walk, e.g. 6 bps against a walkBps of 4 runs the loop at 1.5,
		// clamped between 0.5 and 2.2.
		double dx = getX() - this.xo, dz = getZ() - this.zo;
		double bps = Math.sqrt(dx * dx + dz * dz) * 20D;
		bps = Math.max(bps, Turning.turnBps(this));
		if (bps > 0.3D) {
			test.setControllerSpeed((float) Mth.clamp(bps / walkBps, 0.5D, 2.2D));
			return walk;
		}
		return resting() ? rest : idle;
	}

	/* Test hooks */

	public boolean testSteadyFlight() {
		// True once the dragon has circled for more than 40 ticks on a patrol or hunt; a takeoff
		// resets the phase to CIRCLE.
		return flying() && (plan == Plan.PATROL || plan == Plan.HUNT) && phase == Phase.CIRCLE && planTicks > 40;
	}

	public void testFly(ServerLevel level) {
		takeOff(level, Plan.PATROL);
	}

	public void testSwoop() {
		if (!flying() || getTarget() == null) {
			return;
		}
		// Forces a lineup at once, skipping swoopWait, airAttack and the line-of-sight check.
		this.plan = Plan.HUNT;
		this.phase = Phase.LINEUP;
		this.phaseTicks = 0;
		flight.dive().begin();
	}

	public String testState() {
		return plan + "/" + phase + " " + planTicks + "/" + phaseTicks + (resting() ? " resting" : "") + (attack != null ? " " + attack : "") + (holdingFlight() ? " holding" : "");
	}

	public boolean testInDive() {
		return plan == Plan.HUNT && (phase == Phase.LINEUP || phase == Phase.DIVE);
	}

	public int testPlanTicks() {
		return planTicks;
	}

	public void testLand(ServerLevel level) {
		landBelow();
	}

	/** Lands the dragon on the ground directly below it. */
	protected final void landBelow() {
		if (!flying()) {
			return;
		}
		// Does not touch down at once; it sets a LAND plan to the ground straight below, and on
		// the next flight tick a target turns this back into a hunt unless the dragon is a ground
		// fighter.
		this.plan = Plan.LAND;
		this.planTicks = 0;
		this.landAt = new Vec3(getX(), groundY(position()), getZ());
	}
}
