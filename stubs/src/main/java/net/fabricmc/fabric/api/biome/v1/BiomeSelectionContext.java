/** Stand-in for Fabric API's BiomeSelectionContext: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.biome.v1;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;

/** A biome being considered for modification: its key, its tags and the dimensions it generates in. */
public class BiomeSelectionContext {
    private final ResourceKey<Biome> biomeKey;
    private final Set<TagKey<Biome>> tags;
    private final Set<ResourceKey<LevelStem>> dimensions;

    public BiomeSelectionContext(ResourceKey<Biome> biomeKey, Set<TagKey<Biome>> tags, Set<ResourceKey<LevelStem>> dimensions) {
        this.biomeKey = biomeKey;
        this.tags = Set.copyOf(tags);
        this.dimensions = Set.copyOf(dimensions);
    }

    public ResourceKey<Biome> getBiomeKey() {
        return biomeKey;
    }

    public boolean hasTag(TagKey<Biome> tag) {
        return tags.contains(tag);
    }

    public boolean canGenerateIn(ResourceKey<LevelStem> dimension) {
        return dimensions.contains(dimension);
    }
}
