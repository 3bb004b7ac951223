package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Biome source driven by the same {@link ContinentLayout} that drives terrain. The biome is picked
 * via {@link ContinentLayout#biomeKey}, a key mapped to a biome here, optionally overridden by patches.
 */
public final class RegionMapBiomeSource extends BiomeSource {

	/**
	 * The validation guarantees the plains fallback for codec-built sources. The direct
	 * constructors don't check, so there fallback can be null.
	 */
	public static final MapCodec<RegionMapBiomeSource> CODEC = RecordCodecBuilder.<RegionMapBiomeSource>mapCodec(instance -> instance
			.group(
					ContinentLayouts.CODEC.fieldOf("layout").forGetter(s -> s.layout),
					Codec.unboundedMap(Codec.STRING, Biome.CODEC).fieldOf("biomes").forGetter(s -> s.biomes),
					Codec.unboundedMap(Codec.STRING, Patch.CODEC.listOf()).optionalFieldOf("patches", Map.of())
							.forGetter(s -> s.patches))
			.apply(instance, RegionMapBiomeSource::new))
			.validate(source -> source.biomes.containsKey("plains")
					? DataResult.success(source)
					: DataResult.error(() -> "region_map needs a \"plains\" biome"));

	/**
	 * A biome override inside another key's biome. Limited to a Y range, optionally to a minimum
	 * depth below the surface, and shaped by 2D noise: either above a threshold ({@code above}) or
	 * within a band around zero ({@code band}).
	 */
	public record Patch(Holder<Biome> biome, float scale, int salt, float above, float band, int minY, int maxY,
			int belowSurface) {
		/**
		 * This converts a block count to climate depth units. For example, below_surface 64 gives
		 * 64 / 128 = 0.5.
		 */
		static final double BLOCKS_PER_DEPTH = 128.0;
		public static final Codec<Patch> CODEC = RecordCodecBuilder.create(i -> i.group(
				Biome.CODEC.fieldOf("biome").forGetter(Patch::biome),
				Codec.floatRange(1f, 4096f).optionalFieldOf("scale", 64f).forGetter(Patch::scale),
				Codec.INT.optionalFieldOf("salt", 0).forGetter(Patch::salt),
				Codec.FLOAT.optionalFieldOf("above", -2f).forGetter(Patch::above),
				Codec.FLOAT.optionalFieldOf("band", 0f).forGetter(Patch::band),
				Codec.INT.optionalFieldOf("min_y", Integer.MIN_VALUE).forGetter(Patch::minY),
				Codec.INT.optionalFieldOf("max_y", Integer.MAX_VALUE).forGetter(Patch::maxY),
				Codec.INT.optionalFieldOf("below_surface", 0).forGetter(Patch::belowSurface)
		).apply(i, Patch::new));

		boolean matches(int x, int y, int z, DoubleSupplier depth) {
			if (y < this.minY || y > this.maxY) {
				return false;
			}
			// depth is in climate units; convert the block count to compare
			if (this.belowSurface > 0 && depth != null && depth.getAsDouble() < this.belowSurface / BLOCKS_PER_DEPTH) {
				return false;
			}
			// no band and a minimal threshold: matches everywhere in the Y range
			if (this.band <= 0f && this.above <= -1.5f) {
				return true;
			}
			// The salt shifts the noise seed from 700, so patches with different salts get
			// independent shapes.
			double n = GradientNoise2.fbm((double) x / this.scale, (double) z / this.scale, 700 + this.salt);
			// A positive band takes precedence, and in that case above is ignored.
			return this.band > 0f ? Math.abs(n) < this.band : n > this.above;
		}
	}

	private final ContinentLayout layout;
	private final Map<String, Holder<Biome>> biomes;
	private final Map<String, List<Patch>> patches;
	private final Holder<Biome> fallback;

	/** The continent layout this source was built from. */
	public ContinentLayout layout() {
		return this.layout;
	}

	public RegionMapBiomeSource(ContinentLayout layout, Map<String, Holder<Biome>> biomes) {
		this(layout, biomes, Map.of());
	}

	public RegionMapBiomeSource(ContinentLayout layout, Map<String, Holder<Biome>> biomes, Map<String, List<Patch>> patches) {
		this.layout = layout;
		// The maps are copied, so later changes to the caller's maps don't affect this source.
		this.biomes = Map.copyOf(biomes);
		this.patches = Map.copyOf(patches);
		this.fallback = biomes.get("plains");
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// distinct() drops biomes that appear both as a key's biome and in patches, or in several
		// patches.
		return Stream.concat(this.biomes.values().stream(), this.patches.values().stream().flatMap(Collection::stream).map(Patch::biome)).distinct();
	}

	@Override
	public BiomeResolver createResolver(Climate.Sampler sampler) {
		// picks in block coords at the quart center; depth is sampled lazily from the climate
		return (qx, qy, qz) -> this.biomeAt(
				QuartPos.toBlock(qx) + 2, QuartPos.toBlock(qy) + 2, QuartPos.toBlock(qz) + 2,
				(DoubleSupplier) () -> Climate.unquantizeCoord(sampler.sample(qx, qy, qz).depth()));
	}

	public Holder<Biome> biomeAt(int x, int y, int z, Climate.Sampler sampler) {
		return this.biomeAt(x, y, z, (DoubleSupplier) () -> Climate.unquantizeCoord(
				sampler.sample(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z)).depth()));
	}

	/** For contexts with no climate sampler; the depth check of patches is skipped. */
	public Holder<Biome> biomeAt(int x, int y, int z) {
		return this.biomeAt(x, y, z, (DoubleSupplier) null);
	}

	/** {@code depth} = the climate depth at the position; {@code null} if unknown. */
	public Holder<Biome> biomeAt(int x, int y, int z, DoubleSupplier depth) {
		String key = this.layout.biomeKey(x, y, z);
		List<Patch> over = this.patches.get(key);
		if (over != null) {
			// Patches are tried in list order, and the first match wins.
			for (Patch p : over) {
				if (p.matches(x, y, z, depth)) {
					return p.biome();
				}
			}
		}
		Holder<Biome> b = this.biomes.get(key);
		// Keys with no mapped biome fall back to plains.
		return b != null ? b : this.fallback;
	}

}
