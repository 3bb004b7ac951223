/*
 * Checks the world map screen against the server's waypoint memory. Before each test, every
 * waypoint is removed, starting from the last index so the indexes still to come stay valid. The
 * player is then snapped to (40.5, 65, −20.5). Tests open the map with its key. They use screenOf
 * to turn world X/Z into screen coordinates, and then click, drag, zoom or recentre. Waypoints are
 * read back both from the server (MapMemory) and from the client's copy (MapMarks).
 */
package com.pelvanor.tempest.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.world.map.MapMemory;
import java.util.List;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C6: the map key opens the world map, a right-click there sets a waypoint, and the key closes it. */
class MapClientTest {

    @BeforeEach
    void noWaypoints() {
        Client.as("human");
        ServerPlayer p = Client.player();
        for (int i = MapMemory.waypoints(p).size() - 1; i >= 0; i--) MapClient.removeWaypoint(i);
        p.snapTo(40.5, 65, -20.5, 0f, 0f);
        Game.tick(2);
    }

    @AfterEach
    void close() {
        Client.closeScreen();
    }

    @Test
    void theKeyOpensTheMapARightClickMarksTheSpotAndTheKeyCloses() {
        Game.type("key key.pelvanor_tempest.world_map", 3);
        WorldMapScreen map = assertInstanceOf(WorldMapScreen.class, Client.mc().gui.screen());
        assertFalse(map.isPauseScreen());

        // The view opens on the player: the point under the player is the player's block.
        double[] here = map.screenOf(40.5, -20.5);
        // Clicks with button 1 on the player's spot. The stored mark takes the player's block:
        // floor(40.5) = 40, Y 65, and floor(−20.5) = −21.
        Game.type("click " + here[0] + " " + here[1] + " 1", 3);
        List<MapMemory.Mark> marks = MapMemory.waypoints(Client.player());
        assertEquals(1, marks.size(), marks::toString);
        assertEquals(40, marks.getFirst().x());
        assertEquals(65, marks.getFirst().y());
        assertEquals(-21, marks.getFirst().z());
        // The client's list must match the server's, which shows the change was sent back.
        assertEquals(marks, MapMarks.waypoints(), "sent back to the client");

        Game.type("key key.pelvanor_tempest.world_map", 1);
        assertNull(Client.mc().gui.screen());
    }

    @Test
    void theKeyUnderAnotherScreenOpensNoMap() {
        // The species screen is opened first, so the map key below must not replace it.
        Game.type("key key.pelvanor_tempest.species", 1);
        Game.type("key key.pelvanor_tempest.world_map", 1);
        assertFalse(Client.mc().gui.screen() instanceof WorldMapScreen);
    }

    @Test
    void periodZoomsInAndCommaCentresOnThePlayerAgain() throws InterruptedException {
        Game.type("key key.pelvanor_tempest.world_map", 1);
        WorldMapScreen map = assertInstanceOf(WorldMapScreen.class, Client.mc().gui.screen());
        double zoom = map.zoom();
        Game.type("key 46", 0); // '.'
        for (int i = 0; i < 12; i++) { // the zoom eases in over a few frames
            Thread.sleep(60);
            Game.tick(1);
        }
        // Zoom is read again only after the easing frames, and it must be exactly double.
        assertEquals(zoom * 2, map.zoom(), 1e-9);

        double[] centre = map.screenOf(40.5, -20.5);
        map.mouseClicked(new MouseButtonEvent(centre[0], centre[1], 0), false);
        map.mouseDragged(new MouseButtonEvent(centre[0] + 30, centre[1], 0), 30, 0);
        map.mouseReleased(new MouseButtonEvent(centre[0] + 30, centre[1], 0));
        // Dragging 30 pixels right moves the view centre west by 30/zoom blocks. At zoom 2 that is
        // 15 blocks, leaving 25.5.
        assertEquals(40.5 - 30 / map.zoom(), map.view()[0], 1e-6);
        Game.type("key 44", 0); // ','
        assertEquals(40.5, map.view()[0], 1e-6);
        assertEquals(-20.5, map.view()[1], 1e-6);
    }

    @Test
    void aLeftDragMovesTheMapEvenLevelWithAWaypointRowOfThePanel() {
        MapClient.addWaypoint("Camp", 40, 65, -21);
        Game.type("key key.pelvanor_tempest.world_map", 3);
        WorldMapScreen map = assertInstanceOf(WorldMapScreen.class, Client.mc().gui.screen());
        // A 400-pixel-tall window gives the side panel room to list the Camp waypoint beside the
        // map.
        map.init(427, 400); // a window tall enough for the panel's waypoint list
        int[] area = map.mapArea();
        double x = (area[0] + area[2]) / 2.0;
        // Tries every other row of the map area, flipping dx between +10 and −10. Each drag must
        // move the view by exactly dx/zoom, including rows level with a waypoint row of the panel.
        for (int y = area[1] + 1, dx = 10; y < area[3]; y += 2, dx = -dx) {
            double before = map.view()[0];
            map.mouseClicked(new MouseButtonEvent(x, y, 0), false);
            map.mouseDragged(new MouseButtonEvent(x + dx, y, 0), dx, 0);
            map.mouseReleased(new MouseButtonEvent(x + dx, y, 0));
            assertEquals(before - dx / map.zoom(), map.view()[0], 1e-6, "at y " + y);
        }
    }
}
