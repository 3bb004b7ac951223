/** Stand-in for Minecraft's Portal: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import org.jspecify.annotations.Nullable;

/** A block that sends entities standing in it elsewhere. */
public interface Portal {
    /** Ticks an entity must stand in the portal before it crosses. */
    default int getPortalTransitionTime(ServerLevel level, Entity entity) {
        return 0;
    }

    /** Where an entity in the portal goes, or null for nowhere. */
    @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);

    default Transition getLocalTransition() {
        return Transition.NONE;
    }

    /** The screen effect while waiting in a portal. */
    enum Transition { CONFUSION, NONE }
}
