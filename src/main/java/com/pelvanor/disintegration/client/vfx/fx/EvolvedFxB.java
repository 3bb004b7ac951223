/*
 * Draws client-side visuals for several ability cues: a shadow pool and bite, a two-swing sky
 * strike, a returning chakram, a lion-head punch and its impact, a winged dive or rake, a blood
 * beam with falling drops, and a rose slash that shatters into a petal storm. The nested effects
 * are built from a Vfx.CueS2C and fire screen, shake and hit-stop events from their constructors
 * or from update() at fixed ages. render(Draw) rebuilds the geometry from time(d) on each frame.
 * State kept between frames is small: trail lists, shed feathers, debris, cached floor heights and
 * a settled pool centre. Static helpers such as toCam, flat, lionHead, flameTrail, sliver, trench
 * and kite are shared across the effects.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.entity.ShadowDoubleRenderer;
import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Mesh;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/**
 * Holds only static helpers and nested effect classes. The private constructor stops it from being
 * instantiated.
 */
final class EvolvedFxB {

    /**
     * Colour constants are plain RGB values without alpha. Each use passes one through Draw.argb
     * with a computed alpha. They are package-private, so other classes in this package can reuse
     * them.
     */
    static final int SHADOW_DEEP = 0x05030A;
    static final int SHADOW_WISP = 0x0C0912;
    static final int SHADOW_SHEEN = 0x3A2A5A;
    static final int SHADOW_EDGE = 0x2A1A4A;
    static final int THUNDER_BODY = 0x8A6A10;
    static final int SWOOSH_BODY = 0x5A4408;
    static final int CHAKRAM_BLADE = 0x5CFFB8;
    static final int CHAKRAM_BACK = 0x0A3A2A;
    static final int CHAKRAM_WIND = 0x8AFFD0;
    static final int CHAKRAM_SHADE = 0x1E6A50;
    static final int LION_BODY = 0x7A3A00;
    static final int LION_FLAME = 0x8A4A08;
    static final int GARUDA_DARK = 0x8A6A72;
    static final int GARUDA_LIGHT = 0xFFF0F4;
    static final int GARUDA_WING = 0xFFF2F5;
    static final int GARUDA_RAKE = 0x6A4A52;
    static final int FEATHER_PALE = 0xFFF4F6;
    static final int FEATHER_DARK = 0xD9A441;
    static final int FREY_GLOW = 0xFFE4EC;
    static final int FREY_GOLD = 0xFFD36A;
    static final int BLOOD_BODY = 0x8A0A1A;
    static final int BLOOD_GLOW = 0xB0102A;
    static final int BLOOD_HOT = 0xFFD0D8;
    static final int BLOOD_HOT_END = 0xFF9AAA;
    static final int ROSE_BODY = 0x8A0A1A;
    static final int ROSE_EDGE = 0xFF4A6A;
    static final int ROSE_SHARD = 0xFFD8E0;
    static final int PETAL_SHADE = 0xA87880;

    /**
     * Frame indices into Tex.ROCKS used by the rock burst in HeavenThunder.earth. A rock picks
     * entry i % 13, so rock 13 reuses entry 0. The indices 3, 9 and 14 never appear.
     */
    private static final int[] BARE_ROCK = { 0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15 };

    private EvolvedFxB() {}

    /**
     * Returns Draw.ramp of the camera distance over the range a to b. Every caller multiplies the
     * result into an alpha, so a piece dims by how close it sits to the camera. For example, flame
     * trails use 0.8 to 2.5 blocks.
     */
    static float nearFade(Draw d, Vec3 p, float a, float b) {
        return Draw.ramp((float) d.dist(p), a, b);
    }

    /**
     * Gives the unit vector from p towards the camera. If p lies within 1e-4 blocks of the camera
     * (squared length under 1e-8), it returns +Z so that normalize never works on a near-zero
     * vector.
     */
    static Vec3 toCam(Draw d, Vec3 p) {
        Vec3 v = d.cam.subtract(p);
        return v.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : v.normalize();
    }

