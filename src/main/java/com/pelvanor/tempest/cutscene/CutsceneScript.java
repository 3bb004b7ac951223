package com.pelvanor.tempest.cutscene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A cutscene, read from its JSON: camera keys, timed events, and creatures turned to face
 * something. A point in a script may be a fixed coordinate, an entity found near a place,
 * a named spot of the village, or the player.
 *
 * <p>It does not touch the world. A description of a watching, not the watching.
 */
public final class CutsceneScript {
    /** Somebody to tell about mistakes in a script. */
    public interface Report {
        /**
         * Errors mark values that are missing or not understood. Warnings mark fields that are
         * ignored.
         */
        void error(String where, String message);

        void warn(String where, String message);

        /**
         * Discards every message; parsing behaves the same with it.
         */
        Report SILENT = new Report() {
            @Override
            public void error(String w, String m) {
            }

            @Override
            public void warn(String w, String m) {
            }
        };
    }

    /** How time moves through a shot. */
    public enum Ease {
        LINEAR, IN, OUT, IN_OUT,
        /** Stay on the starting key for the whole shot. */
        HOLD;

        public float apply(float u) {
            // Callers may pass any u; for example, 1.2 is treated as 1.
            u = Math.clamp(u, 0.0f, 1.0f);
            return switch (this) {
                case LINEAR -> u;
                // At u = 0.5, IN gives 0.125 and OUT gives 0.875.
                case IN -> u * u * u;
                case OUT -> 1 - (1 - u) * (1 - u) * (1 - u);
                case IN_OUT -> smoother(u);
                case HOLD -> 0f;
            };
        }

        private static float smoother(float u) {
            // Perlin's quintic: both ends stand still, so two shots join without a pop.
            return u * u * u * (u * (u * 6 - 15) + 10);
        }
    }

    /** Where a point in the script is, as written. Resolved against the world, here and now. */
    public record Point(Kind kind, double x, double y, double z,
                        /** Entity type ids to look for, where to look, and how far. */
                        List<String> entity, double[] near, double radius, double height,
                        /** Whether "frame" was given as "entity". */
                        boolean entityFrame,
                        /** Where to be when nothing is found. */
                        double[] fallback,
                        /** The named spot this point is at. */
                        @Nullable String spot,
                        /** The "near" of an entity point, when it was given as a spot name. */
                        @Nullable String nearSpot) {
        public enum Kind {FIXED, ENTITY, PLAYER, SPOT}

        public static Point fixed(double x, double y, double z) {
            // The fallback of a fixed point is the point itself.
            return new Point(Kind.FIXED, x, y, z, List.of(), new double[3], 0, 0, false,
                    new double[]{x, y, z}, null, null);
        }
    }

    /** A creature turned toward a point, or toward the camera when no point is given. */
    public record Face(int at, int ticks, Point actor, @Nullable Point toward, boolean still) {
    }

    /** A keyframe: somewhere to be, somewhere to look, at a given tick. */
    public record Key(int at, Point pos, Point look, @Nullable Ease ease, boolean cut,
                      /** The point the camera circles during the shot. */
                      @Nullable Point around,
                      /** Degrees to turn about the look point; {@link Float#NaN} when not given. */
                      float turn) {
    }

    /** A scheduled thing: a fade, a bit of text, a sound. Those need no world but this. */
    public record Event(int at, String type, JsonObject json) {
        public String str(String key, String fallback) {
            // A missing key, or a value of any other JSON type, gives the fallback.
            return json.get(key) instanceof JsonPrimitive p && p.isString() ? p.getAsString() : fallback;
        }

        public float num(String key, float fallback) {
            // A number written as a string, such as "5", is not a number here and gives the
            // fallback.
            return json.get(key) instanceof JsonPrimitive p && p.isNumber() ? p.getAsFloat() : fallback;
        }

        public int ticks(String key, int fallback) {
            // Rounded to the nearest tick: 2.5 becomes 3.
            return Math.round(num(key, fallback));
        }

