/** Stand-in for Minecraft's Projectile: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile;

public class Projectile {
}
