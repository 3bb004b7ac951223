package com.pelvanor.tempest.species;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Per-body eye height, width and height, read from a bundled table keyed by body name, and
 * applied to the player's standing and crouching dimensions.
 */
public final class StatureEyes {

    private static final String FILE = "/data/pelvanor_tempest/species/stature_eyes.json";
    // Vanilla player eye heights and box heights; crouching scales the body's values by these ratios.
    private static final float STANDING_EYE = 1.62f;
    private static final float CROUCHING_EYE = 1.27f;
    private static final float STANDING_HEIGHT = 1.8f;
    private static final float CROUCHING_HEIGHT = 1.5f;

    /**
     * Loaded on first use and kept. A missing or unreadable table is cached as empty and not read
     * again.
     */
    private static @Nullable Map<String, float[]> bodies;

    private StatureEyes() {}

    private static Map<String, float[]> bodies() {
        if (bodies == null) {
            final Map<String, float[]> out = new java.util.HashMap<>();
            try (final InputStream in = StatureEyes.class.getResourceAsStream(FILE)) {
                // A missing resource leaves the table empty.
                if (in != null) {
                    final JsonObject root = JsonParser.parseReader(
                            new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                    // Each entry is [eye, width, height] or a bare eye height.
                    for (final var e : root.getAsJsonObject("models").entrySet()) {
                        final var v = e.getValue();
                        if (v.isJsonArray()) {
                            final var a = v.getAsJsonArray();
                            // An array shorter than three entries throws. The catch below then
                            // empties the whole table, not just this entry.
                            out.put(e.getKey(), new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()});
                        } else {
                            // A bare number is the eye height alone.
                            out.put(e.getKey(), new float[]{v.getAsFloat(), 0, 0});
                        }
                    }
                }
            } catch (final Exception e) {
                out.clear(); // an unreadable table counts as empty
            }
            bodies = out;
        }
        return bodies;
    }

    /** [eye, width, height] for the player's body right now — {@code NONE} (eye -1) when the table has nothing. */
    public static float[] body(final Player player) {
        final Species species = Reincarnation.species(player);
        if (species == null) return NONE;
        final Map<String, float[]> all = bodies();

        // The deepest tier whose entry exists, else the bare species id.
        String base = null;
        // Tiers run from the current one down to 1. With entry "goblin_2" and tier 3, the base
        // becomes "goblin_2". Tier 0 or below goes straight to the bare id.
        for (int t = Evolution.tier(player); t > 0 && base == null; t--) {
            if (all.containsKey(species.id + "_" + t)) base = species.id + "_" + t;
        }
        if (base == null) base = species.id;

        // Then the gender, type and hair suffixes, each only if such an entry exists.
        final Gender gender = Reincarnation.gender(player);
        // Each suffix is added only when that exact key exists, and later suffixes build on
        // whatever base was reached.
        if (gender != null && all.containsKey(base + "_" + gender.code)) base = base + "_" + gender.code;

        final int type = Reincarnation.type(player), hair = Reincarnation.hair(player);
        if (type > 0 && all.containsKey(base + "_t" + type)) base = base + "_t" + type;
        if (hair > 0 && all.containsKey(base + "_h" + hair)) base = base + "_h" + hair;

        final float[] body = all.get(base);
        // Returns the cached array itself. Callers must not write into it.
        return body == null ? NONE : body;
    }

    /** The standing eye height alone. */
    public static float standing(final Player player) {
        // Gives -1 when the player has no species or no entry.
        return body(player)[0];
    }

    /** Species, tier, gender, type and hair packed into one key; {@code -1} without a species. */
    public static int bodyKey(final Player player) {
        final Species species = Reincarnation.species(player);
        final Gender gender = Reincarnation.gender(player);
        if (species == null) return -1;
        // Tier, type and hair must stay within 0 to 15, and gender within 0 to 6 (7 means none),
        // or keys collide. Ordinal 2, tier 1, no gender, type 0, hair 3 gives (33 * 8 + 7) = 271,
        // then (271 * 16 + 0) * 16 + 3 = 69379.
        final int key = (species.ordinal() * 16 + Evolution.tier(player)) * 8
                + (gender == null ? 7 : gender.ordinal());
        return (key * 16 + Reincarnation.type(player)) * 16 + Reincarnation.hair(player);
    }

    /**
     * The body's dimensions for standing and crouching — eye height, width and height from the
     * table; other poses and bodies without an entry keep {@code dims}.
     */
    public static EntityDimensions apply(final Player player, final Pose pose, final EntityDimensions dims) {
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return dims;
        final float[] body = body(player);
        float eye = body[0];
        // Covers both the -1 of NONE and an entry with eye height 0.
        if (eye <= 0) return dims;
        final float width = body[1] > 0 ? body[1] : dims.width();
        // A missing height falls back to the vanilla standing height, not to dims.height().
        float height = body[2] > 0 ? body[2] : STANDING_HEIGHT;
        // Crouching shrinks eye and box by vanilla's crouch-to-stand ratios.
        if (pose == Pose.CROUCHING) {
            // An eye height of 1.62 becomes 1.27, and a height of 1.8 becomes 1.5.
            eye *= CROUCHING_EYE / STANDING_EYE;
            height *= CROUCHING_HEIGHT / STANDING_HEIGHT;
        }
        // Keeps the eye inside the box. An eye of 2.0 with a height of 1.8 becomes 1.71.
        eye = Math.min(eye, height * 0.95f);
        // Attachment points scale by the change from the incoming dims, with the width ratio used
        // for both x and z.
        return new EntityDimensions(width, height, eye,
                dims.attachments().scale(width / dims.width(), height / dims.height(), width / dims.width()),
                dims.fixed());
    }
    private static final float[] NONE = {-1f, 0, 0};
}
