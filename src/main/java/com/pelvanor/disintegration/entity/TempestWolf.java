/*
 * Defines a tamable wolf that plays a howling entrance, can be ridden and jumped by its owner,
 * bites with a delayed hit and sends particle cues through Vfx. The synced BORN game time drives
 * the entrance: howling() and tick() both measure age from it, so the howl animation and the cue
 * at age 20 stay in step. On the server, tick() runs the entrance cue, the gallop sparks and the
 * bite countdown that doHurtTarget starts. tickRidden applies the charge that onPlayerJump queues.
 * The GeckoLib base controller chooses death, howl, sit, run, walk or idle each frame and records
 * the galloping flag.
 */
package com.pelvanor.disintegration.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.TamableAnimal;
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
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tempest Wolf: a tamable wolf with a howling entrance. Rideable (pure
 * vanilla): when its owner is mounted it runs under player control and jumps
 * on demand with a {@link PlayerRideableJumping} jump bar.
 *
 * <p>Contract:
 * <ul>
 *   <li>{@code TempestWolf::new}.
 *   <li>Attributes: {@code maxHealth 40}, {@code attackDamage 7},
 *       {@code movementSpeed 0.36}, {@code stepHeight 1.1},
 *       {@code followRange 24}.
 *   <li>Howl fx: a one-shot {@code ARCS} one second in, {@code param 3}.
 *   <li>Death: body sinks, {@code param 4}, then the wolf is removed.
 * </ul>
 */
public class TempestWolf extends TamableAnimal implements GeoEntity, PlayerRideableJumping {
    /**
     * Game time at which the current entrance started; howling() and tick() both subtract it from
     * the current game time. It is synced, so client-side animation sees the server's value.
     */
    private static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(TempestWolf.class,
            EntityDataSerializers.LONG);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation SIT = RawAnimation.begin().thenPlayAndHold("misc.sit");
    /**
     * One-shot howl; baseAnimation keeps requesting it while howling() is true.
     */
    private static final RawAnimation HOWL = RawAnimation.begin().thenPlay("misc.spawn");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");
    /** The howl anim is this long. */
    private static final int HOWL_TICKS = 32;

    /**
     * GeckoLib animation state for this entity, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Player jump charge queued while mounted, applied next tick. */
    private float jumpPending;

    public TempestWolf(EntityType<? extends TempestWolf> type, Level level) {
        super(type, level);
        // Only the server stamps the start time. Clients get the synced value, so both sides
        // measure the same entrance age.
        if (!level.isClientSide()) {
            entityData.set(BORN, level.getGameTime());
        }
    }

    /**
     * JUMP_STRENGTH is read by tickRidden and scaled by the queued charge. At full charge the
     * upward velocity is 0.9.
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
        // Defaults to 0. After a world-time-sized gap, age is far past 20 and 32, so neither the
        // howl animation nor its cue plays.
        builder.define(BORN, 0L);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // a loaded wolf skips its entrance howl
        entityData.set(BORN, 0L);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Sitting (2) blocks leaping, melee and following, and owner defence
        // (target 1 and 2) takes precedence over simply retaliating (3).
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        goalSelector.addGoal(4, new LeapAtTargetGoal(this, 0.45F));
        // With a melee hit, doHurtTarget only starts the bite; the damage itself comes later from
        // tick().
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.25, true));
        goalSelector.addGoal(6, new FollowOwnerGoal(this, 1.1, 10.0F, 3.0F));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.5));
        goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        targetSelector.addGoal(3, new HurtByTargetGoal(this).setAlertOthers());
    }

    /** Restarts the entrance, replaying the howl and its cues. */
    public void replayEntrance() {
        // Moving the start to now resets age to 0. howling() is true again for 32 ticks, and
        // tick() fires the howl cue again when age reaches 20.
        entityData.set(BORN, level().getGameTime());
    }

    /** True for the first {@value #HOWL_TICKS} ticks of an entrance. */
    public boolean howling() {
        // Example: BORN 1000 and game time 1031 give 31, which is still howling. At 1032 the
        // result is false.
        return level().getGameTime() - entityData.get(BORN) < HOWL_TICKS;
    }

