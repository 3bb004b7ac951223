package com.pelvanor.tempest.world.gen.ore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.MagicOre;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A ring shaped shell of magic ore.
 *
 * Columns between {@code inner} and the full radius are weighted by a smooth band across the ring
 * and by a dome over the height, so the shell feathers out at its edges, top and bottom. Blocks that
 * turn to magic ore are always converted. Other rock converts with a chance that is highest on faces
 * next to air or fluid, grouped into clumps by value noise, and small when buried.
 *
 * All rolls come from one seed, so the result is deterministic for that seed.
 */
public record MagicOreRingFeature(int radius, int height, float inner, float fill, int depth, float buried) implements Feature {

    /**
     * radius has no default and must be given. ofRadius builds settings directly, without these
     * range checks.
     */
    public static final MapCodec<MagicOreRingFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(3, 48).fieldOf("radius").forGetter(MagicOreRingFeature::radius),
            Codec.intRange(1, 32).optionalFieldOf("height", 6).forGetter(MagicOreRingFeature::height),
            // Kept below 1 so the ring always has some width.
            Codec.floatRange(0, 0.95f).optionalFieldOf("inner", 0.45f).forGetter(MagicOreRingFeature::inner),
            Codec.floatRange(0, 1).optionalFieldOf("fill", 0.45f).forGetter(MagicOreRingFeature::fill),
            Codec.intRange(1, 3).optionalFieldOf("depth", 2).forGetter(MagicOreRingFeature::depth),
            Codec.floatRange(0, 1).optionalFieldOf("buried", 0.03f).forGetter(MagicOreRingFeature::buried)
    ).apply(i, MagicOreRingFeature::new));

    /** Default settings with the height scaled to the radius. */
    public static MagicOreRingFeature ofRadius(int radius) {
        // Radius 10 gives height 5, and radius 6 gives 4.
        return new MagicOreRingFeature(radius, Math.max(4, radius / 2), 0.45f, 0.45f, 2, 0.03f);
    }

    public MapCodec<MagicOreRingFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        return ring(level, pos, random, null) > 0;
    }

    /**
     * Shape ore around {@code center}. One seed is drawn from {@code random} and every per-cell roll
     * is hashed from it and the world position.
     *
     * @param clip confine writes to this box, or {@code null} to write freely
     * @return blocks converted
     */
    public int ring(WorldGenLevel level, BlockPos center, RandomSource random, BoundingBox clip) {
        // Only one value is drawn from random, whatever the ring's size. Per-cell rolls depend on
        // position alone, not on visit order.
        final long seed = random.nextLong();
        final int r = radius;
        final int h = height;
        final int reach = r + 1;

        // With inner 0.45, mid is 0.725 and half 0.275. The 0.05 floor only widens half, where
        // inner 0.95 would give 0.025, so band stays within 0 to 1.
        final double mid = (inner + 1) / 2.0;
        final double half = Math.max(0.05, (1 - inner) / 2.0);

        int turned = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double hd = Math.sqrt(dx * dx + dz * dz) / r;
                if (hd > 1 || hd < inner) continue;

                // Where across the shell this column sits, from the hollow (0) through the middle (1)
                // out to the outer edge (0).
                double band = 1 - Math.abs(hd - mid) / half;
                band = band * band * (3 - 2 * band); // smoothstep

                for (int dy = -h; dy <= h; dy++) {
                    // Dome, then thinned at the rim by the band.
                    double v = (double) Math.abs(dy) / h;
                    // With h 6 and dy 3, v is 0.5 and w is 0.75 times band. At dy of plus or minus
                    // h, w is 0 and the cell is skipped.
                    double w = band * (1 - v * v);
                    if (w <= 0.01) continue;

                    p.setWithOffset(center, dx, dy, dz);
                    // Clip and writability are checked before any read. Skipped cells do not shift
                    // the rolls of others.
                    if (clip != null && !clip.isInside(p)) continue;
                    if (!writable(level, p)) continue;

                    BlockState s = level.getBlockState(p);
                    if (s.is(MagicOre.TURNS_TO_MAGIC_ORE)) {
                        // Ore is always converted.
                        level.setBlock(p, MagicOre.oreFor(s), Block.UPDATE_CLIENTS);
                        turned++;
                        continue;
                    }
                    // Ore blocks convert without a roll, needing only w above 0.01.
                    if (!rock(s)) continue; // otherwise only rock is converted

                    int air = airDistance(level, p);
                    // Full weight right next to open space, less one or two blocks in, as far as depth allows.
                    double face = air == 1 ? 1.0
                            : (air == 2 && depth >= 2) ? 0.55
                                    : (air == 3 && depth >= 3) ? 0.30 : 0.0;
                    // clump lies in 0 to 1, so its factor runs from 0.3 to 1.7. Fill 0.45, w 1,
                    // face 1 and clump 0.5 give 0.45.
                    double chance = face > 0 ? fill * w * face * (0.3 + 1.4 * clump(seed, p.getX(), p.getY(), p.getZ()))
                            : buried * w;
                    // Salt 77 keeps this roll apart from the noise lattice, which uses 31.
                    if (hash(seed, p.getX(), p.getY(), p.getZ(), 77) >= chance) continue;

                    level.setBlock(p, MagicOre.oreFor(s), Block.UPDATE_CLIENTS);
                    turned++;
                }
            }
        }
        return turned;
    }

    /** Steps (1 to 3) along the six axes to the nearest air or fluid in a loaded chunk, or 0 if none is that close. */
    private static int airDistance(WorldGenLevel level, BlockPos p) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // All six directions are tried at distance 1 before distance 2, so the smallest axis
        // distance wins. Cells in unloaded chunks count as not open.
        for (int d = 1; d <= 3; d++) {
            for (Direction dir : Direction.values()) {
                q.setWithOffset(p, dir.getStepX() * d, dir.getStepY() * d, dir.getStepZ() * d);
                if (!level.hasChunkAt(q)) continue;
                BlockState s = level.getBlockState(q);
                if (s.isAir() || !s.getFluidState().isEmpty()) return d;
            }
        }
        return 0;
    }

    /** Inside build height and, in a {@code WorldGenRegion}, within one chunk of its center; otherwise the chunk must be loaded. */
    static boolean writable(WorldGenLevel level, BlockPos p) {
        if (level.isOutsideBuildHeight(p)) return false;
        if (level instanceof WorldGenRegion region) {
            var c = region.getCenter();
            // Only the 3 by 3 chunks around the region centre qualify.
            return Math.abs((p.getX() >> 4) - c.x()) <= 1 && Math.abs((p.getZ() >> 4) - c.z()) <= 1;
        }
        return level.hasChunkAt(p);
    }

    static boolean rock(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.STONE_ORE_REPLACEABLES)
                || s.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    }

    /** Trilinear value noise, so the skin comes in clumps instead of speckling every cell. */
    private static double clump(long seed, int x, int y, int z) {
        final double freq = 3.0;
        double fx = x / freq, fy = y / freq, fz = z / freq;
        // Lattice points fall every 3 blocks. x 7 gives fx 2.33, corner 2, and tx = smooth(0.33),
        // about 0.26.
        int x0 = Mth.floor(fx), y0 = Mth.floor(fy), z0 = Mth.floor(fz);
        double tx = smooth(fx - x0), ty = smooth(fy - y0), tz = smooth(fz - z0);

        double c = 0;
        for (int i = 0; i < 8; i++) {
            // The bits of i pick the eight corners. The weights sum to 1, so the result is a
            // weighted mean of hashes and stays in [0, 1).
            int ix = i & 1, iy = (i >> 1) & 1, iz = (i >> 2) & 1;
            double w = (ix == 1 ? tx : 1 - tx) * (iy == 1 ? ty : 1 - ty) * (iz == 1 ? tz : 1 - tz);
            c += w * hash(seed, x0 + ix, y0 + iy, z0 + iz, 31);
        }
        return c; // roughly 0..1
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double hash(long seed, int x, int y, int z, int salt) {
        long h = seed
                ^ ((long) x * 0x9E3779B97F4A7C15L)
                ^ ((long) y * 0xC2B2AE3D27D4EB4FL)
                ^ ((long) z * 0x165667B19E3779F1L)
                ^ salt;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53; // 0..1
    }
}
