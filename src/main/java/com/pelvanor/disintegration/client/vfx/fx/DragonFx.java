/*
 * Client-side visuals for six water and dragon abilities: a charging vortex, a fire breath, a
 * tidal wave, a dive trail, a dive impact and a fear roar. Each nested effect records or triggers
 * state in update() once per tick, then draws in render(Draw) from the interpolated time(d).
 * Phases within each effect are keyed to fixed tick constants. Screen, Shake and HitStop cues fire
 * on exact age values in update() or in constructors. Draw.ramp and Draw.window turn time into
 * 0..1 fade factors that scale each layer's alpha.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Mesh;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Water Dragon and Dragon effects. */
final class DragonFx {

	/**
	 * RGB colours shared by the nested effects; Draw.argb pairs them with a per-frame alpha.
	 */
	static final int TEAL      = 0x2FB9A8;
	static final int SEA       = 0x3FAEDE;
	static final int FOAM      = 0xE8FAFF;
	static final int DRAGON_GOLD = 0xFFB040;

	private DragonFx() {}

	// ===================== Vortex Crash ================================================

	static final class VortexCrash extends Effect {
		/**
		 * GATHER is the tick the droplet gather ends and the charge begins; render shifts its
		 * clock by it so t is 0 at the charge.
		 */
		static final int WATER_LIGHT = 0xD8F8FF;
		static final int SPEAR_GOLD  = 0xFFD070;
		static final float GATHER = 3f;

		/**
		 * One body position per update call from GATHER to life. Render treats entry i as recorded
		 * at tick GATHER + i when timing each ripple's fade-in.
		 */
		private final List<Vec3> trail = new ArrayList<>();
		private final Afterimages ghosts = new Afterimages(10);

		VortexCrash(Vfx.CueS2C c) { super(c); }

		/**
		 * Extra ticks after life; the ripple fade in render ends at life + 14, the same span.
		 */
		@Override protected int tail() { return 14; }

		@Override protected void update() {
			Entity e = entity();
			// Records only between GATHER and life, so ripples cover just the charge path and not
			// the gather or the tail.
			if (e != null && age >= GATHER && age <= life) trail.add(e.position());
			if (e != null) ghosts.record(e);
			// age is an int, so this fires once, at tick 3. The kick pushes against the cast
			// direction.
			if (age == (int) GATHER) {
				Screen.fov(5f).at(pos, 24).time(1, 4, 6).play();
				Screen.lines(0xFFFFFF).at(pos, 24).strength(0.6f).time(0, 4, 4).play();
				Shake.kick(pos, dir.scale(-1), 1f, 6);
			}
		}

		@Override protected void render(Draw d) {
			Entity e = entity();
			if (e == null) return;
			float time = time(d), t = time - GATHER;
			// When viewed from inside, shapes are pushed further forward and near-camera sprites
			// fade through nearFade so they do not fill the view.
			boolean inside = viewedFromInside(d, e);
			// A zero dir would give no usable axis, so the fallback is +Z.
			Vec3 f = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
			Vec3 c = middle(e, d, pos);
			Vec3 look = e.getViewVector(d.partialTick);
			// The spear tip follows the live eye position and look each frame. It sits 1.6 ahead
			// (1.9 from inside) and 0.3 lower.
			Vec3 tip = e.getEyePosition(d.partialTick).add(look.scale(inside ? 1.9 : 1.6))
					.add(0, -0.3, 0);

			// 1. Gather -- water droplets draw into a spear tip held in front of the body.
			if (t < 1f) gather(d, tip, look, time, inside);

			// 2. Ripples along the travelled path.
			for (int i = 0; i < trail.size(); i += 2) {
				// Each ripple fades in one tick after its recording tick and fades out over life+2
				// to life+14. Example: entry 4 (tick 7) goes from 0 at time 7 to full at time 8.
				float k = Draw.ramp(time, GATHER + i, GATHER + i + 1f)
						* (1 - Draw.ramp(time, life + 2, life + 14));
				if (k <= 0.01f) continue;
				d.add(Tex.RIPPLE).ground(trail.get(i).add(0, 0.05, 0), 0.9f + 0.3f * rand(i, 9),
						rand(i, 10) * 6f, Draw.argb(0.45f * k, SEA));
			}
			// Everything below belongs to the charge, which starts at t = 0.
			if (t < 0) return;

			// Fades in over the first charge tick and out from life-2 to life+6 in absolute time.
			float a = Draw.window(t, 0f, 1f, life - GATHER - 2f, life - GATHER + 6f);

			// 3. Water cyclone wrapped around the charging body.
			if (!inside) ghosts.draw(d, e, 3, 2, SEA, 0.4f * a);
			// Three helix strands spaced 2π/3 apart and spun with time. The first is
			// foam-coloured, the rest sea.
			for (int k = 0; k < 3; k++)
				EpicA.helix(d.add(Tex.STREAM), c.add(f.scale(1.6)), f.scale(-1), 3.4f, 0.45f,
						inside ? 1.4f : 1.1f, 2.2f, k * 6.2831855f / 3 + time * 1.1f, 20, 0.16f, 0.05f,
						k == 0 ? FOAM : SEA, 0.85f * a, time * 0.3f);
			// A translucent water tube opens just ahead of the body, pointing back along the
			// charge.
			Vec3 front = c.add(f.scale(inside ? 2.4 : 1.4));
			d.alpha(Tex.WAVE).tube(front, f.scale(-1), 3.2f, 0.25f, inside ? 1.6f : 1.15f,
					16, 3, time * 0.2f, 2f, time * 0.1f, 1f,
					Draw.argb(0.4f * a, WATER_LIGHT), Draw.argb(0, WATER_LIGHT), 1.5f);

			// 4. Dragon Head bursts from inside the vortex.
			float burst = Draw.easeOutBack(Draw.ramp(t, 0, 2));
			float s = 0.9f * burst;
			Vec3 hc = c.add(f.scale(inside ? 3.0 : 1.9)).add(0, 0.3, 0);
			// From inside, the head fades when it gets close to the camera.
			float fa = a * (inside ? EvolvedFxA.nearFade(d, hc, 1.5f, 3f) : 1f);
			if (fa > 0.01f && s > 0.05f) {
				// head-on -> side morph: the side art crossfades with the back art by view angle.
				float sideK = 1 - Draw.ramp(EvolvedFxA.axial(d, hc, f), 0.55f, 0.8f);
				// sideFrame may return null; the side panels are then skipped and only the back
				// art is drawn.
				Vec3[] fr = EvolvedFxA.sideFrame(d, hc, f);
				d.add(Tex.GLOW).sprite(hc, 1.6f * s, 0, Draw.argb(0.3f * fa, SEA));
				if (fr != null && sideK > 0.01f) {
					// Each art is drawn twice: alpha-blended for body, then additive and slightly
					// larger for glow.
					EvolvedFxA.panel(d.alpha(Tex.WATER_DRAGON_HEAD), hc, f.scale(1.6 * s),
							fr[1].scale(1.3 * s), Draw.argb(0.35f * fa * sideK, WATER_LIGHT));
					EvolvedFxA.panel(d.add(Tex.WATER_DRAGON_HEAD), hc, f.scale(1.65 * s),
							fr[1].scale(1.34 * s), Draw.argb(0.55f * fa * sideK, WATER_LIGHT));
				}
				if (sideK < 0.99f) {
					d.alpha(Tex.WATER_DRAGON_HEAD_BACK).sprite(hc, 1.3f * s, 0,
							Draw.argb(0.35f * fa * (1 - sideK), WATER_LIGHT));
					d.add(Tex.WATER_DRAGON_HEAD_BACK).sprite(hc, 1.35f * s, 0,
							Draw.argb(0.55f * fa * (1 - sideK), WATER_LIGHT));
				}
			}

			// 5. Droplets scattering from the body, plus a splash in front of it.
			Paint.burst(t, 16, 12, life - GATHER, seed, (i, fr, age) -> {
				Vec3 out = Draw.dir(seed, i);
				Vec3 p = c.add(out.scale(0.6 + fr * 1.6)).add(0, -fr * fr * 0.7, 0);
				d.alpha(Tex.DROPLET).sprite(p, 0.08f, 0, Draw.argb(a * (1 - fr)
					* (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1f), 0xFFFFFF));
			});
			// The splash flip-book plays only in the first 4 charge ticks and only from outside.
			if (t < 4 && !inside) Paint.sprite(d, Tex.SPLASH, false, c.add(f.scale(1.2)), 1.2f, 0,
					Paint.frame(Tex.SPLASH, t, 30, false), 0xFFFFFF, 0.8f);
			// end is time past life. The settling splash runs from end -1 to 10 at the last
			// recorded trail point. With an empty trail there is no final position, so it is
			// skipped.
			float end = time - life;
			if (end >= -1 && end < 10 && !trail.isEmpty()) {
				// splash and dust settling at the final position
				Vec3 last = trail.get(trail.size() - 1);
				Paint.sprite(d, Tex.SPLASH, false, last.add(0, 1, 0), 1.6f, 0,
						Paint.frame(Tex.SPLASH, end + 1, 24, false), 0xFFFFFF,
						0.9f * (1 - Draw.ramp(end, 6, 10)));
				EpicA.dustRing(d, seed + 4, last, end + 1, 10, 2.4f, 10f, 0xD8F0FF, 0.5f);
			}
		}

