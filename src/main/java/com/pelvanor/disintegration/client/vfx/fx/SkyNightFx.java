/*
 * Client-side visual effects for a family of sky, wind, blood, mist and soul cues, each a nested
 * class built from a Vfx.CueS2C. Most classes extend Effect, and one extends Flyer. Constructors
 * queue one-off screen cues such as gloom, FOV, flash and shake as the effect starts. update()
 * fires further one-shot camera events on exact ages. render(Draw) redraws every layer each frame
 * from time(d), and fixed tick constants such as TOUCH, BITE, BURST and ERUPT line up the camera
 * events with the drawn phases. Per-effect state is small: lazily built Debris sets, a cached
 * victim id list and a found entity id.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.entity.ModEntities;
import com.pelvanor.disintegration.vfx.Vfx;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Non-instantiable holder for the shared colour palette and the effect classes below; the classes
 * reach the palette directly by constant name.
 */
final class SkyNightFx {

    private SkyNightFx() {
    }

    /**
     * Packed 0xRRGGBB colours with no alpha byte; each draw call supplies the alpha separately,
     * mostly through Draw.argb(alpha, rgb) or the alpha argument of the Paint and EpicB helpers.
     */
    static final int AIR = 0xDCEBFF;
    static final int LAVENDER = 0xC3A8F0;
    static final int SKY = 0x9AB8FF;
    static final int BLOOD = 0xC0203C;
    static final int MIST = 0x6A1028;
    static final int NECRO = 0x8FE0C0;
    static final int SOUL = 0x6AD8FF;

    static final int ROT_GREY = 0x6A7A5A;
    static final int STORM_GREY = 0x161C28;
    static final int CLOUD = 0x4A5468;

    static final int NIGHT_RED = 0x1A0206;
    static final int OLD_BLOOD = 0x3A0818;
    static final int ROT_DARK = 0x0C140A;
    static final int ROT_FOG = 0x2E3A26;

    static final int SOUL_DARK = 0x040A1C;
    static final int SOUL_WHITE = 0xE8FAFF;

    static final int BAT_BLACK = 0x12040A;

    static final int WING_WHITE = 0xFFF2F5;
    static final int FREY_PINK = 0xFFE4EC;
    static final int FREY_GOLD = 0xFFD36A;
    static final int PINK_WIND = 0xE8C8F0;
    static final int BLOOD_DARK = 0x8A0A1A;
    static final int BLOOD_LIGHT = 0xE01A3A;

    /**
     * Short ground-level wind burst at pos: an impact, a dipping torus, two gust decals, six
     * outward spiral ribbons, rising helices, debris chips and leaf and feather bursts.
     */
    static final class Gale extends Effect {
        private @Nullable Debris chips;

        Gale(Vfx.CueS2C c) {
            super(c);
            // The screen and shake cues are queued once here, so they start with the effect itself
            // rather than on a tick checked in update().
            Screen.fov(-3f).at(pos, 12f).time(0, 0, 5).play();
            Screen.radial(0.15f).at(pos, 6f).time(0, 6, 6).play();
            Shake.add(pos, 0.35f, 6);
        }

        @Override
        protected int tail() {
            return 18;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // t is Draw.ramp of time across the whole life; (1 - t) is the linear fade shared by
            // the gust decals and the spiral ribbons.
            float t = Draw.ramp(time, 0, life);
            Vec3 c = pos;
            Entity e = entity();
            // inside switches the rising helices to a wider, fainter form when viewedFromInside
            // reports the camera is within the caster.
            boolean inside = viewedFromInside(d, e);

            EpicB.impact(d, c, time, size * 0.9f, AIR, 0.7f);

            // spread eases the burst outward over ticks 0 to 9 and scales the torus, decals and
            // ribbons together, so every ring grows at the same pace.
            float spread = Draw.easeOut(Draw.ramp(time, 0, 9));
            float fade = 1f - Draw.ramp(time, 3, life);
            // The torus centre drops as spread grows, from 0.5 above c at spread 0 to 0.25 at
            // spread 1. Its major radius goes from 0.8 to 0.8 + 0.85 * size.
            EpicB.torus(d.add(Tex.WIND), c.add(0, 0.5 - 0.25 * spread, 0), Draw.UP,
                    0.8f + size * 0.85f * spread, 0.25f + 0.3f * spread, 32, 6,
                    -time * 0.08f, 6f, Draw.argb(0.45f * fade, AIR));

            // The two gust decals sit 0.04 apart in height and turn in opposite directions (time *
            // 0.35 against -time * 0.5), with the second one smaller and white.
            d.add(Tex.GUST).ground(c.add(0, 0.12, 0), 1f + size * spread, time * 0.35f,
                    Draw.argb(0.9f * (1f - t), AIR));
            d.add(Tex.GUST).ground(c.add(0, 0.16, 0), 0.6f + size * 0.6f * spread, -time * 0.5f,
                    Draw.argb(0.6f * (1f - t), 0xFFFFFF));

            // Six ribbons start 60 degrees apart. Each one sweeps a further 2.4 radians from root
            // to tip, climbs to 2.2 * spread and widens from radius 0.6, and the whole fan turns
            // by time * 0.3.
            for (int k = 0; k < 6; k++) {
                int n = 14;
                var pts = new Vec3[n];
                var w = new float[n];
                var along = new float[n];
                var col = new int[n];
                for (int j = 0; j < n; j++) {
                    // s runs from 0 at j = 0 to 1 at j = n - 1 = 13; for example, j = 7 gives s =
                    // 7 / 13, about 0.54.
                    float s = (float) j / (n - 1);
                    float ang = k * Mth.TWO_PI / 6 + s * 2.4f + time * 0.3f;
                    float r = 0.6f + s * size * 0.55f * spread;
                    pts[j] = c.add(Mth.cos(ang) * r, 0.2 + s * 2.2 * spread, Mth.sin(ang) * r);
                    // Width follows a sine arch, 0.03 at both ends and 0.28 at s = 0.5, and alpha
                    // uses the same arch. Each ribbon therefore tapers to an invisible tip at both
                    // ends.
                    w[j] = 0.25f * Mth.sin(s * Mth.PI) + 0.03f;
                    col[j] = Draw.argb(0.8f * (1f - t) * Mth.sin(s * Mth.PI), AIR);
                    // along sets the texture coordinate along the ribbon; subtracting time * 0.2
                    // scrolls the wind texture as time passes.
                    along[j] = s * 3f - time * 0.2f;
                }
                d.add(Tex.WIND).ribbon(pts, n, w, col, along, true);
            }

            // The rising helices fade out from tick 6 to the end of life; once up reaches 0 the
            // whole block is skipped.
            float up = 1f - Draw.ramp(time, 6, life);
            if (up > 0) {
                // The helix height is measured from c, but it ends 2.5 above the entity's feet. If
                // the entity stands 1 block above c, for example, rise is 3.5.
                float rise = (float) (feet(e, d, c).y - c.y) + 2.5f;
                for (int k = 0; k < 3; k++) {
                    // Three helices, 120 degrees apart, spin together; the inside values widen the
                    // radii from 0.5/1.6 to 1.2/2.6 and halve the peak alpha from 0.6 to 0.3.
                    EpicB.helix(d.add(Tex.WIND), c.add(0, 0.2, 0), Draw.UP,
                            inside ? 1.2f : 0.5f, inside ? 2.6f : 1.6f, rise, 1.1f,
                            k * Mth.TWO_PI / 3 + time * 0.35f, 18, 0.22f,
                            Draw.argb((inside ? 0.3f : 0.6f) * up, AIR), time * 0.4f);
                }
            }

            EpicB.dustRing(d, seed + 4, c, time, 0, 14, 1f, size * 1.1f, 16, 0xC8C0B0, 0.45f);

            // The chip set is built on the first frame where level is available and reused
            // afterwards, so its pieces keep one layout across frames; seed + 7 keeps it separate
            // from the other seeded layers.
            if (chips == null && level != null) {
                chips = new Debris(level, c, seed + 7, 10, 0.18f, 0.35f, 0.13f);
            }
            if (chips != null) {
                chips.draw(d, time, 1f);
            }

            // Leaves rise along a parabola in f: height 0.2 + 1.6f - 1.2f² peaks near f = 2/3 at
            // about 0.73 and ends at 0.6 when f = 1. Their radius grows by size * 0.8 over that
            // time.
            Paint.burst(time, 10, 18f, 2f, seed + 5, (i, f, age) -> {
                float ang = rand(i, 6) * Mth.TWO_PI + f * 1.5f;
                float r = 0.8f + f * size * 0.8f;
                Vec3 p = c.add(Mth.cos(ang) * r, 0.2 + f * 1.6 - f * f * 1.2,
                        Mth.sin(ang) * r);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.11f, age, i, 0xFFFFFF,
                        (1f - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2f));
            });

