/*
 * A cave mob that fights with four strikes, gnaws stone when idle, roars once at each new target,
 * and offers entry points (perform, heavySpit, shed) that other code can call to play single
 * beats. In combat, BeastKit.StrikeGoal works through the Striker callbacks: pick chooses a strike
 * from the gap to the target, begin plays its sound, and land sends it to bite, tailSweep, stomp
 * or spit. The server tick counts down three shared timers: spitCooldown, which gates pick;
 * stoneIn, the heavy rock's flight, which ends in stoneLands; and chewing, which drives the gnaw
 * crunches. On the client, the "base" controller plays idle, walk, run or die, and the "action"
 * controller plays only clips triggered by name from goals and perform.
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
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class GraveLizard extends PathfinderMob implements GeoEntity {

    /**
     * Clips for the "base" controller; DIE holds on its last frame rather than looping.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("move.run");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    // ---- The fight: one beast toolkit.
    static final BeastKit.Strike BITE  = new BeastKit.Strike("bite", 8, 18, 1.6, 12);
    /** Tail sweep wraps the whole body directly behind — the keep-away, in swing form. */
    static final BeastKit.Strike TAIL  = new BeastKit.Strike("tail", 11, 22, 3.4, 50);
    /** Stone stomp — close and loud. */
    static final BeastKit.Strike STOMP = new BeastKit.Strike("stomp", 13, 24, 1.8, 50);
    /* Spit: sticky rock — slows and shoves what it hits. */
    static final BeastKit.Strike SPIT  = new BeastKit.Strike("spit", 14, 26, 14, 20);
    /**
     * Caps the spit's aim length and its hit distance; SPIT_HALF_ANGLE is in degrees, so the cone
     * test compares against cos(11°) ≈ 0.982.
     */
    public static final double  SPIT_RANGE = 14;
    public static final double  SPIT_HALF_ANGLE = 11;

    // ---- The gnaw: it chews at the cave wall while idle
    /** How long the gnaw lasts. */
    static final int GNAW_TICKS = 80;

    /**
     * Returned by getAnimatableInstanceCache so GeckoLib can keep this entity's animation state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Runs the delayed actions that perform schedules; ticked only on the server in tick().
     */
    private final BeastKit.Show show = new BeastKit.Show();

    /** Who we've already roared at this fight. */
    private @Nullable LivingEntity roaredAt;
    /** >0 = it's gnawing at the wall. */
    private int chewing;
    /**
     * Starts at 40, so pick cannot choose SPIT during the first 40 server ticks; begin resets it
     * after each spit.
     */
    private int spitCooldown = 40;
    /** >0 = a big rock lob is in flight; when it reaches 0 the rock lands on {@code stoneAt}. */
    private int stoneIn;
    /**
     * Cleared by stoneLands before it deals damage, so null means no rock is pending.
     */
    private @Nullable Vec3 stoneAt;
    private @Nullable LivingEntity stoneFor;

    public GraveLizard(EntityType<? extends GraveLizard> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    /**
     * ATTACK_DAMAGE is the base for the projectile attacks: spit deals 10 × 0.6 = 6 and the
     * landing stone 10 × 1.3 = 13, while shed ignores it.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 47.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                // It climbs UP the cave's rises without jumping.
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    // ==================== Goals ====================

    @Override
    protected void registerGoals() {
        // Lower numbers win, so Roar at 1 runs ahead of the strike goal at 2, and a new target is
        // roared at before any strike.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new Roar());
        goalSelector.addGoal(2, new BeastKit.StrikeGoal<>(this, 1.5, new BeastKit.Striker<GraveLizard>() {
            @Override
            public BeastKit.Strike pick(GraveLizard g, LivingEntity target, double gap) {
                // Stick at range and spit — a sticky rock slows the chase.
                if (gap > 4 && gap <= SPIT.reach() && g.spitCooldown <= 0 && g.hasLineOfSight(target)) {
                    return SPIT;
                }
                // r is 0 to 4. A 1-in-5 roll gives TAIL at any gap, a second 1-in-5 gives STOMP if
                // within stomp reach, and otherwise BITE if within bite reach, else null. Example:
                // at gap 10 with the cooldown still running, only r == 0 picks anything.
                int r = g.random.nextInt(5);
                if (r == 0) {
                    return TAIL;
                }
                if (r == 1 && gap <= STOMP.reach()) {
                    return STOMP;
                }
                return gap <= BITE.reach() ? BITE : null;
            }

            @Override
            public void begin(GraveLizard g, LivingEntity target, BeastKit.Strike strike) {
                if (strike == BITE) {
                    // The bite pitch varies between 0.9 and 1.0.
                    g.playSound(CaveLizards.GRAVE_LIZARD_BITE, 1.5F, 0.9F + g.random.nextFloat() * 0.1F);
                }
                if (strike == SPIT) {
                    // The gnaw sound telegraphs the spit before it lands.
                    g.spitCooldown = 100 + g.random.nextInt(60);
                    g.playSound(CaveLizards.GRAVE_LIZARD_GNAW, 1.6F, 0.8F);
                }
            }

            @Override
            public void land(GraveLizard g, LivingEntity target, BeastKit.Strike strike) {
                // Any strike that is not TAIL, SPIT or STOMP falls through to bite.
                if (strike == TAIL) {
                    g.tailSweep();
                } else if (strike == SPIT) {
                    g.spit(target);
                } else if (strike == STOMP) {
                    g.stomp();
                } else {
                    g.bite(target);
                }
            }
        }));
        // Idle behaviour sits below the fight goals; Gnaw at 5 outranks strolling and looking,
        // which share its flags.
        goalSelector.addGoal(5, new Gnaw());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // setAlertOthers calls nearby mobs of the same kind onto the attacker as well.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns for being far from players.
        return false;
    }

    // ==================== Strikes — the entity owns its reach and damage ====================

    private Vec3 facing() {
        // A horizontal unit vector along the body yaw, since pitch is fixed at 0.
        return Vec3.directionFromRotation(0, getYRot());
    }

    void bite(LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The target direction flattened to the ground plane; it serves as both the VFX direction
        // and the shove direction.
        Vec3 f = target.position().subtract(position()).multiply(1, 0, 1).normalize();
        Vfx.at(level, Vfx.Kind.WILD_STRIKE, target.position().add(0, target.getBbHeight() * 0.6, 0))
                .dir(f).param(0).size(1.8).life(10).send();
        // The callback shoves whatever the hit reaches 0.6 along the bite direction.
        Guard.hit(this, target, 1.0F, t -> BeastKit.shove(t, 0.6, f));
    }

    /** AoE behind it: everything in the wedge takes the full hit — wade in and you pay. */
    void tailSweep() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The reversed facing only orients the effect; which entities are hit depends on the dot
        // test below.
        Vec3 back = facing().reverse();
        playSound(CaveLizards.GRAVE_LIZARD_ROAR, 0.6F, 1.3F);
        Vfx.at(level, Vfx.Kind.DRAGON_TAIL, position().add(0, 1.2, 0))
                .dir(back).size(5.5).life(14).send();
        // The box reaches 4.5 blocks sideways but only 0.2 vertically, and other GraveLizards are
        // excluded. A dot with facing below 0.3 means more than about 72.5° off its nose, so a foe
        // directly beside it (dot 0) is hit and one 45° ahead (dot ≈ 0.71) is spared. The
        // direction is not flattened, so height changes the angle.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(4.5, 0.2, 4.5),
                candidate -> candidate != this && candidate.isAlive() && !(candidate instanceof GraveLizard)
                        && candidate.position().subtract(position()).normalize().dot(facing()) < 0.3
                        && hasLineOfSight(candidate));
        for (LivingEntity e : hit) {
            Vec3 away = e.position().subtract(position()).multiply(1, 0, 1).normalize();
            // Each foe is shoved 1.2 straight out from the lizard on the ground plane.
            Guard.hit(this, e, 1.1F, t -> BeastKit.shove(t, 1.2, away));
        }
    }

    /** The stomp: a shockwave rolling forward from its feet. Tight and hard. */
    void stomp() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 f = facing();
        // The impact point sits half the body width plus 0.6 blocks ahead of its centre.
        Vec3 at = position().add(f.scale(getBbWidth() * 0.5 + 0.6));
        Vfx.at(level, Vfx.Kind.BEAR_SLAM, at).dir(f).size(3.2).life(28).send();
        playSound(CaveLizards.GRAVE_LIZARD_STEP, 2.4F, 0.7F);
        // A 3.2 × 1.5 × 3.2 box around the impact point, limited to foes whose feet are no more
        // than 1 block above its own, so a foe on a ledge higher than that escapes.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3.2, 1.5, 3.2),
                candidate -> candidate != this && candidate.isAlive() && !(candidate instanceof GraveLizard)
                        && candidate.getY() <= getY() + 1);
        for (LivingEntity e : hit) {
            // Shoves outward from the impact point, not from the lizard, so foes past the point
            // are pushed onward.
            Vec3 away = e.position().subtract(at).multiply(1, 0, 1).normalize();
            Guard.hit(this, e, 1.3F, t -> BeastKit.shove(t, 1.0, away));
        }
    }

    /** Where the spit leaves the mouth. */
    Vec3 mouth() {
        // At scale 1 the mouth is half the width plus 1 block ahead and 2.4 up; both offsets grow
        // with getScale.
        return position().add(facing().scale(getBbWidth() * 0.5 + 1.0 * getScale()))
                .add(0, 2.4 * getScale(), 0);
    }

    void spit(@Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 m = mouth();
        // With no target, as when a scheduled spit fires untargeted, it aims straight ahead at
        // full range.
        Vec3 aim = target != null ? target.getBoundingBox().getCenter().subtract(m)
                : facing().scale(SPIT_RANGE);
        // Clamps the aim: a target 20 blocks away gives an aim of length 14 in the same direction.
        if (aim.length() > SPIT_RANGE) {
            aim = aim.normalize().scale(SPIT_RANGE);
        }
        playSound(LairMoves.SPIT, 2F, 0.85F + 0.1F * random.nextFloat());
        Vfx.at(level, Vfx.Kind.LAIR_MOVE, m).dir(aim).size(1.1).param(5).life(20).send();
        Vec3 dir = aim.normalize();
        DamageSource shot = level.damageSources().source(DamageTypes.MOB_PROJECTILE, this);
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6F;
        // The candidate radius is one block wider than the range; each foe must then be within
        // 14.5 of the mouth, inside the 11° cone around the aim and in line of sight.
        for (LivingEntity e : LairMoves.foes(level, this, SPIT_RANGE + 1, GraveLizard.class)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(m);
            if (to.length() > SPIT_RANGE + 0.5
                    || to.normalize().dot(dir) < Math.cos(Math.toRadians(SPIT_HALF_ANGLE))
                    || !hasLineOfSight(e)) {
                continue;
            }
            Guard.strike(this, e, shot, dmg, hit -> {
                // Slowness for 40 ticks at amplifier 1, which is level II, plus a shove away from
                // the lizard's position.
                hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                LairMoves.shove(hit, position(), 0.4, 0.1);
            });
        }
    }

    /**
     * The big rock spit. Aimed at a point, not a cone: the rock is in flight
     * for a few ticks before {@link #stoneLands}; that gap is the dodge window.
     */
    public void heavySpit(LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 m = mouth();
        Vec3 land = target.position();
        // Flight ticks are the mouth-to-target distance divided by 1.4, rounded, with a floor of
        // 5. At 14 blocks it takes 10 ticks; at 4 blocks round(2.86) = 3 is raised to 5.
        int flight = Math.max(5, (int) Math.round(m.distanceTo(land) / 1.4));
        playSound(LairMoves.SPIT, 2.6F, 0.6F);
        Vfx.at(level, Vfx.Kind.LAIR_MOVE, m).dir(land.subtract(m)).size(0.55).param(9).life(flight).send();
        // The landing point is fixed at the target's feet when thrown, so a target that moves away
        // is missed. A second call before landing overwrites the point and restarts the timer, so
        // only one rock lands.
        this.stoneAt = land;
        this.stoneFor = target;
        this.stoneIn = flight;
    }

    /** The stone lands — slam FX, then damage, slowness and a shove around the impact point. */
    private void stoneLands(ServerLevel level) {
        // Takes the point and clears it first, so a repeated call cannot land the same rock twice.
        Vec3 at = stoneAt;
        stoneAt = null;
        if (at == null) {
            return;
        }
        Vfx.at(level, Vfx.Kind.P1C_BOULDER_IMPACT, at).size(2.0).life(30).send();
        playSound(LairMoves.SLAM, 2.4F, 0.75F);
        DamageSource shot = level.damageSources().source(DamageTypes.MOB_PROJECTILE, this);
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.3F;
        // A 2 × 1.5 × 2 box narrowed to a true distance under 2 plus half the foe's width; the foe
        // must also pass LairMoves.fair, and GraveLizards are skipped.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(2.0, 1.5, 2.0),
                l -> l != this && !(l instanceof GraveLizard) && LairMoves.fair(l)
                        && l.position().distanceTo(at) < 2.0 + l.getBbWidth() * 0.5)) {
            Guard.strike(this, e, shot, dmg, hit -> {
                // Slowness II for 50 ticks and a stronger shove (0.9, 0.4) than the small spit.
                hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1), this);
                LairMoves.shove(hit, at, 0.9, 0.4);
            });
        }
    }

    /**
     * Shed the skin: a burst of stone around it that hurts, slows and shoves
     * nearby foes standing at about its height.
     */
    public void shed() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // A radius of 6 blocks at scale 1, growing with getScale.
        double r = 6.0F * getScale();
        Vfx.at(level, Vfx.Kind.LAIR_MOVE, position()).size(r).param(8).life(26).send();
        playSound(LairMoves.BURROW, 2.2F, 0.8F);
        DamageSource rocks = level.damageSources().source(DamageTypes.MOB_PROJECTILE, this);
        for (LivingEntity e : LairMoves.foes(level, this, r, GraveLizard.class)) {
            // Foes more than 1.2 blocks above its feet are skipped.
            if (e.getY() > getY() + 1.2) {
                continue;
            }
            // A flat 7 damage, not scaled by the attack attribute.
            Guard.strike(this, e, rocks, 7.0F, hit -> {
                hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                LairMoves.shove(hit, position(), 0.8, 0.25);
            });
        }
    }

    // ==================== The gnaw ====================

    /**
     * It gnaws at the stone ahead and heals a little.
     */
    public void gnaw() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // "gnaw" must match a triggerableAnim id on the "action" controller.
        triggerAnim("action", "gnaw");
        Vec3 jaws = position().add(facing().scale(getBbWidth() * 0.5 + 1.6)).add(0, 0.5, 0);
        Vfx.at(level, Vfx.Kind.ROCK_GNAW, jaws).size(1.2).life(70).send();
        // Starts the crunch sounds that tick() plays; this counter runs apart from the Gnaw goal's
        // t, so a gnaw from perform also crunches.
        chewing = GNAW_TICKS;
        heal(2.0F);
    }

    boolean rockAhead() {
        // Checks the block just below the point half the width plus 1.2 blocks ahead, which is the
        // ground in front of it.
        BlockPos at = BlockPos.containing(position().add(facing().scale(getBbWidth() * 0.5 + 1.2))).below();
        BlockState s = level().getBlockState(at);
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.STONE_ORE_REPLACEABLES)
                || s.is(Blocks.COBBLESTONE) || s.is(Blocks.GRAVEL);
    }

    /** Idle gnawing — at natural stone ahead, between fights. */
    final class Gnaw extends Goal {
        private int t;

        Gnaw() {
            // Taking MOVE, LOOK and JUMP stops the lower-priority stroll and look goals while it
            // gnaws.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Roughly a 1-in-400 chance per check, and only with no target, on the ground and with
            // stone ahead.
            return getTarget() == null && onGround() && random.nextInt(400) == 0 && rockAhead();
        }

        @Override
        public void start() {
            t = GNAW_TICKS;
            // Stops any path so it stands still for the whole gnaw.
            getNavigation().stop();
            gnaw();
        }

        @Override
        public boolean canContinueToUse() {
            // Ends after GNAW_TICKS or as soon as a target appears, letting Roar and the strike
            // goal take over.
            return t > 0 && getTarget() == null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every tick keeps t counting real ticks; otherwise the goal selector ticks it
            // less often and the gnaw would run longer.
            return true;
        }

        @Override
        public void tick() {
            t--;
        }
    }

    // ==================== The roar at a new foe ====================

    final class Roar extends Goal {
        private int t;

        Roar() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity foe = getTarget();
            // Compares only with the last foe roared at, so switching A → B → A roars at A again.
            // A foe 20 or more blocks away gets no roar yet.
            return foe != null && foe != roaredAt && distanceTo(foe) < 20F;
        }

        @Override
        public void start() {
            roaredAt = getTarget();
            // The cue fires at t == 28, eight ticks after start, the same delay perform uses for
            // "roar".
            t = 36;
            getNavigation().stop();
            triggerAnim("action", "roar");
        }

        @Override
        public boolean canContinueToUse() {
            return t > 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            t--;
            if (getTarget() != null) {
                getLookControl().setLookAt(getTarget(), 30, 30);
            }
            if (t == 28) {
                roarCue();
            }
        }
    }

    /** The roar's sound and shock-ring cue — no damage. */
    void roarCue() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        playSound(CaveLizards.GRAVE_LIZARD_ROAR, 2.5F, 0.9F);
        Vfx.at(level, Vfx.Kind.DRAGON_ROAR, getEyePosition())
                .entity(this).size(10.0).life(24).send();
    }

    // ==================== Hurt reaction ====================

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // The hurt clip plays only if it survived the hit.
        if (isAlive()) {
            triggerAnim("action", "hurt");
        }
    }

    // ==================== Tick ====================

    @Override
    public void tick() {
        super.tick();
        // All timers below run only on the server.
        if (level().isClientSide()) {
            return;
        }
        show.tick();
        if (spitCooldown > 0) {
            spitCooldown--;
        }
        // Mid-flight of the big rock.
        if (stoneIn > 0 && --stoneIn == 0 && level() instanceof ServerLevel level) {
            stoneLands(level);
        }
        // Chewing: a crunch on three beats of the gnaw.
        if (chewing > 0) {
            // at counts ticks since the gnaw began: the first tick takes chewing from 80 to 79,
            // giving at = 1. Crunches fall at 20, 34 and 48.
            int at = GNAW_TICKS - --chewing;
            if (at == 20 || at == 34 || at == 48) {
                playSound(CaveLizards.GRAVE_LIZARD_GNAW, 1.0F, 0.9F + random.nextFloat() * 0.15F);
            }
        }
    }

    // ==================== Shared beat bus ====================

    /** A beat with the victim handed over. */
    public void perform(String action, @Nullable LivingEntity at) {
        // Setting the target first means the strikes scheduled below resolve to this victim.
        if (at != null) {
            setTarget(at);
        }
        perform(action);
    }

    /** Solo-show entry point. */
    public void perform(String action) {
        // Gnaw skips the Tells cue and the scheduling; gnaw() triggers its own clip.
        if (action.equals("gnaw")) {
            gnaw();
            return;
        }
        triggerAnim("action", action);
        // Any other action, including "roar", "shed" and "hurt", uses STOMP's contact delay for
        // the Tells cue.
        int contact = switch (action) {
            case "bite" -> BITE.contact();
            case "tail" -> TAIL.contact();
            case "spit" -> SPIT.contact();
            default -> STOMP.contact();
        };
        Tells.begin(this, action, contact);
        // Scheduled strikes use whatever target it has when they fire.
        switch (action) {
            case "spit" -> {
                playSound(CaveLizards.GRAVE_LIZARD_GNAW, 1.6F, 0.8F);
                // Reads the target when the spit fires; if it is null by then, spit fires straight
                // ahead.
                show.schedule(SPIT.contact(), () -> spit(getTarget()));
            }
            case "bite" -> {
                playSound(CaveLizards.GRAVE_LIZARD_BITE, 1.5F, 0.95F);
                // The bite is dropped if there is no target when it comes due.
                show.schedule(BITE.contact(), () -> {
                    if (getTarget() != null) {
                        bite(getTarget());
                    }
                });
            }
            case "tail" -> show.schedule(TAIL.contact(), this::tailSweep);
            case "stomp" -> show.schedule(STOMP.contact(), this::stomp);
            // The roar beat only sounds its cue; "shed", "hurt" and unknown actions just animate
            // and tell, and shed() is not called from here.
            case "roar" -> show.schedule(8, this::roarCue);
            default -> {
            }
        }
    }

    // ==================== Sound / animatable / steps / death ====================

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return CaveLizards.GRAVE_LIZARD_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return CaveLizards.GRAVE_LIZARD_HURT;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return CaveLizards.GRAVE_LIZARD_DEATH;
    }

    @Override
    public int getAmbientSoundInterval() {
        // The interval for ambient sounds, in ticks.
        return 300;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        Footsteps.play(this, STEPS, state);
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 40, 0x86775E);
    }

    /** Heavy footsteps for its walk and run. */
    public static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY, 1.09375, 1.6, 2)
            .run(GraveLizard.RUN_BPS, 0.9, 2, GraveLizard.RUN_ABOVE);

    @Override
    protected float nextStep() {
        return Footsteps.nextStep(this, STEPS);
    }

    // Gait speeds handed to BeastKit.gait to pick and pace the walk and run clips.
    static final double WALK_BPS = 1.09375;

    static final double RUN_BPS = 3.0555555555555554;

    static final double RUN_ABOVE = 1.9;

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 5-tick blend between clips; death takes precedence over gait selection.
        controllers.add(new AnimationController<>("base", 5, test -> {
            test.setControllerSpeed(1.0F);
            if (isDeadOrDying()) {
                return test.setAndContinue(DIE);
            }
            return BeastKit.gait(test, this, IDLE, WALK, RUN,
                    WALK_BPS, RUN_BPS, RUN_ABOVE);
        }));
        // The predicate always returns STOP, so this controller plays only triggered clips. Each
        // id here must match the strings passed to triggerAnim by perform, the goals and
        // actuallyHurt.
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("tail", RawAnimation.begin().thenPlay("attack.tail"))
                .triggerableAnim("stomp", RawAnimation.begin().thenPlay("attack.stomp"))
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("misc.roar"))
                .triggerableAnim("gnaw", RawAnimation.begin().thenPlay("misc.gnaw"))
                .triggerableAnim("spit", RawAnimation.begin().thenPlay("attack.spit"))
                .triggerableAnim("shed", RawAnimation.begin().thenPlay("misc.shed"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
