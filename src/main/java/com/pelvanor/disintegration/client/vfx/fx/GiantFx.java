package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class GiantFx {
	// Shared palette and ground effects for the giant effects: stomp craters,
	// heaving terrain, hurl trails and the titan growth.
	static final int EARTH = 0xD8A060; // Earth
	static final int DUST = 0xA8906A; // Dust
	static final int MAGMA = 0xFFA040; // Fire
	static final int WIND = 0xF0F4FF; // Wind
	private static final int DUST_DARK = 0x6A5A48; // Dust
	private GiantFx() {
	}

	// Frames of the rock sheet used for loose thrown chunks.
	private static final int[] BARE_ROCK = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};

	static int bareRock(final int i) {
		// floorMod keeps any index in range, including negative ones. i = -1 picks the last frame,
		// 15.
		return GiantFx.BARE_ROCK[Math.floorMod(i, GiantFx.BARE_ROCK.length)];
	}

	// A crater imprinted on the ground: glowing cracks that fade out, an
	// expanding shockwave, a flash, rock chunks thrown from the center and a
	// ring of dust rolling out toward the edge.
	static void crater(final Draw d, final long seed, final Vec3 at, final float time, final int life, final float radius,
					   final int glow, final int dust, final int wave) {
		// Cracks that fade out near the end of the life, with a glow that dies first.
		final float fade = 1F - Draw.ramp(time, life - 12F, life);
		// The crack and its glow on line 47 share rand(seed, 0, 1) so their rotations line up.
		d.alpha(Tex.CRACK).ground(at.add(0, 0.03, 0), radius * 0.95F, Draw.rand(seed, 0, 1) * 6F,
				Draw.argb(0.95F * fade, 0xFFFFFF));
		d.add(Tex.CRACK_GLOW).ground(at.add(0, 0.05, 0), radius * 0.95F, Draw.rand(seed, 0, 1) * 6F,
				Draw.argb(0.8F * (1F - Draw.ramp(time, 0, 16)), glow));
		final float w = Draw.ramp(time, 0, 9);
		Paint.shockwave(d, at, radius * 1.2F * Draw.easeOut(w), 0F, wave, 0.85F * (1F - w));
		// A sharp ring racing out past the shockwave.
		d.add(Tex.RING_SHARP).ground(at.add(0, 0.08, 0), radius * 1.6F * Draw.easeOut(Draw.ramp(time, 0, 6)), 0F,
				Draw.argb(0.7F * (1F - Draw.ramp(time, 0, 6)), wave));
		Paint.flash(d, at.add(0, 0.4, 0), radius * 0.45F, glow, 1F - Draw.ramp(time, 0, 5));
		Paint.burst(time, 16, 20, 2F, seed, (i, f, age) -> {
			final float ang = Draw.rand(seed, i, 2) * Mth.TWO_PI;
			final float out = 0.1F + 0.14F * Draw.rand(seed, i, 3);
			final float up = 0.28F + 0.2F * Draw.rand(seed, i, 4);
			// This is a ballistic arc. With up = 0.28 it peaks at age 4, about 0.56 high, and
			// falls below the cutoff on line 61 near age 8.7.
			final Vec3 p = at.add(Mth.cos(ang) * (0.4 + out * age), up * age - 0.035 * age * age,
					Mth.sin(ang) * (0.4 + out * age));
			if (p.y < at.y - 0.2) return;
			// The spin direction alternates with the parity of i.
			Paint.sprite(d, Tex.ROCKS, false, p, 0.14F + 0.14F * Draw.rand(seed, i, 5),
					age * 0.25F * (i % 2 == 0 ? 1 : -1), GiantFx.bareRock(i), 0xFFFFFF, 1F - Draw.ramp(f, 0.8F, 1F));
		});
		Paint.burst(time, 14, 26, 3F, seed + 1, (i, f, age) -> {
			// The 14F must match the burst count of 14 on line 65, or the puffs no longer spread
			// evenly around the circle.
			final float ang = i * Mth.TWO_PI / 14F + Draw.rand(seed + 1, i, 6) * 0.3F;
			final float r = radius * (0.5F + 0.7F * Draw.easeOut(f));
			final Vec3 p = at.add(Mth.cos(ang) * r, 0.3 + f * 0.7, Mth.sin(ang) * r);
			Paint.sprite(d, Tex.SMOKE, false, p, 0.6F + 1.1F * f, ang, (int) (f * 15), dust, 0.55F * Draw.hump(f));
		});
	}

	// Terrain heaving up out of the ground: concentric rings of rock spires
	// erupting in a wave from the center, held, then sinking back. `scale`
	// sizes every spire; `hold` is how long they stand before burying again.
		static void heave(final Draw d, final long seed, final Vec3 at, final float time, final float radius,
					  final int rings, final float scale, final float hold, final int glow) {
	// Callers pass time measured from the impact, so the pre-impact part is skipped.
	if (time < 0) return;
	for (int j = 0; j < rings; j++) {
	// The division stays in float only because 0.65F * (j + 1) is evaluated first. With rings = 2
	// the rings sit at 0.675 and 1.0 of radius. With rings = 0 the loop never runs, so nothing
	// divides by zero.
	final float rj = radius * (0.35F + 0.65F * (j + 1) / rings);
		final int count = 8 + 4 * j;
	// This gives each ring its start delay. With rings = 2 the inner ring starts at 4.05 ticks and
	// the rim at 6. A single ring always starts at 6.
	final float tj = 6F * rj / radius; // center -> rim
		for (int k = 0; k < count; k++) {
			// Seed index j * 50 + k stays unique only while count stays below 50, which holds for
			// j up to 10.
			final float t0 = tj + 0.4F * Draw.rand(seed, j * 50 + k, 1);
			final float rise = Draw.easeOutBack(Draw.ramp(time, t0, t0 + 2F));
			final float sink = Draw.easeIn(Draw.ramp(time, t0 + hold, t0 + hold + 10F));
			// Outer rings stand shorter. With rings = 2, ring 1 keeps 0.85 of the height.
			final float hgt = scale * (0.9F + 0.9F * Draw.rand(seed, j * 50 + k, 2)) * (1F - 0.3F * j / rings) * rise * (1F - sink);
				// This skips spires whose rise or remaining height has dropped to nothing, so no
				// degenerate geometry is drawn.
				if (hgt <= 0.02F) continue;
				final float ang = Mth.TWO_PI * k / count + 0.35F * Draw.signed(seed, j * 50 + k, 3);
				final float r = rj * (0.9F + 0.2F * Draw.rand(seed, j * 50 + k, 4));
				final Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
					// The base is sunk a quarter of the height so the spire looks half-buried.
					// Lines 101 and 106 add 0.25 * hgt back to reach ground level, so keep the
					// three in step.
					final Vec3 base = at.add(out.scale(r)).add(0, -0.25 * hgt, 0);
					// Upward, leaning outward with a little random wobble.
					final Vec3 axis = Draw.UP.add(out.scale(0.45 + 0.3 * Draw.rand(seed, j * 50 + k, 5))).add(Draw.dir(seed, j * 50 + k).scale(0.15));
					// Half-buried rock spires.
					final float rad = scale * (0.28F + 0.14F * Draw.rand(seed, j * 50 + k, 6));
					EpicC.spike(d.alpha(Tex.ROCK_FACE), base, axis, rad, hgt * 1.25F, 5,
								Draw.rand(seed, j * 50 + k, 7) * 6F, 0xFFFFFF, 1F);
				// Fresh cracks glowing at the spire bases, dying as they cool.
					final float lit = 1F - Draw.ramp(time, t0, t0 + 10F);
					if (lit > 0) d.add(Tex.GLOW).ground(base.add(0, 0.25 * hgt + 0.05, 0), rad * 3F, 0F,
							Draw.argb(0.45F * lit, glow));
					// Dust puffs kicked up around the spire bases as each rises.
					final float puff = Draw.ramp(time, t0, t0 + 9F);
					if (puff < 1F) {
						final Vec3 p = base.add(out.scale(0.3)).add(0, 0.25 * hgt + 0.4 + 0.5 * puff, 0);
						Paint.sprite(d, Tex.SMOKE, false, p, rad * 2.2F * (0.6F + puff), ang, (int) (puff * 15), GiantFx.DUST,
									 0.55F * Draw.hump(puff) * EpicC.near(d, p, 1F, 2.5F));
				}
			}
		}
	}

	/**
	 * Tremor: a charged stomp impact plus a quake that spreads outward along
	 * the ground. Sized by the cue radius.
	 */
	static final class Quake extends Effect {
		Quake(final Vfx.CueS2C c) {
			super(c);
		}

		private static final float IMPACT = 6F;
		private static final int CRACK_LIGHT = 0xFFB060;
		private static final int DIRT = 0xA8794E;
		private static final int AURA = 0x6AA8FF;

		private @Nullable Debris debris;

		// One ground sample drives every decal's drape.
		private Ground.@Nullable Patch ground;

		@Override
		protected void update() {
			// The patch stays null until age 1 with a level present. Every ground decal below is
			// skipped until then.
			if (age == 1 && level != null)
				ground = Ground.sample(level, pos, size * 1.4F, 16);
			// The charge: the ground shakes harder and harder up to the slam.
			if (age < IMPACT && age % 2 == 0) Shake.add(pos, 0.15F + 0.1F * age, 4);
			if (age == IMPACT) {
				Shake.add(pos, 2F, 16);
				Shake.kick(pos, new Vec3(0, -1, 0), 2F, 8); // the slam: a dropping punch
				HitStop.freeze(entityId, 3);
				Screen.fov(6F).at(pos, 32F).time(1, 2, 6).play();
				debris = new Debris(level, pos, seed, 20, 0.3F, 0.55F, 0.22F);
			}
		}

		@Override
		protected int tail() {
			return 16;
		}

		@Override
		protected void render(final Draw d) {
			final float time = time(d);
			final float t = time - IMPACT;
			final Vec3 at = pos;
			final float r = size;
			if (t < 0) {
				// The wind-up: cracks glow open under the impact point while
				// rock chunks lift off the ground and dust rises.
				final float g = Draw.ramp(time, 0, IMPACT);
				d.add(Tex.CRACK_GLOW).ground(at.add(0, 0.05, 0), 1.6F * g, rand(0, 1) * 6F,
					Draw.argb(0.6F * g * (0.6F + 0.4F * Mth.sin(time * 2F)), CRACK_LIGHT));
				for (int i = 0; i < 14; i++) {
					final float ang = rand(i, 11) * Mth.TWO_PI;
					final float rr = 1F + 2.5F * rand(i, 12);
					final Vec3 p = at.add(Mth.cos(ang) * rr, 0.05 + 0.6 * g * rand(i, 13),
						Mth.sin(ang) * rr);
					Paint.sprite(d, Tex.ROCKS, false, p, 0.06F + 0.05F * rand(i, 14),
						time * 0.1F + i, GiantFx.bareRock(i), 0xFFFFFF, g);
				}
				Paint.stream(time, 0.5F, 10, 6F, (i, f, age) -> {
					final float ang = rand(i, 15) * Mth.TWO_PI;
					final float rr = 1.2F + 2F * rand(i, 16);
					final Vec3 p = at.add(Mth.cos(ang) * rr, 0.1 + f * 0.8, Mth.sin(ang) * rr);
					Paint.sprite(d, Tex.SMOKE, false, p, 0.3F + 0.3F * f,
						i, (int) (f * 15), GiantFx.DUST, 0.4F * Draw.hump(f) * EpicC.near(d, p, 1F, 2.5F));
				});
				return;
			}
			// In t terms the fade runs from life − 16 to life + 6.
			final float fade = 1F - Draw.ramp(t, life - IMPACT - 10, life - IMPACT + 12);
			final float rot = rand(0, 1) * 6F;
			final float spread = 5F * Draw.easeOut(Draw.ramp(t, 0, 5));
			// The decals drape onto the sampled ground instead of floating
			// on a flat quad.
			if (ground != null) {
				ground.decal(d.alpha(Tex.CRACK), at, spread, rot, Tex.FULL, Draw.argb(0.95F * fade, 0xFFFFFF));
				ground.decal(d.alpha(Tex.CRACK), at, spread * 0.6F, rot + 2.1F, Tex.FULL, Draw.argb(0.85F * fade, 0xFFFFFF));
				ground.decal(d.add(Tex.CRACK_GLOW), at, spread, rot, Tex.FULL,
					Draw.argb(0.8F * (1F - Draw.ramp(t, 0, 18)), CRACK_LIGHT));
				// Dark scorch under the cracks: the impact burned the floor.
				ground.decal(d.alpha(Tex.SCORCH), at, 2.2F, rot + 1F, Tex.FULL,
					Draw.argb(0.5F * fade, 0x2A2016));
				// The hit wave: a soft glowing band washing outward over the ground.
				final float crest = r * Draw.ramp(t, 0, 6);
				// The inner edge is clamped at zero while the crest is still under 0.7 wide.
				if (t < 7F) ground.ring(d.add(Tex.RING_SOFT), at, Math.max(0F, crest - 0.7F), crest, 48, 0F, 1F,
					Draw.argb(0F, AURA), Draw.argb(0.55F * (1F - Draw.ramp(t, 4, 7)), AURA));
				// A dust ring that fades as it spreads.
				final float dr = 1.5F + r * 1.5F * Draw.easeOut(Draw.ramp(t, 0, 14));
				ground.ring(d.alpha(Tex.RING_SOFT), at, Math.max(0F, dr - 1.4F), dr,
					48, 0F, 1F, Draw.argb(0F, DIRT), Draw.argb(0.5F * (1F - Draw.ramp(t, 0, 14)), DIRT));
			}
			Paint.shockwave(d, at, r * 1.1F * Draw.easeOut(Draw.ramp(t, 0, 9)), 0F, 0xE8D8B8,
				0.85F * (1F - Draw.ramp(t, 0, 9)));
			Paint.flash(d, at.add(0, 0.4, 0), 1.6F, CRACK_LIGHT,
				(1F - Draw.ramp(t, 0, 5)) * EpicC.near(d, at, 1.5F, 3.5F));
			// The rubble heaves as a wave of spires rising outward from the
			// impact, then buries again.
			heave(d, seed + 5, at, t, r, 2, 1.0F, 8F, CRACK_LIGHT);
			// Five slabs around the impact tipping outward, then settling back.
			final float tip = Draw.easeOutBack(Draw.ramp(t, 0, 2)) * (1F - Draw.easeIn(Draw.ramp(t, 12, 22)));
			if (tip > 0.01F) for (int k = 0; k < 5; k++) {
				final float ang = Mth.TWO_PI * k / 5F + rand(k, 21);
				final Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
				final float lean = 0.9F * tip;
				// UP and out are orthogonal unit vectors, so this normal stays unit length. It
				// tips away from the center by lean radians, which is 0.9 when tip reaches 1.
				final Vec3 normal = Draw.UP.scale(Mth.cos(lean)).subtract(out.scale(Mth.sin(lean)));
				// The slab center lifts with the tilt so the raised edge clears the ground.
				final Vec3 c = at.add(out.scale(1.3 + 0.3 * rand(k, 22))).add(0, 0.1 + 0.35 * Mth.sin(lean), 0);
				// out × UP is the horizontal hinge axis the slab tips about.
				EpicC.slab(d.alpha(Tex.ROCK_FACE), c, out.cross(Draw.UP), normal,
					0.55F, 0.12F, 0.45F, 0xFFFFFF, 1F);
			}
			// Chunks thrown clear of the epicenter.
			if (debris != null) debris.draw(d, t, 1F);
			// Roiling dust off the affected surface plus dust settling back down.
			EpicC.dustRing(d, seed + 3, at, t, 0F, 18F, 1.5F, r * 1.6F, 18, GiantFx.DUST, 0.65F);
			// Settling dust starts four ticks after the impact.
			Paint.stream(t - 4, 0.5F, 18, 14F, (i, f, age) -> {
				final float ang = rand(i, 31) * Mth.TWO_PI;
				// The square root spreads points evenly over the disk area, for a uniform rand,
				// instead of crowding the center.
				final float rr = r * Mth.sqrt(rand(i, 32));
				final Vec3 p = at.add(Mth.cos(ang) * rr, 2.2 * (1F - f), Mth.sin(ang) * rr);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.25F,
					i, 8 + i % 6, GiantFx.DUST, 0.3F * Draw.hump(f) * EpicC.near(d, p, 1F, 2.5F));
			});
		}
	}

	/** Hurl flight: the trail behind the thrown mass. */
	static final class HurlTrail extends Follow {
		HurlTrail(final Vfx.CueS2C c) {
			super(c, 12);
		}

		@Override
		protected void render(final Draw d) {
			final float time = time(d);
			final float a = alive(d);
			// Dust kicked up around the launch point.
			EpicC.dustRing(d, seed, pos, time, 0F, 12F, 0.5F, 2.6F, 12, GiantFx.DUST, 0.55F);
			// Two wind streaks along the trail, the second offset behind the first.
			final Vec3[] t = trail(d, 0F);
			streak(d, t, Tex.WIND, 0.6F, GiantFx.WIND, 0.8F * a);
			streak(d, trail(d, 0.3F), Tex.WIND, 0.35F, GiantFx.WIND, 0.5F * a);
			// Only every other trail point gets a puff. Puffs grow and fade toward the tail.
			for (int i = 1; i < t.length; i += 2) {
				final float k = (float) i / t.length;
				Paint.sprite(d, Tex.SMOKE, false, t[i], 0.3F + 0.5F * k, i,
					(int) (k * 12), GiantFx.DUST, 0.45F * a * (1F - k) * EpicC.near(d, t[i], 1F, 2.5F));
			}
			// Shear streaks around the head of the trail.
			if (t.length > 1) {
				final Vec3 head = t[0];
				final Vec3 v = t[0].subtract(t[1]);
				// Streaks are skipped when the head has barely moved, since no direction can be
				// taken.
				if (v.lengthSqr() > 1.0E-4) {
					final Vec3 n = v.normalize();
					final Vec3[] b = EpicC.basis(n);
					for (int k = 0; k < 4; k++) {
						// k = 0 and 1 offset along the two basis vectors and k = 2 and 3 mirror
						// them. All four are set 0.8 back from the head.
						final Vec3 off = b[k % 2].scale(0.6 * (k < 2 ? 1 : -1));
						Paint.along(d, Tex.STREAK, true, head.add(off).subtract(n.scale(0.8)),
							n, 0.7F, 0.04F, 0xFFFFFF, 0.6F * a);
					}
				}
			}
		}
	}

	/** The hurled mass slams: a reduced Tremor hitting the ground. */
	static final class HurlImpact extends Effect {
		HurlImpact(final Vfx.CueS2C c) {
			super(c);
			// These run at construction, before the first update, so the hit lands at once.
			Shake.add(pos, 0.8F, 10);
			Shake.kick(pos, new Vec3(0, -1, 0), 1.2F, 6); // the mass punches the ground
			HitStop.freeze(entityId, 2);
		}

		private @Nullable Debris debris;

		@Override
		protected void update() {
			if (age == 1)
				debris = new Debris(level, pos, seed, 12, 0.2F, 0.45F, 0.18F);
		}

		@Override
		protected int tail() {
			return 12;
		}

		@Override
		protected void render(final Draw d) {
			final float time = time(d);
			// The landing is a smaller Tremor: a fading floor crater, the wave,
			// a spray of thrown chunks, and small heaving spires.
			GiantFx.crater(d, seed, pos, time, life, size, GiantFx.EARTH, GiantFx.DUST, 0xE8D8B8);
			heave(d, seed + 5, pos, time, size * 1.2F, 1, 0.6F, 6F, GiantFx.EARTH);
			// Debris is created at age 1, so its clock is offset by 1 to start at zero. Quake and
			// Titan likewise offset by the age they create it.
			if (debris != null) debris.draw(d, time - 1, 1F);
		}
	}

	/** Titan: the ground splits under the giant and a pillar of rays rises around it. */
	static final class Titan extends Effect {
		Titan(final Vfx.CueS2C c) {
			super(c);
		}

		private static final float GROW = 6F;
		private static final int CRACK_DARK = 0x3A2A1A;

		private @Nullable Debris debris;

		@Override
		protected void update() {
			// A steady tremor while the dust gathers.
			if (age < GROW) Shake.add(pos, 0.3F, 4);
			if (age == GROW) {
				Shake.add(pos, 1.6F, 16);
				HitStop.freeze(entityId, 2);
				Screen.fov(-6F).at(pos, 32F).time(1, 2, 8).play();
				Screen.haze(0.3F).at(pos, 12F).time(4, 20, 10).play();
				debris = new Debris(level, pos, seed, 16, 0.25F, 0.5F, 0.2F);
			}
		}

		@Override
		protected int tail() {
			return 18;
		}

		@Override
		protected void render(final Draw d) {
			final Entity e = entity();
			final float time = time(d);
			final float t = time - GROW;
			final Vec3 at = feet(e, d, pos);
			// Fallback sizes are used when no entity is present.
			final float h = e == null ? 2F : e.getBbHeight();
			final float w = e == null ? 0.6F : e.getBbWidth();
			final boolean inside = viewedFromInside(d, e);
			// The cracks open under the feet while the dust gathers.
			final float crack = Draw.easeOut(Draw.ramp(time, 0, GROW)) * (1F - Draw.ramp(time, life, life + 16));
			// The crack and glow on line 349 share rand(0, 2) so they overlap exactly. With w =
			// 0.6 the radius reaches 1.8 by GROW, then widens by 1.5 more over four ticks.
			d.alpha(Tex.CRACK).ground(at.add(0, 0.03, 0), (w + 1.2F) * crack + 1.5F * Draw.ramp(t, 0, 4),
				rand(0, 2) * 6F, Draw.argb(0.9F * crack, CRACK_DARK));
			d.add(Tex.CRACK_GLOW).ground(at.add(0, 0.05, 0), (w + 1.2F) * crack + 1.5F * Draw.ramp(t, 0, 4),
				rand(0, 2) * 6F,
				Draw.argb(0.7F * crack * (1F - Draw.ramp(t, 4, 18)), GiantFx.EARTH));
			// Dust gathering inward off the ground before the eruption.
			Paint.stream(time, 0.25F, 10, 10F, (i, f, age) -> {
				final float ang = rand(i, 31) * Mth.TWO_PI + f * 3F;
				// The radius shrinks to zero as f reaches 1, and the angle swirls by up to 3
				// radians, so the dust spirals inward.
				final float rr = (w + 3F) * (1F - Draw.easeIn(f));
				final Vec3 p = at.add(Mth.cos(ang) * rr, 0.2 + f * h * 0.6, Mth.sin(ang) * rr);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.35F, i, 4 + i % 6, GiantFx.DUST, 0.5F * Draw.hump(f) * EpicC.near(d, p, 1F, 2.5F));
			});
			if (!inside) for (int k = 0; k < 5; k++) {
				// Five rings start 2.5 ticks apart and each climbs to 1.4 × height over 12 ticks.
				// A ring is drawn only strictly between its start and end.
				final float f = Draw.ramp(time, k * 2.5F, k * 2.5F + 12F);
				if (f <= 0 || f >= 1) continue;
				d.add(Tex.RING_SOFT).ground(at.add(0, f * h * 1.4, 0), (w + 0.9F) * (1F - 0.4F * f),
					0F, Draw.argb(0.8F * Draw.hump(f), GiantFx.EARTH));
			}
			if (t < 0) return;
			// Rock spires heaving up around the feet.
			heave(d, seed + 5, at, t, 4.5F, 1, 1.1F, 10F, GiantFx.EARTH);
			// The pillar: a ray column wrapping the form as it rises.
			final float pillar = Draw.window(t, 0, 2, 4, 16);
			// The pillar is hidden for a viewer inside the entity, as are the rising rings on line
			// 359.
			if (pillar > 0 && !inside) d.add(Tex.RAYS).tube(at, Draw.UP, h * 2.6F, w + 0.6F,
				w + 1.2F, 24, 1, time * 0.02F, 2F, 0F, 1F, Draw.argb(0.55F * pillar, GiantFx.EARTH),
				Draw.argb(0F, GiantFx.EARTH), 0F);
			Paint.flash(d, at.add(0, h * 0.55, 0), 1.2F, GiantFx.EARTH,
				0.7F * (1F - Draw.ramp(t, 0, 6)) * EpicC.near(d, at.add(0, h * 0.55, 0), 1.5F, 4F));
			Paint.shockwave(d, at, 6F * Draw.easeOut(Draw.ramp(t, 0, 10)), 0F, 0xF0D8A8,
				0.8F * (1F - Draw.ramp(t, 0, 10)));
			EpicC.dustRing(d, seed + 3, at, t, 0F, 18F, 1.5F, 6.5F, 18, GiantFx.DUST, 0.6F);
			if (debris != null) debris.draw(d, t, 1F);
			Paint.stream(t - 3, 0.4F, 20, 16F, (i, f, age) -> {
				final float ang = rand(i, 41) * Mth.TWO_PI;
				final float rr = 0.8F + 3F * Mth.sqrt(rand(i, 42));
				final Vec3 p = at.add(Mth.cos(ang) * rr, h * 1.5 * (1F - f), Mth.sin(ang) * rr);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.22F, i, 8 + i % 6, GiantFx.DUST, 0.3F * Draw.hump(f) * EpicC.near(d, p, 1F, 2.5F));
			});
		}
	}
}
