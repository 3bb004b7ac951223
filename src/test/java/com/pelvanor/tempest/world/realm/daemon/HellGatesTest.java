package com.pelvanor.tempest.world.realm.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.art.CaveBlocksMagicule;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * What runs here: gates are placed only in a Tempest world (this one is not), so a frame with no gate near
 * takes no crystal and a plain use says nothing; a gate set open is kept in the world's saved open set.
 */
class HellGatesTest {
    @Test
    void withNoGateNearAFrameIsJustStone() {
        BlockPos pos = new BlockPos(22000, 65, 22000);
        Hands.place(pos, DaemonRealmBlocks.HELL_GATE_FRAME.defaultBlockState());
        assertTrue(HellGates.sites(Game.get().server()).isEmpty());
        assertEquals(List.of(), Hands.shown(pos, ItemStack.EMPTY), "a plain use reports no sealed gate");
        assertInstanceOf(InteractionResult.Pass.class,
                HellGateFrameBlock.offer(new ItemStack(CaveBlocksMagicule.MAGICULE_CRYSTAL_CLUSTER), Hands.level(), pos, Hands.player()),
                "the crystal is not taken");
    }

    @Test
    void anOpenedGateIsKeptInTheSavedOpenSetUntilClosed() {
        ServerLevel level = Game.get().server().overworld();
        HellGates.Site site = new HellGates.Site("test_violet", "", new BlockPos(22100, 65, 22000),
                new BlockPos(2762, 64, 2750), Direction.Axis.X);
        HellGates.setOpen(level, site, true);
        assertTrue(HellGates.isOpen("test_violet"));
        assertTrue(HellGates.State.of(Game.get().server()).open.contains("test_violet"));

        HellGates.setOpen(level, site, false);
        assertFalse(HellGates.isOpen("test_violet"));
        assertFalse(HellGates.State.of(Game.get().server()).open.contains("test_violet"));
    }
}
