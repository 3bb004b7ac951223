package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Glyphs;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Mesh;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.client.vfx.Volume;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Nature and fairy effects: rooted vines, a vine wrap, a blossom, a wind blade, fairy
 * dust, the labyrinth and the four element spirits with their shots.
 */
final class NatureFairyFx {

	private NatureFairyFx() {}

	/** The garden palette. */
	static final int LEAF_GREEN = 0x4FA84A, BLOOM = 0x9AE070, BLADE = 0x9FF3E0, PINK = 0xFF8FD8, CYAN = 0x8FF0FF;
	static final int FAIRY_GOLD = 0xFFE08A, MAZE = 0xFFC0F0, MINT = 0xCAF7E5;
	static final int VINE_DARK = 0x2A5A1A, VINE_LIME = 0x8AE070, VINE_GLOW = 0x7CFF4A;
	/**
	 * Order is fire, water, wind, earth; ElementOrbs and ElementShot index this array with k, and
	 * their switch cases assume the same order.
	 */
	static final int[] ELEMENTS = {0xFF6A2A, 0x3A8AFF, 0x8FF08A, 0xC8A060};
	static final int SEAM = 0xFFE15A;

	/** One vine: 14 points along a quadratic curve from {@code a} through {@code bend}
	 *  to {@code b}, drawn only up to {@code grow}. Width tapers from the root to the tip,
	 *  a glow ribbon sits under the vine, and {@code scroll} shifts the texture along it. */
	static void vine(Draw d, Vec3 a, Vec3 bend, Vec3 b, float grow, float halfW, float alpha, float scroll) {
		if (grow <= 0.02f || alpha <= 0.004f) return;
		int n = 14;
		Vec3[] pts = new Vec3[n];
		float[] w = new float[n], wGlow = new float[n], along = new float[n];
		int[] c = new int[n], cGlow = new int[n];
		for (int i = 0; i < n; i++) {
			// The 14 points always span only the grown part of the curve, from t = 0 to t = grow,
			// so a half-grown vine keeps full point density.
			float t = grow * i / (n - 1);
			pts[i] = Paint.curve(a, bend, b, t);
			// tip runs from 1 at the root to 0 at the last point, so the width falls from halfW to
			// 0.35 * halfW; with halfW 0.3 that is 0.3 down to 0.105.
			float tip = 1f - (float) i / (n - 1);
			w[i] = halfW * (0.35f + 0.65f * tip);
			wGlow[i] = w[i] * 1.3f;
			c[i] = Draw.argb(alpha * EpicC.near(d, pts[i], 0.8f, 2f), 0xFFFFFF);
			cGlow[i] = Draw.argb(0.45f * alpha * EpicC.near(d, pts[i], 0.8f, 2f), 0x7CFF4A);
			// Texture position follows the curve parameter, not the point index, so the texture
			// stays fixed to the vine as it grows instead of stretching; a full vine repeats it 3
			// times.
			along[i] = t * 3f + scroll;
		}
		// Glow shell first (additive), then the vine itself over it - the vine wins at
		// the core, the glow shows at the edges.
		d.add(Tex.VINE).ribbon(pts, n, wGlow, cGlow, along, true);
		d.alpha(Tex.VINE).ribbon(pts, n, w, c, along, true);
	}

	/** Rooted vines: a green circle spreads, the ground buckles, and at {@code BURST} the
	 *  circle shatters as vines thrust up, sway, and retract near the end while leaves
	 *  drift down over the field. */
	static final class Vines extends Effect {

		private static final float BURST = 6f;

		private @Nullable Debris debris;
		private Ground.@Nullable Patch ground;

