package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.entity.TempestMount;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The tamed wyvern, a saddled flying mount. Cattledeer and dragon meat heal it, dragon steak breeds it
 * into an egg, and it flies either under its rider or on its own AI toward its owner. Look is cosmetic:
 * tan or crag.
 *
 * <p>Ridden flight is moved on the rider's client through a {@link Flight} and reported to the server as
 * a mode and a bank in a small {@link FlightC2S} packet.
 */
public class TamedWyvern extends TempestMount implements GeoEntity, Flyer {

    /** The flight this wyvern is flown by. */
    @Override
    public Flight flight() {
        return flight;
    }
    @Override
    public boolean onTheWing() { return airborne(); }

    /** Flight modes it transmits. */
    public static final int MODE_GROUND = 0;
    public static final int MODE_FLAP = 1;
    public static final int MODE_GLIDE = 2;
    public static final int MODE_DIVE = 3;
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(TamedWyvern.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SADDLED =
            SynchedEntityData.defineId(TamedWyvern.class, EntityDataSerializers.BOOLEAN);
    /** What the body is drawn doing, {@link #MODE_GROUND} to {@link #MODE_DIVE}. */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(TamedWyvern.class, EntityDataSerializers.INT);
    /** Visual bank in degrees. */
    private static final EntityDataAccessor<Float> BANK =
            SynchedEntityData.defineId(TamedWyvern.class, EntityDataSerializers.FLOAT);

    private static final String[] LOOKS = {"tan", "crag"};

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation REST = RawAnimation.begin().thenLoop("misc.rest");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("move.glide");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("move.dive");
    private static final RawAnimation TAKEOFF = RawAnimation.begin()
            .thenPlay("misc.takeoff").thenLoop("move.fly");
    private static final RawAnimation LAND = RawAnimation.begin()
            .thenPlay("misc.land").thenLoop("misc.idle");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /** Model walk speed in blocks per second at the 1.0 authored stride. */
    private static final double WALK_BPS = 1.0080645161290323;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Sends the rider's flight to the server; set on the client. */
    public static Consumer<FlightC2S> flightSender = p -> {};

    private int airTicks;
    private int groundTicks;
    /**
     * Length of the takeoff clip. It also gates leap input and the ridden takeoff physics.
     */
    public static final int TAKEOFF_TICKS = 16;
    public static final int LAND_TICKS = 12;

    /** Ticks between the jump press on the ground and the leap. */
    private static final int LEAP_DELAY = 4;
    /**
     * Ticks between wing-beat sounds while flapping.
     */
    private static final int BEAT_TICKS = 18;
    /**
     * Beyond this distance an uncalled wyvern flies to its owner.
     */
    public static final double FLY_TO_OWNER = 32.0;
    public static final double CALL_RANGE = 256.0;
    /**
     * Starting far in the past means no takeoff clip plays on spawn. Halving the minimum keeps
     * tickCount minus this value positive with no int overflow, and the same holds for landAt and
     * leapAt.
     */
    private int takeoffAt = Integer.MIN_VALUE / 2;
    private int landAt = Integer.MIN_VALUE / 2;
    private float airBlend;
    private float bankO;
    private float bankNow;

    /** Lift owed to the next wing beat, consumed over a few ticks so a beat rises rather than teleports. */
    private double beatLift;
    /** The flight this body is flown by. */
    private final Flight flight = new Flight(Flyers.TAMED_WYVERN, null);
    /** Approach geometry ridden this tick, for the rig's pitch and flare. */
    private float pathPitch;
    private float flare;

    /** A jump on the ground becomes a leap at this tick: the body winds up and then the wings throw it. */
    private int leapAt = Integer.MIN_VALUE / 2;
    private int beatCooldown;
    /** Last flight mode sent, so an unchanged one does not spend a packet. */
    private int sentMode = -1;
    private int sentAt;
    /** Takeoff jump power and run speed, kept for the launch. */
    private float leapPower;
    /** The bank last sent, so an unchanged one does not spend a packet. */
    private float sentBank;
    private double leapRun;
    /**
     * Holds the leapAt whose launch already ran. The launch fires on only one of the two launch
     * ticks, and a new leap gets a new leapAt.
     */
    private int launchedFor = Integer.MIN_VALUE;
    /** The rider's own flight mode on their client. */
    private int localMode = MODE_GROUND;

    private float localBank;
    /** Flying on its own AI, without a rider. */
    private boolean aiFlying;
    private int callTicks;
    private int soundClock;
    private int windClock;
    private int lastMode = MODE_GROUND;
    public TamedWyvern(EntityType<? extends TamedWyvern> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, 0.14)
                .add(Attributes.JUMP_STRENGTH, 0.6)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0)
                // Lets it step up ledges.
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
        builder.define(SADDLED, false);
        builder.define(MODE, MODE_GROUND);
        builder.define(BANK, 0f);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Look", entityData.get(LOOK));
        output.putBoolean("Saddled", saddled());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing or out-of-range saved values fall back through setLook's clamp.
        setLook(input.getIntOr("Look", 0));
        setSaddled(input.getBooleanOr("Saddled", false));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        goalSelector.addGoal(4, new BreedGoal(this, 1.0));
        goalSelector.addGoal(6, new FollowOwnerGoal(this, 1.2, 10.0F, 4.0F));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
    }

    // --- Accessors ---

    public String lookName() {
        // The stored value is clamped again, so an out-of-range synced value still maps to a look.
        return LOOKS[Mth.clamp(entityData.get(LOOK), 0, LOOKS.length - 1)];
    }

    public void setLook(int look) {
        entityData.set(LOOK, Mth.clamp(look, 0, LOOKS.length - 1));
    }

    public void setLook(String name) {
        for (int i = 0; i < LOOKS.length; i++) {
            // An unknown name leaves the look unchanged.
            if (LOOKS[i].equals(name)) {
                setLook(i);
            }
        }
    }

    public boolean saddled() {
        return entityData.get(SADDLED);
    }

    public void setSaddled(boolean saddled) {
        entityData.set(SADDLED, saddled);
    }

    /** Health a food restores: raw cattledeer least, then cooked, then raw dragon meat, dragon steak most. */
    private static float healing(ItemStack stack) {
        if (stack.is(Bestiary.RAW_CATTLEDEER)) return 6F;
        if (stack.is(Bestiary.COOKED_CATTLEDEER)) return 8F;
        if (stack.is(Dragons.RAW_DRAGON_MEAT)) return 10F;
        if (stack.is(Dragons.DRAGON_STEAK)) return 16F;
        return 0F;
    }

    @Override
    public float babyScale() {
        return 0.35F;
    }

    // --- TameableAnimal ---

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Dragons.DRAGON_STEAK);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (isTame() && isOwnedBy(player)) {
            // Food and feeding need no saddle: healing an unsaddled tame wyvern feeds it like any beast.
            float heal = healing(held);
            // Food is only eaten when the wyvern is hurt. At full health, dragon steak falls
            // through to the breeding path in super.mobInteract.
            if (heal > 0F && getHealth() < getMaxHealth()) {
                // The item is consumed and healing applied only on the server. The client just
                // reports success.
                if (level() instanceof ServerLevel sl) {
                    held.consume(1, player);
                    heal(heal);
                    playSound(WyvernMounts.TAMED, 1.2F, 1.0F + 0.1F * random.nextFloat());
                    triggerAnim("action", "bite");
                    Vfx.at(sl, Vfx.Kind.BEAST_LOVE, position()).entity(this).size(1.6).life(30).send();
                }
                return InteractionResult.SUCCESS;
            }
            if (held.is(WyvernMounts.SADDLE)) {
                // Babies cannot be saddled, and a wyvern that is already saddled passes.
                if (!saddled() && !isBaby()) {
                    if (!level().isClientSide()) {
                        held.consume(1, player);
                        setSaddled(true);
                        playSound(WyvernMounts.SADDLE_ON, 1.0F, 1.0F);
                    }
                    return InteractionResult.SUCCESS;
                }
                return InteractionResult.PASS;
            }
            if (held.isEmpty()) {
                if (player.isSecondaryUseActive()) {
                    if (!level().isClientSide()) {
                        // Sneak-right-click toggles follow/stay so the owner can leave the wyvern perched and
                        // walk away without it trailing.
                        setOrderedToSit(!isOrderedToSit());
                        setInSittingPose(isOrderedToSit());
                        getNavigation().stop();
                        callTicks = 0;
                        player.sendOverlayMessage(Component.translatable(isOrderedToSit()
                                ? "message.pelvanor_tempest.tamed_wyvern.stay"
                                : "message.pelvanor_tempest.tamed_wyvern.follow"));
                    }
                    return InteractionResult.SUCCESS;
                }
                // Mounting needs an adult with no rider, and a player who is not riding anything.
                if (!isBaby() && !isVehicle() && !player.isPassenger()) {
                    if (!saddled()) {
                        if (!level().isClientSide()) {
                            player.sendOverlayMessage(
                                    Component.translatable("message.pelvanor_tempest.tamed_wyvern.no_saddle"));
                        }
                        return InteractionResult.SUCCESS;
                    }
                    if (!level().isClientSide()) {
                        setOrderedToSit(false);
                        setInSittingPose(false);
                        callTicks = 0;
                        player.startRiding(this);
                    }
                    return InteractionResult.SUCCESS;
                }
                return InteractionResult.PASS;
            }
            return super.mobInteract(player, hand);
        }
        return super.mobInteract(player, hand);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Holds one passenger at most, only a player, and never a baby.
        return !isBaby() && getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        // Breeding drops an egg instead of spawning a baby.
        spawnAtLocation(level, new ItemStack(WyvernMounts.EGG));
        // Both parents get 6000 ticks before they can breed again.
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
        playSound(WyvernMounts.TAMED, 1.4F, 0.9F);
        Vfx.at(level, Vfx.Kind.BEAST_LOVE, position()).entity(this).size(1.8).life(40).send();
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        TamedWyvern baby = WyvernMounts.TAMED_WYVERN.create(level, EntitySpawnReason.BREEDING);
        if (baby != null) {
            baby.setLook(entityData.get(LOOK));
        }
        return baby;
    }

    @Override
    public void setInLove(@Nullable Player player) {
        super.setInLove(player);
        if (level() instanceof ServerLevel sl) {
            Vfx.at(sl, Vfx.Kind.BEAST_LOVE, position()).entity(this).size(1.8).life(40).send();
        }
    }

    /** Ignores the vanilla taming and love particle events 6, 7 and 18; its own effects are sent instead. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 6 || id == 7 || id == 18) return;
        super.handleEntityEvent(id);
    }

    /** No item particles. */
    public void spawnItemParticles(ItemStack stack, int count) {}

    /** Calls the wyvern back to its owner. */
    public void call(Player owner) {
        setOrderedToSit(false);
        setInSittingPose(false);
        // The call lasts 600 ticks, thirty seconds.
        callTicks = 600;
        playSound(WyvernMounts.CRY, 3.0F, 1.0F);
    }

    // --- Vanilla death ---

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        if (saddled()) {
            // A saddle that was put on is given back on death.
            spawnAtLocation(level, new ItemStack(WyvernMounts.SADDLE));
        }
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns, however far away players are.
        return false;
    }

    // --- Flight state ---

    /** Off the ground and out of water and lava. */
    public boolean airborne() {
        return !onGround() && !isInWater() && !isInLava();
    }

    public int flightMode() {
        if (!airborne()) return MODE_GROUND;
        // The rider's own client knows what they asked for; everyone else reads the synced mode.
        return controlledHere() ? localMode : entityData.get(MODE);
    }
    /** Visual bank in degrees. */
    public float bank(float partialTick) {
        return Mth.lerp(partialTick, bankO, bankNow);
    }

    public int ticksSinceTakeoff() {
        return tickCount - takeoffAt;
    }

    public int ticksSinceLanding() {
        return tickCount - landAt;
    }
    /** This body's rider is on this client, which is the only copy of the world that knows the flight. */
    private boolean controlledHere() {
        // Needs a player at the controls and a local copy that moves this entity.
        return getControllingPassenger() instanceof Player && isLocalInstanceAuthoritative();
    }

    // --- Movement and flight ---

    /** Body height, seat offset and model pixel size, in model units. */
    private static final double BODY_Y = 13.0;
    private static final double SEAT_Y = 6.5;
    private static final double SEAT_Z = -5.0;
    private static final double PX = 0.125;
    /** Smoothstep of {@code t} from {@code a} to {@code b}. */
    private static double ease(double t, double a, double b) {
        // The floor of 1e-6 avoids dividing by zero when a equals b. For example, t halfway
        // between a and b gives 0.5.
        double x = Mth.clamp((t - a) / Math.max(1e-6, b - a), 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /** A Gaussian bump centred at {@code at}. */
    private static double pulse(double t, double at, double width) {
        double d = (t - at) / width;
        return Math.exp(-d * d);
    }

    /** Body height offset and body pitch of the rig, through takeoff, landing and the air blend. */
    private double[] pose() {
        int tk = ticksSinceTakeoff();
        int lk = ticksSinceLanding();
        if (tk >= 0 && tk < TAKEOFF_TICKS) {
            // Ticks are turned into seconds, so the 16-tick takeoff spans t from 0 to 0.75.
            double t = tk / 20.0;
            double crouch = ease(t, 0.0, 0.18) * (1.0 - ease(t, 0.18, 0.3));
            double up = ease(t, 0.2, 0.6);
            // At tick 0 this gives {-1, -14} and at the end {6, 0}. These match the ground and air
            // ends of the blend below, so the clip starts and ends without a jump.
            return new double[]{-1.0 - 2.5 * crouch + 7.0 * up, -14.0 * (1.0 - up) - 10.0 * crouch};
        }
        if (lk >= 0 && lk < LAND_TICKS) {
            double t = lk / 20.0;
            double k = ease(t, 0.0, 0.25);
            double settle = ease(t, 0.25, 0.6);
            // At tick 0 this gives {4, -30}. By tick 11 it has settled near {-1, -15}, close to
            // the ground pose it hands back to.
            return new double[]{4.0 * (1.0 - k) - 1.0 * k - 0.6 * pulse(t, 0.3, 0.06),
                    -30.0 * (1.0 - settle) - 14.0 * settle};
        }
        // Height runs from -1 on the ground to 6 in the air, and pitch from -14 to 0.
        return new double[]{Mth.lerp(airBlend, -1.0, 6.0), Mth.lerp(airBlend, -14.0, 0.0)};
    }

    public float bodyPitch() {
        // Pitch counts only in the air. On the ground the body is drawn level.
        return airborne() ? getXRot() : 0.0F;
    }

    static final double G = 0.045;
    static final double DRAG = 0.007;
    static final double THRUST = 0.024;
    static final double FLAP_TOP = 1.10;
    static final double LIFT_SPEED = 0.65;
    static final double SINK = 0.035;
    static final double STALL_SINK = 0.30;
    static final double STALL = 0.25;
    static final double TOP_SPEED = 2.40;

    public double testSpeed() { return flight.speed(); }
    public float testPathPitch() { return pathPitch; }

    /** The saddle seat: the seat offset rotated by the pose pitch and body pitch, then by the bank. */
    @Override
    protected Vec3 seat() {
        double[] p = pose();
        // The pose's pitch and the body pitch are applied together as one rotation about x. Bank
        // is applied only in the air.
        double rx = Math.toRadians(-p[1] - bodyPitch());
        double rz = Math.toRadians(-(airborne() ? bankNow : 0f));
        double y1 = SEAT_Y * Math.cos(rx) - SEAT_Z * Math.sin(rx);
        double z1 = SEAT_Y * Math.sin(rx) + SEAT_Z * Math.cos(rx);
        double x2 = -y1 * Math.sin(rz);
        double y2 = y1 * Math.cos(rz);
        // Model units are scaled by PX into blocks. On level ground the seat sits about 2.44
        // blocks up and 0.41 blocks forward.
        return new Vec3(-x2 * PX, (p[0] + BODY_Y + y2) * PX, -z1 * PX);
    }

    /** On the ground the body eases toward the rider's facing; in the air the flight turns it. */
    @Override
    protected void steerByRider(Player rider) {
        // From the jump press until the end of the two launch ticks, the rider's facing is ignored
        // so the body keeps the heading it wound up on.
        if (airborne() || tickCount < leapAt + 2) return; // the wing throw turns the body mid-air, not the rider's stick
        float yaw = Mth.approachDegrees(getYRot(), rider.getYRot(), 7f);
        setYRot(yaw);
        setXRot(0f);
        yHeadRot = yaw;
        yBodyRot = yaw;
        yRotO = yaw;
    }

    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 selfInput) {
        if (airborne()) {
            // Strafe and forward go straight into the flight.
            return new Vec3(rider.xxa, 0, rider.zza);
        }
        // On the ground, backwards is at 35% speed.
        float f = rider.zza <= 0 ? rider.zza * 0.35f : rider.zza;
        return new Vec3(0, 0, f);
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }
    @Override
    public boolean canJump() {
        // Jumping needs both a rider and a saddle.
        return isVehicle() && saddled();
    }

    /**
     * On the ground a jump schedules a leap {@link #LEAP_DELAY} ticks later, ignored while a takeoff is
     * still running. In the air it is a wing beat: some speed and lift, then a cooldown.
     */
    @Override
    protected boolean riderJump(float power, Vec3 input) {
        trace("jump bar power %.2f: %s", power, onFeet() ? "the leap" : "a beat in the air");
        if (!onFeet()) {
            // After a beat, further beats are refused for 12 flight ticks.
            if (beatCooldown > 0) return false;
            beatCooldown = 12;
            flight.addSpeed(0.1 * power);
            // Full power owes 0.55 of lift. Using max means a weak beat never cancels a stronger
            // one that is still owed.
            beatLift = Math.max(beatLift, 0.25 + 0.3 * power);
            return true;
        }
        // While a leap is scheduled or its takeoff is still running, a fresh jump is swallowed, so
        // it cannot push leapAt later.
        if (tickCount < leapAt + TAKEOFF_TICKS) return true;
        // The leap fires LEAP_DELAY ticks later, so a press at tick 100 launches on ticks 104 and
        // 105.
        leapAt = tickCount + LEAP_DELAY;
        leapPower = power;
        leapRun = getDeltaMovement().horizontalDistance();
        return true;
    }

    @Override
    protected void riderJumped() {
        if (!airborne()) {
            // Only stamp a new takeoff once the previous one has played out.
            if (ticksSinceTakeoff() >= TAKEOFF_TICKS) takeoffAt = tickCount;
            if (level() instanceof ServerLevel sl) {
                playSound(Dragons.WYVERN_TAKEOFF, 3.0F, 0.95F + 0.1F * random.nextFloat());
                Vfx.at(sl, Vfx.Kind.DRAGON_GUST, position()).size(getBbWidth() * 1.6F).param(0.0).life(26).send();
            }
        } else if (!level().isClientSide()) {
            playSound(WyvernMounts.BEAT, 3.0F, 0.9F + 0.1F * random.nextFloat());
        }
    }

    @Override
    public void travel(Vec3 input) {
        if (!isAlive()) {
            super.travel(input);
            return;
        }
        if (getControllingPassenger() instanceof Player rider) {
            // The leap's launch ticks fly even while the body is still on its feet.
            if (!onFeet() || (tickCount >= leapAt && tickCount < leapAt + 2)) {
                fly(rider, input);
                return;
            }
            flight.ground();
            localMode = MODE_GROUND;
            localBank = 0f;
            super.travel(input);
            // Ground ticks also report, so the server's mode returns to ground.
            sendFlight();
            return;
        }
        if (aiFlying) {
            // Unridden AI flight moves by its own velocity, without input or gravity.
            move(MoverType.SELF, getDeltaMovement());
            return;
        }
        super.travel(input);
    }
    private boolean onFeet() {
        // Grounded, or in ground mode just above the ground and out of water.
        return !airborne()
                || (localMode == MODE_GROUND && !isInWater() && heightAboveGround(2) < 0.6);
    }

    /** Flight trace in the development environment while ridden, tagged with the side it ran on. */
    private void trace(String what, Object... args) {
        // Prints only in a development environment and only while ridden.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment() || !(getControllingPassenger() instanceof Player)) return;
        System.out.println(String.format(Locale.ROOT, "[WYVERN-FLY] t%d %s side, ", tickCount, level().isClientSide() ? "client" : "server")
                + String.format(Locale.ROOT, what, args));
    }

    /** One tick of ridden flight on the rider's client, including the leap's launch and touchdown. */
    private void fly(Player rider, Vec3 input) {
        double fwd = input.z;
        double side = input.x;

        // A grounded hop is a leap: the body crouches, springs, and the wing throw carries it.
        if (tickCount >= leapAt && tickCount < leapAt + 2 && launchedFor != leapAt) {
            launchedFor = leapAt;
            // The larger of the speed stored at the press and the current speed is used, so
            // slowing during the wind-up does not lose the run.
            double gallop = Math.max(leapRun, getDeltaMovement().horizontalDistance());
            // A running leap carries its speed, but the takeoff pitch stays the takeoff pitch.
            flight.launch(this, 0.3 + 1.2 * gallop + 0.10 * leapPower, -20.0);
            beatLift = 0.45 + 0.35 * leapPower;
            pathPitch = -20f;
            flare = 0f;
        }
        int sinceLeap = tickCount - leapAt;
        boolean takingOff = sinceLeap >= 0 && sinceLeap < TAKEOFF_TICKS;
        // Ticks 7 and 13 after the leap are the takeoff's wing beats. Using max keeps a stronger
        // pending lift.
        if (takingOff && (sinceLeap == 7 || sinceLeap == 13)) {
            beatLift = Math.max(beatLift, 0.32); // extra lift on the takeoff's wing beats
        }
        boolean flapping = fwd > 0 || takingOff;
        // Beat cooldown only counts down here, in ridden flight ticks, so time spent on the ground
        // does not clear it.
        if (beatCooldown > 0) beatCooldown--;
        double above = heightAboveGround(6);

        // Below the model's minimum speed it stalls, except during takeoff.
        boolean stalled = flight.speed() < Flyers.TAMED_WYVERN.minSpeed && !takingOff;

        float yawBefore = getYRot();
        // During takeoff the nose is held at least 22 degrees up.
        float look = takingOff ? Math.min(rider.getXRot(), -22f) : rider.getXRot();
        Vec3 vel = flight.ride(this, new Flight.RideInput(rider.getYRot(), look, fwd, side, flapping, takingOff, beatLift, above));
        // Pending lift decays by 18% per tick: 0.55, then 0.45, then 0.37.
        beatLift *= 0.82;
        move(MoverType.SELF, vel);
        setDeltaMovement(vel);
        if (horizontalCollision) flight.bump();
        // Body drawn with the flight's angles.
        pathPitch = (float) flight.pathPitch();
        flare = (float) flight.flare();
        boolean flaring = flight.flaring();
        setXRot((float) flight.pitch());
        // Setting the old yaw to the pre-flight yaw lets rendering interpolate across the turn the
        // flight made this tick.
        yRotO = yawBefore;
        yBodyRot = yHeadRot = getYRot();
        // The mode the body is drawn doing.
        localMode = (takingOff || flapping || stalled || flaring) ? MODE_FLAP
                : pathPitch > 25f && flight.speed() > 1.0 ? MODE_DIVE : MODE_GLIDE;
        // Flaring is drawn as a glide, even though the line above counts it as flapping.
        if (flaring) localMode = MODE_GLIDE;
        localBank = (float) flight.bank();
        if (takingOff || (sinceLeap < 0 && sinceLeap > -6)) {
            trace("takeoff t%d: mode %d, speed %.3f, path pitch %.1f, pitch %.1f, y %.2f (%.2f over the ground), vy %.3f, lift %.2f, moved by the rider's client",
                    sinceLeap, localMode, flight.speed(), flight.pathPitch(), flight.pitch(), getY(), heightAboveGround(6), vel.y, beatLift);
        }

        // A touchdown in the first four takeoff ticks is ignored, since the body may still be
        // touching the ground as it springs.
        if (onGround() && (!takingOff || sinceLeap >= 4)) {
            // Touchdown ends the flight, once the takeoff has had its first ticks.
            flight.ground();
            pathPitch = 0f;
            flare = 0f;
            localMode = MODE_GROUND;
            localBank = 0f;
            setXRot(0f);
            // Touchdown keeps 40% of the horizontal speed and drops the vertical.
            setDeltaMovement(vel.x * 0.4, 0, vel.z * 0.4);
        }

        sendFlight();
    }

    /**
     * Sends the rider's mode and bank to the server when the mode changes or the bank moves by more than
     * half a degree, and at least every eleven ticks otherwise.
     */
    private void sendFlight() {
        // Only the rider's client reports flight. On the server this returns at once.
        if (!level().isClientSide()) return;
        // sentMode starts at -1, so the first call always sends. After that, a send happens on a
        // mode change, a bank change over half a degree, or once more than 10 ticks have passed.
        if (localMode != sentMode || Math.abs(localBank - sentBank) > 0.5f || tickCount - sentAt > 10) {
            sentMode = localMode;
            sentBank = localBank;
            sentAt = tickCount;
            flightSender.accept(new FlightC2S(getId(), localMode, localBank));
        }
    }

    @Override
    public void riderFlight(ServerPlayer from, int mode, float bank) {
        // Packets from anyone but the current controlling rider are dropped.
        if (getControllingPassenger() != from) return;
        // Values from the packet are held to the four modes and to plus or minus 60 degrees of
        // bank.
        entityData.set(MODE, Mth.clamp(mode, 0, 3));
        entityData.set(BANK, Mth.clamp(bank, -60f, 60f));
    }

    /** Blocks of world below the feet, scanning down to {@code max}. */
    private double heightAboveGround(int max) {
        // Starting 0.01 below the feet samples the block being stood on, so standing on a block
        // top reads 0.
        BlockPos.MutableBlockPos mpos = BlockPos.containing(getX(), getY() - 0.01, getZ()).mutable();
        for (int d = 0; d < max; d++) {
            if (!level().getBlockState(mpos).getCollisionShape(level(), mpos).isEmpty()) {
                return getY() - (mpos.getY() + 1);
            }
            mpos.move(0, -1, 0);
        }
        // Nothing solid within max blocks reads as exactly max.
        return max;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // A rider dropped mid-flight more than three blocks up gets slow falling.
        if (!level().isClientSide() && passenger instanceof LivingEntity rider
                && airborne() && heightAboveGround(8) > 3) {
            // 160 ticks is eight seconds of slow falling.
            rider.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0, false, false, true));
        }
    }

    @Override
    public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isFlyingVehicle() {
        return true;
    }

    /** Its own AI flies it to the owner instead of teleporting. */
    @Override
    public boolean shouldTryTeleportToOwner() {
        return false;
    }

    @Override
    protected boolean canFlyToOwner() {
        return false;
    }

    // --- Tick ---

    @Override
    public void tick() {
        super.tick();
        boolean air = airborne();
        if (air) {
            // An unridden wyvern rising off the ground stamps its own takeoff.
            if (airTicks == 0 && getY() - yo > 0.08
                    && ticksSinceTakeoff() >= TAKEOFF_TICKS && !(getControllingPassenger() instanceof Player)) {
                takeoffAt = tickCount;
            }
            airTicks++;
            groundTicks = 0;
        } else {
            // A landing clip plays only after at least 8 airborne ticks, so a short hop does not
            // trigger one.
            if (airTicks >= 8 && ticksSinceLanding() >= LAND_TICKS) landAt = tickCount;
            airTicks = 0;
            groundTicks++;
        }
        boolean clock = ticksSinceTakeoff() < TAKEOFF_TICKS || ticksSinceLanding() < LAND_TICKS;
        // While a takeoff or landing clip runs, the blend snaps to the current state. Otherwise it
        // moves 1/6 per tick, so it takes 6 ticks to go from ground pose to air pose.
        airBlend = clock ? (air ? 1f : 0f) : Mth.approach(airBlend, air ? 1f : 0f, 1f / 6f);

        bankO = bankNow;
        // The rider's client uses its own bank, other clients use the synced one, and the bank is
        // always level on the ground.
        float target = !air ? 0f : controlledHere() ? localBank : entityData.get(BANK);
        // Bank turns at most 4 degrees per tick, so going from level to 60 degrees takes 15 ticks.
        bankNow = Mth.approach(bankNow, target, 4f);

        // Riders take no fall damage from the wyvern's flight and landings.
        for (Entity p : getPassengers()) p.resetFallDistance();

        if (level() instanceof ServerLevel sl) {
            serverTick(sl, air);
        }
    }

    /** Flight sounds and effects, then the unridden AI. */
    private void serverTick(ServerLevel sl, boolean air) {
        int mode = air ? entityData.get(MODE) : MODE_GROUND;
        if (!air && entityData.get(MODE) != MODE_GROUND) entityData.set(MODE, MODE_GROUND);

        // Wing beats while flapping; wind while diving and a glide cry while gliding.
        if (mode == MODE_FLAP && ++soundClock >= BEAT_TICKS) {
            soundClock = 0;
            playSound(Dragons.WYVERN_WINGS, 3.0F, 0.9F + 0.12F * random.nextFloat());
        }
        // Setting the clock to 15 makes the first wing beat sound on the third flapping tick, 18
        // minus 15.
        if (mode != MODE_FLAP) soundClock = 15;
        if ((mode == MODE_DIVE || mode == MODE_GLIDE) && --windClock <= 0) {
            windClock = mode == MODE_DIVE ? 50 : 60;
            playSound(mode == MODE_DIVE ? WyvernMounts.WIND : Dragons.WYVERN_GLIDE, mode == MODE_DIVE ? 3.0F : 2.0F, 0.95F + 0.1F * random.nextFloat());
        }
        // Resetting the clock to zero makes the first dive or glide tick play its sound at once.
        if (mode != MODE_DIVE && mode != MODE_GLIDE) windClock = 0;
        // Runs once, on the first grounded tick after an airborne mode.
        if (lastMode != MODE_GROUND && mode == MODE_GROUND && airTicks == 0) {
            // Landing: the flare, the thud and a gust.
            playSound(WyvernMounts.FLARE, 2.5F, 1.0F);
            playSound(Dragons.WYVERN_LAND, 3.0F, 0.95F + 0.1F * random.nextFloat());
            Vfx.at(sl, Vfx.Kind.DRAGON_GUST, position()).size(getBbWidth() * 1.8F).param(1.0).life(30).send();
        }
        lastMode = mode;

        // A rider cancels AI flight and restores gravity. Ridden flight is handled in travel
        // instead.
        if (isVehicle()) {
            if (aiFlying) {
                flight.ground();
            }
            aiFlying = false;
            setNoGravity(false);
            return;
        }
        unriddenStep(sl, air);
    }

    /**
     * Unridden AI flight: takes off toward a far or calling owner, holds near them, or glides down when
     * there is no one to go to, and lands on touching ground or water.
     */
    private void unriddenStep(ServerLevel sl, boolean air) {
        if (callTicks > 0) callTicks--;
        LivingEntity owner = getOwner();
        boolean ownerHere = owner != null && owner.isAlive() && owner.level() == sl;
        // The distance reads 0 when there is no owner in this level.
        double dist = ownerHere ? Math.sqrt(owner.distanceToSqr(this)) : 0.0;
        boolean wantOwner = ownerHere && !isOrderedToSit() && !isBaby()
                && (callTicks > 0 || dist > FLY_TO_OWNER);

        if (!aiFlying) {
            // An unridden wyvern that has been airborne for more than 4 ticks, for example after
            // dropping off a ledge or losing its rider mid-air, takes over its own flight without
            // the takeoff boost.
            if (air && airTicks > 4 && !isBaby()) startAiFlight(false);
            else if (!air && wantOwner && (callTicks > 0 ? dist > 10.0 : true)) startAiFlight(true);
            return;
        }

        // With no owner to go to, come down rather than circle.
        Vec3 pos = position();
        Vec3 want;
        double cruise;
        // A called wyvern keeps heading to its owner while the call lasts, even when wantOwner is
        // false.
        if (!wantOwner && !(ownerHere && callTicks > 0)) {
            // Glide off along the heading and come down.
            Vec3 ahead = pos.add(Vec3.directionFromRotation(0f, getYRot()).scale(6.0));
            want = new Vec3(ahead.x, groundY(ahead), ahead.z);
            cruise = 0.35;
        } else {
            // owner is non-null here, because this branch needs ownerHere.
            Vec3 o = owner.position();
            double h = Math.hypot(o.x - pos.x, o.z - pos.z);
            if (h > 14.0) {
                // Out of range: fly high over the owner.
                want = new Vec3(o.x, Math.max(o.y + 10.0, groundY(pos) + 8.0), o.z);
                cruise = 0.8;
            } else {
                // In range: hold a few blocks out on the near side and settle toward them.
                Vec3 side = new Vec3(pos.x - o.x, 0.0, pos.z - o.z);
                // Directly above the owner there is no direction to normalize, so it falls back to
                // 4 blocks along +x.
                side = side.lengthSqr() < 1e-4 ? new Vec3(4, 0, 0) : side.normalize().scale(4.0);
                want = new Vec3(o.x + side.x, groundY(o.add(side)), o.z + side.z);
                // Cruise is the horizontal distance times 0.05, held between 0.2 and 0.6: 10
                // blocks gives 0.5, 2 blocks gives 0.2.
                cruise = Math.max(0.2, Math.min(0.6, h * 0.05));
            }
        }

        steer(want, cruise);
        Vec3 v = getDeltaMovement();
        // Climbing faster than 0.03 per tick, or moving slower than 0.4 horizontally, is drawn as
        // flapping.
        entityData.set(MODE, (v.y > 0.03 || v.horizontalDistance() < 0.4) ? MODE_FLAP : MODE_GLIDE);

        // Touchdown: the only thing that ends AI flight.
        if (verticalCollisionBelow || onGround() || isInWater()) {
            aiFlying = false;
            setNoGravity(false);
            flight.ground();
            entityData.set(MODE, MODE_GROUND);
            entityData.set(BANK, 0f);
            // Landing keeps 20% of the horizontal speed and clears the call.
            setDeltaMovement(v.multiply(0.2, 0, 0.2));
            callTicks = 0;
        }
    }

    private void startAiFlight(boolean fromGround) {
        aiFlying = true;
        setNoGravity(true);
        // Ground navigation is stopped so it does not fight the flight.
        getNavigation().stop();
        entityData.set(MODE, MODE_FLAP);
        if (fromGround) {
            setDeltaMovement(getDeltaMovement().add(0, 0.7, 0));
            playSound(Dragons.WYVERN_TAKEOFF, 3.0F, 1.0F);
            if (level() instanceof ServerLevel sl) {
                Vfx.at(sl, Vfx.Kind.DRAGON_GUST, position()).size(getBbWidth() * 1.6F).param(0.0).life(26).send();
            }
        }
    }

    /** Toward a point, at a cruise speed; the flier's motion does the rest. */
    private void steer(Vec3 want, double cruise) {
        // Stand off when the goal is a place to stand rather than something in the air.
        boolean landing = cruise < 0.65 && Math.hypot(want.x - getX(), want.z - getZ()) < 16;
        flight.step(this, want, cruise, Double.NaN, Double.NaN, landing);
        // AI flight pitch is kept within plus or minus 40 degrees.
        setXRot((float) Mth.clamp(flight.pitch(), -40.0, 40.0));
        yBodyRot = yHeadRot = getYRot();
        entityData.set(BANK, (float) flight.bank());
    }

    private double groundY(Vec3 p) {
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(p.x), Mth.floor(p.z));
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return isTame() ? WyvernMounts.TAMED : Dragons.WYVERN_SCREECH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 400;
    }

    @Override
    protected float getSoundVolume() {
        return 1.8F;
    }

    @Override
    public float getVoicePitch() {
        return isBaby() ? 1.4F : super.getVoicePitch();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource d) {
        return Dragons.WYVERN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Dragons.WYVERN_DEATH;
    }

    // --- Vanilla death ---

    @Override
    protected void tickDeath() {
        this.deathTime++;
        setNoGravity(false);
        // Only the server removes the body. Clients just count deathTime.
        if (!(level() instanceof ServerLevel sl) || isRemoved()) return;
        // The body holds the death clip, then fades out and is removed.
        if (this.deathTime >= 34) {
            Vfx.at(sl, Vfx.Kind.SOUL_FADE, position().add(0, getBbHeight() * 0.30, 0))
                    .size(getBbWidth() * 0.9F).color(0xCFC2A4).life(24).send();
            remove(RemovalReason.KILLED);
        }
    }

    // --- Animation ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller owns the body's gait and flight; actions play on their own controller.
        controllers.add(new AnimationController<>("base", 3, this::baseAnimation));
        // This controller always returns STOP, so it plays only the anims triggered by name.
        controllers.add(new AnimationController<>("action", 2, test -> PlayState.STOP)
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("screech", RawAnimation.begin().thenPlay("misc.screech"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
    }

    /** Footfall gait at the model walk speed. */
    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY, WALK_BPS, 1.4, 2).plainSpeed();
    private static final float STEP_SIZE = 0.7F;

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        if (onTheWing()) return; // no footfalls in the air
        Footsteps.play(this, STEPS, state, STEP_SIZE);
    }

    private PlayState baseAnimation(AnimationTest<TamedWyvern> test) {
        test.setControllerSpeed(1.0F);
        if (isDeadOrDying()) return test.setAndContinue(DIE);
        // Death comes first, and the takeoff and landing clips win over the flight mode.
        if (ticksSinceTakeoff() < TAKEOFF_TICKS) return test.setAndContinue(TAKEOFF);
        if (ticksSinceLanding() < LAND_TICKS) return test.setAndContinue(LAND);

        return switch (flightMode()) {
            case MODE_FLAP -> test.setAndContinue(FLY);
            case MODE_GLIDE -> test.setAndContinue(GLIDE);
            case MODE_DIVE -> test.setAndContinue(DIVE);
            default -> {
                double dx = getX() - xo;
                double dz = getZ() - zo;
                // Movement per tick times 20 gives blocks per second. Moving 2.016 blocks per
                // second plays the walk at speed 2.0, held between 0.5 and 2.2.
                double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
                if (bps > 0.3) {
                    // Cadence tracks the ground speed.
                    test.setControllerSpeed((float) Mth.clamp(bps / WALK_BPS, 0.5, 2.2));
                    yield test.setAndContinue(WALK);
                }
                yield test.setAndContinue(isInSittingPose() && !isVehicle() ? REST : IDLE);
            }
        };
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** The rider's flight mode and bank, client to server. */
    public record FlightC2S(int entity, int mode, float bank) implements CustomPacketPayload {
        public static final Type<FlightC2S> TYPE = new Type<>(PelvanorTempest.id("wyvern_flight"));
        /**
         * Field order here sets the wire order: entity, mode, bank.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, FlightC2S::entity,
                        ByteBufCodecs.VAR_INT, FlightC2S::mode,
                        ByteBufCodecs.FLOAT, FlightC2S::bank,
                        FlightC2S::new);

        @Override
        public Type<FlightC2S> type() {
            return TYPE;
        }
    }
}
