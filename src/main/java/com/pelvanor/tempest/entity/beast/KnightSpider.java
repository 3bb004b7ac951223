/*
 * Runs an armoured spider's combat on the server: the goal selector picks stab, slash or sweep
 * through the Striker callbacks of a strike goal, while tickMoves drives its own two moves,
 * sidestep and brace, one tick at a time. The fields move, moveT and moveFoe hold the running
 * move, and moveT of -1 means none is running. The Act goal, the strike picker, hurtServer and
 * actuallyHurt all read moveT to stay out of the way of a running move. hurtServer scales incoming
 * damage by magic, brace and hit direction, and it is what starts a brace or a reactive sidestep.
 * perform plays the same moves on demand through a scheduler that tick advances.
 */
package com.pelvanor.tempest.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.npc.VillageNpc;
import com.pelvanor.tempest.skill.SkillDamageSource;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An armoured spider that picks its attacks by the situation: stabs and slashes at a single foe,
 * sweeps when crowded or when the target is off to the side, and sidesteps or braces when struck.
 * Weak magic hits barely scratch it. Before its first fight it gives a threat display, unless it
 * was hit first.
 *
 * <p>Brace: while braced, blows from the front are almost fully soaked and blows from the side
 * halved; a blow from behind breaks the brace.
 */
public class KnightSpider extends Monster implements GeoEntity {

    public static final int EP = 9500;
    /**
     * Horizontal half-width of the box WeakestIntruder searches for targets; vertically that box
     * reaches only 6 blocks each way.
     */
    public static final double TERRITORY = 14.0;
    /**
     * Magic hits below this many points are cut to a tenth in hurtServer, so 6 becomes 0.6, while
     * a magic hit of 8 or more passes in full.
     */
    public static final float WEAK_MAGIC = 8.0F;

