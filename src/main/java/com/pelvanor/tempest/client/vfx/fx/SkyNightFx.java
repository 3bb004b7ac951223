/*
 * Client-side visual effects for wind, blood and necromancy cues, each a nested class built from a
 * Vfx.CueS2C. A class fires its one-shot screen, shake, hit-stop or hurt cues from its constructor
 * or from update() at fixed ages, and draws itself every frame in render(Draw) from time(d).
 * Timing comes from the Draw.ramp and Draw.window curves over that time. Debris, Ground patches,
 * floor samples and entity ids are created once, on the first frame or tick that can build them,
 * and cached in fields. Each tail() value matches the latest life + N point that its render still
 * fades over, e.g. Gale's scar runs to life + 64 and its tail returns 64.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.entity.ModEntities;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Wind, blood and necromancy effects. */
final class SkyNightFx {
    /**
     * Colors are plain 0xRRGGBB values with no alpha byte; each draw call supplies opacity
     * separately, through Draw.argb or an alpha argument.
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
     * Private constructor: the class only holds constants and nested effect classes.
     */
    private SkyNightFx() {}

    // ---- wind ----------------------------------------------------------------

    // A gust bursting out of the caster: ground ring, spiralling wind ribbons, leaves and feathers.
    static final class Gale extends Effect {
        /**
         * Built on the first frame that has a level, then reused so the chips keep the same
         * scatter; stays null while level is null, and drawing is then skipped.
         */
        private @Nullable Debris chips;
        /**
         * Floor patch sampled once and cached; it stays null without a level, and the EpicB ground
         * calls then receive null.
         */
        private Ground.@Nullable Patch ground;

        /**
         * The spawn cues run once: a strike pointing down (UP reversed), a radial screen pulse
         * seen within 8 blocks and a shake at the cue position.
         */
        Gale(Vfx.CueS2C c) {
            super(c);
            EpicB.strike(pos, 1, AIR, Draw.UP.reverse());
            Screen.radial(0.25F).at(pos, 8).time(0, 6, 6).play();
            Shake.add(pos, 0.6F, 8);
        }

        @Override
        protected void update() {
            // Hurt flashes only go out on ages 0 to 4, centred one block above the cue with reach
            // size + 0.5.
            if (age <= 4) EpicB.whiteHurt(level, pos.add(0, 1, 0), size + 0.5, 2.5, entityId, 1);
        }

        @Override
        protected int tail() {
            // Long enough for the gust scar, which keeps fading until life + 64.
            return 64;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // t is overall progress, used to fade the two ground gust discs as the effect ages.
            float t = Draw.ramp(time, 0, life);
            Vec3 c = pos;
            Entity e = entity();
            boolean inside = viewedFromInside(d, e);
            // The sample radius size * 1.3 + 1 covers the aftershock and scar, which reach size *
            // 1.3.
            if (ground == null && level != null) ground = Ground.sample(level, c, size * 1.3F + 1, 12);

            EpicB.impact(d, c, time, size * 1.1F, AIR, 0.9F);
            EpicB.peak(d, c.add(0, 0.6, 0), time, 0.7F, SKY, 1);
            EpicB.aftershock(d, ground, seed, c, time, size * 1.3F, AIR, 0.7F);
            // rand(0, 9) depends only on the effect's seed, so the scar keeps one rotation on
            // every frame.
            EpicB.scar(d, ground, Tex.GUST, false, c, size * 1.05F, rand(0, 9) * 6, time, 2, 6, life + 64,
                    0x4A4A3A, 0.4F);

            // spread opens the torus, ribbons and updraft over the first 9 ticks; fade dims the
            // torus from tick 3 to the end of life.
            float spread = Draw.easeOut(Draw.ramp(time, 0, 9));
            float fade = 1 - Draw.ramp(time, 3, life);

            // the rolling wind torus and the turning gust discs on the ground
            EpicB.torus(d.add(Tex.WIND), c.add(0, 0.5 - 0.25 * spread, 0), Draw.UP, 0.8F + size * 1.05F * spread,
                    0.3F + 0.4F * spread, 32, 6, -time * 0.08F, 6, Draw.argb(0.5F * fade, AIR));
            // The two gust discs turn in opposite directions (time * 0.35 and -time * 0.5), and
            // the second sits 0.03 higher.
            d.add(Tex.GUST).ground(c.add(0, 0.06, 0), 1 + size * spread, time * 0.35F,
                    Draw.argb(0.6F * (1 - t), AIR));
            d.add(Tex.GUST).ground(c.add(0, 0.09, 0), 0.6F + size * 0.6F * spread, -time * 0.5F,
                    Draw.argb(0.4F * (1 - t), 0xFFFFFF));

            // six wind ribbons spiralling outward and up
            for (int k = 0; k < 6; k++) {
                // Each ribbon has 14 points with s running from 0 to 1. The angle term k * 2π / 6
                // spaces the six ribbons 60 degrees apart, s * 2.4 twists each ribbon along its
                // length and time * 0.3 turns the whole set.
                int n = 14;
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n], along = new float[n];
                int[] col = new int[n];
                for (int j = 0; j < n; j++) {
                    float s = (float) j / (n - 1);
                    float ang = k * 6.2831855F / 6 + s * 2.4F + time * 0.3F;
                    // The radius grows outward along the ribbon: 0.6 at the root and 0.6 + size *
                    // 0.55 * spread at the tip.
                    float r = 0.6F + s * size * 0.55F * spread;
                    pts[j] = c.add(Mth.cos(ang) * r, 0.2 + s * 2.2 * spread, Mth.sin(ang) * r);
                    // The width follows sin(πs), so it is 0.03 at both ends and 0.28 at s = 0.5.
                    // The alpha on the next line also falls to zero at both ends, which tapers the
                    // ribbons.
                    w[j] = 0.25F * Mth.sin(s * 3.1415927F) + 0.03F;
                    col[j] = Draw.argb(0.8F * (1 - t) * Mth.sin(s * 3.1415927F), AIR);
                    // Subtracting time scrolls the wind texture along the ribbon as the effect
                    // plays.
                    along[j] = s * 3 - time * 0.2F;
                }
                d.add(Tex.WIND).ribbon(pts, n, w, col, along, true);
            }
            // The updraft fades from tick 6 until life; once up reaches 0 the helices are skipped.
            float up = 1 - Draw.ramp(time, 6, life);
            if (up > 0) {
                // the updraft reaches from the ground to above the caster's feet;
                // wider and fainter when seen from inside
                float rise = (float) (feet(e, d, c).y - c.y) + 2.5F;
                // Three helices are offset 120 degrees from each other, and all of them turn with
                // time * 0.35.
                for (int k = 0; k < 3; k++)
                    EpicB.helix(d.add(Tex.WIND), c.add(0, 0.2, 0), Draw.UP, inside ? 1.2F : 0.5F,
                            inside ? 2.6F : 1.6F, rise, 1.1F, k * 6.2831855F / 3 + time * 0.35F, 18, 0.22F,
                            Draw.argb((inside ? 0.3F : 0.6F) * up, AIR), time * 0.4F);
            }
            EpicB.dustRing(d, seed + 4, c, time, 0, 14, 1F, size * 1.1F, 16, 0xC8C0B0, 0.45F);
            // A second Debris with its own seed offset, built once in the same way as the ground
            // patch.
            if (chips == null && level != null) chips = new Debris(level, c, seed + 7, 14, 0.2F, 0.6F, 0.14F, 1.1F);
            if (chips != null) chips.draw(d, time, 1);
            // leaves thrown out and falling
            Paint.burst(time, 10, 18, 2, seed + 5, (i, f, age) -> {
                float ang = rand(i, 6) * 6.2831855F + f * 1.5F, r = 0.8F + f * size * 0.8F;
                // The height 0.2 + 1.6f - 1.2f² arcs the leaf up and down again: f = 0.5 gives 0.7
                // and f = 1 gives 0.6.
                Vec3 p = c.add(Mth.cos(ang) * r, 0.2 + f * 1.6 - f * f * 1.2, Mth.sin(ang) * r);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.11F, age, i, 0xFFFFFF,
                        (1 - f) * EvolvedFxB.nearFade(d, p, 0.8F, 2));
            });

