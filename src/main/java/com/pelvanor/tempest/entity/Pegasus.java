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
import com.pelvanor.tempest.entity.beast.dragon.TamedWyvern;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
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
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A winged horse mount: walks like a horse on the ground, flies under rider
 * control in the air, kicks in melee, and departs once its lifetime runs out
 * or its owner is gone.
 */
public class Pegasus extends TempestMount implements GeoEntity, Flyer {
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(Pegasus.class, EntityDataSerializers.LONG);
    /** True once the lifetime is over; the server sets it so the rider's client, which flies it, knows too. */
    private static final EntityDataAccessor<Boolean> SPENT =
            SynchedEntityData.defineId(Pegasus.class, EntityDataSerializers.BOOLEAN);

    private static final Flight.Sync FLIGHT = Flight.Sync.of(Pegasus.class);
    private final Flight flight = new Flight(Flyers.PEGASUS, FLIGHT);
    /**
     * This is the pending lift from wing beats; it decays by ×0.9 each ridden tick.
     */
    private double beatLift;

    @Override
    public Flight flight() {
        return flight;
    }

    @Override
    public boolean onTheWing() {
        return airborne();
    }

    @Override
    public void riderFlight(ServerPlayer from, int mode, float bank) {
        // Only the rider actually steering may set bank and pitch; reports from any other player
        // are ignored.
        if (getControllingPassenger() != from) {
            return;
        }
        FLIGHT.setBank(this, bank);
        // The client sends pitch as Math.round(pitch * 10) in rideFlight, so dividing by 10
        // restores it to a tenth. For example, 12.34 is sent as 123 and arrives as 12.3.
        FLIGHT.setPitch(this, mode / 10.0f);
    }

    /**
     * Starting at -100 makes the first report go out at once.
     */
    private int sentAt = -100;
    private float sentBank;
    private float sentPitch;

    /** True when a player rides it and this instance simulates the movement. */
    private boolean flownHere() {
        return getControllingPassenger() instanceof Player && isLocalInstanceAuthoritative();
    }

