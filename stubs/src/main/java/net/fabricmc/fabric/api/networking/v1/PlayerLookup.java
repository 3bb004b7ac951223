/** Stand-in for Fabric API's PlayerLookup: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Finds players on the server. */
public final class PlayerLookup {
    private PlayerLookup() {
    }

    /**
     * The players tracking {@code entity}: every other player in its level within the entity
     * type's tracking range (in chunks, 16 blocks each, horizontally).
     */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return List.of();
        double range = Math.max(1, entity.getType().clientTrackingRange()) * 16.0;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p == entity) continue;
            double dx = p.getX() - entity.getX();
            double dz = p.getZ() - entity.getZ();
            if (dx * dx + dz * dz <= range * range) out.add(p);
        }
        return out;
    }
}
