package com.pelvanor.tempest.client.map;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.world.map.MapMemory;
import com.pelvanor.tempest.world.map.MapPlaces;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * World map: landmarks sent by the server, the terrain read from loaded
 * chunks, and the player's waypoints and death point.
 *
 * <p>Landmarks are asked for from the server ({@link MapPlaces}) on join, on
 * each level change and whenever the map is opened.
 */
public final class MapClient {

    /** Key that opens the world map. */
    public static final KeyMapping KEY = new KeyMapping("key.pelvanor_tempest.world_map", InputConstants.Type.KEYSYM,
            InputConstants.KEY_M, SlimeClient.CATEGORY);

    /**
     * Always replaced wholesale by an immutable list and never changed in place, so readers may
     * keep the reference.
     */
    private static List<Shown> places = List.of();

    /**
     * Re-sync cadence: after a level change the client asks for landmarks up
     * to five times, 50 ticks apart, until a reply arrives.
     */
    static final int RETRIES = 5;
    static final int RETRY_TICKS = 50;

    private static long ticks;
    private static long nextRetry;
    private static int retries;
    private static @Nullable Object lastLevel;

    /** Counts landmark syncs received, so an open screen can tell when to redraw. */
    public static int placesReceived;

    private MapClient() {
    }

    /** A landmark as a pointer will show it. */
    public record Shown(String kind, Component label, int x, int z) {
    }

    public static void register() {
        KeyMappingHelper.registerKeyMapping(KEY);
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, PelvanorTempest.id("minimap"),
                Minimap::extract);

        ClientChunkEvents.CHUNK_LOAD.register(ChunkColours::loaded);

        // Pump the chunk reader, retry the landmark request and handle the map key.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            ticks++;
            // Runs before the chunk reader, so a level change clears the landmarks and arms the
            // retries in the same tick.
            levelChange(mc);
            ChunkColours.tick(mc);
            // Drain every queued press so none fires on a later tick.
            while (KEY.consumeClick()) {
                // Only open with no other screen up and a player in the world.
                if (mc.gui.screen() == null && mc.player != null) {
                    open(mc);
                }
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(MapPlaces.PlacesS2C.TYPE, (payload, ctx) -> {
            List<Shown> out = new ArrayList<>();
            for (MapPlaces.Place p : payload.places()) {
                // An empty arg gives a plain translation. Otherwise the arg is translated too and
                // passed in as the argument.
                Component label = p.arg().isEmpty()
                        ? Component.translatable(p.name())
                        : Component.translatable(p.name(), Component.translatable(p.arg()));
                out.add(new Shown(p.kind(), label, p.x(), p.z()));
            }
            places = List.copyOf(out);
            placesReceived++;
            // A reply arrived, so stop retrying.
            retries = 0;
        });

        // Waypoints and the death mark; the panel and the minimap both read
        // what this holds.
        ClientPlayNetworking.registerGlobalReceiver(MapMemory.MarksS2C.TYPE, (payload, ctx) -> MapMarks.received(payload));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> requestPlaces());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            MapMarks.leave();
            // Learnt chunks belong to the connection they were read on.
            ChunkColours.reset(null);
            places = List.of();
        });
    }

    public static long ticks() {
        return ticks;
    }

    private static void levelChange(Minecraft mc) {
        // Compared by reference: any new level object counts as a change.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            // Landmarks of the previous level do not belong in this one.
            places = List.of();
            if (mc.level != null) {
                retries = RETRIES;
                // nextRetry = ticks sends the first request this same tick. The rest follow 50
                // ticks apart, so at most at t, t+50, … t+200.
                nextRetry = ticks;
            }
        }
        // With no player the retries wait and are not used up.
        if (retries > 0 && ticks >= nextRetry && mc.player != null) {
            requestPlaces();
            retries--;
            nextRetry = ticks + RETRY_TICKS;
        }
    }

    /** Open the panel; it shows whatever is to hand, and the reply redraws it. */
    public static void open(Minecraft mc) {
        requestPlaces();
        mc.gui.setScreen(new WorldMapScreen());
    }

    /** Ask the server for the current landmark list. */
    public static void requestPlaces() {
        if (ClientPlayNetworking.canSend(MapPlaces.RequestC2S.TYPE)) {
            ClientPlayNetworking.send(MapPlaces.RequestC2S.INSTANCE);
        }
    }

    /** Ask the server to add a waypoint at the given position. */
    public static void addWaypoint(String name, int x, int y, int z) {
        if (ClientPlayNetworking.canSend(MapMemory.WaypointC2S.TYPE)) {
            // Adding sends index -1. Removal below sends the index with an empty name and zero
            // position.
            ClientPlayNetworking.send(new MapMemory.WaypointC2S(-1, name, x, y, z));
        }
    }

    public static void removeWaypoint(int index) {
        if (ClientPlayNetworking.canSend(MapMemory.WaypointC2S.TYPE)) {
            ClientPlayNetworking.send(new MapMemory.WaypointC2S(index, "", 0, 0, 0));
        }
    }

    /**
     * The player's waypoints (named by their index in the full list) and the
     * death point, keeping only those {@link MapMarks#here} accepts.
     */
    public static List<Shown> marks() {
        List<Shown> out = new ArrayList<>();
        List<MapMemory.Mark> all = MapMarks.waypoints();
        for (int i = 0; i < all.size(); i++) {
            MapMemory.Mark m = all.get(i);
            if (MapMarks.here(m)) {
                // The index comes from the full list, so a default name keeps its number even when
                // earlier waypoints are filtered out.
                out.add(new Shown("waypoint", waypointName(m, i), m.x(), m.z()));
            }
        }
        MapMarks.death().filter(MapMarks::here).ifPresent(d -> out.add(new Shown("death_point",
                Component.translatable("map.pelvanor_tempest.death_point"), d.x(), d.z())));
        return out;
    }

    public static Component waypointName(MapMemory.Mark m, int index) {
        return m.name().isBlank()
                ? Component.translatable("map.pelvanor_tempest.waypoint.name", index + 1)
                : Component.literal(m.name());
    }

    public static List<Shown> places() {
        return places;
    }
}
