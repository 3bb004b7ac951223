/*
 * Base for hostile daemon mobs that walk or fly, fight through one timed move at a time, fire
 * tracked bolts, and can hide inside another mob for a while. On the server, aiStep drives
 * everything in a fixed order: it advances the running move, ticks cooldown, bolts and the motion
 * drive, steers flight, heals, and then steps possession. The Fight goal chooses moves through the
 * subclass's choose, and begin starts them. Possession runs as possessInto, then the possess
 * move's impact through possessionImpact, then possessionStep each tick, then emerge. Synced look,
 * flying and hidden flags feed the three GeckoLib animation controllers on the client.
 */
package com.pelvanor.tempest.entity.daemon;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.entity.MoveDrive;
import com.pelvanor.tempest.entity.angel.SpiritualBalance;
import com.pelvanor.tempest.entity.beast.dragon.Dragons;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.FlightBodyControl;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.music.TempestMusic;
import com.pelvanor.tempest.skill.SkillBurn;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class DaemonMob extends Monster implements GeoEntity, Flyer {
    /**
     * Synced index into looks(). It is saved by name rather than by index.
     */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(DaemonMob.class, EntityDataSerializers.INT);

    // ── flight ──
    private static final Flight.Sync FLIGHT_SYNC = Flight.Sync.of(DaemonMob.class);
    /**
     * Each body gets its own Flight state, but all bodies share the synced-data accessors in
     * FLIGHT_SYNC.
     */
    private final Flight flight = new Flight(Flyers.of(this), DaemonMob.FLIGHT_SYNC);

    @Override
    public Flight flight() {
        return this.flight;
    }

    @Override
    public boolean onTheWing() {
        // The flying flag can stay set while the body touches the ground. Only airborne flight
        // counts here, and FlightBodyControl reads this through the supplier it is given.
        return this.flying() && !this.onGround();
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new FlightBodyControl(this, this::onTheWing);
    }

    @Override
    public void tick() {
        // Steering happens in aiStep's flightStep. This tick only lets the client side of Flight
        // advance, or, on the server, resets flight state while grounded and pushes it to the
        // synced data.
        super.tick();
        if (this.level().isClientSide()) {
            this.flight.clientTick(this, false);
            return;
        }
        if (!this.flying()) {
            this.flight.ground();
        }
        this.flight.sync(this);
    }

    /**
     * Synced so that the client's base animation controller can choose the fly loop.
     */
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.defineId(DaemonMob.class, EntityDataSerializers.BOOLEAN);
    // inside a host: invisible, can't be hit or shoved
    private static final EntityDataAccessor<Boolean> HIDDEN =
            SynchedEntityData.defineId(DaemonMob.class, EntityDataSerializers.BOOLEAN);

    protected static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    protected static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    protected static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    protected static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");
    protected static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");

    /** The element lineage look names. */
    public static final String[] LINEAGES = {"rouge", "blanc", "noir", "vert", "jaune", "violet", "bleu"};
    /** Tint per lineage, index-aligned with {@link #LINEAGES}. */
    private static final int[] LINEAGE_RGB = {0xD8283A, 0xEDE6DC, 0x5A3A7A, 0x34B070, 0xE8B634, 0x9A4AE0, 0x3A78E8};
    /** Grey — the tint of looks outside the lineages. */
    public static final int COLOURLESS_RGB = 0x9A8CB0;

    /** A combat move: which clip plays, its length and the tick the effect lands. */
    protected record Move(String anim, int length, int impact) {}

    /**
     * One GeckoLib cache per entity, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ── the move controller, server side ──
    private @Nullable Move move;
    /**
     * Ticks since begin. aiStep compares it with the move's impact tick and its length.
     */
    private int moveAge;
    /**
     * Ticks to wait after a move ends. It is counted down only while no move runs, and ready()
     * needs it at zero or below.
     */
    private int cooldown;
    /**
     * Starts at 200, above the 60-tick threshold, so a fresh body regenerates without first
     * waiting.
     */
    private int sinceHurt = 200;
    /**
     * Reset to zero by takeOff. flightStep uses it to delay landing checks.
     */
    private int airTicks;
    /**
     * Reset to zero by land. It gates how soon the body may take off again.
     */
    private int groundTicks;
    /**
     * Bolts still in flight. aiStep ticks each one and drops those that have landed.
     */
    private final List<Bolt> bolts = new ArrayList<>();
    protected final MoveDrive drive = new MoveDrive();
    /**
     * Length of a stay inside a host, in ticks. It is also the length of the host's buffs and of
     * the aura effect.
     */
    public static final int POSSESS_TICKS = 300;
    /**
     * Search inflation, in blocks, for findHost's box query.
     */
    public static final double POSSESS_RANGE = 10.0;

    protected DaemonMob(EntityType<? extends DaemonMob> type, Level level) {
        super(type, level);
    }

    /** All looks in this body's family. */
    protected abstract String[] looks();

    public int lookId() {
        // The clamp keeps a stale or out-of-range stored index inside the array. For example, a
        // stored 9 with four looks reads as 3.
        return Mth.clamp(this.entityData.get(LOOK), 0, this.looks().length - 1);
    }

    public String look() {
        return this.looks()[this.lookId()];
    }

    /**
     * Linear search by name. An unknown name leaves the current index untouched, and if names
     * repeat, the last match wins.
     */
    public void setLook(String name) {
        String[] all = this.looks();
        for (int i = 0; i < all.length; i++) {
            if (all[i].equals(name)) {
                this.entityData.set(LOOK, i);
            }
        }
    }

    /** The element look's tint — or {@link #COLOURLESS_RGB} for looks outside the lineages. */
    public int lineageRgb() {
        // Maps the look name to its tint through the aligned arrays. For example, "vert" is at
        // index 3, so it returns the fourth tint.
        String l = this.look();
        for (int i = 0; i < LINEAGES.length; i++) {
            if (LINEAGES[i].equals(l)) {
                return LINEAGE_RGB[i];
            }
        }
        return COLOURLESS_RGB;
    }

    /** Element-coloured (not colourless). */
    public boolean hasLineage() {
        // Works because no entry of LINEAGE_RGB equals COLOURLESS_RGB.
        return this.lineageRgb() != COLOURLESS_RGB;
    }

    /** The lineage named by a domain biome's path, or null. */
    protected static @Nullable String domainLineage(ServerLevelAccessor level, BlockPos at) {
        var biome = level.getBiome(at);
        // A biome with no key gives an empty path, which matches no "daemon_" name, so the method
        // returns null.
        String path = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        for (String l : LINEAGES) {
            // For example, a biome path "daemon_noir" returns "noir".
            if (path.equals("daemon_" + l)) {
                return l;
            }
        }
        return null;
    }

    /** This body's look for a spawn at the given position. */
    protected abstract String pickLook(ServerLevelAccessor level, BlockPos at);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are the first look, grounded and not hidden.
        builder.define(LOOK, 0);
        builder.define(FLYING, false);
        builder.define(HIDDEN, false);
        FLIGHT_SYNC.define(builder);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saving the name rather than the index keeps saves readable if the order of looks()
        // changes.
        output.putString("Look", this.look());
        output.putBoolean("Flying", this.flying());
        // The host is saved only once the body is actually inside it. A possession that is still
        // playing its move is not persisted.
        if (this.hostId != null && this.hidden()) {
            output.putString("Host", this.hostId.toString());
            output.putInt("HostTicks", this.hostTicks);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing or unknown name falls back to, or keeps, a valid look.
        this.setLook(input.getStringOr("Look", this.looks()[0]));
        this.setFlying(input.getBooleanOr("Flying", false));
        // Restoring hostId and hidden is enough here. possessionStep re-stamps the host's tags and
        // the aura once the host is found again.
        input.getString("Host").ifPresent(s -> {
            // a malformed uuid in the save must not break loading
            try {
                this.hostId = UUID.fromString(s);
                this.hostTicks = input.getIntOr("HostTicks", 0);
                this.setHidden(true);
            } catch (IllegalArgumentException e) {
                this.hostId = null;
            }
        });
    }

    /** Pick a look for the spawn position. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // The look is picked from the spawn position before the superclass finishes spawning.
        this.setLook(this.pickLook(level, this.blockPosition()));
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    public boolean flying() {
        return this.entityData.get(FLYING);
    }

    public void setFlying(boolean on) {
        // Gravity is off for as long as the flying flag is set, and flightStep supplies all
        // vertical motion.
        this.entityData.set(FLYING, on);
        this.setNoGravity(on);
        if (on) {
            // Ground navigation paths are meaningless in the air, so any current path is dropped.
            this.getNavigation().stop();
        }
    }

    public void takeOff() {
        // Already flying: no second kick or sound.
        if (this.flying()) {
            return;
        }
        this.setFlying(true);
        this.airTicks = 0;
        // An upward kick of 0.45 blocks per tick gets the body off the ground before flight
        // steering takes over.
        this.setDeltaMovement(this.getDeltaMovement().add(0.0, 0.45, 0.0));
        this.playSound(wingSound(), 1.2f, this.wingPitch());
    }

    /**
     * Clears flying, which also turns gravity back on through setFlying, and restarts the ground
     * counter that gates the next take-off.
     */
    public void land() {
        if (!this.flying()) {
            return;
        }
        this.setFlying(false);
        this.groundTicks = 0;
    }

    protected abstract double flySpeed();

    protected abstract double hoverHeight();

    protected boolean prefersAir() {
        return false;
    }

    protected SoundEvent wingSound() {
        return Dragons.DRAGON_WINGS;
    }

    protected float wingPitch() {
        return 1.0f;
    }

    /**
     * Server-side flight logic, called from aiStep while alive. The grounded branch only decides
     * whether to take off. The airborne branch picks a goal point, hands it to Flight or the dive,
     * clamps pitch, and decides when to land.
     */
    private void flightStep(ServerLevel level) {
        LivingEntity t = this.getTarget();
        boolean hasFoe = t != null && t.isAlive();
        if (!this.flying()) {
            this.groundTicks++;
            // No take-off while a move runs, while inside a host, or with AI disabled.
            if (this.busy() || this.hidden() || this.isNoAi()) {
                return;
            }
            boolean want = false;
            if (hasFoe) {
                // Takes off when the foe is more than 3.5 blocks higher, for example a foe 4
                // blocks up. It also takes off after 30 grounded ticks with navigation finished
                // but the foe more than 6 blocks away, or at a 1-in-80 chance per tick for
                // air-preferring bodies after 60 grounded ticks.
                double up = t.getY() - this.getY();
                want = up > 3.5
                        || (this.groundTicks > 30 && this.getNavigation().isDone()
                            && this.distanceTo(t) > 6.0f && !this.getNavigation().isInProgress())
                        || (this.prefersAir() && this.groundTicks > 60 && this.random.nextInt(80) == 0);
            } else if (this.prefersAir() && this.groundTicks > 200 && this.random.nextInt(400) == 0) {
                // With no foe, only air-preferring bodies take off, at a 1-in-400 chance per tick
                // after 200 grounded ticks.
                want = true;
            }
            if (want) {
                this.takeOff();
            }
            return;
        }
        this.airTicks++;
        double speed = this.flySpeed();
        Vec3 want;
        if (hasFoe) {
            // During a move, or when closing for melee, the aim is just above the target's feet.
            // Otherwise it is hoverHeight above them.
            double h = (this.busy() || this.inMeleeMood()) ? 0.2 : this.hoverHeight();
            Vec3 at = t.position().add(0.0, h, 0.0);
            // The horizontal offset from the aim point to this body. It is used for both distance
            // and direction.
            Vec3 off = this.position().subtract(at).multiply(1.0, 0.0, 1.0);
            double d = off.length();
            double keep = this.inMeleeMood() ? 0.0 : this.standOff();
            // On the ring means within keep + 1.5 blocks horizontally but not exactly overhead.
            // With keep 0 for melee, that is any distance up to 1.5.
            boolean onRing = d <= keep + 1.5 && d >= 0.001;
            if (onRing && !this.flight.spec.hover) {
                // circle around the target on the ring instead of closing straight in
                double a = Math.atan2(off.z, off.x) + 0.6;
                want = at.add(Math.cos(a) * Math.max(keep, 4.0), 0.0, Math.sin(a) * Math.max(keep, 4.0));
            } else {
                // Off the ring, the aim is the point at the keep distance from the target along
                // the current bearing, or the target point itself when directly overhead. On the
                // ring, hover bodies hold their horizontal position and close half the height gap.
                want = !onRing
                        ? at.add(d < 0.001 ? Vec3.ZERO : off.normalize().scale(keep))
                        : this.position().add(0.0, (at.y - this.getY()) * 0.5, 0.0);
            }
            if (onRing && this.flight.spec.hover) {
                // Hovering bodies turn to face the target while holding station. The atan2 of
                // minus dx and dz gives the yaw toward the target in Minecraft's yaw convention.
                this.flight.face((float) Math.toDegrees(Math.atan2(-(t.getX() - this.getX()), t.getZ() - this.getZ())));
            }
            this.getLookControl().setLookAt(t, 30.0f, 30.0f);
        } else {
            // With no foe, the body drifts 3 blocks ahead. It sinks 1 block when the ground is
            // more than 6 below, and otherwise rises 0.2.
            Vec3 drift = Vec3.directionFromRotation(0, this.getYRot()).scale(3.0);
            want = this.position().add(drift).add(0.0, this.groundBelow(level) > 6.0 ? -1.0 : 0.2, 0.0);
            // Wandering flight ends after 120 air ticks once the ground is within 2.5 blocks.
            if (this.airTicks > 120 && this.groundBelow(level) < 2.5) {
                this.land();
            }
        }
        if (this.busy()) {
            // A running move slows flight to a quarter, so the clip plays with little drift.
            speed *= 0.25;
        }
        // melee flyers dive at the target; a running move cancels the dive
        var dp = this.flight.dive();
        // Non-hover melee bodies dive instead of steering to the goal point. The dive height floor
        // is 3 blocks or 0.8 of body height, whichever is larger, and the dive runs at 1.6 times
        // speed.
        if (hasFoe && this.inMeleeMood() && !this.flight.spec.hover && !this.busy()) {
            if (!dp.active()) {
                dp.begin();
            }
            dp.fly(this, t, Math.max(3.0, this.getBbHeight() * 0.8), speed, speed * 1.6, 1.0);
        } else {
            // While MoveDrive is active, the flight state only records the current motion and
            // velocity is zeroed. This keeps both systems from moving the body at once.
            if (this.drive.active()) {
                this.flight.observe(this); // hold still while the drive owns the motion
                this.setDeltaMovement(Vec3.ZERO);
            } else {
                // A dive left over from melee mood is dropped once steering resumes.
                if (dp.active() && !this.busy()) {
                    dp.cancel();
                }
                this.flight.step(this, want, speed);
            }
        }
        // Limits visible pitch to 25 degrees either way, whatever Flight computes.
        this.setXRot((float) Mth.clamp(this.flight.pitch(), -25.0, 25.0));
        // Bodies that don't prefer the air land to fight when the foe stands on the ground within
        // 6 blocks, is less than 1.5 blocks above, and ground is within 1.2 blocks below.
        if (hasFoe && !this.prefersAir() && t.onGround() && t.getY() - this.getY() < 1.5
                && this.distanceTo(t) < 6.0f && this.groundBelow(level) < 1.2) {
            this.land();
        }
        // Touching ground after more than 20 air ticks ends flight, except for an air-preferring
        // body that has a foe.
        if (this.onGround() && this.airTicks > 20 && (!hasFoe || !this.prefersAir())) {
            this.land();
        }
    }

    /** Whether to close in for melee rather than keep a distance. */
    protected boolean inMeleeMood() {
        // The default is melee. Subclasses that return false keep standOff() as their ring
        // distance.
        return true;
    }

    /** Horizontal distance kept from the target when not in melee mood. */
    protected double standOff() {
        return 0.0;
    }

    /** Blocks to the ground straight below (12 = nothing within reach). */
    protected double groundBelow(ServerLevel level) {
        // Casts a ray 12 blocks straight down, hitting block colliders and any fluid, so water
        // counts as ground. A miss returns 12.
        Vec3 from = this.position();
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(0, -12, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        return hit.getType() == HitResult.Type.MISS ? 12.0 : from.y - hit.getLocation().y;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // Daemons never take fall damage, and fall distance is never tracked.
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}

    public boolean attacking() {
        // Unlike busy(), this ignores dying and means only that a move is running.
        return this.move != null;
    }

    public boolean busy() {
        // A dying body counts as busy, so it neither starts moves nor takes off.
        return this.move != null || this.isDeadOrDying();
    }

    /**
     * Produces a debug summary in the form "<clip> 5/20, cooldown 0, driving".
     */
    public String testMoveState() {
        return (this.move == null ? "no move" : this.move.anim() + " " + this.moveAge + "/" + this.move.length())
                + ", cooldown " + this.cooldown + (this.drive.active() ? ", driving" : "");
    }

    public boolean ready() {
        return !this.busy() && this.cooldown <= 0 && !this.hidden();
    }

    /**
     * Replaces any running move outright and restarts its age at 0. The clip is triggered on the
     * "attack" controller by its name, so moveAnims must register a triggerable animation under
     * that same name.
     */
    protected void begin(Move m) {
        this.move = m;
        this.moveAge = 0;
        this.triggerAnim("attack", m.anim());
        this.getNavigation().stop();
        // announce the move's telegraph
        Tells.begin(this, m.anim(), m.impact());
    }

    /** Pick a move for the situation, or null. */
    protected abstract @Nullable Move choose(LivingEntity target, double distance);

    /** Land the move. */
    protected abstract void impact(ServerLevel level, Move move, @Nullable LivingEntity target);

    /** Called every tick while a move runs. */
    protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {}

    /**
     * Cooldown ticks set when a move ends.
     */
    protected int interval() {
        return 12;
    }

    /** Melee reach beyond both bodies' half-widths. */
    protected abstract double reach();

    public boolean inReach(LivingEntity t) {
        // a measured melee reach, when available, decides alone
        if (Reach.measuredMelee(this)) {
            return Reach.inReach(this, t);
        }
        // Horizontal reach between centres. For example, widths 1.0 and 0.6 with reach 1.5 give r
        // = 0.5 + 0.3 + 1.5 = 2.3.
        double r = this.getBbWidth() / 2 + t.getBbWidth() / 2 + this.reach();
        double dy = t.getY() - this.getY();
        // The target must sit between 2.5 blocks below and this body's height above. Distance is
        // measured at this body's Y, so height difference does not count against r.
        return dy > -2.5 && dy < this.getBbHeight() && this.distanceToSqr(t.getX(), this.getY(), t.getZ()) <= r * r;
    }

    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity t) {
        // Either this body's own reach test or the vanilla melee check is enough.
        return this.inReach(t) || super.isWithinMeleeAttackRange(t);
    }

    protected boolean hurt(ServerLevel level, LivingEntity e, DamageSource source, float amount) {
        // outgoing damage scaled by the spiritual balance between attacker and victim
        return e.hurtServer(level, source, amount * SpiritualBalance.outgoing(this, e));
    }

    // a melee hit, with an optional shove away from this body
    protected boolean strike(ServerLevel level, LivingEntity t, float amount, double shove) {
        // A shove follows only a hit that landed. Its lift is a fifth of its strength.
        boolean hit = hurt(level, t, this.damageSources().mobAttack(this), amount);
        if (hit && shove > 0.0) {
            push(t, this.position(), shove, 0.2 * shove);
        }
        return hit;
    }

    /** Shove straight away from a point, with some lift. */
    protected static void push(LivingEntity e, Vec3 from, double strength, double up) {
        // The shove direction ignores height, so vertical lift comes only from up.
        Vec3 away = new Vec3(e.getX() - from.x, 0.0, e.getZ() - from.z);
        // When the two points are closer than 0.01 blocks, no horizontal direction exists, so only
        // the lift applies.
        away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(strength);
        e.push(away.x, up, away.z);
        // players need their velocity synced to feel the shove
        e.needsSync = true;
        if (e instanceof Player) {
            e.syncVelocity = true;
        }
    }

    /**
     * Rules out self, dead entities, and creative or spectator players. Another daemon counts only
     * while it is this body's current target, so splash damage in infights spares bystander
     * daemons.
     */
    protected boolean harmable(LivingEntity e) {
        return e != this && e.isAlive()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))
                && !(e instanceof DaemonMob d && e != this.getTarget());
    }

    // every foe in a flat forward cone
    protected int hitInFront(ServerLevel level, double radius, double halfAngle, float damage, double shove) {
        // Uses yaw only, so the cone is flat and pitch doesn't tilt it.
        Vec3 look = Vec3.directionFromRotation(0, this.getYRot());
        int hits = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius, 2.0, radius), this::harmable)) {
            Vec3 to = e.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            double d = to.length();
            // Distance is counted to the foe's edge. For example, a radius of 3 reaches a centre
            // 3.3 blocks away on a foe 0.6 wide.
            if (d > radius + e.getBbWidth() / 2) {
                continue;
            }
            // Foes within 0.5 blocks skip the angle test, since their bearing is unreliable. With
            // halfAngle 60, a foe 45 degrees off the facing is struck.
            if (d > 0.5 && Math.toDegrees(Math.acos(Mth.clamp(to.normalize().dot(look), -1.0, 1.0))) > halfAngle) {
                continue;
            }
            if (this.strike(level, e, damage, shove)) {
                hits++;
            }
        }
        return hits;
    }

    /**
     * Launch point for hand-thrown effects. It is offset forward by 0.6 of body width, sideways by
     * 0.45 of width, and up by 0.7 of height, following the body's yaw rather than the head's.
     */
    protected Vec3 handPos() {
        Vec3 fwd = Vec3.directionFromRotation(0, this.yBodyRot);
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        return this.position()
                .add(fwd.scale(this.getBbWidth() * 0.6))
                .add(right.scale(-this.getBbWidth() * 0.45))
                .add(0.0, this.getBbHeight() * 0.7, 0.0);
    }

    /** Loose something that travels — tracked server side until it hits a block, a foe, or its range. */
    protected void loose(ServerLevel level, Vec3 from, Vec3 vel, double range, double radius,
                         Vfx.Kind look, int color, BiConsumer<@Nullable LivingEntity, Vec3> hit) {
        Bolt b = new Bolt(from, vel, range, radius, hit);
        // The visual's lifetime covers the full range at the bolt's speed, plus 4 ticks. For
        // example, range 32 at 1.1 blocks per tick gives ceil(29.09) + 4 = 34 ticks. The 0.05
        // floor avoids dividing by zero.
        int ticks = (int) Math.ceil(range / Math.max(0.05, vel.length())) + 4;
        // The visual shares the bolt's id, so Bolt.land and die can end the matching effect.
        Vfx.at(level, look, from).dir(vel).life(ticks).id(b.id).entity(this).color(color).send();
        this.bolts.add(b);
    }

    /** A dark fireball: bursts on impact and burns everything around; a direct hit takes the
     *  higher damage. */
    protected void fireball(ServerLevel level, Vec3 from, @Nullable LivingEntity target, float direct, float splash) {
        // Aims at the target's box centre, or along the head's facing when there is no target.
        Vec3 aim = target != null
                ? target.getBoundingBox().getCenter().subtract(from)
                : Vec3.directionFromRotation(this.getXRot(), this.getYHeadRot());
        // Normalised to a fixed 1.1 blocks per tick, whatever the distance.
        Vec3 vel = aim.normalize().scale(1.1);
        this.loose(level, from, vel, 32.0, 0.3, Vfx.Kind.P1C_DARK_FIREBALL, 0, (hit, at) -> {
            Vfx.at(level, Vfx.Kind.P1C_DARK_FIREBALL_BURST, at).size(2.6).param(1.0).life(24).send();
            level.playSound(null, at.x, at.y, at.z, ModSounds.DARK_FIREBALL_BURST, this.getSoundSource(), 1.8f, 0.8f);
            // Everything harmable within 2.6 blocks of the burst takes splash damage and is set
            // burning. The entity the bolt hit takes the direct amount instead. A block hit or the
            // end of range passes null, so all take splash.
            for (LivingEntity e : this.around(level, at, 2.6)) {
                Hurts.letThrough(e);
                this.hurt(level, e, this.damageSources().indirectMagic(this, this),
                        e == hit ? direct : splash);
                SkillBurn.ignite(e, 3.0f, SkillBurn.Style.ELEMENT);
            }
        });
    }

    /** Perform a named move on demand; returns whether it started. None by default. */
    public boolean perform(String move, @Nullable LivingEntity target) {
        // Subclasses override this to start a move by name. The base starts nothing.
        return false;
    }

    /** The running move's clip name, or null. */
    public @Nullable String currentMove() {
        return this.move == null ? null : this.move.anim();
    }

    protected List<LivingEntity> around(ServerLevel level, Vec3 at, double r) {
        // The box is only a prefilter. The true test is centre distance within r plus half the
        // entity's width.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r),
                e -> this.harmable(e) && e.getBoundingBox().getCenter().distanceTo(at) <= r + e.getBbWidth() / 2);
    }

    /**
     * A projectile simulated entirely on the server. Each tick it moves in sub-steps, checking
     * blocks and then entities per sub-step, and calls its hit callback exactly once when it
     * lands.
     */
    private final class Bolt {
        final int id = Vfx.nextId();
        Vec3 pos;
        Vec3 vel;
        final double range;
        final double radius;
        final BiConsumer<@Nullable LivingEntity, Vec3> hit;
        final Set<Integer> struck = new HashSet<>();
        double travelled;

        Bolt(final Vec3 pos, final Vec3 vel, final double range, final double radius,
             final BiConsumer<@Nullable LivingEntity, Vec3> hit) {
            this.pos = pos;
            this.vel = vel;
            this.range = range;
            this.radius = radius;
            this.hit = hit;
        }

        boolean tick(ServerLevel level) {
            // Splits the tick's motion into sub-steps of at most 0.4 blocks, so fast bolts can't
            // skip thin targets. For example, speed 1.1 gives 3 steps of about 0.37.
            int steps = Math.max(1, (int) Math.ceil(this.vel.length() / 0.4));
            Vec3 step = this.vel.scale(1.0 / steps);
            for (int i = 0; i < steps; i++) {
                Vec3 next = this.pos.add(step);
                // Blocks are checked before entities, so a wall in front shields a foe behind it
                // within the same sub-step. Fluids are ignored, so bolts pass through water.
                BlockHitResult block = level.clip(new ClipContext(this.pos, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, DaemonMob.this));
                if (block.getType() != HitResult.Type.MISS) {
                    return this.land(level, null, block.getLocation());
                }
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(this.pos, next).inflate(this.radius + 0.5), DaemonMob.this::harmable)) {
                    AABB box = e.getBoundingBox().inflate(this.radius);
                    // A hit means the target's box, grown by the bolt radius, contains the
                    // sub-step's end or is crossed by it. The first entity the query returns wins.
                    if (box.contains(next) || box.clip(this.pos, next).isPresent()) {
                        return this.land(level, e, next);
                    }
                }
                this.pos = next;
                this.travelled += step.length();
                // The end of range lands at the current point with no entity, so the callback's
                // splash still happens.
                if (this.travelled >= this.range) {
                    return this.land(level, null, this.pos);
                }
            }
            // False keeps the bolt. aiStep's removeIf drops it once tick returns true.
            return false;
        }

        private boolean land(ServerLevel level, @Nullable LivingEntity e, Vec3 at) {
            // The callback runs before the visual ends, so a burst effect it sends appears at the
            // same point.
            this.hit.accept(e, at);
            Vfx.end(level, this.id, at);
            return true;
        }
    }

    // ── combat plumbing ──
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // While inside a host, only damage that bypasses invulnerability gets through.
        if (this.hidden() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // banes hit harder; damage types witches resist are softened
        Entity from = source.getEntity();
        // Damage from a BANES-tagged attacker is multiplied by 1.5. Otherwise witch-resistant
        // damage types are multiplied by 0.75, never both. For example, 10 becomes 15 or 7.5.
        if (from != null && from.typeHolder().is(Daemons.BANES)) {
            amount *= 1.5f;
        } else if (source.is(DamageTypeTags.WITCH_RESISTANT_TO)) {
            amount *= 0.75f;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Restarts the 60-tick wait before regeneration.
        this.sinceHurt = 0;
        // the shared hit reaction
        if (this.isAlive()) {
            // Only living bodies play the hit reaction, so the killing blow doesn't cut into the
            // death clip.
            this.triggerAnim("hurt", "hurt");
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // The order matters: moves resolve before flight, so flightStep sees this tick's busy
        // state, and possession runs last, so its snapTo overrides any motion.
        if (this.move != null && !this.isDeadOrDying()) {
            // Age is incremented before use, so the first tick is age 1. An impact tick of 0
            // therefore never fires.
            this.moveAge++;
            this.during(level, this.move, this.moveAge, this.getTarget());
            if (this.moveAge == this.move.impact()) {
                this.impact(level, this.move, this.getTarget());
            }
            // Move is checked again because impact or during may have ended or replaced it.
            if (this.move != null && this.moveAge >= this.move.length()) {
                this.move = null;
                // Cooldown starts only when a move ends on its own length. It counts down only on
                // ticks with no move.
                this.cooldown = this.interval();
            }
        } else if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Bolts keep flying after their move ends.
        this.bolts.removeIf(b -> b.tick(level));
        if (this.isAlive()) {
            this.drive.tick(this);
        }
        if (this.isAlive()) {
            this.flightStep(level);
            // 1% of max health per second, once 60 ticks have passed without a hit
            if (++this.sinceHurt > 60 && this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()) {
                this.heal(this.getMaxHealth() * 0.01f);
            }
        }
        if (this.isAlive()) {
            // Runs last so that snapping into the host overrides this tick's motion.
            this.possessionStep();
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // end the effects of bolts still in flight
        if (this.level() instanceof ServerLevel s) {
            // Ends each in-flight bolt's visual where it stopped. Clearing the list then means
            // their hit callbacks never fire.
            for (Bolt b : this.bolts) {
                Vfx.end(s, b.id, b.pos);
            }
        }
        this.bolts.clear();
        // Flying bodies had gravity off. Restoring it lets the corpse fall.
        this.setNoGravity(false);
    }

    /** How long the corpse lingers before it dissolves into smoke. */
    protected int deathTicks() {
        return 40;
    }

    @Override
    protected void tickDeath() {
        // the body lingers for deathTicks(), then vanishes in smoke
        this.deathTime++;
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) {
            return;
        }
        if (this.deathTime >= this.deathTicks()) {
            // The smoke is sized to body height and tinted by lineage.
            Vfx.at(level, Vfx.Kind.DAEMON_SMOKE, this.position())
                    .entity(this)
                    .size(this.getBbHeight())
                    .param(2.0)
                    .color(this.lineageRgb())
                    .life(30)
                    .send();
            this.remove(RemovalReason.KILLED);
        }
    }

    // ── hidden: invisible, no physics, untouchable ──
    public boolean hidden() {
        return this.entityData.get(HIDDEN);
    }

    /**
     * Hidden turns off rendering and collision. Gravity stays off when hidden or flying.
     */
    protected void setHidden(boolean on) {
        this.entityData.set(HIDDEN, on);
        this.setInvisible(on);
        this.noPhysics = on;
        this.setNoGravity(on || this.flying());
    }

    @Override
    public boolean isPickable() {
        // The four overrides below keep a hidden body from being targeted, pushed, shot or sought
        // as an enemy.
        return !this.hidden() && super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return !this.hidden() && super.isPushable();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return !this.hidden() && super.canBeHitByProjectile();
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !this.hidden() && super.canBeSeenAsEnemy();
    }

    // ── possession: slip into a host body, ride it for a while, then emerge ──
    private int possessWait = 200;
    /**
     * Set from the moment possessInto starts, not only once inside. It both claims the host and
     * blocks new attempts.
     */
    private @Nullable UUID hostId;
    /**
     * Ticks spent inside the current host, compared with POSSESS_TICKS.
     */
    private int hostTicks;
    // id of the aura effect shown on the host (0 = none)
    private int auraId;
    // ticks the host has been missing while hidden
    private int hostMissing;
    /**
     * Any daemon's claim marks the host with HOSTED, and HOSTED_BY plus the owner's UUID names the
     * owner.
     */
    public static final String HOSTED = "pelvanor_tempest.daemon_host"; // stamped on the host
    public static final String HOSTED_BY = "pelvanor_tempest.daemon_host_by:"; // + owner uuid
    /** Ticks a host may be missing before the daemon emerges. */
    static final int HOST_MISSING_TICKS = 100;

    /** The possession move (null = can't possess). */
    protected @Nullable Move possessMove() {
        // Null here, so possession is off unless a subclass supplies a move.
        return null;
    }

    /** The move played on emerging (null = none). */
    protected @Nullable Move emergeMove() {
        return null;
    }

    /** Whether this form seeks a host at all. */
    protected boolean wantsHost() {
        return false;
    }

    /** Whether a body is worth possessing, on top of the hard rules in {@link #canHost}. */
    protected boolean worthyHost(LivingEntity e) {
        return true;
    }

    /** Pitch of the possession sounds. */
    protected float possessPitch() {
        return 1.0f;
    }

    private boolean canPossess() {
        // All four must hold: a possess move exists, the wait has run out, no host is claimed, and
        // the form wants one.
        return this.possessMove() != null && this.possessWait <= 0 && this.hostId == null && this.wantsHost();
    }

    /** Find a host and start possessing it; false if nothing started. */
    protected boolean tryPossess() {
        if (!this.canPossess()) {
            return false;
        }
        LivingEntity host = this.findHost();
        // Starting the move is all that happens here. Entry happens later, at the move's impact.
        return host != null && this.possessInto(host);
    }

    /** Impact of the possession moves: enter the host, or sound the emerge.
     *  False = not a possession move. */
    protected boolean possessionImpact(ServerLevel level, Move m) {
        // Compared by identity, so possessMove and emergeMove must return the same Move instance
        // each time they are called.
        if (m == this.possessMove()) {
            this.enterHost(level);
            return true;
        }
        if (m == this.emergeMove()) {
            this.playSound(Daemons.LESSER_EMERGE, 2.0f, this.possessPitch());
            return true;
        }
        return false;
    }

    /** The nearest body that can host within {@link #POSSESS_RANGE}. */
    public @Nullable LivingEntity findHost() {
        // The search box is a cube inflated by POSSESS_RANGE, so a mob near a corner can be
        // farther than 10 blocks away. The nearest candidate by squared distance wins.
        if (!(this.level() instanceof ServerLevel level)) {
            return null;
        }
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (Mob m : level.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(POSSESS_RANGE),
                this::canHost)) {
            double d = m.distanceToSqr(this);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    /**
     * Hard rules: alive, not self, not a player or daemon, at least 0.5 tall, and not undead, a
     * mini-boss or an angel. The subclass's worthyHost is checked first.
     */
    public boolean canHost(LivingEntity e) {
        return this.worthyHost(e)
                && e.isAlive()
                && e != this
                && !(e instanceof Player)
                && !(e instanceof DaemonMob)
                && e.getBbHeight() >= 0.5
                && !e.typeHolder().is(EntityTypeTags.UNDEAD)
                && !e.typeHolder().is(TempestMusic.MINI_BOSSES)
                && !e.typeHolder().is(Daemons.ANGELS)
                // one daemon per host: a body already held by anyone is refused
                && !e.entityTags().contains(HOSTED)
                && e.entityTags().stream().noneMatch(t -> t.startsWith(HOSTED_BY));
    }

    /** Start the possession move towards a host. */
    public boolean possessInto(LivingEntity host) {
        Move pm = this.possessMove();
        if (pm == null || this.hostId != null || !this.canHost(host)) {
            return false;
        }
        // The host is claimed before the move plays, so canPossess refuses other attempts
        // meanwhile.
        this.hostId = host.getUUID();
        this.possessWait = 600; // wait before the next attempt
        this.getLookControl().setLookAt(host, 30.0f, 30.0f);
        this.playSound(Daemons.LESSER_POSSESS, 1.8f, this.possessPitch());
        // enterHost runs only when this move's impact goes through possessionImpact. If that never
        // happens, possessionStep drops the claim once the move is over.
        this.begin(pm);
        if (this.level() instanceof ServerLevel level) {
            Vfx.at(level, Vfx.Kind.DAEMON_SMOKE, this.getBoundingBox().getCenter())
                    .entity(this).target(host).size(this.getBbHeight()).param(0).color(this.lineageRgb()).life(22).send();
        }
        return true;
    }

    public @Nullable LivingEntity host() {
        if (this.hostId == null || !(this.level() instanceof ServerLevel level)) {
            return null;
        }
        // Null when the host is unloaded, gone, or not a living entity.
        return level.getEntity(this.hostId) instanceof LivingEntity l ? l : null;
    }

    /** Disappear into the host and empower it for the stay. */
    private void enterHost(ServerLevel level) {
        // A host lost during the wind-up cancels the claim, and the daemon stays visible.
        LivingEntity host = this.host();
        if (host == null || !host.isAlive()) {
            this.hostId = null;
            return;
        }
        this.hostTicks = 0;
        // The host is stamped before hiding, so possessionStep's ownership check passes on its
        // next run.
        host.addTag(HOSTED);
        host.addTag(this.ownerTag());
        this.setHidden(true);
        // Landing first ends flight, then the body jumps to the host's position.
        this.land();
        this.snapTo(host.getX(), host.getY(), host.getZ(), this.getYRot(), 0.0f);
        // Speed and Strength at amplifier 1, ambient, with no particles, lasting exactly the stay.
        host.addEffect(new MobEffectInstance(MobEffects.SPEED, POSSESS_TICKS, 1, true, false), this);
        host.addEffect(new MobEffectInstance(MobEffects.STRENGTH, POSSESS_TICKS, 1, true, false), this);
        // The host takes over this body's current target.
        if (host instanceof Mob hm && this.getTarget() != null) {
            hm.setTarget(this.getTarget());
        }
        // the possession aura, lasting for the stay
        Vfx.at(level, Vfx.Kind.DAEMON_SMOKE, host.position())
                .entity(host).size(host.getBbHeight()).param(3.0).color(this.lineageRgb()).life(POSSESS_TICKS).id(this.auraId = Vfx.nextId()).send();
    }

    /** Leave the host and reappear at its position, with at least 60 % health. */
    public void emerge() {
        // Does nothing unless the body is actually inside a host.
        if (!(this.level() instanceof ServerLevel level) || !this.hidden()) {
            return;
        }
        LivingEntity host = this.host();
        // With the host gone, the daemon reappears where its hidden body was last parked.
        Vec3 at = host != null ? host.position() : this.position();
        if (host != null) {
            this.release(host);
            host.removeEffect(MobEffects.SPEED);
            host.removeEffect(MobEffects.STRENGTH);
        }
        this.hostId = null;
        if (this.auraId != 0) {
            Vfx.end(level, this.auraId, at);
        }
        this.auraId = 0;
        this.setHidden(false);
        this.snapTo(at.x, at.y, at.z, this.getYRot(), 0.0f);
        // Health is raised to at least 60% of max, never lowered. For example, 12 of 40 becomes
        // 24.
        this.setHealth(Math.max(this.getHealth(), this.getMaxHealth() * 0.6f));
        Vfx.at(level, Vfx.Kind.DAEMON_SMOKE, at).entity(this).size(this.getBbHeight()).param(1.0).color(this.lineageRgb()).life(28).send();
        Move em = this.emergeMove();
        if (em != null) {
            this.begin(em);
        }
    }

    /** Currently inside a host. */
    public boolean possessing() {
        return this.hidden();
    }

    /** Ride along inside the host until it dies, goes missing, or the time runs out. */
    private void possessionStep() {
        // The wait counts down every living tick, hidden or not.
        if (this.possessWait > 0) {
            this.possessWait--;
        }
        if (!this.hidden()) {
            // A claim whose move has finished without hiding the body is dropped, so a later
            // attempt is possible.
            if (this.hostId != null && !this.attacking()) {
                this.hostId = null;
            }
            return;
        }
        LivingEntity host = this.host();
        // A hidden body has no physics, so its own motion is zeroed and it goes only where snapTo
        // puts it.
        this.setDeltaMovement(Vec3.ZERO);
        if (host == null) {
            // After 100 consecutive ticks without finding the host, the daemon emerges in place.
            // Any tick with the host found resets this count.
            if (++this.hostMissing >= HOST_MISSING_TICKS) {
                this.emerge();
            }
            return;
        }
        this.hostMissing = 0;
        // Missing the owner tag means either another daemon holds the host or the tags were lost.
        if (!host.entityTags().contains(this.ownerTag())) {
            // another daemon holds it: give up without touching its tags
            if (host.entityTags().stream().anyMatch(t -> t.startsWith(HOSTED_BY))) {
                this.hostId = null;
                this.emerge();
                return;
            }
            // re-stamp after the tags were lost, e.g. on reload
            host.addTag(HOSTED);
            host.addTag(this.ownerTag());
            if (this.level() instanceof ServerLevel level) {
                // and restore the aura for the remaining time
                Vfx.at(level, Vfx.Kind.DAEMON_SMOKE, host.position())
                        .entity(host).size(host.getBbHeight()).param(3.0).color(this.lineageRgb())
                        .life(Math.max(20, POSSESS_TICKS - this.hostTicks)).id(this.auraId = Vfx.nextId()).send();
            }
        }
        // Follows the host's position and yaw each tick.
        this.snapTo(host.getX(), host.getY(), host.getZ(), host.getYRot(), 0.0f);
        // After POSSESS_TICKS inside, or on the host's death, the daemon emerges at the host's
        // position.
        if (!host.isAlive() || ++this.hostTicks >= POSSESS_TICKS) {
            this.emerge();
        }
    }

    /** A hidden body is parked inside a host and must not despawn. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // A hidden body never despawns for distance.
        return !this.hidden() && super.removeWhenFarAway(distance);
    }

    /** Any destructive removal frees the host. */
    @Override
    public void remove(RemovalReason reason) {
        if (reason.shouldDestroy()) {
            // release accepts null, so a missing host is fine here.
            this.release(this.host());
        }
        super.remove(reason);
    }

    /** The tag naming this daemon as the host's owner. */
    public String ownerTag() {
        // For example, HOSTED_BY followed by this entity's UUID string.
        return HOSTED_BY + this.getStringUUID();
    }

    /** Clear our marks from the host: the HOSTED mark only if we held it or nobody else does. */
    private void release(@Nullable LivingEntity host) {
        if (host == null) {
            return;
        }
        // HOSTED is removed when this daemon owns the host or when no owner tag remains. Another
        // daemon's HOSTED mark survives.
        if (host.entityTags().contains(this.ownerTag())
                || !host.entityTags().stream().anyMatch(t -> t.startsWith(HOSTED_BY))) {
            host.removeTag(HOSTED);
        }
        host.removeTag(this.ownerTag());
    }

    @Override
    protected void registerGoals(){
        // Floating comes first, then Fight at priority 2. Strolling and looking around sit below
        // Fight, and their flags keep them from competing with it.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new Fight(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7) {
            @Override
            public boolean canUse() {
                // No ground strolling while flying or inside a host.
                return DaemonMob.this.flying() || DaemonMob.this.hidden() ? false : super.canUse();
            }
        });
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 14.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // daemons of different lineages fight each other
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, DaemonMob.class, 40, true, false,
                (t, l) -> t instanceof DaemonMob d && this.hasLineage() && d.hasLineage() && !d.look().equals(this.look()) && !d.hidden()));
    }

    // ground speed in blocks per second at which the walk clip plays at normal speed
    protected abstract double walkBps();

    /**
     * Subclasses register their move clips on the attack controller as triggerable animations
     * named like their Move anims.
     */
    protected abstract void moveAnims(AnimationController<DaemonMob> controller);

    /** Chase the target and start moves when ready. */
    static final class Fight extends Goal {
        private final DaemonMob mob;
        /**
         * Ticks left until the next path request.
         */
        private int repath;

        Fight(DaemonMob mob) {
            this.mob = mob;
            // Holding MOVE and LOOK keeps the lower-priority stroll and look goals from running
            // while fighting.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = this.mob.getTarget();
            // Stops pursuit once the target dies, when hidden, or when the target is a creative or
            // spectator player.
            return t != null && t.isAlive() && !this.mob.hidden()
                    && !(t instanceof Player p && (p.isCreative() || p.isSpectator()));
        }

        @Override
        public void start() {
            this.repath = 0;
            this.mob.setAggressive(true);
        }

        @Override
        public void stop() {
            this.mob.getNavigation().stop();
            this.mob.setAggressive(false);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = this.mob.getTarget();
            if (t == null) {
                return;
            }
            this.mob.getLookControl().setLookAt(t, 30.0f, 30.0f);
            // While a move runs, the goal only keeps looking at the target and holds still on the
            // ground.
            if (this.mob.busy()) {
                this.mob.getNavigation().stop();
                return;
            }
            double d = this.mob.distanceTo(t);
            // choose is consulted only when ready and with line of sight. A null answer falls
            // through to approaching.
            if (this.mob.ready() && this.mob.hasLineOfSight(t)) {
                Move m = this.mob.choose(t, d);
                if (m != null) {
                    this.mob.begin(m);
                    return;
                }
            }
            // In the air, flightStep handles all movement, so no path is requested.
            if (this.mob.flying()) {
                return;
            }
            if (this.mob.inReach(t)) {
                this.mob.getNavigation().stop();
                return;
            }
            if (--this.repath <= 0) {
                // Paths are refreshed every 4 to 9 ticks rather than every tick.
                this.repath = 4 + this.mob.getRandom().nextInt(6);
                this.mob.getNavigation().moveTo(t, 1.0);
            }
        }
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // base: walk/idle/fly, walk speed scaled by the measured ground speed
        controllers.add(new AnimationController<>("base", 4, this::base));
        // attack: subclasses register their move clips here
        AnimationController<DaemonMob> attack = new AnimationController<>("attack", 2, t -> PlayState.STOP);
        this.moveAnims(attack);
        controllers.add(attack);
        // hurt: the shared hit reaction
        controllers.add(new AnimationController<>("hurt", 0, t -> PlayState.STOP)
                .triggerableAnim("hurt", HURT));
    }

    /**
     * Helpers for subclasses: a one-shot clip, or a clip that holds its last frame.
     */
    protected static RawAnimation clip(String name) {
        return RawAnimation.begin().thenPlay(name);
    }

    protected static RawAnimation held(String name) {
        return RawAnimation.begin().thenPlayAndHold(name);
    }

    /**
     * Precedence is death, then flight, then walking, then idle. Controller speed is reset to 1
     * each call, so only walking changes it.
     */
    private PlayState base(final AnimationTest<DaemonMob> test) {
        test.setControllerSpeed(1.0f);
        if (this.isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        if (this.flying()) {
            return test.setAndContinue(FLY);
        }
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        // Ground speed in blocks per second, from last tick's horizontal movement times 20.
        double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
        bps = Math.max(bps, Turning.turnBps(this)); // on-the-spot turns pace the legs too
        if (bps > 0.25) {
            // Walk speed scales with ground speed, clamped between 0.5 and 2.2 times. For example,
            // 0.1 blocks per tick is 2 bps, and with walkBps 4 that gives 0.5.
            test.setControllerSpeed((float) Mth.clamp(bps / this.walkBps(), 0.5, 2.2));
            return test.setAndContinue(WALK);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
