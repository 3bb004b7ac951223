package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Nature and fairy effects built from the {@link Tex} pack: vines, blossoms,
 * wind blades, leaf cuts, fairy dust, the toadstool labyrinth and element orbs.
 */
final class NatureFairyFx {

    static final int LEAF_GREEN = 0x4FA84A; // leaves
    static final int BLOOM = 0x9AE070; // the bloom ring
    static final int BLADE = 0x9FF3E0; // wind-blade stroke
    static final int PINK = 0xFF8FD8;
    static final int CYAN = 0x8FF0FF;
    static final int FAIRY_GOLD = 0xFFE08A;
    static final int MAZE = 0xFFC0F0;
    static final int MINT = 0xCAF7E5;
    static final int HAZE = 0xFFD986; // dust haze / warm motes
    /** Vine greens: dark bark, lime glow, bright glow. */
    static final int VINE_DARK = 0x2A5A1A;
    static final int VINE_LIME = 0x8AE070;
    static final int VINE_GLOW = 0x7CFF4A;
    /** Element orb tints: fire, water, wind, and rock. */
    static final int[] ELEMENTS = {0xFF6A2A, 0x3A8AFF, 0x8FF08A, 0xC8A060};
    static final int SEAM = 0xFFE15A;
    static final int LILAC = 0xC8A8FF;
    static final int CAP_LILAC = 0xB58AE2;
    static final int CAP_PINK = 0xE78BCB; // toadstool caps
    static final int STEM = 0xEDE4D0;
    static final int HEDGE = 0x2E5A24;
    static final int HEDGE_DARK = 0x16301A;

    private NatureFairyFx() {}

    /**
     * A chunky living vine: thicker than {@link #vine}, a dark bark core with a
     * lime glow wrap and leaf kites sticking off it, tapering along the strand.
     */
    static void thickVine(Draw d, long seed, Vec3 a, Vec3 bend, Vec3 b, float grow, float r0, float alpha) {
        // Too short or too faint to see: nothing is drawn.
        if (grow <= 0.02f || alpha <= 0.004f) return;
        int n = 14;
        Vec3[] pts = new Vec3[n];
        float[] r = new float[n], wGlow = new float[n], along = new float[n];
        int[] cGlow = new int[n];
        for (int i = 0; i < n; i++) {
            // Points cover only the grown part of the curve: with grow = 0.5, the last point sits
            // at t = 0.5, so the vine extends from its root.
            float t = grow * i / (n - 1);
            // tip is 1 at the root and 0 at the last point, so with r0 = 0.2 the radius runs from
            // 0.2 at the root down to 0.05 at the end.
            float tip = 1f - (float) i / (n - 1);
            pts[i] = Paint.curve(a, bend, b, t);
            r[i] = r0 * (0.25f + 0.75f * tip); // thicker near the root
            wGlow[i] = r[i] * 1.5f; // green glow past the bark
            cGlow[i] = Draw.argb(alpha * 0.55f * EpicC.near(d, pts[i], 0.8f, 2f), VINE_LIME);
            // The texture repeats three times over a fully grown vine and stays fixed to the stem
            // as it grows.
            along[i] = t * 3f;
        }
        // Dark thick bark core riding the spline (one shared tube).
        EpicC.pipe(d, d.solid(Tex.BEAM), pts, n, r, 8, VINE_DARK, alpha);
        // Glowing outer wrap, then leaf kites sticking off the surface.
        d.add(Tex.VINE).ribbon(d.front(pts, n, r), n, wGlow, cGlow, along, true);
        // Every other interior point, so both neighbours exist for the tangent; with n = 14 this
        // gives six leaves (j = 1, 3 … 11).
        for (int j = 1; j < n - 1; j += 2) {
            Vec3 tan = pts[j + 1].subtract(pts[j - 1]);
            // A collapsed curve gives no tangent, and that leaf is skipped.
            if (tan.lengthSqr() < 1e-6) continue;
            Vec3 out = EpicC.basis(tan.normalize())[0];
            // The spin angle is seeded by seed and j, so each leaf keeps its place round the bark
            // from frame to frame.
            out = EpicC.turn(out, tan.normalize(), Draw.rand(seed, j, 77) * (float) (Math.PI * 2)); // spin round the bark
            // The side axis is perpendicular to both the leaf direction and the view; it vanishes
            // when the leaf points at the camera, and that leaf is skipped.
            Vec3 sd = out.cross(EpicC.toCam(d, pts[j]));
            if (sd.lengthSqr() < 1e-6) continue;
            // a hard leaf as a kite, sticking off the surface
            Vec3 base = pts[j].add(out.scale(r[j] * 0.8));
            // Leaf length shrinks with the local radius: 0.18 at the root and about 0.11 near the
            // tip, where r/r0 is 0.25.
            kite(d.solid(Tex.BEAM_CORE), base.add(out.scale(0.06)), out, sd.normalize(),
                    0.18f * (0.5f + r[j] / r0 * 0.5f), 0.035f, Draw.argb(0.95f * alpha * EpicC.near(d, base, 0.8f, 2f), VINE_DARK));
        }
    }

