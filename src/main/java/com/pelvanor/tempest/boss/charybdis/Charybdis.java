/*
 * Runs a flying boss on the server: each fight tick tickFight chooses a move from the phase and
 * the per-move cooldowns, tickMove advances the active move, and fly steers her through a Flight
 * model toward a goal that depends on that move. pose() evaluates her skeleton from layered
 * animation clips at most once per tick. The reach parts, the ray's eye and the summon point are
 * all placed from those bones, so any change to the base or action clip must reset posedAt. act
 * and endAct start and stop a clip both on the GeckoLib action controller and in the server pose,
 * keeping the two in step, while synced pitch and bank carry the drive's attitude to the renderer.
 * Scale strikes, queued launches and blizzard patches live in lists ticked every fight tick and
 * cleared on stagger, reset and calm.
 */
package com.pelvanor.tempest.boss.charybdis;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.constant.DataTickets;
import com.pelvanor.tempest.boss.BossDef;
import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.Flyers;
import com.pelvanor.tempest.skill.Balance;
import com.pelvanor.tempest.skill.MagiculeFlow;
import com.pelvanor.tempest.species.Toughness;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Charybdis: a flying boss whose reach parts follow her animated pose.  She summons megalodons, launches
 * scale strikes, sweeps a ray across the ground, dives through the arena and calls blizzards.
 */
public class Charybdis extends BossMob implements BossPart.Host {

    // ===== phases ========================================================

    static final int PHASE_MEGALODONS = 0;
    /**
     * Phase indexes as passed to tickFight and phaseBegins and returned by phase(); the move
     * choice, cruise height, cooldowns and regeneration all branch on them.
     */
    static final int PHASE_SKIES = 1;
    static final int PHASE_CALAMITY = 2;

    /** How deep below the anchor she starts the intro. */
    public static final double BURIED = 40;
    /**
     * Intro ticks read by introTick: she stays BURIED until ERUPT_AT, eases up until RISEN_AT,
     * turns visible at REVEAL_AT, summons megalodons at ROAR_AT - 30 = 90, and plays wing sounds
     * at 100 and 150.
     */
    public static final int ERUPT_AT = 40;   // blast and crater
    public static final int REVEAL_AT = 60;  // body visible and rising
    public static final int RISEN_AT = 110;  // fully risen
    public static final int ROAR_AT = 120;   // the roar

    // ===== cadence ========================================================

    static final double RISE_TO = 30;        // height above the anchor she rises to
    static final double HIGH = 42;           // opening altitude
    static final double MID = 30;            // second phase altitude
    static final double LOW = 26;            // third phase altitude
    /**
     * fly lowers her wanted height from the phase height toward PASS over the dive's run-up, then
     * holds PASS for the whole run.
     */
    static final double PASS = 5;            // dive bottom

    /** Speeds (blocks/tick) and turn rates for the flight model. */
    public static final double CRUISE = 0.22;
    public static final double RUSH = 0.60;
    public static final double ACCEL = 0.005;
    /**
     * fly passes TURN as the turn limit to the flight model, and switches to TURN_LANE only once a
     * dive has passed DIVE_TELL.
     */
    public static final double TURN = 0.60;
    public static final double TURN_LANE = 1.0;   // a diver squares her line onto the target
    public static final double TURN_ACCEL = 0.025;

    /** Climb rate limits per tick: cruising, and during a dive. */
    public static final double CLIMB = 0.16;
    /**
     * Used for the whole DIVE move, run-up included; every other move climbs at CLIMB.
     */
    public static final double CLIMB_DIVE = 0.40;
    public static final double CLIMB_ACCEL = 0.012;

    /** Body pitch tuning. */
    static final double PITCH_SHARE = 0.5;
    static final double PITCH_MAX = 10.0;

    /** Body bank tuning. */
    static final double BANK_PER_TURN = 10.0;
    static final double BANK_MAX = 8.0;

    // ===== scale launch ======================================================

    static final int SCALE_TELL = 50;
    static final int SCALE_SWARM = 30;
    /**
     * Spreads the strike delays in scalesBurst as (i * 64) / 9 in integer division, plus 30 and 0
     * to 3 random ticks; strike 8 waits 30 + 56 + r, that is 86 to 89 ticks.
     */
    static final int SCALE_SPREAD = 64;
    /**
     * Ticks between a strike being placed and landing; the strike's age is counted up to this, and
     * the warning effect gets it as its parameter.
     */
    static final int STRIKE_WARN = 16;
    static final int STRIKES = 9;
    static final double STRIKE_RADIUS = 2.2;
    /**
     * Set by scalesBurst; while it is above zero, physical hits are multiplied by BARE and the
     * aura shows mode 1.
     */
    static final int BARE_TICKS = 400;  // 20s with the shield down

    // ===== lightning ray =====================================================

    static final int RAY_TELL = 30;
    static final int RAY_SWEEP = 30;
    static final double RAY_RADIUS = 1.6;
    /**
     * Half the ray's ground line: the sweep runs from 15 blocks on one side of the target to 15 on
     * the other, crossing 30 blocks in RAY_SWEEP ticks.
     */
    static final double RAY_HALF = 15.0;

    // ===== dive ==============================================================

    static final int DIVE_TELL = 80;      // climbs away, squares to the target, then rushes
    /**
     * diveBegins puts 45% of this before the target and 55% past it, so the run starts 31.5 blocks
     * short and ends 38.5 beyond.
     */
    static final double DIVE_LENGTH = 70; // length of the dive line

    // ===== blizzard (phase three) ============================================

    static final int BLIZZARD_TELL = 30;
    /**
     * Patches deal damage only after BLIZZARD_TELL and are removed at age BLIZZARD_TELL +
     * BLIZZARD_LIFE = 130.
     */
    static final int BLIZZARD_LIFE = 100;
    static final double BLIZZARD_RADIUS = 9.0;

    // ===== regeneration =======================================================

    static final int REGEN_QUIET = 100;   // 5s without a blow

    // ===== mitigation ==========================================================

    /** Damage multipliers: non-physical hits, and hits while her scales are shed. */
    static final float JAMMED = 0.35F;
    static final float SHOCKWAVE = 1.5F;
    /**
     * adjustDamage applies at most one multiplier. Non-physical hits take JAMMED even while she is
     * bare, so 20 magic damage becomes 7, while 20 physical damage during the bare window becomes
     * 40.
     */
    static final float BARE = 2.0F;

    /**
     * Move lengths in ticks: tickMove ends a move once moveTicks reaches ticks. The lower-cased
     * name is also the action trigger and, prefixed with "attack.", the clip that the pose layers.
     */
    enum Move {
        /**
         * DIVE's 200 ticks are the 80-tick run-up (DIVE_TELL) followed by 120 ticks on the
         * committed line.
         */
        SUMMON(50), SCALES(160), RAY(60), DIVE(200), BLIZZARD(60);

        final int ticks;

        Move(int ticks) {
            this.ticks = ticks;
        }
    }

    // ===== animation clips ===================================================

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    /**
     * The intro, stagger and death clips play once and hold their last frame; the idle and fly
     * clips loop and are kept on world time by locked().
     */
    private static final RawAnimation INTRO = RawAnimation.begin().thenPlayAndHold("misc.intro");
    private static final RawAnimation STAGGER = RawAnimation.begin().thenPlayAndHold("misc.stagger");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    // ===== parts =============================================================

    /** A reach part: bone name suffix, hitbox size and damage factor. */
    record PartSpec(String name, float w, float h, float factor) {
    }

    /**
     * Order matters: part i is placed at pose bone i, and bodyParts is indexed the same way. There
     * are 8 body parts and 6 per wing, 20 in all.
     */
    static final List<PartSpec> PARTS = partSpecs();

