package com.pelvanor.tempest.entity.daemon;

import com.geckolib.animation.AnimationController;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.entity.MoveDrive;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A lesser daemon: claws at close range, lashes with its tail every third blow, leaps to close
 * mid-range gaps and throws dark fireballs from further out. When badly hurt it looks for a host
 * to possess.
 *
 * <p>Existing and moving is {@link DaemonMob}'s; this subclass supplies tuning, looks, move
 * choice, dispatch, stats and sounds.
 */
public class LesserDaemon extends DaemonMob {

    public static final int EP = 8500;

    /** The look variants a lesser can wear. */
    private static final String[] LOOKS = {"colourless", "rouge", "blanc", "noir", "vert", "jaune", "violet", "bleu"};

    // Every move it can use; `choose` below decides between them.
    static final Move CLAW = new Move("claw", 20, 10);
    static final Move FIREBALL = new Move("fireball", 24, 16);
    static final Move POSSESS = new Move("possess", 20, 18);
    static final Move EMERGE = new Move("emerge", 28, 4);
    static final Move LASH = new Move("lash", 18, 9);   // the tail, swept in front of it
    static final Move LEAP = new Move("leap", 26, 19);

    /**
     * Not final, but STEPS below copies it once when the class loads, so a later change reaches
     * walkBps() and not the footstep gait.
     */
    static double WALK_BPS = 1.12;

    // The leap: the tick it takes off on, how long the hop lasts, and the height of its arc.
    private static final int LEAP_OFF = 8;
    private static final int LEAP_TICKS = 11;
    private static final double LEAP_ARC = 2.2;

    /**
     * Ticks before the first fireball and the first leap after spawning. They count down only on
     * the server, in aiStep.
     */
    private int fireWait = 40, leapWait = 60;

    // Melee swings chosen so far, so every third one becomes a lash.
    private int blows;

