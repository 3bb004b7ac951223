/*
 * Lets a player open or close a nearby Hell Gate by using a frame block. Both use paths hand off
 * to the static offer and touch methods. On the server, these find the gate with HellGates.near,
 * switch it with HellGates.setOpen and report the result as an overlay message. On the client they
 * return SUCCESS and change nothing. Because offer and touch are public and static and need no
 * block state, they can be called with just the stack, level, position and player.
 */
package com.pelvanor.tempest.world.realm.daemon;

import com.pelvanor.tempest.art.CaveBlocksMagicule;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A piece of the Hell Gate's frame.
 *
 * <p>Offering a magicule crystal cluster opens the nearby gate; shift-using it on an open gate closes it.</p>
 */
public class HellGateFrameBlock extends Block {

    public HellGateFrameBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        return offer(stack, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return touch(level, pos, player);
    }

    /** The gate's reaction to a crystal: opens the nearby gate and uses up one crystal. */
    public static InteractionResult offer(ItemStack stack, Level level, BlockPos pos, Player player) {
        // Any other item returns TRY_WITH_EMPTY_HAND, so the use falls through to useWithoutItem
        // and thus to touch.
        if (!stack.is(CaveBlocksMagicule.MAGICULE_CRYSTAL_CLUSTER.asItem())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client changes nothing; SUCCESS lets the hand swing while the server decides the
        // outcome.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;

        HellGates.Site site = HellGates.near(server, pos);
        if (site == null) return InteractionResult.PASS;
        // An already open gate returns here, before the crystal is consumed, so the player keeps
        // it.
        if (HellGates.isOpen(site.colour())) {
            player.sendOverlayMessage(Component.translatable("message.pelvanor_tempest.hell_gate.already_open"));
            return InteractionResult.SUCCESS_SERVER;
        }

        // The crystal is taken only after the gate has been set open, and only one per use.
        HellGates.setOpen(server, site, true);
        stack.consume(1, player);
        player.sendOverlayMessage(Component.translatable("message.pelvanor_tempest.hell_gate.opened",
                Component.translatable("domain.pelvanor_tempest." + site.colour())));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Shift + use closes an open gate; a plain use on a closed gate reports it as sealed. */
    public static InteractionResult touch(Level level, BlockPos pos, Player player) {
        // A plain use never changes the gate; it only reports a sealed gate and then passes.
        if (!player.isShiftKeyDown()) {
            // The sealed message needs both a site near the block and a closed gate; with no site
            // nearby nothing is sent.
            if (level instanceof ServerLevel server && HellGates.near(server, pos) != null
                    && !HellGates.isOpen(HellGates.near(server, pos).colour())) {
                player.sendOverlayMessage(Component.translatable("message.pelvanor_tempest.hell_gate.sealed"));
            }
            return InteractionResult.PASS;
        }
        // Shift-use on the client returns SUCCESS without touching the gate state.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        HellGates.Site site = HellGates.near(server, pos);
        // With no site nearby, or a gate that is already closed, nothing changes and the use
        // passes.
        if (site == null || !HellGates.isOpen(site.colour())) return InteractionResult.PASS;
        HellGates.setOpen(server, site, false);
        player.sendOverlayMessage(Component.translatable("message.pelvanor_tempest.hell_gate.closed"));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Picking the block gives nothing. */
    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return ItemStack.EMPTY;
    }
}
