package com.pelvanor.tempest.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.client.map.MapStyle.Look;
import com.pelvanor.tempest.client.map.MapStyle.Region;
import com.pelvanor.tempest.world.gen.CanonContinent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The drawn land of the world map - painted from the canon raster rather than the real
 * surface, so every river, hill and coast is where the generator put it.
 * <p>
 * The land is painted once per level in {@link #LEVELS}: a level merges {@code f x f}
 * raster texels into one, with the height averaged and the water kept. The per-pixel walk
 * over the raster (region, water, height) happens once, at full resolution ({@link Base}),
 * and each level is painted from it. Texels outside the border stay transparent.
 */
public final class MapLand {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MapLand() {
    }

    /**
     * The texel factors, fine to coarse: level {@code k} merges {@code LEVELS[k] x LEVELS[k]}
     * raster texels into one.
     */
    static final int[] LEVELS = {1, 2, 4};

    /** What the bake yields: one image per level and the open-sea tile, not yet uploaded. */
    private record Baked(NativeImage[] images, NativeImage sea, int w, int h, double ox, double oz, double px,
            double[] border, List<Label> labels) {
    }

    /** One region label: where it stands and up to how many blocks per pixel it still shows. */
    public record Label(String region, String key, int x, int z, int maxBlocksPerPixel) {
    }

    /**
     * The ready land: one texture per level plus the open-sea tile. {@code blocksPerTexel} is
     * the finest level's.
     */
    public record Land(
            DynamicTexture[] levels,
            DynamicTexture sea,
            int width,
            int height,
            double originX,
            double originZ,
            double blocksPerTexel,
            /** The square edge of the drawn land: centre x, centre z, side length. */
            double[] border,
            /** The region names written on the map, widest-showing first. */
            List<Label> labels) {

        public DynamicTexture texture() {
            return this.levels[0];
        }

        /**
         * The coarsest level whose texels are no bigger than a screen pixel at this zoom
         * ({@code blocksPerScreenPixel}), with a little slack so it switches a bit early.
         */
        public int level(double blocksPerScreenPixel) {
            // Level sizes grow with k, so the last k that fits wins, and level 0 stays when none
            // fits. With 2 blocks per texel and 4 blocks per screen pixel the limit is 5: sizes 2
            // and 4 fit and 8 does not, so level 1.
            int best = 0;
            for (int k = 0; k < this.levels.length; k++) {
                if (this.blocksPerTexel * LEVELS[k] <= blocksPerScreenPixel * 1.25) {
                    best = k;
                }
            }
            return best;
        }
    }

    /**
     * Only land is volatile. pending and failed are read and written only inside get().
     */
    private static volatile @Nullable Land land;
    private static @Nullable CompletableFuture<Baked> pending;
    private static boolean failed;

    /** How long the last bake took, in ms ({@code -1} = not done yet). */
    public static volatile long bakeMs = -1;

    private static final int SNOW = 0xFFF2F4F6;
    private static final int ROCK = 0xFF8A8580;
    private static final int COAST_INK = 0xFF4A3418;
    private static final int LOWEST = 150;
    private static final int LIT = 238;
    private static final int DEEP = 190;
    public static final int SEA_TILE = 256;

    /**
     * The land, or {@code null} while it's still being baked off the client thread, or if the
     * bake failed; the map then draws without it.
     */
    public static @Nullable Land get() {
        var land = MapLand.land;
        // failed is never cleared, so a failed bake is not retried and this keeps returning null.
        if (land != null || failed) {
            return land;
        }
        if (pending == null) {
            // The first call starts the bake on the common pool. The textures are made and
            // uploaded here in get(), never in the bake.
            pending = CompletableFuture.supplyAsync(MapLand::bake);
        }
        // This polls without blocking, so join() below is reached only once the bake is done.
        if (!pending.isDone()) {
            return null;
        }
        try {
            // If the bake threw, join() rethrows it wrapped in a CompletionException, and the
            // catch below turns that into failed.
            var b = pending.join();
            var tex = new DynamicTexture[b.images.length];
            for (int k = 0; k < tex.length; k++) {
                tex[k] = new DynamicTexture(() -> "pelvanor_tempest world map land", b.images[k]);
                tex[k].upload();
            }
            var sea = new DynamicTexture(() -> "pelvanor_tempest world map open sea", b.sea);
            sea.upload();
            // land is assigned last, so ready() turns true only once every level and the sea tile
            // are uploaded.
            land = MapLand.land = new Land(tex, sea, b.w, b.h, b.ox, b.oz, b.px, b.border, b.labels);
        } catch (Exception e) {
            LOGGER.error("[Pelvanor] the world map's land couldn't be drawn", e);
            failed = true;
        }
        // pending is cleared after success and failure alike. Once land or failed is set, later
        // calls return before reaching here.
        pending = null;
        return land;
    }

    /** Is the land already there? */
    public static boolean ready() {
        return land != null;
    }

    /** The full-resolution per-texel data the levels are painted from. */
    private record Base(int w, int h, double ox, double oz, double px, byte[] region, float[] height,
            byte[] waterKind, float[] waterSd, Region[] style, boolean[] sea) {
    }

    /**
     * Runs off the client thread: one full-resolution walk over the canon raster (region,
     * water, height and label spots), then one painting per level and the open-sea tile.
     */
    private static Baked bake() {
        long t0 = System.nanoTime();
        var c = CanonContinent.INSTANCE;
        double[] r = c.raster();
        // The raster array holds width, height, origin x, origin z and blocks per texel, in that
        // order.
        int w = (int) r[0];
        int h = (int) r[1];
        double ox = r[2];
        double oz = r[3];
        double px = r[4];
        double[] border = c.border();
        var names = c.regions();
        int n = names.size();
        var style = new Region[n];
        var sea = new boolean[n];
        // Region indices are positions in names, and regionAtPixel's result indexes style and sea
        // directly.
        for (int i = 0; i < n; i++) {
            style[i] = MapStyle.region(names.get(i));
            sea[i] = style[i].look() == Look.SEA;
        }
        var region = new byte[w * h];
        var waterKind = new byte[w * h];
        var height = new float[w * h];
        var waterSd = new float[w * h];
        var bestDepth = new int[n];
        var bestAt = new int[n];
        // -1 marks a region with no texel seen yet. Any depth of 0 or more replaces it.
        Arrays.fill(bestDepth, -1);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int k = j * w + i;
                int reg = c.regionAtPixel(i, j);
                // The index is stored as a byte and read back with & 0xFF, so it must lie in
                // 0..255.
                region[k] = (byte) reg;
                var water = c.waterAtPixel(i, j);
                waterSd[k] = water[0];
                waterKind[k] = (byte) water[1];
                // Land gets hills and ridges on top of the canon height, scaled by the
                // region's relief.
                float hh = c.heightAtPixel(i, j);
                if (!sea[reg]) {
                    var rel = c.reliefAtPixel(i, j);
                    // World position of the texel's centre.
                    double x = ox + (i + 0.5) * px;
                    double z = oz + (j + 0.5) * px;
                    // Broad hills and sharp ridges, from the map's own noise.
                    double hills = (fbm(x / 900.0, z / 900.0, 3) - 0.5) * 2 * rel[0] * 260.0;
                    double rn = fbm(x / 520.0, z / 520.0, 7);
                    // 1 - |2rn - 1| peaks at rn = 0.5. Squaring it narrows the peaks into ridges
                    // of 0 to 220 blocks times the second relief value.
                    double ridge = Math.pow(1.0 - Math.abs(2.0 * rn - 1.0), 2.0) * rel[1] * 220.0;
                    // Near water the added relief fades out, so rivers and lakes stay low.
                    float carve = water[1] != 0 ? 
                            Math.min(1.0f, Math.max(0.0f, water[0] / 96.0f)) : 1.0f;
                    // carve is the water distance over 96, clamped to [0, 1]. At 48 away half the
                    // relief stays, and at 0 or less none does. Texels with no water kind keep all
                    // of it.
                    hh += (float) ((hills + ridge) * carve);
                }
                height[k] = hh;
                // Depth only decides where the region's label goes.
                int d = c.depthAtPixel(i, j);
                // The comparison is strict, so on a tie the first texel in row order keeps the
                // label spot.
                if (d > bestDepth[reg]) {
                    bestDepth[reg] = d;
                    bestAt[reg] = k;
                }
            }
        }
        var base = new Base(w, h, ox, oz, px, region, height, waterKind, waterSd, style, sea);
        var images = new NativeImage[LEVELS.length];
        // Every level is painted from the same Base, so the raster walk above runs once whatever
        // the number of levels.
        for (int k = 0; k < LEVELS.length; k++) {
            images[k] = paint(base, LEVELS[k], border);
        }
        // Each labelled region's name goes at its deepest texel.
        var labels = new ArrayList<Label>();
        // Labels are added in region order, and the stable sort below keeps that order among
        // labels of equal reach.
        for (int reg = 0; reg < n; reg++) {
            int max = style[reg].label();
            // A label value of 0 or less means no label. bestDepth -1 means the region has no
            // texel in the raster.
            if (max <= 0 || bestDepth[reg] < 0) {
                continue;
            }
            // k % w is the column and k / w the row. The label sits at that texel's centre, in
            // world blocks.
            int k = bestAt[reg];
            labels.add(new Label(names.get(reg), "map.pelvanor_tempest.region." + names.get(reg),
                    (int) (ox + (k % w + 0.5) * px), (int) (oz + (k / w + 0.5) * px), max));
        }
        // Labels that still show furthest out come first.
        labels.sort((a, b) -> Integer.compare(b.maxBlocksPerPixel(), a.maxBlocksPerPixel()));
        bakeMs = (System.nanoTime() - t0) / 1_000_000;
        LOGGER.info("[Pelvanor] world map land drawn: {} x {} texels in {} levels, {} labels, {} ms", w, h,
                LEVELS.length, labels.size(), bakeMs);
        // The open sea past the land is one shared tile in the deep sea's colour.
        return new Baked(images, openSea(MapStyle.region("deep_sea")), w, h, ox, oz, px, border, labels);
    }

    /**
     * One level: each group of {@code f x f} texels is one output texel - the region from the
     * group's middle texel, the height averaged, the water from the group's nearest water
     * texel within reach. Texels outside the border stay transparent.
     */
    private static NativeImage paint(Base b, int f, double[] border) {
        // Integer division drops trailing texels that don't fill a whole group. A width of 1001 at
        // f 4 gives 250 texels and loses one column.
        int w = b.w / f;
        int h = b.h / f;
        // tb is blocks per output texel. For example, 3 blocks per raster texel at f 4 gives 12.
        double tb = b.px * f;
        var reg = new byte[w * h];
        var kind = new byte[w * h];
        var hgt = new float[w * h]; // Mean over the group.
        // Water counts only when its waterSd is below 8 at the finest level, or below 4 at the
        // coarser ones.
        float waterEdge = f == 1 ? 8.0f : 4.0f;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int k = j * w + i;
                // At f 1 this is the texel itself. At f 2 and 4 it sits at offset f/2 on both
                // axes, just right of and below the exact centre.
                int mid = (j * f + f / 2) * b.w + i * f + f / 2;
                reg[k] = b.region[mid];
                float sum = 0;
                int water = 0;
                float bestSd = Float.MAX_VALUE;
                for (int dj = 0; dj < f; dj++) {
                    for (int di = 0; di < f; di++) {
                        int p = (j * f + dj) * b.w + i * f + di;
                        sum += b.height[p];
                        // Among the group's water texels within reach, the smallest waterSd gives
                        // the kind. On a tie the first in row order wins.
                        if (b.waterKind[p] != 0 && b.waterSd[p] < waterEdge && b.waterSd[p] < bestSd) {
                            bestSd = b.waterSd[p];
                            water = b.waterKind[p];
                        }
                    }
                }
                hgt[k] = sum / (f * f);
                kind[k] = (byte) water;
            }
        }
        // border holds centre x, centre z and side. A side of 1000 at centre 0 spans -500 to 500
        // on both axes.
        double bx0 = border[0] - border[2] / 2.0;
        double bx1 = border[0] + border[2] / 2.0;
        double bz0 = border[1] - border[2] / 2.0;
        double bz1 = border[1] + border[2] / 2.0;
        int snowLine = MapStyle.snowLine();
        int rockLine = MapStyle.rockLine();
        var img = new NativeImage(w, h, false);
        for (int j = 0; j < h; j++) {
            double z = b.oz + (j + 0.5) * tb;
            for (int i = 0; i < w; i++) {
                double x = b.ox + (i + 0.5) * tb;
                if (x < bx0 || x > bx1 || z < bz0 || z > bz1) {
                    // 0 has zero alpha, so the image is transparent outside the border.
                    img.setPixel(i, j, 0);
                    continue;
                }
                int k = j * w + i;
                int r = reg[k] & 0xFF;
                Region s = b.style[r];
                int col;
                if (b.sea[r]) {
                    col = s.colour();
                    // A sea texel with land within reach turns shallow. The reach is a 5x5 square
                    // at the finest level and the 4-neighbour cross at coarser ones.
                    if (near(reg, b.sea, w, h, i, j, f == 1 ? 2 : 1, false)) {
                        col = MapStyle.shallow();
                    }
                    // Sparse glints, the same pattern as the open-sea tile.
                    if (MapStyle.hash(i >> 1, j >> 1, 5) < 0.14f) {
                        // Glints fall on 2x2 texel blocks whose hash is below 0.14.
                        col = MapStyle.bright(col, 236);
                    }
                } else if (kind[k] != 0) {
                    col = MapStyle.water(kind[k]);
                } else {
                    // Snow on high mountains, rock above the rock line (but not in deserts).
                    float hh = hgt[k];
                    col = s.colour();
                    var look = s.look();
                    if (look == Look.MOUNTAIN && hh > snowLine) {
                        col = SNOW;
                    } else if (look != Look.DESERT && hh > rockLine) {
                        // The rock blend ramps over 60 blocks. At rockLine + 30 the colour is half
                        // rock, and from rockLine + 60 it is all rock.
                        col = MapStyle.mix(col, ROCK, Math.min(1.0f, (hh - rockLine) / 60.0f));
                    }
                    // Hill shading from the height differences to the neighbours, in a few
                    // fixed steps.
                    float hw = i > 0 ? hgt[k - 1] : hh;
                    float he = i < w - 1 ? hgt[k + 1] : hh;
                    float hn = j > 0 ? hgt[k - w] : hh;
                    float hs = j < h - 1 ? hgt[k + w] : hh;
                    // Central differences across two texels, in blocks per block, times 6. Faces
                    // falling away towards +x and +z brighten. With tb 4, he - hw = -1 and hs - hn
                    // = 0 give light 0.75, the brightest step. At the image edge the texel's own
                    // height stands in for the missing neighbour.
                    double light = -((he - hw) + (hs - hn)) / (2.0 * tb) * 6;
                    // There are five fixed steps, from LOWEST (150) up to 255. Between -0.18 and
                    // 0.18 the shade is NORMAL.
                    int step = light > 0.55 ? 255 : light > 0.18 ? LIT
                            : light < -0.55 ? LOWEST : light < -0.18 ? DEEP : MapStyle.NORMAL;
                    col = MapStyle.bright(col, step);
                    // Trees grow only at or below the rock line. Above it the rock blend shows
                    // instead.
                    if (s.look() == Look.FOREST && !(hh > rockLine)) {
                        col = forest(col, i, j);
                    } else if (look == Look.MARSH && MapStyle.hash(i >> 1, j >> 1, 13) < 0.16f) {
                        // Kind 4 draws in the lake colour. A 2x2 block whose hash is below 0.16
                        // becomes a pool.
                        col = MapStyle.water(4); // Scattered pools.
                    }
                    // Only land texels without water of their own get here. Water in any
                    // 4-neighbour darkens them to 205/255.
                    if (near(kind, i, j, w, h)) {
                        col = MapStyle.bright(col, 205); // Bank next to water.
                    }
                    // Dark ink along the coast.
                    if (near(reg, b.sea, w, h, i, j, 1, true)) {
                        // This runs after the bank and tree steps, so the coast ink lands on top
                        // of them. Only the cross around the texel is checked.
                        col = MapStyle.mix(col, COAST_INK, 0.6f);
                    }
                }
                // The paper tint goes on every drawn texel and never on the transparent ones.
                img.setPixel(i, j, MapStyle.ink(col));
            }
        }
        return img;
    }

    /** The open sea past the land: one tile in the deep sea's colour, with sparse glints. */
    private static NativeImage openSea(Region deep) {
        // If the palette has no deep_sea entry, region() returns its default plain colour and the
        // tile takes that. Both colours are inked once, outside the loop.
        int sea = SEA_TILE;
        var img = new NativeImage(sea, sea, false);
        int col = deep.colour();
        int glint = MapStyle.ink(MapStyle.bright(col, 236));
        col = MapStyle.ink(col);
        for (int j = 0; j < sea; j++) {
            for (int i = 0; i < sea; i++) {
                // This uses the same hash, seed 5 and 2x2 blocks as the glints in paint. Change
                // both together or the land and open sea patterns no longer match.
                img.setPixel(i, j, MapStyle.hash(i >> 1, j >> 1, 5) < 0.14f ? glint : col);
            }
        }
        return img;
    }

    /** Lone trees: one per 3x3 cell, a lit top texel with darker texels around it. */
    private static int forest(int col, int i, int j) {
        // floorDiv keeps the 3x3 cells aligned for negative coordinates too.
        int ci = Math.floorDiv(i, 3);
        int cj = Math.floorDiv(j, 3);
        // hash is below 1, so the offset is 0 or 1 and the top sits in the cell's upper-left 2x2.
        int ti = ci * 3 + (int) (MapStyle.hash(ci, cj, 21) * 2.0f);
        int tj = cj * 3 + (int) (MapStyle.hash(ci, cj, 22) * 2.0f);
        // The texels right of and below the top keep the shaded colour. The one diagonally
        // below-right gets 160, and the rest of the cell gets 196 (LOW + 16).
        int di = i - ti;
        int dj = j - tj;
        if (di == 0 && dj == 0) {
            return MapStyle.bright(col, MapStyle.HIGH);
        }
        if (di == 1 && dj == 0 || di == 0 && dj == 1) {
            return col;
        }
        if (di == 1 && dj == 1) {
            return MapStyle.bright(col, 160);
        }
        return MapStyle.bright(col, MapStyle.LOW + 16);
    }

    /**
     * Is there a texel whose sea flag equals {@code want} within {@code r} texels?
     * {@code r == 1} checks only the cross.
     */
    private static boolean near(byte[] reg, boolean[] sea, int w, int h, int i, int j, int r, boolean want) {
        // r == 1 checks the centre and its 4-neighbours. A larger r checks the whole (2r+1)
        // square, for example 25 texels at r 2. Texels past the image edge never match, so the
        // image edge never counts as coast.
        for (int dj = -r; dj <= r; dj++) {
            for (int di = -r; di <= r; di++) {
                if (r == 1 && di != 0 && dj != 0) {
                    continue;
                }
                int x = i + di;
                int y = j + dj;
                if (x >= 0 && y >= 0 && x < w && y < h && sea[reg[y * w + x] & 0xFF] == want) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the four direct neighbours are checked, and past the edge counts as no water.
     */
    private static boolean near(byte[] kind, int i, int j, int w, int h) {
        return i > 0 && kind[j * w + i - 1] != 0 || i < w - 1 && kind[j * w + i + 1] != 0
                || j > 0 && kind[(j - 1) * w + i] != 0 || j < h - 1 && kind[(j + 1) * w + i] != 0;
    }

    /**
     * The weights sum to 1, so with noise in [0, 1) the result stays in [0, 1). Each octave has
     * its own seed.
     */
    private static double fbm(double x, double z, int seed) {
        return 0.6 * noise(x, z, seed) + 0.3 * noise(x * 2.03, z * 2.03, seed + 1) + 0.1 * noise(x * 4.1, z * 4.1, seed + 2);
    }

    private static double noise(double x, double z, int seed) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep, 3t² - 2t³, makes the slope 0 at the lattice points.
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double a = MapStyle.hash(x0, z0, seed);
        double b = MapStyle.hash(x0 + 1, z0, seed);
        double c = MapStyle.hash(x0, z0 + 1, seed);
        double d = MapStyle.hash(x0 + 1, z0 + 1, seed);
        // This is a bilinear blend of the four corner hashes, written out, and it never leaves
        // their range.
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    /** Drops the land and frees its textures on the client thread. */
    public static void close() {
        var land = MapLand.land;
        // land is cleared at once. With failed false and pending null, the next get() starts a
        // fresh bake. A bake still running is not cancelled, and it becomes the land when get()
        // next finds it done.
        MapLand.land = null;
        if (land != null) {
            // The captured land keeps the textures reachable until the queued task closes them on
            // the client thread.
            Minecraft.getInstance().execute(() -> {
                for (var t : land.levels()) {
                    t.close();
                }
                land.sea().close();
            });
        }
    }
}
