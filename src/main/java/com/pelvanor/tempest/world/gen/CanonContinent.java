package com.pelvanor.tempest.world.gen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * The canon continent, answered from its extracted layout ({@code layout.json} plus four PNG
 * rasters). For each column it gives the region weights, the terrain channels and the biome key.
 *
 * <p>Column positions are warped with noise before the rasters are sampled; heights near water are
 * carved down to a bed, and heights near the cap are {@link #softCap soft-capped}.
 */
public final class CanonContinent implements ContinentLayout {

    public static final CanonContinent INSTANCE = new CanonContinent();

    /** Resource folder of the layout data. */
    static final String DIR = "/pelvanor_tempest/continent/";
    /** Broad noise warp applied to column positions before sampling. */
    static final double WARP_BROAD = 40.0;
    static final double WARP_BROAD_SCALE = 220.0;
    /** Fine noise warp applied on top of the broad one. */
    static final double WARP_FINE = 9.0;
    static final double WARP_FINE_SCALE = 41.0;

    /** Sea weight above which a land region wears its shore biome. */
    static final float SHORE_WEIGHT = 0.22F;
    /** Water distance below which a column takes its water's own biome. */
    static final float WATER_EDGE = 1.5F;
    /** Width of the bank over which the carved height eases back up to the dry height. */
    static final float BANK = 96.0F;
    /** Bed height at the water's edge, in blocks. */
    static final float BED_EDGE = 61.0F;
    /** How steeply a river bed drops with distance into the water. */
    static final float RIVER_SLOPE = 0.35F;
    /** A river never dives below this. */
    static final float RIVER_FLOOR = 53.0F;
    /** How steeply a lake bed drops with distance into the water. */
    static final float LAKE_SLOPE = 0.12F;
    /** A lake never dives below this. */
    static final float LAKE_FLOOR = 46.0F;

    /** Soft-cap knee: this far under the top, heights start to compress. */
    static final float CAP_KNEE = 100.0F;
    /** Kept free under the height cap. */
    static final float CAP_HEADROOM = 45.0F;

    /**
     * Must stay a power of two, because entry() picks a slot by masking with CACHE - 1.
     */
    private static final int CACHE = 64;

    /**
     * The index is the water kind from the second byte of water.png. Kind 0 means no water, and
     * kinds 3 and up are treated as lakes in compute(), so the order matters.
     */
    private static final String[] WATER_KEYS = {null, "ameld_river", "river", "siss_lake", "lake"};

    /**
     * Loaded lazily by data() with double-checked locking; volatile makes the loaded Data visible
     * to other threads.
     */
    private volatile Data data;
    /**
     * One cache per thread, so entries are reused without locking. The first cache use loads the
     * layout, because each entry is sized to the region count.
     */
    private final ThreadLocal<Entry[]> cache = ThreadLocal.withInitial(() -> {
        Entry[] e = new Entry[CACHE];
        int n = data().info.length;
        for (int i = 0; i < CACHE; i++) e[i] = new Entry(n);
        return e;
    });

    private CanonContinent() {}

    private Data data() {
        Data d = data;
        if (d == null) synchronized (this) {
            d = data;
            if (d == null) data = d = Data.load();
        }
        return d;
    }

    public double blocksPerKm() {
        return data().blocksPerKm;
    }

    /** The height cap the layout was baked with. */
    public int heightCap() {
        return data().heightCap;
    }

    /** The world border as the layout sees it: center x, center z, size (diameter) in blocks. */
    public double[] border() {
        Data d = data();
        return new double[] {d.borderX, d.borderZ, d.borderSize};
    }

    /** The raster frame: grid width, height, origin x, origin z (grid px 0,0), blocks per grid px. */
    public double[] raster() {
        Data d = data();
        return new double[] {d.idx.w, d.idx.h, d.originX, d.originZ, d.px};
    }

    /** The region with the largest weight at a raster pixel. */
    public int regionAtPixel(int i, int j) {
        Data d = data();
        // Each pixel packs four region ids and four weights, one per byte. The strict comparison
        // keeps the lower byte on ties.
        int ids = d.idx.get(i, j), ws = d.wgt.get(i, j), best = d.deepSea, bw = -1;
        for (int b = 0; b < 32; b += 8) {
            int q = (ws >>> b) & 0xFF;
            if (q > bw) { bw = q; best = (ids >>> b) & 0xFF; }
        }
        return best;
    }

    /** The depth byte of the terrain layer at a pixel. */
    public int depthAtPixel(int i, int j) {
        return (data().terrain.get(i, j) >>> 8) & 0xFF;
    }

    /** The blended dry blueprint height at a pixel — before capping, warping and offsets. */
    public float heightAtPixel(int i, int j) {
        Data d = data();
        int ids = d.idx.get(i, j), ws = d.wgt.get(i, j);
        float h = 0;
        for (int b = 0; b < 32; b += 8) {
            int q = (ws >>> b) & 0xFF;
            if (q != 0) h += q * (1F / 255) * d.profiles.get((ids >>> b) & 0xFF).height();
        }
        // The low byte of the terrain raster is the height boost, scaled by boostStep.
        return h + d.boostStep * (d.terrain.get(i, j) & 0xFF);
    }

    /** The blended interior relief/jaggedness at a pixel, as {@code {relief, jaggedness}}. */
    public float[] reliefAtPixel(int i, int j) {
        Data d = data();
        int ids = d.idx.get(i, j), ws = d.wgt.get(i, j);
        float r = 0, jag = 0;
        for (int b = 0; b < 32; b += 8) {
            int q = (ws >>> b) & 0xFF;
            if (q != 0) {
                RegionProfile p = d.profiles.get((ids >>> b) & 0xFF);
                r += q * (1F / 255) * p.relief();
                jag += q * (1F / 255) * p.jaggedness();
            }
        }
        return new float[] {r, jag};
    }

    /** The raw extracted water code at a pixel, as {@code {sd, kind}} (kind indexes WATER_KEYS). */
    public float[] waterAtPixel(int i, int j) {
        int w = data().water.get(i, j);
        // The low byte encodes signed distance with 64 at the edge and 2 per step. Example: code
        // 60 gives -8 (inside water), 255 gives 382.
        return new float[] {((w & 0xFF) - 64F) * 2F, (w >>> 8) & 0xFF};
    }

    @Override
    public List<String> regions() {
        return data().names;
    }

    @Override
    public List<RegionProfile> profiles() {
        return data().profiles;
    }

    @Override
    public ContinentLayout.Sample sample(int x, int z) {
        Entry e = entry(x, z);
        float[] w = new float[e.w.length];
        // Copied into a fresh array, so the cached entry never leaves this class.
        for (int k = 0; k < e.count; k++) w[e.idx[k]] = e.w[e.idx[k]];
        return new ContinentLayout.Sample(w, e.land);
    }

    @Override
    public float blended(int x, int z, ToDoubleFunction<RegionProfile> of) {
        Entry e = entry(x, z);
        List<RegionProfile> profiles = data().profiles;
        double v = 0;
        for (int k = 0; k < e.count; k++) v += e.w[e.idx[k]] * of.applyAsDouble(profiles.get(e.idx[k]));
        return (float) v;
    }

    @Override
    public float continents(int x, int z) {
        // Land positive, sea negative, within −0.6..0.6.
        return (entry(x, z).land - 0.5F) * 1.2F;
    }

    /** The value of one channel at a column. */
    @Override
    public float channel(RegionField.Channel channel, int x, int z) {
        Entry e = entry(x, z);
        return switch (channel) {
            case OFFSET -> e.offset;
            case FACTOR -> e.factor;
            case JAGGEDNESS -> e.jag;
            case RELIEF -> e.relief;
            case CONTINENTS -> (e.land - 0.5F) * 1.2F;
        };
    }

    /** Static per-channel ranges from the region profiles, slightly padded. */
    @Override
    public float[] bounds(RegionField.Channel channel) {
        // A copy, so callers can't alter the stored bounds.
        return data().bounds[channel.ordinal()].clone();
    }

    public float offset(int x, int z, int heightCap) {
        Entry e = entry(x, z);
        // The stored offset is for the cap the layout was baked with; other caps re-cap the
        // stored height.
        return heightCap == data().heightCap ? e.offset : offsetOf(softCap(e.height, heightCap));
    }

    public float[] offsetBounds(int heightCap) {
        return data().offsetBounds(heightCap);
    }

    /** Maps a height in blocks to the blend-domain offset. */
    static float offsetOf(float height) {
        // Example: height 64 gives -0.5, 128 gives 0, 256 gives 1.0.
        return (height + 64F) / 128F - 1.5F;
    }

    // ---- biomes -----------------------------------------------------------------------------

    private static final class Entry {
        long key = Long.MIN_VALUE;
        final float[] w;          // per-region blend weight
        /**
         * Four corners of at most four regions each give at most 16 distinct regions. The deep-sea
         * fallback is only added when none was found.
         */
        final int[] idx = new int[16];
        int count;
        float land, depth, waterSd;
        int waterKind;
        float height, offset, factor, jag, relief;

        Entry(int regions) {
            w = new float[regions];
        }

        void add(int r, float v) {
            // Only positive shares are listed, and each region enters idx once, on its first
            // share.
            if (v <= 0) return;
            if (w[r] == 0) idx[count++] = r;
            w[r] += v;
        }
    }

    @Override
    public String biomeKey(int x, int y, int z) {
        Entry e = entry(x, z);
        Data d = data();
        // Rivers and lakes on land carry their own named biome.
        if (e.waterKind != 0 && e.waterSd < WATER_EDGE && e.land > 0.5F) return WATER_KEYS[e.waterKind];

        // Dominant region names it; a touch of value noise lets neighbours leak across the edge.
        int best = e.idx[0];
        if (e.count > 1) {
            double bestV = -1;
            for (int k = 0; k < e.count; k++) {
                int r = e.idx[k];
                // The strict comparison keeps the earlier region on a tie. With one region, idx[0]
                // is the answer unchanged.
                double v = e.w[r] * (0.65 + 0.35 * (1 + GradientNoise2.noise(x / 24.0, z / 24.0, 300 + r)));
                if (v > bestV) { bestV = v; best = r; }
            }
        }
        Info ri = d.info[best];
        // A land region with enough sea weight wears its shore biome.
        if (!ri.sea && e.w[d.sea] + e.w[d.deepSea] > SHORE_WEIGHT) return ri.shore;
        // Far enough inland, the core biome; close to the coast, the fringe biome.
        if (ri.core != null && e.depth > ri.coreDepth + 80 * GradientNoise2.noise(x / 90.0, z / 90.0, 410))
            return ri.core;
        if (ri.fringe != null && e.depth < ri.fringeDepth + 60 * GradientNoise2.noise(x / 70.0, z / 70.0, 411))
            return ri.fringe;
        // North or south of the region's threshold, the neighbouring biome takes over.
        if (ri.north != null && z < ri.northZ + 120 * GradientNoise2.noise(x / 150.0, z / 150.0, 412))
            return ri.north;
        if (ri.south != null && z > ri.southZ + 120 * GradientNoise2.noise(x / 150.0, z / 150.0, 413))
            return ri.south;
        return ri.key;
    }

    private Entry entry(int x, int z) {
        // z is masked so its sign bits can't overwrite x in the upper half.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        int h = x * -1640531535 ^ z * -2048144777;
        // Two columns sharing a slot just evict each other and recompute.
        Entry e = cache.get()[(h ^ (h >>> 15)) & (CACHE - 1)];
        if (e.key != key) {
            compute(e, x, z);
            e.key = key;
        }
        return e;
    }

    private void compute(Entry e, int x, int z) {
        Data d = data();
        // Only the weights set last time are cleared, via idx, so a reset costs count rather than
        // the region count.
        for (int k = 0; k < e.count; k++) e.w[e.idx[k]] = 0;
        e.count = 0;

        // Warp the column position with noise, map it onto the raster and sample bilinearly.
        double wx = x + WARP_BROAD * GradientNoise2.fbm(x / WARP_BROAD_SCALE, z / WARP_BROAD_SCALE, 911)
                + WARP_FINE * GradientNoise2.noise(x / WARP_FINE_SCALE, z / WARP_FINE_SCALE, 912);
        double wz = z + WARP_BROAD * GradientNoise2.fbm(x / WARP_BROAD_SCALE, z / WARP_BROAD_SCALE, 921)
                + WARP_FINE * GradientNoise2.noise(x / WARP_FINE_SCALE, z / WARP_FINE_SCALE, 922);
        // The half-pixel shift treats pixel centres as sample points. Example: origin 0, px 4, wx
        // 6 gives u = 1.0, so i = 1, fu = 0, and all weight goes to pixel 1.
        double u = (wx - d.originX) / d.px - 0.5, v = (wz - d.originZ) / d.px - 0.5;
        int i = (int) Math.floor(u), j = (int) Math.floor(v);
        float fu = (float) (u - i), fv = (float) (v - j);
        // The four shares always sum to 1.
        float c00 = (1 - fu) * (1 - fv), c10 = fu * (1 - fv), c01 = (1 - fu) * fv, c11 = fu * fv;
        accumulate(e, d, i, j, c00);
        accumulate(e, d, i + 1, j, c10);
        accumulate(e, d, i, j + 1, c01);
        accumulate(e, d, i + 1, j + 1, c11);
        if (e.count == 0) e.add(d.deepSea, 1);   // nothing weighted here: deep sea

        // Terrain bytes: low = boost, second = depth in pixels. depth is multiplied by px to get
        // blocks.
        int t00 = d.terrain.get(i, j), t10 = d.terrain.get(i + 1, j);
        int t01 = d.terrain.get(i, j + 1), t11 = d.terrain.get(i + 1, j + 1);
        float boost = d.boostStep * (c00 * (t00 & 0xFF) + c10 * (t10 & 0xFF)
                + c01 * (t01 & 0xFF) + c11 * (t11 & 0xFF));
        e.depth = (float) d.px
                * (c00 * ((t00 >>> 8) & 0xFF) + c10 * ((t10 >>> 8) & 0xFF) + c01 * ((t01 >>> 8) & 0xFF)
                + c11 * ((t11 >>> 8) & 0xFF));

        // The signed water distance is blended; the water kind comes from the corner nearest
        // the water.
        int w00 = d.water.get(i, j), w10 = d.water.get(i + 1, j);
        int w01 = d.water.get(i, j + 1), w11 = d.water.get(i + 1, j + 1);
        // The raw codes are blended before decoding. The decoding is linear, so this equals
        // blending the distances.
        float code = c00 * (w00 & 0xFF) + c10 * (w10 & 0xFF) + c01 * (w01 & 0xFF) + c11 * (w11 & 0xFF);
        e.waterSd = (code - 64F) * 2F;
        // The smallest code is the corner deepest in or closest to water. Ties keep the first
        // corner in the order 00, 10, 01, 11.
        int nearest = w00;
        if ((w10 & 0xFF) < (nearest & 0xFF)) nearest = w10;
        if ((w01 & 0xFF) < (nearest & 0xFF)) nearest = w01;
        if ((w11 & 0xFF) < (nearest & 0xFF)) nearest = w11;
        e.waterKind = (nearest >>> 8) & 0xFF;
        // Unknown kinds count as no water, so WATER_KEYS is never indexed out of range.
        if (e.waterKind >= WATER_KEYS.length) e.waterKind = 0;

        float h = 0, f = 0, jg = 0, rl = 0;
        for (int k = 0; k < e.count; k++) {
            int r = e.idx[k];
            float wr = e.w[r];
            RegionProfile p = d.profiles.get(r);
            h += wr * p.height();
            f += wr * p.factor();
            jg += wr * p.jaggedness();
            rl += wr * p.relief();
        }
        // Clamped to 0..1 even if sea weights add past 1.
        e.land = Math.max(0, Math.min(1, 1 - e.w[d.sea] - e.w[d.deepSea]));
        h += boost;

        // Near rivers and lakes, carve the height down toward the bed.
        if (e.waterKind != 0) {
            float sd = e.waterSd, carved;
            float s;
            if (sd < 0) {
                // Inside the water: a bed sloping down from the edge, floored per kind.
                boolean lake = e.waterKind >= 3;   // siss_lake, lake
                // Example: a river at sd -20 gives 61 - 7 = 54 (above 53). A lake at sd -200 gives
                // 37, floored to 46.
                carved = lake
                        ? Math.max(LAKE_FLOOR, BED_EDGE + sd * LAKE_SLOPE)
                        : Math.max(RIVER_FLOOR, BED_EDGE + sd * RIVER_SLOPE);
                // s = 0 removes all relief and jaggedness inside the water.
                s = 0;
            } else {
                // On the bank: ease from the bed up to the dry height across BANK blocks.
                float t = Math.min(1, sd / BANK);
                // Smoothstep. Example: sd 48 gives t 0.5 and s 0.5, so a dry height of 101 carves
                // to 81.
                s = t * t * (3 - 2 * t);
                carved = BED_EDGE + (h - BED_EDGE) * s;
            }
            // Carving only ever lowers. A column already under the bed keeps its height.
            h = Math.min(h, carved);
            // Water and its bank lose relief and jaggedness in step with the height.
            rl *= s;
            jg *= s;
        }

        // Stored before soft-capping, so offset() can re-cap it for another height cap.
        e.height = h;
        e.offset = offsetOf(softCap(h, d.heightCap));
        e.factor = f;
        e.jag = jg;
        e.relief = rl;
    }

    private static void accumulate(Entry e, Data d, int i, int j, float share) {
        // Skips corners with zero share, so they add no regions to idx.
        if (share <= 0) return;
        int ids = d.idx.get(i, j), ws = d.wgt.get(i, j);
        for (int b = 0; b < 32; b += 8) {
            int q = (ws >>> b) & 0xFF;
            if (q != 0) e.add((ids >>> b) & 0xFF, share * q * (1F / 255));
        }
    }

    /**
     * Knee-compress from {@link #CAP_KNEE} under the effective cap minus {@link #CAP_HEADROOM}.
     * Monotonic and continuous, so the order of heights survives.
     */
    static float softCap(float h, int heightCap) {
        // Example, cap 320: top 275, knee 175. A height of 275 maps to 175 + 100/2 = 225. Results
        // stay below top however high h goes.
        float top = heightCap - CAP_HEADROOM;
        float knee = top - CAP_KNEE;
        if (h <= knee) return h;
        float over = h - knee;
        return knee + over / (1 + over / CAP_KNEE);
    }

    // ---- data -------------------------------------------------------------------------------

    private record Info(String key, String shore, boolean sea,
                        String core, float coreDepth, String fringe, float fringeDepth,
                        String north, float northZ, String south, float southZ) {}

    /** A raster stored in 32×32 tiles: a tile holding one value keeps only that value, so only
     *  varied tiles cost memory. */
    static final class Grid {
        private static final int S = 5, T = 1 << S;
        final int w, h;
        private final int tw;
        private final int outside;
        private final int[] uniform;
        private final int[][] tiles;

        Grid(LayoutPng.Image img, int outside) {
            w = img.width();
            h = img.height();
            this.outside = outside;
            // Rounds up, so a partial last tile row or column still gets a tile.
            tw = (w + T - 1) >> S;
            int th = (h + T - 1) >> S;
            uniform = new int[tw * th];
            tiles = new int[tw * th][];
            int[] px = img.pixels();
            for (int ty = 0; ty < th; ty++) for (int tx = 0; tx < tw; tx++) {
                // Edge tiles clamp to the last row and column, repeating those pixels past the
                // image.
                int first = px[Math.min(h - 1, ty << S) * w + Math.min(w - 1, tx << S)];
                boolean same = true;
                int[] tile = new int[T * T];
                for (int y = 0; y < T; y++) {
                    int py = Math.min(h - 1, (ty << S) + y);
                    for (int x = 0; x < T; x++) {
                        int v = px[py * w + Math.min(w - 1, (tx << S) + x)];
                        tile[(y << S) | x] = v;
                        same &= v == first;
                    }
                }
                uniform[ty * tw + tx] = first;
                // Uniform tiles keep no array; get() answers them from uniform.
                if (!same) tiles[ty * tw + tx] = tile;
            }
        }

        int get(int i, int j) {
            // Coordinates off the raster return this grid's outside value.
            if (i < 0 || j < 0 || i >= w || j >= h) return outside;
            int t = (j >> S) * tw + (i >> S);
            int[] tile = tiles[t];
            return tile == null ? uniform[t] : tile[((j & (T - 1)) << S) | (i & (T - 1))];
        }
    }

    private static final class Data {
        final List<String> names = new ArrayList<>();
        final List<RegionProfile> profiles = new ArrayList<>();
        Info[] info;
        int sea, deepSea, heightCap;
        float boostStep = 1, hLo, hHi;
        double blocksPerKm, originX, originZ, px;
        double borderX, borderZ, borderSize;
        Grid idx, wgt, terrain, water;
        final float[][] bounds = new float[RegionField.Channel.values().length][];

        static Data load() {
            try {
                Data d = new Data();
                JsonObject o;
                try (InputStream in = open("layout.json")) {
                    o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                d.blocksPerKm = o.get("blocks_per_km").getAsDouble();
                d.px = o.get("px").getAsDouble();
                d.originX = o.get("origin_x").getAsDouble();
                d.originZ = o.get("origin_z").getAsDouble();
                d.heightCap = o.get("height_cap").getAsInt();
                // Optional; boostStep stays 1 when absent.
                if (o.has("boost_step")) d.boostStep = o.get("boost_step").getAsFloat();

                JsonObject b = o.getAsJsonObject("border");
                d.borderX = b.get("center_x").getAsDouble();
                d.borderZ = b.get("center_z").getAsDouble();
                d.borderSize = b.get("size").getAsDouble();

                JsonArray regions = o.getAsJsonArray("regions");
                d.info = new Info[regions.size()];
                for (int i = 0; i < regions.size(); i++) {
                    JsonObject r = regions.get(i).getAsJsonObject();
                    String id = r.get("id").getAsString();
                    JsonArray p = r.getAsJsonArray("profile");
                    d.names.add(id);
                    d.profiles.add(new RegionProfile(p.get(0).getAsFloat(), p.get(1).getAsFloat(),
                            p.get(2).getAsFloat(), p.get(3).getAsFloat()));
                    d.info[i] = new Info(
                            r.get("key").getAsString(),
                            r.get("shore").getAsString(),
                            r.get("sea").getAsBoolean(),
                            pairKey(r, "core"), pairValue(r, "core"),
                            pairKey(r, "fringe"), pairValue(r, "fringe"),
                            pairKey(r, "north"), pairValue(r, "north"),
                            pairKey(r, "south"), pairValue(r, "south"));
                }
                // Both are required: land is derived from their weights, and deep sea is the
                // fallback region.
                d.sea = d.names.indexOf("sea");
                d.deepSea = d.names.indexOf("deep_sea");
                if (d.sea < 0 || d.deepSea < 0) throw new IllegalStateException("layout.json needs the regions sea and deep_sea");

                d.idx = grid("weights_idx.png", d.deepSea);   // outside the raster: deep sea
                d.wgt = grid("weights_w.png", 255);
                // Off the raster: no boost and zero depth.
                d.terrain = grid("terrain.png", 0);
                d.water = grid("water.png", 255);             // outside the raster: no water nearby

                d.bounds();
                return d;
            } catch (IOException e) {
                throw new UncheckedIOException("can't read the canon continent's layout (" + DIR + ")", e);
            }
        }

        /** Static ranges from the dry region profiles. */
        private void bounds() {
            float hLo = Float.MAX_VALUE, hHi = -Float.MAX_VALUE, fLo = Float.MAX_VALUE;
            float fHi = -Float.MAX_VALUE, jHi = 0, rHi = 0;
            for (RegionProfile p : profiles) {
                hLo = Math.min(hLo, p.height());
                hHi = Math.max(hHi, p.height());
                fLo = Math.min(fLo, p.factor());
                fHi = Math.max(fHi, p.factor());
                jHi = Math.max(jHi, p.jaggedness());
                rHi = Math.max(rHi, p.relief());
            }
            this.hLo = Math.min(hLo, LAKE_FLOOR);   // lake cells carve below their profile
            this.hHi = hHi + 255 * boostStep;       // the boost byte tops out at 255

            bounds[RegionField.Channel.OFFSET.ordinal()] = offsetBounds(heightCap);
            bounds[RegionField.Channel.FACTOR.ordinal()] = pad(fLo, fHi);
            bounds[RegionField.Channel.JAGGEDNESS.ordinal()] = pad(0, jHi);
            bounds[RegionField.Channel.RELIEF.ordinal()] = pad(0, rHi);
            bounds[RegionField.Channel.CONTINENTS.ordinal()] = new float[] {-0.601F, 0.601F};
        }

        /** The offset range at a given cap: from the lowest carved floor to the highest soft-capped
         *  height. */
        float[] offsetBounds(int cap) {
            // The top end follows the soft-capped highest height for this cap. The bottom end is
            // the lower of the lowest profile height and LAKE_FLOOR.
            return pad(offsetOf(hLo), offsetOf(Math.max(softCap(hHi, cap), Math.min(hHi, cap - CAP_HEADROOM - CAP_KNEE))));
        }

        /** A sliver of slack, so the endpoints aren't pinned dead against the range. */
        private static float[] pad(float lo, float hi) {
            // The slack is 0.1% of the span, at least 0.001. Example: lo 0, hi 2 gives 0.002 on
            // each side.
            float p = 0.001F * Math.max(1, hi - lo);
            return new float[] {lo - p, hi + p};
        }

        private static String pairKey(JsonObject r, String name) {
            JsonElement e = r.get(name);
            // A pair is [key, value]. A missing or null entry gives a null key and a value of 0,
            // which switches that rule off.
            return e == null || e.isJsonNull() ? null : e.getAsJsonArray().get(0).getAsString();
        }

        private static float pairValue(JsonObject r, String name) {
            JsonElement e = r.get(name);
            return e == null || e.isJsonNull() ? 0 : e.getAsJsonArray().get(1).getAsFloat();
        }

        private static Grid grid(String file, int outside) throws IOException {
            try (InputStream in = open(file)) {
                return new Grid(LayoutPng.read(in), outside);
            }
        }

        private static InputStream open(String file) throws IOException {
            // DIR starts with "/", so the path is resolved from the classpath root.
            InputStream in = CanonContinent.class.getResourceAsStream(DIR + file);
            if (in == null) throw new IOException("missing " + DIR + file);
            return new BufferedInputStream(in, 1 << 16);
        }
    }
}
