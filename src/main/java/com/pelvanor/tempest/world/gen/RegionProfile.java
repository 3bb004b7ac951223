package com.pelvanor.tempest.world.gen;

/** A region's terrain-shape target; the {@code offset} channel is derived by {@link #offset()}. */
public record RegionProfile(float height, float factor, float jaggedness, float relief) {
	/** The {@code offset} this target implies: {@code (height + 64) / 128 - 1.5}. */
	public float offset() {
		// For example, height 64 gives 128 / 128 - 1.5 = -0.5.
		return (this.height + 64f) / 128f - 1.5f;
	}
}
