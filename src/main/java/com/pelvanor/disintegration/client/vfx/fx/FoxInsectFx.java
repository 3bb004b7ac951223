package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.species.BodyTints;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Fox fire and insect effects: a following fireball and its burst, the
 * mirage, a fire summon, venom strikes, a plated carapace, a hive, a wasp
 * dart and a magic sense pulse.
 */
final class FoxInsectFx {

    private FoxInsectFx() {
    }

    // Fox flame.
    static final int FOX = 0xFF9A3C, FOX_HOT = 0xFFD36A, FOX_WHITE = 0xFFF4D8, FOX_RIM = 0x9AC8FF;

    // Venom.
    static final int VENOM = 0x3CC8B4, POISON = 0x9AE05A, MORPHO = 0x4A8AFF;

    // Carapace.
    static final int CHITIN = 0x5A9A8A, CHITIN_DARK = 0x0E2420, DISTORT = 0x6AA8FF;

    // Hive.
    static final int AMBER = 0xB8741A, AMBER_HOT = 0xF0A030, HIVE_BLACK = 0x2A1A08;

    // Magic sense.
    static final int SENSE = 0x7FE6FF, SENSE_WHITE = 0xE8F8FF, SENSE_DEEP = 0x1A3A6A;


    /** A flying fireball dragging a flame trail behind it. */
    static final class FoxFire extends Flyer {
        FoxFire(Vfx.CueS2C c) { super(c, 12); }

