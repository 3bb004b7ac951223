/** Stand-in for Minecraft's MobSpawnSettings: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** A biome's natural spawns: for each category, the kinds that may spawn, by weight, in groups of a size range. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, List<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        this.spawners = Map.copyOf(spawners);
    }

    public List<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, List.of());
    }

    /** One spawn entry: the type, its weight and the group size. */
    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
    }
}
