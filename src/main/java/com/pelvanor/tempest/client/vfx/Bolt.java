package com.pelvanor.tempest.client.vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A tempest lightning bolt: a hierarchically jagged main channel that forks branches, each
 * branch forking again more rarely. The core is drawn either bright on top or as a dark core
 * with a light rim, always inside a wide coloured glow.
 *
 * Every path is derived from a seed and the tick, so the same inputs draw the same bolt.
 */
public final class Bolt {
    /**
     * 5 levels give 33 points.
     */
    private static final int LEVELS = 5;          // vertices = (1<<LEVELS)+1 down the main channel
    private static final int FORKS = 6;           // forks tried per bolt
    private static final int DARK_CORE = 0x07040C;   // near-black violet core
    private static final int DARK_EDGE = 0xE8E0FF;   // white-violet rim so the dark core reads

    private Bolt() {}

    /**
     * Draw a bolt from {@code a} to {@code b}.
     *
     * @param reach       how much of the bolt is drawn, 0..1
     * @param width       core ribbon width in blocks
     * @param rgb         the channel colour
     * @param dark        draw the dark core with a light rim instead of the bright core
     */
    public static void strike(Draw d, long seed, int tick, Vec3 a, Vec3 b,
                              float reach, float width, int rgb, float alpha, boolean dark) {
        crawl(d, seed, tick, a, b, reach, width, rgb, alpha, dark);
    }

    /**
     * Draw a channel up to {@code revealFrac} of its length, with forks only from the drawn part.
     *
     * @param revealFrac  how much of the bolt is unfolded, 0..1
     * @param a           channel start
     * @param b           channel end
     */
    public static void crawl(Draw d, long seed, int tick, Vec3 a, Vec3 b,
                             float revealFrac, float width, int rgb, float alpha, boolean dark) {
        if (alpha <= 0.004f || revealFrac <= 0) return;
        // The shape is re-rolled every two ticks.
        long s = Draw.mix(seed * 31L + tick / 2);
        float len = (float) a.distanceTo(b);

        // Displacement starts at 0.18 of the length and halves each level.
        Vec3[] pts = channel(s, a, b, LEVELS, 0.18f * len);
        int n = pts.length;
        // At least 1, so one segment always shows; 0.5 of 33 points gives index 16.
        int lit = Math.max(1, Math.round(revealFrac * (n - 1)));
        run(d, pts, 0, lit, width, rgb, alpha, dark, s);

        Vec3 along = b.subtract(a).normalize();
        for (int f = 0; f < FORKS; f++) {
            // Fork origins start at index 1, never at the channel start.
            int from = 1 + (int) (Draw.rand(s, f, 1) * (n - 2));
            if (from >= lit) continue; // forks only from the part already drawn
            Vec3 o = pts[from];
            // Adding 0.6 of the bolt direction leans forks forward along the strike.
            Vec3 out = Draw.dir(s, f + 11).add(along.scale(0.6)).normalize();
            float flen = len * (0.12f + 0.20f * Draw.rand(s, f, 2));
            Vec3 fb = o.add(out.scale(flen));
            // A fork has 3 levels (9 points); its own seed keeps it from repeating the main
            // channel.
            Vec3[] fork = channel(Draw.mix(s + f), o, fb, 3, 0.25f * flen);
            run(d, fork, 0, fork.length - 1, width * 0.6f, rgb, alpha * 0.8f, dark, s + f);
            if (Draw.rand(s, f, 3) < 0.5f) { // some forks fork again
                // Index 4 of the fork's 9 points, its middle.
                Vec3 o2 = fork[fork.length / 2];
                Vec3 out2 = Draw.dir(s, f + 23).add(out).normalize();
                float l2 = flen * 0.5f;
                Vec3[] twig = channel(Draw.mix(s + f * 7L + 3), o2, o2.add(out2.scale(l2)), 2, 0.30f * l2);
                run(d, twig, 0, twig.length - 1, width * 0.4f, rgb, alpha * 0.6f, dark, s + f * 7L);
            }
        }

        // Glow at the furthest drawn point.
        d.add(Tex.GLOW).sprite(pts[lit], width * 14f, 0, Draw.argb(0.5f * alpha, rgb));
    }

