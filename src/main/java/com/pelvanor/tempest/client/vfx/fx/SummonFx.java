/*
 * Client-side visual effects for summon cues, one nested Effect subclass per cue kind, each built
 * from a Vfx.CueS2C. A constructor or update() fires one-off side effects, such as shake, screen
 * flashes, strike checks and lingering marks, either at creation or on one chosen age tick.
 * render(Draw) redraws the whole effect every frame from time(d), so a frame's look depends only
 * on elapsed time, seed and the fields set earlier. Timings line up between the two paths: an
 * update() event at tick N is drawn in render() from time N. Some effects store state in update()
 * for render() to read, such as debris, sampled ground, caught entity ids or the afterimage trail.
 * The holder class also supplies a shared palette and a horizontal basis helper.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class SummonFx {
    // --- 팔레트 ---
    static final int SOUL = 0x6AD8FF;
    static final int SOUL_WHITE = 0xE6FAFF;
    static final int SOUL_DEEP = 0x0A1A2A;
    static final int MIASMA = 0x3A1A4A;
    static final int THUNDER = 0x7FD8FF;
    static final int THUNDER_WHITE = 0xF0FCFF;
    static final int MOON = 0xFFE9A8;
    static final int GRAVITY = 0x8A6AE0;
    static final int GALE = 0xC8F0E0;
    static final int BLACK = 0x07040C;
    static final int BLACK_RIM = 0x8A2BE2;
    static final int MINT_SOUL = 0x9AFFD0;
    static final int MINT_MIST = 0x8ABFA8;

    /**
     * Private constructor: only the nested effect classes and the static members are used.
     */
    private SummonFx() {
    }

    /** 목표 방향의 수평 정규화 베이시스 [전방, 우] */
    private static Vec3[] basis(Vec3 dir) {
        // Drops the vertical part so the basis stays level even when the cue direction points up
        // or down.
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A direction with no horizontal length (squared length below 1e-6) falls back to +Z, so
        // normalize() is never called on a near-zero vector.
        f = f.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : f.normalize();
        // Right is forward turned a quarter turn about Y; for example f = (1,0,0) gives right =
        // (0,0,1).
        Vec3 right = new Vec3(-f.z, 0, f.x);
        return new Vec3[]{f, right};
    }

    /**
     * A slashing arc in front of the caster. The strike check and the mist run once at tick 4.
     * render() draws the arc twice, the second time 1.5 ticks late and fainter, and adds smoke,
     * streak sparks and a hit flash timed to the same tick 4.
     */
    static final class SoulCleave extends Effect {
        SoulCleave(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The game-side hit happens only on tick 4; render() centres its flash window and its
            // peak on the same tick. The 1.6 floor on size sets the minimum reach: size 1 gives a
            // point 1.28 ahead and a strike radius of 1.28.
            if (age != 4) return;
            Vec3 f = SummonFx.basis(dir)[0];
            Vec3 at = pos.add(f.scale(Math.max(1.6f, size) * 0.8)).add(0, 0.9, 0);
            // The art cue plays only when strikeNear reports at least one hit; the mist mark is
            // placed either way, slightly nearer (0.7 instead of 0.8 of the reach).
            if (EpicC.strikeNear(level, at, Math.max(1.6f, size) * 0.8f, entityId, 2) > 0)
                EpicC.art(at, -1, entityId, f, SOUL);
            EpicC.linger(pos.add(f.scale(Math.max(1.6f, size) * 0.7)), EpicC.Mark.MIST,
                    1.4f, 80, MIASMA, seed);
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3[] b = SummonFx.basis(dir);
            Vec3 f = b[0], right = b[1];
            // Arc radius: 1.3 times the floored size, so size 2 gives 2.6 and any size up to 1.6
            // gives 2.08.
            float r = Math.max(1.6f, size) * 1.3f;

            arc(d, time, f, right, r, 1f);
            arc(d, time - 1.5f, f, right, r * 0.97f, 0.4f); // 1.5t 늦게 따라오는 옅은 두 번째 획

            // Smoke starts 2 ticks after the stroke. rand(i,7) feeds both the angle and point()'s
            // lift parameter, just as arc() ties u and a together, so each puff sits on the drawn
            // stroke's curve and then rises 0.05 per age unit.
            Paint.burst(time - 2f, 8, 16, 2f, seed + 3, (i, t, age) -> {
                float a = Mth.lerp(rand(i, 7), -1.1f, 1.1f);
                Vec3 p = point(f, right, r, a, rand(i, 7)).add(0, 0.05 * age, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.4f * t, i, (int) (t * 15),
                        MIASMA, 0.45f * Draw.hump(t) * EpicC.near(d, p, 1, 2.5f));
            });
            // Streak sparks sit on the flat circle of radius r with no lift, jittered up to ±0.2
            // vertically, and travel along forward at 0.3 per age unit.
            Paint.burst(time, 10, 12, 0.6f, seed, (i, t, age) -> {
                float a = Mth.lerp(rand(i, 1), -1.1f, 1.1f);
                Vec3 p = pos.add(f.scale(Math.cos(a) * r)).add(right.scale(-Math.sin(a) * r))
                        .add(0, 0.2 * signed(i, 2), 0);
                Vec3 v = f.scale(0.3).add(0, 0.12 * signed(i, 3), 0);
                Paint.along(d, Tex.STREAK, true, p.add(v.scale(age)), v, 0.2f, 0.035f,
                        SOUL_WHITE, 0.85f * (1f - t));
            });
            // The flash and the peak sit 0.8·r ahead of pos, the same forward spot update() uses
            // for its strike, scaled to the drawn radius.
            float hit = Draw.window(time, 3, 4, 4.5f, 7);
            if (hit > 0) Paint.flash(d, pos.add(f.scale(r * 0.8)), 1f, SOUL_WHITE, hit * EpicC.near(d, pos, 1, 2.5f));
            EpicC.peak(d, pos.add(f.scale(r * 0.8)).add(0, 0.6, 0), time - 4, 0.5f, SOUL, EpicC.near(d, pos, 1, 2.5f));
        }

        /** 호 위의 점: param>0.5 이면 아래에서 위로, 아니면 위에서 아래로 긋는다. */
        private Vec3 point(Vec3 f, Vec3 right, float r, float a, float u) {
            // The angle a picks the horizontal place on the circle; u only sets height. For param
            // above 0.5, lift runs from -0.6 at u=0 up to 0.9 at u=1; otherwise it runs from 0.9
            // down to -0.5, which flips the stroke's slant.
            float lift = param > 0.5f ? Mth.lerp(u, -0.6f, 0.9f) : Mth.lerp(u, 0.9f, -0.5f);
            // Since -sin(a) multiplies right, a = -1.1 lies on the right side (about +0.89·r) and
            // a = 1.1 on the left, so a stroke swept by rising u goes right to left.
            return pos.add(f.scale(Math.cos(a) * r)).add(right.scale(-Math.sin(a) * r)).add(0, lift, 0);
        }

        /** 그어지는 호 — 그림자·본체·흰 심지 3겹에 진행 끝의 날 하이라이트. */
        private void arc(Draw d, float time, Vec3 f, Vec3 right, float r, float k) {
            // A delayed call (time - 1.5 for the second stroke) draws nothing until its own time
            // passes zero.
            if (time <= 0) return;
            // sweep is the fraction of the 14 samples already reached, taken from Draw.ramp over
            // ticks 0–4; the loop below stops at the first sample past it, so the stroke grows
            // from its a = -1.1 end.
            float sweep = Draw.easeOut(Draw.ramp(time, 0, 4));
            // The fade starts at tick 4, once the sweep window ends, and is scaled by k, so the
            // second stroke never exceeds 0.4 of the first.
            float fade = (1f - Draw.ramp(time, 4, life)) * k;
            if (fade <= 0.01f) return;
            int n = 14;
            for (int i = 0; i < n; i++) {
                // u = i/13 spaces the 14 samples evenly from 0 to 1 inclusive; n - 1 is the
                // divisor so that the last sample reaches exactly 1.
                float u = i / (float) (n - 1);
                if (u > sweep) break;
                float a = Mth.lerp(u, -1.1f, 1.1f);
                Vec3 p = point(f, right, r, a, u);
                // The horizontal part is the derivative of point()'s circle position with respect
                // to a; a fixed downward slope of 1.4/r is added as the vertical part.
                Vec3 tangent = f.scale(-Math.sin(a)).add(right.scale(-Math.cos(a))).add(0, -1.4f / r, 0);
                // edge highlights only the samples within 1/3 of sweep in u. With sweep 0.5,
                // sample i=6 (u ≈ 0.462) gets 1 - 0.038·3 ≈ 0.885, and samples beyond 0.833 or
                // below 0.167 get nothing.
                float edge = Math.max(0, 1 - Math.abs(u - sweep) * 3);
                // taper is 0.3 at both ends and reaches 1.0 at u = 0.5.
                float taper = Mth.sin(u * Mth.PI) * 0.7f + 0.3f; // 가운데가 두껍다
                float on = fade * EpicC.near(d, p, 0.8f, 2.0f);
                // The dark SOUL_DEEP layer is issued first with the false flag and is a little
                // wider (0.32 against 0.27 and 0.09), so the brighter layers issued after it sit
                // inside it.
                Paint.along(d, Tex.STREAK, false, p, tangent, 0.65f, 0.32f * taper,
                        SOUL_DEEP, 0.5f * on);
                Paint.along(d, Tex.STREAK, true, p, tangent, 0.65f, 0.27f * taper,
                        SOUL, 0.8f * on);
                Paint.along(d, Tex.STREAK, true, p, tangent, 0.6f, 0.09f * taper,
                        0xFFFFFF, 0.95f * on);
                if (edge > 0)
                    Paint.along(d, Tex.SLASH, true, p, tangent, 0.72f, 0.37f,
                            SOUL_WHITE, 0.95f * on * edge);
            }
        }
    }

    /**
     * A thunder pounce impact. size ≥ 2 marks a landing, which in both the constructor and
     * render() means a bigger strike radius, shake, a ground shockwave, radial ground forks,
     * scorch marks and a longer tail; smaller sizes keep a flash, a short bolt from above and
     * sparks.
     */
    static final class ThunderPounce extends Effect {
        ThunderPounce(Vfx.CueS2C c) {
            super(c);
            // Side effects run once in the constructor, so they fire when the cue arrives rather
            // than on a tick.
            boolean landing = size >= 2;
            if (landing) Shake.add(pos, 0.8f, 10);
            EpicC.strikeNear(null, pos, landing ? 2.2f : 0.9f, -1, 2);
            EpicC.art(pos, -1, -1, new Vec3(0, -1, 0), THUNDER);
            // Landings place an aftermath mark of radius 2 for 80 ticks; other cues place a
            // smaller 0.8 linger for 60 ticks. Both sit 0.8 below pos, the same ground offset
            // render() uses.
            if (landing) EpicC.aftermath(pos.add(0, -0.8, 0), EpicC.Mark.SPARKS, 2f, 80, THUNDER, seed, false);
            else EpicC.linger(pos.add(0, -0.8, 0), EpicC.Mark.SPARKS, 0.8f, 60, THUNDER, seed);
        }

        @Override
        protected int tail() {
            // 16 extra ticks for landings match the scorch fade that render() runs from life to
            // life + 16; other cues get 2.
            return size >= 2 ? 16 : 2;
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.8f);
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            boolean landing = size >= 2;
            int tick = Mth.floor(time);
            float flash = 1f - Draw.ramp(time, 0, 5);
            float on = EpicC.near(d, hitAt, 1, 2.5f);
            // The flare shrinks from 2.2 at the first tick to 1.32 (0.6 of it) once flash reaches
            // zero at tick 5, while its alpha fades on the same curve.
            d.add(Tex.FLARE).sprite(hitAt, 2.2f * (0.6f + 0.4f * flash), time * 0.1f,
                    Draw.argb(0.9f * flash * on, THUNDER_WHITE));
            d.add(Tex.GLOW).sprite(hitAt, 2.8f, 0, Draw.argb(0.45f * (1f - t) * on, THUNDER));
            EpicC.peak(d, hitAt, time, 0.6f, THUNDER, on);
            // 위에서 내리꽂는 번개 (3~6t)
            float bolt = 1f - Draw.ramp(time, 3, 6);
            if (bolt > 0) {
                // signed(0, …) uses the fixed index 0, so the bolt's top offset stays the same on
                // every frame of one effect; landings start twice as high (7 against 3.5).
                Vec3 top = hitAt.add(0.6 * signed(0, 9), landing ? 7.0 : 3.5, 0.6 * signed(0, 10));
                EpicC.branchBolt(d, seed, tick, top, hitAt, landing ? 0.12f : 0.08f, THUNDER, bolt, false, landing ? 4 : 2, 0.3f);
            }
            if (landing) {
                Vec3 g = hitAt.add(0, -0.8, 0);
                d.add(Tex.SHOCKWAVE).ground(g, 0.5f + 3.3f * Draw.easeOut(t), time * 0.02f,
                        Draw.argb(0.6f * (1f - t), THUNDER));
                // 바닥을 따라 퍼지는 방사 전격
                float fork = 1f - Draw.ramp(time, 4, 9);
                // The fork > 0 test in the loop condition skips all five forks once the 4–9 tick
                // window ends. Each fork is 72° from the next plus a per-fork rand(k,1) angle
                // offset, and reaches 3 blocks out.
                for (int k = 0; k < 5 && fork > 0; k++) {
                    float a = k * (Mth.TWO_PI / 5) + rand(k, 1);
                    Vec3 end = g.add(Math.cos(a) * 3, 0.1, Math.sin(a) * 3);
                    EpicC.branchBolt(d, seed + k, tick, g.add(0, 0.1, 0), end,
                            0.04f, THUNDER, 0.85f * fork, false, 1, 0.25f);
                }
                // 그을음·균열 자국
                float mark = 1f - Draw.ramp(time, life, life + 16);
                // One rotation is shared by the scorch, the crack and the glow so the three decals
                // line up. Their heights rise in small steps (0.03, 0.035, 0.045) so the layers
                // stack in a fixed order above the ground.
                float rot = rand(0, 5) * 6;
                d.alpha(Tex.SCORCH).ground(g.add(0, 0.03, 0), 1.6f, rot, Draw.argb(0.6f * mark, 0x101418));
                d.alpha(Tex.CRACK).ground(g.add(0, 0.035, 0), 1.4f, rot, Draw.argb(0.8f * mark, 0xFFFFFF));
                d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.045, 0), 1.4f, rot,
                        Draw.argb(0.7f * (1f - Draw.ramp(time, 1, 10)), THUNDER));
            }
            Paint.burst(time, 12, 10, 0.4f, seed, (i, f, age) -> {
                Vec3 v = Draw.dir(seed, i).scale(0.22);
                d.add(Tex.SPARK).sprite(hitAt.add(v.scale(age)), 0.08f, 0,
                        Draw.argb(1f - f, THUNDER_WHITE));
            });
        }
    }

    /**
     * A gravity stomp. The constructor does the strike, the art cue and the crack aftermath, all
     * sized by r = max(2, size). update() creates flying debris at tick 1. render() drops a ring
     * from the air onto the ground over ticks 0–3, then spreads and wobbles it, with falling
     * streaks, dust and a moon sprite.
     */
    static final class GravityStomp extends Effect {
        private static final int GRAVITY_HOT = 0xC0A0FF;
        private static final int GRAVITY_DARK = 0x1A0A2A;
        private @Nullable Debris debris;

        GravityStomp(Vfx.CueS2C c) {
            super(c);
            // Radius is floored at 2, so any size below 2, including zero or negative, gives a
            // 2-block stomp; render() repeats the same floor.
            float r = Math.max(2, c.size());
            EpicC.strikeNear(null, pos.add(0, 0.6, 0), r, -1, 2);
            EpicC.art(pos.add(0, 0.6, 0), -1, -1, new Vec3(0, -1, 0), GRAVITY);
            EpicC.aftermath(pos, EpicC.Mark.CRACKS, r * 0.9f, 120, GRAVITY, seed, false);
        }

        @Override
        protected void update() {
            Vec3 hitAt = landing().clear(pos, 1.0f);
            // Debris is created only on tick 1 at the cleared landing point; render() checks for
            // null, because frames before that tick have no debris.
            if (age == 1) debris = new Debris(level, hitAt, seed, 18, 0.14f, 0.26f, 0.2f);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 1.0f);
            float time = time(d);
            float t = t(d);
            float r = Math.max(2, size);
            float fade = 1f - t;
            float rot = rand(0, 5) * 6;
            // keep holds the floor decals at full strength until life - 4 and fades them out by
            // life + 10, which matches tail() returning 10.
            float keep = 1f - Draw.ramp(time, life - 4, life + 10);
            d.alpha(Tex.VOID_CORE).ground(hitAt.add(0, 0.02, 0), r * 0.75f * Draw.easeOut(Draw.ramp(time, 0, 6)),
                    0, Draw.argb(0.55f * keep, GRAVITY_DARK));
            d.alpha(Tex.CRACK).ground(hitAt.add(0, 0.025, 0), r * 0.8f, rot,
                    Draw.argb(0.85f * Draw.ramp(time, 0, 2) * keep, 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(hitAt.add(0, 0.045, 0), r * 0.8f, rot,
                    Draw.argb(0.65f * (1f - Draw.ramp(time, 1, 14)), GRAVITY));
            d.add(Tex.SHOCKWAVE).ground(hitAt.add(0, 0.04, 0), 0.4f + r * Draw.easeOut(Draw.ramp(time, 0, 8)),
                    0, Draw.argb(0.7f * fade, MOON));
            d.dark(Tex.VOID_SWIRL).ground(hitAt.add(0, 0.03, 0), r * 0.9f, -time * 0.05f,
                    Draw.argb(0.45f * fade, 0x1A1030));
            if (time < 3) {
                // 공중의 링이 바닥으로 내리꽂힌다
                float slam = Draw.easeIn(Draw.ramp(time, 0, 3));
                // The ring falls from 1.66 above the hit point down to 0.06 over the first 3
                // ticks, reaching the ground where the else branch takes over.
                Vec3 ringAt = hitAt.add(0, 0.06 + 1.6 * (1f - slam), 0);
                d.alpha(Tex.RING_SOFT).flat(ringAt, r * 0.6f, 0, Draw.argb(0.45f * Draw.ramp(time, 0, 1), GRAVITY_DARK));
                d.add(Tex.RING_SOFT).flat(ringAt.add(0, 0.01, 0), r * 0.61f, 0,
                        Draw.argb(0.55f * Draw.ramp(time, 0, 1), GRAVITY_HOT));
            } else { // 착지 후 링이 흔들리며 퍼진다
                float spread = Draw.easeOut(Draw.ramp(time, 3, 14));
                // wob swings the ring radius by up to ±6% at 2.4 radians per tick, and the swing
                // dies out as t approaches 1.
                float wob = 1f + 0.06f * Mth.sin(time * 2.4f) * (1f - t);
                float ra = 1f - Draw.ramp(time, 8, life);
                // With r = 2, the ring grows from 1.2 (0.6·r) to 2.7 (1.35·r) as spread reaches 1,
                // before the wobble factor.
                float ringR = r * (0.6f + 0.75f * spread) * wob;
                d.alpha(Tex.RING_SOFT).ground(hitAt.add(0, 0.06, 0), ringR, 0,
                        Draw.argb(0.5f * ra, GRAVITY_DARK));
                d.add(Tex.RING_SOFT).ground(hitAt.add(0, 0.065, 0), ringR * 1.02f, 0,
                        Draw.argb(0.55f * ra, GRAVITY_HOT));
                // The ripple divides by wob where the rings multiply by it, so it pulses against
                // them.
                d.alpha(Tex.RIPPLE).ground(hitAt.add(0, 0.055, 0), r * 0.9f * spread / wob, time * 0.02f,
                        Draw.argb(0.3f * ra, 0x2A1A40));
            }
            // 아래로 떨어지는 줄기
            Paint.burst(time, 16, 6, 3f, seed + 4, (i, f, age) -> {
                float a = rand(i, 11) * Mth.TWO_PI;
                // Taking the square root of a uniform random value spreads the streaks evenly over
                // the disc's area instead of crowding them at the centre.
                float rr = r * Mth.sqrt(rand(i, 12));
                // Each streak falls from 2.6 above the ground to the ground over its life,
                // speeding up as it goes.
                Vec3 top = hitAt.add(Math.cos(a) * rr, 2.6 * (1f - Draw.easeIn(f)), Math.sin(a) * rr);
                Paint.along(d, Tex.STREAK, true, top.add(0, 0.4, 0), new Vec3(0, -1, 0), 0.45f, 0.03f,
                        GRAVITY_HOT, 0.6f * (1f - f) * EpicC.near(d, top, 1, 2.5f));
            });
            // Debris is created on tick 1, so its clock is shifted by one tick to start at zero.
            if (debris != null) debris.draw(d, time - 1, 1f);
            d.add(Tex.MOON).sprite(hitAt.add(0, 1.2 + 0.4 * t, 0), 1.25f,
                    0, Draw.argb(0.75f * (1f - Draw.ramp(time, 0, 10)), MOON));
            EpicC.peak(d, hitAt.add(0, 0.6, 0), time, 0.7f, GRAVITY_HOT, EpicC.near(d, hitAt, 1.2f, 3.0f));
            // 바깥으로 번지는 먼지
            Paint.burst(time, 14, 14, 0.3f, seed, (i, f, age) -> {
                float a = rand(i, 1) * Mth.TWO_PI;
                float rr = 0.4f + r * 0.9f * Draw.easeOut(f);
                Vec3 p = hitAt.add(Math.cos(a) * rr, 0.08 + 0.15 * (1f - f), Math.sin(a) * rr);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.25f + 0.25f
                        * f, i, (int) (f * 15), 0xB8A890, 0.5f * (1f - f));
            });
        }
    }

    /**
     * A gale bite hit. The constructor sends one strike check and an art cue along the cue
     * direction. render() draws a gust, a ripple, three tilted rings, outward streaks and, when
     * the cue carries a direction, a wind cone pointing along it.
     */
    final static class SerpentBite extends Effect {
        SerpentBite(Vfx.CueS2C c) {
            super(c);
            EpicC.strikeNear(null, pos, 1.0f, -1, 2);
            EpicC.art(pos, -1, -1, c.dir(), GALE);
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.6f);
            float time = time(d);
            float t = t(d);
            float on = EpicC.near(d, hitAt, 1, 2.5f);
            d.add(Tex.GUST).sprite(hitAt, 1.6f + 1.1f * t, time * 0.3f,
                    Draw.argb(0.5f * (1f - t) * on, GALE));
            d.add(Tex.RIPPLE).sprite(hitAt, 0.4f + 1.9f * Draw.easeOut(t),
                    0, Draw.argb(0.55f * (1f - t) * on, GALE));
            EpicC.peak(d, hitAt, time, 0.4f, GALE, on);
            // 기울어진 세 겹의 링
            for (int k = 0; k < 3; k++) {
                // The three ring normals lie at 0, 2.1 and 4.2 radians around Y, tilted by
                // vertical parts -0.6, 0 and 0.6, so each ring leans a different way.
                Vec3 n = new Vec3(Mth.cos(k * 2.1f), 0.6 * (k - 1), Mth.sin(k * 2.1f)).normalize();
                d.add(Tex.RING_SOFT).disc(hitAt, n, Math.min(1.6f, 0.3f + 1.2f * Draw.easeOut(t)),
                        0, Tex.FULL, Draw.argb(0.3f * (1f - t), 0xF0FFF8));
            }
            Paint.burst(time, 8, 9, 0.3f, seed, (i, f, age) -> {
                Vec3 v = Draw.dir(seed, i).scale(0.2);
                Paint.along(d, Tex.STREAK, true, hitAt.add(v.scale(age)), v, 0.22f, 0.04f,
                        0xF0FFF8, 0.8f * (1f - f));
            });
            // 방향이 있으면 앞으로 뻗는 바람 원뿔
            if (dir.lengthSqr() > 1.0E-4) {
                Vec3 n = dir.normalize();
                float k = Draw.ramp(time, 0, 6);
                // The cone starts 0.4 behind the hit point along the direction, so its base
                // overlaps the impact instead of beginning in front of it.
                EpicC.cone(d.add(Tex.WIND), hitAt.subtract(n.scale(0.4)), n,
                        0.6f + 1.6f * Draw.easeOut(k), 0.3f + 0.9f * Draw.easeOut(k), 16,
                        time * 0.1f, 2.0f, 0, Draw.argb(0.5f * (1f - k) * on, 0xF0FFF8),
                        Draw.argb(0f, GALE));
            }
        }
    }

    /**
     * A breath-drain field. The constructor starts a screen haze around pos. On tick 3, update()
     * records the ids of up to MAX living entities within the radius. render() draws a ground
     * ring, an energy sphere, STRANDS spiral streams pulled into the caster's eye, and breath
     * bubbles rising from each recorded entity that still exists.
     */
    static final class ThinAir extends Effect {
        private static final int MAX = 8;
        private static final int STRANDS = 6;
        /**
         * Holds entity ids rather than entity references, so render() looks each one up again and
         * skips any that are gone or dead.
         */
        private final int[] caught = new int[MAX];
        private int count;

        ThinAir(Vfx.CueS2C c) {
            super(c);
            // The haze radius is 1.3 times the size floored at 2. Its middle duration is life -
            // 18, floored at 1 so that short lives still give a positive value.
            Screen.haze(0.25f).at(pos, Math.max(2, size) * 1.3f).time(6, Math.max(1, life - 18), 10).play();
        }

        @Override
        protected void update() {
            // 3틱째 반경 안의 생명체를 붙잡아 둔다 (시전자 제외)
            if (age == 3 && level != null) {
                float r = Math.max(1, size);
                // The AABB only narrows the search to a cube of half-size r; the distance test
                // below then keeps only entities whose position is within a sphere of radius r.
                List<LivingEntity> in = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos, pos).inflate(r));
                for (LivingEntity le : in) {
                    // Stops at MAX entries, so the fixed array never overflows; when more than
                    // eight entities are in range, the rest are left out, in the list's order.
                    if (count >= MAX) break;
                    // Skips the caster by entityId, and skips corner-of-cube entities that are
                    // farther than r.
                    if (le.getId() == entityId || le.position().distanceTo(pos) > r) continue;
                    caught[count++] = le.getId();
                }
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float a = Draw.window(time, 0, 6, life - 12, life);
            float r = Math.max(1, size);
            Entity serpent = entity();
            // Without a loaded caster, the mouth point falls back to 0.9·r above pos.
            Vec3 mouth = serpent != null ? serpent.getEyePosition(d.partialTick)
                    : pos.add(0, r * 0.9, 0);
            float pulse = 0.9f + 0.1f * Mth.sin(time * 0.35f);
            d.add(Tex.RING_SOFT).ground(pos.add(0, 0.05, 0), r * pulse, time * 0.01f,
                    Draw.argb(0.4f * a, GALE));
            d.add(Tex.ENERGY).sphere(pos, r, 10, 20, true, time * 0.01f, 2, 0, 1, Draw.argb(0.28f * a, 0xE8FFFF), 0.98f);
            // 바닥에서 입으로 빨려 드는 나선 기류
            for (int s = 0; s < STRANDS; s++) {
                int n = 12;
                Vec3[] pts = new Vec3[n];
                float[] wd = new float[n];
                float[] al = new float[n];
                int[] col = new int[n];
                for (int i = 0; i < n; i++) {
                    float q = i / (float) (n - 1);
                    // Each strand starts at its own sixth of the circle, turns 3.2 radians from
                    // ground to tip, and the whole spiral rotates at -0.12 radians per tick.
                    float ang = s * (Mth.TWO_PI / STRANDS) + q * 3.2f - time * 0.12f;
                    float rr = r * (1f - q) * 0.95f;
                    Vec3 ground = pos.add(Mth.cos(ang) * rr, 0.3 + q * 0.6, Mth.sin(ang) * rr);
                    // The radius shrinks from 0.95·r at the base to zero at the tip. Past q =
                    // 0.55, points blend toward the mouth, so the last part of every strand bends
                    // into the caster's eye point.
                    pts[i] = ground.lerp(mouth, Draw.easeIn(Draw.ramp(q, 0.55f, 1)));
                    wd[i] = 0.09f * (1f - 0.5f * q);
                    al[i] = q * 2 + time * 0.15f;
                    col[i] = Draw.argb(0.5f * a * Draw.hump(q) * EpicC.near(d, pts[i], 1, 2.5f), 0xF0FFFF);
                }
                d.add(Tex.WIND).ribbon(pts, n, wd, col, al, true);
            }
            // The strands need no level, but looking up caught entities does, so this returns only
            // after the strands are drawn.
            if (level == null) return;
            // 붙잡힌 대상의 눈가에서 숨이 빠져나가는 방울
            for (int k = 0; k < count; k++) {
                Entity e = level.getEntity(caught[k]);
                if (e == null || !e.isAlive()) continue;
                Vec3 m = e.getEyePosition(d.partialTick);
                int idx = k;
                // Bubbles start 6 ticks in and stop being emitted 16 ticks before life. The idx·50
                // offset gives each target its own random stream.
                Paint.stream(time - 6, 3, 12, life - 16, (i1, f, age) -> {
                    Vec3 p = m.add(0.15 * signed(i1 + idx * 50, 31) + 0.08 * Mth.sin(age * 0.6f),
                            0.1 + f * 0.7, 0.15 * signed(i1 + idx * 50, 32));
                    // In the last 15% of its life, each bubble grows by up to 0.08 and fades out.
                    float pop = Draw.ramp(f, 0.85f, 1);
                    float on = EpicC.near(d, p, 1, 2.5f);
                    d.add(Tex.RING_SOFT).sprite(p, 0.06f + 0.03f * f + 0.08f * pop, 0,
                            Draw.argb(0.9f * (1f - pop) * on, 0xE8FFFF));
                });
            }
        }
    }

    /**
     * One summoned beast flying in along an arc from pos + dir to pos, then landing. param chooses
     * the beast, and its number delays the whole timeline by 1.5 ticks per step. Landing at time 8
     * fires flash, shake and marks in update() and a burst in render(). After that, beast 1 calls
     * down lightning at BOLT, beast 2 a gust at GUST, and beast 3 a rising moon that wanes.
     */
    static final class TailSummon extends Effect {
        static final int SILVER = 0xE8EEF8;
        static final int SILVER_EDGE = 0xAFC0DC;
        static final int FLASH = 0xFFE8B0;
        static final int GOLD_EDGE = 0xFFC060;
        static final int GOLD_BODY = 0xF5C84A;
        private final int beast;
        private final float delay;
        private static final int N = 16;
        private final Vec3[] pts = new Vec3[N];
        /**
         * The ribbon buffers are fields refilled on every render() call instead of being allocated
         * per frame; each holds N entries, one per ribbon point.
         */
        private final float[] wDark = new float[N], wGlow = new float[N], wCore = new float[N], along = new float[N];
        private final int[] cDark = new int[N], cGlow = new int[N], cCore = new int[N];
        /**
         * Tick offsets, after the beast delay, at which the lightning (beast 1) and the gust
         * (beast 2) begin; update() fires the beast-1 screen events at the same BOLT tick.
         */
        private static final float BOLT = 24, GUST = 22;

        TailSummon(Vfx.CueS2C c) {
            super(c);
            beast = Math.round(c.param());
            // Beast 1 (or any value of 1 or less) gets no delay, beast 2 gets 1.5 ticks and beast
            // 3 gets 3.
            delay = Math.max(0, beast - 1) * 1.5f; // 소환수 번호마다 1.5t씩 늦춘다
        }

        @Override
        protected void update() {
            // Landing tick plus delay, cut down to an int: beast 2 lands at age 9 (9.5 truncated),
            // beast 3 at age 11.
            int chord = (int) (8 + delay);
            if (age == chord) {
                Screen.flash(FLASH).at(pos, 24).strength(0.4f).time(0, 1, 5).play();
                EpicC.rise(pos.add(0, 1, 0), FLASH, 1.0f);
                Shake.add(pos, 0.6f, 6);
                EpicC.linger(pos, EpicC.Mark.SHOCK, 3.2f, 16, SILVER_EDGE, seed);
                EpicC.linger(pos, EpicC.Mark.EMBERS, 1.6f, 100, FLASH, seed + 1);
            }
            // Only beast 1 gets this second event; delay is zero for it, so it fires exactly at
            // age 24, the tick where render()'s lightning begins.
            if (beast == 1 && age == (int) (24 + delay)) {
                Screen.flash(THUNDER_WHITE).at(pos, 32).strength(0.45f).time(0, 1, 4).play();
                Screen.burst(THUNDER_WHITE).at(pos, 32).strength(0.5f).play();
                Shake.add(pos, 0.9f, 10);
                EpicC.linger(pos, EpicC.Mark.SPARKS, 1.6f, 80, THUNDER, seed + 2);
            }
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            // All later timing in render() is relative to this shifted time, so each beast plays
            // the same sequence starting at its own offset.
            float time = time(d) - delay;
            if (time < 0) return;
            Vec3 from = pos.add(dir);
            float sweep = Draw.easeOut(Draw.ramp(time, 0, 8));
            float fade = 1f - Draw.ramp(time, 8, life);
            float flare = Draw.window(time, 0, 1, 3, 7);
            if (flare > 0) d.add(Tex.GLOW).sprite(from, 0.9f, 0,
                    Draw.argb(0.6f * flare * EpicC.near(d, from, 1, 2.5f), FLASH));
            float tailOff = Draw.easeIn(Draw.ramp(time, 12, 17));
            // from 에서 pos 로 솟았다 떨어지는 아치 리본
            for (int i = 0; i < N; i++) {
                // i/15 equals i/(N-1) only while N is 16; q runs from 0 at the head to 1 at the
                // tail.
                float q = i / 15f;
                // The head sits at u = sweep. The tail stays at u = 0 until tick 12, then follows
                // the head between ticks 12 and 17, so the ribbon first stretches from the start
                // point and then shrinks into the landing point.
                float u = Mth.lerp(q, sweep, tailOff * sweep);
                // Each point lies on the straight line from the start to 0.8 above pos, lifted by
                // 1.2·sin(uπ), so the arc peaks 1.2 high halfway.
                pts[i] = from.lerp(pos.add(0, 0.8, 0), u).add(0, 1.2 * Mth.sin(u * Mth.PI), 0);
                float head = 1f - q;
                float on = fade * EpicC.near(d, pts[i], 0.8f, 2.0f) * (0.35f + 0.65f * head);
                wDark[i] = 0.14f * (0.6f + 0.4f * head);
                wGlow[i] = 0.4f * (0.4f + 0.6f * head);
                wCore[i] = 0.05f * (0.6f + 0.4f * head);
                cDark[i] = Draw.argb(0.9f * on, GOLD_BODY);
                cGlow[i] = Draw.argb(0.6f * on, GOLD_EDGE);
                cCore[i] = Draw.argb(0.9f * on, SILVER);
                along[i] = q * 2 - time * 0.3f;
            }
            // Below a sweep of 0.02 the points have barely left the start, so nothing is drawn.
            if (sweep > 0.02f) {
                d.add(Tex.STREAM).ribbon(pts, N, wGlow, cGlow, along, true);
                d.alpha(Tex.BEAM).ribbon(pts, N, wDark, cDark, along, true);
                d.top(Tex.BEAM).ribbon(pts, N, wCore, cCore, along, true);
                Vec3 tip = pts[0];
                float ta = fade * (1f - Draw.ramp(time, 8, 10)) * EpicC.near(d, tip, 1, 2.5f);
                d.add(Tex.FLARE).sprite(tip, 1.0f, time * 0.1f, Draw.argb(0.8f * ta, GOLD_EDGE));
            }
            // The arrival at time 8 marks the landing; t counts ticks after it, and everything
            // past the return below belongs to the landing phase.
            float t = time - 8; // 착지 이후 경과
            if (beast == 2 && time < 23) // 착지 전 조여드는 바람 세 줄기
                for (int s = 0; s < 3; s++) {
                    float ang = s * (Mth.TWO_PI / 3) - time * 0.5f;
                    // The three gale strands close in from a radius of 2.5 down to 0.3 between
                    // ticks 4 and 23, stacking 0.2 higher per strand.
                    float rr = 2.2f * (1f - Draw.ramp(time, 4, 23)) + 0.3f;
                    Vec3 a0 = pos.add(Mth.cos(ang) * rr, 0.4 + 0.2 * s, Mth.sin(ang) * rr);
                    Vec3 a1 = pos.add(Mth.cos(ang + 1f) * rr * 0.7, 0.6 + 0.2 * s, Mth.sin(ang + 1f) * rr * 0.7);
                    Paint.along(d, Tex.WIND, true, a0.lerp(a1, 0.5), a1.subtract(a0), 0.6f,
                            0.12f, GALE, 0.5f * Draw.ramp(time, 4, 7));
                }
            if (t < 0) return;
            float burst = Draw.ramp(t, 0, 9);
            float bn = EpicC.near(d, pos, 1.2f, 3.0f);
            d.alpha(Tex.GLOW).sprite(pos.add(0, 0.8, 0), 2.6f * Draw.easeOut(burst),
                    0, Draw.argb(0.35f * (1f - burst) * bn, 0x2A1A06));
            d.add(Tex.FLARE).sprite(pos.add(0, 0.8, 0), 4.4f * Draw.easeOut(burst),
                    time * 0.05f, Draw.argb(0.95f * (1f - burst) * bn, GOLD_EDGE));
            d.add(Tex.GLOW_CORE).sprite(pos.add(0, 0.8, 0), 1.6f * (1f - burst),
                    0, Draw.argb((1f - burst) * bn, 0xFFFFFF));
            d.add(Tex.SHOCKWAVE).ground(pos.add(0, 0.05, 0), 0.4f + 2.2f * Draw.easeOut(burst),
                    0, Draw.argb(0.6f * (1f - burst), SILVER_EDGE));
            Ending land = landing();
            // The shell and spray take t, so they are keyed to the landing; spray runs only when
            // the ending is not in the air.
            land.shell(d, seed + 41, t, 10, 16, 1.8f, GOLD_EDGE, bn);
            if (!land.air())
                land.spray(d, Tex.SPARK, true, seed + 43, t, 12, 14, 1.8f, 0.05f, SILVER, 1);
            float bt = time - BOLT;
            float gt = time - GUST;
            // Each beast effect only begins once its own tick offset has passed; beast 3 has no
            // offset and branches on absolute time.
            if (beast == 1 && bt >= 0) { // 낙뢰
                float bolt = 1f - Draw.ramp(bt, 2, 5);
                if (bolt > 0) EpicC.branchBolt(d, seed, Mth.floor(time), pos.add(0.5, 9, -0.3),
                        pos, 0.1f, THUNDER, bolt, false, 3, 0.3f);
                Paint.flash(d, pos.add(0, 0.5, 0), 1.2f, THUNDER_WHITE,
                        (1f - Draw.ramp(bt, 0, 4)) * EpicC.near(d, pos, 1.2f, 3.0f));
                if (!land.air())
                    land.spray(d, Tex.SPARK, true, seed + 47, bt, 9, 12, 1.6f, 0.05f, THUNDER_WHITE,
                            1);
                land.shell(d, seed + 49, bt, 8, 12, 1.4f, THUNDER, 1);
                // The scorch and crack stay fully visible until 8 ticks into the strike and are
                // gone at 14; the rotation is shared so the three decals line up.
                float mark = 1f - Draw.ramp(bt, 8, 14);
                float rot = rand(0, 6) * 6;
                d.alpha(Tex.SCORCH).ground(pos.add(0, 0.03, 0), 1.4f, rot, Draw.argb(0.6f * mark, 0x101418));
                d.alpha(Tex.CRACK).ground(pos.add(0, 0.035, 0), 1.2f, rot, Draw.argb(0.8f * mark, 0xFFFFFF));
                d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.045, 0), 1.2f, rot,
                        Draw.argb(0.7f * (1f - Draw.ramp(bt, 1, 8)), THUNDER));
            } else if (beast == 2 && gt >= 0) { // 돌풍
                float g = Draw.ramp(gt, 0, 8);
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.1, 0), 0.5f + 3.2f * Draw.easeOut(g),
                        0, Draw.argb(0.6f * (1f - g), GALE));
                d.add(Tex.GUST).sprite(pos.add(0, 1, 0), 1.0f + 1.4f * g,
                        time * 0.2f, Draw.argb(0.4f * (1f - g) * EpicC.near(d, pos, 1.2f, 3.0f), GALE));
            } else if (beast == 3) { // 떠오른 달이 이지러진다
                float rise = Draw.easeOut(Draw.ramp(time, 9, 20));
                float wane = Draw.easeInOut(Draw.ramp(time, 20, 30));
                float gone = 1f - Draw.ramp(time, 30, 36);
                // EpicC.toCam's result, flattened and scaled by 1.2, is subtracted from pos, which
                // sets the moon back on the far side of the target from the camera. It then rises
                // 1.2 over ticks 9–20.
                Vec3 back = pos.subtract(EpicC.toCam(d, pos).multiply(1, 0, 1).scale(1.2)).add(0, 1.4 + 1.2 * rise, 0); // 카메라 반대편 뒤쪽
                Vec3 sh = EpicC.basis(EpicC.toCam(d, back))[0];
                d.add(Tex.GLOW).sprite(back, 1.8f, 0, Draw.argb(0.35f * gone, MOON));
                d.add(Tex.ORB).sprite(back, 0.8f, 0, Draw.argb(0.85f * gone, MOON));
                // The dark disc fades in over ticks 19–21 and slides from 1.1 to 0.35 along the
                // first vector EpicC.basis returns during ticks 20–30, covering more of the moon
                // as it goes; everything fades by tick 36.
                d.alpha(Tex.ORB).sprite(back.add(sh.scale(1.1 * (1f - wane) + 0.35 * wane)),
                        0.78f, 0, Draw.argb(0.95f * gone * Draw.ramp(time, 19, 21), 0x0A0C18));
            }
            // The wisps are keyed to t + 1, so they begin one tick before the landing frame.
            Paint.burst(t + 1, 10, 14, 0.4f, seed, (i, f, age) -> {
                Vec3 v = Draw.dir(seed, i).scale(0.14);
                Paint.flame(d, Tex.WISP, true, pos.add(v.scale(age)).add(0, 0.6, 0),
                        0.25f, 0.5f, Paint.frame(Tex.WISP, age, 20, true), SILVER_EDGE,
                        0.8f * (1f - f));
            });
            Paint.stream(t, 0.6f, 18, 10, (i1, f, age) -> {
                // Falling sparks scatter up to ±1.2 around pos and drop from 1.6 to the ground;
                // one index in three uses FLASH instead of SILVER.
                Vec3 p = pos.add(signed(i1, 21) * 1.2, 1.6 * (1f - f), signed(i1, 22) * 1.2);
                d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(Draw.hump(f)
                        * EpicC.near(d, p, 1, 2.5f), i1 % 3 == 0 ? FLASH : SILVER));
            });
        }
    }

    /**
     * A fox-fire fading out. Three-layer wisps and sparks rise around a body of height size and
     * width param. From tick 5 a soul head with a ribbon trail forms and either flies along an
     * arch to pos + dir or, with no direction, drifts straight up and fades.
     */
    final static class FoxFireFade extends Effect {
        private static final int CORE = 0xE8EEF8, EDGE = 0xAFC0DC, DEEP = 0x6A7CA8;

        FoxFireFade(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Height and width are floored at 0.8 and 0.6, so zero or missing size and param still
            // give a visible flame column.
            float h = Math.max(0.8f, size);
            float w = Math.max(0.6f, param);
            Vec3 mid = pos.add(0, h * 0.45, 0);
            Paint.burst(time, 14, 14, 3, seed, (i, t, age) -> {
                // s = 1 - t² keeps flames near full size early and shrinks them quickly late: t =
                // 0.5 gives 0.75, and t = 0.9 gives 0.19.
                float s = (1f - t * t);
                float fa = Draw.hump(t);
                Vec3 base = pos.add(signed(i, 1) * w * 0.45f,
                        h * 0.55f * rand(i, 2) + 0.5f * t, signed(i, 3) * w * 0.45f);
                float fh = (0.55f + 0.5f * rand(i, 4)) * s;
                // age + i·2 staggers the animation frame per flame; the bright core layer uses
                // frame + 5 so it does not match the outer layers.
                int frame = Paint.frame(Tex.WISP, age + i * 2, 22, true);
                Paint.flame(d, Tex.WISP, false, base, 0.3f * s, fh, frame, DEEP, 0.45f * fa);
                Paint.flame(d, Tex.WISP, true, base, 0.26f * s, fh, frame, EDGE, 0.6f * fa);
                Paint.flame(d, Tex.WISP, true, base, 0.15f * s, fh * 0.75f, frame + 5,
                        CORE, 0.7f * fa);
            });
            d.add(Tex.GLOW).sprite(mid, h * 0.9f, 0,
                    Draw.argb(0.35f * (1f - Draw.ramp(time, 0, 10)), EDGE));
            Paint.flash(d, mid, 0.5f, CORE, 1f - Draw.ramp(time, 0, 4));
            Paint.burst(time, 8, 16, 6, seed + 1, (i, t, age) -> {
                Vec3 p = mid.add(signed(i, 5) * w * 0.4f,
                        age * 0.08f, signed(i, 6) * w * 0.4f);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(0.9f * (1f - t), CORE));
            });
            float form = Draw.ramp(time, 5, 8);
            if (form <= 0) return;
            // dir 이 있으면 목표로 날아가고, 없으면 위로 흩어진다
            boolean home = dir.lengthSqr() > 1.0E-4;
            Vec3 target = pos.add(dir);
            float u = Draw.ramp(time, 8, 20);
            // Homing souls fade between ticks 19 and 21, on arrival. Rising ones fade earlier,
            // from tick 15, since they have no target to reach.
            float wa = form * (home ? 1f - Draw.ramp(time, 19, 21) : 1f - Draw.ramp(time, 15, 21));
            if (wa > 0.01f) {
                int n = 8;
                Vec3[] pts = new Vec3[n];
                float[] wOut = new float[n], wIn = new float[n], along = new float[n];
                int[] cOut = new int[n], cIn = new int[n], cDeep = new int[n];
                for (int k = 0; k < n; k++) {
                    float q = k / (float) (n - 1);
                    // Each trailing point samples the same path 0.06 earlier in u than the one
                    // before it, clamped at 0. At u = 0.3, point 7 sits at u = 0; early in the
                    // flight, trailing points pile up at the start.
                    pts[k] = path(mid, target, home, Math.max(0, u - 0.06f * k));
                    // near runs from 0 at 0.6 blocks from the camera to 1 at 1.6 blocks, dimming
                    // trail points that come close to the view.
                    float near = Draw.ramp((float) pts[k].distanceTo(d.cam), 0.6f, 1.6f);
                    wOut[k] = 0.16f * (1f - 0.8f * q);
                    wIn[k] = 0.06f * (1f - 0.8f * q);
                    along[k] = q * 1.5f - time * 0.2f;
                    cOut[k] = Draw.argb(0.7f * wa * (1f - q) * near, EDGE);
                    cIn[k] = Draw.argb(0.9f * wa * (1f - q) * near, CORE);
                    cDeep[k] = Draw.argb(0.35f * wa * (1f - q) * near, DEEP);
                }
                if (u > 0) {
                    d.alpha(Tex.STREAM).ribbon(pts, n, wOut, cDeep, along, true);
                    d.add(Tex.STREAM).ribbon(pts, n, wOut, cOut, along, true);
                    d.add(Tex.STREAM).ribbon(pts, n, wIn, cIn, along, true);
                }
                // 머리 스프라이트를 진행 방향(화면 기준)으로 돌린다
                Vec3 head = pts[0];
                // Velocity is estimated from the head and the path point 0.03 earlier in u. At the
                // very start both clamp to 0, the difference is zero, and rot stays 0.
                Vec3 v = head.subtract(path(mid, target, home, Math.max(0, u - 0.03f)));
                float rot = 0;
                if (v.lengthSqr() > 1.0E-8) {
                    // Projects the velocity onto the camera's right and up vectors, so the angle
                    // comes out in screen space.
                    float vx = (float) (v.x * d.right.x + v.y * d.right.y + v.z * d.right.z);
                    float vy = (float) (v.x * d.up.x + v.y * d.up.y + v.z * d.up.z);
                    // atan2(vx, -vy) measures the angle from the screen's downward direction, so a
                    // head moving straight down on screen gets rot = 0.
                    rot = (float) Math.atan2(vx, -vy);
                }
                float near = Draw.ramp((float) head.distanceTo(d.cam), 0.6f, 1.6f);
                Paint.sprite(d, Tex.SOUL, true, head, 0.45f, rot,
                        Paint.frame(Tex.SOUL, time, 18, true), CORE, 0.9f * wa * near);
                d.add(Tex.GLOW).sprite(head, 0.5f, 0, Draw.argb(0.4f * wa * near, EDGE));
            }
            // The arrival flash is shown only for homing souls, from tick 19 until it fades out at
            // 26.
            if (home && time >= 19) {
                float near = Draw.ramp((float) target.distanceTo(d.cam), 0.8f, 2.0f);
                Paint.flash(d, target, 0.45f, CORE, near * (1f - Draw.ramp(time, 19, 26)));
            }
        }

        private static Vec3 path(Vec3 mid, Vec3 target, boolean home, float u) {
            // Without a target the soul rises 2.5 above mid, with easing. With a target it follows
            // an eased line with a sine arch: u = 0.5 gives the midpoint of mid and target, lifted
            // by 1.2.
            if (!home) return mid.add(0, 2.5f * Draw.easeOut(u), 0);
            return mid.lerp(target, Draw.easeInOut(u)).add(0, 1.2f * Mth.sin(u * Mth.PI), 0);
        }
    }

    /**
     * 전격 연출 모음 — {@code param} 으로 선택: 0=몸 감쌈, 1=발밑, 2=물기, 3=포효, 4=가라앉음, 5=대시 잔상+감쌈.
     */
    final static class Arcs extends Effect {
        /**
         * Mode from param, rounded; the render() switch sends 0 and any unlisted value to the
         * body-wrap effect.
         */
        private final int mode;
        private final int rim;
        private final float scale;
        private final boolean dark;
        private final Afterimages trail = new Afterimages(8);

        Arcs(Vfx.CueS2C c) {
            super(c);
            mode = Math.round(c.param());
            // A size of zero or below counts as scale 1, so every size-based length keeps a
            // positive default.
            scale = c.size() <= 0 ? 1f : c.size();
            dark = color == 0 || color == 0xFFFFFF; // 색 지정이 없으면 흑색 전격
            // Dark bolts draw their rim in BLACK_RIM; other bolts use the cue's own colour for
            // both rim and bolt.
            rim = dark ? BLACK_RIM : color;
            if (mode == 3) {
                Shake.add(pos, 0.6f, 8);
                EpicC.rise(pos, rim, 0.8f);
            }
            if (mode == 2) {
                EpicC.strikeNear(null, pos, 0.9f * scale, -1, 2);
                EpicC.art(pos, -1, -1, null, rim);
                EpicC.linger(pos.add(0, -0.8, 0), dark ? EpicC.Mark.DARK : EpicC.Mark.SPARKS,
                        0.7f * scale, 60, rim, seed);
            }
        }

        @Override
        protected void update() {
            // Modes that follow an entity finish once that entity can no longer be found. The age
            // > 2 wait leaves the first ticks for it to appear, and entityId < 0 (no entity) never
            // ends this way.
            if ((mode == 0 || mode == 4 || mode == 5) && age > 2 && entityId >= 0 && entity() == null)
                finished = true;
            // Mode 5 records one afterimage per tick; the trail fades over the 6-tick tail that
            // tail() returns for this mode.
            if (mode == 5) trail.record(entity());
        }

        @Override
        protected int tail() {
            return mode == 5 ? 6 : 0;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int tick = Mth.floor(time);
            Entity e = entity();
            switch (mode) {
                case 1 -> footfall(d, time, tick);
                case 2 -> bite(d, time, tick);
                case 3 -> howl(d, time, tick);
                case 4 -> sink(d, e, time, tick);
                case 5 -> {
                    trail.draw(d, e, 3, 1, rim, 0.5f * (1f - Draw.ramp(time, life, life + 6)));
                    // Mode 5 stops wrapping the body at life, while the afterimages keep fading
                    // through the tail.
                    if (time < life) clad(d, e, time, tick);
                }
                default -> clad(d, e, time, tick);
            }
        }

        private void clad(Draw d, Entity e, float time, int tick) {
            // Fades in over the first 2 ticks and out over the last 3; it is skipped entirely when
            // the camera is inside the entity.
            float a = Draw.window(time, 0, 2, life - 3, life);
            if (a <= 0.01f || viewedFromInside(d, e)) return;
            Vec3 feet = feet(e, d, pos);
            float h = e == null ? 1.2f * scale : e.getBbHeight();
            float w = e == null ? 1.0f * scale : e.getBbWidth();
            int arcs = 3;
            for (int k = 0; k < arcs; k++) {
                // 호가 2틱마다 몸 둘레의 자리를 바꾼다
                int beat = tick / 2 + k * 17;
                // Start points lie within ±0.55 of the width around the feet, at 20% to 100% of
                // the height; without an entity, the width and height come from scale.
                Vec3 p0 = feet.add(Draw.signed(seed, beat, 1) * w * 0.55,
                        h * (0.2 + 0.8 * Draw.rand(seed, beat, 2)),
                        Draw.signed(seed, beat, 3) * w * 0.55);
                Vec3 p1 = p0.add(Draw.dir(seed, beat).scale(0.4 + 0.5 * h * Draw.rand(seed, beat, 4)));
                // Brightness flickers between 0.6 and 1 every tick, while positions hold for two
                // ticks.
                float flick = 0.6f + 0.4f * Draw.rand(seed, tick, k + 5);
                Paint.lightning(d, Paint.bolt(seed + beat + tick, p0, p1, 3, 0.35f),
                        0.035f * scale, rim, a * flick * EpicC.near(d, p0, 1, 2.5f),
                        dark);
            }
        }

        private void footfall(Draw d, float time, int tick) {
            float a = 1f - Draw.ramp(time, 1, life);
            if (a <= 0.01f) return;
            Ending e = landing();
            // Uses the landing point when the ending reports a floor; otherwise uses pos.
            Vec3 at = e.floor() ? e.point() : pos;
            for (int k = 0; k < 3; k++) { // 끝점을 지면 높이에 붙인다
                float ang = rand(k, 1) * Mth.TWO_PI;
                Vec3 end = at.add(Mth.cos(ang) * (0.5 + 0.6 * rand(k, 2)) * scale, 0,
                        Mth.sin(ang) * (0.5 + 0.6 * rand(k, 2)) * scale);
                // Probes the floor from 0.3 above each end point. A NaN result (no floor found)
                // keeps the end's own height; either way the end is lifted 0.05 above.
                double f = Ground.floorAt(level, end.x, end.y + 0.3, end.z);
                end = new Vec3(end.x, (Double.isNaN(f) ? end.y : f) + 0.05, end.z);
                Paint.lightning(d, Paint.bolt(seed + k * 7 + tick, at.add(0, 0.08, 0), end,
                        3, 0.3f), 0.03f * scale, rim, a, dark);
            }
            d.alpha(Tex.SCORCH).ground(at.add(0, 0.03, 0), 0.35f * scale, rand(0, 3) * 6,
                    Draw.argb(0.5f * a, 0x0A0610));
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), 0.6f * scale, 0,
                    Draw.argb(0.4f * a, rim));
            if (!e.air())
                e.spray(d, Tex.SPARK, !dark, seed + 5, time, 6, 6, 0.7f * scale, 0.035f,
                        dark ? BLACK : rim, 0.9f);
        }

        private void bite(Draw d, float time, int tick) {
            float a = 1f - Draw.ramp(time, 2, life);
            float on = EpicC.near(d, pos, 1, 2.5f);
            if (a <= 0.01f) return;
            // Dark bites darken with a BLACK glow instead of a bright flash.
            if (dark) d.alpha(Tex.GLOW).sprite(pos, 1.25f * scale, 0,
                    Draw.argb(0.7f * a * on, BLACK));
            else Paint.flash(d, pos, 0.85f * scale, rim, a * on);
            d.add(Tex.RING_SOFT).sprite(pos, (0.4f + 1.3f * Draw.easeOut(Draw.ramp(time, 0, 5)))
                    * scale, 0, Draw.argb(0.75f * a * on, rim));
            EpicC.peak(d, pos, time, 0.35f * scale, rim, on);
            for (int k = 0; k < 6; k++) {
                // Six bolts spread along Draw.dir directions, each 1 to 2.1 times scale long.
                Vec3 end = pos.add(Draw.dir(seed, k).scale((1 + 1.1 * rand(k, 3)) * scale));
                Paint.lightning(d, Paint.bolt(seed + k * 11 + tick, pos, end, 3, 0.3f),
                        0.05f * scale, rim, a * on, dark);
            }
        }

        private void howl(Draw d, float time, int tick) {
            float a = Draw.window(time, 0, 1, life - 4, life);
            if (a <= 0.01f) return;
            for (int k = 0; k < 5; k++) {
                float ang = k * (Mth.TWO_PI / 5) + rand(k, 1);
                // Five bolts fan out 2.2·scale horizontally and 3 to 5·scale upward, spaced about
                // 72° apart with random angle offsets.
                Vec3 end = pos.add(Mth.cos(ang) * 2.2 * scale, (3 + 2 * rand(k, 2)) * scale,
                        Mth.sin(ang) * 2.2 * scale);
                EpicC.branchBolt(d, seed + k, tick, pos, end, 0.05f * scale, rim,
                        a * EpicC.near(d, pos, 1, 2.5f), dark, 2, 0.3f);
            }
            d.add(Tex.GLOW).sprite(pos, 1.6f * scale, 0,
                    Draw.argb(0.35f * a * EpicC.near(d, pos, 1.2f, 3.0f), rim));
        }

        private void sink(Draw d, Entity e, float time, int tick) {
            Vec3 at = feet(e, d, pos);
            // Without an entity the pool is 1.2·scale wide; with one, it is 1.3 times the entity
            // width plus 0.6, so a width of 0.6 gives 1.38.
            float w = e == null ? 1.2f * scale : e.getBbWidth() * 1.3f + 0.6f;
            float spread = Draw.easeOut(Draw.ramp(time, 0, 8))
                    * (1f - Draw.easeIn(Draw.ramp(time, life - 8, life))); // 퍼졌다가 끝에서 다시 오므라든다
            if (spread <= 0.01f) return;
            float r = w * spread;
            d.alpha(Tex.VOID_CORE).ground(at.add(0, 0.03, 0), r, time * 0.02f, Draw.argb(0.85f, BLACK));
            d.alpha(Tex.VOID_SWIRL).ground(at.add(0, 0.035, 0), r * 0.9f, -time * 0.06f,
                    Draw.argb(0.6f, BLACK));
            d.add(Tex.RING_SOFT).ground(at.add(0, 0.045, 0), r * 1.02f, 0,
                    Draw.argb(0.45f * spread, rim));
            for (int k = 0; k < 3; k++) { // 테두리를 따라 튀는 짧은 호
                // Same two-tick beat scheme as clad(), with step 13; each rim spark spans 0.6 to
                // 1.2 radians of the circle at the current radius.
                int beat = tick / 2 + k * 13;
                float a0 = Draw.rand(seed, beat, 1) * Mth.TWO_PI;
                float a1 = a0 + 0.6f + 0.6f * Draw.rand(seed, beat, 2);
                Vec3 p0 = at.add(Mth.cos(a0) * r, 0.06, Mth.sin(a0) * r);
                Vec3 p1 = at.add(Mth.cos(a1) * r, 0.06, Mth.sin(a1) * r);
                Paint.lightning(d, Paint.bolt(seed + beat + tick, p0, p1, 3, 0.35f),
                        0.035f * scale, rim, 0.8f * spread, dark);
            }
        }
    }

    /**
     * 혼 귀환 — pos 에서 피어오른 혼이 pos+dir 로 날아간다.
     */
    static final class SoulHome extends Effect {
        /**
         * Colours derived once in the constructor from the cue colour: core is lightened, edge is
         * the colour itself, and deep is blended toward a dark tone.
         */
        private final int core, edge, deep;

        SoulHome(Vfx.CueS2C c) {
            super(c);
            // Colour 0 or pure white counts as no colour given and falls back to SOUL.
            int rgb = color == 0 || color == 0xFFFFFF ? SOUL : color;
            core = Draw.whiter(rgb, 0.6f);
            edge = rgb;
            deep = Draw.lerpRgb(rgb, 0x0A1420, 0.6f);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float h = Math.max(0.8f, size);
            Vec3 mid = pos;
            Paint.burst(time, 12, 14, 3, seed, (i, t, age) -> {
                float s = (1f - t * t);
                float fa = Draw.hump(t);
                Vec3 base = pos.add(signed(i, 1) * 0.3,
                        (rand(i, 2) - 0.5) * h * 0.7 + 0.4 * t, signed(i, 3) * 0.3);
                int frame = Paint.frame(Tex.WISP, age + i * 2, 22, true);
                float on = fa * EpicC.near(d, base, 0.9f, 2.0f);
                Paint.flame(d, Tex.WISP, false, base, 0.28f * s, 0.6f * s, frame, deep, 0.45f * on);
                Paint.flame(d, Tex.WISP, true, base, 0.24f * s, 0.6f * s, frame, edge, 0.6f * on);
            });
            Paint.burst(time, 10, 16, 6, seed + 1, (i, t, age) -> {
                Vec3 p = mid.add(signed(i, 5) * 0.35, (rand(i, 6) - 0.5) * h * 0.8
                        + t * 1.2, signed(i, 7) * 0.35);
                d.add(Tex.SPARKLE).sprite(p, 0.1f * (1f - t) + 0.02f, age * 0.1f,
                        Draw.argb(0.9f * Draw.hump(t) * EpicC.near(d, p, 0.9f, 2.0f), core));
            });
            Paint.flash(d, mid, 0.45f, core, (1f - Draw.ramp(time, 0, 4)) * EpicC.near(d, mid, 0.9f, 2.0f));
            float form = Draw.ramp(time, 5, 8);
            // Before tick 5 only the wisps, sparkles and opening flash show.
            if (form <= 0) return;
            Vec3 target = pos.add(dir);
            float u = Draw.ramp(time, 8, 20);
            float wa = form * (1f - Draw.ramp(time, 19, 21));
            // Unlike FoxFireFade, this always flies to pos + dir. When dir is zero the target
            // equals pos, so the arch rises 1.2 and comes back down onto the start.
            if (wa > 0.01f && u > 0) {
                int n = 8;
                Vec3[] pts = new Vec3[n];
                float[] wOut = new float[n], wIn = new float[n], along = new float[n];
                int[] cOut = new int[n], cIn = new int[n];
                for (int k = 0; k < n; k++) {
                    float q = k / (float) (n - 1);
                    // Each trailing point lags 0.06 in u behind the one before it, clamped at 0,
                    // as in FoxFireFade's trail.
                    float uk = Math.max(0, u - 0.06f * k);
                    pts[k] = mid.lerp(target, Draw.easeInOut(uk)).add(0, 1.2f
                            * Mth.sin(uk * Mth.PI), 0);
                    float near = EpicC.near(d, pts[k], 0.6f, 1.6f);
                    wOut[k] = 0.16f * (1f - 0.8f * q);
                    wIn[k] = 0.06f * (1f - 0.8f * q);
                    along[k] = q * 1.5f - time * 0.2f;
                    cOut[k] = Draw.argb(0.7f * wa * (1f - q) * near, edge);
                    cIn[k] = Draw.argb(0.9f * wa * (1f - q) * near, core);
                }
                d.add(Tex.STREAM).ribbon(pts, n, wOut, cOut, along, true);
                d.add(Tex.STREAM).ribbon(pts, n, wIn, cIn, along, true);
                float near = EpicC.near(d, pts[0], 0.6f, 1.6f);
                Paint.sprite(d, Tex.SOUL, true, pts[0], 0.42f, 0,
                        Paint.frame(Tex.SOUL, time, 18, true), core, 0.9f * wa * near);
            }
            if (time >= 19) Paint.flash(d, target, 0.45f, core, EpicC.near(d, target, 0.8f, 2.0f)
                    * (1f - Draw.ramp(time, 19, 26)));
        }
    }

    /**
     * A hexagon ward pattern on the struck entity's surface, facing away from the hit direction
     * or, with no direction, toward the camera. It comes with a short glow, a peak and an energy
     * sphere during the first 5 ticks; nothing is drawn without the entity or from inside it.
     */
    final static class HexRipple extends Effect {
        HexRipple(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null || viewedFromInside(d, e)) return;
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            int rgb = color == 0 || color == 0xFFFFFF ? SOUL : color;
            Vec3 c = middle(e, d, pos);
            float h = e.getBbHeight(), w = e.getBbWidth();
            // 맞은 쪽(dir 반대) 또는 카메라 쪽 표면에 육각 문양을 띄운다
            Vec3 from = dir.lengthSqr() > 1.0E-4 ? dir.normalize().scale(-1) : EpicC.toCam(d, c);
            // Flattens the vertical part to 30%, so the patch stays mostly on the entity's side
            // even for steep hits.
            from = new Vec3(from.x, from.y * 0.3, from.z);
            // If flattening leaves a near-zero vector (a straight vertical hit), this falls back
            // to the camera direction instead of normalizing nothing.
            from = from.lengthSqr() < 1.0E-6 ? EpicC.toCam(d, c) : from.normalize();
            // 0.55·width plus 0.05 puts the patch just outside the box's half-width: width 0.6
            // gives 0.38 from the centre against a half-width of 0.3.
            Vec3 at = c.add(from.scale(w * 0.55 + 0.05));
            float a = 1f - t;
            float on = EpicC.near(d, at, 1, 2.5f);
            d.add(Tex.HEX).patch(at, from, 0.25f + 0.75f * Draw.easeOut(t)
                    * Math.max(0.6f, h * 0.45f), 2f, 0, Draw.argb(0.8f * a * on, rgb));
            d.add(Tex.GLOW).sprite(at, 0.6f, 0,
                    Draw.argb(0.5f * (1f - Draw.ramp(time, 0, 3)) * on, Draw.whiter(rgb, 0.4f)));
            EpicC.peak(d, at, time, 0.25f, rgb, on);
            float rim = 1f - Draw.ramp(time, 0, 5);
            if (rim > 0) d.add(Tex.ENERGY).sphere(c, Math.max(w, h) * 0.6f, 10, 20, false,
                    time * 0.03f, 3, 0, 1.5f, Draw.argb(0.4f * rim * on, rgb), 0.98f);
        }
    }

    /**
     * A bone-chop hit. The constructor triggers the strike and art cue; render() draws a flash, a
     * crack, a peak and bone shards that fly along the hit direction and fall.
     */
    final static class BoneChop extends Effect {
        BoneChop(Vfx.CueS2C c) {
            super(c);
            EpicC.strikeNear(null, pos, 0.8f, -1, 2);
            EpicC.art(pos, -1, -1, c.dir(), MINT_SOUL);
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.4f);
            float time = time(d);
            float on = EpicC.near(d, hitAt, 1, 2.5f);
            float flash = 1f - Draw.ramp(time, 0, 4);
            Paint.flash(d, hitAt, 0.8f, MINT_SOUL, flash * on);
            float rot = rand(0, 1) * Mth.TWO_PI;
            d.dark(Tex.CRACK).sprite(hitAt, 0.62f, rot, Draw.argb(0.8f * flash * on, 0x4A5A50));
            d.add(Tex.CRACK_GLOW).sprite(hitAt, 0.62f, rot,
                    Draw.argb(0.8f * flash * on, MINT_SOUL));
            EpicC.peak(d, hitAt, time, 0.3f, MINT_SOUL, on);
            // 뼛조각 파편 — 타격 방향으로 튀어 떨어진다
            Vec3 n = dir.lengthSqr() < 1.0E-6 ? EpicC.toCam(d, hitAt) : dir.normalize();
            Paint.burst(time, 7, 8, 0.5f, seed, (i, t, age) -> {
                // Each shard direction is the main direction plus a random offset of length 0.7,
                // renormalized.
                Vec3 dv = n.add(Draw.dir(seed, i).scale(0.7)).normalize();
                // Shards travel 0.18 per age unit after a 0.15 start and drop 0.02·age², so they
                // arc downward.
                Vec3 p = hitAt.add(dv.scale(0.15 + 0.18 * age)).add(0, -0.02 * age * age, 0);
                // The cross product with the camera direction gives the shard's sideways width
                // vector. When the shard points straight at the camera the vector is near zero and
                // the shard is skipped.
                Vec3 sd = dv.cross(EpicC.toCam(d, p));
                if (sd.lengthSqr() < 1.0E-6) return;
                NatureFairyFx.kite(d.alpha(Tex.BEAM_CORE), p, dv, sd.normalize(), 0.12f, 0.025f,
                        Draw.argb((1f - t) * EpicC.near(d, p, 1, 2.5f), 0xE8E4D8));
            });
        }
    }

    /**
     * param>=0.5 이면 넓게 깔리는 안개만, 아니면 떨어진 혼이 땅을 깨는 연출.
     */
    final static class GraveBreak extends Effect {
        /**
         * Tick on which update() spawns the debris and render() switches to the broken-ground
         * phase.
         */
        private static final float BREAK = 8; // 땅이 깨지는 틱
        private final boolean mist;
        private @Nullable Debris debris;
        private Ground.@Nullable Patch ground;

        GraveBreak(Vfx.CueS2C c) {
            super(c);
            mist = c.param() >= 0.5f;
            // Mist mode places one MOTES mark at creation. Its radius is 0.6 of size, or 0.6·6
            // when size is not positive; it lasts 80 ticks past life, with life floored at 40.
            if (mist) EpicC.linger(pos, EpicC.Mark.MOTES, (c.size() > 0 ? c.size() : 6) * 0.6f,
                    Math.max(40, c.life()) + 80, MINT_SOUL, seed);
        }

        @Override
        protected void update() {
            if (mist) return;
            // Samples the ground once, on tick 1, so later crack decals follow the sampled
            // surface; if level is missing, ground stays null and the decals are skipped.
            if (age == 1 && level != null) ground = Ground.sample(level, pos, 1.6f, 8);
            if (age == BREAK) {
                debris = new Debris(level, pos, seed, 14, 0.12f, 0.4f, 0.18f);
                Shake.add(pos, 0.4f, 6);
                EpicC.linger(pos, EpicC.Mark.MIST, 1.2f, 90, MINT_MIST, seed + 3);
            }
        }

        @Override
        protected int tail() {
            // Mist mode needs a 14-tick tail for its fade to life + 14; break mode needs 30 for
            // its marks, which fade out 24–40 ticks after BREAK.
            return mist ? 14 : 30;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            if (mist) {
                float reach = size > 0 ? size : 6;
                float a = Draw.window(time, 0, 4, life - 4, life + 14);
                Paint.stream(time, 0.25f, 30, life, (i, f, age) -> {
                    float ang = rand(i, 1) * Mth.TWO_PI;
                    // Each puff spreads to its radius over its first 10 age ticks, settling
                    // between 30% and 100% of reach.
                    float r = reach * Draw.easeOut(Math.min(1, age / 10f)) * (0.3f + 0.7f * rand(i, 2));
                    Vec3 p1 = pos.add(Mth.cos(ang) * r, 0.15 + 0.15 * f, Mth.sin(ang) * r);
                    Paint.sprite(d, Tex.SMOKE, false, p1, 0.7f + 0.6f * f, i, (int) (f * 15),
                            MINT_MIST, 0.4f * Draw.hump(f) * a * EpicC.near(d, p1, 1, 2.5f));
                });
                return;
            }
            Ending e = landing();
            // This local pos shadows the field: it is the floor point when one is found, otherwise
            // the cue position.
            Vec3 pos = e.floor() ? e.point() : this.pos;
            // 혼이 위에서 떨어진다 (0~6t)
            float drop = Draw.ramp(time, 0, 6);
            if (drop < 1) {
                // The soul falls from 2.5 to 0.1 above the ground over ticks 0–6, speeding up,
                // drawn rotated by π.
                Vec3 p = pos.add(0, 2.4 * (1 - Draw.easeIn(drop)) + 0.1, 0);
                float on = EpicC.near(d, p, 0.9f, 2.0f);
                Paint.sprite(d, Tex.SOUL, true, p, 0.35f, (float) Math.PI,
                        Paint.frame(Tex.SOUL, time, 18, true), MINT_SOUL, 0.9f * on);
                d.add(Tex.GLOW).sprite(p, 0.45f, 0, Draw.argb(0.4f * on, MINT_SOUL));
            }
            float t = time - BREAK;
            if (t < 0) {
                // Between landing (tick 6) and the break (tick 8) only a ground glow fades in.
                if (drop >= 1) d.add(Tex.GLOW).ground(pos.add(0, 0.05, 0), 0.6f, 0,
                        Draw.argb(0.5f * Draw.ramp(time, 6, 8), MINT_SOUL));
                return;
            }
            // Marks fade in over 2 ticks after the break and fade out between 24 and 40 ticks
            // after it.
            float mark = Draw.ramp(t, 0, 2) * (1 - Draw.ramp(t, 24, 40));
            float rot = rand(0, 3) * 6;
            if (ground != null) {
                ground.decal(d.alpha(Tex.CRACK), pos, 1 + 0.3f * Draw.easeOut(Draw.ramp(t, 0, 3)),
                        rot, Tex.FULL, Draw.argb(0.9f * mark, 0xFFFFFF));
                ground.decal(d.add(Tex.CRACK_GLOW), pos, 1, rot, Tex.FULL,
                        Draw.argb(0.6f * (1 - Draw.ramp(t, 0, 12)), MINT_SOUL));
            }
            // Debris is created on tick BREAK, so it is drawn on t, which starts at zero there.
            if (debris != null) debris.draw(d, t, 1);
            e.shell(d, seed + 7, t, 9, 10, 1, MINT_SOUL, 0.8f);
            if (!e.air()) e.spray(d, Tex.SPARK, false, seed + 9, t, 12, 10, 1.1f, 0.06f, 0x4A3E30,
                    1);
            Paint.burst(t, 6, 16, 1, seed + 2, (i, f, age) -> {
                // Six dust puffs at even 60° steps move outward from 0.2 to 0.7 of 0.5 blocks as
                // they age.
                float ang = i * Mth.TWO_PI / 6;
                Vec3 p1 = pos.add(Mth.cos(ang) * 0.5 * (0.4f + f), 0.2 + 0.3 * f,
                        Mth.sin(ang) * 0.5 * (0.4f + f));
                Paint.sprite(d, Tex.SMOKE, false, p1, 0.3f + 0.4f * f, i, (int) (f * 15), 0x6A5A48,
                        0.45f * Draw.hump(f) * EpicC.near(d, p1, 1, 2.5f));
            });
        }
    }
}
