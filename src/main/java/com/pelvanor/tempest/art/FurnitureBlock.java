/*
 * Implements a furniture block with a facing and a two-value variant. The constructor rotates one
 * north-facing shape into a per-direction map that getShape looks up by facing. Placement makes
 * the block face the player and picks the variant from a hash of its position. Sneaking with an
 * empty main hand cycles the variant on the server and plays the placement sound.
 */
package com.pelvanor.tempest.art;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Furniture prop: a footprint rotated to four facings, two variants, and
 * sneak-use with an empty hand to flip between them.
 */
public class FurnitureBlock extends HorizontalDirectionalBlock {

    /**
     * cycle wraps past the top value, so it flips 0 to 1 and 1 back to 0.
     */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 1);

    /**
     * Computed once per block instance in the constructor and read by getShape, so each facing
     * costs only a lookup.
     */
    private final Map<Direction, VoxelShape> shapes;

    public FurnitureBlock(BlockBehaviour.Properties props, VoxelShape north) {
        super(props);
        // rotateHorizontal gives one shape per horizontal direction, derived from the north shape.
        this.shapes = Shapes.rotateHorizontal(north);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends FurnitureBlock> codec() {
        // Rebuilds a block from the stored north shape. Each call creates a new codec.
        return simpleCodec(props -> new FurnitureBlock(props, shapes.get(Direction.NORTH)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, VARIANT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Variant taken from the position seed, so it is stable per position.
        BlockPos p = ctx.getClickedPos();
        // Since >>> binds tighter than &, this takes bit 7 of the coordinate hash, giving 0 or 1.
        // The same position always yields the same variant.
        int variant = (int) (Mth.getSeed(p.getX(), p.getY(), p.getZ()) >>> 7 & 1L);
        return defaultBlockState()
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(VARIANT, variant);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player.isSecondaryUseActive() && player.getMainHandItem().isEmpty()) {
            // Only the server changes the block and plays the sound. The client still returns
            // SUCCESS so the hand swings.
            if (!level.isClientSide()) {
                level.setBlock(pos, state.cycle(VARIANT), Block.UPDATE_ALL);
                SoundType sound = state.getSoundType();
                // A null player means everyone nearby hears it, the user included. Volume is
                // averaged with 1, so 0.5 becomes 0.75, and pitch is lowered to 80 percent.
                level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
            }
            return InteractionResult.SUCCESS;
        }
        // PASS leaves a plain or non-sneaking use to other handling.
        return InteractionResult.PASS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext ctx) {
        return shapes.get(state.getValue(FACING));
    }
}
