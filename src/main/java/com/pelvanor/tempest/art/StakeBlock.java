package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A fence-like stake that connects only to other stakes. {@link #TIP} marks the stake with
 * no stake directly above it, and every stake keeps a solid core post.
 */
public class StakeBlock extends FenceBlock {

    public static final BooleanProperty TIP =
            BooleanProperty.create("tip");

    /** The solid centre post, added to the fence's own shapes. */
    private static final VoxelShape CORE =
            Block.box(3, 0, 3, 13, 16, 13);

    public StakeBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(defaultBlockState().setValue(TIP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TIP);
    }

    /** Stakes connect to stakes, regardless of face or full block. */
    @Override
    public boolean connectsTo(BlockState state, boolean sturdy, Direction dir) {
        return state.getBlock() instanceof StakeBlock;
    }

    /**
     * The tip: the stake WITHOUT a stake directly overhead. Re-evaluated when the block
     * above changes.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState s = super.getStateForPlacement(ctx);
        return s == null ? null : s.setValue(TIP,
                !(ctx.getLevel().getBlockState(ctx.getClickedPos().above()).getBlock()
                        instanceof StakeBlock));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction dir, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        BlockState s = super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbour,
                random);
        if (dir == Direction.UP && s.hasProperty(TIP)) {
            s = s.setValue(TIP, !(neighbour.getBlock() instanceof StakeBlock));
        }
        return s;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.or(CORE, super.getShape(state, level, pos, ctx));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.or(CORE, super.getCollisionShape(state, level, pos, ctx));
    }
}
