package com.pelvanor.tempest.art.treesd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/**
 * Emberbark trees: a wandering trunk whose limbs end in leaf clumps. Larger sizes add roots, forked limbs
 * and a canopy shell over all limb ends; the largest has a 2x2 trunk with a wood collar at its foot.
 */
public final class Emberbark {

    private Emberbark() {}

    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource random, float size) {
        // Everything below draws from this one Random, so the tree follows from the single long
        // taken from the source.
        Random rnd = new Random(random.nextLong());
        long seed = rnd.nextLong();
        return TreeGrowth.place(level, origin, plan(rnd, seed, size), TreesD.EMBERBARK, TreesD::dragonGround);
    }

    /**
     * Same thresholds as TreePlan.form: 0.45 and 0.75.
     */
    static int form(float size) { return size < 0.45f ? 0 : size < 0.75f ? 1 : 2; }

    static TreePlan plan(Random rnd, long seed, float size) {
        TreePlan tree = new TreePlan(seed);
        int form = form(size);

        int trunkH, limbs, limbMin, limbMax;
        double leafMin, leafMax;
        switch (form) {
            // Trunk heights are 4..6, 6..8 and 11..13, with 2..3, 3..4 and 5..6 limbs.
            case 0 -> { trunkH = 4 + rnd.nextInt(3); limbs = 2 + rnd.nextInt(2); limbMin = 2; limbMax = 4; leafMin = 1.9; leafMax = 2.5; }
            case 1 -> { trunkH = 6 + rnd.nextInt(3); limbs = 3 + rnd.nextInt(2); limbMin = 4; limbMax = 6; leafMin = 2.6; leafMax = 3.2; }
            default-> { trunkH = 11 + rnd.nextInt(3); limbs = 5 + rnd.nextInt(2); limbMin = 6; limbMax = 8; leafMin = 3.0; leafMax = 3.8; }
        }

        // The trunk: a column that wanders a little sideways as it climbs, 2x2 for the largest form.
        double x = 0, z = 0;
        int tx = 0, ty = 0, tz = 0;
        for (int y = 0; y <= trunkH; y++) {
            // Layers 0 and 1 stay on the origin column; drift starts at layer 2.
            if (y > 1) {
                // Each layer drifts up to ±0.35, and the total is held within ±1.5 of the origin.
                x = clamp(x + (rnd.nextDouble() - 0.5) * 0.7, 1.5);
                z = clamp(z + (rnd.nextDouble() - 0.5) * 0.7, 1.5);
            }
            int tx0 = TreePlan.fl(x), tz0 = TreePlan.fl(z);
            tree.put(tx0, y, tz0, TreePlan.Kind.LOG, Direction.Axis.Y, 0.3);
            // The 2x2 trunk grows toward +x and +z from the drifted column.
            if (form == 2) {
                tree.put(tx0 + 1, y, tz0, TreePlan.Kind.LOG, Direction.Axis.Y, 0.3);
                tree.put(tx0, y, tz0 + 1, TreePlan.Kind.LOG, Direction.Axis.Y, 0.3);
                tree.put(tx0 + 1, y, tz0 + 1, TreePlan.Kind.LOG, Direction.Axis.Y, 0.3);
            }
            // Forms 1 and 2 have a 30% chance per layer of a wood stub beside the trunk.
            if (form > 0 && rnd.nextDouble() < 0.3) {
                double ba = rnd.nextDouble() * Math.PI * 2.0;
                double blen = form == 2 ? 1.6 : 1.2;
                tree.put(tx0 + TreePlan.fl(Math.cos(ba) * blen), y, tz0 + TreePlan.fl(Math.sin(ba) * blen),
                        TreePlan.Kind.WOOD, Direction.Axis.Y, 0.4);
            }
        }
        tx = TreePlan.fl(x); ty = trunkH; tz = TreePlan.fl(z);

        // Largest form: a wood collar around the trunk foot, thinning out over y = 0..3.
        if (form == 2) {
            // These offsets ring the 2x2 block at x 0..1, z 0..1 around the origin.
            int[][] ring = {{-1,0},{-1,1},{2,0},{2,1},{0,-1},{1,-1},{0,2},{1,2}};
            for (int[] o : ring)
                for (int y = 0; y < 4; y++) {
                    // The chance by level is 1 at y = 0, then 0.55, 0.35 and 0.15.
                    if (y == 0 || rnd.nextDouble() < 0.75 - 0.2 * y)
                        tree.put(o[0], y, o[1], TreePlan.Kind.WOOD, Direction.Axis.Y, 0.35);
                }
        }
        // Roots: spurs of wood splaying out evenly around the base, sloping down to the ground.
        double capd = rnd.nextDouble() * Math.PI * 2.0;
        // Form 0 has no roots, form 1 has four and form 2 has six.
        int roots = form == 1 ? 4 : (form == 0 ? 0 : 6);
        for (int i = 0; i < roots; i++) {
            // Evenly spaced, each jittered by up to ±0.3 radians.
            double ay = capd + i * Math.PI * 2.0 / roots + (rnd.nextDouble() - 0.5) * 0.6;
            int ln = (form == 1 ? 3 : 5) + rnd.nextInt(2);
            // The half-block offset centres the roots on the 2x2 trunk.
            double ox = form == 2 ? 0.5 : 0.0, oz = form == 2 ? 0.5 : 0.0;
            Direction.Axis sa = Math.abs(Math.cos(ay)) > Math.abs(Math.sin(ay)) ? Direction.Axis.X : Direction.Axis.Z;
            for (int s = 1; s <= ln; s++) {
                // For example, form 2 with ln 5 gives heights of 1.92 at s = 1 down to 0 at s = 5.
                int yy = TreePlan.fl((form == 2 ? 2.4 : 1.6) * (1.0 - (double) s / ln)); // lower further out
                int rx = TreePlan.fl(ox + Math.cos(ay) * (s + 0.6));
                int rz = TreePlan.fl(oz + Math.sin(ay) * (s + 0.6));
                tree.put(rx, yy, rz, TreePlan.Kind.WOOD, sa, 0.45);
                if (yy > 0) tree.put(rx, yy - 1, rz, TreePlan.Kind.WOOD, sa, 0.45);
                // Integer half: with ln 5, only s = 1 and 2 are fattened.
                if (form == 2 && s <= ln / 2) // fatten the inner half
                    tree.put(rx + (sa == Direction.Axis.Z ? 1 : 0), Math.max(0, yy - 1), rz + (sa == Direction.Axis.X ? 1 : 0),
                            TreePlan.Kind.WOOD, sa, 0.4);
            }
        }

        // Limbs: spread evenly around the trunk top, rising less towards their tips; larger forms fork once.
        double px0 = form == 2 ? tx + 0.5 : tx;
        double pz0 = form == 2 ? tz + 0.5 : tz;
        double a0 = rnd.nextDouble() * Math.PI * 2.0;

        List<double[]> ends = new ArrayList<>(); // limb ends with a clump size factor
        for (int i = 0; i < limbs; i++) {
            double ay = a0 + i * Math.PI * 2.0 / limbs + (rnd.nextDouble() - 0.5) * 0.7;
            // Inclusive range, from limbMin to limbMax.
            int ln = limbMin + rnd.nextInt(limbMax - limbMin + 1);
            double rise = 0.45 + rnd.nextDouble() * 0.35;
            // The start drops 0..1, 0..3 or 0..5 blocks below the trunk top for forms 0, 1 and 2.
            double px = px0, py = ty - rnd.nextInt(2 + 2 * form), pz = pz0;
            // 50% to 70% of the length, truncated, so it is always below ln. Forms 1 and 2 fork
            // exactly once per limb.
            int kinkAt = (int) (ln * (0.5 + rnd.nextDouble() * 0.2));
            for (int s = 0; s < ln; s++) {
                // jitter the heading each segment so the limb wanders
                ay += (rnd.nextDouble() - 0.5) * 0.5;
                double dx = Math.cos(ay), dz = Math.sin(ay);
                // The rise shrinks along the limb. With ln 4, the factors are 1.25, 1.0, 0.75 and
                // 0.5 times rise.
                double up = rise * (1.25 - (double) s / ln);
                double[] seg = tree.line(px + dx, py + up, pz + dz, dx, up, dz, 1, 0.15);
                // The returned point becomes the start of the next segment.
                px = seg[0]; py = seg[1]; pz = seg[2];
                // thicken the first two segments downward
                if (s < 2 && form > 0) tree.put(TreePlan.fl(px), TreePlan.fl(py) - 1, TreePlan.fl(pz), TreePlan.Kind.WOOD, Direction.Axis.Y, 0.2);
                if (s == kinkAt && form > 0) { // a side fork
                    double ka = ay + (rnd.nextDouble() < 0.5 ? 0.7 : -0.7);
                    double kpx = px, kpy = py, kpz = pz;
                    // At least two fork segments, even for short limbs.
                    for (int q = 0; q < Math.max(2, ln / 2); q++) {
                        double[] kk = tree.line(kpx + Math.cos(ka), kpy + 0.6, kpz + Math.sin(ka),
                                Math.cos(ka), 0.6, Math.sin(ka), 1, 0.12);
                        kpx = kk[0]; kpy = kk[1]; kpz = kk[2];
                    }
                    // Fork ends get smaller clumps, with a factor of 0.8.
                    ends.add(new double[]{kpx, kpy, kpz, 0.8});
                }
            }
            ends.add(new double[]{px, py, pz, 1.0});
        }
        // A central leader straight up from the trunk top.
        double[] top = tree.line(px0, ty + 1, pz0, 0, 1, 0, form > 0 ? 2 : 1, 0.2);
        ends.add(new double[]{top[0], top[1], top[2], 0.9});

        // Larger forms: one shell of leaves over the middle of all limb ends, wide enough to reach them.
        if (form > 0) {
            double mx = 0, my = 0, mz = 0;
            for (double[] e : ends) {
                mx += e[0];
                my += e[1];
                mz += e[2];
            }
            mx /= ends.size();
            my /= ends.size();
            mz /= ends.size();
            double spread = 0;
            for (double[] e : ends) {
                // Only horizontal distance counts toward the shell width.
                spread = Math.max(spread, Math.hypot(e[0] - mx, e[2] - mz));
            }
            // For example, a spread of 5 gives (5 + 1) * 0.85 = 5.1.
            tree.shell(mx, my + 1.5, mz, (spread + 1.0) * 0.85, 1.8 + form * 0.5, 0.55);
        }

        // A leaf clump at every end; large clumps get two short limbs inside them.
        for (double[] e : ends) {
            // For form 2 main ends this is 3.0..3.8. Fork ends give 2.4..3.04.
            double patch = (leafMin + rnd.nextDouble() * (leafMax - leafMin)) * e[3];
            tree.clump(e[0], e[1] + 1.0, e[2], patch, patch * 0.62, 0.55);
            // Form 0 never passes 2.8, since its clumps are at most 2.5.
            if (patch > 2.8) {
                for (int k = 0; k < 2; k++) {
                    double sa = rnd.nextDouble() * Math.PI * 2.0;
                    tree.line(e[0] + Math.cos(sa), e[1] + 1.0, e[2] + Math.sin(sa), Math.cos(sa), 0.3, Math.sin(sa), 2, 0.0);
                }
            }
        }
        tree.capLogs();
        return tree;
    }

    private static double clamp(double v, double m) { return Math.max(-m, Math.min(m, v)); }
}
