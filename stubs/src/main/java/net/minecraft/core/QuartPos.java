/** Stand-in for Minecraft's QuartPos: only what this mod uses; not the real library. Quarter-chunk (4-block) coordinates of biomes. */
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
