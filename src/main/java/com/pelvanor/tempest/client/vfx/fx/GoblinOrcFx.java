/*
 * Draws the client-side visuals for a group of skill cues, with one nested Effect subclass per
 * cue, each built from a Vfx.CueS2C. Every class splits its work the same way. update reacts to
 * the integer age with one-off or periodic feedback such as hit-stop, screen overlays, shake and
 * strikes. render redraws the whole look each frame from the interpolated time, the host entity
 * and any fields that update has set. Starved and ChaosEater share state this way: update refills
 * their prey id arrays and render draws jaws or serpents on those ids.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Bolt;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Effects for the goblin and orc skills.
 */
final class GoblinOrcFx {
	/**
	 * Class-level tints reused by the nested effects: SmokeVanish and ShadowSummon draw their
	 * swirls in SHADOW, and LifeDrain falls back to HUNGER when the cue carries no colour.
	 */
	static final int SHADOW = 0x6A4AB8;
	static final int STEEL = 0x9AB8E8;
	static final int HUNGER = 0xC0503A;
	static final int ROT = 0x8AB04A;

	private GoblinOrcFx() {}

	/** Smoke vanish: the host sinks into a dark pool and breaks up into drifting flakes. */
	static final class SmokeVanish extends Effect {
		static final int FLAKE = 0x0C0812;
		static final int FLAKE_EDGE = 0x3A2A5A;
		static final int POOL = 0x05030A;
		static final int GHOST = 0x2A1A4A;

		/**
		 * By this tick the dark column has fully climbed and the body starts to sink. update holds
		 * the vignette back until this age, and the flake burst is shifted so it starts one tick
		 * before it.
		 */
		private static final float SINK = 5f;
		/**
		 * Vignette handle kept across ticks so it is created once, renewed while the host stays
		 * invisible and released when it shows again; it stays null until the first invisible tick
		 * after SINK.
		 */
		private Screen.@Nullable Pulse hidden;

		SmokeVanish(Vfx.CueS2C c) { super(c); }

		/**
		 * Only the client whose player is the host gets a tail of 210 ticks; every other client
		 * gets none. On that client, update decides the end, finishing once the player is visible
		 * again and age has reached life.
		 */
		@Override
		protected int tail() { return mine() ? 210 : 0; }

		/**
		 * True when the cue names an entity (an id of zero or more) and that entity is this
		 * client's own player.
		 */
		private boolean mine() {
			LocalPlayer player = Minecraft.getInstance().player;
			return entityId >= 0 && player != null && player.getId() == entityId;
		}

		@Override
		protected void update() {
			// Other clients and the first SINK ticks skip all of this, so the vignette can start
			// only once the body has sunk into the pool.
			if (!mine() || age < SINK) return;
			// The vanished player keeps a dark vignette for as long as they stay invisible
			LocalPlayer player = Minecraft.getInstance().player;
			boolean still = player != null && player.isInvisible();
			// The vignette is created on the first invisible tick only; the next line then renews
			// it with keep(4) on every tick the player stays invisible, including this one.
			if (hidden == null && still) hidden = Screen.vignette(POOL).strength(0.4f).time(6, 4, 10).play();
			if (hidden != null && still) hidden.keep(4);
			// Visibility is checked only after age 7. Once the player is visible, the vignette is
			// released on every such tick, and the effect finishes only when age has also reached
			// life.
			if (age > 7 && !still) {
				if (hidden != null) hidden.release();
				if (age >= life) finished = true;
			}
		}

		@Override
		protected void render(Draw d) {
			float time = time(d);
			// Nothing is drawn once time passes life by more than two ticks, even while the host's
			// own client keeps the effect alive through its tail.
			if (time > life + 2f) return;
			Entity e = entity();
			// Without a loaded entity the effect uses the cue position and a default body 0.6 wide
			// and 1.2 high, so the pool and flakes still show.
			Vec3 at = e == null ? pos : feet(e, d, pos);
			float h = e == null ? 1.2f : e.getBbHeight();
			float w = e == null ? 0.6f : e.getBbWidth();
			// Seen from inside the host, the column and the ghost are skipped and the flakes fade
			// near the camera.
			boolean inside = viewedFromInside(d, e);
			// The pool grows over ticks 0 to 3 and closes over ticks 6 to 10; the product of the
			// opening ramp and the inverted closing ramp gives its size and alpha.
			float pool = Draw.easeOut(Draw.ramp(time, 0, 3)) * (1f - Draw.easeIn(Draw.ramp(time, 6, 10)));
			d.dark(Tex.VOID_DISC).ground(at.add(0, 0.04, 0), (w + 0.9f) * pool, 0, Draw.argb(0.9f * pool, POOL));
			d.add(Tex.VOID_SWIRL).ground(at.add(0, 0.05, 0), (w + 1.1f) * pool, time * 0.15f, Draw.argb(0.3f * pool, SHADOW));
			// A dark column climbing the body before it sinks
			float climb = Draw.easeIn(Draw.ramp(time, 0, SINK)) * (1f - Draw.ramp(time, SINK, 7));
			// climb rises until SINK and falls to zero by tick 7, so the glow moves its centre up
			// to half the body height and then vanishes; the 0.01 cut skips draws that would be
			// nearly invisible.
			if (climb > 0.01f && !inside)
				d.alpha(Tex.GLOW).sprite(at.add(0, h * 0.5 * climb, 0), h * 0.6f * climb, 0, Draw.argb(0.55f * climb, POOL));
			// The ghost of the body sinking into the pool
			float sink = Draw.ramp(time, 4, 9);
			// The ghost is drawn only while sink is strictly between 0 and 1, between ticks 4 and
			// 9. Over that span it slides down by the full body height as it fades.
			if (e != null && sink > 0f && sink < 1f && !inside) {
				// Living hosts use their body yaw so the ghost lines up with the rendered body;
				// other entities use their plain yaw.
				float yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
				Afterimages.ghost(d, e, at.subtract(0, h * Draw.easeIn(sink), 0), yaw, GHOST, 0.5f * (1f - sink));
			}
			// Sixteen flakes, released from one tick before SINK. Each flake's angle and offsets
			// come from rand and signed keyed by its index, so a flake keeps the same path on
			// every frame.
			Paint.burst(time - SINK + 1f, 16, 5f, 1f, seed, (i, f, age) -> {
				float ang = rand(i, 1) * Mth.TWO_PI;
				float r = w * 0.45f * (1f + f * 1.5f);
				Vec3 p = at.add(Mth.cos(ang) * r + signed(i, 2) * f * 0.5, 0.1 + h * 0.5 * rand(i, 3) + f * 1.1, Mth.sin(ang) * r + signed(i, 4) * f * 0.5);
				// Each flake fades in over the first 8 percent of its life and then fades out
				// linearly with f; from inside the host, nearFade also dims flakes close to the
				// camera.
				float fa = (1f - f) * Draw.ramp(f, 0, 0.08f) * (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1f);
				EpicA.flutter(d, Tex.LEAF, false, p, 0.1f + 0.05f * rand(i, 5), age, i, FLAKE, 0.95f * fa);
				EpicA.flutter(d, Tex.LEAF, true, p, 0.11f + 0.05f * rand(i, 5), age, i, FLAKE_EDGE, 0.2f * fa);
			});
		}
	}

	/** Shadow summon: a wolf rises out of a dark pool, its eyes opening first, and howls once it stands. */
	static final class ShadowSummon extends Effect {
		static final int TENDRIL_VIOLET = 0x3A2A5A;
		static final int POOL = 0x05030A;
		static final int EYES = 0xD8C8FF;

		private static final float RISE = 4f;
		/**
		 * Equals the age of 20 at which update widens the view and shakes; render starts the howl
		 * ring and the late smoke from this value.
		 */
		private static final float HOWL = 20f;

		ShadowSummon(Vfx.CueS2C c) { super(c); }

		/**
		 * True once the summoned wolf is dead or dying. update then plays no more cues, and render
		 * keeps only the pool, tendrils, helix and smoke.
		 */
		private boolean sinking() {
			return entity() instanceof LivingEntity e && e.isDeadOrDying();
		}

		@Override
		protected void update() {
			if (sinking()) return;
			// Age 6 falls inside the first ring's spread from tick 4 to 12; the one-tick freeze,
			// upward kick and burst mark the rise.
			if (age == 6) {
				HitStop.freeze(entityId, 1);
				Shake.kick(pos, new Vec3(0, 1, 0), 1.2f, 5);
				Screen.burst(EYES).at(pos, 16f).strength(0.3f).time(0, 1, 0).play();
			}
			// Age 20 equals HOWL, the tick at which render starts the howl ring.
			if (age == 20) {
				Screen.fov(3f).at(pos, 16f).time(1, 2, 5).play();
				Shake.add(pos, 0.6f, 8);
			}
		}

