/*
 * Runs a hostile flying cave mob that hangs under a sturdy ceiling when idle and hunts with a
 * bite, a cone screech and an echolocation pulse. The server-side Swoop goal picks a move by
 * calling bite, screech or echo. Each of these sets the move code and cooldown and triggers an
 * animation. aiStep then counts moveAge up each tick, applies the move's effect on one fixed tick
 * and clears the move when it ends. While a move runs, busy() holds Swoop back. The synced HANGING
 * flag is written by roost, wake and die, and read by goals, move control, targeting and the base
 * animation.
 */
package com.pelvanor.tempest.entity.cave;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.flight.DivePlan;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.FlightBodyControl;
import com.pelvanor.tempest.entity.flight.FlightMoveControl;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Giant cave bat: a flyer that hangs from a sturdy ceiling when idle
 * and hunts with three moves on the {@code action} controller:
 *
 *   BITE:          close in and snap; heals half the health it draws.
 *   SCREECH:       cone of ultrasound ahead of the mouth. Slows,
 *                  nauseates.
 *   ECHOLOCATION:  pulse that makes every hidden creature in range
 *                  glow and picks the nearest player as target.
 */
public class GiantBat extends Monster implements GeoEntity, Flyer {
    public static final int EP = 5500;

    // ---- Flyer kernel -----------------------------------------
    private static final Flight.Sync FLIGHT = Flight.Sync.of(GiantBat.class);
    /**
     * Per-bat flight state; its synced fields are registered through FLIGHT in defineSynchedData,
     * and Swoop reads its dive plan and cruise spec.
     */
    private final Flight flight = new Flight(Flyers.GIANT_BAT, FLIGHT);

    @Override
    public Flight flight() {
        return flight;
    }

    /** On the wing = neither hanging from a ceiling nor on the ground. */
    @Override
    public boolean onTheWing() {
        return !hanging() && !onGround();
    }

    @Override
    protected net.minecraft.world.entity.ai.control.BodyRotationControl createBodyControl() {
        // Passed as a method reference, so the body control re-reads onTheWing each time instead
        // of keeping one value.
        return new FlightBodyControl(this, this::onTheWing);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs after the vanilla tick has moved the bat, so the server syncs this tick's flight
        // state and the client advances its own copy.
        if (this.level().isClientSide()) flight.clientTick(this, false);
        else flight.sync(this);
    }

    /**
     * Synced so clients can pick the HANG or FLY loop in base() without running any AI.
     */
    private static final EntityDataAccessor<Boolean> HANGING =
            SynchedEntityData.defineId(GiantBat.class, EntityDataSerializers.BOOLEAN);

    // ---- Animations -------------------------------------------
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation HANG = RawAnimation.begin().thenLoop("misc.hang");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");
    private static final RawAnimation SCREECH = RawAnimation.begin().thenPlay("misc.screech");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    private static final RawAnimation ECHO = RawAnimation.begin().thenPlay("misc.echo");

    /**
     * Radii in blocks; Swoop screeches only under 0.8 × 10 = 8 blocks, and it echolocates a hidden
     * target only under 16.
     */
    public static final double SCREECH_RANGE = 10.0;
    public static final double ECHO_RANGE = 16.0;
    private static final int ECHO_RGB = 0x9EC8E8;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Nonzero while a move plays; aiStep applies its effect on a set moveAge and resets it to 0 at
     * the move's end tick.
     */
    private int move;       // 0 none, 1 bite, 2 screech, 3 echo
    private int moveAge;
    /**
     * Cooldowns drop by one per server aiStep, even while hanging; these start values delay the
     * first screech 60 ticks and the first echo 80, while bite starts ready.
     */
    private int screechCooldown = 60;
    private int biteCooldown;
    private int echoCooldown = 80;

    public GiantBat(EntityType<? extends GiantBat> type, Level level) {
        super(type, level);
        // The supplier is checked by the move control, so a hanging or AI-less bat is held in
        // place rather than steered off its roost.
        this.moveControl = new FlightMoveControl(this, flight, () -> hanging() || isNoAi());
        // Lets it hover; die turns gravity back on so the body drops.
        this.setNoGravity(true);
        this.xpReward = 8;
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.60)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    /** Spawns only in the dark, in air, with a ceiling overhead. */
    public static boolean checkSpawnRules(EntityType<GiantBat> type, net.minecraft.world.level.ServerLevelAccessor level,
                                          EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The spawn block itself must be air, and some block within 12 above it; unlike roost, the
        // ceiling need not be sturdy here.
        return level.getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL
                && Monster.isDarkEnoughToSpawn(level, pos, random)
                && level.getBlockState(pos).isAir()
                && hasCeilingWithin(level, pos, 12);
    }

