/*
 * Client-side renderers for a family of ability cues, each a nested class that extends Effect,
 * Flyer or Follow and is built from one Vfx.CueS2C. Each render(Draw) works out most of what it
 * draws from time(d), the cue's pos, dir, size, color and seed, and the caster's current pose, and
 * splits the timeline into phases around a tick constant such as LISTEN, FALL, LOOSE, ROAR, SCARS
 * or the BLOWS array. update() runs once per tick and compares the integer age against those same
 * constants to fire one-off hit stops, shakes and screen effects, so the two must stay in step.
 * Per-effect state is limited to Afterimages buffers, the kick's landing point and lazily built
 * Debris.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Glyphs;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renderers for the Dwarf, Elf and Beast effects.
 */
final class DwarfElfBeastFx {

    /**
     * Shared tints as 24-bit values with no alpha. Draw.argb adds the opacity at each use, and
     * several effects fall back to one of these when the cue's color is 0.
     */
    static final int SENSE = 0x7FE0FF, FORGE = 0xFFB050, ROYAL = 0xFFD24A, SPIRIT = 0xB8F0A0, BREEZE = 0xC8F0E0,
            BEAST = 0xF0C050, CLAW_ORANGE = 0xFF9A3A, ANVIL = 0xD08A3A, CHERRY = 0xFF3A1A, GOLD_HOT = 0xFFD050,
            SKY_GLYPH = 0x7FC870, MANE = 0xE8A030;

    /**
     * Holds only nested classes and is never instantiated.
     */
    private DwarfElfBeastFx() {
    }

    /**
     * Flattens a direction onto the ground plane and normalises it, so pitch does not move the
     * result up or down.
     */
    private static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // A straight-down or straight-up look leaves almost nothing after flattening, so a squared
        // length under 1e-6 falls back to +Z and normalize never divides by near zero. For
        // example, (0.6, -0.8, 0) becomes (1, 0, 0).
        return h.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** A listening glow at the temple, then rings pulsing out along the ground. */
    static final class Sonar extends Effect {
        /**
         * Tick at which listening ends and the pulses begin. The temple glow, the three rings and
         * the flash are all placed relative to it.
         */
        private static final float LISTEN = 3f;

        Sonar(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // A color of 0 means the cue carried no tint, so SENSE is used.
            int tint = color == 0 ? SENSE : color;

            // sparks gather at the temple before the pulses go out
            float listen = Draw.window(time, 0, 1.5f, LISTEN, LISTEN + 2);
            // The window bounds 0, 1.5, 3 and 5 keep this phase running into the first ring, which
            // starts at tick 3.
            if (listen > 0) {
                // The temple sits a fixed 1.75 above pos rather than being read from the entity's
                // height.
                Vec3 temple = pos.add(0, 1.75, 0);
                // nearFade is evaluated per point, once here at the temple and again for each
                // spark below, so every sprite gets its own factor.
                float near = EvolvedFxB.nearFade(d, temple, 1, 2.5f);
                d.add(Tex.GLOW).sprite(temple, 0.5f, 0, Draw.argb(0.5f * listen * near, tint));
                // Each spark starts 1.6 from the temple along a seeded direction and eases in. The
                // seed + 1 offset keeps this sequence apart from other draws on the same seed.
                Paint.burst(time, 8, 4, 0.5f, seed + 1, (i, f, age) -> {
                    Vec3 from = temple.add(Draw.dir(seed + 1, i).scale(1.6));
                    Vec3 p = from.lerp(temple, Draw.easeIn(f));
                    d.add(Tex.SPARK).sprite(p, 0.06f, 0,
                            Draw.argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5f), tint));
                });
            }

