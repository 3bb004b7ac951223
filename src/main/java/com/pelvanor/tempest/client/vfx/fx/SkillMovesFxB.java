/*
 * Builds the client-side visuals for one family of skill cues. The static create method picks a
 * nested effect class from the cue kind and, for several kinds, from threshold tests on the cue's
 * param, then hands that class the cue. Each effect redraws itself every frame in render(Draw),
 * working from the cue's position, direction, size, seed and the current time(d). Many also
 * override update() to fire one-shot screen, shake, hit-stop or hurt calls on exact ages, and
 * tail() to choose how many extra ticks they stay alive. The windRibbon and arcPts helpers are
 * shared by several classes, and some effects sample ground patches or build debris once, on the
 * first frame that allows it, then reuse them.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Bolt;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side effects for the P1B cue kinds. {@link #create} maps a kind (and,
 * for some kinds, the cue's param) to the effect that draws it.
 */
final class SkillMovesFxB {

    /**
     * The private constructor means the class is never instantiated; everything in it is static or
     * a nested class.
     */
    private SkillMovesFxB() {}

    /**
     * Returns null for kinds outside the P1B set. Several kinds pick their effect by
     * the cue's param, split at half-way values so a whole-number param lands clearly on one side.
     */
    static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        // Each case builds a fresh effect from the cue. Kinds that share a class differ either by
        // a constructor flag (AirTrail's run) or by tests on the param.
        return switch (kind) {
            case P1B_FLOW_SLASH -> new FlowSlash(c);
            case P1B_OGRE_FLAME -> new OgreFlame(c);
            case P1B_AIRFLIGHT -> new AirTrail(c, false);
            case P1B_FLIGHT_RUN -> new AirTrail(c, true);
            case P1B_VOICE_CANNON -> new VoiceCannon(c);
            case P1B_SMALL_FORM -> new ShadowFold(c);
            // A wind-cutter param of -1 is below -0.5 and gives the hit effect. A param of 0 or
            // any higher value gives the flying blade.
            case P1B_WIND_CUTTER -> c.param() < -0.5f ? new WindCutHit(c) : new WindCutter(c);
            case P1B_ESCAPE -> new EscapeFold(c);
            // A tornado param of 1 gives the funnel at the landing point. A param of 0, or
            // anything not above 0.5, gives the thrown ball.
            case P1B_TORNADO -> c.param() > 0.5f ? new TornadoBlade(c) : new TornadoThrow(c);
            // These are checked in order, so the lower test wins. Param -2 is below -1.5 and gives
            // the charge at the fist, -1 is only below -0.5 and gives the hit, and 0 or more gives
            // the bullet in flight.
            case P1B_MANA_BULLET -> c.param() < -1.5f ? new BulletCharge(c)
                    : c.param() < -0.5f ? new BulletHit(c) : new ManaBullet(c);
            case P1B_LEOPARD_PALM -> new LeopardPalm(c);
            case P1B_SNAKE_EYE -> new SnakeEye(c);
            case P1B_MANA_JAMMING -> new ManaJamming(c);
            case P1B_CELESTIAL_EYE -> new CelestialEye(c);
            case P1B_AIR_SHUT -> new AirShut(c);
            case P1B_CHARM -> new CharmThread(c);
            case P1B_PARALYZE -> new Paralyze(c);
            case P1B_BLOOD_RAISE -> new BloodRaise(c);
            case P1B_RUSH -> new Rush(c);
            // Moonfall splits the same way as the tornado: a param above 0.5 gives the falling
            // shaft, and any other value gives the summoned moon.
            case P1B_MOONFALL -> c.param() > 0.5f ? new MoonShaft(c) : new MoonHowl(c);
            case P1B_CLOUDSTEP -> new Cloudstep(c);
            case P1B_PEGASUS -> new PegasusArrive(c);
            // Any kind not named in this switch gives null.
            default -> null;
        };
    }

    // ---- shared helpers --------------------------------------------------------------------

    /** A two-pass wind ribbon through {@code pts}: a shaded underlay, then the light pass over
     *  it; both swell toward the middle of the line. */
    static void windRibbon(Draw d, Vec3[] pts, float halfW, int light, int shade, float alpha, float flow) {
        // Builds per-point width, texture coordinate, light colour and shade colour arrays in one
        // pass, then hands them to two ribbon draws over the same points.
        int n = pts.length;
        // With fewer than two points there is no segment to draw, and a near-zero alpha would add
        // nothing, so both cases return before any arrays are allocated.
        if (n < 2 || alpha <= 0.004f) return;
        float[] w = new float[n];
        float[] along = new float[n];
        int[] lc = new int[n];
        int[] sc = new int[n];
        float dist = 0f;
        for (int i = 0; i < n; i++) {
            // dist is the running length of the polyline up to point i. It feeds the texture
            // coordinate, so the texture tiles by real distance and not by point count.
            if (i > 0) dist += (float) pts[i].distanceTo(pts[i - 1]);
            // k runs from 0 at the first point to 1 at the last. hump = sin(k·π) is 0 at both ends
            // and 1 in the middle; with 5 points the humps are 0, 0.71, 1, 0.71, 0.
            float k = (float) i / (n - 1);
            float hump = Mth.sin(k * Mth.PI);
            // Alpha at the ends is a quarter of the given alpha, rising to full in the middle,
            // then scaled down by nearFade for points close to the camera.
            float a = alpha * (0.25f + 0.75f * hump) * EvolvedFxB.nearFade(d, pts[i], 0.8f, 2.2f);
            // Width follows the same hump. With halfW 0.1 the ends get 0.02 and the middle 0.1,
            // which gives the ribbon its swollen middle.
            w[i] = halfW * (0.2f + 0.8f * hump);
            // The texture coordinate advances 0.4 per block of length and is offset by flow.
            // Callers pass a flow that changes with time, so the wind texture slides along the
            // ribbon.
            along[i] = dist * 0.4f + flow;
            lc[i] = Draw.argb(0.85f * a, light);
            // The shade colour is drawn at 45% of the point alpha and the light colour at 85%, so
            // the underlay stays darker than the pass laid over it.
            sc[i] = Draw.argb(0.45f * a, shade);
        }
        // The shade first, the light pass over it.
        d.alpha(Tex.WIND).ribbon(pts, n, w, sc, along, true);
        // The light pass is given its own copy of the widths instead of the array already handed
        // to the shade pass.
        d.add(Tex.WIND).ribbon(pts, n, w.clone(), lc, along, true);
    }

    /** An arc through {@code e1,e2} from {@code a0} for {@code span} radians at {@code r}. */
    static Vec3[] arcPts(Vec3 c, Vec3 e1, Vec3 e2, float r, float a0, float span, int n) {
        // Returns n points; e1 and e2 are the two directions that span the arc's plane. Unit,
        // perpendicular vectors give a circular arc of radius r; other vectors skew it.
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // n must be at least 2, because the step divides by n - 1. With n 12 and span 4, the
            // angle steps by 4/11 ≈ 0.36 radians and the last point lands exactly on a0 + span.
            float a = a0 + span * i / (n - 1);
            pts[i] = c.add(e1.scale(Mth.cos(a) * r)).add(e2.scale(Mth.sin(a) * r));
        }
        return pts;
    }

    // ---- flow slash ------------------------------------------------------------------------

    /** One class, three modes told apart by the param: 0 stance, 1 riposte, 2 cut. */
    static final class FlowSlash extends Effect {
        /**
         * INK goes into the underlay passes of all three modes. WATER and FOAM colour the passes
         * drawn over it.
         */
        private static final int INK = 0x2A3A4A;
        private static final int WATER = 0xB8D8F0;
        private static final int FOAM = 0xF0FAFF;
        /**
         * Field initializers run after super(c) returns, so this reads param as the superclass
         * constructor left it. Rounding sends 0.4 to stance, 0.6 to riposte and 1.6 to cut; any
         * other rounded value also falls to stance in render.
         */
        private final int mode = Math.round(param);

        FlowSlash(Vfx.CueS2C c) {
            super(c);
            // The constructor fires the one-shot cues once, when the effect is created. Riposte
            // whitens the target, freezes the caster for 2 and strikes along dir, or along +z when
            // dir is near zero.
            if (mode == 1) {
                EpicB.whiteOne(targetId, 3);
                HitStop.freeze(entityId, 2);
                EpicB.strike(pos, 1, 0xE8F4FF,
                        dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1));
                Screen.lines(0).at(pos, 24f).strength(0.6f).time(0, 2, 4).play();
            } else if (mode == 2) {
                // Cut only adds a brief screen burst at the cue position; stance fires nothing.
                Screen.burst(0xE8F4FF).at(pos, 20f).strength(0.3f).time(0, 1, 2).play();
            }
        }

        /**
         * Riposte's 64 extra ticks match its mist window, which ends at life + 64. Stance keeps 4
         * ticks and cut keeps 12 for its short fade.
         */
        @Override protected int tail() { return mode == 0 ? 4 : mode == 1 ? 64 : 12; }

        @Override
        protected void render(Draw d) {
            // Every value other than 1 and 2 reaches the default branch, so an unexpected param
            // still draws the stance.
            switch (mode) {
                case 1 -> riposte(d);
                case 2 -> cut(d);
                default -> stance(d);
            }
        }

        private void stance(Draw d) {
            Entity e = entity();
            // Stance needs the caster's body to place the strands, so nothing is drawn until the
            // entity is known.
            if (e == null) return;
            float time = time(d);
            // The overall alpha is cut to 40% when the view is from inside the caster, so the
            // strands in front of the camera don't cover the screen.
            float a = Draw.window(time, 0, 2, life - 2, life + 3)
                    * (viewedFromInside(d, e) ? 0.4f : 1f);
            boolean inside = viewedFromInside(d, e);
            Vec3 hand = EvolvedFxB.fistAt(e, d.partialTick, inside);
            Vec3 fwd = EvolvedFxB.flat(e.getViewVector(d.partialTick));
            // The tip sits 1.15 blocks along the flattened look direction from the fist and 0.4
            // below it, so looking up or down does not tilt the strands.
            Vec3 tip = hand.add(fwd.scale(1.15)).add(0, -0.4, 0);
            Vec3 along = tip.subtract(hand);
            Vec3 side = EvolvedFxB.rightOf(fwd);
            // Two wavering strands of water held from the fist toward the tip.
            for (int k = 0; k < 2; k++) {
                // 18 points per strand. Both strands share hand, along and side, so they stay
                // together as the caster moves.
                int n = 18;
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n];
                float[] al = new float[n];
                int[] ink = new int[n];
                int[] water = new int[n];
                for (int i = 0; i < n; i++) {
                    float s = (float) i / (n - 1);
                    float hump = Mth.sin(s * Mth.PI);
                    // The wave travels along the strand as time grows, and strand 1 is shifted 1.7
                    // radians from strand 0. Multiplying by hump pins both ends, so only the
                    // middle wavers.
                    float wave = Mth.sin(s * 7f - time * 0.5f + k * 1.7f) * 0.07f * hump;
                    // s from 0 to 1 places points from 0.1 behind the fist to 1.05 of the way to
                    // the tip. The (k - 0.5) · 0.05 term puts the two strands 0.025 to either
                    // side.
                    pts[i] = hand.add(along.scale(-0.1 + 1.15 * s))
                            .add(side.scale(wave + (k - 0.5) * 0.05))
                            .add(0, wave * 0.6, 0);
                    // Raising hump to the power 0.7 fattens the strand early, and the added 0.004
                    // keeps the end points from collapsing to zero width. The second strand is 60%
                    // as wide.
                    w[i] = (0.065f * (float) Math.pow(hump, 0.7) + 0.004f) * (k == 0 ? 1f : 0.6f);
                    // The texture coordinate drifts backward 0.12 per tick, so the water seems to
                    // run from the fist outward.
                    al[i] = s * 2.5f - time * 0.12f;
                    float fa = a * EvolvedFxB.nearFade(d, pts[i], 0.5f, 1.4f);
                    ink[i] = Draw.argb(0.7f * fa, INK);
                    // The wider first strand is drawn in a mid-blue and the thinner second in
                    // FOAM, so the pair reads as a core and a highlight.
                    water[i] = Draw.argb(0.9f * fa, k == 0 ? 0xAFCFE7 : FOAM);
                }
                // Only the first strand gets the dark underlay. The second is drawn as light only,
                // on top of it.
                if (k == 0) d.alpha(Tex.STREAM).ribbon(pts, n, w.clone(), ink, al, true);
                d.add(Tex.STREAM).ribbon(pts, n, w, water, al, true);
            }
            // Droplets dripping off the strands.
            Vec3 waist = hand;
            Paint.stream(time, 1.2f, 10, life, (i, f, age) -> {
                // Each droplet sits at a random fraction, fixed per index, of the way from fist to
                // tip, and drops 0.9 blocks over its life fraction f. It fades as 1 - f.
                Vec3 p = waist.add(along.scale(rand(i, 1))).add(0, -f * 0.9, 0);
                d.add(Tex.DROPLET).sprite(p, 0.07f, 0,
                        Draw.argb(0.8f * a * (1 - f)
                                * EvolvedFxB.nearFade(d, p, 0.6f, 1.6f), WATER));
            });
        }

        private void riposte(Draw d) {
            float time = time(d);
            Vec3 c = pos;
            // Without a usable direction the jet points away from the camera, into the screen.
            Vec3 n = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : EvolvedFxB.toCam(d, c).reverse();
            Vec3 tc = EvolvedFxB.toCam(d, c);
            // side is perpendicular to both the strike and the view, so the bend of the jet is
            // seen across the screen. A zero cross product falls back to the x axis.
            Vec3 side = n.cross(tc);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // The jet, drawn in along the strike direction over the first ticks.
            float draw = Draw.easeOut(Draw.ramp(time, 0, 3));
            // The jet holds full strength until tick 5 and is gone by tick 12. Once fade reaches
            // zero the whole jet block is skipped.
            float fade = 1f - Draw.ramp(time, 5, 12);
            if (fade > 0) {
                int m = 26;
                Vec3[] pts = new Vec3[m];
                float[] w = new float[m];
                float[] along = new float[m];
                int[] ink = new int[m];
                int[] water = new int[m];
                // shown counts the points already drawn in, never fewer than 2. For example, draw
                // 0.5 gives round(26 · 0.5) = 13 visible points, indices 0 to 12.
                int shown = Math.max(2, Math.round(m * draw));
                for (int i = 0; i < m; i++) {
                    float s = (float) i / (m - 1);
                    float bend = Mth.sin(s * (Mth.PI * 2)) * 0.7f;
                    // Along the strike the jet runs from -2.22 to +1.48 blocks around the hit. It
                    // bends through one full sine period, up to ±0.98 blocks sideways, and drops
                    // from +0.425 to -0.425 in height.
                    pts[i] = c.add(n.scale((s - 0.6) * 3.7))
                            .add(side.scale(bend * 1.4f))
                            .add(0, (0.5 - s) * 0.85, 0);
                    // Points past shown get zero width, which hides the undrawn part of the jet
                    // without changing the point count. Visible points swell from 0.03 at the ends
                    // to 0.26 in the middle.
                    w[i] = (0.03f + 0.23f * Mth.sin(s * Mth.PI)) * (i < shown ? 1f : 0f);
                    along[i] = s * 3f;
                    ink[i] = Draw.argb(0.85f * fade, INK);
                    // The last two visible points, i above shown - 3, take FOAM, so the leading
                    // tip looks bright while the jet is still being drawn in. Brightness also
                    // rises toward the far end through the 0.6 + 0.4s factor.
                    water[i] = Draw.argb(fade * (0.6f + 0.4f * s),
                            i > shown - 3 ? FOAM : WATER);
                }
                d.alpha(Tex.STREAM).ribbon(pts, m, w, ink, along, true);
                // The light pass uses a copy of the widths scaled to 60%, so the dark ink shows as
                // an outline around it.
                float[] wl = w.clone();
                for (int i = 0; i < m; i++) wl[i] *= 0.6f;
                d.add(Tex.STREAM).ribbon(pts, m, wl, water, along, true);
            }
            // The flash lasts the first 4 ticks and is damped when the hit point is close to the
            // camera.
            Paint.flash(d, c, 1.3f, FOAM,
                    0.8f * (1 - Draw.ramp(time, 0, 4))
                            * EvolvedFxB.nearFade(d, c, 1f, 2.5f));
            EpicB.peak(d, c, time, 0.45f, WATER, EvolvedFxB.nearFade(d, c, 1f, 2.5f));
            // Each droplet flies out along its own index direction from Draw.dir, from 0.4 to 2.2
            // blocks. It drops 0.5 · f², which bends the path into a falling arc.
            Paint.burst(time, 16, 14, 1, seed, (i, f, age) -> {
                Vec3 o = Draw.dir(seed, i);
                Vec3 p = c.add(o.scale(0.4 + f * 1.8)).add(0, -0.5 * f * f, 0);
                d.add(Tex.DROPLET).sprite(p, 0.1f, 0,
                        Draw.argb(0.9f * (1 - f), WATER));
            });
            // Lingering mist and falling droplets along the line of the strike.
            float mist = Draw.window(time, 4, 12, life + 34, life + 64);
            if (mist > 0.01f) {
                // side was reassigned after declaration, so a lambda can't capture it; the copy is
                // effectively final and can be used inside the two streams below.
                Vec3 side2 = side;
                // The mist starts 4 ticks in. Each puff is scattered up to ±1.6 blocks along the
                // strike and ±0.6 sideways, rises 0.5 over its life, and grows as it goes.
                Paint.stream(time - 4, 2.5f, 36, life + 24, (i, f, age) -> {
                    Vec3 p = c.add(n.scale(signed(i, 21) * 1.6))
                            .add(side2.scale(signed(i, 22) * 0.6))
                            .add(0, -0.3 + 0.5 * f, 0);
                    float near = EvolvedFxB.nearFade(d, p, 1f, 2.5f);
                    if (near > 0)
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + 0.8f * f,
                                age * 0.02f + i, (int) (f * 15), 0xDCEAF6,
                                0.3f * mist * Draw.hump(f) * near);
                });
                // The droplet stream starts at the same tick as the mist, spreads a little wider
                // along the strike, and falls 1.2 blocks instead of rising.
                Paint.stream(time - 4, 1.4f, 22, life + 30, (i, f, age) -> {
                    Vec3 p = c.add(n.scale(signed(i, 23) * 1.8))
                            .add(side2.scale(signed(i, 24) * 0.5))
                            .add(0, 0.2 - 1.2 * f, 0);
                    d.add(Tex.DROPLET).sprite(p, 0.06f, 0,
                            Draw.argb(0.7f * mist * Draw.hump(f)
                                    * EvolvedFxB.nearFade(d, p, 0.6f, 1.6f), FOAM));
                });
            }
        }

        private void cut(Draw d) {
            Entity e = entity();
            float time = time(d);
            // The sweep plane comes from the flattened cue direction, with +z used when the
            // direction is near zero.
            Vec3 f = EvolvedFxB.flat(dir.lengthSqr() > 1.0e-6 ? dir : new Vec3(0, 0, 1));
            // The arc is centred at 55% of the entity's height above its feet, or 1 block above
            // the cue position when there is no entity.
            Vec3 c = feet(e, d, pos).add(0, e == null ? 1 : e.getBbHeight() * 0.55, 0);
            float sw = Draw.easeOut(Draw.ramp(time, 0, 2));
            // The sweep opens over ticks 0 to 2 and fades over ticks 2 to 8. Once the fade is
            // spent nothing is drawn.
            float fade = 1f - Draw.ramp(time, 2, 8);
            if (fade <= 0) return;
            Vec3 left = EvolvedFxB.rightOf(f).reverse();
            float a0 = -1.1f;
            // The arc always starts at -1.1 radians and its end sweeps open. sw 0.5 ends it at 0,
            // and a full sweep ends it at +1.1, about 126 degrees in all.
            float a1 = a0 + 2.2f * sw;
            // The ink under, then the water and a bright outer edge over it.
            d.alpha(Tex.BLADE_ARC).arc(c, f, left, 1.9f, 3.3f, 0.2f, a0, a1, 32, 0, 1,
                    Draw.argb(0.6f * fade, INK), Draw.argb(0.6f * fade, INK));
            // The water pass repeats the ink pass's geometry and blends from WATER to FOAM. The
            // third arc, drawn in white, uses 2.9 and 3.25 in place of 1.9 and 3.3.
            d.add(Tex.BLADE_ARC).arc(c, f, left, 1.9f, 3.3f, 0.2f, a0, a1, 32, 0, 1,
                    Draw.argb(0.9f * fade, WATER), Draw.argb(0.9f * fade, FOAM));
            d.add(Tex.BLADE_ARC).arc(c, f, left, 2.9f, 3.25f, 0.2f, a0, a1, 32, 0, 1,
                    Draw.argb(0.8f * fade, 0xFFFFFF), Draw.argb(0.8f * fade, 0xFFFFFF));
        }
    }

    // ---- ogre flame ------------------------------------------------------------------------

    /**
     * A flame column erupting from the ground after a short gather: cracks and scorch on the
     * floor, the column with its helices and ring of flames, thrown sparks, debris and smoke.
     */
    static final class OgreFlame extends Effect {
        /**
         * ERUPT is the eruption tick. update compares it with the integer age, and render offsets
         * its timed pieces from it.
         */
        private static final float ERUPT = 5;
        private static final int DARK = 0x5A0A04;
        private static final int BODY = 0xE0401A;
        private static final int BRIGHT = 0xFF9A3A;
        private static final int HOT = 0xFFE8B0;
        /**
         * Both fields are filled lazily by render and then kept. ground is sampled once the level
         * is known; chips are created once the eruption has begun.
         */
        private Ground.@Nullable Patch ground;
        private @Nullable Debris chips;

        OgreFlame(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The strike point is recomputed every tick from landing(), so update and render
            // always agree on it.
            Vec3 hitAt = landing().clear(pos, 0.6f);
            // The exact match on age makes the strike, haze, shake and freeze happen on one tick
            // only.
            if (age == (int) ERUPT) {
                EpicB.strike(hitAt, 1, BRIGHT, Draw.UP);
                Screen.haze(0.35f).at(hitAt, 6f).time(0, 30, 10).play();
                Shake.add(hitAt, 0.9f, 10);
                HitStop.freeze(entityId, 2);
            }
            // Hurt runs on every tick from the eruption through life, with a radius of max(1,
            // size) + 1.
            if (age >= ERUPT && age <= life) {
                EpicB.whiteHurt(level, hitAt, Math.max(1f, size) + 1.0, 4.0, targetId, 2);
            }
        }

        /**
         * 120 extra ticks give the scorch, smoke and linger effects time to finish; some of them
         * run to life + 118.
         */
        @Override protected int tail() { return 120; }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.6f);
            float time = time(d);
            Entity t = entity();
            // The column follows the entity's feet when there is one. Ground marks stay at the
            // strike point.
            Vec3 at = t != null ? feet(t, d, pos) : hitAt;
            float r = Math.max(1f, size);
            if (ground == null && level != null) ground = Ground.sample(level, hitAt, r + 1f, 10);
            // The ground patch is used only when the landing is on a floor. Elsewhere the scars
            // and aftershock get null.
            Ground.Patch g = landing().floor() ? ground : null;
            // The crack and its glow spread before the eruption.
            EpicB.scar(d, g, Tex.CRACK, false, hitAt,
                    r * (0.6f + 0.6f * Draw.easeOut(Draw.ramp(time, 0, ERUPT))),
                    rand(0, 1) * 6, time, 0, 2, life + 100, 0x1A0804, 0.85f);
            // The crack glow shares the crack's growing radius, from 0.6r to 1.2r over the first
            // ERUPT ticks, but fades long before the dark crack.
            EpicB.scar(d, g, Tex.CRACK_GLOW, true, hitAt,
                    r * (0.6f + 0.6f * Draw.easeOut(Draw.ramp(time, 0, ERUPT))),
                    rand(0, 1) * 6, time, 0, 2, life + 6, BRIGHT, 0.9f);
            // The scorch starts at the eruption, with a radius of at least 1.4 blocks.
            EpicB.scar(d, g, Tex.SCORCH, false, hitAt, Math.max(1.4f, r * 1.3f),
                    rand(0, 2) * 6, time, ERUPT, 4, life + 118, 0x1A0A04, 0.95f);
            EpicB.smoke(d, seed + 13, hitAt, time, life - 8, life + 100,
                    Math.max(0.8f, r * 0.7f), 2.6f, 0x2A1A14,
                    0.45f * (1 - Draw.ramp(time, life + 70, life + 115)));
            EpicB.embers(d, seed + 15, hitAt, time, life - 6, life + 90, Math.max(1f, r),
                    0.8f, 0.05f, BRIGHT, 0.85f * (1 - Draw.ramp(time, life + 50, life + 100)));
            // rise takes the 4 ticks after the eruption and sink the last 8 ticks before life.
            // With r 1 the column grows to 9 blocks, then shrinks toward 3.6 while its alpha falls
            // to zero.
            float rise = Draw.easeOut(Draw.ramp(time, ERUPT, ERUPT + 4));
            float sink = Draw.easeIn(Draw.ramp(time, life - 8, life));
            float a = rise * (1 - sink);
            float h = 9f * rise * (1 - 0.6f * sink);
            // The gather is drawn only until one tick after the eruption.
            if (time < ERUPT + 1)
                EpicB.gather(d, seed + 3, hitAt.add(0, 0.6, 0), hitAt, time, 0,
                        ERUPT, r + 1.5f, BRIGHT, 1f);
            // The peak gets time minus ERUPT, so it starts with the eruption and not with the cue.
            EpicB.peak(d, at.add(0, 0.8, 0), time - ERUPT, r * 0.9f, BRIGHT, 1f);
            EpicB.aftershock(d, g, seed, hitAt, time - ERUPT, r + 1.5f, BRIGHT, 0.8f);
            // The burn left behind once the column sinks.
            EpicB.linger(d, g, seed + 11, hitAt, time - life + 6, 120, r * 1.1f,
                    -1, 0xFF6A2A, BRIGHT, 0x2A1410, 1f);
            // Every piece of the column uses a, so the whole column is skipped before it rises and
            // after it has sunk.
            if (a > 0.004f) {
                // The column.
                d.alpha(Tex.BEAM).tube(at, Draw.UP, h, r * 0.75f, r * 0.45f, 24, 4,
                        0.46f, 0.08f, 0, 1, Draw.argb(0.7f * a, DARK), Draw.argb(0.3f * a, DARK), 0);
                // The column is three stacked tubes: a dark base, then the flame body and the
                // bright flame, each a little taller and wider. The bright tube also starts 0.1
                // lower.
                d.alpha(Tex.FLAME_STREAK).tube(at, Draw.UP, h * 1.02f, r * 0.8f, r * 0.5f, 24, 10,
                        time * 0.05f, 3f, -time * 0.12f, 1f,
                        Draw.argb(0.85f * a, BODY), Draw.argb(0.5f * a, BODY), 0);
                d.add(Tex.FLAME_STREAK).tube(at.add(0, -0.1, 0), Draw.UP, h * 1.05f, r * 0.86f,
                        r * 0.52f, 24, 10, time * 0.07f + 0.3f, 3f, -time * 0.16f, 1f,
                        Draw.argb(0.7f * a, BRIGHT), Draw.argb(0.25f * a, BRIGHT), 0);
                // The two helices sit half a turn apart and both turn 0.3 radians per tick.
                for (int k = 0; k < 2; k++)
                    EpicB.helix(d.add(Tex.FLAME_STREAK), at, Draw.UP, r * 0.95f, r * 0.55f, h,
                            1.4f, k * Mth.PI + time * 0.3f, 22, 0.22f,
                            Draw.argb(0.8f * a, BRIGHT), time * 0.3f);
                d.add(Tex.GLOW).sprite(at.add(0, 0.8, 0), r * 3.2f, 0,
                        Draw.argb(0.4f * a, BODY));
                d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), r * 3.6f, 0,
                        Draw.argb(0.22f * a, BRIGHT));
                d.add(Tex.GLOW_CORE).sprite(at.add(0, 0.4, 0), r * 1.1f, 0,
                        Draw.argb(0.75f * a, HOT));
                // A thin white-hot core tube runs up 90% of the column height inside the flame
                // layers.
                d.add(Tex.BEAM_CORE).tube(at, Draw.UP, h * 0.9f, r * 0.22f, r * 0.12f, 16, 6,
                        0.46f, 0.08f, -time * 0.2f, 1f, Draw.argb(0.7f * a, HOT),
                        Draw.argb(0.2f * a, 0xFFFFFF), 0);
                for (int k = 0; k < 8; k++) {
                    // Eight flames are spaced evenly around a ring at 0.9r, each nudged by its own
                    // fixed random offset.
                    float ang = k * Mth.TWO_PI / 8 + rand(k, 3);
                    Vec3 base = at.add(Mth.cos(ang) * r * 0.9, 0, Mth.sin(ang) * r * 0.9);
                    // Flame heights range from 1.2 to 2.0 and shrink with a, and each flame's
                    // animation frame is offset by 3 ticks per index.
                    Paint.flame(d, Tex.FIRE, true, base, 0.35f,
                            (1.2f + 0.8f * rand(k, 4)) * a,
                            Paint.frame(Tex.FIRE, time + k * 3, 24, true), BRIGHT, 0.8f * a);
                }
            }
            // Sparks thrown out of the top of the column.
            Paint.stream(time - ERUPT, 0.3f, 22, life - ERUPT, (i, f, age) -> {
                float ang = rand(i, 5) * Mth.TWO_PI;
                float out = 0.4f + 1.6f * rand(i, 6);
                // Each spark climbs from 90% of the column height along a sine hump and falls by
                // 5f². At f = 1 it sits 5 blocks below where it started, while moving up to 2
                // blocks outward.
                Vec3 p = at.add(Mth.cos(ang) * out * f,
                        h * 0.9 + 1.5 * Mth.sin(f * Mth.PI) - 5.0f * f * f,
                        Mth.sin(ang) * out * f);
                if (p.y < at.y) return; // below the base: no longer drawn
                d.add(Tex.SPARK).sprite(p, 0.07f, 0,
                        Draw.argb((1 - f) * EvolvedFxB.nearFade(d, p, 1f, 2.5f),
                                i % 3 == 0 ? HOT : BRIGHT));
            });
            // The debris is created once, on the first frame at or after the eruption while a
            // level is known. It is drawn with time counted from the eruption.
            if (chips == null && time >= ERUPT && level != null)
                chips = new Debris(level, hitAt, seed + 7, 10, 0.12f, 0.45f, 0.14f);
            if (chips != null) chips.draw(d, time - ERUPT, 1f);
            // The smoke rises from 80% of the column height near the end of the column's life.
            EpicB.smoke(d, seed + 9, at.add(0, h * 0.8, 0), time, life - 10, life + 16,
                    r * 0.6f, 2.5f, 0x2A1410, 0.4f);
        }
    }

    // ---- air flight ------------------------------------------------------------------------

    /** Walking flight draws glowing rings under the feet and twin streaks; the run variant
     *  lays alternating footprints along the path and a short wind streak. */
    static final class AirTrail extends Follow {
        private static final int AURA = 0xFFC8A0;
        private static final int AIR = 0xD8F0FF;
        private static final int SHADE = 0x5A6A80;
        /**
         * Set by create: false for the walking flight kind, true for the run kind.
         */
        private final boolean run;

        AirTrail(Vfx.CueS2C c, boolean run) {
            super(c, run ? 10 : 14);
            this.run = run;
            // Only the run variant plays a radial screen effect, once, when the cue arrives.
            if (run) Screen.radial(0.2f).at(pos, 6f).time(0, 4, 4).play();
        }

        @Override protected boolean fadesOnEnd() { return true; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float a = alive(d);
            float time = time(d);
            // Nothing is drawn without the entity, or once the fade has all but finished.
            if (e == null || a <= 0.004f) return;
            boolean inside = viewedFromInside(d, e);
            Vec3 feet = e.getPosition(d.partialTick);
            if (!run) {
                // A ring under each foot.
                float sh = 0.9f + 0.1f * Mth.sin(time * 0.4f);
                Vec3 fs = EvolvedFxB.rightOf(EvolvedFxB.flat(e.getViewVector(d.partialTick))).scale(0.16);
                // The rings face 70% upward and 30% toward the camera, so they stay visible from
                // low angles.
                Vec3 nrm = Draw.UP.scale(0.7).add(EvolvedFxB.toCam(d, feet).scale(0.3)).normalize();
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 fp = feet.add(fs.scale(s)).add(0, 0.02, 0);
                    d.add(Tex.RING_SOFT).disc(fp, nrm, 0.225f * sh, time * 0.05f, Tex.FULL,
                            Draw.argb(0.55f * a, 0xB9DAEC));
                    d.add(Tex.GLOW).disc(fp, nrm, 0.18f, 0, Tex.FULL, Draw.argb(0.35f * a, 0xB9DAEC));
                }
                // From inside the entity only the foot rings are drawn; the aura and streaks would
                // fill the view.
                if (inside) return;
                EpicB.aura(d, seed, feet, e.getBbHeight(), time, AURA, 0.7f * a);
                // The streaks follow the trail 45% of the body height down, offset 0.18 blocks to
                // either side.
                Vec3[] pts = trail(d, -e.getBbHeight() * 0.45f);
                Vec3 side = EvolvedFxB.rightOf(EvolvedFxB.flat(e.getViewVector(d.partialTick))).scale(0.18);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3[] off = new Vec3[pts.length];
                    for (int i = 0; i < pts.length; i++) off[i] = pts[i].add(side.scale(s));
                    streak(d, off, Tex.STREAM, 0.06f, AURA, 0.6f * a);
                }
            } else {
                // Footprints on the most recent path points, alternating sides.
                Vec3 ps = EvolvedFxB.rightOf(EvolvedFxB.flat(e.getViewVector(d.partialTick))).scale(0.2);
                // At most five path points are used, and fewer when the path is shorter.
                for (int i = 0; i < Math.min(5, path.size()); i++) {
                    int stride = age - i; // a print every other tick
                    if (stride % 2 == 0) {
                        // k fades older prints: index 0 is at full alpha and index 4 reaches zero.
                        float k = i / 4f;
                        float fa = a * (1 - k);
                        // The print's side alternates with each print. At age 10, index 0 has
                        // stride 10 and 10/2 = 5 is odd, so it goes left; index 2 has stride 8 and
                        // 4 is even, so it goes right.
                        Vec3 fp = path.get(i).add(0, -e.getBbHeight() * 0.5, 0)
                                .add(ps.scale((stride / 2) % 2 == 0 ? 1 : -1));
                        // Each print's normal is tilted 35% toward the camera, so prints stay
                        // visible from low angles.
                        Vec3 nrm = Draw.UP.scale(0.65).add(EvolvedFxB.toCam(d, fp).scale(0.35)).normalize();
                        d.alpha(Tex.RING_SOFT).disc(fp, nrm, 0.17f, 0, Tex.FULL,
                                Draw.argb(0.35f * fa, SHADE));
                        d.add(Tex.RING_SHARP).disc(fp, nrm, 0.15f + 0.05f * k, i, Tex.FULL,
                                Draw.argb(0.9f * fa, AIR));
                        d.add(Tex.GLOW).disc(fp, nrm, 0.1f, 0, Tex.FULL,
                                Draw.argb(0.6f * fa, 0xFFFFFF));
                    }
                }
                if (inside) return;
                Vec3[] all = trail(d, 0);
                // The run's wind streak uses only the first four trail points, or fewer when the
                // trail is shorter.
                Vec3[] pts = Arrays.copyOf(all, Math.min(all.length, 4));
                streak(d, pts, Tex.WIND, 0.18f, AIR, 0.8f * a);
            }
        }
    }

    // ---- voice cannon ----------------------------------------------------------------------

    /** A short wind-up at the mouth, then a train of sound rings travelling down the line,
     *  kicking up dust that hangs and settles afterwards. */
    static final class VoiceCannon extends Effect {
        /**
         * RELEASE is the tick the blast goes off. update matches it against age, and render times
         * the rings and dust from it.
         */
        private static final float RELEASE = 3f;
        private static final int RING = 0xC8D0E0;
        private static final int SHADE = 0x4A5464;
        private static final int DUST = 0xA89C88;
        /**
         * struck makes sure the white hit burst plays only on the first tick that hurt reports a
         * hit.
         */
        private boolean struck;

        VoiceCannon(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The screen cues and shake fire once, at age 3.
            if (age == (int) RELEASE) {
                Screen.fov(6f).at(pos, 28f).time(0, 1, 7).play();
                Screen.haze(0.55f).at(pos, 18f).time(0, 6, 8).play();
                Screen.radial(0.35f).at(pos, 18f).time(0, 3, 5).play();
                Screen.burst(0xE8ECF6).at(pos, 24f).strength(0.4f).time(0, 1, 3).play();
                Shake.add(pos, 1.2f, 12);
                // The kick runs opposite to the blast direction and happens only when there is a
                // direction.
                if (dir.lengthSqr() > 1.0e-6) Shake.kick(pos, dir.normalize().reverse(), 1.8f, 6);
            }
            // Hurt runs each tick from age 3 through 15. With len 4 it is centred 2 blocks along
            // dir with a radius of 2.2.
            if (age >= RELEASE && age <= 15 && dir.lengthSqr() > 1.0e-6) {
                float len = Math.max(4f, size);
                // whiteHurt is called before !struck is tested, so the hurt runs on every
                // qualifying tick whether or not a hit has already happened.
                if (EpicB.whiteHurt(level, pos.add(dir.normalize().scale(len * 0.5)), len * 0.55, 2.5,
                        entityId, 2) > 0 && !struck) {
                    struck = true;
                    Screen.burst(0xFFFFFF).at(pos.add(dir.normalize().scale(len * 0.5)), 24f)
                            .strength(0.35f).time(0, 1, 2).play();
                }
            }
        }

        /**
         * 70 extra ticks let the hanging dust settle and fade.
         */
        @Override protected int tail() { return 70; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // The rings face along the blast, or along +z when there is no direction.
            Vec3 n = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1);
            Entity e = entity();
            boolean inside = viewedFromInside(d, e);
            // The wind-up glow in front of the caster.
            float draw = Draw.window(time, 0, 1, RELEASE - 0.5f, RELEASE + 0.5f);
            // The wind-up glow shows only while the window is open, from tick 0 until half a tick
            // past RELEASE.
            if (draw > 0)
                d.add(Tex.GLOW).sprite(pos.add(n.scale(0.6)), 0.5f, 0,
                        Draw.argb(0.4f * draw * EvolvedFxB.nearFade(d, pos, 1f, 2.5f), RING));
            float len = Math.max(4f, size);
            // Rings travelling down the line, each released a little later.
            for (int k = 0; k < 6; k++) {
                // Ring k is released 1.5 ticks after ring k - 1. Ring 5 starts at time 3 + 7.5 =
                // 10.5.
                float since = time - RELEASE - k * 1.5f;
                if (since < 0) continue;
                // A ring starts 0.8 blocks out and travels 1.6 blocks per tick. With len 4 it
                // passes the end after since 2 and is no longer drawn.
                float dist = 0.8f + since * 1.6f;
                if (dist > len) continue;
                float t = dist / len;
                // The radius grows with distance: 1.3 at the start and 3.7 at 4 blocks.
                float r = 0.7f + dist * 0.75f;
                Vec3 c = pos.add(n.scale(dist));
                // Alpha falls as the ring nears the end, fades in over its first tick, and uses a
                // wider near-fade range from inside the caster.
                float a = (1f - t) * Draw.ramp(since, 0, 1)
                        * EvolvedFxB.nearFade(d, c, inside ? 2.5f : 1f, inside ? 4f : 2.5f);
                if (a <= 0.004f) continue;
                // Four discs per ring: a dark soft ring just outside, the sharp ring, a thinner
                // white ring fading twice as fast, and a turning shockwave.
                d.alpha(Tex.RING_SOFT).disc(c, n, r * 1.08f, 0, Tex.FULL,
                        Draw.argb(0.45f * a, SHADE));
                d.add(Tex.RING_SHARP).disc(c, n, r, k * 0.7f, Tex.FULL,
                        Draw.argb(0.85f * a, RING));
                d.add(Tex.RING_SHARP).disc(c, n, r * 0.96f, k * 0.7f + 1f, Tex.FULL,
                        Draw.argb(0.6f * a * (1 - t), 0xFFFFFF));
                d.add(Tex.SHOCKWAVE).disc(c, n, r * 0.9f, time * 0.05f, Tex.FULL,
                        Draw.argb(0.3f * a, RING));
                // Dust kicked up below every other ring.
                if (k % 2 == 0)
                    for (int j = 0; j < 3; j++) {
                        // Three dust puffs sit across the line at -0.6r, 0 and +0.6r, 1.5 blocks
                        // below the ring centre.
                        Vec3 g = c.add(EvolvedFxB.rightOf(EvolvedFxB.flat(n)).scale((j - 1) * r * 0.6))
                                .add(0, -1.5, 0);
                        // The puffs rise 0.06 blocks per tick since release and move through
                        // animation frames 0 to 15.
                        Paint.sprite(d, Tex.SMOKE, false,
                                g.add(0, 0.3 * since * 0.2, 0), 0.6f + 0.3f * t, j + k,
                                (int) Math.min(15, since * 2), DUST, 0.4f * a
                                        * EvolvedFxB.nearFade(d, g, 1f, 2.5f));
                    }
            }
            // The muzzle flare and peak are drawn only when the camera is outside the caster.
            if (!inside) {
                Paint.flare(d, pos.add(n.scale(0.5)), 1.2f, time * 0.1f, RING,
                        0.7f * Draw.window(time, RELEASE, RELEASE + 0.5f, RELEASE + 1, RELEASE + 4));
                EpicB.peak(d, pos.add(n.scale(0.7)), time - RELEASE, 0.35f, RING, 0.8f);
            }
            // Dust hanging along the line after the blast, then settling.
            float hang = Draw.window(time, RELEASE + 4, RELEASE + 12, life + 40, life + 70);
            // The hanging-dust stream starts 4 ticks after release and keeps emitting until life +
            // 30.
            if (hang > 0.01f)
                Paint.stream(time - RELEASE - 4, 2f, 40, life + 30 - RELEASE, (i, f, age) -> {
                    // Each puff sits between 20% and 100% of len along the line. Its sideways
                    // spread, 0.5 + 0.4 times that distance, widens toward the far end.
                    float along = (0.2f + 0.8f * rand(i, 31)) * len;
                    Vec3 p = pos.add(n.scale(along))
                            .add(EvolvedFxB.rightOf(EvolvedFxB.flat(n)).scale(signed(i, 32) * (0.5 + along * 0.4)))
                            .add(0, -1.2 + 0.6 * f, 0);
                    float near = EvolvedFxB.nearFade(d, p, 1.2f, 3f);
                    if (near > 0)
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 0.9f * f,
                                age * 0.02f + i, (int) (f * 15), DUST, 0.3f * hang * Draw.hump(f) * near);
                });
        }
    }

    // ---- small form ------------------------------------------------------------------------

    /** A dark pool at the feet that grows (param > 0.5) or shrinks, with tendrils reaching
     *  from its rim up the body. */
    static final class ShadowFold extends Effect {
        private static final int DEEP = 0x0A0812;
        private static final int SHEEN = 0x6A6080;

        ShadowFold(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // k eases from 0 to 1 across the whole life.
            float k = Draw.easeInOut(Draw.ramp(time, 0, life));
            boolean grow = param > 0.5f;
            // A growing pool goes from radius 0.4 to 2.0 and a shrinking one from 2.0 to 0.4.
            float r = grow ? 0.4f + 1.6f * k : 2f - 1.6f * k;
            Vec3 at = feet(e, d, pos).add(0, 0.04, 0);
            float a = Draw.hump(Draw.ramp(time, 0, life));
            // The dark core, ripple and rim are stacked at 0.04, 0.045 and 0.05 above the feet so
            // they don't fight over the same depth.
            d.dark(Tex.VOID_CORE).ground(at, r, 0, Draw.argb(0.8f * a, DEEP));
            d.alpha(Tex.RIPPLE).ground(at.add(0, 0.005, 0), r * 1.2f, time * 0.1f, Draw.argb(0.5f * a, 0));
            d.add(Tex.RING_SOFT).ground(at.add(0, 0.01, 0), r * 1.1f, 0, Draw.argb(0.4f * a, SHEEN));
            // Tendrils need the body height, and from inside the body they would block the view,
            // so both cases stop after the pool.
            if (e == null || viewedFromInside(d, e)) return;
            float h = e.getBbHeight();
            for (int i = 0; i < 8; i++) {
                // Eight tendrils are spaced evenly and the set turns 0.2 radians per tick.
                float ang = i * Mth.TWO_PI / 8 + time * 0.2f;
                // s is the pool's progress in its own direction. The tendrils climb higher as it
                // grows and sink as it shrinks.
                float s = grow ? k : 1 - k;
                Vec3 lo = at.add(Mth.cos(ang) * r, 0, Mth.sin(ang) * r);
                // Each tendril ends near the body's axis, between 40% and 90% of the body height
                // depending on s.
                Vec3 hi = at.add(Mth.cos(ang) * 0.2, h * (0.4 + 0.5 * s), Mth.sin(ang) * 0.2);
                // The middle control point is halfway along the tendril and raised 0.2, which bows
                // the tendril upward.
                Paint.strand(d, Tex.TENDRIL, false, lo, lo.lerp(hi, 0.5).add(0, 0.2, 0), hi, 8,
                        0.08f, DEEP, 0.8f * a, time * 0.1f, 0.3f, 0);
            }
        }
    }

    // ---- wind cutter -----------------------------------------------------------------------

    /** The flying blade: a wind trail, and at the head a crescent of wind ribbon bowed back
     *  against the direction of travel, shedding leaves. */
    static final class WindCutter extends Flyer {
        private static final int LIGHT = 0xD8FFE4;
        private static final int GREEN = 0x9FE8B0;
        private static final int SHADE = 0x2A5A40;

        WindCutter(Vfx.CueS2C c) {
            super(c, 8);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            // The wind and beam ribbons trail behind the blade even after landing; only the
            // crescent stops.
            ribbon(d, Tex.WIND, true, 4, 0.22f, GREEN, 0.6f * a);
            ribbon(d, Tex.BEAM, true, 3, 0.04f, LIGHT, 0.7f * a, false, true);
            // The crescent needs a live heading, so it is dropped once the blade has landed or
            // when its velocity is near zero.
            if (landed || v.lengthSqr() < 1.0e-8) return;
            Vec3 h = head(d);
            Vec3 n = v.normalize();
            // far scales the crescent with range from the camera, capped at 2.
            float far = Math.min(2f, EpicB.range(d, h));
            Vec3 tc = EvolvedFxB.toCam(d, h);
            // across lies perpendicular to both the flight line and the view, so the crescent
            // faces the camera. It falls back to the cross with up.
            Vec3 across = n.cross(tc);
            if (across.lengthSqr() < 1.0e-6) across = n.cross(Draw.UP);
            // Only when both crosses are degenerate is the crescent skipped.
            if (across.lengthSqr() < 1.0e-6) return;
            across = across.normalize();
            // The crescent: a parabola across the flight line, its ends swept back.
            int m = 13;
            Vec3[] pts = new Vec3[m];
            for (int i = 0; i < m; i++) {
                // s runs from -1 to 1 across the flight line. With far 2, the crescent is 2.24
                // blocks wide and its tips trail 0.84 blocks behind the head, while the middle
                // point sits on it.
                float s = (float) i / (m - 1) * 2 - 1; // -1..1 across the line
                pts[i] = h.add(across.scale(s * 0.56 * far))
                        .subtract(n.scale(s * s * 0.42 * far));
            }
            // ca scales every crescent pass, so the whole crescent fades as the camera comes close
            // to the head.
            float ca = a * EvolvedFxB.nearFade(d, h, 0.8f, 2f);
            windRibbon(d, pts, 0.14f * far, 0xC6EACB, SHADE, ca, -time * 0.3f);
            EpicB.core(d, h, 0.07f * far, GREEN, 0.7f * ca);
            // A bright edge along the crescent, strongest in the middle.
            for (int i = 1; i < m; i++) {
                // The hump is zero at the final point, so the bright edge fades out toward the
                // crescent tips.
                float hump = Mth.sin((float) i / (m - 1) * Mth.PI);
                d.add(Tex.BEAM_CORE).line(pts[i - 1], pts[i], 0.04f * far, Tex.FULL, false,
                        Draw.argb(ca * hump, 0xF4FFF6), Draw.argb(ca * hump, 0xF4FFF6));
            }
            Paint.burst(time, 6, 14, 1.4f, seed, (i, f, age) -> {
                // Leaf i takes path point i + 1, clamped to the last point. An empty path gives
                // -1, and those leaves are skipped.
                int idx = Math.min(path.size() - 1, i + 1);
                if (idx < 0) return;
                // Each leaf spreads up to 0.3 blocks sideways and drops 0.4 as its life fraction f
                // grows.
                Vec3 p = path.get(idx).add(signed(i, 1) * 0.3 * f, -0.4 * f, signed(i, 2) * 0.3 * f);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.1f, age, i, 0xFFFFFF,
                        (1 - f) * a * EvolvedFxB.nearFade(d, p, 0.6f, 1.5f));
            });
        }
    }

    /** The wind cutter's hit: a slash line across the target and scattered leaves. */
    static final class WindCutHit extends Effect {
        WindCutHit(Vfx.CueS2C c) {
            super(c);
            // The target flash and the strike fire once, when the hit is created. The strike runs
            // along dir, or straight up without one.
            EpicB.whiteOne(entityId, 2);
            EpicB.strike(pos, 1, WindCutter.LIGHT, dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Draw.UP);
        }

        @Override protected int tail() { return 60; }

        @Override
        protected void render(Draw d) {
            // The hit point is pulled 0.5 clear of the landing surface, then moved to the entity's
            // middle when there is an entity.
            Vec3 hitAt = landing().clear(pos, 0.5f);
            float time = time(d);
            // The slash line fades between ticks 1 and 7.
            float fade = 1 - Draw.ramp(time, 1, 7);
            Vec3 c = middle(entity(), d, hitAt);
            Vec3 n = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(1, 0, 0);
            // across lies perpendicular to the strike and the view. The slash is skipped when that
            // cross is degenerate.
            Vec3 across = n.cross(EvolvedFxB.toCam(d, c));
            if (across.lengthSqr() > 1.0e-6 && fade > 0) {
                across = across.normalize();
                // The slash runs 1.7 blocks across, from 0.28 up on one side to 0.28 down on the
                // other.
                Vec3 a0 = c.subtract(across.scale(0.85)).add(0, 0.28, 0);
                Vec3 a1 = c.add(across.scale(0.85)).add(0, -0.28, 0);
                d.alpha(Tex.BEAM).line(a0, a1, 0.14f, Tex.FULL, false,
                        Draw.argb(0.6f * fade, WindCutter.SHADE), Draw.argb(0.6f * fade, WindCutter.SHADE));
                d.add(Tex.BEAM).line(a0, a1, 0.12f, Tex.FULL, false,
                        Draw.argb(0.6f * fade, WindCutter.GREEN), Draw.argb(0.6f * fade, WindCutter.GREEN));
                d.add(Tex.BEAM_CORE).line(a0, a1, 0.06f, Tex.FULL, false,
                        Draw.argb(fade, 0xFFFFFF), Draw.argb(fade, 0xFFFFFF));
            }
            EpicB.peak(d, c, time, 0.3f, WindCutter.GREEN, EvolvedFxB.nearFade(d, c, 1f, 2.5f));
            // Leaves bursting out of the hit.
            Paint.burst(time, 8, 14, 1, seed, (i, f, age) -> {
                // Each burst leaf flies along its own index direction from 0.2 to 1.3 blocks,
                // dropping 0.5 · f².
                Vec3 o = Draw.dir(seed, i);
                Vec3 p = c.add(o.scale(0.2 + f * 1.1)).add(0, -0.5 * f * f, 0);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.12f, age, i, 0xFFFFFF, 1 - f);
            });
            // Then a few leaves drifting down around the target.
            Paint.burst(time - 4, 6, 56, 4, seed + 5, (i, f, age) -> {
                // The drifting leaves start 4 ticks later, scattered up to ±1.2 blocks, swaying
                // ±0.3 with age, and falling from 0.4 above to 1.0 below the hit.
                Vec3 p = c.add(signed(i, 11) * 1.2 + Mth.sin(age * 0.12f + i) * 0.3,
                        0.4 - 1.4 * f, signed(i, 12) * 1.2);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.11f, age, i, 0xFFFFFF,
                        0.85f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.6f, 1.5f));
            });
        }
    }

    // ---- escape ----------------------------------------------------------------------------

    /** Two wind edges facing the camera that open on arrival (param > 0.5) or close on
     *  departure, with leaves gathering in or flying out. */
    static final class EscapeFold extends Effect {
        private static final int LIGHT = 0xE8FFE8;
        private static final int GREEN = 0xB8F0C8;
        private static final int SHADE = 0x2A5A40;

        EscapeFold(Vfx.CueS2C c) {
            super(c);
            // Only arrival plays the screen flash, and only once, in the constructor.
            if (param > 0.5f)
                Screen.flash(0xE8FFE8).at(pos, 6f).strength(0.2f).time(0, 1, 3).play();
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            boolean arrive = param > 0.5f;
            Vec3 c = pos.add(0, 1.0, 0);
            Vec3 tc = EvolvedFxB.toCam(d, c);
            Vec3[] pl = EvolvedFxB.plane(tc);
            // Arrival opens over 6 ticks; departure closes over 8.
            float k = arrive ? Draw.ramp(time, 0, 6) : Draw.ramp(time, 0, 8);
            float open = arrive ? Draw.easeOut(k) : 1 - Draw.easeIn(k);
            // On arrival the edges fade while they open. On departure they fade in over the first
            // tick and out from tick 6 to 10.
            float a = arrive ? 1 - k : Draw.window(time, 0, 1, 6, 10);
            if (a > 0.004f) {
                for (int s = -1; s <= 1; s += 2) { // the two edges
                    int m = 14;
                    Vec3[] pts = new Vec3[m];
                    for (int i = 0; i < m; i++) {
                        float t = (float) i / (m - 1);
                        // Each edge spans 2.4 blocks along pl[1] and bows along pl[0]. The bow
                        // grows from 0.08 at open 0 to 0.8 at full open, so the two edges never
                        // fully meet.
                        pts[i] = c.add(pl[1].scale((t - 0.5) * 2.4))
                                .add(pl[0].scale(s * Mth.sin(t * Mth.PI) * 0.8 * (0.1 + 0.9 * open)));
                    }
                    windRibbon(d, pts, 0.10f, LIGHT, SHADE, a, time * 0.2f);
                }
                d.add(Tex.GLOW).sprite(c, 1.2f * (0.3f + 0.7f * open), 0,
                        Draw.argb(0.4f * a, GREEN));
            }
            // On departure the leaves start 5 ticks late. Arriving leaves fly out from 0.2 to 1.6
            // blocks; departing ones pull in from 1.4 to 0.1.
            Paint.burst(time - (arrive ? 0 : 5), 12, 14, 1, seed, (i, f, age) -> {
                Vec3 o = Draw.dir(seed, i);
                Vec3 p = c.add(o.scale(arrive ? 0.2 + f * 1.4 : 1.4 - f * 1.3)).add(0, 0.3 * f, 0);
                EpicB.flutter(d, Tex.LEAF, true, p, 0.08f, age, i, GREEN,
                        (1 - f) * EvolvedFxB.nearFade(d, p, 0.6f, 1.5f));
            });
        }
    }

    // ---- tornado ---------------------------------------------------------------------------

    /** The thrown wind ball: three spinning arcs of wind ribbon carried along {@code dir} on a
     *  small hop. */
    static final class TornadoThrow extends Effect {
        TornadoThrow(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * The ball is gone 2 ticks after life, so it vanishes as the funnel takes over.
         */
        @Override protected int tail() { return 2; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // k is the flight fraction. The max with 1 guards against a life of 0, and the clamp
            // keeps k in 0..1.
            float k = Draw.clamp01(time / Math.max(1, life));
            // The ball moves the full dir vector over its life on a hop that peaks 2 blocks up at
            // k 0.5.
            Vec3 c = pos.add(dir.scale(k)).add(0, Mth.sin(k * Mth.PI) * 2.0, 0);
            float a = 1 - Draw.ramp(time, life - 1, life + 1);
            for (int j = 0; j < 3; j++) {
                // The three arcs have radii 0.3, 0.45 and 0.6, each spans 4 radians in the
                // horizontal plane, and each spins 0.9 radians per tick, starting 2 radians from
                // the one before.
                Vec3[] pts = arcPts(c, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                        0.3f + 0.15f * j, time * 0.9f + j * 2.0f, 4f, 12);
                // The arcs tilt: each point is raised linearly from -0.3 at the first to +0.3 at
                // the twelfth.
                for (int i = 0; i < pts.length; i++)
                    pts[i] = pts[i].add(0, (i / 11f - 0.5) * 0.6, 0);
                windRibbon(d, pts, 0.08f, 0xE8FFF0, 0x2A5A40, a * EvolvedFxB.nearFade(d, c, 0.8f, 2f),
                        time * 0.3f);
            }
        }
    }

    /** The tornado itself at the landing point: impact, a spiralling funnel of wind ribbons,
     *  rocks and leaves carried up it, debris, and leaves raining down once it unravels. */
    static final class TornadoBlade extends Effect {
        private static final int LIGHT = 0xE0FFEA;
        private static final int GREEN = 0x7FD8A0;
        private static final int SHADE = 0x24483A;
        private @Nullable Debris chips;
        private Ground.@Nullable Patch ground;

        TornadoBlade(Vfx.CueS2C c) {
            super(c);
        }

        private Vec3 hitAt() {
            // All parts use the landing point pulled 2.4 clear of the struck surface.
            return landing().clear(pos, 2.4f);
        }

        @Override
        protected void update() {
            Vec3 hitAt = hitAt();
            // The strike and shake fire once, at age 1.
            if (age == 1) {
                EpicB.strike(hitAt, 1, LIGHT, Draw.UP);
                Shake.add(hitAt, 1.1f, 14);
            }
            // Hurt runs every tick through life, 2 blocks above the landing point, with a radius
            // of max(2, size) + 0.5.
            if (age <= life)
                EpicB.whiteHurt(level, hitAt.add(0, 2, 0), Math.max(2f, size) + 0.5, 4.0,
                        entityId, 1);
        }

        /**
         * 80 extra ticks let the leaves, scar and debris finish after the funnel breaks up.
         */
        @Override protected int tail() { return 80; }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = hitAt();
            float time = time(d);
            float R = Math.max(2f, size);
            // An ease that overshoots makes the funnel grow slightly past full size before
            // settling.
            float grow = Draw.easeOutBack(Draw.ramp(time, 0, 5));
            float unravel = Draw.easeIn(Draw.ramp(time, life - 6, life + 10));
            float a = Math.min(1, grow) * (1 - unravel);
            // The height is clamped at 9.5 so the overshoot never makes the funnel taller.
            float H = 9.5f * Math.min(1, grow);
            if (ground == null && level != null) ground = Ground.sample(level, hitAt, R * 1.8f, 12);
            // The funnel's foot sits on the sampled ground when there is a patch, otherwise 0.1
            // above the landing point.
            Vec3 foot = ground != null ? ground.on(hitAt.x, hitAt.z, 0.1) : hitAt.add(0, 0.1, 0);
            // The base rises 6 blocks over the unravel, from life - 6 to life + 10.
            Vec3 base = foot.add(0, 6 * unravel, 0); // lifts off the ground as it unravels
            // ---- impact ----
            EpicB.impact(d, hitAt, time, R * 1.6f, LIGHT, 0.8f);
            EpicB.peak(d, hitAt.add(0, 0.8, 0), time, 0.8f, GREEN, 1f);
            EpicB.aftershock(d, ground, seed, hitAt, time, R * 1.7f, LIGHT, 0.7f);
            // The spray is drawn only for floor or air landings, not for walls.
            if (landing().floor() || landing().air())
                landing().spray(d, Tex.STREAK, true, seed + 31, time, 12, 18,
                        R * 1.3f, 0.07f, LIGHT, 0.8f);
            // The gust scar appears from tick 4.
            EpicB.scar(d, ground, Tex.GUST, false, hitAt, R * 1.15f, rand(0, 9) * 6,
                    time, 4, 6, life + 80, 0x3A4A2A, 0.45f);
            // Leaves circling down after the funnel breaks up.
            Paint.burst(time - life + 6, 10, 60, 8, seed + 21, (i, f, age) -> {
                // The falling leaves start at life - 6. Each circles slowly at up to 1.4R from the
                // centre while dropping from 3.6 to 0.1 above the ground.
                float ang = rand(i, 22) * Mth.TWO_PI;
                float rr = R * (0.5f + 0.9f * rand(i, 23));
                Vec3 p = hitAt.add(Mth.cos(ang + age * 0.03f) * rr, 3.5 * (1 - f) + 0.1,
                        Mth.sin(ang + age * 0.03f) * rr);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.12f, age, i, 0xFFFFFF,
                        0.9f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.8f, 2f));
            });
            if (a > 0.004f) {
                // ---- the funnel ----
                d.alpha(Tex.TORNADO).tube(base, Draw.UP, H, 0.4f, R * 0.6f, 32, 6,
                        time * 0.12f, 3f, -time * 0.05f, 2f,
                        Draw.argb(0.5f * a, SHADE), Draw.argb(0.25f * a, SHADE), 2f);
                // Six spiralling wind ribbons widening toward the top.
                for (int k = 0; k < 6; k++) {
                    int m = 20;
                    Vec3[] pts = new Vec3[m];
                    for (int i = 0; i < m; i++) {
                        float s = (float) i / (m - 1);
                        // Each of the six ribbons twists 5 radians from bottom to top, and ribbons
                        // turn at 0.5, 0.6 or 0.7 radians per tick depending on k % 3.
                        float ang = k * Mth.TWO_PI / 6 + s * 5f + time * (0.5f + 0.1f * (k % 3));
                        // The radius grows with the square of height. With R 2 it is 0.6 at the
                        // foot and 2.4 at the top.
                        float r = 0.3f + R * 0.9f * s * s + 0.3f;
                        pts[i] = base.add(Mth.cos(ang) * r, H * s, Mth.sin(ang) * r);
                    }
                    // Even ribbons are wider and light, odd ones narrower and green. Each gets its
                    // own texture offset through + k.
                    windRibbon(d, pts, 0.3f + 0.12f * (k % 2), k % 2 == 0 ? LIGHT : GREEN, SHADE,
                            0.9f * a, -time * 0.4f + k);
                }
                // A core line runs up 85% of the height and fades to transparent at the top.
                d.add(Tex.BEAM_CORE).line(base, base.add(0, H * 0.85, 0), 0.08f, Tex.FULL, false,
                        Draw.argb(0.6f * a, 0xFFFFFF), Draw.argb(0, LIGHT));
                // The tight whirl at the foot.
                for (int k = 0; k < 2; k++)
                    EpicB.helix(d.add(Tex.WIND), base, Draw.UP, 0.25f, 0.7f, 1.6f,
                            1.5f, k * Mth.PI + time * 0.9f, 14, 0.12f,
                            Draw.argb(0.8f * a, k == 0 ? LIGHT : GREEN), time * 0.5f);
                // A short dark tube wraps the foot under the two tight helices.
                d.alpha(Tex.TORNADO).tube(base, Draw.UP, 1.6f, 0.2f, 0.6f, 20, 2,
                        time * 0.15f, 2f, -time * 0.08f, 1f,
                        Draw.argb(0.55f * a, SHADE), Draw.argb(0.4f * a, SHADE), 1.5f);
                // Small rocks lifted around the foot.
                Paint.stream(time, 0.25f, 10, life, (i, f, age) -> {
                    // Rocks spin 0.8 radians per tick around the foot, spiralling out from 0.2 to
                    // 0.7 while rising 1.4 blocks.
                    float ang = rand(i, 61) * Mth.TWO_PI + age * 0.8f;
                    float rr = 0.2f + 0.5f * f;
                    Vec3 p = base.add(Mth.cos(ang) * rr, 0.05 + f * 1.4, Mth.sin(ang) * rr);
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.06f, age * 0.4f,
                            EpicB.BARE_ROCK[i % EpicB.BARE_ROCK.length], 0xFFFFFF,
                            a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.8f, 2f));
                });
                d.add(Tex.GUST).ground(hitAt.add(0, 0.1, 0), R * 1.1f, time * 0.5f,
                        Draw.argb(0.55f * a, GREEN));
                EpicB.dustRing(d, seed + 4, hitAt, time, 0, life, R * 0.8f, R * 1.2f, 12, 0x8A8470, 0.35f * a);
            }
            // Rocks and leaves carried up the funnel, widening with height.
            Paint.stream(time, 0.2f, 24, life, (i, f, age) -> {
                // Carried pieces orbit 0.45 radians per tick and climb the full funnel height over
                // their life.
                float ang = rand(i, 1) * Mth.TWO_PI + age * 0.45f;
                float y = f * H;
                // The orbit widens with relative height. Dividing by max(1, H) avoids a zero
                // height while the funnel starts to grow.
                float rr = 0.4f + R * 0.7f * (y / Math.max(1f, H)) + rand(i, 2) * 0.4f;
                Vec3 p = base.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                float fa = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1f, 2.5f);
                // Every third piece is a rock, picked from the bare-rock frames by index; the rest
                // are leaves.
                if (i % 3 == 0)
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.1f, age * 0.3f,
                            EpicB.BARE_ROCK[i % EpicB.BARE_ROCK.length], 0xFFFFFF, fa);
                else
                    EpicB.flutter(d, Tex.LEAF, false, p, 0.11f, age, i, 0xFFFFFF, fa);
            });
            // The debris is created once, on the first frame where a level is known, and drawn
            // with the effect's own time.
            if (chips == null && level != null)
                chips = new Debris(level, hitAt, seed + 11, 14, 0.2f, 0.55f, 0.14f, 1.3f);
            if (chips != null) chips.draw(d, time, 1f);
        }
    }

    // ---- mana bullet -----------------------------------------------------------------------

    /** The bullet in flight: a layered glowing ball with a trail and two tilted halo rings. */
    static final class ManaBullet extends Flyer {
        private static final int CORE = 0xFFFFFF;
        private static final int BODY = 0xFFE8B0;
        private static final int HAZE = 0x8A5A1A;

        ManaBullet(Vfx.CueS2C c) {
            super(c, 6);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            // The trail keeps drawing after landing; the ball and rings stop.
            ribbon(d, Tex.STREAM, true, 6, 0.22f, BODY, 0.5f * a);
            if (landed) return;
            Vec3 h = head(d);
            float near = EvolvedFxB.nearFade(d, h, 0.9f, 2.2f) * a;
            // The ball size grows with range from the camera up to 1.6 times, and pulses by ±6%.
            float s = 0.44f * Math.min(1.6f, EpicB.range(d, h))
                    * (1f + 0.06f * Mth.sin(time * 2.1f));
            Volume.layered(d, h, s, CORE, BODY, HAZE, near);
            EpicB.core(d, h, s * 0.45f, BODY, near);
            // Two halo rings on slowly turning tilted planes.
            for (int k = 0; k < 2; k++) {
                // Each halo ring's normal circles the vertical, tipped by the 0.5 y component,
                // turning 0.4 radians per tick. The two rings are 1.6 radians apart.
                Vec3 nrm = new Vec3(Mth.cos(time * 0.4f + k * 1.6f), 0.5, Mth.sin(time * 0.4f + k * 1.6f))
                        .normalize();
                d.add(Tex.RING_SOFT).disc(h, nrm, s * 1.6f, 0, Tex.FULL, Draw.argb(0.35f * near, BODY));
            }
        }
    }

    /** The charge at the fist: the ball forming while sparks are drawn into it. */
    static final class BulletCharge extends Effect {
        BulletCharge(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * A single extra tick, so the charge ends just as the bullet takes over.
         */
        @Override protected int tail() { return 1; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // The ball forms with an overshoot over its first 2 ticks.
            float form = Draw.easeOutBack(Draw.ramp(time, 0, 2));
            // out drops the charge over the tick after life.
            float out = 1 - Draw.ramp(time, life, life + 1);
            boolean inside = viewedFromInside(d, e);
            Vec3 fist = EvolvedFxB.fistAt(e, d.partialTick, inside);
            // From inside the caster the ball is smaller, 0.13 instead of 0.2, and pulses by ±8%.
            float r = (inside ? 0.13f : 0.2f) * form * (1 + 0.08f * Mth.sin(time * 2.4f));
            float a = out * (inside ? 0.8f : 1f);
            Volume.layered(d, fist, r, 0xFFF0C0, 0xFFC85A, 0x8A5A1A, a);
            d.add(Tex.RING_SOFT).sprite(fist, r * 1.6f, time * 0.2f, Draw.argb(0.6f * a, 0xFFC85A));
            // The gather is half as strong and smaller from inside the caster.
            EpicB.gather(d, seed + 2, fist, e.position(), time, 0, life,
                    inside ? 1.2f : 1.6f, 0xFFC85A, a * (inside ? 0.5f : 1f));
            Paint.burst(time, 8, life, 1, seed, (i, f, age) -> {
                // Each spark starts 0.8 from the fist along its own index direction and is pulled
                // in with an ease-in, speeding up as it arrives.
                Vec3 from = fist.add(Draw.dir(seed, i).scale(0.8));
                Vec3 p = from.lerp(fist, Draw.easeIn(f));
                d.add(Tex.SPARK).sprite(p, 0.05f, 0,
                        Draw.argb(Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 0.5f, 1.2f), ManaBullet.BODY));
            });
        }
    }

    /** The bullet's hit: flash, a short shockwave disc, streaks out and rising sparks. */
    static final class BulletHit extends Effect {
        BulletHit(Vfx.CueS2C c) {
            super(c);
            // The flash and strike fire once, on creation, along dir or straight up.
            EpicB.whiteOne(entityId, 2);
            EpicB.strike(pos, 1, ManaBullet.BODY, dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Draw.UP);
        }

        @Override protected int tail() { return 60; }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.5f);
            float time = time(d);
            // k runs the shockwave disc over 8 ticks, and the disc is drawn only while k is below
            // 1.
            float k = Draw.ramp(time, 0, 8);
            float near = EvolvedFxB.nearFade(d, hitAt, 0.9f, 2f);
            Paint.flash(d, hitAt, 1.15f, 0xFFF4D8, (1 - Draw.ramp(time, 0, 4)) * near);
            EpicB.peak(d, hitAt, time, 0.45f, ManaBullet.BODY, near);
            // The shockwave faces along the hit direction, or toward the camera without one.
            Vec3 n = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : EvolvedFxB.toCam(d, hitAt);
            if (k < 1f)
                d.add(Tex.SHOCKWAVE).disc(hitAt, n, 0.4f + 2f * Draw.easeOut(k), 0, Tex.FULL,
                        Draw.argb(0.7f * (1 - k) * near, ManaBullet.BODY));
            // The spark stream starts 3 ticks in. Sparks rise 1.4 blocks from 0.3 below the hit,
            // scattered ±0.8.
            Paint.stream(time - 3, 1.5f, 30, 36, (i, f, age) -> {
                Vec3 p = hitAt.add(signed(i, 41) * 0.8, -0.3 + f * 1.4, signed(i, 42) * 0.8);
                d.add(Tex.SPARK).sprite(p, 0.05f, 0,
                        Draw.argb(0.8f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.6f, 1.6f), ManaBullet.BODY));
            });
            Paint.burst(time, 10, 8, 0.5f, seed, (i, f, age) -> {
                Vec3 o = Draw.dir(seed, i);
                // Each streak points along its own flight direction and travels from 0.2 to 1.3
                // blocks out.
                Paint.along(d, Tex.STREAK, true, hitAt.add(o.scale(0.2 + f * 1.1)), o, 0.2f, 0.04f,
                        ManaBullet.BODY, 1 - f);
            });
        }
    }

    // ---- leopard palm ----------------------------------------------------------------------

    /**
     * A beast's head at the struck point: jaws with fangs snapping shut and eyes above them,
     * then a cone of flame breathed along the strike. Against a wall the flame is cut short
     * at the wall and leaves a burst, sparks and a scorch mark on it.
     */
    static final class LeopardPalm extends Effect {
        private static final int DARK = 0x4A1204;
        private static final int BODY = 0xE05A1A;
        private static final int BRIGHT = 0xFFA040;
        private static final int HOT = 0xFFF0C8;

        /**
         * Sampled once, around the burn point, the first frame a level is known.
         */
        private Ground.@Nullable Patch ground;

        LeopardPalm(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * The struck point is pulled 0.9 clear of the landing surface.
         */
        private Vec3 hitAt() {
            return landing().clear(pos, 0.9f);
        }

        /**
         * A landing that is neither air nor floor counts as a face, and that choice shapes the
         * flame and the marks.
         */
        private boolean intoFace() {
            Ending e = landing();
            return !e.air() && !e.floor();
        }

        @Override
        protected void update() {
            Vec3 hitAt = hitAt();
            // The strike and shake fire once, at age 1.
            if (age == 1) {
                EpicB.strike(hitAt, 1, BRIGHT, dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Draw.UP);
                Shake.add(hitAt, 0.7f, 8);
            }
            // Hurt runs for the first few ticks only, with a fixed 1.8 radius.
            if (age <= 4) EpicB.whiteHurt(level, hitAt, 1.8, 1.8, entityId, 2);
        }

        /**
         * 80 extra ticks cover the scorch decal's window, which ends at life + 80.
         */
        @Override protected int tail() { return 80; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 n = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1);
            // side is the flattened right of the strike direction. The fangs and lip lines spread
            // along it.
            Vec3 side = EvolvedFxB.rightOf(EvolvedFxB.flat(n));
            Vec3 c = hitAt();
            boolean wall = intoFace();
            // snap reaches 1 by tick 3, and the head fades between ticks 4 and 7.
            float snap = Draw.easeIn(Draw.ramp(time, 0, 3)); // the jaws closing
            float fade = 1 - Draw.ramp(time, 4, 7);
            float near = EvolvedFxB.nearFade(d, c, 1.2f, 2.8f);
            // The burn left on the ground ahead of the strike.
            Vec3 burnt = c.add(EvolvedFxB.flat(n).scale(wall ? 0 : 1.6)).add(0, -1, 0);
            // The burn sits 1.6 ahead and 1 below the struck point, or directly below when against
            // a face. The patch is sampled there once.
            if (ground == null && level != null) ground = Ground.sample(level, burnt, 2.5f, 8);
            Vec3 gb = ground != null ? ground.on(burnt.x, burnt.z, 0) : burnt;
            // The burn starts 3 ticks in.
            EpicB.linger(d, ground, seed + 3, gb, time - 3, 76, 1.3f, 0x1A0A04, 0xFF7A2A, BRIGHT,
                    0x2A1A14, 0.9f);
            EpicB.peak(d, c, time - 2, 0.55f, BRIGHT, near);
            // The head is drawn only while it is still fading out and not almost fully faded by
            // nearness to the camera.
            if (fade > 0 && near > 0.004f) {
                // ---- the head, oriented to the camera ----
                Vec3 tcj = EvolvedFxB.toCam(d, c);
                // jx is horizontal and perpendicular to the view; jy completes the frame. The flip
                // keeps jy pointing upward, so the jaws never appear upside down.
                Vec3 jx = tcj.cross(Draw.UP);
                jx = jx.lengthSqr() < 1.0e-6 ? side : jx.normalize();
                Vec3 jy = jx.cross(tcj).normalize();
                if (jy.y < 0) jy = jy.reverse();
                Vec3 mouth = c.add(tcj.scale(0.3)); // pushed toward the camera
                // The jaw gap shrinks from 0.33 to 0.08 as snap completes.
                float gp = 0.08f + 0.25f * (1 - snap);
                // A dark disc facing the camera fills the mouth behind the jaws.
                d.dark(Tex.GLOW).disc(mouth, tcj, 0.45f, 0, Tex.FULL,
                        Draw.argb(0.85f * fade * near, 0x140402));
                // Upper and lower jaw arcs, closing together as the snap completes.
                for (int s2 = -1; s2 <= 1; s2 += 2) {
                    Vec3 lc = mouth.add(jy.scale(s2 * gp));
                    // The upper jaw spans 0.25 to π - 0.25 radians and the lower π + 0.25 to 2π -
                    // 0.25. Each leaves a small gap at the corners of the mouth.
                    float a0 = s2 > 0 ? 0.25f : Mth.PI + 0.25f;
                    float a1 = s2 > 0 ? Mth.PI - 0.25f : Mth.TWO_PI - 0.25f;
                    d.alpha(Tex.BEAM).arc(lc, jx, jy, 0.25f, 0.6f, 0, a0, a1, 20, 0.46f, 0.54f,
                            Draw.argb(0.85f * fade * near, BODY), Draw.argb(0.85f * fade * near, BODY));
                    d.add(Tex.BLADE_ARC).arc(lc, jx, jy, 0.28f, 0.62f, 0, a0, a1, 20, 0, 1,
                            Draw.argb(0.9f * fade * near, 0xFF762C), Draw.argb(0.9f * fade * near, 0xFF762C));
                }
                // gape sets how far apart the fang rows sit, from 0.9 down to 0.1.
                float gape = 0.9f * (1 - snap) + 0.1f;
                // Fangs along both lips, and a flame line along each lip.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 jaw = c.add(0, s * gape * 0.85, 0);
                    for (int k = 0; k < 5; k++) {
                        // t takes the values -1, -0.5, 0, 0.5 and 1 across the five fangs.
                        float t = (k - 2) / 2f;
                        // The fang roots curve: the middle one sits 0.7 ahead and the outer ones
                        // 0.28 ahead, spread ±1 block sideways.
                        Vec3 root = jaw.add(side.scale(t * 1.0)).add(n.scale(0.7 - 0.42 * t * t))
                                .add(0, s * 0.14, 0);
                        // Upper fangs point down and lower ones point up. The middle fang is 0.63
                        // long, the outer ones 0.49, and each tip leans 0.2 forward.
                        Vec3 tip = root.add(0, -s * (0.63 - 0.14 * Math.abs(t)), 0).add(n.scale(0.2));
                        EpicA.fang(d.alpha(Tex.BEAM), root, tip, 0.15f,
                                Draw.argb(0.85f * fade * near, DARK),
                                Draw.argb(0.7f * fade * near, DARK));
                        EpicA.fang(d.add(Tex.BEAM), root, tip, 0.10f,
                                Draw.argb(0.8f * fade * near, 0xFF762C),
                                Draw.argb(fade * near, 0xFFD080));
                    }
                    // Each lip's flame line spans 2.5 blocks sideways and sits 0.28 behind the
                    // jaw.
                    Vec3 a0 = jaw.add(side.scale(-1.25)).add(n.scale(-0.28));
                    Vec3 a1 = jaw.add(side.scale(1.25)).add(n.scale(-0.28));
                    d.alpha(Tex.FLAME_STREAK).line(a0, a1, 0.42f, Tex.FULL, true,
                            Draw.argb(0.7f * fade * near, BODY), Draw.argb(0.7f * fade * near, BODY));
                    d.add(Tex.FLAME_STREAK).line(a0, a1, 0.3f, Tex.FULL, true,
                            Draw.argb(0.6f * fade * near, BRIGHT), Draw.argb(0.6f * fade * near, BRIGHT));
                }
                // The eyes above the upper jaw.
                EpicB.eyePair(d, c.add(0, gape * 0.85 + 0.5, 0).subtract(n.scale(0.14)), 0.42f,
                        1f, HOT, 0.9f * fade * near);
            }
            // ---- the breath: a cone of flame with a white-hot core ----
            float gout = Draw.window(time, 2, 3, 6, 11);
            // The breath comes through a window from tick 2 to 11.
            if (gout > 0) {
                // Against a face, reach is how far the face lies ahead along the strike, at least
                // 0.3. For a face 2 blocks ahead, the flame and the core both stop at 2 instead of
                // 4.2 and 2.4.
                float reach = wall ? Math.max(0.3f, (float) landing().point().subtract(c).dot(n)) : 1f;
                float far = wall ? Math.min(4.2f, reach) : 4.2f;
                float core = wall ? Math.min(2.4f, reach) : 2.4f;
                // The outer flame grows over ticks 2 to 6, and the core over ticks 2 to 5.
                Volume.cone(d.add(Tex.FLAME_STREAK), c, n,
                        far * Draw.easeOut(Draw.ramp(time, 2, 6)), 1.5f, 16, time * 0.1f, 2,
                        Draw.argb(0.9f * gout, BRIGHT), Draw.argb(0f, BODY));
                Volume.cone(d.add(Tex.BEAM_CORE), c, n,
                        core * Draw.easeOut(Draw.ramp(time, 2, 5)), 0.5f, 12, 0, 1,
                        Draw.argb(0.8f * gout, HOT), Draw.argb(0f, BRIGHT));
                Paint.flash(d, c, 1.5f, HOT, 0.85f * (1 - Draw.ramp(time, 2, 6)) * near);
                // The fire burst on the face grows over ticks 2 to 5 and plays its animation from
                // tick 2.
                if (wall) landing().burst(d, Tex.FIRE, true,
                        1.4f * Draw.easeOut(Draw.ramp(time, 2, 5)), rand(0, 7) * 6,
                        Tex.FIRE.frame(Paint.frame(Tex.FIRE, time - 2, 24, false)),
                        BRIGHT, 0.8f * gout);
            }
            // The mark it leaves on a struck wall.
            if (wall) {
                // Against a face, the sparks and scorch decal are drawn on the landing surface.
                // The decal lasts until life + 80.
                Ending e = landing();
                e.spray(d, Tex.SPARK, true, seed + 9, time - 2, 12, 16, 1.8f, 0.07f, BRIGHT, 0.9f);
                e.decal(d.alpha(Tex.SCORCH), 1.1f, rand(0, 8) * 6,
                        Draw.argb(0.7f * Draw.window(time, 2, 5, life + 50, life + 80), 0x1A0A04));
            }
            Paint.burst(time - 2, 18, 14, 1, seed, (i, f, age) -> {
                // Sparks mostly follow the strike, with 0.6 of a random direction mixed in, and
                // fly out 3 blocks while rising 0.3.
                Vec3 o = n.add(Draw.dir(seed, i).scale(0.6)).normalize();
                Vec3 p = c.add(o.scale(0.4 + f * 3)).add(0, 0.3 * f, 0);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0,
                        Draw.argb((1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2f),
                                i % 2 == 0 ? BRIGHT : HOT));
            });
        }
    }

    // ---- snake eye -------------------------------------------------------------------------

    /**
     * Param below 0.5: glowing eyes on the caster and a slit-pupil eye in front of them with a
     * sweeping cone of light, plus screen effects. Param above 0.5: a coil winding up the
     * affected entity.
     */
    static final class SnakeEye extends Effect {
        private static final int GREEN = 0x7AE05A;
        private static final int PALE = 0xD8FFC0;
        private static final int DARK = 0x0A1A06;

        SnakeEye(Vfx.CueS2C c) {
            super(c);
            // Screen cues play only for the eye, when param is below 0.5. A param of exactly 0.5
            // gets none here and still draws the eye in render.
            if (param < 0.5f) {
                Screen.vignette(0x0A2A06).at(pos, 6f).strength(0.35f).time(2, 8, 10).play();
                Screen.desaturate(0.35f).at(pos, 20f).time(2, 8, 10).play();
                Screen.burst(0xC8FFA0).at(pos, 20f).strength(0.35f)
                        .after(2).time(0, 1, 3).play();
            }
        }

        @Override
        protected void render(Draw d) {
            // A param above 0.5 draws only the coil.
            if (param > 0.5f) { coil(d); return; }
            float time = time(d);
            Entity e = entity();
            Vec3 n = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1);
            boolean inside = viewedFromInside(d, e);
            // The eye opens over 3 ticks and fades over the last 8 of life.
            float a = Draw.window(time, 0, 3, life - 8, life);
            if (e != null && !inside)
                EpicB.eyePair(d, e.getEyePosition(d.partialTick)
                        .add(e.getViewVector(d.partialTick).scale(0.28)), 0.08f,
                        1f, GREEN, a);
            // The eye, placed farther out when seen from inside the caster.
            Vec3 at = pos.add(n.scale(inside ? 3 : 0.3));
            // The eye opens with an overshoot over 5 ticks.
            float open = Draw.easeOutBack(Draw.ramp(time, 0, 5));
            // From inside the caster the eye sits 3 blocks out instead of 0.3, and is smaller.
            float s = (inside ? 0.3f : 0.42f) * open;
            if (!inside) EpicB.core(d, at, 0.06f * open, GREEN, 0.8f * a);
            // From inside, the eye is also halved and fades near the camera; from outside it uses
            // the window alpha alone.
            float near = (inside ? EvolvedFxB.nearFade(d, at, 1f, 2.5f) * 0.5f : 1f) * a;
            // The discs face back toward the caster. Three layers: a dark backing, the green eye
            // and a sharp rim.
            d.alpha(Tex.EYE).disc(at, n.reverse(), s * 1.06f, 0, Tex.FULL,
                    Draw.argb(0.6f * near, DARK));
            d.add(Tex.EYE).disc(at, n.reverse(), s, 0, Tex.FULL,
                    Draw.argb(0.9f * near, GREEN));
            d.add(Tex.RING_SHARP).disc(at, n.reverse(), s * 1.05f, 0, Tex.FULL,
                    Draw.argb(0.9f * near, 0xA9D675));
            // pl comes from the look direction; pl[1] orients the pupil.
            Vec3[] pl = EvolvedFxB.plane(n);
            // The slit pupil, kept pointing upward.
            Vec3 up = pl[1].y < 0 ? pl[1].reverse() : pl[1];
            // The pupil runs 0.7s above and below the eye's centre, with a width of 12% of s.
            d.dark(Tex.BEAM).line(at.add(up.scale(s * 0.7)), at.subtract(up.scale(s * 0.7)),
                    0.12f * s, Tex.FULL, false, Draw.argb(0.9f * near, DARK),
                    Draw.argb(0.9f * near, DARK));
            // The sweeping cone of the gaze.
            float sweep = Draw.ramp(time, 2, 12);
            // The cone exists only while the sweep runs, from tick 2 to 12. Its length eases out
            // to max(4, size), with a radius of 27% of that.
            if (sweep > 0f && sweep < 1f)
                Volume.cone(d.add(Tex.RAYS), at, n, Math.max(4f, size) * Draw.easeOut(sweep),
                        Math.max(4f, size) * 0.27f, 24, 0, 2,
                        Draw.argb(0.10f * a, PALE), Draw.argb(0f, GREEN));
        }

        private void coil(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // The coil fades in over 3 ticks and out over the last 6 of life.
            float a = Draw.window(time, 0, 3, life - 6, life);
            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight();
            // The helix radius comes from the entity's width, and it runs up the full body height.
            EpicB.helix(d.add(Tex.STREAM), at, Draw.UP, e.getBbWidth() * 0.8f + 0.2f,
                    e.getBbWidth() * 0.6f + 0.15f, h, 2f, time * 0.15f, 18, 0.05f,
                    Draw.argb(0.6f * a * EvolvedFxB.nearFade(d, at.add(0, h * 0.5, 0), 1f, 2.5f),
                            GREEN), time * 0.2f);
        }
    }

    // ---- mana jamming ----------------------------------------------------------------------

    /**
     * Param below 0.5: flickering rings spreading over the ground with feathers scattered on
     * their fronts. Param above 0.5: crawling bolts on the affected entity.
     */
    static final class ManaJamming extends Effect {
        private static final int VIOLET = 0xB8A8E0;
        private static final int SILVER = 0xE8E8F4;
        private static final int DARK = 0x2A2240;

        ManaJamming(Vfx.CueS2C c) {
            super(c);
            // Screen cues and shake play only for the spreading rings, when param is below 0.5.
            if (param < 0.5f) {
                Screen.chroma(0.4f).at(pos, 16f).time(0, 2, 6).play();
                Screen.burst(0xE8E8F4).at(pos, 20f).strength(0.35f)
                        .time(0, 1, 3).play();
                Shake.add(pos, 0.6f, 8);
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // A param above 0.5 draws only the bolts on the entity.
            if (param > 0.5f) {
                Entity e = entity();
                if (e == null)
                    return;
                // Bolt endpoints are centred on the entity's middle.
                Vec3 c = middle(e, d, pos);
                float a = Draw.window(time, 0, 1, life - 6, life);
                // Bolts flicker on and off rather than staying lit.
                if ((int) (time * 3) % 2 == 0)
                    Bolt.crawl(d, seed + (int) time, (int) time,
                            c.add(signed((int) time, 1) * 0.4, 0.4, signed((int) time, 2) * 0.4),
                            c.add(signed((int) time, 3) * 0.4, -0.4, signed((int) time, 4) * 0.4),
                            1f, 0.025f, VIOLET, 0.8f * a, false);
                // The bolt branch ends here and never draws the ground rings.
                return;
            }
            // The rings spread at least 4 blocks, or further for larger sizes.
            float R = Math.max(4f, size);
            // c is 1 block above the cue. The rings are drawn 0.95 and 0.94 below it, just above
            // the cue position.
            Vec3 c = pos.add(0, 1, 0);
            // Three spreading fronts, released three ticks apart.
            for (int k = 0; k < 3; k++) {
                // Each front runs for 14 ticks, starting 0, 3 and 6 ticks in.
                float w = Draw.ramp(time, k * 3, k * 3 + 14);
                if (w <= 0f || w >= 1f)
                    continue;
                // The radius eases out to 0.5 + 1.3R. With R 4 that is 5.7 blocks.
                float r = 0.5f + R * 1.3f * Draw.easeOut(w);
                // Roughly one in three quarter-ticks dims a front to 40%, which gives the flicker.
                float flick = (int) (time * 4 + k) % 3 == 0 ? 0.4f : 1f;
                float a = (1 - w) * flick;
                d.alpha(Tex.RING_SOFT).ground(c.add(0, -0.95, 0), r * 1.03f, 0, Draw.argb(0.4f * a, DARK));
                d.add(Tex.RING_SHARP).ground(c.add(0, -0.94, 0), r, time * 0.3f + k,
                        Draw.argb(0.8f * a, k == 1 ? SILVER : VIOLET));
                for (int j = 0; j < 10; j++) {
                    float ang = j * Mth.TWO_PI / 10 + k + rand(j + k * 10, 5) * 0.3f;
                    // About 30% of feathers are skipped. Adding the integer time reseeds the
                    // choice each tick, so different feathers drop out each time.
                    if (rand(j + k * 10 + (int) time, 6) < 0.3f)
                        continue; // some feathers drop out each tick
                    // Feathers sit on the front's circle, scattered up to ±0.6 blocks in height.
                    Vec3 p = c.add(Mth.cos(ang) * r, signed(j, 7) * 0.6, Mth.sin(ang) * r);
                    d.add(Tex.FEATHER).sprite(p, 0.25f, ang + time * 0.5f,
                            Draw.argb(0.7f * a * EvolvedFxB.nearFade(d, p, 1f, 2.5f),
                                    j % 2 == 0 ? VIOLET : SILVER));
                }
            }
            Entity e = entity();
            // The flash is drawn only from outside the entity.
            if (e != null && !viewedFromInside(d, e))
                Paint.flash(d, c, 0.9f, VIOLET, 0.5f * (1 - Draw.ramp(time, 0, 5)));
        }
    }

    // ---- celestial eye ---------------------------------------------------------------------

    /**
     * Gold eyes on the entity for others to see; for the local player a gold vignette while
     * active, and a zoom while crouching.
     */
    static final class CelestialEye extends Follow {
        private static final int GOLD = 0xFFE8A0;
        /**
         * halo and zoom hold the running screen pulses so later ticks can extend or release them.
         */
        private Screen.@Nullable Pulse halo;
        private Screen.@Nullable Pulse zoom;

        CelestialEye(Vfx.CueS2C c) {
            super(c, 2);
        }

        @Override protected boolean fadesOnEnd() { return true; }

        @Override
        protected void update() {
            // The superclass update runs first, before the local checks read ended.
            super.update();
            Entity e = entity();
            // The screen pulses apply only when the entity is the local player.
            boolean mine = e != null && e == Minecraft.getInstance().player;
            if (mine && !ended) {
                // The vignette is started once and then extended each tick while active.
                if (halo == null) halo = Screen.vignette(GOLD).strength(0.15f).time(4, 4, 6).play();
                halo.keep(4);
                if (e.isCrouching()) {
                    // The zoom starts when crouching begins and is released and cleared as soon as
                    // crouching stops.
                    if (zoom == null) zoom = Screen.fov(-22f).time(3, 4, 4).play();
                    zoom.keep(4);
                } else if (zoom != null) { zoom.release(); zoom = null; }
                // While active, update returns here, so the release block below is only reached
                // once the effect has ended or the entity isn't the local player.
                return;
            }
            // Both pulses are released before their fields are cleared.
            if (halo != null) halo.release();
            if (zoom != null) zoom.release();
            zoom = null;
            halo = null;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null || viewedFromInside(d, e))
                return;
            // The eye glow varies by ±0.2 around 0.8 of the alive fade.
            float a = alive(d) * (0.8f + 0.2f * Mth.sin(time(d) * 0.3f));
            EpicB.eyePair(d, e.getEyePosition(d.partialTick).add(e.getViewVector(d.partialTick).scale(0.26)),
                    0.08f, 1f, GOLD, a);
        }
    }

    // ---- air shut --------------------------------------------------------------------------

    /** A glassy shell of air sealed around the target's head, with four wind cords spiralling
     *  out from it. */
    static final class AirShut extends Effect {
        private static final int GLASS = 0xC8F0FF;
        private static final int LIGHT = 0xF0FAFF;
        private static final int SHADE = 0x3A5A6A;

        AirShut(Vfx.CueS2C c) {
            super(c);
            // The screen cues and the target flash fire once, on creation.
            Screen.fov(-2.5f).at(pos, 12f).time(0, 0, 4).play();
            Screen.burst(0xF0FAFF).at(pos, 16f).strength(0.3f).time(0, 1, 2).play();
            EpicB.whiteOne(entityId, 1);
        }

        /**
         * A short tail of 8 ticks covers the window's fade to life + 4.
         */
        @Override protected int tail() { return 8; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // Without an entity the shell centres on the cue position.
            Vec3 head = e == null ? pos : e.getEyePosition(d.partialTick);
            // The radius is at least 0.45, or 0.5 without an entity, and pops open with an
            // overshoot over 4 ticks.
            float r = (e == null ? 0.5f : Math.max(0.45f, e.getBbWidth() * 0.75f))
                    * Draw.easeOutBack(Draw.ramp(time, 0, 4));
            float a = Draw.window(time, 0, 2, life - 4, life + 4);
            // Everything is skipped once the window alpha is near zero.
            if (a <= 0.004f) return;
            // The shell is skipped when the camera is inside it.
            if (d.cam.distanceTo(head) > r * 1.2) {
                // The shell and its highlight are drawn only when the camera is more than 1.2
                // radii from the head.
                EpicB.shell(d.add(Tex.BEAM), head, r, false,
                        Draw.argb(0.35f * a, GLASS), 1f);
                // The highlight sits on the shell's camera-facing side, shifted up and left by
                // 0.4r.
                d.add(Tex.FLARE).sprite(head.add(EvolvedFxB.toCam(d, head).scale(r))
                                .add(-r * 0.4, r * 0.4, 0), 0.12f, time * 0.1f,
                        Draw.argb(0.8f * a, LIGHT));
            }
            // Four cords of wind spiralling out from around the head.
            for (int k = 0; k < 4; k++) {
                // The four cords sit a quarter turn apart and turn 0.25 radians per tick.
                float ang = k * Mth.HALF_PI + time * 0.25f;
                int m = 10;
                Vec3[] pts = new Vec3[m];
                for (int i = 0; i < m; i++) {
                    float s = (float) i / (m - 1);
                    // Each cord starts just outside the shell and reaches 1.4 blocks further,
                    // twisting 1.6 radians and rising from 0.15 below to 0.35 above the head.
                    float rr = r * 1.2f + s * 1.4f;
                    float aa = ang + s * 1.6f;
                    pts[i] = head.add(Mth.cos(aa) * rr, (s - 0.3) * 0.5, Mth.sin(aa) * rr);
                }
                windRibbon(d, pts, 0.08f, LIGHT, SHADE, 0.6f * a, -time * 0.4f + k);
            }
        }
    }

    // ---- charm -----------------------------------------------------------------------------

    /** Glowing eyes on the caster and a curved thread running from the target's eyes to them. */
    static final class CharmThread extends Effect {
        private static final int CRIMSON = 0xE0305A;
        private static final int DEEP = 0x5A0018;

        CharmThread(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected int tail() { return 6; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            Entity v = target();
            // Nothing is drawn without the caster; the thread additionally needs the target.
            if (e == null) return;
            float time = time(d);
            Vec3 eyes = e.getEyePosition(d.partialTick);
            float hold = Draw.window(time, 0, 2, life - 4, life + 4);
            // The eye pair sits in front of the caster by half its width, at least 0.2, and grows
            // with the caster's width.
            EpicB.eyePair(d, eyes.add(e.getViewVector(d.partialTick).scale(Math.max(0.2, e.getBbWidth() * 0.5))),
                    0.07f + e.getBbWidth() * 0.05f, 1f, 0xFF2040, 0.9f * hold);
            d.add(Tex.GLOW).sprite(eyes, 0.5f + e.getBbWidth() * 0.3f, 0,
                    Draw.argb(0.3f * hold * EvolvedFxB.nearFade(d, eyes, 1f, 2.5f), CRIMSON));
            // thread adds a brief boost over the first ticks on top of the held alpha. ta clamps
            // the sum to 1 below.
            float thread = Draw.window(time, 0, 2, 8, 16) * 0.4f + 0.6f * hold;
            if (v == null || thread <= 0.004f) return;
            Vec3 from = v.getEyePosition(d.partialTick);
            // Seen from inside the target, start the thread a little ahead of the view.
            if (viewedFromInside(d, v))
                from = from.add(v.getViewVector(d.partialTick).scale(0.8)).add(0, -0.2, 0);
            // The control point sits midway between the two sets of eyes, lifted 0.25 and bobbing
            // ±0.1.
            Vec3 bend = from.lerp(eyes, 0.5).add(0, 0.25 + 0.1 * Mth.sin(time * 0.2f), 0);
            float ta = Math.min(1f, thread);
            Vec3 prev = from;
            // The thread is built from 16 straight segments along the curve, each with a dark
            // underlay and a crimson line on top.
            for (int i = 1; i <= 16; i++) {
                Vec3 q = Paint.curve(from, bend, eyes, i / 16f);
                float fa = ta * EvolvedFxB.nearFade(d, q, 0.6f, 1.5f);
                d.alpha(Tex.BEAM).line(prev, q, 0.045f, Tex.FULL, false,
                        Draw.argb(0.7f * fa, DEEP), Draw.argb(0.7f * fa, DEEP));
                d.add(Tex.BEAM).line(prev, q, 0.035f, Tex.FULL, false,
                        Draw.argb(fa, 0xC92B49), Draw.argb(fa, 0xC92B49));
                // Each segment starts where the last one ended, so the pieces join without gaps.
                prev = q;
            }
        }
    }

    // ---- paralyze --------------------------------------------------------------------------

    /** Glowing cracks over the body facing the camera, crawling bolts and a brief flash. */
    static final class Paralyze extends Effect {
        private static final int RED = 0xC0203C;
        private static final int HOT = 0xFF8090;
        private static final int DARK = 0x2A0408;

        Paralyze(Vfx.CueS2C c) {
            super(c);
            // The flash, screen cues and downward kick fire once, on creation.
            EpicB.whiteOne(entityId, 2);
            Screen.burst(0xFF4060).at(pos, 20f).strength(0.4f).time(0, 1, 3).play();
            Screen.flash(0xFF4060).at(pos, 12f).strength(0.2f).time(0, 0, 3).play();
            Shake.kick(pos, Draw.UP.reverse(), 1.2f, 5);
        }

        @Override protected int tail() { return 6; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight();
            float w = e.getBbWidth();
            // The effect fades in over 2 ticks and out over the last 8 of life.
            float a = Draw.window(time, 0, 2, life - 8, life);
            float near = EvolvedFxB.nearFade(d, at.add(0, h * 0.5, 0), 1f, 2.5f);
            // tc is the direction from the body's middle toward the camera. Cracks and bolts are
            // pushed along it.
            Vec3 tc = EvolvedFxB.toCam(d, at.add(0, h * 0.5, 0));
            float spread = Draw.easeOut(Draw.ramp(time, 0, 5));
            for (int k = 0; k < 4; k++) {
                // The four cracks sit at 20%, 40%, 60% and 80% of the height, pushed 0.55 of the
                // width plus 0.05 toward the camera so they lie in front of the body.
                Vec3 p = at.add(0, h * (0.2 + 0.2 * k), 0).add(tc.scale(w * 0.55 + 0.05));
                // Each crack's rotation is fixed per index, and its size grows over 5 ticks.
                d.alpha(Tex.CRACK).sprite(p, (0.25f + 0.2f * w) * spread, rand(k, 1) * 6,
                        Draw.argb(0.7f * a * near, DARK));
                d.add(Tex.CRACK_GLOW).sprite(p, (0.25f + 0.2f * w) * spread, rand(k, 1) * 6,
                        Draw.argb(0.9f * a * near, RED));
            }
            // A bolt crawling up the body every other half-tick.
            if ((int) (time * 2) % 2 == 0) {
                // Bolt endpoints are reseeded on each whole tick. They run from 20% to 85% of the
                // height, each shifted up to half the width sideways.
                Vec3 a0 = at.add(signed((int) time, 2) * w * 0.5, h * 0.2, 0);
                Vec3 a1 = at.add(signed((int) time, 3) * w * 0.5, h * 0.85, 0);
                Bolt.crawl(d, seed + (int) time, (int) time,
                        a0.add(tc.scale(w * 0.5)), a1.add(tc.scale(w * 0.5)), 1f, 0.02f,
                        HOT, 0.8f * a * near, false);
            }
            // The flash scales with the body width and fades over 4 ticks.
            Paint.flash(d, at.add(0, h * 0.5, 0), 0.6f + 0.4f * w, RED,
                    0.7f * (1 - Draw.ramp(time, 0, 4)) * near);
        }
    }

    // ---- blood raise -----------------------------------------------------------------------

    /** A strand of blood drawn from the target's wrist to a pool at the cue position, then
     *  veins climbing the raised entity and its eyes lighting up. */
    static final class BloodRaise extends Effect {
        private static final int BLOOD = 0x8A0A1A;
        private static final int LIGHT = 0xE01A3A;
        private static final int DARK = 0x2A0008;

        BloodRaise(Vfx.CueS2C c) {
            super(c);
            // The vignette plays once, on creation.
            Screen.vignette(0x2A0005).at(pos, 12f).strength(0.2f).time(2, 10, 10).play();
        }

        @Override protected int tail() { return 10; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity kin = entity();
            Entity v = target();
            // The blood strand flows over roughly the first 8 ticks.
            float flow = Draw.window(time, 0, 1, 5, 8);
            if (v != null && flow > 0) {
                // The strand starts at the target's fist position, computed for inside or outside
                // view.
                Vec3 wrist = EvolvedFxB.fistAt(v, d.partialTick, viewedFromInside(d, v));
                Vec3 to = pos.add(0, 0.2, 0);
                // The bend is halfway along the strand, lifted 1.2 blocks.
                Vec3 bend = wrist.lerp(to, 0.5).add(0, 1.2, 0);
                float reach = Draw.easeOut(Draw.ramp(time, 0, 5));
                // The strand's end reaches toward the pool as reach grows, arcing up to 0.6 blocks
                // mid-reach and landing on the pool when reach is 1.
                Paint.strand(d, Tex.BLOOD, false, wrist, bend,
                        wrist.lerp(to, reach).add(0, Mth.sin(reach * Mth.PI) * 0.6, 0),
                        14, 0.08f, BLOOD, 0.95f * flow, time * 0.4f, 0.1f, 0);
            }
            // The pool spreading at the cue position.
            float pool = Draw.window(time, 4, 8, life, life + 10);
            // The pool opens from tick 4 and grows to a 1.6 radius by tick 10.
            if (pool > 0) {
                d.alpha(Tex.GLOW).ground(pos.add(0, 0.04, 0), 1.6f * Draw.easeOut(Draw.ramp(time, 4, 10)),
                        0, Draw.argb(0.75f * pool, DARK));
                d.add(Tex.RIPPLE).ground(pos.add(0, 0.05, 0), 1.4f, time * 0.03f,
                        Draw.argb(0.15f * pool, LIGHT));
            }
            // The veins and eyes need the raised entity.
            if (kin == null) return;
            Vec3 at = feet(kin, d, pos);
            float h = kin.getBbHeight();
            float w = kin.getBbWidth();
            // The veins fade in from tick 6 and out around life.
            float veins = Draw.window(time, 6, 10, life - 6, life + 6);
            for (int k = 0; k < 3; k++) { // veins climbing the body, staggered
                float ph = k * Mth.TWO_PI / 3;
                // Each vein starts one tick after the previous one and climbs the full height over
                // 8 ticks, offset a third of a turn.
                EpicB.helix(d.add(Tex.STREAM), at, Draw.UP,
                        w * 0.7f, w * 0.5f,
                        h * Draw.easeOut(Draw.ramp(time, 6 + k, 14 + k)),
                        1.2f, ph + time * 0.1f, 14, 0.035f,
                        Draw.argb(0.8f * veins * EvolvedFxB.nearFade(d, at.add(0, h * 0.5, 0), 1f, 2.5f),
                                LIGHT), time * 0.3f);
            }
            // The eyes light up over ticks 10 to 13.
            EpicB.eyePair(d, kin.getEyePosition(d.partialTick)
                            .add(kin.getViewVector(d.partialTick).scale(Math.max(0.2, w * 0.5))),
                    0.06f + w * 0.05f, 1f, 0xFF2040, Draw.ramp(time, 10, 13));
        }
    }

    // ---- rush ------------------------------------------------------------------------------

    /** A charging wedge of light ahead of the runner, dust and bolts along the path, and a
     *  stamped crack with a shockwave every six ticks along the run. */
    static final class Rush extends Follow {
        private static final int AMBER = 0xD8A050;
        private static final int DARK = 0x4A2A0A;
        private static final int DUST = 0xA89070;
        /**
         * The ground patch is sampled once, around the cue position, with a 14-block radius to
         * cover the stamped path.
         */
        private Ground.@Nullable Patch ground;

        Rush(Vfx.CueS2C c) {
            super(c, 10);
            // The screen cues play once, on creation.
            Screen.radial(0.35f).at(pos, 6f).time(0, 20, 6).play();
            Screen.fov(5f).at(pos, 8f).time(1, 10, 6).play();
        }

        /**
         * 90 extra ticks cover the ground marks, which fade from 50 to 90 ticks after each stamp.
         */
        @Override protected int tail() { return 90; }

        @Override
        protected void update() {
            // The superclass update runs first; the line below then overrides the finished flag it
            // may have set.
            super.update();
            // Keep the effect alive through its tail so the ground marks can fade out.
            if (age < life + 90)
                finished = false;
            // Stamps and hurt use the entity's current position each tick.
            Entity e = entity();
            // A stamp every six ticks while the run lasts.
            if (age > 0 && age % 6 == 0 && age <= life && e != null) {
                // A stamp happens on ages 6, 12, 18 and so on through life, with a downward kick
                // and a burst.
                Shake.kick(e.position(), new Vec3(0, -1, 0), 1.2f, 4);
                Screen.burst(0xFFE8C0).at(e.position(), 16f).strength(0.25f).time(0, 1, 2).play();
            }
            // Hurt runs each tick through life around the body, and a strike plays on every tick
            // it reports a hit.
            if (e != null && age <= life && EpicB.whiteHurt(level, e.position().add(0, 0.8, 0),
                    2.0, 1.8, entityId, 2) > 0)
                EpicB.strike(e.position(), 1, AMBER,
                        dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Draw.UP);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float a = alive(d);
            float time = time(d);
            if (e == null) return;
            // The run direction is flattened and falls back to the look direction without a cue
            // direction.
            Vec3 f = EvolvedFxB.flat(dir.lengthSqr() > 1.0e-6 ? dir : e.getViewVector(d.partialTick));
            Vec3 side = EvolvedFxB.rightOf(f);
            Vec3 body = e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.45, 0);
            boolean inside = viewedFromInside(d, e);
            // The wedge fades over life - 4 to life + 2 and is halved from inside the runner.
            float wa = a * (1 - Draw.ramp(time, life - 4, life + 2)) * (inside ? 0.5f : 1f);
            if (wa > 0.004f) {
                // The wedge: two beams from behind the flanks meeting at a point ahead.
                Vec3 tip = body.add(f.scale(2.1));
                // Each flank beam starts 0.5 behind, 1.5 to the side and 0.4 below the body and
                // ends at the tip, 2.1 ahead.
                for (int s2 = -1; s2 <= 1; s2 += 2) {
                    Vec3 back = body.add(f.scale(-0.5)).add(side.scale(s2 * 1.5)).add(0, -0.4, 0);
                    d.alpha(Tex.BEAM).line(back, tip, 0.38f, Tex.FULL, false,
                            Draw.argb(0.6f * wa, DARK), Draw.argb(0.7f * wa, DARK));
                    d.add(Tex.BEAM).line(back, tip, 0.25f, Tex.FULL, false,
                            Draw.argb(0.45f * wa, AMBER), Draw.argb(0.95f * wa, 0xFFE8C0));
                    // A white core runs from 40% along each beam to the tip, brightening toward
                    // the tip.
                    d.add(Tex.BEAM_CORE).line(back.lerp(tip, 0.4), tip, 0.08f, Tex.FULL, false,
                            Draw.argb(0f, 0xFFFFFF), Draw.argb(0.9f * wa, 0xFFFFFF));
                }
                d.add(Tex.GLOW).sprite(tip, 1f, 0,
                        Draw.argb(0.55f * wa * EvolvedFxB.nearFade(d, tip, 1f, 2.5f), AMBER));
                EpicB.core(d, tip, 0.18f, AMBER, wa * EvolvedFxB.nearFade(d, tip, 1f, 2.5f));
                // Dust thrown off both flanks along the path.
                Paint.stream(time, 0.5f, 10, life, (i, fr, age2) -> {
                    // Older dust sits further back along the path, one point per two ticks of age.
                    // An empty path gives -1 and the puff is skipped.
                    int idx = Math.min(path.size() - 1, (int) (age2 * 0.5f));
                    if (idx < 0) return;
                    // Dust alternates flanks by index and drifts out from 0.9 to 2.1 blocks.
                    float sd = (i % 2 == 0 ? 1 : -1) * (0.9f + fr * 1.2f);
                    Vec3 pp = path.get(idx).add(side.scale(sd)).add(0, -0.6 + fr * 0.6, 0);
                    Paint.sprite(d, Tex.SMOKE, false, pp, 0.5f + 0.6f * fr, i, (int) (fr * 15),
                            DUST, 0.45f * (1 - fr) * a * EvolvedFxB.nearFade(d, pp, 1f, 2.5f));
                });
            }
            // Bolts between points along the recent path.
            if (path.size() >= 5 && wa > 0.004f)
                for (int k = 0; k < 3; k++) {
                    // The bolts link path points 1 to 4, 2 to 5 and 3 to 6, clamped to the last
                    // point; with 5 points, i1 caps at 4.
                    int i0 = 1 + k;
                    int i1 = Math.min(path.size() - 1, i0 + 3);
                    // Offsets are reseeded every 3 ticks through age / 3, so the bolts jump
                    // instead of flickering each tick.
                    Vec3 b0 = path.get(i0).add(side.scale(signed(k + age / 3, 1) * 0.5))
                            .add(0, -0.3 + 0.4 * rand(k + age / 3, 2), 0);
                    Vec3 b1 = path.get(i1).add(side.scale(signed(k + age / 3, 3) * 0.6))
                            .add(0, -0.5 + 0.5 * rand(k + age / 3, 4), 0);
                    // Later bolts are dimmer by a quarter each.
                    Bolt.strike(d, seed + k * 7 + age / 3, age / 2, b0, b1, 1f, 0.06f,
                            0xFFF3B0, 0.9f * wa * (1 - k / 4f), false);
                }
            if (ground == null && level != null)
                ground = Ground.sample(level, pos, 14f, 20);
            // One ground stamp per six ticks of the run, laid out along the run direction.
            for (int k = 1; k * 6 <= Math.min(time, life); k++) {
                // since counts ticks from stamp k, which is made at tick 6k.
                float since = time - k * 6f;
                float ga = 1 - Draw.ramp(since, 50, 90);
                if (ga <= 0) continue;
                // Stamps are laid along the cue's run direction from the cue position, not at the
                // runner. Stamp 2 lands 10.2 blocks out, and stamp 3 would be 15.3 but is capped
                // at 14.
                Vec3 at = pos.add(f.scale(Math.min(14.0, k * 6 * 0.85)));
                if (ground != null) {
                    // Ground decals need the sampled patch; without it only the shockwave, dust
                    // and smoke are drawn.
                    ground.decal(d.alpha(Tex.CRACK), at, 1.7f, k * 1.7f, Tex.FULL,
                            Draw.argb(0.8f * ga, 0x2A1A0A));
                    ground.decal(d.add(Tex.CRACK_GLOW), at, 1.6f, k * 1.7f, Tex.FULL,
                            Draw.argb(0.7f * ga * (1 - Draw.ramp(since, 0, 30)), AMBER));
                }
                // The shockwave expands over 6 ticks after each stamp.
                float w = Draw.ramp(since, 0, 6);
                if (w < 1f)
                    Paint.shockwave(d, at, 0.6f + 3f * Draw.easeOut(w), 0, AMBER, 0.7f * (1 - w));
                EpicB.dustRing(d, seed + k, at, since, 0, 14, 0.5f, 2.6f, 8, DUST, 0.4f);
                // Each stamp gets its own dust ring and smoke seed.
                EpicB.smoke(d, seed + k * 13, at, since, 4, 30, 0.8f, 1.6f, DUST, 0.35f * ga);
            }
        }
    }

    // ---- moonfall --------------------------------------------------------------------------

    /** The summoned moon high above the caster, rings rising toward it, an expanding ring from
     *  the head and sparkles falling around. */
    static final class MoonHowl extends Effect {
        private static final int SILVER = 0xC8D8FF;
        private static final int PALE = 0xEEF4FF;
        private static final int NIGHT = 0x0A1430;

        MoonHowl(Vfx.CueS2C c) {
            super(c);
            // The screen cues last life - 20 ticks between their in and out times and play once,
            // on creation.
            Screen.gloom(NIGHT).at(pos, 44f).strength(0.55f).time(6, life - 20, 30).play();
            Screen.vignette(0x0A1020).at(pos, 32f).strength(0.4f).time(6, life - 20, 14).play();
            Screen.grade(0x8A98B8).at(pos, 40f).strength(0.30f).time(8, life - 20, 20).play();
        }

        @Override
        protected void update() {
            // The burst, zoom and shake fire once, at age 3.
            if (age == 3) {
                Screen.burst(0xDDE8FF).at(pos, 32f).strength(0.45f).time(0, 1, 3).play();
                Screen.fov(6f).at(pos, 24f).time(1, 3, 8).play();
                Shake.add(pos, 1.2f, 14);
            }
        }

        /**
         * 16 extra ticks cover the moon's fade to life + 16.
         */
        @Override protected int tail() { return 16; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 at = feet(e, d, pos);
            // The moon fades in over 10 ticks and out from life - 6.
            float a = Draw.window(time, 0, 10, life - 6, life + 16);
            // The moon, sixteen blocks above the feet.
            Vec3 moon = at.add(0, 16, 0);
            // The moon grows from 60% to full size, 6.3, over 14 ticks.
            float ms = 6.3f * (0.6f + 0.4f * Draw.easeOut(Draw.ramp(time, 0, 14)));
            d.add(Tex.GLOW).sprite(moon, ms * 3, 0, Draw.argb(0.3f * a, SILVER));
            d.add(Tex.GLOW).sprite(moon, ms * 1.4f, 0, Draw.argb(0.45f * a, PALE));
            // The moon and halo turn slowly in opposite directions.
            d.add(Tex.MOON).sprite(moon, ms, time * 0.002f, Draw.argb(0.9f * a, PALE));
            d.add(Tex.HALO).sprite(moon, ms * 1.5f, -time * 0.004f,
                    Draw.argb(0.25f * a, SILVER));
            // Rings rising from the head toward the moon.
            Vec3 head = e == null ? at.add(0, 1.2, 0) : e.getEyePosition(d.partialTick);
            // Four rings start 3 ticks apart, each living 14 ticks.
            for (int k = 0; k < 4; k++) {
                float w = Draw.ramp(time, k * 3, k * 3 + 14);
                if (w <= 0 || w >= 1) continue;
                // Each ring rises 80% of the way toward the moon, speeding up as it goes.
                Vec3 c = head.lerp(moon, Draw.easeIn(w) * 0.8);
                d.add(Tex.RING_SOFT).flat(c, 0.6f + 3f * w, 0, Draw.argb(0.5f * (1 - w), SILVER));
            }
            // The howl: a horizontal ring expanding from in front of the head.
            float rw = Draw.ramp(time, 3, 13);
            // The howl ring lives from tick 3 to 13.
            if (rw > 0 && rw < 1) {
                // The muzzle is 0.6 ahead of the head along the flattened look direction.
                Vec3 muzzle = e == null ? head : head.add(EvolvedFxB.flat(e.getViewVector(d.partialTick)).scale(0.6));
                // The ring grows from 0.6 to 0.6 + max(4, size).
                float rr = 0.6f + Math.max(4f, size) * Draw.easeOut(rw);
                // The alpha 1 - rw² stays high early and drops fast near the end.
                float ra = 0.9f * (1 - rw * rw);
                EpicA.torus(d, d.add(Tex.ENERGY), muzzle, Draw.UP, rr - 0.08f, 0.09f, 72, 4,
                        0, 6f, Draw.argb(ra, 0xDDE8FF), 0.6f);
                EpicA.torus(d, d.add(Tex.BEAM_CORE), muzzle, Draw.UP, rr - 0.04f, 0.035f, 72, 3,
                        0, 1f, Draw.argb(ra, 0xFFFFFF), 0.3f);
                d.add(Tex.RING_SOFT).flat(muzzle, rr * 1.02f, 0, Draw.argb(0.25f * ra, SILVER));
            }
            // Sparkles falling around the caster while the moon hangs.
            Paint.stream(time, 0.25f, 30, life, (i, f, age) -> {
                // Sparkles fall 9 blocks over their life.
                float ang = rand(i, 1) * Mth.TWO_PI;
                // Taking the square root of the random fraction spreads the sparkles evenly over
                // the disc's area instead of bunching them at the centre.
                float dist = Math.max(4f, size) * Mth.sqrt(rand(i, 2));
                Vec3 p = at.add(Mth.cos(ang) * dist, 9f - f * 9f, Mth.sin(ang) * dist);
                d.add(Tex.SPARKLE).sprite(p, 0.1f, age * 0.05f,
                        Draw.argb(Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1f, 2.5f), PALE));
            });
        }
    }

    /** A shaft of moonlight dropping onto the target, with an impact, ground marks and a
     *  burst of sparkles where it lands. */
    static final class MoonShaft extends Effect {
        private static final int SILVER = 0xC8D8FF;
        private static final int PALE = 0xF4F8FF;
        private static final int SHADE = 0x2A3A60;
        private Ground.@Nullable Patch ground;

        MoonShaft(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The target flash and a downward strike fire once, at age 3.
            if (age == 3) {
                EpicB.whiteOne(entityId, 3);
                EpicB.strike(landing().clear(pos, 0.6f), 2, 0xE8F0FF, Draw.UP.reverse());
            }
        }

        /**
         * 80 extra ticks cover the scar's window.
         */
        @Override protected int tail() { return 80; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            Ending end = landing();
            Vec3 hitAt = end.clear(pos, 0.6f);
            // The shaft lands on the entity's feet; ground marks stay at the landing point.
            Vec3 at = e != null ? feet(e, d, pos) : hitAt;
            // The shaft falls in 3 ticks and fades from tick 6 to life.
            float fall = Draw.easeIn(Draw.ramp(time, 0, 3));
            float fade = 1 - Draw.ramp(time, 6, life);
            if (ground == null && level != null)
                ground = Ground.sample(level, hitAt, 3.5f, 10);
            // The ground patch is used only when the landing is on a floor.
            Ground.Patch g = end.floor() ? ground : null;
            // The linger, scar, aftershock and spray all start around tick 3, when the shaft
            // lands.
            EpicB.linger(d, g, seed + 5, hitAt, time - 3, 76, 1.8f, -1, 0xA9C8FF,
                    PALE, -1, 1.0f);
            EpicB.scar(d, g, Tex.CRACK, true, hitAt, 2f, rand(0, 4) * 6,
                    time, 3, 3, 80, SILVER, 0.5f);
            EpicB.aftershock(d, g, seed, hitAt, time - 3, 3.4f, SILVER, 0.7f);
            end.spray(d, Tex.SPARKLE, true, seed + 9, time - 3, 16, 16, 2.2f, 0.08f,
                    PALE, 0.9f);
            // Ground marks are drawn before this return, so they remain after the shaft has faded.
            if (fade <= 0) return;
            // The shaft, growing down from fourteen blocks above the target.
            Vec3 top = at.add(0, 14, 0);
            // The tubes start len blocks below the top, so the shaft grows downward from 14 blocks
            // up.
            float len = 14f * fall;
            d.alpha(Tex.BEAM).tube(top.add(0, -len, 0), Draw.UP, len, 1.05f, 1.25f, 20, 1,
                    0.46f, 0.08f, 0, 1, Draw.argb(0.3f * fade, SHADE), Draw.argb(0.1f * fade, SHADE), 0);
            d.add(Tex.RAYS).tube(top.add(0, -len, 0), Draw.UP, len, 0.85f, 1.1f, 20, 1,
                    time * 0.05f, 2f, 0, 1, Draw.argb(0.85f * fade, SILVER),
                    Draw.argb(0.2f * fade, SILVER), 0);
            // The core brightens toward the bottom end.
            d.add(Tex.BEAM_CORE).line(top, top.add(0, -len, 0), 0.2f, Tex.FULL, false,
                    Draw.argb(0.3f * fade, PALE), Draw.argb(fade, 0xFFFFFF));
            // Impact effects begin once the shaft lands.
            if (time >= 3) {
                EpicB.peak(d, at.add(0, 0.6, 0), time - 3, 0.9f, SILVER, 1f);
                EpicB.impact(d, at, time - 3, 3.1f, SILVER, 0.9f);
                Paint.burst(time - 3, 10, 14, 1.0f, seed, (i, f, age) -> {
                    Vec3 o = Draw.dir(seed, i);
                    // Sparkles spread horizontally up to 1.2 blocks and always rise, because of
                    // Math.abs.
                    Vec3 p = at.add(o.x * f * 1.2, 0.2 + Math.abs(o.y) * f, o.z * f * 1.2);
                    d.add(Tex.SPARKLE).sprite(p, 0.10f * (1 - f), age * 0.10f,
                            Draw.argb(1 - f, PALE));
                });
            }
        }
    }

    // ---- cloudstep -------------------------------------------------------------------------

    /** A cloud under the feet, alternating cloud footprints laid every four ticks, and puffs
     *  left along the path. */
    static final class Cloudstep extends Follow {
        private static final int CLOUD = 0xE8F4FF;
        private static final int SHADE = 0x8A98B0;

        Cloudstep(Vfx.CueS2C c) {
            super(c, 16);
        }

        @Override protected boolean fadesOnEnd() { return true; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float a = alive(d);
            // Nothing is drawn without the entity or once the fade has all but finished.
            if (e == null || a <= 0.004f) return;
            Vec3 feet = e.getPosition(d.partialTick);
            float time = time(d);
            d.alpha(Tex.SMOKE).ground(feet.add(0, -0.08, 0), 0.7f, time * 0.05f,
                    Draw.argb(0.3f * a, SHADE));
            Vec3 fwd = EvolvedFxB.flat(e.getViewVector(d.partialTick));
            Vec3 side = EvolvedFxB.rightOf(fwd);
            // now is the whole tick. Each step lasts four ticks.
            int now = (int) time;
            // The current and previous step, each four ticks long.
            for (int st = now / 4; st >= Math.max(0, now / 4 - 1); st--) {
                // For time 9.3, the steps are 2 and 1, with since 1.3 and 5.3; the older one has
                // fully faded.
                float since = time - st * 4f;
                // A pad fades in over half a tick and out between 1 and 5 ticks.
                float pa = a * (1 - Draw.ramp(since, 1, 5)) * Draw.ramp(since, 0, 0.5f);
                if (pa <= 0.004f) continue;
                // Placed where the body was `since` ticks ago on the stored path.
                int back = Math.min(path.size() - 1, Math.max(0, (int) since));
                // back is the path index since ticks ago, clamped. An empty path gives -1, which
                // fails the check and puts the pad at the feet.
                Vec3 base = back < path.size() && back >= 0 && !path.isEmpty()
                        ? path.get(back).add(0, -e.getBbHeight() * 0.5, 0) : feet;
                // Even steps go right and 0.35 forward; odd steps go left and 0.1 back.
                Vec3 pad = base.add(side.scale(st % 2 == 0 ? 0.25 : -0.25))
                        .add(fwd.scale(st % 2 == 0 ? 0.35 : -0.1)).add(0, -0.02, 0);
                Vec3 nrm = Draw.UP.scale(0.65).add(EvolvedFxB.toCam(d, pad).scale(0.35)).normalize();
                // The pad grows from 80% to full size, 0.3, over 2 ticks.
                float r = 0.30f * (0.8f + 0.2f * Draw.easeOut(Draw.ramp(since, 0, 2)));
                d.alpha(Tex.GLOW).disc(pad, nrm, r * 1.05f, 0, Tex.FULL, Draw.argb(0.35f * pa, SHADE));
                d.add(Tex.GLOW).disc(pad, nrm, r * 0.85f, 0, Tex.FULL, Draw.argb(0.3f * pa, CLOUD));
                d.add(Tex.RING_SHARP).disc(pad, nrm, r, st * 0.7f, Tex.FULL, Draw.argb(0.95f * pa, 0xC6F5FF));
                d.add(Tex.SPARKLE).sprite(pad.add(0, 0.05, 0), 0.12f * (1 - Draw.ramp(since, 0, 3)),
                        st, Draw.argb(0.8f * pa, 0xFFFFFF));
            }
            // Puffs along the path, fading with distance back.
            for (int i = 2; i < path.size(); i += 4) {
                // Puffs sit on every fourth path point from index 2. k is the fraction back along
                // the path and makes older puffs larger and fainter.
                float k = (float) i / path.size();
                Vec3 fp = path.get(i).add(0, -e.getBbHeight() * 0.5 - 0.05, 0);
                Paint.sprite(d, Tex.SMOKE, false, fp, 0.35f + 0.2f * k, i, (int) (k * 12),
                        CLOUD, 0.6f * a * (1 - k) * EvolvedFxB.nearFade(d, fp, 0.8f, 2f));
            }
        }
    }

    // ---- pegasus ---------------------------------------------------------------------------

    /** The arrival: a shaft of light, a gust ring and dust on landing, and feathers drifting
     *  down. */
    static final class PegasusArrive extends Effect {
        private static final int LIGHT = 0xFFF4DC;
        private static final int WIND = 0xE8F0FF;

        PegasusArrive(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The shake fires once, at age 6, when the landing begins.
            if (age == 6)
                Shake.add(pos, 0.4f, 6);
        }

        /**
         * 20 extra ticks cover the feathers' fall.
         */
        @Override protected int tail() { return 20; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float shaft = Draw.window(time, 0, 3, 8, 18);
            // The light shaft rises 18 blocks from the cue position and fades out by tick 18.
            if (shaft > 0)
                d.add(Tex.RAYS).tube(pos, Draw.UP, 18f, 1.4f, 1.0f, 24, 1,
                        time * 0.02f, 2f, 0, 1, Draw.argb(0.45f * shaft, LIGHT), Draw.argb(0, LIGHT), 0);
            // The landing: a spreading gust ring and dust.
            float land = Draw.ramp(time, 6, 16);
            // The gust ring spreads from 0.8 to 3.8 blocks over ticks 6 to 16.
            if (land > 0 && land < 1) {
                d.add(Tex.GUST).ground(pos.add(0, 0.1, 0), 0.8f + 3f * Draw.easeOut(land),
                        time * 0.3f, Draw.argb(0.6f * (1 - land), WIND));
                EpicB.dustRing(d, seed + 2, pos, time, 6, 14, 0.6f, 3.2f, 12,
                        0xB8B0A0, 0.4f);
            }
            // Feathers drifting down around the landing point.
            Paint.burst(time, 16, 40f, 6f, seed, (i, f, age) -> {
                // Each of the 16 feathers sits at its own angle, 0.5 to 3 blocks out.
                float ang = rand(i, 1) * Mth.TWO_PI;
                float dist = 0.5f + 2.5f * rand(i, 2);
                // Feathers sway ±0.3 with age and fall from 7 blocks up to the cue position.
                Vec3 p = pos.add(Mth.cos(ang) * dist + Mth.sin(age * 0.2f + i) * 0.3,
                        7f - 7f * f, Mth.sin(ang) * dist);
                EpicB.flutter(d, Tex.FEATHER, false, p, 0.18f, age, i, 0xFFFFFF,
                        Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.8f, 2f));
            });
        }
    }

}
