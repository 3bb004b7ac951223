/*
 * A world-gen feature that grows an Emberbark tree at a position, but only when the block directly
 * beneath passes the dragon-ground check. The tree gets a random size drawn from the configured
 * range.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.treesd.Emberbark;
import com.pelvanor.tempest.art.treesd.TreesD;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Plants an Emberbark tree on dragon ground, sized between {@code min_size} and {@code max_size}. */
public record EmberbarkFeature(float minSize, float maxSize) implements Feature {

    /**
     * Both bounds are limited to 0.3–1.0, and their defaults cover that whole range.
     */
    public static final MapCodec<EmberbarkFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.3f, 1.0f).optionalFieldOf("min_size", 0.3f).forGetter(EmberbarkFeature::minSize),
            Codec.floatRange(0.3f, 1.0f).optionalFieldOf("max_size", 1.0f).forGetter(EmberbarkFeature::maxSize))
            .apply(i, EmberbarkFeature::new));

    public MapCodec<EmberbarkFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // Returning false means nothing was placed and the size roll is skipped.
        if (!TreesD.dragonGround(level.getBlockState(pos.below()))) return false;
        // The size is uniform between the bounds. If max is below min, the span clamps to zero, so
        // min 0.8 and max 0.5 always gives 0.8.
        float size = minSize + random.nextFloat() * Math.max(0.0f, maxSize - minSize);
        // The grower's own success flag becomes the feature's result.
        return Emberbark.grow(level, pos, random, size);
    }
}
