/*
 * Drives a flying boss that picks one of six timed moves from its cooldowns and the target's
 * distance, then plays each move out over ticks. choose, or perform when a caller names a move,
 * starts a Move with begin; during fires the mid-move effects at fixed ages, and impact applies
 * each move's main hit. The cooldown fields are shared between choose and the move runners, and
 * they only tick down in aiStep on the server. The nuclear blast needs its steps in order: nuclear
 * clears blastAt, during sets it at age 6, and impact detonates there only if it was set.
 */
package com.pelvanor.tempest.entity.daemon;

import com.geckolib.animation.AnimationController;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.entity.flight.DivePlan;
import com.pelvanor.tempest.skill.SkillBurn;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Archdaemon — a flying daemon boss with six moves: slash, nuclear blast, fireball volley,
 * dive, blades, and a call that summons lesser daemons to its side.
 */
public class Archdaemon extends DaemonMob {

    public static final int EP = 140000;

    static final Move SLASH = new Move("slash", 16, 8);
    static final Move NUCLEAR = new Move("nuclear", 48, 36);
    static final Move VOLLEY = new Move("volley", 40, 12);
    static final Move DIVE = new Move("dive", 30, 18);
    static final Move BLADES = new Move("blades", 34, 14);
    /** "rally the lesser daemons": call-move that summons LesserDaemon minions to its side. */
    static final Move CALL = new Move("call", 36, 22);

    //move ticks of the later volley fireballs and the second blade cut.
    private static final int VOLLEY_2 = 20;
    /**
     * Volley fireballs leave at move ages 20 and 28 and a third at impact, so one volley throws
     * three.
     */
    private static final int VOLLEY_3 = 28;
    /**
     * The rising blade cut lands at age 24; the falling cut comes at impact.
     */
    private static final int BLADE_2 = 24;

    //the dive plunge starts at DIVE_OFF and its drive runs for DIVE_TICKS.
    private static final int DIVE_OFF = 8;
    /**
     * The lead and body point are worked out once, at age 8, and the drive then carries the body
     * there over 10 ticks.
     */
    private static final int DIVE_TICKS = 10;

    //the daemon counts its own summons by this tag so the rally is capped.
    public static final String CALLED_BY = "pelvanor_tempest.called_by:";
    /**
     * With a cap of 2, a call spawns at most two minions, and it spawns none while two tagged ones
     * live in the box around the archdaemon.
     */
    private static final int CALLED_MOST = 2;
    //move cooldowns, counted down in aiStep.
    private int volleyWait = 60;
    /**
     * These starting values delay each move after spawn; once a cooldown reaches 0 it stays there
     * until choose or nuclear resets it.
     */
    private int diveWait = 80;
    private int bladeWait = 40;
    private int callWait = 40;
    /**
     * Set once a dive's claw has landed, so the contact check in during and the fallback in impact
     * strike only once per dive.
     */
    private boolean diveHit;

    /**
     * STEPS reads this value once when the class loads, so a later assignment changes walkBps but
     * not the footstep gait.
     */
    static double WALK_BPS = 0.868;
    public static final double NUCLEAR_RADIUS = 5.0;
    /**
     * Peak blast damage, which impact scales down with distance.
     */
    public static final float NUCLEAR_DAMAGE = 28f;
    //ticks until the nuclear blast can be used again.
    private int nuclearWait = 100;

    //Target point carried from gather to detonation.
    private @Nullable Vec3 blastAt;

    public Archdaemon(EntityType<? extends Archdaemon> type, Level level) {
        super(type, level);
        xpReward = 100;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 200)
                .add(Attributes.ATTACK_DAMAGE, 16)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override protected String[] looks() { return LINEAGES; }

    @Override
    protected String pickLook(ServerLevelAccessor level, BlockPos at) {
        String l = domainLineage(level, at);
        // A lineage from the spawn's domain wins; otherwise one is drawn uniformly from LINEAGES.
        return l != null ? l : LINEAGES[random.nextInt(LINEAGES.length)];
    }

