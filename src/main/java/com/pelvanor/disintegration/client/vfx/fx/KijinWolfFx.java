package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import static com.pelvanor.disintegration.client.vfx.Draw.UP;
import static com.pelvanor.disintegration.client.vfx.Draw.argb;
import static com.pelvanor.disintegration.client.vfx.Tex.*;
import static net.minecraft.util.Mth.cos;
import static net.minecraft.util.Mth.sin;

/**
 * Renderers of the black-flame / wolf skill set. They live together because they share the
 * animated {@link com.pelvanor.disintegration.client.vfx.Tex#BLACK_FLAME_BALL ball} and
 * {@link com.pelvanor.disintegration.client.vfx.Tex#BLACK_FLAME candle} sprite helpers and the
 * palette around them, so a change to how the black flame is drawn lands everywhere it is used.
 */
final class KijinWolfFx {
    private KijinWolfFx() {}


    static final int EMBER = 0xC8A8FF; // pale violet ember
    static final int BLACK = 0x0B0406; // near-black fire core / soot shadow
    static final int SILVER = 0xF0EEFF; // silver-white cut light
    static final int HAZE = 0xDCD6F0; // pale dash haze
    static final int STORM = 0x5A48E8; // violet storm circle
    static final int STORM_LIGHT = 0x8A7AE8; // lighter storm violet
    static final int EDGE = 0x8A5AFF; // violet glow and lightning edge
    static final int DOME_BODY = 0x1A1040; // dark indigo dome body
    static final int DOME_LIGHT = 0x6A5AFF; // dome energy light
    static final int DOME_RIM = 0xF4F0FF; // dome white rim
    static final int LAVENDER = 0xB8A8FF; // cool dome and collapse light
    static final int UNDER = 0x140A2A; // black flame underside / deep violet shadow
    static final int SMOKE_DARK = 0x0C0A12; // thick black smoke
    static final int HOT = 0xF4E8FF; // near-white burning core
    static final int STEEL = 0x3A4458; // dark steel shadow under the cut marks
    static final int CYAN_FLASH = 0xC8F4FF; // pale cyan flash of the final cut
    static final int SAKURA = 0xFFFFFF; // white petals
    static final int SAKURA_DEEP = 0xF4B8C8; // pink petals
    static final int STORM_SKY = 0x0C1018; // stormy black sky mass
    static final int STORM_CLOUD = 0x1C2028; // storm cloud lower mass
    static final int ASH = 0x8A8A90; // grey ash / gust
    static final int BOLT_GLOW = 0x7A9AFF; // lightning glow edge
    static final int HORN = 0xCFE6FF; // pale horn glow
    static final int PRESSURE = 0xE4E6EE; // pressure white
    static final float FLAME_FPS = 18f;

    /** A black-flame ball at {@code p}: the dark body plus its luminous mask. Used everywhere. */
    static void blackFlame(Draw d, Vec3 p, float size, float rot, int frame, float alpha) {
        // Faint or tiny balls are skipped, saving both sprite draws. The dark body goes first and
        // the glow mask over it, with the same size, rotation and frame so the two stay aligned.
        if (alpha <= 0.004f || size <= 0.001f) return;
        d.dark(BLACK_FLAME_BALL).sprite(p.x, p.y, p.z, size, size, rot,
                BLACK_FLAME_BALL.frame(frame), argb(0.95f * alpha, 0xFFFFFF));
        d.top(BLACK_FLAME_BALL_GLOW).sprite(p.x, p.y, p.z, size, size, rot,
                BLACK_FLAME_BALL_GLOW.frame(frame), argb(alpha, 0xFFFFFF));
    }

    /** A column of black flame standing upright at {@code base} (a tall candle). */
    static void blackFlameUp(Draw d, Vec3 base, float width, float height, int frame, float alpha) {
        // Same threshold as blackFlame. Width and height are not checked here.
        if (alpha <= 0.004f) return;
        d.dark(BLACK_FLAME).upright(base.x, base.y, base.z, width, height,
                BLACK_FLAME.frame(frame), argb(0.95f * alpha, 0xFFFFFF));
        d.top(BLACK_FLAME_GLOW).upright(base.x, base.y, base.z, width, height,
                BLACK_FLAME_GLOW.frame(frame), argb(alpha, 0xFFFFFF));
    }

    /** The point hovering above the raised hand, held further forward in first person. */
    static Vec3 raisedHand(Draw d, Entity e, boolean inside) {
        Vec3 eye = e.getEyePosition(d.partialTick);
        Vec3 look = e.getViewVector(d.partialTick);
        Vec3 right = look.cross(UP);
        // Looking straight up or down makes the cross product zero. Normalizing that would give no
        // usable direction, so +X is used instead.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        return eye.add(0, inside ? 0.45 : 0.60, 0)
                .add(right.scale(inside ? 0.55 : 0.40))
                .add(look.scale(inside ? 1.10 : 0.15));
    }

    /** The open palm where the flame is born, below eye height. */
    static Vec3 palm(Draw d, Entity e, boolean inside) {
        Vec3 eye = e.getEyePosition(d.partialTick);
        Vec3 look = e.getViewVector(d.partialTick);
        Vec3 right = look.cross(UP);
        // Same fallback as raisedHand for a view straight up or down.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        return eye.add(0, inside ? -0.35 : -0.30, 0)
                .add(right.scale(inside ? 0.45 : 0.35))
                .add(look.scale(inside ? 1.0 : 0.55));
    }

    // ==================================================================== Black Flame

    /**
     * Black Flame — a negative {@code param} draws the charge gathering in the palm; otherwise the
     * flying fireball with its muzzle burst, wake, orbiting flames and the trail left along its path.
     */
    static final class BlackFlame extends Flyer {
        BlackFlame(Vfx.CueS2C c) { super(c, 10); }

        @Override protected void render(Draw d) {
            // A negative param means the charge cue, so the fireball flight is never drawn for it.
            if (param < 0) { charge(d); return; }
            flight(d);
        }

        // -------------------------------------------------------------- the charge

        private void charge(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // Fades out over 1.5 ticks after life.
            float a = 1 - Draw.ramp(time, life, life + 1.5f);
            if (a <= 0) return;
            boolean inside = viewedFromInside(d, e);
            Vec3 hand = palm(d, e, inside);
            float grow = Draw.easeOut(Draw.ramp(time, 0, life));
            float near = EvolvedFxB.nearFade(d, hand, 0.5f, 1.4f) * a;
            // Smaller in first person, where the palm is close to the camera.
            float s = (0.25f + 0.45f * grow) * (inside ? 0.6f : 1f);
            for (int k = 0; k < 3; k++) {
                Vec3 o = hand.add(signed(k, 1) * 0.08, 0.05 * k + signed(k, 2) * 0.08,
                        signed(k, 3) * 0.08);
                // Each ball is 20% smaller than the last. The middle one spins the other way.
                blackFlame(d, o, s * (1f - 0.2f * k),
                        rand(k, 4) * 6 + time * 0.2f * (k == 1 ? -1 : 1),
                        Paint.frame(BLACK_FLAME_BALL, time + k * 4, FLAME_FPS, true), near);
            }
            // Embers drawn inward, dying as they arrive.
            Paint.burst(time, 7, life, 1.5f, seed + 3, (i, f, age) -> {
                // Embers start 1.1 blocks out and arrive at the palm as f reaches 1, while hump(f)
                // fades them in and out.
                Vec3 q = hand.add(Draw.dir(seed + 3, i).scale(1.1 * (1 - Draw.easeIn(f))));
                blackFlame(d, q, 0.10f + 0.14f * (1 - f), rand(i, 5) * 6,
                        Paint.frame(BLACK_FLAME_BALL, age + i * 2, FLAME_FPS, true),
                        Draw.hump(f) * EvolvedFxB.nearFade(d, q, 0.5f, 1.4f));
            });
            // A thin thread of lightning flickers off the hand every other tick.
            if ((int) time % 2 == 0) {
                // The seed changes with the tick, so each flicker points somewhere new. The bolt
                // lengthens as the charge grows.
                Vec3 to = hand.add(Draw.dir(seed + (int) time, 1).scale(0.45 + 0.30 * grow));
                EpicB.branchBolt(d, seed, (int) time, hand, to, 0.020f, EDGE, 0.7f * grow * near,
                        true, 0, 0.3f);
            }
            d.add(GLOW).sprite(hand, s * 1.8f, 0, argb(0.30f * near, EDGE));
            d.top(GLOW_CORE).sprite(hand, s * 0.3f * grow, 0, argb(0.6f * grow * near, HOT));
        }