        public boolean flag(String key, boolean fallback) {
            return json.get(key) instanceof JsonPrimitive p && p.isBoolean() ? p.getAsBoolean() : fallback;
        }

        public int color(String key, int fallback) {
            // A missing or non-string color gives the fallback.
            return parseColor(str(key, ""), fallback);
        }
    }

    public final int length;
    public final boolean letterbox;
    public final int blendIn;
    public final int blendOut;
    public final List<Key> camera;
    public final List<Event> events;
    /** What is turned: an entity resolved like a camera point, and a point to face. */
    public final List<Face> faces;
    /** The village radius the points of this script were framed for. */
    public final double frameRadius;
    /** The radius of the village it plays in. Zero when none was given. */
    public final double radius;
    /** Every spot the resolver has a name for: {@code spawn:<role>}, {@code interior:<room>}, {@code building:<name>}. */
    public final Map<String, double[]> spots;

    private CutsceneScript(int length, boolean letterbox, int blendIn, int blendOut,
                           List<Key> camera, List<Event> events, List<Face> faces,
                           double frameRadius, double radius, Map<String, double[]> spots) {
        this.length = length;
        this.letterbox = letterbox;
        this.blendIn = blendIn;
        this.blendOut = blendOut;
        this.camera = camera;
        this.events = events;
        this.faces = faces;
        this.frameRadius = frameRadius;
        this.radius = radius;
        this.spots = spots;
    }

    /** The ratio a script frames somebody else's village by: its extent against the extent it was built around. */
    public double scale() {
        // A frame_radius of 40 in a village of radius 60 gives 1.5. If either value is zero or
        // negative, the script plays at 1.
        return frameRadius > 0 && radius > 0 ? radius / frameRadius : 1;
    }

    // ---- The vocabulary. ----

    public static final List<String> TYPES = List.of(
            "camera", "fade", "title", "voice", "line", "sound", "music", "screen", "shake", "face");

    private static final Set<String> COMMON = Set.of("at", "type", "comment");

    private static final Set<String> CAMERA_FIELDS = Set.of("pos", "look", "ease", "cut", "around", "turn");

    // ---- Danger classes and screen effects. ----

    /** The danger classes a title may show, weakest first. */
    public static final List<String> DANGER = List.of(
            "E", "D", "C", "B", "B+", "A-", "A", "Special A", "S", "Special S", "Million");

    public static final Set<String> SCREEN_EFFECTS = Set.of(
            "flash", "tint", "vignette", "fov", "desaturate", "chroma", "haze", "grade", "darken");

    /**
     * An unknown type allows only the common fields. A fresh set is built on every call.
     */
    public static Set<String> fields(String type) {
        Set<String> s = switch (type) {
            case "camera" -> CAMERA_FIELDS;
            case "fade" -> Set.of("from", "to", "ticks", "color");
            case "title" -> Set.of("title", "subtitle", "danger", "level", "ep",
                    "ticks", "sound", "sound_volume", "sound_pitch");
            case "voice" -> Set.of("text", "ticks", "sound", "sound_volume", "sound_pitch");
            case "line" -> Set.of("speaker", "text", "ticks");
            case "sound" -> Set.of("sound", "volume", "pitch");
            case "music" -> Set.of("cue", "ticks");
            case "screen" -> Set.of("effect", "color", "strength", "in", "hold", "out");
            case "shake" -> Set.of("strength", "ticks");
            case "face" -> Set.of("actor", "toward", "ticks", "still");
            default -> Set.<String>of();
        };
        Set<String> all = new HashSet<>(s);
        all.addAll(COMMON);
        return all;
    }

