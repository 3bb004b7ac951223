package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A hanging strand: moss, straws, roots, icicles. It hangs under leaves, under a sturdy ceiling
 * or under another piece of the same block. {@link #TIP} marks the lowest piece, the one with no
 * piece of the same block below it.
 */
public class HangingMossBlock extends Block {

    /**
     * One shared property: every hanging block sets its tip with this instance, so subclasses must
     * not declare their own.
     */
    public static final BooleanProperty TIP = BooleanProperty.create("tip");

    /** The strand fills the middle of the block, 1 pixel in from each side. */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 16, 15);
    /** The tip stops 2 pixels above the floor of its block. */
    private static final VoxelShape TIP_SHAPE = Block.box(1, 2, 1, 15, 16, 15);

    public HangingMossBlock(BlockBehaviour.Properties props) {
        super(props);
        // A lone piece is its own tip.
        registerDefaultState(stateDefinition.any().setValue(TIP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIP);
    }

    /**
     * The state this block takes above {@code below}: the tip unless the block below is this same
     * block. With air below, e.g. while a strand is laid top-down, the piece is a tip.
     */
    public BlockState segment(BlockState below) {
        return defaultBlockState().setValue(TIP, !below.is(this));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos up = pos.above();
        BlockState above = level.getBlockState(up);
        // Leaves hold it even though their bottom face is not sturdy.
        return above.is(this) || above.is(BlockTags.LEAVES) || above.isFaceSturdy(level, up, Direction.DOWN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return segment(ctx.getLevel().getBlockState(ctx.getClickedPos().below()));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction dir, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        // Losing the hold above drops the piece, and with it every piece hanging from it.
        if (dir == Direction.UP && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (dir == Direction.DOWN) {
            return state.setValue(TIP, !neighbour.is(this));
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(TIP) ? TIP_SHAPE : SHAPE;
    }
}
