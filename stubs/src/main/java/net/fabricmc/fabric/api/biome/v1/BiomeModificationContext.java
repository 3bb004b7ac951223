/** Stand-in for Fabric API's BiomeModificationContext: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The parts of one biome a modification may change: its mob spawns and its placed features. */
public class BiomeModificationContext {
    private final MobSpawnSettingsContext spawns = new MobSpawnSettingsContext();
    private final GenerationSettingsContext generation = new GenerationSettingsContext();

    public MobSpawnSettingsContext getMobSpawnSettings() {
        return spawns;
    }

    public GenerationSettingsContext getGenerationSettings() {
        return generation;
    }

    /** The biome's spawn entries by category. */
    public static class MobSpawnSettingsContext {
        private final Map<MobCategory, List<SpawnerData>> spawns = new EnumMap<>(MobCategory.class);

        public void addSpawn(MobCategory category, SpawnerData entry) {
            spawns.computeIfAbsent(category, c -> new ArrayList<>()).add(entry);
        }

        /** Removes every entry of {@code type}; true if any was removed. */
        public boolean removeSpawnsOfEntityType(EntityType<?> type) {
            boolean any = false;
            for (List<SpawnerData> l : spawns.values()) any |= l.removeIf(e -> e.type() == type);
            return any;
        }

        public List<SpawnerData> getSpawns(MobCategory category) {
            return List.copyOf(spawns.getOrDefault(category, List.of()));
        }
    }

    /** The biome's placed features by generation step, in order. */
    public static class GenerationSettingsContext {
        private final Map<GenerationStep.Decoration, List<ResourceKey<PlacedFeature>>> features = new LinkedHashMap<>();

        public void addFeature(GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
            features.computeIfAbsent(step, s -> new ArrayList<>()).add(feature);
        }

        public boolean removeFeature(GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
            List<ResourceKey<PlacedFeature>> l = features.get(step);
            return l != null && l.remove(feature);
        }

        public List<ResourceKey<PlacedFeature>> getFeatures(GenerationStep.Decoration step) {
            return List.copyOf(features.getOrDefault(step, List.of()));
        }
    }
}