    public static CutsceneScript parse(JsonObject json, Report report) {
        // -1 means the length was not given; it is replaced by the latest "at" below.
        int length = intOf(json, "length", -1);
        boolean letterbox = boolOf(json, "letterbox", true);
        // Negative blends are clamped to 0. blend_out defaults to 20 ticks.
        int blendIn = Math.max(0, intOf(json, "blend_in", 0));
        int blendOut = Math.max(0, intOf(json, "blend_out", 20));
        List<Key> camera = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        int last = 0;
        JsonElement tl = json.get("timeline");
        // A missing or non-array timeline leaves all three lists empty.
        if (tl instanceof JsonArray array) {
            for (int i = 0; i < array.size(); i++) {
                String where = "timeline[" + i + "]";
                if (!(array.get(i) instanceof JsonObject e)) {
                    report.error(where, "should be an object");
                    continue;
                }
                int at = intOf(e, "at", 0);
                // A missing type becomes "", which check reports as an unknown event.
                String type = e.get("type") instanceof JsonPrimitive p && p.isString() ? p.getAsString() : "";
                // This is counted before the entry is parsed, so a camera key or face that gets
                // dropped still stretches an unset length.
                last = Math.max(last, at);
                if (type.equals("camera")) {
                    Key k = key(e, at, where, report);
                    if (k != null) camera.add(k);
                } else if (type.equals("face")) {
                    Face f = face(e, at, where, report);
                    if (f != null) faces.add(f);
                } else {
                    check(e, type, where, report);
                    // An event is kept even when check reported errors on it.
                    events.add(new Event(at, type, e));
                }
            }
        }
        // List.sort is stable, so keys or events on the same tick keep their order from the file.
        camera.sort(Comparator.comparingInt(Key::at));
        events.sort(Comparator.comparingInt(Event::at));
        // With no length given, the latest "at" is used: a last entry at 200 gives 200. An empty
        // timeline ends up at 1.
        if (length < 0) length = last;
        // The named places handed along with the script, each an [x, y, z].
        Map<String, double[]> spots = new HashMap<>();
        // Entries that are not three-number arrays are dropped without a report.
        if (json.get("_spots") instanceof JsonObject so) {
            for (String k : so.keySet()) {
                double[] v = vec(so.get(k));
                if (v != null) spots.put(k, v);
            }
        }
        // The length is at least 1, and the lists and the map are immutable copies.
        return new CutsceneScript(Math.max(1, length), letterbox, blendIn, blendOut,
                List.copyOf(camera), List.copyOf(events), List.copyOf(faces),
                numOf(json, "frame_radius", 0), numOf(json, "_radius", 0), Map.copyOf(spots));
    }

    private static @Nullable Face face(JsonObject e, int at, String where, Report report) {
        Point actor = point(e.get("actor"), where + ".actor", report);
        // Only an entity point can be turned. A fixed, spot or player actor is reported as
        // missing.
        if (actor == null || actor.kind() != Point.Kind.ENTITY) {
            report.error(where + ".actor", "missing: the creature to turn ({ \"entity\": ..., \"near\": ... })");
            return null;
        }
        Point toward = null;
        // No toward, or the string "camera", leaves toward null, which means face the camera. A
        // toward that fails to parse is reported and also ends up null.
        if (e.has("toward") && !(e.get("toward") instanceof JsonPrimitive tp && tp.isString()
                && tp.getAsString().equals("camera"))) {
            toward = point(e.get("toward"), where + ".toward", report);
        }
        // The defaults are 12000 ticks and still.
        return new Face(at, intOf(e, "ticks", 12000), actor, toward, boolOf(e, "still", true));
    }

