/*
 * Client-side drawing for several evolved skills: palette constants and small vector helpers, then
 * nested effect classes that each take a Vfx.CueS2C and read its position, direction, param, size
 * and entity ids. The effect classes fire one-off events (EpicC marks, screen effects, hit calls)
 * from their constructors or at fixed ages in update(). In render(Draw) they redraw everything
 * from a time value, shaping each layer with Draw.ramp, Draw.window and easing curves. Most shapes
 * are drawn twice on the same geometry: an alpha-blended dark body, then an additive light layer.
 * Per-instance caches (ground patches, debris, hit sets, trails of past positions, floor heights)
 * are filled lazily and kept between frames.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.entity.ShadowDoubleRenderer;
import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Bolt;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/** Tempest evolved-skill display: drawers and reusable primitives. */
final class EvolvedFxB {
    /**
     * RGB palette without alpha; callers fold in an alpha through Draw.argb(alpha, rgb) when they
     * draw.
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
    static final int GARUDA_DARK = 0x2E3A4A;
    static final int GARUDA_LIGHT = 0xD8F4FF;
    static final int GARUDA_WING = 0x7A8AA2;
    static final int GARUDA_RAKE = 0x1A2432;
    static final int FEATHER_PALE = 0xB8C6D8;
    static final int FEATHER_DARK = 0x4A5A70;
    static final int FREY_GLOW = 0x9FE0FF;
    static final int FREY_GOLD = 0x7FE8FF;
    static final int BLOOD_BODY = 0x8A0A1A;
    static final int BLOOD_GLOW = 0xB0102A;
    static final int BLOOD_HOT = 0xFFD0D8;
    static final int BLOOD_HOT_END = 0xFF9AAA;
    /** Rock atlas frames without grass or snow on them. */
    private static final int[] BARE_ROCK = { 0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15 };

    /**
     * Private constructor: the class only groups static helpers and nested effect types.
     */
    private EvolvedFxB() {
    }

    /** Near/far falloff at this point. */
    static float nearFade(Draw d, Vec3 p, float near, float far) {
        // Runs the camera distance through Draw.ramp between near and far; callers multiply alpha
        // by the result, so a layer thins as the camera comes within near and is at full strength
        // from far out.
        return Draw.ramp((float) d.dist(p), near, far);
    }

    /** Unit vector point to camera, with fallback for points on the camera. */
    static Vec3 toCam(Draw d, Vec3 p) {
        // Vector from the point to the camera, before it is normalised.
        Vec3 to = d.cam.subtract(p);
        // Below 1e-8 squared (a point within 0.0001 of the camera) +Z is returned, so callers
        // never normalise a zero vector.
        return to.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : to.normalize();
    }

