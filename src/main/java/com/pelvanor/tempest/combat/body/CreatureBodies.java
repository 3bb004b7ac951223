/*
 * Reads every creature's body description from a bundled JSON resource once, while the class
 * initialises, and keeps it in a map keyed by the entity type's registry path. Each entry becomes
 * a Body holding its model pose, hitbox parts, attack moves keyed by clip name and an optional
 * trail. Every point resolves its bone name to an index through the creature's model at load time.
 * Callers reach a body through of(), which accepts only the pelvanor_tempest namespace. A Body
 * also finds moves by full clip or bare attack name and lists every bone it refers to.
 */
package com.pelvanor.tempest.combat.body;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * Where every part of every Tempest creature is, and where each of its strikes reaches.
 *
 * <p>Read from {@code pelvanor_tempest/creature_bodies.json}.
 */
public final class CreatureBodies {

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
     * this class's package.
     */
    private static final String FILE = "/data/pelvanor_tempest/creature_bodies.json";

    /** A bone and the position marked on it. */
    public record Point(String bone, int index, double[] at) {
    }

    /** A named hitbox part centred on a point, with its size and factor. */
    public record Part(String name, Point centre, float w, float h, float factor) {
    }

    /**
     * Tips and bases are parallel lists with one entry per origin, so index i in one matches index
     * i in the other; a base is null when its origin had no "from" object.
     */
    public record Move(
        String clip, String kind, boolean area, boolean travel,
        double contact, double slack, double legacy, List<Point> tips, List<@Nullable Point> bases) {
    }

    /** A segmented spine trailing behind the head, and the parts along it. */
    public record Trail(
        double neckBack, int segments, double segment, double sway, double wave, double swayIn,
        String bone, int per, float w, float h, double y) {
    }

    /**
     * The moves map is keyed by the JSON key, and that same key is stored as each Move's clip;
     * boxW and boxH are the first two numbers of "box".
     */
    public record Body(
        String id, ModelPose model, double px, @Nullable String idle,
        boolean flyer, float boxW, float boxH, List<Part> parts, Map<String, Move> moves,
        @Nullable String melee, @Nullable Trail trail) {

        /** A move by full clip name or bare attack name; null when there is none. */
        public @Nullable Move move(@Nullable String anim) {
            if (anim == null) {
                return null;
            }
            // Keys are matched after lowercasing with Locale.ROOT, so stored keys must already be
            // lowercase to be found. For example, "Bite" becomes "bite"; that has no dot, so
            // "attack.bite" is tried next. "attack.Bite" becomes "attack.bite" and gets no
            // fallback.
            String a = anim.toLowerCase(Locale.ROOT);
            Move m = moves.get(a);
            if (m == null && a.indexOf('.') < 0) {
                m = moves.get("attack." + a);
            }
            return m;
        }

        /** The creature's melee move, if it names one. */
        public @Nullable Move mainMove() {
            // A melee name that is not a key in moves also yields null.
            return melee == null ? null : moves.get(melee);
        }

        /** Every bone the parts, moves and trail refer to. */
        public List<String> bones() {
            // Bones keep the order they are first seen: parts, then each move's tips and bases,
            // then trail links. The contains check drops repeats.
            List<String> out = new ArrayList<>();
            for (Part p : parts) {
                if (!out.contains(p.centre.bone)) {
                    out.add(p.centre.bone);
                }
            }
            for (Move m : moves.values()) {
                for (Point t : m.tips) {
                    if (!out.contains(t.bone)) {
                        out.add(t.bone);
                    }
                }
                for (Point b : m.bases) {
                    if (b != null && !out.contains(b.bone)) {
                        out.add(b.bone);
                    }
                }
            }
            if (trail != null) {
                // Trail bones are numbered from 1 to segments by filling the "{}" placeholder. For
                // example, a pattern "spine{}" with 3 segments gives spine1, spine2 and spine3.
                for (int k = 1; k <= trail.segments; k++) {
                    String s = trail.bone.replace("{}", Integer.toString(k));
                    if (!out.contains(s)) {
                        out.add(s);
                    }
                }
            }
            return out;
        }
    }

    /**
     * This runs during class initialisation, so a missing or unreadable file fails the first use
     * of CreatureBodies.
     */
    private static final Map<String, Body> BODIES = load();

    private CreatureBodies() {
    }

    public static @Nullable Body of(Entity e) {
        return of(e.getType());
    }

