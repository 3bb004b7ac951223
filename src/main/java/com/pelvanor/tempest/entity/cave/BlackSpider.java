package com.pelvanor.tempest.entity.cave;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The black cave spider: a wall-climbing hunter with a real bite, a Steel Thread lash, a binding
 *  silk line, a thread swing across gaps, and a planted Thread Screen. Reuses the shared
 *  {@link BeastKit} for the cue-locked hit timing and the {@link BeastKit.Show} cosmetics.
 *
 *  <ul>
 *    <li><b>Bite</b> — a mandible snap at close range.</li>
 *    <li><b>Lash</b> — the Steel Thread swept in a wide arc ahead, cutting and shoving what it catches.</li>
 *    <li><b>Thread</b> — a silk line thrown at a foe that binds it (Slowness, Mining Fatigue, Weakness)
 *        and drags it in.</li>
 *    <li><b>Swing</b> — throws a line to an overhang and arcs across to a landing beside the foe.</li>
 *    <li><b>Screen</b> — plants a barrier of thread that cuts and slows foes passing through it and
 *        destroys foreign projectiles crossing it.</li>
 *  </ul>
 */
public class BlackSpider extends Monster implements GeoEntity {
    public static final int EP = 7_000;
    /** Max reach of the thrown thread line. */
    public static final double THREAD_RANGE = 14;

    /** Ticks the thread bind holds (Slowness VI + Mining Fatigue + Weakness on the mark). */
    public static final int BIND_TICKS = 80;
    /** Reach of the steel-line lash past the spider's body edge. */
    public static final double LASH_REACH = 4.5;

    // --- the cue-locked strikes: telegraph -> hit on the contact cue ---
    static final BeastKit.Strike BITE = new BeastKit.Strike("bite", 8, 16, 1.2, 10);
    // the carving steel-line lash — a wide, fast blow that cuts and shoves the body off line
    static final BeastKit.Strike LASH = new BeastKit.Strike("lash", 9, 18, 4.0, 10);
    // the reel-in — throws a silk line that binds and drags the mark close
    static final BeastKit.Strike THREAD = new BeastKit.Strike("thread", 10, 20, THREAD_RANGE - 1, 10);
    // the swing — arcs the body across a gap and slams down
    static final BeastKit.Strike SWING = new BeastKit.Strike("swing", 4, 20, 16, 10);
    // the planted Thread Screen — a barrier across the mark's path for a few seconds; anything wading
    // through it takes the cut
    static final BeastKit.Strike SCREEN = new BeastKit.Strike("screen", 10, 22, THREAD_RANGE - 1, 10);
    /** How long the Thread Screen stands. */
    public static final int SCREEN_TICKS = 160;
    public static final double SCREEN_HALF = 2.4;       // how far each side of the screen's centre cuts
    public static final double SCREEN_HEIGHT = 3.0;     // the barrier stands a body's height
    /** The swing: ticks of the arcing flight toward the landing. */
    public static final int SWING_TICKS = 12;
    /** Synced flag: flush against a wall, so the client rig can angle up the climb. Set server-side
     *  in tick(). */
    private static final EntityDataAccessor<Boolean> CLIMBING =
            SynchedEntityData.defineId(BlackSpider.class, EntityDataSerializers.BOOLEAN);

    // the base loops drive locomotion by speed; actions play over the base
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    // run clip driven by speed (see BeastKit.gait)
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final BeastKit.Show show = new BeastKit.Show();
    private int threadCooldown = 40; // a beat of the hunt before the first line flies
    private int lashCooldown;
    private int threat;
    private int swingCooldown = 60;      // a beat of the hunt before the first swing
    private int screenCooldown = 80;     // a beat or two before the first barrier
    private boolean warned;
    /** The swing in flight — launch point, landing point, the overhead anchor, and its tick age; null =
     *  not arcing. The body's position is driven from these each tick. */
    private @Nullable Vec3 swingFrom, swingTo, anchor;
    private int swingAge;
    /** The live Thread Screen — the barrier's centre, its facing, its end time, and the VFX id;
     *  null = no screen up. Ticked in {@link #screenStep}. */
    private @Nullable Vec3 screenAt, screenFacing;
    /**
     * Absolute game time, compared against level.getGameTime().
     */
    private long screenUntil;
    /**
     * 0 means no screen effect is live.
     */
    private int screenFx;
    // brief per-target immunity so a foe standing in the screen isn't cut every tick
    private final Map<LivingEntity, Long> cut = new WeakHashMap<>();

