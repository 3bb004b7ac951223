/*
 * A hostile cave mob that fights in groups and animates through GeckoLib. Each server tick, tick
 * counts down the strike cooldowns and the alarm timer, then advances any hold in progress (a drag
 * or a leap), which clamp and leap set up over several ticks. The strike goal calls pick to choose
 * a move from the distance and those cooldowns, begin to roll the next cooldown, and land to
 * deliver the hit. New targets from setTarget and new attackers from actuallyHurt both go through
 * rally, which fires at most once per 120 ticks and hands the foe to every other living ant
 * nearby. The called field marks that foe so the recruited ants do not raise alarms of their own,
 * and perform runs named actions on a delay through the show scheduler.
 */
package com.pelvanor.tempest.entity.cave;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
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

/** Giant Ant - swarm warrior. Raises an alarm that brings nearby ants onto its target; bites, slams, drags and leaps. */
public class GiantAnt extends Monster implements GeoEntity {
    public static final int EP = 6500;
    /**
     * Colour passed to the alarm-call effect that rally sends.
     */
    private static final int ALARM = 0xff6a3a;
    /**
     * The query box is the ant's bounding box grown by this much on every axis, so the reach is a
     * box, not a sphere.
     */
    public static final double CALL_RANGE = 24.0;
    /** Follow range for finding and chasing targets. */
    public static final double CHASE = 48.0;
    /**
     * The strike goal compares the gap against each strike's reach(), and perform uses contact()
     * both for Tells and as the delay before the hit runs.
     */
    static final BeastKit.Strike BITE = new BeastKit.Strike("bite", 7, 16, 1.4, 8);
    static final BeastKit.Strike SLAM = new BeastKit.Strike("slam", 13, 22, 2.0, 16);
    static final BeastKit.Strike DRAG = new BeastKit.Strike("drag", 9, 40, 1.3, 14);
    static final BeastKit.Strike LUNGE = new BeastKit.Strike("lunge", 7, 22, 7.0, 10);
    /**
     * DRAG_TICKS loads dragLeft when a drag starts, and LEAP_TICKS is the number of arc steps
     * before a leap lands.
     */
    static final int DRAG_TICKS = 18, LEAP_TICKS = 9;
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final BeastKit.Show show = new BeastKit.Show();
    /**
     * sinceCall starts at 999 so the first alarm is never gated, and the cooldowns start above
     * zero, so a newly spawned ant cannot slam, drag or lunge straight away.
     */
    private int sinceCall = 999, slamCooldown = 40, dragCooldown = 60, lungeCooldown = 30;
    /**
     * leapAge is 0 when not leaping; otherwise it counts the leap's ticks, starting at 1.
     */
    private int dragLeft, leapAge;
    /** The foe this ant was last rallied against; targeting it again raises no new alarm. */
    private @Nullable LivingEntity called;
    /**
     * Non-null only while a drag hold is active; dragStep clears it on release.
     */
    private @Nullable LivingEntity dragged;
    /**
     * Target, start point and end point of the current leap, all set together by leap.
     */
    private @Nullable LivingEntity leapAt;
    private @Nullable Vec3 leapFrom, leapTo;

    public GiantAnt(EntityType<? extends GiantAnt> type, Level level) {
        super(type, level);
        this.xpReward = 18;
    }

