/*
 * Defines one placeable tree feature type per TreeShapesF.Kind, each carrying an optional size
 * range; placement checks the block under the origin, draws a size within the range and hands
 * growth to TreesF.grow.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.treesb.PlantsB;
import com.pelvanor.tempest.art.treesf.TreeShapesF;
import com.pelvanor.tempest.art.treesf.TreesF;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public record TreesFFeature(TreeShapesF.Kind kind, float minSize, float maxSize) implements Feature {

    /**
     * Caches one codec per kind, so codec(kind) returns the same instance that register() put in
     * the registry.
     */
    private static final Map<TreeShapesF.Kind, MapCodec<TreesFFeature>> CODECS = new EnumMap<>(TreeShapesF.Kind.class);

    public static MapCodec<TreesFFeature> codec(TreeShapesF.Kind kind) {
        return CODECS.computeIfAbsent(kind, k -> RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.3F, 1.0F).optionalFieldOf("min_size", 0.3F).forGetter(TreesFFeature::minSize),
                Codec.floatRange(0.3F, 1.0F).optionalFieldOf("max_size", 1.0F).forGetter(TreesFFeature::maxSize)
        ).apply(i, (lo, hi) -> new TreesFFeature(k, lo, hi))));
    }

    public static void register() {
        for (TreeShapesF.Kind k : TreeShapesF.Kind.values()) {
            // Each id is the kind's name in lower case followed by _tree.
            Registry.register(BuiltInRegistries.FEATURE_TYPE,
                    PelvanorTempest.id(k.name().toLowerCase(Locale.ROOT) + "_tree"), codec(k));
        }
    }

    @Override
    public MapCodec<TreesFFeature> codec() {
        return codec(kind);
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // Kinds that TreesF marks as rocky need rocky ground under the origin; every other kind
        // needs dirt or a block tagged as supporting vegetation.
        boolean ok = TreesF.rocky(kind)
                ? PlantsB.rockyGround(below)
                : below.is(BlockTags.DIRT) || below.is(BlockTags.SUPPORTS_VEGETATION);
        if (!ok) return false;
        // Uniform size between the bounds; for example, the defaults 0.3 and 1.0 with a draw of
        // 0.5 give 0.65, and if max_size is below min_size the spread clamps to 0, so min_size is
        // used.
        float size = minSize + random.nextFloat() * Math.max(0, maxSize - minSize);
        return TreesF.grow(level, pos, random, kind, size);
    }
}
