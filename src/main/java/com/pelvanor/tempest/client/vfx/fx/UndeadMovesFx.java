package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx.CueS2C;
import com.pelvanor.tempest.vfx.Vfx.Kind;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client effects for the undead moves.
 */
public final class UndeadMovesFx {

    // Earth, blood and metal.
    private static final int DUST = 0x7A6C58;
    private static final int GRIT = 0x4A3E30;
    private static final int SOIL = 0x2E241A;
    private static final int ROT = 0x3A2A1E;
    private static final int SPATTER = 0x5A1E16;
    private static final int IRON = 0xD8D4CC;
    private static final int SPARK = 0xFFE2A8;

    // Soul, smoke and ghost tones.
    private static final int WISP = 0x9FD8FF;
    private static final int WISP_DEEP = 0x3A6FC8;
    private static final int SOUL = 0x7FE3D8;
    private static final int SOUL_DARK = 0x0C2A2A;
    private static final int SOUL_HI = 0xE0FFF8;
    private static final int SMOKE = 0x8A8C94;
    private static final int HAZE = 0x1E2420;
    private static final int GHOST_FACE = 0xB8FFD0;

    private UndeadMovesFx() {}

    public static @Nullable Effect create(Kind kind, CueS2C c) {
        // Bolts are flyers; the other moves are picked by the cue's param.
        if (kind == Kind.UNDEAD_BOLT) return new Bolt(c);
        // Math.round sends the float param to the nearest case, so 1.6 and 2.4 both pick
        // ShieldSparks. Any value outside 0 to 13 yields null, and no effect is made.
        return switch (Math.round(c.param())) {
            case 0 -> new Wake(c);
            case 1 -> new Grip(c);
            case 2 -> new ShieldSparks(c);
            case 3 -> new Bash(c);
            case 4 -> new Fade(c, false);
            case 5 -> new Fade(c, true);
            case 6 -> new Grave(c, false);
            case 7 -> new Grave(c, true);
            case 8 -> new Legion(c);
            case 9 -> new Pool(c);
            case 10 -> new Gob(c);
            case 11 -> new Crash(c);
            case 12 -> new Howl(c);
            case 13 -> new Burst(c);
            default -> null;
        };
    }

    /**
     * Scales a particle by its distance from the view, through Draw.ramp between from and to.
     */
    private static float near(Draw d, Vec3 p, float from, float to) {
        return Draw.ramp((float) d.dist(p), from, to);
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A squared length under 1e-6 means a horizontal length under 0.001, as with a straight-up
        // or zero dir. In that case +Z is used, so callers always get a unit horizontal heading.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    // Wake — dust and grit kicked up along the walker's path.
    static final class Wake extends Effect {
        private final Vec3 way;

        // Where the entity stood each tick, so the dust stays where it was kicked up.
        private final Vec3[] trail;

        Wake(CueS2C c) {
            super(c);
            // There is one slot for each tick of life plus the start slot. Math.max keeps the
            // array at least two long when life is zero or negative, so trail[0] always exists.
            trail = new Vec3[Math.max(1, life) + 1];
            trail[0] = pos;
            way = flat(dir);
        }

        @Override
        protected int tail() {
            return 22;
        }

        @Override
        protected void update() {
            var e = entity();
            // The constructor fills slot 0. Ticks past the array are not recorded. A missing
            // entity repeats the previous point, so there are no null gaps up to the current age.
            if (age > 0 && age < trail.length) trail[age] = e == null ? trail[age - 1] : e.position();
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float w = Math.max(0.5F, size);
            Vec3 side = new Vec3(-way.z, 0, way.x);

            // Dust puffs to either side of the path.
            Paint.stream(time, 0.5F, 20F, life, (i, f, age) -> {
                // Index i is halved to pick a slot, so puffs 0 and 1 share slot 0. The clamp keeps
                // late indices on the last slot, and slots not yet recorded fall back to pos.
                int at = Mth.clamp((int) (i * 0.5F), 0, trail.length - 1);
                Vec3 base = trail[at] != null ? trail[at] : pos;
                Vec3 p = base.add(side.scale(signed(i, 1) * w * 0.5))
                        .add(way.scale(-0.3 - f * 0.6)).add(0, 0.12 + 0.5 * f, 0);
                float a = 0.5F * Draw.hump(f)
                        * near(d, p, 0.8F, 2.0F);
                Paint.sprite(d, Tex.SMOKE, false, p, (0.35F + 0.7F * f) * w,
                        rand(i, 2) * 6, (int) (f * 15), i % 3 == 0 ? GRIT : DUST, a);
            });

            // Grains of grit thrown back and falling.
            Paint.stream(time, 1, 10, life, (i, f, age) -> {
                int at = Mth.clamp(i, 0, trail.length - 1);
                Vec3 base = trail[at] != null ? trail[at] : pos;
                // The height 0.1 + 0.6f - 0.9f² peaks at 0.2 when f = 1/3 and ends at -0.2 when f
                // = 1. Grains arc up, then drop below where they started.
                Vec3 p = base.add(side.scale(signed(i, 3) * w * 0.4)).add(way.scale(-f * 1.1))
                        .add(0, 0.1 + 0.6 * f - 0.9 * f * f, 0);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.08F, rand(i, 4) * 6, i % 16, GRIT, (1F - f)
                        * near(d, p, 0.60F, 1.50F));
            });
        }

    }

