/** Stand-in for Minecraft's Difficulty: only what this mod uses; not the real library. */
package net.minecraft.world;

public class Difficulty {
    public static class PEACEFUL {
    }
}
