/** Stand-in for Minecraft's WorldGenRegion: only what this mod uses; not the real library. The chunks a feature may write during generation. */
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;

public abstract class WorldGenRegion implements WorldGenLevel {
    private final ChunkPos center;

    protected WorldGenRegion(ChunkPos center) {
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center;
    }
}
