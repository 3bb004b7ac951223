/** Stand-in for Fabric API's ServerEntityLevelChangeEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A player moving from one server level to another; the host's teleport invokes it. */
public final class ServerEntityLevelChangeEvents {
    private ServerEntityLevelChangeEvents() {
    }

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = Event.create(AfterPlayerChange.class,
            ls -> (player, origin, destination) -> {
                for (AfterPlayerChange l : ls) l.afterChangeLevel(player, origin, destination);
            });

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
