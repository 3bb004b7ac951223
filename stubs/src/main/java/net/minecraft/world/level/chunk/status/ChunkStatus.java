/** Stand-in for Minecraft's ChunkStatus: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk.status;

/** How far a chunk has been generated; the stand-in's chunks are always complete. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