    /** The body parts, then six parts per wing. */
    private static List<PartSpec> partSpecs() {
        List<PartSpec> out = new ArrayList<>();
        out.add(new PartSpec("eye", 6, 6, 1.5F));
        out.add(new PartSpec("head", 12, 10, 1.0F));
        out.add(new PartSpec("crest", 12, 6, 1.0F));
        out.add(new PartSpec("chest", 12, 12, 1.0F));
        out.add(new PartSpec("belly", 12, 12, 1.0F));
        out.add(new PartSpec("tail", 11, 10, 0.8F));
        out.add(new PartSpec("tail_2", 10, 9, 0.8F));
        out.add(new PartSpec("tail_mouth", 12, 12, 0.8F));   // the megalodon launcher
        // Height per wing segment k, shared by both wings; every wing segment is 12 wide with
        // damage factor 0.5.
        float[] thick = {9, 9, 7, 7, 6, 6};
        for (String side : new String[]{"l", "r"}) {
            for (int k = 0; k < 6; k++) {
                out.add(new PartSpec("wing_" + side + "_" + k, 12, thick[k], 0.5F));
            }
        }
        // Returned as an unmodifiable list, so the part table cannot change after class
        // initialisation.
        return List.copyOf(out);
    }

    /**
     * Indexes 20 and 21 in the pose array, just after the 20 part bones, for the eye and the tail
     * mouth.
     */
    private static final int EYE_BONE = Charybdis.PARTS.size();
    private static final int TAIL_MOUTH_BONE = Charybdis.PARTS.size() + 1;

    /** Pose bones: the parts, then the eye, then the tail mouth. */
    private static final int[] POSE_BONES = poseBones();

    private static int[] poseBones() {
        int[] out = new int[PARTS.size() + 2];
        for (int i = 0; i < PARTS.size(); i++) {
            out[i] = CharybdisPose.bone("fx_part_" + PARTS.get(i).name());
        }
        out[EYE_BONE] = CharybdisPose.bone("fx_eye");
        out[TAIL_MOUTH_BONE] = CharybdisPose.bone("fx_tail_mouth");
        // A negative bone index, or two names resolving to the same index, throws while the class
        // initialises, so a renamed model bone stops loading instead of silently misplacing a
        // part.
        if (Arrays.stream(out).anyMatch(b -> b < 0) || Arrays.stream(out).distinct().count() != out.length) {
            throw new IllegalStateException("Charybdis's pose bones are missing or mixed up: " + Arrays.toString(out));
        }
        return out;
    }

    /**
     * Written only by syncAttitude on the server; read by the renderer through bodyPitch and
     * bodyBank, and by pose() as the root attitude.
     */
    private static final EntityDataAccessor<Float> PITCH = SynchedEntityData.defineId(Charybdis.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BANK = SynchedEntityData.defineId(Charybdis.class, EntityDataSerializers.FLOAT);

    /** Her body's pitch, synced for the renderer. */
    public float bodyPitch() {
        return entityData.get(PITCH);
    }

    /** Her body's roll, synced for the renderer. */
    public float bodyBank() {
        return entityData.get(BANK);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.60)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    public double bodyReach() {
        return 64.0;
    }

    @Override
    public Identifier bossId() {
        return CharybdisBoss.ID;
    }

    /**
     * One BossPart per PARTS entry, in the same order; keepParts rebuilds the whole list whenever
     * its size is wrong or any part has been removed.
     */
    private final List<BossPart> bodyParts = new ArrayList<>();
    /**
     * Null while no move runs; tickFight picks a new move only while this is null.
     */
    private @Nullable Move move;
    /**
     * Pre-incremented in tickMove, so a move's first tick sees 1 and its last tick sees
     * Move.ticks.
     */
    private int moveTicks;
    private @Nullable LivingEntity moveTarget;
    /**
     * Kept across ticks so that when fly restarts the flight model, her yaw is first set back to
     * this value.
     */
    private double heading;   // her yaw, degrees
    private double speedNow;  // her speed from the flight model
    private double turnNow;   // her turn rate from the flight model
    private double climbNow;  // her climb rate from the flight model
    private double pitchNow;  // her pitch from the flight model
    private double bankNow;

    private final Flight flight = new Flight(Flyers.CHARYBDIS, null);
    /**
     * The base clip and the tick it started; a non-looping base clip's play time is counted from
     * baseAt, while a looping one follows world time.
     */
    private String baseClip = "misc.idle";
    private int baseAt;
    private int actionAt;
    /**
     * Starts 1000 ticks in the past, so the flinch layer's clock already reads 50 seconds before
     * her first hit.
     */
    private int hurtAt = -1000;
    private @Nullable String actionClip;   // the action clip playing, for the pose
    /**
     * The cached pose and the tick it was evaluated on; setting posedAt to Integer.MIN_VALUE
     * forces the next pose() call to evaluate again.
     */
    private double[][] posed = new double[0][];
    private int posedAt = Integer.MIN_VALUE;
    private final CharybdisPose.Layers layers = new CharybdisPose.Layers();

    /**
     * Players already sent the jamming message; resetDone clears it, so each player is told again
     * in a fresh fight.
     */
    private final Set<UUID> fieldNamed = new HashSet<>();

    /**
     * Starting cooldowns in ticks. They drop by one each non-calm fight tick, a move can start
     * only once its cooldown is at or below zero, and tickMove sets a new cooldown when the move
     * ends.
     */
    private int scalesCd = 140;
    private int rayCd = 160;
    private int diveCd = 260;
    private int blizzardCd = 120;
    private int summonCd = 0;  // she may summon at once
    private int bareTicks;
    private int quietTicks;
    private int regenCue;
    /**
     * The second phase's extra summon happens once; resetDone clears the flag so it can happen
     * again in a new fight.
     */
    private boolean summonedMore;
    /**
     * Set by testCalm; while true, tickFight only flies an idle orbit, stops the cooldowns and
     * starts no moves.
     */
    private boolean calm;

    // move scratch
    private Vec3 rayFrom = Vec3.ZERO;
    private Vec3 rayTo = Vec3.ZERO;
    private Vec3 diveFrom = Vec3.ZERO;
    private Vec3 diveTo = Vec3.ZERO;
    /**
     * UUIDs already struck during the current dive; cleared when the dive ends or is dropped.
     */
    private final Set<UUID> diveHit = new HashSet<>();

    /** Scale strikes waiting to land. */
    private final List<Strike> strikes = new ArrayList<>();
    /** Blizzard patches. */
    private final List<Blizzard> blizzards = new ArrayList<>();
    /**
     * Tick before which the jam effect is not shown again; adjustDamage and blocked both read and
     * set it, so the effect appears at most once per 6 ticks.
     */
    private int jamCue;

    /** A scale strike in flight. */
    static final class Strike {
        final Vec3 at;
        /**
         * The age at which the strike lands, counted from zero rather than as a world tick.
         */
        final int landsAt;
        int age;

        Strike(Vec3 at, int landsAt) {
            this.at = at;
            this.landsAt = landsAt;
        }
    }

    /** A blizzard patch. */
    static final class Blizzard {
        final Vec3 at;
        int age;

        Blizzard(Vec3 at) {
            this.at = at;
        }
    }

    public Charybdis(EntityType<? extends Charybdis> type, Level level) {
        super(type, level);
        xpReward = 200;
        // With noPhysics set, move() sets her position without block collision, so she can fly
        // through terrain and rise from underground.
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PITCH, 0.0F);
        builder.define(BANK, 0.0F);
    }