    /**
     * Keeps only the horizontal part of v and normalizes it. A vertical or zero vector (horizontal
     * length under 0.001) falls back to +Z, so callers always get a usable horizontal direction.
     */
    static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0.0, v.z);
        return h.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /**
     * Rotates a horizontal vector a quarter turn about Y by mapping (x, z) to (-z, x). For
     * example, f = (0, 0, 1) gives (-1, 0, 0). Length is kept for horizontal input, and any y
     * component is dropped.
     */
    static Vec3 rightOf(Vec3 f) {
        return new Vec3(-f.z, 0.0, f.x);
    }

    /**
     * Builds two perpendicular unit axes spanning the plane normal to n. The reference axis
     * switches from UP to X when n is within about 25 degrees of vertical (|y| > 0.9), because a
     * cross product with a near-parallel axis would be close to zero.
     */
    static Vec3[] plane(Vec3 n) {
        Vec3 a = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : Draw.UP;
        Vec3 e1 = a.cross(n).normalize();
        return new Vec3[] { e1, n.cross(e1).normalize() };
    }

    /**
     * The side-view texture may be null. lionHead then skips the side panel and blends only the
     * front face and the back mane.
     */
    private static final @Nullable Tex LION_SIDE = EvolvedFxA.texture("LION_HEAD_SIDE");

    /**
     * Blends three views of the head by how much travel points at the camera: the face, the side
     * panel and the back mane. Each view is drawn as a d.alpha body layer at 1.033 times size
     * under a d.add glow at size. travel should be unit length, because towards is used as a
     * cosine.
     */
    static void lionHead(Draw d, Vec3 p, Vec3 travel, float s, float alpha, float flare) {
        if (alpha <= 0.004f || s <= 0.01f) {
            return;
        }
        float towards = (float) travel.dot(toCam(d, p));
        // flare raises the glow from 0.55 to 0.90 at flare 1. The 0.95 cap only applies once flare
        // passes about 1.14.
        float glow = Math.min(0.95f, 0.55f + 0.35f * flare);
        Vec3[] frame = LION_SIDE == null ? null : EvolvedFxA.sideFrame(d, p, travel);
        float face;
        float back;
        float side;
        // With the side texture, face ramps in over towards 0.45 to 0.7 and back ramps in over
        // -towards 0.75 to 0.9. side takes whatever weight is left, clamped at zero, so it fills
        // the range between the two ramps.
        if (frame != null) {
            face = Draw.ramp(towards, 0.45f, 0.7f);
            back = Draw.ramp(-towards, 0.75f, 0.9f);
            side = Math.max(0.0f, 1.0f - face - back);
        } else {
            back = 0.55f * Draw.ramp(-towards, 0.15f, 0.45f);
            face = 1.0f - back;
            side = 0.0f;
        }
        if (face > 0.0f) {
            float fa = alpha * face;
            d.alpha(Tex.LION).sprite(p, s * 1.033f, 0.0f, Draw.argb(0.75f * fa, LION_BODY));
            d.add(Tex.LION).sprite(p, s, 0.0f, Draw.argb(glow * fa, 0xFFC040));
        }
        // Checks LION_SIDE again even though a non-null frame already implies it, so the
        // null-annotated field is never dereferenced unchecked.
        if (side > 0.0f && frame != null && LION_SIDE != null) {
            float sa = alpha * side;
            EvolvedFxA.panel(d.alpha(LION_SIDE), p,
                    frame[0].scale(s * 1.033f), frame[1].scale(s * 1.033f), Draw.argb(0.75f * sa, LION_BODY));
            EvolvedFxA.panel(d.add(LION_SIDE), p,
                    frame[0].scale(s), frame[1].scale(s), Draw.argb(glow * sa, 0xFFC040));
        }
        if (back > 0.0f) {
            float ba = alpha * back;
            d.alpha(Tex.LION_MANE_BACK).sprite(p, s * 1.033f, 0.0f, Draw.argb(0.75f * ba, LION_BODY));
            d.add(Tex.LION_MANE_BACK).sprite(p, s, 0.0f, Draw.argb(glow * ba, 0xFFC040));
        }
        // After the early return, this faint glow is drawn whatever the face, side and back
        // weights are, at 1.067 times size.
        d.add(Tex.GLOW).sprite(p, s * 1.067f, 0.0f, Draw.argb(0.2f * alpha, 0xFFC040));
    }

    /**
     * Builds a tapering ribbon through pts, with pts[0] as the head. Width follows k = 1 -
     * i/(n-1). For example, with n = 9 point 4 has k = 0.5, width 0.625 * halfW and alpha 0.5 *
     * alpha * nearFade. The tail point gets width 0.25 * halfW and alpha zero.
     */
    static void flameTrail(Draw d, Mesh m, Vec3[] pts, float halfW, int rgb, float alpha, float flow) {
        int n = pts.length;
        // Fewer than two points cannot form a ribbon, and n - 1 would be zero in the k division
        // below.
        if (n < 2 || alpha <= 0.004f) {
            return;
        }
        float[] w = new float[n];
        float[] along = new float[n];
        int[] c = new int[n];
        float dist = 0.0f;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                dist += (float) pts[i].distanceTo(pts[i - 1]);
            }
            float k = 1.0f - (float) i / (n - 1);
            // The head point breaks the taper: it gets a narrow 0.30 width and zero alpha, so the
            // ribbon fades in from the head instead of starting at full strength.
            w[i] = halfW * (i == 0 ? 0.30f : 0.25f + 0.75f * k);
            c[i] = Draw.argb(i == 0 ? 0.0f : alpha * k * nearFade(d, pts[i], 0.8f, 2.5f), rgb);
            // The texture coordinate is half the distance walked along the ribbon plus flow.
            // Callers pass a flow that changes with time, so the texture scrolls along the trail.
            along[i] = dist * 0.5f + flow;
        }
        m.ribbon(pts, n, w, c, along, true);
    }

    /**
     * Lays 9 points along dir, centred on c, from -halfLen to +halfLen. Width is halfW * sin(pi
     * k)^0.6, which is zero at both ends and full in the middle. For example, k = 0.25 gives sin
     * 0.707 and a width factor of about 0.81; the exponent below one fattens the shoulders.
     */
    static void sliver(Mesh m, Vec3 c, Vec3 dir, float halfLen, float halfW, int rgb, float alpha) {
        if (alpha <= 0.004f || halfLen <= 0.01f || halfW <= 0.001f) {
            return;
        }
        int n = 9;
        Vec3 u = dir.normalize();
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n];
        float[] along = new float[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            float k = (float) i / (n - 1);
            pts[i] = c.add(u.scale((k * 2.0f - 1.0f) * halfLen));
            w[i] = halfW * (float) Math.pow(Mth.sin(k * 3.14159265f), 0.6);
            along[i] = k;
            col[i] = Draw.argb(alpha, rgb);
        }
        m.ribbon(pts, n, w, col, along, false);
    }

    /**
     * Estimates a hand position. When viewed from inside, it is 1.25 ahead of the eye along the
     * look vector, 0.28 to the side and 0.30 down. Otherwise it uses the interpolated body yaw and
     * scales every offset by k = height / 1.8. For example, a 0.9-tall entity gets k = 0.5 and a
     * hand 0.69 above its feet.
     */
    static Vec3 fistAt(Entity e, float partial, boolean inside) {
        if (inside) {
            Vec3 look = e.getViewVector(partial);
            return e.getEyePosition(partial).add(look.scale(1.25)).add(rightOf(flat(look)).scale(0.28)).add(0, -0.30, 0);
        }
        float yaw = e instanceof LivingEntity body ? Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot) : e.getYRot();
        Vec3 fwd = Vec3.directionFromRotation(0.0f, yaw);
        float k = e.getBbHeight() / 1.8f;
        return e.getPosition(partial).add(0.0, 1.38 * k, 0.0).add(fwd.scale(0.72 * k)).add(rightOf(fwd).scale(0.34 * k));
    }

    /**
     * Three modes come from param. Above 0.5 is rising, below -0.5 is a bite, and anything between
     * is a plain pool. When rising, riseAt is param - 1, so param 4 rises at age 3 and param 1.2
     * at age 0.2.
     */
    static final class ShadowStep extends Effect {
        /**
         * Wisps stop spawning this many ticks before life ends, so the last ones can finish before
         * the pool fades.
         */
        private static final float UNDER = 6.0f;
        private static final int FANG_DARK = 0x1A1230;
        private static final int FANG_LIGHT = 0xE8E0FF;

        private final boolean rising;
        private final boolean bite;
        private final float riseAt;
        /**
         * anchor is the offset from the target to pos, taken once on the first spot call. settled
         * freezes the centre once age reaches riseAt. Until then the centre follows the target on
         * each frame.
         */
        private @Nullable Vec3 anchor;
        private @Nullable Vec3 settled;

        ShadowStep(Vfx.CueS2C c) {
            super(c);
            rising = param > 0.5f;
            bite = param < -0.5f;
            riseAt = rising ? Math.max(0.0f, param - 1.0f) : 0.0f;
            // Only a rising effect with no target hands riseAt, rounded to whole ticks, to
            // ShadowDoubleRenderer.
            if (rising && targetId < 0) {
                ShadowDoubleRenderer.rising(entityId, Math.round(riseAt));
            }
            // Only the plain mode shows the vignette. The bite mode instead freezes the entity,
            // kicks the field of view and gives an upward shake.
            if (!rising && !bite) {
                Screen.vignette(0x05030A).at(pos, 3).strength(0.6f).time(3, 4, 5).play();
            }
            if (bite) {
                HitStop.freeze(entityId, 2);
                Screen.fov(4).at(pos, 16).time(0, 1, 5).play();
                Shake.kick(pos, new Vec3(0, 1, 0), 1.0f, 5);
            }
        }

        @Override
        protected void update() {
            // The bite keeps no per-tick state, so settled is never set for it.
            if (bite) {
                return;
            }
            Entity foe = target();
            // settled is written once, on the first tick at or after riseAt with a live target.
            // After that, centre() returns it and stops tracking the target.
            if (foe != null && settled == null && age >= riseAt) {
                settled = spot(foe, foe.position());
            }
        }

        /**
         * Draws a closing bite around the entity's middle. The two claws start 0.61 apart and
         * close to 0.06 as close goes from 0 to 1 over the first 3 time units. They then fade
         * between time 4 and 9.
         */
        private void bite(Draw d) {
            float time = time(d);
            Vec3 m = middle(entity(), d, pos);
            float close = Draw.easeIn(Draw.ramp(time, 0.0f, 3.0f));
            float fade = 1.0f - Draw.ramp(time, 4.0f, 9.0f);
            if (fade > 0.0f) {
                float gap = 0.55f * (1.0f - close) + 0.06f;
                // s = -1 places a claw at +gap, above the middle, and s = +1 places one at -gap.
                // Each is turned a quarter turn, in opposite directions.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 at = m.add(0.0, gap * -s, 0.0);
                    float rot = s * 1.5707964f;
                    d.alpha(Tex.CLAW).sprite(at.x, at.y, at.z, 0.63f, 0.63f, rot, Tex.FULL, Draw.argb(0.6f * fade, FANG_DARK));
                    d.add(Tex.CLAW).sprite(at.x, at.y, at.z, 0.60f, 0.60f, rot, Tex.FULL,
                            Draw.argb(0.9f * fade * Draw.ramp(time, 0.0f, 1.0f), FANG_LIGHT));
                }
                Vec3 across = toCam(d, m).cross(Draw.UP);
                // across is horizontal and perpendicular to the view, scaled to 0.2. Looking
                // straight up or down leaves the cross product near zero, so a fixed X offset is
                // used instead.
                across = across.lengthSqr() < 1.0e-6 ? new Vec3(0.2, 0, 0) : across.normalize().scale(0.2);
                // Four fangs, two per jaw. Each root sits 0.4 beyond the claw gap. Each tip sits
                // at 0.4 of the gap and is pulled inwards to 0.75 of the across offset, so the
                // fangs point towards the closing middle.
                for (int s = -1; s <= 1; s += 2) {
                    for (int j = -1; j <= 1; j += 2) {
                        Vec3 root = m.add(across.scale(j)).add(0.0, -s * (gap + 0.4), 0.0);
                        Vec3 tip = m.add(across.scale(j * 0.75)).add(0.0, -s * (gap * 0.4), 0.0);
                        EpicA.fang(d.alpha(Tex.BEAM), root, tip, 0.09f, Draw.argb(0.85f * fade, FANG_DARK), Draw.argb(0.85f * fade, FANG_DARK));
                        EpicA.fang(d.add(Tex.BEAM), root, tip, 0.06f, Draw.argb(0.40f * fade, FANG_LIGHT), Draw.argb(0.95f * fade, FANG_LIGHT));
                    }
                }
            }
            // Eight shadow wisps burst outward along seeded directions once the bite has had 2.5
            // time units to close.
            Paint.burst(time - 2.5f, 8, 9.0f, 0.6f, seed, (i, f, age) -> {
                Vec3 out = Draw.dir(seed, i);
                Vec3 a = m.add(out.scale(0.2 + 0.9 * Draw.easeOut(f)));
                Vec3 b = a.add(out.scale(0.5 + 0.3 * rand(i, 60)));
                Vec3 bend = a.lerp(b, 0.5).add(0.0, 0.15, 0.0);
                Paint.strand(d, Tex.TENDRIL, false, a, bend, b, 6, 0.12f * (1.0f - 0.5f * f), SHADOW_WISP, 0.8f * (1.0f - f), age * 0.15f, 0.4f, 0.3f);
            });
        }

        /**
         * On the first call, anchor records where the effect sat relative to the target. The
         * result re-applies that offset to the current target position and moves 35% back towards
         * it, at pos.y. Example: an anchor of (2, 0) and a target at (10, 10) give an arrival
         * point of (12, 10) and a result of (11.3, 10).
         */
        private Vec3 spot(Entity foe, Vec3 at) {
            if (anchor == null) {
                anchor = pos.subtract(foe.position());
            }
            Vec3 arrive = new Vec3(at.x + anchor.x, pos.y, at.z + anchor.z);
            return arrive.lerp(new Vec3(at.x, pos.y, at.z), 0.35);
        }

        /**
         * Uses the frozen settled point if there is one. Otherwise it follows the target at the
         * partial tick, or falls back to pos when there is no target.
         */
        private Vec3 centre(Draw d) {
            if (settled != null) {
                return settled;
            }
            Entity foe = target();
            return foe == null ? pos : spot(foe, foe.getPosition(d.partialTick));
        }

        /**
         * Alpha uses a window that rises over the first 2.5 and falls over the last 8 of life. The
         * radius is at least 1.4 and grows from 0.8 to 1.2 times that base as open rises. For
         * example, size 2 goes from 1.6 to 2.4. The centre is lifted 0.04 off the ground.
         */
        @Override
        protected void render(Draw d) {
            if (bite) {
                bite(d);
                return;
            }
            float time = time(d);
            float a = Draw.window(time, 0.0f, 2.5f, life - 8.0f, life);
            float open = Draw.easeOut(Draw.ramp(time, 0.0f, 6.0f));
            float r = Math.max(1.4f, size) * (0.8f + 0.4f * open);
            Vec3 c = centre(d).add(0.0, 0.04, 0.0);

            // The approach streak is drawn only for a rising effect with no target and a dir
            // longer than 0.2 (squared length above 0.04).
            if (rising && targetId < 0 && dir.lengthSqr() > 0.04) {
                stretch(d, time);
            }
            pool(d, c, r, time, a);
            tendrils(d, c, r, time, a);
            wisps(d, c, r, time, a);
            if (viewedFromInside(d, entity())) {
                closeOver(d, time);
            }
        }

        /**
         * Draws a streak from pos + dir that grows towards pos as grow goes from 0 to 1, then
         * fades between time 8 and 14. A ghost of the entity travels the same path and sinks 0.6
         * while fading out over riseAt to riseAt + 2.5.
         */
        private void stretch(Draw d, float time) {
            float grow = Draw.easeOut(Draw.ramp(time, 0.0f, 3.0f));
            float fade = 1.0f - Draw.ramp(time, 8.0f, 14.0f);
            if (fade <= 0.0f) {
                return;
            }
            Vec3 from = pos.add(dir).add(0.0, 0.035, 0.0);
            Vec3 to = from.lerp(pos.add(0.0, 0.035, 0.0), grow);
            EpicB.flatStreak(d.dark(Tex.BEAM), from, to, Draw.UP, 0.45f, Draw.argb(0.85f * fade, SHADOW_DEEP), Draw.argb(0.7f * fade, SHADOW_DEEP));
            EpicB.flatStreak(d.add(Tex.BEAM), from, to, Draw.UP, 0.55f, Draw.argb(0.15f * fade, SHADOW_EDGE), Draw.argb(0.15f * fade, SHADOW_EDGE));
            Entity copy = entity();
            float ghost = 1.0f - Draw.ramp(time, riseAt, riseAt + 2.5f);
            if (copy != null && ghost > 0.0f) {
                float yaw = copy instanceof LivingEntity l ? l.yBodyRot : copy.getYRot();
                Afterimages.ghost(d, copy, pos.add(dir).lerp(pos, grow).add(0.0, -0.6 * Draw.ramp(time, riseAt, riseAt + 2.5f), 0.0),
                        yaw, SHADOW_SHEEN, 0.5f * ghost);
            }
        }

        /**
         * Stacks the pool layers at slightly different heights, from -0.01 to +0.01, so the
         * coplanar discs do not fight for depth. The swirl turns one way when rising and the other
         * way otherwise. A second ripple wave runs once, for 7 time units, starting at riseAt when
         * rising or at 5 otherwise.
         */
        private void pool(Draw d, Vec3 c, float r, float time, float a) {
            d.dark(Tex.VOID_CORE).disc(c, Draw.UP, r, 0.0f, Tex.FULL, Draw.argb(0.92f * a, SHADOW_DEEP));
            d.dark(Tex.VOID_SWIRL).disc(c.add(0, 0.005, 0), Draw.UP, r * 0.9f, (rising ? -0.12f : 0.12f) * time, Tex.FULL, Draw.argb(0.5f * a, SHADOW_SHEEN));
            d.alpha(Tex.RIPPLE).ground(c.add(0, -0.01, 0), r * (0.6f + 0.7f * Draw.ramp(time, 0.0f, 8.0f)), 0.0f, Draw.argb(0.45f * a, 0));
            float from = rising ? riseAt : 5.0f;
            float wave = Draw.ramp(time, from, from + 7.0f);
            if (wave > 0.0f && wave < 1.0f) {
                d.alpha(Tex.RIPPLE).ground(c.add(0, -0.005, 0), r * (0.7f + 1.1f * Draw.easeOut(wave)), 1.3f,
                        Draw.argb(0.4f * a * (1.0f - wave), 0));
            }
            d.add(Tex.RING_SOFT).ground(c.add(0, 0.01, 0), r * 1.1f, 0.0f, Draw.argb(0.25f * a, SHADOW_EDGE));
        }

        /**
         * When rising, reach grows over riseAt - 1 to riseAt + 5 and retracts over riseAt + 7 to
         * riseAt + 12. In the other modes, it grows over 0 to 2 and retracts over 2.5 to 6.5.
         * Below 0.02 nothing is drawn.
         */
        private void tendrils(Draw d, Vec3 c, float r, float time, float a) {
            float reach = rising
                    ? Draw.easeOut(Draw.ramp(time, riseAt - 1.0f, riseAt + 5.0f)) * (1.0f - Draw.easeIn(Draw.ramp(time, riseAt + 7.0f, riseAt + 12.0f)))
                    : Draw.easeOut(Draw.ramp(time, 0.0f, 2.0f)) * (1.0f - Draw.easeIn(Draw.ramp(time, 2.5f, 6.5f)));
            if (reach <= 0.02f) {
                return;
            }
            // Six tendrils sit at evenly spaced angles jittered by rand. Each starts on a ring at
            // 0.55 r and leans inward to 0.18 r at a height of 1.2 to 2.0 times reach. Alpha stops
            // growing once reach reaches 2/3, where reach * 1.5 hits the cap of 1.
            for (int k = 0; k < 6; k++) {
                float ang = k * 6.2831854f / 6 + rand(k, 1);
                double cx = Mth.cos(ang);
                double cz = Mth.sin(ang);
                Vec3 base = c.add(cx * r * 0.55, 0, cz * r * 0.55);
                Vec3 top = c.add(cx * r * 0.18, (1.2 + 0.8 * rand(k, 2)) * reach, cz * r * 0.18);
                Vec3 bend = base.lerp(top, 0.5).add(cx * 0.35 + signed(k, 3) * 0.2, 0.1, cz * 0.35 + signed(k, 4) * 0.2);
                Paint.strand(d, Tex.TENDRIL, false, base, bend, top, 8, 0.10f, FANG_DARK, 0.85f * a * Math.min(1.0f, reach * 1.5f), time * 0.1f, 0.35f, 0.0f);
            }
        }

        private void wisps(Draw d, Vec3 c, float r, float time, float a) {
            Paint.stream(time, 1.6f, 10.0f, life - UNDER, (i, f, age) -> {
                float ang = rand(i, 5) * 6.2831854f;
                // The square root of a uniform random radius spreads the wisp bases evenly over
                // the disc area, instead of bunching them at the centre.
                float dist = r * 0.6f * (float) Math.sqrt(rand(i, 6));
                Vec3 base = c.add(Mth.cos(ang) * dist, 0.0, Mth.sin(ang) * dist);
                float height = 1.2f + 0.6f * rand(i, 7);
                Vec3 lo = base.add(0.0, height * 0.5f * f, 0.0);
                Vec3 hi = base.add(signed(i, 8) * 0.3, height * (0.35f + 0.65f * Draw.easeOut(f)), signed(i, 9) * 0.3);
                Vec3 bend = lo.lerp(hi, 0.5).add(signed(i, 10) * 0.3, 0, signed(i, 11) * 0.3);
                Paint.strand(d, Tex.TENDRIL, false, lo, bend, hi, 8, 0.15f * (1.0f - 0.6f * f), SHADOW_WISP, 0.75f * a * Draw.hump(f), age * 0.12f, 0.45f, 0.3f);
            });
        }

        /**
         * Draws a dark sprite just in front of the camera that slides down along the camera's up
         * axis by sink as dark falls. When rising, it stays at zero until riseAt - 0.5 and then
         * eases out over riseAt + 0.5 to riseAt + 5.5. Otherwise it comes in over 0.5 to 4 and
         * goes out over 7 to 8.
         */
        private void closeOver(Draw d, float time) {
            float dark = rising
                    ? (time < riseAt - 0.5f ? 0.0f : 1.0f - Draw.easeOut(Draw.ramp(time, riseAt + 0.5f, riseAt + 5.5f)))
                    : Draw.easeOut(Draw.ramp(time, 0.5f, 4.0f)) * (1.0f - Draw.ramp(time, 7.0f, 8.0f));
            if (dark <= 0.004f) {
                return;
            }
            // In the plain mode, sink reaches zero once dark reaches 0.625. For example, dark 0.5
            // gives min(1, 0.8) = 0.8 and sink 0.32. When rising, sink is simply (1 - dark) * 1.6.
            float sink = (1.0f - (rising ? dark : Math.min(1.0f, dark * 1.6f))) * 1.6f;
            Vec3 at = d.cam.add(d.look.x * 0.3, d.look.y * 0.3, d.look.z * 0.3)
                    .subtract(d.up.x * sink, d.up.y * sink, d.up.z * sink);
            d.dark(Tex.VOID_CORE).sprite(at, 1.4f, 0.0f, Draw.argb(0.95f * dark, SHADOW_DEEP));
        }
    }

    /**
     * The timeline has the first swing starting at RISE (0), the second swing and the sky bolt at
     * FALL (4), and the ground slam at SLAM (5.5). Each swing takes SWING, 1.4 time units. TILT
     * tilts the two swing planes away from vertical, one to each side.
     */
    static final class HeavenThunder extends Effect {
        private static final float RISE = 0.0f;
        private static final float FALL = 4.0f;
        private static final float SLAM = 5.5f;
        private static final float SWING = 1.4f;
        private static final float TILT = 0.61086524f;

        /**
         * Created lazily on the first frame at or after SLAM, and only while a level is available.
         */
        private @Nullable Debris chips;

        HeavenThunder(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(0x101018).at(pos, 24).strength(0.3f).time(3, 2, 8).play();
        }

        /**
         * Age 1 gives a short freeze on the target with a light shake. Age 5 gives a longer
         * freeze, a flash, speed lines and a heavier downward shake.
         */
        @Override
        protected void update() {
            if (age == 1) {
                HitStop.freeze(targetId, 1);
                Screen.fov(-2).at(pos, 16).time(0, 0, 4).play();
                Shake.add(pos, 0.35f, 5);
            }
            if (age == 5) {
                HitStop.freeze(targetId, 3);
                Screen.flash(0xFFF8C0).at(pos, 24).strength(0.5f).time(0, 1, 4).play();
                Screen.lines(0).at(pos, 24).strength(0.6f).time(0, 2, 4).play();
                Screen.fov(6).at(pos, 24).time(1, 1, 6).play();
            }
            if (age == 5) {
                Shake.add(pos, 1.0f, 10);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.0f, 8);
            }
        }

        /**
         * The slam scar below is windowed to end at life + 22, matching this value.
         */
        @Override
        protected int tail() {
            return 22;
        }

        /**
         * Targets the foe's feet, or pos if there is no foe. m is the foe's mid-height, and ground
         * keeps the foe's x and z at pos.y. f points horizontally from caster to target, but uses
         * the caster's look when they are within 0.2 blocks horizontally. upRight and upLeft are
         * UP tilted by TILT towards each side and serve as the two swing planes and seams.
         */
        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity foe = target();
            Entity caster = entity();
            Vec3 at = feet(foe, d, pos);
            float h = foe == null ? 1.8f : foe.getBbHeight();
            Vec3 m = at.add(0.0, h * 0.5, 0.0);
            Vec3 ground = new Vec3(at.x, pos.y, at.z);

            Vec3 f = new Vec3(0, 0, 1);
            if (caster != null) {
                Vec3 to = at.subtract(caster.getPosition(d.partialTick));
                f = flat(to.horizontalDistanceSqr() < 0.04 ? caster.getViewVector(d.partialTick) : to);
            }
            Vec3 right = rightOf(f);
            Vec3 upRight = Draw.UP.scale(Mth.cos(TILT)).add(right.scale(Mth.sin(TILT)));
            Vec3 upLeft = Draw.UP.scale(Mth.cos(TILT)).subtract(right.scale(Mth.sin(TILT)));

            // The first swing sweeps from -115 to +75 in the upRight plane, from a point 0.3 back
            // towards the caster from the target's middle.
            swoosh(d, m.subtract(f.scale(0.3)), right, upRight, +1, time, RISE, -115.0f, +75.0f);
            earth(d, ground, upRight, time);

            // A sparkle at the caster's hand lasts only 1.5 time units and fades over the second
            // half of that time.
            if (caster != null && time < 1.5f) {
                Vec3 hand = fistAt(caster, d.partialTick, viewedFromInside(d, caster));
                float glint = 1.0f - Draw.ramp(time, 0.5f, 1.5f);
                d.top(Tex.SPARKLE).sprite(hand, 0.4f * glint, time * 0.3f,
                        Draw.argb(0.9f * glint * nearFade(d, hand, 0.8f, 2.0f), 0xFFFBE0));
            }

            heavenLine(d, m, time);
            skyCell(d, m, time);
            // The second swing mirrors the first in the upLeft plane, 0.1 higher, sweeping from
            // 115 to -80.
            swoosh(d, m.subtract(f.scale(0.3)).add(0, 0.1, 0), right, upLeft, -1, time, FALL, 115.0f, -80.0f);
            slam(d, ground, f, right, time);
            // The two seams open 0.7 after each swing starts, at RISE + 0.7 and FALL + 0.7.
            seam(d, m, upRight, time, 0.7f);
            seam(d, m, upLeft, time, 4.7f);
        }

        /**
         * s eases the arc open over SWING, then fade runs out over the next 4 time units. The up
         * axis is projected onto the plane facing the camera so the arc is drawn face-on. It
         * returns early when up points almost straight at the camera, because the projection then
         * has length under 0.01.
         */
        private void swoosh(Draw d, Vec3 c, Vec3 right, Vec3 up, int bow, float time, float t0, float a0, float a1) {
            float s = Draw.easeOut(Draw.ramp(time, t0, t0 + SWING));
            float fade = 1.0f - Draw.ramp(time, t0 + SWING, t0 + SWING + 4.0f);
            if (s <= 0.01f || fade <= 0.0f) {
                return;
            }
            Vec3 toCam = toCam(d, c);
            Vec3 line = up.subtract(toCam.scale(up.dot(toCam)));
            if (line.lengthSqr() < 1.0e-4) {
                return;
            }
            line = line.normalize();
            Vec3 across = line.cross(toCam).normalize();
            // across is flipped so that its dot product with right has the sign of bow. This keeps
            // each swing on its own side of the target from any viewing angle.
            if (across.dot(right) * bow < 0) {
                across = across.reverse();
            }
            // The degree angles are turned into radians with the factor pi/180.
            float from = a0 * 0.017453292f;
            float to = Mth.lerp(s, a0, a1) * 0.017453292f;
            float r1 = 2.3f;
            // The inner radius moves from 1.9 to 1.3 as fade goes from 0 to 1. The band is
            // therefore 1.0 thick at full strength and thins to 0.4 as it fades.
            float r0 = Mth.lerp(fade, 1.9f, 1.3f);
            int body = Draw.argb(0.80f * fade, SWOOSH_BODY);
            int light = Draw.argb(fade, 0xFFE870);
            d.alpha(Tex.BLADE_ARC).arc(c, across, line, r0, r1, 0.0f, from, to, 24, 0.0f, 1.0f, body, body);
            d.add(Tex.BLADE_ARC).arc(c, across, line, r0, r1, 0.0f, from, to, 24, 0.0f, 1.0f, light, light);
        }

        /**
         * Ground cracks, rocks and streaks from the first swing last 10 time units. The crack
         * alpha uses 1 - k squared, so it holds longer at first than the linearly fading glow.
         */
        private void earth(Draw d, Vec3 g, Vec3 up, float time) {
            float k = Draw.ramp(time, 0.0f, 10.0f);
            if (k >= 1.0f) {
                return;
            }
            float spin = rand(0, 3) * 6.0f;
            d.alpha(Tex.CRACK).ground(g.add(0, 0.04, 0), 1.3f, spin, Draw.argb(0.70f * (1.0f - k * k), 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.05, 0), 1.3f, spin, Draw.argb(0.80f * (1.0f - k), 0xFFE870));
            Paint.burst(time - 0.0f, 10, 12.0f, 0.8f, seed + 3, (i, f, age) -> {
                Vec3 v = new Vec3(signed(i, 30) * 0.12, 0.3 + 0.2 * rand(i, 31), signed(i, 32) * 0.12);
                // Rocks follow a ballistic path with gravity 0.035 per time squared and are
                // skipped once below ground. For example, an upward speed of 0.3 solves 0.035a² -
                // 0.3a - 0.1 = 0 at about age 8.9.
                Vec3 p = g.add(v.scale(age)).add(0.0, 0.1 - 0.035 * age * age, 0.0);
                if (p.y < g.y) {
                    return;
                }
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12f + 0.08f * rand(i, 33), age * 0.3f + i, BARE_ROCK[i % BARE_ROCK.length], 0xFFFFFF, 1.0f - f);
            });
            // These streaks fly along the tilted swing axis, with small horizontal jitter. i % 2
            // alternates between the two colours.
            Paint.burst(time - 0.0f, 8, 7.0f, 0.5f, seed + 4, (i, f, age) -> {
                Vec3 v = up.scale(0.5 + 0.3 * rand(i, 34)).add(signed(i, 35) * 0.15, 0.0, signed(i, 36) * 0.15);
                Paint.along(d, Tex.STREAK, true, g.add(v.scale(age)), v, 0.30f, 0.05f,
                        (i % 2 == 0 ? 0xFFE870 : 0xFFFBE0), 1.0f - f);
            });
        }

        /**
         * A beam from 14 blocks above the target's middle down to it, transparent at the top end.
         * It shows only while k lies strictly between 0 and 1, over time 3 to 4.8, peaking midway
         * through the hump.
         */
        private void heavenLine(Draw d, Vec3 m, float time) {
            float k = Draw.ramp(time, FALL - 1.0f, FALL + 0.8f);
            if (k <= 0.0f || k >= 1.0f) {
                return;
            }
            float al = Draw.hump(k);
            Vec3 sky = m.add(0.0, 14.0, 0.0);
            d.add(Tex.BEAM).line(sky, m, 0.06f, Tex.FULL, false, Draw.argb(0, 0xFFE870), Draw.argb(0.95f * al, 0xFFE870));
            d.add(Tex.BEAM).line(sky, m, 0.25f, Tex.FULL, false, Draw.argb(0, 0xFFE870), Draw.argb(0.25f * al, 0xFFE870));
        }

        /**
         * The cloud over the target comes in over time 1 to 3 and goes out over 7 to 13. The bolt
         * window rises over 3.4 to 3.8 and falls over 4.6 to 5.6. The integer argument passed to
         * branchBolt steps once per 0.5 time units.
         */
        private void skyCell(Draw d, Vec3 m, float time) {
            float cell = Draw.window(time, FALL - 3.0f, FALL - 1.0f, FALL + 3.0f, FALL + 9.0f);
            if (cell <= 0.0f) {
                return;
            }
            Vec3 sky = m.add(0.0, 14.0, 0.0);
            d.alpha(Tex.VOID_SWIRL).ground(sky, 3.0f, time * 0.05f, Draw.argb(0.80f * cell, 0x101018));
            d.alpha(Tex.SMOKE_PLUME).upright(sky.x, sky.y - 1.6, sky.z, 2.2f, 2.4f, Tex.SMOKE_PLUME.frame(Paint.frame(Tex.SMOKE_PLUME, time, 10.0f, true)), Draw.argb(0.55f * cell, 0x18181E));
            float bolt = Draw.window(time, FALL - 0.6f, FALL - 0.2f, FALL + 0.6f, FALL + 1.6f);
            if (bolt > 0.0f) {
                EpicB.branchBolt(d, seed + 9, (int) (time * 2.0f), sky, m, 0.09f, 0xFFE870, bolt, false, 2, 0.16f);
                d.add(Tex.GLOW).sprite(sky, 3.0f, 0.0f, Draw.argb(0.4f * bolt, 0xFFE870));
            }
        }

        /**
         * Two scars cross at the ground point. Their directions are right * cos(TILT) plus or
         * minus fwd * sin(TILT), and each runs 1.3 either side of centre. The dark scar lasts
         * until life + 22, while its hot overlay cools between SLAM + 2 and 21.5.
         */
        private void slam(Draw d, Vec3 g, Vec3 fwd, Vec3 right, float time) {
            float scar = Draw.window(time, SLAM, SLAM + 1.0f, life + 12.0f, life + 22.0f);
            if (scar > 0.0f) {
                float hot = 1.0f - Draw.ramp(time, SLAM + 2.0f, 21.5f);
                for (int k = -1; k <= 1; k += 2) {
                    Vec3 along = right.scale(Mth.cos(TILT)).add(fwd.scale(k * Mth.sin(TILT)));
                    Vec3 a0 = g.add(along.scale(-1.3)).add(0, 0.04, 0);
                    Vec3 a1 = g.add(along.scale(1.3)).add(0, 0.04, 0);
                    EpicB.flatStreak(d.alpha(Tex.BEAM), a0, a1, Draw.UP, 0.20f, Draw.argb(0.70f * scar, 0x2A2010), Draw.argb(0.70f * scar, 0x2A2010));
                    if (hot > 0.0f) {
                        EpicB.flatStreak(d.add(Tex.BEAM), a0, a1, Draw.UP, 0.14f, Draw.argb(0.80f * hot, 0xFFE870), Draw.argb(0.80f * hot, 0xFFE870));
                    }
                }
            }
            // Debris is created once, on the first frame after the slam time, and is drawn with
            // time measured from SLAM so its motion starts at the slam.
            if (chips == null && time >= SLAM && level != null) {
                chips = new Debris(level, g, seed + 12, 16, 0.20f, 0.45f, 0.16f);
            }
            if (chips != null) {
                chips.draw(d, time - SLAM, 1.0f);
            }
            // Flash, shockwave, crack and radial streaks play for 12 time units after the slam.
            // The flash itself fades in the first 4. The shockwave grows to size * 1.8.
            float k = Draw.ramp(time, SLAM, SLAM + 12.0f);
            if (k <= 0.0f || k >= 1.0f) {
                return;
            }
            float spin = rand(0, 4) * 6.0f;
            Paint.flash(d, g.add(0, 0.4, 0), 1.6f, 0xFFFBE0, 1.0f - Draw.ramp(time, SLAM, SLAM + 4.0f));
            Paint.shockwave(d, g, size * 1.8f * Draw.easeOut(k), 0.0f, 0xFFE870, 0.9f * (1.0f - k));
            d.alpha(Tex.CRACK).ground(g.add(0, 0.04, 0), size, spin, Draw.argb(0.75f * (1.0f - k * k), 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.05, 0), size, spin, Draw.argb(0.80f * (1.0f - k), 0xFFE870));
            Paint.burst(time - SLAM, 12, 9.0f, 0.6f, seed + 5, (i, f, age) -> {
                float ang = rand(i, 37) * 6.2831854f;
                Vec3 v = new Vec3(Mth.cos(ang) * 0.4, 0.08 + 0.10 * rand(i, 38), Mth.sin(ang) * 0.4);
                Paint.along(d, Tex.STREAK, true, g.add(0, 0.2, 0).add(v.scale(age)), v, 0.30f, 0.05f,
                        (i % 2 == 0 ? 0xFFE870 : 0xFFFBE0), 1.0f - f);
            });
        }

        /**
         * Each seam opens to a half length of 1.2 over 0.8 time units. It narrows from 0.45 to
         * 0.09 wide between ages 12 and 16, then fades between 15 and 20. A brighter sliver at 95%
         * length and 40% width is drawn on top.
         */
        private void seam(Draw d, Vec3 m, Vec3 along, float time, float t0) {
            float age = time - t0;
            if (age <= 0.0f) {
                return;
            }
            float open = Draw.easeOut(Draw.ramp(age, 0.0f, 0.8f));
            float close = Draw.ramp(age, 12.0f, 16.0f);
            float fade = 1.0f - Draw.ramp(age, 15.0f, 20.0f);
            float halfLen = 1.2f * open;
            float w = 0.45f * (1.0f - 0.8f * close);
            sliver(d.alpha(Tex.BEAM), m, along, halfLen, w, 0x8A6A10, 0.6f * fade);
            sliver(d.add(Tex.BEAM), m, along, halfLen * 0.95f, w * 0.4f, 0xFFFBE0, 0.9f * fade);
        }
    }

    /**
     * path holds recent disc positions, newest first, capped at TRAIL. TILT tips the disc normal
     * upward.
     */
    static final class Chakram extends Effect {
        private static final int TRAIL = 14;
        private static final float TILT = 0.43633232f;

        private final List<Vec3> path = new ArrayList<>();
        /**
         * Field initializers run after super(c) returns, so param is already set here. A positive
         * param spins one way, and anything else spins the other way.
         */
        private final int spin = param > 0.0f ? 1 : -1;

        Chakram(Vfx.CueS2C c) {
            super(c);
            Screen.fov(3).at(pos, 12).time(1, 1, 4).play();
        }

        /**
         * Progress time / life is clamped to the range 0 to 1 before calling Vfx.chakramAt. The
         * return point follows the owner's eye, 0.4 lower, so the path bends back to a moving
         * owner. Without an owner, pos is used.
         */
        private Vec3 at(float time, float partial) {
            Entity owner = entity();
            Vec3 home = owner == null ? pos : owner.getEyePosition(partial).subtract(0.0, 0.4, 0.0);
            return Vfx.chakramAt(pos, home, dir, spin, Draw.clamp01(time / life), size);
        }

        @Override
        protected int tail() {
            return 5;
        }

        /**
         * While flying, each tick adds the position at partial 1 to the front and trims the oldest
         * entries beyond 14. After life, nothing is added and one entry is removed per tick, so
         * the trail retracts.
         */
        @Override
        protected void update() {
            if (age > life) {
                if (!path.isEmpty()) {
                    path.remove(path.size() - 1);
                }
                return;
            }
            path.add(0, at(age, 1));
            while (path.size() > TRAIL) {
                path.remove(path.size() - 1);
            }
        }

        /**
         * flight is capped at life, so at() never reads beyond the end of the path. The disc is
         * drawn only up to life, while the trail and leaves keep fading after it. The launch glyph
         * fades over 4 time units, and a catch flash at the hand runs from life to life + 4.
         */
        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity owner = entity();
            float flight = Math.min(time, life);
            Vec3 c = at(flight, d.partialTick);

            if (time <= life) {
                disc(d, c, time, flight);
            }
            trail(d, c, time);
            leaves(d, time);

            float glyph = 1.0f - Draw.ramp(time, 0.0f, 4.0f);
            if (glyph > 0.0f && dir.lengthSqr() > 1.0e-6) {
                EpicB.glyphRing(d, pos, dir.normalize(), 0.5f + 0.5f * (1.0f - glyph), 0.06f,
                        time * 0.2f * spin, CHAKRAM_BACK, CHAKRAM_WIND, 0.8f * glyph * nearFade(d, pos, 0.8f, 2.0f));
            }

            float caught = Draw.ramp(time, life, life + 4.0f);
            if (caught > 0.0f && caught < 1.0f && owner != null) {
                boolean inside = viewedFromInside(d, owner);
                Vec3 hand = owner.getEyePosition(d.partialTick).subtract(0.0, 0.4, 0.0);
                // When viewed from inside, the catch point is moved 0.7 forward along the look
                // vector and the flash is halved, so it stays in view without filling it.
                if (inside) {
                    hand = hand.add(owner.getViewVector(d.partialTick).scale(0.7));
                }
                Paint.flash(d, hand, inside ? 0.3f : 0.6f, CHAKRAM_BLADE, 1.0f - caught);
            }
        }

        /**
         * Direction of travel is a central difference over plus or minus 0.5 time units. It falls
         * back to dir, then to +Z, when that is too short.
         */
        private void disc(Draw d, Vec3 c, float time, float flight) {
            float a = Draw.window(time, 0.0f, 1.5f, life - 1.0f, life) * nearFade(d, c, 0.7f, 2.2f);
            if (a <= 0.004f) {
                return;
            }
            Vec3 f = at(flight + 0.5f, d.partialTick).subtract(at(flight - 0.5f, d.partialTick));
            f = f.lengthSqr() > 1.0e-6 ? f.normalize() : dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1);
            Vec3 toCam = toCam(d, c);
            // The normal starts as the part of toCam perpendicular to travel, then tips upward by
            // TILT. It bends back towards the camera as |f·toCam| rises over 0.55 to 0.8, so a
            // disc flying at or away from the viewer does not go edge-on.
            Vec3 side = toCam.subtract(f.scale(f.dot(toCam)));
            Vec3 n = side.lengthSqr() < 1.0e-6 ? Draw.UP : side.normalize();
            n = n.scale(Mth.cos(TILT)).add(0, Mth.sin(TILT), 0).normalize();
            n = n.lerp(toCam, Draw.ramp((float) Math.abs(f.dot(toCam)), 0.55f, 0.8f));
            n = n.lengthSqr() < 1.0e-6 ? toCam : n.normalize();
            // The radius grows from 0.44 (0.4 of 1.1) to 1.1 over the first 2 time units. The gust
            // layer turns at 0.65 of the blade's rate.
            float rad = 1.1f * (0.4f + 0.6f * Draw.easeOut(Draw.ramp(time, 0.0f, 2.0f)));
            float turn = -time * 0.9f * spin;
            d.alpha(Tex.GLOW).disc(c, n, rad * 0.91f, 0.0f, Tex.FULL, Draw.argb(0.35f * a, CHAKRAM_BACK));
            d.add(Tex.CHAKRAM).disc(c, n, rad, turn, Tex.FULL, Draw.argb(0.95f * a, CHAKRAM_BLADE));
            d.add(Tex.GUST).disc(c, n, rad * 1.2f, turn * 0.65f, Tex.FULL, Draw.argb(0.35f * a, 0xE8FFF4));
        }

        /**
         * The live head is put in front of the stored path, so the ribbon has n + 1 points. k = i
         * / n then runs from 0 at the head to 1 at the tail. Width goes from 0.70 at the head to
         * 0.175 at the tail. After life, the whole trail fades over 4 time units.
         */
        private void trail(Draw d, Vec3 head, float time) {
            int n = path.size();
            if (n < 1) {
                return;
            }
            float end = time > life ? 1.0f - Draw.ramp(time, life, life + 4.0f) : 1.0f;
            Vec3[] pts = new Vec3[n + 1];
            pts[0] = head;
            for (int i = 0; i < n; i++) {
                pts[i + 1] = path.get(i);
            }
            float[] w = new float[n + 1];
            float[] along = new float[n + 1];
            int[] light = new int[n + 1];
            int[] shade = new int[n + 1];
            float dist = 0.0f;
            for (int i = 0; i <= n; i++) {
                if (i > 0) {
                    dist += (float) pts[i].distanceTo(pts[i - 1]);
                }
                float k = (float) i / n;
                float fade = (1.0f - k) * end * nearFade(d, pts[i], 0.8f, 2.5f);
                w[i] = 0.70f * (1.0f - 0.75f * k);
                along[i] = dist * 0.30f - time * 0.15f;
                light[i] = Draw.argb(0.70f * fade, CHAKRAM_WIND);
                shade[i] = Draw.argb(0.30f * fade, CHAKRAM_SHADE);
            }
            d.alpha(Tex.WIND).ribbon(pts, n + 1, w, shade, along, true);
            d.add(Tex.WIND).ribbon(pts, n + 1, w, light, along, true);
        }

        private void leaves(Draw d, float time) {
            // Leaf i starts where the disc was at flight time 2i. It drifts down 0.7 over its life
            // while swaying on sine and cosine offsets. Odd and even leaves spin in opposite
            // directions.
            Paint.stream(time, 2.0f, 16.0f, life - 2.0f, (i, f, age) -> {
                Vec3 from = at(i * 2.0f, 1.0f);
                Vec3 p = from.add(signed(i, 1) * 0.35 + Mth.sin(age * 0.35f + i) * 0.30 * f,
                        -0.7 * f,
                        signed(i, 2) * 0.35 + Mth.cos(age * 0.30f + i) * 0.30 * f);
                float al = 0.9f * (1.0f - f) * nearFade(d, p, 0.5f, 1.5f);
                d.alpha(Tex.LEAF).sprite(p, 0.18f, age * 0.25f * ((i & 1) == 0 ? 1 : -1) + i, Draw.argb(al, 0xFFFFFF));
            });
        }
    }

    /**
     * Builds on Flyer's path, velocity v, head position and landed state.
     */
    static final class LionPunch extends Flyer {
        LionPunch(Vfx.CueS2C c) {
            super(c, 9);
            Screen.fov(6).at(pos, 16).time(1, 1, 5).play();
        }

        /**
         * The direction comes from velocity, then dir, then +Z. Three flame ribbons share one
         * trail: a body, a glow with its scroll offset by 0.37, and a narrow core on the first 7
         * points only. Soft rings sit on every third path point from index 2. They grow from 0.6
         * towards 1.6 along the path and fade out towards its end.
         */
        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            Vec3 h = head(d);
            Vec3 n = v.lengthSqr() > 1.0e-8 ? v.normalize() : dir.lengthSqr() > 1.0e-8 ? dir.normalize() : new Vec3(0, 0, 1);
            Entity caster = entity();

            Vec3[] pts = trail(d, 9);
            flameTrail(d, d.alpha(Tex.FLAME_STREAK), pts, 0.55f, LION_FLAME, 0.7f * a, -time * 0.35f);
            flameTrail(d, d.add(Tex.FLAME_STREAK), pts, 0.40f, 0xFFC040, 0.5f * a, -time * 0.5f + 0.37f);
            flameTrail(d, d.add(Tex.STREAM), Arrays.copyOf(pts, Math.min(pts.length, 7)), 0.22f, 0xFFF0B0, 0.4f * a, -time * 0.3f);
            for (int i = 2; i < path.size(); i += 3) {
                float k = (float) i / path.size();
                Vec3 p = path.get(i);
                Vec3 rn = n.scale(0.8).add(toCam(d, p).scale(0.2)).normalize();
                d.add(Tex.RING_SOFT).disc(p, rn, 0.6f + 1.0f * k, 0.0f, Tex.FULL,
                        Draw.argb(0.30f * a * (1.0f - k) * nearFade(d, p, 1.0f, 3.0f), 0xFFC040));
            }

            // Head size is 1.5 times a ±8% roar pulse times a growth term from 0.45 to 1, with
            // overshoot. After landing, it swells by up to 35% as a falls. For example, with a =
            // 0.5 and grow at 1, s = 1.5 * roar * 1.175. flare is then 1 - a.
            float grow = Draw.easeOutBack(Draw.ramp(time, 0.0f, 2.5f));
            float roar = 1.0f + 0.08f * Mth.sin(time * 1.3f);
            float s = 1.5f * roar * (0.45f + 0.55f * grow) * (landed ? 1.0f + 0.35f * (1.0f - a) : 1.0f);
            lionHead(d, h, n, s, a * nearFade(d, h, 1.3f, 3.2f), landed ? 1.0f - a : 0.0f);

            if (caster != null && time < 7.0f) {
                fist(d, caster, n, time);
            }
        }

        /**
         * The hand head shows over time 0 to 0.8 and fades between 3.5 and 7. It is smaller when
         * viewed from inside (0.26 against 0.45) and pulses between 0.8 and 1.0 of that size. Five
         * flame wisps circle below it.
         */
        private void fist(Draw d, Entity caster, Vec3 n, float time) {
            float w = Draw.window(time, 0.0f, 0.8f, 3.5f, 7.0f);
            if (w <= 0.004f) {
                return;
            }
            boolean inside = viewedFromInside(d, caster);
            Vec3 at = fistAt(caster, d.partialTick, inside);
            float s = inside ? 0.26f : 0.45f;
            lionHead(d, at, n, s * (0.9f + 0.1f * Mth.sin(time * 2.2f)), w * (inside ? 0.7f : 1.0f), 0.4f);
            for (int k = 0; k < 5; k++) {
                float ang = k * 6.2831854f / 5 + time * 0.5f;
                Vec3 base = at.add(Mth.cos(ang) * s * 0.5, -s * 0.4, Mth.sin(ang) * s * 0.5);
                Paint.flame(d, Tex.WISP, true, base, s * 0.3f, s * 1.1f, Paint.frame(Tex.WISP, time + k * 3.1f, 24.0f, true),
                        0xFFC040, 0.65f * w);
            }
        }
    }

    /**
     * The constructor fires a three-tick freeze, a flash, haze and shake. It adds a directional
     * kick only when dir is non-zero.
     */
    static final class LionHit extends Effect {
        private @Nullable Debris chips;

        LionHit(Vfx.CueS2C c) {
            super(c);
            HitStop.freeze(entityId, 3);
            Screen.flash(0xFFE0A0).at(pos, 24).strength(0.3f).time(0, 1, 4).play();
            Screen.haze(0.25f).at(pos, 12).time(0, 3, 5).play();
            Shake.add(pos, 0.5f, 6);
            if (dir.lengthSqr() > 1.0e-6) {
                Shake.kick(pos, dir.normalize(), 1.5f, 6);
            }
        }

        /**
         * The trench scar keeps fading until time 36, so this tail value does not end it early.
         */
        @Override
        protected int tail() {
            return 24;
        }

        /**
         * Impact direction is dir, or away from the camera when dir is zero. The head grows from
         * 1.5 to 2.6 with flare while fading over time 3 to 6. The ring plane rn is tilted 25%
         * towards the camera, and the closing streak burst reuses it even when the rings have
         * finished.
         */
        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 c = middle(e, d, pos);
            Vec3 n = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : toCam(d, c).reverse();

            float flare = Draw.ramp(time, 0.0f, 4.0f);
            lionHead(d, c.subtract(n.scale(0.3)), n,
                    Mth.lerp(Draw.easeOut(flare), 1.5f, 2.6f), 1.0f - Draw.ramp(time, 3.0f, 6.0f), flare);

            float b = Draw.ramp(time, 3.0f, 13.0f);
            Vec3 rn = n.scale(0.75).add(toCam(d, c).scale(0.25)).normalize();
            if (b > 0.0f && b < 1.0f) {
                float r = 0.5f + 1.1f * Draw.easeOut(b);
                d.alpha(Tex.RING_SOFT).disc(c, rn, r, 0.0f, Tex.FULL, Draw.argb(0.30f * (1.0f - b), LION_BODY));
                d.add(Tex.RING_SOFT).disc(c, rn, r, 0.0f, Tex.FULL, Draw.argb(0.35f * (1.0f - b), 0xFFC040));
                d.add(Tex.SHOCKWAVE).disc(c, rn, 0.6f + 1.2f * Draw.easeOut(b), time * 0.05f, Tex.FULL,
                        Draw.argb(0.30f * (1.0f - b), 0xFFC040));
            }

            Paint.flare(d, c, 1.2f * (1.0f - 0.4f * Draw.ramp(time, 3.0f, 8.0f)), time * 0.05f, 0xFFF0B0,
                    0.9f * Draw.window(time, 2.0f, 3.0f, 5.0f, 8.0f));

            trench(d, e, n, time);

            // Debris is created once, one block ahead of the entity along the horizontal impact
            // direction, and only when both the entity and the level are present.
            if (chips == null && e != null && level != null) {
                chips = new Debris(level, e.position().add(flat(n).scale(1.0)), seed + 3, 12, 0.18f, 0.40f, 0.15f);
            }
            if (chips != null) {
                chips.draw(d, time, 1.0f);
            }

            Vec3[] pl = plane(rn);
            // Twelve streaks start at time 3, spaced evenly round the ring plane with small
            // jitter. Each is pushed 0.25 along n and flies outward to 2.6 from the centre.
            Paint.burst(time - 3.0f, 12, 9.0f, 0.5f, seed, (i, f, age) -> {
                float ang = i * 6.2831854f / 12 + signed(i, 1) * 0.15f;
                Vec3 out = pl[0].scale(Mth.cos(ang)).add(pl[1].scale(Mth.sin(ang))).add(n.scale(0.25)).normalize();
                Vec3 p = c.add(out.scale(0.4 + 2.2 * Draw.easeOut(f)));
                Paint.along(d, Tex.STREAK, true, p, out, 0.35f * (1.0f - 0.5f * f), 0.07f,
                        (i % 2 == 0 ? 0xFFC040 : 0xFFF0B0), 1.0f - f);
            });
        }
    }

    /**
     * Draws a ground scar from 1 block behind to 3 ahead of the entity along the horizontal impact
     * direction. It comes in over time 0 to 2 and fades between 26 and 36. The colour goes from
     * 0.7 alpha at the start point to 0.3 at the end. A hot overlay cools between time 2 and 14.
     */
    private static void trench(Draw d, @Nullable Entity e, Vec3 n, float time) {
        if (e == null) {
            return;
        }
        float a = Draw.window(time, 0.0f, 2.0f, 26.0f, 36.0f);
        if (a <= 0.0f) {
            return;
        }
        Vec3 g = e.getPosition(d.partialTick).add(0, 0.04, 0);
        Vec3 along = flat(n);
        Vec3 a0 = g.subtract(along.scale(1.0));
        Vec3 a1 = g.add(along.scale(3.0));
        EpicB.flatStreak(d.alpha(Tex.BEAM), a0, a1, Draw.UP, 0.55f, Draw.argb(0.7f * a, 0x2A1A0A), Draw.argb(0.3f * a, 0x2A1A0A));
        float hot = 1.0f - Draw.ramp(time, 2.0f, 14.0f);
        if (hot > 0.0f) {
            EpicB.flatStreak(d.add(Tex.BEAM), a0, a1, Draw.UP, 0.35f, Draw.argb(0.6f * hot, 0xFFC040), Draw.argb(0.2f * hot, 0xFFC040));
        }
    }

    /**
     * In rake mode (param above 0.5) it only plays the claw marks and the hit frame, at
     * construction and again at age 3. Otherwise it draws the dive: afterimages, wing streaks
     * along the Follow trail, shed feathers, wings, and a rush effect when viewed from inside.
     */
    static final class GarudaDive extends Follow {
        private static final int TRAIL = 12;
        private static final float WING_HALF_W = 2.0f;
        private static final float WING_HALF_H = 1.0f;
        /**
         * Texture coordinates passed to the second claw in place of Tex.FULL.
         */
        private static final float[] MIRROR = { 1.0f, 0.0f, 0.0f, 1.0f };
        private static final float[] TIPS = {
                0.018f, 0.178f, 0.064f, 0.395f, 0.096f, 0.445f, 0.127f, 0.496f,
                0.156f, 0.527f, 0.189f, 0.566f, 0.238f, 0.625f,
        };

        private final boolean rake;
        /**
         * shed and shedAt are parallel lists, newest first. Every add and remove touches both, so
         * index i in one always matches index i in the other.
         */
        private final List<Vec3> shed = new ArrayList<>();
        private final List<Integer> shedAt = new ArrayList<>();
        private final Afterimages after = new Afterimages(8);

        GarudaDive(Vfx.CueS2C c) {
            super(c, TRAIL);
            rake = param > 0.5f;
            if (rake) {
                rakeFrame();
            } else {
                Screen.radial(0.25f).at(pos, 6).time(0, 4, 4).play();
            }
        }

        private void rakeFrame() {
            HitStop.freeze(entityId, 2);
            Screen.flash(0xFFF4E0).at(pos, 16).strength(0.3f).time(0, 0, 3).play();
        }

        @Override
        protected void update() {
            // The rake mode skips super.update(), so the Follow trail is never fed in that mode.
            if (rake) {
                if (age == 3) {
                    rakeFrame();
                }
                return;
            }
            super.update();
            Entity e = entity();
            if (e != null) {
                after.record(e);
            }
            // A feather point is only added while the dive has not ended. The trim loop below
            // still runs, so old points keep expiring after the end.
            if (!ended && e != null) {
                shed.add(0, e.position().add(0, e.getBbHeight() * 0.5, 0));
                shedAt.add(0, age);
            }
            // Drops entries from the old end once they are TRAIL ticks old. For example, at age 20
            // an entry born at 8 is 12 ticks old and is removed.
            while (!shedAt.isEmpty() && age - shedAt.get(shedAt.size() - 1) >= TRAIL) {
                shed.remove(shed.size() - 1);
                shedAt.remove(shedAt.size() - 1);
            }
        }

        @Override
        protected void render(Draw d) {
            if (rake) {
                rake(d);
            } else {
                dive(d);
            }
        }

        /**
         * Forward is taken from the next-older point to the next-newer one, clamped at the list
         * ends. Crossing it with UP gives a horizontal side vector. A near-vertical forward uses
         * the supplied fallback instead.
         */
        private Vec3 rightAt(List<Vec3> pts, int i, Vec3 fallback) {
            Vec3 fwd = pts.get(Math.max(0, i - 1)).subtract(pts.get(Math.min(pts.size() - 1, i + 1)));
            Vec3 r = fwd.cross(Draw.UP);
            return r.lengthSqr() < 1.0e-6 ? fallback : r.normalize();
        }

        private void dive(Draw d) {
            Entity e = entity();
            float a = alive(d);
            float time = time(d);
            boolean inside = viewedFromInside(d, e);

            if (e != null && !inside) {
                after.draw(d, e, 3, 2, 0xFFE4EC, 0.35f * a);
            }

            Vec3 fallback = rightOf(flat(e == null ? dir : e.getViewVector(d.partialTick)));
            Vec3[] all = trail(d, 0.0f);
            // When viewed from inside, the two newest trail points are skipped so the wing streaks
            // do not start at the camera.
            List<Vec3> pts = Arrays.asList(all).subList(inside ? Math.min(2, all.length) : 0, all.length);
            int n = pts.size();
            if (n >= 2) {
                Vec3[] right = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    // Each point falls back to the side vector of the previous point, so a
                    // vertical stretch of trail keeps the last good orientation.
                    right[i] = rightAt(pts, i, i > 0 ? right[i - 1] : fallback);
                }
                for (int s = -1; s <= 1; s += 2) {
                    wingStreak(d, pts, right, s, a, time);
                }
            }

            feathers(d, time, fallback);

            if (!inside && e != null) {
                wings(d, e, all, time, a);
            }

            if (inside) {
                rush(d, time, a);
            }
        }

        /**
         * Twelve speed lines sit on a ring of radius 1.2 to 1.6 round the view axis. Their front
         * distance cycles from 5 down to just over 1, because the modulo keeps the phase within 0
         * to 4. Each line runs 2.5 back towards the camera.
         */
        private void rush(Draw d, float time, float a) {
            float w = Draw.window(time, 0.0f, 1.0f, 8.0f, 11.0f) * a;
            if (w <= 0.004f) {
                return;
            }
            Vec3 look = new Vec3(d.look.x, d.look.y, d.look.z);
            Vec3 right = new Vec3(d.right.x, d.right.y, d.right.z);
            Vec3 up = new Vec3(d.up.x, d.up.y, d.up.z);
            for (int k = 0; k < 12; k++) {
                float ang = k * 6.2831854f / 12 + signed(k, 70) * 0.2f;
                float r = 1.2f + 0.4f * rand(k, 71);
                Vec3 off = right.scale(Mth.cos(ang) * r).add(up.scale(Mth.sin(ang) * r));
                float front = 5.0f - (time * 1.6f + rand(k, 72) * 4.0f) % 4.0f;
                Vec3 a0 = d.cam.add(off).add(look.scale(front));
                Vec3 a1 = a0.subtract(look.scale(2.5));
                d.alpha(Tex.WIND).line(a0, a1, 0.09f, Tex.FULL, true, Draw.argb(0, GARUDA_DARK), Draw.argb(0.40f * w, GARUDA_DARK));
                d.add(Tex.WIND).line(a0, a1, 0.07f, Tex.FULL, true, Draw.argb(0, GARUDA_LIGHT), Draw.argb(0.80f * w, GARUDA_LIGHT));
            }
            // Feathers appear from either side of the view, at angle 0 or pi, give or take 0.7.
            // They start 2.2 ahead and move 0.35 closer per time unit, while their radius widens
            // by 0.1.
            Paint.stream(time, 1.0f / 3.0f, 6.0f, 9.0f, (i, f, age) -> {
                float ang = (rand(i, 73) < 0.5f ? 0.0f : 3.1415927f) + signed(i, 74) * 0.7f;
                float r = 0.9f + 0.3f * rand(i, 75) + 0.1f * age;
                Vec3 p = d.cam.add(look.scale(2.2 - 0.35 * age))
                        .add(right.scale(Mth.cos(ang) * r)).add(up.scale(Mth.sin(ang) * r));
                float al = 0.9f * w * (1.0f - f) * nearFade(d, p, 0.6f, 1.2f);
                d.alpha(Tex.FEATHER).sprite(p, 0.12f, age * 0.5f + i, Draw.argb(al, (i & 1) == 0 ? FEATHER_PALE : FEATHER_DARK));
            });
        }

        /**
         * Each trail point is offset sideways by 1.1 (0.55 of WING_HALF_W) to place a wing tip.
         * The ribbon narrows from 0.35 to 0.14 and fades to zero towards the old end. n is at
         * least 2 here, so (n - 1) is never zero.
         */
        private void wingStreak(Draw d, List<Vec3> pts, Vec3[] right, int side, float a, float time) {
            int n = pts.size();
            Vec3[] tip = new Vec3[n];
            float[] w = new float[n];
            float[] wl = new float[n];
            float[] along = new float[n];
            int[] body = new int[n];
            int[] light = new int[n];
            float dist = 0.0f;
            for (int i = 0; i < n; i++) {
                tip[i] = pts.get(i).add(right[i].scale(WING_HALF_W * 0.55 * side));
                if (i > 0) {
                    dist += (float) tip[i].distanceTo(tip[i - 1]);
                }
                float k = (float) i / (n - 1);
                float fade = a * (1.0f - k) * nearFade(d, tip[i], 0.8f, 2.2f);
                w[i] = 0.35f * (1.0f - 0.6f * k);
                wl[i] = w[i] * 0.8f;
                along[i] = dist * 0.35f - time * 0.1f;
                body[i] = Draw.argb(0.55f * fade, GARUDA_DARK);
                light[i] = Draw.argb(0.50f * fade, GARUDA_LIGHT);
            }
            d.alpha(Tex.BEAM).ribbon(tip, n, w, body, along, false);
            d.add(Tex.WIND).ribbon(tip, n, wl, light, along, true);
        }

        /**
         * Each shed point gives three feathers: one on each side and a third on a random side. The
         * id born * 3 + j keeps each feather's random values stable from frame to frame. Feathers
         * are skipped before their birth tick or once TRAIL time units old.
         */
        private void feathers(Draw d, float time, Vec3 fallback) {
            for (int i = 0; i < shed.size(); i++) {
                int born = shedAt.get(i);
                float since = time - born;
                float k = since / TRAIL;
                if (since < 0.0f || k >= 1.0f) {
                    continue;
                }
                Vec3 r = rightAt(shed, i, fallback);
                for (int j = 0; j < 3; j++) {
                    int id = born * 3 + j;
                    float side = j == 0 ? 1.0f : j == 1 ? -1.0f : signed(id, 40);
                    // The fall uses -0.05 t - 0.006 t², so after 10 time units a feather has
                    // dropped 1.1. Sine and cosine terms sway it by up to 0.2.
                    Vec3 p = shed.get(i).add(r.scale(side * (0.5 + 0.6 * rand(id, 41))))
                            .add(Mth.sin(since * 0.45f + id) * 0.2, -0.05 * since - 0.006 * since * since,
                                    Mth.cos(since * 0.4f + id) * 0.2);
                    float al = 0.95f * (1.0f - k) * nearFade(d, p, 0.6f, 1.6f);
                    d.alpha(Tex.FEATHER).sprite(p, 0.35f, since * 0.25f + id,
                            Draw.argb(al, (id & 1) == 0 ? FEATHER_PALE : FEATHER_DARK));
                }
            }
        }

        /**
         * The wings sit behind and above the body's middle and are pushed 0.4 away from the
         * camera. They come in over time 0 to 1.5 and go out over 4 to 7.5. open goes from 0.5 to
         * 1 with overshoot and scales the sprite and the feather ellipse.
         */
        private void wings(Draw d, Entity e, Vec3[] all, float time, float a) {
            float wa = Draw.window(time, 0.0f, 1.5f, 4.0f, 7.5f) * a;
            if (wa <= 0.004f) {
                return;
            }
            Vec3 mid = middle(e, d, pos);
            Vec3 fwd = all.length >= 2 ? all[0].subtract(all[1]) : e.getViewVector(d.partialTick);
            fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
            Vec3 back = mid.subtract(fwd.scale(0.45)).add(0, 0.3, 0).subtract(toCam(d, mid).scale(0.4));
            float open = 0.5f + 0.5f * Draw.easeOutBack(Draw.ramp(time, 0.0f, 2.5f));
            float hw = WING_HALF_W * open;
            float hh = WING_HALF_H * open;

            for (int k = 0; k < 12; k++) {
                float ang = k * 6.2831854f / 12 + time * 0.05f;
                double x = Mth.cos(ang) * hw * 0.75 * open;
                double y = Mth.sin(ang) * hh * 1.3 * open;
                // Offsets are built from the camera's right and up axes, so the feather ring and
                // the wing sprite stay in the screen plane.
                Vec3 p = back.add(d.right.x * x + d.up.x * y, d.right.y * x + d.up.y * y, d.right.z * x + d.up.z * y);
                d.alpha(Tex.FEATHER).sprite(p.x, p.y, p.z, 0.11f, 0.28f, ang - 1.5707964f, Tex.FULL,
                        Draw.argb(0.80f * wa, k % 2 == 0 ? GARUDA_WING : FEATHER_PALE));
                if (k % 3 == 0) {
                    d.add(Tex.SPARKLE).sprite(p, 0.14f, time * 0.1f + k, Draw.argb(0.7f * wa, FREY_GOLD));
                }
            }
            d.alpha(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw, hh, 0.0f, Tex.FULL,
                    Draw.argb(0.85f * wa, GARUDA_WING));
            d.add(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw * 1.04f, hh * 1.04f, 0.0f, Tex.FULL,
                    Draw.argb(0.30f * wa, FREY_GLOW));

            // TIPS holds (u, v) texture positions of the left wing tips; the right side is mirrored in u
            for (int k = 0; k < TIPS.length / 2; k++) {
                for (int side = 0; side < 2; side++) {
                    float u = side == 0 ? TIPS[2 * k] : 1.0f - TIPS[2 * k];
                    float v = TIPS[2 * k + 1];
                    // Texture u and v are mapped to screen offsets. For example, the first tip
                    // (0.018, 0.178) lands at x = -0.964 * hw and y = 0.644 * hh, and its mirror
                    // lands at +0.964 * hw.
                    double x = (2.0f * u - 1.0f) * hw;
                    double y = (1.0f - 2.0f * v) * hh;
                    Vec3 p = back.add(d.right.x * x + d.up.x * y, d.right.y * x + d.up.y * y, d.right.z * x + d.up.z * y);
                    float tw = 0.65f + 0.35f * Mth.sin(time * 0.9f + k * 1.7f + side * 2.3f);
                    d.add(Tex.GLOW).sprite(p, 0.16f, 0.0f, Draw.argb(0.70f * wa, FREY_GOLD));
                    d.add(Tex.SPARKLE).sprite(p, 0.2f * tw, time * 0.05f + k, Draw.argb(0.9f * wa * tw, FREY_GOLD));
                }
            }
        }

        /**
         * Two claw marks play 3 time units apart; the second uses the MIRROR coordinates. Each
         * scales in over 1.5 time units and fades between 4 and 11 after it starts.
         */
        private void rake(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 c = middle(e, d, pos);
            float s = Math.max(1.2f, size);

            for (int k = 0; k < 2; k++) {
                float since = time - k * 3.0f;
                if (since < 0.0f) {
                    continue;
                }
                float in = Draw.easeOut(Draw.ramp(since, 0.0f, 1.5f));
                float fade = 1.0f - Draw.ramp(since, 4.0f, 11.0f);
                if (fade <= 0.0f) {
                    continue;
                }
                float[] uv = k == 0 ? Tex.FULL : MIRROR;
                float r = s * (0.75f + 0.25f * in);
                d.alpha(Tex.CLAW).sprite(c.x, c.y, c.z, r * 1.05f, r * 1.05f, 0.0f, uv, Draw.argb(0.7f * fade, GARUDA_RAKE));
                d.add(Tex.CLAW).sprite(c.x, c.y, c.z, r, r, 0.0f, uv, Draw.argb(0.8f * fade * in, GARUDA_LIGHT));
                Paint.flash(d, c, 0.7f, FREY_GLOW, 0.6f * (1.0f - Draw.ramp(since, 0.0f, 4.0f)));
            }

            // Three parallel ground slashes, 0.22 apart and 2.2 long, are drawn for each claw.
            // Their direction is right * 0.8 plus or minus forward * 0.6, which is already unit
            // length because the two axes are perpendicular. The two sets cross. Their hot overlay
            // cools over 8 time units.
            if (e != null) {
                Vec3 g = e.getPosition(d.partialTick).add(0, 0.04, 0);
                Vec3 f = flat(toCam(d, g).reverse());
                Vec3 r = rightOf(f);
                for (int k = 0; k < 2; k++) {
                    float since = time - k * 3.0f;
                    if (since < 0.0f) {
                        continue;
                    }
                    float a = Draw.ramp(since, 0.0f, 1.0f) * (1.0f - Draw.ramp(time, life, life + 6.0f));
                    Vec3 along = r.scale(0.8).add(f.scale(k == 0 ? 0.6 : -0.6)).normalize();
                    Vec3 across = new Vec3(-along.z, 0, along.x);
                    float hot = 1.0f - Draw.ramp(since, 0.0f, 8.0f);
                    for (int j = -1; j <= 1; j++) {
                        Vec3 a0 = g.subtract(along.scale(1.1)).add(across.scale(0.22 * j));
                        Vec3 a1 = g.add(along.scale(1.1)).add(across.scale(0.22 * j));
                        EpicB.flatStreak(d.alpha(Tex.SLASH), a0, a1, Draw.UP, 0.07f, Draw.argb(0.7f * a, GARUDA_RAKE), Draw.argb(0.7f * a, GARUDA_RAKE));
                        EpicB.flatStreak(d.add(Tex.SLASH), a0, a1, Draw.UP, 0.05f, Draw.argb(0.6f * a * hot, FREY_GOLD), Draw.argb(0.6f * a * hot, FREY_GOLD));
                    }
                }
            }

            // Ten feathers burst along seeded directions, with an upward bias of 0.05 and gravity
            // of 0.004 per time squared.
            Paint.burst(time, 10, 18.0f, 3.5f, seed, (i, f, age) -> {
                Vec3 v = Draw.dir(seed, i).scale(0.12).add(0.0, 0.05, 0.0);
                Vec3 p = c.add(v.scale(age)).add(0.0, -0.004 * age * age, 0.0);
                d.alpha(Tex.FEATHER).sprite(p, 0.30f, age * 0.3f + i, Draw.argb(0.95f * (1.0f - f),
                        (i % 2 == 0 ? FEATHER_PALE : FEATHER_DARK)));
            });
        }
    }

    static final class BloodRay extends Effect {
        /**
         * FIRE is when the beam starts, in ticks, after the blood has gathered. DROPS is the drop
         * count passed to the stream.
         */
        private static final float FIRE = 2.0f;
        private static final float LEAD = 0.8f;
        private static final int DROPS = 64;

        /**
         * Caches one floor height per drop index, with 16 spare slots. NaN marks a slot not yet
         * sampled, because any real height could be a valid floor.
         */
        private final float[] floor = new float[DROPS + 16];

        BloodRay(Vfx.CueS2C c) {
            super(c);
            Arrays.fill(floor, Float.NaN);
        }

        @Override
        protected void update() {
            // (int) FIRE makes the freeze, flash and field-of-view kick happen once, at tick 2.
            if (age == (int) FIRE) {
                HitStop.freeze(entityId, 1);
                Screen.flash(0x3A0008).at(pos, 16).strength(0.2f).time(0, 1, 3).play();
                Screen.fov(3).at(pos, 16).time(0, 1, 4).play();
            }
        }

        @Override
        protected int tail() {
            return 48;
        }

        /**
         * shot is time since the beam fired. The width factor grows over 2 after firing. It
         * shrinks with the square root of its fade ramp, so the beam holds longer and then drops
         * quickly. For example, a ramp of 0.75 leaves sqrt(0.25) = 0.5. When viewed from inside,
         * the bands start further from pos.
         */
        @Override
        protected void render(Draw d) {
            float time = time(d);
            float shot = time - FIRE;
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            boolean inside = viewedFromInside(d, entity());

            ownBlood(d, time, n, inside);

            float wf = Draw.easeOut(Draw.ramp(shot, 0.0f, 2.0f)) * (float) Math.sqrt(
                    1.0f - Draw.ramp(shot, 3.0f, life - FIRE + 4.0f));
            if (wf > 0.01f) {
                band(d, d.add(Tex.BEAM), n, inside ? 2.0f : 0.0f, 0.60f * wf, BLOOD_GLOW, BLOOD_GLOW, 0.45f, false, 0.0f);
                band(d, d.dark(Tex.BLOOD), n, inside ? 0.60f : 0.0f, 0.50f * wf, BLOOD_BODY, BLOOD_BODY, 0.95f, true, -time * 0.8f);
                band(d, d.top(Tex.BEAM_CORE), n, inside ? 0.60f : 0.0f, 0.05f * wf, BLOOD_HOT, BLOOD_HOT_END, 0.9f, false, 0.0f);
                d.add(Tex.FLARE).sprite(pos, (inside ? 0.12f : 0.5f) * wf, time * 0.1f,
                        Draw.argb(0.8f * nearFade(d, pos, 1.0f, 2.5f), 0xE01A3A));
            }

            drops(d, shot, n);
        }

        /**
         * Runs only for the first 4 time units. Fourteen drops are staggered 0.14 apart, and each
         * takes 1.4 time units to travel a curve from the chest over a bend above the shoulder to
         * pos. The gathering glyph ring and flare at pos come in over time 0.5 to 1.8 and fade
         * between 2 and 3.5.
         */
        private void ownBlood(Draw d, float time, Vec3 n, boolean inside) {
            Entity caster = entity();
            if (caster == null || time > 4.0f) {
                return;
            }
            Vec3 f = flat(n);
            Vec3 right = rightOf(f);
            Vec3 chest = caster.getPosition(d.partialTick).add(0.0, caster.getBbHeight() * 0.7, 0.0).add(f.scale(0.2));
            Vec3 shoulder = chest.add(right.scale(0.4)).add(0.0, 0.25, 0.0);
            Vec3 bend = shoulder.add(0.0, 0.6, 0.0).add(right.scale(0.5));
            float s = inside ? 0.07f : 0.13f;

            for (int i = 0; i < 14; i++) {
                float k = Draw.ramp(time, i * 0.14f, i * 0.14f + 1.4f);
                if (k <= 0.0f || k >= 1.0f) {
                    continue;
                }
                Vec3 p = Paint.curve(chest, bend, pos, Draw.easeIn(k))
                        .add(signed(i, 50) * 0.05, signed(i, 51) * 0.05, signed(i, 52) * 0.05);
                // Alpha reaches full a quarter of the way along each drop's path. When viewed from
                // inside, drops near the camera are also dimmed.
                float al = Math.min(1.0f, k * 4.0f) * (inside ? nearFade(d, p, 0.6f, 1.2f) : 1.0f);
                d.alpha(Tex.BLOOD_DROP).sprite(p, s, 0.0f, Draw.argb(0.95f * al, 0xFFFFFF));
                d.add(Tex.SPARK).sprite(p, s * 0.6f, 0.0f, Draw.argb(0.50f * al, 0xFF5A6A));
            }

            float cut = Draw.window(time, 0.0f, 0.5f, 1.5f, 3.0f);
            if (!inside && cut > 0.0f) {
                d.alpha(Tex.GLOW).sprite(chest, 0.25f, 0.0f, Draw.argb(0.6f * cut, BLOOD_BODY));
            }

            float gather = Draw.window(time, 0.5f, 1.8f, 2.0f, 3.5f);
            if (gather <= 0.0f) {
                return;
            }
            d.alpha(Tex.GLOW).sprite(pos, (inside ? 0.12f : 0.30f) * gather, 0.0f, Draw.argb(0.85f * gather, BLOOD_BODY));
            EpicB.glyphRing(d, pos, n, (inside ? 0.22f : 0.38f) * gather, inside ? 0.03f : 0.05f, time * 0.3f,
                    BLOOD_BODY, 0xE01A3A, 0.85f * gather * (inside ? nearFade(d, pos, 0.6f, 1.4f) : 1.0f));
            d.add(Tex.FLARE).sprite(pos, (inside ? 0.12f : 0.35f) * gather, time * 0.3f,
                    Draw.argb(0.6f * gather * nearFade(d, pos, 1.0f, 2.5f), 0xE01A3A));
        }

        /**
         * Builds a four-point ribbon along n at distances start, start + 0.4, start + 0.8 and
         * size, with zero width and alpha at the first point. It is skipped when less than about
         * 0.9 remains. For example, size 1.5 with an inside start of 2.0 draws nothing, while size
         * 3 leaves 1.0 and is drawn.
         */
        private void band(Draw d, Mesh m, Vec3 n, float start, float halfW, int rgb, int rgbEnd, float alpha, boolean uAlong, float flow) {
            float len = size;
            if (len - start < 0.90000004f) {
                return;
            }
            float[] at = { start, start + 0.4f, start + 0.8f, len };
            Vec3[] pts = new Vec3[4];
            float[] w = { 0.0f, halfW * 0.6f, halfW, halfW * 0.5f };
            float[] along = new float[4];
            int[] c = {
                    Draw.argb(0.0f, rgb), Draw.argb(alpha * 0.5f, rgb), Draw.argb(alpha, rgb), Draw.argb(alpha * 0.8f, rgbEnd)
            };
            for (int i = 0; i < 4; i++) {
                pts[i] = pos.add(n.scale(at[i]));
                // Only the flowing band scales and offsets its texture coordinate. The other bands
                // use raw distance.
                along[i] = uAlong ? at[i] * 0.5f + flow : at[i];
            }
            m.ribbon(pts, 4, w, c, along, uAlong);
        }

        /**
         * Drop i starts at a seeded point along the beam, between 0.6 and size, jittered by up to
         * 0.12. It falls 0.03 * age² until it passes its floor, then becomes a ground stain.
         */
        private void drops(Draw d, float time, Vec3 n) {
            Paint.stream(time, 0.25f, DROPS, life - FIRE - 3.0f, (i, f, age) -> {
                Vec3 start = pos.add(n.scale(0.6 + rand(i, 1) * (size - 0.6))).add(signed(i, 2) * 0.12, 0.0, signed(i, 3) * 0.12);
                float floorY = floorAt(i, start);
                double drop = 0.03 * age * age;
                Vec3 drift = new Vec3(signed(i, 4) * 0.015 * age, 0.0, signed(i, 5) * 0.015 * age);

                if (start.y - drop > floorY) {
                    Vec3 p = start.add(drift).add(0, -drop, 0);
                    d.alpha(Tex.BLOOD_DROP).sprite(p, 0.12f, 0.0f, Draw.argb(0.95f * nearFade(d, p, 0.4f, 1.2f), 0xFFFFFF));
                    return;
                }
                // ticks since the drop reached the floor
                float landed = age - Mth.sqrt((float) Math.max(0.0, (start.y - floorY) / 0.03));
                // Example: a drop 1.2 above its floor lands at age sqrt(40), about 6.3, so at age
                // 10 landed is about 3.7. The stain spreads over 2 ticks, fades between 28 and 40,
                // and is gone after 40.
                if (landed > 40.0f) {
                    return;
                }
                float spread = Draw.easeOut(Draw.ramp(landed, 0.0f, 2.0f));
                Vec3 stain = new Vec3(start.x + drift.x, floorY + 0.02, start.z + drift.z);
                d.alpha(Tex.BLOOD_DROP).ground(stain, 0.25f * (0.5f + 0.5f * spread), rand(i, 6) * 6.0f,
                        Draw.argb(0.85f * (1.0f - Draw.ramp(landed, 28.0f, 40.0f)), 0xFFFFFF));
            });
        }

        // Floor height below a drop, cached per drop index.
        private float floorAt(int i, Vec3 start) {
            // Indices past the cache length are not stored and are sampled again on each call.
            if (i < floor.length && !Float.isNaN(floor[i])) {
                return floor[i];
            }
            // Casts 8 blocks straight down against block collision shapes, ignoring fluids. On a
            // miss or with no level, the floor is taken as 8 below the start point.
            float y = (float) start.y - 8.0f;
            if (level != null) {
                var hit = level.clip(new ClipContext(start, start.add(0, -8.0, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (hit.getType() != HitResult.Type.MISS) {
                    y = (float) hit.getLocation().y;
                }
            }
            if (i < floor.length) {
                floor[i] = y;
            }
            return y;
        }
    }

    /**
     * The timeline is: swing from 1.5 to 5.5, shatter at 7, then a petal storm where each petal
     * lives STORM time units. The blade sweeps ARC radians from START. Because START + ARC equals
     * -START, the arc ends at -START, where the shatter flash is placed.
     */
    static final class RosaEspada extends Effect {
        private static final float SWING_FROM = 1.5f;
        private static final float SWING_TO = 5.5f;
        private static final float SHATTER = 7.0f;
        private static final float STORM = 30.0f;
        private static final float ARC = 3.49065850f;
        private static final float START = -1.7453293f;
        /**
         * LIFT is how far the outer rim of the blade band rises along up. TIP tilts the band's
         * side axis upward.
         */
        private static final float LIFT = 0.8f;
        private static final float TIP = 0.26179939f;
        private static final int PETALS = 130;
        private static final int ROSES = 9;
        private static final int SHARDS = 20;

        RosaEspada(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The freeze starts one tick before the shatter tick, at age 6. The flash and the long
            // vignette fire at age 7.
            if (age == (int) SHATTER - 1) {
                HitStop.freeze(entityId, 2);
            }
            if (age == (int) SHATTER) {
                Screen.flash(ROSE_SHARD).at(pos, 24).strength(0.4f).time(0, 1, 4).play();
                Screen.vignette(0x5A0014).at(pos, 24).strength(0.2f).time(2, 18, 14).play();
            }
        }

        @Override
        protected int tail() {
            return 6;
        }

        /**
         * The frame is built from the horizontal forward f and left. side is left tilted up by
         * TIP, and up is f × side. The arc is centred 0.6 above chest height, with radii at 0.6
         * and 0.8 of size. The ground glow comes in over time 1 to 4 and fades between STORM - 16
         * and STORM - 4.
         */
        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 feet = feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            Vec3 chest = feet.add(0.0, h * 0.55, 0.0);
            Vec3 arc = chest.add(0.0, 0.6, 0.0);
            Vec3 f = flat(dir.lengthSqr() > 1.0e-6 ? dir
                    : e == null ? new Vec3(0, 0, 1) : e.getViewVector(d.partialTick));
            Vec3 left = rightOf(f).reverse();
            Vec3 side = left.scale(Mth.cos(TIP)).add(0, Mth.sin(TIP), 0);
            Vec3 up = f.cross(side);
            float r0 = size * 0.6f;
            float r1 = size * 0.8f;

            if (e != null) {
                bloom(d, e, time);
            }
            slash(d, arc, f, side, up, r0, r1, time);
            shards(d, arc, f, side, up, r0, r1, time);
            petals(d, chest, arc, f, left, side, up, r0, r1, time);

            float glow = 0.12f * Draw.ramp(time, 1.0f, 4.0f) * (1.0f - Draw.ramp(time, STORM - 16.0f, STORM - 4.0f));
            d.add(Tex.GLOW).ground(feet.add(0, 0.05, 0), size * 1.1f, 0.0f, Draw.argb(glow, 0xFF3A5A));
        }

        /**
         * A unit direction in the plane of f and side: angle 0 gives f, and a quarter turn gives
         * side.
         */
        private static Vec3 around(Vec3 f, Vec3 side, float ang) {
            return f.scale(Mth.cos(ang)).add(side.scale(Mth.sin(ang)));
        }

        /**
         * The flourish at the hand comes in over the first unit, holds until 1.5 and fades by 3.5.
         * Five roses on a 0.45 circle in the screen plane open one after another, 0.2 apart, with
         * overshoot.
         */
        private void bloom(Draw d, Entity e, float time) {
            float b = Draw.window(time, 0.0f, 1.0f, 1.5f, 3.5f);
            if (b <= 0.0f) {
                return;
            }
            boolean inside = viewedFromInside(d, e);
            Vec3 hand = fistAt(e, d.partialTick, inside);
            float near = nearFade(d, hand, 0.6f, 1.6f);
            d.add(Tex.GLOW).sprite(hand, 0.8f, 0.0f, Draw.argb(0.5f * b * near, ROSE_EDGE));
            EpicB.glyphRing(d, hand, toCam(d, hand), 0.45f * Draw.easeOutBack(Draw.ramp(time, 0.0f, 1.5f)),
                    0.05f, time * 0.2f, BLOOD_BODY, ROSE_EDGE, 0.8f * b * near);
            for (int k = 0; k < 5; k++) {
                float ang = k * 6.2831854f / 5 + time * 0.15f;
                float open = Draw.easeOutBack(Draw.ramp(time, k * 0.2f, k * 0.2f + 1.2f));
                double x = Mth.cos(ang) * 0.45;
                double y = Mth.sin(ang) * 0.45;
                Vec3 p = hand.add(d.right.x * x + d.up.x * y, d.right.y * x + d.up.y * y, d.right.z * x + d.up.z * y);
                d.alpha(Tex.ROSE).sprite(p, 0.12f * open, ang, Draw.argb(b * near, 0xFFFFFF));
            }
        }

        /**
         * Points inside r0 get no lift, and the lift is clamped at the rim. For example, a radius
         * midway between r0 and r1 rises 0.4 (half of LIFT), which turns the band into a slice of
         * a cone.
         */
        private static Vec3 onCone(Vec3 c, Vec3 f, Vec3 side, Vec3 up, float ang, float r, float r0, float r1) {
            return c.add(around(f, side, ang).scale(r)).add(up.scale(LIFT * Draw.clamp01((r - r0) / (r1 - r0))));
        }

        private void slash(Draw d, Vec3 c, Vec3 f, Vec3 side, Vec3 up, float r0, float r1, float time) {
            // crack moves from 0 to 1 between the end of the swing and the shatter. It shifts the
            // edge colour towards the shard colour and raises its alpha from 0.7 to 1. The blade
            // fades between time 7 and 8.5, and a glow rides the head of the arc on the outer rim.
            float sw = Draw.easeInOut(Draw.ramp(time, SWING_FROM, SWING_TO));
            float fade = 1.0f - Draw.ramp(time, 7.0f, SHATTER + 1.5f);
            if (sw > 0.01f && fade > 0.0f) {
                float head = START + ARC * sw;
                float crack = Draw.ramp(time, SWING_TO, SHATTER);
                int body = Draw.argb(0.8f * fade, BLOOD_BODY);
                int edge = Draw.argb(Math.min(1.0f, 0.7f + 0.3f * crack) * fade,
                        Draw.lerpRgb(ROSE_EDGE, ROSE_SHARD, crack));
                d.alpha(Tex.BLADE_ARC).arc(c, f, side, r0, r1, LIFT, START, head, 48, 0.0f, 1.0f, body, body);
                d.add(Tex.BLADE_ARC).arc(c, f, side, r0, r1, LIFT, START, head, 48, 0.0f, 1.0f, edge, edge);
                d.add(Tex.GLOW_CORE).sprite(onCone(c, f, side, up, head, r1 * 0.96f, r0, r1), 0.35f, 0.0f, Draw.argb(fade, ROSE_SHARD));
            }
            float burst = Draw.ramp(time, SHATTER, SHATTER + 3.0f);
            if (burst > 0.0f && burst < 1.0f) {
                Paint.flash(d, onCone(c, f, side, up, -START, r1 * 0.96f, r0, r1), 1.0f, ROSE_SHARD, 1.0f - burst);
            }
        }

        /**
         * Twenty shards are spread evenly along the arc at (i + 0.5)/20 with small jitter. Each
         * starts up to 0.6 late and lives 9 time units. They fly outward with gravity of 0.012 per
         * time squared, with a tumble angle spinning the across axis round the direction of
         * flight.
         */
        private void shards(Draw d, Vec3 c, Vec3 f, Vec3 side, Vec3 up, float r0, float r1, float time) {
            float since = time - SHATTER;
            if (since < 0.0f) {
                return;
            }
            for (int i = 0; i < SHARDS; i++) {
                float age = since - rand(i, 20) * 0.6f;
                float k = age / 9.0f;
                if (age < 0.0f || k >= 1.0f) {
                    continue;
                }

                float ang = START + ARC * (i + 0.5f) / SHARDS + signed(i, 21) * 0.05f;
                Vec3 radial = around(f, side, ang);
                Vec3 p0 = onCone(c, f, side, up, ang, Mth.lerp(0.35f + 0.6f * rand(i, 24), r0, r1), r0, r1);
                Vec3 vel = radial.scale(0.22 + 0.15 * rand(i, 22)).add(up.scale(0.12 * signed(i, 23))).add(0.0, 0.05, 0.0);
                Vec3 p = p0.add(vel.scale(age)).add(0.0, -0.012 * age * age, 0.0);

                Vec3 along = vel.normalize();
                Vec3[] pl = plane(along);
                float tumble = age * (0.5f + 0.4f * rand(i, 25)) + rand(i, 26) * 6.2831854f;
                Vec3 across = pl[0].scale(Mth.cos(tumble)).add(pl[1].scale(Mth.sin(tumble)));
                // glint is how squarely the shard's face points at the camera. Squaring it keeps
                // the highlight to near face-on angles, on top of a base of 0.4.
                float glint = (float) Math.abs(along.cross(across).dot(toCam(d, p)));
                float fade = 1.0f - k;

                kite(d.alpha(Tex.BEAM), p, along, across, 0.39f, 0.10f, Draw.argb(0.8f * fade, BLOOD_BODY));
                kite(d.add(Tex.BEAM), p, along, across, 0.35f, 0.08f, Draw.argb((0.4f + 0.6f * glint * glint) * fade, ROSE_SHARD));
            }
        }

        private void petals(Draw d, Vec3 c, Vec3 arc, Vec3 f, Vec3 left, Vec3 side, Vec3 up, float r0, float r1, float time) {
            float since = time - SHATTER;
            if (since <= 0.0f) {
                return;
            }
            // Indices from PETALS upwards are the 9 roses. Each item starts up to 3 time units
            // late and lives STORM time units.
            for (int i = 0; i < PETALS + ROSES; i++) {
                boolean rose = i >= PETALS;
                float age = since - rand(i, 30) * 3.0f;
                if (age <= 0.0f || age >= STORM) {
                    continue;
                }
                float k = age / STORM;

                float a0 = START + ARC * rand(i, 31);
                float rr = Mth.lerp(rand(i, 32), r0, r1);
                // The start point lies on the blade cone. After that, the orbit angle advances by
                // 4 pi (1 - (1 - k)²). For example, at k = 0.5 that is 0.75 of the sweep, about
                // 9.42 radians.
                Vec3 from = onCone(arc, f, side, up, a0, rr, r0, r1);

                // two full turns around the caster over the storm, slowing down towards the end
                float ang = a0 + 12.566371f * (1.0f - (1.0f - k) * (1.0f - k));
                // The orbit widens by up to 2.5 and sinks by up to 1.1 over the storm, plus a bob
                // and a fixed random height of up to 0.4. Roses orbit 0.3 further in than petals.
                float r = rr + 2.5f * Draw.easeIn(k) + (rose ? -0.3f : 0.0f);
                float lift = 0.35f * Mth.sin(age * 0.3f + i) - 1.1f * Draw.easeIn(k) + signed(i, 34) * 0.4f;
                Vec3 storm = c.add(around(f, left, ang).scale(r)).add(0.0, lift, 0.0);

                // Each item moves from its cone start point onto the orbit over its first 5 time
                // units. It fades in over 1 and fades out over the last 28% of STORM.
                Vec3 p = from.lerp(storm, Draw.easeOut(Draw.ramp(age, 0.0f, 5.0f)));
                float al = Draw.ramp(age, 0.0f, 1.0f) * (1.0f - Draw.ramp(k, 0.72f, 1.0f)) * nearFade(d, p, 1.2f, 2.0f);
                if (al <= 0.004f) {
                    continue;
                }

                if (rose) {
                    d.alpha(Tex.ROSE).sprite(p, 0.22f + 0.06f * rand(i, 35), age * 0.12f + i,
                            Draw.argb(al, 0xFFFFFF));
                } else {
                    // Petal width follows |cos| of a phase that advances with age, so petals
                    // appear to flip edge-on and back.
                    float hw = 0.07f * Math.abs(Mth.cos(age * 0.4f + rand(i, 37) * 6.2831854f));
                    d.alpha(Tex.ROSE_PETAL).sprite(p.x, p.y, p.z, hw, 0.12f, age * 0.35f + i, Tex.FULL,
                            Draw.argb(al, Draw.lerpRgb(PETAL_SHADE, 0xFFFFFF, rand(i, 36))));
                }
            }
        }
    }

    /**
     * Emits one four-vertex diamond: tail, left, tip and right. The tip sits 0.6 of len ahead of c
     * and the tail 0.4 behind. The side points are offset 0.08 forward and 0.05 back, so the shape
     * is slightly uneven. Nothing is emitted when the alpha byte of argb is zero.
     */
    static void kite(Mesh m, Vec3 c, Vec3 along, Vec3 across, float len, float wid, int argb) {
        if (argb >>> 24 == 0) {
            return;
        }
        Vec3 tip = c.add(along.scale(len * 0.60f));
        Vec3 tail = c.subtract(along.scale(len * 0.40f));
        Vec3 l = c.subtract(across.scale(wid)).add(along.scale(len * 0.08f));
        Vec3 r = c.add(across.scale(wid)).subtract(along.scale(len * 0.05f));
        m.vertex(tail.x, tail.y, tail.z, 0.5f, 1.0f, argb);
        m.vertex(l.x, l.y, l.z, 0.12f, 0.5f, argb);
        m.vertex(tip.x, tip.y, tip.z, 0.5f, 0.0f, argb);
        m.vertex(r.x, r.y, r.z, 0.88f, 0.5f, argb);
    }
}
