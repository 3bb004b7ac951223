/*
 * Draws the client-side roar effect for a cue, in one of two modes. With a negative param it plays
 * a gather at the caster's mouth. Otherwise the constructor fires one-off screen effects and
 * shakes. `update` then schedules strikes, scorch marks and an end blast on the ticks the front
 * reaches them. `render` draws three trailing ring fronts, the blast at the far end, and a ground
 * scar. `update` records the caster's ground height on tick 1, and the scorch marks and the scar
 * both depend on it. The impact ending and the debris pieces are created on first use and kept.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The roar — an expanding ring shockwave that travels along the aim, scars the ground beneath
 * it and bursts where it hits. A negative param gathers at the caster instead.
 *
 * The scar follows the ground: each sample finds its own floor just above the caster's starting
 * height, and segments across a step taller than about a block are skipped.
 */
final class RoarBeamFx {
    private RoarBeamFx() {}

    static final int GOLD = 0xA8C4DA;
    static final int AMBER = 0x708FA8;
    /** Bright shock-front color. */
    static final int BRIGHT = 0xD7E8F2;
    static final int HOT = 0xFFFFFF;
    /** Dark outline behind the bright rings. */
    static final int LION_DARK = 0x2A3A4A;
    static final int TRENCH = 0x2A2A2E;

    /** Spacing between the trailing fronts. */
    private static final float FRONT_GAP = 1.5F;

    /** Distance the front travels per tick. */
    private static final float FRONT_SPEED = 2.5F;

    /** One roar shockwave. */
    static final class RoarBeam extends Effect {
        private static final int SEGS = 28;
        /** Ticks the ground scar outlasts the effect's life. */
        private static final float SCAR = 26F;

        /** Negative param: a gather at the caster instead of a beam. */
        private final boolean gather;
        /** The caster's ground height, captured on the first tick. */
        private double groundY = Double.NaN;
        /**
         * One debris piece per scar segment with index 1, 4 and 7, filled lazily while the scar is
         * drawn.
         */
        private final @Nullable Debris[] torn = new Debris[3];
        /**
         * Debris thrown from the impact surface, created on the first impact draw once a level is
         * available.
         */
        private @Nullable Debris wall;
        /**
         * The ending found at the far end of the path, looked up once and then reused.
         */
        private @Nullable Ending struck;

        RoarBeam(Vfx.CueS2C c) {
            super(c);
            gather = param < 0F;
            if (gather) {
                Screen.vignette(AMBER).at(pos, 24F).strength(0.25F).time(4, 5, 6).play();
                Screen.haze(0.3F).at(pos, 10F).time(3, 6, 4).play();
            } else {
                Screen.flash(0xE8F2FA).at(pos, 40F).strength(0.62F).time(0, 1, 4).play();
                Screen.burst(HOT).at(pos, 32F).strength(0.5F).time(0, 1, 0).play();
                // The speed lines sit six blocks ahead along the aim, or at the caster when the
                // aim is near zero length and can't be normalized.
                Screen.lines(0).at(
                        pos.add(dir.lengthSqr() > 1.0E-6 ? dir.normalize().scale(6) : Vec3.ZERO),
                        40F).strength(0.7F).time(0, 3, 4).play();
                Screen.fov(9F).at(pos, 40F).time(1, 3, 8).play();
                Screen.radial(0.35F).at(pos, 24F).time(0, 4, 4).play();
                Shake.add(pos, 1.5F, 16);
                // Kicks the view back against the aim, and only when there is an aim to normalize.
                if (dir.lengthSqr() > 1.0E-6) Shake.kick(pos, dir.normalize().scale(-1), 2.5F, 9);
            }
        }

