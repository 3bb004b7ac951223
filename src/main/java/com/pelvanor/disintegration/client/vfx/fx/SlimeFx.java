/*
 * Client-side drawing for the slime family of cue-driven effects, where each nested class is built
 * from a Vfx.CueS2C and extends Effect, or Flyer for the two projectiles. Some classes override
 * update() to fire one-off shake, hit-stop, freeze and Screen events when age reaches a fixed
 * tick, and every class redraws from render(Draw) using time(d). Several effects split their
 * timeline at a fixed or param-driven tick (strike, release, or time minus 4 or 5) and branch on
 * the sign of the shifted time. Black Lightning and Beelzebub create their Ground patch (and
 * Debris) on first use and keep reusing it on later frames. Geometry goes through the shared
 * Paint, EpicA, Bolt and Draw helpers.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Bolt;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Slime effects: Devour and its water pull, Gulp, Black Lightning,
 * Beelzebub, the dark tendril, the water blade and its impact, sticky
 * thread and web wrap, the spatial rift and ultrasound.
 */
final class SlimeFx {

    /**
     * Only holds the nested effect classes and shared colours; the private constructor keeps it
     * from being instantiated.
     */
    private SlimeFx() {
    }

    /**
     * Shared colour values, passed to Draw.argb with an alpha or given directly as colour
     * arguments by several nested effects.
     */
    static final int JELLY = 0x5EC8FF;
    static final int JELLY_LIGHT = 0xA8E6FF;
    static final int VIOLET = 0x7A5CFF;
    static final int VOID_BLUE = 0x4A5CFF;
    static final int WATER = 0x7FD0FF;
    static final int SILK = 0xF2F2FF;
    static final int SPACE = 0xB06CFF;
    static final int SOUND = 0xCFE4F5;

    /**
     * Devour: gel tendrils reach from the slime toward the prey, then a
     * cocoon of petal bands closes over it with a dark stomach glow inside.
     */
    static final class Devour extends Effect {

        static final int GEL = 0x93B9E8;
        static final int GEL_LIGHT = 0xCBE9F6;
        static final int GEL_DARK = 0x3A6AB0;
        static final int RIM_PINK = 0xF0A0D0;
        static final int STOMACH = 0x0A1430;

        /**
         * Seven petals, each built from six quads between seven vertex rows, so a closed cocoon is
         * 42 quads plus seven rim lines.
         */
        private static final int PETALS = 7;
        private static final int ROWS = 6;

        Devour(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            // Matches render's fade-out window, which runs from life to life + 4.
            return 4;
        }

        @Override
        protected void update() {
            // Tick 4 falls inside the petal closing ramp (ticks 2 to 6), so the shake, the
            // two-tick hit stop on entityId and the negative fov punch land as the cocoon shuts.
            if (age == 4) {
                Shake.add(pos, 0.35f, 6);
                HitStop.freeze(entityId, 2);
                Screen.fov(-3.0f).at(pos, 24.0f).time(0, 0, 4).play();
            }
        }

        @Override
        protected void render(final Draw d) {
            final Entity prey = entity();
            final Entity slime = target();
            // Both ends are needed to draw anything; if the prey or the slime is gone, this frame
            // draws nothing.
            if (prey == null || slime == null) {
                return;
            }
            final float time = time(d);
            final float a = Draw.window(time, 0.0f, 1.5f, life, life + 4.0f);
            final Vec3 at = feet(prey, d, pos);
            // Height is floored at 0.4 so flat prey still get a visible cocoon. The radius follows
            // the larger of height and width: for h 1.8 and w 0.6 it is 1.8 × 0.62 + 0.25 ≈ 1.37.
            final float h = Math.max(0.4f, prey.getBbHeight());
            final float w = prey.getBbWidth();
            final Vec3 c = at.add(0.0, h * 0.5, 0.0);
            final float rad = Math.max(h, w) * 0.62f + 0.25f;
            final Vec3 home = middle(slime, d, pos);
            // Computed once per frame because it sets both the tendril root offset below and
            // nothing else in this method.
            final boolean inside = viewedFromInside(d, slime);
            // Tendrils grow out of the slime toward the prey over the first ticks.
            final float grow = Draw.easeOut(Draw.ramp(time, 0.0f, 3.0f));
            final Vec3 toward = c.subtract(home);
            // The tendril roots are pushed toward the prey: 0.9 when the camera is inside the
            // slime, so the roots sit away from the viewer, and 0.3 otherwise. If the two centres
            // nearly coincide (squared distance under 1e-4), no offset is applied and no zero
            // vector is normalized.
            final Vec3 from = home.add(
                    toward.lengthSqr() < 1.0e-4 ? Vec3.ZERO
                            : toward.normalize().scale(inside ? 0.9 : 0.3));
            for (int k = 0; k < 3; k++) {
                // The tip slides from the root to the prey centre as grow rises, so tendrils
                // visibly extend during the first three ticks.
                final Vec3 end = from.lerp(c, grow);
                // Each of the three tendrils bows sideways by signed(k, …) × 0.7 and lifts 0.5 +
                // 0.5 × rand(k, 2) above the midpoint. These depend only on k, so every frame
                // draws the same shape.
                final Vec3 bend = from.lerp(end, 0.5)
                        .add(signed(k, 1) * 0.7, 0.5 + 0.5 * rand(k, 2), signed(k, 3) * 0.7);
                // Texture flow reverses at tick 6: at time 5 it is −2.0, and at time 6 it jumps to
                // +3.6. The gel streams inward while reaching and outward once the prey is held.
                final float flow = time * (time < 6.0f ? -0.4f : 0.6f);
                // The outer tendril gets thinner with each index (0.22, 0.18, 0.14), and the light
                // core strand reuses the same curve with a faster flow.
                Paint.strand(d, Tex.TENDRIL, false, from, bend, end, 14,
                        0.22f - 0.04f * k, GEL, 0.6f * a, flow, 0.1f, 0.2f);
                Paint.strand(d, Tex.STREAM, true, from, bend, end, 14, 0.09f, GEL_LIGHT,
                        0.55f * a, flow * 1.4f, 0.1f, 0.2f);
                for (int i = 0; i < 3; i++) {
                    // Each bead loops along its tendril, wrapping every 12.5 ticks (1 / 0.08). The
                    // bead position is multiplied by grow, so beads stay on the part of the curve
                    // already drawn.
                    final float q = (rand(k * 3 + i, 4) + time * 0.08f) % 1.0f;
                    final Vec3 p = Paint.curve(from, bend, end, q * grow);
                    // Beads are faded by distance to the camera (nearFade) and by hump(q), so they
                    // fade near both ends of the tendril.
                    d.alpha(Tex.GLOW).sprite(p, 0.12f, 0.0f,
                            Draw.argb(0.55f * a * Draw.hump(q)
                                    * EvolvedFxA.nearFade(d, p, 1.0f, 2.0f), GEL_DARK));
                }
            }
            // Enclosure: petal bands close around the prey, with a dark
            // stomach glow and a pink rim halo inside.
            final float close = Draw.easeOut(Draw.ramp(time, 2.0f, 6.0f));
            if (close > 0.0f) {
                // At the start of the close the cocoon flares to 1.45× at the tips and settles to
                // 1.0× when closed. After tick 6 the whole cocoon shrinks toward 0.65× by the end
                // of life.
                final float flare = 1.0f + 0.45f * (1.0f - close);
                final float shrink = 1.0f - 0.35f * Draw.easeIn(Draw.ramp(time, 6.0f, life));
                petals(d, at.add(0.0, h * 0.5 * (1.0f - close) * 0.2, 0.0), c,
                        rad * shrink, close, flare, time, a);
                // The dark stomach (0.8 × rad) is drawn in dark mode and the wider pink halo (1.35
                // × rad) additively. Both scale with close, so neither shows before tick 2.
                d.dark(Tex.GLOW).sprite(c, rad * 0.8f * shrink, 0.0f,
                        Draw.argb(0.5f * close * a, STOMACH));
                d.add(Tex.GLOW).sprite(c, rad * 1.35f * shrink, 0.0f,
                        Draw.argb(0.16f * close * a, RIM_PINK));
                // A light flash from tick 4 to tick 8, its strength falling from 0.6 to 0 over
                // that span.
                if (time >= 4.0f && time < 8.0f) {
                    Paint.flash(d, c, 0.6f, GEL_LIGHT,
                            0.6f * (1.0f - Draw.ramp(time, 4.0f, 8.0f)));
                }
            }
        }

        /** Gel petals rising from below the prey and curling over it as
         *  {@code close} goes to 1, each tipped with a light rim line. */
        private void petals(final Draw d, final Vec3 base, final Vec3 c,
                             final float rad, final float close, final float flare,
                             final float time, final float a) {
            // Half the angular width of one petal in radians; the left and right edges sit at az −
            // half and az + half.
            final float half = 0.52958274f;
            // The top latitude moves from −1.05 at close 0, where every row collapses onto the
            // base latitude and the petal has no height, to −1.05 + 2.6207962 ≈ 1.5708 (a quarter
            // turn, the upper pole) at close 1, where the petal tips meet over the prey.
            final float latTop = -1.05f + 2.6207962f * close;
            for (int k = 0; k < PETALS; k++) {
                // The petals are spread a full turn apart in sevenths, jittered by up to 0.3 ×
                // rand and slowly turning at 0.03 radians per tick.
                final float az = k * 6.2831855f / PETALS + rand(k, 9) * 0.3f + time * 0.03f;
                Vec3 prevL = null;
                Vec3 prevR = null;
                for (int j = 0; j <= ROWS; j++) {
                    final float q = j / (float) ROWS;
                    final float lat = -1.05f + (latTop + 1.05f) * q;
                    // Radius grows toward the tip by (flare − 1) × q², so only the upper rows
                    // flare out. A small sine term adds a 4% wobble that differs per petal and per
                    // row.
                    final float r = rad * (1.0f + (flare - 1.0f) * q * q)
                            * (1.0f + 0.04f * Mth.sin(time * 0.9f + k + q * 3.0f));
                    final float cl = Mth.cos(lat) * r;
                    final float y = Mth.sin(lat) * r;
                    final Vec3 l = c.add(Mth.cos(az - half) * cl, y, Mth.sin(az - half) * cl);
                    final Vec3 rr = c.add(Mth.cos(az + half) * cl, y, Mth.sin(az + half) * cl);
                    // The first row only seeds prevL and prevR; each later row closes a quad with
                    // the row below it.
                    if (prevL != null) {
                        // Opacity rises from the petal's base toward its tip.
                        final float v0 = (j - 1) / (float) ROWS;
                        final float v1 = q;
                        final int c0 = Draw.argb(0.32f * a * (0.6f + 0.4f * v0), GEL);
                        final int c1 = Draw.argb(0.32f * a * (0.6f + 0.4f * v1), GEL);
                        // Texture v runs from 1 at the base row to 0 at the tip row. Vertex order
                        // is prevL, prevR, rr, l, which keeps the quad's edges in order around its
                        // perimeter.
                        d.alpha(Tex.WAVE)
                                .vertex(prevL.x, prevL.y, prevL.z, 0.0f, 1.0f - v0, c0)
                                .vertex(prevR.x, prevR.y, prevR.z, 1.0f, 1.0f - v0, c0)
                                .vertex(rr.x, rr.y, rr.z, 1.0f, 1.0f - v1, c1)
                                .vertex(l.x, l.y, l.z, 0.0f, 1.0f - v1, c1);
                    }
                    prevL = l;
                    prevR = rr;
                }
                // After the row loop, prevL and prevR hold the tip row. They are never null here
                // because the loop runs ROWS + 1 times. The light rim line is drawn across that
                // tip.
                d.add(Tex.BEAM).line(prevL, prevR, 0.05f, Tex.FULL, false,
                        Draw.argb(0.7f * a, GEL_LIGHT), Draw.argb(0.7f * a, GEL_LIGHT));
            }
        }
    }

