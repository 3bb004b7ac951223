package com.pelvanor.tempest.art.treesg;

import com.pelvanor.tempest.art.treesc.TreePlan;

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
 * Khusha pines: a trunk leaning along a wind direction, with offset branches ending in flat needle pads
 * plus a top pad. The larger forms get a wider trunk base and low root buttresses.
 */
public final class KhushaPine {

    private KhushaPine() {}

    public static boolean grow(LevelAccessor level, BlockPos pos, RandomSource rng, float sizeRoll) {
        Random rnd = TreePlan.stream(rng);
        long seed = rnd.nextLong();
        // The seed is drawn from the same stream before planning, so the pad noise and the plan's
        // own rolls both follow from one starting state.
        return TreePlan.grow(level, pos, plan(rnd, seed, sizeRoll), TreesG.PINE_BLOCKS, TreesG::ridgeGround, 4, rng);
    }

    /** An ellipsoid needle pad centred at (cx, y+0.5, cz), stretched along the wind, noise-ragged. */
    private static void cloud(TreePlan tree, double cx, int y, double cz, double r, double wa, long seed) {
        final double stretch = 1.3;
        // The scan half-width covers the long axis plus a margin, e.g. r = 2.2 gives ceil(2.86) +
        // 1 = 4, a 9 × 9 square.
        int rr = (int) Math.ceil(r * stretch) + 1;
        double cw = Math.cos(wa), sw = Math.sin(wa);
        for (int lx = -rr; lx <= rr; lx++) for (int lz = -rr; lz <= rr; lz++) {
            int x = (int) Math.floor(cx) + lx, z = (int) Math.floor(cz) + lz;
            double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
            // Rotates the offset into the wind frame, so u runs downwind and v across it.
            double u = dx * cw + dz * sw, v = -dx * sw + dz * cw;
            double d = Math.hypot(u / stretch, v);                       // stretched "distance ≤ r" ellipse
            double noise = TreePlan.hash(x, y, z, seed);
            // Higher noise pulls the edge inward by up to half its value, ragging the rim.
            if (d > r - 0.5 * noise) continue;
            tree.put(x, y, z, TreePlan.Kind.LEAF);
            if (d < r * 0.55) tree.put(x, y + 1, z, TreePlan.Kind.LEAF); // the inner core reaches up one more storey
        }
    }

