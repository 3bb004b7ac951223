/** Stand-in for Minecraft's HitResult: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
        public static class MISS {
        }
    }
}