    @Override
    protected void steerByRider(Player rider) {
        // Airborne steering is done in travel().
        if (airborne()) {
            return;
        }
        super.steerByRider(rider);
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("move.glide");
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlay("misc.takeoff");
    private static final RawAnimation LAND = RawAnimation.begin().thenPlay("misc.land");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("misc.spawn");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    private static final RawAnimation KICK = RawAnimation.begin().thenPlay("attack.kick");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");

    /** Default lifetime in ticks (2 minutes). */
    public static final int LIFETIME = 2_400;
    /** Ticks the spawn animation plays. */
    private static final int SPAWN_TICKS = 32;
    private static final int TAKEOFF_TICKS = 12;
    private static final int LAND_TICKS = 10;
    /** Extra ticks a ridden, airborne pegasus may stay past its lifetime
     *  before it departs anyway. */
    private static final int LANDING_GRACE = 200;
    /** Sink rate when airborne without forward input. */
    private static final double SINK = 0.06;
    /** Ticks it climbs away before vanishing. */
    private static final int DEPART_TICKS = 30;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Remaining lifetime in ticks (server-only). Persisted. */
    private int lifeLeft = LIFETIME;
    /** Ticks since the departure began; -1 while not departing. */
    private int departing = -1;
    /** Consecutive ticks the owner has been absent, dead or in another level
     *  (not persisted). */
    private int ownerMissing;

    /** Tick of the kick at which the hit lands; {@link #KICK_TICKS} is its full length. */
    private static final int KICK_IMPACT = 8;
    private static final int KICK_TICKS = 14;
    private @Nullable Entity kicking;

    public Pegasus(EntityType<? extends Pegasus> type, Level level) {
        super(type, level);
        // BORN is synced data; only the server writes it, and clients receive it.
        if (!level.isClientSide()) {
            // Marks the spawn time so the entrance animation plays.
            entityData.set(BORN, level.getGameTime());
        }
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0) // the kick
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.09)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.JUMP_STRENGTH, 0.85)
                .add(Attributes.SAFE_FALL_DISTANCE, 40.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BORN, 0L);
        builder.define(SPENT, false);
        FLIGHT.define(builder);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("LifeLeft", lifeLeft);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without the key gets a full lifetime.
        lifeLeft = input.getIntOr("LifeLeft", LIFETIME);
        // A reloaded pegasus does not replay its entrance.
        entityData.set(BORN, 0L);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(6, new FollowOwnerGoal(this, 1.1, 10.0f, 3.0f));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.55));
        goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        targetSelector.addGoal(3, new HurtByTargetGoal(this).setAlertOthers());
    }

    /** Restores the full lifetime, cancels any departure and replays the entrance. */
    public void renew() {
        lifeLeft = LIFETIME;
        departing = -1;
        entityData.set(BORN, level().getGameTime());
    }

    /** Overrides the remaining lifetime. */
    public void setLifetime(int ticks) {
        lifeLeft = ticks;
    }

    public int lifeLeft() {
        return lifeLeft;
    }

    /** Lifetime over: the server reads lifeLeft, a client the synced flag. */
    private boolean spent() {
        return level().isClientSide() ? entityData.get(SPENT) : lifeLeft <= 0;
    }

    public boolean spawning() {
        // BORN is 0 after a reload, so the difference is the whole game time and the entrance does
        // not play.
        return level().getGameTime() - entityData.get(BORN) < SPAWN_TICKS;
    }

    public void replayEntrance() {
        entityData.set(BORN, level().getGameTime());
    }

    private void depart(ServerLevel level) {
        if (departing >= 0) {
            return;
        }
        // Ejecting passengers goes through removePassenger, so a rider dropped high up gets slow
        // falling.
        ejectPassengers();
        setTarget(null);
        setOrderedToSit(false);
        setInSittingPose(false);
        departing = 0;
        playSound(ModSounds.WING_FLAP, 1.4f, 0.8f);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // This applies only to the owner with an empty hand and no departure underway. Any other
        // case gets the default interaction.
        if (isOwnedBy(player) && player.getItemInHand(hand).isEmpty() && departing < 0) {
            if (player.isSecondaryUseActive()) {
                if (!level().isClientSide()) {
                    // The sitting pose follows the new order.
                    setOrderedToSit(!isOrderedToSit());
                    setInSittingPose(isOrderedToSit());
                    getNavigation().stop();
                    setTarget(null);
                }
                return InteractionResult.SUCCESS;
            }
            if (!isVehicle() && !player.isPassenger()) {
                if (!level().isClientSide()) {
                    setOrderedToSit(false);
                    setInSittingPose(false);
                    player.startRiding(this);
                }
                return InteractionResult.SUCCESS;
            }
            // Already ridden, or the owner is riding something else.
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    public boolean airborne() {
        return !onGround() && !isInWater() && !isInLava();
    }

    /**
     * On the ground it is the horse-style ride. Airborne, the rider's look
     * pitch turns forward input into climb or dive; without forward input it
     * sinks.
     */
    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 selfInput) {
        // Backward input is damped.
        float forward = rider.zza <= 0.0f ? rider.zza * 0.35f : rider.zza;
        // Strafing is halved.
        float strafe = rider.xxa * 0.5f;
        if (!airborne()) {
            return new Vec3(strafe, 0.0, forward);
        }
        // The look pitch is clamped to ±60° and converted to radians. Positive xRot is looking
        // down, which gives a dive. At 30° down with forward 1: climb = -0.5, ahead ≈ 0.87.
        double pitch = Mth.clamp(rider.getXRot(), -60.0f, 60.0f) * (float) (Math.PI / 180.0);
        // With no forward input it sinks at SINK, and any damped backward input passes through
        // unchanged.
        double climb = forward > 0.0f ? -Math.sin(pitch) * forward : -SINK;
        double ahead = forward > 0.0f ? Math.cos(pitch) * forward : forward;
        if (spent()) {
            climb = Math.min(climb, -0.5); // lifetime over: sink down to land
        }
        return new Vec3(strafe, climb, ahead);
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        // Flying speed is 0.09, against 0.30 on the ground.
        return (float) getAttributeValue(airborne() ? Attributes.FLYING_SPEED : Attributes.MOVEMENT_SPEED);
    }

    /**
     * On the ground a jump launches it; in the air each press adds a wing
     * beat of lift.
     */
    @Override
    protected boolean riderJump(float power, Vec3 input) {
        Vec3 m = getDeltaMovement();
        if (onGround()) {
            // Launch speed is JUMP_STRENGTH * (0.45 + 0.55 * power): 0.85 at full power and about
            // 0.38 at zero power.
            setDeltaMovement(m.x, getAttributeValue(Attributes.JUMP_STRENGTH) * (0.45 + 0.55 * power), m.z);
            takeoffAt = tickCount; // starts the attitude pitch ease-in
        } else if (airborne()) {
            // Taking the max keeps only the strongest pending beat instead of stacking presses. At
            // full power this is 0.55, which decays by 0.9 per tick in rideFlight.
            beatLift = Math.max(beatLift, 0.3 + 0.25f * power);
        }
        playSound(ModSounds.WING_FLAP, 1.0f, 0.8f + 0.1f * random.nextFloat());
        return true;
    }

    @Override
    public void travel(Vec3 input) {
        // A dead pegasus falls back to normal travel even if it was departing.
        if (departing >= 0 && isAlive()) {
            // Departing: climb away along the facing.
            float yaw = getYRot() * (float) (Math.PI / 180.0);
            // Velocity is overwritten every tick, so input and gravity have no effect while
            // departing.
            setDeltaMovement(-Mth.sin(yaw) * 0.12, 0.38, Mth.cos(yaw) * 0.12);
            move(MoverType.SELF, getDeltaMovement());
            return;
        }
        if (isAlive() && airborne()) {
            if (getControllingPassenger() instanceof Player rider) {
                rideFlight(rider);
                return;
            }
            // Riderless in the air: slow drift with a capped sink.
            moveRelative(0.02f, new Vec3(input.x, 0.0, input.z));
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement();
            // Riderless, a rise decays by ×0.91 minus 0.02 per tick, and a fall never gets faster
            // than SINK.
            double vy = v.y > 0.0 ? v.y * 0.91 - 0.02 : Math.max(v.y * 0.91 - 0.01, -SINK);
            setDeltaMovement(v.x * 0.91, vy, v.z * 0.91);
            return;
        }
        super.travel(input);
    }

    /** Rider-controlled flight; the client also reports its bank and pitch to the server. */
    private void rideFlight(Player rider) {
        Vec3 v = getDeltaMovement();
        if (!flight.started()) {
            // A floor of 0.25 on the launch speed applies even from a standing jump.
            flight.launch(this, Math.max(0.25, v.horizontalDistance()), -15.0);
            // Any upward speed from the jump carries over as wing lift.
            beatLift = Math.max(beatLift, Math.max(0.0, v.y));
        }
        double fwd = rider.zza <= 0.0f ? (double) (rider.zza * 0.35f) : rider.zza;
        // During the first TAKEOFF_TICKS airborne ticks, thrust is on even without forward input.
        boolean takingOff = airTicks < TAKEOFF_TICKS;
        float look = Mth.clamp(rider.getXRot(), -60.0f, 60.0f);
        if (spent()) {
            // Lifetime over: nose down, no thrust.
            look = Math.max(look, 30.0f);
            fwd = Math.min(fwd, 0.0);
        }
        Vec3 vel = flight.ride(this,
                new Flight.RideInput(rider.getYRot(), look, fwd, rider.xxa, fwd > 0.0 || takingOff, takingOff,
                        beatLift, heightAboveGround()));
        beatLift *= 0.9;
        move(MoverType.SELF, vel);
        // The velocity is stored after moving so the next tick continues from it.
        setDeltaMovement(vel);
        if (horizontalCollision) {
            flight.bump();
        }
        yBodyRot = getYRot();
        // Touching down inside rideFlight ends the flight state here, because tick() skips that
        // while a player flies it locally.
        if (onGround()) {
            flight.ground();
        }
        float b = (float) flight.bank();
        float p = (float) flight.pitch();
        // Resend when bank or pitch moved by more than 0.5, or at least every 10 ticks.
        if (level().isClientSide()
                && (Math.abs(b - sentBank) > 0.5f || Math.abs(p - sentPitch) > 0.5f || tickCount - sentAt > 10)) {
            sentBank = b;
            sentPitch = p;
            sentAt = tickCount;
            TamedWyvern.flightSender.accept(new TamedWyvern.FlightC2S(getId(), Math.round(p * 10.0f), b));
        }
    }

    @Override
    public float attitudePitchShare(float partialTick) {
        // The share is 0 for 6 ticks after takeoff, then ramps linearly to 1 at 18 ticks. For
        // example, t = 12 gives 0.5.
        double t = tickCount - takeoffAt + partialTick;
        return (float) Mth.clamp((t - 6.0) / 12.0, 0.0, 1.0);
    }

    private int airTicks;

    private int takeoffLeft;
    private int landLeft;

    /** Ticks into the current kick; -1 when not kicking. */
    private int kickAge = -1;

    /** Starts a kick; the hit lands later, in {@link #tick}. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // A kick starts only when not ridden, on the ground, not departing and not already
        // kicking. Returning false means no attack happens this call.
        if (kickAge < 0 && !isVehicle() && !airborne() && departing < 0) {
            triggerAnim("action", "kick");
            kicking = target;
            kickAge = 0;
            playSound(ModSounds.PEGASUS_SNORT, 1.0f, 1.0f);
            return true;
        }
        return false;
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Hurt and kick share the "action" controller, so the hurt animation is withheld during a
        // kick to avoid replacing it.
        if (isAlive() && kickAge < 0) {
            triggerAnim("action", "hurt");
        }
    }

    @Override
    protected Vec3 seat() {
        return new Vec3(0.0, 1.5625, 0.03);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // A rider leaving high in the air floats down.
        if (!level().isClientSide() && passenger instanceof LivingEntity rider
                && (airborne() && heightAboveGround() > 3)) {
            rider.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0, false, false, true));
        }
    }

    /** Blocks down to the first block with a collision shape, capped at 24. */
    private int heightAboveGround() {
        BlockPos.MutableBlockPos at = blockPosition().mutable();
        // The scan starts at the pegasus's own block, so standing inside a solid block reads as 0.
        for (int d = 0; d < 24; d++) {
            if (!level().getBlockState(at).getCollisionShape(level(), at).isEmpty()) {
                return d;
            }
            at.move(0, -1, 0);
        }
        return 24;
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean isFlyingVehicle() {
        return true;
    }

    protected boolean canFlyToOwner() {
        return false;
    }

    @Override
    public float babyScale() {
        return 0.55f;
    }

    /** Not bred with food. */
    public boolean isFood(ItemStack stack) {
        return false;
    }

    /** No breeding. */
    public @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        boolean air = airborne();
        // A locally rider-flown pegasus handles grounding itself in rideFlight.
        if (!air && !flownHere()) {
            flight.ground();
        }
        if (level().isClientSide()) {
            flight.clientTick(this, flownHere());
        } else if (!isVehicle()) {
            flight.sync(this);
        }

        if (air) {
            // A takeoff is only a first airborne tick with a rise of more than 0.15 blocks.
            // Walking off a ledge does not start the takeoff animation.
            if (airTicks == 0 && getY() - yo > 0.15) {
                takeoffLeft = TAKEOFF_TICKS;
                // A re-lift shortly after the last takeoff keeps the earlier start time.
                if (tickCount - takeoffAt > 12) {
                    takeoffAt = tickCount;
                }
            }
            airTicks++;
        } else {
            // Hops shorter than 8 airborne ticks skip the landing animation.
            if (airTicks >= 8) {
                landLeft = LAND_TICKS;
            }
            airTicks = 0;
        }
        if (takeoffLeft > 0) {
            takeoffLeft--;
        }
        if (landLeft > 0) {
            landLeft--;
        }
        // Measured from the last tick's position, not xo: a rider's client moves it between the
        // server's ticks.
        Vec3 moved = position().subtract(lastTickPos);
        lastTickPos = position();
        gliding = air && airTicks > 2 && moved.y < -0.04 && moved.horizontalDistance() * 20.0 > 8.0;

        // Everything below runs on the server only.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (air && tickCount % 14 == 0 && departing < 0 && !gliding()) {
            // Flap sound while flying, not while gliding.
            playSound(ModSounds.WING_FLAP, 0.6f, 0.75f + 0.1f * random.nextFloat());
        }
        if (isVehicle()) {
            // A ridden pegasus picks no targets of its own.
            setTarget(null);
        }
        // A tamed pegasus whose owner is gone for a while departs.
        LivingEntity owner = getOwner();
        // This also counts up when there is no owner at all. The check below only acts on tamed
        // ones, so an untamed pegasus never departs this way.
        ownerMissing = owner != null && owner.isAlive() && owner.level() == level ? 0 : ownerMissing + 1;
        // 40 ticks is 2 seconds of absence.
        if (ownerMissing > 40 && departing < 0 && isTame()) {
            depart(level);
        }
        // The decrement runs only while not departing, because && short-circuits. A ridden,
        // airborne pegasus keeps counting below zero and departs once lifeLeft passes
        // -LANDING_GRACE, so it gets 200 extra ticks to land.
        if (departing < 0 && --lifeLeft <= 0 && (!isVehicle() || !airborne() || lifeLeft < -LANDING_GRACE)) {
            // Lifetime over: depart, but a ridden pegasus in the air gets
            // LANDING_GRACE ticks to land first.
            depart(level);
        }
        entityData.set(SPENT, lifeLeft <= 0);
        // At a climb of 0.38 per tick, the pegasus rises about 11.4 blocks over the 30 ticks
        // before it is discarded.
        if (departing >= 0 && ++departing >= DEPART_TICKS) {
            Vfx.at(level, Vfx.Kind.P1B_PEGASUS, position()).life(20).send();
            discard();
            return;
        }
        if (kickAge >= 0) {
            kickAge++;
            this.getNavigation().stop();
            // Hold nearly still through the kick; the hit lands at KICK_IMPACT
            // if the target is still in reach.
            setDeltaMovement(getDeltaMovement().multiply(0.2, 1.0, 0.2));
            // The hit lands only at tick 8, and only if the target is alive and within both widths
            // plus 1 block.
            if (kickAge == KICK_IMPACT && kicking != null && kicking.isAlive()
                    && distanceTo(kicking) < getBbWidth() + kicking.getBbWidth() + 1.0) {
                // The super call deals the real damage, because this class's doHurtTarget only
                // starts the kick.
                super.doHurtTarget(level, kicking);
                playSound(ModSounds.HOOF_KICK, 0.8f, 1.0f);
            }
            if (kickAge >= KICK_TICKS) {
                kickAge = -1;
                kicking = null;
            }
        }
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (airborne()) {
            return;
        }
        Footsteps.play(this, STEPS, state);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return ModSounds.PEGASUS_NICKER;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.PEGASUS_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return ModSounds.PEGASUS_DEATH;
    }

    /** A lower voice. */
    @Override
    public float getVoicePitch() {
        return 0.85f * super.getVoicePitch();
    }

    /** Lets the death animation play, then fades out. */
    @Override
    protected void tickDeath() {
        deathTime++;
        // The isRemoved check stops the fade from being sent again once removal has happened.
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        // tickDeath does not call super; removal with the fade happens after 34 ticks of the death
        // animation.
        if (deathTime >= 34) {
            Vfx.at(level, Vfx.Kind.SOUL_FADE, position().add(0.0, 0.5, 0.0))
                    .size(getBbHeight())
                    .color(0xFFF4DC)
                    .life(24)
                    .send();
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /** Never despawns by distance. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The action controller's predicate always stops, so only triggered one-shots play on it.
        controllers.add(new AnimationController<Pegasus>("base", 4, this::baseAnimation));
        // Kick and hurt are one-shots on a separate controller, layered over the base gait.
        controllers.add(new AnimationController<Pegasus>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("kick", KICK)
                .triggerableAnim("hurt", HURT));
    }

    /* Hoof steps: walk and run cadences. */
    public static final Footsteps.Gait STEPS = Footsteps.Gait.walk(
                    Footsteps.Family.HOOF, 1.24, 1.3, 4)
            .run(9.3, 0.56, 4, 2.5)
            .plainSpeed();

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    /** True while descending fast in the air; drives the glide animation. */
    private boolean gliding;
    private Vec3 lastTickPos = Vec3.ZERO;

    public boolean gliding() {
        return gliding;
    }

    private PlayState baseAnimation(AnimationTest<Pegasus> test) {
        if (isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        if (spawning()) {
            return test.setAndContinue(SPAWN);
        }
        // Speed from the position delta.
        double dx = getX() - xo;
        double dy = getY() - yo;
        double dz = getZ() - zo;
        // A move of 0.1 blocks per tick is 2 blocks per second.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0; // blocks / second, horizontal
        test.setControllerSpeed(1.0f);

        if (takeoffLeft > 0) {
            return test.setAndContinue(TAKEOFF);
        }
        if (airTicks > 2) {
            // Gliding means falling more than 0.04 blocks per tick while going faster than 8
            // blocks per second.
            gliding = dy < -0.04 && bps > 8.0;
            if (gliding) {
                return test.setAndContinue(GLIDE);
            }
            // The flap speed follows vertical motion. A climb of 0.25 per tick gives 1.5, the top
            // of the 0.8 to 1.5 range.
            test.setControllerSpeed((float) Mth.clamp(1.0 + dy * 2.0, 0.8, 1.5));
            return test.setAndContinue(FLY);
        }
        gliding = false;
        if (landLeft > 0) {
            return test.setAndContinue(LAND);
        }

        if (bps > 0.3) {
            // Above 2.5 blocks per second it runs. For example, 4.65 bps plays the run animation
            // at 0.5× speed.
            boolean fast = bps > GALLOP_ABOVE;
            test.setControllerSpeed((float) (fast
                    ? Mth.clamp(bps / RUN_BPS, 0.4, 2.0)
                    : Mth.clamp(bps / WALK_BPS, 0.5, 2.0)));
            return test.setAndContinue(fast ? RUN : WALK);
        }
        return test.setAndContinue(IDLE);
    }

    /**
     * These are the same numbers as the walk and run cadences in STEPS.
     */
    private static final double WALK_BPS = 1.24;
    private static final double RUN_BPS = 9.3;
    private static final double GALLOP_ABOVE = 2.5; // walk → run crossover

    /**
     * This is far in the past, so the attitude pitch share is already 1 before the first takeoff.
     */
    private int takeoffAt = -1 << 30;

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