    // ---- rideable: pure vanilla ----

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the owner, with an empty hand, gets the sit and ride handling. Anyone else, or the
        // owner holding an item, falls through to the default tamable behaviour.
        if (!isOwnedBy(player) || !player.getItemInHand(hand).isEmpty()) {
            return super.mobInteract(player, hand);
        }
        // Sneak-use toggles sitting instead of mounting. State changes happen only on the server,
        // but both sides report SUCCESS.
        if (player.isSecondaryUseActive()) {
            if (!level().isClientSide()) {
                setOrderedToSit(!isOrderedToSit());
                setInSittingPose(isOrderedToSit());
                getNavigation().stop();
                setTarget(null);
            }
            return InteractionResult.SUCCESS;
        }
        // Passes when the wolf already has a rider or the player is riding something else.
        if (isVehicle() || player.isPassenger()) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide()) {
            // The wolf is made to stand before the player mounts, so the sit goal does not hold it
            // in place under the rider.
            setOrderedToSit(false);
            setInSittingPose(false);
            player.startRiding(this);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // Only an owner sitting in the first passenger slot steers. Any other rider leaves control
        // to the default.
        return getFirstPassenger() instanceof Player player && isOwnedBy(player)
                ? player
                : super.getControllingPassenger();
    }

    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 selfInput) {
        // halved strafe, slow backpedal like a horse
        float forward = rider.zza <= 0.0F ? rider.zza * 0.35F : rider.zza;
        // Example: zza -1 backs up at -0.35, zza 1 moves forward at 1, and xxa 1 strafes at 0.5.
        // The vertical input is always 0.
        return new Vec3(rider.xxa * 0.5F, 0.0, forward);
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        // Riding speed is the movement speed attribute, 0.36 by default, so mounted speed follows
        // any modifiers on it.
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // Pitch is half the rider's, and yaw follows the rider exactly.
        Vec2 rot = new Vec2(rider.getXRot() * 0.5F, rider.getYRot());
        setRot(rot.y, rot.x);
        float yRot = getYRot();
        // Head, body and the previous yaw are all set to the new yaw, so there is no interpolation
        // from last tick's heading. Without this the body would visibly lag behind the rider's
        // turn.
        yHeadRot = yRot;
        yBodyRot = yRot;
        yRotO = yRot;

        // The jump fires only while grounded. A charge queued in mid-air stays pending until the
        // next grounded ridden tick.
        if (isLocalInstanceAuthoritative() && onGround() && jumpPending > 0.0F) {
            double power = getAttributeValue(Attributes.JUMP_STRENGTH) * jumpPending;
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, power, motion.z);
            if (input.z > 0.0) {
                // Minecraft's yaw convention puts yaw 0 facing +Z, so (-sin, cos) is the facing
                // direction. Example: yaw 90 with full charge adds -0.5 on X.
                float sin = Mth.sin(getYRot() * (float) (Math.PI / 180.0));
                float cos = Mth.cos(getYRot() * (float) (Math.PI / 180.0));
                setDeltaMovement(getDeltaMovement().add(
                        -0.5F * sin * jumpPending, 0.0, 0.5F * cos * jumpPending));
            }
            playSound(SoundEvents.HORSE_JUMP, 0.6F, 1.2F);
            // The charge is consumed, so one jump-bar release gives exactly one jump.
            jumpPending = 0.0F;
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Rider seat is 1.3125 blocks up and 0.0625 blocks back, both scaled by the entity's
        // scale.
        return new Vec3(0.0, 1.3125 * scale, -0.0625 * scale);
    }

    @Override
    public void onPlayerJump(int power) {
        // A zero or negative power leaves any earlier queued charge untouched.
        if (power <= 0) return;
        // Charge maps 0..90 onto 0.4..1.0, and 90 or more gives the full 1.0. Example: power 45
        // gives 0.4 + 0.3 = 0.7, which is 0.63 upward velocity at the default strength.
        jumpPending = power >= 90 ? 1.0F : 0.4F + 0.6F * (float) power / 90.0F;
    }

    @Override
    public boolean canJump() {
        // The jump bar is offered only while something rides the wolf.
        return isVehicle();
    }

    @Override
    public void handleStartJump(int power) {
    }

    @Override
    public void handleStopJump() {
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // No item counts as food, so the default feed and breed handling never accepts one.
        return false;
    }

    @Override
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    // ---- the bite ----
    // A melee hit only starts the bite animation; the damage lands
    // BITE_IMPACT ticks later if the target is still in reach.

    private int biteAge = -1;
    /**
     * Target captured when the bite starts. It is cleared when the bite ends at BITE_TICKS.
     */
    private @Nullable net.minecraft.world.entity.Entity biting;

    /** Fangs land this many ticks into the bite. */
    private static final int BITE_IMPACT = 6;
    private static final int BITE_TICKS = 12;

    @Override
    public boolean doHurtTarget(net.minecraft.server.level.ServerLevel level,
                                net.minecraft.world.entity.Entity target) {
        // A bite already in progress rejects new melee hits, so at most one bite runs at a time.
        if (biteAge >= 0) return false;
        // Fires the triggerable "bite" registered on the "action" controller.
        triggerAnim("action", "bite");
        biting = target;
        biteAge = 0;
        // Reports a hit even though no damage has been dealt yet; the damage comes at BITE_IMPACT
        // in tick().
        return true;
    }

    // ---- particle-playback vfx ({@link Vfx} protocol) ----

    private static final int ARC_CLAD = 0, ARC_FOOTFALL = 1, ARC_BURST = 2,
            ARC_HOWL = 3, ARC_SINK = 4;
    /**
     * Blocks of ground travel per gallop cycle. Gallop sparks (param 1) fire
     * at the cycle phases in {@link #FOOTFALL_AT}, each at the matching paw
     * offset in {@link #FOOTFALL_PAW} (left, forward in body space).
     */
    private static final double LOOP_BLOCKS = 4.0;
    /**
     * Phases are fractions of one gallop cycle: two contacts near 0 and two near the half cycle.
     * Each index pairs with the same index in FOOTFALL_PAW.
     */
    private static final double[] FOOTFALL_AT = {0.0, 0.07, 0.45, 0.52};
    /**
     * Offsets are {left, forward}: two mirrored pairs, one at -0.05 forward and one 1.05 ahead.
     */
    private static final double[][] FOOTFALL_PAW = {
            {0.19, -0.05},
            {-0.19, -0.05},
            {-0.16, 1.05},
            {0.16, 1.05}};

    /** Gait phase across LOOP_BLOCKS of travel, advanced only while galloping on ground. */
    private double loopTravelled;
    /**
     * Feet position from the previous gallopSparks call, used to measure per-tick travel.
     */
    private @Nullable Vec3 lastFeet;

    /** Authored ground speeds in blocks/s of the walk and run cycles. */
    private static final double WALK_BPS = 1.21;
    private static final double RUN_BPS = 8.0;
    /** Gallop threshold in blocks/s, between walk 1.21 and run 8.0. */
    private static final double GALLOP_ABOVE = 2.4;
    /**
     * Written by baseAnimation and read through galloping(). It stays false until that animation
     * pass runs.
     */
    private boolean galloping;

    /** Ground-plane stride bursts at contact beats, server-driven. */
    private void gallopSparks(ServerLevel level) {
        Vec3 feet = position();
        // Only horizontal travel counts, so falling or climbing does not advance the stride.
        double step = lastFeet == null ? 0.0
                : Math.sqrt(Mth.square(feet.x - lastFeet.x) + Mth.square(feet.z - lastFeet.z));
        // The position is stored before any early return, so the next step is always measured from
        // this tick.
        lastFeet = feet;
        // step * 20 converts blocks per tick to blocks per second. A step over 2 blocks is treated
        // as a jump in position, not a stride, and neither sparks nor advances the phase.
        if (!onGround() || isDeadOrDying() || step * 20.0 <= GALLOP_ABOVE || step > 2.0) {
            return; /* only grounded gallop strides spark */
        }
        double before = loopTravelled;
        // The step is at most 2 blocks, so the phase advances by at most 0.5 per tick and each
        // footfall is crossed at most once.
        loopTravelled += step / LOOP_BLOCKS;
        for (int k = 0; k < FOOTFALL_AT.length; k++) {
            double at = FOOTFALL_AT[k];
            // The second test catches phases crossed after the value passes 1.0. Example: 0.98
            // plus 0.1 gives 1.08, which crosses 1.0 and 1.07, so paws 0 and 1 spark.
            if ((before < at && loopTravelled >= at)
                    || (before < at + 1.0 && loopTravelled >= at + 1.0)) {
                arcs(level, ARC_FOOTFALL, local(FOOTFALL_PAW[k][0], 0.02, FOOTFALL_PAW[k][1]),
                        6, 0.8, false);
            }
        }
        // Wraps back into [0, 1) only after every phase has been tested.
        loopTravelled %= 1.0;
    }

    /**
     * mode goes into param and selects the ARC_* variant. When attached is set, the cue is bound
     * to this entity.
     */
    private void arcs(ServerLevel level, int mode, Vec3 at, int life, double size, boolean attached) {
        Vfx.Cue cue = Vfx.at(level, Vfx.Kind.ARCS, at).param(mode).color(0).size(size).life(life);
        if (attached) {
            cue.entity(this);
        }
        cue.send();
    }

    /** Body-space offset (left, up, forward) turned into a world position. */
    private Vec3 local(double left, double up, double forward) {
        // Rotation uses body yaw, not head yaw, so offsets follow the torso.
        float yaw = yBodyRot * (float) (Math.PI / 180.0);
        double s = Mth.sin(yaw);
        double c = Mth.cos(yaw);
        // Example: at yaw 0, local(0.19, 0, 1) is position + (0.19, 0, 1). At yaw 90, forward maps
        // to -X and left maps to +Z.
        return position().add(c * left - s * forward, up, s * left + c * forward);
    }

    @Override
    public void tick() {
        super.tick();
        // The entrance cue, sparks and bite countdown run only on the server. Clients see them
        // through the sent cues and synced motion.
        if (!(level() instanceof ServerLevel level)) return;
        long age = level.getGameTime() - entityData.get(BORN);
        // An exact match fires once per entrance and relies on tick running every game tick.
        // replayEntrance resets age so this fires again.
        if (age == 20) { // one second in: the howl
            playSound(com.pelvanor.disintegration.DisintegrationMod.SOUND_HOWL, 1.2F, 1.25F);
            arcs(level, ARC_CLAD, position(), 8, 1.0, true);
            arcs(level, ARC_HOWL, local(0.0, 2.05, 0.9), 10, 1.0, false);
        }
        gallopSparks(level);
        // Bite countdown: biteAge is -1 when idle and counts 1..12 while biting.
        if (biteAge >= 0) {
            biteAge++;
            // Navigation stops and horizontal speed drops to 20% each tick, so the wolf plants
            // itself for the whole bite.
            getNavigation().stop();
            setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
            // The hit lands only at tick 6, and only if the target is still alive. Reach is both
            // widths plus 1.2 blocks, measured with distanceTo between entity positions.
            if (biteAge == BITE_IMPACT && biting != null && biting.isAlive()
                    && distanceTo(biting) < getBbWidth() + biting.getBbWidth() + 1.2) {
                // Calls the inherited attack directly. Calling this class's doHurtTarget would
                // only try to restart the bite.
                super.doHurtTarget(level, biting);
                arcs(level, ARC_BURST, local(0.0, 0.91, 1.71), 8, 1.0, false);
            }
            // After 12 ticks the wolf can bite again.
            if (biteAge >= BITE_TICKS) {
                biteAge = -1;
                biting = null;
            }
        }
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return com.pelvanor.disintegration.DisintegrationMod.SOUND_HOWL;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return com.pelvanor.disintegration.DisintegrationMod.SOUND_HOWL;
    }

    @Override
    protected void tickDeath() {
        // This replaces the default death handling. deathTime advances on every side, but cues and
        // removal happen only on the server.
        deathTime++;
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        // despawn snap: body sinks (param 4)
        if (deathTime == 18) {
            // Sink cue at tick 18, offset 0.42 to the left. Removal follows at tick 34, 16 ticks
            // later.
            arcs(level, ARC_SINK, local(0.42, 0.0, 0.04), 24, 1.4, false);
        }
        if (deathTime >= 34) {
            remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns the wolf.
        return false;
    }

    // ---- animation ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Base controller blends between animations over 4 ticks, using baseAnimation to choose
        // each one.
        controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
        // zero-length placeholder so the triggerable bite exists to fire
        controllers.add(new AnimationController<>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE));
    }

    /** True while moving at gallop speed. */
    public boolean galloping() {
        // Reflects the last baseAnimation pass: true only when that pass chose RUN.
        return galloping;
    }

    private PlayState baseAnimation(AnimationTest<TempestWolf> test) {
        // Reset first so that dying, howling, sitting or idle each report false.
        galloping = false;
        // Priority order is death, then howl, then sit, then movement, then idle.
        if (isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        if (howling()) {
            return test.setAndContinue(HOWL);
        }
        if (isInSittingPose()) {
            return test.setAndContinue(SIT);
        }
        double dx = getX() - xo;
        double dz = getZ() - zo;
        // Horizontal distance since the previous tick (xo, zo) times 20 gives blocks per second.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
        if (bps > 0.3) {
            boolean fast = bps > GALLOP_ABOVE;
            galloping = fast;
            // normalizing speed against authored anim lengths: a flat play
            // slides the feet whenever ground speed drifts from 1.21 (walk) /
            // 8.0 (run), so each pace pins the cycle to its own rate
            test.setControllerSpeed((float) (fast ? Mth.clamp(bps / RUN_BPS, 0.3, 2.2)
                    : Mth.clamp(bps / WALK_BPS, 0.5, 2.0)));
            // Example: 4.0 blocks per second runs at 4.0 / 8.0 = 0.5 speed. 1.0 blocks per second
            // walks at 1.0 / 1.21 ≈ 0.83 speed. Anything at or below 0.3 falls through to idle.
            return test.setAndContinue(fast ? RUN : WALK);
        }
        // Idle is played at normal speed, clearing any rate left over from walking or running.
        test.setControllerSpeed(1.0F);
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
