package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Mesh;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The roar beam. With a negative {@code param} it is the charge: streaks are pulled into
 * the caster's mouth, flames rise around them and a lion's head forms above. Otherwise it
 * is the shot: a layered beam of length {@code size} with a sheath around it, a lion's head
 * at the mouth, an impact where a short beam stops and a trench scarred along the ground.
 *
 * <p>Viewed by its own caster, the beam starts further out, gets a tunnel of rings racing
 * down its axis and only a faint head ahead of the eye.
 */
final class RoarBeamFx {

    static final int GOLD = 0xF0C050;
    static final int AMBER = 0xA8701A;
    static final int BRIGHT = 0xFFDC78;
    static final int HOT = 0xFFF6DA;
    static final int LION_DARK = 0x7A3A00;
    static final int TRENCH = 0x2A1A0A;

    private RoarBeamFx() {
    }

    /** The beam, charge or fire per the sign of {@code param}. */
    static final class RoarBeam extends Effect {

        private static final int SEGS = 28;
        /** Ticks the trench lingers past the beam's life. */
        private static final float SCAR = 26f;

        private final boolean gather;
        /** The caster's feet height, taken on the first tick of the shot. */
        private double groundY = Double.NaN;

        /** Debris torn up along the trench. */
        private final @Nullable Debris[] torn = new Debris[3];
        /** Debris where a short beam stops. */
        private @Nullable Debris wall;

        RoarBeam(Vfx.CueS2C cue) {
            super(cue);
            // The sign of param fixes the mode for the effect's whole life.
            gather = param < 0f;
            if (gather) {
                // Pulling power in: vignette and haze close in on the caster.
                Screen.vignette(0xFCE39A).at(pos, 24f).strength(0.25f).time(4, 5, 6).play();
                Screen.haze(0.30f).at(pos, 10f).time(3, 6, 4).play();
                return;
            }
            Screen.flash(0xFFE8A0).at(pos, 40f).strength(0.40f).time(0, 1, 5).play();
            Screen.fov(8f).at(pos, 40f).time(1, 3, 8).play();
            Screen.radial(0.30f).at(pos, 24f).time(0, 4, 4).play();
            Shake.add(pos, 1.1f, 14);
            // A recoil kick opposite the beam direction.
            if (dir.lengthSqr() > 1e-6) Shake.kick(pos, dir.normalize().scale(-1), 2.5f, 9);
        }

        @Override
        protected void update() {
            // Read once, on tick 1. Until then groundY stays NaN and trench() draws nothing.
            // Without an entity, it falls back to 1.6 below the cue position.
            if (age == 1 && !gather) {
                Entity e = entity();
                groundY = e != null ? e.getY() : pos.y - 1.6;
            }
        }

        @Override
        protected int tail() {
            // The scarred ground lingers after the beam is gone.
            return gather ? 2 : 26;
        }

        @Override
        protected void render(Draw d) {
            if (gather) {
                gathering(d);
                return;
            }
            float time = time(d);
            // A zero direction falls back to +Z.
            Vec3 n = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // Beam length comes from the cue's size, at least one block.
            float len = Math.max(1f, size);
            boolean inside = viewedFromInside(d, entity());
            // From inside, the beam starts a little below the eye.
            Vec3 from = inside ? pos.subtract(d.up.x * 0.35, d.up.y * 0.35, d.up.z * 0.35) : pos;

            // The spine reaches out and holds — full by ~2.5 ticks, gone only when the shot
            // ends. `reach` itself is eased so the nose decelerates into the full length.
            float reach = len * Draw.easeOut(Draw.ramp(time, 0f, 2.5f));
            // Widens over the first 2 ticks, then narrows from life - 8 until life + 3, so the
            // body is still fading 3 ticks past life.
            float wf = Draw.easeOut(Draw.ramp(time, 0f, 2f)) * (1f - Draw.easeIn(Draw.ramp(time, life - 8f, life + 3f)));
            if (wf > 0.01f) {
                // From inside, the beam begins 3 blocks out to keep its near end off the camera.
                float start = inside ? 3f : 0.2f;
                // A wide amber body…
                beam(d, d.alpha(Tex.BEAM), from, n, start, reach, 2.6f * wf, AMBER, 0.40f, false, 0, time, inside);
                // …flame streaks scrolling along it…
                beam(d, d.alpha(Tex.FLAME_STREAK), from, n, start, reach, 2.2f * wf, GOLD, 0.75f, true, time * 1.1f, time, inside);
                beam(d, d.add(Tex.FLAME_STREAK), from, n, start, reach, 1.3f * wf, BRIGHT, 0.40f, true, time * 1.6f + 0.5f, time, inside);
                // …and a near-white axis running dead centre.
                beam(d, d.add(Tex.BEAM), from, n, start + 0.3f, reach, 0.35f * wf, HOT, 0.95f, false, 0, time, inside);
                sheath(d, from, n, start, reach, time, wf * (inside ? 0.6f : 1f));
                if (inside) tunnel(d, from, n, reach, time, wf);
            }
            mouth(d, n, time, inside);
            // A beam cut short bursts against what stopped it.
            if (len < 39.5f) impact(d, pos.add(n.scale(len)), time);
            trench(d, n, len, time);
        }

