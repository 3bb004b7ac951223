/*
 * Builds the client-side visuals for undead and ghost cues. create picks an Effect subclass for
 * each Vfx kind and returns null for any kind it does not list. Each subclass copies what it needs
 * from the cue in its constructor. On every render call it recomputes positions from the elapsed
 * time t and rand indices. The only state kept across frames is Debris, built lazily once a level
 * is present and the right time has passed, then replayed with a local time offset. The static
 * helpers supply a flat facing, its perpendicular and a distance-based alpha factor that all the
 * effects share.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client effects for undead rising, burning, crumbling and fear, and for the knight's attacks.
 */
public final class UndeadFx {

    /**
     * Packed RGB colours with no alpha byte; alpha is supplied separately at each draw, for
     * example through Draw.argb(alpha, colour).
     */
    private static final int GRAVE = 0x9FD6A0;
    private static final int DUST = 0x6B5C48;
    private static final int SMOKE = 0x8C8A84;
    private static final int EMBER = 0xFFB060;
    private static final int COLD = 0x7FE3F0;
    private static final int COLD_CORE = 0xE6FCFF;
    private static final int WISP = 0x9FD8FF;
    private static final int WISP_DEEP = 0x3A6FC8;
    private static final int SOUL = 0xD8F4F0;
    private static final int GRIT = 0x6A7060;
    private static final int MIST = 0x8FA6AA;
    private static final int FLAME = 0xFF7A28;
    private static final int FLAME_CORE = 0xFFD890;

    private UndeadFx() {}