    /** Shell colours. Mauve is the common one; one spawn in four is umber. */
    private static final String[] LOOKS = {"mauve", "umber"};
    /**
     * Synced index into LOOKS. Every write clamps it to 0..LOOKS.length-1, so look() cannot index
     * out of range even from a bad save.
     */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData
            .defineId(KnightSpider.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    /**
     * Holds the last frame, so the body stays posed while tickDeath runs.
     */
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /** Stab: a thrust straight at the target. */
    static final BeastKit.Strike STAB = new BeastKit.Strike("stab", 9, 18, 2.0, 14);
    /** Slash: forelegs swung across the front, hitting everyone ahead. */
    static final BeastKit.Strike SLASH = new BeastKit.Strike("slash", 7, 16, 2.4, 20);

    /** Sweep: hits everything around it at once. */
    static final int SWEEP_CONTACT = 10;
    /**
     * sweep() and crowd() work out their own radius as half the body width plus 2.4, matching this
     * value.
     */
    static final double SWEEP_REACH = 2.4;
    static final BeastKit.Strike SWEEP = new BeastKit.Strike("sweep", SWEEP_CONTACT, 22, SWEEP_REACH,
            16);

    /** The dodge: it steps sideways out of a swing, then stabs back. */
    static final int SIDESTEP_DASH = 7;
    /**
     * Counted in ticks of moveT: the dash runs on ticks 1 to 7, the counter stab lands on tick 12,
     * and the move ends on tick 20.
     */
    static final int SIDESTEP_CONTACT = 12;
    static final int SIDESTEP_LENGTH = 20;
    /**
     * Per-tick dash speed, raised by 1.25 on the first two ticks (0.525). Over 7 ticks at 0.42 it
     * gives the 2.94 blocks that startSidestep probes for room.
     */
    static final double SIDESTEP_SPEED = 0.42;

    /**
     * Brace: it plants and, from {@link #BRACE_CONTACT} ticks in, soaks blows for {@link
     * #BRACE_TICKS} ticks.
     */
    static final int BRACE_CONTACT = 5;
    /**
     * braceLeft is set to this on the contact tick and then counts down, so a full brace holds the
     * spider for about 45 ticks.
     */
    static final int BRACE_TICKS = 40;
    /** How hard a blow has to land before it decides to brace instead of dodge. */
    static final float BRACE_ABOVE = 6.0F;

    /**
     * Cooldowns in ticks, counted down once per server tick in tickMoves, even while a move runs;
     * 100 ticks is five seconds at the normal 20 ticks a second.
     */
    static final int SWEEP_COOLDOWN = 100;
    static final int SIDESTEP_COOLDOWN = 80;
    static final int BRACE_COOLDOWN = 220;

    /**
     * Each entry pairs a move name with its contact tick and a tag string. The ticks are read from
     * the same constants the moves use, so this list follows any change to them.
     */
    public static final List<JuraMoves.Move> MOVES = List.of(
            new JuraMoves.Move("stab", STAB.contact(), "M"),
            new JuraMoves.Move("slash", SLASH.contact(), "M"),
            new JuraMoves.Move("sweep", SWEEP_CONTACT, "M"),
            new JuraMoves.Move("sidestep", SIDESTEP_CONTACT, "Mv"),
            new JuraMoves.Move("brace", BRACE_CONTACT, "D"));

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * threat counts down the ticks left in the threat display; warned records that the display can
     * no longer start.
     */
    private int threat;
    private boolean warned;

    private String move = "";
    /**
     * -1 when idle; begin sets it to 0 and tickMoves raises it before acting, so the first acting
     * tick of a move is 1.
     */
    private int moveT = -1;
    /**
     * Above zero only while the brace is soaking blows, so it stays 0 during the first
     * BRACE_CONTACT ticks of a brace.
     */
    private int braceLeft;
    private int sweepCd;
    private int sidestepCd;
    private int braceCd;
    /**
     * The foe fixed when the move started; tickMoves treats it as absent once it dies.
     */
    private @Nullable LivingEntity moveFoe;
    /**
     * Horizontal unit direction of the current sidestep, chosen once in startSidestep.
     */
    private Vec3 sideDir = Vec3.ZERO;

    public KnightSpider(EntityType<? extends KnightSpider> type, Level level) {
        super(type, level);
        this.xpReward = 25;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 62.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to index 0, the mauve shell, until finalizeSpawn or a load sets it.
        builder.define(LOOK, 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Look", entityData.get(LOOK));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Clamped on load, so an out-of-range saved value falls back to the nearest valid look.
        entityData.set(LOOK, Mth.clamp(input.getIntOr("Look", 0), 0, LOOKS.length - 1));
    }

    public String look() {
        return LOOKS[Mth.clamp(entityData.get(LOOK), 0, LOOKS.length - 1)];
    }

    public void setLook(int look) {
        entityData.set(LOOK, Mth.clamp(look, 0, LOOKS.length - 1));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // nextInt(4) is 0 one time in four, and that gives index 1, the umber shell.
        setLook(random.nextInt(4) == 0 ? 1 : 0);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    protected void registerGoals() {
        // Threat and Act share priority 1 and sit above the strike goal at 2, and both claim the
        // move, look and jump flags. While a display or a move runs, the strike goal is held off.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Threat());
        goalSelector.addGoal(1, new Act());
        goalSelector.addGoal(2, new BeastKit.StrikeGoal<>(this, 1.25, new BeastKit.Striker<KnightSpider>() {
            @Override
            public BeastKit.Strike pick(KnightSpider s, LivingEntity target, double gap) {
                // Returning null starts no strike, so no blade swing overlaps a sidestep or brace.
                if (s.moveT >= 0) return null;
                // Sweeps when off cooldown and either two foes are in reach or the target lies
                // more than about 70 degrees off its heading. A target straight to the side gives
                // a dot of 0, which is below 0.35.
                if (s.sweepCd <= 0 && (s.crowd() >= 2
                        || JuraMoves.toward(s, target).dot(Vec3.directionFromRotation(0, s.getYRot())) < 0.35))
                    return SWEEP;
                // Otherwise it slashes one time in three and stabs the rest.
                return s.random.nextInt(3) == 0 ? SLASH : STAB;
            }

            @Override
            public void begin(KnightSpider s, LivingEntity target, BeastKit.Strike strike) {
                if (strike == SWEEP) {
                    // The cooldown starts when the swing begins, not when it lands, so a swing
                    // that never lands still spends it.
                    s.sweepCd = SWEEP_COOLDOWN;
                    s.playSound(JuraBeasts.SPIDER_AMBIENT, 1.2F, 0.8F);
                } else {
                    s.playSound(JuraBeasts.SPIDER_AMBIENT, 1.0F, 1.2F);
                }
            }

            @Override
            public void land(KnightSpider s, LivingEntity target, BeastKit.Strike strike) {
                if (strike == SWEEP) {
                    // The sweep needs a ServerLevel, so on a client level the contact does
                    // nothing.
                    if (s.level() instanceof ServerLevel level) s.sweep(level);
                } else {
                    s.strike(target, strike == SLASH);
                }
            }
        }));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new WeakestIntruder(this));
    }

    /** A point just ahead of the body along its heading, where blade effects are drawn. */
    Vec3 strikePoint() {
        // Uses only the yaw with pitch 0, so the point stays level whatever the head does: half
        // the body width plus 1.2 ahead and 0.3 up.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        return position().add(f.scale(getBbWidth() * 0.5 + 1.2)).add(0, 0.3, 0);
    }

    /**
     * The contact frame of stab or slash, reached through {@link BeastKit.StrikeGoal}. The stab
     * hits the target; the slash hits whoever is in front.
     */
    void strike(LivingEntity target, boolean slash) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        // The stab's effect is drawn on the target itself; the slash's is drawn at the fixed point
        // ahead of the body.
        Vec3 at = slash ? strikePoint() : target.position().add(0, 0.3, 0);
        playSound(JuraBeasts.SPIDER_STRIKE, 1.2F, 0.9F + 0.2F * random.nextFloat());
        Vfx.at(level, Vfx.Kind.SPIDER_STRIKE, at).dir(f).size(slash ? 2.6 : 1.6).param(slash ? 1 : 0).life(14).send();
        if (!slash) {
            // The stab goes through the normal melee hit, which uses the ATTACK_DAMAGE attribute.
            doHurtTarget(level, target);
            return;
        }
        // The slash takes anything within 3.2 blocks sideways and 0.5 up or down, more than about
        // 78 degrees off neither side of its heading (dot above 0.2), and in sight. Other knight
        // spiders are left out, and so is an entity standing exactly on its centre, whose zero
        // direction gives a dot of 0.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(3.2, 0.5, 3.2),
                e1 -> e1 != this && e1.isAlive() && !(e1 instanceof KnightSpider)
                        && e1.position().subtract(position()).normalize().dot(f) > 0.2
                        && hasLineOfSight(e1))) {
            // Each slashed entity takes 0.8 of attack damage, 9.6 at the base 12, and it is shoved
            // only if the hurt call reports that the hit landed.
            if (e.hurtServer(level, damageSources().mobAttack(this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.8F)) {
                BeastKit.shove(e, 0.6, f);
            }
        }
    }