        @Override
        protected void render(Draw d) {
            float time = time(d), a = alive(d);
            // The trail: two ribbons, then fireballs and flames along the path.
            ribbon(d, Tex.STREAM, true, 12, 0.34f, FOX_RIM, 0.22f * a);
            ribbon(d, Tex.STREAM, true, 10, 0.2f, FOX, 0.55f * a);
            for (int i = 1; i < path.size(); i++) {
                // k runs from just above 0 near the head to just under 1 at the tail. Index 0 is
                // skipped.
                float k = i / (float) path.size();
                Vec3 p = path.get(i).add(0, k * 0.18, 0);
                float on = a * (1 - k) * EpicC.near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.FIREBALL, true, p, 0.5f * (1 - k), rand(i, 1) * 6f,
                        Paint.frame(Tex.FIREBALL, time + i * 2f, 30f, true), 0xFFFFFF, 0.8f * on);
                if (i % 2 == 0)
                    Paint.flame(d, Tex.FIRE_COLOR, true, p.add(0, -0.1, 0), 0.16f, 0.4f * (1 - k),
                            Paint.frame(Tex.FIRE_COLOR, time + i * 3f, 30f, true), 0xFFFFFF, 0.6f * on);
            }
            // Once the ball has landed, only the fading trail is drawn.
            if (landed) return;
            Vec3 h = head(d).add(0.08 * Mth.sin(time * 1.3f + seed), 0.08 * Mth.sin(time * 1.7f), 0.08 * Mth.cos(time * 1.1f + seed));
            float on = a * EpicC.near(d, h, 0.8f, 2f);
            d.add(Tex.GLOW).sprite(h, 1.5f, 0, Draw.argb(0.35f * on, FOX_RIM));
            // The ball itself: a spinning fireball drawn from a slice of the sheet.
            Paint.sprite(d, Tex.FIREBALL, true, h, 0.75f, time * 0.2f, 4 + Math.floorMod(Paint.frame(Tex.FIREBALL, time, 34f, true), 8), 0xFFFFFF, on);
            d.add(Tex.GLOW).sprite(h, 0.9f, 0, Draw.argb(0.45f * on, FOX));
            d.add(Tex.GLOW_CORE).sprite(h, 0.32f, 0, Draw.argb(on, FOX_HOT));
            d.top(Tex.GLOW_CORE).sprite(h, 0.12f, 0, Draw.argb(on, FOX_WHITE));
        }
    }

    /** The fireball's detonation: an explosion, expanding rings, flames
     *  left burning on the ground, and sparks. */
    static final class FoxFireBurst extends Effect {
        FoxFireBurst(Vfx.CueS2C c) { super(c); }
        @Override protected int tail() { return 10; }

        @Override
        protected void render(Draw d) {
            float time = time(d), t = Draw.ramp(time, 0, life);
            float on = EpicC.near(d, pos, 1f, 2.5f);
            Paint.sprite(d, Tex.EXPLOSION, true, pos, 1f, rand(0, 1) * 6f, Paint.frame(Tex.EXPLOSION, time, 26f, false), 0xFFFFFF, (1 - Draw.ramp(t, 0.8f, 1)) * on);
            d.add(Tex.GLOW_CORE).sprite(pos, 0.5f, 0, Draw.argb((1 - Draw.ramp(time, 0, 4)) * on, FOX_HOT));
            d.add(Tex.RING_SOFT).sprite(pos, 0.3f + 1.3f * Draw.easeOut(t), 0, Draw.argb(0.7f * (1 - t) * on, FOX_RIM));
            d.add(Tex.RING_SOFT).sprite(pos, 0.2f + 0.9f * Draw.easeOut(t), 0, Draw.argb(0.6f * (1 - t) * on, FOX));
            // Flames left burning where it went off.
            float burn = Draw.window(time, 0, 2, 8, 14);
            for (int i = 0; i < 5; i++) {
                float ang = i * Mth.TWO_PI / 5 + rand(i, 2);
                Vec3 b = pos.add(Mth.cos(ang) * 0.35, -0.3, Mth.sin(ang) * 0.35);
                Paint.flame(d, Tex.FIRE_COLOR, true, b, 0.28f, 0.8f + 0.4f * rand(i, 3),
                        Paint.frame(Tex.FIRE_COLOR, time + i * 2f, 30f, true), 0xFFFFFF, burn * EpicC.near(d, b, 1f, 2.5f));
            }
            // Sparks thrown out and falling back.
            Paint.burst(time, 10, life, 1f, seed, (i, f, age) -> {
                float scale = f, outA = 1 - f;
                Vec3 dir = Draw.dir(seed, i);
                // Sparks go up first because dir.y is taken as positive, then the -scale² term
                // pulls them down. At f = 1 the height is |dir.y| * 1.1 - 0.5.
                Vec3 p = pos.add(dir.x * scale * 1.4, Math.abs(dir.y) * scale * 1.1 - scale * scale * 0.5, dir.z * scale * 1.4);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(outA, i % 3 == 0 ? FOX_RIM : FOX_HOT));
            });
            Paint.stream(time, 0.8f, 14, 10, (i, f, age) -> {
                Vec3 p = pos.add(signed(i, 5) * 0.5, f * 1.4, signed(i, 6) * 0.5);
                d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1f, 2.5f), FOX_HOT));
            });
        }
    }

    /** Two glowing twins split away from the caster, while fire coals
     *  circle the caster until the effect ends in a spray of embers. */
    static final class Mirage extends Effect {
        Mirage(Vfx.CueS2C c) {
            super(c);
            Screen.haze(0.3f).at(pos, 8f).time(0, 4, 8).play();
        }
        @Override protected boolean fadesOnEnd() { return true; }
        @Override protected int tail() { return 10; }

        @Override
        protected void update() {
            // A missing or dead caster ends the effect.
            Entity e = entity();
            // For the first two ticks a missing or dead caster does not end the effect.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            float h = e == null ? 1.8f : e.getBbHeight();
            // The twins move apart sideways to the camera and fade out.
            float split = Draw.ramp(time, 0, 10);
            if (split < 1 && !inside) {
                Vec3 across = EpicC.toCam(d, pos).cross(Draw.UP);
                // The cross product vanishes when the camera looks straight down the vertical, so
                // the x axis is used as the side instead.
                Vec3 side = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
                for (int k = -1; k <= 1; k += 2) {
                    Vec3 c = pos.add(side.scale(k * (0.2 + 1.2 * Draw.easeOut(split)))).add(0, h * 0.5, 0);
                    float a = (1 - Draw.easeIn(split)) * (0.75f + 0.25f * Mth.sin(time * 3f + k));
                    float waver = 0.04f * Mth.sin(time * 2.2f + k * 1.3f);
                    d.add(Tex.GLOW).sprite(c.x + waver, c.y, c.z, 0.42f, h * 0.6f, 0, Tex.FULL, Draw.argb(0.3f * a, FOX_HOT));
                    d.add(Tex.RING_SOFT).sprite(c.x + waver, c.y, c.z, 0.36f, h * 0.55f, 0, Tex.FULL, Draw.argb(0.55f * a, FOX_HOT));
                }
                // Sparks rising where the twins stand.
                Paint.burst(time - 5, 12, 14, 3f, seed + 2, (i, f, age) -> {
                    Vec3 p = pos.add(side.scale((i % 2 == 0 ? 1 : -1) * (1.2 + 0.4 * rand(i, 21))))
                            .add(signed(i, 22) * 0.3, h * rand(i, 23) + f * 0.8, signed(i, 24) * 0.3);
                    d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(1 - f, i % 3 == 0 ? FOX_RIM : FOX_HOT));
                });
            }
            if (e == null) return;
            // The coals fade in over 5 ticks and fade out from life - 4 to life + 8, within the
            // 10-tick tail. They also follow ending(d).
            float a = Draw.window(time, 0, 5, life - 4, life + 8) * ending(d);
            Vec3 at = feet(e, d, pos);
            for (int k = 0; k < 5; k++) {
                // Fire coals circling the caster.
                float ang = time * 0.12f + k * Mth.TWO_PI / 5;
                // Seen from inside, the coals orbit wider.
                float r = (inside ? 1.5f : 1f) + 0.2f * Mth.sin(time * 0.1f + k);
                Vec3 p = at.add(Mth.cos(ang) * r, 0.5 + k * 0.3 + 0.12 * Mth.sin(time * 0.2f + k), Mth.sin(ang) * r);
                Paint.sprite(d, Tex.FIRE_COLOR, true, p, 0.24f, 0, Paint.frame(Tex.FIRE_COLOR, time + k * 3f, 30f, true), 0xFFFFFF, 0.9f * a);
                d.add(Tex.GLOW).sprite(p, 0.5f, 0, Draw.argb(0.3f * a, FOX_RIM));
            }
            // Embers bursting out once the effect has ended.
            if (endedAt >= 0) {
                // et counts ticks since the end, with the partial tick added so the embers move
                // smoothly between ticks.
                float et = age - endedAt + d.partialTick;
                Paint.burst(et, 15, 12, 1f, seed + 5, (i, f, age) -> {
                    Vec3 p = at.add(Draw.dir(seed + 5, i).scale(0.6 + 1.2 * f)).add(0, 1 + 0.5 * f, 0);
                    d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(1 - f, FOX_HOT));
                });
            }
        }
    }

    /** Eight flame pillars rising from a ground circle. */
    static final class FireSummon extends Effect {
        FireSummon(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float[] oc = Paint.openClose(time, life, 5, 10);
            Paint.groundCircle(d, Tex.CIRCLE_ARCANE, pos, 1.2f * oc[0], time * 0.2f, FOX, 0.95f * oc[1]);
            // 8 flame pillars around the circle.
            float burn = Draw.window(time, 0, 3, 10, 22);
            for (int i = 0; i < 8; i++) {
                float ang = i * Mth.TWO_PI / 8 + rand(i, 1);
                Vec3 base = pos.add(Mth.cos(ang) * 0.45, -0.1, Mth.sin(ang) * 0.45);
                Paint.flame(d, Tex.FIRE_COLOR, true, base, 0.4f, 1.7f + 0.7f * rand(i, 2),
                        Paint.frame(Tex.FIRE_COLOR, time + i * 2f, 30f, true), 0xFFFFFF, burn);
            }
            Paint.flash(d, pos.add(0, 0.8, 0), 0.9f, FOX, 1 - Draw.ramp(time, 0, 8));
            Paint.stream(time, 0.5f, 16, life - 8, (i, f, age) -> {
                Vec3 p = pos.add(signed(i, 3) * 0.6, f * 2.4, signed(i, 4) * 0.6);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(Draw.hump(f), FOX_HOT));
            });
        }
    }

    /** A dart shooting toward the target, with venom streaming at its tip
     *  and a flare on impact. */
    static final class Sting extends Effect {
        Sting(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            Entity victim = target();
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            Vec3 to = middle(victim, d, pos.add(dir));
            Vec3 from = pos.add(0, 1, 0);

            // The shaft covers 80% of the way to the target.
            Vec3 run = to.subtract(from);
            Vec3 dashEnd = from.add(run.scale(0.8));
            float fade = 1 - t;
            // The shaft fades from transparent at the start to its full colour toward the target.
            d.add(Tex.BEAM).line(from, dashEnd, 0.30f * fade, Tex.FULL, false,
                    Draw.argb(0, MORPHO), Draw.argb(0.45f * fade, MORPHO));
            d.dark(Tex.BEAM_CORE).line(from, dashEnd, 0.10f * fade, Tex.FULL, false,
                    Draw.argb(0, 0x081018), Draw.argb(0.8f * fade, 0x081018));
            // When the start and target points coincide, +z stands in for the direction.
            Vec3 n = run.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : run.normalize();
            Vec3[] b = EpicC.basis(n);
            // Three shimmering venom jets running into the target.
            Vec3 tip0 = to.subtract(n.scale(1.4));
            for (int k = -1; k <= 1; k++) {
                float j = 0.035f * k * Mth.sin(time * 9 + k * 2f);
                Vec3 off = b[0].scale(j).add(b[1].scale(0.03f * Mth.cos(time * 7 + k)));
                d.add(Tex.BEAM).line(tip0.add(off), to.add(n.scale(0.3)).add(off), 0.035f * fade, Tex.FULL, false,
                        Draw.argb(0.2f * fade, VENOM), Draw.argb((k == 0 ? 1 : 0.5f) * fade, k == 0 ? 0xFFFFFF : VENOM));
            }

            float hit = 1 - Draw.ramp(time, 0, 5);
            Paint.flare(d, to, 0.9f * hit, 0.4f, VENOM, hit * EpicC.near(d, to, 1f, 2.5f));
            d.add(Tex.GLOW_CORE).sprite(to, 0.25f, 0, Draw.argb(hit, 0xE8FFF8));
        }
    }

    /** Venom landing on a body: a short bloom, falling droplets, rising
     *  poison motes, and a body tint for the effect's life. */
    static final class VenomHit extends Effect {
        VenomHit(Vfx.CueS2C c) { super(c); }

        @Override
        protected void update() {
            // Tint the body once, unless it already carries a tint.
            Entity e = entity();
            // The tint is only applied on age 1, and only when get returns -1. It lasts the
            // effect's life.
            if (age == 1 && e != null && BodyTints.get(e.getId()) == -1) BodyTints.set(e.getId(), 0xB0DCA8, life);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            Vec3 c = middle(e, d, pos);
            float w = e.getBbWidth(), h = e.getBbHeight();
            float on = EpicC.near(d, c, 1f, 2.5f);

            // The bloom on impact.
            float bloom = Draw.ramp(time, 0, 6);
            if (bloom < 1) {
                d.alpha(Tex.GLOW).sprite(c, 0.5f + 0.5f * bloom, 0, Draw.argb(0.5f * (1 - bloom) * on, 0x0A2A24));
                d.add(Tex.RING_SOFT).sprite(c, 0.2f + 0.9f * Draw.easeOut(bloom), 0, Draw.argb(0.8f * (1 - bloom) * on, VENOM));
                d.add(Tex.GLOW).sprite(c, 0.6f, 0, Draw.argb(0.5f * (1 - bloom) * on, VENOM));
            }

            // Droplets thrown out and falling back.
            Paint.burst(time, 12, 14, 1, seed, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed, i);
                // The same arc as the burst sparks: rising on |dir.y| and dropping by 0.9 f².
                Vec3 p = c.add(dir.x * f * 1.0, Math.abs(dir.y) * f * 0.8 - f * f * 0.9, dir.z * f * 1.0);
                Paint.sprite(d, Tex.DROPLET, true, p, 0.10f, 0, 0, i % 2 == 0 ? VENOM : POISON, (1 - f) * EpicC.near(d, p, 1f, 2.5f));
            });

            // Poison motes rising over the body.
            Paint.stream(time, 1.2f, 14, life - 6, (i, f, age) -> {
                Vec3 p = feet(e, d, pos).add(signed(i, 1) * w * 0.7, h * (0.2 + 0.7 * rand(i, 2)) + f * 0.6, signed(i, 3) * w * 0.7);
                float s = 0.06f + 0.05f * f;
                float a = EpicC.near(d, p, 1f, 2.5f);
                d.add(Tex.RING_SOFT).sprite(p, s, 0, Draw.argb(0.9f * (1 - Draw.ramp(f, 0.8f, 1)) * a, POISON));
                d.add(Tex.GLOW).sprite(p, s * 0.8f, 0, Draw.argb(0.4f * (1 - f) * a, POISON));
            });
        }
    }

    /** Armour plates fly in from around the body and lock onto it, followed
     *  by a field over the shell and a band sweeping up the body. */
    static final class Carapace extends Effect {
        private static final float SLAM = 4f;
        private static final int PLATES = 22;

        // Fibonacci-sphere directions for the plates.
        private final float[] ux = new float[PLATES], uy = new float[PLATES], uz = new float[PLATES];

        Carapace(Vfx.CueS2C c) {
            super(c);
            // Fibonacci sphere: y steps evenly from just under 1 to just over -1, and r is the
            // ring radius that keeps each point on the unit sphere. For k = 0, y = 1 - 1/22 ≈
            // 0.955 and r ≈ 0.298.
            for (int k = 0; k < PLATES; k++) {
                float y = 1 - 2 * (k + 0.5f) / PLATES;
                float r = Mth.sqrt(1 - y * y);
                // Stepping by the golden angle keeps neighbouring plates from lining up in a
                // column.
                float ang = k * 2.39996f; // golden angle
                ux[k] = Mth.cos(ang) * r;
                uy[k] = y;
                uz[k] = Mth.sin(ang) * r;
            }
        }

        @Override protected boolean fadesOnEnd() { return true; }
        @Override protected int tail() { return 10; }

        @Override
        protected void update() {
            // A missing or dead wearer ends the effect.
            Entity e = entity();
            // For the first two ticks a missing or dead wearer does not end the effect.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            // The plates lock on with a short freeze and a shake.
            if (age == 4) {
                // Age 4 matches SLAM, the tick every plate reaches the surface.
                HitStop.freeze(entityId, 1);
                Shake.add(pos, 0.35f, 5);
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return; // the hull needs a body to wrap
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            Vec3 c = middle(e, d, pos);
            float h = e.getBbHeight(), w = e.getBbWidth();
            float rx = w * 0.5f + 0.1f, ry = h * 0.5f + 0.02f; // a hair off the skin

            // Each plate flies in from outside the body on its own stagger
            // and settles onto the surface.
            float settle = 1 - Draw.ramp(time, 10, 18);
            if (settle > 0) {
                for (int k = 0; k < PLATES; k++) {
                    // Each plate's fade-in ends at t0, which is up to 2.2 times rand(k, 1). Its
                    // flight begins SLAM / 2 ticks earlier.
                    float t0 = SLAM * 0.55f * rand(k, 1);
                    // Every flight ends at tick SLAM whatever the stagger, so all plates land on
                    // the same tick as the freeze and shake in update.
                    float go = Draw.easeIn(Draw.ramp(time, t0 - SLAM * 0.5f, SLAM));
                    Vec3 u = new Vec3(ux[k], uy[k], uz[k]);
                    // The plate sits on an ellipsoid with rx across both x and z and ry up. It
                    // starts 2.4 blocks out along its own direction.
                    Vec3 p = c.add(ux[k] * rx, uy[k] * ry, uz[k] * rx).add(u.scale(2.4 * (1 - go)));
                    float a = Draw.ramp(time, t0 - SLAM * 0.5f, t0) * settle
                            * (inside ? EpicC.near(d, p, 0.6f, 1.6f) : 1);
                    // Plates that are almost invisible are skipped rather than drawn.
                    if (a <= 0.01f) continue;
                    // Spinning in flight, coming to rest as it lands.
                    Vec3 t = EpicC.turn(EpicC.basis(u)[0], u, (1 - go) * 3f + k);
                    EpicC.slab(d.alpha(Tex.IRON_PLATE), p, t, u, 0.20f, 0.035f, 0.17f, 0x6A8A84, a);
                    // A spark as the plate locks.
                    float lock = 1 - Draw.ramp(time, SLAM, 2 * SLAM);
                    // The lock spark only shows from SLAM to 2 * SLAM, after the plates have
                    // landed.
                    if (time >= SLAM && lock > 0) d.add(Tex.SPARK).sprite(p.add(u.scale(0.05)), 0.12f, 0, Draw.argb(lock * a, 0xE0FFF8));
                }
            }

            // The field over the shell, not drawn from inside.
            float field = Draw.window(time, SLAM, SLAM * 1.25f, 8, 16);
            if (field > 0 && !inside) {
                // The field grows from 1.1 to 1.25 times the larger radius between SLAM and tick
                // 16.
                float r = Math.max(rx, ry) * (1.1f + 0.15f * Draw.ramp(time, SLAM, 16));
                d.add(Tex.ENERGY).sphere(c, r, 12, 24, false, time * 0.02f, 3, 0, 1.5f, Draw.argb(0.45f * field, DISTORT), 0.98f);
            }
            // A band sweeping up the body, repeating every 40 ticks.
            float last = Draw.window(time, 12, 18, life - 10, life) * ending(d);
            // The band has a 40-tick cycle (SLAM * 6 + 16) and sweeps during the first 12 ticks of
            // it (SLAM * 3), so sweep < 1 only then. At time 50, (46 % 40) / 12 = 0.5, so the band
            // is at half height. Before SLAM the remainder is negative, but last is zero until
            // tick 12.
            float sweep = ((time - SLAM) % (SLAM * 6 + 16)) / (SLAM * 3);
            if (last > 0 && sweep < 1 && !inside) {
                Vec3 band = feet(e, d, pos).add(0, h * sweep, 0);
                d.add(Tex.RING_SOFT).ground(band, rx * 1.15f, 0, Draw.argb(0.4f * last * Draw.hump(sweep), 0xC8FFF0));
            }
        }
    }

    /** A glowing honeycomb grows behind the caster, then shatters and
     *  releases streams of darts. */
    static final class Hive extends Effect {
        private static final float OPEN = 6;
        private static final int STREAMS = 16;

        Hive(Vfx.CueS2C c) { super(c); }

        @Override
        protected void update() {
            // The shake fires on the tick the comb shatters, when t reaches 0 in render.
            if (age == OPEN) Shake.add(pos, 0.30f, 5);
        }

        @Override protected int tail() { return 6; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // t is negative while the comb is closed and counts ticks since it opened afterwards.
            float time = time(d), t = time - OPEN;
            Vec3 feet = feet(e, d, pos);
            Vec3 look = e == null ? new Vec3(0, 0, 1) : e.getViewVector(d.partialTick);
            Vec3 fwd = new Vec3(look.x, 0, look.z);
            // A view straight up or down has no flat component, so forward falls back to +z.
            fwd = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
            // The comb hangs behind the body near head height; seen from
            // inside, it is moved closer and higher up.
            boolean inside = viewedFromInside(d, e);
            Vec3 comb = feet.add(0, (e == null ? 1.8 : e.getBbHeight()) * 0.85, 0).subtract(fwd.scale(inside ? 0.2 : 0.9));
            // Seen from inside, the comb is lifted 1.6 blocks above its normal place.
            if (inside) comb = comb.add(0, 1.6, 0);

            float grow = Draw.easeOutBack(Draw.ramp(time, 0, 4));
            float r = 1.5f * grow;
            Vec3[] b = EpicC.basis(fwd);

            // The closed and shattered phases never draw in the same frame, because this branch
            // returns.
            if (t < 0) {
                // The closed comb: a dark backing, an amber glow and the hex pattern.
                float hot = 0.6f + 0.4f * Draw.ramp(time, 2, 6) + 0.15f * Mth.sin(time * 2.5f);
                d.alpha(Tex.GLOW).disc(comb.subtract(fwd.scale(0.03)), fwd, r * 1.2f, 0, Tex.FULL, Draw.argb(0.55f, HIVE_BLACK));
                d.add(Tex.GLOW).disc(comb, fwd, r * 1.15f, 0, Tex.FULL, Draw.argb(Math.min(1, 0.7f * hot), AMBER_HOT));
                d.add(Tex.HEX).patch(comb, fwd, r, 3f, 0, Draw.argb(0.5f * hot, AMBER));
                d.dark(Tex.HEX).patch(comb.add(fwd.scale(0.02)), fwd, r, 3f, 0, Draw.argb(0.95f, HIVE_BLACK));
                // Dark specks crawling on the comb.
                for (int k = 0; k < 7; k++) {
                    Vec3 p = comb.add(b[0].scale(r * 0.7 * signed(k, 31))).add(b[1].scale(r * 0.7 * signed(k, 32)))
                            .add(b[0].scale(0.06 * Mth.sin(time * 4 + k)));
                    d.alpha(Tex.GLOW).sprite(p, 0.14f, 0, Draw.argb(0.8f * grow, 0));
                }
                return;
            }

            // The comb shatters and the streams pour out.
            EpicC.shatter(d, seed, Tex.HEX, comb, fwd, 1.5f, 0, AMBER_HOT, 0.9f, t * 1.4f);
            Paint.flash(d, comb, 0.9f, AMBER_HOT, (1 - Draw.ramp(t, 0, 4)) * EpicC.near(d, comb, 1.2f, 3f));
            for (int k = 0; k < STREAMS; k++) {
                // Darts leave 0.25 ticks apart, so all 16 are out by t = 3.75. Each lives 16 ticks
                // and fades over the last 6.
                float t0 = k * 0.25f, age = t - t0;
                if (age < 0 || age > 16) continue;
                float fade = 1 - Draw.ramp(age, 10, 16);
                Vec3 start = comb.add(b[0].scale(r * 0.6 * signed(k, 41))).add(b[1].scale(r * 0.6 * signed(k, 42)));
                Vec3 head = dart(start, fwd, b, k, age);
                // The tail point is the same dart 1.5 ticks earlier, clamped so that it never
                // comes before the start.
                Vec3 back = dart(start, fwd, b, k, Math.max(0, age - 1.5f)); // a visible arc, not a teleport
                // Skip streaks passing right by the camera.
                if (head.distanceTo(d.cam) < 1) continue;
                d.add(Tex.BEAM).line(back, head, 0.06f, Tex.FULL, false, Draw.argb(0, AMBER_HOT), Draw.argb(0.8f * fade, AMBER_HOT));
                d.dark(Tex.BEAM_CORE).line(back.lerp(head, 0.6), head, 0.035f, Tex.FULL, false, Draw.argb(0.4f * fade, HIVE_BLACK), Draw.argb(0.95f * fade, HIVE_BLACK));
            }
        }

        private Vec3 dart(Vec3 start, Vec3 fwd, Vec3[] b, int k, float age) {
            // Darts move 0.55 blocks per tick forward and rise 0.06 per tick. At age 10 that is
            // 5.5 blocks out and 0.6 up.
            float s = 0.55f * age;
            Vec3 p = start.add(fwd.scale(s)).add(0, 0.06 * age, 0);
            if (k % 3 == 0) { // every third dart spirals around its path
                float ang = age * 0.6f + k;
                // The spiral radius grows to 0.8 over the first 4 ticks.
                p = p.add(b[0].scale(Mth.cos(ang) * 0.8 * Draw.ramp(age, 0, 4)))
                     .add(b[1].scale(Mth.sin(ang) * 0.8 * Draw.ramp(age, 0, 4)));
            } else p = p.add(b[0].scale(signed(k, 43) * 0.08 * age)); // the rest drift sideways
            return p;
        }
    }

    /** A tapered amber and black streak following the dart, with streaks
     *  around its head. */
    static final class WaspDart extends Follow {
        WaspDart(Vfx.CueS2C c) { super(c, 6); }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            Vec3[] t = trail(d, 0);
            int n = t.length;
            if (n < 2 || a <= 0.01f) return;
            float[] wd = new float[n], wa = new float[n], along = new float[n];
            int[] cd = new int[n], ca = new int[n];
            for (int i = 0; i < n; i++) {
                // n - 1 is at least 1 because of the length check above.
                float k = 1 - i / (float) (n - 1); // 1 at the head, 0 at the tail
                wd[i] = 0.06f * (0.3f + 0.7f * k);
                wa[i] = 0.12f * (0.3f + 0.7f * k);
                along[i] = i * 0.3f;
                float near = EpicC.near(d, t[i], 0.8f, 2f);
                cd[i] = Draw.argb(0.9f * a * k * near, HIVE_BLACK);
                ca[i] = Draw.argb(0.75f * a * k * near, AMBER_HOT);
            }
            d.add(Tex.BEAM).ribbon(t, n, wa, ca, along, false);
            d.dark(Tex.BEAM_CORE).ribbon(t, n, wd, cd, along, false);
            Vec3 v = t[0].subtract(t[1]);
            // If the head segment is shorter than 0.1 blocks, no head streaks are drawn.
            if (v.lengthSqr() < 1e-2) return;
            Vec3 nv = v.normalize();
            Vec3[] b = EpicC.basis(nv);
            for (int k = 0; k < 3; k++) { // three streaks around the head
                float ang = k * Mth.TWO_PI / 3 + seed;
                Vec3 off = b[0].scale(Mth.cos(ang) * 0.3).add(b[1].scale(Mth.sin(ang) * 0.3));
                // Each streak starts 0.6 blocks behind the head and 0.3 off its axis.
                Paint.along(d, Tex.STREAK, true, t[0].add(off).subtract(nv.scale(0.6)), nv, 0.5f, 0.02f, AMBER_HOT, 0.5f * a);
            }
        }
    }

    /** A detection pulse: a sigil over the caster, an expanding dome, and a
     *  mark on every living entity the dome reaches. */
    static final class MagicSense extends Effect {
        private static final float RANGE = 24f;
        private static final int MAX = 24;

        // Sensed entity ids and the age each one was found at.
        private final int[] sensed = new int[MAX];
        private final float[] sensedAt = new float[MAX];
        private int count;

        MagicSense(Vfx.CueS2C c) {
            super(c);
            Screen.vignette(SENSE_DEEP).at(pos.add(0, 1.6, 0), 5f).strength(0.3f).time(2, 6, 10).play();
        }

        @Override
        protected void update() {
            // The scan stops for good once MAX entities are held, and it runs on even ages only.
            if (level == null || count >= MAX || age % 2 != 0) return; // sample every other tick
            // This is the same radius formula the dome uses in render, so an entity is marked
            // about when the dome edge reaches it.
            float r = RANGE * Draw.easeOut(Draw.ramp(age, 2, life));
            Entity self = entity();
            // The box is a cube of half-size r around pos. The distance check below trims it to a
            // sphere.
            for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(r))) {
                if (count >= MAX) break;
                // The caster is never marked.
                if (le == self || le.position().distanceTo(pos) > r) continue;
                boolean seen = false;
                // An entity found on an earlier scan keeps its first sensedAt.
                for (int i = 0; i < count; i++) if (sensed[i] == le.getId()) seen = true;
                if (!seen) {
                    sensed[count] = le.getId();
                    sensedAt[count++] = age;
                }
            }
        }

        @Override protected int tail() { return 14; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            float a = Draw.window(time, 0, 3, life - 8, life);
            // The sigil above the caster's head: two turning triangles and a glyph ring.
            if (!viewedFromInside(d, e)) {
                float open = Draw.easeOutBack(Draw.ramp(time, 1, 6));
                Vec3 c = at.add(0, h + 0.85, 0);
                Vec3 n = EpicC.toCam(d, c);
                Vec3[] b = EpicC.basis(n);
                float r = 0.5f * open;
                d.alpha(Tex.GLOW).sprite(c, 0.95f * open, 0, Draw.argb(0.45f * a, SENSE_DEEP));
                for (int tri = 0; tri < 2; tri++) {
                    for (int k = 0; k < 3; k++) {
                        float a0 = time * 0.03f + tri * Mth.PI / 3 + k * Mth.TWO_PI / 3;
                        float a1 = a0 + Mth.TWO_PI / 3;
                        Vec3 p0 = c.add(b[0].scale(Mth.cos(a0) * r)).add(b[1].scale(Mth.sin(a0) * r));
                        Vec3 p1 = c.add(b[0].scale(Mth.cos(a1) * r)).add(b[1].scale(Mth.sin(a1) * r));
                        d.add(Tex.BEAM).line(p0, p1, 0.035f, Tex.FULL, false, Draw.argb(0.9f * a, SENSE_WHITE), Draw.argb(0.9f * a, SENSE_WHITE));
                    }
                }
                EpicC.glyphRing(d, c, n, 0.72f * open, 0.07f, -time * 0.05f, SENSE_DEEP, SENSE, a);
                d.add(Tex.GLOW).sprite(c, 1.1f * open, 0, Draw.argb(0.25f * a, SENSE));
            }
            // The expanding dome and its ground ring.
            float w = Draw.ramp(time, 2, life);
            float r = RANGE * Draw.easeOut(w);
            d.add(Tex.RING_SHARP).ground(at.add(0, 0.1, 0), r, 0, Draw.argb(0.8f * (1 - w), SENSE));
            d.add(Tex.ENERGY).sphere(at, r, 8, 32, true, 0, 6, 0, 2, Draw.argb(0.25f * (1 - w), SENSE), 1);
            if (level == null) return;
            // Each sensed entity is marked for a few ticks after it was found.
            for (int i = 0; i < count; i++) {
                // Marks show for 14 ticks after detection: 2 ticks fading in, full until 8, gone
                // by 14.
                float st = time - sensedAt[i];
                float on = Draw.window(st, 0, 2, 8, 14);
                if (on <= 0) continue;
                // An id whose entity has left the level is skipped.
                Entity s = level.getEntity(sensed[i]);
                if (s == null) continue;
                Vec3 m = middle(s, d, s.position());
                float sz = Math.max(s.getBbHeight(), s.getBbWidth()) * 0.62f;
                float k = on * EpicC.near(d, m, 1f, 2.5f);
                d.add(Tex.RING_SOFT).sprite(m.x, m.y, m.z, Math.max(0.4f, s.getBbWidth() * 0.75f), sz, 0, Tex.FULL, Draw.argb(0.7f * k, SENSE_WHITE));
                d.add(Tex.GLOW).sprite(m, sz * 1.2f, 0, Draw.argb(0.18f * k, SENSE));
            }
        }
    }

}
