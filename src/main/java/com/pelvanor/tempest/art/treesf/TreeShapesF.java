package com.pelvanor.tempest.art.treesf;

import com.pelvanor.tempest.art.treesb.TreeBuilderB;
import com.pelvanor.tempest.art.treesb.TreeShapesB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Five larger tree shapes, each planned as a map of positions to
 * {@link TreeShapesB.Piece}s built from the TreeShapesB helpers
 * (trunk, arched roots, limbs, leaf blobs).
 */
public final class TreeShapesF {

    private TreeShapesF() {}

    public enum Kind {
        SILVERBARK,
        WINDELM,
        LUNE_CYPRESS,
        WHITEBARK,
        GALECROWN
    }

    public static Map<BlockPos, TreeShapesB.Piece> plan(Kind kind, Random rnd, long seed, float size) {
        return switch (kind) {
            case SILVERBARK -> silverbark(rnd, seed, size);
            case WINDELM -> windelm(rnd, seed, size);
            case LUNE_CYPRESS -> cypress(rnd, seed, size);
            case WHITEBARK -> whitebark(rnd, seed, size);
            case GALECROWN -> galecrown(rnd, seed, size);
        };
    }

    /** Size class: 0 below 0.45, 1 below 0.75, otherwise 2. */
    private static int form(float s) { return s < 0.45F ? 0 : s < 0.75F ? 1 : 2; }

    /** The leaning trunk: displacement grows as t^2 along a per-tree
     *  lean direction. */
    private static TreeShapesB.Centre leaning(int h, double leanA, double lean) {
        return y -> {
            double t = (double) y / h;
            return new double[] {Math.cos(leanA) * lean * t * t, Math.sin(leanA) * lean * t * t};
        };
    }

