/*
 * Builds client effects for two undead cues, and create returns null for any other Vfx.Kind.
 * Breath sends a smoke stream along the cue direction and then pools smoke on the ground ahead.
 * WightCast either spreads two counter-rotating circles under the caster's feet with rising wisps,
 * or, when its param is set, bursts wisps outward from a bright core. Each reads cue.param() >=
 * 0.5 once at construction to choose its variant. Every sprite's alpha is also scaled by near.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 언데드 II — 호흡 {@link Breath}({@link Paint#stream}+{@link Ground}),
 * 시전 {@link WightCast}(원형 마법진+EpicB 코어).
 */
public final class UndeadIIFx {

    private static final int ROT = 0x8E9A3C;
    private static final int ROT_DARK = 0x3A3A18;
    private static final int ROT_GLOW = 0xD6E070;

    private static final int DEATH = 0x4E7A5C;
    private static final int DEATH_DARK = 0x18241C;
    private static final int DEATH_GLOW = 0xB8FFD0;

    private static final int SOUL = 0x4FD8F0;
    private static final int SOUL_HI = 0xD8FCFF;

    private UndeadIIFx() {}

    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        return switch (kind) {
            case ZOMBIE_BREATH -> new Breath(cue);
            case WIGHT_CAST -> new WightCast(cue);
            default -> null;
        };
    }

    /**
     * Passes d.dist from a to the point through Draw.ramp over from..to; the result is used as an
     * alpha factor.
     */
    private static float near(Draw d, Vec3 a, float from, float to) {
        return Draw.ramp((float) d.dist(a), from, to);
    }

    // ───────── 부패 호흡 — 방향을 따라 번지는 구름과 지면에 고이는 여파 ─────────

    static final class Breath extends Effect {

        private final boolean death;
        private final Vec3 dir;
        private final Vec3 side;
        private final Vec3 up;

        Breath(Vfx.CueS2C cue) {
            super(cue);
            // Chooses the death palette over the rot palette for the whole effect.
            death = cue.param() >= 0.5f;
            // A near-zero cue direction is replaced by a fixed forward, slightly downward vector.
            dir = super.dir.lengthSqr() < 1.0e-6 ? new Vec3(0, -0.2, 1) : super.dir.normalize();
            Vec3 s0 = dir.cross(Draw.UP);
            // When dir is almost vertical its cross with UP vanishes, so side falls back to the x
            // axis; up then completes a frame with dir and side.
            side = s0.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : s0.normalize();
            up = side.cross(dir).normalize();
        }

        @Override
        protected int tail() {
            return 50;
        }

        @Override
        protected void render(Draw d) {

            float t = time(d);

            // Short breaths still travel at least 4 blocks.
            float reach = Math.max(4.0f, size);

            int col = death ? DEATH : ROT;
            int dark = death ? DEATH_DARK : ROT_DARK;
            int glow = death ? DEATH_GLOW : ROT_GLOW;

            // 발생 — 시작점의 섬광 (3틱에 걸쳐 켜짐)
            float gen = Draw.ramp(t, 0, 3) * (1.0f - Draw.ramp(t, life - 3, life + 2));
            if (gen > 0.01f) Paint.flash(d, pos, 1.2f + 0.3f * Mth.sin(t * 0.7f), glow, 0.55f * gen);

            // 본체 — 구름 덩이가 방향을 따라 퍼지며 끝으로 갈수록 가라앉는다
            float travel = 16.0f;

            Paint.stream(t, 0.22f, travel, life, (i, p, ageT) -> {

                // Ease-out on progress: p = 0.5 gives e = 0.75, so with reach 4 a puff is 3 blocks
                // out.
                float e = 1.0f - (1.0f - p) * (1.0f - p);

                float out = reach * e;

                // Puffs widen with distance; at out = 3, spread = 1.38.
                float spread = 0.30f + 0.36f * out;

                // The last term sinks puffs as they age; at out 3 and p 0.5 that is 0.45 down.
                Vec3 c = pos.add(dir.scale(out))
                        .add(side.scale(signed(i, 1) * spread))
                        .add(up.scale(signed(i, 2) * spread * 0.55 - 0.30 * out * p));

                float s = 0.9f + 0.62f * out * (death ? 0.34f : 0.30f);

                float a = Draw.ramp(p, 0.0f, 0.08f) * (1.0f - Draw.ramp(p, 0.75f, 1.0f)) * near(d, c, 1.0f, 3.0f);

                float yaw = rand(i, 3) * 6f + ageT * 0.06f;

                // 어두운 속을 조금 더 크게 깔아 두꺼운 테두리를 만든다
                Paint.sprite(d, Tex.SMOKE, false, c, s * 1.15f, yaw + 1.3f,
                        (int) (p * 15), dark, 0.7f * a);

                Paint.sprite(d, (i % 4) == 0 ? Tex.SMOKE_PLUME : Tex.SMOKE, false,
                        c.add(up.scale(0.15 * s)), s, yaw, (int) (p * 15), col, 0.9f * a);

                // 두 덩이에 하나꼴로 망령
                if (i % 2 == 0) {
                    Paint.sprite(d, Tex.WISP, true, c.add(up.scale(0.2)), s * 0.7f,
                            rand(i, 4) * 6f, (int) (p * 15), glow, 0.45f * a);
                }
            });

            // 여파 — 진행 방향 지면에 부패가 고인다 (수평면 기준)
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // A straight up or down breath has no horizontal part, so the pool is laid along +z.
            Vec3 fwd = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);

            // The floor is probed halfway along the breath, not at its origin.
            Vec3 soot = pos.add(dir.scale(reach * 0.5));

            double floor = level == null ? Double.NaN
                    : Ground.floorAt(level, soot.x, pos.y, soot.z);

            // With no level, or when Ground.floorAt gives NaN, the pool sits 3.4 below pos,
            // rounded down.
            double gy = Double.isNaN(floor) ? Math.floor(pos.y - 3.4) : floor;

            // The pool fades from life + 15 to life + 50, and tail() returns 50.
            float pool = Draw.ramp(t, 4, 16) * (1.0f - Draw.ramp(t, life + 15, life + 50));

            if (pool > 0.01f) {

                Paint.stream(t, 0.35f, 36, life + 14, (i, p, ageT) -> {

                    float r = reach * (0.15f + 1.05f * rand(i, 7));

                    float w = 1.2f + r * 0.5f;

                    Vec3 base = pos.add(fwd.scale(r)).add(right.scale(signed(i, 8) * w));

                    // Puffs start 0.4 above the floor, then rise 0.9 and drift 1.5 forward over
                    // their life.
                    Vec3 c = new Vec3(base.x, gy + 0.4 + 0.9 * p + 0.3 * rand(i, 10), base.z)

                            .add(fwd.scale(p * 1.5));

                    float a = Draw.hump(p) * pool * near(d, c, 1.0f, 2.5f);

                    float s = 1.4f + 1.4f * p + 0.6f * rand(i, 9);

                    Paint.sprite(d, Tex.SMOKE, false, c, s * 1.1f, rand(i, 9) * 6f,
                            (int) (p * 15), dark, 0.5f * a);
                    Paint.sprite(d, Tex.SMOKE, false, c.add(0, 0.25, 0), s, rand(i, 11) * 6f,
                            (int) (p * 15), col, 0.65f * a);
                });
            }
        }
    }

    // ───────── 와이트 시전 — 발밑 마법진과 솟는 망령 ─────────

    static final class WightCast extends Effect {

        private final boolean flare;

        WightCast(Vfx.CueS2C cue) {
            super(cue);
            // A set flag turns this cue into a short burst instead of a casting circle.
            flare = cue.param() >= 0.5f;
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {

            float t = time(d);

            if (flare) {
                // 섬광 — 망령이 중심에서 사방으로 흩어진다
                float a = Draw.window(t, 0, 2, life - 4, life + 4);

                Paint.flash(d, pos, 0.7f + 0.8f * Draw.easeOut(Draw.ramp(t, 0, 4)), SOUL, 0.8f * a);
                EpicB.core(d, pos, 0.30f, SOUL_HI, a);

                Paint.stream(t, 0.25f, 10, life, (i, p, ageT) -> {

                    float ang = rand(i, 1) * Mth.TWO_PI;
                    float el = signed(i, 2) * 0.8f;

                    // Wisps fly outward up to 1.6 blocks, tilted up or down by at most 0.8 * 1.2.
                    Vec3 c = pos.add(Mth.cos(ang) * p * 1.6, el * p * 1.2, Mth.sin(ang) * p * 1.6);

                    // Size shrinks from 0.35 at p = 0 to 0.10 at p = 1.
                    Paint.sprite(d, Tex.WISP, true, c, 0.25f * (1 - p) + 0.10f, rand(i, 3) * 6f,
                            (int) (p * 15), (i % 2) == 0 ? SOUL : SOUL_HI, 0.8f * (1 - p) * near(d, c, 0.6f, 1.5f));
                });

                // A burst never draws the circles below.
                return;
            }

            Entity e = entity();
            // The circles follow the entity's feet as given by feet, with pos passed as well.
            Vec3 at = feet(e, d, pos);
            float s = Math.max(1.5f, size);

            // 시전진 — 두 겹의 마법진이 발밑에서 펼쳐지며 서로 반대로 돈다
            float wind = Draw.window(t, 0, 8, life - 6, life + 10);

            float grow = Draw.easeOut(Draw.ramp(t, 0, 12));

            Paint.groundCircle(d, Tex.CIRCLE_NECRO, at.add(0, 0.04, 0),
                    s * (0.4f + 0.6f * grow), t * 0.02f, SOUL, 0.6f * wind);

            // The inner circle is 0.55 of the outer, and turns the other way and faster.
            Paint.groundCircle(d, Tex.CIRCLE_NECRO, at.add(0, 0.05, 0),
                    s * 0.55f * (0.4f + 0.6f * grow), -t * 0.03f, SOUL_HI, 0.35f * wind);

            // 솟아오르는 망령 — 진이 선 자리에서부터
            Paint.stream(t, 0.30f, 22, life - 4, (i, p, ageT) -> {

                float ang = rand(i, 5) * Mth.TWO_PI;
                // Scaling by grow keeps wisps inside the circle while it is still opening.
                float r = s * grow * (0.6f + 0.4f * rand(i, 6));

                // Each wisp rises 2.2 blocks over its life from just above the circle.
                Vec3 c = at.add(Mth.cos(ang) * r, 0.1 + 2.2 * p, Mth.sin(ang) * r);

                Paint.sprite(d, Tex.WISP, true, c, 0.30f + 0.2f * p, rand(i, 7) * 6f,
                        (int) (p * 15), (i % 3) == 0 ? SOUL_HI : SOUL, 0.6f * Draw.hump(p) * wind * near(d, c, 0.8f, 2.0f));
            });

        }

    }
}