    /**
     * Devour's water side: three spiralling water ribbons run from the cue
     * position to the slime, over a splash and a spreading ripple.
     */
    static final class DevourWater extends Effect {

        DevourWater(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(final Draw d) {
            final Entity slime = target();
            final float time = time(d);
            // Fades in over the first 2 ticks and out over the last 5 ticks of life.
            final float a = Draw.window(time, 0.0f, 2.0f, life - 5.0f, life);
            // Ribbons run from the cue position to the slime's middle, or to one block above the
            // cue position when middle uses its fallback.
            final Vec3 to = middle(slime, d, pos.add(0.0, 1.0, 0.0));
            final Vec3 axis = to.subtract(pos);
            for (int k = 0; k < 3; k++) {
                final int n = 20;
                final Vec3[] pts = new Vec3[n];
                final float[] w = new float[n];
                final float[] along = new float[n];
                final int[] c = new int[n];
                for (int i = 0; i < n; i++) {
                    final float s = (float) i / (n - 1);
                    // Each ribbon winds 7 radians along its length and turns 0.5 radians per tick.
                    // The three ribbons are offset a third of a turn apart, so they braid around
                    // the axis.
                    final float ang = s * 7.0f + time * 0.5f + k * 6.2831855f / 3.0f;
                    // Spiral radius narrows from 0.45 at the cue to 0.09 at the slime (0.45 ×
                    // 0.2), so the ribbons converge as they arrive.
                    final float r = 0.45f * (1.0f - s * 0.8f);
                    // A vertical bulge of 0.15 × sin(πs) lifts the middle of each ribbon and
                    // leaves both ends on the axis.
                    pts[i] = pos.add(axis.scale(s))
                            .add(Mth.cos(ang) * r, 0.15 * Mth.sin(s * 3.1415927f),
                                    Mth.sin(ang) * r);
                    // Width halves along the ribbon, from 0.14 at the cue to 0.07 at the slime.
                    w[i] = 0.14f * (1.0f - 0.5f * s);
                    // The hump input runs from 0.2 at the cue and reaches 0.5, the hump's peak, at
                    // the halfway point, staying there for the rest of the ribbon.
                    c[i] = Draw.argb(0.8f * a * Draw.hump(Math.min(0.5f, s * 0.6f + 0.2f)), WATER);
                    // The texture coordinate scrolls back by 0.3 per tick, which moves the stream
                    // pattern along the ribbon toward the slime end.
                    along[i] = s * 3.0f - time * 0.3f;
                }
                d.add(Tex.STREAM).ribbon(pts, n, w, c, along, true);
            }
            // The splash animation frame is picked from time at a rate set by the 26.0 argument,
            // with no looping flag.
            Paint.sprite(d, Tex.SPLASH, false, pos.add(0.0, 0.62, 0.0), 0.9f, 0.0f,
                    Paint.frame(Tex.SPLASH, time, 26.0f, false), 0xFFFFFF, a);
            // One ripple cycle every 12.5 ticks, with radius growing from 0.4 to 2.0 while alpha
            // falls to zero before wrapping.
            final float ripple = (time * 0.08f) % 1.0f;
            d.add(Tex.RIPPLE).ground(pos.add(0.0, 0.05, 0.0), 0.4f + 1.6f * ripple, 0.0f,
                    Draw.argb(0.7f * (1.0f - ripple) * a, WATER));
        }
    }

    /**
     * Gulp: jelly ripples on the ground, a soft ring and flash around the
     * slime, small rising bubbles and a burst of droplets.
     */
    static final class Gulp extends Effect {

        Gulp(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(final Draw d) {
            final Entity slime = entity();
            final float time = time(d);
            // Fraction of the whole life, which drives the body ring's growth and fade.
            final float t = Draw.ramp(time, 0.0f, life);
            final Vec3 c = middle(slime, d, pos);
            final Vec3 at = feet(slime, d, pos);
            // Two ground ripples, the second starting a little later.
            for (int k = 0; k < 2; k++) {
                // The second ripple starts 2.5 ticks later but ends at the same life. Each ripple
                // grows to 0.4 + 1.8 = 2.2 in radius while fading.
                final float q = Draw.ramp(time, k * 2.5f, life);
                // Ripples are drawn only strictly inside their window, so nothing is drawn at full
                // radius with zero alpha.
                if (q > 0.0f && q < 1.0f) {
                    d.add(Tex.RIPPLE).ground(at.add(0.0, 0.05, 0.0),
                            0.4f + 1.8f * Draw.easeOut(q), 0.0f,
                            Draw.argb(0.55f * (1.0f - q), JELLY));
                }
            }
            // Seen from inside the slime, the body-centred ring, flash and
            // bubbles are skipped.
            if (!viewedFromInside(d, slime)) {
                // The soft ring grows from 0.4 to 1.5 over the life while fading to zero.
                d.add(Tex.RING_SOFT).sprite(c, 0.4f + 1.1f * Draw.easeOut(t), 0.0f,
                        Draw.argb(0.6f * (1.0f - t), JELLY));
                // The flash fades out over the first 5 ticks.
                Paint.flash(d, c, 0.5f, JELLY,
                        0.7f * (1.0f - Draw.ramp(time, 0.0f, 5.0f)));
                // Staggered bubbles rising through the body.
                for (int k = 0; k < 3; k++) {
                    // Three bubbles start at ticks 1, 2.5 and 4, and each rises for 7 ticks (for
                    // example, bubble 1 runs 2.5–9.5). Outside their windows they are skipped.
                    final float q = Draw.ramp(time, 1.0f + k * 1.5f, 8.0f + k * 1.5f);
                    if (q <= 0.0f || q >= 1.0f) {
                        continue;
                    }
                    // Each bubble keeps a fixed sideways offset from signed(k, …) and rises from
                    // 0.2 to 1.3 above the centre, growing slightly as it goes.
                    final Vec3 p = c.add(signed(k, 21) * 0.25, 0.2 + q * 1.1,
                            signed(k, 22) * 0.25);
                    d.add(Tex.RING_SOFT).sprite(p, 0.07f + 0.05f * q, 0.0f,
                            Draw.argb(0.8f * Draw.hump(q), JELLY_LIGHT));
                }
            }
            // Droplets fly out in seeded directions with a small arc. Height is f × (0.9 × |dir.y|
            // − 0.6f): for |dir.y| 0.5 it is +0.075 at f 0.5 and −0.15 at f 1. The same f also
            // fades them out.
            Paint.burst(time, 8, 10.0f, 1.0f, seed, (i, f, age) -> {
                final Vec3 dir = Draw.dir(seed, i);
                final Vec3 p = c.add(dir.x * f * 1.1, Math.abs(dir.y) * f * 0.9 - f * f * 0.6,
                        dir.z * f * 1.1);
                d.alpha(Tex.DROPLET).sprite(p, 0.10f, 0.0f,
                        Draw.argb((1.0f - f) * EvolvedFxA.nearFade(d, p, 0.8f, 1.8f), 0xFFFFFF));
            });
        }
    }

    /**
     * Black Lightning: a violet bolt from the sky onto the target point,
     * with forks, a blast sphere, a ground ring, scorch and crack decals,
     * debris, crawling arcs and smoke. param > 0 adds a gathering phase
     * (storm cloud and charge circle) before the strike.
     */
    static final class BlackLightning extends Effect {

        /**
         * Tick of the strike relative to the cue: 6 with a gathering phase (param > 0), 0 for an
         * instant strike. Render subtracts it to get t.
         */
        private final float strike;
        /**
         * Both are created on the first frame at or after the strike and then reused, so sampling
         * and debris setup happen once per effect.
         */
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;
        static final float GATHER = 6.0f;

        BlackLightning(final Vfx.CueS2C c) {
            super(c);
            // With param > 0 the constructor queues the gathering-phase shake, vignette and gloom
            // at creation. Without it, only the heavy shake below is played and update never
            // fires.
            strike = c.param() > 0.0f ? 6.0f : 0.0f;
            if (strike > 0.0f) {
                // Light shake and a darkening screen while the storm gathers.
                Shake.add(pos, 0.35f, 8);
                Screen.vignette(0).at(pos, 48.0f).strength(0.3f).time(6, 10, 14).play();
                Screen.gloom(0x0A0814).at(pos, 48.0f).strength(0.35f).time(6, 16, 24).play();
            } else {
                Shake.add(pos, 1.1f, 10);
            }
        }

        @Override
        protected void update() {
            // Runs only in gather mode, on the single tick where age reaches 6. The instant strike
            // gets its shake in the constructor instead.
            if (strike > 0.0f && age == (int) strike) {
                Shake.add(pos, 1.4f, 12);
                // Flash, tint, fov punch and a brief freeze as the bolt lands.
                Screen.flash(0xE8E0FF).at(pos, 48.0f).strength(0.6f).time(0, 1, 3).play();
                Screen.tint(0x120A24).at(pos, 48.0f).strength(0.45f).time(2, 2, 6).play();
                Screen.fov(5.0f).at(pos, 48.0f).time(1, 0, 6).play();
                Shake.kick(pos, new Vec3(0, -1, 0), 2.0f, 8);
                // Freezes near pos with the effect's size as the reach argument, two ticks long,
                // passing entityId as the exemption argument.
                EpicA.freezeNear(level, pos, size, 2, entityId);
            }
        }

