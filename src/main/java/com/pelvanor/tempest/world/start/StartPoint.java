package com.pelvanor.tempest.world.start;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Where a race begins, as loaded from {@code start_points/<race>.json}.
 * Coordinates are continent-relative kilometres, which the
 * {@linkplain StartPointSearch searcher} turns into block positions.
 *
 * <p>A race may declare {@link #options} and is then resolved through
 * {@link #load(ResourceManager, String, String)}; everyone else is a single point.
 *
 * @param race     The race id this belongs to.
 * @param option   The resolved option key (empty when the race has no options).
 * @param place    The place name; the race id when the file gives none.
 * @param kmX      East–west position in kilometres, 0 = continent centre.
 * @param kmZ      North–south position in kilometres, 0 = continent centre.
 * @param radius   Search radius in blocks (8–512), the distance to widen by.
 * @param terrain  The landing rule.
 * @param pending  The file's {@code pending} value (empty when absent).
 * @param options  The option keys in file order; empty when single-point.
 */
public record StartPoint(String race, String option, String place, double kmX, double kmZ, int radius,
                         Terrain terrain, String pending, List<String> options) {

    /** A landing rule. */
    public record Terrain(boolean dry, int minAboveSea, int maxSlope, boolean avoidStructures, int maxY) {

        /** Dry land at least one block above sea, slope of at most 2, no height limit. */
        public static final Terrain DEFAULT = new Terrain(true, 1, 2, true, Integer.MAX_VALUE);

        /**
         * A null object returns base unchanged; otherwise each absent key keeps the base value.
         * That lets an option's terrain override the file's terrain one field at a time.
         */
        static Terrain parse(@Nullable JsonObject o, Terrain base) {
            if (o == null) return base;
            return new Terrain(
                    bool(o, "dry", base.dry),
                    integer(o, "min_above_sea", base.minAboveSea),
                    integer(o, "max_slope", base.maxSlope),
                    bool(o, "avoid_structures", base.avoidStructures),
                    integer(o, "max_y", base.maxY));
        }
    }

    public static final String FOLDER = "start_points";

    /** {@code start_points/<race>.json}. */
    public static Identifier file(String race) {
        // For example, race "x" resolves to start_points/x.json under the mod's namespace.
        return PelvanorTempest.id(FOLDER + "/" + race + ".json");
    }

    /**
     * Reads the point for {@code race}, applying the chosen option (or the file's
     * {@code use} when {@code option} is null). Empty when there is no file, it does
     * not parse, or that option is unknown.
     */
    public static Optional<StartPoint> load(ResourceManager resources, String race, @Nullable String option) {
        Optional<Resource> res = resources.getResource(file(race));
        if (res.isEmpty()) return Optional.empty();
        try (Reader r = res.get().openAsReader()) {
            // A root that is not a JSON object throws here. A null from parse, such as an unknown
            // option or a bad map, becomes an empty result.
            return Optional.ofNullable(parse(race, JsonParser.parseReader(r).getAsJsonObject(), option));
        } catch (Exception e) {
            // Any failure ends up here: malformed JSON, or a field of the wrong type rejected by a
            // getAs call inside parse.
            StartPoints.LOG.error("Start point {} could not be read", race, e);
            return Optional.empty();
        }
    }

    static @Nullable StartPoint parse(String race, JsonObject root, @Nullable String option) {
        List<String> names = new ArrayList<>();
        JsonObject chosen = root;
        String use = "";

        if (root.has("options")) {
            JsonObject options = root.getAsJsonObject("options");
            names.addAll(options.keySet());
            // The caller's option wins over the file's "use". Without "use", the first option key
            // in file order is taken. An empty options object yields "", which the check below
            // rejects.
            use = option != null ? option : string(root, "use", names.isEmpty() ? "" : names.getFirst());
            if (!options.has(use)) return null; // the chosen option is not in the file
            chosen = options.getAsJsonObject(use);
        } else if (option != null && !option.isEmpty()) {
            return null;                        // asked for an option the race doesn't have
        }

        // An option's map replaces the file's whole map. Anything but a two-element array rejects
        // the point.
        JsonArray map = field(chosen, root, "map") instanceof JsonArray a ? a : null;
        if (map == null || map.size() != 2) return null;

        Terrain terrain = Terrain.parse(root.has("terrain") ? root.getAsJsonObject("terrain") : null,
                Terrain.DEFAULT);
        // Without options, chosen is root, and its terrain has already been applied above.
        if (chosen != root && chosen.has("terrain")) terrain = Terrain.parse(chosen.getAsJsonObject("terrain"), terrain);

        JsonElement place = field(chosen, root, "place");
        JsonElement radius = field(chosen, root, "radius");

        // The radius defaults to 48 and is clamped to 8–512, so 1000 becomes 512 and 2 becomes 8.
        // The pending value is always read from the file root, never from an option.
        return new StartPoint(race, use,
                place == null ? race : place.getAsString(),
                map.get(0).getAsDouble(), map.get(1).getAsDouble(),
                radius == null ? 48 : Math.clamp(radius.getAsInt(), 8, 512),
                terrain,
                string(root, "pending", ""),
                List.copyOf(names));
    }

    /** A field read from the chosen option, falling back to the file's own. */
    private static @Nullable JsonElement field(JsonObject chosen, JsonObject root, String key) {
        return chosen.has(key) ? chosen.get(key) : root.get(key);
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }

    private static int integer(JsonObject o, String key, int fallback) {
        return o.has(key) ? o.get(key).getAsInt() : fallback;
    }

    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }
}