    static Map<BlockPos, TreePlan.Piece> plan(Random rnd, long seed, float sizeRoll) {
        TreePlan tree = new TreePlan();
        int form = TreePlan.form(sizeRoll);
        int height, pads; double pr0, pr1;                                                  // trunk height, pad count, pad-cloud radius range
        // Any form other than 0 or 1 gets the big pine.
        if (form == 0) { height = 3 + rnd.nextInt(2); pads = 2; pr0 = 1.6; pr1 = 2.2; }      // a sapling pine
        else if (form == 1) { height = 6 + rnd.nextInt(3); pads = 3 + rnd.nextInt(2); pr0 = 2.0; pr1 = 2.8; } // middling pine
        else { height = 9 + rnd.nextInt(4); pads = 5 + rnd.nextInt(2); pr0 = 2.4; pr1 = 3.2; }              // big pine

        // the trunk leans along a random wind direction
        double windAngle = rnd.nextDouble() * Math.PI * 2;
        // The top of the trunk sits 1.5 to 3.5 blocks downwind, and half that for the sapling.
        double lean = (1.5 + rnd.nextDouble() * 2.0) * (form == 0 ? 0.5 : 1.0);
        IntFunction<double[]> centre = y -> {                            // trunk axis offset at height y, curving more towards the top
            // At y = 0 there is no offset and at the top the full lean, e.g. height 8 and y = 4
            // gives 0.5^1.4 ≈ 0.38.
            double t = Math.pow((double) y / Math.max(1, height), 1.4);
            return new double[]{Math.cos(windAngle) * lean * t, Math.sin(windAngle) * lean * t};
        };
        for (int y = 0; y <= height; y++) {
            double[] c = centre.apply(y);
            int x = (int) Math.floor(c[0]), z = (int) Math.floor(c[1]);
            if (form == 2 && y < 2) {
                tree.put(x, y, z, TreePlan.Kind.LOG); tree.put(x + 1, y, z, TreePlan.Kind.LOG);
                tree.put(x, y, z + 1, TreePlan.Kind.LOG); tree.put(x + 1, y, z + 1, TreePlan.Kind.LOG);   // the big pine's wider trunk base
            } else tree.put(x, y, z, TreePlan.Kind.LOG);
            if (y > 0) {                                                 // the trunk may step horizontally as it leans
                double[] p = centre.apply(y - 1);
                int px = (int) Math.floor(p[0]), pz = (int) Math.floor(p[1]);
                // Where the axis steps to a new column, a block at the old column keeps the trunk
                // joined face to face.
                if (px != x || pz != z) tree.put(px, y, pz, TreePlan.Kind.WOOD);
            }
        }
        // low root buttresses around the trunk base
        if (form >= 1) {
            // At y = 0 the axis offset is zero, so these spots ring the 1 × 1 or 2 × 2 base.
            List<int[]> spots = new ArrayList<>(form == 1
                    ? List.of(new int[]{-1, 0}, new int[]{1, 0}, new int[]{0, -1}, new int[]{0, 1})
                    : List.of(new int[]{-1, 0}, new int[]{2, 0}, new int[]{0, -1}, new int[]{0, 2}, new int[]{-1, 1}, new int[]{2, 1}, new int[]{1, -1}, new int[]{1, 2}));
            Collections.shuffle(spots, rnd);
            // Takes 2 of the 4 or 3 of the 8 shuffled spots, with no spot used twice.
            for (int i = 0; i < 1 + form; i++) {
                int[] s = spots.get(i);
                tree.put(new BlockPos(s[0], 0, s[1]), TreePlan.Kind.WOOD,
                        s[0] < 0 || s[0] >= form ? Direction.Axis.X : Direction.Axis.Z, Direction.NORTH);
            }
        }

        // pads along the trunk, each with an offset branch, plus a top pad
        for (int k = 0; k < pads - 1; k++) {
            // Pads start at 40% of the height and stay below the top, e.g. pads = 4 and height 8
            // gives t = 0.4, 0.6, 0.8 and yb = 3, 5, 6.
            double t = 0.4 + 0.6 * k / Math.max(1, pads - 1) + 0.0;
            int yb = (int) Math.round(height * t);
            boolean windward = rnd.nextDouble() < 0.25;                  // about a quarter of the pads grow windward
            double angle = windAngle + (windward ? Math.PI : 0) + (rnd.nextDouble() - 0.5) * 1.6;
            double offset = (1.2 + rnd.nextDouble() * 2.4) * (windward ? 0.5 : 1.0) * (1.0 - 0.3 * k / Math.max(1, pads - 1)); // shorter on top
            double[] bc = centre.apply(yb);
            // Starts the branch from the centre of the trunk block at that height.
            double bx = Math.floor(bc[0]) + 0.5, bz = Math.floor(bc[1]) + 0.5;
            double ex = bx + Math.cos(angle) * offset, ez = bz + Math.sin(angle) * offset;
            int[] branch = tree.line(bx, yb, bz, ex, yb + rnd.nextInt(2), ez);
            double radius = (pr0 + rnd.nextDouble() * (pr1 - pr0)) * (1.0 - 0.2 * k / pads) * (windward ? 0.7 : 1.0);
            cloud(tree, ex, branch[1] + 1, ez, radius, windAngle, seed);
        }
        double[] tc = centre.apply(height);
        // The top pad sits one storey above the trunk, 0.8 blocks downwind.
        cloud(tree, Math.floor(tc[0]) + 0.5 + Math.cos(windAngle) * 0.8, height + 1, Math.floor(tc[1]) + 0.5 + Math.sin(windAngle) * 0.8, pr0 * 0.9, windAngle, seed);

        return tree.finish();
    }
}