    // Grip — blood and rot smoke where the entity bites toward its target.
    static final class Grip extends Effect {
        Grip(CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            var e = entity();
            var biter = target();
            float h = Math.max(0.8F, size);
            Vec3 at = feet(e, d, pos).add(0, h * 0.72, 0);
            // With no target the spray points along +Z. The direction is kept horizontal so a
            // height difference to the target does not tilt it.
            Vec3 toward = biter == null ? new Vec3(0, 0, 1) : flat(biter.position().subtract(at));
            // Starts the spray at the edge of the body, half the bounding width out, or 0.3 out
            // when there is no entity.
            Vec3 p0 = at.add(toward.scale(e == null ? 0.3 : e.getBbWidth() * 0.5));

            // Blood spray toward the target.
            Paint.burst(time, 14, 14F, 3F, seed, (i, f, age) -> {
                Vec3 out = Draw.dir(seed, i).scale(0.6).add(toward.scale(0.8));
                Vec3 p = p0.add(out.scale(0.7 * Draw.easeOut(f))).add(0, -0.7 * f * f, 0);
                float a = (1F - f) * near(d, p, 0.6F, 1.5F);
                Paint.sprite(d, Tex.BLOOD_DROP, false, p, 0.07F + 0.04F * rand(i, 2),
                        rand(i, 3) * 6, 0, i % 3 == 0 ? ROT : SPATTER, 0.9F * a);
            });

            // A small puff of rot smoke at the bite.
            Paint.burst(time, 5, 16F, 2F, seed + 7, (i, f, age) -> {
                Vec3 p = p0.add(Draw.dir(seed + 7, i).scale(0.25 + 0.3 * f)).add(0, 0.2 * f, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.25F + 0.35F * f, rand(i, 4) * 6,
                        (int) (f * 15), ROT, 0.45F * Draw.hump(f) * near(d, p, 0.8F, 2.0F));
            });
        }

    }

