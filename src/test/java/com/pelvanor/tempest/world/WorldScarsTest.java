/*
 * Tests world scars by snapshotting the 9x9x9 box of block states around a centre and calling
 * WorldScars.carve there with the CRATER style and 3. It then counts how many states now differ
 * from the snapshot. Each test uses its own centre at (±60, 64, ±60). cleanUp sets
 * world_destruction back to temporary and heals anything still remembered, so a failing test
 * leaves no scar or changed setting behind.
 */
package com.pelvanor.tempest.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /worldscars status and heal, and the world_destruction rule over a blast's scar. */
class WorldScarsTest {
    private static ServerLevel level() {
        return Game.get().server().overworld();
    }

    /** The blocks of a 9x9x9 box around {@code c}. */
    private static List<BlockState> around(BlockPos c) {
        List<BlockState> out = new ArrayList<>();
        // betweenClosed walks the box in a fixed order, so index i in two snapshots names the same
        // position. It reuses one mutable position, which is why a kept position needs
        // immutable().
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -4, -4), c.offset(4, 4, 4))) out.add(level().getBlockState(p));
        return out;
    }

    /** How many blocks of the box around {@code c} differ from {@code before}. */
    private static long scarred(BlockPos c, List<BlockState> before) {
        List<BlockState> now = around(c);
        long n = 0;
        // Block states are shared instances, so a reference comparison is enough to spot a changed
        // block.
        for (int i = 0; i < now.size(); i++) if (now.get(i) != before.get(i)) n++;
        return n;
    }

    @AfterEach
    void cleanUp() {
        Game.type("/tempest settings world_destruction temporary", 1);
        if (WorldScars.remembered(level()) > 0) Game.type("/worldscars heal", 150);
    }

    @Test
    void aScarIsRememberedAndHealedOnCommand() {
        BlockPos c = new BlockPos(60, 64, 60);
        List<BlockState> before = around(c);
        WorldScars.carve(level(), Vec3.atCenterOf(c), 3, WorldScars.Style.CRATER, null);
        // Twenty ticks let the carve land. At least one block must differ, and the level must
        // remember at least one scar.
        Game.tick(20);
        assertTrue(scarred(c, before) > 0);
        assertTrue(WorldScars.remembered(level()) > 0);

        // After the heal, no scar is remembered and every block in the box equals its snapshot.
        Game.type("/worldscars heal", 150);
        assertEquals(0, WorldScars.remembered(level()));
        assertEquals(0, scarred(c, before));
    }

    @Test
    void withNoHealDelayAScarHealsByItself() {
        BlockPos c = new BlockPos(-60, 64, -60);
        List<BlockState> before = around(c);
        // A heal delay of 0 minutes makes scars heal on their own within the 400 ticks given
        // below. finally sets the delay back to 5.
        Game.type("/tempest settings world_scars_heal_minutes 0", 1);
        try {
            WorldScars.carve(level(), Vec3.atCenterOf(c), 3, WorldScars.Style.CRATER, null);
            Game.tick(20);
            assertTrue(scarred(c, before) > 0);
            Game.tick(400);
            assertEquals(0, scarred(c, before));
        } finally {
            Game.type("/tempest settings world_scars_heal_minutes 5", 1);
        }
    }

    @Test
    void aMinedScarBlockDropsNothingAndStillHeals() {
        BlockPos c = new BlockPos(60, 64, -60);
        List<BlockState> before = around(c);
        WorldScars.carve(level(), Vec3.atCenterOf(c), 3, WorldScars.Style.CRATER, null);
        Game.tick(20);
        BlockPos scar = null;
        int i = 0;
        // Finds the first position that changed and is not air, which is a block the carve placed
        // rather than removed.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -4, -4), c.offset(4, 4, 4))) {
            BlockState now = level().getBlockState(p);
            if (scar == null && !now.isAir() && now != before.get(i)) scar = p.immutable();
            i++;
        }
        assertNotNull(scar);

        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        // This fires Fabric's before-break event directly, with a null block entity. A false
        // return cancels the normal break, yet the position must be air afterwards, so the handler
        // has cleared the block itself. The heal must still restore the whole box.
        boolean breaks = PlayerBlockBreakEvents.BEFORE.invoker()
                .beforeBlockBreak(level(), player, scar, level().getBlockState(scar), null);
        assertFalse(breaks);
        assertTrue(level().getBlockState(scar).isAir());

        Game.type("/worldscars heal", 150);
        assertEquals(0, scarred(c, before));
    }

    @Test
    void offCarvesNothingAndPermanentRemembersNothing() {
        BlockPos c = new BlockPos(-60, 64, 60);
        List<BlockState> before = around(c);
        // With destruction off, carve changes nothing. With it set to permanent, carve changes
        // blocks but remembers no scar, so nothing will heal them.
        Game.type("/tempest settings world_destruction off", 1);
        WorldScars.carve(level(), Vec3.atCenterOf(c), 3, WorldScars.Style.CRATER, null);
        Game.tick(20);
        assertEquals(0, scarred(c, before));

        Game.type("/tempest settings world_destruction permanent", 1);
        WorldScars.carve(level(), Vec3.atCenterOf(c), 3, WorldScars.Style.CRATER, null);
        Game.tick(20);
        assertTrue(scarred(c, before) > 0);
        assertEquals(0, WorldScars.remembered(level()));
    }
}
