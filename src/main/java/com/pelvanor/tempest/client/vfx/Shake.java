/*
 * Accumulates camera shake as a yaw and pitch offset from two kinds of queued events: quakes,
 * which add noise jitter that fades with age and distance, and kicks, which push the view along a
 * direction and spring back. Both lists share a tick counter advanced by tick(), which also drops
 * expired entries. offset() sums everything for the current frame and returns null when the result
 * would be negligible.
 */
package com.pelvanor.tempest.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class Shake {
	private record Quake(Vec3 at, float strength, long start, int ticks) {
	}

	private record Kick(Vec3 at, float yaw, float pitch, long start, int ticks) {
	}

	private static final List<Quake> QUAKES = new ArrayList<>();
	private static final List<Kick> KICKS = new ArrayList<>();
	/**
	 * Counts tick() calls rather than game time; every start stamp is compared against it.
	 */
	private static long now;

	@Nullable
	public static Vec3 filmFrom;
	public static float filmYaw, filmPitch;

	private Shake() {
	}

	public static void add(final Vec3 at, final float strength, final int ticks) {
		QUAKES.add(new Quake(at, strength, now, ticks));
	}

	public static void kick(final Vec3 at, final Vec3 dir, final float degrees, final int ticks) {
		if (dir.lengthSqr() < 1.0E-8 || ticks <= 0) {
			return;
		}
		final Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
		final Vector3fc left = cam.leftVector();
		final Vector3fc up = cam.upVector();
		final Vec3 d = dir.normalize();
		// The normalized direction is projected onto the camera's left axis: a direction straight
		// along left with 3 degrees gives a yaw of -3.
		final float yaw = (float) -(d.x * left.x() + d.y * left.y() + d.z * left.z()) * degrees;
		final float pitch = (float) -(d.x * up.x() + d.y * up.y() + d.z * up.z()) * degrees;
		// Kicks beyond 32 are silently dropped.
		if (KICKS.size() < 32) {
			KICKS.add(new Kick(at, yaw, pitch, now, ticks));
		}
	}

	static void tick() {
		now++;
		// An entry survives while elapsed equals ticks, so it lasts ticks + 1 ticks.
		QUAKES.removeIf(q -> now - q.start > q.ticks);
		KICKS.removeIf(k -> now - k.start > k.ticks);
	}

	static void clear() {
		QUAKES.clear();
		KICKS.clear();
	}

	private static float spring(final float t, final int ticks) {
		if (t < 1.2f) {
			return Draw.easeOut(t / 1.2f);
		}
		// After a 1.2 tick ease-out rise, the curve decays as (1-x)² times cos(1.5πx) and
		// overshoots below zero; at x = 0.5 it is 0.25 × cos(0.75π) ≈ -0.18.
		final float x = Draw.clamp01((t - 1.2f) / Math.max(1.0f, ticks - 1.2f));
		return (1.0f - x) * (1.0f - x) * Mth.cos(x * Mth.PI * 1.5f);
	}

	public static float @Nullable [] offset(final float partialTick) {
		if (QUAKES.isEmpty() && KICKS.isEmpty()) {
			return null;
		}
		final Minecraft mc = Minecraft.getInstance();
		final Entity viewer = mc.getCameraEntity();
		if (viewer == null) {
			return null;
		}
		final float scale = ((Double) mc.options.screenEffectScale().get()).floatValue();
		if (scale <= 0.001f) {
			return null;
		}
		final Vec3 eye = viewer.getEyePosition(partialTick);
		float amp = 0.0f;
		for (final Quake q : QUAKES) {
			final float t = Draw.clamp01((now - q.start + partialTick) / q.ticks);
			final float near = 1.0f - Draw.ramp((float) eye.distanceTo(q.at), 4.0f, 40.0f);
			// Quadratic fade: halfway through its life (t = 0.5) a quake contributes a quarter of
			// its strength.
			amp += q.strength * (1.0f - t) * (1.0f - t) * near;
		}
		float yaw = 0.0f;
		float pitch = 0.0f;
		if (amp >= 0.01f) {
			amp = Math.min(amp, 3.0f);
			// Wall-clock time drives the jitter, and separate seeds and rates keep yaw and pitch
			// from moving in step.
			final double time = System.nanoTime() / 1.0E9;
			yaw = Draw.noise(17L, (float) (time * 28.0)) * amp;
			pitch = Draw.noise(29L, (float) (time * 31.0)) * amp;
		}
		for (final Kick k : KICKS) {
			final float near = 1.0f - Draw.ramp((float) eye.distanceTo(k.at), 6.0f, 40.0f);
			final float f = spring(now - k.start + partialTick, k.ticks) * near;
			yaw += k.yaw * f;
			pitch += k.pitch * f;
		}
		if (Math.abs(yaw) < 0.005f && Math.abs(pitch) < 0.005f) {
			return null;
		}
		// Clamping to ±6 happens before the screen effect scale, so that option reduces even a
		// clamped shake.
		yaw = Mth.clamp(yaw, -6.0f, 6.0f) * scale;
		pitch = Mth.clamp(pitch, -6.0f, 6.0f) * scale;
		return new float[]{yaw, pitch};
	}
}
