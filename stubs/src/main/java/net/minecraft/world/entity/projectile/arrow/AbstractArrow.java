/** Stand-in for Minecraft's AbstractArrow: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow {
    public static class Pickup {
    }
}
