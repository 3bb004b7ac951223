package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Tex;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Shared authoring helpers for the effect library. A thin, opinionated layer over
 * {@link Draw}: think of Draw as the brush and Paint as the brush strokes you build from it.
 *
 * <p>Everything here is a pure function - no state.
 */
final class Paint {

    private Paint() {}

    // ---- discs & ground -------------------------------------------------

    /** A glowing disc: a rotating additive disc plus a soft, non-rotating additive halo. */
    static void circle(Draw d, Tex tex, Vec3 c, Vec3 n, float r, float rotDeg, int rgb, float a) {
        // Nearly invisible or tiny discs are skipped, so they add no geometry.
        if (a <= 0.004f || r <= 0.01f) return;
        d.add(tex).disc(c, n, r, rotDeg, Tex.FULL, Draw.argb(a, rgb));                      // crisp ring
        d.add(Tex.GLOW).flat(c, n, r * 1.08f, 0f, Tex.FULL, Draw.argb(a * 0.22f, rgb));     // soft halo
    }

    /** Convenience: a {@link #circle} lying flat, just above {@code c.y}. */
    static void groundCircle(Draw d, Tex tex, Vec3 c, float r, float rotDeg, int rgb, float a) {
        // Lifted slightly so the disc does not lie exactly on the surface at c.y.
        circle(d, tex, c.add(0, 0.04, 0), Draw.UP, r, rotDeg, rgb, a);
    }

    // ---- envelopes & easing ---------------------------------------------

    /**
     * Open/close envelope. Returns {@code [scale, alphaMul]}: an ease-out-back spring to full size
     * over {@code open} ticks, then a fade over the final {@code fade} ticks. Never negative.
     */
    static float[] openClose(float age, float life, float open, float fade) {
        float s = Draw.easeOutBack(age / open);
        // Alpha fades in over the first 60% of the open time, ahead of the spring. Taking the
        // minimum with the fade-out means a short life never exceeds either envelope. open must be
        // non-zero.
        float a = Math.min(Draw.ramp(age, 0f, open * 0.6f), 1f - Draw.ramp(age, life - fade, life));
        return new float[] { Math.max(0f, s), Math.max(0f, a) };
    }

    // ---- sprite accents (flash / flare) ---------------------------------

    /** Flash at {@code p}: a whitened glowing core plus a larger soft bloom drawn behind it. */
    static void flash(Draw d, Vec3 p, float size, int rgb, float a) {
        if (a <= 0.004f) return;
        d.add(Tex.GLOW).sprite(p, size * 1.8f, 0f, Draw.argb(a * 0.6f, rgb));
        d.add(Tex.GLOW_CORE).sprite(p, size, 0f, Draw.argb(a, Draw.whiter(rgb, 0.65f)));
    }

    /** Lens flare / star burst at {@code p}. */
    static void flare(Draw d, Vec3 p, float size, float rotDeg, int rgb, float a) {
        if (a <= 0.004f) return;
        d.add(Tex.FLARE).sprite(p, size, rotDeg, Draw.argb(a, rgb));
    }

    /** Expanding shockwave ring lying flat, just above {@code c.y}. */
    static void shockwave(Draw d, Vec3 c, float r, float rotDeg, int rgb, float a) {
        if (a <= 0.004f || r <= 0.01f) return;
        // Lifted higher than groundCircle's 0.04, so both drawn at one centre stay apart.
        d.add(Tex.SHOCKWAVE).ground(c.add(0, 0.06, 0), r, rotDeg, Draw.argb(a, rgb));
    }

    // ---- sheets & animation ---------------------------------------------

    /** Current frame of a sheet. {@code loop} wraps; otherwise clamps to the last frame. */
    static int frame(Tex tex, float age, float fps, boolean loop) {
        int n = tex.frames();
        // age is in ticks and fps is frames per second, with 20 ticks per second. Example: age 30
        // at 10 fps gives frame 15.
        int f = (int) (age * fps / 20f);
        // floorMod keeps a negative frame index inside 0..n-1 when looping. Otherwise the index is
        // clamped to the first or last frame.
        return loop ? Math.floorMod(f, n) : Math.min(n - 1, Math.max(0, f));
    }

    // ---- particle streams -----------------------------------------------