        /** The charge collecting at the mouth. */
        private void gathering(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // t is charge progress, 0 to 1 over life. out fades everything within 1.5 ticks after
            // life.
            float t = Draw.ramp(time, 0f, life);
            float out = 1f - Draw.ramp(time, life, life + 1.5f);
            if (out <= 0f) return;
            boolean inside = viewedFromInside(d, e);
            // The gathering point sits ahead of the mouth on the aim, further out when
            // seen from the caster's own eye.
            Vec3 look = e.getViewVector(d.partialTick);
            Vec3 mouth = e.getEyePosition(d.partialTick).add(look.scale(inside ? 1.2 : 0.6)).add(0, -0.15, 0);
            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight();

            // Energy being pulled in: streaks from random directions around the mouth shooting into it.
            Paint.stream(time, 0.15f, 7f, life, (i, p, a) -> {
                Vec3 o = Draw.dir(seed + 1L, i);
                Vec3 from = mouth.add(o.scale(2.6 + 1.2 * rand(i, 2)));
                Vec3 to = mouth;
                Vec3 pt = from.lerp(to, Draw.easeIn(p));
                float al = 0.9f * Draw.hump(p) * out * EvolvedFxB.nearFade(d, pt, 1f, 2.5f);
                Paint.along(d, Tex.STREAK, true, pt, to.subtract(from), 0.25f, 0.045f,
                        i % 3 == 0 ? HOT : GOLD, al);
            });
            if (!inside) {
                // Flames rising in a ring around the feet.
                for (int i = 0; i < 10; i++) {
                    // Ten evenly spaced angles, each jittered by a seeded random offset.
                    float ang = i * (float) (Math.PI * 2) / 10f + rand(i, 3);
                    Vec3 base = at.add(Mth.cos(ang) * 0.45, -0.1, Mth.sin(ang) * 0.45);
                    Paint.flame(d, Tex.WISP, true, base, 0.35f, h * (0.6f + 0.8f * t) * (0.8f + 0.4f * rand(i, 4)),
                            Paint.frame(Tex.WISP, time + i * 2f, 24f, true), GOLD, 0.7f * out);
                }
                // A phantom lion taking shape above the head, facing the aim.
                Vec3 lion = at.add(0, h + 0.9, 0).add(look.multiply(1, 0, 1).scale(0.3));
                EvolvedFxB.lionHead(d, lion, look, 0.9f + 0.7f * Draw.easeOut(t), 0.85f * Draw.ramp(time, 1f, 5f) * out, t);
            }
            // The glow at the mouth, growing with the charge — for both viewpoints.
            d.add(Tex.GLOW).sprite(mouth, 0.4f + 0.8f * t, 0f, Draw.argb(0.5f * out * EvolvedFxB.nearFade(d, mouth, 1f, 2.5f), GOLD));
            EpicB.dustRing(d, seed + 2L, at, time, 0f, life, 4.5f, 1.2f, 14, 0xA8906A, 0.45f);
        }

        // ------------------------------------------------------------------ body

