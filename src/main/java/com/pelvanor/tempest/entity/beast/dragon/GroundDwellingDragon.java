package com.pelvanor.tempest.entity.beast.dragon;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The ground-dwelling species - heavy and slow to stir. It spawns resting, and a
 * creature has to come close enough to wake it before it cares.
 */
public class GroundDwellingDragon extends MediumDragon {

    private static final String[] LOOKS = {"loam", "ruler"};

    /** A creature has to draw this close before a resting one even stirs. */
    static final double WAKE = 14;

    private static final double WALK_BPS = 1.4366883116883118;

    public GroundDwellingDragon(EntityType<? extends GroundDwellingDragon> type, Level level) {
        super(type, level);
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    /** Never lifts off. */
    @Override
    protected boolean canFly() {
        return false;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                         EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        // This runs after super.finalizeSpawn so it overrides whatever look the parent chose.
        // Index 0 is "loam" in LOOKS.
        setLook(0); // the common coat
        setResting(true);
        return out;
    }

    /** Switches to the crowned look. */
    public void crownLook() {
        setLook(1);
    }

    /** The bulky one - weight on the ground. */
    @Override
    protected double bulk() {
        // Weight grows with the dragon's scale.
        return super.bulk() * getScale();
    }

    /**
     * A resting dragon does not open the hunt from far off. It only takes a new
     * target once it has been hurt by it, or once the target is within {@link #WAKE}.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The gate only holds back a first target picked up while resting. Clearing the target,
        // switching from one target to another, answering whoever last hurt it, or anything within
        // WAKE blocks all go straight through to the normal targeting.
        if (target != null && getTarget() == null && resting()
                && getLastHurtByMob() != target && distanceTo(target) > WAKE) {
            return;
        }
        super.setTarget(target);
    }

    /** Getting hit does not leave it lying down. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Resting is cleared before the parent damage handling runs, so any target set during that
        // call is not held back by the WAKE gate in setTarget.
        setResting(false);
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected double walkBps() {
        // Only the walk speed grows with scale. STEPS below is built from the unscaled WALK_BPS.
        return WALK_BPS * getScale();
    }

    private static final Footsteps.Gait STEPS = Footsteps.Gait.walk(Footsteps.Family.HEAVY,
            WALK_BPS, 2.2, 4);

    @Override
    protected Footsteps.Gait steps() {
        return STEPS;
    }

    /** Swaps the wing buffet for the rake. */
    @Override
    protected @Nullable String pickGroundAttack(LivingEntity target, double gap) {
        String pick = super.pickGroundAttack(target, gap);
        // The parent can pick "buffet", but this species always returns "rake" in its place. So
        // "buffet" never reaches this class's attacks through this pick.
        return "buffet".equals(pick) ? "rake" : pick;
    }

    @Override
    protected int[] attackTiming(String attack) {
        // The rake is one heavy backhander - slow enough to read.
        if (attack.equals("rake")) return new int[]{10, 22};
        return super.attackTiming(attack);
    }

    @Override
    protected int attackCooldown(String attack) {
        return attack.equals("rake") ? 40 : super.attackCooldown(attack);
    }

    @Override
    protected void landAttack(ServerLevel level, String attack, @Nullable LivingEntity target) {
        if (!attack.equals("rake")) {
            super.landAttack(level, attack, target);
            return;
        }
        // Here bulk is 1.475 × getScale(). At scale 1 the box widens by about 7.4 blocks, the
        // cut-off is 11.8 blocks and the hit deals 13.275.
        double scale = bulk();
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        playSound(strikeSound(), 3f, 0.8f + 0.1f * random.nextFloat());

        // A wide sweep across the front - everything in it, at once.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(7 * scale, 2 * scale, 7 * scale),
                e -> e != this && e.isAlive() && !(e instanceof WildDragon))) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            // && binds tighter than ||. A creature is skipped if it is off the front cone (cosine
            // below 0.5, about 60° either side) or farther than 8 × bulk. One standing at the
            // dragon's own spot counts as in front.
            if (to.lengthSqr() > 1.0E-4 && fwd.dot(to.normalize()) < 0.5 || distanceTo(e) > 8 * scale) continue;
            e.hurtServer(level, damageSources().mobAttack(this), (float) (9.0 * scale));
            shove(e, fwd, 0.8, 0.3);
            Vfx.at(level, Vfx.Kind.DRAGON_SWOOP,
                    e.position().add(0, e.getBbHeight() * 0.5, 0))
                    .dir(fwd).size((float) (2.4 * scale)).param(2.0).life(12).send();
        }
    }

    @Override
    protected AnimationController<LesserDragon> actions() {
        RawAnimation rake = RawAnimation.begin().thenPlay("attack.rake");
        // Adds "rake" to the shared "action" controller, so triggers by that name can resolve.
        return super.actions().triggerableAnim("rake", rake);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // It never despawns for being far from players.
        return false;
    }
}
