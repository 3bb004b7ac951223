/** Stand-in for Minecraft's Snowball: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class Snowball {
}
