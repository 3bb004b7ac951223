/** Stand-in for Minecraft's AbstractThrownPotion: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractThrownPotion extends ThrowableItemProjectile {
    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level) {
        super(type, level);
    }
}
