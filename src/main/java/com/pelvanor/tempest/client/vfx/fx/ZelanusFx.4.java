package com.pelvanor.tempest.client.vfx.fx;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Zelanus effects, drawn in shifting rainbow hues.
 */
public final class ZelanusFx {

    // ------------------------------------------------------------------
    // PELIOD GALE
    // The fan opens into a wall of light rolling ahead of her. Three beats,
    // 8 ticks apart, each sweep out to full reach.
    // Param: wind-up ticks (default 20). Size: reach (default 14).
    // ------------------------------------------------------------------
    static final class PeliodGale extends Effect {
        private static final float HALF = (float) (Math.PI / 7.2);   // 50°-wide wall
        private final float tell;
        private final float reach;
        private final float[] beats = new float[3];
        private final Vec3 fwd, side;
        private final Queen queen = new Queen();
        private final Vec3[] edge = new Vec3[2];
        private final Vec3[] arcPts = new Vec3[17];
        private @Nullable Vec3 origin;

        PeliodGale(Vfx.CueS2C c) {
            super(c);
            tell = param > 0 ? param : 20;
            reach = size > 0 ? size : 14;
            // With the default wind-up of 20 the beats fall at ticks 26, 34 and 42: the first
            // comes 6 ticks after the wind-up, then one every 8.
            for (int b = 0; b < 3; b++) beats[b] = tell + 6 + 8 * b;
            fwd = flat(dir);
            // fwd turned a quarter turn in the horizontal plane, so side is perpendicular to fwd.
            side = new Vec3(-fwd.z, 0, fwd.x);
        }

        @Override
        protected int tail() {
            return 14;
        }

        private net.minecraft.world.phys.Vec3 ray(float ang, float r) {
            // Angle 0 points straight along fwd and positive angles lean toward side, so ±HALF
            // gives the wall's two edges.
            return fwd.scale(Mth.cos(ang) * r).add(side.scale(Mth.sin(ang) * r));
        }

        @Override
        protected void update() {
            for (float b : beats) {
                // Each beat tick is a whole number 8 apart from the next, so every beat's shake
                // fires on exactly one tick.
                if (age != (int) b) continue;
                Vec3 v = CharybdisFx.viewer();
                if (v == null) continue;
                Vec3 rel = v.subtract(pos);
                // Only horizontal distance counts, so the viewer's height never matters. The
                // lengthSqr < 1 check catches a viewer standing on the origin before normalize
                // meets a near-zero vector. The 0.586 rad cone is about 33.6°, wider than the 25°
                // half-angle.
                Vec3 rh = new Vec3(rel.x, 0, rel.z);
                // slightly wider than the wall's half-angle
                if (rh.length() < reach + 2
                        && (rh.lengthSqr() < 1 || rh.normalize().dot(fwd) > Mth.cos(0.5863323211669922))) {
                    Shake.kick(v, fwd, 1.2F, 6);
                    Screen.tint(rainbow(b * 0.07F)).at(v, 8).strength(0.08F).time(0, 1, 4).play();
                }
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            DisintegrationFx.daylight(level);

            // The floor points are found once, on the first render with a level, so the wall stays
            // anchored where the cue started even if the entity moves.
            if (origin == null) {
                origin = onFloor(level, pos, 0.1);
                for (int s = 0; s < 2; s++) edge[s] = onFloor(level,
                        origin.add(ray(s == 0 ? -HALF : HALF, reach)), 0.1);
                for (int j = 0; j <= 16; j++) arcPts[j] = onFloor(level,
                        origin.add(ray(-HALF + 2 * HALF * j / 16f, reach)), 0.1);
            }
            var e = entity();
            queen.at(e, d.partialTick, pos.subtract(fwd.scale(4)).add(0, -1.6, 0));
            // Wings fade in over 4 ticks and fade out 4 to 14 ticks after the last beat, ticks 46
            // to 56 with the defaults.
            float wingAlpha = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, beats[2] + 4, beats[2] + 14));
            float grow = Draw.ramp(time, 0, tell);
            // The rainbow wings — every feather its own hue, spinning.
            if (wingAlpha > 0.01F) {
                for (int s = 0; s < 2; s++) {
                    boolean left = s == 0;
                    for (int i = 0; i < 14; i++) {
                        float u = (i + 0.5F) / 14;
                        Vec3 p = queen.wing(left, u, rand(i + s * 20, 1));
                        float h = u * 0.8F + time * 0.03F + s * 0.5F;   // a spectrum across the wing
                        float tw = 0.5F + 0.5F * CharybdisFx.twinkle(time, i + s * 20, 0.5F);
                        glint(d, p, 0.35F + 0.25F * grow, time * 0.05F + i, rainbow(h),
                                wingAlpha * (0.4F + 0.6F * grow) * tw);
                    }
                    d.add(Tex.GLOW).sprite(left ? queen.wingL : queen.wingR, 2.5F + 2.5F * grow, 0,
                            Draw.argb(0.45F * wingAlpha * grow, rainbow(time * 0.02F + s * 0.5F)));
                }
                GroundBurst.puffs(d, seed, origin, time, 0, tell + 4, 1.5F, 5.5F, 12, 0xC8B48C, 0.45F * wingAlpha);
            }