        /**
         * One pass of the beam. Points are spaced quadratically along it, denser near the
         * start and sparser toward the far end.
         */
        private void beam(Draw d, Mesh mesh, Vec3 from, Vec3 n, float start, float end,
                          float halfW, int rgb, float alpha, boolean uAlong, float flow, float time, boolean inside) {
            // Passes shorter than 0.3 blocks are skipped.
            if (end - start < 0.3f) return;
            int k = SEGS + 1;
            Vec3[] pts = new Vec3[k];
            float[] w = new float[k], along = new float[k];
            int[] c = new int[k];
            for (int i = 0; i < k; i++) {
                float t = i / (float) SEGS;
                // Quadratic spacing: halfway through the points, t = 0.5, lands a quarter of the
                // way along. With start 0.2 and end 10, point 14 sits at 2.65.
                float s = start + (end - start) * t * t;
                pts[i] = from.add(n.scale(s));
                // Tapered at both ends, with a travelling pulse along the body; from inside,
                // the near end is also narrowed so it stays off the camera.
                float edge = Draw.ramp(s, start, start + 1.2f) * Draw.ramp(end - s, 0f, 0.8f);
                // Inside, the width is 25% up to 2 blocks out and full from 8 blocks on.
                float near = inside ? 0.25f + 0.75f * Draw.ramp(s, 2f, 8f) : 1f;
                w[i] = halfW * edge * near * (1f + 0.12f * Mth.sin(s * 0.9f - time * 2.2f));
                c[i] = Draw.argb(alpha * edge, rgb);
                // Streak passes scroll u by flow. Plain passes advance u 0.5 per block.
                along[i] = uAlong ? flow - s * 0.18f : s * 0.5f;
            }
            mesh.ribbon(pts, SEGS + 1, w, c, along, uAlong);
        }

        /** A sheath of rays around the beam: a short flaring inlet, then a long tube. */
        private void sheath(Draw d, Vec3 from, Vec3 n, float start, float end, float time, float wf) {
            float len = end - start;
            if (len < 1f || wf <= 0.01f) return;
            Vec3 base = from.add(n.scale(start));
            // The inlet is at most 1.5 blocks long, or 30% of a shorter beam. Its radius flares
            // from 1.4 out to r.
            float in = Math.min(1.5f, len * 0.3f);
            float r = 1.4f + 0.4f * in / Math.max(1f, size);
            // The inlet starts at zero alpha so the sheath fades in from nothing.
            int a0 = Draw.argb(0, AMBER), a1 = Draw.argb(0.25f * wf, AMBER);
            d.alpha(Tex.RAYS).tube(base, n, in, 1.4f, r, 28, 1, time * 0.02f, 4f, 0.85f, 0f, a0, a1, 0f);
            d.alpha(Tex.RAYS).tube(base.add(n.scale(in)), n, len - in, r, 1.8f, 28, 6,
                    time * 0.02f, 4f, 0.85f, 0f, a1, Draw.argb(0.1f * wf, AMBER), 0f);
        }

        /** From inside, rings racing down the beam's axis. */
        private void tunnel(Draw d, Vec3 from, Vec3 n, float reach, float time, float wf) {
            for (int k = 0; k < 3; k++) {
                // Three rings 8/3 blocks apart move at 2.5 blocks per tick and wrap every 8
                // blocks, so s stays within 3 to 11.
                float s = 3f + ((time * 2.5f + k * 8f / 3f) % 8f);
                if (s > reach) continue;
                float t = Draw.ramp(s, 3f, 11f); // narrows as it goes
                float r = Mth.lerp(t, 0.9f, 0.5f);
                // Fades in over the first block and out over the last.
                float al = 0.5f * wf * Draw.ramp(s, 3f, 4f) * (1f - Draw.ramp(s, 10f, 11f));
                if (al <= 0.004f) continue;
                Vec3 p = from.add(n.scale(s));
                d.alpha(Tex.RING_SOFT).sprite(p, r * 1.05f, 0f, Draw.argb(0.7f * al, AMBER)); // dark carve
                d.add(Tex.RING_SOFT).sprite(p, r, time * 0.2f + k, Draw.argb(al, GOLD));
            }
        }

        /** A phantom lion's head at the mouth. */
        private void mouth(Draw d, Vec3 n, float time, boolean inside) {
            if (inside) {
                // From inside, a faint head out ahead that fades quickly.
                float fade = 1f - Draw.ramp(time, 1f, 4f);
                if (fade <= 0f) return;
                EvolvedFxB.lionHead(d, pos.add(n.scale(4.5)), n, 0.9f, 0.35f * fade, 0.5f);
                return;
            }
            float fade = 1f - Draw.ramp(time, 3f, 9f);
            if (fade <= 0f) return;
            float k = Draw.ramp(time, 0f, 4f);
            // Capped at 1.4, reached once easeOut(k) is about 0.42.
            float s = Math.min(1.4f, 0.9f + 1.2f * Draw.easeOut(k)); // grows as it fades
            EvolvedFxB.lionHead(d, pos.add(n.scale(0.9)), n, s, fade, k);
            Paint.flare(d, pos.add(n.scale(0.4)), 1.4f * fade, time * 0.1f, BRIGHT, 0.8f * fade);
            d.add(Tex.GLOW).sprite(pos.add(n.scale(0.5)), 1.6f, 0f, Draw.argb(0.25f * fade, GOLD));
        }

