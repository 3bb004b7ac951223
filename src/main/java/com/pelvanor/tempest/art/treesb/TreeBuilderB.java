package com.pelvanor.tempest.art.treesb;

import com.pelvanor.tempest.art.ArtSamples;
import com.pelvanor.tempest.art.CaveBlocksMagicule;
import com.pelvanor.tempest.art.HangingMossBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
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
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns a {@link TreeShapesB.Kind} shape into blocks: picks materials, checks there's room, seats
 * the trunk bases, then places in order with the leaf/moss rules applied in bulk.
 */
public final class TreeBuilderB {
    private TreeBuilderB() {}

    /** The material set one species draws from. */
    public record Blocks(Block log, Block wood, Block leaves, Block sapling) {}

    private static Blocks blocks(TreeShapesB.Kind kind) {
        return switch (kind) {
            case JURA -> new Blocks(ArtSamples.JURA_LOG, ArtSamples.JURA_WOOD,
                    ArtSamples.JURA_LEAVES, ArtSamples.JURA_SAPLING);
            case MOSSBARK -> new Blocks(TreesB.MOSSBARK.log, TreesB.MOSSBARK.wood,
                    TreesB.MOSSBARK.leaves, TreesB.MOSSBARK.sapling);
            case CRYSTALLEAF -> new Blocks(TreesB.CRYSTALLEAF.log, TreesB.CRYSTALLEAF.wood,
                    TreesB.CRYSTALLEAF.leaves, TreesB.CRYSTALLEAF.sapling);
        };
    }

    /** Stable hash in [0, 1) of a block position and seed (no shared Random state). */
    public static double hash(int x, int y, int z, long seed) {
        // The coordinates and seed are mixed by large odd multipliers, then cut to 32 bits so the
        // shifts below act on a fixed width.
        long n = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ seed * 2654435761L;
        n &= 0xFFFFFFFFL;
        // The product can exceed 32 bits and is masked again.
        n = (n ^ (n >>> 13)) * 1274126177L & 0xFFFFFFFFL;
        // Sixteen bits over 65536 gives steps of 1/65536, from 0 up to 65535/65536.
        return ((n ^ (n >>> 16)) & 0xFFFFL) / 65536D;
    }

