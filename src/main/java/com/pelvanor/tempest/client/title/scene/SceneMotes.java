package com.pelvanor.tempest.client.title.scene;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Per-frame billboards for the scene's air: fireflies, falling leaves, and
 * sparkles rising around the cave. The quads face the camera, built from its
 * right and up vectors.
 */
final class SceneMotes {

	// Mote counts per category, and an upper bound on quads per frame.
	static final int FIREFLIES = 110;
	static final int LEAVES = 70;
	static final int CAVE_SPARKLES = 90;
	static final int LOOSE_SPARKLES = 50;
	/**
	 * Fireflies and sparkles emit up to two quads each, leaves one: 2·110 + 70 + 2·90 + 2·50 =
	 * 570, within this bound.
	 */
	static final int MAX_QUADS = 586;

	private final SceneData data;
	private final Vector3f right = new Vector3f();
	private final Vector3f up = new Vector3f();
	private float camX;
	private float camY;
	private float camZ;

	SceneMotes(SceneData data) {
		this.data = data;
	}

	/**
	 * Generates the frame: glowing halos into {@code glow}, sparkle cores into
	 * {@code flare}, leaves into {@code leaf}.
	 */
	void fill(float t, Vector3f eye, Vector3f forward, BufferBuilder glow, BufferBuilder flare, BufferBuilder leaf) {
		this.camX = eye.x;
		this.camY = eye.y;
		this.camZ = eye.z;
		// right lies in the horizontal plane; up is then perpendicular to both right and forward.
		forward.cross(0f, 1f, 0f, this.right).normalize();
		this.right.cross(forward, this.up).normalize();
		// Spawn volumes centre on the view even when it tilts far up or down.
		float fx = forward.x;
		float fz = forward.z;
		float fl = net.minecraft.util.Mth.sqrt(fx * fx + fz * fz);
		fx /= fl;
		fz /= fl;

		// Channel salts keep each category's motion independent.
		this.fireflies(t, fx, fz, glow);
		this.leaves(t, fx, fz, leaf);
		this.sparkles(t, fx, fz, glow, flare);
	}

	// --- fireflies -------------------------------------------------------

	private void fireflies(float t, float fx, float fz, BufferBuilder glow) {
		float box = 64f;
		// cx and cz are the box's min corner, placed so its centre sits 26 blocks ahead of the
		// camera.
		float cx = this.camX + fx * 26f - box * 0.5f;
		float cz = this.camZ + fz * 26f - box * 0.5f;
		for (int i = 0; i < FIREFLIES; i++) {
			float ph = r(i, 1) * TAU;
			// Wrapping keeps each mote inside the box, so motes left behind re-enter on the far
			// side as the camera moves.
			float x = wrap(r(i, 2) * box + 2.5f * net.minecraft.util.Mth.sin(t * (0.21f + 0.1f * r(i, 3)) + ph), cx, box);
			float z = wrap(r(i, 4) * box + 2.5f * net.minecraft.util.Mth.cos(t * (0.17f + 0.1f * r(i, 5)) + ph), cz, box);
			// Fade at the volume's edges so nothing pops at the spawn bounds.
			float edge = edge(x - cx, box) * edge(z - cz, box);
			if (edge <= 0.01f) {
				continue;
			}
			int surface = this.data.topAt(net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
			// Hover a little above the column's top block.
			float y = surface + 1.2f + r(i, 6) * 4.5f + 0.7f * net.minecraft.util.Mth.sin(t * 0.6f + ph * 2f);
			float blink = 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * (0.9f + 0.8f * r(i, 7)) + ph * 3f);
			// Blink values below 0.35 are fully dark.
			float lit = smooth(0.35f, 1f, blink) * edge;
			if (lit <= 0.02f) {
				continue; // dark between blinks
			}
			// Two tints: yellow-green and warm gold.
			int warm = r(i, 8) < 0.7f ? 0xD8FF6A : 0xFFE27A;
			// Halo first so the bright core draws on top of it.
			quad(glow, x, y, z, 0.90f, 0f, warm, 0.45f * lit, false, 0f);
			quad(glow, x, y, z, 0.22f, 0f, 0xFFFFE0, 0.95f * lit, false, 0f);
		}
	}

	// --- leaves ----------------------------------------------------------

