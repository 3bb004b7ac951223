/** Stand-in for Minecraft's Blocks: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public class Blocks {
    public static class AIR {
    }
    public static class GRASS_BLOCK {
    }
}
