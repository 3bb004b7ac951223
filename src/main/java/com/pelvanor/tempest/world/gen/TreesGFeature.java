/*
 * Defines three tree feature types, one per Tree constant, all sharing a record that carries an
 * optional size range. Placement draws a size, checks the block under the origin against that
 * tree's ground rule and grows the tree only if the check passes.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.treesg.ColeusPalm;
import com.pelvanor.tempest.art.treesg.Dustbole;
import com.pelvanor.tempest.art.treesg.KhushaPine;
import com.pelvanor.tempest.art.treesg.TreesG;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public record TreesGFeature(Tree tree, float minSize, float maxSize) implements Feature {

    public enum Tree {DUSTBOLE, COLEUS_PALM, KHUSHA_PINE}

    /**
     * Each call builds a new codec, so it runs once per tree to fill the constants below, and
     * codec() hands back those constants instead of rebuilding one.
     */
    private static MapCodec<TreesGFeature> codec(Tree tree) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.3F, 1.0F).optionalFieldOf("min_size", 0.3F).forGetter(TreesGFeature::minSize),
                Codec.floatRange(0.3F, 1.0F).optionalFieldOf("max_size", 1.0F).forGetter(TreesGFeature::maxSize)
        ).apply(i, (lo, hi) -> new TreesGFeature(tree, lo, hi)));
    }

    public static final MapCodec<TreesGFeature> DUSTBOLE_CODEC = codec(Tree.DUSTBOLE);
    public static final MapCodec<TreesGFeature> PALM_CODEC = codec(Tree.COLEUS_PALM);
    public static final MapCodec<TreesGFeature> PINE_CODEC = codec(Tree.KHUSHA_PINE);

    public static void register() {
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("dustbole"), DUSTBOLE_CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("coleus_palm"), PALM_CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("khusha_pine"), PINE_CODEC);
    }

    @Override
    public MapCodec<TreesGFeature> codec() {
        // Returns the constant registered for this tree, so a feature maps back to the type it was
        // decoded with.
        return switch (tree) {
            case DUSTBOLE -> DUSTBOLE_CODEC;
            case COLEUS_PALM -> PALM_CODEC;
            case KHUSHA_PINE -> PINE_CODEC;
        };
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // The size is drawn before the ground check, so a random float is used up even when
        // placement fails; a reversed range collapses to minSize.
        float size = minSize + random.nextFloat() * Math.max(0, maxSize - minSize);
        return switch (tree) {
            // The && skips growth when the ground check fails; otherwise the grow call's own
            // result decides success.
            case DUSTBOLE -> TreesG.orbicGround(below)
                    && Dustbole.grow(level, pos, random, size);
            case COLEUS_PALM -> TreesG.desertGround(below)
                    && ColeusPalm.grow(level, pos, random, size);
            case KHUSHA_PINE -> TreesG.ridgeGround(below)
                    && KhushaPine.grow(level, pos, random, size);
        };
    }
}
