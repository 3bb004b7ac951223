package com.pelvanor.tempest.art.treesa;

import com.pelvanor.tempest.art.CanaatNeedlesBlock;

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

/**
 * Procedural growing for the wild trees: leaning pines, crooked hardwoods and broadleaf
 * trees. Stamped directly through setBlock after a clearance check, so something already
 * standing in its place blocks the growth instead of being overwritten.
 */
public final class WildTree {
    private WildTree() {}

    /** Growable trees, each carrying its species' wood, leaves and sapling. */
    public enum Kind {
        IMPERIAL_PINE,
        BLEACHTHORN,
        GRAVEWOOD,
        FIELD_ELM,
        LINDEN,
        LOWLAND_ASH;

        public WoodSet wood() {
            return switch (this) {
                case IMPERIAL_PINE -> TreesA.IMPERIAL_PINE;
                case BLEACHTHORN -> TreesA.BLEACHTHORN;
                case GRAVEWOOD -> TreesA.GRAVEWOOD;
                case FIELD_ELM -> TreesE.FIELD_ELM;
                case LINDEN -> TreesE.LINDEN;
                case LOWLAND_ASH -> TreesE.LOWLAND_ASH;
            };
        }

        public boolean broadleaf() {
            return this == FIELD_ELM || this == LINDEN || this == LOWLAND_ASH;
        }

        public boolean conifer() {
            return this == IMPERIAL_PINE;
        }
    }

    /** Kinds of cell, placed in this order; logs and wood are never overwritten by later pieces. */
    private enum Part {
        LOG, WOOD, LEAF
    }

    private record Piece(Part part, Direction.Axis axis) {}

