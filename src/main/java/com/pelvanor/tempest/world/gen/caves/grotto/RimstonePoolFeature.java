package com.pelvanor.tempest.world.gen.caves.grotto;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksMagicule;
import com.pelvanor.tempest.art.CaveBlocksWild;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Rimstone pool: a small pool of water ringed by flowstone. Placed on a rock
 * floor with open space above. Anchors on the supporting floor block so the
 * pool sits in the floor rather than above it.
 */
public record RimstonePoolFeature(int minRadius, int maxRadius) implements Feature {

    public static final MapCodec<RimstonePoolFeature> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.intRange(1, 8).optionalFieldOf("min_radius", 2).forGetter(RimstonePoolFeature::minRadius),
            Codec.intRange(1, 10).optionalFieldOf("max_radius", 4).forGetter(RimstonePoolFeature::maxRadius)
    ).apply(inst, RimstonePoolFeature::new));

    public MapCodec<RimstonePoolFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // The start must be an air cell directly above a rock block; that rock block becomes the
        // pool's floor level.
        if (!level.getBlockState(pos).isAir() || !rock(level.getBlockState(pos.below()))) return false;

        // Radius runs from minRadius to maxRadius inclusive, e.g. 2 and 4 give 2, 3 or 4; if max
        // is below min the span clamps to 1 and r is minRadius.
        int r = minRadius + random.nextInt(Math.max(1, maxRadius - minRadius + 1));
        if (!pool(level, random, pos.below(), r)) return false;

        // Sometimes a second, smaller pool steps off to the side, one block lower.
        if (random.nextFloat() < 0.5f) {
            Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(random);
            // The side pool starts r + 2 blocks out, just past the first pool's rim ring (at most
            // r + 1 out), and one block lower.
            BlockPos next = pos.relative(d, r + 2).below();
            if (level.getBlockState(next).isAir() && rock(level.getBlockState(next.below()))) {
                // Never below radius 1.
                pool(level, random, next.below(), Math.max(1, r - 1));
            }
        }
        return true;
    }

    /** Builds one water pool of the given radius anchored at the floor block; returns whether it formed. */
    private static boolean pool(WorldGenLevel level, RandomSource random, BlockPos surface, int r) {
        int y = surface.getY();
        BlockState rim = CaveBlocksWild.FLOWSTONE.defaultBlockState();

        // First pass: mark the basin on the floor with a jittered circular outline.
        boolean[][] water = new boolean[2 * r + 1][2 * r + 1];
        int n = 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Up to 0.6 of random jitter ragged the edge: for r = 2, (0,2) always drops out (2
                // + j > 1.5), while (1,1) stays only when j is at most 0.086.
                double d = Math.sqrt(dx * dx + dz * dz) + random.nextDouble() * 0.6;
                if (d > r - 0.5) continue;
                BlockPos p = surface.offset(dx, 0, dz);
                // Only rock cells with air above become water, so the basin follows the floor and
                // skips walls and holes.
                if (rock(level.getBlockState(p)) && level.getBlockState(p.above()).isAir()) {
                    water[dx + r][dz + r] = true;
                    n++;
                }
            }
        }
        // The first pass writes nothing, so rejecting here leaves the world untouched.
        if (n < 3) return false; // not enough floor to be a pool

        // Second pass: fill the basin with water, flowstone beneath it and around its edge.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!water[dx + r][dz + r]) continue;
                BlockPos p = surface.offset(dx, 0, dz);
                set(level, p, Blocks.WATER.defaultBlockState());
                set(level, p.below(), rim);
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = dx + d.getStepX(), nz = dz + d.getStepZ();
                    boolean inside = nx >= -r && nx <= r && nz >= -r && nz <= r && water[nx + r][nz + r];
                    // Each side of a water cell that isn't marked water, including sides past the
                    // grid edge, gets a flowstone rim, so the rim never overwrites this pool's
                    // water.
                    if (!inside) set(level, p.relative(d), rim);
                }
            }
        }
        return y == surface.getY();
    }

    private static void set(WorldGenLevel level, BlockPos p, BlockState state) {
        // Writes the level doesn't allow are skipped silently; flag 2 only sends the change to
        // clients.
        if (level.ensureCanWrite(p)) level.setBlock(p, state, Block.UPDATE_CLIENTS);
    }

    private static boolean rock(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.CALCITE) || s.is(CaveBlocksWild.FLOWSTONE)
                || s.is(CaveBlocksMagicule.SISS_LIMESTONE);
    }
}
