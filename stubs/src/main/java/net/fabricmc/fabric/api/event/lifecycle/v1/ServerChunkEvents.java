/** Stand-in for Fabric API's ServerChunkEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** A chunk loading on a server level; {@code generated} is true when it was just generated. */
public final class ServerChunkEvents {
    private ServerChunkEvents() {
    }

    public static final Event<Load> CHUNK_LOAD = Event.create(Load.class, ls -> (level, chunk, generated) -> {
        for (Load l : ls) l.onChunkLoad(level, chunk, generated);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated);
    }
}