	private void leaves(float t, float fx, float fz, BufferBuilder leaf) {
		float box = 40f;
		float tall = 26f;
		float cx = this.camX + fx * 16f - box * 0.5f;
		float cz = this.camZ + fz * 16f - box * 0.5f;
		// Leaves fall from 10 above the camera to 16 below it, then wrap back to the top.
		float floor = this.camY - 16f;
		for (int i = 0; i < LEAVES; i++) {
			float ph = r(i, 11) * TAU;
			float speed = 0.7f + 0.5f * r(i, 12);
			// The -0.45·t term gives all leaves a steady drift toward -X.
			float x = wrap(r(i, 13) * box - t * 0.45f + 1.4f * net.minecraft.util.Mth.sin(t * 1.1f + ph), cx, box);
			float z = wrap(r(i, 14) * box + 1.0f * net.minecraft.util.Mth.cos(t * 0.9f + ph), cz, box);
			// positiveModulo keeps the fall offset in [0, tall), so y only decreases between
			// wraps.
			float y = floor + tall - net.minecraft.util.Mth.positiveModulo(r(i, 15) * tall + t * speed, tall);
			float edge = edge(x - cx, box) * edge(z - cz, box) * edge(y - floor, tall);
			if (edge <= 0.01f) {
				continue;
			}
			// Three tints: orange, peach, pale cream.
			float kind = r(i, 16);
			int tint = kind < 0.3f ? 0xFFC070 : kind < 0.6f ? 0xFFD8A8 : 0xE8E0C8;
			// Tumble: spins about the view axis and narrows to a sliver.
			float spin = t * (0.8f + 1.2f * r(i, 17)) + ph;
			// flip stays in [0.35, 1], so a leaf never vanishes edge-on.
			float flip = 0.35f + 0.65f * Math.abs(net.minecraft.util.Mth.cos(t * (1.3f + r(i, 18)) + ph));
			quad(leaf, x, y, z, 0.32f, spin, tint, 0.95f * edge, true, flip);
		}
	}

	// --- sparkles --------------------------------------------------------

