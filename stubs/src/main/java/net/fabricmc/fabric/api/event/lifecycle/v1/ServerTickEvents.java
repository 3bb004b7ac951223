/** Stand-in for Fabric API's ServerTickEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Ends of the server tick and of each level's tick; the host invokes them. */
public final class ServerTickEvents {
    private ServerTickEvents() {
    }

    public static final Event<EndTick> END_SERVER_TICK = Event.create(EndTick.class, ls -> server -> {
        for (EndTick l : ls) l.onEndTick(server);
    });
    public static final Event<EndLevelTick> END_LEVEL_TICK = Event.create(EndLevelTick.class, ls -> level -> {
        for (EndLevelTick l : ls) l.onEndTick(level);
    });

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
