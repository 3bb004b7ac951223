package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Tex;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Shared drawing helpers for the effects: discs, flashes, flares, sprite-sheet frames,
 * particle streams and bursts, lightning bolts, curved ribbon strands, flames and streaks.
 */
final class Paint {
    /**
     * Static helpers only; never instantiated.
     */
    private Paint() {
    }

    // --------------------------------------------------------------- painterly

    /** A textured disc with a faint wider glow disc behind it. */
    static void circle(Draw d, Tex tex, Vec3 center, Vec3 normal, float radius, float spin, int rgb, float alpha) {
        // Draws that would be too faint or too small to see are skipped. The glow disc is 8% wider
        // and has 22% of the alpha.
        if (alpha <= 0.004f || radius <= 0.01f) return;
        d.add(tex).disc(center, normal, radius, spin, Tex.FULL, Draw.argb(alpha, rgb));
        d.add(Tex.GLOW).disc(center, normal, radius * 1.08f, 0f, Tex.FULL, Draw.argb(alpha * 0.22f, rgb));
    }

    static void groundCircle(Draw d, Tex tex, Vec3 center, float radius, float spin, int rgb, float alpha) {
        // Lifted 0.04 so the disc sits just above the ground surface.
        circle(d, tex, center.add(0, 0.04, 0), Draw.UP, radius, spin, rgb, alpha);
    }

    // ----------------------------------------------------------------- motion

    /** Scale and alpha for an effect that opens with an overshoot, holds, then fades out: {scale, alpha}. */
    static float[] openClose(float time, float life, float open, float fade) {
        // open must be above zero, or time / open divides by zero.
        float scale = Draw.easeOutBack(time / open);
        // Fades in over the first 60% of open and out over the last fade ticks. With life 20, open
        // 5 and fade 4, alpha is full from tick 3 to tick 16 and zero at 20.
        float alpha = Math.min(Draw.ramp(time, 0f, open * 0.6f), 1f - Draw.ramp(time, life - fade, life));
        // Both are clamped at zero, so callers never get a negative scale or alpha.
        return new float[]{Math.max(0f, scale), Math.max(0f, alpha)};
    }

    /** A fading flash: a wide coloured bloom under a smaller, whiter core. */
    static void flash(Draw d, Vec3 p, float size, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        d.add(Tex.GLOW).sprite(p, size * 1.8f, 0f, Draw.argb(alpha * 0.6f, rgb));
        d.add(Tex.GLOW_CORE).sprite(p, size, 0f, Draw.argb(alpha, Draw.whiter(rgb, 0.65f)));
    }

    /** One lens-flare sprite. */
    static void flare(Draw d, Vec3 p, float size, float rot, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        d.add(Tex.FLARE).sprite(p, size, rot, Draw.argb(alpha, rgb));
    }

    static void shockwave(Draw d, Vec3 center, float radius, float spin, int rgb, float alpha) {
        if (alpha <= 0.004f || radius <= 0.01f) return;
        d.add(Tex.SHOCKWAVE).disc(center.add(0, 0.06, 0), Draw.UP, radius, spin, Tex.FULL, Draw.argb(alpha, rgb));
    }

    // ------------------------------------------------------------ sprite sheets

    /** Which frame of a sprite sheet to use at a time. */
    static int frame(Tex tex, float time, float fps, boolean loop) {
        int n = tex.frames();
        // time is in ticks and fps is frames per second, at 20 ticks a second. 30 ticks at 24 fps
        // gives frame 36.
        int f = (int) (time * fps / 20f);
        // floorMod keeps looped frames in range even for negative time. One-shot sheets hold their
        // last frame. A sheet with zero frames makes floorMod throw.
        return loop ? Math.floorMod(f, n) : Math.min(n - 1, Math.max(0, f));
    }

    // ------------------------------------------------------------- particles

    /** Called per live mote with its index, a 0→1 life phase and its age. */
    interface Mote {
        void at(int index, float phase, float age);
    }

    /** A continuous emitter: one mote every {@code interval}, each living {@code lifetime}. */
    static void stream(float time, float interval, float lifetime, float spawnUntil, Mote mote) {
        // Only indices that can still be alive are visited. With time 10, interval 0.5 and
        // lifetime 3, these are 14 through 20. interval must be above zero.
        int first = Math.max(0, Mth.floor((time - lifetime) / interval));
        // spawnUntil stops new motes, but ones already spawned live out their lifetime.
        int last = Mth.floor(Math.min(time, spawnUntil) / interval);
        for (int i = first; i <= last; i++) {
            float age = time - i * interval;
            // The floored bounds can include a mote exactly at lifetime or not yet born, so age is
            // checked again.
            if (age < 0 || age >= lifetime) continue;
            mote.at(i, age / lifetime, age);
        }
    }

