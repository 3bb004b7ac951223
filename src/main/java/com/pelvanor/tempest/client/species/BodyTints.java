package com.pelvanor.tempest.client.species;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/**
 * Per-entity body tint with an optional overlay texture, eased in and out
 * over its lifetime.
 */
public final class BodyTints {
    /** Fade length both into and out of a tint. */
    private static final long EASE_NANOS = 400_000_000L;

    /** A tint plus the moment it starts and the moment it fully leaves. */
    private record Tint(int rgb, long start, long end, @Nullable Identifier overlay, boolean hidesHurt) {
    }

    /**
     * Keyed by entity id, and a new set replaces any tint already held for that id. Expired
     * entries are removed only when they are queried.
     */
    private static final Map<Integer, Tint> TINTS = new HashMap<>();

    private BodyTints() {
    }

    /** Paint an entity's body for a number of ticks (20 = 1 second), easing in and out. */
    public static void set(int entityId, int rgb, int ticks) {
        set(entityId, rgb, ticks, null, false);
    }

    /** As above, plus an overlay texture and whether the hurt flash is suppressed. */
    public static void set(int entityId, int rgb, int ticks, @Nullable Identifier overlay, boolean hidesHurt) {
        long now = System.nanoTime();
        // 50 ms per tick, so 20 ticks = 1 s. The end includes the fade-out, which means a tint
        // under 16 ticks never reaches full strength.
        TINTS.put(entityId, new Tint(rgb, now, now + (long) ticks * 50_000_000L, overlay, hidesHurt));
    }

    public static void clear(int entityId) {
        TINTS.remove(entityId);
    }

    public static void clearAll() {
        TINTS.clear();
    }

    /** The active tint, dropping it once it has fully eased away. */
    private static @Nullable Tint live(int entityId) {
        Tint t = TINTS.get(entityId);
        if (t != null && System.nanoTime() >= t.end) {
            TINTS.remove(entityId);
            return null;
        }
        return t;
    }

    /**
     * 0..1 ease envelope: ramps 0&rarr;1 at the start, holds, 1&rarr;0 at the end.
     * An expired tint is dropped.
     */
    public static float strength(int entityId) {
        Tint t = live(entityId);
        if (t == null) {
            return 0.0F;
        }
        long now = System.nanoTime();
        // Each ramp takes 0.4 s (8 ticks). A 10-tick tint peaks at 0.25 s with strength 0.625.
        float in = Math.min(1.0F, (now - t.start) / (float) EASE_NANOS);
        float out = Math.min(1.0F, (t.end - now) / (float) EASE_NANOS);
        // Keeps the result at 0 or above if now passes end after the expiry check.
        return Math.max(0.0F, Math.min(in, out));
    }

    /** Eased ARGB multiply color; WHITE when no or expired tint. */
    public static int get(int entityId) {
        Tint t = live(entityId);
        if (t == null) {
            return 0xFF_FF_FF_FF;
        }
        float k = strength(entityId);
        // Lerp 255&rarr;tint by k so the multiply color fades in step with the overlay.
        int r = (int) (255 + (ARGB.red(t.rgb) - 255) * k);
        int g = (int) (255 + (ARGB.green(t.rgb) - 255) * k);
        int b = (int) (255 + (ARGB.blue(t.rgb) - 255) * k);
        return ARGB.color(255, r, g, b);
    }

    /** The overlay texture to draw over the body, or null when none is set or the tint has expired. */
    public static @Nullable Identifier overlay(int entityId) {
        Tint t = live(entityId);
        return t == null ? null : t.overlay;
    }

    /** Overlay ARGB instance color; alpha rides {@link #strength} so it fades in step. */
    public static int overlayColor(int entityId) {
        // Peaks at alpha 140 out of 255 at full strength, since 0.55 × 255 rounds to 140.
        return ARGB.color(Math.round(0.55F * 255.0F * strength(entityId)), 0xFF, 0xFF, 0xFF);
    }

    /** Whether the hurt flash should be suppressed. */
    public static boolean hidesHurt(int entityId) {
        Tint t = live(entityId);
        return t != null && t.hidesHurt;
    }

    /** Overlay strength at the eased peak. */
    public static final float OVERLAY_ALPHA = 0.55F;
}