    /** Check one event's fields. */
    public static void check(JsonObject e, String type, String where, Report report) {
        // The tick does not matter here; the Event only supplies its typed getters.
        Event ev = new Event(0, type, e);
        switch (type) {
            case "title" -> {
                if (ev.str("title", "").isEmpty()) report.error(where + ".title", "missing (a lang key for the place or boss name)");
                String d = ev.str("danger", "");
                if (!d.isEmpty() && !DANGER.contains(d)) {
                    report.error(where + ".danger", "'" + d + "' is not a danger class (" + String.join(", ", DANGER) + ")");
                }
            }
            case "voice", "line" -> {
                if (ev.str("text", "").isEmpty()) report.error(where + ".text", "missing (a lang key)");
            }
            case "sound" -> {
                if (ev.str("sound", "").isEmpty()) report.error(where + ".sound", "missing (a sound event id)");
            }
            case "music" -> {
                if (ev.str("cue", "").isEmpty()) report.error(where + ".cue", "missing (a music cue name)");
            }
            case "screen" -> {
                String fx = ev.str("effect", "");
                if (!SCREEN_EFFECTS.contains(fx)) {
                    report.error(where + ".effect", "'" + fx + "' is not one of " + String.join(", ", SCREEN_EFFECTS));
                }
            }
            // These are parsed only for their errors; the results are discarded.
            case "camera" -> key(e, 0, where, report);
            case "face" -> face(e, 0, where, report);
            case "fade", "shake" -> { } // everything here has a default
            default -> report.error(where + ".type", "no cutscene event called '" + type + "' (known: " + String.join(", ", TYPES) + ")");
        }
        // Unknown types were already reported above, so their fields are not checked.
        if (TYPES.contains(type)) {
            Set<String> ok = fields(type);
            for (String k : e.keySet()) {
                if (!ok.contains(k)) report.warn(where + "." + k, "not a field of a '" + type + "' event (ignored)");
            }
        }
    }

