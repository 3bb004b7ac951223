/** Stand-in for Minecraft's ChunkGenerator: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.biome.v1.BiomeModificationContext;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.jspecify.annotations.Nullable;

/**
 * Makes a level's base terrain. The stand-in's generator makes the flat base every level starts
 * from (stone below y 64, grass at 64, air above), with biomes from its biome source.
 */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public int getSeaLevel() {
        return 63;
    }

    private static BlockState baseAt(int y) {
        if (y < Level.GROUND_Y) return Blocks.STONE.defaultBlockState();
        if (y == Level.GROUND_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** The y just above the base column's top block that counts for the type. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        for (int y = heights.getMaxY(); y >= heights.getMinY(); y--) {
            if (type.isOpaque().test(baseAt(y))) return y + 1;
        }
        return heights.getMinY();
    }

    /** The y of the base column's top block that counts for the type. */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        return getBaseHeight(x, z, type, heights, random) - 1;
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random) {
        BlockState[] col = new BlockState[heights.getHeight()];
        for (int i = 0; i < col.length; i++) col[i] = baseAt(heights.getMinY() + i);
        return new NoiseColumn(heights.getMinY(), col);
    }

    /** The placed features of each biome (after the biome modifications), by step. */
    private final java.util.Map<Holder<net.minecraft.world.level.biome.Biome>, java.util.List<ResourceKey<PlacedFeature>>> features =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Decorates a newly generated chunk: the features of the biome at its centre, step by step, each placed once at the
     * chunk's corner on top of its column (the placed feature's placement modifiers are not applied). They are the
     * biome's own and those the biome modifications add; one the data does not define is skipped.
     */
    public void applyBiomeDecoration(ServerLevel level, LevelChunk chunk) {
        BlockPos corner = new BlockPos(chunk.getPos().getMinBlockX(), Level.GROUND_Y, chunk.getPos().getMinBlockZ());
        var placed = level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
        RandomSource random = RandomSource.create(level.getSeed() ^ chunk.getPos().pack());
        for (ResourceKey<PlacedFeature> key : features.computeIfAbsent(level.getBiome(corner.offset(8, 0, 8)), b -> modified(level, b))) {
            placed.getOptional(key).ifPresent(f -> f.place(level, this, random, level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE_WG, corner)));
        }
    }

    private static java.util.List<ResourceKey<PlacedFeature>> modified(ServerLevel level, Holder<net.minecraft.world.level.biome.Biome> biome) {
        BiomeModificationContext context = new BiomeModificationContext();
        java.util.List<java.util.List<ResourceKey<PlacedFeature>>> own = biome.value().features();
        for (int i = 0; i < own.size(); i++) {
            for (ResourceKey<PlacedFeature> f : own.get(i)) context.getGenerationSettings().addFeature(GenerationStep.Decoration.values()[i], f);
        }
        BiomeModifications.apply(new BiomeSelectionContext(biome.unwrapKey().orElseThrow(), biome.tags().collect(Collectors.toSet()),
                java.util.Set.of(ResourceKey.create(Registries.LEVEL_STEM, level.dimension().identifier()))), context);
        java.util.List<ResourceKey<PlacedFeature>> out = new java.util.ArrayList<>();
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) out.addAll(context.getGenerationSettings().getFeatures(step));
        return out;
    }

    /** The nearest placed structure of the set; the flat base places none, so there is none. */
    public @Nullable Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level,
            HolderSet<Structure> structures, BlockPos from, int searchRadius, boolean skipKnown) {
        return null;
    }
}
