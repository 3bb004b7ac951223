/** Stand-in for Minecraft's Vec3: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

public class Vec3 {
    public static class ZERO {
    }
}
