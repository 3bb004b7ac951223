/** Stand-in for Minecraft's AbstractFish: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.fish;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A fish: swims, flops on land, can be caught in a bucket. */
public abstract class AbstractFish extends PathfinderMob {
    private boolean fromBucket;

    protected AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0);
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    protected boolean canRandomSwim() {
        return true;
    }

    protected abstract SoundEvent getFlopSound();

    public boolean fromBucket() {
        return fromBucket;
    }

    public void setFromBucket(boolean fromBucket) {
        this.fromBucket = fromBucket;
    }

    /**
     * Writes nothing here; the real fish stores its name and other data on the bucket item.
     */
    public void saveToBucketTag(ItemStack stack) {
    }

    public void loadFromBucketTag(CompoundTag tag) {
    }

    public boolean canBePickedUpWithBucket(ItemStack stack) {
        return true;
    }

    public abstract ItemStack getBucketItemStack();
}
