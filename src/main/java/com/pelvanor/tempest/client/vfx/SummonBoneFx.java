package com.pelvanor.tempest.client.vfx;

import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.entity.BoneSoldier;
import com.pelvanor.tempest.entity.DeathPaladin;
import com.pelvanor.tempest.vfx.BoneAnchors;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class SummonBoneFx {
	private static final Logger LOGGER = LogUtils.getLogger();

	private static final int SOUL = 0x6AD8FF;
	private static final int SOUL_WHITE = 0xE6FAFF;
	private static final int NECRO = 0x8FE0C0;
	private static final int NECRO_WHITE = 0xE6FFF4;

	// Colors and trail parameters per summon type.
	private record Style(int flame, int core, int trail, int key, float trailAlpha, float window) {
	}

	/**
	 * window is the trail length in ticks, and trailAlpha scales the ribbon strength.
	 */
	private static final Style DEATH_PALADIN =
			new Style(0x6AD8FF, 0xE6FAFF, 0x6AD8FF, 0x16386E, 1.0f, 4.5f);
	private static final Style SOLDIER = new Style(0x8FE0C0, 0xE6FFF4, 0x8FE0C0, 0x1A4636, 0.7f, 3.0f);

	// V coordinate of the flame head in the soul sprite frames.
	private static final float WISP_HEAD_V = 0.69f;
	// V coordinate of the blade tip on the trail strip.
	private static final float TIP_V = 0.875f;

	// Smoothed motion of an anchor, used to lean its wisp.
	private static final class Motion {
		@Nullable
		Vec3 last;
		double time;
		double seen;
		Vec3 vel = Vec3.ZERO;
	}

	private static final Map<BoneAnchors.Anchor, Motion> MOTION = new IdentityHashMap<>();

	private static final Map<Entity, Trail> TRAILS = new IdentityHashMap<>();

	private SummonBoneFx() {
	}

	public static void register() {
		LevelRenderEvents.COLLECT_SUBMITS.register(SummonBoneFx::render);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
	}

	private static void clear() {
		BoneAnchors.clear();
		MOTION.clear();
		TRAILS.clear();
	}

	@Nullable
	private static Style style(final Entity e) {
		if (e instanceof DeathPaladin) {
			return DEATH_PALADIN;
		}
		if (e instanceof BoneSoldier) {
			return SOLDIER;
		}
		return null;
	}

	private static void render(final LevelRenderContext ctx) {
		// Called before the level check, so it runs on every render, even with no level.
		BoneAnchors.nextFrame();
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		final List<Entity> bodies = BoneAnchors.entities();
		final float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		final double now = mc.level.getGameTime() + pt;
		final CameraRenderState camera = ctx.levelState().cameraRenderState;
		Draw d = null;
		for (final Entity e : bodies) {
			final Style s = style(e);
			if (s == null) {
				continue;
			}
			// The Draw is built only once a styled entity turns up, and is submitted only then.
			if (d == null) {
				final Entity viewer = mc.getCameraEntity();
				d = new Draw(camera.pos, camera.orientation, pt, camera.isFirstPerson, viewer == null ? -1 : viewer.getId());
			}
			// A failure on one entity is logged, and the others still draw.
			try {
				draw(d, e, s, pt, now);
			} catch (RuntimeException ex) {
				LOGGER.error("Bone effects of {} failed to draw", e, ex);
			}
		}
		// Entries unseen for 20 ticks are dropped. So are entries stamped more than a tick ahead,
		// which happens when game time goes backwards.
		MOTION.values().removeIf(m -> m.seen < now - 20.0 || m.seen > now + 1.0);
		TRAILS.values().removeIf(t -> t.seen < now - 20.0 || t.seen > now + 1.0);
		if (d != null) {
			d.submit(ctx.submitNodeCollector(), ctx.poseStack(), camera);
		}
	}

	private static void draw(final Draw d, final Entity e, final Style s, final float pt, final double now) {
		BoneAnchors.Anchor tip = null;
		BoneAnchors.Anchor base = null;
		int k = 0;
		// k gives each wisp, mote and soul on the entity its own frame offset. Motes, souls and
		// eyes use scale - 1 as strength, so they are off at scale 1.
		for (final BoneAnchors.Anchor a : BoneAnchors.all(e)) {
			final String name = a.name();
			if (name.startsWith("fx_wisp")) {
				wisp(d, a, s, pt, now, a.scale(), 0.62f, k++);
			} else if (name.startsWith("fx_mote")) {
				wisp(d, a, s, pt, now, a.scale() - 1.0f, 0.34f, k++);
			} else if (name.startsWith("fx_soul")) {
				wisp(d, a, s, pt, now, a.scale() - 1.0f, 0.4f, k++);
			} else if (name.startsWith("fx_eye")) {
				eye(d, a, s, pt, a.scale() - 1.0f);
			} else if (name.equals("fx_blade_tip")) {
				tip = a;
			} else if (name.equals("fx_blade_base")) {
				base = a;
			}
		}
		if (tip != null && base != null) {
			trail(d, e, tip, base, s, pt, now);
		}
	}

	// Draws a flame wisp at the anchor, leaning against its motion; strength above 1 brightens the outer glow.
	private static void wisp(final Draw d, final BoneAnchors.Anchor a, final Style s, final float pt,
							 final double now, final float strength, final float height, final int salt) {
		if (strength <= 0.02f) {
			return;
		}
		final Vec3 p = a.pos(pt);
		final Vec3 axis = streamAxis(a, p, now);
		// The wisp fades with camera distance between 0.35 and 0.9; at zero it is skipped.
		final float near = Draw.ramp((float) d.dist(p), 0.35f, 0.9f);
		if (near <= 0.0f) {
			return;
		}
		// Size is capped so strong wisps don't grow without bound.
		final float body = Math.min(strength, 1.6f);
		final float h = height * body * a.size() * 16.0f;
		// Flare is full at strength 1.4: (1.4 - 1) × 2.5 = 1.
		final float flare = Draw.clamp01((strength - 1.0f) * 2.5f);
		// 24 frames per 20 ticks over a 16 frame loop, so at now = 10 the frame is 12, plus the
		// salt offset.
		final int frame = (int) (now * 24.0 / 20.0 % 16.0) + salt * 5;
		// Outer flame, a smaller core a few frames apart, then two glow halos.
		sprite(d.add(Tex.SOUL), d, p, axis, h, WISP_HEAD_V, Tex.SOUL.frame(frame), Draw.argb(0.95f * near, s.flame));
		sprite(d.add(Tex.SOUL), d, p, axis, h * 0.55f, WISP_HEAD_V, Tex.SOUL.frame(frame + 7),
				Draw.argb(0.75f * near, s.core));
		d.add(Tex.GLOW).sprite(p.x, p.y, p.z, 0.22f * h, 0.22f * h, 0.0f, Tex.FULL,
				Draw.argb(0.9f * near, s.core));
		d.add(Tex.GLOW).sprite(p.x, p.y, p.z, 0.55f * h, 0.55f * h, 0.0f, Tex.FULL,
				Draw.argb((0.22f + 0.4f * flare) * near, s.flame));
	}

	// Tilts the wisp axis away from the anchor's smoothed horizontal velocity, so the flame trails behind.
	private static Vec3 streamAxis(final BoneAnchors.Anchor a, final Vec3 p, final double now) {
		final Motion m = MOTION.computeIfAbsent(a, x -> new Motion());
		// Restart from rest on first sight, when time runs backwards, or after a gap over 5 ticks,
		// so a stale position can't produce a huge velocity.
		if (m.last == null || now < m.time || now - m.time > 5.0) {
			m.last = p;
			m.time = now;
			m.vel = Vec3.ZERO;
		} else if (now - m.time > 0.001) {
			final double dt = now - m.time;
			final Vec3 v = p.subtract(m.last).scale(1.0 / dt);
			// The smoothing weight is dt / 1.5, so one tick moves two thirds of the way to the new
			// velocity.
			m.vel = m.vel.lerp(v, Math.min(1.0, dt / 1.5));
			m.last = p;
			m.time = now;
		}
		m.seen = now;
		// Only horizontal velocity counts. At 0.1 blocks per tick the lean length is 0.7, up to
		// the 1.2 cap.
		Vec3 back = new Vec3(m.vel.x, 0.0, m.vel.z).scale(-7.0);
		final double len = back.length();
		if (len > 1.2) {
			// Limit the lean.
			back = back.scale(1.2 / len);
		}
		return Draw.UP.add(back).normalize();
	}

	private static void sprite(final Mesh m, final Draw d, final Vec3 p, final Vec3 axis, final float height,
							   final float headV, final float[] uv, final int argb) {
		// Project the axis onto the screen plane to get the sprite's roll.
		float ar = (float) (axis.x * d.right.x + axis.y * d.right.y + axis.z * d.right.z);
		float au = (float) (axis.x * d.up.x + axis.y * d.up.y + axis.z * d.up.z);
		// Seen nearly end-on the projected axis is short; blend towards upright.
		final float n = Mth.sqrt(ar * ar + au * au);
		final float w = Draw.clamp01(n / 0.35f);
		ar = ar * w / Math.max(n, 1.0e-4f);
		// At n = 0.175, w = 0.5, so half of the projected axis gives way to straight up.
		au = au * w / Math.max(n, 1.0e-4f) + (1.0f - w);
		// A roll of zero means the axis points straight up on screen.
		final float rot = (float) Math.atan2(-ar, au);
		final float half = height * 0.5f;
		final float c = Mth.cos(rot);
		final float sn = Mth.sin(rot);
		// Shift the quad so the flame head, not the frame center, sits on the anchor.
		final float lift = (headV - 0.5f) * height;
		// This is the quad's up vector after rolling. With WISP_HEAD_V = 0.69, the center moves
		// 0.19 × height along it.
		final double ux = d.up.x * c - d.right.x * sn;
		final double uy = d.up.y * c - d.right.y * sn;
		final double uz = d.up.z * c - d.right.z * sn;
		m.sprite(p.x + ux * lift, p.y + uy * lift, p.z + uz * lift, half, half, rot, uv, argb);
	}

	// Eye glow: a wide and a narrow bar across the eye, plus a glow and a flare halo.
	private static void eye(final Draw d, final BoneAnchors.Anchor a, final Style s, final float pt,
							final float strength) {
		if (strength <= 0.02f) {
			return;
		}
		// Bar and halo size grow up to strength 1.5, while alpha stops growing at 1.
		final float k = Math.min(strength, 1.5f);
		final float px = a.size() * 16.0f;
		final Vec3 p = a.pos(pt);
		final Vec3 side = a.left().scale(0.16 * px);
		final Vec3 l = p.subtract(side);
		final Vec3 r = p.add(side);
		final int glow = Draw.argb(0.7f * Math.min(k, 1.0f), s.flame);
		final int hot = Draw.argb(0.95f * Math.min(k, 1.0f), s.core);
		d.add(Tex.GLOW).line(l, r, 0.09f * k * px, Tex.FULL, true, glow, glow);
		d.add(Tex.GLOW).line(l, r, 0.035f * k * px, Tex.FULL, true, hot, hot);
		d.add(Tex.GLOW).sprite(p.x, p.y, p.z, 0.22f * k * px, 0.22f * k * px, 0.0f, Tex.FULL,
				Draw.argb(0.35f * Math.min(k, 1.0f), s.flame));
		d.add(Tex.FLARE).sprite(p.x, p.y, p.z, 0.45f * k * px, 0.45f * k * px, 0.0f, Tex.FULL,
				Draw.argb(0.6f * Math.min(k, 1.0f), s.flame));
	}

	// A recorded blade position: time, blade base and tip, and strength.
	private record Sample(double time, Vec3 base, Vec3 tip, float strength) {
	}

	/**
	 * seen is the last render time, used for pruning.
	 */
	private static final class Trail {
		final ArrayDeque<Sample> samples = new ArrayDeque<>();
		double seen;
	}

	// Draws a fading ribbon over the recent blade positions between base and tip.
	private static void trail(final Draw d, final Entity e, final BoneAnchors.Anchor tipA,
							  final BoneAnchors.Anchor baseA, final Style s, final float pt, final double now) {
		final Trail tr = TRAILS.computeIfAbsent(e, x -> new Trail());
		tr.seen = now;
		// Samples are kept newest first, and a step backwards in time discards them all.
		final Sample last = tr.samples.peekFirst();
		if (last != null && now < last.time) {
			tr.samples.clear();
		}
		// A new sample is taken at most every 0.02 ticks.
		if (last == null || now - last.time > 0.02) {
			tr.samples.addFirst(new Sample(now, baseA.pos(pt), tipA.pos(pt), Draw.clamp01(tipA.scale() - 1.0f)));
		}
		// Samples older than the style's window are dropped, but two always stay so one segment
		// remains.
		while (tr.samples.size() > 2 && now - tr.samples.peekLast().time > s.window) {
			tr.samples.removeLast();
		}
		final int n = tr.samples.size();
		if (n < 2) {
			return;
		}
		final Sample[] at = tr.samples.toArray(Sample[]::new);
		final float[] glow = new float[n];
		final float[] key = new float[n];
		final float[] u = new float[n];
		final float[] inner = new float[n];
		boolean any = false;
		for (int i = 0; i < n; i++) {
			final float age = Draw.clamp01((float) ((now - at[i].time) / s.window));
			// Only fast blade motion leaves a visible trail.
			final int j = Math.min(i, n - 2);
			// Speed comes from the pair (j, j + 1). The oldest sample has no older neighbour, so
			// it reuses the pair before it.
			final double dt = Math.max(0.001, at[j].time - at[j + 1].time);
			final float speed = (float) (at[j].tip.distanceTo(at[j + 1].tip) / dt);
			final float fast = Draw.ramp(speed, 0.12f, 0.45f);
			final float k = at[i].strength * fast * s.trailAlpha;
			// The glow fades faster with age than the key line.
			glow[i] = k * (float) Math.pow(1.0f - age, 1.8);
			key[i] = 0.55f * k * (1.0f - age);
			u[i] = age;
			// The inner edge moves out with age and reaches 0.8 at the end of the window, so old
			// parts of the ribbon narrow toward the tip.
			inner[i] = 0.8f * (float) Math.pow(age, 0.7);
			any |= glow[i] > 0.004f || key[i] > 0.004f;
		}
		if (!any) {
			return;
		}
		// A translucent key line under an additive glow.
		final Mesh keyline = d.alpha(Tex.KATANA_TRAIL_BODY);
		final Mesh light = d.add(Tex.KATANA_TRAIL);
		for (int i = 0; i < n - 1; i++) {
			// Segments too faint on both layers are skipped.
			if (glow[i] + glow[i + 1] + key[i] + key[i + 1] <= 0.008f) {
				continue;
			}
			final Vec3 a0 = along(at[i], inner[i]);
			final Vec3 a1 = along(at[i + 1], inner[i + 1]);
			final Vec3 b0 = along(at[i], 1.0f);
			final Vec3 b1 = along(at[i + 1], 1.0f);
			strip(keyline, a0, a1, b0, b1, u[i], u[i + 1], inner[i], inner[i + 1],
					Draw.argb(key[i], s.key), Draw.argb(key[i + 1], s.key));
			strip(light, a0, a1, b0, b1, u[i], u[i + 1], inner[i], inner[i + 1],
					Draw.argb(glow[i], s.trail), Draw.argb(glow[i + 1], s.trail));
		}
	}

	// Point at v along the blade, where TIP_V is the tip.
	private static Vec3 along(final Sample s, final float v) {
		// v = 1 lands past the tip, at 1 / 0.875 ≈ 1.14 of the base-to-tip length.
		return s.base.add(s.tip.subtract(s.base).scale(v / TIP_V));
	}

	// One quad between two samples, from the inner edge out to v = 1.
	private static void strip(final Mesh m, final Vec3 a0, final Vec3 a1, final Vec3 b0, final Vec3 b1,
							  final float u0, final float u1, final float v0, final float v1, final int c0, final int c1) {
		// Vertices go around the quad: along the inner edge from sample 0 to sample 1, then back
		// along the outer edge.
		m.vertex(a0.x, a0.y, a0.z, u0, v0, c0);
		m.vertex(a1.x, a1.y, a1.z, u1, v1, c1);
		m.vertex(b1.x, b1.y, b1.z, u1, 1.0f, c1);
		m.vertex(b0.x, b0.y, b0.z, u0, 1.0f, c0);
	}
}
