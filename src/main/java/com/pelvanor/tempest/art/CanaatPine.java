package com.pelvanor.tempest.art;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Procedural pine grown from a sapling: a leaning trunk with a kink near the top, bare boughs and a tiered, conical
 *  crown of needles. The whole tree is planned first and only placed if it fits; in cold places the needles get
 *  snow on top. */
public final class CanaatPine {
    private CanaatPine() {}

    private enum Kind { LOG, WOOD, LEAF }

    private record Piece(Kind kind, Direction.Axis axis) {}

    /** True when the biome is cold enough to snow at this position. */
    public static boolean coldHere(LevelAccessor level, BlockPos pos) {
        return level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel());
    }

    /** Grow one pine at <code>origin</code>. Returns false (and grows nothing) when a log would be blocked or too
     *  much of the plan is blocked. */
    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source, float karma, boolean cold) {
        Random rnd = new Random(source.nextLong());
        long seed = rnd.nextLong();
        Map<BlockPos, Piece> plan = plan(rnd, seed, karma);

        // Fit check. Low wood and low leaves may sit in mountain ground; any blocked log aborts, and more than a
        // sixth of the plan blocked aborts too.
        int blocked = 0;
        for (Map.Entry<BlockPos, Piece> e : plan.entrySet()) {
            BlockPos p = origin.offset(e.getKey());
            BlockState at = level.getBlockState(p);
            // Low pieces that meet mountain ground count as fitting, not as blocked. They are
            // skipped later at placement, so the tree sinks into slopes without aborting.
            if ((e.getKey().getY() <= 1 && e.getValue().kind() != Kind.LEAF && CanaatPlants.mountainGround(at))
                || (e.getKey().getY() <= 3 && e.getValue().kind() == Kind.LEAF && CanaatPlants.mountainGround(at))) continue;
            // Only the origin cell may replace the sapling.
            if (free(at, e.getKey().equals(BlockPos.ZERO))) continue;
            if (e.getValue().kind() == Kind.LOG) return false;
            // Integer division sets the tolerance: a 120-piece plan lets 20 non-log cells be
            // blocked and aborts on the 21st. A plan under six pieces aborts on any blocked cell.
            if (++blocked > plan.size() / 6) return false;
        }

        // Ground columns. Where a bottom-row wood block stands over a hollow, fill down with wood to the floor (up to
        // four blocks). Non-vertical pieces with no floor within reach are dropped.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        // This iterates over a copy because the loop removes from and adds to the plan. The added
        // cells have negative y, so they never revisit this loop.
        for (Map.Entry<BlockPos, Piece> e : new ArrayList<>(plan.entrySet())) {
            BlockPos rel = e.getKey();
            if (rel.getY() != 0 || e.getValue().kind() == Kind.LEAF) continue;
            boolean trunk = e.getValue().kind() == Kind.LOG || e.getValue().axis() == Direction.Axis.Y;
            int depth = 0;
            while (depth < 4 && free(level.getBlockState(origin.offset(rel).below(depth + 1)), false)) depth++;
            // After four free cells this tests the fifth block down. Trunk-like pieces are kept
            // even with no floor and hang four wood blocks down. Flat pieces are dropped.
            boolean floor = !free(level.getBlockState(origin.offset(rel).below(depth + 1)), false);
            if (!floor && !trunk) { plan.remove(rel); continue; }
            for (int d = 1; d <= depth; d++) plan.put(rel.below(d), new Piece(Kind.WOOD, Direction.Axis.Y));
        }

        // Logs first, then wood, then leaves; leaves are collected and placed together so their distances are known.
        BlockState logs = CanaatTrees.LOG.defaultBlockState();
        BlockState wood = CanaatTrees.WOOD.defaultBlockState();
        List<BlockPos> needles = new ArrayList<>();
        // Pass order is the declaration order of Kind. Logs and wood must already be in the level
        // when placeLeaves looks for wood beside each needle.
        for (Kind pass : Kind.values()) {
            for (Map.Entry<BlockPos, Piece> e : plan.entrySet()) {
                Piece piece = e.getValue();
                if (piece.kind() != pass) continue;
                BlockPos p = origin.offset(e.getKey());
                if (!free(level.getBlockState(p), e.getKey().equals(BlockPos.ZERO))) continue;
                switch (pass) {
                    case LOG -> level.setBlock(p, logs.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                    case WOOD -> level.setBlock(p, wood.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                    case LEAF -> needles.add(p);
                }
            }
        }

        List<BlockPos> placed = placeLeaves(level, needles, flags);
        if (cold) wearNeedles(level, placed, flags);
        // The return is true even when some planned cells were skipped as occupied.
        return true;
    }

    private static boolean free(BlockState s, boolean originCell) {
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES) || (originCell && s.is(CanaatTrees.SAPLING));
    }

    /** Leaf distances by breadth-first search from the cells touching the wood, up to 6. Cells not reached are not
     *  placed. Returns the cells that actually became needles. */
    private static List<BlockPos> placeLeaves(LevelAccessor level, List<BlockPos> cells, int flags) {
        Map<BlockPos, Integer> distance = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> cellSet = new HashSet<>(cells);

        for (BlockPos p : cells) {
            for (Direction d : Direction.values()) {
                BlockState n = level.getBlockState(p.relative(d));
                // Any log or wood of these blocks already in the level also seeds a distance of 1,
                // not only this tree's.
                if (n.is(CanaatTrees.LOG) || n.is(CanaatTrees.WOOD)) {
                    distance.put(p, 1);
                    queue.add(p);
                    break;
                }
            }
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int dist = distance.get(p);
            // LeavesBlock.DISTANCE holds 1 to 7, and 7 marks leaves as decaying, so the search stops
            // at 6. Needles farther from any wood are left out entirely.
            if (dist >= 6) continue;
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                if (cellSet.contains(q) && !distance.containsKey(q)) {
                    distance.put(q, dist + 1);
                    queue.add(q);
                }
            }
        }

        BlockState base = CanaatTrees.LEAVES.defaultBlockState();
        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos p : cells) {
            Integer d = distance.get(p);
            if (d == null) continue;
            level.setBlock(p, base.setValue(LeavesBlock.DISTANCE, d), flags);
            placed.add(p);
        }
        return placed;
    }

    /** Snow on the needles: most cells with air above get one or two snow layers and turn snowy. Chosen by the
     *  position hash, so the result is stable without needing any memory of the build. */
    private static void wearNeedles(LevelAccessor level, List<BlockPos> needles, int flags) {
        BlockState snow = Blocks.SNOW.defaultBlockState();
        for (BlockPos p : needles) {
            BlockPos above = p.above();
            // The fixed seeds 333 and 334 make the snow pattern depend only on world position, not
            // on the tree. About 70% of open-topped needles get snow, and about 30% of those get
            // two layers.
            if (hash(p.getX(), p.getY(), p.getZ(), 333L) < 0.7 && level.getBlockState(above).isAir()) {
                int layers = hash(p.getX(), p.getY(), p.getZ(), 334L) < 0.3 ? 2 : 1;
                BlockState s = snow.setValue(SnowLayerBlock.LAYERS, layers);
                if (s.canSurvive(level, above)) {
                    level.setBlock(above, s, flags);
                    BlockState leaf = level.getBlockState(p);
                    // A needle is marked snowy only when snow actually went on top of it.
                    if (leaf.is(CanaatTrees.LEAVES)) level.setBlock(p, leaf.setValue(CanaatNeedlesBlock.SNOWY, true), flags);
                }
            }
        }
    }

    // --- The plan ----------------------------------------------------------------------------

    /** A trunk is <code>y -> {dx, dz}</code>: a column that leans quadratically with height and steps one block
     *  sideways at the kink near the top. */
    private static final class Shape {
        int height;
        int kinkY, kdx, kdz;
        int thick; // trunk is a 2x2 twin column below this height, else a single column
        double leanA, lean;

        int[] trunkAt(int y) {
            double t = (double) y / height;
            int x = (int) Math.floor(Math.cos(leanA) * lean * t * t);
            int z = (int) Math.floor(Math.sin(leanA) * lean * t * t);
            // The offset grows with (y/height)². For example, lean 1.1 at the apex gives up to
            // ±1.1, so after floor the offset is between -2 and 1. At y=0 the offset is always 0,
            // so the base stays on the origin.
            return y >= kinkY ? new int[] { x + kdx, z + kdz } : new int[] { x, z };
        }
    }

    private static Map<BlockPos, Piece> plan(Random rnd, long seed, float karma) {
        Map<BlockPos, Piece> b = new HashMap<>();
        // Form: 0 small, 1 medium, 2 large.
        int form = karma < 0.45F ? 0 : karma < 0.75F ? 1 : 2;
        Shape sh = new Shape();
        double rmax;
        int base;
        if (form == 0) { // small: crown starts right above the ground
            sh.height = 5 + rnd.nextInt(4);
            rmax = 2.0 + rnd.nextDouble() * 0.4;
            base = 1;
        } else if (form == 1) { // medium
            sh.height = 11 + rnd.nextInt(6);
            rmax = 3.6 + rnd.nextDouble() * 0.6;
            base = 0;
        } else { // large, with a thick trunk and root flare
            sh.height = 20 + rnd.nextInt(9);
            rmax = 5.2 + rnd.nextDouble() * 0.8;
            base = 0;
        }
        int top = sh.height;

        // Random lean, wind direction and kink.
        sh.leanA = rnd.nextDouble() * Math.PI * 2;
        sh.lean = (0.2 + rnd.nextDouble() * 0.9) * (form == 0 ? 0.5 : 1.0);
        double dirA = rnd.nextDouble() * Math.PI * 2;
        // (int)(top*0.2) gives 4 or 5 for large heights 20 to 28. The value -1 keeps every other
        // form single-columned.
        sh.thick = form == 2 ? (int) (top * 0.2) : -1;
        sh.kinkY = top - 2 - rnd.nextInt(2);
        int[] kink = new int[][] { {1,0},{-1,0},{0,1},{0,-1} }[rnd.nextInt(4)];
        sh.kdx = kink[0];
        sh.kdz = kink[1];
        // Only medium and large trees can snag. Codominant leaders come on about 22.5% of large
        // trees.
        boolean snag = form != 0 && rnd.nextDouble() < 0.25;   // broken top: lower crown, bare tip
        boolean codominant = form == 2 && !snag && rnd.nextDouble() < 0.3;

        // Trunk.
        for (int y = 0; y <= top; y++) {
            int[] c = sh.trunkAt(y);
            int[][] cells = y < sh.thick
                ? new int[][] { {c[0], c[1]}, {c[0] + 1, c[1]}, {c[0], c[1] + 1}, {c[0] + 1, c[1] + 1} }
                : new int[][] { {c[0], c[1]} };
            for (int[] xz : cells) put(b, new BlockPos(xz[0], y, xz[1]), Kind.LOG, Direction.Axis.Y);
            if (y == sh.kinkY) {
                int[] q = sh.trunkAt(y - 1);
                // The kinked cell and the column below it meet only at an edge. This wood block
                // makes them share a face.
                put(b, new BlockPos(q[0], y, q[1]), Kind.WOOD, Direction.Axis.Y); // bridge across the kink
            }
        }

        // Root flare: three of six spots around the 2x2 base, laid flat.
        if (sh.thick > 0) {
            List<int[]> homes = new ArrayList<>(List.of(new int[] {-1, 0}, new int[] {2, 0}, new int[] {0, -1},
                    new int[] {0, 2}, new int[] {-1, 1}, new int[] {2, 1})); // both twin columns → all 4 sides
            Collections.shuffle(homes, rnd);
            for (int i = 0; i < 3; i++) {
                int[] r = homes.get(i);
                put(b, new BlockPos(r[0], 0, r[1]), Kind.WOOD,
                    r[1] != 0 && r[1] != 1 ? Direction.Axis.Z : Direction.Axis.X);
            }
        }

        int[] apex = sh.trunkAt(top);
        int ax = apex[0], az = apex[1];
        // The second leader stands one block back against the kink step when the kink runs along
        // x. When it runs along z, it stands diagonally at x+1.
        int ax2 = sh.kdx != 0 ? ax - sh.kdx : ax + 1, az2 = sh.kdz != 0 ? az - sh.kdz : az;
        if (codominant) for (int y = top - 3; y < top; y++) put(b, new BlockPos(ax2, y, az2), Kind.LOG, Direction.Axis.Y);

        // Crown: storeys stacked up the trunk, each a ring of needles around the trunk with its radius falling
        // toward the tip.
        int crownBase = form == 0 ? base : (int) (top * (form == 1 ? 0.1 : 0.14)) + 1;
        int skirtTop = top - (snag ? 2 : 0);
        int stride = form == 0 ? 2 : 3;
        double wind = dirA;
        // Conical: taper drives both the storey spacing and the ring radius, so the crown is broadest low and narrow
        // at the tip.
        List<Integer> tiers = new ArrayList<>();
        for (int y = crownBase; y <= skirtTop - 1; ) {
            tiers.add(y);
            double taper = (double) (y - crownBase) / Math.max(1, skirtTop - crownBase);
            // Near the tip the storeys crowd closer. Taper above 0.6 steps 2, and taper above 0.82
            // steps 1.
            y += taper > 0.82 ? 1 : taper > 0.6 ? 2 : stride;
        }
        for (int ty : tiers) {
            double taper = (double) (ty - crownBase) / Math.max(1, skirtTop - crownBase);
            // Radius runs from rmax+0.9 at the lowest storey to about 0.9 at the tip. For example,
            // rmax 4 at taper 0.5 gives about 2.97.
            double r = (rmax * Math.pow(1 - taper, 0.95) + 0.9);
            int[] c = sh.trunkAt(ty);
            // The ring centre shifts 12% of the radius away from the wind direction.
            double cx = -Math.cos(wind) * r * 0.12, cz = -Math.sin(wind) * r * 0.12;
            boolean knocked = rnd.nextDouble() < 0.15;
            // Storey pitch: boughs droop a touch, more on the longer rings.
            double pitch = Math.min(2.4, r * 0.45);

            // Boughs: a few leafless limbs reaching out along the storey, sagging toward the tip.
            if (r >= 2.6) {
                int boughs = 3 + rnd.nextInt(3);
                double off = rnd.nextDouble() * Math.PI * 2;
                for (int i = 0; i < boughs; i++) {
                    double a = off + i * Math.PI * 2 / boughs + (rnd.nextDouble() - 0.5) * 0.5;
                    Direction.Axis axis = Math.abs(Math.cos(a)) > Math.abs(Math.sin(a)) ? Direction.Axis.X : Direction.Axis.Z;
                    // For example, r=3 gives one block of bough, and r=6 gives three.
                    int reach = (int) (r * 0.6);
                    for (int s = 1; s <= reach; s++) {
                        int sag = (int) Math.round(pitch * Math.pow((double) s / r, 1.5));
                        put(b, new BlockPos((int) Math.floor(c[0] + 0.5 + Math.cos(a) * s),
                            ty - sag, (int) Math.floor(c[1] + 0.5 + Math.sin(a) * s)), Kind.WOOD, axis);
                    }
                }
            }

            int R = (int) Math.ceil(r) + 1;
            for (int dx = -R; dx <= R; dx++) {
                for (int dz = -R; dz <= R; dz++) {
                    int x = c[0] + dx, z = c[1] + dz;
                    double dxx = dx - cx, dzz = dz - cz;
                    double d = Math.hypot(dxx, dzz);
                    double h = hash(x, ty, z, seed);
                    if (d > r - 0.5 * h) continue; // ragged rim, not a disc
                    // About 15% of storeys lose outer needles within roughly 32 degrees of the
                    // wind.
                    if (knocked && d > r * 0.6 && Math.cos(Math.atan2(dzz, dxx) - wind) > 0.85) continue; // gap on the wind side
                    int sag = (int) Math.round(pitch * Math.pow(d / r, 1.5));
                    // This clamp keeps drooping needles from going below the base row.
                    int y = Math.max(0, ty - sag);
                    put(b, new BlockPos(x, y, z), Kind.LEAF, Direction.Axis.Y);
                    if (d < r - 1.0) put(b, new BlockPos(x, y + 1, z), Kind.LEAF, Direction.Axis.Y);        // canopy thickness
                    if (d < r * 0.4 && y + 2 < skirtTop) put(b, new BlockPos(x, y + 2, z), Kind.LEAF, Direction.Axis.Y); // the bump
                }
            }
        }

        // The spire: a tuft of needles around and above the apex. A snag's top turns to bare wood instead.
        if (!snag) {
            int[][] tuft = new int[][] { {0,1,0},{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},
                form == 2 ? new int[] {0,2,0} : new int[] {0,1,0} };
            // Side needles sit at top-1. The centre needle sits at top+1, and large trees add
            // top+2. The sixth entry for small and medium trees repeats {0,1,0}.
            for (int[] o : tuft) put(b, new BlockPos(ax + o[0], top + o[1] - 1 + (o[1] != 0 ? 1 : 0), az + o[2]), Kind.LEAF, Direction.Axis.Y);
            if (codominant) put(b, new BlockPos(ax2, top, az2), Kind.LEAF, Direction.Axis.Y);
        } else {
            // The trunk always has a log at these cells. It becomes wood, overwriting any needle,
            // while the crown already stops two short.
            for (int y = top - 1; y <= top; y++) { BlockPos p = new BlockPos(ax, y, az); if (b.containsKey(p)) b.put(p, new Piece(Kind.WOOD, Direction.Axis.Y)); }
        }

        // A log with no log or wood above it ends its column: make it wood so the top shows bark.
        for (Map.Entry<BlockPos, Piece> e : new ArrayList<>(b.entrySet())) {
            if (e.getValue().kind() != Kind.LOG) continue;
            Piece above = b.get(e.getKey().above());
            if (above != null && (above.kind() == Kind.LOG || above.kind() == Kind.WOOD)) continue;
            // The trunk top and the second leader's top become wood by this rule.
            e.setValue(new Piece(Kind.WOOD, Direction.Axis.Y));
        }
        return b;
    }

    private static void put(Map<BlockPos, Piece> b, BlockPos p, Kind kind, Direction.Axis axis) {
        Piece old = b.get(p);
        // Logs and wood are never replaced, so crown needles and later pieces can't cover the
        // trunk or boughs.
        if (old != null && (old.kind() == Kind.LOG || old.kind() == Kind.WOOD)) return; // wood owns its cell
        b.put(p, new Piece(kind, axis));
    }

    /**
     * The result lies in [0, 1) in steps of 1/65536. The value is the same for the same position
     * and seed.
     */
    private static double hash(int x, int y, int z, long seed) {
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ seed * 2654435761L;
        h &= 0xffffffffL;
        h = (h ^ h >>> 13) * 1274126177L & 0xffffffffL;
        return ((h ^ h >>> 16) & 0xffffL) / 65536.0;
    }
}