    //move order: call, nuclear, volley, dive, then melee.
    @Override
    protected @Nullable Move choose(LivingEntity target, double distance) {
        // Checks run in a fixed priority, so a ready call shadows every later move; each branch
        // that fires sets its own cooldown before returning.
        if (callWait <= 0 && distance < 24 && level() instanceof ServerLevel l
                && calledNear(l) < CALLED_MOST) {
            // The next call waits 700 to 899 ticks.
            callWait = 700 + random.nextInt(200);
            playSound(Daemons.ARCH_AMBIENT, 2.2f, 0.7f);
            return CALL;
        }
        // Returns null because nuclear() has already begun the move and reset its cooldown itself.
        if (nuclearWait <= 0 && distance > 7 && distance < 28) {
            nuclear(target);
            return null;
        }
        if (volleyWait <= 0 && distance > 6 && distance < 26) {
            volleyWait = 140 + random.nextInt(60);
            return VOLLEY;
        }
        // A dive needs the boss airborne and the target more than one block below it; for example,
        // a target at y 64 under a boss at y 66 qualifies.
        if (flying() && diveWait <= 0 && distance > 4 && distance < 18 && target.getY() < getY() - 1) {
            diveWait = 120 + random.nextInt(60);
            diveHit = false;
            return DIVE;
        }
        // In reach, blades are used whenever they are off cooldown and slash fills the gaps; out
        // of reach with nothing ready, the result is null.
        if (inReach(target)) {
            if (bladeWait <= 0) {
                bladeWait = 100 + random.nextInt(40);
                playSound(Daemons.FORGE, 1.3f, 1.2f);
                return BLADES;
            }
            return SLASH;
        }
        return null;
    }

    /** How many of this archdaemon's summons are still alive near it — shared cap for every path. */
    public int calledNear(ServerLevel level) {
        String own = CALLED_BY + getStringUUID();
        // The tag holds this mob's UUID, so minions called by another archdaemon are not counted.
        return level.getEntitiesOfClass(LesserDaemon.class, getBoundingBox().inflate(32),
                d -> d.isAlive() && d.entityTags().contains(own)).size();
    }

