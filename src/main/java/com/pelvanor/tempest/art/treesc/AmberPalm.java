package com.pelvanor.tempest.art.treesc;

import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/**
 * Amber palm — warm-land tree. The trunk is not straight: it leans to one side along a quadratic
 * curve, and grows a small leaf dome on top with long fronds of leaf blocks that arc up then droop.
 * Date clusters hang just under the crown on larger forms.
 */
public final class AmberPalm {

    private AmberPalm() {}

    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource random, float scale) {
        Random rnd = TreePlan.stream(random);
        // The hash seed is drawn from the same stream, so tufts follow the world random.
        long seed = rnd.nextLong();
        return TreePlan.grow(level, origin, plan(rnd, seed, scale),
                PlainsMarshTrees.PALM_BLOCKS, PlainsMarshPlants::warmGround, 4, random);
    }

    static Map<BlockPos, TreePlan.Piece> plan(Random rnd, long seed, float size) {
        TreePlan plan = new TreePlan();
        int form = TreePlan.form(size);
        int height; double bend; int fronds; int minLen; int maxLen; int dates;
        if (form == 0) { height = 3 + rnd.nextInt(3); bend = 0.8 + rnd.nextDouble();
                         fronds = 6; minLen = 2; maxLen = 3; dates = 0; }
        else if (form == 1) { height = 7 + rnd.nextInt(4); bend = 2.0 + rnd.nextDouble() * 2.0;
                         fronds = 7 + rnd.nextInt(2); minLen = 4; maxLen = 4; dates = 1 + rnd.nextInt(2); }
        else { height = 11 + rnd.nextInt(5); bend = 3.0 + rnd.nextDouble() * 3.0;
                         fronds = 8 + rnd.nextInt(3); minLen = 5; maxLen = 6; dates = 2 + rnd.nextInt(3); }

        double bend2 = rnd.nextDouble() * Math.PI * 2.0;
        final double fBend = bend, fBend2 = bend2;
        final int fHeight = height;
        // Quadratic lean: offset 0 at the base, growing towards the full bend at the crown and
        // flattening out near the top.
        java.util.function.IntFunction<int[]> trunkAt = y -> {
            // Math.max keeps a zero height from dividing by zero. t runs from 0 at the base to 1
            // at the crown.
            double t = (double) y / Math.max(1, fHeight);
            // 2t - t² is 0 at t = 0 and 1 at t = 1, with zero slope at the top. For example, bend
            // 4.0 at t = 0.5 gives an offset of 4 * 0.75 = 3.
            double off = fBend * (2.0 * t - t * t);
            // bend2 is the lean direction. Each component is truncated toward zero, so the column
            // steps one whole block at a time.
            return new int[]{(int) (Math.cos(fBend2) * off), (int) (Math.sin(fBend2) * off)};
        };

        int[] prev = null;
        for (int y = 0; y <= height; y++) {
            int[] c = trunkAt.apply(y);
            plan.put(c[0], y, c[1], TreePlan.Kind.LOG);
            // When the column shifts, a WOOD block at the old column on the new level keeps the
            // trunk face-connected.
            if (prev != null && (c[0] != prev[0] || c[1] != prev[1])) {
                plan.put(prev[0], y, prev[1], TreePlan.Kind.WOOD);
                // A diagonal shift needs one more block at the corner, or the two cells would only
                // touch at an edge.
                if (c[0] != prev[0] && c[1] != prev[1]) plan.put(c[0], y, prev[1], TreePlan.Kind.WOOD);
            }
            prev = c;
        }
        // Root flares on the sides of the trunk base so it reads as rooted, not floating.
        // Three sides for form 1, all four for larger forms.
        if (form >= 1) {
            java.util.List<int[]> roots = new java.util.ArrayList<>(java.util.List.of(
                    new int[]{-1, 0}, new int[]{1, 0}, new int[]{0, -1}, new int[]{0, 1}));
            java.util.Collections.shuffle(roots, rnd);
            // Form 1 gets 3 flares and form 2 gets 4. A form above 2 would index past the
            // four-entry list.
            for (int i = 0; i < 2 + form; i++) {
                int[] r = roots.get(i);
                // A flare offset along X (r[1] == 0) lies along the X axis.
                plan.put(new BlockPos(r[0], 0, r[1]), TreePlan.Kind.WOOD,
                        r[1] == 0 ? Direction.Axis.X : Direction.Axis.Z, Direction.NORTH);
            }
        }

        int[] cr = trunkAt.apply(height);
        int tx = cr[0], tz = cr[1];

        // Small leaf dome on top of the crown.
        plan.put(tx, height + 1, tz, TreePlan.Kind.LEAF);
        plan.put(tx + 1, height, tz, TreePlan.Kind.LEAF);
        plan.put(tx - 1, height, tz, TreePlan.Kind.LEAF);
        plan.put(tx, height, tz + 1, TreePlan.Kind.LEAF);
        plan.put(tx, height, tz - 1, TreePlan.Kind.LEAF);

        double a0 = rnd.nextDouble() * Math.PI * 2.0;
        for (int k = 0; k < fronds; k++) {
            // Fronds are spread evenly around the crown, each jittered by up to ±0.2 rad.
            double fa = a0 + k * (Math.PI * 2.0) / fronds + (rnd.nextDouble() - 0.5) * 0.4;
            int len = minLen + rnd.nextInt(maxLen - minLen + 1);
            boolean heavy = (k % 4) == 0;     // every fourth frond rises more steeply
            double rise = heavy ? 1.2 : 0.7; // initial rise from the crown
            // How far below its start the frond tip ends: steep fronds end level on larger forms,
            // the others droop one or two blocks.
            int tip = form > 0 ? (heavy ? 0 : 1 + rnd.nextInt(2)) : 1;
            // curve is chosen so the frond ends tip blocks below its start. For rise 0.7, len 4
            // and tip 1, curve = 3.8 / 16 = 0.2375. At s = 4 that gives 2.8 - 3.8 = -1.
            double curve = (rise * len + tip) / (double) (len * len);
            int py = height + 1, px = tx, pz = tz;
            for (int s = 1; s <= len; s++) {
                // The +0.5 measures from the trunk block's centre before flooring.
                int x = (int) Math.floor(tx + 0.5 + Math.cos(fa) * s);
                int z = (int) Math.floor(tz + 0.5 + Math.sin(fa) * s);
                int y = height + 1 + (int) Math.round(rise * s - curve * s * s);
                plan.put(x, y, z, TreePlan.Kind.LEAF);
                // Fatten each step so the narrow frond stays connected one-wide end to end.
                if (x != px && z != pz) plan.put(x, py, pz, TreePlan.Kind.LEAF);
                // A height change leaves a leaf at the previous y, so consecutive steps share a
                // face.
                if (y != py) plan.put(x, py, z, TreePlan.Kind.LEAF);
                py = y; px = x; pz = z;
                // Occasional small tuft off the side for a fanned look.
                if (s >= 2 && s < len && TreePlan.hash(x, y, z, seed) < 0.6) {
                    double side = TreePlan.hash(x, y, z, seed + 1) < 0.5 ? 1 : -1;
                    double side2x = -Math.sin(fa), side2z = Math.cos(fa);
                    plan.put((int) Math.floor(x + 0.5 + side2x * side), y, (int) Math.floor(z + 0.5 + side2z * side), TreePlan.Kind.LEAF);
                }
            }
        }

        java.util.List<int[]> dirs = new java.util.ArrayList<>(java.util.List.of(
                new int[]{1, 0}, new int[]{-1, 0}, new int[]{0, 1}, new int[]{0, -1}));
        java.util.Collections.shuffle(dirs, rnd);
        // Clusters sit one level below the crown, against the trunk column at that height.
        int[] nestTop = trunkAt.apply(height - 1);    // clusters hang just under the crown
        for (int i = 0; i < dates; i++) {
            int[] d = dirs.get(i);
            BlockPos pos = new BlockPos(nestTop[0] + d[0], height - 1, nestTop[1] + d[1]);
            // The face points back toward the trunk. A cluster east of the column (d[0] == 1)
            // faces WEST.
            Direction face = d[0] == 1 ? Direction.WEST : d[0] == -1 ? Direction.EAST
                    : d[1] == 1 ? Direction.NORTH : Direction.SOUTH;
            // A cell already taken by wood or leaf is kept, so that cluster is dropped.
            if (!plan.pieces.containsKey(pos))
                plan.put(pos, TreePlan.Kind.FRUIT, Direction.Axis.Y, face);
        }

        return plan.finish();
    }
}
