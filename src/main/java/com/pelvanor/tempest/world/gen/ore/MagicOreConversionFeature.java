package com.pelvanor.tempest.world.gen.ore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.MagicOre;
import com.pelvanor.tempest.world.magicule.MagiculeDensity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Turns blocks in {@code MagicOre.TURNS_TO_MAGIC_ORE} around the placement into magic ore.
 *
 * The chance grows with the {@link com.pelvanor.tempest.world.magicule.MagiculeDensity} at the
 * placement and fades out with height between {@code fullAt} and {@code top}. At or above
 * {@code top} nothing is converted.
 */
public record MagicOreConversionFeature(int radius, float min, float full, float maxChance, int top, int fullAt) implements Feature {

    /**
     * top and full_at are unbounded. If top is at or below full_at, depthFactor becomes a step.
     */
    public static final MapCodec<MagicOreConversionFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 8).optionalFieldOf("radius", 4).forGetter(MagicOreConversionFeature::radius),
            Codec.floatRange(0, 1).optionalFieldOf("min", 0.6f).forGetter(MagicOreConversionFeature::min),
            Codec.floatRange(0, 1).optionalFieldOf("full", 1.0f).forGetter(MagicOreConversionFeature::full),
            Codec.floatRange(0, 1).optionalFieldOf("max_chance", 0.5f).forGetter(MagicOreConversionFeature::maxChance),
            Codec.INT.optionalFieldOf("top", 16).forGetter(MagicOreConversionFeature::top),
            Codec.INT.optionalFieldOf("full_at", -40).forGetter(MagicOreConversionFeature::fullAt)
    ).apply(i, MagicOreConversionFeature::new));

    public MapCodec<MagicOreConversionFeature> codec() {
        return CODEC;
    }

    /** 1.0 up to {@code fullAt}, falling linearly to 0.0 at {@code top}. */
    public double depthFactor(int y) {
        // Example: top 16, fullAt -40 and y -12 give 28 / 56 = 0.5.
        if (y >= top) return 0;
        if (y <= fullAt || top <= fullAt) return 1;
        return (double) (top - y) / (top - fullAt);
    }

    /** Conversion chance at a given density: 0 below {@code min}, ramping to {@code maxChance} at {@code full}, on a smoothstep so it eases in. */
    public double chance(double density) {
        // Example: min 0.6, full 1.0, maxChance 0.5 and density 0.8 give t 0.5 and a chance of
        // 0.25. If full is at or below min, the ramp becomes a step at min.
        if (density < min) return 0;
        if (density >= full || full <= min) return maxChance;
        double t = (density - min) / (full - min);
        return maxChance * t * t * (3 - 2 * t);
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // Density and height are read once at the centre and apply to the whole cube.
        double chance = chance(MagiculeDensity.density(level.getLevel(), pos)) * depthFactor(pos.getY());
        if (chance <= 0) return false;

        boolean any = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // A cube of (2r+1)^3 cells, 729 at radius 4. A random draw is taken only for convertible
        // blocks.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    p.setWithOffset(pos, dx, dy, dz);
                    if (!MagicOreRingFeature.writable(level, p)) continue;

                    BlockState s = level.getBlockState(p);
                    if (!s.is(MagicOre.TURNS_TO_MAGIC_ORE)) continue;
                    if (random.nextDouble() >= chance) continue;

                    level.setBlock(p, MagicOre.oreFor(s), Block.UPDATE_CLIENTS);
                    any = true;
                }
            }
        }
        return any;
    }
}
