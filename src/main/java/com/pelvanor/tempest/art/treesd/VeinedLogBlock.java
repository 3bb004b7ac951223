package com.pelvanor.tempest.art.treesd;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A log or wood block whose veins can glow. {@link #GLOWING} is set by the tree as it grows; the
 * light it gives is set by the block's properties. Placed by hand, a log is dark.
 */
public class VeinedLogBlock extends RotatedPillarBlock {

    public static final BooleanProperty GLOWING = BooleanProperty.create("glowing");

    public VeinedLogBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(defaultBlockState().setValue(GLOWING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(GLOWING);
    }
}
