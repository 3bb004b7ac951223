package com.pelvanor.tempest.art;

import com.mojang.serialization.MapCodec;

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
 * A shaped piece of a gate, either an {@code arch} or a {@code rib}. Which piece it shows lives in its
 * {@code piece} block-state property, cycled in place with <b>shift + right-click</b> on an empty hand.
 * The voxel masks for each piece come from {@link GateRibShapes}.
 */
public class GateRibBlock extends HorizontalDirectionalBlock {

    /**
     * Copied from the static once the super constructor has returned. A later make call for
     * another block therefore cannot change the property this block uses.
     */
    private final IntegerProperty piece = PIECE;

    /** Shape per (piece, facing), piece-major: {@code index = piece * 4 + facing.get2DDataValue()}. */
    private final VoxelShape[] shapes;

    /** The voxel masks the block was made from, one per piece. */
    private final long[] masks;

    /** Set by {@link #make} so the state definition, built inside the super constructor, gets the right range. */
    private static IntegerProperty PIECE;

    public static GateRibBlock arch(BlockBehaviour.Properties props) { return make(props, GateRibShapes.ARCH); }
    public static GateRibBlock rib(BlockBehaviour.Properties props) { return make(props, GateRibShapes.RIB); }

    /** Builds with a {@code piece} range of one value per mask. */
    private static synchronized GateRibBlock make(BlockBehaviour.Properties props, long[] masks) {
        // Synchronized because the static must keep this block's range from here until
        // createBlockStateDefinition reads it inside the constructor. n masks give piece values 0
        // to n - 1.
        PIECE = IntegerProperty.create("piece", 0, masks.length - 1);
        return new GateRibBlock(props, masks);
    }

    private GateRibBlock(BlockBehaviour.Properties props, long[] masks) {
        super(props);
        this.masks = masks;
        // There are four facings per piece. For example, piece 3 facing north (2D value 2) is
        // stored at 3 * 4 + 2 = 14.
        this.shapes = new VoxelShape[masks.length * 4];
        for (int p = 0; p < masks.length; p++) {
            // Each mask is built once as a north-facing shape, then rotated for the other three
            // facings.
            VoxelShape north = shape(masks[p]);
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                shapes[p * 4 + facing.get2DDataValue()] = turn(north, facing);
            }
        }
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(piece, 0));
    }

    @Override
    protected MapCodec<? extends GateRibBlock> codec() {
        return simpleCodec(props -> make(props, masks));
    }

    /** This block's {@code piece} property. */
    public IntegerProperty piece() {
        return piece;
    }

    /** Unions the occupied cells of a layered voxel mask into one shape; falls back to a marker. */
    private static VoxelShape shape(long mask) {
        VoxelShape out = Shapes.empty();
        for (int z = 0; z < 4; z++) {
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    // The bit index is z * 16 + y * 4 + x. For example, cell (1, 2, 3) is bit 57
                    // and becomes box(4, 8, 12, 8, 12, 16).
                    if (((mask >>> (z * 16 + y * 4 + x)) & 1L) != 0L) {
                        out = Shapes.or(out, Block.box(x * 4, y * 4, z * 4, x * 4 + 4, y * 4 + 4, z * 4 + 4));
                    }
                }
            }
        }
        // A mask with no set bits would give an empty shape, which cannot be targeted, so a
        // centred 4-pixel cube stands in for it.
        return out.isEmpty() ? Block.box(6, 6, 6, 10, 10, 10) : out.optimize();
    }

    /** Rotates a north-facing shape to {@code facing}. */
    private static VoxelShape turn(VoxelShape shape, Direction facing) {
        return Shapes.rotateHorizontal(shape).get(facing);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This reads the static, not the piece field. It runs inside the super constructor, before
        // field initialisers, so piece is still null here.
        builder.add(FACING, PIECE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the look direction, so the piece faces the player who placed it.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Shift + right-click with an empty main hand steps to the next piece. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!player.isSecondaryUseActive() || !player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        // Only the server changes the state. The client still returns SUCCESS, so the hand swings
        // on both sides.
        if (!level.isClientSide()) {
            // cycle wraps the last piece back to 0. UPDATE_CLIENTS sends the change to clients
            // without notifying neighbours.
            level.setBlock(pos, state.cycle(piece), Block.UPDATE_CLIENTS);
            SoundType sound = state.getSoundType();
            // A null player makes the clicking player hear the sound too. A volume of 1.0 stays
            // 1.0; a pitch of 1.0 becomes 0.8.
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // piece can only take values in the range set in make, so this index always falls inside
        // shapes.
        return shapes[state.getValue(piece) * 4 + state.getValue(FACING).get2DDataValue()];
    }
}
