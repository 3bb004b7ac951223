/*
 * Static helpers that build reusable visual effect pieces, such as mesh shapes, bolts, shockwaves,
 * particle streams, decals and screen feedback, for the client renderer. Most take a Draw, or a
 * Mesh obtained from one, plus positions, an elapsed time in ticks and colours. They emit geometry
 * for the current frame only, so callers call them every frame with the current time. Random
 * placement comes from Draw.rand, Draw.signed and Draw.dir keyed by a seed, the particle index and
 * a per-effect salt, rather than from fresh random draws. The strike, afterGloom and whitening
 * helpers trigger Screen, Shake and HitStop effects instead, and whiteHurt keeps a shared map of
 * recently whitened entity ids.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Impact;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Shared effect building blocks: mesh primitives, rune bands, lightning, impacts,
	particle streams, ground decals, eyes, skulls, strike feedback and lingering aftermath.
	Everything is drawn through {@link Draw}. */
final class EpicB {

	/**
	 * Holder of static helpers only; it cannot be instantiated.
	 */
	private EpicB() {}

	// ── small math helpers ────────────────────────────────────────────

	static Vec3[] basis(Vec3 n) {
		// A helper axis not parallel to n is needed for the cross products below. When n is close
		// to vertical (|y| > 0.9), the X axis is used instead of Draw.UP. For n = (0,1,0) this
		// gives e1 = (1,0,0) × (0,1,0) = (0,0,1), and then e2 = n × e1 = (1,0,0).
		Vec3 a = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : Draw.UP;
		Vec3 e1 = a.cross(n).normalize();
		// The two vectors are unit length and perpendicular to n and to each other, so together
		// with a unit n they form a frame for circles drawn around n.
		return new Vec3[]{e1, n.cross(e1).normalize()};
	}

	/** Rotate {@code v} by {@code ang} about the unit {@code axis} (Rodrigues). */
	static Vec3 turn(Vec3 v, Vec3 axis, float ang) {
		float c = Mth.cos(ang), s = Mth.sin(ang);
		// v·cos + (axis × v)·sin + axis·(axis·v)(1 − cos). The result is only a pure rotation when
		// axis has unit length.
		return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
	}

	/** Point at angle {@code ang} on a circle of radius {@code r} around {@code c},
	 *  in the plane spanned by the unit basis (e1,e2). */
	static Vec3 round(Vec3 c, Vec3 e1, Vec3 e2, float r, float ang) {
		// For a unit basis the distance to c is always r, with ang = 0 lying along e1 and ang =
		// π/2 along e2.
		return c.add(e1.scale(Mth.cos(ang) * r)).add(e2.scale(Mth.sin(ang) * r));
	}

	// ── TORUS ──────────────────────────────────────────────────────────

	static void torus(Mesh m, Vec3 c, Vec3 normal, float big, float small,
					  int segs, int sides, float u0, float uRepeat, int argb) {
		// Nothing is emitted when the top (alpha) byte of argb is zero or when either radius is
		// too small to see.
		if (argb >>> 24 == 0 || big <= 0.01f || small <= 0.001f) return;
		Vec3 n = normal.normalize();
		Vec3[] b = basis(n);
		for (int i = 0; i < segs; i++) {
			// theta steps around the big ring and phi around the tube. u runs from u0 to u0 +
			// uRepeat along the ring and v from 0 to 1 around the tube. The four corners of each
			// cell are emitted in order, giving segs × sides quads.
			float t0 = Mth.TWO_PI * i / segs, t1 = Mth.TWO_PI * (i + 1) / segs;
			float ua = u0 + uRepeat * i / segs, ub = u0 + uRepeat * (i + 1) / segs;
			for (int j = 0; j < sides; j++) {
				float p0 = Mth.TWO_PI * j / sides, p1 = Mth.TWO_PI * (j + 1) / sides;
				float va = (float) j / sides, vb = (float) (j + 1) / sides;
				torusPoint(m, c, b, n, big, small, t0, p0, ua, va, argb);
				torusPoint(m, c, b, n, big, small, t1, p0, ub, va, argb);
				torusPoint(m, c, b, n, big, small, t1, p1, ub, vb, argb);
				torusPoint(m, c, b, n, big, small, t0, p1, ua, vb, argb);
			}
		}
	}

	private static void torusPoint(Mesh m, Vec3 c, Vec3[] b, Vec3 n, float big, float small,
								   float theta, float phi, float u, float v, int argb) {
		// ring is the distance from the centre in the ring's plane: phi = 0 gives the outer edge
		// (big + small) and phi = π the inner edge. For example, big 2 and small 0.5 give 2.5 and
		// 1.5. The up term lifts the point along the normal by up to ±small.
		float ring = big + small * Mth.cos(phi);
		float ct = Mth.cos(theta), st = Mth.sin(theta);
		float up = small * Mth.sin(phi);
		m.vertex(c.x + (b[0].x * ct + b[1].x * st) * ring + n.x * up,
				c.y + (b[0].y * ct + b[1].y * st) * ring + n.y * up,
				c.z + (b[0].z * ct + b[1].z * st) * ring + n.z * up, u, v, argb);
	}

	// ── HELIX ribbon ──────────────────────────────────────────────────

	static void helix(Mesh m, Vec3 base, Vec3 axis, float r0, float r1, float height,
					  float turns, float phase, int n, float halfW, int argb, float flow) {
		// At least two points are needed because t divides by n − 1.
		if (argb >>> 24 == 0 || n < 2) return;
		Vec3 a = axis.normalize();
		Vec3[] b = basis(a);
		Vec3[] pts = new Vec3[n];
		float[] w = new float[n], along = new float[n];
		int[] col = new int[n];
		for (int i = 0; i < n; i++) {
			// t runs from 0 to 1 along the coil. The angle advances by turns full revolutions, and
			// the radius moves linearly from r0 to r1.
			float t = (float) i / (n - 1), ang = phase + turns * Mth.TWO_PI * t;
			float r = Mth.lerp(t, r0, r1);
			pts[i] = base.add(a.scale(height * t))
					.add(b[0].scale(Mth.cos(ang) * r)).add(b[1].scale(Mth.sin(ang) * r));
			// sin(tπ) is 0 at both ends and 1 in the middle. Width therefore tapers to a quarter
			// of halfW at the ends while the colour fades out there. With n = 5, index 2 gets the
			// full halfW and indices 0 and 4 get 0.25·halfW.
			float taper = Mth.sin(t * Mth.PI);
			w[i] = halfW * (0.25f + 0.75f * taper);
			col[i] = Draw.scaleAlpha(argb, taper);
			along[i] = t * turns * 2f - flow; // texture coordinate along the coil, scrolled by flow
		}
		m.ribbon(pts, n, w, col, along, true);
	}

	// ── CONE mesh (tapered tube) ──────────────────────────────────────

	static void cone(Mesh m, Vec3 apex, Vec3 axis, float len, float r,
					 int segs, float u0, float uRepeat, float v0, int argbApex, int argbEnd) {
		// Very short cones are skipped. The tube runs from the apex along the normalized axis,
		// with 0.02 and r as its radius arguments and the two colours at its ends.
		if (len <= 0.02f) return;
		m.tube(apex, axis.normalize(), len, 0.02f, r, segs, 3,
				u0, uRepeat, v0, 1f, argbApex, argbEnd, 0f);
	}

