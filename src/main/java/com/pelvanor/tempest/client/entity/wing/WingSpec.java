/*
 * Reads a per-model JSON file into immutable records: each wing has named anchors (bone, texture
 * fractions, bones to rest on) and panels bounded by two side edges and a root edge. load finds
 * the file from the model id, and any read or parse failure is logged and reported as empty. parse
 * merges a uniform grid with the anchors' own stations, so every sampled grid row or column lands
 * exactly on each anchor. anchorBones gathers anchor names from all wings.
 */
package com.pelvanor.tempest.client.entity.wing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/** A wing mesh spec, read from {@code wings/<model>.json} in the model's namespace. */
public record WingSpec(String model, float spanU, float spanV, String textureSuffix,
                       List<Wing> wings) {

    /**
     * The bone name is the anchor's map key, and u and v are fractions of the spec's span; on is
     * empty when the JSON has no "on" array.
     */
    public record Anchor(String bone, float u, float v, List<String> on) {
    }

    /**
     * Each value in s is the station of the anchor at the same index in anchors, and on lists the
     * bones this edge should lie on.
     */
    public record Edge(List<String> anchors, float[] s, List<String> on) {
    }

    /**
     * us holds the stations across the root edge and vs the stations along the a and b edges.
     */
    public record Panel(Edge a, Edge b, Edge root, float bow, float[] us, float[] vs) {
    }

    public record Wing(String side, Map<String, Anchor> anchors, List<Panel> panels) {
    }

    /** Read and parse, or empty if the spec is missing or malformed. */
    public static Optional<WingSpec> load(ResourceManager resources, Identifier model) {
        String path = model.getPath();
        // Only the last path segment is used, so a model id path "geo/hawk" is read from
        // "wings/hawk.json" in the same namespace.
        String name = path.substring(path.lastIndexOf('/') + 1);
        Optional<Resource> res = resources.getResource(Identifier.fromNamespaceAndPath(model.getNamespace(), "wings/" + name + ".json"));
        if (res.isEmpty()) {
            return Optional.empty();
        }
        try (Reader r = res.get().openAsReader()) {
            return Optional.of(parse(JsonParser.parseReader(r).getAsJsonObject()));
        } catch (Exception e) {
            LogUtils.getLogger().error("Bad wing spec for {}", model, e);
            return Optional.empty();
        }
    }

    public static WingSpec parse(JsonObject o) {
        JsonArray span = o.getAsJsonArray("span");
        List<Wing> wings = new ArrayList<>();
        for (JsonElement we : o.getAsJsonArray("wings")) {
            JsonObject w = we.getAsJsonObject();
            // Insertion order keeps the file's anchor order, which anchorBones then reproduces.
            Map<String, Anchor> anchors = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : w.getAsJsonObject("anchors").entrySet()) {
                JsonObject a = e.getValue().getAsJsonObject();
                JsonArray uv = a.getAsJsonArray("uv");
                anchors.put(e.getKey(), new Anchor(e.getKey(), uv.get(0).getAsFloat(),
                        uv.get(1).getAsFloat(), strings(a.getAsJsonArray("on"))));
            }
            List<Panel> panels = new ArrayList<>();
            for (JsonElement pe : w.getAsJsonArray("panels")) {
                JsonObject p = pe.getAsJsonObject();
                Edge a = edge(p.getAsJsonObject("a"));
                Edge b = edge(p.getAsJsonObject("b"));
                Edge root = edge(p.getAsJsonObject("root"));
                // The first grid number is the count of uniform intervals across the root, and the
                // second is the count along the side edges.
                JsonArray grid = p.getAsJsonArray("grid");
                // The sample stations always include every anchor station exactly.
                panels.add(new Panel(a, b, root, p.get("bow").getAsFloat(),
                        samples(grid.get(0).getAsInt(), root.s),
                        samples(grid.get(1).getAsInt(), a.s, b.s)));
            }
            wings.add(new Wing(w.get("side").getAsString(), anchors, panels));
        }
        // The "_wing" suffix is used only when "texture_suffix" is absent.
        String suffix = o.has("texture_suffix") ? o.get("texture_suffix").getAsString() : "_wing";
        return new WingSpec(o.get("model").getAsString(), span.get(0).getAsFloat(),
                span.get(1).getAsFloat(), suffix, wings);
    }

    private static Edge edge(JsonObject e) {
        JsonArray s = e.getAsJsonArray("s");
        float[] params = new float[s.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = s.get(i).getAsFloat();
        }
        return new Edge(strings(e.getAsJsonArray("anchors")), params, strings(e.getAsJsonArray("on")));
    }

    /**
     * A null array gives an empty list, which is why "on" may be left out, while a missing
     * "anchors" array on an edge yields an edge with no anchors.
     */
    private static List<String> strings(@Nullable JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Uniform samples rounded to six decimals, plus every anchor station, sorted. */
    private static float[] samples(int n, float[]... params) {
        TreeSet<Float> vals = new TreeSet<>();
        // For n = 3 this adds 0, 0.333333, 0.666667 and 1; anchor stations are added unrounded, so
        // the set drops only exact duplicates.
        for (int i = 0; i <= n; i++) {
            vals.add(Math.round(i / (float) n * 1_000_000f) / 1_000_000f);
        }
        for (float[] s : params) {
            for (float v : s) {
                vals.add(v);
            }
        }
        float[] out = new float[vals.size()];
        int i = 0;
        for (float v : vals) {
            out[i++] = v;
        }
        return out;
    }

    /** Every anchor bone the spec references. */
    public List<String> anchorBones() {
        // Two wings that use the same anchor name make that name appear twice.
        List<String> out = new ArrayList<>();
        for (Wing w : wings) {
            out.addAll(w.anchors().keySet());
        }
        return out;
    }
}
