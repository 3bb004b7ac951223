package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ZelanusFx {

    /**
     * A hit on Peliod's prism shell.
     *
     * <pre>
     *   param  0      a crack on the struck face, with sparks thrown off it
     *          2      rings open on the face and sparks fan out along it
     *          other  rings open on the face and strands reach from the hit to the target
     *   size   what is left of the face; the lower, the larger the crack
     * </pre>
     */
    static final class PeliodPrismHit extends Effect {
        private final int kind = Math.round(param);
        private final float left = Draw.clamp01(size);
        private @Nullable Vec3 n;

        PeliodPrismHit(Vfx.CueS2C c) {
            super(c);
            Screen.burst(kind == 0 ? 0xFFFFFF : 0xEDE6FF).at(pos, 18).strength(kind == 0 ? 0.25f : 0.15f).time(0, 1, 2).play();
            if (kind == 0) Shake.kick(pos, new Vec3(0, -1, 0), 0.6f, 4);
        }

        @Override
        protected int tail() {
            return 6;
        }

        /**
         * Outward normal at the hit point, taken from the entity's middle (or from just below the point
         * when there is no entity); worked out once and kept.
         */
        private Vec3 normal(Draw d) {
            if (n == null) {
                Entity e = entity();
                Vec3 c = e != null ? middle(e, d, pos) : pos.subtract(0, 1, 0);
                Vec3 o = pos.subtract(c);
                // A zero offset, such as a hit at the entity's middle, cannot be normalised, so UP
                // is used instead.
                n = o.lengthSqr() < 1e-4 ? Draw.UP : o.normalize();
            }
            return n;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 nn = normal(d);
            // Fades out from 6 ticks before life until the tail ends, 12 ticks in all.
            float a = 1 - Draw.ramp(time, life - 6, life + tail());
            float hue = rand(0, 1);

            if (kind == 0) {
                // With left = 1 the crack radius is 0.9; with left = 0 it is 3.5.
                float rc = 0.9f + 2.6f * (1 - left);
                /* Lifted off the face along the normal. */
                Vec3 at = pos.add(nn.scale(0.06));
                /* The dark crack first (only in daylight), then the glow over it. */
                if (day > 0.01f) {
                    d.alpha(Tex.CRACK).flat(at, nn, rc, hue * 6, Tex.FULL, Draw.argb(0.55f * day * a, 0x182040));
                }
                d.add(Tex.CRACK_GLOW).flat(at.add(nn.scale(0.01)), nn, rc, hue * 6, Tex.FULL,
                        Draw.argb((0.5f + 0.5f * (1 - Draw.ramp(time, 0, 8))) * a, Draw.lerpRgb(0xEDE6FF, rainbow(hue), 0.4f)));
                Paint.flash(d, at, 1.4f * (1 - Draw.ramp(time, 0, 5)), 0xFFFFFF, 0.9f * (1 - Draw.ramp(time, 0, 5)));
                /* Sparks, mirrored onto the outer side of the face. */
                Paint.burst(time, 16, 12, 1f, seed, (i, f, ag) -> {
                    Vec3 v = Draw.dir(seed, i);
                    // Reflecting v across the face plane (v - 2(v·n)n) keeps every spark on the
                    // outer side instead of throwing it into the shell.
                    if (v.dot(nn) < 0) v = v.subtract(nn.scale(2 * v.dot(nn)));
                    Vec3 p = at.add(v.scale(0.25 * ag)).add(0, -0.01 * ag * ag, 0);
                    d.add(Tex.SPARK).sprite(p, 0.16f, 0, Draw.argb(1 - f, rainbow(hue + i * 0.06f)));
                });
                return;
            }

            /* Two rings opening on the face. */
            for (int k = 0; k < 2; k++) {
                float f = Draw.ramp(time, k * 2, k * 2 + 9);
                // Ring k runs from tick 2k to 2k + 9; outside that window it is not drawn.
                if (f <= 0 || f >= 1) continue;
                float r = 0.4f + 2.6f * Draw.easeOut(f);
                int col = rainbow(hue + 0.3f * k + time * 0.04f);
                d.add(Tex.RING_SOFT).flatRing(pos.add(nn.scale(0.08)), nn, r * 0.7f, r, 32, 0, 1, 0, Draw.argb(0, col), Draw.argb(0.85f * (1 - f), col));
            }
            Paint.flash(d, pos, 1.1f * (1 - Draw.ramp(time, 0, 4)), 0xEDE6FF, 0.8f * (1 - Draw.ramp(time, 0, 4)));

            if (kind == 2) {
                /* Sparks spread mostly along the face. */
                Paint.burst(time, 12, 10, 1f, seed, (i, f, ag) -> {
                    Vec3 v = Draw.dir(seed, i);
                    // Removing 80% of the normal component keeps these sparks close to the face.
                    v = v.subtract(nn.scale(v.dot(nn) * 0.8));
                    Vec3 p = pos.add(v.scale(0.3 * ag)).add(nn.scale(0.05 * ag));
                    d.add(Tex.SPARK).sprite(p, 0.14f, 0, Draw.argb(1 - f, Draw.whiter(rainbow(hue + i * 0.08f), 0.4f)));
                });
                return;
            }

            Entity caster = target();
            if (caster == null) return;
            Vec3 home = middle(caster, d, pos);
            float u = Draw.easeIn(Draw.ramp(time, 0, 6));
            Vec3 tip = pos.lerp(home, u);
            /* Three rainbow strands fanned sideways, plus a white core, reaching from the hit to the target. */
            Vec3 side = tip.subtract(pos).cross(Draw.UP);
            // At time 0 the tip is still at pos, so the cross product is zero; the same happens
            // when the tip is straight above or below. Both cases fall back to +X rather than
            // normalising a zero vector.
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // The strands fade out between ticks 8 and 12.
            float ra = a * (1 - Draw.ramp(time, 8, 12));
            for (int k = -1; k <= 1; k++) {
                // The sideways bend shrinks to nothing as u reaches 1, so the strands straighten
                // when they arrive.
                Vec3 bend = pos.lerp(tip, 0.5).add(side.scale(0.35 * k * (1 - u)));
                Paint.strand(d, Tex.STREAK, true, pos, bend, tip, 10, 0.1f, rainbow(0.33f * (k + 1)), 0.9f * ra, 0, 0, 0);
            }
            Paint.strand(d, Tex.STREAK, true, pos, pos.lerp(tip, 0.5), tip, 8, 0.05f, 0xFFFFFF, ra, 0, 0, 0);
            // u reaches 1 at tick 6, which is why since counts from there.
            if (u >= 1) {
                float since = time - 6;
                Paint.flash(d, home, 1 * (1 - Draw.ramp(since, 0, 5)), 0xFFFFFF, 0.9f * (1 - Draw.ramp(since, 0, 5)));
                d.add(Tex.FLARE).sprite(home, 1.4f, hue, Draw.argb(0.6f * (1 - Draw.ramp(since, 0, 6)), rainbow(hue)));
            }
        }
    }

    /**
     * Peliod's prism shell breaking: its facets fly apart, spinning and shrinking as they fade, with a burst
     * at the centre and dust where the shell meets the floor. size scales the shell; dir is the blow.
     */
    static final class PeliodPrismBreak extends Effect {
        private final Facets sh = new Facets();
        private boolean laid;
        private final Vec3[][] at = new Vec3[Facets.TRI.length][3];
        private final Vec3[] vel = new Vec3[Facets.TRI.length];
        private final Vec3[] spinAxis = new Vec3[Facets.TRI.length];
        private final boolean[] skip = new boolean[Facets.TRI.length];

        PeliodPrismBreak(Vfx.CueS2C c) {
            super(c);
            Screen.flash(0xEDE6FF).at(pos, 32).strength(0.55f).time(0, 1, 4).play();
            Screen.fov(-4).at(pos, 32).time(1, 0, 6).play();
            Shake.add(pos, 1, 10);
            HitStop.freeze(entityId, 3);
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            // Laid out on the first render, since it needs the partial tick and the level. After
            // that the facets only move.
            if (!laid) {
                laid = true;
                // A size of zero or less leaves the shell at scale 1.
                sh.at(entity(), d.partialTick, pos, size > 0 ? size / 6.2f : 1, level);
                // A near-zero dir falls back to +Z so the facing test still has a direction.
                Vec3 blow = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
                for (int i = 0; i < Facets.TRI.length; i++) {
                    Vec3[] t = Facets.TRI[i];
                    // Facets below the floor are laid out but never drawn.
                    skip[i] = sh.underFloor(t);
                    for (int k = 0; k < 3; k++) at[i][k] = sh.on(t[k], 1);
                    /* Outward along the facet's normal, pushed harder on the side facing the blow, and a
                     * little upward. */
                    Vec3 uc = t[0].add(t[1]).add(t[2]).normalize();
                    Vec3 nrm = sh.normal(uc);
                    // A facet whose normal points against the blow gets up to 0.12 more push. For
                    // example, a facet facing the blow head-on gets 0.24 plus up to 0.1 at random;
                    // facets facing away get only the base and the random part.
                    double push = 0.12 + 0.1 * rand(i, 2) + 0.12 * Math.max(0, -nrm.dot(blow));
                    vel[i] = nrm.scale(push).add(0, 0.06 + 0.06 * rand(i, 3), 0);
                    spinAxis[i] = Draw.dir(seed, i);
                }
            }
            float time = time(d);
            float a = 1 - Draw.ramp(time, 16, life);

            Mesh fill = d.add(Tex.BEAM_CORE);
            Mesh seam = d.add(Tex.BEAM);
            for (int i = 0; i < Facets.TRI.length; i++) {
                if (skip[i]) continue;
                Vec3 c = at[i][0].add(at[i][1]).add(at[i][2]).scale(1.0 / 3);
                // The drop grows with the square of time; at tick 10 it is 0.6.
                Vec3 move = vel[i].scale(time).add(0, -0.006 * time * time, 0);
                float ang = time * (0.08f + 0.1f * rand(i, 4));
                // Facets shrink to half size between tick 6 and the end of life.
                float shrink = 1 - 0.5f * Draw.ramp(time, 6, life);
                Vec3[] p = new Vec3[3];
                for (int k = 0; k < 3; k++) {
                    // Each corner turns and shrinks about the facet's centre, and then the whole
                    // facet moves.
                    p[k] = c.add(move).add(EpicC.turn(at[i][k].subtract(c), spinAxis[i], ang).scale(shrink));
                }
                int hue = rainbow(0.37f * i + time * 0.02f);
                Facets.tri(fill, p[0], p[1], p[2], Draw.argb(0.45f * a, hue));
                int ec = Draw.argb(0.8f * a, Draw.whiter(hue, 0.6f));
                seam.line(p[0], p[1], 0.04f, Tex.FULL, true, ec, ec);
                seam.line(p[1], p[2], 0.04f, Tex.FULL, true, ec, ec);
                seam.line(p[2], p[0], 0.04f, Tex.FULL, true, ec, ec);
            }

            /* Burst at the shell's centre, and dust on the floor when there is one. */
            EpicB.peak(d, sh.centre, time, 3.2f, 0xEDE6FF, 1);
            // A floorY at or below -1e8 is treated as no floor.
            if (sh.floorY > -1e8) {
                GroundBurst.puffs(d, seed + 5, new Vec3(sh.centre.x, sh.floorY, sh.centre.z), time, 0, 16, 0.5f, (float) sh.ax, 10, 0x8E806A, 0.5f);
            }
        }
    }

    /**
     * Peliod's rift: lines radiating over the floor from the cue's position.
     *
     * <pre>
     *   param  ticks before the first cut (26 when not set)
     *   size   radius of the lines (18 when not above 2)
     *   color  waves * 100 + lines per wave; 1-2 waves and 2-16 lines, otherwise one wave of 6
     *   dir    direction of the first line
     * </pre>
     *
     * Each wave's lines grow out and flicker with bolts, then cut: a dark wall rises along them and
     * closes from both ends. Later waves start 18 ticks after the one before, turned half a step.
     */
    static final class PeliodRift extends Effect {
        private static final int K = 12;
        private final float tell = param > 0 ? param : 26;
        private final float R = size > 2 ? size : 18;
        /** Lines per wave, and the number of waves. */
        private final int planes, waves;
        private final double first;
        private Vec3[][] line;

        PeliodRift(Vfx.CueS2C c) {
            super(c);
            /* Wave and line counts are packed into the colour. */
            int w = color / 100, n = color % 100;
            // Counts outside 1-2 waves or 2-16 lines fall back to one wave of six. For example,
            // 208 gives 2 waves of 8, while 120 (20 lines) falls back.
            boolean ok = w >= 1 && w <= 2 && n >= 2 && n <= 16;
            waves = ok ? w : 1;
            planes = ok ? n : 6;
            /* The first line follows the horizontal part of the direction. */
            Vec3 f = flat(dir);
            // atan2(x, z) pairs with the (sin, 0, cos) direction built from the angle in render,
            // so line 0 of wave 0 points along dir.
            first = Math.atan2(f.x, f.z);
        }

        @Override
        protected int tail() {
            return 12;
        }

        private float cutAt(int w) {
            // Waves cut 18 ticks apart. With the default tell of 26, the cuts fall at 26 and 44.
            return tell + w * 18;
        }

        @Override
        protected void update() {
            /* A quake at each cut, and a flash and chroma for a viewer close by. */
            for (int w = 0; w < waves; w++) {
                // This compares the whole tick count with the cut tick with its fraction dropped,
                // so each wave fires once, on the tick its cut starts.
                if (age == (int) cutAt(w)) {
                    CharybdisFx.quake(pos, R + 6, 0.8f, 8);
                    Vec3 v = CharybdisFx.viewer();
                    if (v != null && v.distanceTo(pos) < R + 4) {
                        Screen.flash(0xEDE6FF).strength(0.3f).time(0, 1, 3).play();
                        Screen.chroma(0.6f).time(0, 2, 6).play();
                    }
                }
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            if (line == null) {
                // Built on the first render, since it needs the level. The lines of wave w sit at
                // rows w * planes onward.
                line = new Vec3[planes * waves][K];
                for (int w = 0; w < waves; w++) for (int i = 0; i < planes; i++) {
                    // The 0.5 * w term turns each later wave half a step, putting its lines
                    // between the earlier wave's lines.
                    double ang = first + Math.PI * 2 * (i + 0.5 * w) / planes;
                    Vec3 u = new Vec3(Math.sin(ang), 0, Math.cos(ang));
                    // The K points run evenly from 1.2 out to R. With R = 18, point 0 is at 1.2
                    // and point 11 is at 18.
                    for (int k = 0; k < K; k++) line[w * planes + i][k] = onFloor(level, pos.add(u.scale(1.2 + (R - 1.2) * k / (K - 1))), 0.08);
                }
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            // The wall is 6 tall, plus how far the entity stands above the cue's position.
            double tall = 6 + (e != null ? Math.max(0, e.getY() - pos.y) : 0);

            for (int w = 0; w < waves; w++) {
                float cut = cutAt(w);
                // A later wave starts showing 4 ticks before the previous wave's cut.
                float from = w == 0 ? 0 : cutAt(w - 1) - 4;
                float since = time - cut;
                // The lines fade in over 3 ticks and are gone 2 ticks after the cut.
                float ta = Draw.ramp(time, from, from + 3) * (1 - Draw.ramp(time, cut, cut + 2));
                // The lines reach full length halfway to the cut. For wave 0 with the defaults,
                // that is tick 13 of 26.
                float head = Draw.easeOut(Draw.ramp(time, from, from + (cut - from) * 0.5f));
                // The pulse only starts in the last 10 ticks before the cut. Before then urge
                // holds at 0.6.
                float urge = 0.6f + 0.4f * Draw.ramp(time, cut - 10, cut) * (0.5f + 0.5f * Mth.sin(time * 1.5f));
                for (int i = 0; i < planes; i++) {
                    Vec3[] pts = line[w * planes + i];
                    if (ta > 0.01f) {
                        // Only segments behind the growing head are drawn.
                        for (int k = 0; k < K - 1 && k < head * (K - 1); k++) {
                            if (day > 0.01f) EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), pts[k], pts[k + 1], Draw.UP, 0.42f, Draw.argb(0.5f * day * ta, 0x140A26), Draw.argb(0.5f * day * ta, 0x140A26));
                            EpicB.flatStreak(d.add(Tex.BEAM_CORE), pts[k], pts[k + 1], Draw.UP, 0.22f, Draw.argb(0.9f * ta * urge, 0xEDE6FF), Draw.argb(0.9f * ta * urge, 0xEDE6FF));
                        }
                        /* Bolts rise off the line while it builds up to the cut. */
                        float sa = ta * Draw.ramp(time, from + 6, cut - 4) * urge;
                        if (sa > 0.02f) {
                            /* The bolt shapes change every 3 ticks. */
                            long flick = seed + (long) (time / 3) * 31 + i * 7 + w * 101;
                            for (int s = 0; s < 3; s++) {
                                // The bases at points 2, 6 and 10 stay inside the K = 12 points.
                                Vec3 base = pts[2 + s * 4];
                                Vec3[] bolt = Paint.bolt(flick + s, base.add(0, 0.3, 0), base.add(0, 1.5 + 2.5 * rand(i * 3 + s, 7 + w), 0), 3, 0.25f);
                                Paint.lightning(d, bolt, 0.03f, rainbow(0.2f * s + i * 0.13f), 0.7f * sa, false);
                            }
                        }
                    }
                    if (since < 0 || since > 12) continue;
                    float flash = 1 - Draw.ramp(since, 0, 3);
                    float heal = Draw.easeIn(Draw.ramp(since, 2, 11));
                    /* The wall closes from both ends toward the middle. */
                    float lo = 0.5f * heal, hi = 1 - 0.5f * heal;
                    for (int k = 0; k < K - 1; k++) {
                        float u0 = k / (float) (K - 1), u1 = (k + 1) / (float) (K - 1);
                        // As heal reaches 1, lo and hi meet at 0.5, and every segment is skipped.
                        if (u1 < lo || u0 > hi) continue;
                        Vec3 p = pts[k], q = pts[k + 1];
                        double h = tall * (0.75 + 0.25 * Mth.sin(k * 1.3f + i));
                        float sa = 1 - heal;
                        d.dark(Tex.BEAM_CORE).quad(p.x, p.y, p.z, q.x, q.y, q.z, q.x, q.y + h, q.z, p.x, p.y + h, p.z, Tex.FULL, Draw.argb(0.85f * sa, 0x07040C));
                        d.add(Tex.BEAM_CORE).quad(p.x, p.y, p.z, q.x, q.y, q.z, q.x, q.y + h, q.z, p.x, p.y + h, p.z, Tex.FULL, Draw.argb(0.9f * flash, 0xFFFFFF));
                        int fr = rainbow(u0 + time * 0.03f);
                        d.add(Tex.BEAM_CORE).line(new Vec3(p.x, p.y + h, p.z), new Vec3(q.x, q.y + h, q.z), 0.12f, Tex.FULL, true, Draw.argb(0.85f * sa, fr), Draw.argb(0.85f * sa, fr));
                        EpicB.flatStreak(d.add(Tex.BEAM_CORE), p, q, Draw.UP, 0.3f, Draw.argb(0.5f * sa + 0.5f * flash, 0xEDE6FF), Draw.argb(0.5f * sa + 0.5f * flash, 0xEDE6FF));
                    }
                    long ps = seed + i * 13 + w * 211;
                    Paint.burst(since, 6, 10, 2, ps, (j, f, ag) -> {
                        Vec3 b = pts[1 + (int) (Draw.rand(ps, j, 1) * (K - 2))];
                        Vec3 p = b.add(Draw.signed(ps, j, 2) * 0.4 * ag * 0.1, 0.5 + tall * 0.6 * Draw.rand(ps, j, 3), Draw.signed(ps, j, 4) * 0.4 * ag * 0.1);
                        d.add(Tex.SPARKLE).sprite(p, 0.22f * (1 - f), ag * 0.2f + j, Draw.argb(1 - f, rainbow(Draw.rand(ps, j, 5))));
                    });
                }
            }
        }
    }

}
