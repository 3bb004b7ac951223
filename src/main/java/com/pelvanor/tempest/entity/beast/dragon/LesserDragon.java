/*
 * The base fighting dragon that the heavier branches extend. When picking a ground attack it
 * checks how squarely it faces the target (`facing`) and how far off the target is, then chooses a
 * tail sweep, a wing buffet or a bite, and `landAttack` resolves the chosen attack with its own
 * area and angle checks. Almost every size-dependent number is multiplied by `bulk()`, so a
 * subclass mostly changes `bulk`, its sounds, `spec` and gait, and leaves the attack code alone.
 * `setTarget` and `customServerAiStep` share the `roarWait` countdown, so the roar on first
 * sighting is rate-limited. `actions()` builds the action controller once, and subclasses extend
 * it with their own triggers.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The small wild dragon - the bottom of the dragon line. Two coat looks: a slate
 * mottle and a rusty brown.
 *
 * <p>Its animations use {@code misc.*} for the standing poses and {@code move.*}
 * for movement.
 */
public class LesserDragon extends WildDragon {

    public static final int EP = 8_500;

    private static final String[] LOOKS = {"slate", "rust"};

    private static final Spec SPEC = new Spec(0.6, 1.15, 0.05,
            40, 26, 10, 16, 3.0, 12f, 110, 30, true, 1400);

