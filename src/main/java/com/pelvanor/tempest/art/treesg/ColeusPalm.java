/*
 * Plans a palm and places it with the palm blocks and the desertGround check. grow draws a Random
 * from the world source, takes a seed for per-cell hash noise, and hands plan's map to
 * TreePlan.grow. plan picks one of three forms from size, then builds in a fixed order: leaning
 * trunk, flattened crown at the trunk top, drooping fronds, then strands. Strands must come last,
 * because each column's strands hang from the lowest leaf already planned there. Every shape draw
 * comes from rnd in a fixed sequence, so the same stream gives the same tree.
 */
package com.pelvanor.tempest.art.treesg;

import com.pelvanor.tempest.art.treesc.TreePlan;

import java.util.Map;
import java.util.Random;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/**
 * <p><b>Coleus Palm.</b> A single trunk that leans further toward the top, a
 * rounded crown with drooping fronds, and on larger trees strands hanging
 * below the crown around the trunk top.
 */
public final class ColeusPalm {

    private ColeusPalm() {
    }

    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source, float size) {
        Random rnd = TreePlan.stream(source);
        long seed = rnd.nextLong();
        return TreePlan.grow(level, origin, plan(rnd, seed, size),
                TreesG.PALM_BLOCKS, TreesG::desertGround, 4, source);
    }

    /**
     * Reordering or adding rnd calls changes every tree grown from a given stream.
     */
    static Map<BlockPos, TreePlan.Piece> plan(Random rnd, long seed, float size) {
        TreePlan pl = new TreePlan();
        int f = TreePlan.form(size);
        int h;
        double r;
        int fronds;
        int flen;
        int skirt;
        // Form 0 gives height 2–3 and no strands. Form 1 gives 7–10 with 2–3 strands. Any other
        // form gives 12–17 with 3–4 strands.
        if (f == 0) {
            h = 2 + rnd.nextInt(2);
            r = 1.3;
            fronds = 6;
            flen = 3;
            skirt = 0;
        } else if (f == 1) {
            h = 7 + rnd.nextInt(4);
            r = 1.7;
            fronds = 8;
            flen = 4;
            skirt = 2 + rnd.nextInt(2);
        } else {
            h = 12 + rnd.nextInt(6);
            r = 2.0;
            fronds = 10;
            flen = 5;
            skirt = 3 + rnd.nextInt(2);
        }
        // Lean heading is any angle; the top leans up to 1.2 blocks sideways.
        double leanA = rnd.nextDouble() * Math.PI * 2;
        double lean = rnd.nextDouble() * 1.2;
        int H = h;
        // The offset grows with (yy/H)^1.5, so the bend gathers near the top, and is rounded with
        // floor(v + 0.5). With H=8, lean 1.0 and heading 0: y=4 gives 0.354 and x=0, while y=8
        // gives 1.0 and x=1.
        IntFunction<int[]> at = yy -> {              // y → the leaning column's [x, z]
            double t1 = Math.pow((double) yy / Math.max(1, H), 1.5);
            return new int[]{(int) Math.floor(Math.cos(leanA) * lean * t1 + 0.5),
                    (int) Math.floor(Math.sin(leanA) * lean * t1 + 0.5)};
        };

        int[] last = null;
        for (int y = 0; y <= h; y++) {
            int[] c = at.apply(y);
            pl.put(c[0], y, c[1], TreePlan.Kind.LOG);
            // When the column shifts, a WOOD piece at the old column and new height keeps the
            // trunk joined between steps.
            if (last != null && (c[0] != last[0] || c[1] != last[1])) {
                pl.put(last[0], y, last[1], TreePlan.Kind.WOOD);       // close the run
            }
            last = c;
        }

        int[] t = at.apply(h);
        int tx = t[0];
        int tz = t[1];
        double cx = tx + 0.5;
        double cy = h + 1;
        double cz = tz + 0.5;
        // The crown centre sits one block above the trunk top. R bounds the scan box, e.g. r=1.7
        // gives R=3, a 7×7×7 box.
        int R = (int) Math.ceil(r) + 1;
        for (int dx = -R; dx <= R; dx++) {
            for (int dy = -R; dy <= R; dy++) {
                for (int dz = -R; dz <= R; dz++) {
                    int x = tx + dx;
                    int y = h + 1 + dy;
                    int z = tz + dz;
                    // Normalized ellipsoid distance with horizontal radius r and vertical radius
                    // 0.8·r, so the crown is squashed. Subtracting a quarter of the cell's hash
                    // from the limit roughens the edge, the same way for a given seed.
                    double q = ((x + 0.5 - cx) * (x + 0.5 - cx)
                            + (z + 0.5 - cz) * (z + 0.5 - cz)) / (r * r)
                            + Math.pow((y + 0.5 - cy) / (r * 0.8), 2);
                    if (q <= 1 - 0.25 * TreePlan.hash(x, y, z, seed)) {
                        pl.put(x, y, z, TreePlan.Kind.LEAF);
                    }
                }
            }
        }

        double a0 = rnd.nextDouble() * Math.PI * 2;
        for (int k = 0; k < fronds; k++) {
            // Fronds are spread evenly from a random start angle, each jittered by up to ±0.15
            // radians.
            double fa = a0 + k * Math.PI * 2 / fronds + (rnd.nextDouble() - 0.5) * 0.3;
            int prev = h + 1;
            int px0 = tx;
            int pz0 = tz;
            for (int s = 1; s <= flen; s++) {
                double d = r * 0.8 + s;
                int x = (int) Math.floor(cx + Math.cos(fa) * d);
                int z = (int) Math.floor(cz + Math.sin(fa) * d);
                // Step s lies r·0.8+s from the centre and drops round(s²/(2·flen)) below the crown
                // centre. With flen=4, steps 1–4 drop 0, 1, 1 and 2.
                int y = h + 1 - (int) (s * s / (2.0 * flen) + 0.5);
                pl.put(x, y, z, TreePlan.Kind.LEAF);
                // A diagonal step adds a leaf at the new x and old z and height, and a drop adds
                // one above the new cell, so consecutive frond cells share a face.
                if (x != px0 && z != pz0) {
                    pl.put(x, prev, pz0, TreePlan.Kind.LEAF);
                }
                if (y != prev) {
                    pl.put(x, prev, z, TreePlan.Kind.LEAF);
                }
                prev = y;
                px0 = x;
                pz0 = z;
            }
        }

        // Strands hanging below the lowest leaf in each column around the trunk top
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int[] sd : sides) {
            int x = tx + sd[0];
            int z = tz + sd[1];
            int low = Integer.MAX_VALUE;
            // Scans every planned piece once per column, taking the lowest LEAF in that column; a
            // column without leaves gets no strands.
            for (java.util.Map.Entry<BlockPos, TreePlan.Piece> e : pl.pieces.entrySet()) {
                if (e.getKey().getX() == x && e.getKey().getZ() == z
                        && e.getValue().kind() == TreePlan.Kind.LEAF) {
                    low = Math.min(low, e.getKey().getY());
                }
            }
            if (low == Integer.MAX_VALUE) {
                continue;
            }
            // Diagonal columns get one strand fewer. With skirt 0 (form 0) n is 0 or -1, so no
            // strands are added. Each strand stops at the first cell below that is already
            // planned.
            int n = skirt - (sd[0] != 0 && sd[1] != 0 ? 1 : 0);
            for (int j = 1; j <= n; j++) {
                if (pl.has(x, low - j, z)) {
                    break;
                }
                pl.put(x, low - j, z, TreePlan.Kind.STRAND);
            }
        }
        return pl.finish();
    }
}