    public static AttributeSupplier.Builder attributes() {
        return createMonsterAttributes().add(Attributes.MAX_HEALTH, 51.0).add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.ARMOR, 6.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.MOVEMENT_SPEED, 0.30).add(Attributes.FOLLOW_RANGE, CHASE)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // One strike goal covers all four moves; this Striker decides which move to use and what
        // happens when it lands.
        goalSelector.addGoal(2, new BeastKit.StrikeGoal<>(this, 1.25, new BeastKit.Striker<>() {
            @Override
            public BeastKit.@Nullable Strike pick(GiantAnt ant, LivingEntity target, double gap) {
                // Checks run in a fixed order, so a ready lunge wins first, but only beyond 2.5
                // blocks and only when another ant is already on the target. At a gap of 4 with no
                // mate, the lunge fails and each later move is tried against its own reach.
                if (gap > 2.5 && gap <= LUNGE.reach() && ant.lungeCooldown <= 0 && ant.mateOn(target)) return LUNGE;
                // Slam and drag also need a random roll, 1 in 3 and 1 in 4, so a ready move is
                // often passed over for a bite.
                if (gap <= SLAM.reach() && ant.slamCooldown <= 0 && ant.random.nextInt(3) == 0) return SLAM;
                if (gap <= DRAG.reach() && ant.dragCooldown <= 0 && ant.random.nextInt(4) == 0) return DRAG;
                // Null means nothing reaches at this distance, and the goal keeps closing in.
                return gap <= BITE.reach() ? BITE : null;
            }

            @Override
            public void begin(GiantAnt ant, LivingEntity target, BeastKit.Strike strike) {
                // Cooldowns are re-rolled when a strike begins: slam 70 to 109 ticks, drag 140 to
                // 199, lunge 80 to 119. Bite has no cooldown.
                if (strike == SLAM) ant.slamCooldown = 70 + ant.random.nextInt(40);
                if (strike == DRAG) ant.dragCooldown = 140 + ant.random.nextInt(60);
                if (strike == LUNGE) ant.lungeCooldown = 80 + ant.random.nextInt(40);
                // Slam uses a lower pitch than the other strikes.
                ant.playSound(LairBeasts.ANT_AMBIENT, 1.0F, strike == SLAM ? 0.80F : 1.2F);
            }

            @Override
            public void land(GiantAnt ant, LivingEntity target, BeastKit.Strike strike) {
                // Each strike maps to one helper, and anything not matched falls back to a bite.
                if (strike == SLAM) ant.slam();
                else if (strike == DRAG) ant.clamp(target);
                else if (strike == LUNGE) ant.leap(target);
                else ant.bite(target);
            }
        }));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.80));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true).setUnseenMemoryTicks(600));
    }

    /** A point ahead of the ant's front edge, raised by {@code up}. */
    Vec3 front(double ahead, double up) {
        // directionFromRotation with pitch 0 gives the flat unit facing vector. The point is
        // pushed out by half the body width plus ahead, so it sits past the ant's front edge.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        return position().add(f.scale(getBbWidth() * 0.5 + ahead)).add(0, up, 0);
    }

    void bite(@Nullable LivingEntity target) {
        // Effects and damage happen only on the server; the client skips the whole bite.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Aims at 45% of the target's height, or at a point just ahead of the ant when there is no
        // target, so the snap effect still plays.
        Vec3 at = target != null ? target.position().add(0, target.getBbHeight() * 0.45, 0) : front(0.9, 1.0);
        playSound(LairBeasts.ANT_BITE, 1.1F, 0.9F + 0.2F * random.nextFloat());
        Vfx.at(level, Vfx.Kind.INSECT_SNAP, at).dir(Vec3.directionFromRotation(0, getYRot())).size(1.6).param(0).life(10).send();
        if (target != null) {
            Guard.hit(this, target, 1.0F, null);
        }
    }

    void slam() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        Vec3 at = front(1.0, 0.1);
        playSound(LairBeasts.ANT_SLAM, 1.3F, 0.9F + 0.15F * random.nextFloat());
        Vfx.at(level, Vfx.Kind.BEAR_SLAM, at).dir(f).size(2.0).life(26).send();
        // Slam deals 1.3 times the current attack damage; the base attribute of 8 gives 10.4.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.3F;
        // Victims must be in a box 2.4 wide and 0.5 tall around the ant, and roughly in front of
        // it. A dot product above 0.2 with the facing vector is about 78 degrees either side.
        // Other ants, creative players and spectators are excluded, and so is anything out of
        // sight.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.4, 0.5, 2.4),
                e -> e != this && e.isAlive() && !(e instanceof GiantAnt) && e.position().subtract(position()).normalize().dot(f) > 0.2 && hasLineOfSight(e)
                        && !(e instanceof Player player && (player.isCreative() || player.isSpectator())))) {
            // Each victim is shoved along the ant's facing direction, not away from the ant's
            // centre.
            Guard.strike(this, entity, damageSources().mobAttack(this), dmg, victim -> BeastKit.shove(victim, 1.0, f));
        }
    }

    /** A second ant already working the same target can leap in with it. */
    boolean mateOn(LivingEntity target) {
        // Searches a box 3 blocks around the target for any other living ant whose current target
        // is this same entity.
        return !level().getEntitiesOfClass(GiantAnt.class, target.getBoundingBox().inflate(3.0),
                mate -> mate != this && mate.isAlive() && mate.getTarget() == target).isEmpty();
    }

    void clamp(@Nullable LivingEntity target) {
        // A drag needs both the server and a target; a scheduled clamp with a null target does
        // nothing.
        if (!(level() instanceof ServerLevel level) || target == null) {
            return;
        }
        playSound(LairBeasts.ANT_BITE, 1.3F, 0.75F);
        Vfx.at(level, Vfx.Kind.INSECT_SNAP, target.position().add(0, target.getBbHeight() * 0.45, 0))
                .dir(Vec3.directionFromRotation(0, getYRot())).size(1.8).param(0).life(12).send();
        // The drag state is set only inside the callback handed to Guard.hit, and it is skipped if
        // this ant has died by the time the callback runs.
        Guard.hit(this, target, 0.7F, victim -> {
            if (!isAlive()) {
                return;
            }
            dragged = victim;
            // Because dragStep decrements before testing, 18 gives 17 pulling ticks, and the 18th
            // step releases.
            dragLeft = DRAG_TICKS;
            playSound(LairMoves.DRAG, 1.8F, 0.85F);
            LairMoves.wake(level, this, DRAG_TICKS);
        });
    }

    private void dragStep() {
        LivingEntity target = dragged;
        // Release happens on a null, dead or out-of-range target, when fair fails, or when the
        // count runs out. Short-circuiting means dragLeft is only decremented once every other
        // check has passed.
        if (target == null || !isAlive() || !target.isAlive() || !LairMoves.fair(target) || target.distanceTo(this) > 5.0F || --dragLeft <= 0) {
            if (target != null && target.isAlive()) {
                // A living target gets a small push from the ant's position when it is let go.
                LairMoves.shove(target, position(), 0.4, 0.15);
            }
            dragged = null;
            dragLeft = 0;
            return;
        }
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        // The ant backs away along its reversed facing, scaled by its size, while the target is
        // pulled to a point just past the jaws, so the pair move together.
        LairMoves.drive(this, f.reverse(), 0.2 * getScale(), false);
        LairMoves.pull(target, front(0.3 + target.getBbWidth() * 0.5, 0).add(0, 0.1, 0), 0.6);
        // A 4-tick Slowness at amplifier 3 is reapplied every drag tick, so it lasts only as long
        // as the hold.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4, 3, false, false), this);
    }

    void leap(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        leapAt = target;
        leapFrom = position();
        Vec3 to = LairMoves.toward(this, target.position());
        // The end point stops short of the target along the toward vector, by half the two widths
        // plus 0.2. Widths of 1.4 and 0.6 leave a gap of 1.2.
        leapTo = target.position().subtract(to.scale((getBbWidth() + target.getBbWidth()) * 0.5 + 0.2));
        // Any non-zero leapAge makes tick call leapStep from the next server tick on.
        leapAge = 1;
        playSound(LairMoves.SKITTER, 1.4F, 1.1F);
        if (level() instanceof ServerLevel level) {
            Vfx.at(level, Vfx.Kind.CREATURE_TELL, position()).entity(this).param(0).size(getBbWidth())
                    .dir(new Vec3(-0.25, 0, 0)).life(6).send();
        }
    }

    private void leapStep(ServerLevel level) {
        // A leap without endpoints is cancelled instead of run.
        if (leapFrom == null || leapTo == null) {
            leapAge = 0;
            return;
        }
        // Progress is leapAge over LEAP_TICKS, capped at 1. With 9 ticks the arc is called at 1/9
        // through 9/9, and the landing follows when leapAge reaches 10.
        LairMoves.arc(this, leapFrom, leapTo, Math.min(1.0, leapAge / (double) LEAP_TICKS), 1.3);
        if (++leapAge > LEAP_TICKS) {
            leapAge = 0;
            LivingEntity target = leapAt;
            // The landing bites only if the target is still alive and closer than 1.4; otherwise
            // only the landing effect plays.
            if (target != null && target.isAlive() && BeastKit.StrikeGoal.gap(this, target) < 1.4) {
                bite(target);
            }
            Vfx.at(level, Vfx.Kind.BEAR_SLAM, position()).dir(Vec3.directionFromRotation(0, getYRot())).size(1.6).life(18).send();
        }
    }

    public boolean dragging() {
        return dragged != null;
    }

    public boolean leaping() {
        return leapAge > 0;
    }

    /** Alarm call - every ant within call range takes up the foe. */
    public void rally(@Nullable LivingEntity foe) {
        // sinceCall must have reached 120, so each ant raises at most one alarm per 120 ticks
        // unless a caller raises the counter first.
        if (!(level() instanceof ServerLevel level) || sinceCall < 120) {
            return;
        }
        sinceCall = 0;
        // called is set before the null check, so a null foe still plays the alarm but recruits no
        // one.
        called = foe;
        triggerAnim("action", "threat");
        playSound(LairBeasts.ANT_ALARM, 1.4F, 1.0F);
        Vfx.at(level, Vfx.Kind.INSECT_CALL, position()).entity(this).color(ALARM).life(28).send();
        if (foe == null) {
            return;
        }
        // Only other living ants inside CALL_RANGE of this ant are recruited; an ant already on
        // the foe is left as it is.
        List<GiantAnt> allies = level.getEntitiesOfClass(GiantAnt.class,
                getBoundingBox().inflate(CALL_RANGE), other -> other != this && other.isAlive());
        for (GiantAnt ally : allies) {
            // Marking the foe as called keeps the ally from raising its own alarm.
            if (ally.getTarget() != foe) {
                ally.called = foe;
                ally.setTarget(foe);
            }
        }
        // called already equals foe, so this setTarget does not start a second rally.
        if (getTarget() != foe) {
            setTarget(foe);
        }
    }

    /** Any new target other than the one already called raises the alarm. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        super.setTarget(target);
        // Rallies only on the server, while alive, and for a target other than the called one.
        // Clearing the target to null never rallies.
        if (target != null && target != called && level() instanceof ServerLevel && isAlive()) {
            rally(target);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Cooldowns, holds and alarm timing are server state; the client only runs the base tick.
        if (level().isClientSide()) {
            return;
        }
        // The counter stops at 999, which still passes the 120 gate and cannot overflow.
        if (sinceCall < 999) {
            sinceCall++;
        }
        if (slamCooldown > 0) {
            slamCooldown--;
        }
        if (dragCooldown > 0) {
            dragCooldown--;
        }
        if (lungeCooldown > 0) {
            lungeCooldown--;
        }
        // Advances actions queued by perform before this tick's drag and leap steps run.
        show.tick();
        if (dragged != null) {
            dragStep();
        }
        if (leapAge > 0 && level() instanceof ServerLevel level) {
            leapStep(level);
        }
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // Damage is applied first; a killing blow skips the hurt animation and the alarm.
        super.actuallyHurt(level, source, amount);
        if (!isAlive()) {
            return;
        }
        triggerAnim("hurt", "hurt");
        if (source.getEntity() instanceof LivingEntity by && !(by instanceof GiantAnt)) {
            // A new attacker bypasses the alarm cooldown.
            if (by != called) {
                // Lifting sinceCall to at least 120 opens the gate for a different attacker. An
                // ant that alarmed 30 ticks ago still rallies when a new player hits it, while
                // repeat hits from the called foe stay gated.
                sinceCall = Math.max(sinceCall, 120);
            }
            rally(by);
        }
    }

    public void perform(String action, @Nullable LivingEntity at) {
        // Any action not listed, including slam and threat, uses the slam contact time for the
        // tell.
        Tells.begin(this, action, switch (action) {
            case "bite" -> BITE.contact();
            case "drag" -> DRAG.contact();
            case "lunge" -> LUNGE.contact();
            default -> SLAM.contact();
        });
        // A dragging or leaping ant takes the given target as its called foe.
        if (at != null && (action.equals("drag") || action.equals("lunge"))) {
            called = at;
            setTarget(at);
        }
        switch (action) {
            case "drag" -> {
                triggerAnim("action", "drag");
                // The move itself runs after its contact delay through the show scheduler, and a
                // null target makes clamp, leap or bite do less or nothing.
                show.schedule(DRAG.contact(), () -> clamp(at));
            }
            case "lunge" -> {
                triggerAnim("action", "lunge");
                show.schedule(LUNGE.contact(), () -> leap(at));
            }
            case "bite" -> {
                triggerAnim("action", "bite");
                show.schedule(BITE.contact(), () -> bite(at));
            }
            case "slam" -> {
                triggerAnim("action", "slam");
                show.schedule(SLAM.contact(), this::slam);
            }
            case "threat" -> {
                // Forcing sinceCall to 999 makes a scripted threat pass the alarm gate whenever it
                // runs on the server.
                sinceCall = 999;
                rally(at);
            }
            // Other names are just triggered on the action controller, and only the five
            // registered there have an animation.
            default -> triggerAnim("action", action);
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return LairBeasts.ANT_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return LairBeasts.ANT_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return LairBeasts.ANT_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // One ambient sound attempt window every 200 ticks.
        return 200;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 30, 8003098);
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // Only ants tagged as natural spawns may despawn when far away; ants spawned any other way
        // persist.
        return entityTags().contains("pelvanor_tempest.roamer");
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // The tag is added only for natural spawns, and removeWhenFarAway checks for it.
        if (reason == EntitySpawnReason.NATURAL) {
            addTag("pelvanor_tempest.roamer");
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * The same speeds drive the footstep gait and the base animation's walk or run choice.
     */
    static double WALK_BPS = 2.08, RUN_BPS = 5.77, RUN_ABOVE = 3.4;
    public static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.SKITTER, WALK_BPS, 1.2, 2)
            .run(RUN_BPS, 0.65, 2, RUN_ABOVE);

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 4 ticks and holds the death pose once dying; otherwise
        // BeastKit.gait chooses between idle, walk and run.
        controllers.add(new AnimationController<>("base", 4, test -> {
            test.setControllerSpeed(1.0F);
            if (isDeadOrDying()) {
                return test.setAndContinue(DIE);
            }
            return BeastKit.gait(test, this, IDLE, WALK, RUN, GiantAnt.WALK_BPS, RUN_BPS, RUN_ABOVE);
        }));
        // The predicate always returns STOP, so this controller plays only what triggerAnim
        // starts.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("slam", RawAnimation.begin().thenPlay("attack.slam"))
                .triggerableAnim("threat", RawAnimation.begin().thenPlay("misc.threat"))
                .triggerableAnim("drag", RawAnimation.begin().thenPlay("attack.drag"))
                .triggerableAnim("lunge", RawAnimation.begin().thenPlay("attack.lunge")));
        // Hurt has its own controller, so a hurt flinch can play without cutting off an attack
        // animation.
        controllers.add(new AnimationController<>("hurt", 0, test -> PlayState.STOP)
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
