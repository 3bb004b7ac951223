package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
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
 * Demon effects. {@link Charm} has two roles - the caster raising a sigil and the charmed mob
 * receiving the mark - linked by a thread between them. {@link Gravity} gathers a core over a
 * ground seal, collapses it and releases a nova. {@link CannonCharge} builds a fireball behind
 * three layered sigils, and {@link CannonBeam} fires it as a beam. {@link Explosion} is the
 * blast with its smoke column and ground fires.
 */
final class DemonFx {

    static final int CHARM      = 0xC07AFF;
    static final int GRAVITY    = 0x8A3AE0;
    static final int GRAVITY_HOT = 0xD080FF;
    static final int CANNON     = 0xFF5A2A;
    static final int CANNON_GOLD = 0xFFB060;
    static final int BLAST      = 0xFFB070;

    private DemonFx() { }

    /**
     * The charm. On the caster, the eyes glow and a sigil opens behind them, then shatters at
     * {@link #TAKE}. On the charmed mob, a thread reaches from the master, a brief dark shell and
     * a bright rim follow, and then a shadow swirl and an eye mark hover above the head.
     */
    static final class Charm extends Effect {

        /** Tick at which the sigil shatters and the mark lands. */
        private static final float TAKE = 6f;

        private static final int RED = 0xC01818, RED_HOT = 0xFF4A3A, NIGHT = 0x140606;
        private static final int SPIRAL = 0x9A3CE0, MIST = 0x5A1A3A;

        private final boolean caster;

        Charm(Vfx.CueS2C c) {
            super(c);
            // param() picks the role: 0.5 or more is the caster, anything lower the charmed mob.
            caster = c.param() >= 0.5f;
        }

        @Override
        protected void update() {
            Entity e = entity();
            // The entity is only checked from tick 3 on, so the first ticks never end the effect
            // because of it.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            // Tick 6 equals TAKE, so the one-tick freeze lands with the mark. Keep the two in
            // step.
            if (!caster && age == 6) HitStop.freeze(entityId, 1);
            if (caster && age == 1 && e != null) {
                Screen.vignette(RED).at(e.getEyePosition(), 3f)
                        .strength(0.25f).time(2, 4, 8).play();
            }
        }

        @Override
        protected int tail() {
            return caster ? 14 : 0;
        }

        @Override
        protected void render(Draw d) {
            if (caster) tempter(d); else charmed(d);
        }

        private void tempter(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d), t = time - TAKE;
            boolean inside = viewedFromInside(d, e);
            Vec3 feet = feet(e, d, pos);
            Vec3 eye = e.getEyePosition(d.partialTick);
            Vec3 look = e.getViewVector(d.partialTick);
            Vec3 fwd = new Vec3(look.x, 0, look.z);
            // When looking almost straight up or down, the horizontal part is near zero and cannot
            // be normalized. It falls back to +Z.
            fwd = fwd.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : fwd.normalize();
            // A quarter turn of fwd in the horizontal plane: fwd (1, 0, 0) gives right (0, 0, 1).
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            float h = e.getBbHeight();

            // Eyes ignite - skipped when viewed from inside, where they would sit on the screen.
            float burn = Draw.window(time, 0f, 2f, 10f, 18f);
            if (burn > 0f && !inside) {
                for (int k = -1; k <= 1; k += 2) {
                    // k takes only -1 and 1, one eye on each side, 0.11 off the centre line and
                    // 0.25 in front of the eye position.
                    Vec3 q = eye.add(right.scale(0.11 * k)).add(fwd.scale(0.25));
                    d.add(Tex.GLOW).sprite(q, 0.22f, 0, Draw.argb(0.7f * burn, RED));
                    d.top(Tex.SPARK).sprite(q.x, q.y, q.z, 0.12f, 0.04f, 0,
                            Tex.FULL, Draw.argb(burn, RED_HOT));
                }
            }

            // The sigil centre sits at 60% of body height, 0.7 behind the entity, or 1.6 behind
            // when viewed from inside.
            Vec3 sc = feet.add(0, h * 0.6, 0).subtract(fwd.scale(inside ? 1.6 : 0.7));
            float spin = time * 0.05f;
            if (t < 0) {
                // Opens with an overshoot behind head and shoulders.
                float open = Draw.easeOutBack(Draw.ramp(time, 0, 4));
                // The dark backing disc sits 0.02 further back than the painted circle.
                d.alpha(Tex.CIRCLE_DEMON).disc(sc.subtract(fwd.scale(0.02)), fwd,
                        1.7f * open, spin, Tex.FULL, Draw.argb(0.75f, NIGHT));
                Paint.circle(d, Tex.CIRCLE_DEMON, sc, fwd, 1.7f * open, spin, RED, 0.95f);
                EpicC.glyphRing(d, sc, fwd, 1.95f * open, 0.1f, -time * 0.06f, NIGHT, RED, open);
            } else {
                EpicC.shatter(d, seed, Tex.CIRCLE_DEMON, sc, fwd, 1.7f, 0.3f, RED, 0.95f, t);
            }

