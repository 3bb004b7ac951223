package com.pelvanor.tempest.client.title.scene;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The camera loop: an ellipse whose height follows the measured floor via
 * Catmull-Rom, looking toward the cave.
 */
public final class ScenePath {

	/** The plot bounds. */
	public static final int MIN_X = -150;
	public static final int MAX_X = 200;
	public static final int MIN_Z = -165;
	public static final int MAX_Z = 160;

	/** The cave mouth. */
	public static final int CAVE_X = 0;
	public static final int CAVE_Z = 0;

	/** Length of one full loop. */
	public static final float PERIOD = 150f;

	/** The fog band, in blocks from the camera. */
	public static final float FOG_START = 40f;
	public static final float FOG_END = 190f;

	/** The sun direction, unit vector. */
	public static final Vector3f SUN = new Vector3f(-0.970f, 0.075f, 0.210f).normalize();

	// Flight line: an ellipse around (CX, CZ) with semi-axes A along U and B
	// along V; U points from the centre toward the origin, V is perpendicular.
	private static final float CX = 95f;
	private static final float CZ = 34f;
	private static final float A = 42f;
	private static final float B = 16f;
	private static final float UX;
	private static final float UZ;
	private static final float VX;
	private static final float VZ;

	static {
		// len = sqrt(95² + 34²) ≈ 100.9, so U ≈ (-0.942, -0.337).
		float len = net.minecraft.util.Mth.sqrt(CX * CX + CZ * CZ);
		UX = -CX / len;
		UZ = -CZ / len;
		VX = -UZ;
		VZ = UX;
	}

	private static final int SAMPLES = 256;
	private final float[] height = new float[SAMPLES];
	private float caveY = 80f;

	/** The floor line's XZ at {@code f}, before any smoothing or lift. */
	public static float[] xz(float f) {
		float a = 6.2831855f * f;
		// Starting at π puts f = 0 on the far side from the origin, near (134.5, 48.2). The sine
		// term only varies speed, since 1 + 0.32·cos stays positive.
		float theta = (float) Math.PI + a + 0.32f * net.minecraft.util.Mth.sin(a);
		float c = net.minecraft.util.Mth.cos(theta);
		float s = net.minecraft.util.Mth.sin(theta);
		return new float[] { CX + UX * A * c + VX * B * s, CZ + UZ * A * c + VZ * B * s };
	}

	/**
	 * Measures the real floor under the flight line on the built plot, so the
	 * camera rides the terrain instead of cutting through hills.
	 */
	public void fit(SceneData data) {
		float[] raw = new float[SAMPLES];
		for (int i = 0; i < SAMPLES; i++) {
			float[] p = xz(i / (float) SAMPLES);
			// The highest top within a 10-block radius, so the camera clears
			// hills and trunks beside the line, not just under it.
			int top = 0;
			for (int dx = -10; dx <= 10; dx += 2) {
				for (int dz = -10; dz <= 10; dz += 2) {
					if (dx * dx + dz * dz <= 100) {
						top = Math.max(top, data.topAt(net.minecraft.util.Mth.floor(p[0]) + dx,
								net.minecraft.util.Mth.floor(p[1]) + dz));
					}
				}
			}
			// The raw height sits 9 above the highest nearby top.
			raw[i] = top + 9f;
		}
		// Gaussian smoothing (sigma 10 samples), never more than 5 below the raw
		// height: hills are absorbed instead of followed.
		for (int i = 0; i < SAMPLES; i++) {
			float sum = 0f;
			float w = 0f;
			for (int k = -24; k <= 24; k++) {
				// Kernel exp(-k²/200) is sigma 10, cut at ±24; floorMod wraps since the loop is
				// closed.
				float g = (float) Math.exp(-(k * k) / 200.0);
				sum += g * raw[Math.floorMod(i + k, SAMPLES)];
				w += g;
			}
			this.height[i] = Math.max(sum / w, raw[i] - 5f);
		}
		// A second, lighter Gaussian pass (sigma 4 samples).
		float[] h2 = new float[SAMPLES];
		for (int i = 0; i < SAMPLES; i++) {
			float sum = 0f;
			float w = 0f;
			for (int k = -8; k <= 8; k++) {
				float g = (float) Math.exp(-(k * k) / 32.0);
				sum += g * this.height[Math.floorMod(i + k, SAMPLES)];
				w += g;
			}
			h2[i] = sum / w;
		}
		System.arraycopy(h2, 0, this.height, 0, SAMPLES);
		// Until fit runs, height is all zeros and caveY stays 80.
		this.caveY = data.groundAt(CAVE_X, CAVE_Z) + 8f;
	}

	/**
	 * The line at loop fraction {@code f}, in [0,1), written into {@code pos}
	 * and {@code look}.
	 */
	public void camera(float f, Vector3f pos, Vector3f look) {
		float[] p = xz(f);
		// Height: Catmull-Rom over the measured samples, plus a slow bob.
		float s = f * SAMPLES;
		int i = net.minecraft.util.Mth.floor(s);
		float t = s - i;
		float y0 = this.height[Math.floorMod(i - 1, SAMPLES)];
		float y1 = this.height[Math.floorMod(i, SAMPLES)];
		float y2 = this.height[Math.floorMod(i + 1, SAMPLES)];
		float y3 = this.height[Math.floorMod(i + 2, SAMPLES)];
		// Passes through y1 at t = 0 and y2 at t = 1.
		float y = 0.5f * (2f * y1 + (-y0 + y2) * t
				+ (2f * y0 - 5f * y1 + 4f * y2 - y3) * t * t
				+ (-y0 + 3f * y1 - 3f * y2 + y3) * t * t * t);
		// A ±1.2 bob, three cycles per loop.
		y += 1.2f * net.minecraft.util.Mth.sin(6.2831855f * f * 3f);
		pos.set(p[0], y, p[1]);
		// The look point sways sideways around the cave, at least 4 below the
		// camera and no higher than caveY.
		float sway = 6f * net.minecraft.util.Mth.sin(6.2831855f * f * 2f + 0.7f);
		// Sway runs along V, across the line to the cave.
		look.set(CAVE_X + VX * sway, Math.min(this.caveY, y - 4f), CAVE_Z + VZ * sway);
	}

	/** X of the path's long axis, a unit vector in XZ. */
	public static float ux() {
		return UX;
	}

	public static float uz() {
		return UZ;
	}
}
