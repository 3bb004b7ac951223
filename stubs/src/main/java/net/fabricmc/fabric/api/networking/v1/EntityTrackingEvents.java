/** Stand-in for Fabric API's EntityTrackingEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A player starting to track (see) an entity; the host invokes it. */
public final class EntityTrackingEvents {
    private EntityTrackingEvents() {
    }

    public static final Event<StartTracking> START_TRACKING = Event.create(StartTracking.class, ls -> (tracked, player) -> {
        for (StartTracking l : ls) l.onStartTracking(tracked, player);
    });

    @FunctionalInterface
    public interface StartTracking {
        void onStartTracking(Entity trackedEntity, ServerPlayer player);
    }
}
