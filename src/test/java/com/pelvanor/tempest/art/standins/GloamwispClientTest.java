/*
 * Checks that a 5 by 5 patch of gloamwisp bushes spawns no client motes at noon under open sky,
 * but does once a stone roof covers it. The test reads the client's static spawn counter before
 * and after twenty ticks. Every block it overwrites is saved in a map with its first prior state.
 * After each test, those states and the overworld day time are put back.
 */
package com.pelvanor.tempest.art.standins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.vfx.VfxClient;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C19: gloamwisp bushes in the dark around the player give off fireflies; under the open sky by day they stay dark. */
class GloamwispClientTest {
    /**
     * Holds each overwritten position with its state from before the test, so restore() can put
     * every block back.
     */
    private final Map<BlockPos, BlockState> was = new HashMap<>();
    /**
     * Read when the instance is built; JUnit builds one instance per test method by default, so
     * each test restores its own starting time.
     */
    private final long time = Game.get().server().overworld().getDayTime();

    private static ServerLevel level() {
        return Game.get().server().getPlayerList().getPlayers().getFirst().level();
    }

    /** A 5 by 5 layer of {@code block} centred on {@code centre}. */
    private void layer(BlockPos centre, Block block) {
        // dx and dz each run from -2 to 2, giving 25 positions around the centre.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos p = centre.offset(dx, 0, dz);
                // putIfAbsent keeps the earliest state, so laying a position twice still restores
                // what the world had first.
                was.putIfAbsent(p, level().getBlockState(p));
                level().setBlock(p, block.defaultBlockState(), 3);
            }
        }
    }

    @AfterEach
    void restore() {
        was.forEach((p, s) -> level().setBlock(p, s, 3));
        Game.get().server().overworld().setDayTime(time);
    }

    @Test
    void bushesUnderARoofGiveOffFirefliesAndUnderTheDaySkyNone() {
        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        // 6000 is noon, so the patch under open sky is in daylight.
        Game.get().server().overworld().setDayTime(6000);
        BlockPos open = player.blockPosition().offset(0, 0, 4);
        layer(open, StandInPlants.GLOAMWISP_BUSH);
        // Baseline of the static counter, so spawns from earlier tests don't count.
        int before = GloamwispClient.spawned;
        Game.tick(20);
        assertEquals(before, GloamwispClient.spawned, "under the day sky");

        // The roof is the same 5 by 5 area one block above the bushes, which shades every bush.
        layer(open.above(), Blocks.STONE);
        Game.tick(20);
        assertTrue(GloamwispClient.spawned > before, "under a roof");
        // The supplier form means VfxClient::describe is only built into the message when the age
        // check fails.
        assertTrue(VfxClient.age("GloamwispClient$Mote") >= 0, VfxClient::describe);
    }
}
