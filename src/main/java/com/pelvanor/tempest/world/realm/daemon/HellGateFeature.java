package com.pelvanor.tempest.world.realm.daemon;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.HellGateBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Raises the Hell Gates, run as a feature on every chunk a gate's footprint can touch.
 *
 * <p>Each pass only writes the blocks that fall inside the chunk being generated:</p>
 *
 * <ul>
 *   <li>the ground under the gate is cleared above and given a foundation, deepest towards the centre;</li>
 *   <li>the terrain in a ring around the gate is graded towards the gate's level;</li>
 *   <li>the template's blocks are placed, with the portal only while the gate is open.</li>
 * </ul>
 */
public record HellGateFeature() implements Feature {

    public static final MapCodec<HellGateFeature> CODEC = MapCodec.unit(HellGateFeature::new);

    @Override
    public MapCodec<HellGateFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        ServerLevel server = level.getLevel();
        if (server.dimension() != DaemonRealm.LEVEL && server.dimension() != Level.OVERWORLD) return false;

        List<HellGates.Site> sites = HellGates.sites(server.getServer());
        HellGateShape.Model m = HellGateShape.model(server.getServer());
        if (m == null) return false;

        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        // The reach covers the larger of both extents because a Z arch swaps u and w. It adds the
        // graded ring plus one. Example: extents of 7 and 5 give 7 + 9 + 1 = 17.
        int r = Math.max(Math.max(-m.minU(), m.maxU()), Math.max(-m.minW(), m.maxW())) + HellGateShape.GRADE + 1;