    /** A one-shot burst: {@code count} motes spawning over {@code stagger} ticks. */
    static void burst(float time, int count, float lifetime, float stagger, long seed, Mote mote) {
        for (int i = 0; i < count; i++) {
            // Spawn times come only from the seed and index, never from time, so each mote keeps
            // the same birth moment from frame to frame.
            float born = Draw.rand(seed, i, 91) * stagger;
            float age = time - born;
            if (age < 0 || age >= lifetime) continue;
            mote.at(i, age / lifetime, age);
        }
    }

    // -------------------------------------------------------------- lightning

    /** Midpoint-jagged bolt between two points. {@code jag} is the deflection scale. */
    static Vec3[] bolt(long seed, Vec3 a, Vec3 b, int depth, float jag) {
        // 2^depth segments and 2^depth + 1 points. Depth 4 gives 17 points.
        int n = 1 << depth;
        Vec3[] pts = new Vec3[n + 1];
        pts[0] = a;
        pts[n] = b;
        Vec3 axis = b.subtract(a);
        // The helper axis is swapped when the bolt is nearly vertical, so the cross product does
        // not collapse.
        Vec3 side1 = axis.cross(Math.abs(axis.normalize().y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 side2 = axis.cross(side1).normalize();
        // Subdivides from coarse to fine. Each pass fills the midpoints of spans step wide.
        // Offsets scale with span length, so deflection shrinks at each level.
        for (int step = n; step > 1; step /= 2) {
            for (int i = 0; i < n; i += step) {
                int mid = i + step / 2;
                double len = pts[i + step].distanceTo(pts[i]);
                float o1 = Draw.signed(seed, mid, step) * jag;
                // The +1000 salt gives the second axis a value independent of the first.
                float o2 = Draw.signed(seed, mid, step + 1000) * jag;
                pts[mid] = pts[i].add(pts[i + step]).scale(0.5)
                        .add(side1.scale(o1 * len)).add(side2.scale(o2 * len));
            }
        }
        return pts;
    }

    /**
     * Draw a lightning curve as tapering ribbons: a soft glow, then either a core and a hot
     * spine (normal) or a bright edge with a dark core over it ({@code dark}).
     */
    static void lightning(Draw d, Vec3[] pts, float width, int glowRgb, float alpha, boolean dark) {
        int n = pts.length;
        float[] wGlow = new float[n], wCore = new float[n], wHot = new float[n], along = new float[n];
        int[] cGlow = new int[n], cCore = new int[n], cHot = new int[n];
        for (int i = 0; i < n; i++) {
            // Needs at least two points; with one, this is 0 / 0.
            float k = (float) i / (n - 1);
            // The far end is 45% as wide as the start. The texture coordinate runs 0 to 4 along
            // the bolt.
            float taper = 1f - 0.55f * k;
            along[i] = k * 4f;
            wGlow[i] = width * 3.2f * taper;
            wCore[i] = width * 0.9f * taper;
            wHot[i] = width * 0.35f * taper;
            cGlow[i] = Draw.argb(alpha * (dark ? 0.35f : 0.55f), glowRgb);
            cCore[i] = Draw.argb(alpha * (dark ? 0.95f : 0.9f), dark ? 0x07030F : Draw.whiter(glowRgb, 0.6f));
            cHot[i] = Draw.argb(alpha, dark ? Draw.whiter(glowRgb, 0.35f) : 0xFFFFFF);
        }
        d.add(Tex.BEAM).ribbon(pts, n, wGlow, cGlow, along, false);
        if (!dark) {
            d.add(Tex.BEAM).ribbon(pts, n, wCore, cCore, along, false);
            d.add(Tex.BEAM).ribbon(pts, n, wHot, cHot, along, false);
            return;
        }
        // Dark: a wider bright edge on the additive pass, with the dark core drawn over it.
        float[] wEdge = new float[n];
        int[] cEdge = new int[n];
        for (int i = 0; i < n; i++) {
            wEdge[i] = wCore[i] * 1.6f;
            // The edge alpha drops to 60% of its start value at the far end.
            cEdge[i] = Draw.argb(alpha * 0.6f * (1f - 0.4f * i / (n - 1)), 0xE8E0FF);
        }
        // The bright edge is drawn first so the dark core, drawn after it, covers its middle.
        d.add(Tex.BEAM_CORE).ribbon(pts, n, wEdge, cEdge, along, false);
        d.dark(Tex.BEAM_CORE).ribbon(pts, n, wCore, cCore, along, false);
    }

    private static int[] scaled(int[] argb, float k) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) out[i] = Draw.scaleAlpha(argb[i], k);
        return out;
    }