    public LesserDaemon(EntityType<? extends LesserDaemon> type, Level level) {
        super(type, level);
        xpReward = 20;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 70.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override protected String[] looks() { return LOOKS; }

    // Near a domain lineage, one in four wears that lineage's look; the rest stay colourless.
    @Override protected String pickLook(ServerLevelAccessor level, BlockPos at) {
        String l = domainLineage(level, at);
        // domainLineage may return null, which always gives colourless. Otherwise nextInt(4) == 0
        // gives one chance in four.
        return l != null && random.nextInt(4) == 0 ? l : "colourless";
    }

    /**
     * Possession first, then melee when in reach, then the leap, then the fireball.
     */
    @Override protected @Nullable Move choose(LivingEntity target, double distance) {
        // A possession that starts takes this whole choice, so no attack is picked alongside it.
        if (tryPossess()) return null;

        if (inReach(target)) {
            // The tail on every third blow.
            if (++blows % 3 == 0) {
                // The sound plays when the move is chosen, not when it lands.
                playSound(Daemons.LASH, 1.4F, 0.8F);
                return LASH;
            }
            return CLAW;
        }

        // The leap only from the ground, at 5..10 blocks and roughly level with the target.
        if (leapWait <= 0 && !flying() && onGround() && distance > 5 && distance < 10
                && Math.abs(target.getY() - getY()) < 3) {
            // The leap cooldown is 120 to 179 ticks.
            leapWait = 120 + random.nextInt(60);
            return LEAP;
        }

        // The fireball is its only ranged attack.
        if (fireWait <= 0 && distance > 4 && distance < 24) {
            // The fireball cooldown is 70 to 119 ticks.
            fireWait = 70 + random.nextInt(50);
            playSound(ModSounds.DARK_FIREBALL, 1.4F, 0.7F);
            return FIREBALL;
        }
        return null;
    }

    /** Throw a fireball at the given target. */
    public void fireball(LivingEntity target) {
        // This skips choose's distance and cooldown checks and always resets the cooldown to
        // exactly 70.
        setTarget(target);
        fireWait = 70;
        playSound(ModSounds.DARK_FIREBALL, 1.4F, 0.7F);
        begin(FIREBALL);
    }

    /** Swing at what it was already fighting. */
    public void claw() {
        begin(CLAW);
    }

    /** Start the named move, optionally at a new target. */
    @Override public boolean perform(String move, @Nullable LivingEntity target) {
        // A null target keeps whatever it was already fighting.
        if (target != null) setTarget(target);
        switch (move) {
            case "claw"   -> claw();
            case "lash"   -> { playSound(Daemons.LASH, 1.4F, 0.8F); begin(LASH); }
            case "leap"   -> begin(LEAP);
            // Without a target this returns false before changing anything.
            case "fireball" -> { if (target == null) return false; fireball(target); }
            case "possess" -> {
                // The same `findHost` it uses by itself.
                LivingEntity host = findHost();
                // False when there is no host or the possession does not start.
                return host != null && possessInto(host);
            }
            default -> { return false; }
        }
        // True means the move was started, not that it hit.
        return true;
    }

    /** Launch the leap on its take-off tick, toward the target or straight ahead. */
    @Override protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {
        // 8 is the take-off tick, the same value as LEAP_OFF. Every other tick of the leap does
        // nothing here.
        if (m != LEAP || age != 8) return;
        // With no target it jumps 7 blocks along its yaw.
        Vec3 to = target != null
                ? MoveDrive.toward(position(), target.position(), 8.5,
                        getBbWidth() / 2 + target.getBbWidth() / 2 + 0.6)
                : position().add(Vec3.directionFromRotation(0, getYRot()).scale(7));
        drive.start(this, to, LEAP_TICKS, LEAP_ARC);
        Vfx.at(level, Vfx.Kind.DAEMON_MOVE, position()).entity(this)
                .dir(to.subtract(position())).size(getBbWidth() * 2)
                .color(lineageRgb()).param(1.0).life(14).send();
        playSound(wingSound(), 1.6F, wingPitch() * 0.85F);
    }

    /** Where each move lands. A possession is handled first and is not a hit. */
    @Override protected void impact(ServerLevel level, Move m, @Nullable LivingEntity target) {
        // When the possession handles the move, nothing below may deal damage for it.
        if (possessionImpact(level, m)) return;
        if (m == LASH) {
            // A wide sweep in front of it.
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            Vfx.at(level, Vfx.Kind.DAEMON_MOVE, position().add(0, 1.4, 0)).entity(this)
                    .dir(fwd).size(3.8).color(lineageRgb()).param(0.0).life(10).send();
            // The lash reaches further (3.8 against 3.2) and wider (100 against 55) than the claw
            // at 80% damage. With base attack damage 9 it deals 7.2.
            hitInFront(level, 3.8, 100, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.8f, 1.2);
            return;
        }
        if (m == LEAP) {
            // It comes down on whoever is just in front of the landing.
            Vfx.at(level, Vfx.Kind.DAEMON_MOVE, position()).entity(this)
                    .size(2.6).color(lineageRgb()).param(2.0).life(16).send();
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            Vfx.at(level, Vfx.Kind.DAEMON_CLAW, position().add(fwd.scale(1.6)).add(0, 1.4, 0))
                    .dir(fwd).size(2.2).color(lineageRgb()).life(12).send();
            playSound(ModSounds.STEP_HEAVY, 1.6F, 0.5F);
            // This is a sphere of radius 2.6 centred 1.2 ahead and 1 up. With base damage 9 each
            // entity in it takes 9.9.
            for (LivingEntity e : around(level, position().add(fwd.scale(1.2)).add(0, 1.0, 0), 2.6)) {
                strike(level, e, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.1f, 0.9);
            }
            return;
        }
        if (m == CLAW) {
            // A narrow cone in front, aligned to the facing.
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            Vfx.at(level, Vfx.Kind.DAEMON_CLAW, position().add(fwd.scale(1.8)).add(0, 1.6, 0))
                    .dir(fwd).size(2.2).color(lineageRgb()).life(12).send();
            hitInFront(level, 3.2, 55, (float) getAttributeValue(Attributes.ATTACK_DAMAGE), 0.8);
            playSound(ModSounds.STEP_HEAVY, 1.2F, 0.6F);
            return;
        }
        if (m == FIREBALL) fireball(level, handPos(), target, 9.0F, 6.0F);
    }

    /** Count down the fireball and leap cooldowns on the server. */
    @Override public void aiStep() {
        super.aiStep();
        // Without this guard the client copy would count down its own unsynced cooldowns.
        if (!(level() instanceof ServerLevel)) return;
        if (fireWait > 0) fireWait--;
        if (leapWait > 0) leapWait--;
    }

    @Override protected DaemonMob.@Nullable Move possessMove() { return POSSESS; }
    @Override protected DaemonMob.@Nullable Move emergeMove()  { return EMERGE; }
    /** It looks for a host once below 35% health. */
    @Override protected boolean wantsHost()            { return getHealth() < getMaxHealth() * 0.35f; }
    @Override protected double reach()                 { return 2.0; }
    @Override protected int interval()                 { return 16; }
    @Override protected double flySpeed()              { return 0.32; }
    @Override protected double hoverHeight()           { return 0.5; }
    @Override protected float wingPitch()              { return 0.8F; }
    @Override protected double walkBps()               { return WALK_BPS; }

    /** Wire the instant moves and the held one to the model's clips. */
    @Override protected void moveAnims(AnimationController<DaemonMob> attack) {
        // The keys are the same strings the Move constants and perform use. possess is the only
        // held clip; the rest play once.
        attack.triggerableAnim("claw",     clip("attack.claw"))
              .triggerableAnim("fireball", clip("attack.fireball"))
              .triggerableAnim("possess",  held("misc.possess"))
              .triggerableAnim("emerge",   clip("misc.emerge"))
              .triggerableAnim("lash",     clip("attack.lash"))
              .triggerableAnim("leap",     clip("attack.leap"));
    }

    @Override protected @Nullable SoundEvent getAmbientSound()  { return Daemons.LESSER_AMBIENT; }
    protected SoundEvent getHurtSound(DamageSource source) { return Daemons.LESSER_HURT; }
    protected SoundEvent getDeathSound()              { return Daemons.LESSER_DEATH; }
    public int getAmbientSoundInterval()              { return 220; }

    /** A hoofed walking gait at the daemon's walk cadence. */
    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.HOOF, WALK_BPS, 1.8, 2).plainSpeed();

    protected float nextStep() { return Footsteps.nextStep(this, STEPS); }

    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        if (onTheWing()) return;                  // no footsteps while flying
        // Footstep volume scales with the entity's size.
        Footsteps.play(this, STEPS, state, 1.2F * getScale());
    }

    @Override protected float getSoundVolume() { return 1.4F; }

}
