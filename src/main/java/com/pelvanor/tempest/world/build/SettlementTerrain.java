package com.pelvanor.tempest.world.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

public final class SettlementTerrain {
    private SettlementTerrain() {
    }

    public static final int MARGIN = 8;

    /** Radius of the box blur used for the model surface. */
    static final int BLUR = 2;
    /** Relaxation sweeps over the free ground inside the circle. */
    static final int RELAX = 60;
    /** Per-sweep pull toward the blurred surface. */
    static final double ALPHA = 0.06;
    /** Sweeps of the slope clamp. */
    static final int LIPSCHITZ = 60;
    /** Largest step between a way and a walkable neighbour. */
    static final double WAY_STEP = 0.5;
    /** Largest step between other neighbours. */
    static final double OPEN_STEP = 1.0;
    /** "No plane here". */
    public static final int NONE = Integer.MIN_VALUE;

    /**
     * The solved ground on the grid of radius {@code gridRadius}: the surface in half levels
     * ({@code 2 * terrain}), plus stairs, kerbs and retaining edges.
     */
    public static final class Plan {
        public final int gridRadius;
        public final int n;
        /** Surface height in half levels. */
        public int[][] halfLevels;
        /** Cells inside the circle of radius {@code gridRadius}. */
        public boolean[][] inside;
        /** Cells that carry traffic: the layout's ways and the door steps. */
        public boolean[][] way;
        /** Cells under a building's floor. */
        public boolean[][] floor;
        /** The pinned height where a building holds the ground, else {@link #NONE}. */
        public int[][] fixed;
        /** Per building floor height, one under its pinned plane. */
        public int[] floorY;
        /** Stair cells and the direction they climb. */
        public final Map<Long, Direction> stairs = new HashMap<>();
        /** Pinned cells above a neighbour of another plane, with the lowest such neighbour's level. */
        public final Map<Long, Integer> kerbs = new HashMap<>();
        /** Free cells dropping two blocks or more to a neighbour, with the lowest such neighbour's level. */
        public final Map<Long, Integer> retain = new HashMap<>();

        Plan(int radius) {
            this.gridRadius = radius;
            this.n = 2 * radius + 1;
        }

        public boolean contains(int x, int z) {
            // Shifts a centre-relative cell to grid indices. Cells off the grid or outside the
            // circle give false.
            int i = x + gridRadius;
            int j = z + gridRadius;
            return i >= 0 && j >= 0 && i < n && j < n && inside[i][j];
        }

        /** Surface level of a cell, in half levels. */
        public int halfLevel(int x, int z) {
            // There is no grid or circle check here. A cell off the grid throws
            // ArrayIndexOutOfBoundsException.
            return halfLevels[x + gridRadius][z + gridRadius];
        }
    }

    /** Packs a grid cell into one key. */
    public static long key(int x, int z) {
        // x fills the high 32 bits and z the masked low 32 bits, so the XOR acts as an OR and
        // negative z keeps its sign. The cell is read back as (int) (key >> 32) and (int) key.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /** A stable per tile hash. */
    public static int hash(int x, int z, int salt) {
        int h = x * 73856093 ^ z * 19349663 ^ salt * 83492791;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h & 0x7fffffff;
    }

    // ===== The fit =========================================================================

    /**
     * Fit a settlement's ground to a surface. Each building's floor is pinned to a single plane at
     * the median of the blurred terrain under its footprint, buildings near each other are kept
     * within a height limit of one another, and every other cell relaxes toward the blurred source
     * under a slope clamp.
     */
    public static Plan solve(int[][] source, SettlementLayout layout, int radius) {
        // source must cover at least n by n cells, indexed [x + radius][z + radius]. The layout's
        // coordinates are relative to the centre.
        Plan p = new Plan(radius);
        int n = p.n;

        boolean[][] inside = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                inside[i][j] = ((i - radius) * (i - radius) + (j - radius) * (j - radius)) <= radius * radius;
            }
        }
        p.inside = inside;

