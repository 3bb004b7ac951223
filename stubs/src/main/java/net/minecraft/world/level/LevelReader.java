/** Stand-in for Minecraft's LevelReader: only what this mod uses; not the real library. */
package net.minecraft.world.level;

public class LevelReader {
}