	private void sparkles(float t, float fx, float fz, BufferBuilder glow, BufferBuilder flare) {
		// Cave sparkles spiral outward and climb around the cave at the origin.
		int cx = 0;
		int cz = 0;
		// The cave ground is sampled once per frame and shared by all cave sparkles.
		int ground = this.data.groundAt(cx, cz);
		for (int i = 0; i < CAVE_SPARKLES; i++) {
			// Spawn on a disc centred on the cave; squaring the random keeps
			// most of them close in.
			float a = r(i, 21) * TAU;
			// rad lies in [3, 33); a random of 0.5 gives 3 + 30·0.25 = 10.5.
			float rad = 3f + 30f * r(i, 22) * r(i, 22);
			float life = 10f + 10f * r(i, 23);
			// age is the fraction of the life cycle, in [0, 1).
			float age = net.minecraft.util.Mth.positiveModulo(t + r(i, 24) * life, life) / life;
			float x = cx + net.minecraft.util.Mth.cos(a + age * 0.6f) * rad;
			float z = cz + net.minecraft.util.Mth.sin(a + age * 0.6f) * rad;
			// Start above the cave ground or six below the column top, whichever
			// is higher, then climb.
			float y = Math.max(ground, this.data.topAt(net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z)) - 6) + 1f
					+ age * (14f + 10f * r(i, 25));
			// Fades in over the first 15% of life and out over the last 30%.
			float fade = smooth(0f, 0.15f, age) * (1f - smooth(0.7f, 1f, age));
			// Twinkle stays in [0.3, 1].
			float tw = 0.65f + 0.35f * net.minecraft.util.Mth.sin(t * 5f + i);
			spark(glow, flare, x, y, z, fade * tw, t + i);
		}
		// Loose sparkles drifting in a box ahead of the camera.
		float box = 56f;
		float bx = this.camX + fx * 22f - box * 0.5f;
		float bz = this.camZ + fz * 22f - box * 0.5f;
		for (int i = 0; i < LOOSE_SPARKLES; i++) {
			float life = 8f + 8f * r(i, 31);
			float age = net.minecraft.util.Mth.positiveModulo(t + r(i, 32) * life, life) / life;
			float x = wrap(r(i, 33) * box + 1.5f * net.minecraft.util.Mth.sin(t * 0.3f + i), bx, box);
			float z = wrap(r(i, 34) * box, bz, box);
			float edge = edge(x - bx, box) * edge(z - bz, box);
			float y = this.data.topAt(net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z)) + 1f + r(i, 35) * 6f + age * 5f;
			float fade = smooth(0f, 0.2f, age) * (1f - smooth(0.6f, 1f, age));
			// Loose sparkles stay at no more than 55% of full strength.
			spark(glow, flare, x, y, z, fade * edge * 0.55f, t + i);
		}
	}

	private void spark(BufferBuilder glow, BufferBuilder flare, float x, float y, float z, float a, float seed) {
		if (a <= 0.02f) {
			return;
		}
		quad(glow, x, y, z, 0.70f, 0f, 0x5AD8FF, 0.35f * a, false, 0f);
		// Only the core spins, by seed·0.7.
		quad(flare, x, y, z, 0.32f, seed * 0.7f, 0xC8F6FF, a, false, 0f);
	}

	// --- camera-facing quads ----------------------------------------------

	/**
	 * One camera-facing quad, spun by {@code spin} inside the view plane; with
	 * {@code squeeze}, its width is scaled by {@code flip}.
	 */
	private void quad(BufferBuilder b, float x, float y, float z, float size, float spin, int rgb, float alpha,
			boolean squeeze, float flip) {
		if (alpha <= 0.005f) {
			return;
		}
		float c = net.minecraft.util.Mth.cos(spin);
		float s = net.minecraft.util.Mth.sin(spin);
		// Squeeze narrows only the spun horizontal axis.
		float w = squeeze ? size * flip : size;
		// a is the spun right axis and b the spun up axis; corners sit at ±a ±b, so size is the
		// half-width.
		float ax = (this.right.x * c + this.up.x * s) * w;
		float ay = (this.right.y * c + this.up.y * s) * w;
		float az = (this.right.z * c + this.up.z * s) * w;
		float bx = (-this.right.x * s + this.up.x * c) * size;
		float by = (-this.right.y * s + this.up.y * c) * size;
		float bz = (-this.right.z * s + this.up.z * c) * size;
		// Positions are relative to the scene's min corner.
		x -= (float) this.data.minX;
		z -= (float) this.data.minZ;
		int a = Math.clamp((int) (alpha * 255f), 0, 255);
		int r = rgb >> 16 & 0xFF;
		int g = rgb >> 8 & 0xFF;
		int bl = rgb & 0xFF;
		// Corners go around the quad in order, as QUADS topology needs.
		b.addVertex(x - ax - bx, y - ay - by, z - az - bz).setUv(0f, 1f).setColor(r, g, bl, a);
		b.addVertex(x + ax - bx, y + ay - by, z + az - bz).setUv(1f, 1f).setColor(r, g, bl, a);
		b.addVertex(x + ax + bx, y + ay + by, z + az + bz).setUv(1f, 0f).setColor(r, g, bl, a);
		b.addVertex(x - ax + bx, y - ay + by, z - az + bz).setUv(0f, 0f).setColor(r, g, bl, a);
	}

	// --- helpers ----------------------------------------------------------

	private static float wrap(float v, float lo, float size) {
		// Result lies in [lo, lo + size).
		return lo + net.minecraft.util.Mth.positiveModulo(v - lo, size);
	}

	/** Distance fade near a [0,size] volume's edges. */
	private static float edge(float d, float size) {
		// Fades over the 6 blocks inside each edge; d = 3 gives 0.5, and anything outside the
		// volume gives 0.
		return smooth(0f, 6f, Math.min(d, size - d));
	}

	private static float smooth(float a, float b, float v) {
		// Smoothstep; a must be below b.
		float t = Math.clamp((v - a) / (b - a), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	/** Stateless hash noise in [0, 1): (index, channel) -> value. */
	private static float r(int i, int k) {
		int h = i * 0x9E3779B1 + k * 0x85EBCA77;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		h *= 0x297A2D39;
		h ^= h >>> 15;
		// The top 24 bits times 2^-24 give at most 1 - 2^-24, so the value stays below 1.
		return (h >>> 8) * (1f / (1 << 24));
	}

	private static final float TAU = 6.2831855f;
}
