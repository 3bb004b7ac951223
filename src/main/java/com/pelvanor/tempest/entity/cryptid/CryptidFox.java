package com.pelvanor.tempest.entity.cryptid;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Cryptid Fox, a nimble cryptid with the "void" look.
 *
 * <p>{@code bite}/{@code pounce} close in; {@code shake} latches its jaws onto a target
 * and slows them; and {@code flank} hops off to the side of a target that is facing it,
 * then drives past to strike from off its facing line.
 */
public class CryptidFox extends CryptidMob {

    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack.bite");
    private static final RawAnimation POUNCE = RawAnimation.begin().thenPlay("attack.pounce");
    /** Close bite. */
    static final Move BITE_MOVE = new Move("bite", 10, 4);
    /** Lunge to close a far target. */
    static final Move POUNCE_MOVE = new Move("pounce", 20, 6);
    /** Latch and shake; the grip holds while the target stays within reach. */
    static final Move SHAKE_MOVE = new Move("shake", 24, 5);
    /** Hop sideways off the facing line, then drive in from the side. */
    static final Move FLANK_MOVE = new Move("flank", 18, 2);

    private static final RawAnimation SHAKE = RawAnimation.begin().thenPlay("attack.shake");
    private static final RawAnimation FLANK = RawAnimation.begin().thenPlay("attack.flank");

    /** Ticks — while latched — at which a shake pulse lands, and the last one that throws. */
    static final int[] SHAKE_PULSES = {11, 17, 23};
    /** Damage multipliers (× base) for the initial grip and for each later shake pulse. */
    static final float SHAKE_FIRST = 0.60f;
    static final float SHAKE_PULSE = 0.35f;

    /** Move ids accepted by {@link #testMove}. */
    public static final String[] MOVES = {"bite", "pounce", "shake", "flank"};

    /**
     * All three cooldowns count down once per aiStep and stay at 0 until a move that uses them
     * sets them again. Flank and shake start at 30 ticks, so neither can open the fight.
     */
    private int shakeIn = 30;   // shake cooldown, ticks
    private int flankIn = 30;   // flank cooldown, ticks
    private boolean latched;    // bit down and not yet broken — the shake pulses until cleared
    private boolean quickNext;  // the flank's second hop was just sent — pick the next move at once

    public static final double HEALTH = 26.0;
    public static final double DAMAGE = 5.0;
    public static final double WALK_BPS = 1.008;   // blocks/sec
    public static final double RUN_BPS = 8.52;

    /** Pounce cooldown, ticks. */
    private int pounceIn = 40;
    private boolean leaping;    // airborne from a pounce — track it for the bite on contact
    private boolean bit;        // already fired this pounce's bite — one connect only
    private int leapTicks;

