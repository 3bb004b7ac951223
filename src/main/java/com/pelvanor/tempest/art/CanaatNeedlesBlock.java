/*
 * Extends vanilla leaves with a boolean snowy state. The state is set from the block above when
 * the needles are placed and recomputed whenever that upper neighbour changes, while all other
 * leaf behaviour comes from LeavesBlock. Both paths test the same snow block tag, so a snow layer
 * on top gives true and removing it gives false.
 */
package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Needle leaves with a {@link #SNOWY} state that follows whether snow lies on the block above.
 */
public class CanaatNeedlesBlock extends LeavesBlock {

    public static final BooleanProperty SNOWY = BlockStateProperties.SNOWY;

    public CanaatNeedlesBlock(BlockBehaviour.Properties props) {
        super(AmbientLeavesBlockSoundPlayer.noAmbientSound(), props);
        // By this point the parent constructor has built the state definition including SNOWY, so
        // setValue here is valid. New needles start out not snowy.
        this.registerDefaultState(this.defaultBlockState().setValue(SNOWY, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps the leaf properties such as distance and persistence, and
        // SNOWY is added alongside them.
        super.createBlockStateDefinition(builder);
        builder.add(SNOWY);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader levelReader, ScheduledTickAccess scheduledTickAccess, BlockPos ourPos, Direction direction, BlockPos otherPos, BlockState otherState, RandomSource rand) {
        // The parent's leaf bookkeeping runs first, and its returned state is the one SNOWY is
        // applied to.
        BlockState parent = super.updateShape(state, levelReader, scheduledTickAccess, ourPos, direction, otherPos, otherState, rand);
        // Only the block above decides SNOWY, and only while the parent kept this block.
        if (direction == Direction.UP && parent.is(this)) {
            return parent.setValue(SNOWY, otherState.is(BlockTags.SNOW));
        }
        return parent;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState parent = super.getStateForPlacement(ctx);
        // A null parent means the needles cannot be placed here, and it is passed through
        // unchanged.
        if (parent == null) return null;
        // updateShape reacts only to later neighbour changes, so snow that is already above at
        // placement time is read here.
        BlockState up = ctx.getLevel().getBlockState(ctx.getClickedPos().above());
        return parent.setValue(SNOWY, up.is(BlockTags.SNOW));
    }
}
