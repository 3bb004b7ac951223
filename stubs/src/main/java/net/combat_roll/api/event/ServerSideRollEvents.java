/** Stand-in for Combat Roll's ServerSideRollEvents: only what this mod uses; not the real library. */
package net.combat_roll.api.event;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server-side roll events. */
public final class ServerSideRollEvents {
    private ServerSideRollEvents() {
    }

    public static final Event<PlayerStartRolling> PLAYER_START_ROLLING = Event.create(PlayerStartRolling.class, ls -> (player, velocity) -> {
        for (PlayerStartRolling l : ls) l.onPlayerStartedRolling(player, velocity);
    });

    @FunctionalInterface
    public interface PlayerStartRolling {
        void onPlayerStartedRolling(ServerPlayer player, Vec3 velocity);
    }
}