        // ---------------------------------------------------------------- scar

        /** Debris flying off where the beam stops, plus a flash and sparks. */
        private void impact(Draw d, Vec3 at, float time) {
            // Created lazily, once, and only when a level exists. Later frames reuse it.
            if (wall == null && level != null)
                wall = new Debris(level, at, seed + 5L, 16, 0.25f, 0.4f, 0.18f);
            // The debris timeline starts 1.5 ticks into the shot.
            if (wall != null) wall.draw(d, time - 1.5f, 1f);
            float k = Draw.ramp(time, 1.5f, 12f);
            // Flash and sparks run only between ticks 1.5 and 12.
            if (k <= 0f || k >= 1f) return;
            Paint.flash(d, at, 1.2f, GOLD, 1f - k);
            Paint.burst(time - 1.5f, 10, 10f, 1f, seed, (ix, p, a) -> {
                Vec3 v = Draw.dir(seed, ix).scale(0.3);
                Paint.along(d, Tex.STREAK, true, at.add(v.scale(a)), v, 0.3f, 0.06f,
                        ix % 2 == 0 ? GOLD : HOT, 1f - p);
            });
        }

        /**
         * The trench below the beam: a dark furrow with a hot seam that cools, torn debris
         * and embers. Carved along the beam's actual length, only where the beam runs
         * close to the ground.
         */
        private void trench(Draw d, Vec3 n, float len, float time) {
            if (Double.isNaN(groundY)) return;
            // Fades in over ticks 1 to 3 and out over the last 10 ticks before life + SCAR.
            float a = Draw.window(time, 1f, 3f, life + SCAR - 10f, life + SCAR);
            if (a <= 0f) return;
            float glow = 1f - Draw.ramp(time, 3f, 18f); // the seam is hot, then cools

            int steps = 10;
            for (int i = 0; i < steps; i++) {
                // Ten equal pieces from 1.5 blocks out to the beam's end. A 31.5-block beam gives
                // 3-block pieces.
                float s0 = 1.5f + (len - 1.5f) * i / steps;
                float s1 = 1.5f + (len - 1.5f) * (i + 1) / steps;
                Vec3 p0 = pos.add(n.scale(s0));
                Vec3 p1 = pos.add(n.scale(s1));
                float h0 = (float) (p0.y - groundY);
                float h1 = (float) (p1.y - groundY);
                // Only carve where the beam runs close to the ground under it.
                if (h0 > 3f || h1 > 3f || h0 < -0.5f || h1 < -0.5f) continue;
                // Narrower where the beam is higher above the ground.
                float w0 = 1.1f * (1f - h0 / 3.5f);
                float w1 = 1.1f * (1f - h1 / 3.5f);
                // Lifted 0.03 so the furrow sits just above the ground surface.
                Vec3 g0 = new Vec3(p0.x, groundY + 0.03, p0.z);
                Vec3 g1 = new Vec3(p1.x, groundY + 0.03, p1.z);

                // The gouge itself: a dark furrow…
                EpicB.flatStreak(d.alpha(Tex.BEAM), g0, g1, Draw.UP, (w0 + w1) * 0.5f,
                        Draw.argb(0.75f * a, TRENCH), Draw.argb(0.75f * a, TRENCH));
                // …with a hot seam running through it at first.
                if (glow > 0f)
                    EpicB.flatStreak(d.add(Tex.BEAM), g0, g1, Draw.UP, (w0 + w1) * 0.3f,
                            Draw.argb(0.6f * glow, GOLD), Draw.argb(0.6f * glow, GOLD));

                // Every third segment tears up debris (up to three sets) and gives off embers.
                if (i % 3 == 1) {
                    int k = i / 3;
                    if (k < torn.length) {
                        if (torn[k] == null && level != null)
                            torn[k] = new Debris(level, g0, seed + 30L + i, 7, 0.12f, 0.4f, 0.15f);
                        // Debris starts later the further out it is, by 0.06 ticks per block.
                        if (torn[k] != null) torn[k].draw(d, time - 1f - s0 * 0.06f, 1f);
                    }
                    EpicB.embers(d, seed + 50L + i, g0, time, 2f, life + SCAR - 8f, 0.6f, 1.6f, 0.06f, BRIGHT, 0.7f);
                }
            }
        }
    }
}
