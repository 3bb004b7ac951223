package com.pelvanor.tempest.world.realm.daemon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * The floor of the Daemon Realm as data: a set of {@link Domain domains} spread by compass
 * bearing around the centre, an abyss of {@link #abyssRadius} in the middle, a rim ring around
 * it, and a small island at {@link #ISLAND_X}/{@link #ISLAND_Z} rising out of the abyss.
 */
public record DaemonLayout(List<Domain> domains, float abyssRadius, float rimWidth, float blend, float warp) {
    /**
     * One domain: an area of a Daemon colour around its bearing. Colours are plain strings.
     */
    public record Domain(String colour, float bearing, float height, float relief, float jag, float islands) {
        /**
         * Height is required and must lie in 50..200. Relief, jag and islands may be left out and
         * then take their defaults. Any value out of range fails decoding.
         */
        public static final Codec<Domain> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("colour").forGetter(Domain::colour),
                Codec.FLOAT.fieldOf("bearing").forGetter(Domain::bearing),
                Codec.floatRange(50.0F, 200.0F).fieldOf("height").forGetter(Domain::height),
                Codec.floatRange(0.0F, 80.0F).optionalFieldOf("relief", 12.0F).forGetter(Domain::relief),
                Codec.floatRange(0.0F, 2.0F).optionalFieldOf("jag", 0.4F).forGetter(Domain::jag),
                Codec.floatRange(0.0F, 1.5F).optionalFieldOf("islands", 0.5F).forGetter(Domain::islands)
        ).apply(i, Domain::new));
    }

    /**
     * The domains list may be empty when decoded, but height, jag and islands need at least one
     * domain, because pick returns index -1 when there is none.
     */
    public static final Codec<DaemonLayout> CODEC = RecordCodecBuilder.create(i -> i.group(
            Domain.CODEC.listOf().fieldOf("domains").forGetter(DaemonLayout::domains),
            Codec.floatRange(16.0F, 4096.0F).optionalFieldOf("abyss_radius", 360.0F).forGetter(DaemonLayout::abyssRadius),
            Codec.floatRange(0.0F, 1024.0F).optionalFieldOf("rim_width", 90.0F).forGetter(DaemonLayout::rimWidth),
            Codec.floatRange(1.0F, 512.0F).optionalFieldOf("blend", 56.0F).forGetter(DaemonLayout::blend),
            Codec.floatRange(0.0F, 45.0F).optionalFieldOf("warp", 5.0F).forGetter(DaemonLayout::warp)
    ).apply(i, DaemonLayout::new));

    /** Wobble of the abyss edge in blocks (fbm salt 23). */
    static final float RIM_WOBBLE = 26.0F;
    /** Lowest ground height of a domain before the rim dip. */
    static final float MIN_GROUND = 50.0F;
    /** The abyss floor height. */
    static final float ABYSS_FLOOR = -48.0F;

    // The island in the abyss: centre, top height, flat radius and outer edge.
    public static final int ISLAND_X = 8;
    public static final int ISLAND_Z = 8;
    public static final int ISLAND_TOP = 52;
    static final double ISLAND_FLAT = 17.0;
    static final double ISLAND_EDGE = 30.0;

    /** Zone values returned by {@link #zone} besides domain indices. */
    public static final int ABYSS = -2;
    public static final int RIM = -1;

    /** A column's position in the layout: the two nearest domains, the blend weight, radius and abyss factor. */
    public record Pick(int first, int second, double weight, double radius, double abyss) {}

    /**
     * Example with no warp, bearings 0 and 90, theta 30 and r 400: da is 30 and db is 60, so edge
     * is toRadians(15) * 400, about 105 blocks. With blend 56 that gives t = 1 and weight 1. At
     * theta 45, da equals db, so edge is 0 and weight is 0.5. Weight stays in 0.5..1, so first
     * always dominates.
     */
    public Pick pick(double x, double z) {
        double r = Math.hypot(x, z);
        // Warp is in degrees. Large-scale noise bends the borders between domains.
        double theta = Math.toDegrees(Math.atan2(z, x)) + warp * Noise.fbm(x / 900.0, z / 900.0, 11);
        int a = -1, b = -1;
        // This start value is larger than any wrapped difference, which is at most 180.
        double da = 1e9, db = 1e9;
        for (int i = 0; i < domains.size(); i++) {
            double d = Math.abs(wrap(theta - domains.get(i).bearing));
            // The strict comparison keeps the lower index on a tie.
            if (d < da) { b = a; db = da; a = i; da = d; }
            else if (d < db) { b = i; db = d; }
        }
        // With a single domain, second equals first, so blending mixes the domain with itself.
        if (b < 0) b = a;
        // This is the arc length in blocks from the bisector of the two nearest bearings. It grows
        // with the radius, so blend is a width in blocks, not in degrees.
        double edge = Math.toRadians((db - da) / 2.0) * Math.max(r, 1.0);
        double t = smooth(Math.min(1.0, edge / blend));
        double edgeR = abyssRadius + RIM_WOBBLE * Noise.fbm(x / 140.0, z / 140.0, 23);
        // The factor is 1 for r up to edgeR - 4 and 0 from edgeR + 30 outward, with a smoothstep
        // in between.
        double abyss = smooth(clamp01((edgeR + 30.0 - r) / 34.0));
        return new Pick(a, b, 0.5 + 0.5 * t, r, abyss);
    }

    /** {@link #ABYSS}, {@link #RIM} or the index of the nearest domain. */
    public int zone(double x, double z) {
        double r = Math.hypot(x, z);
        double edgeR = abyssRadius + RIM_WOBBLE * Noise.fbm(x / 140.0, z / 140.0, 23);
        if (r < edgeR + 14.0) return ABYSS;
        // Noise widens or narrows the rim band, so with rimWidth 0 a thin rim can still appear
        // where the noise is positive.
        if (r < edgeR + rimWidth + 18.0 * Noise.fbm(x / 60.0, z / 60.0, 29)) return RIM;
        return pick(x, z).first;
    }

    /** Surface height of the column. */
    public double height(double x, double z) {
        Pick p = pick(x, z);
        Domain a = domains.get(p.first), b = domains.get(p.second);
        double w = p.weight;
        double base = a.height * w + b.height * (1 - w);
        double relief = a.relief * w + b.relief * (1 - w);
        double h = base + relief * Noise.fbm(x / 96.0, z / 96.0, 37) + 0.35 * relief * Noise.fbm(x / 31.0, z / 31.0, 41);
        // Ground is clamped before the rim dip, so outside the abyss it never goes below 46.
        h = Math.max(MIN_GROUND, h);
        // The terrain dips towards the rim close to the abyss.
        double nearRim = clamp01((abyssRadius + rimWidth + 40.0F - p.radius) / (rimWidth + 40.0F));
        h -= 10.0 * nearRim;
        h = Math.max(46.0, h);
        // Sink towards the abyss floor inside the abyss.
        h = h + (ABYSS_FLOOR - h) * p.abyss;
        // The island rises above everything else.
        return Math.max(h, island(x, z));
    }

    /** The island: flat to {@link #ISLAND_FLAT}, then falls off to the abyss floor at {@link #ISLAND_EDGE}. */
    static double island(double x, double z) {
        // Noise jitters the distance so the island's outline is not a perfect circle.
        double d = Math.hypot(x - ISLAND_X, z - ISLAND_Z) + 3.5 * Noise.fbm(x / 13.0, z / 13.0, 53);
        if (d >= ISLAND_EDGE) return ABYSS_FLOOR;
        // The island is at full height up to distance 17 and smoothsteps down to the abyss floor
        // at 30.
        double t = smooth(clamp01((d - ISLAND_FLAT) / (ISLAND_EDGE - ISLAND_FLAT)));
        double top = ISLAND_TOP + 1.5 * Noise.fbm(x / 9.0, z / 9.0, 59);
        return top + (ABYSS_FLOOR - top) * t;
    }

    /** Blended jaggedness of the two domains, reduced over the abyss. */
    public double jag(double x, double z) {
        Pick p = pick(x, z);
        double j = domains.get(p.first).jag * p.weight + domains.get(p.second).jag * (1 - p.weight);
        // Over the full abyss 40% of the jag remains. Islands below keeps 20%.
        return j * (1 - 0.6 * p.abyss);
    }

    /** Blended island amount of the two domains, reduced over the abyss. */
    public double islands(double x, double z) {
        Pick p = pick(x, z);
        double v = domains.get(p.first).islands * p.weight + domains.get(p.second).islands * (1 - p.weight);
        return v * (1 - 0.8 * p.abyss);
    }

    /** Index by colour, -1 when the layout has no such domain. */
    public int indexOf(String colour) {
        // The first domain with the colour wins, so a later duplicate is never returned.
        for (int i = 0; i < domains.size(); i++) if (domains.get(i).colour.equals(colour)) return i;
        return -1;
    }

    /**
     * Java's % keeps the sign of the input, so the bounds are fixed after it. The result lies in
     * -180..180. For example, 350 gives -10 and -370 gives -10.
     */
    static double wrap(double deg) {
        double d = deg % 360.0;
        if (d > 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /**
     * Smoothstep on 0..1: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * The layout's own deterministic gradient noise, keyed by a salt per use.
     */
    static final class Noise {
        private Noise() {}

        /**
         * The octave weights sum to 1.0. Each call uses salt, salt + 1 and salt + 2, so salts in
         * use must stay at least 3 apart to keep their noises apart.
         */
        static double fbm(double x, double z, int salt) {
            return 0.62 * noise(x, z, salt)
                    + 0.28 * noise(x * 2.03 + 17.1, z * 2.03 - 9.4, salt + 1)
                    + 0.10 * noise(x * 4.11 - 3.3, z * 4.11 + 5.7, salt + 2);
        }

        static double noise(double x, double z, int salt) {
            // Floor, not a cast, so negative coordinates fall into the cell below.
            int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
            double fx = x - x0, fz = z - z0;
            double u = fade(fx), v = fade(fz);
            double n00 = grad(hash(x0, z0, salt), fx, fz);
            double n10 = grad(hash(x0 + 1, z0, salt), fx - 1, fz);
            double n01 = grad(hash(x0, z0 + 1, salt), fx, fz - 1);
            double n11 = grad(hash(x0 + 1, z0 + 1, salt), fx - 1, fz - 1);
            double nx0 = n00 + u * (n10 - n00);
            double nx1 = n01 + u * (n11 - n01);
            return 1.4 * (nx0 + v * (nx1 - nx0));
        }

        private static double fade(double t) {
            return t * t * t * (t * (t * 6 - 15) + 10);
        }

        private static int hash(int x, int z, int salt) {
            // Int multiplication wraps around, so the hash is the same on every run and platform.
            int h = x * 0x27D4EB2D ^ z * 0x165667B1 ^ salt * 0x9E3779B9;
            h ^= h >>> 15;
            h *= 0x85EBCA6B;
            h ^= h >>> 13;
            return h;
        }

        private static double grad(int h, double x, double z) {
            // The low 16 bits pick a gradient angle in 0 up to, but not including, 2π.
            double a = ((h & 0xFFFF) / 65536.0) * Math.PI * 2.0;
            return Math.cos(a) * x + Math.sin(a) * z;
        }
    }
}
