package com.pelvanor.tempest.entity.phantom;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Phantom soldier: rakes up close, throws a clinging split from range, blinks beside its target
 * and glides through enemies in a cutting pass.
 **/
public class PhantomSoldier extends PhantomMob {

    /**
     * Animation keys "attack.<move>" must match the animation file; they are bound under the plain
     * move names in attackAnims.
     */
    private static final RawAnimation RAKE = RawAnimation.begin().thenPlay("attack.rake");
    private static final RawAnimation SPLIT = RawAnimation.begin().thenPlay("attack.split");
    static final Move RAKE_MOVE = new Move("rake", 12, 6);
    static final Move SPLIT_MOVE = new Move("split", 20, 11);

    // flit: a blink to beside the target
    static final Move FLIT_MOVE = new Move("flit", 14, 7);
    // pass: a glide through the target's line that cuts whoever it meets
    static final Move PASS_MOVE = new Move("pass", 28, 6);
    private static final RawAnimation FLIT = RawAnimation.begin().thenPlay("attack.flit");
    private static final RawAnimation PASS = RawAnimation.begin().thenPlay("attack.pass");
    // the glide through - it cuts while it moves
    static final double PASS_SPEED = 0.85;
    static final int PASS_END = 20;
    static final float PASS_MULT = 0.9f;

    /**
     * Names accepted by testMove and used as trigger keys in attackAnims; keep the three in step.
     */
    public static final String[] MOVES = {"rake", "split", "flit", "pass"};

    /**
     * Starting delays in ticks (flit 40, pass 50, split 30), so no special move fires right at
     * spawn; aiStep counts each down to 0.
     */
    private int flitIn = 40;
    private int passIn = 50;
    private boolean quickNext;
    private @Nullable Vec3 passDir;
    private final java.util.Set<LivingEntity> passHit = new HashSet<>();

    public static final int SPLIT_COOLDOWN = 90;
    public static final int CLING = 80;
    private int splitIn = 30;