        @Override
        protected void update() {
            if (gather) return;
            // A near-zero aim falls back to +Z so the path still has a direction.
            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
            float len = Math.max(1F, size);
            if (age == 1) {
                Entity e = entity();
                // Without a caster entity, the ground is taken as 1.6 below the cue position.
                groundY = e != null ? e.getY() : pos.y - 1.6;
            }

            /* Strikes along the path as the front reaches them. */
            for (int s = 2; s < (int) len; s += 3) {
                // The front sits at 0.6 + 2.5 per tick, so it reaches distance s after (s - 0.6) /
                // 2.5 ticks. For s = 5 that is 1.76, truncated to 1, so the strike lands on age 2;
                // for s = 2 it lands on age 1.
                if (age == 1 + (int) ((s - 0.6F) / FRONT_SPEED))
                    EpicA.smite(level, pos.add(n.scale(s)), 1.8, 2, entityId);
            }
            // Runs once, after `groundY` exists, and places three scorch marks at quarter points
            // between FRONT_GAP and len. For len 20 these fall at 6.125, 10.75 and 15.375. A mark
            // is skipped where the aim line is more than 3 above or 0.5 below the caster's ground.
            if (age == 2 && !Double.isNaN(groundY)) {
                for (int i = 1; i <= 3; i++) {
                    float s0 = FRONT_GAP + (len - FRONT_GAP) * i / 4F;
                    Vec3 p = pos.add(n.scale(s0));
                    float h = (float) (p.y - groundY);
                    if (h > 3F || h < -0.5F)
                        continue;
                    EpicA.linger(new Vec3(p.x, groundY, p.z), 1F, 6F, seed + i)
                            .decal(Tex.SCORCH, 0x2A2A2E, 0.5F, 20)
                            .smoke(0x6A6A70, 3, 0.3F)
                            .motes(Tex.SPARK, true, BRIGHT, 4, 0.06F, 0.04F, 0.7F).play();
                }
            }
            // Paths of 39.5 or longer get no end blast, here or in `render`. Otherwise the blast
            // fires at age 2 + (int)(len / 2.5); for len 20 that is age 10.
            if (len < 39.5F && age == 2 + (int) (len / FRONT_SPEED)) {
                Vec3 at = pos.add(n.scale(len));
                Screen.burst(BRIGHT).at(at, 28F).strength(0.45F).time(0, 1, 0).play();
                Shake.kick(at, n, 1.6F, 6);
                EpicA.smite(level, at, 2.0, 2, entityId);
                EpicA.linger(at, 1.4F, 5F, seed + 7)
                        .cracks(Tex.CRACK_GLOW, BRIGHT, 0.6F)
                        .smoke(0x6A6A70, 4, 0.3F)
                        .aftershock(BRIGHT, 0.5F).play();
            }
        }

        @Override
        protected int tail() {
            // The beam stays alive SCAR ticks past its life so the scar can fade out. The gather
            // needs only 2 ticks.
            return gather ? 2 : (int) SCAR;
        }

        @Override
        protected void render(Draw d) {
            if (gather) { gathering(d); return; }
            float time = time(d);
            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
            float len = Math.max(1F, size);
            boolean inside = viewedFromInside(d, entity());
            /* From inside, start the rings slightly below the view so they don't fill the eye. */
            Vec3 from = inside ? pos.subtract(d.up.x * 0.35, d.up.y * 0.35, d.up.z * 0.35) : pos;

            /* Three fronts, each trailing the last by FRONT_GAP. */
            for (int k = 0; k < 3; k++)
                front(d, from, n, len, time - k * FRONT_GAP / FRONT_SPEED, k, inside);
            // The impact runs on its own clock, which starts when time reaches len / FRONT_SPEED,
            // about when the front arrives.
            if (len < 39.5F) impact(d, struck(n, len), time - len / FRONT_SPEED);
            // Each front starts FRONT_GAP / FRONT_SPEED = 0.6 ticks after the previous one, so all
            // three travel the same path spaced 1.5 blocks apart.
            trench(d, n, len, time);
        }