		@Override
		protected void render(Draw d) {
			float time = time(d);
			Entity wolf = entity();
			// feet takes the cue position as a fallback, and w and h fall back to 1 by 1.2 when
			// the wolf is not loaded.
			Vec3 at = feet(wolf, d, pos);
			boolean sinking = sinking();
			float h = wolf == null ? 1.2f : wolf.getBbHeight();
			float w = wolf == null ? 1f : wolf.getBbWidth();
			// The pool opens under the wolf and shrinks as the effect ends
			float open = Draw.easeOut(Draw.ramp(time, 0, 4));
			// a falls from 1 to 0 over the last ten ticks. It fades the pool and tendrils and also
			// scales the pool radius, which keeps 60 percent of its size at a = 0.
			float a = 1f - Draw.ramp(time, life - 10, life);
			// Example: for a wolf 1 wide, fully opened with a = 1, the radius is 0.5 + 1.3 = 1.8
			// blocks; at the last tick it is 1.8 × 0.6 = 1.08.
			float pr = (w * 0.5f + 1.3f) * open * (0.6f + 0.4f * a);
			d.dark(Tex.VOID_DISC).ground(at.add(0, 0.04, 0), pr, 0, Draw.argb(0.9f * a, POOL));
			d.add(Tex.VOID_SWIRL).ground(at.add(0, 0.06, 0), pr * 1.15f, time * 0.12f, Draw.argb(0.5f * a, SHADOW));
			if (!sinking) {
				// Eyes open in the pool before the wolf rises
				float eyes = Draw.window(time, 1f, 2.5f, 5f, 7f);
				// The eye window opens from tick 1 and is gone by tick 7, before most of the rise.
				if (eyes > 0.01f) {
					// The two eyes sit 0.18 to either side along the horizontal perpendicular of
					// the cue direction. A near-zero direction falls back to the x axis, so
					// normalize never receives a zero vector.
					Vec3 side = dir.lengthSqr() > 1.0E-6 ? new Vec3(-dir.z, 0, dir.x).normalize() : new Vec3(1, 0, 0);
					for (int s = -1; s <= 1; s += 2) {
						Vec3 p = at.add(side.scale(s * 0.18)).add(0, 0.12, 0);
						d.add(Tex.GLOW).sprite(p, 0.12f, 0, Draw.argb(0.7f * eyes, EYES));
						d.top(Tex.GLOW_CORE).sprite(p, 0.05f * eyes, 0, Draw.argb(eyes, 0xFFFFFF));
					}
				}
				// The first ring spreads out from the pool edge between ticks 4 and 12 and is
				// skipped outside that span.
				float ring = Draw.ramp(time, 4, 12);
				if (ring > 0f && ring < 1f) Paint.shockwave(d, at, pr + 2.2f * Draw.easeOut(ring), 0, TENDRIL_VIOLET, 0.8f * (1f - ring));
				// The howl ring
				float howl = Draw.ramp(time, HOWL, HOWL + 8);
				// The howl ring runs from HOWL to HOWL + 8 and grows from 1 to 6.5 blocks across.
				if (howl > 0f && howl < 1f) Paint.shockwave(d, at, 1f + 5.5f * Draw.easeOut(howl), 0, 0xB8A8FF, 0.7f * (1f - howl));
			}

			// Smoke tendrils rising off the body
			for (int k = 0; k < 7; k++) {
				// Each of the seven tendrils loops its lift about every 14.3 ticks (1 / 0.07),
				// staggered by a seventh of a cycle so they never rise together; hump fades each
				// one at both ends of its loop.
				float lift = (time * 0.07f + k / 7f) % 1f;
				Vec3 base = at.add(signed(k, 1) * w * 0.45, h * (0.2 + 0.6 * rand(k, 2)), signed(k, 3) * w * 0.45);
				Vec3 top = base.add(signed(k, 4) * 0.4, 0.9 + lift * 1.3, signed(k, 5) * 0.4);
				float ta = 0.8f * a * Draw.hump(lift) * Draw.ramp(time, 3, 6);
				Paint.strand(d, Tex.TENDRIL, false, base, base.lerp(top, 0.5).add(signed(k, 6) * 0.5, 0, 0), top, 10, 0.2f, 0x0C0912, ta, time * 0.2f, 0.4f, 0.3f);
				Paint.strand(d, Tex.STREAM, true, base, base.lerp(top, 0.5).add(signed(k, 6) * 0.5, 0, 0), top, 10, 0.07f, TENDRIL_VIOLET, 0.6f * ta, time * 0.3f, 0.4f, 0.3f);
			}
			// Smoke spiralling up around the wolf
			EpicA.helix(d.alpha(Tex.TENDRIL), at.add(0, 0.02, 0), Draw.UP, h * 1.1f, w * 0.75f, w * 0.55f, 1.4f, time * 0.4f, 18, 0.2f, 0.1f, 0x0C0912, 0.7f * a * Draw.window(time, 3, 5, 10, 16), time * 0.3f);
			// Late smoke flakes sit on a ring at 80 percent of the pool radius. Each flake's angle
			// is fixed by its index, f lifts it by 0.6 over its life, and hump fades it in and
			// out.
			Paint.stream(time, 1.5f, HOWL - 4, life - 8, (i, f, age) -> {
				float ang = rand(i, 7) * Mth.TWO_PI;
				Vec3 p = at.add(Mth.cos(ang) * pr * 0.8, 0.15 + f * 0.6, Mth.sin(ang) * pr * 0.8);
				EpicA.flutter(d, Tex.LEAF, false, p, 0.1f, age, i, 0x0C0912, 0.7f * Draw.hump(f) * a);
			});
		}
	}

	/** Body aura. The cue seed picks the style and its core and rim colours. */
	static final class Aura extends Effect {
		/**
		 * core and rim are fixed at construction from the seed, and every style method reads them.
		 */
		private final int core;
		private final int rim;

		Aura(Vfx.CueS2C c) {
			super(c);
			// Seed 3 and any seed not listed take the default pair. Style 6 also keeps its pair,
			// but its stone skin uses only rim, for the dust.
			switch (c.seed()) {
				case 0 -> { core = 0xFF3A20; rim = 0x9A0A10; }
				case 1 -> { core = 0xFFC040; rim = 0xE07A20; }
				case 2 -> { core = 0xF0B070; rim = 0xA0602A; }
				case 4 -> { core = 0x7AE0FF; rim = 0x2A7AC8; }
				case 5 -> { core = 0x9AE8FF; rim = 0x2A7AD8; }
				case 6 -> { core = 0xD8C8A8; rim = 0x6A5A48; }
				case 7 -> { core = 0x7A5AD8; rim = 0x120A1E; }
				case 8 -> { core = 0xE8F8FF; rim = 0x7FD8FF; }
				case 9 -> { core = 0xC8FFF4; rim = 0x6AD8E8; }
				default -> { core = 0xFF9A40; rim = 0xE0402A; }
			}
		}

		@Override
		protected boolean fadesOnEnd() { return true; }

		@Override
		protected void update() {
			// A dead or missing host ends the aura
			Entity e = entity();
			// This is checked only after age 2, so during the first ticks a missing entity does
			// not end the aura.
			if (age > 2 && (e == null || !e.isAlive())) finished = true;
			// A finished aura takes the stone tint with it
			boolean hostGone = finished && stoneSkin == 1;
			// This clears the tint on the tick the aura finishes while the tint is still on;
			// render takes the tint off by its own path once endedAt is set.
			if (hostGone) BodyTints.clear(entityId);
			// style is read once per tick for the ignition, vignette and stone branches below.
			int style = cue.seed();
			// mine gates the style 0 vignette, which is replayed at ages 1, 21, 41 and so on while
			// age is below life − 20, each play holding 20 ticks. With life 100 the last play is
			// at age 61, and because 61 + 20 ≥ 80 that play carries a 12-tick fade-out; only the
			// play at age 1 fades in, over 4 ticks.
			boolean mine = isViewer();
			// Only the three flame styles ignite. Age 5 equals IGNITE, the offset that ignition()
			// subtracts from time, so this feedback lands on the first tick of the drawn burst.
			if (age == 5 && (style == 0 || style == 1 || style == 2)) { // the ignition
				HitStop.freeze(entityId, 1);
				Shake.kick(pos, EpicA.DOWN, 1.7f, 6);
				Shake.add(pos, 0.9f, 10);
				Screen.burst(Draw.whiter(core, 0.5f)).at(pos, 24f).strength(0.42f).time(0, 1, 0).play();
				Screen.fov(-3f).at(pos, 24f).time(0, 0, 5).play();
				EpicA.linger(pos, 1.6f, 4f, seed).aftershock(core, 0.6f).smoke(0x8A7A60, 4, 0.28f)
					.motes(Tex.SPARK, true, core, 6, 0.07f, 0.05f, 0.8f).play();
				if (style == 1) Screen.lines(0xFFFFFF).at(pos, 24f).strength(0.7f).time(0, 3, 5).play();
				if (style == 0) Screen.lines(0x000000).at(pos, 24f).strength(0.6f).time(0, 3, 5).play();
			}
			// The host of style 0 sees a red vignette, renewed every second while the aura lasts
			if (style == 0 && mine && endedAt < 0 && !finished && age % 20 == 1 && age < life - 20)
				Screen.vignette(0x8A0A10).strength(0.2f).time(age == 1 ? 4 : 0, 20, age + 20 >= life - 20 ? 12 : 0).play();
			// Style 6 needs a living host. Age 9 marks the last of the rocks landing, since
			// stone() lands every rock between ticks 6.5 and 9.
			if (style == 6 && e instanceof LivingEntity le) {
				if (age == 9) {
					HitStop.freeze(entityId, 1);
					Shake.kick(pos, EpicA.DOWN, 1.0f, 6);
					if (mine) Screen.flash(STONE_SKIN).strength(0.3f).time(0, 0, 3).play();
					Screen.burst(0xD8C8A8).at(pos, 16f).strength(0.3f).time(0, 1, 0).play();
				}
				// hurtTime is set high by a new hit and counts down otherwise, so a rise above the
				// last value seen marks a fresh hit. seenHurt is kept apart from stoneHurt, which
				// render tracks for the chip burst.
				if (le.hurtTime > seenHurt && age > 9) HitStop.freeze(entityId, 1); // a fresh hit on the stone skin
				seenHurt = le.hurtTime;
			}
		}

		/**
		 * The same test as SmokeVanish.mine without the id sign check: true when this client's
		 * player is the host.
		 */
		private boolean isViewer() {
			net.minecraft.client.player.LocalPlayer me = net.minecraft.client.Minecraft.getInstance().player;
			return me != null && me.getId() == entityId;
		}

