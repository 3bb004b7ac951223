/*
 * Exposes one channel of a ContinentLayout as a density function that depends only on the
 * horizontal x and z. The codec builds the record, and compileSampler wraps the same three fields
 * in a Sampler that calls the shared static value(). range() reports bounds from one of three
 * sources: the layout, the CanonContinent's capped offset, or a scan of the layout's profiles. An
 * offset channel with a positive heightCap on a CanonContinent goes through the capped path in
 * both value() and range(), so samples and bounds agree.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Density function that exposes one region-profile channel of a {@link ContinentLayout} as a DF.
 * The layout is read through its codec, so it can be chosen from data.
 */
public record RegionField(ContinentLayout layout, Channel channel, int heightCap) implements DensityFunction {
	/**
	 * height_cap defaults to 0, which means no cap, matching the two-argument constructor.
	 */
	public static final MapCodec<RegionField> CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(
					ContinentLayouts.CODEC.fieldOf("layout").forGetter(RegionField::layout),
					Channel.CODEC.fieldOf("channel").forGetter(RegionField::channel),
					Codec.INT.optionalFieldOf("height_cap", 0).forGetter(RegionField::heightCap))
			.apply(i, RegionField::new));

	public RegionField(ContinentLayout layout, Channel channel) {
		this(layout, channel, 0);
	}

	public enum Channel implements StringRepresentable {
		OFFSET("offset"),
		FACTOR("factor"),
		JAGGEDNESS("jaggedness"),
		RELIEF("relief"),
		CONTINENTS("continents");

		public static final StringRepresentable.EnumCodec<Channel> CODEC = StringRepresentable.fromEnum(Channel::values);

		private final String name;

		Channel(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return this.name;
		}

		/** The channel's per-region value (0 for {@code continents}). */
		float of(RegionProfile p) {
			// CONTINENTS has no per-profile value, so range() gives it a fixed interval before the
			// profile scan would use this 0.
			return switch (this) {
				case OFFSET -> p.offset();
				case FACTOR -> p.factor();
				case JAGGEDNESS -> p.jaggedness();
				case RELIEF -> p.relief();
				case CONTINENTS -> 0f;
			};
		}
	}

	/**
	 * The channel value at a horizontal position. {@code heightCap > 0} caps the {@code offset}
	 * channel through {@link CanonContinent#offset}.
	 */
	static float value(ContinentLayout layout, Channel channel, int heightCap, int x, int z) {
		// heightCap is ignored unless the channel is OFFSET and the layout is a CanonContinent.
		if (heightCap > 0 && channel == Channel.OFFSET && layout instanceof CanonContinent canon) {
			return canon.offset(x, z, heightCap);
		}
		return layout.channel(channel, x, z);
	}

	@Override
	public DensitySampler compileSampler(DensityFunction.CompileContext context) {
		return new Sampler(this.layout, this.channel, this.heightCap);
	}

	@Override
	public DensityFunction rewriteChildren(DfRewriteRule rule) {
		// There are no child density functions, so a rewrite returns this unchanged.
		return this;
	}

	@Override
	public Interval range() {
		// bounds from the layout (or the canon's capped offset) when it knows them
		float[] own = (this.heightCap > 0 && this.channel == Channel.OFFSET && this.layout instanceof CanonContinent canon)
				? canon.offsetBounds(this.heightCap) : this.layout.bounds(this.channel);
		if (own != null) {
			return Interval.of(own[0], own[1]);
		}
		if (this.channel == Channel.CONTINENTS) {
			return Interval.of(-0.601f, 0.601f);
		}
		// Scans every profile for the channel's extremes and pads both ends by 0.1% of the spread,
		// never less than 0.001. For example, offsets from -0.77 to 0.17 span 0.94, so pad = 1e-3
		// * max(1, 0.94) = 0.001.
		float lo = Float.MAX_VALUE;
		float hi = -Float.MAX_VALUE;
		for (RegionProfile p : this.layout.profiles()) {
			lo = Math.min(lo, this.channel.of(p));
			hi = Math.max(hi, this.channel.of(p));
		}
		// small headroom around the profile extremes
		float pad = 1e-3f * Math.max(1f, hi - lo);
		return Interval.of(lo - pad, hi + pad);
	}

	@Override
	public int domainAxes() {
		return 5;
	}

	@Override
	public MapCodec<? extends DensityFunction> codec() {
		return CODEC;
	}

	/**
	 * Ignores y and the context, so every point of a column gets the same value.
	 */
	private record Sampler(ContinentLayout layout, Channel channel, int heightCap) implements DensitySampler {
		@Override
		public float sampleValue(SamplerContext context, int x, int y, int z) {
			return RegionField.value(this.layout, this.channel, this.heightCap, x, z);
		}

		@Override
		public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
			DensitySampler.sampleVolumeNaive(context, buffer, volume, this);
		}
	}
}
