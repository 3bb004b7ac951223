/*
 * A world-gen feature that grows a jura tree when the block underneath is tagged as dirt or as
 * supporting vegetation. The tree is scaled by a random size within the configured bounds.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.JuraTree;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Plants a jura tree on dirt or vegetation-supporting ground. */
public record JuraTreeFeature(float minSize, float maxSize) implements Feature {

    /**
     * Sizes may range from 0.5 to 1.2, so configured trees can exceed scale 1. By default the
     * bounds are 0.8 to 1.0.
     */
    public static final MapCodec<JuraTreeFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.5f, 1.2f).optionalFieldOf("min_size", 0.8f).forGetter(JuraTreeFeature::minSize),
            Codec.floatRange(0.5f, 1.2f).optionalFieldOf("max_size", 1.0f).forGetter(JuraTreeFeature::maxSize))
            .apply(i, JuraTreeFeature::new));

    public MapCodec<JuraTreeFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // Matching either tag is enough, and the test looks only at the single block below pos.
        if (!below.is(BlockTags.DIRT) && !below.is(BlockTags.SUPPORTS_VEGETATION)) return false;
        // For example, the default bounds with a roll of 0.25 give 0.8 + 0.25 × 0.2 = 0.85. An
        // inverted range clamps to minSize.
        float size = minSize + random.nextFloat() * Math.max(0.0f, maxSize - minSize);
        return JuraTree.grow(level, pos, random, size);
    }
}