		@Override
		protected void render(Draw d) {
			Entity e = entity();
			if (e == null) return;
			float time = time(d);
			// ignite falls from 1 at time 0 to 0 at tick 18, both brightening and lengthening the
			// flames while the aura lights.
			float ignite = 1f - Draw.ramp(time, 0, 18); // bright as it lights, settling to a steady burn
			// Example for a frame mid-aura: ignite 0 leaves 0.4, the window is fully open, and the
			// pulse on the next line keeps the result between 0.34 and 0.4 before ending(d)
			// applies.
			float strength = (0.4f + 0.6f * ignite) * Draw.window(time, 0, 2, life - 20f, life);
			strength *= (0.85f + 0.15f * Mth.sin(time * 0.3f)) * ending(d);
			Vec3 at = feet(e, d, pos);
			float w = e.getBbWidth(), h = e.getBbHeight();
			// The stone style is handled before the inside-view check, because stone() culls near
			// the camera on its own.
			if (cue.seed() == 6) { stone(d, e, at, w, h, time, strength); return; }
			// Seen from inside the host: only a ground glow and embers
			if (viewedFromInside(d, e)) { d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.2f, 0, Draw.argb(0.3f * strength, core)); embers(d, at, w, h, time, strength * 0.6f); return; }
			// Styles 7, 8 and 9 return before the ignition and the flame ring, so the age-5 burst
			// drawn below never applies to them.
			if (cue.seed() == 7) { shadow(d, at, w, h, time, strength); return; }
			if (cue.seed() == 8) { thunder(d, at, w, h, time, strength); return; }
			if (cue.seed() == 9) { shimmer(d, at, w, h, time); return; }
			int style = cue.seed();
			// Style 2 gets the ignition and then only titan's smoke and rocks, with no flame ring.
			if (style == 0 || style == 1 || style == 2) ignition(d, at, w, h, time);
			if (style == 2) { titan(d, at, w, h, time, strength); return; }
			// Flames ringing the host; style 0 has fewer of them
			int n = style == 0 ? 8 : 10;
			// Every style that reaches this loop gets the flame ring: style 0 with 8 flames plus
			// the berserk extras, and style 1 and every seed without its own branch with 10.
			for (int i = 0; i < n; i++) {
				// The flames are spaced evenly and drift around the body at 0.04 radians per tick,
				// and rand(i, 1) gives each flame a fixed extra offset.
				float ang = i * Mth.TWO_PI / n + time * 0.04f + rand(i, 1);
				float r = w * 0.55f + 0.12f;
				Vec3 base = at.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
				// Example: a host 1.8 high with rand 0.5 gets a height of 1.8 × 0.975 ≈ 1.76 at a
				// steady burn, and 1.5 times that at time 0.
				float height = h * (0.75f + 0.45f * rand(i, 2)) * (1f + 0.5f * ignite);
				// Each flame's frame clock is offset by 3.7 ticks per index, and its three layers
				// use frame + 2, frame and frame + 5, so the dark back, rim and core layers show
				// different frames.
				int frame = Paint.frame(Tex.WISP, time + i * 3.7f, 22f, true);
				Paint.flame(d, Tex.WISP, false, base, 0.36f + 0.1f * ignite, height * 0.9f, frame + 2, Draw.lerpRgb(rim, 0x000000, 0.6f), 0.35f * strength);
				Paint.flame(d, Tex.WISP, true, base, 0.32f + 0.1f * ignite, height, frame, rim, 0.55f * strength);
				Paint.flame(d, Tex.WISP, true, base, 0.22f, height * 0.8f, frame + 5, core, 0.75f * strength);
			}
			// berserk draws after the flame ring and before the shared glow and embers.
			if (style == 0) berserk(d, e, at, w, h, time, strength);
			d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.75f, 0, Draw.argb(0.22f * strength, core));
			d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.1f, 0, Draw.argb(0.35f * strength, core));
			embers(d, at, w, h, time, strength);
		}

		/** The ignition burst a few ticks after the aura starts: shockwave, flash and a dust ring. */
		private void ignition(Draw d, Vec3 at, float w, float h, float time) {
			// Shifted by IGNITE so the burst starts on the tick update fires the ignition
			// feedback; nothing is drawn outside the 16 ticks that follow.
			time -= IGNITE;
			if (time < 0 || time >= 16) return;
			float k = Draw.ramp(time, 0, 10);
			// The shockwave grows from the body edge out a further 3.6 blocks over ten ticks;
			// style 0 leaves it out.
			if (k < 1f && cue.seed() != 0) Paint.shockwave(d, at, w * 0.5f + 0.4f + 3.6f * Draw.easeOut(k), 0, rim, 0.8f * (1f - k));
			Paint.flash(d, at.add(0, h * 0.55, 0), 1f, core, 1f - Draw.ramp(time, 0, 4));
			// Style 2 gets a dust ring in its own smoke tint, and the other styles a darker one.
			EpicA.dustRing(d, seed + 3, at, time, 12, 3.6f, 14f, cue.seed() == 2 ? 0x8A7A60 : 0x5A4A40, 0.5f);
		}

		/** Style 0: cracked ground, red smoke and burning eyes. */
		private void berserk(Draw d, Entity e, Vec3 at, float w, float h, float time, float strength) {
			// Example: at tick 6.5 the opening ramp is 0.5. Between ticks 30 and 70 the cracks
			// fade out entirely.
			float crack = Draw.easeOut(Draw.ramp(time, 5, 8)) * (1f - Draw.ramp(time, 30, 70));
			if (crack > 0) { // the floor giving way under it
				// The ground is sampled once, on the first frame the cracks show, and the patch is
				// reused for the rest of the aura.
				if (cracks == null) cracks = Ground.sample(level, pos, w + 2.5f, 12);
				float cr = (w + 1.8f) * (0.5f + 0.5f * crack);
				// Both crack layers share the rotation rand(0, 5) × 6, so the glow lies on the
				// drawn cracks; the glow fades earlier, over ticks 9 to 40.
				cracks.decal(d.alpha(Tex.CRACK), pos, cr, rand(0, 5) * 6f, Tex.FULL, Draw.argb(0.85f * crack, 0xFFFFFF));
				cracks.decal(d.add(Tex.CRACK_GLOW), pos, cr, rand(0, 5) * 6f, Tex.FULL, Draw.argb(0.7f * crack * (1f - Draw.ramp(time, 9, 40)), core));
			}
			Paint.stream(time, 0.6f, 20f, life, (i, f, age) -> {
				// Thick smoke at first, then only every other puff and thinner
				float born = time - age;
				// born is the time this puff was emitted. Puffs emitted before tick 25 are drawn
				// at full thickness; later ones drop to 35 percent, and only odd indices are
				// drawn, halving their number.
				float thick = born < 25f ? 1f : 0.35f;
				if (thick < 1f && i % 2 == 0) return;
				float ang = rand(i, 31) * Mth.TWO_PI;
				Vec3 p = at.add(Mth.cos(ang) * w * 0.4, h * (0.45 + 0.5 * rand(i, 32)) + f * 1.3, Mth.sin(ang) * w * 0.4);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.7f * f, i + age * 0.03f, (int) (f * 15), 0xA8382C, 0.5f * thick * Draw.hump(f) * strength);
			});
			// Burning eyes
			Vec3 eye = e.getEyePosition(d.partialTick);
			// eye and look follow the interpolated head, so the burning eyes track head turns
			// between ticks.
			Vec3 look = e.getViewVector(d.partialTick);
			Vec3 side = new Vec3(-look.z, 0, look.x);
			// When the host looks straight up or down, look has no horizontal part and the side
			// vector would be zero, so the x axis is used instead.
			side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
			Vec3 front = eye.add(look.scale(w * 0.45));
			// The eyes reach full brightness once strength is 2/3, so they stay bright through the
			// ignition and settle at 0.6 (0.4 × 1.5) during a steady burn.
			float burn = Math.min(1f, strength * 1.5f);
			for (int s = -1; s <= 1; s += 2) {
				Vec3 p = front.add(side.scale(s * w * 0.16));
				d.add(Tex.GLOW).sprite(p, 0.24f, 0, Draw.argb(0.8f * burn, 0xFF3A20));
				d.top(Tex.GLOW_CORE).sprite(p, 0.075f, 0, Draw.argb(0.95f * burn, 0xFFD0B0));
				d.add(Tex.STREAK).sprite(p.subtract(look.scale(0.12)).add(0, 0.02, 0), 0.18f, 0, Draw.argb(0.4f * burn, 0xFF3A20));
			}
		}

		/** Style 2: slow heavy smoke and rocks spiralling up around the host. */
		private void titan(Draw d, Vec3 at, float w, float h, float time, float strength) {
			// Each puff's angle advances 3.2 radians over its life as it rises 1.3 body heights,
			// which makes the smoke spiral.
			Paint.stream(time, 0.5f, 26f, life, (i, f, age) -> {
				float ang = rand(i, 41) * Mth.TWO_PI + f * 3.2f;
				float r = w * 0.55f + 0.3f + 0.4f * rand(i, 42);
				Vec3 p = at.add(Mth.cos(ang) * r, f * h * 1.3, Mth.sin(ang) * r);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.6f * f, age * 0.03f, (int) (f * 15), 0x8A7A60, 0.45f * Draw.hump(f) * strength);
			});
			for (int i = 0; i < 6; i++) {
				// Each of the six rocks loops from the feet to 1.2 body heights about every 83
				// ticks (1 / 0.012), staggered by a sixth, and hump fades it at both ends of the
				// loop.
				float f = (time * 0.012f + i / 6f) % 1f;
				float ang = i * Mth.TWO_PI / 6f + f * 4f;
				float r = w * 0.55f + 0.5f;
				Vec3 p = at.add(Mth.cos(ang) * r, f * h * 1.2, Mth.sin(ang) * r);
				Paint.sprite(d, Tex.ROCKS, false, p, 0.12f + 0.06f * rand(i, 43), time * 0.2f + i, GiantFx.bareRock(i), 0xFFFFFF, strength * Draw.hump(f));
			}
			d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.1f, 0, Draw.argb(0.3f * strength, core));
		}

		/** Style 7: a dark pool, low dark flames and rising smoke in the rim colour. */
		private void shadow(Draw d, Vec3 at, float w, float h, float time, float strength) {
			// The dark base is alpha-blended so it darkens the ground, and the core glow is added
			// on top at about a fifth of its alpha.
			d.alpha(Tex.GLOW).ground(at.add(0, 0.04, 0), w + 1.3f, 0, Draw.argb(0.55f * strength, rim));
			d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 0.8f, 0, Draw.argb(0.12f * strength, core));
			int n = 8;
			for (int i = 0; i < n; i++) {
				float ang = i * Mth.TWO_PI / n + time * 0.03f + rand(i, 1);
				float r = w * 0.45f + 0.08f;
				Vec3 base = at.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
				int frame = Paint.frame(Tex.WISP, time + i * 3.1f, 26f, true);
				Paint.flame(d, Tex.WISP, false, base, 0.3f, h * (0.55f + 0.35f * rand(i, 2)), frame, rim, 0.5f * strength);
			}
			Paint.stream(time, 1.1f, 22f, life, (i, f, age) -> {
				float ang = rand(i, 3) * Mth.TWO_PI;
				float r = w * 0.4f + 0.2f * rand(i, 4);
				// noise keyed by seed plus index gives each puff its own sideways sway as it ages.
				Vec3 p = at.add(Mth.cos(ang) * r + Draw.noise(seed + i, age * 0.08f) * 0.25, f * h * 1.3, Mth.sin(ang) * r);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.18f + 0.22f * f, i, (int) (f * 15), rim, 0.45f * Draw.hump(f) * strength);
			});
		}

		/** Style 8: short bolts jumping between points on the body. */
		private void thunder(Draw d, Vec3 at, float w, float h, float time, float strength) {
			float r = w * 0.55f;
			// tick is the whole frame tick; it re-rolls the flicker and the bolt's own shape once
			// per tick.
			int tick = Mth.floor(time);
			for (int k = 0; k < 5; k++) {
				// Each bolt runs its own clock and is re-rolled once per cycle
				float period = 3f + 2f * rand(k, 11);
				// Example: with period 4 and offset 0.3, time 10 gives phase 2.8, so cycle 2 and
				// local 0.8; at time 10.8 the bolt enters cycle 3 and takes new ends.
				float phase = time / period + rand(k, 12);
				int cycle = Mth.floor(phase);
				float local = phase - cycle;
				// s mixes the effect seed, the cycle and the bolt index, so each bolt gets fresh
				// ends in every cycle while staying fixed within one.
				long s = seed * 31 + cycle * 7 + k * 131;
				float a0 = Draw.rand(s, 1, 1) * Mth.TWO_PI;
				float span = (Draw.rand(s, 2, 1) - 0.5f) * 1.6f;
				float crawl = (Draw.rand(s, 6, 1) - 0.5f) * 0.9f * local;
				float y0 = h * (0.25f + 0.6f * Draw.rand(s, 3, 1));
				float y1 = y0 + (Draw.rand(s, 4, 1) - 0.5f) * h * 0.4f;
				Vec3 p0 = at.add(Mth.cos(a0 + crawl) * r, y0, Mth.sin(a0 + crawl) * r);
				Vec3 p1 = at.add(Mth.cos(a0 + span + crawl) * r, y1, Mth.sin(a0 + span + crawl) * r);
				// The flicker applies on any tick whose roll for this bolt is below 0.2, dropping
				// the bolt to 35 percent.
				float flick = Draw.rand(s, tick, 5) < 0.2f ? 0.35f : 1f; // occasional flicker
				// The bolt fades over the last 15 percent of its cycle before it jumps to new
				// ends; strike receives the alpha capped at 0.5.
				float alpha = 0.9f * strength * flick * (1f - Draw.ramp(local, 0.85f, 1f));
				if (alpha <= 0.01f) continue;
				Bolt.strike(d, s * 17, tick, p0, p1, 1f, 0.03f, rim, Math.min(0.5f, alpha), false);
			}
			d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.7f, 0, Draw.argb(0.08f * strength, rim));
		}

		/** Style 9: three tilted ribbons orbiting the body and sparkles drifting up. */
		private void shimmer(Draw d, Vec3 at, float w, float h, float time) {
			// shimmer uses its own fade and not the strength of the other styles, so it has no
			// ignition boost and no pulse.
			float a = Draw.window(time, 0, 12, life - 20, life) * ending(d);
			if (a <= 0.004f) return;
			Vec3 c = at.add(0, h * 0.55, 0);
			float r = w * 0.5f + 0.35f;
			for (int k = 0; k < 3; k++) {
				int n = 12;
				Vec3[] pts = new Vec3[n];
				float[] wd = new float[n], al = new float[n];
				int[] col = new int[n];
				// The three ribbons tilt by −0.5, 0 and 0.5, so around the body one slopes down,
				// one stays level and one slopes up.
				float tilt = (k - 1) * 0.5f;
				for (int i = 0; i < n; i++) {
					// q runs from 0 to 1 along a ribbon; each ribbon covers 2.4 radians of arc,
					// and all three turn at 0.07 radians per tick.
					float q = i / (float) (n - 1);
					float ang = k * Mth.TWO_PI / 3f + q * 2.4f + time * 0.07f;
					float y = h * (q - 0.5f) * 0.5f * tilt + 0.08f * Mth.sin(time * 0.1f + k + q * 3f);
					pts[i] = c.add(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
					// Width and colour both follow sin(qπ), so each ribbon tapers to 0.01 at both
					// ends and is widest and brightest in the middle.
					wd[i] = 0.14f * Mth.sin(q * Mth.PI) + 0.01f;
					// The texture coordinate shifts by 0.06 per tick, so the pattern runs along
					// the ribbon.
					al[i] = q * 2.0f - time * 0.06f;
					col[i] = Draw.argb(0.3f * a * Mth.sin(q * Mth.PI), rim);
				}
				d.add(Tex.WIND).ribbon(pts, n, wd, col, al, true);
			}
			d.add(Tex.GLOW).sprite(c, Math.max(w, h) * 0.6f, 0, Draw.argb(0.07f * a, rim));
			// Each sparkle starts on a sphere of 1.1 times the ribbon radius, in a direction fixed
			// by its index, and drifts up 0.3.
			Paint.stream(time, 2.5f, 14f, life, (i, f, age) -> {
				Vec3 p = c.add(Draw.dir(seed, i).scale(r * 1.1f)).add(0, 0.3f * f, 0);
				d.add(Tex.SPARKLE).sprite(p, 0.07f, i, Draw.argb(0.7f * a * Draw.hump(f), core));
			});
		}

		/** Style 6: rocks fly onto the body, a stone tint covers it, and hits knock chips off. */
		private void stone(Draw d, Entity e, Vec3 at, float w, float h, float time, float strength) {
			// The stone tint goes on once and comes off when the aura ends
			if (stoneSkin == 0) { stoneSkin = 1; BodyTints.set(e.getId(), STONE_SKIN, Math.max(1, life - age), STONE_TEXTURE, true); }
			// The tint goes on at state 0 with a duration of the remaining life, at least 1. It
			// comes off at state 1 once endedAt is set, and state 2 keeps either step from running
			// again.
			if (endedAt >= 0 && stoneSkin == 1) { stoneSkin = 2; BodyTints.clear(e.getId()); }
			boolean inside = viewedFromInside(d, e);
			float hw = w * 0.5f;
			float end = ending(d);
			// Twelve rocks, each with its own launch tick t0 between 0 and 3 and landing tick t1
			// between 6.5 and 9.
			for (int i = 0; i < 12; i++) {
				float t0 = 3 * rand(i, 1);          // when this rock starts flying
				float t1 = 6.5f + 2.5f * rand(i, 2); // when it lands on the body
				float fly = Draw.ramp(time, t0, t1);
				if (fly <= 0) continue;
				// After landing, each rock shrinks away; its melt runs from 11 + 5r to 18 + 6r,
				// with the same rand value in both bounds, which leaves the stone tint on its own.
				float melt = Draw.ramp(time, 11 + 5 * rand(i, 5), 18 + 6 * rand(i, 5));
				float r = (0.14f + 0.08f * rand(i, 6)) * (1f - Draw.easeIn(melt));
				if (r < 0.01f) continue;
				float ang = i * Mth.TWO_PI / 12f + 0.4f * rand(i, 3);
				float cs = Mth.cos(ang), sn = Mth.sin(ang);
				float y = h * (0.1f + 0.82f * rand(i, 4));
				Vec3 onto = at.add(cs * (hw + 0.04f), y, sn * (hw + 0.04f)); // where it lands on the body
				Vec3 from = at.add(cs * 1.5f, 0.15f + 0.3f * y, sn * 1.5f);  // where it starts
				// The rock eases in along a straight line from 1.5 blocks out, and hump adds up to
				// 0.4 of lift mid-flight, giving an arc.
				Vec3 p = from.lerp(onto, Draw.easeIn(fly)).add(0, 0.4f * Draw.hump(fly), 0);
				if (inside && p.distanceTo(d.cam) < 0.8) continue; // too close to the camera
				// The sprite's rotation follows time while the rock flies and freezes at its t1
				// value once it has landed.
				Paint.sprite(d, Tex.ROCKS, false, p, r, (fly < 1f ? time : t1) * 0.6f + i, STONE_ROCKS[i % STONE_ROCKS.length], 0xFFFFFF, 1f);
				float since = time - t1;
				if (since > 0 && since < 7) // two small chips bounce off on landing
					for (int j = 0; j < 2; j++) {
						float ca = ang + (j == 0 ? 0.9f : -0.9f);
						// Chips move out 0.07 per tick and rise by 0.05·s − 0.012·s². They peak
						// about 0.05 up near s = 2 and are about 0.24 below the landing point at s
						// = 7, when they vanish.
						Vec3 q = onto.add(Mth.cos(ca) * since * 0.07f, 0.05f * since - 0.012f * since * since, Mth.sin(ca) * since * 0.07f);
						Paint.sprite(d, Tex.ROCKS, false, q, 0.04f, since + j, STONE_ROCKS[(i + j + 3) % STONE_ROCKS.length], 0xFFFFFF, 1f - since / 7f);
					}
			}
			// A soft ring spreads over ticks 7 to 17 while the rocks land.
			float thud = Draw.ramp(time, 7, 17);
			if (thud > 0 && thud < 1)
				d.alpha(Tex.RING_SOFT).ground(at.add(0, 0.05, 0), hw + 0.3f + 1.4f * Draw.easeOut(thud), 0, Draw.argb(0.45f * (1f - thud), 0x6A5E50));
			// The cracks show from tick 6, fade over ticks 50 to 80, and also follow ending(d).
			float crack = Draw.ramp(time, 6, 9) * (1f - Draw.ramp(time, 50, 80)) * end;
			if (crack > 0)
				d.alpha(Tex.CRACK).ground(pos.add(0, 0.03, 0), w + 0.9f, rand(0, 4) * 6f, Draw.argb(0.7f * crack, 0xFFFFFF));
			// Dust at the feet
			Paint.stream(time, 4f, 16f, life, (i, f, age) -> {
				// signed places each puff within the half-width on either side of the feet.
				Vec3 p = at.add(signed(i, 5) * hw, 0.05 + f * 0.25, signed(i, 6) * hw);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.12f + 0.08f * f, i, (int) (f * 15), rim, 0.35f * Draw.hump(f) * strength);
			});
			// Chips falling off the skin
			Paint.stream(time, 6f, 14f, life, (i, f, age) -> {
				// Indices below 3 draw nothing, thinning the start of the stream.
				if (i < 3) return;
				float ga = rand(i, 7) * Mth.TWO_PI;
				float y0 = h * (0.2f + 0.7f * rand(i, 8));
				// A chip falls by 0.04·age² from its start height and stops at 0.04 above the
				// feet.
				Vec3 p = at.add(Mth.cos(ga) * (hw + 0.05f), Math.max(0.04f, y0 - 0.04f * age * age), Mth.sin(ga) * (hw + 0.05f));
				if (inside && p.distanceTo(d.cam) < 0.8) return;
				Paint.sprite(d, Tex.ROCKS, false, p, 0.035f, age * 0.3f, STONE_ROCKS[i % STONE_ROCKS.length], 0xFFFFFF, (1f - Draw.ramp(f, 0.75f, 1f)) * end);
			});
			// A fresh hit throws rocks out of the struck side
			if (e instanceof LivingEntity le) {
				// A fresh hit after tick 2 records its time and the yaw it came from, adding the
				// hurt direction to the body yaw and turning the sum from degrees into radians.
				if (le.hurtTime > stoneHurt && time > 2) { stoneHitAt = time; stoneHitYaw = (le.getHurtDir() + le.getYRot()) * Mth.DEG_TO_RAD; }
				stoneHurt = le.hurtTime;
			}
			// stoneHitAt starts at −100, so before the first hit this value is above 100 and
			// nothing is drawn; each burst lasts 10 ticks.
			float hit = time - stoneHitAt;
			if (hit >= 0 && hit < 10) {
				Vec3 side = new Vec3(Mth.cos(stoneHitYaw), 0, Mth.sin(stoneHitYaw));
				Vec3 c = at.add(0, h * 0.6, 0).add(side.scale(hw + 0.05f));
				// The burst seed adds the hit time, so each hit throws a different pattern.
				long hs = seed + (long) (stoneHitAt * 13);
				Paint.burst(hit, 14, 10f, 1f, hs, (i, f, age) -> {
					// Each rock leaves the struck side at 0.12 to 0.20 per tick, scattered by a
					// random direction scaled 0.08 and lifted by 0.07; the next line drops it by
					// 0.02·age².
					Vec3 v = side.scale(0.12 + 0.08 * Draw.rand(hs, i, 3)).add(Draw.dir(hs, i).scale(0.08)).add(0, 0.07, 0);
					Vec3 p = c.add(v.scale(age)).add(0, -0.02 * age * age, 0);
					if (inside && p.distanceTo(d.cam) < 0.8) return;
					Paint.sprite(d, Tex.ROCKS, false, p, 0.08f, age * 0.5f + i, STONE_ROCKS[i % STONE_ROCKS.length], 0xFFFFFF, 1f - Draw.ramp(f, 0.7f, 1f));
				});
				if (!inside) Paint.sprite(d, Tex.SMOKE, false, c, 0.4f + 0.03f * hit, 0, (int) (hit * 1.5f), 0x8A8274, 0.5f * (1f - hit / 10f));
			}
		}

		/** Sparks rising around the body, shared by the flame styles. */
		private void embers(Draw d, Vec3 at, float w, float h, float time, float strength) {
			// Sparks rise 1.5 body heights from a ring around the body, each swaying with its own
			// noise.
			Paint.stream(time, 0.8f, 18f, life, (i, f, age) -> {
				float ang = rand(i, 3) * Mth.TWO_PI;
				float r = w * 0.5f + 0.25f * rand(i, 4);
				Vec3 p = at.add(Mth.cos(ang) * r + Draw.noise(seed + i, age * 0.1f) * 0.2, f * h * 1.5, Mth.sin(ang) * r);
				d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(strength * Draw.hump(f), core));
			});
		}

		/** Body tint of the stone skin. */
		private static final int STONE_SKIN = 0x9A948A;
		/** Texture of the stone skin. */
		private static final Identifier STONE_TEXTURE = PelvanorTempest.id("textures/entity/stone_skin.png");
		/** Rock frames used for the stone pieces. */
		private static final int[] STONE_ROCKS = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};
		// Stone tint state: 0 = unset, 1 = on, 2 = off
		private int stoneSkin;
		// Last seen hurt time, to notice new hits on the stone skin
		private int stoneHurt;
		/**
		 * Crack patch for berserk, sampled on first use and kept for the life of the aura.
		 */
		private Ground.@Nullable Patch cracks;
		/**
		 * Time of the last hit on the stone skin; the starting value of −100 keeps the chip burst
		 * off until a hit is seen.
		 */
		private float stoneHitAt = -100;
		private float stoneHitYaw;
		/**
		 * Last hurtTime seen by update, used for the style 6 hit-stop.
		 */
		private int seenHurt;
		/**
		 * Equals the age at which update fires the ignition feedback.
		 */
		private static final float IGNITE = 5;

	}

	/** Iron wall: fourteen plates fly in and lock onto a sphere around the host, then fall away when it ends. */
	static final class IronWall extends Effect {
		static final int PLATE = 0x3A4048;
		static final int IRON = 0x8A929E;
		static final int GOLD = 0xD8C060;

		/**
		 * The number of plates, which also sizes SLOTS and maps sparks onto plates.
		 */
		private static final int PLATES = 14;
		/**
		 * All plates have arrived by tick 5; update fires its feedback at age 5, and the lock
		 * flash and sparks start at this tick.
		 */
		private static final float LOCK = 5;
		/**
		 * Four-number regions passed to disc: CELL for the plate texture and its gold rim, and
		 * FLAT for the backing.
		 */
		private static final float[] CELL = {0, 0, 0.25f, 0.25f};
		private static final float[] FLAT = {0.46f, 0, 0.54f, 1};

		// Plate directions, spread over the sphere on a golden-angle spiral
		private static final Vec3[] SLOTS = new Vec3[PLATES];

		static {
			// Slot i takes a height y and a radius sqrt(1 − y²) on the unit sphere, and turns by
			// 2.39996 radians from the previous plate.
			for (int i = 0; i < PLATES; i++) {
				// y runs from 0.95 − 1.55 × 0.5 / 14 ≈ 0.89 for the first plate down to about
				// −0.54 for the last, so the plates cover the top and sides and leave the bottom
				// open.
				float y = 0.95f - 1.55f * (i + 0.5f) / PLATES;
				float rr = Mth.sqrt(Math.max(0f, 1f - y * y));
				float ang = i * 2.39996f;
				SLOTS[i] = new Vec3(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
			}
		}

		IronWall(Vfx.CueS2C c) { super(c); }

		@Override
		protected boolean fadesOnEnd() { return true; }

		@Override
		protected void update() {
			// As in Aura, the host is checked only after age 2.
			if (age > 2) {
				Entity e = entity();
				if (e == null || !e.isAlive()) finished = true; // a dead host ends the wall
			}
			// Age 5 equals LOCK.
			if (age == 5) {
				HitStop.freeze(entityId, 1);
				Shake.kick(pos, EpicA.DOWN, 1.5f, 6);
				Shake.add(pos, 0.6f, 8);
				Screen.burst(0xFFF0C8).at(pos, 20f).strength(0.4f).time(0, 1, 0).play();
				Screen.flash(0xFFF4D8).at(pos, 16f).strength(0.2f).time(0, 0, 3).play();
				EpicA.linger(pos, 1.6f, 3.5f, seed).smoke(0x7A6E60, 5, 0.3f)
					.motes(Tex.SPARK, true, GOLD, 6, 0.06f, 0.03f, 0.8f).crackle().play();
			}
		}

		@Override
		protected void render(Draw d) {
			Entity e = entity();
			if (e == null) return;
			float time = time(d);
			// c is the body centre that the plates surround; the flare and the dust ring use the
			// feet instead.
			Vec3 c = middle(e, d, pos);
			Vec3 at = feet(e, d, pos);
			// Example: when the cue size is smaller, a host 1.8 high gives r = 1.8 × 0.62 ≈ 1.12.
			float r = Math.max(size, e.getBbHeight() * 0.62f);
			boolean inside = viewedFromInside(d, e);
			// end combines ending(d) with a fade over the last ten ticks, and the plates use its
			// inverse, drop, to fly off.
			float end = ending(d) * (1f - Draw.ramp(time, life - 10f, life));
			// A short golden flare around the host at the start
			float flare = Draw.window(time, 0, 2, 7, 19);
			// The flare opens over ticks 0 to 2 and closes over ticks 7 to 19, and is skipped from
			// inside the host.
			if (flare > 0.01f && !inside) {
				for (int i = 0; i < 6; i++) {
					float ang = i * Mth.TWO_PI / 6f + rand(i, 1);
					Vec3 base = at.add(Mth.cos(ang) * (e.getBbWidth() * 0.5 + 0.2), -0.05, Mth.sin(ang) * (e.getBbWidth() * 0.5 + 0.2));
					Paint.flame(d, Tex.WISP, true, base, 0.35f, e.getBbHeight() * 0.9f, Paint.frame(Tex.WISP, time + i * 3f, 22f, true), GOLD, 0.6f * flare);
				}
				d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), r + 0.8f, 0, Draw.argb(0.35f * flare, GOLD));
			}
			// lock reaches 1 at tick 5; until then the gold rims are drawn brighter.
			float lock = Draw.ramp(time, 0, 5);
			// The plates fade to a ghost after the lock
			float ghost = Mth.lerp(Draw.ramp(time, 7, 19), 1f, 0.3f);
			// drop stays 0 while the wall holds and rises to 1 as it ends.
			float drop = 1f - end;
			for (int i = 0; i < PLATES; i++) {
				// Each plate sets off at its own tick between 0 and 1.2 and arrives at tick 5;
				// easeIn makes it speed up as it comes in.
				float k = Draw.easeIn(Draw.ramp(time, rand(i, 2) * 1.2f, 5f));
				if (k <= 0) continue;
				Vec3 dir = SLOTS[i];
				// Example: a plate halfway in (k = 0.5) with drop 0 sits 1.3 outside the sphere;
				// at drop 1 it is 1.2 out and, by the next line, 1.5 lower.
				float dist = r + 2.6f * (1f - k) + 1.2f * drop;
				Vec3 p = c.add(dir.scale(dist)).add(0, -1.5 * drop * drop, 0);
				// A plate spins 4 radians while it flies in, holds still once locked, and turns 2
				// more as it falls away.
				float spin = rand(i, 3) * 6f + 4f * (1f - k) + drop * 2f;
				float half = r * 0.5f;
				// A plate reaches full alpha a third of the way through its flight.
				float fa = Math.min(1f, k * 3f) * end;
				if (fa <= 0.01f) continue;
				if (!inside) {
					d.alpha(Tex.BEAM_CORE).disc(p, dir, half * 0.98f, spin, FLAT, Draw.argb(0.9f * ghost * fa, PLATE));
					d.alpha(Tex.IRON_PLATE).disc(p.add(dir.scale(0.01)), dir, half, spin, CELL, Draw.argb(0.85f * ghost * fa, IRON));
				}
				// Gold rim: bright while the plates fly in, a slow glint once locked, faint from inside
				float glint = Draw.hump((time * 0.05f + rand(i, 4)) % 1f);
				// From inside the host only the rim is drawn, dimmed near the camera. From
				// outside, rims shine at 0.5 until the lock and then glint between 0.15 and 0.4 in
				// a 20-tick cycle offset per plate.
				float rim = inside ? 0.2f * fa * EvolvedFxA.nearFade(d, p, 1f, 2f)
					: (lock < 1f ? 0.5f : 0.15f + 0.25f * glint) * fa;
				d.add(Tex.IRON_PLATE).disc(p.add(dir.scale(0.02)), dir, half, spin, CELL, Draw.argb(rim, GOLD));
			}
			// The lock: a flash and sparks thrown out from the plates
			float since = time - LOCK;
			// The lock effects run for twelve ticks from LOCK.
			if (since >= 0 && since < 12) {
				if (!inside) {
					Paint.flash(d, c, 1.5f, 0xFFF0C8, 1f - Draw.ramp(since, 0, 4));
					EpicA.bloom(d, c, 0.5f, GOLD, 1f - Draw.ramp(since, 0, 3));
				}
				Paint.burst(since, 18, 8f, 0.5f, seed + 7, (i, f, age) -> {
					// Eighteen sparks over fourteen slots: slots 0 to 3 each throw two sparks and
					// the rest throw one.
					Vec3 dir = SLOTS[i % PLATES];
					// Each spark leaves along its slot's direction, bent by a random direction
					// scaled 0.6, at 0.25 per tick, and falls by 0.015·age².
					Vec3 v = dir.add(Draw.dir(seed + 7, i).scale(0.6)).normalize().scale(0.25);
					Vec3 p = c.add(dir.scale(r)).add(v.scale(age)).add(0, -0.015 * age * age, 0);
					Paint.along(d, Tex.STREAK, true, p, v, 0.18f, 0.035f, i % 2 == 0 ? 0xFFE8A0 : 0xFFFFFF, (1f - f) * (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1f));
				});
				// The dust ring starts 1.6 outside the plate sphere.
				EpicA.dustRing(d, seed + 9, at, since, 10, r + 1.6f, 12f, 0x7A6E60, 0.45f);
			}
		}
	}

	/** Starved: blighted ground around the host; up to six nearby creatures are marked and struck by rising jaws every half second. */
	static final class Starved extends Effect {
		static final int BLIGHT = 0x2A1A10;
		static final int MURK = 0xB89A3A;
		static final int EYES = 0xC8B030;
		static final int SPIKE_ROOT = 0x2A0804;
		static final int SPIKE_TIP = 0xC8102E;
		/**
		 * The most creatures bitten at once, equal to the prey array length; the marking loop
		 * stops at this count.
		 */
		private static final int MOUTHS = 6;

		// Ids of the creatures being bitten, -1 for an empty mouth
		private final int[] prey = {-1, -1, -1, -1, -1, -1};

		/**
		 * The vignette and the gloom start once, from the constructor, not from update.
		 */
		Starved(Vfx.CueS2C c) {
			super(c);
			Shake.add(pos, 0.4f, 10);
			// Both fade in over 10 ticks, hold for life − 24 ticks (at least 10) and fade out over
			// 20; with life 60 that spans 66 ticks.
			Screen.vignette(0x140806).at(pos, 32f).strength(0.25f).time(10, Math.max(10, life - 24), 20).play();
			Screen.gloom(0x120A06).at(pos, 32f).strength(0.25f).time(10, Math.max(10, life - 24), 20).play();
		}

		@Override
		protected int tail() { return 8; }

		@Override
		protected void update() {
			// The bites: every half second, each marked creature is struck
			if (age % 10 == 4 && age < life) {
				// Bites land at ages 4, 14, 24 and so on, three ticks after the prey is marked at
				// ages 1, 11, 21, and each bite uses that marking's ids.
				boolean any = false;
				// Every marked id is struck once per round; the burst and the kick play only if at
				// least one slot was filled.
				for (int id : prey) if (id >= 0) { EpicA.smite(id, 1); any = true; }
				if (any) {
					Screen.burst(0xF0C8A0).at(pos, 20f).strength(0.3f).time(0, 1, 0).play();
					Shake.kick(pos, EpicA.DOWN, 1.2f, 5);
				}
			}
			// On the last tick, the blight leaves a scorch decal and smoke that linger after the
			// effect.
			if (age == life) EpicA.linger(pos, size * 0.8f, 6f, seed).decal(Tex.SCORCH, BLIGHT, 0.55f, 8).smoke(0x6A5A44, 6, 0.3f).play();
			// Every half second, mark the living creatures within range of the host
			if (age % 10 == 1 && age < life && level != null) {
				// Range is measured from the host's current position when it is loaded, and from
				// the cue position otherwise.
				Entity e = entity();
				Vec3 c = e == null ? pos : e.position();
				// The list is cleared first, so creatures that left range or died are not bitten
				// after the next marking.
				java.util.Arrays.fill(prey, -1);
				int n = 0;
				// The box reaches size across and 3 up and down; the next check then keeps only
				// creatures within size of the centre by full 3D distance.
				net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
					c.x - size, c.y - 3, c.z - size, c.x + size, c.y + 3, c.z + size);
				for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, box)) {
					if (v.getId() == entityId || !v.isAlive()) continue;
					// Example: with size 4, a creature 3 across and 3 up (distance ≈ 4.24) is
					// inside the box but is skipped.
					if (v.position().distanceToSqr(c) > size * size) continue;
					prey[n++] = v.getId();
					// Stopping at MOUTHS keeps n inside the array.
					if (n == MOUTHS) break;
				}
				if (n > 0) Shake.add(c, 0.3f, 5);
			}
		}

		@Override
		protected void render(Draw d) {
			Entity e = entity();
			float time = time(d);
			Vec3 at = feet(e, d, pos);
			float r = size;
			// a opens over ticks 0 to 6 and closes from life − 14 to life + 8.
			float a = Draw.window(time, 0, 6, life - 14, life + 8);
			// wither spreads the scorch and the cracks outward over the first ten ticks.
			float wither = Draw.easeOut(Draw.ramp(time, 0, 10));
			// Scorched and cracked ground spreading out
			d.alpha(Tex.SCORCH).ground(at.add(0, 0.02, 0), r * 1.05f * wither, rand(0, 1) * 6, Draw.argb(0.6f * a, BLIGHT));
			d.alpha(Tex.CRACK).ground(at.add(0, 0.035, 0), r * 0.9f * wither, rand(0, 2) * 6, Draw.argb(0.8f * a, 0xFFFFFF));

			// Smoke rising off the blighted area
			Paint.stream(time, 0.5f, 22f, life - 10, (i, f, age) -> {
				float ang = rand(i, 3) * Mth.TWO_PI;
				// Taking the square root pushes puffs outward, so they cover the disc rather than
				// crowd its centre.
				float dist = r * wither * Mth.sqrt(rand(i, 4));
				Vec3 p = at.add(Mth.cos(ang) * dist, 0.1 + f * 0.9, Mth.sin(ang) * dist);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.5f * f, age * 0.02f, (int) (f * 15), 0x6A5A44, 0.35f * Draw.hump(f) * a);
			});
			// hunger needs the host's body; without it only the ground, the smoke and the jaws
			// show.
			if (e != null) hunger(d, e, at, time, a);

			// Every mouth is tried, and jaws returns at once for an empty slot.
			for (int k = 0; k < MOUTHS; k++) jaws(d, k, time, a);
		}

		/** Dark flames around the host and glowing eyes that flare after each bite. */
		private void hunger(Draw d, Entity e, Vec3 at, float time, float a) {
			float w = e.getBbWidth(), h = e.getBbHeight();
			boolean inside = viewedFromInside(d, e);
			// burn pulses between 0.6 and 1 times a.
			float burn = a * (0.8f + 0.2f * Mth.sin(time * 0.4f));
			for (int i = 0; i < MOUTHS; i++) {
				// Six flames evenly spaced, each with a fixed offset, turning at 0.02 radians per
				// tick.
				float ang = i * Mth.TWO_PI / MOUTHS + rand(i, 11) + time * 0.02f;
				Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.15), -0.05, Mth.sin(ang) * (w * 0.5 + 0.15));
				// From inside the host, flames within 1.2 of the camera are dropped, and the eyes
				// below are not drawn at all.
				if (inside && base.distanceTo(d.cam) < 1.2) continue; // too close to the camera
				int fr = Paint.frame(Tex.WISP, time + i * 3.1f, 20f, true);
				Paint.flame(d, Tex.WISP, false, base, 0.4f, h * (0.6f + 0.3f * rand(i, 12)), fr, 0x2A2010, 0.5f * burn);
				Paint.flame(d, Tex.WISP, true, base, 0.3f, h * (0.5f + 0.3f * rand(i, 13)), fr + 6, MURK, 0.4f * burn);
			}
			if (inside) return;
			Vec3 eye = e.getEyePosition(d.partialTick);
			Vec3 look = e.getViewVector(d.partialTick);
			Vec3 side = new Vec3(-look.z, 0, look.x);
			side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
			Vec3 front = eye.add(look.scale(w * 0.45));
			for (int s = -1; s <= 1; s += 2) {
				Vec3 p = front.add(side.scale(s * w * 0.16));
				// Example: at time 15, (15 − 1) % 10 = 4 puts the ramp at 0.4, partway through its
				// span; this cycle uses the same ten-tick rounds as the jaws.
				float feed = 1f + 0.8f * Draw.hump(Draw.ramp((time - 1f) % 10f, 2, 7)); // a flare a few ticks after each bite
				d.add(Tex.GLOW).sprite(p, 0.14f * feed, 0, Draw.argb(0.7f * burn, EYES));
				d.top(Tex.GLOW_CORE).sprite(p, 0.05f * feed, 0, Draw.argb(0.95f * burn, 0xF0E08A));
			}
		}

		/**
		 * Draws the jaws for prey slot k. Nothing shows for an empty slot, for a creature that is
		 * not loaded, or during the first tick.
		 */
		private void jaws(Draw d, int k, float time, float a) {
			if (prey[k] < 0 || level == null || time < 1f) return;
			Entity v = level.getEntity(prey[k]);
			if (v == null) return;
			// The jaws rise, snap shut and sink again in every ten-tick round
			float q = (time - 1f) % 10f;
			// Example: the bite at age 14 falls at q = 3, where close has reached 1 and rise is
			// still full, so the fangs are shut as the strike lands; rise then falls away over q 5
			// to 8.
			float rise = Draw.easeOutBack(Draw.ramp(q, 0, 2.5f)) * (1f - Draw.easeIn(Draw.ramp(q, 5, 8)));
			// Skipped from q = 8 to 10, so each round ends with nothing drawn.
			if (rise <= 0.01f) return;
			{
				float close = Draw.easeIn(Draw.ramp(q, 1f, 3f));
				Vec3 at = feet(v, d, pos);
				// The fangs stand 0.7 outside the creature's half-width.
				float rad = v.getBbWidth() * 0.5f + 0.7f;
				v.getBbHeight();
				// A dark hole under the jaws
				d.dark(Tex.VOID_DISC).ground(at.add(0, 0.05, 0), rad * 1.1f * Math.min(1f, rise), 0, Draw.argb(0.8f * a * Math.min(1f, rise), 0x0A0404));
				// Five fangs rising around the victim
				int fangs = 5;
				for (int i = 0; i < fangs; i++) {
					// Five fangs evenly spaced, each with a fixed jitter of up to 0.3 radians
					// keyed by slot and fang.
					float ang = i * Mth.TWO_PI / fangs + rand(k * 11 + i, 21) * 0.3f;
					float cs = Mth.cos(ang), sn = Mth.sin(ang);
					Vec3 root = at.add(cs * rad, 0.02, sn * rad);
					float len = 1.8f * (0.85f + 0.3f * rand(k * 11 + i, 22)) * rise;
					// the tips lean inward as the jaws close
					float lean = 0.15f + 0.75f * close;
					// lean moves each tip inward from 15 to 90 percent of the radius as close goes
					// from 0 to 1.
					Vec3 tip = root.add(-cs * rad * lean, len, -sn * rad * lean);
					// Each fang fades near the camera, measured at its midpoint.
					float fa = a * EvolvedFxA.nearFade(d, root.lerp(tip, 0.5), 0.8f, 1.8f);
					if (fa <= 0.01f) continue;
					// The dark core and the additive glow share root and tip; the glow is
					// transparent at the root and brightens towards the tip.
					EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.2f, Draw.argb(0.97f * fa, SPIKE_ROOT), Draw.argb(0.97f * fa, SPIKE_TIP));
					EpicA.fang(d.add(Tex.BEAM), root, tip, 0.28f, Draw.argb(0, SPIKE_TIP), Draw.argb(0.45f * fa, SPIKE_TIP));
				}
				// Dust ring when the jaws slam shut
				if (q >= 2.5 && q < 4) EpicA.dustRing(d, seed + k * 7 + (long) ((time - 1f) / 10f), at, q - 2.5f, 8, rad + 1.2f, 10f, 0x6A5A44, 0.5f * a);
			}
		}
	}

	/** Life drain: two twisting threads carry life from the victim to the feeder. */
	static final class LifeDrain extends Effect {
		static final int LIFE_DARK = 0x8A0A1A;
		static final int LIFE_LIT = 0xE01A3A;

		/**
		 * entity() is the victim and target() the feeder, and nothing is drawn unless both are
		 * loaded.
		 */
		LifeDrain(Vfx.CueS2C c) { super(c); }

		@Override
		protected void render(Draw d) {
			Entity victim = entity();
			Entity feeder = target();
			if (victim == null || feeder == null) return;
			float time = time(d);
			// The threads fade in over two ticks and out over the last five.
			float a = Draw.window(time, 0, 2, life - 5, life);
			Vec3 from = middle(victim, d, pos);
			// The thread ends just in front of the feeder's mouth
			Vec3 to = feeder.getEyePosition(d.partialTick).add(feeder.getViewVector(d.partialTick).scale(0.25)).add(0, -0.2, 0);
			// The thread bows upward between 0.8 and 1.2 above its midpoint, with the lift fixed
			// by rand(0, 1).
			Vec3 bend = from.lerp(to, 0.5).add(0, 0.8 + 0.4 * rand(0, 1), 0);
			// A cue colour of 0 is treated as none and falls back to HUNGER.
			int tint = color == 0 ? HUNGER : color;
			boolean inside = viewedFromInside(d, feeder);
			int n = 16;
			Vec3 axis = to.subtract(from);
			// side is horizontal and perpendicular to the thread; when the thread is vertical the
			// cross product vanishes and the x axis is used.
			Vec3 side = axis.cross(Draw.UP);
			side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
			// up is perpendicular to both side and the thread, so the offsets below circle the
			// thread.
			Vec3 up = side.cross(axis).normalize();
			// Two threads, half a turn apart.
			for (int s = 0; s < 2; s++) {
				Vec3[] pts = new Vec3[n];
				float[] w = new float[n];
				float[] wl = new float[n];
				float[] along = new float[n];
				int[] col = new int[n];
				int[] lit = new int[n];
				for (int i = 0; i < n; i++) {
					float q = i / (float) (n - 1);
					// Each thread twists 9 radians along its length, and subtracting 0.6 radians
					// per tick moves the twist from the victim towards the feeder.
					float ph = q * 9f - time * 0.6f + s * Mth.PI;
					// The twist radius is 0 at both ends and 0.16 in the middle, so the two
					// threads meet at the victim and at the feeder.
					float off = 0.16f * Mth.sin(q * Mth.PI);
					pts[i] = Paint.curve(from, bend, to, q).add(side.scale(Mth.cos(ph) * off)).add(up.scale(Mth.sin(ph) * off));
					// Width is 0.072 at the ends and 0.12 in the middle, and the lit core is 40
					// percent of that.
					w[i] = 0.12f * (0.6f + 0.4f * Mth.sin(q * Mth.PI));
					wl[i] = w[i] * 0.4f;
					along[i] = q * 3f - time * 0.4f;
					float near = inside ? EvolvedFxA.nearFade(d, pts[i], 0.8f, 2f) : 1f;
					// Alpha starts at 0.1 at the victim's end and reaches full at q ≈ 0.11.
					float k = a * Math.min(1f, q * 8f + 0.1f) * near;
					col[i] = Draw.argb(0.9f * k, LIFE_DARK);
					lit[i] = Draw.argb(0.8f * k, LIFE_LIT);
				}
				d.alpha(Tex.STREAM).ribbon(pts, n, w, col, along, true);
				d.add(Tex.STREAM).ribbon(pts, n, wl, lit, along, true);
			}
			// Sparks travelling along the thread
			for (int i = 0; i < 6; i++) {
				// Six sparks loop along the curve about every 11 ticks (1 / 0.09), evenly
				// staggered, and hump fades them at both ends.
				float k = (time * 0.09f + i / 6f) % 1f;
				Vec3 p = Paint.curve(from, bend, to, k);
				float near = inside ? EvolvedFxA.nearFade(d, p, 0.8f, 2f) : 1f;
				d.add(Tex.SPARK).sprite(p, 0.1f, 0, Draw.argb(a * Draw.hump(k) * near, Draw.whiter(tint, 0.3f)));
			}
			// The victim flashes during the first six ticks; the feeder's mouth flashes over ticks
			// 4 to 12, except in the feeder's own view.
			Paint.flash(d, from, 0.7f, tint, 0.8f * (1f - Draw.ramp(time, 0, 6)));
			EpicA.bloom(d, from, 0.25f, tint, 0.8f * (1f - Draw.ramp(time, 0, 4)));
			if (!inside) Paint.flash(d, to, 0.45f, tint, 0.6f * Draw.window(time, 4, 6, 8, 12));
		}
	}

	/** Chaos eater: a demon circle spreads on the ground and serpents coil around up to five nearby creatures, biting every half second. */
	static final class ChaosEater extends Effect {
		static final int CRIMSON = 0xC0182A;
		static final int BLOOD_DARK = 0x2A0608;
		static final int SERPENT = 0x3A0408;
		static final int SERPENT_RIM = 0xFF4A3A;
		/**
		 * The most creatures bitten at once, equal to the prey array length.
		 */
		private static final int SERPENTS = 5;

		// Ids of the creatures being bitten, -1 for a free serpent
		private final int[] prey = {-1, -1, -1, -1, -1};
		/**
		 * Ground patch sampled once in render around the circle centre and reused.
		 */
		private Ground.@Nullable Patch ground;
		/**
		 * Circle centre, cached once the level is known; null until then.
		 */
		private @Nullable Vec3 spot;

		ChaosEater(Vfx.CueS2C c) {
			super(c);
			Shake.add(pos, 0.45f, 12);
			// The vignette fades in over 6 ticks, holds 20 and fades out over 16; the gloom holds
			// for life − 20 ticks, at least 10.
			Screen.vignette(0x1A0204).at(pos, 40f).strength(0.4f).time(6, 20, 16).play();
			Screen.gloom(0x100406).at(pos, 40f).strength(0.4f).time(8, Math.max(10, life - 20), 30).play();
		}

		@Override
		protected int tail() { return 10; }

		@Override
		protected void update() {
			// The bites: one shared strike every half second from tick 10; the first one is heavier
			if (age % 10 == 0 && age >= 10 && age < life) {
				// The shake plays in every round whether or not a slot is filled; the strikes and
				// the burst need prey.
				Shake.add(pos, 0.5f, 6);
				boolean any = false;
				// The opening bite at age 10 strikes with 2 and plays a stronger burst and kick;
				// later rounds strike with 1.
				for (int id : prey) if (id >= 0) { EpicA.smite(id, age == 10 ? 2 : 1); any = true; }
				if (any) {
					Screen.burst(0xFF8A7A).at(pos, 24f).strength(age == 10 ? 0.42f : 0.3f).time(0, 1, 0).play();
					Shake.kick(pos, EpicA.DOWN, age == 10 ? 1.7f : 1.1f, 5);
				}
			}
			// Age 10 is also when render shatters the circle and the cracks first flare.
			if (age == 10) Screen.fov(-3f).at(pos, 24f).time(0, 0, 4).play();
			// On the last tick, marks linger on the ground at the circle centre.
			if (age == life)
				EpicA.linger(spot(), size, 8f, seed).decal(Tex.SCORCH, 0x3A1012, 0.75f, 6)
					.cracks(Tex.CRACK_GLOW, CRIMSON, 0.45f).smoke(BLOOD_DARK, 8, 0.45f)
					.motes(Tex.SPARK, true, SERPENT_RIM, 8, 0.07f, 0.04f, 0.8f).play();
			// Every four ticks, pick the living creatures inside the circle
			if (level != null && age % 4 == 1) {
				// Marking runs at ages 1, 5, 9, 13 and so on, so the bite at age 10 uses the list
				// from age 9 and the bite at 20 the list from age 17.
				java.util.Arrays.fill(prey, -1);
				int n = 0;
				// The box reaches 2 below and 3 above the cue position; the next check keeps only
				// creatures within size horizontally, whatever their height.
				net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
					pos.x - size, pos.y - 2, pos.z - size, pos.x + size, pos.y + 3, pos.z + size);
				for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, box)) {
					if (v.getId() == entityId || !v.isAlive()) continue;
					double dx = v.getX() - pos.x, dz = v.getZ() - pos.z;
					if (dx * dx + dz * dz > size * size) continue;
					prey[n++] = v.getId();
					if (n == SERPENTS) break;
				}
			}
		}

		/** The circle's centre, moved off the block face once the level is known. */
		private Vec3 spot() {
			// Computed once; before the level is set, the raw cue position is returned and nothing
			// is cached.
			if (spot == null && level != null) spot = SlimeFx.offFace(level, pos, 1f);
			return spot == null ? pos : spot;
		}

		@Override
		protected void render(Draw d) {
			float time = time(d);
			float r = size;
			// a opens over ticks 0 to 8 and closes from life − 6 to life + 10.
			float a = Draw.window(time, 0, 8, life - 6, life + 10);
			Vec3 c = spot();
			net.minecraft.world.entity.Entity caster = entity();
			if (caster != null) callOut(d, caster, time);
			// The scorched ground spreads out from the centre
			float spread = Draw.easeOut(Draw.ramp(time, 2, 12));
			// Sampled on the first frame with a radius 1.5 beyond the circle, then reused for
			// every decal below.
			if (ground == null) ground = Ground.sample(level, c, r + 1.5f, 16);
			ground.decal(d.alpha(Tex.SCORCH), c, r * 1.05f * spread, rand(0, 1) * 6, Tex.FULL, Draw.argb(0.85f * a, 0x3A1012));
			ground.decal(d.alpha(Tex.VOID_SWIRL), c, r * 0.95f * spread, time * 0.02f, Tex.FULL, Draw.argb(0.55f * a, BLOOD_DARK));

			// The circle spins faster up to tick 10, then shatters
			float circleSpin = Math.min(time, 10) * 0.02f + 1.2f * Draw.easeIn(Draw.ramp(time, 0, 10));
			// Before tick 10 the whole circle is drawn. From tick 10 it breaks apart, with
			// shatter's clock starting at 0; the min caps the first spin term at 0.2.
			if (time < 10) {
				// oc[0] scales the circle's radius and oc[1] its alpha.
				float[] oc = Paint.openClose(time, life, 8, 16);
				Paint.groundCircle(d, Tex.CIRCLE_DEMON, c, r * 1.05f * oc[0], circleSpin, CRIMSON, 0.75f * oc[1]);
			} else {
				EpicA.shatter(d, Tex.CIRCLE_DEMON, c, r * 1.05f, circleSpin, CRIMSON, time - 10, seed, 0.75f);
			}
			// The cracks flare with every bite, then fade
			float bite = time >= 10 && time < life ? 1f - Draw.ramp((time % 10), 0, 4) : 0;
			// bite is 1 at each multiple of ten from tick 10, the ticks at which update strikes,
			// and falls to 0 over the next four. The cracks, the serpent heads and the victim
			// flashes all follow it.
			ground.decal(d.add(Tex.CRACK_GLOW), c, r * 0.8f * spread, rand(0, 2) * 6, Tex.FULL,
				Draw.argb((0.25f + 0.45f * bite) * a, CRIMSON));

			// Rising dark smoke
			Paint.stream(time, 0.35f, 36f, life - 8, (i, f, age) -> {
				float ang = rand(i, 1) * Mth.TWO_PI;
				// The square root spreads puffs outward so they cover the disc.
				float dist = r * Mth.sqrt(rand(i, 2));
				Vec3 p = c.add(Mth.cos(ang) * dist, 0.15 + f * 1.8, Mth.sin(ang) * dist);
				Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 1.2f * f, age * 0.02f, (int) (f * 15.9f), i % 3 == 0 ? 0x5A0E16 : BLOOD_DARK, 0.6f * Draw.hump(f) * a);
			});
			// Crimson wisps inside the circle
			Paint.stream(time, 0.6f, 14f, life - 8, (i, f, age) -> {
				float ang = rand(i, 3) * Mth.TWO_PI;
				float dist = r * Mth.sqrt(rand(i, 4));
				Vec3 p = c.add(Mth.cos(ang) * dist, 0.1 + f * 1.2, Mth.sin(ang) * dist);
				Paint.sprite(d, Tex.WISP, true, p, 0.35f + 0.3f * f, 0, Paint.frame(Tex.WISP, age + i, 20f, true), CRIMSON, 0.45f * Draw.hump(f) * a);
			});
			// Wailing faces drifting up
			Paint.stream(time, 9f, 18f, life - 12, (i, f, age) -> {
				// Faces rise from 0.9 up, starting within 70 percent of the radius, and fade near
				// the camera.
				float ang = rand(i, 5) * Mth.TWO_PI;
				float dist = r * 0.7f * Mth.sqrt(rand(i, 6));
				Vec3 p = c.add(Mth.cos(ang) * dist, 0.9 + f * 1.1, Mth.sin(ang) * dist);
				float fa = 0.6f * Draw.hump(f) * a * EvolvedFxA.nearFade(d, p, 1.5f, 3f);
				d.alpha(Tex.WAIL_FACE).sprite(p, 0.55f, 0, Draw.argb(fa, 0xFFFFFF));
				d.add(Tex.WAIL_FACE_GLOW).sprite(p, 0.55f, 0, Draw.argb(0.6f * fa, 0xFFE8EC));
			});

			// Every serpent is drawn, with or without prey.
			for (int k = 0; k < SERPENTS; k++) serpent(d, k, time, bite);
		}

		/** Crimson flames around the caster and three large faces rising above it, facing the circle. */
		private void callOut(Draw d, net.minecraft.world.entity.Entity caster, float time) {
			// Uses the caster's interpolated position, not the cue position.
			Vec3 at = caster.getPosition(d.partialTick);
			float h = caster.getBbHeight();
			float w = caster.getBbWidth();
			// burn opens over ticks 0 to 3 and closes over ticks 24 to 40; after that nothing here
			// is drawn.
			float burn = Draw.window(time, 0, 3, 24, 40);
			if (burn <= 0.004f) return;
			boolean inside = viewedFromInside(d, caster);
			for (int i = 0; i < 8; i++) {
				float ang = i * Mth.TWO_PI / 8f + rand(i, 21);
				Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.15), -0.05, Mth.sin(ang) * (w * 0.5 + 0.15));
				if (inside && base.distanceTo(d.cam) < 1.2) continue; // too close to the camera
				int fr = Paint.frame(Tex.WISP, time + i * 3.3f, 22f, true);
				Paint.flame(d, Tex.WISP, true, base, 0.4f, h * (1f + 0.4f * rand(i, 22)), fr, CRIMSON, 0.6f * burn);
				Paint.flame(d, Tex.WISP, false, base, 0.45f, h * (0.8f + 0.3f * rand(i, 23)), fr + 7, BLOOD_DARK, 0.45f * burn);
			}
			// Face towards the circle, or along the caster's view when standing on it
			Vec3 ahead = spot().subtract(at);
			// The direction is flattened so the faces stay upright; within 0.01 of the centre, the
			// caster's horizontal view is used.
			ahead = new Vec3(ahead.x, 0, ahead.z);
			Vec3 fwd = ahead.lengthSqr() < 1e-4 ? EvolvedFxA.horizontal(caster.getViewVector(d.partialTick)) : ahead.normalize();
			// side is fwd turned a quarter turn in the horizontal plane.
			Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
			// rise lifts the faces from 2.2 below their place over ticks 0 to 7, and drift raises
			// them 1.5 more over ticks 24 to 40 while fading them.
			float rise = Draw.easeOut(Draw.ramp(time, 0, 7));
			float drift = Draw.easeIn(Draw.ramp(time, 22, 40));
			for (int k = -1; k <= 1; k++) {
				float big = k == 0 ? 1.85f : 1.45f; // the middle face is the largest
				// Example: the middle face sits 4.5 ahead at h + 1.2, and each outer face sits 3.4
				// ahead and 2.6 to the side at h + 0.7.
				Vec3 p = at.add(fwd.scale(k == 0 ? 4.5 : 3.4)).add(side.scale(k * 2.6))
					.add(0, h + (k == 0 ? 1.2 : 0.7) - 2.2 * (1f - rise) + 1.5 * drift, 0);
				float fa = burn * (1f - drift) * EvolvedFxA.nearFade(d, p, 2f, 5f);
				if (fa <= 0.004f) continue;
				// A slight flicker, offset per face, applied only to the glow layer.
				float flick = 0.85f + 0.15f * Mth.sin(time * 1.7f + k * 2);
				for (int j = 0; j < 2; j++)
					EpicA.helix(d.alpha(Tex.TENDRIL), p.add(0, -big * 1.3, 0), Draw.UP, big * 2.4f, big * 0.85f, big * 0.4f, 1.3f, j * Mth.PI + time * 0.08f + k, 20, 0.35f * big, 0.1f * big, 0x5A0810, 0.7f * fa, time * 0.1f);
				d.alpha(Tex.GLOW).sprite(p, big * 2.2f, 0, Draw.argb(0.45f * fa, BLOOD_DARK));
				d.add(Tex.GLOW).sprite(p, big * 1.5f, 0, Draw.argb(0.3f * fa, CRIMSON));
				float hh = big * (1f + 0.06f * Mth.sin(time * 0.5f + k));
				d.alpha(Tex.WAIL_FACE).sprite(p.x, p.y, p.z, big, hh, 0.05f * k, Tex.FULL, Draw.argb(0.85f * fa, 0xFFFFFF));
				d.add(Tex.WAIL_FACE_GLOW).sprite(p.x, p.y, p.z, big, hh, 0.05f * k, Tex.FULL, Draw.argb(0.6f * fa * flick, 0xFFE8E8));
			}
		}

		/**
		 * Draws serpent k: with prey it climbs onto the creature and coils around it, and without
		 * prey it sways above its root.
		 */
		private void serpent(Draw d, int k, float time, float bite) {
			// Serpents rise one after another, 1.3 ticks apart, each over eight ticks, and sink
			// from life − 10 to life + 4.
			float rise = Draw.easeOut(Draw.ramp(time, 4 + k * 1.3f, 12 + k * 1.3f))
				* (1f - Draw.easeIn(Draw.ramp(time, life - 10, life + 4)));
			if (rise <= 0.01f) return;

			// Roots are spread evenly round the circle, each turned by up to half a radian through
			// a fixed signed value, at 35 to 75 percent of the radius.
			float rootAng = k * Mth.TWO_PI / SERPENTS + signed(k, 31) * 0.5f;
			float rootDist = size * (0.35f + 0.4f * rand(k, 32));
			Vec3 root = spot().add(Mth.cos(rootAng) * rootDist, 0.02, Mth.sin(rootAng) * rootDist);

			// A prey id that no longer resolves to an entity is treated as no prey.
			Entity v = prey[k] >= 0 && level != null ? level.getEntity(prey[k]) : null;
			int n = 22;
			Vec3[] pts = new Vec3[n];
			if (v != null) {
				// The body climbs from the root to the victim and coils around it
				Vec3 mid = middle(v, d, root);
				float vh = v.getBbHeight();
				// The coil sits 0.25 outside the creature's half-width and tightens to 0.125 on a
				// bite.
				float coilR = v.getBbWidth() * 0.5f + 0.25f * (1f - 0.5f * bite);
				float spin = time * 0.22f + k;
				int body = 12;
				// entry is the coil's first point, at angle spin and 0.35 of the height below the
				// middle.
				Vec3 entry = mid.add(Mth.cos(spin) * coilR, -vh * 0.35, Mth.sin(spin) * coilR);
				Vec3 bend = root.lerp(entry, 0.5).add(0, 1.4, 0);
				// i / body stays below 1, so this stretch stops short of entry, and the coil below
				// supplies entry as its first point.
				for (int i = 0; i < body; i++) pts[i] = Paint.curve(root, bend, entry, i / (float) body);
				int body2 = n - body;
				// The remaining ten points wind 1.5 turns around the creature, climbing from 0.35
				// below the middle to 0.3 above it.
				for (int i = 0; i < body2; i++) {
					float q = i / (float) (body2 - 1);
					float ang = spin + q * 1.5f * Mth.TWO_PI;
					pts[body + i] = mid.add(Mth.cos(ang) * coilR, -vh * 0.35 + q * vh * 0.65,
						Mth.sin(ang) * coilR);
				}
				// The body grows out of the root as it rises
				for (int i = 0; i < n; i++) pts[i] = root.lerp(pts[i], rise);
			} else {
				// Without prey the serpent sways above its root
				float sway = Mth.sin(time * 0.12f + k * 1.7f);
				// The head sways half a block each way and bobs around 2 above the root, on slow
				// sines offset per serpent.
				Vec3 top = root.add(sway * 0.5, 2.0 + 0.4 * Mth.sin(time * 0.09f + k), Mth.cos(time * 0.1f + k) * 0.5);
				Vec3 bend = root.add(-sway * 0.6, 1.1, 0.3 * signed(k, 33));
				for (int i = 0; i < n; i++) {
					Vec3 q = Paint.curve(root, bend, top, i / (float) (n - 1));
					pts[i] = root.lerp(q, rise);
				}
			}

			// Dark body with a glowing rim
			Vec3 head = pts[n - 1];
			float[] w = new float[n];
			float[] along = new float[n];
			float[] wa = new float[n];
			int[] col = new int[n];
			int[] aura = new int[n];
			for (int i = 0; i < n; i++) {
				float q = i / (float) (n - 1);
				// Width tapers from 0.26 at the root to 0.16 at the head, and the glow is 2.3
				// times wider.
				w[i] = 0.26f - 0.1f * q;
				wa[i] = w[i] * 2.3f;
				along[i] = q * 3f - time * 0.1f;
				// Body alpha starts at 0.2 at the root and is full by a sixth of the length.
				col[i] = Draw.argb(0.92f * Math.min(1f, q * 6 + 0.2f), SERPENT);
				aura[i] = Draw.argb(0.35f * (0.6f + 0.4f * bite) * Math.min(1f, q * 4f), SERPENT_RIM);
			}
			// The wide additive glow is drawn first, then the dark body over it.
			d.add(Tex.TENDRIL).ribbon(pts, n, wa, aura, along, true);
			d.alpha(Tex.TENDRIL).ribbon(pts, n, w, col, along, true);

			// Head size grows from 0.36 to 0.72 with rise and by a further fifth on a bite.
			float hs = 0.72f * (0.5f + 0.5f * rise) * (1f + 0.2f * bite);
			float fa = EvolvedFxA.nearFade(d, head, 1f, 2.5f);
			// Orient the head along the last stretch of the body
			Vec3 hd = head.subtract(pts[n - 3]);
			// The head faces along the last two segments; a zero length falls back to straight up.
			hd = hd.lengthSqr() < 1e-6 ? Draw.UP : hd.normalize();
			Vec3 hs1 = hd.cross(Draw.UP);
			// When the head points straight up, the cross product vanishes and the x axis is used.
			hs1 = hs1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : hs1.normalize();
			Vec3 hu = hs1.cross(hd).normalize();
			// The jaws gape while idle and close on a bite
			float gape = 0.35f * (1 - 0.8f * bite);
			for (int j = 0; j < 4; j++) {
				float sx = j % 2 == 0 ? -0.22f : 0.22f;
				// Fangs 0 and 1 form the upper jaw and fangs 2 and 3 the lower, one on each side.
				int jaw = j < 2 ? 1 : -1;
				// Example: idle (bite 0) gape is 0.35, so each jaw sits 0.275 × hs off the head
				// axis; a full bite cuts gape to 0.07 and the offset to 0.135 × hs.
				Vec3 fr0 = head.add(hs1.scale(sx * hs)).add(hu.scale(jaw * (0.1 + gape * 0.5) * hs)).add(hd.scale(0.25 * hs));
				// Each tip points forward and curves towards the opposite jaw.
				Vec3 tip = fr0.add(hd.scale(0.3 * hs)).add(hu.scale(-jaw * 0.32 * hs));
				EpicA.fang(d.alpha(Tex.BEAM_CORE), fr0, tip, 0.07f * hs + 0.02f, Draw.argb(0.95f * fa, SERPENT), Draw.argb(0.95f * fa, 0xF0E4D8));
			}
			d.alpha(Tex.WRAITH_HEAD).sprite(head, hs, 0, Draw.argb(fa, 0xFFFFFF));
			d.add(Tex.WRAITH_HEAD_GLOW).sprite(head, hs, 0, Draw.argb((0.7f + 0.3f * bite) * fa, 0xFFE0D8));
			// A flash on the victim at each bite
			if (v != null && bite > 0) {
				// The flash sits at the victim's middle, with the head as the fallback position.
				Paint.flash(d, middle(v, d, head), 0.9f, CRIMSON, 0.85f * bite * fa);
				EpicA.bloom(d, middle(v, d, head), 0.3f, CRIMSON, bite * fa);
			}
		}
	}
}
