/** Stand-in for Minecraft's SpawnPlacements: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

/** Each kind's placement rule, heightmap and spawn predicate. */
public class SpawnPlacements {
    private record Data(Heightmap.Types heightmap, SpawnPlacementType placement, SpawnPredicate<?> predicate) {
    }

    private static final Map<EntityType<?>, Data> DATA_BY_TYPE = new HashMap<>();

    public static synchronized <T extends Mob> void register(EntityType<T> type, SpawnPlacementType placement,
                                                             Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // Overwrites any earlier entry for the type; the game's register throws
        // IllegalStateException on a duplicate registration.
        DATA_BY_TYPE.put(type, new Data(heightmap, placement, predicate));
    }

    public static synchronized boolean isSpawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        Data d = DATA_BY_TYPE.get(type);
        return d == null || d.placement().isSpawnPositionOk(level, pos, type);
    }

    public static synchronized SpawnPlacementType getPlacementType(EntityType<?> type) {
        Data d = DATA_BY_TYPE.get(type);
        return d == null ? SpawnPlacementTypes.NO_RESTRICTIONS : d.placement();
    }

    public static synchronized Heightmap.Types getHeightmapType(EntityType<?> type) {
        Data d = DATA_BY_TYPE.get(type);
        return d == null ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES : d.heightmap();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
                                                             EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        Data d;
        synchronized (SpawnPlacements.class) {
            d = DATA_BY_TYPE.get(type);
        }
        return d == null || ((SpawnPredicate) d.predicate()).test(type, level, reason, pos, random);
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }
}
