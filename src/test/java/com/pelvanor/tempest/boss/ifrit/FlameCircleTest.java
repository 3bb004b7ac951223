/*
 * Builds a flame summoning circle over a 3 by 3 floor in which a chosen number of squares are
 * magma and the rest stone. It then uses or shows items to the circle through Hands. A full magma
 * floor with three magisteel ingots calls one Ifrit, sets RESTING and takes one ingot. Seven magma
 * reads cold, a resting circle refuses, and two magma plus two lava beyond the floor reads ready.
 * A bare hand or other item gets the state message.
 */
package com.pelvanor.tempest.boss.ifrit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.art.MagicOre;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A magisteel ingot on the flame summoning circle calls Ifrit; the circle's rules. */
class FlameCircleTest {
    /**
     * Translation key prefix; cold, ready or resting is appended.
     */
    private static final String KEY = "block.pelvanor_tempest.flame_summoning_circle.";

    /** A circle at {@code pos} with {@code magma} magma blocks in the ground under and around it. */
    private static void circle(BlockPos pos, int magma) {
        // i runs 0 to 8: i % 3 - 1 gives x from -1 to 1 and i / 3 - 1 gives z from -1 to 1, one
        // block down. For example, i = 4 is (0, -1, 0), straight under the circle.
        for (int i = 0; i < 9; i++) {
            // Magma fills in order of i, so with magma 2 only (-1, -1, -1) and (0, -1, -1) are
            // magma, and with 7 the squares at i 7 and 8, (0, -1, 1) and (1, -1, 1), stay stone.
            Hands.level().setBlock(pos.offset(i % 3 - 1, -1, i / 3 - 1), (i < magma ? Blocks.MAGMA_BLOCK : Blocks.STONE).defaultBlockState(), 3);
        }
        // The circle goes down after its floor, so the floor is in place when it is placed.
        Hands.place(pos, IfritBoss.SUMMONING_CIRCLE.defaultBlockState());
    }

    @Test
    void magisteelOnHotCircleCallsIfritAndRests() {
        BlockPos pos = new BlockPos(400, 65, 400);
        circle(pos, 9);
        // Three ingots, so the check can see exactly one taken, leaving 2.
        ItemStack ingots = new ItemStack(MagicOre.MAGISTEEL_INGOT, 3);

        InteractionResult r = Hands.use(pos, ingots);

        assertInstanceOf(InteractionResult.Success.class, r);
        assertEquals(1, Hands.level().getEntitiesOfClass(Ifrit.class, new AABB(pos).inflate(8), e -> true).size());
        assertTrue(Hands.level().getBlockState(pos).getValue(FlameCircleBlock.RESTING));
        assertEquals(2, ingots.getCount());
    }

    @Test
    void coldOrRestingCircleRefusesAndKeepsTheIngot() {
        BlockPos cold = new BlockPos(-400, 65, 400);
        circle(cold, 7);
        ItemStack ingot = new ItemStack(MagicOre.MAGISTEEL_INGOT);
        assertEquals(java.util.List.of(KEY + "cold"), Hands.shown(cold, ingot));
        assertEquals(1, ingot.getCount());

        BlockPos resting = new BlockPos(-400, 65, -400);
        circle(resting, 9);
        // The floor has all nine magma squares, so the refusal comes from RESTING alone, not from
        // the floor being cold.
        Hands.place(resting, IfritBoss.SUMMONING_CIRCLE.defaultBlockState().setValue(FlameCircleBlock.RESTING, true));
        assertEquals(java.util.List.of(KEY + "resting"), Hands.shown(resting, ingot));
        assertEquals(1, ingot.getCount());
        // No Ifrit was called at the resting circle.
        assertTrue(Hands.level().getEntitiesOfClass(Ifrit.class, new AABB(resting).inflate(8), e -> true).isEmpty());
    }

    @Test
    void lavaNearTheCircleHeatsIt() {
        BlockPos pos = new BlockPos(-420, 65, -420);
        circle(pos, 2);
        // Lava at x + 3 lies one block beyond the floor's edge, at z 0 and 1. With the two magma
        // squares this reads ready, where two magma alone read cold in
        // bareHandReportsTheCircleState.
        Hands.level().setBlock(pos.offset(3, -1, 0), Blocks.LAVA.defaultBlockState(), 3);
        Hands.level().setBlock(pos.offset(3, -1, 1), Blocks.LAVA.defaultBlockState(), 3);
        assertEquals(java.util.List.of(KEY + "ready"), Hands.shown(pos, ItemStack.EMPTY));
    }

    @Test
    void bareHandReportsTheCircleState() {
        BlockPos pos = new BlockPos(400, 65, -400);
        circle(pos, 2);
        assertEquals(java.util.List.of(KEY + "cold"), Hands.shown(pos, ItemStack.EMPTY));
        // Rebuilds the same floor with all magma and places the circle again on the same spot.
        circle(pos, 9);
        // Stone is not an ingot, so it gets the state message just as a bare hand does.
        assertEquals(java.util.List.of(KEY + "ready"), Hands.shown(pos, new ItemStack(Blocks.STONE)));
    }
}