		/** Gather: droplets draw into the spear tip. */
		private void gather(Draw d, Vec3 tip, Vec3 look, float time, boolean inside) {
			// Ends by time 4, which equals GATHER + 1, the same point where render stops calling
			// this.
			float g = Draw.window(time, 0f, 1f, 3f, 4f); // fades in, then out as the burst starts
			if (g <= 0.01f) return;
			// Inward-flowing river particles.
			Paint.stream(time, 0.1f, 3f, 3f, (i, f, age) -> {
				// Each particle starts on a seeded direction around the tip, at a per-index random
				// radius beyond 1.6.
				Vec3 from = tip.add(Draw.dir(seed + 3, i).scale(1.6 + 1.2 * rand(i, 11)));
				// easeIn makes the particles accelerate as they reach the tip.
				Vec3 p = from.lerp(tip, Draw.easeIn(f));
				float near = inside ? EvolvedFxA.nearFade(d, p, 0.6f, 1.5f) : 1f;
				d.alpha(Tex.DROPLET).sprite(p, 0.07f, 0,
						Draw.argb(0.9f * Draw.hump(f) * near * g, 0xFFFFFF));
				d.add(Tex.SPARK).sprite(p, 0.05f, 0,
						Draw.argb(0.7f * Draw.hump(f) * near * g, WATER_LIGHT));
			});
			// Spear forming at the tip -- a short forward-jutting twist.
			EpicA.helix(d.add(Tex.STREAM), tip.subtract(look.scale(1.4)), look, 1.5f, 0.28f, 0.12f, 2.5f,
					time * 0.9f, 18, 0.07f, 0.04f, WATER_LIGHT, 0.8f * g, time * 0.4f);
			// swell grows the flash from 0.25 to 0.6 over ticks 0–3. It also slides the flare from
			// 0.6 to 1.2 behind the tip.
			float swell = Draw.ramp(time, 0f, 3f);
			Paint.flash(d, tip, 0.25f + 0.35f * swell, SEA, 0.8f * g * (inside ? 0.6f : 1f));
			Paint.flare(d, tip.subtract(look.scale(0.6 + 0.6 * swell)), 0.5f, time * 0.3f,
					SPEAR_GOLD, 0.7f * g);
		}
	}

	// ===================== Dragon's Breath ============================================

	static final class DragonBreath extends Effect {
		static final int FIRE_DARK = 0x3A1408;
		static final int FIRE      = 0xFF6A1A;
		static final int FIRE_CORE = 0xFFE8B0;
		private static final float RELEASE = 4f; // tick the exhale starts; inhale before it
		/**
		 * Longest mouth-to-ground distance that still leaves a scar.
		 */
		private static final float REACH = 7.5f;

		/**
		 * These three lists grow in step, one entry per update in which the entity exists. Render
		 * uses the index as the tick of recording. A null scar means that tick left no burn.
		 */
		private final List<Vec3> mouths = new ArrayList<>();
		private final List<Vec3> looks = new ArrayList<>();
		private final List<@Nullable Vec3> scars = new ArrayList<>();

		DragonBreath(Vfx.CueS2C c) { super(c); }

		@Override protected int tail() { return 20; }

		@Override protected void update() {
			Entity e = entity();
			if (e == null) return;
			Vec3 look = e.getLookAngle();
			// The mouth is 0.6 ahead of the eyes and 0.15 down. Render rebuilds the same point
			// with interpolated values.
			Vec3 mouth = e.getEyePosition().add(look.scale(0.6)).add(0, -0.15, 0);
			mouths.add(mouth);
			looks.add(look);
			// Scar target: where the breath meets the caster's foot level, only while it is
			// aimed down and within reach (a horizontal breath leaves no burn).
			Vec3 scar = null;
			if (age >= RELEASE && age < life && look.y < -0.05) {
				// The look is a unit vector, so this is the distance along it to the caster's foot
				// height. Example: mouth 1.5 above feet with look.y -0.5 gives 3.0, so there is a
				// scar. With look.y -0.1 the result is 15, beyond REACH, so none. The -0.05 guard
				// keeps the divisor away from zero.
				double reach = (mouth.y - e.getY()) / -look.y;
				if (reach < REACH) scar = mouth.add(look.scale(reach));
			}
			scars.add(scar);
			// Fires once, at tick 4, when the exhale starts.
			if (age == (int) RELEASE) {
				Screen.fov(3f).at(pos, 20).time(1, 12, 6).play();
				Screen.tint(0xFF7A2A).at(pos, 16).strength(0.12f).time(2, 14, 6).play();
				Shake.kick(pos, look.scale(-1), 1f, 6);
			}
		}

