/** Stand-in for Minecraft's ThrowableItemProjectile: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public void setItem(ItemStack stack) {
        // Keeps the whole count, unlike the game, which stores a copy of one item.
        this.item = stack.copy();
    }

    public ItemStack getItem() {
        return item;
    }
}
