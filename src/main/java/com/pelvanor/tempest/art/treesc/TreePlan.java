package com.pelvanor.tempest.art.treesc;

import com.pelvanor.tempest.art.HangingMossBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a tree as pieces relative to its origin, then places them into the world.
 */
public final class TreePlan {

    /** What a planted cell is made of; the block is chosen at placement time from the species' blocks. */
    public enum Kind { LOG, WOOD, LEAF, STRAND, FRUIT }

    /** Per-position piece. {@code axis} and {@code facing} drive woods and fruit. */
    public record Piece(Kind kind, Direction.Axis axis, Direction facing) {}

    /** The blocks a species is built from. */
    public record Blocks(Block log, Block wood, Block leaves, Block sapling, Block strands, Block fruit) {}

    /** Pieces keyed by position relative to the origin. */
    public final Map<BlockPos, Piece> pieces = new HashMap<>();

    /** Places a piece with axis Y, facing north. */
    public void put(int x, int y, int z, Kind kind) {
        // Shorthand for a vertical piece. The facing only matters for fruit, and NORTH is the
        // default.
        put(new BlockPos(x, y, z), kind, Direction.Axis.Y, Direction.NORTH);
    }

    /** Logs and wood are never overwritten, and strands or fruit never replace leaves. */
    public void put(BlockPos pos, Kind kind, Direction.Axis axis, Direction facing) {
        // The first log or wood at a cell wins. Leaves replace strands and fruit, but strands and
        // fruit never replace leaves. Anything else is overwritten by the later call.
        Piece prior = pieces.get(pos);
        if (prior != null) {
            if (prior.kind() == Kind.LOG || prior.kind() == Kind.WOOD) return;
            if ((kind == Kind.STRAND || kind == Kind.FRUIT) && prior.kind() == Kind.LEAF) return;
        }
        pieces.put(pos, new Piece(kind, axis, facing));
    }

    public boolean has(int x, int y, int z) { return pieces.containsKey(new BlockPos(x, y, z)); }

    /**
     * A line of wood from one point to another, sampled at half-block steps, with diagonal steps
     * bridged so the blocks stay connected.
     *
     * @return the cell it ends on
     */
    public int[] line(double x0, double y0, double z0, double x1, double y1, double z1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        // Twice the longest axis span gives half-block samples. For example, (0,0,0) to (3,1,0)
        // gives len 6, so there are 6 steps of u = 1/6.
        double len = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) * 2.0;
        // At least one step, so a zero-length line still plants its start cell and u never divides
        // by zero.
        int steps = Math.max(1, (int) Math.ceil(len));
        // The dominant direction sets the axis of every block on the line. Ties go to Y, then X.
        Direction.Axis ax = Math.abs(dy) >= Math.max(Math.abs(dx), Math.abs(dz))
                ? Direction.Axis.Y
                : (Math.abs(dx) >= Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z);

