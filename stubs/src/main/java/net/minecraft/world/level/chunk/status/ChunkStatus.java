/** Stand-in for Minecraft's ChunkStatus: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
