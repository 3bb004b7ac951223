package com.pelvanor.tempest.client.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * The shared look of the world map: its textures, the ARGB palette and the colour helpers the
 * land is painted with ({@link MapLand}).
 * <p>
 * The region palette, water colours, paper, ink mix and height lines are read once from
 * assets/pelvanor_tempest/map/palette.json.
 */
public final class MapStyle {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MapStyle() {
    }

    /** A map texture under {@code textures/gui/map/}. */
    private static Identifier tex(String name) {
        return PelvanorTempest.id("textures/gui/map/" + name + ".png");
    }

    public static final Identifier FRAME = tex("frame");
    public static final Identifier PARCHMENT = tex("parchment");
    public static final Identifier TAG = tex("tag");
    public static final Identifier COMPASS = tex("compass");
    public static final Identifier RING = tex("ring");
    public static final Identifier ICONS = tex("icons");
    public static final Identifier GLOW = PelvanorTempest.id("textures/gui/species_glow.png");

    /** The map's own sheets: frame, parchment, tag, compass, ring, icons. */
    public static Identifier[] textures() {
        return new Identifier[] {FRAME, PARCHMENT, TAG, COMPASS, RING, ICONS};
    }

    // The palette, ARGB.
    public static final int GOLD = 0xFFF3CB55;
    public static final int GOLD_DARK = 0xFFC8962C;
    public static final int TEXT = 0xFFE9EFF8;
    public static final int MUTED = 0xFF93A9C6;
    public static final int INK = 0xFF3A2812;
    public static final int WOOD_DARK = 0xFF1A110A;
    public static final int LOW = 180;
    public static final int NORMAL = 220;
    public static final int HIGH = 255;

    /** How a region is drawn. */
    public enum Look { SEA, PLAIN, FOREST, MOUNTAIN, DESERT, MARSH }

    public record Region(int colour, Look look, int label) {
    }

    /**
     * regions is null until the first load(). Every getter below calls regions() first, so the
     * palette fields are read before use.
     */
    private static Map<String, Region> regions;

    // Water, paper, ink mix and height lines; overwritten from palette.json, these are the
    // fallbacks.
    private static int river = 0xFF4468C0;
    private static int ameld = 0xFF3F62BC;
    private static int lake = 0xFF4A70C4;
    private static int shallow = 0xFF5A86C8;
    private static int paper = 0xFFE4D3A6;
    private static float inkMix = 0.16f;
    private static int snowLine = 330;
    private static int rockLine = 230;

    public static synchronized Map<String, Region> regions() {
        // load() always leaves regions non-null, so even after a failed read it never runs again.
        if (regions == null) {
            load();
        }
        return regions;
    }

    public static Region region(String id) {
        var r = regions().get(id);
        // Unknown ids get a plain green region with no label.
        return r != null ? r : new Region(0xFF8FB24A, Look.PLAIN, 0);
    }

    /** The colour of a water kind: 1 is the Ameld, 3 and up are lakes, the rest rivers. */
    public static int water(int kind) {
        regions();
        // Kinds 0 and 2 also fall to the river colour.
        return kind == 1 ? ameld : kind >= 3 ? lake : river;
    }

    public static int shallow() {
        regions();
        return shallow;
    }

    public static int paper() {
        regions();
        return paper;
    }

    public static int snowLine() {
        regions();
        return snowLine;
    }

    public static int rockLine() {
        regions();
        return rockLine;
    }

    private static void load() {
        var out = new HashMap<String, Region>();
        try (var in = MapStyle.class.getResourceAsStream("/assets/pelvanor_tempest/map/palette.json")) {
            // Any failure from here on is logged, and the regions read so far are kept. Fields not
            // yet assigned keep their fallbacks.
            if (in == null) {
                throw new IOException("missing palette.json");
            }
            var o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var e : o.getAsJsonObject("regions").entrySet()) {
                var r = e.getValue().getAsJsonObject();
                // Style names match case-insensitively. An unknown one throws and ends the read.
                var look = Look.valueOf(r.get("style").getAsString().toUpperCase(Locale.ROOT));
                out.put(e.getKey(), new Region(hex(r.get("colour").getAsString()), look,
                        r.has("label") ? r.get("label").getAsInt() : 0));
            }
            var w = o.getAsJsonObject("water");
            river = hex(w.get("river").getAsString());
            ameld = hex(w.get("ameld").getAsString());
            lake = hex(w.get("lake").getAsString());
            shallow = hex(w.get("shallow").getAsString());
            paper = hex(o.get("paper").getAsString());
            inkMix = o.get("ink_mix").getAsFloat();
            snowLine = o.get("snow_line").getAsInt();
            rockLine = o.get("rock_line").getAsInt();
        } catch (Exception e) {
            LOGGER.warn("[Pelvanor] map palette couldn't be read: {}", e.toString());
        }
        regions = out;
    }

    private static int hex(String s) {
        // Alpha is always forced opaque: "#3A2812" and "3A2812" both give 0xFF3A2812.
        return (int) (0xFF000000L | Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
    }

    /** Scales the RGB channels by {@code step / 255}, keeping alpha. */
    public static int bright(int argb, int step) {
        // The scaling is integer and truncates: channel 128 at step 205 gives 102. Step 255 leaves
        // the colour unchanged.
        int r = ((argb >> 16) & 0xFF) * step / 255;
        int g = ((argb >> 8) & 0xFF) * step / 255;
        int b = (argb & 0xFF) * step / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Blends {@code a} towards {@code b} by {@code t}, keeping {@code a}'s alpha. */
    public static int mix(int a, int b, float t) {
        // t must lie in [0, 1]. Outside it a channel can leave 0..255 and spill into its
        // neighbours.
        int r = Math.round(((a >> 16) & 0xFF) * (1f - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1f - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1f - t) + (b & 0xFF) * t);
        return (a & 0xFF000000) | (r << 16) | (g << 8) | bl;
    }

    /**
     * Ink on paper: 15% towards grey, then blended with the paper colour by the palette's ink
     * mix.
     */
    public static int ink(int argb) {
        regions();
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Luma-weighted grey. For pure red the grey is 76, so red falls 15% of the way to 229, and
        // green and blue rise to 11.
        int grey = (r * 30 + g * 59 + b * 11) / 100;
        int c = (argb & 0xFF000000) | ((r + (grey - r) * 15 / 100) << 16)
                | ((g + (grey - g) * 15 / 100) << 8) | (b + (grey - b) * 15 / 100);
        return mix(c, paper, inkMix);
    }

    /** Discrete relief shade from a slope: three steps, never a gradient. */
    public static int slope(float rise, float flat) {
        return rise > flat ? HIGH : rise < -flat ? LOW : NORMAL;
    }

    /** A lattice hash of {@code (x, z, seed)} in [0, 1). */
    public static float hash(int x, int z, int seed) {
        // Overflow wraps as int arithmetic does. The low 24 bits give 0..16777215, scaled into [0,
        // 1).
        int n = x * 374761393 + z * 668265263 + seed * 362437;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /** The ARGB the palette writes, in the ABGR the texture wants. */
    public static int abgr(int argb) {
        // Swaps the red and blue bytes, keeping alpha and green.
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }
}