    // ===== BossMob =========================================================

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new FlyingPathNavigation(this, level) {
            @Override
            public boolean moveTo(double x, double y, double z, double speed) {
                // Always refuses, so goals that try to path her cannot move her; only fly and the
                // phase hooks set her position.
                return false;  // the drive flies; nothing else may steer her
            }
        };
    }

    @Override
    protected Vec3 restingSpot() {
        // RISE_TO above the anchor, the same height the intro ends at.
        return anchor().add(0, RISE_TO, 0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // The distance arrives squared, so the comparison means she renders out to 640 blocks.
        return d < 640.0 * 640.0;
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    void sound(SoundEvent event, float volume, float pitch) {
        level().playSound(null, getX(), getY() + 6, getZ(), event, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Counts leaves as ground (MOTION_BLOCKING), unlike onGround below, which ignores them; fly
     * and altitude use this one.
     */
    double groundY(ServerLevel level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
    }

    /** The point dropped to the ground. */
    Vec3 onGround(ServerLevel level, Vec3 p) {
        return new Vec3(p.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(p.x), Mth.floor(p.z)), p.z);
    }

    Vec3 forward() {
        // With Minecraft yaw, 0 degrees gives (0, 0, 1) and 90 degrees gives (-1, 0, 0); right()
        // is that vector turned a quarter, (-1, 0, 0) at yaw 0.
        double r = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    Vec3 right() {
        double r = Math.toRadians(getYRot());
        return new Vec3(-Math.cos(r), 0, -Math.sin(r));
    }

    /** A point by offsets along her right, up and forward axes. */
    Vec3 bodyPoint(double right, double up, double forward) {
        return position().add(right().scale(right)).add(forward().scale(forward)).add(0, up, 0);
    }

    /** A model-space point mapped into the world at half scale, with x and z flipped. */
    Vec3 modelPoint(double[] p) {
        // For example, model point (4, 20, -10) becomes 2 blocks to her left, 10 up and 5 ahead of
        // her feet.
        double k = 0.5;
        return bodyPoint(-p[0] * k, p[1] * k, -p[2] * k);
    }

    /** Her eye in the world, from the pose. */
    Vec3 eye() {
        return modelPoint(pose()[EYE_BONE]);
    }

    /** Whether she may hurt this: alive, not her own kind, not a creative or spectator player. */
    static boolean foeOf(LivingEntity e) {
        // Her own kind and her megalodons are excluded, so her area attacks never hit allies.
        if (!e.isAlive() || e instanceof Charybdis || e instanceof Megalodon) {
            return false;
        }
        return !(e instanceof Player p)
                || (!p.isCreative() && !p.isSpectator());
    }

    DamageSource scales(ServerLevel level) {
        return level.damageSources().source(CharybdisBoss.SCALES, this);
    }

    DamageSource ray(ServerLevel level) {
        return level.damageSources().source(CharybdisBoss.RAY, this);
    }

    /** Planar distance. */
    static double flat(Vec3 first, Vec3 second) {
        // Ignores height, so arena, field, strike and blizzard radii all measure as cylinders.
        return Math.hypot(first.x - second.x, first.z - second.z);
    }

    private static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/charybdis");
    /**
     * Limits the log to one warning per entity, shared by the pose and attitude checks.
     */
    private boolean warnedPose;

    private void keepParts(ServerLevel level) {
        double[][] at = pose();
        // A first call, a wrong count or any removed part rebuilds every part; each part is
        // positioned before being added so it spawns at its bone.
        if (bodyParts.size() != PARTS.size() || bodyParts.stream().anyMatch(p -> p.isRemoved())) {
            bodyParts.forEach(BossPart::discard);
            bodyParts.clear();
            for (int i = 0; i < PARTS.size(); i++) {
                PartSpec s = PARTS.get(i);
                BossPart p = BossPart.of(this, s.name(), s.w(), s.h(), s.factor());
                p.placeCentre(modelPoint(at[i]));
                level.addFreshEntity(p);
                bodyParts.add(p);
            }
        }
        // Runs on every call, moving each part to its bone in this tick's pose.
        for (int i = 0; i < PARTS.size(); i++) {
            bodyParts.get(i).placeCentre(modelPoint(at[i]));
        }
    }

    /** The base clip for her current state. */
    private String baseClipNow() {
        // Death overrides state. The names must match those used by base() and by the clip lengths
        // in CharybdisPose, or the server pose drifts from what clients see.
        if (isDeadOrDying()) {
            return "misc.die";
        }
        return switch (state()) {
            case INTRO -> "misc.intro";
            case STAGGER -> "misc.stagger";
            case DORMANT -> "misc.idle";
            case FIGHT -> "move.fly";
        };
    }

    /** Play time of a looping clip, on world time. */
    static double loopTime(Level level, String clip, float partialTick) {
        double len = CharybdisPose.length(clip);
        // Game time is wrapped at 72,000 ticks (3,600 seconds) before dividing by 20. For example,
        // game time 72,050 on a 2.0-second clip gives 2.5 seconds, then 0.5 into the loop; a clip
        // length of zero or less returns the raw seconds.
        double t = ((level.getGameTime() % 72_000L) + partialTick) / 20;
        return len > 0 ? t % len : t;
    }

    /** Her pose bones in model space, evaluated at most once per tick. */
    double[][] pose() {
        // Several callers read the pose within a tick (parts, eye, summon point), so one
        // evaluation per tick is shared.
        if (posedAt == tickCount) {
            return posed;
        }
        // Layers are rebuilt from scratch in a fixed order: base, then action, then hurt flinch,
        // then the root attitude.
        layers.clear();
        layers.add(baseClip, CharybdisPose.loops(baseClip)
                ? loopTime(level(), baseClip, 0) : (tickCount - baseAt) / 20.0);
        if (actionClip != null) {
            double t = (tickCount - actionAt) / 20.0;
            // A non-looping action clip is dropped once its play time passes its length, so later
            // poses stop using it.
            if (CharybdisPose.loops(actionClip) || t <= CharybdisPose.length(actionClip)) {
                layers.add(actionClip, t);
            } else {
                actionClip = null;  // finished
            }
        }
        double hurt = (tickCount - hurtAt) / 20.0;
        if (hurt <= CharybdisPose.length("misc.hurt")) {
            layers.add("misc.hurt", hurt);
        }
        // The root takes the synced attitude values, so the server pose matches what the renderer
        // draws.
        layers.root(bodyPitch(), bodyBank());
        posed = CharybdisPose.pivots(layers, POSE_BONES);
        posedAt = tickCount;
        // Any non-finite bone is set to (0, 0, 0), which modelPoint maps to her feet, so no part
        // is moved to an invalid position.
        for (double[] q : posed) {
            if (!Double.isFinite(q[0]) || !Double.isFinite(q[1]) || !Double.isFinite(q[2])) {
                if (!warnedPose) {
                    LOG.warn("Charybdis {}: a pose point is not finite (clips {} / {})", getId(), baseClip, actionClip);
                }
                warnedPose = true;
                q[0] = q[1] = q[2] = 0;
            }
        }
        return posed;
    }

    /** Trigger an action clip and layer it onto the pose. */
    private void act(String trigger) {
        triggerAnim("action", trigger);
        // Mirrors the trigger names in registerControllers: "roar" plays misc.roar and every move
        // trigger plays attack.<name>.
        actionClip = trigger.equals("roar") ? "misc.roar" : "attack." + trigger;
        actionAt = tickCount;
        // Forces the next pose() call to include the new clip, even later this same tick.
        posedAt = Integer.MIN_VALUE;
    }

    /** Drop the current move, ending the dive clip if she was diving. */
    private void dropMove() {
        // Only the dive's clip is stopped here; other move clips play out on their own.
        if (move == Move.DIVE) {
            endAct("dive");
            diveHit.clear();
        }
        move = null;
    }

    /** Stop an action clip and drop it from the pose. */
    private void endAct(String trigger) {
        stopTriggeredAnim("action", trigger);
        actionClip = null;
        posedAt = Integer.MIN_VALUE;
    }

    /** Where the parts' centres stand in the world by the current pose. */
    public List<Vec3> partCentres() {
        // Same mapping as keepParts, but only reports where the centres would be and moves no
        // entities.
        double[][] at = pose();
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < PARTS.size(); i++) {
            out.add(modelPoint(at[i]));
        }
        return out;
    }

    public static List<String> partNames() {
        return PARTS.stream().map(PartSpec::name).toList();
    }

    public List<BossPart> parts() {
        // A copy, so callers cannot add or remove parts from her list.
        return List.copyOf(bodyParts);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below runs on the server only.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        String clip = baseClipNow();
        // baseAt is reset only when the clip changes, so a held clip such as the stagger plays
        // from the tick she entered that state.
        if (!clip.equals(baseClip)) {
            baseClip = clip;
            baseAt = tickCount;
            posedAt = Integer.MIN_VALUE;
        }
        // Outside the fight no drive runs, so her rates are zeroed and her attitude eases back to
        // level.
        if (state() != State.FIGHT) {
            settle();
        }
        // keep her chunks ticking while she is awake
        if (isAlive() && state() != State.DORMANT && tickCount % 20 == 0) {
            level.getChunkSource().addTicketWithRadius(KEEP_TICKING, chunkPosition(), KEEP_RADIUS);
        }
        if (isAlive() && !isInvisible()) {
            // Forces keepParts to place the parts from this tick's pose, not from a pose cached
            // earlier in the tick.
            posedAt = Integer.MIN_VALUE;  // keepParts reads the pose; it must be this tick's
            keepParts(level);
        }
    }

    private static final TicketType KEEP_TICKING = new TicketType(60L, 6);
    private static final int KEEP_RADIUS = 3;

    /** Out of the fight: stop flying and ease her attitude toward level. */
    private void settle() {
        climbNow = 0;
        turnNow = 0;
        speedNow = 0;
        // Decays by 10% per tick: a 10-degree pitch falls to about 3.5 degrees after 10 ticks (0.9
        // to the 10th is about 0.35).
        pitchNow *= 0.9;
        bankNow *= 0.9;
        syncAttitude();
    }

    /** Write the body's attitude into the synced data, so the renderer sees what the drive does. */
    private void syncAttitude() {
        // A non-finite pitch or bank is reset to level before syncing, so the renderer never
        // receives a bad value.
        if (!Double.isFinite(pitchNow) || !Double.isFinite(bankNow)) {
            if (!warnedPose) {
                LOG.warn("Charybdis {}: her pitch/bank went non-finite ({}, {}); levelled",
                        getId(), pitchNow, bankNow);
            }
            warnedPose = true;
            pitchNow = bankNow = 0;
        }
        // Writes only when the value changes by more than 0.02, so a steady attitude is not resent
        // every tick.
        if (Math.abs(bodyPitch() - pitchNow) > 0.02) {
            entityData.set(PITCH, (float) pitchNow);
        }
        if (Math.abs(bodyBank() - bankNow) > 0.02) {
            entityData.set(BANK, (float) bankNow);
        }
    }

    /** Players within her field's radius are held in it; each is told once. */
    private void jamField(ServerLevel level) {
        Balance.BossField field = Balance.field("charybdis");
        // No field configured for this boss means no jamming at all.
        if (field == null) {
            return;
        }
        for (ServerPlayer p : level.players()) {
            // Spectators are skipped, and distance is planar, so height above or below her does
            // not matter.
            if (p.isSpectator() || flat(p.position(), position()) > field.radius()) {
                continue;
            }
            MagiculeFlow.inField(p, field, 15);
            // Set.add returns true only the first time, so each player gets the message once until
            // resetDone clears the set.
            if (fieldNamed.add(p.getUUID())) {
                p.sendSystemMessage(Component.translatable("boss.pelvanor_tempest.charybdis.jamming"));
            }
        }
    }

    // ===== parts =============================================================

    @Override
    public boolean hurtFromPart(ServerLevel level, BossPart part, DamageSource source, float amount) {
        // Part hits go through her own hurtServer, so they get the same damage adjustment,
        // quiet-timer reset and flinch as direct hits.
        return hurtServer(level, source, amount);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Her parts are separate entities, so they are discarded along with her.
        bodyParts.forEach(BossPart::discard);
        bodyParts.clear();
    }

    // ===== phase hooks =========================================================

    @Override
    protected boolean hiddenUntilRevealed() {
        return true;
    }

    @Override
    protected void introBegins(ServerLevel level) {
        setInvisible(true);
        // She starts BURIED blocks below the anchor and invisible; introTick lifts her and reveals
        // her.
        setPos(anchor().x, anchor().y - BURIED, anchor().z);
        Vfx.at(level, Vfx.Kind.CHARYBDIS_RISE, anchor())
                .entity(this).life(def().introTicks()).send();
        sound(CharybdisBoss.SOUND_RISE, 8, 0.7F);
    }

    @Override
    protected void introTick(ServerLevel level, int tick) {
        setYRot(anchorYaw());
        setYBodyRot(anchorYaw());
        setYHeadRot(anchorYaw());
        heading = anchorYaw();
        climbNow = 0;
        turnNow = 0;
        speedNow = 0;
        // u stays 0 until tick 40, then rises linearly to 1 at tick 110; ease is cubic ease-out.
        // At tick 75, u is 0.5 and ease 0.875, so she is 40 below the anchor plus 70 times 0.875,
        // which is 21.25 above it; at tick 110 she reaches 30 above.
        double u = tick < ERUPT_AT ? 0 : Math.min(1.0, (tick - ERUPT_AT) / (double) (RISEN_AT - ERUPT_AT));
        double ease = 1 - Math.pow(1 - u, 3);
        Vec3 a = anchor();
        setPos(a.x, a.y - BURIED + (BURIED + RISE_TO) * ease, a.z);
        setDeltaMovement(Vec3.ZERO);
        if (tick == ERUPT_AT) {
            sound(CharybdisBoss.SOUND_BLAST, 8, 0.6F);
            scar(level, a, 7, WorldScars.Style.CRATER);
        }
        if (tick >= REVEAL_AT && isInvisible()) {
            setInvisible(false);
        }
        // Parts are spawned only once she is visible, so there are no hitboxes while she is still
        // under the ground.
        if (tick >= REVEAL_AT) {
            keepParts(level);
        }
        if (tick == ROAR_AT - 30) {
            summonMegalodons(level, megalodonsFor(level, 6), true);
        }
        if (tick == ROAR_AT) {
            sound(CharybdisBoss.SOUND_ROAR, 10, 0.75F);
        }
        if (tick == ROAR_AT - 20 || tick == ROAR_AT + 30) {
            sound(CharybdisBoss.SOUND_WINGS, 7, 0.7F);
        }
    }

    /** Megalodons for the party: the base count plus more for each extra challenger. */
    private int megalodonsFor(ServerLevel level, int base) {
        // An empty arena counts as one challenger. With 3 challengers and addsPerPlayer 2, she
        // summons 6 + 2 * 2 = 10.
        int n = Math.max(1, challengersInArena(level).size());
        return base + def().addsPerPlayer() * (n - 1);
    }

    private void summonMegalodons(ServerLevel level, int n, boolean fromStorm) {
        Vec3 tail = modelPoint(pose()[TAIL_MOUTH_BONE]);
        for (int i = 0; i < n; i++) {
            // Angles are spaced evenly around the tail mouth with up to 0.3 radians of jitter;
            // each megalodon appears 14 to 24 blocks out and 4 to 12 blocks below that bone.
            double ang = Math.PI * 2 * i / n + random.nextDouble() * 0.3;
            Vec3 at = tail.add(Math.cos(ang) * (14 + random.nextDouble() * 10),
                    -4 - random.nextDouble() * 8, Math.sin(ang) * (14 + random.nextDouble() * 10));
            Megalodon m = (Megalodon) CharybdisBoss.MEGALODON.create(level, EntitySpawnReason.MOB_SUMMONED);
            // A failed creation skips that megalodon, so fewer than n may appear.
            if (m == null) {
                continue;
            }
            // Adding 90 degrees to the spawn angle faces the megalodon along the circle, and
            // circle() then starts it on its orbit around her position.
            m.setYRot((float) Math.toDegrees(ang) + 90);
            callAdd(level, m, at);
            m.circle(position(), ang);
            Vfx.at(level, Vfx.Kind.MEGALODON_SUMMON, at).entity(m).life(30).send();
        }
        sound(CharybdisBoss.SOUND_MEGALODON, 6, 0.7F);
    }

    @Override
    protected void phaseBegins(ServerLevel level, int phase) {
        // Any running move is dropped on a phase change, ending a dive clip and clearing its hit
        // set.
        dropMove();
        setInvisible(false);
        // The opening summon happens only when no adds are alive, so re-entering the first phase
        // does not stack megalodons.
        if (phase == PHASE_MEGALODONS && addsAlive(level) == 0) {
            summonMegalodons(level, addsFor(6), true);
            act("summon");
            sound(CharybdisBoss.SOUND_ROAR, 8, 0.9F);
        }
        if (phase == PHASE_SKIES) {
            sound(CharybdisBoss.SOUND_ROAR, 9, 0.8F);
            // Shortened cooldowns so the phase's signature attack, scales here and blizzard in the
            // third phase, comes soon after the change.
            scalesCd = 80;
        }
        if (phase == PHASE_CALAMITY) {
            sound(CharybdisBoss.SOUND_ROAR, 10, 0.7F);
            blizzardCd = 40;
        }
    }

    // ===== fight tick ==========================================================

    @Override
    protected void tickFight(ServerLevel level, int phase, List<ServerPlayer> in) {
        // Parts, field, aura, strikes, blizzards and regeneration all run before the calm and move
        // checks, so queued strikes and patches still resolve while she is calm or mid-move.
        keepParts(level);
        fallDistance = 0;
        if (tickCount % 10 == 0) {
            jamField(level);
        }
        if (tickCount % 100 == 0) {
            aura(level);
        }
        tickStrikes(level);
        tickBlizzards(level);
        // Runs only on the tick the bare window reaches zero, resending the aura with mode 0.
        if (bareTicks > 0 && --bareTicks == 0) {
            aura(level);  // her shield is back
        }
        regenerate(level, phase);

        if (calm) {
            fly(level, null, 0);
            return;
        }
        if (tickCount % 70 == 0) {
            sound(CharybdisBoss.SOUND_WINGS, 6, 0.65F + random.nextFloat() * 0.1F);
        }
        scalesCd--;
        rayCd--;
        diveCd--;
        blizzardCd--;
        summonCd--;

        // The chosen foe also becomes her mob target.
        ServerPlayer foe = foe(in);
        setTarget(foe);

        if (move != null) {
            // tickMove runs before fly, so fly sees this tick's moveTicks when it switches a dive
            // from run-up to run.
            tickMove(level);
            fly(level, foe, phase);
            return;
        }
        fly(level, foe, phase);
        if (foe == null) {
            return;
        }
        double d = Charybdis.flat(position(), foe.position());

        // The first matching branch wins. The first phase only summons or fires the ray; the
        // second summons once and then falls through to scales, ray and dive; the third puts the
        // blizzard first.
        if (phase == PHASE_MEGALODONS) {
            if (addsAlive(level) == 0 && summonCd <= 0) {
                start(level, Move.SUMMON, null);
            } else if (rayCd <= 0) {
                start(level, Move.RAY, foe);
            }
        } else if (phase == PHASE_SKIES && !summonedMore) {
            summonedMore = true;
            start(level, Move.SUMMON, null);
        } else if (phase == PHASE_CALAMITY && blizzardCd <= 0) {
            start(level, Move.BLIZZARD, foe);
        } else if (scalesCd <= 0) {
            start(level, Move.SCALES, foe);
        } else if (rayCd <= 0 && d > 18) {
            start(level, Move.RAY, foe);
        } else if (diveCd <= 0 && d > 30 && d < 80) {
            start(level, Move.DIVE, foe);
        }
    }

    // ===== the drive =============================================================

    /** Fly her toward the current move's goal, kept inside the arena and above the ground ahead. */
    private void fly(ServerLevel level, @Nullable LivingEntity foe, int phase) {
        Move m = move;
        Vec3 pos = position();
        double speed = CRUISE;
        // cruising height above the ground per phase
        double height = phase == PHASE_MEGALODONS ? 42 : phase == PHASE_SKIES ? 30 : 26;
        Vec3 goal;
        if (m == Move.DIVE) {
            if (moveTicks < DIVE_TELL) {
                goal = diveFrom;  // the run-up, sinking toward the pass height
                // The height falls linearly from the phase height to PASS over the run-up: halfway
                // through in the second phase it is 5 + 25 * 0.5 = 17.5.
                height = PASS + (height - PASS) * (1 - moveTicks / (double) DIVE_TELL);
                speed = CRUISE * 1.3;
            } else {
                goal = diveTo;    // one long committed line
                height = PASS;
                speed = RUSH;
            }
        } else if (foe != null) {
            // circle the foe at the move's distance
            Vec3 toMe = pos.subtract(foe.position()).multiply(1, 0, 1);
            // The goal sits 0.45 radians further around the foe from her current bearing, so it
            // keeps moving ahead of her and she circles.
            double ang = Math.atan2(toMe.z, toMe.x) + 0.45;
            // Circle radius depends on the move: 46 for the ray, 18 for scales, 38 otherwise.
            double radius = m == Move.RAY ? 46 : m == Move.SCALES ? 18 : 38;
            goal = foe.position().add(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
        } else {
            // With no foe, she laps the anchor at radius 40 and 0.004 radians per tick, about
            // 1,571 ticks per lap, at 70% of cruise speed.
            double ang = tickCount * 0.004;
            goal = anchor().add(Math.cos(ang) * 40, 0, Math.sin(ang) * 40);
            speed = CRUISE * 0.7;
        }
        // keep the goal inside the arena
        Vec3 a = anchor();
        // The goal is pulled in along its bearing to 14 blocks inside the arena edge: with an
        // arena radius of 100, a goal 120 out is moved to 86.
        double r = def().arenaRadius() - 14;
        Vec3 off = new Vec3(goal.x - a.x, 0, goal.z - a.z);
        if (off.length() > r) {
            goal = new Vec3(a.x + off.x / off.length() * r, goal.y, a.z + off.z / off.length() * r);
        }

        // on the dive's run she turns harder
        boolean lane = m == Move.DIVE && moveTicks >= DIVE_TELL;
        double maxTurn = lane ? TURN_LANE : TURN;
        Vec3 fwd = forward();
        // fly above the higher of the ground here and 30 blocks ahead
        double wantY = Math.max(groundY(level, pos.x, pos.z),
                groundY(level, pos.x + fwd.x * 30, pos.z + fwd.z * 30)) + height;
        // a dive may climb and sink faster
        double maxClimb = m == Move.DIVE ? CLIMB_DIVE : CLIMB;
        // restart the flight model if its speed no longer matches hers
        if (!flight.started() || Math.abs(flight.speed() - speedNow) > 1e-9) {
            setYRot((float) heading);
            flight.begin(this);
        }
        // The goal's y is replaced by wantY, so height comes from the ground and phase, never from
        // the foe.
        flight.step(this, new Vec3(goal.x, wantY, goal.z), speed, maxTurn, maxClimb, false);
        heading = getYRot();
        setYHeadRot(getYRot());
        speedNow = flight.speed();
        turnNow = flight.turn();
        climbNow = flight.climb();
        // Moves her by the velocity left after the step; noPhysics means no block collision is
        // applied.
        move(MoverType.SELF, getDeltaMovement());
        pitchNow = flight.pitch();
        // The flight model's bank is negated before syncing, so the model rolls the way the
        // renderer expects.
        bankNow = -flight.bank();
        syncAttitude();
    }

    /** Her speed from the flight model. */
    public double speedNow() {
        return speedNow;
    }

    /** Her turn rate from the flight model. */
    public double turnNow() {
        return turnNow;
    }

    /** In the fight the drive moves her; the usual travel runs only outside it. */
    @Override
    public void travel(Vec3 input) {
        // Outside the fight the usual travel runs; in the fight only fly moves her.
        if (state() != State.FIGHT) {
            super.travel(input);
        }
    }

    // ===== moves ===============================================================

    private void start(ServerLevel level, Move m, @Nullable LivingEntity target) {
        move = m;
        moveTicks = 0;
        moveTarget = target;
        // The lower-cased move name is both the registered trigger and the base of the attack clip
        // that the pose layers.
        act(m.name().toLowerCase(Locale.ROOT));
        switch (m) {
            case SUMMON -> sound(CharybdisBoss.SOUND_ROAR, 8, 0.9F);
            case SCALES -> scalesBegin(level);
            case RAY -> rayBegins(level, target);
            case DIVE -> diveBegins(level, target);
            case BLIZZARD -> blizzardBegins(level);
        }
    }

    private void tickMove(ServerLevel level) {
        Move m = move;
        if (m == null) {
            return;
        }
        // The pre-increment makes t run from 1 to Move.ticks over the move.
        int t = ++moveTicks;
        switch (m) {
            case SUMMON -> {
                if (t == 20) {
                    // The spawn happens on tick 20 of the move: addsFor(6) in the first phase,
                    // addsFor(2) later.
                    summonMegalodons(level, phase() == PHASE_MEGALODONS
                            ? addsFor(6) : addsFor(2), false);
                }
                if (t >= m.ticks) {
                    summonCd = 400;
                }
            }
            case SCALES -> {
                if (t == SCALE_TELL) {
                    scalesBurst(level);
                }
                if (t >= m.ticks) {
                    // Cooldowns are set on the move's last tick: 360 to 439 in the third phase,
                    // 460 to 539 before it.
                    scalesCd = (phase() == PHASE_CALAMITY ? 360 : 460) + random.nextInt(80);
                }
            }
            case RAY -> {
                rayTick(level, t);
                if (t >= m.ticks) {
                    // 300, 240 or 170 ticks by phase, plus 0 to 59.
                    rayCd = (phase() == PHASE_MEGALODONS ? 300 : phase() == PHASE_SKIES ? 240 : 170)
                            + random.nextInt(60);
                }
            }
            case DIVE -> {
                diveTick(level, t);
                if (t >= m.ticks) {
                    diveHit.clear();
                    endAct("dive");
                    // The dive's clip and hit set are ended here because its clip, unlike the
                    // others, is stopped explicitly.
                    diveCd = (phase() == PHASE_CALAMITY ? 280 : 360) + random.nextInt(80);
                }
            }
            case BLIZZARD -> {
                if (t >= m.ticks) {
                    blizzardCd = 300 + random.nextInt(80);
                }
            }
        }
        if (t >= m.ticks) {
            // The move is cleared on its last tick, so the next tickFight can choose a new move.
            move = null;
        }
    }

    // ----- scales launch -----

    private void scalesBegin(ServerLevel level) {
        // wind-up
        Vfx.at(level, Vfx.Kind.CHARYBDIS_SCALE_STORM, position())
                .entity(this).dir(new Vec3(50, 30, 0)).life(80).send();
        // Only the wind-up effect and sound; the shield drops and strikes are queued at
        // SCALE_TELL, 50 ticks in.
        sound(CharybdisBoss.SOUND_SCALES, 8, 0.8F);
    }

    private void scalesBurst(ServerLevel level) {
        sound(CharybdisBoss.SOUND_SCALES, 9, 1.0F);
        // Shedding the scales opens a 400-tick window of doubled physical damage, and the aura is
        // sent straight away in mode 1.
        bareTicks = BARE_TICKS;
        aura(level);
        for (ServerPlayer p : challengersInArena(level)) {
            if (!foeOf(p)) {
                continue;
            }
            // Each eligible challenger gets STRIKES launches, each aimed when it comes due rather
            // than now, so moving players are tracked.
            for (int i = 0; i < STRIKES; i++) {
                int delay = 30 + i * SCALE_SPREAD / STRIKES + random.nextInt(4);
                pending.add(new Pending(p.getUUID(), tickCount + delay));
            }
        }
    }

    /** Scale launches queued per target. */
    private final List<Pending> pending = new ArrayList<>();

    /**
     * A queued launch: the target's UUID and the world tick at which to place its strike.
     */
    record Pending(UUID target, int at) {
    }

    private void tickStrikes(ServerLevel level) {
        // Due entries are removed whether or not the target was found alive, so a launch at a dead
        // or missing target is simply lost.
        pending.removeIf(entry -> {
            if (tickCount < entry.at()) {
                return false;
            }
            Entity found = level.getEntity(entry.target());
            if (found instanceof LivingEntity t && t.isAlive()) {
                // aim ahead of the target's motion, with some scatter
                Vec3 lead = t.getDeltaMovement().multiply(1, 0, 1).scale(8);
                Vec3 at = onGround(level, t.position().add(lead)
                        .add((random.nextDouble() - 0.5) * 5, 0, (random.nextDouble() - 0.5) * 5));
                Strike s = new Strike(at, STRIKE_WARN);
                strikes.add(s);
                // The direction from 4 blocks above her toward the strike point, for the effect's
                // incoming streak.
                Vec3 from = position().add(0, 4, 0).subtract(at).normalize().scale(-1);
                Vfx.at(level, Vfx.Kind.CHARYBDIS_SCALE_STRIKE, at)
                        .dir(from).size(STRIKE_RADIUS).param(STRIKE_WARN).life(30).send();
            }
            return true;
        });
        // A one-element array so the lambda can count; at most 3 impact sounds play per tick
        // however many strikes land.
        int[] sounds = {0};
        strikes.removeIf(s -> {
            s.age++;
            if (s.age == s.landsAt) {
                if (sounds[0]++ < 3) {
                    level.playSound(null, s.at.x, s.at.y + 1, s.at.z,
                            CharybdisBoss.SOUND_SCALE_HIT, SoundSource.HOSTILE, 2.5F, 0.8F + random.nextFloat() * 0.3F);
                }
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(s.at, s.at).inflate(STRIKE_RADIUS, 3, STRIKE_RADIUS),
                        e -> foeOf(e) && Charybdis.flat(e.position(), s.at) < STRIKE_RADIUS)) {
                    e.hurtServer(level, scales(level), 7);
                }
                if (random.nextInt(3) == 0) {
                    scar(level, s.at, 1.5, WorldScars.Style.CRATER);
                }
            }
            return s.age >= s.landsAt;
        });
    }

    // ----- lightning ray -----

    private void rayBegins(ServerLevel level, @Nullable LivingEntity target) {
        // The line is centred on the target, or 30 blocks ahead when there is none.
        Vec3 c = target != null ? target.position() : position().add(forward().scale(30));
        Vec3 across = c.subtract(position()).multiply(1, 0, 1);
        // The sweep runs across her line of approach; a target straight below gives no horizontal
        // direction, so her right axis is used instead, and a coin flip picks the sweep's
        // direction.
        across = across.lengthSqr() < 0.001 ? right() : new Vec3(-across.z, 0, across.x).normalize();
        if (random.nextBoolean()) {
            across = across.scale(-1);
        }
        rayFrom = onGround(level, c.subtract(across.scale(RAY_HALF)));
        rayTo = onGround(level, c.add(across.scale(RAY_HALF)));
        Vfx.at(level, Vfx.Kind.CHARYBDIS_RAY, rayFrom)
                .entity(this).dir(rayTo.subtract(rayFrom)).param(RAY_TELL).size(RAY_RADIUS).life(RAY_TELL + RAY_SWEEP).send();
        sound(CharybdisBoss.SOUND_RAY_CHARGE, 8, 0.8F);
    }

    private void rayTick(ServerLevel level, int t) {
        if (t == RAY_TELL) {
            sound(CharybdisBoss.SOUND_RAY, 10, 0.8F);
        }
        // Active for t from 30 to 60 inclusive, 31 ticks; u goes from 0 to 1 along the ground
        // line.
        if (t < RAY_TELL || t > RAY_TELL + RAY_SWEEP) {
            return;
        }
        double u = (t - RAY_TELL) / (double) RAY_SWEEP;
        Vec3 p = onGround(level, rayFrom.lerp(rayTo, u));

        Vec3 eye = eye();
        Vec3 beam = p.subtract(eye);
        double len = beam.length();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(p, p).inflate(4, 6, 4), Charybdis::foeOf)) {
            Vec3 c = e.getBoundingBox().getCenter();
            // Projects each foe's centre onto the beam from her eye to the ground point and clamps
            // it to the segment, giving the nearest point of the beam.
            double along = c.subtract(eye).dot(beam) / Math.max(0.001, len * len);
            Vec3 near = eye.add(beam.scale(Mth.clamp(along, 0, 1)));
            // A foe is hit near the beam or near its ground point: a player 0.6 wide counts if
            // within 1.6 + 0.3 + 0.6 = 2.5 blocks of the beam, or within 2.4 planar blocks of the
            // point.
            boolean hit = near.distanceTo(c) <= RAY_RADIUS + e.getBbWidth() * 0.5 + 0.6
                    || flat(c, p) <= RAY_RADIUS + 0.8;
            // Foes still in invulnerability frames are skipped, so the beam's per-tick checks do
            // not stack damage.
            if (!hit || e.getInvulnerableTime() > 0) {
                continue;
            }
            // Foes for which Toughness.nullifies holds take 15 instead of 10.
            float dmg = Toughness.nullifies(e) ? 15 : 10;
            e.hurtServer(level, ray(level), dmg);
        }
        // A ground blast every 4 ticks of the sweep, at t = 30, 34, up to 58: eight blasts of 4
        // explosion damage within 3.5 blocks.
        if ((t - RAY_TELL) % 4 == 0) {
            level.playSound(null, p.x, p.y + 1, p.z, CharybdisBoss.SOUND_BLAST, SoundSource.HOSTILE, 4, 0.8F + random.nextFloat() * 0.3F);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(p, p).inflate(3.5), Charybdis::foeOf)) {
                if (e.position().distanceTo(p) < 3.5) {
                    e.hurtServer(level, level.damageSources().explosion(this, this), 4);
                }
            }
            scar(level, p, 2.5, WorldScars.Style.CRATER);
        }
    }

    // ----- dive -----

    private void diveBegins(ServerLevel level, @Nullable LivingEntity target) {
        // For example, with the target at the origin and her at x = -50, dir is +x, diveFrom is x
        // = -31.5 and diveTo is x = 38.5, each dropped to the ground.
        Vec3 t = target != null ? target.position() : position().add(forward().scale(40));
        Vec3 dir = t.subtract(position()).multiply(1, 0, 1);
        dir = dir.lengthSqr() < 0.001 ? forward() : dir.normalize();
        diveFrom = onGround(level, t.subtract(dir.scale(DIVE_LENGTH * 0.45)));
        diveTo = onGround(level, t.add(dir.scale(DIVE_LENGTH * 0.55)));
        Vfx.at(level, Vfx.Kind.CHARYBDIS_DIVE, diveFrom)
                .entity(this).dir(diveTo.subtract(diveFrom)).param(DIVE_TELL).size(12).life(Move.DIVE.ticks).send();
        sound(CharybdisBoss.SOUND_ROAR, 8, 1.0F);
    }

    private void diveTick(ServerLevel level, int t) {
        if (t == DIVE_TELL) {
            sound(CharybdisBoss.SOUND_WINGS, 9, 0.55F);
        }
        // on the run, anything her body's boxes touch is hit once
        if (t < DIVE_TELL) {
            return;
        }
        // Her own box and every part's box, each grown by 1 block, form the hit shape, so wing
        // tips strike as well as the body.
        List<AABB> boxes = new ArrayList<>();
        boxes.add(getBoundingBox().inflate(1));
        for (BossPart p : bodyParts) {
            boxes.add(p.getBoundingBox().inflate(1));
        }
        // A wide search within 75 blocks, then an exact box test, because parts can sit far from
        // her own box.
        AABB all = getBoundingBox().inflate(75, 12, 75);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, all, Charybdis::foeOf)) {
            // Each entity is hit at most once per dive. The set is cleared when a dive ends or is
            // dropped.
            if (diveHit.contains(e.getUUID())) {
                continue;
            }
            AABB eb = e.getBoundingBox();
            if (boxes.stream().noneMatch(b -> b.intersects(eb))) {
                continue;
            }
            diveHit.add(e.getUUID());
            e.hurtServer(level, level.damageSources().mobAttack(this), 14);
            Vec3 away = e.position().subtract(position()).multiply(1, 0, 1);
            away = away.lengthSqr() < 0.001 ? right() : away.normalize();
            // Knockback is 2.2 directly away from her, plus 0.8 along her heading and 0.9 up.
            e.setDeltaMovement(away.scale(2.2).add(forward().scale(0.8)).add(0, 0.9, 0));
            if (e instanceof ServerPlayer sp) {
                // Without this the server's velocity change would not reach the player's client.
                sp.syncVelocity = true;  // send the knockback to the client
            }
        }
        // flatten the ground ahead of her
        if (t % 3 == 0) {
            // Every third tick of the run, erases ground 6 blocks around a point 14 ahead of and 3
            // above her feet.
            scar(level, bodyPoint(0, 3, 14), 6, WorldScars.Style.ERASE);
        }
    }

    // ----- blizzard -----

    private void blizzardBegins(ServerLevel level) {
        int n = 0;
        for (ServerPlayer p : challengersInArena(level)) {
            // Non-foes are skipped before n is counted, so the first four eligible challengers
            // each get a patch and any further ones get none.
            if (!foeOf(p) || n++ >= 4) {
                continue;
            }
            Vec3 at = onGround(level, p.position());  // at the player's feet
            blizzards.add(new Blizzard(at));
            Vfx.at(level, Vfx.Kind.CHARYBDIS_BLIZZARD, at)
                    .size(BLIZZARD_RADIUS).param(BLIZZARD_TELL).life(BLIZZARD_TELL + BLIZZARD_LIFE).send();
        }
        sound(CharybdisBoss.SOUND_BLIZZARD, 8, 0.8F);
    }

    private void tickBlizzards(ServerLevel level) {
        blizzards.removeIf(b -> {
            b.age++;
            if (b.age == BLIZZARD_TELL) {
                level.playSound(null, b.at.x, b.at.y + 2, b.at.z,
                        CharybdisBoss.SOUND_BLIZZARD, SoundSource.HOSTILE, 5, 0.7F);
            }
            // Pulses every 10 ticks once the tell is over: ages 40, 50, up to 130, ten pulses, the
            // last on the tick the patch is removed.
            if (b.age > BLIZZARD_TELL && b.age % 10 == 0) {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(b.at, b.at).inflate(BLIZZARD_RADIUS, 12, BLIZZARD_RADIUS),
                        e -> foeOf(e) && Charybdis.flat(e.position(), b.at) < BLIZZARD_RADIUS)) {
                    e.hurtServer(level, level.damageSources().source(DamageTypes.FREEZE, this), 2.5F);
                    // Each pulse adds 50 frozen ticks, capped at 60 past the freeze threshold;
                    // slowness lasts 30 ticks at amplifier 2.
                    e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 60, e.getTicksFrozen() + 50));
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2), this);
                }
            }
            return b.age >= BLIZZARD_TELL + BLIZZARD_LIFE;
        });
    }

    // ----- regeneration -----

    private void regenerate(ServerLevel level, int phase) {
        // Counted every fight tick, in every phase, so the quiet spell can build even in the first
        // phase.
        quietTicks++;
        if (phase == PHASE_MEGALODONS || quietTicks < REGEN_QUIET || getHealth() >= getMaxHealth()) {
            return;
        }
        // after a quiet spell she heals a share of her health each second
        if (tickCount % 20 == 0) {
            // Heals 1.2% of max health per second in the third phase and 0.8% in the second: 12 or
            // 8 health at 1000 max.
            heal(getMaxHealth() * (phase == PHASE_CALAMITY ? 0.012F : 0.008F));
            // Starting at 0, the effect shows on the first heal, then regenCue counts 2, 1, 0, so
            // it shows on every third heal, once per 3 seconds.
            if (regenCue-- <= 0) {
                regenCue = 2;
                Vfx.at(level, Vfx.Kind.CHARYBDIS_REGEN, position())
                        .entity(this).life(40).send();
            }
        }
    }

    // ----- aura -----

    private void aura(ServerLevel level) {
        // Mode 2 while staggered, 1 while her scales are shed, 0 otherwise.
        int mode = state() == State.STAGGER ? 2 : bareTicks > 0 ? 1 : 0;
        Vfx.at(level, Vfx.Kind.CHARYBDIS_AURA, position())
                .entity(this).param(mode).life(110).send();
    }

    // ===== hurt ================================================================

    @Override
    protected float adjustDamage(ServerLevel level, DamageSource source, float amount,
                                 BossDef.@Nullable DamageRule rule) {
        // Explosions pass unchanged, non-physical hits take JAMMED, and physical hits take BARE
        // only while her scales are shed.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            return amount;  // explosions pass unchanged
        }
        if (!Toughness.physical(source)) {
            if (jamCue <= tickCount) {
                jamCue = tickCount + 6;
                Entity at = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
                // The effect is placed on her surface nearest the attacker, or 6 blocks above her
                // feet when no entity is known.
                Vec3 where = at == null ? position().add(0, 6, 0) : nearestPoint(at.position());
                Vfx.at(level, Vfx.Kind.CHARYBDIS_JAM, where)
                        .entity(this).size(1.5).life(16).send();
                level.playSound(null, where.x, where.y, where.z, CharybdisBoss.SOUND_JAM,
                        SoundSource.HOSTILE, 2.5F, 0.9F + random.nextFloat() * 0.2F);
            }
            return amount * JAMMED;
        }
        return bareTicks > 0 ? amount * BARE : amount;
    }

    /**
     * Clamps the point into her box and each part's box and keeps the closest result; a point
     * inside a box returns itself.
     */
    public Vec3 nearestPoint(Vec3 p) {
        Vec3 best = getBoundingBox().getCenter();
        double bd = Double.MAX_VALUE;
        List<AABB> boxes = new ArrayList<>();
        boxes.add(getBoundingBox());
        for (BossPart part : bodyParts) {
            boxes.add(part.getBoundingBox());
        }
        for (AABB b : boxes) {
            Vec3 c = new Vec3(Mth.clamp(p.x, b.minX, b.maxX), Mth.clamp(p.y, b.minY, b.maxY), Mth.clamp(p.z, b.minZ, b.maxZ));
            double d = c.distanceToSqr(p);
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Only hits that land during the fight reset the quiet timer; one in four also triggers
        // the flinch and its sound.
        if (hurt && state() == State.FIGHT) {
            quietTicks = 0;
            if (random.nextInt(4) == 0) {
                triggerAnim("hurt", "hurt");
                // Starting the flinch layer in the server pose matches the hurt controller's
                // triggered clip.
                hurtAt = tickCount;
                sound(CharybdisBoss.SOUND_HURT, 6, 0.8F + random.nextFloat() * 0.2F);
            }
        }
        return hurt;
    }

    @Override
    protected void blocked(ServerLevel level, DamageSource source,
                           BossDef.@Nullable DamageRule rule) {
        // show the block while her megalodons are alive
        if (state() == State.FIGHT && addsAlive(level) > 0 && jamCue <= tickCount) {
            jamCue = tickCount + 6;
            Entity at = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
            Vfx.at(level, Vfx.Kind.CHARYBDIS_JAM,
                            at == null ? position().add(0, 6, 0) : nearestPoint(at.position()))
                    .entity(this).size(2).life(16).send();
        }
    }

    // ===== the fall ============================================================

    @Override
    protected void staggerBegins(ServerLevel level) {
        // Dropping the move and clearing every queued strike and patch means nothing she started
        // keeps hurting players while she falls.
        dropMove();
        strikes.clear();
        pending.clear();
        blizzards.clear();
        sound(CharybdisBoss.SOUND_DEATH, 9, 0.9F);
        voice(level, "boss.pelvanor_tempest.charybdis.falls");
        aura(level);
    }

    @Override
    protected void staggerTick(ServerLevel level, int tick) {
        keepParts(level);
        // fall to the ground, faster each tick
        double floor = onGround(level, position()).y;
        double y = getY();
        if (y > floor + 0.1) {
            // She drops 0.15 + 0.02 * tick per tick, capped at 0.9, so 0.35 on tick 10 and the cap
            // from tick 38, while drifting 0.2 forward.
            double ny = Math.max(floor, y - Math.min(0.9, 0.15 + tick * 0.02));
            setPos(getX() + forward().x * 0.2, ny, getZ() + forward().z * 0.2);
            // True only on the tick she reaches the floor, since later ticks fail the height check
            // above, so the landing crater and sound play once.
            if (ny <= floor) {
                sound(CharybdisBoss.SOUND_BLAST, 9, 0.5F);
                scar(level, position(), 9, WorldScars.Style.CRATER);
            }
        }
        setDeltaMovement(Vec3.ZERO);
        if (tick % 40 == 1) {
            aura(level);
        }
    }

    @Override
    protected void resetDone(ServerLevel level) {
        // Clears all fight state so a new fight starts with no move, clip, strikes, field messages
        // or bare window, and with the second-phase summon available again.
        dropMove();
        actionClip = null;
        fieldNamed.clear();
        strikes.clear();
        pending.clear();
        blizzards.clear();
        bareTicks = 0;
        summonedMore = false;
    }

    // ===== death ================================================================

    @Override
    protected void tickDeath() {
        deathTime++;
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        // The death effect and sound play only on the first tick, and not at all when she was
        // devoured.
        if (deathTime == 1 && !wasDevoured()) {
            Vfx.at(level, Vfx.Kind.CHARYBDIS_DEATH, position())
                    .entity(this).size(70).life(60).send();
            sound(CharybdisBoss.SOUND_DEATH, 10, 0.7F);
        }
        // She is removed after 50 ticks, or after 2 when devoured.
        if (deathTime >= (wasDevoured() ? 2 : 50)) {
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // ===== sounds ==============================================================

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // She makes ambient sounds only during the fight, every 200 ticks by the interval below.
        return state() == State.FIGHT ? CharybdisBoss.SOUND_VOICE : null;
    }

    public int getAmbientSoundInterval() {
        return 200;
    }

    @Override
    protected float getSoundVolume() {
        return 8.0F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CharybdisBoss.SOUND_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return CharybdisBoss.SOUND_DEATH;
    }

    // ===== debug / introspection ============================================

    public void testMove(String name, @Nullable LivingEntity target) {
        if (level() instanceof ServerLevel level) {
            // An unknown name makes Move.valueOf throw; on the client this does nothing.
            start(level, Move.valueOf(name.toUpperCase(Locale.ROOT)), target);
        }
    }

    public void testCalm(boolean on) {
        calm = on;
        // Turning calm on also drops the running move and every queued strike and patch.
        if (on) {
            dropMove();
            strikes.clear();
            pending.clear();
            blizzards.clear();
        }
    }

    public boolean bare() {
        return bareTicks > 0;
    }

    public int strikesPending() {
        return strikes.size() + pending.size();
    }

    public int blizzardsBlowing() {
        return blizzards.size();
    }

    public @Nullable String moveName() {
        return move == null ? null : move.name().toLowerCase(Locale.ROOT);
    }

    public Vec3[] rayLine() {
        return new Vec3[]{rayFrom, rayTo};
    }

    /** In STAGGER and down on the ground. */
    public boolean testFallLanded() {
        // Landed means within 0.1 blocks of the ground, measured ignoring leaves as staggerTick
        // does.
        return state() == State.STAGGER && level() instanceof ServerLevel l
                && getY() <= onGround(l, position()).y + 0.1;
    }

    /** Height above the ground under her. */
    public double altitude() {
        // Measured against ground that counts leaves, as fly does; reads 0 on the client.
        return level() instanceof ServerLevel l ? getY() - groundY(l, getX(), getZ()) : 0;
    }

    // ===== animation ============================================================

    // The base clip follows her state; attack clips and the hurt flinch are triggered on their own layers.

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends state changes over 8 ticks.
        controllers.add(new AnimationController<>("base", 8, this::base));
        AnimationController<Charybdis> action =
                new AnimationController<>("action", 4, test -> PlayState.STOP);
        for (Move m : Move.values()) {
            String clip = "attack." + m.name().toLowerCase(Locale.ROOT);
            action.triggerableAnim(m.name().toLowerCase(Locale.ROOT),
                    RawAnimation.begin().thenPlay(clip));
        }
        action.triggerableAnim("roar", RawAnimation.begin().thenPlay("misc.roar"));
        controllers.add(action);
        AnimationController<Charybdis> hurt =
                new AnimationController<>("hurt", 2, test -> PlayState.STOP);
        // Flinches play on their own controller so they overlay the base and action clips without
        // interrupting them.
        hurt.triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
        controllers.add(hurt);
    }

    private PlayState base(AnimationTest<Charybdis> test) {
        if (isDeadOrDying()) return test.setAndContinue(DIE);
        return switch (state()) {
            case INTRO -> test.setAndContinue(INTRO);
            case STAGGER -> test.setAndContinue(STAGGER);
            // Looping states go through locked() so clients match the world-time play that pose()
            // uses on the server.
            case DORMANT -> locked(test, IDLE, "misc.idle");
            case FIGHT -> locked(test, FLY, "move.fly");
        };
    }

    /** Keep a loop clip in step with world time, correcting drift of more than 0.08 seconds. */
    private PlayState locked(
            AnimationTest<Charybdis> test,
            RawAnimation anim, String clip) {
        var play = test.setAndContinue(anim);
        var c = test.controller();
        double len = CharybdisPose.length(clip);
        // Skipped when the clip length is unknown, before playback has started, or during a
        // transition, so blends are not cut short.
        if (len > 0 && c.getCurrentAnimationTime() >= 0 && !c.isTransitioning()) {
            float pt = test.getDataOrDefault(DataTickets.PARTIAL_TICK, 0F);
            double want = loopTime(level(), clip, pt);
            double off = Math.abs(c.getCurrentAnimationTime() % len - want);
            // The smaller of the two differences handles the wrap at the loop's end: on a
            // 2.0-second clip at 1.98 with 0.02 wanted, the gap is 0.04, so no correction.
            if (Math.min(off, len - off) > 0.08) {
                c.setAnimationTime(want);
            }
        }
        return play;
    }
}
