package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Impact;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Bespoke layers used by the named epic effects; composed per-element in each effect class. */
final class EpicC {

    private EpicC() {}

    static final float[] FLAT = {0.46f, 0f, 0.54f, 1f};
    // rock sheet cells used by debris()
    static final int[] BARE_ROCK = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};

    /** Two unit vectors that complete an orthonormal basis with {@code n}. */
    static Vec3[] basis(Vec3 n) {
        // Switches to the x axis when n is close to vertical, so the helper is never nearly
        // parallel to n and the cross product cannot collapse to zero.
        Vec3 a = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : Draw.UP;
        Vec3 e1 = a.cross(n).normalize();
        return new Vec3[]{e1, n.cross(e1).normalize()};
    }

    static Vec3 toCam(Draw d, Vec3 p) {
        Vec3 v = d.cam.subtract(p);
        // Falls back to +z when the camera sits on p, where normalizing would divide by zero.
        return v.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : v.normalize();
    }

    /** Fades an effect out as it nears the camera — near-field layers otherwise pierce first person. */
    static float near(Draw d, Vec3 p, float from, float to) {
        return Draw.ramp((float) p.distanceTo(d.cam), from, to);
    }

    static Vec3 turn(Vec3 v, Vec3 axis, float ang) {
        float c = Mth.cos(ang), s = Mth.sin(ang);
        // Rodrigues rotation of v by ang radians about axis; axis must be unit length or the
        // result is scaled and skewed.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /**
     * Torus around {@code normal}. {@code uRepeat} is tiles around the major ring, offset by
     * {@code u0}. Skips when fully transparent or when {@code big} is tiny.
     */
    static void torus(Mesh m, Vec3 c, Vec3 normal, float big, float small, int segs, int sides,
                      float u0, float uRepeat, int argb) {
        // Zero alpha in the top byte of argb skips all drawing.
        if ((argb >>> 24) == 0 || big <= 0.01f) return;
        Vec3[] b = basis(normal.normalize());
        Vec3 n = normal.normalize();
        for (int i = 0; i < segs; i++) {
            // quad corners: (theta0,phi0) -> (theta1,phi0) -> (theta1,phi1) -> (theta0,phi1)
            float t0 = Mth.TWO_PI * i / segs;
            float t1 = Mth.TWO_PI * (i + 1) / segs;
            // u runs from u0 to u0 + uRepeat around the major ring. Example: segs = 4 and uRepeat
            // = 2 give 0, 0.5, 1, 1.5, 2. v runs 0..1 once around the tube.
            float ua = u0 + uRepeat * i / segs;
            float ub = u0 + uRepeat * (i + 1) / segs;
            for (int j = 0; j < sides; j++) {
                float phi0 = Mth.TWO_PI * j / sides;
                float phi1 = Mth.TWO_PI * (j + 1) / sides;
                float va = (float) j / sides;
                float vb = (float) (j + 1) / sides;
                torusPoint(m, c, b, n, big, small, t0, phi0, ua, va, argb);
                torusPoint(m, c, b, n, big, small, t1, phi0, ub, va, argb);
                torusPoint(m, c, b, n, big, small, t1, phi1, ub, vb, argb);
                torusPoint(m, c, b, n, big, small, t0, phi1, ua, vb, argb);
            }
        }
    }

    private static void torusPoint(Mesh m, Vec3 c, Vec3[] b, Vec3 n, float big, float small,
                                   float theta, float phi, float u, float v, int argb) {
        float ring = big + small * Mth.cos(phi);
        float ct = Mth.cos(theta), st = Mth.sin(theta);
        float up = small * Mth.sin(phi);
        m.vertex(c.x + (b[0].x * ct + b[1].x * st) * ring + n.x * up,
                c.y + (b[0].y * ct + b[1].y * st) * ring + n.y * up,
                c.z + (b[0].z * ct + b[1].z * st) * ring + n.z * up, u, v, argb);
    }

    /**
     * Tapered helix ribbon from {@code base} along {@code axis}, its radius going from {@code r0}
     * to {@code r1} over {@code height}. {@code flow} scrolls the texture along the strand.
     */
    static void helix(Mesh m, Vec3 base, Vec3 axis, float r0, float r1, float height, float turns,
                      float phase, int n, float halfW, int argb, float flow) {
        if ((argb >>> 24) == 0) return;
        Vec3 a = axis.normalize();
        Vec3[] b = basis(a);
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n];
        float[] along = new float[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            // Needs n >= 2. With n == 1 the divisor is zero.
            float t = i / (float) (n - 1);
            float ang = phase + turns * Mth.TWO_PI * t;
            float r = Mth.lerp(t, r0, r1);
            pts[i] = base.add(a.scale(height * t))
                    .add(b[0].scale(Mth.cos(ang) * r)).add(b[1].scale(Mth.sin(ang) * r));
            float taper = Mth.sin(t * Mth.PI);
            // Neck at the tips, swelling to a full strand mid-flight.
            w[i] = halfW * (0.25f + 0.75f * taper);
            col[i] = Draw.scaleAlpha(argb, taper);
            // texture coordinate along the strand, scrolled by flow
            along[i] = t * turns * 2f - flow;
        }
        m.ribbon(pts, n, w, col, along, true);
    }

    /** Cone from {@code apex} along {@code axis}: a tube widening from a point to radius {@code r}. */
    static void cone(Mesh m, Vec3 apex, Vec3 axis, float len, float r, int segs,
                     float u0, float uRepeat, float v0, int argbApex, int argbEnd) {
        // The tube starts at radius 0.02 rather than a true point.
        m.tube(apex, axis.normalize(), len, 0.02f, r, segs, 3, u0, uRepeat, v0, 1f, argbApex, argbEnd, 0f);
    }

    private static final Vec3 SUN = new Vec3(0.35, 0.85, 0.4).normalize();

    /** Flat directional lighting factor — brightest when the face normal aims at the sun. */
    static float lit(Vec3 n) {
        // Ranges from 0.45 for faces turned away from SUN up to 1.0 for faces aimed straight at
        // it.
        return 0.45f + 0.55f * Math.max(0f, (float) n.dot(SUN));
    }

    /** Faceted spike: a pyramid whose side faces are each lit separately. */
    static void spike(Mesh m, Vec3 base, Vec3 axis, float radius, float height, int sides,
                      float spin, int rgb, float alpha) {
        if (alpha <= 0.004f || height <= 0.01f || radius <= 0.005f) return;
        Vec3 a = axis.normalize();
        Vec3[] b = basis(a);
        Vec3 apex = base.add(a.scale(height));
        for (int i = 0; i < sides; i++) {
            float t0 = spin + Mth.TWO_PI * i / sides;
            float t1 = spin + Mth.TWO_PI * (i + 1) / sides;
            Vec3 p0 = base.add(b[0].scale(Mth.cos(t0) * radius)).add(b[1].scale(Mth.sin(t0) * radius));
            Vec3 p1 = base.add(b[0].scale(Mth.cos(t1) * radius)).add(b[1].scale(Mth.sin(t1) * radius));
            Vec3 n = p1.subtract(p0).cross(apex.subtract(p0));
            if (n.lengthSqr() < 1.0e-10) continue;
            n = n.normalize();
            // Flips the normal to point away from the axis, so lighting does not depend on the
            // winding that spin and sides produce.
            if (n.dot(p0.add(p1).scale(0.5).subtract(base)) < 0) n = n.scale(-1);
            int c = Draw.argb(alpha, Draw.lerpRgb(0, rgb, lit(n)));
            // Texture repeats follow face size at 0.6 per block. Example: a 2-block base edge
            // gives u1 = 1.2.
            float u1 = (float) p0.distanceTo(p1) * 0.6f, v1 = (float) p0.add(p1).scale(0.5).distanceTo(apex) * 0.6f;
            m.vertex(p0.x, p0.y, p0.z, 0, v1, c);
            m.vertex(p1.x, p1.y, p1.z, u1, v1, c);
            // The apex is emitted twice, so each face still sends four vertices like the other
            // quads and collapses to a triangle.
            m.vertex(apex.x, apex.y, apex.z, u1 * 0.5f, 0, c);
            m.vertex(apex.x, apex.y, apex.z, u1 * 0.5f, 0, c);
        }
    }

    /**
     * Faceted block (cube, or box once the axes are stretched): six faces sharing one tile, each
     * catching the light separately. Texture repeats scale with face size.
     *
     * @param c    center
     * @param ax   face normal of the hx faces (not necessarily unit)
     * @param ay   face normal of the hy faces
     * @param hx   half extent along ax
     * @param hy   half extent along ay
     * @param hz   half extent along az (= ax × ay)
     */
    static void slab(Mesh m, Vec3 c, Vec3 ax, Vec3 ay, float hx, float hy, float hz, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        Vec3 x = ax.normalize();
        // Gram-Schmidt so every face is rectangular even when ay is not orthogonal to ax.
        Vec3 y0 = ay.subtract(x.scale(ay.dot(x)));
        // If ay is parallel to ax the projection vanishes, and any perpendicular from basis is
        // used instead.
        Vec3 y = y0.lengthSqr() < 1.0e-8 ? basis(x)[0] : y0.normalize();
        // z is x × y, so hz runs along that cross product even when ay was not perpendicular to
        // ax.
        Vec3 z = x.cross(y);
        final Vec3[] axes = {x, y, z};
        final float[] half = {hx, hy, hz};
        for (int f = 0; f < 6; f++) {
            // Faces come in pairs per axis: even f is the positive side and odd f the negative.
            // Example: f = 3 gives k = 1, s = -1, the -y face, spanned by z and x.
            int k = f / 2;
            int s = f % 2 == 0 ? 1 : -1;
            Vec3 n = axes[k].scale(s);
            Vec3 u = axes[(k + 1) % 3], v = axes[(k + 2) % 3];
            float hu = half[(k + 1) % 3], hv = half[(k + 2) % 3];
            Vec3 fc = c.add(n.scale(half[k]));
            int col = Draw.argb(alpha, Draw.lerpRgb(0, rgb, lit(n)));
            float tu = hu * 1.2f, tv = hv * 1.2f;   // texture repeats grow with the face
            Vec3 p00 = fc.subtract(u.scale(hu)).subtract(v.scale(hv));
            Vec3 p10 = fc.add(u.scale(hu)).subtract(v.scale(hv));
            Vec3 p11 = fc.add(u.scale(hu)).add(v.scale(hv));
            Vec3 p01 = fc.subtract(u.scale(hu)).add(v.scale(hv));
            m.vertex(p00.x, p00.y, p00.z, 0, tv, col);
            m.vertex(p10.x, p10.y, p10.z, tu, tv, col);
            m.vertex(p11.x, p11.y, p11.z, tu, 0, col);
            m.vertex(p01.x, p01.y, p01.z, 0, 0, col);
        }
    }

    /** Sphere (or dome) shell textured from the {@link #FLAT} strip of the atlas. */
    static void shell(Mesh m, Vec3 c, float r, boolean dome, int argb, float rim) {
        // A 12 by 24 sphere textured only across the FLAT strip, which is 0.08 wide in u.
        m.sphere(c, r, 12, 24, dome, FLAT[0], FLAT[2] - FLAT[0], 0, 1, argb, rim);
    }

    /**
     * Bolt with branching side arcs. Side arcs are re-rolled from the tick so they flicker like
     * arcing current.
     */
    static void branchBolt(Draw d, long seed, int tick, Vec3 a, Vec3 b, float width,
                           int rgb, float alpha, boolean dark, int branches, float jag) {
        if (alpha <= 0.01f) return;
        // Mixing the tick into the seed re-rolls the main bolt and all branches every tick, while
        // equal seed and tick redraw the same shape.
        long s = seed * 31 + tick * 977L;
        Vec3[] main = Paint.bolt(s, a, b, 4, jag);
        Paint.lightning(d, main, width, rgb, alpha, dark);
        float len = (float) a.distanceTo(b);
        Vec3 along = b.subtract(a).normalize();
        for (int k = 0; k < branches; k++) {
            // Branches start at point index 2 or later, so none leave from the first two points of
            // the bolt.
            int at = 2 + (int) (Draw.rand(s, k, 3) * (main.length - 4));
            Vec3 from = main[at];
            Vec3 off = Draw.dir(s, k + 40).add(along.scale(0.6)).normalize();
            // Branch length runs from 0.18 to 0.4 of the bolt length as the roll goes from 0 to 1.
            // The 0.6 bias along the bolt keeps branches leaning forward.
            Vec3 to = from.add(off.scale(len * (0.18f + 0.22f * Draw.rand(s, k, 4))));
            Paint.lightning(d, Paint.bolt(s + k * 13L, from, to, 3, jag * 1.2f),
                    width * 0.55f, rgb, alpha * 0.75f, dark);
        }
    }

    /**
     * Magic circle: a rune band drawn twice at the same radius — a dark blended layer under a
     * bright additive one. {@code flow} scrolls the runes around the ring.
     */
    static void glyphRing(Draw d, Vec3 c, Vec3 normal, float r, float halfW, float flow,
                          int dark, int light, float alpha) {
        if (alpha <= 0.004f || r <= 0.02f) return;
        // Segment count follows the radius, clamped to 24..64. Example: r = 3 gives 30.
        int segs = Math.max(24, Math.min(64, (int) (r * 10)));
        // Example: r = 3 and halfW = 0.25 give 2π·3 / 4 ≈ 4.71, rounded to 5 rune repeats. Never
        // fewer than 2.
        float rep = Math.max(2f, Math.round(Mth.TWO_PI * r / (halfW * 16f)));  // letters stay squarish

        // The dark blended band is drawn first so the bright additive band lands on top of it.
        d.alpha(Tex.RUNE_BAND).ring(c, normal, r - halfW, r + halfW, segs, flow, rep, 0,
                Draw.argb(0.6f * alpha, dark), Draw.argb(0.6f * alpha, dark));
        d.add(Tex.RUNE_BAND).ring(c, normal, r - halfW, r + halfW, segs, flow, rep, 0,
                Draw.argb(0.9f * alpha, light), Draw.argb(0.9f * alpha, light));
    }

    /**
     * Darkens the surroundings of {@code c} with two nested tinted shells, fading out as the
     * camera moves between 14 and 22 blocks away.
     */
    static void darkenWorld(Draw d, Vec3 c, float strength, int rgb) {
        if (strength <= 0.01f) return;
        double dist = d.cam.distanceTo(c);
        // Full strength below 14 blocks, none past 22, linear in between.
        float k = strength * (1 - Draw.ramp((float) dist, 14, 22));   // only a nearby camera sees it
        if (k <= 0.01f) return;
        // Both shells are centred on c, with the outer 44 and the inner 26 blocks across in
        // radius, so a camera close enough to see the effect sits inside both.
        shell(d.alpha(Tex.BEAM), c, 44, false, Draw.argb(0.62f * k, rgb), 0);
        shell(d.alpha(Tex.BEAM), c, 26, false, Draw.argb(0.28f * k, rgb), 0);
    }

    /**
     * Flying rock pieces: each launches at its own moment, flies one arc under gravity, then
     * rests on the ground and fades.
     */
    static void debris(Draw d, long seed, Vec3 at, float time, int count, float out, float up,
                       float minSize, float maxSize, float rest) {
        if (time < 0) return;
        for (int i = 0; i < count; i++) {
            // Each piece launches during the first 2 ticks, at a moment fixed by seed and index.
            float born = Draw.rand(seed, i, 1) * 2f;
            float age = time - born;
            if (age < 0) continue;
            float ang = Draw.rand(seed, i, 2) * Mth.TWO_PI;
            float sp = out * (0.35f + 0.65f * Draw.rand(seed, i, 3));
            float vy = up * (0.5f + 0.5f * Draw.rand(seed, i, 4));
            // The height vy·t - 0.02·t² is zero again at t = vy / 0.02. Example: vy = 0.4 lands at
            // tick 20 after peaking at 2 blocks on tick 10.
            float land = vy / 0.02f;                                    // time the arc returns to the ground
            float flight = Math.min(age, land);                         // position holds once landed
            float y = Math.max(0, vy * flight - 0.02f * flight * flight);
            // After landing a piece holds for 0.6 · rest ticks and then fades out over the
            // remaining 0.4 · rest.
            float fade = 1 - Draw.ramp(age, land + rest * 0.6f, land + rest);
            if (fade <= 0) continue;
            float dist = 0.3f + sp * flight;
            Vec3 p = at.add(Mth.cos(ang) * dist, y, Mth.sin(ang) * dist);
            float size = minSize + (maxSize - minSize) * Draw.rand(seed, i, 5);
            float spin = flight * (0.4f + 0.4f * Draw.rand(seed, i, 6)) * (i % 2 == 0 ? 1 : -1);
            // Cells cycle through BARE_ROCK by index, so pieces 13 apart share a rock shape.
            Paint.sprite(d, Tex.ROCKS, false, p.add(0, size * 0.6, 0), size,
                    spin, BARE_ROCK[i % BARE_ROCK.length], 0xFFFFFF, fade);
        }
    }

    /** Expanding ring of smoke puffs at the feet — crash-down dust. */
    static void dustRing(Draw d, long seed, Vec3 at, float time, float start, float dur,
                         float r0, float r1, int puffs, int rgb, float alpha) {
        float f = Draw.ramp(time, start, start + dur);
        // Draws only while the ring is strictly between start and start + dur, so nothing shows at
        // either end.
        if (f <= 0 || f >= 1 || alpha <= 0.004f) return;
        float r = Mth.lerp(Draw.easeOut(f), r0, r1);
        for (int i = 0; i < puffs; i++) {
            float ang = Mth.TWO_PI * i / puffs + 0.4f * Draw.signed(seed, i, 7);
            float rr = r * (0.9f + 0.2f * Draw.rand(seed, i, 8));
            Vec3 p = at.add(Mth.cos(ang) * rr, 0.25 + 0.5 * f, Mth.sin(ang) * rr);
            if (near(d, p, 1f, 2.5f) <= 0) continue;
            Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 1.1f * f, ang, (int) (f * 15),
                    rgb, alpha * Draw.hump(f) * near(d, p, 1f, 2.5f));
        }
    }

    /**
     * Watching eyes scattered around {@code c}: each pair opens at its own moment, blinks now and
     * then and closes by {@code end}. The two eyes of a pair sit side by side as seen from the
     * camera, 0.13 blocks from the middle.
     */
    static void eyes(Draw d, long seed, Vec3 c, float radius, float height, float time,
                     float start, float end, int count, int rgb, float alpha) {
        for (int i = 0; i < count; i++) {
            // Pairs open within the first 60% of the start..end span, fade in over 2 ticks and are
            // fully closed at end.
            float t0 = start + (end - start) * 0.6f * Draw.rand(seed, i, 21);
            float open = Draw.window(time, t0, t0 + 2f, end - 2f, end);
            // Each eye blinks once every 37 ticks, shut around ticks 30 to 32 of its cycle. The
            // i·7 offset staggers the pairs.
            float blink = 1 - Draw.hump(Draw.ramp((time + i * 7) % 37, 30f, 32f));
            float a = alpha * open * blink;
            if (a <= 0.01f) continue;
            float ang = Draw.rand(seed, i, 22) * Mth.TWO_PI;
            float r = radius * (0.5f + 0.5f * Draw.rand(seed, i, 23));
            Vec3 p = c.add(Mth.cos(ang) * r,
                    height * (0.15f + 0.85f * Draw.rand(seed, i, 24)), Mth.sin(ang) * r);
            Vec3 side = toCam(d, p).cross(Draw.UP);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(0.13, 0, 0) : side.normalize().scale(0.13);
            for (int e = -1; e <= 1; e += 2) {
                Vec3 q = p.add(side.scale(e));
                d.add(Tex.GLOW).sprite(q, 0.16f, 0, Draw.argb(0.5f * a, rgb));
                d.top(Tex.SPARK).sprite(q.x, q.y, q.z, 0.09f, 0.05f * open * blink + 0.005f,
                        0, Tex.FULL, Draw.argb(a, Draw.whiter(rgb, 0.4f)));
            }
        }
    }

    /**
     * Shattering disc around {@code c} facing {@code normal}: split into sectors with an inner and
     * an outer shard each. Every shard flies outward, lifts and falls back along {@code normal},
     * and tumbles about its tangent, fading out over 14 ticks.
     *
     * @param spin rad, texture rotation
     * @param normal disc facing
     */
    static void shatter(Draw d, long seed, Tex tex, Vec3 c, Vec3 normal, float radius,
                        float spin, int rgb, float alpha, float t) {
        if (t < 0 || t >= 14 || alpha <= 0.004f || radius <= 0.05f) return;
        Vec3 n = normal.normalize();
        Vec3[] b = basis(n);
        float fade = alpha * (1 - Draw.easeIn(t / 14f));                         // uniform envelope
        float glow = 1 + 0.6f * (1 - Draw.ramp(t, 0, 3));                        // brief early boost
        int argb = Draw.argb(Math.min(1, fade * glow), rgb);
        Mesh m = d.add(tex);
        // 9 sectors × 2 bands × 3 sub-quads give 54 quads per call.
        int sectors = 9, sub = 3;
        for (int s = 0; s < sectors; s++) {
            for (int band = 0; band < 2; band++) {           // 0 = inner half, 1 = outer shell
                int k = s * 2 + band;
                float r0 = radius * (band == 0 ? 0.12f : 0.55f);
                float r1 = radius * (band == 0 ? 0.55f : 1f);
                float a0 = Mth.TWO_PI * s / sectors + 0.12f * Draw.signed(seed, k, 1);
                float a1 = Mth.TWO_PI * (s + 1) / sectors
                        + 0.12f * Draw.signed(seed, ((s + 1) % sectors) * 2 + band, 1);
                float am = (a0 + a1) * 0.5f;
                Vec3 out = b[0].scale(Mth.cos(am)).add(b[1].scale(Mth.sin(am)));
                float speed = (0.06f + 0.08f * Draw.rand(seed, k, 2))
                        * (1 + band) * radius / 3;            // blocks per tick
                float lift = 0.05f + 0.09f * Draw.rand(seed, k, 3);          // rises, then drops
                // The (1 - 0.03t) drag slows outward drift. By t = 14 the factor is 0.58. The lift
                // term peaks and then falls along the normal.
                Vec3 shift = out.scale(speed * t * (1 - 0.03f * t))
                        .add(n.scale(lift * t - 0.006f * t * t));
                Vec3 hinge = b[0].scale(-Mth.sin(am)).add(b[1].scale(Mth.cos(am))); // tumble axis, ⟂ out
                // Neighbouring shards tumble in opposite directions.
                float tilt = t * (0.05f + 0.07f * Draw.rand(seed, k, 4)) * (k % 2 == 0 ? 1 : -1);
                Vec3 mid = c.add(out.scale((r0 + r1) * 0.5f));
                for (int q = 0; q < sub; q++) {
                    float ta = Mth.lerp(q / (float) sub, a0, a1);
                    float tb = Mth.lerp((q + 1) / (float) sub, a0, a1);
                    shardPoint(m, c, b, n, mid, hinge, tilt, shift, r1, ta, radius, spin, argb);
                    shardPoint(m, c, b, n, mid, hinge, tilt, shift, r1, tb, radius, spin, argb);
                    shardPoint(m, c, b, n, mid, hinge, tilt, shift, r0, tb, radius, spin, argb);
                    shardPoint(m, c, b, n, mid, hinge, tilt, shift, r0, ta, radius, spin, argb);
                }
            }
        }
    }

    /** Shard point after tumbling the sector around {@code hinge} past {@code mid}, then drifting. */
    private static void shardPoint(Mesh m, Vec3 c, Vec3[] b, Vec3 n, Vec3 mid, Vec3 hinge,
                                   float tilt, Vec3 shift, float r, float a,
                                   float radius, float spin, int argb) {
        Vec3 p = c.add(b[0].scale(Mth.cos(a) * r)).add(b[1].scale(Mth.sin(a) * r));
        p = mid.add(turn(p.subtract(mid), hinge, tilt)).add(shift);
        float k = r / radius;
        // Maps the disc onto the texture around (0.5, 0.5), rotated by spin, with the rim reaching
        // the texture edge.
        m.vertex(p.x, p.y, p.z, 0.5f + 0.5f * k * Mth.cos(a - spin),
                0.5f - 0.5f * k * Mth.sin(a - spin), argb);
    }

    /**
     * Faceted tube along {@code pts} with a per-point radius. The ring frame is carried from point
     * to point so the tube does not twist, each facet is lit flat by its averaged normal, and
     * segments fade out near the camera.
     */
    static void pipe(Draw d, Mesh m, Vec3[] pts, int n, float[] radius, int sides, int rgb, float alpha) {
        if (n < 2 || alpha <= 0.004f) return;
        Vec3 prevA = null;
        Vec3[] ring0 = new Vec3[sides], ring1 = new Vec3[sides];
        for (int i = 0; i < n; i++) {
            // Central difference between neighbours; the end points fall back to a one-sided
            // difference. Coincident neighbours give a zero tangent, replaced by UP.
            Vec3 tan = pts[Math.min(n - 1, i + 1)].subtract(pts[Math.max(0, i - 1)]);
            if (tan.lengthSqr() < 1.0e-10) tan = Draw.UP;
            tan = tan.normalize();
            // Carries the previous ring axis forward by removing its component along the new
            // tangent, so consecutive rings stay aligned and the tube does not twist. The first
            // point has no predecessor and takes an arbitrary perpendicular from basis.
            Vec3 a = prevA == null ? basis(tan)[0] : prevA.subtract(tan.scale(prevA.dot(tan)));
            // If the carried axis ends up parallel to the tangent, a fresh perpendicular is taken
            // instead of normalizing a near-zero vector.
            a = a.lengthSqr() < 1.0e-8 ? basis(tan)[0] : a.normalize();
            prevA = a;
            Vec3 b = tan.cross(a);
            for (int k = 0; k < sides; k++) {
                float ang = Mth.TWO_PI * k / sides;
                ring1[k] = a.scale(Mth.cos(ang)).add(b.scale(Mth.sin(ang)));
            }
            if (i > 0) {
                float fa = alpha * near(d, pts[i - 1], 0.5f, 1.2f), fb = alpha * near(d, pts[i], 0.5f, 1.2f);
                if (fa > 0.004f || fb > 0.004f) for (int k = 0; k < sides; k++) {
                    int k2 = (k + 1) % sides;
                    // The sum of the four unit corner offsets gives one flat normal per facet. The
                    // two ends differ only in their camera fade.
                    Vec3 nm = ring0[k].add(ring0[k2]).add(ring1[k]).add(ring1[k2]).normalize();
                    int ca = Draw.argb(fa, Draw.lerpRgb(0, rgb, lit(nm)));
                    int cb = Draw.argb(fb, Draw.lerpRgb(0, rgb, lit(nm)));
                    Vec3 p0 = pts[i - 1].add(ring0[k].scale(radius[i - 1]));
                    Vec3 p1 = pts[i - 1].add(ring0[k2].scale(radius[i - 1]));
                    Vec3 p2 = pts[i].add(ring1[k2].scale(radius[i]));
                    Vec3 p3 = pts[i].add(ring1[k].scale(radius[i]));
                    m.vertex(p0.x, p0.y, p0.z, FLAT[0], 0, ca);
                    m.vertex(p1.x, p1.y, p1.z, FLAT[2], 0, ca);
                    m.vertex(p2.x, p2.y, p2.z, FLAT[2], 1, cb);
                    m.vertex(p3.x, p3.y, p3.z, FLAT[0], 1, cb);
                }
            }
            // The current ring becomes the start ring of the next segment. Both arrays must hold
            // sides entries, and pts and radius must hold at least n.
            Vec3[] t = ring0; ring0 = ring1; ring1 = t;
        }
    }

    // ---------------------------------------------------------------------------------
    // Impact reactions: hit stop, screen effects and shake for each hit tier.
    // ---------------------------------------------------------------------------------

    /** Last game tick each tier fired (0 hit, 1 finisher, 2 ultimate); starts far in the past. */
    private static final long[] LAST = {Long.MIN_VALUE / 2, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2};

    /**
     * Without a loaded level the clock reads 0, so every tier then shares tick 0 and stays
     * suppressed for the rest of that tick.
     */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    /** False if this tier or a higher one fired within the last two ticks; otherwise records
     *  this tier as fired now and returns true. */
    private static boolean fresh(int tier) {
        // A tier is blocked by its own last firing and by any higher tier, never by a lower one.
        // Example: a finisher at tick 100 blocks a hit at 100 and 101, but a hit at 100 never
        // blocks a finisher. A blocked call leaves LAST untouched.
        long t = now();
        for (int k = tier; k < LAST.length; k++) {
            // The t >= LAST[k] test keeps a clock that has gone backwards from blocking forever.
            // The Long.MIN_VALUE / 2 start keeps t - LAST[k] from overflowing on the first call.
            if (t >= LAST[k] && t - LAST[k] < 2) return false;
        }
        LAST[tier] = t;
        return true;
    }

    /** White flash and freeze for a struck entity.
     *
     * @param victim the struck entity id; negative ids are ignored
     * @param hold frozen ticks
     */
    static void struck(int victim, int hold) {
        if (victim < 0) return;
        HitStop.white(victim, 2);
        HitStop.freeze(victim, hold);
    }

    /**
     * Calls {@link #struck(int, int)} for living entities within {@code radius} of {@code at},
     * except the entity {@code except}, up to 8 targets.
     *
     * @param level where to look, or {@code null} to use the client level
     * @return how many targets were struck
     */
    static int strikeNear(@Nullable Level level, Vec3 at, float radius,
                                 int except, int hold) {
        // A null level falls back to the client level; with neither, nothing is struck.
        if (level == null) level = Minecraft.getInstance().level;
        if (level == null) return 0;
        int n = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius + 0.5))) {
            if (e.getId() == except || !e.isAlive()
                    || e.getBoundingBox().getCenter().distanceTo(at) > radius + e.getBbWidth() * 0.5 + 0.5) continue;
            struck(e.getId(), hold);
            // Stops after 8 targets; any beyond are ignored.
            if (++n >= 8) break;
        }
        return n;
    }

    private static Vec3 push(@Nullable Vec3 v) {
        // A missing or zero direction kicks straight down.
        return v == null || v.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : v.normalize();
    }

    /** Basic contact — freeze, flash, sparks, and a small kick along the hit direction. */
    static void art(Vec3 at, int victim, int attacker, @Nullable Vec3 dir, int rgb) {
        // The freezes run before the fresh check, so every victim of an area volley still stops
        // and flashes; only the screen effects collapse to one.
        struck(victim, 2);
        HitStop.freeze(attacker, 1);
        // AOE volleys collapse to one flash.
        if (!fresh(0)) return;                      // AOE volleys collapse to one flash
        Impact.sparks(at, dir, rgb, 0.6f);
        Screen.burst(Draw.whiter(rgb, 0.55f)).at(at, 24).strength(0.5f).play();
        Screen.flash(Draw.whiter(rgb, 0.75f)).at(at, 24).strength(0.4f).time(0, 1, 3).play();
        Screen.fov(-3).at(at, 24).time(0, 0, 5).play();
        Shake.kick(at, push(dir), 1.7f, 6);
    }

    /**
     * Finisher: longer freeze for victim and attacker, sparks, burst, flash, speed lines,
     * chromatic split, fov punch, shake and kick.
     */
    static void finisher(Vec3 at, int victim, int attacker, @Nullable Vec3 dir, int rgb) {
        struck(victim, 3);
        HitStop.freeze(attacker, 2);
        if (!fresh(1)) return;
        Impact.sparks(at, dir, rgb, 1f);
        Screen.burst(Draw.whiter(rgb, 0.6f)).at(at, 32).strength(0.75f).time(0, 1, 2).play();
        Screen.flash(Draw.whiter(rgb, 0.8f)).at(at, 32).strength(0.68f).time(0, 1, 5).play();
        Screen.lines(0).at(at, 32).strength(0.75f).time(0, 3, 4).play();
        Screen.chroma(0.35f).at(at, 32).time(0, 1, 4).play();
        Screen.fov(-5).at(at, 32).time(1, 0, 7).play();
        Shake.add(at, 1.4f, 12);
        Shake.kick(at, push(dir), 2f, 8);
    }

    /**
     * Ultimate: freezes everything, then sparks, an optional colour inversion before a white flash
     * (otherwise a tinted flash), burst, speed lines, radial blur, gloom, fov punch, shake and kick.
     */
    static void ultimate(Vec3 at, @Nullable Vec3 dir, int rgb, boolean invert, int gloom) {
        HitStop.freezeAll(4);
        if (!fresh(2)) return;
        Impact.sparks(at, dir, rgb, 1.6f);
        if (invert) {
            Screen.invert().at(at, 64).time(0, 1, 0).play();
            // The white flash waits one tick so it follows the inversion instead of overlapping
            // it.
            Screen.flash(0xFFFFFF).at(at, 64).strength(0.85f).after(1).time(0, 1, 6).play();
        } else {
            Screen.flash(Draw.whiter(rgb, 0.85f)).at(at, 64).strength(0.85f).time(0, 2, 6).play();
        }
        Screen.burst(Draw.whiter(rgb, 0.6f)).at(at, 64).strength(0.8f).time(0, 2, 3).play();
        Screen.lines(0).at(at, 48).strength(0.85f).time(0, 4, 6).play();
        Screen.radial(0.5f).at(at, 48).time(0, 2, 6).play();
        Screen.gloom(gloom).at(at, 48).strength(0.5f).time(2, 24, 40).play();
        Screen.fov(-8).at(at, 64).time(1, 0, 10).play();
        Shake.add(at, 2.2f, 20);
        Shake.kick(at, push(dir), 2.8f, 10);
    }

    /** Light contact — a brief burst and vignette scaled by {@code k}, no freeze. */
    static void rise(Vec3 at, int rgb, float k) {
        // Shares tier 0 with art, so a rise and a hit in the same two ticks produce one reaction.
        if (!fresh(0)) return;
        Screen.burst(Draw.whiter(rgb, 0.5f)).at(at, 20).strength(0.35f * k).time(0, 1, 2).play();
        Screen.vignette(rgb).at(at, 20).strength(0.22f * k).time(2, 6, 12).play();
    }

    /** Charge-up gather: streaks rush in toward {@code c}, a core swells, and smoke is pulled in
     *  across the floor.
     *  @param floor ground to pull from, or {@code null} for aerial gathers */
    static void gather(Draw d, long seed, Vec3 c, @Nullable Vec3 floor, float time, float start, float end,
                       float radius, int rgb, float alpha) {
        float k = Draw.ramp(time, start, end);
        if (k <= 0 || time > end + 1 || alpha <= 0.004f) return;
        // Everything fades out over the single tick after end; past end + 1 nothing is drawn.
        float fade = alpha * (1 - Draw.ramp(time, end, end + 1));
        for (int i = 0; i < 12; i++) {
            // Each streak loops 1.6 times over the charge, offset by its own roll, so they never
            // arrive together.
            float ph = (k * 1.6f + Draw.rand(seed, i, 61)) % 1f;
            float r = radius * (1 - Draw.easeIn(ph));   // slow at the edge, fast near the core
            Vec3 dir = Draw.dir(seed, i + 300);
            Vec3 p = c.add(dir.scale(r));
            // The tail trails outward from the head and never reaches past radius.
            Vec3 q = c.add(dir.scale(Math.min(radius, r + 0.5f + 0.6f * ph)));
            int col = Draw.argb(fade * 0.85f * Draw.hump(ph), Draw.whiter(rgb, 0.35f));
            d.add(Tex.STREAK).line(q, p, 0.05f, Tex.FULL, true, Draw.scaleAlpha(col, 0.2f), col);
        }
        Paint.flash(d, c, 0.25f + 0.75f * Draw.easeIn(k), rgb, fade * (0.4f + 0.6f * k));
        if (floor != null) for (int i = 0; i < 6; i++) {
            float ph = (k * 1.2f + Draw.rand(seed, i, 62)) % 1f;
            float ang = Mth.TWO_PI * i / 6f + Draw.signed(seed, i, 63);
            float r = radius * 1.4f * (1 - ph);
            Vec3 p = floor.add(Mth.cos(ang) * r, 0.2, Mth.sin(ang) * r);
            if (near(d, p, 1f, 2.5f) <= 0) continue;
            Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + 0.4f * (1 - ph), ang, (int) (ph * 15),
                    0xB8AE9C, fade * 0.35f * Draw.hump(ph));
        }
    }

    /** Shared climax bloom: one eased expansion — glow shell, core stamp, hero flare. */
    static void peak(Draw d, Vec3 c, float time, float size, int rgb, float alpha) {
        if (time < 0 || time > 6) return;
        // The bloom shrinks in brightness from full at time 0 to nothing at time 6.
        float k = alpha * (1 - Draw.easeOut(time / 6f));
        d.add(Tex.GLOW).sprite(c, size * 3.2f, 0, Draw.argb(0.55f * k, rgb));
        d.add(Tex.GLOW_CORE).sprite(c, size * 1.3f, 0, Draw.argb(k, Draw.whiter(rgb, 0.85f)));
        d.add(Tex.FLARE).sprite(c, size * 2.4f, time * 0.05f, Draw.argb(0.7f * k, Draw.whiter(rgb, 0.5f)));
    }

    // ---------------------------------------------------------------------------------
    // Aftermath — the mark an effect leaves where it ends, spawned as its own client effect.
    // ---------------------------------------------------------------------------------

    /** What an aftermath layer looks like. */
    enum Mark { SCORCH, FROST, EMBERS, CRACKS, PETALS, LEAVES, SPARKS, STAIN, MIST, MOTES, DARK, SHOCK, RUBBLE }

    /**
     * Spawns a lingering mark that fades in, holds and fades out on its own.
     *
     * @param at      ground point, or {@code null} to do nothing
     * @param mark    which look
     * @param radius  size in blocks
     * @param ticks   lifetime
     * @param rgb     colour
     * @param seed    pins placement of the mark's details
     */
    static void linger(@Nullable Vec3 at, Mark mark, float radius, int ticks, int rgb, long seed) {
        if (at == null) return;
        // Only the low 32 bits of seed reach the effect.
        VfxClient.spawn(new Linger(at, mark, radius, ticks, rgb, (int) seed));
    }

    /**
     * Aftermath of a blast: a shock ring, the lasting mark, and flying rubble when heavy.
     *
     * @param at    where the marks anchor
     * @param mark  the lasting mark
     * @param heavy {@code true} to add rubble
     */
    static void aftermath(Vec3 at, Mark mark, float radius, int ticks, int rgb, long seed, boolean heavy) {
        // Offset seeds keep the shock ring, mark and rubble from sharing placements.
        linger(at, Mark.SHOCK, radius * 1.6f, 16, Draw.whiter(rgb, 0.4f), seed + 1);
        linger(at, mark, radius, ticks, rgb, seed + 2);
        if (heavy) linger(at, Mark.RUBBLE, radius, 90, rgb, seed + 3);
    }

    /** Ground mark left where an effect ended. */
    static final class Linger extends Effect {
        private final Mark mark;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;

        Linger(Vec3 at, Mark mark, float radius, int ticks, int rgb, int seed) {
            // Radius is raised to at least 0.3 and lifetime to at least 8 ticks. The cue carries
            // mark.ordinal(), so reordering Mark changes the number it carries.
            super(new Vfx.CueS2C(-1, at.x, at.y, at.z, 0, 1, 0,
                    Math.max(0.3f, radius), mark.ordinal(), Math.max(8, ticks), rgb, -1, -1, 0, seed));
            this.mark = mark;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d), r = size;
            // Fades in over 3 ticks, holds, then eases out over the last 40% of life.
            float a = Draw.ramp(time, 0, 3) * (1 - Draw.easeIn(Draw.ramp(time, life * 0.6f, life)));
            if (a <= 0.004f) return;
            // sample the ground once, on first draw
            if (ground == null) ground = Ground.sample(level, pos, r * 1.7f + 1f, 12);
            Ground.Patch g = ground;
            boolean onGround = g.grounded();
            float spin = rand(0, 1) * Mth.TWO_PI;
            // Runs from 1 at spawn to 0 at 55% of life; glow and ember layers scale with it.
            float hot = 1 - Draw.easeOut(Draw.ramp(time, 0, life * 0.55f));   // heat, then cooling
            float flick = 0.8f + 0.2f * Draw.noise(seed, time * 0.3f);
            // Only the shock ring uses this ground point, as the centre of its dust ring.
            Vec3 c = g.on(pos.x, pos.z, 0);
            switch (mark) {
                case SCORCH -> {
                    if (onGround) g.decal(d.alpha(Tex.SCORCH), pos, r, spin, Tex.FULL,
                            Draw.argb(0.78f * a, 0x140C06));
                    if (onGround) g.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.85f, spin + 1f, Tex.FULL,
                            Draw.argb(0.85f * a * hot * flick, rgbHot()));
                    embers(d, g, time, r, 10, color, a * (0.4f + 0.6f * hot));
                    smoke(d, g, time, r * 0.6f, 4, 0x2A2420, a * 0.35f, 0.035f);
                }
                case FROST -> {
                    if (onGround) g.decal(d.alpha(Tex.SCORCH), pos, r, spin, Tex.FULL,
                            Draw.argb(0.42f * a, 0xD8F0FF));
                    if (onGround) g.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.9f, spin, Tex.FULL,
                            Draw.argb(0.55f * a, Draw.whiter(color, 0.4f)));
                    glints(d, g, time, r, 8, Draw.whiter(color, 0.6f), a);
                    smoke(d, g, time, r * 0.8f, 5, 0xE6F4FF, a * 0.28f, 0.02f);
                }
                case EMBERS -> {
                    if (onGround) g.decal(d.add(Tex.GLOW), pos, r, 0, Tex.FULL, Draw.argb(0.3f * a * hot, color));
                    embers(d, g, time, r, 12, color, a);
                }
                case CRACKS -> {
                    if (onGround) g.decal(d.alpha(Tex.CRACK), pos, r, spin, Tex.FULL, Draw.argb(0.8f * a, 0x18120C));
                    if (onGround) g.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.95f, spin, Tex.FULL,
                            Draw.argb(0.9f * a * (0.35f + 0.65f * hot) * flick, color));
                    smoke(d, g, time, r, 5, 0xA89C88, a * 0.3f * hot, 0.012f);
                }
                case PETALS -> {
                    if (onGround) g.decal(d.add(Tex.GLOW), pos, r, 0, Tex.FULL, Draw.argb(0.18f * a * hot, color));
                    petals(d, g, time, r, 14, color, a);
                    glints(d, g, time, r, 6, Draw.whiter(color, 0.7f), a);
                }
                case LEAVES -> {
                    if (onGround) g.decal(d.add(Tex.GLOW), pos, r, 0, Tex.FULL, Draw.argb(0.2f * a * hot, color));
                    leaves(d, g, time, r, 12, a);
                }
                case SPARKS -> {
                    if (onGround) g.decal(d.alpha(Tex.SCORCH), pos, r * 0.7f, spin, Tex.FULL, Draw.argb(0.6f * a, 0x10101A));
                    sparks(d, g, time, r, 7, color, a);
                }
                case STAIN -> {
                    if (onGround) g.decal(d.alpha(Tex.SCORCH), pos, r, spin, Tex.FULL,
                            Draw.argb(0.6f * a, Draw.lerpRgb(color, 0, 0.55f)));
                    if (onGround) g.decal(d.add(Tex.GLOW), pos, r * 0.8f, 0, Tex.FULL, Draw.argb(0.3f * a, color));
                    bubbles(d, g, time, r * 0.8f, 8, color, a);
                    smoke(d, g, time, r * 0.7f, 4, Draw.whiter(color, 0.3f), a * 0.22f, 0.02f);
                }
                case MIST -> {
                    if (onGround) g.decal(d.add(Tex.GLOW), pos, r, 0, Tex.FULL, Draw.argb(0.16f * a, color));
                    smoke(d, g, time, r, 7, color, a * 0.3f, 0.006f);
                }
                case MOTES -> {
                    if (onGround) g.decal(d.add(Tex.GLOW), pos, r, 0, Tex.FULL, Draw.argb(0.22f * a * (0.5f + 0.5f * hot), color));
                    motes(d, g, time, r, 12, color, a);
                }
                case DARK -> {
                    if (onGround) g.decal(d.alpha(Tex.SCORCH), pos, r, spin, Tex.FULL, Draw.argb(0.7f * a, 0x07040C));
                    if (onGround) g.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.8f, spin, Tex.FULL,
                            Draw.argb(0.5f * a * hot * flick, color));
                    smoke(d, g, time, r * 0.7f, 6, 0x0A0610, a * 0.5f, 0.03f);
                    motes(d, g, time, r * 0.7f, 6, color, a * 0.8f);
                }
                case SHOCK -> {
                    // Expanding ground ring: eases out, narrows and fades over 14 ticks, with dust.
                    float k = Draw.ramp(time, 0, 14);
                    // Returning here ends the whole render once the 14-tick ring is done or there
                    // is no ground.
                    if (k >= 1 || !onGround) return;
                    float rr = 0.4f + r * Draw.easeOut(k);
                    float w = 0.25f + 0.9f * (1 - k);
                    float fa = 1 - Draw.easeIn(k);
                    g.ring(d.add(Tex.RING_SOFT), pos, Math.max(0, rr - w), rr, 48, 0, 1,
                            Draw.argb(0, color), Draw.argb(0.75f * fa, color));
                    g.ring(d.add(Tex.RING_SOFT), pos, Math.max(0, rr - w * 0.4f), rr, 48, 0, 1,
                            Draw.argb(0, 0xFFFFFF), Draw.argb(0.5f * fa, 0xFFFFFF));
                    EpicC.dustRing(d, seed, c, time, 0, 14, 0.4f, r * 1.05f, 10, 0xB8AE9C, 0.45f);
                }
                case RUBBLE -> {
                    // Debris is built on first draw. Its count is r·5 clamped to 12..32; example:
                    // r = 4 gives 20 pieces.
                    if (debris == null) debris = new Debris(level, pos, seed,
                            Mth.clamp((int) (r * 5), 12, 32), 0.22f + 0.05f * r, 0.4f + 0.04f * r, 0.16f + 0.03f * r);
                    debris.draw(d, time, 1f);
                }
            }
        }

        @Override
        protected int tail() {
            return mark == Mark.RUBBLE ? 70 : 0;
        }

        private int rgbHot() {
            return Draw.lerpRgb(color, 0xFFE0A0, 0.25f);
        }

        /** Deterministic spawn spot on the surface, inside the ring. */
        private Vec3 spot(Ground.Patch g, int i, float r, double lift) {
            // The square root spreads points evenly over the disc area instead of bunching them at
            // the centre.
            float ang = rand(i, 11) * Mth.TWO_PI, rr = r * Mth.sqrt(rand(i, 12));
            return g.on(pos.x + Mth.cos(ang) * rr, pos.z + Mth.sin(ang) * rr, lift);
        }

        private void embers(Draw d, Ground.Patch g, float time, float r, int n, int rgb, float a) {
            Paint.stream(time, 3, 26, life * 0.8f, (i, f, age) -> {
                // Stream indices wrap at 97, so the ember spots repeat after that many.
                Vec3 p = spot(g, i % 97, r, 0.1 + 1.6 * f)
                        .add(0.25 * Mth.sin(age * 0.2f + i), 0, 0.25 * Mth.cos(age * 0.17f + i));
                float fa = a * Draw.hump(f);
                d.add(Tex.GLOW).sprite(p, 0.18f, 0, Draw.argb(0.45f * fa, rgb));
                d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(fa, Draw.whiter(rgb, 0.55f)));
            });
        }

        private void smoke(Draw d, Ground.Patch g, float time, float r, int n, int rgb, float a, float rise) {
            for (int i = 0; i < n; i++) {
                // Each puff loops every 60 ticks from its own offset. rise adds up to rise·60
                // blocks of climb per loop.
                float ph = (time + rand(i, 13) * 60) / 60f % 1f;
                Vec3 p = spot(g, i, r, 0.3 + ph * (0.8 + rise * 60));
                float fa = a * Draw.hump(ph) * EpicC.near(d, p, 1f, 2.5f);
                if (fa <= 0.004f) continue;
                Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 1f * ph,
                        rand(i, 14) * 6 + time * 0.01f, (int) (ph * 15), rgb, fa);
            }
        }

        private void glints(Draw d, Ground.Patch g, float time, float r, int n, int rgb, float a) {
            for (int i = 0; i < n; i++) {
                float tw = Draw.hump((time * 0.06f + rand(i, 15)) % 1f);
                if (tw <= 0.05f) continue;
                Vec3 p = spot(g, i + 40, r, 0.08);
                d.add(Tex.SPARKLE).sprite(p, 0.22f * tw, time * 0.05f, Draw.argb(a * tw, rgb));
            }
        }

        private void petals(Draw d, Ground.Patch g, float time, float r, int n, int rgb, float a) {
            for (int i = 0; i < n; i++) {
                // Petals start within the first 20 ticks and take 40 to 70 ticks to settle on
                // their rest spot.
                float fall = 40 + 30 * rand(i, 16), born = rand(i, 17) * 20;
                float age = time - born;
                if (age < 0) continue;
                float f = Draw.clamp01(age / fall);
                Vec3 rest = spot(g, i + 60, r, 0.05);
                Vec3 p = rest.add(0.5 * Mth.sin(age * 0.12f + i) * (1 - f),
                        2.2 * (1 - Draw.easeOut(f)), 0.5 * Mth.cos(age * 0.1f + i) * (1 - f));
                d.alpha(Tex.PETAL).sprite(p, 0.16f, age * 0.08f * (1 - f) + i,
                        Draw.argb(a * 0.9f, rgb));
            }
        }

        private void leaves(Draw d, Ground.Patch g, float time, float r, int n, float a) {
            for (int i = 0; i < n; i++) {
                float fall = 36 + 30 * rand(i, 26), born = rand(i, 27) * 16;
                float age = time - born;
                if (age < 0) continue;
                float f = Draw.clamp01(age / fall);
                Vec3 rest = spot(g, i + 120, r, 0.04);
                Vec3 p = rest.add(0.6 * Mth.sin(age * 0.1f + i) * (1 - f),
                        2.4 * (1 - Draw.easeOut(f)), 0.6 * Mth.cos(age * 0.09f + i) * (1 - f));
                d.alpha(Tex.LEAF).sprite(p, 0.15f, age * 0.07f * (1 - f) + i, Draw.argb(a, 0xFFFFFF));
            }
        }

        private void sparks(Draw d, Ground.Patch g, float time, float r, int n, int rgb, float a) {
            // The pattern changes every 2 ticks. The chance of each spark falls from 0.45 at spawn
            // to 0 at end of life.
            int beat = (int) (time / 2);
            for (int i = 0; i < n; i++) {
                if (Draw.rand(seed, beat * 31 + i, 18) > 0.45f * (1 - Draw.ramp(time, 0, life))) continue;
                Vec3 p = spot(g, beat * 7 + i, r, 0.1);
                Vec3 q = p.add(Draw.signed(seed, beat + i, 19) * 0.4, 0.1 + 0.3 * rand(beat + i, 20),
                        Draw.signed(seed, beat + i, 21) * 0.4);
                d.add(Tex.STREAK).line(p, q, 0.04f, Tex.FULL, true, Draw.argb(a, 0xFFFFFF), Draw.argb(a * 0.6f, rgb));
                d.add(Tex.GLOW).sprite(p, 0.3f, 0, Draw.argb(0.4f * a, rgb));
            }
        }

        private void bubbles(Draw d, Ground.Patch g, float time, float r, int n, int rgb, float a) {
            for (int i = 0; i < n; i++) {
                // Each bubble cycles every 30 ticks, rising 0.25 blocks as it fades.
                float ph = (time + rand(i, 22) * 30) / 30f % 1f;
                Vec3 p = spot(g, i + 80, r, 0.05 + 0.25 * ph);
                d.add(Tex.GLOW).sprite(p, 0.12f * (1 - ph * 0.5f), 0,
                        Draw.argb(a * 0.6f * Draw.hump(ph), Draw.whiter(rgb, 0.4f)));
            }
        }

        private void motes(Draw d, Ground.Patch g, float time, float r, int n, int rgb, float a) {
            for (int i = 0; i < n; i++) {
                float ph = (time + rand(i, 23) * 50) / 50f % 1f;
                Vec3 p = spot(g, i + 100, r, 0.1 + 2.2 * ph)
                        .add(0.2 * Mth.sin(time * 0.1f + i), 0, 0.2 * Mth.cos(time * 0.1f + i));
                float fa = a * Draw.hump(ph);
                d.add(Tex.GLOW).sprite(p, 0.2f, 0, Draw.argb(0.4f * fa, rgb));
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(fa, Draw.whiter(rgb, 0.6f)));
            }
        }
    }
}
