package com.pelvanor.tempest.world.gen;

import java.util.List;

/**
 * The spike test continent — pure math, no datapack. Coordinates are domain-warped by noise,
 * then soft signed distances to circular and ring-arc shapes give each region's weight. Regions:
 *
 * <ul>
 *   <li>{@code ocean} — everything outside the landmass</li>
 *   <li>{@code plains} — the base land</li>
 *   <li>{@code forest} — a disc around the center</li>
 *   <li>{@code mountains} — an arc of a ring north of the center</li>
 * </ul>
 */
public final class SpikeContinent implements ContinentLayout {
	public static final SpikeContinent INSTANCE = new SpikeContinent();

	/**
	 * These indices must match the order of REGIONS and PROFILES.
	 */
	static final int OCEAN = 0, PLAINS = 1, FOREST = 2, MOUNTAINS = 3;
	private static final List<String> REGIONS = List.of("ocean", "plains", "forest", "mountains");
	private static final List<RegionProfile> PROFILES = List.of(
			new RegionProfile(30f, 6f, 0f, 0.04f),     // ocean
			new RegionProfile(68f, 7f, 0f, 0.035f),    // plains
			new RegionProfile(76f, 5f, 0f, 0.07f),     // forest
			new RegionProfile(150f, 3.2f, 0.55f, 0.28f)  // mountains
	);

	// geometry, in blocks
	static final float LAND_RADIUS = 1400f;    // landmass radius
	static final float FOREST_RADIUS = 380f;   // forest radius
	static final float RING_RADIUS = 720f;     // mountain ring radius
	static final float RING_HALF_WIDTH = 170f; // radial half-width of the ring
	static final double RING_HALF_ANGLE = Math.toRadians(70);

	// per-thread memo of the last sampled column
	private static final ThreadLocal<long[]> LAST_KEY = ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE});
	private static final ThreadLocal<Sample[]> LAST = ThreadLocal.withInitial(() -> new Sample[1]);

	private SpikeContinent() {
	}

	@Override
	public List<String> regions() {
		return REGIONS;
	}

	@Override
	public List<RegionProfile> profiles() {
		return PROFILES;
	}

	@Override
	public Sample sample(int x, int z) {
		// x goes in the high 32 bits and z in the low. The mask keeps a negative z from
		// sign-extending over x.
		long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
		long[] lastKey = LAST_KEY.get();
		Sample[] last = LAST.get();
		// The initial key Long.MIN_VALUE equals the column x = Integer.MIN_VALUE, z = 0, so the
		// null check keeps that column from returning nothing.
		if (lastKey[0] == key && last[0] != null) {
			return last[0];
		}
		Sample s = compute(x, z);
		lastKey[0] = key;
		last[0] = s;
		return s;
	}

	private static Sample compute(int x, int z) {
		// two-level domain warp gives the irregular coastline
		double wx = x + 120.0 * GradientNoise2.fbm(x / 260.0, z / 260.0, 101) + 18.0 * GradientNoise2.noise(x / 55.0, z / 55.0, 102);
		double wz = z + 120.0 * GradientNoise2.fbm(x / 260.0, z / 260.0, 201) + 18.0 * GradientNoise2.noise(x / 55.0, z / 55.0, 202);
		double r = Math.sqrt(wx * wx + wz * wz);
		// Positive theta turns toward +X, and ±PI is south.
		double theta = Math.atan2(wx, -wz); // 0 = north (-Z)

		// signed "distance" to each region's edge (positive = inside)
		double sdLand = LAND_RADIUS - r;
		double sdForest = FOREST_RADIUS - r;
		double sdRing = RING_HALF_WIDTH - Math.abs(r - RING_RADIUS);
		// The angle margin times the radius gives an arc length in blocks. For example, 0.1 rad at
		// r 720 is 72 blocks. Math.max keeps the center from giving 0.
		double sdArc = (RING_HALF_ANGLE - Math.abs(theta)) * Math.max(r, 1.0);
		double sdMount = Math.min(sdRing, sdArc);

		// soft borders across a band on each side of the edge
		float land = smooth(sdLand, 90);
		float forest = smooth(sdForest, 80);
		float mount = smooth(sdMount, 110);

		// carve regions out of the land in priority order
		float[] w = new float[4];
		w[OCEAN] = 1f - land;
		w[MOUNTAINS] = land * mount;
		w[FOREST] = land * (1f - mount) * forest;
		w[PLAINS] = land * (1f - mount) * (1f - forest);
		return new Sample(w, land);
	}

	/** 0.5 at the region's edge, ramping from 0 to 1 over ±{@code band} blocks. */
	static float smooth(double sd, double band) {
		// At the edge, sd 0 gives t 0.5 and a value of 0.5. sd = -band gives 0, and sd = +band
		// gives 1.
		double t = (sd + band) / (2.0 * band);
		if (t <= 0) {
			return 0f;
		}
		if (t >= 1) {
			return 1f;
		}
		return (float) (t * t * (3.0 - 2.0 * t));
	}

	@Override
	public String biomeKey(int x, int y, int z) {
		Sample s = sample(x, z);
		float[] w = s.weights();
		// the region with the largest noise-scaled weight wins, so borders break up a little
		int best = OCEAN;
		// Zero weights are skipped. If every weight is zero, OCEAN stays the winner.
		double bestV = -1;
		for (int i = 0; i < w.length; i++) {
			if (w[i] <= 0f) {
				continue;
			}
			double v = w[i] * (0.65 + 0.35 * (1.0 + GradientNoise2.noise(x / 24.0, z / 24.0, 300 + i)));
			if (v > bestV) {
				bestV = v;
				best = i;
			}
		}
		switch (best) {
			case FOREST -> {
				// Forest or plains where the ocean weight exceeds 0.2 becomes beach.
				if (w[OCEAN] > 0.2f) {
					return "beach";
				}
				return w[FOREST] > 0.98f && Math.hypot(x, z) < 200 + 30 * GradientNoise2.noise(x / 40.0, z / 40.0, 400) ? "forest_core" : "forest";
			}
			case MOUNTAINS -> {
				return w[MOUNTAINS] > 0.97f ? "mountains_core" : "mountains";
			}
			case OCEAN -> {
				// Deep ocean needs almost pure ocean and an unwarped distance over 1750, which is
				// beyond LAND_RADIUS 1400.
				return w[OCEAN] > 0.995f && Math.hypot(x, z) > 1750 ? "deep_ocean" : "ocean";
			}
			default -> { // PLAINS
				return w[OCEAN] > 0.2f ? "beach" : "plains";
			}
		}
	}
}
