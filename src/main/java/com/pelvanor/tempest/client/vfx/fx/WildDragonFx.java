/*
 * Turns dragon cue kinds into drawable effects and defines each one. create dispatches on the kind
 * and splits a swoop by its param into Stoop or Rake. Each effect draws per frame from time(d),
 * the cue's pos, dir, size and seed, and fades over the extra ticks its tail() returns after life.
 * Gust in mode 1 and Roar queue a screen shake once, in their constructors, not per frame.
 * FireBreath reuses IfritFx.Breath and supplies only the mouth point and the aim.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Dragon effects: gust, stoop/rake, tail, roar, breath. Never red. */
public final class WildDragonFx {
    /**
     * Packed RGB with no alpha byte; every use adds alpha through Draw.argb or a Paint call.
     */
    private static final int DUST = 0xA89C86, DUST_DARK = 0x6E655A, WIND = 0xE8ECF0, CUT = 0xF6F2E6, CUT_EDGE = 0xB8C4D0;

    private WildDragonFx() {}

    /**
     * Returns null for any kind not listed, so callers must handle null. A swoop with param below
     * 0.5 is a Stoop; otherwise it is a Rake, which bites when the param is 1.5 or more, so params
     * 0, 1 and 2 give stoop, claw rake and bite.
     */
    @Nullable
    public static Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        return switch (kind) {
            case DRAGON_FIRE_BREATH -> new FireBreath(c);
            case DRAGON_GUST -> new Gust(c);
            case DRAGON_SWOOP -> c.param() < 0.5f ? new Stoop(c) : new Rake(c);
            case DRAGON_TAIL -> new Tail(c);
            case DRAGON_ROAR -> new Roar(c);
            default ->
                    null;
        };
    }

    /** Fire breath from the mouth bone, aimed at the target when there is one. */
    static final class FireBreath extends IfritFx.Breath {
        FireBreath(Vfx.CueS2C c) {
            // The cue param is raised to at least 1, so a param of 0 is passed on as 1.
            super(c, Math.max(1f, c.param()), 1.6f);
        }

        @Override
        Vec3 mouth(Entity e, float pt) {
            var a = BoneAnchors.get(e, "fx_mouth");
            // With no mouth anchor, the cue position is shifted by the entity's interpolated
            // offset from its tick position, so the fallback point moves smoothly between ticks.
            return a != null ? a.pos(pt) : pos.add(e.getPosition(pt).subtract(e.position()));
        }

        @Override
        Vec3 look(Entity e, float pt) {
            Entity prey = target();
            Vec3 m = mouth(e, pt);
            if (prey != null) {
                // Aims at the target's mid-height, measured from the mouth point.
                Vec3 to = prey.getPosition(pt).add(0, prey.getBbHeight() * 0.5, 0).subtract(m);
                // A near-zero vector means the mouth is at the aim point and cannot be normalized,
                // so the code falls through to the non-target aim.
                if (to.lengthSqr() > 1e-3)
                    return to.normalize();
            }
            // no target: the mouth bone's forward, else the cue direction or the view vector
            var a = BoneAnchors.get(e, "fx_mouth");
            return a != null ? a.forward() : (dir.lengthSqr() < 1e-6 ? e.getViewVector(pt) : dir.normalize());
        }
    }

    /** GUST: mode 2 is a forward gust cone; otherwise a ground burst, heavier and with a screen shake in mode 1 (slam). */
    static final class Gust extends Effect {
        private final int mode;

        Gust(Vfx.CueS2C c) {
            super(c);
            // Rounding maps params 0.5 to 1.49 to mode 1 and 1.5 to 2.49 to mode 2.
            mode = Math.round(c.param());
            if (mode == 1)
                Shake.add(pos, Math.min(1.2f, 0.25f + size * 0.06f), 8);
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float s = Math.max(1f, size);
            if (mode == 2) { // gust cone: two forward waves with a side fan
                // A zero cue direction falls back to +Z, so the cone still has an axis.
                Vec3 fwd = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
                Vec3 side = fwd.cross(Draw.UP).normalize();
                for (int k = 0; k < 2; k++) {
                    // The second wave starts 7 ticks after the first, and each wave lives 16
                    // ticks. At time 10, wave 0 is at age 10 (f 0.625) and wave 1 is at age 3.
                    float age = time - k * 7f;
                    if (age <= 0 || age > 16)
                        continue;
                    float f = age / 16f;
                    float dist = Draw.easeOut(f) * s;
                    // Alpha fades in over the first 2 ticks of a wave's age, then falls linearly
                    // with f.
                    float a = (1f - f) * Draw.ramp(age, 0, 2);
                    Vec3 at = pos.add(fwd.scale(dist));
                    // Indices j + k × 7 give wave 0 seeds 0–6 and wave 1 seeds 7–13, so the waves
                    // scatter differently. The side spread widens as the wave travels.
                    for (int j = 0; j < 7; j++) { // side fan
                        Vec3 q = at
                                .add(side.scale(signed(j + k * 7, 8) * (1.2 + dist * 0.4)))
                                .add(0, -0.4 + 1.6 * rand(j + k * 7, 9), 0);
                        Paint.along(d, Tex.WIND, true, q, fwd, 1.4f + dist * 0.2f, 0.14f, WIND, 0.45f * a);
                    }
                }
                Paint.burst(time, 22, 30f, 8f, seed, (i, f, age) -> {
                    // Clamping f × 2 makes each puff reach its full travel halfway through its
                    // life; after that it only grows and fades.
                    float g = Draw.easeOut(Math.min(1f, f * 2f));
                    Vec3 p = pos.add(fwd.scale(g * s * (0.6 + 0.5 * rand(i, 1))))
                            .add(side.scale(signed(i, 2) * (1.0 + g * s * 0.35)))
                            .add(0, -0.6 + 0.8 * rand(i, 3) + 0.6 * g, 0);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.8f + g * 1.8f, i, (int) (f * 15), i % 3 == 0 ? DUST_DARK : DUST, 0.55f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1f, 3f));
                });
                Paint.burst(time, 10, 12f, 6f, seed + 7, (i, f, age) -> {
                    Vec3 p = pos.add(fwd.scale(f * s)).add(side.scale(signed(i, 4) * s * 0.3)).add(0, 0.5 + rand(i, 5) * 2.5, 0);
                    Paint.along(d, Tex.WIND, true, p, fwd, 1.2f + f * 1.5f, 0.12f, WIND, 0.5f * Draw.hump(f));
                });
                // Returning here keeps the cone mode from also drawing the ground burst.
                return;
            }
            // ground burst: two dust rings plus flung rock sprites
            boolean land = mode == 1;
            // Integer division gives 15 and 7 ring puffs when landing, or 10 and 5 otherwise.
            int n = land ? 30 : 20;
            // For example, size 5 when landing gives a reach of 7, so the first ring's outer
            // radius is 0.6 × 5 + 7 = 10.
            float reach = s * (land ? 1.4f : 1.1f);
            GroundBurst.puffs(d, seed, pos, time, 0f, land ? 34f : 26f, 0.6f * s, 0.6f * s + reach, n / 2, DUST, land ? 0.6f : 0.48f);
            GroundBurst.puffs(d, seed + 9, pos, time, 2f, land ? 30f : 22f, 0.4f * s, 0.4f * s + reach * 0.8f, n / 4, DUST_DARK, land ? 0.55f : 0.42f);
            Paint.burst(time, 14, 14f, 2f, seed + 3, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Only the horizontal heading is kept; the rock's height comes from the arc below.
                Vec3 h = new Vec3(dv.x, 0, dv.z).normalize();
                // The height follows 0.2 + 2.4·f·(1 − f): it starts at 0.2, peaks at 0.8 at f =
                // 0.5, and lands back at 0.2.
                Vec3 p = pos.add(h.scale(0.5 * s + f * reach * 0.9)).add(0, 0.2 + 1.2 * f * (1 - f) * 2.0, 0);
                // The same random value sizes width and height, so rocks stay square at 0.09–0.15.
                // Alpha drops to zero over the last 30% of life.
                d.alpha(Tex.ROCKS).sprite(p.x, p.y, p.z, 0.09f + 0.06f * rand(i, 6), 0.09f + 0.06f * rand(i, 6), i, Tex.ROCKS.frame(i % 16),
                        Draw.argb(0.9f * (1f - Draw.ramp(f, 0.7f, 1f)), 0xFFFFFF));
            });
        }
    }

    /** STOOP: wind streaks trailing the diving entity. */
    static final class Stoop extends Effect {
        Stoop(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // Stoop follows the live entity rather than the cue point, so nothing is drawn once
            // the entity is gone.
            if (e == null)
                return;
            float time = time(d);
            // Fades in over 4 ticks and fades out over the 8 tail ticks after life.
            float fade = Draw.ramp(time, 0, 4) * (1f - Draw.ramp(time, life, life + tail()));
            Vec3 at = e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.5, 0);
            Vec3 v = e.getDeltaMovement();
            // Streaks follow the direction of motion, falling back to facing when speed² is under
            // 1e-4.
            Vec3 fwd = v.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(e.getXRot(), e.getYRot()) : v.normalize();
            Vec3 side = fwd.cross(Draw.UP);
            // A straight-down dive makes the cross product vanish, so +X stands in as the side
            // axis.
            side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            float s = Math.max(1f, size);
            for (int k = -1; k <= 1; k++) { // three strips trailing the body
                // The centre strip sits 0.9·s ahead of the body; the side strips sit 0.8·s out and
                // 0.3·s behind.
                Vec3 root = at.add(side.scale(k * s * 0.8)).add(fwd.scale(k == 0 ? s * 0.9 : -s * 0.3));
                for (int j = 0; j < 4; j++) { // per-strip trail, its length flickering
                    float flick = 0.5f + 0.5f * Mth.sin(time * 1.3f + j * 1.7f + k);
                    // Pieces step back 1 + j·0.56·s; at s = 1 that is 1.0, 1.56, 2.12 and 2.68.
                    // Alpha drops by 0.2 per piece, down to 0.4.
                    Vec3 p = root.subtract(fwd.scale(1.0 + j * 1.4 * s * 0.4)).add(side.scale(signed(j * 3 + k + 3, 1) * 0.15));
                    Paint.along(d, Tex.WIND, true, p, fwd, 0.9f * s * (0.6f + 0.4f * flick), 0.06f * s, WIND, 0.45f * fade * (1f - j * 0.2f));
                }
            }
            Paint.along(d, Tex.STREAK, true, at.subtract(fwd.scale(s * 0.8)), fwd, 1.6f * s, 0.25f * s, WIND, 0.18f * fade);
        }
    }

    /** RAKE / BITE: three claw stripes, or closing teeth when biting (param >= 1.5); both kick up dust. */
    static final class Rake extends Effect {
        private final boolean bite;

        Rake(Vfx.CueS2C c) {
            super(c);
            bite = c.param() >= 1.5f;
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float s = Math.max(0.8f, size);
            Vec3 fwd = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3 side = fwd.cross(Draw.UP);
            side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // Completes an orthonormal frame, so the stripes and jaws stand upright around the
            // strike direction.
            Vec3 up = side.cross(fwd).normalize();
            // f reaches 1 at tick 6. Alpha a fades in over 1 tick and fades out from tick 3 to
            // life + 8.
            float f = Math.min(1f, time / 6f), a = (1f - Draw.ramp(time, 3, life + tail())) * Draw.ramp(time, 0, 1);
            if (bite) {
                for (int k = -1; k <= 1; k += 2) { // upper/lower teeth close inward
                    // Each jaw starts 0.55·s from the centre and closes to 0.55 × 0.3 = 0.165·s.
                    Vec3 c = pos.add(up.scale(k * 0.55 * s * (1.0 - Draw.easeOut(f) * 0.7)));
                    // The up edge is multiplied by k, so the lower jaw is a mirror of the upper
                    // one.
                    d.add(Tex.SLASH).panel(c.x, c.y, c.z,
                            (float) (side.x * s * 0.9), (float) (side.y * s * 0.9), (float) (side.z * s * 0.9),
                            (float) (up.x * k * s * 0.35), (float) (up.y * k * s * 0.35), (float) (up.z * k * s * 0.35), Tex.FULL, Draw.argb(0.85f * a, CUT));
                }
            } else {
                for (int k = 0; k < 3; k++) { // three stripes, snapping in one after another
                    // Stripes start 0.6 ticks apart and take 3 ticks each to draw. A stripe whose
                    // start time has not come yet gives g ≤ 0 and is skipped.
                    float g = Draw.easeOut(Math.min(1f, (time - k * 0.6f) / 3f));
                    if (g <= 0)
                        continue;
                    // Stripes sit at −0.35·s, 0 and +0.35·s across the strike.
                    Vec3 off = side.scale((k - 1) * 0.35 * s);
                    Vec3 a0 = pos.add(off).add(up.scale(0.9 * s)).subtract(fwd.scale(0.4 * s));
                    Vec3 b0 = pos.add(off).subtract(up.scale(0.9 * s)).add(fwd.scale(0.4 * s));
                    // The end point slides from a0 toward b0, so each stripe grows from its
                    // upper-back end to its lower-front end.
                    Vec3 b = a0.add(b0.subtract(a0).scale(g));
                    d.add(Tex.CLAW).line(a0, b, 0.12f * s, Tex.FULL, true, Draw.argb(0.9f * a, CUT), Draw.argb(0.9f * a, CUT_EDGE));
                }
            }
            GroundBurst.puffs(d, seed, pos, time, 0f, 16f, 0.3f * s, 1.6f * s, 8, DUST, 0.45f);
            // The flash shrinks and fades to nothing as f reaches 1 at tick 6.
            Paint.flash(d, pos, 0.9f * s * (1f - f), CUT, 0.5f * (1f - f));
        }
    }

    /** Tail sweep: a widening wind arc on the ground with dust kicked up along it. */
    static final class Tail extends Effect {
        Tail(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = Math.max(2f, size);
            Vec3 back = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // Heading angle in the XZ plane, so cos(angle) goes on x and sin(angle) goes on z
            // below.
            float base = (float) Math.atan2(back.z, back.x);
            float sweep = Draw.easeOut(Math.min(1f, time / 6f)), a = 1f - Draw.ramp(time, 4, life + tail());
            // The arc spans 3.2 rad centred on the heading. It opens from base − 1.6 and reaches
            // base + 1.6 by tick 6.
            float a0 = base - 1.6f, a1 = a0 + 3.2f * sweep;
            d.add(Tex.WIND).arc(pos, Draw.UP, r * 0.6f, r, a0, a1, 24, 0f, 1f, Draw.argb(0f, WIND), Draw.argb(0.55f * a, WIND));
            Paint.burst(time, 16, 26f, 6f, seed, (i, f, age) -> {
                // Puffs land only within the part of the arc swept so far, at 0.6–1.0 of r, rising
                // from −0.9 to 0.3.
                float ang = a0 + 3.2f * rand(i, 1) * sweep;
                double rr = r * (0.6 + 0.4 * rand(i, 2));
                Vec3 p = pos.add(Mth.cos(ang) * rr, -0.9 + f * 1.2, Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.8f + f * 1.6f, i, (int) (f * 15), DUST, 0.5f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1f, 3f));
            });
        }
    }

    /** Roar: expanding shock rings off the maw, a dust ring at the feet, and a screen shake. */
    static final class Roar extends Effect {
        Roar(Vfx.CueS2C c) {
            super(c);
            // The shake strength is fixed at 0.7 and does not scale with size.
            Shake.add(pos, 0.7f, 14);
        }

        @Override
        protected int tail() {
            return 24;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // s, at least 4, is how far a ring travels before it is dropped.
            float s = Math.max(4f, size);
            Vec3 fwd, mouth;
            if (e != null) {
                // Minecraft pitch is positive downward, so this caps a downward tilt at 10° but
                // leaves upward aim unlimited.
                fwd = Vec3.directionFromRotation(Math.min(10f, e.getXRot()), e.getYHeadRot());
                // The mouth is estimated at 1.3 body widths ahead and 1.05 heights up.
                mouth = e.getPosition(d.partialTick).add(fwd.scale(e.getBbWidth() * 1.3)).add(0, e.getBbHeight() * 1.05, 0);
            } else {
                fwd = new Vec3(0, 0, 1);
                mouth = pos.add(0, 3, 0);
            }
            for (int k = 0; k < 5; k++) { // rings erupting from the maw
                // Five rings start at ticks 6, 9.5, 13, 16.5 and 20, and travel 0.9 per tick. At s
                // = 4, each ring lasts about 4.4 ticks.
                float age = time - 6 - k * 3.5f;
                if (age <= 0)
                    continue;
                float dist = age * 0.9f;
                if (dist > s)
                    continue;
                float fade = (1f - dist / s) * Draw.ramp(age, 0, 1.5f);
                Vec3 at = mouth.add(fwd.scale(dist));
                float rr = 0.8f + dist * 0.6f;
                d.add(Tex.SHOCKWAVE).disc(at, fwd, rr, k, Tex.FULL, Draw.argb(0.4f * fade, WIND));
                d.add(Tex.RING_SHARP).disc(at, fwd, rr * 0.96f, k, Tex.FULL, Draw.argb(0.3f * fade, WIND));
            }
            Vec3 feet = e != null ? e.getPosition(d.partialTick) : pos;
            float w = e != null ? e.getBbWidth() : 3f;
            Paint.burst(time, 18, 30f, 14f, seed, (i, f, age) -> { // expanding dust ring at the feet
                // Stepping 2.4 rad per index spreads the puffs around the circle without lining
                // them up.
                float ang = (float) (i * 2.4);
                // The ring radius grows from 0.8 to 2.2 body widths over each puff's life.
                double rr = w * (0.8 + 1.4 * f);
                Vec3 p = feet.add(Mth.cos(ang) * rr, 0.3 + f * 1.4, Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.9f + f * 1.8f, i, (int) (f * 15), DUST, 0.45f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1f, 3f));
            });
        }
    }
}