    // The species names these poses `misc.*` / `move.*`.
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation REST = RawAnimation.begin().thenLoop("misc.rest");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("move.fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("move.glide");
    private static final RawAnimation DIVE = RawAnimation.begin().thenLoop("move.dive");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    /**
     * Used by both `walkBps()` and `STEPS`, so changing it changes the speed handed to the base
     * animation and the footstep gait together.
     */
    private static final double WALK_BPS = 1.4957264957264955;

    /** The bulk the heavier branches scale by - a plain lesser dragon is 1.0. */
    protected double bulk() {
        // Reach, sweep radii, attack damage, shove strength, sound volume and step size are all
        // multiplied by this value. For example, a bulk of 1.475 gives a bite reach of 7.375 and a
        // tail damage of 14.75.
        return 1.0;
    }

    /** Ground-walk speed in blocks a second. */
    protected double walkBps() {
        return WALK_BPS;
    }

    /** The branch's sounds. Reach does not need overriding - it scales off {@link #bulk}. */
    protected SoundEvent tailSound() { return Dragons.DRAGON_TAIL; }
    protected SoundEvent biteSound() { return Dragons.DRAGON_BITE; }
    protected SoundEvent roarSound() { return Dragons.DRAGON_ROAR; }
    protected SoundEvent diveSound() { return Dragons.DRAGON_DIVE; }

    /**
     * The number of ticks before another sighting roar may play. A roar sets it to 400, and each
     * server AI step lowers it by one, so roars are at least 400 ticks apart.
     */
    private int roarWait;

    public LesserDragon(EntityType<? extends LesserDragon> type, Level level) {
        super(type, level);
        xpReward = 40;
    }

    public static AttributeSupplier.Builder attributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 2.0);
    }

    @Override
    protected Spec spec() {
        return SPEC;
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    /** Reach grows with bulk. */
    @Override
    protected double biteReach() {
        // This is 5 blocks at bulk 1.0. The same value gates the bite in `pickGroundAttack` and,
        // with one block of slack, when the bite lands.
        return 5.0 * bulk();
    }

    /** Cosine between where it is looking and {@code at} - high means it is facing it. */
    private double facing(Vec3 at) {
        // Dropping Y leaves only the horizontal angle to count, so a target above or below is
        // judged by its bearing alone.
        Vec3 to = at.subtract(position()).multiply(1, 0, 1);
        // A target that is almost straight above or below has no usable bearing. The method
        // returns 1.0, counting it as in front, and does not normalise a near-zero vector.
        if (to.lengthSqr() < 1.0E-4) return 1.0;
        // Both vectors are horizontal unit vectors, so the result is a cosine: 1 is dead ahead, 0
        // is square to the side and -1 is directly behind.
        return Vec3.directionFromRotation(0, getYRot()).dot(to.normalize());
    }

    /** Tail only catches what is behind. Bite needs it in front. Buffet is the close card. */
    @Override
    protected @Nullable String pickGroundAttack(LivingEntity target, double gap) {
        double align = facing(target.position());
        double scale = bulk();

        // An align below 0.2 means the target is more than about 78 degrees off the nose, which
        // covers the flanks as well as the rear. The range check is 8 × bulk.
        if (align < 0.2 && gap < 8 * scale) return "tail";
        // An align above 0.6 means within about 53 degrees of the nose. Inside bite reach the
        // result is a bite three times in four and a buffet one time in four.
        if (align > 0.6 && gap < biteReach()) {
            // Most of the time it bites; now and then it clears space with the wings.
            return random.nextInt(4) == 0 ? "buffet" : "bite";
        }
        // This covers a target in front but past bite reach. Each call has a 1 in 30 chance of a
        // buffet. For example, at bulk 1 a target 6 blocks ahead fails the bite check (6 > 5) and
        // only reaches this roll.
        if (align > 0.6 && gap < 8 * scale && random.nextInt(30) == 0) return "buffet";
        // When the bearing is between the two thresholds, or the target is out of range, no attack
        // is chosen on this call.
        return null;
    }

    @Override
    protected int[] attackTiming(String attack) {
        // Any name without its own case, including "bite", gets the default. A subclass attack
        // that is not overridden would get it too.
        return switch (attack) {
            case "tail" -> new int[]{9, 20};   // a slow sweep - you can see it coming across
            case "buffet" -> new int[]{11, 26}; // the wind has to build before anything moves
            default -> new int[]{7, 16};
        };
    }

    @Override
    protected int attackCooldown(String attack) {
        // The buffet waits three times as long as the bite before it can be used again.
        return switch (attack) {
            case "tail" -> 30;
            case "buffet" -> 60;
            default -> 20;
        };
    }

    // -- the three attacks ------------------------------------------------------------

    @Override
    protected void onAttackStart(ServerLevel level, String attack) {
        // Only tail and buffet make a sound at the start. The bite's sound plays when it lands.
        // Volume grows with bulk.
        if (attack.equals("tail")) playSound(tailSound(), 2.2f * (float) bulk(), 0.9f);
        if (attack.equals("buffet")) playSound(wingSound(), 2.6f * (float) bulk(), 0.8f);
    }

    @Override
    protected void landAttack(ServerLevel level, String attack, @Nullable LivingEntity target) {
        double scale = bulk();
        switch (attack) {
            case "tail" -> {
                // Sweeps everything that is not in front of it.
                Vec3 back = Vec3.directionFromRotation(0, getYRot()).scale(-1);
                Vfx.at(level, Vfx.Kind.DRAGON_TAIL, position().add(0, 1.2 * scale, 0))
                        .dir(back).size((float) (11.0 * scale)).life(14).send();
                // The inflated box only narrows down the candidates; the angle and distance test
                // below decides who is hit. Other wild dragons, dead entities and the dragon
                // itself are all excluded.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(11 * scale, 2 * scale, 11 * scale),
                        e -> e != this && e.isAlive() && !(e instanceof WildDragon))) {
                    // The limit of 0.3 is looser than the 0.2 used to choose the tail, so a landed
                    // sweep hits anything more than about 73 degrees off the nose, within 12 ×
                    // bulk.
                    if (facing(e.position()) <= 0.3 && distanceTo(e) <= 12 * scale) {
                        e.hurtServer(level, damageSources().mobAttack(this), (float) (10.0 * scale));
                        // The push is directly away from the dragon and grows with the square root
                        // of bulk. At 1.475 that is 1.6 × 1.21 ≈ 1.94.
                        shove(e, e.position().subtract(position()), 1.6 * Math.sqrt(scale), 0.4);
                    }
                }
            }
            case "buffet" -> {
                // A push of air, not a strike - the reason you cannot just stand next to it.
                Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
                // The gust effect is placed 3 × bulk ahead of the dragon and raised one block.
                Vfx.at(level, Vfx.Kind.DRAGON_GUST, position().add(fwd.scale(3 * scale)).add(0, 1, 0))
                        .dir(fwd).size((float) (12.0 * scale)).param(2.0).life(24).send();
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(12 * scale, 3 * scale, 12 * scale),
                        e -> e != this && e.isAlive() && !(e instanceof WildDragon))) {
                    // It catches anything within about 60 degrees of the nose and within 14 ×
                    // bulk.
                    if (facing(e.position()) >= 0.5 && distanceTo(e) <= 14 * scale) {
                        e.hurtServer(level, damageSources().mobAttack(this), (float) (4.0 * scale));
                        // Unlike the tail, everyone hit is pushed along the dragon's facing, not
                        // away from its centre.
                        shove(e, fwd, 2.2 * Math.sqrt(scale), 0.5);
                    }
                }
            }
            default -> {
                // This branch handles "bite" and any other name. The bite misses if the target is
                // gone, has moved more than a block past reach, or is no longer roughly in front
                // (below 0.4) when the attack lands.
                if (target == null || gap(target) > biteReach() + 1 || facing(target.position()) < 0.4) return;
                // The bite's damage goes through `doHurtTarget` and is not a bulk-scaled constant
                // like the tail and buffet.
                doHurtTarget(level, target);
                playSound(biteSound(), 2.0f * (float) scale, 0.8f);
                Vfx.at(level, Vfx.Kind.DRAGON_SWOOP, target.position().add(0, target.getBbHeight() * 0.6, 0))
                        .dir(getLookAngle()).size((float) (2.4 * scale)).param(2.0).life(12).send();
            }
        }
    }

    // -- roaring -----------------------------------------------------------------------

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The old target is captured before the update, so the roar only fires when the dragon
        // goes from no target to a target.
        LivingEntity was = getTarget();
        super.setTarget(target);
        // The roar on sight - the cheapest warning the world gets.
        if (target != null && was == null && roarWait <= 0
                && level() instanceof ServerLevel level && isAlive()) {
            roarWait = 400;
            // "action" is the name of the controller built in `actions()`, and "roar" is one of
            // its triggers.
            triggerAnim("action", "roar");
            playSound(roarSound(), 4f * (float) bulk(), 1f);
            Vfx.at(level, Vfx.Kind.DRAGON_ROAR, position())
                    .entity(this).size((float) (14.0 * bulk())).life(36).send();
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // The countdown runs before the superclass step on every server AI tick, whatever that
        // step then does.
        if (roarWait > 0) roarWait--;
        super.customServerAiStep(level);
    }

    // -- flight hooks -------------------------------------------------------------------

    @Override
    protected double takeoffLift() {
        return 0.6;
    }

    @Override
    protected void onStoop(ServerLevel level) {
        // The dive is announced - you get a beat to get out of it.
        playSound(diveSound(), 6f * (float) bulk(), 1f);
        // The roar follows the dive sound at a higher pitch (1.15), so the stoop is heard as two
        // layered cues.
        playSound(roarSound(), 4f * (float) bulk(), 1.15f);
    }

    // -- animation ------------------------------------------------------------------------

    @Override
    protected int deathTicks() {
        return 42;
    }

    // -- SFX ---------------------------------------------------------------------------

    @Override protected SoundEvent wingSound() { return Dragons.DRAGON_WINGS; }
    @Override protected SoundEvent landSound() { return Dragons.DRAGON_LAND; }
    @Override protected SoundEvent takeoffSound() { return Dragons.DRAGON_TAKEOFF; }
    @Override protected SoundEvent glideSound() { return Dragons.DRAGON_GLIDE; }
    @Override protected float flightVolume() { return 6f; }

    // -- growl ----------------------------------------------------------------------------
    @Override protected SoundEvent strikeSound() { return Dragons.DRAGON_STRIKE; }
    @Override protected @Nullable SoundEvent getAmbientSound() { return Dragons.DRAGON_GROWL; }
    public int getAmbientSoundInterval() { return 400; }
    @Override protected float getSoundVolume() { return 3f; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return Dragons.DRAGON_HURT; }
    @Override protected SoundEvent getDeathSound() { return Dragons.DRAGON_DEATH; }

    /**
     * Subclasses supply their own gait through `steps()`, so `nextStep` and `playStepSound` follow
     * whichever gait the subclass returns.
     */
    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY,
            WALK_BPS, 1.8, 4).plainSpeed();

    protected Footsteps.Gait steps() {
        return STEPS;
    }

    /** Walking distance between footfalls. */
    protected float nextStep() {
        return Footsteps.nextStep(this, steps());
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // No step sound is played while the dragon is in flight.
        if (onTheWing()) return; // no footsteps while airborne
        Footsteps.play(this, steps(), state, stepSize());
    }

    /** Bigger dragons are heavier on the ear, not just on the eye. */
    protected float stepSize() {
        // By default step loudness follows bulk. A subclass can return a fixed value instead.
        return (float) bulk();
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 8 ticks between the poses passed to `baseAnimation`. The
        // speed comes from `walkBps()`, so a subclass override takes effect here.
        controllers.add(new AnimationController<>("base", 8,
                t -> t.setAndContinue(baseAnimation(DIE, REST, IDLE, WALK, FLY, GLIDE, DIVE, t, walkBps()))));
        // This calls the overridable `actions()`, so the triggers a subclass adds are registered
        // along with the base ones.
        controllers.add(actions());
    }

    /** The shared action controller. Subclasses add their own triggers to it. */
    protected AnimationController<LesserDragon> actions() {
        // The predicate always returns STOP, so this controller plays only triggered animations.
        // The trigger names include the attack ids "tail", "buffet" and "bite", plus "roar", which
        // `setTarget` fires.
        return new AnimationController<LesserDragon>("action", 3, t -> PlayState.STOP)
                .triggerableAnim("takeoff", RawAnimation.begin().thenPlay("misc.takeoff"))
                .triggerableAnim("land", RawAnimation.begin().thenPlay("misc.land"))
                .triggerableAnim("strike", RawAnimation.begin().thenPlay("attack.claws"))
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("attack.bite"))
                .triggerableAnim("tail", RawAnimation.begin().thenPlay("attack.tail"))
                .triggerableAnim("buffet", RawAnimation.begin().thenPlay("attack.buffet"))
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("misc.roar"))
                .triggerableAnim("hurt", RawAnimation.begin().thenPlay("misc.hurt"));
    }
}