    /**Tagged move runner*/
    @Override
    public boolean perform(String move, @Nullable LivingEntity target) {
        // Unlike choose, this runner leaves the volley, dive, blade and call cooldowns untouched;
        // only nuclear resets its own.
        if (target != null) setTarget(target);
        switch (move) {
            case "slash" -> slash();
            case "volley" -> begin(VOLLEY);
            case "dive" -> {
                diveHit = false;
                // A grounded archdaemon takes off first so the dive can plunge.
                if (!flying()) takeOff();
                begin(DIVE);
            }
            case "blades" -> {
                playSound(Daemons.FORGE, 1.3f, 1.2f);
                begin(BLADES);
            }
            case "call" -> begin(CALL);
            case "nuclear" -> {
                // The blast needs a target to aim at, so the request is refused.
                if (target == null) return false;
                nuclear(target);
            }
            default -> {
                // Unknown move names report false so the caller can tell that nothing started.
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the archdaemon's gather-and-burst at the target and resets its cooldown.
     */
    public void nuclear(LivingEntity target) {
        setTarget(target);
        // The next blast waits 300 to 399 ticks.
        nuclearWait = 300 + random.nextInt(100);
        // Cleared so that impact cannot detonate at the previous blast's point before age 6 picks
        // a new one.
        blastAt = null;
        begin(NUCLEAR);
        playSound(Daemons.NUCLEAR_CHARGE, 2.4f, 1.0f);
    }

    public void slash() {
        begin(SLASH);
    }

    public @Nullable Vec3 blastAt() { return blastAt; }

    @Override
    protected boolean inMeleeMood() {
        LivingEntity t = getTarget();
        // Always false while a move is playing; otherwise true when the blast is more than 60
        // ticks off, there is no target, or the target is within 4 blocks, so only a nearly ready
        // blast with a distant target makes it false.
        return attacking() ? false : nuclearWait > 60 || t == null || distanceTo(t) < 4f;
    }

    @Override
    protected double standOff() { return 12; }

    @Override
    protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {
        if (m == VOLLEY && (age == VOLLEY_2 || age == VOLLEY_3)) {
            throwFireball(level, target, age == VOLLEY_2);

        } else if (m == BLADES) {
            if (age == 1) {
                // The blade effect is sent once, at age 1, and lives for the whole move.
                Vfx.at(level, Vfx.Kind.DAEMON_MOVE, handPos()).entity(this)
                        .color(lineageRgb()).param(4).life(BLADES.length()).send();
            }
            if (age == BLADE_2) cut(level, true);

        } else if (m == DIVE) {
            DivePlan dp = flight().dive();
            if (target != null) dp.watchPass(this, target);
            if (age == DIVE_OFF) {
                // Aims at the point lead predicts for the target, raised to its mid-height;
                // without a target the point is 10 blocks ahead along a 30-degree downward pitch.
                Vec3 at = target != null ? dp.lead(target, 11) : null;
                //no target: dive forward and down.
                Vec3 to = at != null
                        ? dp.bodyFor(this, at.add(0, target.getBbHeight() * 0.5, 0))
                        : position().add(Vec3.directionFromRotation(30f, getYRot()).scale(10));
                dp.committedByMove();
                drive.start(this, to, DIVE_TICKS, -1);
                Vfx.at(level, Vfx.Kind.DAEMON_MOVE, position()).entity(this)
                        .size(getBbHeight()).color(lineageRgb()).param(5).life(14).send();
                playSound(wingSound(), 1.8f, wingPitch() * 0.8f);
            }
            //strike on contact, or once the drive has ended with the target in reach.
            if (age > DIVE_OFF && !diveHit && target != null
                    && (dp.partGap(this, target.getBoundingBox()) <= 0.5
                    || (!drive.active() && inReach(target)))) {
                // diveHit guards this so one dive strikes at most once, even though during runs
                // every tick.
                diveHit = true;
                drive.stop(this);
                diveClaw(level);
                dp.moveDone();
            }
            // From age 20 the plan is released whether or not the claw landed.
            if (age >= 20) dp.moveDone();

        } else if (m == NUCLEAR) {
            if (age == 4) {
                Vfx.at(level, Vfx.Kind.NUCLEAR_GATHER, handPos().add(0, 0.9, 0)).entity(this)
                        .param(0).life(32).send();
            }
            if (age == 6) {
                // The blast point is fixed at the target's feet at age 6 and does not follow the
                // target afterwards; without a target it lands 10 blocks straight ahead.
                blastAt = target != null ? target.position()
                        : position().add(Vec3.directionFromRotation(0f, getYRot()).scale(10));
                Vfx.at(level, Vfx.Kind.NUCLEAR_GATHER, blastAt).size(5).param(1).life(30).send();
            }
        }
    }

    private void throwFireball(ServerLevel level, @Nullable LivingEntity target, boolean left) {
        Vec3 fwd = Vec3.directionFromRotation(0f, yBodyRot);
        // Turning fwd a quarter turn in the horizontal plane gives the side vector; left adds 0.4
        // along it and right subtracts 0.4.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Fireballs leave half a block forward at 72% of body height.
        Vec3 from = position().add(fwd.scale(0.5)).add(side.scale(left ? 0.4 : -0.4))
                .add(0, getBbHeight() * 0.72, 0);
        playSound(ModSounds.DARK_FIREBALL, 1.4f, 0.85f);
        fireball(level, from, target, 10, 6);
    }

    private void cut(ServerLevel level, boolean rising) {
        Vec3 fwd = Vec3.directionFromRotation(0f, getYRot());
        Vfx.at(level, Vfx.Kind.DAEMON_CLAW, position().add(fwd.scale(1.3)).add(0, 1.2, 0))
                .dir(fwd).size(2.2).param(2).color(lineageRgb()).life(10).send();
        playSound(Daemons.LASH, 1.2f, rising ? 1.3f : 1.1f);
        // Damage is 1.15 times attack damage, for example 18.4 from the base 16.
        hitInFront(level, 3.2, 70, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.15f, 0.6);
    }

    /** The claw strike that lands a dive. */
    private void diveClaw(ServerLevel level) {
        Vec3 fwd = Vec3.directionFromRotation(0f, getYRot());
        Vfx.at(level, Vfx.Kind.DAEMON_CLAW, position().add(fwd.scale(1.0)).add(0, 0.9, 0))
                .dir(fwd).size(1.8).param(2).color(lineageRgb()).life(10).send();
        playSound(ModSounds.STEP_HEAVY, 1.0f, 1.1f);
        // Damage is 1.2 times attack damage, 19.2 from the base 16.
        hitInFront(level, 2.6, 70, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.2f, 0.9);
    }

    @Override
    protected void impact(ServerLevel level, Move m, @Nullable LivingEntity target) {
        if (m == VOLLEY) {
            // The third volley fireball leaves from the right side, like the one at age 28.
            throwFireball(level, target, false);

        } else if (m == BLADES) {
            cut(level, false);

        } else if (m == DIVE) {
            //the fall lands the claw if it never struck on the way down.
            if (!diveHit) {
                // If the contact check never fired, the claw lands here at impact, stopping any
                // remaining drive first.
                diveHit = true;
                drive.stop(this);
                diveClaw(level);
            }

        } else if (m == CALL) {
            //summon up to the cap, one on each side.
            Vec3 fwd = Vec3.directionFromRotation(0f, yBodyRot);
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            String own = CALLED_BY + getStringUUID();
            // Recounted at impact, since minions may have died or spawned after choose; with one
            // still alive n is 1, and a negative n runs no loop.
            int n = CALLED_MOST - calledNear(level);
            for (int k = 0; k < n; k++) {
                // Slot k 0 goes 2.6 blocks to one side and slot k 1 to the other, both 0.8 blocks
                // forward.
                Vec3 at = position().add(side.scale(k == 0 ? 2.6 : -2.6)).add(fwd.scale(0.8));
                // A ray from 2 blocks above to 8 below snaps the spot to the first solid surface;
                // with no hit, the unsnapped point is used.
                BlockHitResult hit = level.clip(new ClipContext(at.add(0, 2, 0), at.add(0, -8, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (hit.getType() == HitResult.Type.BLOCK) at = hit.getLocation();
                var d = Daemons.LESSER_DAEMON.create(level, EntitySpawnReason.MOB_SUMMONED);
                // A failed create skips that slot without retrying.
                if (d == null) continue;
                d.snapTo(at.x, at.y, at.z, getYRot(), 0f);
                d.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                        EntitySpawnReason.MOB_SUMMONED, null);
                //summons share the archdaemon's look.
                d.setLook(look());
                // The tag links the minion to this archdaemon for calledNear's cap.
                d.addTag(own);
                if (target != null) d.setTarget(target);
                level.addFreshEntity(d);
                Vfx.at(level, Vfx.Kind.DAEMON_MOVE, at).entity(d).size(d.getBbHeight())
                        .param(7).color(lineageRgb()).life(24).send();
                level.playSound(null, at.x, at.y, at.z, Daemons.LESSER_EMERGE, getSoundSource(), 1.8f, 0.9f);
            }

        } else if (m == SLASH) {
            Vec3 fwd = Vec3.directionFromRotation(0f, getYRot());
            Vfx.at(level, Vfx.Kind.DAEMON_CLAW, position().add(fwd.scale(1.1)).add(0, 1.2, 0))
                    .dir(fwd).size(1.5).param(2).color(lineageRgb()).life(10).send();
            hitInFront(level, 2.6, 60, (float) getAttributeValue(Attributes.ATTACK_DAMAGE), 0.5);

        } else if (m == NUCLEAR && blastAt != null) {
            // Detonates only if during reached age 6 and set blastAt.
            Vec3 at = blastAt;
            Vfx.at(level, Vfx.Kind.NUCLEAR_FLAME, at).size(NUCLEAR_RADIUS).life(40).send();
            level.playSound(null, at.x, at.y, at.z, ModSounds.ULTIMATE_BOOM, getSoundSource(), 4f, 0.9f);
            // Entities are gathered around a point one block above the blast, while the falloff
            // measures from the blast point to each bounding-box centre.
            for (LivingEntity e : around(level, at.add(0, 1, 0), NUCLEAR_RADIUS)) {
                double d = e.getBoundingBox().getCenter().distanceTo(at);
                // Falloff is 1 - d/6 with a floor of 0.35: at d 3, k is 0.5 for 14 damage, and at
                // d 5 the floor gives 9.8.
                float k = (float) Math.max(0.35, 1.0 - d / (NUCLEAR_RADIUS + 1));
                Hurts.letThrough(e);
                hurt(level, e, damageSources().indirectMagic(this, this), NUCLEAR_DAMAGE * k);
                SkillBurn.ignite(e, 6f, SkillBurn.Style.NUCLEAR);
                // The push is scaled by the same k, so nearer entities are thrown harder.
                push(e, at, 1.2 * k, 0.4 * k);
            }
        }
    }

    //cooldowns count down on the server only.
    @Override
    public void aiStep() {
        super.aiStep();
        // Client copies skip the countdown, so cooldowns live only on the server.
        if (!(level() instanceof ServerLevel)) return;
        if (nuclearWait > 0) nuclearWait--;
        if (volleyWait > 0) volleyWait--;
        if (diveWait > 0) diveWait--;
        if (bladeWait > 0) bladeWait--;
        if (callWait > 0) callWait--;
    }

    @Override protected double reach() { return 1.4; }
    @Override protected int interval() { return 10; }

    @Override protected double flySpeed() { return 0.48; }
    @Override protected double hoverHeight() { return 3.5; }
    @Override protected boolean prefersAir() { return true; }
    @Override protected float wingPitch() { return 1.15f; }

    @Override protected double walkBps() { return WALK_BPS; }

    @Override
    protected void moveAnims(AnimationController<DaemonMob> attack) {
        // The trigger names match the Move names that choose and perform use.
        attack.triggerableAnim("slash", clip("attack.slash"))
                .triggerableAnim("nuclear", clip("attack.nuclear"))
                .triggerableAnim("volley", clip("attack.volley"))
                .triggerableAnim("dive", clip("attack.dive"))
                .triggerableAnim("blades", clip("attack.blades"))
                .triggerableAnim("call", clip("misc.call"));
    }

    @Override protected @Nullable SoundEvent getAmbientSound() { return Daemons.ARCH_AMBIENT; }
    protected SoundEvent getHurtSound(DamageSource s) { return Daemons.ARCH_HURT; }
    protected SoundEvent getDeathSound() { return Daemons.ARCH_DEATH; }
    /**
     * An ambient sound at most every 260 ticks.
     */
    public int getAmbientSoundInterval() { return 260; }

    //boot steps at walking pace.
    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.BOOT, WALK_BPS, 1.2, 2).plainSpeed();

    protected float nextStep() { return Footsteps.nextStep(this, STEPS); }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        //no footsteps while on the wing.
        if (onTheWing()) return;
        Footsteps.play(this, STEPS, state);
    }
}