    /** Living vine strand: a bright growing tail with leaf texture scrolling along it. */
    static void vine(Draw d, Vec3 a, Vec3 bend, Vec3 b, float grow, float halfW, float alpha, float scroll) {
        if (grow <= 0.02f || alpha <= 0.004f) return;
        int n = 14;
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n], wGlow = new float[n], along = new float[n];
        int[] c = new int[n], cGlow = new int[n];
        for (int i = 0; i < n; i++) {
            float t = grow * i / (n - 1);
            pts[i] = Paint.curve(a, bend, b, t);
            float tip = 1f - (float) i / (n - 1);
            w[i] = halfW * (0.35f + 0.65f * tip); // thicker near the root
            wGlow[i] = w[i] * 1.3f; // green glow past the stem
            c[i] = Draw.argb(alpha * EpicC.near(d, pts[i], 0.8f, 2f), 0xFFFFFF);
            cGlow[i] = Draw.argb(alpha * 0.45f * EpicC.near(d, pts[i], 0.8f, 2f), VINE_GLOW);
            // scroll shifts the texture without moving the points.
            along[i] = t * 3f + scroll; // leaf texture crawling up the vine
        }
        // The additive glow goes down first and the white alpha stem over it; white lets the vine
        // texture show its own colour.
        d.add(Tex.VINE).ribbon(pts, n, wGlow, cGlow, along, true);
        d.alpha(Tex.VINE).ribbon(pts, n, w, c, along, true);
    }

    /** Vines: the floor cracks under a nature seal, the seal shatters as thick
     * vines burst up and sway shedding leaves, then they retract. */
    static final class Vines extends Effect {
        private static final float BURST = 6;

        private @Nullable Debris debris;
        private Ground.@Nullable Patch ground;
        private @Nullable Vec3 hit, out, e1, e2; // the planted point, floor normal, and the in-floor basis
        private void find() {
            // The anchor resolves once: after hit is set it is never recomputed, and with no level
            // yet the call is retried on the next update or render.
            if (hit != null || level == null) return;
            Ending e = landing();
            hit = e.floor() ? e.point() : e.clear(pos, 0.6f);
            // Mid-air casts have no surface normal, so the vines grow straight up.
            out = e.air() ? Draw.UP : e.normal();
            Vec3[] b = EpicB.basis(out);
            e1 = b[0];
            e2 = b[1];
            // A ground patch is only sampled on a real floor; otherwise it stays null and render
            // falls back to the landing decal, or no decal at all in the air.
            if (e.floor()) ground = Ground.sample(level, hit, size + 1, 12);
        }
        Vines(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            find();
            if (hit == null) return;
            Vec3 at = hit;
            // Age equals BURST on only one tick, so the shake, debris, strike and marks all fire
            // once.
            if (age == (int) BURST) {
                Shake.add(at, 0.7f, 8);
                debris = new Debris(level, at, seed, 20, 0.18f, 0.48f, 0.18f);
                // The art hit only appears if at least one target was struck.
                int struck = EpicC.strikeNear(level, at.add(out.scale(0.8)), size, entityId, 2);
                if (struck > 0) EpicC.art(at.add(out), -1, entityId, out, VINE_GLOW);
                // a shockwave, glowing cracks and fallen leaves left on the floor
                EpicC.linger(at, EpicC.Mark.SHOCK, size * 1.5f, 16, VINE_LIME, seed);
                // These marks outlast the effect: for life 40 they last 140, for life 100 they
                // last 180.
                EpicC.linger(at, EpicC.Mark.CRACKS, size * 0.95f, Math.max(60, life) + 80, VINE_GLOW, seed + 1);
                EpicC.linger(at, EpicC.Mark.LEAVES, size * 0.9f, Math.max(60, life) + 60, VINE_LIME, seed + 2);
            }
        }

        @Override protected int tail() { return 6; }

        @Override protected void render(Draw d) {
            find();
            if (hit == null) return;
            Ending e = landing();
            Vec3 at = hit;
            Vec3 n = out;
            // t counts from the burst and is negative before it; time counts from the cast.
            float time = time(d), t = time - BURST, r = size;
            float a = Draw.window(time, 0, 2, life - 6, life + 4);
            float buckle = Draw.easeOut(Draw.ramp(time, 0, BURST)) * a; // cracks spread before the burst
            int crack = Draw.argb(0.85f * buckle, 0xFFFFFF);
            // Before the burst the ramp on negative t is 0, so the glow is at full strength; after
            // it, the glow fades over 14 ticks.
            int glow = Draw.argb(0.7f * buckle * (1 - Draw.ramp(t, 0, 14)), VINE_GLOW);
            if (ground != null) {
                // Both crack layers use the same rand(0, 1) * 6 rotation and radius, so the glow
                // lies exactly over the dark crack; change them together.
                ground.decal(d.alpha(Tex.CRACK), at, r * 0.9f * buckle, rand(0, 1) * 6, Tex.FULL, crack);
                ground.decal(d.add(Tex.CRACK_GLOW), at, r * 0.9f * buckle, rand(0, 1) * 6, Tex.FULL, glow);
            } else if (!e.air()) {
                // Without a sampled patch the decal goes on the landing surface; the glow uses a
                // larger offset (0.045 vs 0.035) so it sits above the crack layer.
                e.decal(d.alpha(Tex.CRACK), r * 0.9f * buckle, rand(0, 1) * 6, Tex.FULL, crack, 0.035f);
                e.decal(d.add(Tex.CRACK_GLOW), r * 0.9f * buckle, rand(0, 1) * 6, Tex.FULL, glow, 0.045f);
            }
            Vec3 seal = e.air() ? at : e.on(0.06);
            if (t < 0) // the nature seal grows before the burst
                Paint.circle(d, Tex.CIRCLE_NATURE, seal, n, r * Draw.easeOut(Draw.ramp(time, 0, 4)), time * 0.06f, LEAF_GREEN, 0.55f);
            else      // then it shatters
                EpicC.shatter(d, seed, Tex.CIRCLE_NATURE, e.air() ? at : e.on(0.08), n, r, 0.35999998f, VINE_LIME, 0.4f, t);
            EpicC.gather(d, seed, at.add(n.scale(0.6)), at, time, 0, BURST, r * 1.2f, VINE_GLOW, a);
            EpicC.peak(d, at.add(n.scale(0.6)), t, 0.9f, VINE_GLOW, a * EpicC.near(d, at, 1.5f, 3.5f));
            // Vines, debris and falling leaves exist only from the burst onward.
            if (t < 0) return;
            float retract = Draw.easeIn(Draw.ramp(time, life - 10, life));
            for (int k = 0; k < 10; k++) { // thick vines rising around the point, then pulling back in
                // The square root spreads the roots evenly over the disc area instead of bunching
                // them near the centre.
                float ang = rand(k, 1) * (float) (Math.PI * 2), dist = r * 0.9f * (float) Math.sqrt(rand(k, 2));
                // Roots sink 0.1 below the surface so the vine bases read as coming out of the
                // floor.
                Vec3 root = at.add(e1.scale(Mth.cos(ang) * dist)).add(e2.scale(Mth.sin(ang) * dist)).add(n.scale(-0.1));
                float sway = Mth.sin(time * 0.15f + k) * 0.25f + 0.08f * Mth.sin(time * 0.5f + k * 2); // slow sway
                Vec3 tip = root.add(e1.scale(signed(k, 3) * 1.2 + sway)).add(e2.scale(signed(k, 5) * 1.2))
                        .add(n.scale(2.6 + rand(k, 4) * 2));
                Vec3 bend = root.lerp(tip, 0.5).add(e1.scale(signed(k, 6) * 1.4)).add(e2.scale(signed(k, 7) * 1.4)).add(n.scale(0.4));
                // Each vine starts 0.25 ticks after the previous one; vine 9 grows from t = 2.25
                // to 5.25. easeOutBack overshoots past 1, so the value is clamped where it is
                // passed on.
                float grow = Draw.easeOutBack(Draw.ramp(t, k * 0.25f, k * 0.25f + 3)) * (1 - retract);
                thickVine(d, seed + k * 13, root, bend, tip, Math.min(1, grow), 0.21f + 0.07f * rand(k, 8), a);
            }
            if (debris != null) debris.draw(d, t, 1);
            Vec3 crown = at.add(n.scale(2.2));
            Paint.stream(t, 1, 24, life - 10, (i, f, age) -> { // leaves tumbling down from the vine tops
                Vec3 p = crown.add(signed(i, 9) * r * 0.8, -f * 2.2, signed(i, 10) * r * 0.8)
                        .add(Mth.sin(age * 0.2f + i) * 0.3, 0, 0);
                d.alpha(Tex.LEAF).sprite(p, 0.1f, age * 0.2f + i, Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1, 2.5f), 0xFFFFFF));
            });
        }
    }

    /**
     * Vine bind: two spiral vines grow up around the target and cinch tight,
     * then thorn leaves pop out along them with a brief red flash each.
     */
    static final class VineWrap extends Effect {
        private static final float CINCH = 3; // ticks for the spiral to grow
        private static final int THORNS = 10; // thorns per strand

        VineWrap(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            if (age == (int) CINCH) {
                Entity e = entity();
                // With no entity, the hit marker goes one block above the cast point.
                EpicC.art(e == null ? pos.add(0, 1, 0) : e.getBoundingBox().getCenter(), entityId, -1,
                        new Vec3(0, -1, 0), VINE_GLOW);
            }
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            if (viewedFromInside(d, e)) return; // skip when the camera sits inside the bound body
            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight() * 0.85f;
            float grow = Draw.easeOut(Draw.ramp(time, 0, CINCH));
            float a = 1 - Draw.ramp(time, life - 10, life);
            // the coils start loose and snap tight, then breathe slowly
            float cinch = Draw.easeOutBack(Draw.ramp(time, CINCH - 1, CINCH + 1));
            float pulse = 0.03f * Mth.sin(time * 0.4f); // a slow breath round the coils
            // The radius eases from half the body width plus 0.35 down to plus 0.06, with a 0.03
            // breath; easeOutBack briefly overshoots tighter. For width 0.6 it goes from 0.65 to
            // about 0.36.
            float w = e.getBbWidth() * 0.5f + Mth.lerp(cinch, 0.35f, 0.06f) + pulse; // loose → tight
            for (int k = 0; k < 2; k++) { // two strands, two turns each, half a turn apart
                int n = 24;
                Vec3[] pts = new Vec3[n];
                float[] rad = new float[n], wGlow = new float[n], along = new float[n];
                int[] cGlow = new int[n];
                for (int i = 0; i < n; i++) { // the spiral reveals from the feet upward as it grows
                    float s = grow * i / (n - 1);
                    float ang = s * 2 * (float) (Math.PI * 2) + k * (float) Math.PI;
                    pts[i] = at.add(Mth.cos(ang) * w, s * h, Mth.sin(ang) * w);
                    // Bark radius runs from 0.15 at the feet to 0.0675 at the top.
                    rad[i] = 0.15f * (1 - 0.55f * i / (n - 1)); // bark tapering upward
                    wGlow[i] = rad[i] * 1.7f;
                    cGlow[i] = Draw.argb(0.65f * a, VINE_LIME);
                    along[i] = s * 4;
                }
                EpicC.pipe(d, d.solid(Tex.BEAM), pts, n, rad, 8, VINE_DARK, a); // dark bark
                d.add(Tex.VINE).ribbon(d.front(pts, n, rad), n, wGlow, cGlow, along, true);
                for (int j = 0; j < THORNS; j++) { // thorn leaves jut outward, then flash
                    // Thorns sit at the centres of ten equal slices (q = 0.05 … 0.95) and reuse
                    // the strand's spiral formula, so they land on the strand only while this
                    // angle and position match the one used for pts.
                    float q = (j + 0.5f) / THORNS;
                    float s = grow * q;
                    // Must stay identical to the strand angle: two full turns over the grown
                    // height plus a half-turn offset for the second strand.
                    float ang = s * 2 * (float) (Math.PI * 2) + k * (float) Math.PI;
                    Vec3 out = new Vec3(Mth.cos(ang), 0.3, Mth.sin(ang)).normalize();
                    Vec3 p = at.add(Mth.cos(ang) * w, s * h, Mth.sin(ang) * w);
                    // Each thorn pops 0.2 ticks after the previous one; the last starts at CINCH +
                    // 1.8 and is fully out 1.5 ticks later.
                    float pop = Draw.easeOutBack(Draw.ramp(time, CINCH + j * 0.2f, CINCH + j * 0.2f + 1.5f)) * a;
                    if (pop <= 0.01f) continue;
                    // leaf kite facing the view
                    Vec3 sd = out.cross(EpicC.toCam(d, (p)));
                    if (sd.lengthSqr() < 1e-6) continue;
                    kite(d.alpha(Tex.BEAM_CORE), p.add(out.scale(0.1 * pop)), out, sd.normalize(), 0.2f * pop, 0.04f, Draw.argb(0.95f * a, VINE_DARK));
                    // The red flash starts with the pop and is gone 4 ticks later.
                    float bite = 1 - Draw.ramp(time, CINCH + j * 0.2f, CINCH + j * 0.2f + 4); // brief flash per thorn
                    if (bite > 0) {
                        d.add(Tex.GLOW).sprite(p, 0.24f, 0, Draw.argb(0.7f * bite * a, 0xFF3A3A));
                        d.add(Tex.GLOW_CORE).sprite(p, 0.07f, 0, Draw.argb(0.8f * bite * a, 0xFFD0C0));
                    }
                }
            }
        }

    }

    /** Emit one leaf kite (a 4-vertex quad) on the mesh. */
    static void kite(Mesh m, Vec3 c, Vec3 along, Vec3 side, float len, float wid, int argb) {
        // Fully transparent leaves emit no vertices.
        if (argb >>> 24 == 0) return;
        // The tip reaches 0.6 of the length ahead of the centre and the tail 0.4 behind; the side
        // points shift by different amounts so the leaf is not symmetric.
        Vec3 tip = c.add(along.scale(len * 0.6f)),
             tail = c.subtract(along.scale(len * 0.4f)),
             l = c.subtract(side.scale(wid)).add(along.scale(len * 0.08f)), // slightly uneven sides
             r = c.add(side.scale(wid)).subtract(along.scale(len * 0.05f));
        // The vertices go round the quad (tail, left, tip, right), and the UVs map to a diamond in
        // the texture; reordering them breaks the winding.
        m.vertex(tail.x, tail.y, tail.z, 0.5f, 1, argb);
        m.vertex(l.x, l.y, l.z, 0.12f, 0.5f, argb);
        m.vertex(tip.x, tip.y, tip.z, 0.5f, 0, argb);
        m.vertex(r.x, r.y, r.z, 0.88f, 0.5f, argb);
    }

    /** Blossom: vines wind up around the caster under a sphere of leaves, then
     * light rays, a ring of flowers, falling petals and rising sparks. */
    static final class Blossom extends Effect {
        private static final float BLOOM_AT = 10;
        private static final int LEAVES = 34, FLOWERS = 12;

        Blossom(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            if (age == (int) BLOOM_AT) {
                Screen.flash(0xE8FFD0).at(pos, 16).strength(0.25f).time(0, 1, 5).play();
                Screen.vignette(MINT).at(pos.add(0, 1.6, 0), 4).strength(0.25f).time(2, 8, 12).play();
                EpicC.rise(pos.add(0, 1.5, 0), BLOOM, 1);
                Entity e = entity();
                EpicC.linger(e == null ? pos : e.position(), EpicC.Mark.PETALS, 2.4f, 160, MINT, seed); // petals left underfoot
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d), t = time - BLOOM_AT;
            Vec3 at = feet(e, d, pos);
            boolean inside = viewedFromInside(d, e);
            float a = Draw.window(time, 0, 4, life - 8, life + 10);
            // three vines winding around her
            for (int k = 0; k < 3; k++) {
                // Vine k starts at tick k and is fully wound at BLOOM_AT + k; all three pull back
                // over the last 10 ticks.
                float climb = Draw.easeOut(Draw.ramp(time, k, BLOOM_AT + k)) * (1 - Draw.ramp(time, life - 10, life));
                if (climb <= 0.01f || inside) continue;
                EpicC.helix(d.add(Tex.VINE), at, Draw.UP, 0.7f, 0.45f, 2.4f * climb, 1.3f * climb,
                        k * (float) (Math.PI * 2) / 3 + time * 0.02f, 20, 0.1f, Draw.argb(0.55f * a, VINE_LIME), time * 0.05f);
            }
            // the leaf sphere above her
            float canopy = Draw.easeOut(Draw.ramp(time, 0, BLOOM_AT)) * a;
            for (int k = 0; k < LEAVES; k++) {
                // y runs from about 0.985 down to 0.015, so the leaves cover only the upper
                // hemisphere as a dome; 2.39996 rad is the golden angle between successive leaves.
                float y = 1 - (k + .5f) / LEAVES; // even sphere coverage via the golden angle
                // ring is the horizontal radius of the unit sphere at height y.
                float ring = Mth.sqrt(1 - y * y), ang = k * 2.39996f + time * 0.02f;
                // k % 10 splits the leaves into ten groups that start 0.2 ticks apart, from 0 to
                // 1.8.
                float gather = Draw.easeOut(Draw.ramp(time, 0.2f * (k % 10), BLOOM_AT));
                // Leaves draw in from radius 1.02 to 1.7 as they gather.
                float rad = 1.7f * (0.6f + 0.4f * gather);
                Vec3 p = at.add(Mth.cos(ang) * ring * rad, (1.9 + y * rad * 0.8 + 0.05 * Mth.sin(time * 0.2f + k)), Mth.sin(ang) * ring * rad);
                float on = canopy * gather * EpicC.near(d, p, 1, 2.5f);
                if (on <= 0.01f) continue;
                d.alpha(Tex.LEAF).sprite(p, 0.3f, ang + k, Draw.argb(0.85f * on, 0xFFFFFF));
                d.add(Tex.LEAF).sprite(p, 0.33f, ang + k, Draw.argb(0.45f * on, BLOOM)); // green bloom lit from within
                if (k % 3 == 0) // every third leaf gets a soft glow
                    d.add(Tex.GLOW).sprite(p, 0.45f, 0, Draw.argb(0.18f * on, MINT));
            }
            if (t < 0) return;
            float fall = Draw.window(t, 0, 2, 8, 20);
            if (fall > 0 && !inside) { // light rays around her
                d.add(Tex.RAYS).tube(at, Draw.UP, 4.2f, 1.8f, 1.3f, 24, 1, time * 0.01f, 2, 0, 1,
                        Draw.argb(0.45f * fall, 0xE8FFD0), Draw.argb(0.12f * fall, BLOOM), 0);
                d.add(Tex.RAYS).tube(at, Draw.UP, 4, 0.5f, 0.4f, 16, 1, -time * 0.015f, 2, 0, 1,
                        Draw.argb(0.4f * fall, 0xFFFFFF), Draw.argb(0, 0xFFFFFF), 0); // faster inner column
            }
            for (int k = 0; k < FLOWERS; k++) { // clover petals open in a ring on the grass
                float ang = k * (float) (Math.PI * 2) / FLOWERS + rand(k, 3) * 0.2f;
                float rr = 1.8f + 0.4f * rand(k, 4);
                // Flowers open 0.3 ticks apart and close over the 10 ticks after life.
                float open = Draw.easeOutBack(Draw.ramp(t, 0.3f * k, 0.3f * k + 4)) * (1 - Draw.ramp(time, life, life + 10));
                if (open <= 0.01f) continue;
                Vec3 p = (at.add(Mth.cos(ang) * rr, 0.06, Mth.sin(ang) * rr));
                for (int j = 0; j < 3; j++) // three leaves of the clover
                    d.alpha(Tex.PETAL).ground(p.add(0, 0.002 * j, 0), 0.2f * open, ang + j * 2.1f, Draw.argb(0.95f, 0xFFFFFF));
                d.add(Tex.GLOW).ground(p.add(0, 0.01, 0), 0.35f * open, 0, Draw.argb(0.3f, MINT));
            }
            Paint.burst(t, 40, 36, BLOOM_AT, seed, (i, f, age) -> {
                float ang = rand(i, 1) * (float) (Math.PI * 2), dist = size * 0.6f * (float) Math.sqrt(rand(i, 2));
                // Petals fall from height 3.2 down to 0.1 over their life while drifting sideways.
                Vec3 p = (at.add(Mth.cos(ang) * dist + Mth.sin(age * 0.15f + i) * 0.4, 3.2 - f * 3.1, Mth.sin(ang) * dist + Mth.cos(age * 0.12f + i) * 0.4));
                float on = Draw.window(f, 0, 0.1f, 0.8f, 1) * EpicC.near(d, p, 1, 2.5f);
                d.alpha(i % 3 == 0 ? Tex.LEAF : Tex.PETAL).sprite(p, 0.13f, age * .12f + i, Draw.argb(on, 0xFFFFFF));
            });
            Paint.stream(t, .4f, 20, 20, (i, f, age) -> { // sparkles rising as the meadow blooms
                Vec3 p = (at.add(signed(i, 11) * 2.2, f * 2.6, signed(i, 12) * 2.2));
                d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1, 2.5f), MINT));
            });
        }
    }

    /** Wind blade: a flying green edge with rings and leaves along its path,
     * and a slash mark where it lands. */
    static final class WindBlade extends Flyer {
        private static final int UNDER = 0x0E3A34; // dark backing under the slash

        WindBlade(Vfx.CueS2C c) { super(c, 8); }

        @Override protected void render(Draw d) {
            float time = time(d), a = alive(d);
            // A color of 0 or 0xB8F0C8 is replaced by BLADE.
            int tint = color != 0 && color != 0xB8F0C8 ? color : BLADE;
            float squeeze = 1 - Draw.ramp(time, 0, 4);
            if (squeeze > 0) // launch ripple
                d.add(Tex.RIPPLE).sprite(pos, 0.3f + 0.7f * squeeze, 0,
                        Draw.argb(0.3f * squeeze * EpicC.near(d, pos, 0.8f, 2), tint));
            ribbon(d, Tex.WIND, true, 8, 0.8f, tint, 0.65f * a);
            // Rings start at index 2 so i - 1 is always a valid point; each ring faces the
            // previous path point.
            for (int i = 2; i < path.size(); i += 2) { // soft rings facing along the path
                float k = (float) i / path.size();
                Vec3 p = path.get(i);
                Vec3 next = path.get(i - 1);
                Vec3 n = next.subtract(p);
                if (n.lengthSqr() < 1e-6) continue;
                d.add(Tex.RING_SOFT).disc(p, n.normalize(), Math.min(1.6f, 0.4f + 0.8f * k), 0, Tex.FULL,
                        Draw.argb(0.3f * (1 - k) * a * EpicC.near(d, p, 1, 2.5f), tint));
            }
            for (int i = 1; i < path.size(); i += 3) { // leaves sinking off the trail
                // Each later path point drops 0.05 lower, so leaves sit lower further along the
                // trail.
                Vec3 p = path.get(i).add(0, -0.05 * i, 0);
                d.alpha(Tex.LEAF).sprite(p, 0.09f, time * 0.3f + i, Draw.argb(0.8f * a * EpicC.near(d, p, 1, 2.5f), 0xFFFFFF));
            }
            if (landed) {
                // A stopped blade falls back to facing +Z for the landing mark.
                Vec3 f = v.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : v.normalize();
                DwarfElfBeastFx.cutLanding(d, landedAt(), head(d), seed, landedAge + d.partialTick, 1.3f,
                        (float) Math.atan2(f.z, f.x), UNDER, tint, 1f);
                return;
            }
            // With no velocity there is no flight direction, so the head slash is not drawn.
            if (v.lengthSqr() < 1e-8) return;
            Vec3 h = head(d);
            Vec3 f = v.normalize();
            // The tilt sign comes from a seeded rand, so one blade keeps the same tilt every
            // frame.
            Vec3[] plane = DwarfElfBeastFx.bladePlane(f, (rand(0, 21) < 0.5f ? -1f : 1f) * 0.6f);
            Vec3 normal = plane[0];
            float heading = (float) plane[1].x;
            float on = a * EpicC.near(d, h, 1, 2.5f);
            // The dark backing sits 0.02 behind the slash and slightly larger, so it shows as a
            // rim.
            d.alpha(Tex.SLASH).disc(h.subtract(normal.scale(0.02)), normal, 2.05f, heading, Tex.FULL,
                    Draw.argb(0.45f * on, UNDER));
            d.add(Tex.SLASH).disc(h, normal, 2f, heading, Tex.FULL, Draw.argb(on, tint));
            d.top(Tex.SLASH).disc(h, normal, 1.7f, heading, Tex.FULL, Draw.argb(0.9f * on, 0xFFFFFF));
            d.add(Tex.GLOW).sprite(h, 1.5f, 0, Draw.argb(0.3f * on, tint));
        }
    }

    /** Leaf cut: a bright slash line through the struck body, with cut leaves
     * scattering out from the impact. */
    static final class LeafCut extends Effect {
        LeafCut(Vfx.CueS2C c) {
            super(c);
            // Runs once at creation, not per tick.
            EpicC.art(pos, entityId, -1, c.dir(), BLADE);
            // leaves scattered on the ground below the hit
            EpicC.linger(pos.add(0, -1, 0), EpicC.Mark.LEAVES, 1, 90, BLADE, seed);
        }

        @Override protected int tail() { return 24; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.4f);
            float time = time(d), t = Draw.ramp(time, 0, 6);
            int tint = color != 0 && color != 0xB8F0C8 ? color : BLADE;
            Entity e = entity();
            // Halfway between the body's middle and the hit point.
            Vec3 c = e == null ? hitAt : middle(e, d, hitAt).lerp(hitAt, 0.5); // through the struck body, not underfoot
            float on = EpicC.near(d, c, 1, 2.5f);
            // t reaches 1 after 6 ticks, so the slash shows only for those first 6 ticks; the
            // leaves continue.
            if (t < 1) { // the slash line, held just long enough to read
                Vec3 tc = EpicC.toCam(d, (c));
                Vec3 sd = tc.cross(Draw.UP);
                // Looking straight up or down leaves no side axis, so world X is used.
                sd = sd.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : sd.normalize();
                // The cut tilts upward, has a half-length of 1.3, and reaches full length at t =
                // 1/3, which is 2 ticks.
                Vec3 cut = sd.add(0, 0.55, 0).normalize().scale(1.3 * Draw.easeOut(Math.min(1, t * 3)));
                float ca = (1 - t) * on;
                d.alpha(Tex.BEAM).line(c.subtract(cut), c.add(cut), 0.16f, Tex.FULL, false,
                        Draw.argb(0.5f * ca, 0x0E3A34), Draw.argb(0.5f * ca, 0x0E3A34)); // dark backing line
                d.add(Tex.BEAM).line(c.subtract(cut), c.add(cut), 0.13f, Tex.FULL, false,
                        Draw.argb(0.2f * ca, tint), Draw.argb(ca, tint)); // one clean slash line
                d.top(Tex.BEAM_CORE).line(c.subtract(cut.scale(0.8)), c.add(cut.scale(0.8)), 0.035f, Tex.FULL, false, // bright white core
                        Draw.argb(0.3f * ca, 0xFFFFFF), Draw.argb(ca, 0xFFFFFF));
                d.add(Tex.RING_SOFT).sprite(c, 0.4f + 1.6f * Draw.easeOut(t), 0, Draw.argb(0.55f * (1 - t) * on, tint)); // wind flick
            }
            // cut leaves scattered by the impact, lingering past the slash
            Paint.burst(time, 14, 22, 1.5f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Leaves fly out over 6 ticks, then only the fall and the sway move them.
                float out = Draw.easeOut(Math.min(1, age / 6f));
                Vec3 p = c.add(dv.x * 1.1 * out + Mth.sin(age * 0.3f + i) * 0.15 * f,
                        Math.abs(dv.y) * 0.6 * out - 0.9 * f * f, dv.z * 1.1 * out);
                float la = (1 - Draw.ramp(f, 0.75f, 1)) * EpicC.near(d, p, 0.8f, 2);
                d.alpha(Tex.LEAF).sprite(p, 0.13f + 0.05f * rand(i, 3), age * 0.35f + i, Draw.argb(la, 0xFFFFFF));
                if (i % 3 == 0) // every third leaf gets a small pale companion
                    d.alpha(Tex.LEAF).sprite(p.add(0.04, 0.03, 0), 0.06f, -age * .4f, Draw.argb(la, 0xD8FFD0));
            });
        }
    }

    /** Fairy dust: a golden burst and swirling motes; each creature caught in
     * it gets a sparkle halo and a drifting Z above its head. */
    static final class FairyDust extends Effect {
        private static final int MAX = 8;

        private final int[] caught = new int[MAX];
        private int count;

        FairyDust(Vfx.CueS2C c) {
            super(c);
            EpicC.rise(pos.add(0, 1, 0), FAIRY_GOLD, 1);
            EpicC.linger(pos, EpicC.Mark.MOTES, Math.max(1, c.size()) * 0.7f, 140, FAIRY_GOLD, seed);
        }

        @Override protected void update() {
            // Catching runs once, at age 3; without a level nothing is caught.
            if (age != 3 || level == null) return; // sample the caught creatures once
            // The radius is at least 1 even for a size of 0.
            float r = Math.max(1, size);
            List<LivingEntity> in =
                    level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(pos, pos).inflate(r));
            for (LivingEntity le : in) {
                // The box query is trimmed to a sphere using foot position; creatures within 0.5
                // of the centre are skipped, and only the first MAX are kept.
                if (count >= MAX || le.position().distanceTo(pos) > r || le.position().distanceTo(pos) < 0.5) continue;
                // Only ids are kept; each frame they are looked up again, so gone or dead
                // creatures are skipped but keep their slot.
                caught[count++] = le.getId();
            }
        }

        @Override protected int tail() { return 30; }

        @Override protected void render(Draw d) {
            float time = time(d);
            Vec3 c = pos.add(0, 1, 0);
            float on = EpicC.near(d, c, 1.2f, 3);
            Paint.flash(d, c, 1.15f, FAIRY_GOLD, 0.7f * (1 - Draw.ramp(time, 0, 6)) * on);
            EpicC.peak(d, c, time, 0.6f, FAIRY_GOLD, on);
            Paint.burst(time, 10, 30, 3, seed + 7, (i, f, age) -> { // a ring of warm haze spreading out
                float ang = i * (float) (Math.PI * 2) / 10, rr = size * 0.7f * Draw.easeOut(f);
                Vec3 p = (pos.add(Mth.cos(ang) * rr, 0.6 + 0.4 * f, Mth.sin(ang) * rr));
                Paint.sprite(d, Tex.SMOKE, false, p, 1 + 1 * f, i, (int) (f * 15), HAZE, 0.3f * Draw.hump(f) * EpicC.near(d, p, 1, 2.5f));
                d.add(Tex.GLOW).sprite(p, 1.4f + f, 0, Draw.argb(0.12f * Draw.hump(f) * EpicC.near(d, p, 1.5f, 3), HAZE));
            });
            Paint.burst(time, 90, life, 6, seed, (i, f, age) -> { // motes turning in three arms
                int arm = i % 3;
                float s = Draw.easeOut(Math.min(1, age / 14f));
                float ang = arm * (float) (Math.PI * 2) / 3 + s * 3.2f + rand(i, 4) * 0.4f;
                float rr = size * 0.75f * s;
                Vec3 p = (c.add(Mth.cos(ang) * rr, 0.4 * Mth.sin(s * (float) Math.PI) - 0.03 * age, Mth.sin(ang) * rr));
                float twinkle = 0.55f + 0.45f * Mth.sin(age * 0.9f + i * 1.7f);
                int rgb = arm == 0 ? PINK : arm == 1 ? CYAN : FAIRY_GOLD;
                float sa = (1 - Draw.ramp(f, 0.7f, 1)) * EpicC.near(d, p, 1, 2.5f);
                d.alpha(Tex.GLOW).sprite(p, 0.22f, 0, Draw.argb(0.25f * sa, 0x2A1030));
                d.add(Tex.SPARKLE).sprite(p, 0.15f * (0.75f + 0.35f * twinkle) * (1 - 0.3f * f), i, Draw.argb((0.55f + 0.45f * twinkle) * sa, rgb));
            });
            if (level == null) return;
            for (int k = 0; k < count; k++) {
                Entity e = level.getEntity(caught[k]);
                if (e == null || !e.isAlive()) continue;
                Vec3 head = e.getEyePosition((d.partialTick)).add(0, 0.45, 0);
                float a = Draw.window(time, 3, 6, life + 18, life + 30);
                // a sparkle halo of three spiralling arms round the torso, with a soft glow core
                Vec3 torso = (middle(e, d, pos));
                float tw = Math.max(0.45f, e.getBbWidth() * 0.75f), th = e.getBbHeight() * 0.45f;
                float ga = a * Draw.window(time, 2, 6, life - 4, life + 18);
                // Halos are drawn for at most four creatures; all eight get the head lights and
                // the Z.
                if (ga > 0.01f && k < 4) { // only the first four get a halo
                    float hn = EpicC.near(d, torso, 1, 2.5f);
                    d.alpha(Tex.GLOW).sprite(torso, 1.6f, 0, Draw.argb(0.18f * ga * hn, HAZE));
                    d.add(Tex.GLOW).sprite(torso, 1.4f, 0, Draw.argb(0.22f * ga * hn, HAZE));
                    for (int j = 0; j < 90; j++) { // 3 arms of motes
                        int arm = j % 3;
                        // Integer division gives 30 steps per arm, so q runs from 0 to 29/30.
                        float q = (j / 3) / 30f;
                        float ang = arm * (float) (Math.PI * 2) / 3 + q * 4.0f + time * 0.18f + k;
                        float rr = tw * (0.35f + 0.65f * q);
                        // The arms climb from th below the torso to th above it while widening.
                        Vec3 p = (torso.add(Mth.cos(ang) * rr, th * (q * 2 - 1) + 0.05 * Mth.sin(time * .3f + j), Mth.sin(ang) * rr));
                        float twinkle = 0.55f + 0.45f * Mth.sin(time * 0.9f + j * 1.7f);
                        float sa = ga * (0.5f + 0.5f * twinkle) * EpicC.near(d, p, 0.8f, 2);
                        int rgb = arm == 0 ? PINK : arm == 1 ? CYAN : FAIRY_GOLD;
                        d.add(Tex.SPARKLE).sprite(p, 0.15f + 0.05f * twinkle, j, Draw.argb(sa, rgb));
                    }
                }
                for (int j = 0; j < 3; j++) { // three points of light circling the head
                    float ang = time * 0.12f + j * (float) (Math.PI * 2) / 3 + k;
                    Vec3 p = head.add(Mth.cos(ang) * 0.4, .05 * Mth.sin(time * 0.3f + j), Mth.sin(ang) * 0.4);
                    d.add(Tex.SPARKLE).sprite(p, 0.12f, ang, Draw.argb(a * EpicC.near(d, p, 1, 2.5f), j == 0 ? PINK : j == 1 ? CYAN : FAIRY_GOLD));
                }
                // a sleepy "Z" drifting up beside the head
                float zt = ((time + k * 7f) % 30) / 30f;
                float za = a * Draw.window(zt, 0, .15f, .6f, 1) * EpicC.near(d, head, 1, 2.5f);
                if (za <= 0.01f) continue;
                Vec3 zc = head.add(0.25 + 0.15 * zt, .2 + .6 * zt, 0);
                Vec3 tc = EpicC.toCam(d, (zc));
                Vec3 zr = tc.cross(Draw.UP);
                zr = zr.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : zr.normalize();
                // zr and zu span the screen-facing plane at the Z.
                Vec3 zu = zr.cross(tc).normalize();
                float zs = .25f + .06f * zt;
                Vec3 tl = zc.add(zr.scale(-zs)).add(zu.scale(zs)), tr = zc.add(zr.scale(zs)).add(zu.scale(zs));
                Vec3 bl = zc.add(zr.scale(-zs)).add(zu.scale(-zs)), br = zc.add(zr.scale(zs)).add(zu.scale(-zs));
                int under = Draw.argb(0.5f * za, 0x2A1030), over = Draw.argb(za, FAIRY_GOLD);
                // The strokes tl→tr, tr→bl, bl→br draw the Z shape; the wider dark pass under the
                // glowing pass makes the shadow.
                d.alpha(Tex.BEAM).line(tl, tr, .07f, Tex.FULL, false, under, under); // drop shadow
                d.alpha(Tex.BEAM).line(tr, bl, .07f, Tex.FULL, false, under, under);
                d.alpha(Tex.BEAM).line(bl, br, .07f, Tex.FULL, false, under, under);
                d.add(Tex.BEAM).line(tl, tr, .045f, Tex.FULL, false, over, over); // glowing glyph
                d.add(Tex.BEAM).line(tr, bl, .045f, Tex.FULL, false, over, over);
                d.add(Tex.BEAM).line(bl, br, .045f, Tex.FULL, false, over, over);
            }
        }
    }

    /** A toadstool: stem + domed cap with glowing spots, planted on the floor.
     * {@code grow} in 0..1 (with a tiny overshoot) out of the soil. */
    static void toadstool(Draw d, Vec3 at, float s, float grow, int cap, float glow, float alpha) {
        if (grow <= 0.02f || alpha <= 0.01f) return;
        // plant the toadstool on the floor below the given point
        double fy = Ground.floorAt(Minecraft.getInstance().level, at.x, at.y + 0.3, at.z);
        if (Double.isNaN(fy)) return;
        Vec3 base = new Vec3(at.x, fy, at.z);
        // Growth is capped at 1.2 so an easeOutBack overshoot only briefly enlarges it.
        float g = Math.min(1.2f, grow);
        float on = alpha * EpicC.near(d, base, 0.8f, 2);
        if (on <= 0.01f) return;
        Vec3 top = base.add(0, 0.42 * s * g, 0);
        // The stem starts 0.05 below the floor so its base is buried.
        Vec3[] stem = {base.add(0, -0.05, 0), base.add(0.02 * s, 0.22 * s * g, 0), top};
        float[] r = {0.085f * s * g, 0.065f * s * g, 0.06f * s * g};
        EpicC.pipe(d, d.solid(Tex.BEAM), stem, 3, r, 6, STEM, on); // fleshy stem
        float cr = 0.24f * s * g;
        Vec3 cc = top.add(0, -0.03 * s, 0);
        // The cap is the cap colour darkened 25% toward black.
        EpicC.shell(d.solid(Tex.BEAM), cc, cr, true, Draw.argb(0.95f * on, Draw.lerpRgb(cap, 0x000000, 0.25f)), 0);
        d.add(Tex.GLOW).sprite(cc.add(0, cr * 0.4, 0), cr * 2.4f, 0, Draw.argb((0.25f + 0.25f * glow) * on, cap));
        for (int k = 0; k < 3; k++) { // bright spots on the cap
            // The spot angles depend on s, so toadstools of different sizes show their spots at
            // different turns.
            float ang = k * 2.1f + s * 3;
            Vec3 sp = cc.add(Mth.cos(ang) * cr * 0.55, cr * .8, Mth.sin(ang) * cr * 0.55);
            d.top(Tex.GLOW_CORE).sprite(sp, 0.05f * s * g, 0, Draw.argb(0.9f * on, 0xFFF8FF));
        }
        d.add(Tex.GLOW).ground(base.add(0, 0.04, 0), 0.6f * s * g, 0, Draw.argb((0.3f + 0.4f * glow) * on, cap)); // spore light
    }

    static final class Labyrinth extends Effect {
        private static final float FOLD = 30;
        private static final int SHROOMS = 9, FLOWERS = 9;

        Labyrinth(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            // The fold starts exactly at tick 30, and the closing flash comes 2 ticks before life.
            if (age == (int) FOLD) { // the fold begins
                Screen.tint(LILAC).at(pos, 12).strength(0.3f).time(4, 4, 4).play();
                Screen.radial(0.35f).at(pos.add(0, 1.2, 0), 12).time(6, 2, 4).play();
            }
            if (age == life - 2) { // closing flash
                Screen.flash(0xFFFFFF).at(pos, 10).strength(0.45f).time(0, 2, 4).play();
                Screen.burst(LILAC).at(pos.add(0, 1.2, 0), 12).strength(0.5f).play();
                EpicC.linger(pos, EpicC.Mark.PETALS, 2.2f, 140, LILAC, seed);
            }
        }

        @Override protected boolean fadesOnEnd() { return true; }
        @Override protected int tail() { return 6; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            // ending(d) fades it further when the effect is ended early.
            float a = Draw.window(time, 0, 4, life, life + 4) * ending(d); // lives out the whole move window
            // fold eases from 0 at tick 30 to 1 at life - 1.
            float fold = Draw.easeIn(Draw.ramp(time, FOLD, life - 1));
            float R = 1.9f; // ring radius
            // a dark under-ring and a turning lilac ring on the ground
            float ring = Draw.easeOut(Draw.ramp(time, 0, 8)) * a;
            d.alpha(Tex.RING_SOFT).ground(at.add(0, 0.03, 0), R + 0.35f, 0, Draw.argb(0.45f * ring, 0x1A2A12));
            d.add(Tex.RING_SOFT).ground(at.add(0, 0.05, 0), R + 0.3f, time * 0.01f, Draw.argb((0.3f + 0.3f * fold) * ring, LILAC));
            for (int k = 0; k < SHROOMS; k++) { // a ring of toadstools
                float ang = k * (float) (Math.PI * 2) / SHROOMS + 0.2f * signed(k, 1);
                // Toadstools rise 2.4 ticks apart; the ninth starts at 20.2 and is up by 24.2,
                // before the fold.
                float grow = Draw.easeOutBack(Draw.ramp(time, 1 + 2.4f * k, 5 + 2.4f * k)); // they spring up in ring order
                Vec3 b = at.add(Mth.cos(ang) * R, 0, Mth.sin(ang) * R);
                toadstool(d, b, 1.4f + 0.6f * rand(k, 2), grow, (k % 2 == 0) ? CAP_PINK : CAP_LILAC, 0.4f * fold, a);
            }
            for (int k = 0; k < FLOWERS; k++) { // flowers between the toadstools
                float ang = (k + 0.5f) * (float) (Math.PI * 2) / FLOWERS + 0.15f * signed(k, 3);
                float rr = R + 0.25f * signed(k, 4), open = Draw.easeOutBack(Draw.ramp(time, 4 + 2 * k, 8 + 2 * k)) * a;
                if (open <= 0.01f) continue;
                Vec3 p = (at.add(Mth.cos(ang) * rr, 0.06, Mth.sin(ang) * rr));
                for (int j = 0; j < 3; j++)
                    d.alpha(Tex.PETAL).ground(p.add(0, 0.002 * j, 0), 0.18f * open, ang + j * 2.1f, Draw.argb(0.95f, 0xFFFFFF));
                d.add(Tex.GLOW).ground(p.add(0, 0.01, 0), 0.3f * open, 0, Draw.argb(0.35f, k % 2 == 0 ? FAIRY_GOLD : PINK));
            }
            Paint.stream(time, .3f, 22, life, (i, f, age) -> { // rising motes, drawn inward as the fold closes
                // Motes narrow as they rise and shrink to a quarter of their radius as the fold
                // completes.
                float ang = rand(i, 5) * (float) (Math.PI * 2) + f * 5, r = R * 0.85f * (1 - 0.35f * f) * (1 - 0.75f * fold);
                Vec3 p = (at.add(Mth.cos(ang) * r, 0.1 + f * 2.8, Mth.sin(ang) * r));
                float on = Draw.hump(f) * a * EpicC.near(d, p, 1, 2.5f);
                // every third mote is a petal, the rest sparkles
                if (i % 3 == 0) d.alpha(Tex.PETAL).sprite(p, 0.11f, age * .2f + i, Draw.argb(on, 0xFFFFFF));
                else d.add(Tex.SPARKLE).sprite(p, 0.1f, i, Draw.argb(on, i % 2 == 0 ? LILAC : FAIRY_GOLD));
            });
            if (fold > 0) { // a glowing core above the centre with sparkles circling it
                Vec3 c = at.add(0, 1.5, 0);
                float on = 0.7f * fold * a * EpicC.near(d, c, 1.2f, 3);
                d.add(Tex.GLOW).sprite(c, 1f + 1f * fold, 0, Draw.argb(0.45f * on, LILAC));
                for (int k = 0; k < 24; k++) {
                    float ang = k * (float) (Math.PI * 2) / 24 + time * (0.25f + 0.1f * rand(k, 6)), rr = (0.5f + 0.6f * rand(k, 7)) * (1.2f - 0.5f * fold);
                    Vec3 p = (c.add(Mth.cos(ang) * rr, (rand(k, 8) - 0.5f) * 1.8f, Mth.sin(ang) * rr));
                    d.add(Tex.SPARKLE).sprite(p, 0.1f, k, Draw.argb(on * EpicC.near(d, p, 0.8f, 2), k % 3 == 0 ? 0xFFFFFF : k % 3 == 1 ? LILAC : FAIRY_GOLD));
                }
            }
        }
    }

    /** Labyrinth arrival: a lilac flash, a ring of toadstools springing up,
     * and petals and sparkles bursting outward. */
    static final class LabyrinthArrive extends Effect {
        LabyrinthArrive(Vfx.CueS2C c) {
            super(c);
            EpicC.rise(pos.add(0, 1, 0), LILAC, 1);
            EpicC.linger(pos, EpicC.Mark.PETALS, 1.8f, 120, LILAC, seed);
        }

        @Override protected int tail() { return 14; }

        @Override protected void render(Draw d) {
            float time = time(d), t = Draw.ramp(time, 0, life);
            Vec3 c = pos.add(0, 1, 0);
            float on = EpicC.near(d, c, 1.2f, 3);
            Paint.flash(d, c, 1.9f * (1 - t), LILAC, (1 - t) * on);
            EpicC.peak(d, c, time, 0.8f, LILAC, on);
            for (int k = 0; k < 7; k++) { // toadstools spring up around her
                float ang = k * (float) (Math.PI * 2) / 7;
                // All seven grow together over 4 ticks and sink from life - 4 to life + 10.
                float grow = Draw.easeOutBack(Draw.ramp(time, 0, 4)) * (1 - Draw.easeIn(Draw.ramp(time, life - 4, life + 10)));
                // Positions are at the cast point; toadstool snaps each one to the floor below.
                toadstool(d, pos.add(Mth.cos(ang) * 1.4, 0, Mth.sin(ang) * 1.4), 1.3f, grow, (k % 2 == 0) ? CAP_PINK : CAP_LILAC, 0.5f * (1 - t), 1);
            }
            Paint.burst(time, 24, life, 2, seed, (i, f, age) -> { // petals and sparkles bursting outward
                Vec3 p = c.add(Draw.dir(seed, i).scale(0.3 + f * 1.6)).add(0, -0.3 * f, 0);
                float a = (1 - f) * EpicC.near(d, p, 1, 2.5f);
                if (i % 3 == 0) d.alpha(Tex.PETAL).sprite(p, 0.12f, age * .2f + i, Draw.argb(a, 0xFFFFFF));
                else d.add(Tex.SPARKLE).sprite(p, 0.12f * (1 - f), i, Draw.argb(a, i % 2 == 0 ? LILAC : FAIRY_GOLD));
            });
        }
    }

    /** Four element orbs circling the ally: fire, water, wind and stone —
     * each a glowing core with its element's motion. */
    static final class ElementOrbs extends Effect {
        ElementOrbs(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            Entity e = entity();
            // For the first two ticks the effect survives with no carrier; after that it ends as
            // soon as the carrier is missing or dead.
            if (age > 2 && (e == null || !e.isAlive())) finished = true; // end once the carrier is gone
        }

        static Vec3 orb(Vec3 feet, float time, int k) {
            // Orbs are a quarter-turn apart on a 1.5 radius, bobbing by ±0.15 around height 1.7.
            float a = time * 0.12f + k * (float) (Math.PI / 2);
            return feet.add(Mth.cos(a) * 1.5, 1.7 + Mth.sin(time * 0.1f + k) * 0.15, Mth.sin(a) * 1.5);
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d), a = Draw.window(time, 0, 6, life - 10, life);
            Vec3 at = e.getPosition((d.partialTick));
            for (int k = 0; k < 4; k++) {
                Vec3 o = orb(at, time, k);
                int rgb = ELEMENTS[k];
                float on = a * EpicC.near(d, o, 1, 2.5f);
                // comet trail from the recent path
                int n = 10;
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n], along = new float[n];
                int[] c = new int[n];
                for (int i = 0; i < n; i++) {
                    // The trail is the same orbit sampled at earlier times, 0.9 ticks apart, so it
                    // follows the orb's path exactly with no stored history; ten samples span
                    // about 8 ticks.
                    pts[i] = orb(at, time - i * 0.9f, k);
                    // Width and alpha taper to a tenth at the last sample.
                    w[i] = 0.12f * (1 - (float) i / n);
                    c[i] = Draw.argb(0.7f * a * (1 - (float) i / n), rgb);
                    along[i] = i * 0.2f;
                }
                d.add(Tex.BEAM).ribbon(pts, n, w, c, along, true);
                // the orb: rune halo + bright core
                Vec3 n2 = EpicC.toCam(d, (o));
                d.alpha(Tex.CIRCLE_ARCANE).disc(o.subtract(n2.scale(0.05)), n2, 0.5f, time * 0.08f + k, Tex.FULL,
                        Draw.argb(0.35f * on, 0x10101A)); // dark backing behind the rune ring
                d.add(Tex.CIRCLE_ARCANE).disc(o.subtract(n2.scale(0.04)), n2, 0.48f, time * 0.08f + k, Tex.FULL, Draw.argb(0.8f * on, rgb));
                d.add(Tex.GLOW).sprite(o, 0.7f, 0, Draw.argb(0.45f * on, rgb));
                d.add(Tex.ORB).sprite(o, 0.42f, time * 0.1f, Draw.argb(on, Draw.whiter(rgb, 0.25f)));
                d.top(Tex.GLOW_CORE).sprite(o, 0.1f, 0, Draw.argb(0.85f * on, Draw.whiter(rgb, 0.8f)));
                // the element's signature, held inside the glowing orb
                switch (k) {
                    case 0 -> Paint.flame(d, Tex.FIRE_COLOR, true,
                            o.add(0, -0.1, 0), 0.18f, 0.45f, Paint.frame(Tex.FIRE_COLOR, time, 30, true), 0xFFFFFF, on); // mini flame inside the orb
                    case 1 -> { // water: two orbiting droplets
                        for (int j = 0; j < 2; j++) {
                            float ang = time * 0.4f + j * (float) Math.PI;
                            d.alpha(Tex.DROPLET).sprite((o.add(Mth.cos(ang) * 0.32, 0, Mth.sin(ang) * 0.32)), 0.07f, 0,
                                    Draw.argb(on, 0xFFFFFF));
                        }
                    }
                    case 2 -> d.add(Tex.GUST).sprite(o, 0.4f, -time * 0.4f, Draw.argb(0.6f * on, rgb)); // a spinning gust inside
                    default -> { // stone: three tumbling rock chunks orbiting the core
                        for (int j = 0; j < 3; j++) {
                            float ang = time * 0.25f + j * (float) (Math.PI * 2) / 3;
                            Paint.sprite(d, Tex.ROCKS, false, (o.add(Mth.cos(ang) * 0.34, Mth.sin(ang * 2) * 0.1, Mth.sin(ang) * 0.34)),
                                    0.08f, ang, j + 3, 0xFFFFFF, on);
                        }
                    }
                }
            }
        }
    }

    /** One charged element bolt at a foe: shared streaking bolt beam, then the
     * element erupts on impact — fireball, water splash, wind blades, stone rocks. */
    static final class ElementShot extends Effect {
        private static final float HIT = 2;

        private final float[] flow = new float[4]; // the beam's scroll, rebuilt each frame

        ElementShot(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            if (age != (int) HIT) return;
            // floorMod keeps the element index in 0..3 even for a negative seed; render derives k
            // the same way, and the two must agree.
            int k = Math.floorMod(cue.seed(), 4);
            Entity foe = entity(); // the target's current position
            Vec3 to = foe == null ? pos.add(dir) : foe.getBoundingBox().getCenter();
            Vec3 feet = foe == null ? to.subtract(0, 0.9, 0) : foe.position();
            EpicC.art(to, entityId, -1, (to.subtract(pos)), ELEMENTS[k]);
            // the impact leaves the element's own residue at the target's feet
            EpicC.Mark m = k == 0 ? EpicC.Mark.SCORCH : k == 1 ? EpicC.Mark.MIST
                    : k == 2 ? EpicC.Mark.LEAVES : EpicC.Mark.CRACKS;
            EpicC.linger(feet, m, 1.1f, 110, ELEMENTS[k], seed);
        }

        @Override protected int tail() { return 28; } // marks linger past the flight

        @Override protected void render(Draw d) {
            Entity foe = entity();
            float time = time(d), t = time - HIT;
            // Same derivation as in update, so the bolt, impact and ground mark all show one
            // element.
            int k = Math.floorMod(cue.seed(), 4);
            int rgb = ELEMENTS[k];
            Vec3 to = middle(foe, d, pos.add(dir)); // tracks the target's middle every frame
            Vec3 feet = foe == null ? to.subtract(0, 0.9, 0) : feet(foe, d, pos);
            if (t < 1) { // the bolt: a sweeping comet of the element's color
                // span is at least 1, so the 1/span gap is never more than the whole path.
                float span = (float) Math.max(1, pos.distanceTo(to));
                // The head reaches the target at time 2, which is HIT.
                float head = Draw.easeIn(Draw.clamp01(time / 2)); // front leads, tail trails one block behind
                // The tail trails one block behind: for an 8-block shot that is 0.125 of the path.
                float tail = Math.max(0, head - 1f / span);
                Vec3 a = pos.lerp(to, tail), b = pos.lerp(to, head);
                // U runs 0..1 and V scrolls with time, so the energy texture flows along the bolt.
                flow[0] = 0; flow[1] = -time * .5f; flow[2] = 1; flow[3] = -time * .5f + 1;
                float fade = 1 - Draw.ramp(t, 0, 1);
                d.add(Tex.BEAM_ENERGY).line(a, b, 0.2f * fade, flow, false, Draw.argb(0.3f * fade, rgb), Draw.argb(fade, rgb));
                d.add(Tex.BEAM).line(a, b, 0.06f * fade, Tex.FULL, false, Draw.argb(0.4f * fade, 0xFFFFFF), Draw.argb(fade, 0xFFFFFF));
                // element-tinted shell volume around the tip so the bolt reads as a body, not a billboard
                float ob = fade * EpicC.near(d, b, 1, 2.5f);
                d.alpha(Tex.GLOW).sprite(b, 0.9f, 0, Draw.argb(0.5f * ob, Draw.lerpRgb(rgb, 0x000000, 0.7f)));
                Volume.layered(d, b, 0.3f, Draw.whiter(rgb, 0.6f), rgb, Draw.lerpRgb(rgb, 0x000000, 0.75f), ob);
                d.alpha(Tex.ORB).sprite(b, 0.6f, time * 0.2f, Draw.argb(0.95f * ob, rgb)); // the orb at the bolt's head
                d.add(Tex.ORB).sprite(b, 0.45f, time * 0.2f, Draw.argb(0.8f * ob, Draw.whiter(rgb, 0.3f)));
            }
            if (t < 0) return;
            float on = EpicC.near(d, to, 1, 2.5f);
            // The ground mark fades in over 2 ticks, holds, then fades from 14 to 30.
            float mark = Draw.ramp(t, 0, 2) * (1 - Draw.ramp(t, 14, 30)); // ground mark holds, then fades
            switch (k) {
                case 0 -> { // fire: expanding fireball + a scorch patch beneath them
                    float fb = Draw.ramp(t, 0, 8);
                    // The fireball grows from radius 0.4 to 1.25 over 8 ticks while fading.
                    Volume.layered(d, to, 0.4f + 0.85f * Draw.easeOut(fb), 0xFFF0C0, rgb, 0x5A1A04, (1 - fb) * on); // billowing mass
                    Paint.sprite(d, Tex.EXPLOSION, true, to, 1.3f, 0, Paint.frame(Tex.EXPLOSION, t, 40, false), 0xFFFFFF, (1 - Draw.ramp(t, 6, 9)) * on);
                    d.alpha(Tex.SCORCH).ground(feet.add(0, 0.03, 0), 0.9f, rand(0, 5) * 6, Draw.argb(0.6f * mark, 0x1A1008));
                }
                case 1 -> { // water: a splash + droplets + a wet patch
                    Paint.sprite(d, Tex.SPLASH, false, to, 1.3f, 0, Paint.frame(Tex.SPLASH, t, 40, false), 0xFFFFFF, (1 - Draw.ramp(t, 6, 9)) * on);
                    Paint.burst(t, 10, 10, .5f, seed, (i, f, age) -> {
                        float ang = i * (float) (Math.PI * 2) / 10;
                        // Droplets arc up and back down, peaking near f = 0.28.
                        Vec3 p = to.add(Mth.cos(ang) * f * 1.1, 0.5 * f - 0.9 * f * f, Mth.sin(ang) * f * 1.1);
                        d.alpha(Tex.DROPLET).sprite(p, 0.08f, 0, Draw.argb((1 - f) * EpicC.near(d, p, 1, 2.5f), 0xFFFFFF));
                    });
                    d.add(Tex.RIPPLE).ground(feet.add(0, 0.05, 0), 0.4f + 1.2f * Draw.easeOut(Draw.ramp(t, 0, 10)), 0,
                            Draw.argb(0.5f * (1 - Draw.ramp(t, 0, 10)), rgb));
                    d.alpha(Tex.GLOW).ground(feet.add(0, 0.03, 0), 0.9f, 0, Draw.argb(0.4f * mark, 0x0A1A2A));
                }
                case 2 -> { // wind: crossed slashes swept across them
                    float s = Draw.ramp(t, 0, 5);
                    for (int j = -1; j <= 1; j += 2) { // two crossing slash arcs
                        Paint.along(d, Tex.SLASH, true, to, new Vec3(j * 0.7, 1, 0.3 * j), 1f, 0.35f, rgb, (1 - s) * on);
                        Paint.along(d, Tex.SLASH, true, to, new Vec3(j * 0.7, 1, 0.3 * j), 0.8f, 0.12f, 0xFFFFFF, 0.7f * (1 - s) * on);
                    }
                    d.add(Tex.GUST).sprite(to, 0.6f + 1 * Draw.easeOut(s), -time * .5f, Draw.argb((1 - s) * on, rgb));
                    d.alpha(Tex.CUT_MARK).ground(feet.add(0, 0.03, 0), 0.8f, rand(0, 6) * 6, Draw.argb(0.6f * mark, 0x1A2A14));
                }
                default -> { // stone: the ground heaves and rocks fly up
                    GiantFx.heave(d, seed, feet, t, 1.8f, 1, .6f, 5, rgb);
                    Paint.burst(t, 6, 12, 1, seed, (i, f, age) -> {
                        Vec3 dir = Draw.dir(seed, i);
                        Vec3 p = to.add(dir.x * f * 0.8, Math.abs(dir.y) * f * 0.6 - f * f * 0.5, dir.z * f * 0.8);
                        Paint.sprite(d, Tex.ROCKS, false, p, 0.1f, age * 0.4f, GiantFx.bareRock(i), 0xFFFFFF,
                                (1 - f) * EpicC.near(d, p, 1, 2.5f));
                    });
                    d.alpha(Tex.CRACK).ground(feet.add(0, 0.03, 0), 1, rand(0, 7) * 6, Draw.argb(0.8f * mark, 0xFFFFFF));
                }
            }
            Paint.flash(d, to, 0.75f, rgb, (1 - Draw.ramp(t, 0, 5)) * on); // impact flash in the element's color
            EpicC.peak(d, to, t, 0.45f, rgb, on);
        }
    }

}
