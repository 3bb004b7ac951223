/*
 * Places trees of one fixed kind. codec(kind) builds and caches a MapCodec per kind that decodes
 * only min_size and max_size and binds the kind itself. register() registers three of these codecs
 * as feature types. place() checks the block below, draws a random size within the range and hands
 * the work to TreeBuilderB.grow.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.treesb.TreeBuilderB;
import com.pelvanor.tempest.art.treesb.TreeShapesB;

import java.util.EnumMap;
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

/**
 * World-gen feature that grows a {@link TreeShapesB.Kind} tree via {@link TreeBuilderB}. The kind is
 * bound in the codec; {@code min_size}/{@code max_size} set the random size range.
 */
public record TreesBFeature(TreeShapesB.Kind kind, float minSize, float maxSize) implements Feature {
	/**
	 * Caching per kind makes codec() on an instance return the same codec object that register()
	 * put in the registry.
	 */
	private static final Map<TreeShapesB.Kind, MapCodec<TreesBFeature>> CODECS = new EnumMap<>(TreeShapesB.Kind.class);

	public static MapCodec<TreesBFeature> codec(TreeShapesB.Kind kind) {
		return CODECS.computeIfAbsent(kind, k -> RecordCodecBuilder.mapCodec(i -> i
				.group(
						Codec.floatRange(0.3f, 1f).optionalFieldOf("min_size", 0.3f).forGetter(TreesBFeature::minSize),
						Codec.floatRange(0.3f, 1f).optionalFieldOf("max_size", 1f).forGetter(TreesBFeature::maxSize))
				.apply(i, (lo, hi) -> new TreesBFeature(k, lo, hi))));
	}

	/** Registers the jura/mossbark/crystalleaf feature types. */
	public static void register() {
		// Each pair holds the registry id path and the Kind constant name; valueOf throws if the
		// name is not a Kind.
		for (String[] t : new String[][]{{"jura_young_tree", "JURA"}, {"mossbark_tree", "MOSSBARK"}, {"crystalleaf_tree", "CRYSTALLEAF"}}) {
			Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id(t[0]),
					codec(TreeShapesB.Kind.valueOf(t[1])));
		}
	}

	@Override
	public MapCodec<TreesBFeature> codec() {
		return codec(this.kind);
	}

	@Override
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
		BlockState below = level.getBlockState(pos.below());
		// Placement fails, placing nothing, unless the block below is in the dirt tag or the
		// supports-vegetation tag.
		if (!below.is(BlockTags.DIRT) && !below.is(BlockTags.SUPPORTS_VEGETATION)) {
			return false;
		}
		// The size is uniform from minSize up to maxSize, for example 0.3 + 0.5 * 0.7 = 0.65. If
		// maxSize is below minSize, the clamp makes it exactly minSize.
		float size = this.minSize + random.nextFloat() * Math.max(0f, this.maxSize - this.minSize);
		// The feature's success is whatever grow reports.
		return TreeBuilderB.grow(level, pos, random, this.kind, size);
	}
}