        boolean placed = false;
        for (HellGates.Site site : sites) {
            BlockPos base = site.side(server);
            // An arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1.
            // Example: base x 20 with r 17 spans x 3..37, which is chunks 0 to 2.
            if ((base.getX() + r) >> 4 < cx || (base.getX() - r) >> 4 > cx
                    || (base.getZ() + r) >> 4 < cz || (base.getZ() - r) >> 4 > cz) continue;
            build(level, site, base, cx, cz);
            placed = true;
        }
        return placed;
    }

    /**
     * @param cx chunk to work on, or {@link Integer#MIN_VALUE} for a whole gate
     */
    public static void build(WorldGenLevel level, HellGates.Site site, BlockPos base, int cx, int cz) {
        HellGateShape.Model m = HellGateShape.model(level.getLevel().getServer());
        if (m == null) return;

        // Integer.MIN_VALUE turns off the per-chunk filter, and the whole gate is written in one
        // call.
        boolean all = cx == Integer.MIN_VALUE;
        boolean realm = level.getLevel().dimension() == DaemonRealm.LEVEL;
        Direction.Axis axis = site.axis();
        BlockState dstone = DaemonRealmBlocks.DAEMON_STONE.defaultBlockState();
        BlockState gstone = HellGateBlocks.HELL_GATE_STONE.defaultBlockState();
        BlockState abyss = DaemonRealmBlocks.ABYSSAL_ROCK.defaultBlockState();
        // The half-extents are padded by one, so e stays below 1 on the footprint's own edge.
        double ru = Math.max(-m.minU(), m.maxU()) + 1;
        double rw = Math.max(-m.minW(), m.maxW()) + 1;

        // ---- the ground ---------------------------------------------------------------------------
        //
        // Columns under the gate's ground blocks are cleared above and given a foundation; every
        // other column within g blocks of the footprint is graded towards the gate's level.
        int g = 9;
        for (int u = m.minU() - g; u <= m.maxU() + g; u++) for (int w = m.minW() - g; w <= m.maxW() + g; w++) {
            BlockPos col = HellGateShape.world(base, axis, u, 0, w);
            if (!all && !in(col, cx, cz)) continue;
            if (m.ground(u, w)) {
                // clear the space above the footprint
                for (int dy = 0; dy <= Math.max(m.top(), 20) + 4; dy++) clear(level, col.above(dy));

                // the foundation, deeper towards the centre, filling only soft blocks
                double e = Math.hypot(u / ru, w / rw);
                // The depth is 19 at the centre (e = 0) and shrinks to 3 at e >= 1. Example: e =
                // 0.5 gives 3 + 8 = 11.
                int depth = 3 + (int) Math.round(16 * Math.max(0, 1 - e));
                // This starts two below the base because the template places its own ground row at
                // dy -1. The loop fills depth blocks in all.
                for (int d = 2; d <= depth + 1; d++) {
                    BlockPos q = col.below(d);
                    // The foundation stops at the first hard block or the world floor, so it never
                    // replaces real terrain and may end up shallower.
                    if (q.getY() <= level.getMinY() || !HellGateShape.soft(level.getBlockState(q))) break;
                    // The hash is fixed per cell, so every pass and overlapping chunk picks the
                    // same block. About one cell in five gets abyssal rock, and only in the realm.
                    int h = HellGateShape.hash(u * 7 + d, w * 13 - d);
                    level.setBlock(q, d <= 2 ? gstone : (realm && h % 5 == 0 ? abyss : dstone), Block.UPDATE_CLIENTS);
                }
                continue;
            }
            // Footprint columns were handled above, so dist here is 1..g. That makes t range from
            // 0.1 to 0.9, and the ring never fully reaches the real ground.
            int dist = distance(m, u, w, g); // rounded euclidean distance from the footprint
            if (dist > g) continue;
            grade(level, col, base.getY(), (double) dist / (g + 1), realm, dstone);
        }

        // ---- the gate ----------------------------------------------------------------------------
        int domain = HellGateAltarBlock.domain(site.colour());
        boolean open = HellGates.isOpen(site.colour());

        for (HellGateShape.Part part : m.parts()) {
            BlockPos p = HellGateShape.world(base, axis, part.u(), part.dy(), part.w());
            if (!all && !in(p, cx, cz)) continue;
            BlockState s = HellGateShape.turn(part.state(), axis);
            // The template state is turned before these checks, so portal and altar are matched on
            // the turned state.
            if (s.is(DaemonRealmBlocks.HELL_GATE_PORTAL)) {
                // A closed gate leaves air where the portal would be. An open portal is given the
                // site's axis.
                s = open ? s.setValue(BlockStateProperties.HORIZONTAL_AXIS, axis) : HellGateShape.air();
            } else if (s.is(HellGateBlocks.HELL_GATE_ALTAR)) {
                s = s.setValue(HellGateAltarBlock.DOMAIN, domain);
            }
            level.setBlock(p, s, Block.UPDATE_CLIENTS);
        }
    }

    /** distance to the nearest footprint cell, capped */
    private static int distance(HellGateShape.Model m, int u, int w, int max) {
        // Cells with no footprint within max come back as max + 1, which the caller skips.
        int best = max + 1;
        for (int du = -max; du <= max; du++) for (int dw = -max; dw <= max; dw++) {
            if (!m.ground(u + du, w + dw)) continue;
            int d = (int) Math.round(Math.sqrt(du * du + dw * dw));
            if (d < best) best = d;
        }
        return best;
    }

    /**
     * Moves the ground of one column towards the level just below {@code baseY}, eased by a smoothstep
     * of {@code t}: 0 next to the gate, approaching 1 at the edge of the graded ring.
     */
    private static void grade(WorldGenLevel level, BlockPos col, int baseY, double t, boolean realm, BlockState stone) {
        int x = col.getX(), z = col.getZ();
        int gy = groundAt(level, x, z, baseY);
        if (gy == Integer.MIN_VALUE) return;

        // the level this column should have, between the gate's level and the real ground
        int target = (int) Math.round((baseY - 1) * (1 - t * t * (3 - 2 * t)) + gy * (t * t * (3 - 2 * t)));
        if (target == gy) return;
        BlockState top = level.getBlockState(new BlockPos(x, gy, z));
        BlockState fill = level.getBlockState(new BlockPos(x, gy - 1, z));
        // Vegetation and non-solid blocks are not used as fill. They become daemon stone in the
        // realm, otherwise the surface block.
        if (!fill.isSolid() || fill.is(BlockTags.LEAVES) || fill.is(BlockTags.LOGS)) fill = realm ? stone : top;
        if (top.is(BlockTags.LEAVES) || top.is(BlockTags.LOGS) || !top.isSolid()) top = fill;

        // cut down or fill up, then put the surface block back on top
        if (gy > target) for (int y = target + 1; y <= gy + 12; y++) clear(level, new BlockPos(x, y, z));
        else for (int y = gy; y < target; y++) level.setBlock(new BlockPos(x, y, z), fill, Block.UPDATE_CLIENTS);
        level.setBlock(new BlockPos(x, target, z), top, Block.UPDATE_CLIENTS);
    }

    /**
     * The highest block of the column that is not soft, searched from 16 above {@code baseY} down to 19 below
     * it; {@link Integer#MIN_VALUE} if there is none.
     */
    private static int groundAt(WorldGenLevel level, int x, int z, int baseY) {
        // Soft blocks are passed over, so leaves, logs, fluids and snow are never taken as ground.
        for (int y = baseY + 16; y > baseY - 20; y--) {
            BlockState s = level.getBlockState(new BlockPos(x, y, z));
            if (HellGateShape.soft(s)) continue;
            return y;
        }
        return Integer.MIN_VALUE;
    }

    private static void clear(WorldGenLevel level, BlockPos p) {
        // Air is left untouched, so already-empty cells cost no write.
        if (!level.getBlockState(p).isAir()) level.setBlock(p, HellGateShape.air(), Block.UPDATE_CLIENTS);
    }

    private static boolean in(BlockPos p, int cx, int cz) {
        return (p.getX() >> 4) == cx && (p.getZ() >> 4) == cz;
    }
}
