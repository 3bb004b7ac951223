/*
 * Builds a weeping willow as a TreePlan of positions relative to the base and hands it to
 * TreeGrowth.place, which checks the world and sets the blocks. grow takes one long from the
 * game's random to seed a java.util.Random and a second long as the plan seed. plan takes every
 * shape choice from rnd in a fixed order, while leaf thinning and strand choices come from
 * TreePlan.hash with the seed, so the same state gives the same tree. The steps run in order:
 * trunk, roots, branches, leaf clumps and upward twigs, hanging strands (which need the finished
 * leaves), then capLogs.
 */
package com.pelvanor.tempest.art.treesd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

/** Weeping willow: a leaning, wavering trunk (braided from three strands at the base on old trees), arching branches with leaf clumps, strands hanging under the leaves, and arched roots on older trees. */
public final class Gloomwillow {

    private Gloomwillow() {
    }

    /**
     * Returns whatever TreeGrowth.place returns, so false means nothing was placed; the float is
     * passed on to plan as the tree's age.
     */
    public static boolean grow(LevelAccessor level, BlockPos pos, RandomSource random, float height) {
        Random rnd = new Random(random.nextLong());
        long seed = rnd.nextLong();
        return TreeGrowth.place(level, pos, plan(rnd, seed, height), TreesD.GLOOMWILLOW, TreesD::daemonGround);
    }

    static TreePlan plan(Random rnd, long seed, float age) {
        TreePlan tree = new TreePlan(seed);
        // Only forms 0 and 1 are tested by value; any other result takes the largest parameter set
        // in the else branch.
        int form = Emberbark.form(age);
        int height;
        int braids;
        int branchMin;
        int branchMax;
        int strandMin;
        int strandMax;
        double crown;
        int aerial;
        int strands;
        if (form == 0) {
            height = 4 + rnd.nextInt(3);
            braids = 0;
            strands = 2;
            branchMin = 1;
            branchMax = 2;
            strandMin = 1;
            strandMax = 3;
            crown = 2.6;
            aerial = 0;
        } else if (form == 1) {
            height = 8 + rnd.nextInt(4);
            braids = 0;
            strands = 4 + rnd.nextInt(2);
            branchMin = 3;
            branchMax = 5;
            strandMin = 2;
            strandMax = 6;
            crown = 3.8;
            aerial = 4;
        } else {
            height = 12 + rnd.nextInt(4);
            // With height 12, braids is 6, so rows 0 to 5 are three twisted strands and the single
            // trunk starts at row 6.
            braids = (int) (height * 0.5);
            strands = 5 + rnd.nextInt(3);
            branchMin = 5;
            branchMax = 7;
            strandMin = 3;
            strandMax = 8;
            crown = 5.2;
            aerial = 5;
        }

        // axis gives the trunk centre at row y. The lean grows with t squared, so it bends most
        // near the top, and the x part adds a sine sway of 0.6 blocks whose phase waver (0 to 6)
        // sets. For example, at height 10 and y 5, t is 0.5 and the lean term is a quarter of
        // leanStrength.
        double leanDirection = rnd.nextDouble() * Math.PI * 2.0;
        double leanStrength = 0.6 + rnd.nextDouble() * 1.2;
        int waver = (int) Math.floorMod(seed, 7L);
        IntFunction<double[]> axis = y -> {
            double t = (double) y / height;
            return new double[]{Math.cos(leanDirection) * leanStrength * t * t
                    + 0.6 * Math.sin(y * 0.5 + waver),
                    Math.sin(leanDirection) * leanStrength * t * t};
        };
        for (int y = 0; y <= height; y++) {
            double[] c = axis.apply(y);
            if (y < braids) {
                for (int k = 0; k < 3; k++) {
                    // The three strands sit 120 degrees apart at radius 1.1 and turn 0.45 radians
                    // per row, which twists them around the axis.
                    double theta = k * Math.PI * 2.0 / 3.0 + y * 0.45;
                    tree.put(TreePlan.fl(c[0] + Math.cos(theta) * 1.1), y,
                            TreePlan.fl(c[1] + Math.sin(theta) * 1.1), TreePlan.Kind.LOG, Direction.Axis.Y, 0.3);
                }
                // The last two braided rows also fill the centre, so the strands join the single
                // trunk above.
                if (y >= braids - 2) {
                    tree.put(TreePlan.fl(c[0]), y, TreePlan.fl(c[1]), TreePlan.Kind.LOG, Direction.Axis.Y, 0.3);
                }
            } else {
                tree.put(TreePlan.fl(c[0]), y, TreePlan.fl(c[1]), TreePlan.Kind.LOG, Direction.Axis.Y, 0.25);
            }
        }

        double rootAngle = rnd.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < aerial; i++) {
            // The roots are spread evenly around a random start with up to 0.25 radians of jitter.
            // When aerial is 0 (form 0) the loop never runs, so the division is never reached.
            double a = rootAngle + i * Math.PI * 2.0 / aerial + (rnd.nextDouble() - 0.5) * 0.5;
            int len = 3 + form + rnd.nextInt(2);
            Direction.Axis dropAxis = Math.abs(Math.cos(a)) > Math.abs(Math.sin(a))
                    ? Direction.Axis.X : Direction.Axis.Z;
            for (int s = 1; s <= len; s++) {
                double t = (double) s / len;
                // This arch is 4.4 times t times (1 - t) and peaks at 1.1 halfway out. With len 5,
                // steps 1 to 4 round to 1 and the last step is 0, so each root rises one block and
                // comes back down to the base row at its end.
                int drop = s < len ? TreePlan.fl(2.2 * (1.0 - t) * t * 2.0) : 0;
                // Offsetting by s + 0.5 keeps the first root block clear of the trunk centre.
                int rx = TreePlan.fl(Math.cos(a) * (s + 0.5)), rz = TreePlan.fl(Math.sin(a) * (s + 0.5));
                tree.put(rx, drop, rz, TreePlan.Kind.WOOD, dropAxis, 0.4);
                // Old trees get a knee one block above the second-to-last root step. A glow of 0
                // can never beat the hash, which is never below 0.
                if (s == len - 1 && form == 2) {
                    tree.put(rx, drop + 1, rz, TreePlan.Kind.WOOD, Direction.Axis.Y, 0);
                }
            }
        }

