package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ZelanusFx {

    /** Charge along a lane: a warning on the lane, then a dust and rock wake behind the charger. */
    static final class PeliodCharge extends Effect {

        private static final int WAKE = 20;
        private final float tell, half;
        private final CharybdisFx.Lane lane;
        private final Vec3 way;
        /** Floor points under the charger, one per tick of the charge. */
        private final List<Vec3> under = new ArrayList<>();

        PeliodCharge(Vfx.CueS2C c) {
            super(c);
            // A non-positive param falls back to a 24-tick tell and a non-positive size falls back
            // to a half-width of 2.2.
            tell = param > 0 ? param : 24;
            half = size > 0 ? size : 2.2f;
            way = flat(dir);
            lane = new CharybdisFx.Lane(pos, pos.add(dir), 16, false);
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void update() {
            lane.lay(level);
            // The quake fires once, on the tick where age equals the tell truncated to an int.
            // With a tell of 24.5 it fires at 24, while floor points only start at age 25.
            if (age == (int) tell) {
                CharybdisFx.quake(pos, 30, 0.6F, 8);
            }
            // One floor point is recorded per tick from the end of the tell through life
            // inclusive. After life the list stops growing, so the wake keeps its last shape.
            if (age < tell || age > life) {
                return;
            }
            Entity e = entity();
            // The wake follows the entity while it exists. Otherwise it advances along the lane in
            // step with progress from tell to life.
            Vec3 f = e != null ? e.position() : lane.at(Draw.ramp(age, tell, life), 0);
            under.add(onFloor(level, f, 0));
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            lane.lay(level);
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            float ta = Draw.ramp(t, 0, 3) * (1 - Draw.ramp(t, tell, tell + 8));
            float urge = 0.65F + 0.35F * Draw.ramp(t, tell - 8, tell) * (0.5F + 0.5F * Mth.sin(t * 1.4F));
            laneTell(d, lane, way, half, Draw.easeOut(Draw.ramp(t, 0, tell * 0.5F)), ta, urge, t, 0xFFA530, 0xFFDC96,
                    0x3E1E06, day);
            Vec3 side = new Vec3(-way.z, 0, way.x);
            int n = under.size();
            // Only the newest WAKE points are drawn. Older entries stay in the list but are
            // skipped.
            for (int i = Math.max(0, n - WAKE); i < n; i++) {
                // w is the point's age in ticks including the partial tick. The newest point has x
                // near 0 and the oldest drawn point has x near 1.
                float w = n - 1 - i + d.partialTick;
                float x = w / WAKE;
                if (x >= 1) {
                    continue;
                }
                Vec3 g = under.get(i);
                for (int s = 0; s < 2; s++) {
                    // Each of the two sprites per point gets its own stable seed, so spread and
                    // rotation do not change between frames.
                    int k = i * 2 + s;
                    // As x goes from 0 to 1, the spread widens from 0.6 to 1.2 times half and the
                    // height rises from 0.5 to 2.7.
                    Vec3 p = g.add(side.scale(signed(k, 6) * half * (0.6 + 0.6 * x))).add(0, 0.5 + 2.2 * x, 0);
                    Paint.sprite(d, Tex.SMOKE, false, p, 1.4F + 2.8F * x, rand(k, 7) * 6, (int) (x * 15),
                            s == 0 ? 0x8E806A : 0x9C8662, 0.55F * (1 - x) * Draw.ramp(w, 0, 1));
                }
                if (i % 3 == 0) {
                    // The rock rises and falls back: at x = 1 the offset is 0.3 + 1.6 - 1.4 = 0.5
                    // above the floor point.
                    Vec3 p = g.add(side.scale(signed(i, 8) * half)).add(0, 0.3 + 1.6 * Draw.easeOut(x) - 1.4 * x * x, 0);
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.16F, w * 0.4F + i, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length],
                            0xC8B48C, 1 - Draw.ramp(x, 0.6F, 1));
                }
                if (i % 4 == 0) {
                    // Crack alpha is driven by t against life, so the cracks fade over the WAKE
                    // ticks after life, matching the 20-tick tail.
                    d.alpha(Tex.CRACK)
                            .ground(g.add(0, 0.04, 0), half * 0.7F, rand(i, 9) * 6,
                                    Draw.argb(0.35F * (1 - Draw.ramp(t, life, life + WAKE)), 0x2A1A0A));
                }
            }
        }
    }

    /** Burst where the brood breaks out of the ground. */
    static final class BroodBurst extends Effect {

        private final float span;
        private @Nullable Debris debris;
        private final Vec3 base;

        BroodBurst(Vfx.CueS2C c) {
            super(c);
            span = size > 0 ? size : 2.4f;
            // The flash and quake run once, when the cue is built, not on every frame.
            Screen.burst(0xFFDC96).at(pos, 30).strength(0.28F).time(0, 1, 4).play();
            CharybdisFx.quake(pos, 24, 0.8F, 8);
            base = pos.add(0, -span * 0.5, 0);
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float t = time(d);
            // Every size is scaled against the default span of 2.4, so the default gives k = 1 and
            // a span of 4.8 doubles everything.
            float k = span / 2.4F;
            Vec3 g = onFloor(level, base, 0.05);
            EpicB.peak(d, pos, t, 1.8F * k, 0xFFDC96, 1);
            float fl = 1 - Draw.ramp(t, 0, 9);
            d.add(Tex.GLOW).sprite(pos, 5 * k * (0.6F + 0.4F * Draw.easeOut(1 - fl)), 0, Draw.argb(0.5F * fl, 0x9A5AE0));
            // Debris is built once on the first render that has a level and is then reused, so the
            // pieces stay the same across frames.
            if (debris == null) {
                debris = new Debris(level, g, seed, 10, 0.3F, 0.5F, 0.22F);
            }
            debris.draw(d, t, 1);
            Paint.burst(t, 22, 26, 1, seed, (i, x, w) -> {
                Vec3 v = Draw.dir(seed, i);
                double y = pos.y + Math.abs(v.y) * 0.16 * w * k - 0.01 * w * w;
                // Falling rocks are clamped to 0.1 above the floor, so they rest on it instead of
                // sinking through.
                Vec3 p = new Vec3(pos.x + v.x * 0.14 * w * k, Math.max(g.y + 0.1, y), pos.z + v.z * 0.14 * w * k);
                Paint.sprite(d, Tex.ROCKS, false, p, (0.18F + 0.14F * rand(i, 1)) * k, w * 0.35F + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], i % 2 == 0 ? 0x5A3A1E : 0xB06A24,
                        1 - Draw.ramp(x, 0.7F, 1));
                if (i % 3 == 0) {
                    d.add(Tex.SPARK).sprite(p, 0.1F, 0, Draw.argb(1 - x, 0xFFDC96));
                }
            });
            // Droplet spray.
            Paint.burst(t, 26, 18, 2, seed + 4, (i, x, w) -> {
                Vec3 v = Draw.dir(seed + 4, i);
                double y = pos.y + (0.1 + Math.abs(v.y) * 0.18) * w - 0.016 * w * w;
                Vec3 p = new Vec3(pos.x + v.x * 0.16 * w * k, Math.max(g.y + 0.05, y), pos.z + v.z * 0.16 * w * k);
                d.add(Tex.DROPLET).sprite(p, 0.2F * k, w * 0.2F,
                        Draw.argb(1 - Draw.ramp(x, 0.5F, 1), i % 3 == 0 ? 0xFFDC96 : 0xFFC860));
            });
            // Two strands whipping out over the top.
            float wa = 1 - Draw.ramp(t, 2, 14);
            // Strands are skipped once they have faded out.
            if (wa > 0.01F) {
                Vec3 top = pos.add(0, span * 0.5, 0);
                for (int s = -1; s <= 1; s += 2) {
                    float whip = Draw.easeOut(Draw.ramp(t, 0, 10));
                    Vec3 end = top.add(s * (0.8 + 1.6 * whip), 1.5 + 1.8 * whip, signed(s + 2, 5) * 1.2);
                    Vec3 bend = top.lerp(end, 0.5).add(-s * 0.8 * Mth.sin(t * 0.9F), 0.5, 0);
                    Paint.strand(d, Tex.THREAD, true, top, bend, end, 10, 0.16F, 0xFFA530, 0.8F * wa, t * 0.4F, 0.5F, 0);
                }
            }
            // Ground marks that fade out after the effect ends.
            float st = 1 - Draw.ramp(t, life, life + tail());
            d.alpha(Tex.BLOOD_DROP)
                    .ground(g, 1.8F * k * Draw.easeOut(Draw.ramp(t, 0, 6)), rand(0, 7) * 6,
                            Draw.argb(0.55F * st, 0xB06A24));
            d.add(Tex.GLOW).ground(g, 2.4F * k, 0, Draw.argb(0.35F * st * (1 - Draw.ramp(t, 0, 24)), 0xFFA530));
        }
    }

    /** Sand thrown from the queen's mouth onto a marked spot, then an eruption there. */
    static final class PeliodSand extends Effect {

        private final float warn, r, launch;
        private final Queen queen = new Queen();
        private @Nullable Vec3 from;
        private @Nullable Debris debris;

        PeliodSand(Vfx.CueS2C c) {
            super(c);
            warn = param > 0 ? param : 20;
            r = size > 0 ? size : 2;
            // Launch is 30% of warn, capped at 6: a warn of 20 gives 6 and a warn of 10 gives 3.
            launch = Math.min(6, warn * 0.3F);
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void update() {
            // The mouth position is captured once at launch, so the arc start stays fixed. Before
            // launch, render computes it live each frame.
            if (from == null && age >= launch) {
                from = queen.at(entity(), 1, pos.add(0, 6, 0)).mouth;
            }
            if (age == (int) warn) {
                CharybdisFx.quake(pos, 20, 0.7F, 8);
                Screen.burst(0xFFDC96).at(pos, 20).strength(0.2F).time(0, 1, 3).play();
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 g = pos.add(0, 0.06, 0);
            // Warning decal and dust while the countdown runs.
            float k = Draw.ramp(t, 0, warn);
            float wa = Draw.ramp(t, 0, 3) * (1 - Draw.ramp(t, warn, warn + 3));
            if (wa > 0.01F) {
                d.alpha(Tex.GLOW).ground(g, r * (0.5F + 0.6F * k), 0, Draw.argb((0.25F + 0.45F * k) * wa, 0x1A1208));
                GroundBurst.puffs(d, seed, pos, t, warn * 0.4F, warn * 0.6F + 4, r * 0.3F, r * 0.9F, 8, 0xC8B48C,
                        0.4F * wa);
            }
            Vec3 src = from != null ? from : queen.at(entity(), d.partialTick, pos.add(0, 6, 0)).mouth;
            // Arcing clump from the mouth to the target, with a short trail.
            if (t >= launch && t < warn) {
                // The max guards the divisor when warn - launch is below 1 or zero.
                float u = (t - launch) / Math.max(1, warn - launch);
                // Arc height grows with distance: 2.5 plus a quarter of the distance, so a
                // 10-block throw peaks 5 above the straight line.
                double arc = 2.5 + src.distanceTo(pos) * 0.25;
                for (int i = 0; i < 4; i++) {
                    // Trail points lag 0.05 behind each other and are clamped at 0, so they start
                    // at the mouth.
                    float x = Math.max(0, u - i * 0.05F);
                    // 4x(1 - x) peaks at 1 when x = 0.5, so the apex sits arc above the midpoint.
                    Vec3 p = src.lerp(pos, x).add(0, arc * 4 * x * (1 - x), 0);
                    if (i == 0) {
                        if (day > 0.01F) {
                            Paint.sprite(d, Tex.SMOKE, false, p, 1.3F, t * 0.2F, 3, 0x3E1E06, 0.5F * day);
                        }
                        d.add(Tex.GLOW).sprite(p, 1.8F, 0, Draw.argb(0.5F, 0xFFA530));
                        for (int n = 0; n < 5; n++) {
                            Vec3 o = p.add(Draw.dir(seed, n).scale(0.3));
                            // n indexes BARE_ROCK directly, which needs at least 5 entries.
                            Paint.sprite(d, Tex.ROCKS, false, o, 0.28F, t * 0.3F + n, EpicC.BARE_ROCK[n], 0xC8A878, 1);
                        }
                    } else {
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.6F + 0.2F * i, i, 2 + i, 0x9C8662, 0.45F * (1 - i / 4F));
                    }
                }
            }
            // w counts ticks since the eruption. Nothing below is drawn before warn.
            float w = t - warn;
            if (w < 0) {
                return;
            }
            if (debris == null) {
                debris = new Debris(level, pos, seed, 14, 0.35F, 0.5F, 0.28F);
            }
            debris.draw(d, w, 1);
            EpicB.peak(d, pos.add(0, 0.6, 0), w, 1.4F, 0xFFDC96, 1);
            GroundBurst.puffs(d, seed, pos, w, 0, 14, r * 0.4F, r * 1.7F, 12, 0x9C8662, 0.7F);
            GroundBurst.crack(d, seed, pos, r * 0.6F, w, 30, 0.8F);
            Paint.burst(w, 24, 16, 1, seed + 3, (i, x, wl) -> {
                Vec3 v = Draw.dir(seed + 3, i);
                Vec3 p = pos.add(v.x * 0.12 * wl, 0.2 + Math.abs(v.y) * 0.2 * wl - 0.02 * wl * wl, v.z * 0.12 * wl);
                // Pieces that would fall below the target height are dropped rather than clamped.
                if (p.y < pos.y) {
                    return;
                }
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12F, wl * 0.4F + i, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length],
                        0xC8B48C, 1 - Draw.ramp(x, 0.7F, 1));
            });
            // The marks start fading 4 ticks before life and are gone at life + tail.
            float st = 1 - Draw.ramp(t, life - 4, life + tail());
            d.alpha(Tex.CRACK).ground(g, r * 0.9F, rand(0, 5) * 6, Draw.argb(0.5F * st, 0x2A1A0A));
            d.alpha(Tex.BLOOD_DROP)
                    .ground(g.add(0, 0.01, 0), r * 0.75F, rand(0, 6) * 6, Draw.argb(0.45F * st, 0xC07A26));
        }
    }

    /** Spiral arms drawn on the floor that pull debris into a swirling pit at the centre. */
    static final class PeliodPull extends Effect {

        private static final int ARMS = 5, PTS = 24, RIM = 56;
        private final float R, tell;
        /**
         * Each arm has PTS + 1 points for PTS segments. The rim's extra point sits at a full turn,
         * which closes the loop.
         */
        private final Vec3[][] arms = new Vec3[ARMS][PTS + 1];
        private final Vec3[] rim = new Vec3[RIM + 1];
        private boolean laid;
        private Vec3 bottom;

        PeliodPull(Vfx.CueS2C c) {
            super(c);
            R = size > 0 ? size : 14;
            tell = param > 0 ? param : 30;
            bottom = pos;
        }

        @Override
        protected int tail() {
            return 12;
        }

        private Vec3 arm(int a, float x) {
            float f = Mth.clamp(x, 0, 1) * PTS;
            // k is capped at PTS - 1 so k + 1 stays in range. At x = 1 this gives k = 23 with a
            // lerp of 1, which is the last point.
            int k = Math.min(PTS - 1, (int) f);
            return arms[a][k].lerp(arms[a][k + 1], f - k);
        }

        @Override
        protected void update() {
            // The shake repeats every 10 ticks during the pull phase, and only for a viewer within
            // R + 2.
            if (age > tell && age < life && age % 10 == 0) {
                Vec3 v = CharybdisFx.viewer();
                if (v != null && v.distanceTo(pos) < R + 2) {
                    Shake.add(v, 0.35F, 10);
                }
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            // Snap the arm and rim points to the floor once.
            if (!laid) {
                // Points are snapped to the floor only on the first render with a level. Later
                // changes to the floor are not followed.
                laid = true;
                for (int a = 0; a < ARMS; a++) {
                    for (int k = 0; k <= PTS; k++) {
                        float q = k / (float) PTS;
                        // Radius runs from R at the rim to 0.8 at the centre, and each arm twists
                        // 2.4 radians along its length.
                        float rr = R * (1 - q) + 0.8F * q;
                        float ang = a * 6.2831855F / ARMS + 2.4F * q;
                        arms[a][k] = onFloor(level, pos.add(Mth.cos(ang) * rr, 0, Mth.sin(ang) * rr), 0.1);
                    }
                }
                for (int k = 0; k <= RIM; k++) {
                    float ang = k * 6.2831855F / RIM;
                    rim[k] = onFloor(level, pos.add(Mth.cos(ang) * R, 0, Mth.sin(ang) * R), 0.1);
                }
                bottom = onFloor(level, pos, 0.06);
            }
            float t = time(d);
            DisintegrationFx.daylight(level);
            float out = 1 - Draw.ramp(t, life - 10, life + tail());
            float ta = Draw.ramp(t, 0, 3) * (1 - 0.5F * Draw.ramp(t, tell, tell + 10)) * out;
            if (ta > 0.01F) {
                float urge = 0.65F + 0.35F * Draw.ramp(t, tell - 10, tell) * (0.5F + 0.5F * Mth.sin(t * 1.2F));
                // Arms grow inward from the rim during the tell.
                float head = Draw.easeOut(Draw.ramp(t, 0, tell * 0.8F)) * PTS;
                for (int a = 0; a < ARMS; a++) {
                    for (int k = 0; k < PTS && k < head; k++) {
                        Vec3 p = arms[a][k], q = k + 1 <= head ? arms[a][k + 1] : arms[a][k].lerp(arms[a][k + 1], head - k);
                        // Arm width narrows from 0.5 at the rim toward 0.2 at the centre.
                        float w = 0.5F - 0.3F * k / PTS;
                        EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), p, q, Draw.UP, w * 1.4F,
                                Draw.argb(0.55F * ta * urge, 0x3E1E06), Draw.argb(0.55F * ta * urge, 0x3E1E06));
                    }
                }
                for (int k = 0; k < RIM; k++) {
                    EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), rim[k], rim[k + 1], Draw.UP, 0.4F,
                            Draw.argb(0.45F * ta, 0x3E1E06), Draw.argb(0.45F * ta, 0x3E1E06));
                }
            }
            float pt = t - tell;
            if (pt < 0) {
                return;
            }
            // Rocks and dust streaming along the arms into the pit.
            Paint.stream(pt, 0.12F, 24, life - tell - 8, (k, x, w) -> {
                // k % ARMS spreads the particles evenly across the arms.
                int a = k % ARMS;
                // easeIn makes the particles start slowly at the rim and speed up toward the pit.
                Vec3 p = arm(a, Draw.easeIn(x)).add(signed(k, 3) * 0.4, 0.2 + 0.3 * rand(k, 4), signed(k, 5) * 0.4);
                float al = out * Draw.ramp(x, 0, 0.1F) * (1 - Draw.ramp(x, 0.85F, 1));
                if (k % 4 == 0) {
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.12F, w * 0.5F + k, EpicC.BARE_ROCK[k % EpicC.BARE_ROCK.length],
                            0xC8B48C, al);
                } else {
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.7F + 0.5F * (1 - x), k, 3 + k % 8,
                            k % 3 == 0 ? 0xC07A26 : 0x9C8662, 0.45F * al);
                }
            });
            // The pit: swirl decals, glow, a wind helix and circling smoke.
            float va = Draw.ramp(pt, 0, 8) * out;
            d.alpha(Tex.VOID_SWIRL).ground(bottom, 3.4F, -t * 0.15F, Draw.argb(0.75F * va, 0x3E1E06));
            d.add(Tex.VOID_SWIRL).ground(bottom.add(0, 0.01, 0), 2.6F, -t * 0.22F + 1, Draw.argb(0.45F * va, 0xFFA530));
            d.add(Tex.GLOW).ground(bottom, 4, 0, Draw.argb(0.3F * va, 0xFFA530));
            Volume.helix(d, d.add(Tex.WIND), bottom.add(0, -0.4, 0), Draw.UP, 2.6F, 0.4F, 3.4F, 2.5F, -t * 0.25F, 40,
                    0.18F, 0.35F, 0xFFDC96, 0.45F * va, t * 0.1F);
            for (int k = 0; k < 10; k++) {
                // The smoke circles in the same sense as the swirl decals, since both rotate with
                // -t.
                float ang = k * 6.2831855F / 10 - t * 0.2F;
                // The radius cycles between 1.2 and 2.8, because % 1 of a non-negative value keeps
                // only its fraction.
                float rr = 1.2F + 1.6F * ((k * 0.37F + t * 0.02F) % 1);
                Paint.sprite(d, Tex.SMOKE, false, bottom.add(Mth.cos(ang) * rr, 0.4, Mth.sin(ang) * rr), 1.4F, ang,
                        4 + k % 6, 0x9C8662, 0.45F * va);
            }
        }
    }
}
