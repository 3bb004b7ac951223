package com.pelvanor.tempest.world.build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

// The shape of one settlement, read from data: structure templates placed on a
// common origin, a block palette, and where to clear, build and spawn.
//
// settlement/<name>.json, one file per settlement.
public record SettlementLayout(
        String id,
        List<BlockState> states,
        int clearRadius, int clearAbove,
        int areaRadius, int areaBelow, int areaAbove,
        String musicPlace,
        String musicTheme,
        List<Building> buildings,
        List<int[]> posts,
        List<int[]> ground,
        // Named interior volumes.
        List<Box> interiors,
        // Mobs given a role. Absent spawns nothing.
        List<Spawn> spawns,
        List<int[]> trees,
        List<int[]> plants,
        List<int[]> ways,
        // How the ground under the build is shaped. Absent keeps grass over dirt.
        Terrain terrain
) {
    /**
     * door is null when the layout gives none. floor holds integer rows of any length.
     */
    public record Building(Identifier template, int x, int z, Rotation rotation, List<int[]> floor, int[] door) {}

    // How the ground under the build is shaped. Each retained block has a weight,
    // so some kinds can be common and others rare.
    public record Terrain(
            BlockState surface, BlockState subsoil,
            Map<String, BlockState> slabs, Map<String, BlockState> stairs,
            List<BlockState> retain, List<Integer> retainWeights,
            BlockState log
    ) {
        // Used when a layout has no terrain block.
        static final Terrain DEFAULT = new Terrain(
                Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Map.of(), Map.of(), List.of(Blocks.COBBLESTONE.defaultBlockState()), List.of(1),
                Blocks.SPRUCE_LOG.defaultBlockState());

        // The slab or stair of a build material. What is authored for the block
        // itself wins, and "default" stands in for a material not named.
        public BlockState slabOf(BlockState top) { return shaped(slabs, top); }
        public BlockState stairsOf(BlockState top) { return shaped(stairs, top); }

        /**
         * Looks up the block's registry key, such as "minecraft:oak_planks", then "default". This
         * gives null when neither is authored.
         */
        private static BlockState shaped(Map<String, BlockState> m, BlockState top) {
            BlockState s = m.get(BuiltInRegistries.BLOCK.getKey(top.getBlock()).toString());
            return s != null ? s : m.get("default");
        }

        // Picks a retained block by weight, from a hash of the column.
        public BlockState retainAt(int x, int z) {
            // The sum of the weights sets the range of the hash draw.
            int total = 0;
            for (int w : retainWeights) total += w;
            // Math.max keeps a zero total from dividing by zero. Weights [3, 1] give a total of 4:
            // t of 0 to 2 picks the first block and 3 picks the second.
            int t = SettlementTerrain.hash(x, z, 11) % Math.max(1, total);
            for (int i = 0; i < retain.size(); i++) {
                t -= retainWeights.get(i);
                // The entry can be null where "log" was authored, so callers must map that back to
                // the terrain's log.
                if (t < 0) return retain.get(i);
            }
            // Reached only when no weight takes t below zero, for example when every weight is
            // zero.
            return retain.get(retain.size() - 1);
        }
    }

    // An interior volume, in layout-relative coordinates.
    public record Box(String name, int x0, int y0, int z0, int x1, int y1, int z1) {}

    // Entities to spawn with a role, count of them scattered up to spread
    // around (x, z).
    public record Spawn(String role, List<Identifier> entities, double x, double z, int count, double spread) {}

    // The resource file of a settlement id.
    public static Identifier file(String id) {
        // Always in this mod's namespace, so settlement ids carry no namespace of their own.
        return PelvanorTempest.id("settlement/" + id + ".json");
    }

    // The settlement ids found in the loaded resources, sorted.
    public static List<String> ids(ResourceManager resources) {
        List<String> out = new ArrayList<>();
        resources.listResources("settlement", gameId -> gameId.getPath().endsWith(".json"))
                .keySet().forEach(id -> {
                    // Files of other namespaces under settlement/ are ignored.
                    if (!id.getNamespace().equals("pelvanor_tempest")) return;
                    String path = id.getPath();
                    // Strips the folder and the extension: "settlement/village.json" gives
                    // "village", and a deeper path keeps its subfolder.
                    out.add(path.substring("settlement/".length(), path.length() - ".json".length()));
                });
        out.sort(null);
        return out;
    }

    // A missing or unreadable file gives empty rather than an error.
    public static Optional<SettlementLayout> load(ResourceManager resources, String id) {
        Optional<Resource> res = resources.getResource(file(id));
        if (res.isEmpty()) return Optional.empty();
        // Any failure, including malformed JSON or a missing required key in parse, is logged and
        // read as no layout.
        try (Reader r = res.get().openAsReader()) {
            return Optional.of(parse(JsonParser.parseReader(r).getAsJsonObject()));
        } catch (Exception e) {
            Settlements.LOG.error("Settlement {} could not be read", id, e);
            return Optional.empty();
        }
    }

    /**
     * "id", "states" and "buildings" are required, and so are the template, x, z, rotation and
     * floor of each building. Every other block is optional.
     */
    static SettlementLayout parse(JsonObject o) {
        // Block states parsed off the block registry; an unknown one falls back
        // to dirt rather than failing the layout.
        List<BlockState> states = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("states")) states.add(state(e.getAsString()));
        JsonObject clear = obj(o, "clear");
        JsonObject area = obj(o, "area");
        JsonObject music = obj(o, "music");
        List<Building> buildings = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("buildings")) {
            JsonObject b = e.getAsJsonObject();
            int[] door = null;
            if (b.has("door")) {
                // Only the first two values of door are read.
                door = new int[]{b.getAsJsonArray("door").get(0).getAsInt(), b.getAsJsonArray("door").get(1).getAsInt()};
            }
            buildings.add(new Building(
                    Identifier.parse(b.get("template").getAsString()),
                    b.get("x").getAsInt(), b.get("z").getAsInt(),
                    rotation(b.get("rotation").getAsString()),
                    ints(b.getAsJsonArray("floor")), door));
        }
        List<Box> interiors = new ArrayList<>();
        if (o.has("interiors")) for (JsonElement e : o.getAsJsonArray("interiors")) {
            JsonObject b = e.getAsJsonObject();
            interiors.add(new Box(b.get("name").getAsString(),
                    b.get("x0").getAsInt(), b.get("y0").getAsInt(), b.get("z0").getAsInt(),
                    b.get("x1").getAsInt(), b.get("y1").getAsInt(), b.get("z1").getAsInt()));
        }
        List<Spawn> spawns = new ArrayList<>();
        if (o.has("spawns")) for (JsonElement e : o.getAsJsonArray("spawns")) {
            JsonObject s = e.getAsJsonObject();
            // One entity or several to draw from.
            List<Identifier> ents = new ArrayList<>();
            JsonElement en = s.get("entity");
            // "entity" may be a single id or an array to draw from.
            if (en.isJsonArray()) for (JsonElement x : en.getAsJsonArray()) ents.add(Identifier.parse(x.getAsString()));
            else ents.add(Identifier.parse(en.getAsString()));
            spawns.add(new Spawn(
                    s.get("role").getAsString(),
                    ents,
                    s.get("x").getAsDouble(), s.get("z").getAsDouble(),
                    s.has("count") ? s.get("count").getAsInt() : 1,
                    s.has("spread") ? s.get("spread").getAsDouble() : 0.0));
        }
        return new SettlementLayout(
                o.get("id").getAsString(),
                states,
                num(clear, "radius", 0), num(clear, "above", 24),
                num(area, "radius", 16), num(area, "below", 8), num(area, "above", 24),
                music == null ? null : music.get("place").getAsString(),
                music == null ? null : music.get("theme").getAsString(),
                buildings,
                o.has("posts") ? ints(o.getAsJsonArray("posts")) : List.of(),
                o.has("ground") ? ints(o.getAsJsonArray("ground")) : List.of(),
                interiors, spawns,
                o.has("trees") ? ints(o.getAsJsonArray("trees")) : List.of(),
                o.has("plants") ? ints(o.getAsJsonArray("plants")) : List.of(),
                o.has("ways") ? ints(o.getAsJsonArray("ways")) : List.of(),
                terrain(obj(o, "terrain")));
    }

    // Absent gives the default terrain, so only what differs from it needs saying.
    static Terrain terrain(JsonObject t) {
        if (t == null) return Terrain.DEFAULT;
        Map<String, BlockState> slabs = new HashMap<>(), stairs = new HashMap<>();
        // Keys are block ids as strings, or "default", matching what shaped looks up.
        if (t.has("slabs")) for (var e : t.getAsJsonObject("slabs").entrySet()) slabs.put(e.getKey(), state(e.getValue().getAsString()));
        if (t.has("stairs")) for (var e : t.getAsJsonObject("stairs").entrySet()) stairs.put(e.getKey(), state(e.getValue().getAsString()));
        BlockState log = t.has("log") ? state(t.get("log").getAsString()) : Terrain.DEFAULT.log();
        List<BlockState> retain = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        if (t.has("retain")) for (JsonElement e : t.getAsJsonArray("retain")) {
            JsonArray a = e.getAsJsonArray();
            String id = a.get(0).getAsString();
            // "log" is kept as null and stands for the terrain's log.
            retain.add(id.equals("log") ? null : state(id));
            // A weight may be left out and counts as 1.
            weights.add(a.size() > 1 ? a.get(1).getAsInt() : 1);
        }
        // No retained blocks given keeps the default ones.
        if (retain.isEmpty()) { retain.addAll(Terrain.DEFAULT.retain()); weights.addAll(Terrain.DEFAULT.retainWeights()); }
        return new Terrain(
                t.has("surface") ? state(t.get("surface").getAsString()) : Terrain.DEFAULT.surface(),
                t.has("subsoil") ? state(t.get("subsoil").getAsString()) : Terrain.DEFAULT.subsoil(),
                slabs, stairs, Collections.unmodifiableList(retain), weights, log);
    }

    private static JsonObject obj(JsonObject o, String k) {
        // A key whose value is not an object counts as absent, so its defaults apply.
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    private static int num(JsonObject o, String k, int def) {
        // A null object gives the default, so a missing block and a missing key read the same.
        return o != null && o.has(k) ? o.get(k).getAsInt() : def;
    }

    private static List<int[]> ints(JsonArray a) {
        List<int[]> out = new ArrayList<>(a.size());
        for (JsonElement e : a) {
            JsonArray row = e.getAsJsonArray();
            // Row lengths are not checked here. Each row keeps the length it was given.
            int[] v = new int[row.size()];
            for (int i = 0; i < v.length; i++) v[i] = row.get(i).getAsInt();
            out.add(v);
        }
        return out;
    }

    static Rotation rotation(String s) {
        // Half turns are written "180", and any other string, including a misspelling, means no
        // rotation.
        return switch (s) {
            case "clockwise_90" -> Rotation.CLOCKWISE_90;
            case "180" -> Rotation.CLOCKWISE_180;
            case "counterclockwise_90" -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    static BlockState state(String s) {
        try {
            // The false disallows block entity data in the string. Both an unknown id and bad
            // syntax end in the dirt fallback below.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState();
        } catch (CommandSyntaxException e) {
            Settlements.LOG.warn("Settlement block '{}' is unknown here: {}", s, e.getMessage());
            return Blocks.DIRT.defaultBlockState();
        }
    }

}
