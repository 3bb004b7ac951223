/*
 * Builds client-side visual effects for phantom and cryptid cues. create maps a Vfx.Kind to one of
 * five Effect subclasses, and each of those reads the cue's param once in its constructor to pick
 * what render draws: Shade, Barrier and Magicules round it to an int mode, and Flare compares it
 * against 0.5. Shade in mode 4 and Magicules in mode 4 run a per-tick update that pushes the
 * owner's positions into fixed-size history arrays. Their render methods then rebuild ribbons from
 * that history plus an interpolated head. The palette constants and the camera-distance helper
 * near are shared by every unit.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Phantom and Cryptid effects: {@link Shade}, {@link Split}, {@link Barrier}, {@link Flare}
 * and {@link Magicules}. Most units pick their look from the cue param.
 */
public final class PhantomFx {

    // Palette: dark shade, violet highlights, magicule tints and dust.
    static final int SHADE = 0x0E0A16;
    static final int SHADE_VIOLET = 0x32224A;
    static final int VIOLET = 0x8E4AE8;
    static final int VIOLET_PALE = 0xD2B8FF;
    static final int MAGICULE = 0x9A6AF0;
    static final int MAGICULE_PALE = 0xE4D6FF;
    static final int DUST = 0x4A3A5E;

    /**
     * Only static members and nested effect classes are used, so the class itself is never
     * instantiated.
     */
    private PhantomFx() {
    }