    /** Roots as arches fanning out evenly around the trunk base, with
     *  some random jitter in direction and reach. */
    private static void roots(Map<BlockPos, TreeShapesB.Piece> p, Random r,
                              double mx, double mz, int count, double rise,
                              double hMin, double lenLo, double lenSpan, boolean wide) {
        double a0 = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            double ang = a0 + i * Math.PI * 2 / count + (r.nextDouble() - 0.5) * 0.6;
            TreeShapesB.arch(p, mx, mz, ang, rise, hMin,
                    lenLo + r.nextDouble() * lenSpan, wide);
        }
    }

    /** A limb reaching off the trunk curve at height y0:
     *  lays the beam, returns the end point for its cluster. */
    private static double[] limb(Map<BlockPos, TreeShapesB.Piece> p, double[][] mids, int h,
                                 double y0, double az, double el, double ln) {
        double[] c = mids[Math.min(h, (int) y0)];
        double[] a = {c[0], y0, c[1]};
        double[] b = TreeShapesB.reach(a, az, el, ln);
        TreeShapesB.line(p, a, b);
        return b;
    }

    // ═══════════════════════════════════════════════════════════
    // SILVERBARK
    // ═══════════════════════════════════════════════════════════

    /* Tall trunk with steep limbs spread around it, a leaf cluster at
       each limb end, one at the top and, for the larger forms, one
       around the trunk at three quarters of its height. */
    private static Map<BlockPos, TreeShapesB.Piece> silverbark(Random r, long lk, float s) {
        var p = new HashMap<BlockPos, TreeShapesB.Piece>();
        int f = form(s);
        int h = switch (f) {
            case 0 -> 6 + r.nextInt(3);
            case 1 -> 12 + r.nextInt(4);
            default -> 18 + r.nextInt(5);
        };
        double[][] mids = TreeShapesB.trunk(p, h, leaning(h, r.nextDouble() * Math.PI * 2,
                0.3 + r.nextDouble() * 0.5),
                y -> f == 2 && y < h * 0.3 || f == 1 && y < 2 ? 2 : 1);
        roots(p, r, mids[0][0], mids[0][1], new int[] {2, 4, 5}[f], new double[] {0.6, 1.1, 1.2}[f],
                new int[] {1, 2, 2}[f], new double[] {1.2, 2.0, 3.0}[f], 1.0, f > 0);
        // limbs spread evenly around the trunk, rising with their index
        var crowns = new ArrayList<double[]>();
        int arms = new int[] {3, 4, 5}[f];
        double armA0 = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < arms; i++) {
            double az = armA0 + i * Math.PI * 2 / arms + (r.nextDouble() - 0.5) * 0.5;
            double y0 = h * (0.45 + 0.35 * i / (arms - 1));
            double el = Math.toRadians(52 + r.nextDouble() * 14);
            double ln = new double[] {2.0 + r.nextDouble(), 3.5 + r.nextDouble() * 1.5,
                    5.0 + r.nextDouble() * 2}[f];
            double[] tip = limb(p, mids, h, y0, az, el, ln);
            double rr = new double[] {2.0, 2.6, 3.2}[f] + r.nextDouble() * 0.4;
            crowns.add(new double[] {tip[0], tip[1] + 0.4, tip[2], rr, rr * 1.15});
        }
        double[] top = mids[h];
        crowns.add(new double[] {top[0], h + 1.0, top[1],
                new double[] {2.4, 3.0, 3.6}[f], new double[] {2.6, 3.4, 4.0}[f]});
        if (f > 0) // extra cluster around the trunk at three quarters height
            crowns.add(new double[] {mids[(int) (h * 0.75)][0], h * 0.75, mids[(int) (h * 0.75)][1],
                    new double[] {0, 3.0, 3.8}[f], new double[] {0, 2.6, 3.2}[f]});
        for (double[] c : crowns)
            TreeShapesB.blob(p, c, c[3], c[4], lk, 0.6, 0.25, 0.03);
        TreeShapesB.barkTops(p);
        return p;
    }

    // ═══════════════════════════════════════════════════════════
    // WINDELM
    // ═══════════════════════════════════════════════════════════

    /* A broad-crowned tree: shorter trunk with low-angled limbs all
       around, each ending in a wide, flattened leaf cluster. */
    private static Map<BlockPos, TreeShapesB.Piece> windelm(Random r, long lk, float s) {
        var p = new HashMap<BlockPos, TreeShapesB.Piece>();
        int f = form(s);
        int h = switch (f) {
            case 0 -> 5 + r.nextInt(2);
            case 1 -> 8 + r.nextInt(2);
            default -> 10 + r.nextInt(3);
        };
        double[][] mids = TreeShapesB.trunk(p, h, leaning(h, r.nextDouble() * Math.PI * 2,
                0.3 + r.nextDouble() * 0.6), y -> f == 2 && y < h * 0.3 ? 2 : 1);
        roots(p, r, mids[0][0], mids[0][1], new int[] {3, 4, 5}[f], new double[] {0.6, 0.6, 1.1}[f],
                new int[] {1, 1, 2}[f], new double[] {1.5, 2.0, 3.0}[f], 1.0, f == 2);
        // low-angled limbs spread evenly around the trunk
        var crowns = new ArrayList<double[]>();
        int arms = new int[] {4, 5, 6}[f];
        double armA0 = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < arms; i++) {
            double az = armA0 + i * Math.PI * 2 / arms + (r.nextDouble() - 0.5) * 0.5;
            double y0 = h * (0.45 + 0.25 * i / (arms - 1));
            double el = Math.toRadians(25 + r.nextDouble() * 15);
            double ln = new double[] {2.5 + r.nextDouble(), 4.0 + r.nextDouble() * 1.5,
                    5.5 + r.nextDouble() * 2}[f];
            double[] tip = limb(p, mids, h, y0, az, el, ln);
            crowns.add(new double[] {tip[0], tip[1] + 0.8, tip[2],
                    new double[] {2.3, 3.0, 3.6}[f] + r.nextDouble() * 0.4,
                    new double[] {1.8, 2.1, 2.4}[f]});
        }
        double[] top = mids[h];
        crowns.add(new double[] {top[0], h + 0.8, top[1],
                new double[] {2.8, 3.8, 4.6}[f], new double[] {2.0, 2.3, 2.6}[f]});
        for (double[] c : crowns)
            TreeShapesB.blob(p, c, c[3], c[4], lk, 0.55, 0.25, 0.03);
        TreeShapesB.barkTops(p);
        return p;
    }

    // ═══════════════════════════════════════════════════════════
    // LUNE_CYPRESS
    // ═══════════════════════════════════════════════════════════

    /* A columnar cypress: a thin trunk wrapped ring by ring in leaves,
       the ring radius following a profile that is widest a little
       below mid-height and narrows towards the top. */
    private static Map<BlockPos, TreeShapesB.Piece> cypress(Random r, long lk, float s) {
        var p = new HashMap<BlockPos, TreeShapesB.Piece>();
        int f = form(s);
        int h = switch (f) {
            case 0 -> 7 + r.nextInt(3);
            case 1 -> 11 + r.nextInt(4);
            default -> 16 + r.nextInt(4);
        };
        double[][] mids = TreeShapesB.trunk(p, h, leaning(h, r.nextDouble() * Math.PI * 2,
                0.2 + r.nextDouble() * 0.3), y -> 1);
        double rmax = new double[] {1.4, 2.0, 2.6}[f] + r.nextDouble() * 0.3;
        for (int y = 1; y <= h + 2; y++) {
            double t = (y - h * 0.42) / (h * 0.62); // widest at 42% of the height
            double d = t < 0 ? 1 - t * t : 1 - t * t * 0.85;
            double rr = Math.max(1.25, rmax * d);
            if (y > h) rr = 0.6; // thin tip above the trunk top
            double[] c = mids[Math.min(h, y)];
            int rr2 = (int) Math.ceil(rr) + 1;
            for (int dx = -rr2; dx <= rr2; dx++) for (int dz = -rr2; dz <= rr2; dz++) {
                int x = TreeShapesB.fl(c[0] - 0.5) + dx, z = TreeShapesB.fl(c[1] - 0.5) + dz;
                // seeded noise roughens the ring edge
                if (Math.hypot(x + 0.5 - c[0], z + 0.5 - c[1])
                        <= rr - 0.35 * TreeBuilderB.hash(x, y, z, lk))
                    p.putIfAbsent(new BlockPos(x, y, z),
                            new TreeShapesB.Piece(TreeShapesB.Part.LEAF, Direction.Axis.Y, null));
            }
        }
        TreeShapesB.barkTops(p);
        return p;
    }

    // ═══════════════════════════════════════════════════════════
    // WHITEBARK
    // ═══════════════════════════════════════════════════════════

    /* Low tree with a strongly bent trunk and a few shallow limbs,
       each ending in a flat leaf cluster, plus one flat cluster on
       top. */
    private static Map<BlockPos, TreeShapesB.Piece> whitebark(Random r, long lk, float s) {
        var p = new HashMap<BlockPos, TreeShapesB.Piece>();
        int f = form(s);
        int h = switch (f) {
            case 0 -> 5 + r.nextInt(2);
            case 1 -> 7 + r.nextInt(3);
            default -> 10 + r.nextInt(3);
        };
        double leanA = r.nextDouble() * Math.PI * 2, lean = new double[] {1.2, 2.0, 2.6}[f] + r.nextDouble() * 0.8;
        double[][] mids = TreeShapesB.trunk(p, h, y -> {
            double t = (double) y / h;
            double sway = 0.5 * Math.sin(Math.PI * t) * lean; // sideways bow, largest mid-trunk
            return new double[] {Math.cos(leanA) * lean * t * t + Math.cos(leanA + Math.PI / 2) * sway,
                    Math.sin(leanA) * lean * t * t + Math.sin(leanA + Math.PI / 2) * sway};
        }, y -> f == 2 && y < 2 ? 2 : 1);
        roots(p, r, mids[0][0], mids[0][1], new int[] {2, 3, 4}[f], 0.6, 1.0,
                new double[] {1.5, 2.0, 2.5}[f], 1.0, false);
        // shallow limbs spread around the trunk
        var crowns = new ArrayList<double[]>();
        int limbs = new int[] {2, 3, 4}[f];
        double a0 = r.nextDouble() * Math.PI * 2;
        for (int i = 0; i < limbs; i++) {
            double az = a0 + i * Math.PI * 2 / limbs + (r.nextDouble() - 0.5) * 0.8;
            double y0 = h * (0.4 + 0.4 * i / (limbs - 1));
            double el = Math.toRadians(12 + r.nextDouble() * 20);
            double ln = new double[] {2.5 + r.nextDouble(), 3.5 + r.nextDouble() * 1.5,
                    4.5 + r.nextDouble() * 2}[f];
            double[] tip = limb(p, mids, h, y0, az, el, ln);
            crowns.add(new double[] {tip[0], tip[1] + 0.7, tip[2],
                    new double[] {1.9, 2.4, 2.9}[f] + r.nextDouble() * 0.4, 1.2});
        }
        double[] top = mids[h];
        crowns.add(new double[] {top[0], h + 0.7, top[1], new double[] {2.2, 2.8, 3.3}[f], 1.3});
        for (double[] c : crowns)
            TreeShapesB.blob(p, c, c[3], c[4], lk, 0.3, 0.3, 0.04);
        TreeShapesB.barkTops(p);
        return p;
    }

    // ═══════════════════════════════════════════════════════════
    // GALECROWN
    // ═══════════════════════════════════════════════════════════

    /* A short, wind-bent tree: the trunk leans with the wind, all
       limbs reach roughly the same way and the top cluster is shifted
       along the wind direction. */
    private static Map<BlockPos, TreeShapesB.Piece> galecrown(Random r, long lk, float s) {
        var p = new HashMap<BlockPos, TreeShapesB.Piece>();
        int f = form(s);
        int h = switch (f) {
            case 0 -> 4 + r.nextInt(2);
            case 1 -> 6 + r.nextInt(3);
            default -> 9 + r.nextInt(3);
        };
        double wind = r.nextDouble() * Math.PI * 2;
        double lean = new double[] {1.2, 2.0, 3.0}[f] + r.nextDouble() * 0.8;
        double[][] mids = TreeShapesB.trunk(p, h, leaning(h, wind, lean),
                y -> f == 2 && y < 2 ? 2 : 1);
        roots(p, r, mids[0][0], mids[0][1], new int[] {2, 3, 4}[f], 0.6, 1.0,
                new double[] {1.5, 2.0, 2.5}[f], 1.0, false);
        var crowns = new ArrayList<double[]>();
        int arms = new int[] {2, 3, 4}[f];
        for (int i = 0; i < arms; i++) {
            double az = wind + (r.nextDouble() - 0.5) * 1.7; // loosely along the wind
            double y0 = h * (0.5 + 0.4 * i / Math.max(1, arms - 1));
            double el = Math.toRadians(8 + r.nextDouble() * 18);
            double ln = new double[] {2.0 + r.nextDouble(), 3.0 + r.nextDouble() * 1.5,
                    4.0 + r.nextDouble() * 2}[f];
            double[] tip = limb(p, mids, h, y0, az, el, ln);
            crowns.add(new double[] {tip[0], tip[1] + 0.6, tip[2],
                    new double[] {2.2, 2.8, 3.5}[f] + r.nextDouble() * 0.4, 1.1});
        }
        double[] top = mids[h]; // top cluster, shifted one block along the wind
        crowns.add(new double[] {top[0] + Math.cos(wind), h + 0.6, top[1] + Math.sin(wind),
                new double[] {2.4, 3.0, 3.8}[f], 1.2});
        for (double[] c : crowns)
            TreeShapesB.blob(p, c, c[3], c[4], lk, 0.25, 0.3, 0.04);
        TreeShapesB.barkTops(p);
        return p;
    }
}
