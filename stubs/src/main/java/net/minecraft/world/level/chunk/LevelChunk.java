/** Stand-in for Minecraft's LevelChunk: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
