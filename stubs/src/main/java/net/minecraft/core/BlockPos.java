/** Stand-in for Minecraft's BlockPos: only what this mod uses; not the real library. */
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
    public static class ZERO {
    }
}
