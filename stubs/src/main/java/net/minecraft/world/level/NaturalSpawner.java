/** Stand-in for Minecraft's NaturalSpawner: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Natural mob spawning from a biome's spawn lists. The stand-in's biomes carry no spawn lists, so
 * a natural spawn round finds nothing to spawn.
 */
public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** Tries one group of the category at the position; with no spawn lists nothing is spawned. */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, LevelChunk chunk, BlockPos pos,
            SpawnPredicate filter, AfterSpawnCallback callback) {
    }

    /** Whether a type may spawn at a position. */
    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, ServerLevel level, BlockPos pos, LevelChunk chunk);
    }

    /** Told of each mob spawned. */
    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, LevelChunk chunk);
    }
}