    public static @Nullable Body of(EntityType<?> type) {
        Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Only types in the pelvanor_tempest namespace have bodies. Other namespaces get null even
        // when the path matches.
        return key != null && key.getNamespace().equals("pelvanor_tempest")
            ? BODIES.get(key.getPath()) : null;
    }

    public static Map<String, Body> all() {
        // This is a read-only view in file order, since load fills a LinkedHashMap.
        return Collections.unmodifiableMap(BODIES);
    }

    private static Map<String, Body> load() {
        Map<String, Body> out = new LinkedHashMap<>();
        JsonObject root;
        // Try-with-resources closes the stream even when parsing throws.
        try (InputStream in = CreatureBodies.class.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException("missing " + FILE);
            }
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + FILE, e);
        }

        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("creatures").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            // A creature whose model ModelPose.of cannot supply is skipped entirely, so of()
            // returns null for its type.
            ModelPose model = ModelPose.of(c.get("model").getAsString());
            if (model == null) {
                continue;
            }

            List<Part> parts = new ArrayList<>();
            for (JsonElement pe : c.getAsJsonArray("parts")) {
                JsonObject p = pe.getAsJsonObject();
                parts.add(new Part(p.get("name").getAsString(), point(model, p),
                    p.get("w").getAsFloat(), p.get("h").getAsFloat(), p.get("factor").getAsFloat()));
            }

            Map<String, Move> moves = new HashMap<>();
            for (Map.Entry<String, JsonElement> me : c.getAsJsonObject("moves").entrySet()) {
                JsonObject m = me.getValue().getAsJsonObject();
                List<Point> tips = new ArrayList<>();
                List<@Nullable Point> bases = new ArrayList<>();
                for (JsonElement oe : m.getAsJsonArray("origins")) {
                    JsonObject o = oe.getAsJsonObject();
                    tips.add(point(model, o));
                    // The null placeholder keeps bases the same length as tips.
                    bases.add(o.has("from") ? point(model, o.getAsJsonObject("from")) : null);
                }
                // An absent or JSON-null legacy defaults to 1.0; absent area and travel default to
                // false.
                double legacy = m.has("legacy") && !m.get("legacy").isJsonNull() ? m.get("legacy").getAsDouble() : 1.0;
                boolean area = m.has("area") && m.get("area").getAsBoolean();
                boolean travel = m.has("travel") && m.get("travel").getAsBoolean();
                // Bases is wrapped rather than passed to List.copyOf because copyOf rejects null
                // elements.
                moves.put(me.getKey(), new Move(me.getKey(), m.get("kind").getAsString(), area, travel,
                    m.get("contact").getAsDouble(), m.get("slack").getAsDouble(), legacy,
                    List.copyOf(tips), Collections.unmodifiableList(bases)));
            }

            Trail trail = null;
            if (c.has("trail")) {
                JsonObject t = c.getAsJsonObject("trail");
                // Once "trail" is present, every field in it is required; a missing one makes get
                // return null and the getAs call throw.
                trail = new Trail(t.get("neck_back").getAsDouble(), t.get("segments").getAsInt(),
                    t.get("segment").getAsDouble(), t.get("sway").getAsDouble(), t.get("wave").getAsDouble(),
                    t.get("sway_in").getAsDouble(), t.get("bone").getAsString(), t.get("per").getAsInt(),
                    t.get("w").getAsFloat(), t.get("h").getAsFloat(), t.get("y").getAsDouble());
            }

            // Box must hold at least two numbers, width then height.
            JsonArray box = c.getAsJsonArray("box");
            // Idle and melee stay null when absent or JSON null; flyer defaults to false.
            String idle = c.has("idle") && !c.get("idle").isJsonNull() ? c.get("idle").getAsString() : null;
            String melee = c.has("melee") && !c.get("melee").isJsonNull() ? c.get("melee").getAsString() : null;
            boolean flyer = c.has("flyer") && c.get("flyer").getAsBoolean();
            out.put(e.getKey(), new Body(e.getKey(), model, c.get("px").getAsDouble(), idle, flyer,
                box.get(0).getAsFloat(), box.get(1).getAsFloat(),
                List.copyOf(parts), Collections.unmodifiableMap(moves), melee, trail));
        }
        return out;
    }

    private static Point point(ModelPose model, JsonObject o) {
        // "at" must hold at least three numbers; any beyond the third are ignored.
        JsonArray a = o.getAsJsonArray("at");
        String bone = o.get("bone").getAsString();
        return new Point(bone, model.bone(bone),
            new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()});
    }
}
