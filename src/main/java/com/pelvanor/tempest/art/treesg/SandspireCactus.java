/*
 * Cactus block that grows a new segment on top once its age reaches 15, but only while the column
 * of the same block is under 3 tall and the space above is empty. Growth is checked against
 * canSurvive, which rejects solid or lava neighbours, needs this block or a cactus-supporting
 * block below, and needs no liquid above.
 */
package com.pelvanor.tempest.art.treesg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sandspire Cactus: a cactus column that grows up to 3 blocks tall.
 */
public class SandspireCactus extends CactusBlock {

    public SandspireCactus(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos above = pos.above();
        if (!level.isEmptyBlock(above)) return;                          // blocked above
        int height = 1;
        while (height < 3 && level.getBlockState(pos.below(height)).is(this)) height++;
        if (height >= 3) return;                                         // already 3 tall
        int age = state.getValue(AGE);
        if (age >= 15) {                                                 // ripe: a new segment atop
            BlockState grown = defaultBlockState();
            // If the new segment can't survive, age stays at 15 and growth is retried on later
            // ticks.
            if (grown.canSurvive(level, above)) {
                level.setBlockAndUpdate(above, grown);
                level.setBlock(pos, state.setValue(AGE, 0), Block.UPDATE_INVISIBLE);
            }
        } else {
            level.setBlock(pos, state.setValue(AGE, age + 1), Block.UPDATE_INVISIBLE);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockState side = level.getBlockState(pos.relative(dir));
            if (side.isSolid() || level.getFluidState(pos.relative(dir)).is(FluidTags.LAVA)) return false;
        }
        BlockState below = level.getBlockState(pos.below());
        return (below.is(this) || below.is(BlockTags.SUPPORTS_CACTUS))
                && !level.getBlockState(pos.above()).liquid();
    }
}
