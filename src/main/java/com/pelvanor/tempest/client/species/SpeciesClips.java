package com.pelvanor.tempest.client.species;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Keyframe clips for a race, read from its exported animation file: one clip per
 * movement state, a landing clip, and cast clips by archetype. Each bone track maps
 * to a slot, so playing a clip is weighted float adds into the slot accumulator.
 */
public final class SpeciesClips {
    // State indices; NAMES holds each one's key in the animation file.
    public static final int IDLE = 0;
    public static final int WALK = 1;
    public static final int RUN = 2;
    public static final int CROUCH = 3;
    public static final int CROUCH_WALK = 4;
    public static final int RISE = 5;
    public static final int FALL = 6;
    public static final int FLY = 7;
    /**
     * The order must match the state indices above, because parse() fills named[] by position in
     * this array.
     */
    static final String[] NAMES = {"idle", "walk", "run", "crouch", "crouch_walk", "rise", "fall", "fly"};
    /** The states whose clip stands in, in order, when a state has none of its own. */
    private static final int[][] FALLBACK = {{}, {IDLE}, {WALK}, {IDLE}, {WALK}, {FALL, IDLE}, {RISE, IDLE},
            {RISE, FALL, IDLE}};

    public final static class Clip {
        final String name;
        final float length;
        final boolean loop;
        final float pin;
        final int[] slot;
        final boolean[] pos;
        final boolean[] first; // the first track of its slot, which adds the slot's weight
        // Keys are packed per track: times[] holds the times, values[] the xyz
        // triplets at key*3, ease[] the easing code of the segment ending on the key.
        final int[] start;
        final int[] count;
        final float[] times;
        final float[] values;
        final byte[] ease;

        /**
         * Each head is {slot, channel (0 rotation, 1 position), key count}, and each track holds
         * five floats per key. Tracks of one slot must be adjacent so that first[] marks exactly
         * one of them.
         */
        Clip(String name, float length, boolean loop, float pin, List<float[]> tracks, List<int[]> heads) {
            this.name = name;
            // The length is floored at 0.001 so it is always positive, even when the file gives
            // zero or less.
            this.length = Math.max(0.001f, length);
            this.loop = loop;
            this.pin = pin;
            int n = heads.size();
            int keys = 0;
            for (int[] h : heads) {
                keys += h[2];
            }
            this.slot = new int[n];
            this.pos = new boolean[n];
            this.first = new boolean[n];
            this.start = new int[n];
            this.count = new int[n];
            this.times = new float[keys];
            this.values = new float[keys * 3];
            this.ease = new byte[keys];
            int k = 0;
            for (int i = 0; i < n; i++) {
                int[] h = heads.get(i);
                float[] data = tracks.get(i);
                slot[i] = h[0];
                pos[i] = h[1] == 1;
                // A track is first when it begins a run of its slot. A slot's rotation and
                // position tracks share one weight.
                first[i] = i == 0 || heads.get(i - 1)[0] != h[0];
                start[i] = k;
                count[i] = h[2];
                for (int j = 0; j < h[2]; j++, k++) {
                    times[k] = data[j * 5];
                    values[k * 3] = data[j * 5 + 1];
                    values[k * 3 + 1] = data[j * 5 + 2];
                    values[k * 3 + 2] = data[j * 5 + 3];
                    // Easing codes run from 0 to 28, so a byte holds them.
                    ease[k] = (byte) data[j * 5 + 4];
                }
            }
        }

        public float length() {
            return length;
        }

        /** Whether the clip has a track on the slot. */
        boolean drives(int s) {
            for (int value : slot) {
                if (value == s) {
                    return true;
                }
            }
            return false;
        }

        /**
         * acc holds 7 floats per slot: rotation xyz, position xyz, then the summed weight. Slot 2,
         * for example, uses 14–16, 17–19 and 20. Slots that would overrun acc are skipped.
         */
        public void addTo(float t, float w, float[] acc) {
            for (int i = 0; i < slot.length; i++) {
                int base = slot[i] * 7;
                if (base + 6 >= acc.length) {
                    continue;
                }
                int at = base + (pos[i] ? 3 : 0);
                sample(i, t, acc, at, w);
                // Each slot's weight is counted once, by its first track.
                if (first[i]) {
                    acc[base + 6] += w;
                }
            }
        }

