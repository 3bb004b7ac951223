/** Stand-in for Minecraft's ProjectileUtil: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