	// ── SHELL ─────────────────────────────────────────────────────────

	/** Translucent sphere or dome shell.
	 *  @param rim rim strength passed to the sphere (0 = flat shell) */
	static void shell(Mesh m, Vec3 c, float r, boolean dome, int argb, float rim) {
		if (argb >>> 24 == 0 || r <= 0.01f) return;
		// Only the thin middle strip of the texture is used: u from FLAT[0] to FLAT[2], a width of
		// 0.08. The 12 and 24 are the sphere's resolution.
		m.sphere(c, r, 12, 24, dome, FLAT[0], FLAT[2] - FLAT[0],
				0f, 1f, argb, rim);
	}

	/** Additive rimmed shell that fades out as the camera moves inside it. */
	static void rimShell(Draw d, Vec3 c, float r, boolean dome, int rgb, float alpha) {
		if (alpha <= 0.004f || r <= 0.05f) return;
		// The camera distance to the centre decides visibility.
		float dist = (float) d.cam.distanceTo(c);
		// Alpha is capped at 0.40 and multiplied by a ramp between 0.85r and 1.1r, so the shell
		// fades away as the camera comes inside it. For r = 10 the fade happens between distances
		// 8.5 and 11.
		float a = Math.min(alpha, 0.40f) * Draw.ramp(dist, r * 0.85f, r * 1.1f);
		if (a <= 0.004f) return;
		shell(d.add(Tex.BEAM), c, r, dome, Draw.argb(a, rgb), 1f);
	}

	/** Camera-distance factor, at least 1, growing by one per 8 blocks. */
	static float range(Draw d, Vec3 p) { return Math.max(1f, (float) d.cam.distanceTo(p) / 8f); }

	// ── RUNE BAND ─────────────────────────────────────────────────────

	static void glyphRing(Draw d, Vec3 c, Vec3 n, float r, float halfW, float flow,
						  int dark, int light, float alpha) {
		if (alpha <= 0.004f || r <= 0.02f) return;
		// Segment count scales with radius at 10 per block, clamped to 24–64. r = 1 gives 24, r =
		// 3 gives 30 and r = 10 gives 64.
		int segs = Math.max(24, Math.min(64, (int) (r * 10)));
		// The circumference is divided by 16·halfW so that glyphs keep roughly the same
		// proportions at any size, with at least 2. For r = 2 and halfW = 0.25: 12.57 / 4 ≈ 3.14,
		// which rounds to 3 glyphs.
		float rep = Math.max(2f, Math.round(Mth.TWO_PI * r / (halfW * 16f))); // glyph count
		// A dark alpha-blended band is drawn first and the light additive band over the same ring
		// afterwards, so the light glyphs sit on a darker backing.
		d.alpha(Tex.RUNE_BAND).ring(c, n, r - halfW, r + halfW, segs, flow, rep, 0f,
				Draw.argb(0.6f * alpha, dark), Draw.argb(0.6f * alpha, dark));
		d.add(Tex.RUNE_BAND).ring(c, n, r - halfW, r + halfW, segs, flow, rep, 0f,
				Draw.argb(0.9f * alpha, light), Draw.argb(0.9f * alpha, light));
	}

	// ── BRANCHING BOLT ────────────────────────────────────────────────

	/** Jagged main bolt + forked side branches (reseeded per tick), on either palette. */
	static void branchBolt(Draw d, long seed, int tick, Vec3 a, Vec3 b, float width, int rgb, float alpha,
						   boolean dark, int branches, float jag) {
		if (alpha <= 0.01f) return;
		// Seed and tick are mixed so the bolt shape is the same for every frame of one tick and
		// changes on the next tick.
		long s = seed * 31L + tick * 977L;
		Vec3[] main = Paint.bolt(s, a, b, 4, jag);
		Paint.lightning(d, main, width, rgb, alpha, dark);
		float len = (float) a.distanceTo(b);
		Vec3 along = b.subtract(a).normalize();
		for (int k = 0; k < branches; k++) {
			// The branch start index is 2 + rand·(length − 4). For a rand in [0,1) this picks a
			// point away from the first two and last two points of the main bolt.
			int at = 2 + (int) (Draw.rand(s, k, 3) * (main.length - 4));
			Vec3 from = main[at];
			// A random direction is biased by 0.6 of the bolt's own direction, so branches tend to
			// lean forward along the strike.
			Vec3 off = Draw.dir(s, k + 40).add(along.scale(0.6)).normalize();
			// Each branch is 18% to 40% of the main bolt's length.
			Vec3 to = from.add(off.scale(len * (0.18f + 0.22f * Draw.rand(s, k, 4))));
			// The branch seed is offset per branch so each fork gets its own shape. Fewer segments
			// and 1.2× jag make the forks rougher than the main bolt.
			Vec3[] br = Paint.bolt(s + k * 13L, from, to, 3, jag * 1.2f);
			Paint.lightning(d, br, width * 0.55f, rgb, alpha * 0.75f, dark);
		}
	}

	// ── BLACK LIGHTNING ───────────────────────────────────────────────

	/** Jagged bolt + forked branches drawn in three layers: coloured additive glow,
	 *  a dark skin and a thin white core. */
	static void blackLightning(Draw d, long seed, int tick, Vec3 a, Vec3 b, float width,
							   int glowRgb, float alpha, int branches, float jag) {
		if (alpha <= 0.01f) return;
		// Seed mixing, branch placement and branch length follow the same formulas as branchBolt,
		// so the same inputs give the same bolt layout drawn in the three-layer style.
		long s = seed * 31L + tick * 977L;
		Vec3[] main = Paint.bolt(s, a, b, 4, jag);
		skinned(d, main, width, glowRgb, alpha);
		float len = (float) a.distanceTo(b);
		Vec3 along = b.subtract(a).normalize();
		for (int k = 0; k < branches; k++) {
			int at = 2 + (int) (Draw.rand(s, k, 3) * (main.length - 4));
			Vec3 off = Draw.dir(s, k + 40).add(along.scale(0.6)).normalize();
			Vec3 to = main[at].add(off.scale(len * (0.18f + 0.22f * Draw.rand(s, k, 4))));
			skinned(d, Paint.bolt(s + k * 13L, main[at], to, 3, jag * 1.2f), width * 0.55f, glowRgb, alpha * 0.75f);
		}
	}

	/**
	 * Draws one polyline as three ribbons sharing the same points and texture coordinate.
	 */
	private static void skinned(Draw d, Vec3[] pts, float width, int glowRgb, float alpha) {
		int n = pts.length;
		float[] wGlow = new float[n], wSkin = new float[n], wCore = new float[n], along = new float[n];
		int[] cGlow = new int[n], cSkin = new int[n], cCore = new int[n];
		for (int i = 0; i < n; i++) {
			// k runs from 0 at the first point to 1 at the last. Every width tapers from full at
			// the start to 45% at the end.
			float k = i / (float) (n - 1);
			float taper = 1f - 0.55f * k;
			along[i] = k * 4f;
			// The widths are layered: glow 3.4×, dark skin 1.15× and core 0.30× the given width,
			// so each layer shows around the one inside it.
			wGlow[i] = width * 3.4f * taper;
			wSkin[i] = width * 1.15f * taper;
			wCore[i] = width * 0.30f * taper;
			cGlow[i] = Draw.argb(alpha * 0.50f, glowRgb);
			cSkin[i] = Draw.argb(alpha * 0.92f, 0x120A26);
			cCore[i] = Draw.argb(alpha, 0xFFFFFF);
		}
		// The order matters: additive glow first, the dark skin over it, and the white core drawn
		// on top last.
		d.add(Tex.BEAM).ribbon(pts, n, wGlow, cGlow, along, false);
		d.dark(Tex.BEAM_CORE).ribbon(pts, n, wSkin, cSkin, along, false);
		d.top(Tex.BEAM_CORE).ribbon(pts, n, wCore, cCore, along, false);
	}