        void sample(int track, float t, float[] out, int at, float w) {
            int s = start[track];
            int n = count[track];
            if (n == 0) {
                return;
            }
            int last = s + n - 1;
            // A single key, or a time at or before the first key, holds the first key's value.
            // Times past the last key hold the last value.
            if (n == 1 || t <= times[s]) {
                add(out, at, s, w);
                return;
            }
            if (t >= times[last]) {
                add(out, at, last, w);
                return;
            }
            int i = s;
            // This linear scan relies on keys being sorted ascending, which keys() guarantees. It
            // stops at the segment whose end time is at or after t.
            while (i + 1 <= last && times[i + 1] < t) {
                i++;
            }
            float span = times[i + 1] - times[i];
            // Two keys at the same time give a zero span, so the segment takes its start value
            // instead of dividing by zero.
            float lt = span <= 0 ? 0 : (t - times[i]) / span;
            // A segment's easing comes from the key it ends on.
            int code = ease[i + 1];
            for (int c = 0; c < 3; c++) {
                float v1 = values[i * 3 + c];
                float v2 = values[(i + 1) * 3 + c];
                float v;
                if (code == SpeciesClips.LINEAR) {
                    v = v1 + (v2 - v1) * lt;
                } else if (code == SpeciesClips.CATMULLROM) {
                    // Endpoints clamp to themselves, so a track's inner segments
                    // stay spline and its outer ones end on their keys.
                    if (lt >= 1f) {
                        v = v2;
                    } else {
                        float v0 = i - 1 >= s ? values[(i - 1) * 3 + c] : v1;
                        float v3 = i + 2 <= last ? values[(i + 2) * 3 + c] : v2;
                        v = (float) SpeciesClips.catmull(lt, v0, v1, v2, v3);
                    }
                } else {
                    // An eased segment reshapes its 0-to-1 progress along the easing curve.
                    v = v1 + (v2 - v1) * (float) SpeciesClips.eased(code, lt);
                }
                out[at + c] += w * v;
            }
        }

        private void add(float[] out, int at, int key, float w) {
            out[at] += w * values[key * 3];
            out[at + 1] += w * values[key * 3 + 1];
            out[at + 2] += w * values[key * 3 + 2];
        }
    }

    /** Uniform Catmull-Rom basis. */
    static double catmull(double t, double s0, double s1, double s2, double s3) {
        // At t = 0 this returns s1 and at t = 1 it returns s2, so the curve passes through both
        // inner keys.
        return 0.5 * ((2 * s1) + (s2 - s0) * t
                + (2 * s0 - 5 * s1 + 4 * s2 - s3) * t * t
                + (3 * s1 - s0 - 3 * s2 + s3) * t * t * t);
    }

    /** Easing family names, in code order. */
    private static final String[] FAMILIES = {"sine", "quad", "cubic", "quart", "quint", "expo", "circ", "back", "elastic"};

    static final int LINEAR = 0;
    static final int CATMULLROM = 1;

    /** Easing codes: LINEAR/CATMULLROM, then 2 + family*3 + kind (kind: in, out, inout). */
    static double eased(int code, double t) {
        // For example, code 13 gives k = 11, which is family 3 (quart) and kind 2 (in-out). Code 2
        // is ease-in sine.
        int k = code - 2;
        int family = k / 3;
        int kind = k % 3;
        if (family < 0 || family >= FAMILIES.length) {
            // A code past the last family leaves the progress linear.
            return t;
        }
        return switch (kind) {
            case 0 -> family(family, t);
            // Ease-out mirrors ease-in through the point (0.5, 0.5).
            case 1 -> 1 - family(family, 1 - t);
            // In-out runs ease-in at double speed over each half. With quad, t = 0.25 gives 0.5² /
            // 2 = 0.125.
            default -> t < 0.5 ? family(family, 2 * t) / 2 : 1 - family(family, 2 * (1 - t)) / 2;
        };
    }

    /** Each family's ease-in shape over the unit interval. */
    private static double family(int f, double t) {
        return switch (f) {
            case 0 -> 1 - Math.cos(t * Math.PI / 2); // sine
            case 1 -> t * t;
            case 2 -> t * t * t;
            case 3 -> Math.pow(t, 4);
            case 4 -> Math.pow(t, 5);
            // At t = 0 this gives 2^-10, about 0.001, rather than exactly 0. It reaches exactly 1
            // at t = 1.
            case 5 -> Math.pow(2, 10 * (t - 1)); // expo
            case 6 -> 1 - Math.sqrt(Math.max(0, 1 - t * t)); // circ
            // This dips below 0 before rising to 1. At t = 0.5 it is about -0.088.
            case 7 -> t * t * (2.70158 * t - 1.70158); // back
            default -> 1 - Math.pow(Math.cos(t * Math.PI / 2), 3) * Math.cos(t * Math.PI); // elastic
        };
    }

