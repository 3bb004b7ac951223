/*
 * Carves an open cave of radius 4 at a fixed spot and places a magic ore ring of radius 8 around
 * it with a fixed seed. It then scans a box reaching 3 blocks past the ring on every side. Each
 * magic ore block found must lie in the ring's shell: between its inner fraction and its full
 * radius across, and within its height above or below. At least one ore must be found, and the
 * cave's centre must still be air.
 */
package com.pelvanor.tempest.world.gen.ore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.art.MagicOre;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The magic ore ring, placed as a feature around a cave, turns the rock of its shell into magic ore. */
class MagicOreRingTest {
    @Test
    void aPlacedRingTurnsTheCavesRockShellIntoMagicOre() {
        ServerLevel level = Game.get().server().overworld();
        BlockPos centre = new BlockPos(24000, 30, 24000);
        int cave = 4;
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-cave, -2, -cave), centre.offset(cave, 2, cave))) {
            // Only blocks with a squared distance of 16 or less are cleared, within y -2 to 2:
            // (4,0,0) at 16 is carved, (4,1,0) at 17 is not.
            if (p.distSqr(centre) <= cave * cave) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        MagicOreRingFeature ring = MagicOreRingFeature.ofRadius(8);

        // Seed 7 makes the placement the same on every run.
        assertTrue(ring.place(level, level.getChunkSource().getGenerator(), RandomSource.create(7L), centre));

        int ore = 0;
        // For radius 8, reach is 9, and the scan adds 3 more, so ore lying just outside the shell
        // would still be found and fail the check.
        int reach = ring.radius() + 1;
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-reach - 3, -ring.height() - 3, -reach - 3),
                centre.offset(reach + 3, ring.height() + 3, reach + 3))) {
            if (!level.getBlockState(p).is(MagicOre.MAGIC_ORE)) continue;
            ore++;
            // Horizontal distance as a fraction of the radius: an ore block at dx 6, dz 0 gives
            // 0.75, which must be at least inner and at most 1.
            double hd = Math.hypot(p.getX() - centre.getX(), p.getZ() - centre.getZ()) / ring.radius();
            assertTrue(hd >= ring.inner() && hd <= 1 && Math.abs(p.getY() - centre.getY()) < ring.height(), "ore outside the shell at " + p);
        }
        assertTrue(ore > 0);
        assertEquals(Blocks.AIR, level.getBlockState(centre).getBlock(), "the cave itself stays open");
    }
}
