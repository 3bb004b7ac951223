/*
 * Shared base for schooling fish that keeps a per-fish look as a synced index into the subclass's
 * looks() array and picks GeckoLib animations from movement. The index is clamped on every write
 * and again on read in look(). It is saved under "Look" both in the entity's save data and in the
 * bucket item's data, so a caught and released fish keeps its look. Subclasses supply the look
 * names, the swim pace the animation is paced for, and the colour passed to BeastKit.quietDeath.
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

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

abstract class SchoolFish extends AbstractSchoolingFish implements GeoEntity {

    /**
     * Synced so clients see the same look; defined with 0, the first look.
     */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData
            .defineId(SchoolFish.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("move.swim");
    private static final RawAnimation FLOP = RawAnimation.begin().thenLoop("misc.flop");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("misc.hurt");
    private static final RawAnimation DIE = RawAnimation.begin().thenPlayAndHold("misc.die");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected SchoolFish(EntityType<? extends SchoolFish> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Adds a flee goal at priority 1 on top of the schooling goals the base class registers.
        this.goalSelector.addGoal(1, WaterFlee.goal(this, 7.0F, 1.6, 2.2, 0.3));
    }

    /**
     * Must hold at least one entry, since indexes are clamped into its range.
     */
    protected abstract String[] looks();

    protected abstract double swimBps();

    protected abstract int fadeColour();

    public String look() {
        String[] l = looks();
        // A stored value out of range maps to the nearest valid look.
        return l[Mth.clamp(this.entityData.get(LOOK), 0, l.length - 1)];
    }

    public int lookIndex() {
        // Raw stored index, as written to save and bucket data.
        return this.entityData.get(LOOK);
    }

    public void setLook(int look) {
        this.entityData.set(LOOK, Mth.clamp(look, 0, looks().length - 1));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LOOK, 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Look", lookIndex());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key reads as 0; any out-of-range value is clamped by setLook.
        setLook(input.getIntOr("Look", 0));
    }

    @Override
    public void saveToBucketTag(ItemStack stack) {
        super.saveToBucketTag(stack);
        // Written after the base class has stored its own bucket fields.
        CustomData.update(DataComponents.BUCKET_ENTITY_DATA, stack,
                tag -> tag.putInt("Look", lookIndex()));
    }

    @Override
    public void loadFromBucketTag(CompoundTag tag) {
        super.loadFromBucketTag(tag);
        setLook(tag.getIntOr("Look", 0));
    }

    @Override
    protected SoundEvent getFlopSound() {
        return WaterCreatures.FISH_FLOP;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return WaterCreatures.FISH_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return WaterCreatures.FISH_DEATH;
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, amount);
        if (this.isAlive()) {
            // A killing hit skips the flinch so the death pose plays.
            this.triggerAnim("action", "hurt");
        }
    }

    @Override
    protected void tickDeath() {
        BeastKit.quietDeath(this, 20, fadeColour());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("base", 4, this::baseAnimation));
        controllers.add(new AnimationController<>("action", 0, test -> PlayState.STOP)
                .triggerableAnim("hurt", HURT));
    }

    private PlayState baseAnimation(AnimationTest<SchoolFish> test) {
        test.setControllerSpeed(1.0F);
        if (this.isDeadOrDying()) {
            return test.setAndContinue(DIE);
        }
        // Out of water the fish flops whatever its speed.
        if (!this.isInWater()) {
            return test.setAndContinue(FLOP);
        }
        double dx = this.getX() - this.xo;
        double dy = this.getY() - this.yo;
        double dz = this.getZ() - this.zo;
        // Vertical motion counts here; with swimBps 1.2, 0.09 blocks per tick is 1.8 bps and swims
        // at 1.5, while under 0.25 bps it idles.
        double bps = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
        if (bps > 0.25) {
            test.setControllerSpeed((float) Mth.clamp(bps / swimBps(), 0.6, 2.5));
            return test.setAndContinue(SWIM);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