    /** Counts likely foes within sweep reach. */
    int crowd() {
        // Counts only the current target, players, animals and village NPCs, not every living
        // thing the sweep would hit, so passers-by of other kinds do not tip the choice toward
        // sweeping.
        double r = getBbWidth() * 0.5 + 2.4;
        return level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.4, 0.6, 2.4),
                e -> e.isAlive() && e != this && !(e instanceof KnightSpider)
                        && (e == getTarget() || e instanceof Player || e instanceof Animal
                        || e instanceof VillageNpc)
                        && horizontalGap(e) <= r).size();
    }

    /** Horizontal distance from this spider's centre to the edge of {@code e}. */
    private double horizontalGap(LivingEntity e) {
        // Centre-to-edge distance, so a wide foe counts as in reach sooner; it goes negative when
        // the bodies overlap.
        return Math.sqrt(e.position().subtract(position()).horizontalDistanceSqr()) - e.getBbWidth() * 0.5;
    }

    /** A blade sweep: hits everyone close around it and shoves them outward. */
    void sweep(ServerLevel level) {
        // Same radius as crowd(), so a sweep chosen for a crowd reaches the same entities it
        // counted, plus any others of kinds crowd() does not count.
        double r = getBbWidth() * 0.5 + 2.4;
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        playSound(JuraMoves.BLADES, 1.5F, 0.75F);
        playSound(JuraBeasts.SPIDER_STRIKE, 1.0F, 0.8F);
        JuraMoves.fx(level, 1, position().add(0, getBbHeight() * 0.4, 0))
                .size(r).dir(f).life(12).send();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(2.4, 0.8, 2.4),
                e1 -> e1 != this && e1.isAlive() && !(e1 instanceof KnightSpider) && horizontalGap(e1) <= r
                        && hasLineOfSight(e1))) {
            // out is taken before the hit, so the shove pushes each victim straight away from the
            // spider's centre.
            Vec3 out = e.position().subtract(position());
            // Guard.hit gets a 0.9 factor and a callback that shoves the victim along out by 0.8.
            Guard.hit(this, e, 0.9F, t -> BeastKit.shove(t, 0.8, out));
        }
    }

    /**
     * The dodge: dashes to whichever side of the foe is free (random if both or neither are), then
     * counter-stabs.
     */
    public void startSidestep(@Nullable LivingEntity foe) {
        // With no foe it dodges across its own heading. left is f turned a quarter turn in the
        // horizontal plane.
        Vec3 f = foe != null ? JuraMoves.toward(this, foe) : Vec3.directionFromRotation(0, getYRot());
        Vec3 left = new Vec3(f.z, 0, -f.x);
        // Equals SIDESTEP_DASH times SIDESTEP_SPEED (7 × 0.42), so the probe covers about the
        // distance the dash travels.
        double reach = 2.94;
        boolean leftFree = level().noCollision(this, getBoundingBox().move(left.scale(reach)));
        boolean rightFree = level().noCollision(this, getBoundingBox().move(left.scale(-reach)));
        // When exactly one side is free it goes there; when both or neither are free it picks by
        // coin flip.
        boolean goLeft = leftFree == rightFree ? random.nextBoolean() : leftFree;
        sideDir = goLeft ? left : left.scale(-1);
        begin("sidestep", foe);
        sidestepCd = SIDESTEP_COOLDOWN;
        // Stops pathing so the navigator does not fight the dash that tickMoves applies.
        getNavigation().stop();
        triggerAnim("action", goLeft ? "sidestep_left" : "sidestep_right");
        Tells.begin(this, "sidestep", SIDESTEP_CONTACT);
        playSound(JuraBeasts.SPIDER_STEP, 1.2F, 1.4F);
        playSound(JuraMoves.SHELL, 0.6F, 1.5F);
    }

    public void startBrace() {
        // Blows are not soaked yet; tickMoves turns the brace on at BRACE_CONTACT.
        begin("brace", getTarget());
        braceCd = BRACE_COOLDOWN;
        getNavigation().stop();
        triggerAnim("action", "brace");
        playSound(JuraMoves.SHELL, 1.4F, 0.7F);
    }

    private void begin(String name, @Nullable LivingEntity foe) {
        move = name;
        moveT = 0;
        moveFoe = foe;
    }

    private void endMove() {
        move = "";
        moveT = -1;
        // Clearing braceLeft here makes braced() false at once whenever a move ends, including a
        // brace broken from behind.
        braceLeft = 0;
        moveFoe = null;
    }

    public boolean braced() {
        return braceLeft > 0;
    }

    private void tickMoves(ServerLevel level) {
        // Cooldowns count down before the idle check, so one reaching 0 this tick can already
        // allow a sidestep.
        if (sweepCd > 0) sweepCd--;
        if (sidestepCd > 0) sidestepCd--;
        if (braceCd > 0) braceCd--;
        if (moveT < 0) {
            LivingEntity t = getTarget();
            // An idle spider facing a foe that is about to strike dodges ahead of the blow, with a
            // one-in-six chance each tick the conditions hold.
            if (!isNoAi() && t != null && sidestepCd <= 0 && aboutToStrike(t) && random.nextInt(6) == 0)
                startSidestep(t);
            return;
        }
        moveT++;
        // A foe that died mid-move becomes null, so the turning and the counter stab below skip
        // it.
        LivingEntity foe = moveFoe != null && moveFoe.isAlive() ? moveFoe : null;
        switch (move) {
            case "sidestep" -> {
                if (moveT <= SIDESTEP_DASH) {
                    // The dash keeps pushing along sideDir for ticks 1 to 7, faster on ticks 1 and
                    // 2, with one step sound on tick 3.
                    JuraMoves.dashStep(this, sideDir, SIDESTEP_SPEED * (moveT <= 2 ? 1.25 : 1));
                    if (moveT == 3) playSound(JuraBeasts.SPIDER_STEP, 1.0F, 1.5F);
                }
                // Turning to the foe every tick keeps the counter stab on tick 12 aimed even while
                // sliding sideways.
                face(foe);
                if (moveT == SIDESTEP_CONTACT) counterStab(level, foe);
                if (moveT >= SIDESTEP_LENGTH) endMove();
            }
            case "brace" -> {
                if (foe != null) face(foe);
                // On tick 5 the 40-tick soak starts. After that each tick takes one off, and
                // reaching 0 ends the move; before tick 5 braceLeft is 0, so the countdown does
                // not run.
                if (moveT == BRACE_CONTACT) {
                    braceLeft = BRACE_TICKS;
                    playSound(JuraMoves.SHELL, 1.6F, 0.55F);
                    JuraMoves.fx(level, 2, position()).entity(this).life(BRACE_TICKS).send();
                } else if (braceLeft > 0 && --braceLeft == 0) endMove();
            }
            // An unknown move name is cleared on its first tick.
            default -> endMove();
        }
    }

    /** Snaps body and head to face the foe. */
    private void face(@Nullable LivingEntity foe) {
        if (foe == null) return;
        Vec3 d = JuraMoves.toward(this, foe);
        // Turns the direction into a yaw where +z is 0 degrees: for d = (-1, 0, 0), atan2(1, 0)
        // gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Setting body, head and entity yaw together turns it at once, with no gradual turning.
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** Recognises a blade coming, not just one already swung. */
    private boolean aboutToStrike(LivingEntity t) {
        // All must hold: the foe is within 3 blocks, inside 60 degrees of its heading (dot at
        // least 0.5), and looking nearly straight at it (dot at least 0.8).
        if (BeastKit.StrikeGoal.gap(this, t) > 3.0) return false;
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        if (JuraMoves.toward(this, t).dot(f) < 0.5) return false;
        if (t.getLookAngle().dot(position().subtract(t.position()).normalize()) < 0.8) return false;
        // A player counts once the attack is at least 90 percent charged. Any other mob counts
        // only early in an actual swing, before 0.35 of the swing has passed.
        return t instanceof Player p
                ? p.getAttackStrengthScale(0) >= 0.9F
                : t.isSwinging() && t.getSwingAnimation(0) < 0.35F;
    }

    /** The counter stab at the end of a sidestep; it only hurts a foe still in reach and sight. */
    private void counterStab(ServerLevel level, @Nullable LivingEntity foe) {
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        // Allows one block beyond the stab's reach, since the foe may have drifted during the
        // dash.
        boolean reach = foe != null && BeastKit.StrikeGoal.gap(this, foe) <= STAB.reach() + 1.0
                && hasLineOfSight(foe);
        // When the foe is out of reach or sight, the effect and sound still play ahead of the
        // body, but no damage is dealt.
        Vec3 at = reach ? foe.position().add(0, 0.3, 0) : strikePoint();
        playSound(JuraBeasts.SPIDER_STRIKE, 1.2F, 1.1F);
        Vfx.at(level, Vfx.Kind.SPIDER_STRIKE, at).dir(f).size(1.6).param(0).life(14).send();
        // Hits with a 1.1 factor, harder than the sweep's 0.9, and shoves the foe along the
        // spider's heading.
        if (reach) Guard.hit(this, foe, 1.1F, t -> BeastKit.shove(t, 0.5, f));
    }

    /** Holds it still and on its feet for the duration of a move. */
    final class Act extends Goal {
        Act() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Goal's default canContinueToUse repeats canUse, so this goal lets go on the same
            // tick endMove sets moveT back to -1.
            return moveT >= 0;
        }

        @Override
        public void start() {
            // Stopping the path on start keeps the spider from walking on while a move holds it.
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /** A one-time threat display on first getting a target, unless it was hit first. */
    final class Threat extends Goal {
        Threat() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // warned is not saved, so a reloaded spider gives its display again. Being hit first
            // suppresses it for good, because the hit marks it as warned.
            if (getLastHurtByMob() != null) warned = true;
            return !warned && getTarget() != null;
        }

        @Override
        public void start() {
            warned = true;
            // The display lasts 32 ticks, counted down in tick.
            threat = 32;
            getNavigation().stop();
            triggerAnim("action", "threat");
            playSound(JuraBeasts.SPIDER_HURT, 1.4F, 0.7F);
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
            // Keeps the head on the target during the display, turning at up to 30 degrees per
            // step on each axis.
            if (getTarget() != null) getLookControl().setLookAt(getTarget(), 30, 30);
        }
    }

    /**
     * Of the visible intruders within {@link #TERRITORY}, targets the one with the least health.
     */
    static final class WeakestIntruder extends Goal {
        private final KnightSpider spider;
        /**
         * Ticks left until the next scan. It starts at 0, so the first call scans at once.
         */
        private int next;

        WeakestIntruder(KnightSpider spider) {
            this.spider = spider;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        private List<LivingEntity> intruders() {
            // Other monsters, creative and spectator players, and anything not in sight are left
            // out; apart from players, only animals and village NPCs qualify.
            return spider.level().getEntitiesOfClass(LivingEntity.class,
                    spider.getBoundingBox().inflate(TERRITORY, 6.0, TERRITORY),
                    e -> e.isAlive() && e != spider && !(e instanceof KnightSpider) && !(e instanceof Monster)
                            && spider.hasLineOfSight(e)
                            && (e instanceof Player p ? !p.isCreative() && !p.isSpectator()
                            : e instanceof Animal || e instanceof VillageNpc));
        }

        @Override
        public boolean canUse() {
            // Throttles the scan to about once a second, since reducedTickDelay shortens the wait
            // for goals that are not updated every tick.
            if (--next > 0) return false;
            next = reducedTickDelay(20);
            LivingEntity weakest = intruders().stream()
                    .min(Comparator.comparingDouble(LivingEntity::getHealth)).orElse(null);
            // Retargets only when the weakest differs, so the current target is kept while it
            // stays the weakest.
            if (weakest != null && weakest != spider.getTarget()) spider.setTarget(weakest);
            // Always false, so the goal never runs; the targeting happens as a side effect each
            // time the selector asks whether it can start.
            return false;
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage from a skill or of a kind witches resist counts as magic.
        boolean magic = source instanceof SkillDamageSource
                || source.is(DamageTypeTags.WITCH_RESISTANT_TO);
        if (magic && amount < WEAK_MAGIC) {
            amount *= 0.1F;
        }
        Vec3 from = source.getSourcePosition();
        // Compares the direction to the source, flattened, with the heading: above 0.25 is the
        // front, below -0.25 is behind. A source with no position is treated as straight ahead,
        // and one exactly level with its centre gives 0, the side.
        double dot = from == null ? 1.0
                : from.subtract(position()).multiply(1, 0, 1).normalize()
                .dot(Vec3.directionFromRotation(0, getYRot()));
        if (braceLeft > 0) {
            // A blow from behind ends the brace, puts its cooldown back to full, and lands
            // unreduced.
            if (dot < -0.25) {
                endMove();
                braceCd = BRACE_COOLDOWN;
                playSound(JuraMoves.SHELL, 1.4F, 1.6F);
                triggerAnim("action", "hurt");
            } else {
                // A 10-point blow while braced becomes 0.8 from the front or 5 from the side. A
                // weak magic hit is cut first, so 5 magic from the front ends as 0.04.
                amount *= dot > 0.25 ? 0.08F : 0.5F;
                playSound(JuraMoves.SHELL, 0.8F, 1.2F + 0.2F * random.nextFloat());
            }
            // While braced it takes the hit but never starts a new reaction.
            return super.hurtServer(level, source, amount);
        }
        boolean hit = super.hurtServer(level, source, amount);
        Entity by = source.getEntity();
        // It reacts only to a landed hit from the front by a living attacker, while alive, idle
        // and with AI on. amount here is after the magic cut but before armour.
        if (hit && isAlive() && moveT < 0 && !isNoAi()
                && by instanceof LivingEntity foe && dot > 0.25) {
            // A blow of 6 or more braces it when the brace is off cooldown. Otherwise a blow dealt
            // in person, not by a projectile, has an even chance to set off a sidestep.
            if (amount >= BRACE_ABOVE && braceCd <= 0) startBrace();
            else if (source.getDirectEntity() == by && sidestepCd <= 0 && random.nextBoolean())
                startSidestep(foe);
        }
        return hit;
    }

    /**
     * Runs the callbacks that perform schedules; tick advances it once per server tick.
     */
    private final BeastKit.Show show = new BeastKit.Show();

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            // The scheduler runs before the moves, and only on the server, where all move state
            // lives.
            show.tick();
            tickMoves(level);
        }
    }

    /** Plays a named move on demand. */
    public void perform(String action) {
        switch (action) {
            case "sweep" -> {
                // This sweep follows the strike goal's timing, but it leaves sweepCd untouched.
                triggerAnim("action", "sweep");
                Tells.begin(this, "sweep", SWEEP_CONTACT);
                playSound(JuraBeasts.SPIDER_AMBIENT, 1.2F, 0.8F);
                // The hit lands after SWEEP_CONTACT ticks, matching the contact tick the Tells
                // call announces.
                show.schedule(SWEEP_CONTACT, () -> {
                    if (level() instanceof ServerLevel level) {
                        sweep(level);
                    }
                });
            }
            case "sidestep" -> startSidestep(getTarget());
            case "brace" -> startBrace();
            default -> {
                // Plays whatever name is given on the action controller; only the names registered
                // there have an animation.
                triggerAnim("action", action);
                // Any action other than slash is announced with the stab's contact tick.
                Tells.begin(this, action, action.equals("slash") ? SLASH.contact() : STAB.contact());
                // The heading is captured now, so the scheduled effect points the way the spider
                // faced when it was asked, while its position comes from strikePoint at contact
                // time.
                Vec3 f = Vec3.directionFromRotation(0, getYRot());
                switch (action) {
                    // The scheduled stab and slash play only sound and effect, with no damage.
                    case "stab", "slash" -> show.schedule(action.equals("stab") ? STAB.contact() : SLASH.contact(), () -> {
                        if (level() instanceof ServerLevel level) {
                            playSound(JuraBeasts.SPIDER_STRIKE, 1.2F, 1.0F);
                            Vfx.at(level, Vfx.Kind.SPIDER_STRIKE, strikePoint()).dir(f)
                                    .size(action.equals("slash") ? 2.6 : 1.6).param(action.equals("slash") ? 1 : 0).life(14).send();
                        }
                    });
                    case "threat" -> playSound(JuraBeasts.SPIDER_HURT, 1.4F, 0.7F);
                    default -> {
                    }
                }
            }
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return JuraBeasts.SPIDER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return JuraBeasts.SPIDER_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return JuraBeasts.SPIDER_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // At most one ambient sound per 200 ticks, about ten seconds.
        return 200;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Uses the same gait as nextStep, so step spacing and step sounds come from one table.
        Footsteps.play(this, STEPS, state);
    }

    /** Flinches when hit outside a move. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // Flinches only when idle, so a hit does not replace a running sidestep or brace animation
        // on the shared action controller.
        if (isAlive() && moveT < 0) {
            triggerAnim("action", "hurt");
        }
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 34, 11836564);
    }

    /**
     * Shared by the STEPS gait and the base animation controller, so footstep timing and the
     * switch from walk to run animation agree.
     */
    static double WALK_BPS = 2.0;
    static double RUN_BPS = 6.0;
    static double RUN_ABOVE = 3.5;
    public static final Footsteps.Gait STEPS = Footsteps.Gait
            .walk(Footsteps.Family.SKITTER, WALK_BPS, 1.4, 2)
            .run(RUN_BPS, 0.72, 2, RUN_ABOVE);

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 4-tick blend between idle, walk, run and death; the speed is set back to 1 on each
        // check before the animation is chosen.
        controllers.add(new AnimationController<>("base", 4, test -> {
            test.setControllerSpeed(1);
            if (isDeadOrDying()) {
                return test.setAndContinue(DIE);
            }
            return BeastKit.gait(test, this, IDLE, WALK, RUN, WALK_BPS, RUN_BPS, RUN_ABOVE);
        }));
        /* One-shot action animations, played over the locomotion. */
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("stab", RawAnimation.begin().thenPlay("attack.stab"))
                .triggerableAnim("slash", RawAnimation.begin().thenPlay("attack.slash"))
                .triggerableAnim("threat", RawAnimation.begin().thenPlay("misc.threat"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"))
                .triggerableAnim("sweep", RawAnimation.begin().thenPlay("attack.sweep"))
                .triggerableAnim("sidestep_left", RawAnimation.begin().thenPlay("attack.sidestep_left"))
                .triggerableAnim("sidestep_right", RawAnimation.begin().thenPlay("attack.sidestep_right"))
                .triggerableAnim("brace", RawAnimation.begin().thenPlay("misc.brace")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
