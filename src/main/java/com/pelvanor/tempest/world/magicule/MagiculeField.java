package com.pelvanor.tempest.world.magicule;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The magicule density field of one dimension.
 *
 * <h2>What a point's value is</h2>
 * <pre>
 * density = clamp01( biome + depth + hotspot )
 *   biome   the design values of the biomes blended over a blend_radius disc,
 *           computed on a lattice of nodes and interpolated trilinearly
 *   depth   grows below sea level
 *   hotspot seeded noise that adds dense pools
 * </pre>
 *
 * <p>A dimension without a geography uses {@link #fallback} instead.
 */
public final class MagiculeField {
    /** The design value at a position. */
    @FunctionalInterface
    public interface BiomeValues {
        double at(int x, int y, int z);
    }

    public record Settings(double defaultValue, int blendRadius, int lattice, double depthAmount, double depthSpan,
                           double hotspotScale, double hotspotAbove, double hotspotAmount,
                           double fallbackValue, double fallbackY, double fallbackFade, double reference) {
        /** Defaults for any value the density file leaves out. */
        public static final Settings DEFAULT = new Settings(
                0.3, 48, 8, 0.25, 96, 128, 0.35, 0.2, 0.8, 0, 16, 0.8);
    }

    /** Why a point has the density it does, in the parts it is made of. */
    public record Parts(double biome, double depth, double hotspot, double total, boolean tempest) {}

    private static final int LAYER = 16;
    /** Node cache size past which the cache is cleared. */
    private static final int MAX_CACHE = 131072;

    private final Settings s;
    private final BiomeValues values;
    private final int salt;

    /** {@code seed} salts the hotspot noise. */
    public MagiculeField(Settings settings, BiomeValues values, long seed) {
        this.s = settings;
        this.values = values;
        this.salt = (int) (seed ^ (seed >>> 32)) * 739982445 + 5369127;
    }

    public Settings settings() {
        return s;
    }

    /** The full reading at a point. */
    public Parts sample(int x, int y, int z, int seaLevel) {
        double biome = biome(x, y, z);
        double depth = depth(s, y, seaLevel);
        double hot = hotspot(x, z);
        return new Parts(biome, depth, hot, clamp01(biome + depth + hot), true);
    }

    /** The rule for a dimension with no geography: {@code fallbackValue} at
     *  {@code fallbackY} and below, fading out over {@code fallbackFade} above. */
    public static Parts fallback(Settings s, int y) {
        double t = s.fallbackFade() <= 0 ? (y <= s.fallbackY() ? 1 : 0)
                : smooth((s.fallbackY() + s.fallbackFade() - y) / s.fallbackFade());
        double d = s.fallbackValue() * t;
        return new Parts(0, d, 0, clamp01(d), false);
    }

    /** The depth term alone: rising smoothly over {@code depthSpan} below sea level. */
    public static double depth(Settings s, int y, int seaLevel) {
        return s.depthAmount() * smooth((seaLevel - y) / s.depthSpan());
    }

    /** The geography term alone: the blended design values, interpolated
     *  between the nodes of a {@code lattice}-block grid. */
    public double biome(int x, int y, int z) {
        int l = s.lattice();
        int nx = Math.floorDiv(x, l), nz = Math.floorDiv(z, l);
        double fx = (double) (x - nx * l) / l, fz = (double) (z - nz * l) / l;
        // Trilinear over the node grid: node layers sit LAYER blocks apart,
        // centred at y = 8 + LAYER * n.
        double ly = (y - 8.0) / LAYER;
        int ny = (int) Math.floor(ly);
        double fy = ly - ny;
        double lo = bilerp(node(nx, ny, nz), node(nx + 1, ny, nz), node(nx, ny, nz + 1), node(nx + 1, ny, nz + 1), fx, fz);
        double hi = bilerp(node(nx, ny + 1, nz), node(nx + 1, ny + 1, nz), node(nx, ny + 1, nz + 1), node(nx + 1, ny + 1, nz + 1), fx, fz);
        return lo + (hi - lo) * fy;
    }

    /** A node of the lattice: the blend around the node, cached. */
    private double node(int nx, int ny, int nz) {
        long key = ((long) (nx & 0xFFFFFF) << 40) | ((long) (nz & 0xFFFFFF) << 16) | (ny & 0xFFFF);
        Float v = nodes.get(key);
        if (v != null) return v;
        if (nodes.size() > MAX_CACHE) nodes.clear(); // crude bound on memory
        float computed = (float) blendAt(nx * s.lattice(), ny * LAYER + 8, nz * s.lattice());
        // Two threads may compute the same node; both get the same value.
        nodes.put(key, computed);
        return computed;
    }

    /** Cached node values, keyed by packed lattice coordinates. */
    private final ConcurrentHashMap<Long, Float> nodes = new ConcurrentHashMap<>();

    /** Weighted average of the design values over a {@code blend_radius} disc
     *  around the node, sampled at lattice steps; the default when empty. */
    private double blendAt(int cx, int cy, int cz) {
        int r = s.blendRadius(), step = s.lattice();
        int n = r / step;
        double sum = 0, weights = 0;
        for (int i = -n; i <= n; i++) {
            for (int k = -n; k <= n; k++) {
                double d2 = ((double) i * i + (double) k * k) * step * step / ((double) r * r);
                if (d2 >= 1) continue;
                double w = (1 - d2) * (1 - d2);
                sum += w * values.at(cx + i * step, cy, cz + k * step);
                weights += w;
            }
        }
        return weights > 0 ? sum / weights : s.defaultValue();
    }

    /** A second noise layer cut into pools and blooms. */
    private double hotspot(int x, int z) {
        if (s.hotspotAmount() <= 0) return 0;
        double n = fbm(x / s.hotspotScale(), z / s.hotspotScale(), salt);
        // smooth in, so the pools at the threshold are gradual swells and not cliffs.
        return s.hotspotAmount() * smooth((n - s.hotspotAbove()) / (1 - s.hotspotAbove()));
    }

    static double smooth(double t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static double bilerp(double a, double b, double c, double d, double fx, double fz) {
        double ab = a + (b - a) * fx, cd = c + (d - c) * fx;
        return ab + (cd - ab) * fz;
    }

    /** Two octaves of gradient noise, roughly −1..1. */
    static double fbm(double x, double z, int salt) {
        return 0.7 * noise(x, z, salt) + 0.3 * noise(x * 2.3 + 17.1, z * 2.3 - 5.3, salt * 31 + 7);
    }

    private static double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        double u = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        double v = fz * fz * fz * (fz * (fz * 6 - 15) + 10);
        double a = grad(x0, z0, salt, fx, fz);
        double b = grad(x0 + 1, z0, salt, fx - 1, fz);
        double c = grad(x0, z0 + 1, salt, fx, fz - 1);
        double d = grad(x0 + 1, z0 + 1, salt, fx - 1, fz - 1);
        double ab = a + u * (b - a), cd = c + u * (d - c);
        return (ab + v * (cd - ab)) * 1.41; // ≈ 1/√0.5
    }

    private static double grad(int x, int z, int salt, double dx, double dz) {
        int h = x * 0x1F1F1F1F ^ z * 0x5BD1E995 ^ salt;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        // A gradient direction per lattice point, taken from the hash.
        double angle = ((h >>> 8) & 0xFFFF) * (Math.PI * 2 / 0x10000);
        return Math.cos(angle) * dx + Math.sin(angle) * dz;
    }
}