    /** Is there a non-air block within {@code depth} blocks overhead? */
    private static boolean hasCeilingWithin(net.minecraft.world.level.ServerLevelAccessor level,
                                            BlockPos pos, int depth) {
        // Starts at 1 so the spawn block is not counted; checks pos+1 up to pos+depth and stops at
        // the first non-air block.
        for (int d = 1; d <= depth; d++) {
            if (!level.getBlockState(pos.above(d)).isAir()) return true;
        }
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HANGING, false);
        FLIGHT.define(builder);
    }

    public boolean hanging() {
        return this.entityData.get(HANGING);
    }

    /** Hang from the nearest ceiling overhead, if there is one. */
    public boolean roost() {
        BlockPos at = this.blockPosition();
        // Starts at 0, so a bat whose own block is already non-air tests that block as its
        // ceiling.
        for (int d = 0; d <= 12; d++) {
            BlockPos above = at.above(d);
            if (!this.level().getBlockState(above).isAir()) {
                // the first non-air block overhead must have a sturdy underside
                if (!this.level().getBlockState(above).isFaceSturdy(this.level(), above, Direction.DOWN)) return false;
                // Sets the top of the hitbox flush with the block's underside; for example, with a
                // ceiling block at y 70 and a 0.9-tall box, the feet go to 69.1.
                this.snapTo(this.getX(), above.getY() - this.getBbHeight(), this.getZ(), this.getYRot(), 0.0F);
                // Clearing velocity and the path keeps leftover motion from carrying it off the
                // roost on the next tick.
                this.setDeltaMovement(Vec3.ZERO);
                this.getNavigation().stop();
                this.entityData.set(HANGING, true);
                return true;
            }
        }
        return false;
    }

    public void wake() {
        // The check keeps the flap sound from playing on each call, since hurtServer, perform,
        // Swoop.start and aiStep all call wake.
        if (hanging()) {
            this.entityData.set(HANGING, false);
            this.playSound(CaveBeasts.BAT_FLAP, 0.8F, 1.0F);
        }
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        // Swoop and GoRoost both claim MOVE, so the hunt at priority 1 takes over from roosting at
        // 3 and wandering at 6.
        this.goalSelector.addGoal(1, new Swoop(this));
        this.goalSelector.addGoal(3, new GoRoost(this));
        // Gated on hanging so a roosting bat does not try to wander off its ceiling.
        this.goalSelector.addGoal(6, new WaterAvoidingRandomFlyingGoal(this, 0.7D) {
            @Override
            public boolean canUse() {
                return !hanging() && super.canUse();
            }
        });
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // a hanging bat only notices players that come within 10 blocks
        this.targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(
                this, net.minecraft.world.entity.player.Player.class, 10, true, false,
                (t, l) -> !hanging() || t.distanceTo(this) < 10));
    }

    /** Committed to a bite/screech/echo? Goals stand down. */
    public boolean busy() {
        // Also true while dying, so Swoop stops steering a corpse.
        return this.move != 0 || this.isDeadOrDying();
    }

    // ---- Move triggers -----------------------------------------
    public void bite() {
        // The bite lasts 12 ticks and lands on tick 6; the 25-tick cooldown starts at once.
        this.move = 1;
        this.moveAge = 0;
        this.biteCooldown = 25;
        // Trigger names must match those registered on the action controller in
        // registerControllers.
        triggerAnim("action", "bite");
        this.playSound(CaveBeasts.BAT_BITE, 0.9F, 1.0F);
    }

    public void screech() {
        this.move = 2;
        this.moveAge = 0;
        // Random cooldown of 160 to 239 ticks.
        this.screechCooldown = 160 + this.random.nextInt(80);
        triggerAnim("action", "screech");
        this.playSound(CaveBeasts.BAT_SCREECH, 1.3F, 1.0F);
    }

    public void echo() {
        this.move = 3;
        this.moveAge = 0;
        // Random cooldown of 160 to 219 ticks; it shares the screech sound at lower volume and
        // higher pitch.
        this.echoCooldown = 160 + this.random.nextInt(60);
        triggerAnim("action", "echo");
        this.playSound(CaveBeasts.BAT_SCREECH, 0.6F, 1.35F);
    }

    /** Hidden = invisible or out of line of sight. */
    boolean preyHidden(LivingEntity t) {
        // Package-private so Swoop can use the same test to decide when to echolocate.
        return t.isInvisible() || !this.hasLineOfSight(t);
    }

    /** ECHOLOCATION pulse: every hidden living thing in range is
     *  revealed (Glowing), and the nearest player becomes the
     *  target if the bat has none. */
    private void pulse(ServerLevel level) {
        // Effects start at 60% of the box height, the same mouth point the screech uses.
        net.minecraft.world.phys.Vec3 mouth = this.position().add(0, this.getBbHeight() * 0.6, 0);
        Vfx.at(level, Vfx.Kind.SONAR, mouth).entity(this).size(ECHO_RANGE).color(ECHO_RGB).life(22).send();
        LivingEntity found = null;
        double best = Double.MAX_VALUE;
        // The inflated box is a cube, so the distanceTo test trims its corners to a 16-block
        // reach; other giant bats and creative or spectator players are left out.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(ECHO_RANGE),
                e1 -> e1 != this && e1.isAlive() && !(e1 instanceof GiantBat)
                        && !(e1 instanceof net.minecraft.world.entity.player.Player p
                                && (p.isCreative() || p.isSpectator()))
                        && e1.distanceTo(this) < ECHO_RANGE)) {
            if (preyHidden(e)) {
                // 60 ticks of Glowing at amplifier 0; the two false flags make it non-ambient and
                // hide its particles.
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false), this);
            }
            // Any player in range counts as a candidate for the nearest, hidden or not.
            if (e instanceof net.minecraft.world.entity.player.Player && distanceTo(e) < best) {
                best = distanceTo(e);
                found = e;
            }
        }
        // An existing target is kept; the pulse only fills an empty one.
        if (getTarget() == null && found != null) this.setTarget(found);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below changes world state, so it runs only on the server.
        if (!(this.level() instanceof ServerLevel level)) return;

        if (hanging()) {
            // asleep: hold still, and wake once the block overhead is gone
            this.setDeltaMovement(Vec3.ZERO);
            // Probes 0.05 above the hitbox top, which roost placed against the ceiling's
            // underside; if that spot turns to air, the bat wakes.
            BlockPos above = BlockPos.containing(this.getX(), this.getBoundingBox().maxY + 0.05, this.getZ());
            if (level.getBlockState(above).isAir()) wake();
        }
        if (screechCooldown > 0) screechCooldown--;
        if (biteCooldown > 0) biteCooldown--;
        if (echoCooldown > 0) echoCooldown--;

        // ambient echolocation now and then when nothing is happening
        if (this.move == 0 && !hanging() && !isNoAi() && getTarget() == null
                && echoCooldown <= 0 && this.random.nextInt(120) == 0) echo();

        // A dying bat's move freezes here, so no effect fires after death.
        if (this.move == 0 || isDeadOrDying()) return;
        moveAge++;
        LivingEntity t = getTarget();

        // Lands only on tick 6 and only if the target is then within 2.2 blocks; otherwise the
        // bite misses.
        if (this.move == 1 && moveAge == 6 && t != null && distanceTo(t) < 2.2F) {
            // LIFESTEAL: heal half the health the bite drew
            float before = t.getHealth();
            Guard.hit(this, t, 1.0F, hit -> {
                // Clamped at zero so a target whose health rose gives no negative heal.
                float drawn = Math.max(0, before - hit.getHealth());
                this.heal(drawn * 0.5F);
                Vfx.at(level, Vfx.Kind.BLOOD_DRAIN, hit.position()
                                .add(0, hit.getBbHeight() * 0.6, 0))
                        .entity(hit).target(this).life(16).send();
            });
        }
        if (this.move == 2 && moveAge == 8) {
            // ULTRASOUND: a cone ahead of the mouth, half-angle 35°.
            net.minecraft.world.phys.Vec3 mouth = this.position().add(0, this.getBbHeight() * 0.6, 0);
            // Aims at the target's eyes; with no target it shoots along its head's facing.
            net.minecraft.world.phys.Vec3 dir = t != null
                    ? t.getEyePosition().subtract(mouth).normalize()
                    : net.minecraft.world.phys.Vec3.directionFromRotation(this.getXRot(), this.getYHeadRot());
            Vfx.at(level, Vfx.Kind.ULTRASOUND, mouth.add(dir.scale(0.5)))
                    .entity(this).dir(dir).size(SCREECH_RANGE).life(12).send();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(SCREECH_RANGE),
                    e1 -> e1 != this && !(e1 instanceof GiantBat) && e1.isAlive()
                            && !(e1 instanceof net.minecraft.world.entity.player.Player p
                                    && (p.isCreative() || p.isSpectator())))) {
                net.minecraft.world.phys.Vec3 to = e.getEyePosition().subtract(mouth);
                // The query box is a cube; this trims it to a 10-block reach measured from the
                // mouth to each eye position.
                if (to.length() > SCREECH_RANGE) continue;
                // Half-angle 35° gives a cosine of about 0.819; something 45° off axis has a dot
                // near 0.707 and is skipped.
                if (to.normalize().dot(dir) < Math.cos(Math.toRadians(35))) continue;
                // 3 damage; slowness for 40 ticks and nausea for 80 are applied in the callback
                // Guard gives the hit entity.
                Guard.strike(this, e, this.damageSources().mobAttack(this), 3.0F, hit -> {
                    hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), this);
                    hit.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0), this);
                });
            }
        }
        // The echo pulse fires on tick 5.
        if (this.move == 3 && moveAge == 5) pulse(level);

        // Bite ends at 12, screech at 20 and echo at 18; move 3 falls to the last branch.
        int end = this.move == 1 ? 12 : (this.move == 2 ? 20 : 18);
        if (moveAge >= end) this.move = 0;
    }

    /** Play a named action, waking and retargeting first. */
    public void perform(String action, @Nullable LivingEntity at) {
        // Wakes first so a hanging bat can act; an unknown name only plays that animation and
        // leaves move at 0, so busy() stays false.
        wake();
        if (at != null) this.setTarget(at);
        switch (action) {
            case "bite" -> bite();
            case "screech" -> screech();
            case "echo" -> echo();
            default -> triggerAnim("action", action);
        }
    }

    public int moveNow() {
        return this.move;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Wakes before vanilla handling, so even a hit that super then rejects ends the roost.
        wake();
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Skipped on a killing blow so the hurt clip does not overlap the DIE loop.
        if (isAlive()) this.triggerAnim("hurt", "hurt");
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // a dead bat falls and lets go of its roost
        this.setNoGravity(false);
        this.entityData.set(HANGING, false);
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death sequence; the client only counts, and after 30 ticks the
        // server sends a fade effect and removes the body.
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;
        if (this.deathTime >= 30) {
            Vfx.at(level, Vfx.Kind.SOUL_FADE, this.position().add(0, 0.2, 0))
                    .size(0.6).color(0x6A5E56).life(20).send();
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        // Flyer: takes no fall damage.
        return false;
    }

    /** Flyer: no fall tracking. */
    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    // ---- Sounds ------------------------------------------------
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return CaveBeasts.BAT_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CaveBeasts.BAT_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return CaveBeasts.BAT_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sound interval of 200 ticks.
        return 200;
    }

    /** Keep the voice pitch in a narrow band. */
    @Override
    public float getVoicePitch() {
        // A base pitch of 1.3 would come out as 1.15.
        return net.minecraft.util.Mth.clamp(super.getVoicePitch(), 0.9F, 1.15F);
    }

    // ---- GeckoLib ----------------------------------------------
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base loop blends over 4 ticks; the action and hurt controllers return STOP so they
        // play only when triggered.
        controllers.add(new AnimationController("base", 4, this::base));
        controllers.add(new AnimationController("action", 2, t -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("screech", SCREECH)
                .triggerableAnim("echo", ECHO));
        controllers.add(new AnimationController("hurt", 0, t -> PlayState.STOP)
                .triggerableAnim("hurt", HURT));
    }

    private PlayState base(AnimationTest<GiantBat> test) {
        // DIE comes first and holds its last frame until tickDeath removes the body.
        if (isDeadOrDying()) return test.setAndContinue(DIE);
        return test.setAndContinue(hanging() ? HANG : FLY);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // =====================  AI  ==================================

    /** Hunt: close in on the target. Hidden → echo; in sight and
     *  near → screech; contact → bite, then pull away. */
    static final class Swoop extends Goal {
        private final GiantBat bat;
        /**
         * Ticks left in the pull-away after a bite; pull is the point flown to during them.
         */
        private int away;
        private net.minecraft.world.phys.@Nullable Vec3 pull;
        Swoop(GiantBat bat) {
            this.bat = bat;
            // Claims MOVE and LOOK so lower-priority goals using either are paused while hunting.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        @Override
        public boolean canUse() {
            LivingEntity t = bat.getTarget();
            // Creative and spectator players are ignored, matching the filters on both area
            // effects.
            return t != null && t.isAlive()
                    && !(t instanceof net.minecraft.world.entity.player.Player p
                            && (p.isCreative() || p.isSpectator()));
        }
        @Override
        public void start() {
            bat.wake();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticked every tick so the away countdown and dive steering run at full rate.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = bat.getTarget();
            if (t == null) return;
            // Keeps facing the target even while a move plays, so the screech aims true.
            bat.getLookControl().setLookAt(t, 30, 30);
            if (bat.busy()) return;
            // after a bite, fly up and away to the pull point before
            // setting up the next pass
            if (away > 0 && pull != null) {
                // Counts down 22 ticks of steering to the pull point; moveDone is called each of
                // these ticks.
                away--;
                bat.flight.dive().moveDone();
                bat.getMoveControl().setWantedPosition(pull.x, pull.y, pull.z, 1.0);
                return;
            }
            double d = bat.distanceTo(t);
            // a hidden target gets echolocated before anything else
            if (bat.echoCooldown <= 0 && d < GiantBat.ECHO_RANGE && bat.preyHidden(t)) {
                bat.echo();
                return;
            }
            if (bat.screechCooldown <= 0 && d < GiantBat.SCREECH_RANGE * 0.8 && bat.hasLineOfSight(t)) {
                bat.screech();
                return;
            }
            if (bat.biteCooldown <= 0
                    && (bat.flight.dive().partGap(bat, t.getBoundingBox()) <= 0.6
                        || d < 1.1)) {
                bat.bite();
                bat.flight.dive().moveDone();
                // Horizontal direction from target to bat; if the bat is straight above, the
                // near-zero vector falls back to +X.
                net.minecraft.world.phys.Vec3 off = bat.position().subtract(t.position())
                        .multiply(1, 0, 1);
                off = off.lengthSqr() < 1.0E-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : off.normalize();
                // 5 blocks out and 3 up; a bat at offset (3, 4, 4) gives (0.6, 0, 0.8) and a pull
                // point at target plus (3, 3, 4).
                this.pull = t.position().add(off.scale(5)).add(0, 3, 0);
                this.away = 22;
                return;
            }
            // otherwise dive at a lead point on the target's body
            DivePlan dp = bat.flight.dive();
            dp.watchPass(bat, t);
            // Commits to a dive only when none is running and the target is over 3 blocks away.
            if (!dp.diving() && d > 3.0) dp.committedByMove();
            net.minecraft.world.phys.Vec3 to = dp.bodyFor(bat,
                    dp.lead(t, d / Math.max(0.15, bat.flight.spec.cruise * 1.2))
                            .add(0, t.getBbHeight() * 0.6, 0));
            this.bat.getMoveControl().setWantedPosition(to.x, to.y, to.z, 1.2);
        }
    }

    /** When idle, fly up to a sturdy ceiling overhead and hang from it. */
    static final class GoRoost extends Goal {
        private final GiantBat bat;
        private @Nullable BlockPos ceiling;
        GoRoost(GiantBat bat) {
            this.bat = bat;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }
        @Override
        public boolean canUse() {
            // A random gate gives about one try per reducedTickDelay(60) ticks, so the ceiling
            // scan runs rarely.
            if (bat.hanging() || bat.getTarget() != null) return false;
            if (bat.random.nextInt(reducedTickDelay(60)) != 0) return false;
            BlockPos at = bat.blockPosition();
            // Scans 1 to 12 above; the first non-air block decides, and only a sturdy underside
            // lets the goal start.
            for (int d = 1; d <= 12; d++) {
                BlockPos p = at.above(d);
                if (!bat.level().getBlockState(p).isAir()) {
                    this.ceiling = p;
                    return bat.level().getBlockState(p).isFaceSturdy(bat.level(), p, Direction.DOWN);
                }
            }
            return false;
        }
        @Override
        public boolean canContinueToUse() {
            // Drops the goal as soon as the bat hangs or gains a target.
            return ceiling != null && !bat.hanging() && bat.getTarget() == null;
        }
        @Override
        public void tick() {
            if (ceiling == null) return;
            // Aims for the block's centre, just under its underside, at 0.8 speed.
            bat.getMoveControl().setWantedPosition(
                    ceiling.getX() + 0.5, ceiling.getY() - bat.getBbHeight() - 0.05,
                    ceiling.getZ() + 0.5, 0.8);
            // Once the hitbox top is within 0.4 of the ceiling, roost rescans from the current
            // position and snaps it up.
            if (bat.getBoundingBox().maxY > ceiling.getY() - 0.4) bat.roost();
        }
        @Override
        public void stop() {
            // Cleared so the next start takes a fresh ceiling from canUse.
            ceiling = null;
        }
    }
}
