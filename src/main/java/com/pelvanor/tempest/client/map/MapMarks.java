package com.pelvanor.tempest.client.map;

import com.pelvanor.tempest.world.map.MapMemory;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;

// The map's marks as the server last sent them: the waypoints and the last death spot.
public final class MapMarks {
    private MapMarks() {
    }

    private static List<MapMemory.Mark> waypoints = List.of();
    private static Optional<MapMemory.Mark> death = Optional.empty();
    // Bumped on every change, so readers can tell when the marks changed.
    public static int marksRevision;

    /**
     * Both marks are replaced wholesale. List.copyOf keeps later changes to the message's list
     * out.
     */
    static void received(MapMemory.MarksS2C msg) {
        waypoints = List.copyOf(msg.waypoints());
        death = msg.death();
        marksRevision++;
    }

    public static List<MapMemory.Mark> waypoints() {
        return waypoints;
    }

    public static Optional<MapMemory.Mark> death() {
        return death;
    }

    /** Is the mark on the world we are standing on? */
    public static boolean here(MapMemory.Mark m) {
        var mc = Minecraft.getInstance();
        // Returns false while no level is loaded.
        return mc.level != null && mc.level.dimension().identifier().toString().equals(m.dimension());
    }

    /**
     * The revision is bumped here too, so readers holding marks from the old world drop them.
     */
    static void leave() {
        MapMarks.waypoints = List.of();
        MapMarks.death = Optional.empty();
        marksRevision++;
    }
}
