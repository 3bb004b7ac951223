/** Stand-in for Fabric API's ServerPlayerEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

/** A player respawning (after death, or returning from the End); the host's respawn invokes it. */
public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    public static final Event<AfterRespawn> AFTER_RESPAWN = Event.create(AfterRespawn.class, ls -> (oldPlayer, newPlayer, alive) -> {
        for (AfterRespawn l : ls) l.afterRespawn(oldPlayer, newPlayer, alive);
    });

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
