package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** One skill at a time, cinematic. */
public final class CloseUp {

	public enum Shot { AIMED, SELF }

	private static final Map<Skill, Shot> BIG = new EnumMap<>(Skill.class);

	static {
		for (Skill s : new Skill[]{Skill.DISINTEGRATION, Skill.MELT_SLASH, Skill.STARFANG_CANNON,
				Skill.BEELZEBUB, Skill.CHAOS_EATER, Skill.HELL_FLARE, Skill.DEATH_STORM,
				Skill.THUNDER_HEAVEN_EARTH, Skill.ARROW_STORM, Skill.LION_ROAR, Skill.SKY_TEMPEST,
				Skill.ROSA_ESPADA, Skill.ELEMENTAL_BARRAGE, Skill.LABYRINTH_PRISON, Skill.TEMPTATION,
				Skill.GRAVITY_COLLAPSE, Skill.NUCLEAR_CANNON, Skill.DEATH_STREAK,
				Skill.MAELSTROM_BUSTER, Skill.WASP_SWARM, Skill.VOID_FIST}) {
			BIG.put(s, Shot.AIMED);
		}
		for (Skill s : new Skill[]{Skill.UNIVERSAL_BARRIER, Skill.STORM_DRAGON, Skill.STARVED,
				Skill.RESURRECTION, Skill.DRAGON_FEAR, Skill.DRAGON_BODY, Skill.HERO_MAJESTY,
				Skill.BLOOD_MOON, Skill.MOONFALL_HOWL, Skill.DEATH_PALADIN, Skill.LABYRINTH,
				Skill.TITAN_FORM, Skill.TAIL_BEASTS, Skill.GRAVE_MUSTER, Skill.SUMMON_SYLPHIDE,
				Skill.SUMMON_WAR_GNOME}) {
			BIG.put(s, Shot.SELF);
		}
	}

	/** Shot length in ticks. */
	public static final int LENGTH = 28;
	/** Blend-in from the vanilla camera ends here. */
	private static final float IN = 4f;
	/** Turn from the chase shot to the payoff shot runs between these two. */
	private static final float TURN0 = 9f;
	private static final float TURN1 = 15f;
	/** Blend-out back to the vanilla camera starts here. */
	private static final float OUT = 21f;
	/** Minimum ticks between two shots. */
	private static final int GAP = 60;

	private CloseUp() {
	}

