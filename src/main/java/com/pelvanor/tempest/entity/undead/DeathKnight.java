package com.pelvanor.tempest.entity.undead;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.MoveDrive;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A Death Knight &mdash; a heavy close-in undead fighter. Its moves: {@code slash}, {@code cleave} (the wide
 * sweep every third swing), {@code guard} (braces behind its shield for a while, soaking hits from the front),
 * {@code challenge} (nearby undead take up its foe) and {@code lunge} (a leap in beside the challenged foe).
 */
public class DeathKnight extends UndeadMob {
	public static final int EP = 9_500;

	/** A single look. */
	private static final String[] LOOKS = {"blackened"};

	private static final Blow SLASH = new Blow("slash", 20, 10);
	private static final Blow CLEAVE = new Blow("cleave", 28, 17);
	private static final Blow CHALLENGE = new Blow("challenge", 32, 14);
	private static final RawAnimation SLASH_ANIM = RawAnimation.begin().thenPlay("attack.slash");
	private static final RawAnimation CLEAVE_ANIM = RawAnimation.begin().thenPlay("attack.cleave");
	private static final RawAnimation CHALLENGE_ANIM = RawAnimation.begin().thenPlay("misc.challenge");
	private static final RawAnimation GUARD_ANIM = RawAnimation.begin().thenPlayAndHold("misc.guard");
	// the lunge: a bounding leap that lands beside the foe
	private static final Blow LUNGE = new Blow("lunge", 26, 14);
	private static final RawAnimation LUNGE_ANIM = RawAnimation.begin().thenPlay("attack.lunge");
	private static final int LUNGE_OFF = 8;
	private static final int LUNGE_TICKS = 6;
	private int lungeWait = 60;    // a short first wait; later lunges a good while apart

	/**
	 * These are non-final, but STEPS reads them once when the class loads; a later change reaches
	 * walkBps() and runBps() but not the footstep gait.
	 */
	static double WALK_BPS = 1.0;
	static double RUN_BPS = 3.2;

	private int blows;               // swings thrown — every third is a cleave
	private int guardTicks;          // the shield is up for this many more heartbeats
	private int recentHits;          // hits taken lately — three may raise the guard
	private int hitDecay;            // heartbeats until recentHits forgets (a lull and a burst are two fights)
	private @Nullable LivingEntity challenged;

	public DeathKnight(EntityType<? extends DeathKnight> type, Level level) {
		super(type, level);
		this.xpReward = 30;
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 90.0)
				.add(Attributes.ATTACK_DAMAGE, 11.0)
				.add(Attributes.ARMOR, 12.0)
				.add(Attributes.ARMOR_TOUGHNESS, 4.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
				.add(Attributes.MOVEMENT_SPEED, 0.24)
				.add(Attributes.FOLLOW_RANGE, 40.0)
				.add(Attributes.STEP_HEIGHT, 1.0);
	}

