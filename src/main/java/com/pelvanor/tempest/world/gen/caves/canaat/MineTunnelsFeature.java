package com.pelvanor.tempest.world.gen.caves.canaat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksCanaat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Abandoned mine galleries. Each configured level holds a coarse lattice of
 * junctions; neighbouring junctions are joined by L-shaped tunnels whose
 * floor slopes between the two ends. Tunnels get timber frames, optional
 * rails and optional collapsed stretches filled with rubble.
 */
public record MineTunnelsFeature(int cell, List<Integer> levels, float rails, float collapses) implements Feature {

    /**
     * The minimum cell of 24 keeps the node jitter range (cell - 12) positive.
     */
    public static final MapCodec<MineTunnelsFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(24, 96).optionalFieldOf("cell", 40).forGetter(MineTunnelsFeature::cell),
            Codec.INT.listOf().optionalFieldOf("levels", List.of(44, 14, -18)).forGetter(MineTunnelsFeature::levels),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("rails", 0.45f).forGetter(MineTunnelsFeature::rails),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("collapses", 0.35f).forGetter(MineTunnelsFeature::collapses)
    ).apply(i, MineTunnelsFeature::new));

    private static final int HEIGHT = 7; // carved 7 tall at the gallery floor
    private static final int FRAME = 5; // timber-frame spacing along a gallery
    private static final int ROOF_CLEARANCE = 8; // rock kept overhead, under the seabed
    private static final double NODE_CHANCE = 0.80;
    private static final double EDGE_CHANCE = 0.60;

    public MapCodec<MineTunnelsFeature> codec() {
        return CODEC;
    }

    /** A junction's position; x/z absolute, y world y of its floor. */
    private record Node(int x, int y, int z) {}

    /**
     * Every chunk recomputes the whole lattice from the world seed, so a gallery crossing chunk
     * borders is rebuilt identically in each. The Box checks then limit writes to this chunk's own
     * columns.
     */
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BiomeSource source = generator.getBiomeSource();
        long seed = level.getSeed();
        // Masking rounds down to the chunk's minimum corner, negatives included: -5 becomes -16.
        int x0 = origin.getX() & ~15;
        int z0 = origin.getZ() & ~15;
        Box chunk = new Box(x0, z0);
        boolean any = false;

        // The level index is also a hash salt, so reordering the levels list changes every level's
        // layout, not just their heights.
        for (int li = 0; li < this.levels.size(); li++) {
            int ly = this.levels.get(li);
            // The scan covers cells whose nodes or edges can reach the chunk padded by 4. The
            // extra cell below lets west and north neighbours contribute the edges they own. For
            // example, with cell 40 and x0 32, i runs from -1 to 1.
            int i0 = Math.floorDiv(x0 - 4, this.cell) - 1;
            int i1 = Math.floorDiv(x0 + 20, this.cell);
            int j0 = Math.floorDiv(z0 - 4, this.cell) - 1;
            int j1 = Math.floorDiv(z0 + 20, this.cell);
            for (int i = i0; i <= i1; i++) {
                for (int j = j0; j <= j1; j++) {
                    Node a = node(source, seed, i, j, li, ly);
                    if (a == null) {
                        continue;
                    }
                    // Each node owns its east and south edges, so every
                    // lattice edge is decided exactly once.
                    boolean joined = false;
                    Node e = node(source, seed, i + 1, j, li, ly);
                    Node s = node(source, seed, i, j + 1, li, ly);
                    if (e != null && CanaatCaves.hash(seed, i, j, li, 11) < EDGE_CHANCE) {
                        joined = true;
                        if (chunk.near(Math.min(a.x, e.x), Math.min(a.z, e.z),
                                Math.max(a.x, e.x), Math.max(a.z, e.z), 3)) {
                            any |= tunnel(level, chunk, seed, a, e,
                                    CanaatCaves.hash(seed, i, j, li, 13) < 0.5, i, j, li, 0);
                        }
                    }
                    if (s != null && CanaatCaves.hash(seed, i, j, li, 12) < EDGE_CHANCE) {
                        joined = true;
                        if (chunk.near(Math.min(a.x, s.x), Math.min(a.z, s.z),
                                Math.max(a.x, s.x), Math.max(a.z, s.z), 3)) {
                            any |= tunnel(level, chunk, seed, a, s,
                                    CanaatCaves.hash(seed, i, j, li, 14) < 0.5, i, j, li, 1);
                        }
                    }
                    // The junction is carved if any edge reaches it, including
                    // the edges owned by the west and north neighbours.
                    Node w = node(source, seed, i - 1, j, li, ly);
                    Node n = node(source, seed, i, j - 1, li, ly);
                    // Must use the same salt 11 and cell indices as the east-edge roll above, so
                    // the west neighbour's edge decision matches what that neighbour computes
                    // itself. Change both together or junctions appear without tunnels.
                    joined |= w != null && CanaatCaves.hash(seed, i - 1, j, li, 11) < EDGE_CHANCE;
                    // Same pairing as above, with salt 12 for the north neighbour's south edge.
                    joined |= n != null && CanaatCaves.hash(seed, i, j - 1, li, 12) < EDGE_CHANCE;
                    if (joined && chunk.near(a.x, a.z, a.x, a.z, 3)) {
                        any |= junction(level, chunk, a);
                    }
                }
            }
        }
        return any;
    }

    /**
     * Junction existence and position, {@code null} if this cell has no node
     * or its position lies outside the deeps.
     */
    private Node node(BiomeSource source, long seed, int i, int j, int li, int ly) {
        if (CanaatCaves.hash(seed, i, j, li, 1) >= NODE_CHANCE) {
            return null;
        }
        // For hash values in [0,1) the node sits at least 6 blocks inside its cell. With cell 40
        // the offset is 6 to 33.
        int x = i * this.cell + 6 + (int) (CanaatCaves.hash(seed, i, j, li, 2) * (this.cell - 12));
        int z = j * this.cell + 6 + (int) (CanaatCaves.hash(seed, i, j, li, 3) * (this.cell - 12));
        // The floor varies from ly-4 to ly+4. For example, ly 44 gives 40 to 48.
        int y = ly + (int) (CanaatCaves.hash(seed, i, j, li, 4) * 9) - 4;
        // The deeps test uses a point two blocks above the floor, inside the carved space.
        return CanaatCaves.inDeeps(source, x, y + 2, z) ? new Node(x, y, z) : null;
    }

    /**
     * One gallery, L-shaped: an axis-aligned run to the turn point, then a
     * second axis-aligned leg to the far node, with the floor sloping from
     * one node's height to the other's. Rails and a collapsed stretch are
     * decided per gallery; each position is carved by {@link #step}.
     */
    private boolean tunnel(WorldGenLevel level, Box chunk, long seed, Node a, Node b,
                           boolean xFirst, int i, int j, int li, int dir) {
        int dx = b.x - a.x;
        int dz = b.z - a.z;
        int len = Math.abs(dx) + Math.abs(dz);
        if (len < 8) {
            return false;
        }
        int turn = xFirst ? Math.abs(dx) : Math.abs(dz);
        boolean rails = CanaatCaves.hash(seed, i, j, li, 20 + dir) < this.rails;
        boolean collapse = CanaatCaves.hash(seed, i, j, li, 22 + dir) < this.collapses;
        // fallAt starts 4 steps in and stays before the far end. fallHalf is 2 or 3, so the
        // collapse core spans 5 to 7 steps.
        int fallAt = 4 + (int) (CanaatCaves.hash(seed, i, j, li, 24 + dir) * (len - 8));
        int fallHalf = 2 + (int) (CanaatCaves.hash(seed, i, j, li, 26 + dir) * 2);
        boolean any = false;
        for (int t = 0; t <= len; t++) {
            int x;
            int z;
            Direction.Axis axis;
            if (xFirst) {
                if (t <= turn) {
                    x = a.x + Integer.signum(dx) * t;
                    z = a.z;
                    axis = Direction.Axis.X;
                } else {
                    x = b.x;
                    z = a.z + Integer.signum(dz) * (t - turn);
                    axis = Direction.Axis.Z;
                }
            } else if (t <= turn) {
                x = a.x;
                z = a.z + Integer.signum(dz) * t;
                axis = Direction.Axis.Z;
            } else {
                x = a.x + Integer.signum(dx) * (t - turn);
                z = b.z;
                axis = Direction.Axis.X;
            }
            if (t == turn) {
                axis = null; // the knee keeps the carve but skips the frame and rail
            }
            if (!chunk.near(x, z, x, z, 3)) {
                continue;
            }
            int y = floorY(a, b, t, len);
            // With no collapse, 99 keeps fall above any fallHalf + 2, so no rubble is placed and
            // frames stay allowed.
            int fall = collapse ? Math.abs(t - fallAt) : 99;
            // Rails keep out of the collapse and its 2-step fringe, the ends, and the knee. About
            // 15% of the remaining positions are randomly left bare.
            any |= step(level, chunk, seed, x, y, z, axis, t, len, turn,
                    fall, fallHalf,
                    rails && fall > fallHalf + 2 && t > 2 && t < len - 2 && Math.abs(t - turn) > 1
                            && CanaatCaves.hash(seed, x, y, z, 30) > 0.15,
                    floorY(a, b, t - 1, len), floorY(a, b, t + 1, len),
                    xFirst ? Integer.signum(t <= turn ? dx : dz) : Integer.signum(t <= turn ? dz : dx));
        }
        return any;
    }

    /** Floor y at {@code t} along the gallery, interpolated linearly from
     *  {@code a} to {@code b}; {@code t} is clamped to the gallery. */
    private static int floorY(Node a, Node b, int t, int len) {
        // Clamping lets callers pass t-1 at the start and t+1 at the end to get the end heights.
        // len is at least 8 here, so the division is safe.
        t = Math.max(0, Math.min(len, t));
        // For example, a.y 40, b.y 48, len 20, t 5 gives 40 + round(2.0) = 42.
        return a.y + Math.round((b.y - a.y) * (float) t / len);
    }

    /**
     * One corridor cross-section: 3 wide and {@code HEIGHT} tall above a
     * timber floor. Every {@code FRAME}th step away from the ends and the
     * turn gets a 5-wide post-and-beam frame. Inside a collapse the section
     * is filled with rubble, thinning toward the collapse's edges.
     */
    private boolean step(WorldGenLevel level, Box chunk, long seed, int x, int y, int z,
                         Direction.Axis axis, int t, int len, int turn, int fall, int fallHalf,
                         boolean rail, int yPrev, int yNext, int sign) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only the 3 carved lanes are checked. If any fails, the step returns before changing a
        // block, so no cross-section is ever half built.
        for (int u = -1; u <= 1; u++) {
            int px = axis == Direction.Axis.X ? x : x + u;
            int pz = axis == Direction.Axis.X ? z + u : z;
            if (chunk.has(px, pz)) {
                // Skip the step if the seabed is too close overhead or any
                // fluid sits in the column to be carved.
                if (level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, px, pz) < y + HEIGHT + ROOF_CLEARANCE) {
                    return false;
                }
                // This checks from the floor up to one block above the frame beam at HEIGHT + 1.
                for (int h = 0; h <= HEIGHT + 2; h++) {
                    if (!level.getFluidState(p.set(px, y + h, pz)).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        // Frames may stand in a collapse's fringe but never in its core.
        boolean frame = axis != null && t % FRAME == 0 && t > 2 && t < len - 2 && Math.abs(t - turn) > 2
                && fall > fallHalf;
        int reach = frame ? 2 : 1;
        BlockState timberUp = CaveBlocksCanaat.OLD_MINE_TIMBER.defaultBlockState();
        // Floor timber runs along the gallery. The knee, having no axis, uses X.
        BlockState floor = CaveBlocksCanaat.OLD_MINE_TIMBER.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis == null ? Direction.Axis.X : axis);
        // The beam lies across the gallery, perpendicular to its run.
        BlockState beam = CaveBlocksCanaat.OLD_MINE_TIMBER.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        BlockState rubble = CaveBlocksCanaat.CANAAT_RUBBLE.defaultBlockState();
        boolean any = false;

        for (int u = -reach; u <= reach; u++) {
            // At the knee a 3x3 patch is carved so the two legs meet. Straight runs carve a single
            // row across.
            for (int v = axis == null ? -1 : 0; v <= (axis == null ? 1 : 0); v++) {
                int px;
                int pz;
                if (axis == null) {
                    px = x + u;
                    pz = z + v;
                    if (Math.abs(u) > 1) {
                        continue;
                    }
                } else if (axis == Direction.Axis.X) {
                    px = x;
                    pz = z + u;
                } else {
                    px = x + u;
                    pz = z;
                }
                if (!chunk.has(px, pz)) {
                    continue;
                }
                boolean post = frame && Math.abs(u) == 2;
                // Head room: air only replaces rock; timber replaces rock or air.
                for (int h = 1; h <= (frame ? HEIGHT + 1 : HEIGHT); h++) {
                    p.set(px, y + h, pz);
                    BlockState at = level.getBlockState(p);
                    BlockState to;
                    if (frame && h == HEIGHT + 1) {
                        to = beam;
                    } else if (post) {
                        to = timberUp;
                    } else {
                        to = Blocks.AIR.defaultBlockState();
                    }
                    if ((to.isAir() && !CanaatCaves.rock(at)) || (!to.isAir() && !at.isAir() && !CanaatCaves.rock(at))) {
                        continue;
                    }
                    level.setBlock(p, to, Block.UPDATE_CLIENTS);
                    any = true;
                }
                // Post columns get neither floor nor rubble.
                if (post) {
                    continue;
                }
                p.set(px, y, pz);
                // Timber only bridges open ground and never replaces existing blocks.
                if (level.getBlockState(p).isAir()) {
                    level.setBlock(p, floor, Block.UPDATE_CLIENTS);
                    any = true;
                }
                // Collapse: rubble piles highest at the fall centre and thins
                // out toward its edges.
                if (fall <= fallHalf + 2) {
                    // In the core the heap is 7 at the fall centre on the middle lane, one lower
                    // on the side lanes, and drops one per step outward. For example, fall 0 gives
                    // 8 and 7 before capping.
                    int heap = fall <= fallHalf
                            ? (7 - Math.max(0, fall - 1)) + (Math.abs(u) == 1 ? 0 : 1)
                            : 1;
                    // Up to one block is removed at random, then the result is capped at HEIGHT. A
                    // heap at or below zero places nothing.
                    heap = Math.min(HEIGHT, heap - (int) (CanaatCaves.hash(seed, px, y, pz, 31) * 2));
                    // In the fringe about half the columns stay clear, leaving a ragged edge.
                    if (fall > fallHalf && CanaatCaves.hash(seed, px, y, pz, 32) > 0.5) {
                        heap = 0;
                    }
                    for (int h = 1; h <= heap; h++) {
                        // Rubble overwrites whatever the carve just placed, without checking.
                        level.setBlock(p.set(px, y + h, pz), rubble, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // Rail along straight runs, ascending where the floor rises.
        if (rail && axis != null && chunk.has(x, z)) {
            Direction fwd = axis == Direction.Axis.X ? (sign >= 0 ? Direction.EAST : Direction.WEST)
                    : (sign >= 0 ? Direction.SOUTH : Direction.NORTH);
            // The rail rises toward whichever neighbour step has the higher floor. A level step
            // gets a flat rail along the axis.
            RailShape shape = yNext > y ? ascending(fwd)
                    : yPrev > y ? ascending(fwd.getOpposite())
                    : (axis == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
            p.set(x, y + 1, z);
            // A rail needs air above the floor and a sturdy top face below it, so rubble or a gap
            // skips it.
            if (level.getBlockState(p).isAir() && level.getBlockState(p.below())
                    .isFaceSturdy(level, p.below(), Direction.UP)) {
                level.setBlock(p, Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, shape),
                        Block.UPDATE_CLIENTS);
            }
        }
        return any;
    }

    /** The ascending rail shape toward {@code toward}. */
    private static RailShape ascending(Direction toward) {
        return switch (toward) {
            case EAST -> RailShape.ASCENDING_EAST;
            case WEST -> RailShape.ASCENDING_WEST;
            case NORTH -> RailShape.ASCENDING_NORTH;
            // Only horizontal directions are passed in, so this branch means SOUTH.
            default -> RailShape.ASCENDING_SOUTH;
        };
    }

    /**
     * Carve a 5x5 junction {@code HEIGHT} tall with timber posts at the
     * corners and a timber floor where the ground is open. Skipped entirely
     * if fluid is nearby or the seabed is too close overhead.
     */
    private static boolean junction(WorldGenLevel level, Box chunk, Node node) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The fluid and seabed check covers 7x7, one ring wider than the 5x5 carve.
        for (int u = -3; u <= 3; u++) {
            for (int v = -3; v <= 3; v++) {
                if (chunk.has(node.x + u, node.z + v)) {
                    for (int h = 0; h <= HEIGHT + 2; h++) {
                        if (!level.getFluidState(p.set(node.x + u, node.y + h, node.z + v)).isEmpty()) {
                            return false;
                        }
                    }
                    if (level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, node.x + u, node.z + v)
                            < node.y + HEIGHT + ROOF_CLEARANCE) {
                        return false;
                    }
                }
            }
        }
        boolean any = false;
        for (int u = -2; u <= 2; u++) {
            for (int v = -2; v <= 2; v++) {
                if (!chunk.has(node.x + u, node.z + v)) {
                    continue;
                }
                boolean corner = Math.abs(u) == 2 && Math.abs(v) == 2;
                // Column: posts at the corners, air between.
                for (int h = 1; h <= HEIGHT; h++) {
                    p.set(node.x + u, node.y + h, node.z + v);
                    BlockState at = level.getBlockState(p);
                    if (corner) {
                        // Corner posts replace air or rock but leave other blocks in place.
                        if (at.isAir() || CanaatCaves.rock(at)) {
                            level.setBlock(p, CaveBlocksCanaat.OLD_MINE_TIMBER.defaultBlockState(),
                                    Block.UPDATE_CLIENTS);
                        }
                    } else if (CanaatCaves.rock(at)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                    any = true;
                }
                // Timber floor where the ground is open.
                p.set(node.x + u, node.y, node.z + v);
                if (level.getBlockState(p).isAir()) {
                    level.setBlock(p, CaveBlocksCanaat.OLD_MINE_TIMBER.defaultBlockState()
                            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), Block.UPDATE_CLIENTS);
                }
            }
        }
        return any;
    }

    /** Chunk-footprint test in absolute block coordinates. */
    private record Box(int x0, int z0) {

        boolean has(int x, int z) {
            return x >= this.x0 && x < this.x0 + 16 && z >= this.z0 && z < this.z0 + 16;
        }

        /** Does the bbox of two absolute-coordinate points, padded, touch us. */
        boolean near(int ax, int az, int bx, int bz, int pad) {
            // The padded bounds are inclusive. With pad 3 and x0 0, points from x -3 to 18 count
            // as near.
            return bx + pad >= this.x0 && ax - pad < this.x0 + 16
                    && bz + pad >= this.z0 && az - pad < this.z0 + 16;
        }
    }
}
