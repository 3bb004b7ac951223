package com.pelvanor.disintegration.client.vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Volumetric shapes built as real geometry: layered glow spheres, tori, helical ribbons and cones.
 */
public final class Volume {
    private Volume() {}

    /** Two unit vectors perpendicular to {@code axis} and to each other: {tangent, bitangent}. */
    public static Vec3[] basis(Vec3 axis) {
        Vec3 n = axis.normalize();
        // The helper axis must not be nearly parallel to n, or the cross product collapses toward
        // zero.
        Vec3 a = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 e1 = a.cross(n).normalize();
        // n and e1 are unit and perpendicular, so this is already unit length; normalize only
        // absorbs rounding.
        return new Vec3[] {e1, n.cross(e1).normalize()};
    }

    /** Fade factor for geometry near the camera: 0 within {@code 0.4 * near}, rising to 1 at
     *  {@code near} and beyond. */
    public static float nearFade(Draw d, Vec3 p, float near) {
        // For example, near = 2 gives 0 up to 0.8 blocks away and 1 from 2 blocks on.
        return Draw.ramp((float) d.dist(p), near * 0.4f, near);
    }

    /** A glowing ball in four layers around {@code c}: a translucent haze sprite in
     *  {@code hazeRgb}, an additive sphere shell and glow sprite in {@code bodyRgb}, and a core
     *  sprite in {@code coreRgb} drawn on top. {@code alpha} scales every layer; layer radii run
     *  1.9x / 1x / 1.25x / 0.45x of {@code r}. */
    public static void layered(Draw d, Vec3 c, float r, int coreRgb, int bodyRgb, int hazeRgb, float alpha) {
        if (alpha <= 0.004f || r <= 0.01f) return;
        // The fade distance grows with size. r = 2 gives near = 4, so the haze and shell start
        // fading inside 4 blocks and vanish inside 1.6.
        float near = nearFade(d, c, r * 1.5f + 1);
        d.alpha(Tex.GLOW).sprite(c, r * 1.9f, 0, Draw.argb(0.35f * alpha * near, hazeRgb));
        d.add(Tex.ENERGY).sphere(c, r, 10, 20, false, 0, 2, 0, 1, Draw.argb(0.55f * alpha * near, bodyRgb), 0.97f, true);
        // The glow and core sprites are not near-faded, so the ball stays visible with the camera
        // inside it.
        d.add(Tex.GLOW).sprite(c, r * 1.25f, 0, Draw.argb(0.45f * alpha, bodyRgb));
        d.top(Tex.GLOW_CORE).sprite(c, r * 0.45f, 0, Draw.argb(alpha, coreRgb));
    }

