/*
 * Plans a stout-trunked tree and places it with the Dustbole blocks and the orbicGround check.
 * plan picks one of three forms from size and stacks the trunk layer by layer, with a
 * cross-section chosen by form and height. For each limb it draws two line segments from the trunk
 * top, through a bend point, out to an end point. It then fills a flattened, hash-thinned leaf
 * cluster above that end. All draws come from rnd in a fixed order, so the same stream gives the
 * same tree.
 */
package com.pelvanor.tempest.art.treesg;

import com.pelvanor.tempest.art.treesc.TreePlan;

import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/**
 * <p><b>Dustbole.</b> A stout trunk, widened near the base on larger trees,
 * with a few bent limbs each capped by a flattened cluster of leaves.
 */
public final class Dustbole {

    private Dustbole() {
    }

    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source, float size) {
        Random rnd = TreePlan.stream(source);
        long seed = rnd.nextLong();
        return TreePlan.grow(level, origin, plan(rnd, seed, size),
                TreesG.DUSTBOLE_BLOCKS, TreesG::orbicGround, 4, source);
    }

    static Map<BlockPos, TreePlan.Piece> plan(Random rnd, long seed, float size) {
        TreePlan pl = new TreePlan();
        int f = TreePlan.form(size);
        int h;
        int limbs;
        double out0;
        double out1;
        double t0;
        double t1;
        // Form 0 has height 3–4 and 2 limbs, form 1 has 5–6 and 3, and any other form has 8–9 and
        // 4–5. out0..out1 bounds limb reach and t0..t1 bounds cluster radius.
        if (f == 0) {
            h = 3 + rnd.nextInt(2);
            limbs = 2;
            out0 = 1.2;
            out1 = 2.0;
            t0 = 1.3;
            t1 = 1.6;
        } else if (f == 1) {
            h = 5 + rnd.nextInt(2);
            limbs = 3;
            out0 = 2.0;
            out1 = 3.0;
            t0 = 1.4;
            t1 = 1.7;
        } else {
            h = 8 + rnd.nextInt(2);
            limbs = 4 + rnd.nextInt(2);
            out0 = 2.5;
            out1 = 3.5;
            t0 = 1.6;
            t1 = 2.0;
        }

        for (int y = 0; y <= h; y++) {
            int[][] cells;
            // Form 2 uses a plus shape at y 0 and 5, a 3×3 block at y 1–4, a 2×2 block at y 6, and
            // one column above. Form 1 is 2×2 below y 4, and form 0 is a single column.
            if (f == 2 && y >= 1 && y <= 4) {
                cells = new int[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 0}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
            } else if (f == 2 && (y == 0 || y == 5)) {
                cells = new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            } else if ((f == 2 && y <= 6) || (f == 1 && y < 4)) {
                cells = new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}};
            } else {
                cells = new int[][]{{0, 0}};
            }
            for (int[] c : cells) {
                pl.put(c[0], y, c[1], TreePlan.Kind.LOG);
            }
        }

        // The centre of the 2×2 block spanning x and z 0..1, so limbs start in the middle of the
        // thick trunk.
        double tx = 0.5;
        double tz = 0.5;
        double a0 = rnd.nextDouble() * Math.PI * 2;
        for (int k = 0; k < limbs; k++) {
            // Limbs are spread evenly from a random start, each jittered by up to ±0.4 radians;
            // reach o falls in [out0, out1).
            double a = a0 + k * Math.PI * 2 / limbs + (rnd.nextDouble() - 0.5) * 0.8;
            double o = out0 + rnd.nextDouble() * (out1 - out0);
            int u = 1 + rnd.nextInt(2);
            double mx = tx + Math.cos(a + 0.4) * o * 0.5;      // bend point, turned slightly off the limb's heading
            // u of 1 or 2 sets the end height at h+u and the bend at h+0.6·u.
            double my = h + u * 0.6;
            double mz = tz + Math.sin(a + 0.4) * o * 0.5;
            double ex = tx + Math.cos(a) * o;
            double ez = tz + Math.sin(a) * o;
            pl.line(tx, h, tz, mx, my, mz);
            int[] e = pl.line(mx, my, mz, ex, h + u, ez);
            double rb = t0 + rnd.nextDouble() * (t1 - t0);
            // The cluster centre is one above e[1], taken from the second segment's returned
            // array.
            double cy = e[1] + 1;
            int R = (int) Math.ceil(rb) + 1;
            // Only dy from -1 to 2 is scanned, so the cluster is at most four cells tall whatever
            // the radius. With rb=1.5, R=3 and the vertical half-height is 0.9.
            for (int dx = -R; dx <= R; dx++) {
                for (int dy = -1; dy <= 2; dy++) {
                    for (int dz = -R; dz <= R; dz++) {
                        int x = (int) Math.floor(ex) + dx;
                        int y = (int) Math.floor(cy) + dy;
                        int z = (int) Math.floor(ez) + dz;
                        double q = ((x + 0.5 - ex) * (x + 0.5 - ex)
                                + (z + 0.5 - ez) * (z + 0.5 - ez)) / (rb * rb)
                                + Math.pow((y + 0.5 - cy) / (rb * 0.6), 2);
                        // Keeping only cells whose hash is below 0.6 thins the cluster per cell,
                        // the same way for a given seed.
                        if (q <= 1 && TreePlan.hash(x, y, z, seed) < 0.6) {
                            pl.put(x, y, z, TreePlan.Kind.LEAF);
                        }
                    }
                }
            }
        }
        return pl.finish();
    }
}