    /**
     * Run a time-series particle stream: spawn one particle every {@code interval} ticks from
     * {@code idx 0..} (up to {@code spawnUntil}), and call {@code fn} for each one still alive.
     * Particle {@code i} was born at {@code i*interval}, so its age is {@code age - i*interval}.
     */
    static void stream(float age, float interval, float life, float spawnUntil, Mote fn) {
        // Only indices whose particle can still be alive are visited. The oldest is born no
        // earlier than age - life, and the newest no later than min(age, spawnUntil). interval
        // must be positive. Example: age 10, interval 2, life 5 gives i = 2..5.
        int min = Math.max(0, Mth.floor((age - life) / interval));
        int max = Mth.floor(Math.min(age, spawnUntil) / interval);
        for (int i = min; i <= max; i++) {
            float a = age - i * interval;
            // The floored bounds can include one particle that has just died or is not yet born.
            // With the example above, i = 2 has age 6 >= life and is skipped.
            if (a < 0 || a >= life) continue;
            fn.at(i, a / life, a);
        }
    }

    /** A fixed set of {@code count} particles, each born at a random time within {@code stagger}. */
    static void burst(float age, int count, float life, float stagger, long seed, Mote fn) {
        for (int i = 0; i < count; i++) {
            // Birth times come only from seed and i, so every frame of an effect sees the same
            // stagger.
            float born = Draw.rand(seed, i, 91) * stagger;
            float a = age - born;
            if (a < 0 || a >= life) continue;
            fn.at(i, a / life, a);
        }
    }

    /** Callback for one live particle in a {@link #stream}/{@link #burst}. */
    interface Mote { void at(int idx, float life01, float age); }

    // ---- lightning -------------------------------------------------------

    /** Midpoint-displaced bolt path from a → b. {@code depth} levels → 2^depth segments. */
    static Vec3[] bolt(long seed, Vec3 a, Vec3 b, int depth, float jag) {
        int segs = 1 << depth;
        Vec3[] pts = new Vec3[segs + 1];
        pts[0] = a;
        pts[segs] = b;
        Vec3 axis = b.subtract(a);
        // The helper vector must not be near-parallel to the axis, or the cross product collapses.
        // A near-vertical bolt therefore uses +X instead of +Y.
        Vec3 arbitrary = Math.abs(axis.normalize().y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = axis.cross(arbitrary).normalize();
        Vec3 v = axis.cross(u).normalize();
        // Each pass halves the step and fills the midpoint between two points that are already
        // set. Endpoints are set first, then the centre, then quarters, and so on. Example: depth
        // 3 gives 8 segments, 9 points and steps 8, 4 and 2.
        for (int step = segs; step > 1; step /= 2) {
            for (int i = 0; i < segs; i += step) {
                int m = i + step / 2;
                // The offset scales with the current sub-segment length, so jag is a relative
                // roughness and shrinks at finer levels.
                double len = pts[i + step].distanceTo(pts[i]);
                float du = Draw.signed(seed, m, step) * jag;
                // A different salt from du keeps the two perpendicular offsets from being equal.
                float dv = Draw.signed(seed, m, step + 1000) * jag;
                pts[m] = pts[i].add(pts[i + step]).scale(0.5).add(u.scale(du * len)).add(v.scale(dv * len));
            }
        }
        return pts;
    }

    /**
     * Layered bolt: soft glow + coloured body + near-white core. When {@code dark}, an additive
     * edge is drawn and the body is drawn with the dark layer in a near-black colour instead.
     */
    static void lightning(Draw d, Vec3[] pts, float width, int glowRgb, float a, boolean dark) {
        int n = pts.length;
        float[] gw = new float[n], cw = new float[n], tw = new float[n];
        float[] u = new float[n];
        int[] cG = new int[n], cC = new int[n], cT = new int[n];
        float across = 4f;
        for (int i = 0; i < n; i++) {
            // pts needs at least two points, or this divides by zero.
            float t = i / (float) (n - 1);
            float taper = 1f - 0.55f * t;                 // bolts taper toward the end point
            // The texture coordinate runs from 0 to 4 along the whole bolt, whatever its length.
            u[i] = t * across;
            gw[i] = width * 3.2f * taper;
            cw[i] = width * 0.9f * taper;
            tw[i] = width * 0.35f * taper;
            cG[i] = Draw.argb(a * (dark ? 0.35f : 0.55f), glowRgb);
            cC[i] = Draw.argb(a * (dark ? 0.95f : 0.9f), dark ? 0x07030F : Draw.whiter(glowRgb, 0.6f));
            cT[i] = Draw.argb(a, dark ? Draw.whiter(glowRgb, 0.35f) : 0xFFFFFF);
        }
        // halo first, then the body layers on top
        d.add(Tex.BEAM).ribbon(pts, n, gw, cG, u, false);
        if (dark) {
            float[] ew = new float[n];
            int[] cE = new int[n];
            // The additive edge is 1.6x the body width and is drawn before the dark body, so it
            // shows only as a rim around it. It fades to 60% of its strength toward the end point.
            for (int i = 0; i < n; i++) { ew[i] = cw[i] * 1.6f; cE[i] = Draw.argb(a * 0.6f * (1f - 0.4f * i / (n - 1)), 0xE8E0FF); }
            d.add(Tex.BEAM_CORE).ribbon(pts, n, ew, cE, u, false);
            d.dark(Tex.BEAM_CORE).ribbon(pts, n, cw, cC, u, false);
        } else {
            d.add(Tex.BEAM).ribbon(pts, n, cw, cC, u, false);
            d.add(Tex.BEAM).ribbon(pts, n, tw, cT, u, false);   // hot near-white inner veins
        }
    }

    private static int[] scaled(int[] a, float k) {
        int[] dst = new int[a.length];
        for (int i = 0; i < a.length; i++) dst[i] = Draw.scaleAlpha(a[i], k);
        return dst;
    }

    // ---- curved strands (beams / chains / ropes) ------------------------

    /** Quadratic Bézier sample. */
    static Vec3 curve(Vec3 a, Vec3 c, Vec3 b, float t) {
        float u = 1 - t;
        return a.scale(u * u).add(c.scale(2 * u * t)).add(b.scale(t * t));
    }

    /**
     * A curved strand drawn as a two-sided ribbon: {@code a → c → b}. {@code tailFade} fades the
     * strand in from {@code a}, {@code headFade} fades it out toward {@code b} (0 disables either);
     * faded parts also narrow. {@code u} advances by arc length so {@code scroll} can flow the
     * texture along it.
     */
    static void strand(Draw d, Tex tex, boolean add, Vec3 a, Vec3 c, Vec3 b,
                       int segs, float halfW, int rgb, float a01, float scroll, float headFade, float tailFade) {
        Vec3[] pts = new Vec3[segs + 1];
        float[] w = new float[segs + 1], u = new float[segs + 1];
        int[] col = new int[segs + 1];
        // The control-polygon length is used as the arc length. It is never shorter than the curve
        // itself.
        double len = a.distanceTo(c) + c.distanceTo(b);
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            pts[i] = curve(a, c, b, t);
            // fade envelope over both ends
            float taperIn = tailFade <= 0 ? 1f : Draw.ramp(t, 0f, tailFade);
            float taperOut = headFade <= 0 ? 1f : 1f - Draw.ramp(t, 1f - headFade, 1f);
            float env = Math.min(taperIn, taperOut);
            // Fully faded ends still keep 55% of the half-width.
            w[i] = halfW * (0.55f + 0.45f * env);
            col[i] = Draw.argb(a01 * env, rgb);
            // The texture repeats once every 8 half-widths of length, so wider strands stretch it
            // proportionally.
            u[i] = (float) (t * len / (halfW * 8f)) - scroll;
        }
        (add ? d.add(tex) : d.alpha(tex)).ribbon(pts, segs + 1, w, col, u, true);
    }

