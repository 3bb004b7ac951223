/** Stand-in for Fabric API's ClientChunkEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** A chunk loading on the client level; the host invokes it. */
public final class ClientChunkEvents {
    private ClientChunkEvents() {
    }

    public static final Event<Load> CHUNK_LOAD = Event.create(Load.class, ls -> (level, chunk) -> {
        for (Load l : ls) l.onChunkLoad(level, chunk);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }
}
