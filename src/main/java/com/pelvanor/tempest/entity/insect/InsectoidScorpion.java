/*
 * Defines a scorpion mob whose attack goal picks a move each time through pick, resets that move's
 * cooldown and plays its cue in begin, and applies the move in land. Four pieces of state carry
 * moves across ticks, and aiStep advances all of them on the server. The sweep, spit and burrow
 * cooldowns count down there. The dive clock in under runs a burrow over UNDER_TICKS + BURST_AT
 * ticks, and the venom list holds spit drops until they land. testMove and perform play moves
 * directly and skip pick's range and cooldown checks.
 */
package com.pelvanor.tempest.entity.insect;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The pinch slows, the sting poisons, the sweep staggers and shoves every foe in
 * a ring, and the spit sends a venom drop from the stinger. Burrow dives
 * underground and bursts up under the target, throwing everything near it upward.
 */
public class InsectoidScorpion extends InsectoidMob {

    /**
     * POISON_TICKS sets the sting's Poison length and HOLD_TICKS sets half the sting effect's
     * lifetime, so a sting on a target shows for 60 ticks.
     */
    public static final int EP = 9500, HOLD_TICKS = 30, POISON_TICKS = 140;

    private static final String[] LOOKS = {"plum", "sand"};

    /**
     * The five moves the goal can choose. Their anim(), contact() and reach() values are used by
     * name below.
     */
    static final BeastKit.Strike PINCH = new BeastKit.Strike("pinch", 7, 16, 1.7, 12);
    static final BeastKit.Strike STING = new BeastKit.Strike("sting", 10, 20, 2.4, 30);
    static final BeastKit.Strike SWEEP = new BeastKit.Strike("sweep", 9, 20, 2.2, 18);
    static final BeastKit.Strike SPIT  = new BeastKit.Strike("spit", 8, 18, 9.0, 16);

    static final BeastKit.Strike BURROW = new BeastKit.Strike("burrow", 14, 50, 12.0, 30);

    /** Radius of the rush-sweep. */
    static final double SWEEP_REACH = 2.8;
    /** How fast the venom drop flies, in blocks per tick. */
    static final double SPIT_SPEED = 0.9;

    /** Radius of the burst when the scorpion comes back up. */
    static final double BURST_REACH = 1.9;
    public static final int SPIT_POISON = 80;
    public static final int UNDER_TICKS = 16;
    public static final int BURST_AT = 2;

    public static final String[] MOVES = {"pinch", "sting", "sweep", "spit", "burrow"};

    /**
     * Cooldowns in ticks. pick only offers a move once its counter is at or below zero. The
     * starting values hold back the first sweep, spit and burrow.
     */
    private int sweepIn = 20, spitIn = 30, burrowIn = 60;
    /** Ticks spent under the ground; {@code -1} while on the surface. */
    private int under = -1;
    /** The body the dive started under — the burst comes up here if it still stands near. */
    private @Nullable LivingEntity underFoe;

    /** Venom drops in flight: target, the tick the drop lands, and the point it was aimed at. */
    private final List<Object[]> venom = new ArrayList<>();

    static final double WALK_BPS = 1.23;
    static final double RUN_BPS = 4.0;

    public InsectoidScorpion(EntityType<? extends InsectoidScorpion> type, Level level) {
        super(type, level);
        // Experience dropped on death; it is set here rather than through attributes.
        this.xpReward = 22;
    }

    public static AttributeSupplier.Builder attributes() {
        // With a STEP_HEIGHT of 1.25 the scorpion climbs full blocks without jumping.
        // KNOCKBACK_RESISTANCE 0.7 blunts most shoves.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 62.0)
                .add(Attributes.ATTACK_DAMAGE, 11.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 3.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.25);
    }

    @Override
    public String[] looks() {
        return LOOKS;
    }

    @Override
    public float magicTaken() {
        return 0.45F;
    }

    @Override
    public int ciliaRgb() {
        return 0xFFB040;
    }

