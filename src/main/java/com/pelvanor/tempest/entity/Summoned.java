package com.pelvanor.tempest.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.FlightBodyControl;
import com.pelvanor.tempest.entity.flight.FlightMoveControl;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.BitSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base for summoned combat creatures: a GeckoLib-animated mob with an entrance, a timed
 * melee attack (commit → impact ticks → lock) and optional free flight.
 *
 * <p>The attack is driven here rather than by a single {@code doHurtTarget}:
 * {@link #startAttack} commits the swing, each tick of {@link #impactTicks()} lands at
 * most one blow, and the attack stays locked until {@link #attackLockTicks()}.
 */
public abstract class Summoned extends PathfinderMob implements GeoEntity, Flyer {

    /** Game time the entrance began (synced so both sides agree on spawning and age). */
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(Summoned.class, EntityDataSerializers.LONG);

    /** Synced flight state for flying kinds. */
    private static final Flight.Sync FLIGHT = Flight.Sync.of(Summoned.class);
    /**
     * flies() is called here, in a field initializer, and again from the constructors. Overrides
     * must therefore return a constant and must not read subclass fields, which are still unset at
     * that point.
     */
    private final @Nullable Flight flight = flies()
            ? new Flight(Flyers.of(this), FLIGHT) : null;

    @Override
    public Flight flight() {
        return flight;
    }

    @Override
    public boolean onTheWing() {
        // Walkers have no flight, so this is always false for them.
        return flight != null && isAlive() && !onGround();
    }

    /** Flyers use the flight body control, which applies while they are on the wing. */
    @Override
    protected BodyRotationControl createBodyControl() {
        // The Mob constructor calls this before the flight field is assigned. Passing a method
        // reference means flight is read at each use rather than captured as null.
        return !flies() ? super.createBodyControl() : new FlightBodyControl(this, this::onTheWing);
    }

    @Override
    public void tick() {
        // Client and server take different paths below: the client advances flight locally and the
        // server syncs it.
        super.tick();
        // Flight state: advanced on the client, synced from the server.
        if (flight == null) {
            return;
        }
        if (level().isClientSide()) {
            flight.clientTick(this, false);
        } else {
            flight.sync(this);
        }
    }

    // -- animation (locomotion loops on the base controller, attacks triggered) --------

    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    protected static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("misc.spawn");
    protected static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    protected static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack.swing");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Server-side game time the current attack started (-1 = not attacking). */
    private long attackStart = -1L;
    /** Impact bits landed for the current commit (one per {@link #impactTicks()} slot). */
    private final BitSet landed = new BitSet();
    private int attackCooldown;
    private @Nullable LivingEntity attackVictim;
    private @Nullable UUID lastMaster;

    protected Summoned(EntityType<? extends Summoned> type, Level level) {
        super(type, level);
        // Field initializers have run by this point, so flight is non-null here for flying kinds.
        // This replaces the default move control created by the super-constructor.
        if (flies()) {
            // Free 3-D flight.
            moveControl = new FlightMoveControl(
                    this, flight, () -> false);
            setNoGravity(true);
        }
        // BORN is written only on the server; clients get it through entity sync.
        if (!level.isClientSide()) {
            entityData.set(BORN, level.getGameTime());
        }
    }

    /** Flying kinds override this to true: no gravity, no footsteps, flying navigation. */
    protected boolean flies() {
        // Must be a constant per kind, because it is called during construction (see the flight
        // field).
        return false;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (!flies()) {
            super.playStepSound(pos, state);
        }
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        if (!flies()) {
            return super.createNavigation(level);
        }
        FlyingPathNavigation nav =
                new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    public boolean causeFallDamage(double dist, float mult, DamageSource src) {
        return flies() ? false : super.causeFallDamage(dist, mult, src);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A birth time of 0 lies far in the past, so spawning() is false until BORN is set.
        builder.define(BORN, 0L);
        FLIGHT.define(builder);
    }

    // A summon loaded from save does not replay its entrance.
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Resetting to 0 makes spawning() false whenever the world is older than spawnTicks().
        // age() then counts from game time 0.
        entityData.set(BORN, 0L);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new SummonMeleeGoal(this, chaseSpeed()));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    // -- kind hooks (timings in ticks) ----------------------------------------------------

    /** Length of the entrance. */
    protected abstract int spawnTicks();

    /** Tick into {@link #ATTACK} where the blow lands. */
    protected abstract int impactTick();

    /**
     * All blow ticks of one attack. Defaults to the single {@link #impactTick()};
     * multi-strike kinds override.
     */
    protected int[] impactTicks() {
        // Any order works. Each index is a BitSet slot and the blowIndex passed to land. A tick
        // above attackLockTicks() never lands.
        return new int[] {impactTick()};
    }

    /** Tick at which the whole attack (all blows) ends. */
    protected int attackLockTicks() {
        // For example, an impact at 8 gives a lock at 12.
        return impactTick() + 4;
    }

    /** Walk-cycle stride, blocks/s: playback speed = real speed / this. */
    protected double strideBlocksPerSecond() {
        return 1.6;
    }

    /** Speed above which locomotion plays {@code move.run} at {@link #runStrideBlocksPerSecond()}.
     *  {@code Double.MAX_VALUE} = kind has no run clip: walk only. */
    protected double runAbove() {
        return Double.MAX_VALUE;
    }

    /** Run-cycle stride, blocks/s. */
    protected double runStrideBlocksPerSecond() {
        return strideBlocksPerSecond() * 2.0;
    }

    /** Gap between committed attacks. */
    protected abstract int attackInterval();

    /** Length of the death animation before removal. */
    protected int deathTicks() {
        return 20;
    }

    /** Pursuit pace toward a distant target. */
    protected double chaseSpeed() {
        return 1.15D;
    }

    /** Horizontal gap between hitboxes within which a swing connects. */
    protected double reach() {
        return 0.9D;
    }

    // -- state -------------------------------------------------------------------------

    /** Re-materialize: rerun the entrance. */
    public void replayEntrance() {
        entityData.set(BORN, level().getGameTime());
    }

    public boolean spawning() {
        // For example, BORN 1000 with spawnTicks 30 means spawning for game times 1000 through
        // 1029.
        return level().getGameTime() - entityData.get(BORN) < spawnTicks();
    }

    /** While spawning, light is sampled half a block above the top of the hitbox. */
    @Override
    public Vec3 getLightProbePosition(float partialTicks) {
        Vec3 p = super.getLightProbePosition(partialTicks);
        return spawning()
                ? new Vec3(p.x, p.y - getEyeHeight() + getBbHeight() + 0.5, p.z)
                : p;
    }

    /** Ticks since birth (coherent on both sides via the synced birth time). */
    public long age() {
        return level().getGameTime() - entityData.get(BORN);
    }

    public boolean attacking() {
        // -1 is the idle sentinel; attackStart is only set on the server.
        return attackStart >= 0;
    }

    public boolean readyToAttack() {
        // The cooldown starts at the commit, so it overlaps the attack itself. With interval 24
        // and lock 14, the mob is idle for 10 ticks before it is ready again.
        return attackCooldown <= 0 && !attacking() && !spawning();
    }

    // -- attack choreography -------------------------------------------------------------

    /**
     * True when the horizontal gap between the hitboxes is within {@link #reach()} plus
     * {@code slack}, and neither hitbox is more than half a block above the other.
     */
    public boolean inReach(LivingEntity target, double slack) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Gap between hitbox edges, treating each box as a circle of radius width/2. This is
        // negative when the boxes overlap. For example, widths 0.6 and 0.6 with centres 2.0 apart
        // give a gap of 1.4.
        double flat = Math.sqrt(dx * dx + dz * dz)
                - (getBbWidth() + target.getBbWidth()) / 2.0F;
        // Positive when this mob's feet are above the target's top. below is the mirror case.
        double above = getY() - (target.getY() + target.getBbHeight());
        double below = target.getY() - (getY() + getBbHeight());
        // slack widens only the horizontal test; the vertical limit stays at half a block.
        return flat <= reach() + slack && above < 0.5 && below < 0.5;
    }

    /** Where a flyer aims within the victim, as a fraction of their height. */
    protected double flightAim() {
        return 0.6;
    }

    /** Close on the target: free 3-D flight toward it, or the nav for walkers. */
    public void moveTowards(LivingEntity target, double speed) {
        if (flies()) {
            // With the default flightAim, a flyer heads for 60% of the victim's height rather than
            // their feet.
            getMoveControl().setWantedPosition(target.getX(),
                    target.getY() + target.getBbHeight() * flightAim(),
                    target.getZ(), speed);
        } else {
            getNavigation().moveTo(target, speed);
        }
    }

    /**
     * Commit an attack: starts the swing animation and the cooldown. Damage applies at the
     * impact ticks only.
     */
    public void startAttack(LivingEntity target) {
        attackStart = level().getGameTime();
        // Clears the previous commit's blows; otherwise their bits would suppress this attack's
        // blows.
        landed.clear();
        attackVictim = target;
        attackCooldown = attackInterval();
        // These names must match the "action" controller and its "attack" triggerable in
        // registerControllers.
        triggerAnim("action", "attack");
        onAttackStart(target);
    }

    /** Hook for the kind's wind-up effects. */
    protected void onAttackStart(LivingEntity target) {
        // default: no visual — a kind opts in
    }

    /** Deliver the blow; default is a plain melee hit. */
    protected void land(ServerLevel level, LivingEntity target) {
        doHurtTarget(level, target);
    }

    /** Per-tick hook while an attack runs: default does nothing. */
    protected void onAttackTick(ServerLevel level, LivingEntity target, int elapsedTicks) {
        // default: no continuous effect
    }

    /**
     * Blow hook with blow index — lets a multi-strike kind vary each blow.
     * Defaults to {@link #land(ServerLevel, LivingEntity)}.
     */
    protected void land(ServerLevel level, LivingEntity target, int blowIndex) {
        land(level, target);
    }

    // -- server phases ------------------------------------------------------------------

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (attackCooldown > 0) {
            // Counts down every server step, including while an attack runs.
            attackCooldown--;
        }
        if (attackStart < 0) {
            return;
        }
        long elapsed = level.getGameTime() - attackStart;
        LivingEntity victim = attackVictim;
        if (victim != null && victim.isAlive()) {
            // elapsed fits an int, since the attack ends at attackLockTicks().
            onAttackTick(level, victim, (int) elapsed);
        }
        // Each blow is tried once, at its tick, if the victim is still in reach.
        int[] impacts = impactTicks();
        for (int k = 0; k < impacts.length; k++) {
            // Uses >= rather than == so a blow whose exact tick was missed still fires once. The
            // bit prevents repeats.
            if (!landed.get(k) && elapsed >= impacts[k]) {
                // The bit is set even when the blow misses. A victim who steps back into reach
                // later is not hit for that slot.
                landed.set(k);
                // Allows 1.2 blocks beyond reach(), so a victim who backs off slightly during the
                // swing is still hit.
                if (victim != null && victim.isAlive() && inReach(victim, 1.2)) {
                    land(level, victim, k);
                }
            }
        }
        // Checked after the blow loop, so a blow scheduled exactly at the lock tick still lands.
        if (elapsed >= attackLockTicks()) {
            attackStart = -1L;
            attackVictim = null;
        }
    }

    @Override
    protected void tickDeath() {
        // deathTime is 0 only on the first death tick, so gravity is restored once.
        if (deathTime == 0 && flies()) {
            // Flyers fall once they die.
            setNoGravity(false);
        }
        deathTime++;
        // Only the server removes the entity. The isRemoved check stops the cue and removal from
        // running twice.
        if (deathTime >= deathTicks() && level() instanceof ServerLevel sl && !isRemoved()) {
            deathCue(sl);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /** Despawn cue (soul fade by default) — kinds override. */
    protected void deathCue(ServerLevel level) {
        Vfx.at(level, Vfx.Kind.SOUL_FADE, position().add(0, getBbHeight() / 2.0F, 0))
                .life(20).send();
    }

    /** Remembers the master so the death cue can point toward them. */
    @Override
    public void die(DamageSource cause) {
        ServerPlayer owner = Summons.owner(this);
        if (owner != null) {
            // Stored as a UUID and looked up again later, so foxFireFade finds no master once they
            // have left the server.
            lastMaster = owner.getUUID();
        }
        super.die(cause);
    }

    /**
     * Fox-fire fade: drifts toward the last master when they are in the same level and
     * within 24 blocks, otherwise stays in place.
     */
    protected final void foxFireFade(ServerLevel level) {
        ServerPlayer holder = lastMaster == null ? null
                : level.getServer().getPlayerList().getPlayer(lastMaster);
        // The bound compares squared distances, 24 blocks. The vector is not normalized: it aims
        // at 60% of the master's height and its length is the distance.
        Vec3 dir = holder != null && holder.level() == level
                && holder.distanceToSqr(this) < 24.0 * 24.0
                ? holder.position().add(0, holder.getBbHeight() * 0.6, 0).subtract(position())
                : Vec3.ZERO;
        Vfx.at(level, Vfx.Kind.FOX_FIRE_FADE, position())
                .dir(dir).size(getBbHeight()).param(getBbWidth()).life(26).send();
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;                  // summons don't use portals
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;                  // summons never despawn
    }

    // -- animation --------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
        // Transition 0 and a STOP state: this controller plays only what is triggered.
        controllers.add(new AnimationController<>("action", 0, t -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK));
    }

    /** Run loop, used by kinds that set {@link #runAbove()}. */
    protected static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");

    protected PlayState baseAnimation(AnimationTest<Summoned> test) {
        // No blending while the entrance plays.
        test.controller().setTransitionTicks(spawning() ? 0 : 4);
        // Checked before spawning, so a summon that dies during its entrance shows the death clip.
        if (isDeadOrDying()) {
            test.setControllerSpeed(1.0F);
            return test.setAndContinue(DIE);
        }
        if (spawning()) {
            test.setControllerSpeed(1.0F);
            return test.setAndContinue(SPAWN);
        }
        if (test.isMoving()) {
            double dx = getX() - xo, dy = getY() - yo, dz = getZ() - zo;
            // Movement per tick × 20 = blocks per second. For example, 0.08 blocks per tick is 1.6
            // blocks/s, which plays the walk at speed 1.0 with the default stride.
            double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;       // flat speed scales the walk
            if (flies()) {
                // A flyer's speed counts the full 3-D motion.
                bps = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
            }
            // Never true while runAbove() is Double.MAX_VALUE.
            boolean run = bps > runAbove();
            // Clamped to 0.7–2.2. For example, 5 blocks/s over a 1.6 stride gives 3.1, which plays
            // at 2.2.
            test.setControllerSpeed((float) Mth.clamp(
                    bps / (run ? runStrideBlocksPerSecond() : strideBlocksPerSecond()), 0.7, 2.2));
            return test.setAndContinue(run ? RUN : WALK);
        }
        test.setControllerSpeed(1.0F);
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