        @Override
        protected void render(final Draw d) {
            final float time = time(d);
            // Time since the strike; it is negative during the gathering phase.
            final float t = time - strike;
            final Vec3 at = pos;
            final float radius = size;
            // Sky end of the bolt, 16 above the target and offset sideways by seeded signed values
            // times 3. It stays fixed for the whole effect.
            final Vec3 top = at.add(signed(0, 1) * 3.0f,
                    16.0, signed(0, 2) * 3.0f);
            // The storm cloud and charge circle exist only in gather mode.
            if (strike > 0.0f) {
                gather(d, at, top, time);
            }
            // Shadow flames around the caster and a charged hand.
            final Entity caster = entity();
            if (caster != null) {
                charge(d, caster, time);
            }
            // Before the strike only the gather and caster visuals are drawn. Everything below is
            // timed from t.
            if (t < 0.0f) {
                return;
            }
            // The falling spear and its blast sphere.
            final float land = Draw.ramp(t, 0.0f, 7.0f);
            if (land < 1.0f) {
                final float k = 1.0f - land;
                d.add(Tex.BEAM).line(at.add(0.0, 14.0, 0.0), at, 2.4f * k, Tex.FULL, false,
                        Draw.argb(0.2f * k, VIOLET), Draw.argb(0.7f * k, VIOLET));
                // The white core thins with k², faster than the outer beam: at land 0.5 the outer
                // width is 1.2 and the core is 0.225.
                d.add(Tex.BEAM).line(at.add(0.0, 14.0, 0.0), at, 0.9f * k * k, Tex.FULL, false,
                        Draw.argb(0.5f * k, 0xFFFFFF), Draw.argb(k, 0xFFFFFF));
                // Sphere radius grows from 0.35 × radius to 1.4 × radius as land completes.
                d.add(Tex.ENERGY).sphere(at, radius * (0.35f + 1.05f * Draw.easeOut(land)),
                        8, 24, true, t * 0.02f, 2.0f, 0.0f, 1.0f,
                        Draw.argb(0.55f * k, 0xD8D0FF), 0.85f);
                Paint.flash(d, at.add(0.0, 0.3, 0.0), 2.6f * k, 0xC8C0FF, k);
            }
            if (ground == null) {
                // Sampled over radius × 2.4 + 1 so the ground ring, which reaches about twice the
                // radius, and the crawling arcs stay on sampled ground.
                ground = Ground.sample(level, at, radius * 2.4f + 1.0f, 16);
            }
            if (debris == null) {
                // Gather-mode strikes throw 22 debris pieces; instant strikes throw 12.
                debris = new Debris(level, at, seed, param > 0.0f ? 22 : 12,
                        0.3f, 0.5f, 0.2f);
            }

            // The bolt itself: flickering forks that fade out.
            if (t < 9.0f) {
                // Flicker oscillates between 0.3 and 1.0 with a sine of t × 11 and is multiplied
                // by a fade from t 5 to 9. The bolt is gone by tick 9 after the strike.
                final float flicker = (0.65f + 0.35f * Mth.sin(t * 11.0f))
                        * (1.0f - Draw.ramp(t, 5.0f, 9.0f));
                // Passing (int) t gives the bolt a new shape each tick, while seed keeps the
                // sequence the same on every client.
                Bolt.strike(d, seed, (int) t, top, at, 1.0f, 0.24f, VIOLET, flicker, true);
                // A second, thinner fork from a shifted sky point appears only after 3 ticks,
                // using seed + 77 so its shape differs from the main bolt.
                if (t > 3.0f) {
                    Bolt.strike(d, seed + 77L, (int) t,
                            top.add(signed(1, 3) * 2.0f, 0.0, signed(1, 4) * 2.0f),
                            at, 1.0f, 0.14f, VIOLET, 0.7f * flicker, true);
                }
                d.add(Tex.BEAM).line(at.add(0.0, 7.0, 0.0), at, 1.4f * flicker, Tex.FULL, false,
                        Draw.argb(0.0f, VIOLET), Draw.argb(0.55f * flicker, VIOLET));
                // A dark core drawn over the lower 5 blocks, opaque at the ground and transparent
                // at the top.
                d.dark(Tex.BEAM_CORE).line(at.add(0.0, 5.0, 0.0), at, 0.45f * flicker,
                        Tex.FULL, false, Draw.argb(0.0f, 0x07030F), Draw.argb(0.8f * flicker, 0x07030F));
                Paint.flash(d, top, 1.2f, VIOLET, 0.5f * flicker);
            }
            // Impact: dark bloom, flash and an outward ground ring.
            final float blast = Draw.ramp(t, 0.0f, 10.0f);
            if (blast < 1.0f) {
                d.alpha(Tex.GLOW).sprite(at.add(0.0, 0.8, 0.0), radius * (0.6f + 0.8f * blast),
                        0.0f, Draw.argb(0.8f * (1.0f - blast), 0x05030A));
                Paint.flash(d, at.add(0.0, 0.4, 0.0), 1.8f * (1.0f - blast * 0.5f),
                        VIOLET, 1.0f - blast);
                final float rr = radius * (0.4f + 1.6f * Draw.easeOut(blast));
                // The ground ring has a 1.2-wide band ending at rr. Its inner edge is clamped to 0
                // so it stays non-negative while rr is still small.
                ground.ring(d.add(Tex.RING_SOFT), at, Math.max(0.0f, rr - 1.2f), rr, 48,
                        0.0f, 1.0f, Draw.argb(0.0f, VIOLET),
                        Draw.argb(0.8f * (1.0f - blast), VIOLET));
            }
            debris.draw(d, t, 1.0f);
            // A dust ring seeded from seed + 5 spreads out to 2.2 × radius.
            EpicA.dustRing(d, seed + 5L, at, t, 14, radius * 2.2f, 18.0f, 0x2A2236, 0.6f);
            if (t < 12.0f) {
                final float fade = 1.0f - Draw.ramp(t, 6.0f, 12.0f);
                // Five arcs crawl over the ground from the centre to seeded points at 0.6 to 1.1 ×
                // radius. They extend over the first 4 ticks and fade out from tick 6 to 12.
                for (int k = 0; k < 5; k++) {
                    final float ang = rand(k, 7) * 6.2831855f;
                    final float len = radius * (0.6f + 0.5f * rand(k, 8));
                    final Vec3 end = ground.on(
                            at.x + Mth.cos(ang) * len, at.z + Mth.sin(ang) * len, 0.1);
                    Bolt.crawl(d, seed + k * 13L, (int) t, ground.on(at.x, at.z, 0.1), end,
                            Draw.ramp(t, 0.0f, 4.0f), 0.05f, VIOLET, 0.9f * fade, false);
                }
            }
            // The scorch appears within a tick of the strike. It fades on absolute time over the
            // last 14 ticks of life (for example, ticks 46–60 when life is 60), not on t.
            final float scorch = Draw.ramp(t, 0.0f, 1.0f) * (1.0f - Draw.ramp(time, life - 14.0f, life));
            ground.decal(d.alpha(Tex.SCORCH), at, radius * 0.9f, seed % 7L, Tex.FULL,
                    Draw.argb(0.8f * scorch, 0xFFFFFF));
            // The crack glow uses a smaller decal and a seed-derived variant argument (seed % 5).
            // It also fades from 2 to 20 ticks after the strike.
            ground.decal(d.add(Tex.CRACK_GLOW), at, radius * 0.8f, seed % 5L, Tex.FULL,
                    Draw.argb(0.7f * scorch * (1.0f - Draw.ramp(t, 2.0f, 20.0f)), VIOLET));
            // Smoke venting from the crack.
            Paint.stream(t, 1.2f, 22.0f, 10.0f, (i, f, age) -> {
                // Each smoke puff keeps a seeded sideways offset and rises from 0.3 to 2.5 above
                // the centre, growing and fading as f goes to 1.
                final Vec3 p = at.add(signed(i, 9) * 0.8, 0.3 + f * 2.2,
                        signed(i, 10) * 0.8);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.9f * f,
                        age * 0.03f, (int) (f * 15.0f), 0x15101C, 0.55f * (1.0f - f));
            });
        }

        /** Shadow flames around the caster and a dark pool underfoot; before
         *  the strike, a glowing hand above the head with a discharge arcing
         *  upward. */
        private void charge(final Draw d, final Entity caster, final float time) {
            // Flames fade in over 2 ticks and fade out between 2 and 10 ticks after the strike.
            // The method stops early once they are effectively invisible.
            final float burn = Draw.window(time, 0.0f, 2.0f, strike + 2.0f, strike + 10.0f);
            if (burn <= 0.004f) {
                return;
            }
            // The caster position is interpolated with partialTick so the flames follow a moving
            // caster smoothly between ticks.
            final Vec3 at = caster.getPosition(d.partialTick);
            final float w = caster.getBbWidth();
            final float h = caster.getBbHeight();
            final boolean inside = viewedFromInside(d, caster);
            // Flames around the body; in first person, those right at the
            // camera are skipped.
            for (int i = 0; i < 7; i++) {
                // Seven flames are evenly spaced around the body, each jittered by rand(i, 41),
                // slowly turning and placed just outside the hitbox.
                final float ang = i * 6.2831855f / 7.0f + rand(i, 41) + time * 0.03f;
                final Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.12), -0.05,
                        Mth.sin(ang) * (w * 0.5 + 0.12));
                // In first person, flames within 1.2 of the camera are skipped so they do not fill
                // the view.
                if (inside && base.distanceTo(d.cam) < 1.2) {
                    continue;
                }
                // Offsetting each flame's clock by 2.9 ticks keeps the flames out of sync; the
                // inner flame then uses a frame 5 ahead.
                final int fr = Paint.frame(Tex.WISP, time + i * 2.9f, 24.0f, true);
                Paint.flame(d, Tex.WISP, true, base, 0.32f, h * (0.85f + 0.4f * rand(i, 42)),
                        fr, VIOLET, 0.6f * burn);
                Paint.flame(d, Tex.WISP, true, base, 0.2f, h * 0.7f,
                        fr + 5, 0xC8B8FF, 0.45f * burn);
            }
            // The dark pool underfoot.
            if (!inside) {
                // The pool is drawn only when the camera is not inside the caster.
                d.add(Tex.GLOW).ground(at.add(0.0, 0.05, 0.0), w + 1.1f, 0.0f,
                        Draw.argb(0.35f * burn, VIOLET));
            }
            // The hand glow and discharge exist only while time is below strike. With strike 0
            // (instant mode) they are skipped for any non-negative time.
            if (time >= strike) {
                return;
            }
            // The glowing hand sits 0.85 above the eyes and brightens and grows as near rises
            // toward the strike.
            final Vec3 hand = caster.getEyePosition(d.partialTick).add(0.0, 0.85, 0.0);
            final float near = Draw.ramp(time, 0.0f, strike);
            // Halved when viewed from inside so the glow above the head does not wash out the
            // first-person view.
            final float fade = inside ? 0.5f : 1.0f;
            Paint.flash(d, hand, 0.35f + 0.3f * near, VIOLET, 0.9f * fade);
            d.add(Tex.SPARKLE).sprite(hand, 0.5f + 0.3f * near,
                    time * 0.3f, Draw.argb(0.9f * fade, 0xE8E0FF));
            // A thin discharge arcing toward the sky, rebuilt per tick.
            final int tick = (int) time;
            // Reseeding with tick × 7 gives a new discharge shape each tick. Its tip climbs from 3
            // to 6 blocks above the hand as the strike nears.
            Paint.lightning(d, Paint.bolt(seed + tick * 7L, hand,
                    hand.add(signed(tick, 43) * 1.2, 3.0f + 3.0f * near, signed(tick, 44) * 1.2),
                    3, 0.3f), 0.05f, VIOLET, 0.8f * fade, true);
        }