	// ── IMPACT ────────────────────────────────────────────────────────

	/** Landing beat: flash + expanding shockwave + ground ring glow. */
	static void impact(Draw d, Vec3 at, float since, float radius, int rgb, float power) {
		// since is the number of ticks after landing, and nothing is drawn before it.
		if (since < 0) return;
		// k runs from 0 to 1 over the first 10 ticks, and once it reaches 1 the beat is over.
		float k = Draw.ramp(since, 0f, 10f);
		if (k >= 1f) return;
		// The flash is centred half a block up. Its size is min(1.2, 0.5 + 0.7·power), so power
		// 0.5 gives 0.85 and power 1 gives 1.2. It fades out over the first 4 ticks.
		Paint.flash(d, at.add(0, 0.5, 0), Math.min(1.2f, 0.5f + 0.7f * power), rgb,
				(1f - Draw.ramp(since, 0f, 4f)) * power);
		// The shockwave radius eases out toward radius as k grows, while its alpha falls linearly
		// to 0 at tick 10.
		Paint.shockwave(d, at, radius * Draw.easeOut(k), since * 0.05f, rgb, 0.85f * (1f - k) * power);
		// The ground ring grows 1.4× faster, reaching 0.7·radius when k = 1/1.4, about tick 7, and
		// is lifted 0.07 above the point.
		d.add(Tex.RING_SOFT).ground(at.add(0, 0.07, 0), radius * 0.7f * Draw.easeOut(Math.min(1f, k * 1.4f)),
				0f, Draw.argb(0.5f * (1f - k) * power, rgb));
	}

	// ── FLUTTER sprite (width pulses, sprite rotates) ─────────────────

	static void flutter(Draw d, Tex tex, boolean additive, Vec3 p, float size, float age, int i, int rgb, float alpha) {
		if (alpha <= 0.004f || size <= 0.001f) return;
		// Half-width pulses between 0.2 and 1.0 of size through |cos|. Adding the index i to the
		// phase keeps neighbouring sprites out of step, and the same offset is used in the
		// rotation.
		float hw = size * (0.2f + 0.8f * Math.abs(Mth.cos(age * 0.35f + i)));
		(additive ? d.add(tex) : d.alpha(tex))
				.sprite(p.x, p.y, p.z, hw, size, Mth.sin(age * 0.30f + i) * 0.9f + i, Tex.FULL, Draw.argb(alpha, rgb));
	}

	// ── FLAT streak ───────────────────────────────────────────────────

	static void flatStreak(Mesh m, Vec3 a, Vec3 b, Vec3 normal, float halfW, int argbA, int argbB) {
		Vec3 along = b.subtract(a);
		// The quad is skipped when a and b coincide or when both colours have a zero alpha byte.
		// One visible end is enough to draw it.
		if (along.lengthSqr() < 1e-6 || (argbA | argbB) >>> 24 == 0) return;
		Vec3 side = along.cross(normal);
		// The side vector vanishes when the streak runs parallel to the normal, so no width
		// direction exists.
		if (side.lengthSqr() < 1e-8) return;
		side = side.normalize().scale(halfW);
		// Corners are emitted in quad order: u runs from a (0) to b (1), and v runs across the
		// width from −side (0) to +side (1).
		m.vertex(a.x - side.x, a.y - side.y, a.z - side.z, 0, 0, argbA);
		m.vertex(b.x - side.x, b.y - side.y, b.z - side.z, 1, 0, argbB);
		m.vertex(b.x + side.x, b.y + side.y, b.z + side.z, 1, 1, argbB);
		m.vertex(a.x + side.x, a.y + side.y, a.z + side.z, 0, 1, argbA);
	}

	/**
	 * UV rectangle {u0, v0, u1, v1}: a narrow vertical strip through the texture's middle, used by
	 * shell.
	 */
	static final float[] FLAT = {0.46f, 0.0f, 0.54f, 1.0f};

	/**
	 * Strike tiers in increasing strength. strike treats any other value like ULTIMATE.
	 */
	static final int TOUCH = 0, ART = 1, FINISHER = 2, ULTIMATE = 3;