            // Feathers shoot up and out over ages 0 to 10, sink by 2.2 between ages 8 and 36, and
            // bob by 0.4 * sin(age * 0.2 + i), so each one bobs out of step with the others.
            Paint.burst(time, 12, 36f, 3f, seed, (i, f, age) -> {
                float ang = rand(i, 1) * Mth.TWO_PI + age * 0.03f;
                float out = Draw.easeOut(Draw.ramp(age, 0, 10));
                float r = 0.6f + out * (1.5f + 2f * rand(i, 2));
                float y = 0.8f + 2.6f * out - 2.2f * Draw.ramp(age, 8, 36) + 0.4f * Mth.sin(age * 0.2f + i);
                // Math.max keeps every feather at least 0.1 above c, even once the 2.2 sink has
                // outweighed the lift.
                Vec3 p = c.add(Mth.cos(ang) * r, Math.max(0.1f, y), Mth.sin(ang) * r);
                // Every third feather (i divisible by 3) is tinted FREY_PINK and the rest are
                // WING_WHITE; alpha holds until f = 0.7 and then ramps down to zero at f = 1.
                EpicB.flutter(d, Tex.FEATHER, false, p, 0.18f, age, i,
                        i % 3 == 0 ? FREY_PINK : WING_WHITE,
                        (1f - Draw.ramp(f, 0.7f, 1f)) * EvolvedFxB.nearFade(d, p, 0.8f, 2f));
            });
        }
    }

    /**
     * Flying-feather projectile visual on top of Flyer, which supplies the trail ribbons, head,
     * velocity v, dir and landed state. A negative param reuses the class for a wing spread drawn
     * behind the entity instead.
     */
    static final class Feather extends Flyer {
        private static final float WING_W = 1.9f;
        private static final float WING_H = 0.95f;

        Feather(Vfx.CueS2C c) {
            super(c, 6);
        }

        @Override
        protected void render(Draw d) {
            // A negative param draws the wing spread instead of the flying feather.
            if (param < 0) {
                spread(d);
                return;
            }
            float time = time(d);
            float a = alive(d);

            // Two trails drawn through Flyer's ribbon helper: a wide pink wind trail and a thin
            // white beam core, both scaled by alive(d).
            ribbon(d, Tex.WIND, true, 8, 0.30f, PINK_WIND, 0.75f * a);
            ribbon(d, Tex.BEAM, true, 6, 0.08f, 0xFFFFFF, 0.6f * a);

            // muzzle counts down from 1 to 0 over the first 5 ticks; the ring it drives grows from
            // 0.2 to 1.0 as it fades.
            float muzzle = 1f - Draw.ramp(time, 0, 5);
            // The squared-length check keeps dir.normalize() from running on a zero vector, which
            // would give no usable facing for the disc.
            if (muzzle > 0 && dir.lengthSqr() > 1.0e-8) {
                d.add(Tex.RING_SOFT).disc(pos, dir.normalize(),
                        0.2f + 0.8f * (1f - muzzle), time * 0.1f, Tex.FULL,
                        Draw.argb(0.3f * muzzle * EvolvedFxB.nearFade(d, pos, 0.9f, 2f), PINK_WIND));
            }

            // Once the feather has landed or stopped moving, only the trails and muzzle ring stay;
            // the head needs a direction taken from v.
            if (landed || v.lengthSqr() < 1.0e-8) {
                return;
            }
            // n is the unit flight direction. The helix starts 2.4 behind the head and runs 2.4
            // forward along n, so it wraps the last stretch of the trail.
            Vec3 h = head(d);
            Vec3 n = v.normalize();
            EpicB.helix(d.add(Tex.WIND), h.subtract(n.scale(2.4)), n, 0.30f, 0.05f,
                    2.4f, 1.6f, time * 0.9f, 12, 0.07f, Draw.argb(0.55f * a, PINK_WIND),
                    time * 0.4f);

            d.add(Tex.GLOW).sprite(h, 0.7f, 0,
                    Draw.argb(0.4f * a, FREY_PINK));
            // The feather quad is 1.2 long and centred on the head along n, and the gold sparkle
            // sits on its leading tip, 0.6 ahead.
            d.alpha(Tex.FEATHER).line(h.subtract(n.scale(0.6)), h.add(n.scale(0.6)),
                    0.34f, Tex.FULL, false, Draw.argb(a, WING_WHITE),
                    Draw.argb(a, WING_WHITE));

            Vec3 tip = h.add(n.scale(0.6));
            d.top(Tex.SPARKLE).sprite(tip, 0.22f, time * 0.2f,
                    Draw.argb(0.85f * a * EvolvedFxB.nearFade(d, tip, 1f, 2.5f), FREY_GOLD));
        }

        /**
         * Draws a spread of wings on the entity's back, plus drifting feathers and sparkles, for
         * the negative-param mode.
         */
        private void spread(Draw d) {
            Entity e = entity();
            // Nothing is drawn for a missing entity or for a first-person view of it, where the
            // wings would sit at the camera.
            if (e == null || viewedFromInside(d, e)) {
                return;
            }
            float time = time(d);
            // wa opens over ticks 0 to 1.5 and closes between life and life + 3; below 0.004 the
            // frame is skipped as invisible.
            float wa = Draw.window(time, 0, 1.5f, life, life + 3);
            if (wa <= 0.004f) {
                return;
            }

            Vec3 mid = middle(e, d, pos);
            // The look vector is flattened to the horizontal plane. When the entity looks straight
            // up or down the flattened vector is near zero, so +Z is used instead of normalizing
            // it.
            Vec3 fwd = e.getViewVector(d.partialTick).multiply(1, 0, 1);
            fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
            // The wing anchor is 0.4 behind the body's middle and 0.35 above it, then moved 0.4
            // against the direction returned by EvolvedFxB.toCam(d, mid).
            Vec3 back = mid.subtract(fwd.scale(0.4)).add(0, 0.35, 0)
                    .subtract(EvolvedFxB.toCam(d, mid).scale(0.4));

            // open starts at 0.4 and eases to 1 over ticks 0 to 3 (easeOutBack may overshoot
            // briefly), so the half sizes go from 0.76 by 0.38 up to the full 1.9 by 0.95.
            float open = 0.4f + 0.6f * Draw.easeOutBack(Draw.ramp(time, 0, 3));
            float hw = WING_W * open;
            float hh = WING_H * open;

            // An alpha-blended white wing is drawn first, then an additive pink copy 4 percent
            // larger over it as a glow rim.
            d.alpha(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw, hh, 0,
                    Tex.FULL, Draw.argb(0.85f * wa, WING_WHITE));
            d.add(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw * 1.04f, hh * 1.04f,
                    0, Tex.FULL, Draw.argb(0.3f * wa, FREY_PINK));

            // Feathers leave alternate wings by parity of i, placed in the camera's right and up
            // axes so they follow the on-screen wing quad. They rise 0.9 over their life and
            // circle 0.15 around their spot.
            Paint.burst(time, 10, 14f, 3f, seed, (i, f, age) -> {
                float side = (i & 1) == 0 ? 1f : -1f;
                float x = side * hw * (0.3f + 0.6f * rand(i, 1));
                float y = hh * (rand(i, 2) - 0.3f);
                Vec3 p = back.add(d.right.x * x + d.up.x * y,
                        d.right.y * x + d.up.y * y + f * 0.9,
                        d.right.z * x + d.up.z * y)
                        .add(Mth.sin(age * 0.3f + i) * 0.15, 0, Mth.cos(age * 0.3f + i) * 0.15);
                EpicB.flutter(d, Tex.FEATHER, false, p, 0.16f, age, i,
                        i % 3 == 0 ? FREY_PINK : WING_WHITE, wa * (1f - f));
                // Indices with i % 3 == 1 also get a gold sparkle; i % 3 == 0 already picks the
                // pink feathers, so the two sets never overlap.
                if (i % 3 == 1) {
                    d.add(Tex.SPARKLE).sprite(p, 0.16f * (1f - f), age * 0.1f,
                            Draw.argb(0.8f * wa * (1f - f), FREY_GOLD));
                }
            });
        }
    }

    /**
     * Feather impact: a pink flash, a spreading ring, two short streaks and falling feathers, plus
     * a feather left standing in the target when param is above 0.5.
     */
    static final class FeatherHit extends Effect {
        FeatherHit(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            // The longer 34-tick tail goes with the planted feather drawn at the end of render,
            // whose fade runs until life + 32; a plain hit keeps 12.
            return param > 0.5f ? 34 : 12;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);

            // near is the camera-proximity factor for pos; it scales the flash, ring, streaks and
            // planted feather, so they fade as the camera gets very close.
            float near = EvolvedFxB.nearFade(d, pos, 0.9f, 2f);
            Paint.flash(d, pos, 0.55f, FREY_PINK,
                    0.8f * (1f - Draw.ramp(time, 0, 4)) * near);
            d.add(Tex.RING_SOFT).sprite(pos, 0.2f + 0.8f * Draw.easeOut(t), 0,
                    Draw.argb(0.35f * (1f - t) * near, PINK_WIND));

            // cut drops from 1 to 0 over 6 ticks; as it does, the two streaks grow from 0.3 to 0.7
            // long and fade out. Their directions come from Draw.dir(seed, 5) and Draw.dir(seed,
            // 6).
            float cut = 1f - Draw.ramp(time, 0, 6);
            for (int k = 0; k < 2; k++) {
                Paint.along(d, Tex.STREAK, true, pos, Draw.dir(seed, k + 5),
                        0.3f + 0.4f * Draw.easeOut(1f - cut), 0.06f, AIR, 0.8f * cut * near);
            }

            // Six feathers leave along seeded directions. They spread 0.9 outward within 6 ticks,
            // lift by 0.3 * dir.y, and drop 1.1 between ages 4 and 24.
            Paint.burst(time, 6, 24f, 1f, seed, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed, i);
                float out = Draw.easeOut(Draw.ramp(age, 0, 6));
                Vec3 p = pos.add(dir.x * out * 0.9, dir.y * 0.3 * out - Draw.ramp(age, 4, 24) * 1.1,
                        dir.z * out * 0.9);
                EpicB.flutter(d, Tex.FEATHER, false, p, 0.13f, age, i,
                        i % 3 == 0 ? FREY_PINK : WING_WHITE,
                        (1f - Draw.ramp(f, 0.6f, 1f)) * EvolvedFxB.nearFade(d, p, 0.8f, 2f));
            });

            // The planted feather stands 0.5 tall just below pos and fades between life + 22 and
            // life + 32. Its gold sparkle on top is gone after the first 12 ticks.
            if (param > 0.5f) {
                float stuck = 1f - Draw.ramp(time, life + 22, life + 32);
                Vec3 base = pos.add(0, -0.05, 0);
                d.alpha(Tex.FEATHER).upright(base.x, base.y, base.z, 0.13f, 0.5f, Tex.FULL,
                        Draw.argb(0.95f * stuck * near, WING_WHITE));
                d.add(Tex.SPARKLE).sprite(base.add(0, 0.5, 0), 0.12f, time * 0.1f,
                        Draw.argb(0.6f * stuck * (1f - Draw.ramp(time, 0, 12)) * near, FREY_GOLD));
            }
        }
    }

    /**
     * Storm from cloud to touchdown: a storm cloud with lightning gathers, a rope of wind reaches
     * down until tick TOUCH, a full funnel spins until the end of life, and a final shockwave
     * blast scatters debris and falling feathers.
     */
    static final class Tornado extends Effect {
        /**
         * TOUCH is the touchdown tick. It is a float because it is mostly used in time ramps, and
         * update() casts it to compare against the integer age.
         */
        private static final float TOUCH = 10;
        /**
         * Two separate debris sets: touch is spawned at touchdown, and burst is spawned at the
         * final blast; each is built once and drawn against its own start time.
         */
        private @Nullable Debris touch;
        private @Nullable Debris burst;

        Tornado(Vfx.CueS2C c) {
            super(c);
            // The gloom is queued at construction but its timing starts at 10, which matches
            // TOUCH.
            Screen.gloom(0x2A3240).at(pos, 48f).strength(0.30f).time(10, 90, 25).play();
        }

        @Override
        protected void update() {
            // The touchdown cues run once, on the tick where age equals TOUCH: a narrowed FOV, a
            // shake and a downward kick.
            if (age == (int) TOUCH) {
                Screen.fov(-4f).at(pos, 40f).time(2, 10, 10).play();
                Shake.add(pos, 0.9f, 12);
                Shake.kick(pos, new Vec3(0, -1, 0), 1.5f, 8);
            }
            // The end cues fire on the last tick, life - 1, just after render's blast phase starts
            // at time life - 2.
            if (age == life - 1) {
                Screen.flash(0xFFFFFF).at(pos, 40f).strength(0.5f).time(0, 1, 5).play();
                Screen.fov(6f).at(pos, 40f).time(1, 2, 8).play();
                Shake.add(pos, 1.1f, 12);
            }
        }

        @Override
        protected int tail() {
            return 24;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 c = pos;
            float R = size;
            // mass drives the world darkening and the cloud, rising from 0 to 1 by TOUCH and
            // fading over 20 ticks after life. a drives the funnel, opening between ticks 7 and 14
            // and closing between life - 2 and life + 8.
            float mass = Draw.window(time, 0, TOUCH, life, life + 20);
            float a = Draw.window(time, TOUCH - 3, TOUCH + 4, life - 2, life + 8);

            EpicB.darkenWorld(d, c, 0.6f * mass, STORM_GREY);

            EpicB.circleShatter(d, Tex.CIRCLE_STORM, seed + 40, c, 4.2f, time, 6, 10, SKY, 0.8f);

            cloud(d, c, time, mass);

            // The gathering winds and the descending rope are only needed until TOUCH + 4, by
            // which point both have faded in gathering() anyway.
            if (time < TOUCH + 4) {
                gathering(d, c, time);
            }

            // The impact is offset by TOUCH, so before touchdown EpicB.impact receives a negative
            // time.
            EpicB.impact(d, c, time - TOUCH, R * 1.2f, AIR, 0.8f);
            // touch is built on the first frame at or past TOUCH with a level present, and is then
            // drawn with its own clock, time - TOUCH.
            if (touch == null && time >= TOUCH && level != null) {
                touch = new Debris(level, c, seed + 3, 24, 0.22f, 0.5f, 0.18f);
            }
            if (touch != null) {
                touch.draw(d, time - TOUCH, 1f);
            }
            EpicB.dustRing(d, seed + 4, c, time, TOUCH, TOUCH + 4, 1f, R * 1.4f, 16, 0xB8B0A0, 0.55f);

            funnel(d, c, time, a);

            // The blast phase starts 2 ticks before life and uses since as its local clock. The
            // shockwave reaches radius 8 over 12 ticks while it fades, and the flash fades within
            // 5.
            if (time >= life - 2) {
                float since = time - (life - 2);
                float b = Draw.ramp(since, 0, 12);
                Paint.shockwave(d, c, 8f * Draw.easeOut(b), 0, AIR, 0.9f * (1f - b));
                Paint.flash(d, c.add(0, 2, 0), 1.2f, AIR, 0.6f * (1f - Draw.ramp(since, 0, 5)));
                if (burst == null && level != null) {
                    burst = new Debris(level, c, seed + 7, 36, 0.36f, 0.4f, 0.2f);
                }
                if (burst != null) {
                    burst.draw(d, since, 1f);
                }
                EpicB.dustRing(d, seed + 8, c, since, 0, 18, 2f, 9f, 18, 0xB8B0A0, 0.5f);
                // The blast releases sixteen feathers from 9 blocks up that fall 0.32 per tick,
                // reaching the ground around age 28, scattered 1.5 to 7.5 blocks out and swaying
                // 0.4 sideways.
                Paint.burst(since, 16, 26f, 6f, seed + 9, (i, f, age) -> {
                    float ang = rand(i, 10) * Mth.TWO_PI;
                    float dist = 1.5f + 6f * rand(i, 11);
                    Vec3 p = c.add(Mth.cos(ang) * dist + Mth.sin(age * 0.2f + i) * 0.4,
                            9f - age * 0.32f, Mth.sin(ang) * dist);
                    EpicB.flutter(d, Tex.FEATHER, false, p, 0.2f, age, i,
                            i % 3 == 0 ? FREY_PINK : WING_WHITE,
                            Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.8f, 2f));
                });
            }
        }

        /**
         * Draws the storm cloud, its ring of smoke plumes and its periodic lightning, all scaled
         * by mass; below 0.004 nothing is drawn.
         */
        private void cloud(Draw d, Vec3 c, float time, float mass) {
            if (mass <= 0.004f) {
                return;
            }
            // The cloud layer hangs at 12.5 - 1.5 * mass, which is 11 at full mass. That is the
            // same height the descending rope and the funnel top reach.
            Vec3 sky = c.add(0, 12.5 - 1.5 * mass, 0);
            d.alpha(Tex.VOID_SWIRL).ground(sky, 10f * mass, time * 0.06f,
                    Draw.argb(0.7f * mass, 0x2A3040));
            d.alpha(Tex.VOID_SWIRL).ground(sky.add(0, -0.6, 0), 7f * mass, -time * 0.04f,
                    Draw.argb(0.5f * mass, CLOUD));

            for (int k = 0; k < 10; k++) {
                float ang = k * Mth.TWO_PI / 10 + time * 0.03f;
                Vec3 p = sky.add(Mth.cos(ang) * 6f, -2.4 + rand(k, 1) * 0.8,
                        Mth.sin(ang) * 6f);
                // Each plume offsets its animation time by k * 7, so the ten plumes play frames
                // out of step with each other.
                int frame = Paint.frame(Tex.SMOKE_PLUME, time + k * 7f, 10f, true);
                d.alpha(Tex.SMOKE_PLUME).upright(p.x, p.y, p.z, 1.8f,
                        (5f + rand(k, 2) * 1.2f) * mass, Tex.SMOKE_PLUME.frame(frame),
                        Draw.argb(0.55f * mass, CLOUD));
            }

            // Lightning repeats every 7 ticks. For example, time 14.3 gives strike 2 and in 0.3,
            // so lit = 1 - 0.3 / 1.5 = 0.8, while time 15.6 has in 1.6 and gives lit 0.
            int strike = (int) (time / 7);
            float in = time - strike * 7f;
            float lit = in < 1.5f ? 1f - in / 1.5f : 0f;
            // No strike is drawn during the first 4 ticks, while the cloud is still forming.
            if (lit > 0 && time > 4) {
                // The seed is derived from the strike index, so each flash picks new endpoints on
                // the 6-block disc, while repeated frames of the same flash keep the same bolt.
                long s = seed + strike * 13L;
                Vec3 a = sky.add(Draw.signed(s, 1, 1) * 6f, -1.2, Draw.signed(s, 2, 1) * 6f);
                Vec3 b = sky.add(Draw.signed(s, 3, 1) * 6f, -1.6, Draw.signed(s, 4, 1) * 6f);
                EpicB.branchBolt(d, s, strike, a, b, 0.07f, SKY, 0.85f * lit * mass, false, 2, 0.28f);
                d.add(Tex.GLOW).sprite(sky, 8f, 0, Draw.argb(0.25f * lit * mass, SKY));
            }
        }

        /**
         * Draws the pre-touchdown wind: five ribbons spiralling inward along the ground, and a
         * rope of wind that grows down from the cloud until it reaches the ground at TOUCH.
         */
        private void gathering(Draw d, Vec3 c, float time) {
            // in fades the ribbons in over ticks 0 to 4 and out between TOUCH and TOUCH + 4.
            float in = Draw.ramp(time, 0, 4) * (1f - Draw.ramp(time, TOUCH, TOUCH + 4));
            for (int k = 0; k < 5; k++) {
                int n = 12;
                var pts = new Vec3[n];
                var w = new float[n];
                var along = new float[n];
                var col = new int[n];
                for (int j = 0; j < n; j++) {
                    float s = (float) j / (n - 1);
                    float ang = k * Mth.TWO_PI / 5 + s * 2.2f + time * 0.2f;
                    // The radius shrinks along each ribbon, from size * 1.7 + 0.5 at the root to
                    // 0.5 at the tip; with size 4 that is 7.3 down to 0.5, so the wind is drawn
                    // pouring into the centre.
                    float r = size * 1.7f * (1f - s) + 0.5f;
                    pts[j] = c.add(Mth.cos(ang) * r, 0.3 + 0.3 * s, Mth.sin(ang) * r);
                    w[j] = 0.3f * Mth.sin(s * Mth.PI) + 0.03f;
                    col[j] = Draw.argb(0.7f * in * Mth.sin(s * Mth.PI), AIR);
                    along[j] = s * 3f + time * 0.25f;
                }
                d.add(Tex.WIND).ribbon(pts, n, w, col, along, true);
            }

            // reach eases in from tick 2 to TOUCH and lengthens the rope to 11, the cloud height,
            // pointing down from c + 11. rope then fades it out over 3 ticks after touchdown.
            float reach = Draw.easeIn(Draw.ramp(time, 2, TOUCH));
            float rope = 1f - Draw.ramp(time, TOUCH, TOUCH + 3);
            if (reach > 0 && rope > 0) {
                d.alpha(Tex.TORNADO).tube(c.add(0, 11, 0), new Vec3(0, -1, 0),
                        11f * reach, 1.8f, 0.35f, 24, 6, time * 0.08f, 2f, time * 0.04f, 1f,
                        Draw.argb(0.5f * rope, 0x4A6A8A), Draw.argb(0.45f * rope, 0x4A6A8A), 1.6f);
                d.add(Tex.TORNADO).tube(c.add(0, 11, 0), new Vec3(0, -1, 0),
                        11f * reach, 2f, 0.45f, 24, 6, time * 0.06f + 0.3f, 2f, time * 0.05f,
                        1f, Draw.argb(0.3f * rope, AIR), Draw.argb(0.4f * rope, AIR), 1.8f);
            }
        }

        /**
         * Draws the standing funnel: three nested tubes, four white helices, a ground gust, a
         * rising column of mixed debris and a low dust ring, all scaled by a.
         */
        private void funnel(Draw d, Vec3 c, float time, float a) {
            if (a <= 0.004f) {
                return;
            }
            // grow eases the funnel height up from tick 7 to 15 (easeOutBack may overshoot), so it
            // climbs as the rope fades.
            float grow = Draw.easeOutBack(Draw.ramp(time, TOUCH - 3, TOUCH + 6));

            d.alpha(Tex.TORNADO).tube(c, Draw.UP, 11f * grow, 0.6f, 3.2f, 36, 8,
                    time * 0.07f, 3f, -time * 0.035f, 2f,
                    Draw.argb(0.55f * a, 0x4A6A8A), Draw.argb(0.35f * a, 0x4A6A8A), 2.2f);
            d.add(Tex.TORNADO).tube(c, Draw.UP, 11.5f * grow, 0.9f, 4.6f, 36, 8,
                    time * 0.05f + 0.5f, 3f, -time * 0.03f, 2f,
                    Draw.argb(0.4f * a, AIR), Draw.argb(0.15f * a, SKY), 2f);
            d.add(Tex.WIND).tube(c, Draw.UP, 10f * grow, 1.4f, 5.4f, 36, 6,
                    time * 0.09f, 2f, 0, 1f,
                    Draw.argb(0.3f * a, 0xFFFFFF), Draw.argb(0.05f * a, AIR), 2.6f);

            for (int k = 0; k < 4; k++) {
                EpicB.helix(d.add(Tex.WIND), c, Draw.UP, 1.2f, 5.2f, 11f * grow, 1.5f,
                        k * Mth.TWO_PI / 4 + time * 0.3f, 24, 0.28f,
                        Draw.argb(0.6f * a, 0xFFFFFF), time * 0.5f);
            }

            d.add(Tex.GUST).ground(c.add(0, 0.1, 0), 3f * grow, time * 0.45f,
                    Draw.argb(0.8f * a, AIR));

            // Debris climbs the funnel to height 10 and circles faster as it ages. The radius
            // widens with height: y = 5 gives 1 + 1.8 = 2.8, plus up to rand(i, 2) * 0.8.
            Paint.stream(time, 0.25f, 50, life, (i, f, age) -> {
                float ang = rand(i, 1) * Mth.TWO_PI + age * 0.35f;
                float y = f * 10f;
                float r = 1f + y * 0.36f + rand(i, 2) * 0.8f;
                Vec3 p = c.add(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
                float fade = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1f, 2.5f);
                // The index picks the debris type: i % 5 of 0 gives a rock, 1 a leaf, 2 a feather,
                // and both 3 and 4 fall to the default spark, so sparks make two fifths of the
                // stream.
                switch (i % 5) {
                    case 0 -> Paint.sprite(d, Tex.ROCKS, false, p, 0.14f, age * 0.3f,
                            EpicB.BARE_ROCK[i % EpicB.BARE_ROCK.length], 0xFFFFFF, fade);
                    case 1 -> EpicB.flutter(d, Tex.LEAF, false, p, 0.12f, age, i, 0xFFFFFF, fade);
                    case 2 -> EpicB.flutter(d, Tex.FEATHER, false, p, 0.16f, age, i, WING_WHITE, fade);
                    default -> d.add(Tex.SPARK).sprite(p, 0.09f, 0, Draw.argb(fade, AIR));
                }
            });

            // Dust puffs orbit just outside the funnel base at radius 2 to 3, rising 0.8 as they
            // age, with smoke frames chosen from f.
            Paint.stream(time, 0.5f, 24, life, (i, f, age) -> {
                float ang = rand(i, 3) * Mth.TWO_PI + age * 0.3f;
                Vec3 p = c.add(Mth.cos(ang) * (2f + f), 0.3 + f * 0.8,
                        Mth.sin(ang) * (2f + f));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.8f + 0.6f * f, ang, (int) (f * 15),
                        0xB8A890, 0.4f * Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1f, 2.5f));
            });
        }
    }

    /**
     * Blood drain from entity() (the victim) to target() (the drinker): closing fangs at the bite,
     * then a curved blood stream with a twisted ribbon, travelling drops, a mist cloud at the
     * victim and glowing eyes on the drinker.
     */
    static final class BloodDrain extends Effect {
        /**
         * BITE is the tick on which update() applies the hit-stop and FOV punch and on which the
         * drinker's eye glow starts.
         */
        private static final float BITE = 2;

        BloodDrain(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            if (age == (int) BITE) {
                // HitStop.freeze is called with this effect's entityId and a length of 2.
                HitStop.freeze(entityId, 2);
                Screen.fov(-2f).at(pos, 12f).time(0, 0, 4).play();
            }
            // The tint pulses at ages 5, 9 and 13 are the same ticks at which render's drinker
            // glow pulse starts, so the two line up.
            if (age == 5 || age == 9 || age == 13) {
                Entity drinker = target();
                if (drinker != null) {
                    Screen.tint(BLOOD_LIGHT).at(drinker.getEyePosition(), 3f)
                            .strength(0.12f).time(1, 1, 3).play();
                }
            }
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            Entity victim = entity();
            Entity drinker = target();
            // Both ends are needed for every layer, so nothing is drawn if either entity cannot be
            // resolved.
            if (victim == null || drinker == null) {
                return;
            }
            float time = time(d);

            // The neck point is 0.25 below the victim's eyes; the fangs and the blood spray start
            // there, while the stream starts at the body middle.
            Vec3 neck = victim.getEyePosition(d.partialTick).add(0, -0.25, 0);

            float bite = 1f - Draw.ramp(time, 3, 6);
            if (bite > 0) {
                Vec3 toCam = EvolvedFxB.toCam(d, neck);
                // side is perpendicular to both the camera direction and UP, scaled to 0.12. When
                // the camera is straight above or below, the cross product is near zero, so a
                // fixed X offset is used.
                Vec3 side = toCam.cross(Draw.UP);
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(0.12, 0, 0)
                        : side.normalize().scale(0.12);
                // close eases in over ticks 0 to 2, and the fangs are placed 0.35 toward the
                // camera from the neck so they show in front of it.
                float close = Draw.easeIn(Draw.ramp(time, 0, 2));
                Vec3 at = neck.add(toCam.scale(0.35));
                // s takes the values -1 and 1, one for each fang. Roots sit 0.12 to either side
                // and drop 0.2 as close reaches 1; tips sit at 0.7 of that offset and drop 0.15,
                // so the fangs slant inward and bite down.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 root = at.add(side.scale(s)).add(0, 0.35 - 0.2 * close, 0);
                    Vec3 tip = at.add(side.scale(s * 0.7)).add(0, 0.05 - 0.15 * close, 0);
                    EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.05f,
                            Draw.argb(0.95f * bite, 0xE8E0E8),
                            Draw.argb(0.95f * bite, 0xFFFFFF));
                }
            }

            // a covers the stream, drops, mist and eyes: it opens over ticks 2 to 4 and closes
            // between life - 4 and life + 4. The fangs above are drawn before this check.
            float a = Draw.window(time, 2, 4, life - 4, life + 4);
            if (a <= 0.004f) {
                return;
            }
            Vec3 from = middle(victim, d, pos);
            Vec3 eye = drinker.getEyePosition(d.partialTick);
            boolean inside = viewedFromInside(d, drinker);
            Vec3 to = eye.add(0, -0.25, 0);
            // In first person, the stream's end moves 0.6 forward along the view and 0.3 lower, so
            // it ends in front of the camera instead of inside the drinker's head.
            if (inside) {
                to = to.add(drinker.getViewVector(d.partialTick).scale(0.6))
                        .add(0, -0.3, 0);
            }
            // bend is the midpoint raised 0.5, which is the middle control point of the curved
            // stream from victim to drinker.
            Vec3 bend = from.lerp(to, 0.5).add(0, 0.5, 0);

            Paint.flash(d, neck, 0.5f, BLOOD,
                    0.8f * (1f - Draw.ramp(time, 2, 8)));
            // Drops spray from the neck starting at tick 2, falling on a parabola. Ignoring o.y,
            // their height 0.06 * age - 0.012 * age² peaks at 0.075 at age 2.5 and is back to neck
            // level at age 5.
            Paint.burst(time - 2, 8, 16f, 1f, seed + 2, (i, f, age) -> {
                Vec3 o = Draw.dir(seed + 2, i);
                Vec3 p = neck.add(o.x * age * 0.08,
                        o.y * 0.05 * age + 0.06 * age - 0.012 * age * age,
                        o.z * age * 0.08);
                d.alpha(Tex.BLOOD_DROP).sprite(p, 0.1f, 0,
                        Draw.argb(1f - f, 0xFFFFFF));
            });

            // tailFade grows from 0.12 to 0.87 between life - 6 and life + 2. It goes to both
            // strands and gates the travelling drops, so the drained stretch nearest the victim
            // grows at the end.
            float tailFade = 0.12f + 0.75f * Draw.ramp(time, life - 6, life + 2);
            Paint.strand(d, Tex.BLOOD, false, from, bend, to, 18, 0.24f, BLOOD_DARK,
                    0.95f * a, time * 0.5f, 0.12f, tailFade);
            Paint.strand(d, Tex.STREAM, true, from, bend, to, 18, 0.30f, BLOOD_LIGHT,
                    0.55f * a, time * 0.5f, 0.12f, tailFade);

            // The twist fades out over the last 6 ticks of life, ahead of the stream itself.
            twist(d, from, bend, to, time, a * (1f - Draw.ramp(time, life - 6, life)));

            for (int i = 0; i < 6; i++) {
                // Six drops are spaced a sixth apart along the curve, and each takes 10 ticks to
                // travel it. For time 3 and i = 2, k = (0.3 + 0.333) % 1 = 0.633.
                float k = (time * 0.10f + i / 6f) % 1f;
                d.alpha(Tex.BLOOD_DROP).sprite(Paint.curve(from, bend, to, k), 0.13f, 0,
                        Draw.argb(a * Draw.hump(k)
                                * Draw.ramp(k, tailFade * 0.8f, tailFade), 0xFFFFFF));
            }

            // Mist rises 0.9 from 0.3 below the victim's middle, scattered up to 0.4 sideways, and
            // stops spawning at life - 2.
            Paint.stream(time, 1f, 14, life - 2, (i, f, age) -> {
                Vec3 p = from.add(signed(i, 3) * 0.4, -0.3 + f * 0.9, signed(i, 4) * 0.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.4f * f, i,
                        (int) (f * 15), MIST, 0.5f * Draw.hump(f)
                                * EvolvedFxB.nearFade(d, p, 1f, 2.5f));
            });

            // The eyes and glow are skipped in first person, where they would sit at the camera.
            if (!inside) {
                float burn = Draw.window(time, BITE, BITE + 3, life - 2, life + 6);
                Vec3 look = drinker.getViewVector(d.partialTick);
                EpicB.eyePair(d, eye.add(look.scale(0.28)), 0.08f, 1f, 0xFF2040,
                        burn * (0.8f + 0.2f * Mth.sin(time * 0.8f)));
                float pulse = 0;
                // pulse is the strongest of three short windows starting at ticks 5, 9 and 13;
                // each rises in 1 tick, holds half a tick and falls over 2.
                for (float at : new float[]{5, 9, 13}) {
                    pulse = Math.max(pulse, Draw.window(time, at, at + 1, at + 1.5f, at + 3.5f));
                }
                d.add(Tex.GLOW).sprite(middle(drinker, d, to), 1.1f, 0,
                        Draw.argb((0.15f + 0.35f * pulse) * burn, BLOOD_LIGHT));
            }
        }

        /**
         * Wraps two thin ribbons, half a turn apart, around the stream curve, using a basis that
         * is perpendicular to the straight from-to axis.
         */
        private void twist(Draw d, Vec3 from, Vec3 bend, Vec3 to, float time, float alpha) {
            if (alpha <= 0.004f) {
                return;
            }
            Vec3 axis = to.subtract(from);
            // Coincident endpoints give no axis to build a basis from, so nothing is drawn.
            if (axis.lengthSqr() < 1.0e-6) {
                return;
            }
            var b = EpicB.basis(axis.normalize());
            int n = 16;
            for (int k = 0; k < 2; k++) {
                var pts = new Vec3[n];
                var w = new float[n];
                var along = new float[n];
                var col = new int[n];
                for (int j = 0; j < n; j++) {
                    float s = (float) j / (n - 1);
                    // About 10 radians of twist along the length (roughly 1.6 turns) scroll
                    // backward with time; the k * PI offset puts the second ribbon opposite the
                    // first.
                    float ang = s * 10f - time * 0.7f + k * Mth.PI;
                    // The radius is 0.17 * sin(PI * s), so the ribbons meet the stream at both
                    // ends and are widest at the middle.
                    float r = 0.17f * Mth.sin(s * Mth.PI);
                    pts[j] = Paint.curve(from, bend, to, s)
                            .add(b[0].scale(Mth.cos(ang) * r))
                            .add(b[1].scale(Mth.sin(ang) * r));
                    w[j] = 0.05f;
                    col[j] = Draw.argb(alpha * Mth.sin(s * Mth.PI), BLOOD_LIGHT);
                    along[j] = s * 4f - time * 0.4f;
                }
                d.alpha(Tex.BLOOD).ribbon(pts, n, w, col, along, true);
            }
        }
    }

    /**
     * Turning into mist: glowing cracks build on the body until BURST, then an afterimage, a dark
     * flash and a burst of bats. A ring of smoke, orbiting bats and eyes follow, and everything
     * gathers back in as the form reforms.
     */
    static final class MistForm extends Effect {
        /**
         * BURST is the tick of the transformation; the crack, afterimage, pulse, bat burst and
         * smoke stream all time themselves from it.
         */
        private static final float BURST = 5;

        MistForm(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected boolean fadesOnEnd() {
            return true;
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            Entity e = entity();
            // After age 2, a missing or dead entity marks the effect finished; the render code
            // then reads endedAt to fade out.
            if (age > 2 && (e == null || !e.isAlive())) {
                finished = true;
            }
            if (age == (int) BURST) {
                Screen.vignette(0x2A0005).at(pos, 6f).strength(0.25f).time(1, 4, 8).play();
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            // gone measures the 8 ticks after endedAt when it has been set, and stays 0 otherwise.
            // Four ticks after the end, with partial tick 0.5, it is 4.5 / 8 = 0.5625.
            float gone = endedAt >= 0
                    ? Draw.clamp01((age - endedAt + d.partialTick) / 8f) : 0;
            // reform takes whichever is further along: the early end from gone, or the normal
            // reform between life - 6 and life + 4.
            float reform = Math.max(gone, Draw.ramp(time, life - 6, life + 4));
            float a = Draw.ramp(time, BURST, 8) * (1f - reform);
            // gather shrinks the smoke and bat radii toward the feet as reform grows, which draws
            // the cloud back into the body.
            float gather = 1f - Draw.easeIn(reform);

            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight();
            boolean inside = viewedFromInside(d, e);

            // The cracks grow over 0 to BURST and drop to zero within the following tick, so they
            // end as the burst happens.
            float crack = Draw.window(time, 0, BURST, BURST, BURST + 1);
            if (crack > 0 && !inside) {
                for (int k = 0; k < 4; k++) {
                    // Four crack sprites climb the body at 0.25, 0.45, 0.65 and 0.85 of its
                    // height, shifted 0.3 along EvolvedFxB.toCam.
                    Vec3 p = at.add(signed(k, 20) * 0.15, h * (0.25f + 0.2f * k),
                            signed(k, 21) * 0.15).add(EvolvedFxB.toCam(d, at).scale(0.3));
                    d.add(Tex.CRACK_GLOW).sprite(p, 0.3f + 0.15f * k * Draw.ramp(time, 0, BURST),
                            rand(k, 22) * 6f, Draw.argb(0.9f * crack, BLOOD_LIGHT));
                }
                d.add(Tex.GLOW).sprite(at.add(0, h * 0.55, 0), 1.2f, 0,
                        Draw.argb(0.3f * crack, BLOOD));
            }
            // The afterimage flashes around BURST, fading in over half a tick and out by BURST +
            // 7. It uses the body yaw for living entities and the entity yaw otherwise.
            float after = Draw.window(time, BURST - 0.5f, BURST, BURST + 1, BURST + 7);
            if (after > 0) {
                Afterimages.ghost(d, e, at,
                        e instanceof LivingEntity l ? l.yBodyRot : e.getYRot(),
                        BLOOD_LIGHT, 0.45f * after);
            }

            float pulse = 1f - Draw.ramp(time, BURST, BURST + 6);
            if (time >= BURST && pulse > 0 && !inside) {
                d.alpha(Tex.GLOW).sprite(at.add(0, 1, 0), 2.6f, 0,
                        Draw.argb(0.55f * pulse, BAT_BLACK));
                Paint.flash(d, at.add(0, 1, 0), 0.6f, BLOOD, 0.6f * pulse);
            }
            // Sixteen bats fly out from chest height, starting at BURST, along seeded directions
            // that are kept mostly level and always climbing.
            Paint.burst(time - BURST, 16, 26f, 2f, seed, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed, i);
                Vec3 p = at.add(0, 1.1, 0).add(dir.x * age * 0.28,
                        0.3 + age * 0.06 + Math.abs(dir.y) * age * 0.1,
                        dir.z * age * 0.28);
                Paint.sprite(d, Tex.BATS, false, p, 0.3f, 0,
                        Paint.frame(Tex.BATS, age + i, 28f, true), 0x2A0510,
                        (1f - f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
            });

            // The smoke, bats and eyes are skipped when a is negligible and reforming has not
            // begun; the reform bats need reform above 0.
            if (a <= 0.004f && reform <= 0) {
                return;
            }
            for (int k = 0; k < 12; k++) {
                // Even and odd puffs circle in opposite directions; in first person the ring is
                // widened by 1.6 so it surrounds the camera.
                float ang = k * Mth.TWO_PI / 12 + time * 0.05f * (k % 2 == 0 ? 1 : -1);
                float r = (0.5f + 0.5f * rand(k, 1)) * (inside ? 1.6f : 1f) * gather;
                Vec3 p = at.add(Mth.cos(ang) * r,
                        0.25 + k % 3 * 0.6 + 0.15 * Mth.sin(time * 0.1f + k),
                        Mth.sin(ang) * r);
                float al = 0.5f * a * EvolvedFxB.nearFade(d, p, 1.2f, 2.5f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 0.2f * rand(k, 2), ang,
                        (int) (time * 0.25f + k) % 16, k % 2 == 0 ? MIST : OLD_BLOOD, al);
            }

            Paint.stream(time - BURST, 0.6f, 24, life - BURST, (i, f, age) -> {
                Vec3 p = at.add(signed(i, 1) * 0.7 * gather, rand(i, 2) * 1.9 + f * 0.6,
                        signed(i, 3) * 0.7 * gather);
                // In first person, stream puffs within 1.3 of the camera are dropped so they do
                // not fill the view.
                if (inside && p.distanceTo(d.cam) < 1.3) {
                    return;
                }
                Paint.sprite(d, Tex.SMOKE, false, p, 0.45f + 0.7f * f, rand(i, 4) * 6f,
                        (int) (f * 15), i % 2 == 0 ? MIST : OLD_BLOOD,
                        0.5f * Draw.hump(f) * a);
            });

            for (int k = 0; k < 3; k++) {
                float ang = time * (0.22f + 0.06f * k) * (k == 1 ? -1 : 1) + k * 2.1f;
                float r = ((inside ? 2f : 1.2f) + 0.5f * k) * gather;
                Vec3 p = at.add(Mth.cos(ang) * r, 1.2 + 0.45 * k + 0.3 * Mth.sin(time * 0.3f + k),
                        Mth.sin(ang) * r);
                Paint.sprite(d, Tex.BATS, false, p, 0.24f, 0, Paint.frame(Tex.BATS, time + k * 2, 28f, true),
                        BAT_BLACK, Math.max(a, 0.6f * Draw.hump(reform))
                                * ending(d) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
            }

            if (!inside) {
                float open = Draw.window(time, 9, 12, life - 8, life - 4) * (1f - reform);
                // The eyes blink once every 31 ticks, between 24 and 26 into each cycle, where the
                // hump closes and reopens them.
                float blink = 1f - Draw.hump(Draw.ramp(time % 31, 24, 26));
                EpicB.eyePair(d, at.add(0, h * 0.88, 0), 0.09f, blink, 0xFF2040, 0.9f * open);
            }

            // While reforming, six bats converge from radius 3 onto chest height and are hidden
            // again once reform reaches 1.
            if (reform > 0 && reform < 1) {
                for (int k = 0; k < 6; k++) {
                    Vec3 dir = Draw.dir(seed + 5, k);
                    float r = 3f * (1f - Draw.easeIn(reform));
                    Vec3 p = at.add(0, 1.1, 0).add(dir.x * r, Math.abs(dir.y) * r * 0.5, dir.z * r);
                    Paint.sprite(d, Tex.BATS, false, p, 0.26f, 0,
                            Paint.frame(Tex.BATS, time + k * 3, 28f, true), BAT_BLACK,
                            Draw.hump(reform) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
                }
            }
        }
    }

    /**
     * Small mist puff: smoke and three bats scatter from pos, and a pair of red eyes shows between
     * ticks 1 and 11.
     */
    static final class MistPuff extends Effect {
        MistPuff(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Paint.burst(time, 7, life, 1f, seed, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed, i).scale(0.2 + f * 0.7));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.5f * f, i, (int) (f * 15),
                        i % 2 == 0 ? MIST : OLD_BLOOD,
                        0.6f * (1f - f) * EvolvedFxB.nearFade(d, p, 1f, 2.5f));
            });
            Paint.burst(time, 3, life + 4, 1f, seed + 1, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed + 1, i);
                Vec3 p = pos.add(dir.x * age * 0.3, 0.2 + age * 0.08, dir.z * age * 0.3);
                Paint.sprite(d, Tex.BATS, false, p, 0.24f, 0, Paint.frame(Tex.BATS, age, 28f, true),
                        BAT_BLACK, (1f - f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
            });
            EpicB.eyePair(d, pos.add(0, 0.6, 0), 0.08f, 1f, 0xFF2040,
                    0.8f * Draw.window(time, 1, 3, 7, 11) * EvolvedFxB.nearFade(d, pos, 1.5f, 3f));
        }
    }

    /**
     * Blood moon over the caster: the world darkens, a moon rises and nears, a beam shines down,
     * shockwaves repeat, and streams of sparks rise from nearby victims into the moon.
     */
    static final class BloodMoon extends Effect {
        private static final float RISEN = 20;
        private static final int MAX_VICTIMS = 8;

        /**
         * victims holds entity ids from the latest refresh; only the first victimCount slots are
         * current, and stale entries past that are never read.
         */
        private final int[] victims = new int[MAX_VICTIMS];
        private int victimCount;

        BloodMoon(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(0x3A0008).at(pos, 56f).strength(0.6f).time(20, life - 20, 30).play();
            Screen.vignette(0x2A0005).at(pos, 40f).strength(0.3f).time(20, life - 30, 20).play();
            Shake.add(pos, 0.4f, 10);
        }

        @Override
        protected void update() {
            // Refresh the nearby victims every fifth tick while the moon is up.
            if (age % 5 != 1 || level == null || age > life) {
                return;
            }
            // The search centres on the caster's current position when it resolves, and on pos
            // otherwise; the caster itself is excluded.
            Entity caster = entity();
            Vec3 c = caster != null ? caster.position() : pos;
            // The box reaches 10 horizontally and 4 vertically, and the filter then keeps only
            // entities under 10 blocks away (squared distance below 100).
            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(10, 4, 10),
                    e -> e.isAlive() && e != caster && e.distanceToSqr(c) < 100);
            // At most eight victims are kept, taken in the order the level query returns them.
            victimCount = Math.min(MAX_VICTIMS, near.size());
            for (int i = 0; i < victimCount; i++) {
                victims[i] = near.get(i).getId();
            }
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            // a fades the moon and most layers in over 16 ticks and out between life - 4 and life
            // + 14.
            float a = Draw.window(time, 0, 16, life - 4, life + 14);

            EpicB.darkenWorld(d, at, 0.9f * Draw.window(time, 0, 20, life - 6, life + 14),
                    NIGHT_RED);

            // rise eases to 1 by tick 26 and then drops by up to 0.4 after life - 4, so the moon
            // sinks partway back while it fades.
            float rise = Draw.easeOut(Draw.ramp(time, 0, RISEN + 6))
                    - 0.4f * Draw.easeIn(Draw.ramp(time, life - 4, life + 14));
            // Draw.dir(seed, 0) gives the moon a seeded horizontal bearing; a near-vertical
            // direction would flatten to almost nothing, so +X is used then.
            Vec3 flat = Draw.dir(seed, 0).multiply(1, 0, 1);
            flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.normalize();
            // Mth.lerp moves the moon from 14 out and 0.5 up at rise 0 to 4 out and 9.5 up at rise
            // 1. At the end, rise 0.6 puts it 8 out and 5.9 up.
            Vec3 moon = at.add(flat.scale(Mth.lerp(rise, 14f, 4f)))
                    .add(0, Mth.lerp(rise, 0.5f, 9.5f), 0);
            // The moon scale follows rise: 4.16 at rise 0 and 5.2 at rise 1.
            float ms = 5.2f * (0.8f + 0.2f * rise);

            d.add(Tex.GLOW).sprite(moon, ms * 2.1f, 0, Draw.argb(0.4f * a, BLOOD));
            d.alpha(Tex.MOON).sprite(moon, ms, 0, Draw.argb(a, 0xFFFFFF));
            d.add(Tex.FLARE).sprite(moon, ms * 1.45f, time * 0.005f, Draw.argb(0.2f * a, 0xFF5060));
            d.add(Tex.HALO).sprite(moon, ms * 1.5f, -time * 0.004f, Draw.argb(0.22f * a, 0xFF5060));

            // The beam cone spans the full distance from the moon to just above the caster's feet,
            // so its length follows the moon as it moves.
            Vec3 shaft = at.add(0, 0.2, 0).subtract(moon);
            EpicB.cone(d.add(Tex.BEAM), moon, shaft, (float) shaft.length(), 2.4f, 24, 0, 1, 0,
                    Draw.argb(0.16f * a, BLOOD), Draw.argb(0.06f * a, BLOOD));

            for (int k = 0; k < 6; k++) {
                float ang = time * 0.04f * (k % 2 == 0 ? 1f : -1.3f) + k * Mth.TWO_PI / 6;
                Vec3 p = moon.add(Mth.cos(ang) * ms * 0.8, Mth.sin(time * 0.05f + k) * 1.4,
                        Mth.sin(ang) * ms * 0.8);
                Paint.sprite(d, Tex.BATS, false, p, 0.5f, 0, Paint.frame(Tex.BATS, time + k * 3, 24f, true),
                        0x0A0204, a);
            }

            EpicB.circleShatter(d, Tex.CIRCLE_BLOOD, seed + 40, at, 5f, time, 12, 20,
                    BLOOD, 0.7f);

            // The glyph ring forms over ticks 0 to 8, then lifts 0.6 and widens 0.8 while it fades
            // between RISEN and RISEN + 4.
            float ring = Draw.ramp(time, 0, 8) * (1f - Draw.ramp(time, RISEN, RISEN + 4));
            EpicB.glyphRing(d, at.add(0, 1.0 + 0.6 * Draw.ramp(time, RISEN, RISEN + 4), 0),
                    Draw.UP, 2.4f + 0.8f * Draw.ramp(time, RISEN, RISEN + 4), 0.16f,
                    time * 0.04f, OLD_BLOOD, BLOOD, 0.8f * ring);
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), 11f, 0,
                    Draw.argb(0.14f * a, BLOOD));

            // Shockwaves repeat every 10 ticks from tick 9 until life + 2. At time 23, wave = (14
            // % 10) / 10 = 0.4, giving alpha 0.55 * 0.6 * a, or 0.33a.
            if (time >= RISEN - 11 && time < life + 2) {
                float wave = ((time - (RISEN - 11)) % 10) / 10f;
                Paint.shockwave(d, at, 1f + 9f * Draw.easeOut(wave), 0, BLOOD,
                        0.55f * (1f - wave) * a);
            }

            victimsToMoon(d, moon, time, a);

            Paint.stream(time, 0.15f, 10, life, (i, f, age) -> {
                float ang = rand(i, 3) * Mth.TWO_PI;
                float dist = 1.5f + 8.5f * Mth.sqrt(rand(i, 4));
                Vec3 p = at.add(Mth.cos(ang) * dist, 10f - f * 10f, Mth.sin(ang) * dist);
                Paint.along(d, Tex.STREAK, true, p, Draw.UP, 0.45f, 0.035f, 0xFF3050,
                        0.6f * Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1f, 2.5f));
            });
            Paint.stream(time, 0.5f, 34, life, (i, f, age) -> {
                float ang = rand(i, 1) * Mth.TWO_PI;
                float dist = 9f * Mth.sqrt(rand(i, 2));
                Vec3 p = at.add(Mth.cos(ang) * dist, f * 6, Mth.sin(ang) * dist);
                d.add(Tex.SPARK).sprite(p, 0.1f, 0,
                        Draw.argb(0.8f * Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1f, 2.5f), 0xFF3050));
            });
            for (int k = 0; k < 14; k++) {
                float ang = k * Mth.TWO_PI / 14 + time * 0.01f;
                float dist = 3f + 6f * rand(k, 5);
                Vec3 p = at.add(Mth.cos(ang) * dist, 0.35, Mth.sin(ang) * dist);
                Paint.sprite(d, Tex.SMOKE, false, p, 1.3f + 0.6f * rand(k, 6), ang,
                        (int) (time * 0.2f + k) % 16, k % 2 == 0 ? MIST : OLD_BLOOD,
                        0.35f * a * EvolvedFxB.nearFade(d, p, 1.2f, 3f));
            }

            EpicB.eyes(d, seed + 5, at, 9f, 2.2f, time, RISEN, life + 8, 8, 0xFF2040, 0.9f);
        }

        /**
         * Draws a spark stream from each cached victim to the moon, starting 10 ticks before
         * RISEN.
         */
        private void victimsToMoon(Draw d, Vec3 moon, float time, float a) {
            if (level == null || time < RISEN - 10) {
                return;
            }
            for (int v = 0; v < victimCount; v++) {
                // Ids are resolved again each frame, and victims that are gone or dead are
                // skipped, even when the cache still lists them.
                Entity e = level.getEntity(victims[v]);
                if (e == null || !e.isAlive()) {
                    continue;
                }
                Vec3 from = middle(e, d, e.position());
                // Adding the victim id to the seed gives each victim its own wobble pattern in the
                // noise offsets.
                long s = seed + 100 + victims[v];
                Paint.stream(time, 2f, 20, life, (i, f, age) -> {
                    Vec3 p = from.lerp(moon, Draw.easeIn(f)).add(
                            Draw.noise(s + i, age * 0.15f) * 0.6, 0, Draw.noise(s + i + 7, age * 0.15f) * 0.6);
                    float al = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1f, 2.5f);
                    if (al > 0.004f) {
                        d.add(Tex.SPARK).sprite(p, 0.11f, 0, Draw.argb(al, BLOOD_LIGHT));
                    }
                });
            }
        }
    }

    /**
     * Grave rise: a necrotic circle and glyph ring that break at BREAK, a cracking scar, debris,
     * three grasping hands rising out of the ground, a ring of green flames, spiralling souls,
     * embers and smoke.
     */
    static final class GraveRise extends Effect {
        private static final float BREAK = 5;
        private @Nullable Debris chips;

        GraveRise(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(0x0A140C).at(pos, 32f).strength(0.15f).time(4, 22, 20).play();
        }

        @Override
        protected void update() {
            // The ground shake and upward kick fire once, on the tick where age equals BREAK.
            if (age == (int) BREAK) {
                Shake.add(pos, 0.35f, 6);
                Shake.kick(pos, new Vec3(0, 1, 0), 0.8f, 6);
            }
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 at = pos;

            EpicB.circleShatter(d, Tex.CIRCLE_NECRO, seed + 40, at, 1.6f, time, 4, BREAK, NECRO, 0.9f);
            // The glyph ring fades in by tick 3, then lifts 0.5 and fades out over BREAK to BREAK
            // + 2.
            float ring = Draw.ramp(time, 0, BREAK - 2) * (1f - Draw.ramp(time, BREAK, BREAK + 2));
            EpicB.glyphRing(d, at.add(0, 0.25 + 0.5 * Draw.ramp(time, BREAK, BREAK + 2), 0), Draw.UP,
                    1.9f, 0.12f, -time * 0.06f, 0x0A1A12, NECRO, 0.75f * ring);

            // The crack grows from 0.5 to 1.4 by tick 7. It is shared by both scar layers,
            // together with spin, so the glow layer overlays the dark crack.
            float crack = 0.5f + 0.9f * Draw.easeOut(Draw.ramp(time, 0, BREAK + 2));
            float spin = rand(0, 1) * 6f;
            EpicB.scar(d, Tex.CRACK, false, at, crack, spin, time, 0, 2, life + 14, 0xFFFFFF, 0.85f);
            EpicB.scar(d, Tex.CRACK_GLOW, true, at.add(0, 0.01, 0), crack, spin, time,
                    0, 2, life + 6, NECRO, 0.8f * (0.75f + 0.25f * Mth.sin(time * 0.6f)));

            if (chips == null && time >= BREAK && level != null) {
                chips = new Debris(level, at, seed + 1, 9, 0.08f, 0.38f, 0.14f);
            }
            if (chips != null) {
                chips.draw(d, time - BREAK, 1f);
            }
            EpicB.dustRing(d, seed + 2, at, time, BREAK, BREAK + 7, 0.4f, 1.8f, 10, 0x3A3A30, 0.5f);

            // Three hands are staggered 1.5 ticks apart, starting at ticks 5, 6.5 and 8. They are
            // placed on a ring of radius 1 and sink away on matching staggered ticks near the end.
            for (int k = 0; k < 3; k++) {
                float t0 = BREAK + k * 1.5f;
                float up = Draw.easeOut(Draw.ramp(time, t0, t0 + 5))
                        * (1f - Draw.easeIn(Draw.ramp(time, life - 6 + k, life + 4 + k)));
                if (up <= 0) {
                    continue;
                }
                float ang = k * Mth.TWO_PI / 3 + rand(k, 2);
                float h = 0.85f + 0.2f * rand(k, 3);
                // The hand's bottom starts h + 0.05 below the ground and rises to 0.05 below at up
                // = 1, so the hand emerges from fully buried to standing.
                Vec3 base = at.add(Mth.cos(ang) * 1 ,
                        -h * (1f - up) - 0.05, Mth.sin(ang) * 1);
                float near = EvolvedFxB.nearFade(d, base.add(0, h * 0.5, 0), 0.9f, 2f);
                d.alpha(Tex.DEAD_GRASP).upright(base.x, base.y, base.z, h * 0.25f, h,
                        Tex.FULL, Draw.argb(0.95f * near, 0xC8D0B8));
                d.add(Tex.DEAD_GRASP).upright(base.x, base.y, base.z, h * 0.27f, h * 1.02f,
                        Tex.FULL, Draw.argb(0.3f * near, NECRO));
            }

            // burn lights the six flames on a ring of radius 1.5 from BREAK - 1 and dims them
            // between life - 8 and life + 4.
            float burn = Draw.window(time, BREAK - 1, BREAK + 2, life - 8, life + 4);
            for (int k = 0; k < 6; k++) {
                float ang = k * Mth.TWO_PI / 6 + time * 0.03f;
                Vec3 base = at.add(Mth.cos(ang) * 1.5, -0.05, Mth.sin(ang) * 1.5);
                Paint.flame(d, Tex.FIRE, true, base, 0.18f, 0.7f + 0.4f * rand(k, 4),
                        Paint.frame(Tex.FIRE, time + k * 3f, 24f, true), NECRO, 0.7f * burn);
            }

            // Souls spiral upward to 2.6 while their radius narrows from 0.9 to 0.36, and spawning
            // stops at life - 6.
            Paint.stream(time, 0.8f, 18, life - 6, (i, f, age) -> {
                float ang = rand(i, 5) * Mth.TWO_PI + f * 4f;
                float r = 0.9f * (1f - 0.6f * f);
                Vec3 p = at.add(Mth.cos(ang) * r, f * 2.6, Mth.sin(ang) * r);
                Paint.sprite(d, Tex.SOUL, true, p, 0.34f, 0,
                        Paint.frame(Tex.SOUL, age + i * 3, 24f, true), NECRO,
                        Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
            });

            EpicB.embers(d, seed + 6, at, time, BREAK, life, 1.2f, 2.2f, 0.06f, NECRO, 0.8f);
            EpicB.smoke(d, seed + 7, at, time, BREAK + 4, life + 4, 0.8f, 1.6f, 0x2A3A24, 0.4f);
        }
    }

    /**
     * Miasma pool on the ground: the world darkens, cracks seep out, and a spreading rot field
     * builds fog patches, tendrils, smoke, skulls, rising souls and eyes. A final release of souls
     * plays as it ends.
     */
    static final class Miasma extends Effect {
        /**
         * ROLL is the tick the fog rolls out; the screen cues, the spread and the field alpha all
         * key off it.
         */
        private static final float ROLL = 8;

        Miasma(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(ROT_DARK).at(pos, 32f).strength(0.25f).time((int) ROLL, life - 10, 20).play();
            Screen.vignette(0x0A1408).at(pos, 10f).strength(0.25f).time((int) ROLL, life - 20, 15).play();
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = size;
            // a gates the field layers, opening over ROLL - 2 to ROLL + 12 and closing between
            // life - 4 and life + 16; spread eases the field radius out over the same start.
            float a = Draw.window(time, ROLL - 2, ROLL + 12, life - 4, life + 16);
            float spread = Draw.easeOut(Draw.ramp(time, ROLL - 2, ROLL + 14));

            EpicB.darkenWorld(d, pos, 0.45f * Draw.window(time, 0, ROLL, life - 4, life + 16),
                    ROT_DARK);

            EpicB.circleShatter(d, Tex.CIRCLE_NECRO, seed + 40, pos, r * 0.8f, time, 5, 8, ROT_GREY, 0.8f);

            // seep grows the crack decal from 0.6 to 2.8 over the first ROLL ticks. The glow layer
            // uses the same size and the same rand(0, 30) rotation as the dark layer.
            float seep = 0.6f + 2.2f * Draw.easeOut(Draw.ramp(time, 0, ROLL));
            EpicB.scar(d, Tex.CRACK, false, pos, seep, rand(0, 30) * 6f, time,
                    0, 2, life + 16, 0x1A2A10, 0.85f);
            // The glow crack ends at life * 0.4, long before the dark crack, which lasts to life +
            // 16.
            EpicB.scar(d, Tex.CRACK_GLOW, true, pos.add(0, 0.01, 0), seep, rand(0, 30) * 6f,
                    time, 0, 2, life * 0.4f, NECRO, 0.7f);

            // The darkening and scars are drawn before this check, so they still show while the
            // field itself is negligible.
            if (a <= 0.004f) {
                return;
            }

            d.alpha(Tex.VOID_SWIRL).ground(pos.add(0, 0.05, 0), r * 1.05f * spread, time * 0.01f,
                    Draw.argb(0.55f * a, ROT_DARK));

            EpicB.dustRing(d, seed + 1, pos, time, ROLL - 2, ROLL + 12, 0.5f, r, 18, ROT_FOG, 0.6f);

            // Three flat fog patches are stacked 0.25 apart; each higher one is slightly smaller
            // and fainter, and neighbours turn in opposite directions.
            for (int k = 0; k < 3; k++) {
                float y = 0.15f + 0.25f * k;
                d.alpha(Tex.ENERGY).patch(pos.add(0, y, 0), Draw.UP,
                        r * (1.05f - 0.12f * k) * spread, 2.5f,
                        time * 0.004f * (k % 2 == 0 ? 1 : -1) + k,
                        Draw.argb((0.6f - 0.15f * k) * a, 0x2A3A20));
            }

            // Six tendrils run from the centre out to the rim of the spreading field; their
            // midpoints sway with a sine of time, so they curl.
            for (int k = 0; k < 6; k++) {
                float ang = k * Mth.TWO_PI / 6 + rand(k, 9);
                float reach = r * 0.95f * spread;
                Vec3 tip = pos.add(Mth.cos(ang) * reach, 0.12, Mth.sin(ang) * reach);
                float sway = ang + 0.5f * Mth.sin(time * 0.05f + k);
                Vec3 bend = pos.add(Mth.cos(sway) * reach * 0.5, 0.15, Mth.sin(sway) * reach * 0.5);
                Paint.strand(d, Tex.TENDRIL, false, pos.add(0, 0.12, 0), bend, tip,
                        12, 0.22f, 0x1A2414, 0.8f * a, time * 0.05f, 0.3f, 0);
            }

            for (int k = 0; k < 16; k++) {
                float ang = rand(k, 1) * Mth.TWO_PI + time * 0.006f * (k % 2 == 0 ? 1 : -1);
                float dist = r * 0.9f * Mth.sqrt(rand(k, 2)) * spread;
                Vec3 p = pos.add(Mth.cos(ang) * dist, 0.4 + rand(k, 3) * 0.5, Mth.sin(ang) * dist);
                float breathe = 0.85f + 0.15f * Mth.sin(time * 0.05f + k);
                Paint.sprite(d, Tex.SMOKE, false, p, (1.2f + rand(k, 4)) * breathe, ang,
                        (int) (time * 0.3f + k) % 16, k % 2 == 0 ? ROT_FOG : 0x3A2E44,
                        0.4f * a * EvolvedFxB.nearFade(d, p, 1.2f, 3f));
            }

            EpicB.skulls(d, seed + 3, pos, time, ROLL + 4, life - 10, 7f,
                    r * 0.75f, 1.6f, 0.45f, 0x0A1208, 0xB8E8A0, 0.75f * a);

            Paint.stream(time, 1.5f, 20, life - 10, (i, f, age) -> {
                float ang = rand(i, 7) * Mth.TWO_PI;
                float dist = r * Mth.sqrt(rand(i, 8));
                Vec3 p = pos.add(Mth.cos(ang) * dist, 0.2 + f * 2, Mth.sin(ang) * dist);
                Paint.sprite(d, Tex.SOUL, true, p, 0.28f, 0,
                        Paint.frame(Tex.SOUL, age + i, 24f, true), 0x9AE0A0,
                        0.8f * Draw.hump(f) * a);
            });

            EpicB.eyes(d, seed + 4, pos, r * 0.9f, 1.3f, time,
                    ROLL + 6, life + 8, 6, 0xB8FF90, 0.8f);

            // The closing souls start at life - 8 and spawn for 16 ticks, rising to 5.5. They are
            // not scaled by a, so they keep showing while the field fades.
            Paint.stream(time - (life - 8), 0.6f, 22, 16, (i, f, age) -> {
                float ang = rand(i, 12) * Mth.TWO_PI;
                float dist = r * 0.8f * Mth.sqrt(rand(i, 13));
                Vec3 p = pos.add(Mth.cos(ang) * dist, 0.5 + f * 5, Mth.sin(ang) * dist);
                Paint.sprite(d, Tex.SOUL, true, p, 0.3f, 0,
                        Paint.frame(Tex.SOUL, age + i, 24f, true), 0x9AE0A0,
                        0.8f * Draw.hump(f));
            });
        }
    }

    /**
     * Soul pillar: the world darkens, a circle breaks, and at ERUPT a column of blue fire erupts
     * with debris, climbing glyph rings and a skull. Souls then flow into the eyes of the nearest
     * ALBERT mob, which burn until the end.
     */
    static final class SoulPillar extends Effect {
        private static final float ERUPT = 6;
        private static final float EYES = 16;

        /**
         * albert holds the found mob's id, or -1 until one is found; once set, it is not searched
         * again.
         */
        private int albert = -1;
        private @Nullable Debris chips;

        SoulPillar(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(SOUL_DARK).at(pos, 40f).strength(0.30f).time(6, 26, 20).play();
        }

        @Override
        protected void update() {
            if (age == (int) ERUPT) {
                // At eruption, every frozen target is paused for 2 ticks, the screen flashes, the
                // FOV punches in, and a downward kick shakes the camera.
                HitStop.freezeAll(2);
                Screen.flash(0xA8C8FF).at(pos, 32f).strength(0.5f).time(0, 1, 5).play();
                Screen.fov(-4f).at(pos, 32f).time(1, 0, 6).play();
                Shake.add(pos, 0.8f, 10);
                Shake.kick(pos, new Vec3(0, -1, 0), 2f, 8);
            }
            // The search runs on even ticks from age 8 (EYES - 8) until a match is found, which
            // leaves time before the soul flow begins at EYES - 4.
            if (albert < 0 && age >= EYES - 8 && age % 2 == 0 && level != null) {
                Mob found = null;
                // best starts at 9, so only an ALBERT closer than 3 blocks (squared distance 9)
                // counts; among those, the closest wins.
                double best = 9;
                for (Mob m : level.getEntitiesOfClass(Mob.class,
                        new AABB(pos, pos).inflate(3, 4, 3),
                        m -> m.getType() == ModEntities.ALBERT)) {
                    double dd = m.distanceToSqr(pos);
                    if (dd < best) {
                        best = dd;
                        found = m;
                    }
                }
                if (found != null) {
                    albert = found.getId();
                }
            }
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 at = pos;

            EpicB.darkenWorld(d, at, 0.45f * Draw.window(time, 0, ERUPT - 2, life - 10, life + 10),
                    SOUL_DARK);

            EpicB.circleShatter(d, Tex.CIRCLE_NECRO, seed + 40, at, 3f, time, 5, ERUPT, 0x8FA6D8, 0.95f);
            float ring = Draw.ramp(time, 0, ERUPT - 2) * (1f - Draw.ramp(time, ERUPT, ERUPT + 1));
            EpicB.glyphRing(d, at.add(0, 0.2, 0), Draw.UP, 3.3f, 0.16f, time * 0.03f,
                    SOUL_DARK, SOUL, 0.8f * ring);

            // Souls spiral inward from radius 3.5 toward the centre before the eruption, and the
            // burst is no longer drawn after ERUPT + 1.
            if (time < ERUPT + 1) {
                Paint.burst(time, 10, 6f, 1.5f, seed + 3, (i, f, age) -> {
                    float ang = rand(i, 4) * Mth.TWO_PI + f * 3f;
                    float r = 3.5f * (1f - Draw.easeIn(f));
                    Vec3 p = at.add(Mth.cos(ang) * r, 0.4 + f * 1.2, Mth.sin(ang) * r);
                    Paint.sprite(d, Tex.SOUL, true, p, 0.3f, 0,
                            Paint.frame(Tex.SOUL, age + i, 24f, true), SOUL,
                            Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
                });
            }

            EpicB.impact(d, at, time - ERUPT, 4.5f, SOUL, 1f);
            if (chips == null && time >= ERUPT && level != null) {
                chips = new Debris(level, at, seed + 11, 14, 0.18f, 0.45f, 0.16f);
            }
            if (chips != null) {
                chips.draw(d, time - ERUPT, 1f);
            }

            // burn sustains the pillar fire from ERUPT to ERUPT + 2, then dies down between EYES +
            // 2 and EYES + 18; the flame heights also shrink to 0.4 of full as it fades.
            float burn = Draw.window(time, ERUPT, ERUPT + 2, EYES + 2, EYES + 18);
            if (burn > 0) {
                for (int i = 0; i < 10; i++) {
                    float ang = i * Mth.TWO_PI / 10 + rand(i, 1);
                    Vec3 base = at.add(Mth.cos(ang) * 0.7, -0.1, Mth.sin(ang) * 0.7);
                    int frame = Paint.frame(Tex.FIRE, time + i * 3f, 24f, true);
                    Paint.flame(d, Tex.FIRE, true, base, 0.45f, (2.6f + rand(i, 2))
                            * (0.4f + 0.6f * burn), frame, SOUL, 0.8f * burn);
                    // The inner white flames reuse the outer flame's frame plus 7, so the two
                    // layers do not animate in step.
                    Paint.flame(d, Tex.FIRE, true, base, 0.25f, (1.8f + rand(i, 3))
                            * (0.4f + 0.6f * burn), frame + 7, SOUL_WHITE, 0.6f * burn);
                }
                d.add(Tex.RAYS).tube(at, Draw.UP, 5.5f, 0.9f, 0.7f, 24, 1,
                        time * 0.02f, 2f, 0, 1f, Draw.argb(0.55f * burn, SOUL),
                        Draw.argb(0, SOUL), 0);
                for (int k = 0; k < 2; k++) {
                    EpicB.helix(d.add(Tex.FLAME_STREAK), at, Draw.UP, 1.1f, 0.5f,
                            5.5f * burn, 1.4f, k * Mth.PI + time * 0.25f, 18, 0.25f,
                            Draw.argb(0.6f * burn, SOUL), time * 0.3f);
                }
            }

            // Two glyph rings climb 5 blocks, starting 4 ticks apart from ERUPT, and narrow from
            // 1.4 to 0.9. Each ring is only drawn while its climb is strictly between 0 and 1.
            for (int k = 0; k < 2; k++) {
                float climb = Draw.ramp(time, ERUPT + k * 4, ERUPT + k * 4 + 14);
                if (climb <= 0 || climb >= 1) {
                    continue;
                }
                EpicB.glyphRing(d, at.add(0, 0.5 + 5f * Draw.easeOut(climb), 0), Draw.UP,
                        1.4f - 0.5f * climb, 0.1f, time * 0.08f * (k == 0 ? 1 : -1),
                        SOUL_DARK, SOUL, Draw.hump(climb));
            }

            // The skull hangs 2.8 above the pillar from ERUPT + 1 until it fades out by EYES + 4.
            float skull = Draw.window(time, ERUPT + 1, ERUPT + 4, EYES - 2, EYES + 4);
            if (skull > 0) {
                Vec3 sp = at.add(0, 2.8, 0);
                d.alpha(Tex.SKULL).sprite(sp, 1.3f, 0, Draw.argb(0.3f * skull, SOUL_DARK));
                d.add(Tex.SKULL).sprite(sp, 1.25f, 0, Draw.argb(0.3f * skull, SOUL));
            }

            Paint.stream(time - ERUPT, 0.7f, 20, life - ERUPT - 10, (i, f, age) -> {
                Vec3 p = at.add(signed(i, 4) * 1.2, f * 3.5, signed(i, 5) * 1.2);
                Paint.sprite(d, Tex.SOUL, true, p, 0.3f, 0,
                        Paint.frame(Tex.SOUL, age + i, 24f, true), SOUL,
                        Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
            });

            eyes(d, time);

            // The outer ring of eight small flames on radius 2.4 lights up after the pillar dies,
            // from EYES + 2, and burns until life + 12.
            float ember = Draw.window(time, EYES + 2, EYES + 8, life, life + 12);
            for (int k = 0; k < 8; k++) {
                float ang = k * Mth.TWO_PI / 8 + rand(k, 6);
                Vec3 base = at.add(Mth.cos(ang) * 2.4, -0.05, Mth.sin(ang) * 2.4);
                Paint.flame(d, Tex.FIRE, true, base, 0.16f, 0.5f + 0.3f * rand(k, 7),
                        Paint.frame(Tex.FIRE, time + k * 5f, 24f, true), SOUL, 0.7f * ember);
            }

            EpicB.embers(d, seed + 6, at, time, ERUPT, life, 2.2f, 3.2f, 0.07f, SOUL, 0.9f);
            EpicB.scar(d, Tex.SCORCH, false, at, 2.2f, rand(0, 8) * 6f, time,
                    ERUPT, 3, life + 16, 0x8090B0, 0.6f);
            EpicB.scar(d, Tex.CRACK_GLOW, true, at.add(0, 0.01, 0), 2f, rand(0, 8) * 6f,
                    time, ERUPT, 2, life + 4, SOUL, 0.55f);
        }

        /**
         * Sends two souls from the pillar into the found mob's eyes, then lights its eyes; nothing
         * is drawn without a live found mob.
         */
        private void eyes(Draw d, float time) {
            if (albert < 0 || level == null || time < EYES - 4) {
                return;
            }
            Entity e = level.getEntity(albert);
            if (e == null || !e.isAlive()) {
                return;
            }
            // The eye point sits 0.25 ahead of the mob's eye position, along its view direction.
            Vec3 eye = e.getEyePosition(d.partialTick).add(e.getViewVector(d.partialTick).scale(0.25));

            // flow carries the souls from heights 1.6 and 2.4 into the eye between EYES - 4 and
            // EYES + 2, shrinking them to half size; they stop once flow reaches 1.
            float flow = Draw.ramp(time, EYES - 4, EYES + 2);
            if (flow < 1) {
                for (int k = 0; k < 2; k++) {
                    Vec3 from = pos.add(0, 1.6 + k * 0.8, 0);
                    Vec3 p = from.lerp(eye, Draw.easeIn(flow));
                    Paint.sprite(d, Tex.SOUL, true, p, 0.32f * (1f - 0.5f * flow), 0,
                            Paint.frame(Tex.SOUL, time + k * 5f, 24f, true), SOUL,
                            Draw.hump(flow));
                }
            }

            float burn = Draw.window(time, EYES, EYES + 2, life + 6, life + 16);
            EpicB.eyePair(d, eye, 0.09f, 1f, SOUL, burn
                    * (0.85f + 0.15f * Mth.sin(time * 0.5f)));
        }
    }

    /**
     * Soul dispersal: a flash, rising sparkles, spiralling souls, a thin helix and a little smoke,
     * tinted by the cue colour.
     */
    static final class SoulFade extends Effect {

        SoulFade(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // A cue colour of 0 falls back to SOUL.
            int rgb = color == 0 ? SOUL : color;
            float near = EvolvedFxB.nearFade(d, pos, 0.9f, 2f);
            // h is the height of the body the sparkles spread over; a size of 0.1 or less falls
            // back to 1.8.
            float h = size > 0.1f ? size : 1.8f;

            Paint.flash(d, pos, 0.4f, rgb, 0.6f * (1f - Draw.ramp(time, 0, 4)) * near);
            Paint.burst(time, 12, 16f, 6f, seed + 2, (i, f, age) -> {
                Vec3 p = pos.add(signed(i, 6) * 0.35,
                        (rand(i, 7) - 0.5) * h * 0.8 + f * 1.4, signed(i, 8) * 0.35);
                d.add(Tex.SPARKLE).sprite(p, 0.10f * (1f - f) + 0.02f, age * 0.1f,
                        Draw.argb(0.9f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f),
                                Draw.whiter(rgb, 0.4f)));
            });
            // Five souls spiral upward 1.8 over the effect's life, while their radius narrows from
            // 0.4 to 0.2.
            Paint.burst(time, 5, life, 3f, seed, (i, f, age) -> {
                float ang = rand(i, 3) * Mth.TWO_PI + f * 3f;
                float r = 0.4f * (1f - 0.5f * f);
                Vec3 p = pos.add(Mth.cos(ang) * r, f * 1.8, Mth.sin(ang) * r);
                Paint.sprite(d, Tex.SOUL, true, p, 0.30f, 0,
                        Paint.frame(Tex.SOUL, age + i, 24f, true), rgb,
                        Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
            });

            // The helix grows from 0.6 to 2.0 tall across the life, and its alpha follows a hump
            // over the same span.
            float rise = Draw.ramp(time, 0, life);
            EpicB.helix(d.add(Tex.WIND), pos, Draw.UP, 0.35f, 0.1f,
                    0.6f + 1.4f * rise, 1.2f, time * 0.3f, 10, 0.06f,
                    Draw.argb(0.5f * Draw.hump(rise) * near, rgb), time * 0.3f);

            Paint.burst(time, 4, 16f, 1f, seed + 1, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed + 1, i).scale(0.2 + f * 0.5));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.4f * f, i, (int) (f * 15),
                        0x9A9AA8, 0.5f * (1f - f) * EvolvedFxB.nearFade(d, p, 0.9f, 2f));
            });
        }
    }
}
