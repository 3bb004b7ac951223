/** Stand-in for Minecraft's BlockTags: only what this mod uses; not the real library. */
package net.minecraft.tags;

public class BlockTags {
    public static class DIRT {
    }
}
