/*
 * Builds the client-side visual effects for one family of skill cues. create switches on the cue
 * kind and constructs the matching nested Effect subclass, passing each one the same cue record.
 * Constructors fire one-shot side effects such as screen tints, camera shake, strikes and
 * lingering ground marks. update runs once per tick for timed events and for ending effects that
 * follow an entity, and render draws each frame from time(d) together with the pos, dir, size,
 * seed and param values the cue carries. Many classes branch on param, or on its rounded value, to
 * choose a variant, and several recompute the same landing().clear point in both update and render
 * so that debris and drawing share one spot.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Effect bodies for the P1C cues.
 */
final class SkillMovesFxC {

    /**
     * Shared packed RGB colours with no alpha byte; each call site adds its alpha through
     * Draw.argb or blends them with Draw.whiter and Draw.lerpRgb. They are package-visible, so any
     * class in this package can read them.
     */
    static final int LILAC = 0xC8A8FF;
    static final int POLLEN = 0xFFE6A8;
    static final int LEAF_LIGHT = 0x9AE070;
    static final int WIND_PALE = 0xD8F8E0;
    static final int WIND_UNDER = 0x2E5A3A;
    static final int PERFUME = 0xFFA8D0;
    static final int AQUA = 0x7FE8D8;
    static final int GLOBE_BODY = 0xB6D948;
    static final int GLOBE_RIM = 0xDCEA76;
    static final int SCENT_PINK = 0xD99AB8;
    static final int SCENT_GOLD = 0xE6CB89;
    static final int CRIMSON = 0xB0201A;
    static final int CRIMSON_HOT = 0xFF7A4A;
    static final int SMOKE_BLACK = 0x140808;
    static final int STEEL = 0x1A1622;
    static final int STEEL_EDGE = 0xA88AE8;
    static final int STONE_VEIN = 0xC8D8FF;
    static final int SONIC = 0xF0F6FF;
    static final int ACID = 0xB8E04A;
    static final int ACID_DARK = 0x1E3A0C;
    static final int SUN = 0xFFE08A;
    static final int GRAVE = 0x8AE0B0;
    static final int ROCK_DUST = 0xA8906A;
    static final int SPIRIT = 0xB8A8FF;
    static final int SPIRIT_DEEP = 0x2A2440;
    static final int GLIMMER = 0xFFF0B0;
    static final int WIND_EL = 0xD8F8E8;
    static final int EARTH_GLOW = 0xFFB060;
    static final int NECRO_GREEN = 0x8AE0B0;
    static final int TOXIN = 0xD04A8A;
    static final int TOXIN_DEEP = 0x3A0A24;

    /**
     * Private constructor: the class only holds static members and the nested effect classes, and
     * it is never instantiated.
     */
    private SkillMovesFxC() {}