    /** A key's easing name, bare (CatmullRom) or paired (EaseInElastic): the code the segment ends on. */
    static int easeCode(@Nullable String easing) {
        if (easing == null) {
            return LINEAR;
        }
        String e = easing.toLowerCase(Locale.ROOT);
        if (e.equals("catmullrom")) {
            return CATMULLROM;
        }
        String[] kinds = {"easein", "easeout", "easeinout"};
        for (int f = 0; f < FAMILIES.length; f++) {
            // The match is on the exact lowercased name. For example, "EaseInOutQuad" becomes
            // "easeinoutquad", which is f = 1 and k = 2, giving code 7.
            for (int k = 2; k >= 0; k--) {
                if (e.equals(kinds[k] + FAMILIES[f])) {
                    return 2 + f * 3 + k;
                }
            }
        }
        return LINEAR; // unknown names fall back to linear
    }

    private final @Nullable Clip[] named = new Clip[NAMES.length];
    private @Nullable Clip land;
    private final Map<String, Clip> casts = new HashMap<>();
    private @Nullable String castStyle;

    /** The state's clip, or a fallback state's, or null. */
    public @Nullable Clip clip(int which) {
        Clip c = named[which];
        if (c != null) {
            return c;
        }
        // Fallbacks use only other states' own clips and never chain. CROUCH_WALK takes WALK's
        // clip, but never WALK's fallback to IDLE.
        for (int alt : FALLBACK[which]) {
            if (named[alt] != null) {
                return named[alt];
            }
        }
        return null;
    }

    /** Whether the state has its own clip, without fallback. */
    public boolean has(int which) {
        return named[which] != null;
    }

    public @Nullable Clip land() {
        return land;
    }

    public @Nullable Clip cast(String archetype) {
        return casts.get(archetype);
    }

    /** The cast style named by the file, or null. */
    public @Nullable String castStyle() {
        return castStyle;
    }

    /** Loads one race's clips with bones mapped to the fixed slots, in {@link StatureRig} order. */
    public static SpeciesClips loadFixed(String file) {
        return load(file, bone -> {
            // Bones are matched against the 16 fixed names. A bone outside them maps to -1 and
            // parse() drops it.
            for (int i = 0; i < 16; i++) {
                if (StatureRig.FIXED_NAMES[i].equals(bone)) {
                    return i;
                }
            }
            return -1;
        });
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This one shared instance is returned for every missing or unreadable file.
     */
    public static final SpeciesClips EMPTY = new SpeciesClips();

    public boolean isEmpty() {
        // A land clip alone does not make the set non-empty.
        return casts.isEmpty() && Arrays.stream(named).allMatch(c -> c == null);
    }

    static SpeciesClips load(String file, ToIntFunction<String> slotOf) {
        Identifier id = PelvanorTempest.id("animations/species/" + file + ".animation.json");
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
            // A missing file gives EMPTY silently. Only read and parse failures are logged.
            if (res.isEmpty()) {
                return EMPTY;
            }
            try (Reader reader = res.get().openAsReader()) {
                return parse(JsonParser.parseReader(reader).getAsJsonObject(), slotOf);
            }
        } catch (Exception e) {
            LOGGER.warn("Couldn't read the clips {}: {}", id, e.toString());
            return EMPTY;
        }
    }

