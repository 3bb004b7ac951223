/*
 * Spawns a larva and pushes it into the cocoon stage 40 ticks before hatching by loading saved
 * data into it. This skips the spinning and most of the cocoon's wait. The test then ticks 60 and
 * checks that the larva is gone and exactly one HellMoth is within 4 blocks.
 */
package com.pelvanor.tempest.entity.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A larva spins a cocoon, and the cocoon, left alone, opens into a Hell Moth. */
class HellMothLarvaTest {
    @Test
    void aCocoonLeftAloneForItsTimeHatchesIntoAHellMoth() {
        HellMothLarva larva = JuraBeasts.HELL_MOTH_LARVA.create(Hands.level(), EntitySpawnReason.COMMAND);
        larva.snapTo(9500.5, 65, 9000.5, 0, 0);
        Hands.level().addFreshEntity(larva);
        CompoundTag saved = new CompoundTag(); // a cocoon saved 40 ticks before it opens
        saved.putInt("Stage", HellMothLarva.COCOON);
        // COCOON_TICKS - 40 leaves 40 ticks to go; ticking 60 leaves 20 to spare.
        saved.putInt("StageAge", HellMothLarva.COCOON_TICKS - 40);
        larva.readAdditionalSaveData(new TagValueInput(saved));
        // The box is centred on the larva's block, so a moth hatching there falls inside it.
        AABB around = new AABB(new BlockPos(9500, 65, 9000)).inflate(4);
        try {
            Game.tick(60);
            List<HellMoth> moths = Hands.level().getEntitiesOfClass(HellMoth.class, around, e -> true);
            assertTrue(larva.isRemoved(), "the cocoon is gone");
            assertEquals(1, moths.size(), "one moth came out");
        } finally {
            larva.discard();
            // The same box is swept in finally so a moth is not left behind when an assert fails.
            Hands.level().getEntitiesOfClass(HellMoth.class, around, e -> true).forEach(HellMoth::discard);
        }
    }
}
