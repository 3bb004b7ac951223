/*
 * Exercises /tempest startpoint: sending the player to a race's start and remembering the landing,
 * the where form that only reports, and the messages for an unknown race or option. After each
 * test the player is put back at 0.5, 65, 0.5 and the remembered start is removed, so each test
 * begins with no START attached.
 */
package com.pelvanor.tempest.world.start;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /tempest startpoint, where a race begins and the landing there. */
class StartPointsTest {

    @AfterEach
    void home() {
        player().teleportTo(0.5, 65, 0.5);
        player().removeAttached(StartPoints.START);
    }

    @Test
    void startPointSendsThePlayerThereAndRemembersTheSpot() {
        // The ground is searched off the server thread; the landing follows within a few ticks of it.
        // The shipped goblin start is 10, 10 km out: 66, 66 blocks at the canon scale 1:150.
        List<String> sent = new ArrayList<>(Game.type("/tempest startpoint goblin", 1));
        // The deadline is 10 seconds of wall time in nanoseconds; the loop ticks one at a time and
        // keeps every message until START is set, because the off-thread search has no fixed tick
        // count.
        long end = System.nanoTime() + 10_000_000_000L;
        while (player().getAttached(StartPoints.START) == null && System.nanoTime() < end) sent.addAll(Game.tick(1));
        BlockPos at = player().blockPosition();
        // A landing up to 4 blocks off 66 in X or in Z still passes.
        assertTrue(Math.abs(at.getX() - 66) <= 4 && Math.abs(at.getZ() - 66) <= 4, at::toString);
        // START must hold the exact block the player landed on.
        assertEquals(at, player().getAttached(StartPoints.START));
        assertTrue(sent.contains("You wake near goblin."), sent::toString);
    }

    @Test
    void whereReportsTheTargetOfTheChosenOptionWithoutMoving() {
        BlockPos before = player().blockPosition();
        // Map 30, -15 km at 1:150 gives blocks 30000/150 = 200 and -15000/150 = -100, as the
        // expected line shows.
        List<String> sent = Game.type("/tempest startpoint t1_test where", 1);
        assertTrue(sent.contains("t1_test: near Test Glade, map 30, -15 km -> blocks 200, -100"
                + " (not a Tempest world: canon scale 1:150), radius 16, option glade of [glade, ford]"), sent::toString);
        // The where form must leave the player's position unchanged.
        assertEquals(before, player().blockPosition());
    }

    @Test
    void anUnknownRaceOrOptionHasNoStart() {
        List<String> sent = Game.type("/tempest startpoint t1_nobody where", 1);
        assertTrue(sent.contains("No start point for t1_nobody"), sent::toString);
        // t1_test exists with the options glade and ford, so lake gets the no-option message.
        sent = Game.type("/tempest startpoint t1_test lake", 1);
        assertTrue(sent.contains("t1_test has no option lake"), sent::toString);
    }
}
