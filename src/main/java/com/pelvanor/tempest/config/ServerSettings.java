package com.pelvanor.tempest.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server-wide settings, kept in a JSON file and editable in game.
 *
 * <p>Values are addressed by short names: each key's id, and each scale as
 * {@code difficulty.scale}.
 */
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class ServerSettings {
    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public enum Key {
        /**
         * Arguments are id, min, max, default, whole. Defaults are stored unclamped, so each must
         * lie inside its own range.
         */
        EP_LOSS_PERCENT("ep_loss_percent", 0, 100, 10, true),
        OFFLINE_CAP_HOURS("offline_cap_hours", 0, 720, 24, true),
        CANON_EVENT_PACE("canon_event_pace", 0, 10, 1, false),
        RAID_WAR_FREQUENCY("raid_war_frequency", 0, 10, 1, false),
        CARRY_OVER("carry_over", 0, 1, 1, true);

        public final String id;
        public final double min;
        public final double max;
        /** The default value. */
        public final double defaultValue;
        /** Snapped to a whole number when set. */
        public final boolean whole;

        Key(String id, double min, double max, double defaultValue, boolean whole) {
            this.id = id;
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
            this.whole = whole;
        }

        /** A value clamped into this key's range; NaN falls back to the default rather than to an extremity. */
        public double clamp(double value) {
            // NaN is checked first because clamping it would give NaN rather than a number.
            if (Double.isNaN(value)) {
                return defaultValue;
            }
            double kept = Math.clamp(value, min, max);
            // Rounding is half up, so 10.5 is kept as 11. Infinities clamp to min or max.
            return whole ? Math.round(kept) : kept;
        }
    }

    /** Multipliers kept separately for each difficulty, with per-difficulty defaults. */
    public enum Scale {
        /**
         * Arguments are the cozy, normal and hardcore defaults.
         */
        DAMAGE_TAKEN("damage_taken", 0.75, 1.0, 1.25),
        EP_GAIN("ep_gain", 1.25, 1.0, 1.0);

        public final String id;
        private final double cozy;
        private final double normal;
        private final double hardcore;

        Scale(String id, double cozy, double normal, double hardcore) {
            this.id = id;
            this.cozy = cozy;
            this.normal = normal;
            this.hardcore = hardcore;
        }

        /** Every scale is clamped to 0..10. */
        public static final double MIN = 0;
        public static final double MAX = 10;

        /** The default value on the given difficulty. */
        public double defaultValue(TempestDifficulty difficulty) {
            return switch (difficulty) {
                case COZY -> cozy;
                case NORMAL -> normal;
                case HARDCORE -> hardcore;
            };
        }
    }

    /**
     * The constructor fills every key and every difficulty/scale cell, so get and scale never
     * unbox a missing entry.
     */
    private final EnumMap<Key, Double> values = new EnumMap<>(Key.class);
    private final EnumMap<TempestDifficulty, EnumMap<Scale, Double>> scales = new EnumMap<>(TempestDifficulty.class);

    public ServerSettings() {
        for (Key key : Key.values()) {
            values.put(key, key.defaultValue);
        }
        for (TempestDifficulty difficulty : TempestDifficulty.values()) {
            EnumMap<Scale, Double> row = new EnumMap<>(Scale.class);
            for (Scale scale : Scale.values()) {
                row.put(scale, scale.defaultValue(difficulty));
            }
            scales.put(difficulty, row);
        }
    }

    /** The live set on this server, replaced by {@link #use}. */
    private static volatile ServerSettings current = new ServerSettings();
    /** Where the current set came from, or null. */
    private static @Nullable Path currentPath;

    public static ServerSettings current() {
        return current;
    }

    public static void use(ServerSettings settings, @Nullable Path path) {
        current = settings;
        currentPath = path;
    }

    /** Where the current set came from, or null. */
    public static @Nullable Path currentPath() {
        return currentPath;
    }

    public double get(Key key) {
        return values.get(key);
    }

    public int getInt(Key key) {
        return (int) Math.round(values.get(key));
    }

    /** Set a key, clamped into its range; returns what was kept. */
    public double set(Key key, double value) {
        double kept = key.clamp(value);
        values.put(key, kept);
        return kept;
    }

    public double scale(TempestDifficulty difficulty, Scale scale) {
        return scales.get(difficulty).get(scale);
    }

    /** Set a scale, clamped 0..10; NaN restores its default. */
    public double setScale(TempestDifficulty difficulty, Scale scale, double value) {
        // Scales are never rounded. Infinities clamp to 0 or 10.
        double kept = Double.isNaN(value) ? scale.defaultValue(difficulty) : Math.clamp(value, Scale.MIN, Scale.MAX);
        scales.get(difficulty).put(scale, kept);
        return kept;
    }

    /** Every addressable name: the keys, then each scale as {@code difficulty.scale}. */
    public static List<String> names() {
        // Keys first, then scales grouped by difficulty, for example "normal.ep_gain". all() keeps
        // this order.
        List<String> out = new ArrayList<>();
        for (Key key : Key.values()) {
            out.add(key.id);
        }
        for (TempestDifficulty difficulty : TempestDifficulty.values()) {
            for (Scale scale : Scale.values()) {
                out.add(difficulty.name().toLowerCase(Locale.ROOT) + "." + scale.id);
            }
        }
        return out;
    }

    public @Nullable Double byName(String name) {
        for (Key key : Key.values()) {
            if (key.id.equals(name)) {
                return get(key);
            }
        }
        // Key ids are matched first; none contain a dot, so they cannot shadow a scale name.
        Object[] scale = parseScale(name);
        return scale == null ? null : scale((TempestDifficulty) scale[0], (Scale) scale[1]);
    }

    public @Nullable Double setByName(String name, double value) {
        for (Key key : Key.values()) {
            if (key.id.equals(name)) {
                return set(key, value);
            }
        }
        Object[] scale = parseScale(name);
        return scale == null ? null : setScale((TempestDifficulty) scale[0], (Scale) scale[1], value);
    }

    /** {@code [difficulty, scale]} from {@code difficulty.scale}, or null for anything else. */
    private static Object @Nullable [] parseScale(String name) {
        // The split is at the first dot, so "normal.ep.x" yields "ep.x", which matches no scale.
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String level = name.substring(0, dot);
        String stroke = name.substring(dot + 1);
        for (TempestDifficulty difficulty : TempestDifficulty.values()) {
            if (difficulty.name().toLowerCase(Locale.ROOT).equals(level)) {
                for (Scale scale : Scale.values()) {
                    if (scale.id.equals(stroke)) {
                        return new Object[]{difficulty, scale};
                    }
                }
            }
        }
        return null;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("_about",
                "Pelvanor: Tempest server settings. Change them here (then /tempest settings reload) or in game "
                        + "with /tempest settings <name> <value>. The per-world switches (difficulty, death_penalty, "
                        + "fallen_followers, pvp_wars, world_destruction) are gamerules: /tempest settings lists them all.");
        for (Key key : Key.values()) {
            // Whole keys are written as integers, so the file shows 10 rather than 10.0.
            if (key.whole) {
                root.addProperty(key.id, getInt(key));
            } else {
                root.addProperty(key.id, get(key));
            }
        }
        JsonObject nest = new JsonObject();
        for (TempestDifficulty difficulty : TempestDifficulty.values()) {
            JsonObject row = new JsonObject();
            for (Scale scale : Scale.values()) {
                row.addProperty(scale.id, scale(difficulty, scale));
            }
            nest.add(difficulty.name().toLowerCase(Locale.ROOT), row);
        }
        root.add("difficulty_scales", nest);
        return root;
    }

    /** A set read from a hand-edited file: unknown keys are ignored, known ones clamped. */
    public static ServerSettings fromJson(JsonObject root) {
        ServerSettings settings = new ServerSettings();
        for (Key key : Key.values()) {
            // Missing or non-numeric entries, including numbers written as strings, keep the
            // defaults. Numbers go through set and are clamped.
            Double value = number(root.get(key.id));
            if (value != null) {
                settings.set(key, value);
            }
        }
        // A missing or malformed difficulty_scales block, or a missing row, keeps the defaults for
        // those cells.
        if (root.get("difficulty_scales") instanceof JsonObject nest) {
            for (TempestDifficulty difficulty : TempestDifficulty.values()) {
                if (nest.get(difficulty.name().toLowerCase(Locale.ROOT)) instanceof JsonObject row) {
                    for (Scale scale : Scale.values()) {
                        Double value = number(row.get(scale.id));
                        if (value != null) {
                            settings.setScale(difficulty, scale, value);
                        }
                    }
                }
            }
        }
        return settings;
    }

    private static @Nullable Double number(@Nullable JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsDouble() : null;
    }

    /** Write atomically: a half-written file must not be what the next boot reads. */
    public void save(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        // The temp file sits in the same directory, so the move is a rename within one filesystem.
        // ATOMIC_MOVE makes it fail rather than fall back to a copy.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(toJson()) + "\n", StandardCharsets.UTF_8);
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** {@code problem} is the error message when the file couldn't be written or read, otherwise null. */
    public record Loaded(ServerSettings settings, @Nullable String problem) {
    }

    /**
     * Loads the server's settings, writing the defaults out the first
     * time so there is a file to edit at all. A bad file is not overwritten
     * with defaults; the defaults are used instead of it.
     */
    public static Loaded load(Path path) {
        // On first boot a write failure still returns usable defaults, with the message as the
        // problem.
        if (!Files.exists(path)) {
            ServerSettings defaults = new ServerSettings();
            try {
                defaults.save(path);
            } catch (IOException e) {
                LOG.warn("Couldn't write the default Pelvanor: Tempest settings to {}", path, e);
                return new Loaded(defaults, e.getMessage());
            }
            return new Loaded(defaults, null);
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!(root instanceof JsonObject object)) {
                throw new IOException("the file isn't a JSON object");
            }
            return new Loaded(fromJson(object), null);
        } catch (Exception e) {
            LOG.warn("Couldn't read the Pelvanor: Tempest settings in {} (using the defaults; the file is left as it is)",
                    path, e);
            // String.valueOf turns a null message into "null", keeping problem non-null so the
            // failure is still reported.
            return new Loaded(new ServerSettings(), String.valueOf(e.getMessage()));
        }
    }

    /** How a value shows on a screen: whole numbers bare, the rest at up to three places. */
    public static String format(double value) {
        // Whole values print bare, so 2.0 becomes "2".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        // Trailing zeros are trimmed: 1.5 formats as "1.500", then becomes "1.5".
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("\\.?0+$", "");
    }

    /** The current values by name. */
    public Map<String, Double> all() {
        Map<String, Double> out = new LinkedHashMap<>();
        for (String name : names()) {
            out.put(name, byName(name));
        }
        return out;
    }
}