    /**
     * Builds a new effect for each cue. Any kind outside these five cases yields null, so callers
     * must handle a null result.
     */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        return switch (kind) {
            case PHANTOM_SHADE -> new Shade(cue);
            case SPLIT_BODY -> new Split(cue);
            case PHANTOM_BARRIER -> new Barrier(cue);
            case PHANTOM_FLARE -> new Flare(cue);
            case CRYPTID_MAGICULES -> new Magicules(cue);
            default -> null;
        };
    }

    /** Fades an effect out as it comes close to the camera. */
    private static float near(Draw d, Vec3 point, float fix, float full) {
        // Casts the camera distance from double to float and passes it to Draw.ramp with the two
        // given bounds as its limits. Callers pass pairs such as 0.8 and 2 for the shade body, or
        // 0.4 and 1 for crystal shards.
        return Draw.ramp((float) d.dist(point), fix, full);
    }

    /** Phantom shade; the cue param selects the mode. */
    static final class Shade extends Effect {
        /**
         * Also serves as the tail length in mode 4 and as the length of the fade-out window in
         * pass, so changing it changes both.
         */
        private static final int PATH = 14; // remembered positions, one per tick

        /**
         * Rounded from the float param, so a param of 3.6 selects mode 4. Values outside 0 to 5,
         * and 3 itself, fall through to cling in render.
         */
        private final int mode;
        /**
         * History of body centres, newest at index 0, filled only by update in mode 4.
         */
        private final Vec3[] mid;
        /**
         * Left and right side points recorded alongside mid, used as the starting points of the
         * violet edge ribbons.
         */
        private final Vec3[] tipL;
        private final Vec3[] tipR;
        private final Vec3[] pts;
        private final float[] w;
        private final float[] along;
        private final int[] cols;
        /**
         * Number of filled history slots, capped at PATH. Readers use it so they never touch an
         * entry that is still null.
         */
        private int count;

        Shade(Vfx.CueS2C cue) {
            super(cue);
            this.mode = Math.round(cue.param());
            // Only mode 4 allocates history. Other modes get zero-length history arrays and
            // one-slot ribbon buffers, and only pass touches them.
            int n = mode == 4 ? PATH : 0;
            this.mid = new Vec3[n];
            this.tipL = new Vec3[n];
            this.tipR = new Vec3[n];
            // The ribbon buffers are one slot longer than the history because slot 0 holds the
            // live head position.
            this.pts = new Vec3[n + 1];
            this.w = new float[n + 1];
            this.along = new float[n + 1];
            this.cols = new int[n + 1];
        }

        @Override
        protected int tail() {
            // Per-mode tail lengths: trail 10, pass PATH (which matches the life to life + PATH
            // fade in pass), tether 8, and 24 for all others.
            return switch (mode) {
                case 1 -> 10;
                case 4 -> PATH;
                case 5 -> 8;
                default -> 24;
            };
        }

        @Override
        protected boolean fadesOnEnd() {
            // True for exactly the modes whose draw routines multiply in ending(d): trail, cling
            // and tether.
            return mode == 1 || mode == 3 || mode == 5;
        }

        // Pass mode records the body centre and two side points each tick while the owner lives.
        @Override
        protected void update() {
            // Recording stops once age passes life or the owner is gone. The history then freezes,
            // and pass falls back to mid[0] as its head.
            if (mode != 4 || age > life) return;
            Entity e = entity();
            if (e == null || !e.isAlive()) return;
            Vec3 m = e.position().add(0, e.getBbHeight() * 0.55, 0);
            // Facing from yaw alone, so the side vector stays horizontal. Rotating (x, z) to (-z,
            // x) gives the perpendicular, scaled to 1.3, which puts the two tips 2.6 apart.
            Vec3 f = Vec3.directionFromRotation(0, e.getYRot());
            Vec3 side = new Vec3(-f.z, 0, f.x).scale(1.3);
            // Shifts each history array one slot toward the end and drops the oldest entry. This
            // must happen before index 0 is written, or the newest sample would be overwritten by
            // the copy.
            System.arraycopy(mid, 0, mid, 1, PATH - 1);
            System.arraycopy(tipL, 0, tipL, 1, PATH - 1);
            System.arraycopy(tipR, 0, tipR, 1, PATH - 1);
            mid[0] = m;
            tipL[0] = m.add(side);
            tipR[0] = m.subtract(side);
            // For example, after 20 ticks count stays at 14, while after 3 ticks only indices 0 to
            // 2 are filled.
            count = Math.min(PATH, count + 1);
        }

        @Override
        protected void render(Draw d) {
            switch (mode) {
                case 0 -> emerge(d);
                case 1 -> trail(d);
                case 2 -> unravel(d);
                case 4 -> pass(d);
                case 5 -> tether(d);
                default -> cling(d);
            }
        }

        /**
         * Fills the ribbon arrays from the head back along a remembered path; far points taper
         * and fade. Returns the point count (head + trail).
         */
        private int path(Vec3 head, Vec3[] path, float width, float alpha, int rgb) {
            // Precondition: count is at least 1, which pass checks, so n is at least 2 and n - 1
            // is never zero in the taper below. Each call overwrites the shared pts, w, cols and
            // along buffers, so each ribbon must be drawn before the next call.
            int n = count + 1;
            pts[0] = head;
            float dist = 0;
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    // Index i reads path[i - 1], so for i up to count it only reads filled slots.
                    pts[i] = path[i - 1];
                    dist += (float) pts[i].distanceTo(pts[i - 1]);
                }
                // Taper from 1 at the head to 0 at the oldest point. With count 3 and n 4, k runs
                // 1, 0.667, 0.333, 0, so the width factors are 1, 0.75, 0.5, 0.25 of width, and
                // alpha drops to zero at the end.
                float k = 1 - (float) i / (n - 1);
                w[i] = width * (0.25f + 0.75f * k);
                cols[i] = Draw.argb(alpha * k, rgb);
                // The running arc length from the head, scaled by 0.35, is what ribbon receives as
                // the along value for each point.
                along[i] = dist * 0.35f;
            }
            return n;
        }

        /**
         * Pass (mode 4): a dark stretch along the recorded path with violet edges, shedding
         * smoke and wisps.
         */
        private void pass(Draw d) {
            float time = time(d);
            // Fades in over the first 2 ticks and out over the PATH ticks after life.
            float a = Draw.ramp(time, 0, 2) * (1 - Draw.ramp(time, life, life + PATH));
            // The count check skips drawing until update has recorded at least one sample.
            if (a <= 0.004f || count < 1) return;
            Entity e = entity();
            // While the owner lives the head follows its interpolated position. After that, the
            // last recorded centre stands in.
            boolean live = e != null && e.isAlive() && age <= life;
            Vec3 head = live
                    ? e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.55, 0)
                    : mid[0];
            // Latest recorded side offset, used to place the live edge heads beside the
            // interpolated head. When not live, the edges start at their own recorded tips
            // instead.
            Vec3 off = live ? tipL[0].subtract(mid[0]) : Vec3.ZERO;
            float on = a * near(d, head, 0.8f, 2f);

            // Dark body ribbon, a fainter violet core, and violet edges on both sides.
            int n = path(head, mid, 0.85f, 0.6f * on, SHADE);
            // The dark body uses the alpha blend and the later layers use add, so the glows sit on
            // top of the shade.
            d.alpha(Tex.STREAM).ribbon(pts, n, w, cols, along, true);
            n = path(head, mid, 0.4f, 0.3f * on, SHADE_VIOLET);
            d.add(Tex.WIND).ribbon(pts, n, w, cols, along, true);
            n = path(live ? head.add(off) : tipL[0], tipL, 0.12f, 0.75f * on, VIOLET);
            d.add(Tex.WIND).ribbon(pts, n, w, cols, along, true);
            n = path(live ? head.subtract(off) : tipR[0], tipR, 0.12f, 0.75f * on, VIOLET);
            d.add(Tex.WIND).ribbon(pts, n, w, cols, along, true);

            // Smoke and wisps shed from alternating edges, sinking further back along the path.
            for (int i = 1; i < count; i += 2) {
                float k = 1 - (float) i / count;
                Vec3 tip = (i & 2) == 0 ? tipL[i] : tipR[i];
                // Points further back sink 0.06 per index, and jitter by up to 0.3 sideways from
                // the per-index signed values.
                Vec3 p = tip.add(signed(i, 1) * 0.3, -0.06 * i,
                        signed(i, 2) * 0.3);
                float wa = a * k * near(d, p, 0.6f, 1.5f);
                // The frame index grows with i and is capped at 15, so older puffs use later
                // frames.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.04f * i,
                        rand(i, 3) * 6f, Math.min(15, i), SHADE, 0.55f * wa);
                Paint.sprite(d, Tex.WISP, true, p, 0.2f + 0.02f * i,
                        rand(i, 4) * 6f, Math.min(15, i), VIOLET, 0.45f * wa);
            }
        }

        /**
         * Tether (mode 5): tendrils bent around the midpoint between the target and the owner's
         * chest, with motes flowing along them.
         */
        private void tether(Draw d) {
            Entity e = entity();
            Entity v = target();
            // Needs both the owner and the target alive on every frame. Otherwise nothing at all
            // is drawn.
            if (e == null || v == null || !e.isAlive() || !v.isAlive()) return;
            float time = time(d);
            // Fades in over 4 ticks, follows ending(d), and fades out over the last 6 ticks of
            // life.
            float a = Draw.ramp(time, 0, 4) * ending(d)
                    * (1 - Draw.ramp(time, life - 6, life));
            if (a <= 0.004f) return;
            BoneAnchors.Anchor an = BoneAnchors.get(e, "fx_chest");
            // Prefers the "fx_chest" bone anchor and falls back to middle(e, d, pos) when the
            // entity has none.
            Vec3 from = an != null ? an.pos(d.partialTick) : middle(e, d, pos);
            Vec3 to = v.getPosition(d.partialTick).add(0, v.getBbHeight() * 0.65, 0);
            Vec3 span = from.subtract(to);
            double len = span.length();
            // Below 0.2 the span is too short to normalise into a stable axis, so nothing is
            // drawn.
            if (len < 0.2) return;

            Vec3 axis = span.scale(1 / len);
            // Builds a frame around the span. When the axis is nearly vertical its cross with UP
            // is almost zero, so side falls back to +x. up = side × axis then completes the frame.
            Vec3 side = axis.cross(Draw.UP);
            side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 up = side.cross(axis);
            // Oscillates between 0.4 and 1.0.
            float pulse = 0.7f + 0.3f * Mth.sin(time * 0.45f);
            float flow = time * 0.09f;
            Vec3 centre = to.add(span.scale(0.5));
            // Three tendrils spaced a third of a turn apart. Each bend point orbits the midpoint
            // at radius min(0.5, 0.12 * len): a span of 3 gives 0.36, and any span of about 4.2 or
            // more is capped at 0.5.
            for (int k = 0; k < 3; k++) {
                float spin = time * 0.18f + k * Mth.TWO_PI / 3;
                float r = (float) Math.min(0.5, 0.12 * len);
                Vec3 bend = centre.add(side.scale(Mth.cos(spin) * r))
                        .add(up.scale(Mth.sin(spin) * r));
                // Takes the lower of the bend-point fade and a rescaled target fade, so the
                // tendrils dim when either the bend or the target is near the camera.
                float on = a * Math.min(near(d, bend, 0.6f, 1.6f),
                        near(d, to, 0.4f, 1.2f) * 0.6f + 0.4f);
                // The same curve is drawn twice: a wide dark strand with the alpha blend, then a
                // narrower additive violet one scaled by pulse.
                Paint.strand(d, Tex.TENDRIL, false, to, bend, from, 14,
                        0.08f, SHADE, 0.8f * on, flow, 0.1f, 0.15f);
                Paint.strand(d, Tex.TENDRIL, true, to, bend, from, 14,
                        0.035f, VIOLET, 0.6f * on * pulse, flow, 0.1f, 0.15f);
            }
            d.add(Tex.GLOW).sprite(to, 0.45f, 0f, Draw.argb(0.35f * a * pulse
                    * near(d, to, 0.5f, 1.2f), VIOLET));
            d.add(Tex.GLOW).sprite(from, 0.35f, 0f, Draw.argb(0.3f * a * pulse, VIOLET));
            // Motes flow from the target to the owner.
            Vec3 fFrom = from;
            Vec3 fTo = to;
            Vec3 fMid = centre;
            float fa = a;
            Paint.stream(time, 0.5f, 12, life, (i, f, age) -> {
                // Each mote moves along the curve from the target through the midpoint to the
                // owner at the eased fraction, with a fixed per-index jitter of up to 0.08 on each
                // axis.
                Vec3 p = Paint.curve(fTo, fMid, fFrom, Draw.easeIn(f)).add(
                        signed(i, 1) * 0.08, signed(i, 2) * 0.08,
                        signed(i, 3) * 0.08);
                float ma = Draw.hump(f) * fa * near(d, p, 0.5f, 1.2f);
                d.add(Tex.SPARK).sprite(p, 0.06f, 0f, Draw.argb(ma, VIOLET_PALE));
                // Only even-indexed motes add a wisp, which halves the wisp count.
                if (i % 2 == 0) {
                    Paint.sprite(d, Tex.WISP, true, p, 0.14f, rand(i, 4) * 6f,
                            (int) (f * 15), VIOLET, 0.4f * ma);
                }
            });
        }

        /**
         * Emerge (mode 0): smoke drawn in toward the body, with a shrinking violet swirl and a
         * soft flash.
         */
        private void emerge(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 feet = feet(e, d, pos);
            // Height is floored at 1 so small cue sizes still give a visible gather.
            float h = Math.max(1, size);
            // Overall progress through life, used for the swirl below.
            float k = Draw.ramp(time, 0, life);
            Paint.stream(time, 0.2f, 14, life, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // in scales the outward offset, so the horizontal reach of 2.6 and the vertical
                // spread of 1.2 shrink as easeIn(f) grows.
                float in = 1 - Draw.easeIn(f);
                Vec3 p = feet.add(dv.x * 2.6 * in, h * (0.15f + 0.75f * rand(i, 1))
                        + dv.y * 1.2 * in, dv.z * 2.6 * in);
                float a = Draw.hump(f) * near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.5f * in, rand(i, 2) * 6f,
                        (int) (f * 15), SHADE, 0.75f * a);
                if (i % 2 == 0) {
                    Paint.sprite(d, Tex.WISP, true, p, 0.3f, rand(i, 3) * 6f,
                            (int) (f * 15), VIOLET, 0.5f * a);
                }
            });
            // With k going from 0 to 1, the swirl size goes from 0.9h to 0.4h and its alpha from
            // 0.55 to 0.
            Vec3 mid = feet.add(0, h * 0.5, 0);
            // The swirl shrinks and fades as the gather completes.
            d.add(Tex.VOID_SWIRL).sprite(mid, h * (0.9f - 0.5f * k),
                    time * 0.08f, Draw.argb(0.55f * (1 - k), VIOLET));
            Paint.flash(d, mid, h * 0.5f, VIOLET, 0.35f
                    * Draw.window(time, 0, 4, life - 6, life + 6));
        }

        /** Trail (mode 1): smoke and wisps around the body, not drawn when viewed from inside. */
        private void trail(Draw d) {
            Entity e = entity();
            // Unlike cling, which only dims, the whole trail is skipped when viewed from inside.
            if (e == null || !e.isAlive() || viewedFromInside(d, e)) return;
            float time = time(d);
            float a = Draw.ramp(time, 0, 8) * ending(d);
            Vec3 feet = e.getPosition(d.partialTick);
            float h = e.getBbHeight();
            float w = e.getBbWidth();
            Paint.stream(time, 0.9f, 20, life + 20, (i, f, age) -> {
                float ang = rand(i, 1) * Mth.TWO_PI;
                // Even particles start low on the body and sink by up to 0.5. Odd ones start on
                // the upper body and rise by up to 0.6. Both drift outward from 0.4 to 0.8 of the
                // width.
                boolean low = i % 2 == 0;
                float y = low ? h * (0.05f + 0.2f * rand(i, 2)) - f * 0.5f
                        : h * (0.55f + 0.3f * rand(i, 2)) + f * 0.6f;
                Vec3 p = feet.add(Mth.cos(ang) * w * (0.4f + 0.4f * f), y,
                        Mth.sin(ang) * w * (0.4f + 0.4f * f));
                float k = Draw.hump(f) * a * near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.28f + 0.35f * f, rand(i, 3) * 6f,
                        (int) (f * 15), SHADE, 0.5f * k);
                // Every third particle also gets a wisp.
                if (i % 3 == 0) {
                    Paint.sprite(d, Tex.WISP, true, p, 0.18f, rand(i, 4) * 6f,
                            (int) (f * 15), VIOLET, 0.35f * k);
                }
            });
        }

        /** Unravel (mode 2): the body breaks apart into smoke and sparks. */
        private void unravel(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 feet = feet(e, d, pos);
            // Height is floored at 1, as in emerge.
            float h = Math.max(1, size);
            // The flash fades out over the first 8 ticks.
            Paint.flash(d, feet.add(0, h * 0.5, 0), h * 0.5f, VIOLET,
                    0.4f * (1 - Draw.ramp(time, 0, 8)));
            Paint.burst(time, 40, 30f, 8f, seed, (i, f, age) -> {
                float y = h * rand(i, 1);
                // Each piece starts within 0.35 of the feet at a random height, then drifts out by
                // up to 1.2 per horizontal axis and sinks 0.6 as f grows.
                Vec3 p = feet.add(signed(i, 2) * 0.35 + signed(i, 3) * f * 1.2,
                        y - f * 0.6, signed(i, 4) * 0.35 + signed(i, 5) * f * 1.2);
                float a = Draw.hump(f) * near(d, p, 1f, 2.5f);
                // Every third piece uses the violet-tinted shade.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 1f * f, rand(i, 6) * 6f,
                        (int) (f * 15), (i % 3 == 0) ? SHADE_VIOLET : SHADE, 0.75f * a);
                if (i % 2 == 0) {
                    // Even pieces also throw a spark that rises 1.5 over the particle's life.
                    d.add(Tex.SPARK).sprite(p.add(signed(i, 7) * f, f * 1.5,
                            signed(i, 8) * f), 0.07f, 0f, Draw.argb(a, VIOLET_PALE));
                }
            });
        }

        /**
         * Cling (mode 3 and any other): tendrils wound around the body with rising sparks,
         * dimmed when viewed from inside.
         */
        private void cling(Draw d) {
            Entity e = entity();
            if (e == null || !e.isAlive()) return;
            float time = time(d);
            float a = Draw.ramp(time, 0, 5) * ending(d)
                    * (1 - Draw.ramp(time, life - 8, life));
            // Dims to 35 percent rather than hiding, so the effect is still faintly visible from
            // inside the body.
            if (viewedFromInside(d, e)) {
                a *= 0.35f;
            }
            Vec3 feet = e.getPosition(d.partialTick);
            float h = e.getBbHeight();
            // Width is floored at 0.4 so the tendrils keep their spread on thin entities.
            float w = Math.max(0.4f, e.getBbWidth());
            for (int k = 0; k < 3; k++) {
                // Three tendrils a third of a turn apart. Each runs from a low point through a
                // bend 1.1 rad ahead to a high point 2.2 rad ahead, at heights of 0.1, 0.45h and
                // 0.85h, and radii of 0.7, 0.95 and 0.55 of the width.
                float spin = time * 0.12f + k * Mth.TWO_PI / 3;
                Vec3 lo = feet.add(Mth.cos(spin) * w * 0.7, 0.1, Mth.sin(spin) * w * 0.7);
                Vec3 hi = feet.add(Mth.cos(spin + 2.2f) * w * 0.55, h * 0.85,
                        Mth.sin(spin + 2.2f) * w * 0.55);
                Vec3 bend = feet.add(Mth.cos(spin + 1.1f) * w * 0.95, h * 0.45,
                        Mth.sin(spin + 1.1f) * w * 0.95);
                float on = a * near(d, bend, 0.6f, 1.6f);
                Paint.strand(d, Tex.TENDRIL, false, lo, bend, hi, 10, 0.09f, SHADE,
                        0.75f * on, time * 0.05f, 0f, 0.4f);
                Paint.strand(d, Tex.TENDRIL, true, lo, bend, hi, 10, 0.04f, VIOLET,
                        0.55f * on, time * 0.05f, 0f, 0.4f);
            }
            // a is reassigned by the inside-view dimming, so the lambda needs this
            // single-assignment copy.
            float fa = a;
            Paint.stream(time, 1f, 8, life, (i, f, age) -> {
                float ang = rand(i, 1) * Mth.TWO_PI;
                Vec3 p = feet.add(Mth.cos(ang) * w * 0.6, h * rand(i, 2),
                        Mth.sin(ang) * w * 0.6);
                d.add(Tex.SPARK).sprite(p, 0.06f, 0f,
                        Draw.argb(Draw.hump(f) * fa, VIOLET_PALE));
            });
        }
    }

    /** Split body: a dark flying shot trailing ribbons, with lashing tendrils at its head. */
    static final class Split extends Flyer {

        Split(Vfx.CueS2C cue) {
            // The value 12 is passed through to Flyer as given.
            super(cue, 12);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            // The ribbons are drawn even after landing, while the head smoke, glows and tendrils
            // below are drawn only in flight.
            ribbon(d, Tex.STREAM, false, 12, 0.32f, SHADE, 0.7f * a);
            ribbon(d, Tex.STREAM, true, 9, 0.12f, VIOLET, 0.55f * a);
            if (landed) return;
            Vec3 h = head(d);
            float time = time(d);
            float on = a * near(d, h, 0.7f, 1.8f);
            Paint.sprite(d, Tex.SMOKE, false, h, 0.7f, time * 0.2f,
                    Paint.frame(Tex.SMOKE, time, 12, true), SHADE, 0.85f * on);
            d.add(Tex.GLOW).sprite(h, 0.8f, 0f, Draw.argb(0.4f * on, VIOLET));
            d.add(Tex.GLOW_CORE).sprite(h, 0.22f, 0f,
                    Draw.argb(0.85f * on, VIOLET_PALE));
            // This local v shadows the Flyer velocity field. When speed is near zero, +z stands in
            // for the direction so normalising never divides by zero.
            Vec3 v = speed < 1.0e-4 ? new Vec3(0, 0, 1) : this.v.normalize();
            Vec3 side = v.cross(Draw.UP);
            // Same fallback as tether: a direction parallel to UP gives a near-zero cross product,
            // so +x is used instead.
            side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // k takes only -1 and 1, mirroring the two tendrils. Their sideways reach swings by up
            // to ±0.35 with opposite phases.
            for (int k = -1; k <= 1; k += 2) {
                float lash = Mth.sin(time * 0.9f + k) * 0.35f;
                Vec3 tip = h.add(v.scale(0.55)).add(side.scale(k * (0.35 + lash)));
                Paint.strand(d, Tex.TENDRIL, false, h,
                        h.add(v.scale(0.3)).add(side.scale(k * 0.2)), tip, 6, 0.05f, SHADE,
                        0.8f * on, 0f, 0f, 0.3f);
            }
        }
    }

    /** Phantom barrier: the shield (mode 0), a deflection (mode 1), or its break (mode 2). */
    static final class Barrier extends Effect {
        private final int mode;
        /**
         * Unit facing normal taken from the cue direction. When the direction has almost no
         * length, +z is used.
         */
        private final Vec3 face;

        Barrier(Vfx.CueS2C cue) {
            super(cue);
            this.mode = Math.round(cue.param());
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            this.face = n;
            // Shake is queued once, at construction, and only for the break mode.
            if (mode == 2) {
                Shake.add(pos, 0.45f, 8);
            }
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Size is floored at 0.6.
            float s = Math.max(0.6f, size);
            if (mode == 0) {
                // Flickering hex patch with a glow behind it and sparks on appearing.
                float flick = 0.75f + 0.25f * Mth.sin(time * 2.7f) * Mth.sin(time * 1.3f + 1f);
                float a = Draw.window(time, 0, 1.5f, life - 3, life + 6)
                        * flick * near(d, pos, 0.6f, 1.5f);
                d.add(Tex.HEX).patch(pos, face, s, 3f, 0f,
                        Draw.argb(0.65f * a, VIOLET));
                d.add(Tex.GLOW).flat(pos, face, s * 1.05f, 0f, Tex.FULL,
                        Draw.argb(0.25f * a, VIOLET));
                // The appearance flash fades over the first 4 ticks.
                Paint.flash(d, pos, 0.5f, VIOLET_PALE, 0.8f * (1 - Draw.ramp(time, 0, 4)));
                Paint.burst(time, 10, 8f, 1f, seed, (i, f, age) -> {
                    Vec3 dv = Draw.dir(seed, i);
                    // Sparks spread in seeded directions and drift 0.2 along the face as they go.
                    Vec3 p = pos.add(dv.scale(f * 0.9)).add(face.scale(0.2 * f));
                    d.add(Tex.SPARK).sprite(p, 0.06f, 0f, Draw.argb(1 - f, VIOLET_PALE));
                });
            } else if (mode == 1) {
                // Streaks thrown out along the face, falling as they go.
                Paint.flash(d, pos, 0.45f, VIOLET, 0.8f * (1 - Draw.ramp(time, 0, 4)));
                Paint.burst(time, 14, 9f, 1f, seed, (i, f, age) -> {
                    // Adding 1.2 times the face before normalising bends every streak toward the
                    // face side. The -0.4 f² term makes the paths curve downward.
                    Vec3 dv = Draw.dir(seed, i).add(face.scale(1.2)).normalize();
                    Vec3 p = pos.add(dv.scale(f * 1.1)).add(0, -0.4 * f * f, 0);
                    d.add(Tex.STREAK).sprite(p, 0.08f, 0f,
                            Draw.argb(1 - f, (i % 3 == 0) ? VIOLET_PALE : VIOLET));
                });
            } else {
                // Break (mode 2): smoke and streaks burst out along the face.
                float a = (1 - Draw.ramp(time, 1, life + 6)) * near(d, pos, 0.6f, 1.5f);
                Paint.burst(time, 12, 10f, 1f, seed, (i, f, age) -> {
                    // Weighting the random direction by 0.6 against the full face vector keeps the
                    // smoke leaning out along the face.
                    Vec3 dv = Draw.dir(seed, i).scale(0.6).add(face).normalize();
                    Vec3 p = pos.add(dv.scale(s * (0.2 + 1.1 * Draw.easeOut(f))));
                    Paint.sprite(d, Tex.SMOKE, false, p, s * (0.35f + 0.5f * f),
                            rand(i, 4) * 6f, (int) (f * 15),
                            (i % 2 == 0) ? SHADE : SHADE_VIOLET, 0.6f * a * Draw.hump(f));
                });
                // seed + 3 gives the streaks a different set of directions from the smoke burst.
                Paint.burst(time, 10, 7f, 1f, seed + 3, (i, f, age) -> {
                    Vec3 dv = Draw.dir(seed + 3, i).scale(0.5).add(face).normalize();
                    Vec3 p = pos.add(dv.scale(s * 1.4 * Draw.easeOut(f)));
                    d.add(Tex.STREAK).sprite(p, 0.07f, 0f,
                            Draw.argb(0.8f * a * (1 - f), (i % 3 == 0) ? VIOLET_PALE : VIOLET));
                });
                Paint.flash(d, pos, 0.6f * s, VIOLET, 0.6f * (1 - Draw.ramp(time, 0, 5)));
            }
        }
    }

    /** Phantom flare: violet flames (param below 0.5), or smoke gathering on arrival. */
    static final class Flare extends Effect {
        private final boolean arrive;

        Flare(Vfx.CueS2C cue) {
            super(cue);
            // A param of exactly 0.5 already counts as arrival.
            this.arrive = cue.param() >= 0.5f;
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float h = Math.max(1, size);
            if (!arrive) {
                float a = Draw.window(time, 0, 2, life, life + 10)
                        * near(d, pos.add(0, h * 0.5, 0), 0.8f, 2f);
                for (int k = 0; k < 3; k++) {
                    // Three flames a third of a turn apart on a 0.3 circle, turning slowly with
                    // time.
                    float ang = k * Mth.TWO_PI / 3 + time * 0.05f;
                    Vec3 base = pos.add(Mth.cos(ang) * 0.3, 0, Mth.sin(ang) * 0.3);
                    // Offsetting the frame time per flame (3 and 5 ticks per index) keeps the
                    // three flames from animating in step.
                    Paint.flame(d, Tex.FIRE_COLOR, true, base, 0.8f,
                            h * (0.9f + 0.4f * Draw.ramp(time, 0, 6)),
                            Paint.frame(Tex.FIRE_COLOR, time + k * 3f, 14, true),
                            VIOLET, 0.6f * a);
                    Paint.flame(d, Tex.FIRE, false, base, 0.7f, h * 0.8f,
                            Paint.frame(Tex.FIRE, time + k * 5f, 12, true), SHADE, 0.5f * a);
                }
                // Smoke puffs around the base of the flames.
                GroundBurst.puffs(d, seed, pos, time, 0, 12, 0.4f, 3f, 9,
                        SHADE_VIOLET, 0.5f);
                // The flash only appears around the end of life.
                Paint.flash(d, pos.add(0, h * 0.5, 0), h * 0.6f, VIOLET,
                        0.5f * Draw.window(time, life - 3, life, life, life + 6));
            } else {
                // Fades from the start until 12 ticks past life.
                float a = (1 - Draw.ramp(time, 0, life + 12))
                        * near(d, pos.add(0, h * 0.5, 0), 0.8f, 2f);
                Paint.burst(time, 22, 12f, 1f, seed, (i, f, age) -> {
                    Vec3 dv = Draw.dir(seed, i);
                    // Smoke starts out at up to 1.6 horizontally and 0.8 vertically, and is pulled
                    // inward as easeOut(f) grows.
                    float in = 1 - Draw.easeOut(f);
                    Vec3 p = pos.add(dv.x * 1.6 * in, h * (0.2f + 0.6f * rand(i, 1))
                            + dv.y * 0.8 * in, dv.z * 1.6 * in);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.45f + 0.4f * in,
                            rand(i, 2) * 6f, (int) (f * 15), SHADE, 0.7f * Draw.hump(f));
                    if (i % 2 == 0) {
                        Paint.sprite(d, Tex.WISP, true, p, 0.25f, rand(i, 3) * 6f,
                                (int) (f * 15), VIOLET, 0.5f * Draw.hump(f));
                    }
                });
                Paint.flash(d, pos.add(0, h * 0.5, 0), h * 0.45f, VIOLET,
                        0.7f * a * (1 - Draw.ramp(time, 0, 6)));
            }
        }
    }

    /** Cryptid magicules: gather, grow, rise, ground burst, dash and crystal shards. */
    static final class Magicules extends Effect {
        /**
         * Also returned by tail, so the trail has that long to fade after life.
         */
        private static final int TRAIL = 16; // remembered positions, one per tick

        private final int mode;

        // Dash mode (4) keeps a trail of the owner's recent positions.
        private final Vec3[] trail;
        private final Vec3[] pts;
        private final float[] w;
        private final float[] along;
        private final int[] cols;
        private int count;

        // Crystal mode (5) rolls its shards once from the seed.
        private final int shards;
        private final float[] sx;
        private final float[] sy;
        private final float[] sz;
        private final float[] reach;
        private final float[] len;

        Magicules(Vfx.CueS2C cue) {
            super(cue);
            // Rounded like Shade. Mode 3 and any unmatched value draw the ground burst in the
            // default branch.
            this.mode = Math.round(cue.param());
            if (mode == 3) {
                // Strength scales with size floored at 1, so a size of 2 gives 1.0.
                Shake.add(pos, 0.5f * Math.max(1, cue.size()), 10);
            }
            // Only dash mode allocates a history. Other modes get empty history arrays and
            // one-slot ribbon buffers.
            int n = mode == 4 ? TRAIL : 0;
            this.trail = new Vec3[n];
            this.pts = new Vec3[n + 1];
            this.w = new float[n + 1];
            this.along = new float[n + 1];
            this.cols = new int[n + 1];
            // Zero outside mode 5, which leaves the shard arrays empty, so the constructor loop
            // and crystals draw no shards. In mode 5 the count is 10 plus the truncated value of
            // Draw.rand(seed, 0, 90) * 5.
            this.shards = mode == 5 ? 10 + (int) (Draw.rand(seed, 0, 90) * 5) : 0;
            this.sx = new float[shards];
            this.sy = new float[shards];
            this.sz = new float[shards];
            this.reach = new float[shards];
            this.len = new float[shards];
            for (int i = 0; i < shards; i++) {
                // Base angles are evenly spaced one slot apart, each nudged by up to 0.6 of a slot
                // through the seeded signed value.
                float ang = (i + 0.6f * Draw.signed(seed, i, 91)) * Mth.TWO_PI / shards;
                float lift = 0.15f + 0.35f * Draw.rand(seed, i, 92);
                // Makes (sx, sy, sz) a unit direction. A lift of 0.3 gives h ≈ 0.954, since 0.954²
                // + 0.3² ≈ 1.
                float h = Mth.sqrt(1 - lift * lift);
                sx[i] = Mth.cos(ang) * h;
                sy[i] = lift;
                sz[i] = Mth.sin(ang) * h;
                // Reach and streak length are fixed per shard at construction and later scaled by
                // size in crystals.
                reach[i] = 3.8f + 1.4f * Draw.rand(seed, i, 93);
                len[i] = 0.18f + 0.14f * Draw.rand(seed, i, 94);
            }
        }

        // Dash mode records the owner's position each tick while it lives.
        @Override
        protected void update() {
            // Stops recording after life or once the owner is gone, which freezes the trail for
            // dash.
            if (mode != 4 || age > life) return;
            Entity e = entity();
            if (e == null || !e.isAlive()) return;
            System.arraycopy(trail, 0, trail, 1, TRAIL - 1);
            // Raised 0.12 times size, with size floored at 0.6.
            trail[0] = e.position().add(0, 0.12 * Math.max(0.6f, size), 0);
            count = Math.min(TRAIL, count + 1);
        }

        @Override
        protected int tail() {
            return TRAIL;
        }

        private int col() {
            // A cue colour of 0 falls back to MAGICULE. Any other value is used as given.
            return color == 0 ? MAGICULE : color;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float s = Math.max(0.6f, size);
            int col = col();
            switch (mode) {
                case 0, 1 -> { // gather inward; mode 1 reaches further and raises dust
                    boolean grow = mode == 1;
                    Entity e = entity();
                    // Without an entity the centre sits half a size above pos.
                    Vec3 c = e != null ? middle(e, d, pos) : pos.add(0, s * 0.5, 0);
                    // The grow mode gathers from 3.5 times size instead of 2.4.
                    float reach = grow ? 3.5f * s : 2.4f * s;
                    Paint.stream(time, grow ? 0.12f : 0.2f, 12, life, (i, f, age) -> {
                        float k = Draw.easeIn(f);
                        // The angle turns by up to 3 rad while the radius shrinks to zero, so each
                        // wisp spirals into the centre.
                        float ang = rand(i, 1) * Mth.TWO_PI + k * 3f;
                        float r = reach * (1 - k);
                        Vec3 p = c.add(Mth.cos(ang) * r, signed(i, 2) * r * 0.5,
                                Mth.sin(ang) * r);
                        // Fades in over the first 15 percent of each particle's fraction and out
                        // over the last 10 percent.
                        float a = Draw.ramp(f, 0, 0.15f) * (1 - Draw.ramp(f, 0.9f, 1f))
                                * near(d, p, 0.6f, 1.5f);
                        Paint.sprite(d, Tex.WISP, true, p, 0.22f + 0.15f * (1 - k),
                                rand(i, 3) * 6f, (int) (f * 15),
                                (i % 3 == 0) ? MAGICULE_PALE : col, 0.7f * a);
                        if (i % 2 == 0) {
                            d.add(Tex.SPARK).sprite(p, 0.05f, 0f,
                                    Draw.argb(a, MAGICULE_PALE));
                        }
                    });
                    // The glow rises until 40 percent of life, holds, and fades from 80 percent
                    // until 8 ticks past the end.
                    float glow = Draw.window(time, 0, life * 0.4f, life * 0.8f, life + 8);
                    d.add(Tex.GLOW).sprite(c, s * 1.6f, 0f, Draw.argb(0.4f * glow, col));
                    if (grow) {
                        // Dust puffs start at 60 percent of life.
                        GroundBurst.puffs(d, seed, feet(e, d, pos), time, life * 0.6f,
                                life * 0.4f + 8, s * 0.4f, s * 3f, 10,
                                DUST, 0.5f);
                    }
                }
                case 2 -> { // magicules rising from the spot
                    Paint.burst(time, 30, 26f, 6f, seed, (i, f, age) -> {
                        Vec3 dv = Draw.dir(seed, i);
                        // Particles start within half a size of the spot and drift outward by 1.8
                        // and upward by 1.6 over their lives.
                        Vec3 p = pos.add(dv.x * s * 0.5 + dv.x * f * 1.8,
                                s * 0.5 * rand(i, 1) + f * 1.6,
                                dv.z * s * 0.5 + dv.z * f * 1.8);
                        float a = Draw.hump(f) * near(d, p, 0.6f, 1.5f);
                        Paint.sprite(d, Tex.WISP, true, p, 0.25f, rand(i, 2) * 6f,
                                (int) (f * 15), (i % 3 == 0) ? MAGICULE_PALE : col, 0.6f * a);
                        if (i % 2 == 1) {
                            d.add(Tex.SPARK).sprite(p, 0.05f, 0f,
                                    Draw.argb(a, MAGICULE_PALE));
                        }
                    });
                    Paint.flash(d, pos.add(0, s * 0.4, 0), s * 0.5f, col,
                            0.35f * (1 - Draw.ramp(time, 0, 8)));
                }
                case 4 -> dash(d, s, col);
                case 5 -> crystals(d, s);
                // Covers mode 3, whose constructor queued a shake, and any other unmatched mode.
                default -> {
                    float r = 2.5f * s;
                    // Dust ring pushed out from the point.
                    GroundBurst.puffs(d, seed + 7, pos, time, 0, 14, r * 0.15f,
                            r, 8, DUST, 0.5f);
                    // Stone chips and a glowing crack on the ground.
                    GroundBurst.chips(d, seed + 11, pos, r, time, 10, 1f);
                    d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.05, 0), r * 0.6f,
                            seed % 6, Draw.argb(0.6f * (1 - Draw.ramp(time, 4,
                                    life + 10)), col));
                    Paint.burst(time, 24, 18f, 2f, seed, (i, f, age) -> {
                        float ang = rand(i, 1) * Mth.TWO_PI;
                        // Each puff moves out to between 40 and 100 percent of the ring radius,
                        // following the eased fraction.
                        float rr = r * Draw.easeOut(f) * (0.4f + 0.6f * rand(i, 2));
                        Vec3 p = pos.add(Mth.cos(ang) * rr, 0.2 + f * 0.7,
                                Mth.sin(ang) * rr);
                        float a = Draw.hump(f) * near(d, p, 0.6f, 1.5f);
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + 0.8f * f,
                                rand(i, 3) * 6f, (int) (f * 15), DUST,
                                0.55f * a);
                        if (i % 3 == 0) {
                            d.add(Tex.SPARK).sprite(p.add(0, 0.4 * f, 0), 0.07f, 0f,
                                    Draw.argb(a, MAGICULE_PALE));
                        }
                    });
                }
            }
        }

        /**
         * Dash (mode 4): a dark dust ribbon along the recorded path with a coloured core,
         * shedding smoke and wisps.
         */
        private void dash(Draw d, float s, int rgb) {
            float time = time(d);
            // Same envelope as Shade.pass: 2 ticks in, and TRAIL ticks out after life.
            float a = Draw.ramp(time, 0, 2) * (1 - Draw.ramp(time, life, life + TRAIL));
            // Requiring count of at least 1 keeps n at 2 or more, so the n - 1 divisor below is
            // never zero.
            if (a <= 0.004f || count < 1) return;
            Entity e = entity();
            // After the owner dies or life ends, the newest recorded point stands in for the head.
            Vec3 head = e != null && e.isAlive() && age <= life
                    ? e.getPosition(d.partialTick).add(0, 0.12 * s, 0)
                    : trail[0];
            float on = a * near(d, head, 0.6f, 1.5f);

            // Outer dust ribbon, widest and brightest at the head.
            int n = count + 1;
            pts[0] = head;
            float dist = 0;
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    pts[i] = trail[i - 1];
                    dist += (float) pts[i].distanceTo(pts[i - 1]);
                }
                // With count 16, n is 17. The width goes from 0.32s at the head down to 0.096s at
                // the oldest point, because 0.3 times 0.32 is 0.096.
                float k = 1 - (float) i / (n - 1);
                w[i] = 0.32f * s * (0.3f + 0.7f * k);
                cols[i] = Draw.argb(0.55f * on * k, DUST);
                along[i] = dist * 0.5f;
            }
            d.alpha(Tex.STREAM).ribbon(pts, n, w, cols, along, true);
            // Reuses the outer pass's pts and along, narrowing the widths to 45 percent and
            // recolouring, so the core runs along exactly the same path.
            for (int i = 0; i < n; i++) {
                w[i] *= 0.45f;
                cols[i] = Draw.argb(0.6f * on * (1 - (float) i / (n - 1)), rgb);
            }
            d.add(Tex.WIND).ribbon(pts, n, w, cols, along, true);

            // Smoke and wisps shed along the path, alternating.
            for (int i = 1; i < count; i++) {
                float k = 1 - (float) i / count;
                Vec3 p = trail[i].add(signed(i, 1) * 0.25 * s, 0.04 * i * s,
                        signed(i, 2) * 0.25 * s);
                float wa = a * k * near(d, p, 0.5f, 1.2f);
                if (i % 2 == 0) {
                    Paint.sprite(d, Tex.SMOKE, false, p, (0.25f + 0.03f * i) * s,
                            rand(i, 3) * 6f, Math.min(15, i), DUST, 0.5f * wa);
                } else {
                    Paint.sprite(d, Tex.WISP, true, p, (0.18f + 0.02f * i) * s,
                            rand(i, 4) * 6f, Math.min(15, i),
                            (i % 3 == 0) ? MAGICULE_PALE : rgb, 0.55f * wa);
                }
            }
        }

        /**
         * Crystals (mode 5): shards fly outward, hang, then drop, with occasional glints and a
         * dust puff below.
         */
        private void crystals(Draw d, float s) {
            float time = time(d);
            // Shards reach their full distance over the first 6 ticks.
            float fly = Draw.easeOut(Draw.ramp(time, 0, 6));
            float fade = 1 - Draw.ramp(time, life - 4, life + 10);
            Paint.flash(d, pos, 0.7f * s, VIOLET_PALE, 0.5f * (1 - Draw.ramp(time, 0, 3)));
            for (int i = 0; i < shards; i++) {
                float r = reach[i] * s * fly;
                // Shards hang until tick 4, then fall by 0.015(t - 4)². At tick 8 that is 0.015 ×
                // 16 = 0.24.
                float drop = 0.06f * Math.max(0, time - 4) * Math.max(0, time - 4) * 0.25f;
                Vec3 p = pos.add(sx[i] * r, sy[i] * r - drop, sz[i] * r);
                float a = fade * near(d, p, 0.4f, 1f);
                if (a <= 0.004f) continue;
                // Shards start to tip downward after 4 ticks.
                Vec3 way = new Vec3(sx[i], sy[i] - 0.08f * Math.max(0, time - 4), sz[i]);
                // Streaks start up to 2.5 times their length while still flying out, and shrink to
                // normal as fly reaches its end.
                float l = len[i] * s * (1 + 1.5f * (1 - fly));
                Paint.along(d, Tex.STREAK, false, p, way, l, 0.07f * s, SHADE_VIOLET,
                        0.7f * a);
                Paint.along(d, Tex.STREAK, true, p, way, l * 0.85f, 0.045f * s,
                        VIOLET_PALE, 0.9f * a);
                // Sharp, occasional glints.
                float glint = Math.max(0, Mth.sin(time * 1.3f + i * 2.1f));
                // Cubing sharpens the sine peaks: 0.5 becomes 0.125. The 0.05 cutoff needs a sine
                // above about 0.37.
                glint *= glint * glint;
                if (glint > 0.05f) {
                    Paint.sprite(d, Tex.SPARKLE, true, p, 0.18f * s * glint,
                            time * 0.1f + i, 0, MAGICULE_PALE, a * glint);
                }
            }
            // Dust puff below the shards.
            Vec3 feet = pos.add(0, -0.35 * s, 0);
            Paint.burst(time, 8, 14f, 1f, seed, (i, f, age) -> {
                float ang = rand(i, 1) * Mth.TWO_PI;
                float rr = (0.3f + 0.9f * Draw.easeOut(f)) * s;
                Vec3 p = feet.add(Mth.cos(ang) * rr, 0.1 + 0.3 * f, Mth.sin(ang) * rr);
                float a = Draw.hump(f) * near(d, p, 0.5f, 1.2f);
                Paint.sprite(d, Tex.SMOKE, false, p, (0.4f + 0.5f * f) * s,
                        rand(i, 2) * 6f, (int) (f * 15), DUST, 0.5f * a);
                if (i % 2 == 0) {
                    Paint.sprite(d, Tex.WISP, true, p, 0.25f * s,
                            rand(i, 3) * 6f, (int) (f * 15), MAGICULE, 0.4f * a);
                }
            });
        }
    }
}