            // Three pulses are staggered by 4 ticks, each spanning 12. Ring 0 covers ticks 3 to
            // 15, ring 1 covers 7 to 19 and ring 2 covers 11 to 23.
            for (int k = 0; k < 3; k++) {
                float w = Draw.ramp(time, LISTEN + 4 * k, LISTEN + 4 * k + 12);
                // Rings that have not started or have finished are skipped, so nothing is drawn at
                // zero or full progress.
                if (w <= 0 || w >= 1) {
                    continue;
                }
                // Radius grows toward the cue's size, while opacity falls as 1 - w.
                float r = size * Draw.easeOut(w);
                d.add(Tex.RING_SHARP).ground(pos.add(0, 0.08, 0), r, 0, Draw.argb(0.9f * (1 - w), tint));
                // Both radii are r, so the rays form a straight wall 1.4 high at the ring's edge,
                // fading from 0.3 alpha to none.
                d.add(Tex.RAYS).tube(pos, Draw.UP, 1.4f, r, r, 48, 1, 0, 6, 0, 1,
                        Draw.argb(0.3f * (1 - w), tint), Draw.argb(0, tint), 0);
                EpicB.shell(d.add(Tex.BEAM), pos, r, true, Draw.argb(0.3f * (1 - w), tint), 1);
            }
            // The flash rises over ticks 3 to 3.5 and falls over 4 to 9, so it peaks just as the
            // first ring leaves.
            Paint.flash(d, pos.add(0, 0.2, 0), 0.8f, tint, 0.8f * Draw.window(time, LISTEN, LISTEN + 0.5f, LISTEN + 1, LISTEN + 6));
        }
    }

    /**
     * Three hammer blows at the hands, throwing sparks while the work glows
     * hot and then cools.
     */
    static final class Forge extends Effect {
        /**
         * Ticks of the three blows. update fires on them, render times each blow's sparks from
         * them, and the heat and cool ramps read the first and last entries, so the entries must
         * stay ascending.
         */
        private static final float[] BLOWS = {4, 9, 13};

        Forge(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            for (float b : BLOWS) {
                // age is an int, so a fractional entry would truncate. A blow at 4.5 would freeze
                // and shake at tick 4 while its sparks start at 4.5.
                if (age == (int) b) {
                    // Each blow freezes the caster for one tick and kicks the camera straight
                    // down.
                    HitStop.freeze(entityId, 1);
                    Shake.kick(pos, new Vec3(0, -1, 0), 0.6f, 4);
                }
            }
        }

        @Override
        protected int tail() {
            // Equals the life + 16 end of the glow fade in render, so the two should change
            // together.
            return 16;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // The hands point lies 0.7 ahead along the flattened view direction and 0.65 below the
            // eyes, so looking up or down does not move it. Without an entity it falls back to 1
            // above pos.
            Vec3 hands = e == null ? pos.add(0, 1, 0) : e.getEyePosition(d.partialTick).add(horizontal(e.getViewVector(d.partialTick)).scale(0.7))
                    .add(0, -0.65, 0);
            float near = EvolvedFxB.nearFade(d, hands, 0.8f, 2);

            // the anvil — a rune wheel under the working hands
            float anvil = Draw.window(time, 0, 2, life, life + 6);
            // The rune wheel sits 0.18 under the hands and turns with time. Its window fades it in
            // over 2 ticks and out over life to life + 6.
            EpicB.glyphRing(d, hands.add(0, -0.18, 0), Draw.UP, 0.5f, 0.07f, time * 0.04f, 0x2A1404, ANVIL, 0.85f * anvil * near);
            d.add(Tex.GLOW).ground(hands.add(0, -0.2, 0), 0.7f, 0, Draw.argb(0.25f * anvil * near, ANVIL));

            // Every blow whose tick has passed draws its own flash, flare, ring and sparks. since
            // restarts at 0 for each blow, so all three play the same sequence shifted in time.
            for (int blow = 0; blow < BLOWS.length; blow++) {
                float since = time - BLOWS[blow];
                if (since < 0) {
                    continue;
                }
                // The flash fades over 4 ticks after its blow, the flare over 3 and the widening
                // ring over 5.
                Paint.flash(d, hands, 0.8f, FORGE, (1 - Draw.ramp(since, 0, 4)) * near);
                Paint.flare(d, hands, (1 - Draw.ramp(since, 0, 3)) * 1.6f, blow, 0xFFF0C0, (1 - Draw.ramp(since, 0, 3)) * near);
                d.add(Tex.RING_SOFT).sprite(hands, 0.2f + 1.1f * Draw.easeOut(Draw.ramp(since, 0, 5)), 0,
                        Draw.argb(0.35f * (1 - Draw.ramp(since, 0, 5)) * near, FORGE));
                // Spacing the seed by 17 per blow gives each blow its own spark pattern.
                long s = seed + blow * 17L;
                Paint.burst(since, 26, 14, 1, s, (i, f, age) -> {
                    Vec3 dir = Draw.dir(s, i);
                    // abs(dir.y) plus 0.1 makes every spark start upward at 0.1 to 0.46 per tick,
                    // with 0.32 of the direction's horizontal part.
                    Vec3 vel = new Vec3(dir.x * 0.32, Math.abs(dir.y) * 0.36 + 0.1, dir.z * 0.32);
                    // Position follows vel * age - 0.02 age², a parabola whose slope is exactly
                    // the motion vector below, so each streak lies along its path. A spark thrown
                    // straight up peaks at age 0.46 / 0.04 = 11.5.
                    Vec3 p = hands.add(vel.scale(age)).add(0, -0.02 * age * age, 0);
                    Vec3 motion = vel.add(0, -0.04 * age, 0);
                    Paint.along(d, Tex.STREAK, true, p, motion, 0.26f, 0.06f,
                            i % 2 == 0 ? FORGE : 0xFFE0A0, (1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2));
                });
            }

            // Heat builds from tick 4 to 14 (last blow + 1), blending CHERRY toward GOLD_HOT. Cool
            // runs from tick 16 to life + 14, blending toward the dark third color.
            float heat = Draw.ramp(time, BLOWS[0], BLOWS[2] + 1);
            float cool = Draw.ramp(time, BLOWS[2] + 3, life + 14);
            int hot = Draw.lerpRgb(Draw.lerpRgb(CHERRY, GOLD_HOT, heat), 0x6A1408, cool);
            // The glow rises until the first blow. Cooling can only take it down to 30%, and the
            // last ramp from life + 8 to life + 16 removes it entirely.
            float glow = Draw.ramp(time, 0, BLOWS[0]) * (1 - 0.7f * cool) * (1 - Draw.ramp(time, life + 8, life + 16));
            d.add(Tex.GLOW).sprite(hands, 0.9f, 0, Draw.argb(0.55f * glow * near, hot));
            // The core is also multiplied by 1 - cool, so it dies out as the work cools while the
            // outer glow holds at 30%.
            d.add(Tex.GLOW_CORE).sprite(hands, 0.25f, 0, Draw.argb(0.8f * glow * (1 - cool) * near, Draw.whiter(hot, 0.4f)));

            // Embers span the first blow to life + 8. The smoke starts at the last blow and is not
            // scaled by near.
            EpicB.embers(d, seed + 5, hands.add(0, -0.1, 0), time, BLOWS[0], life + 8, 0.25f, 1.1f, 0.05f, FORGE, 0.8f * near);
            EpicB.smoke(d, seed + 6, hands.add(0, -0.3, 0), time, BLOWS[2], life + 6, 0.2f, 1.2f, 0x5A5048, 0.35f);
        }
    }

    /** Power gathering about the caster, then a crown, shockwaves and falling sparkles. */
    static final class Majesty extends Effect {
        /**
         * Tick of the fall. It splits the gathering streaks from the impact, shockwaves, crown and
         * falling sparkles.
         */
        private static final float FALL = 8f;

        Majesty(Vfx.CueS2C c) {
            super(c);
            // Started once in the constructor, so the gloom is queued as soon as the effect
            // exists. Its middle time argument depends on life.
            Screen.gloom(0x14100A).at(pos, 24).strength(0.25f).time(3, life - 15, 15).play();
        }

        @Override
        protected void update() {
            // At tick 8 only, the vignette, haze and shake fire together with the impact drawn in
            // render.
            if (age == (int) FALL) {
                Screen.vignette(0xFCE39A).at(pos, 20).strength(0.25f).time(1, 8, 12).play();
                Screen.haze(0.2f).at(pos, 14).time(0, 3, 5).play();
                Shake.add(pos, 0.6f, 10);
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            // When the entity is gone, a height of 1.8 stands in, and feet presumably falls back
            // to pos.
            float h = e == null ? 1.8f : e.getBbHeight();
            // When viewed from inside, the body glow and the crown are left out, while the ground
            // pieces still draw.
            boolean inside = viewedFromInside(d, e);
            float a = Draw.window(time, 0, 5, life - 12, life);

            EpicB.circleShatter(d, Tex.CIRCLE_ARCANE, seed + 40, at, 5, time, 4, FALL, ROYAL, 0.85f);

            // a glyph band around the body that bursts outward at the fall
            float band = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, FALL, FALL + 3));
            // The band fades in over ticks 0 to 3 and out over 8 to 11. In the same span, burst
            // lifts it 0.8 and widens its radius from 1 to 2.6.
            float burst = Draw.easeOut(Draw.ramp(time, FALL, FALL + 3));
            Glyphs.band(d, at.add(0, h * 0.55 + 0.8 * burst, 0), Draw.UP, 1 + 1.6f * burst, 0.35f, time * 0.05f, ROYAL, 0.9f * band, 0.6f);

            if (!inside) {
                d.add(Tex.GLOW).sprite(at.add(0, h * 0.55, 0), 2.2f, 0, Draw.argb(0.3f * a, 0xFFE0A0));
            }

            // the converging light
            if (time < FALL + 1) {
                // Drawn only until tick 9. Streaks start 4 out along seeded directions and ease in
                // to 0.6 of the body height.
                Paint.burst(time, 14, 8, 1, seed + 2, (i, f, age) -> {
                    Vec3 to = at.add(0, h * 0.6, 0);
                    Vec3 from = to.add(Draw.dir(seed + 2, i).scale(4));
                    Vec3 p = from.lerp(to, Draw.easeIn(f));
                    // Motion is to - from, so each streak points at the body whatever its
                    // progress.
                    Paint.along(d, Tex.STREAK, true, p, to.subtract(from), 0.3f, 0.05f, ROYAL,
                            Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5f));
                });
            }

            // the impact of the fall
            float since = time - FALL;
            // since is negative before the fall, so every impact piece waits for tick 8.
            if (since >= 0) {
                float w = Draw.ramp(since, 0, 10);
                // The expanding shell spans ten ticks after the fall and is skipped once complete.
                if (w < 1) {
                    EpicB.shell(d.add(Tex.BEAM), at, size * Draw.easeOut(w), true, Draw.argb(0.3f * (1 - w), 0xFFF0C0), 1);
                }
                EpicB.impact(d, at, since, size * 0.8f, ROYAL, 0.6f);
                // The dust ring gets FALL as its start, matching the impact.
                EpicB.dustRing(d, seed + 3, at, time, FALL, 14, 1, size * 0.8f, 16, 0xA89878, 0.45f);
            }

            // a rune band lighting the ground
            d.add(Tex.RUNE_BAND).ring(at.add(0, 0.08, 0), Draw.UP, 7.1f, 7.8f, 64, 0, FALL, -time * 0.02f,
                    Draw.argb(0.8f * a * Draw.ramp(since, 0, 4), ROYAL),
                    Draw.argb(0.8f * a * Draw.ramp(since, 0, 4), ROYAL));

            // the crown above the caster's head, only seen from outside
            if (!inside && since >= 0) {
                // The crown sits 0.75 above the head and bobs by ±0.06 on a sine of time.
                Vec3 crown = at.add(0, h + 0.75 + 0.06 * Mth.sin(time * 0.2f), 0);
                // The crown grows over 6 ticks after the fall with an overshooting ease.
                float grow = Draw.easeOutBack(Draw.ramp(since, 0, 6));
                // A dark glow is alpha-blended first, beneath the additive flare and crown sprites
                // drawn next.
                d.alpha(Tex.GLOW).sprite(crown, 0.95f * grow, 0, Draw.argb(0.45f * a, 0x2A1800));
                d.add(Tex.FLARE).sprite(crown, 1.6f * grow, time * 0.02f, Draw.argb(0.5f * a, ROYAL));
                d.add(Tex.CROWN).sprite(crown, 0.7f * grow, 0, Draw.argb(a, ROYAL));
                // The ray column's height follows grow, up to 12.
                d.add(Tex.RAYS).tube(at, Draw.UP, 12 * grow, 1.3f, 1.1f, 28, 1, time * 0.01f, 3, 0, 1,
                        Draw.argb(0.5f * a, ROYAL), Draw.argb(0, 0xFFF0C0), 0);
            }

            // shockwaves rolling out over the area
            for (int k = 0; k < 3; k++) {
                // Three shockwaves start at ticks 8, 15 and 22 and each run 18 ticks. Only those
                // in progress are drawn.
                float w = Draw.ramp(time, FALL + 7 * k, FALL + 7 * k + 18);
                if (w > 0 && w < 1) {
                    Paint.shockwave(d, at, size * Draw.easeOut(w), k, ROYAL, 0.8f * (1 - w));
                }
            }

            // The sparkle stream is timed from the fall and lasts life - 10 - FALL ticks.
            Paint.stream(time - FALL, 0.2f, 30, life - 10 - FALL, (i, f, age) -> {
                float ang = rand(i, 1) * 6.2831855f;
                // Taking the square root of the random value spreads sparkles evenly over the
                // 6-radius disc instead of bunching them at the centre.
                float dist = 6 * Mth.sqrt(rand(i, 2));
                // Each sparkle falls from 5 above the ground to the ground as f goes from 0 to 1.
                Vec3 p = at.add(Mth.cos(ang) * dist, 5 - f * 5, Mth.sin(ang) * dist);
                d.add(Tex.SPARKLE).sprite(p, 0.13f, age * 0.05f,
                        Draw.argb(Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1, 2.5f),
                                i % 2 == 0 ? ROYAL : 0xFFF4D0));
            });
        }
    }

    /** A flying arrow of light; a negative param draws the bow forming in the hand instead. */
    static final class LightArrow extends Flyer {

        LightArrow(Vfx.CueS2C c) {
            super(c, 9);
        }

        @Override
        protected void render(Draw d) {
            // a negative param marks the bow being drawn, not the arrow in flight
            if (param < 0) {
                // The bow path draws only the forming bow, not the ribbon, head or sparkles.
                draw(d);
                return;
            }
            float time = time(d);
            float a = alive(d);
            int tint = color == 0 ? SPIRIT : color;

            // A wide tinted ribbon with a narrow white one over it gives the trail a bright core.
            ribbon(d, Tex.BEAM, true, 12, 0.24f, tint, 0.8f * a);
            ribbon(d, Tex.BEAM, true, 6, 0.08f, 0xFFFFFF, 0.8f * a);

            // the loosing: a ring at the launch point
            float muzzle = 1 - Draw.ramp(time, 0, 4);
            // The launch ring widens from 0.2 to 1.1 over the first 4 ticks. The dir check keeps
            // normalize off a zero vector.
            if (muzzle > 0 && dir.lengthSqr() > 1e-8) {
                d.add(Tex.RING_SOFT).disc(pos, dir.normalize(), 0.2f + 0.9f * (1 - muzzle), 0, Tex.FULL,
                        Draw.argb(0.3f * muzzle * EvolvedFxB.nearFade(d, pos, 0.9f, 2), tint));
            }

            // Once landed, or with no velocity, the head, helix and arrow sprites stop, while the
            // ribbon and sparkles remain.
            if (!landed && v.lengthSqr() > 1.0e-8) {
                Vec3 h = head(d);
                Vec3 n = v.normalize();
                // wind spiralling behind the head
                EpicB.helix(d.add(Tex.WIND), h.subtract(n.scale(2.6)), n, 0.28f, 0.06f, 2.6f, 1.6f, time * 0.9f, 12, 0.06f, Draw.argb(0.5f * a, tint), time * 0.4f);
                // Both arrow sprites sit 0.5 behind the head along the flight. The wider tinted
                // one goes under a narrower white one.
                Paint.along(d, Tex.LIGHT_ARROW, true, h.subtract(n.scale(0.5)), v, 1.1f, 0.3f, tint, a);
                Paint.along(d, Tex.LIGHT_ARROW, true, h.subtract(n.scale(0.5)), v, 1.0f, 0.18f, 0xFFFFFF, 0.8f * a);
                d.add(Tex.GLOW).sprite(h, 0.8f, 0, Draw.argb(0.5f * a, tint));
            }
            // sparkles left along the path
            for (int i = 2; i < path.size(); i += 2) {
                // k rises with the index, so sparkles farther along the path are smaller and
                // fainter. With 10 points, index 2 has k 0.2 and a size of 0.08. Index 0 is
                // skipped, as is every odd index.
                float k = (float) i / path.size();
                // signed jitter moves each sparkle up to 0.1 in x and y. The index doubles as its
                // rotation, so each sparkle keeps a fixed angle.
                d.add(Tex.SPARKLE).sprite(path.get(i).add(signed(i, 1) * 0.1, signed(i, 2) * 0.1, 0), 0.1f * (1 - k), i,
                        Draw.argb(a * (1 - k), tint));
            }
        }

        /** The bow forming in front of the caster. */
        private void draw(Draw d) {
            // With no entity to hold it there is nothing to anchor the bow to, so nothing is
            // drawn.
            Entity e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            // out fades the whole bow over 1.5 ticks once life is reached.
            float out = 1 - Draw.ramp(time, life, life + 1.5f);
            if (out <= 0) {
                return;
            }
            boolean inside = viewedFromInside(d, e);

            Vec3 look = e.getViewVector(d.partialTick);
            // From inside, the bow sits 1.4 ahead instead of 0.9 so it stays in view. Both
            // placements are 0.2 below the eyes.
            Vec3 bow = e.getEyePosition(d.partialTick).add(look.scale(inside ? 1.4 : 0.9)).add(0, -0.2, 0);

            // The bow forms over 4 ticks with an overshoot, scaling both ring radii.
            float form = Draw.easeOutBack(Draw.ramp(time, 0, 4));
            float near = EvolvedFxB.nearFade(d, bow, 0.6f, 1.6f) * out;
            EpicB.glyphRing(d, bow, look, 0.5f * form, 0.06f, time * 0.08f, 0x0A2A10, SPIRIT, 0.8f * near);
            // The second ring is 0.25 further along the look, smaller, and turns the opposite way.
            EpicB.glyphRing(d, bow.add(look.scale(0.25)), look, 0.32f * form, 0.04f, -time * 0.1f, 0x0A2A10, 0xE8FFE0, 0.6f * near);
            // Sparks keep gathering for the whole life, one in three using the paler color.
            Paint.burst(time, 12, life, 2, seed + 4, (i, f, age) -> {
                Vec3 from = bow.add(Draw.dir(seed + 4, i).scale(1.4));
                Vec3 p = from.lerp(bow, Draw.easeIn(f));
                d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.6f, 1.6f) * out,
                        i % 3 == 0 ? 0xE8FFE0 : SPIRIT));
            });
            d.add(Tex.GLOW).sprite(bow, 0.35f + 0.3f * form, 0, Draw.argb(0.45f * near, SPIRIT));
        }
    }

    /**
     * The arrow striking — a burst, scattering leaves and a thin smoke.
     */
    static final class ArrowHit extends Effect {

        ArrowHit(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // t runs over the whole life and drives the flash, ring and mark fades.
            float t = Draw.ramp(time, 0, life);
            int tint = color == 0 ? SPIRIT : color;
            float near = EvolvedFxB.nearFade(d, pos, 0.9f, 2);

            Paint.flash(d, pos, 0.5f, tint, (1 - t) * near);
            d.add(Tex.RING_SOFT).sprite(pos, 0.2f + 0.9f * Draw.easeOut(t), 0, Draw.argb(0.35f * (1 - t) * near, tint));
            // Sparkles travel from 0.2 to 1.0 out along seeded directions and shrink as they go.
            Paint.burst(time, 5, 9, 1, seed, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed, i).scale(0.2 + f * 0.8));
                d.add(Tex.SPARKLE).sprite(p, 0.1f * (1 - f), 0, Draw.argb((1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2), tint));
            });
            // leaves tossed out from the impact
            Paint.burst(time, 3, 14, 1, seed + 1, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed + 1, i);
                // Leaves spread 0.8 outward. Their height 0.3f - 0.4f² peaks at about 0.056 when f
                // is 0.375 and ends 0.1 below the hit at f = 1.
                Vec3 p = pos.add(dir.x * f * 0.8, 0.3 * f - 0.4 * f * f, dir.z * f * 0.8);
                EpicB.flutter(d, Tex.LEAF, true, p, 0.09f, age, i, tint, (1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2));
            });
            // Shifting time by 2 starts the smoke two ticks after the hit. It rises 1.1 over its
            // life.
            Paint.burst(time - 2, 2, 16, 2, seed + 2, (i, f, age) -> {
                Vec3 p = pos.add(signed(i, 3) * 0.1, f * 1.1, signed(i, 4) * 0.1);
                // The frame index (int)(f * 15) steps through frames 0 to 15 as the puff ages.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.2f + 0.3f * f, i, (int) (f * 15), 0x9AA890,
                        0.35f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9f, 2));
            });
        }
    }

    /** A wind dash — gusts, afterimages and a helix of wind along the path. */
    static final class WindDash extends Follow {
        /**
         * Buffer of the caster's recent poses, filled once per tick in update and drawn in render.
         */
        private final Afterimages after = new Afterimages(8);

        WindDash(Vfx.CueS2C c) {
            super(c, 10);
            // The radial screen effect is queued at construction, so it plays when the dash
            // starts.
            Screen.radial(0.2f).at(pos, 6).time(0, 4, 5).play();
        }

        @Override
        protected void update() {
            // Follow's own tick runs before the pose is recorded.
            super.update();
            after.record(entity());
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float a = alive(d);
            // The ground gust and white ring spread and fade over the first 10 ticks.
            float g = Draw.ramp(time, 0, 10);
            d.add(Tex.GUST).ground(pos.add(0, 0.1, 0), 0.6f + 2.2f * Draw.easeOut(g), time * 0.4f, Draw.argb(0.85f * (1 - g), BREEZE));
            d.add(Tex.RING_SOFT).ground(pos.add(0, 0.12, 0), 0.4f + 2.8f * Draw.easeOut(g), 0, Draw.argb(0.5f * (1 - g), 0xFFFFFF));
            EpicB.dustRing(d, seed + 3, pos, time, 0, 10, 0.4f, 2.2f, 10, 0xC8C0A8, 0.4f);

            Entity e = entity();
            // From inside, only the ground pieces above are drawn. The afterimages, streaks,
            // helix, leaves and dust below are skipped.
            if (viewedFromInside(d, e)) {
                return;
            }
            if (e != null) {
                after.draw(d, e, 3, 2, BREEZE, 0.35f * a);
            }
            // wind streaks trailing at three heights
            for (float lift : new float[]{-0.6f, 0, 0.55f}) {
                // Wind streaks are drawn at three heights relative to the trail: 0.6 below, level,
                // and 0.55 above.
                streak(d, trail(d, lift), Tex.WIND, 0.45f, BREEZE, 0.95f * a);
            }
            // double helix winding about the path
            if (path.size() >= 2) {
                // path.get(0) is taken as the head and the last point as the tail, both lifted 0.9
                // to body height.
                Vec3 tail = path.get(path.size() - 1).add(0, 0.9, 0);
                Vec3 head = path.get(0).add(0, 0.9, 0);
                Vec3 axis = head.subtract(tail);
                float len = (float) axis.length();
                // Paths shorter than 0.5 draw no helix.
                if (len > 0.5f) {
                    for (int k = 0; k < 2; k++) {
                        // Two strands offset by π wind around the same axis. The turn count of len
                        // * 0.35 keeps the twist density steady as the path lengthens.
                        EpicB.helix(d.add(Tex.WIND), tail, axis, 0.7f, 0.3f, len, len * 0.35f, k * Mth.PI + time * 0.5f, 18,
                                0.12f, Draw.argb(0.6f * a, BREEZE), time * 0.4f);
                    }
                }
            }
            // leaves stirred along the path
            Paint.stream(time, 0.8f, 16, life, (i, f, age) -> {
                // Older leaves pick later path points at 0.6 per tick. Age 5 gives index 3,
                // clamped to the last point. An empty path gives -1, which the next check turns
                // away.
                int idx = Math.min(path.size() - 1, (int) (age * 0.6f));
                if (idx < 0) {
                    return;
                }
                // Each leaf circles 0.6 around its point while rising from 0.4 below it to 0.4
                // above.
                Vec3 p = path.get(idx).add(Mth.cos(age * 0.5f + i) * 0.6, -0.4 + f * 0.8, Mth.sin(age * 0.5f + i) * 0.6);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.11f, age, i, 0xFFFFFF, a * (1 - f));
            });
            // dust lifting behind the dash
            Paint.stream(time, 1.2f, 14, life, (i, f, age) -> {
                // The + 1 keeps the dust one point farther along the path than the leaves of the
                // same age.
                int idx = Math.min(path.size() - 1, (int) (age * 0.6f) + 1);
                if (idx < 0) {
                    return;
                }
                Vec3 p = path.get(idx).add(signed(i, 5) * 0.4, 0.15 + f * 0.4, signed(i, 6) * 0.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.5f * f, i, (int) (f * 15), 0xC8C0A8, 0.35f * (1 - f) * a);
            });
        }
    }

    /** A glyph circle in the sky above the target area, with sparks drawn up into it. */
    static final class ArrowRain extends Effect {
        /**
         * Tick after which the sky circle starts pulsing and the ground glow comes in. The
         * circleShatter gets the same tick.
         */
        private static final float LOOSE = 6f;

        ArrowRain(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // oc[0] is used as the scale of the circle and rings, and oc[1] as their opacity.
            float[] oc = Paint.openClose(time, life, 7, 10);
            // The sky circle hangs 14 above pos.
            Vec3 sky = pos.add(0, 14, 0);
            // After LOOSE, pulse swings between 0.5 and 1. Before it, the value is 1.
            float pulse = time >= LOOSE ? 0.75f + 0.25f * Mth.sin(time * 1.6f) : 1;
            Paint.circle(d, Tex.CIRCLE_NATURE, sky, Draw.UP, 4.6f * oc[0], -time * 0.08f, SKY_GLYPH,
                    0.95f * oc[1] * pulse);
            EpicB.glyphRing(d, sky, Draw.UP, 5 * oc[0], 0.25f, time * 0.05f, 0x0A2A10, SKY_GLYPH, 0.85f * oc[1]);
            EpicB.glyphRing(d, sky.add(0, -0.6, 0), Draw.UP, 3.2f * oc[0], 0.16f, -time * 0.07f, 0x0A2A10, 0xE8FFE0,
                    0.6f * oc[1]);

            // The ground circle shares seed + 40 with Majesty's.
            EpicB.circleShatter(d, Tex.CIRCLE_SPIRIT, seed + 40, pos, 4.4f, time, 5, LOOSE, SPIRIT, 0.7f);

            // updraft — sparks rising from the ground into the sky circle
            Paint.stream(time, 0.25f, 14, LOOSE + 2, (i, f, age) -> {
                float ang = rand(i, 1) * 6.2831855f;
                float dist = 4.2f * Mth.sqrt(rand(i, 2));
                // Sparks rise from 0.3 to 13.8, ending just under the circle at 14, and are spread
                // evenly over a 4.2-radius disc.
                Vec3 p = pos.add(Mth.cos(ang) * dist, 0.3 + f * 13.5, Mth.sin(ang) * dist);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0,
                        Draw.argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5f), SPIRIT));
            });

            // The ground glow fades in over ticks 6 to 10 and out over the last 8 ticks of life.
            float fall = Draw.window(time, LOOSE, LOOSE + 4, life - 8, life);
            if (fall > 0) {
                d.add(Tex.GLOW).ground(pos.add(0, 0.06, 0), 5, 0, Draw.argb(0.18f * fall * pulse, SPIRIT));
            }
        }
    }

    /** Power gathering into the body, then a roar with a flaming mane. */
    static final class BeastSurge extends Effect {
        /**
         * Tick of the roar. update fires the hit stop and screen effects then, and render splits
         * gathering from release there.
         */
        private static final float ROAR = 6f;
        /**
         * Built on the first frame after the roar on which level is set, then kept. Its centre is
         * fixed at that frame's feet position.
         */
        private @Nullable Debris chips;

        BeastSurge(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // Only at tick 6: a two-tick hit stop, a flash, an FOV pull, haze and a shake.
            if (age == (int) ROAR) {
                HitStop.freeze(entityId, 2);
                Screen.flash(0xFFE0A0).at(pos, 20).strength(0.3f).time(0, 1, 4).play();
                Screen.fov(-4).at(pos, 20).time(1, 0, 6).play();
                Screen.haze(0.25f).at(pos, 10).time(0, 3, 5).play();
                Shake.add(pos, 0.6f, 8);
            }
        }

        @Override
        protected int tail() {
            // Equals the + 20 margin at which the smoke fade (life - ROAR + 18 after the roar) has
            // finished.
            return 20;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            boolean inside = viewedFromInside(d, e);

            // Gathering streaks, body sparks and the first dust ring draw until tick 7, one tick
            // past the roar.
            if (time < ROAR + 1) {
                Paint.burst(time, 14, 6, 1, seed + 1, (i1, f, age) -> {
                    Vec3 to = at.add(0, h * 0.5, 0);
                    Vec3 from = to.add(Draw.dir(seed + 1, i1).scale(2.5));
                    Vec3 p = from.lerp(to, Draw.easeIn(f));
                    Paint.along(d, Tex.STREAK, true, p, to.subtract(from), 0.25f, 0.045f, BEAST,
                            Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5f));
                });
                if (!inside) { // sparks on the body, hidden from the caster's own view
                    Paint.stream(time, 0.3f, 3, ROAR, (i1, f, age) -> {
                        // Sparks are scattered up the whole body height within ±0.35 sideways.
                        Vec3 p = at.add(signed(i1, 2) * 0.35, rand(i1, 3) * h, signed(i1, 4) * 0.35);
                        d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(Draw.hump(f), BEAST));
                    });
                }
                EpicB.dustRing(d, seed + 5, at, time, 0, 8, 1.2f, 0.6f, 8, 0xA8906A, 0.35f);
            }

            float since = time - ROAR;
            if (since < 0) {
                return;
            }
            // t spans from the roar to four ticks past the effect's life, driving the shockwave,
            // flash fade and body flames.
            float t = Draw.ramp(since, 0, life - ROAR + 4);
            Paint.shockwave(d, at, 5 * Draw.easeOut(t), 0, BEAST, 0.9f * (1 - t));
            EpicB.dustRing(d, seed + 6, at, time, ROAR, 12, 0.8f, 3.5f, 14, 0xA8906A, 0.5f);

            if (chips == null && level != null) {
                chips = new Debris(level, at, seed + 8, 8, 0.15f, 0.35f, 0.13f);
            }
            if (chips != null) {
                // The shard offset passed to draw is the time since the roar, so the shards start
                // with the release.
                chips.draw(d, since, 1);
            }

            if (!inside) { // from inside, the burst and the mane are left out
                // ROAR doubles as the fade length here, so the flash dies six ticks after the
                // roar.
                Paint.flash(d, at.add(0, h * 0.55, 0), 1.2f, BEAST, 1 - Draw.ramp(since, 0, ROAR));

                // the mane blooms around the head, and flames wreathe the body
                float mane = Draw.window(since, 0, 1, ROAR, ROAR + 8);
                // The mane centres at 0.85 of the body height.
                Vec3 head = at.add(0, h * 0.85, 0);
                // Twelve flames at 30° steps on a 0.45 ring, 0.35 below the head. Their height
                // varies by index and grows from 60% to full as the mane opens.
                for (int i = 0; i < 12; i++) {
                    float ang = i * 6.2831855f / 12;
                    Vec3 base = head.add(Mth.cos(ang) * 0.45, -0.35, Mth.sin(ang) * 0.45);
                    Paint.flame(d, Tex.WISP, true, base, 0.3f, (0.8f + 0.4f * rand(i, 6)) * (0.6f + 0.4f * mane),
                            Paint.frame(Tex.WISP, time + i * 2, 24, true), MANE, 0.8f * mane);
                }
                // The lion head floats 0.9 above the mane and faces the camera.
                EvolvedFxB.lionHead(d, head.add(0, 0.9, 0), EvolvedFxB.toCam(d, head), 0.9f, 0.6f * mane, mane);
                for (int i = 0; i < 12; i++) {
                    float ang = i * 6.2831855f / 12;
                    Vec3 base = at.add(Mth.cos(ang) * 0.5, -0.1, Mth.sin(ang) * 0.5);
                    // Body flames scale with the entity height and shrink by up to 40% as t
                    // advances.
                    Paint.flame(d, Tex.WISP, true, base, 0.45f, h * (1.3f + 0.5f * rand(i, 1)) * (1 - 0.4f * t),
                            Paint.frame(Tex.WISP, time + i * 2, 24, true), BEAST, 0.8f * (1 - t));
                }
            }

            // Smoke runs for life - ROAR + 14 ticks after the roar. Its opacity fades between life
            // - ROAR + 6 and + 18.
            Paint.stream(since, 0.6f, 16, life - ROAR + 14, (i1, f, age) -> {
                Vec3 p = at.add(signed(i1, 7) * 0.4, h * (0.3f + 0.6f * rand(i1, 8)) + f * 1.2, signed(i1, 9) * 0.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.5f * f, i1, (int) (f * 15), 0xD8B060,
                        0.35f * Draw.hump(f) * (1 - Draw.ramp(since, life - ROAR + 6, life - ROAR + 18))
                                * EvolvedFxB.nearFade(d, p, 1.2f, 2.5f));
            });
        }
    }

    /** Shockwave discs travelling out along the facing, with smoke kicked up. */
    static final class Roar extends Effect {

        Roar(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int tint = color == 0 ? BEAST : color;
            // A near-zero dir falls back to +Z so normalize stays defined.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();

            // Four discs are launched 1.6 ticks apart along the facing.
            for (int k = 0; k < 4; k++) {
                float age = time - k * 1.6f;
                if (age <= 0) {
                    continue;
                }
                // Discs travel 1.4 per tick and are dropped past size. With size 7, the first disc
                // disappears after 5 ticks.
                float dist = age * 1.4f;
                if (dist > size) {
                    continue;
                }
                // Each disc fades in over 1.5 ticks of its own age and fades out linearly with
                // distance.
                float fade = (1 - dist / size) * Draw.ramp(age, 0, 1.5f);
                Vec3 at = pos.add(n.scale(dist));
                float r = 0.45f + dist * 0.7f; // the roar fans out as it goes
                d.add(Tex.SHOCKWAVE).disc(at, n, r, k, Tex.FULL, Draw.argb(0.85f * fade, tint));
                d.add(Tex.RING_SOFT).disc(at, n, r * 1.1f, 0, Tex.FULL, Draw.argb(0.4f * fade, tint));
            }

            Paint.burst(time, 10, 14, 4, seed, (i, f, age) -> {
                // side is perpendicular to the facing on the ground. A vertical facing makes the
                // cross product vanish, so +X is used instead.
                Vec3 side = n.cross(Draw.UP);
                side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
                // Smoke is placed from 1.5 to 1.5 + 0.8 * size ahead, spreads up to 3 to either
                // side and rises from 1.4 below pos to 0.8 below.
                Vec3 p = pos.add(n.scale(1.5 + f * size * 0.8)).add(side.scale(signed(i, 1) * (0.5 + f * 2.5)))
                        .add(0, -1.4 + f * 0.6, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + f * 0.9f, i, (int) (f * 15), 0xB09A78,
                        0.5f * Draw.hump(f));
            });
        }
    }

    /**
     * Claw attacks, chosen by mode: 0 a flying crescent of three claws, 1 a
     * turning kick that leaves scars on the ground, 2 a clean hit.
     */
    static final class BeastClaw extends Flyer {
        /**
         * Dark base and light stroke colors, shared by every mode: the dark layer is alpha-blended
         * and the light layer added over it.
         */
        private static final int BODY = 0x8A4A08, LIGHT = 0xFFD27A;

        /** Kick timing: the kick's length in ticks, the arc's sweep, and when the scars land. */
        private static final float CAST = 16, SWEEP = 5.2359877f, SCARS = 8;
        /**
         * Rounded from param once: 0.6 becomes 1, and any value other than 1 or 2, negatives
         * included, draws the crescent.
         */
        private final int mode;

        /** Where the kick came down — the ground carries its marks. */
        private Vec3 landing;
        /**
         * Filled only in mode 1, where update records the caster each tick.
         */
        private final Afterimages after = new Afterimages(8);
        private @Nullable Debris chips;

        BeastClaw(Vfx.CueS2C c) {
            super(c, 6);
            mode = Math.round(param);
            // Scars use pos until tick 8 replaces it with the caster's position, and keep pos if
            // there is no entity then.
            landing = pos;

            if (mode == 2) { // the clean hit
                // Fired at construction, so the hit lands at once.
                HitStop.freeze(entityId, 2);
                Screen.flash(0xFFE8B0).at(pos, 16).strength(0.25f).time(0, 0, 3).play();
                // A zero dir gets no kick, since normalize would have no direction.
                if (dir.lengthSqr() > 1.0e-6) {
                    Shake.kick(pos, dir.normalize(), 0.8f, 5);
                }
            }
        }

        @Override
        protected int tail() {
            // The kick keeps 18 extra ticks. Other modes use the superclass value.
            return mode == 1 ? 18 : super.tail();
        }

        @Override
        protected void update() {
            // Mode 1 replaces the superclass update entirely. Modes 0 and 2 use it unchanged.
            if (mode != 1) {
                super.update();
                return;
            }
            Entity e = entity();
            if (e != null) {
                after.record(e);
            }
            if (age == (int) SCARS && e != null) {
                landing = e.position(); // the scars go where the caster stands when the kick lands
            }
        }

        @Override
        protected void render(Draw d) {
            switch (mode) {
                case 1 -> kick(d);
                case 2 -> hit(d);
                default -> crescent(d);
            }
        }

        /**
         * One claw as three nested slashes, each a dark body under a light
         * stroke.
         */
        private static void tripleClaw(Draw d, Vec3 c, Vec3 normal, float heading, float r, float alpha) {
            // Claws too faint to matter are skipped.
            if (alpha <= 0.004f) {
                return;
            }
            // Three layers sit 0.2 apart along the normal, the outer two at 80% radius. Each has a
            // dark alpha-blended body 4% larger under an additive light stroke.
            for (int k = -1; k <= 1; k++) {
                Vec3 at = c.add(normal.scale(0.2 * k));
                float rk = r * (k == 0 ? 1 : 0.8f);
                d.alpha(Tex.SLASH).disc(at, normal, rk * 1.04f, heading, Tex.FULL, Draw.argb(0.7f * alpha, BODY));
                d.add(Tex.SLASH).disc(at, normal, rk, heading, Tex.FULL, Draw.argb(0.9f * alpha, LIGHT));
            }
        }

        /** The flying crescent: a wind ribbon with a triple claw at its head. */
        private void crescent(Draw d) {
            float a = alive(d);
            ribbon(d, Tex.WIND, true, 6, 0.35f, LIGHT, 0.4f * a);
            // After landing, only the ribbon remains.
            if (landed || v.lengthSqr() < 1.0e-8) {
                return;
            }

            Vec3 f = v.normalize();
            Vec3 side = f.cross(Draw.UP);
            // The disc normal lies in the vertical plane of the flight, perpendicular to it.
            // Straight-up flight gives a zero cross product, so +X is used.
            Vec3 normal = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : f.cross(side).normalize();
            // atan2 gives the flight's ground angle, and the added π/2 turns the sprite to match.
            float heading = (float) Math.atan2(f.z, f.x) + Mth.HALF_PI;
            // Faster crescents, above speed 1.3, get a larger claw: 1.5 instead of 1.1.
            tripleClaw(d, head(d), normal, heading, speed > 1.3 ? 1.5f : 1.1f, a);
        }

        /**
         * The turning kick: a blade arc swept around the hip, a claw riding
         * its tip, and the scars left where it lands.
         */
        private void kick(Draw d) {
            Entity e = entity();
            float time = time(d);
            // Scars are drawn before the entity check, so they stay after the caster is gone.
            scars(d, time);
            if (e == null) {
                return; // the scars outlive the caster
            }
            // p is progress through the 16-tick kick, and the ramps below are in fractions of it.
            float p = time / CAST;

            if (time < SCARS + 1 && !viewedFromInside(d, e)) {
                after.draw(d, e, 3, 1, LIGHT, 0.35f * (1 - Draw.ramp(time, SCARS - 2, SCARS + 1)));
            }

            // The turn covers p 0.06 to 0.42, roughly ticks 1 to 6.7. out extends the leg between
            // 0.08 and 0.2 and pulls it back between 0.42 and 0.56.
            float turn = Draw.easeInOut(Draw.ramp(p, 0.06f, 0.42f));
            float out = Draw.easeOut(Draw.ramp(p, 0.08f, 0.2f)) * (1 - Draw.easeInOut(Draw.ramp(p, 0.42f, 0.56f)));
            // k scales all kick sizes to the caster's height relative to 1.8.
            float k = e.getBbHeight() / 1.8f;
            Vec3 hip = feet(e, d, pos).add(0, 0.75 * k, 0);
            Vec3 f = new Vec3(dir.x, 0, dir.z);
            f = f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
            // left is the ground perpendicular to the facing, so f and left form the arc's basis.
            Vec3 left = new Vec3(f.z, 0, -f.x);
            // head starts at -π/2 and makes one full turn. tail trails it by SWEEP but never
            // before -π/2. With turn 0.5, head is π/2, tail is -π/2 and the arc spans π.
            float head = -Mth.HALF_PI + 6.2831855f * turn;
            float tail = Math.max(-Mth.HALF_PI, head - SWEEP);

            float fade = 1 - Draw.ramp(time, SCARS - 1, SCARS + 2);
            // Arcs thinner than 0.05 radians, or a fully faded arc, are skipped.
            if (head - tail > 0.05f && fade > 0) {
                // body + light, each its own blend state
                int body = Draw.argb(0.7f * fade, BODY);
                int light = Draw.argb(0.9f * fade, LIGHT);
                d.alpha(Tex.BLADE_ARC).arc(hip, f, left, 0.55f * k, 1.2f * k, 0, tail, head, 48,
                        0, 1, body, body);
                d.add(Tex.BLADE_ARC).arc(hip, f, left, 0.55f * k, 1.2f * k, 0, tail, head, 48,
                        0, 1, light, light);
            }

            // the claw itself, riding the arc's tip
            float claws = Draw.window(time, 0, 1.5f, SCARS - 1, SCARS + 1);
            // The claw fades in over 1.5 ticks and out over ticks 7 to 9.
            if (claws <= 0.004f) {
                return;
            }

            // radial points from the hip toward the arc's tip at the head angle.
            Vec3 radial = f.scale(Mth.cos(head)).add(left.scale(Mth.sin(head)));
            // The foot sits 0.35 to 1.15 of the reach out, depending on out, and is nudged 0.3
            // toward the camera.
            Vec3 foot = hip.add(radial.scale(1.15 * k * (0.35f + 0.65f * out))).add(EvolvedFxB.toCam(d, hip).scale(0.3));
            // turn the claw sprite to point outward along the arc on screen
            float sx = (float) (radial.x * d.right.x + radial.y * d.right.y + radial.z * d.right.z);
            // Projecting radial onto the camera's right and up gives its direction on screen. The
            // angle then subtracts π/4.
            float sy = (float) (radial.x * d.up.x + radial.y * d.up.y + radial.z * d.up.z);
            float rot = (float) Math.atan2(sy, sx) - Mth.HALF_PI * 0.5f;
            // The light claw is drawn with top instead of add for its first 3 ticks.
            d.alpha(Tex.CLAW).sprite(foot.x, foot.y, foot.z, 0.53f * k, 0.53f * k, rot, Tex.FULL, Draw.argb(0.7f * claws, BODY));
            (time < 3 ? d.top(Tex.CLAW) : d.add(Tex.CLAW)).sprite(foot.x, foot.y, foot.z,
                    0.5f * k, 0.5f * k, rot, Tex.FULL, Draw.argb(0.9f * claws, LIGHT));
        }

        /** The ground the kick came down on carries four sets of gouges. */
        private void scars(Draw d, float time) {
            // Scars appear only from tick 8.
            float since = time - SCARS;
            if (since < 0) {
                return;
            }
            // Scars fade in over one tick after landing and out from 10 ticks later until life +
            // 18 - SCARS.
            float a = (1 - Draw.ramp(since, 10, life + 18 - SCARS)) * Draw.ramp(since, 0, 1);
            if (a <= 0) {
                return;
            }
            Vec3 g = landing.add(0, 0.03, 0);
            for (int k = 0; k < 4; k++) {
                // four strokes, fanned around the landing point
                float ang = k * Mth.HALF_PI + 0.4f + rand(k, 11);
                Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                Vec3 side = new Vec3(-out.z, 0, out.x);
                for (int j = -1; j <= 1; j++) { // three parallel gouges per stroke
                    // Each gouge starts 1 out and ends 2.1 out. The outer two end 0.2 shorter and
                    // spread from 0.18 to 0.25 sideways.
                    Vec3 a0 = g.add(out.scale(1)).add(side.scale(0.18 * j));
                    Vec3 a1 = g.add(out.scale(2.1 - 0.2 * Math.abs(j))).add(side.scale(0.25 * j));
                    EpicB.flatStreak(d.alpha(Tex.SLASH), a0, a1, Draw.UP, 0.08f, Draw.argb(0.75f * a, 0x2A1A0A), Draw.argb(0.75f * a, 0x2A1A0A));
                    // The light layer fades over 8 ticks, leaving the dark gouges.
                    EpicB.flatStreak(d.add(Tex.SLASH), a0, a1, Draw.UP, 0.05f,
                            Draw.argb(0.5f * a * (1 - Draw.ramp(since, 0, 8)), LIGHT), Draw.argb(0.5f * a * (1 - Draw.ramp(since, 0, 8)), LIGHT));
                }
            }
            EpicB.dustRing(d, seed + 9, landing, time, SCARS, 10, 0.6f, 2.6f, 10, 0xA8906A, 0.45f);
            if (chips == null && level != null) { // the impact's stone lifts and settles
                // Created once, at the landing point, with its own seed.
                chips = new Debris(level, landing, seed + 10, 8, 0.12f, 0.3f, 0.12f);
            }
            if (chips != null) {
                chips.draw(d, since, 1);
            }
        }

        /** The clean hit: three parallel slashes and a spray of streaks. */
        private void hit(Draw d) {
            Entity e = entity();
            float time = time(d);
            // middle presumably falls back to pos when the entity is gone.
            Vec3 c = middle(e, d, pos);
            // A zero dir falls back to +X.
            Vec3 along = dir.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : dir.normalize();
            float in = Draw.easeOut(Draw.ramp(time, 0, 1.5f));
            // Slashes grow over 1.5 ticks and fade from tick 3 to 11.
            float fade = 1 - Draw.ramp(time, 3, 11);

            // three parallel slashes
            if (fade > 0) {
                for (int k = -1; k <= 1; k++) {
                    Vec3 at = c.add(0, 0.2 * k, 0);
                    // The centre slash is 0.8 long, the outer two 0.64, each scaled by in.
                    float len = (k == 0 ? 0.8f : 0.64f) * in;
                    Paint.along(d, Tex.SLASH, false, at, along, len * 1.05f, 0.3f, BODY, 0.7f * fade);
                    Paint.along(d, Tex.SLASH, true, at, along, len, 0.28f, LIGHT, 0.9f * fade);
                }
            }
            Paint.flash(d, c, 0.5f, CLAW_ORANGE, 0.7f * (1 - Draw.ramp(time, 0, 4)));
            Paint.burst(time, 8, 8, 1, seed, (i, f, age) -> {
                // Adding half a random direction to along and normalising biases the spray forward
                // along the hit.
                Vec3 v = along.add(Draw.dir(seed, i).scale(0.5)).normalize();
                Paint.along(d, Tex.STREAK, true, c.add(v.scale(0.2 + f)), v, 0.14f, 0.035f,
                        i % 2 == 0 ? LIGHT : CLAW_ORANGE, 1 - f);
            });
        }
    }

    /**
     * A claw mark struck on the target.
     */
    static final class ClawHit extends Effect {

        ClawHit(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            Vec3 c = middle(e, d, pos);
            // a zero or white color keeps the default orange palette
            boolean tinted = color != 0 && color != 0xFFFFFF;
            // Both fallback colors differ for the mark and the glow, while a tint is used for
            // both.
            int tint = tinted ? color : 0xFF6A3A;
            int glow = tinted ? color : 0xFF3A2A;
            // The spark color is whitened by 0.3 from the tint.
            int spark = tinted ? Draw.whiter(color, 0.3f) : 0xFF7A4A;

            // the claw mark
            d.add(Tex.CLAW).sprite(c.x, c.y, c.z, 0.8f, 0.8f, 0.6f, Tex.FULL, Draw.argb(1 - t, tint));
            // The flash fades with t over the whole life.
            Paint.flash(d, c, 0.5f, glow, 0.8f * (1 - t));
            // Six streaks fly 0.2 to 1.2 out along seeded directions and fade as they go.
            Paint.burst(time, 6, 8, 1, seed, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed, i);
                Paint.along(d, Tex.STREAK, true, c.add(dir.scale(0.2 + f)), dir, 0.12f, 0.03f,
                        spark, 1 - f);
            });
        }
    }
}