        private void front(Draw d, Vec3 from, Vec3 n, float len, float since, int k, boolean inside) {
            if (since < 0F) return;
            // The front launches 0.6 ahead of the caster. At since = 4 it is at 10.6.
            float dist = 0.6F + since * FRONT_SPEED;
            // Fronts are dropped once they pass one block beyond the path end.
            if (dist > len + 1F) return;
            float t = Draw.clamp01(dist / Math.max(1F, len));
            // The radius grows from 1.05 at launch to 3.85 at the path end, eased so most of the
            // growth comes early.
            float r = 1.05F + 2.8F * Draw.easeOut(t);
            Vec3 c = from.add(n.scale(dist));
            /* Fade in at launch, fade out near the end of the path, and fade near the camera. */
            float a = Draw.ramp(since, 0F, 0.6F)
                    * (len < 39.5F ? 1F - Draw.ramp(dist, len - 1.6F, len - 0.1F)
                                   : 1F - Draw.ramp(dist, len - 1F, len + 1F))
                    * EvolvedFxB.nearFade(d, c, inside ? 2F : 1F, inside ? 4F : 2.5F);
            // Nearly invisible fronts skip all their draw calls.
            if (a <= 0.004F) return;

            /* Shock shell: dark outline, bright ring, soft inner ring and hot edge. */
            d.alpha(Tex.RING_SHARP).disc(c, n, r * 1.06F, 0F, Tex.FULL, Draw.argb(0.70F * a, LION_DARK));
            d.add(Tex.RING_SHARP).disc(c, n, r, 0F, Tex.FULL, Draw.argb(0.90F * a, BRIGHT));
            d.add(Tex.RING_SOFT).disc(c.subtract(n.scale(0.3)), n, r * 0.9F, 0F, Tex.FULL,
                    Draw.argb(0.35F * a, AMBER));
            d.add(Tex.RING_SHARP).disc(c.add(n.scale(0.05)), n, r * 0.97F, 0F, Tex.FULL,
                    Draw.argb(0.50F * a, HOT));

            // The two vectors from `basis` are used as the ring's in-plane axes for placing fangs
            // and streaks.
            Vec3[] b = EpicB.basis(n);
            /* Six fangs around the ring, pointing forward. */
            for (int j = 0; j < 6; j++) {
                // Fangs are 60 degrees apart, and each front is rotated a further 0.5 radians per
                // index so the three sets don't line up.
                float ang = j * 6.2831855F / 6F + k * 0.5F;
                Vec3 out = b[0].scale(Mth.cos(ang)).add(b[1].scale(Mth.sin(ang)));
                Vec3 root = c.add(out.scale(r * 0.95));
                Vec3 tip = root.add(out.scale(0.35 * r)).add(n.scale(0.5 * r));
                // A wider dark fang is drawn first, and the narrower bright one is added over it
                // as an outline.
                EpicA.fang(d.alpha(Tex.BEAM), root, tip, 0.12F * r, Draw.argb(0.80F * a, LION_DARK),
                        Draw.argb(0.60F * a, LION_DARK));
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.07F * r, Draw.argb(0.80F * a, BRIGHT),
                        Draw.argb(1.0F * a, HOT));
            }

            /* Eight streaks just inside the ring. */
            for (int j = 0; j < 8; j++) {
                // Streaks sit at half steps between eight even angles, and each front is turned by
                // k radians.
                float ang = (j + 0.5F) * 6.2831855F / 8F + k;
                Vec3 out = b[0].scale(Mth.cos(ang)).add(b[1].scale(Mth.sin(ang)));
                // Each streak starts at 70% of the radius and 0.6 behind the ring, so it trails
                // inside the shell.
                Vec3 p = c.add(out.scale(r * 0.70)).subtract(n.scale(0.60));
                Paint.along(d, Tex.STREAK, true, p, n, 1.2F, 0.05F, BRIGHT, 0.6F * a);
            }
        }

