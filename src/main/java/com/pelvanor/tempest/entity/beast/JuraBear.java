/*
 * Defines a hostile GeckoLib-animated bear mob whose variant is fixed by its entity type, and
 * which fights with timed strikes, a charging rush, a roll for the sword variant and a grab for
 * the ogre. The server-side tick counts down the rush, roll and seize cooldowns, then advances the
 * dash state machine (windup, run, recover, tracked in dash, dashPhase and dashT) and the hold,
 * each only while it is active. The Roar goal must fire first, because Moves will not choose a
 * dash until roared is set. While busy() reports a dash or hold, the strike picker returns nothing
 * and Moves only keeps the bear still. perform() drives the same moves on demand, timing their
 * contact through the show scheduler.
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
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Jura bear. Giant / ogre / sword grizzly share this one mob, differing in attributes, targets,
 * voice pitch, gait, model and kit.
 * <ul>
 *   <li>{@link Kind#GIANT} — swipe + maul and the rush.</li>
 *   <li>{@link Kind#OGRE} — also GRABS: a close swing seizes the player/villager and holds them
 *       clamped to its front ({@code seize}) while it lands short bites.</li>
 *   <li>{@link Kind#SWORD} — blades on its back: anything striking it up close gets cut
 *       ({@code back_blades}); {@code roll} BARRELS it forward, cutting everything in its path.</li>
 * </ul>
 *
 * <p>Shared kit: ROAR on sight; SWIPE / MAUL ({@link BeastKit.Strike} via {@link BeastKit.StrikeGoal}); RUSH — a
 * telegraphed charge that carries the bear over the ground and rams the first thing it hits.
 */
public class JuraBear extends Monster implements GeoEntity {

    /** {@link #kind} is fixed per entity type; the constructor reads it from the type it is built with. */
    public enum Kind {
        /**
         * Arguments in order are ep, health, damage, speed, sight, look and pitch; for example
         * GIANT has 42 health, 8 damage, 0.27 speed, 8 sight and the base 1.0 pitch.
         */
        GIANT(4500, 42, 8, 0.27, 8, "giant_bear", 1.0f),
        OGRE(7000, 53, 10, 0.29, 16, "ogre_bear", 0.90f),
        SWORD(9500, 62, 13, 0.30, 20, "sword_grizzly", 0.82f);

        public final int ep;
        /**
         * health, damage and speed feed attributes(); sight is both the target-selector distance
         * limit and, plus 8, the follow range.
         */
        final double health, damage, speed, sight;
        public final String look;
        /**
         * Multiplies the voice pitch and the pitch of most sounds this bear plays, so heavier
         * kinds sound lower.
         */
        final float pitch;

        Kind(int ep, double health, double damage, double speed, double sight, String look, float pitch) {
            this.ep = ep;
            this.health = health;
            this.damage = damage;
            this.speed = speed;
            this.sight = sight;
            this.look = look;
            this.pitch = pitch;
        }
    }

    /**
     * The base loops, chosen by BeastKit.gait from the current speed; DIE plays once and then
     * holds its last frame.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * Only reach() and contact() are read in this class: reach() gates the seize pick, and
     * contact() times perform() and the moves() list.
     */
    static final BeastKit.Strike SWIPE = new BeastKit.Strike("swipe", 7, 16, 1.6, 10);
    static final BeastKit.Strike MAUL = new BeastKit.Strike("maul", 18, 28, 2.0, 30);
    static final BeastKit.Strike SEIZE = new BeastKit.Strike("seize", 14, 32, 1.4, 20);

    /** rush — windup / drop / recover ticks. */
    static final int RUSH_WINDUP = 14, RUSH_DROP = 11, RUSH_RECOVER = 16;
    /** roll — the sword grizzly tucks up, telegraphs, then barrels. */
    static final int ROLL_WINDUP = 12, ROLL_RECOVER = 12, ROLL_RUN = 22;
    /**
     * Per-tick step handed to JuraMoves.dashStep during the roll, and the divisor in the roll
     * timing estimate in moves().
     */
    static final double ROLL_SPEED = 0.40;
    /** how long the grip lasts before the bear throws its victim clear. */
    static final int HOLD_TICKS = 30;
    /**
     * holdT values at which a bite lands; all three are below HOLD_TICKS, so a hold that runs its
     * full length bites three times.
     */
    private static final int[] BITES = {2, 12, 22};

    /**
     * Values for dash and pendingDash; NONE means no dash is running or pending.
     */
    private static final int NONE = 0, RUSH = 1, ROLL = 2;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Frozen per entity type at construction; never changes. */
    public final Kind kind;

    /**
     * roaring counts down the Roar goal; the three cooldowns count down once per server tick in
     * tick(); roared is set in Roar.start and nothing here clears it.
     */
    private int roaring, rushCd, seizeCd, rollCd;
    private boolean roared;