    @Override
    protected BeastKit.StrikeGoal<InsectoidScorpion> strikes() {
        return new BeastKit.StrikeGoal<>(this, 1.25, new BeastKit.Striker<>() {
            @Override
            public BeastKit.Strike pick(InsectoidScorpion s, LivingEntity target, double gap) {
                // Returning null picks no move. A dug-in scorpion never starts a new strike until
                // the dive clock resets under to -1.
                if (s.forming() || s.under >= 0) return null;
                // Past sting reach only the ranged moves are offered, and burrow is tried before
                // spit. Both digging ends must pass diggable, and the gap must be at least 5 and
                // within burrow reach.
                if (gap > STING.reach()) {
                    /* A burrow needs solid ground under both ends and only closes a wide gap. */
                    if (s.burrowIn <= 0 && gap >= 5 && gap <= BURROW.reach()
                            && s.diggable(s.blockPosition()) && s.diggable(target.blockPosition())) return BURROW;
                    // Spit needs a gap of at least 3, so a target just outside sting reach but
                    // nearer than 3 gets nothing this call.
                    return s.spitIn <= 0 && gap >= 3 && gap <= SPIT.reach() ? SPIT : null;
                }
                /* Sweep when boxed in by several foes, or now and then anyway. */
                if (s.sweepIn <= 0 && (s.foesNear(3.3) >= 2 || s.random.nextInt(4) == 0)) return SWEEP;
                /* A slowed target is not going anywhere — it gets the sting more often. */
                boolean held = target.hasEffect(MobEffects.SLOWNESS);
                // An unslowed target in reach gets the sting one time in three and the pinch
                // otherwise. The pinch applies Slowness, so a pinched target then draws the sting
                // every time it is in reach.
                if (gap <= STING.reach() && (held || s.random.nextInt(3) == 0)) return STING;
                // A gap between pinch reach and sting reach that failed the sting roll returns
                // null, and the goal waits.
                return gap <= PINCH.reach() ? PINCH : null;
            }

            @Override
            public void begin(InsectoidScorpion s, LivingEntity target, BeastKit.Strike strike) {
                // New cooldowns: sweep 60 to 99 ticks, spit 70 to 109, burrow 200 to 299. Pinch
                // and sting have no cooldown of their own.
                if (strike == SWEEP) s.sweepIn = 60 + s.random.nextInt(40);
                if (strike == SPIT) s.spitIn = 70 + s.random.nextInt(40);
                if (strike == BURROW) {
                    s.burrowIn = 200 + s.random.nextInt(100);
                    s.playSound(Insectoids.SCORPION_BURROW, 1.4F, 1.0F);
                } else {
                    s.playSound(strike == STING || strike == SPIT
                            ? Insectoids.SCORPION_RATTLE : Insectoids.SCORPION_CLICK, 1.1F, 1.0F);
                }
            }

            @Override
            public void land(InsectoidScorpion s, LivingEntity target, BeastKit.Strike strike) {
                // Pinch is the fallback branch, so any strike not named above lands as a pinch.
                if (strike == STING) s.sting(target);
                else if (strike == SWEEP) s.sweep();
                else if (strike == SPIT) s.spit(target);
                else if (strike == BURROW) s.goUnder(target);
                else s.pinch(target);
            }
        });
    }

