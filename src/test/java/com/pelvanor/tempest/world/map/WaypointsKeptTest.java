package com.pelvanor.tempest.world.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.client.map.WorldMapScreen;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Waypoints are kept in the world's save, so a world started again on the same game folder still has them. */
class WaypointsKeptTest {

    @Test
    void aWaypointSetOnTheMapIsThereAfterQuitAndAStartOnTheSameFolder() {
        Client.as("human"); // so no picker comes up over the map
        ServerPlayer p = Client.player();
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        Game.type("key key.pelvanor_tempest.world_map", 2);
        WorldMapScreen map = assertInstanceOf(WorldMapScreen.class, Game.get().client().gui.screen());
        double[] at = map.screenOf(10.5, -19.5);
        Game.type("click " + at[0] + " " + at[1] + " 1", 3);
        Game.type("quit", 0);

        // The world again on the same folder, as the start makes it; the mods stay loaded (one boot per JVM).
        MinecraftServer again = new MinecraftServer(FabricLoader.getInstance().getGameDir(), "world", 0L);
        again.start();
        ServerPlayer back = again.addPlayer(p.getGameProfile());
        again.playerReady(back);
        List<MapMemory.Mark> marks = MapMemory.waypoints(back);
        assertEquals(1, marks.size(), marks::toString);
        assertEquals(List.of(10, 65, -20), List.of(marks.get(0).x(), marks.get(0).y(), marks.get(0).z()));
        again.stop();
    }
}
