/** Stand-in for Minecraft's BlockItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** Places the block where the use points, when it can stand there. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.getLevel();
        BlockPos pos = place.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(place);
        // Unlike Minecraft, this stub checks only canSurvive, not whether an entity stands in the
        // block's shape, and it plays no sound and fires no events when placing.
        if (state == null || !state.canSurvive(level, pos)) return InteractionResult.FAIL;
        if (!placeBlock(level, pos, state)) return InteractionResult.FAIL;
        place.getItemInHand().consume(1, place.getPlayer());
        return InteractionResult.SUCCESS;
    }

    protected boolean placeBlock(Level level, BlockPos pos, BlockState state) {
        return level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