    private static boolean ground(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SUPPORTS_VEGETATION);
    }

    /** Space trees may grow into: air, plants, leaves, or our own moss / sapling. */
    private static boolean free(BlockState s, boolean origin, Blocks set) {
        // Leaves of any kind count as free, so a tree may overwrite foreign leaves. The species
        // sapling is free only at the origin, which lets the trunk replace it.
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES)
                || s.is(ArtSamples.JURA_HANGING_MOSS) || (origin && s.is(set.sapling()));
    }

    /** Grows a rolled tree of {@code kind} at {@code origin}. Deterministic in the source's seed. */
    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source,
                               TreeShapesB.Kind kind, float scale) {
        // The plan draws from its own Random seeded once from the source, so the same source state
        // yields the same tree.
        Random rnd = new Random(source.nextLong());
        long seed = rnd.nextLong();
        // The plan must be mutable: place adds base wood to it and removes ungrounded wood.
        Map<BlockPos, TreeShapesB.Piece> plan = TreeShapesB.plan(kind, rnd, seed, scale);
        return place(level, origin, plan, blocks(kind));
    }

    /** Places a planned tree. Returns false if the site has no room for it. */
    public static boolean place(LevelAccessor level, BlockPos origin,
                                Map<BlockPos, TreeShapesB.Piece> plan, Blocks set) {
        // --- Can this site take the whole tree? ---
        // logs, wood and crystals meeting ground in the lowest two rows are exempt, as is anything
        // at or below the origin row. a blocked log fails at once; other clashes are counted.
        int blocked = 0;
        for (Map.Entry<BlockPos, TreeShapesB.Piece> e : plan.entrySet()) {
            BlockPos rel = e.getKey();
            TreeShapesB.Part part = e.getValue().part();
            BlockState here = level.getBlockState(origin.offset(rel));
            // Log, wood and crystal pieces in the bottom two rows may sit on rock, so the tree can
            // settle into uneven ground.
            if (rel.getY() <= 1 && ((part == TreeShapesB.Part.LOG || part == TreeShapesB.Part.WOOD || part == TreeShapesB.Part.CRYSTAL)
                    && PlantsB.rockyGround(here))) continue;
            if (rel.getY() <= 0) continue;
            if (!free(here, rel.equals(BlockPos.ZERO), set)) {
                if (part == TreeShapesB.Part.LOG) return false;
                blocked++;
            }
        }
        // more than a sixth of the plan blocked: no room.
        if (blocked > plan.size() / 6) return false;

        // --- Seat the bases. ---
        // each lowest log/wood at or below the origin row is traced down through free space, up to
        // four blocks for logs and two for wood, and extended with wood to meet the ground. wood that
        // finds no ground within reach is dropped; a log is extended anyway.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        // The loop iterates over a copy because it adds to and removes from the plan.
        for (Map.Entry<BlockPos, TreeShapesB.Piece> e : new ArrayList<>(plan.entrySet())) {
            BlockPos rel = e.getKey();
            TreeShapesB.Part part = e.getValue().part();
            if (rel.getY() <= 0 && (part == TreeShapesB.Part.LOG || part == TreeShapesB.Part.WOOD)
                    && !plan.containsKey(rel.below())) {
                boolean trunk = part == TreeShapesB.Part.LOG;
                int most = trunk ? 4 : 2, down = 0;
                while (down < most && free(level.getBlockState(origin.offset(rel).below(down + 1)), false, set)) down++;
                boolean grounded = !free(level.getBlockState(origin.offset(rel).below(down + 1)), false, set);
                // Ungrounded wood is dropped. A log still gets its full four blocks of wood below
                // it.
                if (!grounded && !trunk) plan.remove(rel);
                else for (int d = 1; d <= down; d++)
                    plan.put(rel.below(d), new TreeShapesB.Piece(TreeShapesB.Part.WOOD, Direction.Axis.Y, null));
            }
        }

        // --- Place, order matters: skeleton first. ---
        BlockState log = set.log().defaultBlockState(), wood = set.wood().defaultBlockState();
        List<BlockPos> leaves = new ArrayList<>();
        List<BlockPos> moss = new ArrayList<>();
        List<Map.Entry<BlockPos, TreeShapesB.Piece>> crystals = new ArrayList<>();
        // Logs and wood go first so the leaf search can find them. Crystals come last so they can
        // mount on placed wood.
        for (TreeShapesB.Part pass : new TreeShapesB.Part[]{TreeShapesB.Part.LOG, TreeShapesB.Part.WOOD,
                TreeShapesB.Part.LEAF, TreeShapesB.Part.MOSS, TreeShapesB.Part.CRYSTAL}) {
            for (Map.Entry<BlockPos, TreeShapesB.Piece> e : plan.entrySet()) {
                TreeShapesB.Piece piece = e.getValue();
                if (piece.part() != pass) continue;
                BlockPos rel = e.getKey(), p = origin.offset(rel);
                BlockState here = level.getBlockState(p);
                // Only log and wood at or below the origin row may replace dirt or vegetation
                // ground.
                boolean intoGround = rel.getY() <= 0 && ground(here)
                        && (pass == TreeShapesB.Part.LOG || pass == TreeShapesB.Part.WOOD);
                // This checks the live world, so a leaf planned where a log was just placed is
                // skipped.
                if (!free(here, rel.equals(BlockPos.ZERO), set) && !intoGround) continue;
                switch (pass) {
                    case LOG -> level.setBlock(p, log.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                    case WOOD -> level.setBlock(p, wood.setValue(RotatedPillarBlock.AXIS, piece.axis()), flags);
                    // Leaves, moss and crystals are only collected here and placed after all
                    // passes.
                    case LEAF -> leaves.add(p);
                    case MOSS -> moss.add(p);
                    case CRYSTAL -> crystals.add(e);
                }
            }
        }

        // --- Leaves: BFS distance from the skeleton; leaves out of reach are not placed. ---
        placeLeaves(level, leaves, set, flags);
        // --- Moss hangs from the canopy into air, placed top-down. ---
        hangMoss(level, moss, flags);
        // --- Crystal clusters mount last. ---
        for (Map.Entry<BlockPos, TreeShapesB.Piece> e : crystals)
            crystal(level, origin, e.getKey(), e.getValue().facing(), flags);
        return true;
    }

    private static void placeLeaves(LevelAccessor level, List<BlockPos> leaves, Blocks set, int flags) {
        Map<BlockPos, Integer> dist = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> all = new HashSet<>(leaves);
        for (BlockPos p : leaves) {
            for (Direction d : Direction.values()) {
                BlockState n = level.getBlockState(p.relative(d));
                // Distance 1 means touching a log or wood of this species, including logs and wood
                // that were already in the world.
                if (n.is(set.log()) || n.is(set.wood())) { dist.put(p, 1); queue.add(p); break; }
            }
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int d0 = dist.get(p);
            // Spreading stops at 6, since 7 is the decaying DISTANCE value. Leaves farther away get
            // no entry and are not placed.
            if (d0 >= 6) continue;
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                // Only planned leaves carry the distance; leaves already in the world do not.
                if (all.contains(q) && !dist.containsKey(q)) { dist.put(q, d0 + 1); queue.add(q); }
            }
        }
        BlockState leaf = set.leaves().defaultBlockState();
        for (BlockPos p : leaves) {
            Integer d = dist.get(p);
            if (d != null) level.setBlock(p, leaf.setValue(LeavesBlock.DISTANCE, d), flags);
        }
    }

    private static void hangMoss(LevelAccessor level, List<BlockPos> moss, int flags) {
        // top-down, so each piece can hang from the one placed just above it.
        moss.sort((p1, q) -> Integer.compare(q.getY(), p1.getY()));
        // The cast fails unless JURA_HANGING_MOSS is a HangingMossBlock.
        HangingMossBlock block = (HangingMossBlock) ArtSamples.JURA_HANGING_MOSS;
        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos p : moss) {
            // Moss goes only into air, which is stricter than free().
            if (!level.getBlockState(p).isAir()) continue;
            if (!block.defaultBlockState().canSurvive(level, p)) continue;
            level.setBlock(p, block.defaultBlockState(), flags);
            placed.add(p);
        }
        // then each placed piece takes its segment shape from the block below it.
        for (BlockPos p : placed) level.setBlock(p, block.segment(level.getBlockState(p.below())), flags);
    }

    private static void crystal(LevelAccessor level, BlockPos origin, BlockPos rel, Direction facing, int flags) {
        BlockState cluster = CaveBlocksMagicule.MAGICULE_CRYSTAL_CLUSTER.defaultBlockState()
                .setValue(AmethystClusterBlock.FACING, facing);
        if (facing == Direction.UP) {
            // stand the cluster in the first air block with a sturdy floor, from one above the
            // planned spot down to two below it
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos p = origin.offset(rel).above(dy);
                if (level.getBlockState(p).isAir()
                        && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
                    level.setBlock(p, CaveBlocksMagicule.charged(cluster, level, p), flags);
                    break;
                }
            }
        } else {
            BlockPos p = origin.offset(rel), back = p.relative(facing.getOpposite());
            // A sideways cluster is tried only at its planned spot, and the block behind it must
            // be sturdy on the face it points from.
            if (level.getBlockState(p).isAir() && level.getBlockState(back).isFaceSturdy(level, back, facing))
                level.setBlock(p, CaveBlocksMagicule.charged(cluster, level, p), flags);
        }
    }
}