    /** Horizontal direction; falls back when v is straight up or down. */
    static Vec3 flat(Vec3 v) {
        // Keeps only the horizontal part; for a straight-up (0, 1, 0) that part has length zero,
        // so +Z is returned instead of a NaN vector.
        Vec3 h = new Vec3(v.x, 0, v.z);
        return h.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** Right-hand side of flat forward. */
    static Vec3 rightOf(Vec3 f) {
        // Turns a horizontal vector a quarter turn about Y, for example forward (0, 0, 1) gives
        // (-1, 0, 0) and (1, 0, 0) gives (0, 0, 1); the result has f's horizontal length.
        return new Vec3(-f.z, 0, f.x);
    }

    /** Two unit vectors spanning the plane normal to n. */
    static Vec3[] plane(Vec3 n) {
        // The helper axis must not be near-parallel to n or the cross product collapses: X is used
        // when n is within about 25 degrees of vertical (|n.y| > 0.9), UP otherwise.
        Vec3 a = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : Draw.UP;
        // e1 = a × n and then e2 = n × e1, so both are perpendicular to n and to each other; they
        // are normalised after each cross product.
        Vec3 e1 = a.cross(n).normalize();
        Vec3 e2 = n.cross(e1).normalize();
        return new Vec3[] { e1, e2 };
    }

    /**
     * Side-view lion texture looked up by name; when it is null, lionHead blends only the face and
     * back views.
     */
    private static final @Nullable Tex LION_SIDE = EvolvedFxA.texture("LION_HEAD_SIDE");
    static final int BREAK_DARK = 0x4A1606;
    static final int BREAK_BODY = 0xC0481C;
    static final int BREAK_LIGHT = 0xFF8A3A;
    static final int BREAK_HOT = 0xFFE6C8;

    /** The lion head, blended between face, side and back views by how it faces the camera. */
    static void lionHead(Draw d, Vec3 p, Vec3 travel, float s, float alpha, float flare) {
        // Nearly invisible or tiny heads are skipped before any blending work.
        if (alpha <= 0.004f || s <= 0.01f) {
            return;
        }
        // For a unit travel vector this is the cosine between travel and the camera direction: 1
        // when the head flies straight at the camera, -1 when flying away.
        float towards = (float) travel.dot(toCam(d, p));
        // Glow strength is 0.55 at flare 0 and reaches its 0.95 cap at flare ≈ 1.14.
        float glow = Math.min(0.95f, 0.55f + 0.35f * flare);
        // The side frame is only built when a side texture exists; a null frame selects the
        // two-view fallback below.
        Vec3[] frame = LION_SIDE == null ? null : EvolvedFxA.sideFrame(d, p, travel);
        float face, side, back;
        if (frame != null) {
            // With a side view, face ramps in over towards 0.45 to 0.7, back over -towards 0.75 to
            // 0.9, and side takes what is left: towards 0 gives side 1, towards 0.8 gives face 1.
            face = Draw.ramp(towards, 0.45f, 0.7f);
            back = Draw.ramp(-towards, 0.75f, 0.9f);
            side = Math.max(0f, 1f - face - back);
        } else {
            // Without a side view, back never passes 0.55, so from straight behind the face (0.45)
            // and mane back (0.55) overlap instead of the face vanishing.
            back = 0.55f * Draw.ramp(-towards, 0.15f, 0.45f);
            face = 1f - back;
            side = 0f;
        }
        if (face > 0f) {
            float fa = alpha * face;
            // Each view is drawn twice: a 3.3% larger alpha-blended body in the dark colour, then
            // the additive glow at base size, leaving a dark rim round the bright shape.
            d.alpha(Tex.LION).sprite(p, s * 1.033f, 0f, Draw.argb(0.75f * fa, LION_BODY));
            d.add(Tex.LION).sprite(p, s, 0f, Draw.argb(glow * fa, 0xFFC040));
        }
        if (side > 0f && frame != null && LION_SIDE != null) {
            float sa = alpha * side;
            // The side panel spans the two sideFrame axes scaled by the head size, with the same
            // larger dark pass under a base-size additive pass.
            EvolvedFxA.panel(d.alpha(LION_SIDE), p, frame[0].scale(s * 1.033f), frame[1].scale(s * 1.033f),
                    Draw.argb(0.75f * sa, LION_BODY));
            EvolvedFxA.panel(d.add(LION_SIDE), p, frame[0].scale(s), frame[1].scale(s),
                    Draw.argb(glow * sa, 0xFFC040));
        }
        if (back > 0f) {
            float ba = alpha * back;
            d.alpha(Tex.LION_MANE_BACK).sprite(p, s * 1.033f, 0f, Draw.argb(0.75f * ba, LION_BODY));
            d.add(Tex.LION_MANE_BACK).sprite(p, s, 0f, Draw.argb(glow * ba, 0xFFC040));
        }
        // A faint additive halo drawn after the weighted views, whatever their weights.
        d.add(Tex.GLOW).sprite(p, s * 1.067f, 0f, Draw.argb(0.2f * alpha, 0xFFC040));
    }

    /** A ribbon along the points, widest and brightest at the head. */
    static void flameTrail(Draw d, Mesh m, Vec3[] pts, float halfW, int rgb, float alpha, float flow) {
        int n = pts.length;
        // A ribbon needs at least two points.
        if (n < 2 || alpha <= 0.004f) {
            return;
        }
        float[] w = new float[n];
        float[] along = new float[n];
        int[] c = new int[n];
        float dist = 0f;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                dist += (float) pts[i].distanceTo(pts[i - 1]);
            }
            // k runs from 1 at index 0 (the head) to 0 at the last point; with five points index 2
            // gets 0.5.
            float k = 1f - (float) i / (n - 1);             // 1 at the head
            // The head point is pinned to 0.3 of halfW instead of the full width k = 1 would give;
            // index 1 of five points (k 0.75) gets 0.8125 of halfW.
            w[i] = halfW * (i == 0 ? 0.3f : 0.25f + 0.75f * k);
            // The head vertex is fully transparent, so the ribbon fades in just behind the head;
            // later points fade with k and with camera distance.
            c[i] = Draw.argb(i == 0 ? 0f : alpha * k * nearFade(d, pts[i], 0.8f, 2.5f), rgb);
            // Texture coordinate is half the arc length accumulated from the head plus flow, so a
            // changing flow scrolls the texture along the trail.
            along[i] = dist * 0.5f + flow;
        }
        m.ribbon(pts, n, w, c, along, true);
    }

    /**
     * A streak shaped as a lens rather than a pill: widest at the centre,
     * drawn to a point at both ends, colour constant along the way.
     */
    static void sliver(Mesh m, Vec3 c, Vec3 dir, float halfLen, float halfW, int rgb, float alpha) {
        if (alpha <= 0.004f || halfLen <= 0.01f || halfW <= 0.001f) {
            return;
        }
        // Nine samples are enough for the sine taper to look smooth.
        int n = 9;
        Vec3 u = dir.normalize();
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n];
        float[] along = new float[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            float k = (float) i / (n - 1);
            // k from 0 to 1 places points from c - halfLen·u to c + halfLen·u.
            pts[i] = c.add(u.scale((k * 2 - 1) * halfLen));
            // sin(kπ) is 0 at both ends and 1 at the middle; the 0.6 power fattens the shoulders,
            // so at k = 0.25 the width is about 0.81 of halfW instead of 0.71.
            w[i] = halfW * (float) Math.pow(Mth.sin(k * Mth.PI), 0.6);
            along[i] = k;
            col[i] = Draw.argb(alpha, rgb);
        }
        m.ribbon(pts, n, w, col, along, false);
    }

    /**
     * The casting hand. Outside it follows the body's yaw; inside there is no
     * body, so it is held forward of the eyes instead.
     */
    static Vec3 fistAt(Entity e, float partial, boolean inside) {
        if (inside) {
            Vec3 look = e.getViewVector(partial);
            // First person: 1.25 ahead of the eyes along the look, 0.28 to the right of its
            // horizontal part and 0.3 down.
            return e.getEyePosition(partial).add(look.scale(1.25))
                    .add(rightOf(flat(look)).scale(0.28)).add(0, -0.3, 0);
        }
        // Living entities use body yaw blended between last and current tick by rotLerp; other
        // entities use their yaw.
        float yaw = e instanceof LivingEntity l
                ? Mth.rotLerp(partial, l.yBodyRotO, l.yBodyRot) : e.getYRot();
        Vec3 fwd = Vec3.directionFromRotation(0, yaw);
        // Offsets scale with height relative to 1.8, so a 0.9-tall entity gets half of each
        // offset.
        float k = e.getBbHeight() / 1.8f;
        // Feet position raised 1.38k, moved 0.72k forward and 0.34k to the right.
        return e.getPosition(partial).add(0, 1.38 * k, 0).add(fwd.scale(0.72 * k))
                .add(rightOf(fwd).scale(0.34 * k));
    }

    // ── Shadow Step ──────────────────────────────────────────────────────────────

    static final class ShadowStep extends Effect {
        private static final float UNDER = 6f;
        private static final int FANG_DARK = 0x1A1230;
        private static final int FANG_LIGHT = 0xE8E0FF;

        /**
         * Three modes from param: above 0.5 rising, below -0.5 bite, anything between a plain
         * pool.
         */
        private final boolean rising;
        /** Jaws closing on the target instead of a pool. */
        private final boolean bite = param < -0.5f;
        /**
         * For rising casts the tick at which the rise begins; 0 otherwise.
         */
        private final float riseAt;
        /**
         * Offset of the cast position from the target, captured on the first spot() call and kept
         * for the whole effect.
         */
        private @Nullable Vec3 anchor;
        /** Where the pool settled once the rise began, so it stops following the target. */
        private @Nullable Vec3 settled;

        ShadowStep(Vfx.CueS2C c) {
            super(c);
            rising = param > 0.5f;
            // The rise tick is param minus 1, never negative: param 4 gives riseAt 3.
            riseAt = rising ? Math.max(0, param - 1) : 0;
            // A rising cast with no target hands the caster id and rounded rise tick to
            // ShadowDoubleRenderer.rising; render() also draws the stretched double for this case.
            if (rising && targetId < 0) {
                ShadowDoubleRenderer.rising(entityId, Math.round(riseAt));
            }
            // Only the plain pool plays the screen vignette; rising and bite casts do not.
            if (!rising && !bite) {
                Screen.vignette(SHADOW_DEEP).at(pos, 3f).strength(0.6f).time(3, 4, 5).play();
            }
            if (bite) {
                EpicC.art(pos, entityId, -1, Draw.UP, SHADOW_SHEEN);
            }
        }

        @Override
        protected void update() {
            if (bite) {
                if (age == 1) {
                    Entity foe = entity();
                    EpicC.linger(foe == null ? pos : foe.position(), EpicC.Mark.DARK, 1.3f, 80,
                            SHADOW_EDGE, seed + 7);
                }
                return;
            }
            // Before the rise the spot tracks the target; after it stands still (see centre()).
            Entity foe = target();
            // A pool settles once age reaches riseAt while a target exists; non-rising pools have
            // riseAt 0, so they settle on the first update that finds a target, and only rising
            // pools track the target beforehand.
            if (foe != null && settled == null && age >= riseAt) {
                settled = spot(foe, foe.position());
            }
        }

        /** Two jaws closing over the target's middle, with teeth on each. */
        private void bite(Draw d) {
            float time = time(d);
            Vec3 m = middle(entity(), d, pos);
            // close eases in over ticks 0 to 3; fade removes the jaws over ticks 4 to 9.
            float close = Draw.easeIn(Draw.ramp(time, 0, 3));
            float fade = 1f - Draw.ramp(time, 4, 9);
            if (fade > 0f) {
                // Jaw distance from the middle shrinks from 0.83 to 0.08 as close reaches 1.
                float gap = 0.75f * (1f - close) + 0.08f;
                // s = -1 gives the upper jaw (+gap), s = 1 the lower; the sprite turns ±90 degrees
                // so each claw faces the other.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 at = m.add(0, gap * -s, 0);
                    float rot = s * Mth.HALF_PI;
                    d.alpha(Tex.CLAW).sprite(at.x, at.y, at.z, 0.88f, 0.88f, rot, Tex.FULL,
                            Draw.argb(0.6f * fade, FANG_DARK));
                    d.add(Tex.CLAW).sprite(at.x, at.y, at.z, 0.84f, 0.84f, rot, Tex.FULL,
                            Draw.argb(0.9f * fade * Draw.ramp(time, 0, 1), FANG_LIGHT));
                }
                // Horizontal axis across the view, 0.28 long; looking straight down makes the
                // cross product vanish, so a fixed X offset is used.
                Vec3 across = toCam(d, m).cross(Draw.UP);
                across = across.lengthSqr() < 1.0e-6 ? new Vec3(0.28, 0, 0) : across.normalize().scale(0.28);
                for (int s = -1; s <= 1; s += 2) {
                    for (int j = -1; j <= 1; j += 2) {
                        // Four teeth, two per jaw: roots sit 0.56 beyond the jaw and tips at 0.4
                        // of the gap from the middle, drawn inwards from ±0.28 to ±0.21 across;
                        // closed (gap 0.08) the tips are 0.032 from the middle.
                        Vec3 root = m.add(across.scale(j)).add(0, -s * (gap + 0.56), 0);
                        Vec3 tip = m.add(across.scale(j * 0.75)).add(0, -s * (gap * 0.4), 0);
                        // Wide dark fang first, then a thinner additive fang that brightens
                        // towards the tip.
                        EpicA.fang(d.alpha(Tex.BEAM), root, tip, 0.125f,
                                Draw.argb(0.85f * fade, FANG_DARK), Draw.argb(0.85f * fade, FANG_DARK));
                        EpicA.fang(d.add(Tex.BEAM), root, tip, 0.085f,
                                Draw.argb(0.4f * fade, FANG_LIGHT), Draw.argb(0.95f * fade, FANG_LIGHT));
                    }
                }
            }
            // The bloom waits for the jaws to meet.
            EpicC.peak(d, m, time - 2.5f, 0.45f, SHADOW_SHEEN,
                    0.8f * nearFade(d, m, 1.2f, 3f));
            // Ten tendrils thrown out from 2.5 ticks on, each along Draw.dir(seed, i); the near
            // end travels from 0.25 to 1.55 blocks out as f goes from 0 to 1.
            Paint.burst(time - 2.5f, 10, 10f, 0.6f, seed, (i, f, age) -> {
                Vec3 out = Draw.dir(seed, i);
                Vec3 a = m.add(out.scale(0.25 + 1.3 * Draw.easeOut(f)));
                Vec3 b = a.add(out.scale(0.7 + 0.4 * rand(i, 60)));
                // The midpoint lifted 0.2 makes each strand arch upward.
                Vec3 bend = a.lerp(b, 0.5).add(0, 0.2, 0);
                Paint.strand(d, Tex.TENDRIL, false, a, bend, b, 6, 0.17f * (1f - 0.5f * f),
                        SHADOW_WISP, 0.85f * (1f - f), age * 0.15f, 0.4f, 0.3f);
            });
        }

        /** The pool's spot: its offset from the target kept, pulled part of the way towards the target. */
        private Vec3 spot(Entity foe, Vec3 at) {
            // Only the first call fixes the offset; later calls reuse it with the target's newer
            // position.
            if (anchor == null) {
                anchor = pos.subtract(foe.position());
            }
            // Target's horizontal position plus the kept offset, at the cast's own height rather
            // than the target's.
            Vec3 arrive = new Vec3(at.x + anchor.x, pos.y, at.z + anchor.z);
            // Pulled 35% of the way to the target: an offset of 2 blocks puts the pool 1.3 blocks
            // from it.
            return arrive.lerp(new Vec3(at.x, pos.y, at.z), 0.35);
        }

        private Vec3 centre(Draw d) {
            // Once settled the pool stops moving; before that it follows the target at
            // partial-tick precision, or stays at pos without one.
            if (settled != null) {
                return settled;
            }
            Entity foe = target();
            return foe == null ? pos : spot(foe, foe.getPosition(d.partialTick));
        }

        @Override
        protected void render(Draw d) {
            if (bite) {
                bite(d);
                return;
            }

            float time = time(d);
            // The double: a rising cast with no target, which also gets the stretch.
            boolean dbl = rising && targetId < 0;
            // A rising cast on a target never shuts (1); otherwise shut eases from 1 to 0 over
            // ticks 4 to 7 for the double or 6 to 8 for the rest.
            float shut = rising && !dbl ? 1f
                    : 1f - Draw.easeIn(Draw.ramp(time, dbl ? 4 : 6, dbl ? 7 : 8));
            // Fades in over 2.5 ticks and out over the last 8 of life; multiplying shut by 1.5
            // keeps full alpha until shut falls below 2/3.
            float a = Draw.window(time, 0, 2.5f, life - 8, life) * Math.min(1f, shut * 1.5f);
            if (a <= 0.004f) {
                return;
            }
            float open = Draw.easeOut(Draw.ramp(time, 0, 6));
            // Base radius 1.3 for the double, otherwise max(1.4, size)·1.3; opening grows it from
            // 0.8× to 1.2×, and shutting shrinks it to 0.25×. Size 2 fully open and unshut gives
            // 2.6 × 1.2 = 3.12.
            float r = (dbl ? 1.3f : Math.max(1.4f, size) * 1.3f) * (0.8f + 0.4f * open)
                    * (0.25f + 0.75f * shut);

            landing();
            Vec3 c = centre(d);
            // Floor found from 0.2 above the centre; NaN (no floor) keeps the centre height. The
            // 0.04 lift puts the decals just above the surface.
            double fl = Ground.floorAt(level, c.x, c.y + 0.2, c.z);
            c = Double.isNaN(fl) ? c.add(0, 0.04, 0) : new Vec3(c.x, fl + 0.04, c.z);

            // Only the double stretches, and only when dir is longer than 0.2 (squared length
            // 0.04).
            if (rising && targetId < 0 && dir.lengthSqr() > 0.04) {
                stretch(d, time);
            }
            pool(d, c, r, time, a);
            tendrils(d, c, r, time, a);
            wisps(d, c, r, time, a);

            // The darkening sheet is for a camera inside the caster.
            if (viewedFromInside(d, entity())) {
                closeOver(d, time);
            }
        }

        /** The double stepping out of the caster's shadow along the cast direction. */
        private void stretch(Draw d, float time) {
            float grow = Draw.easeOut(Draw.ramp(time, 0, 3));
            float fade = 1f - Draw.ramp(time, 8, 14);
            if (fade <= 0f) {
                return;
            }

            // The streak is anchored at pos + dir and grows back towards pos as grow eases to 1
            // over ticks 0 to 3, fading over ticks 8 to 14.
            Vec3 from = pos.add(dir).add(0, 0.035, 0);
            Vec3 to = from.lerp(pos.add(0, 0.035, 0), grow);
            EpicB.flatStreak(d.dark(Tex.BEAM), from, to, Draw.UP, 0.45f, Draw.argb(0.85f * fade, SHADOW_DEEP), Draw.argb(0.7f * fade, SHADOW_DEEP));
            EpicB.flatStreak(d.add(Tex.BEAM), from, to, Draw.UP, 0.55f, Draw.argb(0.15f * fade, SHADOW_EDGE), Draw.argb(0.15f * fade, SHADOW_EDGE));

            Entity copy = entity();
            // The ghost moves from pos + dir towards pos with grow, fades over ticks 2 to 3.5 and
            // sinks 0.6 over the same span; its yaw is the current body yaw without partial-tick
            // blending.
            float ghost = 1f - Draw.ramp(time, 2, 3.5f);
            if (copy != null && ghost > 0f) {
                float yaw = copy instanceof LivingEntity l ? l.yBodyRot : copy.getYRot();
                Afterimages.ghost(d, copy, pos.add(dir).lerp(pos, grow).add(0, -0.6 * Draw.ramp(time, 2, 3.5f), 0), yaw, 0x8A7AB8, 0.5f * ghost);
            }
        }

        private void pool(Draw d, Vec3 c, float r, float time, float a) {
            d.dark(Tex.VOID_CORE).ground(c, r, 0, Draw.argb(0.92f * a, SHADOW_DEEP));
            // The swirl turns one way for rising pools and the other way for the rest.
            d.dark(Tex.VOID_SWIRL).ground(c.add(0, 0.005, 0), r * 0.9f, (rising ? -0.12f : 0.12f) * time, Draw.argb(0.5f * a, SHADOW_SHEEN));

            // Small height offsets (-0.01 to +0.01) keep the stacked ground decals in a fixed
            // order; the first ripple grows from 0.6r to 1.3r over 8 ticks.
            d.alpha(Tex.RIPPLE).ground(c.add(0, -0.01, 0), r * (0.6f + 0.7f * Draw.ramp(time, 0, 8)), 0, Draw.argb(0.45f * a, 0x000000));
            // A rising shadow ripples as it goes, not at the start of it.
            float from = rising ? riseAt : 5f;
            // A second ripple runs for 7 ticks from riseAt (rising) or tick 5, growing from 0.7r
            // to 1.8r; it is drawn only while the wave is strictly between 0 and 1.
            float wave = Draw.ramp(time, from, from + 7);
            if (wave > 0f && wave < 1f) {
                d.alpha(Tex.RIPPLE).ground(c.add(0, -0.005, 0), r * (0.7f + 1.1f * Draw.easeOut(wave)), 1.3f, Draw.argb(0.4f * a * (1 - wave), 0x000000));
            }
            d.add(Tex.RING_SOFT).ground(c.add(0, 0.01, 0), r * 1.1f, 0, Draw.argb(0.25f * a, SHADOW_EDGE));
        }

        /** Six arms rising from the rim of the pool and sinking back. */
        private void tendrils(Draw d, Vec3 c, float r, float time, float a) {
            // Rising pools raise the arms over riseAt-1 to riseAt+5 and sink them over riseAt+7 to
            // riseAt+12; other pools raise them over ticks 0 to 2 and sink them over 2.5 to 6.5.
            float reach = rising ? Draw.easeOut(Draw.ramp(time, riseAt - 1, riseAt + 5)) * (1 - Draw.easeIn(Draw.ramp(time, riseAt + 7, riseAt + 12)))
                    : Draw.easeOut(Draw.ramp(time, 0, 2)) * (1 - Draw.easeIn(Draw.ramp(time, 2.5f, 6.5f)));
            if (reach <= 0.02f) {
                return;
            }

            for (int k = 0; k < 6; k++) {
                // Evenly spaced at 60 degrees, each shifted by its own rand(k, 1).
                float ang = k * Mth.TWO_PI / 6 + rand(k, 1);
                double cx = Mth.cos(ang), cz = Mth.sin(ang);
                Vec3 base = c.add(cx * r * 0.55, 0, cz * r * 0.55);
                Vec3 top = c.add(cx * r * 0.18, (1.2 + 0.8 * rand(k, 2)) * reach, cz * r * 0.18);
                // Base sits on 0.55r and top leans in to 0.18r; the midpoint pushed 0.35 out along
                // the radius plus jitter bows each arm outward.
                Vec3 bend = base.lerp(top, 0.5).add(cx * 0.35 + signed(k, 3) * 0.2, 0.1, cz * 0.35 + signed(k, 4) * 0.2);
                // Alpha reaches full once reach passes 2/3.
                Paint.strand(d, Tex.TENDRIL, false, base, bend, top, 8, 0.1f,
                        FANG_DARK, 0.85f * a * Math.min(1f, reach * 1.5f), time * 0.1f, 0.35f, 0f);
            }
        }

        /** Wisps drifting up out of the pool. */
        private void wisps(Draw d, Vec3 c, float r, float time, float a) {
            Paint.stream(time, 1.6f, 10f, life - 6f, (i, f, age) -> {
                // Taking the square root of rand for the distance spreads the bases evenly over
                // the disc's area instead of bunching them at the centre.
                float ang = rand(i, 5) * Mth.TWO_PI, dist = r * 0.6f * Mth.sqrt(rand(i, 6));
                Vec3 base = c.add(Mth.cos(ang) * dist, 0, Mth.sin(ang) * dist);
                float height = 1.2f + 0.6f * rand(i, 7);
                // The low end climbs to half the height over the wisp's life, the high end faster
                // with easeOut, so the strand lengthens as it rises.
                Vec3 lo = base.add(0, height * 0.5f * f, 0);
                Vec3 hi = base.add(signed(i, 8) * 0.3, height * (0.35f + 0.65f * Draw.easeOut(f)), signed(i, 9) * 0.3);
                Vec3 bend = lo.lerp(hi, 0.5).add(signed(i, 10) * 0.3, 0, signed(i, 11) * 0.3);
                Paint.strand(d, Tex.TENDRIL, false, lo, bend, hi, 8, 0.15f * (1 - 0.6f * f),
                        SHADOW_WISP, 0.75f * a * Draw.hump(f), age * 0.12f, 0.45f, 0.3f);
            });
        }

        /** Darkness over the view while the caster is inside the shadow. */
        private void closeOver(Draw d, float time) {
            // Rising: nothing before riseAt - 0.5, full black until riseAt + 0.5, clearing by
            // riseAt + 5.5. Otherwise it darkens over ticks 0.5 to 4 and is cut over ticks 7 to 8.
            float dark = rising
                    ? (time < riseAt - 0.5f ? 0f : 1f - Draw.easeOut(Draw.ramp(time, riseAt + 0.5f, riseAt + 5.5f)))
                    : Draw.easeOut(Draw.ramp(time, 0.5f, 4f)) * (1 - Draw.ramp(time, 7, 8));
            if (dark <= 0.004f) {
                return;
            }
            // A sheet of black in front of the camera, sinking out of view as it clears.
            float sink = (1f - (rising ? dark : Math.min(1f, dark * 1.6f))) * 1.6f;
            // 0.3 in front of the camera, moved down along the camera's up axis by sink; a 1.4
            // sprite that close fills the view.
            Vec3 at = d.cam.add(d.look.x * 0.3, d.look.y * 0.3, d.look.z * 0.3)
                    .subtract(d.up.x * sink, d.up.y * sink, d.up.z * sink);
            d.dark(Tex.VOID_CORE).sprite(at, 1.4f, 0f, Draw.argb(0.95f * dark, SHADOW_DEEP));
        }
    }

    // ── Heaven's Thunder ─────────────────────────────────────────────────────────

    /** Two crossing swings, a bolt from a storm cell above, and the slam on the ground. */
    static final class HeavenThunder extends Effect {
        /**
         * Timings in ticks: the right swing starts at RISE, the left at RISE + FALL = 4, the
         * ground slam at SLAM = 5.5; each swing takes SWING ticks.
         */
        private static final float RISE = 0f;

        private static final float FALL = 4f;
        private static final float SLAM = 5.5f;
        private static final float SWING = 1.4f;
        /** The swing planes' lean away from the vertical. */
        private static final float TILT = 0.61086524f;

        /**
         * Debris and the ground patch are built once, on demand, and kept.
         */
        private @Nullable Debris chips;
        private Ground.@Nullable Patch patch;

        HeavenThunder(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(0x101018).at(pos, 24f).strength(0.3f).time(3, 2, 8).play();
        }

        @Override protected void update() {
            // The impact point is recomputed from landing() on every update and render.
            Vec3 hitAt = landing().clear(pos, 1f);
            if (age == 1) {
                EpicC.art(hitAt, targetId, entityId, Draw.UP, 0xFFE870);
            }
            // Tick 5 sends the finisher downward and leaves cracks and sparks at the target's
            // feet, or at the impact point without a target.
            if (age == 5) {
                EpicC.finisher(hitAt, targetId, entityId, new Vec3(0, -1, 0), 0xFFE870);
                Entity foe = target();
                Vec3 g = foe == null ? hitAt : foe.position();
                EpicC.aftermath(g, EpicC.Mark.CRACKS, 2.4f, 120, 0xFFE870, seed + 40, false);
                EpicC.linger(g, EpicC.Mark.SPARKS, 1.6f, 70, 0xFFE870, seed + 44);
            }
        }

        /**
         * Matches the ground scar in slam(), which fades out over life + 12 to life + 22.
         */
        @Override protected int tail() {
            return 22;
        }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 1f);
            float time = time(d);
            Entity foe = target();
            Entity caster = entity();
            Vec3 at = feet(foe, d, hitAt);
            float h = foe == null ? 1.8f : foe.getBbHeight();
            Vec3 m = at.add(0, h * 0.5, 0);
            // Target's horizontal position at the impact point's height.
            Vec3 ground = new Vec3(at.x, hitAt.y, at.z);

            // Forward from the caster to the target, or the caster's view when they overlap.
            Vec3 f = new Vec3(0, 0, 1);
            // Forward runs from caster to target; when they are within 0.2 blocks horizontally
            // that direction is unreliable, so the caster's view is flattened instead.
            if (caster != null) {
                Vec3 to = at.subtract(caster.getPosition(d.partialTick));
                f = flat(to.horizontalDistanceSqr() < 0.04 ? caster.getViewVector(d.partialTick) : to);
            }
            Vec3 right = rightOf(f);
            // UP tipped by TILT towards right and towards left; both stay unit length because UP
            // and right are orthogonal unit vectors.
            Vec3 upRight = Draw.UP.scale(Mth.cos(TILT)).add(right.scale(Mth.sin(TILT)));
            Vec3 upLeft = Draw.UP.scale(Mth.cos(TILT)).subtract(right.scale(Mth.sin(TILT)));

            // ── the right swing ────────────────────────────────────────────────
            swoosh(d, m.subtract(f.scale(0.3)), right, upRight, 1, time, RISE, -115f, 75f);

            // The bloom peaks 0.6 ticks into the right swing, at the target's middle; the swing
            // arc is centred 0.3 back towards the caster and runs from -115 to 75 degrees.
            EpicC.peak(d, m, time - RISE - 0.6f, 0.8f, 0xFFE870, 0.85f * nearFade(d, m, 1.2f, 3f));

            earth(d, ground, upRight, time);

            // A sparkle at the casting hand that fades out over ticks 0.5 to 1.5.
            if (caster != null && time < 1.5f) {
                Vec3 hand = fistAt(caster, d.partialTick, viewedFromInside(d, caster));
                float glint = 1f - Draw.ramp(time, 0.5f, 1.5f);
                d.top(Tex.SPARKLE).sprite(hand, 0.4f * glint, time * 0.3f,
                        Draw.argb(0.9f * glint * nearFade(d, hand, 0.8f, 2f), 0xFFFBE0));
            }

            heavenLine(d, m, time);
            skyCell(d, m, time);

            // ── the left swing ─────────────────────────────────────────────────
            swoosh(d, m.subtract(f.scale(0.3)).add(0, 0.1, 0), right, upLeft, -1, time, RISE + FALL, 115f, -80f);

            // The left swing before this call starts at tick 4, raised 0.1, bowed the other way
            // and running from 115 to -80 degrees.
            slam(d, ground, f, right, time);

            // Each gash opens 0.7 ticks after its swing starts.
            seam(d, m, upRight, time, 0.7f);
            seam(d, m, upLeft, time, 4.7f);
        }

        /** One swing of the blade: an arc in the given plane, turned to face the camera. */
        private void swoosh(Draw d, Vec3 c, Vec3 right, Vec3 up, int bow, float time,
                            float t0, float a0, float a1) {
            // s eases to 1 over SWING ticks from t0; the arc then fades over the next 4 ticks.
            float s = Draw.easeOut(Draw.ramp(time, t0, t0 + SWING));
            float fade = 1f - Draw.ramp(time, t0 + SWING, t0 + SWING + 4f);
            if (s <= 0.01f || fade <= 0) {
                return;
            }
            Vec3 toCam = toCam(d, c);
            // The plane's up direction with its component towards the camera removed, so the arc
            // lies across the screen; when up points almost at the camera nothing is left to draw.
            Vec3 line = up.subtract(toCam.scale(up.dot(toCam)));
            if (line.lengthSqr() < 1.0e-4) {
                return;
            }
            line = line.normalize();
            // The second axis of the screen-facing arc, flipped so its side matches bow: +1 keeps
            // it to the right, -1 to the left.
            Vec3 across = line.cross(toCam).normalize();
            if (across.dot(right) * bow < 0) {
                across = across.reverse();
            }
            float from = a0 * Mth.DEG_TO_RAD;
            // The arc sweeps from a0 to an angle eased towards a1, converted from degrees.
            float to = Mth.lerp(s, a0, a1) * Mth.DEG_TO_RAD;
            // Outer radius is 3.3; the inner one moves from 2.75 at full fade to 1.9 as it fades,
            // so the band widens while vanishing: fade 0.5 gives 2.325.
            float r1 = 3.3f, r0 = Mth.lerp(fade, 2.75f, 1.9f);
            int body = Draw.argb(0.8f * fade, SWOOSH_BODY);
            int light = Draw.argb(fade, 0xFFE870);
            d.alpha(Tex.BLADE_ARC).arc(c, across, line, r0, r1, 0, from, to, 24, 0f, 1f, body, body);
            d.add(Tex.BLADE_ARC).arc(c, across, line, r0, r1, 0, from, to, 24, 0f, 1f, light, light);
            // A hot rim between radii 2.85 and 3.25 on top of the body and light layers.
            int hot = Draw.argb(0.9f * fade, 0xFFFBE0);
            d.add(Tex.BLADE_ARC).arc(c, across, line, r1 - 0.45f, r1 - 0.05f, 0, from, to, 24, 0f, 1f,
                    hot, hot);
        }

        private void earth(Draw d, Vec3 g, Vec3 up, float time) {
            // The ground crack lasts FALL·2.5 = 10 ticks; nothing is drawn after that.
            float k = Draw.ramp(time, 0, FALL * 2.5f);
            if (k >= 1f) {
                return;
            }
            // Rotation is fixed per effect by seed-derived rand(0, 3).
            float spin = rand(0, 3) * 6f;
            // The crack fades as 1 - k², slowly at first, while its glow fades linearly.
            d.alpha(Tex.CRACK).ground(g.add(0, 0.04, 0), 1.8f, spin, Draw.argb(0.7f * (1 - k * k), 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.05, 0), 1.8f, spin, Draw.argb(0.8f * (1 - k), 0xFFE870));

            // Stones thrown up and falling back.
            Paint.burst(time - RISE, 10, 12f, 0.8f, seed + 3, (i, f, age) -> {
                // Stones follow a parabola: height 0.1 + vy·age - 0.035·age². With vy 0.4 they
                // peak at about age 5.7, about 1.24 above the ground.
                Vec3 v = new Vec3(signed(i, 30) * 0.12, 0.3 + 0.2 * rand(i, 31), signed(i, 32) * 0.12);
                Vec3 p = g.add(v.scale(age)).add(0, 0.1 - 0.035 * age * age, 0);
                // Once a stone is below the ground height it is not drawn.
                if (p.y < g.y) {
                    return;
                }
                // Frames cycle through the bare-rock list by index: stone 13 takes the first entry
                // again.
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12f + 0.08f * rand(i, 33), age * 0.3f + i,
                        BARE_ROCK[i % BARE_ROCK.length], 0xFFFFFF, 1f - f);
            });
            // Sparks thrown along the swing plane.
            Paint.burst(time - RISE, 8, 7f, 0.5f, seed + 4, (i, f, age) -> {
                // Sparks fly along the right swing plane's up direction with a little horizontal
                // jitter.
                Vec3 v = up.scale(0.5 + 0.3 * rand(i, 34)).add(signed(i, 35) * 0.15, 0, signed(i, 36) * 0.15);
                Paint.along(d, Tex.STREAK, true, g.add(v.scale(age)), v, 0.3f, 0.05f,
                        i % 2 == 0 ? 0xFFE870 : 0xFFFBE0, 1f - f);
            });
        }

        /** A line from the sky to the target, shown briefly before the bolt. */
        private void heavenLine(Draw d, Vec3 m, float time) {
            // A short beam from tick 3 to tick 4.8, drawn only while k is strictly between 0 and 1
            // and shaped by hump(k).
            float k = Draw.ramp(time, RISE + FALL * 0.75f, RISE + FALL * 1.2f);
            if (k <= 0 || k >= 1f) {
                return;
            }
            float al = Draw.hump(k);
            // The beam comes from 14 blocks above the target's middle, transparent at the sky end
            // and strongest at the target.
            Vec3 sky = m.add(0, 14, 0);
            d.add(Tex.BEAM).line(sky, m, 0.09f, Tex.FULL, false,
                    Draw.argb(0f, 0xFFE870), Draw.argb(0.95f * al, 0xFFE870));
            d.add(Tex.BEAM_CORE).line(sky, m, 0.035f, Tex.FULL, false,
                    Draw.argb(0f, 0xFFFBE0), Draw.argb(1f * al, 0xFFFBE0));
            d.add(Tex.BEAM).line(sky, m, 0.4f, Tex.FULL, false,
                    Draw.argb(0f, 0xFFE870), Draw.argb(0.25f * al, 0xFFE870));
        }

        /** The storm cell above the target and the bolt it drops. */
        private void skyCell(Draw d, Vec3 m, float time) {
            // The storm cell fades in over ticks 1 to 3 and out over 7 to 13.
            float cell = Draw.window(time, 1f, 3f, 7f, 13f);
            if (cell <= 0) {
                return;
            }
            Vec3 sky = m.add(0, 14, 0);
            d.alpha(Tex.VOID_SWIRL).flat(sky, 3.6f, time * 0.05f, Draw.argb(0.8f * cell, 0x101018));
            EpicC.gather(d, seed + 20, sky, null, time, 1f, 3.4f, 3.5f, 0xFFE870, 0.9f);
            // Smoke hangs 1.6 below the cell, animated by Paint.frame over time.
            d.alpha(Tex.SMOKE_PLUME).upright(sky.x, sky.y - 1.6, sky.z, 2.2f, 2.4f,
                    Tex.SMOKE_PLUME.frame(Paint.frame(Tex.SMOKE_PLUME, time, 10f, true)),
                    Draw.argb(0.55f * cell, 0x18181E));
            // The bolt fades in over ticks 3.4 to 3.8 and out over 4.6 to 5.6, ending just as the
            // slam begins.
            float bolt = Draw.window(time, 3.4f, 3.8f, 4.6f, 5.6f);
            if (bolt > 0) {
                Bolt.strike(d, seed + 9, (int) time, sky, m, 1f, 0.17f, 0xFFE870, bolt, false);
                d.add(Tex.GLOW).sprite(sky, 3f, 0, Draw.argb(0.4f * bolt, 0xFFE870));
                d.add(Tex.GLOW).sprite(m, 1.4f, 0, Draw.argb(0.6f * bolt * nearFade(d, m, 1.2f, 3f), 0xFFF8C0));
            }
        }

        private void slam(Draw d, Vec3 g, Vec3 fwd, Vec3 right, float time) {
            // Two scorched lines on the ground along the swing planes.
            float scar = Draw.window(time, SLAM, SLAM + 1, life + 12, life + 22);
            if (scar > 0) {
                // The hot glow cools over ticks SLAM+2 to SLAM+16.
                float hot = 1f - Draw.ramp(time, SLAM + 2, SLAM + 16);
                for (int k = -1; k <= 1; k += 2) {
                    // Two ground lines: right turned by TILT towards forward (k = 1) or backward
                    // (k = -1), each 3.6 blocks long through the impact point.
                    Vec3 along = right.scale(Mth.cos(TILT)).add(fwd.scale(k * Mth.sin(TILT)));
                    Vec3 a0 = g.add(along.scale(-1.8)).add(0, 0.04, 0);
                    Vec3 a1 = g.add(along.scale(1.8)).add(0, 0.04, 0);
                    EpicB.flatStreak(d.alpha(Tex.BEAM), a0, a1, Draw.UP, 0.28f,
                            Draw.argb(0.7f * scar, 0x2A2010), Draw.argb(0.7f * scar, 0x2A2010));
                    if (hot > 0) {
                        EpicB.flatStreak(d.add(Tex.BEAM), a0, a1, Draw.UP, 0.2f,
                                Draw.argb(0.8f * hot, 0xFFE870), Draw.argb(0.8f * hot, 0xFFE870));
                        EpicB.flatStreak(d.add(Tex.BEAM_CORE), a0, a1, Draw.UP, 0.06f,
                                Draw.argb(0.8f * hot * hot, 0xFFFBE0), Draw.argb(0.8f * hot * hot, 0xFFFBE0));
                    }
                }
            }

            // Cracks laid on the sampled ground along the same lines.
            if (patch == null && level != null) {
                // Sampled once, on the first render with a level; without a level the cracks below
                // are skipped.
                patch = Ground.sample(level, g, 4f, 12);
            }
            if (patch != null && time >= SLAM) {
                for (int k = -1; k <= 1; k += 2) {
                    Vec3 along = right.scale(Mth.cos(TILT)).add(fwd.scale(k * Mth.sin(TILT)));
                    // Yaw of the line in the XZ plane, so the crack decals follow it.
                    float spin = (float) Math.atan2(along.z, along.x);
                    // Three cracks per line at -1.2, 0 and 1.2 along it, each turned by a further
                    // j radians so they do not repeat.
                    for (int j = -1; j <= 1; j++) {
                        Vec3 c = g.add(along.scale(j * 1.2));
                        EpicB.scar(d, patch, Tex.CRACK, false, c, 1.15f, spin + j, time, SLAM,
                                1f, life + 20, 0x2A2010, 0.8f);
                        EpicB.scar(d, patch, Tex.CRACK_GLOW, true, c, 1.15f, spin + j, time, SLAM,
                                0.5f, 21.5f, 0xFFE870, 0.9f);
                    }
                }
            }
            // The debris is created at the slam tick, once, and then drawn with time counted from
            // the slam.
            if (chips == null && time >= SLAM && level != null) {
                chips = new Debris(level, g, seed + 12, 16, 0.2f, 0.45f, 0.16f);
            }
            if (chips != null) {
                chips.draw(d, time - SLAM, 1f);
            }
            // The slam flash, shockwave and cracks last FALL·3 = 12 ticks from SLAM.
            float k = Draw.ramp(time, SLAM, SLAM + FALL * 3f);
            if (k <= 0 || k >= 1f) {
                return;
            }

            float spin = rand(0, 4) * 6f;
            Paint.flash(d, g.add(0, 0.4, 0), 2.4f, 0xFFFBE0, 1f - Draw.ramp(time, SLAM, SLAM + 4));
            EpicC.peak(d, g.add(0, 0.6, 0), time - SLAM, 1.4f, 0xFFE870, nearFade(d, g, 1.5f, 3.5f));
            // The shockwave grows to 2.6·size with easeOut while its alpha falls as (1 - k)².
            Paint.shockwave(d, g, size * 2.6f * Draw.easeOut(k), 0, 0xFFE870,
                    0.5f * (1 - k) * (1 - k));
            d.alpha(Tex.CRACK).ground(g.add(0, 0.04, 0), size * 1.4f, spin, Draw.argb(0.75f * (1 - k * k), 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.05, 0), size * 1.4f, spin, Draw.argb(0.8f * (1 - k), 0xFFE870));

            // Sparks skimming out along the ground.
            Paint.burst(time - SLAM, 14, 9f, 0.6f, seed + 5, (i, f, age) -> {
                // Sparks skim outward in random horizontal directions at 0.56 per tick with a
                // small upward part.
                float ang = rand(i, 37) * Mth.TWO_PI;
                Vec3 v = new Vec3(Mth.cos(ang) * 0.56, 0.08 + 0.12 * rand(i, 38), Mth.sin(ang) * 0.56);
                Paint.along(d, Tex.STREAK, true, g.add(0, 0.2, 0).add(v.scale(age)), v, 0.3f, 0.05f,
                        i % 2 == 0 ? 0xFFE870 : 0xFFFBE0, 1f - f);
            });
        }

        /** A gash along a swing plane through the target, opening and closing again. */
        private void seam(Draw d, Vec3 m, Vec3 along, float time, float t0) {
            float age = time - t0;
            if (age <= 0) {
                return;
            }
            // The gash opens over 0.8 ticks to a half length of 1.7.
            float open = Draw.easeOut(Draw.ramp(age, 0, 0.8f));
            // Between ages 12 and 16 the width narrows to 20%, and from 15 to 20 it fades out.
            float close = Draw.ramp(age, 12, 16);
            float fade = 1f - Draw.ramp(age, 15, 20);
            float halfLen = 1.7f * open;
            float w = 0.62f * (1f - 0.8f * close);
            sliver(d.alpha(Tex.BEAM), m, along, halfLen, w, THUNDER_BODY, 0.6f * fade);
            // The hot core runs 95% of the length at 40% of the width.
            sliver(d.add(Tex.BEAM), m, along, halfLen * 0.95f, w * 0.4f, 0xFFFBE0, 0.9f * fade);
        }
    }

    // ── Chakram ──────────────────────────────────────────────────────────────────

    /**
     * A disc with a path, not a flying entity: the position is computed from
     * the effect's age, so the out and back legs are one curve.
     */
    static final class Chakram extends Effect {
        /**
         * Maximum number of recorded past positions.
         */
        private static final int TRAIL = 14;
        private static final float TILT = 0.43633232f;

        /** Where it has been, newest first. */
        private final List<Vec3> path = new ArrayList<>();
        /**
         * Sign of the spin: param above 0 gives 1, anything else -1; it sets the flight curve's
         * handedness and the blade's turning direction.
         */
        private final int spin;
        /** Who it has cut on each leg: both legs can cut the same one. */
        private final Set<Integer> cutOut = new HashSet<>(),
                cutBack = new HashSet<>();

        Chakram(Vfx.CueS2C c) {
            super(c);
            spin = param > 0 ? 1 : -1;
            Screen.fov(3f).at(pos, 12f).time(1, 1, 4).play();
        }

        /**
         * Position on the curve at a time; home is 0.4 below the owner's eyes, or the cast point
         * without an owner, so the return leg ends at the moving owner.
         */
        private Vec3 at(float time, float partial) {
            Entity owner = entity();
            Vec3 home = owner == null ? pos : owner.getEyePosition(partial).subtract(0, 0.4, 0);
            // time / life clamped to 0..1, so any time past life leaves the disc at the curve's
            // end.
            return Vfx.chakramAt(pos, home, dir, spin, Draw.clamp01(time / life), size);
        }

        @Override protected int tail() {
            return 5;
        }

        @Override protected void update() {
            // After the flight no new points are added and the oldest is dropped each tick, so a
            // full 14-point trail drains in 14 ticks.
            if (age > life) {
                // Shrink the trail once the flight is over.
                if (!path.isEmpty()) {
                    path.remove(path.size() - 1);
                }
                return;
            }
            Vec3 c = at(age, 1f);
            // Newest position first; the list is cut back to TRAIL from the old end.
            path.add(0, c);
            while (path.size() > TRAIL) {
                path.remove(path.size() - 1);
            }
            cuts(c);
        }

        /** Marks each living entity within reach of the disc once per leg, the owner excluded. */
        private void cuts(Vec3 c) {
            if (level == null || age < 1) {
                return;
            }
            // The first half of life is the out leg: with life 20, ages 1 to 9 use cutOut and 10
            // on use cutBack.
            Set<Integer> cut = age < life * 0.5f ? cutOut : cutBack;
            // A coarse 3-block box around the disc; the exact distance test follows.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(3))) {
                if (e.getId() == entityId || !e.isAlive() || e.isSpectator()) {
                    continue;
                }
                // Distance from the disc to the bounding box, not to the entity's position.
                AABB box = e.getBoundingBox();
                // Per-axis distance from the disc to the box, 0 on any axis where the disc lies
                // inside its range.
                double dx = Math.max(box.minX - c.x, Math.max(0, c.x - box.maxX));
                double dy = Math.max(box.minY - c.y, Math.max(0, c.y - box.maxY));
                double dz = Math.max(box.minZ - c.z, Math.max(0, c.z - box.maxZ));
                // Squared distance over 1.44 means more than 1.2 blocks from the box: a disc 0.5
                // beyond one face and inside the other two ranges has 0.25 and cuts.
                if (dx * dx + dy * dy + dz * dz > 1.44) {
                    continue;
                }
                // add returns false when this leg already cut the entity, so each leg marks it
                // once.
                if (!cut.add(e.getId())) {
                    continue;
                }
                // The art points from the disc towards the box centre.
                Vec3 hit = box.getCenter();
                EpicC.art(hit, e.getId(), entityId, hit.subtract(c), CHAKRAM_BLADE);
                EpicC.linger(e.position(), EpicC.Mark.LEAVES, 1.1f, 80, CHAKRAM_WIND, seed + e.getId());
            }
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            Entity owner = entity();
            // Clamped flight time holds the disc at the end point once the flight is over.
            float flight = Math.min(time, life);
            Vec3 c = at(flight, d.partialTick);

            if (time <= life) {
                // Two fainter copies behind it, only while in flight.
                for (int k = 2; k >= 1; k--) {
                    // Copies trail by 1.5 and 3 ticks at alpha 0.35 and 0.175; a copy waits until
                    // its own time passes 0.5.
                    float back = flight - 1.5f * k;
                    if (back > 0.5f) {
                        disc(d, at(back, d.partialTick), time, back, 0.35f / k);
                    }
                }
                disc(d, c, time, flight, 1f);
            }

            trail(d, c, time);
            leaves(d, time);

            // A glyph ring at launch, growing from radius 0.5 to 1 as it fades out over 4 ticks.
            float glyph = 1f - Draw.ramp(time, 0, 4);
            if (glyph > 0 && dir.lengthSqr() > 1.0e-6) {
                EpicB.glyphRing(d, pos, dir.normalize(), 0.5f + 0.5f * (1 - glyph), 0.06f,
                        time * 0.2f * spin, CHAKRAM_BACK, CHAKRAM_WIND, 0.8f * glyph
                                * nearFade(d, pos, 0.8f, 2f));
            }

            // Caught: a flash at the hand as it returns.
            float caught = Draw.ramp(time, life, life + 4);
            // Flash during the 4 ticks after life; smaller, and pushed 0.7 along the view, when
            // seen from inside the owner.
            if (caught > 0 && caught < 1 && owner != null) {
                boolean inside = viewedFromInside(d, owner);
                Vec3 hand = owner.getEyePosition(d.partialTick).subtract(0, 0.4, 0);
                if (inside) {
                    hand = hand.add(owner.getViewVector(d.partialTick).scale(0.7));
                }
                Paint.flash(d, hand, inside ? 0.3f : 0.85f, CHAKRAM_BLADE, 1f - caught);
            }
        }

        private void disc(Draw d, Vec3 c, float time, float flight, float alpha) {
            // The disc fades in over 1.5 ticks and out in the last tick of life, and thins close
            // to the camera.
            float a = alpha * Draw.window(time, 0, 1.5f, life - 1, life) * nearFade(d, c, 0.7f, 2.2f);
            if (a <= 0.004f) {
                return;
            }
            // Roughly along the arc's tangent.
            Vec3 f = at(flight + 0.5f, d.partialTick).subtract(at(flight - 0.5f, d.partialTick));
            f = f.lengthSqr() > 1.0e-6 ? f.normalize()
                    : dir.lengthSqr() > 1.0e-6 ? dir.normalize() : new Vec3(0, 0, 1);
            Vec3 toCam = toCam(d, c);
            // Tilted towards the camera, and turned to face it when seen head-on, so it is never edge-on.
            Vec3 side = toCam.subtract(f.scale(f.dot(toCam)));
            Vec3 n = side.lengthSqr() < 1.0e-6 ? Draw.UP : side.normalize();
            // Tilted upward by TILT from that normal, then normalised.
            n = n.scale(Mth.cos(TILT)).add(0, Mth.sin(TILT), 0).normalize();
            // As the view comes round to head-on (|f·toCam| from 0.55 to 0.8) the normal turns
            // fully to the camera.
            n = n.lerp(toCam, Draw.ramp((float) Math.abs(f.dot(toCam)), 0.55f, 0.8f));
            n = n.lengthSqr() < 1.0e-6 ? toCam : n.normalize();

            // Radius grows from 0.56 to 1.4 over the first 2 ticks.
            float rad = 1.4f * (0.4f + 0.6f * Draw.easeOut(Draw.ramp(time, 0, 2)));
            // The blade turns 0.9 radians per tick, against the sign of spin; the wind layer below
            // turns at 65% of that.
            float turn = -time * 0.9f * spin;
            d.alpha(Tex.GLOW).disc(c, n, rad * 0.91f, 0, Tex.FULL, Draw.argb(0.35f * a, CHAKRAM_BACK));
            d.add(Tex.GLOW).disc(c, n, rad * 1.7f, 0, Tex.FULL, Draw.argb(0.22f * a, CHAKRAM_BLADE));
            d.add(Tex.CHAKRAM).disc(c, n, rad, turn, Tex.FULL, Draw.argb(0.95f * a, CHAKRAM_BLADE));
            d.add(Tex.CHAKRAM).disc(c, n, rad * 0.97f, turn, Tex.FULL, Draw.argb(0.45f * a, Draw.whiter(CHAKRAM_BLADE, 0.8f)));
            // Wind about the ring, turning slower than the blade.
            d.add(Tex.GUST).disc(c, n, rad * 1.25f, turn * 0.65f, Tex.FULL, Draw.argb(0.4f * a, 0xE8FFF4));
            // Only the main disc, drawn at alpha 1, gets the bright core; the fainter copies do
            // not.
            if (alpha >= 1f) {
                d.add(Tex.GLOW_CORE).sprite(c, rad * 0.4f, 0, Draw.argb(0.7f * a, 0xF0FFF8));
            }
        }

        private void trail(Draw d, Vec3 head, float time) {
            int n = path.size();
            if (n < 1) {
                return;
            }
            // After the flight the whole trail fades out over 4 ticks.
            float end = time > life ? 1f - Draw.ramp(time, life, life + 4) : 1f;
            // Point 0 is the interpolated disc position, followed by the recorded path newest
            // first.
            Vec3[] pts = new Vec3[n + 1];
            pts[0] = head;
            for (int i = 0; i < n; i++) {
                pts[i + 1] = path.get(i);
            }
            float[] w = new float[n + 1];
            float[] along = new float[n + 1];
            int[] light = new int[n + 1];
            int[] shade = new int[n + 1];
            float dist = 0;
            for (int i = 0; i <= n; i++) {
                if (i > 0) {
                    dist += (float) pts[i].distanceTo(pts[i - 1]);
                }
                // k is 0 at the disc and 1 at the oldest point: width falls from 0.95 to 0.24 and
                // alpha linearly to 0.
                float k = (float) i / n;
                float fade = (1 - k) * end * nearFade(d, pts[i], 0.8f, 2.5f);
                w[i] = 0.95f * (1 - 0.75f * k);
                // Texture runs at 0.3 per block of trail and scrolls back 0.15 per tick.
                along[i] = dist * 0.3f - time * 0.15f;
                light[i] = Draw.argb(0.7f * fade, CHAKRAM_WIND);
                shade[i] = Draw.argb(0.3f * fade, CHAKRAM_SHADE);
            }
            // Shade layer first, then the light layer on the same points.
            d.alpha(Tex.WIND).ribbon(pts, n + 1, w, shade, along, true);
            d.add(Tex.WIND).ribbon(pts, n + 1, w, light, along, true);
        }

        /** Leaves shed along the path, drifting down. */
        private void leaves(Draw d, float time) {
            // Each leaf starts at the disc's position at tick i·2, then falls 0.7 over its life
            // while swaying by up to 0.3.
            Paint.stream(time, 2f, 16f, life - 2f, (i, f, age) -> {
                // Where the disc was when the leaf came off.
                Vec3 from = at(i * 2f, 1f);
                // Sideways sway grows with f, and the phase is offset by i so leaves do not move
                // in step.
                Vec3 p = from.add(signed(i, 1) * 0.35 + Mth.sin(age * 0.35f + i) * 0.3 * f,
                        -0.7 * f, signed(i, 2) * 0.35 + Mth.cos(age * 0.3f + i) * 0.3 * f);
                float al = 0.9f * (1 - f) * nearFade(d, p, 0.5f, 1.5f);
                d.alpha(Tex.LEAF).sprite(p, 0.18f, age * 0.25f * ((i & 1) == 0 ? 1 : -1) + i,
                        Draw.argb(al, 0xFFFFFF));
            });
        }
    }

    // ── Flame Punch ──────────────────────────────────────────────────────────────

    /** A flaming cone thrown from the fist, with a fire trail behind it. */
    static final class LionPunch extends Flyer {

        /** Whether it landed on a living body; read once. */
        private @Nullable Boolean onBody;

        LionPunch(Vfx.CueS2C c) {
            // The 9 is passed to Flyer, whose meaning is not set here.
            super(c, 9);
            Screen.fov(6f).at(pos, 16f).time(1, 1, 5).play();
        }

        @Override protected void render(Draw d) {
            // Overall alpha from the flyer's alive state; every layer below is scaled by it.
            float a = alive(d);
            float time = time(d);
            Vec3 h = head(d);
            // After landing the head is moved to the clear point the landing reports.
            if (landed) {
                h = landedAt().clear(h, 1f);
            }
            // Travel from velocity, then cast direction, then +Z when both are near zero.
            Vec3 n = v.lengthSqr() > 1.0e-8 ? v.normalize()
                    : dir.lengthSqr() > 1.0e-8 ? dir.normalize() : new Vec3(0, 0, 1);
            Entity caster = entity();
            // One trail sample shared by all three layers so they lie on the same line.
            Vec3[] pts = trail(d, 9);

            // Dark wide layer, additive flame layer scrolling faster with a 0.37 texture offset,
            // and a thin static hot core.
            EvolvedFxB.flameTrail(d, d.alpha(Tex.FLAME_STREAK), pts, 0.7f, BREAK_DARK,
                    0.6f * a, -time * 0.35f);
            EvolvedFxB.flameTrail(d, d.add(Tex.FLAME_STREAK), pts, 0.45f, BREAK_LIGHT,
                    0.55f * a, -time * 0.5f + 0.37f);
            EvolvedFxB.flameTrail(d, d.add(Tex.BEAM), pts, 0.12f, BREAK_HOT, 0.6f * a, 0);
            // A ring at every third recorded point from index 2; towards the tail they widen from
            // 0.7 to 1.95 and fade.
            for (int i = 2; i < path.size(); i += 3) {
                float k = (float) i / path.size();
                Vec3 p = path.get(i);
                // Normal 80% along travel and 20% towards the camera, so a ring is never seen
                // exactly edge-on.
                Vec3 rn = n.scale(0.8).add(toCam(d, p).scale(0.2)).normalize();
                float ra = a * (1 - k) * nearFade(d, p, 1f, 3f);
                d.alpha(Tex.RING_SOFT).disc(p, rn, 0.7f + 1.25f * k, 0, Tex.FULL,
                        Draw.argb(0.35f * ra, BREAK_DARK));
                d.add(Tex.RING_SOFT).disc(p, rn, 0.7f + 1.25f * k, 0, Tex.FULL,
                        Draw.argb(0.5f * ra, BREAK_LIGHT));
            }

            // The head grows as it flies, and swells further as it fades on impact.
            float grow = Draw.easeOutBack(Draw.ramp(time, 0, 2.5f));
            // easeOutBack overshoots, so the head grows to about 1.4 with a brief swell; after
            // landing it swells up to 1.35× more as alpha falls.
            float s = 1.4f * (0.45f + 0.55f * grow) * (landed ? 1f + 0.35f * (1f - a) : 1f);
            float near = nearFade(d, h, 1.3f, 3.2f) * a;
            if (near > 0.004f) {
                // The cone tip sits 0.9·s ahead of the head and the cone opens backward along
                // -travel.
                Vec3 tip = h.add(n.scale(0.9 * s));
                Vec3 back = n.reverse();
                // Three nested cones: a dark shell, a wider flame layer scrolling with time, and a
                // narrower hot core.
                Volume.cone(d.alpha(Tex.BEAM), tip, back, 2f * s, 0.75f * s, 16, 0.46f, 0.08f, Draw.argb(0.9f * near, BREAK_DARK), Draw.argb(0f, BREAK_DARK));
                Volume.cone(d.add(Tex.FLAME_STREAK), tip, back, 2.1f * s, 0.85f * s, 16, time * 0.25f, 3f, Draw.argb(0.95f * near, BREAK_LIGHT), Draw.argb(0f, BREAK_BODY));
                Volume.cone(d.add(Tex.BEAM), tip, back, 1.2f * s, 0.35f * s, 12, 0.46f, 0.08f, Draw.argb(near, BREAK_HOT), Draw.argb(0f, BREAK_HOT));
                d.add(Tex.GLOW_CORE).sprite(tip, 0.55f * s, 0, Draw.argb(near, 0xFFF6EC));
                // After landing the glow brightens up to 2× as the head fades.
                d.add(Tex.GLOW).sprite(h, 1.8f * s, 0, Draw.argb(0.35f * near * (landed ? 1f + (1f - a) : 1f), BREAK_LIGHT));
            }

            // The fist glow is drawn for the first 7 ticks and the peak for the first 6.
            if (caster != null && time < 7f) {
                fist(d, caster, n, time);
            }

            if (landed) {
                brokeOn(d);
            }

            if (caster != null && time < 6f) {
                boolean inside = viewedFromInside(d, caster);
                Vec3 at = fistAt(caster, d.partialTick, inside);
                EpicC.peak(d, at, time, inside ? 0.18f : 0.55f, BREAK_LIGHT,
                        inside ? 0.5f : 1f);
            }
        }

        /** The burst where it landed, skipped when it landed on a living body. */
        private void brokeOn(Draw d) {
            if (onBody == null) {
                // One look, on the first render after landing, for a living entity other than the
                // caster within 1.8 of the landing point; the result is cached in onBody.
                onBody = level != null && !level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(p, p).inflate(1.8),
                        e -> e.getId() != entityId && e.isAlive()).isEmpty();
            }
            // A landing on a body draws no burst.
            if (onBody) {
                return;
            }
            Ending e = landedAt();
            // Ticks since landing, with the partial tick for smooth motion.
            float since = landedAge + d.partialTick;
            // k falls from 1 to 0 over 7 ticks while the shockwave grows from 1.1 to 1.9.
            float k = 1f - Draw.ramp(since, 0, 7);
            e.burstAt(d, e.clear(p, 0.9f), Tex.SHOCKWAVE, true, 1.1f + 0.8f * (1f - k),
                    since * 0.1f, Tex.FULL, BREAK_LIGHT, 0.8f * k);
            Paint.flash(d, e.clear(p, 0.7f), 1.1f, BREAK_LIGHT, k);
            e.shell(d, seed + 9, since, 8f, 14, 1.6f, BREAK_LIGHT, 1f);
            // Sparks spray only when the landing met something rather than open air.
            if (!e.air()) {
                e.spray(d, Tex.SPARK, true, seed + 11, since, 9f, 16, 1.5f, 0.05f, BREAK_HOT, 1f);
            }
        }

        private void fist(Draw d, Entity caster, Vec3 n, float time) {
            // Fades in over 0.8 ticks and out over ticks 3.5 to 7.
            float w = Draw.window(time, 0, 0.8f, 3.5f, 7f);
            if (w <= 0.004f) {
                return;
            }
            boolean inside = viewedFromInside(d, caster);
            Vec3 at = fistAt(caster, d.partialTick, inside);
            // From inside the caster the fist glow is smaller (0.26 against 0.45) and dimmer
            // (×0.7).
            float s = inside ? 0.26f : 0.45f;
            float fa = w * (inside ? 0.7f : 1f);
            d.alpha(Tex.GLOW).sprite(at, s * 0.9f, 0, Draw.argb(0.5f * fa, BREAK_DARK));
            d.add(Tex.GLOW).sprite(at, s * 1.2f, 0, Draw.argb(0.6f * fa, BREAK_LIGHT));
            d.add(Tex.GLOW_CORE).sprite(at, s * 0.35f, 0, Draw.argb(0.8f * fa, BREAK_HOT));
            // Flames licking up around the fist.
            for (int k = 0; k < 5; k++) {
                // Five flames spaced 72 degrees apart, the ring turning 0.5 radians per tick, on a
                // circle of radius 0.5·s set 0.4·s below the fist.
                float ang = k * Mth.TWO_PI / 5 + time * 0.5f;
                Vec3 base = at.add(Mth.cos(ang) * s * 0.5, -s * 0.4, Mth.sin(ang) * s * 0.5);
                // Frame time offset by k·3.1 so the five flames are not animated in step.
                Paint.flame(d, Tex.WISP, true, base, s * 0.3f, s * 1.1f,
                        Paint.frame(Tex.WISP, time + k * 3.1f, 24, true), BREAK_LIGHT, 0.65f * fa);
            }
        }
    }

    // ── Lion Head Hit ────────────────────────────────────────────────────────────

    /** The impact on the struck body: a cracked star, rings, debris and a scorched trench. */
    static final class LionHit extends Effect {

        private @Nullable Debris chips;

        LionHit(Vfx.CueS2C c) {
            super(c);
            EpicC.finisher(pos, entityId, -1, dir, BREAK_LIGHT);
            Screen.haze(0.25f).at(pos, 12f).time(0, 3, 5).play();
        }

        @Override protected void update() {
            // At tick 1 a scorch mark goes at the struck entity, and a second 2.6 blocks further
            // along the blow's horizontal direction.
            Vec3 hitAt = landing().clear(pos, 0.8f);
            if (age == 1) {
                Entity e = entity();
                Vec3 g = e == null ? hitAt : e.position();
                EpicC.aftermath(g, EpicC.Mark.SCORCH, 1.6f, 120, BREAK_LIGHT, seed + 30, false);
                // Burned into the ground behind what it struck as well.
                if (dir.lengthSqr() > 1.0e-6) {
                    EpicC.linger(g.add(flat(dir).scale(2.6)), EpicC.Mark.SCORCH, 1f, 110, BREAK_LIGHT, seed + 34);
                }
            }
        }

        @Override protected int tail() {
            return 24;
        }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.8f);
            float time = time(d);
            Entity e = entity();
            Vec3 c = middle(e, d, hitAt);
            // Blow direction from dir, or straight away from the camera when dir is near zero.
            Vec3 n = dir.lengthSqr() > 1e-6 ? dir.normalize() : toCam(d, c).reverse();

            // The star sits on the side of the body facing the camera.
            Vec3 tc = toCam(d, c);
            // The star sits 0.6 from the middle on the camera side, in the plane facing the
            // camera.
            Vec3 front = c.add(tc.scale(0.6));
            Vec3[] fp = plane(tc);
            // Full over ticks 0.5 to 3, gone by tick 8, and thinned near the camera.
            float star = Draw.window(time, 0, 0.5f, 3f, 8f) * nearFade(d, c, 1.2f, 3f);
            if (star > 0.004f) {
                for (int k = 0; k < 9; k++) {
                    // Nine rays 40 degrees apart, each shifted by up to 0.4·rand.
                    float ang = k * Mth.TWO_PI / 9 + rand(k, 70) * 0.4f;
                    // Ray length 1.5·(0.8 + 0.7·rand), growing from 60% to 100% over the first 2
                    // ticks.
                    float len = 1.5f * (0.8f + 0.7f * rand(k, 71))
                            * (0.6f + 0.4f * Draw.easeOut(Draw.ramp(time, 0, 2)));
                    Vec3 out = fp[0].scale(Mth.cos(ang)).add(fp[1].scale(Mth.sin(ang)));
                    Vec3 a0 = front.add(out.scale(0.15));
                    Vec3 a1 = front.add(out.scale(len));
                    // A kink up to 0.08 off the midpoint in the star's plane; each ray is two
                    // lines meeting there.
                    Vec3 kink = a0.lerp(a1, 0.5).add(fp[0].scale(0.08 * signed(k, 72)))
                            .add(fp[1].scale(0.08 * signed(k, 73)));
                    // Two segments so the kink is in the shape.
                    d.alpha(Tex.BEAM).line(a0, kink, 0.12f, Tex.FULL, false,
                            Draw.argb(0.8f * star, BREAK_DARK), Draw.argb(0.8f * star, BREAK_DARK));
                    d.alpha(Tex.BEAM).line(kink, a1, 0.09f, Tex.FULL, false,
                            Draw.argb(0.8f * star, BREAK_DARK), Draw.argb(0f, BREAK_DARK));
                    d.add(Tex.BEAM).line(a0, kink, 0.07f, Tex.FULL, false,
                            Draw.argb(star, BREAK_HOT), Draw.argb(0.9f * star, BREAK_LIGHT));
                    d.add(Tex.BEAM).line(kink, a1, 0.055f, Tex.FULL, false,
                            Draw.argb(0.9f * star, BREAK_LIGHT), Draw.argb(0f, BREAK_LIGHT));
                }
                d.add(Tex.GLOW_CORE).sprite(front, 0.75f, 0, Draw.argb(star, BREAK_HOT));
            }

            // Ring expansion over ticks 1 to 11: radius 0.7 to 2.5, fading with it.
            float b = Draw.ramp(time, 1f, 11f);
            // Ring normal 75% along the blow and 25% towards the camera.
            Vec3 rn = n.scale(0.75).add(tc.scale(0.25)).normalize();
            if (b > 0 && b < 1f) {
                float r = 0.7f + 1.8f * Draw.easeOut(b);
                d.alpha(Tex.RING_SOFT).disc(c, rn, r, 0, Tex.FULL, Draw.argb(0.35f * (1f - b), BREAK_DARK));
                d.add(Tex.RING_SOFT).disc(c, rn, r, 0, Tex.FULL, Draw.argb(0.45f * (1f - b), BREAK_LIGHT));
                d.add(Tex.SHOCKWAVE).disc(c, rn, 0.8f + 1.8f * Draw.easeOut(b), time * 0.05f, Tex.FULL,
                        Draw.argb(0.35f * (1f - b), BREAK_LIGHT));
            }
            // The flare shrinks to 60% over ticks 2 to 7 and fades out by tick 7.
            Paint.flare(d, c, 1.5f * (1f - 0.4f * Draw.ramp(time, 2f, 7f)), time * 0.05f, BREAK_HOT,
                    0.85f * Draw.window(time, 0, 1f, 3f, 7f));
            EpicC.peak(d, front, time, 0.8f, BREAK_LIGHT, nearFade(d, c, 1.2f, 3f));
            EvolvedFxB.trench(d, e, n, time);

            if (chips == null && e != null && level != null) {
                // Debris made once, 1 block ahead of the struck entity's feet along the blow.
                chips = new Debris(level, e.position().add(flat(n).scale(1.0)), seed + 3, 12, 0.18f, 0.4f, 0.15f);
            }
            if (chips != null) {
                chips.draw(d, time, 1f);
            }

            // Streaks fanning out around the ring.
            Vec3[] pl = plane(rn);
            // Twelve streaks from tick 1, spaced 30 degrees round the ring and leaning 0.25 along
            // the blow, travelling from 0.5 to 3.7 out.
            Paint.burst(time - 1f, 12, 9f, 0.5f, seed, (i, f, age) -> {
                float ang1 = i * Mth.TWO_PI / 12 + signed(i, 1) * 0.15f;
                Vec3 out1 = pl[0].scale(Mth.cos(ang1)).add(pl[1].scale(Mth.sin(ang1))).add(n.scale(0.25)).normalize();
                Vec3 p = c.add(out1.scale(0.5 + 3.2 * Draw.easeOut(f)));
                Paint.along(d, Tex.STREAK, true, p, out1, 0.5f * (1f - 0.5f * f), 0.09f,
                        i % 2 == 0 ? BREAK_LIGHT : BREAK_HOT, 1f - f);
            });
        }
    }

    /** A scorched trench on the ground under the struck entity, along the blow's direction. */
    private static void trench(Draw d, @Nullable Entity e, Vec3 n, float time) {
        // Without an entity there is no ground position to use.
        if (e == null) {
            return;
        }
        // Fades in over 2 ticks and out over ticks 26 to 36.
        float a = Draw.window(time, 0, 2f, 26f, 36f);
        if (a <= 0f) {
            return;
        }
        Vec3 g = e.getPosition(d.partialTick).add(0, 0.04, 0);
        Vec3 along = flat(n);
        // The trench runs from 1 block behind to 3 ahead of the entity's feet along the blow,
        // following the entity each frame.
        Vec3 a0 = g.subtract(along.scale(1)), a1 = g.add(along.scale(3));
        EpicB.flatStreak(d.alpha(Tex.BEAM), a0, a1, Draw.UP, 0.7f, Draw.argb(0.7f * a, 0x2A1A0A), Draw.argb(0.3f * a, 0x2A1A0A));
        // The hot layers cool over ticks 2 to 14; the core uses hot², so it dims first.
        float hot = 1f - Draw.ramp(time, 2, 14);
        if (hot > 0) {
            EpicB.flatStreak(d.add(Tex.BEAM), a0, a1, Draw.UP, 0.45f, Draw.argb(0.65f * hot, BREAK_LIGHT), Draw.argb(0.2f * hot, BREAK_LIGHT));
            EpicB.flatStreak(d.add(Tex.BEAM_CORE), a0, a1, Draw.UP, 0.12f, Draw.argb(0.7f * hot * hot, BREAK_HOT), Draw.argb(0.2f * hot * hot, BREAK_HOT));
        }
    }

    // ── Garuda Dive ──────────────────────────────────────────────────────────────

    /** The dive, with wing streaks, shed feathers and spread wings; or, as the rake, two claw strikes. */
    static final class GarudaDive extends Follow {

        private static final int TRAIL = 12;
        /** Wing sprite half extents, blocks. */
        private static final float WING_HALF_W = 2.6f, WING_HALF_H = 1.3f;
        /** UVs flipped horizontally. */
        private static final float[] MIRROR = { 1, 0, 0, 1 };

        /** Feather-tip positions on the wing sprite as (u, v) pairs for the left half. */
        private static final float[] TIPS = {
            0.018f, 0.178f, 0.064f, 0.395f, 0.096f, 0.445f, 0.127f, 0.496f,
            0.156f, 0.527f, 0.189f, 0.566f, 0.238f, 0.625f
        };

        /** The rake variant instead of the dive. */
        private final boolean rake;
        /** Shed feathers: where they left, newest first, and when. */
        private final List<Vec3> shed = new ArrayList<>();
        /**
         * Parallel to shed: the age at which each point was recorded, also newest first.
         */
        private final List<Integer> shedAt = new ArrayList<>();
        /**
         * Recent poses for the afterimages; the 8 is passed to Afterimages.
         */
        private final Afterimages after = new Afterimages(8);

        GarudaDive(Vfx.CueS2C c) {
            super(c, 12);
            // param above 0.5 picks the rake; the rake strikes at once, the dive plays a radial
            // screen effect.
            rake = param > 0.5f;
            if (rake) {
                rakeFrame();
            } else {
                Screen.radial(0.25f).at(pos, 6f).time(0, 4, 4).play();
            }
        }

        private void rakeFrame() {
            EpicC.art(pos, entityId, -1, null, FREY_GLOW);
        }

        @Override protected void update() {
            if (rake) {
                // The second claw.
                if (age == 3) {
                    rakeFrame();
                }
                // Rake: claw art now and at tick 3, cracks at tick 1, and none of the dive's
                // tracking.
                if (age == 1) {
                    Entity e = entity();
                    EpicC.linger(e == null ? pos : e.position(), EpicC.Mark.CRACKS, 1.5f, 90,
                            FREY_GLOW, seed + 50);
                }
                return;
            }
            // Dive: the Follow update runs first, then afterimages and a shed point at mid-height
            // each tick until the flight has ended.
            super.update();
            Entity e = entity();
            if (e != null) {
                after.record(e);
            }
            if (!ended && e != null) {
                shed.add(0, e.position().add(0, e.getBbHeight() * 0.5, 0));
                shedAt.add(0, age);
            }
            // Shed points older than 12 ticks leave from the old end; feathers() hides anything
            // past 12 ticks as well.
            while (!shedAt.isEmpty() && age - shedAt.get(shedAt.size() - 1) >= 12) {
                shed.remove(shed.size() - 1);
                shedAt.remove(shedAt.size() - 1);
            }
        }

        @Override protected void render(Draw d) {
            if (rake) {
                rake(d);
            } else {
                dive(d);
            }
        }

        /** The horizontal direction across travel at one point of a path. */
        private Vec3 rightAt(List<Vec3> pts, int i, Vec3 fallback) {
            // For a list ordered newest first, the newer neighbour minus the older one points
            // along travel; the ends use themselves in place of a missing neighbour.
            Vec3 fwd = pts.get(Math.max(0, i - 1)).subtract(pts.get(Math.min(pts.size() - 1, i + 1)));
            // fwd × UP: for fwd (0, 0, 1) this is (-1, 0, 0), the same side as rightOf; vertical
            // travel gives zero and the fallback.
            Vec3 r = fwd.cross(Draw.UP);
            return r.lengthSqr() < 1e-6 ? fallback : r.normalize();
        }

        private void dive(Draw d) {
            Entity e = entity();
            float a = alive(d);
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            if (e != null && !inside) {
                // Afterimages only from third person.
                after.draw(d, e, 3, 2, FREY_GLOW, 0.35f * a);
            }
            // Fallback side from the entity's flattened view, or dir without an entity.
            Vec3 fallback = rightOf(flat(e == null ? dir : e.getViewVector(d.partialTick)));
            Vec3[] all = trail(d, 0);
            // From inside, skip the first points of the trail, which sit on the camera.
            List<Vec3> pts = Arrays.asList(all)
                    .subList(inside ? Math.min(2, all.length) : 0, all.length);
            int n = pts.size();
            if (n >= 2) {
                // Each point falls back to the previous point's side, so one vertical step keeps
                // the streak's orientation.
                Vec3[] right = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    right[i] = rightAt(pts, i, i > 0 ? right[i - 1] : fallback);
                }
                // One streak per wingtip, s = -1 and s = 1.
                for (int s = -1; s <= 1; s += 2) {
                    wingStreak(d, pts, right, s, a, time);
                }
            }
            feathers(d, time, fallback);

            if (!inside && e != null) {
                wings(d, e, all, time, a);
            }
            // First person has no wings to see; the rush of air fills the view instead.
            if (inside) {
                rush(d, time, a);
            }
        }

        /** Wind streaks rushing past the camera, with feathers flashing through. */
        private void rush(Draw d, float time, float a) {
            // Fades in over the first tick and out over ticks 8 to 11.
            float w = Draw.window(time, 0, 1f, 8f, 11f) * a;
            if (w <= 0.004f) {
                return;
            }
            // Camera axes copied into Vec3 so they can be scaled and added.
            Vec3 look = new Vec3(d.look.x, d.look.y, d.look.z);
            Vec3 right = new Vec3(d.right.x, d.right.y, d.right.z);
            Vec3 up = new Vec3(d.up.x, d.up.y, d.up.z);
            // Twelve streaks on a ring of radius 1.2 to 1.6 round the view axis.
            for (int k = 0; k < 12; k++) {
                float ang = k * Mth.TWO_PI / 12 + signed(k, 70) * 0.2f;
                float r = 1.2f + 0.4f * rand(k, 71);
                Vec3 off = right.scale(Mth.cos(ang) * r).add(up.scale(Mth.sin(ang) * r));
                // Distance ahead cycles down from 5 to 1 at 1.6 per tick and wraps, so each streak
                // keeps rushing towards the camera: time 1 with rand 0 gives 3.4 ahead.
                float front = 5f - (time * 1.6f + rand(k, 72) * 4f) % 4f;
                Vec3 a0 = d.cam.add(off).add(look.scale(front));
                Vec3 a1 = a0.subtract(look.scale(2.5));
                d.alpha(Tex.WIND).line(a0, a1, 0.09f, Tex.FULL, true,
                        Draw.argb(0f, GARUDA_DARK), Draw.argb(0.4f * w, GARUDA_DARK));
                d.add(Tex.WIND).line(a0, a1, 0.07f, Tex.FULL, true,
                        Draw.argb(0f, GARUDA_LIGHT), Draw.argb(0.8f * w, GARUDA_LIGHT));
            }
            // Feathers appear to the left or right (angle 0 or π, ±0.7), start 2.2 ahead, come
            // 0.35 closer and drift 0.1 further out each tick.
            Paint.stream(time, 1f / 3, 6f, 9f, (i, f, age) -> {
                float ang = (rand(i, 73) < 0.5f ? 0 : Mth.PI) + signed(i, 74) * 0.7f;
                float r = 0.9f + 0.3f * rand(i, 75) + 0.1f * age;
                Vec3 p = d.cam.add(look.scale(2.2 - 0.35 * age))
                        .add(right.scale(Mth.cos(ang) * r)).add(up.scale(Mth.sin(ang) * r));
                float al = 0.9f * w * (1 - f) * nearFade(d, p, 0.6f, 1.2f);
                d.alpha(Tex.FEATHER).sprite(p, 0.12f, age * 0.5f + i,
                        Draw.argb(al, (i & 1) == 0 ? FEATHER_PALE : FEATHER_DARK));
            });
        }

        /** A streak off one wingtip, along the trail. */
        private void wingStreak(Draw d, List<Vec3> pts, Vec3[] right, int side,
                                float a, float time) {
            int n = pts.size();
            Vec3[] tip = new Vec3[n];
            float[] w = new float[n], wl = new float[n], along = new float[n];
            int[] body = new int[n], light = new int[n];
            float dist = 0;
            for (int i = 0; i < n; i++) {
                // Wingtip 1.1 out to the chosen side of each trail point.
                tip[i] = pts.get(i).add(right[i].scale(1.1 * side));
                if (i > 0) {
                    dist += (float) tip[i].distanceTo(tip[i - 1]);
                }
                // k runs 0 to 1 along the trail; the caller supplies at least two points.
                float k = (float) i / (n - 1);
                float fade = a * (1 - k) * nearFade(d, tip[i], 0.8f, 2.2f);
                // Width tapers from 0.35 to 0.14; the light layer is 80% of it.
                w[i] = 0.35f * (1 - 0.6f * k);
                wl[i] = w[i] * 0.8f;
                along[i] = dist * 0.35f - time * 0.1f;
                body[i] = Draw.argb(0.55f * fade, GARUDA_DARK);
                light[i] = Draw.argb(0.5f * fade, GARUDA_LIGHT);
            }
            d.alpha(Tex.BEAM).ribbon(tip, n, w, body, along, false);
            d.add(Tex.WIND).ribbon(tip, n, wl, light, along, true);
        }

        /** Feathers shed along the path: three a tick, falling and turning. */
        private void feathers(Draw d, float time, Vec3 fallback) {
            // feathers() reads shed and shedAt by the same index.
            for (int i = 0; i < shed.size(); i++) {
                int born = shedAt.get(i);
                float since = time - born;
                float k = since / 12f;
                // since is negative only when the partial tick puts time before the record; k ≥ 1
                // means older than 12 ticks.
                if (since < 0 || k >= 1f) {
                    continue;
                }
                Vec3 r = rightAt(shed, i, fallback);
                for (int j = 0; j < 3; j++) {
                    int id = born * 3 + j;
                    // Two feathers go to opposite sides, the third to a random one; id = born·3 +
                    // j gives each feather stable random values.
                    float side = j == 0 ? 1 : j == 1 ? -1 : signed(id, 40);
                    // Offset 0.5 to 1.1 sideways, then sway of 0.2 and a fall of 0.05·since +
                    // 0.006·since².
                    Vec3 p = shed.get(i).add(r.scale(side * (0.5 + 0.6 * rand(id, 41))))
                            .add(Mth.sin(since * 0.45f + id) * 0.2, -0.05 * since - 0.006 * since * since,
                                    Mth.cos(since * 0.4f + id) * 0.2);
                    float al = 0.95f * (1 - k) * nearFade(d, p, 0.6f, 1.6f);
                    d.alpha(Tex.FEATHER).sprite(p, 0.35f, since * 0.25f + id,
                            Draw.argb(al, (id & 1) == 0 ? FEATHER_PALE : FEATHER_DARK));
                }
            }
        }

        /** Spread wings behind the diver, with a feather ring and glinting tips. */
        private void wings(Draw d, Entity e, Vec3[] all, float time, float a) {
            // Wings fade in over 1.5 ticks and out over ticks 4 to 7.5.
            float wa = Draw.window(time, 0, 1.5f, 4f, 7.5f) * a;
            if (wa <= 0.004f) {
                return;
            }
            Vec3 mid = middle(e, d, pos);
            // Forward from the two newest trail points, or the view with a shorter trail.
            Vec3 fwd = all.length >= 2 ? all[0].subtract(all[1]) : e.getViewVector(d.partialTick);
            fwd = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
            // 0.45 behind the middle, 0.3 up and 0.4 away from the camera, so the wings sit behind
            // the body from this view.
            Vec3 back = mid.subtract(fwd.scale(0.45)).add(0, 0.3, 0).subtract(toCam(d, mid).scale(0.4));
            // Opening starts at half size and eases to full with an overshoot.
            float open = 0.5f + 0.5f * Draw.easeOutBack(Draw.ramp(time, 0, 2.5f));
            float hw = WING_HALF_W * open;
            float hh = WING_HALF_H * open;
            // Twelve feathers on an ellipse in the camera's plane, turning 0.05 radians per tick;
            // every third gets a sparkle.
            for (int k = 0; k < 12; k++) {
                float ang = k * Mth.TWO_PI / 12 + time * 0.05f;
                double x = Mth.cos(ang) * hw * 0.75 * open;
                double y = Mth.sin(ang) * hh * 1.3 * open;
                Vec3 p = back.add(d.right.x * x + d.up.x * y, d.right.y * x + d.up.y * y, d.right.z * x + d.up.z * y);
                d.alpha(Tex.FEATHER).sprite(p.x, p.y, p.z, 0.11f, 0.28f, ang - Mth.HALF_PI, Tex.FULL,
                        Draw.argb(0.8f * wa, k % 2 == 0 ? GARUDA_WING : FEATHER_PALE));
                if (k % 3 == 0) {
                    d.add(Tex.SPARKLE).sprite(p, 0.14f, time * 0.1f + k, Draw.argb(0.7f * wa, FREY_GOLD));
                }
            }
            d.alpha(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw, hh, 0, Tex.FULL,
                    Draw.argb(0.85f * wa, GARUDA_WING));
            d.add(Tex.GARUDA_WINGS).sprite(back.x, back.y, back.z, hw * 1.04f, hh * 1.04f, 0, Tex.FULL,
                    Draw.argb(0.3f * wa, FREY_GLOW));
            // Glints on the feather tips, mirrored across both wings.
            for (int k = 0; k < TIPS.length / 2; k++) {
                for (int side = 0; side < 2; side++) {
                    // The right wing mirrors a tip's u as 1 - u; v is shared.
                    float u = side == 0 ? TIPS[2 * k] : 1f - TIPS[2 * k];
                    float v = TIPS[2 * k + 1];
                    // Texture u and v map to offsets from the wing centre: u 0.018, v 0.178 gives
                    // x = -0.964·hw, y = 0.644·hh, since v runs downward.
                    double x = (2f * u - 1f) * hw;
                    double y = (1f - 2f * v) * hh;
                    Vec3 p = back.add(d.right.x * x + d.up.x * y, d.right.y * x + d.up.y * y,
                            d.right.z * x + d.up.z * y);
                    // Twinkle between 0.3 and 1.0, phase-shifted per tip and side.
                    float tw = 0.65f + 0.35f * Mth.sin(time * 0.9f + k * 1.7f + side * 2.3f);
                    d.add(Tex.GLOW).sprite(p, 0.16f, 0, Draw.argb(0.7f * wa, FREY_GOLD));
                    d.add(Tex.SPARKLE).sprite(p, 0.2f * tw, time * 0.05f + k, Draw.argb(0.9f * wa * tw, FREY_GOLD));
                }
            }
        }

        /** Two claw strikes over the target, with gouges on the ground and a burst of feathers. */
        private void rake(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 c = middle(e, d, pos);
            // Claw size is max(1.2, size)·1.4.
            float s = Math.max(1.2f, size) * 1.4f;
            for (int k = 0; k < 2; k++) {
                // Two strikes 3 ticks apart; each grows from 75% to full over 1.5 ticks and fades
                // over ticks 4 to 11 of its own time.
                float since = time - k * 3;
                if (since < 0) {
                    continue;
                }
                float in = Draw.easeOut(Draw.ramp(since, 0, 1.5f));
                float fade = 1f - Draw.ramp(since, 4f, 11f);
                if (fade <= 0) {
                    continue;
                }
                // The second strike is mirrored.
                float[] uv = k == 0 ? Tex.FULL : MIRROR;
                float r = s * (0.75f + 0.25f * in);
                d.alpha(Tex.CLAW).sprite(c.x, c.y, c.z, r * 1.05f, r * 1.05f, 0, uv,
                        Draw.argb(0.7f * fade, GARUDA_RAKE));
                d.add(Tex.CLAW).sprite(c.x, c.y, c.z, r, r, 0, uv,
                        Draw.argb(0.8f * fade * in, GARUDA_LIGHT));
                // A white layer that fades over ticks 0.5 to 3 of each strike.
                d.add(Tex.CLAW).sprite(c.x, c.y, c.z, r * 0.96f, r * 0.96f, 0, uv,
                        Draw.argb(0.6f * (1 - Draw.ramp(since, 0.5f, 3f)) * in, 0xFFFFFF));
                Paint.flash(d, c, 1f, FREY_GLOW, 0.6f * (1 - Draw.ramp(since, 0, 4)));
                EpicC.peak(d, c, since, 0.6f, FREY_GLOW, 0.85f * nearFade(d, c, 1.2f, 3f));
            }
            if (e != null) {
                Vec3 g = e.getPosition(d.partialTick).add(0, 0.04, 0);
                // Ground axes: horizontal direction away from the camera, and its right.
                Vec3 f = flat(toCam(d, g).reverse());
                Vec3 r = rightOf(f);
                for (int k = 0; k < 2; k++) {
                    float since = time - k * 3;
                    if (since < 0) {
                        continue;
                    }
                    // Each gouge set fades in over a tick; all fade out over the 6 ticks after
                    // life.
                    float a = Draw.ramp(since, 0, 1f) * (1f - Draw.ramp(time, life, life + 6));
                    // The two strikes use opposite diagonals: 0.8 right with +0.6 or -0.6 forward.
                    Vec3 along = r.scale(0.8).add(f.scale(k == 0 ? 0.6 : -0.6)).normalize();
                    Vec3 across = new Vec3(-along.z, 0, along.x);
                    float hot = 1 - Draw.ramp(since, 0, 8);
                    for (int j = -1; j <= 1; j++) {
                        Vec3 a0 = g.subtract(along.scale(1.5)).add(across.scale(0.3 * j));
                        Vec3 a1 = g.add(along.scale(1.5)).add(across.scale(0.3 * j));
                        EpicB.flatStreak(d.alpha(Tex.SLASH), a0, a1, Draw.UP, 0.07f,
                                Draw.argb(0.7f * a, GARUDA_RAKE), Draw.argb(0.7f * a, GARUDA_RAKE));
                        EpicB.flatStreak(d.add(Tex.SLASH), a0, a1, Draw.UP, 0.05f,
                                Draw.argb(0.6f * a * hot, FREY_GOLD), Draw.argb(0.6f * a * hot, FREY_GOLD));
                    }
                }
            }
            // Twelve feathers in random directions at 0.16 per tick with a small lift, falling at
            // 0.004·age².
            Paint.burst(time, 12, 18f, 3.5f, seed, (i, f, age) -> {
                Vec3 v = Draw.dir(seed, i).scale(0.16).add(0, 0.05, 0);
                Vec3 p = c.add(v.scale(age)).add(0, -0.004 * age * age, 0);
                d.alpha(Tex.FEATHER).sprite(p, 0.3f, age * 0.3f + i,
                        Draw.argb(0.95f * (1 - f), i % 2 == 0 ? FEATHER_PALE : FEATHER_DARK));
            });
        }
    }

    // ── Blood Manipulation ───────────────────────────────────────────────────────

    /** A ray of blood drawn out of the caster, with drops falling from it and a splash at its end. */
    static final class BloodRay extends Effect {

        /** Ticks between the cast and the ray firing. */
        private static final float FIRE = 2f;

        /**
         * A band is drawn only if more than LEAD + 0.1 = 0.9 of the ray lies beyond its start.
         */
        private static final float LEAD = 0.8f;
        /** Cached floor height under each drop; NaN until looked up. */
        private final float[] floor = new float[80];
        private @Nullable Ending hit;

        BloodRay(Vfx.CueS2C c) {
            super(c);
            // NaN marks an uncached slot; only drop indices below 80 are cached.
            Arrays.fill(floor, Float.NaN);
        }

        @Override protected void update() {
            // Tick 2: art at the ray's end, hits along its length and a stain at the end.
            if (age == 2) {
                Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
                Vec3 end = pos.add(n.scale(size));
                EpicC.art(end, -1, entityId, n, BLOOD_GLOW);
                // Hits along the length of the ray.
                for (float k = 0.75f; k < size + 0.75f; k += 1.5f) {
                    // Hits every 1.5 blocks from 0.75, clamped to the length: size 4 gives 0.75,
                    // 2.25 and 3.75; size 5 adds a last one at 5.
                    EpicC.strikeNear(level, pos.add(n.scale(Math.min(k, size))), 0.4f, entityId, 2);
                }
                EpicC.linger(end, EpicC.Mark.STAIN, 1.3f, 140, BLOOD_BODY, seed + 60);
            }
        }

        @Override protected int tail() {
            return 48;
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            // Ticks since the ray fired.
            float shot = time - FIRE;
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();

            boolean inside = viewedFromInside(d, entity());
            ownBlood(d, time, n, inside);
            // Width eases in over 2 ticks after firing, then shrinks as √(1 - ramp) over shot 3 to
            // life + 2.
            float wf = Draw.easeOut(Draw.ramp(shot, 0, 2f)) * Mth.sqrt(1 - Draw.ramp(shot, 3, life - 2f + 4));
            if (wf > 0.01f) {
                // From outside, the glow layer widens with EpicB.range at the ray's midpoint,
                // capped at 2.
                float far = inside ? 1f
                        : Math.min(2f, EpicB.range(d, pos.add(n.scale(size * 0.5f))));
                // In first person the bands start 2 or 0.6 along the ray instead of at pos.
                band(d, d.add(Tex.BEAM), n, inside ? 2f : 0, 1f * wf * far, BLOOD_GLOW, BLOOD_GLOW, 0.9f, false, 0);
                band(d, d.dark(Tex.BLOOD), n, inside ? 0.6f : 0, 0.6f * wf, BLOOD_BODY, BLOOD_BODY, 0.95f, true, -time * 0.8f);
                band(d, d.top(Tex.BEAM_CORE), n, inside ? 0.6f : 0, 0.12f * wf, Draw.whiter(BLOOD_HOT, 0.5f), BLOOD_HOT_END, 0.95f, false, 0);
                // The mouth, where it leaves.
                d.add(Tex.FLARE).sprite(pos, (inside ? 0.12f : 0.75f) * wf, time * 0.1f, Draw.argb(0.8f * nearFade(d, pos, 1f, 2.5f), 0xE01A3A));
            }

            // The end: splash, spray and shell where the ray stops.
            Vec3 end = pos.add(n.scale(size));
            Ending e = hit(end, n);
            // The end point moved clear by the Ending, so the splash sits off the surface.
            Vec3 at = e.clear(end, 0.7f);
            EpicC.peak(d, at, shot, 0.7f, BLOOD_GLOW, nearFade(d, at, 1.5f, 3.5f));
            // Splash ramps in over a tick after firing and out over ticks 6 to 12.
            float splash = Draw.ramp(shot, 0, 1f) * (1 - Draw.ramp(shot, 6, 12));
            if (splash > 0) {
                e.burstAt(d, at, Tex.SPLASH, false, 1.1f, rand(0, 61) * 6f,
                        Tex.SPLASH.frame(Paint.frame(Tex.SPLASH, Math.max(0, shot), 20, false)),
                        BLOOD_BODY, 0.9f * splash * nearFade(d, at, 1f, 2.5f));
            }
            e.spray(d, Tex.BLOOD_DROP, false, seed + 62, shot, 12f, 14, 1.3f, 0.07f, 0xFFFFFF, 0.95f);
            e.shell(d, seed + 63, shot, 7f, 10, 1.0f, BLOOD_GLOW, 0.8f);
            drops(d, shot, n);
        }

        /** What the ray's end met, found once; open air at full length. */
        private Ending hit(Vec3 end, Vec3 n) {
            if (hit == null) {
                // A length of 23.9 or more is treated as full length and ends in open air;
                // otherwise Ending.find looks along n from the end.
                hit = !(size >= 23.9f) && level != null ? Ending.find(level, end, n) : Ending.air(end);
            }
            return hit;
        }

        /** Blood drawn from the caster's chest to the ray's origin, and the glyph gathering there. */
        private void ownBlood(Draw d, float time, Vec3 n, boolean inside) {
            Entity caster = entity();
            // The drawing-in only lasts until 2 ticks after firing.
            if (caster == null || time > FIRE + 2) {
                return;
            }
            Vec3 f = flat(n);
            Vec3 right = rightOf(f);
            // Chest at 0.7 of height and 0.2 forward; the shoulder is 0.4 to the right and 0.25
            // above.
            Vec3 chest = caster.getPosition(d.partialTick).add(0, caster.getBbHeight() * 0.7, 0).add(f.scale(0.2));
            Vec3 shoulder = chest.add(right.scale(0.4)).add(0, 0.25, 0);
            // The stream rises off the shoulder and comes down into the origin.
            Vec3 bend = shoulder.add(0, 0.6, 0).add(right.scale(0.5));
            float s = inside ? 0.07f : 0.13f;
            // Fourteen drops leave 0.14 ticks apart, each crossing the curve in 1.4 ticks: drop 5
            // travels from tick 0.7 to 2.1.
            for (int i = 0; i < 14; i++) {
                // Drops are drawn only while strictly between start and arrival.
                float k = Draw.ramp(time, i * 0.14f, i * 0.14f + 1.4f);
                if (k <= 0 || k >= 1) {
                    continue;
                }
                Vec3 p = Paint.curve(chest, bend, pos, Draw.easeIn(k))
                        .add(signed(i, 50) * 0.05, signed(i, 51) * 0.05, signed(i, 52) * 0.05);
                // Full alpha after the first quarter of the path; in first person also thinned
                // near the camera.
                float al = Math.min(1, k * 4) * (inside ? nearFade(d, p, 0.6f, 1.2f) : 1f);
                d.alpha(Tex.BLOOD_DROP).sprite(p, s, 0, Draw.argb(0.95f * al, 0xFFFFFF));
                d.add(Tex.SPARK).sprite(p, s * 0.6f, 0, Draw.argb(0.5f * al, 0xFF5A6A));
            }
            // A dark spot on the chest from tick 0.5 until firing, gone a tick after.
            float cut = Draw.window(time, 0, 0.5f, FIRE - 0.5f, FIRE + 1f);
            if (!inside && cut > 0) {
                d.alpha(Tex.GLOW).sprite(chest, 0.25f, 0, Draw.argb(0.6f * cut, BLOOD_BODY));
            }

            if (!inside) {
                EpicC.gather(d, seed + 5, pos, null, time, 0, FIRE, 1.1f, BLOOD_GLOW, 0.8f);
            }
            // The glyph gathers from tick 0.5, is full from 1.8 to 2 and fades by 3.5.
            float gather = Draw.window(time, FIRE * 0.25f, FIRE * 0.9f, FIRE, FIRE + 1.5f);
            if (gather <= 0) {
                return;
            }
            d.alpha(Tex.GLOW).sprite(pos, (inside ? 0.12f : 0.3f) * gather, 0, Draw.argb(0.85f * gather, BLOOD_BODY));
            EpicB.glyphRing(d, pos, n, (inside ? 0.22f : 0.38f) * gather, inside ? 0.03f : 0.05f,
                    time * 0.3f, BLOOD_BODY, 0xE01A3A, 0.85f * gather * (inside ? nearFade(d, pos, 0.6f, 1.4f) : 1f));
            d.add(Tex.FLARE).sprite(pos, (inside ? 0.12f : 0.35f) * gather, time * 0.3f, Draw.argb(0.6f * gather * nearFade(d, pos, 1f, 2.5f), 0xE01A3A));
        }

        /** One layer of the ray: a ribbon from start to the full length, tapered in at the start. */
        private void band(Draw d, Mesh m, Vec3 n, float start, float halfW, int rgb,
                          int rgbEnd, float alpha, boolean uAlong, float flow) {
            float len = size;
            // Skipped when less than 0.9 of the ray is past start.
            if (len - start < LEAD + 0.1f) {
                return;
            }
            // Four stations: start, +0.4, +0.8 and the full length.
            float[] at = { start, start + 0.4f, start + 0.8f, len };
            Vec3[] pts = new Vec3[4];
            // Width 0, 0.6, 1, 0.6 of halfW and alpha 0, 0.5, 1, 0.8: pointed at the start, widest
            // at +0.8, the last station in rgbEnd.
            float[] w = { 0, halfW * 0.6f, halfW, halfW * 0.6f };
            float[] along = new float[4];
            int[] c = { Draw.argb(0, rgb), Draw.argb(alpha * 0.5f, rgb), Draw.argb(alpha, rgb), Draw.argb(alpha * 0.8f, rgbEnd) };
            for (int i = 0; i < 4; i++) {
                pts[i] = pos.add(n.scale(at[i]));
                // Scrolling layers use half the distance plus flow; others use the raw distance.
                along[i] = uAlong ? at[i] * 0.5f + flow : at[i];
            }
            m.ribbon(pts, 4, w, c, along, uAlong);
        }

        /** Drops falling from the ray and leaving stains where they land. */
        private void drops(Draw d, float time, Vec3 n) {
            // Drops spread along the ray (0.6 in, up to size - 0.4) with ±0.12 jitter, then fall.
            Paint.stream(time, 0.25f, 64f, life - FIRE - 3f, (i, f, age) -> {
                Vec3 start = pos.add(n.scale(0.6 + rand(i, 1) * Math.max(0.0, size - 1.0))).add(signed(i, 2) * 0.12, 0, signed(i, 3) * 0.12);
                float floorY = floorAt(i, start);
                // Spawned inside a block: never drawn.
                if (Float.isInfinite(floorY)) {
                    return;
                }
                // Fall under constant acceleration: 0.03·age² blocks.
                double drop = 0.03 * age * age;
                // Ticks until it reaches the floor.
                float fall = Mth.sqrt((float) Math.max(0, (start.y - floorY) / 0.03));
                // Drift stops at landing, so the stain sits where the drop came down.
                float drifted = Math.min(age, fall);
                Vec3 drift = new Vec3(signed(i, 4) * 0.015 * drifted, 0, signed(i, 5) * 0.015 * drifted);
                // Still above the floor: draw the drop and stop.
                if (start.y - drop > floorY) {
                    Vec3 p = start.add(drift).add(0, -drop, 0);
                    d.alpha(Tex.BLOOD_DROP).sprite(p, 0.12f, 0, Draw.argb(0.95f * nearFade(d, p, 0.4f, 1.2f), 0xFFFFFF));
                    return;
                }
                // Landed: a stain that spreads and then fades.
                float landed = age - fall;
                // A stain spreads over 2 ticks, fades over ticks 28 to 40 after landing and then
                // is no longer drawn.
                if (landed > 40) {
                    return;
                }
                float spread = Draw.easeOut(Draw.ramp(landed, 0, 2f));
                double sx = start.x + drift.x, sz = start.z + drift.z;
                // Stain height resampled from 0.3 above the hit; NaN keeps the cached floor.
                double sy = Ground.floorAt(level, sx, floorY + 0.3, sz);
                Vec3 stain = new Vec3(sx, (Double.isNaN(sy) ? floorY : sy) + 0.02, sz);
                d.alpha(Tex.BLOOD_DROP).ground(stain, 0.25f * (0.5f + 0.5f * spread), rand(i, 6) * 6f,
                        Draw.argb(0.85f * (1 - Draw.ramp(landed, 28, 40)), 0xFFFFFF));
            });
        }

        /**
         * The floor under one drop's start, looked up once and cached. Infinite
         * when the start is inside a block; eight blocks down when nothing is hit.
         */
        private float floorAt(int i, Vec3 start) {
            // Cached value, including the infinite marker for a start inside a block.
            if (i < floor.length && !Float.isNaN(floor[i])) {
                return floor[i];
            }
            // Default is 8 blocks down, used when there is no level or the downward clip misses.
            float y = (float) start.y - 8;
            if (level != null) {
                BlockPos bp = BlockPos.containing(start);
                // A start inside a collision shape is marked infinite, so drops() never draws that
                // drop.
                if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()) {
                    if (i < floor.length) {
                        floor[i] = Float.POSITIVE_INFINITY;
                    }
                    return Float.POSITIVE_INFINITY;
                }
                // Block collision only, fluids ignored, down 8 blocks.
                HitResult hit = level.clip(new ClipContext(start, start.add(0, -8, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (hit.getType() != HitResult.Type.MISS) {
                    y = (float) hit.getLocation().y;
                }
            }
            // Indices past the cache still get a value; they are looked up again next time.
            if (i < floor.length) {
                floor[i] = y;
            }
            return y;
        }
    }

    // ── Rosa Espada ──────────────────────────────────────────────────────────────

    /** Two sweeps of a thorned whip around the caster, leaving a briar on the ground. */
    static final class RosaEspada extends Effect {

        /** Start and end of each sweep, in ticks. */
        private static final float[][] SWEEPS = { { 1.5f, 5f }, { 10f, 14f } };
        /**
         * Whip palette from darkest to hottest, plus the dry briar colour.
         */
        private static final int THORN_BODY = 0x4A0612;
        private static final int THORN_SPINE = 0xAD294F;
        private static final int THORN_EDGE = 0xFF7894;
        private static final int THORN_HOT = 0xFFC8D0;
        private static final int WITHER = 0x2A0408;

        /**
         * Points along each whip ribbon.
         */
        private static final int SEGS = 28;

        /**
         * Upper bound on barbs per whip.
         */
        private static final int THORNS = 14;

        RosaEspada(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected void update() {
            Entity e = entity();
            Vec3 at = e == null ? pos : e.position();
            // End of the first sweep (tick 5): art and hits within 5.5.
            if (age == (int) SWEEPS[0][1]) {
                EpicC.art(at.add(0, 1, 0), -1, entityId, null, THORN_EDGE);
                EpicC.strikeNear(level, at.add(0, 1, 0), 5.5f, entityId, 2);
            }
            // End of the second sweep (tick 14): finisher, harder hits, motes and a vignette.
            if (age == (int) SWEEPS[1][1]) {
                EpicC.finisher(at.add(0, 1, 0), -1, entityId, null, THORN_EDGE);
                EpicC.strikeNear(level, at.add(0, 1, 0), 5.5f, entityId, 3);
                EpicC.aftermath(at, EpicC.Mark.MOTES, Math.max(3f, size * 0.85f) * 0.85f,
                        160, THORN_SPINE, seed + 70, false);
                Screen.vignette(0x3A0008).at(pos, 20f).strength(0.3f).time(1, 10, 12).play();
            }
        }

        @Override protected int tail() {
            return 50;
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 feet = feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            // Chest at 0.55 of height, kept between 0.8 and 1.2: height 1.8 gives 0.99.
            Vec3 chest = feet.add(0, Mth.clamp(h * 0.55f, 0.8f, 1.2f), 0);

            // Forward from dir, then the caster's view, then +Z.
            Vec3 f = flat(dir.lengthSqr() > 1e-6 ? dir
                    : e == null ? new Vec3(0, 0, 1) : e.getViewVector(d.partialTick));
            // Left of forward; sweep angles turn from forward towards left.
            Vec3 left = rightOf(f).reverse();
            // Whip reach at least 3, otherwise 0.85 of size.
            float reach = Math.max(3f, size * 0.85f);

            if (e != null) {
                coil(d, e, time);
            }

            for (int k = 0; k < SWEEPS.length; k++) {
                whip(d, chest, f, left, reach, time, SWEEPS[k][0], SWEEPS[k][1], k);
            }
            briar(d, feet, reach, time);
        }

        /** The thorn coiled around the hand before the first sweep. */
        private void coil(Draw d, Entity e, float time) {
            // The coil lasts until 1.5 ticks after the first sweep begins.
            float b = Draw.window(time, 0, 1f, SWEEPS[0][0], SWEEPS[0][0] + 1.5f);
            if (b <= 0) {
                return;
            }
            boolean inside = viewedFromInside(d, e);
            Vec3 hand = EvolvedFxB.fistAt(e, d.partialTick, inside);
            float near = nearFade(d, hand, 0.6f, 1.6f) * b;
            if (near <= 0.004f) {
                return;
            }
            Vec3 tc = toCam(d, hand);
            Vec3[] pl = plane(tc);
            int n = 18;
            Vec3[] pts = new Vec3[n];
            float[] w = new float[n];
            float[] along = new float[n];
            int[] body = new int[n], edge = new int[n];
            for (int i = 0; i < n; i++) {
                float s = (float) i / (n - 1);
                // A widening spiral around the hand.
                float ang = s * Mth.TWO_PI * 1.6f + time * 0.4f;
                float r = 0.24f + 0.3f * s;
                // 1.6 turns widening from radius 0.24 to 0.54, drifting 0.1 away from the camera
                // along the spiral, turning 0.4 radians per tick.
                pts[i] = hand.add(pl[0].scale(Mth.cos(ang) * r)).add(pl[1].scale(Mth.sin(ang) * r))
                        .add(tc.scale(-0.1 * s));
                w[i] = 0.05f;
                along[i] = s;
                body[i] = Draw.argb(0.9f * near, THORN_BODY);
                // Edge alpha grows along the spiral, so the outer end is brightest.
                edge[i] = Draw.argb(0.8f * near * s, THORN_EDGE);
            }
            d.alpha(Tex.BEAM).ribbon(pts, n, w, body, along, false);
            d.add(Tex.BEAM).ribbon(pts, n, w, edge, along, false);
            d.add(Tex.GLOW).sprite(hand, 0.6f, 0, Draw.argb(0.45f * near, THORN_EDGE));
            if (!inside) {
                EpicC.gather(d, seed + 7, hand, null, time, 0, SWEEPS[0][0], 1.3f, THORN_EDGE, 0.8f * b);
            }
        }

        private void whip(Draw d, Vec3 c, Vec3 f, Vec3 left, float reach, float time,
                          float t0, float t1, int k) {
            // Sweep progress eases in and out between t0 and t1.
            float sw = Draw.easeInOut(Draw.ramp(time, t0, t1));
            // The whip extends from half a tick before the sweep to a tick into it.
            float out = Draw.easeOut(Draw.ramp(time, t0 - 0.5f, t0 + 1f));
            float fade = 1f - Draw.ramp(time, t1, t1 + 2.5f);
            if (out <= 0.01f || fade <= 0) {
                return;
            }

            // Both sweeps start from the same fixed angle.
            float start = -1.2566371f;
            // The second sweep goes the other way.
            float spin = (k == 0 ? 1f : -1f) * Mth.TWO_PI * 1.05f;
            // The head angle travels 1.05 full turns, positive for the first sweep and negative
            // for the second.
            float head = start + spin * sw;
            // How far the tip trails behind the root, easing off at the end of the sweep.
            float lag = 0.9f * (1f - 0.6f * Draw.ramp(time, t1 - 1f, t1));

            Vec3[] pts = new Vec3[SEGS];
            float[] w = new float[SEGS], along = new float[SEGS];
            int[] body = new int[SEGS], edge = new int[SEGS];
            float dip = k == 0 ? 0 : -0.15f;
            for (int i = 0; i < SEGS; i++) {
                float s = i / (float) (SEGS - 1);
                // The tip lags by lag·s², so the whip curves behind its root; lag drops from 0.9
                // to 0.36 radians over the sweep's last tick.
                float ang = head - Math.signum(spin) * lag * s * s;
                // Radius runs from 0.4 at the root to reach at the tip once fully extended.
                float r = 0.4f + (reach - 0.4f) * s * out;
                // Points lie in the horizontal plane spanned by forward and left.
                Vec3 radial = f.scale(Mth.cos(ang)).add(left.scale(Mth.sin(ang)));
                // The second sweep dips the tip 0.15; a ripple of up to 0.12 travels along and
                // grows towards the tip.
                pts[i] = c.add(radial.scale(r)).add(0, dip * s + 0.12 * Mth.sin(s * 9f - time * 1.5f) * s, 0);
                // Width tapers from 0.115 at the root to 0.081 at the tip.
                w[i] = 0.085f * (1 - 0.4f * s) + 0.03f;
                along[i] = s * 3f - time * 0.3f;
                float a = fade * nearFade(d, pts[i], 0.8f, 2f);
                body[i] = Draw.argb(0.95f * a, THORN_SPINE);
                // Edge colour turns to the hot colour over the last 20% of the whip.
                edge[i] = Draw.argb(a * (0.45f + 0.35f * s), Draw.lerpRgb(THORN_EDGE, THORN_HOT, Draw.ramp(s, 0.8f, 1f)));
            }
            // Edge first, body over it.
            float[] we = new float[SEGS];
            for (int i = 0; i < SEGS; i++) {
                we[i] = w[i] + 0.035f;
            }
            d.add(Tex.BEAM).ribbon(pts, SEGS, we, edge, along, false);
            d.alpha(Tex.BEAM).ribbon(pts, SEGS, w, body, along, false);
            float[] wc = new float[SEGS];
            int[] core = new int[SEGS];
            for (int i = 0; i < SEGS; i++) {
                wc[i] = w[i] * 0.3f;
                // Core alpha is 90% of the edge alpha, read back from the packed edge colour's top
                // byte.
                core[i] = Draw.argb(((edge[i] >>> 24) / 255f) * 0.9f, THORN_HOT);
            }
            d.add(Tex.BEAM_CORE).ribbon(pts, SEGS, wc, core, along, false);

            // The barbs: more of them the further the whip reaches.
            int thorns = Math.max(4, Math.min(THORNS, Math.round(((reach - 0.4f) * out) / 0.4f)));
            for (int j = 1; j <= thorns; j++) {
                // Barbs spread over points up to SEGS - 2 so each has a next point: with 7 barbs,
                // j = 1 gives index 3 and j = 7 index 26.
                int i = Math.min(SEGS - 2, j * (SEGS - 2) / thorns);
                Vec3 p = pts[i];
                Vec3 nx = pts[i + 1].subtract(p);
                if (nx.lengthSqr() < 1e-6) {
                    continue;
                }
                // Outward from the caster, swept slightly back along the whip.
                Vec3 outward = p.subtract(c).multiply(1, 0, 1);
                if (outward.lengthSqr() < 1e-6) {
                    continue;
                }
                outward = outward.normalize();
                // Barb tips 0.21 or 0.28 outward by parity, 0.08 back along the whip, and -0.08, 0
                // or 0.08 in height by j % 3.
                Vec3 tip = p.add(outward.scale(0.21 + 0.07 * (j % 2))).add(nx.normalize().scale(-0.08))
                        .add(0, (j % 3 - 1) * 0.08, 0);
                float ta = fade * nearFade(d, p, 0.8f, 2f);
                EpicA.fang(d.alpha(Tex.BEAM), p, tip, 0.085f,
                        Draw.argb(0.95f * ta, THORN_SPINE), Draw.argb(0.9f * ta, THORN_BODY));
                EpicA.fang(d.add(Tex.BEAM), p, tip, 0.05f,
                        Draw.argb(0.4f * ta, THORN_EDGE), Draw.argb(0.9f * ta, THORN_HOT));
            }

            Vec3 tipAt = pts[SEGS - 1];
            float tipNear = fade * nearFade(d, tipAt, 0.8f, 2f);
            d.add(Tex.GLOW_CORE).sprite(tipAt, 0.45f, 0, Draw.argb(tipNear, Draw.whiter(THORN_HOT, 0.5f)));
            d.add(Tex.GLOW).sprite(tipAt, 1.1f, 0, Draw.argb(0.35f * tipNear, THORN_EDGE));
            // Swept span between the start and the head, whichever way the sweep turns.
            float a0 = Math.min(start, head), a1 = Math.max(start, head);
            float trail = fade * 0.35f;
            if (a1 - a0 > 0.05f) {
                // The arc swept so far.
                d.alpha(Tex.BLADE_ARC).arc(c.add(0, dip, 0), f, left, reach * 0.8f, reach * out, 0.2f,
                        a0, a1, 48, 0, 1, Draw.argb(0.5f * trail, THORN_BODY), Draw.argb(0.5f * trail, THORN_BODY));
                // The two edge alphas swap between sweeps, as the head is at the larger angle in
                // the first sweep and the smaller in the second.
                d.add(Tex.BLADE_ARC).arc(c.add(0, dip, 0), f, left, reach * 0.8f, reach * out, 0.2f,
                        a0, a1, 48, 0, 1, Draw.argb((k == 0 ? 0.15f : 0.5f) * trail, THORN_EDGE),
                        Draw.argb((k == 0 ? 0.5f : 0.15f) * trail, THORN_EDGE));
            }

            // The crack at the tip as the sweep ends.
            float crack = Draw.ramp(time, t1, t1 + 3f);
            // Crack flash over the 3 ticks after the sweep ends.
            if (crack > 0 && crack < 1f) {
                Paint.flash(d, tipAt, 1.2f, THORN_EDGE, 0.8f * (1f - crack) * nearFade(d, tipAt, 1f, 2.5f));
            }
            // The peak at the tip is stronger for the second sweep.
            EpicC.peak(d, tipAt, time - t1, k == 0 ? 0.6f : 0.85f, THORN_EDGE,
                    nearFade(d, tipAt, 1f, 2.5f));
        }

        /** Withered thorn marks in a ring on the ground, with motes rising from them. */
        private void briar(Draw d, Vec3 feet, float reach, float time) {
            // The briar appears after the first sweep and outlives the effect, fading over life +
            // 20 to life + 50.
            float a = Draw.window(time, SWEEPS[0][1], SWEEPS[0][1] + 2f, life + 20, life + 50);
            if (a <= 0.004f) {
                return;
            }

            Vec3 g = feet.add(0, 0.04, 0);
            int n = 18;
            for (int k = 0; k < n; k++) {
                // Eighteen marks round the caster at 0.6 to 0.85 of reach, each running 0.6 to 1.1
                // along the circle.
                float ang = k * Mth.TWO_PI / n + rand(k, 50) * 0.3f;
                float r0 = reach * (0.6f + 0.25f * rand(k, 51));
                float len = 0.6f + 0.5f * rand(k, 52);
                Vec3 radial = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                Vec3 tang = new Vec3(-radial.z, 0, radial.x);
                Vec3 a0 = g.add(radial.scale(r0));
                // The far end is pushed up to 0.2 in or out.
                Vec3 a1 = a0.add(tang.scale(len)).add(radial.scale(0.2 * signed(k, 53)));
                EpicB.flatStreak(d.alpha(Tex.BEAM), a0, a1, Draw.UP, 0.09f, Draw.argb(0.8f * a, WITHER), Draw.argb(0.5f * a, WITHER));
                // The hot edge cools over 14 ticks after the second sweep ends.
                float hot = 1f - Draw.ramp(time, SWEEPS[1][1], SWEEPS[1][1] + 14f);
                if (hot > 0) {
                    EpicB.flatStreak(d.add(Tex.BEAM), a0, a1, Draw.UP, 0.045f, Draw.argb(0.55f * hot * a, THORN_EDGE), Draw.argb(0.2f * hot * a, THORN_EDGE));
                }
            }
            // Motes start with the briar, rise 1.6 over their life, and fade in and out by
            // hump(f).
            Paint.stream(time - SWEEPS[0][1], 0.5f, 18f, life - SWEEPS[0][1], (i, f, age) -> {
                float ang = rand(i, 54) * Mth.TWO_PI;
                float dist = reach * (0.3f + 0.6f * rand(i, 55));
                Vec3 p = g.add(Mth.cos(ang) * dist, 0.1 + f * 1.6, Mth.sin(ang) * dist);
                float ma = a * Draw.hump(f) * nearFade(d, p, 1f, 2.5f);
                d.alpha(Tex.GLOW).sprite(p, 0.12f, 0, Draw.argb(0.8f * ma, WITHER));
                d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(0.7f * ma, THORN_EDGE));
            });
        }
    }

    // ── Shared primitives ────────────────────────────────────────────────────────

    /** A kite-shaped quad along a direction: pointed at the nose, widest just ahead of the middle. */
    static void kite(Mesh m, Vec3 c, Vec3 along, Vec3 across,
                     float len, float wid, int argb) {
        // A fully transparent colour draws nothing.
        if (argb >>> 24 == 0) {
            return;
        }
        // Tip 0.6·len ahead of c and tail 0.4·len behind: for len 1 the quad spans from -0.4 to
        // 0.6.
        Vec3 tip = c.add(along.scale(len * 0.6f));
        Vec3 tail = c.subtract(along.scale(len * 0.4f));
        // The left corner is 0.08·len ahead of c and the right 0.05·len behind, so the sides are
        // not symmetric.
        Vec3 l = c.subtract(across.scale(wid)).add(along.scale(len * 0.08f));
        Vec3 r = c.add(across.scale(wid)).subtract(along.scale(len * 0.05f));
        // Vertices in order tail, left, tip, right, with texture points on a diamond from (0.5, 1)
        // round to (0.88, 0.5).
        m.vertex(tail.x, tail.y, tail.z, 0.5f, 1, argb);
        m.vertex(l.x, l.y, l.z, 0.12f, 0.5f, argb);
        m.vertex(tip.x, tip.y, tip.z, 0.5f, 0, argb);
        m.vertex(r.x, r.y, r.z, 0.88f, 0.5f, argb);
    }
}
