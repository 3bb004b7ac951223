package com.pelvanor.tempest.world.gen.caves.canaat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksCanaat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Lava rivers under the Deeps. Lattice cells hold jittered hub nodes; neighbouring hubs are linked by
 * meandering lava channels, and every linked hub gets a wide hall with a lava pool.
 *
 * Returns true if any column of a river or hall was carved in this chunk.
 */
public record LavaRiverFeature(int cell, int y, float lavaWidth, float hallWidth) implements Feature {
    public static final MapCodec<LavaRiverFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(48, 256).optionalFieldOf("cell", 96).forGetter(LavaRiverFeature::cell),
            Codec.intRange(-60, 40).optionalFieldOf("y", -42).forGetter(LavaRiverFeature::y),
            Codec.floatRange(1.0f, 6.0f).optionalFieldOf("lava_width", 2.5f).forGetter(LavaRiverFeature::lavaWidth),
            Codec.floatRange(3.0f, 16.0f).optionalFieldOf("hall_width", 8.0f).forGetter(LavaRiverFeature::hallWidth))
            .apply(i, LavaRiverFeature::new));

    /** Lattice node activation and edge probabilities. */
    private static final double NODE_CHANCE = 0.75;
    private static final double EDGE_CHANCE = 0.55;
    /** Horizontal radius of the wide cavern at a hall node. */
    private static final double HALL_RADIUS = 11.0;
    /** Radius of the lava pool at a hall node. */
    private static final double POOL_RADIUS = 5.0;

    public MapCodec<LavaRiverFeature> codec() {
        return CODEC;
    }

    private record Node(double x, double z) {}

    /** A meandering channel between two hubs. */
    private record River(double ax, double az, double bx, double bz, double amp, double waves, double phase) {
        /** XZ distance from (px, pz) to this river's meandering centreline (huge when outside the span). */
        double distance(double px, double pz) {
            double dx = bx - ax;
            double dz = bz - az;
            double len = Math.sqrt(dx * dx + dz * dz);
            double ux = dx / len;
            double uz = dz / len;
            double s = (px - ax) * ux + (pz - az) * uz;
            // Past either end the channel stops, and the hub hall covers the join. len stays above
            // zero because nodes sit at least 16 inside their own cells.
            if (s < 0 || s > len) return Double.MAX_VALUE;   // outside the span
            double across = -(px - ax) * uz + (pz - az) * ux;
            double f = s / len;
            // sin(PI * f) pins the swing to zero at both hubs. The second sine gives the whole
            // number of waves.
            double swing = amp * Math.sin(Math.PI * f) * Math.sin(phase + f * waves * Math.PI * 2);
            return Math.abs(across - swing);
        }
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BiomeSource source = generator.getBiomeSource();
        long seed = level.getSeed();
        int x0 = origin.getX() & ~15;
        int z0 = origin.getZ() & ~15;

        // This is how far a hub or channel centre can lie outside the chunk and still carve into
        // it. The 12 matches the amplitude ceiling of 4 + 8 on line 89 when that hash is below 1.
        double reach = hallWidth + 12 + HALL_RADIUS;
        // The extra -1 also scans the cells one step west and north. Their east and south links
        // can still reach this chunk. With cell 96, x0 = 0 and reach 31, this gives i0 = -2 and i1
        // = 0.
        int i0 = Math.floorDiv((int) (x0 - reach), cell) - 1, i1 = Math.floorDiv((int) (x0 + 16 + reach), cell);
        int j0 = Math.floorDiv((int) (z0 - reach), cell) - 1, j1 = Math.floorDiv((int) (z0 + 16 + reach), cell);

        List<Node> halls = new ArrayList<>();
        List<River> rivers = new ArrayList<>();
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                Node a = node(source, seed, i, j);
                if (a == null) continue;
                boolean joined = false;
                for (int d = 0; d < 2; d++) {            // link to the east (d = 0) and south (d = 1) neighbours
                    Node b = node(source, seed, i + (d == 0 ? 1 : 0), j + (d == 0 ? 0 : 1));
                    // The edge hash is keyed by the west or north cell and the direction. Lines 96
                    // and 97 use the same keys, so every chunk agrees on which hubs are linked.
                    if (b == null || CanaatCaves.hash(seed, i, j, d, 41) >= EDGE_CHANCE) continue;
                    joined = true;
                    double amp = 4 + CanaatCaves.hash(seed, i, j, d, 42) * 8;
                    // The channel's bounding box is padded by amp + hallWidth, because the swing
                    // never exceeds amp and carving reaches out to hallWidth. Hubs are still added
                    // to halls when their river is skipped here.
                    if (Math.max(a.x, b.x) + amp + hallWidth < x0 || Math.min(a.x, b.x) - amp - hallWidth > x0 + 16
                            || Math.max(a.z, b.z) + amp + hallWidth < z0 || Math.min(a.z, b.z) - amp - hallWidth > z0 + 16) continue;
                    rivers.add(new River(a.x, a.z, b.x, b.z, amp, 1 + (int) (CanaatCaves.hash(seed, i, j, d, 43) * 3),
                            CanaatCaves.hash(seed, i, j, d, 44) * Math.PI * 2));
                }
                // also count links coming from the west and north neighbours (hashed with the neighbour's cell)
                joined |= node(source, seed, i - 1, j) != null && CanaatCaves.hash(seed, i - 1, j, 0, 41) < EDGE_CHANCE;
                joined |= node(source, seed, i, j - 1) != null && CanaatCaves.hash(seed, i, j - 1, 1, 41) < EDGE_CHANCE;
                if (joined) halls.add(a);
            }
        }
        if (rivers.isEmpty() && halls.isEmpty()) return false;

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState lava = Blocks.LAVA.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        BlockState bank = CaveBlocksCanaat.SCORCHED_CANAAT_ROCK.defaultBlockState(), magma = Blocks.MAGMA_BLOCK.defaultBlockState();
        boolean any = false;
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // per-4-block wobble so river walls and pools aren't perfect arcs
                double wobble = (CanaatCaves.hash(seed, x >> 2, z >> 2, 0, 45) - 0.5) * 0.8;
                double lavaEdge = Double.MAX_VALUE;  // distance from the lava edge; negative inside the lava
                double vault = 0.0;                  // passage headroom reached
                for (River r : rivers) {
                    double d = r.distance(x + 0.5, z + 0.5);
                    if (d >= hallWidth) continue;
                    lavaEdge = Math.min(lavaEdge, d - (lavaWidth + wobble));
                    // Headroom shrinks from 3 + hallWidth * 1.1 on the centreline to 3 at
                    // hallWidth. For width 8 that is about 11.8 down to 3.
                    vault = Math.max(vault, 3 + (hallWidth - d) * 1.1);
                }
                for (Node h : halls) {
                    double dx = x + 0.5 - h.x, dz = z + 0.5 - h.z;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d >= HALL_RADIUS) continue;
                    lavaEdge = Math.min(lavaEdge, d - (POOL_RADIUS + wobble * 2));
                    vault = Math.max(vault, 4 + (HALL_RADIUS - d) * 1.0);
                }
                // vault stays 0 only when no channel or hall is within reach, because any hit adds
                // at least 3.
                if (vault <= 0) continue;

                // clear rock between the floor and a noisy ceiling
                int top = y + (int) Math.round(vault + (CanaatCaves.hash(seed, x, z, 1, 46) - 0.5) * 1.5);
                for (int yy = y + 1; yy <= top; yy++) {
                    p.set(x, yy, z);
                    BlockState at = level.getBlockState(p);
                    // Only rock is cleared, so fluids and other features inside the span survive.
                    if (!CanaatCaves.rock(at)) continue;
                    level.setBlock(p, air, Block.UPDATE_CLIENTS);
                }
                // the bed: inside the lava a two-block lava column on scorched rock; near the lava a magma/rock
                // bank; further out only fill the floor where it isn't solid
                if (lavaEdge < 0) {
                    level.setBlock(p.set(x, y, z), lava, Block.UPDATE_CLIENTS);
                    level.setBlock(p.set(x, y - 1, z), lava, Block.UPDATE_CLIENTS);
                    // A bank block goes under the two-block lava column only where nothing solid
                    // already holds it.
                    if (!solid(level, p.set(x, y - 2, z))) level.setBlock(p, bank, Block.UPDATE_CLIENTS);
                } else {
                    boolean nearLava = lavaEdge < 2;
                    BlockState floor = nearLava && CanaatCaves.hash(seed, x, z, 2, 47) < (lavaEdge < 1 ? 0.30 : 0.08) ? magma : bank;
                    p.set(x, y, z);
                    // Near the lava the floor is always replaced. Further out, only gaps are
                    // filled.
                    if (nearLava || !solid(level, p)) level.setBlock(p, nearLava ? floor : bank, Block.UPDATE_CLIENTS);
                    if (nearLava && !solid(level, p.set(x, y - 1, z))) level.setBlock(p, bank, Block.UPDATE_CLIENTS);
                    // scatter scorched rock under the banks
                    if (lavaEdge < 3.5 && CanaatCaves.hash(seed, x, z, 3, 48) < 0.5) {
                        p.set(x, y - 1, z);
                        if (CanaatCaves.rock(level.getBlockState(p))) level.setBlock(p, bank, Block.UPDATE_CLIENTS);
                    }
                }
                // scorch patches of the ceiling right above the lava
                if (lavaEdge < 1 && CanaatCaves.rock(level.getBlockState(p.set(x, top + 1, z)))
                        && CanaatCaves.hash(seed, x, z, 4, 49) < 0.6) {
                    level.setBlock(p, bank, Block.UPDATE_CLIENTS);
                }
                any = true;
            }
        }
        return any;
    }

    /** Lattice node (i, j): a jittered point inside the Deeps, or null. */
    private Node node(BiomeSource source, long seed, int i, int j) {
        if (CanaatCaves.hash(seed, i, j, 7, 40) >= NODE_CHANCE) return null;
        // The jitter keeps each node 16 blocks from the cell borders. With cell 96 that is offsets
        // 16 to 80.
        double x = i * cell + 16 + CanaatCaves.hash(seed, i, j, 7, 38) * (cell - 32);
        double z = j * cell + 16 + CanaatCaves.hash(seed, i, j, 7, 39) * (cell - 32);
        return CanaatCaves.inDeeps(source, (int) x, y + 2, (int) z) ? new Node(x, z) : null;
    }

    private static boolean solid(WorldGenLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Any fluid, lava included, counts as not solid.
        return !s.isAir() && s.getFluidState().isEmpty();
    }
}
