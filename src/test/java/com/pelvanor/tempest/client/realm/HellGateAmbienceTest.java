/*
 * Checks the client's Hell Gate scan. A Hell Gate Altar is placed 40 blocks east and 8 up from the
 * player. After the scan ticks, it must be counted as one gate that is not yet open, with its
 * ambience effect running. Placing a Hell Gate portal block where the gate shape expects one makes
 * it count as open. Restoring both blocks must leave the scan with no gates at all.
 * HellGateAmbience.counts() is read as {gates, open gates}.
 */
package com.pelvanor.tempest.client.realm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.HellGateBlocks;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.world.realm.daemon.HellGateShape;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** C19: a Hell Gate's Altar within range is found by the scan, open once its portal stands, and forgotten once gone. */
class HellGateAmbienceTest {
    @Test
    void anAltarInRangeMarksAGateThatIsOpenOnlyWhileItsPortalStands() {
        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        ServerLevel level = player.level();
        BlockPos altar = player.blockPosition().offset(40, 8, 0);
        var altarWas = level.getBlockState(altar);
        level.setBlock(altar, HellGateBlocks.HELL_GATE_ALTAR.defaultBlockState(), 3);
        // The Altar faces north: its Gate's base lies back along that facing and across the portal.
        Direction facing = Direction.NORTH;
        // Starts at the Altar and applies the probe's Altar offset in reverse: back along the
        // facing, across along its counter-clockwise side, then down. This finds the gate's base.
        BlockPos base = altar.relative(facing, -HellGateShape.PROBE_ALTAR[2])
                .relative(facing.getCounterClockWise(), -HellGateShape.PROBE_ALTAR[0]).below(HellGateShape.PROBE_ALTAR[1]);
        // The portal cell is the probe's portal offset, mapped from the base along the axis across
        // the gate.
        BlockPos portal = HellGateShape.world(base, facing.getCounterClockWise().getAxis(), HellGateShape.PROBE_PORTAL);
        var portalWas = level.getBlockState(portal);
        try {
            // After 21 ticks a scan has run. It must find one gate with no portal, so none are
            // open.
            Game.tick(21);
            assertArrayEquals(new int[] {1, 0}, HellGateAmbience.counts());
            assertTrue(VfxClient.age("HellGateAmbience$Ambience") >= 0, VfxClient::describe);

            level.setBlock(portal, DaemonRealmBlocks.HELL_GATE_PORTAL.defaultBlockState(), 3);
            Game.tick(20);
            // With the portal block in place, the next scan counts the same gate as open.
            assertArrayEquals(new int[] {1, 1}, HellGateAmbience.counts());
        } finally {
            // Restores both blocks before the last check, even when an assertion fails.
            level.setBlock(altar, altarWas, 3);
            level.setBlock(portal, portalWas, 3);
        }
        Game.tick(20);
        // Twenty ticks after both blocks are removed, the scan has forgotten the gate.
        assertArrayEquals(new int[] {0, 0}, HellGateAmbience.counts());
    }
}