    public BlackSpider(EntityType<? extends BlackSpider> type, Level level) {
        super(type, level);
        this.xpReward = 20;
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder attributes() {
        // sturdy and slow (0.30); its wallcrawling comes from WallClimberNavigation, not the stat
        return Monster.createMonsterAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 53)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 7)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR, 4)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.30)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 32)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A spider starts off the wall until its first server tick sets the flag.
        builder.define(CLIMBING, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // one pre-fight display when it first sees you, then the hunt
        this.goalSelector.addGoal(1, new Threat());
        // Strikes run at 1.2 times movement speed while closing.
        this.goalSelector.addGoal(2, new BeastKit.StrikeGoal<BlackSpider>(this, 1.2, new BeastKit.Striker<>() {
            @Override
            public BeastKit.@Nullable Strike pick(BlackSpider s, LivingEntity t, double d) {
                if (d <= BITE.reach()) {
                    // just hurt by this foe up close: sometimes swing away instead of biting
                    if (s.swingCooldown <= 0 && s.getLastHurtByMob() == t
                            && s.tickCount - s.getLastHurtByMobTimestamp() < 30 && s.random.nextInt(2) == 0
                            && s.planSwing(t, true)) return SWING;
                    return BITE;
                }
                // the lash: a medium sweep when the foe is just out of bite range
                if (d <= LASH.reach() && s.lashCooldown <= 0) return LASH;
                // the Thread Screen: against a foe holding a ranged weapon, or rarely against anyone
                if (d > 4.0 && d <= SCREEN.reach() && s.screenCooldown <= 0
                        && (BlackSpider.ranged(t) || s.random.nextInt(40) == 0))
                    return SCREEN;
                // Thread: bind a foe that isn't already bound
                if (d > 2.5 && d <= THREAD.reach() && s.threadCooldown <= 0
                        && !BlackSpider.bound(t)) return THREAD;
                // Swing: a rare long-range closer, only when a landing and anchor can be planned
                if (d > 7 && d <= SWING.reach() && s.swingCooldown <= 0 && s.random.nextInt(10) == 0
                        && s.planSwing(t, false)) return SWING;
                return null;
            }

            @Override
            public void begin(BlackSpider s, LivingEntity t, BeastKit.Strike a) {
                // Cooldowns start when the telegraph begins, not at contact. The thread waits
                // 100–159 ticks, the lash 60–89, the swing 140–199 and the screen 300–399.
                if (a == THREAD) s.threadCooldown = 100 + s.random.nextInt(60);
                if (a == LASH) s.lashCooldown = 60 + s.random.nextInt(30);
                // the swing is rare and long between (and must be PLANNED)
                if (a == SWING) s.swingCooldown = 140 + s.random.nextInt(60);
                // the screen is a costly plant — long between it
                if (a == SCREEN) s.screenCooldown = 300 + s.random.nextInt(100);
                // The bite cues with the ambient sound. Every other strike cues with the hurt
                // sound.
                s.playSound(a == BITE ? LairBeasts.SPIDER_AMBIENT : LairBeasts.SPIDER_HURT, 0.9f,
                        1.3f);
            }

            @Override
            public void land(BlackSpider s, LivingEntity t, BeastKit.Strike a) {
                if (a == BITE) s.bite(t);
                else if (a == LASH) s.lash();
                else if (a == SWING) s.swing();
                else if (a == SCREEN) s.screen();
                else s.thread(t);
            }
        }));
        // wander when it has no quarry
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Armed with a projectile weapon or a trident in either hand; melee (swords, axes) doesn't count. */
    static boolean ranged(LivingEntity e) {
        for (net.minecraft.world.item.ItemStack stack : new net.minecraft.world.item.ItemStack[]{
                e.getMainHandItem(), e.getOffhandItem()})
            if (stack.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem
                    || stack.getItem() instanceof net.minecraft.world.item.TridentItem)
                return true;
        return false;
    }

    /** Plan a swing: a landing off to a flank of the target (side chosen at random), with an anchor
     *  above the middle of the span. {@code pinch} lands wider to the side; otherwise a closer flank.
     *  False → no clear landing/anchor. */
    boolean planSwing(LivingEntity t, boolean pinch) {
        Vec3 from = position();
        Vec3 toward = LairMoves.toward(this, t.position());
        // Rotates the horizontal direction a quarter turn, so (1,0,0) becomes (0,0,1). The random
        // sign picks the left or right flank.
        Vec3 side = new Vec3(-toward.z, 0, toward.x).scale(random.nextBoolean() ? 1 : -1); // a flank
        // Pinch lands 5 out to the flank and 1.5 back along toward. The closer flank is 3 out and
        // 2.5 back.
        Vec3 targetPos = pinch
                ? t.position().add(side.scale(5)).add(toward.scale(-1.5))
                : t.position().add(side.scale(3)).add(toward.scale(-2.5));
        Vec3 to = floorNear(targetPos);
        // A landing under 3 blocks from the spider isn't worth a swing.
        if (to == null || to.distanceTo(from) < 3) return false;          // no landing, or too short to swing
        Vec3 mid = from.lerp(to, 0.5).add(0, 1.5, 0);                     // look for an anchor above the span
        var up = level().clip(new net.minecraft.world.level.ClipContext(mid, mid.add(0, 14, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (up.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return false;  // nothing to anchor to
        // The anchor must sit at least 3.5 above the higher of launch and landing.
        if (up.getLocation().y - Math.max(from.y, to.y) < 3.5) return false;              // no real height to rise
        swingFrom = from; swingTo = to; anchor = up.getLocation();
        return true;
    }

    /** A stand-able floor near {@code p} (feet pos), scanning from two above down to four below. */
    private @Nullable Vec3 floorNear(Vec3 p) {
        BlockPos b = BlockPos.containing(p);
        // Scans from 2 above to 4 below and returns the highest fit. A fit needs a sturdy top face
        // underneath and two air blocks for feet and head. The result keeps p's x and z and takes
        // only the block's Y.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos at = b.above(dy);
            if (level().getBlockState(at.below()).isFaceSturdy(level(), at.below(), Direction.UP)
                    && level().getBlockState(at).isAir() && level().getBlockState(at.above()).isAir())
                return new Vec3(p.x, at.getY(), p.z);
        }
        return null;
    }

    /** Begin the planned swing: start the arc (gravity off — {@link #swingStep} drives the body). */
    void swing() {
        if (!(level() instanceof ServerLevel level)) return;
        if (anchor == null || swingTo == null) return;       // no plan (the strike fired without one)
        // The launch point is re-read at contact because the spider may have moved since planning.
        // The arc then starts from where the body really is.
        swingFrom = position();
        swingAge = 1;
        // Gravity stays off for the whole arc, or it would drag the body off the driven path. It
        // is restored on landing and in die().
        setNoGravity(true);
        playSound(LairBeasts.SPIDER_THREAD, 1.4f, 0.7f);
        Vfx.at(level, Vfx.Kind.LAIR_MOVE, anchor).entity(this).param(1).life(14).send();
    }

    /** Drive the swing arc each server tick until it lands on {@link #swingTo}, with a slam on
     *  touch-down. */
    private void swingStep(ServerLevel level) {
        // A lost plan ends the arc at once rather than driving from nulls.
        if (swingFrom == null || swingTo == null || anchor == null) { swingAge = 0; return; }
        // Progress through the arc, capped at 1. At swingAge 6 of 12, p = 0.5 and sin(π·0.5) = 1,
        // so the lift peaks mid-span.
        double p = Math.min(1, swingAge / (double) SWING_TICKS);
        // a lift that scales with the anchor's height, capped at 3, so the body clears the terrain
        // rather than grinding into it. Sine-eased up, eases down onto the landing.
        double lift = Math.min(3.0, (anchor.y - Math.max(swingFrom.y, swingTo.y)) * 0.55);
        Vec3 pos = swingFrom.lerp(swingTo, p).add(0, lift * Math.sin(Math.PI * p), 0);
        // The target point is turned into a delta and moved with MoverType.SELF, so block
        // collision still applies during the arc.
        move(net.minecraft.world.entity.MoverType.SELF, pos.subtract(position()));
        Vec3 face = LairMoves.toward(this, swingTo);
        if (swingAge < SWING_TICKS) {                         // face forward along the arc only WHILE
            // Yaw 0 faces +Z here. A facing of (0,0,1) gives 0°, and (−1,0,0) gives 90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-face.x, face.z));   // airborne — never whip
            setYRot(yaw); setYBodyRot(yaw);                                    // around on the landing
        }
        if (swingAge == 3) playSound(LairBeasts.SPIDER_STEP, 1f, 0.6f);        // the launch skitter
        // Lands on the tick after age 12. Zeroing swingAge stops tick() from calling this again.
        if (++swingAge > SWING_TICKS) {
            swingAge = 0;
            setNoGravity(false);
            // touch-down: the slam visual + a hard landing sound
            Vfx.at(level, Vfx.Kind.BEAR_SLAM, position()).dir(face).size(1.4).life(20).send();
            playSound(LairBeasts.SPIDER_STEP, 1.6f, 0.75f);
            anchor = null;
        }
    }

    /** Plant the Thread Screen ahead of the spider, facing its target if it has one. */
    void screen() {
        if (!(level() instanceof ServerLevel level)) return;
        // Pitch 0 keeps the fallback direction level along the body's yaw.
        Vec3 toward = Vec3.directionFromRotation(0, getYRot());       // where the line is driven
        if (getTarget() != null) toward = LairMoves.toward(this, getTarget().position());
        screenFacing = toward;                                        // the wall's face
        // The centre sits half the body width plus 1.2 ahead.
        screenAt = position().add(toward.scale(getBbWidth() * 0.5 + 1.2)); // an arm's length out
        screenUntil = level.getGameTime() + SCREEN_TICKS;
        // end the previous screen's effect before planting a new one
        if (screenFx != 0) Vfx.end(level, screenFx, screenAt);
        screenFx = Vfx.nextId();
        playSound(LairBeasts.SPIDER_LASH, 1.3f, 0.6f);                // the taut plant
        playSound(LairBeasts.SPIDER_THREAD, 1f, 0.8f);                // the line hissing into place
        Vfx.at(level, Vfx.Kind.LAIR_MOVE, screenAt).id(screenFx).dir(toward).size(SCREEN_HALF).param(0).life(SCREEN_TICKS).send();
    }

    /**
     * Live only while the end time is still ahead.
     */
    public boolean screened() { return screenAt != null && level().getGameTime() < screenUntil; }

    /** Drive the live Screen each server tick: stop crossing projectiles and cut anything standing in it. */
    private void screenStep(ServerLevel level) {
        if (screenAt == null || screenFacing == null) { return; }
        // Expiry or death clears the screen state, so screened() and this step go quiet.
        if (level.getGameTime() >= screenUntil || !isAlive()) {
            if (screenFx != 0) { Vfx.end(level, screenFx, screenAt); }
            screenFx = 0; screenAt = null; return;
        }
        Vec3 n = screenFacing, side = new Vec3(-n.z, 0, n.x);
        // a volume around the screen, a body's height tall
        double dep = 3.4, rise = SCREEN_HEIGHT;
        // A box 3.4 each way horizontally from the centre and SCREEN_HEIGHT tall. It covers both
        // faces of the plane.
        AABB vol = new AABB(screenAt, screenAt).inflate(dep, 0, dep).expandTowards(0, rise, 0);
        // a foreign projectile crossing the screen's plane is destroyed. Swept old->new position so a
        // fast shot crossing the plane in one tick is still caught.
        for (Projectile pr : level.getEntitiesOfClass(Projectile.class, vol.inflate(1.5),
                e -> !(e.getOwner() instanceof BlackSpider))) {
            Vec3 a = pr.position(), b = a.add(pr.getDeltaMovement());
            // Signed distances of the old and new positions from the screen's plane, measured
            // along its facing.
            double da = a.subtract(screenAt).dot(n), db = b.subtract(screenAt).dot(n);
            // The shot is skipped only when both ends lie on the same side and the start is more
            // than 0.4 off the plane. A sign change, or a start within 0.4, goes on to the
            // crossing check.
            if (Math.signum(da) == Math.signum(db) && Math.abs(da) > 0.4) continue;  // never reaches the plane
            // Fraction of this tick's step at which the shot meets the plane, |da| / |da − db|: da
            // = 1, db = −3 gives 0.25, a quarter of the way along. The 1e-4 floor keeps the divide
            // finite when da equals db.
            Vec3 hit = a.add(b.subtract(a).scale(Math.abs(da) / Math.max(1e-4, Math.abs(da - db))));
            Vec3 rel = hit.subtract(screenAt);
            if (Math.abs(rel.dot(side)) > SCREEN_HALF || rel.y < -0.2 || rel.y > SCREEN_HEIGHT) continue;
            Vfx.at(level, Vfx.Kind.WILD_STRIKE, hit).dir(n.reverse()).param(0).size(0.7).life(8).send();
            playSound(LairBeasts.SPIDER_LASH, 0.9f, 1.4f);
            pr.discard();
        }
        DamageSource src = level.damageSources().source(LairBeasts.THREAD, this);
        // With the base attack of 7 this is 4.2 per cut.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6f;  // a walk-through cut, not a slam
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, vol, LairMoves::fair)) {
            if (e == this || e instanceof BlackSpider) continue;
            Vec3 rel = e.position().subtract(screenAt);
            // only foes touching the screen's plane and within its width
            if (Math.abs(rel.dot(n)) > e.getBbWidth() * 0.5 + 0.15
                    || Math.abs(rel.dot(side)) > SCREEN_HALF + e.getBbWidth() * 0.5) continue;
            Long last = cut.get(e);
            if (last != null && level.getGameTime() - last < 10) continue;       // not cut every tick
            // The time is stamped before the hurt, so even a rejected cut starts the 10-tick wait.
            // WeakHashMap keys don't keep gone entities alive.
            cut.put(e, level.getGameTime());
            // The slow and the strike visual follow only a cut that actually landed.
            if (e.hurtServer(level, src, dmg)) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2), this); // the cut slows it
                Vfx.at(level, Vfx.Kind.WILD_STRIKE, e.position().add(0, e.getBbHeight() * 0.5, 0))
                        .dir(n.reverse()).param(0).size(1).life(10).send();
            }
        }
    }

    // --- combat hooks ---
    /** Already Slowness VI? — the last thread's full bind; don't re-throw while the foe can't move. */
    private static boolean bound(LivingEntity e) {
        MobEffectInstance slow = e.getEffect(MobEffects.SLOWNESS);
        // Amplifier 5 is Slowness VI, the level thread() applies. A weaker slow, like the
        // screen's, doesn't count as bound.
        return slow != null && slow.getAmplifier() >= 5;
    }

    /** The jaws' point — forward by the body radius + 0.2, at head height. */
    Vec3 mouth() {
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        return position().add(f.scale(getBbWidth() * 0.5 + 0.2)).add(0, 0.8, 0);
    }

    /** The spinneret — where the thread leaves its body. */
    Vec3 spinneret() {
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        return position().add(f.scale(getBbWidth() * 0.35)).add(0, 0.5, 0);
    }

    /** The bite landing at the telegraph's end. */
    void bite(LivingEntity t) {
        if (!(level() instanceof ServerLevel level)) return;
        playSound(LairBeasts.SPIDER_BITE, 1.1f, 0.9f + 0.2f * random.nextFloat());
        // the snapping mandible slash at the contact
        Vfx.at(level, Vfx.Kind.WILD_STRIKE, t.position().add(0, t.getBbHeight() * 0.5, 0))
                .dir(Vec3.directionFromRotation(0, getYRot())).size(1.4).param(0).life(12).send();
        Guard.hit(this, t, 1f, null);
    }

    /** The Steel Thread lash: a wide arc ahead reaching {@link #LASH_REACH} past the body, hurting and
     *  shoving every visible foe in it. */
    void lash() {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        playSound(LairBeasts.SPIDER_LASH, 1.2f, 0.95f + 0.1f * random.nextFloat());
        Vfx.at(level, Vfx.Kind.LAIR_STEEL_THREAD, position().add(0, 0.9, 0)).entity(this).dir(f)
                .size(getBbWidth() * 0.5 + LASH_REACH).life(14).send();
        double reach = (getBbWidth() * 0.5) + LASH_REACH;             // past the bite's reach — the whip's extra range
        // With the base attack of 7 this is 6.3.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.9f;   // a touch under a full blow
        DamageSource src = level.damageSources().source(LairBeasts.THREAD, this);
        // The box is only 1 block tall beyond the body. Creative and spectator players are never
        // caught.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 1.0, reach),
                e -> e != this && e.isAlive() && !(e instanceof BlackSpider)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            Vec3 to = e.position().subtract(position());
            if (to.horizontalDistance() > reach + e.getBbWidth() * 0.5) continue;
            // A dot of 0.1 or more keeps foes within about 84° either side of the facing, an arc
            // of nearly 170°. This is horizontal only.
            if (new Vec3(to.x, 0, to.z).normalize().dot(f) < 0.1) continue;            // a wide arc ahead
            if (!hasLineOfSight(e)) continue;
            if (e.hurtServer(level, src, dmg)) {
                BeastKit.shove(e, 0.4, f);
            }
        }
    }

    /** The silk line: fired from the spinneret toward the victim, stopped by blocks, and hooking the
     *  nearest creature along it. A hooked mark is hurt, bound, wrapped and dragged toward the spider. */
    void thread(LivingEntity t) {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 from = spinneret();
        // aim at where the victim was a few ticks back along its own momentum
        Vec3 aim = t.getBoundingBox().getCenter()
                .subtract(t.getDeltaMovement().multiply(4, 0, 4));
        Vec3 dir = aim.subtract(from);
        // Clamped to THREAD_RANGE, so the line never reaches past 14 from the spinneret.
        if (dir.length() > THREAD_RANGE) dir = dir.normalize().scale(THREAD_RANGE);
        Vec3 end = from.add(dir);
        // a wall cuts the line short
        var block = level.clip(new net.minecraft.world.level.ClipContext(from, end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) end = block.getLocation();
        // the creature nearest the spinneret along the line takes the hook
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(0.6),
                e -> e != this && e.isAlive() && !(e instanceof BlackSpider))) {
            // The 0.3 padding makes the line a little forgiving. Whatever is hooked first along it
            // wins, which need not be t.
            var hitPoint = e.getBoundingBox().inflate(0.3).clip(from, end);
            if (hitPoint.isPresent() && hitPoint.get().distanceTo(from) < best) {
                best = hitPoint.get().distanceTo(from);
                hit = e;
            }
        }
        // The visual end snaps to the hooked creature's centre.
        if (hit != null) end = hit.getBoundingBox().getCenter();
        playSound(LairBeasts.SPIDER_THREAD, 1.2f, 1f);
        // the silk, spun out FROM the spinneret — a long-lived line on a hit, a short one on a miss
        Vfx.at(level, Vfx.Kind.SILK_SPIT, from).dir(end.subtract(from)).target(hit).size(1.3).life(hit != null ? 80 : 24).send();
        // A miss is visual only, with no damage or bind.
        if (hit == null) return;
        hit.hurtServer(level, level.damageSources().source(LairBeasts.THREAD, this), 2.0f);
        hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, BIND_TICKS, 5), this);        // bound
        hit.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, BIND_TICKS, 2), this); // anchored
        hit.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BIND_TICKS, 0), this);       // drained
        // the web wrap on the victim for the bind's duration
        Vfx.at(level, Vfx.Kind.WEB_WRAP, hit.position()).entity(hit).life(BIND_TICKS).send();
        // and reel it in: yank the mark toward the spider
        BeastKit.shove(hit, 0.5, position().subtract(hit.position()));
    }

    // --- the pre-fight threat display: it halts and stares on first sighting, then the hunt ---

    final class Threat extends Goal {
        /**
         * Holding MOVE, LOOK and JUMP keeps goals that need them from running during the 28-tick
         * stare.
         */
        Threat() { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)); }

        @Override
        public boolean canUse() {
            // warned is never reset, so the display plays at most once per spider. It never plays
            // once something has hurt it, because the hit marks it as warned.
            if (getLastHurtByMob() != null) warned = true;
            return !warned && getTarget() != null;
        }

        @Override
        public void start() {
            warned = true;
            threat = 28;
            getNavigation().stop();
            triggerAnim("action", "threat");
            playSound(LairBeasts.SPIDER_AMBIENT, 1.4f, 0.75f);
        }

        @Override
        public boolean canContinueToUse() {
            return threat > 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            threat--;
            if (getTarget() != null) getLookControl().setLookAt(getTarget(), 30, 30);
        }
    }

    // --- wallcrawling: a wall-climber navigator lets it path up walls ---

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WallClimberNavigation(this, level);
    }

    /**
     * Reads the synced flag, so the client and server agree on climbing.
     */
    public boolean onClimbable() { return entityData.get(CLIMBING); }

    @Override
    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 speed) {
        // Cobwebs never slow it. Every other sticky block still does.
        if (!state.is(Blocks.COBWEB)) super.makeStuckInBlock(state, speed);   // cobwebs don't slow it
    }

    @Override
    public void tick() {
        super.tick();
        // Cooldowns, the swing and the screen run only on the server. The client gets the climb
        // flag through synced data.
        if (level().isClientSide()) return;
        // Written every server tick so the synced value tracks wall contact.
        entityData.set(CLIMBING, horizontalCollision);     // the rig angles up the climb from this
        show.tick();
        if (threadCooldown > 0) threadCooldown--;
        if (lashCooldown > 0) lashCooldown--;
        if (swingCooldown > 0) swingCooldown--;
        if (screenCooldown > 0) screenCooldown--;
        if (level() instanceof ServerLevel level) {
            // swingAge is only set above 0 by swing(), so this runs only mid-arc.
            if (swingAge > 0) swingStep(level);            // drive the swing arc each tick
            screenStep(level);                             // and keep the barrier standing (and cutting)
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // A spider dying mid-swing would otherwise stay weightless.
        setNoGravity(false);                    // drop cleanly if it died mid-arc
        if (level() instanceof ServerLevel level && screenFx != 0 && screenAt != null)
            Vfx.end(level, screenFx, screenAt); // and take down its standing Screen
        screenAt = null;
    }

    /** A swing is mid-arc. */
    public boolean swinging() { return swingAge > 0; }

    /** Play a named spider action at an (optional) victim: {@code swing}, {@code screen}, {@code bite},
     *  {@code lash}, {@code thread}, or {@code threat}. Each animation starts at once and its effect
     *  fires on the strike's contact cue. A swing without a plannable landing is dropped. */
    public void perform(String action, @Nullable LivingEntity at) {
        // The swing needs a plan made here first. Without a victim or a landing, no animation
        // plays either.
        if (action.equals("swing") && (at == null || !planSwing(at, false))) return; // no plan -> dropped
        if (at != null) setTarget(at);
        triggerAnim("action", action);
        switch (action) {
            case "swing" -> show.schedule(SWING.contact(), this::swing);
            case "screen" -> show.schedule(SCREEN.contact(), this::screen);
            // The bite and thread need a victim. With none, the animation plays but nothing lands.
            case "bite" -> show.schedule(BITE.contact(), () -> { if (at != null) bite(at); });
            case "lash" -> show.schedule(LASH.contact(), this::lash);
            case "thread" -> show.schedule(THREAD.contact(), () -> { if (at != null) thread(at); });
            case "threat" -> playSound(LairBeasts.SPIDER_AMBIENT, 1.4f, 0.75f);
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return LairBeasts.SPIDER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return LairBeasts.SPIDER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return LairBeasts.SPIDER_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    // skitter footsteps: walk pace 1.18, run pace 4.3, switching to the run above 2.4
    private static final Footsteps.Gait STEPS = Footsteps.Gait
            .walk(Footsteps.Family.SKITTER, 1.18, 1.2, 2)
            .run(4.3, 0.64, 2, 2.4);

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        if (isAlive()) triggerAnim("hurt", "hurt");   // recoil on hit
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 34, 0x3a2a44); // a sooty puff as it goes dark
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        // Only spawns tagged as natural roamers may despawn at a distance. Every other spawn
        // stays.
        return this.entityTags().contains("pelvanor_tempest.roamer"); // a natural roamer may despawn
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // The tag is added before the super call, and removeWhenFarAway reads it later.
        if (reason == EntitySpawnReason.NATURAL) this.addTag("pelvanor_tempest.roamer"); // mark natural spawns as roamers
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    // locomotion paces (blocks/sec) for the gait-driven base animation
    static double WALK_BPS = 1.18, RUN_BPS = 4.3, RUN_ABOVE = 2.4;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        var base = new AnimationController<BlackSpider>("base", 4, state -> {
            state.setControllerSpeed(1.0f);
            // Death is checked before gait so the held die clip wins over locomotion.
            if (isDeadOrDying()) return state.setAndContinue(DIE);
            // These paces mirror the STEPS footstep gait. Change both together so the clip and the
            // footfalls stay in step.
            return BeastKit.gait(state, this, IDLE, WALK, RUN, WALK_BPS, RUN_BPS, RUN_ABOVE);
        });
        // The action and hurt controllers always return STOP, so they play only triggered clips. A
        // transition of 0 starts them instantly.
        var action = new AnimationController<BlackSpider>("action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("thread", RawAnimation.begin().thenPlay("attack.thread"))
                .triggerableAnim("lash", RawAnimation.begin().thenPlay("attack.lash"))
                .triggerableAnim("threat", RawAnimation.begin().thenPlay("misc.threat"))
                .triggerableAnim("swing", RawAnimation.begin().thenPlay("attack.swing"))
                .triggerableAnim("screen", RawAnimation.begin().thenPlay("attack.screen"));
        // recoil-on-hit: plays over the base when struck
        var hurt = new AnimationController<BlackSpider>("hurt", 0, state -> PlayState.STOP)
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
        controllers.add(base, action, hurt);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * The contact ticks in the order bite, thread, lash, swing, screen.
     */
    public static java.util.List<Integer> contacts() {
        return java.util.List.of(BITE.contact(), THREAD.contact(), LASH.contact(),
                SWING.contact(), SCREEN.contact());
    }
}
