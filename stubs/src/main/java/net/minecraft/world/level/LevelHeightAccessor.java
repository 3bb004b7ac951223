/** Stand-in for Minecraft's LevelHeightAccessor: only what this mod uses; not the real library. */
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
