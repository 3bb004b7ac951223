/** Stand-in for Minecraft's Difficulty: only what this mod uses; not the real library. */
package net.minecraft.world;

/** The world's difficulty setting. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() {
        return ordinal();
    }
}
