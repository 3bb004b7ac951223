/*
 * Plans one weeping willow as a map from block position to tree piece, which grow hands to
 * TreePlan.grow with the willow block set, the marsh ground check and the source. The trunk rises
 * along a lean whose offset grows with the square of height, roots arch out and down from its
 * foot, and limbs from near the top end in flattened leaf blobs around a crown blob. Strands hang
 * from leaves only after every blob is placed, so the empty-below test sees the finished canopy.
 * The seed drives TreePlan.hash jitter per block, while rnd picks the shape.
 */
package com.pelvanor.tempest.art.treesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/**
 * Siss Willow — a leaning weeping tree on arching roots, its canopy fringed with hanging strands.
 */
public final class SissWillow {
    private SissWillow() {
    }

    /** Grows one willow at the given origin. */
    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source, float size) {
        java.util.Random rnd = TreePlan.stream(source);
        // The seed is drawn from the same stream before any shape choice, so one source fixes both
        // the shape and the per-block hash pattern.
        long seed = rnd.nextLong();
        return TreePlan.grow(level, origin, plan(rnd, seed, size), PlainsMarshTrees.WILLOW_BLOCKS,
                PlainsMarshPlants::marshGround, 5, source);
    }

    static Map<BlockPos, TreePlan.Piece> plan(java.util.Random rnd, long seed, float size) {
        TreePlan pl = new TreePlan();
        int f = TreePlan.form(size);
        int h;
        double r;
        int roots;
        int rh0, rh1;
        double rd0, rd1;
        int hang;
        // Each size tier sets trunk height, canopy radius, root count, height and reach ranges,
        // and the longest strand; f 0 gives a trunk 3 or 4 tall.
        if (f == 0) {
            h = 3 + rnd.nextInt(2);
            r = 2.6;
            roots = 2 + rnd.nextInt(2);
            rh0 = 1;
            rh1 = 1;
            rd0 = 1.6;
            rd1 = 2.4;
            hang = 2;
        } else if (f == 1) {
            h = 5 + rnd.nextInt(2);
            r = 3.8;
            roots = 4;
            rh0 = 2;
            rh1 = 3;
            rd0 = 2.6;
            rd1 = 3.4;
            hang = 4;
        } else {
            h = 7 + rnd.nextInt(3);
            r = 5.0;
            roots = 5 + rnd.nextInt(2);
            rh0 = 3;
            rh1 = 4;
            rd0 = 3.4;
            rd1 = 4.6;
            hang = 6;
        }
        double leanA = rnd.nextDouble() * Math.PI * 2;
        double lean = 0.4 + rnd.nextDouble() * 0.8;
        boolean thick = f == 2;
        // Offset grows with t squared: with h 6, lean 1.0 and leanA 0, layer 3 shifts 0.25 in x
        // and layer 6 shifts 1.0.
        IntFunction<double[]> centre = yc -> {
            double t = (double) yc / Math.max(1, h);
            return new double[]{Math.cos(leanA) * lean * t * t, Math.sin(leanA) * lean * t * t};
        };
        for (int y = 0; y <= h; y++) {
            double[] c = centre.apply(y);
            int x = (int) Math.floor(c[0]);
            int z = (int) Math.floor(c[1]);
            if (thick && y < 3) {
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
                // When the floored column shifts between layers, a wood block at the lower
                // column's cell on this layer keeps the trunk joined.
                if (px != x || pz != z) {
                    pl.put(px, y, pz, TreePlan.Kind.WOOD);
                }
            }
        }
        // Roots fan from the centre of the trunk footprint: 1.0 for the 2x2 base, 0.5 for a single
        // column.
        double mid = thick ? 1.0 : 0.5;
        double a0 = rnd.nextDouble() * Math.PI * 2;
        for (int k = 0; k < roots; k++) {
            double a = a0 + k * Math.PI * 2 / roots + (rnd.nextDouble() - 0.5) * 0.6;
            int yr = rh0 + rnd.nextInt(rh1 - rh0 + 1);
            double d = rd0 + rnd.nextDouble() * (rd1 - rd0);
            double lx = mid, ly = yr, lz = mid;
            // Six segments carry each root from height yr down to 0 while its reach grows from 0.6
            // to 0.6 + d; with yr 2, s 0.5 gives py 1.5.
            for (int i = 1; i <= 6; i++) {
                double s = i / 6.0;
                double px = mid + Math.cos(a) * (0.6 + d * s);
                double py = yr * (1 - s * s);
                double pz = mid + Math.sin(a) * (0.6 + d * s);
                pl.line(lx, ly, lz, px, py, pz);
                lx = px;
                ly = py;
                lz = pz;
            }
        }
        double[] tc = centre.apply(h);
        double tx = Math.floor(tc[0]) + 0.5;
        double tz = Math.floor(tc[1]) + 0.5;
        int n = 4 + f + rnd.nextInt(2);
        List<double[]> blobs = new ArrayList<>();
        // The crown blob sits one above the top trunk cell at 0.7 of the canopy radius.
        blobs.add(new double[]{tx, h + 1.0, tz, r * 0.7});
        for (int k = 0; k < n; k++) {
            double a = a0 + 0.4 + k * Math.PI * 2 / n + (rnd.nextDouble() - 0.5) * 0.5;
            double o = r * (0.6 + rnd.nextDouble() * 0.2);
            int u = 1 + rnd.nextInt(2 + f);
            // Limbs start one to 1 + f layers below the top, at the trunk centre for that layer.
            int y0 = h - 1 - rnd.nextInt(1 + f);
            double[] c = centre.apply(y0);
            double sx = Math.floor(c[0]) + 0.5;
            double sz = Math.floor(c[1]) + 0.5;
            double ex = sx + Math.cos(a) * o;
            double ey = y0 + u;
            double ez = sz + Math.sin(a) * o;
            pl.line(sx, y0, sz, ex, ey, ez);
            blobs.add(new double[]{ex, ey + 1.0, ez, r * (0.5 + rnd.nextDouble() * 0.15)});
        }
        for (double[] bl : blobs) {
            double cx = bl[0], cy = bl[1], cz = bl[2], rb = bl[3];
            int R = (int) Math.ceil(rb) + 1;
            for (int dx = -R; dx <= R; dx++) {
                for (int dy = -R; dy <= R; dy++) {
                    for (int dz = -R; dz <= R; dz++) {
                        int x = (int) Math.floor(cx) + dx;
                        int y = (int) Math.floor(cy) + dy;
                        int z = (int) Math.floor(cz) + dz;
                        // The vertical radius is 0.55 rb, so blobs are flat; hash lowers the cut
                        // by up to 0.35 for ragged edges. With rb 3.5, a cell 3 away level with
                        // the centre gives q about 0.73 and stays only while 0.35 times hash is at
                        // most 0.27.
                        double q = ((x + 0.5 - cx) * (x + 0.5 - cx) + (z + 0.5 - cz) * (z + 0.5 - cz)) / (rb * rb)
                                + Math.pow((y + 0.5 - cy) / (rb * 0.55), 2);
                        if (q <= 1.0 - 0.35 * TreePlan.hash(x, y, z, seed)) {
                            pl.put(x, y, z, TreePlan.Kind.LEAF);
                        }
                    }
                }
            }
        }
        // A copy is iterated because strands are put into the same map inside the loop.
        for (Map.Entry<BlockPos, TreePlan.Piece> e : new ArrayList<>(pl.pieces.entrySet())) {
            BlockPos p = e.getKey();
            int x = p.getX(), y = p.getY(), z = p.getZ();
            if (e.getValue().kind() == TreePlan.Kind.LEAF && !pl.has(x, y - 1, z)) {
                double dist = Math.hypot((x + 0.5) - tx, (z + 0.5) - tz);
                // Leaves within 0.45 r of the trunk top are skipped, and others drop out by a
                // separate hash.
                if (dist < r * 0.45 || TreePlan.hash(x, y, z, seed + 7) > 0.5) {
                    continue;
                }
                // Length scales with distance from the top: hang 4, dist/r 0.5 and hash 0.6 give 1
                // + (int) 1.92, so 2.
                int L = 1 + (int) (TreePlan.hash(x, y, z, seed + 8) * hang * Math.min(1.0, dist / r + 0.3));
                for (int j = 1; j <= L; j++) {
                    // A strand stops at the first occupied cell or when it would reach layer 0 or
                    // below.
                    if (pl.has(x, y - j, z) || y - j <= 0) {
                        break;
                    }
                    pl.put(x, y - j, z, TreePlan.Kind.STRAND);
                }
            }
        }
        return pl.finish();
    }
}
