package com.pelvanor.tempest.art.treesb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Voxel shapes for the {@link TreeBuilderB}: a trunk column sitting on the ground, arched roots that
 * dip down to the soil, straight branches reaching out from the trunk and leaf clusters at the branch
 * ends.
 *
 * <p>Branches, roots, pillars and the exposed top blocks of the trunk are marked {@link Part#WOOD};
 * the rest of the trunk is {@link Part#LOG}. Leaves, hanging moss strands and crystals have their own
 * element types below. */
public final class TreeShapesB {

    public enum Kind {
        JURA, MOSSBARK, CRYSTALLEAF;

        public static Kind byName(String name) {
            // Locale.ROOT keeps upper-casing independent of the default locale; an unknown name
            // makes valueOf throw IllegalArgumentException.
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    public static final double TAU = Math.PI * 2;

    /** Element of a planned cell. */
    public enum Part {
        /** A trunk cell. */
        LOG,
        /** A wood cell: branches, roots, pillars, or an exposed top block of the trunk. */
        WOOD,
        LEAF, MOSS, CRYSTAL
    }

    /** One planned cell: which element to place, on which axis, and which face (crystals only). */
    public record Piece(Part part, Direction.Axis axis, Direction facing) {
    }

    private TreeShapesB() {
    }

    /** Plans one tree of the given shape kind at the given size {@code 0..1}. Cells are
        root-origin, Y-up, centred on the trunk centre of the bottom block. */
    public static Map<BlockPos, Piece> plan(Kind kind, Random rnd, long seed, float size) {
        return switch (kind) {
            case JURA -> jura(rnd, seed, size);
            case MOSSBARK -> mossbark(rnd, seed, size);
            case CRYSTALLEAF -> crystalleaf(rnd, seed, size);
        };
    }

    /** Places an element cell, but never over structure (log/wood). */
    public static void put(Map<BlockPos, Piece> b, BlockPos p, Part part, Direction.Axis axis) {
        // A later leaf, moss or crystal cannot replace a log or wood cell, but a later log or wood
        // cell does replace them. Between two structural parts, the first one placed stays.
        Piece old = b.get(p);
        if (old != null && (old.part() == Part.LOG || old.part() == Part.WOOD)) return;
        b.put(p, new Piece(part, axis, null));
    }

    // ---------------- helpers ----------------

    /** Voxel line between two points — the branch backbone, oriented for the log axis. Whenever the
        line steps more than one axis between two consecutive cells, an in-between cell on the previous
        row is filled too, so a branch is never segmented by gaps diagonal neighbours can't close. */
    public static void line(Map<BlockPos, Piece> b, double[] a, double[] e) {
        double dx = e[0] - a[0], dy = e[1] - a[1], dz = e[2] - a[2];
        // The dominant component picks the log axis; ties go to X, then Z.
        Direction.Axis axis = Math.abs(dx) >= Math.max(Math.abs(dy), Math.abs(dz)) ? Direction.Axis.X
            : Math.abs(dz) >= Math.abs(dy) ? Direction.Axis.Z : Direction.Axis.Y;
        // Twice the longest extent plus one samples, so each step moves under half a block per
        // axis and consecutive cells differ by at most one on each axis. Example: extent 3 gives n
        // = 7, eight samples.
        int n = (int) (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) * 2) + 1;
        BlockPos last = null;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            BlockPos p = new BlockPos(fl(a[0] + dx * t), fl(a[1] + dy * t), fl(a[2] + dz * t));
            // A Manhattan distance above 1 means a diagonal step.
            if (last != null && p.distManhattan(last) > 1) {
                // If X changed, the bridge takes the new X at the old Y and Z; otherwise Y and Z
                // both changed, and it takes the new Z at the old X and Y.
                BlockPos q = p.getX() != last.getX() ? new BlockPos(p.getX(), last.getY(), last.getZ())
                    : new BlockPos(last.getX(), last.getY(), p.getZ());
                put(b, q, Part.WOOD, axis);
            }
            put(b, p, Part.WOOD, axis);
            last = p;
        }
    }

    public static int fl(double v) {
        return (int) Math.floor(v);
    }

    public static double[] lerp(double[] a, double[] e, double t) {
        return new double[]{a[0] + (e[0] - a[0]) * t, a[1] + (e[1] - a[1]) * t, a[2] + (e[2] - a[2]) * t};
    }

    /**
     * Azimuth turns from +X toward +Z, elevation lifts from the horizontal. Example: az 0, el 45°,
     * length 4 ends about 2.83 out along X and 2.83 up.
     */
    public static double[] reach(double[] start, double az, double el, double ln) {
        return new double[]{start[0] + Math.cos(az) * Math.cos(el) * ln, start[1] + Math.sin(el) * ln,
            start[2] + Math.sin(az) * Math.cos(el) * ln};
    }

    /** Arched root: starts at height {@code h0}, {@code r0} away from the trunk axis in direction
        {@code ang}, and curves outward over {@code reach} down to just below the ground.
        {@code thick} adds a block underneath the upper part of the arch for a sturdier look. */
    public static void arch(Map<BlockPos, Piece> b, double cx, double cz, double ang, double r0, double h0,
                             double reach, boolean thick) {
        // At least two segments; reach 2.5 gives five.
        int steps = Math.max(2, (int) (reach * 2));
        double[] prev = null;
        // Thick blocks take X or Z by whichever horizontal direction dominates.
        Direction.Axis axis = Math.abs(Math.cos(ang)) > Math.abs(Math.sin(ang)) ? Direction.Axis.X : Direction.Axis.Z;
        for (int s = 0; s <= steps; s++) {
            double t = (double) s / steps;
            double d = r0 + reach * t;
            // Quadratic drop from h0 at t = 0 to -1 at t = 1, so the tip ends one block below
            // ground. Example: h0 = 2, t = 0.5 gives y = 0.
            double y = h0 * (1 - t) * (1 - t) - t;
            double[] p = {cx + Math.cos(ang) * d, y, cz + Math.sin(ang) * d};
            if (prev != null) line(b, prev, p);
            // The extra block sits one below the arch point, only on the upper part and only while
            // y is at least 1, so it never lands below row 0.
            if (thick && t < 0.45 && y >= 1) put(b, new BlockPos(fl(p[0]), fl(y) - 1, fl(p[2])), Part.WOOD, axis);
            prev = p;
        }
    }

    /** A noisy ellipsoid leaf blob, its underside cut flat at {@code flat} of the vertical radius below
        the centre. {@code rag} roughens the edge; {@code holes} punches holes in the outer half only. */
    public static void blob(Map<BlockPos, Piece> b, double[] c, double rx, double ry, long seed,
                             double flat, double rag, double holes) {
        for (int x = fl(c[0] - rx - 1); x < Math.ceil(c[0] + rx + 1); x++) {
            for (int y = fl(c[1] - ry - 1); y < Math.ceil(c[1] + ry + 1); y++) {
                for (int z = fl(c[2] - rx - 1); z < Math.ceil(c[2] + rx + 1); z++) {
                    // Distances are measured from cell centres.
                    double ddx = x + 0.5 - c[0], ddy = y + 0.5 - c[1], ddz = z + 0.5 - c[2];
                    // Flat underside: cells more than flat times ry below the centre are skipped.
                    if (ddy < -ry * flat) continue;
                    double d = ddx / rx * (ddx / rx) + ddy / ry * (ddy / ry) + ddz / rx * (ddz / rx);
                    double h = TreeBuilderB.hash(x, y, z, seed);
                    // A larger hash value pulls the edge inward by rag times that value.
                    if (d > 1.0 - rag * h) continue;
                    // Holes only where the normalised distance exceeds 0.5, the outer shell.
                    if (d > 0.5 && h < holes) continue;
                    // Leaves never replace anything already planned.
                    b.putIfAbsent(new BlockPos(x, y, z), new Piece(Part.LEAF, Direction.Axis.Y, null));
                }
            }
        }
    }

    /** Turns the exposed top of every plain log column (nothing structural above) into {@link Part#WOOD}
        — a cut end reading as bark. */
    public static void barkTops(Map<BlockPos, Piece> b) {
        // setValue on these HashMap entries writes through to the map. Turning a log into wood
        // leaves the result for the log below unchanged, since both count as structure, so
        // visiting order does not matter.
        for (var e : new ArrayList<>(b.entrySet())) {
            if (e.getValue().part() != Part.LOG) continue;
            Piece above = b.get(e.getKey().above());
            if (above == null || (above.part() != Part.LOG && above.part() != Part.WOOD))
                e.setValue(new Piece(Part.WOOD, Direction.Axis.Y, null));
        }
    }

    /** Hanging moss strands below leaf and wood cells with nothing underneath, stopping above the ground. */
    public static void hangMoss(Map<BlockPos, Piece> b, long seed, double leafChance, double woodChance,
                                 int longest) {
        // Iterates a snapshot because moss is added during the loop; new moss is not in it and
        // never starts strands of its own.
        for (var e : new ArrayList<>(b.entrySet())) {
            Part k = e.getValue().part();
            BlockPos p = e.getKey();
            // Only cells at height 3 or more with an empty cell directly below start a strand.
            if ((k != Part.LEAF && k != Part.WOOD) || p.getY() < 3 || b.containsKey(p.below())) continue;
            if (TreeBuilderB.hash(p.getX(), p.getY(), p.getZ(), seed + 7)
                >= (k == Part.LEAF ? leafChance : woodChance)) continue;
            // The hash uses y = 0, so all start cells in one column get the same length: 1 plus
            // the hash times longest, rounded down.
            int ln = 1 + (int) (TreeBuilderB.hash(p.getX(), 0, p.getZ(), seed + 9) * longest);
            for (int i = 1; i <= ln; i++) {
                BlockPos q = p.below(i);
                // A strand stops at the first occupied cell and never reaches row 0.
                if (b.containsKey(q) || q.getY() < 1) break;
                b.put(q, new Piece(Part.MOSS, Direction.Axis.Y, null));
            }
        }
    }

    /** Trunk centre (x, z) per row. */
    public interface Centre {
        double[] at(int y);
    }

    /** Trunk width per row. */
    public interface Width {
        int at(int y);
    }

    /** Column trunk: {@code width}×{@code width} log cells per row around {@code centre}. Returns the
        per-row trunk centre, which the branches reach out from. */
    public static double[][] trunk(Map<BlockPos, Piece> b, int height, Centre centre, Width width) {
        // One entry per row, 0 to height inclusive.
        double[][] mids = new double[height + 1][];
        for (int y = 0; y <= height; y++) {
            double[] c = centre.at(y);
            int bx = fl(c[0]), bz = fl(c[1]);
            int w = width.at(y);
            // Width 3 spans offsets -1 to 1 around the floored centre; widths 1 and 2 start at it.
            int lo = w == 3 ? -1 : 0;
            for (int dx = lo; dx < lo + w; dx++)
                for (int dz = lo; dz < lo + w; dz++)
                    put(b, new BlockPos(bx + dx, y, bz + dz), Part.LOG, Direction.Axis.Y);
            // The returned midpoint is the centre of the placed square: bx + 0.5 for widths 1 and
            // 3, bx + 1 for width 2.
            double off = w == 2 ? 1.0 : 0.5;
            mids[y] = new double[]{bx + off, bz + off};
        }
        return mids;
    }

    // ---------------- Jura: buttress-rooted, high branches ----------------

    private static Map<BlockPos, Piece> jura(Random rnd, long seed, float size) {
        Map<BlockPos, Piece> b = new HashMap<>();
        boolean medium = size >= 0.65F;
        int height = medium ? 8 + rnd.nextInt(3) : 5 + rnd.nextInt(3);
        double leanA = rnd.nextDouble() * TAU, lean = 0.3 + rnd.nextDouble() * 0.6;
        double[][] mids = trunk(b, height, y -> {
            // Lean grows with f squared, so row 0 stays at the origin and the top row gets the
            // full lean.
            double f = (double) y / height;
            return new double[]{Math.cos(leanA) * lean * f * f, Math.sin(leanA) * lean * f * f};
        }, y -> (medium && y < 2) ? 2 : 1);
        // Roots spread from the base row's midpoint.
        double mx = mids[0][0], mz = mids[0][1];
        // roots: arches starting close to the axis and swooping down to the soil
        int nroots = medium ? 4 + rnd.nextInt(2) : 3 + rnd.nextInt(2);
        double a0 = rnd.nextDouble() * TAU;
        for (int i = 0; i < nroots; i++) {
            double ang = a0 + i * TAU / nroots + (rnd.nextDouble() - 0.5) * 0.6;
            arch(b, mx, mz, ang, medium ? 1.1 : 0.6, medium ? 2.0 : 1.0,
                medium ? 2.5 + rnd.nextDouble() * 1.5 : 1.5 + rnd.nextDouble(), medium);
        }
        // high branches: straight limbs rising from the upper trunk, a leaf cluster at each end
        List<double[]> clusters = new ArrayList<>();
        int n = medium ? 4 : 3;
        a0 = rnd.nextDouble() * TAU;
        for (int i = 0; i < n; i++) {
            double az = a0 + i * TAU / n + (rnd.nextDouble() - 0.5) * 0.6;
            // 0.25 * i is computed in double before dividing, and n is at least 2 here. Example n
            // = 4: branches start at 0.55, 0.63, 0.72 and 0.8 of the height.
            double y0 = height * (0.55 + 0.25 * i / (n - 1));
            double el = Math.toRadians(35 + rnd.nextDouble() * 15);
            double ln = medium ? 4.0 + rnd.nextDouble() * 1.5 : 2.2 + rnd.nextDouble() * 1.2;
            // The branch starts at the fractional height y0 but uses the centre of row floor(y0);
            // the min guards the array bound.
            double[] c = mids[Math.min(height, (int) y0)], start = {c[0], y0, c[1]};
            double[] end = reach(start, az, el, ln);
            line(b, start, end);
            // Cluster layout: x, y, z, then horizontal and vertical radius, as the blob call reads
            // them.
            clusters.add(new double[]{end[0], end[1] + 0.6, end[2],
                medium ? 2.8 + rnd.nextDouble() * 0.5 : 2.2 + rnd.nextDouble() * 0.4,
                medium ? 2.0 + rnd.nextDouble() * 0.3 : 1.7 + rnd.nextDouble() * 0.3});
            if (medium) { // a secondary twig off the middle of the reach
                double[] m = lerp(start, end, 0.6);
                // The twig turns 0.7 rad to either side and rises 0.8 of its length.
                double taz = az + (rnd.nextDouble() < 0.5 ? 0.7 : -0.7), tl = 1.5 + rnd.nextDouble();
                double[] tend = {m[0] + Math.cos(taz) * tl, m[1] + tl * 0.8, m[2] + Math.sin(taz) * tl};
                line(b, m, tend);
                clusters.add(new double[]{tend[0], tend[1] + 0.5, tend[2], 2.0 + rnd.nextDouble() * 0.4, 1.5});
            }
        }
        double[] top = mids[height];
        // The leader tip wanders up to 0.75 each way horizontally and rises 1.5 above the top row.
        double[] lead = {top[0] + (rnd.nextDouble() - 0.5) * 1.5, height + 1.5, top[1] + (rnd.nextDouble() - 0.5) * 1.5};
        line(b, new double[]{top[0], height, top[1]}, lead);
        clusters.add(new double[]{lead[0], height + 1.8, lead[2],
            (medium ? 3.3 : 2.8) + rnd.nextDouble() * 0.4, medium ? 2.3 : 2.0});
        // Leaves go in after every wood line so they never take a branch cell; barkTops then
        // treats a leaf above a log as exposed, and moss comes last so it hangs from the finished
        // crown.
        for (double[] c : clusters) blob(b, c, c[3], c[4], seed, 0.6, 0.25, 0.03);
        barkTops(b);
        hangMoss(b, seed, medium ? 0.06 : 0.04, 0.1, 2);
        return b;
    }

    // ---------------- Mossbark: mossy umbrella crown ----------------

    private static Map<BlockPos, Piece> mossbark(Random rnd, long seed, float size) {
        Map<BlockPos, Piece> b = new HashMap<>();
        int form = size < 0.55F ? 0 : size < 0.85F ? 1 : 2; // small / medium / large
        // Every element of these inline arrays is evaluated, so each form draws from rnd for all
        // three entries; adding or removing a call in any entry shifts every later draw and
        // changes the tree grown from a given Random.
        int height = new int[]{6 + rnd.nextInt(3), 10 + rnd.nextInt(4), 14 + rnd.nextInt(4)}[form];
        double leanA = rnd.nextDouble() * TAU, lean = 0.2 + rnd.nextDouble() * 0.4;
        // slight lean, thickening toward the base
        double[][] mids = trunk(b, height, y -> {
            double f = (double) y / height;
            return new double[]{Math.cos(leanA) * lean * f * f, Math.sin(leanA) * lean * f * f};
        }, y -> form == 0 ? 1 : form == 1 ? (y < height * 0.7 ? 2 : 1)
            : (y < height * 0.35 ? 3 : (y < height * 0.75 ? 2 : 1)));
        double mx = mids[0][0], mz = mids[0][1];
        // arched roots, like the Jura roots
        int nroots = new int[]{4 + rnd.nextInt(2), 5 + rnd.nextInt(2), 7 + rnd.nextInt(2)}[form];
        double a0 = rnd.nextDouble() * TAU;
        for (int i = 0; i < nroots; i++) {
            double ang = a0 + i * TAU / nroots + (rnd.nextDouble() - 0.5) * 0.5;
            int h0 = new int[]{2 + rnd.nextInt(2), 3 + rnd.nextInt(2), 5 + rnd.nextInt(3)}[form];
            double reach = new double[]{2.5 + rnd.nextDouble() * 1.5, 4.0 + rnd.nextDouble() * 2.0, 6.0 + rnd.nextDouble() * 3.0}[form];
            arch(b, mx, mz, ang, new double[]{0.6, 1.2, 1.7}[form], h0, reach, form >= 1);
        }
        // branches fan out around the trunk; larger trees reach flatter and farther
        List<double[]> clusters = new ArrayList<>();
        int n = new int[]{3, 4 + rnd.nextInt(2), 5 + rnd.nextInt(2)}[form];
        a0 = rnd.nextDouble() * TAU;
        for (int i = 0; i < n; i++) {
            double az = a0 + i * TAU / n + (rnd.nextDouble() - 0.5) * 0.5;
            double y0 = height * (0.6 + 0.25 * i / (n - 1));
            double el = Math.toRadians(new double[]{25 + rnd.nextDouble() * 15,
                12 + rnd.nextDouble() * 13, 8 + rnd.nextDouble() * 12}[form]);
            double ln = new double[]{2.5 + rnd.nextDouble(), 5.0 + rnd.nextDouble() * 2, 7.0 + rnd.nextDouble() * 2}[form];
            double[] c = mids[Math.min(height, (int) y0)], start = {c[0], y0, c[1]};
            double[] end = reach(start, az, el, ln);
            line(b, start, end);
            double rx = new double[]{2.6 + rnd.nextDouble() * 0.4, 3.4 + rnd.nextDouble() * 0.5, 4.0 + rnd.nextDouble() * 0.5}[form];
            double ry = new double[]{1.6, 1.9, 2.1}[form];
            clusters.add(new double[]{end[0], end[1] + 0.5, end[2], rx, ry});
            double[] m = lerp(start, end, 0.55); // filler puff so the crown is continuous, no gaps
            clusters.add(new double[]{m[0], m[1] + 0.9, m[2], rx * 0.75, ry * 0.85});
            // medium/large: sometimes a prop pillar under the branch
            if (rnd.nextDouble() < new double[]{0.0, 0.5, 0.7}[form]) {
                double[] p = lerp(start, end, 0.75);
                // Runs from one block below the branch point down to row -1, into the soil; wood
                // already there is kept.
                for (int y = fl(p[1]) - 1; y >= -1; y--) // ground the pillar to the soil
                    put(b, new BlockPos(fl(p[0]), y, fl(p[2])), Part.WOOD, Direction.Axis.Y);
            }
        }
        double[] top = mids[height];
        // A one-block leader straight up from the top row.
        line(b, new double[]{top[0], height, top[1]}, new double[]{top[0], height + 1, top[1]});
        clusters.add(new double[]{top[0], height + 1.2, top[1],
            new double[]{3.2, 4.2, 5.0}[form] + rnd.nextDouble() * 0.4, new double[]{1.8, 2.1, 2.3}[form]});
        for (double[] c : clusters) blob(b, c, c[3], c[4], seed, 0.45, 0.25, 0.02);
        barkTops(b);
        hangMoss(b, seed, new double[]{0.18, 0.22, 0.25}[form], 0.3, new int[]{3, 5, 6}[form]);
        return b;
    }

    // ---------------- Crystalleaf: bowed trunk with crystals ----------------

    private static final Direction[] SIDES = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};

    private static Map<BlockPos, Piece> crystalleaf(Random rnd, long seed, float size) {
        Map<BlockPos, Piece> b = new HashMap<>();
        int form = size < 0.5F ? 0 : size < 0.8F ? 1 : 2; // small / medium / large
        int height = new int[]{5 + rnd.nextInt(2), 8 + rnd.nextInt(3), 12 + rnd.nextInt(3)}[form];
        double leanA = rnd.nextDouble() * TAU, lean = new double[]{0.6, 1.2, 1.6}[form] + rnd.nextDouble() * 0.6;
        double[][] mids = trunk(b, height, y -> { // lean plus a sideways bow; stout base on larger trees
            double f = (double) y / height;
            // The bow is perpendicular to the lean and follows sin(πf): zero at base and top,
            // largest halfway. Example: lean 1.0 at f = 0.5 gives 0.25 of lean and 0.4 sideways.
            double side = 0.4 * Math.sin(Math.PI * f) * lean;
            return new double[]{Math.cos(leanA) * lean * f * f + Math.cos(leanA + Math.PI / 2) * side,
                Math.sin(leanA) * lean * f * f + Math.sin(leanA + Math.PI / 2) * side};
        }, y -> (form == 2 && y < height * 0.4) || (form == 1 && y < 2) ? 2 : 1);
        double mx = mids[0][0], mz = mids[0][1];
        // roots scale with size: few on small trees, more on larger ones
        int nroots = new int[]{2, 3 + rnd.nextInt(2), 4 + rnd.nextInt(3)}[form];
        double a0 = rnd.nextDouble() * TAU;
        for (int i = 0; i < nroots; i++) {
            double ang = a0 + i * TAU / nroots + (rnd.nextDouble() - 0.5) * 0.6;
            int h0 = new int[]{1, 1, 2 + rnd.nextInt(2)}[form];
            double reach = new double[]{1.5 + rnd.nextDouble(), 2.5 + rnd.nextDouble() * 1.5, 3.5 + rnd.nextDouble() * 2}[form];
            arch(b, mx, mz, ang, new double[]{0.6, 0.6, 1.1}[form], h0, reach, form == 2);
        }
        List<double[]> clusters = new ArrayList<>();
        int n = new int[]{2, 3, 4 + rnd.nextInt(2)}[form];
        a0 = rnd.nextDouble() * TAU;
        for (int i = 0; i < n; i++) {
            double az = a0 + i * TAU / n + (rnd.nextDouble() - 0.5) * 0.6;
            double y0 = height * (0.45 + 0.3 * i / (n - 1));
            double el = Math.toRadians(new double[]{55 + rnd.nextDouble() * 10, 40 + rnd.nextDouble() * 15, 35 + rnd.nextDouble() * 15}[form]);
            double ln = new double[]{2.0 + rnd.nextDouble(), 4.0 + rnd.nextDouble() * 1.2, 5.5 + rnd.nextDouble() * 1.5}[form];
            double[] c = mids[Math.min(height, (int) y0)], start = {c[0], y0, c[1]};
            double[] end = reach(start, az, el, ln);
            line(b, start, end);
            double rx = new double[]{1.9, 2.5, 3.1}[form] + rnd.nextDouble() * 0.4;
            double ry = new double[]{1.5, 1.8, 2.1}[form];
            clusters.add(new double[]{end[0], end[1] + 0.6, end[2], rx, ry});
            if (form >= 1) { // medium/large: a twig off the reach
                double[] m = lerp(start, end, 0.6);
                double taz = az + (rnd.nextDouble() < 0.5 ? 0.8 : -0.8), tl = 1.5 + rnd.nextDouble();
                double[] tend = {m[0] + Math.cos(taz) * tl, m[1] + tl, m[2] + Math.sin(taz) * tl};
                line(b, m, tend);
                clusters.add(new double[]{tend[0], tend[1] + 0.5, tend[2], rx * 0.8, ry * 0.85});
            }
        }
        double[] top = mids[height];
        clusters.add(new double[]{top[0], height + 1.3, top[1],
            new double[]{2.2, 2.8, 3.3}[form] + rnd.nextDouble() * 0.3, new double[]{1.7, 2, 2.2}[form]});
        for (double[] c : clusters) blob(b, c, c[3], c[4], seed, 0.5, 0.35, 0.05);
        barkTops(b);
        // upright crystals on the ground around the foot of the trunk
        int foot = form == 0 ? 1 + rnd.nextInt(2) : form == 1 ? 2 + rnd.nextInt(3) : 4 + rnd.nextInt(4);
        for (int i = 0; i < foot; i++) {
            // Distance runs from 1.5 to 2.0 + 1.5 × form; a crystal whose cell is taken is
            // dropped, so duplicates collapse.
            double ang = rnd.nextDouble() * TAU, d = 1.5 + rnd.nextDouble() * (0.5 + form * 1.5);
            BlockPos p = new BlockPos(fl(mx + Math.cos(ang) * d), 0, fl(mz + Math.sin(ang) * d));
            b.putIfAbsent(p, new Piece(Part.CRYSTAL, Direction.Axis.Y, Direction.UP));
        }
        // crystals project from bark — an exterior face of existing wood on the flanks
        int bark = form == 0 ? 0 : 1 + rnd.nextInt(2);
        for (int i = 0; i < bark; i++) {
            // Row 1 up to 40% of the height; the max keeps the nextInt bound positive.
            int y = 1 + rnd.nextInt(Math.max(1, (int) (height * 0.4)));
            Direction side = SIDES[rnd.nextInt(4)];
            BlockPos best = null;
            for (var e : b.entrySet()) { // the outermost wood cell of that row on that side
                BlockPos p = e.getKey();
                if (p.getY() != y || (e.getValue().part() != Part.LOG && e.getValue().part() != Part.WOOD)) continue;
                // Projects onto the side's direction; the largest value is the outermost cell, and
                // ties keep whichever the map yields first.
                if (best == null || p.getX() * side.getStepX() + p.getZ() * side.getStepZ()
                    > best.getX() * side.getStepX() + best.getZ() * side.getStepZ()) best = p;
            }
            // No crystal if the row holds no structure or the face cell is already taken.
            if (best != null) b.putIfAbsent(best.relative(side), new Piece(Part.CRYSTAL, Direction.Axis.Y, side));
        }
        return b;
    }
}
