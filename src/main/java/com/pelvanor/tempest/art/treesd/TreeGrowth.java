/*
 * Checks a TreePlan against the world and writes it as blocks at offsets from origin, changing the
 * plan's map along the way. place first checks every piece: wood in the lowest two rows and other
 * pieces in the lowest four are skipped where the ground predicate matches. Any blocked log below
 * row 6 aborts, and so do more than a sixth of the pieces being blocked. It then sinks base-row
 * wood into open space below, sets log and wood blocks, gives leaves distances with a
 * breadth-first search, and hangs strands from the top down.
 */
package com.pelvanor.tempest.art.treesd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

final class TreeGrowth {

    private TreeGrowth() {
    }

    /**
     * The abort checks all run before any setBlock, so a false return leaves the world untouched.
     */
    static boolean place(LevelAccessor level, BlockPos origin, TreePlan plan, TreesD.Wood wood,
                         Predicate<BlockState> ground) {
        Map<BlockPos, TreePlan.Piece> blocks = plan.blocks;
        int blocked = 0;
        for (Map.Entry<BlockPos, TreePlan.Piece> e : blocks.entrySet()) {
            BlockState at = level.getBlockState(origin.offset(e.getKey()));
            TreePlan.Kind kind = e.getValue().kind();
            // Low trunk and root pieces that land in ground are left as ground, neither placed nor
            // counted as blocked.
            if (e.getKey().getY() <= 1 && (kind == TreePlan.Kind.LOG || kind == TreePlan.Kind.WOOD)
                    && ground.test(at)) {
                continue;
            }
            if (e.getKey().getY() <= 3 && kind != TreePlan.Kind.LOG && kind != TreePlan.Kind.WOOD
                    && ground.test(at)) {
                continue;
            }
            // Only the base position counts this wood's sapling as free, so the sapling there can
            // be replaced.
            if (!free(at, e.getKey().equals(BlockPos.ZERO), wood)) {
                if (kind == TreePlan.Kind.LOG && e.getKey().getY() < 6) {
                    return false;
                }
                blocked++;
            }
        }
        // Integer division: a plan of 100 pieces allows 16 blocked pieces, not 17.
        if (blocked > blocks.size() / 6) {
            return false;
        }

        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

        // This iterates over a copy because the loop adds and removes map entries.
        for (Map.Entry<BlockPos, TreePlan.Piece> e : new ArrayList<>(blocks.entrySet())) {
            BlockPos p = e.getKey();
            TreePlan.Piece piece = e.getValue();
            if (p.getY() != 0 || (piece.kind() != TreePlan.Kind.LOG && piece.kind() != TreePlan.Kind.WOOD)) {
                continue;
            }
            // Logs and upright wood are thick and are always kept. Horizontal root wood is removed
            // if it cannot reach solid ground.
            boolean thick = piece.kind() == TreePlan.Kind.LOG || piece.axis() == Direction.Axis.Y;
            int dig = 0;

            // Counts open blocks below the piece, up to four; grounded is then true only if the
            // block under them is not free.
            while (dig < 4 && free(level.getBlockState(origin.offset(p).below(dig + 1)), false, wood)) {
                dig++;
            }
            boolean grounded = !free(level.getBlockState(origin.offset(p).below(dig + 1)), false, wood);
            if (!grounded && !thick) {
                blocks.remove(p);
                continue;
            }
            for (int d = 1; d <= dig; d++) {
                // Fills the gap with upright wood that keeps the piece's glow flag, so the tree
                // reaches down to the ground.
                blocks.put(p.below(d), new TreePlan.Piece(TreePlan.Kind.WOOD, Direction.Axis.Y, piece.flag()));
            }
        }

        List<BlockPos> leaves = new ArrayList<>();
        List<BlockPos> strands = new ArrayList<>();
        for (Map.Entry<BlockPos, TreePlan.Piece> e : blocks.entrySet()) {
            TreePlan.Piece piece = e.getValue();
            BlockPos at = origin.offset(e.getKey());
            // Occupied positions are skipped, so the blocked pieces that were allowed keep their
            // current blocks.
            if (!free(level.getBlockState(at), e.getKey().equals(BlockPos.ZERO), wood)) {
                continue;
            }
            switch (piece.kind()) {
                case LOG -> level.setBlock(at, wood.log().defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS, piece.axis())
                        .setValue(VeinedLogBlock.GLOWING, piece.flag()), flags);
                case WOOD -> level.setBlock(at, wood.wood().defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS, piece.axis())
                        .setValue(VeinedLogBlock.GLOWING, piece.flag()), flags);
                // Leaves wait until all wood is set, because their distances depend on
                // neighbouring log and wood blocks.
                case LEAF -> leaves.add(at);
                case STRAND -> strands.add(at);
            }
        }

        placeLeaves(level, leaves, wood, flags);
        if (wood.strands() != null && !strands.isEmpty()) {
            // Sorting from the highest first means the block above each strand is handled before
            // it.
            strands.sort(Comparator.comparingInt((BlockPos p) -> p.getY()).reversed());
            Set<BlockPos> placed = new HashSet<>();
            for (BlockPos p : strands) {
                BlockState above = level.getBlockState(p.above());
                // A strand needs this wood's leaves or a strand just placed above it, and air
                // where it goes.
                if ((!above.is(wood.leaves()) && !placed.contains(p.above()))
                        || !level.getBlockState(p).isAir()) {
                    continue;
                }
                // TIP comes from the block's position, not from the piece's flag. Each new block
                // is a tip, and the block above it then loses TIP.
                level.setBlock(p, wood.strands().defaultBlockState().setValue(StrandsBlock.TIP, true), flags);
                if (placed.contains(p.above())) {
                    level.setBlock(p.above(), wood.strands().defaultBlockState()
                            .setValue(StrandsBlock.TIP, false), flags);
                }
                placed.add(p);
            }
        }
        return true;
    }

    /**
     * Air, replaceable blocks and any leaves count as free; the sapling counts only when origin is
     * true.
     */
    static boolean free(BlockState state, boolean origin, TreesD.Wood wood) {
        return state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES)
                || origin && state.is(wood.sapling());
    }

    /**
     * Breadth-first search over the planned leaves only. Leaves touching this wood's log or wood
     * start at distance 1, and each step adds 1, so a leaf three steps from such a leaf gets 4.
     */
    private static void placeLeaves(LevelAccessor level, List<BlockPos> leaves, TreesD.Wood wood, int flags) {
        Map<BlockPos, Integer> dist = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> set = new HashSet<>(leaves);
        for (BlockPos p : leaves) {
            for (Direction d : Direction.values()) {
                BlockState n = level.getBlockState(p.relative(d));
                if (n.is(wood.log()) || n.is(wood.wood())) {
                    dist.put(p, 1);
                    queue.add(p);
                    break;
                }
            }
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int d = dist.get(p);
            // Spreading stops at 7, so the search never hands out a distance above 7.
            if (d >= 7) {
                continue;
            }
            for (Direction dir : Direction.values()) {
                BlockPos n = p.relative(dir);
                if (set.contains(n) && !dist.containsKey(n)) {
                    dist.put(n, d + 1);
                    queue.add(n);
                }
            }
        }
        BlockState leaf = wood.leaves().defaultBlockState();
        for (BlockPos p : leaves) {
            Integer d = dist.get(p);
            // Leaves that are not joined to wood within distance 6 are never placed.
            if (d != null && d < 7) {
                level.setBlock(p, leaf.setValue(LeavesBlock.DISTANCE, d), flags);
            }
        }
    }
}
