/*
 * Runs a rideable, owner-bound wolf mount animated through GeckoLib. A synced birth tick drives
 * the entrance howl: the server stamps it with the game time on construction and zeroes it on
 * load, `howling()` compares against it, and `tick` plays the howl sound and arc cue twenty ticks
 * in. A synced fused flag switches off pushing, picking, collision, glow and clicks. A bite is
 * split in two: `doHurtTarget` only starts a clock, and `tick` lands the damage six ticks later if
 * the target is still close. Jump phases sample keyframe tables that tilt the body and move the
 * rider's seat, and paw contacts along a gait loop emit footfall sparks while galloping.
 */
package com.pelvanor.tempest.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class TempestWolf extends TempestMount implements GeoEntity {

    /**
     * Game tick at which the entrance started; `howling()` and the twenty-tick howl cue in `tick`
     * both measure age from it, and it is synced so clients pick the howl animation too.
     */
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(TempestWolf.class, EntityDataSerializers.LONG);
    /**
     * Synced so the collision, glow and interaction overrides give the same answer on client and
     * server.
     */
    private static final EntityDataAccessor<Boolean> FUSED = SynchedEntityData.defineId(TempestWolf.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation SIT = RawAnimation.begin().thenPlayAndHold("misc.sit");
    private static final RawAnimation HOWL = RawAnimation.begin().thenPlay("misc.spawn");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");

    /** Length of the entrance howl in ticks. */
    private static final int HOWL_TICKS = 32;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TempestWolf(EntityType<? extends TempestWolf> type, Level level) {
        super(type, level);
        // Only the server writes the birth tick; clients receive it through the synced data.
        if (!level.isClientSide()) {
            this.entityData.set(BORN, level.getGameTime());
        }
    }

    /**
     * JUMP_STRENGTH here is what `riderJump` multiplies by the jump power, and STEP_HEIGHT 1.1
     * lets it walk up full blocks.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.JUMP_STRENGTH, 0.9)
                .add(Attributes.SAFE_FALL_DISTANCE, 6.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // BORN defaults to 0 until the server's value arrives.
        builder.define(BORN, 0L);
        builder.define(FUSED, false);
    }

    /** A fused wolf can't be pushed, picked, collided with, glowed or interacted with. */
    public void setFused(boolean fused) {
        this.entityData.set(FUSED, fused);
    }

    public boolean isFused() {
        return this.entityData.get(FUSED);
    }

    /**
     * Each of these overrides ANDs with the inherited answer, so fusing can only take behaviour
     * away, and unfusing restores whatever the base class would do.
     */
    @Override
    public boolean isPushable() {
        return !isFused() && super.isPushable();
    }

    @Override
    public boolean isPickable() {
        return !isFused() && super.isPickable();
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return !isFused() && super.canBeCollidedWith(other);
    }

    /** collidability alone isn't enough — push() is what actually shoves an entity, and it's gated separately */
    @Override
    public void push(Entity other) {
        if (!isFused()) super.push(other);
    }

    @Override
    protected void doPush(Entity other) {
        if (!isFused()) super.doPush(other);
    }

    @Override
    public boolean isCurrentlyGlowing() {
        return !isFused() && super.isCurrentlyGlowing();
    }

    /** a loaded wolf skips its entrance howl */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Runs after the constructor stamped the current time, so zeroing here overwrites that
        // stamp and the age starts out as the full game time.
        this.entityData.set(BORN, 0L);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: sitting at 2 outranks leaping, melee and following. The target goals
        // defend the owner first, then join the owner's fights, then retaliate and alert others.
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        goalSelector.addGoal(4, new LeapAtTargetGoal(this, 0.45F));
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.25, true));
        goalSelector.addGoal(6, new FollowOwnerGoal(this, 1.1, 10.0F, 3.0F));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.5));
        goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        targetSelector.addGoal(3, new HurtByTargetGoal(this).setAlertOthers());
    }

    /** restarts the entrance howl */
    public void replayEntrance() {
        // `howling()` turns true again for the next HOWL_TICKS ticks, and `tick` replays the howl
        // sound when the new age reaches 20.
        this.entityData.set(BORN, level().getGameTime());
    }

    /** true while the entrance howl is still playing */
    public boolean howling() {
        // With BORN at 1000 the wolf howls through game time 1031 (age 31) and stops at 1032 (age
        // 32).
        return level().getGameTime() - this.entityData.get(BORN) < HOWL_TICKS;
    }

    /**
     * Owner with an empty hand: sneaking toggles sitting, a plain click mounts.
     * Anyone else falls through to the default handling.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The fused form takes no clicks.
        if (isFused()) return InteractionResult.PASS;
        // Only the owner with an empty hand gets the sit and mount handling; holding any item, or
        // being anyone else, goes to the inherited handling.
        if (isOwnedBy(player) && player.getItemInHand(hand).isEmpty()) {
            if (player.isSecondaryUseActive()) {
                // State changes happen on the server only, but both sides return SUCCESS so the
                // click counts as handled.
                if (!level().isClientSide()) {
                    setOrderedToSit(!isOrderedToSit());
                    // The pose follows the order just toggled, and stopping navigation and
                    // clearing the target keep it from walking off or resuming a fight.
                    setInSittingPose(isOrderedToSit());
                    getNavigation().stop();
                    setTarget(null);
                }
                return InteractionResult.SUCCESS;
            }
            // Plain click mounts, unless the wolf already has a rider or the player is riding something.
            if (!isVehicle() && !player.isPassenger()) {
                if (!level().isClientSide()) {
                    // Up from the floor first.
                    setOrderedToSit(false);
                    setInSittingPose(false);
                    player.startRiding(this);
                }
                return InteractionResult.SUCCESS;
            }
            // The owner's empty-hand click on a ridden wolf, or while already riding, is swallowed
            // here rather than passed to the base handling.
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        return super.getRiddenSpeed(rider);
    }

    @Override
    protected boolean riderJump(float power, Vec3 input) {
        // Airborne presses are refused, so a jump can only start from the ground.
        if (!onGround()) return false;
        Vec3 motion = getDeltaMovement();
        // Horizontal speed is kept and vertical speed is replaced: JUMP_STRENGTH 0.9 at power 1.0
        // gives 0.9 upward.
        setDeltaMovement(motion.x, getAttributeValue(Attributes.JUMP_STRENGTH) * power, motion.z);
        // holding forward adds a lunge along the facing
        if (input.z > 0.0) {
            // (-sin, cos) of the yaw is the facing in x/z, so at yaw 0 the lunge adds 0.5·power
            // along +z.
            float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD);
            float cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
            setDeltaMovement(getDeltaMovement().add(-0.5F * sin * power, 0.0, 0.5F * cos * power));
        }
        playSound(ModSounds.BEAST_LEAP, 0.7F, 1.05F);
        return true;
    }

    @Override
    protected boolean leapsForward() {
        return true;
    }

    @Override
    protected void playJumpClip(JumpPhase phase) {
        // The names must match the triggerable animations on the "jump" controller; LAND and any
        // other phase fall to "land".
        triggerAnim("jump", switch (phase) {
            case LEAP -> "leap";
            case FALL -> "fall";
            default -> "land";
        });
    }

    // ─── grounded leap ────────────────────────────────────────────────────────

    public static final double[][] JUMP_PITCH = { {0, 0, 0}, {0.08, -3, 0}, {0.16, -6, 0}, {0.30, 1, 0}, {0.40, 2, 0} };

    /**
     * Each row starts with the clip time in seconds sampled by `track`, then a pitch in degrees;
     * JUMP_PITCH covers the leap, FALL_PITCH the fall, LAND_PITCH the landing.
     */
    public static final double[][] FALL_PITCH = { {0, 2, 0}, {0.30, 7, 0} };

    public static final double[][] LAND_PITCH = { {0, 7, 0}, {0.12, 1.5, 2}, {0.20, -1, 0}, {0.36, 0.3, 0}, {0.50, 0, 0} };

    /**
     * Vertical body offsets in sixteenths of a block added to BODY_Y in `seat()`; the leap dips to
     * -1.6 and the landing squat to -1.8 before both return to 0.
     */
    private static final double[][] JUMP_BODY_Y = { {0, 0, 0}, {0.08, -1.6, 1}, {0.22, 0, 0}, {0.40, 0, 0} };

    private static final double[][] LAND_BODY_Y = { {0, 0, 0}, {0.08, -0.5, 0}, {0.18, -1.8, 1}, {0.50, 0, 0} };

    // ((17 + dy + 4·cos(θ)) / 16 , -(1 - 4·sin(θ)) / 16)
    private static final double BODY_Y = 17.0;
    /**
     * The seat sits this many sixteenths above the body pivot, on a circle that swings with the
     * pitch.
     */
    private static final double SEAT_ABOVE = 4.0;
    /**
     * Rest offset of the seat along z in sixteenths; the pitch term is subtracted from it before
     * it is negated into the result.
     */
    private static final double SEAT_Z = 1.0;

    /**
     * Uses the same clip clock as `seat()`, so the pitch and the seat lift stay in step; outside
     * the three jump phases the pitch is 0.
     */
    public double jumpPitch() {
        double t = jumpClipSeconds();
        return switch (jumpPhase()) {
            case LEAP -> track(JUMP_PITCH, t);
            case FALL -> track(FALL_PITCH, t);
            case LAND -> track(LAND_PITCH, t);
            default -> 0;
        };
    }

    @Override
    protected Vec3 seat() {
        // FALL has no body offset table, so during the fall only the pitch moves the seat.
        double t = jumpClipSeconds();
        double dy = switch (jumpPhase()) {
            case LEAP -> track(JUMP_BODY_Y, t);
            case LAND -> track(LAND_BODY_Y, t);
            default -> 0;
        };
        // At pitch 0 and dy 0 this gives y = 21 and z = 1, so the seat is (0, 1.3125, -0.0625); at
        // 7 degrees y ≈ 20.97 and z ≈ 0.51.
        double theta = Math.toRadians(jumpPitch());
        double y = BODY_Y + dy + SEAT_ABOVE * Math.cos(theta);
        double z = SEAT_Z - SEAT_ABOVE * Math.sin(theta);
        return new Vec3(0.0, y / 16.0, -z / 16.0);
    }
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public float babyScale() {
        return 0.45f;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // With no item counting as food, the inherited feeding and breeding checks never match,
        // and `getBreedOffspring` returns no child anyway.
        return false;
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // one bite at a time
        if (biteAge >= 0) return false;
        triggerAnim("action", "bite");
        playSound(ModSounds.BARK_WOLF, 1.0F, getVoicePitch());
        biting = target;
        // True is returned although no damage has landed yet; `tick` applies the hit when the
        // clock reaches BITE_IMPACT.
        biteAge = 0;
        return true;
    }

    /** target of the bite in progress; the damage lands at BITE_IMPACT */
    private @Nullable Entity biting;

    /** -1 = idle; otherwise ticks since the bite started */
    private int biteAge = -1;

    /**
     * The bite hits six ticks in and ends at twelve, after which the next bite may start.
     */
    private static final int BITE_IMPACT = 6;
    private static final int BITE_TICKS = 12;

    /**
     * Mode values passed through `param` to the ARCS cue; each call site picks one.
     */
    private static final int ARC_CLAD = 0;
    private static final int ARC_FOOTFALL = 1;
    private static final int ARC_BURST = 2;
    private static final int ARC_HOWL = 3;
    private static final int ARC_SINK = 4;

    /**
     * One full gait loop, all four paw contacts, spans four blocks of ground travel.
     */
    private static final double LOOP_BLOCKS = 4.0;

    /**
     * Every cue is sent with colour 0; `attached` binds it to this entity through `entity(this)`,
     * otherwise it stays at `at`.
     */
    private void arcs(ServerLevel level, int mode, Vec3 at, int life, double size, boolean attached) {
        Vfx.Cue cue = Vfx.at(level, Vfx.Kind.ARCS, at).param(mode)
                .color(0).size(size).life(life);
        if (attached) cue.entity(this);
        cue.send();
    }

    /**
     * Turns a body-relative offset into world coordinates using the body yaw; at yaw 0, left maps
     * to +x and forward to +z.
     */
    private Vec3 local(double left, double up, double forward) {
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        double s = Mth.sin(yaw);
        double c = Mth.cos(yaw);
        return position().add(c * left - s * forward, up, s * left + c * forward);
    }

    // Paw contacts as fractions of one gait loop, in the order back-left,
    // back-right, front-right, front-left; paws are given as (left, forward).
    private static final double[] FOOTFALL_AT = {0.00, 0.07, 0.45, 0.52};
    /**
     * Paw offsets in blocks, in the same order as FOOTFALL_AT; positive left is the wolf's left
     * side.
     */
    private static final double[][] FOOTFALL_PAW = {
            {+0.19, -0.05}, {-0.19, -0.05}, {-0.16, +1.05}, {+0.16, +1.05}};

    /**
     * Fraction of the current gait loop covered, kept in [0, 1); `lastFeet` stays null until the
     * first call.
     */
    private double loopTravelled;
    private @Nullable Vec3 lastFeet;

    /**
     * Measures horizontal ground distance since the previous server tick; the first call counts as
     * zero.
     */
    private void gallopSparks(ServerLevel level) {
        Vec3 feet = position();
        double step = lastFeet == null ? 0.0
                : Math.sqrt(Mth.square(feet.x - lastFeet.x) + Mth.square(feet.z - lastFeet.z));
        // Updated before the early return, so ticks that are skipped don't pile up into one large
        // step later.
        lastFeet = feet;
        // Sparks need a grounded, living wolf moving faster than GALLOP_ABOVE, 2.4 blocks per
        // second, which is more than 0.12 blocks per tick; jumps over 2 blocks in one tick, such
        // as teleports, are ignored.
        if (!onGround() || isDeadOrDying() || step * 20.0 <= GALLOP_ABOVE || step > 2.0) {
            return;
        }

        double before = loopTravelled;
        loopTravelled += step / LOOP_BLOCKS;
        for (int k = 0; k < FOOTFALL_AT.length; k++) {
            double at = FOOTFALL_AT[k];
            // The second test catches contacts reached after the loop wraps: from 0.95, a
            // 0.4-block step adds 0.1 to reach 1.05, which passes 0.00 + 1 and fires the back-left
            // paw.
            if ((before < at && loopTravelled >= at) || (before < at + 1 && loopTravelled >= at + 1)) {
                arcs(level, ARC_FOOTFALL, local(FOOTFALL_PAW[k][0], 0.02, FOOTFALL_PAW[k][1]), 6, 0.8, false);
            }
        }
        // Wraps back into [0, 1) only after the contact checks, which compare against the
        // unwrapped value.
        loopTravelled %= 1.0;
    }

    @Override
    public void tick() {
        super.tick();
        // Effects and the bite clock run on the server only.
        if (!(level() instanceof ServerLevel level)) return;
        long age = level.getGameTime() - entityData.get(BORN);
        // the howl sounds one second into the entrance
        if (age == 20L) {
            playSound(PelvanorTempest.SOUND_HOWL, 1.2F, 1.0F);
            arcs(level, ARC_CLAD, position(), 8, 1.0, true);
        }
        // Runs every server tick, during bites as well.
        gallopSparks(level);

        // A negative biteAge means no bite is in progress.
        if (biteAge < 0) return;
        biteAge++;
        // Plant the feet while the jaws close.
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
        // The damage lands only once, at tick 6, and only if the target is still alive and within
        // both widths plus 1.2; two 0.6-wide bodies allow 2.4 blocks. Otherwise the bite misses
        // but still runs to the end.
        if (biteAge == BITE_IMPACT && biting != null && biting.isAlive()
                && distanceTo(biting) < getBbWidth() + biting.getBbWidth() + 1.2) {
            // The inherited attack does the real hit; this class's override would refuse here
            // because a bite is in progress.
            super.doHurtTarget(level, biting);
            arcs(level, ARC_BURST, local(0, 0.91, 1.71), 8, 1.0, false);
        }
        // Resets both fields so `doHurtTarget` accepts the next bite.
        if (biteAge >= BITE_TICKS) {
            biteAge = -1;
            biting = null;
        }
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return ModSounds.HURT_WOLF;
    }

    @Override
    protected net.minecraft.sounds.@Nullable SoundEvent getDeathSound() {
        return ModSounds.DEATH_WOLF;
    }

    @Override
    protected net.minecraft.sounds.@Nullable SoundEvent getAmbientSound() {
        return ModSounds.IDLE_WOLF;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds are spaced on a 400-tick base interval.
        return 400;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    @Override
    public float getVoicePitch() {
        // The difference of two uniform floats keeps the pitch strictly between 0.8 and 1.0,
        // centred on 0.9.
        return 0.9F + (getRandom().nextFloat() - getRandom().nextFloat()) * 0.1F;
    }

    @Override
    protected void tickDeath() {
        // The timer advances on both sides, but the sink cue and removal happen only on the
        // server.
        deathTime++;
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        if (deathTime == 18) {
            // The sink effect starts 18 ticks into the death, and the body is removed at 34 ticks.
            arcs(level, ARC_SINK, local(0.42, 0, 0.04), 24, 1.4, false);
        }
        if (deathTime >= 34) remove(RemovalReason.KILLED);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // The wolf never despawns for being far from players.
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The locomotion controller blends over 4 ticks. The "action" and "jump" controllers
        // return STOP from their predicates, so they only play animations triggered by name from
        // `doHurtTarget` and `playJumpClip`.
        controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
        // the bite is triggered and plays over the locomotion base
        controllers.add(new AnimationController<>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE));
        // jump clips are triggered from playJumpClip
        controllers.add(new AnimationController<>("jump", 0, state -> PlayState.STOP)
                .triggerableAnim("leap", RawAnimation.begin().thenPlayAndHold("misc.jump"))
                .triggerableAnim("fall", RawAnimation.begin().thenPlayAndHold("misc.jump_fall"))
                .triggerableAnim("land", RawAnimation.begin().thenPlay("misc.jump_land")));
    }

    /**
     * Ground speeds at which the walk and run cycles play at normal speed. GALLOP_ABOVE is the
     * shared threshold for the run animation, gallop sparks and running footsteps.
     */
    private static final double WALK_BPS = 1.21;
    private static final double RUN_BPS = 8.0;
    private static final double GALLOP_ABOVE = 2.4;

    public static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY_PAW, WALK_BPS, 1.0, 4)
            .run(RUN_BPS, 0.5, 4, GALLOP_ABOVE).plainSpeed();

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    /**
     * Written only by `baseAnimation`, so it reflects the most recent animation evaluation.
     */
    private boolean galloping;

    public boolean galloping() {
        return galloping;
    }

    /**
     * Order of precedence is death, then the entrance howl, then sitting, then movement, then
     * idle. The galloping flag is cleared first, so only the run branch leaves it true.
     */
    private PlayState baseAnimation(AnimationTest<TempestWolf> state) {
        galloping = false;
        if (isDeadOrDying()) {
            return state.setAndContinue(DIE);
        }
        // takes priority over sit and locomotion
        if (howling()) {
            return state.setAndContinue(HOWL);
        }
        if (isInSittingPose()) {
            return state.setAndContinue(SIT);
        }
        double dx = getX() - xo;
        double dz = getZ() - zo;
        // Horizontal distance since the previous tick, times 20, gives blocks per second.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
        // Turning on the spot still drives the walk cycle.
        bps = Math.max(bps, Turning.turnBps(this));
        if (bps > 0.3) {
            boolean fast = bps > GALLOP_ABOVE;
            galloping = fast;
            // The playback rate follows ground speed: 4.0 blocks per second runs at 4/8 = 0.5, and
            // 1.0 walks at about 0.83; 0.4 would give 0.33 and is clamped up to 0.5.
            state.setControllerSpeed((float) (fast ? Mth.clamp(bps / RUN_BPS, 0.3, 2.2) : Mth.clamp(bps / WALK_BPS, 0.5, 2.0)));
            return state.setAndContinue(fast ? RUN : WALK);
        }
        state.setControllerSpeed(1.0F);
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
