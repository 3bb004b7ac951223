/** Stand-in for Minecraft's AbstractThrownPotion: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class AbstractThrownPotion {
}
