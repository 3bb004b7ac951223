/*
 * Builds and draws the client-side visuals for angel cues: create turns a cue kind and its float
 * param into one of several Effect subclasses, or null for any other kind. Each effect redraws
 * itself in render, deriving growth and fade from time(d) measured against life, and the Light
 * trail mode also keeps state between ticks through update. The private helpers beam, feather and
 * near give the effects one layered look: an alpha-blended dark underlay scaled by daylight and
 * skipped at or below 0.01, an additive cyan glow and a bright core. Anchor points come from the
 * cue's pos, dir, size and seed, or, while a linked entity exists, from its feet, middle or hand
 * bone, interpolated by partialTick.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import static com.pelvanor.tempest.client.vfx.Tex.BEAM;
import static com.pelvanor.tempest.client.vfx.Tex.BEAM_CORE;
import static com.pelvanor.tempest.client.vfx.Tex.BEAM_GLOW;
import static com.pelvanor.tempest.client.vfx.Tex.BLADE_ARC;
import static com.pelvanor.tempest.client.vfx.Tex.CIRCLE_HOLY;
import static com.pelvanor.tempest.client.vfx.Tex.FLARE;
import static com.pelvanor.tempest.client.vfx.Tex.FULL;
import static com.pelvanor.tempest.client.vfx.Tex.GLOW;
import static com.pelvanor.tempest.client.vfx.Tex.GLOW_CORE;
import static com.pelvanor.tempest.client.vfx.Tex.HALO;
import static com.pelvanor.tempest.client.vfx.Tex.LIGHT_ARROW;
import static com.pelvanor.tempest.client.vfx.Tex.SPARK;
import static com.pelvanor.tempest.client.vfx.Tex.SPARKLE;
import static com.pelvanor.tempest.client.vfx.Tex.STREAK;
import static com.pelvanor.tempest.client.vfx.Tex.WIND;
import static java.lang.Math.abs;
import static java.lang.Math.min;
import static net.minecraft.util.Mth.cos;
import static net.minecraft.util.Mth.sin;
import static net.minecraft.util.Mth.sqrt;

public final class AngelFx {

    /**
     * Palette shared by the effects below, each value passed through Draw.argb with its own alpha.
     * UNDER is only drawn as a daylight-scaled underlay, and every such draw sits behind a day >
     * 0.01 check.
     */
    static final int CYAN = 0x7FE6F0;
    static final int CORE = 0xE8FFFF;
    static final int PALE_GOLD = 0xFCE39A;
    static final int WHITE = 0xFFFFFF;
    static final int FEATHER = 0xF6F4EC;
    static final int UNDER = 0x0A2E36;
    static final int DUST_PALE = 0xD6D0C0;

    /**
     * Full turn in radians; multiplied with rand(i, k) to give per-particle angles.
     */
    private static final float TAU = (float) (Math.PI * 2);

    private AngelFx() {
    }

    /**
     * HOLY_RAY rounds param, so 0.6 and 1.4 both give FingerRay while 0.4 and 2 give Ray.
     * ANGEL_SPEAR uses thresholds instead: 0.3 gives Spear, 1.0 and 1.49 give Hit, and 1.5 or more
     * gives Sweep. Any other kind returns null, so callers must skip a null result.
     */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        return switch (kind) {
            case LIGHT_RAIN -> new Rain(c);
            case HOLY_RAY -> Math.round(c.param()) == 1 ? new FingerRay(c) : new Ray(c);
            case ANGEL_LIGHT -> new Light(c);
            case ANGEL_SPEAR -> c.param() < 0.5f ? new Spear(c)
                    : c.param() < 1.5f ? new Hit(c) : new Sweep(c);
            default -> null;
        };
    }

    /**
     * Every call site multiplies this result into a sprite's alpha. The from/to pair, such as 0.6
     * and 1.6 for feathers, is passed straight through to EvolvedFxB.nearFade.
     */
    private static float near(Draw d, Vec3 p, float from, float to) {
        return EvolvedFxB.nearFade(d, p, from, to);
    }

    /**
     * Draws up to three passes from a to b: an UNDER underlay at 0.7 of halfW when day exceeds
     * 0.01, an additive CYAN glow at full halfW, and a top-layer core at 0.22 of halfW with CORE
     * at a and WHITE at b. With halfW 1.1 the widths are 0.77, 1.1 and 0.242. alpha scales all
     * three passes; day scales only the underlay.
     */
    private static void beam(Draw d, Vec3 a, Vec3 b, float halfW, float alpha, float day) {
        if (day > 0.01f) {
            d.alpha(BEAM_GLOW).line(a, b, halfW * 0.7f, FULL, false,
                    Draw.argb(0.45f * day * alpha, UNDER), Draw.argb(0.45f * day * alpha, UNDER));
        }
        d.add(BEAM_GLOW).line(a, b, halfW, FULL, false,
                Draw.argb(0.75f * alpha, CYAN), Draw.argb(0.75f * alpha, CYAN));
        d.top(BEAM_CORE).line(a, b, halfW * 0.22f, FULL, false,
                Draw.argb(0.9f * alpha, CORE), Draw.argb(0.9f * alpha, WHITE));
    }

    /**
     * Draws the Tex.FEATHER texture tinted with the local FEATHER colour. Its alpha is further
     * scaled by near between 0.6 and 1.6, so every feather in these effects shares that fade.
     */
    private static void feather(Draw d, Vec3 p, float size, float spin, float alpha) {
        Paint.sprite(d, Tex.FEATHER, false, p, size, spin, 0, FEATHER, alpha * near(d, p, 0.6f, 1.6f));
    }

    // Angel light, chosen by param: light column (0, 1), dissolve (2), trail (3), flare (5),
    // streak (6), bash (7), otherwise a ground burst.
    static final class Light extends Effect {
        /**
         * Rounded param. It picks both the render mode and the tail length, so 4.6 becomes 5
         * (flare) and 3.4 becomes 3 (trail).
         */
        private final int kind;
        /**
         * Trail samples, newest at index 0, capped at 12 entries; only filled when kind is 3.
         */
        private final List<Vec3> path = new ArrayList<>();
        /**
         * Latest trail point. It starts at pos and stops following the entity once the entity is
         * gone or age passes life; after that, update keeps pushing this same point.
         */
        private Vec3 last;
        /**
         * Frame built once from dir in the constructor. fwd is the normalized direction and side
         * and up come from EpicB.basis; bash uses all three, and streak uses side.
         */
        private final Vec3 fwd, side, up;

        Light(Vfx.CueS2C c) {
            super(c);
            kind = Math.round(c.param());
            last = pos;
            // A near-zero dir (squared length under 1.0e-6) falls back to +Z instead of
            // normalizing a zero vector.
            Vec3 f = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            fwd = f;
            Vec3[] b = EpicB.basis(f);
            side = b[0];
            up = b[1];
        }

        @Override
        protected int tail() {
            // Trail gets 10 extra ticks, kinds 5 and above get 6, and everything else gets 20.
            // Because the test is kind >= 5, a param rounding to 8 renders as burst but keeps the
            // 6-tick tail, while 4 renders as burst with 20.
            return kind == 3 ? 10 : kind >= 5 ? 6 : 20;
        }

        @Override
        protected void update() {
            // Flare mode fires two screen flashes once, on the tick when age equals 1: a CORE
            // flash with arguments 24 and strength 0.3, and a WHITE flash with 4.5 and strength
            // 0.55.
            if (kind == 5 && age == 1) {
                Screen.flash(CORE).at(pos, 24).strength(0.3f).time(0, 1, 2).play();
                Screen.flash(WHITE).at(pos, 4.5f).strength(0.55f).time(0, 2, 6).play();
            }
            // Every other mode draws purely from time in render and keeps no per-tick state.
            if (kind != 3) {
                return;
            }
            Entity e = entity();
            // Follows the entity at 55% of its bounding-box height while it exists and age is
            // within life; otherwise last stays frozen.
            if (e != null && age <= life) {
                last = e.position().add(0, e.getBbHeight() * 0.55, 0);
            }
            // Inserts the newest point at the front and drops from the back, so path holds at most
            // the 12 most recent ticks. Once last is frozen, repeated inserts fill the list with
            // that one point and the ribbon collapses toward it.
            path.add(0, last);
            while (path.size() > 12) {
                path.remove(path.size() - 1);
            }
        }

        @Override
        protected void render(Draw d) {
            // Modes 0 to 3 and 5 to 7 have their own painter. 4, any value above 7 and any
            // negative value fall through to burst.
            switch (kind) {
                case 0, 1 -> column(d, kind == 1);
                case 2 -> dissolve(d);
                case 3 -> trail(d);
                case 5 -> flare(d);
                case 6 -> streak(d);
                case 7 -> bash(d);
                default -> burst(d);
            }
        }

        /**
         * Column of light for mode 0 (up false) and mode 1 (up true); the beam always runs from 34
         * above the feet down to foot. With up false, reach eases from 0 to 1 over the first 5
         * ticks and moves the foot from 30 above the feet down to the feet. With up true, reach
         * stays 0 and lift eases in from tick 8 to life, so the foot moves from 30 to 60 above the
         * feet.
         */
        private void column(Draw d, boolean up) {
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // Mode 1 ignores the entity and stays at the cue position. Mode 0 tracks the entity's
            // feet whenever the entity exists.
            Entity e = up ? null : entity();
            Vec3 feet = e != null ? feet(e, d, pos) : pos;
            float h = Math.max(1.6f, size);
            // The window bounds give mode 1 a 6-tick rise instead of 3, and both modes the same
            // fall from life - 10 to life + 6. Nothing is drawn once alpha is 0.004 or less.
            float a = Draw.window(time, 0, up ? 6 : 3, life - 10, life + 6);
            if (a <= 0.004f) {
                return;
            }
            float reach = up ? 0 : Draw.easeOut(Draw.ramp(time, 0, 5));
            float lift = up ? Draw.easeIn(Draw.ramp(time, 8, life)) * 30 : 0;
            Vec3 top = feet.add(0, 34, 0);
            Vec3 foot = feet.add(0, lift + (1 - reach) * 30, 0);
            beam(d, top, foot, 1.1f, a, day);
            // Pulsing flash at 55% of h. h never drops below 1.6, however small the cue size.
            Paint.flash(d, feet.add(0, h * 0.55, 0), 1.6f + 0.4f * sin(time * 0.5f), CORE, 0.45f * a);
            d.add(GLOW).ground(feet.add(0, 0.1, 0), 1.4f + 0.8f * Draw.easeOut(Draw.ramp(time, 0, 10)),
                    0, Draw.argb(0.45f * a, PALE_GOLD));
            // Mode 1 lifts sparkles from 0.2 to 8.2 above the feet while their radius shrinks to
            // half. Mode 0 drops feathers from h + 3.5 down to 0.2 above the feet (h + 3.5 - (h +
            // 3.3)) while they swing 2 radians around the axis.
            Paint.stream(time, up ? 0.4f : 0.6f, 26, life - 6, (i, f, age) -> {
                float ang = rand(i, 1) * TAU;
                float r = 0.5f + 1.2f * rand(i, 2);
                if (up) {
                    Vec3 p = feet.add(cos(ang) * r * (1 - f * 0.5f), 0.2 + f * 8.0, sin(ang) * r * (1 - f * 0.5f));
                    Paint.sprite(d, SPARKLE, true, p, 0.12f, age * 0.1f, 0,
                            i % 3 == 0 ? PALE_GOLD : CORE, Draw.hump(f) * near(d, p, 0.6f, 1.6f));
                } else {
                    Vec3 p = feet.add(cos(ang + f * 2) * r, h + 3.5 - f * (h + 3.3), sin(ang + f * 2) * r);
                    feather(d, p, 0.18f, age * 0.12f + i, Draw.hump(f));
                }
            });
        }

        /**
         * Dissolve uses only the cue position, never the entity. A flash and a flare fade over the
         * first 8 ticks, a burst of 46 motes rises off the body, and a thin pillar h + 6 tall
         * shows briefly.
         */
        private void dissolve(Draw d) {
            float time = time(d);
            Vec3 feet = pos;
            float h = Math.max(1.6f, size);

            float flash = 1 - Draw.ramp(time, 0, 8);
            if (flash > 0) {
                Paint.flash(d, feet.add(0, h * 0.55, 0), 2.2f, CORE, 0.8f * flash);
                Paint.flare(d, feet.add(0, h * 0.55, 0), 2.5f * flash + 0.5f, 0, CYAN, 0.7f * flash);
            }

            Paint.burst(time, 46, life - 6, 6, seed, (i, f, age) -> {
                // Each mote starts within 0.35 of the axis at a random height up the body. It is
                // pushed outward along a seeded direction with its vertical part cut to 0.3, by
                // 1.4 times f, and rises on f squared: 0.875 up at f = 0.5 and 3.5 up at f = 1.
                Vec3 o = feet.add(signed(i, 1) * 0.35, rand(i, 2) * h, signed(i, 3) * 0.35);
                Vec3 out = Draw.dir(seed, i).multiply(1, 0.3, 1).scale(1.4f * f);
                Vec3 p = o.add(out).add(0, f * f * 3.5, 0);
                // Indices 0, 3, 6 and so on are feathers. Among the rest, even indices are CORE
                // and odd ones PALE_GOLD, so 1 is gold, 2 core, 4 core and 5 gold.
                if (i % 3 == 0) {
                    feather(d, p, 0.2f, age * 0.15f + i, 1 - f);
                } else {
                    Paint.sprite(d, SPARKLE, true, p, 0.14f * (1 - 0.5f * f), age * 0.1f, 0,
                            i % 2 == 0 ? CORE : PALE_GOLD, (1 - f) * near(d, p, 0.5f, 1.5f));
                }
            });

            float pillar = Draw.window(time, 0, 2, 6, 22);
            if (pillar > 0.004f) {
                beam(d, feet, feet.add(0, h + 6, 0), 0.5f, 0.6f * pillar,
                        DisintegrationFx.daylight(level));
            }
        }

        /**
         * Ribbon trail for mode 3, drawn from path plus a live head point. It fades over the 10
         * ticks after life and needs at least two stored samples.
         */
        private void trail(Draw d) {
            float time = time(d);
            float a = 1 - Draw.ramp(time, life, life + 10);
            if (a <= 0 || path.size() < 2) {
                return;
            }
            Entity e = entity();
            // While the entity is followed, the head is its interpolated middle, so the ribbon's
            // front moves between ticks; otherwise the head sits on last.
            Vec3 head = e != null && age <= life ? middle(e, d, last) : last;
            // pts is the head followed by every path sample, so n is one more than path.size().
            int n = path.size() + 1;
            Vec3[] pts = new Vec3[n];
            pts[0] = head;
            for (int i = 1; i < n; i++) {
                pts[i] = path.get(i - 1);
            }
            float[] w = new float[n], along = new float[n];
            int[] c = new int[n], core = new int[n];
            float dist = 0;
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    dist += (float) pts[i].distanceTo(pts[i - 1]);
                }
                // k runs from 1 at the head to 0 at the tail. Width tapers from 0.7 to 0.21 and
                // alpha falls to zero along it; with n = 13, point 6 has k = 0.5 and width 0.455.
                // along is the running distance from the head times 0.4.
                float k = 1 - (float) i / (n - 1);
                w[i] = 0.7f * (0.3f + 0.7f * k);
                c[i] = Draw.argb(0.6f * a * k, CYAN);
                core[i] = Draw.argb(0.7f * a * k, CORE);
                along[i] = dist * 0.4f;
            }
            d.add(WIND).ribbon(pts, n, w, c, along, true);
            // Widths are scaled in place after the WIND ribbon call, so the BEAM_CORE pass gets
            // 30% widths, for example 0.21 at the head.
            for (int i = 0; i < n; i++) {
                w[i] *= 0.3f;
            }
            d.top(BEAM_CORE).ribbon(pts, n, w, core, along, true);

            // Feathers sit on samples 2, 5, 8 and 11 at most, each jittered by its index, and fade
            // toward older samples. With 12 samples, index 5 gets a * (1 - 5/12).
            for (int i = 2; i < path.size(); i += 3) {
                feather(d, path.get(i).add(signed(i, 5) * 0.4, signed(i, 6) * 0.3, signed(i, 7) * 0.4),
                        0.2f, time * 0.2f + i, a * (1 - (float) i / path.size()));
            }
        }

        /**
         * Radiant flare for mode 5, centred on the chest at 62% of h. k grows over the first three
         * quarters of life and drives the expanding sphere. a fades from 0.3 of life to life + 4,
         * and drawing stops at 0.004.
         */
        private void flare(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 feet = e != null ? feet(e, d, pos) : pos;
            float h = Math.max(1.6f, size);
            Vec3 chest = feet.add(0, h * 0.62, 0);
            float day = DisintegrationFx.daylight(level);
            float k = Draw.easeOut(Draw.ramp(time, 0, life * 0.75f));
            float a = 1 - Draw.ramp(time, life * 0.3f, life + 4);
            if (a <= 0.004f) {
                return;
            }

            // Opening flash over the first 5 ticks: a bloom plus two flares crossed at 0 and π/4.
            float flash = 1 - Draw.ramp(time, 0, 5);
            if (flash > 0) {
                EpicA.bloom(d, chest, 0.8f + 0.7f * flash, CORE, 0.9f * flash);
                Paint.flare(d, chest, 3.4f * flash + 0.5f, 0, CYAN, 0.8f * flash);
                Paint.flare(d, chest, 2.0f * flash + 0.3f, (float) Math.PI / 4, PALE_GOLD, 0.55f * flash);
            }

            // Sphere radius grows from 0.5 to 3.5 with k, and shell alpha drops to 45% of a as the
            // sphere expands.
            float r = 0.5f + 3.0f * k;
            float shell = a * (1 - 0.55f * k);
            // outside is 0 while the camera is within 0.85 r of the chest and full at 1.1 r, so
            // the dark daylight shell fades as the camera nears or enters the sphere. With r = 2,
            // that span runs from distance 1.7 to 2.2.
            float outside = Draw.ramp((float) d.cam.distanceTo(chest), r * 0.85f, r * 1.1f);
            if (day > 0.01f && outside > 0.004f) {
                EpicB.shell(d.alpha(BEAM), chest, r * 0.97f, false,
                        Draw.argb(0.22f * day * shell * outside, UNDER), 1);
            }
            EpicB.rimShell(d, chest, r, false, CYAN, 0.4f * shell);
            EpicB.rimShell(d, chest, r * 0.7f, false, CORE, 0.25f * shell * (1 - k));

            // Twelve rays use direction indices 40 to 51, separate from the burst's 0 to 29. Each
            // ray starts 0.25 out, and its length factor grows with k from 0.6 to 4. Each fades
            // from CORE to a transparent CYAN tip.
            for (int i = 0; i < 12; i++) {
                Vec3 o = Draw.dir(seed, i + 40);
                float reach = (0.6f + 0.4f * rand(i, 11)) * (0.6f + 3.4f * k);
                d.add(BEAM_CORE).line(chest.add(o.scale(0.25)), chest.add(o.scale(reach)),
                        0.035f + 0.025f * rand(i, 12), FULL, false,
                        Draw.argb(0.85f * a * (1 - k * 0.7f), CORE), Draw.argb(0, CYAN));
            }
            EpicB.rimShell(d, chest, r * 1.03f, false, PALE_GOLD, 0.3f * shell);

            // Every fifth particle is a feather that also sinks by f squared times 0.8. The rest
            // are sparkles, and every third of those is PALE_GOLD.
            Paint.burst(time, 30, life, 2, seed, (i, f, age) -> {
                Vec3 o = Draw.dir(seed, i);
                float out = (0.4f + 3.2f * Draw.easeOut(f)) * (0.7f + 0.3f * rand(i, 13));
                Vec3 p = chest.add(o.scale(out)).add(0, f * 0.4 - (i % 5 == 0 ? f * f * 0.8 : 0), 0);
                if (i % 5 == 0) {
                    feather(d, p, 0.2f, age * 0.15f + i, 1 - f);
                } else {
                    Paint.sprite(d, SPARKLE, true, p, 0.13f * (1 - 0.5f * f), age * 0.12f, 0,
                            i % 3 == 0 ? PALE_GOLD : CORE, (1 - f) * near(d, p, 0.5f, 1.5f));
                }
            });
        }

        /**
         * Dash streak for mode 6, from a0 (55% of h above pos) to b0 = a0 + dir. dir sets both
         * direction and length, and a dir shorter than 0.3 draws no beam.
         */
        private void streak(Draw d) {
            float time = time(d);
            float h = Math.max(1.6f, size);
            float day = DisintegrationFx.daylight(level);
            Vec3 a0 = pos.add(0, h * 0.55, 0);
            Vec3 b0 = a0.add(dir);
            float len = (float) dir.length();

            // The head reaches b0 within 1.5 ticks. From tick 2 the tail chases it, but only to
            // 0.85 of dir, so the last 15% stays lit while width falls from 0.5 to 0.2 with fade.
            float grow = Draw.easeOut(Draw.ramp(time, 0, 1.5f));
            float fade = 1 - Draw.ramp(time, 2, life + 4);
            if (fade > 0.004f && len > 0.3f) {
                Vec3 head = a0.add(dir.scale(grow));
                Vec3 tail = a0.add(dir.scale(0.85f * Draw.easeIn(Draw.ramp(time, 2, life))));
                float w = 0.5f * (0.4f + 0.6f * fade);
                beam(d, tail, head, w, fade, day);
                d.add(WIND).line(tail, head, w * 2.2f, FULL, true,
                        Draw.argb(0.3f * fade, WHITE), Draw.argb(0.45f * fade, CORE));
                // Sparkles are placed only along the part already grown, so none appear ahead of
                // the head.
                for (int i = 0; i < 14; i++) {
                    float along = rand(i, 21) * grow;
                    Vec3 p = a0.add(dir.scale(along)).add(side.scale(signed(i, 22) * 0.5))
                            .add(0, signed(i, 23) * h * 0.35, 0);
                    Paint.sprite(d, SPARKLE, true, p, 0.12f, time * 0.15f + i, 0,
                            i % 3 == 0 ? PALE_GOLD : CORE,
                            fade * (1 - 0.5f * rand(i, 24)) * near(d, p, 0.5f, 1.5f));
                }
            }

            // fa flashes the start point for 6 ticks. fb flashes the end point between ticks 0.5
            // and 8, once the head has arrived.
            float fa = 1 - Draw.ramp(time, 0, 6);
            if (fa > 0) {
                EpicA.bloom(d, a0, 0.7f, CORE, 0.8f * fa);
                Paint.flare(d, a0, 2.6f * fa + 0.4f, 0, WHITE, 0.7f * fa);
            }
            float fb = Draw.window(time, 0.5f, 1.5f, 2, 8);
            if (fb > 0) {
                EpicA.bloom(d, b0, 0.8f, CORE, 0.85f * fb);
                Paint.flare(d, b0, 3.0f * fb + 0.3f, (float) Math.PI / 4, CYAN, 0.8f * fb);
            }

            // Afterglow at the start point, fading across the whole span up to life + 4.
            float ag = 1 - Draw.ramp(time, 0, life + 4);
            if (ag > 0.004f) {
                if (day > 0.01f) {
                    d.alpha(GLOW).sprite(a0.x, a0.y, a0.z, h * 0.32f, h * 0.5f, 0, FULL,
                            Draw.argb(0.3f * day * ag, UNDER));
                }
                d.add(GLOW).sprite(a0.x, a0.y, a0.z, h * 0.4f, h * 0.62f, 0, FULL,
                        Draw.argb(0.55f * ag, WHITE));
                d.add(GLOW_CORE).sprite(a0.x, a0.y, a0.z, h * 0.16f, h * 0.42f, 0, FULL,
                        Draw.argb(0.5f * ag, CORE));
            }

            // Even particles burst from the start and odd ones from the end. The odd ones are also
            // multiplied by ramp(time, 1, 2), so they stay hidden until the head reaches b0.
            Paint.burst(time, 28, life, 2, seed, (i, f, age) -> {
                Vec3 c = i % 2 == 0 ? a0 : b0;
                Vec3 o = Draw.dir(seed, i + 70);
                Vec3 p = c.add(o.scale(0.3 + 1.6 * Draw.easeOut(f))).add(0, -f * f * 0.6, 0);
                feather(d, p, 0.18f, age * 0.16f + i, (1 - f) * (i % 2 == 0 ? 1 : Draw.ramp(time, 1, 2)));
            });
        }

        /**
         * Bash impact for mode 7: a flat FLARE disc facing fwd, set 0.05 along fwd off the
         * underlay's plane, shrinks from 1.5 s to 0.9 s. A flash and 18 streaks fade with it over
         * life + 2.
         */
        private void bash(Draw d) {
            float time = time(d);
            float s = Math.max(0.6f, size);
            float day = DisintegrationFx.daylight(level);
            float k = Draw.easeOut(Draw.ramp(time, 0, life));
            float a = 1 - Draw.ramp(time, 0, life + 2);
            if (a <= 0.004f) {
                return;
            }

            if (day > 0.01f) {
                d.alpha(GLOW).flat(pos, fwd, s * 1.1f, 0, FULL, Draw.argb(0.35f * day * a, UNDER));
            }
            d.add(FLARE).flat(pos.add(fwd.scale(0.05)), fwd, s * (1.5f - 0.6f * k), time * 0.04f, FULL,
                    Draw.argb(0.9f * a, PALE_GOLD));
            Paint.flash(d, pos, s * (0.9f * (1 - k) + 0.3f), CORE, a);

            Paint.burst(time, 18, life, 1, seed, (i, f, age) -> {
                // Streak directions lean off fwd by signed values times 0.8 sideways and times 0.6
                // upward before normalizing, which makes the spray wider than it is tall. Each
                // streak travels 0.15 plus an eased distance scaled by s, then drops by f squared
                // times 0.4.
                float sx = signed(i, 31) * 0.8f, sy = signed(i, 32) * 0.6f;
                Vec3 v = fwd.add(side.scale(sx)).add(up.scale(sy)).normalize();
                Vec3 p = pos.add(v.scale(0.15 + (1.2 + 1.4 * rand(i, 33)) * Draw.easeOut(f) * s))
                        .add(0, -f * f * 0.4, 0);
                Paint.along(d, STREAK, true, p, v, 0.16f * (1 - 0.5f * f), 0.035f,
                        i % 2 == 0 ? CORE : CYAN, (1 - f) * near(d, p, 0.4f, 1.2f));
            });
        }

        /**
         * Fallback ground burst. A flash 1 above pos shrinks from 2.2 to 0.6, and GroundBurst runs
         * at 1.2 times a radius of at least 1 for life + 18 ticks, so its debris outlasts the
         * flash.
         */
        private void burst(Draw d) {
            float time = time(d);
            float r = Math.max(1.0f, size);
            float k = Draw.easeOut(Draw.ramp(time, 0, life));
            float a = 1 - Draw.ramp(time, 0, life);
            Paint.flash(d, pos.add(0, 1, 0), 1.6f * (1 - k) + 0.6f, CORE, a);
            GroundBurst.burst(d, seed, pos, r * 1.2f, time, life + 18, DUST_PALE, 0.7f, true);
        }
    }

    // === Angel's spear === thrown spear (param 0) / hit (1) / follow-through sweep (2)

    static final class Spear extends Flyer {
        Spear(Vfx.CueS2C c) {
            super(c, 8);
        }

        /**
         * Each frame draws two BEAM ribbons, CYAN and a thinner WHITE. In flight it adds a layered
         * arrow sprite centred 0.7 behind the head; after landing it shows a 6-tick flash. far
         * scales every width and is capped at 2.2; it is measured at the interpolated head in
         * flight and at pos otherwise.
         */
        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            float far = min(2.2f, EpicB.range(d, !landed && !(v.lengthSqr() < 1e-8) ? head(d) : pos));
            ribbon(d, BEAM, true, 8, 0.3f * far, CYAN, 0.7f * a);
            ribbon(d, BEAM, true, 5, 0.09f * far, WHITE, 0.5f * a);
            float day = DisintegrationFx.daylight(level);

            // The arrow is drawn only while the spear is not landed and v is non-zero; a spear
            // that has not landed with zero v shows only its ribbons.
            if (!landed && v.lengthSqr() > 1e-8) {
                Vec3 h = head(d);
                Vec3 n = v.normalize();
                Vec3 mid = h.subtract(n.scale(0.7));
                if (day > 0.01f) {
                    Paint.along(d, LIGHT_ARROW, false, mid, v, 1.5f * far, 0.3f * far, UNDER, 0.45f * day * a);
                }
                Paint.along(d, LIGHT_ARROW, true, mid, v, 1.5f * far, 0.32f * far, CYAN, a);
                Paint.along(d, LIGHT_ARROW, true, mid, v, 1.35f * far, 0.12f * far, WHITE, 0.6f * a);
                d.add(GLOW).sprite(h, 0.8f * far, 0, Draw.argb(0.4f * a, CYAN));
                d.add(FLARE).sprite(h, 0.35f * far, time * 0.2f,
                        Draw.argb(0.65f * a * near(d, h, 1, 2.5f), CORE));
            } else if (landed) {
                // landedAge plus partialTick, divided by 6 and clamped to 0..1. Over those 6 ticks
                // the flash shrinks from 1.6 to 0.4 and the glow widens from 0.5 to 1.7, and both
                // reach zero alpha.
                float k = Draw.clamp01((landedAge + d.partialTick) / 6);
                Paint.flash(d, p, 1.2f * (1 - k) + 0.4f, CORE, 1 - k);
                d.add(GLOW).sprite(p, 0.5f + 1.2f * k, 0, Draw.argb(0.5f * (1 - k), CYAN));
            }
        }
    }

    /**
     * Short impact at the entity's middle when one is linked, else at pos. A flash and two flares
     * crossed at right angles are scaled by size (at least 0.6) and shrink as a falls, while 10
     * sparks fly out from 0.3 to 1.4.
     */
    static final class Hit extends Effect {
        Hit(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 4;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float a = 1 - Draw.ramp(time, 0, life);
            if (a <= 0) {
                return;
            }
            Entity e = entity();
            Vec3 at = e != null ? middle(e, d, pos) : pos;
            float s = Math.max(0.6f, size);
            Paint.flash(d, at, 1.3f * s, CORE, 0.85f * a);
            Paint.flare(d, at, (2f * a + 0.4f) * s, 0, CYAN, 0.8f * a);
            Paint.flare(d, at, (1f * a + 0.3f) * s, (float) Math.PI / 2, PALE_GOLD, 0.6f * a);
            Paint.burst(time, 10, life, 1, seed, (i, f, age) -> {
                Vec3 p = at.add(Draw.dir(seed, i).scale(0.3 + 1.1 * f));
                Paint.sprite(d, SPARK, true, p, 0.07f, 0, 0, i % 2 == 0 ? CORE : CYAN,
                        (1 - f) * near(d, p, 0.5f, 1.5f));
            });
        }
    }

    /**
     * Blade arc centred at 55% of the entity's height above its feet, or at pos when no entity is
     * linked.
     */
    static final class Sweep extends Effect {
        Sweep(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            // dir is flattened to the horizontal. A near-vertical dir, with horizontal squared
            // length under 1e-4, falls back to +Z.
            Vec3 f = new Vec3(dir.x, 0, dir.z);
            f = f.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : f.normalize();
            Vec3 c = e != null ? feet(e, d, pos).add(0, e.getBbHeight() * 0.55, 0) : pos;
            float sw = Draw.easeOut(Draw.ramp(time, 0, 3));
            float fade = 1 - Draw.ramp(time, 3, life);
            if (fade <= 0) {
                return;
            }
            // left is horizontal and perpendicular to f. Tilting it up by 0.25 radians gives the
            // arc's second axis, so the swing plane leans slightly.
            Vec3 left = new Vec3(f.z, 0, -f.x);
            Vec3 e2 = left.scale(cos(0.25)).add(Draw.UP.scale(sin(0.25)));
            float reach = Math.max(2.0f, size);
            // The arc starts at -1.4 radians and its far end sweeps to +1.4 over the first 3 ticks
            // (2.8 times sw). Everything then fades from tick 3 to life.
            float a0 = -1.4f, a1 = a0 + 2.8f * sw;
            float day = DisintegrationFx.daylight(level);
            if (day > 0.01f) {
                d.alpha(BLADE_ARC).arc(c, f, e2, reach * 0.4f, reach, 0.15f, a0, a1,
                        32, 0, 1, Draw.argb(0.4f * day * fade, UNDER), Draw.argb(0.4f * day * fade, UNDER));
            }
            // The main band runs from 0.4 to 1.0 of reach and uses CYAN and PALE_GOLD as its two
            // colours. The second pass is a thin WHITE edge from 0.86 to 0.99 of reach.
            d.add(BLADE_ARC).arc(c, f, e2, reach * 0.4f, reach, 0.15f, a0, a1, 32, 0, 1,
                    Draw.argb(0.85f * fade, CYAN), Draw.argb(0.85f * fade, PALE_GOLD));
            d.add(BLADE_ARC).arc(c, f, e2, reach * 0.86f, reach * 0.99f, 0.15f, a0, a1, 32, 0, 1,
                    Draw.argb(0.8f * fade, WHITE), Draw.argb(0.8f * fade, WHITE));
        }
    }

    // Holy ray (param 0): a single beam from the caster's hand to the end point, with fine strands
    // fanning off the shaft, motes drifting along it and flares at both ends.
    static final class Ray extends Effect {
        Ray(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 8;
        }

        /**
         * Uses the entity's fx_hand bone at partialTick when both the entity and the bone exist,
         * otherwise the cue position.
         */
        private Vec3 from(Draw d) {
            Entity e = entity();
            BoneAnchors.Anchor a = e == null ? null : BoneAnchors.get(e, "fx_hand");
            return a != null ? a.pos(d.partialTick) : pos;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Rises over 1.5 ticks and falls from life - 2 to life + 6. Rays shorter than 0.5 are
            // skipped, which also keeps the 1 / len below away from tiny lengths.
            float a = Draw.window(time, 0, 1.5f, life - 2, life + 6);
            if (a <= 0.004f) {
                return;
            }
            Vec3 o = from(d);
            Vec3 end = pos.add(dir);
            Vec3 axis = end.subtract(o);
            double len = axis.length();
            if (len < 0.5) {
                return;
            }
            Vec3 n = axis.scale(1 / len);
            Vec3[] b = EpicB.basis(n);
            // Half width is at least 0.5 and swings by ±15% with time.
            float w = Math.max(0.5f, size) * (1 + 0.15f * sin(time * 1.3f));
            float day = DisintegrationFx.daylight(level);

            // the lance: dark underlay by day, cyan glow and white-hot core
            beam(d, o, end, w, a, day);

            // grazing strands — fine streaks fanning off the shaft
            for (int i = 0; i < 14; i++) {
                // Each strand's angle drifts slowly in the direction given by signed(i, 2). Its
                // tip sits reachK of the way along the shaft and off-axis by spread times that
                // distance, so spread 0.3 tilts a strand by atan 0.3, about 17 degrees.
                float ang = rand(i, 1) * TAU + time * 0.05f * signed(i, 2);
                float spread = 0.08f + 0.22f * rand(i, 3);
                float reachK = 0.5f + 0.5f * rand(i, 4);
                Vec3 tip = o.add(n.scale(len * reachK))
                        .add(b[0].scale(cos(ang) * len * reachK * spread))
                        .add(b[1].scale(sin(ang) * len * reachK * spread));
                // Each strand's brightness moves between 0.2 and 1.0 on its own phase.
                float flick = 0.6f + 0.4f * sin(time * 0.9f + i * 1.7f);
                d.add(BEAM_CORE).line(o, tip, 0.05f + 0.04f * rand(i, 5), FULL, false,
                        Draw.argb(0.8f * a * flick, CORE), Draw.argb(0, CYAN));
            }

            // holy motes drifting along the bolt
            Paint.stream(time, 0.2f, 10, life, (i, f, age) -> {
                float along = rand(i, 6);
                // Motes are scattered along the shaft and pushed off it by signed values times 1.6
                // w on both side axes. hump makes them brightest mid-life.
                Vec3 p = o.add(n.scale(len * along)).add(b[0].scale(signed(i, 7) * w * 1.6))
                        .add(b[1].scale(signed(i, 8) * w * 1.6));
                Paint.sprite(d, SPARKLE, true, p, 0.14f, age * 0.1f, 0,
                        i % 3 == 0 ? PALE_GOLD : CORE, Draw.hump(f) * a * near(d, p, 0.6f, 2));
            });

            // muzzle + impact
            Paint.flare(d, o, 1.3f + 0.3f * sin(time), 0, CORE, 0.8f * a * near(d, o, 0.8f, 2));
            Paint.flash(d, end, 1.6f + 0.3f * sin(time * 1.7f), CORE, 0.7f * a);
            Paint.flare(d, end, 2.0f, time * 0.1f, CYAN, 0.6f * a);
        }
    }

    // Holy ray (param 1): five parallel thin beams from the caster's hand to the end point,
    // each with its own swirling motes.
    static final class FingerRay extends Effect {
        /**
         * BEAMS, MOTES and GAP drive the loops below. The (j - 2) and abs(j - 2) terms centre the
         * fan only while BEAMS is 5.
         */
        private static final int BEAMS = 5;
        private static final int MOTES = 4;
        private static final float GAP = 0.12f;

        FingerRay(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 8;
        }

        // Starts at the caster's hand bone when there is one, otherwise at the cue position.
        private Vec3 from(Draw d) {
            Entity e = entity();
            BoneAnchors.Anchor a = e == null ? null : BoneAnchors.get(e, "fx_hand");
            return a != null ? a.pos(d.partialTick) : pos;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float a = Draw.window(time, 0, 1.5f, life - 2, life + 6);
            if (a <= 0.004f) {
                return;
            }
            Vec3 o = from(d);
            Vec3 end = pos.add(dir);
            Vec3 axis = end.subtract(o);
            double len = axis.length();
            if (len < 0.5) {
                return;
            }

            // Frame: n along the shot, across horizontal to it, lift perpendicular to both.
            Vec3 n = axis.scale(1 / len);
            // A straight-up or straight-down shot has no horizontal part, so across falls back to
            // +X. lift = n × across completes the frame.
            Vec3 flat = new Vec3(n.z, 0, -n.x);
            Vec3 across = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
            Vec3 lift = n.cross(across);
            // Per-beam half width is 0.24 of size, with size at least 0.3, so size 1 gives 0.24
            // and the minimum gives 0.072; it then swings by ±15%.
            float w = Math.max(0.3f, size) * 0.24f * (1 + 0.15f * sin(time * 1.4f));
            float day = DisintegrationFx.daylight(level);

            for (int j = 0; j < BEAMS; j++) {
                // beams are spaced across the shot; the middle one starts furthest forward and
                // the outer ones sit slightly lower.
                float off = (j - 2) * GAP;
                // For j = 0..4, the across offsets are -0.24, -0.12, 0, 0.12 and 0.24. Forward
                // reach is 0, 0.03, 0.06, 0.03 and 0, and the drop along lift is 0.04, 0.02, 0,
                // 0.02 and 0.04.
                float reachOut = 0.06f * (1 - abs(j - 2) / 2f);
                Vec3 tip = o.add(across.scale(off)).add(n.scale(reachOut)).add(lift.scale(-0.02 * abs(j - 2)));

                // each beam flickers with its own phase.
                float flick = 0.85f + 0.15f * sin(time * 1.1f + j * 1.3f);
                // flick keeps each beam between 0.7 and 1.0 of the window alpha.
                beam(d, tip, end, w, a * flick, day);

                // motes spiralling along each beam.
                for (int m = 0; m < MOTES; m++) {
                    // The phase along the beam wraps with % 1.0, so it stays below 1 while time is
                    // non-negative. The four motes sit a quarter apart and each beam adds 0.17, so
                    // beam 1, mote 2 at time 0 sits at 0.67.
                    float along = (time * 0.09f + (float) m / MOTES + j * 0.17f) % 1.0f;
                    float spin = time * 0.9f + m * 1.9f + j * 0.7f;
                    // Spiral radius shrinks from 0.10 at the tip to 0.07 at the end point, and
                    // hump fades the motes out at both ends.
                    float r = 0.07f + 0.03f * (1 - along);
                    Vec3 p = tip.add(end.subtract(tip).scale(along))
                            .add(across.scale(cos(spin) * r))
                            .add(lift.scale(sin(spin) * r));
                    Paint.sprite(d, SPARKLE, true, p, 0.08f, spin, 0,
                            m % 2 == 0 ? CORE : PALE_GOLD, a * Draw.hump(along) * near(d, p, 0.4f, 1.4f));
                }
            }

            // muzzle and impact, same language as the single Ray.
            Paint.flare(d, o, 1.0f + 0.25f * sin(time), 0, CORE, 0.8f * a * near(d, o, 0.8f, 2));
            Paint.flare(d, o, 0.6f, (float) Math.PI / 4f, PALE_GOLD, 0.5f * a * near(d, o, 0.8f, 2));
            Paint.flash(d, end, 1.4f + 0.3f * sin(time * 1.7f), CORE, 0.75f * a);
            Paint.flare(d, end, 1.8f, time * 0.12f, CYAN, 0.6f * a);
        }
    }

    // Light rain: a holy circle opens on the ground and light arrows fall inside it one after
    // another, each leaving dust, chips and a short flash where it lands.
    static final class Rain extends Effect {
        /**
         * SPEARS arrows are released between tick FIRST and life - FALL, and each falls for FALL
         * ticks before it lands.
         */
        private static final int SPEARS = 26;
        private static final int FALL = 4;
        private static final int FIRST = 6;

        Rain(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Radius is at least 2. The circle opens with an overshooting ease over 6 ticks, and
            // its layers sit at heights 0.04, 0.05 and 0.07.
            float r = Math.max(2.0f, size);
            float day = DisintegrationFx.daylight(level);
            float ca = Draw.window(time, 0, 5, life - 2, life + 10);
            float open = Draw.easeOutBack(Draw.ramp(time, 0, 6));

            if (ca > 0.004f) {
                if (day > 0.01f) {
                    Paint.groundCircle(d, CIRCLE_HOLY, pos.add(0, 0.04, 0), r * open, time * 0.02f,
                            UNDER, 0.5f * day * ca);
                }
                Paint.groundCircle(d, CIRCLE_HOLY, pos.add(0, 0.05, 0), r * open, time * 0.02f,
                        CYAN, 0.8f * ca);
                d.add(HALO).ground(pos.add(0, 0.07, 0), r * 1.05f * open, -time * 0.03f,
                        Draw.argb(0.5f * ca, PALE_GOLD));
            }

            for (int i = 0; i < SPEARS; i++) {
                // Start times are spaced evenly from FIRST toward life - FALL, plus rand(i, 1) * 2
                // of jitter. With life 60 the spacing is 50 / 26, about 1.92, so arrow 13 starts
                // near tick 31. Each arrow is drawn only for the 22 ticks after its start.
                float t0 = FIRST + (life - FIRST - FALL) * (i / (float) SPEARS) + rand(i, 1) * 2;
                float t = time - t0;
                if (t < 0 || t > 22) {
                    continue;
                }
                float ang = rand(i, 2) * TAU;
                // Compared with a linear radius, the square root of the random fraction pushes
                // impacts outward, so they do not crowd the centre of the circle.
                float rr = r * sqrt(rand(i, 3));
                Vec3 g = pos.add(cos(ang) * rr, 0.05, sin(ang) * rr);
                // Arrows enter from 16 up with a horizontal lean of signed values times 2.5, so
                // each strikes at a slant.
                Vec3 slant = new Vec3(signed(i, 4) * 2.5, 16, signed(i, 5) * 2.5);

                if (t < FALL) {
                    // Falling arrow: a bright shaft from high above slams to the ground.
                    float k = Draw.easeIn(t / FALL);
                    // The head eases from g + slant down to g over FALL ticks. Each arrow layer is
                    // centred 1.2 behind the head along v, and a fading BEAM streak trails 4 back
                    // up the slant.
                    Vec3 head = g.add(slant.scale(1 - k));
                    Vec3 v = slant.normalize().reverse();
                    if (day > 0.01f) {
                        Paint.along(d, LIGHT_ARROW, false, head.subtract(v.scale(1.2)), v,
                                1.6f, 0.28f, UNDER, 0.4f * day);
                    }
                    Paint.along(d, LIGHT_ARROW, true, head.subtract(v.scale(1.2)), v, 1.6f, 0.3f,
                            CYAN, 0.95f);
                    Paint.along(d, LIGHT_ARROW, true, head.subtract(v.scale(1.2)), v, 1.4f, 0.1f,
                            WHITE, 0.7f);
                    d.add(BEAM).line(head, head.add(slant.normalize().scale(4)), 0.12f, FULL, false,
                            Draw.argb(0.5f, CYAN), Draw.argb(0, CYAN));
                } else {
                    // Landed arrow: dust puffs and stone chips, then a short flash and the arrow stub.
                    GroundBurst.puffs(d, seed + i * 31L, g, t - FALL, 0, 12, 0.2f, 1.5f, 4,
                            DUST_PALE, 0.6f);
                    // Puffs and chips use seeds offset by i * 31 (plus 7 for chips), so each
                    // impact differs. They keep drawing until tick 22, after the flash is gone.
                    GroundBurst.chips(d, seed + i * 31L + 7, g, 1.2f, t - FALL, 4, 0.8f);
                    // The flash and stub last only from tick 4 to tick 12 after release, with k =
                    // (t - 4) / 8 running from 0 to 1. At t = 8 the flash is 0.85 wide at half
                    // alpha.
                    if (t > 12) {
                        continue;
                    }
                    float k = (t - FALL) / 8;
                    Paint.flash(d, g.add(0, 0.4, 0), 1.1f * (1 - k) + 0.3f, CORE, 1 - k);
                    Vec3 v = slant.normalize();
                    Paint.along(d, LIGHT_ARROW, true, g.add(v.scale(0.9)), v.reverse(), 1.0f, 0.18f,
                            CYAN, 0.7f * (1 - k));
                }
            }
        }
    }
}