    public void pinch(@Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        // Without a target the effect plays at a point in front of the scorpion, and no hit is
        // made.
        Vec3 at = target != null ? target.position().add(0, target.getBbHeight() * 0.45, 0) : front(1.2, 0.7);
        playSound(Insectoids.SCORPION_PINCH, 1.2F, 0.9F + 0.2F * random.nextFloat());
        Vfx.at(level, Vfx.Kind.INSECT_SNAP, at).dir(Vec3.directionFromRotation(0, getYRot())).size(1.3).param(1).life(10).send();
        // Slowness at amplifier 3 for 30 ticks is exactly the effect pick checks when it favours
        // the sting.
        if (target != null) hit(level, target, 0.8F, t -> t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3), this));
    }

    /** The sting — poisons the target it lands on. */
    public void sting(@Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 at = target != null ? target.position().add(0, target.getBbHeight() * 0.7, 0) : front(1.4, 0.8);
        playSound(Insectoids.SCORPION_STING, 1.3F, 0.9F + 0.2F * random.nextFloat());
        // Pitch 55 tilts the effect's direction downward along the scorpion's facing.
        Vec3 down = Vec3.directionFromRotation(55, getYRot());
        Vfx.at(level, Vfx.Kind.INSECT_STING, at).dir(down).entity(target).life(target != null ? HOLD_TICKS * 2 : 20).send();
        // Poison at amplifier 1 for POISON_TICKS ticks, applied through hit's callback.
        if (target != null) hit(level, target, 1.1F, t -> t.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, 1), this));
    }

    /**
     * Counts living bodies in a box widened by r sideways and 1 up and down. Other insectoids are
     * left out. Only the current target, players and entities tagged as foes count.
     */
    private int foesNear(double r) {
        return level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(r, 1, r),
                e -> e != this && e.isAlive() && !(e instanceof InsectoidMob)
                        && (e == getTarget() || e instanceof Player || e.typeHolder().is(Insectoids.FOES))).size();
    }

    /**
     * Whether the block under the position is solid ground to dig into: not air,
     * not fluid, and sturdy on top.
     */
    boolean diggable(BlockPos at) {
        BlockPos below = at.below();
        BlockState state = level().getBlockState(below);
        // A full solid top face is required, so slabs, stairs or leaves under either end block a
        // burrow.
        return !state.isAir() && state.getFluidState().isEmpty()
                && state.isFaceSturdy(level(), below, Direction.UP);
    }

    /** The rush-sweep staggers and shoves everything in a ring around the scorpion. */
    public void sweep() {
        if (!(level() instanceof ServerLevel level)) return;
        playSound(Insectoids.SCORPION_SWEEP, 1.4F, 0.9F + 0.1F * random.nextFloat());
        Vfx.at(level, Vfx.Kind.SPIDER_STRIKE, front(0.4, 0.3)).dir(Vec3.directionFromRotation(0, getYRot()))
                .size(3.2).param(1).life(14).send();
        Vfx.at(level, Vfx.Kind.INSECT_CHARGE, position()).dir(Vec3.directionFromRotation(0, getYRot()))
                .size(2.8).param(1).life(14).send();
        // The box query returns a square. The gap test below trims its corners so only bodies
        // within SWEEP_REACH are struck, and line of sight excludes foes behind blocks.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(SWEEP_REACH, 0.6, SWEEP_REACH),
                e -> e != this && e.isAlive() && !(e instanceof InsectoidMob) && hasLineOfSight(e))) {
            if (BeastKit.StrikeGoal.gap(this, e) > SWEEP_REACH) continue;
            // The shove direction points from the scorpion to each foe. It is taken before the hit
            // so each victim is pushed straight outward.
            Vec3 out = e.position().subtract(position());
            hit(level, e, 0.8F, t -> {
                Guard.stagger(t, 14);
                BeastKit.shove(t, 0.5, out);
            });
        }
    }

    private Vec3 stingerPos() {
        // The stinger point sits behind the centre by 0.3 of the body width along the facing, and
        // just above the body's full height.
        return position().add(Vec3.directionFromRotation(0, getYRot()).scale(-getBbWidth() * 0.3))
                .add(0, getBbHeight() * 1.05, 0);
    }

    /**
     * The venom spit — a drop from the stinger aimed ahead of a moving target. The
     * poison lands the tick the drop arrives, if the target is still at the aimed point.
     */
    public void spit(@Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 from = stingerPos();
        /* Lead the target by half its motion over the drop's flight time. */
        Vec3 at = target != null ? target.getBoundingBox().getCenter() : front(6, 0.8);
        double dist = from.distanceTo(at);
        // Flight time in ticks at SPIT_SPEED, never below 2. A distance of 4.5 gives ceil(5.0) = 5
        // ticks, and a distance of 1 gives ceil(1.11) = 2.
        int flight = Math.max(2, (int) Math.ceil(dist / SPIT_SPEED));
        // The lead is the target's per-tick motion times half the flight. For 5 ticks that is 2.5
        // ticks of motion.
        if (target != null) at = at.add(target.getDeltaMovement().scale(flight * 0.5));
        // A per-tick velocity that carries the drop from the stinger to the led point in exactly
        // flight ticks.
        Vec3 vel = at.subtract(from).scale(1.0 / flight);
        playSound(Insectoids.SCORPION_SPIT, 1.3F, 0.9F + 0.2F * random.nextFloat());
        Vfx.at(level, Vfx.Kind.INSECT_STING, from).dir(vel).entity(this).target(target).param(2).life(flight).send();
        // Entry layout matches the casts in aiStep: target, landing tick, aim point. A spit with
        // no target is visual only.
        if (target != null) venom.add(new Object[]{target, tickCount + flight, at});
    }

    /**
     * Dives underground, remembering the target to come up under.
     */
    public void goUnder(@Nullable LivingEntity target) {
        if (!(level() instanceof ServerLevel level)) return;
        // With a null target only the scorpion's own ground is checked.
        if (!diggable(blockPosition()) || (target != null && !diggable(target.blockPosition()))) {
            /* No ground to dig into at either end — just play the emerge. */
            triggerAnim("action", "emerge");
            return;
        }
        // Starting the clock at 0 also makes hurtServer ignore ordinary damage until surfacing.
        under = 0;
        underFoe = target;
        setInvisible(true);
        getNavigation().stop();
        Vfx.at(level, Vfx.Kind.INSECT_CHARGE, position()).entity(this).target(target).param(2).life(UNDER_TICKS).send();
    }

    /** Whether the scorpion is currently dug in. */
    public boolean underground() {
        return under >= 0;
    }

    /** The dive's clock: stay under, then come up at the target and burst. */
    private void tickUnder(ServerLevel level) {
        under++;
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Surfacing happens on tick UNDER_TICKS. The scorpion moves under the target only if the
        // target is alive, within 20 blocks and on diggable ground, and the spot has room.
        // Otherwise it comes up where it dove.
        if (under == UNDER_TICKS) {
            LivingEntity t = underFoe;
            if (t != null && t.isAlive() && t.distanceTo(this) < 20.0F
                    && diggable(t.blockPosition())) {
                Vec3 at = t.position();
                if (level.noCollision(this, this.getBoundingBox().move(at.subtract(position())))) {
                    teleportTo(at.x, at.y, at.z);
                }
                // The scorpion turns to the target even when the teleport was refused for lack of
                // room.
                face(t);
            }
            setInvisible(false);
            triggerAnim("action", "emerge");
            playSound(Insectoids.SCORPION_BURROW, 1.6F, 0.8F);
        }
        // The burst comes BURST_AT ticks after surfacing. The box's 1.9 sideways matches
        // BURST_REACH, and no line-of-sight filter is used.
        if (under == UNDER_TICKS + BURST_AT) {
            /* The burst is body to body and blocks don't stop it. */
            Vfx.at(level, Vfx.Kind.INSECT_CHARGE, position()).size(1.9).param(3).life(16).send();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(1.9, 1.0, 1.9),
                    e -> e != this && e.isAlive() && !(e instanceof InsectoidMob))) {
                hit(level, e, 1.2F, x -> {
                    // Launches each victim 0.75 upward and flags the velocity change so it is
                    // synced.
                    x.push(0, 0.75, 0);
                    x.needsSync = true;
                    if (x instanceof Player p) p.syncVelocity = true;
                });
            }
            // Clearing the clock ends the dive, and pick can choose moves again from the next
            // call.
            under = -1;
            underFoe = null;
        }
    }

    private void face(LivingEntity t) {
        double dx = t.getX() - getX(), dz = t.getZ() - getZ();
        // Yaw from atan2(-dx, dz): a target straight along +z gives 0 degrees, and one along +x
        // gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) return;
        // Cooldowns and the dive clock run only on the server, after the base AI step.
        if (sweepIn > 0) sweepIn--;
        if (spitIn > 0) spitIn--;
        if (burrowIn > 0) burrowIn--;
        if (under >= 0) {
            /* A scorpion that dies under the ground ends the dive and becomes visible again. */
            if (!isAlive()) {
                under = -1;
                setInvisible(false);
            } else {
                tickUnder(level);
            }
        }
        // Drops wait until their landing tick, then every drop is removed whether it hits or
        // misses. A drop hits only if the target's box, grown by 0.9, still holds the aim point.
        // With the base 11 attack damage that is 5.5 damage plus Poison at amplifier 0 for
        // SPIT_POISON ticks.
        venom.removeIf(v -> {
            if (tickCount < (int) v[1]) return false;
            LivingEntity t = (LivingEntity) v[0];
            Vec3 at = (Vec3) v[2];
            if (isAlive() && t.isAlive() && t.getBoundingBox().inflate(0.9).contains(at)) {
                Guard.strike(this, t, damageSources().spit(this, this),
                        (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.5F,
                        x -> x.addEffect(new MobEffectInstance(MobEffects.POISON, SPIT_POISON, 0), this));
            }
            return true;
        });
    }

    /** While dug in and not yet surfaced, only damage that bypasses invulnerability gets through. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ordinary damage is refused for under values 0 through 15. From surfacing at 16 until the
        // burst ends the dive, the scorpion can be hurt again.
        if (under >= 0 && under < UNDER_TICKS && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // The dive clock is not read back, so a loaded scorpion starts on the surface at -1.
        super.readAdditionalSaveData(input);
        /* A save made mid-dive must not load back invisible. */
        setInvisible(false);
    }

    /**
     * Plays a move at once, ignoring cooldowns, range and ground checks until the landing itself.
     * An unknown name throws before anything is played.
     */
    public void testMove(String move, LivingEntity target) {
        /* Take the target and face it before playing the move. */
        setTarget(target);
        face(target);
        BeastKit.Strike s = switch (move) {
            case "pinch" -> PINCH;
            case "sting" -> STING;
            case "sweep" -> SWEEP;
            case "spit" -> SPIT;
            case "burrow" -> BURROW;
            default -> throw new IllegalArgumentException("scorpion has no move " + move);
        };
        triggerAnim("action", s.anim());
        Tells.begin(this, s.anim(), s.contact());
        // Only burrow, sting and spit get a cue sound here. Pinch and sweep play silently until
        // they land.
        if (s == BURROW) {
            playSound(Insectoids.SCORPION_BURROW, 1.4F, 1.0F);
        } else if (s == STING || s == SPIT) {
            playSound(Insectoids.SCORPION_RATTLE, 1.1F, 1.0F);
        }
        // The landing runs contact() ticks later, with the target captured now; the last branch is
        // burrow.
        show.schedule(s.contact(), () -> {
            if (s == PINCH) pinch(target);
            else if (s == STING) sting(target);
            else if (s == SWEEP) sweep();
            else if (s == SPIT) spit(target);
            else goUnder(target);
        });
    }

    @Override
    protected double meleeReach() {
        // Melee reach is the sting's reach, the longest of the close moves.
        return STING.reach();
    }

    @Override
    public void perform(String action) {
        // Pinch uses its own contact time. Every other action, including threat and the default
        // case, begins its tell with the sting's contact time.
        Tells.begin(this, action, action.equals("pinch") ? PINCH.contact() : STING.contact());
        switch (action) {
            case "pinch" -> {
                triggerAnim("action", "pinch");
                // Scheduled with a null target, so the pinch and sting here only play sound and
                // effects and strike nothing.
                show.schedule(PINCH.contact(), () -> pinch(null));
            }
            case "sting" -> {
                triggerAnim("action", "sting");
                playSound(Insectoids.SCORPION_RATTLE, 1.1F, 1.0F);
                show.schedule(STING.contact(), () -> sting(null));
            }
            case "threat" -> {
                triggerAnim("action", "threat");
                playSound(Insectoids.SCORPION_RATTLE, 1.3F, 0.85F);
            }
            default -> triggerAnim("action", action);
        }
    }

    @Override
    protected void actions(AnimationController<InsectoidMob> action) {
        // Burrow holds its last pose until emerge is triggered, either at surfacing or when
        // goUnder finds no ground.
        action.triggerableAnim("pinch", RawAnimation.begin().thenPlay("attack.pinch"))
                .triggerableAnim("sting", RawAnimation.begin().thenPlay("attack.sting"))
                .triggerableAnim("sweep", RawAnimation.begin().thenPlay("attack.sweep"))
                .triggerableAnim("spit", RawAnimation.begin().thenPlay("attack.spit"))
                .triggerableAnim("burrow", RawAnimation.begin().thenPlayAndHold("attack.burrow"))
                .triggerableAnim("emerge", RawAnimation.begin().thenPlay("attack.emerge"));
    }

    @Override
    protected SoundEvent ambient() {
        return Insectoids.SCORPION_AMBIENT;
    }

    @Override
    protected SoundEvent hurt() {
        return Insectoids.SCORPION_HURT;
    }

    @Override
    protected SoundEvent death() {
        return Insectoids.SCORPION_DEATH;
    }

    /**
     * Built on the first steps() call and then shared by every scorpion. Its walk and run speeds
     * match WALK_BPS and RUN_BPS.
     */
    private static com.pelvanor.tempest.sound.Footsteps.Gait STEPS;

    @Override
    protected Footsteps.Gait steps() {
        if (STEPS == null) {
            STEPS = Footsteps.Gait.walk(Footsteps.Family.CARAPACE, 1.23, 0.9, 2).run(4.00, 0.5, 2, 2.6150);
        }
        return STEPS;
    }

    @Override
    protected double walkBps() {
        // The same values as WALK_BPS and RUN_BPS, given as literals.
        return 1.23;
    }

    @Override
    protected double runBps() {
        return 4.00;
    }

}
