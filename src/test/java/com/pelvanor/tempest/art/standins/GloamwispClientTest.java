package com.pelvanor.tempest.art.standins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.vfx.VfxClient;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** C19: gloamwisp bushes in the dark around the player give off fireflies; in full daylight they stay dark. */
class GloamwispClientTest {
    private static void patch(ServerLevel level, BlockPos centre, Block block) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) level.setBlock(centre.offset(dx, 0, dz), block.defaultBlockState(), 3);
        }
    }

    @Test
    void bushesInTheDarkGiveOffFirefliesAndInDaylightNone() {
        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        ServerLevel level = player.level();
        BlockPos lit = player.blockPosition().offset(0, 0, 3);
        patch(level, lit, StandInPlants.GLOAMWISP_BUSH);
        int before = GloamwispClient.spawned;
        try {
            Game.tick(20);
            assertEquals(before, GloamwispClient.spawned, "daylight");
        } finally {
            patch(level, lit, Blocks.AIR);
        }

        BlockPos dark = player.blockPosition().below(3);
        patch(level, dark, StandInPlants.GLOAMWISP_BUSH);
        try {
            Game.tick(20);
            assertTrue(GloamwispClient.spawned > before, "in the dark");
            assertTrue(VfxClient.age("GloamwispClient$Mote") >= 0, VfxClient::describe);
        } finally {
            patch(level, dark, Blocks.STONE);
        }
    }
}
