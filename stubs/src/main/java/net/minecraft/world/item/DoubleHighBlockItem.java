/** Stand-in for Minecraft's DoubleHighBlockItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Places a two-high block: the lower half where used and the upper half above it. */
public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(Level level, BlockPos pos, BlockState state) {
        BlockPos above = pos.above();
        if (!level.getBlockState(above).canBeReplaced()) return false;
        if (!super.placeBlock(level, pos, state)) return false;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            level.setBlock(above, state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
        return true;
    }
}
