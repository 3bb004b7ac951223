/*
 * Leaves block built with the no-ambient-sound player and an empty animateTick, so it makes no
 * ambient sound and no client-side effects; everything else comes from LeavesBlock.
 */
package com.pelvanor.tempest.art.treesd;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Leaves without ambient sound and without client-side animation ticks. */
public class TreeLeavesBlock extends LeavesBlock {

    public TreeLeavesBlock(BlockBehaviour.Properties props) {
        super(AmbientLeavesBlockSoundPlayer.noAmbientSound(), props);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }
}
