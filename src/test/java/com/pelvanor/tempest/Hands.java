package com.pelvanor.tempest;

import java.util.List;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The host's part of a player's right-click on a block, in the test game, and what the player was shown. */
public final class Hands {
    private Hands() {}

    /** The one player of the test game. */
    public static ServerPlayer player() {
        return Game.get().server().getPlayerList().getPlayers().getFirst();
    }

    public static ServerLevel level() {
        return Game.get().server().overworld();
    }

    /** Sets the block, then clears what the player was sent so far. */
    public static void place(BlockPos pos, BlockState state) {
        level().setBlock(pos, state, 3);
        Game.tick(0);
    }

    /**
     * The player, holding {@code stack} in the main hand, uses the block at {@code pos} as the host does: the use-block
     * event, the block's use with the item, then (when the block asks) its empty-hand use, then the item's own use.
     */
    public static InteractionResult use(BlockPos pos, ItemStack stack) {
        return use(level(), pos, stack);
    }

    /** {@link #use(BlockPos, ItemStack)} on a block of another level. */
    public static InteractionResult use(ServerLevel level, BlockPos pos, ItemStack stack) {
        ServerPlayer player = player();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        InteractionResult r = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        if (!(r instanceof InteractionResult.Pass)) return r;
        BlockState state = level.getBlockState(pos);
        r = state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
        if (r instanceof InteractionResult.TryEmptyHandInteraction) r = state.useWithoutItem(level, player, hit);
        if (r instanceof InteractionResult.Pass && !stack.isEmpty()) {
            r = stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        return r;
    }

    /**
     * The player uses {@code stack} (in the main hand) in the air as the host does, on the server's next tick: nothing
     * while the item cools down, else the use-item event, then the item's own use. What the player was sent.
     */
    public static List<String> useItem(ItemStack stack) {
        ServerPlayer player = player();
        Game.get().server().execute(() -> {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            if (player.getCooldowns().isOnCooldown(stack)) return;
            InteractionResult r = UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
            if (r instanceof InteractionResult.Pass) stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        });
        return Game.tick(1);
    }

    /**
     * The player breaks the block at {@code pos} with {@code tool} in the main hand as the host does: the before-break
     * event, then, unless a listener refused, the block goes with its drops. True when it went.
     */
    public static boolean breakBlock(BlockPos pos, ItemStack tool) {
        ServerPlayer player = player();
        ServerLevel level = level();
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        BlockState state = level.getBlockState(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, level.getBlockEntity(pos))) {
            return false;
        }
        return level.destroyBlock(pos, true, player);
    }

    /** {@link #use} on the server's next tick, and what the player was sent in that tick. */
    public static List<String> shown(BlockPos pos, ItemStack stack) {
        return shown(level(), pos, stack);
    }

    public static List<String> shown(ServerLevel level, BlockPos pos, ItemStack stack) {
        Game.get().server().execute(() -> use(level, pos, stack));
        return Game.tick(1);
    }
}