    /**
     * Ghost fear splits on the cue parameter: 0.5 or above picks the short Chill burst and
     * anything lower the full Fear ring, so 0.5 gives Chill and 0.49 gives Fear. Unlisted kinds
     * return null, so callers must handle a missing effect.
     */
    @Nullable
    public static Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        return switch (kind) {
            case UNDEAD_RISE -> new Rise(cue);
            case UNDEAD_SEAR -> new Sear(cue);
            case UNDEAD_CRUMBLE -> new Crumble(cue);
            case GHOST_FEAR -> cue.param() >= 0.5f ? new Chill(cue) : new Fear(cue);
            case KNIGHT_SLASH -> new Knight(cue);
            default -> null;
        };
    }

    /**
     * A vector with a squared horizontal length under 1e-6, such as (0, 5, 0), falls back to +Z,
     * so normalize is never called on a zero vector.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0.0, v.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : f.normalize();
    }

    /**
     * Without an entity the effects face +Z; otherwise only the yaw is used, with pitch 0, so
     * looking up or down never tilts a swing.
     */
    private static Vec3 facing(@Nullable Entity entity) {
        return entity == null ? new Vec3(0.0, 0.0, 1.0)
                : flat(Vec3.directionFromRotation(0.0f, entity.getYRot()));
    }

    /**
     * Turns a flat vector a quarter turn about the vertical axis: (0, 0, 1) becomes (-1, 0, 0).
     * slash reverses the result to get the opposite side.
     */
    private static Vec3 right(Vec3 facing) {
        return new Vec3(-facing.z, 0.0, facing.x);
    }

    /**
     * Feeds the distance between the Draw context and a world point into Draw.ramp, using bright
     * and full as its range. Callers multiply a sprite's alpha by the result, with 0.8/2.0 for
     * smoke and 0.6/1.6 for glowing sprites.
     */
    private static float near(Draw d, Vec3 world, float bright, float full) {
        return Draw.ramp((float) d.dist(world), bright, full);
    }

    // ------------------------------------------------------------------ rise

    /** Cracked ground, thrown clods and rising dust. */
    static final class Rise extends Effect {
        /**
         * Cue position captured at construction; Rise never follows an entity.
         */
        private final Vec3 at;
        @Nullable
        private Debris clods;
        @Nullable
        private Debris late;

        Rise(Vfx.CueS2C cue) {
            super(cue);
            at = pos;
        }

        @Override
        protected int tail() {
            return 24;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // The radius is at least 0.6, so a cue with a small or zero size still shows a visible
            // crack.
            float r = Math.max(0.6f, size);
            float spin = rand(0, 1) * Mth.TWO_PI;
            // Crack scale factor of 0.4 plus 0.6 times the eased progress over t from 0 to 10. The
            // crack widens from 0.4 r toward r as that eased term goes from 0 to 1.
            float split = 0.4f + 0.6f * Draw.easeOut(Draw.ramp(t, 0.0f, 10.0f));
            // Two layers share position, radius and spin: a dark crack that lasts until life + 20
            // and a glowing copy lifted by 0.01. The copy ends at life + 4, and its alpha pulses
            // between 0.275 and 0.55 through 0.55 × (0.75 ± 0.25).
            EpicB.scar(d, Tex.CRACK, false, at, r * split, spin, t, 0.0f, 3.0f, life + 20.0f, 0x2A2218, 0.9f);
            EpicB.scar(d, Tex.CRACK_GLOW, true, at.add(0, 0.01, 0), r * split * 0.9f, spin, t,
                    0.0f, 3.0f, life + 4.0f, GRAVE, 0.55f * (0.75f + 0.25f * Mth.sin(t * 0.5f)));

            // The null check makes the build happen once. If the level is still null, the build is
            // retried on later frames, and the draw time below still counts from t = 2.
            if (clods == null && t >= 2.0f && level != null) {
                clods = new Debris(level, at, seed + 3, 10, 0.07f, 0.30f, 0.13f);
            }
            if (late == null && t >= life * 0.55f && level != null) {
                late = new Debris(level, at, seed + 4, 8, 0.09f, 0.34f, 0.15f);
            }
            // Each wave is drawn with the time since its own start, so the late wave's local time
            // is 0 at 0.55 life, for example t = 22 when life is 40.
            if (clods != null) clods.draw(d, t - 2.0f, 1.0f);
            if (late != null) late.draw(d, t - life * 0.55f, 1.0f);

            // rand(idx, 5) fixes each puff's direction. As f goes from 0 to 1, the puff moves out
            // from 0.3 r to r, rises from 0.1 to 0.55 and grows from 0.35 to 0.85 in size.
            Paint.stream(t, 1.6f, 24.0f, life - 4.0f, (idx, f, age) -> {
                float ang = rand(idx, 5) * Mth.TWO_PI;
                float out = r * (0.3f + 0.7f * f);
                Vec3 p = at.add(Mth.cos(ang) * out, 0.1 + 0.45 * f, Mth.sin(ang) * out);
                float a = 0.4f * Draw.hump(f) * near(d, p, 0.8f, 2.0f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.5f * f, age * 0.03f + idx,
                        (int) (f * 15), DUST, a);
            });
        }
    }

    // ------------------------------------------------------------------ sear

    /** Burning undead; a param of 0.5 or more draws drifting wisps instead of fire. */
    static final class Sear extends Effect {
        /**
         * Set from the cue parameter with the same 0.5 threshold that create uses for ghost fear.
         */
        private final boolean ghost;

        Sear(Vfx.CueS2C cue) {
            super(cue);
            ghost = cue.param() >= 0.5f;
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Entity e = entity();
            // Feet of the tracked entity when there is one, otherwise the cue position passed as
            // the fallback.
            Vec3 base = feet(e, d, pos);
            float h = Math.max(0.8f, size);
            // Half of the entity's bounding-box width, or 0.3 without an entity, so particles hug
            // the body.
            float w = e == null ? 0.3f : e.getBbWidth() * 0.5f;
            // The ghost branch draws only rising wisps and returns before any fire, smoke or ember
            // code runs.
            if (ghost) {
                Paint.stream(t, 0.7f, 16.0f, life, (idx, f, age) -> {
                    float ang = rand(idx, 1) * Mth.TWO_PI;
                    Vec3 p = base.add(Mth.cos(ang) * w, h * (0.3f + 0.6f * rand(idx, 2)) + 0.9 * f,
                            Mth.sin(ang) * w);
                    Paint.sprite(d, Tex.WISP, true, p, 0.22f * (1.0f - 0.5f * f), 0.0f,
                            Paint.frame(Tex.WISP, age + idx * 2, 24.0f, true), WISP,
                            0.6f * Draw.hump(f) * near(d, p, 0.6f, 1.6f));
                }); return;
            }
            // Envelope over the points 0, 3, life - 4 and life + 2. It scales every flame and the
            // glow.
            float burn = Draw.window(t, 0.0f, 3.0f, life - 4.0f, life + 2.0f);
            // Flames follow the entity's interpolated position rather than base, and fall back to
            // base when there is no entity.
            Vec3 at = e == null ? base : e.getPosition(d.partialTick);
            // Five tongues placed by rand around the body at 0.9 of the half-width. Adding t ×
            // 0.02 to the angle slowly turns the whole ring.
            for (int i = 0; i < 5; i++) {
                float ang = rand(i, 11) * Mth.TWO_PI + t * 0.02f;
                float yk = h * (0.08f + 0.7f * rand(i, 12));
                Vec3 b = at.add(Mth.cos(ang) * w * 0.9, yk, Mth.sin(ang) * w * 0.9);
                // Height runs from 0.35 to 0.6 by rand and flickers by up to 15%, with phase i so
                // the tongues do not pulse together.
                float fh = (0.35f + 0.25f * rand(i, 13)) * (0.85f + 0.15f * Mth.sin(t * 0.6f + i));
                // The outer and inner flame share one frame so the core stays matched to its
                // tongue. The i × 3 offset keeps the tongues out of step.
                int fr = Paint.frame(Tex.FIRE, t + i * 3, 24.0f, true);
                Paint.flame(d, Tex.FIRE, true, b, 0.14f, fh, fr, FLAME,
                        0.85f * burn * near(d, b, 0.6f, 1.6f));
                Paint.flame(d, Tex.FIRE, true, b, 0.07f, fh * 0.6f, fr, FLAME_CORE,
                        0.6f * burn * near(d, b, 0.6f, 1.6f));
            }
            d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.6f, 0.0f,
                    Draw.argb(0.12f * burn, FLAME));

            // Smoke starts higher on the body than the wisps, at 0.55 to 0.95 of h, and pulls
            // inward by up to 40% as f grows.
            Paint.stream(t, 1.1f, 20.0f, life, (idx, f, age) -> {
                float ang = rand(idx, 1) * Mth.TWO_PI;
                Vec3 p = base.add(Mth.cos(ang) * w * (1.0f - 0.4f * f),
                        h * (0.55f + 0.4f * rand(idx, 2)) + 0.8 * f, Mth.sin(ang) * w * (1.0f - 0.4f * f));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.18f + 0.35f * f, age * 0.04f + idx,
                        (int) (f * 15), SMOKE, 0.45f * Draw.hump(f) * near(d, p, 0.8f, 2.0f));
            });

            // Embers shrink and fade in proportion to 1 - f and reach zero size and alpha at f =
            // 1.
            Paint.stream(t, 3.0f, 12.0f, life - 6.0f, (idx, f, age) -> {
                float ang = rand(idx, 3) * Mth.TWO_PI;
                Vec3 p = base.add(Mth.cos(ang) * w, h * (0.4f + 0.5f * rand(idx, 4)) + 0.4 * f,
                        Mth.sin(ang) * w);
                d.add(Tex.SPARK).sprite(p, 0.05f * (1.0f - f), 0.0f,
                        Draw.argb(0.9f * (1.0f - f), EMBER));
            });
        }
    }

    // --------------------------------------------------------------- crumble

    /** kind 2 dissolves into wisps; the other kinds shed dust, flecks and a rising soul. */
    static final class Crumble extends Effect {
        private final int kind;
        private final Vec3 at;

        Crumble(Vfx.CueS2C cue) {
            super(cue);
            // Rounded cue parameter: 1.6 gives 2 (wisps). Kinds 1 and 3 pick their own fleck
            // colours, and any other value uses the brown default.
            kind = Math.round(cue.param());
            at = pos;
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            float h = Math.max(0.8f, size);
            // A cue colour of 0 counts as unset here, so the dust falls back to DUST.
            int col = color == 0 ? DUST : color;

            // Kind 2 draws only a flash and a wisp burst, then returns, skipping the dust,
            // fragments and soul.
            if (kind == 2) {
                float flash = 1.0f - Draw.ramp(t, 0.0f, 8.0f);
                Paint.flash(d, at.add(0, h * 0.5, 0), 1.2f * h, WISP, 0.45f * flash);
                Paint.burst(t, 14, 22.0f, 6.0f, seed, (idx, f, age) -> {
                    // Only the horizontal parts of the seeded direction spread each wisp, up to
                    // 0.5 out. Height comes from rand and climbs by 1.2 with f. Every third wisp
                    // uses the deeper blue.
                    Vec3 dv = Draw.dir(seed, idx);
                    Vec3 p = at.add(dv.x * 0.5 * f, h * (0.25f + 0.5f * rand(idx, 2)) + 1.2 * f,
                            dv.z * 0.5 * f);
                    Paint.sprite(d, Tex.WISP, true, p, 0.3f * (1.0f - f), 0.0f,
                            Paint.frame(Tex.WISP, age + idx * 3, 24.0f, true),
                            idx % 3 == 0 ? WISP_DEEP : WISP, 0.8f * (1.0f - f) * near(d, p, 0.6f, 1.6f));
                });
                return;
            }

            // Dust cloud.
            Paint.burst(t, kind == 3 ? 12 : 9, 26.0f, 5.0f, seed, (idx, f, age) -> {
                float ang = rand(idx, 1) * Mth.TWO_PI;
                // rand spreads the distance from 0.2 to 0.8, which is eased by f and scaled by 0.6
                // h. With h = 1, a puff with rand 1 and eased value 1 sits 0.48 out.
                float out = (0.2f + 0.6f * rand(idx, 2)) * Draw.easeOut(f) * h * 0.6f;
                // Puffs start at 0.35 h + 0.1 and sink to 0.1 as f reaches 1, so the cloud
                // settles.
                Vec3 p = at.add(Mth.cos(ang) * out, h * 0.35f * (1.0f - f) + 0.1, Mth.sin(ang) * out);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.55f * f, age * 0.02f + idx,
                        (int) (f * 15), col, 0.55f * Draw.hump(f) * near(d, p, 0.8f, 2.0f));
            });
            // Fragments: fleck colour depends on the kind.
            int fleck = kind == 1 ? 0xE6DFCB : (kind == 3 ? 0x8A8F96 : 0x4A3A2A);
            // Seed offset by 7 so the fragment directions differ from the dust burst's.
            Paint.burst(t, 16, 18.0f, 3.0f, seed + 7, (idx, f, age) -> {
                Vec3 dv = Draw.dir(seed + 7, idx);
                // The 0.25 sin(f π) hop is 0 at both ends of f, and the fall term is 0.45 h f².
                // With h = 1, a fleck ends 0.45 below its starting height.
                Vec3 p = at.add(dv.x * 0.6 * f, h * (0.3f + 0.4f * rand(idx, 4)) + 0.25 * Mth.sin(f * 3.1415927f) - 0.45 * h * f * f,
                        dv.z * 0.6 * f);
                d.alpha(Tex.SPARK).sprite(p, 0.05f + 0.03f * rand(idx, 5), age * 0.3f,
                        Draw.argb(1.0f - Draw.ramp(f, 0.7f, 1.0f), fleck));
            });

            // Soul rising out of the remains.
            float rise = Draw.ramp(t, 4.0f, 26.0f);
            // Drawn only while rise is strictly between 0 and 1, excluding both end values. The
            // soul climbs from 0.6 h to 0.6 h + 1.4 and sways at slightly different sin and cos
            // rates.
            if (rise > 0.0f && rise < 1.0f) {
                Vec3 p = at.add(0.15 * Mth.sin(t * 0.3f), h * 0.6 + 1.4 * rise, 0.15 * Mth.cos(t * 0.27f));
                // Kind 3 gives both the soul and its glow the cold tint.
                int soul = kind == 3 ? COLD : SOUL;
                Paint.sprite(d, Tex.SOUL, true, p, 0.42f, 0.0f, Paint.frame(Tex.SOUL, t, 24.0f, true),
                        soul, 0.75f * Draw.hump(rise) * near(d, p, 0.6f, 1.6f));
                d.add(Tex.GLOW).sprite(p, 0.5f, 0.0f, Draw.argb(0.25f * Draw.hump(rise), soul));
            }
        }
    }

    // ------------------------------------------------------------------ fear

    static final class Fear extends Effect {
        Fear(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Entity e = entity();
            // Flash centre at 0.55 of the entity's height above its interpolated position, or the
            // cue position without an entity.
            Vec3 mid = e == null ? pos : e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.55, 0);
            // Without an entity, the ground is taken one block below the cue position.
            Vec3 ground = e == null ? pos.add(0, -1.0, 0) : findGround(e, d);
            // The ring radius is at least 2; grow eases it outward over t from 0 to 16.
            float reach = Math.max(2.0f, size);
            float grow = Draw.easeOut(Draw.ramp(t, 0.0f, 16.0f));
            float fade = 1.0f - Draw.ramp(t, life - 10.0f, life + 6.0f);
            Paint.flash(d, mid, 2.4f, COLD_CORE, 0.7f * (1.0f - Draw.ramp(t, 0.0f, 6.0f)));

            GroundBurst.puffs(d, seed + 3, ground, t, 0.0f, 18.0f, 0.5f, reach, 12, MIST, 0.55f);

            int n = 14;
            for (int i = 0; i < n; i++) {
                float ang = rand(i, 1) * Mth.TWO_PI + t * 0.015f;
                // The square root of rand pushes flames toward the rim: rand 0.25 gives 0.3 + 0.7
                // × 0.5 = 0.65 of the grown reach.
                float rr = reach * grow * (0.3f + 0.7f * Mth.sqrt(rand(i, 2)));
                Vec3 b = ground.add(Mth.cos(ang) * rr, 0.0, Mth.sin(ang) * rr);
                float hgt = (0.8f + 0.5f * rand(i, 3)) * (0.8f + 0.2f * Mth.sin(t * 0.5f + i));
                // Flames come in one after another: flame i ramps in over t from 0.4 i to 0.4 i +
                // 4, so the last of the 14 ramps from 5.2 to 9.2.
                float a = fade * Draw.ramp(t, i * 0.4f, i * 0.4f + 4.0f);
                // Outer wisp-coloured tongue plus a narrower core at 60% height. The core's frame
                // is offset by 5 so the two do not flicker in step.
                Paint.flame(d, Tex.FIRE, true, b, 0.3f, hgt,
                        Paint.frame(Tex.FIRE, t + i * 2.0f, 24.0f, true), WISP, 0.95f * a);
                Paint.flame(d, Tex.FIRE, true, b, 0.15f, hgt * 0.6f,
                        Paint.frame(Tex.FIRE, t + i * 2.0f + 5.0f, 24.0f, true), COLD_CORE, 0.6f * a);
                d.add(Tex.GLOW).sprite(b.add(0, hgt * 0.4, 0), 0.6f, 0.0f,
                        Draw.argb(0.3f * a, WISP));
            }

            // Wisps start between 0.4 and 1 of the grown radius and rise by 1.1 over their span.
            Paint.stream(t, 1.2f, 20.0f, life - 8.0f, (idx, f, age) -> {
                float ang = rand(idx, 6) * Mth.TWO_PI;
                float rr = reach * grow * (0.4f + 0.6f * rand(idx, 7));
                Vec3 p = ground.add(Mth.cos(ang) * rr, 0.2 + 1.1 * f, Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.WISP, true, p, 0.2f, 0.0f, Paint.frame(Tex.WISP, age + idx, 24.0f, true),
                        WISP, 0.6f * Draw.hump(f) * fade * near(d, p, 0.6f, 1.6f));
            });
        }

        /** Looks up to six blocks down for a solid block under the entity. */
        private Vec3 findGround(Entity e, Draw d) {
            // Returns the entity position itself when no level is present or nothing is found
            // within the six steps.
            Vec3 p = e.getPosition(d.partialTick);
            if (level == null) return p;
            // Each step tests the block under a position one block lower, and any non-air state
            // counts. With p.y = 64.3, the first step tests y 63 and, if that block is not air,
            // returns y = 64, the top of that block.
            for (int drop = 0; drop < 6; drop++) {
                BlockPos b = BlockPos.containing(p.x, p.y - drop, p.z);
                if (!level.getBlockState(b.below()).isAir()) return new Vec3(p.x, b.getY(), p.z);
            }
            return p;
        }
    }

    // ----------------------------------------------------------------- chill

    static final class Chill extends Effect {
        Chill(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Entity e = entity();
            // Centre at 0.6 of the entity height, slightly above Fear's 0.55.
            Vec3 c = e == null ? pos : e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.6, 0);
            Paint.flash(d, c, 0.8f, COLD_CORE, 0.6f * (1.0f - Draw.ramp(t, 0.0f, 5.0f)));
            // Ten streaks point along their seeded direction, slide out from 0.25 to 0.85 as f
            // eases, and shrink to zero length at f = 1.
            Paint.burst(t, 10, 12.0f, 2.0f, seed, (idx, f, age) -> {
                Vec3 dv = Draw.dir(seed, idx);
                Vec3 p = c.add(dv.scale(0.25 + 0.6 * Draw.easeOut(f)));
                Paint.along(d, Tex.STREAK, true, p, dv, 0.12f * (1.0f - f), 0.03f, WISP, 0.8f * (1.0f - f));
            });
            // seed + 2 keeps the six wisps off the streak directions. They stay within 0.3
            // horizontally and rise by 0.5 while shrinking.
            Paint.burst(t, 6, 16.0f, 3.0f, seed + 2, (idx, f, age) -> {
                Vec3 dv = Draw.dir(seed + 2, idx);
                Vec3 p = c.add(dv.x * 0.3, 0.1 + 0.5 * f, dv.z * 0.3);
                Paint.sprite(d, Tex.WISP, true, p, 0.16f * (1.0f - f), 0.0f,
                        Paint.frame(Tex.WISP, age + idx, 24.0f, true), WISP, 0.6f * (1.0f - f));
            });
        }
    }

    // ----------------------------------------------------------------- knight

    /** kind: 0=slash, 1=cleave, 2=challenge, anything else=spark. */
    static final class Knight extends Effect {
        private final int kind;
        private final Vec3 start;
        @Nullable
        private Debris split;

        Knight(Vfx.CueS2C cue) {
            super(cue);
            // Rounded cue parameter: 0.4 gives 0 (slash) and 1.6 gives 2 (challenge). 2.5 rounds
            // to 3, which falls through to spark.
            kind = Math.round(cue.param());
            // Cue position captured at construction. It is the fallback when there is no entity
            // and the spark's origin.
            start = pos;
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            switch (kind) {
                case 0 -> slash(d);
                case 1 -> cleave(d);
                case 2 -> challenge(d);
                default -> spark(d);
            }
        }

        private void slash(Draw d) {
            float t = time(d);
            Entity e = entity();
            Vec3 f = facing(e);
            // Swing centre at 0.58 of entity height, or 1.1 above the fallback position.
            Vec3 c = feet(e, d, start).add(0, e == null ? 1.1 : e.getBbHeight() * 0.58, 0);
            float sw = Draw.easeOut(Draw.ramp(t, 8.0f, 11.0f));
            float fade = 1.0f - Draw.ramp(t, 11.0f, 18.0f);
            // Nothing is drawn before t = 8 or once fade has dropped to zero.
            if (t < 8.0f || fade <= 0.0f) return;
            Vec3 left = right(f).reverse();
            Vec3 up = new Vec3(0, 1, 0);
            // Left vector tilted up by 0.5 radians, about 29 degrees, so the slash runs on a
            // diagonal. Both parts are unit length and perpendicular, so e2 is a unit vector too.
            Vec3 e2 = left.scale(Mth.cos(0.5f)).add(up.scale(Mth.sin(0.5f)));
            float reach = Math.max(1.8f, size);
            // The arc's end sweeps from a0 = -1.2: it reaches 0 at sw = 0.5 and 1.2 at sw = 1,
            // covering 2.4 in all.
            float a0 = -1.2f, a1 = a0 + 2.4f * sw;
            // Three passes over the same sweep: a dark band through d.alpha, the cold band on top
            // of it, then a thin white edge between 0.88 and 0.99 of reach.
            d.alpha(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.45f, reach, 0.15f, a0, a1, 32,
                    0, 1, Draw.argb(0.45f * fade, 0x0E1A20), Draw.argb(0.45f * fade, 0x0E1A20));
            d.add(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.45f, reach, 0.15f, a0, a1, 32,
                    0, 1, Draw.argb(0.85f * fade, COLD), Draw.argb(0.85f * fade, COLD_CORE));
            d.add(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.88f, reach * 0.99f, 0.15f, a0, a1, 32,
                    0, 1, Draw.argb(0.7f * fade, 0xFFFFFF), Draw.argb(0.7f * fade, 0xFFFFFF));
        }

        private void cleave(Draw d) {
            float t = time(d);
            Entity e = entity();
            Vec3 f = facing(e);
            Vec3 base = feet(e, d, start);
            float reach = Math.max(2.0f, size);
            float h = e == null ? 1.9f : e.getBbHeight();
            // The downward blade runs over t from 13 to 17. a1 = 1.5 - 2.0 sw falls to -0.5 at sw
            // = 1, in the vertical plane of the facing.
            float sw = Draw.easeIn(Draw.ramp(t, 13.0f, 17.0f));
            float fade = 1.0f - Draw.ramp(t, 17.0f, 23.0f);

            if (t >= 13.0f && fade > 0.0f) {
                Vec3 c = base.add(0, h * 0.55, 0);
                Vec3 up = new Vec3(0, 1, 0);
                float a0 = 1.5f, a1 = a0 - 2.0f * sw;
                d.add(Tex.BLADE_ARC).arc(c, f, up, reach * 0.4f, reach * 0.95f, 0.15f, a0, a1,
                        32, 0, 1, Draw.argb(0.85f * fade, COLD), Draw.argb(0.85f * fade, COLD_CORE));
            }

            // Impact parts start at t = 17, and each one is timed from that moment.
            if (t < 17.0f) return;
            // Three quarters of reach ahead of the feet; with reach 2, that is 1.5 forward.
            Vec3 hit = base.add(f.scale(reach * 0.75));
            // Yaw of the facing, used to turn the cracks: (0, 0, 1) gives 0 and (1, 0, 0) gives
            // π/2.
            float spin = (float) Math.atan2(f.x, f.z);
            EpicB.scar(d, Tex.CRACK, false, hit, reach * 0.7f, spin, t, 17.0f, 2.0f, life + 24.0f,
                    0x201A14, 0.9f);
            EpicB.scar(d, Tex.CRACK_GLOW, true, hit.add(0, 0.01, 0), reach * 0.6f, spin, t, 17.0f,
                    2.0f, life + 8.0f, COLD, 0.6f);
            // Built on the first frame at or after t = 17 that has a level, then reused.
            if (split == null && level != null) {
                split = new Debris(level, hit, seed + 5, 16, 0.14f, 0.38f, 0.17f);
            }
            if (split != null) split.draw(d, t - 17.0f, 1.0f);
            GroundBurst.puffs(d, seed + 9, hit, t, 17.0f, 16.0f, reach * 0.2f, reach * 1.2f, 9, GRIT, 0.55f);
            GroundBurst.chips(d, seed + 13, hit, reach * 0.9f, t - 17.0f, 8, 1.0f);
            // Dust spreads out to half the reach and rises by 0.4 around the impact.
            Paint.stream(t - 17.0f, 0.8f, 20.0f, 8.0f, (idx, ff, age) -> {
                float ang = rand(idx, 8) * Mth.TWO_PI;
                Vec3 p = hit.add(Mth.cos(ang) * reach * 0.5 * ff, 0.1 + 0.4 * ff, Mth.sin(ang) * reach * 0.5 * ff);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.6f * ff, age * 0.03f + idx,
                        (int) (ff * 15), DUST, 0.45f * Draw.hump(ff) * near(d, p, 0.8f, 2.0f));
            });
        }

        private void challenge(Draw d) {
            float t = time(d);
            Entity e = entity();
            Vec3 base = feet(e, d, start);
            float h = e == null ? 1.9f : e.getBbHeight();
            // Eye point at 0.86 of entity height, nudged 0.15 forward along the facing.
            Vec3 eyes = base.add(facing(e).scale(0.15)).add(0, h * 0.86, 0);
            // Envelope over the points 6, 12, 18 and 30. It scales the flare's size and alpha and
            // the glow behind it.
            float glow = Draw.window(t, 6.0f, 12.0f, 18.0f, 30.0f);
            d.add(Tex.FLARE).sprite(eyes, 0.5f * glow, t * 0.05f, Draw.argb(0.8f * glow, COLD));
            d.add(Tex.GLOW).sprite(eyes, 0.9f * glow, 0.0f, Draw.argb(0.35f * glow, COLD));
            // Before t = 14 only the eyes show.
            if (t < 14.0f) return;
            // The soul ring spreads to 0.9 of reach as w eases over t from 14 to 30; reach is at
            // least 3.
            float w = Draw.easeOut(Draw.ramp(t, 14.0f, 30.0f));
            float reach = Math.max(3.0f, size);
            GroundBurst.puffs(d, seed + 4, base, t, 14.0f, 16.0f, 0.4f, reach, 10, GRIT, 0.5f);
            GroundBurst.puffs(d, seed + 5, base, t, 14.0f, 14.0f, 0.3f, reach * 0.8f, 6, 0x274850, 0.45f);
            Paint.stream(t - 14.0f, 0.6f, 18.0f, 10.0f, (idx, f, age) -> {
                float ang = rand(idx, 9) * Mth.TWO_PI;
                Vec3 p = base.add(Mth.cos(ang) * reach * w * 0.9, 0.1 + 0.9 * f, Mth.sin(ang) * reach * w * 0.9);
                Paint.sprite(d, Tex.SOUL, true, p, 0.28f, 0.0f,
                        Paint.frame(Tex.SOUL, age + idx, 24.0f, true), COLD, 0.55f * Draw.hump(f) * near(d, p, 0.6f, 1.6f));
            });
        }

        private void spark(Draw d) {
            float t = time(d);
            // Spark centres on the cue position and ignores any entity.
            Paint.flash(d, start, 0.6f, COLD_CORE, 0.7f * (1.0f - Draw.ramp(t, 0.0f, 4.0f)));
            Paint.burst(t, 12, 9.0f, 1.0f, seed, (idx, f, age) -> {
                Vec3 dv = Draw.dir(seed, idx);
                // Streaks fly out from 0.1 to 0.8 along their direction and drop by 0.3 at f = 1
                // through the f² term. Even indices use the warm tint.
                Vec3 p = start.add(dv.scale(0.1 + 0.7 * Draw.easeOut(f)))
                        .add(0, -0.3 * f * f, 0);
                Paint.along(d, Tex.STREAK, true, p, dv, 0.1f * (1.0f - f), 0.025f,
                        idx % 2 == 0 ? 0xFFE6B0 : COLD_CORE, 1.0f - f);
            });
        }
    }
}