        // ------------------------------------------------------------ in flight

        private void flight(Draw d) {
            float time = time(d);
            float a = alive(d);
            Vec3 h = head(d);
            // Falls back from velocity to the cue direction to +Z, so the basis is never built
            // from a zero vector.
            Vec3 n = v.lengthSqr() > 1.0e-8 ? v.normalize()
                    : (dir.lengthSqr() > 1.0e-8 ? dir.normalize() : new Vec3(0, 0, 1));
            Vec3[] pl = EpicB.basis(n);

            // Muzzle (first ticks only)
            float muzzle = 1 - Draw.ramp(time, 0, 4);
            if (muzzle > 0) {
                float near = EvolvedFxB.nearFade(d, pos, 0.9f, 2.0f);
                for (int k = 0; k < 5; k++) {
                    // Five flames 2π/5 (about 1.26 rad) apart, jittered, with a ring radius
                    // growing from 0.2 to 0.9.
                    Vec3 o = EpicB.round(pos, pl[0], pl[1], 0.2f + 0.7f * (1 - muzzle),
                            k * 6.2831855f / 5 + rand(k, 9));
                    blackFlame(d, o, 0.32f * muzzle, rand(k, 10) * 6,
                            Paint.frame(BLACK_FLAME_BALL, time + k * 3, FLAME_FPS, true),
                            muzzle * near);
                }
                d.add(RING_SOFT).disc(pos, n, 0.3f + 1.2f * (1 - muzzle), 0, FULL,
                        argb(0.35f * muzzle * near, EDGE));
            }

            // The wake: dark mass inside, glowing fire outside
            Vec3[] pts = trail(d, 9);
            // The dark pass is drawn first and narrower (0.50), so the additive pass (0.62) rims
            // it. Different scroll speeds keep the two from moving as one.
            EvolvedFxB.flameTrail(d, d.dark(FLAME_STREAK), pts, 0.50f, BLACK, 0.75f * a, -time * 0.4f);
            EvolvedFxB.flameTrail(d, d.add(FLAME_STREAK), pts, 0.62f, EDGE, 0.45f * a, -time * 0.55f + 0.4f);

            // The body of fire
            if (!landed) {
                for (int k = 0; k < 3; k++) {
                    Vec3 off = new Vec3(signed(k, 1) * 0.12, signed(k, 2) * 0.12, signed(k, 3) * 0.12);
                    blackFlame(d, h.add(off), 0.95f - k * 0.15f,
                            rand(k, 4) * 6 + time * 0.1f * (k == 1 ? -1 : 1),
                            Paint.frame(BLACK_FLAME_BALL, time + k * 5, FLAME_FPS, true), a);
                }
                // Flames turning around the core.
                for (int k = 0; k < 3; k++) {
                    float ang = time * 0.55f + k * 6.2831855f / 3;
                    Vec3 o = EpicB.round(h, pl[0], pl[1], 0.75f, ang)
                            .add(n.scale(-0.25 * sin(ang * 0.5f)));
                    blackFlame(d, o, 0.30f, ang,
                            Paint.frame(BLACK_FLAME_BALL, time * 1.3f + k * 4, FLAME_FPS, true),
                            0.9f * a);
                }
                // Two spirals half a turn apart behind the head, each dark with a glowing pass
                Vec3 tail = h.subtract(n.scale(2.6));
                for (int k = 0; k < 2; k++) {
                    // π apart, so the two spirals interleave.
                    float phase = k * 3.1415927f - time * 0.6f;
                    EpicB.helix(d.dark(FLAME_STREAK), tail, n, 0.45f, 0.12f, 2.6f, 1.3f, phase, 14,
                            0.20f, argb(0.8f * a, BLACK), time * 0.5f);
                    EpicB.helix(d.add(FLAME_STREAK), tail, n, 0.45f, 0.12f, 2.6f, 1.3f, phase, 14,
                            0.26f, argb(0.35f * a, EDGE), time * 0.5f);
                }
                // Drawn in order: the dark underlay, the additive glow, then the hot core on top.
                d.alpha(GLOW).sprite(h, 1.5f, 0, argb(0.35f * a, UNDER));
                d.add(GLOW).sprite(h, 1.8f, 0, argb(0.4f * a, EDGE));
                d.top(GLOW_CORE).sprite(h, 0.28f, 0, argb(0.65f * a * EvolvedFxB.nearFade(d, h, 0.9f, 2.0f), HOT));
            }
            // Flames and sparks left along the path
            for (int i = 1; i < path.size(); i++) {
                // Size and alpha fall with index. With 10 points, i = 5 gives k = 0.5, size 0.35
                // and half alpha. Entry 0 is skipped.
                float k = (float) i / path.size();
                Vec3 p = path.get(i).add(0, k * 0.25, 0);
                blackFlame(d, p, 0.7f * (1 - k), rand(i, 5) * 6,
                        Paint.frame(BLACK_FLAME_BALL, time + i * 3, FLAME_FPS, true), a * (1 - k));
                // Sparks only at even indices.
                if (i % 2 == 0) {
                    Vec3 e = p.add(signed(i, 6) * 0.3, 0.3 + k * 0.8, signed(i, 7) * 0.3);
                    d.add(SPARK).sprite(e, 0.07f, 0,
                            argb(a * (1 - k) * EvolvedFxB.nearFade(d, e, 0.8f, 2.0f), EMBER));
                }
            }
        }
    }

    // ===================================================== Black Flame Burst

    /**
     * Black Flame Burst — a dark impact on the ground: black flame columns erupt, flame balls
     * spread outward, debris flies, and candles keep burning on the scorched patch.
     */
    static final class BlackFlameBurst extends Effect {
        private Ground.@Nullable Patch patch;
        private @Nullable Debris chips;

        BlackFlameBurst(Vfx.CueS2C c) {
            super(c);
            // The screen reacts at the instant of the burst.
            Screen.flash(UNDER).at(pos, 24).strength(0.30f).time(0, 1, 4).play();
            Screen.fov(-3).at(pos, 24).time(0, 0, 5).play();
            Screen.gloom(0x07040C).at(pos, 24).strength(0.30f).time(2, 18, 14).play();
            Shake.add(pos, 0.5f, 8);
            Shake.kick(pos, new Vec3(0, -1, 0), 1.2f, 6);
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            float r = size;
            Vec3 ground = pos.add(0, -0.35, 0);
            // Sampled on the first frame that has a world rather than in the constructor. Patch
            // and chips are built together.
            if (patch == null && level != null) {
                patch = Ground.sample(level, ground, r * 1.3f, 12);
                chips = new Debris(level, ground, seed, 14, 0.20f, 0.42f, 0.16f);
            }

            // ---- the impact ----------------------------------------------------------
            EpicB.darkImpact(d, ground, time, r * 1.4f, EDGE, HOT, 1f);

            // ---- black flame columns erupting at the centre --------------------------
            float erupt = Draw.easeOut(Draw.ramp(time, 0, 3)) * (1 - Draw.easeIn(Draw.ramp(time, 6, 14)));
            for (int k = 0; k < 3; k++) {
                Vec3 base = ground.add(signed(k, 20) * 0.25, 0, signed(k, 21) * 0.25);
                // Sizes are tuned for a radius of 2.6. Erupt scales the height as well as the
                // alpha, so the columns grow and sink.
                blackFlameUp(d, base, (0.7f - k * 0.12f) * r / 2.6f, (3.4f - k * 0.6f) * r / 2.6f * erupt,
                        Paint.frame(BLACK_FLAME, time + k * 5, FLAME_FPS, true), erupt);
            }

            // ---- flame balls spreading outward ---------------------------------------
            Paint.burst(time, 9, FLAME_FPS, 2.0f, seed, (i, f, age) -> {
                Vec3 p = pos.add(Draw.dir(seed, i).scale(r * 0.45 * Draw.easeOut(f))).add(0, f * 0.6, 0);
                blackFlame(d, p, (0.5f + 0.9f * Draw.easeOut(f)) * r / 2.6f, rand(i, 1) * 6,
                        Paint.frame(BLACK_FLAME_BALL, age, FLAME_FPS, true), 1 - f);
            });
            if (chips != null) chips.draw(d, time, 1f);

            // ---- candles burning across the scorched patch ---------------------------
            float burn = Draw.window(time, 3, 7, life - 10, life);
            for (int k = 0; k < 10; k++) {
                float ang = rand(k, 2) * 6.2831855f;
                // The square root of a uniform value spreads candles evenly over the disc area
                // rather than bunching them at the centre. For example, rand 0.25 puts a candle at
                // 0.5 × 0.75r.
                float dist = r * 0.75f * Mth.sqrt(rand(k, 3));
                double bx = ground.x + cos(ang) * dist, bz = ground.z + sin(ang) * dist;
                Vec3 base = patch != null ? patch.on(bx, bz, 0.02)
                        : new Vec3(bx, ground.y + 0.05, bz);
                blackFlameUp(d, base, 0.35f + 0.15f * rand(k, 4), 0.9f + 0.7f * rand(k, 5),
                        Paint.frame(BLACK_FLAME, time + k * 4, FLAME_FPS, true), burn);
            }
            EpicB.scar(d, patch, SCORCH, false, ground, r * 0.95f, rand(0, 6) * 6,
                    time, 0, 3, life, 0xFFFFFF, 0.8f);
            EpicB.scar(d, patch, CRACK_GLOW, true, ground, r * 0.8f, rand(0, 6) * 6,
                    time, 1, 2, life * 0.6f, EDGE, 0.55f);
            EpicB.smoke(d, seed + 5, ground, time, 3, life - 8, r * 0.5f, 2.6f, SMOKE_DARK, 0.5f);
            EpicB.embers(d, seed + 6, ground, time, 2, life - 6, r * 0.7f, 2.4f, 0.07f, EMBER, 0.9f);
            EpicB.ash(d, seed + 7, ground, time, 4, life, r * 0.7f, 2.2f, 0.7f, false);
        }
    }