    /** A torus centered at {@code c} around {@code normal}, with ring radius {@code R} and tube
     *  radius {@code r}. U runs around the ring from {@code u0}, advancing by {@code uRepeat}
     *  over the full loop; V runs around the tube. */
    public static void torus(Mesh m, Vec3 c, Vec3 normal, float R, float r, int segs, int sides,
                             float u0, float uRepeat, int argb) {
        // A zero alpha byte draws nothing. segs or sides of 0 emit no quads.
        if ((argb >>> 24) == 0 || R <= 0 || r <= 0) return;
        Vec3 n = normal.normalize();
        Vec3[] b = basis(n);
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            for (int j = 0; j < sides; j++) {
                float s0 = Mth.TWO_PI * j / sides;
                float s1 = Mth.TWO_PI * (j + 1) / sides;
                // U is derived from the segment index, so the last segment ends exactly at u0 +
                // uRepeat and the seam lines up.
                float ua = u0 + uRepeat * i / segs;
                float ub = u0 + uRepeat * (i + 1) / segs;
                float va = (float) j / sides, vb = (float) (j + 1) / sides;
                // Four corners per quad, in loop order, for the QUADS topology.
                torusPoint(m, c, b, n, R, r, a0, s0, ua, va, argb);
                torusPoint(m, c, b, n, R, r, a1, s0, ub, va, argb);
                torusPoint(m, c, b, n, R, r, a1, s1, ub, vb, argb);
                torusPoint(m, c, b, n, R, r, a0, s1, ua, vb, argb);
            }
        }
    }

    private static void torusPoint(Mesh m, Vec3 c, Vec3[] b, Vec3 n,
                                   float R, float r, float a, float s, float u, float v, int argb) {
        double ca = Mth.cos(a), sa = Mth.sin(a);
        // rr is the distance from the torus axis and h the offset along the normal. With R = 2, r
        // = 0.5 and s = 0, rr is 2.5 and h is 0.
        double rr = R + r * Mth.cos(s);
        double h = r * Mth.sin(s);
        m.vertex(
                c.x + (b[0].x * ca + b[1].x * sa) * rr + n.x * h,
                c.y + (b[0].y * ca + b[1].y * sa) * rr + n.y * h,
                c.z + (b[0].z * ca + b[1].z * sa) * rr + n.z * h,
                u, v, argb);
    }

    /** {@code strands} helices of radius {@code r} wound around the line from {@code a} to
     *  {@code b}, spread evenly in phase. */
    public static void twist(Draw d, Mesh m, Vec3 a, Vec3 b, float r, int strands,
                             float turns, float phase, int n, float halfW, int rgb, float alpha, float flow) {
        Vec3 axis = b.subtract(a);
        float len = (float) axis.length();
        // A zero-length axis cannot be normalized.
        if (len < 0.001 || strands <= 0) return;
        for (int s = 0; s < strands; s++) {
            float ph = phase + Mth.TWO_PI * s / strands;
            // Each strand's texture offset is shifted by 0.37 so the strands don't pulse in step.
            helix(d, m, a, axis, len, r, r, turns, ph, n, halfW, halfW, rgb, alpha, flow + s * 0.37f);
        }
    }

    /** A cone from {@code apex} along {@code axis}, of length {@code len} and base radius
     *  {@code r}, colored from {@code argbApex} to {@code argbBase}. */
    public static void cone(Mesh m, Vec3 apex, Vec3 axis, float len, float r, int segs,
                            float u0, float uRepeat, int argbApex, int argbBase) {
        m.tube(apex, axis.normalize(), len, 0, r, segs, 4, u0, uRepeat, 0, 1, argbApex, argbBase, 0);
    }

    /** A ribbon of {@code n} points spiralling {@code turns} times along {@code axis} from
     *  {@code base}, its radius going {@code r0 -> r1} and width {@code w0 -> w1}. Alpha ramps in
     *  over the first 12% and out over the last 15%, and fades near the camera. {@code flow}
     *  offsets the texture coordinate along the strand. */
    public static void helix(Draw d, Mesh m, Vec3 base, Vec3 axis, float height, float r0, float r1,
                             float turns, float phase, int n, float w0, float w1, int rgb, float alpha, float flow) {
        // n must be at least 2, since k divides by n - 1.
        if (alpha <= 0.004f || n < 2) return;
        Vec3 ax = axis.normalize();
        Vec3[] b = basis(ax);
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n];
        float[] along = new float[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            // k runs from 0 at the base to 1 at the tip, inclusive.
            float k = (float) i / (n - 1);
            float ang = phase + k * turns * Mth.TWO_PI;
            float r = Mth.lerp(k, r0, r1);
            pts[i] = base.add(ax.scale(height * k))
                    .add(b[0].scale(Mth.cos(ang) * r)).add(b[1].scale(Mth.sin(ang) * r));
            w[i] = Mth.lerp(k, w0, w1);
            col[i] = Draw.argb(alpha * Draw.ramp(k, 0, 0.12f) * (1 - Draw.ramp(k, 0.85f, 1)) * nearFade(d, pts[i], 1.5f), rgb);
            // Texture coordinate along the strand, shifted by flow.
            along[i] = k * turns * 2 - flow;
        }
        m.ribbon(pts, n, w, col, along, true);
    }
}