    // Shield sparks — a flash and sparks thrown out along the cue direction.
    static final class ShieldSparks extends Effect {
        ShieldSparks(CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 out = flat(dir);
            float fl = 1F - Draw.ramp(time, 0, 4);
            Paint.flash(d, pos, 0.7F, IRON, 0.55F * fl * near(d, pos, 0.8F, 2.0F));
            d.dark(Tex.GLOW).sprite(pos, 0.5F, 0, Draw.argb(0.35F * fl, 0x101010));
            Paint.burst(time, 12, 8F, 1F, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i).scale(0.7).add(out.scale(0.9));
                Vec3 p = pos.add(dv.scale(0.9 * f)).add(0, -0.4 * f * f, 0);
                Paint.along(d, Tex.STREAK, true, p, dv, 0.08F * (1F - f), 0.015F, SPARK, 1F - f);
            });
        }
    }

    // Bash — a short shake, an impact flash, swing streaks and dust.
    static final class Bash extends Effect {
        Bash(CueS2C c) {
            super(c);
            // The shake is added once, in the constructor, not on every frame. Crash and Howl do
            // the same.
            Shake.add(pos, 0.25F, 5);
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 way = flat(dir);
            float s = Math.max(0.6F, size);
            // A color of 0 means none was sent, and IRON is used, so pure black cannot be picked.
            // Gob, Pool, Burst and Bolt keep the same rule with their own defaults.
            int col = color == 0 ? IRON : color;

            // The impact flash, gone within a few ticks.
            Paint.flash(d, pos, 0.8F * s, col, 0.45F * (1F - Draw.ramp(time, 0, 4))
                    * near(d, pos, 0.8F, 2.0F));

            // Swing streaks pushed out along the bash direction.
            Paint.burst(time, 10, 8F, 1.5F, seed, (i, f, age) -> {
                Vec3 off = new Vec3(signed(i, 1) * 0.4, signed(i, 2) * 0.4, signed(i, 3) * 0.4)
                        .scale(s);
                Vec3 p = pos.add(off).add(way.scale(0.2 + 1.2 * Draw.easeOut(f) * s));
                Paint.along(d, Tex.WIND, true, p, way, 0.35F * s * (1F - 0.5F * f),
                        0.05F * s, col, 0.6F * (1F - f) * near(d, p, 0.6F, 1.5F));
            });

            // Low dust kicked up at the impact.
            Paint.burst(time, 6, 16F, 2F, seed + 3, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed + 3, i).scale(0.3 * s)).add(way.scale(0.6 * f))
                        .add(0, -0.3 + 0.3 * f, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, (0.3F + 0.5F * f) * s, rand(i, 4) * 6,
                        (int) (f * 15), DUST, 0.4F * Draw.hump(f) * near(d, p, 0.8F, 2.0F));
            });
        }
    }

    // Fade — appear (wisps drawn in to a bright core) or vanish (a flickering glow and rising smoke).
    static final class Fade extends Effect {
        private final boolean in;
        private final Vec3 at;

        Fade(CueS2C c, boolean in) {
            super(c);
            this.in = in;
            at = pos;
        }

        @Override
        protected int tail() {
            return in ? 8 : 24;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            var e = entity();
            float h = Math.max(0.8F, size);
            // Appearing stays at the fixed cue point. Vanishing follows the entity's feet and
            // falls back to the cue point without an entity.
            Vec3 c = in ? at.add(0, h * 0.55, 0) : feet(e, d, at).add(0, h * 0.55, 0);

            if (in) {
                float k = Draw.easeOut(Draw.ramp(time, 0, life));
                // A growing flash that fades out after the cue's life.
                float gleam = 1F - Draw.ramp(time, life * 0.6F, life + 6);
                Paint.flash(d, c, 0.3F + 1.1F * k, WISP, 0.6F * gleam * near(d, c, 0.8F, 2.0F));
                d.add(Tex.GLOW_CORE).sprite(c, 0.15F + 0.25F * k, 0, Draw.argb(0.9F * (1F
                        - Draw.ramp(time, life, life + 6)), 0xFFFFFF));
                // Wisps pulled in toward the centre.
                Paint.burst(time, 10, 12F, 3F, seed, (i, f, age) -> {
                    Vec3 p = c.add(Draw.dir(seed, i).scale(h * 0.7 * (1F - Draw.easeOut(f))));
                    Paint.sprite(d, Tex.WISP, true, p, 0.2F + 0.15F * f, 0,
                            Paint.frame(Tex.WISP, age + i * 2, 24F, true), i % 3 == 0 ? WISP_DEEP :
                                            WISP,
                            0.7F * Draw.hump(f) * near(d, p, 0.6F, 1.6F));
                });
                return;
            }

            // Vanish: a flickering glow that dies out, with smoke rising.
            float flick = 1F - Draw.ramp(time, 2F, life);
            Paint.flash(d, c, 0.9F * h * (0.6F + 0.4F * Mth.sin(time * 2.1F)), WISP,
                    0.45F * flick * near(d, c, 0.8F, 2.0F));
            Paint.stream(time, 0.6F, 22F, life + 6, (i, f, age) -> {
                float sway = Mth.sin(f * 6 + i) * 0.12F;
                Vec3 p = c.add(sway, -h * 0.2 + h * 1.1 * f, Mth.cos(f * 5 + i) * 0.1F);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.12F + 0.4F * f, rand(i, 2) * 6, (int) (f * 15), SMOKE,
                        0.35F * Draw.hump(f) * near(d, p, 0.8F, 2.0F));
            });
        }
    }

    // Grave — the ground cracks open with soil debris, grasping hands and dust; when rising,
    // souls drift up from it.
    static final class Grave extends Effect {
        private final boolean rise;
        private final Vec3 at;
        private @Nullable Debris soil;

        Grave(CueS2C c, boolean rise) {
            super(c);
            this.rise = rise;
            at = pos;
        }

        @Override
        protected int tail() {
            return 30;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = Math.max(1F, size);
            // rand(0, 1) gives the same angle on every frame, so the crack, stain and hands keep
            // one orientation for the whole effect.
            float spin = rand(0, 1) * 6.2831855F;
            // A rising grave is fully open at once and closes to half between half its life and
            // life + 20. A sinking one opens over its first 10 ticks.
            float open = rise ? 1F - 0.5F * Draw.ramp(time, life * 0.5F, life + 20F)
                    : Draw.easeOut(Draw.ramp(time, 0, 10F));

            // The crack in the ground.
            EpicB.scar(d, Tex.CRACK, false, at, r * (0.5F + 0.5F * open), spin, time, 0, 3F,
                    life + 24F, SOIL, 0.9F);
            // A dark stain under the opening.
            d.alpha(Tex.SCORCH).ground(at.add(0, 0.02D, 0), r * 0.8F * open, spin,
                    Draw.argb(0.7F * (1F - Draw.ramp(time, life, life + 28F)), SOIL));

            // Soil thrown out of the ground; a sinking grave starts it a few ticks later.
            if (soil == null && level != null && time >= (rise ? 0 : 3F))
                soil = new Debris(level, at, seed + 5, rise ? 14 : 8, rise ? 0.12F : 0.06F,
                        rise ? 0.4F : 0.15F, 0.14F);
            // Subtracting the same 3-tick delay starts the debris clock at 0 on the frame it was
            // created.
            if (soil != null) soil.draw(d, time - (rise ? 0 : 3F), 1);

            // Four grasping hands around the rim, each rising and sinking in turn.
            for (int k = 0; k < 4; k++) {
                // The hands sit a quarter turn apart, each with up to 0.6 rad of fixed jitter.
                float ang = spin + k * 1.5707964F + rand(k, 9) * 0.6F;
                // Each hand's window starts 2 ticks after the one before, at 2, 4, 6 and 8. All of
                // them end at life + 4.
                float up = Draw.hump(Draw.ramp(time, 2F + k * 2F, life + 4F));
                // Skips hands that are fully sunk, so no near-invisible sprite is drawn.
                if (up <= 0.01F)
                    continue;
                Vec3 p = at.add(Mth.cos(ang) * r * 0.8D, -0.2D + 0.55D * up, Mth.sin(ang) * r * 0.8D);
                Paint.sprite(d, Tex.DEAD_GRASP, false, p, 0.45F * up, ang,
                        0, 0xB8B0A0, 0.9F * up * near(d, p, 0.8F, 2.0F));
            }

            // Dust drifting out of the opening.
            Paint.stream(time, 1.2F, 22F, life, (i, f, age) -> {
                float ang = rand(i, 5) * 6.2831855F;
                Vec3 p = at.add(Mth.cos(ang) * r * (0.4 + 0.6 * f), 0.1 + 0.5 * f,
                        Mth.sin(ang) * r * (0.4 + 0.6 * f));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4F + 0.6F * f, age * 0.03F + i,
                        (int) (f * 15), DUST, 0.45F * Draw.hump(f) * near(d, p, 0.8F, 2.0F));
            });

            // Rising: souls drift up out of the grave.
            if (rise) {
                Paint.stream(time, 1.5F, 20F, life, (i, f, age) -> {
                    float ang = rand(i, 6) * 6.2831855F;
                    Vec3 p = at.add(Mth.cos(ang) * r * 0.5, 0.3 + 1.8 * f, Mth.sin(ang) * r * 0.5);
                    Paint.sprite(d, Tex.SOUL, true, p, 0.3F, 0, (int) (f * 15), SOUL,
                            0.6F * Draw.hump(f) * near(d, p, 0.8F, 2.0F));
                });
            }
        }
    }

    // Legion — soul flames wrapped around the entity while it lives.
    static final class Legion extends Effect {
        Legion(CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            var e = entity();
            // The age > 4 grace gives the entity the first ticks to be found. After that, a
            // missing or dead entity ends the effect.
            if (age > 4 && (e == null || !e.isAlive())) finished = true;
        }

        @Override
        protected void render(Draw d) {
            var e = entity();
            if (e == null) return;
            float time = time(d);
            // Fades in over 12 ticks and out over the last 20 ticks of life. Below 0.01 nothing is
            // drawn.
            float on = Draw.ramp(time, 0, 12F) * (1F - Draw.ramp(time, life - 20F, life));
            // Nothing when faded out or when the view is inside the entity.
            if (on <= 0.01F || viewedFromInside(d, e)) return;
            Vec3 at = e.getPosition(d.partialTick);
            float h = e.getBbHeight();
            float w = e.getBbWidth() * 0.5F;

            // Four flames circling the body, each a dark outer flame with a bright one inside.
            for (int k = 0; k < 4; k++) {
                // Each flame has a fixed random angle and height, and all of them turn together by
                // 0.03 rad per tick.
                float ang = rand(k, 11) * 6.2831855F + time * 0.03F;
                Vec3 b = at.add(Mth.cos(ang) * w, h * (0.1F + 0.6F * rand(k, 12)), Mth.sin(ang) * w);
                float fh = (0.35F + 0.20F * rand(k, 13)) * (0.85F + 0.15F * Mth.sin(time * 0.5F + k));
                int fr = Paint.frame(Tex.FIRE, time + k * 3F, 20F, true);
                Paint.flame(d, Tex.FIRE, false, b, 0.13F, fh, fr, 0x0C2A2A, 0.50F * on
                        * near(d, b, 0.60F, 1.60F));
                Paint.flame(d, Tex.FIRE, true, b, 0.11F, fh, fr, 0x7FE3D8, 0.8F * on
                        * near(d, b, 0.60F, 1.60F));
            }
            d.add(Tex.GLOW).sprite(at.add(0, h * 0.85F, 0), 0.5F, 0, Draw.argb(0.30F * on,
                    0x7FE3D8));
        }

    }

    // Gob — a lobbed blob of ooze with a trail of drops behind it.
    static final class Gob extends Effect {
        Gob(CueS2C c) {
            super(c);
        }

        // The blob's position t ticks along its arc.
        private Vec3 at(float t) {
            // Moves in a straight line along dir each tick, with a drop of 0.025·t². At t = 10 the
            // blob is 2.5 blocks below that line.
            return pos.add(dir.scale(t)).add(0, -0.025 * t * t, 0);
        }

        @Override
        protected int tail() {
            return 2;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float flight = Math.max(1F, size);
            // size is the flight time in ticks, at least 1. Nothing is drawn once that time has
            // passed.
            if (time > flight) return;
            int col = color == 0 ? 0x8C9A48 : color;
            Vec3 p = at(time);
            float on = near(d, p, 1.2F, 3F);
            // The blob: a dark body with a tinted layer over it, wobbling as it flies.
            float wob = 1 + 0.12F * Mth.sin(time * 1.3F);
            d.alpha(Tex.SMOKE).sprite(p, 0.9F * wob, time * 0.05F, Draw.argb(0.85F * on, HAZE));
            Paint.sprite(d, Tex.SMOKE, true, p, 0.7F * wob, -time * 0.04F, (int) time % 16,
                    col, 0.6F * on);
            d.add(Tex.GLOW).sprite(p, 1.2F, 0, Draw.argb(0.25F * on, col));

            // The trail: earlier points on the arc, sagging and fading with age.
            for (int k = 1; k <= 6; k++) {
                // Trail points are 0.8 ticks apart. Stopping at the first one before launch keeps
                // the trail from reaching behind the start point.
                float tt = time - k * 0.8F;
                if (tt < 0) break;
                Vec3 q = at(tt).add(0, -0.15 * k, 0);
                Paint.sprite(d, Tex.SMOKE, false, q, 0.4F + 0.06F * k, k, (int) (tt + k) % 16,
                        HAZE, 0.4F * (1 - k / 7F) * on);
                d.alpha(Tex.DROPLET).sprite(q, 0.08F, 0, Draw.argb((1 - k / 7F) * on, col));
            }
        }
    }

    // Pool — a splash that spreads into a dark pool, with bubbles and fumes until it fades.
    static final class Pool extends Effect {
        private final Vec3 at;

        Pool(CueS2C c) {
            super(c);
            at = pos;
        }

        @Override
        protected int tail() {
            return 30;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = Math.max(1F, size);
            int col = color == 0 ? 0x8C9A48 : color;
            // Fades in over 4 ticks and fades out across the tail() ticks after life, so the pool
            // is gone when that span ends.
            float on = Draw.ramp(time, 0, 4F) * (1F - Draw.ramp(time, life, life + tail()));
            float spin = rand(0, 1) * 6.2831855F;

            // The splash as it lands.
            Paint.burst(time, 14, 12F, 1F, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                Vec3 p = at.add(dv.x * r * 0.8 * f, Math.abs(dv.y) * 1.2 * f - 1.6 * f * f, dv.z * r * 0.8 * f);
                Paint.sprite(d, Tex.SMOKE, true, p, 0.3F + 0.3F * f, rand(i, 2) * 6, (int) (f * 15), col,
                        0.6F * (1F - f) * near(d, p, 0.8F, 2F));
            });

            // The pool itself and its glow.
            d.alpha(Tex.SCORCH).ground(at.add(0, 0.03, 0), r * Draw.easeOut(Draw.ramp(time, 0, 6F)), spin,
                    Draw.argb(0.85F * on, HAZE));
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), r * 0.9F, spin,
                    Draw.argb(0.22F * on * (0.8F + 0.2F * Mth.sin(time * 0.3F)), col));

            // Bubbles swelling on the surface.
            Paint.stream(time, 1.5F, 14F, life, (i, f, age) -> {
                float ang = rand(i, 3) * 6.2831855F;
                // The square root pushes bubbles outward from the centre. With a uniform rand,
                // this gives an even spread over the disc rather than a crowd in the middle.
                float rr = r * 0.8F * Mth.sqrt(rand(i, 4));
                Vec3 p = at.add(Mth.cos(ang) * rr, 0.06 + 0.12 * f, Mth.sin(ang) * rr);
                // Bubbles keep full alpha up to 85% of their life, then fade out over the rest.
                float a = on * (f < 0.85F ? 1F : 1F - Draw.ramp(f, 0.85F, 1F)) * near(d, p, 0.6F, 1.5F);
                d.alpha(Tex.DROPLET).sprite(p, 0.06F + 0.08F * f, 0, Draw.argb(0.8F * a, col));
            });

            // Fumes rising off the pool: a dark layer and a tinted one.
            Paint.stream(time, 1.2F, 30F, life, (i, f, age) -> {
                float ang = rand(i, 5) * 6.2831855F;
                float rr = r * (0.3F + 0.7F * rand(i, 6));
                Vec3 p = at.add(Mth.cos(ang) * rr, 0.2 + 0.7 * f, Mth.sin(ang) * rr);
                float a = on * Draw.hump(f) * near(d, p, 0.8F, 2F);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.6F + 0.8F * f, age * 0.02F + i, (int) (f * 15), HAZE,
                        0.35F * a);
                Paint.sprite(d, Tex.SMOKE, true, p, 0.5F + 0.6F * f, -age * 0.02F + i, (int) (f * 15), col,
                        0.18F * a);
            });
        }

    }

    // Crash — a heavy impact: strong shake, a ground crack, debris, dust and rubble.
    static final class Crash extends Effect {
        private final Vec3 at;
        private @Nullable Debris chunks;

        Crash(CueS2C c) {
            super(c);
            at = pos;
            Shake.add(pos, 1F, 14);
        }

        @Override
        protected int tail() {
            return 30;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // The crash radius is at least 2. Dust size scales by r/4 + 0.5, so it is 1.0 at r = 2
            // and 2.0 at r = 6.
            float r = Math.max(2F, size);
            float spin = rand(0, 1) * 6.2831855F;

            // The crack spreading from the impact.
            EpicB.scar(d, Tex.CRACK, false, at, r * Draw.easeOut(Draw.ramp(time, 0, 4F)), spin, time, 0, 2F,
                    life + 26F, 0x1E1812, 0.95F);

            // Chunks of ground thrown up, created once the level is known.
            if (chunks == null && level != null)
                chunks = new Debris(level, at, seed + 9, 16, 0.22F, 0.5F, 0.30F);
            if (chunks != null) chunks.draw(d, time, 1);

            // Dust racing out from the impact.
            Paint.burst(time, 26, 26F, 3F, seed, (i, f, age) -> {
                float ang = rand(i, 1) * 6.2831855F;
                float out = r * (0.30F + 1.0F * Draw.easeOut(f));
                Vec3 p = at.add(Mth.cos(ang) * out, 0.3 + 0.9 * f, Mth.sin(ang) * out);
                Paint.sprite(d, Tex.SMOKE, false, p, (0.9F + 1.4F * f) * (r / 4 + 0.5F),
                        rand(i, 2) * 6, (int) (f * 15), i % 4 == 0 ? GRIT : DUST,
                        0.55F * Draw.hump(f) * near(d, p, 1, 3F));
            });

            // Rubble thrown up and falling back.
            Paint.burst(time, 12, 16F, 2F, seed + 4, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed + 4, i);
                // The height is 0.4 + 2.2|dy|f - 2.6f². When f = 1 it is 0.4 + 2.2|dy| - 2.6,
                // which is 0 at most, so rubble ends at or below the impact height.
                Vec3 p = at.add(dv.x * r * 0.7 * f, 0.4 + Math.abs(dv.y) * 2.2 * f - 2.6 * f
                        * f, dv.z * r * 0.7 * f);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12F, rand(i, 5) * 6, i % 16, 0xCFC4A4,
                        (1 - f) * near(d, p, 0.8F, 2F));
            });
        }
    }

    // Howl — a fan of wailing faces and dust sweeping out ahead of the mouth.
    static final class Howl extends Effect {
        private final Vec3 way;

        Howl(CueS2C c) {
            super(c);
            way = flat(dir);
            Shake.add(pos, 0.5F, 18);
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // The howl always reaches at least 6 blocks ahead, whatever the cue size.
            float reach = Math.max(6F, size);
            var e = entity();
            // The mouth follows the entity's interpolated movement since the cue.
            Vec3 mouth = e == null ? pos : pos.add(e.getPosition(d.partialTick)
                    .subtract(e.position()));
            Vec3 side = new Vec3(-way.z, 0, way.x);
            // With no entity, the ground is taken to be 6 blocks below the mouth.
            double groundY = e == null ? mouth.y - 6 : e.getPosition(d.partialTick).y;

            // Wailing faces racing out and spreading, dropping toward the ground as they go.
            Paint.stream(time, 1F, 26F, life, (i, f, age) -> {
                float spread = signed(i, 1);
                Vec3 q = mouth.add(way.scale(reach * Draw.easeOut(f))).add(side.scale(spread * reach
                        * 0.45 * f));
                // Faces sink from mouth height toward 1.8 above the ground, while a per-face
                // vertical offset grows with f.
                Vec3 p = new Vec3(q.x, Mth.lerp(Draw.easeOut(f), mouth.y, groundY + 1.8D) + signed(i, 2)
                        * 1.2 * f, q.z);
                float a = Draw.hump(f) * near(d, p, 1.2F, 3F);
                Paint.sprite(d, Tex.WAIL_FACE, false, p, 1 + 2.2F * f, spread * 0.3F, 0, HAZE,
                        0.5F * a);
                // A glowing layer over each face.
                Paint.sprite(d, Tex.WAIL_FACE_GLOW, true, p, 1 + 2.2F * f, spread * 0.3F, 0,
                        0xB8FFD0, 0.45F * a);
            });

            // Dark dust fanning out low over the ground.
            Paint.stream(time, 0.5F, 24F, life, (i, f, age) -> {
                float spread = signed(i, 3);
                Vec3 q = mouth.add(way.scale(reach * 0.9 * f)).add(side.scale(spread * reach *
                        0.5 * f));
                // The dust stays tied to the ground height, starting 0.6 above it and rising one
                // block over its life.
                Vec3 p = new Vec3(q.x, groundY + 0.6D + f, q.z);
                Paint.sprite(d, Tex.SMOKE, false, p, 1.6F + 2.2F * f, rand(i, 4) * 6, (int) (f
                        * 15), HAZE, 0.35F * Draw.hump(f) * near(d, p, 1, 3F));
            });

            // A glow at the mouth for the length of the cry.
            Paint.flash(d, mouth, 2.2F, 0xB8FFD0, 0.3F * Draw.window(time, 0, 3F, life - 8,
                    life) * near(d, mouth, 1, 3F));
        }
    }

    // Burst — a flash with wisps flying out and smoke rising.
    static final class Burst extends Effect {
        Burst(CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = Math.max(0.6F, size);
            int col = color == 0 ? WISP : color;
            // A short flash, with wisps flying out of it.
            Paint.flash(d, pos, r * 1.2F, col, 0.6F * (1 - Draw.ramp(time, 0, 5F)) * near(d, pos
                    , 0.8F, 2F));
            Paint.burst(time, 14, 14F, 2F, seed, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed, i).scale(r * Draw.easeOut(f))).add(0, 0.5 * f, 0);
                Paint.sprite(d, Tex.WISP, true, p, 0.30F * (1 - 0.4F * f) * r, 0, Paint.frame(
                                Tex.WISP, age + i * 2, 24F, true), i % 3 == 0 ? Draw.whiter(col,
                                0.5F) : col, 0.8F * (1 - f) * near(d, p, 0.6F, 1.6F));
            });
            Paint.burst(time, 6, 18F, 3F, seed + 2, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed + 2, i).scale(0.3 * r)).add(0, 0.8 * f, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, (0.3F + 0.5F * f) * r, rand(i, 3) * 6,
                        (int) (f * 15), SMOKE, 0.3F * Draw.hump(f) * near(d, p, 0.8F, 2F));
            });
        }
    }

    // ---------- The bolt (a flyer) ----------
    static final class Bolt extends Flyer {
        private final boolean soul;

        Bolt(CueS2C c) {
            super(c, 9);
            // A cue size of 0.5 or more makes a soul bolt. It gets a dark under-ribbon, a larger
            // head and a SOUL default tint.
            soul = c.size() >= 0.5F;
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            int col = color == 0 ? (soul ? SOUL : WISP) : color;

            // Soul bolts get a dark ribbon under the trail.
            if (soul) ribbon(d, Tex.STREAM, false, 8, 0.22F, SOUL_DARK, 0.55F * a);
            // The bright streak along the trail.
            ribbon(d, Tex.FLAME_STREAK, true, 9, soul ? 0.26F : 0.20F, col, 0.65F * a);

            // Once landed, only the trail ribbons are drawn, and the head and its glow are
            // skipped.
            if (landed) return;
            Vec3 h = head(d);
            float on = a * near(d, h, 0.8F, 2F);
            int fr = Paint.frame(Tex.WISP, age + d.partialTick, 24F, true);
            // Soul bolts get a dark halo under the head so the bright wisp stands out against it.
            if (soul) d.alpha(Tex.GLOW).sprite(h, 0.55F, 0, Draw.argb(0.6F * on, SOUL_DARK));
            Paint.sprite(d, Tex.WISP, true, h, soul ? 0.55F : 0.45F, 0, fr, col, 0.9F * on);
            // The glow and bright core at the head.
            d.add(Tex.GLOW).sprite(h, 1F, 0, Draw.argb(0.4F * on, col));
            d.add(Tex.GLOW_CORE).sprite(h, 0.18F, 0, Draw.argb(0.9F * on, soul ? SOUL_HI : 0xEAF6FF));
        }
    }
}
