/** Stand-in for Minecraft's PlacedFeature: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** A feature with the filters its position must pass. */
public record PlacedFeature(Holder<Feature> feature, List<PlacementFilter> placement) {
    /** Places the feature at the position when every filter passes. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        PlacementContext context = new PlacementContext(level, generator);
        for (PlacementFilter f : placement) {
            if (!f.shouldPlace(context, random, pos)) return false;
        }
        return feature.value().place(level, generator, random, pos);
    }
}
