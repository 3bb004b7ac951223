package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Effects for the summons' cues: each nested class renders one {@link Vfx.CueS2C}.
 * Most fade out close to the camera through {@link EpicC#near}.
 */
final class SummonFx {

	private SummonFx() {}

	static final int SOUL = 0x6AD8FF, SOUL_WHITE = 0xE6FAFF, SOUL_DEEP = 0x0A1A2A;
	static final int MIASMA = 0x3A1A4A;
	static final int THUNDER = 0x7FD8FF, THUNDER_WHITE = 0xF0FCFF;
	static final int MOON = 0xFFE9A8;
	static final int GRAVITY = 0x8A6AE0, GALE = 0xC8F0E0, BLACK = 0x07040C, BLACK_RIM = 0x8A2BE2;
	static final int MINT_SOUL = 0x9AFFD0, MINT_MIST = 0x8ABFA8;

	/** Horizontal forward and right vectors for a direction; +Z when it has no horizontal part. */
	private static Vec3[] basis(Vec3 dir) {
		var f = new Vec3(dir.x, 0, dir.z);
		// A direction with almost no horizontal part, such as a straight-up one, has no usable
		// heading, so it falls back to +Z instead of normalising a near-zero vector.
		f = f.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : f.normalize();
		// This is f turned a quarter turn about the Y axis with y kept at 0. For example, f = (0,
		// 0, 1) gives (-1, 0, 0).
		var right = new Vec3(-f.z, 0, f.x);
		return new Vec3[] { f, right };
	}

	/** Cleave: a soul-blue arc sweeps across the front, with a fainter echo behind it, smoke
	 * rising off the cut and streaks flying forward; a flash marks the hit. */
	static final class SoulCleave extends Effect {
		SoulCleave(Vfx.CueS2C c) { super(c); }

		@Override protected int tail() { return 8; }

		@Override protected void render(Draw d) {
			var time = time(d);
			var basis = SummonFx.basis(dir);
			var f = basis[0];
			var right = basis[1];
			var r = Math.max(1.6F, size);             // the reach

			// The cut itself, then a fainter echo a beat later.
			arc(d, time, f, right, r, 1.0F);
			arc(d, time - 1.5F, f, right, r * 0.97F, 0.4F);

			// Smoke rising off the arc.
			Paint.burst(time - 2, 8, 16.0F, 2.0F, seed + 3, (i, t, age) -> {
				// The same rand(i, 7) value sets both the angle and the slant. This keeps each
				// puff on the cut rather than scattered above or below it.
				var a = Mth.lerp(rand(i, 7), -1.1F, 1.1F);
				var p = point(f, right, r, a, rand(i, 7)).add(0, 0.05 * age, 0);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.3F + 0.4F * t, i, (int) (t * 15.0F), MIASMA,
						0.45F * Draw.hump(t) * EpicC.near(d, p, 1, 2.5F));
			});
			// Streaks thrown forward off the arc (position = origin + velocity * age).
			Paint.burst(time, 10, 12.0F, 0.6F, seed, (i, t, age) -> {
				var a = Mth.lerp(rand(i, 1), -1.1F, 1.1F);
				var p = pos.add(f.scale(Math.cos(a) * r)).add(right.scale(-Math.sin(a) * r))
						.add(0, 0.2 * signed(i, 2), 0);
				var v = f.scale(0.3).add(0, 0.12 * signed(i, 3), 0);
				Paint.along(d, Tex.STREAK, true, p.add(v.scale(age)), v, 0.2F, 0.035F, SOUL_WHITE, 0.85F * (1 - t));
			});
			// The hit: a short flash ahead of the centre.
			var hit = Draw.window(time, 3, 4, 4.5F, 7);
			if (hit > 0) Paint.flash(d, pos.add(f.scale(r * 0.8)), 0.7F, SOUL_WHITE, hit * EpicC.near(d, pos, 1, 2.5F));
		}

		/** Point on the arc at angle {@code a}; {@code param} picks a rising or a falling slant along {@code u}. */
		private Vec3 point(Vec3 f, Vec3 right, float r, float a, float u) {
			// The slant runs from the start of the arc to its end. A rising cut goes from 0.6
			// below pos to 0.9 above it, and a falling one from 0.9 above to 0.5 below.
			var lift = param > 0.5F
					? Mth.lerp(u, -0.6F, 0.9F)                             // rising
					: Mth.lerp(u, 0.9F, -0.5F);                            // falling
			return pos.add(f.scale(Math.cos(a) * r)).add(right.scale(-(Math.sin(a) * r))).add(0, lift, 0);
		}

		/** One sweep drawing itself: a dark layer, the soul-blue body, a white core and a bright
		 * leading tip. {@code k} scales the alpha. */
		private void arc(Draw d, float time, Vec3 f, Vec3 right, float r, float k) {
			// Returning early hides the echo, which is passed time - 1.5, until its own start.
			if (time <= 0) return;
			var sweep = Draw.easeOut(Draw.ramp(time, 0, 4));           // drawn over the first 4 ticks
			var fade = (1 - Draw.ramp(time, 4, life)) * k;
			// An arc that has faded almost out skips all 14 points and their four draws each.
			if (fade <= 0.01F) return;
			var n = 14;
			for (int i = 0; i < n; i++) {
				var u = i / (n - 1.0F);
				// Points past the current sweep are skipped. At sweep 0.5 only the first 7 of the
				// 14 points are drawn.
				if (u > sweep) break;                                  // not yet drawn here
				var a = Mth.lerp(u, -1.1F, 1.1F);
				// The tangent below is the derivative of point()'s horizontal terms with respect
				// to a, divided by r, so its horizontal part always has length 1.
				var p = point(f, right, r, a, u);
				// Tangent along the sweep, so streaks lie along the cut.
				var tangent = f.scale(-Math.sin(a)).add(right.scale(-Math.cos(a)))
						.add(0, -1.4F / r, 0);
				// Points within 1/3 of the sweep front get the bright tip. For example, at sweep
				// 0.5 and u = 0.4 the edge is 0.7.
				var edge = Math.max(0.0F, 1 - Math.abs(u - sweep) * 3);   // the leading point burns bright
				var taper = 0.3F + 0.7F * Mth.sin(u * Mth.PI);     // widest through the middle of the arc
				var on = fade * EpicC.near(d, p, 0.8F, 2);
				Paint.along(d, Tex.STREAK, false, p, tangent, 0.5F, 0.24F * taper, SOUL_DEEP, 0.5F * on);
				Paint.along(d, Tex.STREAK, true, p, tangent, 0.5F, 0.2F * taper, SOUL, 0.75F * on);
				Paint.along(d, Tex.STREAK, true, p, tangent, 0.45F, 0.07F * taper, SOUL_WHITE, 0.95F * on);
				if (edge > 0) Paint.along(d, Tex.SLASH, true, p, tangent, 0.55F, 0.28F, SOUL_WHITE, 0.9F * on * edge);
			}
		}
	}

	/** Pounce: a flare and a bolt from above. With {@code size >= 2} it is a landing: a taller bolt,
	 * a shockwave, forks along the ground, a scorch mark and a shake. */
	static final class ThunderPounce extends Effect {
		ThunderPounce(Vfx.CueS2C c) {
			super(c);
			if (size >= 2.0F) Shake.add(pos, 0.5F, 8);
		}

		/**
		 * The landing keeps 16 extra ticks, the same 16 over which its scorch and crack fade after
		 * life.
		 */
		@Override protected int tail() { return size >= 2.0F ? 16 : 2; }

		@Override protected void render(Draw d) {
			var time = time(d);
			var t = Draw.ramp(time, 0, life);
			var landing = size >= 2.0F;
			var tick = Mth.floor(time);
			var flash = 1 - Draw.ramp(time, 0, 5);
			var on = EpicC.near(d, pos, 1, 2.5F);

			d.add(Tex.FLARE).sprite(pos, 1.6F * (0.6F + 0.4F * flash), time * 0.1F, Draw.argb(0.9F * flash * on, THUNDER_WHITE));
			d.add(Tex.GLOW).sprite(pos, 2, 0, Draw.argb((0.4F * (1 - t)) * on, THUNDER));
			// One bolt dropping onto the point.
			var bolt = 1 - Draw.ramp(time, 3, 6);
			if (bolt > 0) {
				// The random offset depends only on the seed, so the bolt's top does not move from
				// frame to frame.
				var top = pos.add(0.6 * signed(0, 9), landing ? 7.0 : 3.5, 0.6 * signed(0, 10));
				EpicC.branchBolt(d, seed, tick, top, pos, landing ? 0.09F : 0.06F, THUNDER, bolt, false, landing ? 3 : 2, 0.3F);
			}
			if (landing) {
				var g = pos.add(0, -0.8, 0);
				d.add(Tex.SHOCKWAVE).ground(g, 0.5F + 2.4F * Draw.easeOut(t), time * 0.02F, Draw.argb(0.55F * (1 - t), THUNDER));
				var fork = 1 - Draw.ramp(time, 4, 9);
				// Checking fork > 0 in the loop condition skips all five forks once they have
				// faded.
				for (int k = 0; k < 5 && fork > 0; k++) {
					var a = k * Mth.TWO_PI / 5 + rand(k, 1);
					var end = g.add(Math.cos(a) * 2.2, 0.1, Math.sin(a) * 2.2);
					EpicC.branchBolt(d, seed + k, tick, g.add(0, 0.1, 0), end, 0.04F, THUNDER, 0.85F * fork, false, 1, 0.25F);
				}
				// The scar fades over the 16 extra ticks that tail() gives a landing.
				var mark = 1 - Draw.ramp(time, life, life + 16);   // the scar fades after the cue ends
				// The same rotation is shared by the scorch, crack and glow so the three decals
				// line up. The small height steps keep them stacked in a fixed order.
				var rot = rand(0, 5) * 6;
				d.alpha(Tex.SCORCH).ground(g.add(0, 0.03, 0), 1.6F, rot, Draw.argb(0.6F * mark, 0x101418));
				d.alpha(Tex.CRACK).ground(g.add(0, 0.035, 0), 1.4F, rot, Draw.argb(0.8F * mark, 0xFFFFFF));
				d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.045, 0), 1.4F, rot, Draw.argb(0.7F * (1 - Draw.ramp(time, 1, 10)), THUNDER));
			}
			// Sparks flying out from the point.
			Paint.burst(time, 12, 10.0F, 0.4F, seed, (i, f, age) -> {
				var v = Draw.dir(seed, i).scale(0.22);
				d.add(Tex.SPARK).sprite(pos.add(v.scale(age)), 0.08F, 0, Draw.argb(1 - f, THUNDER_WHITE));
			});
		}
	}

	/** Gravity stomp: a dark core opens under the point, the ground cracks, a shockwave spreads,
	 * a ring slams down and then spreads out, streaks rain down, debris and dust fly. */
	static final class GravityStomp extends Effect {
		private static final int GRAVITY_HOT = 0xC0A0FF;
		private static final int GRAVITY_DARK = 0x1A0A2A;

		GravityStomp(Vfx.CueS2C c) {
			super(c);
			Shake.kick(pos, new Vec3(0, -1, 0), 1.2F, 6);	// pushed straight down
		}

		private @Nullable Debris debris;

		@Override protected void update() {
			// Debris is created on tick 1, so it stays null on the first frames. The draw below
			// passes time - 1 so the debris runs from when it was made.
			if (age == 1) debris = new Debris(level, pos, seed, 14, 0.12F, 0.22F, 0.18F);
		}

		@Override protected int tail() { return 10; }

		@Override protected void render(Draw d) {
			var time = time(d);
			var t = t(d);
			var r = Math.max(2.0F, size);
			var fade = 1 - t;
			var rot = rand(0, 5) * 6;
			// The dark core and the cracks hold until shortly after the cue ends.
			var keep = 1 - Draw.ramp(time, life - 4, life + 10);
			d.alpha(Tex.VOID_CORE).ground(pos.add(0, 0.02, 0), r * 0.75F * Draw.easeOut(Draw.ramp(time, 0, 6)), 0, Draw.argb(0.55F * keep, GRAVITY_DARK));
			d.alpha(Tex.CRACK).ground(pos.add(0, 0.025, 0), r * 0.8F, rot, Draw.argb(0.85F * Draw.ramp(time, 0, 2) * keep, 0xFFFFFF));
			d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.045, 0), r * 0.8F, rot, Draw.argb(0.65F * (1 - Draw.ramp(time, 1, 14)), GRAVITY));
			d.add(Tex.SHOCKWAVE).ground(pos.add(0, 0.04, 0), 0.4F + r * Draw.easeOut(Draw.ramp(time, 0, 8)), 0, Draw.argb(0.7F * fade, MOON));
			d.dark(Tex.VOID_SWIRL).ground(pos.add(0, 0.03, 0), r * 0.9F, -time * 0.05F, Draw.argb(0.45F * fade, 0x1A1030));
			if (time < 3) {
				// The ring drops from above onto the ground.
				var slam = Draw.easeIn(Draw.ramp(time, 0, 3));
				// The ring falls from 1.6 above and lands at radius 0.6 r. That radius is where
				// the spreading phase starts, so the two phases meet without a jump.
				var ringAt = pos.add(0, 0.06 + 1.6 * (1 - slam), 0);
				d.alpha(Tex.RING_SOFT).ground(ringAt, r * 0.6F, 0, Draw.argb(0.45F * Draw.ramp(time, 0, 1), GRAVITY_DARK));
				d.add(Tex.RING_SOFT).ground(ringAt.add(0, 0.01, 0), r * 0.61F, 0, Draw.argb(0.55F * Draw.ramp(time, 0, 1), GRAVITY_HOT));
			} else {
				// Then it spreads out with a fading wobble.
				var spread = Draw.easeOut(Draw.ramp(time, 3, 14));
				var wob = 1 + 0.06F * Mth.sin(time * 2.4F) * (1 - t);
				var ra = 1 - Draw.ramp(time, 8, life);
				var ringR = r * (0.6F + 0.75F * spread) * wob;
				d.alpha(Tex.RING_SOFT).ground(pos.add(0, 0.06, 0), ringR, 0, Draw.argb(0.5F * ra, GRAVITY_DARK));
				d.add(Tex.RING_SOFT).ground(pos.add(0, 0.065, 0), ringR * 1.02F, 0, Draw.argb(0.55F * ra, GRAVITY_HOT));
				// Dividing by the wobble makes the ripple pulse against the ring.
				d.alpha(Tex.RIPPLE).ground(pos.add(0, 0.055, 0), r * 0.9F * spread / wob, time * 0.02F, Draw.argb(0.3F * ra, 0x2A1A40));
			}
			// Streaks raining down over the area.
			Paint.burst(time, 16, 6.0F, 3.0F, seed + 4, (i, t_, age) -> {
				var a = rand(i, 11) * Mth.TWO_PI;
				// Taking the square root of the random radius spreads the streaks evenly over the
				// disc's area instead of crowding the centre.
				var rr = r * Mth.sqrt(rand(i, 12));
				var p = pos.add(Math.cos(a) * rr, 2.6 * (1 - Draw.easeIn(t_)), Math.sin(a) * rr);
				Paint.along(d, Tex.STREAK, true, p.add(0, 0.4, 0), new Vec3(0, -1, 0), 0.45F, 0.03F, GRAVITY_HOT, 0.6F * (1 - t_) * EpicC.near(d, p, 1, 2.5F));
			});
			if (debris != null) debris.draw(d, time - 1, 1);
			d.add(Tex.MOON).sprite(pos.add(0, 1.2 + 0.4 * t, 0), 0.9F, 0, Draw.argb(0.7F * (1 - Draw.ramp(time, 0, 10)), MOON));
			// Dust spreading out low over the ground.
			Paint.burst(time, 14, 14.0F, 0.3F, seed, (i, t_, age) -> {
				var a = rand(i, 1) * Mth.TWO_PI;
				var rr = 0.4F + r * 0.9F * Draw.easeOut(t_);
				var p = pos.add(Math.cos(a) * rr, 0.08 + 0.15 * (1 - t_), Math.sin(a) * rr);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.25F + 0.25F * t_, i, (int) (t_ * 15.0F), 0xB8A890, 0.5F * (1 - t_));
			});
		}
	}

	/** Serpent's bite: a gust and ripple at the point, three rings, streaks flying out, and a wind
	 * cone along {@code dir} when one is given. */
	static final class SerpentBite extends Effect {
		SerpentBite(Vfx.CueS2C c) { super(c); }

		@Override protected void render(Draw d) {
			var time = time(d);
			var t = t(d);
			var on = EpicC.near(d, pos, 1, 2.5F);
			d.add(Tex.GUST).sprite(pos, 1.2F + 0.8F * t, time * 0.3F, Draw.argb(0.45F * (1 - t) * on, GALE));
			d.add(Tex.RIPPLE).sprite(pos, 0.3F + 1.4F * Draw.easeOut(t), 0, Draw.argb(0.5F * (1 - t) * on, GALE));
			// Three rings at different tilts, growing out from the point.
			for (int k = 0; k < 3; k++) {
				// The rings are turned 2.1 radians apart, with normals tilted down, level and up.
				var n = new Vec3(Mth.cos(k * 2.1F), 0.6 * (k - 1), Mth.sin(k * 2.1F)).normalize();
				d.add(Tex.RING_SOFT).disc(pos, n, Math.min(1.6F, 0.3F + 1.2F * Draw.easeOut(t)), 0,
						Tex.FULL, Draw.argb(0.3F * (1 - t), 0xF0FFF8));
			}
			Paint.burst(time, 8, 9.0F, 0.3F, seed, (i, f, age) -> {
				var v = Draw.dir(seed, i).scale(0.2);
				Paint.along(d, Tex.STREAK, true, pos.add(v.scale(age)), v, 0.22F, 0.04F, 0xF0FFF8, 0.8F * (1 - f));
			});
			// With a direction, a wind cone opens along it.
			if (dir.lengthSqr() > 1.0E-4) {
				// The cone starts 0.4 behind the point so it opens through it.
				var n = dir.normalize();
				var k = Draw.ramp(time, 0, 6);
				EpicC.cone(d.add(Tex.WIND), pos.subtract(n.scale(0.4)), n, 0.6F + 1.6F * Draw.easeOut(k), 0.3F + 0.9F * Draw.easeOut(k), 16, time * 0.1F, 2, 0, Draw.argb(0.5F * (1 - k) * on, 0xF0FFF8), Draw.argb(0, GALE));
			}
		}
	}

	/** Thin air: a haze and a veil over the area, wind strands spiralling up into the caster's
	 * mouth, and bubbles rising from the eyes of every living thing caught inside on tick 3. */
	static final class ThinAir extends Effect {
		private static final int MAX = 8, STRANDS = 6;
		private final int[] caught = new int[MAX];
		private int count;

		ThinAir(Vfx.CueS2C c) {
			super(c);
			// Math.max keeps the middle time argument at least 1 when life is 18 or shorter.
			Screen.haze(0.25F).at(pos, Math.max(2, size) * 1.3F).time(6, Math.max(1, life - 18), 10).play();
		}

		@Override protected void update() {
			if (age == 3 && level != null) {     // remember who is inside the radius at this moment
				var r = Math.max(1.0F, size);
				// This snapshot is taken on tick 3 only, and at most MAX (8) ids are kept. Anyone
				// who walks in later gets no bubbles.
				for (var e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(r))) {
					if (count >= MAX) break;
					// The box is a cube of half-size r. The distance check trims it to a sphere
					// and leaves out the caster's own entity.
					if (e.getId() != entityId && e.position().distanceTo(pos) <= r) caught[count++] = e.getId();
				}
			}
		}

		@Override protected void render(Draw d) {
			var time = time(d);
			var a = Draw.window(time, 0, 6, life - 12, life);
			var r = Math.max(1.0F, size);
			var serpent = entity();
			var mouth = serpent != null ? serpent.getEyePosition(d.partialTick) : pos.add(0, r * 0.9, 0);
			var pulse = 0.9F + 0.1F * Mth.sin(time * 0.35F);
			d.add(Tex.RING_SOFT).ground(pos.add(0, 0.05, 0), r * pulse, time * 0.01F, Draw.argb(0.4F * a, GALE));
			d.add(Tex.ENERGY).sphere(pos, r, 10, 20, true, time * 0.01F, 2.0F, 0, 1.0F, Draw.argb(0.4F * a, 0xE8FFFF), 0.98F);
			// Strands spiral in from the rim and bend up into the mouth.
			for (int s = 0; s < STRANDS; s++) {
				var n = 12;
				var pts = new Vec3[n];
				var wd = new float[n];
				var al = new float[n];
				var col = new int[n];
				for (int i = 0; i < n; i++) {
					var q = i / (float) (n - 1);
					var ang = s * Mth.TWO_PI / STRANDS + q * 3.2F - time * 0.12F;
					// The radius shrinks from 0.95 r at the rim to 0 at the strand's end. After q
					// = 0.55 each point is pulled toward the mouth.
					var rr = r * (1 - q) * 0.95F;
					var ground = pos.add(Mth.cos(ang) * rr, 0.3 + q * 0.6, Mth.sin(ang) * rr);
					pts[i] = ground.lerp(mouth, Draw.easeIn(Draw.ramp(q, 0.55F, 1)));
					wd[i] = 0.09F * (1 - 0.5F * q);
					al[i] = q * 2 + time * 0.15F;
					col[i] = Draw.argb(0.5F * a * Draw.hump(q) * EpicC.near(d, pts[i], 1, 2.5F), 0xF0FFFF);
				}
				d.add(Tex.WIND).ribbon(pts, n, wd, col, al, true);
			}
			if (level == null) return;
			for (int k = 0; k < count; k++) {
				var e = level.getEntity(caught[k]);
				if (e == null || !e.isAlive()) continue;
				var m = e.getEyePosition(d.partialTick);
				// idx * 50 shifts the random keys for each caught entity, so their bubbles do not
				// follow the same offsets.
				final int idx = k;
				// Bubbles rise from the eyes and pop.
				Paint.stream(time - 6, 3, 12.0F, life - 16, (i, f, age) -> {
					// The ids are looked up again every frame. Entities that have died or left the
					// level are skipped, and count is never reduced.
					var p = m.add(0.15 * (signed(i + idx * 50, 31)) + 0.08 * Mth.sin(age * 0.6F), 0.1 + f * 0.7,
						0.15 * (signed(i + idx * 50, 32)));
					var pop = Draw.ramp(f, 0.85F, 1);
					var on = EpicC.near(d, p, 1, 2.5F);
					d.add(Tex.RING_SOFT).sprite(p, 0.06F + 0.03F * f + 0.08F * pop, 0,
						Draw.argb(0.9F * (1 - pop) * on, 0xE8FFFF));
				});
			}
		}
	}

	/** Tail summon: a silver tail arcs from {@code pos + dir} to {@code pos}, then a burst at
	 * {@code pos} and the beast's own arrival, picked by {@code param}. Later beasts start a little
	 * later ({@code delay}). */
	static final class TailSummon extends Effect {
		static final int SILVER = 0xE8EEF8, SILVER_EDGE = 0xAFC0DC, FLASH = 0xFFE8B0;
		private static final float BOLT = 24.0F;    // when beast 1's bolt strikes
		private static final float GUST = 22.0F;    // when beast 2's gust lands

		private final int beast;      // 1 lightning · 2 gale · 3 moon
		private final float delay;

		TailSummon(Vfx.CueS2C c) {
			super(c);
			this.beast = Math.round(c.param());
			// Beasts 1, 2 and 3 start 0, 1.5 and 3 ticks late. Any param that rounds to 1 or below
			// gets no delay.
			this.delay = Math.max(0, beast - 1) * 1.5F;
		}

		/** Screen flashes for the burst, and for beast 1 also the bolt with a shake. */
		@Override protected void update() {
			// The cast to int truncates the delay. Beast 2 (delay 1.5) flashes on tick 9 while its
			// burst starts at 9.5, and beast 3 (delay 3) flashes on tick 11.
			var emerge = (int) (8 + delay);
			if (age == emerge) Screen.flash(FLASH).at(pos, 24.0F).strength(0.3F).time(0, 1, 4).play();
			if (beast == 1) {
				// Beast 1 has no delay, so its bolt flash and shake land on tick 24. This is the
				// same moment render() starts the bolt, because bt is measured from the delayed
				// time.
				var seat = (int) (BOLT + delay);
				if (age == seat) {
					Screen.flash(THUNDER_WHITE).at(pos, 32.0F).strength(0.35F).time(0, 1, 4).play();
					Shake.add(pos, 0.7F, 8);
				}
			}
		}

		@Override protected int tail() { return 6; }

		@Override protected void render(Draw d) {
			// Every timing below is measured from the delayed start, so each beast runs the same
			// script shifted by its delay.
			var time = time(d) - delay;
			if (time < 0) return;
			var from = pos.add(dir);
			var sweep = Draw.easeOut(Draw.ramp(time, 0, 8));
			var fade = 1 - Draw.ramp(time, 8, life);

			var flare = Draw.window(time, 0, 1, 3, 7);
			if (flare > 0) d.add(Tex.GLOW).sprite(from, 0.9F, 0, Draw.argb(0.6F * flare * EpicC.near(d, from, 1, 2.5F), FLASH));
			int n = 12;
			Vec3 prev = null;
			for (int i = 0; i <= n; i++) {
				// Each point is scaled by sweep, so the tail grows from its start and only reaches
				// pos once sweep is 1.
				var u = (float) i / n * sweep;
				// The tail bows upward between the two ends.
				var p = from.lerp(pos, u).add(0, 1.2 * Mth.sin(u * Mth.PI), 0);
				if (prev != null) {
					var w = 0.12F + 0.2F * u;
					var on = fade * EpicC.near(d, p, 0.8F, 2.0F);
					// Each segment is drawn from its midpoint, with half the gap between the
					// points as its half-length. The outer layer adds 0.05 so consecutive segments
					// overlap.
					Paint.along(d, Tex.STREAK, true, p.add(prev).scale(0.5), p.subtract(prev), (float) p.distanceTo(prev) / 2 + 0.05F, w, SILVER_EDGE, 0.7F * on);
					Paint.along(d, Tex.STREAK, true, p.add(prev).scale(0.5), p.subtract(prev), (float) p.distanceTo(prev) / 2, w * 0.4F, SILVER, 0.9F * on);
				}
				prev = p;
			}
			var t = time - 8;
			var bt = time - BOLT;
			var gt = time - GUST;
			if (beast == 2 && time < 23) {
				// Wind circling the point and closing in.
				for (int s = 0; s < 3; s++) {
					var ang = s * Mth.TWO_PI / 3 - time * 0.5F;
					// The radius shrinks from 2.5 to 0.3 between ticks 4 and 23. The circling wind
					// stops at 23, one tick after the gust lands at GUST (22).
					var rr = 2.2F * (1 - Draw.ramp(time, 4, 23)) + 0.3F;
					var a0 = pos.add(Mth.cos(ang) * rr, 0.4 + 0.2 * s, Mth.sin(ang) * rr);
					var a1 = pos.add(Mth.cos(ang + 1) * rr * 0.7, 0.6 + 0.2 * s, Mth.sin(ang + 1) * rr * 0.7);
					Paint.along(d, Tex.WIND, true, a0.lerp(a1, 0.5), a1.subtract(a0), 0.6F, 0.12F, GALE, 0.5F * Draw.ramp(time, 4, 7));
				}
			}
			// The tail keeps drawing before tick 8. Everything below waits until the tail has
			// fully arrived (t >= 0).
			if (t < 0) return;
			var burst = Draw.ramp(t, 0, 9);
			d.add(Tex.FLARE).sprite(pos.add(0, 0.8, 0), 2.2F * Draw.easeOut(burst), time * 0.05F, Draw.argb(0.8F * (1 - burst) * EpicC.near(d, pos, 1.2F, 3.0F), SILVER));
			d.add(Tex.SHOCKWAVE).ground(pos.add(0, 0.05, 0), 0.4F + 2.2F * Draw.easeOut(burst), 0, Draw.argb(0.6F * (1 - burst), SILVER_EDGE));
			if (beast == 1 && bt >= 0) {
				// A bolt from the sky, a flash and a scorched mark.
				var bolt = 1 - Draw.ramp(bt, 2, 5);
				if (bolt > 0) EpicC.branchBolt(d, seed, Mth.floor(time), pos.add(0.5, 9, -0.3), pos, 0.1F, THUNDER, bolt, false, 3, 0.3F);
				Paint.flash(d, pos.add(0, 0.5, 0), 1.2F, THUNDER_WHITE, (1 - Draw.ramp(bt, 0, 4)) * EpicC.near(d, pos, 1.2F, 3.0F));
				var mark = 1 - Draw.ramp(bt, 8, 14);
				var rot = rand(0, 6) * 6;
				d.alpha(Tex.SCORCH).ground(pos.add(0, 0.03, 0), 1.4F, rot, Draw.argb(0.6F * mark, 0x101418));
				d.alpha(Tex.CRACK).ground(pos.add(0, 0.035, 0), 1.2F, rot, Draw.argb(0.8F * mark, 0xFFFFFF));
				d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.045, 0), 1.2F, rot, Draw.argb(0.7F * (1 - Draw.ramp(bt, 1, 8)), THUNDER));
			} else if (beast == 2 && gt >= 0) {
				// A gust and a ring blowing outward.
				var g = Draw.ramp(gt, 0, 8);
				d.add(Tex.RING_SOFT).ground(pos.add(0, 0.1, 0), 0.5F + 3.2F * Draw.easeOut(g), 0, Draw.argb(0.6F * (1 - g), GALE));
				d.add(Tex.GUST).sprite(pos.add(0, 1, 0), 1.0F + 1.4F * g, time * 0.2F, Draw.argb(0.4F * (1 - g) * EpicC.near(d, pos, 1.2F, 3.0F), GALE));
			} else if (beast == 3) {
				// A moon rises behind the point, away from the camera, and a dark disc slides over it.
				var rise = Draw.easeOut(Draw.ramp(time, 9, 20));
				var wane = Draw.easeInOut(Draw.ramp(time, 20, 30));
				var gone = 1 - Draw.ramp(time, 30, 36);
				// The camera direction is flattened to horizontal before it is subtracted. This
				// puts the moon 1.2 blocks behind pos as seen from the camera, and it rises from
				// 1.4 to 2.6 above pos.
				var back = pos.subtract(EpicC.toCam(d, pos).multiply(1, 0, 1).scale(1.2)).add(0, 1.4 + 1.2 * rise, 0);
				var sh = EpicC.basis(EpicC.toCam(d, back))[0];
				d.add(Tex.GLOW).sprite(back, 1.8F, 0, Draw.argb(0.35F * gone, MOON));
				d.add(Tex.ORB).sprite(back, 0.8F, 0, Draw.argb(0.85F * gone, MOON));
				// The dark disc starts 1.1 to the side and slides to 0.35. It only becomes visible
				// from tick 19 to 21, just before the wane begins.
				d.alpha(Tex.ORB).sprite(back.add(sh.scale(1.1 * (1 - wane) + 0.35 * wane)), 0.78F, 0,
						Draw.argb(0.95F * gone * Draw.ramp(time, 19, 21), 0x0A0C18));
			}
			// Wisps flying out from the burst.
			Paint.burst(t + 1, 10, 14.0F, 0.4F, seed, (i, t_, age) -> {
				var v = Draw.dir(seed, i).scale(0.14);
				Paint.flame(d, Tex.WISP, true, pos.add(v.scale(age)).add(0, 0.6, 0), 0.25F, 0.5F,
						Paint.frame(Tex.WISP, age, 20, true), SILVER_EDGE, 0.8F * (1 - t_));
			});
			// Sparks drifting down around the point.
			Paint.stream(t, 0.6F, 18, 10, (i, f, age) -> {
				var p = pos.add(signed(i, 21) * 1.2, 1.6 * (1 - f), signed(i, 22) * 1.2);
				d.add(Tex.SPARK).sprite(p, 0.06F, 0, Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1, 2.5F),
						i % 3 == 0 ? FLASH : SILVER));
			});
		}
	}

	/** Fox fire fading: wisps burn out over the body ({@code size} tall, {@code param} wide), then a
	 * soul leaves it - homing to {@code pos + dir} when a direction is given, otherwise rising away. */
	static final class FoxFireFade extends Effect {
		private static final int CORE = 0xE8EEF8, EDGE = 0xAFC0DC, DEEP = 0x6A7CA8;

		FoxFireFade(Vfx.CueS2C c) { super(c); }

		@Override protected void render(Draw d) {
			var time = time(d);
			var h = Math.max(0.8F, size);
			var w = Math.max(0.6F, param);
			var mid = pos.add(0, h * 0.45, 0);
			Paint.burst(time, 14, 14.0F, 3.0F, seed, (i, f, age) -> {
				var s = 1 - f * f;
				var fa = Draw.hump(f);
				var base = pos.add(signed(i, 1) * w * 0.45F, h * 0.55F * rand(i, 2) + 0.5F * f, signed(i, 3) * w * 0.45F);
				var fh = (0.55F + 0.5F * rand(i, 4)) * s;
				var frame = Paint.frame(Tex.WISP, age + i * 2.0F, 22.0F, true);
				Paint.flame(d, Tex.WISP, false, base, 0.3F * s, fh, frame, DEEP, 0.45F * fa);
				Paint.flame(d, Tex.WISP, true, base, 0.26F * s, fh, frame, EDGE, 0.6F * fa);
				Paint.flame(d, Tex.WISP, true, base, 0.15F * s, fh * 0.75F, frame + 5, CORE, 0.7F * fa);
			});
			d.add(Tex.GLOW).sprite(mid, h * 0.9F, 0, Draw.argb(0.35F * (1 - Draw.ramp(time, 0, 10)), EDGE));
			Paint.flash(d, mid, 0.5F, CORE, 1 - Draw.ramp(time, 0, 4));
			Paint.burst(time, 8, 16.0F, 6.0F, seed + 1, (i, f, age) -> {
				var p = mid.add(signed(i, 5) * w * 0.4F, age * 0.08F, signed(i, 6) * w * 0.4F);
				d.add(Tex.SPARK).sprite(p, 0.07F, 0, Draw.argb(0.9F * (1 - f), CORE));
			});
			var form = Draw.ramp(time, 5, 8);
			if (form <= 0) return;
			var home = dir.lengthSqr() > 1.0E-4;
			var target = pos.add(dir);
			var u = Draw.ramp(time, 8, 20);
			// A soul that is not homing fades over ticks 15 to 21. A homing one stays full until
			// tick 19, then fades out as it arrives.
			var wa = form * (home ? 1 - Draw.ramp(time, 19, 21) : 1 - Draw.ramp(time, 15, 21));
			if (wa > 0.01F) {
				// The trail: each point a little behind the head along the same path.
				var n = 8;
				var pts = new Vec3[n];
				var wOut = new float[n];
				var wIn = new float[n];
				var along = new float[n];
				var cOut = new int[n];
				var cIn = new int[n];
				var cDeep = new int[n];
				for (int k = 0; k < n; k++) {
					var q = (float) k / (n - 1);
					// Each trail point is the head's path 0.06 further back in u, clamped at 0.
					// This makes the tail bunch up at mid while the soul is leaving.
					pts[k] = path(mid, target, home, Math.max(0.0F, u - 0.06F * k));
					var near = Draw.ramp((float) pts[k].distanceTo(d.cam), 0.6F, 1.6F);
					wOut[k] = 0.16F * (1 - 0.8F * q);
					wIn[k] = 0.06F * (1 - 0.8F * q);
					along[k] = q * 1.5F - time * 0.2F;
					cOut[k] = Draw.argb(0.7F * wa * (1 - q) * near, EDGE);
					cIn[k] = Draw.argb(0.9F * wa * (1 - q) * near, CORE);
					cDeep[k] = Draw.argb(0.35F * wa * (1 - q) * near, DEEP);
				}
				if (u > 0) {
					d.alpha(Tex.STREAM).ribbon(pts, n, wOut, cDeep, along, true);
					d.add(Tex.STREAM).ribbon(pts, n, wOut, cOut, along, true);
					d.add(Tex.STREAM).ribbon(pts, n, wIn, cIn, along, true);
				}
				// The soul sprite turned to face its screen-space motion.
				var head = pts[0];
				// The previous position is taken 0.03 back in u, half the spacing between trail
				// points.
				var v = head.subtract(path(mid, target, home, Math.max(0.0F, u - 0.03F)));
				var rot = 0.0F;
				// A head that has not moved has no direction, so rot stays 0 rather than taking
				// atan2 of a zero vector.
				if (v.lengthSqr() > 1.0E-8) {
					var vx = (float) (v.x * d.right.x + v.y * d.right.y + v.z * d.right.z);
					var vy = (float) (v.x * d.up.x + v.y * d.up.y + v.z * d.up.z);
					// The motion is projected onto the camera's right and up axes. Motion straight
					// down the screen gives rot 0.
					rot = (float) Math.atan2(vx, -vy);
				}
				var near = Draw.ramp((float) head.distanceTo(d.cam), 0.6F, 1.6F);
				Paint.sprite(d, Tex.SOUL, true, head, 0.45F, rot, Paint.frame(Tex.SOUL, time, 18.0F, true), CORE,
						0.9F * wa * near);
				d.add(Tex.GLOW).sprite(head, 0.5F, 0, Draw.argb(0.4F * wa * near, EDGE));
			}
			if (home && time >= 19) {
				var near = Draw.ramp((float) target.distanceTo(d.cam), 0.8F, 2.0F);
				Paint.flash(d, target, 0.45F, CORE, near * (1 - Draw.ramp(time, 19, 26)));
			}
		}

		/** The soul's path: an arc to the target when homing, otherwise straight up. */
		private static Vec3 path(Vec3 mid, Vec3 target, boolean home, float u) {
			if (!home) return mid.add(0, 2.5F * Draw.easeOut(u), 0);
			return mid.lerp(target, Draw.easeInOut(u)).add(0, 1.2F * Mth.sin(u * Mth.PI), 0);
		}
	}

	/** Lightning arcs, one cue for several looks picked by {@code param}: 0 arcs crawling over the
	 * body, 1 a footfall, 2 a bite, 3 a howl, 4 a dark pool under the body, 5 the crawl with
	 * afterimages. White or no colour draws them dark with a violet rim. */
	static final class Arcs extends Effect {
		private final int mode;
		private final int rim;
		private final float scale;
		private final boolean dark;
		private final Afterimages trail = new Afterimages(8);

		Arcs(Vfx.CueS2C c) {
			super(c);
			mode = Math.round(c.param());
			// A size of zero or below falls back to scale 1.
			scale = c.size() <= 0 ? 1.0F : c.size();
			// Both 0 (no colour) and pure white select the dark look with the violet rim.
			dark = color == 0 || color == 0xFFFFFF;
			rim = dark ? BLACK_RIM : color;
			if (mode == 3) Shake.add(pos, 0.4F, 6);
		}

		@Override protected void update() {
			// The body-bound modes end when their entity is gone.
			if ((mode == 0 || mode == 4 || mode == 5) && age > 2 && entityId >= 0 && entity() == null) finished = true;
			if (mode == 5) trail.record(entity());
		}

		/**
		 * Mode 5 keeps 6 extra ticks, the same 6 over which its afterimage alpha fades out after
		 * life.
		 */
		@Override protected int tail() { return mode == 5 ? 6 : 0; }

		@Override protected void render(Draw d) {
			var time = time(d);
			var tick = Mth.floor(time);
			var e = entity();
			switch (mode) {
				case 1 -> footfall(d, time, tick);
				case 2 -> bite(d, time, tick);
				case 3 -> howl(d, time, tick);
				case 4 -> sink(d, e, time, tick);
				case 5 -> {
					trail.draw(d, e, 3, 1, rim, 0.5F * (1 - Draw.ramp(time, life, life + 6)));
					// Mode 5 stops the live arcs at the end of life. Its afterimages keep fading
					// over the extra 6 ticks that tail() gives it.
					if (time < life) clad(d, e, time, tick);
				}
				// This branch covers mode 0 and any param that rounds to a mode not listed above.
				default -> clad(d, e, time, tick);
			}
		}

		/** Short arcs jumping over the body, re-rolled every two ticks. */
		private void clad(Draw d, Entity e, float time, int tick) {
			var a = Draw.window(time, 0, 2, life - 3, life);
			if (a <= 0.01F || viewedFromInside(d, e)) return;
			var feet = feet(e, d, pos);
			var h = e == null ? 1.2F * scale : e.getBbHeight();
			var w = e == null ? 1.0F * scale : e.getBbWidth();
			var arcs = 3;
			for (int k = 0; k < arcs; k++) {
				// Integer division re-rolls the arc positions every second tick. The offset of k *
				// 17 keeps the three arcs on different rolls.
				var beat = tick / 2 + k * 17;
				var p0 = feet.add(Draw.signed(seed, beat, 1) * w * 0.55,
						h * (0.2 + 0.8 * Draw.rand(seed, beat, 2)), Draw.signed(seed, beat, 3) * w * 0.55);
				var p1 = p0.add(Draw.dir(seed, beat).scale(0.4 + 0.5 * h * Draw.rand(seed, beat, 4)));
				// The brightness flicker is rolled on every tick, between the two-tick re-rolls of
				// position.
				var flick = 0.6F + 0.4F * Draw.rand(seed, tick, k + 5);
				Paint.lightning(d, Paint.bolt(seed + beat + tick, p0, p1, 3, 0.35F), 0.035F * scale, rim,
						a * flick * EpicC.near(d, p0, 1, 2.5F), dark);
			}
		}

		/** A few arcs along the ground from the step, over a small scorch. */
		private void footfall(Draw d, float time, int tick) {
			var a = 1 - Draw.ramp(time, 1, life);
			if (a <= 0.01F) return;
			for (int k = 0; k < 3; k++) {
				var ang = rand(k, 1) * Mth.TWO_PI;
				var end = pos.add(Mth.cos(ang) * (0.5 + 0.6 * rand(k, 2)) * scale, 0.05,
						Mth.sin(ang) * (0.5 + 0.6 * rand(k, 2)) * scale);
				Paint.lightning(d, Paint.bolt(seed + k * 7 + tick, pos.add(0, 0.08, 0), end, 3, 0.3F),
						0.03F * scale, rim, a, dark);
			}
			d.alpha(Tex.SCORCH).ground(pos.add(0, 0.03, 0), 0.35F * scale, rand(0, 3) * 6, Draw.argb(0.5F * a, 0x0A0610));
			d.add(Tex.GLOW).ground(pos.add(0, 0.05, 0), 0.6F * scale, 0, Draw.argb(0.4F * a, rim));
		}

		/** A flash (or a dark blot), a ring and arcs bursting out in all directions. */
		private void bite(Draw d, float time, int tick) {
			var a = 1 - Draw.ramp(time, 2, life);
			var on = EpicC.near(d, pos, 1, 2.5F);
			if (a <= 0.01F) return;
			if (dark) d.alpha(Tex.GLOW).sprite(pos, 0.9F * scale, 0, Draw.argb(0.7F * a * on, BLACK));
			else Paint.flash(d, pos, 0.6F * scale, rim, a * on);
			d.add(Tex.RING_SOFT).sprite(pos, (0.3F + 0.9F * Draw.easeOut(Draw.ramp(time, 0, 5))) * scale, 0,
					Draw.argb(0.7F * a * on, rim));
			for (int k = 0; k < 6; k++) {
				var end = pos.add(Draw.dir(seed, k).scale((0.7 + 0.8 * rand(k, 3)) * scale));
				Paint.lightning(d, Paint.bolt(seed + k * 11 + tick, pos, end, 3, 0.3F), 0.04F * scale, rim, a * on, dark);
			}
		}

		/** Five branching bolts thrown up and out from the point. */
		private void howl(Draw d, float time, int tick) {
			var a = Draw.window(time, 0, 1, life - 4, life);
			if (a <= 0.01F) return;
			for (int k = 0; k < 5; k++) {
				var ang = k * Mth.TWO_PI / 5 + rand(k, 1);
				var end = pos.add(Mth.cos(ang) * 2.2 * scale, (3.0F + 2.0F * rand(k, 2)) * scale,
						Mth.sin(ang) * 2.2 * scale);
				EpicC.branchBolt(d, seed + k, tick, pos, end, 0.05F * scale, rim, a * EpicC.near(d, pos, 1, 2.5F),
						dark, 2, 0.3F);
			}
			d.add(Tex.GLOW).sprite(pos, 1.6F * scale, 0, Draw.argb(0.35F * a * EpicC.near(d, pos, 1.2F, 3.0F), rim));
		}

		/** A dark pool opening under the body, with arcs running along its edge. */
		private void sink(Draw d, Entity e, float time, int tick) {
			var at = feet(e, d, pos);
			var w = e == null ? 1.2F * scale : e.getBbWidth() * 1.3F + 0.6F;
			var spread = Draw.easeOut(Draw.ramp(time, 0, 8))
					* (1 - Draw.easeIn(Draw.ramp(time, life - 8, life)));
			if (spread <= 0.01F) return;
			var r = w * spread;
			d.alpha(Tex.VOID_CORE).ground(at.add(0, 0.03, 0), r, time * 0.02F, Draw.argb(0.85F, BLACK));
			d.alpha(Tex.VOID_SWIRL).ground(at.add(0, 0.035, 0), r * 0.9F, -time * 0.06F, Draw.argb(0.6F, BLACK));
			d.add(Tex.RING_SOFT).ground(at.add(0, 0.045, 0), r * 1.02F, 0, Draw.argb(0.45F * spread, rim));
			for (int k = 0; k < 3; k++) {
				// This uses the same two-tick re-roll as clad(), with a different per-arc offset
				// of 13.
				var beat = tick / 2 + k * 13;
				var a0 = Draw.rand(seed, beat, 1) * Mth.TWO_PI;
				var a1 = a0 + 0.6F + 0.6F * Draw.rand(seed, beat, 2);
				var p0 = at.add(Mth.cos(a0) * r, 0.06, Mth.sin(a0) * r);
				var p1 = at.add(Mth.cos(a1) * r, 0.06, Mth.sin(a1) * r);
				Paint.lightning(d, Paint.bolt(seed + beat + tick, p0, p1, 3, 0.35F), 0.035F * scale, rim, 0.8F * spread, dark);
			}
		}
	}

	/** A soul flame burns at the point, then a soul flies in an arc to {@code pos + dir}. Tinted by
	 * the cue colour, soul blue when none is given. */
	static final class SoulHome extends Effect {
		private final int core;
		private final int edge;
		private final int deep;

		SoulHome(Vfx.CueS2C c) {
			super(c);
			// Like Arcs, both 0 and white fall back to the default colour.
			var rgb = color != 0 && color != 0xFFFFFF ? color : SOUL;
			core = Draw.whiter(rgb, 0.6F);
			edge = rgb;
			deep = Draw.lerpRgb(rgb, 0x0A1420, 0.6F);
		}

		@Override protected void render(Draw d) {
			var time = time(d);
			var h = Math.max(0.8F, size);
			var mid = pos;
			Paint.burst(time, 12, 14.0F, 3.0F, seed, (i, f, age) -> {
				var s = 1 - f * f;
				var fa = Draw.hump(f);
				var base = pos.add(signed(i, 1) * 0.3, (rand(i, 2) - 0.5) * h * 0.7 + 0.4 * f, signed(i, 3) * 0.3);
				var frame = Paint.frame(Tex.WISP, age + i * 2.0F, 22.0F, true);
				var on = fa * EpicC.near(d, base, 0.9F, 2.0F);
				Paint.flame(d, Tex.WISP, false, base, 0.28F * s, 0.6F * s, frame, deep, 0.45F * on);
				Paint.flame(d, Tex.WISP, true, base, 0.24F * s, 0.6F * s, frame, edge, 0.6F * on);
			});
			Paint.burst(time, 10, 16.0F, 6.0F, seed + 1, (i, f, age) -> {
				var p = mid.add(signed(i, 5) * 0.35, (rand(i, 6) - 0.5) * h * 0.8 + f * 1.2, signed(i, 7) * 0.35);
				d.add(Tex.SPARKLE).sprite(p, 0.1F * (1 - f) + 0.02F, age * 0.1F,
						Draw.argb(0.9F * Draw.hump(f) * EpicC.near(d, p, 0.9F, 2.0F), core));
			});
			Paint.flash(d, mid, 0.45F, core, (1 - Draw.ramp(time, 0, 4)) * EpicC.near(d, mid, 0.9F, 2.0F));
			var form = Draw.ramp(time, 5, 8);
			if (form <= 0) return;
			var target = pos.add(dir);
			var u = Draw.ramp(time, 8, 20);
			var wa = form * (1 - Draw.ramp(time, 19, 21));
			// The trail is drawn only after the soul has started moving at tick 8.
			if (wa > 0.01F && u > 0) {
				var n = 8;
				var pts = new Vec3[n];
				var wOut = new float[n];
				var wIn = new float[n];
				var along = new float[n];
				var cOut = new int[n];
				var cIn = new int[n];
				for (int k = 0; k < n; k++) {
					var q = (float) k / (n - 1);
					var uk = Math.max(0.0F, u - 0.06F * k);
					pts[k] = mid.lerp(target, Draw.easeInOut(uk)).add(0, 1.2F * Mth.sin(uk * Mth.PI), 0);
					var near = EpicC.near(d, pts[k], 0.6F, 1.6F);
					wOut[k] = 0.16F * (1 - 0.8F * q);
					wIn[k] = 0.06F * (1 - 0.8F * q);
					along[k] = q * 1.5F - time * 0.2F;
					cOut[k] = Draw.argb(0.7F * wa * (1 - q) * near, edge);
					cIn[k] = Draw.argb(0.9F * wa * (1 - q) * near, core);
				}
				d.add(Tex.STREAM).ribbon(pts, n, wOut, cOut, along, true);
				d.add(Tex.STREAM).ribbon(pts, n, wIn, cIn, along, true);
				var near = EpicC.near(d, pts[0], 0.6F, 1.6F);
				Paint.sprite(d, Tex.SOUL, true, pts[0], 0.42F, 0, Paint.frame(Tex.SOUL, time, 18.0F, true), core,
						0.9F * wa * near);
			}
			if (time >= 19) {
				Paint.flash(d, target, 0.45F, core,
						EpicC.near(d, target, 0.8F, 2.0F) * (1 - Draw.ramp(time, 19, 26)));
			}
		}
	}

	/** A hex patch ripples on the entity's side facing the blow (or the camera), with a brief
	 * shell around it. */
	static final class HexRipple extends Effect {
		HexRipple(Vfx.CueS2C c) { super(c); }

		@Override protected void render(Draw d) {
			var e = entity();
			if (e == null || viewedFromInside(d, e)) return;
			var time = time(d);
			var t = Draw.ramp(time, 0, life);
			var rgb = color != 0 && color != 0xFFFFFF ? color : SOUL;
			var c = middle(e, d, pos);
			var h = e.getBbHeight();
			var w = e.getBbWidth();
			// The side the blow came from, flattened toward horizontal.
			var from = dir.lengthSqr() > 1.0E-4 ? dir.normalize().scale(-1) : EpicC.toCam(d, c);
			// The vertical part is cut to 30% so the patch sits on the side of the body, not on
			// top or underneath.
			from = new Vec3(from.x, from.y * 0.3, from.z);
			// A blow from straight above or below leaves nothing horizontal after the cut, so it
			// falls back to the camera side.
			from = from.lengthSqr() < 1.0E-6 ? EpicC.toCam(d, c) : from.normalize();
			// Placing the patch 0.05 past half the bounding width keeps it just outside the body.
			var at = c.add(from.scale(w * 0.55 + 0.05));
			var a = 1 - t;
			var on = EpicC.near(d, at, 1, 2.5F);
			d.add(Tex.HEX).patch(at, from, 0.25F + 0.75F * Draw.easeOut(t) * Math.max(0.6F, h * 0.45F), 2.0F, 0,
					Draw.argb(0.8F * a * on, rgb));
			d.add(Tex.GLOW).sprite(at, 0.4F, 0,
					Draw.argb(0.4F * (1 - Draw.ramp(time, 0, 3)) * on, Draw.whiter(rgb, 0.4F)));
			var rim = 1 - Draw.ramp(time, 0, 5);
			if (rim > 0) {
				d.add(Tex.ENERGY).sphere(c, Math.max(w, h) * 0.6F, 10, 20, false, time * 0.03F, 3.0F, 0, 1.5F,
						Draw.argb(0.4F * rim * on, rgb), 0.98F);
			}
		}
	}

	/** Bone chop: a mint flash and crack at the hit, with bone shards thrown along {@code dir}
	 * (or toward the camera). */
	static final class BoneChop extends Effect {
		BoneChop(Vfx.CueS2C c) { super(c); }

		@Override protected void render(Draw d) {
			var time = time(d);
			var on = EpicC.near(d, pos, 1, 2.5F);
			var flash = 1 - Draw.ramp(time, 0, 4);
			Paint.flash(d, pos, 0.55F, MINT_SOUL, flash * on);
			var rot = rand(0, 1) * Mth.TWO_PI;
			d.dark(Tex.CRACK).sprite(pos, 0.45F, rot, Draw.argb(0.8F * flash * on, 0x4A5A50));
			d.add(Tex.CRACK_GLOW).sprite(pos, 0.45F, rot, Draw.argb(0.7F * flash * on, MINT_SOUL));
			var n = dir.lengthSqr() < 1.0E-6 ? EpicC.toCam(d, pos) : dir.normalize();
			Paint.burst(time, 7, 8.0F, 0.5F, seed, (i, f, age) -> {
				var dv = n.add(Draw.dir(seed, i).scale(0.7)).normalize();
				var p = pos.add(dv.scale(0.15 + 0.18 * age)).add(0, -0.02 * age * age, 0);   // falling as they fly
				// 0.02 * age² drops the shard by 0.5 blocks after 5 ticks.
				var sd = dv.cross(EpicC.toCam(d, p));
				// A shard flying straight toward or away from the camera has no sideways axis, so
				// it is skipped for that frame.
				if (sd.lengthSqr() < 1.0E-6) return;
				NatureFairyFx.kite(d.alpha(Tex.BEAM_CORE), p, dv, sd.normalize(), 0.12F, 0.025F,
						Draw.argb((1 - f) * EpicC.near(d, p, 1, 2.5F), 0xE8E4D8));
			});
		}
	}

	/** Grave break: a soul drops onto the ground and breaks it open with cracks, debris and smoke.
	 * With {@code param >= 0.5} it is instead a mist spreading over {@code size} blocks. */
	static final class GraveBreak extends Effect {
		private static final float BREAK = 8.0F;    // the tick the ground breaks
		private final boolean mist;
		private @Nullable Debris debris;
		private Ground.@Nullable Patch ground;

		GraveBreak(Vfx.CueS2C c) {
			super(c);
			mist = c.param() >= 0.5F;
		}

		@Override protected void update() {
			if (mist) return;
			// The ground is sampled once on tick 1 and only when the level is known. If it stays
			// null, the cracks are skipped.
			if (age == 1 && level != null) ground = Ground.sample(level, pos, 1.6F, 8);
			// The debris appears on the tick the ground breaks, and render() runs it on t, which
			// also counts from BREAK.
			if (age == (int) BREAK) debris = new Debris(level, pos, seed, 10, 0.1F, 0.35F, 0.16F);
		}

		/**
		 * The mist keeps 14 extra ticks, which matches its alpha window ending at life + 14.
		 */
		@Override protected int tail() { return mist ? 14 : 30; }

		@Override protected void render(Draw d) {
			var time = time(d);
			if (mist) {
				// A size of zero or below spreads the mist over 6 blocks.
				var reach = size > 0 ? size : 6.0F;
				var a = Draw.window(time, 0, 4, life - 4, life + 14);
				Paint.stream(time, 0.25F, 30.0F, life, (i, f, age) -> {
					var ang = rand(i, 1) * Mth.TWO_PI;
					var r = reach * Draw.easeOut(Math.min(1.0F, age / 10.0F)) * (0.3F + 0.7F * rand(i, 2));
					var p = pos.add(Mth.cos(ang) * r, 0.15 + 0.15 * f, Mth.sin(ang) * r);
					Paint.sprite(d, Tex.SMOKE, false, p, 0.7F + 0.6F * f, i, (int) (f * 15.0F), MINT_MIST,
							0.4F * Draw.hump(f) * a * EpicC.near(d, p, 1, 2.5F));
				});
				return;
			}
			// The soul falls, upside down.
			var drop = Draw.ramp(time, 0, 6);
			if (drop < 1) {
				var p = pos.add(0, 2.4 * (1 - Draw.easeIn(drop)) + 0.1, 0);
				var on = EpicC.near(d, p, 0.9F, 2.0F);
				Paint.sprite(d, Tex.SOUL, true, p, 0.35F, Mth.PI, Paint.frame(Tex.SOUL, time, 18.0F, true),
						MINT_SOUL, 0.9F * on);
				d.add(Tex.GLOW).sprite(p, 0.45F, 0, Draw.argb(0.4F * on, MINT_SOUL));
			}
			var t = time - BREAK;
			if (t < 0) {
				// Between the soul landing at tick 6 and the break at tick 8, a glow builds on the
				// ground.
				if (drop >= 1) {
					d.add(Tex.GLOW).ground(pos.add(0, 0.05, 0), 0.6F, 0,
							Draw.argb(0.5F * Draw.ramp(time, 6, BREAK), MINT_SOUL));
				}
				return;
			}
			var mark = Draw.ramp(t, 0, 2) * (1 - Draw.ramp(t, 24, 40));
			var rot = rand(0, 3) * 6;
			if (ground != null) {
				ground.decal(d.alpha(Tex.CRACK), pos, 1.0F + 0.3F * Draw.easeOut(Draw.ramp(t, 0, 3)), rot,
						Tex.FULL, Draw.argb(0.9F * mark, 0xFFFFFF));
				ground.decal(d.add(Tex.CRACK_GLOW), pos, 1.0F, rot, Tex.FULL,
						Draw.argb(0.6F * (1 - Draw.ramp(t, 0, 12)), MINT_SOUL));
			}
			if (debris != null) debris.draw(d, t, 1);
			// A ring of smoke puffs around the break.
			Paint.burst(t, 6, 16.0F, 1.0F, seed + 2, (i, f, age) -> {
				var ang = i * Mth.TWO_PI / 6;
				var p = pos.add(Mth.cos(ang) * 0.5 * (0.4F + f), 0.2 + 0.3 * f, Mth.sin(ang) * 0.5 * (0.4F + f));
				Paint.sprite(d, Tex.SMOKE, false, p, 0.3F + 0.4F * f, i, (int) (f * 15.0F), 0x6A5A48,
						0.45F * Draw.hump(f) * EpicC.near(d, p, 1, 2.5F));
			});
		}
	}
}