    // ---- sprite arrays (flames / crowns / embers) -----------------------

    /** A flame: an upright sheet showing the given animation frame. */
    static void flame(Draw d, Tex tex, boolean add, Vec3 base, float w, float h, int frame, int rgb, float a) {
        if (a <= 0.004f) return;
        (add ? d.add(tex) : d.alpha(tex)).upright(base.x, base.y, base.z, w, h, tex.frame(frame), Draw.argb(a, rgb));
    }

    /** One square, rotated sprite showing the given frame. */
    static void sprite(Draw d, Tex tex, boolean add, Vec3 p, float size, float rot, int frame, int rgb, float a) {
        if (a <= 0.004f || size <= 0.001f) return;
        (add ? d.add(tex) : d.alpha(tex)).sprite(p.x, p.y, p.z, size, size, rot, tex.frame(frame), Draw.argb(a, rgb));
    }

    /**
     * A line segment centred on {@code center}, oriented along {@code dir} (falls back to +X when
     * {@code dir} is near zero), drawn via {@link Draw#line}.
     */
    static void along(Draw d, Tex tex, boolean add, Vec3 center, Vec3 dir, float halfLen, float halfWidth, int rgb, float a) {
        if (a <= 0.004f) return;
        // Normalising a near-zero direction is undefined, so the segment falls back to +X.
        Vec3 n = dir.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : dir.normalize();
        Vec3 a0 = center.subtract(n.scale(halfLen)), a1 = center.add(n.scale(halfLen));
        (add ? d.add(tex) : d.alpha(tex)).line(a0, a1, halfWidth, Tex.FULL, true, Draw.argb(a, rgb), Draw.argb(a, rgb));
    }
}
