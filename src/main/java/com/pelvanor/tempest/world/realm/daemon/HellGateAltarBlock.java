package com.pelvanor.tempest.world.realm.daemon;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Hell Gate altar. Using it with an item makes an offering, using it by bare hand reads the
 * gate; both are handled by {@link HellGateFrameBlock}. The altar remembers which domain it
 * belongs to in its {@link #DOMAIN} state.
 */
public class HellGateAltarBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<HellGateAltarBlock> CODEC = simpleCodec(HellGateAltarBlock::new);

    /** The domain colours, in index order. */
    public static final List<String> DOMAINS = List.of(
            "rouge", "blanc", "noir", "vert", "jaune", "violet", "bleu");

    /** Index of the altar's domain in {@link #DOMAINS}; defaults to 5. */
    public static final IntegerProperty DOMAIN =
            IntegerProperty.create("domain", 0, 6);

    /** Index of a colour in {@link #DOMAINS}, 5 when unknown. */
    public static int domain(String colour) {
        // An unknown colour falls back to index 5, "violet", the same value as the default state.
        int i = DOMAINS.indexOf(colour);
        return i < 0 ? 5 : i;
    }

    /**
     * Coordinates are in sixteenths of a block: a 14-wide base up to 3, a 10-wide stem up to 9,
     * and a 14-wide top up to 13.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 0, 1, 15, 3, 15),
            Block.box(3, 3, 3, 13, 9, 13),
            Block.box(1, 9, 1, 15, 13, 15));

    public HellGateAltarBlock(BlockBehaviour.Properties props) {
        super(props);
        // DOMAIN stores an index into DOMAINS, and its range 0..6 matches the seven colours.
        // Reordering or resizing the list changes or breaks the colour of altars already placed.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(DOMAIN, 5));
    }

    @Override
    protected MapCodec<? extends HellGateAltarBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls in the constructor fail.
        builder.add(FACING, DOMAIN);
    }

    /** Offers the held item: {@link HellGateFrameBlock#offer}. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        return HellGateFrameBlock.offer(stack, level, pos, player);
    }

    /** Bare-hand use: {@link HellGateFrameBlock#touch}. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        return HellGateFrameBlock.touch(level, pos, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean data) {
        // Pick-block on the altar yields nothing.
        return ItemStack.EMPTY;
    }
}