    // --- Channel geometry --------------------------------------------------------------

    /** A jagged channel from a to b as (1<<levels)+1 points, midpoints displaced by ~jag blocks. */
    static Vec3[] channel(long seed, Vec3 a, Vec3 b, int levels, float jag) {
        int n = (1 << levels) + 1;
        Vec3[] p = new Vec3[n];
        p[0] = a;
        p[n - 1] = b;
        float amp = jag;
        int i = 0;
        // For 33 points: steps 32, 16, 8, 4, 2, each pass filling the midpoints between the points
        // set so far.
        for (int step = n - 1; step > 1; step /= 2) {
            for (int lo = 0; lo + step < n; lo += step) {
                int mid = lo + step / 2;
                Vec3 m = p[lo].add(p[lo + step]).scale(0.5);
                m = m.add(Draw.dir(seed, i++).scale(amp * (0.4f + 0.6f * Draw.rand(seed, i, 9))));
                p[mid] = m;
            }
            // Finer levels get smaller kinks, so the jag stays hierarchical.
            amp *= 0.5f;
        }
        return p;
    }

    /**
     * Emit the channel as layered ribbons:
     *   glow  — wide, faint coloured halo;
     *   top   — bright coloured core drawn on top;
     *   dark  — near-black core plus a white-violet rim.
     * Exactly one of top/dark is drawn, chosen by {@code dark}.
     */
    private static void run(Draw d, Vec3[] p, int from, int to, float width,
                            int rgb, float alpha, boolean dark, long texPhase) {
        // Both ends are inclusive, so from 0 to lit gives lit + 1 points.
        int n = to - from + 1;
        if (n < 2 || alpha <= 0.004f) return;
        Vec3[] pts = new Vec3[n];
        float[] wGlow = new float[n], wCore = new float[n], wEdge = new float[n], along = new float[n];
        int[] cGlow = new int[n], cCore = new int[n], cEdge = new int[n];
        // One width jitter for the whole channel, so the segments never disagree.
        float jitter = 1f + 0.20f * Draw.signed(texPhase, 0, 77);
        for (int i = 0; i < n; i++) {
            pts[i] = p[from + i];
            float k = (float) i / (n - 1);
            // Width goes from 1 at the start to 0.35 at the end of the run.
            float taper = Mth.lerp(k, 1.0f, 0.35f) * jitter;
            // The last point narrows so the tip doesn't end flat.
            float tip = i == n - 1 ? 0.25f : 1f;
            wGlow[i] = width * 3.0f * taper * tip;
            // Away from the tip the cap is 1.05 times the core width and never bites; at the tip
            // it is 0.2625 times, then tip applies again.
            wCore[i] = Math.min(width * taper, wGlow[i] * 0.35f) * tip;
            // The rim is 1.6 times the core, so a band shows around the dark core.
            wEdge[i] = wCore[i] * 1.6f;
            along[i] = k;
            // Brightness runs from 1 at the start to 0.6 at the end.
            float fade = 1.0f - 0.4f * k;
            cGlow[i] = Draw.argb(0.55f * alpha * fade, rgb);
            // The dark core ignores the fade so it stays solid along its length.
            cCore[i] = dark ? Draw.argb(0.95f * alpha, DARK_CORE) : Draw.argb(alpha * fade, Draw.whiter(rgb, 0.85f));
            cEdge[i] = Draw.argb(0.6f * alpha * fade, DARK_EDGE);
        }
        d.add(Tex.BEAM_GLOW).ribbon(pts, n, wGlow, cGlow, along, false);
        if (dark) {
            // The rim goes in first, so the dark core sits inside it.
            d.add(Tex.BEAM_CORE).ribbon(pts, n, wEdge, cEdge, along, false);   // white-violet rim
            d.dark(Tex.BEAM_CORE).ribbon(pts, n, wCore, cCore, along, false);  // near-black core
        } else {
            d.top(Tex.BEAM_CORE).ribbon(pts, n, wCore, cCore, along, false);   // coloured core on top
        }
    }
}