		Vines(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected void update() {
			if (age == 1 && level != null) ground = Ground.sample(level, pos, size + 1f, 12);
			// The int age is widened to float for this test, so BURST must stay a whole number or
			// the shake and debris never fire.
			if (age == BURST) {
				Shake.add(pos, 0.4f, 6);
				debris = new Debris(level, pos, seed, 14, 0.15f, 0.4f, 0.16f);
			}
		}

		@Override
		protected int tail() { return 6; }

		@Override
		protected void render(Draw d) {
			float time = time(d);
			float t = time - BURST;
			float r = size;
			// Fades in over 2 ticks and out from life - BURST to life + 4, inside the 6-tick tail.
			float a = Draw.window(time, 0, 2, life - BURST, life + 4);
			float buckle = Draw.easeOut(Draw.ramp(time, 0, BURST)) * a;
			if (ground != null) {
				// Crack scar with a green glow underfoot that fades after the burst.
				ground.decal(d.alpha(Tex.CRACK), pos, r * 0.9f * buckle, rand(0, 1) * 6f,
						Tex.FULL, Draw.argb(0.85f * buckle, 0xFFFFFF));
				// Same rand(0, 1) rotation and radius as the crack decal, so the glow lines up
				// with the scar; it fades over the 14 ticks after the burst.
				ground.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.9f * buckle, rand(0, 1) * 6f,
						Tex.FULL, Draw.argb(0.70f * buckle * (1 - Draw.ramp(t, 0, 14)), VINE_GLOW));
			}
			if (t < 0) {
				// Ground breaking: a green ring that shatters outward into heaving chunks.
				Paint.groundCircle(d, Tex.CIRCLE_NATURE, pos,
						r * Draw.easeOut(Draw.ramp(time, 0, 4)), time * 0.06f, LEAF_GREEN, 0.85f);
			} else {
				EpicC.shatter(d, seed, Tex.CIRCLE_NATURE, pos.add(0, 0.08, 0), Draw.UP, r,
						0.35999998f, VINE_LIME, 0.85f, t);
			}
			if (t < 0) return;
			// Vines pull back over the last 10 ticks before life.
			float retract = Draw.easeIn(Draw.ramp(time, life - 10, life));
			for (int k = 0; k < 10; k++) {
				float ang = rand(k, 1) * (float) (Math.PI * 2);
				// The square root spreads the roots evenly over the disc area rather than bunching
				// them at the centre.
				float dist = r * 0.9f * Mth.sqrt(rand(k, 2));
				Vec3 root = pos.add(Mth.cos(ang) * dist, -0.1, Mth.sin(ang) * dist);
				float sway = Mth.sin(time * 0.15f + k) * 0.25f + 0.08f * Mth.sin(time * 0.5f + k * 2);
				Vec3 tip = root.add(signed(k, 3) * 0.9 + sway,
						1.9 + rand(k, 4) * 1.5, signed(k, 5) * 0.9);
				// Each vine bends off its midpoint and grows in staggered.
				Vec3 bend = root.lerp(tip, 0.5).add(signed(k, 6) * 1.1, 0.3, signed(k, 7) * 1.1);
				// easeOutBack overshoots past 1 before settling, which is why the call below
				// clamps grow with Math.min; each vine starts 0.25 ticks after the previous one
				// and takes 3 ticks to grow, so vine 9 starts 2.25 ticks after the burst.
				float grow = Draw.easeOutBack(Draw.ramp(t, k * 0.25f, k * 0.25f + 3)) * (1 - retract);
				vine(d, root, bend, tip, Math.min(1f, grow), 0.30f + 0.10f * rand(k, 8), a, 0);
			}
			// debris is created at tick BURST and only drawn once t >= 0, so it is never used
			// before it exists.
			if (debris != null) debris.draw(d, t, 1);
			// Leaves drifting down over the field.
			Paint.stream(t, 1f, 24f, life - 10, (i, f, age) -> {
				Vec3 p = pos.add(signed(i, 9) * r * 0.8, 2.2 - f * 2.2, signed(i, 10) * r * 0.8)
						.add(Mth.sin(age * 0.2f + i) * 0.3, 0, 0);
				d.alpha(Tex.LEAF).sprite(p, 0.10f, age * 0.2f + i,
						Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1, 2.5f), 0xFFFFFF));
			});
		}
	}

	/** Three vines spiral up the target's body, cinch tight at {@code CINCH} with a brief
	 *  hit-stop, and sprout thorns that bite in along their length. */
	static final class VineWrap extends Effect {

		private static final float CINCH = 3f;
		private static final int THORNS = 7;

		VineWrap(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected void update() {
			if (age == (int) CINCH) HitStop.freeze(entityId, 1);
		}

		@Override
		protected void render(Draw d) {
			Entity e = entity();
			if (e == null) return;
			float time = time(d);
			if (viewedFromInside(d, e)) return;
			Vec3 at = feet(e, d, pos);
			float h = e.getBbHeight() * 0.85f;
			float grow = Draw.easeOut(Draw.ramp(time, 0, CINCH));
			float a = 1f - Draw.ramp(time, life - 10, life);
			// Radius lerps from 0.35 to 0.06 beyond half the body width over CINCH - 1 to CINCH +
			// 1; the easeOutBack overshoot briefly pulls it tighter than 0.06. For a body 0.6
			// wide, w goes from about 0.65 down to 0.36.
			float cinch = Draw.easeOutBack(Draw.ramp(time, CINCH - 1, CINCH + 1));
			// Slow bite pulse and the snapping tightening - the grip reads as ALIVE.
			float pulse = 0.03f * Mth.sin(time * 0.4f);
			float w = e.getBbWidth() * 0.5f + Mth.lerp(cinch, 0.35f, 0.06f) + pulse;
			for (int k = 0; k < 3; k++) {
				int n = 18;
				Vec3[] pts = new Vec3[n];
				float[] wid = new float[n], wGlow = new float[n], along = new float[n];
				int[] c = new int[n], cGlow = new int[n];
				for (int i = 0; i < n; i++) {
					float s = grow * i / (n - 1);
					// 2.6π gives 1.3 turns over the full height; the three vines are offset by a
					// third of a turn.
					float ang = s * 2.6f * (float) Math.PI + k * (float) (Math.PI * 2) / 3;
					pts[i] = at.add(Mth.cos(ang) * w, s * h, Mth.sin(ang) * w);
					wid[i] = 0.16f * (1f - 0.5f * i / (n - 1));
					wGlow[i] = wid[i] * 1.35f;
					c[i] = Draw.argb(a, 0xFFFFFF);
					cGlow[i] = Draw.argb(0.5f * a, 0x7CFF4A);
					along[i] = s * 4f;
				}
				d.add(Tex.VINE).ribbon(pts, n, wGlow, cGlow, along, true);
				d.alpha(Tex.VINE).ribbon(pts, n, wid, c, along, true);
				// Thorns gripping out of the vines as they land.
				for (int j = 0; j < THORNS; j++) {
					// Thorns sit at segment midpoints along the vine: j = 0 gives q ≈ 0.071 and j
					// = 6 gives q ≈ 0.93.
					float q = (j + 0.5f) / THORNS;
					float s = grow * q;
					// Same angle and position formula as the vine points, so each thorn sits on
					// its vine.
					float ang = s * 2.6f * (float) Math.PI + k * (float) (Math.PI * 2) / 3;
					Vec3 out = new Vec3(Mth.cos(ang), 0.3, Mth.sin(ang)).normalize();
					Vec3 p = at.add(Mth.cos(ang) * w, s * h, Mth.sin(ang) * w);
					// Each thorn pops 0.2 ticks after the previous one, starting at CINCH.
					float pop = Draw.easeOutBack(Draw.ramp(time, CINCH + j * 0.2f, CINCH + j * 0.2f + 1.5f)) * a;
					if (pop <= 0.01f) continue;
					// The side vector is perpendicular to both the thorn and the view, so the kite
					// faces the camera; it vanishes when looking straight along the thorn, which
					// is why that case is skipped.
					Vec3 sd = out.cross(EpicC.toCam(d, p));
					if (sd.lengthSqr() < 1e-6) continue;
					kite(d.alpha(Tex.BEAM_CORE), p.add(out.scale(0.07 * pop)), out, sd.normalize(),
							0.16f * pop, 0.035f, Draw.argb(0.95f * a, VINE_DARK));
					// The bite: a red flash at each thorn.
					float bite = 1 - Draw.ramp(time, CINCH + j * 0.2f, CINCH + j * 0.2f + 4);
					if (bite > 0) d.add(Tex.GLOW).sprite(p, 0.16f, 0, Draw.argb(0.6f * bite * a, 0xFF3A3A));
				}
			}
		}
	}

	/** A thorn: a four-vertex kite around {@code c}, pointing along {@code along} and
	 *  spread along {@code side}. The tail vertex sits at UV 0.5/1. */
	static void kite(Mesh m, Vec3 c, Vec3 along, Vec3 side, float len, float wid, int argb) {
		// Unsigned shift reads the alpha byte; a fully transparent colour emits no vertices at
		// all.
		if (argb >>> 24 == 0) return;
		// The tip sits 60% of len ahead of c and the tail 40% behind, so the kite spans exactly
		// len.
		Vec3 tip = c.add(along.scale(len * 0.6f)), tail = c.subtract(along.scale(len * 0.4f));
		// The side corners are skewed: left is pushed 8% of len forward, right pulled 5% back.
		Vec3 l = c.subtract(side.scale(wid)).add(along.scale(len * 0.08f));
		Vec3 r = c.add(side.scale(wid)).subtract(along.scale(len * 0.05f));
		// The vertices go tail, left, tip, right around the outline, forming one quad.
		m.vertex(tail.x, tail.y, tail.z, 0.5f, 1, argb);
		m.vertex(l.x, l.y, l.z, 0.12f, 0.5f, argb);
		m.vertex(tip.x, tip.y, tip.z, 0.5f, 0, argb);
		m.vertex(r.x, r.y, r.z, 0.88f, 0.5f, argb);
	}

	/** Blossom: vines climb the target and a canopy of leaves circles overhead; at
	 *  {@code BLOOM_AT} a shaft of light falls, flowers open on the ground and petals rain. */
	static final class Blossom extends Effect {

		private static final float BLOOM_AT = 10f;
		private static final int LEAVES = 18;
		private static final int FLOWERS = 12;

		Blossom(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected void update() {
			// The int age is compared as a float, so BLOOM_AT must stay a whole number or the
			// flash and vignette never play.
			if (age == BLOOM_AT) {
				Screen.flash(0xE8FFD0).at(pos, 16f).strength(0.15f).time(0, 1, 4).play();
				Screen.vignette(MINT).at(pos.add(0, 1.6, 0), 4f).strength(0.2f).time(2, 6, 10).play();
			}
		}

		@Override
		protected int tail() { return 10; }

		@Override
		protected void render(Draw d) {
			Entity e = entity();
			float time = time(d);
			float t = time - BLOOM_AT;
			Vec3 at = feet(e, d, pos);
			boolean inside = viewedFromInside(d, e);
			float a = Draw.window(time, 0, 4, life - 8, life + 10);
			// Three vines climbing the target.
			for (int k = 0; k < 3; k++) {
				// Vine k starts at tick k and finishes at BLOOM_AT + k, then retracts over the
				// last 10 ticks.
				float climb = Draw.easeOut(Draw.ramp(time, k, BLOOM_AT + k)) * (1 - Draw.ramp(time, life - 10, life));
				if (climb <= 0.01f || inside) continue;
				EpicC.helix(d.add(Tex.VINE), at, Draw.UP, 0.7f, 0.45f, 2.4f * climb, 1.3f * climb,
						k * (float) (Math.PI * 2) / 3 + time * 0.02f, 20, 0.1f,
						Draw.argb(0.55f * a, VINE_LIME), time * 0.05f);
			}
			// Canopy: an outer ring of 8 leaves and an inner ring of 10, slightly higher.
			float canopy = Draw.easeOut(Draw.ramp(time, 0, BLOOM_AT)) * a;
			for (int k = 0; k < LEAVES; k++) {
				// k 0 to 7 form the outer ring at radius 1.4; k 8 to 17 form the inner ring at
				// 0.7, spaced by tenths and turned 0.3 rad.
				float ring = k < 8 ? 1.4f : 0.7f;
				float ang = k * (float) (Math.PI * 2) / (k < 8 ? 8 : 10) + time * 0.02f + (k < 8 ? 0 : 0.3f);
				Vec3 p = at.add(Mth.cos(ang) * ring * canopy,
						3 + (k < 8 ? 0 : 0.35) + 0.05 * Mth.sin(time * 0.2f + k), Mth.sin(ang) * ring * canopy);
				float on = canopy * EpicC.near(d, p, 1, 2.5f);
				d.add(Tex.LEAF).sprite(p, 0.32f, ang + k, Draw.argb(0.8f * on, BLOOM));
				d.add(Tex.GLOW).sprite(p, 0.4f, 0, Draw.argb(0.2f * on, MINT));
			}
			if (t < 0) return;
			// Shaft of light falling on the bloom.
			float fall = Draw.window(t, 0, 2, 8, 20);
			if (fall > 0 && !inside) d.add(Tex.RAYS).tube(at, Draw.UP, 3.2f, 1.4f, 1f, 24, 1,
					time * 0.01f, 2f, 0, 1f,
					Draw.argb(0.35f * fall, 0xE8FFD0), Draw.argb(0.1f * fall, BLOOM), 0);
			// Flowers opening in a ring on the ground.
			for (int k = 0; k < FLOWERS; k++) {
				float ang = k * (float) (Math.PI * 2) / FLOWERS + rand(k, 3) * 0.2f;
				float rr = 1.8f + 0.4f * rand(k, 4);
				// Flowers open 0.3 ticks apart, each over 4 ticks, and close within the 10-tick
				// tail.
				float open = Draw.easeOutBack(Draw.ramp(t, 0.3f * k, 0.3f * k + 4))
						* (1 - Draw.ramp(time, life, life + 10));
				if (open <= 0.01f) continue;
				Vec3 p = at.add(Mth.cos(ang) * rr, 0.06, Mth.sin(ang) * rr);
				// Three petal layers stacked 0.002 apart and rotated 2.1 rad from each other.
				for (int j = 0; j < 3; j++) {
					d.alpha(Tex.PETAL).ground(p.add(0, 0.002 * j, 0), 0.2f * open, ang + j * 2.1f,
							Draw.argb(0.95f, 0xFFFFFF));
				}
				d.add(Tex.GLOW).ground(p.add(0, 0.01, 0), 0.35f * open, 0, Draw.argb(0.3f, MINT));
			}
			// Petals and leaves raining down from the canopy.
			Paint.burst(t, 40, 36f, 10f, seed, (i, f, age) -> {
				float ang = rand(i, 1) * (float) (Math.PI * 2);
				// The square root spreads the falling petals evenly over the disc area.
				float dist = size * 0.6f * Mth.sqrt(rand(i, 2));
				Vec3 p = at.add(Mth.cos(ang) * dist + Mth.sin(age * 0.15f + i) * 0.4, 3.2 - f * 3.1,
						Mth.sin(ang) * dist + Mth.cos(age * 0.12f + i) * 0.4);
				float on = Draw.window(f, 0, 0.1f, 0.8f, 1) * EpicC.near(d, p, 1, 2.5f);
				d.alpha(i % 3 == 0 ? Tex.LEAF : Tex.PETAL).sprite(p, 0.13f, age * 0.12f + i,
						Draw.argb(on, 0xFFFFFF));
			});
			// Sparks rising around the bloom.
			Paint.stream(t, 0.4f, 20f, 20f, (i, f, age) -> {
				Vec3 p = at.add(signed(i, 11) * 2.2, f * 2.6, signed(i, 12) * 2.2);
				d.add(Tex.SPARK).sprite(p, 0.06f, 0,
						Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1, 2.5f), MINT));
			});
		}
	}

	/** A wind blade: a gust ribbon with soft rings along the trail, leaves shed from it,
	 *  and a layered slash at the head. A cue colour tints the whole blade. */
	static final class WindBlade extends Flyer {

		private static final int UNDER = 0x0E3A34;

		WindBlade(Vfx.CueS2C cue) { super(cue, 8); }

		@Override
		protected void render(Draw d) {
			float time = time(d);
			float a = alive(d);
			// Use the cue tint; fall back to the blade green when there is none or it is
			// the default colour.
			int tint = (color != 0 && color != 0xB8F0C8) ? color : BLADE;
			// Flinging ring: squeeze-in flash at the throw.
			float squeeze = 1 - Draw.ramp(time, 0, 4);
			if (squeeze > 0) d.add(Tex.RIPPLE).sprite(pos, 0.3f + 0.7f * squeeze, 0,
					Draw.argb(0.3f * squeeze * EpicC.near(d, pos, 0.8f, 2f), tint));
			ribbon(d, Tex.WIND, true, 8, 0.6f, tint, 0.6f * a);
			// Every second path point from index 2; each ring faces back along the path and grows
			// from 0.4 to 1.2 while fading toward the end.
			for (int i = 2; i < path.size(); i += 2) {
				float k = (float) i / path.size();
				Vec3 p = path.get(i), n = path.get(i - 1).subtract(p);
				if (n.lengthSqr() < 1e-6) continue;
				d.add(Tex.RING_SOFT).disc(p, n.normalize(), Math.min(1.6f, 0.4f + 0.8f * k),
						0, Tex.FULL, Draw.argb(0.30f * (1 - k) * a * EpicC.near(d, p, 1, 2.5f), tint));
			}
			// Shed leaves flutter down out of the gust.
			for (int i = 1; i < path.size(); i += 3) {
				// Later points hang lower by 0.05 per index, so the leaves trail downward.
				Vec3 p = path.get(i).add(0, -0.05 * i, 0);
				d.alpha(Tex.LEAF).sprite(p, 0.09f, time * 0.3f + i,
						Draw.argb(0.8f * a * EpicC.near(d, p, 1, 2.5f), 0xFFFFFF));
			}
			// Once landed, only the trail, rings and leaves remain.
			if (landed) return;
			Vec3 h = head(d);
			Vec3 f = v.normalize();
			// side is zero when flying straight up or down, so the normal falls back to the
			// x-axis; otherwise the normal is perpendicular to both the heading and side.
			Vec3 side = f.cross(Draw.UP);
			Vec3 normal = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : f.cross(side).normalize();
			float heading = (float) Math.atan2(f.z, f.x) + (float) Math.PI / 2;
			float on = a * EpicC.near(d, h, 1, 2.5f);
			// A dark underlay 0.02 behind and slightly larger than the additive slash, so a dark
			// rim outlines it.
			d.alpha(Tex.SLASH).disc(h.subtract(normal.scale(0.02)), normal, 1.55f, heading,
					Tex.FULL, Draw.argb(0.45f * on, UNDER));
			d.add(Tex.SLASH).disc(h, normal, 1.5f, heading, Tex.FULL, Draw.argb(on, tint));
			d.top(Tex.SLASH).disc(h, normal, 1.3f, heading, Tex.FULL, Draw.argb(0.8f * on, 0xFFFFFF));
			d.add(Tex.GLOW).sprite(h, 1f, 0, Draw.argb(0.25f * on, tint));
		}
	}

	/** Fairy dust: a warm flash, a ring of soft smoke and three spiralling arms of
	 *  sparkles. Living entities in range at tick 3 (up to {@code MAX}, not the one at
	 *  the centre) get sparkles circling their heads for the rest of the effect. */
	static final class FairyDust extends Effect {

		private static final int MAX = 8;

		private final int[] caught = new int[MAX];
		private int count;

		FairyDust(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected void update() {
			if (age != 3 || level == null) return;
			float r = Math.max(1f, size);
			// The box is a cube of half-size r; the distance check below trims it to a sphere.
			for (var le : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(r))) {
				// caught has room for MAX ids; the rest are ignored.
				if (count >= MAX) break;
				// Entities within 0.5 of the centre are skipped, as is anyone beyond r, measured
				// from their feet.
				if (le.position().distanceTo(pos) > r || le.position().distanceTo(pos) < 0.5) continue;
				// Only ids are stored and looked up each frame, so despawned or dead entities are
				// skipped during rendering.
				caught[count++] = le.getId();
			}
		}

		@Override
		protected int tail() { return 30; }

		@Override
		protected void render(Draw d) {
			float time = time(d);
			Vec3 c = pos.add(0, 1, 0);
			// Arrival: one warm flash and a ring of soft smoke.
			float on = EpicC.near(d, c, 1.2f, 3f);
			Paint.flash(d, c, 0.8f, FAIRY_GOLD,
					0.6f * (1 - Draw.ramp(time, 0, 6)) * on);
			Paint.burst(time, 10, 30, 3f, seed + 7, (i, f, age) -> {
				float ang = i * (float) (Math.PI * 2) / 10;
				float rr = size * 0.7f * Draw.easeOut(f);
				Vec3 p = pos.add(Mth.cos(ang) * rr, 0.6 + 0.4 * f, Mth.sin(ang) * rr);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.8f + 0.8f * f, i, (int) (f * 15),
						0xE8D8A0, 0.22f * Draw.hump(f) * EpicC.near(d, p, 1, 2.5f));
			});
			// Sparkles spiralling out in three arms: pink, cyan and gold.
			Paint.burst(time, 72, life, 6f, seed, (i, f, age) -> {
				int arm = i % 3;
				// The arm spreads out over the first 14 ticks and then holds, while the
				// 0.03-per-tick drop keeps going.
				float s = Draw.easeOut(Math.min(1, age / 14f));
				float ang = arm * (float) (Math.PI * 2) / 3 + s * 3.2f + rand(i, 4) * 0.4f;
				float rr = size * 0.75f * s;
				Vec3 p = c.add(Mth.cos(ang) * rr, 0.4 * Mth.sin(s * Mth.PI) - 0.03 * age,
						Mth.sin(ang) * rr);
				float twinkle = 0.55f + 0.45f * Mth.sin(age * 0.9f + i * 1.7f);
				int rgb = arm == 0 ? PINK : arm == 1 ? CYAN : FAIRY_GOLD;
				d.add(Tex.SPARKLE).sprite(p, (0.10f + 0.10f * twinkle) * (1 - 0.4f * f), i,
						Draw.argb((1 - Draw.ramp(f, 0.7f, 1)) * twinkle * EpicC.near(d, p, 1, 2.5f), rgb));
			});
			if (level == null) return;
			for (int k = 0; k < count; k++) {
				Entity e = level.getEntity(caught[k]);
				if (e == null || !e.isAlive()) continue;
				Vec3 head = e.getEyePosition(d.partialTick).add(0, 0.45, 0);
				// Sparkles fade in from tick 3 to 6 and out from life + 18 to life + 30, inside
				// the 30-tick tail.
				float a = Draw.window(time, 3, 6, life + 18, life + 30);
				for (int j = 0; j < 3; j++) {
					// Adding k staggers the phase between caught entities.
					float ang = time * 0.12f + j * (float) (Math.PI * 2) / 3 + k;
					Vec3 p = head.add(Mth.cos(ang) * 0.4, 0.05 * Mth.sin(time * 0.3f + j), Mth.sin(ang) * 0.4);
					d.add(Tex.SPARKLE).sprite(p, 0.09f, ang,
							Draw.argb(a * EpicC.near(d, p, 1, 2.5f),
									j == 0 ? PINK : j == 1 ? CYAN : FAIRY_GOLD));
				}
			}
		}
	}

	/** The labyrinth: translucent floors rise one by one over a rune ring while a seam of
	 *  light sweeps up them. From {@code FOLD} the floors fold into a single bar of light
	 *  at the heart, ending in a white flash. */
	static final class Labyrinth extends Effect {

		private static final float FOLD = 30;
		private static final float[] FLOORS = {-0.1f, 1.3f, 2.7f, 4.1f};

		Labyrinth(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected void update() {
			// Casting FOLD to int makes the int comparison fire once at tick 30.
			if (age == (int) FOLD) {
				Screen.tint(MAZE).at(pos, 12f).strength(0.4f).time(4, 4, 4).play();
				Screen.radial(0.4f).at(pos.add(0, 1.2, 0), 12f).time(6, 2, 4).play();
			}
			// Flash two ticks before life, as the fold completes at life - 1.
			if (age == life - 2) Screen.flash(0xFFFFFF).at(pos, 8f).strength(0.7f).time(0, 2, 4).play();
		}

		@Override
		protected boolean fadesOnEnd() { return true; }

		@Override
		protected int tail() { return 6; }

		@Override
		protected void render(Draw d) {
			Entity e = entity();
			float time = time(d);
			Vec3 at = feet(e, d, pos);
			boolean inside = viewedFromInside(d, e);
			float a = Draw.window(time, 0, 4, life, life + 4) * ending(d);
			// Close: from FOLD the floors converge on the heart height.
			float fold = Draw.easeIn(Draw.ramp(time, FOLD, life - 1));
			float heart = 1.1f;
			// Rune ring in the footprint: where the maze grew from.
			Paint.groundCircle(d, Tex.CIRCLE_MAZE, at,
					1.9f * Draw.easeOut(Draw.ramp(time, 0, 6)),
					time * 0.06f, MAZE, 0.9f * a * (1 - fold));
			if (!inside) Glyphs.band(d, at.add(0, 0.9, 0), Draw.UP, 1.7f, 0.35f,
					-time * 0.04f, CYAN, 0.8f * a * (1 - fold), 0.6f);
			for (int k = 0; k < FLOORS.length; k++) {
				// Floor k appears from 3 + 5k to 8 + 5k: floor 0 from tick 3 to 8, floor 3 from
				// tick 18 to 23.
				float show = Draw.ramp(time, 3 + k * 5f, 8 + k * 5f) * a;
				if (show <= 0.01f) continue;
				// During the fold every floor slides toward the heart height of 1.1.
				float y = Mth.lerp(fold, FLOORS[k], heart);
				float see = show * (inside ? 0.25f : 0.55f) * (1 - 0.6f * fold);
				EpicC.slab(d.alpha(Tex.MAZE_BRICK), at.add(0, y, 0), new Vec3(1, 0, 0), Draw.UP,
						1.6f, 0.05f, 1.6f, 0xFFFFFF, see);
				// Glowing panel just above each floor; fades with the fold.
				d.add(Tex.MAZE_PANEL).ground(at.add(0, y + 0.06, 0), 1.6f, 0,
						Draw.argb(0.45f * show * (1 - fold), MAZE));
			}
			// A seam of light sweeps up the floors, then joins the fold.
			float sweep = (time * 0.18f) % 1f;
			float sy = Mth.lerp(fold, FLOORS[0] + (FLOORS[3] - FLOORS[0]) * sweep, heart);
			if (!inside) d.add(Tex.RING_SOFT).ground(at.add(0, sy, 0),
					1.7f * (1 - 0.7f * fold), 0, Draw.argb(0.7f * a, SEAM));
			// As it folds: a horizontal bar of light at the heart, shrinking into a glow.
			if (fold > 0) {
				Vec3 c = at.add(0, heart, 0);
				// The bar shrinks from 4.4 long to nothing as fold reaches 1, while thickening
				// from 0.08 to 0.18.
				d.add(Tex.BEAM).line(c.add(-2.2 * (1 - fold), 0, 0), c.add(2.2 * (1 - fold), 0, 0),
						0.08f + 0.10f * fold, Tex.FULL, false,
						Draw.argb(0.9f * a, SEAM), Draw.argb(0.9f * a, SEAM));
				d.add(Tex.GLOW).sprite(c, 1.2f * fold, 0,
						Draw.argb(0.5f * fold * a * EpicC.near(d, c, 1.2f, 3f), SEAM));
			}
			// Motes spiralling up through the maze.
			Paint.stream(time, 0.3f, 22f, life, (i, f, age) -> {
				float ang = rand(i, 1) * (float) (Math.PI * 2) + f * 5f;
				float r = 0.9f * (1 - 0.4f * f);
				Vec3 p = at.add(Mth.cos(ang) * r, f * 3.2, Mth.sin(ang) * r);
				d.add(Tex.SPARKLE).sprite(p, 0.12f, i,
						Draw.argb(Draw.hump(f) * a * EpicC.near(d, p, 1, 2.5f),
								i % 2 == 0 ? MAZE : CYAN));
			});
		}
	}

	/** Arrival in the labyrinth: a column of light, a flash, three floors closing together
	 *  and shrinking away, and a burst of petals and sparkles. */
	static final class LabyrinthArrive extends Effect {

		LabyrinthArrive(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected int tail() { return 14; }

		@Override
		protected void render(Draw d) {
			float time = time(d);
			float t = Draw.ramp(time, 0, life);
			Vec3 c = pos.add(0, 1.1, 0);
			float on = EpicC.near(d, c, 1.2f, 3f);
			float open = Draw.easeOut(Draw.ramp(time, 0, 4));
			// Column of light widening, then fading.
			float gone = 1 - Draw.ramp(time, 4, 12);
			if (gone > 0) d.add(Tex.BEAM).line(pos.add(0, -0.1, 0), pos.add(0, 2.4, 0),
					0.08f + 0.5f * open, Tex.FULL, false,
					Draw.argb(0.8f * gone * on, SEAM), Draw.argb(0.8f * gone * on, SEAM));
			Paint.flash(d, c, 1.6f * (1 - t), MAZE, (1 - t) * on);
			// Three floors closing together and shrinking away.
			float floors = 1 - Draw.ramp(time, 0, 8);
			for (int k = 0; k < 3 && floors > 0; k++) {
				// The middle floor stays at 1.1; the outer two start 1.4 above and below and close
				// in over 8 ticks. The loop stops entirely once floors reaches 0.
				float y = 1.1f + (k - 1) * 1.4f * floors;
				EpicC.slab(d.alpha(Tex.MAZE_BRICK), pos.add(0, y, 0), new Vec3(1, 0, 0),
						Draw.UP, 1.4f * floors, 0.05f, 1.4f * floors, 0xFFFFFF,
						0.45f * floors);
			}
			// Petals and sparkles bursting outward.
			Paint.burst(time, 24, life, 2f, seed, (i, f, age) -> {
				// Radius grows from 0.3 to 1.9 while sinking 0.3.
				Vec3 p = c.add(Draw.dir(seed, i).scale(0.3 + f * 1.6)).add(0, -0.3 * f, 0);
				float a = (1 - f) * EpicC.near(d, p, 1, 2.5f);
				if (i % 3 == 0) d.alpha(Tex.PETAL).sprite(p, 0.12f, age * 0.2f + i,
						Draw.argb(a, 0xFFFFFF));
				else d.add(Tex.SPARKLE).sprite(p, 0.12f * (1 - f), i,
						Draw.argb(a, i % 2 == 0 ? MAZE : CYAN));
			});
		}
	}

	/** Four element spirits (fire, water, wind, earth) circling the owner, each with a
	 *  comet tail, a rune disc facing the camera, a glowing core and a small element
	 *  motif. Ends when the owner is gone or dead. */
	static final class ElementOrbs extends Effect {

		ElementOrbs(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected void update() {
			Entity e = entity();
			// The owner check only starts after tick 2, so a missing owner in the first ticks does
			// not end the effect.
			if (age > 2 && (e == null || !e.isAlive())) finished = true;
		}

		static Vec3 orb(Vec3 feet, float time, int k) {
			// Quarter-turn spacing on a 1.5 radius ring; one orbit takes about 52 ticks (2π /
			// 0.12).
			float a = time * 0.12f + k * (float) (Math.PI / 2);
			return feet.add(Mth.cos(a) * 1.5, 1.7 + Mth.sin(time * 0.1f + k) * 0.15, Mth.sin(a) * 1.5);
		}

		@Override
		protected void render(Draw d) {
			Entity e = entity();
			if (e == null) return;
			float time = time(d);
			// Fade in slowly, fade out slowly: the ring coming on/off should feel like
			// the spirits taking up their station, not switching like a light.
			float a = Draw.window(time, 0, 6, life - 10, life);
			Vec3 at = e.getPosition(d.partialTick);
			for (int k = 0; k < 4; k++) {
				Vec3 o = orb(at, time, k);
				int rgb = ELEMENTS[k];
				float on = a * EpicC.near(d, o, 1, 2.5f);
				// Comet tail: the core retraced backwards along its own orbit.
				int n = 10;
				Vec3[] pts = new Vec3[n];
				float[] w = new float[n], along = new float[n];
				int[] c = new int[n];
				for (int i = 0; i < n; i++) {
					// Each tail point is the orb's position 0.9 ticks earlier; ten points cover
					// about 56° of orbit, with width tapering from 0.12 to 0.012.
					pts[i] = orb(at, time - i * 0.9f, k);
					w[i] = 0.12f * (1 - i / (float) n);
					c[i] = Draw.argb(0.7f * a * (1 - i / (float) n), rgb);
					along[i] = i * 0.2f;
				}
				d.add(Tex.BEAM).ribbon(pts, n, w, c, along, true);
				// Rune faced at the camera so it always reads, a luminous fleck on top.
				Vec3 n2 = EpicC.toCam(d, o);
				// A dark disc slightly larger than the coloured one and 0.01 farther from the
				// camera sits behind it, so the rune reads against bright backgrounds.
				d.alpha(Tex.CIRCLE_ARCANE).disc(o.subtract(n2.scale(0.05)), n2, 0.5f,
						time * 0.08f + k, Tex.FULL, Draw.argb(0.35f * on, 0x10101A));
				d.add(Tex.CIRCLE_ARCANE).disc(o.subtract(n2.scale(0.04)), n2, 0.48f,
						time * 0.08f + k, Tex.FULL, Draw.argb(0.8f * on, rgb));
				d.add(Tex.GLOW).sprite(o, 0.7f, 0, Draw.argb(0.45f * on, rgb));
				d.add(Tex.ORB).sprite(o, 0.35f, time * 0.1f, Draw.argb(on, Draw.whiter(rgb, 0.25f)));
				// Element motif at the core.
				switch (k) {
					case 0 -> Paint.flame(d, Tex.FIRE_COLOR, true, o.add(0, -0.1, 0),
							0.18f, 0.45f, Paint.frame(Tex.FIRE_COLOR, time, 30, true), 0xFFFFFF, on);
					case 1 -> {
						for (int j = 0; j < 2; j++) {
							float ang = time * 0.4f + j * (float) Math.PI;
							d.alpha(Tex.DROPLET).sprite(o.add(Mth.cos(ang) * 0.32,
									0, Mth.sin(ang) * 0.32), 0.07f, 0, Draw.argb(on, 0xFFFFFF));
						}
					}
					case 2 -> d.add(Tex.GUST).sprite(o, 0.4f, -time * 0.4f, Draw.argb(0.6f * on, rgb));
					default -> {
						// Earth: rock chunks orbiting the core.
						for (int j = 0; j < 3; j++) {
							float ang = time * 0.25f + j * (float) (Math.PI * 2) / 3;
							Paint.sprite(d, Tex.ROCKS, false, o.add(Mth.cos(ang) * 0.34,
									Mth.sin(ang * 2) * 0.1, Mth.sin(ang) * 0.34), 0.08f, ang, j + 3,
									0xFFFFFF, on);
						}
					}
				}
			}
		}
	}

	/** One elemental strike, the element picked from the cue seed: a coloured beam flies
	 *  to the target over {@code HIT} ticks, then an element-specific impact and mark. */
	static final class ElementShot extends Effect {

		private static final float HIT = 2f;

		private final float[] flow = new float[4];

		ElementShot(Vfx.CueS2C cue) { super(cue); }

		@Override
		protected int tail() { return 28; }

		@Override
		protected void render(Draw d) {
			Entity foe = entity();
			float time = time(d);
			float t = time - HIT;
			// floorMod keeps the index in 0..3 even for negative seeds; for example, seed -1 gives
			// 3 (earth). The same seed always picks the same element.
			int k = Math.floorMod(cue.seed(), 4);
			int rgb = ELEMENTS[k];
			Vec3 to = middle(foe, d, pos.add(dir));
			// With no foe, the ground marks go 0.9 below the target point.
			Vec3 feet = foe == null ? to.subtract(0, 0.9, 0) : feet(foe, d, pos);
			// Travel is drawn until one tick past HIT, fading over that tick.
			if (t < 1) {
				// Travel: element-coloured energy core with a thin white trail.
				float head = Draw.easeIn(Draw.clamp01(time / HIT));
				float tail = Math.max(0, head - 0.45f);
				Vec3 a = pos.lerp(to, tail), b = pos.lerp(to, head);
				// Reused every frame; it takes the slot that Tex.FULL fills elsewhere, with two
				// values shifting by -0.5 per tick so the energy texture scrolls.
				flow[0] = 0; flow[1] = -time * 0.5f; flow[2] = 1; flow[3] = -time * 0.5f + 1;
				float fade = 1 - Draw.ramp(t, 0, 1);
				d.add(Tex.BEAM_ENERGY).line(a, b, 0.20f * fade, flow, false,
						Draw.argb(0.3f * fade, rgb), Draw.argb(fade, rgb));
				d.add(Tex.BEAM).line(a, b, 0.06f * fade, Tex.FULL, false,
						Draw.argb(0.4f * fade, 0xFFFFFF), Draw.argb(fade, 0xFFFFFF));
				d.add(Tex.GLOW).sprite(b, 0.5f, 0, Draw.argb(0.6f * fade * EpicC.near(d, b, 1, 2.5f), rgb));
			}
			if (t < 0) return;
			float on = EpicC.near(d, to, 1, 2.5f);
			// Per-element impact; the ground mark fades in and lingers.
			float mark = Draw.ramp(t, 0, 2) * (1 - Draw.ramp(t, 14, 30));
			switch (k) {
				case 0 -> {   // fire - fireball, explosion and a scorch mark
					float fb = Draw.ramp(t, 0, 8);
					Volume.layered(d, to, 0.3f + 0.6f * Draw.easeOut(fb), 0xFFF0C0, rgb, 0x5A1A04,
							(1 - fb) * on);
					Paint.sprite(d, Tex.EXPLOSION, true, to, 0.9f, 0,
							Paint.frame(Tex.EXPLOSION, t, 40, false), 0xFFFFFF, (1 - Draw.ramp(t, 6, 9)) * on);
					d.alpha(Tex.SCORCH).ground(feet.add(0, 0.03, 0), 0.9f, rand(0, 5) * 6,
							Draw.argb(0.6f * mark, 0x1A1008));
				}
				case 1 -> {   // water - splash dome + droplet arms + expanding ripple
					Paint.sprite(d, Tex.SPLASH, false, to, 0.9f, 0, Paint.frame(Tex.SPLASH, t, 40, false),
							0xFFFFFF, (1 - Draw.ramp(t, 6, 9)) * on);
					Paint.burst(t, 10, 10, 0.5f, seed, (i, f, age) -> {
						float ang = i * (float) (Math.PI * 2) / 10;
						Vec3 p = to.add(Mth.cos(ang) * f * 1.1, 0.5 * f - 0.9 * f * f,
								Mth.sin(ang) * f * 1.1);
						d.alpha(Tex.DROPLET).sprite(p, 0.08f, 0, Draw.argb((1 - f) * EpicC.near(d, p, 1, 2.5f), 0xFFFFFF));
					});
					d.add(Tex.RIPPLE).ground(feet.add(0, 0.05, 0), 0.4f + 1.2f * Draw.easeOut(Draw.ramp(t, 0, 10)),
							0, Draw.argb(0.5f * (1 - Draw.ramp(t, 0, 10)), rgb));
					d.alpha(Tex.GLOW).ground(feet.add(0, 0.03, 0), 0.9f, 0, Draw.argb(0.4f * mark, 0x0A1A2A));
				}
				case 2 -> {   // wind - twin gust slashes + a gust and a cut mark
					float s = Draw.ramp(t, 0, 5);
					// j = -1 and 1 give a mirrored pair of slashes.
					for (int j = -1; j <= 1; j += 2) {
						Paint.along(d, Tex.SLASH, true, to, new Vec3(j * 0.7, 1, 0.3 * j),
								0.7f, 0.25f, rgb, (1 - s) * on);
					}
					d.add(Tex.GUST).sprite(to, 0.4f + 0.7f * Draw.easeOut(s), -time * 0.5f,
							Draw.argb((1 - s) * on, rgb));
					d.alpha(Tex.CUT_MARK).ground(feet.add(0, 0.03, 0), 0.8f,
							rand(0, 6) * 6, Draw.argb(0.6f * mark, 0x1A2A14));
				}
				default -> {  // earth - ground heave, thrown rocks and a crack
					GiantFx.heave(d, seed, feet, t, 1.3f, 1, 0.45f, 5, rgb);
					// Rock chunks thrown out from the impact.
					Paint.burst(t, 6, 12, 1f, seed, (i, f, age) -> {
						Vec3 dir = Draw.dir(seed, i);
						// abs(dir.y) throws every rock upward first; the -f * f term brings it
						// back down.
						Vec3 p = to.add(dir.x * f * 0.8, Math.abs(dir.y) * f * 0.6 - f * f * 0.5,
								dir.z * f * 0.8);
						Paint.sprite(d, Tex.ROCKS, false, p, 0.1f, age * 0.4f, GiantFx.bareRock(i),
								0xFFFFFF, (1 - f) * EpicC.near(d, p, 1, 2.5f));
					});
					d.alpha(Tex.CRACK).ground(feet.add(0, 0.03, 0), 1f, rand(0, 7) * 6,
							Draw.argb(0.8f * mark, 0xFFFFFF));
				}
			}
			// Every element shares the impact flash so it reads as a hit, in its own colour.
			Paint.flash(d, to, 0.5f, rgb, (1 - Draw.ramp(t, 0, 5)) * on);
		}
	}
}
