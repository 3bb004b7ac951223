package com.pelvanor.tempest.art;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One cell of the Hell Gate composed display. Each mask describes a piece
 * on a 4³ voxel grid; the {@code piece} state picks the mask and
 * {@code FACING} rotates it, with all shapes built once per block.
 */
public class HellGatePieceBlock extends HorizontalDirectionalBlock {

    private final IntegerProperty piece;
    private final VoxelShape[] shapes;
    private final long[] masks;

    public IntegerProperty piece() { return piece; }

    /*
     * The state definition is built inside Block's constructor, before this
     * class's fields are set, so the factories create the property here first
     * and both createBlockStateDefinition and the constructor read it.
     */
    private static IntegerProperty pending;

    /**
     * One property value per mask, e.g. 12 masks give piece 0 to 11.
     */
    protected static synchronized IntegerProperty prepare(long[] masks) {
        pending = IntegerProperty.create("piece", 0, Math.max(1, masks.length) - 1);
        return pending;
    }

    public static HellGatePieceBlock masonry(BlockBehaviour.Properties p) {
        prepare(HellGatePieceShapes.MASONRY);
        return new HellGatePieceBlock(p, HellGatePieceShapes.MASONRY);
    }

    /**
     * super(p) calls createBlockStateDefinition, which reads pending; the same instance is stored
     * below so both refer to one property.
     */
    protected HellGatePieceBlock(BlockBehaviour.Properties p, long[] masks) {
        super(p);
        piece = pending;
        this.masks = masks;
        // Four slots per mask, one for each horizontal facing.
        shapes = new VoxelShape[masks.length * 4];
        for (int i = 0; i < masks.length; i++) {
            // one shape per horizontal facing, indexed by piece * 4 + facing
            Map<Direction, VoxelShape> turned =
                    Shapes.rotateHorizontal(shape(masks[i]));
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // get2DDataValue is 0 to 3 for the horizontal directions, e.g. piece 2 facing
                // north lands at 2 * 4 + 2 = 10.
                shapes[i * 4 + d.get2DDataValue()] = turned.get(d);
            }
        }
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(piece, 0));
    }

    /** 64-bit mask, bit z*16 + y*4 + x per 4-pixel voxel → union of boxes. */
    private static VoxelShape shape(long mask) {
        // E.g. bit 57 is x=1, y=2, z=3, giving the box from (4, 8, 12) to (8, 12, 16) pixels.
        VoxelShape s = Shapes.empty();
        for (int z = 0; z < 4; z++)
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 4; x++)
                    if ((mask >>> (z * 16 + y * 4 + x) & 1L) != 0)
                        s = Shapes.or(s, Block.box(x * 4, y * 4, z * 4,
                                              x * 4 + 4, y * 4 + 4, z * 4 + 4));
        // an empty mask gets a small central box so the shape is never empty
        return s.isEmpty() ? Block.box(6, 6, 6, 10, 10, 10) : s.optimize();
    }

    @Override
    protected MapCodec<? extends HellGatePieceBlock> codec() {
        return simpleCodec(props -> {
            prepare(masks);
            return new HellGatePieceBlock(props, masks);
        });
    }

    /** Whether shift-use with an empty main hand steps to the next piece. */
    protected boolean cycles() { return true; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Uses pending, because the piece field is still unset at this point.
        b.add(FACING, pending);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces back toward the placer; piece starts at 0 from the default state.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    /** Shift-use with an empty main hand steps to the next piece. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // PASS leaves the interaction to normal handling.
        if (!cycles() || !player.isSecondaryUseActive() || !player.getMainHandItem().isEmpty())
            return InteractionResult.PASS;
        // The client returns SUCCESS without changing anything; the server changes the state and
        // plays the sound.
        if (!level.isClientSide()) {
            // cycle wraps from the last piece back to 0. Only clients are updated and neighbours
            // get no update.
            level.setBlock(pos, state.cycle(piece), Block.UPDATE_CLIENTS);
            SoundType s = state.getSoundType();
            // With volume 1.0 and pitch 1.0 this plays at 1.0 and 0.8. A null player sends the
            // sound to the user as well.
            level.playSound(null, pos, s.getPlaceSound(), SoundSource.BLOCKS,
                    (s.getVolume() + 1.0F) / 2.0F, s.getPitch() * 0.8F);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext ctx) {
        // Same index layout as the constructor fills: piece * 4 + facing.
        return shapes[state.getValue(piece) * 4 + state.getValue(FACING).get2DDataValue()];
    }
}