        /** Gather at the caster's mouth instead of a beam. */
        private void gathering(Draw d) {
            // The gather is anchored to the caster, so nothing is drawn without it.
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // `t` builds from 0 to 1 over the life, and `out` then fades everything over 1.5 ticks
            // after the life ends.
            float t = Draw.ramp(time, 0F, life);
            float out = 1F - Draw.ramp(time, life, life + 1.5F);
            if (out <= 0F) return;
            boolean inside = viewedFromInside(d, e);
            Vec3 look = e.getViewVector(d.partialTick);
            // From inside, the mouth point is pushed twice as far forward, 1.2 instead of 0.6, to
            // keep it out of the camera.
            Vec3 mouth = e.getEyePosition(d.partialTick).add(look.scale(inside ? 1.2 : 0.6))
                    .add(0, -0.15, 0);
            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight();

            /* Threads drawn in toward the mouth. */
            Paint.stream(time, 0.15F, 7F, life, (i, f, age) -> {
                // Each thread index gets a fixed direction from the seed, so a thread keeps its
                // line across frames.
                Vec3 o = Draw.dir(seed + 1, i);
                Vec3 from = mouth.add(o.scale(2.6 + 1.2 * rand(i, 2)));
                // `easeIn` makes each thread speed up as it closes on the mouth.
                Vec3 p = from.lerp(mouth, Draw.easeIn(f));
                Paint.along(d, Tex.STREAK, true, p, mouth.subtract(from), 0.25F, 0.045F,
                        i % 3 == 0 ? HOT : GOLD, 0.9F * Draw.hump(f) * out
                                * EvolvedFxB.nearFade(d, p, 1F, 2.5F));
            });

            // The foot wisps and absorbing rings are left out when seen from the caster's own
            // view.
            if (!inside) {
                /* Wisps rising around the caster's feet. */
                for (int i = 0; i < 10; i++) {
                    float ang = i * 6.2831855F / 10F + rand(i, 3);
                    Vec3 base = at.add(Mth.cos(ang) * 0.45, -0.10, Mth.sin(ang) * 0.45);
                    Paint.flame(d, Tex.WISP, true, base, 0.35F, h * (0.60F + 0.80F * t)
                            * (0.8F + 0.4F * rand(i, 4)),
                            Paint.frame(Tex.WISP, time + i * 2F, 24F, true), GOLD, 0.7F * out);
                }

                /* Three thin absorbing rings. */
                Vec3 ln = look.normalize();
                for (int k = 0; k < 3; k++) {
                    // Phase cycles from 0 to 1 every 1 / 0.35 ticks, and the three rings are a
                    // third of a cycle apart.
                    float ph = (time * 0.35F + k / 3F) % 1F;
                    // As the phase goes 0 to 1, the radius shrinks from 2.5 to 0.3 and the center
                    // moves from 2.0 to 0.4 ahead of the mouth. The rings fade in between ticks 1
                    // and 3.
                    float rr = 2.2F * (1F - ph) + 0.3F, ra = Draw.hump(ph) * out * Draw.ramp(time, 1F, 3F);
                    Vec3 rc = mouth.add(ln.scale(0.4 + 1.6 * (1F - ph)));
                    d.alpha(Tex.RING_SOFT).disc(rc, ln, rr * 1.05F, 0F, Tex.FULL, Draw.argb(0.45F * ra, LION_DARK));
                    d.add(Tex.RING_SOFT).disc(rc, ln, rr, time * 0.2F + k, Tex.FULL,
                            Draw.argb(0.6F * ra, BRIGHT));
                }
            }

            /* Glow at the mouth. */
            d.add(Tex.GLOW).sprite(mouth, 0.5F + 1.1F * t, 0F, Draw.argb(0.55F * out
                    * EvolvedFxB.nearFade(d, mouth, 1F, 2.5F), GOLD));
            if (!inside) {
                EpicA.bloom(d, mouth, 0.10F + 0.25F * t, BRIGHT, 0.8F * out * t);
            }
            /* Dust ring under the caster as the focus gathers. */
            EpicB.dustRing(d, seed + 2, at, time, 0F, life, 4.5F, 1.2F, 14, 0xA8906A, 0.45F);
        }

        private Ending struck(Vec3 n, float len) {
            // Looked up with the first `len` seen. Later calls return the cached ending even if
            // size changes.
            if (struck == null) struck = Ending.find(level, pos.add(n.scale(len)), n);
            return struck;
        }

        /** Blast where the roar hits. */
        private void impact(Draw d, Ending e, float time) {
            Vec3 at = e.point();
            // Created once; until a level exists, the wall debris is simply not drawn.
            if (wall == null && level != null)
                wall = new Debris(level, e.out(0.3F), seed + 5, 16, 0.25F, 0.4F, 0.18F);
            // The debris and the shell and spray below all start 1.5 ticks into the impact clock.
            if (wall != null) wall.draw(d, time - 1.5F, 1F);
            float since = time - 1.5F;
            e.shell(d, seed, since, 10F, 16, 3.2F, BRIGHT, 1F);
            e.spray(d, Tex.SPARK, true, seed + 3, since, 12F, 18, 2.4F, 0.06F, GOLD, 1F);
            // The shockwave, flash and bloom show only while the impact clock is between 1.5 and
            // 12. They fade as `k` rises, and the bloom fades sooner, by 6.
            float k = Draw.ramp(time, 1.5F, 12F);
            if (k <= 0F || k >= 1F) return;
            e.burst(d, Tex.SHOCKWAVE, true, 1.2F + 2.2F * Draw.easeOut(k), since * 0.05F, Tex.FULL,
                    BRIGHT, 0.7F * (1F - k));
            Paint.flash(d, e.clear(at, 1.2F), 1.8F, GOLD, 1F - k);
            EpicA.bloom(d, e.clear(at, 0.6F), 0.6F, BRIGHT, 1F - Draw.ramp(time, 1.5F, 6F));
        }

        /** Cached floor heights per trench sample; negative infinity marks "no floor found". */
        private final double[] trenchFloor = new double[11];
        /**
         * Set on the first call to `floor`, which first marks every cached height as not yet
         * looked up.
         */
        private boolean trenchFound;

