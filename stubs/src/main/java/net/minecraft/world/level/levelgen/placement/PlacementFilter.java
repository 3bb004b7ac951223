/** Stand-in for Minecraft's PlacementFilter: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A test a placed feature's position must pass. */
public interface PlacementFilter {
    boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);

    MapCodec<? extends PlacementFilter> codec();
}