		@Override protected void render(Draw d) {
			Entity e = entity();
			if (e == null || mouths.isEmpty()) return;
			float time = time(d);

			// Live mouth for the held/inhale phase.
			boolean inside = viewedFromInside(d, e);
			Vec3 lookNow = e.getViewVector(d.partialTick);
			// Interpolated live mouth, so inhale particles and the held cone track the head
			// between ticks.
			Vec3 mouthNow = e.getEyePosition(d.partialTick).add(lookNow.scale(0.6)).add(0, -0.15, 0);

			// Inhale [0, RELEASE): embers draw to the mouth.
			float inhale = Draw.window(time, 0f, 1f, RELEASE - 0.5f, RELEASE + 1f);
			if (inhale > 0.01f) {
				if (!inside) Paint.flash(d, mouthNow, 0.25f + 0.25f * Draw.ramp(time, 0, RELEASE), FIRE,
						0.9f * inhale);
				Paint.stream(time, 0.15f, RELEASE, RELEASE, (i, f, age) -> {
					// Embers start 1.5 to 3.5 ahead of the mouth, jittered sideways and
					// vertically, and are pulled in with easeIn.
					Vec3 from = mouthNow.add(lookNow.scale(1.5 + 2.0 * rand(i, 21)))
							.add(signed(i, 22) * 1.2, signed(i, 23) * 0.8, signed(i, 24) * 1.2);
					Vec3 p = from.lerp(mouthNow, Draw.easeIn(f));
					float near = inside ? EvolvedFxA.nearFade(d, p, 0.8f, 2f) : 1f;
					d.add(Tex.SPARK).sprite(p, 0.07f, 0,
							Draw.argb(0.9f * Draw.hump(f) * near, i % 2 == 0 ? FIRE : FIRE_CORE));
				});
			}
			// Nothing of the exhale is drawn before RELEASE.
			if (time < RELEASE) return;

			// Held cone fades in as the breath begins.
			float on = Draw.ramp(time, RELEASE, RELEASE + 1f)
					* (1 - Draw.ramp(time, life - 2f, life + 3f));
			if (on > 0.01f) {
				// From inside, the cone apex moves 0.9 forward so its narrow end does not sit on
				// the camera.
				Vec3 apex = inside ? mouthNow.add(lookNow.scale(0.9)) : mouthNow;
				// Two nested cones: a darker alpha-blended sheath and a smaller additive gold one,
				// scrolling in opposite directions.
				d.alpha(Tex.TENDRIL).tube(apex, lookNow, 6.5f, 0.12f, 1.9f, 16, 3,
						-time * 0.12f, 2f, time * 0.05f, 1f, Draw.argb(0.35f * on, FIRE_DARK),
						Draw.argb(0, FIRE_DARK), 0.6f);
				d.add(Tex.STREAM).tube(apex, lookNow, 6f, 0.08f, 1.5f, 16, 3, time * 0.15f,
						2f, time * 0.08f, 1f, Draw.argb(0.5f * on, DRAGON_GOLD),
						Draw.argb(0, FIRE), -0.6f);
				// Bright core line along the cone axis (outside only).
				if (!inside) {
					d.top(Tex.GLOW_CORE).sprite(mouthNow, 0.35f, 0,
							Draw.argb(0.9f * on, FIRE_CORE));
					d.add(Tex.BEAM).line(mouthNow, mouthNow.add(lookNow.scale(1.6)), 0.18f,
							Tex.FULL, false, Draw.argb(0.8f * on, FIRE_CORE), Draw.argb(0, FIRE_CORE));
				}
			}

			// Fire sheet stream: young cores eat forward, old ones become billowing smoke.
			Paint.stream(time - RELEASE, 0.33f, 11, life - RELEASE - 1f, (i, f, age) -> {
				// Particle i is emitted at RELEASE + i·0.33, the same spacing as the stream, so it
				// uses the mouth and look recorded that tick and keeps its own aim when the head
				// turns. Example: i = 6 gives 5.98, which reads index 5. The clamp keeps the index
				// inside the recorded range, and the early return on an empty list guarantees at
				// least one entry.
				int born = Mth.clamp((int) (RELEASE + i * 0.33f), 0, mouths.size() - 1);
				Vec3 mouth = mouths.get(born), look = looks.get(born);
				// Cone basis from this entry's own look.
				Vec3 side = look.cross(Draw.UP);
				side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
				Vec3 up = side.cross(look).normalize();
				// The cone widens with age while each core travels 0.72 per tick and rises by
				// 0.004·age². Example: at age 10 that is 7.2 forward, ±0.9 spread and 0.4 lift.
				float spread = age * 0.09f;
				Vec3 p = mouth.add(look.scale(age * 0.72))
						.add(side.scale(signed(i, 1) * spread))
						.add(up.scale(signed(i, 2) * spread * 0.7 + age * age * 0.004));
				if (inside && p.distanceTo(d.cam) < 1.4) return; // already filling the screen
				float s1 = 0.22f + age * 0.14f;
				// Fades in over the first 10% of a particle's life and out over the last 40%.
				float fade = Draw.ramp(f, 0, 0.1f) * (1 - Draw.ramp(f, 0.6f, 1f));
				float rot = rand(i, 3) * 6f + age * 0.1f;
				// The frame index advances with the life fraction, so the flip-book runs once per
				// particle.
				Paint.sprite(d, Tex.SMOKE, false, p.add(0, 0.1, 0), s1 * 1.15f, rot,
						(int) (f * 15), FIRE_DARK, 0.35f * fade);
				Paint.sprite(d, Tex.FIREBALL, true, p, s1, rot, (int) (f * 15),
						Draw.lerpRgb(0xFFFFFF, 0xFFC090, f), 0.9f * fade);
				// A second, grey smoke puff is added only in the older half of a particle's life.
				if (f > 0.5f)
					Paint.sprite(d, Tex.SMOKE, false, p.add(0, 0.3, 0), s1 * 1.1f, rand(i, 4) * 6f,
							(int) (f * 15), 0x2A2420, 0.4f * (1 - f));
			});
			// Spark shower rising from the breath.
			Paint.stream(time - RELEASE, 0.5f, 16, life - RELEASE - 1f, (i, f, age) -> {
				// Same tick mapping as the fire stream, at the 0.5 spacing of this stream.
				int born = Mth.clamp((int) (RELEASE + i * 0.5f), 0, mouths.size() - 1);
				Vec3 p = mouths.get(born).add(looks.get(born).scale(age * 0.75))
						.add(signed(i, 5) * age * 0.12, age * 0.06,
								signed(i, 6) * age * 0.12);
				if (inside && p.distanceTo(d.cam) < 1.4) return;
				d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(1 - f, i % 2 == 0 ? FIRE : FIRE_CORE));
			});

