package com.pelvanor.tempest.art.treesd;

import com.pelvanor.tempest.art.HangingMossBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Strands hanging from a tree's leaves, the gloomwillow's. They hang as hanging moss does, under
 * leaves or other strands, and the lowest strand is the {@link #TIP}.
 */
public class StrandsBlock extends HangingMossBlock {

    public StrandsBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