	@Override protected String[] looks() { return LOOKS; }
	/**
	 * Always 0, the one entry in LOOKS.
	 */
	@Override protected int pickLook(ServerLevelAccessor level, BlockPos at) { return 0; }

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(1, new Challenge(this));
		goalSelector.addGoal(2, new Melee(this, 1.05, 1.4));
		goalSelector.addGoal(3, new SeekShade(this));
		goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
		goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
		goalSelector.addGoal(8, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	public boolean guarding() {
		return guardTicks > 0;
	}

	/** Also busy while the shield is up. */
	@Override
	public boolean busy() {
		// Guarding counts as busy, so Challenge.canUse cannot start a challenge while the shield
		// is up.
		return super.busy() || guarding();
	}

	// --- The one-handers ---

	@Override
	public void startAttack(LivingEntity target) {
		// Pre-increment makes swings 1 and 2 slashes and swing 3 the cleave, so the count runs
		// slash, slash, cleave from the first blow.
		boolean cleave = ++blows % 3 == 0;
		begin(cleave ? CLEAVE : SLASH);
		// The pitch varies between 0.9 and 1.0 so repeated swings do not sound identical.
		playSound(cleave ? Undead.KNIGHT_CLEAVE : Undead.KNIGHT_SLASH, 1.0F, 0.9F + 0.1F * random.nextFloat());
		if (level() instanceof ServerLevel level)
			Vfx.at(level, Vfx.Kind.KNIGHT_SLASH, position()).entity(this)
					.param(cleave ? 1.0 : 0.0).size(cleave ? 3.0 : 2.6).life(cleave ? 28 : 20).send();
	}

	/** The challenge &mdash; marks {@code target} as its foe; nearby undead answer it at the blow's peak. */
	public void challenge(LivingEntity target) {
		begin(CHALLENGE);
		challenged = target;
		playSound(Undead.KNIGHT_CHALLENGE, 1.2F, 1.0F);
	}

	/** The lunge &mdash; the bounding close-in toward {@code target} (and the goal to keep hunting it). */
	public void lunge(LivingEntity target) {
		setTarget(target);
		// The next automatic lunge waits 120 to 179 heartbeats. Because this is set here, lunges
		// started through perform push it back too.
		lungeWait = 120 + random.nextInt(60);
		begin(LUNGE);
		getLookControl().setLookAt(target, 30.0F, 30.0F);
	}

	@Override
	public boolean perform(String move, @Nullable LivingEntity target) {
		// A non-null target is taken up even when the move is then refused.
		if (target != null) setTarget(target);
		switch (move) {
			case "slash" -> begin(SLASH);
			case "cleave" -> begin(CLEAVE);
			case "guard" -> {
				// the shield comes up on the spot — for a few heartbeats, then it comes down
				guardTicks = 30;
				triggerAnim("attack", "guard");
			}
			case "challenge", "lunge" -> {
				// Challenge and lunge need a foe. Without one nothing starts and the move is
				// refused.
				if (target == null) return false;
				if (move.equals("lunge")) lunge(target);
				else challenge(target);
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	/** The leap's launch &mdash; driver-carried to land beside the target. */
	@Override
	protected void during(Blow b, int age, @Nullable LivingEntity target) {
		// The leap is launched once, on the heartbeat the blow reaches LUNGE_OFF, so the wind-up
		// plays before the knight moves.
		if (b == LUNGE && age == LUNGE_OFF && level() instanceof ServerLevel level) {
			// The stop gap is both half-widths plus 0.9; two 0.6-wide bodies give 0.3 + 0.3 + 0.9
			// = 1.5. With no target the leap goes 6 blocks straight along the knight's facing.
			Vec3 to = target != null
					? MoveDrive.toward(position(), target.position(), 6.0,
					getBbWidth() / 2.0F + target.getBbWidth() / 2.0F + 0.9)
					: position().add(Vec3.directionFromRotation(0.0F, getYRot()).scale(6.0));
			drive.start(this, to, LUNGE_TICKS, 0.0);
			UndeadMoves.dust(level, this, to.subtract(position()), 14);
			playSound(Undead.KNIGHT_SLASH, 1.1F, 0.75F);
		}
	}

	/** The swing's peak: the lunge pushes {@code target} back, the cleave sweeps the front,
	 *  and the challenge rallies nearby undead. */
	@Override
	protected void impact(Blow b, @Nullable LivingEntity target) {
		if (!(level() instanceof ServerLevel level)) return;
		if (b == LUNGE) {
			// The lunge only lands if the foe is within 2.0 at the peak. The push follows the
			// knight's facing, 0.7 sideways and 0.15 up.
			if (target != null && inReach(target, 2.0)) {
				Vec3 way = Vec3.directionFromRotation(0.0F, getYRot());
				Guard.hit(this, target, 1.25F, t -> {
					Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, t.position().add(0, t.getBbHeight() * 0.6, 0)).dir(way)
							.size(1.3).color(0x7FE3F0).param(3).life(12).send();   // the crumble colour
					t.push(way.x * 0.7, 0.15, way.z * 0.7);
					// A player's motion is handled on its own client, so the push has to be
					// flagged to reach it.
					if (t instanceof Player) t.syncVelocity = true;
				});
			}
			return;
		}
		if (b == CHALLENGE) {
			Vfx.at(level, Vfx.Kind.KNIGHT_SLASH, position()).entity(this).param(2.0).size(4.0).life(26).send();
			// nearby undead without a target take up the knight's foe
			LivingEntity prey = challenged != null ? challenged : target;
			// The marked foe wins over the current target. Undead that already have a target keep
			// it.
			if (prey != null)
				for (UndeadMob u : level.getEntitiesOfClass(UndeadMob.class,
						getBoundingBox().inflate(20, 6, 20), u -> u != this && u.isAlive()))
					if (u.getTarget() == null) u.setTarget(prey);
			return;
		}
		float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
		// The cleave deals 1.4 times attack damage, so 11 becomes 15.4, using 3.2 and 50.0 for
		// hitInFront. A slash needs its target within 1.8.
		if (b == CLEAVE) hitInFront(level, 3.2, 50.0, dmg * 1.4F);
		else if (target != null && inReach(target, 1.8)) doHurtTarget(level, target);
	}

	/** The guard soaks what hits the front of the shield; and hammer the knight and, sooner or later,
	 *  it raises its shield. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		Entity by = source.getDirectEntity();
		// Only hits with a direct entity can be blocked, and armour-bypassing damage ignores the
		// shield.
		if (guarding() && by != null && !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
			// The direction is flattened to the ground. If the attacker stands exactly above or
			// below, it normalizes to zero, the dot product is 0, and the hit is not blocked.
			Vec3 to = by.position().subtract(position()).multiply(1, 0, 1).normalize();
			Vec3 look = Vec3.directionFromRotation(0.0F, getYRot());
			// A dot product above 0.3 means within about 72 degrees of facing either way. A
			// blocked hit keeps 30%, so 10 becomes 3.
			if (to.dot(look) > 0.3) {
				amount *= 0.3F;
				Vfx.at(level, Vfx.Kind.KNIGHT_SLASH, position().add(look.scale(0.6)).add(0, 1.2, 0))
						.entity(this).param(3).size(1.0).life(10).send();
				playSound(ModSounds.ARMOUR_STEP, 1.0F, 1.4F);
			}
		}
		boolean hurt = super.hurtServer(level, source, amount);
		// after three hits, a 60% chance the guard goes up for 30 ticks
		if (hurt && !guarding() && !attacking() && ++recentHits >= 3 && random.nextFloat() < 0.6F) {
			guardTicks = 30;
			recentHits = 0;
			triggerAnim("attack", "guard");
			// The knight stops walking so it holds the shield in place.
			getNavigation().stop();
		}
		// This is reset on every call, even when the hit is refused.
		hitDecay = 60;    // bursts, not a lifetime — a calm spell forgets
		return hurt;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// The timers run only on the server.
		if (level().isClientSide()) return;
		if (guardTicks > 0 && --guardTicks == 0) stopTriggeredAnim("attack", "guard");
		if (hitDecay > 0 && --hitDecay == 0) recentHits = 0;
		if (lungeWait > 0) lungeWait--;
		// Timers still run with AI off, but the knight never lunges on its own.
		if (isNoAi()) return;
		// lunge at the challenged foe: close enough to cross blades, far enough to need to get there
		LivingEntity t = getTarget();
		if (t != null && t == challenged && lungeWait <= 0
				&& readyToAttack() && onGround()
				&& !(t instanceof Player p && (p.isCreative() || p.isSpectator()))) {
			double d = distanceTo(t);
			// The foe must be between 4.5 and 8 blocks away, within 1.5 blocks of height, and in
			// sight. Creative and spectator players are never lunged at.
			if (d > 4.5 && d < 8.0 && Math.abs(t.getY() - getY()) < 1.5 && hasLineOfSight(t))
				lunge(t);
		}
	}

	@Override protected void attackAnims(AnimationController<UndeadMob> attack) {
		attack.triggerableAnim("slash", SLASH_ANIM)
				.triggerableAnim("cleave", CLEAVE_ANIM)
				.triggerableAnim("challenge", CHALLENGE_ANIM)
				.triggerableAnim("guard", GUARD_ANIM)
				.triggerableAnim("lunge", LUNGE_ANIM);
	}

	// --- Tuning ---

	@Override protected int attackInterval() { return 16; }
	@Override protected int riseTicks() { return 0; }
	@Override protected double walkBps() { return WALK_BPS; }
	@Override protected double runBps() { return RUN_BPS; }
	@Override protected int deathTicks() { return 44; }
	/**
	 * This matches the colour the lunge hit effect uses, so change both together.
	 */
	@Override protected int crumbleColor() { return 0x7FE3F0; }
	@Override protected int crumbleKind() { return 3; }
	@Override protected float sunDamage() { return 2.0F; }   // burns in the sun

	@Override protected @Nullable SoundEvent getAmbientSound() { return Undead.KNIGHT_AMBIENT; }
	@Override protected SoundEvent getHurtSound(DamageSource source) { return Undead.KNIGHT_HURT; }
	@Override protected SoundEvent getDeathSound() { return Undead.KNIGHT_DEATH; }
	@Override public int getAmbientSoundInterval() { return 200; }

	// the plate's tramp: armour footsteps at walk and run pace
	private static final Footsteps.Gait STEPS =
			Footsteps.Gait.walk(Footsteps.Family.ARMOUR, WALK_BPS, 1.3, 2).run(RUN_BPS, 0.8, 2, 3.0).plainSpeed();

	@Override protected float nextStep() { return Footsteps.nextStep(this, STEPS); }

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		Footsteps.play(this, STEPS, state);
	}

	// --- AI ---

	/** Challenges each new target once, when it is within 16 blocks and in sight. */
	static final class Challenge extends Goal {
		private final DeathKnight knight;
		private @Nullable LivingEntity last;

		Challenge(DeathKnight knight) {
			this.knight = knight;
			// MOVE and LOOK keep lower goals from steering or turning the knight while it
			// challenges.
			setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			LivingEntity t = knight.getTarget();
			// Only the last challenged foe is remembered, so a target that comes back after
			// another is challenged again.
			return t != null && t != last && !knight.busy() && knight.distanceTo(t) < 16.0F
					&& knight.hasLineOfSight(t);
		}

		@Override
		public void start() {
			last = knight.getTarget();
			if (last != null) {
				knight.getLookControl().setLookAt(last, 30.0F, 30.0F);
				knight.challenge(last);
			}
		}

		/**
		 * The goal holds for as long as the challenge blow is playing.
		 */
		@Override public boolean canContinueToUse() { return knight.attacking(); }

		@Override public void tick() { if (last != null) knight.getLookControl().setLookAt(last, 30.0F, 30.0F); }
	}
}
