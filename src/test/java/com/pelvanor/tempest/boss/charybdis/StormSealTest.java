/*
 * Places a storm seal and checks its bare-hand message reads ready. It then shows the seal a stack
 * of two lesser dragon magic stones. One Charybdis must appear within 64 blocks, the seal's
 * RESTING property must be set, and exactly one stone must be taken. The resting seal then reports
 * resting to both the remaining stone and a bare hand, and keeps the stone.
 */
package com.pelvanor.tempest.boss.charybdis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.entity.beast.dragon.Dragons;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A lesser dragon magic stone on the storm seal wakes Charybdis; the seal then rests. */
class StormSealTest {
    /**
     * Translation key prefix; the seal's state name is appended to form each expected message.
     */
    private static final String KEY = "block.pelvanor_tempest.storm_seal.";

    @Test
    void magicStoneWakesCharybdisThenTheSealRests() {
        BlockPos pos = new BlockPos(3000, 64, 3000);
        Hands.place(pos, CharybdisBoss.STORM_SEAL.defaultBlockState());
        assertEquals(List.of(KEY + "ready"), Hands.shown(pos, ItemStack.EMPTY));
        // Two stones, so the stack still holds one after the seal takes its stone, and later
        // checks can see the resting seal take nothing.
        ItemStack stones = new ItemStack(Dragons.LESSER_DRAGON_MAGIC_STONE, 2);

        Hands.shown(pos, stones);

        assertEquals(1, Hands.level().getEntitiesOfClass(Charybdis.class, new AABB(pos).inflate(64), e -> true).size());
        assertTrue(Hands.level().getBlockState(pos).getValue(StormSealBlock.RESTING));
        // Exactly one of the two stones was used.
        assertEquals(1, stones.getCount());
        // Resting, the seal takes no stone, and says so bare-handed too.
        assertEquals(List.of(KEY + "resting"), Hands.shown(pos, stones));
        assertEquals(1, stones.getCount());
        assertEquals(List.of(KEY + "resting"), Hands.shown(pos, ItemStack.EMPTY));
    }
}
