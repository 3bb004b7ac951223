/*
 * Runs a cave centipede whose fights are a small state machine keyed by an integer move id and its
 * age in ticks. The Hunt goal picks a move from distance, line of sight and cooldowns whenever
 * busy() is false, and begin() records the move, resets its age, triggers the matching "action"
 * animation and stops pathing. On the server, aiStep counts down the cooldowns, ages the running
 * move, fires its hits and effects at set ticks, and clears it once a per-move length is reached.
 * The tunnel move hides the body and blocks most damage between UNDER_AT and UP_AT, then teleports
 * it to the chosen spot. On the client, tick() records a trail and the base animation controller
 * scales the crawl to ground speed.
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

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// A large cave centipede. It rears up on first sight of its target, then bites, slams, rushes, and breathes a
/// paralyzing gas cone; it can also tunnel underground and burst up at its target.
@SuppressWarnings("NullableProblems")
public class EvilCentipede extends Monster implements GeoEntity {

    // own kit
    public static final int EP = 8500;
    /**
     * Used three ways: it inflates the search box, it is the distance cut-off, and it sizes the
     * breath visual.
     */
    public static final double BREATH_RANGE = 10;
    /**
     * Half-angle in degrees. A target counts only if its direction's dot product with the aim is
     * at least cos(30°) ≈ 0.866.
     */
    public static final double BREATH_HALF_ANGLE = 30;
    /**
     * Paralysis length in ticks, used for all three effects and the paralyzed visual; 60 ticks is
     * three seconds at 20 ticks per second.
     */
    public static final int PARALYSIS = 60;

    // body chain
    public static final int SEGMENTS = 12;
    public static final double NECK_BACK = 2.4;
    /**
     * The tunnel burst places the body this far (times scale) short of the chosen spot, measured
     * along the facing.
     */
    public static final double SEGMENT = 0.60;

    /// Crawl pace in blocks per second, shared by the step sounds and the animator.
    static double CRAWL_BPS = 2.81;
    /// The crawl's steps: the skitter of a many-legged thing.
    public static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.SKITTER, CRAWL_BPS, 1.2, 4)
            .plainSpeed();

    /**
     * Step timing uses the same STEPS gait that playStepSound uses, so cadence and sound stay
     * matched.
     */
    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    // --- animations ----------------------------------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation CRAWL = RawAnimation.begin().thenLoop("move.crawl");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // trail rebuild (client-side cosmetics)
    public final Trail trail = new Trail();

    /// Current move (0 = none) and its age in ticks.
    private int move, moveAge;
    /**
     * Cooldowns in ticks, counted down only on the server. Breath and slam start at 60 and rush at
     * 40, so a fresh centipede can only bite at first.
     */
    private int breathCooldown = 60, biteCooldown, slamCooldown = 60, rushCooldown = 40;
    @Nullable
    private LivingEntity reared; // rear once per target
    @Nullable
    private Vec3 rushDir;
    @Nullable
    private Vec3 tunnelTo;
    /**
     * Set once the rush bite lands; it stops any further steering for that rush.
     */
    private boolean rushHit;

    /**
     * Hunt only rushes when the gap is strictly between these two values.
     */
    public static final double RUSH_FROM = 4.0, RUSH_TO = 12.0;
    /**
     * Tunnel timeline in move ticks: it goes under at 12 and bursts up at 30, and the move lasts
     * 46, leaving 16 ticks after the burst.
     */
    public static final int
            UNDER_AT = 12,
            UP_AT = 30,
            TUNNEL_TICKS = 46;

    public EvilCentipede(EntityType<? extends EvilCentipede> type, Level level) {
        super(type, level);
        this.xpReward = 30;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 58)
                .add(Attributes.ATTACK_DAMAGE, 10)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.ARMOR_TOUGHNESS, 2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Hunt holds MOVE and LOOK, so while it runs the stroll and look-around
        // goals cannot start.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Hunt(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The true argument makes the player search require sight. Retaliation at priority 1 is
        // tried before it.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /// A move is playing — the crawl steps aside.
    public boolean busy() {
        // Also true while dying, so Hunt starts no new move on a corpse.
        return move != 0 || isDeadOrDying();
    }

    // --- moves (surface) -----------------------------------------------------------------------------

    public void bite() {
        // Move 1 lasts 20 ticks and deals its damage at tick 10.
        begin(1, "bite");
        biteCooldown = 26;
        playSound(LairBeasts.CENTIPEDE_AMBIENT, 1.1F, 1.2F);
    }

    public void breathe() {
        begin(2, "breath");
        // nextInt(80) gives 0 to 79, so the breath cooldown is 140 to 219 ticks.
        breathCooldown = 140 + random.nextInt(80);
    }

    /// The rear — also the opener: on first sight of a target it comes up before it fights.
    public void rear(@Nullable LivingEntity at) {
        // The rear has no cooldown. Hunt limits it through the reared field, and aiStep's default
        // length gives it 28 ticks.
        begin(3, "rear");
        reared = at;
        playSound(LairBeasts.CENTIPEDE_REAR, 1.5F, 1.0F);
    }

    public void slam() {
        // The 16-tick warning matches the tick-16 bodySlam in aiStep.
        begin(4, "slam", 16);
        slamCooldown = 90 + random.nextInt(50);
        playSound(LairBeasts.CENTIPEDE_REAR, 1.6F, 0.8F);
    }

    public void rush() {
        begin(5, "rush", 6);
        rushCooldown = 120 + random.nextInt(60);
        // Clearing both fields lets each rush seed its steering afresh and bite again.
        rushDir = null;
        rushHit = false;
    }

    public void tunnel() {
        begin(6, "burrow", 30);
        // Clearing this means tunnelStep picks a new destination for this tunnel.
        tunnelTo = null;
        playSound(LairMoves.BURROW, 2.0F, 0.75F);
    }

    public void fogPose() {
        // Move 7 has no effect branch in aiStep; it only holds the fog animation for 40 ticks.
        begin(7, "fog", 14);
    }

    private void begin(int move, String anim) {
        begin(move, anim, 10);
    }

    /**
     * A call replaces any running move outright. The age restarts at 0 and the current path is
     * dropped so the body stands for the wind-up.
     */
    private void begin(int move, String anim, int warn) {
        this.move = move;
        this.moveAge = 0;
        triggerAnim("action", anim);
        getNavigation().stop();
        Tells.begin(this, anim, warn);
    }

    /// The breath origin: slightly behind the body's centre, 1.5 blocks up.
    public Vec3 mouth() {
        // A pitch of 0 gives the horizontal facing. The -0.2 scale moves the origin back along it.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        return position().add(f.scale(-0.2)).add(0, 1.5, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // The trail is client-only cosmetics and is never recorded on the server.
        if (level().isClientSide()) trail.record(position(), 9.6);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) return;
        // Cooldowns keep ticking during moves, so part of a cooldown set when a move starts runs
        // out while that move plays.
        if (breathCooldown > 0) breathCooldown--;
        if (biteCooldown > 0) biteCooldown--;
        if (slamCooldown > 0) slamCooldown--;
        if (rushCooldown > 0) rushCooldown--;
        if (move == 0 || isDeadOrDying()) return;
        // The age is incremented first, so the first aiStep after begin sees 1, and "moveAge ==
        // 10" is the tenth server step of the move.
        moveAge++;
        LivingEntity t = getTarget();
        if (t != null) getLookControl().setLookAt(t, 30, 30);

        // The snap visual sits on the target's middle when it is within 4 blocks, otherwise half
        // the body width plus 0.9 ahead and 0.6 up. Damage still needs a gap under 2.0 and line of
        // sight, so the visual can play without a hit.
        if (move == 1 && moveAge == 10) {
            Vec3 f = Vec3.directionFromRotation(0, getYRot());
            Vec3 at = position().add(f.scale(getBbWidth() * 0.5 + 0.9)).add(0, 0.6, 0);
            playSound(LairBeasts.CENTIPEDE_BITE, 1.2F, 0.9F + 0.2F * random.nextFloat());
            Vfx.at(level, Vfx.Kind.INSECT_SNAP,
                            t != null && distanceTo(t) < 4
                                    ? t.position().add(0, t.getBbHeight() * 0.5, 0)
                                    : at)
                    .dir(f).size(1.5).param(1.0).life(12).send();
            if (t != null && BeastKit.StrikeGoal.gap(this, t) < 2.0 && hasLineOfSight(t))
                Guard.hit(this, t, 1.0F, null);
        } else if (move == 2 && moveAge == 6) {
            // Tick 6 only shows the gas and plays the sound; the cone is applied at tick 10. The
            // aim is recomputed then, so a target that moved in those four ticks is still tracked.
            Vec3 m = mouth();
            // With no target it aims along its pitch and head yaw instead.
            Vec3 dir = t != null ? t.getEyePosition().subtract(m).normalize()
                    : Vec3.directionFromRotation(getXRot(), getYHeadRot());
            Vfx.at(level, Vfx.Kind.P1A_BREATH, m).entity(this).dir(dir).size(BREATH_RANGE).param(1.0).life(39).send();
            playSound(LairBeasts.CENTIPEDE_BREATH, 1.5F, 1.0F);
        } else if (move == 2 && moveAge == 10) {
            Vec3 m = mouth();
            Vec3 dir = t != null ? t.getEyePosition().subtract(m).normalize()
                    : Vec3.directionFromRotation(getXRot(), getYHeadRot());
            // A cone in front of the mouth, with line of sight so the gas can't pass through blocks.
            DamageSource gas = level.damageSources().source(LairBeasts.PARALYZING_GAS, this);
            // The box is a cube, so it reaches past BREATH_RANGE at its corners. The length check
            // below trims the hit area to a sphere.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(BREATH_RANGE),
                    e -> e != this && e.isAlive() && !(e instanceof EvilCentipede)
                            && (!(e instanceof Player p) || !p.isCreative() && !p.isSpectator()))) {
                Vec3 to = e.getBoundingBox().getCenter().subtract(m);
                if (to.length() > BREATH_RANGE) continue;
                // Example: an entity 45° off the aim has a dot of about 0.707, below 0.866, so it
                // is skipped.
                if (to.normalize().dot(dir) < Math.cos(Math.toRadians(BREATH_HALF_ANGLE))) continue;
                // The ray runs from the mouth to the entity's centre against block colliders and
                // ignores fluids. Any block hit skips that entity.
                if (level.clip(new ClipContext(m, e.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) continue;
                // Paralysis is applied before the damage, so the effects are in place when the 2.0
                // gas damage lands.
                paralyze(level, e);
                e.hurtServer(level, gas, 2.0F);
            }
        } else if (move == 4 && moveAge == 16) {
            bodySlam(level);
        } else if (move == 5) {
            rushStep(level, t);
        } else if (move == 6) {
            tunnelStep(level, t);
        }

        // A move ends once its age reaches this length; a bite, for example, clears on its 20th
        // tick. The default covers the rear and any other id.
        int length = switch (move) {
            case 1 -> 20;
            case 2 -> 32;
            case 4 -> 30;
            case 5 -> 26;
            case 6 -> TUNNEL_TICKS;
            case 7 -> 40;
            default -> 28; // rear
        };
        if (moveAge >= length) {
            if (move == 6) surface(); // interrupted underground
            move = 0;
        }
    }

    /// The slam: hits, slows and shoves everything around a point just ahead of the body.
    private void bodySlam(ServerLevel level) {
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        // The impact point is half the body width plus 1.4 × scale ahead of the body's position.
        Vec3 at = position().add(f.scale(getBbWidth() * 0.5 + 1.4 * getScale()));
        Vfx.at(level, Vfx.Kind.BEAR_SLAM, at).dir(f).size(2.8 * getScale()).life(28).send();
        playSound(LairMoves.SLAM, 2.2F, 0.8F + 0.1F * random.nextFloat());
        // The box spans r sideways and 1.5 vertically. The distance test then adds half the
        // victim's width, so at scale 1 a 0.6-wide entity counts up to 2.9 blocks from the point.
        double r = 2.6 * getScale();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r, 1.5, r),
                e -> e != this && !(e instanceof EvilCentipede) && LairMoves.fair(e)
                        && e.position().distanceTo(at) < r + e.getBbWidth() * 0.5)) {
            // The callback passed to Guard.hit adds Slowness II (amplifier 1) for 40 ticks and
            // shoves away from the impact point.
            Guard.hit(this, e, 1.5F, hit -> {
                hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                LairMoves.shove(hit, at, 1.0, 0.3);
            });
        }
    }

    /// The rush: from tick 6 to 20 it drives toward the target, steering gradually, and bites once it is
    /// close enough.
    private void rushStep(ServerLevel level, @Nullable LivingEntity t) {
        // The sound and LairMoves.wake happen once, on the first driving tick.
        if (moveAge == 6) {
            playSound(LairMoves.SKITTER, 1.8F, 0.9F);
            LairMoves.wake(level, this, 16);
        }
        // Driving runs from age 6 to 20 inclusive and stops as soon as the bite lands.
        if (moveAge < 6 || moveAge > 20 || rushHit) return;
        Vec3 want = t != null ? LairMoves.toward(this, t.position()) : Vec3.directionFromRotation(0, getYRot());
        // Each tick keeps 70% of the old heading and 30% of the new one. Example: old (1,0,0) and
        // wanted (0,0,1) give (0.7,0,0.3), about (0.919,0,0.394) after normalising, a turn of
        // roughly 23° that tick.
        rushDir = rushDir == null ? want : rushDir.scale(0.7).add(want.scale(0.3)).normalize();
        // The bite needs a tighter gap than the normal bite (0.9 against 2.0) plus line of sight.
        if (t != null && BeastKit.StrikeGoal.gap(this, t) < 0.9 && hasLineOfSight(t)) {
            rushHit = true;
            // Math.max never moves the age backwards. A bite at age 10 jumps to 18, so with a
            // length of 26 the rush ends eight ticks later.
            moveAge = Math.max(moveAge, 18); // end the rush soon after the bite
            playSound(LairBeasts.CENTIPEDE_BITE, 1.4F, 0.85F);
            Vfx.at(level, Vfx.Kind.INSECT_SNAP, t.position().add(0, t.getBbHeight() * 0.5, 0))
                    .dir(rushDir).size(1.6).param(1.0).life(12).send();
            Guard.hit(this, t, 1.1F, h -> LairMoves.shove(h, position(), 0.9, 0.25));
        } else {
            // The push is scaled by the body's scale and applied along the smoothed heading every
            // driving tick.
            LairMoves.drive(this, rushDir, 0.62 * getScale());
        }
    }

    // --- tunnel (under → teleport → up) --------------------------------------------------------------

    private void tunnelStep(ServerLevel level, @Nullable LivingEntity t) {
        if (moveAge == UNDER_AT) {
            // With no target, the destination is 6 blocks straight ahead. Invisibility starts
            // here, along with the damage immunity in underground().
            tunnelTo = t != null ? t.position() : position().add(Vec3.directionFromRotation(0, getYRot())
                    .scale(6));
            setInvisible(true);
            Vfx.at(level, Vfx.Kind.LAIR_MOVE, position()).dir(tunnelTo.subtract(position())).param(3.0).life(18).send();
            Vfx.at(level, Vfx.Kind.LAIR_MOVE, position()).size(1.8).param(4.0).life(10).send();
        }
        // If the target stayed near the chosen spot, re-aim at its latest position.
        if (moveAge == 26 && t != null && tunnelTo != null && t.position().distanceTo(tunnelTo) < 6)
            tunnelTo = t.position();
        // The null check guards the teleport; tunnelTo was set at UNDER_AT earlier in this same
        // move.
        if (moveAge == UP_AT && tunnelTo != null) {
            Vec3 face = t != null ? LairMoves.toward(this, t.position())
                    : Vec3.directionFromRotation(0, getYRot());
            // Converts the facing into yaw. For example, facing (0,0,1) gives 0° and (-1,0,0)
            // gives atan2(1,0) = 90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-face.x, face.z));
            Vec3 up = tunnelTo.subtract(face.scale(SEGMENT * getScale()));
            // The height comes from the destination itself, and the pitch is levelled to 0.
            snapTo(up.x, tunnelTo.y, up.z, yaw, 0);
            setYBodyRot(yaw);
            // Body and head yaw are set too, so the model does not swing round from its pre-tunnel
            // heading.
            setYHeadRot(yaw);
            surface();
            triggerAnim("action", "burst");
            playSound(LairMoves.BURROW, 2.6F, 0.65F);
            playSound(LairBeasts.CENTIPEDE_REAR, 1.8F, 0.7F);
            // The radius scales with size. Foes are gathered through LairMoves with this class
            // passed in, and each takes a 1.4 hit plus a shove from the new position.
            double r = 3.0 * getScale();
            Vfx.at(level, Vfx.Kind.LAIR_MOVE, tunnelTo).size(r).param(4.0).life(10).send();
            Vfx.at(level, Vfx.Kind.QUAKE, tunnelTo).entity(this).size(r).life(30).send();
            for (LivingEntity e : LairMoves.foes(level, this, r, EvilCentipede.class))
                Guard.hit(this, e, 1.4F, h -> LairMoves.shove(h, position(), 0.5, 0.85));
        }
    }

    /**
     * Only clears invisibility. It is called at the burst, when a tunnel move times out, and on
     * death.
     */
    private void surface() {
        setInvisible(false);
    }

    // --- immunities ----------------------------------------------------------------------------------

    /// Underground it takes no damage, except from sources that bypass invulnerability.
    public boolean underground() {
        // The window covers ages 12 through 29; from 30 the burst has already made it visible.
        return move == 6 && moveAge >= UNDER_AT && moveAge < UP_AT;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false drops the hit entirely unless the source carries the bypass tag.
        if (underground() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void die(DamageSource source) {
        surface(); // never die invisible
        super.die(source);
    }

    // --- external API --------------------------------------------------------------------------------

    public void perform(String action, @Nullable LivingEntity at) {
        // The target is set first so the move aims at it. An unknown name only plays that
        // animation on the action controller and starts no move, and "fog" takes that path rather
        // than calling fogPose.
        if (at != null) setTarget(at);
        switch (action) {
            case "bite" -> bite();
            case "breath" -> breathe();
            case "rear" -> rear(at);
            case "slam" -> slam();
            case "rush" -> rush();
            case "tunnel" -> tunnel();
            default -> triggerAnim("action", action);
        }
    }

    public int moveNow() {
        // Returns the running move id: 0 when idle, otherwise 1 to 7.
        return move;
    }

    // --- effects -------------------------------------------------------------------------------------

    /// The paralysis state: near-frozen, can't mine, barely hits back, and upward motion is stopped.
    static void paralyze(ServerLevel level, LivingEntity e) {
        // Amplifiers are zero-based, so this is Slowness VIII, Mining Fatigue IV and Weakness II.
        // Ambient is false and particles are shown.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, PARALYSIS, 7, false, true));
        e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, PARALYSIS, 3, false, true));
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, PARALYSIS, 1, false, true));
        if (e instanceof Mob m) m.getNavigation().stop();
        Vec3 v = e.getDeltaMovement(); // keep falling, stop everything else
        // Example: upward speed 0.4 becomes 0, while a fall of -0.3 is kept; horizontal speed is
        // zeroed.
        e.setDeltaMovement(0, Math.min(0, v.y), 0);
        e.needsSync = true;
        if (e instanceof Player p) p.syncVelocity = true; // push the new velocity to the player's client
        Vfx.at(level, Vfx.Kind.P1A_PARALYZED, e.position()).entity(e).life(PARALYSIS).send();
    }

    // --- GeckoLib ------------------------------------------------------------------------------------

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Checked after the damage, so a killing blow does not start the hurt clip over the death
        // pose.
        if (isAlive()) triggerAnim("hurt", "hurt");
    }

    @Override
    protected void tickDeath() {
        // Replaces vanilla death ticking with BeastKit's version, passing 44 and a packed value.
        BeastKit.quietDeath(this, 44, 0x6a2a2e);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return LairBeasts.CENTIPEDE_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return LairBeasts.CENTIPEDE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return LairBeasts.CENTIPEDE_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // One ambient sound interval every 240 ticks.
        return 240;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Steps use the gait's sound for the block underfoot rather than vanilla's step sound.
        Footsteps.play(this, STEPS, state);
    }

    /// Only natural spawns carry the roamer tag and may despawn.
    @Override
    public boolean removeWhenFarAway(double dist) {
        // Entities spawned any other way lack the tag and therefore persist.
        return entityTags().contains("pelvanor_tempest.roamer");
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // The tag is added before super runs, so it is already present for the rest of spawn
        // setup.
        if (reason == EntitySpawnReason.NATURAL) addTag("pelvanor_tempest.roamer");
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 6-tick blend between idle, crawl and die.
        controllers.add(new AnimationController<>("base", 6, test -> {
            test.setControllerSpeed(1.0F);
            if (isDeadOrDying()) return test.setAndContinue(DIE);
            // Crawl tempo follows ground speed (blocks per tick × 20) relative to CRAWL_BPS.
            double dx = getX() - xo, dz = getZ() - zo;
            // Example: 0.14 blocks per tick is 2.8 bps, giving a speed of about 1.0. At 0.05
            // blocks per tick (1 bps) the ratio of 0.356 clamps up to 0.5. The 0.25 bps threshold
            // is 0.0125 blocks per tick.
            double bps = Math.sqrt(dx * dx + dz * dz) * 20;
            if (bps > 0.25) {
                test.setControllerSpeed((float) Mth.clamp(bps / CRAWL_BPS, 0.5, 2.2));
                return test.setAndContinue(CRAWL);
            }
            return test.setAndContinue(IDLE);
        }));
        // The predicate always returns STOP, so this controller plays only triggered clips. Their
        // names must match those passed to begin and triggerAnim.
        controllers.add(new AnimationController<>("action", 3, t -> PlayState.STOP)
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("breath", RawAnimation.begin().thenPlay("attack.breath"))
                .triggerableAnim("rear", RawAnimation.begin().thenPlay("misc.rear"))
                .triggerableAnim("slam", RawAnimation.begin().thenPlay("attack.slam"))
                .triggerableAnim("rush", RawAnimation.begin().thenPlay("attack.rush"))
                .triggerableAnim("fog", RawAnimation.begin().thenPlay("attack.fog"))
                .triggerableAnim("burrow", RawAnimation.begin().thenPlay("misc.burrow"))
                .triggerableAnim("burst", RawAnimation.begin().thenPlay("attack.burst")));           // dig back UP
        // The hit reaction plays once when triggered, then the controller stops.
        controllers.add(new AnimationController<>("hurt", 0, t -> PlayState.STOP)
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- the AI --------------------------------------------------------------------------------------

    /// Chases the target: rears on first sight, then picks slam, bite, breath or rush by distance and
    /// cooldowns, otherwise paths toward it.
    static final class Hunt extends Goal {
        private final EvilCentipede c;
        /**
         * Starts at 0, so the first idle tick paths right away; afterwards it re-paths every sixth
         * idle tick.
         */
        private int repath;

        Hunt(EvilCentipede c) {
            this.c = c;
            // Claiming MOVE and LOOK locks the stroll and look goals out while hunting.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = c.getTarget();
            // Creative and spectator players are excluded here, just as they are from the breath
            // cone.
            return t != null && t.isAlive() && (!(t instanceof Player p) || !p.isCreative() && !p.isSpectator());
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs every tick so move timing and gap checks are not skipped on alternate ticks.
            return true;
        }

        @Override
        public void stop() {
            // Drops any path left over from the chase once the goal ends.
            c.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = c.getTarget();
            if (t == null) return;
            c.getLookControl().setLookAt(t, 30, 30);
            // While a move plays it only keeps looking; all choices wait until the move clears.
            if (c.busy()) return;

            // The rear takes precedence over every attack, but only within 16 blocks.
            if (c.reared != t && c.distanceTo(t) < 16) { // first sight: come up before you fight
                c.rear(t);
                return;
            }
            double gap = BeastKit.StrikeGoal.gap(c, t);
            // The checks run in priority order. A slam gets only a 1-in-3 chance per tick, so at
            // gap 1.0 with both ready the bite usually wins. At gap 3 breath needs a centre
            // distance under 8.5, and a rush needs a gap above 4, so otherwise it just paths.
            if (gap < 2.2 && c.slamCooldown <= 0 && c.random.nextInt(3) == 0 && c.hasLineOfSight(t))
                c.slam();
            else if (gap < 1.6 && c.biteCooldown <= 0 && c.hasLineOfSight(t)) c.bite();
            else if (gap > 2.5 && c.distanceTo(t) < 8.5 && c.breathCooldown <= 0
                    && c.hasLineOfSight(t)) c.breathe();
            else if (gap > RUSH_FROM && gap < RUSH_TO && c.rushCooldown <= 0 && c.hasLineOfSight(t))
                c.rush();
            else if (--repath <= 0) {
                // Pathing speed is 1.15. Within a 0.8 gap it stops instead of crowding the target.
                repath = 6;
                if (gap > 0.8) c.getNavigation().moveTo(t, 1.15);
                else c.getNavigation().stop();
            }
        }
    }
}
