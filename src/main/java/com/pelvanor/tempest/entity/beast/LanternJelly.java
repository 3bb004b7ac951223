/*
 * A passive fish-like mob whose behaviour is its three goals, its sounds and a GeckoLib animation
 * setup. The base controller chooses the looping animation each frame from the mob's state: dying,
 * out of water, or moving fast enough to count as swimming. The action controller only plays the
 * hurt flinch when actuallyHurt triggers it. Death is handed to BeastKit.quietDeath in place of
 * the vanilla death tick, and bucket capture is refused.
 */
package com.pelvanor.tempest.entity.beast;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Lantern jelly: a slow, passive jelly that drifts and flees threats. It can't be caught in a
 * bucket.
 */
public class LanternJelly extends AbstractFish implements GeoEntity {

    public static final int EP = 60;

    /**
     * The first three loop for as long as they are chosen, HURT plays once, and DIE stops and
     * holds on its last frame so the body stays posed until removal.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("move.swim");
    private static final RawAnimation FLOP = RawAnimation.begin().thenLoop("misc.flop");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public LanternJelly(EntityType<? extends LanternJelly> type, Level level) {
        super(type, level);
    }

    /** Name of the look variant. */
    public String look() {
        return "amber";
    }

    public static AttributeSupplier.Builder attributes() {
        return AbstractFish.createAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30);
    }

    /**
     * super is not called, so only these three goals run; a lower number means higher priority, so
     * panic overrides fleeing, which overrides idle swimming.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new PanicGoal(this, 1.3));
        goalSelector.addGoal(2, WaterFlee.goal(this, 5.0f, 1.0, 1.3, 0.06));
        // Wanders at 0.6 speed with an interval of 60 ticks.
        goalSelector.addGoal(4, new RandomSwimmingGoal(this, 0.6, 60));
    }

    @Override
    protected boolean canRandomSwim() {
        return true;
    }

    /**
     * Together with the empty bucket stack below, this keeps the jelly out of buckets.
     */
    @Override
    public boolean canBePickedUpWithBucket(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack getBucketItemStack() {
        return ItemStack.EMPTY;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return WaterCreatures.JELLY_PULSE;
    }

    @Override
    protected float getSoundVolume() {
        return 0.35f;
    }

    /**
     * Flopping on land reuses the hurt sound.
     */
    @Override
    protected SoundEvent getFlopSound() {
        return WaterCreatures.JELLY_HURT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return WaterCreatures.JELLY_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return WaterCreatures.JELLY_DEATH;
    }

    // play the hurt flinch if it survived the hit
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        // The check runs after super so it sees the damage just applied, and a killing hit does
        // not start the flinch over the death pose.
        if (isAlive()) triggerAnim("action", "hurt");
    }

    // quiet death, handled by BeastKit.quietDeath
    @Override
    protected void tickDeath() {
        // Replacing tickDeath means the vanilla death timing never runs; the count and colour are
        // passed to BeastKit as given.
        BeastKit.quietDeath(this, 24, 0xF6E0A4);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController("base", 6, this::baseAnimation));
        controllers.add(new AnimationController("action", 0, s -> PlayState.STOP).triggerableAnim("hurt", HURT));
    }

    private PlayState baseAnimation(AnimationTest<LanternJelly> test) {
        // The speed is reset on every call so a fast swim rate doesn't carry over into the idle,
        // flop or death animations.
        test.setControllerSpeed(1.0f);
        if (isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        if (!isInWater()) {
            return test.setAndContinue(FLOP);
        }
        double dx = getX() - xo;
        double dy = getY() - yo;
        double dz = getZ() - zo;
        // Movement since the previous tick times 20 ticks gives blocks per second.
        double bps = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
        if (bps > 0.3) {
            // A swim speed of 0.8 blocks per second plays at rate 1.0; 0.4 gives 0.5, raised to
            // 0.7, and 2.0 gives 2.5, capped at 1.8.
            test.setControllerSpeed((float) Mth.clamp(bps / 0.8, 0.7, 1.8));
            return test.setAndContinue(SWIM);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
