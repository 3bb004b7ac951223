package com.pelvanor.tempest.world.gen.caves.magicule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.world.magicule.MagiculeDensity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

/**
 * Placement filter that gates features by the magicule density at their position.
 *
 * <p>Below {@link #min} nothing passes; across {@code [min, full]} it passes
 * a smoothly rising fraction (so features appear randomly rather than in
 * hard bands); at or above {@link #full} everything passes. {@code full <= min}
 * is a hard threshold.</p>
 */
public record MagiculeDensityFilter(float min, float full) implements PlacementFilter {

    /**
     * Both fields are required; a full below min is accepted and acts as a hard threshold.
     */
    public static final MapCodec<MagiculeDensityFilter> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.floatRange(0f, 1f).fieldOf("min").forGetter(MagiculeDensityFilter::min),
            Codec.floatRange(0f, 1f).fieldOf("full").forGetter(MagiculeDensityFilter::full)
    ).apply(inst, MagiculeDensityFilter::new));

    public boolean shouldPlace(PlacementContext ctx, RandomSource random, BlockPos pos) {
        double d = MagiculeDensity.density(ctx.getLevel().getLevel(), pos);
        if (d < min) return false;
        // Checking full <= min here also keeps the division below off a zero or negative span.
        if (d >= full || full <= min) return true;
        double t = (d - min) / (full - min);
        // Smoothstep 3t² - 2t³: with min 0.4 and full 0.8, d = 0.5 gives t = 0.25 and a 0.156
        // chance; d = 0.6 gives 0.5.
        return random.nextDouble() < t * t * (3 - 2 * t); // smoothstep probability ramp
    }

    public MapCodec<MagiculeDensityFilter> codec() {
        return CODEC;
    }
}
