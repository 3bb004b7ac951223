package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hit feedback: pairs a hit's flash, hit-stop, shake and screen effects.
 * Art, finisher and ultimate are one family at three intensities.
 */
public final class Impact {

    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    private Impact() {}

    /** Art/skill hit. Pass no victims for solo casts. */
    public static void art(Vec3 at, int rgb, int... victims) {
        Screen.burst(Draw.whiter(rgb, 0.6f)).at(at, 24).strength(0.42f).time(0, 1, 2).play();
        Shake.kick(at, DOWN, 1.7f, 6);
        Screen.fov(-3).at(at, 24).time(1, 0, 5).play();
        // Victims flash white for 2 frames and freeze for 1.
        struck(victims, 2, 1);
        flare(at, rgb, 1.2f);
        sparks(at, null, rgb, 0.6f);
    }

    /** Heavier hit with a longer freeze on the victims. */
    public static void finisher(Vec3 at, int rgb, int... victims) {
        Screen.flash(Draw.whiter(rgb, 0.75f)).at(at, 40).strength(0.68f).time(0, 1, 4).play();
        Screen.burst(0x00FFFFFF).at(at, 40).strength(0.5f).play();
        Screen.lines(0).at(at, 32).strength(0.7f).time(0, 3, 4).play();
        Screen.fov(-5).at(at, 40).time(1, 0, 6).play();
        Shake.add(at, 1.4f, 14);
        Shake.kick(at, DOWN, 2.0f, 8);
        // Same white flash as art, but the freeze is 3 frames.
        struck(victims, 2, 3);
        flare(at, rgb, 2.0f);
        sparks(at, null, rgb, 1.0f);
    }

    /**
     * Strongest hit. With {@code invert} the opening flash becomes a short screen inversion
     * followed by a white flash.
     */
    public static void ultimate(Vec3 at, int rgb, boolean invert, int... victims) {
        if (invert) {
            Screen.invert().at(at, 64).time(0, 1, 0).play();
            // Starts one step after the inversion, so the white flash follows it instead of
            // overlapping it.
            Screen.flash(0x00FFFFFF).at(at, 64).strength(0.85f).after(1).time(0, 1, 5).play();
        } else {
            Screen.flash(Draw.whiter(rgb, 0.8f)).at(at, 64).strength(0.85f).time(0, 2, 6).play();
        }
        // Everything freezes for 4 here, so the victims below get a hold of 0 and receive only the
        // white flash.
        HitStop.freezeAll(4);
        Shake.add(at, 2.3f, 20);
        Shake.kick(at, DOWN, 2.8f, 10);
        Screen.lines(0).at(at, 48).strength(0.85f).time(0, 4, 6).play();
        Screen.fov(-8).at(at, 64).time(1, 1, 8).play();
        Screen.gloom(Draw.lerpRgb(rgb, 0, 0.85f)).at(at, 64).strength(0.45f).time(2, 10, 30).play();
        struck(victims, 2, 0);
        flare(at, rgb, 3.2f);
        sparks(at, null, rgb, 1.6f);
    }

    /** Flashes each victim white and optionally freezes it. @param hold freeze frames (0 = none). */
    public static void struck(int[] victims, int white, int hold) {
        // An empty array does nothing. A null array throws.
        for (int id : victims) {
            HitStop.white(id, white);
            if (hold > 0) HitStop.freeze(id, hold);
        }
    }

    public static void flare(Vec3 at, int rgb, float size) {
        VfxClient.spawn(new Flare(at, rgb, size));
    }

    /** Spark burst at the hit point; {@code travel} may be {@code null}. Nothing is spawned for non-positive power. */
    public static void sparks(Vec3 at, @Nullable Vec3 travel, int rgb, float power) {
        // Anything at or below zero spawns nothing, including the zero power that would otherwise
        // give the minimum lifetime.
        if (power <= 0.0f) return;
        VfxClient.spawn(new Sparks(at, travel, rgb, power));
    }