        /**
         * Returns the floor height at scar sample i, which is 0 to 10 along the path. NaN in the
         * cache means not yet queried, and negative infinity means queried with no floor, which is
         * returned as NaN. An index outside the cache falls back to the caster's ground.
         */
        private double floor(int i, Vec3 p) {
            if (!trenchFound) {
                Arrays.fill(trenchFloor, Double.NaN);
                trenchFound = true;
            }
            if (i < 0 || i >= trenchFloor.length) return groundY;
            if (Double.isNaN(trenchFloor[i])) {
                // The search starts half a block above the caster's ground, so floors much higher
                // than the start are not found.
                double f = Ground.floorAt(level, p.x, groundY + 0.5, p.z);
                trenchFloor[i] = Double.isNaN(f) ? Double.NEGATIVE_INFINITY : f;
            }
            return Double.isInfinite(trenchFloor[i]) ? Double.NaN : trenchFloor[i];
        }

        /** The ground scar left along the path. */
        private void trench(Draw d, Vec3 n, float len, float time) {
            // Nothing is drawn until `update` has captured the ground height on tick 1.
            if (Double.isNaN(groundY)) return;
            // The scar fades in over ticks 1 to 3 and fades out over the last 10 ticks of life +
            // SCAR.
            float a = Draw.window(time, 1F, 3F, life + SCAR - 10F, life + SCAR);
            if (a <= 0F) return;
            // The bright glow inside the scar cools between ticks 3 and 18.
            float glow = 1F - Draw.ramp(time, 3F, 18F);

            /* Skip segments too far above or below the caster's ground, without a floor, or across a tall step. */
            int steps = 10;
            for (int i = 0; i < steps; i++) {
                // Ten equal segments run from FRONT_GAP to len. For len 21.5, each segment is 2.0
                // long.
                float s0 = FRONT_GAP + (len - FRONT_GAP) * i / steps;
                float s1 = FRONT_GAP + (len - FRONT_GAP) * (i + 1) / steps;
                Vec3 p0 = pos.add(n.scale(s0)), p1 = pos.add(n.scale(s1));
                float h0 = (float) (p0.y - groundY), h1 = (float) (p1.y - groundY);
                // The heights compare the aim line, not the floor, against the caster's ground.
                if (h0 > 3F || h1 > 3F || h0 < -0.5F || h1 < -0.5F) continue;

                // Width narrows as the aim line rises: 1.1 at ground level and about 0.16 at 3
                // blocks up.
                float w0 = 1.1F * (1F - h0 / 3.5F), w1 = 1.1F * (1F - h1 / 3.5F);
                double f0 = floor(i, p0), f1 = floor(i + 1, p1);
                // A segment is skipped if either end has no floor or the floor jumps by more than
                // 1.1 between its ends.
                if (Double.isNaN(f0) || Double.isNaN(f1) || Math.abs(f0 - f1) > 1.1) continue;
                // The scar is lifted 0.03 above the floor.
                Vec3 g0 = new Vec3(p0.x, f0 + 0.03, p0.z), g1 = new Vec3(p1.x, f1 + 0.03, p1.z);
                EpicB.flatStreak(d.alpha(Tex.BEAM), g0, g1, Draw.UP, (w0 + w1) * 0.5F,
                        Draw.argb(0.75F * a, TRENCH), Draw.argb(0.75F * a, TRENCH));
                if (glow > 0F)
                    EpicB.flatStreak(d.add(Tex.BEAM), g0, g1, Draw.UP, (w0 + w1) * 0.3F,
                            Draw.argb(0.6F * glow, GOLD), Draw.argb(0.6F * glow, GOLD));
                /* Debris and embers at every third segment. */
                if (i % 3 == 1) {
                    // Segments 1, 4 and 7 map to debris slots 0, 1 and 2.
                    int k = i / 3;
                    if (k < torn.length) {
                        if (torn[k] == null && level != null)
                            torn[k] = new Debris(level, g0, seed + 30 + i, 7, 0.12F, 0.4F, 0.15F);
                        // Debris starts one tick in, plus 0.06 ticks per block of distance, so
                        // farther pieces are torn up later.
                        if (torn[k] != null) torn[k].draw(d, time - 1F - s0 * 0.06F, 1F);
                    }
                    // The embers stop 8 ticks before the scar ends.
                    EpicB.embers(d, seed + 50 + i, g0, time, 2F, life + SCAR - 8F, 0.6F, 1.6F,
                            0.06F, BRIGHT, 0.7F);
                }
            }
        }
    }
}
