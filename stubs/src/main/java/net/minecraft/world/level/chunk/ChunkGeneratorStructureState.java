/** Stand-in for Minecraft's ChunkGeneratorStructureState: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