	/** UV rectangles of a 4×4 split of a texture: cell {@code i*4+j} covers
	 *  column {@code i}, row {@code j}. */
	private static final float[][] CELLS = new float[16][];
	static {
		// Cell k = i·4 + j gets {u0, v0, u1, v1}. For example k = 6 (i = 1, j = 2) is {0.25, 0.5,
		// 0.5, 0.75}.
		for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++)
			CELLS[i * 4 + j] = new float[]{i / 4f, j / 4f, (i + 1) / 4f, (j + 1) / 4f};
	}

	/** Magic circle that opens, spins faster while charging, then at {@code release}
	 *  flares and breaks into the 12 non-corner cells of a 4×4 grid, which fly
	 *  out, tilt and fade. */
	static void circleShatter(Draw d, Tex tex, long seed, Vec3 c, float radius, float time,
							  float open, float release, int rgb, float alpha) {
		if (alpha <= 0.004f || time < 0 || radius <= 0.01f) return;
		Vec3 at = c.add(0, 0.04, 0);
		// charge rises over the last 6 ticks before release, or from tick 0 when release is
		// shorter than 6.
		float charge = Draw.ramp(time, Math.max(0, release - 6f), release);
		// Steady spin is 0.03 rad per tick, plus a term that accelerates with charge and reaches
		// 0.9 rad when release ≥ 6. Both terms use time clamped to release, so after release the
		// spin stays fixed and the shards keep the disc's last orientation.
		float spin = 0.03f * Math.min(time, release)
				+ 0.6f * Draw.easeIn(charge) * Math.min(6f, release) * 0.25f;
		if (time < release) {
			// The disc opens with an overshooting ease over open ticks. max(1, open) avoids
			// dividing by zero, and the outer max keeps the scale from going negative.
			float scale = Math.max(0f, Draw.easeOutBack(Math.min(1f, time / Math.max(1f, open))));
			Paint.circle(d, tex, at, Draw.UP, radius * scale, spin,
					Draw.lerpRgb(rgb, Draw.whiter(rgb, 0.4f), charge),
					Math.min(1f, alpha * Draw.ramp(time, 0, open * 0.6f) * (0.8f + 0.4f * charge)));
			return;
		}
		float since = time - release;
		// The shatter lasts 14 ticks after release, with the shards fading between ticks 6 and 14.
		if (since > 14f) return;
		// Brief bright flare of the whole disc right at release.
		float flare = 1f - Draw.ramp(since, 0f, 3f);
		if (flare > 0f) {
			d.add(tex).disc(at, Draw.UP, radius * (1f + 0.04f * since), spin, Tex.FULL,
					Draw.argb(Math.min(1f, alpha * flare), Draw.whiter(rgb, 0.5f)));
			d.add(Tex.GLOW).flat(at, Draw.UP, radius * 1.2f, 0f, Tex.FULL, Draw.argb(0.3f * alpha * flare, rgb));
		}
		// Shards: grid cells outside the round disc (the four corners) are skipped.
		float cs = Mth.cos(spin), sn = Mth.sin(spin);
		// A and B are the horizontal axes rotated by spin, so the shard grid turns together with
		// the disc.
		Vec3 A = new Vec3(sn, 0, cs), B = new Vec3(cs, 0, -sn);
		float fade = alpha * (1f - Draw.ramp(since, 6f, 14f));
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				if ((i == 0 || i == 3) && (j == 0 || j == 3)) continue;
				int k = i * 4 + j;
				// Cell centres sit at −0.75, −0.25, 0.25 and 0.75 times radius along A by column,
				// and from +0.75 down to −0.75 along B by row. Each cell spans radius/2, matching
				// the radius/4 half-size used for the shard disc.
				Vec3 home = at.add(A.scale(radius * ((i + 0.5f) / 2f - 1f)))
						.add(B.scale(radius * (1f - (j + 0.5f) / 2f)));
				Vec3 out = home.subtract(at).multiply(1, 0, 1);
				// Shards fly outward horizontally from the centre. A seeded random horizontal
				// direction is the fallback when a cell centre sits on the centre.
				out = out.lengthSqr() < 1e-6 ? Draw.dir(seed, k).multiply(1, 0, 1) : out.normalize();
				float sp = 0.12f + 0.10f * Draw.rand(seed, k, 71);
				float vy = 0.16f + 0.10f * Draw.rand(seed, k, 72);
				// Horizontal speed is 0.12–0.22 per tick. Height follows vy·t − 0.012·t², clamped
				// at 0. For vy = 0.2 at t = 10 the shard is 2 − 1.2 = 0.8 above its start.
				Vec3 p = home.add(out.scale(sp * since)).add(0, Math.max(0f, vy * since - 0.012f * since * since), 0);
				// Each shard tilts about the axis perpendicular to its flight direction.
				Vec3 axis = out.cross(Draw.UP);
				Vec3 normal = axis.lengthSqr() < 1e-6 ? Draw.UP
						: turn(Draw.UP, axis.normalize(), Math.min(0.42f, since * 0.06f) * (k % 2 == 0 ? 1 : -1));
				d.add(tex).disc(p, normal, radius / 4f, spin, CELLS[k], Draw.argb(fade, rgb));
			}
		}
	}

	// ── DARK IMPACT ───────────────────────────────────────────────────

	/** Heavy landing beat with dark fire: dark glow pulse + hot core + shockwave
	 *  + dark ground ring. Screen feedback is left to the caller. */
	static void darkImpact(Draw d, Vec3 at, float since, float radius, int rimRgb, int hotRgb, float power) {
		if (since < 0) return;
		float k = Draw.ramp(since, 0f, 10f);
		if (k >= 1f) return;
		// The glow pulse and hot core last 5 ticks, while the shockwave and ground ring run for
		// 10.
		float pulse = 1f - Draw.ramp(since, 0f, 5f);
		Vec3 mid = at.add(0, 0.6, 0);
		if (pulse > 0f) {
			float near = EvolvedFxB.nearFade(d, mid, 1.5f, 3.5f);
			// The dark glow grows from 0.54 to 0.9 of radius as the pulse fades. It is
			// alpha-blended first, and the hot core is drawn on top. Both are scaled by nearFade.
			d.alpha(Tex.GLOW).sprite(mid, radius * 0.9f * (0.6f + 0.4f * Draw.easeOut(1f - pulse)), 0f,
					Draw.argb(0.7f * pulse * power * near, 0x07040C));
			d.top(Tex.GLOW_CORE).sprite(mid, 0.35f * power, 0f, Draw.argb(0.8f * pulse * near, hotRgb));
		}
		Paint.shockwave(d, at, radius * Draw.easeOut(k), since * 0.05f, rimRgb, 0.9f * (1f - k) * power);
		d.alpha(Tex.RING_SOFT).ground(at.add(0, 0.06, 0), radius * 0.75f * Draw.easeOut(Math.min(1f, k * 1.4f)),
				0f, Draw.argb(0.5f * (1f - k) * power, 0x07040C));
	}

	// ── ASH ───────────────────────────────────────────────────────────

	/** Dark ash flecks drifting up (or falling when {@code fall}) within a radius. */
	static void ash(Draw d, long seed, Vec3 at, float time, float from, float until,
					float radius, float height, float alpha, boolean fall) {
		if (alpha <= 0.004f) return;
		// Each callback gets the particle index i, a fraction f used as its progress through its
		// life, and its age. The angle and radius are keyed by i, so a fleck keeps its spot from
		// frame to frame.
		Paint.stream(time - from, 0.4f, 26f, until - from, (i, f, age) -> {
			float ang = Draw.rand(seed, i, 61) * Mth.TWO_PI;
			// The square root of a uniform value spreads flecks evenly over the disc's area
			// instead of bunching them at the centre.
			float r = radius * Mth.sqrt(Draw.rand(seed, i, 62));
			// Falling flecks start at height and sink to the ground. Rising ones start 0.2 up and
			// climb by height.
			float y = fall ? height * (1f - f) : 0.2f + f * height;
			Vec3 p = at.add(Mth.cos(ang) * r + Draw.noise(seed + i, age * 0.1f) * 0.5,
					y, Mth.sin(ang) * r + Draw.noise(seed + i + 5L, age * 0.1f) * 0.5);
			float a = alpha * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1f, 2.5f);
			if (a > 0.004f) {
				d.alpha(Tex.SPARK).sprite(p.x, p.y, p.z, 0.06f, 0.035f,
						age * 0.3f + i, Tex.FULL, Draw.argb(a, 0x1A1416));
			}
		});
	}

	// ── DARKEN world ──────────────────────────────────────────────────

	static void darkenWorld(Draw d, Vec3 c, float strength, int rgb) {
		if (strength <= 0.01f) return;
		// The effect fades out as the camera moves between 18 and 30 blocks from c.
		float k = strength * (1f - Draw.ramp((float) d.cam.distanceTo(c), 18f, 30f));
		if (k <= 0.01f) return;
		// Two large concentric shells with no rim, the outer one stronger, tint the view while the
		// camera is inside them.
		shell(d.alpha(Tex.BEAM), c, 44f, false, Draw.argb(0.6f * k, rgb), 0f);
		shell(d.alpha(Tex.BEAM), c, 26f, false, Draw.argb(0.26f * k, rgb), 0f);
	}

	// ── DEBRIS ────────────────────────────────────────────────────────

	static final int[] BARE_ROCK = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};

	/** Rock debris: each piece launches radially with random speed, falls under
	 *  gravity, rests on the ground, then fades. */
	static void debris(Draw d, long seed, Vec3 at, float time, int count, float out, float up,
					   float minSize, float maxSize, float rest) {
		if (time < 0) return;
		for (int i = 0; i < count; i++) {
			// Pieces launch at staggered times within the first 2 ticks.
			float born = Draw.rand(seed, i, 1) * 2f;
			float age = time - born;
			if (age < 0) continue;
			float ang = Draw.rand(seed, i, 2) * Mth.TWO_PI;
			float sp = out * (0.35f + 0.65f * Draw.rand(seed, i, 3));
			float vy = up * (0.5f + 0.5f * Draw.rand(seed, i, 4));
			// With gravity 0.02, y = vy·t − 0.02·t² returns to 0 at t = vy / 0.02. vy = 0.3 lands
			// after 15 ticks, having peaked at 1.125 after 7.5 ticks.
			float land = vy / 0.02f; // time until the arc returns to height 0
			float flight = Math.min(age, land);
			float y = Math.max(0f, vy * flight - 0.02f * flight * flight);
			// After landing, a piece rests and then fades out between 60% and 100% of rest.
			float fade = 1f - Draw.ramp(age, land + rest * 0.6f, land + rest);
			if (fade <= 0f) continue;
			// Pieces start 0.3 out from the centre. Their horizontal travel and spin stop once
			// flight is clamped at the landing time.
			float dist = 0.3f + sp * flight;
			Vec3 p = at.add(Mth.cos(ang) * dist, y, Mth.sin(ang) * dist);
			float size = minSize + (maxSize - minSize) * Draw.rand(seed, i, 5);
			float spin = flight * (0.4f + 0.4f * Draw.rand(seed, i, 6)) * (i % 2 == 0 ? 1 : -1);
			// The sprite is lifted by 0.6 of its size so it sits on the ground. The cell index
			// cycles through the 13 BARE_ROCK entries.
			Paint.sprite(d, Tex.ROCKS, false, p.add(0, size * 0.6, 0), size,
					spin, BARE_ROCK[i % BARE_ROCK.length], 0xFFFFFF, fade);
		}
	}

	// ── DUST ring ─────────────────────────────────────────────────────

	/** Expanding ring of dust puffs around a point. */
	static void dustRing(Draw d, long seed, Vec3 at, float time, float start, float dur,
						 float r0, float r1, int puffs, int rgb, float alpha) {
		float f = Draw.ramp(time, start, start + dur);
		// Puffs are drawn only strictly between start and start + dur.
		if (f <= 0f || f >= 1f || alpha <= 0.004f) return;
		float r = Mth.lerp(Draw.easeOut(f), r0, r1);
		for (int i = 0; i < puffs; i++) {
			// Puffs are spaced evenly around the circle, each jittered by 0.4 times a signed
			// random in angle and by ±10% in radius.
			float ang = Mth.TWO_PI * i / puffs + 0.4f * Draw.signed(seed, i, 7);
			float rr = r * (0.9f + 0.2f * Draw.rand(seed, i, 8));
			// Puffs rise from 0.25 to 0.75 above the point over the ring's life.
			Vec3 p = at.add(Mth.cos(ang) * rr, 0.25 + 0.5 * f, Mth.sin(ang) * rr);
			float near = EvolvedFxB.nearFade(d, p, 1f, 2.5f);
			if (near <= 0f) continue;
			// The smoke frame is (int)(f·15) and puff size grows from 0.5 to 1.6 as the ring
			// expands.
			Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 1.1f * f, ang, (int) (f * 15), rgb,
					alpha * Draw.hump(f) * near);
		}
	}

	// ── EMBER stream ──────────────────────────────────────────────────

	static void embers(Draw d, long seed, Vec3 at, float time, float from, float until,
					   float radius, float height, float size, int rgb, float alpha) {
		if (alpha <= 0.004f) return;
		// Embers spawn every 0.35 ticks and live 22, rising from ground level to height while
		// drifting with noise.
		Paint.stream(time - from, 0.35f, 22f, until - from, (i, f, age) -> {
			float ang = Draw.rand(seed, i, 31) * Mth.TWO_PI;
			float r = radius * Mth.sqrt(Draw.rand(seed, i, 32));
			Vec3 p = at.add(Mth.cos(ang) * r + Draw.noise(seed + i, age * 0.12f) * 0.3,
					f * height,
					Mth.sin(ang) * r + Draw.noise(seed + i + 9L, age * 0.12f) * 0.3);
			// Flicker varies between 0.2 and 1.0, out of step per ember.
			float flick = 0.6f + 0.4f * Mth.sin(age * 0.9f + i);
			float a = alpha * Draw.hump(f) * flick * EvolvedFxB.nearFade(d, p, 1f, 2.5f);
			if (a > 0.004f) d.add(Tex.SPARK).sprite(p, size, 0f, Draw.argb(a, rgb));
		});
	}

	// ── SMOKE stream ──────────────────────────────────────────────────

	static void smoke(Draw d, long seed, Vec3 at, float time, float from, float until, float radius,
					  float height, int rgb, float alpha) {
		if (alpha <= 0.004f) return;
		Paint.stream(time - from, 1.2f, 30f, until - from, (i, f, age) -> {
			// Smoke is placed in a square of half-size radius, because each axis gets its own
			// signed random.
			Vec3 p = at.add(Draw.signed(seed, i, 41) * radius, 0.3 + f * height, Draw.signed(seed, i, 42) * radius);
			float near = EvolvedFxB.nearFade(d, p, 1f, 2.5f);
			if (near <= 0f) return;
			// Puffs grow from 0.7 to 2.1 and rotate slowly, and the frame advances with f.
			Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 1.4f * f,
					age * 0.02f + i, (int) (f * 15), rgb, alpha * Draw.hump(f) * near);
		});
	}

	// ── GROUND SCAR ───────────────────────────────────────────────────

	/** Ground decal: follows the terrain patch when given, flat quad otherwise. */
	static void scar(Draw d, Ground.@Nullable Patch patch, Tex tex,
					 boolean additive, Vec3 at, float radius, float spin,
					 float time, float from, float in, float until, int rgb, float alpha) {
		// Without a terrain patch the flat overload draws the decal instead.
		if (patch == null) {
			scar(d, tex, additive, at, radius, spin, time, from, in, until, rgb, alpha);
			return;
		}
		// The decal fades in over in ticks after from and fades out over the last 10 ticks before
		// until. With from 0, in 4 and until 100 it is fully visible from tick 4 to tick 90.
		float a = alpha * Draw.window(time, from, from + in, until - 10f, until);
		if (a <= 0.004f) return;
		patch.decal(additive ? d.add(tex) : d.alpha(tex), at, radius, spin, Tex.FULL, Draw.argb(a, rgb));
	}

	/**
	 * Flat version: a ground quad lifted 0.03 above the point, using the same fade window.
	 */
	static void scar(Draw d, Tex tex, boolean additive, Vec3 at, float radius, float spin,
							 float time, float from, float in, float until, int rgb, float alpha) {
		float a = alpha * Draw.window(time, from, from + in, until - 10f, until);
		if (a <= 0.004f) return;
		(additive ? d.add(tex) : d.alpha(tex))
				.ground(at.add(0, 0.03, 0), radius, spin, Draw.argb(a, rgb));
	}

	// ── EYES ──────────────────────────────────────────────────────────

	/** Blinking eye pairs scattered around {@code c} at random heights up to {@code height}. */
	static void eyes(Draw d, long seed, Vec3 c, float radius, float height, float time,
					 float start, float end, int count, int rgb, float alpha) {
		for (int i = 0; i < count; i++) {
			// Each pair opens at a random time within the first 60% of the span, opening over 2
			// ticks and closing over the last 2 before end.
			float t0 = start + (end - start) * 0.6f * Draw.rand(seed, i, 21);
			float open = Draw.window(time, t0, t0 + 2f, end - 2f, end);
			// Blinks repeat every 37 ticks, with the lid dipping between ticks 30 and 32 of each
			// cycle. The i·7 offset keeps pairs from blinking together.
			float blink = 1f - Draw.hump(Draw.ramp((time + i * 7f) % 37f, 30f, 32f));
			float a = alpha * open * blink;
			if (a <= 0.01f) continue;
			float ang = Draw.rand(seed, i, 22) * Mth.TWO_PI;
			float r = radius * (0.5f + 0.5f * Draw.rand(seed, i, 23));
			// Pairs sit between half and full radius out, at 15% to 100% of height.
			Vec3 p = c.add(Mth.cos(ang) * r, height * (0.15f + 0.85f * Draw.rand(seed, i, 24)), Mth.sin(ang) * r);
			eyePair(d, p, 0.13f, open * blink, rgb, a);
		}
	}

	/** One pair of eyes: per eye a glow halo + a bright slit whose height follows {@code open}.
	 *  The pair lies along toCam × UP. */
	static void eyePair(Draw d, Vec3 p, float spread, float open, int rgb, float alpha) {
		if (alpha <= 0.01f) return;
		// The side vector is perpendicular to the view direction and to up, so the two eyes appear
		// side by side to the camera. A fixed X offset is used when that cross product vanishes.
		Vec3 side = EvolvedFxB.toCam(d, p).cross(Draw.UP);
		side = side.lengthSqr() < 1e-6 ? new Vec3(spread, 0, 0) : side.normalize().scale(spread);
		for (int e = -1; e <= 1; e += 2) {
			Vec3 q = p.add(side.scale(e));
			d.add(Tex.GLOW).sprite(q, spread * 1.25f, 0f, Draw.argb(0.5f * alpha, rgb));
			// Slit height is 0.4·spread·open plus 0.005, so a closed eye still shows as a thin
			// line.
			d.top(Tex.SPARK).sprite(q.x, q.y, q.z, spread * 0.7f, spread * 0.4f * open + 0.005f, 0f, Tex.FULL,
					Draw.argb(alpha, Draw.whiter(rgb, 0.4f)));
		}
	}

	// ── SKULLS ────────────────────────────────────────────────────────

	static void skulls(Draw d, long seed, Vec3 at, float time, float from, float until,
					   float interval, float radius, float height, float size,
					   int dark, int light, float alpha) {
		if (alpha <= 0.004f) return;
		// Skulls spawn every interval ticks, live 26 ticks and sway sideways as they rise from 0.4
		// to 0.4 + height.
		Paint.stream(time - from, interval, 26f, until - from, (i, f, age) -> {
			float ang = Draw.rand(seed, i, 51) * Mth.TWO_PI;
			float r = radius * Mth.sqrt(Draw.rand(seed, i, 52));
			Vec3 p = at.add(Mth.cos(ang) * r + Mth.sin(age * 0.15f + i) * 0.25, 0.4 + f * height, Mth.sin(ang) * r);
			float a = alpha * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1.2f, 3f);
			if (a <= 0.004f) return;
			// Skulls grow from 0.7 to 1.2 of size. A slightly larger dark alpha-blended copy sits
			// under the additive light one as an outline.
			float s = size * (0.7f + 0.5f * f);
			d.alpha(Tex.SKULL).sprite(p, s * 1.04f, 0f, Draw.argb(0.85f * a, dark));
			d.add(Tex.SKULL).sprite(p, s, 0f, Draw.argb(0.7f * a, light));
		});
	}

	// ── STRIKE feedback ───────────────────────────────────────────────

	/** Sparks, screen effects and camera shake for a hit, growing with tier. */
	static void strike(Vec3 at, int tier, int rgb, Vec3 kick, boolean invert) {
		// The spark amount scales with tier: 0.35, 0.6, 1 and 1.6. Any tier outside 0–2 gets the
		// ULTIMATE amount.
		Impact.sparks(at, kick, rgb,
				tier == TOUCH ? 0.35f : tier == ART ? 0.6f : tier == FINISHER ? 1f : 1.6f);
		// One whitened colour is shared by the burst and flash layers of every tier.
		int hot = Draw.whiter(rgb, 0.55f);
		switch (tier) {
			// Each higher tier adds more screen layers, with wider reach and stronger camera
			// kicks. FINISHER adds a general shake, and ULTIMATE also freezes everything for 4
			// ticks.
			case TOUCH -> {
				Screen.burst(hot).at(at, 20f).strength(0.30f).time(0, 1, 2).play();
				Shake.kick(at, kick, 0.9f, 5);
			}
			case ART -> {
				Screen.burst(hot).at(at, 28f).strength(0.45f).time(0, 1, 3).play();
				Screen.flash(hot).at(at, 24f).strength(0.35f).time(0, 0, 3).play();
				Screen.fov(-3.5f).at(at, 24f).time(0, 0, 5).play();
				Shake.kick(at, kick, 1.8f, 6);
			}
			case FINISHER -> {
				Screen.flash(hot).at(at, 40f).strength(0.68f).time(0, 1, 4).play();
				Screen.burst(hot).at(at, 40f).strength(0.6f).time(0, 1, 2).play();
				Screen.lines(0).at(at, 36f).strength(0.8f).time(0, 3, 5).play();
				Screen.fov(-6f).at(at, 36f).time(1, 0, 8).play();
				Screen.chroma(0.35f).at(at, 32f).time(0, 1, 4).play();
				Shake.add(at, 1.4f, 12);
				Shake.kick(at, kick, 2.2f, 8);
			}
			default -> { // ULTIMATE
				if (invert) {
					// Invert first, then a white flash one tick later.
					Screen.invert().at(at, 64f).time(0, 1, 0).play();
					Screen.flash(0xFFFFFF).at(at, 64f).strength(0.85f).after(1).time(0, 1, 6).play();
				} else {
					Screen.flash(Draw.whiter(rgb, 0.8f)).at(at, 64f).strength(0.85f).time(0, 2, 7).play();
				}
				Screen.burst(hot).at(at, 64f).strength(0.7f).time(0, 1, 3).play();
				Screen.lines(0).at(at, 64f).strength(0.9f).time(0, 4, 8).play();
				Screen.radial(0.5f).at(at, 48f).time(0, 2, 8).play();
				Screen.chroma(0.5f).at(at, 48f).time(0, 1, 5).play();
				Screen.fov(-9f).at(at, 64f).time(1, 0, 12).play();
				Shake.add(at, 2.3f, 22);
				Shake.kick(at, kick, 3f, 10);
				HitStop.freezeAll(4);
			}
		}
	}

	/**
	 * Same as the full version with invert false, so ULTIMATE uses the tinted flash.
	 */
	static void strike(Vec3 at, int tier, int rgb, Vec3 kick) {
		strike(at, tier, rgb, kick, false);
	}

	// ── AFTER-GLOOM ───────────────────────────────────────────────────

	/** Tinted gloom held for {@code hold} ticks, plus a shorter vignette. */
	static void afterGloom(Vec3 at, int rgb, float strength, int hold) {
		Screen.gloom(rgb).at(at, 56f).strength(strength).time(2, hold, 40).play();
		// The vignette holds for half as long as the gloom, but never less than 4: hold 20 gives
		// 10 and hold 6 gives 4.
		Screen.vignette(0).at(at, 48f).strength(0.4f).time(2, Math.max(4, hold / 2), 20).play();
	}

	// ── HURT whitening ────────────────────────────────────────────────

	/** Flashes white (and optionally freezes) every living entity in the box around
	 *  {@code at} that was just hurt, except {@code except}.
	 *  @return how many entities were newly whitened */
	static int whiteHurt(@Nullable ClientLevel level, Vec3 at,
								double rx, double ry, int except, int freeze) {
		// With no level there is nothing to scan, and 0 is returned.
		if (level == null) return 0;
		long now = level.getGameTime();
		int n = 0;
		// The box is centred on at, extending rx on both horizontal axes and ry vertically.
		for (LivingEntity e : level.getEntitiesOfClass(
				LivingEntity.class,
				new AABB(at, at).inflate(rx, ry, rx))) {
			// hurtTime counts down from hurtDuration after a hit, so this keeps only entities in
			// the first three ticks of being hurt. With hurtDuration 10, hurtTime values 10, 9 and
			// 8 pass.
			if (e.getId() == except || e.hurtTime <= 0 || e.hurtTime < e.hurtDuration - 2) continue;
			Long last = WHITENED.get(e.getId());
			// A stored time later than now does not count as recent, so that entity is whitened
			// again.
			if (last != null && now >= last && now - last < 4) continue; // whitened within the last 4 ticks
			WHITENED.put(e.getId(), now);
			HitStop.white(e.getId(), 2);
			if (freeze > 0) HitStop.freeze(e.getId(), freeze);
			n++;
		}
		// The map is emptied all at once when it grows past 512 ids. After that, any entity can be
		// whitened again without waiting.
		if (WHITENED.size() > 512) WHITENED.clear();
		return n;
	}

	/**
	 * Entity id to game time of its last whitening. It is shared by every whiteHurt call.
	 */
	private static final Map<Integer, Long> WHITENED = new HashMap<>();

	/** Whiten (and optionally freeze) a single victim; negative ids are ignored. */
	static void whiteOne(int victimId, int freeze) {
		// Unlike whiteHurt, this keeps no record, so repeated calls whiten again each time.
		if (victimId < 0) return;
		HitStop.white(victimId, 2);
		if (freeze > 0) HitStop.freeze(victimId, freeze);
	}

	// ── CORE light sprite ─────────────────────────────────────────────

	/** White hot dot inside two coloured glow layers. */
	static void core(Draw d, Vec3 p, float size, int rgb, float alpha) {
		if (alpha <= 0.004f || size <= 0.001f) return;
		// The whole sprite is skipped when nearFade is at most 0.01, so all three layers vanish
		// together.
		float near = EvolvedFxB.nearFade(d, p, 0.8f, 2.2f);
		if (near <= 0.01f) return;
		// The layers go from outside in: a wide faint glow at 4.2×, a brighter whitened glow at
		// 2.2×, and the white dot drawn on top.
		d.add(Tex.GLOW).sprite(p, size * 4.2f, 0f, Draw.argb(0.28f * alpha * near, rgb));
		d.add(Tex.GLOW).sprite(p, size * 2.2f, 0f, Draw.argb(0.5f * alpha * near, Draw.whiter(rgb, 0.5f)));
		d.top(Tex.GLOW_CORE).sprite(p, size, 0f, Draw.argb(Math.min(1f, 0.95f * alpha * near), 0xFFFFFF));
	}

	/** Short peak: a swelling core with a rays starburst, over 6 ticks. */
	static void peak(Draw d, Vec3 p, float since, float size, int rgb, float alpha) {
		if (since < 0 || since > 6f) return;
		// k eases up to 1 during the first tick, then falls linearly to 0 by tick 6.
		float k = since < 1f ? Draw.easeOut(since) : 1f - Draw.ramp(since, 1f, 6f);
		// The core grows from 0.6 to 1.1 of size over the first 3 ticks.
		core(d, p, size * (0.6f + 0.5f * Draw.ramp(since, 0f, 3f)), rgb, alpha * k);
		// The rays sprite turns by 0.05 rad per tick.
		d.add(Tex.RAYS).sprite(p, size * 3.5f, since * 0.05f,
				Draw.argb(0.45f * alpha * k * EvolvedFxB.nearFade(d, p, 1f, 3f), Draw.whiter(rgb, 0.4f)));
	}

	/** GATHER: motes stream inward to one point, dust creeps in along the ground,
	 *  and a core swells at the point. */
	static void gather(Draw d, long seed, Vec3 at, Vec3 ground, float time, float from, float until,
					   float radius, int rgb, float alpha) {
		// Overall strength fades in over 1 tick after from and fades out from half a tick before
		// until to half a tick after it.
		float g = alpha * Draw.window(time, from, from + 1f, until - 0.5f, until + 0.5f);
		if (g <= 0.004f) return;
		// The span is at least 1 so the streams get a positive lifetime even when until ≤ from.
		float span = Math.max(1f, until - from);
		Paint.stream(time - from, 0.12f, Math.min(6f, span), span, (i, f, age) -> {
			// Each mote starts in a seeded direction at 0.7 to 1.2 of radius and eases in toward
			// the point, speeding up as it goes.
			Vec3 o = at.add(Draw.dir(seed + 17L, i).scale(radius * (0.7f + 0.5f * Draw.rand(seed, i, 81))));
			Vec3 p = o.lerp(at, Draw.easeIn(f));
			float a = g * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.7f, 1.8f);
			if (a <= 0.004f) return;
			// The tail lies 12% of the way back toward the start. The line runs from a transparent
			// tail to a bright head.
			Vec3 tail = p.lerp(o, 0.12);
			d.add(Tex.STREAK).line(tail, p, 0.04f, Tex.FULL, true, Draw.argb(0f, rgb),
					Draw.argb(0.8f * a, Draw.whiter(rgb, 0.3f)));
			d.add(Tex.SPARK).sprite(p, 0.05f, 0f, Draw.argb(a, 0xFFFFFF));
		});
		Paint.stream(time - from, 0.5f, Math.min(8f, span + 2f), span, (i, f, age) -> {
			float ang = Draw.rand(seed, i, 83) * Mth.TWO_PI;
			// Ground dust shrinks inward from 1.2·radius to the centre, rising slightly and
			// getting smaller as it goes.
			float r = radius * 1.2f * (1f - Draw.easeIn(f));
			Vec3 p = ground.add(Mth.cos(ang) * r, 0.15 + 0.2 * f, Mth.sin(ang) * r);
			float near = EvolvedFxB.nearFade(d, p, 1f, 2.5f);
			if (near <= 0f) return;
			Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.25f * (1f - f), ang,
					(int) (f * 10), 0xC8C0B4, 0.35f * g * Draw.hump(f) * near);
		});
		// The core swells from size 0.12 to 0.37 across the span, and its alpha rises from half to
		// full.
		float swell = Draw.ramp(time, from, until);
		core(d, at, 0.12f + 0.25f * swell, rgb, g * (0.5f + 0.5f * swell));
	}

	// ── AFTERSHOCKS: two delayed expanding rings (on the ground patch when
	// available, otherwise plain shockwaves) followed by a dust ring.
	static void aftershock(Draw d, Ground.@Nullable Patch patch, long seed, Vec3 at,
						   float since, float radius, int rgb, float alpha) {
		// Two rings starting 3 and 8 ticks after the impact, the second at half strength.
		for (int w = 0; w < 2; w++) {
			// s is the ticks since this ring started. Each ring lasts 14 ticks.
			float s = since - 3f - 5f * w;
			if (s < 0 || s > 14f) continue;
			// The radius eases from a quarter to the full radius, and alpha falls linearly to 0.
			float k = s / 14f;
			float r = radius * (0.25f + 0.75f * Draw.easeOut(k));
			float a = alpha * (1f - k) * (w == 0 ? 1f : 0.5f);
			if (patch != null) {
				// On terrain, an additive band 0.9 wide runs from transparent inside to bright at
				// its outer edge, and a darker alpha-blended band is drawn just outside it for
				// contrast.
				patch.ring(d.add(Tex.RING_SOFT), at, Math.max(0, r - 0.9f), r, 48, 0f, 1f,
						Draw.argb(0f, rgb), Draw.argb(0.55f * a, Draw.whiter(rgb, 0.3f)));
				patch.ring(d.alpha(Tex.RING_SOFT), at, Math.max(0, r - 0.5f), r + 0.2f, 48, 0f, 1f,
						Draw.argb(0f, 0x2A2420), Draw.argb(0.25f * a, 0x2A2420));
			} else {
				Paint.shockwave(d, at, r, s * 0.04f, rgb, 0.6f * a);
			}
		}
		// Dust starts 3 ticks in, lasts 16 ticks and spreads from 0.3·radius to radius.
		dustRing(d, seed + 31L, at, since, 3f, 16f, radius * 0.3f, radius, 12, 0xBDB4A6, 0.45f * alpha);
	}

	// ── LINGER: aftermath that outlasts the cast — a scorch scar, a cooling
	// crack glow, rising motes and a smoke column, each skipped when its colour is -1.
	static void linger(Draw d, Ground.@Nullable Patch patch, long seed, Vec3 at,
					   float since, float dur, float radius, int scarRgb, int glowRgb,
					   int moteRgb, int smokeRgb, float alpha) {
		if (since < 0 || since > dur || alpha <= 0.004f) return;
		// A single seeded angle gives the scar and crack glow the same orientation on every frame,
		// with the glow turned 0.7 rad further.
		float spin = Draw.rand(seed, 0, 91) * Mth.TWO_PI;
		if (scarRgb != -1) {
			// The scar fades in over 4 ticks and fades out over the final 10 ticks of dur.
			scar(d, patch, Tex.SCORCH, false, at, radius, spin, since, 0f, 4f, dur, scarRgb, 0.8f * alpha);
		}
		// Glow fades in over 2 ticks, then cools between 15% and 55% of the duration.
		if (glowRgb != -1) {
			// With dur 100, the glow is full from tick 2 to tick 15 and gone by tick 55.
			float cool = alpha * (1f - Draw.ramp(since, dur * 0.15f, dur * 0.55f))
					* Draw.ramp(since, 0f, 2f);
			if (cool > 0.004f) {
				if (patch != null) patch.decal(d.add(Tex.CRACK_GLOW), at, radius * 0.85f, spin + 0.7f,
						Tex.FULL, Draw.argb(0.85f * cool, glowRgb));
				else d.add(Tex.CRACK_GLOW).ground(at.add(0, 0.04, 0), radius * 0.85f, spin + 0.7f,
						Draw.argb(0.85f * cool, glowRgb));
			}
		}
		// Motes and smoke fade over the last 40% of the duration.
		float fade = alpha * (1f - Draw.ramp(since, dur * 0.6f, dur));
		// Motes rising off the ground.
		if (moteRgb != -1 && fade > 0.004f) {
			Paint.stream(since, 1.1f, 30f, dur - 30f, (i, f, age) -> {
				float ang = Draw.rand(seed, i, 93) * Mth.TWO_PI;
				float r = radius * 0.8f * Mth.sqrt(Draw.rand(seed, i, 94));
				// Start from the terrain height under the mote when a patch is available.
				double gx = at.x + Mth.cos(ang) * r, gz = at.z + Mth.sin(ang) * r;
				// gy is the terrain height under the mote when a patch exists, and the cast
				// point's height otherwise.
				double gy = patch != null ? patch.height(gx, gz) : at.y;
				Vec3 p = new Vec3(gx + Draw.noise(seed + i, age * 0.1f) * 0.3, gy + 0.1 + f * 2.2,
						gz + Draw.noise(seed + i + 7L, age * 0.1f) * 0.3);
				// Motes flicker between 0.2 and 1.0 and rise 2.2 blocks over their life.
				float a = fade * Draw.hump(f) * (0.6f + 0.4f * Mth.sin(age * 0.8f + i))
						* EvolvedFxB.nearFade(d, p, 0.8f, 2f);
				if (a > 0.004f) d.add(Tex.SPARK).sprite(p, 0.055f, 0f, Draw.argb(a, moteRgb));
			});
		}
		// Smoke rising from the area.
		if (smokeRgb != -1 && fade > 0.004f) {
			Paint.stream(since, 3f, 40f, dur - 30f, (i, f, age) -> {
				// Smoke starts within a square of half-size 0.6·radius, rises 2.8 blocks and grows
				// from 0.8 to 2.4.
				Vec3 p = at.add(Draw.signed(seed, i, 95) * radius * 0.6, 0.3 + f * 2.8,
						Draw.signed(seed, i, 96) * radius * 0.6);
				float near = EvolvedFxB.nearFade(d, p, 1.2f, 3f);
				if (near > 0f) Paint.sprite(d, Tex.SMOKE, false, p, 0.8f + 1.6f * f,
						age * 0.015f + i, (int) (f * 15), smokeRgb, 0.35f * fade * Draw.hump(f) * near);
			});
		}
	}

	// ── AURA ──────────────────────────────────────────────────────────

	/** Rising wisps + a tall glow for a sustaining figure. */
	static void aura(Draw d, long seed, Vec3 feet, float height, float time, int rgb, float alpha) {
		if (alpha <= 0.004f) return;
		Vec3 mid = feet.add(0, height * 0.5, 0);
		// The glow sits at mid-height and pulses between 0.7 and 1.0 of its strength.
		float near = EvolvedFxB.nearFade(d, mid, 1.2f, 2.6f);
		if (near > 0.01f) d.add(Tex.GLOW).sprite(mid, height * 0.9f, 0f,
				Draw.argb(0.16f * alpha * near * (0.85f + 0.15f * Mth.sin(time * 0.15f)), rgb));
		Paint.stream(time, 1.5f, 24f, 8.5070587E37f, (i, f, age) -> {
			float ang = Draw.rand(seed, i, 97) * Mth.TWO_PI;
			// Wisps sit on a circle of radius 0.45 around the feet at seeded angles, rising from
			// 0.1 to 1.1 of height.
			Vec3 p = feet.add(Mth.cos(ang) * 0.45, height * (0.1f + 1.0f * f), Mth.sin(ang) * 0.45);
			float a = alpha * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.8f, 1.8f);
			if (a > 0.004f) d.add(Tex.SPARK).sprite(p, 0.05f, 0f, Draw.argb(0.8f * a, Draw.whiter(rgb, 0.3f)));
		});
	}
}