    public PhantomSoldier(EntityType<? extends PhantomSoldier> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.FLYING_SPEED, 0.42)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ARMOR, 2.0);
    }

    @Override
    public String look() {
        return "shade";
    }

    @Override
    protected double reach() {
        return 1.3;
    }

    @Override
    protected @Nullable Move close(LivingEntity target) {
        // struck close, it slides away - only while the wound is fresh (within a second)
        if (flitIn <= 0 && hurtWithin(20)) return flitMove();
        return RAKE_MOVE;
    }

    @Override
    protected @Nullable Move far(LivingEntity target, double distance) {
        // from range it throws a split first
        if (splitIn <= 0 && distance >= 3.5 && distance <= 18.0) {
            // Next split in 90 to 129 ticks.
            splitIn = SPLIT_COOLDOWN + random.nextInt(40);
            playSound(Phantoms.SPLIT, 1.2f, 0.95f + 0.1f * random.nextFloat());
            return SPLIT_MOVE;
        }
        // or it passes through their line
        if (passIn <= 0 && distance >= 3.0 && distance <= 10.0) return passMove();
        // or it blinks in beside them
        if (flitIn <= 0 && distance >= 4.0 && distance <= 12.0) return flitMove();
        // No ranged move is ready or in range.
        return null;
    }

    private Move flitMove() {
        // Next flit in 100 to 159 ticks.
        flitIn = 100 + random.nextInt(60);
        return FLIT_MOVE;
    }

    private Move passMove() {
        // Next pass in 110 to 169 ticks. The line and hit set are reset, so each pass fixes a new
        // line and can cut the same entities again.
        passIn = 110 + random.nextInt(60);
        passDir = null;
        passHit.clear();
        return PASS_MOVE;
    }

    @Override
    public String[] moves() {
        return MOVES;
    }

    @Override
    public void testMove(String move, LivingEntity target) {
        switch (move) {
            case "rake" -> rake(target);
            case "split" -> split(target);
            // Routed through flitMove and passMove, so a test resets cooldowns and pass state as a
            // real use would.
            case "flit" -> { face(target); setTarget(target); begin(flitMove()); }
            case "pass" -> { face(target); setTarget(target); begin(passMove()); }
            // Only the names in MOVES are accepted.
            default -> throw new IllegalArgumentException("phantom soldier has no move " + move);
        }
    }

    /**
     * The pass steers the body itself.
     *
     * @return whether this move takes over steering
     */
    @Override
    protected boolean steering() {
        // True only while the pass runs; every other move leaves steering to the base class.
        return move() == PASS_MOVE;
    }

    /**
     * After a successful flit the next move comes almost at once.
     *
     * @return the next interval, short once
     */
    @Override
    protected int interval() {
        // Used once: the flag is cleared here, so only the move right after a successful blink
        // comes early.
        if (quickNext) {
            quickNext = false;
            return 1;
        }
        return super.interval();
    }

    /**
     * Flit blinks and lands beside its mark; the pass gathers, then glides along a fixed line,
     * cutting each entity it meets once.
     *
     * @param level  server level
     * @param m      current move
     * @param age    move age
     * @param target locked target
     */
    @Override
    protected void during(ServerLevel level, Move m, int age, @Nullable LivingEntity target) {
        // the flit blinks to beside the target, not onto it
        if (m == FLIT_MOVE && age == FLIT_MOVE.impact() && target != null && target.isAlive()) {
            // Taken before the blink, so the first shade marks the spot it left.
            Vec3 from = position();
            // The blink can fail; the effects and the quick follow-up happen only when it lands.
            if (blinkBeside(level, target, 0.4)) {
                Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, from).size(getBbHeight()).param(2.0).life(12).send();
                Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, position()).entity(this).size(getBbHeight()).param(0.0).life(10).send();
                playSound(Phantoms.FLIT, 1.3f, 0.95f + 0.1f * random.nextFloat());
                quickNext = true; // its next move follows right behind
            }
            return;
        }
        if (m != PASS_MOVE) return;
        if (age < PASS_MOVE.impact()) {
            // slow down and rise before the glide
            setDeltaMovement(getDeltaMovement().scale(0.5).add(0.0, 0.1, 0.0));
            return;
        }
        if (age == PASS_MOVE.impact()) {
            // fix the line toward the target's current center
            Vec3 to = target != null
                    ? target.getBoundingBox().getCenter().subtract(position().add(0.0, getBbHeight() * 0.4, 0.0))
                    : Vec3.directionFromRotation(0.0f, getYRot());
            // A vector shorter than 0.01 blocks gives no usable direction, so fall back to the
            // facing direction.
            passDir = to.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0f, getYRot()) : to.normalize();
            // The shade lasts the rest of the glide plus 2 ticks.
            Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, position()).entity(this).size(getBbHeight()).param(4).life(PASS_END - PASS_MOVE.impact() + 2).send();
            playSound(Phantoms.WING_RAKE, 1.4f, 0.95f + 0.1f * random.nextFloat());
        }
        Vec3 dir = passDir;
        // Null until the impact tick fixes the line.
        if (dir == null) return;
        // The glide runs from the impact tick through PASS_END inclusive. After that, velocity
        // decays by a quarter each tick.
        if (age <= PASS_END) {
            Vec3 v = dir.scale(PASS_SPEED);
            setDeltaMovement(v);
            // the body faces along its line
            setYRot((float) Math.toDegrees(Math.atan2(-v.x, v.z)));
            setYBodyRot(getYRot());
            // With the default attack damage of 6 this is 5.4 per cut.
            float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * PASS_MULT;
            // Hit box is the body widened by 0.9 horizontally and 0.4 vertically.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(0.9, 0.4, 0.9), this::harmable)) {
                // add returns false for an entity already cut, so each is struck at most once per
                // pass.
                if (!passHit.add(e)) continue;
                // push them out to whichever side of the line they stand on
                Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
                // A negative dot product means the entity is on the other side, so flip side to
                // point from the line toward it.
                if (side.dot(e.position().subtract(position())) < 0.0) side = side.reverse();
                if (strike(level, e, damageSources().mobAttack(this), dmg, 0.0, 0.0)) {
                    push(e, e.position().subtract(side), 0.5, 0.15);
                    Vfx.at(level, Vfx.Kind.PHANTOM_BARRIER, e.position().add(0.0, e.getBbHeight() * 0.6, 0.0))
                            .dir(dir).size(0.8).param(1.0).life(8).send();
                }
            }
        } else {
            setDeltaMovement(getDeltaMovement().scale(0.75));
        }
    }

    /**
     * Starts a split at the target and resets its cooldown.
     *
     * @param target the enemy
     */
    public void split(LivingEntity target) {
        face(target);
        setTarget(target);
        // A fixed cooldown here, with no random spread as in far.
        splitIn = SPLIT_COOLDOWN;
        playSound(Phantoms.SPLIT, 1.2f, 1.0f);
        begin(SPLIT_MOVE);
    }

    /**
     * Rakes the enemy before it.
     *
     * @param target the enemy
     */
    public void rake(LivingEntity target) {
        face(target);
        setTarget(target);
        begin(RAKE_MOVE);
    }

    @Override
    protected void impact(ServerLevel level, Move m, @Nullable LivingEntity target) {
        if (m == RAKE_MOVE) {
            // Full attack damage, 6 by default.
            float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Reach with the 0.6 wide body: 0.3 + 1.3 + 0.4 = 2.0 blocks.
            for (LivingEntity e : inFront(level, getBbWidth() / 2.0f + reach() + 0.4, 60.0)) {
                if (strike(level, e, damageSources().mobAttack(this), dmg, 0.35, 0.1)) {
                    Vfx.at(level, Vfx.Kind.PHANTOM_BARRIER, e.position().add(0.0, e.getBbHeight() * 0.6, 0.0))
                            .dir(Vec3.directionFromRotation(0.0f, getYRot())).size(0.7).param(1.0).life(8).send();
                }
            }
        } else if (m == SPLIT_MOVE) {
            // looses a split body at the target; on a hit it clings, slowing and weakening them
            Vec3 from = handPos();
            Vec3 aim = target != null
                    ? target.getBoundingBox().getCenter().subtract(from)
                    : Vec3.directionFromRotation(getXRot(), getYRot());
            loose(level, from, aim.normalize().scale(0.85), 24.0, 0.35, Vfx.Kind.SPLIT_BODY, (hit, at) -> {
                // A miss passes a null hit and does nothing.
                if (hit == null) return;
                if (strike(level, hit, damageSources().indirectMagic(this, this), 5.0f, 0.0, 0.0)) {
                    // Amplifier 1 is Slowness II and 0 is Weakness I, each for CLING = 80 ticks (4
                    // seconds). Both apply only when the strike lands.
                    hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, CLING, 1), this);
                    hit.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, CLING, 0), this);
                    Vfx.at(level, Vfx.Kind.PHANTOM_SHADE, hit.position()).entity(hit).size(hit.getBbHeight()).param(3).life(CLING).send();
                    level.playSound(null, hit.getX(), hit.getY(), hit.getZ(), Phantoms.CLING, getSoundSource(), 1.0f, 0.9f + 0.2f * random.nextFloat());
                }
            });
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Counters stop at 0. A move is ready at 0 and is rearmed when chosen.
        if (splitIn > 0) splitIn--;
        if (flitIn > 0) flitIn--;
        if (passIn > 0) passIn--;
    }

    @Override
    protected void attackAnims(AnimationController<PhantomMob> attack) {
        attack.triggerableAnim("rake", RAKE)
                .triggerableAnim("split", SPLIT)
                .triggerableAnim("flit", FLIT)
                .triggerableAnim("pass", PASS);
    }
}
