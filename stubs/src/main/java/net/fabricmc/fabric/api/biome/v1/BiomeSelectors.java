/** Stand-in for Fabric API's BiomeSelectors: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.biome.v1;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;

/** Common biome selections. */
public final class BiomeSelectors {
    private BiomeSelectors() {
    }

    /** The overworld dimension's key ({@code minecraft:overworld} in the dimension registry). */
    private static final ResourceKey<LevelStem> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld"));

    public static Predicate<BiomeSelectionContext> foundInOverworld() {
        return ctx -> ctx.canGenerateIn(OVERWORLD);
    }

    @SafeVarargs
    public static Predicate<BiomeSelectionContext> includeByKey(ResourceKey<Biome>... keys) {
        Set<ResourceKey<Biome>> set = Set.of(keys);
        return ctx -> set.contains(ctx.getBiomeKey());
    }

    public static Predicate<BiomeSelectionContext> tag(TagKey<Biome> tag) {
        return ctx -> ctx.hasTag(tag);
    }
}
