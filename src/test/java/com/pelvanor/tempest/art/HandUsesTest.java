/*
 * Tests block uses made with the hand. Most go through Hands, which follows the host's order of
 * use events, and the crate test presses real keys on the client. onServer queues work on the
 * server thread and runs one tick, so its effects can be read straight after. Each test places its
 * blocks near 11000, 11000 on its own z row, so the positions don't overlap. The crate test also
 * follows the client screen and the block's OPEN state from opening to Esc.
 */
package com.pelvanor.tempest.art;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import java.util.List;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import org.junit.jupiter.api.Test;

/**
 * Block uses with the hand: charms hung on a goblin rope, furniture variants flipped by a sneaking empty hand, a
 * crate opened, a glowreed set in water.
 */
class HandUsesTest {
    /**
     * Queuing on the server runs the work on the server thread, and the single tick both runs it
     * and delivers any messages to the player.
     */
    private static void onServer(Runnable r) {
        Game.get().server().execute(r);
        Game.tick(1);
    }

    @Test
    void charmsAreHungSwappedAndTakenBackFromARope() {
        ServerPlayer player = Hands.player();
        player.getInventory().clearContent();
        BlockPos pos = new BlockPos(11000, 70, 11000);
        Hands.place(pos, HutBlocks.ROPE.defaultBlockState());
        ItemStack bones = new ItemStack(Items.BONE, 2);
        ItemStack skull = new ItemStack(Items.SKELETON_SKULL);

        onServer(() -> Hands.use(pos, bones));
        // The bone hangs as charm 1 and takes one of the two bones.
        assertEquals(1, Hands.level().getBlockState(pos).getValue(RopeBlock.CHARM));
        assertEquals(1, bones.getCount());
        // The same charm again takes nothing.
        onServer(() -> Hands.use(pos, bones));
        assertEquals(1, bones.getCount());

        onServer(() -> Hands.use(pos, skull));
        // A different charm swaps in as charm 2, and the bone hung before goes back to the player.
        assertEquals(2, Hands.level().getBlockState(pos).getValue(RopeBlock.CHARM));
        assertTrue(skull.isEmpty());
        assertTrue(player.getInventory().contains(s -> s.is(Items.BONE)), "the bone is handed back");

        player.getInventory().clearContent();
        // An empty hand takes the charm down to 0. The inventory was just cleared, so the skull
        // found afterwards must be the one handed back.
        onServer(() -> Hands.use(pos, ItemStack.EMPTY));
        assertEquals(0, Hands.level().getBlockState(pos).getValue(RopeBlock.CHARM));
        assertTrue(player.getInventory().contains(s -> s.is(Items.SKELETON_SKULL)), "the skull is handed back");
        player.getInventory().clearContent();
    }

    @Test
    void sneakingEmptyHandFlipsFurnitureAndAPlainUseDoesNot() {
        ServerPlayer player = Hands.player();
        BlockPos pos = new BlockPos(11000, 65, 11010);
        Hands.place(pos, OtherworldBuildBlocks.UNDERWORLD_GATE_SHARD.defaultBlockState());
        // A plain empty-hand use leaves the variant at 0.
        onServer(() -> Hands.use(pos, ItemStack.EMPTY));
        assertEquals(0, Hands.level().getBlockState(pos).getValue(FurnitureBlock.VARIANT));
        // For this shard, two sneaking uses flip the variant from 0 to 1 and back to 0.
        for (int want : new int[] {1, 0}) {
            onServer(() -> {
                // Shift is set and cleared inside the same server task, so only this use sees the
                // player sneaking.
                player.setShiftKeyDown(true);
                Hands.use(pos, ItemStack.EMPTY);
                player.setShiftKeyDown(false);
            });
            assertEquals(want, Hands.level().getBlockState(pos).getValue(FurnitureBlock.VARIANT));
        }
    }

    @Test
    void aCrateUsedWithAnEmptyHandOpensItsSlotsAndEscClosesIt() {
        ServerPlayer player = Hands.player();
        player.getInventory().clearContent();
        BlockPos pos = new BlockPos(11000, 65, 11020);
        Hands.place(pos, GoblinFurniture.CRATE.defaultBlockState());
        // Standing on the crate and looking straight down (pitch 90) puts the crosshair on it for
        // the real use key.
        player.teleportTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        player.setXRot(90.0F);
        Gui gui = Game.get().client().gui;

        Game.type("key key.use", 3);
        // The menu holds exactly 27 slots, and its first slot belongs to the crate's own block
        // entity.
        assertEquals(27, player.containerMenu.slots.size());
        assertSame(Hands.level().getBlockEntity(pos), player.containerMenu.getSlot(0).container);
        assertTrue(Hands.level().getBlockState(pos).getValue(CrateBlock.OPEN));
        assertInstanceOf(ContainerScreen.class, gui.screen());

        Game.type("key 256", 2); // Esc
        assertNull(gui.screen());
        // Closing the screen returns the player to its own inventory menu and clears the crate's
        // OPEN flag.
        assertSame(player.inventoryMenu, player.containerMenu);
        assertFalse(Hands.level().getBlockState(pos).getValue(CrateBlock.OPEN));
    }

    @Test
    void aGlowreedPlacedInASourceKeepsTheWaterAndInFlowingWaterDoesNot() {
        BlockPos source = new BlockPos(11000, 65, 11030);
        BlockPos flowing = source.east(2);
        onServer(() -> {
            for (BlockPos p : List.of(source, flowing)) {
                Hands.level().setBlock(p.below(), Blocks.DIRT.defaultBlockState(), 3);
                // Water level 0 is a source block and level 1 is flowing water.
                Hands.level().setBlock(p, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, p.equals(source) ? 0 : 1), 3);
                Hands.use(p, new ItemStack(CaveBlocksMagicule.GLOWREED));
            }
        });
        // In the source block the glowreed is waterlogged. In flowing water it is still placed but
        // not waterlogged.
        assertTrue(Hands.level().getBlockState(source).getValue(CaveBlocksMagicule.Glowreed.WATERLOGGED));
        assertSame(CaveBlocksMagicule.GLOWREED, Hands.level().getBlockState(flowing).getBlock());
        assertFalse(Hands.level().getBlockState(flowing).getValue(CaveBlocksMagicule.Glowreed.WATERLOGGED));
    }
}
