/*
 * Plans a parasol shade tree as a position-to-piece map, which grow passes to TreePlan.grow with
 * the sunshade block set, the plains ground check and the source. The trunk leans with an offset
 * growing as height to the 1.3 power; medium and large forms add wood flares at the foot. Limbs
 * bend out from the trunk top in two straight segments, each end gets two wood cross pieces and a
 * leaf pad, a central pad caps the trunk, and the largest form adds a mid-height bough with its
 * own pad. Pads are drawn last, from the list collected while placing limbs.
 */
package com.pelvanor.tempest.art.treesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/**
 * Plains-marsh shade tree: a leaning trunk spreading into a wide parasol of flat leaf pads carried on
 * limbs. Larger forms get wood flares around the base; the largest also gets a 2x2 bole and a
 * mid-height bough.
 */
public final class SunshadeTree {
    private SunshadeTree() {
    }

    /** Grows one parasol tree at the given origin. */
    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source, float size) {
        java.util.Random rnd = TreePlan.stream(source);
        long seed = rnd.nextLong();
        return TreePlan.grow(level, origin, plan(rnd, seed, size), PlainsMarshTrees.SUNSHADE_BLOCKS,
                PlainsMarshPlants::plainsGround, 4, source);
    }

    /**
     * Draws one flat leaf pad at layer y, stretched on each axis by factors hashed from the centre
     * cell, with ragged edges from the per-cell hash. Outer cells past 0.86 r with hash over 0.55
     * droop one layer: with r 3, a cell at 2.6 with hash 0.6 passes the 2.64 cut and drops to y -
     * 1. Cells inside 0.62 r also fill y + 1, and cells inside 0.45 r with hash over 0.35 also
     * fill y - 1.
     */
    private static void pad(TreePlan pl, double cx, int y, double cz, double r, long seed) {
        double sx = 0.85 + 0.3 * TreePlan.hash((int) cx, y, (int) cz, seed + 1);
        double sz = 0.85 + 0.3 * TreePlan.hash((int) cx, y, (int) cz, seed + 2);
        int R = (int) Math.ceil(r) + 1;
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                int x = (int) Math.floor(cx) + dx;
                int z = (int) Math.floor(cz) + dz;
                double d = Math.hypot((x + 0.5 - cx) / sx, (z + 0.5 - cz) / sz);
                double h = TreePlan.hash(x, y, z, seed);
                if (d > r - 0.6 * h) {
                    continue;
                }
                int yy = y - ((d > r * 0.86 && h > 0.55) ? 1 : 0);
                pl.put(x, yy, z, TreePlan.Kind.LEAF);
                if (d < r * 0.62) {
                    pl.put(x, y + 1, z, TreePlan.Kind.LEAF);
                }
                if (d < r * 0.45 && h > 0.35) {
                    pl.put(x, y - 1, z, TreePlan.Kind.LEAF);
                }
            }
        }
    }

    static Map<BlockPos, TreePlan.Piece> plan(java.util.Random rnd, long seed, float size) {
        TreePlan pl = new TreePlan();
        int f = TreePlan.form(size);
        int h;
        int limbs;
        double out0, out1;
        int up0, up1;
        double pr0, pr1;
        // Tiers set trunk height, limb count, limb reach and rise ranges and pad radii; f 0 gives
        // a 3 or 4 tall trunk with two limbs.
        if (f == 0) {
            h = 3 + rnd.nextInt(2);
            limbs = 2;
            out0 = 1.2;
            out1 = 2.0;
            up0 = 1;
            up1 = 2;
            pr0 = 2.2;
            pr1 = 2.8;
        } else if (f == 1) {
            h = 5 + rnd.nextInt(3);
            limbs = 3;
            out0 = 2.4;
            out1 = 3.4;
            up0 = 2;
            up1 = 3;
            pr0 = 3.0;
            pr1 = 3.6;
        } else {
            h = 8 + rnd.nextInt(3);
            limbs = 3 + rnd.nextInt(2);
            out0 = 3.4;
            out1 = 4.8;
            up0 = 2;
            up1 = 3;
            pr0 = 3.6;
            pr1 = 4.5;
        }
        double leanA = rnd.nextDouble() * Math.PI * 2;
        // Medium and large forms draw the lean from a wider range than the smallest.
        double lean = 0.5 + rnd.nextDouble() * (f > 0 ? 1.0 : 0.4);
        IntFunction<double[]> centre = yc -> {
            // With h 8, layer 4 has t = 0.5 raised to 1.3, about 0.41, so the offset reaches 0.41
            // lean.
            double t = Math.pow((double) yc / Math.max(1, h), 1.3);
            return new double[]{Math.cos(leanA) * lean * t, Math.sin(leanA) * lean * t};
        };
        for (int y = 0; y <= h; y++) {
            double[] c = centre.apply(y);
            int x = (int) Math.floor(c[0]);
            int z = (int) Math.floor(c[1]);
            // The largest form has a 2x2 bole on the bottom two layers.
            if (f == 2 && y < 2) {
                pl.put(x, y, z, TreePlan.Kind.LOG);
                pl.put(x + 1, y, z, TreePlan.Kind.LOG);
                pl.put(x, y, z + 1, TreePlan.Kind.LOG);
                pl.put(x + 1, y, z + 1, TreePlan.Kind.LOG);
            } else {
                pl.put(x, y, z, TreePlan.Kind.LOG);
            }
            if (y > 0) {
                double[] q = centre.apply(y - 1);
                int px = (int) Math.floor(q[0]);
                int pz = (int) Math.floor(q[1]);
                // A wood block at the lower column's cell on this layer joins the trunk where its
                // floored column shifts.
                if (px != x || pz != z) {
                    pl.put(px, y, pz, TreePlan.Kind.WOOD);
                }
            }
        }
        // Base flares: 2 + f random spots beside the trunk foot get sideways wood.
        if (f >= 1) {
            // Offsets ring the trunk foot, which sits at 0,0 or the 2x2 block 0..1; the list is
            // copied because shuffle needs it mutable. f 1 takes three of four spots, f 2 four of
            // eight.
            List<int[]> spots = new ArrayList<>(f == 1
                    ? List.of(new int[]{-1, 0}, new int[]{1, 0}, new int[]{0, -1}, new int[]{0, 1})
                    : List.of(new int[]{-1, 0}, new int[]{2, 0}, new int[]{0, -1}, new int[]{0, 2},
                    new int[]{-1, 1}, new int[]{2, 1}, new int[]{1, -1}, new int[]{1, 2}));
            Collections.shuffle(spots, rnd);
            for (int i = 0; i < 2 + f; i++) {
                int[] s = spots.get(i);
                // Spots in row z 0, or row z 1 beside the 2x2 bole, sit east or west of the trunk
                // and lie along X; the rest lie along Z.
                pl.put(new BlockPos(s[0], 0, s[1]), TreePlan.Kind.WOOD,
                        (s[1] == 0 || (f == 2 && s[1] == 1)) ? Direction.Axis.X : Direction.Axis.Z, Direction.NORTH);
            }
        }
        double[] tc = centre.apply(h);
        double tx = Math.floor(tc[0]) + 0.5;
        double tz = Math.floor(tc[1]) + 0.5;
        double a0 = rnd.nextDouble() * Math.PI * 2;
        List<double[]> pads = new ArrayList<>();
        for (int k = 0; k < limbs; k++) {
            // Limbs are spaced evenly around the trunk, each turned by up to 0.35 radians.
            double a = a0 + k * Math.PI * 2 / limbs + (rnd.nextDouble() - 0.5) * 0.7;
            double o = out0 + rnd.nextDouble() * (out1 - out0);
            int u = up0 + rnd.nextInt(up1 - up0 + 1);
            double ex = tx + Math.cos(a) * o;
            double ey = h + u;
            double ez = tz + Math.sin(a) * o;
            // Each limb bends through a point 0.45 of the way out and 0.7 of the way up: with o 3
            // and u 2, that point is 1.35 out at h + 1.4.
            double mx = tx + Math.cos(a) * o * 0.45;
            double my = h + u * 0.7;
            double mz = tz + Math.sin(a) * o * 0.45;
            pl.line(tx, h, tz, mx, my, mz);
            // The int[] that line returns is used as the end cell for the cross pieces and the pad
            // height.
            int[] e = pl.line(mx, my, mz, ex, ey, ez);
            // A limb more than 30 degrees off the X axis counts as running along Z, so its two
            // cross pieces one above the end are offset in x, otherwise in z.
            boolean alongZ = Math.abs(Math.sin(a)) > 0.5;
            for (int s = -1; s <= 1; s += 2) {
                pl.put(e[0] + (alongZ ? s : 0), e[1] + 1, e[2] + (alongZ ? 0 : s), TreePlan.Kind.WOOD);
            }
            pads.add(new double[]{ex, e[1] + 1, ez, pr0 + rnd.nextDouble() * (pr1 - pr0)});
        }
        // The central pad sits above the trunk top at h + up0 + 1, with radius 0.9 of the smallest
        // limb pad radius.
        pads.add(new double[]{tx, h + up0 + 1, tz, pr0 * 0.9});
        if (f == 2) { // mid-height bough
            // The bough points halfway between the first two limbs, at 0.6 of trunk height rounded
            // down; h 9 gives layer 5.
            double a = a0 + Math.PI / limbs + (rnd.nextDouble() - 0.5) * 0.6;
            int yb = (int) (h * 0.6);
            double[] bc = centre.apply(yb);
            double bx = Math.floor(bc[0]) + 0.5;
            double bz = Math.floor(bc[1]) + 0.5;
            double o = 4.0 + rnd.nextDouble() * 1.5;
            double ex = bx + Math.cos(a) * o;
            double ez = bz + Math.sin(a) * o;
            int[] e = pl.line(bx, yb, bz, ex, yb + 1 + rnd.nextInt(2), ez);
            pads.add(new double[]{ex, e[1] + 1, ez, 2.8 + rnd.nextDouble() * 0.6});
        }
        for (double[] p : pads) {
            // Pad height is truncated to an int layer, while the centre keeps its fractional x and
            // z.
            pad(pl, p[0], (int) p[1], p[2], p[3], seed);
        }
        return pl.finish();
    }
}
