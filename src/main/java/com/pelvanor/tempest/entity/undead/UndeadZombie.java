/*
 * Defines a zombie-like undead mob that picks one of four looks for each spawn from the biome and
 * water at its spawn position, then fights with a three-blow melee cycle and a mid-range lurch.
 * startAttack, perform and lurch each begin a Blow. during is then given the running blow and its
 * age, and impact resolves a blow against its target. Three fields carry state between these
 * calls: the blows counter picks grapple or swipe, lurchWait rate-limits the lurch that aiStep
 * fires, and gripped links a grapple's impact to the later ticks of that same blow.
 */
package com.pelvanor.tempest.entity.undead;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.MoveDrive;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The shambling dead - one body with four looks, picked per spawn by biome.
 *
 *   - {@code soldier}  : default
 *   - {@code peasant}  : default, rarer in Jistav
 *   - {@code drowned}  : in water, swamps, rivers and beaches
 *   - {@code dried}    : in deserts and badlands
 *
 * Every third blow is a grapple that holds the target slowed and bites again;
 * at mid range it lurches forward at its target.
 */
public class UndeadZombie extends UndeadMob {

	public static final int EP = 1500;

	// ------------------------------------------------------------------ //
	//  looks - four faces, one chassis
	// ------------------------------------------------------------------ //

	private static final String[] LOOKS = {"soldier", "peasant", "drowned", "dried"};

	// ------------------------------------------------------------------ //
	//  moves
	// ------------------------------------------------------------------ //

	private static final Blow SWIPE   = new Blow("swipe", 15, 9);
	private static final Blow GRAPPLE = new Blow("grapple", 34, 10);
	private static final Blow LURCH   = new Blow("lurch", 22, 12);

	/**
	 * The names played here match the triggerable animation keys registered in attackAnims and the
	 * move strings accepted by perform.
	 */
	private static final RawAnimation SWIPE_ANIM   = RawAnimation.begin().thenPlay("attack.swipe");
	private static final RawAnimation GRAPPLE_ANIM = RawAnimation.begin().thenPlay("attack.grapple");
	private static final RawAnimation LURCH_ANIM   = RawAnimation.begin().thenPlay("attack.lurch");

	/**
	 * LURCH_OFF is the blow age at which during starts the forward drive, and LURCH_TICKS is the
	 * length passed to drive.start. LURCH_MOST is the distance passed to MoveDrive.toward, and
	 * with no target it is the full length of the throw along the facing.
	 */
	private static final int LURCH_OFF = 6, LURCH_TICKS = 8;
	private static final double LURCH_MOST = 4.0;

	/**
	 * Blow age at which a grapple bites a second time, only if the grip has held until then.
	 */
	private static final int SECOND_BITE = 26;

	// Biome tags that pick the look.
	private static final TagKey<Biome> DESERT  = TagKey.create(Registries.BIOME, PelvanorTempest.id("is_desert"));
	/**
	 * Tags in this mod's own namespace; JISTAV only shifts the soldier/peasant odds in pickLook.
	 */
	private static final TagKey<Biome> SWAMP   = TagKey.create(Registries.BIOME, PelvanorTempest.id("is_swamp"));
	private static final TagKey<Biome> RIVER   = TagKey.create(Registries.BIOME, PelvanorTempest.id("is_river"));
	private static final TagKey<Biome> BEACH   = TagKey.create(Registries.BIOME, PelvanorTempest.id("is_beach"));
	private static final TagKey<Biome> JISTAV  = TagKey.create(Registries.BIOME, PelvanorTempest.id("region/jistav"));

	/**
	 * Static but not final: walkBps and runBps read the current values, but STEPS copies them once
	 * when the class initializes, because static initializers run in textual order.
	 */
	static double WALK_BPS = 0.9, RUN_BPS = 2.6;

	// ------------------------------------------------------------------ //
	//  state
	// ------------------------------------------------------------------ //

	private int blows;
	/**
	 * Starting at 40 means a fresh zombie cannot lurch during its first 40 server aiStep ticks.
	 */
	private int lurchWait = 40;
	/**
	 * Set only inside the grapple's Guard.hit callback in impact, and cleared whenever a new swipe
	 * or grapple begins or the gripped entity leaves reach.
	 */
	private @Nullable LivingEntity gripped;

