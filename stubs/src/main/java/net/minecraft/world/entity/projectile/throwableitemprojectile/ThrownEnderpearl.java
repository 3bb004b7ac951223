/** Stand-in for Minecraft's ThrownEnderpearl: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEnderpearl {
}
