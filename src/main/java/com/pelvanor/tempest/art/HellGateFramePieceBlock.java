/*
 * Marks one cell of the gate frame using the FRAME masks from the shared piece-shape code, but
 * never cycles its piece. Item use goes to HellGateFrameBlock.offer, empty-hand use to touch, and
 * pick-block gives nothing.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.world.realm.daemon.HellGateFrameBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One cell of the Hell Gate frame. Its pieces never cycle; using it with
 * an item or an empty hand is handed to {@link HellGateFrameBlock}, and
 * pick-block yields nothing.
 */
public class HellGateFramePieceBlock extends HellGatePieceBlock {

    public static HellGateFramePieceBlock frame(BlockBehaviour.Properties p) {
        // Must run before the constructor, because Block's constructor builds the state definition
        // from the static pending property. Skipping it would reuse the masks from whichever
        // factory ran last.
        prepare(HellGatePieceShapes.FRAME);
        return new HellGateFramePieceBlock(p);
    }

    private HellGateFramePieceBlock(BlockBehaviour.Properties p) {
        super(p, HellGatePieceShapes.FRAME);
    }

    @Override protected boolean cycles() { return false; }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state,
                                          Level level, BlockPos pos,
                                          Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        // The cell's own position is passed, and the state and hit are ignored.
        return HellGateFrameBlock.offer(stack, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return HellGateFrameBlock.touch(level, pos, player);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos,
                                          BlockState state, boolean removed) {
        // Frame pieces are registered without a BlockItem, so there is no item to give.
        return ItemStack.EMPTY;
    }
}
