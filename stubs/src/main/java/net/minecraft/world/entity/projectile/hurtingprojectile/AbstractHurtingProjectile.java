/** Stand-in for Minecraft's AbstractHurtingProjectile: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class AbstractHurtingProjectile {
}