        double[][] base = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                base[i][j] = source[i][j];
            }
        }
        // Two 5x5 box passes act like a 9x9 smoothing, four cells each way. Edge cells are clamped
        // to the border, so border values are repeated.
        double[][] smoothed = blur(blur(base, n), n);

        // ways from the layout
        boolean[][] way = new boolean[n][n];
        for (int[] w : layout.ways()) {
            int i = w[0] + radius;
            int j = w[1] + radius;
            if (inr(i, j, n)) {
                way[i][j] = true;
            }
        }

        // Each building's floor plane starts at the median of the blurred ground under its footprint.
        int nb = layout.buildings().size();
        List<int[]>[] cells = new List[nb];
        List<int[]>[] doors = new List[nb];
        int[] floorBase = new int[nb];
        for (int k = 0; k < nb; k++) {
            SettlementLayout.Building b = layout.buildings().get(k);
            List<int[]> cs = new ArrayList<>();
            for (int[] f : b.floor()) {
                int i = f[0] + radius;
                int j = f[1] + radius;
                if (inr(i, j, n)) {
                    cs.add(new int[] {i, j});
                }
            }
            double[] vals = new double[cs.size()];
            for (int q = 0; q < vals.length; q++) {
                vals[q] = smoothed[cs.get(q)[0]][cs.get(q)[1]];
            }
            Arrays.sort(vals);
            // For an even count this takes the upper of the two middle values. A footprint with no
            // cells on the grid falls back to the blurred centre.
            double med = vals.length > 0 ? vals[vals.length / 2] : smoothed[radius][radius];
            // Rounds half up, so 63.5 becomes 64 and -2.5 becomes -2.
            floorBase[k] = (int) Math.floor(med + 0.5);

            // the door cell and its four neighbours become way
            List<int[]> door = new ArrayList<>();
            if (b.door() != null) {
                int di0 = b.door()[0] + radius;
                int dj0 = b.door()[1] + radius;
                // The door cell and its four neighbours become way only where they lie inside the
                // circle. They can become way even if they are off the footprint.
                for (int[] d : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int i = di0 + d[0];
                    int j = dj0 + d[1];
                    if (inr(i, j, n) && inside[i][j]) {
                        door.add(new int[] {i, j});
                    }
                }
                for (int[] c : door) {
                    way[c[0]][c[1]] = true;
                }
            }
            cells[k] = cs;
            doors[k] = door;
        }
        boolean[][] floor = new boolean[n][n];
        for (List<int[]> cs : cells) {
            for (int[] c : cs) {
                floor[c[0]][c[1]] = true;
            }
        }
        p.floor = floor;

        // Link the planes: pair buildings that come within reach of each other and limit the
        // height difference of their planes, tighter when a way runs between them. The planes
        // are moved toward each other until no limit is breached.
        int reach = 8;
        List<Map<Long, Integer>> dist = new ArrayList<>();
        for (int k = 0; k < nb; k++) {
            Map<Long, Integer> d = new HashMap<>();
            LinkedHashSet<Long> seed = new LinkedHashSet<>();
            for (int[] c : cells[k]) {
                seed.add(key(c[0], c[1]));
            }
            for (int[] c : doors[k]) {
                seed.add(key(c[0], c[1]));
            }
            List<int[]> front = new ArrayList<>();
            for (long s : seed) {
                d.put(s, 0);
                front.add(new int[] {(int) (s >> 32), (int) s});
            }
            int step = 0;
            // This is an 8-neighbour search out to reach cells, so distances are Chebyshev steps
            // from 0 to 8. Buildings farther apart than that are never paired. Cells outside the
            // circle but on the grid are counted.
            while (!front.isEmpty() && step < reach) {
                step++;
                List<int[]> nxt = new ArrayList<>();
                for (int[] c : front) {
                    for (int di = -1; di <= 1; di++) {
                        for (int dj = -1; dj <= 1; dj++) {
                            int i = c[0] + di;
                            int j = c[1] + dj;
                            long kk = key(i, j);
                            if (!d.containsKey(kk) && inr(i, j, n)) {
                                d.put(kk, step);
                                nxt.add(new int[] {i, j});
                            }
                        }
                    }
                }
                front = nxt;
            }
            dist.add(d);
        }
        List<Long> ways = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (way[i][j]) {
                    ways.add(key(i, j));
                }
            }
        }
        List<int[]> pairs = new ArrayList<>();
        for (int a = 0; a < nb; a++) {
            for (int b = a + 1; b < nb; b++) {
                Map<Long, Integer> da = dist.get(a);
                Map<Long, Integer> db = dist.get(b);
                int near = Integer.MAX_VALUE;
                for (List<int[]> list : List.of(cells[b], doors[b])) {
                    for (int[] c : list) {
                        Integer v = da.get(key(c[0], c[1]));
                        if (v != null) {
                            near = Math.min(near, v);
                        }
                    }
                }
                if (near == Integer.MAX_VALUE) {
                    continue;
                }
                // The gap is the number of cells strictly between the two buildings. The limit is
                // gap/2 when a way runs between them and gap+2 otherwise. For example, near 5
                // gives gap 4 and a limit of 2 or 6; touching footprints (near 1) give 0 or 2.
                int gap = Math.max(0, near - 1);
                boolean between = false;
                for (long w : ways) {
                    Integer va = da.get(w);
                    Integer vb = db.get(w);
                    // A way cell counts as between when its distances from both buildings add up
                    // to no more than gap+4, so it lies close to a short path from one to the
                    // other.
                    if (va != null && vb != null && va + vb <= gap + 4) {
                        between = true;
                        break;
                    }
                }
                pairs.add(new int[] {a, b, between ? (gap / 2) : (gap + 2)});
            }
        }
        // Each breached pair moves both planes to meet exactly at the limit, the higher side
        // taking the odd block. For example, planes 9 and 3 with limit 2 give an excess of 4, so
        // they end at 7 and 5. Fixing one pair can breach another, so rounds repeat; after 64
        // rounds it stops even if a limit is still breached.
        for (int round = 0; round < 64; round++) {
            boolean moved = false;
            for (int[] pr : pairs) {
                int a = pr[0];
                int b = pr[1];
                int lim = pr[2];
                int diff = floorBase[a] - floorBase[b];
                if (diff > lim) {
                    int ex = diff - lim;
                    floorBase[a] -= (ex + 1) / 2;
                    floorBase[b] += ex / 2;
                    moved = true;
                } else if (-diff > lim) {
                    int ex = -diff - lim;
                    floorBase[b] -= (ex + 1) / 2;
                    floorBase[a] += ex / 2;
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }

        // The fixed field: every footprint cell holds its plane; door cells and the ring around
        // each footprint follow where still free, the first building to claim a cell keeping it.
        int[][] fixed = new int[n][n];
        for (int[] row : fixed) {
            Arrays.fill(row, NONE);
        }
        // All footprints are pinned before any door or ring, so a footprint cell is never taken
        // over by another building's door or ring. Among doors and rings, the building with the
        // lower index claims a shared cell.
        for (int k = 0; k < nb; k++) {
            for (int[] c : cells[k]) {
                fixed[c[0]][c[1]] = floorBase[k];
            }
        }
        for (int k = 0; k < nb; k++) {
            for (int[] c : doors[k]) {
                if (fixed[c[0]][c[1]] == NONE) {
                    fixed[c[0]][c[1]] = floorBase[k];
                }
            }
            for (int[] c : cells[k]) { // the ring around the footprint
                for (int di = -1; di <= 1; di++) {
                    for (int dj = -1; dj <= 1; dj++) {
                        int i = c[0] + di;
                        int j = c[1] + dj;
                        if (inr(i, j, n) && inside[i][j] && fixed[i][j] == NONE) {
                            fixed[i][j] = floorBase[k];
                        }
                    }
                }
            }
        }

        // floorY sits one under the pinned plane
        p.floorY = new int[nb];
        for (int k = 0; k < nb; k++) {
            p.floorY[k] = floorBase[k] - 1;
        }
        // nothing outside the circle is pinned
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (!inside[i][j]) {
                    // Footprint cells are kept whenever they are on the grid, so pinned cells
                    // beyond the rim are cleared here.
                    fixed[i][j] = NONE;
                }
            }
        }
        p.fixed = fixed;
        p.way = way;

        // walkable: ways and pinned cells off the building floors
        boolean[][] walk = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // The && binds before ||, so a cell is walkable when it is a way, or when it is
                // pinned and not under a floor, as door steps and footprint rings are.
                walk[i][j] = way[i][j] || fixed[i][j] != NONE && !floor[i][j];
            }
        }
        // Relax the free ground toward its neighbours' average and the blurred surface; pinned cells hold.
        double[][] t = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // The field starts from the raw source outside the circle, the plane on pinned
                // cells and the blurred surface on free cells.
                t[i][j] = !inside[i][j] ? base[i][j] : (fixed[i][j] != NONE ? fixed[i][j] : smoothed[i][j]);
            }
        }
        for (int r = 0; r < RELAX; r++) {
            // Each sweep reads only t and writes into a copy, so the result does not depend on
            // scan order. Neighbours outside the circle keep the raw source and act as the
            // boundary.
            double[][] next = copy(t);
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (!inside[i][j] || fixed[i][j] != NONE) {
                        continue;
                    }
                    double me = t[i][j];
                    double e = i + 1 < n ? t[i + 1][j] : me;
                    double w = i > 0 ? t[i - 1][j] : me;
                    double s = j + 1 < n ? t[i][j + 1] : me;
                    double no = j > 0 ? t[i][j - 1] : me;
                    double avg = (e + w + s + no) * 0.25;
                    // The new value is 94% the neighbours' average and 6% the blurred surface.
                    // Off-grid neighbours are replaced by the cell itself.
                    next[i][j] = avg * (1 - ALPHA) + smoothed[i][j] * ALPHA;
                }
            }
            t = next;
        }
        // Clamp each free cell to within a step of its neighbours: half a block along ways, a block elsewhere.
        for (int r = 0; r < LIPSCHITZ; r++) {
            double[][] next = copy(t);
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (!inside[i][j] || fixed[i][j] != NONE) {
                        continue;
                    }
                    double lo = -1e9;
                    double hi = 1e9;
                    for (int[] d : NB) {
                        int ii = i + d[0];
                        int jj = j + d[1];
                        if (!inr(ii, jj, n)) {
                            continue;
                        }
                        double lim = gentle(way, walk, i, j, ii, jj) ? WAY_STEP : OPEN_STEP;
                        lo = Math.max(lo, t[ii][jj] - lim);
                        hi = Math.min(hi, t[ii][jj] + lim);
                    }
                    double v = t[i][j];
                    // When the neighbours' bounds conflict (lo > hi), the midpoint is taken
                    // instead of a clamp. For example, free neighbours at 10 and 13 with a limit
                    // of 1 give lo 12 and hi 11, so the cell gets 11.5.
                    next[i][j] = lo <= hi ? Math.min(Math.max(v, lo), hi) : (lo + hi) * 0.5;
                }
            }
            t = next;
        }

        // Quantize to half levels.
        int[][] level = new int[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Levels are in half levels. Cells outside the circle keep twice the source,
                // pinned cells twice their plane, and free cells round half up; for example, t =
                // 10.3 gives 21, half a block above 10.
                level[i][j] = !inside[i][j] ? 2 * source[i][j]
                        : (fixed[i][j] != NONE ? 2 * fixed[i][j] : (int) Math.floor(2 * t[i][j] + 0.5));
            }
        }
        // A free half-level cell below or above all its neighbours moves a half level toward them.
        int[][] adjusted = new int[n][];
        for (int i = 0; i < n; i++) {
            adjusted[i] = level[i].clone();
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Only free cells on an odd half level are adjusted. Reading from level rather
                // than adjusted keeps one cell's move from affecting its neighbours in the same
                // pass.
                if (!inside[i][j] || fixed[i][j] != NONE || (level[i][j] & 1) == 0) {
                    continue;
                }
                boolean allHigher = true;
                boolean allLower = true;
                for (int[] d : NB) {
                    int ii = i + d[0];
                    int jj = j + d[1];
                    if (inr(ii, jj, n)) {
                        allHigher &= level[ii][jj] > level[i][j];
                        allLower &= level[ii][jj] < level[i][j];
                    }
                }
                if (allHigher) {
                    adjusted[i][j] = level[i][j] + 1;
                } else if (allLower) {
                    adjusted[i][j] = level[i][j] - 1;
                }
            }
        }
        level = adjusted;

        // Posts and trees stand on whole blocks.
        List<int[]> standing = new ArrayList<>(layout.posts());
        standing.addAll(layout.trees());
        boolean[][] stands = new boolean[n][n];
        for (int[] s : standing) {
            int i = s[0] + radius;
            int j = s[1] + radius;
            if (inr(i, j, n)) {
                stands[i][j] = true;
            }
            // A post or tree on a free half-level cell is lifted one half level onto a whole
            // block. The stands mark is still set when the cell is pinned or outside the circle.
            if (inr(i, j, n) && inside[i][j] && fixed[i][j] == NONE && (level[i][j] & 1) != 0) {
                level[i][j]++;
            }
        }
        p.halfLevels = level;

        // Stairs: a walkable cell climbs toward its steepest gentle rise of more than half a block;
        // on half of the other free cells, by hash, a single clear one-block rise gets a stair.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (!inside[i][j] || floor[i][j] || stands[i][j]) {
                    continue;
                }
                int c = level[i][j];
                if (walk[i][j]) {
                    int best = -1;
                    int rise = 1;
                    for (int d = 0; d < 4; d++) {
                        int ii = i + NB[d][0];
                        int jj = j + NB[d][1];
                        // The rise must exceed one half level, so only full-block steps get a
                        // stair. On a tie the first direction in NB order (east, west, south,
                        // north) wins.
                        if (inr(ii, jj, n) && gentle(way, walk, i, j, ii, jj) && level[ii][jj] - c > rise) {
                            best = d;
                            rise = level[ii][jj] - c;
                        }
                    }
                    if (best >= 0) {
                        // Stair keys are centre-relative cells, like the layout's coordinates, not
                        // grid indices.
                        p.stairs.put(key(i - radius, j - radius), NB_DIR[best]);
                    }
                } else if (fixed[i][j] == NONE && hash(i - radius, j - radius, 7) % 2 == 0) {
                    int ups = 0;
                    int up = -1;
                    int other = 0;
                    for (int d = 0; d < 4; d++) {
                        int ii = i + NB[d][0];
                        int jj = j + NB[d][1];
                        if (!inr(ii, jj, n)) {
                            continue;
                        }
                        if (level[ii][jj] - c == 2) {
                            ups++;
                            if (up < 0) {
                                up = d;
                            }
                        }
                        if (level[ii][jj] - c >= 1) {
                            other++;
                        }
                    }
                    if (ups == 1 && other == 1) {
                        p.stairs.put(key(i - radius, j - radius), NB_DIR[up]);
                    }
                }
            }
        }

        // Kerbs on pinned cells above a neighbour of another plane; retaining edges on free cells
        // that drop two blocks or more.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (!inside[i][j]) {
                    continue;
                }
                int c = level[i][j];
                int low = NONE;
                for (int[] d : NB) {
                    int ii = i + d[0];
                    int jj = j + d[1];
                    if (inr(ii, jj, n) && inside[ii][jj]) {
                        int v = level[ii][jj];
                        if (fixed[i][j] != NONE) {
                            // Kerbs compare plane values, not buildings: two buildings on the same
                            // plane get no kerb between them, while a free neighbour (NONE) always
                            // differs. Levels are half levels here, so the free-cell drop of 4 is
                            // two blocks.
                            if (fixed[ii][jj] != fixed[i][j] && c - v >= 1 && (low == NONE || v < low)) {
                                low = v;
                            }
                        } else if (c - v >= 4 && (low == NONE || v < low)) {
                            low = v;
                        }
                    }
                }
                if (low != NONE) {
                    if (fixed[i][j] != NONE) {
                        p.kerbs.put(key(i - radius, j - radius), low);
                    } else {
                        p.retain.put(key(i - radius, j - radius), low);
                    }
                }
            }
        }
        return p;
    }

    private static boolean gentle(boolean[][] way, boolean[][] walk, int i, int j, int ii, int jj) {
        // A step is gentle when one side is a way and the other is walkable.
        return (way[i][j] && walk[ii][jj]) || (walk[i][j] && way[ii][jj]);
    }

    static final int[][] NB = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Index by index these match NB: +x east, -x west, +z south, -z north.
     */
    static final Direction[] NB_DIR = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};

    private static boolean inr(int i, int j, int n) {
        return i >= 0 && j >= 0 && i < n && j < n;
    }

    private static double[][] copy(double[][] a) {
        double[][] out = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            out[i] = a[i].clone();
        }
        return out;
    }

    private static double[][] blur(double[][] a, int n) {
        double[][] out = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double t = 0;
                for (int di = -BLUR; di <= BLUR; di++) {
                    int ii = Math.min(Math.max(i + di, 0), n - 1);
                    for (int dj = -BLUR; dj <= BLUR; dj++) {
                        int jj = Math.min(Math.max(j + dj, 0), n - 1);
                        t += a[ii][jj];
                    }
                }
                out[i][j] = t / ((2 * BLUR + 1) * (2 * BLUR + 1));
            }
        }
        return out;
    }

    // ===== The ground around a showcase build =============================================

    /** The synthetic hill a showcase stands on, in blocks. */
    public static int showcaseRelief(int dx, int dz, double radius) {
        return showcaseRelief(dx, dz, radius, false);
    }

    /**
     * The synthetic hill a showcase stands on. When grounded, the relief fades to flat toward the rim;
     * otherwise it drops by up to three blocks there.
     */
    public static int showcaseRelief(int dx, int dz, double radius, boolean grounded) {
        // StrictMath gives the same result on every platform, so the relief repeats exactly.
        double r = Math.sqrt(dx * dx + dz * dz) / radius;
        double slope = -0.05 * dz;
        double mound = 3.2 * StrictMath.exp(-((dx - 24) * (dx - 24) + (dz - 8) * (dz - 8)) / 242.0);
        double hollow = -2.2 * StrictMath.exp(-((dx + 25) * (dx + 25) + (dz - 14) * (dz - 14)) / 162.0);
        double swell = 0.9 * StrictMath.sin(dx / 9.0 + 0.7) * StrictMath.cos(dz / 11.0 - 0.3);
        // edge is 0 out to 0.84 of the radius and 1 at the rim. For example, at r = 0.92, edge is
        // 0.5, so the grounded factor is 0.25 and the ungrounded drop is 0.75 blocks.
        double edge = Math.max(0.0, (r - 0.84) / 0.16);
        if (grounded) {
            return (int) Math.floor((slope + mound + hollow + swell) * (1.0 - edge) * (1.0 - edge) + 0.5);
        }
        return (int) Math.floor(slope + mound + hollow + swell - 3.0 * edge * edge + 0.5);
    }
}