    static SpeciesClips parse(JsonObject root, ToIntFunction<String> slotOf) {
        SpeciesClips out = new SpeciesClips();
        if (root.has("pelvanor_tempest:casts")) {
            out.castStyle = root.get("pelvanor_tempest:casts").getAsString();
        }
        JsonObject anims = root.getAsJsonObject("animations");
        if (anims == null) {
            return out;
        }
        for (Map.Entry<String, JsonElement> e : anims.entrySet()) {
            String full = e.getKey();
            // Only the part after the last dot is kept, so "animation.x.walk" becomes "walk". A
            // key with no dot is used whole.
            String name = full.substring(full.lastIndexOf('.') + 1);
            JsonObject a = e.getValue().getAsJsonObject();
            float length = a.has("animation_length") ? a.get("animation_length").getAsFloat() : 1f;
            JsonElement loopEl = a.get("loop");
            // Only a boolean true loops. Any other loop value counts as not looping.
            boolean loop = loopEl != null && loopEl.isJsonPrimitive() && loopEl.getAsJsonPrimitive().isBoolean()
                    && loopEl.getAsBoolean();
            float pin = a.has("pelvanor_tempest:pin") ? a.get("pelvanor_tempest:pin").getAsFloat()
                    : name.equals("run") ? 0f : 1f;
            List<float[]> tracks = new ArrayList<>();
            List<int[]> heads = new ArrayList<>();
            JsonObject bones = a.getAsJsonObject("bones");
            if (bones != null) {
                for (Map.Entry<String, JsonElement> b : bones.entrySet()) {
                    int slot = slotOf.applyAsInt(b.getKey());
                    if (slot < 0) {
                        continue; // a bone the model does not have
                    }
                    JsonObject channels = b.getValue().getAsJsonObject();
                    // Rotation is read before position, which keeps a bone's tracks adjacent as
                    // the Clip constructor requires.
                    for (int ch = 0; ch < 2; ch++) {
                        JsonElement track = channels.get(ch == 0 ? "rotation" : "position");
                        if (track == null) {
                            continue;
                        }
                        float[] keys = keys(track, ch == 1);
                        if (keys.length == 0) {
                            continue;
                        }
                        tracks.add(keys);
                        heads.add(new int[]{slot, ch, keys.length / 5});
                    }
                }
            }
            Clip clip = new Clip(name, length, loop, pin, tracks, heads);
            if (name.startsWith("cast_")) {
                // "cast_fire" is stored under archetype "fire". A later clip with the same name
                // replaces an earlier one.
                out.casts.put(name.substring(5), clip);
            } else if (name.equals("land")) {
                out.land = clip;
            } else {
                // A name that is not a state, a cast or "land" is parsed but kept nowhere.
                for (int i = 0; i < NAMES.length; i++) {
                    if (NAMES[i].equals(name)) {
                        out.named[i] = clip;
                    }
                }
            }
        }
        return out;
    }

    /**
     * One channel track as [time, x, y, z, easing] keys sorted by time, from a bare
     * vector or an object keyed by time. Position channels flip Y; rotations convert
     * from degrees to radians. Each key carries its segment's easing (linear when absent).
     */
    private static float[] keys(JsonElement track, boolean position) {
        List<float[]> list = new ArrayList<>();
        if (track.isJsonArray()) {
            // A bare vector becomes a single key at time 0.
            list.add(key(0f, track, position));
        } else if (track.isJsonObject()) {
            for (Map.Entry<String, JsonElement> k : track.getAsJsonObject().entrySet()) {
                float t;
                try {
                    // Object keys that are not numbers are skipped.
                    t = Float.parseFloat(k.getKey());
                } catch (NumberFormatException ex) {
                    continue;
                }
                list.add(key(t, k.getValue(), position));
            }
        }
        // JSON object order need not follow time, and sample() requires ascending times.
        list.sort((x, y) -> Float.compare(x[0], y[0]));
        float[] out = new float[list.size() * 5];
        for (int i = 0; i < list.size(); i++) {
            System.arraycopy(list.get(i), 0, out, i * 5, 5);
        }
        return out;
    }

    /** One key as [time, x, y, z, easing code], from a bare vector, a vector object or a post value. */
    private static float[] key(float t, JsonElement el, boolean position) {
        JsonArray vector;
        @Nullable String easing = null;
        if (el.isJsonArray()) {
            vector = el.getAsJsonArray();
        } else {
            JsonObject o = el.getAsJsonObject();
            if (o.has("vector")) {
                vector = o.getAsJsonArray("vector");
            } else if (o.has("post")) {
                JsonElement post = o.get("post");
                vector = post.isJsonArray() ? post.getAsJsonArray() : post.getAsJsonObject().getAsJsonArray("vector");
            } else {
                // A key with neither a vector nor a post value reads as all zeros.
                vector = new JsonArray();
            }
            // The easing applies to the segment that ends on this key.
            if (o.has("lerp_mode")) {
                // lerp_mode wins when both it and easing are present.
                easing = o.get("lerp_mode").getAsString();
            } else if (o.has("easing")) {
                easing = o.get("easing").getAsString();
            }
        }
        float x = vector.size() > 0 ? vector.get(0).getAsFloat() : 0f;
        float y = vector.size() > 1 ? vector.get(1).getAsFloat() : 0f;
        float z = vector.size() > 2 ? vector.get(2).getAsFloat() : 0f;
        if (position) {
            // Position Y is negated on load.
            y = -y;
        } else {
            // Rotations are stored in degrees in the file and sampled as radians.
            x *= Mth.DEG_TO_RAD;
            y *= Mth.DEG_TO_RAD;
            z *= Mth.DEG_TO_RAD;
        }
        return new float[]{t, x, y, z, easeCode(easing)};
    }
}