        List<double[]> tips = new ArrayList<>();
        double[] crownCentre = axis.apply(height);
        // The variable is reused here as the starting angle for the branches.
        rootAngle = rnd.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < strands; i++) {
            double a = rootAngle + i * Math.PI * 2.0 / strands + (rnd.nextDouble() - 0.5) * 0.6;
            // Branch starts rise evenly from half the height to 0.9 of it. With height 10 and 5
            // strands, i 0, 2 and 4 start at rows 5, 7 and 9. strands is at least 2 in every form.
            int startY = strands > 1 ? (int) (height * (0.5 + 0.4 * ((double) i / Math.max(1, strands - 1)))) : height - 1;
            double[] base = axis.apply(startY);
            double x = base[0], y = startY, z = base[1];
            double pitch = 0.8;
            int len = branchMin + rnd.nextInt(branchMax - branchMin + 1);
            int run = 0;
            for (int s = 0; s < len; s++) {
                // Every two or three steps the branch turns by up to 0.55 radians either way and
                // takes a new climb per step of 0.5 to 1.1.
                if (run == 0) {
                    a += (rnd.nextDouble() - 0.5) * 1.1;
                    run = 2 + rnd.nextInt(2);
                    pitch = 0.5 + rnd.nextDouble() * 0.6;
                }
                run--;
                // With n equal to 1, line places one block and returns the point it was given, so
                // x, y and z advance by exactly one step.
                double[] end = tree.line(x + Math.cos(a), y + pitch, z + Math.sin(a),
                        Math.cos(a), pitch, Math.sin(a), 1, 0.15);
                x = end[0];
                y = end[1];
                z = end[2];

                if (form > 0 && rnd.nextDouble() < 0.3) {
                    double side = a + (rnd.nextDouble() < 0.5 ? Math.PI / 2.0 : -Math.PI / 2.0);
                    tree.put(TreePlan.fl(x + Math.cos(side)), TreePlan.fl(y), TreePlan.fl(z + Math.sin(side)),
                            TreePlan.Kind.WOOD, Math.abs(Math.cos(side)) > Math.abs(Math.sin(side))
                                    ? Direction.Axis.X : Direction.Axis.Z, 0);
                }
            }
            tips.add(new double[]{x, y, z});
        }
        // The last tip is the trunk top. Its clump gets the full crown radius, and the extras loop
        // below skips it.
        tips.add(new double[]{crownCentre[0], height, crownCentre[1]});

        List<double[]> extra = new ArrayList<>();
        for (int i = 0; i < tips.size() - 1; i++) {
            // Form 0 never gets upward twigs; in the other forms each branch tip has a 40 percent
            // chance.
            if (form == 0 || rnd.nextDouble() >= 0.4) {
                continue;
            }
            double[] tip = tips.get(i);
            extra.add(new double[]{tip[0], tip[1], tip[2],
                    rnd.nextDouble() * Math.PI * 2.0, 1 + form + rnd.nextInt(2)});
        }

        for (int i = 0; i < tips.size(); i++) {
            double[] tip = tips.get(i);
            // Branch tips get 0.62 to 0.82 of the crown radius, and every clump is 0.55 times as
            // tall as it is wide. A flat value of 0.35 cuts the rows lower than 0.35 times the
            // height radius.
            double radius = crown * (i == tips.size() - 1 ? 1.0 : 0.62 + rnd.nextDouble() * 0.2);
            tree.clump(tip[0], tip[1] + 1, tip[2], radius, radius * 0.55, 0.35);
        }
        for (double[] b : extra) {
            // Each twig climbs one block per step and drifts 0.45 sideways. Its length is the
            // stored 1 + form + 0 or 1 plus half the crown, for example 3 + 2 = 5 in form 2. Wood
            // replaces any leaves it passes through.
            tree.line(b[0], b[1] + 1, b[2], Math.cos(b[3]) * 0.45, 1.0, Math.sin(b[3]) * 0.45,
                    (int) b[4] + (int) (crown * 0.5), 0.1);
        }

        // Leaf positions are copied out first because put adds map entries, which is not allowed
        // while the map is being iterated.
        List<BlockPos> under = new ArrayList<>();
        for (Map.Entry<BlockPos, TreePlan.Piece> e : tree.blocks.entrySet()) {
            if (e.getValue().kind() == TreePlan.Kind.LEAF) {
                under.add(e.getKey());
            }
        }
        for (BlockPos p : under) {
            int x = p.getX(), y = p.getY(), z = p.getZ();
            // Strands only hang from leaves that have nothing planned directly below them.
            if (tree.blocks.containsKey(p.below())) {
                continue;
            }
            // The hash lets roughly 30 percent (form 0) or 38 percent of those bare undersides
            // grow a strand.
            if (TreePlan.hash(x, y, z, seed + 11) > (form == 0 ? 0.3 : 0.38)) {
                continue;
            }
            // Because hash is below 1, the length always falls between strandMin and strandMax.
            int len = strandMin + (int) (TreePlan.hash(x, y, z, seed + 12)
                    * (strandMax - strandMin + 1));
            for (int i = 1; i <= len; i++) {
                BlockPos q = new BlockPos(x, y - i, z);
                // A strand stops at any planned piece and never goes below row 1.
                if (tree.blocks.containsKey(q) || y - i < 1) {
                    break;
                }
                // The lowest block of each strand gets a glow of 1.0, which put turns into a true
                // flag.
                boolean tip = i == len || tree.blocks.containsKey(q.below())
                        || y - i - 1 < 1;
                tree.put(x, y - i, z, TreePlan.Kind.STRAND, null, tip ? 1.0 : 0);
            }
        }

        // Runs last so that any log with no log or wood above it, at the trunk top, becomes
        // upright wood.
        tree.capLogs();
        return tree;
    }
}
