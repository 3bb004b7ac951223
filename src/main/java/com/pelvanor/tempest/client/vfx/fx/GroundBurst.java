package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Tex;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Shared ground work: slams, shockwave cores, landing pressure. One seed builds
 * one burst; callers stagger the calls for rings and slams.
 */
public final class GroundBurst {

    private GroundBurst() {
    }

    /**
     * The classic slam: billboard puffs that grow and drift outward, a few tumbling chips, and
     * optionally a crack card. This builds one burst only.
     */
    static void burst(Draw d, long seed, Vec3 at, float radius, float time, float life,
                      int rgb, float alpha, boolean cracks) {
        if (time < 0 || alpha <= 0.004f) return;
        // The radius is floored at 0.6. Counts grow with it: r = 2 gives 11 puffs (cap 18) and 9
        // chips (cap 16).
        float r = Math.max(0.6f, radius);
        puffs(d, seed, at, time, 0, 18, r * 0.15f, r, Math.min(18, 6 + (int) (r * 2.5f)), rgb, alpha);
        chips(d, seed + 11L, at, r, time, Math.min(16, 5 + (int) (r * 2.0f)), alpha);
        if (cracks) crack(d, seed, at, r * 0.6f, time, life, alpha);
    }

    /** Puffs from the center outward; birth stagger keeps them from popping together. */
    static void puffs(Draw d, long seed, Vec3 at, float time, float start, float dur,
                      float r0, float r1, int n, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        for (int i = 0; i < n; i++) {
            // Each puff is born up to 35% of dur after start.
            float born = start + dur * 0.35f * Draw.rand(seed, i, 91);
            // Each puff lasts 55–100% of dur, never under 1 tick, which keeps the division
            // bounded.
            float f = (time - born) / Math.max(1f, dur * (0.55f + 0.45f * Draw.rand(seed, i, 92)));
            // Puffs outside their own lifetime are skipped.
            if (f <= 0 || f >= 1) continue;
            float ang = Draw.rand(seed, i, 93) * Mth.TWO_PI;
            float reach = Mth.lerp(0.25f + 0.75f * Draw.rand(seed, i, 94), r0, r1);
            float out = r0 + (reach - r0) * Draw.easeOut(f);
            Vec3 p = at.add(Mth.cos(ang) * out + Draw.noise(seed + i, f * 3f) * 0.3,
                    0.2 + (0.4 + 0.9 * Draw.rand(seed, i, 95)) * f, Mth.sin(ang) * out);
            float near = EvolvedFxB.nearFade(d, p, 1f, 2.5f);
            if (near <= 0) continue;
            float size = (0.4f + 0.5f * Draw.rand(seed, i, 96)) * (0.7f + 1.3f * f) * (0.6f + 0.25f * r1);
            // Sprite size is capped at 3.2.
            Paint.sprite(d, Tex.SMOKE, false, p, Math.min(3.2f, size),
                    ang + f, (int) (f * 15f), rgb, alpha * Draw.hump(f) * near);
        }
    }

    /** A few chips tumbling out on ballistic arcs. */
    static void chips(Draw d, long seed, Vec3 at, float r, float time, int n, float alpha) {
        for (int i = 0; i < n; i++) {
            // Chips are born up to 2 ticks late.
            float age = time - 2f * Draw.rand(seed, i, 81);
            if (age < 0) continue;
            // Each chip flies for 12–18 ticks.
            float f = age / (12f + 6f * Draw.rand(seed, i, 82));
            if (f >= 1) continue;
            float ang = Draw.rand(seed, i, 83) * Mth.TWO_PI;
            float dist = r * (0.3f + 0.7f * Draw.rand(seed, i, 84));
            float up = 1.2f + 1.6f * Draw.rand(seed, i, 85);
            // Height follows a parabola that starts at 0.15 and ends at f = 1 at −0.25, just below
            // the start, whatever up is.
            Vec3 p = at.add(Mth.cos(ang) * dist * f,
                    0.15 + up * f - (up + 0.4) * f * f,
                    Mth.sin(ang) * dist * f);
            // Chips fade over the last 30% of their flight.
            Paint.sprite(d, Tex.ROCKS, false, p,
                    (0.08f + 0.1f * Draw.rand(seed, i, 86)) * Math.min(2f, 0.7f + 0.2f * r),
                    age * 0.5f + i, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF,
                    alpha * (1 - Draw.ramp(f, 0.7f, 1f)));
        }
    }

    /** The impact crack card: pops in, then fades over the last ten ticks of life. */
    static void crack(Draw d, long seed, Vec3 at, float r, float time, float life, float alpha) {
        // The card pops in over 3 ticks with overshoot. It fades over the last 10 ticks before
        // life.
        float k = Draw.easeOutBack(Draw.clamp01(time / 3f)) * (1 - Draw.ramp(time, life - 10f, life));
        if (k <= 0.004f) return;
        // The overshoot enlarges the card, while alpha is capped at 1. Rotation steps by 0.9 over
        // seven seed-picked angles, which are negative for negative seeds.
        d.alpha(Tex.CRACK).ground(at.add(0, 0.03, 0), Math.max(0.3f, r) * Math.max(0.01f, k),
                seed % 7L * 0.9f, Draw.argb(0.8f * alpha * Math.min(1f, k), 0x241C16));
    }

}
