/** Stand-in for Minecraft's ClientChunkCache: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks the client has: those of the level it follows. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return level.getChunk(chunkX, chunkZ);
    }
}
