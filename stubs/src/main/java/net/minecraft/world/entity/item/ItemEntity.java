/** Stand-in for Minecraft's ItemEntity: only what this mod uses; not the real library. */
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A stack lying in the world; it despawns after five minutes unless its lifetime was extended. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    private java.util.@org.jspecify.annotations.Nullable UUID target;

    /** Only this player may pick the stack up (null: anyone). */
    public void setTarget(java.util.@org.jspecify.annotations.Nullable UUID target) {
        this.target = target;
    }

    public void setExtendedLifetime() {
        this.age = -6000;
    }

    public void setUnlimitedLifetime() {
        this.age = Short.MIN_VALUE;
    }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        // Unlike the real entity, a delay of 32767 also counts down here instead of meaning never.
        if (pickupDelay > 0) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        float friction = onGround() ? 0.54F : 0.98F;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (age != Short.MIN_VALUE) age++;
        if (!level().isClientSide() && age >= lifespan) discard();
    }

    /** The stack goes into the touching player's inventory once its pickup delay is over, if it is for that player. */
    @Override
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
        if (player.getInventory().add(item)) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Never hurt here; real item entities lose health and are destroyed by damage such as fire
        // or explosions.
        return false;
    }

    /**
     * Age, pickup delay and stack are neither read nor written here, unlike the real entity.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
