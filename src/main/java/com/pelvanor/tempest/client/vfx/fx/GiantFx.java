package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Rock and dust effects for the giant's stomp, hurl and titan skills. */
final class GiantFx {
    /** Rock palette: earthy browns, a magma glow and a pale wind tint. */
    static final int EARTH = 0xD8A060, DUST = 0xA8906A, MAGMA = 0xFFA040, WIND = 0xF0F4FF;
    private static final int DUST_DARK = 0x6A5A48;

    private GiantFx() {
    }

    /** Rock atlas cells used for loose rocks; cells 3, 9 and 14 are left out. */
    private static final int[] BARE_ROCK = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};

    /**
     * floorMod wraps any int, negative ones included, onto the 13 allowed cells. For example, -1
     * gives cell 15 and 13 gives cell 0.
     */
    static int bareRock(int i) {
        return BARE_ROCK[Math.floorMod(i, BARE_ROCK.length)];
    }

    /** A lingering impact site: a cracked glowing floor, a fading shockwave ground-ring, blown rocks + dust settling. */
    static void crater(Draw d, long seed, Vec3 at, float e, int life, float radius, int light, int dust, int ring) {
        // k stays at 1 until e reaches life - 12, then falls to 0 by life. Only the base crack
        // decal uses it.
        float k = 1f - Draw.ramp(e, life - 12f, (float) life);
        // The crack and its glow share the rotation rand(seed, 0, 1) * 6 so the glow lines up with
        // the cracks. The decals are lifted 0.03, 0.05 and 0.08 so they stack in a fixed order.
        d.alpha(Tex.CRACK).ground(at.add(0, 0.03, 0), radius * 0.95f, Draw.rand(seed, 0, 1) * 6f,
                Draw.argb(0.95f * k, 0xFFFFFF));
        d.add(Tex.CRACK_GLOW).ground(at.add(0, 0.05, 0), radius * 0.95f, Draw.rand(seed, 0, 1) * 6f, Draw.argb(0.8f * (1f - Draw.ramp(e, 0, 16f)), light));
        float s = Draw.ramp(e, 0, 9f);
        Paint.shockwave(d, at, radius * 1.2f * Draw.easeOut(s), 0, ring, 0.85f * (1f - s));
        d.add(Tex.RING_SHARP).ground(at.add(0, 0.08, 0), radius * 1.6f * Draw.easeOut(Draw.ramp(e, 0, 6f)), 0,
                Draw.argb(0.7f * (1f - Draw.ramp(e, 0, 6f)), ring));
        Paint.flash(d, at.add(0, 0.4, 0), radius * 0.45f, light, 1f - Draw.ramp(e, 0, 5f));
        // Blown rocks arc up out of the crater and fall back, fading near the end of their flight.
        Paint.burst(e, 16, 20, 2, seed, (i, f, a) -> {
            float ang = Draw.rand(seed, i, 2) * Mth.TWO_PI;
            float rr = 0.1f + 0.14f * Draw.rand(seed, i, 3), up = 0.28f + 0.2f * Draw.rand(seed, i, 4);
            // Height follows up * a - 0.035 * a², a parabola. With up = 0.28 a rock peaks at a =
            // 4, height 0.56, and is back at ground level at a = 8.
            Vec3 p = at.add(Mth.cos(ang) * (0.4 + rr * a), up * a - 0.035 * a * a, Mth.sin(ang) * (0.4 + rr * a));
            // Rocks more than 0.2 below the centre have fallen through the floor, so they are not
            // drawn.
            if (p.y < at.y - 0.2) return;
            // Even and odd rocks spin in opposite directions.
            Paint.sprite(d, Tex.ROCKS, false, p, 0.14f + 0.14f * Draw.rand(seed, i, 5), a * 0.25f * (i % 2 == 0 ? 1 : -1), bareRock(i), 0xFFFFFF, 1f - Draw.ramp(f, 0.8f, 1f));
        });
        // A dust drift creeping out along the ground, fading away.
        Paint.burst(e, 14, 26, 3, seed + 1, (i, f, a) -> {
            // Dividing by 14 matches the burst count, so the drifts sit evenly round the circle,
            // each nudged by up to 0.3 rad.
            float ang = i * Mth.TWO_PI / 14 + Draw.rand(seed + 1, i, 6) * 0.3f, rr = radius * (0.5f + 0.7f * Draw.easeOut(f));
            Vec3 p = at.add(Mth.cos(ang) * rr, 0.3 + f * 0.7, Mth.sin(ang) * rr);
            Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + 1.1f * f, ang, (int) (f * 15), dust, 0.55f * Draw.hump(f));
        });
    }

    /**
     * ROCK GROWTH: {@code rings} of rock spikes burst up from the ground around {@code at}, outer rings later,
     * each lit from below with a puff of dust. After {@code hold} they sink back and fade instead of lingering.
     */
    static void heave(Draw d, long seed, Vec3 at, float e, float radius, int rings, float height, float hold, int glow) {
        // e is time since the caller's impact. Below zero nothing has risen yet.
        if (e < 0f) return;
        for (int r = 0; r < rings; r++) {
            // Ring radii run from 0.35 to 1.0 of radius. With rings = 2 they sit at 0.675 and 1.0
            // times radius. A single ring sits at the full radius.
            float ring = radius * (0.35f + 0.65f * (r + 1) / (float) rings);
            int count = 8 + 4 * r;
            // Start delay scales with ring distance, so outer rings rise later. The outermost ring
            // starts at 6 ticks, and with two rings the inner one starts at about 4.05.
            float t0 = 6f * ring / radius;
            for (int i = 0; i < count; i++) {
                // Seed index r * 50 + i gives each spike its own random values only while count
                // stays below 50, that is r up to 10.
                float t = t0 + 0.4f * Draw.rand(seed, r * 50 + i, 1);
                float grow = Draw.easeOutBack(Draw.ramp(e, t, t + 2f));        // very fast burst with a slight overshoot
                float fade = Draw.easeIn(Draw.ramp(e, t + hold, t + hold + 10f)); // then sink and dissolve — not stick around
                // Each spike is 0.9 to 1.8 times height. Later rings are scaled down, for example
                // by 0.85 for r = 1 of 2.
                float h = height * (0.9f + 0.9f * Draw.rand(seed, r * 50 + i, 2)) * (1f - 0.3f * r / rings) * grow * (1f - fade);
                if (h <= 0.02f) continue; // fully sunk / not yet risen
                float ang = Mth.TWO_PI * i / count + 0.35f * Draw.signed(seed, r * 50 + i, 3);
                float out = ring * (0.9f + 0.2f * Draw.rand(seed, r * 50 + i, 4));
                // The base is sunk by a quarter of the height so the spike's root stays hidden
                // below the ground.
                Vec3 dir = new Vec3(Mth.cos(ang), 0, Mth.sin(ang)), base = at.add(dir.scale(out)).add(0, -0.25 * h, 0);
                // The axis leans outward from the centre, plus a small random tilt.
                Vec3 axis = Draw.UP.add(dir.scale(0.45 + 0.3 * Draw.rand(seed, r * 50 + i, 5))).add(Draw.dir(seed, r * 50 + i).scale(0.15));
                float rad = height * (0.28f + 0.14f * Draw.rand(seed, r * 50 + i, 6));
                // Spawns quickly, lingers only briefly, then sinks + fades (the shrinking h/fade).
                EpicC.spike(d.solid(Tex.ROCK_FACE), base, axis, rad, h * 1.25f, 5, Draw.rand(seed, r * 50 + i, 7) * 6f, 0xFFFFFF, 1f);
                float lit = 1f - Draw.ramp(e, t, t + 10f);
                // base + 0.25 * h brings the glow back to ground level, which base had been sunk
                // below.
                if (lit > 0) d.add(Tex.GLOW).ground(base.add(0, 0.25 * h + 0.05, 0), rad * 3f, 0, Draw.argb(0.45f * lit, glow));
                float puff = Draw.ramp(e, t, t + 9f);
                // The dust puff only exists for the first 9 ticks after the spike starts.
                if (puff < 1.0f) {
                    Vec3 pu = base.add(dir.scale(0.3)).add(0, 0.25 * h + 0.4 + 0.5 * puff, 0);
                    Paint.sprite(d, Tex.SMOKE, false, pu, rad * 2.2f * (0.6f + puff), ang, (int) (puff * 15), DUST, 0.55f * Draw.hump(puff) * EpicC.near(d, pu, 1f, 2.5f));
                }
            }
        }
    }

    /**
     * GIANT STOMP: a wind-up tell on the ground, then the impact cracks and scorches the sampled ground,
     * heaves rock spikes and slabs, and raises dust. Non-player casters get a lighter ground burst instead
     * of the aftershock rings.
     */
    static final class Quake extends Effect {
        private static final float IMPACT = 6f; // ticks of wind-up before the impact
        private static final int CRACK_LIGHT = 0xFFB060, DIRT = 0xA8794E, AURA = 0x6AA8FF;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;

        Quake(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            Vec3 at = landing().clear(pos, 1f);
            // The ground is sampled once. Its radius is at least 6.5 so the patch covers the crack
            // decal, which grows to 6.5.
            if (age == 1 && level != null)
                ground = Ground.sample(level, at, Math.max(6.5f, 1.5f + size * 1.5f), 16);
            // the stamp windup shake
            if (age < IMPACT && age % 2 == 0) Shake.add(at, 0.15f + 0.1f * age, 4);
            // age is an int, so the cast makes the impact block fire exactly once, at age 6.
            if (age == (int) IMPACT) {
                EpicB.strike(at, 2, CRACK_LIGHT, new Vec3(0, -1, 0));
                Shake.add(at, 2f, 18);
                HitStop.freeze(entityId, 3);
                Screen.fov(9f).at(at, 32f).time(1, 2, 6).play();
                debris = new Debris(level, at, seed, 28, 0.34f, 0.6f, 0.24f);
            }
            // The hurt check runs on ages 6 to 12 inclusive, seven ticks.
            if (age >= IMPACT && age <= IMPACT + 6) EpicB.whiteHurt(level, at, size + 0.5, 2.5, entityId, 3); // the hit window
        }

        @Override
        protected int tail() {
            return 100;
        }

        @Override
        protected void render(Draw d) {
            Vec3 at = landing().clear(pos, 1f); // the footprint
            float e = time(d), t = e - IMPACT;  // < 0 = the STAMP TELL; else the SETTLE
            float r = size;
            if (t < 0) { // Wind-up: a gather ring, a pulsing crack glow, loose rocks lifting and dust drawing in.
                float w = Draw.ramp(e, 0, IMPACT);
                EpicB.gather(d, seed + 2, at.add(0, 0.6, 0), at, e, 0, IMPACT, 3.5f, CRACK_LIGHT, 0.8f);
                d.add(Tex.CRACK_GLOW).ground(at.add(0, 0.05, 0), 1.6f * w, rand(0, 1) * 6f, Draw.argb(0.6f * w * (0.6f + 0.4f * Mth.sin(e * 2f)), CRACK_LIGHT));
                for (int i = 0; i < 14; i++) {
                    float ang = rand(i, 11) * Mth.TWO_PI, rr = 1f + 2.5f * rand(i, 12);
                    Vec3 pos = at.add(Mth.cos(ang) * rr, 0.05 + 0.6 * w * rand(i, 13), Mth.sin(ang) * rr); // rises as the wind-up builds
                    Paint.sprite(d, Tex.ROCKS, false, pos, 0.06f + 0.05f * rand(i, 14), e * 0.1f + i, bareRock(i), 0xFFFFFF, w);
                }
                Paint.stream(e, 0.5f, 10f, IMPACT, (i2, f, a) -> {
                    float ang = rand(i2, 15) * Mth.TWO_PI, rr = 1.2f + 2f * rand(i2, 16);
                    Vec3 pos = at.add(Mth.cos(ang) * rr, 0.1 + f * 0.8, Mth.sin(ang) * rr);
                    Paint.sprite(d, Tex.SMOKE, false, pos, 0.3f + 0.3f * f, i2, (int) (f * 15), DUST, 0.4f * Draw.hump(f) * EpicC.near(d, pos, 1f, 2.5f));
                }); // rising dust around the patch
                return;
            }
            // ── SETTLE ──
            float k = 1f - Draw.ramp(t, life - IMPACT + 50f, (float) (life - IMPACT + 94));
            float rot = rand(0, 1) * 6f; // one rotation shared by the crack decals
            // The crater radius reaches 6.5 within 5 ticks of impact.
            float crateR = 6.5f * Draw.easeOut(Draw.ramp(t, 0, 5f));
            EpicB.peak(d, at.add(0, 0.6, 0), t, 1.3f, CRACK_LIGHT, EpicC.near(d, at, 1.5f, 3.5f));
            // A null entity also counts as a creature, since instanceof is false for null.
            boolean creature = !(entity() instanceof Player);
            if (creature) {
                GroundBurst.puffs(d, seed + 41, at, t, 0, 22f, 1f, r * 1.4f, 16, DUST, 0.65f);
            } else {
                EpicB.aftershock(d, ground, seed, at, t, r * 1.7f, 0xE8D8B8, 0.8f);
            }
            EpicB.smoke(d, seed + 21, at, t, 8f, life - IMPACT + 80f, r * 0.6f, 2.4f, DUST, 0.3f * k);
            EpicB.embers(d, seed + 23, at, t, 2f, life - IMPACT + 50f, crateR * 0.6f, 1.2f, 0.05f, CRACK_LIGHT, 0.6f * k);
            // Cracked, scorched ground over the sampled footprint.
            if (ground != null) {
                ground.decal(d.alpha(Tex.CRACK), at, crateR, rot, Tex.FULL, Draw.argb(0.95f * k, 0xFFFFFF));
                ground.decal(d.alpha(Tex.CRACK), at, crateR * 0.6f, rot + 2.1f, Tex.FULL, Draw.argb(0.85f * k, 0xFFFFFF));
                ground.decal(d.add(Tex.CRACK_GLOW), at, crateR, rot, Tex.FULL,
                        Draw.argb(0.85f * (0.3f + 0.7f * (1f - Draw.ramp(t, 0, 30f))) * (1f - Draw.ramp(t, 30f, 80f)), CRACK_LIGHT)); // glow dims over 30 ticks, then fades out by 80
                ground.decal(d.alpha(Tex.SCORCH), at, 2.2f, rot + 1f, Tex.FULL, Draw.argb(0.5f * k, 0x2A2016));
                float crest = r * Draw.ramp(t, 0, 6f);
                // The aura ring is skipped after 7 ticks, when its alpha has reached zero.
                if (!creature && t < 7f) {
                    // The inner edge is clamped at zero while crest is still under 0.7.
                    ground.ring(d.add(Tex.RING_SOFT), at, Math.max(0f, crest - 0.7f), crest, 48, 0f, 1f,
                            Draw.argb(0f, AURA), Draw.argb(0.55f * (1f - Draw.ramp(t, 4f, 7f)), AURA));
                }
                float dr = 1.5f + r * 1.5f * Draw.easeOut(Draw.ramp(t, 0, 14f));
                if (!creature) {
                    ground.ring(d.alpha(Tex.RING_SOFT), at, Math.max(0f, dr - 1.4f), dr, 48, 0f, 1f,
                            Draw.argb(0f, DIRT), Draw.argb(0.5f * (1f - Draw.ramp(t, 0, 14f)), DIRT));
                }
            }
            if (!creature) {
                Paint.shockwave(d, at, r * 1.1f * Draw.easeOut(Draw.ramp(t, 0, 9f)), 0, 0xE8D8B8, 0.3f * (1f - Draw.ramp(t, 0, 9f)));
            }
            Paint.flash(d, at.add(0, 0.4, 0), 2.3f, CRACK_LIGHT, (1f - Draw.ramp(t, 0, 5f)) * EpicC.near(d, at, 1.5f, 3.5f));
            heave(d, seed + 5, at, t, r, 2, 1f, 8f, CRACK_LIGHT);
            // Five slabs of ground tipping up around the footprint, then settling back.
            float tip = Draw.easeOutBack(Draw.ramp(t, 0, 2f)) * (1f - Draw.easeIn(Draw.ramp(t, 12f, 22f)));
            if (tip > 0.01f) {
                for (int j = 0; j < 5; j++) {
                    float ang = j * Mth.TWO_PI / 5 + rand(j, 21);
                    Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                    float lean = 0.9f * tip;
                    // The normal tilts away from the centre by lean radians, about 0.9 at full
                    // tip.
                    Vec3 normal = Draw.UP.scale(Mth.cos(lean)).subtract(out.scale(Mth.sin(lean)));
                    // The slab centre rises with the tilt so the tipped edge clears the ground.
                    Vec3 c = at.add(out.scale(1.3 + 0.3 * rand(j, 22))).add(0, 0.1 + 0.35 * Mth.sin(lean), 0);
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c, out.cross(Draw.UP), normal, 0.55f, 0.12f, 0.45f, 0xFFFFFF, 1f);
                }
            }
            // debris is only created at the impact tick in update, so it can still be null here.
            if (debris != null) debris.draw(d, t, 1f);
            if (!creature) EpicC.dustRing(d, seed + 3, at, t, 0, 18f, 1.5f, r * 1.6f, 18, DUST, 0.65f);
            // Falling dust starts 4 ticks after impact.
            Paint.stream(t - 4f, 0.5f, 18f, 14f, (i2, f, a) -> { // dust falling back over the footprint
                // The square root spreads the dust evenly over the disc's area instead of bunching
                // it at the centre.
                float ang = rand(i2, 31) * Mth.TWO_PI, rr = r * Mth.sqrt(rand(i2, 32));
                Vec3 pos = at.add(Mth.cos(ang) * rr, 2.2 * (1f - f), Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.SMOKE, false, pos, 0.25f, i2, 8 + i2 % 6, DUST, 0.3f * Draw.hump(f) * EpicC.near(d, pos, 1f, 2.5f));
            });
        }
    }

    /**
     * A cloudy dust streak trailing behind a hurled target, with a kick ring at the launch point and a
     * cross-shaped flash at the head.
     */
    static final class HurlTrail extends Follow {
        HurlTrail(Vfx.CueS2C c) {
            super(c, 12);
        }

        /** A dust ribbon along {@code pts}, widest and strongest at the head and fading toward the tail. */
        private static void dustStreak(Draw d, Vec3[] pts, float halfW, int tint, float a) {
            int m = pts.length;
            // A ribbon needs at least two points. Near-invisible streaks are skipped.
            if (m < 2 || a <= 0.004f) return;
            float[] w = new float[m];
            float[] v = new float[m];
            int[] c = new int[m];
            float L = 0;
            for (int i = 0; i < m; i++) {
                if (i > 0) L += (float) pts[i].distanceTo(pts[i - 1]);
                // t is 1 at the head (index 0) and 0 at the tail. With m = 5, point 2 gets t = 0.5
                // and width 0.7 * halfW.
                float t = 1f - i / (float) (m - 1);
                w[i] = halfW * (0.4f + 0.6f * t);
                c[i] = Draw.argb(a * t * EpicC.near(d, pts[i], 1f, 2.5f), tint);
                // The texture coordinate follows the accumulated path length, so the texture does
                // not stretch with point spacing.
                v[i] = L * 0.3f;
            }
            d.alpha(Tex.WIND).ribbon(pts, m, w, c, v, true);
        }

        @Override
        protected void render(Draw d) {
            float e = time(d), a = alive(d);
            EpicC.dustRing(d, seed, pos, e, 0, 14f, 1.5f, 3.5f, 16, DUST, 0.7f); // the launch kick: a ground dust ring
            float bl = 1f - Draw.ramp(e, 0, 8f); // fades over the first 8 ticks
            if (bl > 0) {
                // min(1, 3 * bl) keeps the crack fully opaque until bl drops below 1/3, about tick
                // 5.3, then fades it over the last ~2.7 ticks.
                d.alpha(Tex.CRACK).ground(pos.add(0, 0.03, 0), 1.4f, rand(0, 3) * 6f, Draw.argb(0.8f * Math.min(1f, 3f * bl), 0x2A2016));
                // The ring expands from 0.5 to 3.5 as bl falls.
                d.add(Tex.RING_SHARP).ground(pos.add(0, 0.06, 0), 0.5f + 3f * Draw.easeOut(1f - bl), 0, Draw.argb(0.5f * bl, 0xE8D8B8));
            }
            Vec3[] core = trail(d, 0),                                // the main dust mass
                    veil = trail(d, 0.3f);                            // a fainter, slightly trailing layer
            dustStreak(d, core, 0.8f, DUST_DARK, 0.55f * a);
            streak(d, core, Tex.WIND, 0.9f, 0xF0F4FF, 0.8f * a);
            streak(d, veil, Tex.WIND, 0.5f, 0xF0F4FF, 0.55f * a);
            // Puffs go on every other point, starting from the second.
            for (int i = 1; i < core.length; i += 2) {                // wispy dust puffs along the trail, fading head→tail
                float k = i / (float) core.length;
                Paint.sprite(d, Tex.SMOKE, false, core[i], 0.45f + 0.7f * k, i, (int) (k * 12), DUST, 0.6f * a * (1f - k) * EpicC.near(d, core[i], 1f, 2.5f));
            }
            // head flash: four streaks around the head, offset off the trail axis in a cross
            if (core.length > 1) {
                // core[0] minus core[1] is the direction of travel at the head.
                Vec3 hh = core[0], t = core[0].subtract(core[1]);
                // Coincident head points would give a zero vector, which cannot be normalized.
                if (t.lengthSqr() > 1e-4) {
                    Vec3 dir = t.normalize();
                    Vec3[] bs = EpicC.basis(dir);
                    for (int j = 0; j < 4; j++) {
                        // j = 0..3 picks +bs[0], +bs[1], -bs[0], -bs[1], giving a cross.
                        Vec3 off = bs[j % 2].scale(0.6 * (j < 2 ? 1 : -1));
                        // The streaks are pulled 0.8 back from the head along the travel
                        // direction.
                        Paint.along(d, Tex.STREAK, true, hh.add(off).subtract(dir.scale(0.8)), dir, 0.7f, 0.04f, 0xFFFFFF, 0.6f * a);
                    }
                }
            }
        }
    }

    /** The hurled target slams down: crater, scar, settling dust, a small rock heave and debris. */
    static final class HurlImpact extends Effect {
        private @Nullable Debris debris;

        HurlImpact(Vfx.CueS2C c) {
            super(c);
            // These run once when the effect is created, not every tick.
            Shake.add(pos, 1f, 12);
            EpicB.whiteOne(entityId, 2);
            EpicB.strike(pos, 1, 0xE8D8B8, new Vec3(0, -1, 0));
        }

        @Override
        protected void update() {
            Vec3 at = landing().clear(pos, 1f);
            // Debris is made at age 1, and render draws it at e - 1, so its clock starts near
            // zero.
            if (age == 1) debris = new Debris(level, at, seed, 16, 0.24f, 0.5f, 0.2f);
        }

        @Override
        protected int tail() {
            return 60;
        }

        @Override
        protected void render(Draw d) {
            Vec3 at = landing().clear(pos, 1f);
            float e = time(d);
            crater(d, seed, at, e, life, size, EARTH, DUST, 0xE8D8B8); // crack + ring + flash + flying rocks + dust drift
            EpicB.peak(d, at.add(0, 0.5, 0), e, 0.6f, EARTH, EpicC.near(d, at, 1.2f, 3f));
            EpicB.scar(d, Tex.CRACK, false, at, size * 1.1f + 0.6f, rand(0, 17) * 6f, e, 1f, 2f, life + 60f, 0x2A2016, 0.8f);
            EpicB.smoke(d, seed + 19, at, e, 3f, life + 40f, size * 0.6f + 0.4f, 1.8f, DUST, 0.3f);
            GiantFx.heave(d, seed + 5, at, e, size * 1.2f, 1, 0.6f, 6f, EARTH); // a smaller rock heave under the slam
            if (debris != null) debris.draw(d, e - 1f, 1f);
        }
    }

    /**
     * The caster grows into a titan: cracks spread and loose rocks lift around its feet during the growth,
     * then the landing heaves rock spikes, quakes the ground and throws up rocks and dust.
     */
    static final class Titan extends Effect {
        private static final float GROW = 6f; // ticks of growth before the landing
        private static final int CRACK_DARK = 0x3A2A1A;
        private @Nullable Debris debris;

        Titan(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // Unlike Quake, the growth shakes every tick, at a constant strength.
            if (age < GROW) Shake.add(pos, 0.3f, 4);
            if (age == (int) GROW) {
                Shake.add(pos, 1.8f, 18);
                HitStop.freeze(entityId, 2);
                // Landing: FOV punch, a flash, speed lines and a dust haze rolling off the landing point.
                Screen.fov(-7f).at(pos, 32f).time(1, 2, 8).play();
                Screen.burst(0xE8D8B8).at(pos, 32f).strength(0.5f).time(0, 1, 3).play();
                Screen.lines(0).at(pos, 32f).strength(0.7f).time(0, 3, 5).play(); // impact speed-streaks
                Screen.haze(0.4f).at(pos, 12f).time(4, 20, 10).play();           // the crater dust rolling off the landing point
                debris = new Debris(level, pos, seed, 22, 0.3f, 0.55f, 0.22f);
            }
        }

        @Override
        protected int tail() {
            return 64;
        }

        @Override
        protected void render(Draw d) {
            Entity owner = entity();
            float e = time(d), t = e - GROW;
            Vec3 foot = feet(owner, d, pos);
            // Without an owner, a 2-high, 0.6-wide body is assumed.
            float pH = owner == null ? 2f : owner.getBbHeight(), pW = owner == null ? 0.6f : owner.getBbWidth();
            viewedFromInside(d, owner);
            // The crack spreads under the feet during the growth and widens on landing.
            float crack = Draw.easeOut(Draw.ramp(e, 0, GROW)) * (1f - Draw.ramp(e, life + 30f, life + 64f));
            // The crack grows with the body, then gains another 1.5 over 4 ticks after landing.
            // The crack and its glow share rand(0, 2) rotation.
            d.alpha(Tex.CRACK).ground(foot.add(0, 0.03, 0), (pW + 1.2f) * crack + 1.5f * Draw.ramp(t, 0, 4f), rand(0, 2) * 6f, Draw.argb(0.9f * crack, CRACK_DARK));
            d.add(Tex.CRACK_GLOW).ground(foot.add(0, 0.05, 0), (pW + 1.2f) * crack + 1.5f * Draw.ramp(t, 0, 4f), rand(0, 2) * 6f, Draw.argb(0.7f * crack * (1f - Draw.ramp(t, 4f, 18f)), EARTH));
            // Dust spiralling in and up around the body.
            Paint.stream(e, 0.25f, 10f, 10f, (i2, f, a) -> {
                // Dust circles 3 rad over its life while its radius shrinks to zero, spiralling
                // in.
                float ang = rand(i2, 31) * Mth.TWO_PI + f * 3f, rr = (pW + 3f) * (1f - Draw.easeIn(f));
                Vec3 pos = at(foot, ang, rr, 0.2 + f * pH * 0.6);
                Paint.sprite(d, Tex.SMOKE, false, pos, 0.35f, i2, 4 + i2 % 6, DUST, 0.5f * Draw.hump(f) * EpicC.near(d, pos, 1f, 2.5f));
            });
            // The rocks stay one tick past landing before the landing effects take over.
            if (e < GROW + 1f) { // loose rocks lifting off the ground during the growth
                for (int i = 0; i < 16; i++) {
                    float ang = rand(i, 51) * Mth.TWO_PI, rr = pW * 0.6f + 0.4f + 1.6f * rand(i, 52);
                    // Each rock starts lifting at a random time within the first 2 ticks.
                    float lift = Draw.easeOut(Draw.ramp(e, rand(i, 53) * 2f, GROW)) * (0.3f + 0.9f * rand(i, 54));
                    Vec3 pos = foot.add(Mth.cos(ang) * rr, 0.05 + lift, Mth.sin(ang) * rr);
                    Paint.sprite(d, Tex.ROCKS, false, pos, 0.07f + 0.07f * rand(i, 55), e * 0.15f + i, bareRock(i), 0xFFFFFF, Draw.ramp(e, 0, 2f) * EpicC.near(d, pos, 0.8f, 2f));
                }
            }
            if (t < 0) return;
            // ── LANDING ──
            GiantFx.heave(d, seed + 5, foot, t, 5.5f, 1, 1.3f, 10f, EARTH);
            EpicB.aftershock(d, null, seed, foot, t, 7.5f, 0xE8D8B8, 0.7f);
            d.alpha(Tex.SCORCH).ground(foot.add(0, 0.02, 0), (pW + 1.6f) * Draw.easeOut(Draw.ramp(t, 0, 3f)), rand(0, 4) * 6f,
                    Draw.argb(0.6f * (1f - Draw.ramp(t, life - GROW + 30f, life - GROW + 64f)), CRACK_DARK));
            Paint.shockwave(d, foot, 6f * Draw.easeOut(Draw.ramp(t, 0, 10f)), 0, 0xD8C8A8, 0.3f * (1f - Draw.ramp(t, 0, 10f)));
            EpicC.dustRing(d, seed + 3, foot, t, 0, 18f, 1.5f, 6.5f, 22, DUST, 0.75f);
            Paint.burst(t, 18, 16f, 4, seed + 9, (i2, f, a) -> { // rocks shaken off the body, falling under gravity
                float ang = rand(i2, 61) * Mth.TWO_PI, rr = pW * 0.5f + 0.15f + 0.5f * f;
                // Rocks drop by 0.02 * a² from a height between 35% and 95% of the body.
                Vec3 pos = foot.add(Mth.cos(ang) * rr, pH * (0.35f + 0.6f * rand(i2, 62)) - 0.02 * a * a, Mth.sin(ang) * rr);
                // Rocks that fall below the feet are not drawn.
                if (pos.y < foot.y) return;
                Paint.sprite(d, Tex.ROCKS, false, pos, 0.06f + 0.06f * rand(i2, 63), a * 0.3f, bareRock(i2), 0xFFFFFF, (1f - Draw.ramp(f, 0.7f, 1f)) * EpicC.near(d, pos, 0.8f, 2f));
            });
            if (debris != null) debris.draw(d, t, 1f);
            Paint.stream(t - 3f, 0.4f, 20f, 16f, (i2, f, a) -> { // dust falling back from above
                float ang = rand(i2, 41) * Mth.TWO_PI, rr = 0.8f + 3f * Mth.sqrt(rand(i2, 42));
                Vec3 pos = foot.add(Mth.cos(ang) * rr, pH * 1.5 * (1f - f), Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.SMOKE, false, pos, 0.22f, i2, 8 + i2 % 6, DUST, 0.3f * Draw.hump(f) * EpicC.near(d, pos, 1f, 2.5f));
            });
        }

        /**
         * Point at angle ang and distance rr around foot, at height y above it.
         */
        private static Vec3 at(Vec3 foot, float ang, float rr, double y) {
            return foot.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
        }
    }
}
