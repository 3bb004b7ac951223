/** Stand-in for Fabric API's ServerEntityEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** An entity joining or leaving a server level; the host's level invokes them. */
public final class ServerEntityEvents {
    private ServerEntityEvents() {
    }

    public static final Event<Load> ENTITY_LOAD = Event.create(Load.class, ls -> (entity, level) -> {
        for (Load l : ls) l.onLoad(entity, level);
    });
    public static final Event<Unload> ENTITY_UNLOAD = Event.create(Unload.class, ls -> (entity, level) -> {
        for (Unload l : ls) l.onUnload(entity, level);
    });

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