            // The advancing wall: each beat sweeps out to full reach.
            Vec3 base = origin.add(0, 1.4, 0);
            for (int b = 0; b < 3; b++) {
                float since = time - beats[b];
                // Each beat is drawn for 18 ticks. The wall itself is gone by tick 14 and the
                // remaining ticks carry only its sparks.
                if (since < 0 || since > 18) continue;
                float reachN = Draw.easeOut(Draw.ramp(since, 0, 12));
                float wallA = 1 - Draw.ramp(since, 6, 14);
                // The band starts 1.5 ahead of the origin so it never collapses to a point at the
                // start of the sweep.
                float rr = 1.5F + reach * reachN;
                int colA = Draw.argb(0.55F * wallA, rainbow(b * 0.33F));
                int colB = Draw.argb(0.55F * wallA, rainbow(b * 0.33F + 0.5F));
                d.add(Tex.WIND).arc(base, fwd, side, rr - 1.6F, rr, 0.2F,
                        -HALF, HALF, 20, 0, 1, colA, colB);
                // A second, higher band is drawn at 85% of the radius and 90% of the angle, with
                // its colours swapped.
                d.add(Tex.WIND).arc(base.add(0, 1.2, 0), fwd, side, rr * 0.85F - 1.2F, rr * 0.85F,
                        0.2F, -HALF * 0.9F, HALF * 0.9F, 20, 0, 1, colB, colA);
                if (since < 1.5F) {
                    d.add(Tex.FLARE).sprite(pos, 3, b, Draw.argb(0.6F * (1 - since / 1.5F), rainbow(b * 0.33F)));
                }
                // Each beat gets its own seed, so its sparks differ from the other beats'.
                long bs = seed + b * 101;
                // Sparks flung as the wall passes them.
                Paint.burst(since, 40, 18, 3, bs, (idx, frac, age) -> {
                    float ang = Draw.signed(bs, idx, 3) * HALF;
                    float dist = reach * Draw.easeOut(frac) * (0.4F + 0.7F * Draw.rand(bs, idx, 4));
                    Vec3 p = pos.add(ray(ang, dist)).add(0, -0.8 + 2.4 * Draw.rand(bs, idx, 5) - 0.3 * frac, 0);
                    glint(d, p, 0.28F, age * 0.2F + idx, rainbow(Draw.rand(bs, idx, 6)), 1 - frac);
                });
            }
        }
    }

    // ------------------------------------------------------------------
    // PELIOD BIRTH
    // Eggs form under her tail. Each waits, then drops.
    // Param: egg count, 1 to 6. (egg spacing fixed at 3t)
    // ------------------------------------------------------------------
    static final class PeliodBirth extends Effect {
        private final int count;
        private final Vec3[] rel;   // world point each egg dropped from
        private final float[] land;
        private final double[] floorY;
        private final Queen queen = new Queen();

        PeliodBirth(Vfx.CueS2C c) {
            super(c);
            // The count is rounded and clamped, so a zero or missing param still gives one egg and
            // never more than six.
            count = Mth.clamp(Math.round(param), 1, 6);
            rel = new Vec3[count];
            land = new float[count];
            floorY = new double[count];
        }

        private float dropAt(int i) {
            // Egg i drops at tick 8 + 3i, so with six eggs the last one drops at tick 23.
            return 8 + i * 3;
        }

        @Override
        protected int tail() {
            return 18;
        }

        @Override
        protected void update() {
            for (int i = 0; i < count; i++) {
                // rel[i] set means the egg has already been captured, so each drop point is taken
                // only once.
                if (rel[i] != null || age < dropAt(i)) continue;
                // These are the same offsets render uses for a forming egg at full swell, so the
                // fall starts where the egg was last drawn.
                Vec3 tip = queen.at(entity(), 1, pos).tip.add(signed(i, 1) * 0.4, -0.3, signed(i, 2) * 0.4);
                rel[i] = tip;
                floorY[i] = floor(level, tip.x, tip.y - 1, tip.z);
                double hgt = Math.max(0.3, tip.y - floorY[i]);
                // The fall uses y = start - 0.03·t², which is half of 0.06·t², so it lands at t =
                // sqrt(2h / 0.06). A 3-block drop gives 10 ticks, and the 0.3 minimum keeps the
                // fall at least about 3.2 ticks.
                land[i] = dropAt(i) + (float) Math.sqrt(2 * hgt / 0.06);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Vec3 tip = queen.at(entity(), d.partialTick, pos).tip;
            float out = 1 - Draw.ramp(time, life, life + tail());
            d.add(Tex.GLOW).sprite(tip, 2.2F, 0, Draw.argb(0.5F * out * (0.7F + 0.3F * Mth.sin(time * 0.5F)), 0xFFA530));

            for (int i = 0; i < count; i++) {
                // Each egg forms for 8 ticks before its drop, from tick 3i to tick 8 + 3i.
                float form = i * 3, drop = dropAt(i);
                if (time < form) continue;
                // Render can run before update has captured the drop point, so until then the egg
                // keeps being drawn as still forming.
                if (rel[i] == null || time < drop) {
                    // Still forming under her tail.
                    float sw = Draw.ramp(time, form, drop);
                    Vec3 p = tip.add(signed(i, 1) * 0.4, -0.3 * sw, signed(i, 2) * 0.4);
                    egg(d, p, 0.25F + 0.25F * sw, 1);
                    continue;
                }
                float fall = time - drop;
                Vec3 start = rel[i];
                if (time < land[i]) {
                    // The height is clamped so the egg rests 0.3 above the floor instead of
                    // sinking through it.
                    double y = Math.max(floorY[i] + 0.3, start.y - 0.03 * fall * fall);
                    egg(d, new Vec3(start.x, y, start.z), 0.5F, 1);
                    d.add(Tex.STREAK).line(start, new Vec3(start.x, y, start.z), 0.08F, Tex.FULL, true,
                            Draw.argb(0, 0xFFC860), Draw.argb(0.5F, 0xFFC860));
                    continue;
                }
                // Landed: splits in two with a burst of droplets and sparkles.
                float since = time - land[i];
                Vec3 ground = new Vec3(start.x, floorY[i] + 0.05, start.z);
                EpicB.peak(d, ground.add(0, 0.4, 0), since, 0.7F, 0xFFDC96, 1);
                float sideAlpha = 1 - Draw.ramp(since, 6, 16);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    // Each egg splits along its own angle, i × 1.7 rad, and the two halves move to
                    // opposite sides up to 0.6 apart.
                    Vec3 side = new Vec3(Mth.cos(i * 1.7f), 0, Mth.sin(i * 1.7f))
                            .scale(sgn * 0.6 * Draw.easeOut(Draw.ramp(since, 0, 8)));
                    egg(d, ground.add(side).add(0, 0.3, 0), 0.32F, sideAlpha);
                }
                // Confetti droplets and sparkles from each egg.
                int ii = i;
                Paint.burst(since, 10, 14, 1, seed + i * 31L, (mm, frac, gAge) -> {
                    Vec3 v = Draw.dir(seed + ii * 31L, mm);
                    Vec3 p = ground.add(v.x * 0.1 * gAge, 0.1 + Math.abs(v.y) * 0.14 * gAge
                            - 0.014 * gAge * gAge, v.z * 0.1 * gAge);
                    // Droplets whose arc has fallen below the ground are skipped rather than drawn
                    // underground.
                    if (p.y < ground.y) return;
                    d.add(Tex.DROPLET).sprite(p, 0.14F, gAge * 0.2F, Draw.argb(1 - frac, 0xFFC860));
                });
                Paint.burst(since, 8, 18, 3, seed + i * 37L, (mm, frac, gAge) -> {
                    // The offset of ii × 9 keeps each egg's sparkle pattern distinct.
                    Vec3 p = ground.add(Draw.signed(seed, mm + ii * 9, 4) * 0.8,
                            0.2 + frac * 1.6, Draw.signed(seed, mm + ii * 9, 5) * 0.8);
                    d.add(Tex.SPARKLE).sprite(p, 0.14F, gAge * 0.2F, Draw.argb(Draw.hump(frac), 0x9A5AE0));
                });
                d.alpha(Tex.BLOOD_DROP).ground(ground, 1.1F, rand(i, 6) * 6, Draw.argb(0.45F * out, 0xB06A24));
                GroundBurst.puffs(d, seed + i * 41L, ground, since, 0, 12, 0.3F, 1.4F, 5,
                        0x8E806A, 0.45F);
            }
        }

        private void egg(Draw d, Vec3 p, float radius, float alpha) {
            if (alpha <= 0.01F) return;
            d.add(Tex.GLOW).sprite(p, radius * 3.2F, 0, Draw.argb(0.45F * alpha, 0xFFA530));
            d.alpha(Tex.ORB).sprite(p, radius * 1.1F, 0, Draw.argb(0.65F * alpha, 0xB06A24));
            d.add(Tex.ORB).sprite(p, radius, 0, Draw.argb(0.8F * alpha, 0xFFC860));
            d.top(Tex.GLOW_CORE).sprite(p, radius * 0.5F, 0, Draw.argb(0.7F * alpha, 0xFFDC96));
        }
    }

    // ------------------------------------------------------------------
    // PELIOD SWOOP
    // She dives the lane leaving a rainbow trail scattered with glints.
    // Param: tell ticks (default 30). Size: lane half width (default 2.5).
    // ------------------------------------------------------------------
    static final class PeliodSwoop extends Effect {
        private static final int TRAIL = 14;
        private final float tell, half;
        private final CharybdisFx.Lane lane;
        private final Vec3 way;
        private final Queen queen = new Queen();
        private final List<Vec3> trail = new ArrayList<>();
        private final Vec3[] rib = new Vec3[TRAIL];
        private final float[] ribW = new float[TRAIL], ribU = new float[TRAIL];
        private final int[] ribC = new int[TRAIL];
        private boolean passed;

        PeliodSwoop(Vfx.CueS2C c) {
            super(c);
            tell = param > 0 ? param : 30;
            half = size > 0 ? size : 2.5F;
            way = flat(dir);
            lane = new CharybdisFx.Lane(pos, pos.add(dir), 16, true);
            // The texture coordinate runs from 0 to 2 along the ribbon, so the texture repeats
            // twice.
            for (int i = 0; i < TRAIL; i++) ribU[i] = i / (float) (TRAIL - 1) * 2;
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void update() {
            lane.lay(level);
            // The trail records one point per tick from one tick before the tell ends until life.
            if (age < tell - 1 || age > life) return;
            Vec3 p = lane.at(Draw.ramp(age, tell, life), 2);
            queen.at(entity(), 1, p);
            trail.add(queen.mid);
            Vec3 v = CharybdisFx.viewer();
            // passed makes the fly-by shake fire only once, after the tell, when the viewer is
            // within half + 6 of the body.
            if (!passed && age >= tell && v != null && v.distanceTo(queen.mid) < half + 6) {
                passed = true;
                Shake.add(v, 1, 12);
                Screen.fov(5).time(1, 3, 8).play();
                Screen.lines(0xFFFFFF).at(v, 30).strength(0.4F).time(0, 2, 4).play();
            }
            // The quake lands two ticks before life, the same moment render starts the impact
            // puffs, when t = time - life + 2 reaches 0.
            if (age == life - 2) CharybdisFx.quake(pos.add(dir), 24, 0.8F, 10);
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            lane.lay(level);
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            var e = entity();
            queen.at(e, d.partialTick, pos);
            float ta = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, life - 2, life + 6));
            // The pulse starts only in the last 10 ticks of the tell. Before that, urge holds at
            // 0.65.
            float urge = 0.65F + 0.35F * Draw.ramp(time, tell - 10, tell) * (0.5F + 0.5F * Mth.sin(time * 1.3F));
            laneTell(d, lane, way, half, Draw.easeOut(Draw.ramp(time, 0, tell * 0.5F)), ta * (1 - 0.6F * Draw.ramp(time, tell, tell + 6)),
                    urge, time, rainbow(time * 0.01F), 0xFFFFFF, 0x10081A, day);
            // The landing mark at the lane's end.
            Vec3 end = lane.at(1, 0.08);
            d.alpha(Tex.GLOW).ground(end, half * 1.3F, 0, Draw.argb(0.35F * ta * urge, 0x10081A));
            // The puffs restart every 28 ticks, each cycle with a fresh seed.
            GroundBurst.puffs(d, seed + 7 + 13L * (long) (time / 28F), end, time % 28, 0, 20, 0.3F,
                    half * 1.3F, 6, 0xC8B48C, 0.4F * ta * urge);
            // A ground shadow under the descending body to read the dive by.
            if (e != null) for (int s = 0; s < 3; s++) {
                Vec3 p = s == 0 ? queen.mid : s == 1 ? queen.mouth : queen.tip;
                Vec3 g = onFloor(level, p, 0.07);
                float h = (float) Math.max(0, p.y - g.y);
                // The shadow is darker and smaller when the body is low: at height 0 it has alpha
                // 0.7·ta at 70% size, and from height 24 up it has 0.35·ta at full size.
                float sa = ta * (0.35F + 0.35F * (1 - Draw.clamp01(h / 24)));
                d.alpha(Tex.GLOW).ground(g, (s == 0 ? 3.6F : 2.2F) * (0.7F + 0.3F * Draw.clamp01(h / 24)), 0,
                        Draw.argb(sa, 0x05030A));
            }

            // The rainbow wake and the glow along it.
            int n = trail.size();
            if (n >= 2 && time < life + tail()) {
                float wa = 1 - Draw.ramp(time, life, life + tail());
                // n ≥ 2 here, so m - 1 below is never zero.
                int m = Math.min(TRAIL, n);
                for (int i = 0; i < m; i++) {
                    // The newest point comes first. While the body is alive the head uses its live
                    // position, so the ribbon stays attached between ticks.
                    rib[i] = i == 0 && e != null && time < life ? queen.mid : trail.get(n - 1 - i);
                    float u = i / (float) (m - 1);
                    ribW[i] = 1.6F * (1 - 0.75F * u);
                    ribC[i] = Draw.argb(0.7F * wa * (1 - u), rainbow(u * 0.9F + time * 0.02F));
                }
                d.add(Tex.WIND).ribbon(rib, m, ribW, ribC, ribU, true);
                d.add(Tex.BEAM).ribbon(rib, m, ribW, ribC, ribU, true);
                for (int j = Math.max(0, n - TRAIL); j < n; j++) {
                    // A point's age in ticks, with the partial tick added so the glints sink
                    // smoothly.
                    float ag = (n - 1 - j) + d.partialTick;
                    for (int k = 0; k < 2; k++) {
                        int i = j * 2 + k;
                        Vec3 p = trail.get(j).add(signed(i, 1) * half, -0.08 * ag, signed(i, 2) * half);
                        glint(d, p, 0.3F, ag * 0.2F + i, rainbow(rand(i, 3)), wa * (1 - Draw.ramp(ag, 6, 20)));
                    }
                }
            }
            float t = time - life + 2;
            if (t >= 0) {
                GroundBurst.puffs(d, seed, lane.at(1, 0), t, 0, 16, 1, half * 2.4F, 14, 0x8E806A, 0.6F);
                GroundBurst.chips(d, seed + 11, lane.at(1, 0), half * 1.6F, t, 8, 0.9F);
            }
        }
    }
}