    static final class Sparks extends Effect {
        Sparks(Vec3 at, @Nullable Vec3 travel, int rgb, float power) {
            // A null travel becomes a zero vector. Lifetime is 12 + round(4·power), e.g. power 1.0
            // gives 16 and 1.6 gives 18. The seed is a hash of the position truncated to int.
            super(new Vfx.CueS2C(-1, at.x, at.y, at.z,
                    travel == null ? 0 : (float) travel.x, travel == null ? 0 : (float) travel.y,
                    travel == null ? 0 : (float) travel.z,
                    power, 0, 12 + Math.round(4 * power), rgb, -1, -1, 0,
                    (int) (at.x * 131 + at.y * 71 + at.z * 37)));
        }

        @Override
        protected void render(Draw d) {
            float t = time(d), p = size;
            Ending e = landing();
            // Count grows with power but is capped at 28, reached from power 1.75 (round(27.5) =
            // 28). Power 1.6 gives 26.
            int n = Math.min(28, Math.round(10 + 10 * p));
            e.shell(d, seed, t, life * 0.8f, n, 0.7f + 0.9f * p,
                    Draw.whiter(color, 0.3f), Math.min(1f, 0.6f + 0.3f * p));
            // Spray only when a surface is close by
            if (!e.air() && e.touches(pos, 1.2f)) {
                e.spray(d, Tex.SPARK, true, seed + 3, t, life, n,
                        0.8f + 1.0f * p, 0.05f, Draw.whiter(color, 0.5f), 1f);
            }
            // One thin ring at the contact point
            float k = Draw.ramp(t, 0, 9);
            // The ring is drawn only while k is below 1, i.e. until the 0..9 ramp completes.
            if (k < 1f) {
                float r = 0.3f + (0.8f + 1.1f * p) * Draw.easeOut(k);
                int c0 = Draw.argb(0f, color);
                int c1 = Draw.argb(0.55f * (1f - k), Draw.whiter(color, 0.4f));
                // Near a surface or in open air, the ending's own ring is used. Otherwise a
                // free-standing ring is placed at pos.
                if (e.touches(pos, 1.2f) || e.air()) {
                    // The radius starts at 0.3, so the inner edge is clamped to keep it from going
                    // negative.
                    e.ring(d.add(Tex.RING_SOFT), Math.max(0, r - 0.5f), r, 40, c0, c1);
                } else {
                    Ending.airRing(d.add(Tex.RING_SOFT), pos, Math.max(0, r - 0.5f), r, 40, 0f, 1f, c0, c1);
                }
            }
        }
    }

    /** Brief flash at the contact point: glow, core, a horizontal streak and an expanding ring. */
    static final class Flare extends Effect {
        Flare(Vec3 at, int rgb, float size) {
            // Lives 8 ticks. The seed uses only x and z, so flares stacked vertically share one.
            super(new Vfx.CueS2C(-1, at.x, at.y, at.z, 0, 0, 0,
                    size, 0, 8, rgb, -1, -1, 0, (int) (at.x * 31 + at.z * 17)));
        }

        @Override
        protected void render(Draw d) {
            float k = t(d), a = 1f - Draw.easeIn(k), open = Draw.easeOut(k);
            // Skips all four sprites once the flare is almost fully faded.
            if (a <= 0.01f) return;
            float s = size;
            // Draws at landing().clear(...) with a 0.8×size margin, not at the raw position.
            Vec3 pos = landing().clear(this.pos, s * 0.8f);
            Mesh blobs = d.add(Tex.GLOW);
            blobs.sprite(pos, s * (1.4f + 1.2f * open), 0, Draw.argb(0.55f * a, color));
            d.add(Tex.GLOW_CORE).sprite(pos, s * (0.55f + 0.35f * open), 0, Draw.argb(0.95f * a, Draw.whiter(color, 0.85f)));
            // The shape that makes this a flare and not just a glow: horizontal sparkle spikes
            d.add(Tex.FLARE).sprite(pos.x, pos.y, pos.z, s * (2.2f + 1.4f * open), s * 0.22f, 0,
                    Tex.FULL, Draw.argb(0.6f * a, Draw.whiter(color, 0.5f)));
            d.add(Tex.RING_SOFT).sprite(pos, s * (0.6f + 2.4f * open), 0,
                    Draw.argb(0.5f * a * (1f - open * 0.5f), Draw.whiter(color, 0.4f)));
        }
    }
}