    public CryptidFox(EntityType<? extends CryptidFox> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, DAMAGE)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override protected double bornHealth() { return HEALTH; }
    @Override protected double bornDamage() { return DAMAGE; }
    @Override public String look() { return "void"; }
    @Override protected double walkBps() { return WALK_BPS; }
    @Override protected double runBps() { return RUN_BPS; }

    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.LIGHT_PAW, WALK_BPS, 0.90, 4)
                    .run(RUN_BPS, 0.44, 2, 1.6128)
                    .plainSpeed();
    @Override protected Footsteps.Gait steps() { return STEPS; }

    @Override
    protected @Nullable Move close(LivingEntity target, double gap) {
        // Flank is checked first, so a fox being watched by its target sidesteps instead of
        // biting. Shake wins when flank is cooling down or the fox is unseen.
        if (flankIn <= 0 && facedBy(target)) return flankMove();
        // A target that is still slowed, for example from a previous shake's grip, always draws
        // another shake once it is ready. Otherwise shake comes on a one-in-three roll.
        if (shakeIn <= 0 && (target.hasEffect(MobEffects.SLOWNESS) || random.nextInt(3) == 0)) {
            shakeIn = 80 + random.nextInt(40);
            return SHAKE_MOVE;
        }
        return BITE_MOVE;
    }

    /** Whether the target is looking (horizontally) toward this fox, or stands right on top of it. */
    private boolean facedBy(LivingEntity t) {
        Vec3 to = position().subtract(t.position()).multiply(1, 0, 1);
        // Standing on the target counts as faced. This also keeps the zero vector from being
        // normalized.
        if (to.lengthSqr() < 1.0E-4) return true;
        Vec3 look = t.getViewVector(1f).multiply(1, 0, 1);
        // A dot product above 0.8 is a cone of about 37° either side of the target's horizontal
        // view. A target looking straight up or down has no horizontal view and never counts as
        // facing the fox.
        return look.lengthSqr() > 1.0E-4 && look.normalize().dot(to.normalize()) > 0.8;
    }

    /** Start the flank cooldown and pick the flank move. */
    private Move flankMove() {
        flankIn = 90 + random.nextInt(50);
        return FLANK_MOVE;
    }

    @Override
    protected int interval() {
        // The flag is spent on one call, so only the move right after the second flank hop gets
        // the 1-tick interval.
        if (quickNext) { quickNext = false; return 1; }
        return super.interval();
    }

    @Override
    public String[] moves() { return MOVES; }

    @Override
    public void testMove(String move, LivingEntity target) {
        switch (move) {
            case "bite" -> bite(target);
            case "pounce" -> pounce(target);
            // Unlike close(), a test shake leaves shakeIn alone. A test flank goes through
            // flankMove() and so starts its cooldown.
            case "shake", "flank" -> {
                face(target);
                setTarget(target);
                begin(move.equals("shake") ? SHAKE_MOVE : flankMove());
            }
            default -> throw new IllegalArgumentException("cryptid fox has no move " + move);
        }
    }

    @Override
    protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        if (m == SHAKE_MOVE) {
            // Pulses only run after impact() landed the grip and set latched.
            if (!latched) return;
            face(target);
            for (int p : SHAKE_PULSES) {
                if (age != p) continue;
                // The hold is looser than the 0.5 margin needed to bite. Once the target gets more
                // than reach + 0.8 away, the latch ends and no later pulse lands.
                if (gap(target) > reach() + 0.8) { latched = false; return; } // ripped free
                // Only the final pulse passes non-zero values to strike(). At 5 damage each pulse
                // deals 1.75, against 3.0 for the grip.
                boolean last = p == SHAKE_PULSES[SHAKE_PULSES.length - 1];
                if (strike(level, target, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * SHAKE_PULSE,
                        last ? 0.6 : 0, last ? 0.15 : 0)) {
                    Vfx.at(level, Vfx.Kind.PHANTOM_BARRIER, target.position().add(0, target.getBbHeight() * 0.5, 0))
                            .dir(target.position().subtract(position())).size(0.7).param(1.0).life(8).send();
                }
                // Clearing the latch after the last pulse stops a later move from pulsing on stale
                // state.
                if (last) latched = false;
            }
        } else if (m == FLANK_MOVE) {
            // Hops fire on ticks 2 and 9 only, and only from the ground, so a fox already in the
            // air skips that hop.
            if (age != 2 && age != 9) return;
            if (!onGround()) return;
            Vec3 toT = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
            // With the target directly above or below, there is no horizontal line to hop along.
            if (toT.lengthSqr() < 1.0E-4) return;
            Vec3 fwd = toT.normalize();
            // This is the forward vector turned 90° in the horizontal plane. Its sign is rolled on
            // each hop, but only hop 1 uses it.
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x).scale(random.nextBoolean() ? 1 : -1);
            // hop 1 sidesteps hard off the facing line; hop 2 drives forward past the target.
            // Small upward kick on each hop.
            Vec3 goal = age == 2
                    ? target.position().add(side.scale(2.2)).subtract(fwd.scale(0.5))
                    : target.position().add(fwd.scale(1.6 + (getBbWidth() + target.getBbWidth()) / 2f));
            Vec3 to = goal.subtract(position()).multiply(1, 0, 1);
            // Speed is 0.25 + 0.13·d with d capped at 4.5. A 2-block goal gives 0.51, and anything
            // farther than 4.5 blocks gives 0.835.
            double d = Math.min(4.5, to.length());
            Vec3 v = to.lengthSqr() < 1.0E-4 ? Vec3.ZERO : to.normalize().scale(0.25 + d * 0.13);
            setDeltaMovement(v.x, 0.2, v.z);
            needsSync = true;
            playSound(Cryptids.FOX_DASH, 1f, 0.95f + 0.1f * random.nextFloat());
            if (age == 2) {
                Vfx.at(level, Vfx.Kind.CRYPTID_MAGICULES, position())
                        .entity(this).size(getScale()).param(4.0).life(16).send();
            }
            if (age == 9) { // the next move follows right after the second hop
                quickNext = true;
            }
        }
    }

    @Override
    protected @Nullable Move far(LivingEntity target, double gap) {
        // From range, flank is only taken within 4.5 blocks. Pounce needs the fox on the ground
        // and a gap of 2 to 9 blocks.
        if (flankIn <= 0 && gap <= 4.5 && facedBy(target)) return flankMove();
        if (pounceIn > 0 || gap < 2.0 || gap > 9.0 || !onGround()) return null;
        pounceIn = 70 + random.nextInt(50);
        return POUNCE_MOVE;
    }

    /** Start a bite; it only lands if the target is within reach at impact. */
    public void bite(LivingEntity target) {
        face(target);
        setTarget(target);
        begin(BITE_MOVE);
    }

    /** Start a pounce: leap at impact, bite on contact mid-leap. */
    public void pounce(LivingEntity target) {
        face(target);
        setTarget(target);
        pounceIn = 70; // don't chain pounces
        begin(POUNCE_MOVE);
    }

    /** Land a pounce's bite on contact during the leap — {@code bit} keeps it to one connect. */
    private void trackLeap(ServerLevel level) {
        if (!leaping) return;
        LivingEntity target = getTarget();
        // Tracking gives up after 200 ticks, in water, or on death, so a leap that never lands
        // cannot stay armed.
        if (!isAlive() || isInWater() || ++leapTicks > 200) {
            leaping = false;
            return;
        }
        if (!bit && target != null && target.isAlive() && harmable(target)
                && gap(target) <= 0.5 * getScale() + 0.3) {
            // This is set before strike(), so a miss also uses up the pounce's one bite.
            bit = true;
            if (strike(level, target, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.2f, 0.5, 0.15)) {
                playSound(Cryptids.FOX_BITE, 1.2f, 0.9f);
            }
        }
        // The first 3 ticks are ignored so the launch tick, still on the ground, does not end the
        // leap.
        if (onGround() && leapTicks > 3) leaping = false;
    }

    @Override
    protected void impact(ServerLevel level, Move m, @Nullable LivingEntity target) {
        // The flank hops are handled in during(); nothing to do at impact.
        if (m == FLANK_MOVE) return;
        if (m == SHAKE_MOVE) {
            // The latch resets on every shake, so a missed grip cannot reuse the previous one.
            latched = false;
            if (target != null && target.isAlive() && harmable(target)
                    && gap(target) <= reach() + 0.5 && hasLineOfSight(target)) {
                float first = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * SHAKE_FIRST;
                if (strike(level, target, first, 0, 0)) {
                    latched = true;
                    // Slowness IV for 20 ticks. It also makes close() favour another shake.
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 3), this);
                    playSound(Cryptids.FOX_SHAKE, 1.3f, 0.95f + 0.1f * random.nextFloat());
                }
            }
            return;
        }
        if (m == POUNCE_MOVE) {
            if (target != null) {
                face(target);
                // Arc at the target.
                leapAt(target.position(), 0.42, 9.0);
                leaping = true;   // the bite lands in trackLeap on contact
                bit = false;
                leapTicks = 0;
            }
            // The growl plays even when there is no target to leap at.
            playSound(Cryptids.FOX_GROWL, 1f, 1.15f);
            return;
        }
        if (target != null && target.isAlive() && harmable(target)
                && gap(target) <= reach() + 0.5 && hasLineOfSight(target)) {
            if (strike(level, target, (float) getAttributeValue(Attributes.ATTACK_DAMAGE), 0.25, 0.05)) {
                playSound(Cryptids.FOX_BITE, 1.1f, 0.95f + 0.1f * random.nextFloat());
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Cooldowns tick wherever aiStep runs. Leap tracking and its strikes run on the server
        // only.
        if (pounceIn > 0) pounceIn--;
        if (shakeIn > 0) shakeIn--;
        if (flankIn > 0) flankIn--;
        if (level() instanceof ServerLevel level) trackLeap(level);
    }

    @Override protected Item pelt() { return Cryptids.PELT; }
    @Override protected Item stone() { return Cryptids.FOX_STONE; }
    @Override protected @Nullable SoundEvent getAmbientSound() { return Cryptids.FOX_GROWL; }
    protected SoundEvent getHurtSound(DamageSource source) { return Cryptids.FOX_HURT; }
    protected SoundEvent getDeathSound() { return Cryptids.FOX_DEATH; }

    @Override
    protected void attackAnims(AnimationController<CryptidMob> attack) {
        attack.triggerableAnim("bite", BITE)
                .triggerableAnim("pounce", POUNCE)
                .triggerableAnim("shake", SHAKE)
                .triggerableAnim("flank", FLANK);
    }
}
