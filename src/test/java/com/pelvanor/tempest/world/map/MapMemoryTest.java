/*
 * Drives the world map screen and MapClient from the client side, then reads the server's
 * MapMemory. The checks cover waypoints that are stored, trimmed, capped and sent back, waypoints
 * that are removed, and the spot where the player died. Before each test the player gets a
 * species, any open screen is closed and the stored waypoints are cleared. Every test therefore
 * starts from an empty list.
 */
package com.pelvanor.tempest.world.map;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.map.MapClient;
import com.pelvanor.tempest.client.map.MapMarks;
import com.pelvanor.tempest.client.map.WorldMapScreen;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import java.util.List;
import java.util.Optional;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Waypoints set and dropped from the map screen are kept by the server and sent back; a death is marked. */
class MapMemoryTest {

    @BeforeEach
    void noWaypoints() {
        // A player with a species, so no picker comes up over the map.
        if (Reincarnation.species(player()) == null) Reincarnation.reincarnate(player(), Species.HUMAN);
        // One tick runs before the open screen is read; whatever screen is shown is then closed,
        // so keys and clicks reach the game.
        Game.tick(1);
        var screen = Game.get().client().gui.screen();
        if (screen != null) screen.onClose();
        ServerPlayer p = player();
        // The list is cleared on the server's own record, because the tests share one player.
        MapMemory.of(p.level().getServer()).player(p.getUUID()).waypoints.clear();
    }

    @Test
    void aWaypointSetOnTheMapIsKeptThenDropped() {
        ServerPlayer p = player();
        // A waypoint clicked on the map takes the player's y, so the first mark is expected at y
        // 65.
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        Game.type("key key.pelvanor_tempest.world_map", 2);
        WorldMapScreen map = assertInstanceOf(WorldMapScreen.class, Game.get().client().gui.screen());
        // screenOf turns world 10.5, -19.5 into screen coordinates; the mark is kept at block 10,
        // -20, the floor of each value.
        double[] at = map.screenOf(10.5, -19.5);
        Game.type("click " + at[0] + " " + at[1] + " 1", 0);
        // The name "  Home " is stored trimmed, as "Home".
        MapClient.addWaypoint("  Home ", 5, 70, 5);
        Game.tick(3);
        map.onClose();

        List<MapMemory.Mark> marks = MapMemory.waypoints(p);
        assertEquals(2, marks.size(), marks::toString);
        assertEquals(List.of(10, 65, -20), List.of(marks.get(0).x(), marks.get(0).y(), marks.get(0).z()));
        assertEquals(new MapMemory.Mark("Home", "minecraft:overworld", 5, 70, 5), marks.get(1));
        // The client's copy, sent back by the server, must equal the server's own list.
        assertEquals(marks, MapMarks.waypoints());

        MapClient.removeWaypoint(0); // the row's cross
        // Index 5 names no row once the first is gone, and the final check shows that nothing more
        // was removed.
        MapClient.removeWaypoint(5);
        Game.tick(3);
        assertEquals(List.of(marks.get(1)), MapMemory.waypoints(p));
    }

    @Test
    void noMoreThanThirtyTwoWaypointsAreKept() {
        // Adds three more than the cap; the server keeps only MAX_WAYPOINTS of them.
        for (int i = 0; i < MapMemory.MAX_WAYPOINTS + 3; i++) MapClient.addWaypoint("w" + i, i, 64, 0);
        Game.tick(3);
        assertEquals(MapMemory.MAX_WAYPOINTS, MapMemory.waypoints(player()).size());
    }

    @Test
    void aDeathIsMarkedWhereItHappened() {
        Game.type("/tp @s 30.5 65 -12.5", 1);
        Game.type("/kill @s", 2);
        Game.type("respawn", 2);
        // A death at 30.5, 65, -12.5 is kept as block 30, 65, -13, with an empty name.
        assertEquals(Optional.of(new MapMemory.Mark("", "minecraft:overworld", 30, 65, -13)), MapMemory.death(player()));
    }
}
