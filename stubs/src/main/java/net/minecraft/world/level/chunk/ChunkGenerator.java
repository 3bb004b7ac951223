/** Stand-in for Minecraft's ChunkGenerator: only what this mod uses; not the real library. */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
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

    /** The nearest placed structure of the set; the flat base places none, so there is none. */
    public @Nullable Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level,
            HolderSet<Structure> structures, BlockPos from, int searchRadius, boolean skipKnown) {
        return null;
    }
}
