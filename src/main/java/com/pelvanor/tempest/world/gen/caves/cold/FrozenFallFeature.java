/*
 * Builds a frozen waterfall below a ceiling. place measures the drop to solid floor and looks for
 * an adjoining wall. With a wall it drapes one to three ice columns with outward bulges and short
 * icicles; with no wall, and a drop of at most 12, it builds a lone column with side runs. Both
 * paths end with pool, which caps rock at the landing point with ice.
 */
package com.pelvanor.tempest.world.gen.caves.cold;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksCold;
import com.pelvanor.tempest.art.HangingMossBlock;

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

/** Frozen waterfall: an ice drape from the ceiling, usually down a wall, with an icy pool below. */
public record FrozenFallFeature(int minHeight, int maxHeight) implements Feature {

    public static final MapCodec<FrozenFallFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(2, 32).optionalFieldOf("min_height", 4).forGetter(FrozenFallFeature::minHeight),
            Codec.intRange(3, 64).optionalFieldOf("max_height", 22).forGetter(FrozenFallFeature::maxHeight)
    ).apply(i, FrozenFallFeature::new));

    public MapCodec<FrozenFallFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        if (!CaveSpikeFeature.open(level.getBlockState(pos)) || !level.getBlockState(pos.above()).isSolid()) {
            return false;
        }
        int h = 0;
        // h counts the open cells below the ceiling including pos. The loop may reach maxHeight+1,
        // so an over-long drop can be told apart.
        while (h <= maxHeight && CaveSpikeFeature.open(level.getBlockState(pos.below(h)))) {
            h++;
        }
        // pos.below(h) is the first non-open cell and must be solid floor. With defaults, a
        // 23-cell gap gives h 23 and is rejected.
        if (h < minHeight || h > maxHeight || !level.getBlockState(pos.below(h)).isSolid()) {
            return false;
        }
        Direction wall = null;
        // The search starts at a random direction and takes the first one that is solid both
        // beside pos and beside the drop's midpoint.
        int start = random.nextInt(4);
        for (int k = 0; k < 4 && wall == null; k++) {
            Direction d = Direction.from2DDataValue((start + k) % 4);
            if (level.getBlockState(pos.relative(d)).isSolid()
                    && level.getBlockState(pos.below(h / 2).relative(d)).isSolid()) {
                wall = d;
            }
        }
        BlockState ice = CaveBlocksCold.FROZEN_FALL_ICE.defaultBlockState();
        if (wall == null) {
            // Wall-free fall: a central column with side runs, plain pool.
            if (h > 12) {
                return false;
            }
            // Every measured cell gets ice. In the lower half, each open horizontal neighbour gets
            // ice with chance 0.35.
            for (int y = 0; y < h; y++) {
                set(level, pos.below(y), ice);
                if (y > h / 2) {
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        if (random.nextFloat() < 0.35F) {
                            if (CaveSpikeFeature.open(level.getBlockState(pos.below(y).relative(d)))) {
                                set(level, pos.below(y).relative(d), ice);
                            }
                        }
                    }
                }
            }
            pool(level, random, pos.below(h), 2);
            return true;
        }

        Direction out = wall.getOpposite();
        Direction side = wall.getClockWise();
        // The columns run along the wall, centred on pos: width 1 uses k 0, width 2 uses -1 and 0,
        // and width 3 uses -1 to 1.
        int width = 1 + random.nextInt(3);
        int from = -(width / 2);
        for (int k = from; k < from + width; k++) {
            BlockPos top = pos.relative(side, k);
            if (!CaveSpikeFeature.open(level.getBlockState(top)) || !level.getBlockState(top.above()).isSolid()) {
                continue;
            }
            boolean middle = (k == 0);
            for (int y = 0; y < h + 1; y++) {
                BlockPos c = top.below(y);
                if (!CaveSpikeFeature.open(level.getBlockState(c))) {
                    break;
                }
                set(level, c, ice);
                // Bulges pushed out from the wall, more often toward the bottom.
                float bulge = (((float) y / h) - 0.45F) * (middle ? 1.3F : 0.7F);
                BlockPos o = c.relative(out);
                // The chance is at or below zero over the top 45% of the drop. With h 10 at y 9,
                // it is 0.585 for the middle column and 0.315 for the side columns.
                if (random.nextFloat() < bulge && CaveSpikeFeature.open(level.getBlockState(o))) {
                    set(level, o, ice);
                }
            }
            // Short icicles hanging from the ceiling around the drape.
            for (Direction d : new Direction[]{side, side.getOpposite(), out}) {
                BlockPos q = top.relative(d);
                // Each neighbour to either side and outward has a 0.5 chance of a 1-3 block
                // icicle, but only if it is air under solid ceiling.
                if (random.nextFloat() < 0.5F && level.getBlockState(q).isAir()
                        && level.getBlockState(q.above()).isSolid()) {
                    icicle(level, q, 1 + random.nextInt(3));
                }
            }
        }
        // The pool sits one step out from the wall at floor level, with radius 2 or 3.
        pool(level, random, pos.below(h).relative(out), 2 + random.nextInt(2));
        return true;
    }

    private static void pool(WorldGenLevel level, RandomSource random, BlockPos floor, int radius) {
        BlockState ice = CaveBlocksCold.FROZEN_FALL_ICE.defaultBlockState();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Up to 0.8 of noise roughens the rim. With radius 2, the centre is always
                // frozen-fall ice, cells at distance 1 are ice below 1.2 and packed ice otherwise,
                // and (2,0) survives only when the noise is at most 0.3.
                double d = Math.sqrt(dx * dx + dz * dz) + random.nextDouble() * 0.8;
                if (d > radius + 0.3) {
                    continue;
                }
                // The scan runs from one above floor level to one below, so the pool follows
                // uneven ground, and only the first rock cell with air above it changes.
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos p = floor.offset(dx, dy, dz);
                    if (rock(level.getBlockState(p)) && level.getBlockState(p.above()).isAir()) {
                        set(level, p, d < radius * 0.6 ? ice : Blocks.PACKED_ICE.defaultBlockState());
                        break;
                    }
                }
            }
        }
    }

    private static void icicle(WorldGenLevel level, BlockPos top, int length) {
        int n = 0;
        // Stops at the first non-air cell, so an icicle can be shorter than asked. Only its lowest
        // piece has TIP true.
        while (n < length && level.getBlockState(top.below(n)).isAir()) {
            n++;
        }
        for (int i = 0; i < n; i++) {
            set(level, top.below(i), CaveBlocksCold.ICICLE.defaultBlockState()
                    .setValue(HangingMossBlock.TIP, i == n - 1));
        }
    }

    private static boolean rock(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(CaveBlocksCold.FROST_ROCK)
                || s.is(BlockTags.DIRT) || s.is(Blocks.GRAVEL)
                || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.PACKED_ICE);
    }

    /**
     * This set does not test the cell itself, which lets pool overwrite rock.
     */
    private static void set(WorldGenLevel level, BlockPos p, BlockState state) {
        if (level.ensureCanWrite(p)) {
            level.setBlock(p, state, Block.UPDATE_CLIENTS);
        }
    }
}
