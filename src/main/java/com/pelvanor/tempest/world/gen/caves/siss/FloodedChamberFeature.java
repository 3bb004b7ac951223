package com.pelvanor.tempest.world.gen.caves.siss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksMagicule;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicIntegerArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * A flooded cave pocket, found by a flood fill from the seed.
 *
 * <p>The seed first walks a few steps downhill, then a breadth first fill over open cells collects
 * the pocket up to a randomly chosen water line. If the fill reaches the area around the chunk's
 * edge, grows too large or meets a fluid other than water, the water line is lowered and the fill
 * retried.
 *
 * <p>The pocket is then filled with water, its bed turned to mud, plants set by depth and the
 * surrounding stone dressed as limestone. Outcomes are counted and can be read with {@link #stats()}.
 */
public record FloodedChamberFeature(int maxDepth, int maxCells) implements Feature {

    /**
     * max_depth caps the random water line at 1 to 8 blocks above the settled seed. max_cells caps
     * a successful fill at 8 to 4000 open cells.
     */
    public static final MapCodec<FloodedChamberFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 8).optionalFieldOf("max_depth", 4).forGetter(FloodedChamberFeature::maxDepth),
            Codec.intRange(8, 4000).optionalFieldOf("max_cells", 1400).forGetter(FloodedChamberFeature::maxCells)
    ).apply(i, FloodedChamberFeature::new));

    /**
     * Half a chunk, so the pocket and the walls dressed one block past it stay within the
     * neighbouring chunks.
     */
    private static final int MARGIN = 8;
    /**
     * Static and atomic because every instance shares one counter set and placement may run on
     * several threads. Slots follow STAT_NAMES, and basin's reason codes 2, 3 and 4 index into it
     * directly.
     */
    private static final AtomicIntegerArray STATS = new AtomicIntegerArray(7);
    private static final String[] STAT_NAMES = {"tries", "no_floor", "edge", "leak", "too_big", "too_small", "flooded"};
    private static final int DOWNHILL_STEPS = 6;

    /** The outcome counters as space separated {@code name=value} pairs. */
    public static String stats() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < STAT_NAMES.length; i++) {
            b.append(i == 0 ? "" : " ").append(STAT_NAMES[i]).append('=').append(STATS.get(i));
        }
        return b.toString();
    }

    public MapCodec<FloodedChamberFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        STATS.incrementAndGet(0); // tries
        if (!open(level.getBlockState(pos))) {
            STATS.incrementAndGet(1); // no_floor
            return false;
        }
        if (!wall(level.getBlockState(pos.below()))) { // a seed only on real rock
            STATS.incrementAndGet(1); // no_floor
            return false;
        }

        // Confine the pocket to the current chunk plus a margin on every side.
        final int x0 = (pos.getX() >> 4 << 4) - MARGIN;
        final int z0 = (pos.getZ() >> 4 << 4) - MARGIN;
        // The shift pair floors to the chunk origin, also for negatives: -5 becomes -16. With
        // pos.x 37, x0 is 24 and x1 is 55, and basin accepts only 25 to 54.
        final int x1 = x0 + 15 + MARGIN * 2;
        final int z1 = z0 + 15 + MARGIN * 2;

        // The seed only moves to strictly lower floors. It takes at most 6 steps of up to 5 blocks
        // each.
        BlockPos low = downhill(level, pos, x0, z0, x1, z1);

        // Try a random water line, lowering it one level each time the fill fails.
        final int want = 1 + random.nextInt(maxDepth);
        // want is at least 1, so the loop always runs and any failure overwrites this. Only the
        // last, lowest failure is counted.
        int why = 2;
        // Example: low.y 40 and want 3 try 42, 41, then 40. A lower line can only shrink the fill,
        // so edge and size failures may clear.
        for (int top = low.getY() + want - 1; top >= low.getY(); top--) {
            // Out parameter for the failure cause.
            int[] reason = {0};
            LongOpenHashSet cells = basin(level, low, top, x0, z0, x1, z1, reason);
            if (cells == null) { // failed at this level, try one lower
                why = reason[0];
                continue;
            }
            // No lower line is tried, because it could only give fewer cells.
            if (cells.size() < 3) { // genuine air but too tight to flood
                STATS.incrementAndGet(5); // too_small
                return false;
            }
            flood(level, random, cells, top);
            STATS.incrementAndGet(6); // flooded
            return true;
        }
        STATS.incrementAndGet(why);
        return false;
    }

    /** Step downhill a few blocks so the cell settles into the natural hollow rather than a rise. */
    private static BlockPos downhill(WorldGenLevel level, BlockPos p, int x0, int z0, int x1, int z1) {
        BlockPos at = p;
        for (int step = 0; step < DOWNHILL_STEPS; step++) {
            BlockPos best = null;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = at.relative(d);
                // Keeps the seed two cells inside the bounds, so the fill has room before the edge
                // check.
                if (n.getX() < x0 + 2 || n.getX() > x1 - 2 || n.getZ() < z0 + 2 || n.getZ() > z1 - 2) continue;
                // The scan starts one above, so the neighbour's floor may be at the same height or
                // one higher. The test below keeps only strictly lower floors: the lowest of the
                // four, or the first in direction order on a tie.
                BlockPos floor = floorBelow(level, n, at.getY() + 1);
                if (floor != null && floor.getY() < (best == null ? at.getY() : best.getY())) best = floor;
            }
            if (best == null) break;
            at = best;
        }
        return at;
    }

    /**
     * The open cell standing on a solid floor found by scanning down from {@code y}, or null if the
     * start is blocked, the scan meets a fluid, or no floor lies within six blocks.
     */
    private static BlockPos floorBelow(WorldGenLevel level, BlockPos n, int y) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos(n.getX(), y, n.getZ());
        if (!open(level.getBlockState(q))) return null;          // no headroom through the column
        // With y 41 the result lies between 36 and 41.
        for (int i = 0; i < 6; i++) {
            q.move(Direction.DOWN);
            BlockState s = level.getBlockState(q);
            if (open(s)) continue;
            return wall(s) ? q.above() : null;                   // down to a floor, else a drop
        }
        return null;
    }

    /**
     * The connected open cells reachable from {@code low} at or below {@code top}. Returns null, with
     * the cause in {@code reason[0]}, if the fill reaches the margin or the world bottom, grows past
     * {@code maxCells}, or touches a fluid other than water. Water is never claimed.
     */
    private LongOpenHashSet basin(WorldGenLevel level, BlockPos low, int top, int x0, int z0, int x1, int z1,
            int[] reason) {
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(low.asLong());
        queue.add(low);
        // The bottom world layer counts as the edge, so no pocket may rest on it.
        final int minY = level.getMinY() + 1;

        while (!queue.isEmpty()) {
            BlockPos c = queue.poll();
            // All six directions. Cells above top are skipped.
            for (Direction d : Direction.values()) {
                BlockPos n = c.relative(d);
                if (n.getY() > top) continue;               // above the water line
                if (seen.contains(n.asLong())) continue;
                BlockState s = level.getBlockState(n);
                if (open(s)) {                              // true air can hold water
                    // The bounds are exclusive. Only open cells are tested, so rock on the
                    // boundary still counts as a bank.
                    if (n.getX() <= x0 || n.getX() >= x1 || n.getZ() <= z0 || n.getZ() >= z1 || n.getY() < minY) {
                        reason[0] = 2;                      // reached the edge
                        return null;
                    }
                    // Tested before adding, so a successful fill holds at most maxCells cells, the
                    // seed included.
                    if (seen.size() >= maxCells) {
                        reason[0] = 4;                      // too big
                        return null;
                    }
                    seen.add(n.asLong());
                    queue.add(n);
                } else if (s.getFluidState().is(FluidTags.WATER) || wall(s)) {
                    // Water already here holds the pool, and rock seals it; both are banks, not spill.
                } else {
                    reason[0] = 3; // lava or some other fluid: a leak
                    return null;
                }
            }
        }
        return seen;
    }

    private static void flood(WorldGenLevel level, RandomSource random, LongOpenHashSet cells, int top) {
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // Glowreed already in the pocket is kept, waterlogged, instead of being replaced by water.
        BlockState reedWet = CaveBlocksMagicule.GLOWREED.defaultBlockState()
                .setValue(CaveBlocksMagicule.Glowreed.WATERLOGGED, true);

        // 1) Fill every cell with water.
        for (long c : cells) {
            // Reed counts as open, so the fill claimed it.
            boolean reedHere = level.getBlockState(p.set(c)).is(CaveBlocksMagicule.GLOWREED);
            // UPDATE_CLIENTS alone sends the change without neighbour updates.
            level.setBlock(p, reedHere ? reedWet : water, Block.UPDATE_CLIENTS);
        }

        BlockState mud = CaveBlocksMagicule.SISS_MUD.defaultBlockState();
        BlockState limestone = CaveBlocksMagicule.SISS_LIMESTONE.defaultBlockState();
        BlockState reed = CaveBlocksMagicule.GLOWREED.defaultBlockState();
        BlockState eelgrass = CaveBlocksMagicule.CAVE_EELGRASS.defaultBlockState();

        // 2) Dress the bed, the plants and the surrounding walls.
        for (long c : cells) {
            p.set(c);
            // Kept reeds get no bed, plants or wall dressing. Only water cells do.
            if (!level.getBlockState(p).is(Blocks.WATER)) continue;

            BlockPos below = p.below();
            // A cell whose lower neighbour is outside the pocket sits on the bed.
            if (!cells.contains(below.asLong())) {
                if (soft(level.getBlockState(below)) && random.nextFloat() < 0.85f) {
                    level.setBlock(below, mud, Block.UPDATE_CLIENTS);
                }
                // Plants by depth: reed in shallow water, eelgrass deeper.
                int deep = top - p.getY() + 1;
                // deep is 1 at the water line. Top 64 and y 62 give 3.
                float r = random.nextFloat();
                // The mud is set above first, so the eelgrass survival check sees the final bed.
                if (deep == 1 && r < 0.35f) {
                    // Shallow water takes waterlogged reed.
                    level.setBlock(p, reed.setValue(CaveBlocksMagicule.Glowreed.WATERLOGGED, true), Block.UPDATE_CLIENTS);
                } else if (deep >= 2 && r < 0.30f && eelgrass.canSurvive(level, p)) {
                    level.setBlock(p, eelgrass, Block.UPDATE_CLIENTS);
                }
            }
            // Side neighbours outside the pocket are its walls.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos w = p.relative(d);
                if (cells.contains(w.asLong())) continue;
                BlockState ws = level.getBlockState(w);
                // 3a) Stone beside the water turns to limestone.
                if (ws.is(BlockTags.BASE_STONE_OVERWORLD) && random.nextFloat() < 0.65f) {
                    level.setBlock(w, limestone, Block.UPDATE_CLIENTS);
                }
                // 3b) At the water line, soft banks with air above become mud with reed on top.
                if (p.getY() == top && random.nextFloat() < 0.18f && soft(level.getBlockState(w))
                        && level.getBlockState(w.above()).isAir()) {
                    // soft includes SISS_LIMESTONE, so stone just turned to limestone in 3a can
                    // still become mud here.
                    level.setBlock(w, mud, Block.UPDATE_CLIENTS);
                    level.setBlock(w.above(), reed, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private static boolean open(BlockState s) {
        // Blocks that are neither open nor wall, such as fluids and waterlogged solids, become a
        // bank or a leak in basin.
        return s.isAir() || (!s.isSolid() && s.getFluidState().isEmpty());
    }

    private static boolean wall(BlockState s) {
        return s.isSolid() && s.getFluidState().isEmpty();
    }

    private static boolean soft(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.CLAY) || s.is(BlockTags.SAND) || s.is(CaveBlocksMagicule.SISS_LIMESTONE);
    }
}
