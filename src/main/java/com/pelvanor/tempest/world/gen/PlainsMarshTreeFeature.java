/*
 * One feature record covers three tree kinds, each placed only on its own type of ground. The tree
 * kind is fixed by which of the three codecs decoded the record, not by a serialized field. All
 * three share the same size range, and placement draws a size before dispatching to the matching
 * ground test and grower.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.treesc.AmberPalm;
import com.pelvanor.tempest.art.treesc.PlainsMarshPlants;
import com.pelvanor.tempest.art.treesc.SissWillow;
import com.pelvanor.tempest.art.treesc.SunshadeTree;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Plants one of the Plains/Marsh trees (Sunshade / Siss Willow / Amber Palm), each on its own kind of
 *  ground; each tree has its own codec, and all share the same size range. */
public record PlainsMarshTreeFeature(Tree tree, float minSize, float maxSize) implements Feature {

    /** The three Plains/Marsh trees. */
    public enum Tree { SUNSHADE, SISS_WILLOW, AMBER_PALM }

    /**
     * The tree kind is captured in the constructor lambda, so only min_size and max_size appear in
     * the data. Both accept 0.3–1.0 and default to that full range.
     */
    private static MapCodec<PlainsMarshTreeFeature> codec(Tree tree) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.3f, 1.0f).optionalFieldOf("min_size", 0.3f).forGetter(PlainsMarshTreeFeature::minSize),
                Codec.floatRange(0.3f, 1.0f).optionalFieldOf("max_size", 1.0f).forGetter(PlainsMarshTreeFeature::maxSize))
                .apply(i, (a, b) -> new PlainsMarshTreeFeature(tree, a, b)));
    }

    public static final MapCodec<PlainsMarshTreeFeature> SUNSHADE_CODEC = codec(Tree.SUNSHADE);
    public static final MapCodec<PlainsMarshTreeFeature> WILLOW_CODEC = codec(Tree.SISS_WILLOW);
    public static final MapCodec<PlainsMarshTreeFeature> PALM_CODEC = codec(Tree.AMBER_PALM);

    /**
     * Returns the codec for this record's tree kind, so encoding goes through the same codec that
     * would decode it back to that kind.
     */
    public MapCodec<PlainsMarshTreeFeature> codec() {
        return switch (tree) {
            case SUNSHADE -> SUNSHADE_CODEC;
            case SISS_WILLOW -> WILLOW_CODEC;
            case AMBER_PALM -> PALM_CODEC;
        };
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // The size is drawn before any ground check, so the random source advances even when
        // placement is rejected. If max is below min, the size clamps to minSize.
        float size = minSize + random.nextFloat() * Math.max(0.0f, maxSize - minSize);
        return switch (tree) {
            // The && short-circuits, so a grower runs only when the block below matches that
            // tree's ground test; otherwise the result is false.
            case SUNSHADE -> PlainsMarshPlants.plainsGround(below) && SunshadeTree.grow(level, pos, random, size);
            case SISS_WILLOW -> PlainsMarshPlants.marshGround(below) && SissWillow.grow(level, pos, random, size);
            case AMBER_PALM -> PlainsMarshPlants.warmGround(below) && AmberPalm.grow(level, pos, random, size);
        };
    }
}
