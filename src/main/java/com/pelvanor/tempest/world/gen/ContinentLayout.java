package com.pelvanor.tempest.world.gen;

import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * A continent: a set of named regions plus a function that turns a block position
 * into how strongly each of those regions owns it, with the biome pick and the
 * climate blend built on top.
 */
public interface ContinentLayout {
    /** The continent's regions. */
    List<String> regions();

    /** The climate profiles, parallel to {@link #regions}. */
    List<RegionProfile> profiles();

    /** The per-region ownership at ({@code x}, {@code z}), plus the land signal. */
    Sample sample(int x, int z);

    /** The biome key for the block at ({@code x}, {@code y}, {@code z}). */
    String biomeKey(int x, int y, int z);

    /** Any value of the density field. {@link RegionField.Channel#CONTINENTS} comes from
     *  {@link #continents}; every other channel is the ownership-weighted blend. */
    default float channel(RegionField.Channel channel, int x, int z) {
        return channel == RegionField.Channel.CONTINENTS
                ? continents(x, z)
                : blended(x, z, channel::of);
    }

    /** Bounds for a channel, or {@code null} when the layout gives none. */
    default float[] bounds(RegionField.Channel channel) {
        // Callers must handle null; it means this layout gives no bounds for the channel.
        return null;
    }

    /** Ownership-weighted blend of any profile channel, picked by {@code f}. */
    default float blended(int x, int z, ToDoubleFunction<RegionProfile> f) {
        float[] w = sample(x, z).weights();
        List<RegionProfile> profs = profiles();
        double v = 0.0;
        for (int i = 0; i < w.length; i++) {
            // Zero weights skip the profile lookup. Weights are not normalised here, so the result
            // is an average only when they sum to 1.
            if (w[i] != 0.0f) v += w[i] * f.applyAsDouble(profs.get(i));
        }
        return (float) v;
    }

    /** The continents term, derived from the sample's land signal. */
    default float continents(int x, int z) {
        // Maps land 0..1 to -0.6..0.6; for example, land 0.5 gives 0, land 1.0 gives 0.6 and land
        // 0.0 gives -0.6.
        return (sample(x, z).land() - 0.5f) * 1.2f;
    }

    /**
     * Continent-generation state for one position.
     *
     * @param weights ownership per region, parallel to {@link ContinentLayout#regions}.
     * @param land    the land signal at that position; see {@link ContinentLayout#continents}.
     */
    record Sample(float[] weights, float land) {
    }
}