	public UndeadZombie(EntityType<? extends UndeadZombie> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 20.0D)
				.add(Attributes.ATTACK_DAMAGE, 3.0D)
				.add(Attributes.ARMOR, 2.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.23D)
				.add(Attributes.FOLLOW_RANGE, 35.0D);
	}

	/**
	 * Index order is relied on elsewhere: pickLook returns indices into this array, and lookLoot
	 * and crumbleColor test lookId() against 2 for drowned and 3 for dried.
	 */
	@Override protected String[] looks() { return LOOKS; }

	@Override
	protected int pickLook(ServerLevelAccessor level, BlockPos at) {
		// Desert and badlands are tested first, so a water block inside a desert still yields
		// dried rather than drowned.
		var biome = level.getBiome(at);
		if (biome.is(DESERT) || biome.is(BiomeTags.IS_BADLANDS)) return 3;       // dried
		if (level.getFluidState(at).is(FluidTags.WATER)
				|| biome.is(SWAMP) || biome.is(RIVER) || biome.is(BEACH)) return 2; // drowned
		// Worked example: a roll of 0.5 is below 0.6 in Jistav and gives soldier (0), but
		// elsewhere it is not below 0.35 and gives peasant (1). Peasants therefore come about 65%
		// of the time outside Jistav and 40% inside.
		return random.nextFloat() < (biome.is(JISTAV) ? 0.6F : 0.35F) ? 0 : 1;  // soldier / peasant
	}

	// ------------------------------------------------------------------ //
	//  goals
	// ------------------------------------------------------------------ //

	@Override
	protected void registerGoals() {
		// Lower numbers take precedence, so floating and melee pre-empt shade-seeking, strolling
		// and looking around.
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(2, new Melee(this, 1.0D, 0.6D));
		goalSelector.addGoal(3, new SeekShade(this));
		goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
		goalSelector.addGoal(8, new RandomLookAroundGoal(this));

		// Retaliation sits ahead of plain player targeting, and setAlertOthers lets nearby mobs
		// join in.
		targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, true));
	}

	// ------------------------------------------------------------------ //
	//  combat (body-controls)
	// ------------------------------------------------------------------ //

	@Override
	public boolean canBreatheUnderwater() { return true; }

	@Override
	public void startAttack(LivingEntity target) {
		// The pre-increment makes the first blow count 1, so the pattern is swipe, swipe, grapple,
		// repeating. Moves started through perform do not advance this counter.
		Blow next = ++blows % 3 == 0 ? GRAPPLE : SWIPE;   // every 3rd blow is the grapple
		begin(next);
		// Without this reset, a grip left over from an earlier grapple could slow or bite during
		// the new blow.
		gripped = null;
		playSound(Undead.ZOMBIE_ATTACK, 0.9F, next == GRAPPLE ? getVoicePitch() * 0.85F : getVoicePitch());
	}

	/** The LURCH - a short forward throw at the target. */
	public void lurch(LivingEntity target) {
		setTarget(target);
		// nextInt(60) yields 0 to 59, so the next lurch waits 100 to 159 ticks.
		lurchWait = 100 + random.nextInt(60);
		begin(LURCH);
		getLookControl().setLookAt(target, 30.0F, 30.0F);
		playSound(Undead.ZOMBIE_ATTACK, 1.0F, getVoicePitch() * 0.8F);
	}

	@Override
	public boolean perform(String move, @Nullable LivingEntity target) {
		// The target is set before the move name is checked, so even a rejected move still
		// retargets.
		if (target != null) setTarget(target);
		switch (move) {
			case "swipe" -> begin(SWIPE);
			case "grapple" -> { gripped = null; begin(GRAPPLE); }
			// A lurch has no direction without a target, so it reports failure instead of running.
			case "lurch" -> { if (target == null) return false; lurch(target); }
			default -> { return false; }
		}
		return true;
	}

	@Override
	protected void during(Blow b, int age, @Nullable LivingEntity target) {
		// Movement, effects and damage run only on the server side.
		if (!(level() instanceof ServerLevel level)) return;

		if (b == LURCH && age == LURCH_OFF) {
			// The stop distance is half of each body's width plus 0.4. For two bodies 0.6 wide
			// that is 0.3 + 0.3 + 0.4 = 1.0 block, so the throw ends just short of overlap.
			Vec3 to = target != null
					? MoveDrive.toward(position(), target.position(), LURCH_MOST,
						getBbWidth() / 2.0F + target.getBbWidth() / 2.0F + 0.4)
					: position().add(Vec3.directionFromRotation(0.0F, getYRot())
						.scale(LURCH_MOST));
			// The age check fires once per lurch, so the drive starts exactly once.
			drive.start(this, to, LURCH_TICKS, 0.0);
			UndeadMoves.dust(level, this, to.subtract(position()), 14);
		}

		if (b == GRAPPLE) {
			// The grip: keep the snared one slowed while in reach, then bite again.
			if (gripped != null && gripped.isAlive() && inReach(gripped, 1.2)) {
				// Slowness at amplifier 4 is reapplied every 5 ticks but lasts 8, so the effect
				// never lapses while the grip holds.
				if (age % 5 == 0)
					gripped.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 4, false, false), this);
			} else {
				// Once released, the grip stays null for the rest of this blow, which also cancels
				// the second bite.
				gripped = null;
			}
			if (gripped != null && age == SECOND_BITE)
				bite(level, gripped, 0.6F);
		}
	}

	@Override
	protected void impact(Blow b, @Nullable LivingEntity target) {
		// Every blow needs a target still within reach 1.0 at impact, or nothing happens.
		if (!(level() instanceof ServerLevel level) || target == null || !inReach(target, 1.0D))
			return;

		if (b == GRAPPLE) {
			// A grapple hits at a 0.8 multiplier, and in the callback it records the struck entity
			// as gripped and slows it for 20 ticks, which hands the hold over to during.
			Guard.hit(this, target, 0.8F, hit -> {
				gripped = hit;
				hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 4, false, false), this);
				Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, hit.position()).entity(hit).target(this)
						.size(hit.getBbHeight()).param(1.0).life(20).send();
				playSound(Undead.ZOMBIE_GRAPPLE, 1.0F, getVoicePitch());
			});
		} else if (b == LURCH) {
			// The lurch lands at a 0.75 multiplier with only a sound and no grip.
			Guard.hit(this, target, 0.75F, hit -> {
				playSound(Undead.ZOMBIE_GRAPPLE, 0.7F, getVoicePitch() * 1.1F);
			});
		} else {
			// Swipes, and any other blow, fall back to the standard melee hit.
			doHurtTarget(level, target);
		}
	}

	/**
	 * mult scales the Guard.hit damage; during calls this with 0.6 for the grapple's second bite.
	 */
	private void bite(ServerLevel level, LivingEntity t, float mult) {
		Guard.hit(this, t, mult, v -> {
			Vfx.at(level, Vfx.Kind.UNDEAD_MOVE, v.position()).entity(v).target(this)
					.size(v.getBbHeight()).param(1.0).life(14).send();
			playSound(Undead.ZOMBIE_GRAPPLE, 1.0F, getVoicePitch() * 0.95F);
		});
	}

	// ------------------------------------------------------------------ //
	//  the signature: lurch at a target in mid range
	// ------------------------------------------------------------------ //

	@Override
	public void aiStep() {
		super.aiStep();

		if (!(level() instanceof ServerLevel) || isNoAi()) return;
		// The cooldown ticks down on every server tick, including ticks with no target.
		if (lurchWait > 0) lurchWait--;

		LivingEntity t = getTarget();
		// Being on the ground is required so a lurch cannot start mid-air.
		if (t == null || lurchWait > 0 || !readyToAttack() || !onGround()) return;
		// Creative and spectator players are never lurched at.
		if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return;

		double d = distanceTo(t);
		// Both bounds are exclusive: a target at exactly 3.5 or 7.0 blocks is not lurched at.
		if (d <= 3.5 || d >= 7.0) return;
		// The vertical gap must be under 1.5 blocks and the line of sight clear, so targets on
		// ledges or behind walls are left to the melee goal.
		if (Math.abs(t.getY() - getY()) >= 1.5 || !hasLineOfSight(t)) return;

		lurch(t);
	}

	// ------------------------------------------------------------------ //
	//  animation
	// ------------------------------------------------------------------ //

	@Override
	protected void attackAnims(AnimationController<UndeadMob> attack) {
		// These keys are the same strings used as Blow names and as perform's move names.
		attack.triggerableAnim("swipe", SWIPE_ANIM)
				.triggerableAnim("grapple", GRAPPLE_ANIM)
				.triggerableAnim("lurch", LURCH_ANIM);
	}

	// ------------------------------------------------------------------ //
	//  bones
	// ------------------------------------------------------------------ //

	@Override protected double walkBps() { return WALK_BPS; }
	@Override protected double runBps() { return RUN_BPS; }
	@Override protected Optional<ResourceKey<LootTable>> lookLoot() {
		// Only the drowned look supplies its own loot table; every other look returns empty.
		return lookId() == 2 ? Optional.of(loot("entities/zombie_drowned")) : Optional.empty();
	}
	@Override protected int crumbleColor() {
		// The crumble tint depends on the look: one colour for dried, one for drowned, and one
		// shared by soldier and peasant.
		return lookId() == 3 ? 0xB8A27A : lookId() == 2 ? 0x55604A : 0x6E5A44;
	}

	@Override protected int crumbleKind() { return 0; }

	@Override protected @Nullable SoundEvent getAmbientSound() { return Undead.ZOMBIE_AMBIENT; }
	@Override protected SoundEvent getHurtSound(DamageSource source) { return Undead.ZOMBIE_HURT; }
	@Override protected SoundEvent getDeathSound() { return Undead.ZOMBIE_DEATH; }

	/**
	 * Built once at class load from the walk and run speeds declared above.
	 */
	private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.SQUELCH,
					WALK_BPS, 1.3, 2)
			.run(RUN_BPS, 0.75, 2, 3.0)
			.plainSpeed();

	@Override protected float nextStep() { return Footsteps.nextStep(this, STEPS); }
	@Override protected void playStepSound(BlockPos pos, BlockState state) {
		Footsteps.play(this, STEPS, state);
	}
}