            // Mist spreading out from the feet.
            Paint.stream(time, 0.4f, 16, 10, (i, f, age) -> {
                // 6.2831855 is 2π. The radius grows from 0.5 to 4.5 as f goes from 0 to 1.
                float ang = rand(i, 1) * 6.2831855f, r = 0.5f + 4f * Draw.easeOut(f);
                Vec3 p = feet.add(Mth.cos(ang) * r, 0.15 + 0.2 * f, Mth.sin(ang) * r);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.6f * f, i, (int) (f * 15),
                        MIST, 0.5f * Draw.hump(f) * EpicC.near(d, p, 1f, 2.5f));
            });
        }

        private void charmed(Draw d) {
            Entity mob = entity();
            Entity master = target();
            // A missing master only drops the thread. A missing mob draws nothing.
            if (mob == null) return;
            float time = time(d), t = time - TAKE;
            // a scales the swirl and the eye mark, fading them over the last 20 ticks of life.
            float a = Draw.window(time, 0f, 4f, life - 20f, life);
            Vec3 head = mob.getEyePosition(d.partialTick);
            Vec3 mid = middle(mob, d, pos);
            float h = mob.getBbHeight(), w = mob.getBbWidth();

            // The thread: from just in front of the master's eyes, reaching out to the mob's
            // head and fading away after a while.
            float thread = 1f - Draw.ramp(time, 10f, 22f);
            if (master != null && thread > 0) {
                Vec3 hand = master.getEyePosition(d.partialTick)
                        .add(master.getViewVector(d.partialTick).scale(0.5)).add(0, -0.4, 0);
                // The midpoint is raised 0.6 to give the curve its upward arc.
                Vec3 bend = hand.lerp(head, 0.5).add(0, 0.6, 0);
                // The thread reaches the head over the first 6 ticks, the same span as TAKE, so it
                // arrives just as the shell and mark begin.
                float reach = Draw.easeOut(Draw.ramp(time, 0, 6));
                Paint.strand(d, Tex.THREAD, true, hand, bend,
                        Paint.curve(hand, bend, head, reach), 16, 0.05f, RED_HOT, thread, 0, 0, 0);
                Paint.strand(d, Tex.STREAM, true, hand, bend,
                        Paint.curve(hand, bend, head, reach), 16, 0.14f, SPIRAL, 0.4f * thread,
                        time * 0.4f, 0, 0);
            }
            // Before TAKE only the thread is drawn.
            if (t < 0) return;

            // Brief dark shell, then a bright rim.
            float dark = Draw.window(t, 0f, 1f, 2f, 4f);
            // The shell radius is 0.6 of the larger body dimension, growing from 70% to 100% of
            // that over 1.5 ticks.
            if (dark > 0) EpicC.shell(d.alpha(Tex.BEAM), mid,
                    Math.max(w, h) * 0.6f * (0.7f + 0.3f * Draw.easeOut(Draw.ramp(t, 0, 1.5f))),
                    false, Draw.argb(0.9f * dark * EpicC.near(d, mid, 1f, 2.5f), NIGHT), 0.3f);
            float rim = Draw.window(t, 2f, 3f, 4f, 9f);
            if (rim > 0) EpicC.shell(d.add(Tex.BEAM), mid, Math.max(w, h) * 0.55f, false,
                    Draw.argb(0.6f * rim, 0xFFFFFF), 0.98f);

            // The mark: a shadow swirl above the head, then a pulsing eye over it.
            float spiral = Draw.window(t, 2f, 4f, 20f, 30f) * a;
            Vec3 crown = head.add(0, 0.6 + 0.05 * Mth.sin(time * 0.15f), 0);
            if (spiral > 0) {
                // The dark swirl is a little larger (0.5 against 0.48) and 0.01 lower, so it
                // outlines the bright one.
                d.alpha(Tex.VOID_SWIRL).ground(crown.add(0, -0.01, 0), 0.5f,
                        -time * 0.3f, Draw.argb(0.5f * spiral, NIGHT));
                d.add(Tex.VOID_SWIRL).ground(crown, 0.48f, -time * 0.3f,
                        Draw.argb(0.9f * spiral, SPIRAL));
            }
            // The pulse keeps the mark between 30% and 100% of its ramped strength.
            float mark = Draw.ramp(t, 16f, 26f) * a
                    * (0.65f + 0.35f * Mth.sin(time * 0.2f));
            if (mark > 0) {
                d.alpha(Tex.EYE).sprite(crown.x, crown.y, crown.z, 0.32f, 0.2f, 0,
                        Tex.FULL, Draw.argb(0.6f * mark, NIGHT));
                d.add(Tex.EYE).sprite(crown.x, crown.y, crown.z, 0.3f, 0.19f, 0,
                        Tex.FULL, Draw.argb(0.9f * mark, RED_HOT));
            }
        }
    }

    /**
     * Gravity collapse. The world darkens around a turning ground seal while a core gathers
     * above it, pulling in streaks, rubble and tendrils. At {@link #COLLAPSE} the core implodes,
     * and at {@link #NOVA} it releases a nova, a pillar of light and a cracked, scorched crater
     * with falling debris.
     */
    static final class Gravity extends Effect {

        /** Tick at which the core collapses. */
        private static final float COLLAPSE = 30f;
        /**
         * 1.4 ticks after COLLAPSE. In that gap only the black sphere and its ring are drawn.
         */
        private static final float NOVA = 31.4f;

        private static final int VOID_DEEP = 0x07040C;
        private static final int PLASMA_DARK = 0x1A0A2A;
        private static final int PLASMA_EDGE = 0xC08AFF;
        private static final int NOVA_WHITE = 0xF8F0FF;

        private final float[] flow = new float[4];
        /**
         * Only set on tick 31 and read in render after the nova.
         */
        private @Nullable Debris debris;

        Gravity(Vfx.CueS2C c) {
            super(c);
            // Started once, on construction. The gloom and vignette are timed around the 30-tick
            // build-up.
            Screen.gloom(VOID_DEEP).at(pos, 48f).strength(0.5f).time(18, 16, 30).play();
            Screen.vignette(0x000000).at(pos, 48f).strength(0.4f).time(30, 2, 16).play();
        }

        @Override
        protected void update() {
            // A shake every third tick before the collapse, growing from 0.1 to 0.37 by tick 27.
            if (age < COLLAPSE && age % 3 == 0) {
                Shake.add(pos, 0.1f + 0.3f * age / COLLAPSE, 5);
            }
            if (age == (int) COLLAPSE) {
                HitStop.freezeAll(3);
                // The collapse: everything freezes and the screen inverts.
                Screen.invert().at(pos, 48f).play();
            }
            // Tick 31 is the first whole tick after the collapse. NOVA at 31.4 puts the visual
            // nova partway through it.
            if (age == (int) (COLLAPSE + 1f)) {
                Screen.flash(0xF0E0FF).at(pos, 64f).strength(0.6f).time(0, 1, 6).play();
                Screen.fov(10f).at(pos, 64f).time(2, 3, 10).play();
                Screen.radial(0.5f).at(pos, 40f).time(0, 2, 8).play();
                Shake.add(pos, 2.2f, 18);
                Shake.kick(pos, Draw.UP, 2.5f, 10);
                // Debris thrown up from the ground under the effect.
                debris = new Debris(level, pos.add(0, -0.6, 0), seed, 36, 0.36f, 0.6f, 0.26f);
            }
        }

        @Override
        protected int tail() {
            return 30;
        }

        /** Seal rotation: speeds up until the nova, then holds its final angle. */
        private static float sealSpin(float time) {
            // Clamping to NOVA holds the angle once the seal is gone. The shatter starts from
            // sealSpin(NOVA), about 5.2 radians (0.04 * 31.4 + 0.004 * 31.4²), so the shards line
            // up with the last drawn seal. The squared term makes the spin speed up: at tick 10
            // the angle is only 0.8.
            float t = Math.min(time, NOVA);
            return 0.04f * t + 0.004f * t * t;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = time - NOVA;
            Vec3 ground = pos.add(0, -0.6, 0);
            Vec3 c = pos.add(0, 1.6, 0);
            float open = Draw.easeOut(Draw.ramp(time, 0, 6));
            float grow = Draw.easeOut(Draw.ramp(time, 0, 22));
            float implode = Draw.easeIn(Draw.ramp(time, COLLAPSE - 2, COLLAPSE));
            // The core radius factor grows from 0.4 to 1.6, then drops to 0 as implode runs from
            // tick 28 to 30.
            float rs = (0.4f + 1.2f * grow) * (1f - implode);
            // The pull effects rise over the first 6 ticks and are gone between ticks 29 and 31.
            float pull = Draw.ramp(time, 0, 6) * (1f - Draw.ramp(time, COLLAPSE - 1f, COLLAPSE + 1f));
            // Fades the darkening and the void floor out after the nova.
            float after = Draw.ramp(time, NOVA, life + 30f);

            // The world darkens around the core as the invocation builds.
            EpicC.darkenWorld(d, c, 0.5f * Draw.easeIn(Draw.ramp(time, 0, 18))
                    * (1f - after), VOID_DEEP);

            // Void floor under the seal.
            d.alpha(Tex.VOID_CORE).ground(ground.add(0, 0.03, 0), 5f * open * (1f - after), 0,
                    Draw.argb(0.5f * open, VOID_DEEP));

            // The ground seal.
            if (time < NOVA) {
                float spin = sealSpin(time);
                d.alpha(Tex.CIRCLE_DEMON).disc(ground.add(0, 0.04, 0), Draw.UP, 5f * open,
                        spin, Tex.FULL, Draw.argb(0.55f * open, VOID_DEEP));
                Paint.groundCircle(d, Tex.CIRCLE_DEMON, ground, 5f * open, spin, GRAVITY,
                        Math.min(1f, 0.8f * open * (1f + 0.5f * implode)));
            } else {
                // The seal shatters at the nova, keeping its last rotation.
                EpicC.shatter(d, seed, Tex.CIRCLE_DEMON, ground.add(0, 0.08, 0), Draw.UP,
                        5f, sealSpin(NOVA), GRAVITY_HOT, 0.9f, t);
            }
            Paint.stream(time, 4, 9, 26, (i, f, age) -> {
                // Each ripple shrinks from size to a tenth of size.
                float r = size * (1f - 0.9f * Draw.easeIn(f));
                d.alpha(Tex.RIPPLE).ground(ground.add(0, 0.06, 0), r, i * 0.9f,
                        Draw.argb(0.45f * Draw.hump(f) * pull, VOID_DEEP));
                d.add(Tex.RIPPLE).ground(ground.add(0, 0.07, 0), r * 1.01f, i * 0.9f,
                        Draw.argb(0.25f * Draw.hump(f) * pull, GRAVITY));
            });

            // The core, growing until it implodes.
            if (rs > 0.02f && time < COLLAPSE + 0.01f) {
                Vec3 tilt = new Vec3(0.25, 1, 0.15).normalize();
                float boil = 1f + 0.06f * Mth.sin(time * 1.9f);
                // Two counter-rotating tori around the core.
                EpicC.torus(d.alpha(Tex.ENERGY), c, tilt, rs * 2.6f * boil, rs * 0.6f, 36, 8,
                        time * 0.03f, 6f, Draw.argb(0.75f, PLASMA_DARK));
                EpicC.torus(d.add(Tex.ENERGY), c, tilt, rs * 2.15f * boil, rs * 0.3f, 36, 8,
                        -time * 0.06f, 6f, Draw.argb(0.9f, PLASMA_EDGE));
                // Swirl discs around a black centre.
                d.alpha(Tex.VOID_SWIRL)
                        .disc(c.add(tilt.scale(-0.03)), tilt, rs * 4.2f, time * 0.3f,
                                Tex.FULL, Draw.argb(0.5f, PLASMA_DARK));
                d.add(Tex.VOID_SWIRL)
                        .disc(c, tilt, rs * 4.0f, time * 0.35f, Tex.FULL, Draw.argb(0.8f, GRAVITY_HOT));
                // Counter-rotating skirt on a different tilt.
                d.add(Tex.VOID_SWIRL)
                        .disc(c, new Vec3(-0.35, 1, 0.3), rs * 2.8f, -time * 0.45f, Tex.FULL,
                                Draw.argb(0.5f, 0xFF70D0));
                d.add(Tex.RING_SOFT).sprite(c, rs * 1.7f, 0,
                        Draw.argb(0.6f, NOVA_WHITE));
                // Drawn last, so the black centre covers the layers beneath it.
                d.dark(Tex.VOID_DISC).sprite(c, rs * 1.3f, 0, Draw.argb(0.98f, 0x000000));
            }
            // Between the collapse and the nova: a black sphere with a bright ring.
            if (time >= COLLAPSE - 0.5f && time < NOVA) {
                EpicC.shell(d.dark(Tex.BEAM), c, 0.9f, false, Draw.argb(1f, 0), 0f);
                d.add(Tex.RING_SOFT).sprite(c, 1.25f, 0, Draw.argb(0.85f, NOVA_WHITE));
            }

            // Before the collapse: shrinking spheres, streaks pulled into the core, rubble
            // lifting in spirals, and tendrils over the ground.
            if (time < COLLAPSE) {
                for (int k = 0; k < 2; k++) {
                    // The two spheres are half a cycle apart, each shrinking from size over 9
                    // ticks and then restarting.
                    float w = (time / 9f + k * 0.5f) % 1f;
                    float r = size * (1f - Draw.easeIn(w));
                    d.add(Tex.ENERGY).sphere(c, r, 10, 20, false, time * 0.01f, 2f, 0,
                            1f, Draw.argb(0.22f * Draw.hump(w) * pull, GRAVITY), 0.97f);
                }
                // Streaks accelerating into the core.
                Paint.stream(time, 0.1f, 12, 30, (i, f, age) -> {
                    // Start points are flattened to 55% height and placed at 1.2 * size around the
                    // core.
                    Vec3 from = c.add(Draw.dir(seed, i).multiply(1, 0.55, 1).scale(size * 1.2));
                    float k1 = Draw.easeIn(f);
                    // A point 0.06 further along the same path gives the streak direction. The min
                    // keeps it from going past the core.
                    float k2 = Draw.easeIn(Math.min(1f, f + 0.06f));
                    Vec3 p = from.lerp(c, k1), next = from.lerp(c, k2);
                    Paint.along(d, Tex.STREAK, true, p, next.subtract(p), 0.35f, 0.07f,
                            i % 3 == 0 ? 0xFFFFFF : 0xD080FF, Draw.hump(f));
                });
                // Rubble torn up and carried in on a spiral.
                Paint.stream(time, 0.35f, 14, 28, (i, f, age) -> {
                    float ang = rand(i, 11) * 6.2831855f + f * 4f;
                    // Each rock starts at a radius between 2 and size.
                    float r0 = 2f + (size - 2f) * rand(i, 12);
                    float k1 = Draw.easeIn(f), r1 = r0 * (1f - k1);
                    Vec3 p = ground.add(Mth.cos(ang) * r1, 0.05 + (c.y - ground.y) * k1
                            + 0.6 * Draw.hump(f), Mth.sin(ang) * r1);
                    // The size goes to zero as the rock reaches the core (1 - k1²).
                    Paint.sprite(d, Tex.ROCKS, false, p,
                            (0.12f + 0.16f * rand(i, 13)) * (1f - k1 * k1), age * 0.4f,
                            EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF,
                            Draw.ramp(f, 0, 0.15f));
                });
                // Tendrils spiralling in over the ground.
                for (int s = 0; s < 3; s++) {
                    int n = 14;
                    Vec3[] pts = new Vec3[n];
                    float[] wd = new float[n], al = new float[n];
                    int[] col = new int[n];
                    for (int i = 0; i < n; i++) {
                        // q runs from 0 at the outer end to exactly 1 at the last point, which
                        // needs n above 1.
                        float q = (float) i / (n - 1);
                        // The three tendrils are 120° apart, and each winds 4 radians as it moves
                        // inward.
                        float ang = s * 6.2831855f / 3f - q * 4f - time * 0.3f;
                        // The radius goes from 1.05 * size at the outer end to 0.15 * size at the
                        // tip.
                        float rr = size * (1.05f - 0.9f * q);
                        pts[i] = ground.add(Mth.cos(ang) * rr, 0.15 + 0.6 * q * q,
                                Mth.sin(ang) * rr);
                        wd[i] = 0.55f * (1f - 0.5f * q);
                        al[i] = q * 3f - time * 0.25f;
                        col[i] = Draw.argb(0.6f * pull * Draw.hump(q), 0x2A1E2E);
                    }
                    d.alpha(Tex.TENDRIL).ribbon(pts, n, wd, col, al, true);
                }
                // Nothing after this is drawn before the collapse.
                return;
            }

            // Between the collapse and the nova only the black sphere above is drawn.
            if (t < 0) return;

            // The nova: an expanding shell that shifts from white to the plasma colour.
            float nv = Draw.ramp(t, 0, 6), nf = 1f - Draw.ramp(t, 3, 12);
            // The nova grows from 0.5 to 10.5 over 6 ticks.
            float nr = 0.5f + 10f * Draw.easeOut(nv);
            int ncol = Draw.lerpRgb(NOVA_WHITE, PLASMA_EDGE, Draw.ramp(t, 0, 3));
            if (nf > 0) {
                EpicC.shell(d.alpha(Tex.BEAM), c, nr * 0.96f, false,
                        Draw.argb(0.4f * nf, VOID_DEEP), 0.97f);
                EpicC.shell(d.add(Tex.BEAM), c, nr, false, Draw.argb(0.55f * nf, ncol), 0.96f);
                d.add(Tex.ENERGY).sphere(c, nr * 0.98f, 12, 24, false, time * 0.02f, 3f, 0,
                        1.5f, Draw.argb(0.4f * nf, ncol), 0.97f);
            }
            Paint.flash(d, c, 2.4f * (1f - 0.5f * nv), NOVA_WHITE,
                    (1f - Draw.ramp(t, 0, 5)) * EpicC.near(d, c, 1.5f, 4f));

            // The ground answers: a shockwave and a ring of dust.
            float b = Draw.ramp(t, 0, 14);
            Paint.shockwave(d, ground, 9.5f * Draw.easeOut(b), 0, GRAVITY, 0.9f * (1f - b));
            EpicC.dustRing(d, seed + 3, ground, t, 0, 16, 1f, 10f, 18, 0x3A2A3A, 0.65f);

            // A pillar of light shooting up, faded out when the camera is close to its axis.
            float rise = Draw.easeOut(Draw.ramp(t, 0, 5));
            float hold = 1f - Draw.ramp(t, 12, 26);
            if (hold > 0) {
                double hx = d.cam.x - c.x, hz = d.cam.z - c.z;
                // Horizontal distance from the camera to the axis. The pillar is hidden within 1.5
                // and fully shown beyond 3.5.
                float clear = Draw.ramp((float) Math.sqrt(hx * hx + hz * hz), 1.5f, 3.5f);
                // The top climbs from 4 to 48 above the core.
                Vec3 top = c.add(0, 4 + 44 * rise, 0);
                float pw = (1.4f + 0.6f * Draw.hump(Draw.ramp(t, 0, 10)))
                        * (0.4f + 0.6f * hold);
                float a = hold * clear;
                flow[0] = 0;
                flow[1] = -time * 0.4f;
                flow[2] = 1;
                flow[3] = flow[1] + 6f;
                d.alpha(Tex.BEAM).line(ground, top, pw * 1.7f, Tex.FULL, false,
                        Draw.argb(0.4f * a, VOID_DEEP), Draw.argb(0.15f * a, VOID_DEEP));
                d.add(Tex.BEAM).line(ground, top, pw * 1.3f, Tex.FULL, false,
                        Draw.argb(0.6f * a, GRAVITY), Draw.argb(0.3f * a, GRAVITY));
                d.add(Tex.BEAM_ENERGY).line(ground, top, pw * 0.8f, flow, false,
                        Draw.argb(0.8f * a, GRAVITY_HOT), Draw.argb(0.5f * a, GRAVITY_HOT));
                d.add(Tex.BEAM_CORE).line(ground, top, pw * 0.25f, Tex.FULL, false,
                        Draw.argb(a, NOVA_WHITE), Draw.argb(0.7f * a, NOVA_WHITE));
            }

            // The aftermath: glowing cracks that cool down, a scorch, falling debris and smoke.
            float cool = 1f - Draw.ramp(t, 0, 24);
            float fade = 1f - Draw.ramp(time, life + 14f, life + 30f);
            // A single rotation shared by cracks and scorch, so they stay aligned. The scorch is
            // turned one radian further.
            float rot = rand(0, 1) * 6f;
            d.alpha(Tex.CRACK).ground(ground.add(0, 0.03, 0), 4.8f, rot,
                    Draw.argb(0.95f * fade, 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(ground.add(0, 0.05, 0), 4.8f, rot,
                    Draw.argb(0.85f * cool * fade, GRAVITY_HOT));
            d.alpha(Tex.SCORCH).ground(ground.add(0, 0.02, 0), 4f, rot + 1f,
                    Draw.argb(0.75f * fade, 0x120818));
            // debris is null until tick 31. t counts from the nova.
            if (debris != null) debris.draw(d, t, 1f);
            Paint.burst(t, 10, 26, 2, seed + 5, (i, f, age) -> {
                Vec3 p = c.add(Draw.dir(seed + 5, i).scale(0.5 + f * 3)).add(0, f, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + 1.4f * f, i, (int) (f * 15),
                        0x120818, 0.6f * (1f - f) * EpicC.near(d, p, 1f, 2.5f));
            });
        }
    }

    /**
     * The cannon charge: three sigils along the aim direction, ringed with runes, around a
     * fireball that grows as the charge builds, with arcs and streaks pulled into it.
     */
    static final class CannonCharge extends Effect {

        /** Offsets of the three sigils along the aim direction, and their radii. */
        static final float[] AT = {-0.35f, 0.3f, 0.95f};
        /**
         * Both arrays are read by CannonBeam, indexed 0 to 2 in step with AT.
         */
        static final float[] RADIUS = {2.1f, 1.55f, 1.1f};
        /** Scale the sigils shrink to just before firing. */
        static final float SQUEEZE = 0.78f;

        /** Alternating spin direction and speed per sigil. */
        static float spin(int k, float time) {
            return time * (k % 2 == 0 ? 0.25f : -0.35f);
        }

        CannonCharge(Vfx.CueS2C c) {
            super(c);
            // Timed to begin 2 ticks before the charge ends.
            Screen.haze(0.3f).at(pos, 14f).time(life - 2, 3, 6).play();
        }

        @Override
        protected void update() {
            // Shake grows from 0.08 to nearly 0.38 as age nears life.
            if (age < life && age % 3 == 0) Shake.add(pos, 0.08f + 0.3f * age / life, 4);
        }

        @Override
        protected int tail() {
            return 2;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            boolean inside = viewedFromInside(d, entity());
            // A zero direction would not normalize, so +Z is used instead.
            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
            float charge = Draw.ramp(time, 0, life);
            // Everything fades out quickly once the charge ends.
            float gone = Draw.ramp(time, life, life + 2f);
            // Scales every sigil from 1 down to 0.78 over the last 5 ticks of the charge.
            float squeeze = 1f - (1f - SQUEEZE) * Draw.easeIn(Draw.ramp(time, life - 5f, life));
            EpicC.darkenWorld(d, pos, 0.32f * Draw.easeIn(charge) * (1f - gone), 0x0C0604);

            for (int k = 0; k < 3; k++) {
                // Each sigil opens 2.5 ticks after the one before. The third opens from tick 5 to
                // 10, with overshoot.
                float open = Draw.easeOutBack(Draw.ramp(time, k * 2.5f, k * 2.5f + 5f)) * squeeze;
                // The nearest sigil is dimmed when viewed from inside.
                float vis = (1f - gone) * (inside && k == 0 ? 0.5f : 1f);
                if (open <= 0.01f || vis <= 0) continue;
                Vec3 cc = pos.add(n.scale(AT[k]));
                float spin = spin(k, time);
                float r = RADIUS[k] * open;
                // The middle sigil uses the arcane circle in gold, the outer two the demon circle.
                Tex tex = k == 1 ? Tex.CIRCLE_ARCANE : Tex.CIRCLE_DEMON;
                d.alpha(tex).disc(cc, n, r, spin, Tex.FULL,
                        Draw.argb(0.45f * vis, 0x1A0804));
                Paint.circle(d, tex, cc, n, r, spin,
                        k == 1 ? CANNON_GOLD : CANNON, 0.95f * vis);
            }

            // The rune ring behind the mass.
            float band = Draw.easeOut(Draw.ramp(time, 1, 6)) * squeeze * (1f - gone);
            d.add(Tex.RUNE_BAND).ring(pos.subtract(n.scale(0.6)), n, 2.2f * band, 2.6f * band,
                    40, 0, 5f, time * 0.18f, Draw.argb(0.85f * band, CANNON_GOLD),
                    Draw.argb(0.85f * band, CANNON_GOLD));

            // The mass: glow, fireball and bright core growing with the charge, dimmed when the
            // camera is inside it.
            float r = 0.2f + 0.75f * Draw.easeIn(charge);
            float on = (inside ? EpicC.near(d, pos, 1.2f, 3f) : 1f) * (1f - gone);
            d.add(Tex.GLOW).sprite(pos, r * 3.2f, 0, Draw.argb(0.45f * on, CANNON));
            Paint.sprite(d, Tex.FIREBALL, true, pos, r * 1.4f, time * 0.2f,
                    4 + Math.floorMod(Paint.frame(Tex.FIREBALL, time, 34f, true), 8),
                    0xFFFFFF, 0.9f * on);
            d.add(Tex.GLOW_CORE).sprite(pos, r * 0.9f, 0, Draw.argb(on, 0xFFF4E0));

            // Arcs around the mass, added one by one as the charge builds.
            int tick = Mth.floor(time);
            for (int k = 0; k < 3; k++) {
                // Arcs appear at charge 0, a quarter and a half.
                if (charge < 0.25f * k) break;
                Vec3 a = pos.add(Draw.dir(seed + tick, k).scale(r * 0.7));
                Vec3 b = pos.add(Draw.dir(seed + tick, k + 50).scale(r * 2.4));
                EpicC.branchBolt(d, seed + k, tick, a, b, 0.03f, CANNON_GOLD, 0.8f * charge * on,
                        false, 1, 0.35f);
            }

            // Streaks pulled into the mass - skipped near the camera when it is inside.
            Paint.stream(time, 0.08f, 8, life, (i, f, age) -> {
                Vec3 from = pos.add(Draw.dir(seed, i).scale(3.2));
                float k1 = Draw.easeIn(f), k2 = Draw.easeIn(Math.min(1f, f + 0.08f));
                Vec3 p = from.lerp(pos, k1), next = from.lerp(pos, k2);
                // Streaks within 1.2 of the camera are skipped when inside.
                if (inside && p.distanceTo(d.cam) < 1.2) return;
                Paint.along(d, Tex.STREAK, true, p, next.subtract(p), 0.3f, 0.06f,
                        i % 2 == 0 ? CANNON : 0xFFE0B0, Draw.hump(f));
            });
        }
    }

    /**
     * The discharge: the three sigils shatter and a layered beam (sheath, glow, flowing energy
     * and a bright core) fires along the aim direction, wrapped in a double helix and rings
     * travelling along it, with flash, shake and screen effects at the muzzle.
     */
    static final class CannonBeam extends Effect {

        private static final int CORE = 0xFFF6DA, GLOW = 0xFF8A3A, SHEATH = 0x5A1A08;
        private final float[] flow = new float[4];

        CannonBeam(Vfx.CueS2C c) {
            super(c);
            Shake.add(pos, 1.4f, 14);
            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Screen.flash(0xFFD8A0).at(pos, 32f).strength(0.4f).time(0, 1, 4).play();
            Screen.fov(6f).at(pos, 24f).time(1, 4, 8).play();
            // The lines focus at least 4 blocks ahead of the muzzle.
            Screen.lines(0xFFFFFF).at(pos, 10f).focus(pos.add(n.scale(Math.max(4f, size))))
                    .strength(0.5f).time(0, 8, 6).play();
            // The kick points back against the beam.
            Shake.kick(pos, n.scale(-1), 1.5f, 8);
        }

        @Override
        protected int tail() {
            return 4;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // size is the beam length.
            float len = size;
            Vec3 end = pos.add(n.scale(len));
            // The width opens over 2 ticks, then narrows. The square root keeps it wide longer:
            // halfway through the fade it is still 0.71.
            float wf = Draw.easeOut(Draw.ramp(time, 0, 2)) * Mth.sqrt(1f - Draw.ramp(time, 2, life + 4));
            if (wf <= 0.01f) return;

            // When the camera is at the muzzle, the beam starts a little ahead of it.
            boolean inside = d.cam.distanceTo(pos) < 2.2;
            // Within 2.2 of the muzzle, the beam starts 2 blocks ahead of it.
            Vec3 from = inside ? pos.add(n.scale(2.0)) : pos;

            // Muzzle flash and the three sigils shattering.
            float flash = 1f - Draw.ramp(time, 0, 4);
            Paint.flash(d, pos, 1.2f, 0xFFE0B0, 0.8f * flash * EpicC.near(d, pos, 1.2f, 3.5f));
            for (int k = 0; k < 3; k++) {
                Tex tex = k == 1 ? Tex.CIRCLE_ARCANE : Tex.CIRCLE_DEMON;
                // The shards reuse the charge's AT, RADIUS, SQUEEZE and spin, so they start where
                // the sigils were last drawn. Editing those in CannonCharge moves both effects
                // together. The angle is the one spin gives for time 16.
                EpicC.shatter(d, seed + k, tex, pos.add(n.scale(CannonCharge.AT[k])), n,
                        CannonCharge.RADIUS[k] * CannonCharge.SQUEEZE,
                        CannonCharge.spin(k, 16f), k == 1 ? CANNON_GOLD : CANNON,
                        inside && k == 0 ? 0.45f : 0.9f, time);
            }

            // The beam layers: a broad dark sheath, glow, scrolling energy and a bright core.
            float scroll = -time * 0.6f;
            flow[0] = 0;
            flow[1] = scroll;
            flow[2] = 1;
            // The second pair spans len / 6, one unit per 6 blocks of beam.
            flow[3] = scroll + len / 6f;
            d.alpha(Tex.BEAM).line(from, end, 2.5f * wf, Tex.FULL, false,
                    Draw.argb(0.45f, SHEATH), Draw.argb(0.35f, SHEATH));
            d.add(Tex.BEAM).line(from, end, 2.0f * wf, Tex.FULL, false,
                    Draw.argb(0.55f, GLOW), Draw.argb(0.45f, GLOW));
            d.add(Tex.BEAM_ENERGY).line(from, end, 1.1f * wf, flow, false,
                    Draw.argb(0.8f, CANNON_GOLD), Draw.argb(0.7f, CANNON_GOLD));
            d.add(Tex.BEAM_CORE).line(from, end, 0.26f * wf, Tex.FULL, false,
                    Draw.argb(0.95f, CORE), Draw.argb(0.9f, CORE));

            // Two spirals, gold and red, winding around the axis half a turn apart.
            float turns = Math.max(1f, len / 6f);
            // Ten points per turn, kept between 16 and 96. A 30-block beam gets 5 turns and 50
            // points.
            int pts = Math.min(96, Math.max(16, (int) (turns * 10)));
            for (int k = 0; k < 2; k++) {
                // A phase of k * PI puts the two spirals half a turn apart.
                EpicC.helix(d.add(Tex.STREAM), from, n,
                        1.25f * wf, 1.5f * wf, (float) from.distanceTo(end), turns,
                        time * 0.7f + k * Mth.PI,
                        pts, 0.16f * wf,
                        Draw.argb(0.75f, k == 0 ? CANNON_GOLD : CANNON), time * 0.8f);
            }

            // Rings travelling along the beam.
            for (int k = 0; k < 7; k++) {
                // Seven rings, evenly spaced, that travel along the beam and wrap back to the
                // muzzle. They fade as they go.
                float s = (k / 7f + time * 0.12f) % 1f;
                d.add(Tex.RING_SOFT).disc(pos.add(n.scale(s * len)), n,
                        Math.min(1.6f, 1.4f * wf * (0.8f + 0.4f * s)), 0, Tex.FULL,
                        Draw.argb(0.35f * (1f - s), CANNON));
            }
            d.add(Tex.FLARE).sprite(pos, 1.2f * wf, time * 0.05f,
                    Draw.argb(0.7f * EpicC.near(d, pos, 1.2f, 3.5f), 0xFFF0D0));
        }
    }

    /**
     * The explosion: a flash and a cluster of fireball sprites, a condensation ring, a
     * shockwave with dust and debris, a rising smoke column with a cap, sparks, fires on the
     * ground and a scorch that outlasts them.
     */
    static final class Explosion extends Effect {

        private static final int SMOKE_DARK = 0x2A2220, SMOKE_WARM = 0x5A3A28;
        private static final int CONDENSATION = 0xE8E2DA;

        private @Nullable Debris debris;

        Explosion(Vfx.CueS2C c) {
            super(c);
            Shake.add(pos, 0.5f * size, 16);
            Shake.kick(pos, Draw.UP, 2f, 8);
            Screen.flash(0xFFE0B0).at(pos, 48f).strength(0.45f).time(0, 1, 5).play();
            Screen.fov(5f).at(pos, 48f).time(1, 2, 8).play();
        }

        @Override
        protected void update() {
            // Debris is created one tick after the effect starts.
            if (age == 1) debris = new Debris(level, pos, seed, 28, 0.38f, 0.62f, 0.24f);
            // A second, longer shake.
            if (age == 3) Shake.add(pos, 0.25f * size, 30);
        }

        @Override
        protected int tail() {
            return 44;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float s = size;
            // A colour of 0 selects BLAST.
            int tint = color == 0 ? BLAST : color;
            Vec3 g = pos;

            Paint.flash(d, g.add(0, 0.6, 0), s * 0.9f, 0xFFF0D0,
                    0.7f * (1f - Draw.ramp(time, 0, 5)) * EpicC.near(d, g, 2f, 6f));

            // The blast: an expanding energy shell, then staggered fireball sprites.
            float fb = Draw.ramp(time, 0, 10);
            d.add(Tex.ENERGY).sphere(g, s * (0.35f + 0.55f * Draw.easeOut(fb)), 10, 20,
                    false, time * 0.02f, 3f, 0, 1.5f,
                    Draw.argb(0.55f * (1f - fb), 0xFFC070), 0.5f);
            for (int k = 0; k < 5; k++) {
                Vec3 off = new Vec3(signed(k, 1) * s * 0.3, 0.3 + rand(k, 2) * s * 0.35,
                        signed(k, 3) * s * 0.3);
                // Sprites start at 0, 1.2, 2.4, 3.6 and 4.8 ticks.
                float delay = k * 1.2f;
                if (time < delay) continue;
                Paint.sprite(d, Tex.EXPLOSION, true, g.add(off), s * (0.7f + 0.3f * rand(k, 4)),
                        rand(k, 5) * 6f, Paint.frame(Tex.EXPLOSION, time - delay, 13f, false),
                        0xFFFFFF, (1f - Draw.ramp(time - delay, 22, 26))
                                * EpicC.near(d, g.add(off), 1.5f, 4f));
            }

            // Condensation ring rising and widening.
            float cr = Draw.ramp(time, 1, 14);
            // Drawn only while the ramp is strictly between 0 and 1, from tick 1 to 14.
            if (cr > 0 && cr < 1) EpicC.torus(d.alpha(Tex.ENERGY), g.add(0, 1.2 + s * 0.4 * cr, 0), Draw.UP,
                    1f + s * 1.8f * Draw.easeOut(cr), 0.3f + 0.25f * cr, 32, 6,
                    time * 0.02f, 4f, Draw.argb(0.4f * (1f - cr), CONDENSATION));

            // Shockwave and dust ring.
            float wave = Draw.ramp(time, 0, 12);
            Paint.shockwave(d, g, s * 2.2f * Draw.easeOut(wave), 0, tint, 0.9f * (1f - wave));
            EpicC.dustRing(d, seed + 2, g, time, 0, 16, 1f, s * 2.6f, 18, 0x4A3A2E, 0.65f);

            // Debris and streaks arcing outward and falling.
            if (debris != null) debris.draw(d, time - 1, 1f);
            Paint.burst(time, 22, 16, 1, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // The vertical speed is always upward, at least 0.1.
                Vec3 vel = new Vec3(dv.x * 0.6, Math.abs(dv.y) * 0.5 + 0.1, dv.z * 0.6);
                // Position follows vel * age with a drop of 0.02 * age squared. Its rate of change
                // is vel minus 0.04 * age, so the next line passes that as the streak direction.
                // At age 10 the streak has dropped 2 blocks and its direction has lost 0.4
                // vertically.
                Vec3 p = g.add(vel.scale(age)).add(0, -0.02 * age * age, 0);
                Paint.along(d, Tex.STREAK, true, p, vel.add(0, -0.04 * age, 0),
                        0.3f, 0.06f, 0xFFC070, 1f - f);
            });

            // The smoke column rises and widens, then fades out after the effect's life.
            float rise = Draw.easeOut(Draw.ramp(time, 2, 34));
            // Fades in from tick 2 to 6 and out between life + 20 and life + 44. That end equals
            // the 44 returned by tail().
            float hold = Draw.ramp(time, 2, 6) * (1f - Draw.ramp(time, life + 20, life + 44));
            // The cap rises to 1 + 1.9 * size above the ground, and its radius widens from about
            // 0.3 to 0.55 of size.
            float capY = 1f + s * 1.90f * rise;
            float capR = s * 0.55f * (0.55f + 0.45f * rise);

            if (hold > 0) {
                // Column: sprite-based puffs stacked vertically.
                for (int j = 0; j < 7; j++) {
                    float q = j / 7f;
                    Vec3 p = g.add(Draw.noise(seed + j, time * 0.03f) * 0.3, capY * q,
                            Draw.noise(seed + 40 + j, time * 0.03f) * 0.3);
                    float sz = s * (0.32f + 0.12f * q) * (0.7f + 0.3f * rise);
                    float on = hold * EpicC.near(d, p, 1.5f, 4f);
                    Paint.sprite(d, Tex.SMOKE, false, p, sz, j + time * 0.01f, 5 + j % 4,
                            j % 2 == 0 ? SMOKE_DARK : SMOKE_WARM, 0.7f * on);
                }
                // Ring: sprite-based puffs orbiting capY.
                for (int j = 0; j < 12; j++) {
                    float ang = j * 6.2831855f / 12 + time * 0.01f;
                    // The ring wobbles up and down by 0.3, three times around the loop.
                    Vec3 p = g.add(Mth.cos(ang) * capR, capY + Mth.sin(ang * 3 + time * 0.05f) * 0.3,
                            Mth.sin(ang) * capR);
                    Paint.sprite(d, Tex.SMOKE, false, p, s * 0.42f * (0.7f + 0.3f * rise),
                            ang + time * 0.02f, 5 + j % 5, j % 3 == 0 ? SMOKE_WARM : SMOKE_DARK, 0.75f * hold
                            * EpicC.near(d, p, 1.5f, 4f));
                }
                // Cap: a dome of sprites.
                for (int j = 0; j < 5; j++) {
                    Vec3 p = g.add(signed(j, 21) * capR * 0.5, capY + s * 0.3f + rand(j, 22) * s * 0.2, signed(
                            j, 23) * capR * 0.5);
                    Paint.sprite(d, Tex.SMOKE, false, p, s * 0.5f * (0.7f + 0.3f * rise), j, 6 + j % 4,
                            SMOKE_DARK, 0.75f * hold * EpicC.near(d, p, 1.5f, 4f));
                }
                float fire = Draw.window(time, 2, 5, 10, 30);
                d.add(Tex.GLOW).sprite(g.add(0, capY, 0), capR * 1.4f, 0,
                        Draw.argb(0.45f * fire * EpicC.near(d, g.add(0, capY, 0), 2f, 5f), 0xFF7A2A));
                d.add(Tex.GLOW).sprite(g.add(0, capY * 0.4, 0), s * 0.6f, 0,
                        Draw.argb(0.35f * fire, 0xFFA040));
            }

            // Sparks drifting down from the cap.
            Paint.stream(time - 6, 0.3f, 26, 36, (i, f, age) -> {
                // Sparks start 6 ticks in and fall from the cap height to 0.2 above the ground.
                Vec3 p = g.add(signed(i, 31) * s * 1.2, capY * (1f - f) + 0.2, signed(i, 32) * s * 1.2);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(Draw.hump(f)
                        * EpicC.near(d, p, 1f, 2.5f), 0xFFA040));
            });

            // Fires on scattered spots on the ground.
            float burn = Draw.window(time, 2, 6, life, life + 30);
            for (int k = 0; k < 7; k++) {
                // The square root of the random value spreads the fires evenly over the disc of
                // radius 0.8 * size, instead of bunching them at the centre.
                float ang = rand(k, 41) * 6.2831855f, r = s * 0.8f * Mth.sqrt(rand(k, 42));
                Vec3 b = g.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
                Paint.flame(d, Tex.FIRE, true, b, 0.35f, 0.8f + 0.6f * rand(k, 43),
                        Paint.frame(Tex.FIRE, time + k * 3, 24f, true), CANNON_GOLD, 0.8f * burn);
            }
            // The scorch outlasts the fires and fades between life + 24 and life + 44.
            d.alpha(Tex.SCORCH).ground(g.add(0, 0.03, 0), s * 1.1f, rand(0, 8) * 6f,
                    Draw.argb(0.8f * (1f - Draw.ramp(time, life + 24, life + 44)), 0xFFFFFF));
        }
    }
}