	/** Vanilla HUD elements and the skill wheel are hidden while a shot runs. */
	static void registerHud() {
		for (Identifier id : new Identifier[]{
				VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR,
				VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
				VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL,
				VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.MOB_EFFECTS,
				VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.CHAT,
				VanillaHudElements.SCOREBOARD, VanillaHudElements.TITLE_AND_SUBTITLE,
				PelvanorTempest.id("skills")}) {
			// Elements that are not registered are skipped.
			try {
				HudElementRegistry.replaceElement(id, old -> (g, delta) -> {
					if (skill == null) old.extractRenderState(g, delta);
				});
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	/** How this skill's shot works — or {@code null} if it gets none. */
	public static @Nullable Shot shot(Skill s) {
		Shot sh = BIG.get(s);
		// Active ultimates not listed above get an aimed shot.
		if (sh == null && s.kind == Skill.Kind.ULTIMATE && !s.passive) sh = Shot.AIMED;
		return sh;
	}

	public static boolean big(Skill s) {
		return shot(s) != null;
	}

	public static boolean active() {
		return skill != null;
	}

	/** Ticks into the running shot, or {@code debugTime} when that is set; -1 while no shot runs. */
	public static float time(float partialTick) {
		if (skill == null) return -1;
		// Clamped to LENGTH, so a late frame never reads past the end of the shot; a debugTime of
		// 0 or more freezes the shot at that tick.
		return debugTime >= 0 ? debugTime : Math.min((float) LENGTH, now - start + partialTick);
	}

	/** Starts a shot from the local player's own cast cues and tracks the struck target. */
	static void cue(Vfx.Kind kind, Vfx.CueS2C cue) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer me = mc.player;
		if (me == null) return;
		int myId = me.getId();

		if (kind == Vfx.Kind.CAST) {
			if (cue.entity() != myId) return;
			Skill[] all = Skill.values();
			// The cast cue's seed is read as a Skill ordinal; an out-of-range value is dropped
			// rather than indexing past the array.
			if (cue.seed() < 0 || cue.seed() >= all.length) return;
			Skill s = all[cue.seed()];
			// Channelled skills do not start a shot from their cast cue.
			if (!s.channel) start(s, null);
			return;
		}

		if (kind == Vfx.Kind.DISINTEGRATION && cue.entity() == myId) {
			start(Skill.DISINTEGRATION, cue.pos());
			return;
		}

		// Early in an aimed shot, a cue from us that names another entity becomes the impact point.
		if (skill != null && shot == Shot.AIMED && now - start < 9 && cue.entity() == myId
				&& cue.target() >= 0 && cue.target() != myId) impactEntity = cue.target();
	}

	/** Arm a shot for the local player, switching to third person if needed. */
	public static void start(Skill s, @Nullable Vec3 at) {
		Shot sh = shot(s);
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer me = mc.player;
		if (sh == null || me == null || mc.level == null) return;
		// Off when disabled, and in test builds unless a test asks for it.
		if (!VfxOptions.closeUps || (TESTING && !inTests)) return;
		// Not during a film unless allowed, and only while the camera is on a living, awake player.
		if (Shake.filmFrom != null && !withFilm) return;
		if (mc.getCameraEntity() != me || me.isSleeping() || me.isDeadOrDying()) return;
		// The gap applies only when no shot is running, so a big skill cast mid-shot restarts the
		// shot at once. A debug time skips the gap.
		if (skill == null && now - lastStart < GAP && debugTime < 0) return;

		skill = s;
		shot = sh;
		shotPlayer = me;
		shotLevel = mc.level;
		start = now;
		lastStart = now;
		yaw0 = me.getYRot();
		// Reset before aim(), which may set impactEntity to the entity it picks.
		impactEntity = -1;
		impact = at != null ? at : aim(me, 40);

		// forcedThird records that the view was changed here, so stop() can switch back only views
		// it changed itself.
		if (mc.options.getCameraType().isFirstPerson()) {
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			forcedThird = true;
		}
	}

	public static void stop() {
		if (skill == null) return;
		skill = null;
		shotPlayer = null;
		shotLevel = null;
		Minecraft mc = Minecraft.getInstance();
		// First person is restored only if the player has not picked another view during the shot.
		if (forcedThird && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK)
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		forcedThird = false;
	}

	/**
	 * Advances the clock and ends the shot when it runs out, or when the player, level or camera
	 * it was started with is gone.
	 */
	static void tick() {
		now++;
		if (skill == null) return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer me = mc.player;
		// With a debug time set, the shot never ends on time; only the other conditions below end
		// it.
		boolean over = debugTime < 0 && now - start >= LENGTH;
		// Player and level are compared by identity, so a new player or level instance (for
		// example after respawn or a dimension change) ends the shot.
		if (over || me == null || me != shotPlayer || mc.level != shotLevel
				|| me.isDeadOrDying() || mc.getCameraEntity() != me || !VfxOptions.closeUps) stop();
	}

	/** Stops any shot and lifts the gap between shots. */
	static void clear() {
		stop();
		// Half of Long.MIN_VALUE keeps now - lastStart from overflowing while still reading as far
		// longer than GAP.
		lastStart = Long.MIN_VALUE / 2;
	}

	// ---- camera ----

	/**
	 * Camera position, yaw and pitch for this frame, or {@code null} to keep the vanilla camera.
	 */
	public static double @Nullable [] camera(Vec3 vanillaPos, float vanillaYaw, float vanillaPitch,
											 float partialTick) {
		if (skill == null) return null;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer me = mc.player;
		Level level = mc.level;
		if (me == null || level == null) return null;

		float t = time(partialTick);
		float w = Draw.easeInOut(Draw.ramp(t, 0, IN)) * (1 - Draw.easeInOut(Draw.ramp(t, OUT, LENGTH)));
		// Near-zero blend means the vanilla camera is unchanged, so it is left alone instead of
		// computing a shot.
		if (w <= 0.001f) return null;

		Vec3 feet = me.getPosition(partialTick);
		float h = me.getBbHeight();
		// Distances scale with body height against a 1.8-block player, floored at 0.8: height 0.9
		// gives 0.8, height 3.6 gives 2.
		float s = Math.max(0.8f, h / 1.8f);
		Vec3 chest = feet.add(0, h * 0.62, 0);
		Vec3 head = feet.add(0, h * 0.85, 0);

		Vec3 fwd = horizontal(yaw0);
		Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
		Vec3 hit = impactNow(level, partialTick);

		// ---- A: chase. In front and to the side, drifting around as the skill builds.
		float drift = Draw.ramp(t, 0, TURN1) * 0.25f;
		Vec3 aDir = rotate(fwd.scale(2.6 - drift * 0.8).add(right.scale(1.2)), drift * 0.6f);
		Vec3 aPos = clip(level, chest, chest.add(aDir.scale(s)).add(0, 0.15 * s, 0), me);
		Vec3 aLook = feet.add(0, h * 0.72, 0);

		// ---- B: payoff.
		Vec3 bPos, bLook;
		if (shot == Shot.AIMED) {
			// Over the shoulder, looking from the caster toward the impact.
			Vec3 to = new Vec3(hit.x - feet.x, 0, hit.z - feet.z);
			// Within one block horizontally the direction to the impact is unstable, so the facing
			// at cast time is used instead.
			Vec3 f = to.lengthSqr() < 1 ? fwd : to.normalize();
			Vec3 r = new Vec3(-f.z, 0, f.x);
			double far = Math.min(Math.sqrt(to.lengthSqr()), 30);
			bPos = clip(level, head, head.add(f.scale(-3.0 * s)).add(r.scale(1.6 * s))
					.add(0, 0.7 * s, 0), me);
			// The look point sits 72% of the way from the chest toward a point at most 30 blocks
			// out, at the impact's height.
			bLook = chest.lerp(feet.add(f.scale(far)).add(0, hit.y - feet.y, 0), 0.72);
		} else {
			// Slowly swinging around the caster.
			float swing = Draw.ramp(t, TURN0, LENGTH) * 0.35f;
			Vec3 off = rotate(fwd.scale(4.6).add(right.scale(-2.2)), -swing);
			bPos = clip(level, chest, feet.add(off.scale(s)).add(0, 0.35 * s, 0), me);
			bLook = feet.add(0, h * 0.78, 0);
		}

		// Position orbits around the chest from A to B; yaw and pitch are blended separately.
		float k = Draw.easeInOut(Draw.ramp(t, TURN0, TURN1));
		// Orbit radius floor grows with body height: height 1.8 gives 1.82, height 1.0 gives 1.6.
		double minR = Math.max(1.6, 0.9 * h + 0.2);
		Vec3 pos = orbit(chest, aPos, bPos, k, minR);
		float[] aRot = look(aPos, aLook);
		float[] bRot = look(bPos, bLook);
		float yaw = lerpAngle(aRot[0], bRot[0], k);
		float pitch = Mth.lerp(k, aRot[1], bRot[1]);

		// The blend from the vanilla camera also orbits rather than cutting through the body, and
		// the result is clipped against blocks again.
		Vec3 out = clip(level, chest, orbit(chest, vanillaPos, pos, w, minR), me);
		return new double[]{out.x, out.y, out.z,
				lerpAngle(vanillaYaw, yaw, w), Mth.lerp(w, vanillaPitch, pitch)};
	}

	private static Vec3 impactNow(Level level, float partialTick) {
		if (impactEntity >= 0) {
			Entity e = level.getEntity(impactEntity);
			// A tracked entity is aimed at mid-body; once it is gone the last stored point is
			// used.
			if (e != null) return e.getPosition(partialTick).add(0, e.getBbHeight() * 0.5, 0);
		}
		return impact;
	}

	/**
	 * Where the player is aiming: the first living entity along the look ray, else the block it
	 * hits, else the ground below the ray's end.
	 */
	private static Vec3 aim(LocalPlayer me, double range) {
		Vec3 eye = me.getEyePosition();
		Vec3 look = me.getLookAngle();
		Vec3 end = eye.add(look.scale(range));
		Level level = me.level();
		BlockHitResult block = level.clip(new ClipContext(eye,
				end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, me));
		Vec3 stop = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
		// The box covers the whole ray plus one block on every side, so entities near the ray's
		// edge are found.
		AABB box = me.getBoundingBox().expandTowards(look.scale(range)).inflate(1);
		EntityHitResult ent = ProjectileUtil.getEntityHitResult(me, eye, stop, box,
				e -> e instanceof LivingEntity && e != me && !e.isSpectator() && e.isPickable(),
				eye.distanceToSqr(stop));
		if (ent != null) {
			impactEntity = ent.getEntity().getId();
			return ent.getLocation();
		}
		if (block.getType() != HitResult.Type.MISS) return stop;
		// With no block or entity hit, the ray's end is dropped straight down by range blocks to
		// find the ground.
		BlockHitResult down = level.clip(new ClipContext(end,
				end.add(0, -range, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, me));
		return down.getType() == HitResult.Type.MISS ? end : down.getLocation();
	}

	// ---- math ----

	/** Pulls {@code to} back toward {@code from} so it stays a little short of any block in between. */
	private static Vec3 clip(Level level, Vec3 from, Vec3 to, Entity me) {
		BlockHitResult hit = level.clip(new ClipContext(from, to,
				ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, me));
		if (hit.getType() == HitResult.Type.MISS) return to;
		Vec3 d = to.subtract(from);
		double len = d.length();
		// Stays 0.3 short of the hit, but never closer than 0.4 to from: a hit 2 blocks out gives
		// 1.7.
		double keep = Math.max(0.4, from.distanceTo(hit.getLocation()) - 0.3);
		// A zero-length segment cannot be scaled, so the target is returned unchanged.
		return len < 1e-6 ? to : from.add(d.scale(keep / len));
	}

	/** Arc from A to B around the centre, with height blended linearly. */
	private static Vec3 orbit(Vec3 c, Vec3 a, Vec3 b, float t, double minR) {
		double ax = a.x - c.x, az = a.z - c.z, bx = b.x - c.x, bz = b.z - c.z;
		double ra = Math.sqrt(ax * ax + az * az), rb = Math.sqrt(bx * bx + bz * bz);
		// An end point on the centre has no angle, so a straight blend is used.
		if (ra < 1e-4 || rb < 1e-4) return a.lerp(b, t);
		double angA = Math.atan2(az, ax), angB = Math.atan2(bz, bx);
		// Wrapping to ±180 degrees makes the arc take the shorter way around.
		double d = Mth.wrapDegrees((float) Math.toDegrees(angB - angA)) * Mth.DEG_TO_RAD;
		double ang = angA + d * t;
		// Keep the radius from collapsing toward the centre mid-swing.
		double r = Mth.lerp(t, ra, rb);
		// The floor is zero at both ends and peaks at t = 0.5, so end points are unchanged. With
		// ra 0.2, rb 2 and minR 1.8, mid-swing gives max(1.1, 1.8) = 1.8.
		double floor = Math.min(minR, Math.max(ra, rb)) * Math.sin(Math.PI * t);
		r = Math.max(r, floor);
		return new Vec3(c.x + Math.cos(ang) * r, Mth.lerp(t, a.y, b.y), c.z + Math.sin(ang) * r);
	}

	private static Vec3 horizontal(float yawDeg) {
		float r = yawDeg * Mth.DEG_TO_RAD;
		// Minecraft yaw convention: yaw 0 faces +z, yaw 90 faces -x.
		return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
	}

	private static Vec3 rotate(Vec3 v, float radians) {
		double c = Math.cos(radians);
		double sn = Math.sin(radians);
		return new Vec3(v.x * c - v.z * sn, v.y, v.x * sn + v.z * c);
	}

	private static float[] look(Vec3 eye, Vec3 at) {
		double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
		// Inverse of horizontal(): the same yaw convention, so yaws from here mix with the
		// player's own.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		return new float[]{yaw, pitch};
	}

	private static float lerpAngle(float a, float b, float t) {
		// Blends the short way around: from 170 to -170 at t = 0.5 gives 180, not 0.
		return a + Mth.wrapDegrees(b - a) * t;
	}

	// ---- state ----

	public static volatile boolean withFilm;
	public static volatile float debugTime = -1;
	public static volatile boolean inTests;
	private static final boolean TESTING = FabricLoader.getInstance().isModLoaded("pelvanor_tempest_test");
	private static long now;
	private static long start = Long.MIN_VALUE / 2;
	private static long lastStart = Long.MIN_VALUE / 2;
	private static @Nullable Skill skill;
	private static Shot shot = Shot.AIMED;
	private static float yaw0;
	private static Vec3 impact = Vec3.ZERO;
	private static int impactEntity = -1;
	/**
	 * Held as Object only for identity comparison in tick().
	 */
	private static @Nullable Object shotPlayer;
	private static @Nullable Object shotLevel;
	private static boolean forcedThird;
}