    /**
     * Only the P1C kinds are accepted; any other kind throws, so callers must route
     * the other kinds elsewhere.
     */
    static Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        // Each case builds a fresh effect from the same cue c, so kind only picks the class, while
        // geometry, timing and variant flags all come from the cue. For example, P1C_BOULDER
        // yields a Boulder flyer, while the tear-out and the landing arrive as the separate kinds
        // P1C_BOULDER_RIP and P1C_BOULDER_IMPACT.
        return switch (kind) {
            case P1C_SLEEP_POLLEN -> new SleepPollen(c);
            case P1C_SLEEPER      -> new Sleeper(c);
            case P1C_PLANT_STEP     -> new PlantStep(c);
            case P1C_WIND_CURTAIN   -> new WindCurtain(c);
            case P1C_WIND_DEFLECT   -> new WindDeflect(c);
            case P1C_ARMY_MARCH   -> new ArmyMarch(c);
            case P1C_CONFUSION_SCENT -> new ConfusionScent(c);
            case P1C_CALM_WAVE       -> new CalmWave(c);
            case P1C_DARK_FIREBALL -> new DarkFireball(c);
            case P1C_DARK_FIREBALL_BURST -> new DarkFireballBurst(c);
            case P1C_CONJURED_BLADE -> new ConjuredBlade(c);
            case P1C_STONE_SPEARS   -> new StoneSpears(c);
            case P1C_BEAST_UNITY    -> new BeastUnity(c);
            case P1C_DISTORTION_SKIN -> new DistortionSkin(c);
            case P1C_DISTORTION_HIT  -> new DistortionHit(c);
            case P1C_GODSPEED        -> new Godspeed(c);
            case P1C_ACID_GLOBE      -> new AcidGlobe(c);
            case P1C_ACID_POOL       -> new AcidPool(c);
            case P1C_DAY_NIGHT    -> new DayNight(c);
            case P1C_BOULDER_RIP    -> new BoulderRip(c);
            case P1C_BOULDER        -> new Boulder(c);
            case P1C_BOULDER_IMPACT -> new BoulderImpact(c);
            case P1C_NINEFOLD     -> new Ninefold(c);
            case P1C_GLIMMER      -> new Glimmer(c);
            case P1C_ELEMENTAL_CALL -> new ElementalCall(c);
            case P1C_ELEMENTAL_HIT  -> new ElementalHit(c);
            case P1C_GRAVE_MUSTER   -> new GraveMuster(c);
            case P1C_TWOFOLD        -> new Twofold(c);
            default                 -> throw new IllegalArgumentException("not a P1C cue: " + kind);
        };
    }

    /** True once the tracked entity is missing or dead, after a two-tick grace period. */
    private static boolean gone(@Nullable Entity e, int age) {
        // The age > 2 test means a missing entity does not count at first. At age 2 a null entity
        // still returns false, and at age 3 it returns true. Callers set finished on a true
        // result, which ties those effects to their entity's life.
        return age > 2 && (e == null || !e.isAlive());
    }

    /** Lilac drift out of the caster's palm along the cue direction. */
    static final class SleepPollen extends Effect {
        /**
         * Runs once at creation. It plays a lilac vignette around pos and leaves a mist mark. The
         * normalised direction is rebuilt in render rather than stored, so both places apply the
         * same fallback.
         */
        SleepPollen(Vfx.CueS2C c) {
            super(c);
            // A squared length under 1e-6 falls back to +Z, so normalize never acts on a zero
            // vector and the mist still lands somewhere defined.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Screen.vignette(LILAC).at(pos, 16).strength(0.15f).time(2, 8, 14).play();
            // Leaves a mist where the cloud settles, out in front and below the palm.
            EpicC.linger(pos.add(n.scale(Math.max(2.0f, size) * 0.6)).add(0, -1.4, 0),
                    EpicC.Mark.MIST, 2.4f, 110, LILAC, seed);
        }

        /**
         * Sixteen-tick tail; DarkFireballBurst passes life + tail() as a single span, so this
         * count is in ticks past life.
         */
        @Override protected int tail() { return 16; }

        @Override protected void render(Draw d) {
            float time = time(d);
            // Same +Z fallback as the constructor, so the drawn cloud and the mist mark agree on
            // direction even when dir is zero.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3[] b = EpicC.basis(n);
            // The palm sits half a block along n and 0.3 below pos; every particle in this effect
            // starts from this point.
            Vec3 palm = pos.add(n.scale(0.5)).add(0, -0.3, 0);
            // reach has a floor of 2, so a cue with size 0 still throws the cloud two blocks out,
            // while a size of 5 reaches five.
            float reach = Math.max(2.0f, size);
            // Each particle is placed from its index i and its progress f. Seeded helpers such as
            // signed(i, 1) give every index a fixed sideways bias, so the cloud keeps its shape
            // from frame to frame.
            Paint.stream(time, 0.5f, 22, 10, (i, f, a) -> {
                // Billows out and widens as it goes.
                float out = reach * Draw.easeOut(f);
                // Spread grows linearly from 0.15 to 0.7 of the distance already travelled. The
                // second basis axis gets only 0.6 of it, so at f = 1 with reach 2 the side offsets
                // can reach 1.4 across and 0.84 vertically.
                float spread = 0.15f + 0.55f * f;
                Vec3 p = palm.add(n.scale(out))
                        .add(b[0].scale(signed(i, 1) * out * spread))
                        .add(b[1].scale(signed(i, 2) * out * spread * 0.6))
                        .add(0, -0.25 * f, 0);  // sinks as it spreads
                // Draw.hump(f) shapes each particle over its own life, and EpicC.near for this
                // exact point scales it again, so every puff is weighted separately.
                float near = Draw.hump(f) * EpicC.near(d, p, 1.2f, 3);
                // The sprite frame is (int)(f * 15), so it runs from 0 up to 15 as f goes from 0
                // to 1, and the size grows from 0.55 to 1.85.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.55f + 1.3f * f, i, (int) (f * 15), LILAC, 0.35f * near);
                // Only indices 0, 3, 6 and so on add an extra additive glow, which keeps the glow
                // layer to a third of the smoke puffs.
                if (i % 3 == 0) {
                    d.add(Tex.GLOW).sprite(p, 0.5f + 1.0f * f, 0, Draw.argb(0.18f * near, Draw.whiter(LILAC, 0.4f)));
                }
            });
            // Sparkles drifting through the cloud.
            Paint.stream(time, 0.15f, 20, 12, (i, f, a) -> {
                // The factor 0.6 + 0.4 * rand(i, 3) pulls each sparkle between 0.6 and 1.0 of the
                // cloud's reach, for rand values between 0 and 1, so sparkles stay inside the
                // smoke rather than at its front.
                float out = reach * Draw.easeOut(f) * (0.6f + 0.4f * rand(i, 3));
                float spread = 0.6f * f;
                // The phase a * 0.3f + i gives each sparkle its own timing, so the sway of ±0.25
                // along b[0] does not move the whole swarm in step.
                float sw = Mth.sin(a * 0.3f + i) * 0.25f;  // slow individual sway
                Vec3 p = palm.add(n.scale(out))
                        .add(b[0].scale(signed(i, 4) * out * spread + sw))
                        .add(b[1].scale(signed(i, 5) * out * spread * 0.6));
                float near = Draw.hump(f) * EpicC.near(d, p, 0.8f, 2);
                // Every third sparkle, where i % 3 == 0, takes LILAC; the rest take POLLEN.
                d.add(Tex.SPARKLE).sprite(p, 0.13f, i, Draw.argb(near, i % 3 == 0 ? LILAC : POLLEN));
            });
            // Opening puff at the palm.
            float puff = 1 - Draw.ramp(time, 0, 6);
            if (puff > 0) {
                d.add(Tex.GLOW).sprite(palm, 0.9f, 0, Draw.argb(0.6f * puff * EpicC.near(d, palm, 0.8f, 2), LILAC));
            }
            // EpicC.peak gets the full time value here, while other effects pass a shifted time
            // such as time - SET to line their peak up with a later event.
            EpicC.peak(d, palm, time, 0.35f, LILAC, 0.8f * EpicC.near(d, palm, 0.8f, 2));
        }
    }

    /** A halo and circling motes over the head while asleep; ends shortly after the entity is hurt. */
    static final class Sleeper extends Effect {
        /**
         * woke is latched on the first tick past age 2 where the living entity shows hurtTime > 0.
         * wokeAt records that age, so both the fade in render and the end in update are measured
         * from it.
         */
        private boolean woke;
        private int wokeAt;

        Sleeper(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * Three independent checks run each tick: gone ends the effect, a hurt living entity
         * latches woke, and more than eight ticks after waking ends it. For example, a hit first
         * seen at age 20 sets wokeAt to 20, and finished is set at age 29.
         */
        @Override protected void update() {
            Entity e = entity();
            if (gone(e, age)) {
                finished = true;
            }
            // The age > 2 guard ignores a hurtTime already running when the cue arrives. The !woke
            // guard keeps a later hit from moving wokeAt forward and delaying the end.
            if (!woke && age > 2 && e instanceof LivingEntity le && le.hurtTime > 0) {
                woke = true;
                wokeAt = age;
            }
            if (woke && age > wokeAt + 8) {
                finished = true;
            }
        }

        @Override protected int tail() { return 8; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            // Nothing is drawn while the camera is inside the entity, so the sleeper's own
            // first-person view stays clear of the halo.
            if (e == null || viewedFromInside(d, e)) {
                return;
            }
            float time = time(d);
            // The halo sits 0.35 above the interpolated eye position, using d.partialTick so it
            // moves smoothly between ticks.
            Vec3 head = e.getEyePosition(d.partialTick).add(0, 0.35, 0);
            float w = e.getBbWidth();
            // Fades out over six ticks once woken.
            float a = Draw.window(time, 0, 6, life - 10, life) * (woke ? 1 - Draw.ramp(time, wokeAt, wokeAt + 6) : 1);
            if (a <= 0.01f) {
                return;
            }
            float on = a * EpicC.near(d, head, 1, 2.5f);
            // breathe swings between 0.7 and 1.0 because sin stays within -1 and 1. It scales both
            // halo glows together.
            float breathe = 0.85f + 0.15f * Mth.sin(time * 0.12f);
            d.alpha(Tex.GLOW).sprite(head, (0.7f + w * 0.4f) * breathe, 0, Draw.argb(0.35f * on, 0x2A1A40));
            d.add(Tex.GLOW).sprite(head, (0.6f + w * 0.35f) * breathe, 0, Draw.argb(0.4f * on, LILAC));
            // Five motes are spaced 72 degrees apart on a shared slow orbit. For a 0.6-wide body
            // the orbit radius is 0.35 + 0.12 = 0.47.
            for (int k = 0; k < 5; k++) {
                float ang = time * 0.04f + k * Mth.TWO_PI / 5;
                // Each mote bobs up to 0.1 on its own phase, time * 0.1f + k, so neighbouring
                // motes are never level with each other.
                Vec3 p = head.add(Mth.cos(ang) * (0.35 + w * 0.2), 0.1 * Mth.sin(time * 0.1f + k),
                        Mth.sin(ang) * (0.35 + w * 0.2));
                d.add(Tex.SPARKLE).sprite(p, 0.08f, k, Draw.argb(on, k % 2 == 0 ? POLLEN : LILAC));
            }
            // Motes sinking from above the head.
            Paint.stream(time, 1.2f, 18, life, (i, f, a2) -> {
                // Each mote starts 0.4 above the head point and sinks 1.2 over its life, scattered
                // up to 0.4 sideways by the seeded signed values.
                Vec3 p = head.add(signed(i, 1) * 0.4 + Mth.sin(a2 * 0.2f + i) * 0.1, 0.4 - f * 1.2, signed(i, 2) * 0.4);
                d.add(Tex.SPARK).sprite(p, 0.05f, 0, Draw.argb(Draw.hump(f) * on, POLLEN));
            });
        }
    }

    /** Vine trail along the step, with a leaf burst at the end point. */
    static final class PlantStep extends Effect {
        /**
         * Set from param at construction and never changed. It picks the easing, the direction the
         * stems grow in and the motion of the leaf burst.
         */
        private final boolean arrive;

        PlantStep(Vfx.CueS2C c) {
            super(c);
            // The 0.5 threshold turns param into a flag: 1 means arriving and 0 means leaving.
            arrive = c.param() >= 0.5f;
            // Both variants leave the leaves mark at pos; only arriving also plays a rise one
            // block up.
            EpicC.linger(pos, EpicC.Mark.LEAVES, 1.6f, 90, LEAF_LIGHT, seed);
            if (arrive) {
                EpicC.rise(pos.add(0, 1.0, 0), LEAF_LIGHT, 0.8f);
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            float time = time(d);
            // Only the horizontal part of dir counts, so a step with height still draws flat along
            // the ground.
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // The length is capped at 8. For dir (3, 2, 4) the flat length is 5, so len is 5,
            // while a 12-block step is drawn as 8.
            float len = (float) Math.min(8, flat.length());
            // The fallback is +X when the step has no horizontal part, for example a purely
            // vertical dir.
            Vec3 n = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
            // side is n turned a quarter turn in the horizontal plane; it is the direction the
            // stems fan out along.
            Vec3 side = new Vec3(-n.z, 0, n.x);
            // Arriving eases in over six ticks and leaving eases out over eight, so the vines
            // appear at different speeds in the two cases.
            float run = arrive ? Draw.easeIn(Draw.ramp(time, 0, 6)) : Draw.easeOut(Draw.ramp(time, 0, 8));
            // fade holds until tick 8 and then follows 1 minus Draw.ramp over ticks 8 to 18. The
            // stem loop stops drawing once it reaches zero.
            float fade = 1 - Draw.ramp(time, 8, 18);
            // Three stems, the outer two fainter.
            for (int s = -1; s <= 1 && fade > 0; s++) {
                // Ten segments give eleven sample points per stem, indices 0 to 10.
                int m = 10;
                Vec3 prev = null;
                for (int i = 0; i <= m; i++) {
                    float q = i / (float) m;
                    // Arriving counts q from the far end back to pos; both grow outward from pos.
                    float along = arrive ? len * (1 - q) : len * q;
                    // For example, leaving with run 0.5 draws points 0 to 5, from pos out to half
                    // the length; arriving with run 0.5 draws points 5 to 10, the half at pos.
                    if (arrive ? q < 1 - run : q > run) {
                        continue;
                    }
                    // The sideways offset uses q, not along. Leaving stems therefore fan widest at
                    // the far end, and arriving stems fan widest at pos. The sine term adds a
                    // wiggle of up to 0.15 whose phase differs per stem through s * 2.
                    Vec3 p = pos.add(n.scale(along)).add(side.scale(s * 0.5 * q + 0.15 * Mth.sin(q * 9 + s * 2))).add(0, 0.06, 0);
                    // Skipped points never update prev, so the first point that is kept starts the
                    // line rather than joining back to a hidden one.
                    if (prev != null) {
                        // The outer stems, where |s| is 1, draw at half strength: 0.425 against
                        // 0.85 for the centre stem, before fade is applied.
                        int c = Draw.argb(0.85f * fade * (1 - 0.5f * Math.abs(s)), LEAF_LIGHT);
                        d.add(Tex.BEAM).line(prev, p, 0.07f, Tex.FULL, false, c, c);
                    }
                    prev = p;
                }
            }
            d.add(Tex.GLOW).ground(pos.add(0, 0.05, 0), 1.3f, 0, Draw.argb(0.5f * fade, LEAF_LIGHT));
            // Leaf burst, seeded by seed so it scatters the same way every frame.
            Paint.burst(time, 26, 16, 3, seed, (i, f, a) -> {
                // Arriving leaves keep a fixed angle, while leaving leaves also turn through f * 6
                // radians as they go, which spirals them.
                float ang = rand(i, 1) * Mth.TWO_PI + (arrive ? 0 : f * 6);
                // Arriving, the radius grows from 0.2 to 1.6 while the height falls from 1.4 to
                // 0.2, so the leaves fly out and settle. Leaving, the radius shrinks from 0.7 to
                // 0.1 while the height climbs from 0.2 to 2.2, so they spiral up around pos.
                float r = arrive ? 0.2f + 1.4f * Draw.easeOut(f) : 0.6f * (1 - f) + 0.1f;
                Vec3 p = pos.add(Mth.cos(ang) * r,
                        (arrive ? 1.2 * (1 - f) + 0.2 : 0.2 + 2.0 * f) + 0.2 * rand(i, 2), Mth.sin(ang) * r);
                // Leaves fade out over the last 30 percent of their progress, between f of 0.7 and
                // 1.0.
                float near = (1 - Draw.ramp(f, 0.7f, 1.0f)) * EpicC.near(d, p, 0.8f, 2);
                d.alpha(Tex.LEAF).sprite(p, 0.18f, a * 0.3f + i, Draw.argb(near, 0xFFFFFF));
            });
            // A five-tick flash one block above pos, shared by both variants.
            float flash = 1 - Draw.ramp(time, 0, 5);
            if (flash > 0) {
                Paint.flash(d, pos.add(0, 1, 0), 1.3f, LEAF_LIGHT, 0.75f * flash * EpicC.near(d, pos.add(0, 1, 0), 1.2f, 3));
            }
            EpicC.peak(d, pos.add(0, 1, 0), time, 0.5f, LEAF_LIGHT, 0.7f * EpicC.near(d, pos.add(0, 1, 0), 1.2f, 3));
        }
    }

    /** Wind spiralling around the wearer for as long as it holds. */
    static final class WindCurtain extends Effect {
        WindCurtain(Vfx.CueS2C c) {
            super(c);
            // A rise at creation, one block above pos; the curtain itself is drawn from the entity
            // in render.
            EpicC.rise(pos.add(0, 1.0, 0), WIND_PALE, 0.7f);
        }

        /**
         * Opts into the ending fade; render multiplies its alpha by ending(d).
         */
        @Override protected boolean fadesOnEnd() { return true; }

        @Override protected void update() {
            // This curtain has no end of its own beyond its life; it stops early only through
            // gone.
            if (gone(entity(), age)) {
                finished = true;
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            // Seen from inside, the curtain widens and dims so it does not fill the view.
            boolean inside = viewedFromInside(d, e);
            // feet(e, d, pos) anchors the spirals, with pos passed as the third argument, as every
            // other feet call here does.
            Vec3 feet = feet(e, d, pos);
            float h = e.getBbHeight() * 1.15f;
            // For a 0.6-wide body, r is 0.3 + 0.55 = 0.85 from outside and 0.3 + 1.2 = 1.5 from
            // inside.
            float r = e.getBbWidth() * 0.5f + (inside ? 1.2f : 0.55f);
            // The alpha multiplies three things: the life window, the ending fade and the inside
            // dimming of 0.4.
            float a = Draw.window(time, 0, 6, life - 10, life) * ending(d) * (inside ? 0.4f : 1);
            if (a <= 0.01f) {
                return;
            }

            // Two spirals turning opposite ways, each a dark underlayer, a pale body and a white core.
            for (int k = 0; k < 2; k++) {
                // Spiral 0 turns at +0.25 radians per tick and spiral 1 at -0.3, starting half a
                // turn apart through k * PI.
                float phase = k * Mth.PI + time * (k == 0 ? 0.25f : -0.3f);
                // Each spiral is drawn as three helices. The alpha-pass underlayer is slightly
                // wider (r * 1.02) and thicker (0.14), then come the pale body (0.11) and the
                // white core (0.035). Drawing them in this order stacks the layers.
                EpicC.helix(d.alpha(Tex.WIND), feet, Draw.UP, r * 1.02f, r * 0.9f, h, 1.4f, phase, 30, 0.14f,
                        Draw.argb(0.35f * a, WIND_UNDER), time * 0.2f);
                EpicC.helix(d.add(Tex.WIND), feet, Draw.UP, r, r * 0.88f, h, 1.4f, phase, 30, 0.11f, Draw.argb(0.7f * a, WIND_PALE), time * 0.2f);
                EpicC.helix(d.add(Tex.WIND), feet, Draw.UP, r, r * 0.88f, h, 1.4f, phase, 30, 0.035f,
                        Draw.argb(0.55f * a, 0xFFFFFF), time * 0.2f);
            }
            // Leaves carried around in the wind.
            for (int k = 0; k < 6; k++) {
                // Each leaf has its own angular speed, 0.25 + 0.04k, so the six leaves slowly
                // drift apart around the ring instead of turning as one.
                float ang = time * (0.25f + 0.04f * k) + k * Mth.TWO_PI / 6;
                // The height fraction (k * 0.37 + time * 0.01) % 1 wraps every 100 ticks and maps
                // to 0.15 to 0.85 of h. For k = 2 at time 50, it is (0.74 + 0.5) % 1 = 0.24, which
                // gives 0.318 of h.
                Vec3 p = feet.add(Mth.cos(ang) * r, h * (0.15 + 0.7 * ((k * 0.37f + time * 0.01f) % 1)),
                        Mth.sin(ang) * r);
                float near = EpicC.near(d, p, 0.8f, 2);
                d.alpha(Tex.LEAF).sprite(p, 0.12f, ang * 2, Draw.argb(a * near, 0xFFFFFF));
            }
        }
    }

    /** A single gust where something was deflected. */
    static final class WindDeflect extends Effect {
        WindDeflect(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            // t is the fraction of life through Draw.ramp. Every element here keys off t, so a
            // longer cue life slows the whole gust down.
            float t = Draw.ramp(time, 0, life);
            // on falls as 1 - t, so the gust is strongest on its first tick.
            float on = (1 - t) * EpicC.near(d, pos, 0.8f, 2);
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : dir.normalize();
            // The gust sprite grows from 0.7 to 1.9 and spins with -time * 0.5f.
            d.add(Tex.GUST).sprite(pos, 0.7f + 1.2f * t, -time * 0.5f, Draw.argb(0.85f * on, WIND_PALE));
            // The wind stroke slides half a block along n across the life of the effect.
            Paint.along(d, Tex.WIND, true, pos.add(n.scale(0.5 * t)), n, 0.85f, 0.17f, WIND_PALE, 0.85f * on);
            EpicC.peak(d, pos, time, 0.3f, WIND_PALE, on);
            // Four leaves are flung up to 1.2 along n, with a seeded scatter of up to 0.4 in other
            // directions.
            Paint.burst(time, 4, life, 1, seed, (i, f, a) -> {
                Vec3 p = pos.add(n.scale(f * 1.2)).add(Draw.dir(seed, i).scale(0.4 * f));
                d.alpha(Tex.LEAF).sprite(p, 0.1f, a * 0.4f + i, Draw.argb(1 - f, 0xFFFFFF));
            });
        }
    }

    /** Signal: an expanding ring of leaves. Otherwise: vines at the feet and a glow while walking. */
    static final class ArmyMarch extends Effect {
        /**
         * Chooses between the one-off signal ring and the ongoing walking effect on the entity; it
         * is fixed at construction.
         */
        private final boolean signal;

        ArmyMarch(Vfx.CueS2C c) {
            super(c);
            // Same 0.5 threshold as the other variant flags in this file: 1 means signal.
            signal = c.param() >= 0.5f;
            if (signal) {
                // Only the signal variant has constructor side effects: a rise and a leaves mark
                // with a three-block size that stays for 120 ticks.
                EpicC.rise(pos.add(0, 1.0, 0), LEAF_LIGHT, 1);
                EpicC.linger(pos, EpicC.Mark.LEAVES, 3, 120, LEAF_LIGHT, seed);
            }
        }

        @Override protected void update() {
            // Only the walking variant follows the entity. The signal ring ignores whether the
            // entity is alive.
            if (!signal && gone(entity(), age)) {
                finished = true;
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            float time = time(d);
            if (signal) {
                // w runs from 0 to 1 over ticks 0 to 16 and drives both the growth and the fade of
                // the ring.
                float w = Draw.ramp(time, 0, 16);
                // The ring grows from a radius of 0.5 to 0.5 + size; with size 4 it ends at 4.5.
                float r = 0.5f + size * Draw.easeOut(w);
                // Three ring layers at heights 0.05, 0.06 and 0.065: a dark alpha ring slightly
                // larger (1.02), the coloured ring, and a white ring slightly smaller (0.985).
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.06, 0), r, 0, Draw.argb(0.8f * (1 - w), LEAF_LIGHT));
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.065, 0), r * 0.985f, 0, Draw.argb(0.45f * (1 - w), 0xFFFFFF));
                d.alpha(Tex.RING_SOFT).ground(pos.add(0, 0.05, 0), r * 1.02f, 0, Draw.argb(0.3f * (1 - w), WIND_UNDER));
                // Twenty leaves ride the ring edge, 18 degrees apart with a jitter of rand * 0.2
                // radians, each bobbing on its own phase.
                for (int k = 0; k < 20; k++) {
                    float ang = k * Mth.TWO_PI / 20 + rand(k, 1) * 0.2f;
                    Vec3 p = pos.add(Mth.cos(ang) * r, 0.15 + 0.25 * Mth.sin(time * 0.6f + k), Mth.sin(ang) * r);
                    d.alpha(Tex.LEAF).sprite(p, 0.14f, time * 0.3f + k, Draw.argb((1 - w) * EpicC.near(d, p, 0.8f, 2), 0xFFFFFF));
                }
                // Ground flash over the first six ticks, radius 3.2, independent of size.
                float flash = 1 - Draw.ramp(time, 0, 6);
                if (flash > 0) {
                    d.add(Tex.GLOW).ground(pos.add(0, 0.07, 0), 3.2f, 0, Draw.argb(0.7f * flash, LEAF_LIGHT));
                }
                EpicC.peak(d, pos.add(0, 0.8, 0), time, 0.6f, LEAF_LIGHT, EpicC.near(d, pos.add(0, 0.8, 0), 1.2f, 3));
                // The signal variant stops here and never reaches the entity code below.
                return;
            }
            Entity e = entity();
            if (e == null) {
                return;
            }
            Vec3 feet = feet(e, d, pos);
            // Vines coil up the legs briefly at the start.
            float rise = Draw.window(time, 0, 2, 6, 14);
            // Skipped in first person, where coils around the viewer's own legs would sit at the
            // camera.
            if (rise > 0 && !viewedFromInside(d, e)) {
                // The helix height grows with easeOut over six ticks up to 0.6 of the body height;
                // the radii come from the bounding width.
                EpicC.helix(d.add(Tex.VINE), feet, Draw.UP, e.getBbWidth() * 0.55f, e.getBbWidth() * 0.45f,
                        e.getBbHeight() * 0.6f * Draw.easeOut(Draw.ramp(time, 0, 6)), 1.2f, time * 0.3f, 16, 0.07f,
                        Draw.argb(0.8f * rise, LEAF_LIGHT), time * 0.2f);
            }
            // Ground glow scaled by horizontal speed.
            double sp = e.getDeltaMovement().horizontalDistance();
            // Speeds are mapped by Draw.ramp between 0.05 and 0.2 blocks per tick, then gated by a
            // window that opens at ticks 4 to 8 and closes over the last ten ticks.
            float step = Draw.ramp((float) sp, 0.05f, 0.2f) * Draw.window(time, 4, 8, life - 10, life);
            if (step > 0.01f) {
                // The glow pulses between 0.7 and 1.0 at time * 1.3f and is drawn only once step
                // passes 0.01.
                d.add(Tex.GLOW).ground(feet.add(0, 0.05, 0), 0.6f, 0,
                        Draw.argb(0.45f * step * (0.7f + 0.3f * Mth.sin(time * 1.3f)), LEAF_LIGHT));
            }
        }
    }

    /** Pink haze over a ground ring with rising sparkles. */
    static final class ConfusionScent extends Effect {
        ConfusionScent(Vfx.CueS2C c) {
            super(c);
        }

        private Vec3 hitAt() {
            // Recomputed on every call with a clearance of half the cloud radius. update and
            // render therefore agree on the point without storing it.
            return landing().clear(pos, Math.max(2.0f, size) * 0.5f);
        }

        @Override protected void update() {
            // Age 1 runs exactly once, placing the rise at the cleared point rather than at the
            // raw pos.
            if (age == 1) {
                EpicC.rise(hitAt().add(0, 1.0, 0), SCENT_PINK, 0.8f);
            }
        }

        @Override protected int tail() { return 20; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = hitAt();
            float time = time(d);
            // R has a floor of 2 blocks; larger sizes widen the ring, the puffs and the sparkles
            // together.
            float R = Math.max(2.0f, size);
            // The window closes at life + 16, which still lies inside the twenty-tick tail.
            float a = Draw.window(time, 0, 8, life - 10, life + 16);
            if (a <= 0.01f) {
                return;
            }
            // The ring rotates slowly, at 0.01 radians per tick, above a dimmer alpha glow at 0.9
            // of R.
            d.add(Tex.RING_SOFT).ground(hitAt.add(0, 0.05, 0), R, time * 0.01f, Draw.argb(0.3f * a, SCENT_PINK));
            d.alpha(Tex.GLOW).ground(hitAt.add(0, 0.04, 0), R * 0.9f, 0, Draw.argb(0.25f * a, SCENT_PINK));
            // Smoke puffs spread over the whole disc.
            for (int k = 0; k < 14; k++) {
                // Each puff has a seeded base angle plus its own slow drift speed between 0.01 and
                // 0.02 radians per tick, for rand values from 0 to 1.
                float ang = rand(k, 1) * Mth.TWO_PI + time * (0.01f + 0.01f * rand(k, 2));
                // Taking the square root of the random fraction spreads puffs evenly over the
                // disc's area instead of bunching them at its centre; the outer limit is 0.85 R.
                float rr = R * Mth.sqrt(rand(k, 3)) * 0.85f;
                Vec3 p = hitAt.add(Mth.cos(ang) * rr, 0.5 + 1.2 * rand(k, 4) + 0.2 * Mth.sin(time * 0.05f + k), Mth.sin(ang) * rr);
                float near = a * EpicC.near(d, p, 1.5f, 3.5f);
                // Rotation direction alternates by the parity of k, and the frame index (k * 3 +
                // time * 0.1f) is cast and then taken modulo 16, so it cycles through 0 to 15.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.8f + 1.0f * rand(k, 5),
                        rand(k, 6) * 6 + time * 0.004f * (k % 2 == 0 ? 1 : -1), (int) (k * 3 + time * 0.1f) % 16, SCENT_PINK, 0.19f * near);
            }
            // Sparkles spiral upward 1.8 blocks, with even and odd indices turning in opposite
            // directions.
            Paint.stream(time, 0.3f, 24, life, (i, f, a2) -> {
                float ang = rand(i, 6) * Mth.TWO_PI + f * 6 * (i % 2 == 0 ? 1 : -1);
                float rr = R * (0.2f + 0.7f * rand(i, 7));
                Vec3 p = hitAt.add(Mth.cos(ang) * rr, 0.3 + f * 1.8, Mth.sin(ang) * rr);
                // Every fourth sparkle is gold and the rest pink; every fifth also adds a glow of
                // radius 0.35.
                d.add(Tex.SPARKLE).sprite(p, 0.12f, i,
                        Draw.argb(Draw.hump(f) * a * EpicC.near(d, p, 0.8f, 2), i % 4 == 0 ? SCENT_GOLD : SCENT_PINK));
                if (i % 5 == 0) {
                    d.add(Tex.GLOW).sprite(p, 0.35f, 0, Draw.argb(0.3f * Draw.hump(f) * a * EpicC.near(d, p, 0.8f, 2), SCENT_GOLD));
                }
            });
        }
    }

    /** Wave: an expanding aqua ring. Otherwise: a ring over the calmed entity's head, ended when it is hurt. */
    static final class CalmWave extends Effect {
        private final boolean wave;

        CalmWave(Vfx.CueS2C c) {
            super(c);
            // param 1 means the expanding wave; 0 means the ring over the calmed entity's head.
            wave = c.param() >= 0.5f;
            if (wave) {
                EpicC.rise(pos.add(0, 1.0, 0), AQUA, 1);
                EpicC.linger(pos, EpicC.Mark.MOTES, 3.5f, 140, AQUA, seed);
            }
        }

        @Override protected void update() {
            // The wave variant only ends with its life and never checks an entity.
            if (wave) {
                return;
            }
            Entity e = entity();
            // Hurt is ignored until age 15, so a hurtTime already running when the calm lands does
            // not end it at once. Any later hit ends the effect on that tick.
            if (gone(e, age) || (age > 14 && e instanceof LivingEntity le && le.hurtTime > 0)) {
                finished = true;
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            float time = time(d);
            if (wave) {
                // The ring takes 24 ticks to expand, slower than the 16 ticks used by the
                // ArmyMarch signal.
                float w = Draw.ramp(time, 0, 24);
                float r = 0.5f + size * Draw.easeOut(w);
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.06, 0), r, 0, Draw.argb(0.75f * (1 - w), AQUA));
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.065, 0), r * 0.985f, 0, Draw.argb(0.4f * (1 - w), 0xFFFFFF));
                // A rays tube rises from the ring, and its height of 0.9 * (1 - w) shrinks to
                // nothing as the ring reaches full size.
                d.add(Tex.RAYS).tube(pos, Draw.UP, 0.9f * (1 - w), r, r, 48, 1, time * 0.01f, 3, 0, 1, Draw.argb(0.3f * (1 - w), AQUA), Draw.argb(0, AQUA), 0);
                float flash = 1 - Draw.ramp(time, 0, 8);
                if (flash > 0) {
                    d.add(Tex.GLOW).sprite(pos.add(0, 1, 0), 2.3f, 0, Draw.argb(0.5f * flash * EpicC.near(d, pos.add(0, 1, 0), 1.2f, 3), AQUA));
                }
                EpicC.peak(d, pos.add(0, 1, 0), time, 0.6f, AQUA, EpicC.near(d, pos.add(0, 1, 0), 1.2f, 3));
                return;
            }
            Entity e = entity();
            if (e == null) {
                return;
            }
            // The head ring sits 0.45 above the eyes, higher than the Sleeper halo at 0.35.
            Vec3 head = e.getEyePosition(d.partialTick).add(0, 0.45, 0);
            float a = Draw.window(time, 0, 8, life - 10, life) * EpicC.near(d, head, 1, 2.5f);
            if (a <= 0.01f) {
                return;
            }
            // A bob of ±0.04 with a period of about 78 ticks.
            float bob = 0.04f * Mth.sin(time * 0.08f);
            // The ring radius is 0.32 + 0.15 * width; for a 0.6-wide entity that is 0.41.
            d.add(Tex.RING_SOFT).flat(head.add(0, bob, 0), 0.32f + e.getBbWidth() * 0.15f, 0, Draw.argb(0.85f * a, AQUA));
            d.add(Tex.GLOW).sprite(head.add(0, bob, 0), 0.5f, 0, Draw.argb(0.25f * a, AQUA));
            // Sparks climb from 0.3 below to 0.5 above the ring point, scattered within 0.3 to
            // each side.
            Paint.stream(time, 1.5f, 16, life, (i, f, a2) -> {
                Vec3 p = head.add(signed(i, 1) * 0.3, -0.3 + f * 0.8, signed(i, 2) * 0.3);
                d.add(Tex.SPARK).sprite(p, 0.05f, 0, Draw.argb(Draw.hump(f) * a, AQUA));
            });
        }
    }

    /** Flight only; the detonation arrives as its own {@link DarkFireballBurst}. */
    static final class DarkFireball extends Flyer {
        DarkFireball(Vfx.CueS2C c) {
            super(c, 10);
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            // alive(d) scales every layer below, including the smoke left along the trail.
            float a = alive(d);
            // A wide dark alpha ribbon is drawn under a narrower additive crimson one, giving a
            // dark-edged trail.
            ribbon(d, Tex.STREAM, false, 10, 0.3f, SMOKE_BLACK, 0.5f * a);
            ribbon(d, Tex.STREAM, true, 8, 0.16f, CRIMSON, 0.6f * a);
            // Smoke along the trail, with the odd ember.
            for (int i = 1; i < path.size(); i += 2) {
                // Samples odd path indices 1, 3, 5 and so on. k is the index fraction, so puffs
                // with larger i are bigger, fainter and raised by up to 0.2.
                float k = i / (float) path.size();
                Vec3 p = path.get(i).add(0, k * 0.2, 0);
                float on = a * (1 - k) * EpicC.near(d, p, 0.8f, 2);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.4f * k, i, (int) (k * 12), SMOKE_BLACK, 0.6f * on);
                // i % 4 == 1 picks indices 1, 5, 9 and so on, so every second sampled puff carries
                // an ember 0.1 below it.
                if (i % 4 == 1) {
                    d.add(Tex.SPARK).sprite(p.add(0, -0.1, 0), 0.06f, 0, Draw.argb(on, CRIMSON_HOT));
                }
            }
            // After landing only the trail is drawn; the head sprites are skipped.
            if (landed) {
                return;
            }
            Vec3 h = head(d);
            float on = a * EpicC.near(d, h, 0.8f, 2);
            // A large dark alpha glow goes down before the additive layers so the fireball reads
            // against bright skies.
            d.alpha(Tex.GLOW).sprite(h, 1.7f, 0, Draw.argb(0.5f * on, 0x200404));
            // The frame is 4 plus floorMod(frame, 8), which keeps it between 4 and 11 even if
            // Paint.frame returns a negative value.
            Paint.sprite(d, Tex.FIREBALL, false, h, 0.86f, time * 0.25f,
                    4 + Math.floorMod(Paint.frame(Tex.FIREBALL, time, 30, true), 8), CRIMSON, on);
            d.add(Tex.GLOW).sprite(h, 1.2f, 0, Draw.argb(0.55f * on, CRIMSON));
            d.add(Tex.GLOW).sprite(h, 2.2f, 0, Draw.argb(0.18f * on, CRIMSON_HOT));
            d.add(Tex.GLOW_CORE).sprite(h, 0.42f, 0, Draw.argb(0.85f * on, Draw.whiter(CRIMSON_HOT, 0.5f)));
            // Dark core drawn with the subtractive pass.
            d.dark(Tex.VOID_DISC).sprite(h, 0.26f + 0.04f * Mth.sin(time * 1.7f), time * 0.2f, Draw.argb(0.85f * on, SMOKE_BLACK));
        }
    }

    /** Detonation of the dark fireball where it landed. */
    static final class DarkFireballBurst extends Effect {
        /**
         * Created at age 1 in update and null before that, which is why render checks it before
         * drawing.
         */
        private @Nullable Debris debris;

        DarkFireballBurst(Vfx.CueS2C c) {
            super(c);
            // Everything in the constructor happens once, when the burst cue arrives: shake, haze,
            // a strike with a radius of at least 1.5, art and a scorch aftermath.
            Shake.add(pos, 0.9f, 12);
            Screen.haze(0.45f).at(pos, 14).time(0, 6, 10).play();
            EpicC.strikeNear(null, pos, Math.max(1.5f, size), -1, 2);
            EpicC.art(pos, -1, -1, new Vec3(0, -1, 0), CRIMSON_HOT);
            EpicC.aftermath(pos, EpicC.Mark.SCORCH, Math.max(1.5f, size) * 0.85f, 150, CRIMSON_HOT, seed, false);
        }

        @Override protected void update() {
            // Recomputed every tick but used only at age 1, with the same 0.9 clearance render
            // uses, so the debris starts where the blast is drawn.
            Vec3 hitAt = landing().clear(pos, 0.9f);
            if (age == 1) {
                debris = new Debris(level, hitAt, seed, 16, 0.2f, 0.46f, 0.18f);
            }
        }

        @Override protected int tail() { return 24; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.9f);
            float time = time(d);
            float R = Math.max(1.5f, size);
            float on = EpicC.near(d, hitAt, 1.5f, 4);
            // The flash lasts four ticks, with a radius of 1.1 R.
            Paint.flash(d, hitAt.add(0, 0.5, 0), R * 1.1f, CRIMSON_HOT, (1 - Draw.ramp(time, 0, 4)) * on);
            EpicC.peak(d, hitAt.add(0, 0.6, 0), time, R * 0.5f, CRIMSON_HOT, on);
            // Fireball body rising and swelling as it fades.
            float fb = Draw.ramp(time, 0, 12);
            // The centre rises from 0.4 to 0.8, and the radius swells from 0.35 R to 0.91 R. The
            // last argument is 1 - fb.
            Volume.layered(d, hitAt.add(0, 0.4 + 0.4 * fb, 0), R * (0.35f + 0.56f * Draw.easeOut(fb)),
                    0xFFE0C0, CRIMSON, 0x200404, 1 - fb);
            float w = Draw.ramp(time, 0, 10);
            // param picks the ground style: 0.5 or more gives puffs and a crack, and anything less
            // gives an expanding ring with a dust ring.
            if (param >= 0.5f) {
                GroundBurst.puffs(d, seed + 2, hitAt, time, 0, 16, 0.6f, R * 1.4f, 12, 0x2A1A18, 0.6f);
                // The crack is given life + tail() as its span, so it covers the whole tail, not
                // just the life.
                GroundBurst.crack(d, seed, hitAt, R * 0.6f, time, life + tail(), 0.8f);
            } else {
                d.add(Tex.RING_SOFT).ground(hitAt.add(0, 0.06, 0), 0.5f + R * 1.8f * Draw.easeOut(w), 0, Draw.argb(0.65f * (1 - w), CRIMSON));
                EpicC.dustRing(d, seed + 2, hitAt, time, 0, 14, 0.8f, R * 1.4f, 14, 0x2A1A18, 0.6f);
            }
            if (debris != null) {
                // time - 1 lines the debris clock up with its creation at age 1.
                debris.draw(d, time - 1, 1);
            }
            // Ten black smoke columns rise 2.6 blocks, spread within 0.4 R of the centre.
            Paint.burst(time, 10, 24, 2, seed + 3, (i, f, a) -> {
                Vec3 p = hitAt.add(signed(i, 1) * R * 0.4, 0.3 + f * 2.6, signed(i, 2) * R * 0.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 1.5f * f, i, (int) (f * 15), SMOKE_BLACK,
                        0.7f * Draw.hump(f) * EpicC.near(d, p, 1.2f, 3));
            });
            // Embers thrown out on a falling arc.
            Paint.burst(time, 16, 14, 1, seed + 4, (i, f, a) -> {
                // Each ember has a seeded direction; its horizontal part is scaled to 0.55.
                Vec3 dv = Draw.dir(seed + 4, i);
                // The vertical speed uses abs(dv.y) * 0.45 + 0.1, so every ember starts upward at
                // no less than 0.1.
                Vec3 vel = new Vec3(dv.x * 0.55, Math.abs(dv.y) * 0.45 + 0.1, dv.z * 0.55);
                // Position is vel * a minus 0.02 a squared: a ballistic drop in the particle's own
                // time a.
                Vec3 p = hitAt.add(vel.scale(a)).add(0, -0.02 * a * a, 0);
                // The streak points along vel + (0, -0.04 a, 0), which is the derivative of the
                // position above, so each streak lines up with its own motion.
                Paint.along(d, Tex.STREAK, true, p, vel.add(0, -0.04 * a, 0), 0.2f, 0.05f, CRIMSON_HOT, 1 - f);
            });
            // The scorch holds through the life and fades between life and life + 24, matching the
            // tail of 24.
            d.alpha(Tex.SCORCH).ground(hitAt.add(0, 0.03, 0), R * 0.9f, rand(0, 5) * 6, Draw.argb(0.75f * (1 - Draw.ramp(time, life, life + 24)), 0xFFFFFF));
        }
    }

    /** A blade gathered from motes at the hand; it dissolves back into motes as it ends. */
    static final class ConjuredBlade extends Effect {
        /**
         * Tick at which the blade forms. update compares it to age as an int, and render centres
         * its peak on it.
         */
        private static final float SET = 8;
        private static final int SEAM = 0xA878E8;
        private static final int EDGE = 0xEAE0FF;
        /**
         * Number of motes shed during the dissolve.
         */
        private static final int MOTES = 16;

        ConjuredBlade(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * Opts into ending(d), which render folds into its dissolve timer.
         */
        @Override protected boolean fadesOnEnd() { return true; }

        @Override protected void update() {
            Entity e = entity();
            if (gone(e, age)) {
                finished = true;
            }
            // At age 8 there is a small shake and a rise at the eye position, or one block above
            // pos without an entity.
            if (age == (int) SET) {
                Shake.add(pos, 0.3f, 5);
                EpicC.rise(e == null ? pos.add(0, 1.0, 0) : e.getEyePosition(), SEAM, 0.8f);
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            // In first person the blade is placed relative to the camera instead of the body.
            boolean inside = viewedFromInside(d, e);
            // hand, along, s and len are set by one of two branches and then used by all drawing
            // below.
            Vec3 hand, along;
            float s, len;
            if (inside) {
                // The camera axes on d are converted to Vec3 so they can be combined with the
                // vector arithmetic below.
                Vec3 look = new Vec3(d.look.x(), d.look.y(), d.look.z());
                Vec3 right = new Vec3(d.right.x(), d.right.y(), d.right.z());
                Vec3 up = new Vec3(d.up.x(), d.up.y(), d.up.z());
                // In first person the hand point is fixed in view space: 0.6 forward, 0.34 right
                // and 0.34 down from the camera.
                hand = d.cam.add(look.scale(0.6)).add(right.scale(0.34)).add(up.scale(-0.34));
                // The blade points mostly up, leaning forward and slightly left in view space.
                along = up.scale(0.8).add(look.scale(0.35)).subtract(right.scale(0.3)).normalize();
                s = 0.7f;
                len = 0.55f;
            } else {
                // Living entities use their body yaw interpolated with rotLerp; other entities use
                // getYRot.
                float yaw = (e instanceof LivingEntity le
                        ? Mth.rotLerp(d.partialTick, le.yBodyRotO, le.yBodyRot) : e.getYRot(d.partialTick)) * Mth.DEG_TO_RAD;
                // (-sin yaw, 0, cos yaw) is the facing vector for Minecraft yaw, and right is that
                // vector turned a quarter turn.
                Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
                float h = e.getBbHeight();
                float bw = e.getBbWidth();
                // Scales with the body's height.
                s = Mth.clamp(h / 1.8f, 0.5f, 2.5f);
                // The hand sits at 0.4 of the height, outside the body's right side by 0.62 of the
                // width plus 0.06, and 0.1 * s forward.
                hand = feet(e, d, pos).add(0, h * 0.4, 0).add(right.scale(bw * 0.62 + 0.06)).add(fwd.scale(0.1 * s));
                // From outside, the blade points 45 degrees up and forward.
                along = fwd.scale(0.7).add(0, 0.7, 0).normalize();
                len = 0.9f * s;
            }
            // In first person the factor is fixed at 0.85 rather than measured at the blade's
            // middle.
            float near = inside ? 0.85f : EpicC.near(d, hand.add(along.scale(len * 0.5)), 0.6f, 1.6f);

            // Motes flowing in toward the hand and along the blade line.
            if (time < 10) {
                Paint.stream(time, 0.2f, 6, 8, (i, f, a) -> {
                    // Motes start 0.6 * s away in first person and 1.4 * s away otherwise, in
                    // seeded directions.
                    Vec3 from = hand.add(Draw.dir(seed, i).scale((inside ? 0.6 : 1.4) * s));
                    // Each mote ends at a seeded point along the blade and eases in, so motes
                    // speed up as they arrive.
                    Vec3 p = from.lerp(hand.add(along.scale(len * rand(i, 3))), Draw.easeIn(f));
                    float on = Draw.hump(f) * near;
                    d.add(Tex.SPARK).sprite(p, 0.07f * s, 0, Draw.argb(on, STEEL_EDGE));
                    d.alpha(Tex.GLOW).sprite(p, 0.14f * s, 0, Draw.argb(0.6f * on, STEEL));
                });
            }
            // The peak runs from SET - 1 to SET + 6 and is fed time - SET; in first person its
            // strength is halved.
            if (time >= SET - 1 && time < SET + 6) {
                EpicC.peak(d, hand.add(along.scale(len * 0.55)), time - SET, 0.3f * s, SEAM, near * (inside ? 0.5f : 1));
            }
            // Whichever is larger drives the dissolve, the ending fade or the last ten ticks of
            // life, so either one can start it.
            float endT = Math.max(1 - ending(d), Draw.ramp(time, life - 10, life));
            // A value of zero or less means no dissolve has started yet, and render stops here.
            if (endT <= 0) {
                return;
            }

            // Dissolve: a bright front runs down the blade from tip to hand, shedding motes behind it.
            float front = 1 - Draw.easeOut(endT);
            // The bright band at the front is visible only while band is above 0.01, and it fades
            // as endT grows.
            Vec3 fc = hand.add(along.scale(len * front));
            float band = (1 - endT) * near;
            if (band > 0.01f) {
                d.add(Tex.FLARE).sprite(fc, 0.2f * s, time * 0.2f, Draw.argb(0.8f * band, SEAM));
                d.add(Tex.GLOW_CORE).sprite(fc, 0.05f * s, 0, Draw.argb(band, EDGE));
            }
            // Each mote has a fixed seeded spot along the blade and appears only once the front
            // has passed it.
            for (int k = 0; k < MOTES; k++) {
                float at = rand(k, 7);
                if (at < front) {
                    continue;
                }
                // q measures how far a mote lies behind the front, relative to half the blade. For
                // example, with front at 0.6, a mote at 0.85 gives q = 0.5, so it draws at half
                // alpha and lifts 0.125 * s.
                float q = Draw.clamp01((at - front) / 0.5f);
                Vec3 p = hand.add(along.scale(len * at)).add(Draw.dir(seed, k + 40).scale(0.04 + 0.25 * q * s))
                        .add(0, 0.25 * q * s, 0);
                // Alpha falls with q and drops further to half as endT reaches 1.
                float a = (1 - q) * (1 - 0.5f * endT) * near;
                if (a <= 0.01f) {
                    continue;
                }
                d.add(Tex.SPARK).sprite(p, 0.06f * s, 0, Draw.argb(a, k % 2 == 0 ? SEAM : EDGE));
                d.alpha(Tex.GLOW).sprite(p, 0.12f * s, 0, Draw.argb(0.4f * a, STEEL));
            }
        }
    }

    /** Ground cracks, then a ring of stone spears bursts up at the strike tick and sinks at the end. */
    static final class StoneSpears extends Effect {
        /**
         * Strike tick: update fires the shake, strike and debris on it, and render measures t from
         * it.
         */
        private static final float STRIKE = 6;
        /**
         * Number of spears in the ring.
         */
        private static final int SPEARS = 10;
        private @Nullable Debris debris;

        StoneSpears(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected void update() {
            Vec3 hitAt = landing().clear(pos, 0.8f);
            // Everything about the strike happens only on age 6: shake, strike, finisher, debris
            // and the cracks aftermath.
            if (age == (int) STRIKE) {
                Shake.add(hitAt, 1.0f, 10);
                // Unlike DarkFireballBurst, this passes level to strikeNear.
                EpicC.strikeNear(level, hitAt.add(0, 0.8, 0), 2.2f, -1, 2);
                EpicC.finisher(hitAt.add(0, 1.0, 0), entityId, -1, Draw.UP, STONE_VEIN);
                debris = new Debris(level, hitAt, seed, 22, 0.24f, 0.6f, 0.2f);
                EpicC.aftermath(hitAt, EpicC.Mark.CRACKS, Math.max(1.0f, size) * 1.6f, 150, STONE_VEIN, seed, false);
            }
        }

        @Override protected int tail() { return 8; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.8f);
            float time = time(d);
            // t is negative before the strike and zero on it; the later sections key off t.
            float t = time - STRIKE;
            float R = Math.max(1.0f, size);

            // The crack opens over six ticks and closes between life - 6 and life + 8.
            float crack = Draw.easeOut(Draw.ramp(time, 0, 6)) * (1 - Draw.ramp(time, life - 6, life + 8));
            d.alpha(Tex.CRACK).ground(hitAt.add(0, 0.03, 0), R * 1.4f * crack, rand(0, 1) * 6, Draw.argb(0.9f * crack, 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(hitAt.add(0, 0.05, 0), R * 1.4f * crack, rand(0, 1) * 6,
                    Draw.argb(0.7f * crack * (1 - Draw.ramp(t, 0, 14)), STONE_VEIN));
            // Gathers into the centre over ticks 0 to 6, before the spears rise.
            EpicC.gather(d, seed, hitAt.add(0, 1.2, 0), hitAt, time, 0, 6, R * 1.8f, STONE_VEIN, EpicC.near(d, hitAt, 1.5f, 3.5f));

            // Before time 1, only the crack and the gather draw.
            if (t < -5) {
                return;
            }
            // The spears sink back over the last ten ticks.
            float sink = Draw.easeIn(Draw.ramp(time, life - 10, life));
            for (int k = 0; k < SPEARS; k++) {
                // Staggered rise, slightly ahead of the strike tick.
                float t0 = STRIKE - 1.5f + 0.15f * k;
                // Spears whose rise is at 0.02 or less are skipped entirely, both before their
                // start and once they have sunk.
                float rise = Draw.easeOutBack(Draw.ramp(time, t0, t0 + 1.5f)) * (1 - sink);
                if (rise <= 0.02f) {
                    continue;
                }
                // The spears are 36 degrees apart plus a jitter of 0.25 * signed(k, 1).
                float ang = k * Mth.TWO_PI / SPEARS + 0.25f * signed(k, 1);
                Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                // Bases sit between 0.95 R and 1.1 R out, for rand values from 0 to 1, and 0.2
                // below the cleared point so they emerge from the ground.
                Vec3 base = hitAt.add(out.scale(R * (0.95f + 0.15f * rand(k, 2)))).add(0, -0.2, 0);
                // Leans in toward the centre with a slight twist.
                Vec3 axis = Draw.UP.scale(1.0).subtract(out.scale(0.55)).add(new Vec3(-out.z, 0, out.x).scale(0.25)).normalize();
                // Heights range from 2.4 to 3.3, scaled by rise.
                float hgt = (2.4f + 0.9f * rand(k, 3)) * rise;
                EpicC.spike(d.solid(Tex.ROCK_FACE), base, axis, 0.29f + 0.08f * rand(k, 4), hgt, 5,
                        rand(k, 5) * 6, 0xE8E4DC, 1);
                // The vein pulse differs per spear through the + k phase and dies with the sink.
                float vein = (0.5f + 0.5f * Mth.sin(time * 0.5f + k)) * (1 - sink);
                int vc = Draw.argb(0.8f * vein * EpicC.near(d, base, 1, 2.5f), STONE_VEIN);
                // The vein beam reaches 0.85 of the height and fades to transparent; the white
                // core stops at 0.6.
                d.add(Tex.BEAM).line(base.add(0, 0.1, 0), base.add(axis.scale(hgt * 0.85)), 0.05f, Tex.FULL, false, vc, Draw.argb(0, STONE_VEIN));
                d.add(Tex.BEAM_CORE).line(base.add(0, 0.1, 0), base.add(axis.scale(hgt * 0.6)), 0.016f, Tex.FULL, false, Draw.argb(Draw.clamp01(0.8f * vein), 0xFFFFFF), Draw.argb(0, 0xFFFFFF));
            }
            // The flash, peak, dust, debris and flames start only once t reaches 0.
            if (t < 0) {
                return;
            }

            Paint.flash(d, hitAt.add(0, 1.2, 0), 1.7f, STONE_VEIN, (1 - Draw.ramp(t, 0, 5)) * EpicC.near(d, hitAt, 1.5f, 3.5f));
            EpicC.peak(d, hitAt.add(0, 1.4, 0), t, 0.9f, STONE_VEIN, EpicC.near(d, hitAt, 1.5f, 3.5f));
            EpicC.dustRing(d, seed + 2, hitAt, t, 0, 16, 0.8f, R * 2.2f, 14, ROCK_DUST, 0.55f);
            if (debris != null) {
                debris.draw(d, t, 1);
            }
            // Six flames around 0.7 R burn from t 0 to 10, using Draw.window over 0, 1, 4 and 10.
            float burn = Draw.window(t, 0, 1, 4, 10);
            for (int k = 0; k < 6 && burn > 0; k++) {
                float ang = k * Mth.TWO_PI / 6;
                Vec3 b = hitAt.add(Mth.cos(ang) * R * 0.7, 0, Mth.sin(ang) * R * 0.7);
                Paint.flame(d, Tex.WISP, true, b, 0.3f, 0.8f, Paint.frame(Tex.WISP, time + k * 3, 20, true),
                        STONE_VEIN, 0.8f * burn * EpicC.near(d, b, 1, 2.5f));
            }
        }
    }

    /**
     * param 0: wisps and per-beast auras around the wearer, with the beast set as a bit mask in size.
     * param 1-3: that beast's flame, with a strand pulling back toward its master.
     */
    static final class BeastUnity extends Effect {
        /**
         * Indexed by beast - 1 in the flame variant and by bit k in the wearer variant, so one
         * colour belongs to each beast.
         */
        static final int[] COLOURS = {0x9AD0FF, 0xA8F0C0, 0xE8E8FF};
        private final int beast;

        BeastUnity(Vfx.CueS2C c) {
            super(c);
            // Rounded, so a param of 1.4 gives 1 and 2.6 gives 3. Zero selects the wearer variant.
            beast = Math.round(c.param());
            if (beast == 0) {
                EpicC.rise(pos, 0xE8F0FF, 1);
            }
        }

        /**
         * Only the wearer variant fades on end and follows the entity; the flames run on their own
         * life.
         */
        @Override protected boolean fadesOnEnd() {
            return beast == 0;
        }

        @Override protected void update() {
            if (beast == 0 && gone(entity(), age)) {
                finished = true;
            }
        }

        /**
         * The tail is ten ticks for the wearer and six for a flame.
         */
        @Override protected int tail() { return beast == 0 ? 10 : 6; }

        @Override protected void render(Draw d) {
            float time = time(d);
            if (beast > 0) {
                // Math.min(2, beast - 1) clamps the index: beast 1 maps to 0, 3 to 2, and 5 to 2
                // as well.
                int rgb = COLOURS[Math.min(2, beast - 1)];
                // h has a floor of 0.8; the flame height is 0.9 * h.
                float h = Math.max(0.8f, size);
                float burn = 1 - Draw.ramp(time, 6, 12);
                for (int k = 0; k < 6 && burn > 0; k++) {
                    float ang = k * Mth.TWO_PI / 6 + rand(k, 1);
                    // Six flames sit on a 0.35 ring at seeded angles, with heights staggered from
                    // 0 to h * 0.1 * 5 / 6.
                    Vec3 b = pos.add(Mth.cos(ang) * 0.35, h * 0.1 * k / 6, Mth.sin(ang) * 0.35);
                    Paint.flame(d, Tex.WISP, true, b, 0.35f, h * 0.9f, Paint.frame(Tex.WISP, time + k * 3, 20, true),
                            rgb, burn * EpicC.near(d, b, 1, 2.5f));
                }
                // Curved strand reaching from here to the master, with wisps travelling along it.
                Entity master = target();
                if (master != null) {
                    Vec3 home = master.getPosition(d.partialTick).add(0, master.getBbHeight() * 0.45, 0);
                    // The strand bends through the midpoint raised 1.5 blocks, so it arcs over
                    // anything between the two ends.
                    Vec3 bend = pos.lerp(home, 0.5).add(0, 1.5, 0);
                    // reach eases in over ticks 1 to 9 as the share of the curve drawn; sa fades
                    // the strand out over ticks 10 to 16.
                    float reach = Draw.easeIn(Draw.ramp(time, 1, 9));
                    float sa = 1 - Draw.ramp(time, 10, 16);
                    if (reach > 0.02f && sa > 0) {
                        Vec3 from = pos.add(0, h * 0.5, 0);
                        // Three strand layers share the curve: a dark underlay, a pale body and a
                        // thin core in the beast's colour. The end point is the curve at reach.
                        Paint.strand(d, Tex.STREAM, false, from, bend, Paint.curve(from, bend, home, reach), 18, 0.2f, 0x2A2E3A, 0.4f * sa, 0, 0, 0);
                        Paint.strand(d, Tex.STREAM, true, from, bend, Paint.curve(from, bend, home, reach), 18, 0.16f, 0xE8EEF8, 0.9f * sa, time * 0.3f, 0, 0);
                        Paint.strand(d, Tex.STREAM, true, from, bend, Paint.curve(from, bend, home, reach), 18, 0.07f, rgb, sa, time * 0.3f, 0, 0);
                    }
                    // The travelling wisps are not gated by sa. They keep following the full curve
                    // to home while the master exists.
                    Paint.stream(time, 0.25f, 8, 12, (i, f, a) -> {
                        Vec3 p = Paint.curve(pos.add(0, h * 0.5, 0), bend, home, Draw.easeIn(f));
                        Paint.sprite(d, Tex.WISP, true, p, 0.25f * (1 - 0.5f * f), 0, Paint.frame(Tex.WISP, a + i, 20, true), rgb, Draw.hump(f) * EpicC.near(d, p, 1, 2.5f));
                    });
                }
                return;
            }

            Entity e = entity();
            if (e == null) {
                return;
            }
            // For example, size 5 rounds to mask 5, which sets bits 0 and 2, so the first and
            // third beasts show.
            int mask = Math.round(size);  // bit k set: beast k is active
            boolean inside = viewedFromInside(d, e);
            float a = Draw.window(time, 0, 6, life - 10, life) * ending(d);
            if (a <= 0.01f) {
                return;
            }
            Vec3 feet = feet(e, d, pos);
            float h = e.getBbHeight();
            float w = e.getBbWidth();
            Vec3 look = e.getViewVector(d.partialTick);
            // Wisps circle a point behind the body, opposite the horizontal look direction.
            Vec3 flat = new Vec3(look.x, 0, look.z);
            flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            // The back point is 0.4 of the height up and pulled behind the body by 0.6 of its
            // width plus 0.3.
            Vec3 back = feet.add(0, h * 0.4, 0).subtract(flat.scale(w * 0.6 + 0.3));
            // n counts only active beasts, so they fill the first slots of the orbit. Each slot is
            // a third of a turn, even when fewer are active.
            int n = 0;
            for (int k = 0; k < 3; k++) {
                if ((mask & (1 << k)) == 0) {
                    continue;
                }
                float ang = time * 0.12f + n++ * Mth.TWO_PI / 3;
                Vec3 p = back.add(Mth.cos(ang) * 0.45, 0.25 * Mth.sin(ang * 2), Mth.sin(ang) * 0.45);
                // Seen from inside, wisps are fixed at half strength instead of being measured by
                // EpicC.near.
                float on = a * (inside ? 0.5f : EpicC.near(d, p, 0.8f, 2));
                Paint.sprite(d, Tex.WISP, true, p, 0.3f, 0, Paint.frame(Tex.WISP, time + k * 5, 20, true), COLOURS[k], on);
                d.add(Tex.GLOW).sprite(p, 0.5f, 0, Draw.argb(0.3f * on, COLOURS[k]));
            }
            // From inside, only the wisps draw; the bolt, helix and ring below are skipped.
            if (inside) {
                return;
            }
            // Bit 0 fires a short bolt whenever (int) time + (int) seed is a multiple of 9. With
            // seed 4 that is times 5, 14, 23 and so on.
            if ((mask & 1) != 0 && Math.floorMod((int) time + (int) seed, 9) == 0) {
                Vec3 s0 = feet.add(signed((int) time, 3) * w * 0.5, h * rand((int) time, 4), signed((int) time, 5) * w * 0.5);
                EpicC.branchBolt(d, seed, (int) time, s0, s0.add(Draw.dir(seed + (int) time, 1).scale(0.5)), 0.02f, COLOURS[0], 0.8f * a, false, 1, 0.4f);
            }
            // Bit 1 adds a thin wind helix up to half the height; bit 2 adds a pulsing ground ring
            // of radius width + 0.5.
            if ((mask & 2) != 0) {
                EpicC.helix(d.add(Tex.WIND), feet, Draw.UP, w * 0.6f + 0.2f, w * 0.5f + 0.15f, h * 0.5f, 1,
                        time * 0.3f, 16, 0.05f, Draw.argb(0.4f * a, COLOURS[1]), time * 0.2f);
            }
            if ((mask & 4) != 0) {
                d.add(Tex.RING_SOFT).ground(feet.add(0, 0.05, 0), w + 0.5f, 0,
                        Draw.argb(0.4f * a * (0.8f + 0.2f * Mth.sin(time * 0.1f)), COLOURS[2]));
            }
        }
    }

    /** A faint shell with shimmering veins drawn over the entity. */
    static final class DistortionSkin extends Effect {
        /**
         * Palette cycled through by the rim tint; the index wraps over its four entries.
         */
        private static final int[] SHEEN = {0x9AD8FF, 0xC8A8FF, 0xA8FFE0, 0xFFE0A8};
        private static final int RIM = 0xC8E8EF;

        DistortionSkin(Vfx.CueS2C c) {
            super(c);
            // The haze runs from tick 1 for life - 6 ticks, with a minimum of 1 so a short life
            // still yields a valid span.
            Screen.haze(0.25f).at(pos, 6).time(1, Math.max(1, c.life() - 6), 4).play();
            EpicC.rise(pos.add(0, 1.0, 0), RIM, 0.7f);
        }

        @Override protected void update() {
            if (gone(entity(), age)) {
                finished = true;
            }
        }

        @Override protected int tail() { return 4; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            Vec3 c = middle(e, d, pos);
            // The shell radius is 0.62 of the larger of width and height; for a 0.6 by 1.8 body
            // that is about 1.12.
            float r = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.62f;
            // The window opens over two ticks and closes over the last four, matching the
            // four-tick tail.
            float a = Draw.window(time, 0, 2, life - 4, life);
            if (a <= 0.01f) {
                return;
            }
            // Nothing draws from inside, after the alpha check above.
            if (inside) {
                return;
            }

            // Rim tinted toward a sheen colour that changes every six ticks.
            int sheen = Draw.lerpRgb(RIM, SHEEN[(int) (time / 6) % SHEEN.length], 0.25f);
            // A faint shell at alpha 0.1 underlies the arcs.
            EpicC.shell(d.add(Tex.BEAM), c, r, false, Draw.argb(0.1f * a, RIM), 0.999f);
            // Short arcs sweeping over the shell around seeded axes.
            for (int k = 0; k < 6; k++) {
                // Each of the six arcs spins at its own rate, 0.12 + 0.05k, about a seeded axis.
                float spin = time * (0.12f + 0.05f * k) + k * 1.7f;
                Vec3 axis = Draw.dir(seed, k);
                Vec3[] b = EpicC.basis(axis);
                Vec3 prev = null;
                // Seven points give six segments spanning 1.08 radians, with a slight wobble along
                // the axis.
                for (int j = 0; j <= 6; j++) {
                    float ang = spin + j * 0.18f;
                    Vec3 u = b[0].scale(Mth.cos(ang)).add(b[1].scale(Mth.sin(ang)))
                            .add(axis.scale(0.08 * Mth.sin(j * 2.3f + k)));
                    // Points are pushed to 1.01 r so the arcs sit just outside the shell.
                    Vec3 q = c.add(u.normalize().scale(r * 1.01));
                    if (prev != null) {
                        // hump of j / 6 dims the ends of each arc.
                        float edge = Draw.hump(j / 6f);
                        int lc = Draw.argb(0.8f * a * edge * EpicC.near(d, q, 1, 2.5f), j % 2 == 0 ? sheen : 0xF4FAFF);
                        d.add(Tex.BEAM).line(prev, q, 0.014f, Tex.FULL, false, lc, lc);
                    }
                    prev = q;
                }
            }
            // Opening ring.
            float open = 1 - Draw.ramp(time, 0, 4);
            if (open > 0) {
                // The opening ring grows from 1.2 r to 2.0 r over four ticks while fading.
                d.add(Tex.RING_SHARP).sprite(c, r * (1.2f + 0.8f * (1 - open)), 0, Draw.argb(0.45f * open, RIM));
            }
        }
    }

    /** Hex flash where a hit struck the distortion skin. */
    static final class DistortionHit extends Effect {
        DistortionHit(Vfx.CueS2C c) {
            super(c);
            // A screen burst at creation; everything else is drawn in render.
            Screen.burst(0xF4FAFF).at(pos, 16).strength(0.35f).play();
        }

        @Override protected void render(Draw d) {
            // The hit point is cleared with a radius of 0.5, recomputed each frame.
            Vec3 hitAt = landing().clear(pos, 0.5f);
            float time = time(d);
            // t runs across life, so every element scales and fades with the cue's life.
            float t = Draw.ramp(time, 0, life);
            float on = (1 - t) * EpicC.near(d, hitAt, 0.8f, 2);
            Vec3 n = EpicC.toCam(d, hitAt);
            // The hex patch grows from 0.5 to 0.95 and is oriented along EpicC.toCam(d, hitAt).
            d.add(Tex.HEX).patch(hitAt, n, 0.5f + 0.45f * t, 1, 0, Draw.argb(0.85f * on, 0xC8E8FF));
            d.add(Tex.RING_SHARP).sprite(hitAt, 0.4f + 0.9f * Draw.easeOut(t), 0, Draw.argb(0.75f * on, 0xF4FAFF));
            EpicC.peak(d, hitAt, time, 0.3f, 0xC8E8FF, on);
            // Six sparks fly out up to 0.7 in seeded directions.
            Paint.burst(time, 6, life, 1, seed, (i, f, a) -> {
                Vec3 p = hitAt.add(Draw.dir(seed, i).scale(0.1 + 0.6 * f));
                d.add(Tex.SPARK).sprite(p, 0.05f, 0, Draw.argb(1 - f, 0xFFFFFF));
            });
        }
    }

    /** Boom: a forward shock ring. Otherwise: a dash streak along dir that strikes what it passes. */
    static final class Godspeed extends Effect {
        private final boolean boom;

        Godspeed(Vfx.CueS2C c) {
            super(c);
            // param 1 means the boom; 0 means the dash streak.
            boom = c.param() >= 0.5f;
            if (boom) {
                // The boom's effects all happen at creation: shake, a radial screen effect, a
                // finisher along dir and two lingering marks.
                Shake.add(pos, 1.2f, 10);
                Screen.radial(0.4f).at(pos, 16).time(0, 1, 6).play();
                EpicC.finisher(pos.add(0, 0.9, 0), -1, entityId, dir, SONIC);
                EpicC.linger(pos, EpicC.Mark.SHOCK, Math.max(1.5f, size) * 2, 16, SONIC, seed);
                EpicC.linger(pos, EpicC.Mark.MIST, Math.max(1.5f, size) * 1.2f, 90, 0xC8C0B0, seed + 1);
            }
        }

        @Override protected void update() {
            // Only the dash samples, and only on ages 1 to 4.
            if (boom || age < 1 || age > 4) {
                return;
            }
            // Samples the dash path over its first four ticks.
            Entity e = entity();
            // The sample walks along dir in quarter steps: age 2 is halfway. It sits at half the
            // entity height, or 0.9 without one.
            Vec3 at = pos.add(dir.scale(age / 4.0)).add(0, e == null ? 0.9 : e.getBbHeight() * 0.5, 0);
            // Art plays only when strikeNear returns a positive count at that sample.
            if (EpicC.strikeNear(level, at, 1.8f, entityId, 2) > 0) {
                EpicC.art(at, -1, entityId, dir, SONIC);
            }
        }

        @Override protected int tail() { return 6; }

        @Override protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();

            if (boom) {
                float on = (1 - t) * EpicC.near(d, pos, 1, 2.5f);
                Vec3 c = pos.add(0, 0.9, 0);
                // Both rings lie in the plane whose normal is n, so they face along the dash
                // direction; the radius has a floor of 1.5.
                d.add(Tex.RING_SOFT).disc(c, n, 0.5f + Math.max(1.5f, size) * 1.45f * Draw.easeOut(t), 0, Tex.FULL, Draw.argb(0.8f * on, SONIC));
                d.add(Tex.RING_SHARP).disc(c, n, 0.4f + Math.max(1.5f, size) * 1.15f * Draw.easeOut(t), 0, Tex.FULL, Draw.argb(0.6f * on, SONIC));
                // The ground ring uses size without a floor, so a size of 0 leaves it at 0.5.
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.06, 0), 0.5f + size * 1.8f * Draw.easeOut(t), 0, Draw.argb(0.6f * (1 - t), SONIC));
                EpicC.peak(d, c, time, 0.7f, SONIC, on);
                EpicC.dustRing(d, seed, pos, time, 0, 12, 0.5f, size * 1.9f, 14, 0xB8B0A0, 0.55f);
                return;
            }

            Entity e = entity();
            // len is the full dash length, because dir carries the whole displacement.
            float len = (float) dir.length();
            Vec3 mid = pos.add(0, e == null ? 0.9 : e.getBbHeight() * 0.5, 0);
            // run eases out over four ticks, the same span update samples, so the streak head
            // keeps pace with the strikes.
            float run = Draw.easeOut(Draw.ramp(time, 0, 4));
            float fade = 1 - Draw.ramp(time, 4, life);
            boolean inside = viewedFromInside(d, e);
            // In first person the streak starts ahead of the camera.
            Vec3 a0 = mid.add(inside ? n.scale(1.5) : Vec3.ZERO);
            Vec3 a1 = mid.add(n.scale(len * run));
            // Beam colours run from start to end, 0.25 to 0.5 alpha, so the streak is brighter
            // toward its head.
            d.add(Tex.BEAM).line(a0, a1, 0.36f * fade, Tex.FULL, false, Draw.argb(0.25f * fade, SONIC), Draw.argb(0.5f * fade, SONIC));
            d.add(Tex.BEAM_CORE).line(a0, a1, 0.06f * fade, Tex.FULL, false, Draw.argb(0.6f * fade, 0xFFFFFF), Draw.argb(fade, 0xFFFFFF));
            // Shock cone at the head of the dash.
            if (time < 5 && !inside) {
                Vec3 head = mid.add(n.scale(len * run));
                // The cone fades between ticks 3 and 5 and is skipped in first person.
                float cone = 1 - Draw.ramp(time, 3, 5);
                // The cone is placed 0.8 ahead of the head and points back along -n.
                Volume.cone(d.add(Tex.RAYS), head.add(n.scale(0.8)), n.scale(-1), 2.5f, 1.25f, 24, 0, 2, Draw.argb(0.7f * cone, SONIC), Draw.argb(0, SONIC));
            }
            // Afterimages along the path already covered.
            if (e != null && !inside) {
                // The yaw is taken without interpolation, since a ghost is a snapshot.
                float yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
                // Ghosts sit at 1/3 and 2/3 of the path and appear once run passes them. Their
                // alpha factors are 0.7 and 0.4.
                for (int k = 1; k <= 2; k++) {
                    float q = k / 3f;
                    if (q > run) {
                        break;
                    }
                    // Each ghost uses the raw pos and not mid, so the figure stands on the ground
                    // line of the dash.
                    Afterimages.ghost(d, e, pos.add(n.scale(len * q)), yaw, SONIC, 0.35f * fade * (1 - 0.3f * k));
                }
            }
            Paint.burst(time, 10, 8, 2, seed, (i, f, a) -> {
                Vec3 p = mid.add(n.scale(len * rand(i, 1))).add(Draw.dir(seed, i).scale(0.6));
                // In first person, streaks within 1.5 of the camera are dropped.
                if (inside && p.distanceTo(d.cam) < 1.5) {
                    return;
                }
                Paint.along(d, Tex.STREAK, true, p, n, 0.6f, 0.02f, SONIC, 0.7f * (1 - f));
            });
        }
    }

    /** A thrown acid globe on a ballistic arc, trailing droplets. */
    static final class AcidGlobe extends Effect {
        private static final double G = 0.06;

        AcidGlobe(Vfx.CueS2C c) {
            super(c);
        }

        // Position after t ticks of flight.
        private Vec3 at(float t) {
            // For example, dir (0.5, 0.3, 0) at t = 10 gives an offset of (5, 3 - 3, 0) = (5, 0,
            // 0), back at launch height.
            return pos.add(dir.scale(t)).add(0, -0.03 * t * t, 0);
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            // size carries the flight time, with a floor of 1 tick.
            float flight = Math.max(1, size);   // flight time in ticks
            if (time > flight) {
                return;
            }
            Vec3 p = at(time);
            float on = EpicC.near(d, p, 0.8f, 2);
            // wob swings between 1.144 and 1.456.
            float wob = 1.3f * (1 + 0.12f * Mth.sin(time * 1.7f));
            d.alpha(Tex.GLOW).sprite(p, 0.7f * wob, 0, Draw.argb(0.5f * on, ACID_DARK));
            // Width 0.18 * wob and height 0.18 / wob keep their product fixed, so the orb squashes
            // and stretches without changing area.
            d.alpha(Tex.ORB).sprite(p.x, p.y, p.z, 0.18f * wob, 0.18f / wob, time * 0.2f, Tex.FULL, Draw.argb(0.8f * on, GLOBE_BODY));
            d.add(Tex.RING_SOFT).sprite(p.x, p.y, p.z, 0.2f * wob, 0.2f / wob, 0, Tex.FULL, Draw.argb(0.9f * on, GLOBE_RIM));
            d.add(Tex.GLOW).sprite(p, 0.5f, 0, Draw.argb(0.3f * on, GLOBE_RIM));
            // The highlight sits 0.09 above the centre on the top layer.
            d.top(Tex.GLOW_CORE).sprite(p.add(0, 0.09, 0), 0.08f, 0, Draw.argb(0.9f * on, 0xF8FFD8));

            // Droplets at earlier points of the arc.
            for (int k = 1; k <= 4; k++) {
                // Droplets trail at 0.6-tick steps behind the globe. The loop breaks at the first
                // one that would be before launch.
                float tt = time - k * 0.6f;
                if (tt < 0) {
                    break;
                }
                // Each older droplet droops a further 0.08, and its alpha steps down 0.8, 0.6, 0.4
                // and 0.2.
                Vec3 q = at(tt).add(0, -0.08 * k, 0);
                d.alpha(Tex.DROPLET).sprite(q, 0.05f, 0, Draw.argb((1 - k / 5f) * on, 0xD8F08A));
            }
        }
    }

    /** Acid pool where the globe broke: splash, bubbles and smoke. */
    static final class AcidPool extends Effect {
        AcidPool(Vfx.CueS2C c) {
            super(c);
            // The strike uses a fixed 1.6 radius and plays art only when it reports a positive
            // count.
            if (EpicC.strikeNear(null, pos.add(0, 0.5, 0), 1.6f, -1, 2) > 0) {
                EpicC.art(pos.add(0, 0.5, 0), -1, -1, new Vec3(0, -1, 0), ACID);
            }
            // The stain lasts max(60, life) + 100 ticks; a life of 40 gives 160.
            EpicC.linger(pos, EpicC.Mark.STAIN, 1.7f, Math.max(60, c.life()) + 100, ACID, seed);
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.8f);
            float time = time(d);
            // The window closes at life + 10, inside the ten-tick tail.
            float a = Draw.window(time, 0, 2, life - 10, life + 10);
            // The pool spreads over five ticks; all four ground layers scale together with it.
            float spread = Draw.easeOut(Draw.ramp(time, 0, 5));
            // The layers go dark alpha, body alpha, pulsing additive rim glow and additive ring,
            // at rising heights from 0.03 to 0.06.
            d.alpha(Tex.GLOW).ground(hitAt.add(0, 0.03, 0), 1.9f * spread, 0, Draw.argb(0.8f * a, ACID_DARK));
            d.alpha(Tex.GLOW).ground(hitAt.add(0, 0.04, 0), 1.55f * spread, 0, Draw.argb(0.7f * a, GLOBE_BODY));
            d.add(Tex.GLOW).ground(hitAt.add(0, 0.05, 0), 1.45f * spread, 0, Draw.argb(0.6f * a * (0.8f + 0.2f * Mth.sin(time * 0.7f)), GLOBE_RIM));
            d.add(Tex.RING_SOFT).ground(hitAt.add(0, 0.06, 0), 1.6f * spread, 0, Draw.argb(0.55f * a, GLOBE_RIM));
            EpicC.peak(d, hitAt.add(0, 0.3, 0), time, 0.5f, ACID, EpicC.near(d, hitAt, 1, 2.5f));
            // Splash droplets thrown out in a ring.
            Paint.burst(time, 10, 10, 0.5f, seed, (i, f, a2) -> {
                float ang = i * Mth.TWO_PI / 10;
                // The height 0.6f - f squared + 0.1 peaks at f = 0.3 at 0.19 and ends at f = 1 at
                // -0.3, just under the pool.
                Vec3 p = hitAt.add(Mth.cos(ang) * f * 1.3, 0.6 * f - 1.0 * f * f + 0.1, Mth.sin(ang) * f * 1.3);
                d.alpha(Tex.DROPLET).sprite(p, 0.09f, 0, Draw.argb((1 - f) * EpicC.near(d, p, 0.8f, 2), 0xD8F08A));
            });
            // Bubbles on the surface.
            Paint.stream(time, 0.6f, 10, life - 8, (i, f, a2) -> {
                // Bubbles rise 0.25 from 0.08 and grow as they fade, within one block of the
                // centre.
                Vec3 p = hitAt.add(signed(i, 1) * 1.0, 0.08 + f * 0.25, signed(i, 2) * 1.0);
                d.add(Tex.RING_SOFT).sprite(p, 0.05f + 0.04f * f, 0, Draw.argb(0.8f * (1 - f) * a, ACID));
            });
            // Fumes rising off the pool.
            Paint.stream(time, 1.5f, 20, life - 8, (i, f, a2) -> {
                // Fumes rise 1.4, within 0.8 of the centre, at alpha 0.18.
                Vec3 p = hitAt.add(signed(i, 3) * 0.8, 0.2 + f * 1.4, signed(i, 4) * 0.8);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.25f + 0.3f * f, i, (int) (f * 15), 0x8A9A6A, 0.18f * Draw.hump(f) * a * EpicC.near(d, p, 1, 2.5f));
            });
        }
    }

    /** Sun and moon turning around each other over the head, then a glow that shifts colour over the body. */
    static final class DayNight extends Effect {
        DayNight(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected boolean fadesOnEnd() { return true; }

        @Override protected void update() {
            if (gone(entity(), age)) {
                finished = true;
            }
            // At age 10 a sun flash and a rise play at the eye position, but only while the entity
            // exists.
            if (age == 10) {
                Entity e = entity();
                if (e != null) {
                    Screen.flash(SUN).at(e.getEyePosition(), 8).strength(0.3f).time(0, 1, 6).play();
                    EpicC.rise(e.getEyePosition(), SUN, 1);
                }
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            Vec3 feet = feet(e, d, pos);
            // The disc centre sits 0.9 above the eyes.
            Vec3 head = e.getEyePosition(d.partialTick).add(0, 0.9, 0);
            float h = e.getBbHeight();
            float w = e.getBbWidth();
            // Half a turn between ticks 2 and 18.
            float turn = Draw.easeInOut(Draw.ramp(time, 2, 18)) * Mth.PI;
            // The disc window spans ticks 0, 3, 18 and 26; the turn finishes at 18.
            float disc = Draw.window(time, 0, 3, 18, 26);
            if (disc > 0 && !inside) {
                Vec3 tc = EpicC.toCam(d, head);
                // side is perpendicular to both the camera direction and up. It falls back to +X
                // when the camera looks straight down on the head.
                Vec3 side = tc.cross(Draw.UP);
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                float on = disc * EpicC.near(d, head, 1, 2.5f);
                // At turn 0 the moon is at +side and the sun at -side. At half a turn the moon is
                // on top, and at the full PI they have swapped sides.
                Vec3 moon = head.add(side.scale(0.45 * Mth.cos(turn))).add(0, 0.45 * Mth.sin(turn), 0);
                Vec3 sun = head.subtract(side.scale(0.45 * Mth.cos(turn))).subtract(0, 0.45 * Mth.sin(turn), 0);
                // The ring tint and the two sprite alphas all run on turn / PI: the moon fades to
                // 0.3 while the sun rises to full.
                d.add(Tex.RING_SOFT).sprite(head, 1.4f, turn, Draw.argb(0.55f * on, Draw.lerpRgb(GRAVE, SUN, turn / Mth.PI)));
                d.add(Tex.MOON).sprite(moon, 0.42f, 0, Draw.argb(on * (1 - 0.7f * turn / Mth.PI), 0xD8E8FF));
                d.add(Tex.FLARE).sprite(sun, 0.6f, time * 0.05f, Draw.argb(on * (0.3f + 0.7f * turn / Mth.PI), SUN));
                d.add(Tex.GLOW_CORE).sprite(sun, 0.16f, 0, Draw.argb(on * turn / Mth.PI, 0xFFFFFF));
            }

            // Body glow alpha: window and ending fade, cut entirely in first person.
            float a = Draw.window(time, 0, 4, life - 10, life) * ending(d);
            if (a <= 0.01f || inside) {
                return;
            }

            // Body glow shifts from the night colour to sun gold between ticks 8 and 16.
            float flip = Draw.ramp(time, 8, 16);
            int rgb = Draw.lerpRgb(GRAVE, SUN, flip);
            // After the shift, the strength drops to 0.4 over ticks 16 to 30.
            float strong = 1 - 0.6f * Draw.ramp(time, 16, 30);
            Vec3 mid = feet.add(0, h * 0.5, 0);
            // An ellipse around the middle of the body, with width max(0.4, 0.75w) and height
            // 0.6h.
            d.add(Tex.RING_SOFT).sprite(mid.x(), mid.y(), mid.z(), Math.max(0.4f, w * 0.75f), h * 0.6f,
                    0, Tex.FULL, Draw.argb(0.45f * a * strong * (0.85f + 0.15f * Mth.sin(time * 0.08f)), rgb));
            Paint.stream(time, 3, 20, life, (i, f, a2) -> {
                // Sparks rise from 0.2 to 1.0 of the height, within 0.6 of the width to each side.
                Vec3 p = feet.add(signed(i, 1) * w * 0.6, h * (0.2 + 0.8 * f), signed(i, 2) * w * 0.6);
                d.add(Tex.SPARK).sprite(p, 0.05f, 0, Draw.argb(Draw.hump(f) * a * EpicC.near(d, p, 1, 2.5f), rgb));
            });
        }
    }

    /** Point at progress k along an arc from the rip site to above the entity's head (or three blocks up without one). */
    private static Vec3 lifted(Draw d, @Nullable Entity e, Vec3 rip, float k) {
        // For example, a rip at (0, 64, 0) with no entity gives over (0, 67, 0). At k = 0.5 the
        // lerp is 65.5, plus 0.8 * sin(PI / 2) = 0.8, which gives 66.3.
        Vec3 over = e == null ? rip.add(0, 3.0, 0) : e.getEyePosition(d.partialTick).add(0, 1.0, 0);
        return rip.lerp(over, k).add(0, 0.8 * Mth.sin(k * Mth.PI), 0);  // the arc: it goes up before it comes down
    }

    /** A slab of rock torn out of the ground and lifted over the caster, leaving a crater. */
    static final class BoulderRip extends Effect {
        private @Nullable Debris debris;

        BoulderRip(Vfx.CueS2C c) {
            super(c);
        }

        private Vec3 hitAt() {
            // Clearance is 0.5, recomputed each call so update and render share the point.
            return landing().clear(pos, 0.5f);
        }

        @Override protected void update() {
            // The shake, cracks mark and debris all start at age 1 from the cleared point.
            if (age == 1) {
                Vec3 hitAt = hitAt();
                Shake.add(hitAt, 0.8f, 8);
                EpicC.linger(hitAt, EpicC.Mark.CRACKS, 1.6f, 120, EARTH_GLOW, seed);
                debris = new Debris(level, hitAt, seed, 14, 0.16f, 0.45f, 0.18f);
            }
        }

        @Override protected int tail() { return 14; }

        @Override protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            // k eases in and out over ticks 1 to 9 and moves the slab from the rip to over the
            // entity's head.
            float k = Draw.easeInOut(Draw.ramp(time, 1, 9));
            // The slab draws until tick 9.5, just past the moment k reaches 1.
            if (time < 9.5f) {
                Vec3 c = lifted(d, e, hitAt().add(0, 0.2, 0), k);
                // Forward is the view vector flattened, with +Z when there is no entity or the
                // view is vertical.
                Vec3 fwd = e == null ? new Vec3(0, 0, 1) : e.getViewVector(d.partialTick).multiply(1, 0, 1);
                fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
                // Rocks gently about the facing axis.
                Vec3 up = EpicC.turn(Draw.UP, fwd, 0.3f * Mth.sin(time * 0.4f));
                // Hidden in first person once it is overhead.
                if (e == null || !viewedFromInside(d, e) || k <= 0.6f) {
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c, fwd.cross(Draw.UP), up, 0.9f, 0.35f, 0.7f, 0xFFFFFF, 1);
                }
            }
            // The crater runs over life + 10 with radius 1.4, whether or not the slab is still
            // drawn.
            GiantFx.crater(d, seed, hitAt(), time, life + 10, 1.4f, EARTH_GLOW, ROCK_DUST, 0xE8D8B8);
            if (debris != null) {
                // time - 1 matches the debris being created at age 1.
                debris.draw(d, time - 1, 1);
            }
        }
    }

    /** The thrown boulder in flight, tumbling, with a dust trail. */
    static final class Boulder extends Flyer {
        Boulder(Vfx.CueS2C c) {
            super(c, 10);
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            float a = alive(d);
            // Dust puffs on odd path indices grow from 0.4 to 1.0 and fade as the index fraction k
            // rises.
            for (int i = 1; i < path.size(); i += 2) {
                float k = i / (float) path.size();
                Vec3 p = path.get(i);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.6f * k, i, (int) (k * 12), ROCK_DUST, 0.5f * a * (1 - k)
                        * EpicC.near(d, p, 1, 2.5f));
            }
            if (landed) {
                return;
            }
            Vec3 h = head(d);
            // Tumbles about the horizontal axis across the flight direction.
            Vec3 n = v.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : v.normalize();
            Vec3 side = n.cross(Draw.UP);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // The slab's up vector turns about side at 0.5 radians per tick.
            Vec3 up = EpicC.turn(Draw.UP, side, time * 0.5f);
            // Skipped when right at the camera.
            if (h.distanceTo(d.cam) > 1.5) {
                EpicC.slab(d.solid(Tex.ROCK_FACE), h, side, up, 1.1f, 0.42f, 0.85f, 0xFFFFFF, a);
            }
        }
    }

    /** Boulder impact: crater, debris and flying rock chips. */
    static final class BoulderImpact extends Effect {
        private @Nullable Debris debris;

        BoulderImpact(Vfx.CueS2C c) {
            super(c);
            // Strike, finisher, cracks aftermath and mist all fire once at creation, using size
            // with a 1.5 floor.
            EpicC.strikeNear(null, pos.add(0, 0.6, 0), Math.max(1.5f, size), -1, 3);
            EpicC.finisher(pos.add(0, 0.6, 0), -1, -1, new Vec3(0, -1, 0), EARTH_GLOW);
            EpicC.aftermath(pos, EpicC.Mark.CRACKS, Math.max(1.5f, size) * 1.2f, 160, EARTH_GLOW, seed, false);
            EpicC.linger(pos, EpicC.Mark.MIST, Math.max(1.5f, size) * 1.4f, 80, ROCK_DUST, seed + 9);
        }

        @Override protected void update() {
            // A clearance of 1.0 is shared with render; the debris is created at age 1 from this
            // point.
            Vec3 hitAt = landing().clear(pos, 1.0f);
            if (age == 1) {
                debris = new Debris(level, hitAt, seed, 26, 0.28f, 0.6f, 0.22f);
            }
        }

        @Override protected int tail() { return 14; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 1.0f);
            float time = time(d);
            // The crater radius is 1.35 times the floored size, over life.
            GiantFx.crater(d, seed, hitAt, time, life, Math.max(1.5f, size) * 1.35f, EARTH_GLOW, ROCK_DUST, 0xE8D8B8);
            EpicC.peak(d, hitAt.add(0, 0.5, 0), time, 1.0f, EARTH_GLOW, EpicC.near(d, hitAt, 1.5f, 3.5f));
            if (debris != null) {
                debris.draw(d, time - 1, 1);
            }
            // Rock chips on ballistic arcs, dropped once they fall below the ground.
            Paint.burst(time, 10, 18, 1, seed + 3, (i, f, a) -> {
                Vec3 dv = Draw.dir(seed + 3, i);
                // The height is 0.3 + abs(dy) * 1.6f - 1.4 f squared. For a flat direction with dy
                // 0, it falls below the cut-off at about f = 0.6.
                Vec3 p = hitAt.add(dv.x * f * 2.4, 0.3 + Math.abs(dv.y) * 1.6 * f - 1.4 * f * f, dv.z * f * 2.4);
                // Chips more than 0.2 below the cleared point are not drawn.
                if (p.y < hitAt.y - 0.2) {
                    return;
                }
                Paint.sprite(d, Tex.ROCKS, false, p, 0.22f, a * 0.3f + i, GiantFx.bareRock(i), 0xFFFFFF,
                        (1 - Draw.ramp(f, 0.8f, 1)) * EpicC.near(d, p, 0.8f, 2));
            });
        }
    }

    /** Nine slashes spinning around the striker, with hits landing on ticks 3 and 7. */
    static final class Ninefold extends Effect {
        Ninefold(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected void update() {
            // Two hits: age 3 is the lighter one and age 7 the heavier.
            if (age == 3 || age == 7) {
                Entity e = entity();
                // The centre is one block above the entity's position, or above pos when the
                // entity is missing.
                Vec3 c = (e == null ? pos : e.position()).add(0, 1.0, 0);
                // Shake is 0.9 on the final hit and 0.5 on the first.
                Shake.add(c, age == 7 ? 0.9f : 0.5f, 6);
                // The final hit passes 3 as the last strike argument and the first passes 2; a
                // positive count plays finisher or art accordingly.
                if (EpicC.strikeNear(level, c, Math.max(2.0f, size), entityId, age == 7 ? 3 : 2) > 0) {
                    if (age == 7) {
                        EpicC.finisher(c, -1, entityId, null, SPIRIT);
                    } else {
                        EpicC.art(c, -1, entityId, null, SPIRIT);
                    }
                }
                if (age == 7) {
                    // The motes mark goes one block below the centre, roughly at ground level,
                    // only on the final hit.
                    EpicC.aftermath(c.add(0, -1, 0), EpicC.Mark.MOTES, Math.max(2.0f, size) * 0.8f, 110, SPIRIT, seed, false);
                }
            }
        }

        @Override protected int tail() { return 6; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            // The ring centre is at half the body height, or 0.35 of it in first person, and
            // assumes a height of 1.8 without an entity.
            Vec3 c = (e == null ? pos : feet(e, d, pos)).add(0, (e == null ? 1.8 : e.getBbHeight()) * (inside ? 0.35 : 0.5), 0);
            float R = Math.max(2.0f, size);

            float out = Draw.easeOut(Draw.ramp(time, 0, 4));
            float gone = Draw.ramp(time, 9, 14);
            // The radius grows from 0.9, or 1.6 inside, by R - 1; with R = 2 it ends at 1.9 from
            // outside.
            float r = (inside ? 1.6f : 0.9f) + (R - 1.0f) * out;
            float a = 1 - gone;
            if (a <= 0.01f) {
                return;
            }
            for (int k = 0; k < 9; k++) {
                // Two full turns over the first nine ticks.
                float ang = k * Mth.TWO_PI / 9 + Draw.easeInOut(Draw.ramp(time, 0, 9)) * Mth.TWO_PI * 2;
                Vec3 outward = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                Vec3 tan = new Vec3(-Mth.sin(ang), 0, Mth.cos(ang));
                // Slashes alternate heights of -0.25, 0 and +0.25 by k % 3.
                Vec3 p = c.add(outward.scale(r)).add(0, 0.25 * (k % 3 - 1), 0);
                // Alternately tilted in and out.
                Vec3 normal = Draw.UP.add(outward.scale(0.25 * (k % 2 * 2 - 1))).normalize();
                // The heading is the tangent angle plus a quarter turn, so each slash runs along
                // the circle.
                float heading = (float) Math.atan2(tan.z, tan.x) + Mth.HALF_PI;
                float on = a * EpicC.near(d, p, 1.0f, 2.2f);
                // Three layers per slash: a dark alpha backing pushed 0.02 behind, the additive
                // body and a white top.
                d.alpha(Tex.SLASH).disc(p.subtract(normal.scale(0.02)), normal, 1.42f, heading, Tex.FULL,
                        Draw.argb(0.5f * on, SPIRIT_DEEP));
                d.add(Tex.SLASH).disc(p, normal, 1.35f, heading, Tex.FULL, Draw.argb(0.95f * on, SPIRIT));
                d.top(Tex.SLASH).disc(p, normal, 1.05f, heading, Tex.FULL, Draw.argb(0.65f * on, 0xFFFFFF));
                if (k % 3 == 0) {
                    d.add(Tex.GLOW).sprite(p, 1.6f, 0, Draw.argb(0.22f * on, SPIRIT));
                }
            }

            // Gathers over ticks 0 to 3 with no target point, at 0.4 strength in first person.
            EpicC.gather(d, seed, c, null, time, 0, 3, 2.2f, SPIRIT, inside ? 0.4f : 1);

            // Two ground rings, four ticks apart.
            Vec3 feet = e == null ? pos : feet(e, d, pos);
            for (int s = 0; s < 2; s++) {
                // Ring 0 runs over ticks 3 to 9 and ring 1 over ticks 7 to 13.
                float w = Draw.ramp(time, 3 + 4 * s, 9 + 4 * s);
                // Rings are drawn only strictly between start and end, so neither lingers at full
                // size.
                if (w <= 0 || w >= 1) {
                    continue;
                }
                d.add(Tex.RING_SOFT).ground(feet.add(0, 0.06, 0), 0.8f + R * 1.5f * Draw.easeOut(w), 0, Draw.argb(0.7f * (1 - w), SPIRIT));
                d.add(Tex.RING_SOFT).ground(feet.add(0, 0.065, 0), 0.75f + R * 1.47f * Draw.easeOut(w), 0, Draw.argb(0.4f * (1 - w), 0xFFFFFF));
            }
        }
    }

    /** A bright flash with radiating streaks and sparkles. */
    static final class Glimmer extends Effect {
        Glimmer(Vfx.CueS2C c) {
            super(c);
            // Flash, burst and FOV effects at creation, each limited to a radius of 16.
            Screen.flash(0xFFF6D8).at(pos, 16).strength(0.45f).time(0, 1, 5).play();
            Screen.burst(0xFFF6D8).at(pos, 16).strength(0.55f).play();
            Screen.fov(4).at(pos, 16).time(1, 2, 6).play();
            // The motes mark uses c.size() with a floor of 2, one block below pos.
            EpicC.linger(pos.add(0, -1.0, 0), EpicC.Mark.MOTES, Math.max(2.0f, c.size()) * 0.6f, 110, GLIMMER, seed);
        }

        @Override protected int tail() { return 8; }

        @Override protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            float on = EpicC.near(d, pos, 1.2f, 3);

            float burst = 1 - Draw.ramp(time, 0, 6);
            // The flare grows from half to full size over two ticks while burst fades it out over
            // six.
            d.add(Tex.FLARE).sprite(pos, 3.4f * (0.5f + 0.5f * Draw.easeOut(Draw.ramp(time, 0, 2))), time * 0.05f, Draw.argb(burst * on, GLIMMER));
            d.top(Tex.GLOW_CORE).sprite(pos, 0.75f, 0, Draw.argb(burst * on, 0xFFFFFF));
            EpicC.peak(d, pos, time, 1.0f, GLIMMER, on);
            // The ring grows by 2.6 times the floored size over life.
            d.add(Tex.RING_SHARP).sprite(pos, 0.5f + Math.max(2.0f, size) * 2.6f * Draw.easeOut(t), 0, Draw.argb(0.7f * (1 - t) * on, GLIMMER));
            // Streaks radiating in the plane facing the camera.
            Vec3 tc = EpicC.toCam(d, pos);
            Vec3[] b = EpicC.basis(tc);
            for (int k = 0; k < 16; k++) {
                float ang = k * Mth.TWO_PI / 16 + rand(k, 1) * 0.2f;
                // The length grows from 0.4 to 1.0 of a seeded base between 1.7 and 3.8.
                float len = (1.7f + 2.1f * rand(k, 2)) * (0.4f + 0.6f * Draw.easeOut(t));
                Vec3 dv = b[0].scale(Mth.cos(ang)).add(b[1].scale(Mth.sin(ang)));
                Paint.along(d, Tex.STREAK, true, pos.add(dv.scale(len)), dv, 0.7f, 0.07f,
                        k % 2 == 0 ? GLIMMER : 0xFFFFFF, (1 - t) * on);
            }
            // Twenty-four sparkles fly out to 0.3 plus 0.8 of the floored size, shrinking as they
            // go.
            Paint.burst(time, 24, life, 1, seed, (i, f, a) -> {
                Vec3 p = pos.add(Draw.dir(seed, i).scale(0.3 + f * Math.max(2.0f, size) * 0.8));
                d.add(Tex.SPARKLE).sprite(p, 0.17f * (1 - f), i, Draw.argb((1 - f) * EpicC.near(d, p, 0.8f, 2), i % 3 == 0 ? 0xFFB0E8 : GLIMMER));
            });
        }
    }

    /** Earth: the ground cracks and heaves at tick 6. Wind: a rising column of wind and leaves. */
    static final class ElementalCall extends Effect {
        private final boolean earth;
        private @Nullable Debris debris;

        ElementalCall(Vfx.CueS2C c) {
            super(c);
            // param 1 means earth and 0 means wind; the two branches share nothing but a.
            earth = c.param() >= 0.5f;
        }

        @Override protected void update() {
            // Earth fires its effects at age 6, and render starts the heave at the same tick.
            if (earth && age == 6) {
                Shake.add(pos, 0.9f, 14);
                debris = new Debris(level, pos, seed, 22, 0.22f, 0.5f, 0.2f);
                EpicC.rise(pos.add(0, 1.0, 0), EARTH_GLOW, 1);
                EpicC.aftermath(pos, EpicC.Mark.CRACKS, 2.6f, 160, EARTH_GLOW, seed, false);
            }
            // Wind fires at age 18, which render matches by feeding its peak time - 18.
            if (!earth && age == 18) {
                EpicC.rise(pos.add(0, 1.0, 0), WIND_EL, 1);
                EpicC.linger(pos, EpicC.Mark.SHOCK, 4, 16, WIND_EL, seed);
                EpicC.linger(pos, EpicC.Mark.LEAVES, 2.6f, 140, WIND_EL, seed + 1);
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            float time = time(d);
            // h has a floor of 1.5 and sets the column height and the rise of the leaves.
            float h = Math.max(1.5f, size);
            // The window closes at life + 8, inside the tail.
            float a = Draw.window(time, 0, 4, life - 10, life + 8);

            if (!earth) {
                // The column grows taller and narrower over twenty ticks.
                float wind = Draw.easeOut(Draw.ramp(time, 0, 20));
                for (int k = 0; k < 3; k++) {
                    // The base radius shrinks from 1.6 to 0.96, the top stays at 0.5, and the
                    // height grows to 1.3 h.
                    EpicC.helix(d.alpha(Tex.WIND), pos, Draw.UP, 1.6f * (1 - 0.4f * wind), 0.5f, h * 1.3f * wind,
                            2.0f, k * Mth.TWO_PI / 3 + time * 0.45f, 32, 0.18f, Draw.argb(0.3f * a, WIND_UNDER), time * 0.3f);
                    EpicC.helix(d.add(Tex.WIND), pos, Draw.UP, 1.5f * (1 - 0.4f * wind), 0.45f, h * 1.3f * wind,
                            2.0f, k * Mth.TWO_PI / 3 + time * 0.45f, 32, 0.14f, Draw.argb(0.7f * a, WIND_EL), time * 0.3f);
                    EpicC.helix(d.add(Tex.WIND), pos, Draw.UP, 1.5f * (1 - 0.4f * wind), 0.45f, h * 1.3f * wind,
                            2.0f, k * Mth.TWO_PI / 3 + time * 0.45f, 32, 0.045f, Draw.argb(0.55f * a, 0xFFFFFF), time * 0.3f);
                }
                // Leaves spiralling inward and up the column.
                Paint.stream(time, 0.3f, 14, life - 10, (i, f, a2) -> {
                    // Leaves turn through six radians over their life while spiralling in.
                    float ang = rand(i, 1) * Mth.TWO_PI + f * 6;
                    // The radius goes from 2.8 down to 0.3 as f reaches 1.
                    float r = 2.5f * (1 - f) + 0.3f;
                    Vec3 p = pos.add(Mth.cos(ang) * r, 0.2 + f * h, Mth.sin(ang) * r);
                    d.alpha(Tex.LEAF).sprite(p, 0.12f, a2 * 0.3f + i, Draw.argb(Draw.hump(f) * a * EpicC.near(d, p, 0.8f, 2), 0xFFFFFF));
                });
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.05, 0), 2.6f, time * 0.05f, Draw.argb(0.45f * a, WIND_EL));
                // Peak time is offset by 18 to match the age-18 rise.
                EpicC.peak(d, pos.add(0, h * 0.6, 0), time - 18, 0.9f, WIND_EL, a);
                return;
            }

            // The crack opens over six ticks at radius 3.0.
            float crack = Draw.easeOut(Draw.ramp(time, 0, 6));
            d.alpha(Tex.CRACK).ground(pos.add(0, 0.03, 0), 3.0f * crack, rand(0, 1) * 6, Draw.argb(0.9f * a, 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.05, 0), 3.0f * crack, rand(0, 1) * 6, Draw.argb(0.85f * a * (1 - Draw.ramp(time, 20, 40)), EARTH_GLOW));
            // The gather runs over ticks 0 to 6 into pos, leading into the age-6 events.
            EpicC.gather(d, seed, pos.add(0, 0.6, 0), pos, time, 0, 6, 2.6f, EARTH_GLOW, a);
            EpicC.peak(d, pos.add(0, 0.6, 0), time - 6, 1.0f, EARTH_GLOW, a);
            // The heave, dust and debris all run on time - 6.
            if (time >= 6) {
                GiantFx.heave(d, seed, pos, time - 6, 2.2f, 1, 0.8f, 18, EARTH_GLOW);
                EpicC.dustRing(d, seed + 1, pos, time - 6, 0, 20, 1.2f, 4.0f, 16, ROCK_DUST, 0.6f);
                if (debris != null) {
                    debris.draw(d, time - 6, 1);
                }
            }
        }
    }

    /**
     * One impact in one of four styles picked by the rounded param, with the constructor and
     * render switching on the same kind. Debris is built only when kind is 1 or 3, so other
     * default values draw dust and rocks without it.
     */
    static final class ElementalHit extends Effect {
        private final int kind;         // 0 gust, 1 crater, 2 whirl, otherwise dust and rocks
        private @Nullable Debris debris;

        ElementalHit(Vfx.CueS2C c) {
            super(c);
            // Rounded, so 0.4 gives 0 and 2.5 gives 3.
            kind = Math.round(c.param());
            // Here the fallback is straight down; render falls back to +Z instead.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : dir.normalize();
            switch (kind) {
                case 0 -> {
                    EpicC.strikeNear(null, pos, 1.3f, -1, 2);
                    EpicC.art(pos, -1, -1, n, WIND_EL);
                }
                case 1 -> {
                    Shake.add(pos, 1.0f, 10);
                    EpicC.strikeNear(null, pos.add(0, 0.6, 0), Math.max(1.5f, c.size()), -1, 2);
                    EpicC.art(pos.add(0, 0.6, 0), -1, -1, new Vec3(0, -1, 0), EARTH_GLOW);
                    EpicC.aftermath(pos, EpicC.Mark.CRACKS, Math.max(1.5f, c.size()), 120, EARTH_GLOW, seed, false);
                }
                case 2 -> EpicC.linger(pos, EpicC.Mark.LEAVES, 1.8f, 100, WIND_EL, seed);
                default -> EpicC.linger(pos, EpicC.Mark.MIST, 2.0f, 80, ROCK_DUST, seed);
            }
        }

        @Override protected void update() {
            Vec3 hitAt = landing().clear(pos, 0.6f);
            // Kind 1 makes twelve pieces and kind 3 makes sixteen, both at age 1.
            if (kind == 1 || kind == 3) {
                if (age == 1) {
                    debris = new Debris(level, hitAt, seed, kind == 1 ? 12 : 16, 0.18f, 0.42f, 0.2f);
                }
            }
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.6f);
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            // n is used only by the gust case.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            switch (kind) {
                case 0 -> {
                    float on = (1 - t) * EpicC.near(d, hitAt, 1, 2.5f);
                    d.add(Tex.GUST).sprite(hitAt, 0.85f + 1.7f * t, -time * 0.5f, Draw.argb(0.85f * on, WIND_EL));
                    EpicC.peak(d, hitAt, time, 0.45f, WIND_EL, on);
                    // Three parallel wind strokes pushing along dir.
                    for (int k = -1; k <= 1; k++) {
                        // Three strokes sit 0.5 apart across n and slide from 0.8 to 2.5 along it.
                        Vec3 off = new Vec3(-n.z, 0, n.x).scale(0.5 * k);
                        Paint.along(d, Tex.WIND, true, hitAt.add(off).add(n.scale(0.8 + 1.7 * t)), n, 1.1f, 0.19f, WIND_EL, 0.85f * on);
                    }
                    Paint.burst(time, 8, life, 1, seed, (i, f, a) -> {
                        Vec3 p = hitAt.add(n.scale(f * 2.2)).add(Draw.dir(seed, i).scale(0.5 * f));
                        d.alpha(Tex.LEAF).sprite(p, 0.1f, a * 0.4f + i, Draw.argb(1 - f, 0xFFFFFF));
                    });
                }
                case 1 -> {
                    GiantFx.crater(d, seed, hitAt, time, life, Math.max(1.5f, size) * 1.1f, EARTH_GLOW, ROCK_DUST, 0xE8D8B8);
                    EpicC.peak(d, hitAt.add(0, 0.4, 0), time, 0.8f, EARTH_GLOW, EpicC.near(d, hitAt, 1.2f, 3));
                    if (debris != null) {
                        debris.draw(d, time - 1, 1);
                    }
                }
                case 2 -> {
                    float h = Math.max(1.0f, size);
                    // The whirl widens from 0.5 to 1.7 at the base and from 0.3 to 2.3 at the top,
                    // while growing from h to 2h.
                    EpicC.helix(d.add(Tex.WIND), hitAt, Draw.UP, 0.5f + 1.2f * t, 0.3f + 2.0f * t, h * (1 + t),
                            1.5f, time * 0.5f, 24, 0.12f, Draw.argb(0.7f * (1 - t), WIND_EL), time * 0.3f);
                    Paint.burst(time, 16, life, 2, seed, (i, f, a) -> {
                        // Sparkle directions are flattened to 0.3 vertically, so they spread
                        // mostly outward.
                        Vec3 p = hitAt.add(Draw.dir(seed, i).multiply(1, 0.3, 1).scale(0.3 + 1.5 * f)).add(0, h * (0.3 + 0.8 * f), 0);
                        d.add(Tex.SPARKLE).sprite(p, 0.09f, i, Draw.argb(1 - f, WIND_EL));
                    });
                }
                default -> {
                    float h = Math.max(1.0f, size);
                    EpicC.dustRing(d, seed, hitAt, time, 0, life, 0.6f, 3.0f, 14, ROCK_DUST, 0.6f);
                    if (debris != null) {
                        debris.draw(d, time - 1, 1);
                    }
                    // Rocks thrown up and falling back.
                    Paint.burst(time, 14, life, 4, seed + 2, (i, f, a) -> {
                        // Rocks rise by up to 0.9 h times a seeded factor and fall back with f
                        // squared.
                        Vec3 p = hitAt.add(signed(i, 1) * 0.7, h * (0.9 - 0.9 * f * f) * rand(i, 2) + 0.1, signed(i, 3) * 0.7);
                        Paint.sprite(d, Tex.ROCKS, false, p, 0.2f, a * 0.3f, GiantFx.bareRock(i), 0xFFFFFF,
                                (1 - Draw.ramp(f, 0.8f, 1)) * EpicC.near(d, p, 0.8f, 2));
                    });
                }
            }
        }
    }

    /** A dark stain with graves opening and hands reaching up out of the ground. */
    static final class GraveMuster extends Effect {
        /**
         * HANDS and GRAVES set the loop counts; PALL, SPECTRAL and SICKLY are colours used only
         * here.
         */
        private static final int HANDS = 12;
        private static final int PALL = 0x101B19;
        private static final int SPECTRAL = 0x83BFA7;
        private static final int SICKLY = 0x8FCF6A;
        private static final int GRAVES = 7;

        GraveMuster(Vfx.CueS2C c) {
            super(c);
            // The gloom covers at least 16 blocks, starts at tick 10 and runs for life - 30, with
            // a minimum of 1.
            Screen.gloom(0x08140E).at(pos, Math.max(12.0f, c.size()) + 4).strength(0.4f).time(10, Math.max(1, c.life() - 30), 20).play();
            Screen.vignette(0).at(pos, Math.max(12.0f, c.size())).strength(0.35f).time(10, 20, 20).play();
        }

        @Override protected void update() {
            // Leaves cracks and mist behind ten ticks before the end.
            if (age == Math.max(1, life - 10)) {
                // R has a floor of 4; the three crack marks fall within 0.25 to 0.85 of it.
                float R = Math.max(4.0f, size);
                for (int k = 0; k < 3; k++) {
                    float ang = rand(k, 30) * Mth.TWO_PI;
                    float rr = R * (0.25f + 0.6f * rand(k, 31));
                    EpicC.linger(pos.add(Mth.cos(ang) * rr, 0, Mth.sin(ang) * rr), EpicC.Mark.CRACKS, 0.9f, 120, SICKLY, seed + k);
                }
                EpicC.linger(pos, EpicC.Mark.MIST, R * 0.7f, 100, 0x2A4A3A, seed + 9);
            }
        }

        @Override protected int tail() { return 20; }

        @Override protected void render(Draw d) {
            float time = time(d);
            float R = Math.max(4.0f, size);
            // The window closes at life + 20, matching the twenty-tick tail.
            float a = Draw.window(time, 0, 10, life - 10, life + 20);
            if (a <= 0.01f) {
                return;
            }

            // Ground stain and necro circle.
            float spread = Draw.easeOut(Draw.ramp(time, 0, 14));
            // Ground stain layers: dark glow, scorch, spectral ring and two necro circle passes,
            // all scaled by spread.
            d.alpha(Tex.GLOW).ground(pos.add(0, 0.03, 0), R * 1.05f * spread, 0, Draw.argb(0.8f * a, PALL));
            d.alpha(Tex.SCORCH).ground(pos.add(0, 0.032, 0), R * 0.85f * spread, rand(0, 20) * 6, Draw.argb(0.5f * a, 0x070C0A));
            d.add(Tex.RING_SOFT).ground(pos.add(0, 0.06, 0), R * spread, time * 0.004f, Draw.argb(0.45f * a, SPECTRAL));
            // The dark alpha circle sits under a faint additive one at the same rotation.
            d.alpha(Tex.CIRCLE_NECRO).disc(pos.add(0, 0.045, 0), Draw.UP, R * 0.5f * spread, time * 0.01f, Tex.FULL, Draw.argb(0.35f * a, 0x050807));
            d.add(Tex.CIRCLE_NECRO).disc(pos.add(0, 0.05, 0), Draw.UP, R * 0.5f * spread, time * 0.01f, Tex.FULL, Draw.argb(0.12f * a, SPECTRAL));

            // Graves cracking open one after another.
            for (int k = 0; k < GRAVES; k++) {
                float ang = rand(k, 40) * Mth.TWO_PI;
                // Graves lie between 0.2 R and 0.92 R, spread by area through the square root.
                float rr = R * (0.2f + 0.72f * Mth.sqrt(rand(k, 41)));
                Vec3 g = pos.add(Mth.cos(ang) * rr, 0.04, Mth.sin(ang) * rr);
                // Grave k opens from 4 + 1.5k to 9 + 1.5k; grave 6 opens from 13 to 18.
                float open = Draw.ramp(time, 4 + 1.5f * k, 9 + 1.5f * k) * a;
                if (open <= 0.01f) {
                    continue;
                }
                float gs = 0.55f + 0.35f * rand(k, 42);
                float rot = rand(k, 43) * 6;
                // The flicker runs from 0.4 to 1.0, with a rate and phase that differ per grave.
                float flick = 0.7f + 0.3f * Mth.sin(time * (0.21f + 0.05f * k) + k * 2);
                d.alpha(Tex.CRACK).ground(g, gs, rot, Draw.argb(0.85f * open, 0xFFFFFF));
                d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.01, 0), gs, rot, Draw.argb(0.75f * open * flick, SICKLY));
                d.add(Tex.GLOW).sprite(g.add(0, 0.25, 0), 0.9f * gs, 0, Draw.argb(0.16f * open * flick
                        * EpicC.near(d, g, 1.2f, 3), SICKLY));
            }

            // Hands rising and sinking on staggered sixty-tick cycles.
            for (int k = 0; k < HANDS; k++) {
                float ang = rand(k, 1) * Mth.TWO_PI;
                float rr = R * (0.2f + 0.75f * Mth.sqrt(rand(k, 2)));
                Vec3 root = pos.add(Mth.cos(ang) * rr, 0, Mth.sin(ang) * rr);
                // The cycle is a fraction with a seeded phase. At time 75 with rand 0.5, (75 + 30)
                // % 60 = 45, which gives 0.75.
                float cycle = ((time + rand(k, 3) * 60) % 60) / 60f;
                // The input to hump saturates at 1 once cycle passes 0.625, so the rest of each
                // cycle holds hump(1).
                float rise = Draw.hump(Math.min(1, cycle * 1.6f)) * a * spread;
                if (rise <= 0.02f) {
                    continue;
                }
                Vec3 tip = root.add(0.1 * signed(k, 4), 0.6 + 0.4 * rand(k, 5), 0.1 * signed(k, 6));
                // Three points run from just below the ground, through a bent middle, to a tip
                // that extends with rise.
                Vec3[] pts = {root.add(0, -0.1, 0), root.lerp(tip, 0.5).add(0.08 * signed(k, 7), 0, 0),
                        root.lerp(tip, rise)};
                float[] w = {0.22f, 0.22f, 0.22f};
                // Alpha fades from rise at the root to 0 at the tip.
                float[] al = {rise, rise * 0.5f, 0};
                int body = Draw.argb(0.85f * rise * EpicC.near(d, tip, 1.0f, 2.5f), 0x1A2A24);
                int rim = Draw.argb(0.5f * rise * EpicC.near(d, tip, 1.0f, 2.5f), SICKLY);
                // The wider additive rim at 0.3 goes down first, then the darker body at 0.22.
                d.add(Tex.DEAD_GRASP).ribbon(pts, 3, new float[]{0.3f, 0.3f, 0.3f}, new int[]{rim, rim, rim}, al, false);
                d.dark(Tex.DEAD_GRASP).ribbon(pts, 3, w, new int[]{body, body, body}, al, false);
            }
            // Low fog drifting over the stain.
            Paint.stream(time, 0.6f, 30, life, (i, f, a2) -> {
                float ang = rand(i, 8) * Mth.TWO_PI;
                float rr = R * Mth.sqrt(rand(i, 9));
                // The fog sways ±0.4 in x, on a phase that differs per index.
                Vec3 p = pos.add(Mth.cos(ang) * rr + Mth.sin(a2 * 0.05f + i) * 0.4, 0.2 + 0.5 * f, Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.8f + 0.8f * f, i, (int) (f * 15), 0x2A4A3A,
                        0.3f * Draw.hump(f) * a * EpicC.near(d, p, 1.2f, 3));
            });
        }
    }

    /** Three variants chosen by param: a beam to the target, a mark on the entity, or a burst from its chest. */
    static final class Twofold extends Effect {
        private final int kind;   // 0 beam to the target, 1 mark on the entity, 2 burst

        Twofold(Vfx.CueS2C c) {
            super(c);
            // Rounded, so 1.6 gives 2.
            kind = Math.round(c.param());
            // The burst fires a finisher, shake, stain and mist at creation.
            if (kind == 2) {
                EpicC.finisher(pos.add(0, 1.0, 0), entityId, -1, Draw.UP, TOXIN);
                Shake.add(pos, 0.6f, 6);
                EpicC.aftermath(pos, EpicC.Mark.STAIN, 1.5f, 150, TOXIN, seed, false);
                EpicC.linger(pos, EpicC.Mark.MIST, 1.2f, 75, TOXIN, seed + 7);
            }
            // The beam plays art at the far end, one block up, and leaves a small stain there.
            if (kind == 0) {
                Vec3 at = pos.add(dir).add(0, 1.0, 0);
                EpicC.art(at, targetId, entityId, dir, TOXIN);
                EpicC.linger(pos.add(dir), EpicC.Mark.STAIN, 0.6f, 75, TOXIN, seed);
            }
        }

        /**
         * Only the mark fades on end and follows the entity; the beam and burst run on their life.
         */
        @Override protected boolean fadesOnEnd() { return kind == 1; }

        @Override protected void update() {
            if (kind == 1 && gone(entity(), age)) {
                finished = true;
            }
        }

        /**
         * The tail is six ticks for the mark and four for the others.
         */
        @Override protected int tail() { return kind == 1 ? 6 : 4; }

        @Override protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);

            if (kind == 0) {
                Entity foe = target();
                Vec3 from = pos.add(0, 1.0, 0);
                // The end point uses middle(foe, ...) with pos.add(dir) as its third argument.
                Vec3 to = middle(foe, d, pos.add(dir));
                float fade = 1 - t;
                // The beam colour runs from fully transparent at from to 0.65 at to, so it
                // brightens toward the target.
                d.add(Tex.BEAM).line(from, to, 0.22f * fade, Tex.FULL, false, Draw.argb(0f, TOXIN), Draw.argb(0.65f * fade, TOXIN));
                // The white core covers only the far half and the dark core the far 70 percent.
                d.add(Tex.BEAM_CORE).line(from.lerp(to, 0.5), to, 0.03f * fade, Tex.FULL, false, Draw.argb(0f, 0xFFFFFF), Draw.argb(0.8f * fade, 0xFFFFFF));
                d.dark(Tex.BEAM_CORE).line(from.lerp(to, 0.3), to, 0.05f * fade, Tex.FULL, false, Draw.argb(0.4f * fade, TOXIN_DEEP), Draw.argb(0.9f * fade, TOXIN_DEEP));
                // The impact flare lasts four ticks.
                float hit = 1 - Draw.ramp(time, 0, 4);
                Paint.flare(d, to, 1.15f * hit, 0.4f, TOXIN, hit * EpicC.near(d, to, 1, 2.5f));
                EpicC.peak(d, to, time, 0.4f, TOXIN, EpicC.near(d, to, 1, 2.5f));
                return;
            }

            // The mark and the burst both need the entity and draw nothing without it.
            Entity e = entity();
            if (e == null) {
                return;
            }
            // The chest sits 0.1 of the height above middle(...).
            Vec3 chest = middle(e, d, pos).add(0, e.getBbHeight() * 0.1, 0);
            float on = EpicC.near(d, chest, 1, 2.5f);
            if (kind == 1) {
                float a = Draw.window(time, 0, 3, life - 10, life) * ending(d) * on;
                float pulse = 0.92f + 0.08f * Mth.sin(time * 0.3f);
                Vec3 torso = middle(e, d, pos).add(0, e.getBbHeight() * 0.22, 0);
                // Placed on the camera-facing side of the body.
                Vec3 tc = EpicC.toCam(d, torso);
                // The mark sits on the camera-facing side, half the width plus 0.065 out from the
                // torso.
                Vec3 at = torso.add(tc.scale(e.getBbWidth() * 0.5 + 0.065));
                // Grows past 14 blocks so it stays readable at range.
                float grow = Math.max(1, (float) d.cam.distanceTo(at) / 14f);
                // For example, at 28 blocks grow is 2, so the ring radius is about 0.7 at a pulse
                // of 1.
                float r = 0.35f * pulse * grow;
                float ma = Draw.window(time, 0, 3, life - 10, life) * ending(d) * EpicC.near(d, at, 0.8f, 2);
                // Layers are stepped 0.01 back, 0 and 0.005 forward along tc so each has its own
                // plane.
                d.alpha(Tex.GLOW).disc(at.subtract(tc.scale(0.01)), tc, r * 1.25f, 0, Tex.FULL, Draw.argb(0.85f * ma, 0x301126));
                d.add(Tex.RING_SHARP).disc(at, tc, r, time * 0.05f, Tex.FULL, Draw.argb(0.95f * ma, 0xF06BAA));
                d.add(Tex.RING_SOFT).disc(at.add(tc.scale(0.005)), tc, r * 0.55f, -time * 0.07f, Tex.FULL, Draw.argb(0.7f * ma, 0xF06BAA));
                d.add(Tex.GLOW_CORE).sprite(at.add(tc.scale(0.01)), 0.09f * grow, 0, Draw.argb(0.9f * ma * (0.6f + 0.4f * Mth.sin(time * 0.3f)), 0xFFD0E8));
                return;
            }
            float burst = 1 - Draw.ramp(time, 0, 8);
            Paint.flash(d, chest, 1.3f, TOXIN, burst * on);
            EpicC.peak(d, chest, time, 0.7f, TOXIN, on);
            // Spikes shooting out of the chest.
            for (int k = 0; k < 8; k++) {
                Vec3 dv = Draw.dir(seed, k);
                // The length grows from 0.55 to 1.85 over three ticks, times a seeded 0.7 to 1.0.
                Vec3 tip = chest.add(dv.scale((0.55 + 1.3 * Draw.easeOut(Draw.ramp(time, 0, 3))) * (0.7 + 0.3 * rand(k, 1))));
                // sd is used only as a test: a spike lying along the view line gives a near-zero
                // cross product and is skipped.
                Vec3 sd = dv.cross(EpicC.toCam(d, tip));
                if (sd.lengthSqr() < 1.0e-6) {
                    continue;
                }
                int col = Draw.argb(0.9f * burst * on, TOXIN);
                d.add(Tex.BEAM).line(chest, tip, 0.085f * burst, Tex.FULL, false, col, Draw.argb(0f, TOXIN));
                d.add(Tex.BEAM_CORE).line(chest, chest.lerp(tip, 0.6), 0.025f * burst, Tex.FULL, false, Draw.argb(0.9f * burst * on, 0xFFFFFF), Draw.argb(0f, 0xFFFFFF));
            }
            Paint.burst(time, 12, life, 1, seed + 2, (i, f, a) -> {
                // Droplets fly out to 1.4 and drop 0.4 times f squared.
                Vec3 p = chest.add(Draw.dir(seed + 2, i).scale(0.2 + 1.2 * f)).add(0, -0.4 * f * f, 0);
                d.alpha(Tex.DROPLET).sprite(p, 0.07f, 0, Draw.argb((1 - f) * on, TOXIN));
            });
        }
    }
}
