/*
 * Places one kind of wild tree during world generation, at a size drawn between a minimum and a
 * maximum read from data. Each of the six static codecs builds its kind into every feature it
 * decodes. codec() maps a feature back to its kind's codec, and place() grows a tree only where
 * that kind's sapling could survive.
 */
package com.pelvanor.tempest.art.treesa;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * World-generation feature that grows a {@link WildTree} of one kind, with a
 * size picked between {@code min_size} and {@code max_size}. Each kind has its
 * own codec, since the kind itself is not part of the serialized data.
 */
public record WildTreeFeature(WildTree.Kind kind, float minSize, float maxSize)
        implements Feature {
    public static MapCodec<WildTreeFeature> codec(WildTree.Kind kind) {
        // Both sizes must lie in 0.3 to 1.0 and default to the ends of that range; the kind comes
        // from the argument, not the data.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.floatRange(0.3F, 1.0F).optionalFieldOf("min_size", 0.3F).forGetter(WildTreeFeature::minSize),
                        Codec.floatRange(0.3F, 1.0F).optionalFieldOf("max_size", 1.0F).forGetter(WildTreeFeature::maxSize))
                .apply(i, (lo, hi) -> new WildTreeFeature(kind, lo, hi)));
    }

    public static final MapCodec<WildTreeFeature>
            IMPERIAL_PINE = codec(WildTree.Kind.IMPERIAL_PINE),
            BLEACHTHORN = codec(WildTree.Kind.BLEACHTHORN),
            GRAVEWOOD = codec(WildTree.Kind.GRAVEWOOD),
            FIELD_ELM = codec(WildTree.Kind.FIELD_ELM),
            LINDEN = codec(WildTree.Kind.LINDEN),
            LOWLAND_ASH = codec(WildTree.Kind.LOWLAND_ASH);

    public MapCodec<WildTreeFeature> codec() {
        // The switch covers every kind, so each feature returns the same codec instance that
        // decodes its kind.
        return switch (kind) {
            case IMPERIAL_PINE -> IMPERIAL_PINE;
            case BLEACHTHORN -> BLEACHTHORN;
            case GRAVEWOOD -> GRAVEWOOD;
            case FIELD_ELM -> FIELD_ELM;
            case LINDEN -> LINDEN;
            case LOWLAND_ASH -> LOWLAND_ASH;
        };
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // Returns false and places nothing when the kind's sapling could not survive at pos.
        if (!kind.wood().sapling.defaultBlockState().canSurvive(level, pos)) return false;
        // With min 0.4, max 0.8 and a draw of 0.5, size is 0.4 + 0.5 * 0.4 = 0.6; if max is below
        // min the spread clamps to 0 and size equals min.
        float size = minSize + random.nextFloat() * Math.max(0, maxSize - minSize);
        return WildTree.grow(level, pos, random, kind, size, WildTree.coldHere(level, pos));
    }
}