    // ------------------------------------------------------------------ roots

    /** Quadratic Bezier from {@code a} through control {@code bend} to {@code b}. */
    static Vec3 curve(Vec3 a, Vec3 bend, Vec3 b, float t) {
        float u = 1f - t;
        // At t = 0.5 this is 0.25·a + 0.5·bend + 0.25·b.
        return a.scale(u * u).add(bend.scale(2f * u * t)).add(b.scale(t * t));
    }

    /**
     * One strand as a ribbon along a Bezier. {@code flow} scrolls the texture along it;
     * {@code headFade}/{@code tailFade} are the portions of the length (0..1) that taper.
     */
    static void strand(Draw d, Tex tex, boolean additive, Vec3 a, Vec3 bend, Vec3 b,
                       int segs, float halfW, int rgb, float alpha, float flow, float headFade, float tailFade) {
        Vec3[] pts = new Vec3[segs + 1];
        float[] w = new float[segs + 1];
        float[] along = new float[segs + 1];
        int[] colors = new int[segs + 1];
        // Length of the control polygon, used only to scale the texture. It is never shorter than
        // the curve itself.
        double len = a.distanceTo(bend) + bend.distanceTo(b);
        for (int i = 0; i <= segs; i++) {
            // segs must be at least 1.
            float t = (float) i / segs;
            pts[i] = curve(a, bend, b, t);
            // tailFade tapers from t = 0 and headFade toward t = 1. A value of zero or less
            // disables that taper.
            float edge = Math.min(tailFade <= 0 ? 1f : Draw.ramp(t, 0f, tailFade),
                    headFade <= 0 ? 1f : 1f - Draw.ramp(t, 1f - headFade, 1f));
            // Faded ends keep 55% of the half-width, so only their alpha reaches zero.
            w[i] = halfW * (0.55f + 0.45f * edge);
            colors[i] = Draw.argb(alpha * edge, rgb);
            // The texture repeats every 8 half-widths. Raising flow scrolls it forward. halfW must
            // not be zero.
            along[i] = (float) (t * len / (halfW * 8f)) - flow;
        }
        (additive ? d.add(tex) : d.alpha(tex)).ribbon(pts, segs + 1, w, colors, along, true);
    }

    // --------------------------------------------------------------- 3-D flames

    /** A flame standing upright at {@code base}. */
    static void flame(Draw d, Tex tex, boolean additive, Vec3 base, float width, float height,
                      int frame, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        (additive ? d.add(tex) : d.alpha(tex))
                .upright(base.x, base.y, base.z, width, height, tex.frame(frame), Draw.argb(alpha, rgb));
    }

    /** A sprite showing one frame of its sheet. */
    static void sprite(Draw d, Tex tex, boolean additive, Vec3 p, float size, float rot, int frame, int rgb, float alpha) {
        if (alpha <= 0.004f || size <= 0.001f) return;
        (additive ? d.add(tex) : d.alpha(tex))
                .sprite(p.x, p.y, p.z, size, size, rot, tex.frame(frame), Draw.argb(alpha, rgb));
    }

    /** A streak centred on {@code center}, lying along a direction. */
    static void along(Draw d, Tex tex, boolean additive, Vec3 center, Vec3 dir, float halfLength, float halfWidth,
                      int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        // A zero direction falls back to +X instead of normalizing a zero vector.
        Vec3 n = dir.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : dir.normalize();
        Vec3 a = center.subtract(n.scale(halfLength));
        Vec3 b = center.add(n.scale(halfLength));
        (additive ? d.add(tex) : d.alpha(tex)).line(a, b, halfWidth, Tex.FULL, true,
                Draw.argb(alpha, rgb), Draw.argb(alpha, rgb));
    }
}
