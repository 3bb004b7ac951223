/** Stand-in for Fabric API's BiomeModifications: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Changes to biomes: spawn and feature additions and named modifications, kept in registration
 * order; the host applies them to a biome with {@link #apply}.
 */
public final class BiomeModifications {
    private static final List<BiomeModification> MODIFICATIONS = new ArrayList<>();
    private static final BiomeModification ADDITIONS = create(Identifier.fromNamespaceAndPath("fabric", "additions"));

    private BiomeModifications() {
    }

    public static BiomeModification create(Identifier id) {
        BiomeModification m = new BiomeModification(id);
        synchronized (MODIFICATIONS) {
            MODIFICATIONS.add(m);
        }
        return m;
    }

    public static void addSpawn(Predicate<BiomeSelectionContext> selector, MobCategory category, EntityType<?> type,
            int weight, int minGroupSize, int maxGroupSize) {
        SpawnerData entry = new SpawnerData(type, weight, minGroupSize, maxGroupSize);
        ADDITIONS.add(ModificationPhase.ADDITIONS, selector, ctx -> ctx.getMobSpawnSettings().addSpawn(category, entry));
    }

    public static void addFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
            ResourceKey<PlacedFeature> feature) {
        ADDITIONS.add(ModificationPhase.ADDITIONS, selector, ctx -> ctx.getGenerationSettings().addFeature(step, feature));
    }

    /** Host side: runs every modification whose selector takes {@code selection} on {@code context}, phase by phase. */
    public static void apply(BiomeSelectionContext selection, BiomeModificationContext context) {
        List<BiomeModification> all;
        synchronized (MODIFICATIONS) {
            all = List.copyOf(MODIFICATIONS);
        }
        for (ModificationPhase phase : ModificationPhase.values()) {
            for (BiomeModification m : all) m.apply(phase, selection, context);
        }
    }

    /** A named set of changes, each with its phase and biome selection. */
    public static final class BiomeModification {
        private record Step(ModificationPhase phase, Predicate<BiomeSelectionContext> selector,
                Consumer<BiomeModificationContext> modifier) {
        }

        private final Identifier id;
        private final List<Step> steps = new ArrayList<>();

        BiomeModification(Identifier id) {
            this.id = id;
        }

        public Identifier id() {
            return id;
        }

        public synchronized BiomeModification add(ModificationPhase phase, Predicate<BiomeSelectionContext> selector,
                Consumer<BiomeModificationContext> modifier) {
            steps.add(new Step(phase, selector, modifier));
            return this;
        }

        synchronized void apply(ModificationPhase phase, BiomeSelectionContext selection, BiomeModificationContext context) {
            for (Step s : steps) {
                if (s.phase() == phase && s.selector().test(selection)) s.modifier().accept(context);
            }
        }
    }
}