        /** The gathering: a storm cloud swirling above, a charge circle on
         *  the ground that shatters at the strike, and arcs rising from the
         *  ground as the strike nears. */
        private void gather(final Draw d, final Vec3 at, final Vec3 top, final float time) {
            // The gather visuals fade in over 2 ticks and fade out between 8 and 20 ticks after
            // the strike. Below 0.01 the method draws nothing.
            final float g = Draw.ramp(time, 0.0f, 2.0f)
                    * (1.0f - Draw.ramp(time, strike + 8.0f, strike + 20.0f));
            if (g <= 0.01f) {
                return;
            }
            final Vec3 cloud = top.add(0.0, 0.5, 0.0);
            // The cloud spins slowly and gains an extra eased 1.2 radians over the charge. The
            // second patch turns 1.4× faster the other way.
            final float spin = time * 0.03f + 1.2f * Draw.easeOut(Draw.ramp(time, 0.0f, strike));
            d.alpha(Tex.GLOW).disc(cloud, Draw.UP, 7.0f, 0.0f, Tex.FULL,
                    Draw.argb(0.55f * g, 0x0E0A18));
            d.alpha(Tex.ENERGY).patch(cloud.add(0.0, -0.2, 0.0), Draw.UP, 6.0f, 1.5f,
                    spin, Draw.argb(0.6f * g, 0x120E20));
            d.add(Tex.ENERGY).patch(cloud.add(0.0, -0.4, 0.0), Draw.UP, 6.0f, 1.5f,
                    -spin * 1.4f, Draw.argb(0.3f * g, VIOLET));
            // The charge circle opens until the strike, then shatters.
            final float circleSpin = Math.min(time, strike) * 0.12f
                    + 1.5f * Draw.easeIn(Draw.ramp(time, 0.0f, strike));
            // circleSpin caps time at the strike, so the shatter below starts from the angle the
            // circle reached and does not jump.
            if (time < strike) {
                // oc[0] scales the circle and oc[1] sets its alpha. The 4 and 10 arguments go with
                // the open and close of the span ending at strike + 26.
                final float[] oc = Paint.openClose(time, strike + 26.0f, 4.0f, 10.0f);
                Paint.groundCircle(d, Tex.CIRCLE_STORM, at, 3.5f * oc[0],
                        circleSpin, VIOLET, 0.9f * oc[1]);
            } else {
                // From the strike on, the intact circle is replaced by its shattering version,
                // driven by time since the strike.
                EpicA.shatter(d, Tex.CIRCLE_STORM, at, 3.5f, circleSpin, VIOLET,
                        time - strike, seed, 0.9f);
            }
            if (time >= strike) {
                return;
            }
            // Arcs rising from the ground, taller as the strike nears, and
            // flashes in the cloud on every other tick.
            final float near = Draw.ramp(time, 0.0f, strike);
            final int tick = (int) time;
            for (int k = 0; k < 4; k++) {
                // Four arcs placed a quarter turn apart around a 1.6 circle, re-jittered each tick
                // through rand(k + tick, …).
                final float ang = k * 1.5707964f + rand(k + tick, 11) * 0.8f;
                final Vec3 foot = at.add(Mth.cos(ang) * 1.6, 0.05, Mth.sin(ang) * 1.6);
                // Arc height is 0.6 + 3.4 × near × rand, so arcs can reach about 4 blocks only
                // close to the strike.
                final Vec3 tip = foot.add(signed(k + tick, 12) * 0.5,
                        0.6 + 3.4 * near * rand(k + tick, 13), signed(k + tick, 14) * 0.5);
                Paint.lightning(d, Paint.bolt(seed + k * 7L + tick * 53L, foot, tip,
                        3, 0.3f), 0.05f, VIOLET, 0.85f * g, false);
            }
            // Cloud flashes fire only on even ticks, and their strength is scaled by near.
            if ((tick & 1) == 0) {
                Paint.flash(d, cloud.add(signed(tick, 15) * 2.0f, -0.6,
                        signed(tick, 16) * 2.0f), 0.9f, VIOLET, 0.5f * g * near);
            }
        }
    }

    /**
     * Beelzebub: a void swirl on the ground, a dark sphere above the caster,
     * tendril columns, erupting shards, rocks dragged inward, and a
     * detonation burst at the end.
     */
    static final class Beelzebub extends Effect {

        static final int MAGENTA = 0xD040C0;
        static final int EMBER = 0xFF9A50;
        static final int CYAN = 0x7FE8FF;

        /**
         * Tick of the release, taken from the cue param and clamped at zero. Render subtracts it
         * to get t.
         */
        private final float release;
        private Ground.@Nullable Patch ground;

        Beelzebub(final Vfx.CueS2C c) {
            super(c);
            release = Math.max(0.0f, c.param());
            // A charged cast (release > 0) opens with a light shake; an immediate release shakes
            // harder at once.
            Shake.add(pos, release > 0.0f ? 0.4f : 1.2f, 12);
            // Vignette and gloom ramp in until the release and hold to the end.
            final int hold = Math.max(4, life - (int) release);
            Screen.vignette(0).at(pos, 48.0f).strength(0.45f)
                    .time(Math.max(2, (int) release), hold, 14).play();
            Screen.gloom(0x05040E).at(pos, 48.0f).strength(0.55f)
                    .time(Math.max(2, (int) release), hold, 30).play();
        }

        /** Keeps rendering for the final detonation burst. */
        @Override
        protected int tail() {
            // Render keeps drawing after life: the fade window runs to life + 12 and the burst
            // runs to 12 ticks past life.
            return 14;
        }

        @Override
        protected void update() {
            // The release.
            if (age == (int) release) {
                // With release 0 this fires at age 0, so an immediate release gets the full
                // invert, freeze-all and fov punch at once.
                Shake.add(pos, 1.5f, 16);
                HitStop.freezeAll(3);
                Screen.invert().at(pos, 48.0f).play();
                Screen.lines(0).at(pos, 48.0f).strength(0.8f).time(0, 3, 6).play();
                Screen.fov(-8.0f).at(pos, 48.0f).time(1, 0, 10).play();
                Shake.kick(pos, new Vec3(0, -1, 0), 2.5f, 10);
            }
            // The end.
            if (age == life - 1) {
                // Fires once at age life − 1, one tick before life runs out.
                Shake.add(pos, 0.8f, 8);
                Screen.tint(0x0A0620).at(pos, 48.0f).strength(0.4f).time(0, 1, 6).play();
                Screen.fov(6.0f).at(pos, 48.0f).time(1, 0, 8).play();
            }
        }

        @Override
        protected void render(final Draw d) {
            final float time = time(d);
            final float t = time - release;
            final float r = size;
            final Entity caster = entity();
            // A missing caster falls back to a height of 1.8; core is placed 1.8 above that
            // height.
            final float h = caster == null ? 1.8f : caster.getBbHeight();
            final Vec3 c = pos;
            final Vec3 core = c.add(0.0, h + 1.8, 0.0);
            // Passed to shards, which move their roots outward and fade them near the camera when
            // this is true.
            final boolean inside = viewedFromInside(d, caster);

            // Everything folds in over the last ticks.
            final float collapse = Draw.easeIn(Draw.ramp(time, life - 6.0f, life));
            // Fades in over 3 ticks and out between life and life + 12, overlapping the detonation
            // burst.
            final float a = Draw.window(time, 0.0f, 3.0f, life, life + 12.0f);

            // Ground swirl scale: slow growth before the release, overshoot after.
            final float s = t < 0.0f
                    ? 0.2f + 0.45f * Draw.easeIn(Draw.ramp(time, 0.0f, release))
                    : 0.65f + 0.35f * Draw.easeOutBack(Draw.ramp(t, 0.0f, 4.0f));
            // Before the release the swirl grows from 0.2 to 0.65. After it, the term goes from
            // 0.65 toward 1.0 with the back-ease overshoot. collapse then folds it to zero over
            // the last 6 ticks.
            final float s2 = s * (1.0f - collapse);

            // The swirl turns backward at 0.22 radians per tick, plus an eased extra −0.8 radians
            // over the 6 ticks after the release.
            final float spin = -time * 0.22f - 0.8f * Draw.easeOut(Draw.ramp(t, 0.0f, 6.0f));

            if (ground == null) {
                // Sampled once at 1.15 × r, which covers the largest decal (1.06 × r at full
                // scale).
                ground = Ground.sample(level, c, r * 1.15f, 24);
            }
            // Three stacked decals: an additive glow slightly larger than the swirl and rotated
            // 0.4 ahead, the dark swirl itself, and a dark disc at about a third of the radius for
            // the centre.
            ground.decal(d.add(Tex.VOID_SWIRL), c, r * 1.06f * s2,
                    spin + 0.4f, Tex.FULL, Draw.argb(0.5f * a, VOID_BLUE));
            ground.decal(d.dark(Tex.VOID_SWIRL), c, r * s2, spin, Tex.FULL,
                    Draw.argb(0.92f * a, 0x04050C));
            ground.decal(d.dark(Tex.VOID_DISC), c, r * 0.32f * s2, 0.0f, Tex.FULL,
                    Draw.argb(0.95f * a, 0x010104));
            // The same capped-time trick as Black Lightning, so the shatter continues from the
            // angle the circle had at the release.
            final float circleSpin = Math.min(time, release) * 0.05f
                    + 1.2f * Draw.easeIn(Draw.ramp(time, 0.0f, release));
            if (t < 0.0f) {
                // The circle opens during the charge and shatters at the release.
                final float[] oc = Paint.openClose(time, life + 6.0f,
                        Math.max(4.0f, release), 10.0f);
                // The charge circle opens over at least 4 ticks (or the release time, if longer)
                // and is drawn only before the release.
                Paint.groundCircle(d, Tex.CIRCLE_GLUTTONY, c, r * 1.12f * oc[0], circleSpin,
                        VOID_BLUE, 0.7f * oc[1]);
            } else {
                EpicA.shatter(d, Tex.CIRCLE_GLUTTONY, c, r * 1.12f, circleSpin,
                        VOID_BLUE, t, seed, 0.7f);
            }

            // The core sphere is drawn in both phases; it grows during the charge and pumps after
            // the release.
            sphere(d, core, time, t, collapse, a);

            // The tendril arms, erupting shards and dragged rocks exist only after the release.
            if (t >= 0.0f) {
                arms(d, c, core, r * s2, t, collapse, a);
                shards(d, c.add(0.0, h * 0.55, 0.0), t, inside);
                dragged(d, c, core, r, t, a);
            }

            // Dark motes spiralling inward across the swirl.
            Paint.stream(time, 0.18f, 16.0f, life - 2.0f, (i, f, age) -> {
                // Motes spiral inward, turning faster late in their life (f²), and drop toward
                // ground level as f rises.
                final float ang = rand(i, 1) * 6.2831855f + f * f * 4.0f;
                // The inward distance shrinks with easeIn(f), so motes linger at the rim and then
                // rush to the centre.
                final float dist = r * (0.8f + 0.3f * rand(i, 2)) * (1.0f - Draw.easeIn(f));
                final Vec3 p = c.add(Mth.cos(ang) * dist,
                        0.2 + rand(i, 3) * 1.4 * (1.0f - f), Mth.sin(ang) * dist);
                d.alpha(Tex.GLOW).sprite(p, 0.22f, 0.0f,
                        Draw.argb(0.7f * Draw.hump(f), 0x06060E));
                d.add(Tex.SPARK).sprite(p, 0.14f, 0.0f,
                        Draw.argb(0.9f * Draw.hump(f), VOID_BLUE));
            });

            // Coloured sparks spiralling into the core.
            Paint.stream(time, 0.3f, 14.0f, life - 4.0f, (i, f, age) -> {
                // Sparks start 3.3 blocks from the core and spiral in to 0.5, gaining 5 radians of
                // turn over their life.
                final float ang = rand(i, 11) * 6.2831855f + f * 5.0f;
                final float rr = 0.5f + 2.8f * (1.0f - Draw.easeIn(f));
                final Vec3 p = core.add(Mth.cos(ang) * rr, signed(i, 12) * 0.7 * (1.0f - f),
                        Mth.sin(ang) * rr);
                // The colour cycles with i % 3 through ember, magenta and a pale tone, so
                // neighbouring sparks differ.
                final int col = (i % 3 == 0) ? EMBER : (i % 3 == 1 ? MAGENTA : 0xE0D0FF);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0.0f,
                        Draw.argb(0.9f * Draw.hump(f) * a
                                * EvolvedFxA.nearFade(d, p, 1.0f, 2.5f), col));
            });

            // The end: detonation flash, flare, expanding ring and streaks.
            final float burst = time - life;
            // The detonation starts one tick before life ends and runs until 12 ticks past it,
            // inside the render tail.
            if (burst >= -1.0f && burst < 12.0f) {
                // One progress value drives all burst parts; it reaches 1 about 10 ticks after
                // life.
                final float k = Draw.ramp(burst, -1.0f, 10.0f);
                Paint.flash(d, core, 1.2f * (1.0f - k), 0xB890FF, 1.0f - k);
                Paint.flare(d, core, 3.2f * (1.0f - 0.6f * k), burst * 0.04f, 0xD0B0FF,
                        0.9f * (1.0f - k));
                EpicA.torus(d, d.add(Tex.ENERGY), core, Draw.UP,
                        0.3f + 3.5f * Draw.easeOut(k), 0.12f * (1.0f - k) + 0.02f,
                        32, 6, 0.0f, 4.0f, Draw.argb(0.6f * (1.0f - k), VIOLET), 0.8f);
                // Clamping at zero keeps the burst from being given the one negative tick. Each of
                // the 18 streaks uses seed + 9 so its directions differ from the shards.
                Paint.burst(Math.max(0.0f, burst), 18, 12.0f, 1.0f, seed + 9L, (i, f, age) -> {
                    final Vec3 v = Draw.dir(seed + 9L, i).scale(0.3);
                    // Streaks move 0.3 blocks per tick outward and sag by 0.01 × age², for example
                    // 0.64 below the straight path at age 8.
                    final Vec3 p = core.add(v.scale(age)).add(0.0, -0.01 * age * age, 0.0);
                    final int col = i % 3 == 0 ? EMBER : (i % 3 == 1 ? MAGENTA : VIOLET);
                    Paint.along(d, Tex.STREAK, true, p, v, 0.25f, 0.05f, col,
                            (1.0f - f) * EvolvedFxA.nearFade(d, p, 1.0f, 2.5f));
                });
            }
        }

        /** The core sphere: a dark centre inside an energy shell, a flare,
         *  two counter-rotating tilted swirl discs and a tilted ring. */
        private void sphere(final Draw d, final Vec3 core, final float time, final float t,
                             final float collapse, final float a) {
            // The sphere grows over at least 3 ticks, or over the whole charge if the release is
            // later.
            final float grow = Draw.easeOut(Draw.ramp(time, 0.0f, Math.max(3.0f, release)));
            // After the release the radius gets a one-off pulse of 0.45 × hump over 5 ticks;
            // before it there is no pulse.
            final float pump = t >= 0.0f ? Draw.hump(Draw.ramp(t, 0.0f, 5.0f)) : 0.0f;
            final float rr = 0.9f * grow * (1.0f + 0.45f * pump) * (1.0f - collapse);
            // Under 0.02 the sphere is skipped entirely; this covers the first frame and the end
            // of the collapse.
            if (rr < 0.02f) {
                return;
            }
            d.dark(Tex.GLOW_CORE).sprite(core, rr * 1.25f, 0.0f, Draw.argb(0.92f * a, 0x06020E));
            d.add(Tex.ENERGY).sphere(core, rr, 10, 20, false, time * 0.01f, 2.0f,
                    time * 0.02f, 1.0f, Draw.argb(0.6f * a, VIOLET), 0.95f);
            Paint.flare(d, core, rr * 1.7f, time * 0.05f, 0xC8A0FF, 0.9f * a);
            d.top(Tex.GLOW_CORE).sprite(core, rr * 0.3f, 0.0f, Draw.argb(0.9f * a, 0xF0E0FF));
            // The tilt axis for the swirl discs, slightly off vertical; the ring below uses a
            // different tilt so the two do not lie in one plane.
            final Vec3 tilt = new Vec3(0.25, 1.0, 0.15).normalize();
            d.add(Tex.VOID_SWIRL).disc(core, tilt, rr * 3.0f, -time * 0.3f, Tex.FULL,
                    Draw.argb(0.55f * a, VIOLET));
            d.add(Tex.VOID_SWIRL).disc(core, tilt, rr * 2.2f, -time * 0.45f + 1.0f, Tex.FULL,
                    Draw.argb(0.35f * a, MAGENTA));
            EpicA.torus(d, d.add(Tex.ENERGY), core, new Vec3(-0.2, 1.0, 0.3).normalize(),
                    rr * 1.7f, rr * 0.07f, 32, 6, time * 0.05f, 4.0f,
                    Draw.argb(0.4f * a, CYAN), 0.8f);
        }

        /** Four dark tendril helices with cyan rims, rising from the swirl's
         *  rim to the core. */
        private void arms(final Draw d, final Vec3 c, final Vec3 core, final float rim,
                           final float t, final float collapse, final float a) {
            // The arms fade in over 3 ticks after the release and are scaled by both the collapse
            // and the overall window.
            final float on = Draw.ramp(t, 0.0f, 3.0f) * (1.0f - collapse) * a;
            // Also skipped once the swirl rim is under 0.2, which happens as s2 folds toward zero.
            if (on <= 0.01f || rim < 0.2f) {
                return;
            }
            // The helices climb from just above the ground to the core's height.
            final float height = (float) (core.y - c.y);
            for (int k = 0; k < 4; k++) {
                // Four helices a quarter turn apart, turning at −0.35 radians per tick.
                final float phase = k * 1.5707964f - t * 0.35f;
                // A dark thick helix and a thin cyan one share the same geometry, so the cyan acts
                // as a rim on the dark tendril.
                EpicA.helix(d.dark(Tex.TENDRIL), c.add(0.0, 0.1, 0.0), Draw.UP,
                        height, rim * 0.95f, 0.4f, 1.25f, phase, 28,
                        0.55f, 0.12f, 0x0A0618, 0.85f * on, t * 0.3f);
                EpicA.helix(d.add(Tex.STREAM), c.add(0.0, 0.1, 0.0), Draw.UP,
                        height, rim * 0.95f, 0.4f, 1.25f, phase, 28,
                        0.12f, 0.04f, CYAN, 0.6f * on, t * 0.6f);
            }
        }

        /** Fangs erupting outward and upward from the caster's middle. */
        private void shards(final Draw d, final Vec3 mid, final float t, final boolean inside) {
            // The shards grow out over 2.5 ticks after the release and retract between ticks 6 and
            // 12.
            final float grow = Draw.easeOut(Draw.ramp(t, 0.0f, 2.5f))
                    * (1.0f - Draw.easeIn(Draw.ramp(t, 6.0f, 12.0f)));
            if (grow <= 0.01f) {
                return;
            }
            for (int i = 0; i < 14; i++) {
                Vec3 dv = Draw.dir(seed + 5L, i);
                // Each seeded direction is forced upward (|y| × 0.7 + 0.05) and renormalized, so
                // no shard points down into the ground.
                dv = new Vec3(dv.x, Math.abs(dv.y) * 0.7 + 0.05, dv.z).normalize();
                // From inside the caster, roots start 1.2 out instead of 0.35 so the shards do not
                // begin at the camera.
                final Vec3 root = mid.add(dv.scale(inside ? 1.2 : 0.35));
                // Seen from inside, shards near the camera fade out.
                final float fa = inside ? EvolvedFxA.nearFade(d, root, 1.0f, 2.5f) : 1.0f;
                if (fa <= 0.01f) {
                    continue;
                }
                // Shard length is (1.6 + 1.6 × rand(i, 51)) × grow, fixed per shard index.
                final Vec3 tip = root.add(dv.scale((1.6 + 1.6 * rand(i, 51)) * grow));
                // An additive outer fang and a thinner dark core fang are drawn on the same root
                // and tip.
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.3f,
                        Draw.argb(0.5f * fa, VIOLET), Draw.argb(0.2f * fa, MAGENTA));
                EpicA.fang(d.dark(Tex.BEAM_CORE), root, tip, 0.17f,
                        Draw.argb(0.92f * fa, 0x0C0418), Draw.argb(0.85f * fa, 0x1A0A30));
            }
        }

        /** Rocks spiralling inward and up toward the core, each on its own
         *  staggered start. */
        private void dragged(final Draw d, final Vec3 c, final Vec3 core, final float r,
                              final float t, final float a) {
            for (int i = 0; i < 10; i++) {
                // Each of the 10 rocks is born up to 8 ticks after the release and lives 12 ticks;
                // outside that span it is skipped.
                final float born = rand(i, 61) * 8.0f;
                final float age = t - born;
                if (age < 0.0f || age > 12.0f) {
                    continue;
                }
                final float f = age / 12.0f;
                final float ang = rand(i, 62) * 6.2831855f + Draw.easeIn(f) * 3.0f;
                // The radius shrinks to zero and the height rises from 0.1 to the core's height
                // along the same easeIn(f), so rocks spiral up and in together.
                final float rr = r * (0.5f + 0.4f * rand(i, 63)) * (1.0f - Draw.easeIn(f));
                final double y = Mth.lerp(Draw.easeIn(f), 0.1f, (float) (core.y - c.y));
                final Vec3 p = c.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                // Rocks fade only over the last 15% of their flight, and each index picks its own
                // rock frame through GiantFx.bareRock(i).
                Paint.sprite(d, Tex.ROCKS, false, p, 0.22f * (1.0f - 0.7f * f),
                        age * 0.5f + i, GiantFx.bareRock(i), 0xFFFFFF,
                        a * (1.0f - Draw.ramp(f, 0.85f, 1.0f)));
            }
        }
    }

    /**
     * Dark Tendril: twin dark tendrils with blue rims reach from the cue
     * position to the target, then coil around its body.
     */
    static final class DarkTendril extends Effect {

        DarkTendril(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(final Draw d) {
            final Entity e = entity();
            // Without an entity there is no target to reach, so nothing is drawn.
            if (e == null) {
                return;
            }
            final float time = time(d);
            // The tendrils reach the target over 4 ticks; the whole effect fades in over 2 ticks
            // and out over the last 5 ticks of life.
            final float reach = Draw.easeOut(Draw.ramp(time, 0.0f, 4.0f));
            final float a = Draw.window(time, 0.0f, 2.0f, life - 5.0f, life);
            final Vec3 from = pos.add(0.0, 0.15, 0.0);
            final Vec3 target = middle(e, d, pos);
            final Vec3 to = from.lerp(target, reach);
            // The two bends sit on opposite sides of the midpoint (signed values negated) at
            // different heights, 1.2 and 0.7, so the twin tendrils arc apart.
            final Vec3 bend = from.lerp(to, 0.5)
                    .add(signed(0, 1) * 0.8, 1.2, signed(0, 2) * 0.8);
            final Vec3 bend2 = from.lerp(to, 0.5)
                    .add(-signed(0, 1) * 0.6, 0.7, -signed(0, 2) * 0.6);
            // Dark twin tendrils.
            Paint.strand(d, Tex.TENDRIL, false, from, bend, to, 16,
                    0.32f, 0x05050B, 0.9f * a, time * 0.25f, 0.15f, 0.0f);
            // The second tendril scrolls the other way (−time × 0.3), so the two textures visibly
            // counter-flow.
            Paint.strand(d, Tex.TENDRIL, false, from, bend2, to, 16,
                    0.22f, 0x140A26, 0.8f * a, -time * 0.3f, 0.15f, 0.0f);
            // Glowing rims so the dark form reads against dark backgrounds.
            Paint.strand(d, Tex.STREAM, true, from, bend, to, 16,
                    0.14f, VOID_BLUE, 0.6f * a, time * 0.45f, 0.15f, 0.0f);
            Paint.strand(d, Tex.STREAM, true, from, bend2, to, 16,
                    0.06f, 0x7FE8FF, 0.55f * a, time * 0.6f, 0.15f, 0.0f);
            // Once gripping, tendrils coil around the body (not drawn when
            // viewed from inside the target).
            final float grip = Draw.ramp(time, 3.0f, 6.0f) * a;
            // Coiling starts at tick 3 and is full by tick 6, scaled by the fade window. It is
            // skipped from inside the target's body.
            if (grip > 0.01f && !viewedFromInside(d, e)) {
                final Vec3 at = feet(e, d, pos);
                // The coil sits 0.18 beyond half the hitbox width; the rim helix adds another 0.02
                // so it wraps just outside the dark coil.
                final float w = e.getBbWidth() * 0.5f + 0.18f;
                final float h = e.getBbHeight();
                EpicA.helix(d.alpha(Tex.TENDRIL), at, Draw.UP, h * 0.9f, w, w * 0.85f,
                        1.6f, time * 0.4f, 18, 0.13f, 0.08f, 0x0A0614, 0.85f * grip, time * 0.3f);
                EpicA.helix(d.add(Tex.STREAM), at, Draw.UP, h * 0.9f, w + 0.02f, w * 0.87f,
                        1.6f, time * 0.4f, 18, 0.06f, 0.04f, VOID_BLUE, 0.5f * grip, time * 0.5f);
            }
        }
    }

    /**
     * Water Blade: a spinning water ring at the hand while it winds up,
     * then a flying crescent with water ribbons and dripping droplets.
     */
    static final class WaterBlade extends Flyer {

        WaterBlade(final Vfx.CueS2C c) {
            super(c, 8);
        }

        @Override
        protected void render(final Draw d) {
            // alive(d) scales the projectile's visibility, and time drives the animation.
            final float a = alive(d);
            final float time = time(d);
            // Until the flyer has speed it is still winding up, so only the hand ring is drawn.
            if (speed < 1.0e-6) {
                windUp(d, time);
                return;
            }
            final Vec3 h = head(d);
            // Falls back to +z when the velocity is near zero, so the ring and crescent always
            // have a valid axis.
            final Vec3 n = v.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : v.normalize();
            // Launch ring pushed forward from the origin.
            final float fling = Draw.ramp(time, 0.0f, 5.0f);
            // Over the first 5 ticks the launch ring moves from 0.3 to 1.1 along the flight axis
            // and widens from 0.25 to 0.85 while fading.
            if (fling < 1.0f) {
                EpicA.torus(d, d.add(Tex.STREAM), pos.add(n.scale(0.3 + 0.8 * fling)), n,
                        0.25f + 0.6f * Draw.easeOut(fling), 0.05f, 20, 4, time * 0.3f, 3.0f,
                        Draw.argb(0.6f * (1.0f - fling) * EvolvedFxA.nearFade(d, pos, 0.8f, 1.8f),
                                JELLY_LIGHT), 0.6f);
            }
            // Three trailing ribbons of decreasing width; the last passes two extra flags to
            // ribbon.
            ribbon(d, Tex.WIND, true, 8, 0.35f, WATER, 0.55f * a);
            ribbon(d, Tex.STREAM, true, 6, 0.12f, JELLY_LIGHT, 0.6f * a);
            ribbon(d, Tex.BEAM, true, 8, 0.04f, 0xFFFFFF, 0.8f * a, false, true);
            // The crescent, head ring, glow and flare are shown only while in flight.
            if (!landed) {
                // Head visuals fade when close to the camera, for example when the blade is fired
                // from first person.
                final float near = EvolvedFxA.nearFade(d, h, 0.9f, 2.0f);
                Paint.along(d, Tex.WATER_CRESCENT, false, h, v, 0.8f, 0.5f, 0xFFFFFF, a * near);
                EpicA.torus(d, d.add(Tex.STREAM), h.subtract(n.scale(0.2)), n, 0.42f, 0.05f, 20, 4,
                        -time * 0.6f, 3.0f, Draw.argb(0.5f * a * near, WATER), 0.7f);
                d.add(Tex.GLOW).sprite(h, 0.7f, 0.0f, Draw.argb(0.3f * a * near, WATER));
                Paint.flare(d, h.add(0.0, 0.25, 0.0), 0.45f, time * 0.4f, 0xFFFFFF,
                        0.8f * a * near * (0.6f + 0.4f * Mth.sin(time * 2.1f)));
            }
            // Droplets falling off along the path.
            for (int i = 1; i < path.size(); i++) {
                // Each stored path point gets one droplet, fading with its index fraction k.
                final float k = (float) i / path.size();
                // Droplets drop further down the longer the index, by 0.03 × i²: 0.48 at i = 4,
                // 1.2 at i = 6.
                final Vec3 p = path.get(i).add(0.0, -0.03 * i * i, 0.0);
                d.alpha(Tex.DROPLET).sprite(p.add(signed(i, 1) * 0.15, 0.0, signed(i, 2) * 0.15),
                        0.06f, 0.0f, Draw.argb(a * (1.0f - k), 0xFFFFFF));
            }
        }

        /** Before launch: a spinning ring at the caster's fist with droplets
         *  drawn in toward it. */
        private void windUp(final Draw d, final float time) {
            final Entity e = entity();
            // The wind-up is anchored to the caster's fist, so nothing is drawn without an entity.
            if (e == null) {
                return;
            }
            final boolean inside = viewedFromInside(d, e);
            // Fades in over 1 tick and out between life and life + 1.5.
            final float g = Draw.window(time, 0.0f, 1.0f, life, life + 1.5f);
            if (g <= 0.01f) {
                return;
            }
            final Vec3 look = e.getViewVector(d.partialTick);
            // In first person fistAt gets the inside flag, and the ring and glow are dimmed to
            // 70%.
            final Vec3 hand = EvolvedFxA.fistAt(e, d.partialTick, inside);
            final float near = inside ? 0.7f : 1.0f;
            // Spin accelerates quadratically: 3.2 radians at time 2 and 10.4 at time 4.
            final float spin = time * (0.6f + 0.5f * time);
            // The ring widens from 0.18 to 0.30 over the life.
            EpicA.torus(d, d.add(Tex.STREAM), hand, look, 0.18f + 0.12f * Draw.ramp(time, 0.0f, life),
                    0.05f, 20, 4, spin, 3.0f, Draw.argb(0.8f * g * near, JELLY_LIGHT), 0.6f);
            d.add(Tex.GLOW).sprite(hand, 0.4f, 0.0f, Draw.argb(0.35f * g * near, WATER));
            Paint.stream(time, 0.12f, 3.0f, life, (i, f, age) -> {
                // Droplets are drawn in from 1.1 blocks out to the fist, slowest at the start of
                // their life.
                final Vec3 p = hand.add(Draw.dir(seed + 1L, i).scale(1.1 * (1.0f - Draw.easeIn(f))));
                d.alpha(Tex.DROPLET).sprite(p, 0.06f, 0.0f,
                        Draw.argb(0.9f * Draw.hump(f) * g * EvolvedFxA.nearFade(d, p, 0.5f, 1.2f),
                                0xFFFFFF));
            });
        }
    }

    /**
     * Water Impact: a splash, ripples, a spreading ring and a burst of
     * droplets.
     */
    static final class WaterImpact extends Effect {

        WaterImpact(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // Fires once at age 1: freezes near the impact point with reach argument 0.8 and
            // exemption argument −1, plus a small downward kick.
            if (age == 1) {
                EpicA.freezeNear(level, pos, 0.8, 1, -1);
                Shake.kick(pos, EpicA.DOWN, 0.5f, 4);
            }
        }

        @Override
        protected void render(final Draw d) {
            final float time = time(d);
            // Life fraction; the splash fades only over its last 30%.
            final float t = Draw.ramp(time, 0.0f, life);
            // The splash sits 0.85 above the impact point, and its frame follows time at a rate
            // set by the 22.0 argument.
            Paint.sprite(d, Tex.SPLASH, false, pos.add(0.0, 0.85, 0.0), 1.3f, 0.0f,
                    Paint.frame(Tex.SPLASH, time, 22.0f, false), 0xFFFFFF,
                    1.0f - Draw.ramp(t, 0.7f, 1.0f));
            d.add(Tex.RIPPLE).sprite(pos, 0.4f + 1.2f * Draw.easeOut(t), 0.0f,
                    Draw.argb(0.45f * (1.0f - t), WATER));
            // A ring expands from 0.3 to 1.5 over 6 ticks and is drawn only in that time.
            final float ring = Draw.ramp(time, 0.0f, 6.0f);
            if (ring < 1.0f) {
                EpicA.torus(d, d.add(Tex.STREAM), pos, Draw.UP, 0.3f + 1.2f * Draw.easeOut(ring), 0.06f,
                        20, 4, 0.0f, 3.0f, Draw.argb(0.55f * (1.0f - ring), JELLY_LIGHT), 0.6f);
            }
            Paint.flash(d, pos, 0.5f, WATER, 0.7f * (1.0f - Draw.ramp(time, 0.0f, 3.0f)));
            // The ground ripple is placed 0.9 below the impact point.
            final Vec3 ground = pos.add(0.0, -0.9, 0.0);
            d.add(Tex.RIPPLE).ground(ground.add(0.0, 0.05, 0.0), 0.5f + 0.9f * Draw.easeOut(t), 0.0f,
                    Draw.argb(0.35f * (1.0f - t), WATER));
            Paint.burst(time, 10, 12.0f, 1.0f, seed, (i, f, age) -> {
                final Vec3 dir = Draw.dir(seed, i);
                // Each droplet rises by |dir.y| × f and falls by 0.8 f², for example +0.3 at f 0.5
                // and −0.3 at f 1 when |dir.y| is 0.5.
                final Vec3 p = pos.add(dir.x * f * 1.3, Math.abs(dir.y) * f * 1.0 - f * f * 0.8,
                        dir.z * f * 1.3);
                d.alpha(Tex.DROPLET).sprite(p, 0.08f, 0.0f,
                        Draw.argb((1.0f - f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), 0xFFFFFF));
            });
        }
    }

    /**
     * Sticky Thread: three sagging silk threads from the caster's hand to
     * the flying web, with glints running along them.
     */
    static final class StickyThread extends Flyer {

        StickyThread(final Vfx.CueS2C c) {
            super(c, 2);
        }

        @Override
        protected int tail() {
            // Render keeps drawing for 10 ticks after life, while alive(d) fades the threads.
            return 10;
        }

        @Override
        protected void render(final Draw d) {
            final Entity caster = entity();
            final float a = alive(d);
            final float time = time(d);
            final Vec3 h = head(d);
            // The threads start half a block ahead of the eyes and 0.35 below them, or at the cue
            // position when there is no caster.
            final Vec3 hand = caster == null ? pos
                    : caster.getEyePosition(d.partialTick)
                            .add(caster.getViewVector(d.partialTick).scale(0.5))
                            .add(0.0, -0.35, 0.0);
            final double len = hand.distanceTo(h);
            final Vec3 n = h.subtract(hand);
            // The side vector for spreading the threads; it falls back to +x when the thread is
            // nearly vertical and the cross product with up vanishes.
            Vec3 side = n.cross(Draw.UP);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            // Three threads: the centre one (k = 0) and two side threads spread in opposite
            // directions.
            for (int k = -1; k <= 1; k++) {
                // The threads sag by 6% of their length, and their sideways spread uses a length
                // capped at 6. At length 10 the side offset is 0.18 × 6 = 1.08; at length 3 it is
                // 0.54.
                final Vec3 bend = hand.lerp(h, 0.5).add(0.0, -0.06 * len, 0.0)
                        .add(side.scale(k * 0.18 * Math.min(len, 6.0)));
                // The centre thread is thicker and more opaque than the two side threads.
                Paint.strand(d, Tex.THREAD, true, hand, bend, h, 20, k == 0 ? 0.05f : 0.035f, SILK,
                        (k == 0 ? 0.95f : 0.7f) * a, 0.0f, 0.0f, 0.0f);
                // Glints loop along each thread about every 2.9 ticks (1 / 0.35). They use rand(k
                // + 1, …) so the index stays non-negative for k = −1.
                final float q = (time * 0.35f + rand(k + 1, 31)) % 1.0f;
                final Vec3 g = Paint.curve(hand, bend, h, q);
                d.add(Tex.SPARKLE).sprite(g, 0.12f, time * 0.3f,
                        Draw.argb(0.9f * a * Draw.hump(q) * EvolvedFxA.nearFade(d, g, 0.8f, 1.8f),
                                0xFFFFFF));
            }
            // The web sprite's rotation argument comes from seed % 6, so each cast keeps one
            // orientation.
            d.alpha(Tex.WEB).sprite(h, 0.28f, seed % 6L, Draw.argb(a, 0xFFFFFF));
        }
    }

    /**
     * Web Wrap: silk coils tightening around the target, a web over its
     * body and on the ground, and anchor threads shot to the floor.
     */
    static final class WebWrap extends Effect {

        WebWrap(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // At age 4 the coils have finished tightening, which is when the hit stop on entityId
            // and the downward kick fire.
            if (age == 4) {
                HitStop.freeze(entityId, 1);
                Shake.kick(pos, EpicA.DOWN, 0.4f, 4);
            }
        }

        @Override
        protected void render(final Draw d) {
            final Entity e = entity();
            if (e == null) {
                return;
            }
            final float time = time(d);
            // Fades in over 3 ticks and out over the last 15 ticks of life.
            final float a = Draw.window(time, 0.0f, 3.0f, life - 15.0f, life);
            final Vec3 at = feet(e, d, pos);
            final float w = e.getBbWidth();
            final float h = e.getBbHeight();
            final boolean inside = viewedFromInside(d, e);
            final float tight = Draw.easeIn(Draw.ramp(time, 0.0f, 4.0f));
            // The coil radius tightens over 4 ticks from w × 1.2 + 0.4 to w × 0.55 + 0.04: for w
            // 0.6 that is 1.12 down to 0.37.
            final float r = Mth.lerp(tight, w * 1.2f + 0.4f, w * 0.55f + 0.04f);
            // The body coils and body web are skipped from inside the target; the ground web and
            // anchors still draw.
            if (!inside) {
                for (int k = 0; k < 2; k++) {
                    // Two helices at different heights, half a turn apart. Their spin is scaled by
                    // 1 − tight, so they stop turning once tight.
                    EpicA.helix(d.add(Tex.THREAD), at.add(0.0, h * (0.2 + 0.25 * k), 0.0), Draw.UP,
                            h * 0.45f, r, r * 0.95f, 2.2f, k * 3.1415927f + time * 0.6f * (1.0f - tight),
                            24, 0.035f, 0.03f, SILK, 0.95f * a, 0.0f);
                }
                // A denser white binding band appears only after the coils are more than half
                // tightened.
                if (tight > 0.5f) {
                    EpicA.helix(d.alpha(Tex.THREAD), at.add(0.0, h * 0.35, 0.0), Draw.UP, h * 0.3f, r, r,
                            4.0f, 0.0f, 30, 0.06f, 0.06f, 0xFFFFFF, 0.8f * a * tight, 0.0f);
                }
                d.alpha(Tex.WEB).sprite(at.add(0.0, h * 0.55, 0.0), w * 0.95f + 0.2f, rand(0, 1) * 6.0f,
                        Draw.argb(0.7f * a * tight, 0xFFFFFF));
            }
            d.alpha(Tex.WEB).ground(at.add(0.0, 0.04, 0.0), w + 0.6f, rand(2, 1) * 6.0f,
                    Draw.argb(0.8f * a, 0xFFFFFF));
            // Anchor threads shot one after another from the body to the ground.
            for (int k = 0; k < 4; k++) {
                // Four anchors a quarter turn apart, jittered by rand(k, 2), each 0.9 beyond the
                // body width on the ground.
                final float ang = k * 1.5707964f + rand(k, 2);
                final Vec3 anchor = at.add(Mth.cos(ang) * (w + 0.9), 0.02, Mth.sin(ang) * (w + 0.9));
                final Vec3 on = at.add(Mth.cos(ang) * w * 0.4, h * (0.35 + 0.3 * rand(k, 3)),
                        Mth.sin(ang) * w * 0.4);
                // Anchor threads fire 0.5 ticks apart, each extending over 2 ticks: thread 0 from
                // tick 1 to 3, thread 3 from tick 2.5 to 4.5.
                final float shot = Draw.easeOut(Draw.ramp(time, 1.0f + k * 0.5f, 3.0f + k * 0.5f));
                if (shot <= 0.0f) {
                    continue;
                }
                // The line grows from the attach point on the body toward its ground anchor as
                // shot goes to 1.
                d.add(Tex.THREAD).line(on, on.lerp(anchor, shot), 0.035f, Tex.FULL, true,
                        Draw.argb(0.8f * a, SILK), Draw.argb(0.8f * a, SILK));
            }
        }
    }

    /**
     * Spatial Rift: circles at both ends charge up, then a streak joins
     * them, an afterimage stays at the departure point and a shockwave
     * marks the arrival.
     */
    static final class SpatialRift extends Effect {

        static final int PAD = 0xA8E0FF;
        private static final float JUMP = 4.0f;
        /**
         * NaN means no yaw has been captured yet. Render checks it before drawing the afterimage,
         * and it is set once at age 3.
         */
        private float leftYaw = Float.NaN;

        SpatialRift(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            final Entity e = entity();
            if (age == 3 && e != null) {
                // Living entities use their body rotation and other entities their yaw, so the
                // afterimage faces the way the body did just before the jump.
                leftYaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
            }
            if (age == 4) {
                final LocalPlayer player = Minecraft.getInstance().player;
                // The jumping player gets an unpositioned flash and fov pulse; everyone else gets
                // a weaker flash placed at pos with a reach of 16.
                if (player != null && player.getId() == entityId) {
                    Screen.flash(0xD8F0FF).strength(0.3f).time(0, 1, 3).play();
                    Screen.fov(-4.0f).time(0, 0, 5).play();
                } else {
                    Screen.flash(0xD8F0FF).at(pos, 16.0f).strength(0.15f).time(0, 0, 2).play();
                }
            }
        }

        @Override
        protected void render(final Draw d) {
            final float time = time(d);
            // The jump happens at tick 4; before that both ends are charging.
            final float t = time - 4.0f;
            final Vec3 from = pos;
            // The arrival point is the cue position plus the cue direction vector.
            final Vec3 to = pos.add(dir);
            for (int end = 0; end < 2; end++) {
                // A final copy of the loop index, because the lambda below cannot capture end,
                // which changes each iteration.
                final int which = end;
                final Vec3 at = end == 0 ? from : to;
                // The spin caps its time term at tick 4 and adds the end index, so the two circles
                // are a radian apart. The shatter continues from the angle each circle reached.
                final float spin = Math.min(time, 4.0f) * 0.15f
                        + 1.5f * Draw.easeIn(Draw.ramp(time, 0.0f, 4.0f)) + end;
                if (t < 0.0f) {
                    // oc[0] scales and oc[1] fades the circle; the glyph ring shares the same
                    // alpha.
                    final float[] oc = Paint.openClose(time, 14.0f, 3.0f, 6.0f);
                    Paint.groundCircle(d, Tex.CIRCLE_ARCANE, at, 1.3f * oc[0], spin, PAD, 0.85f * oc[1]);
                    // The glyph ring lifts from 0.2 to 1.8 above each end over the charge. The two
                    // ends turn in opposite directions.
                    final float lift = Draw.easeOut(Draw.ramp(time, 0.0f, 4.0f));
                    EpicA.glyphRing(d, at.add(0.0, 0.2 + 1.6 * lift, 0.0), Draw.UP, 0.85f, 0.1f,
                            time * 0.2f * (end == 0 ? 1 : -1), PAD, 0.7f * oc[1]);
                    // Sparks converge from 1.8 blocks onto a point 1 above each end, coloured per
                    // end through which.
                    Paint.stream(time, 0.2f, 4.0f, 4.0f, (i, f, age) -> {
                        final Vec3 p = at.add(0.0, 1.0, 0.0)
                                .add(Draw.dir(seed + which, i).scale(1.8 * (1.0f - Draw.easeIn(f))));
                        d.add(Tex.SPARK).sprite(p, 0.08f, 0.0f,
                                Draw.argb(Draw.hump(f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f),
                                        which == 0 ? SPACE : PAD));
                    });
                } else {
                    // From the jump on, each circle shatters with its own seed + end.
                    EpicA.shatter(d, Tex.CIRCLE_ARCANE, at, 1.3f, spin, PAD, t, seed + end, 0.85f);
                }
            }
            if (t < 0.0f) {
                return;
            }
            // The jump streak between the two ends.
            final float streak = 1.0f - Draw.ramp(t, 0.0f, 2.5f);
            // A bright streak joins the two ends at chest height and fades over 2.5 ticks after
            // the jump.
            if (streak > 0.0f) {
                final Vec3 a = from.add(0.0, 1.0, 0.0);
                final Vec3 b = to.add(0.0, 1.0, 0.0);
                d.add(Tex.BEAM).line(a, b, 0.5f * streak, Tex.FULL, false,
                        Draw.argb(0.5f * streak, PAD), Draw.argb(0.5f * streak, PAD));
                d.add(Tex.BEAM).line(a, b, 0.12f * streak, Tex.FULL, false,
                        Draw.argb(streak, 0xFFFFFF), Draw.argb(streak, 0xFFFFFF));
            }
            final Entity e = entity();
            final float echo = Draw.ramp(t, 0.0f, 6.0f);
            // The afterimage at the departure point needs a captured yaw. It fades over 6 ticks
            // and is hidden from inside the entity.
            if (e != null && !Float.isNaN(leftYaw) && echo < 1.0f && !viewedFromInside(d, e)) {
                Afterimages.ghost(d, e, from, leftYaw, PAD, 0.55f * (1.0f - echo));
            }
            // The departure glow holds until 4 ticks after the jump, then fades until t reaches
            // life − 4.
            final float shimmer = 1.0f - Draw.ramp(t, 4.0f, life - 4.0f);
            d.add(Tex.GLOW).ground(from.add(0.0, 0.05, 0.0), 1.2f, 0.0f, Draw.argb(0.4f * shimmer, PAD));
            // Sparkles rise from the departure point, each with a seeded sideways offset, climbing
            // 1.6 blocks over their life.
            Paint.stream(t, 0.5f, 14.0f, life - 4.0f - 6.0f, (i, f, age) -> {
                final Vec3 p = from.add(signed(i, 3) * 0.6, 0.1 + f * 1.6, signed(i, 4) * 0.6);
                d.add(Tex.SPARKLE).sprite(p, 0.08f, age * 0.2f, Draw.argb(0.8f * Draw.hump(f), PAD));
            });
            // The arrival glow starts fading 2 ticks after the jump, earlier than the departure
            // glow.
            final float pad = 1.0f - Draw.ramp(t, 2.0f, life - 4.0f);
            d.add(Tex.GLOW).ground(to.add(0.0, 0.05, 0.0), 1.4f, 0.0f, Draw.argb(0.5f * pad, PAD));
            // The shockwave at the arrival point grows from 0.6 to 2.8 over 8 ticks.
            final float ring = Draw.ramp(t, 0.0f, 8.0f);
            if (ring < 1.0f) {
                Paint.shockwave(d, to, 0.6f + 2.2f * Draw.easeOut(ring), 0.0f, PAD, 0.7f * (1.0f - ring));
            }
        }
    }

    /**
     * Ultrasound: small rings charging at the mouth, then sound rings
     * travelling along the direction and dust kicked up below them.
     */
    static final class Ultrasound extends Effect {

        private static final float BLAST = 5.0f;

        Ultrasound(final Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            // Render keeps drawing for 8 ticks after life, so rings still in flight can finish.
            return 8;
        }

        @Override
        protected void update() {
            // Age 5 is the blast tick, matching t = time − 5 in render.
            if (age == 5) {
                // The screen effects are centred halfway along the range, reaching 14 blocks from
                // there.
                final Vec3 mid = pos.add(dir.scale(size * 0.5));
                Screen.radial(0.35f).at(mid, 14.0f).time(0, 2, 6).play();
                Screen.chroma(0.4f).at(mid, 14.0f).time(0, 2, 8).play();
                Shake.kick(pos, dir, 0.8f, 5);
                for (int k = 1; k <= 3; k++) {
                    // Freezes at the quarter, half and three-quarter points of the range, with the
                    // reach argument growing as size × k / 8. For size 8 the points are 2, 4 and 6
                    // blocks out, with reaches 1, 2 and 3.
                    EpicA.freezeNear(level, pos.add(dir.scale(size * k / 4.0)), size * k / 8.0, 1, entityId);
                }
            }
        }

        @Override
        protected void render(final Draw d) {
            final float time = time(d);
            final float t = time - 5.0f;
            final float range = size;
            // Falls back to +z when the direction is near zero, so the rings always have a valid
            // axis.
            final Vec3 n = dir.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : dir.normalize();
            // Charge: rings contracting toward the mouth.
            if (t < 0.5f) {
                // The charge rings run until half a tick past the blast, so they overlap the first
                // travelling ring briefly.
                for (int k = 0; k < 2; k++) {
                    // Two rings half a cycle apart, each cycling every 2.5 ticks (1 / 0.4).
                    final float q = (time * 0.4f + k * 0.5f) % 1.0f;
                    // Each ring contracts from 0.8 to 0.1 around a point 0.3 in front of the
                    // mouth.
                    final float rr = 0.7f * (1.0f - q) + 0.1f;
                    EpicA.torus(d, d.add(Tex.ENERGY), pos.add(n.scale(0.3)), n, rr, 0.025f, 20, 4, 0.0f, 2.0f,
                            Draw.argb(0.5f * Draw.hump(q) * EvolvedFxA.nearFade(d, pos, 0.6f, 1.4f), SOUND),
                            0.8f);
                }
            }
            // Nothing travels before the blast tick.
            if (t < 0.0f) {
                return;
            }
            // Five staggered rings widening as they travel out to the range.
            for (int k = 0; k < 5; k++) {
                // Five rings leave 1.2 ticks apart; a ring whose turn has not come yet is skipped.
                final float age = t - k * 1.2f;
                if (age <= 0.0f) {
                    continue;
                }
                // Rings travel 1.6 blocks per tick. With a range of 8, each ring reaches the end 5
                // ticks after leaving and then stops being drawn.
                final float dist = age * 1.6f;
                if (dist > range) {
                    continue;
                }
                // Fades in over the first tick and out linearly with distance, reaching zero at
                // the range.
                final float fade = (1.0f - dist / range) * Draw.ramp(age, 0.0f, 1.0f);
                // Radius and tube thickness widen with distance: at 4 blocks the radius is 3.15
                // and the thickness 0.12.
                final float radius = 0.35f + dist * 0.7f;
                final Vec3 at = pos.add(n.scale(dist));
                final float near = EvolvedFxA.nearFade(d, at, 1.0f, 2.5f);
                EpicA.torus(d, d.add(Tex.ENERGY), at, n, radius, 0.04f + 0.02f * dist, 32, 4, k * 0.3f, 4.0f,
                        Draw.argb(0.4f * fade * near, SOUND), 0.85f);
                d.add(Tex.GLOW).sprite(at.subtract(n.scale(0.4)), radius * 0.5f, 0.0f,
                        Draw.argb(0.05f * fade * near, SOUND));
            }
            Paint.burst(t, 14, 14.0f, 4.0f, seed, (i, f, age) -> {
                // Dust appears 1.5 + (range − 2) × rand(i, 5) along the direction, keeping the
                // first 1.5 blocks clear.
                final float along = 1.5f + (range - 2.0f) * rand(i, 5);
                // The horizontal perpendicular to the direction, used to spread dust to both
                // sides.
                final Vec3 side = new Vec3(-n.z, 0.0, n.x);
                // The sideways spread is proportional to the distance along the beam, so the dust
                // fans out in a widening cone.
                final Vec3 base = pos.add(n.scale(along)).add(side.scale(signed(i, 6) * along * 0.5));
                // Puffs start 1.3 below the cue height, rise 0.6 and drift 1.2 forward over their
                // life.
                final Vec3 p = new Vec3(base.x, pos.y - 1.3 + f * 0.6, base.z).add(n.scale(f * 1.2));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.4f * f, i, (int) (f * 15.0f), 0x9A9080,
                        0.35f * Draw.hump(f));
            });
        }
    }

}
