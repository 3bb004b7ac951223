/*
 * The heavier wild dragon. It reuses all of `LesserDragon`'s combat code and sets `bulk` to 1.475,
 * so every reach, radius, damage and volume derived from bulk grows with it. It adds a "slam" that
 * `pickGroundAttack` tries before the inherited choice. The same timing, cooldown, landing and
 * controller hooks handle "slam" and pass every other attack name up to the superclass. The rest
 * is its own spec, attributes, gait, sounds and death length.
 */
package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The bigger wild dragon - more strength and weight on the ground. Looks: basalt
 * and ochre.
 *
 * <p>Fights like the lesser one, just heavier, with a ground slam added.
 */
public class MediumDragon extends LesserDragon {

    public static final int EP = 40_000;

    private static final String[] LOOKS = {"basalt", "ochre"};

    private static final Spec SPEC = new Spec(0.65, 1.25, 0.04,
            50, 32, 12, 20, 4.0, 18f, 120, 34, true, 1800);

    private static final double WALK_BPS = 1.8979779411764706;

    public MediumDragon(EntityType<? extends MediumDragon> type, Level level) {
        super(type, level);
        xpReward = 80;
    }

    public static AttributeSupplier.Builder attributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 180.0)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 18.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 3.0);      // it climbs ground that stops a smaller one
    }

    @Override
    protected Spec spec() {
        return SPEC;
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    @Override
    protected double bulk() {
        // At this bulk the inherited bite reach is 7.375, the tail pick range is 11.8 blocks and
        // the tail hit range is 17.7 blocks.
        return 1.475;
    }

    @Override
    protected double walkBps() {
        return WALK_BPS;
    }

    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY,
            WALK_BPS, 2.0, 4).plainSpeed();

    @Override
    protected Footsteps.Gait steps() {
        return STEPS;
    }

    /** Within 9 blocks, one time in five it slams instead of the usual pick. */
    @Override
    protected @Nullable String pickGroundAttack(LivingEntity target, double gap) {
        // This check runs before the inherited facing logic and does not depend on bearing. Within
        // 9 blocks (not scaled by bulk), each call has a one in five chance of a slam. Otherwise
        // it falls through to the tail, bite or buffet choice.
        if (gap < 9 && random.nextInt(5) == 0) return "slam";
        return super.pickGroundAttack(target, gap);
    }

    @Override
    protected int[] attackTiming(String attack) {
        // The slam waits longer to land (15 against the bite's 7) and has the longest cooldown in
        // the line.
        if (attack.equals("slam")) return new int[]{15, 28}; // tall, it has to come up first
        return super.attackTiming(attack);
    }

    @Override
    protected int attackCooldown(String attack) {
        return attack.equals("slam") ? 70 : super.attackCooldown(attack);
    }

    /**
     * The slam is a ground blast, not a strike - it hits everything within a few
     * blocks of the spot in front of it and hits hard enough to move you.
     */
    @Override
    protected void landAttack(ServerLevel level, String attack, @Nullable LivingEntity target) {
        // Any attack other than the slam is handed to the inherited handler unchanged.
        if (!attack.equals("slam")) {
            super.landAttack(level, attack, target);
            return;
        }

        playSound(Dragons.MEDIUM_SLAM, 5f, 0.95f + 0.1f * random.nextFloat());
        // The blast centre is a fixed 4.5 blocks ahead of the dragon and is not scaled by bulk.
        Vec3 front = position().add(Vec3.directionFromRotation(0, getYRot()).scale(4.5));
        Vfx.at(level, Vfx.Kind.DRAGON_GUST, front).size(9.0).param(1.0).life(30).send();

        // The box is only a first filter. Distance is measured from the blast centre, not from the
        // dragon.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(10, 3, 10),
                e -> e != this && e.isAlive() && !(e instanceof WildDragon))) {
            double dist = e.position().distanceTo(front);
            // Anything more than 11 blocks from the centre, or more than 3 blocks above the
            // dragon's feet, is skipped, so a target on high enough ground avoids the slam.
            if (dist > 11 || e.getY() > getY() + 3) continue;

            // hits hardest in the middle, less towards the edge
            e.hurtServer(level, damageSources().mobAttack(this), (float) (16.0 * (1 - dist / 14)));
            // Targets are pushed outward from the blast centre, so something beside the dragon can
            // be shoved sideways or back toward it.
            shove(e, e.position().subtract(front), 1.2, 0.7);
        }
    }

    @Override
    protected AnimationController<LesserDragon> actions() {
        // This adds the "slam" trigger to the inherited controller, keeping all the base triggers.
        return super.actions().triggerableAnim("slam", RawAnimation.begin().thenPlay("attack.slam"));
    }

    // -- the medium's voice ------------------------------------------------------------

    @Override protected SoundEvent tailSound() { return Dragons.MEDIUM_TAIL; }
    @Override protected SoundEvent biteSound() { return Dragons.MEDIUM_BITE; }
    @Override protected SoundEvent roarSound() { return Dragons.MEDIUM_ROAR; }
    @Override protected SoundEvent diveSound() { return Dragons.MEDIUM_DIVE; }
    @Override protected SoundEvent wingSound() { return Dragons.MEDIUM_WINGS; }
    @Override protected SoundEvent landSound() { return Dragons.MEDIUM_LAND; }
    @Override protected SoundEvent takeoffSound() { return Dragons.MEDIUM_TAKEOFF; }
    @Override protected SoundEvent glideSound() { return Dragons.MEDIUM_GLIDE; }

    @Override protected float flightVolume() { return 7.5f; }
    @Override protected SoundEvent strikeSound() { return Dragons.MEDIUM_STRIKE; }
    @Override protected @Nullable SoundEvent getAmbientSound() { return Dragons.MEDIUM_GROWL; }
    @Override protected float getSoundVolume() { return 4f; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return Dragons.MEDIUM_HURT; }
    @Override protected SoundEvent getDeathSound() { return Dragons.MEDIUM_DEATH; }

    @Override
    protected int deathTicks() {
        // A slightly longer death than the lesser dragon's 42 ticks.
        return 44;
    }
}