            // feathers lifted up and drifting back down
            Paint.burst(time, 12, 36, 3, seed, (i, f, age) -> {
                float ang = rand(i, 1) * 6.2831855F + age * 0.03F;
                float out = Draw.easeOut(Draw.ramp(age, 0, 10));
                float r = 0.6F + out * (1.5F + 2 * rand(i, 2));
                // The feather climbs 2.6 during its first 10 ticks, drops 2.2 between ages 8 and
                // 36 and bobs by 0.4. The Math.max on the next line stops it 0.1 above the cue
                // height.
                float y = 0.8F + 2.6F * out - 2.2F * Draw.ramp(age, 8, 36) + 0.4F * Mth.sin(age * 0.2F + i);
                Vec3 p = c.add(Mth.cos(ang) * r, Math.max(0.1F, y), Mth.sin(ang) * r);
                // Every third feather is pink and the rest white; the alpha stays full until f
                // reaches 0.7.
                EpicB.flutter(d, Tex.FEATHER, false, p, 0.18F, age, i, i % 3 == 0 ? FREY_PINK : WING_WHITE,
                        (1 - Draw.ramp(f, 0.7F, 1F)) * EvolvedFxB.nearFade(d, p, 0.8F, 2));
            });
        }
    }

    // A flying feather projectile; with a negative param it instead spreads wings on the caster's back.
    static final class Feather extends Flyer {
        /**
         * Half-extents of the wing sprite when fully open; spread() scales both by the opening
         * factor.
         */
        private static final float WING_W = 1.9F;
        private static final float WING_H = 0.95F;

        Feather(Vfx.CueS2C c) {
            super(c, 6);
        }

        @Override
        protected void render(Draw d) {
            // A negative param switches the whole render to the wing display and skips the
            // projectile drawing.
            if (param < 0) {
                spread(d);
                return;
            }
            float time = time(d);
            float a = alive(d);
            ribbon(d, Tex.WIND, true, 4, 0.14F, PINK_WIND, 0.25F * a);
            // The muzzle disc grows from 0.2 to 1.0 while muzzle falls to 0 over the first 5
            // ticks.
            float muzzle = 1 - Draw.ramp(time, 0, 5);
            // The length check keeps normalize() from being called on a zero direction.
            if (muzzle > 0 && dir.lengthSqr() > 1e-8) {
                d.add(Tex.RING_SOFT).disc(pos, dir.normalize(), 0.2F + 0.8F * (1 - muzzle), time * 0.1F, Tex.FULL,
                        Draw.argb(0.3F * muzzle * EvolvedFxB.nearFade(d, pos, 0.9F, 2), PINK_WIND));
            }
            // The feather head is drawn only in flight with non-zero velocity, since the next
            // lines normalize v.
            if (!landed && !(v.lengthSqr() < 1e-8)) {
                Vec3 h = head(d);
                Vec3 n = v.normalize();
                // far is EpicB.range at the head, capped at 2.2, and it scales every width and the
                // half-length hl below.
                float far = Math.min(2.2F, EpicB.range(d, h));
                EpicB.helix(d.add(Tex.WIND), h.subtract(n.scale(1.6)), n, 0.2F, 0.04F, 1.6F, 1.2F, time * 0.9F, 10,
                        0.04F, Draw.argb(0.25F * a, PINK_WIND), time * 0.4F);
                float hl = 0.6F * far;
                d.add(Tex.GLOW).sprite(h, 0.5F * far, 0, Draw.argb(0.25F * a, FREY_PINK));
                // dark outline, the feather itself, then its quill
                d.alpha(Tex.FEATHER).line(h.subtract(n.scale(hl * 1.08)), h.add(n.scale(hl * 1.08)), 0.3F * far,
                        Tex.FULL, false, Draw.argb(0.8F * a, 0x8A6A72), Draw.argb(0.8F * a, 0x8A6A72));
                d.alpha(Tex.FEATHER).line(h.subtract(n.scale(hl)), h.add(n.scale(hl)), 0.26F * far, Tex.FULL, false,
                        Draw.argb(a, 0xFFE0EA), Draw.argb(a, 0xFFD580));
                // The quill runs 1.15 * hl behind the head but only 0.9 * hl ahead, so it sticks
                // out at the back.
                d.alpha(Tex.BEAM).line(h.subtract(n.scale(hl * 1.15)), h.add(n.scale(hl * 0.9)), 0.03F * far,
                        Tex.FULL, false, Draw.argb(a, 0x8896AD), Draw.argb(a, 0x8896AD));
                // The sparkle and bright core sit at the front end of the feather.
                Vec3 tip = h.add(n.scale(hl));
                d.top(Tex.SPARKLE).sprite(tip, 0.3F, time * 0.2F,
                        Draw.argb(0.9F * a * EvolvedFxB.nearFade(d, tip, 1, 2.5F), FREY_GOLD));
                d.top(Tex.GLOW_CORE).sprite(tip, 0.07F, 0,
                        Draw.argb(0.9F * a * EvolvedFxB.nearFade(d, tip, 1, 2.5F), 0xFFFFFF));
            }
        }

        private void spread(Draw d) {
            Entity e = entity();
            // The wings are skipped without an entity and when the camera is inside it.
            if (e == null || viewedFromInside(d, e)) return;
            float time = time(d);
            // Below 0.004 the wings are treated as invisible and nothing is drawn.
            float wa = Draw.window(time, 0, 1.5F, life, life + 3);
            if (wa <= 0.004F) return;
            Vec3 mid = middle(e, d, pos);
            Vec3 fwd = e.getViewVector(d.partialTick).multiply(1, 0, 1);
            // When the caster looks straight up or down the flattened view vector is near zero, so
            // a fixed +Z forward is used.
            fwd = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
            // just behind the shoulders, nudged away from the camera
            Vec3 back = mid.subtract(fwd.scale(0.4)).add(0, 0.35, 0).subtract(EvolvedFxB.toCam(d, mid).scale(0.4));
            // The wings open from 40% to full size over the first 3 ticks.
            float open = 0.4F + 0.6F * Draw.easeOutBack(Draw.ramp(time, 0, 3));
            float hw = WING_W * open;
            float hh = WING_H * open;
            d.alpha(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw, hh, 0, Tex.FULL,
                    Draw.argb(0.85F * wa, WING_WHITE));
            d.add(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw * 1.04F, hh * 1.04F, 0, Tex.FULL,
                    Draw.argb(0.3F * wa, FREY_PINK));
            // feathers shed from both wings
            Paint.burst(time, 10, 14, 3, seed, (i, f, age) -> {
                // Even indices shed from the right wing and odd ones from the left.
                float side = (i & 1) == 0 ? 1 : -1;
                // Feathers start between 0.3 and 0.9 of the half-width out from the centre.
                float x = side * hw * (0.3F + 0.6F * rand(i, 1));
                float y = hh * (rand(i, 2) - 0.3F);
                // The offset is laid out in the camera's right/up plane so it lines up with the
                // wing billboard. The feathers then rise 0.9 over their life and wobble 0.15
                // sideways.
                Vec3 p = back.add(d.right.x * x + d.up.x * y, d.right.y * x + d.up.y * y + f * 0.9,
                                d.right.z * x + d.up.z * y)
                        .add(Mth.sin(age * 0.3F + i) * 0.15, 0, Mth.cos(age * 0.3F + i) * 0.15);
                EpicB.flutter(d, Tex.FEATHER, false, p, 0.16F, age, i, i % 3 == 0 ? FREY_PINK : WING_WHITE,
                        wa * (1 - f));
                // Only every third feather (i % 3 == 1) carries a gold sparkle.
                if (i % 3 == 1)
                    d.add(Tex.SPARKLE).sprite(p, 0.16F * (1 - f), age * 0.1F,
                            Draw.argb(0.8F * wa * (1 - f), FREY_GOLD));
            });
        }
    }

    // Where a feather lands: a small flash and scattered feathers; a param above 0.5 leaves one stuck upright.
    static final class FeatherHit extends Effect {
        FeatherHit(Vfx.CueS2C c) {
            super(c);
            // Only the ordinary hit (param up to 0.5) flashes the screen; the stuck variant stays
            // quiet.
            if (param <= 0.5F) Screen.burst(FREY_PINK).at(pos, 18).strength(0.3F).time(0, 1, 2).play();
        }

        @Override
        protected void update() {
            // The hit point is recomputed from the landing here and again in render, so both
            // always use the same spot.
            Vec3 hitAt = landing().clear(pos, 0.4F);
            if (param <= 0.5F && age <= 2) EpicB.whiteHurt(level, hitAt, 0.9, 1.2, -1, 1);
        }

        @Override
        protected int tail() {
            // 60 ticks cover the upright feather, whose fade ends at life + 58, and 40 ticks cover
            // the lying one, which ends at life + 36.
            return param > 0.5F ? 60 : 40;
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.4F);
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            float near = EvolvedFxB.nearFade(d, hitAt, 0.9F, 2);
            Paint.flash(d, hitAt, 0.45F, FREY_PINK, 0.6F * (1 - Draw.ramp(time, 0, 4)) * near);
            EpicB.peak(d, hitAt, time, 0.14F, FREY_PINK, near);
            d.add(Tex.RING_SOFT).sprite(hitAt, 0.13F + 0.52F * Draw.easeOut(t), 0,
                    Draw.argb(0.23F * (1 - t) * near, PINK_WIND));
            // cut falls over 6 ticks, and the streaks lengthen from 0.3 to 0.7 while fading.
            float cut = 1 - Draw.ramp(time, 0, 6);
            // Draw.dir(seed, k + 5) gives the two streaks fixed directions for this seed.
            for (int k = 0; k < 2; k++)
                Paint.along(d, Tex.STREAK, true, hitAt, Draw.dir(seed, k + 5), 0.3F + 0.4F * Draw.easeOut(1 - cut),
                        0.06F, AIR, 0.8F * cut * near);
            // loose feathers popping out and falling
            Paint.burst(time, 6, 24, 1, seed, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed, i);
                float out = Draw.easeOut(Draw.ramp(age, 0, 6));
                // Feathers fly out 0.9 along their direction during their first 6 ticks, then sink
                // 1.1 between ages 4 and 24.
                Vec3 p = hitAt.add(dir.x * out * 0.9, dir.y * 0.3 * out - 1.1 * Draw.ramp(age, 4, 24),
                        dir.z * out * 0.9);
                EpicB.flutter(d, Tex.FEATHER, false, p, 0.13F, age, i, i % 3 == 0 ? FREY_PINK : WING_WHITE,
                        (1 - Draw.ramp(f, 0.6F, 1F)) * EvolvedFxB.nearFade(d, p, 0.8F, 2));
            });
            // param above 0.5 picks the upright feather; anything else leaves a feather lying at
            // the hit point.
            if (param > 0.5F) {
                // a feather stuck upright in the ground
                float stuck = 1 - Draw.ramp(time, life + 46, life + 58);
                Vec3 base = hitAt.add(0, -0.05, 0);
                d.alpha(Tex.FEATHER).upright(base.x, base.y, base.z, 0.13F, 0.5F, Tex.FULL,
                        Draw.argb(0.95F * stuck * near, WING_WHITE));
                d.add(Tex.SPARKLE).sprite(base.add(0, 0.5, 0), 0.12F, time * 0.1F,
                        Draw.argb(0.6F * stuck * (1 - Draw.ramp(time, 0, 12)) * near, FREY_GOLD));
            } else {
                // a single feather left lying at the hit point
                float stuck = 1 - Draw.ramp(time, life + 20, life + 36);
                d.alpha(Tex.FEATHER)
                        .sprite(hitAt.x, hitAt.y, hitAt.z, 0.1F, 0.4F, 0.7F + (seed & 3L) * 0.3F, Tex.FULL,
                                Draw.argb(0.95F * stuck * near, 0xFFE0EA));
            }
        }
    }

    // ---- the tornado ----------------------------------------------------------

    // A storm cloud gathers, a funnel touches down at TOUCH and holds until the end of its life, then bursts.
    static final class Tornado extends Effect {
        /**
         * A float so it can be compared with int ages and subtracted from float times. The
         * touchdown cues, hurt and impacts all key off it.
         */
        private static final float TOUCH = 10;
        /**
         * Touchdown chips, built on the first frame at or after TOUCH.
         */
        private @Nullable Debris touch;
        /**
         * Final-burst chips, built on the first frame of the burst.
         */
        private @Nullable Debris burst;
        private Ground.@Nullable Patch ground;

        Tornado(Vfx.CueS2C c) {
            super(c);
            // Math.max(10, life - 10) keeps the hold long enough on short lives: life 15 still
            // holds 10 ticks.
            Screen.gloom(0x2A3240).at(pos, 48).strength(0.45F).time(10, Math.max(10, life - 10), 25).play();
            Screen.vignette(0x101420).at(pos, 40).strength(0.30F).time(10, Math.max(10, life - 10), 20).play();
        }

        @Override
        protected void update() {
            // The same landing point as render, so the cues and visuals line up.
            Vec3 hitAt = landing().clear(pos, 1);
            // age is an int compared against the float TOUCH (10), so this fires on tick 10
            // exactly.
            if (age == TOUCH) {
                EpicB.strike(hitAt, 2, AIR, new Vec3(0, -1, 0));
                Screen.radial(0.4F).at(hitAt, 40).time(0, 3, 8).play();
                Shake.add(hitAt, 1.3F, 16);
            }
            // Hurt runs on every tick from touchdown up to, but not including, life. It is centred
            // 2 blocks up with reach size + 1.
            if (age >= TOUCH && age < life) EpicB.whiteHurt(level, hitAt.add(0, 2, 0), size + 1, 5, entityId, 1);
            // The last tick of life fires the burst cues, one tick after render starts its final
            // burst at life - 2.
            if (age == life - 1) {
                EpicB.strike(hitAt, 2, 0xFFFFFF, Draw.UP);
                Screen.fov(8).at(hitAt, 40).time(1, 2, 8).play();
                Shake.add(hitAt, 1.5F, 14);
            }
        }

        @Override
        protected int tail() {
            // Long enough for the longer of the two scars, which fades until life + 100.
            return 100;
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 1);
            float time = time(d);
            Vec3 c = hitAt;
            float R = size;
            // mass drives the dark sky and cloud: in over 10 ticks, out from life to life + 20. a
            // drives the funnel: in from 7 to 14, out from life - 2 to life + 8.
            float mass = Draw.window(time, 0, 10, life, life + 20);
            float a = Draw.window(time, 7, 14, life - 2, life + 8);

            // ---- the storm gathering ----
            EpicB.darkenWorld(d, c, 0.6F * mass, STORM_GREY);
            EpicB.circleShatter(d, Tex.CIRCLE_STORM, seed + 40, c, 4.2F, time, 6, 10, SKY, 0.8F);
            cloud(d, c, time, mass);
            // The gathering ribbons and the lowering rope have both faded out by tick 14, so they
            // are skipped after that.
            if (time < 14) gathering(d, c, time);
            if (ground == null && level != null) ground = Ground.sample(level, c, R * 2 + 2, 16);

            // ---- touchdown ----
            EpicB.impact(d, c, time - TOUCH, R * 1.5F, AIR, 1);
            EpicB.peak(d, c.add(0, 1, 0), time - TOUCH, 1.4F, SKY, 1);
            EpicB.aftershock(d, ground, seed, c, time - TOUCH, R * 2, AIR, 0.8F);
            EpicB.scar(d, ground, Tex.GUST, false, c, R * 1.3F, rand(0, 7) * 6, time, TOUCH, 10, life + 100,
                    0x3A3A2E, 0.5F);
            EpicB.scar(d, ground, Tex.VOID_SWIRL, false, c, R * 0.9F, rand(0, 8) * 6, time, TOUCH + 4, 10,
                    life + 96, 0x2E2A22, 0.35F);
            // Built only once time reaches TOUCH, so the chips start at touchdown.
            if (touch == null && time >= TOUCH && level != null)
                touch = new Debris(level, c, seed + 3, 24, 0.22F, 0.5F, 0.18F);
            if (touch != null) touch.draw(d, time - TOUCH, 1);
            EpicB.dustRing(d, seed + 4, c, time, TOUCH, 14, 1F, R * 1.4F, 16, 0xB8B0A0, 0.55F);

            // ---- the funnel ----
            funnel(d, c, time, a);

            // ---- the final burst ----
            if (time >= life - 2) {
                // since counts from life - 2, and b runs the shockwave over the next 12 ticks.
                float since = time - (life - 2), b = Draw.ramp(since, 0, 12);
                Paint.shockwave(d, c, 8 * Draw.easeOut(b), 0, AIR, 0.9F * (1 - b));
                Paint.flash(d, c.add(0, 2, 0), 1.2F, AIR, 0.6F * (1 - Draw.ramp(since, 0, 5)));
                // The burst chips use a different seed offset and more pieces than the touchdown
                // set.
                if (burst == null && level != null) burst = new Debris(level, c, seed + 7, 36, 0.36F, 0.4F, 0.2F);
                if (burst != null) burst.draw(d, since, 1);
                EpicB.dustRing(d, seed + 8, c, since, 0, 18, 2, 9, 18, 0xB8B0A0, 0.5F);
                // feathers raining down from the dissolving funnel
                Paint.burst(since, 22, 70, 10, seed + 9, (i, f, age) -> {
                    // Feathers land between 1.5 and 8.5 blocks from the centre.
                    float ang = rand(i, 10) * 6.2831855F, dist = 1.5F + 7 * rand(i, 11);
                    // Feathers fall 0.16 per tick from height 10: age 30 puts one at 5.2. They
                    // stop at 0.1.
                    Vec3 p = c.add(Mth.cos(ang) * dist + Mth.sin(age * 0.2F + i) * 0.4,
                            Math.max(0.1F, 10 - age * 0.16F), Mth.sin(ang) * dist);
                    EpicB.flutter(d, Tex.FEATHER, false, p, 0.2F, age, i, i % 3 == 0 ? FREY_PINK : WING_WHITE,
                            Draw.ramp(f, 0, 0.1F) * (1 - Draw.ramp(f, 0.75F, 1))
                                    * EvolvedFxB.nearFade(d, p, 0.8F, 2));
                });
                EpicB.smoke(d, seed + 12, c, since, 4, 90, R * 1.2F, 2.5F, 0xB8B0A0, 0.35F);
            }
        }

        // the thunderhead above the funnel, with plume towers and periodic lightning
        private void cloud(Draw d, Vec3 c, float time, float mass) {
            // Nothing is drawn while the storm mass is negligible.
            if (mass <= 0.004F) return;
            // The cloud base drops from 12.5 to 11 as the mass builds.
            Vec3 sky = c.add(0, 12.5 - 1.5 * mass, 0);
            d.alpha(Tex.VOID_SWIRL).flat(sky, 10 * mass, time * 0.06F, Draw.argb(0.7F * mass, 0x2A3040));
            d.alpha(Tex.VOID_SWIRL).flat(sky.add(0, -0.6, 0), 7 * mass, -time * 0.04F,
                    Draw.argb(0.5F * mass, CLOUD));
            // Ten smoke towers stand on a ring of radius 6, 36 degrees apart, and the ring turns
            // slowly.
            for (int k = 0; k < 10; k++) {
                float ang = k * 6.2831855F / 10 + time * 0.03F;
                Vec3 p = sky.add(Mth.cos(ang) * 6, -2.4 + rand(k, 1) * 0.8, Mth.sin(ang) * 6);
                // Offsetting each frame by k * 7 keeps the towers from animating in step.
                int frame = Paint.frame(Tex.SMOKE_PLUME, time + k * 7, 10, true);
                d.alpha(Tex.SMOKE_PLUME).upright(p.x, p.y, p.z, 1.8F, (5 + rand(k, 2) * 1.2F) * mass,
                        Tex.SMOKE_PLUME.frame(frame), Draw.argb(0.55F * mass, CLOUD));
            }
            // a new bolt every 7 ticks, lit for the first 1.5
            int strike = (int) (time / 7F);
            float in = time - strike * 7F;
            float lit = in < 1.5F ? 1 - in / 1.5F : 0;
            // No bolt is drawn in the first 4 ticks, even on the first cycle.
            if (lit > 0 && time > 4) {
                // Each strike index gets its own seed, so a bolt keeps its shape while lit and the
                // next one differs.
                long s = seed + strike * 13L;
                Vec3 a = sky.add(Draw.signed(s, 1, 1) * 6, -1.2, Draw.signed(s, 2, 1) * 6);
                Vec3 b = sky.add(Draw.signed(s, 3, 1) * 6, -1.6, Draw.signed(s, 4, 1) * 6);
                EpicB.branchBolt(d, s, strike, a, b, 0.07F, SKY, 0.85F * lit * mass, false, 2, 0.28F);
                d.add(Tex.GLOW).sprite(sky, 8, 0, Draw.argb(0.25F * lit * mass, SKY));
            }
        }

        // winds spiralling in from beyond the funnel's reach, and the funnel lowering out of the cloud
        private void gathering(Draw d, Vec3 c, float time) {
            // The inflow fades in over ticks 0 to 4 and out over ticks 10 to 14, handing over to
            // the standing funnel.
            float in = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, 10, 14));
            for (int k = 0; k < 5; k++) {
                int n = 12;
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n], along = new float[n];
                int[] col = new int[n];
                for (int j = 0; j < n; j++) {
                    float s = (float) j / (n - 1);
                    float ang = k * 6.2831855F / 5 + s * 2.2F + time * 0.2F;
                    // The radius shrinks from size * 1.7 + 0.5 at the outer end to 0.5 at the
                    // inner end, so the ribbons spiral inward.
                    float r = size * 1.7F * (1 - s) + 0.5F;
                    pts[j] = c.add(Mth.cos(ang) * r, 0.3 + 0.3 * s, Mth.sin(ang) * r);
                    w[j] = 0.3F * Mth.sin(s * 3.1415927F) + 0.03F;
                    col[j] = Draw.argb(0.7F * in * Mth.sin(s * 3.1415927F), AIR);
                    along[j] = s * 3 + time * 0.25F;
                }
                d.add(Tex.WIND).ribbon(pts, n, w, col, along, true);
            }
            // reach lowers the rope from 11 blocks up between ticks 2 and 10. rope fades it out
            // from 10 to 13, while the standing funnel grows in from tick 7.
            float reach = Draw.easeIn(Draw.ramp(time, 2, 10)), rope = 1 - Draw.ramp(time, 10, 13);
            if (reach > 0 && rope > 0) {
                // Two tubes hang downward from the cloud: a dim alpha one and a brighter additive
                // one over it.
                d.alpha(Tex.TORNADO).tube(c.add(0, 11, 0), new Vec3(0, -1, 0), 11 * reach, 1.8F, 0.35F, 24, 6,
                        time * 0.08F, 2, time * 0.04F, 1, Draw.argb(0.5F * rope, 0x4A6A8A),
                        Draw.argb(0.45F * rope, 0x4A6A8A), 1.6F);
                d.add(Tex.TORNADO).tube(c.add(0, 11, 0), new Vec3(0, -1, 0), 11 * reach, 2, 0.45F, 24, 6,
                        time * 0.06F + 0.3F, 2, time * 0.05F, 1, Draw.argb(0.3F * rope, AIR),
                        Draw.argb(0.4F * rope, AIR), 1.8F);
            }
        }

        // the standing funnel: layered tubes, helix strands, a core line and matter caught in the spin
        private void funnel(Draw d, Vec3 c, float time, float a) {
            if (a <= 0.004F) return;
            // grow lengthens every tube, helix and the core line between ticks 7 and 16.
            float grow = Draw.easeOutBack(Draw.ramp(time, 7, 16));
            // Four nested tubes: dark alpha inner layers, then wider additive wind layers, out to
            // radius 6.6.
            d.alpha(Tex.BEAM).tube(c, Draw.UP, 10.8F * grow, 0.55F, 3, 36, 4, 0.46F, 0.08F, 0, 1,
                    Draw.argb(0.6F * a, 0x4A6A8A), Draw.argb(0.45F * a, 0x4A6A8A), 0);
            d.alpha(Tex.TORNADO).tube(c, Draw.UP, 11 * grow, 0.6F, 3.2F, 36, 8, time * 0.07F, 3, -time * 0.035F, 2,
                    Draw.argb(0.5F * a, 0x2E4458), Draw.argb(0.3F * a, 0x2E4458), 2.2F);
            d.add(Tex.TORNADO).tube(c, Draw.UP, 12.5F * grow, 0.9F, 5.6F, 36, 8, time * 0.05F + 0.5F, 3,
                    -time * 0.03F, 2, Draw.argb(0.24F * a, AIR), Draw.argb(0.1F * a, SKY), 2);
            d.add(Tex.WIND).tube(c, Draw.UP, 12 * grow, 1.6F, 6.6F, 36, 6, time * 0.09F, 2, 0, 1,
                    Draw.argb(0.26F * a, 0xFFFFFF), Draw.argb(0.05F * a, AIR), 2.6F);
            // Four helices 90 degrees apart spin around the funnel.
            for (int k = 0; k < 4; k++)
                EpicB.helix(d.add(Tex.WIND), c, Draw.UP, 1.4F, 6.4F, 12.5F * grow, 1.5F,
                        k * 6.2831855F / 4 + time * 0.3F, 24, 0.34F, Draw.argb(0.65F * a, 0xFFFFFF), time * 0.5F);
            d.add(Tex.BEAM_CORE).line(c.add(0, 0.2, 0), c.add(0, 11 * grow, 0), 0.12F, Tex.FULL, false,
                    Draw.argb(0.5F * a, 0xFFFFFF), Draw.argb(0.1F * a, SKY));
            d.add(Tex.GUST).ground(c.add(0, 0.1, 0), 3 * grow, time * 0.45F, Draw.argb(0.8F * a, AIR));

            // rocks, leaves, feathers and sparks carried up the funnel
            Paint.stream(time, 0.25F, 50, life, (i, f, age) -> {
                // Debris climbs to 10 blocks. The radius widens 0.36 per block of height, so near
                // the top it is about 4.6 plus up to 0.8.
                float ang = rand(i, 1) * 6.2831855F + age * 0.35F, y = f * 10;
                float r = 1 + y * 0.36F + rand(i, 2) * 0.8F;
                Vec3 p = c.add(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
                float fade = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5F);
                // By i % 5: 0 is a rock, 1 a leaf, 2 a feather, and 3 and 4 both fall to the
                // default spark.
                switch (i % 5) {
                    case 0 -> Paint.sprite(d, Tex.ROCKS, false, p, 0.14F, age * 0.3F,
                            EpicB.BARE_ROCK[i % EpicB.BARE_ROCK.length], 0xFFFFFF, fade);
                    case 1 -> EpicB.flutter(d, Tex.LEAF, false, p, 0.12F, age, i, 0xFFFFFF, fade);
                    case 2 -> EpicB.flutter(d, Tex.FEATHER, false, p, 0.16F, age, i, WING_WHITE, fade);
                    default -> d.add(Tex.SPARK).sprite(p, 0.09F, 0, Draw.argb(fade, AIR));
                }
            });
            // dust swirling around the base
            Paint.stream(time, 0.5F, 24, life, (i, f, age) -> {
                float ang = rand(i, 3) * 6.2831855F + age * 0.3F;
                // The base dust circles between radius 2 and 3 while rising to 0.8 blocks.
                Vec3 p = c.add(Mth.cos(ang) * (2 + f), 0.3 + f * 0.8, Mth.sin(ang) * (2 + f));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.8F + 0.6F * f, ang, (int) (f * 15), 0xB8A890,
                        0.4F * Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1, 2.5F));
            });
        }
    }

    // ---- blood ----------------------------------------------------------------

    // The drinker (target) bites the victim (entity) at BITE and draws a twisting stream of blood to its mouth.
    static final class BloodDrain extends Effect {
        /**
         * Tick of the bite; the cues in update, the stain and the stream timings all key off it.
         */
        private static final float BITE = 2;

        // where the victim stood on the floor; Vec3.ZERO when no floor was found
        private @Nullable Vec3 stain;

        BloodDrain(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The bite cues fire once, on tick 2.
            if (age == BITE) {
                EpicB.whiteOne(entityId, 2);
                Screen.fov(-3).at(pos, 16).time(0, 0, 4).play();
                Screen.burst(BLOOD_LIGHT).at(pos, 20).strength(0.4F).time(0, 1, 3).play();
                Screen.vignette(NIGHT_RED).at(pos, 12).strength(0.30F).time(2, 10, 10).play();
                Shake.kick(pos, Draw.UP.reverse(), 1.2F, 5);
            }
            // a faint red pulse for the drinker on each gulp
            if (age == 5 || age == 9 || age == 13) {
                // The gulp ticks 5, 9 and 13 match the glow pulses in render. With no drinker, the
                // tint is skipped.
                Entity drinker = target();
                if (drinker != null)
                    Screen.tint(BLOOD_LIGHT).at(drinker.getEyePosition(), 3).strength(0.12F).time(1, 1, 3).play();
            }
        }

        @Override
        protected int tail() {
            // Long enough for the floor stain, which fades out until life + 64.
            return 64;
        }

        @Override
        protected void render(Draw d) {
            Entity victim = entity();
            Entity drinker = target();
            float time = time(d);

            // The floor is sampled once, on the first frame at or after BITE with a victim
            // present.
            if (victim != null && stain == null && time >= BITE) {
                Vec3 v = victim.position();
                double fy = Ground.floorAt(level, v.x, v.y, v.z);
                // A NaN floor means no floor was found. Vec3.ZERO marks that case and is tested by
                // identity, so a real floor at the world origin, built with new Vec3, still draws.
                stain = Double.isNaN(fy) ? Vec3.ZERO : new Vec3(v.x, fy, v.z);
            }

            // ---- the stain on the floor ----
            if (stain != null && stain != Vec3.ZERO) {
                // The stain fades in over 6 ticks after the bite and lingers until life + 64.
                float sa = Draw.window(time, BITE, BITE + 6, life + 30, life + 64);
                d.alpha(Tex.GLOW)
                        .ground(stain.add(0, 0.03, 0), 0.9F, rand(0, 30) * 6, Draw.argb(0.7F * sa, BLOOD_DARK));
                d.add(Tex.RIPPLE)
                        .ground(stain.add(0, 0.04, 0), 0.7F, rand(0, 31) * 6, Draw.argb(0.12F * sa, BLOOD_LIGHT));
            }

            if (victim != null && drinker != null) {
                // The fangs, flash and spurt all aim 0.25 below the victim's eyes.
                Vec3 neck = victim.getEyePosition(d.partialTick).add(0, -0.25, 0);

                // ---- the bite: two fangs closing on the neck ----
                float bite = 1 - Draw.ramp(time, BITE + 1, BITE + 4);
                // The fangs show until BITE + 1 and fade out by BITE + 4.
                if (bite > 0) {
                    // side is perpendicular to both the camera direction and up, scaled to 0.12.
                    // If the camera looks straight down the cross product vanishes, and a fixed X
                    // offset is used.
                    Vec3 toCam = EvolvedFxB.toCam(d, neck);
                    Vec3 side = toCam.cross(Draw.UP);
                    side = side.lengthSqr() < 1e-6 ? new Vec3(0.12, 0, 0) : side.normalize().scale(0.12);
                    // The fangs start closing 2 ticks before the bite, from tick 0 to tick 2.
                    float close = Draw.easeIn(Draw.ramp(time, BITE - 2, BITE));
                    // Moving 0.35 toward the camera keeps the fangs in front of the neck.
                    Vec3 at = neck.add(toCam.scale(0.35));
                    // s = -1 and +1 give the left and right fang. The tip sits at 0.7 of the
                    // root's side offset, so both point inward. As they close, the root drops from
                    // 0.35 to 0.15 and the tip from 0.05 to -0.10.
                    for (int s = -1; s <= 1; s += 2) {
                        Vec3 root = at.add(side.scale(s)).add(0, 0.35 - 0.20 * close, 0), tip = at.add(side.scale(s * 0.70)).add(0, 0.05 - 0.15 * close, 0);
                        EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.05F, Draw.argb(0.95F * bite, 0xE8E0E8),
                                Draw.argb(0.95F * bite, 0xFFFFFF));
                    }
                }

                // ---- the blood stream from the victim to the drinker's mouth ----
                float a = Draw.window(time, BITE, BITE + 2, life - 4, life + 4);
                // Returning here skips everything below—the stream, drops, mist and the drinker's
                // eyes—before the bite and after life + 4.
                if (a <= 0.004F) return;
                Vec3 from = middle(victim, d, pos);
                Vec3 eye = drinker.getEyePosition(d.partialTick);
                boolean inside = viewedFromInside(d, drinker);
                // seen from the drinker's own eyes, the stream ends in front of and below the view
                Vec3 to = eye.add(0, -0.25, 0);
                if (inside) to = to.add(drinker.getViewVector(d.partialTick).scale(0.6)).add(0, -0.3, 0);
                // The curve bends through a point 0.5 above the midpoint of the two ends.
                Vec3 bend = from.lerp(to, 0.5).add(0, 0.5, 0);
                Paint.flash(d, neck, 0.75F, BLOOD, 0.85F * (1 - Draw.ramp(time, BITE, BITE + 6)));
                EpicB.peak(d, neck, time - BITE, 0.2F, BLOOD_LIGHT, EvolvedFxB.nearFade(d, neck, 0.9F, 2));
                // drops spurting from the bite
                Paint.burst(time - BITE, 8, 16, 1, seed + 2, (i, f, age) -> {
                    // Height is 0.05 * o.y * age + 0.06 * age - 0.012 * age², so a spurt rises and
                    // falls back. At age 5 the last two terms cancel (0.3 - 0.3).
                    Vec3 o = Draw.dir(seed + 2, i);
                    Vec3 p = neck.add(o.x * age * 0.08, o.y * 0.05 * age + 0.06 * age - 0.012 * age * age,
                            o.z * age * 0.08);
                    d.alpha(Tex.BLOOD_DROP).sprite(p, 0.10F, 0, Draw.argb(1 - f, 0xFFFFFF));
                });
                // the stream's tail fades in more and more as the drain ends
                float tailFade = 0.12F + 0.75F * Draw.ramp(time, life - 6, life + 2);
                // In first person far stays 1, so the stream is not widened right in front of the
                // view.
                float far = inside ? 1 : Math.min(1.8F, EpicB.range(d, bend));
                Paint.strand(d, Tex.BLOOD, false, from, bend, to, 18, 0.24F * far, BLOOD_DARK, 0.95F * a, time * 0.5F,
                        0.12F, tailFade);
                Paint.strand(d, Tex.STREAM, true, from, bend, to, 18, 0.30F * far, BLOOD_LIGHT, 0.55F * a,
                        time * 0.5F, 0.12F, tailFade);
                // The twist fades out over the last 6 ticks of life, ahead of the main stream.
                twist(d, from, bend, to, time, a * (1 - Draw.ramp(time, life - 6, life)), far);
                // drops travelling along the stream
                for (int i = 0; i < 6; i++) {
                    // Six drops are spaced 1/6 apart along the curve and loop every 10 ticks. At
                    // time 5, drop 0 sits at k = 0.5 and drop 1 at about 0.67.
                    float k = (time * 0.10F + i / 6F) % 1;
                    d.alpha(Tex.BLOOD_DROP).sprite(Paint.curve(from, bend, to, k), 0.13F, 0,
                            Draw.argb(a * Draw.hump(k) * Draw.ramp(k, tailFade * 0.8F, tailFade), 0xFFFFFF));
                }

                // red mist rising off the victim
                Paint.stream(time, 1, 14, life - 2, (i, f, age) -> {
                    // Mist rises up to 0.9 from 0.3 below the victim's middle, scattered 0.4
                    // sideways.
                    Vec3 p = from.add(signed(i, 3) * 0.4, -0.3 + f * 0.9, signed(i, 4) * 0.4);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.3F + 0.4F * f, i, (int) (f * 15), MIST,
                            0.5F * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5F));
                });

                // ---- the drinker's glowing eyes and a glow that swells on each gulp ----
                if (!inside) {
                    // The eyes are skipped in first person; they fade in over ticks 2 to 5.
                    float burn = Draw.window(time, 2, 5, life - 2, life + 6);
                    Vec3 look = drinker.getViewVector(d.partialTick);
                    EpicB.eyePair(d, eye.add(look.scale(0.28)), 0.08F, 1, 0xFF2040,
                            burn * (0.8F + 0.2F * Mth.sin(time * 0.8F)));
                    float pulse = 0;
                    // The pulses sit on the gulp ticks 5, 9 and 13, and the glow takes the
                    // strongest of the three.
                    for (float at : new float[]{5, 9, 13})
                        pulse = Math.max(pulse, Draw.window(time, at, at + 1, at + 1.5F, at + 3.5F));
                    d.add(Tex.GLOW).sprite(middle(drinker, d, to), 1.1F, 0,
                            Draw.argb((0.15F + 0.35F * pulse) * burn, BLOOD_LIGHT));
                }
            }
        }

        // two strands wound around the stream's axis
        private void twist(Draw d, Vec3 from, Vec3 bend, Vec3 to, float time, float alpha, float far) {
            // Nothing is drawn for negligible alpha, or when the stream's ends coincide and the
            // axis cannot be normalized.
            if (alpha <= 0.004F) return;
            Vec3 axis = to.subtract(from);
            if (axis.lengthSqr() < 1e-6) return;
            // b[0] and b[1] serve as the two sideways axes the strands are wound along.
            Vec3[] b = EpicB.basis(axis.normalize());
            int n = 16;
            for (int k = 0; k < 2; k++) {
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n], along = new float[n];
                int[] col = new int[n];
                for (int j = 0; j < n; j++) {
                    float s = (float) j / (n - 1);
                    // k * π puts the two strands on opposite sides. s * 10 winds each about 1.6
                    // turns along the stream, and the time term rotates them.
                    float ang = s * 10 - time * 0.7F + k * 3.1415927F;
                    // The radius is zero at both ends, so the strands meet the stream at the
                    // victim and at the drinker.
                    float r = 0.26F * far * Mth.sin(s * 3.1415927F);
                    pts[j] = Paint.curve(from, bend, to, s).add(b[0].scale(Mth.cos(ang) * r))
                            .add(b[1].scale(Mth.sin(ang) * r));
                    w[j] = 0.12F * far;
                    col[j] = Draw.argb(alpha * Mth.sin(s * 3.1415927F), BLOOD_LIGHT);
                    along[j] = s * 4 - time * 0.4F;
                }
                d.alpha(Tex.BLOOD).ribbon(pts, n, w, col, along, true);
            }
        }
    }

    // The caster cracks apart into a red mist and a swarm of bats at BURST, then reforms near the end.
    static final class MistForm extends Effect {
        /**
         * Tick of the burst; the cracks before it and the bats after it are timed from it.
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
            // A short 10-tick tail for the reform fade.
            return 10;
        }

        @Override
        protected void update() {
            Entity e = entity();
            // After a 2-tick grace, a missing or dead caster ends the effect.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            // The burst cues fire once, at tick 5.
            if (age == BURST) {
                Screen.vignette(0x2A0005).at(pos, 6).strength(0.3F).time(1, 4, 8).play();
                Screen.burst(BLOOD).at(pos, 20).strength(0.35F).time(0, 1, 3).play();
                Shake.add(pos, 0.5F, 6);
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // Once endedAt is set, gone rises from 0 to 1 over 8 ticks. Example: 4 ticks after the
            // end with partialTick 0 gives 0.5.
            float gone = endedAt >= 0 ? Draw.clamp01((age - endedAt + d.partialTick) / 8F) : 0;
            // The reform starts at life - 6, or earlier when the effect ended early, whichever is
            // further along.
            float reform = Math.max(gone, Draw.ramp(time, life - 6, life + 4));
            // a fades the mist in from BURST to tick 8 and takes it out again as the body reforms.
            float a = Draw.ramp(time, BURST, 8) * (1 - reform);
            // gather shrinks the sheets and the bat rings as the reform advances.
            float gather = 1 - Draw.easeIn(reform);
            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight();
            boolean inside = viewedFromInside(d, e);

            // ---- glowing cracks before the burst ----
            float crack = Draw.window(time, 0, BURST, BURST, 6);
            // Cracks are hidden in first person. They glow until BURST, then fade out by tick 6.
            if (crack > 0 && !inside) {
                for (int k = 0; k < 4; k++) {
                    // Four cracks climb the body, from 0.25 to 0.85 of its height, and sit 0.3
                    // toward the camera.
                    Vec3 p = at.add(signed(k, 20) * 0.15, h * (0.25F + 0.2F * k), signed(k, 21) * 0.15)
                            .add(EvolvedFxB.toCam(d, at).scale(0.3));
                    d.add(Tex.CRACK_GLOW).sprite(p, 0.3F + 0.15F * k * Draw.ramp(time, 0, BURST), rand(k, 22) * 6,
                            Draw.argb(0.9F * crack, BLOOD_LIGHT));
                }
                d.add(Tex.GLOW).sprite(at.add(0, h * 0.55, 0), 1.2F, 0, Draw.argb(0.3F * crack, BLOOD));
            }
            // A brief afterimage around the burst, from 4.5 to 5, fades out by tick 12.
            float after = Draw.window(time, 4.5F, BURST, 6, 12);
            if (after > 0)
                Afterimages.ghost(d, e, at, e instanceof LivingEntity living ? living.yBodyRot : e.getYRot(),
                        0x8A1028, 0.22F * after);
            // The dark pulse and flash fade over the 6 ticks after the burst.
            float pulse = 1 - Draw.ramp(time, BURST, 11);
            if (time >= BURST && pulse > 0 && !inside) {
                d.alpha(Tex.GLOW).sprite(at.add(0, 1, 0), 2.6F, 0, Draw.argb(0.55F * pulse, BAT_BLACK));
                Paint.flash(d, at.add(0, 1, 0), 0.6F, BLOOD, 0.6F * pulse);
            }
            // bats scattering from the burst
            Paint.burst(time - BURST, 16, 26, 2, seed, (i, f, age) -> {
                // Bats fly out along their direction, 0.28 per tick sideways, while rising.
                Vec3 dir = Draw.dir(seed, i);
                Vec3 p = at.add(0, 1.1, 0)
                        .add(dir.x * age * 0.28, 0.3 + age * 0.06 + Math.abs(dir.y) * age * 0.1, dir.z * age * 0.28);
                float ba = (1 - f) * EvolvedFxB.nearFade(d, p, 0.9F, 2);
                // Subtracting toCam pushes the red glow 0.1 away from the camera, behind the bat
                // sprite.
                d.add(Tex.GLOW).sprite(p.subtract(EvolvedFxB.toCam(d, p).scale(0.1)), 0.42F, 0,
                        Draw.argb(0.45F * ba, BLOOD));
                Paint.sprite(d, Tex.BATS, false, p, 0.3F, 0, Paint.frame(Tex.BATS, age + i, 28, true), 0x2A0510, ba);
            });
            // Once the mist is gone and no reform is running, nothing below has anything to draw.
            if (a <= 0.004F && reform <= 0) return;

            // ---- the mist sheets on the ground ----
            float sheetA = a * (inside ? 0.6F : 1);
            // In first person the sheets are drawn at 60% opacity.
            if (sheetA > 0.004F) {
                for (int k = 0; k < 3; k++) {
                    Vec3 sc = at.add(0, 0.12 + 0.35 * k + 0.05 * Mth.sin(time * 0.1F + k), 0);
                    float sr = (2.2F - 0.5F * k) * gather;
                    // The sheets alternate their spin direction, and each layer starts offset by
                    // k.
                    float sp = time * 0.02F * (k % 2 == 0 ? 1 : -1) + k;
                    d.alpha(Tex.ENERGY).patch(sc, Draw.UP, sr, 1.4F, sp,
                            Draw.argb((0.75F - 0.2F * k) * sheetA, k == 0 ? OLD_BLOOD : MIST));
                }
                d.add(Tex.ENERGY).patch(at.add(0, 0.3, 0), Draw.UP, 1.6F * gather, 1.1F, -time * 0.015F,
                        Draw.argb(0.2F * sheetA, BLOOD));
            }

            // ---- bats circling in three rings ----
            for (int k = 0; k < 10; k++) {
                // k % 3 over ten bats gives four in ring 0 and three each in rings 1 and 2. Ring 1
                // spins the other way and outer rings spin faster.
                int ring = k % 3;
                float ang = time * (0.2F + 0.05F * ring) * (ring == 1 ? -1 : 1) + k * 6.2831855F / 10 + rand(k, 60);
                // In first person the base radius doubles, so the bats circle beyond the camera.
                float r = ((inside ? 2 : 1) + 0.45F * ring + 0.2F * rand(k, 61)) * gather;
                Vec3 p = at.add(Mth.cos(ang) * r, 0.6 + 0.45 * ring + 0.25 * Mth.sin(time * 0.3F + k), Mth.sin(ang) * r);
                // During reform a has dropped, so the hump of reform keeps the bats visible as
                // they gather.
                float ba = Math.max(a, 0.6F * Draw.hump(reform)) * ending(d) * EvolvedFxB.nearFade(d, p, 0.9F, 2);
                // A slightly larger red copy drawn 0.05 further from the camera outlines each bat.
                Vec3 back = p.subtract(EvolvedFxB.toCam(d, p).scale(0.05));
                Paint.sprite(d, Tex.BATS, true, back, 0.4F, 0, Paint.frame(Tex.BATS, time + k * 2, 28, true),
                        0xA82035, 0.7F * ba);
                Paint.sprite(d, Tex.BATS, false, p, 0.34F, 0, Paint.frame(Tex.BATS, time + k * 2, 28, true),
                        BAT_BLACK, ba);
            }
            // eyes hanging in the mist, blinking now and then
            if (!inside) {
                // The eyes open from tick 9 to 12 and close from life - 8 to life - 4, or sooner
                // as the body reforms.
                float open = Draw.window(time, 9, 12, life - 8, life - 4) * (1 - reform);
                // time % 31 repeats every 31 ticks, and the eyes close briefly between 24 and 26
                // of each cycle.
                float blink = 1 - Draw.hump(Draw.ramp(time % 31, 24, 26));
                EpicB.eyePair(d, at.add(0, h * 0.88, 0), 0.09F, blink, 0xFF2040, 0.9F * open);
            }
            // bats converging back onto the body as it reforms
            if (reform > 0 && reform < 1) {
                for (int k = 0; k < 6; k++) {
                    Vec3 dir = Draw.dir(seed + 5, k);
                    // The six converging bats start 3 blocks out and close in as reform runs.
                    float r = 3 * (1 - Draw.easeIn(reform));
                    Vec3 p = at.add(0, 1.1, 0).add(dir.x * r, Math.abs(dir.y) * r * 0.5, dir.z * r);
                    Paint.sprite(d, Tex.BATS, false, p, 0.26F, 0, Paint.frame(Tex.BATS, time + k * 3, 28, true),
                            BAT_BLACK, Draw.hump(reform) * EvolvedFxB.nearFade(d, p, 0.9F, 2));
                }
            }
        }
    }

    // A small puff of red mist with a few bats and a pair of eyes.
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
            // Seven smoke puffs drift out to 0.9 over the effect's life, alternating the two reds.
            Paint.burst(time, 7, life, 1, seed, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed, i).scale(0.2 + f * 0.7));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4F + 0.5F * f, i, (int) (f * 15),
                        i % 2 == 0 ? MIST : OLD_BLOOD, 0.6F * (1 - f) * EvolvedFxB.nearFade(d, p, 1, 2.5F));
            });
            // Three bats fly off, living 4 ticks past life, which the 6-tick tail covers.
            Paint.burst(time, 3, life + 4, 1, seed + 1, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed + 1, i);
                Vec3 p = pos.add(dir.x * age * 0.3, 0.2 + age * 0.08, dir.z * age * 0.3);
                Paint.sprite(d, Tex.BATS, false, p, 0.24F, 0, Paint.frame(Tex.BATS, age, 28, true), BAT_BLACK,
                        (1 - f) * EvolvedFxB.nearFade(d, p, 0.9F, 2));
            });
            // The eyes show from tick 1 to tick 11 at 0.6 above the cue.
            EpicB.eyePair(d, pos.add(0, 0.6, 0), 0.08F, 1, 0xFF2040,
                    0.8F * Draw.window(time, 1, 3, 7, 11) * EvolvedFxB.nearFade(d, pos, 1.5F, 3));
        }
    }

    // A blood moon rising over the caster; living things nearby have their blood drawn up to it.
    static final class BloodMoon extends Effect {
        /**
         * Tick at which the moon has risen; the big screen cues fire then and the ground circle
         * shatters.
         */
        private static final float RISEN = 20;
        private static final int MAX_VICTIMS = 8;
        /**
         * Ids of nearby living entities, rewritten on each refresh. Entries past victimCount are
         * left over and never read.
         */
        private final int[] victims = new int[MAX_VICTIMS];
        private int victimCount;
        // last caster position, kept for the lingering stain once the moon has set
        private @Nullable Vec3 castAt;

        /**
         * The gloom and vignette begin at tick 20, when the moon has risen.
         */
        BloodMoon(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(0x3A0008).at(pos, 56).strength(0.6F).time(20, life - 20, 30).play();
            Screen.vignette(0x2A0005).at(pos, 40).strength(0.3F).time(20, life - 30, 20).play();
            Shake.add(pos, 0.4F, 10);
        }

        @Override
        protected void update() {
            // The rise cues fire once, at tick 20; the desaturation holds until about life - 30.
            if (age == RISEN) {
                Screen.burst(0xFF5060).at(pos, 48).strength(0.5F).time(0, 1, 4).play();
                Screen.flash(BLOOD).at(pos, 48).strength(0.45F).time(0, 1, 5).play();
                Screen.fov(-5).at(pos, 48).time(1, 0, 10).play();
                Screen.desaturate(0.3F).at(pos, 48).time(4, Math.max(4, life - 30), 20).play();
                Shake.add(pos, 1.2F, 16);
            }
            // From tick 9 to life, hurt is sent each tick around the caster's current position, or
            // around the cue if the caster is gone.
            if (age >= 9 && age <= life) {
                Entity caster = entity();
                EpicB.whiteHurt(level, caster != null ? caster.position() : pos, 10, 4, entityId, 1);
            }
            // refresh the victim list every 5 ticks
            if (age % 5 == 1 && level != null && age <= life) {
                // The refresh runs on ages 1, 6, 11 and so on. The box is 10 wide and 4 high in
                // each direction, and the distance test (squared < 100) trims it to a radius of
                // 10. The caster is excluded.
                Entity caster = entity();
                Vec3 c = caster != null ? caster.position() : pos;
                List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(c, c).inflate(10, 4, 10),
                        e -> e.isAlive() && e != caster && e.distanceToSqr(c) < 100);
                // Entities beyond the first eight returned are ignored.
                victimCount = Math.min(MAX_VICTIMS, near.size());
                for (int i = 0; i < victimCount; i++) victims[i] = near.get(i).getId();
            }
        }

        @Override
        protected int tail() {
            // Long enough for the leftover stain, which dries until life + 70.
            return 70;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // after the moon has set, only a drying stain and thin smoke stay behind
            if (time > life + 14 && castAt != null) {
                float dry = 1 - Draw.ramp(time, life + 20, life + 70);
                d.alpha(Tex.GLOW).ground(castAt.add(0, 0.05, 0), 11, 0, Draw.argb(0.5F * dry, 0x3A0008));
                EpicB.smoke(d, seed + 31, castAt, time, life, life + 60, 7, 1, 0x2A0008, 0.25F * dry);
                return;
            }
            Vec3 at = feet(e, d, pos);
            // Remembered each frame, so the stain stays where the caster last stood.
            castAt = at;
            float a = Draw.window(time, 0, 16, life - 4, life + 14);
            EpicB.darkenWorld(d, at, 0.9F * Draw.window(time, 0, RISEN, life - 6, life + 14), NIGHT_RED);

            // ---- the moon rising from the horizon and sinking a little at the end ----
            float rise = Draw.easeOut(Draw.ramp(time, 0, 26))
                    - 0.4F * Draw.easeIn(Draw.ramp(time, life - 4, life + 14));
            // A horizontal direction fixed by the seed. If it is nearly vertical, the flattened
            // vector is too short and +X is used.
            Vec3 flat = Draw.dir(seed, 0).multiply(1, 0, 1);
            flat = flat.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : flat.normalize();
            // At rise 0 the moon is 14 out and 0.5 up; at rise 1 it is 4 out and 9.5 up.
            Vec3 moon = at.add(flat.scale(Mth.lerp(rise, 14F, 4F))).add(0, Mth.lerp(rise, 0.5F, 9.5F), 0);
            // The moon grows from 5.6 (rise 0) to 7 (rise 1).
            float ms = 7 * (0.8F + 0.2F * rise);
            // swells on each 10-tick drinking pulse
            float drink = time >= 9 && time < life + 2 ? 1 - Draw.ramp((time - 9) % 10, 0.5F, 6) : 0;
            drink *= Draw.ramp((time - 9) % 10, 0, 0.5F);
            d.add(Tex.GLOW).sprite(moon, ms * (2.1F + 0.5F * drink), 0, Draw.argb((0.4F + 0.3F * drink) * a, BLOOD));
            d.alpha(Tex.MOON).sprite(moon, ms, time * 0.0025F, Draw.argb(a, 0xFFFFFF));
            d.add(Tex.FLARE).sprite(moon, ms * 1.45F, time * 0.005F, Draw.argb(0.2F * a, 0xFF5060));
            d.add(Tex.HALO).sprite(moon, ms * 1.5F, -time * 0.004F, Draw.argb(0.22F * a, 0xFF5060));
            // The beam runs from the moon down to 0.2 above the caster's feet, and its length is
            // set to match.
            Vec3 shaft = at.add(0, 0.2, 0).subtract(moon);
            EpicB.cone(d.add(Tex.BEAM), moon, shaft, (float) shaft.length(), 2.4F, 24, 0, 1, 0,
                    Draw.argb(0.16F * a, BLOOD), Draw.argb(0.06F * a, BLOOD));
            for (int k = 0; k < 6; k++) {
                // Even bats orbit one way, odd ones the other and 1.3 times faster.
                float ang = time * 0.04F * (k % 2 == 0 ? 1 : -1.3F) + k * 6.2831855F / 6;
                Vec3 p = moon.add(Mth.cos(ang) * ms * 0.8, Mth.sin(time * 0.05F + k) * 1.4, Mth.sin(ang) * ms * 0.8);
                Paint.sprite(d, Tex.BATS, false, p, 0.5F, 0, Paint.frame(Tex.BATS, time + k * 3, 24, true),
                        0x0A0204, a);
            }

            // ---- the ground ----
            EpicB.circleShatter(d, Tex.CIRCLE_BLOOD, seed + 40, at, 5, time, 12, RISEN, BLOOD, 0.45F);
            // The glyph ring fades in over 8 ticks. From RISEN to tick 24 it lifts 0.6, widens by
            // 0.8 and fades out.
            float ring = Draw.ramp(time, 0, 8) * (1 - Draw.ramp(time, RISEN, 24));
            EpicB.glyphRing(d, at.add(0, 1 + 0.6 * Draw.ramp(time, RISEN, 24), 0), Draw.UP,
                    2.4F + 0.8F * Draw.ramp(time, RISEN, 24), 0.16F, time * 0.04F, OLD_BLOOD, BLOOD, 0.8F * ring);
            d.alpha(Tex.GLOW).ground(at.add(0, 0.05, 0), 11, 0, Draw.argb(0.6F * a, 0x3A0008));
            d.add(Tex.RIPPLE).ground(at.add(0, 0.06, 0), 7 + 0.3F * Mth.sin(time * 0.05F), time * 0.004F,
                    Draw.argb(0.08F * a, 0xFF5060));
            if (time >= 9 && time < life + 2) {
                // The wave keeps the 10-tick phase of the drinking pulse. At time 14, wave is 0.5,
                // and the ring has spread part of the way from radius 1 toward 10.
                float wave = (time - 9) % 10 / 10;
                float wr = 1 + 9 * Draw.easeOut(wave);
                d.alpha(Tex.RING_SOFT).ground(at.add(0, 0.07, 0), wr, 0,
                        Draw.argb(0.55F * (1 - wave) * a, 0x3A0008));
                d.add(Tex.RING_SHARP).ground(at.add(0, 0.08, 0), wr, 0,
                        Draw.argb(0.18F * (1 - wave) * a, BLOOD));
            }
            // Victim streams are drawn in the middle of the ground layers.
            victimsToMoon(d, moon, time, a);
            // red streaks falling like rain
            Paint.stream(time, 0.15F, 10, life, (i, f, age) -> {
                float ang = rand(i, 3) * 6.2831855F;
                // Rain falls from 10 blocks to the ground, between 1.5 and 10 blocks from the
                // caster.
                float dist = 1.5F + 8.5F * Mth.sqrt(rand(i, 4));
                Vec3 p = at.add(Mth.cos(ang) * dist, 10 - f * 10, Mth.sin(ang) * dist);
                Paint.along(d, Tex.STREAK, true, p, Draw.UP, 0.45F, 0.035F, 0xFF3050,
                        0.6F * Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1, 2.5F));
            });
            // sparks rising from the ground
            Paint.stream(time, 0.5F, 34, life, (i, f, age) -> {
                float ang = rand(i, 1) * 6.2831855F;
                float dist = 9 * Mth.sqrt(rand(i, 2));
                Vec3 p = at.add(Mth.cos(ang) * dist, f * 6, Mth.sin(ang) * dist);
                d.add(Tex.SPARK).sprite(p, 0.1F, 0,
                        Draw.argb(0.8F * Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1, 2.5F), 0xFF3050));
            });
            for (int k = 0; k < 6; k++) {
                float ang = k * 6.2831855F / 6 + time * 0.01F;
                // Six smoke clouds sit 3 to 9 blocks out, and the frame index wraps at 16.
                float dist = 3 + 6 * rand(k, 5);
                Vec3 p = at.add(Mth.cos(ang) * dist, 0.35, Mth.sin(ang) * dist);
                Paint.sprite(d, Tex.SMOKE, false, p, 1.3F + 0.6F * rand(k, 6), ang, (int) (time * 0.2F + k) % 16,
                        k % 2 == 0 ? 0x2A0008 : 0x1A0006, 0.3F * a * EvolvedFxB.nearFade(d, p, 1.2F, 3));
            }
            EpicB.eyes(d, seed + 5, at, 9, 2.2F, time, RISEN, life + 8, 8, 0xFF2040, 0.9F);
        }

        // sparks of blood drawn up from each victim to the moon
        private void victimsToMoon(Draw d, Vec3 moon, float time, float a) {
            // Blood only starts flowing at tick 10, after the first list refresh.
            if (level == null || time < 10) return;
            for (int v = 0; v < victimCount; v++) {
                // Each id is looked up every frame; unloaded or dead victims are skipped.
                Entity e = level.getEntity(victims[v]);
                if (e == null || !e.isAlive()) continue;
                Vec3 from = middle(e, d, e.position());
                // Adding the id gives each victim its own fixed spark pattern.
                long s = seed + 100L + victims[v];
                Paint.stream(time, 2, 20, life, (i, f, age) -> {
                    // Sparks ease toward the moon, wobbling up to 0.6 sideways through noise;
                    // nearly invisible ones are not drawn.
                    Vec3 p = from.lerp(moon, Draw.easeIn(f))
                            .add(Draw.noise(s + i, age * 0.15F) * 0.6, 0, Draw.noise(s + i + 7L, age * 0.15F) * 0.6);
                    float al = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5F);
                    if (al > 0.004F) d.add(Tex.SPARK).sprite(p, 0.11F, 0, Draw.argb(al, BLOOD_LIGHT));
                });
            }
        }
    }

    // ---- necromancy -------------------------------------------------------------

    // The ground cracks and breaks at BREAK; dead hands reach up through it among pale flames and souls.
    static final class GraveRise extends Effect {
        /**
         * Tick when the ground breaks; the cues, chips, hands, fog and embers start from it.
         */
        private static final float BREAK = 5;
        private @Nullable Debris chips;

        GraveRise(Vfx.CueS2C c) {
            super(c);
            // A faint gloom from tick 4.
            Screen.gloom(0x0A140C).at(pos, 32).strength(0.15F).time(4, 22, 20).play();
        }

        @Override
        protected void update() {
            // The break cues, a shake plus an upward kick, fire once at tick 5.
            if (age == BREAK) {
                Shake.add(pos, 0.5F, 8);
                Shake.kick(pos, new Vec3(0, 1, 0), 1, 6);
                Screen.burst(NECRO).at(pos, 20).strength(0.3F).time(0, 1, 3).play();
            }
        }

        @Override
        protected int tail() {
            // Covers the crack scar, which fades until life + 14.
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Ending g = landing();
            // On a floor the effect sits on the landing point; otherwise it uses the clear point 1
            // block around the cue.
            Vec3 at = g.floor() ? g.point() : g.clear(pos, 1);
            // Hands and flames are drawn only when the landing is not in open air.
            boolean earth = !g.air();
            EpicB.circleShatter(d, Tex.CIRCLE_NECRO, seed + 40, at, 1.6F, time, 4, BREAK, NECRO, 0.6F);
            // The glyph ring shows from tick 0 to BREAK, then lifts 0.5 while fading out by tick
            // 7.
            float ring = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, BREAK, 7));
            EpicB.glyphRing(d, at.add(0, 0.25 + 0.5 * Draw.ramp(time, BREAK, 7), 0), Draw.UP, 1.9F, 0.12F,
                    -time * 0.06F, 0x0A1A12, NECRO, 0.75F * ring);
            // The crack grows from 0.5 to 1.4 over 7 ticks, and both scars share one spin so they
            // line up.
            float crack = 0.5F + 0.9F * Draw.easeOut(Draw.ramp(time, 0, 7));
            float spin = rand(0, 1) * 6;
            EpicB.scar(d, Tex.CRACK, false, at, crack, spin, time, 0, 2, life + 14, 0xFFFFFF, 0.85F);
            EpicB.scar(d, Tex.CRACK_GLOW, true, at.add(0, 0.01, 0), crack, spin, time, 0, 2, life + 6,
                    NECRO, 0.8F * (0.75F + 0.25F * Mth.sin(time * 0.6F)));
            // Chips are built once the ground breaks.
            if (chips == null && time >= BREAK && level != null)
                chips = new Debris(level, at, seed + 1, 9, 0.08F, 0.38F, 0.14F);
            if (chips != null) chips.draw(d, time - BREAK, 1);

            // three dead hands rising out of the ground, one after another
            for (int k = 0; k < 3 && earth; k++) {
                // The hands start at ticks 5, 6.5 and 8, and sink back with the same one-tick
                // stagger at the end.
                float t0 = BREAK + k * 1.5F;
                float up = Draw.easeOut(Draw.ramp(time, t0, t0 + 5))
                        * (1 - Draw.easeIn(Draw.ramp(time, life - 6 + k, life + 4 + k)));
                if (!(up <= 0)) {
                    float ang = k * 6.2831855F / 3 + rand(k, 2);
                    float h = 0.85F + 0.2F * rand(k, 3);
                    // The base starts h below the ground, plus 0.05, and rises to just under it as
                    // up reaches 1.
                    Vec3 base = at.add(Mth.cos(ang) * 1.0, -h * (1 - up) - 0.05, Mth.sin(ang) * 1.0);
                    float near = EvolvedFxB.nearFade(d, base.add(0, h * 0.5, 0), 0.9F, 2);
                    d.alpha(Tex.DEAD_GRASP).upright(base.x, base.y, base.z, h * 0.25F, h, Tex.FULL,
                            Draw.argb(0.95F * near, 0xC8D0B8));
                    d.add(Tex.DEAD_GRASP).upright(base.x, base.y, base.z, h * 0.27F, h * 1.02F, Tex.FULL,
                            Draw.argb(0.3F * near, NECRO));
                }
            }
            // a ring of low pale flames
            float burn = Draw.window(time, 4, 7, life - 8, life + 4);
            // Six low flames on a ring of radius 1.5, burning from tick 4 to life + 4.
            for (int k = 0; k < 6 && earth; k++) {
                float ang = k * 6.2831855F / 6 + time * 0.03F;
                Vec3 base = at.add(Mth.cos(ang) * 1.5, -0.05, Mth.sin(ang) * 1.5);
                Paint.flame(d, Tex.FIRE, true, base, 0.18F, 0.7F + 0.4F * rand(k, 4),
                        Paint.frame(Tex.FIRE, time + k * 3, 24, true), NECRO, 0.7F * burn);
            }
            // souls spiralling upward
            Paint.stream(time, 0.8F, 18, life - 6, (i, f, age) -> {
                float ang = rand(i, 5) * 6.2831855F + f * 4;
                // Souls spiral upward to 2.6 while their radius shrinks from 0.9 to 0.36.
                float r = 0.9F * (1 - 0.6F * f);
                Vec3 p = at.add(Mth.cos(ang) * r, f * 2.6, Mth.sin(ang) * r);
                Paint.sprite(d, Tex.SOUL, true, p, 0.34F, 0, Paint.frame(Tex.SOUL, age + i * 3, 24, true),
                        NECRO, Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9F, 2));
            });
            // Embers drift from the break until life.
            EpicB.embers(d, seed + 6, at, time, BREAK, life, 1.2F, 2.2F, 0.06F, NECRO, 0.8F);

            // ---- low fog spreading out ----
            float fog = 0.4F * Draw.window(time, BREAK, 11, life, life + 14);
            // The fog is skipped while it is too faint to see.
            if (fog > 0.004F) {
                // The fog radius spreads from 1.2 to 2.5 between BREAK and tick 17.
                float fr = 1.2F + 1.3F * Draw.easeOut(Draw.ramp(time, BREAK, 17));
                for (int k = 0; k < 2; k++) {
                    float fa = fog * (k == 0 ? 0.9F : 0.6F);
                    // Without a floor, a single air ring is drawn. On a floor, two rings meet at
                    // 0.55 + fr * 0.45: the inner one fades in toward that radius and the outer
                    // one fades out past it.
                    if (!g.floor()) {
                        Ending.airRing(d.alpha(Tex.BEAM), at.add(0, 0.3 * k, 0), 0.55F, fr + 0.4F, 40, 0.5F, 0,
                                Draw.argb(0, 0x728A78), Draw.argb(0.6F * fa, 0x728A78));
                    } else {
                        Vec3 fc = at.add(0, 0.15 + 0.15 * k, 0);
                        d.alpha(Tex.BEAM).ring(fc, Draw.UP, 0.55F, 0.55F + fr * 0.45F, 40, 0.5F, 0, 0,
                                Draw.argb(0, 0x728A78), Draw.argb(fa, 0x728A78));
                        d.alpha(Tex.BEAM).ring(fc, Draw.UP, 0.55F + fr * 0.45F, fr + 0.4F, 40, 0.5F, 0, 0,
                                Draw.argb(fa, 0x728A78), Draw.argb(0, 0x728A78));
                    }
                }
            }
        }
    }

    // A rotting fog that rolls out over the ground, full of bodies, souls and watching eyes.
    static final class Miasma extends Effect {
        /**
         * Tick when the fog starts rolling; the burst and the hurt begin then.
         */
        private static final float ROLL = 8F;

        Miasma(Vfx.CueS2C c) {
            super(c);
            // The screen cues start at tick 8. The desaturation keeps at least 4 ticks of hold on
            // short lives.
            Screen.gloom(ROT_DARK).at(pos, 32).strength(0.35F).time(8, life - 10, 20).play();
            Screen.vignette(0x0A1408).at(pos, 10).strength(0.30F).time(8, life - 20, 15).play();
            Screen.desaturate(0.30F).at(pos, 24).time(8, Math.max(4, life - 20), 15).play();
        }

        @Override
        protected void update() {
            if (age == ROLL) Screen.burst(NECRO).at(pos, 24).strength(0.3F).time(0, 1, 3).play();
            // Hurt runs each tick from ROLL to life, with reach size + 0.5.
            if (age >= ROLL && age <= life) EpicB.whiteHurt(level, pos, size + 0.5, 2.5, entityId, 0);
        }

        @Override
        protected int tail() {
            return 20;
        }

        // -1 until sampled, then 1 when there is a floor under the effect and 0 when not
        private int floor = -1;

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = size;
            // The floor is sampled once, on the first frame with a level.
            if (floor < 0 && level != null)
                floor = Double.isNaN(Ground.floorAt(level, pos.x, pos.y, pos.z)) ? 0 : 1;
            boolean grounded = floor == 1;
            // a fades in from tick 6 to 20 and out from life - 4 to life + 16. spread grows the
            // fog from 6 to 22.
            float a = Draw.window(time, 6, 20, life - 4, life + 16);
            float spread = Draw.easeOut(Draw.ramp(time, 6, 22));
            EpicB.darkenWorld(d, pos, 0.45F * Draw.window(time, 0, ROLL, life - 4, life + 16), ROT_DARK);
            EpicB.circleShatter(d, Tex.CIRCLE_NECRO, seed + 40, pos, r * 0.8F, time, 5, 8, ROT_GREY, 0.5F);
            // The seep cracks grow from 0.6 to 2.8 by ROLL. The glow scar ends at life * 0.4, long
            // before the dark crack.
            float seep = 0.6F + 2.2F * Draw.easeOut(Draw.ramp(time, 0, ROLL));
            EpicB.scar(d, Tex.CRACK, false, pos, seep, rand(0, 30) * 6, time, 0, 2, life + 16, 0x1A2A10, 0.55F);
            EpicB.scar(d, Tex.CRACK_GLOW, true, pos.add(0, 0.01, 0), seep, rand(0, 30) * 6, time, 0, 2, life * 0.4F,
                    NECRO, 0.7F);
            // Everything below is scaled by a, so it is skipped when a is negligible.
            if (a <= 0.004F) return;

            // ---- the fog bed ----
            d.alpha(Tex.VOID_SWIRL).ground(pos.add(0, 0.05, 0), r * 1.05F * spread, time * 0.01F,
                    Draw.argb(0.55F * a, ROT_DARK));
            EpicB.dustRing(d, seed + 1, pos, time, 6, 20, 0.5F, r, 18, ROT_FOG, 0.6F);
            // The patches, billows and tendrils are only drawn when a floor was found.
            for (int k = 0; k < 3 && grounded; k++) {
                float y = 0.12F + 0.24F * k;
                d.alpha(Tex.ENERGY).patch(pos.add(0, y, 0), Draw.UP, r * (1.05F - 0.12F * k) * spread, 2.5F,
                        time * 0.004F * (k % 2 == 0 ? 1 : -1) + k, Draw.argb((0.75F - 0.15F * k) * a, 0x2A3A20));
            }
            // billows in three layers
            for (int k = 0; k < 18 && grounded; k++) {
                // k % 3 sets the layer: heights 0.15, 0.35 and 0.6, each layer 20% smaller than
                // the last, and layer 1 drifts the other way.
                int layer = k % 3;
                float ang = rand(k, 40) * 6.2831855F + time * 0.004F * (layer == 1 ? -1 : 1);
                float dist = r * (0.2F + 0.75F * rand(k, 41)) * spread;
                // Billows are 1.3 to 2.4 wide and breathe by ±10%.
                float br = (1.3F + 1.1F * rand(k, 42)) * (1 - 0.2F * layer)
                        * (0.9F + 0.1F * Mth.sin(time * 0.06F + k));
                Vec3 bc = pos.add(Mth.cos(ang) * dist, 0.15 + (layer == 0 ? 0.0 : layer == 1 ? 0.2 : 0.45),
                        Mth.sin(ang) * dist);
                float ba = (0.55F - 0.1F * layer) * a * EvolvedFxB.nearFade(d, bc, 1, 2.5F);
                d.alpha(Tex.GLOW).flat(bc, br, 0, Draw.argb(ba, 0x2A3A20));
                d.alpha(Tex.ENERGY).patch(bc.add(0, 0.02, 0), Draw.UP, br * 0.9F, 1.2F, time * 0.01F + k,
                        Draw.argb(0.6F * ba, 0x3A4A2C));
            }
            // tendrils swaying out across the ground
            for (int k = 0; k < 6 && grounded; k++) {
                // Six tendrils reach 0.95 of the radius. Each bends through a midpoint that sways
                // ±0.5 radians around its direction.
                float ang = k * 6.2831855F / 6 + rand(k, 9);
                float reach = r * 0.95F * spread;
                Vec3 tip = pos.add(Mth.cos(ang) * reach, 0.12, Mth.sin(ang) * reach);
                float sway = ang + 0.5F * Mth.sin(time * 0.05F + k);
                Vec3 bend = pos.add(Mth.cos(sway) * reach * 0.5, 0.15, Mth.sin(sway) * reach * 0.5);
                Paint.strand(d, Tex.TENDRIL, false, pos.add(0, 0.12, 0), bend, tip, 12, 0.22F, 0x1A2414, 0.45F * a,
                        time * 0.05F, 0.3F, 0);
            }
            // slow breathing smoke clouds
            for (int k = 0; k < 6; k++) {
                // Six smoke clouds drift in alternating directions and breathe by ±15%.
                float ang = rand(k, 1) * 6.2831855F + time * 0.006F * (k % 2 == 0 ? 1 : -1);
                float dist = r * 0.9F * Mth.sqrt(rand(k, 2)) * spread;
                Vec3 p = pos.add(Mth.cos(ang) * dist, 0.4 + rand(k, 3) * 0.5, Mth.sin(ang) * dist);
                float breathe = 0.85F + 0.15F * Mth.sin(time * 0.05F + k);
                Paint.sprite(d, Tex.SMOKE, false, p, (1.2F + rand(k, 4)) * breathe, ang, (int) (time * 0.3F + k) % 16,
                        k % 2 == 0 ? ROT_FOG : 0x3A2E44, 0.4F * a * EvolvedFxB.nearFade(d, p, 1.2F, 3));
            }

            // ---- the dead: skulls in the fog, souls rising off them, eyes watching ----
            EpicB.skulls(d, seed + 3, pos, time, 12, life - 10, 7, r * 0.75F, 1.6F, 0.45F, 0x0A1208, 0xB8E8A0,
                    0.75F * a);
            // Souls rise 2 blocks from points spread over the fog radius.
            Paint.stream(time, 1.5F, 20, life - 10, (i, f, age) -> {
                float ang = rand(i, 7) * 6.2831855F, dist = r * Mth.sqrt(rand(i, 8));
                Vec3 p = pos.add(Mth.cos(ang) * dist, 0.2 + f * 2, Mth.sin(ang) * dist);
                Paint.sprite(d, Tex.SOUL, true, p, 0.28F, 0, Paint.frame(Tex.SOUL, age + i, 24, true), 0x9AE0A0,
                        0.8F * Draw.hump(f) * a);
            });
            // Eyes open from tick 14 to life + 8.
            EpicB.eyes(d, seed + 4, pos, r * 0.9F, 1.3F, time, 14, life + 8, 6, 0xB8FF90, 0.8F);
            // the souls released as the fog ends
            Paint.stream(time - (life - 8), 0.6F, 22, 16, (i, f, age) -> {
                // This second stream starts 8 ticks before life and runs 16 ticks, lifting souls
                // up to 5 blocks.
                float ang = rand(i, 12) * 6.2831855F, dist = r * 0.8F * Mth.sqrt(rand(i, 13));
                Vec3 p = pos.add(Mth.cos(ang) * dist, 0.5 + f * 5, Mth.sin(ang) * dist);
                Paint.sprite(d, Tex.SOUL, true, p, 0.3F, 0, Paint.frame(Tex.SOUL, age + i, 24, true), 0x9AE0A0,
                        0.8F * Draw.hump(f));
            });
        }
    }

    // A pillar of soul fire erupts at ERUPT; the death paladin it raises is found and its eyes lit from REVEAL on.
    static final class SoulPillar extends Effect {
        /**
         * Tick of the eruption: hit-stop, screen cues, impacts and the burning pillar start here.
         */
        private static final float ERUPT = 6;
        /**
         * Tick of the reveal: the paladin freeze, the second impact and the souls flowing into its
         * eyes.
         */
        private static final float REVEAL = 12;
        /**
         * Tick from which the paladin's eyes start to burn.
         */
        private static final float EYES = 16;
        /**
         * Entity id of the paladin, or -1 while none has been found; eyes() draws nothing until it
         * is set.
         */
        private int paladin = -1;
        private @Nullable Debris chips;

        SoulPillar(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(SOUL_DARK).at(pos, 40).strength(0.3F).time(6, 26, 20).play();
        }

        @Override
        protected void update() {
            // The eruption cues fire once, at tick 6.
            if (age == ERUPT) {
                HitStop.freezeAll(3);
                Screen.flash(0xC8DCFF).at(pos, 40).strength(0.7F).time(0, 1, 5).play();
                Screen.burst(SOUL_WHITE).at(pos, 40).strength(0.6F).time(0, 1, 3).play();
                Screen.lines(0).at(pos, 36).strength(0.8F).time(0, 3, 5).play();
                Screen.fov(-6).at(pos, 36).time(1, 0, 8).play();
                Shake.add(pos, 1.3F, 14);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.2F, 8);
            }
            // look for the nearest death paladin around the pillar every other tick until one is found
            if (paladin < 0 && age >= 8 && age % 2 == 0 && level != null) {
                // The search starts at age 8, so it runs on ticks 8, 10 and 12 before the reveal,
                // and keeps going until a paladin is found.
                Mob found = null;
                // Starting best at 9, a squared distance, limits the match to mobs within 3 blocks
                // of the cue.
                double best = 9;
                for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(pos, pos).inflate(3, 4, 3),
                        mob -> mob.getType() == ModEntities.DEATH_PALADIN)) {
                    double dd = m.distanceToSqr(pos);
                    if (dd < best) {
                        best = dd;
                        found = m;
                    }
                }
                if (found != null) paladin = found.getId();
            }
            if (age == REVEAL) {
                // The freeze only lands if the paladin was found by tick 12; the flash plays
                // either way.
                if (paladin >= 0) HitStop.freeze(paladin, 2);
                Screen.flash(0xA8C8FF).at(pos, 32).strength(0.3F).time(0, 1, 4).play();
            }
        }

        @Override
        protected int tail() {
            // Covers the scorch scar, which fades until life + 70.
            return 70;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Ending g = landing();
            Vec3 at = g.floor() ? g.point() : g.clear(pos, 1);
            boolean earth = !g.air();
            EpicB.darkenWorld(d, at, 0.45F * Draw.window(time, 0, 4, life - 10, life + 10), SOUL_DARK);
            EpicB.peak(d, at.add(0, 1.2, 0), time - ERUPT, 1.4F, SOUL, 1);
            // No ground patch is passed to the aftershock.
            EpicB.aftershock(d, null, seed, at, time - ERUPT, 6.5F, SOUL, 0.8F);
            // These embers start at life - 4, after the pillar, and fade from life + 40 to life +
            // 70.
            EpicB.embers(d, seed + 61, at, time, life - 4, life + 60, 2.4F, 2.4F, 0.06F, SOUL,
                    0.7F * (1 - Draw.ramp(time, life + 40, life + 70)));

            // ---- the summoning circle and souls drawn into it ----
            EpicB.circleShatter(d, Tex.CIRCLE_NECRO, seed + 40, at, 3, time, 5, ERUPT, 0x8FA6D8, 0.95F);
            float ring = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, ERUPT, 7));
            EpicB.glyphRing(d, at.add(0, 0.2, 0), Draw.UP, 3.3F, 0.16F, time * 0.03F, SOUL_DARK, SOUL, 0.8F * ring);
            // Souls spiral inward from radius 3.5 only before tick 7.
            if (time < 7) {
                Paint.burst(time, 10, 6, 1.5F, seed + 3, (i, f, age) -> {
                    float ang = rand(i, 4) * 6.2831855F + f * 3;
                    float r = 3.5F * (1 - Draw.easeIn(f));
                    Vec3 p = at.add(Mth.cos(ang) * r, 0.4 + f * 1.2, Mth.sin(ang) * r);
                    Paint.sprite(d, Tex.SOUL, true, p, 0.3F, 0, Paint.frame(Tex.SOUL, age + i, 24, true),
                            SOUL, Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9F, 2));
                });
            }

            // ---- the eruption ----
            EpicB.impact(d, at, time - ERUPT, 4.5F, SOUL, 1);
            // A smaller white impact marks the reveal.
            EpicB.impact(d, at, time - REVEAL, 3, SOUL_WHITE, 0.5F);
            // Chips are built once the eruption starts.
            if (chips == null && time >= ERUPT && level != null)
                chips = new Debris(level, at, seed + 11, 14, 0.18F, 0.45F, 0.16F);
            if (chips != null) chips.draw(d, time - ERUPT, 1);
            // The pillar burns in from tick 6 to 8 and out from 11 to 13.5.
            float burn = Draw.window(time, ERUPT, 8, 11, 13.5F);
            if (burn > 0) {
                for (int i = 0; i < 10; i++) {
                    float ang = i * 6.2831855F / 10 + rand(i, 1);
                    Vec3 base = at.add(Mth.cos(ang) * 0.7, -0.1, Mth.sin(ang) * 0.7);
                    int frame = Paint.frame(Tex.FIRE, time + i * 3, 24, true);
                    // Each of the ten bases has a tall blue flame and a shorter white one, with
                    // frames offset by 7.
                    Paint.flame(d, Tex.FIRE, true, base, 0.45F, (2.6F + rand(i, 2)) * (0.4F + 0.6F * burn), frame,
                            SOUL, 0.8F * burn);
                    Paint.flame(d, Tex.FIRE, true, base, 0.25F, (1.8F + rand(i, 3)) * (0.4F + 0.6F * burn), frame + 7,
                            SOUL_WHITE, 0.6F * burn);
                }
                d.add(Tex.RAYS).tube(at, Draw.UP, 7.8F, 1.25F, 0.95F, 24, 1, time * 0.02F, 2, 0, 1,
                        Draw.argb(0.6F * burn, SOUL), Draw.argb(0, SOUL), 0);
                d.add(Tex.BEAM_CORE).line(at, at.add(0, 7, 0), 0.25F, Tex.FULL, false,
                        Draw.argb(0.8F * burn, SOUL_WHITE), Draw.argb(0, SOUL_WHITE));
                for (int k = 0; k < 2; k++)
                    EpicB.helix(d.add(Tex.FLAME_STREAK), at, Draw.UP, 1.5F, 0.7F, 7.5F * burn, 1.4F,
                            k * 3.1415927F + time * 0.25F, 18, 0.32F, Draw.argb(0.65F * burn, SOUL), time * 0.3F);
            }
            // two glyph rings climbing the pillar
            for (int k = 0; k < 2; k++) {
                // Ring 0 climbs from tick 6 to 20 and ring 1 from 10 to 24. Each is drawn only
                // strictly inside its climb.
                float climb = Draw.ramp(time, ERUPT + k * 4, ERUPT + k * 4 + 14);
                if (!(climb <= 0) && !(climb >= 1))
                    EpicB.glyphRing(d, at.add(0, 0.5 + 5 * Draw.easeOut(climb), 0), Draw.UP, 1.4F - 0.5F * climb,
                            0.1F, time * 0.08F * (k == 0 ? 1 : -1), SOUL_DARK, SOUL, Draw.hump(climb));
            }
            // A skull shows above the pillar from tick 7 to 12.
            float skull = Draw.window(time, 7, 9, 10, REVEAL);
            if (skull > 0) {
                Vec3 sp = at.add(0, 2.8, 0);
                d.alpha(Tex.SKULL).sprite(sp, 1.3F, 0, Draw.argb(0.3F * skull, SOUL_DARK));
                d.add(Tex.SKULL).sprite(sp, 1.25F, 0, Draw.argb(0.3F * skull, SOUL));
            }
            // Souls rise from the eruption until 10 ticks before life.
            Paint.stream(time - ERUPT, 0.7F, 20, life - ERUPT - 10, (i, f, age) -> {
                Vec3 p = at.add(signed(i, 4) * 1.2, f * 3.5, signed(i, 5) * 1.2);
                Paint.sprite(d, Tex.SOUL, true, p, 0.3F, 0, Paint.frame(Tex.SOUL, age + i, 24, true), SOUL,
                        Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9F, 2));
            });
            eyes(d, time);

            // ---- the aftermath: a ring of small flames and a scorched scar ----
            float ember = Draw.window(time, REVEAL, 15, life, life + 12);
            // Eight small flames on radius 2.4, only on solid ground, from the reveal until life +
            // 12.
            for (int k = 0; k < 8 && earth; k++) {
                float ang = k * 6.2831855F / 8 + rand(k, 6);
                Vec3 base = at.add(Mth.cos(ang) * 2.4, -0.05, Mth.sin(ang) * 2.4);
                Paint.flame(d, Tex.FIRE, true, base, 0.16F, 0.5F + 0.3F * rand(k, 7),
                        Paint.frame(Tex.FIRE, time + k * 5, 24, true), SOUL, 0.7F * ember);
            }
            EpicB.embers(d, seed + 6, at, time, ERUPT, life, 2.2F, 3.2F, 0.07F, SOUL, 0.9F);
            EpicB.scar(d, Tex.SCORCH, false, at, 2.8F, rand(0, 8) * 6, time, ERUPT, 3, life + 70, 0x8090B0, 0.6F);
            EpicB.scar(d, Tex.CRACK_GLOW, true, at.add(0, 0.01, 0), 2, rand(0, 8) * 6, time, ERUPT, 2,
                    life + 4, SOUL, 0.55F);
        }

        // souls flowing into the paladin's eyes, which then burn
        private void eyes(Draw d, float time) {
            // Nothing is drawn without a found paladin, without a level, or before the reveal.
            if (paladin < 0 || level == null || time < REVEAL) return;
            Entity e = level.getEntity(paladin);
            if (e == null || !e.isAlive()) return;
            // The eye point is 0.25 in front of the paladin's eyes along its view.
            Vec3 eye = e.getEyePosition(d.partialTick).add(e.getViewVector(d.partialTick).scale(0.25));
            // Two souls travel from 1.6 and 2.4 above the cue into the eyes between ticks 12 and
            // 18, shrinking to half size.
            float flow = Draw.ramp(time, REVEAL, 18);
            if (flow < 1) {
                for (int k = 0; k < 2; k++) {
                    Vec3 from = pos.add(0, 1.6 + k * 0.8, 0);
                    Vec3 p = from.lerp(eye, Draw.easeIn(flow));
                    Paint.sprite(d, Tex.SOUL, true, p, 0.32F * (1 - 0.5F * flow), 0,
                            Paint.frame(Tex.SOUL, time + k * 5, 24, true), SOUL, Draw.hump(flow));
                }
            }
            // The eyes burn from tick 16 until life + 16, flickering by ±15%.
            float burn = Draw.window(time, EYES, 18, life + 6, life + 16);
            EpicB.eyePair(d, eye, 0.09F, 1, SOUL, burn * (0.85F + 0.15F * Mth.sin(time * 0.5F)));
        }
    }

    // A soul leaving a body: sparkles, rising soul flames and a thin helix; color and size override the defaults.
    static final class SoulFade extends Effect {
        SoulFade(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // A color of 0 falls back to the default soul color.
            int rgb = color == 0 ? SOUL : color;
            float near = EvolvedFxB.nearFade(d, pos, 0.9F, 2);
            // A size of 0.1 or less falls back to a body height of 1.8.
            float h = size > 0.1F ? size : 1.8F;
            Paint.flash(d, pos, 0.4F, rgb, 0.6F * (1 - Draw.ramp(time, 0, 4)) * near);
            Paint.burst(time, 12, 16, 6, seed + 2, (i, f, age) -> {
                // Sparkles start scattered over 80% of the height and rise 1.4, with a whitened
                // tint of the color.
                Vec3 p = pos.add(signed(i, 6) * 0.35, (rand(i, 7) - 0.5) * h * 0.8 + f * 1.4, signed(i, 8) * 0.35);
                d.add(Tex.SPARKLE).sprite(p, 0.1F * (1 - f) + 0.02F, age * 0.1F,
                        Draw.argb(0.9F * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9F, 2), Draw.whiter(rgb, 0.4F)));
            });
            // Five soul flames spiral up to 1.8 while their radius halves.
            Paint.burst(time, 5, life, 3, seed, (i, f, age) -> {
                float ang = rand(i, 3) * 6.2831855F + f * 3;
                float r = 0.4F * (1 - 0.5F * f);
                Vec3 p = pos.add(Mth.cos(ang) * r, f * 1.8, Mth.sin(ang) * r);
                Paint.sprite(d, Tex.SOUL, true, p, 0.3F, 0, Paint.frame(Tex.SOUL, age + i, 24, true), rgb,
                        Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9F, 2));
            });
            float rise = Draw.ramp(time, 0, life);
            // The helix grows from 0.6 to 2.0 tall over the life and is brightest halfway through.
            EpicB.helix(d.add(Tex.WIND), pos, Draw.UP, 0.35F, 0.1F, 0.6F + 1.4F * rise, 1.2F, time * 0.3F, 10, 0.06F,
                    Draw.argb(0.5F * Draw.hump(rise) * near, rgb), time * 0.3F);
            Paint.burst(time, 4, 16, 1, seed + 1, (i, f, age) -> {
                // Four grey smoke puffs drift out to 0.7 over 16 ticks.
                Vec3 p = pos.add(Draw.dir(seed + 1, i).scale(0.2 + f * 0.5));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35F + 0.4F * f, i, (int) (f * 15), 0x9A9AA8,
                        0.5F * (1 - f) * EvolvedFxB.nearFade(d, p, 0.9F, 2));
            });
        }
    }
}