    // ============================================================== Oboro

    /**
     * Oboro dash — afterimages along the dash, a haze beam and a cut line from start to end, and
     * petals scattered along it.
     */
    static final class OboroDash extends Effect {
        OboroDash(Vfx.CueS2C c) { super(c); }

        @Override protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            Vec3 a = pos.add(0, 1.0, 0);
            // dir is the whole dash displacement, so b is the end point. Both ends are raised one
            // block to body height.
            Vec3 b = pos.add(dir).add(0, 1.0, 0);
            Entity e = entity();
            // Afterimages of the caster fading along the dash.
            if (e != null && dir.lengthSqr() > 0.25) {
                // Minecraft yaw, where 0 faces +Z. A dash toward +X gives −90°.
                float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
                for (int k = 1; k <= 4; k++) {
                    // Ghost k stands at k/5 of the dash, from 0.2 to 0.8. Later ghosts start
                    // fading later and fade more slowly: k = 4 fades over ticks 2.4 to 8.8.
                    float al = 0.3f * (1 - Draw.ramp(time, k * 0.6f, 4 + k * 1.2f));
                    Afterimages.ghost(d, e, pos.add(dir.scale(k / 5.0)), yaw, 0xE8E4F0, al);
                }
            }
            d.add(BEAM).line(a, b, 0.4f * (1 - t), FULL, false, argb(0.2f * (1 - t), HAZE),
                    argb(0.35f * (1 - t), HAZE));
            float line = 1 - Draw.ramp(time, 0, 4);
            d.alpha(CUT_MARK).line(a, b, 0.12f, FULL, true, argb(0.6f * line, STEEL),
                    argb(0.6f * line, STEEL));
            d.add(CUT_MARK).line(a, b, 0.09f, FULL, true, argb(line, SILVER), argb(line, SILVER));
            Paint.burst(time, 10, 14, 1.5f, seed, (i, f, age) -> {
                Vec3 p = a.lerp(b, rand(i, 2)).add(cos(age * 0.4f + i) * 0.5 * f,
                        -0.4 + 0.9 * rand(i, 3) - 0.3 * f, sin(age * 0.4f + i) * 0.5 * f);
                EpicB.flutter(d, PETAL, false, p, 0.1f, age, i, i % 3 == 0 ? SAKURA_DEEP : SAKURA,
                        (1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f));
            });
        }
    }

    /**
     * Oboro cut — indices 0-6 are single glinting cuts at points on the target's body; index 7 is
     * the finisher that shows all eight cuts at once with a flash, ring, sparks and petals.
     */
    static final class OboroCut extends Effect {
        /** Height of each cut as a fraction of the target's height. */
        private static final float[] HEIGHT = {0.9f, 0.8f, 0.7f, 0.66f, 0.66f, 0.55f, 0.55f, 0.45f};
        /** Sideways offset of each cut, in units of the target's width. */
        private static final float[] ACROSS = {0f, 0f, -0.15f, 0.2f, -0.2f, 0.2f, -0.2f, 0f};
        /** Slash direction of each cut in the camera-facing plane. */
        private static final float[] ANGLE = {
            0.10f, -0.35f, 0.80f, -0.90f, 1.05f, 2.60f, 0.50f, 1.45f};
        /**
         * Decided once, from the cue's param, so construction (hit-stop, screen effects) and
         * tail() agree with render.
         */
        private final boolean last = Math.round(param) >= 7;

        OboroCut(Vfx.CueS2C c) {
            super(c);
            if (last) {
                // Only the finisher freezes the target and shakes the screen.
                HitStop.freeze(entityId, 3);
                Screen.flash(CYAN_FLASH).at(pos, 24).strength(0.45f).time(0, 1, 3).play();
                Screen.lines(0).at(pos, 24).strength(0.7f).time(0, 2, 4).play();
                Screen.fov(-4).at(pos, 24).time(1, 0, 6).play();
                Shake.kick(pos, new Vec3(0, -1, 0), 2.0f, 8);
            }
        }

        /**
         * The finisher lingers 16 ticks for its ring and petals; single cuts only 2.
         */
        @Override protected int tail() { return last ? 16 : 2; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // Without the entity, the cut assumes a player-sized body with its feet 0.9 below the
            // cue position.
            Vec3 feet = e == null ? pos.add(0, -0.9, 0) : feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            float w = e == null ? 0.6f : e.getBbWidth();
            // Clamped so the eight-entry tables are never indexed out of range. A param below 0 or
            // above 7 falls on the first or last cut.
            int index = Mth.clamp(Math.round(param), 0, 7);
            Vec3 mid = feet.add(0, h * 0.6, 0);
            Vec3 toCam = EvolvedFxB.toCam(d, mid);
            Vec3[] pl = EpicB.basis(toCam);
            // Cuts sit in the plane facing the camera, so they are always seen face-on.
            Vec3 at = spot(feet, pl, h, w, index);
            if (!last) {
                // A single cut: a glint, a short cut mark and a few sparks.
                float glint = 1 - Draw.ramp(time, 0, 3);
                d.top(SPARKLE).sprite(at, 0.25f * glint + 0.05f, ANGLE[index],
                        argb(0.8f * glint * EvolvedFxB.nearFade(d, at, 0.8f, 2.0f), SILVER));
                // The length is floored at 0.2. A 1.8-tall target gives 0.18, so the floor
                // applies.
                cut(d, at, pl, ANGLE[index], Math.max(0.2f, h * 0.1f), 0.06f, 0.5f * glint);
                Paint.burst(time, 3, 6, 0.5f, seed, (i, f, age) -> {
                    Vec3 p = at.add(Draw.dir(seed, i).scale(0.15 + f * 0.6));
                    d.add(SPARK).sprite(p, 0.05f, 0,
                            argb((1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f), SILVER));
                });
                return;
            }
            // The finisher: every cut shown at full size at once.
            float show = Draw.window(time, 0, 0.5f, 6, 14);
            for (int k = 0; k < 8; k++) {
                // The finisher's cuts are longer. A 1.8-tall target gives a half-length of 0.468.
                cut(d, spot(feet, pl, h, w, k), pl, ANGLE[k], Math.max(0.35f, h * 0.26f), 0.24f, show);
            }
            Paint.flash(d, mid, 1.2f, CYAN_FLASH,
                    0.85f * Draw.window(time, 0, 0.5f, 2, 6) * EvolvedFxB.nearFade(d, mid, 1.2f, 3.0f));
            d.add(RING_SOFT).disc(mid, toCam, 0.4f + 1.2f * Draw.easeOut(Draw.ramp(time, 0, 8)), 0, FULL,
                    argb(0.35f * (1 - Draw.ramp(time, 0, 8)), CYAN_FLASH));
            Paint.burst(time, 14, 9, 1, seed, (i, f, age) -> {
                Vec3 p = mid.add(Draw.dir(seed, i).scale(0.3 + f * 1.4));
                d.add(SPARK).sprite(p, 0.07f, 0,
                        argb((1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f), SILVER));
            });
            petals(d, mid, time, 0.5f, 40, 2.6f);
        }

        /** Where cut {@code k} sits on the target, offset sideways in the camera-facing plane. */
        private static Vec3 spot(Vec3 feet, Vec3[] pl, float h, float w, int k) {
            // Flattened to horizontal so sideways offsets do not tilt when the camera looks down
            // at the target. Straight overhead, the flattened vector is near zero and +X is used.
            Vec3 side = pl[0].multiply(1, 0, 1);
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // ACROSS is in widths, doubled. For example, a 0.6-wide target with ACROSS 0.2 puts
            // the cut 0.24 to the side.
            return feet.add(0, h * HEIGHT[k], 0).add(side.scale(ACROSS[k] * w * 2f));
        }

        /** One cut mark: a dark steel under-line and a bright silver line over it. */
        private static void cut(Draw d, Vec3 c, Vec3[] pl, float ang, float halfLen, float halfW,
                                float alpha) {
            if (alpha <= 0.004f || halfLen <= 0.02f) return;
            Vec3 along = pl[0].scale(cos(ang)).add(pl[1].scale(sin(ang)));
            Vec3 a = c.subtract(along.scale(halfLen));
            Vec3 b = c.add(along.scale(halfLen));
            d.alpha(CUT_MARK).line(a, b, halfW * 1.25f, FULL, true, argb(0.7f * alpha, STEEL),
                    argb(0.7f * alpha, STEEL));
            d.add(CUT_MARK).line(a, b, halfW, FULL, true, argb(alpha, SILVER), argb(alpha, SILVER));
        }

        private void petals(Draw d, Vec3 c, float time, float start, int count, float reach) {
            // Delayed by start ticks. The seed depends on count, so differently sized petal bursts
            // scatter differently.
            Paint.burst(time - start, count, 18, 2, seed + 31 + count, (i, f, age) -> {
                Vec3 out = Draw.dir(seed + 31 + count, i);
                Vec3 p = c.add(out.scale(reach * Draw.easeOut(f)))
                        .add(sin(age * 0.3f + i) * 0.2, -0.9 * f * f, cos(age * 0.27f + i) * 0.2);
                EpicB.flutter(d, PETAL, false, p, 0.11f, age, i, i % 3 == 0 ? SAKURA_DEEP : SAKURA,
                        (1 - Draw.ramp(f, 0.6f, 1)) * EvolvedFxB.nearFade(d, p, 0.9f, 2.0f));
            });
        }

    }

    // =============================================================== Hell Flare

    /**
     * Hell Flare — an orb of black flame gathers over the raised hand and is thrown to the centre,
     * a dome of flame and storm stands over the area, then collapses into a small black sun that
     * flashes out and leaves smoke, ash, embers and a scorched ground behind.
     */
    static final class HellFlare extends Effect {
        /** The orb is thrown. */
        private static final float THROW = 7;
        /** The dome starts forming. */
        private static final float DOME = 12;
        /** The dome starts to collapse. */
        private static final float COLLAPSE = 66;
        /** The dome is gone and the blast goes off. */
        private static final float BLAST = 70;

        private Ground.@Nullable Patch patch;

        HellFlare(Vfx.CueS2C c) {
            super(c);
            Screen.vignette(0).at(pos, 48).strength(0.42f).time(12, 50, 20).play();
            Screen.gloom(0x05040C).at(pos, 48).strength(0.5f).time(12, 54, 30).play();
        }

        @Override protected void update() {
            // These literal ages match THROW (7), DOME (12) and BLAST (70). Changing a constant
            // without changing its tick here puts the screen effect out of step with the drawing.
            if (age == 7) Screen.fov(3).at(pos, 40).time(1, 0, 5).play();
            if (age == 12) {
                HitStop.freezeAll(3);
                Screen.flash(0xE8E0FF).at(pos, 48).strength(0.6f).time(0, 1, 5).play();
                Screen.fov(6).at(pos, 48).time(1, 2, 8).play();
                Shake.add(pos, 0.9f, 10);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.5f, 9);
            }
            if (age == 70) {
                // The moment the dome is not there any more.
                Screen.invert().at(pos, 48).play();
                Screen.fov(-7).at(pos, 48).time(0, 1, 9).play();
                Shake.add(pos, 1.3f, 12);
            }
        }

        @Override protected int tail() { return 26; }

        @Override protected void render(Draw d) {
            float time = time(d);
            Vec3 c = pos;
            float R = size;
            Vec3 heart = c.add(0, 1.0, 0);

            // The world darkens while the orb gathers, and further while the dome stands.
            EpicB.darkenWorld(d, c,
                    0.45f * Draw.ramp(time, 0, 12) + 0.3f * Draw.window(time, 12, 16, COLLAPSE, COLLAPSE + 14),
                    0x06040C);
            // ---- the orb ----------------------------------------------------------------
            if (time < THROW + 6) orb(d, entity(), heart, time);

            // ---- the dome swelling out of the landed orb -------------------------------
            float swell = Draw.ramp(time, THROW + 4.5f, THROW + 8);
            // Only during the swell itself. At 0 or 1 the flash shells would be invisible or
            // finished.
            if (swell > 0 && swell < 1) {
                float k = Draw.easeOut(swell);
                EpicB.shell(d.add(BEAM), c, R * k * 1.05f, true,
                        argb(0.55f * (1 - swell), 0xF0E8FF), 0.6f);
                EpicB.shell(d.add(BEAM), c, R * k * 1.06f, true,
                        argb(0.70f * (1 - swell), DOME_RIM), 1.0f);
                Paint.flash(d, heart, 1.2f, 0xF0E8FF, 0.9f * (1 - swell));
                d.add(RING_SOFT).ground(c.add(0, 0.06, 0), R * k, 0,
                        argb(0.6f * (1 - swell), LAVENDER));
            }

            // ---- the dome standing in its storm ---------------------------------------
            if (time >= DOME && time < BLAST) dome(d, c, R, time);

            // ---- the collapse: a ring closing in and streaks drawn to the heart --------
            float in = Draw.ramp(time, COLLAPSE - 2, COLLAPSE + 6);
            if (in > 0 && in < 1) {
                d.add(RING_SHARP).ground(c.add(0, 0.08, 0), R * 1.1f * (1 - Draw.easeIn(in)), 0,
                        argb(0.85f * Draw.hump(in), EDGE));
                // Time is shifted so these streaks begin at COLLAPSE − 2.
                Paint.burst(time - (COLLAPSE - 2), 18, 6, 2, seed + 7, (i, f, age) -> {
                    // Flattened to 0.6 of the height so the streaks come in from around the dome
                    // rather than from its top.
                    Vec3 from = heart.add(Draw.dir(seed + 7, i).multiply(1, 0.6, 1).scale(R * 1.05));
                    Vec3 p = from.lerp(heart, Draw.easeIn(f));
                    Paint.along(d, STREAK, true, p, heart.subtract(from),
                            0.5f * (1 - f * 0.6f), 0.1f, LAVENDER, Draw.hump(f));
                });
            }

            // ---- the black sun: small, hard, and the only light left ------------------
            if (time >= COLLAPSE + 2) {
                // Rises over 68–70, holds to 71 and falls by 77.
                float pinch = Draw.window(time, COLLAPSE + 2, COLLAPSE + 4, COLLAPSE + 5,
                        COLLAPSE + 11);
                float last = 1 - Draw.ramp(time, COLLAPSE + 2, COLLAPSE + 10);
                blackFlame(d, heart, 1.4f * last, time * 0.3f,
                        Paint.frame(BLACK_FLAME_BALL, time, FLAME_FPS, true), last);
                float pull = 1 - Draw.ramp(time, COLLAPSE + 2, COLLAPSE + 8);
                if (pull > 0) d.alpha(GLOW).sprite(heart, R * 1.6f * pull + 0.4f, 0,
                        argb(0.75f * pull, 0x07040C));
                // The hard point of light.
                Paint.flash(d, heart, 0.4f + 0.8f * pinch, HOT, pinch);
                EpicB.smoke(d, seed + 9, c, time, COLLAPSE + 4, COLLAPSE + 18, R * 0.6f, 3.4f,
                        SMOKE_DARK, 0.6f);
                EpicB.ash(d, seed + 13, c, time, COLLAPSE + 4, COLLAPSE + 26, R * 1.1f, 6.0f,
                        0.9f, true);
                EpicB.embers(d, seed + 10, c, time, COLLAPSE + 3, COLLAPSE + 20, R * 0.8f, 3.5f,
                        0.08f, EMBER, 1.0f);

                // ---- the scorched ground left behind ---------------------------------------
                if (patch == null && level != null) patch = Ground.sample(level, c, R * 1.2f, 14);
                EpicB.scar(d, patch, SCORCH, false, c, R * 1.1f, 0, time, COLLAPSE + 2, 2,
                        life + 26, 0xFFFFFF, 0.85f);
                EpicB.scar(d, patch, CRACK_GLOW, true, c, R * 0.9f, rand(0, 11) * 6, time,
                        COLLAPSE + 4, 1, COLLAPSE + 26, EDGE,
                        0.8f * (1 - Draw.ramp(time, COLLAPSE + 4, COLLAPSE + 26)));
            }
        }

        /** The orb gathering over the raised hand, then thrown in an arc to the heart. */
        private void orb(Draw d, @Nullable Entity caster, Vec3 heart, float time) {
            boolean inside = viewedFromInside(d, caster);
            Vec3 hand = caster == null ? heart.add(0, 4, 0) : raisedHand(d, caster, inside);
            float grow = Draw.easeOut(Draw.ramp(time, 0, THROW));
            float fly = Draw.ramp(time, THROW, THROW + 5);
            // The arc height is sin(fly·π) × 1.2: zero at the hand and the heart, 1.2 blocks at
            // mid-flight.
            Vec3 p = hand.lerp(heart, Draw.easeIn(fly)).add(0, sin(fly * 3.1415927f) * 1.2, 0);
            // Half size in first person only while held, so it does not fill the view. Once thrown
            // it is full size.
            float s = (0.3f + 0.75f * grow) * (inside && fly <= 0 ? 0.5f : 1f);
            float near = EvolvedFxB.nearFade(d, p, 0.5f, 1.4f);
            int frame = Paint.frame(BLACK_FLAME_BALL, time, FLAME_FPS, true);
            if (fly <= 0) {
                Paint.burst(time, 8, 7, 2, seed + 3, (i, f, age) -> {
                    Vec3 q = p.add(Draw.dir(seed + 3, i).scale(1.6 * (1 - Draw.easeIn(f))));
                    blackFlame(d, q, 0.12f + 0.20f * (1 - f), rand(i, 4) * 6,
                            Paint.frame(BLACK_FLAME_BALL, age + i * 2, FLAME_FPS, true),
                            Draw.hump(f) * EvolvedFxB.nearFade(d, q, 0.5f, 1.4f));
                });
                // Small forks reaching into it while it is held.
                if ((int) time % 2 == 0) for (int k = 0; k < 2; k++) {
                    Vec3 to = p.add(Draw.dir(seed + (int) time, k).scale(0.9 * s + 0.2));
                    EpicB.branchBolt(d, seed + k, (int) time, p, to, 0.025f, EDGE,
                            0.7f * grow * near, true, 0, 0.3f);
                }
            } else {
                // A short trail of flames behind the thrown orb.
                for (int k = 1; k <= 5; k++) {
                    // Trailing copies sit 0.06 of the flight behind each other. None are drawn
                    // before the release point.
                    float back = fly - k * 0.06f;
                    if (back <= 0) break;
                    Vec3 q = hand.lerp(heart, Draw.easeIn(back)).add(0, sin(back * 3.1415927f) * 1.2, 0);
                    // With k = 5 the copy is 25% size at 15% alpha. Frame offsets keep copies from
                    // flickering in sync.
                    blackFlame(d, q, s * (1 - k * 0.15f), rand(k, 5) * 6, frame + k,
                            (1 - k * 0.17f) * EvolvedFxB.nearFade(d, q, 0.5f, 1.4f));
                }
            }
            blackFlame(d, p, s, time * 0.25f, frame, near);
            d.add(GLOW).sprite(p, s * 1.6f, 0, argb(0.35f * near, EDGE));
            d.top(GLOW_CORE).sprite(p, s * 0.28f, 0, argb(0.65f * near, HOT));
            // A flash at the hand as it lets go.
            float rel = 1 - Draw.ramp(time, THROW, THROW + 3);
            // The flash starts only at the release and lasts 3 ticks.
            if (time >= THROW && rel > 0) {
                Paint.flash(d, hand, inside ? 0.6f : 1f, HOT, 0.8f * rel
                        * EvolvedFxB.nearFade(d, hand, 0.6f, 1.6f));
            }
        }

        /** The dome: a shell of flame and storm light with black flame burning inside it. */
        private void dome(Draw d, Vec3 c, float R, float time) {
            // The overshoot of easeOutBack lets the dome briefly exceed R before settling.
            float grow = Draw.easeOutBack(Draw.ramp(time, DOME, DOME + 5));
            float shrink = Draw.easeIn(Draw.ramp(time, COLLAPSE, COLLAPSE + 4));
            // The collapse shrinks the dome to 5% of R. Past the 0.05 cutoff below, nothing is
            // drawn.
            float r = R * grow * (1 - 0.95f * shrink);
            // Heat rises by up to 1 during the collapse, so the dome brightens as it shrinks. The
            // glow pass clamps its alpha to 1.
            float heat = 0.75f + 0.25f * sin(time * 0.5f) + shrink;
            if (r <= 0.05f) return;

            // The floor under it: a circle of cold light.
            d.add(GLOW).ground(c.add(0, 0.05, 0), r * 1.05f, 0, argb(0.30f * heat, LAVENDER));
            d.add(GLOW).sprite(c.add(0, r * 0.35, 0), r * 1.4f, 0, argb(0.22f * heat, LAVENDER));
            // Inside it: candle columns and spirals.
            for (int k = 0; k < 9; k++) {
                float ang = rand(k, 2) * 6.2831855f + time * 0.02f;
                // Square root for an even spread over the dome floor, as with the burst candles.
                float dist = r * 0.75f * Mth.sqrt(rand(k, 3));
                Vec3 base = c.add(cos(ang) * dist, -0.1, sin(ang) * dist);
                // Candles shorten toward the rim. At the largest distance, 0.75r, the factor is 1
                // − 0.375 = 0.625.
                float hgt = (0.35f + 0.4f * rand(k, 4)) * r * (1 - dist / r * 0.5f);
                blackFlameUp(d, base, 0.18f * r + 0.15f, hgt,
                        Paint.frame(BLACK_FLAME, time + k * 3.3f, FLAME_FPS, true), 0.95f);
            }
            for (int k = 0; k < 3; k++) {
                float phase = k * 6.2831855f / 3 + time * 0.15f;
                EpicB.helix(d.dark(FLAME_STREAK), c, UP, r * 0.75f, r * 0.2f, r * 0.9f, 1.2f,
                        phase, 16, 0.35f * r / R + 0.1f, argb(0.8f, BLACK), time * 0.3f);
                EpicB.helix(d.add(FLAME_STREAK), c, UP, r * 0.75f, r * 0.2f, r * 0.9f, 1.2f,
                        phase, 16, 0.42f * r / R + 0.1f, argb(0.45f * heat, EDGE), time * 0.3f);
            }
            EpicB.ash(d, seed + 12, c, time, DOME, COLLAPSE, r * 0.7f, r * 0.9f, 0.8f, false);
            // Small motes climbing inside it from the floor.
            Paint.stream(time, 0.5f, DOME + 4, COLLAPSE, (i, f, age) -> {
                float az = rand(i, 5) * 6.2831855f + f * 2f;
                float rr = r * (0.3f + 0.5f * rand(i, 6));
                Vec3 p = c.add(cos(az) * rr, (r * (0.10f + 0.6f * f)) * (1 - rr / r * 0.6f),
                        sin(az) * rr);
                d.add(SPARK).sprite(p, 0.08f, 0, argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f), EMBER));
            });
            // The skin.
            EpicB.shell(d.alpha(BEAM), c, r, true, argb(0.30f, DOME_BODY), 0.5f);
            d.dark(FLAME_WALL).sphere(c, r * 1.005f, 10, 28, true, 0, 4, time * 0.02f, 2,
                    argb(0.45f, 0xFFFFFF), 0);
            // The luminous pass over the dark flame wall.
            d.top(FLAME_WALL_GLOW).sphere(c, r * 1.01f, 10, 28, true, 0, 4, time * 0.02f, 2,
                    argb(Math.min(1, 0.45f * heat), 0xFFFFFF), 0, true);
            d.add(ENERGY).sphere(c, r * 1.02f, 10, 28, true, -time * 0.005f, 3, time * 0.004f, 2,
                    argb(0.3f * heat, DOME_LIGHT), 0.75f);
            EpicB.shell(d.add(BEAM), c, r * 1.03f, true, argb(0.60f, DOME_RIM), 1.0f);

            // Lightning running up the side, two ticks out of three.
            if (r > 0.8f && (int) time % 3 < 2) for (int k = 0; k < 3; k++) {
                // Integer division of time by 3 holds the seed for three ticks.
                long s = seed + (long) (time / 3) * 7 + k;
                Vec3 a0 = c.add(Draw.dir(s, 1).multiply(1, 0, 1).normalize().scale(r * 1.01)
                        .add(0, r * 0.25 * Draw.rand(s, 2, 1), 0));
                Vec3 a1 = c.add(Draw.dir(s, 3).multiply(1, 0, 1).normalize().scale(r * 0.85)
                        .add(0, r * (0.40 + 0.45 * Draw.rand(s, 4, 1)), 0));
                EpicB.branchBolt(d, s, (int) time, a0, a1, 0.035f, LAVENDER, 0.7f, false, 2, 0.25f);
            }
        }
    }

    // ========================================================================= Howl

    /**
     * Howl — air is drawn into the mouth, then released as streaks, rings and a shell of pressure
     * spreading over the area, with dust lifting and streaks laid flat on the ground.
     */
    static final class Howl extends Effect {
        private static final float HOWL = 4;

        Howl(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            // The same tick as HOWL; the two must change together.
            if (age == 4) {
                // The howl is released now, not when the cue arrives.
                Screen.fov(-3).at(pos, 20).time(1, 1, 6).play();
                Screen.vignette(0).at(pos, 20).strength(0.2f).time(1, 4, 8).play();
                Shake.add(pos, 0.7f, 10);
            }
        }

        @Override protected int tail() { return 14; }

        private static final int RING_EDGE = 0x6A58C8;

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            float h = e == null ? 1.5f : e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            Vec3 head = e == null ? at.add(0, h * 0.85, 0) : e.getEyePosition(d.partialTick);
            Vec3 look = e == null ? new Vec3(0, 0, 1) : e.getViewVector(d.partialTick);
            // Further forward in first person, so the intake is in front of the camera.
            Vec3 mouth = inside ? head.add(look.scale(1.2)) : head.add(look.scale(0.5));

            // The world dims around the howl.
            EpicB.darkenWorld(d, at, 0.3f * Draw.window(time, 3, 5, HOWL + 6, life + 8), 0x0A0A12);

            // The building note BEFORE the release: air drawn into the mouth.
            float go = 1 - Draw.ramp(time, HOWL, HOWL + 2);
            if (go > 0) {
                Paint.burst(time, 12, 5, 0.5f, seed + 2, (i, f, age) -> {
                    Vec3 from = mouth.add(Draw.dir(seed + 2, i).scale(3));
                    Vec3 p = from.lerp(mouth, Draw.easeIn(f));
                    Paint.along(d, STREAK, true, p, mouth.subtract(from), 0.3f, 0.05f,
                            PRESSURE, 0.7f * Draw.hump(f) * go
                                    * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f));
                });
                // Dust starting to lift under it.
                EpicB.dustRing(d, seed + 3, at, time, 0, HOWL + 1, size * 0.5f, 1.2f, 10,
                        0x8A8478, 0.35f);
            }

            // ---- from the opened mouth: the sound that has weight -----------------------
            float since = time - HOWL;
            // Nothing else is drawn before the release.
            if (since < 0) return;
            for (int wave = 0; wave < 2; wave++) {
                long ws = seed + 10 + wave;
                // Two waves, the second 4 ticks after the first.
                Paint.burst(since - wave * 4, 22, 9.0f, 1.5f, ws, (i, f, age) -> {
                    // Squashed to 0.45 of the height so the streaks spread mostly sideways.
                    // Near-vertical directions become too short to normalize and are dropped.
                    Vec3 out = Draw.dir(ws, i).multiply(1, 0.45, 1);
                    if (out.lengthSqr() < 1.0e-4) return;
                    out = out.normalize();
                    Vec3 p = mouth.add(out.scale(0.8 + size * Draw.easeOut(f)));
                    Paint.along(d, STREAK, true, p, out, 0.9f * (1 - f) + 0.3f, 0.05f, PRESSURE,
                            0.8f * (1 - f) * EvolvedFxB.nearFade(d, p, 1.2f, 2.8f));
                });
            }

            // ---- the air rippling outward -----------------------------------------------
            for (int k = 0; k < 3; k++) {
                // A new ring every 2 ticks after the release, each living 9 ticks.
                float wv = Draw.ramp(since, k * 2.0f, k * 2.0f + 9);
                if (wv <= 0 || wv >= 1) continue;
                float r = 0.6f + size * 0.8f * Draw.easeOut(wv);
                d.add(RING_SOFT).ground(mouth.add(0, -0.1 * k, 0), r, 0,
                        argb(0.45f * (1 - wv), PRESSURE));
                d.add(RING_SHARP).ground(mouth.add(0, -0.1 * k, 0), r, 0,
                        argb(0.3f * (1 - wv), RING_EDGE));
            }
            // A translucent shell of moving air over the whole AoE.
            float sh = Draw.easeOut(Draw.ramp(since, 0, 10));
            float shA = 1 - Draw.ramp(since, 5, 13);
            if (shA > 0) EpicB.shell(d.add(BEAM), at, size * sh, true,
                    argb(0.22f * shA, PRESSURE), 1.0f);
            // A shockwave ring on the ground.
            float g = Draw.ramp(since, 0, 12);
            Paint.shockwave(d, at, size * Draw.easeOut(g), 0, PRESSURE, 0.75f * (1 - g));

            // Dust ring spreading out.
            EpicB.dustRing(d, seed + 6, at, time, HOWL, HOWL + 8, 1, size * 0.85f, 16, 0x8A8478, 0.5f);

            // ---- 28 streaks laid flat on the ground, pointing outward ---------------------
            float flat = Draw.window(time, HOWL, HOWL + 6, life, life + 14);
            if (flat <= 0) return;
            float reach = 1 + size * 0.8f * Draw.easeOut(Draw.ramp(since, 0, 8));
            for (int k = 0; k < 28; k++) {
                // 28 evenly spaced streaks, about 0.224 rad apart, each jittered by up to 0.1 rad.
                float ang = k * 6.2831855f / 28 + 0.1f * signed(k, 7);
                Vec3 out = new Vec3(cos(ang), 0, sin(ang));
                float r0 = 0.8f + 0.6f * rand(k, 8);
                float r1 = reach * (0.6f + 0.4f * rand(k, 9));
                // A streak whose outer end does not reach past its inner end is skipped.
                if (r1 <= r0) continue;
                Vec3 a0 = at.add(out.scale(r0)).add(0, 0.03, 0);
                Vec3 a1 = at.add(out.scale(r1)).add(0, 0.03, 0);
                EpicB.flatStreak(d.alpha(STREAK), a0, a1, UP, 0.12f,
                        argb(0.4f * flat, 0x2A3418), argb(0, 0x2A3418));
            }
        }
    }

    // ================================================================ Death Storm

    /**
     * Death Storm — a black storm cloud over the caster, five wandering funnels torn up from the
     * ground, lightning striking down and jumping between funnels, scorches where it struck, and a
     * whirl of rocks and sparks. After {@code life} the funnels lift back into the sky.
     */
    static final class DeathStorm extends Effect {
        /** Ticks until the storm is fully formed. */
        private static final float FORM = 10;
        /** Number of funnels. */
        private static final int FUNNELS = 5;
        /** How many previous strikes keep their scar on the ground. */
        private static final int SCORCHES = 6;

        private final Debris[] torn = new Debris[FUNNELS];

        DeathStorm(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(STORM_SKY).at(pos, 56).strength(0.55f).time((int) FORM, 50, 30).play();
            Screen.vignette(0).at(pos, 48).strength(0.45f).time((int) FORM, 48, 20).play();
        }

        @Override protected void update() {
            // The storm fully formed: hit-stop and the hardest screen kick.
            if (age == FORM) {
                HitStop.freezeAll(2);
                Screen.lines(0xFFFFFF).at(pos, 40).strength(0.6f).time(0, 3, 5).play();
                Screen.fov(6).at(pos, 48).time(2, 4, 8).play();
                Shake.add(pos, 1.2f, 14);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.5f, 9);
            }
            // A small shake every 6 ticks while the storm stands.
            if (age > FORM && age < life && age % 6 == 0) Shake.add(pos, 0.5f, 6);
        }

        /** The funnels lift and fade after {@code life}, so the effect lingers for that. */
        @Override protected int tail() { return 24; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            boolean inside = viewedFromInside(d, e);
            // The cloud mass builds over FORM ticks; the funnels come in a little later.
            float mass = Draw.window(time, 0, FORM, life, life + 18);
            // Funnels fade in from FORM − 2 and out over 12 ticks after life.
            float a = Draw.window(time, FORM - 2, FORM + 6, life, life + 12);

            EpicB.darkenWorld(d, at, 0.85f * mass, STORM_SKY);
            EpicB.circleShatter(d, CIRCLE_STORM, seed + 40, at, 7f, time,
                    FORM - 4, FORM, STORM, 0.7f);

            horns(d, e, time, inside);
            cloud(d, at, time, mass);
            // Dust pushed out while the storm forms.
            if (time < FORM + 4) EpicB.dustRing(d, seed + 1, at, time, 0, FORM + 4,
                    size * 0.9f, 1.5f, 16, 0x2A2638, 0.55f);
            d.add(GUST).ground(at.add(0, 0.1, 0), 3.5f * a, time * 0.3f, argb(0.5f * a, ASH));

            // ---- five funnels, torn up from where they stand -------------------------------
            for (int k = 0; k < FUNNELS; k++) {
                funnel(d, at, k, time, a);
                // Each funnel's debris is sampled from its own spot once the storm has formed.
                if (time >= FORM && torn[k] == null && level != null)
                    torn[k] = new Debris(level, funnelBase(at, k, FORM), seed + 60 + k,
                            7, 0.16f, 0.5f, 0.17f);
                if (torn[k] != null) torn[k].draw(d, time - FORM - k, 1);
            }

            // ---- lightning, scorches and the whirl -----------------------------------------
            lightning(d, at, time, a);
            scorches(d, at, time);
            whirl(d, at, time, a);

            // ---- the end: it stops, and sets down ------------------------------------------
            EpicB.debris(d, seed + 20, at, time - life, 14, 0.18f, 0.25f, 0.10f, 0.2f, 16);
            // Dust settling where it stood.
            EpicB.dustRing(d, seed + 21, at, time, life, 16, 2, size * 0.7f, 16, 0x2A2638, 0.45f);
            EpicB.scar(d, CRACK, false, at, size * 0.55f, rand(0, 22) * 6, time, FORM, 6, life + 24, 0xFFFFFF, 0.7f);
            EpicB.scar(d, CRACK_GLOW, true, at.add(0, 0.01, 0), size * 0.45f, rand(0, 22) * 6,
                    time, FORM, 4, life + 10, BOLT_GLOW, 0.35f);
        }

        /** Glowing horns on the caster with small sparks of lightning; hidden in first person. */
        private void horns(Draw d, @Nullable Entity e, float time, boolean inside) {
            // Hidden in first person, where the horns would sit on the camera.
            if (e == null || inside) return;
            float glow = Draw.window(time, 0, 4, life - 4, life + 6);
            if (glow <= 0) return;
            Vec3 eye = e.getEyePosition(d.partialTick);
            Vec3 look = e.getViewVector(d.partialTick).multiply(1, 0, 1);
            look = look.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : look.normalize();
            Vec3 right = look.cross(UP);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 horn = eye.add(0, 0.35, 0).add(right.scale(0.14 * s)).add(look.scale(0.05));
                d.add(GLOW).sprite(horn, 0.5f, 0, argb(0.6f * glow, HORN));
                d.top(GLOW_CORE).sprite(horn, 0.14f, 0, argb(0.8f * glow, 0xFFFFFF));
                // Offset by s, so the two horns spark on different ticks.
                if (((int) time + s) % 3 == 0) {
                    EpicB.branchBolt(d, seed + s, (int) time, horn,
                            horn.add(Draw.dir(seed + (int) time, s + 2).scale(0.6)),
                            0.020f, BOLT_GLOW, 0.8f * glow, false, 0, 0.35f);
                }
            }
        }

        /** The cloud mass overhead, pulsing where lightning is inside it. */
        private void cloud(Draw d, Vec3 at, float time, float mass) {
            if (mass <= 0.004f) return;
            // The cloud sits 10 blocks up, 1.5 lower while forming.
            Vec3 sky = at.add(0, 10 - 1.5 * (1 - mass), 0);
            // Lightning inside it flickers every 3 ticks once the storm has formed.
            float lit = Math.max(0, 1 - (time % 3f) / 1.5f) * Draw.ramp(time, FORM, FORM + 2);
            // The dark mass itself: two rolling layers.
            d.alpha(VOID_SWIRL).ground(sky, 11f * mass, time * 0.08f, argb(0.8f * mass, 0x0C0E14));
            d.alpha(VOID_SWIRL).ground(sky.add(0, -0.6, 0), 8f * mass, -time * 0.05f, argb(0.55f * mass, STORM_CLOUD));
            // Billows hanging from its rim.
            for (int k = 0; k < 10; k++) {
                float ang = 6.2831855f * k / 10 + time * 0.03f;
                Vec3 p = sky.add(cos(ang) * 6.5, -2.6 + rand(k, 1) * 0.8, Mth.sin(ang) * 6.5);
                int frame = Paint.frame(SMOKE_PLUME, time + k * 7, 10, true);
                d.alpha(SMOKE_PLUME).upright(p.x, p.y, p.z, 1.8f, (5.4f + rand(k, 2) * 1.2f) * mass,
                        SMOKE_PLUME.frame(frame), argb(0.6f * mass, STORM_CLOUD));
            }
            // The lit underside, brightening with the lightning.
            d.add(VOID_SWIRL).ground(sky.add(0, -0.1, 0), 9f * mass, time * 0.08f + 1, argb((0.10f + 0.40f * lit) * mass, BOLT_GLOW));
            d.add(GLOW).sprite(sky, 8f, 0, argb(0.25f * lit * mass, BOLT_GLOW));
            // Before the storm has formed, bolts flash at half-tick steps, on every third one.
            if (time < FORM + 2 && (int) (time * 2) % 3 == 0) {
                long s = seed + (long) (time * 2);
                Vec3 a0 = sky.add(6 * Draw.signed(s, 1, 1), -1, 6 * Draw.signed(s, 2, 1));
                Vec3 a1 = sky.add(6 * Draw.signed(s, 3, 1), -1.5, 6 * Draw.signed(s, 4, 1));
                EpicB.blackLightning(d, s, (int) (time * 2), a0, a1, 0.08f, BOLT_GLOW, 0.8f * mass, 1, 0.3f);
            }
        }

        /** Where funnel {@code k} sits at {@code time}. They walk slowly instead of standing still. */
        private Vec3 funnelBase(Vec3 at, int k, float time) {
            // Five funnels 72° apart, each with a fixed random offset, turning slowly at 0.015 rad
            // per tick.
            float ang = 6.2831855f * k / FUNNELS + rand(k, 30) + time * 0.015f;
            // Radius lies between 5 and 7.5 blocks, breathing by ±0.8.
            float r = 5 + 2.5f * rand(k, 31) + 0.8f * sin(time * 0.05f + k);
            return at.add(cos(ang) * r, 0, sin(ang) * r);
        }

        /**
         * One funnel, drawn as two bending tube sections from the ground to the sky, with a wind
         * helix around it. After {@code life} it lifts back into the sky.
         */
        private void funnel(Draw d, Vec3 at, int k, float time, float a) {
            if (a <= 0.004f) return;
            // Staggered per funnel so they do not rise as one wall.
            float grow = Draw.easeOutBack(Draw.ramp(time, FORM - 2 + k, FORM + 5 + k));
            if (grow <= 0) return;
            // After life the funnel rises 6 blocks while shortening.
            float lift = Draw.easeIn(Draw.ramp(time, life, life + 12));
            Vec3 base = funnelBase(at, k, time).add(0, 6 * lift, 0);
            // Height falls from 9.5 to 3.5 as the funnel lifts. The min stops the easeOutBack
            // overshoot from stretching it past full height.
            float H = (9.5f - 6f * lift) * Math.min(1, grow);

            // Two sections with their own wander, so the funnel bends.
            Vec3 mid = base.add(sin(time * 0.13f + k * 1.7f) * 0.9, H * 0.5,
                    cos(time * 0.11f + k) * 0.9);
            Vec3 top = base.add(sin(time * 0.07f + k * 2.3f) * 1.6, H,
                    cos(time * 0.06f + k * 1.1f) * 1.6);

            float al = a * EvolvedFxB.nearFade(d, mid, 2f, 5f);
            if (al <= 0.004f) return;

            // Lower section narrow at the root, upper section widening to the sky.
            for (int half = 0; half < 2; half++) {
                Vec3 from = half == 0 ? base : mid;
                Vec3 to = half == 0 ? mid : top;
                Vec3 axis = to.subtract(from);
                float len = (float) axis.length();
                // Very short sections are skipped; len also divides the axis to normalize it.
                if (len < 0.05f) continue;
                axis = axis.scale(1f / len);
                float r0 = half == 0 ? 0.3f : 0.75f;
                float r1 = half == 0 ? 0.75f : 1.7f;
                float v0 = -time * 0.05f + half * 0.5f;
                int dark0 = half == 0 ? 0x0E0A18 : 0x1C1430;
                int dark1 = half == 0 ? 0x1C1430 : 0x2A1A4A;
                d.alpha(TORNADO).tube(from, axis, len, r0, r1, 18, 4, time * 0.09f + k, 2f, v0, 0.5f,
                        argb(0.7f * al, dark0), argb(0.6f * al, dark1), 1.4f);
                d.add(TORNADO).tube(from, axis, len, r0 * 1.15f, r1 * 1.15f, 18, 4,
                        time * 0.12f + k + 0.4f, 2f, v0, 0.5f,
                        argb(0.22f * al, ASH), argb(0.16f * al, 0xC8CCD8), 1.8f);
                d.add(BEAM).tube(from, axis, len, r0 * 1.2f, r1 * 1.2f, 18, 1, 0.46f, 0.08f, 0, 1f,
                        argb(0.3f * al, 0x7A5AF0), argb(0.22f * al, 0x7A5AF0), 1f);
            }

            EpicB.helix(d.add(WIND), base, top.subtract(base), 0.9f, 2.1f,
                    (float) top.distanceTo(base), 1.2f, time * 0.35f + k, 14, 0.18f,
                    argb(0.6f * al, 0xFFFFFF), time * 0.5f);
        }

        /**
         * Lightning every 3 ticks once formed: a strike from the sky to the ground near a funnel
         * for the first 1.6 ticks, then a short bolt jumping on another funnel.
         */
        private void lightning(Draw d, Vec3 at, float time, float a) {
            if (a <= 0.004f || time < FORM) return;
            // One strike every 3 ticks after FORM. For example, time 17.5 gives strike 2 with in =
            // 1.5, still inside the 1.6-tick sky-to-ground phase.
            int strike = (int) ((time - FORM) / 3);
            float in = (time - FORM) - strike * 3;
            long s = seed + strike * 17L;
            // Same seed and formula as strikePoint(), so the strike lands beside the funnel it was
            // drawn from. The bolt's top follows the funnel's current position, but its ground end
            // is the fixed strike point.
            int k = (int) (Draw.rand(s, 0, 1) * FUNNELS);
            Vec3 near = funnelBase(at, k, time);

            if (in <= 1.6f) {
                // Sky to ground, ending at the strike point.
                Vec3 ground = strikePoint(at, strike);
                Vec3 top = near.add(0, 9, 0).add(2 * Draw.signed(s, 3, 1), 0, 2 * Draw.signed(s, 4, 1));
                float ang = Draw.rand(s, 1, 1) * 6.2831855f;
                float f = a * (1 - in / 1.6f);
                EpicB.blackLightning(d, s, strike, top, ground, 0.17f, BOLT_GLOW, f, 3, 0.22f);
                Paint.flash(d, ground.add(0, 0.4, 0), 1f, BOLT_GLOW, 0.7f * f);
                d.add(CRACK_GLOW).ground(ground.add(0, 0.05, 0), 1.2f, ang, argb(0.7f * f, BOLT_GLOW));
            } else {
                // A short bolt on a neighbouring funnel.
                int j = (k + 2) % FUNNELS;
                Vec3 b = funnelBase(at, j, time);
                float y0 = 1.5f + 5.0f * Draw.rand(s, 5, 1);
                EpicB.branchBolt(d, s + 3, (int) time, b.add(0.5, y0, 0), b.add(-0.6, y0 + 1.6, 0.4),
                        0.030f, BOLT_GLOW, 0.7f * a, false, 1, 0.35f);
            }
        }

        private Vec3 strikePoint(Vec3 at, int strike) {
            long s = seed + strike * 17L;
            int k = (int) (Draw.rand(s, 0, 1) * FUNNELS);
            // Funnel position is taken at the strike's start tick (FORM + 3 × strike), not the
            // current time, so the point stays fixed while the funnels walk. That is also how
            // scorches() finds it again later. It must derive k from the same seed as lightning(),
            // or the scar lands away from the bolt.
            Vec3 near = funnelBase(at, k, FORM + 3f * strike);
            float ang = Draw.rand(s, 1, 1) * 6.2831855f;
            float off = 0.8f + 1.5f * Draw.rand(s, 2, 1);
            return near.add(cos(ang) * off, 0, sin(ang) * off);
        }

        /** The previous strikes keep the scar they left. */
        private void scorches(Draw d, Vec3 at, float time) {
            if (time < FORM) return;
            // Only the last SCORCHES strikes are revisited. Strikes whose start would fall after
            // life are skipped, and the loop stops below strike 0.
            int last = (int) ((time - FORM) / 3);
            for (int j = 0; j < SCORCHES; j++) {
                int strike = last - j;
                if (strike < 0) break;
                if (FORM + 3f * strike > life) continue;
                float since = time - (FORM + 3f * strike);
                // Older entries linger longer: j = 0 fades between 8 and 18 ticks after its
                // strike, j = 5 between 8 and 48. A strike's j grows as newer strikes arrive.
                float a = 1 - Draw.ramp(since, 8, 18 + 6 * j);
                if (a <= 0) continue;
                Vec3 g = strikePoint(at, strike).add(0, 0.04, 0);
                // A seed different from strikePoint's, so spin does not correlate with the strike
                // position.
                float spin = Draw.rand(seed + strike, 0, 9) * 6;
                d.alpha(SCORCH).ground(g, 1.3f, spin, argb(0.8f * a, 0xFFFFFF));
                d.add(CRACK_GLOW).ground(g.add(0, 0.01, 0), 1.0f, spin,
                        argb(0.4f * a * (1 - Draw.ramp(since, 2, 12)), BOLT_GLOW));
            }
        }

        /** Rocks and sparks spiralling up around the funnels. */
        private void whirl(Draw d, Vec3 at, float time, float a) {
            Paint.stream(time - FORM, 0.25f, 40, life - FORM, (i, f, age) -> {
                // Particles cycle over the funnels by index and follow each funnel's current
                // position.
                Vec3 base = funnelBase(at, i % FUNNELS, time);
                float ang = rand(i, 2) * 6.2831855f + age * 0.35f;
                float y = f * 8.5f;
                float r = 0.6f + y * 0.15f + rand(i, 3) * 0.6f;
                Vec3 p = base.add(cos(ang) * r, y, sin(ang) * r);
                float al = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5f);
                if (al <= 0.004f) return;
                // Every third particle is a rock. The index wraps the rock variant table.
                if (i % 3 == 0) Paint.sprite(d, ROCKS, false, p, 0.12f + 0.08f * rand(i, 4),
                        age * 0.2f, EpicB.BARE_ROCK[i % EpicB.BARE_ROCK.length], 0xFFFFFF, al);
                else d.add(SPARK).sprite(p, 0.08f, 0, argb(al, HORN));
            });
        }
    }
}
