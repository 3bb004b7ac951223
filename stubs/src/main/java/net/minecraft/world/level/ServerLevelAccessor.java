/** Stand-in for Minecraft's ServerLevelAccessor: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A server-side level accessor; it can name the server level it belongs to. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
