package com.pelvanor.tempest.entity.angel;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.FlightBodyControl;
import com.pelvanor.tempest.entity.flight.FlightMoveControl;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The shared shell of the angels: the Flight/FlightBodyControl flying rig, melee reach, timed blows and
 * delayed hits, formations around a leader, and a damage path that runs every hit through SpiritualBalance.
 */
public abstract class AngelMob extends Monster implements GeoEntity, Flyer {
    // Synced flight state shared by all angels.
    private static final Flight.Sync FLIGHT = Flight.Sync.of(AngelMob.class);
    private final Flight flight = new Flight(Flyers.of(this), FLIGHT);

    @Override
    public Flight flight() {
        return flight;
    }

    @Override
    public boolean onTheWing() {
        return isAlive() && !onGround();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // This runs from the entity constructor before this class's fields are set, so it may only
        // touch static state such as FLIGHT.
        FLIGHT.define(builder);
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new FlightBodyControl(this, this::onTheWing);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // The client runs flight locally while the server pushes the synced state.
            flight.clientTick(this, false);
        } else {
            flight.sync(this);
        }
    }

    /** Turn the flight heading toward the target. */
    void faceFoe(LivingEntity t) {
        // atan2(-dx, dz) yields yaw in Minecraft's convention, with 0 facing +Z. A target due +X
        // gives -90.
        flight.face((float) Math.toDegrees(Math.atan2(-(t.getX() - getX()), t.getZ() - getZ())));
    }

    /** Ease the yaw toward the horizontal direction of {@code move}, at most the flight's turn rate; skipped
     *  when there is no horizontal direction to read. */
    protected void turnToward(Vec3 move) {
        // Squared horizontal length under 1.0E-6 means under 0.001 per tick. atan2(0,0) would give
        // 0 and snap the yaw to face +Z.
        if (move.x * move.x + move.z * move.z < 1.0E-6) {
            return;
        }
        // approachDegrees moves the yaw at most maxTurn degrees per call.
        setYRot(Mth.approachDegrees(getYRot(), (float) Math.toDegrees(Math.atan2(-move.x, move.z)), (float) flight.spec.maxTurn));
        yBodyRot = getYRot();
    }

    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    protected static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    protected static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    /** The leader's rally animation — only a leader has it in its {@code attack} controller. */
    protected static final RawAnimation COMMAND = RawAnimation.begin().thenPlay("misc.command");

    /**
     * 24000 ticks per in-game day.
     */
    public static final long SEVEN_DAYS = 24000L * 7;

    /** "Not stamped yet" for {@link #bornAt}; stamped by {@link #finalizeSpawn} or on the next server step. */
    private static final long UNBORN = Long.MIN_VALUE;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private @Nullable Blow blow;
    private int blowAge, cooldown;

    /** The game time this mob was born at; drives the departure after {@link #SEVEN_DAYS}. */
    private long bornAt = UNBORN;

    /** The point a leader drifts around. Set at finalizeSpawn, or on the first server step if missing. */
    private @Nullable Vec3 home;

    /** The leader this angel follows and its place in the formation. Set by {@link #follow}. */
    private @Nullable UUID leaderId;
    private int slot;

    /** Ticks of movement, for the wing sound every 26. */
    private int wingTicks;

    /** Whether the arrival light is still to be played. */
    private boolean descending;

    protected AngelMob(EntityType<? extends AngelMob> type, Level level) {
        super(type, level);
        // flight is already set here, because field initialisers run before the constructor body.
        this.moveControl = new FlightMoveControl(this, flight, () -> false);
        this.setNoGravity(true);
        this.xpReward = 10;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    /** The appearance key of this kind. */
    public abstract String look();

    /** True for the leader of a host. */
    public boolean leads() {
        return false;
    }

    /** Tie this angel to its leader. {@code slot} is its place in the formation. */
    public void follow(AngelMob leader, int slot) {
        this.leaderId = leader.getUUID();
        this.slot = slot;
    }

    /** The living leader this angel follows, or null if it has none or is not on the server. */
    public @Nullable AngelMob leader() {
        if (leaderId == null || !(level() instanceof ServerLevel level)) {
            return null;
        }
        Entity e = level.getEntity(leaderId);
        return e instanceof AngelMob a && a.isAlive() ? a : null;
    }

    /** The living angels within 48 blocks that follow this one. */
    public List<AngelMob> host() {
        UUID me = getUUID();
        // The 48-block search box is a cube, not a sphere.
        return level().getEntitiesOfClass(AngelMob.class, getBoundingBox().inflate(48.0),
                a -> a != this && a.isAlive() && me.equals(a.leaderId));
    }

    /** The formation point around a leader — behind it, alternating sides and stepping out with rank so the
     *  group fans instead of stacking. */
    public Vec3 placeIn(AngelMob leader) {
        // Slots pair up by rank. Slot 0 is rank 1 at side +2.4, back 1.8, up 0.5. Slot 1 is the
        // mirror at side -2.4. Slot 2 is rank 2 at side +4.8, back 3.6, up 1.0.
        int rank = slot / 2 + 1;
        double side = (slot % 2 == 0 ? 1 : -1) * 2.4 * rank;
        double back = 1.8 * rank;
        double up = 0.5 * rank;
        Vec3 fwd = Vec3.directionFromRotation(0, leader.yBodyRot);
        // This is fwd turned a quarter in the horizontal plane. With yaw 0, fwd is (0,0,1) and
        // left is (1,0,0).
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
        return leader.position().add(fwd.scale(-back)).add(left.scale(side)).add(0, up, 0);
    }

    /** Spawn {@code angels} followers at their formation points around this leader, sharing its target. */
    public void callHost(ServerLevel level, int angels) {
        for (int i = 0; i < angels; i++) {
            Angel a = Angels.ANGEL.create(level, EntitySpawnReason.REINFORCEMENT);
            // A failed create skips that follower, so fewer than angels may arrive.
            if (a == null) {
                continue;
            }
            // The slot has to be set before placeIn, which reads it.
            a.follow(this, i);
            Vec3 p = a.placeIn(this);
            a.snapTo(p.x, p.y, p.z, getYRot(), 0);
            // Formation point blocked: fall back to the leader's own position.
            if (!level.noCollision(a)) {
                a.snapTo(getX(), getY(), getZ(), getYRot(), 0);
            }
            // finalizeSpawn must follow snapTo, since it records home from the current position.
            // REINFORCEMENT also arms the arrival light.
            a.finalizeSpawn(level, level.getCurrentDifficultyAt(a.blockPosition()), EntitySpawnReason.REINFORCEMENT, null);
            if (getTarget() != null) {
                a.setTarget(getTarget());
            }
            level.addFreshEntity(a);
        }
    }

    /** A leader taking a new target while free plays its command animation and hands the target to every
     *  follower that has none. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The old target is read before super replaces it, so a repeat of the same target does not
        // rally again.
        LivingEntity was = getTarget();
        super.setTarget(target);
        // No rally while this mob is busy, so a swing is not cut by the command animation.
        // Followers normally do not lead, so their setTarget calls do not cascade.
        if (target != null && target != was && leads() && level() instanceof ServerLevel && !busy()) {
            List<AngelMob> host = host();
            if (!host.isEmpty()) {
                triggerAnim("attack", "command");
                for (AngelMob a : host) {
                    // A follower that already has a target keeps it.
                    if (a.getTarget() == null) {
                        a.setTarget(target);
                    }
                }
            }
        }
    }

    /** Natural spawns are lifted into the air; every spawn stamps its birth time and home, and natural,
     *  item-used and reinforcement spawns play the arrival light. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        // Take the highest free spot from 10–16 blocks up down to 3 blocks up.
        if (reason == EntitySpawnReason.NATURAL) {
            // up is 10..16. The first clear box stepping down to 3 is taken; if none is clear, the
            // mob stays where it spawned.
            double up = 10 + random.nextInt(7);
            for (double k = up; k >= 3; k--) {
                if (level.noCollision(this, getBoundingBox().move(0, k, 0))) {
                    setPos(getX(), getY() + k, getZ());
                    break;
                }
            }
        }
        this.bornAt = level.getLevel().getGameTime();
        // home is taken after the lift, so a natural spawn drifts around its raised point.
        this.home = position();
        if (reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.SPAWN_ITEM_USE
                || reason == EntitySpawnReason.REINFORCEMENT) {
            this.descending = true;
        }
        return out;
    }

    /** A point to fly to while idle; dropped on arrival or once fighting. */
    private @Nullable Vec3 flyTo;
    private double flySpeed = 0.5;

    public void flyTo(Vec3 to, double speed) {
        this.flyTo = to;
        this.flySpeed = speed;
    }

    /** The arrival light. */
    public void descend(ServerLevel level) {
        Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, position())
                .entity(this).size(getBbHeight()).param(0).life(30).send();
    }

    /** Leave in a flash of light with the death sound. */
    public void depart() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, position())
                .entity(this).size(getBbHeight()).param(1).life(30).send();
        playSound(Angels.ANGEL_DEATH, 1.2F, 1.2F);
        discard();
    }

    public long bornAt() {
        return bornAt;
    }

    public void setBornAt(long t) {
        this.bornAt = t;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putLong("BornAt", bornAt);
        if (leaderId != null) {
            out.putString("Leader", leaderId.toString());
        }
        out.putInt("Slot", slot);
        if (home != null) {
            out.putDouble("HomeX", home.x);
            out.putDouble("HomeY", home.y);
            out.putDouble("HomeZ", home.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // A missing BornAt gives UNBORN, which is restamped on the next server step. The seven
        // days then count from load.
        bornAt = in.getLongOr("BornAt", UNBORN);
        String l = in.getStringOr("Leader", "");
        try {
            // An empty or malformed leader string leaves the angel without a leader.
            leaderId = l.isEmpty() ? null : UUID.fromString(l);
        } catch (IllegalArgumentException e) {
            leaderId = null;
        }
        slot = in.getIntOr("Slot", 0);
        // HomeY alone decides whether a home exists. A null home is reset to the current position
        // on the next server step.
        double hy = in.getDoubleOr("HomeY", Double.NaN);
        home = Double.isNaN(hy) ? null
                : new Vec3(in.getDoubleOr("HomeX", 0), hy, in.getDoubleOr("HomeZ", 0));
    }

    // ---- attacks ----

    /**
     * A committed attack. {@code length} is its duration in ticks; {@code impact} the tick its effect fires.
     */
    protected record Blow(String anim, int length, int impact) {}

    /** A delayed hit: due at tick {@code at}, it lands only if the target's box still holds {@code hitAt}. */
    private record Pending(LivingEntity target, int at, float damage, Vec3 hitAt) {}

    private final List<Pending> pending = new ArrayList<>();


    public boolean attacking() {
        return blow != null;
    }

    public boolean busy() {
        return attacking() || isDeadOrDying();
    }

    public boolean readyToAttack() {
        return !busy() && cooldown <= 0;
    }

    /** Start a blow: trigger its animation, stop navigating and announce it through Tells. */
    protected void begin(Blow b) {
        this.blow = b;
        this.blowAge = 0;
        triggerAnim("attack", b.anim());
        getNavigation().stop();
        Tells.begin(this, b.anim(), b.impact());
    }

    /** The move names, for test hooks. */
    public abstract String[] moves();

    /** Throw one named move at once, for tests. */
    public abstract void testMove(String move, LivingEntity target);

    /** Whether the target is within melee reach: Reach's measure if it applies to this mob, otherwise both
     *  half-widths plus {@code reach} and a share of this mob's height, against the target's centre. */
    public boolean inReach(LivingEntity target, double reach) {
        if (Reach.measuredMelee(this)) {
            return Reach.inReach(this, target);
        }
        double r = getBbWidth() / 2 + target.getBbWidth() / 2 + reach;
        // Distance runs from this mob's feet to the target's box centre. For widths 0.6 and 0.6,
        // reach 1.6 and height 1.8: r = 2.2, plus 0.72 = 2.92, compared squared.
        return distanceToSqr(target.getBoundingBox().getCenter()) <= (r + getBbHeight() * 0.4) * (r + getBbHeight() * 0.4);
    }

    /** Start an attack on the target. */
    public abstract void startAttack(LivingEntity target);

    /**
     * Try a move besides the melee swing; true if one was started. {@code distance} is to the target.
     */
    protected abstract boolean farAttack(LivingEntity target, double distance);

    /** Fire {@code blow} at {@code target} as it stands now (null if there is none). */
    protected abstract void impact(Blow blow, @Nullable LivingEntity target);

    protected int attackInterval() {
        return 12;
    }

    protected double reach() {
        return 1.6;
    }

    // ---- damage: through SpiritualBalance ----

    /**
     * Strike through Guard, scaled by SpiritualBalance; angels are never struck.
     */
    protected boolean holyStrike(ServerLevel level, LivingEntity target, float damage, boolean magic,
                                 @Nullable Consumer<LivingEntity> onLand) {
        if (SpiritualBalance.angel(target)) {
            return false;
        }
        DamageSource src = magic ? damageSources().indirectMagic(this, this) : damageSources().mobAttack(this);
        return Guard.strike(this, target, src, damage * SpiritualBalance.outgoing(this, target), onLand);
    }

    /** Whether a mob hurt this one within the last {@code ticks}. */
    protected boolean hurtWithin(int ticks) {
        return getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() <= ticks;
    }

    /** Ticks since the current blow began, or 0 without one. */
    protected int blowAge() {
        return blow == null ? 0 : blowAge;
    }

    protected @Nullable Blow blow() {
        return blow;
    }

    /** Hurt the target directly, scaled by SpiritualBalance; angels are never hurt. */
    public boolean holyHit(ServerLevel level, LivingEntity target, float damage, boolean magic) {
        if (SpiritualBalance.angel(target)) {
            return false;
        }
        DamageSource src = magic ? damageSources().indirectMagic(this, this) : damageSources().mobAttack(this);
        return target.hurtServer(level, src, damage * SpiritualBalance.outgoing(this, target));
    }

    /**
     * Schedule a hit {@code delay} ticks on (at least one), aimed at {@code hitAt}.
     */
    protected void later(LivingEntity target, int delay, float damage, Vec3 hitAt) {
        // A delay of 0 or less becomes 1, so a hit is never due at the tick it was scheduled.
        pending.add(new Pending(target, tickCount + Math.max(1, delay), damage, hitAt));
    }

    /** Foes within {@code radius} (plus their half-width) and {@code halfAngle} degrees of the body's heading;
     *  ones closer than 0.4 count regardless of angle. */
    protected List<LivingEntity> inFront(ServerLevel level, double radius, double halfAngle) {
        Vec3 look = Vec3.directionFromRotation(0, yBodyRot);
        List<LivingEntity> out = new ArrayList<>();
        // The search box is radius wide and only 2 tall either way; the checks below then narrow
        // it.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius, 2, radius), this::foe)) {
            // Height is dropped, so foes above or below count by horizontal distance alone.
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            double d = to.length();
            if (d > radius + e.getBbWidth() / 2) {
                continue;
            }
            // The clamp keeps acos off rounding just past ±1. Under 0.4 the direction is
            // unreliable, so the angle is not tested.
            if (d > 0.4 && Math.toDegrees(Math.acos(Mth.clamp(to.normalize().dot(look), -1, 1))) > halfAngle) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    protected boolean foe(LivingEntity e) {
        return e != this && e.isAlive() && !SpiritualBalance.angel(e)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /**
     * Approximate position of the right hand: ahead of and to the right of the body, at about three quarters
     * of its height.
     */
    protected Vec3 hand() {
        Vec3 fwd = Vec3.directionFromRotation(0, yBodyRot);
        // This is the opposite of the left vector in placeIn.
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        return position().add(fwd.scale(0.6)).add(right.scale(0.35)).add(0, getBbHeight() * 0.72, 0);
    }

    // ---- shared life behaviour ----

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Every incoming hit is scaled first. getEntity() is null for damage with no attacker and
        // is handed on as is.
        return super.hurtServer(level, source, amount * SpiritualBalance.factor(source.getEntity(), this));
    }

    /** Every hit plays the hurt animation on its own controller, even during a swing. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // The killing blow plays no hurt animation; the base controller switches to DIE.
        if (isAlive()) {
            triggerAnim("hurt", "hurt");
        }
    }

    // No fall damage.

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    // Falls are not tracked.

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    // No step sounds: these fly.

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {}

    /** Ticks the death runs before the body is removed. */
    protected int deathTicks() {
        return 26;
    }

    /** At the end of the death the body goes in a flash of light. */
    @Override
    protected void tickDeath() {
        // deathTime rises on both sides for the death animation, but only the server removes the
        // body.
        deathTime++;
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        // This replaces the vanilla end of death with a light after deathTicks(), 26 by default.
        if (deathTime >= deathTicks()) {
            Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, position())
                    .entity(this).size(getBbHeight()).param(2).life(36).send();
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // A blow advances only while this mob is not dying, and the cooldown counts down only when
        // no blow runs, so the interval starts when a blow ends. An impact tick must lie in
        // 1..length to fire at all: blowAge is already 1 at the first check.
        if (blow != null && !isDeadOrDying()) {
            blowAge++;
            if (blowAge == blow.impact()) {
                // Fires even with no target left.
                impact(blow, getTarget());
            }
            if (blowAge >= blow.length()) {
                blow = null;
                // The next attack waits attackInterval() ticks after the blow's last tick: 12 by
                // default.
                cooldown = attackInterval();
            }
        } else if (cooldown > 0) {
            cooldown--;
        }

        // Due hits land if the target is still at the point; otherwise the light strikes empty ground.
        if (!pending.isEmpty()) {
            // Due hits are settled before the isAlive return below, so a dead angel still empties
            // its queue, each hit turning into a light on empty ground. The target's box is
            // widened by 1.2 on every side before testing the aimed point.
            pending.removeIf(p -> {
                if (tickCount < p.at()) {
                    return false;
                }
                if (!isAlive() || !p.target().isAlive() || !p.target().getBoundingBox().inflate(1.2).contains(p.hitAt())) {
                    lightHit(level, null, p.hitAt());
                } else if (holyHit(level, p.target(), p.damage(), true)) {
                    lightHit(level, p.target());
                }
                return true;
            });
        }

        if (!isAlive()) {
            return;
        }

        // Play the arrival light once, a couple of ticks after spawning.
        if (descending && tickCount >= 2) {
            descending = false;
            descend(level);
        }

        // Fly toward flyTo while idle; drop it on arrival or once targeting or busy.
        if (flyTo != null) {
            // Arrival is within 0.6 blocks. A target or a blow cancels the trip for good.
            if (getTarget() != null || busy() || position().distanceTo(flyTo) < 0.6) {
                flyTo = null;
            } else {
                getMoveControl().setWantedPosition(flyTo.x, flyTo.y, flyTo.z, flySpeed);
            }
        }

        // A follower without a target takes up its leader's.
        if (tickCount % 10 == 0 && getTarget() == null && !leads()) {
            AngelMob l = leader();
            if (l != null && l.getTarget() != null && l.getTarget().isAlive()) {
                setTarget(l.getTarget());
            }
        }

        // Wing sound every 26 ticks of movement.
        Vec3 v = getDeltaMovement();
        // 0.004 squared is about 0.063 blocks per tick. wingTicks counts only moving ticks,
        // because of the short-circuit.
        if (v.lengthSqr() > 0.004 && ++wingTicks % 26 == 0) {
            playSound(Angels.ANGEL_WINGS, 0.7F, 0.85F + 0.1F * random.nextFloat());
        }

        // This stamp must stay above the departure check, or gameTime minus Long.MIN_VALUE would
        // overflow in that subtraction.
        if (bornAt == UNBORN) {
            this.bornAt = level.getGameTime();
        }
        if (home == null) {
            this.home = position();
        }
        // An untargeted, non-persistent angel departs after seven days.
        if (getTarget() == null && !isPersistenceRequired()) {
            // SEVEN_DAYS is 168000 ticks. Persistent angels and angels holding a target stay.
            if (level.getGameTime() - bornAt > SEVEN_DAYS) {
                depart();
            }
        }
    }

    // ---- light hits ----

    /** A light hit on the target's body; nothing without a target. */
    protected void lightHit(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            // A 1.8-tall target is struck about 0.99 above its feet.
            lightHit(level, target, target.position().add(0, target.getBbHeight() * 0.55, 0));
        }
    }

    /** The light effect and sound at a point, bound to the target if there is one. */
    protected void lightHit(ServerLevel level, @Nullable LivingEntity target, Vec3 at) {
        Vfx.Cue c = Vfx.at(level, Vfx.Kind.ANGEL_SPEAR, at).param(1).size(1).life(12);
        if (target != null) {
            c.entity(target);
        }
        c.send();
        level.playSound(null, at.x, at.y, at.z, Angels.LIGHT_HIT, getSoundSource(),
                1.0F, 0.9F + 0.2F * random.nextFloat());
    }

    // ---- presence ----

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Angels.ANGEL_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return Angels.ANGEL_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return Angels.ANGEL_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 300;
    }

    // ---- animation controllers ----

    /** Each kind registers its attack animations on the controller. */
    protected abstract void attackAnims(AnimationController<AngelMob> controller);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 5, this::baseAnimation));
        // Returning STOP means this controller plays only triggered animations.
        AnimationController<AngelMob> attack = new AnimationController<>("attack", 2, test -> PlayState.STOP);
        attackAnims(attack);
        // Without this registration, the triggerAnim("attack", "command") in setTarget has nothing
        // to play.
        if (leads()) {
            attack.triggerableAnim("command", COMMAND);
        }
        controllers.add(attack);
        // Triggered per hurt by actuallyHurt, so even a swing still playing shows the hit.
        controllers.add(new AnimationController<AngelMob>("hurt", 0, test -> PlayState.STOP).triggerableAnim("hurt", HURT));
    }

    /** Death while dying, the fly animation while moving, idle otherwise. */
    protected PlayState baseAnimation(AnimationTest<AngelMob> test) {
        test.setControllerSpeed(1.0f);
        if (isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        // Displacement since last tick times 20 gives blocks per second. 0.05 per tick is 1.0,
        // above 0.8, so FLY plays.
        Vec3 v = new Vec3(getX() - xo, getY() - yo, getZ() - zo);
        return test.setAndContinue(v.length() * 20 > 0.8 ? FLY : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- goals ----

    @Override
    protected void registerGoals() {
        // Fight and KeepPlace both take MOVE. Fight's priority of 1 wins once a target exists.
        goalSelector.addGoal(1, new Fight(this));
        goalSelector.addGoal(3, new KeepPlace(this));
        goalSelector.addGoal(5, new Drift(this));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 16.0F));
        // Strike back and alert the other angels.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers(AngelMob.class));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Also hunt daemons.
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                (e, level) -> SpiritualBalance.daemon(e)));
    }

    /**
     * Fights from the air: attacks when ready and in reach or when a far move fires, otherwise closes on a
     * point just off the target, or paths toward it when far or out of sight.
     */
    static final class Fight extends Goal {
        private final AngelMob mob;
        private int repath;

        Fight(AngelMob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = mob.getTarget();
            // Creative and spectator players are dropped, matching foe().
            return t != null && t.isAlive() && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            mob.setAggressive(true);
        }

        @Override
        public void stop() {
            mob.getNavigation().stop();
            mob.setAggressive(false);
        }

        @Override
        public void tick() {
            LivingEntity t = mob.getTarget();
            if (t == null) {
                return;
            }
            mob.getLookControl().setLookAt(t, 30, 30);

            // While a move plays, hold position and face the target, unless the move steers the body itself.
            if (mob.busy()) {
                if (!mob.steering()) {
                    mob.faceFoe(t);
                    // The current position at speed 0.2 holds the mob in place instead of letting
                    // it keep its drift.
                    mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.2);
                }
                return;
            }

            double d = mob.distanceTo(t);
            boolean sees = mob.hasLineOfSight(t);
            // Melee is tried before any far move.
            if (sees && mob.readyToAttack() && mob.inReach(t, mob.reach())) {
                mob.startAttack(t);
                return;
            }
            if (sees && mob.readyToAttack() && mob.farAttack(t, d)) {
                return;
            }

            // Close on a point just off the target on this mob's side, facing it once near.
            if (d < 14 && sees) {
                Vec3 to = t.position().add(0, Math.max(0.6, t.getBbHeight() * 0.5), 0);
                Vec3 off = mob.position().subtract(to);
                Vec3 flat = new Vec3(off.x, 0, off.z);
                // The stand-off is reach() * 0.6 on this mob's side: 0.96 by default. Straight
                // overhead there is no side, so it aims at the point itself.
                Vec3 at = to.add(flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize().scale(mob.reach() * 0.6));
                if (mob.position().distanceTo(at) < 4) {
                    mob.faceFoe(t);
                }
                mob.getMoveControl().setWantedPosition(at.x, at.y, at.z, 1.0);
            } else if (--repath <= 0) {
                repath = 10;
                mob.getNavigation().moveTo(t, 1.0);
            }
        }
    }

    /** True if this mob's moves steer the body themselves, so Fight neither faces nor holds it while busy. */
    protected boolean steering() {
        return false;
    }

    /**
     * A follower without a target flies to its formation point around its leader.
     */
    static final class KeepPlace extends Goal {
        private final AngelMob mob;

        KeepPlace(AngelMob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return mob.getTarget() == null && !mob.leads() && mob.leader() != null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            AngelMob l = mob.leader();
            if (l == null) {
                return;
            }
            Vec3 p = mob.placeIn(l);
            double d = mob.position().distanceTo(p);
            // A follower more than 24 blocks from its place is teleported there.
            if (d > 24) { // too far behind: snap into place
                mob.snapTo(p.x, p.y, p.z, l.getYRot(), 0);
                return;
            }
            // Near its place, a follower faces where its leader faces.
            if (d < 2) {
                mob.flight.face(l.getYRot());
            }
            // Speed grows with the gap: d 2 gives 0.65, and from about 5.67 it stays at 1.2.
            mob.getMoveControl().setWantedPosition(p.x, p.y, p.z, Math.min(1.2, 0.35 + d * 0.15));
        }
    }

    /** An idle leader now and then drifts to a random point around its home. */
    static final class Drift extends Goal {
        private final AngelMob mob;
        private int wait = 100;

        Drift(AngelMob mob) {
            this.mob = mob;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (!mob.leads() || mob.getTarget() != null || mob.home == null) {
                return false;
            }
            // The countdown pauses while a trip is under way.
            if (mob.flyTo != null) { // already flying somewhere: no countdown
                return false;
            }
            // The first drift comes after 100 polls, later ones after 240..479.
            if (--wait > 0) {
                return false;
            }
            wait = 240 + mob.getRandom().nextInt(240);
            return true;
        }

        @Override
        public void start() {
            Vec3 h = mob.home;
            if (h == null) {
                return;
            }
            double a = mob.getRandom().nextDouble() * Math.PI * 2;
            // The destination is 4..16 out and -1..+2 in height around home.
            double r = 4 + mob.getRandom().nextDouble() * 12;
            Vec3 to = h.add(Math.cos(a) * r, mob.getRandom().nextDouble() * 3 - 1, Math.sin(a) * r);
            // A blocked destination means no trip this round; wait has already been reset.
            if (mob.level().noCollision(mob, mob.getBoundingBox().move(to.subtract(mob.position())))) {
                mob.flyTo(to, 0.35);
            }
        }

        @Override
        public boolean canContinueToUse() {
            return false; // one-shot: start only sets the destination
        }
    }

    // ---- queries ----

    /** Entities of {@code type} within {@code r} of {@code at}. */
    static <T extends Entity> List<T> near(ServerLevel level, Class<T> type, Vec3 at, double r) {
        // The box is a cube of half-side r, so its corners reach beyond r.
        return level.getEntitiesOfClass(type, new AABB(at, at).inflate(r));
    }
}
