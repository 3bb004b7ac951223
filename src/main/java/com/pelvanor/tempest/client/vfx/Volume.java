package com.pelvanor.tempest.client.vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Volumetric mesh shapes for VFX: aura spheres, tori, helices, twisted ropes and cones.
 */
public final class Volume {

    private Volume() {
    }

    /** Orthonormal tangent + bitangent for a normal. */
    public static Vec3[] basis(Vec3 axis) {
        Vec3 n = axis.normalize();
        // Near the ±Y axis, crossing with Y would give an almost zero vector, so X is used as the
        // helper instead.
        Vec3 a = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 e1 = a.cross(n).normalize();
        return new Vec3[]{e1, n.cross(e1).normalize()};
    }

    /** Fade that is 0 within {@code near * 0.4} of {@code p} and 1 beyond {@code near}. */
    public static float nearFade(Draw d, Vec3 p, float near) {
        // For example, with near = 2.5 the fade is 0 up to 1.0 and 1 from 2.5 on.
        return Draw.ramp((float) d.dist(p), near * 0.4f, near);
    }

    /**
     * Layered aura sphere: translucent haze, additive shell and glow, and a core drawn on top.
     * The haze and shell fade out near the camera.
     */
    public static void layered(Draw d, Vec3 c, float r, int coreRgb, int bodyRgb, int hazeRgb, float alpha) {
        // Nearly invisible or tiny spheres are skipped.
        if (alpha <= 0.004f || r <= 0.01f) return;
        // The fade distance grows with the radius. For r = 2, near is 5, so the fade runs from 2
        // to 5.
        float near = nearFade(d, c, r * 1.5f + 1f);
        d.alpha(Tex.GLOW).sprite(c, r * 1.9f, 0, Draw.argb(alpha * 0.35f * near, hazeRgb));
        d.add(Tex.ENERGY).sphere(c, r, 10, 20, false, 0, 2f, 0, 1f, Draw.argb(alpha * 0.55f * near, bodyRgb),
                0.97f, true);
        // The glow and the core are not near-faded, so the centre stays visible when the camera is
        // inside.
        d.add(Tex.GLOW).sprite(c, r * 1.25f, 0, Draw.argb(alpha * 0.45f, bodyRgb));
        d.top(Tex.GLOW_CORE).sprite(c, r * 0.45f, 0, Draw.argb(alpha, coreRgb));
    }

    /**
     * Torus around {@code normal} with major radius {@code R} and tube radius {@code r}; u runs along
     * the ring ({@code uRepeat} times from {@code u0}), v around the tube.
     */
    public static void torus(Mesh m, Vec3 c, Vec3 normal, float R, float r, int segs, int sides,
                             float u0, float uRepeat, int argb) {
        // Skips a zero alpha byte. segs or sides of 0 or less draw nothing.
        if (argb >>> 24 == 0 || R <= 0 || r <= 0) return;
        Vec3 n = normal.normalize();
        Vec3[] b = basis(n);
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            for (int j = 0; j < sides; j++) {
                float s0 = Mth.TWO_PI * j / sides;
                float s1 = Mth.TWO_PI * (j + 1) / sides;
                // u is linear in i. For segs 4, uRepeat 2 and u0 0, u takes the values 0, 0.5, 1,
                // 1.5 and 2.
                float ua = u0 + uRepeat * i / segs, ub = u0 + uRepeat * (i + 1) / segs;
                float va = (float) j / sides, vb = (float) (j + 1) / sides;
                // The four corners go in cyclic order to form one quad.
                torusPoint(m, c, b, n, R, r, a0, s0, ua, va, argb);
                torusPoint(m, c, b, n, R, r, a1, s0, ub, va, argb);
                torusPoint(m, c, b, n, R, r, a1, s1, ub, vb, argb);
                torusPoint(m, c, b, n, R, r, a0, s1, ua, vb, argb);
            }
        }
    }

    private static void torusPoint(Mesh m, Vec3 c, Vec3[] b, Vec3 n, float r0, float tube,
                                   float a, float s, float u, float v, int argb) {
        double ca = Mth.cos(a), sa = Mth.sin(a);
        // rr is the distance from the torus axis. h is the offset along the normal.
        double rr = r0 + tube * Mth.cos(s);
        double h = tube * Mth.sin(s);
        m.vertex(c.x + (b[0].x * ca + b[1].x * sa) * rr + n.x * h,
                c.y + (b[0].y * ca + b[1].y * sa) * rr + n.y * h,
                c.z + (b[0].z * ca + b[1].z * sa) * rr + n.z * h, u, v, argb);
    }

    /**
     * Helix ribbon along {@code axis} from {@code base}: {@code turns} wraps over {@code height}, radius
     * and width interpolated linearly from r0/w0 to r1/w1, starting at {@code phase}, texture scrolled by
     * {@code flow}. Ends fade in/out and points near the camera fade out.
     */
    public static void helix(Draw d, Mesh m, Vec3 base, Vec3 axis, float height, float r0, float r1, float turns,
                             float phase, int n, float w0, float w1, int rgb, float alpha, float flow) {
        // n must be at least 2 because k divides by n - 1.
        if (alpha <= 0.004f || n < 2) return;
        Vec3 ax = axis.normalize();
        Vec3[] b = basis(ax);
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n];
        float[] along = new float[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            float k = (float) i / (n - 1);
            float ang = phase + k * turns * Mth.TWO_PI;
            float r = Mth.lerp(k, r0, r1);
            pts[i] = base.add(ax.scale(height * k))
                    .add(b[0].scale(Mth.cos(ang) * r))
                    .add(b[1].scale(Mth.sin(ang) * r));
            w[i] = Mth.lerp(k, w0, w1);
            // Fades in over the first 12% of the length and out over the last 15%.
            col[i] = Draw.argb(alpha * Draw.ramp(k, 0, 0.12f) * (1f - Draw.ramp(k, 0.85f, 1f))
                    * nearFade(d, pts[i], 1.5f), rgb);
            // Texture coordinate along the ribbon. Raising flow scrolls the texture toward the
            // base.
            along[i] = k * turns * 2f - flow;
        }
        m.ribbon(pts, n, w, col, along, true);
    }

    /**
     * Twisted rope between {@code a} and {@code b}: {@code strands} helices with {@code turns}
     * revolutions, evenly phase-offset and flow-staggered.
     */
    public static void twist(Draw d, Mesh m, Vec3 a, Vec3 b, float r, int strands, float turns,
                             float phase, int n, float halfW, int rgb, float alpha, float flow) {
        Vec3 axis = b.subtract(a);
        float len = (float) axis.length();
        // The length check also stops axis.normalize() in helix() from receiving a near-zero
        // vector.
        if (len < 0.001 || strands <= 0) return;
        for (int s = 0; s < strands; s++) {
            // Offsetting the flow by 0.37 per strand keeps the strands' textures from scrolling in
            // lockstep.
            helix(d, m, a, axis, len, r, r, turns, phase + Mth.TWO_PI * s / strands,
                    n, halfW, halfW, rgb, alpha, flow + s * 0.37f);
        }
    }

    /** Cone from {@code apex} along {@code axis} with length {@code len} and base radius {@code r}. */
    public static void cone(Mesh m, Vec3 apex, Vec3 axis, float len, float r, int segs,
                            float u0, float uRepeat, int argbApex, int argbBase) {
        // The start radius of 0 collapses the tube to a point at the apex.
        m.tube(apex, axis.normalize(), len, 0, r, segs, 4, u0, uRepeat, 0, 1,
                argbApex, argbBase, 0);
    }
}
