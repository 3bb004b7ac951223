/** Stand-in for Minecraft's Heightmap: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
        public static class MOTION_BLOCKING_NO_LEAVES {
        }
    }
}
