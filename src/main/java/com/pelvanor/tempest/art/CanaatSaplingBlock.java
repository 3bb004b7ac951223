/*
 * Growth takes two ticks: the first only advances the sapling's stage, the second asks CanaatPine
 * for a pine, snowy where the biome can snow.
 */
package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Sapling that grows a {@link CanaatPine} of random size, snowy where the biome is cold. */
public class CanaatSaplingBlock extends SaplingBlock {
    public CanaatSaplingBlock(BlockBehaviour.Properties props) {
        super(TreeGrower.SPRUCE, props);
    }

    @Override
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource rand) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_INVISIBLE);
        } else {
            // Karma spans 0.3 to 1.0, so about 21% of pines are small (below 0.45), 43% medium and
            // 36% large; if grow finds no room, nothing changes and a later tick retries.
            CanaatPine.grow(level, pos, rand, 0.3F + rand.nextFloat() * 0.7F, CanaatPine.coldHere(level, pos));
        }
    }
}