    /** Whether the biome here is cold enough to snow. */
    public static boolean coldHere(LevelAccessor level, BlockPos pos) {
        return level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel());
    }

    /**
     * Grows one tree with its base at {@code origin} (the log column). Returns false, and
     * places nothing, if a trunk cell is blocked or more than a sixth of the cells are.
     */
    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source, Kind kind,
            float size, boolean snowy) {
        // All shape randomness comes from one draw of source, and the hash seed comes from that
        // Random, so one long fixes the whole tree.
        Random rnd = new Random(source.nextLong());
        long seed = rnd.nextLong();
        WoodSet set = kind.wood();

        // Keys are offsets from origin, with the base log at BlockPos.ZERO.
        Map<BlockPos, Piece> blocks = kind.conifer()
                ? conifer(rnd, seed, size)
                : kind.broadleaf()
                ? broad(rnd, seed, size, kind)
                : crooked(rnd, seed, size, kind);

        /* Wild ground counts as clear for the lowest trunk and root cells and for low
         * leaves. A blocked log cell fails the growth, and so does having more than a
         * sixth of all cells blocked. */
        int blocked = 0;
        for (var e : blocks.entrySet()) {
            BlockState here = level.getBlockState(origin.offset(e.getKey()));
            int y = e.getKey().getY();
            // Precedence groups this as three alternatives: a non-leaf cell in the two lowest
            // layers, or a leaf cell in the four lowest, may sit on wild ground; any other cell
            // must be free.
            if (y <= 1 && e.getValue().part() != Part.LEAF && WildPlants.wildGround(here)
                    || y <= 3 && e.getValue().part() == Part.LEAF && WildPlants.wildGround(here)
                    || free(here, e.getKey().equals(BlockPos.ZERO), set)) continue;
            if (e.getValue().part() == Part.LOG) return false;
            blocked++;
        }
        // Integer division: with 60 cells up to 10 may be blocked, while with fewer than 6 cells
        // the limit is 0 and any blocked cell fails.
        if (blocked > blocks.size() / 6) return false;

        /* Base cells at ground level are extended down with upright wood, up to four
         * blocks, until they meet ground. Sideways base pieces that reach no ground
         * are dropped instead. */
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        // Iterates a copy because cells are removed and added during the loop; added cells sit at
        // negative y and are never revisited.
        for (var e : new ArrayList<>(blocks.entrySet())) {
            BlockPos rel = e.getKey();
            if (rel.getY() != 0 || e.getValue().part() == Part.LEAF) continue;
            boolean trunk = e.getValue().part() == Part.LOG || e.getValue().axis() == Direction.Axis.Y;
            int down = 0;
            // Counts free cells below, at most four. The next cell down decides grounding, so a
            // trunk with five free cells below still gets four blocks of wood and hangs.
            while (down < 4 && free(level.getBlockState(origin.offset(rel).below(down + 1)), false, set))
                down++;
            boolean grounded = !free(level.getBlockState(origin.offset(rel).below(down + 1)), false, set);
            // Only sideways wood, such as a root flare at y 0, is dropped; logs and upright wood
            // are always extended.
            if (!grounded && !trunk) { blocks.remove(rel); continue; }
            for (int d = 1; d <= down; d++) blocks.put(rel.below(d), new Piece(Part.WOOD, Direction.Axis.Y));
        }

        BlockState log = set.log.defaultBlockState();
        BlockState wood = set.wood.defaultBlockState();
        /* Leaves go in last, after the whole frame is set, so their distances can be
         * counted from the placed logs and wood. */
        List<BlockPos> leaves = new ArrayList<>();
        // Part.values() yields LOG, WOOD, LEAF, so all wood is in the level before placeLeaves
        // reads it. Cells tolerated as blocked by the clearance check are skipped here, not
        // overwritten.
        for (Part pass : Part.values()) {
            for (var e : blocks.entrySet()) {
                Piece piece = e.getValue();
                if (piece.part() != pass) continue;
                BlockPos p = origin.offset(e.getKey());
                if (!free(level.getBlockState(p), e.getKey().equals(BlockPos.ZERO), set)) continue;
                switch (pass) {
                    case LOG -> level.setBlock(p, log.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                    case WOOD -> level.setBlock(p, wood.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                    case LEAF -> leaves.add(p);
                }
            }
        }
        List<BlockPos> placed = placeLeaves(level, leaves, set, flags);

        /* On snowy trees with needle leaves, some placed leaves get a thin snow layer
         * on top and are marked snowy. */
        if (snowy && set.leaves instanceof CanaatNeedlesBlock) {
            BlockState snow = Blocks.SNOW.defaultBlockState();
            for (BlockPos p : placed) {
                BlockPos up = p.above();
                // Fixed salts make the pattern depend only on world position, not the tree seed.
                // About 70% of placed leaves with air above get snow, and about 30% of those get
                // two layers.
                if (hash(p.getX(), p.getY(), p.getZ(), 333L) >= 0.7d || !level.getBlockState(up).isAir()) continue;
                BlockState snowState = snow.setValue(SnowLayerBlock.LAYERS,
                        hash(p.getX(), p.getY(), p.getZ(), 334L) < 0.3d ? 2 : 1);
                // A leaf is marked snowy only after snow has actually been set above it.
                if (!snowState.canSurvive(level, up)) continue;
                level.setBlock(up, snowState, flags);
                BlockState leaf = level.getBlockState(p);
                if (leaf.is(set.leaves)) {
                    level.setBlock(p, leaf.setValue(CanaatNeedlesBlock.SNOWY, true), flags);
                }
            }
        }
        return true;
    }

    /** A cell growth may overwrite: air, replaceable blocks, leaves, or the sapling at the origin. */
    private static boolean free(BlockState state, boolean origin, WoodSet set) {
        // Leaves of any tree count as free, so a crown can replace a neighbour's leaves; the
        // sapling counts only at the origin cell.
        return state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES)
                || origin && state.is(set.sapling);
    }

    /**
     * Places the leaf mass at vanilla-leaf distances from its logs, growing outward from
     * the wood so nothing decays. Returns the cells carrying real leaves, so a cold tree
     * can dress its conifer needles.
     */
    private static List<BlockPos> placeLeaves(LevelAccessor level, List<BlockPos> leaves, WoodSet set, int flags) {
        Map<BlockPos, Integer> dist = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> set2 = new HashSet<>(leaves);
        // Seeds are leaf cells touching this species' log or wood already in the level, including
        // another tree's.
        for (BlockPos p : leaves) {
            for (Direction d : Direction.values()) {
                BlockState n = level.getBlockState(p.relative(d));
                if (n.is(set.log) || n.is(set.wood)) {
                    dist.put(p, 1);
                    queue.add(p);
                    break;
                }
            }
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int d0 = dist.get(p);
            // Cells at 6 are not expanded, so every distance stays within 1 to 6, below the
            // decaying value 7 of LeavesBlock.DISTANCE.
            if (d0 >= 6) continue;
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                // The search spreads only through this tree's planned leaf cells, never through
                // leaves already in the level.
                if (set2.contains(q) && !dist.containsKey(q)) {
                    dist.put(q, d0 + 1);
                    queue.add(q);
                }
            }
        }
        BlockState leaf = set.leaves.defaultBlockState();
        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos p : leaves) {
            Integer d = dist.get(p);
            if (d == null) continue; // unreachable tip with nothing to hold it
            // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so each leaf gets the distance
            // counted here.
            level.setBlock(p, leaf.setValue(LeavesBlock.DISTANCE, d), flags);
            placed.add(p);
        }
        return placed;
    }

    /** Deterministic hash in [0,1) — crowns are irregular but repeatable for the same seed. */
    static double hash(int x, int y, int z, long seed) {
        long n = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ seed * 2654435761L;
        n &= 0xFFFFFFFFL;
        n = (n ^ (n >>> 13)) * 1274126177L & 0xFFFFFFFFL;
        n = (n ^ (n >>> 16));
        return (n & 0xFFFFL) / 65536.0d;
    }

    private static void put(Map<BlockPos, Piece> blocks, BlockPos p, Part part, Direction.Axis axis) {
        Piece old = blocks.get(p);
        // Logs and wood are never overwritten, so limbs and leaves crossing the trunk leave it
        // intact; wood may replace a planned leaf, but a log cannot replace wood.
        if (old != null && (old.part() == Part.LOG || old.part() == Part.WOOD)) return;
        blocks.put(p, new Piece(part, axis));
    }

    /**
     * Turns every log without a log or wood cell directly above it into upright wood, so
     * no log run ends on a bare log top.
     */
    private static void capLogs(Map<BlockPos, Piece> blocks) {
        // The copied entries are the HashMap's own nodes, so setValue writes into blocks. Wood
        // counts as support just like a log, so the result does not depend on iteration order.
        for (var e : new ArrayList<>(blocks.entrySet())) {
            if (e.getValue().part() != Part.LOG) continue;
            Piece above = blocks.get(e.getKey().above());
            if (above == null || (above.part() != Part.LOG && above.part() != Part.WOOD))
                e.setValue(new Piece(Part.WOOD, Direction.Axis.Y));
        }
    }

    /**
     * Imperial pines in three sizes: a slightly leaning trunk, sometimes stepped sideways
     * near the top, under stacked crown layers that narrow toward the tip.
     */
    private static Map<BlockPos, Piece> conifer(Random rnd, long seed, float size) {
        Map<BlockPos, Piece> blocks = new HashMap<>();
        // Size below 0.45 gives the small form, below 0.75 the middle one, and anything else the
        // large one.
        int form = size < 0.45f ? 0 : size < 0.75f ? 1 : 2;
        int height;
        double rmax;
        // Heights run 6 to 9, 14 to 19, or 24 to 34.
        if (form == 0) { height = 6 + rnd.nextInt(4); rmax = 2.0 + rnd.nextDouble() * 0.3; }
        else if (form == 1) { height = 14 + rnd.nextInt(6); rmax = 3.0 + rnd.nextDouble() * 0.4; }
        else { height = 24 + rnd.nextInt(11); rmax = 3.9 + rnd.nextDouble() * 0.6; }

        double leanA = rnd.nextDouble() * Math.PI * 2;
        // The smallest form leans half as much.
        double lean = (0.1 + rnd.nextDouble() * 0.5) * (form == 0 ? 0.5 : 1.0);
        double wind = rnd.nextDouble() * Math.PI * 2; // direction the crown is pushed from
        // For height 30 this is 3, so y 0 to 2 are 2x2; -1 keeps the other forms single.
        int thick = form == 2 ? (int) (height * 0.1) : -1; // height of the 2x2 base

        /* Some trunks step one block sideways near the top. */
        int kinkY = height - 1 - rnd.nextInt(2);
        int[][] kinks = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int[] kink = kinks[rnd.nextInt(4)];
        boolean kinked = rnd.nextDouble() < 0.4;

        int[][] trunk = new int[height + 1][];
        for (int y = 0; y <= height; y++) {
            double t = y / (double) height;
            // Squaring t keeps the lower trunk straight and bends it near the top. With lean below
            // 0.6 the floor never moves a cell on the positive side, but on the negative side it
            // moves it one block: leanA = pi with lean 0.6 gives floor(-0.6) = -1 at the top.
            int x = (int) Math.floor(Math.cos(leanA) * lean * t * t);
            int z = (int) Math.floor(Math.sin(leanA) * lean * t * t);
            if (kinked && y >= kinkY) { x += kink[0]; z += kink[1]; }
            trunk[y] = new int[]{x, z};
            // Below the thick height the trunk is 2x2.
            int[][] cells = y < thick
                    ? new int[][]{{x, z}, {x + 1, z}, {x, z + 1}, {x + 1, z + 1}}
                    : new int[][]{{x, z}};
            for (int[] c : cells) put(blocks, new BlockPos(c[0], y, c[1]), Part.LOG, Direction.Axis.Y);
            /* Wood at the old column bridges the sideways step. */
            if (kinked && y == kinkY)
                put(blocks, new BlockPos(trunk[y - 1][0], y, trunk[y - 1][1]), Part.WOOD, Direction.Axis.Y);
        }

        /* Crown layers from y0 to just below the top: every other level lower down,
         * every level in the top quarter. */
        int y0 = form == 0 ? 1 : (int) (height * 0.16) + 1;
        double t;
        // The step uses t from the layer just built; the body always assigns t before the update
        // runs.
        for (int ty = y0; ty <= height - 1; ty += t > 0.75 ? 1 : 2) {
            // Math.max guards against a zero span when y0 is the last layer.
            t = (ty - y0) / (double) Math.max(1, height - 1 - y0);
            // Radius shrinks from rmax + 0.8 at the lowest layer to 0.8 at the top; with rmax 3.0
            // the lowest layer reaches 3.8.
            double r = rmax * Math.pow(1 - t, 0.9) + 0.8;
            int[] c = trunk[ty];
            /* The layer centre is shifted against the wind direction. */
            double ox = -Math.cos(wind) * r * 0.1;
            double oz = -Math.sin(wind) * r * 0.1;
            double drop = Math.min(1.6, r * 0.4); // how far the layer's edge sags
            int reach = (int) Math.ceil(r) + 1;
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                int x = c[0] + dx, z = c[1] + dz;
                double ddx = dx - ox, ddz = dz - oz;
                double d = Math.hypot(ddx, ddz);
                double h = hash(x, ty, z, seed);
                // The hash shaves up to half a block off the radius, giving a ragged rim.
                if (d > r - 0.5 * h) continue;
                // Sag grows as distance to the power 1.5. With r 4 the drop is 1.6, so the rim
                // sits round(1.6) = 2 below the layer. The clamp at 0 keeps leaves from going
                // below the base.
                int yy = Math.max(0, ty - (int) Math.round(drop * Math.pow(d / r, 1.5)));
                put(blocks, new BlockPos(x, yy, z), Part.LEAF, Direction.Axis.Y);
                if (d < r - 1.0) put(blocks, new BlockPos(x, yy + 1, z), Part.LEAF, Direction.Axis.Y);
                // Near the axis, leaves fill a column from the layer to two above it, wrapping the
                // trunk; put keeps the logs.
                if (d < 1.6) for (int yc = yy; yc < ty + 3; yc++)
                    put(blocks, new BlockPos(x, yc, z), Part.LEAF, Direction.Axis.Y);
            }
        }

        int[] top = trunk[height];
        for (int[] o : new int[][]{{0, 1, 0}, {0, 2, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}})
            put(blocks, new BlockPos(top[0] + o[0], height + o[1], top[1] + o[2]), Part.LEAF, Direction.Axis.Y);

        capLogs(blocks);
        return blocks;
    }

    /**
     * Gravewood and Bleachthorn — crooked hardwoods under sparse crowns, with root flares
     * on the larger forms and limbs walking out in bent segments.
     */
    private static Map<BlockPos, Piece> crooked(Random rnd, long seed, float size, Kind kind) {
        Map<BlockPos, Piece> blocks = new HashMap<>();
        int form = size < 0.45f ? 0 : size < 0.75f ? 1 : 2;
        boolean bleach = kind == Kind.BLEACHTHORN;
        // Heights run 4 to 6, 7 to 9, or 10 to 13. Form 1's thick height is at least 2 (height 7
        // gives 2), so every flared form has a 2x2 base.
        int height = form == 0 ? 4 + rnd.nextInt(3) : form == 1 ? 7 + rnd.nextInt(3) : 10 + rnd.nextInt(4);
        int thick = form == 2 ? (int) (height * (bleach ? 0.6 : 0.5)) : form == 1 ? (int) (height * 0.35) : -1;
        double twistA = rnd.nextDouble() * Math.PI * 2;
        double twist = 0.6 + rnd.nextDouble() * 0.9; // crook amplitude
        double leanA = rnd.nextDouble() * Math.PI * 2;
        double lean = (0.5 + rnd.nextDouble() * 1.2) * (form == 0 ? 0.5 : 1.0);

        int[][] trunk = new int[height + 1][];
        int lx = 0, lz = 0;
        for (int y = 0; y <= height; y++) {
            double t = y / (double) height;
            // A linear lean plus a crook whose phase turns 4 radians from bottom to top. Both are
            // scaled by t, so the base stays at the origin.
            double cx = Math.cos(leanA) * lean * t + Math.cos(twistA + t * 4) * twist * t;
            double cz = Math.sin(leanA) * lean * t + Math.sin(twistA + t * 4) * twist * t;
            int x = (int) Math.floor(cx), z = (int) Math.floor(cz);
            if (y > 0 && Math.abs(x - lx) + Math.abs(z - lz) > 1)
                put(blocks, new BlockPos(x, y - 1, lz), Part.WOOD, Direction.Axis.Y); // bridge a diagonal step
            trunk[y] = new int[]{x, z};
            lx = x;
            lz = z;
            int[][] cells = y < thick
                    ? new int[][]{{x, z}, {x + 1, z}, {x, z + 1}, {x + 1, z + 1}}
                    : new int[][]{{x, z}};
            for (int[] c : cells) put(blocks, new BlockPos(c[0], y, c[1]), Part.LOG, Direction.Axis.Y);
            // The largest form widens the lower half of its thick base further.
            if (form == 2 && y < thick / 2)
                for (int[] c : new int[][]{{x - 1, z}, {x + 2, z + 1}, {x, z - 1}, {x + 1, z + 2}})
                    put(blocks, new BlockPos(c[0], y, c[1]), Part.LOG, Direction.Axis.Y);
        }

        /* Past the smallest form the trunk flares into roots radiating along and
         * between the axes. */
        if (form > 0) {
        List<int[]> dirs = new ArrayList<>(List.of(
                new int[]{1, 0}, new int[]{-1, 0}, new int[]{0, 1}, new int[]{0, -1},
                new int[]{1, 1}, new int[]{-1, 1}, new int[]{1, -1}, new int[]{-1, -1}));
        Collections.shuffle(dirs, rnd);
        // Form 2 gets 4 or 5 roots and form 1 gets 2 or 3, each along a different shuffled
        // direction.
        int roots = (form == 2 ? 4 : 2) + rnd.nextInt(2);
        for (int r = 0; r < roots; r++) {
            int dx = dirs.get(r)[0], dz = dirs.get(r)[1];
            int ln = (form == 2 ? 3 : 2) + rnd.nextInt(2);
            // Diagonal roots take X, because ties favour X.
            Direction.Axis axis = Math.abs(dx) >= Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z;
            // A widened base starts its roots from the widened trunk's edge.
            double sx = (thick > 0 ? 0.5 : 0) + dx * (thick > 0 ? 1.5 : 1.0);
            double sz = (thick > 0 ? 0.5 : 0) + dz * (thick > 0 ? 1.5 : 1.0);
            for (int i = 0; i <= ln; i++) {
                int x = (int) Math.floor(sx + dx * i);
                int z = (int) Math.floor(sz + dz * i);
                /* Roots rise toward the trunk; the largest Bleachthorn's rise one
                 * block higher. */
                int y = i == 0
                        ? (bleach && form == 2 ? 2 : 1)
                        : i < ln ? (bleach && form == 2 && i == 1 ? 1 : 0) : 0;
                put(blocks, new BlockPos(x, y, z), Part.WOOD, axis);
                // Upright wood under a raised root cell.
                if (y > 0) put(blocks, new BlockPos(x, y - 1, z), Part.WOOD, Direction.Axis.Y);
            }
        }
        }

        // Sparse crown tufts on bare angular limbs.
        List<double[]> tufts = new ArrayList<>();
        int limbs = (form == 0 ? 2 : form == 1 ? 3 : 4) + rnd.nextInt(3);
        double a0 = rnd.nextDouble() * Math.PI * 2;
        for (int i = 0; i < limbs; i++) {
            // Limbs spread evenly around the trunk, each jittered by up to 0.4 radians.
            double az = a0 + i * Math.PI * 2 / limbs + (rnd.nextDouble() - 0.5) * 0.8;
            // Limbs start between 45% and 95% of the height; Math.min keeps the index in range.
            int sy = (int) (height * (0.45 + 0.5 * rnd.nextDouble()));
            int[] c = trunk[Math.min(height, sy)];
            double[] p = {c[0] + 0.5, sy + 0.5, c[1] + 0.5};
            double el = Math.toRadians(20 + rnd.nextDouble() * 35);
            /* Each limb is walked out in segments, turning and tilting at every joint. */
            int segs = (form == 0 ? 2 : 3) + rnd.nextInt(2);
            for (int s = 0; s < segs; s++) {
                double ln = (form == 0 ? 1.5 : 2.0) + rnd.nextDouble() * (form == 2 ? 2.5 : 1.5);
                double[] q = {
                    p[0] + Math.cos(az) * Math.cos(el) * ln,
                    p[1] + Math.sin(el) * ln,
                    p[2] + Math.sin(az) * Math.cos(el) * ln};
                line(blocks, p, q);
                /* On the largest form the first segment is doubled one block higher. */
                if (s == 0 && form == 2)
                    line(blocks, new double[]{p[0], p[1] + 1.0, p[2]}, new double[]{q[0], q[1] + 1.0, q[2]});
                if (rnd.nextDouble() < 0.7) { // a twig darting off the bend
                    double taz = az + (rnd.nextBoolean() ? 1.0 : -1.0);
                    double tl = 1.0 + rnd.nextDouble() * 1.5;
                    double[] tw = {q[0] + Math.cos(taz) * tl, q[1] + tl * 0.6, q[2] + Math.sin(taz) * tl};
                    line(blocks, q, tw);
                    // Bleachthorn keeps about half its twig tips as tufts.
                    if (!bleach || rnd.nextDouble() < 0.5) tufts.add(tw);
                }
                p = q;
                az += (rnd.nextDouble() - 0.5) * 1.3;
                // Elevation is clamped to -10 to 70 degrees, and the -0.4 centre gives each joint
                // a slight upward drift on average.
                el = Math.max(Math.toRadians(-10), Math.min(Math.toRadians(70), el + (rnd.nextDouble() - 0.4) * 0.8));
            }
            tufts.add(p);
        }

        double rad = bleach ? 1.8 : 2.2; // Bleachthorn's tufts are smaller and sparser
        double holes = bleach ? 0.3 : 0.18;
        for (double[] t : tufts) {
            double rx = rad + rnd.nextDouble() * 0.5;
            double ry = rx * 0.6;
            for (int x = (int) Math.floor(t[0] - rx - 1); x <= Math.ceil(t[0] + rx); x++)
            for (int y = (int) Math.floor(t[1] - ry - 1); y <= Math.ceil(t[1] + ry + 1); y++)
            for (int z = (int) Math.floor(t[2] - rx - 1); z <= Math.ceil(t[2] + rx); z++) {
                // The ellipsoid centre sits 0.4 above the tuft point, and ry is 0.6 of rx, so each
                // tuft is flattened.
                double dx = x + 0.5 - t[0], dy = y + 0.5 - t[1] - 0.4, dz = z + 0.5 - t[2];
                double d = (dx / rx) * (dx / rx) + (dy / ry) * (dy / ry) + (dz / rx) * (dz / rx);
                double h = hash(x, y, z, seed);
                // The hash roughens the rim by up to 0.3 of the normalized radius. Holes are cut
                // only outside the core, where d is above 0.35.
                if (d > 1.0 - 0.3 * h) continue;
                if (d > 0.35 && h < holes) continue;
                // The two lowest layers never get leaves.
                if (y < 2) continue;
                // putIfAbsent keeps limb wood and earlier tufts in place.
                blocks.putIfAbsent(new BlockPos(x, y, z), new Piece(Part.LEAF, Direction.Axis.Y));
            }
        }
        capLogs(blocks);
        return blocks;
    }

    /**
     * Field elm, linden and lowland ash — a short, slightly leaning trunk with several
     * limbs reaching out, each carrying a leaf cluster at its end and a smaller one at its
     * middle, under a rounded summit clump.
     */
    private static Map<BlockPos, Piece> broad(Random rnd, long seed, float size, Kind kind) {
        Map<BlockPos, Piece> blocks = new HashMap<>();
        int form = size < 0.45f ? 0 : size < 0.75f ? 1 : 2;
        int[] heights;
        double from, rx, ry, holes, topR;
        int limbs;
        double elLo, elHi, len;
        switch (kind) {
            case FIELD_ELM -> {
                heights = new int[]{5, 9, 14};
                from = 0.4; limbs = 4; elLo = 55; elHi = 72; len = 0.45; rx = 2.7; ry = 2.0;
                holes = 0.08; topR = 0.22;
            }
            case LINDEN -> {
                heights = new int[]{5, 8, 12};
                from = 0.3; limbs = 6; elLo = 25; elHi = 50; len = 0.42; rx = 3.0; ry = 2.4;
                holes = 0.06; topR = 0.4;
            }
            // Only broadleaf kinds reach this method, so the default branch is LOWLAND_ASH.
            default -> {
                heights = new int[]{6, 12, 18};
                from = 0.5; limbs = 5; elLo = 35; elHi = 60; len = 0.3; rx = 2.2; ry = 1.5;
                holes = 0.2; topR = 0.18;
            }
        }
        int height = heights[form] + rnd.nextInt(form == 2 ? 4 : 3);
        // Smaller forms scale down the lean and the leaf clusters.
        double scale = form == 0 ? 0.6 : form == 1 ? 0.8 : 1.0;
        int thick = form == 2 ? (int) (height * 0.3) : -1;
        double leanA = rnd.nextDouble() * Math.PI * 2;
        double lean = (0.2 + rnd.nextDouble() * 0.8) * scale;

        // The trunk, 2x2 at the base on the largest form.
        int[][] trunk = new int[height + 1][];
        for (int y = 0; y <= height; y++) {
            double t = y / (double) height;
            int x = (int) Math.floor(Math.cos(leanA) * lean * t * t);
            int z = (int) Math.floor(Math.sin(leanA) * lean * t * t);
            trunk[y] = new int[]{x, z};
            int[][] cells = y < thick
                    ? new int[][]{{x, z}, {x + 1, z}, {x, z + 1}, {x + 1, z + 1}}
                    : new int[][]{{x, z}};
            for (int[] c : cells) put(blocks, new BlockPos(c[0], y, c[1]), Part.LOG, Direction.Axis.Y);
        }

        List<double[]> clusters = new ArrayList<>(); // x,y,z,rx,ry
        // Form 0 drops two limbs; the loop still grows at least two.
        int n = limbs + rnd.nextInt(3) - (form == 0 ? 2 : 0);
        double a0 = rnd.nextDouble() * Math.PI * 2;
        for (int i = 0; i < Math.max(2, n); i++) {
            double az = a0 + i * Math.PI * 2 / Math.max(2, n) + (rnd.nextDouble() - 0.5) * 0.7;
            // Limb starts spread evenly from from to 0.85 of the height. A field elm of height 6
            // with 2 limbs starts them at y 2 and 5.
            int sy = (int) (height * (from + (0.85 - from) * (i / (double) Math.max(1, n - 1))));
            int[] c = trunk[Math.min(height, sy)];
            double el = Math.toRadians(elLo + rnd.nextDouble() * (elHi - elLo));
            // Limb length is 0.8 to 1.2 times height times len.
            double ln = height * len * (0.8 + rnd.nextDouble() * 0.4);
            double[] s0 = {c[0] + 0.5, sy + 0.5, c[1] + 0.5};
            double[] e = {
                s0[0] + Math.cos(az) * Math.cos(el) * ln,
                s0[1] + Math.sin(el) * ln,
                s0[2] + Math.sin(az) * Math.cos(el) * ln};
            line(blocks, s0, e);
            clusters.add(new double[]{e[0], e[1] + 0.5, e[2],
                (rx + rnd.nextDouble() * 0.6) * scale + 0.4, (ry + rnd.nextDouble() * 0.4) * scale + 0.3});
            // Each limb also carries a smaller clump at its middle.
            double[] mid = {(s0[0] + e[0]) / 2, (s0[1] + e[1]) / 2, (s0[2] + e[2]) / 2};
            clusters.add(new double[]{mid[0], mid[1] + 0.6, mid[2], rx * 0.7 * scale + 0.3, ry * 0.7 * scale + 0.3});
        }
        // A summit clump keeps the crown from being a ring of discrete balls.
        int[] top = trunk[height];
        // Summit radii never drop below 2.3 across and 1.6 up; a linden of height 10 gets 4.5
        // across and 3.2 up.
        clusters.add(new double[]{top[0] + 0.5, height + 0.5, top[1] + 0.5,
            Math.max(1.8, height * topR) + 0.5, Math.max(1.6, height * topR * 0.8)});

        for (double[] c : clusters) {
            double crx = c[3], cry = c[4];
            for (int x = (int) Math.floor(c[0] - crx - 1); x <= Math.ceil(c[0] + crx); x++)
            for (int y = (int) Math.floor(c[1] - cry - 1); y <= Math.ceil(c[1] + cry); y++)
            for (int z = (int) Math.floor(c[2] - crx - 1); z <= Math.ceil(c[2] + crx); z++) {
                double dx = x + 0.5 - c[0], dy = y + 0.5 - c[1], dz = z + 0.5 - c[2];
                // Cells more than 0.6 of the vertical radius below the centre are cut, flattening
                // the bottom.
                if (dy < -cry * 0.6) continue; // round tops, flattened bottoms
                double d = (dx / crx) * (dx / crx) + (dy / cry) * (dy / cry) + (dz / crx) * (dz / crx);
                double h = hash(x, y, z, seed);
                if (d > 1.0 - 0.3 * h) continue;
                // Holes are cut only where d is above 0.5, leaving the core solid.
                if (d > 0.5 && h < holes) continue;
                if (y < 2) continue;
                blocks.putIfAbsent(new BlockPos(x, y, z), new Piece(Part.LEAF, Direction.Axis.Y));
            }
        }
        capLogs(blocks);
        return blocks;
    }

    /** Rasterizes a straight run of wood cells from start to end, filling diagonal steps. */
    private static void line(Map<BlockPos, Piece> blocks, double[] start, double[] end) {
        double dx = end[0] - start[0], dy = end[1] - start[1], dz = end[2] - start[2];
        // The axis follows the largest component; ties favour X, then Z.
        Direction.Axis axis = Math.abs(dx) >= Math.max(Math.abs(dy), Math.abs(dz))
                ? Direction.Axis.X
                : Math.abs(dz) >= Math.abs(dy) ? Direction.Axis.Z : Direction.Axis.Y;
        // This gives at least two samples per block of the longest extent, so no cell along it is
        // skipped; dx 3 gives n 7.
        int n = (int) (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) * 2) + 1;
        BlockPos last = null;
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            BlockPos p = new BlockPos(
                    (int) Math.floor(start[0] + dx * t),
                    (int) Math.floor(start[1] + dy * t),
                    (int) Math.floor(start[2] + dz * t));
            // A jump of more than one cell is bridged with one cell, moving x first if x changed
            // and z otherwise, so cells touch face to face whenever only two coordinates change.
            if (last != null && p.distManhattan(last) > 1) {
                BlockPos q = p.getX() != last.getX() ? new BlockPos(p.getX(), last.getY(), last.getZ())
                        : new BlockPos(last.getX(), last.getY(), p.getZ());
                put(blocks, q, Part.WOOD, axis);
            }
            put(blocks, p, Part.WOOD, axis);
            last = p;
        }
    }
}
