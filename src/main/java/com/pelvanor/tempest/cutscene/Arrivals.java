package com.pelvanor.tempest.cutscene;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.build.PlacedSettlements;
import com.pelvanor.tempest.world.build.SettlementLayout;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Arrival cutscenes: the first time a player walks into a placed settlement, the cutscene
 * bound to its layout plays, once.
 *
 * <p>The cutscene is staged on the settlement itself: its centre on the ground, its radius, and
 * the named places of its layout are handed to the script. A modder's village gets one by
 * binding its own cutscene to its layout ({@link #arrival}).
 */
public final class Arrivals {
    private Arrivals() {}

    /** Layout id → the cutscene that opens it on first entry. */
    private static final Map<String, Identifier> ARRIVALS = new HashMap<>();

    /** How far from a settlement's centre the player may be for it to count as theirs. */
    private static final double ANCHOR_RANGE = 128.0;

    /**
     * Binds the built-in goblin village arrival and hooks the entry check onto the end of every
     * server tick.
     */
    static void register() {
        arrival("goblin_village", PelvanorTempest.id("goblin_village_arrival"));

        ServerTickEvents.END_SERVER_TICK.register(Arrivals::tick);
    }

    /** Bind an arrival cutscene to a village layout — for a modder's village of their own. */
    public static void arrival(String layout, Identifier cutscene) {
        // One cutscene per layout: binding the same layout again replaces its earlier cutscene.
        ARRIVALS.put(layout, cutscene);
    }

    /** A village as the camera sees it: the middle of it on the ground, its size, and what stands in it. */
    public record Site(Vec3 centre, float yaw, JsonObject extras) {}

    /** The site of the nearest village within range that has this arrival cutscene, or null if none. */
    static @Nullable Site site(ServerPlayer player, Identifier cutscene) {
        ServerLevel level = player.level();
        PlacedSettlements.Entry best = null;
        // Distances stay squared, so no square root is taken. Only entries strictly closer than
        // 128 blocks count: 100 blocks gives 10000, which is under 16384.
        double bestD = ANCHOR_RANGE * ANCHOR_RANGE;
        for (PlacedSettlements.Entry e : PlacedSettlements.of(level).entries()) {
            // Called on the cutscene so that a layout with no binding, which maps to null, is
            // simply skipped.
            if (!cutscene.equals(ARRIVALS.get(e.layout()))) continue;
            double d = e.area().getCenter().distSqr(player.blockPosition());
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best == null ? null : site(level, best);
    }

    /** The site of a village: its centre, plus its radius and named spots as script extras. */
    static Site site(ServerLevel level, PlacedSettlements.Entry e) {
        BoundingBox box = e.area();
        JsonObject extras = new JsonObject();
        // The area's half-width, unless the layout gives its own radius.
        extras.addProperty("_radius", (box.maxX() - box.minX()) / 2.0);
        JsonObject spots = new JsonObject();
        // Without a loadable layout, the box half-width stays as the radius and the spot set is
        // empty.
        SettlementLayout.load(level.getServer().getResourceManager(), e.layout()).ifPresent(lay -> {
            extras.addProperty("_radius", lay.areaRadius());
            // Every place the layout names becomes a spot a script can ask for by name.
            for (SettlementLayout.Spawn sp : lay.spawns()) {
                // Spawns and buildings carry y 0. Only their x and z come from the layout, moved
                // to block centres.
                spot(spots, "spawn:" + sp.role(), sp.x() + 0.5, 0.0, sp.z() + 0.5);
            }
            for (SettlementLayout.Box b : lay.interiors()) {
                // For x0 2 and x1 6, the middle of the room is 4.5.
                spot(spots, "interior:" + b.name(), (b.x0() + b.x1()) / 2.0 + 0.5,
                        b.y0() - 1, (b.z0() + b.z1()) / 2.0 + 0.5); // the floor under the room
            }
            for (SettlementLayout.Building b : lay.buildings()) {
                // The spot name is the last segment of the template path: "houses/hut" becomes
                // "hut".
                String path = b.template().getPath();
                // Spawns are written first, then interiors, then buildings. Within one kind, only
                // the first of two entries with the same name is kept.
                spot(spots, "building:" + path.substring(path.lastIndexOf('/') + 1),
                        b.x() + 0.5, 0.0, b.z() + 0.5);
            }
        });
        extras.add("_spots", spots);
        return new Site(centre(level, box), 0f, extras);
    }

    /** Adds {@code [x, y, z]} under the name, unless a spot of that name is already there. */
    private static void spot(JsonObject spots, String name, double x, double y, double z) {
        if (spots.has(name)) return;
        JsonArray v = new JsonArray();
        v.add(x);
        v.add(y);
        v.add(z);
        spots.add(name, v);
    }

    /**
     * The point the camera circles: the middle of the village, at the lowest ground height
     * found by probing eight points four blocks around it.
     */
    private static Vec3 centre(ServerLevel level, BoundingBox box) {
        int x = (box.minX() + box.maxX()) / 2;
        int z = (box.minZ() + box.maxZ()) / 2;
        // All eight probes always run, so this start value is always replaced.
        int y = Integer.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            // The probes sit 45 degrees apart. Rounding puts the diagonal probes three blocks out
            // on each axis, since 4 × cos 45° is about 2.83.
            double a = i * Math.PI / 4.0;
            // Taking the lowest probe keeps a single tall block beside the centre from lifting the
            // point. Leaves are ignored.
            y = Math.min(y, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x + (int) Math.round(4 * Math.cos(a)),
                    z + (int) Math.round(4 * Math.sin(a))));
        }
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % 10 != 0) return; // checked every ten ticks
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || player.isCreative() || player.isDeadOrDying()) continue;
            // A player who is already in a cutscene waits for a later check.
            if (Cutscenes.isPlaying(player)) continue;
            ServerLevel level = player.level();
            for (PlacedSettlements.Entry e : PlacedSettlements.of(level).entries()) {
                Identifier id = ARRIVALS.get(e.layout());
                // isInside tests all three axes, so a player above or below the box does not
                // count.
                if (id == null || !e.area().isInside(player.blockPosition())) continue;
                if (Cutscenes.seen(player, id)) continue; // this village opens once, not once per visit
                Site site = site(level, e);
                Cutscenes.playOnce(player, id, site.centre(), site.yaw(), site.extras());
                // Where areas overlap, only the first entry in list order plays. The others wait
                // for a later check.
                break; // one arrival at a time
            }
        }
    }
}
