package com.pelvanor.tempest.boss.zelanus;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.pelvanor.tempest.boss.BossDef;
import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.FlightBodyControl;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.entity.insect.InsectoidMob;
import com.pelvanor.tempest.entity.insect.Insectoids;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.species.Toughness;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class Peliod extends BossMob implements BossPart.Host, Flyer {

	/* Flight */

	private static final Flight.Sync FLIGHT = Flight.Sync.of(Peliod.class);
	private final Flight flight = new Flight(Flyers.PELIOD, FLIGHT);

	public static final int PHASE_BROOD = 0;
	public static final int PHASE_QUEEN = 1;
	public static final int PHASE_EMPRESS = 2;
	/** Intro tick at which she becomes visible. */
	public static final int REVEAL_AT = 50;
	/** Intro tick at which she roars. */
	public static final int ROAR_AT = 120;

	@Override
	public Flight flight() {
		return flight;
	}

	@Override
	public boolean onTheWing() {
		// Only the last phase flies, and only while she is off the ground.
		return phase() == Peliod.PHASE_EMPRESS && state() == State.FIGHT && isAlive() && !onGround();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		FLIGHT.define(builder);
	}

	@Override
	protected BodyRotationControl createBodyControl() {
		return new FlightBodyControl(this, this::onTheWing);
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) flight.clientTick(this, false);
		else {
			if (!onTheWing()) flight.ground();
			flight.sync(this);
		}
	}

	/** A manoeuvre she is performing this tick; she can do only one at a time. */
	enum Move {
		/** The mandibles snap shut on the arc in front of her. */
		MANDIBLE(22),
		/** She flings sand at where her foes stand. */
		SAND(34),
		/** She drags everything on the rim toward her. */
		PULL(80),
		/** She climbs out of the pit. */
		CLIMB(40),
		/** She charges along a line. */
		CHARGE(40),
		/** She beats her wings and shoves everything off the front. */
		GALE(50),
		/** She lays brood. */
		BIRTH(30),
		/** She dives onto one foe. */
		SWOOP(44),
		/** The sacrificial restoration. */
		RESTORE(60),
		/** The crystalline prism. */
		PRISM(30),
		/** Planes of cut space fan out around her. */
		RIFT(56),
		/** The sealed domain. */
		DOMAIN(40),
		/** The meteor shower. */
		METEOR(72);
		final int ticks;
		Move(int ticks) { this.ticks = ticks; }
	}

	/** Half the front arc the gale covers. */
	static final double GALE_COS = Math.cos(Math.toRadians(25));
	/** How long a warning runs before its hit lands. */
	static final int SAND_WARN = 20;
	static final int PULL_TELL = 30;
	/** Her charge lines up now and rushes a heartbeat later. */
	static final int CHARGE_TELL = 24, CHARGE_RUSH = 12;
	static final int GALE_TELL = 20;
	static final int SWOOP_TELL = 30;
	/** A patch of sand, as wide as it looks. */
	static final double SAND_RADIUS = 2.0;
	/** How wide a charge cuts, and how far it reaches. */
	static final double CHARGE_HALF = 2.2;
	static final double CHARGE_LENGTH = 18.0;
	/** How wide the swoop's landing bites. */
	static final double SWOOP_HALF = 2.5;
	/** Her altitude above the arena floor. */
	static final double FLY_HEIGHT = 7.0;
	/** How much a blow that is neither blast nor physical counts for. */
	static final float JAMMED = 0.6f;

	public Peliod(EntityType<? extends Peliod> type, Level level) {
		super(type, level);
		xpReward = 120;
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 1000)
				.add(Attributes.MOVEMENT_SPEED, 0.22)
				.add(Attributes.ATTACK_DAMAGE, 12)
				.add(Attributes.FOLLOW_RANGE, 64)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1)
				.add(Attributes.STEP_HEIGHT, 2);
	}

	@Override
	public Identifier bossId() {
		return ZelanusBoss.PELIOD_ID;
	}

	/* Fixtures */

	/** Visible out to 192 blocks. */
	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Compared against 192 squared, since the distance given is squared.
		return distance < 192d * 192d;
	}

	/** Sound where she stands. */
	void sound(SoundEvent s, float volume, float pitch) {
		level().playSound(null, getX(), getY() + 1.5, getZ(), s, SoundSource.HOSTILE, volume, pitch);
	}

	/** Where she is facing, flat. */
	Vec3 forward() {
		double r = Math.toRadians(getYRot());
		return new Vec3(-Math.sin(r), 0, Math.cos(r));
	}

	/** The front of her head. */
	public Vec3 head() {
		return position().add(forward().scale(3.2)).add(0, 3.4, 0);
	}

	/** The tip at the back of her abdomen. */
	public Vec3 abdomenTip() {
		return position().add(forward().scale(-4.6)).add(0, 2.3, 0);
	}

	/* Hitting people where they are standing */

	/** Whoever she wants to hit at all. */
	static boolean foeOf(LivingEntity e) {
		if (!e.isAlive() || e instanceof Peliod || e instanceof Zelanus
				|| e instanceof BroodCluster || e instanceof InsectoidMob) return false;
		return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
	}

	/** Every foe within r of c on the ground. */
	private List<LivingEntity> foesNear(Vec3 c, double r) {
		return level().getEntitiesOfClass(LivingEntity.class,
				new AABB(c, c).inflate(r, 6, r),
				e -> foeOf(e) && flat(e.position(), c) <= r);
	}

	/** Distance on the ground, ignoring height. */
	static double flat(Vec3 a, Vec3 b) {
		return Math.hypot(a.x - b.x, a.z - b.z);
	}

	/** The solid surface under (x, z). */
	static Vec3 ground(ServerLevel level, Vec3 at) {
		BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 3, at.z).mutable();
		// The search starts 3 above the point and drops up to 16 blocks to the first block with
		// collision below. It then rises up to 6 blocks out of any solid.
		for (int i = 0; i < 16 && level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty(); i++) p.move(0, -1, 0);
		for (int i = 0; i < 6 && !level.getBlockState(p).getCollisionShape(level, p).isEmpty(); i++) p.move(0, 1, 0);
		return new Vec3(at.x, p.getY(), at.z);
	}

	/** Turns her toward v, at most maxTurn degrees this tick. */
	private void faceAlong(Vec3 v, float maxTurn) {
		// A near-zero flat vector has no direction, so she keeps her yaw.
		if (v.x * v.x + v.z * v.z < 1.0e-4) return;
		// This inverts forward(), which is (-sin, cos) of the yaw.
		float want = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
		float now = getYRot();
		float yaw = Mth.approachDegrees(now, want, maxTurn);
		setYRot(yaw); setYBodyRot(yaw); setYHeadRot(yaw);
	}

	/** Scars the ground, but never near the centre of the arena. */
	private void scarAway(ServerLevel level, Vec3 at, double r) {
		// Nothing is scarred within 7 + r of the centre.
		if (flat(at, anchor()) > 7 + r)
			scar(level, at, r, WorldScars.Style.CRATER);
	}

	/** Hurts a foe as Peliod, through the guard. */
	private boolean strike(ServerLevel level, LivingEntity e, float damage) {
		return strike(level, e, damage, null);
	}
	/** Hurts a foe as Peliod, and runs onLand if it landed. */
	private boolean strike(ServerLevel level, LivingEntity e, float damage, @Nullable Consumer<LivingEntity> onLand) {
		return Guard.strike(this, e, damageSources().mobAttack(this), damage, onLand);
	}
	private boolean strike(ServerLevel level, LivingEntity e,
			ResourceKey<DamageType> type, float damage,
			@Nullable Consumer<LivingEntity> onLand) {
		return Guard.strike(this, e, level.damageSources().source(type, this), damage, onLand);
	}

	private static void push(LivingEntity e, Vec3 v) {
		e.setDeltaMovement(e.getDeltaMovement().add(v));
		e.needsSync = true;
		if (e instanceof ServerPlayer sp) sp.syncVelocity = true;
	}

	/* Her body, spread out over the floor. */

	record PartSpec(String name, float w, float h, double forward, double up, float factor) {}

	static final List<PartSpec> PARTS = List.of(
			new PartSpec("head", 2.8f, 2.2f, 2.9, 2.5, 1.25f),
			new PartSpec("abdomen", 4.4f, 4.2f, -2.6, 1.0, 1.0f),
			new PartSpec("abdomen_tip", 3.0f, 3.0f, -4.4, 1.4, 1.0f));
	private final List<BossPart> bodyParts = new ArrayList<>();

	/** Keeps her body parts alive and in place, respawning them all if any went missing. */
	private void keepParts(ServerLevel level) {
		// If any part is missing, all are respawned, so index i of bodyParts always matches PARTS.
		if (bodyParts.size() != PARTS.size() || bodyParts.stream().anyMatch(Entity::isRemoved)) {
			for (BossPart p : bodyParts) p.discard();
			bodyParts.clear();
			for (PartSpec s : PARTS) {
				BossPart p = BossPart.of(this, s.name, s.w, s.h, s.factor);
				p.placeCentre(partCentre(s));
				level.addFreshEntity(p);
				bodyParts.add(p);
			}
		}
		for (int i = 0; i < PARTS.size(); i++)
			bodyParts.get(i).placeCentre(partCentre(PARTS.get(i)));
	}

	private Vec3 partCentre(PartSpec s) {
		// up is the part's base, so half its height is added to reach the centre.
		return position().add(forward().scale(s.forward)).add(0, s.up + s.h / 2, 0);
	}

	public List<BossPart> parts() { return List.copyOf(bodyParts); }

	@Override
	public void aiStep() {
		super.aiStep();
		// No parts exist while she is invisible, which covers the intro until the reveal.
		if (!(level() instanceof ServerLevel level) || !isAlive() || isInvisible()) return;
		keepParts(level);
	}

	/** A part takes damage on her behalf. */
	@Override
	public boolean hurtFromPart(ServerLevel level, BossPart part, DamageSource source, float amount) {
		return hurtServer(level, source, amount);
	}

	@Override
	public void remove(RemovalReason reason) {
		super.remove(reason);
		for (BossPart p : bodyParts) p.discard();
		bodyParts.clear();
	}

	/** Hidden until the intro reveals her. */
	@Override
	protected boolean hiddenUntilRevealed() {
		return true;
	}

	@Override
	protected void introBegins(ServerLevel level) {
		setInvisible(true);
		Vfx.at(level, Vfx.Kind.PELIOD_RISE, anchor()).entity(this)
				.size(9).life(def().introTicks()).send();
		sound(ZelanusBoss.SOUND_PELIOD_RISE, 4, 0.7f);
	}

	@Override
	protected void introTick(ServerLevel level, int tick) {
		setYRot(anchorYaw()); setYBodyRot(anchorYaw()); setYHeadRot(anchorYaw());
		if (tick >= REVEAL_AT && isInvisible()) setInvisible(false);
		if (tick == REVEAL_AT) sound(ZelanusBoss.SOUND_PELIOD_RISE, 6, 0.6f);
		if (tick == 110) sound(ZelanusBoss.SOUND_PELIOD_WINGS, 4, 0.8f);
		if (tick == ROAR_AT) sound(ZelanusBoss.SOUND_PELIOD_VOICE, 6, 0.75f);
	}

	/* Pacing phases */

	@Override
	protected void phaseBegins(ServerLevel level, int phase) {
		move = null;
		strikes.clear();
		setInvisible(false);
		if (phase == PHASE_BROOD) {
			setNoGravity(false);
			layClusters(level);
		} else if (phase == PHASE_QUEEN) {
			sound(ZelanusBoss.SOUND_PELIOD_VOICE, 6, 0.7f);
			// Her arts come ready early in this phase.
			prismCd = 70; riftCd = 150; domainCd = 260;
			// She climbs out of the pit at once.
			start(level, Move.CLIMB, foe(challengersInArena(level)));
		} else if (phase == PHASE_EMPRESS) {
			sound(ZelanusBoss.SOUND_PELIOD_VOICE, 6, 0.65f);
			sound(ZelanusBoss.SOUND_PELIOD_WINGS, 5, 0.75f);
			setNoGravity(true);
			meteorCd = 40;
			// max keeps a longer cooldown already running.
			prismCd = Math.max(prismCd, 200);
			riftCd = Math.max(riftCd, 120);
			domainCd = Math.max(domainCd, 300);
		}
	}

	/* Her brood clusters */

	/** The clusters laid around the pit. */
	private final List<UUID> clusters = new ArrayList<>();
	static final double CLUSTER_RING = 20;

	static final int CLUSTERS = 6, CLUSTERS_MAX = 8;

	private void layClusters(ServerLevel level) {
		clusters.clear();
		int n = Math.min(CLUSTERS_MAX, addsFor(CLUSTERS));
		Vec3 c = anchor();
		// The ring is rotated half a spacing off her yaw. With six clusters they stand 60° apart,
		// the first 30° in.
		double base = Math.toRadians(anchorYaw()) + Math.PI / n;
		for (int i = 0; i < n; i++) {
			double a = base + Math.PI * 2 * i / n;
			Vec3 at = ground(level, new Vec3(c.x + Math.cos(a) * CLUSTER_RING, c.y + 4, c.z + Math.sin(a) * CLUSTER_RING));
			BroodCluster b = ZelanusBoss.BROOD_CLUSTER.create(level, EntitySpawnReason.MOB_SUMMONED);
			if (b == null) continue;
			// The atan2 alone gives the yaw that points away from the centre. The extra 180 turns
			// the cluster to face her.
			b.setYRot((float) Math.toDegrees(Math.atan2(c.x - at.x, at.z - c.z)) + 180);
			callAdd(level, b, at);
			clusters.add(b.getUUID());
			Vfx.at(level, Vfx.Kind.BROOD_HATCH, b.top()).entity(b).life(30).send();
		}
		// Zero draws the filaments on the next brood tick.
		tetherCd = 0;
	}

	/** A cluster has burst; she feels it. */
	void clusterBurst(ServerLevel level, BroodCluster b) {
		clusters.remove(b.getUUID());
		sound(ZelanusBoss.SOUND_PELIOD_HURT, 4, 0.7f);
	}

	/** Base ticks between hatchings, shared out among the clusters still standing. */
	static final int HATCH_EVERY = 200;

	/* Arena moves */

	/** How far the mandibles reach. */
	static final double MANDIBLE_REACH = 5.2;
	/** How far the pull reaches from the centre. */
	static final double PULL_RADIUS = 14;
	/** How far the gale reaches. */
	static final double GALE_RANGE = 14;

	/** The move under way, if any. */
	private @Nullable Move move;
	private int moveTicks;
	/** Who she means to hit, named when the move began. */
	private @Nullable LivingEntity moveTarget;
	/** Her cooldowns, in ticks, mostly set when each move ends. */
	private int mandibleCd, sandCd = 50, pullCd = 120, chargeCd = 60, galeCd = 80,
			birthCd = 120, swoopCd = 60;
	private int meteorCd;
	/** Where a travelling move starts and ends. */
	private Vec3 from = Vec3.ZERO;
	private Vec3 to = Vec3.ZERO;

	/** Who the current move has already hit. Reset when a move begins. */
	private final Set<UUID> hit = new HashSet<>();

	/** A patch of flung sand, waiting to land. */
	static final class Strike {
		final Vec3 at;
		int age;

		Strike(Vec3 at) {
			this.at = at;
		}
	}
	private final List<Strike> strikes = new ArrayList<>();

	/** A marked meteor, waiting to fall. */
	static final class Meteor {
		final Vec3 at;
		int age;

		Meteor(Vec3 at) {
			this.at = at;
		}
	}

	@Override
	protected void tickFight(ServerLevel level, int phase, List<ServerPlayer> in) {
		fallDistance = 0;
		pruneBrood(level);
		// While calm, cooldowns, sand and arts do not advance.
		if (calm) {
			getNavigation().stop();
			if (phase == PHASE_EMPRESS) hover(level, null);
			return;
		}
		tickStrikes(level);
		tickArts(level);
		if (phase == PHASE_BROOD) {
			tethers(level);
			hatch(level);
		}
		// Cooldowns keep falling below zero while they wait. Every check uses <= 0.
		mandibleCd--; sandCd--; pullCd--; chargeCd--; galeCd--; birthCd--; swoopCd--;
		prismCd--; riftCd--; domainCd--; meteorCd--;
		ServerPlayer foe = foe(in);
		setTarget(foe);
		// Reeling from a broken prism: she does nothing else.
		if (reelTicks > 0) {
			reelTicks--;
			getNavigation().stop();
			if (phase == PHASE_EMPRESS) hover(level, null);
			return;
		}
		// When a move ends this tick, control falls through, so a new move can be chosen on the
		// same tick.
		if (move != null) {
			tickMove(level);
			if (move != null) {
				body(level, foe, phase);
				return;
			}
		}
		body(level, foe, phase);
		if (foe == null) return;
		double flat = flat(position(), foe.position());
		double toHead = flat(head(), foe.position());
		int cap = broodCap();
		if (phase == PHASE_BROOD) {
			if (toHead < MANDIBLE_REACH && mandibleCd <= 0) start(level, Move.MANDIBLE, foe);
			else if (pullCd <= 0 && !foesNear(anchor(), PULL_RADIUS).isEmpty()) start(level, Move.PULL, foe);
			else if (sandCd <= 0) start(level, Move.SAND, foe);
		} else if (phase == PHASE_QUEEN) {
			if (toHead < MANDIBLE_REACH && mandibleCd <= 0) start(level, Move.MANDIBLE, foe);
			else if (prismCd <= 0 && prismTicks <= 0) start(level, Move.PRISM, foe);
			else if (riftCd <= 0 && flat < 15) start(level, Move.RIFT, foe);
			else if (domainCd <= 0 && domainTicks <= 0 && flat > 6) start(level, Move.DOMAIN, foe);
			else if (chargeCd <= 0 && flat > 8 && flat < 22) start(level, Move.CHARGE, foe);
			else if (galeCd <= 0 && flat < 12) start(level, Move.GALE, foe);
			else if (birthCd <= 0 && brood.size() < cap) start(level, Move.BIRTH, foe);
			else if (sandCd <= 0 && flat > 6) start(level, Move.SAND, foe);
		} else {
			// Restore runs only once per fight, below 25% health (250 of 1000), with at least two
			// brood.
			if (!restored && getHealth() / getMaxHealth() < 0.25f && brood.size() >= 2) start(level, Move.RESTORE, foe);
			else if (meteorCd <= 0 && meteors.isEmpty()) start(level, Move.METEOR, foe);
			else if (swoopCd <= 0) start(level, Move.SWOOP, foe);
			else if (prismCd <= 0 && prismTicks <= 0) start(level, Move.PRISM, foe);
			else if (riftCd <= 0 && flat < RIFT_RANGE) start(level, Move.RIFT, foe);
			else if (domainCd <= 0 && domainTicks <= 0) start(level, Move.DOMAIN, foe);
			else if (galeCd <= 0 && flat < GALE_RANGE) start(level, Move.GALE, foe);
			else if (birthCd <= 0 && brood.size() < cap) start(level, Move.BIRTH, foe);
			else if (sandCd <= 0) start(level, Move.SAND, foe);
		}
	}

	/** Moves her body between and during moves. */
	private void body(ServerLevel level, @Nullable LivingEntity foe, int phase) {
		Move m = move;
		if (foe != null) flight.dive().track(foe);
		// These stretches of a move place her body themselves.
		if (m == Move.CLIMB || (m == Move.CHARGE && moveTicks >= CHARGE_TELL)
				|| (m == Move.SWOOP && moveTicks >= SWOOP_TELL)
				|| (m == Move.DOMAIN && moveTicks >= DOMAIN_TELL && moveTicks <= DOMAIN_TELL + 2)) return;
		if (phase == PHASE_BROOD) {
			// In the pit she stays put and only turns.
			Vec3 a = anchor();
			// 2.25 is 1.5 squared, so she is snapped back once she drifts 1.5 blocks off the
			// anchor.
			if (position().distanceToSqr(a) > 2.25) teleportTo(a.x, a.y, a.z);
			setDeltaMovement(0, getDeltaMovement().y, 0);
			if (foe != null) faceAlong(foe.position().subtract(position()), 4);
			return;
		}
		if (phase == PHASE_EMPRESS) {
			hover(level, foe);
			return;
		}
		if (foe == null) return;
		Vec3 toFoe = foe.position().subtract(position());
		faceAlong(toFoe, m == null ? 6 : 3);
		// During these moves she only turns in place.
		boolean still = m == Move.MANDIBLE || m == Move.GALE || m == Move.BIRTH || m == Move.RESTORE
				|| m == Move.CHARGE || m == Move.PRISM || m == Move.RIFT || m == Move.DOMAIN || m == Move.METEOR;
		if (!still && flat(head(), foe.position()) > 4)
			getMoveControl().setWantedPosition(foe.getX(), foe.getY(), foe.getZ(), 1.0);
		else getNavigation().stop();
	}

	/** Circles the foe (or the centre) at flying height, kept inside the arena. */
	private void hover(ServerLevel level, @Nullable LivingEntity foe) {
		setNoGravity(true);
		Vec3 centre = foe == null ? anchor() : foe.position();
		// 0.012 rad per tick circles once in about 524 ticks. The radius is 10 around a foe and 4
		// around the centre.
		double ang = tickCount * 0.012;
		double rad = foe == null ? 4 : 10;
		Vec3 p = centre.add(Math.cos(ang) * rad, 0, Math.sin(ang) * rad);
		Vec3 a = anchor();
		Vec3 off = new Vec3(p.x - a.x, 0, p.z - a.z);
		// The circle is clamped 6 inside the arena edge.
		double r = def().arenaRadius() - 6;
		if (off.length() > r) p = new Vec3(a.x + off.x / off.length() * r, p.y, a.z + off.z / off.length() * r);
		double floor = ground(level, new Vec3(p.x, a.y + 6, p.z)).y;
		// The floor is sampled from 6 above the anchor. The bob adds ±0.6 on top of the flying
		// height.
		Vec3 want = new Vec3(p.x, floor + FLY_HEIGHT + Math.sin(tickCount * 0.05) * 0.6, p.z);
		Vec3 toFoe = foe == null ? null : foe.position().subtract(position());
		if (toFoe != null && toFoe.horizontalDistanceSqr() > 1.0e-4)
			flight.face((float) Math.toDegrees(Math.atan2(-toFoe.x, toFoe.z)));
		// She steers more slowly while a move is under way.
		flight.step(this, want, move == null ? 0.25 : 0.1);
		setYHeadRot(getYRot());
	}

	@Override
	public boolean isNoGravity() {
		// She floats throughout the last-phase fight, whatever setNoGravity holds.
		return phase() == PHASE_EMPRESS && state() == State.FIGHT && isAlive() || super.isNoGravity();
	}

	/** Begins a move: its animation, its warning and whatever it has to measure up front. */
	private void start(ServerLevel level, Move m, @Nullable LivingEntity target) {
		move = m;
		moveTicks = 0;
		moveTarget = target;
		hit.clear();
		getNavigation().stop();
		// The last phase plays its own rift animation. Every other name must match a trigger
		// registered in registerControllers.
		triggerAnim("action", m == Move.RIFT && phase() == PHASE_EMPRESS ? "rift2" : m.name().toLowerCase(Locale.ROOT));
		switch (m) {
			case MANDIBLE -> {
				Vfx.at(level, Vfx.Kind.ZELANUS_TELL, head()).entity(this).param(3).life(12).send();
				sound(ZelanusBoss.SOUND_PELIOD_VOICE, 2.5f, 1.1f);
			}
			case PULL -> {
				pullFound = 0;
				pullPushes = 0;
				Vfx.at(level, Vfx.Kind.PELIOD_PULL, anchor()).entity(this).size(PULL_RADIUS).param(PULL_TELL).life(m.ticks).send();
				sound(ZelanusBoss.SOUND_PELIOD_RISE, 4, 0.9f);
			}
			case CLIMB -> {
				from = position();
				Vec3 dir = target == null ? forward() : target.position().subtract(anchor()).multiply(1, 0, 1);
				dir = dir.lengthSqr() < 1.0e-4 ? forward() : dir.normalize();
				// The climb lands 10 blocks out from the centre, toward the foe.
				to = ground(level, anchor().add(dir.scale(10)).add(0, 4, 0));
				faceAlong(dir, 180);
				Vfx.at(level, Vfx.Kind.PELIOD_RISE, anchor()).entity(this).size(9).param(1).life(40).send();
			}
			case CHARGE -> {
				from = position();
				Vec3 dir = target == null ? forward() : target.position().subtract(from).multiply(1, 0, 1);
				dir = dir.lengthSqr() < 1.0e-4 ? forward() : dir.normalize();
				// The charge runs 18 blocks, pulled in to stay 6 inside the edge.
				to = clampToArena(from.add(dir.scale(CHARGE_LENGTH)), 6);
				to = ground(level, to.add(0, 2, 0));
				faceAlong(dir, 180);
				Vfx.at(level, Vfx.Kind.PELIOD_CHARGE, from).entity(this).dir(to.subtract(from)).size(CHARGE_HALF)
						.param(CHARGE_TELL).life(m.ticks).send();
				sound(ZelanusBoss.SOUND_PELIOD_VOICE, 3, 0.9f);
			}
			case GALE -> {
				Vfx.at(level, Vfx.Kind.PELIOD_GALE, head()).entity(this).dir(forward()).size(GALE_RANGE).param(GALE_TELL)
						.life(m.ticks).send();
				sound(ZelanusBoss.SOUND_PELIOD_WINGS, 3, 0.9f);
			}
			case BIRTH -> sound(ZelanusBoss.SOUND_PELIOD_VOICE, 2.5f, 0.8f);
			case SWOOP -> {
				// Aims where the foe should be 25 ticks on.
				Vec3 foeAt = target == null ? null : flight.dive().lead(target, 25);
				Vec3 dir = foeAt == null ? forward() : foeAt.subtract(position()).multiply(1, 0, 1);
				dir = dir.lengthSqr() < 1.0e-4 ? forward() : dir.normalize();
				from = position().add(0, 3, 0);
				// The swoop ends 6 blocks past the foe, at least 6 inside the edge, and 1.5 above
				// the floor.
				Vec3 end = foeAt == null ? position().add(dir.scale(16)) : foeAt.add(dir.scale(6));
				end = clampToArena(end, 6);
				to = ground(level, end.add(0, 4, 0)).add(0, 1.5, 0);
				Vfx.at(level, Vfx.Kind.PELIOD_SWOOP, from).entity(this).dir(to.subtract(from)).size(SWOOP_HALF)
						.param(SWOOP_TELL).life(m.ticks).send();
				sound(ZelanusBoss.SOUND_PELIOD_WINGS, 4, 0.7f);
			}
			case RESTORE -> {
				Vfx.at(level, Vfx.Kind.PELIOD_RESTORE, getBoundingBox().getCenter()).entity(this).param(brood.size())
						.life(m.ticks).send();
				sound(ZelanusBoss.SOUND_DRAIN, 4, 1.1f);
			}
			case PRISM -> {
				prismId = Vfx.nextId();
				Vfx.at(level, Vfx.Kind.PELIOD_PRISM, getBoundingBox().getCenter()).entity(this).id(prismId)
						.size(PRISM_RADIUS).param(PRISM_RAISE).life(PRISM_RAISE + PRISM_LAST).send();
				sound(ZelanusBoss.SOUND_PELIOD_WINGS, 3, 1.0f);
			}
			case RIFT -> {
				riftAt = ground(level, position());
				riftAngles.clear();
				Vec3 aim = target == null ? forward() : target.position().subtract(riftAt).multiply(1, 0, 1);
				if (aim.lengthSqr() < 1.0e-4) aim = forward();
				double first = Math.atan2(aim.x, aim.z);
				int n = phase() == PHASE_EMPRESS ? RIFT_PLANES_EMPRESS : RIFT_PLANES;
				int waves = phase() == PHASE_EMPRESS ? 2 : 1;
				// A second wave falls between the planes of the first.
				for (int w = 0; w < waves; w++)
					for (int i = 0; i < n; i++)
						riftAngles.add(first + Math.PI * 2 * (i + 0.5 * w) / n);
				if (target != null) faceAlong(aim, 180);
				Vfx.at(level, Vfx.Kind.PELIOD_RIFT, riftAt).entity(this)
						.dir(new Vec3(Math.sin(first), 0, Math.cos(first))).size(RIFT_RANGE).param(RIFT_TELL)
						.color(n + 100 * waves).life(m.ticks).send();
				sound(ZelanusBoss.SOUND_PELIOD_DOMAIN, 2.5f, 1.25f);
			}
			case DOMAIN -> {
				Vec3 here = position();
				Vec3 aimAt = target == null ? here.add(forward().scale(14)) : target.position();
				Vec3 back = here.subtract(aimAt).multiply(1, 0, 1);
				back = back.lengthSqr() < 1.0e-4 ? forward().scale(-1) : back.normalize();
				// The domain centre is 7 blocks from the target, on her side. With a 12-block
				// radius, the target stands inside.
				Vec3 land = clampToArena(aimAt.add(back.scale(DOMAIN_STEP)), 8);
				Vec3 floor = ground(level, land.add(0, 4, 0));
				// In the last phase she opens it from flying height above that floor.
				domainStep = phase() == PHASE_EMPRESS ? floor.add(0, FLY_HEIGHT, 0) : floor;
				domainAt = floor;
				Vfx.at(level, Vfx.Kind.PELIOD_DOMAIN, floor).entity(this).dir(ground(level, here).subtract(floor))
						.size(DOMAIN_RADIUS).param(DOMAIN_TELL).life(DOMAIN_TELL + DOMAIN_OPEN + DOMAIN_LAST).send();
				sound(ZelanusBoss.SOUND_PELIOD_RIFT, 2.5f, 0.8f);
			}
			case METEOR -> {
				Vfx.at(level, Vfx.Kind.PELIOD_METEOR_SKY, meteorSky()).entity(this).param(METEOR_CALL).size(10)
						.life(m.ticks + 30).send();
				sound(ZelanusBoss.SOUND_PELIOD_VOICE, 5, 0.6f);
				sound(ZelanusBoss.SOUND_PELIOD_DOMAIN, 4, 0.7f);
				// The meteor count is 10, plus 3 for each extra challenger, capped at 18. One
				// challenger gets 10, two get 13, three get 16, and four or more get 18.
				meteorsLeft = Math.min(METEORS_MAX, METEORS + 3 * (challengers() - 1));
				// The marks are spread over the 44 ticks between the call and 4 ticks before the
				// end. 10 meteors come every 4 ticks, the last at tick 60. 13 come every 3 ticks.
				// 16 or 18 come every 2 ticks, the last at tick 58.
				meteorEvery = Math.max(2, (m.ticks - METEOR_CALL - 4) / meteorsLeft);
			}
		}
	}

	/** Pulls p in so it stays margin inside the arena edge. */
	private Vec3 clampToArena(Vec3 p, double margin) {
		Vec3 a = anchor();
		double r = def().arenaRadius() - margin;
		Vec3 off = new Vec3(p.x - a.x, 0, p.z - a.z);
		return off.length() <= r ? p : new Vec3(a.x + off.x / off.length() * r, p.y, a.z + off.z / off.length() * r);
	}

	/** Advances the move under way by one tick. */
	private void tickMove(ServerLevel level) {
		Move m = move;
		if (m == null) return;
		// Pre-increment means the first tick seen is 1. A move of N ticks ends on t == N.
		int t = ++moveTicks;
		LivingEntity target = moveTarget;
		int ph = phase();
		switch (m) {
			case MANDIBLE -> {
				if (t == 12) {
					Vec3 h = head();
					Vec3 f = forward();
					Vfx.at(level, Vfx.Kind.ZELANUS_SLASH, h).entity(this).dir(f).param(2).size(MANDIBLE_REACH).life(10).send();
					sound(ZelanusBoss.SOUND_BLADE, 3, 0.7f);
					for (LivingEntity e : foesNear(h, MANDIBLE_REACH)) {
						// Only what is in front of her.
						Vec3 rel = e.position().subtract(position()).multiply(1, 0, 1);
						// Foes more than about 84° off her facing (dot below 0.1) are skipped. One
						// standing on her origin still counts.
						if (rel.lengthSqr() > 1.0e-4 && rel.normalize().dot(f) < 0.1) continue;
						if (Math.abs(e.getY() - getY()) > 4) continue;
						strike(level, e, 15);
					}
				}
				if (t >= m.ticks) mandibleCd = 40;
			}
			case SAND -> {
				// Two flings of sand, a moment apart.
				if (t == 6 || t == 12) fling(level, target, t == 12);
				if (t >= m.ticks) sandCd = (ph == PHASE_BROOD ? 70 : 120) + random.nextInt(30);
			}
			case PULL -> {
				if (t > PULL_TELL) {
					// Everything within reach is dragged toward the centre.
					Vec3 a = anchor();
					for (LivingEntity e : foesNear(a, PULL_RADIUS)) {
						Vec3 in = a.subtract(e.position()).multiply(1, 0, 1);
						if (e instanceof Player) pullFound++;
						// Inside about 1.22 blocks (the square root of 1.5) nobody is pushed, so
						// nothing is flung through the centre.
						if (in.lengthSqr() < 1.5) continue;
						if (e instanceof Player) pullPushes++;
						push(e, in.normalize().scale(e instanceof Player ? PULL_FORCE : PULL_FORCE_MOB));
					}
					// Her jaws bite at the centre every half second.
					if (t % 10 == 0) {
						for (LivingEntity e : foesNear(head(), 4.5))
							strike(level, e, 12);
						if (t % 20 == 0) sound(ZelanusBoss.SOUND_BLADE, 2.5f, 0.6f);
					}
				}
				if (t >= m.ticks) pullCd = 220 + random.nextInt(60);
			}
			case CLIMB -> {
				// Eased along a small arc out of the pit.
				double u = Math.min(1, (double) t / m.ticks);
				// Smoothstep eases in and out, and the sine adds an arc. At t = 20 of 40 she is
				// halfway along and 1.5 blocks up.
				Vec3 p = from.lerp(to, u * u * (3 - 2 * u)).add(0, Math.sin(u * Math.PI) * 1.5, 0);
				teleportTo(p.x, p.y, p.z);
				setDeltaMovement(Vec3.ZERO);
				if (t == 20) sound(ZelanusBoss.SOUND_PELIOD_RISE, 4, 0.8f);
			}
			case CHARGE -> {
				if (t > CHARGE_TELL && t <= CHARGE_TELL + CHARGE_RUSH) {
					// Driven along the warned line, following the floor.
					double u = (t - CHARGE_TELL) / (double) CHARGE_RUSH;
					Vec3 p = from.lerp(to, u);
					teleportTo(p.x, ground(level, p.add(0, 2, 0)).y, p.z);
					setDeltaMovement(Vec3.ZERO);
					// Those struck are thrown off to the side they stood on.
					Vec3 side = new Vec3(-forward().z, 0, forward().x);
					for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.2), Peliod::foeOf))
						if (hit.add(e.getUUID())) {
							double s = side.dot(e.position().subtract(position())) >= 0 ? 1 : -1;
							Vec3 shove = side.scale(s * 1.1).add(0, 0.45, 0);
							strike(level, e, 13, t2 -> push(t2, shove));
						}
					if (t == CHARGE_TELL + 1) sound(ZelanusBoss.SOUND_PELIOD_VOICE, 4, 0.7f);
				}
				if (t == CHARGE_TELL + CHARGE_RUSH) scarAway(level, position().add(forward().scale(3)), 2.0);
				if (t >= m.ticks) chargeCd = 140 + random.nextInt(40);
			}
			case GALE -> {
				// Three gusts.
				if (t == 26 || t == 34 || t == 42) {
					sound(ZelanusBoss.SOUND_PELIOD_WINGS, 5, 0.8f);
					// Measured from her head, and thrown out along her facing.
					Vec3 h = head();
					Vec3 f = forward();
					for (LivingEntity e : foesNear(h, GALE_RANGE)) {
						Vec3 rel = e.position().subtract(h).multiply(1, 0, 1);
						if (rel.lengthSqr() > 1.0e-4 && rel.normalize().dot(f) < GALE_COS) continue;
						strike(level, e, 4, t2 -> {
							push(t2, f.scale(1.0).add(0, 0.3, 0));
							t2.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
						});
					}
				}
				if (t >= m.ticks) galeCd = 160 + random.nextInt(40);
			}
			case BIRTH -> {
				// Two newborns, three in the last phase, up to one over the cap.
				if (t == 18) {
					int n = ph == PHASE_EMPRESS ? 3 : 2;
					Vec3 tip = abdomenTip();
					Vfx.at(level, Vfx.Kind.PELIOD_BIRTH, tip).entity(this).param(n).life(30).send();
					// This can reach one over the cap, so at a cap of 3 she may hold 4.
					for (int i = 0; i < n && brood.size() < broodCap() + 1; i++) {
						Vec3 at = ground(level, tip.add((random.nextDouble() - 0.5) * 3, 0, (random.nextDouble() - 0.5) * 3));
						bear(level, at);
					}
				}
				if (t >= m.ticks) birthCd = 360 + random.nextInt(80);
			}
			case SWOOP -> {
				if (t <= SWOOP_TELL) {
					// Winds up toward the start of the dive.
					Vec3 d = from.subtract(position());
					setDeltaMovement(d.scale(0.15));
					if (target != null) faceAlong(to.subtract(position()), 8);
				} else {
					// Over ticks 31–44 u rises to 1. Squaring it starts slowly and ends fast.
					double u = Math.min(1, (t - SWOOP_TELL) / 14.0);
					if (t == SWOOP_TELL + 1) flight.dive().committedByMove();
					if (target != null) flight.dive().watchPass(this, target);
					if (u >= 1) flight.dive().moveDone();
					Vec3 p = from.lerp(to, u * u); // accelerates into the landing
					teleportTo(p.x, p.y, p.z);
					setDeltaMovement(Vec3.ZERO);
					for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(1.5), Peliod::foeOf))
						if (hit.add(e.getUUID())) {
							Vec3 shove = forward().scale(0.8).add(0, 0.5, 0);
							strike(level, e, 16, t2 -> push(t2, shove));
						}
					if (t == SWOOP_TELL + 1) sound(ZelanusBoss.SOUND_PELIOD_VOICE, 5, 0.7f);
				}
				if (t == m.ticks) scarAway(level, ground(level, position()), 2.5);
				if (t >= m.ticks) swoopCd = 120 + random.nextInt(40);
			}
			case RESTORE -> {
				// Up to six living brood are consumed, each healing her a little.
				if (t == m.ticks) {
					int n = 0;
					for (UUID id : new ArrayList<>(brood)) {
						if (!(level.getEntity(id) instanceof LivingEntity e) || !e.isAlive()) continue;
						if (n >= 6) break;
						Vfx.at(level, Vfx.Kind.INSECT_FORM, e.position()).size(e.getBbHeight()).color(0xC8E6A0).life(20).send();
						e.discard();
						brood.remove(id);
						n++;
					}
					// She heals 4% of her maximum per consumed body, at most six. That is up to
					// 24%, or 240 of 1000.
					heal(getMaxHealth() * 0.04f * n);
					restored = true;
					sound(ZelanusBoss.SOUND_PELIOD_VOICE, 5, 0.9f);
				}
			}
			case PRISM -> {
				if (t == PRISM_RAISE) {
					prismTicks = PRISM_LAST;
					prismHp = PRISM_HP * challengers();
					sound(ZelanusBoss.SOUND_PELIOD_PRISM, 5, 0.9f);
					if (!prismTold) { prismTold = true;
						voice(level, "boss.pelvanor_tempest.peliod.prism"); }
				}
			}
			case RIFT -> {
				// More planes than one wave holds means two waves.
				int waves = riftAngles.size() > 8 ? 2 : 1;
				for (int w = 0; w < waves; w++) {
					// The cuts land at tick 26, and in two waves also at 26 + 18 = 44. Both come
					// before the move ends at 56, and each has a voice cue 4 ticks early.
					int cut = RIFT_TELL + w * RIFT_GAP;
					if (t == cut - 4) sound(ZelanusBoss.SOUND_PELIOD_VOICE, 3, 0.8f);
					if (t == cut) cutPlanes(level, w, waves);
				}
				if (t >= m.ticks) riftCd = 160 + 40 + random.nextInt(40);
			}
			// She steps to the domain's edge, then it opens.
			case DOMAIN -> {
				if (t == DOMAIN_TELL) {
					teleportTo(domainStep.x, domainStep.y, domainStep.z);
					setDeltaMovement(Vec3.ZERO);
					if (target != null) faceAlong(target.position().subtract(domainStep), 180);
					sound(ZelanusBoss.SOUND_PELIOD_RIFT, 3, 0.7f);
				}
				if (t == DOMAIN_TELL + DOMAIN_OPEN) {
					domainTicks = DOMAIN_LAST;
					sound(ZelanusBoss.SOUND_PELIOD_DOMAIN, 5, 0.85f);
				}
				if (t >= m.ticks) domainCd = 160 + 240 + random.nextInt(80);
			}
			case METEOR -> {
				if (t >= METEOR_CALL && meteorsLeft > 0
						&& (t - METEOR_CALL) % meteorEvery == 0)
					markMeteor(level, meteorsLeft);
				if (t >= m.ticks) meteorCd = 460 + random.nextInt(80);
			}
		}
		// Each move's cooldown is set on its last tick, before the move is cleared here.
		if (t >= m.ticks) move = null;
	}

	/** Marks patches of sand where her foes stand, plus random ones near the target. */
	private void fling(ServerLevel level, @Nullable LivingEntity target, boolean second) {
		sound(ZelanusBoss.SOUND_PELIOD_RISE, 2.5f, 1.2f);
		List<Vec3> at = new ArrayList<>();
		if (target != null) at.add(target.position());
		for (ServerPlayer p : challengersInArena(level))
			if (p != target && foeOf(p) && at.size() < 4) at.add(p.position());
		Vec3 c = target != null ? target.position() : position().add(forward().scale(8));
		// The second fling fills out to at least three patches.
		while (at.size() < (second ? 3 : 2))
			at.add(c.add((random.nextDouble() - 0.5) * 8, 0, (random.nextDouble() - 0.5) * 8));
		for (Vec3 a : at) {
			Vec3 g = ground(level, a);
			strikes.add(new Strike(g));
			Vfx.at(level, Vfx.Kind.PELIOD_SAND, g).entity(this).size(SAND_RADIUS).param(SAND_WARN).life(SAND_WARN + 14).send();
		}
	}

	/** Lands each patch of sand once its warning has run. */
	private void tickStrikes(ServerLevel level) {
		strikes.removeIf(s -> {
			// Each patch lands once, 20 ticks after the fling, and is then dropped.
			if (++s.age < SAND_WARN) return false;
			for (LivingEntity e : foesNear(s.at, SAND_RADIUS)) {
				// Foes more than 2.5 above the patch have jumped clear.
				if (e.getY() - s.at.y > 2.5) continue;
				// Slowness and the drag follow only if the hurt went through.
				if (!e.hurtServer(level, level.damageSources().source(ZelanusBoss.GRIT, this), 7)) continue;
				e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
				// In the pit phase the grit also drags them toward her.
				if (phase() == PHASE_BROOD) {
					Vec3 in = anchor().subtract(e.position()).multiply(1, 0, 1);
					if (in.lengthSqr() > 1.0) push(e, in.normalize().scale(0.5));
				}
			}
			scarAway(level, s.at, 1.2);
			return true;
		});
	}

	/** Runs her lasting arts: the prism's timer, the domain, and falling meteors. */
	private void tickArts(ServerLevel level) {
		// Running out sets the same cooldown as breaking.
		if (prismTicks > 0 && --prismTicks == 0) {
			Vfx.end(level, prismId, getBoundingBox().getCenter());
			prismCd = PRISM_CD;
		}
		if (domainTicks > 0) {
			domainTicks--;
			List<LivingEntity> inside = inDomain();
			// Slowness lasting 10 ticks, renewed every 5, stays on without a gap.
			if (domainTicks % 5 == 0)
				for (LivingEntity e : inside)
					e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 1), this);
			// When it closes, everyone still inside is struck and thrown out.
			if (domainTicks == 0) {
				level.playSound(null, domainAt.x, domainAt.y + 1, domainAt.z, ZelanusBoss.SOUND_PELIOD_RIFT,
						SoundSource.HOSTILE, 5, 0.6f);
				for (LivingEntity e : inside) {
					Vec3 out = e.position().subtract(domainAt).multiply(1, 0, 1);
					Vec3 shove = (out.lengthSqr() < 1.0e-4 ? forward() : out.normalize()).scale(0.6).add(0, 0.4, 0);
					// Only those inside on the closing tick are struck.
					strike(level, e, ZelanusBoss.SPACE, DOMAIN_DAMAGE, t -> push(t, shove));
				}
			}
		}
		meteors.removeIf(mt -> {
			mt.age++;
			if (mt.age == 4)
				level.playSound(null, mt.at.x, mt.at.y + 6, mt.at.z, ZelanusBoss.SOUND_PELIOD_METEOR_FALL,
						SoundSource.HOSTILE, 3, 0.9f + random.nextFloat() * 0.15f);
			if (mt.age < METEOR_WARN) return false;
			level.playSound(null, mt.at.x, mt.at.y + 1, mt.at.z, ZelanusBoss.SOUND_PELIOD_METEOR,
					SoundSource.HOSTILE, 4, 0.85f + random.nextFloat() * 0.15f);
			for (LivingEntity e : foesNear(mt.at, METEOR_RADIUS)) {
				if (e.getY() - mt.at.y > 3) continue;
				Vec3 out = e.position().subtract(mt.at).multiply(1, 0, 1);
				Vec3 shove = (out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize().scale(0.5)).add(0, 0.5, 0);
				strike(level, e, ZelanusBoss.METEOR, METEOR_DAMAGE, t -> push(t, shove));
			}
			scarAway(level, mt.at, 2.0);
			return true;
		});
	}

	/** Every foe inside the domain. */
	private List<LivingEntity> inDomain() {
		return level().getEntitiesOfClass(LivingEntity.class,
				new AABB(domainAt, domainAt).inflate(DOMAIN_RADIUS, 10, DOMAIN_RADIUS),
				e -> foeOf(e) && flat(e.position(), domainAt) <= DOMAIN_RADIUS
						&& e.getY() - domainAt.y < 10 && e.getY() - domainAt.y > -4);
	}

	/** Cuts one wave of rift planes; each foe is cut at most once per wave. */
	private void cutPlanes(ServerLevel level, int wave, int waves) {
		// Wave w owns the indices from w*per up to (w+1)*per. With 16 angles in two waves, wave 0
		// cuts 0–7 and wave 1 cuts 8–15.
		int per = riftAngles.size() / waves;
		level.playSound(null, riftAt.x, riftAt.y + 2, riftAt.z, ZelanusBoss.SOUND_PELIOD_RIFT,
				SoundSource.HOSTILE, 5, wave == 0 ? 0.9f : 0.8f);
		Set<UUID> cut = new HashSet<>();
		// Taller in the last phase, where she is in the air.
		double tall = RIFT_TALL + (phase() == PHASE_EMPRESS ? 7 : 0);
		// One search of the circle, shared by every plane.
		double reach = RIFT_RANGE + 1;
		List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
				new AABB(riftAt.x - reach, riftAt.y - 2, riftAt.z - reach,
						riftAt.x + reach, riftAt.y + tall, riftAt.z + reach),
				e -> foeOf(e) && flat(e.position(), riftAt) <= reach);
		for (int i = wave * per; i < (wave + 1) * per; i++) {
			double a = riftAngles.get(i);
			Vec3 u = new Vec3(Math.sin(a), 0, Math.cos(a));
			for (LivingEntity e : near) {
				Vec3 r = e.position().subtract(riftAt).multiply(1, 0, 1);
				double along = r.dot(u);
				double across = Math.abs(r.x * u.z - r.z * u.x);
				double dy = e.getY() - riftAt.y;
				// A body within half a block of the centre is never cut. The plane's half-width
				// grows by half the body's width, so large foes are caught sooner.
				if (along < 0.5 || along > RIFT_RANGE || across > RIFT_HALF + e.getBbWidth() / 2
						|| dy < -2 || dy > tall) continue;
				// The set is new for each call, so one foe can be cut once per wave. In the last
				// phase that means up to twice.
				if (!cut.add(e.getUUID())) continue; // two planes do not cut one body twice
				// Driven off the plane to whichever side it was standing on.
				Vec3 side = new Vec3(u.z, 0, -u.x).scale(r.x * u.z - r.z * u.x >= 0 ? 0.5 : -0.5);
				strike(level, e, ZelanusBoss.SPACE, RIFT_DAMAGE, t -> push(t, side.add(0, 0.25, 0)));
			}
			if (wave == 0 && i % 2 == 0)
				scarAway(level, ground(level, riftAt.add(u.scale(12.6)).add(0, 3, 0)), 1.0);
		}
	}

	/**
	 * Marks where the next meteor falls: every other one on a foe in turn, the rest
	 * scattered around the arena or near a random foe.
	 */
	private void markMeteor(ServerLevel level, int left) {
		// This must match the total computed in start(), so that k counts the meteors already
		// marked.
		int total = Math.min(METEORS_MAX, METEORS + 3 * (challengers() - 1));
		int k = total - left;
		List<ServerPlayer> in = challengersInArena(level).stream().filter(Peliod::foeOf).toList();
		Vec3 a = anchor();
		Vec3 at;
		if (k % 2 == 0 && !in.isEmpty()) {
			// Even marks go round the foes in turn. With two foes, k = 0, 2, 4 land on foe 0, foe
			// 1, foe 0.
			ServerPlayer p = in.get((k / 2) % in.size());
			at = p.position().add((random.nextDouble() - 0.5) * 1.5, 0, (random.nextDouble() - 0.5) * 1.5);
		} else {
			double ang = random.nextDouble() * Math.PI * 2;
			// Ring marks fall between 9 blocks out and 6 short of the arena radius.
			double r = 9 + random.nextDouble() * (def().arenaRadius() - 7 - 8);
			Vec3 c = in.isEmpty() ? a : in.get(random.nextInt(in.size())).position();
			at = random.nextBoolean()
					? new Vec3(a.x + Math.cos(ang) * r, a.y, a.z + Math.sin(ang) * r)
					: c.add(Math.cos(ang) * (4 + random.nextDouble() * 6), 0,
							Math.sin(ang) * (4 + random.nextDouble() * 6));
		}
		// The clamp keeps the whole blast radius plus one block inside the edge.
		at = clampToArena(at, METEOR_RADIUS + 1);
		Vec3 g = ground(level, at.add(0, 4, 0));
		meteors.add(new Meteor(g));
		meteorsLeft--;
		// Each falls from a slightly different point in the sky, so no two share a line.
		Vec3 sky = meteorSky().add((random.nextDouble() - 0.5) * 10, 0, (random.nextDouble() - 0.5) * 10);
		Vfx.at(level, Vfx.Kind.PELIOD_METEOR, g).entity(this).dir(sky.subtract(g))
				.size(METEOR_RADIUS).param(METEOR_WARN).life(70).send();
	}

	/** Where a blow from this point meets the prism, taken as an ellipsoid around her body. */
	private Vec3 onShell(Vec3 from) {
		// Scales every dimension of the shell together; at 1 the shell has the sizes written
		// below.
		double k = 1;
		Vec3 f = forward();
		Vec3 l = new Vec3(f.z, 0, -f.x);          // sideways, horizontal
		// The shell sits 0.6 behind her origin and 2.5 up. All prism-hit effects are placed on it
		// rather than on her bounding box.
		Vec3 mid = position().add(f.scale(-0.6 * k)).add(0, 2.5 * k, 0); // middle of the shell
		Vec3 d = from.subtract(mid);
		if (d.lengthSqr() < 1e-4) d = f;
		d = d.normalize();
		// Then push the ray out to the ellipsoid's surface
		double a = d.dot(f) / (6.0 * k);
		double b = d.dot(l) / (3.3 * k);
		double u = d.y / (3.3 * k);
		return mid.add(d.scale(1 / Math.sqrt(a * a + b * b + u * u)));
	}
	/** The prism's answer to a blow: magic is reflected, projectiles glance off, and
	 *  blasts and physical blows chip at it until it breaks. */
	private void prismTakes(ServerLevel level, DamageSource source, float amount) {
		Entity by = source.getEntity();
		Entity direct = source.getDirectEntity() != null ? source.getDirectEntity() : by;
		Vec3 c = getBoundingBox().getCenter();
		Vec3 from = direct != null ? direct.position().add(0, direct.getBbHeight() * 0.5, 0)
				: c.add(forward().scale(PRISM_RADIUS));
		Vec3 onShell = onShell(from);

		boolean blast = source.is(DamageTypeTags.IS_EXPLOSION), physical = Toughness.physical(source);
		int who = by != null ? by.getId() : direct != null ? direct.getId() : -1;
		long now = level.getGameTime();
		if (!blast && !physical) {
			// Two magic hits from the same source in one game tick reflect only once. who is -1
			// when the blow has no entity.
			if (now == reflectAt && who == reflectBy) return;
			reflectAt = now; reflectBy = who;
			Vfx.at(level, Vfx.Kind.PELIOD_PRISM_HIT, onShell).entity(this)
					.target(by).param(1).size(prismHp / Math.max(1, PRISM_HP * challengers())).life(16).send();
			sound(ZelanusBoss.SOUND_PELIOD_REFLECT, 3, 0.9f + random.nextFloat() * 0.2f);
			if (by instanceof LivingEntity caster && caster != this && !reflecting
					&& foeOf(caster)) {
				// The flag stops a second reflection from being raised inside the caster's own
				// hurt call.
				reflecting = true;
				try { caster.hurtServer(level, damageSources().indirectMagic(this, this),
						Math.min(REFLECT_CAP, amount * REFLECT)); }
				finally { reflecting = false; }
			}
			return;
		}
		// A projectile glances off without chipping the prism.
		if (!blast && direct != null && direct != by) {
			Vfx.at(level, Vfx.Kind.PELIOD_PRISM_HIT, onShell).entity(this)
					.param(2).size(prismHp / Math.max(1, PRISM_HP * challengers())).life(12).send();
			sound(ZelanusBoss.SOUND_PELIOD_REFLECT, 2, 1.2f);
			return;
		}
		// One chip per attacker per tick.
		if (now == chipAt && who == chipBy) return;
		chipAt = now; chipBy = who;
		prismHp -= amount;
		if (prismHp > 0) {
			Vfx.at(level, Vfx.Kind.PELIOD_PRISM_HIT, onShell).entity(this)
					.param(0).size(prismHp / Math.max(1, PRISM_HP * challengers())).life(40).send();
			sound(ZelanusBoss.SOUND_PELIOD_REFLECT, 2.5f, 0.7f);
			return;
		}
		prismTicks = 0;
		prismCd = PRISM_CD;
		Vfx.end(level, prismId, c);
		Vfx.at(level, Vfx.Kind.PELIOD_PRISM_BREAK, c).entity(this).dir(onShell.subtract(c))
				.size(PRISM_RADIUS).life(40).send();
		sound(ZelanusBoss.SOUND_PELIOD_PRISM_BREAK, 6, 0.85f);
		sound(ZelanusBoss.SOUND_PELIOD_HURT, 4, 0.7f);
		voice(level, "boss.pelvanor_tempest.peliod.prism_broken");
		// The climb is not cut short. Reeling returns before tickMove runs, so the climb stalls
		// and picks up again when the reel ends.
		if (move != null && move != Move.CLIMB) move = null;
		reelTicks = PRISM_REEL;
		triggerAnim("action", "hurt");
	}

	/* The filaments between her and the clusters still alive. */

	/** Ticks until the filaments are drawn again. */
	private int tetherCd;

	private void tethers(ServerLevel level) {
		// They are redrawn every 100 ticks with a life of 100, so they stay unbroken.
		if (--tetherCd > 0) return;
		tetherCd = 100;
		for (UUID id : clusters)
			if (level.getEntity(id) instanceof BroodCluster b && b.isAlive())
				Vfx.at(level, Vfx.Kind.PELIOD_TETHER, b.top()).entity(b)
						.target(this).life(100).send();
	}

	/** Ticks until a living cluster hatches another insectoid. */
	private int hatchCd = 60;

	private void hatch(ServerLevel level) {
		List<BroodCluster> alive = new ArrayList<>();
		for (UUID id : clusters)
			if (level.getEntity(id) instanceof BroodCluster b && b.isAlive()) alive.add(b);
		// The short-circuit means the countdown stops while no cluster stands.
		if (alive.isEmpty() || --hatchCd > 0) return;
		// The fewer clusters stand, the more often each hatches.
		hatchCd = Math.max(30, HATCH_EVERY / alive.size());
		// The timer has already been reset, so a hatch skipped at the cap waits a full interval.
		if (brood.size() >= broodCap()) return;
		BroodCluster b = alive.get(random.nextInt(alive.size()));
		b.hatch(level);
		Vec3 out = b.position().subtract(anchor()).multiply(1, 0, 1);
		out = out.lengthSqr() < 1e-4 ? forward() : out.normalize();
		// out points away from the centre, so the newborn lands 2.2 blocks from the cluster toward
		// her.
		bear(level, ground(level, b.position().add(out.scale(-2.2)).add(0, 1, 0)));
	}

	/** Spawns one insectoid of her brood at the given spot, already hunting. */
	private void bear(ServerLevel level, Vec3 at) {
		float r = random.nextFloat();
		EntityType<? extends InsectoidMob> type =
				r < 0.6f ? Insectoids.INSECTOID_ANT
				: r < 0.9f ? Insectoids.INSECTOID_BEETLE
				: Insectoids.INSECTOID_SCORPION;
		InsectoidMob m = type.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (m == null) return;
		m.snapTo(at.x, at.y, at.z, random.nextFloat() * 360, 0);
		m.setPersistenceRequired();
		level.addFreshEntity(m);
		m.selfIncarnate(level);
		ServerPlayer foe = foe(challengersInArena(level));
		if (foe != null) m.setTarget(foe);
		brood.add(m.getUUID());
		level.playSound(null, at.x, at.y + 0.5, at.z, ZelanusBoss.SOUND_BROOD_HATCH, SoundSource.HOSTILE, 1.4f, 0.9f);
	}

	/* Her brood */

	/** How many brood she keeps at once: three, and two more for each extra challenger. */
	private int broodCap() {
		// One challenger gives 3, two give 5, four give 9.
		return 3 + 2 * (challengers() - 1);
	}

	/** The insectoids she has borne that are still counted. */
	private final Set<UUID> brood = new LinkedHashSet<>();

	/** How many of her brood have died; handed on to Zelanus. */
	private int souls;

	/** Drops dead or missing brood, counting each as a soul. */
	private void pruneBrood(ServerLevel level) {
		// Checked every 10 ticks. Any brood dead or no longer found counts as a soul.
		if (tickCount % 10 != 0) return;
		brood.removeIf(id -> {
			Entity e = level.getEntity(id);
			if (e != null && e.isAlive()) return false;
			souls++;
			return true;
		});
	}

	/** Removes all her brood from the world. */
	private void discardBrood(ServerLevel level) {
		for (UUID id : brood) {
			Entity e = level.getEntity(id);
			if (e != null) e.discard();
		}
		brood.clear();
	}

	/* Her flavour on the judge's rulings */

	/** What the prism can still absorb. */
	private float prismHp;

	private boolean prismTold, reflecting;

	/** The hit the shell last answered, so one blow is not counted twice. */
	private long chipAt = -1L, reflectAt = -1L;
	private int chipBy = -1, reflectBy = -1;

	/** The prism takes every blow while it stands; otherwise anything neither blast
	 *  nor physical is jammed down. */
	@Override
	protected float adjustDamage(ServerLevel level, DamageSource source, float amount,
			BossDef.@Nullable DamageRule rule) {
		// While the prism stands during the fight, every blow goes to the shell and she takes
		// nothing herself.
		if (prismTicks > 0 && state() == State.FIGHT) {
			prismTakes(level, source, amount);
			return 0;
		}
		if (source.is(DamageTypeTags.IS_EXPLOSION) || Toughness.physical(source)) return amount;
		Entity at = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
		Vfx.at(level, Vfx.Kind.ZELANUS_JAM, at == null ? getBoundingBox().getCenter() : nearest(at.position()))
				.entity(this).param(1).size(1.2).life(14).send();
		// Magic and other non-physical blows are cut to 60%, so 20 becomes 12.
		return amount * JAMMED;
	}

	/** The point of her body nearest whatever is hitting her. */
	private Vec3 nearest(Vec3 p) {
		AABB b = getBoundingBox();
		return new Vec3(Mth.clamp(p.x, b.minX, b.maxX), Mth.clamp(p.y, b.minY, b.maxY), Mth.clamp(p.z, b.minZ, b.maxZ));
	}

	@Override
	protected void blocked(ServerLevel level, DamageSource source, BossDef.@Nullable DamageRule rule) {
		// While adds stand, a blocked blow shows a jam now and then.
		if (state() == State.FIGHT && addsAlive(level) > 0 && tickCount % 4 == 0) {
			Entity at = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
			Vfx.at(level, Vfx.Kind.ZELANUS_JAM, at == null ? getBoundingBox().getCenter() : nearest(at.position()))
					.entity(this).param(1).size(2).life(14).send();
		}
	}

	/** Her hurt voice and flinch, on one hit in three. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		boolean hurt = super.hurtServer(level, source, amount);
		if (hurt && state() == State.FIGHT && random.nextInt(3) == 0) {
			triggerAnim("action", "hurt");
			sound(ZelanusBoss.SOUND_PELIOD_HURT, 3, 0.85f + random.nextFloat() * 0.2f);
		}
		return hurt;
	}

	/* Reset */

	@Override
	protected void resetDone(ServerLevel level) {
		move = null;
		strikes.clear();
		discardBrood(level);
		clusters.clear();
		souls = 0;
		restored = false;
		setNoGravity(false);
		clearArts(level);
	}

	/** Ends her lasting arts. */
	private void clearArts(ServerLevel level) {
		if (prismTicks > 0) Vfx.end(level, prismId, getBoundingBox().getCenter());
		prismTicks = 0;
		reelTicks = 0;
		domainTicks = 0;
		meteors.clear();
		meteorsLeft = 0;
	}

	/* Three seconds of dying. */
	@Override
	protected void tickDeath() {
		deathTime++;
		if (!(level() instanceof ServerLevel level) || isRemoved()) return;
		if (deathTime == 1) {
			Vfx.at(level, Vfx.Kind.PELIOD_DEATH, getBoundingBox().getCenter())
					.entity(this).size(9).life(60).send();
			sound(ZelanusBoss.SOUND_PELIOD_DEATH, 8, 0.75f);
			voice(level, "boss.pelvanor_tempest.peliod.falls");
			fallBegins(level);
		}
		if (deathTime == 40) fall();
		// The fall lands at tick 40, and she is removed at 60.
		if (deathTime >= 60) remove(RemovalReason.KILLED);
	}

	/* The fall begins once, however she is brought down. */
	private boolean fallBegun;

	private void fallBegins(ServerLevel level) {
		if (fallBegun) return;
		fallBegun = true;
		// Every brood still alive counts as a soul too.
		for (UUID id : brood)
			if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) souls++;
		discardBrood(level);
		clearArts(level);
		setNoGravity(false);
	}

	@Override
	protected void fallen(ServerLevel level) {
		fallBegins(level);
		callZelanus(level);
	}

	/** Once, however it ended. */
	private boolean zelanusCalled;

	/** Brings Zelanus in above the throne, carrying the souls she gathered, unless one is already near. */
	private void callZelanus(ServerLevel level) {
		if (zelanusCalled) return;
		// The flag is set before the checks, so no second call is made even when no Zelanus is
		// created.
		zelanusCalled = true;
		// A living Zelanus within 160 blocks of the anchor means none is brought in.
		if (!level.getEntitiesOfClass(Zelanus.class,
				new AABB(anchor(), anchor()).inflate(160), LivingEntity::isAlive).isEmpty()) return;
		Zelanus z = ZelanusBoss.ZELANUS.create(level, EntitySpawnReason.TRIGGERED);
		if (z == null) return;
		Vec3 a = anchor();
		Vec3 form = a.add(0, 6, 0);
		z.snapTo(form.x, form.y, form.z, anchorYaw(), 0);
		z.setYBodyRot(anchorYaw()); z.setYHeadRot(anchorYaw());
		z.hideForEntrance();
		z.giveSouls(souls);
		level.addFreshEntity(z);
		z.begin(level, a, anchorYaw(), "queen");
	}

	/* Her calls */

	@Override
	protected @Nullable SoundEvent getAmbientSound() {
		return state() == State.FIGHT ? ZelanusBoss.SOUND_PELIOD_VOICE : null;
	}

	@Override
	public int getAmbientSoundInterval() {
		return 200;
	}

	@Override
	protected float getSoundVolume() {
		return 3f;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return ZelanusBoss.SOUND_PELIOD_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return ZelanusBoss.SOUND_PELIOD_DEATH;
	}

	/* Testing */

	/** What the last pull did: player ticks it found, and how many of them it pushed. */
	private int pullFound, pullPushes;

	public String pullLog() {
		return "player found " + pullFound + " ticks, pushed " + pullPushes
				+ ", anchor " + anchor();
	}

	/** While calm she makes no moves. */
	private boolean calm;

	public void testCalm(boolean on) {
		calm = on;
		if (on) {
			move = null;
			strikes.clear();
			meteors.clear();
			meteorsLeft = 0;
		}
	}

	/** Patches of sand still waiting to land. */
	public int strikesPending() { return strikes.size(); }

	/** Starts the named move at once, aimed at target. */
	public void testMove(String name, @Nullable LivingEntity target) {
		if (!(level() instanceof ServerLevel level)) return;
		// An unknown name makes Move.valueOf throw IllegalArgumentException.
		start(level, Move.valueOf(name.toUpperCase(Locale.ROOT)), target);
	}

	public @Nullable String moveName() {
		return move == null ? null : move.name().toLowerCase(Locale.ROOT);
	}

	/** How many of the clusters still stand. */
	public int clustersStanding(ServerLevel level) {
		int n = 0;
		for (UUID id : clusters)
			if (level.getEntity(id) instanceof BroodCluster b && b.isAlive()) n++;
		return n;
	}

	/** How many brood she is counting right now. */
	public int broodAlive() { return brood.size(); }

	/** How many souls she has gathered. */
	public int souls() { return souls; }

	/** Holds back her arts for a minute and clears any under way. */
	public void testHoldArts() {
		if (level() instanceof ServerLevel level) clearArts(level);
		meteorCd = 1200;
		domainCd = 1200;
		riftCd = 1200;
		prismCd = 1200;
	}

	public int prismTicks() { return prismTicks; }

	public float prismStrength() { return prismTicks > 0 ? prismHp : 0; }

	public boolean reeling() { return reelTicks > 0; }

	public int domainTicks() { return domainTicks; }

	public Vec3 domainCentre() { return domainAt; }

	public int meteorsPending() { return meteors.size(); }

	/** Her height above the floor beneath her. */
	public double altitude() {
		return level() instanceof ServerLevel level ? getY() - ground(level, position()).y : 0;
	}

	/** Whether she has already used her restoration this fight. */
	private boolean restored;

	/* Her arts */

	/** The prism's effect id, its remaining ticks, its cooldown, and how long she reels after it breaks. */
	private int prismId, prismTicks, prismCd, reelTicks;

	public static final int PRISM_RAISE = 20, PRISM_LAST = 200, PRISM_REEL = 40,
			PRISM_CD = 520;
	/** Prism strength per challenger, and how much reflected magic returns, capped. */
	public static final float PRISM_HP = 60, REFLECT = 0.5f, REFLECT_CAP = 16;

	/** How far the prism stands from her centre. */
	static final double PRISM_RADIUS = 6.2;

	/** The rift's cooldown, plane angles and centre. */
	private int riftCd;
	private final List<Double> riftAngles = new ArrayList<>();
	private Vec3 riftAt = Vec3.ZERO;

	public static final int RIFT_TELL = 26, RIFT_GAP = 18, RIFT_PLANES = 6, RIFT_PLANES_EMPRESS = 8;

	public static final double RIFT_RANGE = 18, RIFT_HALF = 1.1, RIFT_TALL = 6;
	public static final float RIFT_DAMAGE = 14;

	/** The open domain's remaining ticks and its cooldown. */
	private int domainTicks, domainCd;

	/** Where she steps to open the domain, and the domain's centre. */
	private Vec3 domainStep = Vec3.ZERO;
	private Vec3 domainAt = Vec3.ZERO;

	public static final int DOMAIN_TELL = 16, DOMAIN_OPEN = 20, DOMAIN_LAST = 120;
	public static final double DOMAIN_RADIUS = 12;
	public static final double DOMAIN_STEP = 7;

	public static final float DOMAIN_DAMAGE = 16;

	public static final int METEOR_CALL = 24, METEOR_WARN = 30, METEOR_FALL = 14;
	public static final int METEORS = 10, METEORS_MAX = 18;

	public static final double METEOR_RADIUS = 3, METEOR_SKY = 16;
	public static final float METEOR_DAMAGE = 14;

	/** How hard the pull drags players, and other foes. */
	static final double PULL_FORCE = 0.25, PULL_FORCE_MOB = 0.085;

	/** Where meteors fall from: above her, and never below the throne's top. */
	private Vec3 meteorSky() {
		double floor = ZelanusBoss.throneTop(ZelanusBoss.THRONE).y;
		return new Vec3(getX(), Math.max(getY(), floor) + METEOR_SKY, getZ());
	}
	private final List<Meteor> meteors = new ArrayList<>();
	private int meteorsLeft;
	private int meteorEvery = 4;

	/* Geckolib */

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
	private static final RawAnimation PIT = RawAnimation.begin().thenLoop("misc.pit");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
	private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
	private static final RawAnimation INTRO = RawAnimation.begin().thenPlayAndHold("misc.intro");
	private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

	/** A base controller, and an action controller with one trigger per move. */
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("base", 6, this::base));
		// The action controller plays only what is triggered.
		AnimationController<Peliod> action = new AnimationController<>("action", 2, t -> PlayState.STOP);
		for (Move m : Move.values()) {
			String name = m.name().toLowerCase(Locale.ROOT);
			action.triggerableAnim(name, RawAnimation.begin().thenPlay("attack." + name));
		}
		action.triggerableAnim("rift2", RawAnimation.begin().thenPlay("attack.rift2"));
		action.triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
		controllers.add(action);
	}

	/* Her footsteps, heard only while she walks. */
	private static final Footsteps.Gait STEPS =
			Footsteps.Gait.walk(Footsteps.Family.CARAPACE, 1.0e6, 0.8, 2).plainSpeed();

	protected float nextStep() {
		return Footsteps.nextStep(this, STEPS);
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		if (onTheWing() || state() == State.DORMANT || phase() == PHASE_BROOD) return;
		Footsteps.play(this, STEPS, state, 2);
	}

	private PlayState base(AnimationTest<Peliod> t) {
		if (isDeadOrDying()) return t.setAndContinue(DIE);
		State s = state();
		if (s == State.INTRO) return t.setAndContinue(INTRO);
		int ph = phase();
		if (s == State.DORMANT || ph == PHASE_BROOD) return t.setAndContinue(PIT);
		if (ph == PHASE_EMPRESS && s == State.FIGHT) return t.setAndContinue(FLY);
		double dx = getX() - xo, dz = getZ() - zo;
		// 4.0e-4 is 0.02 squared, a drift of 0.02 blocks per tick.
		return t.setAndContinue(dx * dx + dz * dz > 4.0e-4 ? WALK : IDLE);
	}
}
