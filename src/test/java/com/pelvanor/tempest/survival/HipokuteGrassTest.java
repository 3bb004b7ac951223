/*
 * Measures how often breaking blocks drops Hipokute grass. hipokute places and breaks a row of
 * blocks one by one at y -20, then counts the Hipokute dropped in a box around the row and
 * discards every item there, so rows at different z stay apart. The chance test compares the count
 * with the spread a binomial draw at the curve's chance allows. A separate test checks that two
 * single pickups stack in one inventory slot.
 */
package com.pelvanor.tempest.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.art.ArtSamples;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Deep grass broken by a player sometimes yields Hipokute grass, as often as the density curve says. */
class HipokuteGrassTest {
    private static final int BREAKS = 1000;

    /** Hipokute stacks lying around after breaking {@code BREAKS} blocks of {@code grass} in a row at z, deep down where the magicules are. */
    private static int hipokute(net.minecraft.world.level.block.Block grass, int z) {
        ServerLevel level = Hands.level();
        for (int i = 0; i < BREAKS; i++) {
            BlockPos pos = new BlockPos(21000 + i, -20, z);
            level.setBlock(pos, grass.defaultBlockState(), 3);
            assertTrue(Hands.breakBlock(pos, ItemStack.EMPTY));
        }
        // The box runs from 10 blocks before the row to 10 past its end in x, 5 blocks up and
        // down, and 3 blocks to each side in z.
        AABB row = new AABB(20990, -25, z - 3, 21000 + BREAKS + 10, -15, z + 3);
        var items = level.getEntitiesOfClass(ItemEntity.class, row, e -> e.getItem().is(ArtSamples.HIPOKUTE_GRASS));
        int n = items.stream().mapToInt(e -> e.getItem().getCount()).sum();
        // Every item in the box is discarded, not only Hipokute, so the next row starts clean.
        level.getEntitiesOfClass(ItemEntity.class, row, e -> true).forEach(ItemEntity::discard);
        return n;
    }

    @Test
    void brokenDeepGrassYieldsHipokuteAtTheCurvesChance() {
        double chance = SurvivalSources.hipokuteChance(Hands.level(), new BlockPos(21000, -20, 21000));
        // Near 0 or 1, the count would be almost always none or all, so the density at the row is
        // checked first.
        assertTrue(chance > 0.02 && chance < 0.98, "the density at the row gives a chance worth testing: " + chance);

        int got = hipokute(Blocks.SHORT_GRASS, 21000);

        // Within about five standard deviations of what the chance expects.
        double mean = BREAKS * chance;
        // For example, with chance 0.3 the mean is 300 and sd is sqrt(1000 × 0.3 × 0.7) ≈ 14.5, so
        // counts from about 228 to 372 pass.
        double sd = Math.sqrt(BREAKS * chance * (1 - chance));
        assertTrue(got > 0 && Math.abs(got - mean) < 5 * sd, got + " Hipokute from " + BREAKS + " at chance " + chance);
    }

    @Test
    void hipokutePickedUpOneAtATimeSharesOneSlot() {
        ServerPlayer player = Hands.player();
        // The inventory is cleared, so the first pickup lands in slot 0. Each stack is dropped at
        // the player's feet with no pickup delay and is picked up within the two ticks that
        // follow.
        player.getInventory().clearContent();
        for (int i = 0; i < 2; i++) {
            ItemEntity grass = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), new ItemStack(ArtSamples.HIPOKUTE_GRASS));
            grass.setNoPickUpDelay();
            player.level().addFreshEntity(grass);
            Game.tick(2);
        }
        var inv = player.getInventory();
        assertEquals(2, inv.getItem(0).getCount());
        assertTrue(inv.getItem(1).isEmpty());
    }

    @Test
    void otherBlocksNeverYieldHipokute() {
        assertEquals(0, hipokute(Blocks.DIRT, 21010));
    }
}