        int[] last = null;
        for (int i = 0; i <= steps; i++) {
            double u = (double) i / steps;
            // Floor, not truncation, so -0.5 lands in cell -1 rather than 0.
            int cx = (int) Math.floor(x0 + dx * u);
            int cy = (int) Math.floor(y0 + dy * u);
            int cz = (int) Math.floor(z0 + dz * u);
            if (last != null) {
                // Bridge any jump of more than one block so the line stays connected.
                int gap = Math.abs(cx - last[0]) + Math.abs(cy - last[1]) + Math.abs(cz - last[2]);
                // With half-block steps each coordinate moves at most one cell. The bridge steps x
                // first, then y, leaving z to the cell itself, so every cell shares a face with
                // the one before.
                if (gap > 1) {
                    put(new BlockPos(cx, last[1], last[2]), Kind.WOOD, ax, Direction.NORTH);
                    if (cz != last[2] && cy != last[1]) put(new BlockPos(cx, cy, last[2]), Kind.WOOD, ax, Direction.NORTH);
                }
            }
            put(new BlockPos(cx, cy, cz), Kind.WOOD, ax, Direction.NORTH);
            last = new int[]{ cx, cy, cz };
        }
        // Never null, because steps is at least 1.
        return last;
    }

    /** Turns every log with no log or wood above it into wood, then returns the pieces. */
    public Map<BlockPos, Piece> finish() {
        // The list holds the map's own entries, so setValue below writes through to the map. Only
        // values change, never keys.
        List<Map.Entry<BlockPos, Piece>> snapshot = new ArrayList<>(pieces.entrySet());
        for (Map.Entry<BlockPos, Piece> e : snapshot) {
            if (e.getValue().kind() != Kind.LOG) continue;
            BlockPos p = e.getKey();
            Piece above = pieces.get(p.above());
            // A log turned into wood still counts as wood for the log beneath it. So only the top
            // of each log column changes, whatever the iteration order.
            if (above != null && (above.kind() == Kind.LOG || above.kind() == Kind.WOOD)) continue;
            e.setValue(new Piece(Kind.WOOD, Direction.Axis.Y, Direction.NORTH));
        }
        return pieces;
    }

    /**
     * Thresholds 0.45 and 0.75. For example, 0.5 gives 1 and 0.75 gives 2.
     */
    public static int form(float size) { return size < 0.45F ? 0 : size < 0.75F ? 1 : 2; }

    /** A deterministic value in [0, 1) from a position and a seed. */
    public static double hash(int x, int y, int z, long seed) {
        // The long multiplications may overflow and wrap; only the low 32 bits are kept.
        long n = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ seed * 2654435761L;
        n &= 0xffffffffL;
        n = (n ^ n >>> 13) * 1274126177L & 0xffffffffL;
        // The low 16 bits over 65536 give one of 65536 steps. The largest is 65535/65536, never 1.
        return ((n ^ n >>> 16) & 0xffffL) / 65536.0;
    }

    // ---- commit ----

    /**
     * Places the pieces at {@code at}. Returns false, placing nothing, if a log is blocked or more than a
     * sixth of the pieces are.
     */
    public static boolean grow(
            LevelAccessor level, BlockPos at,
            Map<BlockPos, Piece> pieces,
            Blocks bk,
            java.util.function.Predicate<BlockState> suitableSoil,
            int rootDig, RandomSource random) {

        // Count pieces whose cell is taken. Low pieces sitting in suitable ground don't count.
        int overhang = 0;
        // Nothing is placed until this whole check passes.
        for (Map.Entry<BlockPos, Piece> e : pieces.entrySet()) {
            BlockPos p = at.offset(e.getKey());
            BlockState here = level.getBlockState(p);
            Kind k = e.getValue().kind();
            if (e.getKey().getY() <= 1 && (k == Kind.LOG || k == Kind.WOOD)
                    && suitableSoil.test(here)) continue;
            if (e.getKey().getY() <= 3 && k != Kind.LOG && k != Kind.WOOD
                    && suitableSoil.test(here)) continue;
            // The sapling only counts as free at the origin cell.
            if (isFree(here, e.getKey().equals(BlockPos.ZERO), bk)) continue;
            // A single blocked log rejects the tree outright.
            if (k == Kind.LOG) return false; // a log can't go into an obstruction
            overhang++;
        }
        // Integer division: 20 pieces allow 3 blocked ones, and fewer than 6 pieces allow none.
        if (overhang > pieces.size() / 6) return false;

        // 2 | 16: send changes to clients and skip neighbour shape updates. No neighbour block
        // updates are sent.
        final int flags = 18;

        // Extend the base pieces down to the ground; a non-trunk base piece that can't reach it is dropped.
        for (Map.Entry<BlockPos, Piece> e : new ArrayList<>(pieces.entrySet())) {
            BlockPos p = e.getKey();
            Piece piece = e.getValue();
            // Only pieces at the origin's own level get extended.
            if (p.getY() != 0) continue;
            if (piece.kind() != Kind.LOG && piece.kind() != Kind.WOOD) continue;
            // Every log counts as trunk, and so does wood in the origin column.
            boolean isTrunk = piece.kind() == Kind.LOG || (p.getX() == 0 && p.getZ() == 0);
            int depth = 0;
            while (depth < rootDig && isFree(level.getBlockState(at.offset(p).below(depth + 1)), false, bk)) depth++;
            BlockState under = level.getBlockState(at.offset(p).below(depth + 1));
            boolean meetsGround = !isFree(under, false, bk);
            // Trunk pieces are kept, and extended, even when no ground is found within rootDig.
            if (!meetsGround && !isTrunk) { pieces.remove(p); continue; }
            // The new pieces sit below y = 0. They are not revisited, since the loop runs over the
            // copy.
            for (int d = 1; d <= depth; d++) pieces.put(p.below(d), new Piece(Kind.WOOD, Direction.Axis.Y, Direction.NORTH));
        }

        // Logs and wood first, so leaves can take their distance from them.
        BlockState logState = bk.log().defaultBlockState();
        BlockState woodState = bk.wood().defaultBlockState();

        List<BlockPos> leaves = new ArrayList<>();
        List<Map.Entry<BlockPos, Piece>> strand = new ArrayList<>();

        for (Map.Entry<BlockPos, Piece> e : pieces.entrySet()) {
            Piece piece = e.getValue();
            BlockPos p = at.offset(e.getKey());
            // Cells that became or stayed occupied are skipped silently. Up to a sixth of them
            // were accepted above.
            if (!isFree(level.getBlockState(p), e.getKey().equals(BlockPos.ZERO), bk)) continue;

            switch (piece.kind()) {
                // The log and wood blocks must have the AXIS property, or setValue throws.
                case LOG -> level.setBlock(p, logState.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                case WOOD -> level.setBlock(p, woodState.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                case LEAF -> leaves.add(p);
                default -> strand.add(e);
            }
        }

        // Leaves take their distance from any wood they touch, then spread it outward through the canopy.
        placeLeaves(level, leaves, bk, flags);

        // Highest first, so a strand above is already placed when the one below checks its
        // support.
        strand.sort((a, b) -> Integer.compare(b.getKey().getY(), a.getKey().getY()));
        for (Map.Entry<BlockPos, Piece> e : strand) {
            BlockPos p = at.offset(e.getKey());
            // Strands and fruit only go into air, never into replaceable blocks.
            if (!level.getBlockState(p).isAir()) continue;
            Piece piece = e.getValue();

            if (piece.kind() == Kind.STRAND && bk.strands() != null) {
                // Strands must hang from leaves or from other strands.
                BlockState above = level.getBlockState(p.above());
                if (above.is(bk.leaves()) || above.is(bk.strands())) {
                    // The strands block must be a HangingMossBlock, or this cast fails.
                    HangingMossBlock moss = (HangingMossBlock) bk.strands();
                    level.setBlock(p, moss.segment(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()), flags);
                    if (above.is(bk.strands())) {
                        // The strand above is set again, given the block just placed under it.
                        level.setBlock(p.above(), moss.segment(level.getBlockState(p)), flags);
                    }
                }
                continue;
            }

            if (piece.kind() == Kind.FRUIT && bk.fruit() != null) {
                // The fruit block must have FACING and CocoaBlock.AGE. The age is 0 to 2.
                BlockState fruit = bk.fruit().defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, piece.facing())
                        .setValue(CocoaBlock.AGE, random.nextInt(3));
                if (fruit.canSurvive(level, p)) level.setBlock(p, fruit, flags);
            }
        }
        return true;
    }

    /**
     * Breadth-first distance through this tree's own leaves. Leaves touching the species' log or
     * wood start at 1.
     */
    private static void placeLeaves(LevelAccessor level, List<BlockPos> leaves, Blocks bk, int flags) {
        java.util.Map<BlockPos, Integer> dist = new java.util.HashMap<>();
        java.util.ArrayDeque<BlockPos> open = new java.util.ArrayDeque<>();
        java.util.Set<BlockPos> ours = new java.util.HashSet<>(leaves);

        for (BlockPos p : leaves) {
            for (Direction d : Direction.values()) {
                BlockState n = level.getBlockState(p.relative(d));
                // Any such log or wood counts, including blocks that were already in the world.
                if (n.is(bk.log()) || n.is(bk.wood())) {
                    dist.put(p, 1);
                    open.add(p);
                    break;
                }
            }
        }
        while (!open.isEmpty()) {
            BlockPos p = open.poll();
            int dd = dist.get(p);
            // 7 is the decaying value of LeavesBlock.DISTANCE. Leaves more than 6 steps from
            // wood never get a distance and are skipped below.
            if (dd >= 6) continue;
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (ours.contains(n) && !dist.containsKey(n)) {
                    dist.put(n, dd + 1);
                    open.add(n);
                }
            }
        }
        BlockState leaf = bk.leaves().defaultBlockState();
        for (BlockPos p : leaves) {
            Integer d = dist.get(p);
            if (d == null) continue; // leaves not reached from any wood are not placed
            // Only source water makes a leaf waterlogged. This is read before the leaf replaces
            // it.
            boolean wet = level.getFluidState(p).is(net.minecraft.tags.FluidTags.WATER)
                    && level.getFluidState(p).isSource();
            level.setBlock(p, leaf
                    .setValue(LeavesBlock.DISTANCE, d)
                    .setValue(LeavesBlock.WATERLOGGED, wet), flags);
        }
    }

    private static boolean isFree(BlockState state, boolean isRoot, Blocks bk) {
        // Any leaves count as free, not only this species'.
        return state.isAir()
                || state.canBeReplaced()
                || state.is(BlockTags.LEAVES)
                || (isRoot && state.is(bk.sapling()))
                // Existing strands may be grown over.
                || (bk.strands() != null && state.is(bk.strands()));
    }

    public static Random stream(RandomSource source) {
        // Draws one long from the source, so the source advances by exactly one value.
        return new Random(source.nextLong());
    }
}