    private static @Nullable Key key(JsonObject e, int at, String where, Report report) {
        // Both are parsed before either is checked, so a bad value in each gets reported.
        Point pos = point(e.get("pos"), where + ".pos", report);
        Point look = point(e.get("look"), where + ".look", report);
        if (pos == null) {
            report.error(where + ".pos", "missing (where the camera is: [x, y, z] or an object)");
            return null;
        }
        if (look == null) {
            report.error(where + ".look", "missing (what the camera looks at: [x, y, z] or an object)");
            return null;
        }
        Ease ease = null;
        if (e.get("ease") instanceof JsonPrimitive p && p.isString()) {
            try {
                // Names are case-insensitive: "In_Out" reads as IN_OUT. An unknown name is
                // reported and leaves no ease.
                ease = Ease.valueOf(p.getAsString().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException bad) {
                report.error(where + ".ease", "'" + p.getAsString() + "' is not linear, in, out, in_out or hold");
            }
        }
        // An around that is present but fails to parse gives null after its error.
        Point around = e.has("around") ? point(e.get("around"), where + ".around", report) : null;
        return new Key(at, pos, look, ease, boolOf(e, "cut", false), around,
                (float) numOf(e, "turn", Double.NaN));
    }

    /** A [x, y, z] array, an entity spec, a spot name, or the player: all one thing to a frame. */
    private static @Nullable Point point(@Nullable JsonElement el, String where, Report report) {
        // An absent value gives null without a report; the caller decides whether that is an
        // error.
        if (el == null) return null;
        double[] v = vec(el);
        // A three-number array is always a fixed point, and it is tried before any object form.
        if (v != null) return Point.fixed(v[0], v[1], v[2]);
        if (!(el instanceof JsonObject o)) {
            report.error(where, "should be [x, y, z] or an object with \"entity\", \"spot\" or \"player\"");
            return null;
        }
        // For every object form, x, y and z hold this offset rather than a position. No offset
        // means zero.
        double[] off = vec(o.get("offset"));
        if (off == null) off = new double[3];
        double[] fb = vec(o.get("fallback"));
        double[] near = vec(o.get("near"));
        // A "near" given as a string is kept as a spot name.
        String nearSpot = o.get("near") instanceof JsonPrimitive np && np.isString() ? np.getAsString() : null;
        // A near given as a spot name leaves these coordinates at zero.
        if (near == null) near = new double[3];
        // "frame" defaults to "anchor"; only "entity" sets the flag.
        boolean entityFrame = "entity".equals(strOf(o, "frame", "anchor"));
        // The forms are checked in this order, so an object with both "entity" and "spot" becomes
        // an entity point.
        if (o.has("entity")) {
            List<String> type = new ArrayList<>();
            if (o.get("entity") instanceof JsonArray list) {
                // Non-string entries in the list are skipped silently.
                for (JsonElement t : list)
                    if (t instanceof JsonPrimitive tp && tp.isString()) type.add(tp.getAsString());
            } else if (!strOf(o, "entity", "").isEmpty()) {
                type.add(strOf(o, "entity", ""));
            }
            // The point is still returned, with an empty type list.
            if (type.isEmpty())
                report.error(where + ".entity", "should be an entity type id, or a list of them (the first one found is used)");
            // The fallback defaults to a copy of near, which is [0, 0, 0] when near was a spot
            // name.
            if (fb == null) fb = near.clone();
            return new Point(Point.Kind.ENTITY, off[0], off[1], off[2], List.copyOf(type), near,
                    numOf(o, "radius", 48), numOf(o, "height", 0.85), entityFrame, fb, null, nearSpot);
        }
        if (o.has("player")) {
            String part = strOf(o, "player", "eyes");
            // Any part other than "feet" or "chest" gives 0.9, whether it is "eyes" or an unknown
            // name.
            double h = switch (part) {
                case "feet" -> 0.0;
                case "chest" -> 0.62;
                default -> 0.9;
            };
            return new Point(Point.Kind.PLAYER, off[0], off[1], off[2], List.of(), near, 0, h, entityFrame, fb == null ? new double[3] : fb, null, null);
        }
        if (o.has("spot")) {
            String spot = strOf(o, "spot", "");
            if (spot.isEmpty()) report.error(where + ".spot", "should be a spot name such as \"spawn:elder\" or \"interior:elder_hut\"");
            // A spot point never uses entity framing. An empty name is reported but kept.
            return new Point(Point.Kind.SPOT, off[0], off[1], off[2], List.of(), near, 0, 0, false, fb == null ? new double[3] : fb, spot, null);
        }
        report.error(where, "an object place needs \"entity\", \"spot\" or \"player\"");
        return null;
    }

    private static double @Nullable [] vec(@Nullable JsonElement el) {
        // Exactly three numbers or nothing: a single non-number element discards the whole array.
        if (!(el instanceof JsonArray a) || a.size() != 3) return null;
        double[] v = new double[3];
        for (int i = 0; i < 3; i++) {
            if (!(a.get(i) instanceof JsonPrimitive p) || !p.isNumber()) return null;
            v[i] = p.getAsDouble();
        }
        return v;
    }

    private static int intOf(JsonObject o, String key, int fallback) {
        // A fraction is cut, not rounded: an "at" of 12.7 reads as 12.
        return o.get(key) instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : fallback;
    }

    private static double numOf(JsonObject o, String key, double fallback) {
        return o.get(key) instanceof JsonPrimitive p && p.isNumber() ? p.getAsDouble() : fallback;
    }

    private static boolean boolOf(JsonObject o, String key, boolean fallback) {
        return o.get(key) instanceof JsonPrimitive p && p.isBoolean() ? p.getAsBoolean() : fallback;
    }

    private static String strOf(JsonObject o, String key, String fallback) {
        return o.get(key) instanceof JsonPrimitive p && p.isString() ? p.getAsString() : fallback;
    }

    /** "ff5544" or "#ff5544" to 0xRRGGBB; anything else is the fallback. */
    public static int parseColor(String s, int fallback) {
        // Only one leading '#' is removed.
        if (s.startsWith("#")) s = s.substring(1);
        // Shorthand such as "f54", or an alpha pair such as "ff5544cc", gives the fallback.
        if (s.length() != 6) return fallback;
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    /** Everything a script may say at the top level. */
    public static final Set<String> TOP_FIELDS = Set.of("length", "skippable", "timeline", "comment",
            "letterbox", "blend_in", "blend_out", "frame_radius", "_radius", "_spots");
}