    // --- the ram / the barrel ---
    private int dash, dashPhase, dashT, dashRun;
    /** dash type chosen in {@link Moves#canUse}, started in {@link Moves#start}. */
    private int pendingDash;
    /**
     * Direction of the current dash; the windup re-aims it at the target and then locks it for the
     * last three windup ticks.
     */
    private Vec3 dashDir = Vec3.ZERO;
    /**
     * Ids of entities already cut during the current roll, cleared by startDash, so each entity is
     * cut at most once per roll.
     */
    private final Set<Integer> rolledOver = new HashSet<>();

    // --- the hold (ogre seize) ---
    private @Nullable LivingEntity held;
    /**
     * Ticks since the hold began; tickHold releases once it exceeds HOLD_TICKS.
     */
    private int holdT;

    /**
     * The kind must be set before anything reads it, so it is derived from the type right after
     * super.
     */
    public JuraBear(EntityType<? extends JuraBear> type, Level level) {
        super(type, level);
        this.kind = kindOf(type);
        // XP reward by kind: 10 giant, 18 ogre, 25 sword.
        this.xpReward = kind == Kind.GIANT ? 10 : kind == Kind.OGRE ? 18 : 25;
    }

    /**
     * Builds the attribute set for one kind; the sword grizzly gets 8 armor against 4 for the
     * others, and follow range is sight + 8 (16 giant, 24 ogre, 28 sword).
     */
    public static AttributeSupplier.Builder attributes(Kind kind) {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, kind.health)
            .add(Attributes.ATTACK_DAMAGE, kind.damage)
            .add(Attributes.ARMOR, kind == Kind.SWORD ? 8 : 4)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
            .add(Attributes.MOVEMENT_SPEED, kind.speed)
            .add(Attributes.FOLLOW_RANGE, kind.sight + 8)
            .add(Attributes.STEP_HEIGHT, 1.25D);
    }

    /** Maps the entity type to its kind — feeds {@link #kind}. */
    static Kind kindOf(EntityType<?> type) {
        // Any type other than the ogre or sword grizzly falls back to GIANT.
        return type == JuraBeasts.OGRE_BEAR ? Kind.OGRE
            : type == JuraBeasts.SWORD_GRIZZLY ? Kind.SWORD : Kind.GIANT;
    }

    public String look() {
        return kind.look;
    }

    /**
     * Roar and Moves share priority 1 and claim the same MOVE/LOOK/JUMP flags, so the roar and a
     * dash never drive the body at once.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Roar());
        goalSelector.addGoal(1, new Moves());
        goalSelector.addGoal(2, new BeastKit.StrikeGoal<JuraBear>(this, 1.3, new BeastKit.Striker<JuraBear>() {
            @Override
            public BeastKit.@Nullable Strike pick(JuraBear b, LivingEntity target, double gap) {
                // Returning null tells the strike goal to start nothing this time.
                if (b.busy()) return null;   // rush / roll / seize own the tempo
                // The ogre seizes only players or villagers within SEIZE reach, off cooldown, on a
                // coin flip; otherwise 1 in 4 mauls. For a ready ogre in reach of a player that
                // gives seize 1/2, maul 1/8, swipe 3/8.
                if (b.kind == Kind.OGRE && b.seizeCd <= 0 && (target instanceof Player || target instanceof VillageNpc) && gap <= SEIZE.reach()
                    && b.random.nextInt(2) == 0) return SEIZE;
                return b.random.nextInt(4) == 0 ? MAUL : SWIPE;
            }

            @Override
            public void begin(JuraBear b, LivingEntity target, BeastKit.Strike strike) {
                if (strike == SEIZE) {
                    // The 300–499 tick cooldown starts when the grab begins, so a seize that
                    // misses still uses it up.
                    b.seizeCd = 300 + b.random.nextInt(200);
                    b.playSound(JuraBeasts.BEAR_ATTACK, 1.5f, b.kind.pitch * 0.85f);
                } else {
                    // kindOf(getType()) gives the same kind as the field, so this is the same
                    // kind.pitch used elsewhere.
                    b.playSound(JuraBeasts.BEAR_ATTACK, 1.2f, kindOf(b.getType()).pitch);
                }
            }

            @Override
            public void land(JuraBear b, LivingEntity target, BeastKit.Strike strike) {
                // Routes the landed strike to its effect: maul hits an area, seize tries to grab,
                // swipe hits only the target.
                if (strike == MAUL) b.maul();
                else if (strike == SEIZE) b.seize(target);
                else b.swipe(target);
            }
        }));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // snapshotted for the target-selector closures below.
        Kind kind = kindOf(getType());
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        double sight = kind.sight;
        // Players are targeted only within the kind's sight: 8 blocks for the giant, 16 for the
        // ogre, 20 for the grizzly.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
            (e, l) -> distanceTo(e) <= sight));
        // The giant gets no extra target goal, so it targets only players plus whatever hurts it.
        if (kind != Kind.GIANT) {
            // ogre + grizzly also hunt villagers; the grizzly hunts animals too.
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                (e, l) -> distanceTo(e) <= sight && (e instanceof VillageNpc || kind == Kind.SWORD && e instanceof Animal)));
        }
    }

    /** kind-scaled — a bigger body means a lower register. */
    @Override
    public float getVoicePitch() {
        // Scaling the inherited pitch keeps its random variation; the sword grizzly at 0.82 sits
        // lowest.
        return kind.pitch * super.getVoicePitch();
    }

    void swipe(LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        // Horizontal direction from the bear to the target, used both for the claw effect and the
        // shove.
        Vec3 f = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        Vfx.at(level, Vfx.Kind.CLAW_HIT, target.position().add(0, target.getBbHeight() * 0.6, 0))
            .entity(target).dir(f).color(0xE8D8C0).life(10).send();
        // Full damage multiplier with a light 0.7 shove along f.
        Guard.hit(this, target, 1.0f, t -> BeastKit.shove(t, 0.7, f));
    }

    void maul() {
        if (!(level() instanceof ServerLevel level)) return;
        // Maul aims along the body's yaw, not at the target, so it needs no target.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        // The effect centre sits 1.3 blocks beyond the front edge of the body.
        Vec3 at = position().add(f.scale(getBbWidth() * 0.5 + 1.3));
        // Only the effect size; the hit area is the fixed box and cone below. For the sword
        // grizzly at scale 1 it is 2.64.
        double radius = 2.2 * getScale() * (kind == Kind.SWORD ? 1.2 : 1.0);
        Vfx.at(level, Vfx.Kind.BEAR_SLAM, at).dir(f).size(radius).life(28).send();
        // Hits living non-bear entities in the box, grown 2.6 sideways and 0.5 up and down, that
        // lie in front (dot above 0.1 is about 84° either side of facing) and are in line of
        // sight.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.6, 0.5, 2.6),
            e -> e != this && e.isAlive() && !(e instanceof JuraBear) && e.position().subtract(position()).normalize().dot(f) > 0.1
                && hasLineOfSight(e));
        // 1.3× damage and a 1.2 shove along facing for each entity caught.
        for (LivingEntity e : hit) Guard.hit(this, e, 1.3f, t -> BeastKit.shove(t, 1.2, f));
    }

    // --- ram / barrel (the rush / roll) ---

    boolean busy() {
        // True during any dash phase, including recovery, or while holding; it gates strikes, dash
        // starts and perform's rush and roll.
        return dash != NONE || held != null;
    }

    double rushSpeed() {
        // Per-tick rush step: 0.40 giant, 0.36 ogre, 0.48 sword.
        return kind == Kind.GIANT ? 0.40 : kind == Kind.OGRE ? 0.36 : 0.48;
    }

    /**
     * Rush damage multiplier and shove strength, both higher for the sword grizzly.
     */
    private float rushMult() {
        return kind == Kind.SWORD ? 1.6f : 1.3f;
    }

    private double rushShove() {
        return kind == Kind.SWORD ? 2.1 : 1.6;
    }

    private int rushRun() {
        // Longest rush in ticks, enough to travel 12 at rush speed: 30 giant, 34 ogre (12/0.36
        // rounds up), 25 sword.
        return (int) Math.ceil(12 / rushSpeed());
    }

    /** The moves this bear offers. */
    public List<JuraMoves.Move> moves() {
        /* windup plus the run ticks needed to cover the gap at rush speed. */
        int rush = RUSH_WINDUP + (int) Math.ceil((8 - getBbWidth() * 0.5 - 0.3 - 0.5) / rushSpeed());
        // Copied into an ArrayList because List.of is fixed-size and kind-specific moves are
        // appended.
        List<JuraMoves.Move> out = new ArrayList<>(List.of(
            new JuraMoves.Move("swipe", SWIPE.contact(), "M"),
            new JuraMoves.Move("maul", MAUL.contact(), "M")
        ));
        if (kind == Kind.OGRE) out.add(new JuraMoves.Move("seize", SEIZE.contact(), "M/S"));
        if (kind == Kind.SWORD) {
            // back_blades answers a hit, so it is given a one-tick timing.
            out.add(new JuraMoves.Move("back_blades", 1, "D"));
            // Same estimate as the rush, at ROLL_SPEED and with a 0.6 margin.
            out.add(new JuraMoves.Move("roll", ROLL_WINDUP + (int) Math.ceil((8 - getBbWidth() * 0.5 - 0.6) / ROLL_SPEED), "M/S"));
        }
        out.add(new JuraMoves.Move("rush", rush, "Mv/M"));
        return out;
    }

    /** Clear straight line for the charge: in sight and the whole gap passable at the hulk's height. */
    boolean clearLine(LivingEntity t) {
        if (!hasLineOfSight(t)) return false;
        Vec3 d = JuraMoves.toward(this, t);
        // Gap between the two bodies: centre distance minus half of each width. If it is 1 or less
        // the loop never runs and the line counts as clear.
        double len = distanceTo(t) - (getBbWidth() + t.getBbWidth()) * 0.5;
        AABB b = getBoundingBox();
        AABB body = new AABB(b.minX, b.minY + 0.6, b.minZ, b.maxX, b.minY + 2.2, b.maxZ);
        for (double s = 1.0; s < len; s += 1.0) {
            if (!level().noCollision(this, body.move(d.scale(s)))) return false;
            BlockPos under = BlockPos.containing(position().add(d.scale(s))).below();
            if (level().getBlockState(under).getCollisionShape(level(), under).isEmpty()
                && level().getBlockState(under.below()).getCollisionShape(level(), under.below()).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Starting the dash also starts its cooldown: 160–239 ticks for the rush, 300–499 for the
     * roll.
     */
    void startDash(int type, @Nullable LivingEntity target) {
        this.dash = type;
        this.dashPhase = 0;
        this.dashT = 0;
        // With no target the dash goes straight ahead along the current yaw.
        this.dashDir = target != null ? JuraMoves.toward(this, target) : Vec3.directionFromRotation(0, getYRot());
        this.rolledOver.clear();
        // Stops pathing so the navigator does not fight the windup pose.
        getNavigation().stop();
        int windup = type == RUSH ? RUSH_WINDUP : ROLL_WINDUP;
        triggerAnim("action", type == RUSH ? "rush" : "roll");
        // Announces the telegraph for the windup length: 14 ticks for the rush, 12 for the roll.
        Tells.begin(this, type == RUSH ? "rush" : "roll", windup);
        playSound(JuraBeasts.BEAR_ATTACK, 1.5f, kind.pitch * 0.85f);
        if (type == RUSH) rushCd = 160 + random.nextInt(80);
        else rollCd = 300 + random.nextInt(200);
    }

    /**
     * Turns body, head and yaw to d; atan2(−x, z) gives 0° for +Z and 90° for −X.
     */
    private void face(Vec3 d) {
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /**
     * Phase 0 is windup, phase 1 is the run and phase 2 is recovery; dashT restarts at 0 on each
     * change and is bumped first, so the first tick of a phase sees 1.
     */
    private void tickDash(ServerLevel level) {
        dashT++;
        LivingEntity t = getTarget();
        if (dashPhase == 0) {
            getNavigation().stop();   // hold still through the windup
            int windup = dash == RUSH ? RUSH_WINDUP : ROLL_WINDUP;
            // Rush (windup 14) re-aims through tick 10 and locks from tick 11; roll (windup 12)
            // locks from tick 9.
            if (t != null && t.isAlive() && dashT < windup - 3) dashDir = JuraMoves.toward(this, t);   // last beats lock
            face(dashDir);
            // At tick 11 of the 14-tick windup the forepaws drop, so the cue precedes the charge
            // by three ticks.
            if (dash == RUSH && dashT == RUSH_DROP) {   // forepaws drop — charge lands in 3
                JuraMoves.fx(level, 7, position().add(dashDir.scale(getBbWidth() * 0.5 + 0.6)))
                    .dir(dashDir).size(getBbWidth() * 0.7).life(16).send();
                playSound(JuraMoves.STAMP, 1.3f, kind.pitch * 0.8f);
            }
            // Switches to the run. A rush with a target runs min(max, ceil(distance/speed) + 4)
            // ticks: a giant 6 blocks away gets min(30, 15 + 4) = 19. A roll always runs ROLL_RUN.
            if (dashT >= windup) {
                dashPhase = 1;
                dashT = 0;
                double speed = dash == RUSH ? rushSpeed() : ROLL_SPEED;
                int max = dash == RUSH ? rushRun() : ROLL_RUN;
                /* Cap the run near the real target-gap, not the worst case. */
                dashRun = t != null && dash == RUSH
                    ? Math.min(max, (int) Math.ceil(distanceTo(t) / speed) + 4) : max;
                // The trailing effect lives for exactly the planned run length.
                JuraMoves.fx(level, 0, position()).entity(this).size(getBbWidth()).life(dashRun).send();
                if (dash == RUSH) playSound(JuraMoves.CHARGE, 2.2f, kind.pitch * 0.85f);
                else {
                    playSound(JuraMoves.BLADES, 2.0f, 0.8f);
                    spin(level);
                }
            }
            return;
        }
        if (dashPhase == 1) {
            // Moves one step first; its result is treated as whether the step was unobstructed,
            // checked after contact below.
            boolean free = JuraMoves.dashStep(this, dashDir, dash == RUSH ? rushSpeed() : ROLL_SPEED);
            if (dash == RUSH) {
                // The rush stops at the first entity it meets; contact is checked before the
                // blocked test, so a ram counts even on a blocked step.
                LivingEntity hit = firstInPath();
                if (hit != null) {   // ram — the charge stops dead on contact
                    ram(level, hit);
                    endRun();
                    return;
                }
            } else {
                // Unlike the rush, the roll keeps going through entities and cuts each once.
                cutAll(level);   // barrel — blades out, everything in the path gets cut
                // Blade sound and spin effect every sixth run tick.
                if (dashT % 6 == 0) {
                    playSound(JuraMoves.BLADES, 1.8f, 0.8f + random.nextFloat() * 0.1f);
                    spin(level);
                }
            }
            if (!free) {   // blocked — the charge stops
                JuraMoves.fx(level, 7, position().add(dashDir.scale(getBbWidth() * 0.5))).dir(dashDir)
                    .size(getBbWidth() * 0.6).life(14).send();
                playSound(JuraMoves.STAMP, 1.6f, kind.pitch * 0.75f);
                endRun();
                return;
            }
            // Running the full planned length ends the run the same way as a hit or a block.
            if (dashT >= dashRun) endRun();
            return;
        }
        // recovering
        if (dashT >= (dash == RUSH ? RUSH_RECOVER : ROLL_RECOVER)) dash = NONE;
    }

    /**
     * Plays the matching end clip, which replaces the looping run clip.
     */
    private void endRun() {
        dashPhase = 2;
        dashT = 0;
        triggerAnim("action", dash == RUSH ? "rush_end" : "roll_end");
    }

    /**
     * Picks the entity nearest to the bear's centre inside a box pushed 0.7 ahead along dashDir
     * and widened by 0.1 to each side; creative and spectator players and other bears are skipped.
     */
    private @Nullable LivingEntity firstInPath() {
        AABB reach = getBoundingBox().expandTowards(dashDir.scale(0.7)).inflate(0.1, 0, 0.1);
        LivingEntity best = null;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, reach,
            e -> e != this && e.isAlive() && !(e instanceof JuraBear) && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e))) {
            if (best == null || distanceToSqr(e) < distanceToSqr(best)) best = e;
        }
        return best;
    }

    private void ram(ServerLevel level, LivingEntity e) {
        Vec3 dir = dashDir;
        JuraMoves.fx(level, 7, e.position()).dir(dir).size(getBbWidth() * 0.8).life(16).send();
        playSound(JuraMoves.STAMP, 2.0f, kind.pitch * 0.8f);
        playSound(JuraBeasts.BEAR_ATTACK, 1.4f, kind.pitch);
        // Sword grizzly rams hit at 1.6× with a 2.1 shove, the others at 1.3× and 1.6.
        Guard.hit(this, e, rushMult(), v -> BeastKit.shove(v, rushShove(), dir));
    }

    private void cutAll(ServerLevel level) {
        // Cut damage is 0.9 × attack: 7.2 giant, 9.0 ogre, 11.7 sword at base attributes.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.9f;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.4, 0, 0.4),
            e -> e != this && e.isAlive() && !(e instanceof JuraBear) && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e)
                && !rolledOver.contains(e.getId()))) {
            // Recorded before striking, so a later tick of the same roll skips this entity even if
            // the strike did nothing.
            rolledOver.add(e.getId());
            Vec3 side = e.position().subtract(position()).multiply(1, 0, 1);
            // Pushes outward from the roll line plus half along it; if the entity sits on the
            // bear's centre the push is 1.5 × dashDir.
            Vec3 push = (side.lengthSqr() < 1.0e-4 ? dashDir : side.normalize()).add(dashDir.scale(0.5));
            Vfx.at(level, Vfx.Kind.CLAW_HIT, e.position().add(0, e.getBbHeight() * 0.5, 0))
                .entity(e).dir(dashDir).color(0xF4F2EC).life(10).send();
            Guard.strike(this, e, damageSources().thorns(this), dmg, v -> {
                // Thorns damage alone may not mark this bear as the attacker, so the last hurt mob
                // is set by hand.
                setLastHurtMob(v);
                BeastKit.shove(v, 1.3, push);
            });
        }
    }

    private void spin(ServerLevel level) {
        JuraMoves.fx(level, 1, position().add(0, getBbHeight() * 0.3, 0)).dir(dashDir)
            .size(getBbWidth() * 0.75).life(10).send();
    }

    // --- the seize (ogre) ---

    void seize(LivingEntity target) {
        // Server only; the grip is taken in startHold once the light blow connects.
        if (!(level() instanceof ServerLevel)) return;
        /* The grab is a light blow; the hold starts when it connects. */
        Guard.hit(this, target, 0.5f, this::startHold);
    }

    /**
     * Refuses to grip if either side has died in the meantime; navigation stops so the hold owns
     * the body.
     */
    private void startHold(LivingEntity v) {
        if (!isAlive() || !v.isAlive()) return;
        held = v;
        holdT = 0;
        getNavigation().stop();
        triggerAnim("action", "seize_hold");
        playSound(JuraBeasts.BEAR_ATTACK, 1.6f, kind.pitch * 0.9f);
    }

    private void tickHold(ServerLevel level) {
        LivingEntity v = held;
        holdT++;
        // Releases normally if the victim is gone, dead, in another level, more than half a width
        // + 4 away, or once holdT passes 30, so a hold runs at most 30 ticks.
        if (v == null || !v.isAlive() || v.isRemoved() || v.level() != level
            || distanceTo(v) > getBbWidth() * 0.5 + 4.0 || holdT > HOLD_TICKS) {
            release(false);
            return;
        }
        getNavigation().stop();
        // clamp to the front — face the victim, hold it at the snout, don't let it swing.
        Vec3 f = JuraMoves.toward(this, v);
        face(f);
        // The grip point sits 0.15 beyond where the two bodies touch, straight in front of the
        // bear.
        Vec3 grip = position().add(f.scale(getBbWidth() * 0.5 + v.getBbWidth() * 0.5 + 0.15));
        if (v instanceof Player p) {
            // players move themselves: slow them hard and pull them back to the grip if they drift.
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4, 6, false, false, false), this);
            // keep the hold honest: no upward-then-loose arcs — bleed their velocity out.
            p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
            p.syncVelocity = true;   // ride visibly with the bear.
            // Only corrects horizontal drift past 0.9 blocks, keeping the player's own Y.
            if (new Vec3(grip.x, p.getY(), grip.z).distanceTo(p.position()) > 0.9) {
                p.teleportTo(grip.x, p.getY(), grip.z);
            }
        } else {
            // Non-players are placed directly each tick and their pathing is stopped.
            v.setPos(grip.x, v.getY(), grip.z);
            v.setDeltaMovement(0, Math.min(0, v.getDeltaMovement().y), 0);
            if (v instanceof Mob m) m.getNavigation().stop();
        }
        // the bites — short hits at fixed ticks of the hold.
        for (int b : BITES) {
            // holdT rises by one per tick, so each bite fires once, at 0.4× damage with no
            // follow-up.
            if (holdT == b) {
                Vfx.at(level, Vfx.Kind.WILD_STRIKE, v.position().add(0, v.getBbHeight() * 0.7, 0))
                    .dir(f).param(0).size(1.6).life(10).send();
                playSound(JuraBeasts.BEAR_ATTACK, 1.3f, kind.pitch * 1.05f);
                Guard.hit(this, v, 0.4f, null);
            }
        }
    }

    /** End the hold — broken = the held victim struck the bear (weaker throw, hurt flinch). */
    private void release(boolean broken) {
        // held is cleared before the shove so busy() is already false; a broken hold throws at 0.6
        // instead of 1.0.
        LivingEntity v = held;
        held = null;
        if (v != null && v.isAlive()) BeastKit.shove(v, broken ? 0.6 : 1.0, JuraMoves.toward(this, v));
        if (broken) triggerAnim("action", "hurt");
    }

    /** Picks and starts the rush / roll once the bear has roared, and holds the body while a dash or hold runs. */
    final class Moves extends Goal {
        Moves() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // While busy, canUse succeeds without a pending choice, and start() then starts
            // nothing.
            if (busy()) return true;
            pendingDash = NONE;   // clear any stale choice
            LivingEntity t = getTarget();
            // Needs a living target, the roar done, the bear on the ground, and a random roll on
            // the reduced tick delay so a dash does not fire on the first eligible check.
            if (t == null || !t.isAlive() || !roared || !onGround()
                || random.nextInt(reducedTickDelay(8)) != 0) return false;
            double d = distanceTo(t);
            // The roll is tried first for the sword grizzly (4–10 blocks), then the rush (6–12). A
            // ready grizzly at 8 blocks rolls; at 11 it rushes.
            if (kind == Kind.SWORD && rollCd <= 0 && d >= 4 && d <= 10 && clearLine(t)) pendingDash = ROLL;
            else if (rushCd <= 0 && d >= 6 && d <= 12 && clearLine(t)) pendingDash = RUSH;
            return pendingDash != NONE;
        }

        @Override
        public void start() {
            // busy() is re-checked because the bear may have become busy between canUse and start.
            if (pendingDash != NONE && !busy()) startDash(pendingDash, getTarget());
            pendingDash = NONE;
        }

        @Override
        public boolean canContinueToUse() {
            return busy();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // Dashes and holds move the body themselves, so any path the navigator picks up is
            // cancelled.
            getNavigation().stop();   // the hold and the dashes own the body
        }
    }

    /** Roar once on sight; the dashes wait for it. */
    final class Roar extends Goal {
        Roar() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Fires once per bear, for a target within 16 blocks.
            return !roared && getTarget() != null && distanceTo(getTarget()) < 16;
        }

        @Override
        public void start() {
            roared = true;
            // The roar lasts 44 ticks; the sound and effect come on the tick roaring hits 32,
            // twelve ticks in, matching the 12-tick delay in perform("roar").
            roaring = 44;
            getNavigation().stop();
            triggerAnim("action", "roar");
        }

        @Override
        public boolean canContinueToUse() {
            return roaring > 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            roaring--;
            LivingEntity t = getTarget();
            if (t != null) getLookControl().setLookAt(t, 30, 30);
            if (roaring == 32 && level() instanceof ServerLevel level) {
                playSound(JuraBeasts.BEAR_ROAR, 2.5f, kind.pitch);
                Vec3 f = Vec3.directionFromRotation(0, getYRot());
                Vfx.at(level, Vfx.Kind.ROAR, getEyePosition()).entity(JuraBear.this)
                    .dir(f).size(7).life(24).send();
            }
        }
    }

    // --- hurt reactions ---

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        if (held != null && source.getEntity() == held) release(true);
        else if (isAlive() && dash == NONE && held == null) triggerAnim("action", "hurt");
        // The sword grizzly's back blades answer non-projectile hits from a living direct attacker
        // closer than 3.5 blocks.
        if (kind == Kind.SWORD && source.getDirectEntity() instanceof LivingEntity hitter
            && hitter != this && distanceTo(hitter) < 3.5 && !source.is(DamageTypeTags.IS_PROJECTILE))
            bladeCounter(level, hitter);
    }

    private void bladeCounter(ServerLevel level, LivingEntity hitter) {
        // Points the effect at the hitter horizontally, falling back to the bear's facing when
        // they overlap.
        Vec3 f = hitter.position().subtract(position()).multiply(1, 0, 1);
        Vfx.at(level, Vfx.Kind.CLAW_HIT, hitter.position().add(0, hitter.getBbHeight() * 0.6, 0))
            .entity(hitter).dir(f.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, getYRot()) : f.normalize())
            .color(0xF4F2EC).life(8).send();
        // A fixed 2 thorns damage whatever hit came in.
        hitter.hurtServer(level, damageSources().thorns(this), 2.0f);
    }

    /**
     * Delay timer behind perform(); tick() advances it once per server tick.
     */
    private final BeastKit.Show show = new BeastKit.Show();

    @Override
    public void tick() {
        super.tick();
        // Nothing below runs client-side.
        if (!(level() instanceof ServerLevel level)) return;
        show.tick();
        // Cooldowns keep counting during dashes and holds, so a long action eats into the next
        // cooldown.
        if (rushCd > 0) rushCd--;
        if (seizeCd > 0) seizeCd--;
        if (rollCd > 0) rollCd--;
        // A dying bear drops any dash at once and lets its victim go with the normal throw before
        // any dash or hold step runs.
        if (isDeadOrDying()) {
            dash = NONE;
            if (held != null) release(false);
            return;
        }
        // Each active state gets one step per server tick.
        if (dash != NONE) tickDash(level);
        if (held != null) tickHold(level);
    }

    /** Plays a named move on demand. */
    public void perform(String action) {
        switch (action) {
            case "rush" -> {
                if (!busy()) startDash(RUSH, getTarget());
                return;
            }
            case "roll" -> {
                if (!busy()) startDash(ROLL, getTarget());
                return;
            }
            case "seize" -> {
                triggerAnim("action", "seize");
                Tells.begin(this, "seize", SEIZE.contact());
                playSound(JuraBeasts.BEAR_ATTACK, 1.5f, kind.pitch * 0.85f);
                show.schedule(SEIZE.contact(), () -> {
                    LivingEntity t = getTarget();
                    if (t != null && t.isAlive() && distanceTo(t) < 6) seize(t);
                });
                return;
            }
            case "back_blades" -> {
                triggerAnim("action", "hurt");
                LivingEntity t = getTarget();
                if (t != null && level() instanceof ServerLevel level && distanceTo(t) < 6) {
                    // The counter lands one tick after the flinch clip starts, at whatever target
                    // was captured now.
                    show.schedule(1, () -> bladeCounter(level, t));
                }
                return;
            }
        }
        // Any other name is triggered directly as an animation; its telegraph uses the swipe
        // timing for "swipe" and the maul timing for everything else.
        triggerAnim("action", action);
        Tells.begin(this, action, action.equals("swipe") ? SWIPE.contact() : MAUL.contact());
        switch (action) {
            case "swipe" -> {
                playSound(JuraBeasts.BEAR_ATTACK, 1.2f, kind.pitch);
                show.schedule(SWIPE.contact(), () -> {
                    LivingEntity t = getTarget();
                    if (t != null && t.isAlive() && distanceTo(t) < 6) swipe(t);
                });
            }
            // maul needs no target and lands along the bear's facing.
            case "maul" -> show.schedule(MAUL.contact(), this::maul);
            case "roar" -> show.schedule(12, () -> {
                if (level() instanceof ServerLevel level) {
                    playSound(JuraBeasts.BEAR_ROAR, 2.5f, kind.pitch);
                    Vfx.at(level, Vfx.Kind.ROAR, getEyePosition()).entity(this)
                        .dir(Vec3.directionFromRotation(0, getYRot())).size(7).life(24).send();
                }
            });
            // Names not listed here get only the animation and the telegraph.
            default -> {
            }
        }
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return JuraBeasts.BEAR_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return JuraBeasts.BEAR_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return JuraBeasts.BEAR_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sound interval, in ticks.
        return 260;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Step sounds follow the kind's gait.
        Footsteps.play(this, steps(), state);
    }

    @Override
    protected void tickDeath() {
        // 34-tick death with the given tint, handled by BeastKit.
        BeastKit.quietDeath(this, 34, 0xA88E74);
    }

    /**
     * Base gait values; the same kind scales (1.0, 0.7, 0.9) apply in gaitAt and
     * registerControllers, so footsteps and walk animation switch at the same speeds.
     */
    static double WALK_BPS = 0.972, RUN_BPS = 3.720, RUN_ABOVE = 2.6;
    public static final Footsteps.Gait STEPS = gaitAt(1.0);
    /** kind-scaled — ogre −30%. */
    public static final Footsteps.Gait OGRE_STEPS = gaitAt(0.7);
    /** kind-scaled — grizzly −10%, same formula as the other bears. */
    public static final Footsteps.Gait SWORD_STEPS = gaitAt(0.9);

    /**
     * Scales the three values by s; for the ogre (0.7) they become 0.6804, 2.604 and 1.82.
     */
    private static Footsteps.Gait gaitAt(double s) {
        return Footsteps.Gait.walk(Footsteps.Family.BIG_PAW, WALK_BPS * s, 1.5, 2)
            .run(RUN_BPS * s, 0.8, 2, RUN_ABOVE * s);
    }

    public Footsteps.Gait steps() {
        return kind == Kind.OGRE ? OGRE_STEPS : kind == Kind.SWORD ? SWORD_STEPS : STEPS;
    }

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, steps());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Same scale as steps(), so the animation gait matches the footstep gait for each kind.
        double s = kind == Kind.OGRE ? 0.7 : kind == Kind.SWORD ? 0.9 : 1.0;
        // Base controller blends over 5 ticks and switches to the held death clip once dying.
        controllers.add(new AnimationController<>("base", 5, test -> {
            test.setControllerSpeed(1.0f);   // the gait picks the loop at normal speed
            if (isDeadOrDying()) return test.setAndContinue(DIE);
            return BeastKit.gait(test, this, IDLE, WALK, RUN, WALK_BPS * s, RUN_BPS * s, RUN_ABOVE * s);
        }));
        // The action controller plays nothing unless triggered; each name here matches a
        // triggerAnim call, and rush and roll loop until endRun triggers their end clips.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
            .triggerableAnim("swipe", RawAnimation.begin().thenPlay("attack.swipe"))
            .triggerableAnim("maul", RawAnimation.begin().thenPlay("attack.maul"))
            .triggerableAnim("roar", RawAnimation.begin().thenPlay("misc.roar"))
            .triggerableAnim("rush", RawAnimation.begin().thenPlay("attack.rush_start").thenLoop("move.rush"))
            .triggerableAnim("rush_end", RawAnimation.begin().thenPlay("attack.rush_end"))
            .triggerableAnim("seize", RawAnimation.begin().thenPlay("attack.seize"))
            .triggerableAnim("seize_hold", RawAnimation.begin().thenPlay("attack.seize_hold"))
            .triggerableAnim("roll", RawAnimation.begin().thenPlay("attack.roll_start").thenLoop("move.roll"))
            .triggerableAnim("roll_end", RawAnimation.begin().thenPlay("attack.roll_end"))
            .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