			// Ground burns left by sampled scars (null entries: nothing hit within reach).
			for (int i = (int) RELEASE; i < scars.size(); i += 2) {
				Vec3 s = scars.get(i);
				if (s == null) continue;
				float k = Draw.ramp(time, i + 1f, i + 3f) * (1 - Draw.ramp(time, life + 4f, life + 20f));
				if (k <= 0.01f) continue;
				d.alpha(Tex.SCORCH).ground(s.add(0, 0.03, 0), 1f + 0.3f * rand(i, 7),
						rand(i, 8) * 6f, Draw.argb(0.7f * k, 0x1A0E08));
				d.add(Tex.GLOW).ground(s.add(0, 0.05, 0), 0.8f, 0,
						Draw.argb(0.3f * k * (1 - Draw.ramp(time, i + 3f, i + 12f)), FIRE));
			}
		}
	}

	// ===================== Tidal Super Wave ===========================================

	static final class TidalWave extends Effect {
		// Water mass colours, bottom to top.
		static final int DEEP   = 0x1A5AAA;
		/**
		 * DEEP at the base and BRIGHT at the brim are interpolated by body().
		 */
		static final int BRIGHT = 0x3A8AFF;
		// UVs of a narrow strip of the texture, so the water mass reads as mostly flat colour.
		private static final float[] FLAT = {0.46f, 0, 0.54f, 1f};

		TidalWave(Vfx.CueS2C c) { super(c); }

		/**
		 * Matches the wet-trail fade, which ends at life + 30.
		 */
		@Override protected int tail() { return 30; }

		// Ids of bodies already caught by the crest; capped.
		private final int[] caught = new int[16];
		/**
		 * Number of filled slots in caught. Each body is hit-stopped at most once, and no more
		 * than 16 per wave.
		 */
		private int caughtN;

		@Override protected void update() {
			if (age == 4) Screen.fov(-3f).at(pos, 24).time(2, 4, 6).play();
			// Hit-stop each body once as the crest reaches it.
			if (level == null || age < 2 || age > life || caughtN >= caught.length) return;
			// fwd is the flattened cast direction. right is fwd turned 90° in the horizontal
			// plane, for example fwd (0,0,1) gives right (-1,0,0).
			Vec3 fwd = EvolvedFxA.horizontal(dir);
			Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
			double front = 1 + age * 0.6; // crest distance from the cast point
			Vec3 mid = pos.add(fwd.scale(front));
			// A coarse query box around the crest; size serves as the half-width, as in render.
			// The dot-product tests below narrow it down to the crest band.
			AABB box = new AABB(mid.x - size - 1.5, mid.y - 1, mid.z - size - 1.5,
					mid.x + size + 1.5, mid.y + 4, mid.z + size + 1.5);
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
				Vec3 rel = e.position().subtract(pos);
				if (Math.abs(rel.dot(fwd) - front) > 1.6) continue; // crest band only
				// The lateral test allows half-width plus 0.4.
				if (Math.abs(rel.dot(right)) > size + 0.4) continue;
				boolean seen = false;
				// Linear scan of the caught slots by entity id.
				for (int i = 0; i < caughtN; i++) seen |= caught[i] == e.getId();
				// Capacity is checked again inside the loop because several bodies can be caught
				// in a single tick.
				if (seen || caughtN >= caught.length) continue;
				caught[caughtN++] = e.getId();
				HitStop.freeze(e.getId(), 1);
				Shake.kick(e.position(), fwd, 0.8f, 5);
			}
		}

		@Override protected void render(Draw d) {
			float time = time(d);
			float a = Draw.window(time, 0f, 3f, life - 5f, life + 5f);
			Vec3 flat = new Vec3(dir.x, 0, dir.z);
			// Horizontal forward with a +Z fallback, mirroring update so the drawn crest lines up
			// with the hit band.
			Vec3 fwd = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
			Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
			// Same 1 + 0.6·time crest distance that update uses for hit-stops.
			float front = 1f + time * 0.6f;
			// Rises to full height over the first 5 ticks, then sags near the end.
			float height = 1f + 2.6f * Mth.sin(Math.min(1f, time / 5f) * 1.5707964f)
					* (1 - 0.35f * Draw.ramp(time, life - 8f, life));
			// The wave's half-width equals the cue's size.
			float half = size;

			// -- summoning circle and call spray
			float[] oc = Paint.openClose(time, 9, 3, 5);
			// Base spin plus an extra 1.5 radians eased in over the first 4 ticks.
			float circleSpin = time * 0.2f + 1.5f * Draw.easeIn(Draw.ramp(time, 0f, 4f));
			Vec3 circleAt = pos.add(0, 1.4, 0).add(fwd.scale(1.6));
			Paint.circle(d, Tex.CIRCLE_DRAGON, circleAt, fwd,
					1.15f * oc[0] * (1f + 0.25f * Draw.hump(Draw.ramp(time, 3f, 7f))), // subtle 1.00->1.25, one pulse
					circleSpin, SEA, 0.6f * oc[1]);
			Paint.flash(d, circleAt, 1f, FOAM, 0.8f * Draw.hump(Draw.ramp(time, 3f, 6f)));
			if (time < 6f) { // call spray splashing at the feet
				// Splash strength rises over 0–1.5 and falls over 4–6, ending at the same tick as
				// the enclosing condition.
				float well = Draw.window(time, 0f, 1.5f, 4f, 6f);
				for (int k = 0; k < 7; k++) {
					// Seven splashes are centred in equal slots across the width. Example: with
					// half 3, slot 0 sits at -3 + 6·0.5/7 ≈ -2.57.
					Vec3 p = pos.add(fwd.scale(1.4 + 0.3 * rand(k, 31)))
							.add(right.scale(-half + 2 * half * (k + 0.5f) / 7));
					Paint.sprite(d, Tex.SPLASH, false, p.add(0, 0.5, 0), 0.8f, 0,
							Paint.frame(Tex.SPLASH, time * 1.5f + k, 24, false),
							0xFFFFFF, 0.8f * well);
				}
			}

			// -- wet trail darkening the ground as the crest passes over it
			float wetFade = 1 - Draw.ramp(time, life, life + 30);
			// Fourteen patch rows sit one block apart starting at 1.5. Each darkens as the crest
			// front 1+0.6·time crosses along to along+1.5. Example: the row at 5.5 starts at time
			// 7.5 and is full at time 10.
			for (int s = 0; s < 14; s++) {
				float along = 1.5f + s * 1f;
				float k = Draw.ramp(1 + time * 0.6f, along, along + 1.5f) * wetFade;
				if (k <= 0.01f) continue;
				// Three patches side by side cover the width.
				for (int j = -1; j <= 1; j++)
					d.alpha(Tex.GLOW).ground(
							pos.add(fwd.scale(along)).add(right.scale(j * half * 0.62f)).add(0, 0.03, 0),
							half * 0.55f, 0, Draw.argb(0.4f * k, 0x0A2030));
			}

			// -- the wave body: a displaced grid drawn as backside, water mass and front face
			int cols = 28, rows = 12;
			// A (cols+1)×(rows+1) vertex grid. i runs across the width and j from the base (r = 0)
			// up to the lip (r = 1).
			Vec3[][] grid = new Vec3[cols + 1][rows + 1];
			for (int i = 0; i <= cols; i++) {
				float w = -half + 2 * half * i / cols;
				// The cosine term gives full height at the centre and 0.78 of it at the edges (w =
				// ±half makes cos(π/2) = 0). On top of that, an 8% travelling sine ripple is
				// applied.
				float h = height * (0.78f + 0.22f * Mth.cos(3.1415927f * w / half * 0.5f))
						* (1f + 0.08f * Mth.sin(w * 1.1f + time * 0.5f));
				// Per-column forward jitter from a sine plus seeded noise, so the crest line is
				// not straight.
				float wobble = Mth.sin(w * 1.3f + time * 0.7f) * 0.15f
						+ Draw.noise(seed, w * 0.6f + time * 0.1f) * 0.1f;
				for (int j = 0; j <= rows; j++) {
					float r = (float) j / rows;
					// lip grows over the top 28% of rows and drives the curl-over.
					float lip = Draw.ramp(r, 0.72f, 1f);
					// hollow rising to the crest roller, plunging back at the lip
					float forward = -0.22f * h * (1 - r) * (1 - r)
							+ 0.5f * h * r * r * r * r;
					// At the top row, lip = 1, so the lip drops to 0.72·h while forward pushes it
					// 0.5·h ahead. This produces the overhang.
					float y = h * r - 0.28f * h * lip * lip;
					// The final vertex is the cast point plus the crest distance with its per-row
					// offsets, shifted sideways and raised.
					grid[i][j] = pos.add(fwd.scale(front + wobble + forward))
							.add(right.scale(w)).add(0, y, 0);
				}
			}
			// Three passes over the same grid: a dimmer backside shifted back and down, the
			// flat-colour water mass just behind, then the bright front face.
			sheet(d.alpha(Tex.WAVE), grid, cols, rows, fwd.scale(-0.35).add(0, -0.15, 0),
					time, 0.5f * a, 0xA8B8D8); // the airy backside
			body(d.alpha(Tex.BEAM_CORE), grid, cols, rows, fwd.scale(-0.08), 0.75f * a);  // water mass
			sheet(d.alpha(Tex.WAVE), grid, cols, rows, Vec3.ZERO, time, 0.95f * a, 0xFFFFFF);

			// spray rising from the crest
			Paint.stream(time, 0.3f, 14, life - 4, (i, f, age) -> {
				// The clamp keeps the column within 0..cols whatever rand returns.
				int col = Mth.clamp((int) (rand(i, 2) * cols), 0, cols);
				Vec3 lipAt = grid[col][rows];
				Vec3 p = lipAt.add(fwd.scale(0.3 + f * 0.8)).add(0, f * 0.6, 0);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.7f * f, rand(i, 3) * 6f,
						(int) (f * 15), 0xE8F4FF, 0.45f * (1 - f) * a
								* edge((float) col / cols));
			});
			// foam ribbon riding the lip
			Vec3[] crest = new Vec3[cols + 1];
			// Per-point arrays for the ribbon: position, width, colour and scrolling texture
			// coordinate.
			float[] w = new float[cols + 1], along = new float[cols + 1];
			int[] col = new int[cols + 1];
			for (int i = 0; i <= cols; i++) {
				crest[i] = grid[i][rows];
				w[i] = 0.35f;
				col[i] = Draw.argb(0.8f * a * edge((float) i / cols), FOAM);
				along[i] = i * 0.25f - time * 0.1f;
			}
			d.add(Tex.WIND).ribbon(crest, cols + 1, w, col, along, true);

			// -- droplets falling from the lip and splashes at the foot of the wave
			Paint.stream(time, 0.15f, 12, life - 4, (i, f, age) -> {
				// The base uses the crest distance at the particle's birth, time - age. Each
				// droplet therefore falls from where the lip was when it left, not where it is
				// now.
				float s1 = rand(i, 1);
				Vec3 base = pos.add(fwd.scale(1f + (time - age) * 0.6f))
						.add(right.scale(-half + 2 * half * s1));
				Vec3 p = base.add(fwd.scale(0.4 + f * 1.3))
						.add(0, height * (0.9 + f * 0.6) - f * f * 1.5, 0);
				d.alpha(Tex.DROPLET).sprite(p, 0.09f, 0,
						Draw.argb(a * (1 - f) * edge(s1), 0xFFFFFF));
			});
			// Six splashes sit in equal slots along the foot, just ahead of the crest, each on its
			// own flip-book phase.
			for (int k = 0; k < 6; k++) {
				float s = (k + 0.5f) / 6;
				Vec3 foot = pos.add(fwd.scale(front + 0.2))
						.add(right.scale(-half + 2 * half * s));
				Paint.sprite(d, Tex.SPLASH, false, foot.add(0, 0.62, 0), 0.9f, 0,
						Paint.frame(Tex.SPLASH, time * 1.3f + k * 2.3f, 20, true), 0xFFFFFF,
						0.75f * a * edge(s));
			}
		}

		/** One textured layer of the wave sheet, faded at the side edges. */
		private static void sheet(Mesh w, Vec3[][] grid, int cols, int rows, Vec3 shift,
				float time, float alpha, int rgb) {
			// Emits one quad per grid cell in vertex order a, b, c, e. u repeats the texture 2.5
			// times across the width and scrolls slowly with time.
			for (int i = 0; i < cols; i++) {
				float e0 = edge((float) i / cols), e1 = edge((float) (i + 1) / cols);
				float u0 = (float) i / cols * 2.5f + time * 0.03f;
				float u1 = (float) (i + 1) / cols * 2.5f + time * 0.03f;
				for (int j = 0; j < rows; j++) {
					// v runs from 0.95 at the base to 0.13 at the top row.
					float v0 = 0.95f - 0.82f * j / rows, v1 = 0.95f - 0.82f * (j + 1) / rows;
					// Alpha is taken per column, so each quad fades with edge() at its own left
					// and right sides.
					int c0 = Draw.argb(alpha * e0, rgb), c1 = Draw.argb(alpha * e1, rgb);
					Vec3 a = grid[i][j].add(shift), b = grid[i + 1][j].add(shift),
							c = grid[i + 1][j + 1].add(shift), e = grid[i][j + 1].add(shift);
					w.vertex(a.x, a.y, a.z, u0, v0, c0);
					w.vertex(b.x, b.y, b.z, u1, v0, c1);
					w.vertex(c.x, c.y, c.z, u1, v1, c1);
					w.vertex(e.x, e.y, e.z, u0, v1, c0);
				}
			}
		}

		/** Water-mass interior: deep belly at the bottom rising to bright brim, faded sides. */
		private static void body(Mesh w, Vec3[][] grid, int cols, int rows, Vec3 shift,
				float alpha) {
			// With rows = 12 this is 10, so the mass stops two rows short of the curling lip.
			int top = (int) (rows * 0.85f); // mass stops below the foam crest
			for (int i = 0; i < cols; i++) {
				float e0 = edge((float) i / cols), e1 = edge((float) (i + 1) / cols);
				for (int j = 0; j < top; j++) {
					// Height fractions are relative to top, so the colour reaches BRIGHT at the
					// mass's brim and not at the lip.
					float h0 = (float) j / top, h1 = (float) (j + 1) / top;
					// Alpha halves from bottom to top while the colour lerps from DEEP to BRIGHT.
					int c00 = Draw.argb(alpha * e0 * (1 - 0.5f * h0), Draw.lerpRgb(DEEP, BRIGHT, h0));
					int c10 = Draw.argb(alpha * e1 * (1 - 0.5f * h0), Draw.lerpRgb(DEEP, BRIGHT, h0));
					int c11 = Draw.argb(alpha * e1 * (1 - 0.5f * h1), Draw.lerpRgb(DEEP, BRIGHT, h1));
					int c01 = Draw.argb(alpha * e0 * (1 - 0.5f * h1), Draw.lerpRgb(DEEP, BRIGHT, h1));
					Vec3 a = grid[i][j].add(shift), b = grid[i + 1][j].add(shift),
							c = grid[i + 1][j + 1].add(shift), e = grid[i][j + 1].add(shift);
					// u is pinned to the narrow FLAT strip so the texture adds little pattern.
					w.vertex(a.x, a.y, a.z, FLAT[0], 1, c00);
					w.vertex(b.x, b.y, b.z, FLAT[2], 1, c10);
					w.vertex(c.x, c.y, c.z, FLAT[2], 0, c11);
					w.vertex(e.x, e.y, e.z, FLAT[0], 0, c01);
				}
			}
		}

		/**
		 * 0 at both ends, rising to 1 by 0.12 and falling back after 0.88 of the width.
		 */
		private static float edge(float s) {
			return Draw.ramp(s, 0f, 0.12f) * (1 - Draw.ramp(s, 0.88f, 1f));
		}
	}

	// ===================== Dragon Dive trail ==========================================

	static final class DiveTrail extends Follow {
		/**
		 * Stays -1 until a dive is detected, then holds the age of onset.
		 */
		private int diveAt = -1;
		private final Afterimages ghosts = new Afterimages(10);

		DiveTrail(Vfx.CueS2C c) { super(c, 16); }

		@Override protected void update() {
			// Runs first, because the checks below read path and ended.
			super.update();
			Entity e = entity();
			if (e != null && !ended) ghosts.record(e);
			// Checked until the onset is found, which needs at least two path points.
			if (diveAt < 0 && !ended && path.size() >= 2) {
				// Dive onset: recorded head at least 0.3 lower than the one after it.
				Vec3 a = path.get(0), b = path.get(1);
				// The newest point must sit more than 0.3 below the one before it, after moving
				// more than 0.8. Example: a drop of 0.5 with 0.7 horizontal covers about 0.86,
				// which counts as a dive.
				if (a.y < b.y - 0.3 && a.distanceTo(b) > 0.8) {
					diveAt = age;
					LocalPlayer player = Minecraft.getInstance().player;
					// The screen cues play only when the local player is the one diving.
					if (player != null && player.getId() == entityId) {
						Screen.lines(0xFFFFFF).strength(0.5f).time(1, 8, 4).play();
						Screen.fov(6f).time(2, 8, 6).play();
					}
				}
			}
		}

		@Override protected void render(Draw d) {
			Entity e = entity();
			float a = alive(d);
			float time = time(d);
			Vec3[] pts = trail(d, 0);
			// A wide teal beam and a narrower foam wind streak share the same trail points.
			streak(d, pts, Tex.BEAM, 0.75f, TEAL, 0.75f * a);
			streak(d, pts, Tex.WIND, 0.5f, FOAM, 0.6f * a);
			// Takeoff wave and dust at the start point.
			if (time < 14f) {
				// The takeoff shockwave grows from 0.5 to 3.5 over 8 ticks as it fades. The dust
				// ring runs until tick 14.
				float k = Draw.ramp(time, 0f, 8f);
				if (k < 1f)
					Paint.shockwave(d, pos, 0.5f + 3f * Draw.easeOut(k), 0, TEAL, 0.7f * (1 - k));
				EpicA.dustRing(d, seed + 1, pos, time, 10, 2.6f, 12f, 0x9A8A70, 0.5f);
			}
			boolean inside = viewedFromInside(d, e);
			// Glow, afterimages and dive vortex on the body -- direction from the last two points.
			if (e != null && !ended && !inside) {
				Vec3 c = middle(e, d, pos);
				d.add(Tex.GLOW).sprite(c, 1.4f, 0, Draw.argb(0.45f * a, TEAL));
				ghosts.draw(d, e, 3, 2, TEAL, 0.4f * a);
				if (diveAt >= 0 && pts.length >= 2) {
					// Direction from the two newest trail points, falling back to straight down
					// when they coincide.
					Vec3 v = pts[0].subtract(pts[1]);
					Vec3 n = v.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : v.normalize();
					// The vortex fades in over the 2 ticks after the dive onset.
					float k = Draw.ramp(time, diveAt, diveAt + 2f) * a;
					d.add(Tex.STREAM).tube(c.add(n.scale(0.9)), n.scale(-1), 3.6f, 0.2f, 1.3f,
							16, 3, time * 0.2f, 2f, time * 0.1f, 1f,
							Draw.argb(0.55f * k, TEAL), Draw.argb(0, TEAL), 1.2f);
					d.alpha(Tex.WAVE).tube(c.add(n.scale(1.0)), n.scale(-1), 3f, 0.15f, 1f, 16, 3,
							-time * 0.15f, 2f, time * 0.1f, 1f,
							Draw.argb(0.35f * k, VortexCrash.WATER_LIGHT),
							Draw.argb(0, VortexCrash.WATER_LIGHT), -1f);
					EpicA.helix(d.add(Tex.STREAM), c.add(n.scale(0.8)), n.scale(-1), 3.2f, 0.5f, 1.1f,
							1.6f, time * 0.8f, 18, 0.12f, 0.05f, FOAM, 0.7f * k, time * 0.3f);
				}
			}
			Paint.stream(time, 0.5f, 10, life, (i, f, age) -> {
				// A particle of a given age sits at path index age·0.8, capped at the last point.
				// Example: age 5 gives index 4. With an empty path the index is -1, and the
				// particle is skipped.
				int idx = Math.min(path.size() - 1, (int) (age * 0.8f));
				if (idx < 0) return;
				Vec3 p = path.get(idx).add(signed(i, 1) * 0.5,
						signed(i, 2) * 0.5 - f * 0.4, signed(i, 3) * 0.5);
				d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(a * (1 - f), TEAL));
			});
		}
	}

	// ===================== Dive Impact ================================================

	static final class DiveImpact extends Effect {
		/**
		 * The ground patch and debris are built on the first render and reused by later frames.
		 */
		private Ground.@Nullable Patch ground;
		private @Nullable Debris debris;

		DiveImpact(Vfx.CueS2C c) {
			super(c);
			// The impact shake and burst happen once, when the effect is created.
			Shake.add(pos, 1.4f, 12);
			EpicA.blow(pos, 2, 0xC8FFF4, EpicA.DOWN);
		}

		/**
		 * Freezes bodies within size once, on tick 1.
		 */
		@Override protected void update() {
			// Freeze bodies caught in the impact.
			if (age == 1) EpicA.freezeNear(level, pos, size, 3, -1);
		}

		@Override protected void render(Draw d) {
			float t = time(d);
			// Crack and debris fade over the last 12 ticks.
			float fade = 1 - Draw.ramp(t, life - 12f, life);
			// rand(0, 1) is the same every frame, so the crack keeps a fixed seeded rotation.
			float spin = rand(0, 1) * 6f;
			if (ground == null) ground = Ground.sample(level, pos, size * 1.4f, 16);
			if (debris == null)
				debris = new Debris(level, pos, seed, 24, 0.3f, 0.55f, 0.22f);
			// Crack decal with a fading glow.
			ground.decal(d.alpha(Tex.CRACK), pos, 3.2f, spin, Tex.FULL, Draw.argb(0.95f * fade, 0xFFFFFF));
			// The crack glow cools from full to nothing over 16 ticks, independent of life.
			ground.decal(d.add(Tex.CRACK_GLOW), pos, 3.2f, spin, Tex.FULL,
					Draw.argb(0.8f * (1 - Draw.ramp(t, 0f, 16f)), TEAL));
			debris.draw(d, t, fade);
			// Flash, shockwave and splash crown.
			Paint.flash(d, pos.add(0, 0.4, 0), 1.6f, 0xC8FFF4, 1f - Draw.ramp(t, 0f, 5f));
			// The shockwave reaches 1.3·size over 9 ticks and is skipped once finished.
			float w = Draw.ramp(t, 0f, 9f);
			if (w < 1f)
				Paint.shockwave(d, pos, size * 1.3f * Draw.easeOut(w), 0, TEAL, 0.85f * (1 - w));
			float crown = Draw.ramp(t, 0f, 12f);
			if (crown < 1f) {
				// The splash crown widens from 0.8 to 4.2 over 12 ticks. Its height holds at 1.8
				// for the first 30% and then sinks to zero.
				float rr = 0.8f + 3.4f * Draw.easeOut(crown);
				float hh = 1.8f * (1 - Draw.ramp(crown, 0.3f, 1f));
				d.alpha(Tex.WAVE).tube(pos, Draw.UP, hh, rr, rr * 1.08f, 32, 2, t * 0.05f,
						4f, 0, 1f, Draw.argb(0.7f * (1 - crown), 0xFFFFFF),
						Draw.argb(0.15f * (1 - crown), VortexCrash.WATER_LIGHT), 0.3f);
				for (int k = 0; k < 10; k++) {
					// Ten splashes around the crown, 36° apart, with seeded jitter.
					float ang = k * 6.2831855f / 10 + rand(k, 3) * 0.4f;
					Vec3 p = pos.add(Mth.cos(ang) * rr * 0.9, 0.7, Mth.sin(ang) * rr * 0.9);
					Paint.sprite(d, Tex.SPLASH, false, p, 1f, 0,
							Paint.frame(Tex.SPLASH, t * 1.2f + k, 24, false), 0xFFFFFF,
							0.85f * (1 - Draw.ramp(t, 8f, 14f)));
				}
			}
			// Dust ring out to the radius.
			EpicA.dustRing(d, seed + 2, pos, t, 18, size * 1.3f, 18f, 0x9A8A70, 0.6f);
			// Droplets thrown up from the crater.
			Paint.burst(t, 18, 16f, 1f, seed + 4, (i, f, age) -> {
				Vec3 v = Draw.dir(seed + 4, i);
				// Spread is squashed sideways and upward speed is at least 0.15, so droplets rise
				// before gravity (0.025·age²) pulls them down. Example: the slowest one drops back
				// to the ground level at age 8.
				v = new Vec3(v.x * 0.18, Math.abs(v.y) * 0.35 + 0.15, v.z * 0.18);
				Vec3 p = pos.add(0, 0.4, 0).add(v.scale(age)).add(0, -0.025 * age * age, 0);
				if (p.y < pos.y) return; // fell below the ground -- drop it
				d.alpha(Tex.DROPLET).sprite(p, 0.09f, 0, Draw.argb(1 - f, 0xFFFFFF));
			});
		}
	}

	// ===================== Dragon's Fear ==============================================

	static final class DragonFear extends Effect {
		static final int EYE       = 0xFFC23A;
		static final int DREAD     = 0x0A0806; // silhouette/smoke colour
		static final int AURA_GOLD = 0xFFB040;
		static final int STREAK_GREY = 0xD0CCC4;
		private static final float ROAR = 6f; // tick the roar lands

		DragonFear(Vfx.CueS2C c) {
			super(c);
			// Build-up shake plus a vignette and gloom that run over the whole effect.
			Shake.add(pos, 0.4f, 8); // roar build shake
			// Vignette and gloom over the whole effect.
			Screen.vignette(0).at(pos, 40).strength(0.45f).time(6, 20, 16).play();
			Screen.gloom(0x07040C).at(pos, 40).strength(0.4f).time(6, 20, 20).play();
		}

		/**
		 * The pulls land on ticks 2 and 4. age == ROAR then matches tick 6.
		 */
		@Override protected void update() {
			// Two short FOV pulls before the roar.
			if (age == 2 || age == 4)
				Screen.fov(-3f).at(pos, 32).time(1, 0, 2).play();
			// The roar lands: shake, hit-stop and freeze nearby bodies.
			if (age == ROAR) {
				Shake.add(pos, 1.2f, 16);
				Shake.kick(pos, new Vec3(0, -1, 0), 2f, 8);
				// The caster gets its own hit-stop, while the area freeze leaves it out.
				HitStop.freeze(entityId, 2);
				// the caster is exempt from the freeze
				EpicA.freezeNear(level, pos, size, 2, entityId);
				Screen.lines(0x000000).at(pos, 40).strength(0.75f).time(0, 3, 6).play();
				Screen.fov(-4f).at(pos, 40).time(1, 0, 8).play();
				Screen.flash(EYE).at(pos, 32).strength(0.25f).time(0, 1, 3).play();
			}
		}

		@Override protected void render(Draw d) {
			Entity e = entity();
			float time = time(d);
			float t = time - ROAR; // post-roar age
			Vec3 at = feet(e, d, pos);
			// Default body size when the entity is not loaded.
			float h = e == null ? 1.8f : e.getBbHeight();
			float w = e == null ? 0.6f : e.getBbWidth();
			// Fades in over 4 ticks and out over the last 12.
			float a = Draw.window(time, 0f, 4f, life - 12f, life);
			boolean inside = viewedFromInside(d, e);

			// Ground flare: gold flames rising around the feet, only seen from outside.
			float flare = Draw.window(time, 0f, 6f, 16f, life - 8f);
			if (flare > 0.01f && !inside) {
				for (int i = 0; i < 9; i++) {
					// Nine flames ring the feet at half the body width plus 0.15, slowly rotating.
					float ang = i * 6.2831855f / 9 + rand(i, 1) + time * 0.03f;
					Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.15), -0.05,
							Mth.sin(ang) * (w * 0.5 + 0.15));
					int fr = Paint.frame(Tex.WISP, time + i * 2.7f, 24, true);
					// Flame height swells by up to 40% in a hump over the 8 ticks after the roar.
					float tall = h * (0.9f + 0.5f * rand(i, 2))
							* (1f + 0.4f * Draw.hump(Draw.ramp(t, 0f, 8f))); // swells after the roar
					// A darker, shorter, slightly wider flame at an offset frame sits under each
					// gold one.
					Paint.flame(d, Tex.WISP, false, base, 0.4f, tall * 0.9f, fr + 3,
							0x3A1A04, 0.4f * flare); // dark skirt
					Paint.flame(d, Tex.WISP, true, base, 0.36f, tall, fr,
							AURA_GOLD, 0.65f * flare);
				}
				d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.6f, 0, Draw.argb(0.4f * flare, AURA_GOLD));
			}

			// Dark dragon head looming behind the caster.
			silhouette(d, e, at, h, time, a);

			if (t < 0) return; // the rest starts at the roar

			// The roar: two shockwaves, dust and outward streaks.
			for (int k = 0; k < 2; k++) {
				// Two rings: the first expands over t 0–12, the second over 2–14. Each grows from
				// 1.5 to 1.5+size and uses its own colour and rotation.
				float wv = Draw.ramp(t, k * 2f, 12f + k * 2f);
				if (wv > 0f && wv < 1f)
					Paint.shockwave(d, at, 1.5f + size * Draw.easeOut(wv), k * 1.3f,
							k == 0 ? STREAK_GREY : AURA_GOLD, 0.75f * (1 - wv));
			}
			EpicA.dustRing(d, seed + 3, at, t, 24, size, 18f, 0x8A7A60, 0.6f);
			Paint.burst(t, 24, 10f, 1f, seed + 5, (i, f, age) -> {
				float ang1 = rand(i, 6) * 6.2831855f;
				Vec3 out = new Vec3(Mth.cos(ang1), 0, Mth.sin(ang1));
				// Streaks ride outward on random horizontal headings at random heights, fading
				// near the camera.
				Vec3 p = at.add(out.scale(1.5 + size * Draw.easeOut(f)))
						.add(0, 0.3 + 1.4 * rand(i, 7), 0);
				Paint.along(d, Tex.STREAK, false, p, out, 0.6f + 0.6f * (1 - f), 0.05f,
						STREAK_GREY, 0.7f * (1 - f) * EvolvedFxA.nearFade(d, p, 1f, 2.5f));
			});
		}

		/** Dark dragon head behind the caster, with glowing eyes. */
		private void silhouette(Draw d, @Nullable Entity e, Vec3 at, float h, float time, float a) {
			// rise and sink drive both the alpha and the vertical position of the head.
			float rise = Draw.easeOut(Draw.ramp(time, 0f, 8f));   // climbs 2 blocks while fading in
			float sink = Draw.easeIn(Draw.ramp(time, life - 16f, life));
			float sil = 0.75f * a * rise * (1 - sink);
			if (sil <= 0.01f) return;
			// Facing comes from the live view, else the cue direction, else +Z, always flattened.
			Vec3 look = e != null ? EvolvedFxA.horizontal(e.getViewVector(d.partialTick))
					: dir.lengthSqr() > 1e-6 ? EvolvedFxA.horizontal(dir) : new Vec3(0, 0, 1);
			// Pose: 2.4 behind the body, above its head.
			Vec3 head = at.subtract(look.scale(2.4))
					.add(0, h + 3.2 - 2f * (1 - rise) - 1.5 * sink, 0);
			// Camera right and up axes, so the smoke and eye offsets stay aligned to the screen.
			Vec3 right = new Vec3(d.right.x(), d.right.y(), d.right.z());
			Vec3 up = new Vec3(d.up.x(), d.up.y(), d.up.z());
			Vec3 toCam = d.cam.subtract(head).normalize();
			float s = 3.4f;
			// Five puffs spread across the head and pushed 0.6 to 0.2 away from the camera, so
			// they sit behind it.
			for (int i = 0; i < 5; i++) { // dark smoke bank behind the head
				Vec3 p = head.add(right.scale(signed(i, 11) * s * 0.5))
						.add(up.scale(-0.3 * s + signed(i, 12) * s * 0.3))
						.add(toCam.scale(-0.6 + 0.4 * i / 4.0));
				Paint.sprite(d, Tex.SMOKE, false, p, s * (0.7f + 0.3f * rand(i, 13)), time * 0.01f + i,
						6 + i, DREAD, 0.6f * sil);
			}
			d.alpha(Tex.DRAGON_HEAD_BACK).sprite(head, s, 0, Draw.argb(sil, DREAD));
			// Eyes open after the roar and close before the end.
			float open = Draw.easeOutBack(Draw.ramp(time, 6f, 8.5f)) *
					(1 - Draw.easeIn(Draw.ramp(time, life - 18f, life - 10f)));
			if (open <= 0.01f) return;
			float pulse = 1f + 0.05f * Mth.sin(time * 0.6f); // slow idle pulse
			// sgn = -1 then 1 places the two eyes 0.22·s to each side with mirrored tilt.
			for (int sgn = -1; sgn <= 1; sgn += 2) {
				Vec3 p = head.add(right.scale(sgn * s * 0.22))
						.add(up.scale(s * 0.05)).add(toCam.scale(0.05));
				// Mirrored tilt; both eyes pulse together.
				float ew = 0.62f * pulse, eh = 0.62f * open * pulse, rot = sgn * -0.28f;
				d.add(Tex.GLOW).sprite(p, 1.1f, 0, Draw.argb(0.35f * a * open, EYE));
				d.alpha(Tex.DRAGON_EYE_BODY).sprite(p.x, p.y, p.z, ew, eh, rot, Tex.FULL,
						Draw.argb(a, 0xFFFFFF));
				d.add(Tex.DRAGON_EYE).sprite(p.x, p.y, p.z, ew * 1.1f, eh * 1.1f, rot, Tex.FULL,
						Draw.argb(0.85f * a, EYE));
			}
		}
	}
}
