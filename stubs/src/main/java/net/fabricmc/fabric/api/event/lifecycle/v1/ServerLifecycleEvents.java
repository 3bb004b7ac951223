/** Stand-in for Fabric API's ServerLifecycleEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

/** Server start, stop and data pack reload; the host invokes them. */
public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {
    }

    public static final Event<ServerStarting> SERVER_STARTING = Event.create(ServerStarting.class, ls -> server -> {
        for (ServerStarting l : ls) l.onServerStarting(server);
    });
    public static final Event<ServerStarted> SERVER_STARTED = Event.create(ServerStarted.class, ls -> server -> {
        for (ServerStarted l : ls) l.onServerStarted(server);
    });
    public static final Event<ServerStopping> SERVER_STOPPING = Event.create(ServerStopping.class, ls -> server -> {
        for (ServerStopping l : ls) l.onServerStopping(server);
    });
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(ServerStopped.class, ls -> server -> {
        for (ServerStopped l : ls) l.onServerStopped(server);
    });
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = Event.create(EndDataPackReload.class,
            ls -> (server, manager, success) -> {
                for (EndDataPackReload l : ls) l.endDataPackReload(server, manager, success);
            });

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        void endDataPackReload(MinecraftServer server, ResourceManager resourceManager, boolean success);
    }
}
