/*
 * Places one pine during world generation: it checks the ground below the origin, rolls a size
 * within the configured range, and passes that size and a local cold flag to CanaatPine.grow,
 * whose result reports success.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CanaatPine;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Places one {@link CanaatPine} at a random size between {@code minSize} and {@code maxSize}, on
 * ground that supports vegetation.
 */
public record CanaatPineFeature(float minSize, float maxSize) implements Feature<CanaatPineFeature> {

    /**
     * Each bound must lie in 0.3..1.0, and an absent field defaults to the widest range.
     */
    public static final MapCodec<CanaatPineFeature> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.floatRange(0.3F, 1.0F).optionalFieldOf("min_size", 0.3F).forGetter(CanaatPineFeature::minSize),
            Codec.floatRange(0.3F, 1.0F).optionalFieldOf("max_size", 1.0F).forGetter(CanaatPineFeature::maxSize)
    ).apply(inst, CanaatPineFeature::new));

    public MapCodec<CanaatPineFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // Returning false places nothing.
        if (!level.getBlockState(pos.below()).is(BlockTags.SUPPORTS_VEGETATION)) return false;
        // Math.max turns a reversed range into zero spread, so size is then just minSize; for
        // example, min 0.4, max 0.8 and a roll of 0.5 give 0.6.
        float size = minSize + random.nextFloat() * Math.max(0, maxSize - minSize);
        return CanaatPine.grow(level, pos, random, size, CanaatPine.coldHere(level, pos));
    }
}
