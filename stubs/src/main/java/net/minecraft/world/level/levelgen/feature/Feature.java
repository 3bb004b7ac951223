/** Stand-in for Minecraft's Feature: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Something placed into the world during generation, configured by its own fields (F is the implementing type). */
public interface Feature<F> {
    MapCodec<? extends F> codec();

    /** Places the feature at the position; false when nothing was placed. */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
