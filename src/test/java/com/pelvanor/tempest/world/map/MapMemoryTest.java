package com.pelvanor.tempest.world.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.map.MapClient;
import com.pelvanor.tempest.client.map.MapMarks;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J23: waypoints set and dropped from the map screen are kept by the server and sent back; a death is marked. */
class MapMemoryTest {

    static ServerPlayer player() {
        return Game.get().server().getPlayerList().getPlayers().getFirst();
    }

    @BeforeEach
    void noWaypoints() {
        ServerPlayer p = player();
        MapMemory.of(p.level().getServer()).player(p.getUUID()).waypoints.clear();
    }

    @Test
    void aWaypointIsKeptThenDropped() {
        MapClient.addWaypoint("  Home ", 10, 64, -20);
        MapClient.addWaypoint("", 5, 70, 5);
        Game.tick(3);
        ServerPlayer p = player();
        List<MapMemory.Mark> marks = MapMemory.waypoints(p);
        assertEquals(List.of(new MapMemory.Mark("Home", "minecraft:overworld", 10, 64, -20),
                new MapMemory.Mark("", "minecraft:overworld", 5, 70, 5)), marks);
        assertEquals(marks, MapMarks.waypoints());

        MapClient.removeWaypoint(0);
        MapClient.removeWaypoint(5);
        Game.tick(3);
        assertEquals(List.of(new MapMemory.Mark("", "minecraft:overworld", 5, 70, 5)), MapMemory.waypoints(p));
    }

    @Test
    void noMoreThanThirtyTwoWaypointsAreKept() {
        for (int i = 0; i < MapMemory.MAX_WAYPOINTS + 3; i++) MapClient.addWaypoint("w" + i, i, 64, 0);
        Game.tick(3);
        assertEquals(MapMemory.MAX_WAYPOINTS, MapMemory.waypoints(player()).size());
    }

    @Test
    void aDeathIsMarkedWhereItHappened() {
        MinecraftServer server = Game.get().server();
        ServerPlayer p = server.addPlayer(new GameProfile(UUID.nameUUIDFromBytes("Marked".getBytes()), "Marked"));
        server.playerReady(p);
        p.snapTo(30.5, 65, -12.5, 0f, 0f);
        AtomicReference<ServerPlayer> back = new AtomicReference<>();
        server.execute(() -> {
            p.hurtServer(p.level(), p.level().damageSources().generic(), 10_000f);
            back.set(server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED));
        });
        Game.tick(1);
        try {
            assertEquals(Optional.of(new MapMemory.Mark("", "minecraft:overworld", 30, 65, -13)), MapMemory.death(back.get()));
        } finally {
            server.disconnectPlayer(back.get());
        }
    }
}
