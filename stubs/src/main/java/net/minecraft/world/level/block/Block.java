/** Stand-in for Minecraft's Block: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public class Block {
    public static class UPDATE_CLIENTS {
    }
    public static class UPDATE_KNOWN_SHAPE {
    }
}
