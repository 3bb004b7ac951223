/*
 * Client-side visual effects for several abilities, plus the shared geometry helpers they use.
 * Every effect class takes a Vfx.CueS2C in its constructor, and several start screen, shake or
 * hit-stop events there. update() does tick-based side effects keyed to the integer age.
 * render(Draw) rebuilds all geometry each frame from time(d), so nothing drawn is kept between
 * frames except lazily sampled ground patches and debris cached in fields. StormDragon and
 * DragonBody keep static maps keyed by entity id, so another effect can find a live dragon and
 * only the effect that set a body tint clears it.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Bolt;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holder for static helpers and the package-private effect classes; it is never instantiated.
 */
final class EvolvedFxA {
    /**
     * Four-entry UV arrays passed in place of Tex.FULL by Crush.fissure, so neighbouring crack
     * decals are drawn mirrored.
     */
    private static final float[] FLIP_U = {1, 0, 0, 1}, FLIP_V = {0, 1, 1, 0};

    private EvolvedFxA() {}

    /** 0 when viewed edge-on, 1 when viewed along {@code n}. */
    static float axial(Draw d, Vec3 at, Vec3 n) {
        // Takes the cosine of the angle between the camera-to-point line and n; n must be unit
        // length for the result to stay within 0..1.
        Vec3 view = d.cam.subtract(at);
        double len = view.length();
        // A camera sitting on the point counts as looking along n. Example: viewing 60 degrees off
        // the axis gives |cos 60°| = 0.5.
        return len < 1.0e-6 ? 1.0f : (float) Math.abs(view.dot(n) / len);
    }

    /** Forward axis and an upward, camera-facing side axis; null when viewed along forward. */
    static Vec3 @Nullable [] sideFrame(Draw d, Vec3 c, Vec3 forward) {
        // A near-zero forward falls back to +X, so the cross product below still has a direction
        // to work with.
        Vec3 f = forward.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : forward.normalize();
        // The cross of the view line with forward is perpendicular to both, so a panel spanned by
        // forward and this axis always faces the camera.
        Vec3 up = d.cam.subtract(c).cross(f);
        // When the camera lies on the forward axis the cross vanishes; callers must then use a
        // billboard instead.
        if (up.lengthSqr() < 1.0e-8) return null;
        up = up.normalize();
        // Forcing a non-negative y keeps the texture's top edge pointing up whichever side the
        // camera is on.
        if (up.y < 0) up = up.scale(-1);
        return new Vec3[]{f, up};
    }

    /** Map a normalized panel coordinate into world space on the given frame.
     *  { 0, 0 } is the top-left corner; { 1, 1 } is the bottom-right corner. */
    static Vec3 imagePoint(Vec3 c, Vec3[] frame, float halfLen, float halfH, float u, float v) {
        // u runs along frame[0] and v runs against frame[1]. Example: u = 0.5, v = 0.5 returns c;
        // u = 1, v = 0 returns c + frame[0]*halfLen + frame[1]*halfH.
        return c.add(frame[0].scale((2 * u - 1) * halfLen)).add(frame[1].scale((1 - 2 * v) * halfH));
    }

    /** A plate spanned by the half-axes {@code ax} and {@code ay}; the texture's up edge follows {@code ay}. */
    static void panel(Mesh m, Vec3 c, Vec3 ax, Vec3 ay, float[] uv, int argb) {
        // Unpacks the vectors into the float arguments Mesh.panel takes; the centre stays in
        // double precision.
        m.panel(c.x, c.y, c.z, (float) ax.x, (float) ax.y, (float) ax.z,
            (float) ay.x, (float) ay.y, (float) ay.z, uv, argb);
    }

    /**
     * Overload that maps the whole texture onto the plate.
     */
    static void panel(Mesh m, Vec3 c, Vec3 ax, Vec3 ay, int argb) {
        panel(m, c, ax, ay, Tex.FULL, argb);
    }

    /** Horizontal unit direction of {@code v}; +Z when {@code v} is vertical. */
    static Vec3 horizontal(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // The threshold is on the squared length, so a horizontal part shorter than 0.001 counts
        // as vertical.
        return f.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /**
     * Estimates where the caster's hand is. inside selects a first-person placement in front of
     * the eyes; otherwise the point is placed relative to the body yaw and scaled by entity
     * height.
     */
    static Vec3 fistAt(Entity e, float partial, boolean inside) {
        if (inside) {
            // First person: 1.25 along the full look vector from the eyes, 0.28 along the sideways
            // axis (-f.z, 0, f.x) and 0.30 down, so the hand stays in view.
            Vec3 look = e.getViewVector(partial);
            Vec3 f = horizontal(look);
            return e.getEyePosition(partial).add(look.scale(1.25))
                .add(new Vec3(-f.z, 0, f.x).scale(0.28)).add(0, -0.30, 0);
        }
        // Living entities use the interpolated body yaw, so the hand follows the torso rather than
        // the head; other entities fall back to their yaw.
        float yaw = e instanceof LivingEntity body
            ? Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot) : e.getYRot();
        Vec3 fwd = Vec3.directionFromRotation(0, yaw);
        // Offsets are scaled by height relative to 1.8. Example: an entity 0.9 tall gives k = 0.5,
        // placing the fist 0.69 up, 0.36 ahead and 0.17 to the side of its feet.
        float k = e.getBbHeight() / 1.8f;
        return e.getPosition(partial).add(0, 1.38 * k, 0)
            .add(fwd.scale(0.72 * k)).add(new Vec3(-fwd.z, 0, fwd.x).scale(0.34 * k));
    }

    /**
     * Callers multiply alpha by this, so geometry inside `near` of the camera is hidden and fades
     * in by `far`.
     */
    static float nearFade(Draw d, Vec3 p, float near, float far) {
        return Draw.ramp((float) d.dist(p), near, far);
    }

    static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto line ab and clamps the parameter to the segment, so the closest point
        // never lies past either end.
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A zero-length segment skips the division and measures from a. Example: a = (0,0,0), b =
        // (2,0,0), p = (3,1,0) gives t = 6/4 clamped to 1, so the distance is sqrt(2).
        double t = len2 < 1e-9 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // Cached per file: whether a painted texture exists in the loaded resources.
    private static final Map<String, Boolean> PAINTED = new HashMap<>();

    /**
     * The first answer for each file name is stored and reused; nothing in this class clears the
     * map, so later changes to the resources are not seen for that name.
     */
    static boolean painted(String file) {
        return PAINTED.computeIfAbsent(file, f -> Minecraft.getInstance().getResourceManager()
            .getResource(PelvanorTempest.id("textures/vfx/" + f + ".png")).isPresent());
    }

    /** Looks up a texture by its enum name; null when there is none. */
    static @Nullable Tex texture(String name) {
        // Enum.valueOf needs the exact constant name; an unknown name returns null, but a null
        // name throws NullPointerException, which this catch does not handle.
        try { return Tex.valueOf(name); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /** A strip whose width faces the camera, with its up side kept consistent
     *  along the whole length so it does not twist where the view flips. */
    static void dorsalRibbon(Draw d, Mesh m, Vec3[] pts, int n, float[] halfW, int[] argb, float[] along) {
        // pts, halfW, argb and along must each hold at least n entries; fewer than two points
        // cannot form a segment.
        if (n < 2) return;
        Vec3[] sides = new Vec3[n];
        float[] broad = new float[n];
        Vec3 prev = null;
        // First pass: a unit sideways vector per point, plus how broadside the strip is seen
        // there.
        for (int i = 0; i < n; i++) {
            Vec3 p = pts[i];
            Vec3 prevPt = pts[Math.max(0, i - 1)];
            Vec3 nextPt = pts[Math.min(n - 1, i + 1)];
            // A central difference gives the local direction; the end points fall back to a
            // one-sided difference because the indices are clamped.
            Vec3 step = nextPt.subtract(prevPt);
            Vec3 toCam = d.cam.subtract(p);
            Vec3 side = step.cross(toCam);
            double len = side.length();
            double norm = step.length() * toCam.length();
            // broad is |sin| of the angle between the strip and the view line: 1 seen broadside, 0
            // seen end-on.
            broad[i] = norm < 1.0e-9 ? 0 : (float) (len / norm);
            // A degenerate side reuses the previous point's side. At index 0 it becomes zero,
            // which collapses that end to zero width.
            side = len < 1.0e-6 ? (prev == null ? Vec3.ZERO : prev) : side.scale(1.0 / len);
            sides[i] = side; prev = side;
        }
        boolean over = false;
        // The starting state comes from the first side that clearly points up or down (|y| > 0.2);
        // if none does, it stays false.
        for (Vec3 s : sides) if (Math.abs(s.y) > 0.2) { over = s.y > 0; break; }
        boolean[] flip = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Near-horizontal sides keep the last state, so the flip changes only where the side
            // clearly reverses and does not chatter.
            if (Math.abs(sides[i].y) > 0.2) over = sides[i].y > 0;
            flip[i] = over;
        }
        float[] v = new float[n];
        float[] shade = new float[n];
        for (int i = 0; i < n; i++) {
            // stripQuad puts v on one edge and 1 - v on the other, so a flipped point turns the
            // texture over and keeps the same texture edge on top.
            v[i] = flip[i] ? 1f : 0f;
            // Fades the strip where it is seen nearly end-on, reaching zero below broad 0.15 and
            // full strength at 0.4.
            shade[i] = Draw.ramp(broad[i], 0.15f, 0.4f);
        }
        // At each change of flip state, both points sample the middle row and are capped at 0.6
        // alpha, which softens the sudden inversion.
        for (int i = 0; i + 1 < n; i++) if (flip[i] != flip[i + 1]) {
            v[i + 1] = 0.5f; v[i] = 0.5f;
            shade[i] = Math.min(shade[i], 0.6f); shade[i + 1] = Math.min(shade[i + 1], 0.6f);
        }
        for (int i = 0; i < n - 1; i++) {
            // The top byte is alpha; a segment whose two ends are both fully transparent adds
            // nothing, so it is skipped.
            if (argb[i] >>> 24 == 0 && argb[i + 1] >>> 24 == 0) continue;
            stripQuad(m,
                pts[i], sides[i], halfW[i], along[i], v[i], Draw.scaleAlpha(argb[i], shade[i]),
                pts[i + 1], sides[i + 1], halfW[i + 1], along[i + 1], v[i + 1], Draw.scaleAlpha(argb[i + 1], shade[i + 1]));
        }
    }

    /**
     * Emits one quad between two strip cross-sections: the minus-side corners at v, the plus-side
     * corners at 1 - v, with u taken from each end's along value.
     */
    private static void stripQuad(Mesh m, Vec3 from, Vec3 fromSide, float fromHalfW, float fromU, float fromV, int fromColor,
                                  Vec3 to, Vec3 toSide, float toHalfW, float toU, float toV, int toColor) {
        Vec3 a0 = from.subtract(fromSide.scale(fromHalfW));
        Vec3 a1 = to.subtract(toSide.scale(toHalfW));
        Vec3 b0 = from.add(fromSide.scale(fromHalfW));
        Vec3 b1 = to.add(toSide.scale(toHalfW));
        // The order a0, a1, b1, b0 walks around the quad's edge, so consecutive vertices never
        // cross the quad diagonally.
        m.vertex(a0.x, a0.y, a0.z, fromU, fromV, fromColor);
        m.vertex(a1.x, a1.y, a1.z, toU, toV, toColor);
        m.vertex(b1.x, b1.y, b1.z, toU, 1 - toV, toColor);
        m.vertex(b0.x, b0.y, b0.z, fromU, 1 - fromV, fromColor);
    }

    /**
     * Draws two ribbons through the same points on the top layer: a wide, dimmer glow and a
     * narrow, whiter core.
     */
    static void topBolt(Draw d, Vec3[] pts, float width, int rgb, float alpha) {
        int n = pts.length;
        float[] wGlow = new float[n];
        float[] wHot = new float[n];
        float[] along = new float[n];
        int[] cGlow = new int[n];
        int[] cHot = new int[n];
        for (int i = 0; i < n; i++) {
            // Needs at least two points, since k divides by n - 1. Example: n = 5 gives k = 0,
            // 0.25, 0.5, 0.75, 1.
            float k = (float) i / (n - 1);
            float taper = 1 - 0.5f * k;
            along[i] = k * 4;
            // The taper halves the width toward the last point; glow is 2.4x width and core 0.5x
            // width, before tapering.
            wGlow[i] = width * 2.4f * taper; wHot[i] = width * 0.5f * taper;
            cGlow[i] = Draw.argb(alpha * 0.45f, rgb);
            cHot[i] = Draw.argb(alpha, Draw.whiter(rgb, 0.6f));
        }
        // Both layers share the along array, which runs from 0 to 4, so their texture coordinates
        // line up.
        d.top(Tex.BEAM).ribbon(pts, n, wGlow, cGlow, along, false);
        d.top(Tex.BEAM_CORE).ribbon(pts, n, wHot, cHot, along, false);
    }

    // ── MELTING SLASH ──
    static final class MeltSlash extends Flyer {
        /**
         * Number of trail samples; it is passed to Flyer and reused when reading the trail back.
         */
        private static final int KEEP = 10;

        /**
         * A cue with near-zero speed is the stationary charge-up and only gets a vignette. A
         * moving cue is the release, with flash, speed lines, FOV punch and a kick opposite its
         * horizontal direction.
         */
        MeltSlash(Vfx.CueS2C c) {
            super(c, KEEP);
            if (speed < 1.0e-6) {
                Screen.vignette(0xFCE39A).at(pos, 24).strength(0.25f).time(1, 2, 6).play();
            } else {
                Screen.flash(0xFFFFFF).at(pos, 32).strength(0.4f).time(0, 1, 3).play();
                Screen.lines(0xFFFFFF).at(pos, 28).strength(0.75f).time(0, 2, 4).play();
                Screen.fov(6).at(pos, 28).time(1, 1, 6).play();
                Shake.kick(pos, horizontal(dir).reverse(), 1.5f, 6);
            }
        }

        @Override
        protected void render(Draw d) {
            // a scales every layer by the effect's remaining life; time is the effect clock
            // including the partial tick.
            float a = alive(d), time = time(d);
            // The stationary cue draws only the blade forming in the hand.
            if (speed < 1.0e-6) { ignite(d, time); return; }
            Vec3 h = head(d);
            // Travel direction for the view test; a near-zero velocity falls back to the
            // horizontal cue direction.
            Vec3 n = v.lengthSqr() < 1.0e-8 ? horizontal(dir) : v.normalize();
            // Drawn first so the release swing sits under the projectile layers.
            bladeAtRelease(d, time);
            // Fading trail ribbon behind the crescent.
            Vec3[] pts = trail(d, KEEP);
            if (pts.length >= 2) {
                int m = pts.length;
                float[] w = new float[m]; float[] along = new float[m]; int[] col = new int[m];
                for (int i = 0; i < m; i++) {
                    // k is 1 at index 0 and 0 at the last index, so index 0 gets width 0.3 and
                    // 0.22a alpha, tapering to width 0.09 and zero alpha.
                    float k = 1f - (float) i / (m - 1);
                    w[i] = 0.3f * (0.30f + 0.7f * k);
                    col[i] = Draw.argb(0.22f * a * k, 0xFFFAEC);
                    along[i] = i * 0.5f;
                }
                d.add(Tex.BEAM).ribbon(pts, m, w, col, along, false);
            }
            // A second, streaming ribbon is drawn by the Flyer helper over the same trail length.
            ribbon(d, Tex.STREAM, true, KEEP, 0.35f, 0xFFE7A8, 0.4f * a);
            // The line from the cue origin to the head brightens toward the head, from 0.10a to
            // 0.7a.
            d.add(Tex.BEAM).line(pos, h, 0.05f, Tex.FULL, false,
                Draw.argb(0.10f * a, 0xFFFAEC), Draw.argb(0.7f * a, 0xFFFAEC));

            // Once landed, the crescent, glow and core are no longer drawn; trails and motes
            // continue.
            if (!landed) {
                // front rises from 0 to 1 as the view turns from 0.55 to 0.80 along the flight
                // axis; side = 1 - front makes the two crescent forms crossfade.
                float front = Draw.ramp(axial(d, h, n), 0.55f, 0.80f);
                float side = 1 - front;
                if (side > 0) {
                    // Seen from the side: the crescent is laid along the velocity.
                    Paint.along(d, Tex.MELT_CRESCENT, true, h, v, 1.35f, 2.10f,
                        0xFFFAEC, a * side);
                    Paint.along(d, Tex.MELT_CRESCENT, true, h, v, 1.12f, 1.75f,
                        0xFFE7A8, 0.65f * a * side);
                    Paint.along(d, Tex.MELT_CRESCENT, true, h, v, 0.90f, 1.40f,
                        0xFFFFFF, 0.60f * a * side);
                }
                // Seen head-on: a camera-facing plate, faded out near the camera.
                float near = nearFade(d, h, 0.9f, 1.8f);
                // The head-on plate is skipped entirely when either the angle or the camera
                // proximity zeroes it.
                if (front * near > 0) {
                    d.add(Tex.MELT_CRESCENT).sprite(h.x, h.y, h.z, 1.30f, 2.05f, 0,
                        Tex.FULL, Draw.argb(0.8f * a * front * near, 0xFFFAEC));
                    d.add(Tex.MELT_CRESCENT).sprite(h.x, h.y, h.z, 1.10f, 1.70f, 0,
                        Tex.FULL, Draw.argb(0.5f * a * front * near, 0xFFE7A8));
                }
                // Glow and core fade near the camera using a wider band than the plate does.
                d.add(Tex.GLOW).sprite(h, 2.4f, 0, Draw.argb(0.35f * a * nearFade(d, h, 1.0f, 2.5f), 0xFFE7A8));
                EpicB.core(d, h, 0.22f, 0xFFE7A8, a * nearFade(d, h, 1.0f, 2.5f));
            }

            // Motes scattered along the travelled path drift upward and fade.
            for (int j = 0; j + 1 < path.size(); j++) {
                int born = age - 1 - j;              // path index j was laid at this age
                Vec3 p0 = path.get(j), p1 = path.get(j + 1);
                for (int m = 0; m < 4; m++) {
                    // The index depends only on the tick the point was laid and the mote number,
                    // so each mote keeps the same random offsets every frame while its age grows.
                    int i = born * 4 + m;
                    float moteAge = time - born;
                    float f = Draw.clamp01(moteAge / 10f);   // each mote lives ~10 ticks
                    // The mote lies at a random point between the two path samples, spread up to
                    // 0.8 sideways and 0.55 vertically, and rises 0.05 per tick of age.
                    Vec3 p = p1.lerp(p0, rand(i, 5))
                        .add(signed(i, 1) * 0.8, signed(i, 2) * 0.55 + 0.05 * moteAge, signed(i, 3) * 0.8);
                    float near = nearFade(d, p, 1.2f, 3.0f);
                    // Motes within 1.2 of the camera are skipped before building the sprite.
                    if (near <= 0) continue;
                    d.add(Tex.SPARKLE).sprite(p, 0.14f + 0.08f * rand(i, 4), 0,
                        Draw.argb(0.9f * a * (1 - f) * near, m % 2 == 0 ? 0xFFFAEC : 0xFFE7A8));
                }
            }
        }

        /**
         * Charge-up visual: a blade of light grows out of the hand, sparkles converge on it, and a
         * star flare flashes at the tip.
         */
        private void ignite(Draw d, float time) {
            Entity e = entity();
            if (e == null) return;
            boolean inside = viewedFromInside(d, e);
            // Grows over the first 2.5 ticks with easing and falls between life + 1 and life + 3;
            // below 0.01 nothing is drawn.
            float ign = Draw.easeOut(Draw.ramp(time, 0, 2.5f)) * (1 - Draw.ramp(time, life + 1, life + 3));
            if (ign <= 0.01f) return;
            Vec3 look = e.getViewVector(d.partialTick);
            Vec3 hand = fistAt(e, d.partialTick, inside);
            // The blade grows from the hand, tilted upward from the look direction.
            Vec3 bladeDir = look.add(0, 0.9, 0).normalize();
            // The blade is shorter in first person so it stays within view.
            Vec3 tip = hand.add(bladeDir.scale(inside ? 0.8 : 1.1));
            // lit slides from hand to tip as ign goes from 0 to 1, so the blade visibly extends.
            Vec3 lit = hand.lerp(tip, ign);
            // First person dims both lines to 60%.
            float near = inside ? 0.6f : 1.0f;
            d.add(Tex.BEAM).line(hand, lit, 0.16f, Tex.FULL, false,
                Draw.argb(0.5f * ign * near, 0xFFE7A8), Draw.argb(0.7f * ign * near, 0xFFE7A8));
            d.add(Tex.BEAM).line(hand, lit, 0.06f, Tex.FULL, false,
                Draw.argb(0.9f * ign * near, 0xFFFAEC), Draw.argb(ign * near, 0xFFFAEC));
            // Sparkles converge onto the blade.
            Paint.stream(time, 0.15f, 4.0f, life, (i, f, age) -> {
                Vec3 at = hand.lerp(tip, rand(i, 21));
                // Each sparkle starts 1.2 to 1.8 away, in a seeded random direction, from its own
                // random point on the blade, then eases in onto that point.
                Vec3 from = at.add(Draw.dir(seed + 2L, i)
                    .scale(1.2 + 0.6 * rand(i, 22)));
                Vec3 p = from.lerp(at, Draw.easeIn(f));
                float fa = inside ? nearFade(d, p, 0.7f, 1.6f) : 1;
                d.add(Tex.SPARKLE).sprite(p, 0.10f, 0,
                    Draw.argb(0.9f * Draw.hump(f) * fa, i % 2 == 0 ? 0xFFFAEC : 0xFFE7A8));
            });
            // A short flare between ticks 1.5 and 4.5, after the blade has mostly formed.
            float star = Draw.window(time, 1.5f, 2.5f, 3.0f, 4.5f);
            if (star > 0) Paint.flare(d, tip, 0.9f * near, time * 0.2f, 0xFFFAEC,
                star * (inside ? nearFade(d, tip, 0.6f, 1.4f) : 1));
        }

        /**
         * Third-person only: a horizontal slash disc at chest height and a glowing tip sweeping
         * across it during the first 6 ticks of the release.
         */
        private void bladeAtRelease(Draw d, float time) {
            if (time > 6.0f) return;
            Entity e = entity();
            // The first-person view skips this, since the chest and swing would surround the
            // camera.
            if (e == null || viewedFromInside(d, e)) return;
            float a = Draw.window(time, 0.0f, 1.0f, 3.0f, 6.0f);
            Vec3 f = horizontal(dir);
            Vec3 right = new Vec3(-f.z, 0, f.x);
            Vec3 chest = e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.72, 0);
            // Laid flat (normal UP) and rotated by the yaw of the travel direction, so the slash
            // texture points where the projectile goes.
            d.add(Tex.SLASH).disc(chest.add(f.scale(0.20)), Draw.UP, 1.25f,
                (float) Math.atan2(f.x, f.z), new float[]{0, 1, 1, 0}, Draw.argb(0.75f * a, 0xFFFAEC));
            // Sweeps from -1.10 to 1.10 radians over 2.6 ticks with ease in and out.
            float ang = Mth.lerp(Draw.easeInOut(Draw.ramp(time, 0.0f, 2.6f)), -1.10f, 1.10f);
            // The tip moves on a circle of radius 1.10 around the chest. At -1.10 rad it sits
            // mostly along +right, at 0 straight ahead, and at 1.10 mostly along -right.
            Vec3 tip = chest.add(f.scale(Mth.cos(ang) * 1.10)).add(right.scale(-Mth.sin(ang) * 1.10));
            d.add(Tex.GLOW).sprite(tip, 0.45f, 0, Draw.argb(0.6f * a, 0xFFE7A8));
            d.add(Tex.GLOW_CORE).sprite(tip, 0.18f, 0, Draw.argb(0.9f * a, 0xFFFAEC));
        }
    }

    /**
     * Impact on a struck body: a flash and peak, a vertical seam, sparkles, a camera-facing ring
     * of rays and a rising ghost of the body.
     */
    static final class MeltHit extends Effect {
        MeltHit(Vfx.CueS2C c) {
            super(c);
            // Both calls run once, on creation, before any rendering.
            EpicB.whiteOne(entityId, 3);
            // A zero-length cue direction falls back to straight down.
            EpicB.strike(pos, 2, 0xFFF6E0, dir.lengthSqr() > 1.0e-6 ? dir.normalize() : EpicA.DOWN);
        }

        /**
         * Extra ticks after life during which the effect still renders, so the late sparkle stream
         * can finish.
         */
        @Override protected int tail() { return 64; }

        @Override
        protected void render(Draw d) {
            // Without an entity the position comes from the landing point, kept 0.8 clear of the
            // cue position.
            Vec3 hitAt = landing().clear(pos, 0.8f);
            float time = time(d), t = t(d), s = size;
            Entity e = entity();
            Vec3 c = middle(e, d, hitAt);
            // Body height is at least 0.6, from the entity or else from the cue size.
            float h = Math.max(0.6f, e == null ? s : e.getBbHeight());
            // Without an entity the width is taken as a third of the height.
            float w = e == null ? h / 3f : e.getBbWidth();
            // Bottom of the body, used as the base of the sparkle columns.
            Vec3 base = c.subtract(0, h * 0.5, 0);

            // Initial white flash and peak on the struck body.
            Paint.flash(d, c, Math.min(0.7f * h, 1.7f), 0xFFFAEC, 1 - Draw.ramp(time, 0, 5));
            // The peak fades near the camera so it does not fill a close view.
            EpicB.peak(d, c, time, Math.min(0.35f * h, 0.8f), 0xFFE7A8, nearFade(d, c, 1.2f, 3.0f));

            // Late sparkles rise from around the body.
            Paint.stream(time - 8, 0.9f, 30f, 40f, (i1, f, age) -> {
                // The +300 offset gives this late stream random values different from the early
                // stream below. Its radius is 0.4 to 1.2 times the body width.
                float ang1 = rand(i1 + 300, 1) * Mth.TWO_PI, r = w * (0.4f + 0.8f * rand(i1 + 300, 2));
                Vec3 p = base.add(Mth.cos(ang1) * r, 0.1 + f * 2.2 * h, Mth.sin(ang1) * r);
                float near = nearFade(d, p, 1.2f, 3.0f);
                if (near > 0) d.add(Tex.SPARKLE).sprite(p, 0.12f, 0,
                    Draw.argb(0.8f * Draw.hump(f) * near, i1 % 2 == 0 ? 0xFFE7A8 : 0xFFFAEC));
            });
            // The seam is fully visible from tick 1 to tick 8 and gone by tick 10.
            float seam = Draw.window(time, 0, 1, 8, 10);
            if (seam > 0) {
                // The seam spans the middle 60% of the body height.
                Vec3 top = c.add(0, 0.3 * h, 0), bottom = c.subtract(0, 0.3 * h, 0);
                d.add(Tex.SLASH).line(bottom, top, 0.28f, new float[]{0.5f, 0, 1, 1}, false,
                    Draw.argb(seam, 0xFFFAEC), Draw.argb(seam, 0xFFFAEC));
                d.add(Tex.BEAM_CORE).line(bottom, top, 0.06f, Tex.FULL, false,
                    Draw.argb(seam, 0xFFFFFF), Draw.argb(seam, 0xFFFFFF));
                d.add(Tex.GLOW).sprite(c, 0.35f * h, 0, Draw.argb(0.3f * seam, 0xFFE7A8));
            }
            Paint.stream(time, 0.25f, 12f, 10f, (i1, f, age) -> {
                // Radius is 0.425 to 0.575 times the width and widens by half as the sparkle ages.
                float ang1 = rand(i1, 1) * Mth.TWO_PI, r = w * 0.5f * (0.85f + 0.3f * rand(i1, 3)) * (1 + 0.5f * f);
                Vec3 p = base.add(Mth.cos(ang1) * r, rand(i1, 2) * h + f * 1.4f * h, Mth.sin(ang1) * r);
                d.add(Tex.SPARKLE).sprite(p, (0.16f + 0.10f * rand(i1, 4)) * (1 - 0.4f * f), 0,
                    Draw.argb(0.95f * Draw.hump(f), i1 % 3 == 0 ? 0xFFE7A8 : 0xFFFAEC));
            });
            // A faint glow fading over the whole normalized life t.
            d.add(Tex.GLOW).sprite(c, h * 0.8f, 0, Draw.argb(0.2f * (1 - t), 0xFFE7A8));

            // Rises with easing over 3 ticks and fades between ticks 5 and 12; below 0.01 the rays
            // are skipped.
            float sun = Draw.easeOut(Draw.ramp(time, 0, 3)) * (1 - Draw.ramp(time, 5, 12));
            if (sun > 0.01f) {
                // The camera's right and up axes span a plane facing the viewer, so the ring of
                // rays always reads as a flat star.
                Vec3 right = new Vec3(d.right.x(), d.right.y(), d.right.z());
                Vec3 up = new Vec3(d.up.x(), d.up.y(), d.up.z());
                // Centre pushed 0.35 behind the body, away from the camera, so the rays sit behind
                // it.
                Vec3 back = c.subtract(d.cam).normalize().scale(0.35);
                Vec3 o = c.add(back);
                float rr = 3.5f * Draw.easeOut(Draw.ramp(time, 0, 3));
                float near = nearFade(d, o, 1.2f, 3.0f);
                // 24 rays, turning 0.05 rad per tick as a whole.
                for (int i = 0; i < 24; i++) {
                    float ang = i * Mth.TWO_PI / 24 + time * 0.05f;
                    // Even rays are long and odd rays 65% as long, each jittered to 0.85 to 1.15.
                    // Example: rr = 3.5 gives a long ray of up to about 4.
                    float len = rr * (i % 2 == 0 ? 1 : 0.65f) * (0.85f + 0.3f * rand(i, 31));
                    Vec3 dir0 = right.scale(Mth.cos(ang)).add(up.scale(Mth.sin(ang)));
                    // Each ray's tip is aimed 0.35 rad further around than its root, so every ray
                    // curves.
                    Vec3 dir1 = right.scale(Mth.cos(ang + 0.35f)).add(up.scale(Mth.sin(ang + 0.35f)));
                    Vec3 mid = o.add(dir0.scale(len * 0.5)), tip = o.add(dir1.scale(len));
                    Vec3[] pts = {o.add(dir0.scale(0.2)), mid, tip};
                    // Each ray is a three-point ribbon from 0.2 out to the tip, narrowing from
                    // 0.09 to 0.005 and fading to zero alpha at the tip.
                    d.add(Tex.BEAM).ribbon(pts, 3, new float[]{0.09f, 0.07f, 0.005f},
                        new int[]{Draw.argb(0.9f * sun * near, 0xFFE7A8), Draw.argb(0.8f * sun * near, 0xFFF6E0),
                            Draw.argb(0, 0xFFFFFF)}, new float[]{0, 0.5f, 1}, false);
                }
                // A white core over the centre on the top layer.
                d.top(Tex.GLOW_CORE).sprite(o, 0.6f * sun, 0, Draw.argb(0.9f * sun * near, 0xFFFFFF));
            }
            // A ghost of the body lifts upward and fades.
            float rise = Draw.ramp(time, 1, 11);
            // The ghost is drawn only while the rise is in progress and never in first person.
            if (e != null && rise > 0 && rise < 1 && !viewedFromInside(d, e)) {
                // Uses the current body yaw, not the interpolated one.
                float yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
                Afterimages.ghost(d, e, e.getPosition(d.partialTick).add(0, 0.9 * Draw.easeOut(rise), 0),
                    yaw, 0xFFF6E0, 0.5f * (1 - rise));
            }
        }
    }

    // ── BARRIER: a shell of hexagonal plates ───────────
    static final class Barrier extends Effect {
        /**
         * Plate colours: FROST fills, EDGE lights the rims, AMBER and RIPPLE are used for hits and
         * the ground ring.
         */
        static final int FROST = 0xC8E4F0;
        static final int EDGE = 0xA8DFED;
        static final int SEAM = 0x496781;       // cold shadow so plates read as separate shards
        static final int AMBER = 0xFFB040;
        static final int RIPPLE = 0xBFE8FF;
        /**
         * Number of plates; SLOTS, TURN and lockAt are all sized and staged by it.
         */
        static final int PLATES = 30;

        /**
         * Unit directions from the feet to each plate centre, and a fixed roll angle for each
         * plate.
         */
        static final Vec3[] SLOTS = new Vec3[PLATES];
        static final float[] TURN = new float[PLATES];
        static {
            // Built once at class load and shared by Barrier and BarrierHit.
            for (int i = 0; i < PLATES; i++) {
                // Heights run evenly from about 0.095 to 0.965; the ring radius sqrt(1 - y²) keeps
                // each direction at unit length, covering most of the upper hemisphere.
                float y = 0.08f + 0.9f * (i + 0.5f) / PLATES, r = Mth.sqrt(Math.max(0, 1 - y * y));
                // A constant angle step of 2.39996 rad per plate walks each new plate around the
                // axis, so plates of similar height do not line up.
                float ang = i * 2.39996f;
                SLOTS[i] = new Vec3(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
                TURN[i] = i * 0.7f;
            }
        }

        /**
         * Shell radius grows with entity height. Example: height 1.8 gives 1.95.
         */
        static float radius(Entity e) { return e.getBbHeight() * 0.75f + 0.6f; }
        /**
         * Plate half-size: 29% of the radius, so 0.5655 for a radius of 1.95.
         */
        static float plateSize(float r) { return r * 0.29f; }
        /**
         * Integer division splits the plates into thirds: indices 0-9 lock at tick 5, 10-19 at
         * tick 7 and 20-29 at tick 9, which are the ticks update() marks with shakes.
         */
        static float lockAt(int i) { return 5 + 2 * (i * 3 / PLATES); }

        /**
         * A filled hexagon in the plane normal to n, emitted as three quads that each fan out from
         * the centre over two adjacent triangles.
         */
        static void hex(Mesh m, Vec3 c, Vec3 n, float size, float turn, int argb) {
            // Plane axes come from the normalized normal, so callers may pass a non-unit n.
            Vec3[] b = EpicA.basis(n.normalize());
            Vec3[] v = new Vec3[6];
            for (int k = 0; k < 6; k++) {
                float a = turn + k * Mth.PI / 3f;
                v[k] = c.add(b[0].scale(Mth.cos(a) * size)).add(b[1].scale(Mth.sin(a) * size));
            }
            // k = 0, 2, 4 covers vertex pairs 0-1-2, 2-3-4 and 4-5-0, which together cover all six
            // triangles.
            for (int k = 0; k < 6; k += 2) {
                Vec3 p0 = v[k], p1 = v[(k + 1) % 6], p2 = v[(k + 2) % 6];
                // All vertices sample a thin column near u = 0.5, so the texture shows as a smooth
                // gradient from centre to rim.
                m.vertex(c.x, c.y, c.z, 0.5f, 0.5f, argb)
                    .vertex(p0.x, p0.y, p0.z, 0.46f, 0, argb)
                    .vertex(p1.x, p1.y, p1.z, 0.54f, 0, argb)
                    .vertex(p2.x, p2.y, p2.z, 0.54f, 1, argb);
            }
        }

        /**
         * Outline of the same hexagon as six line segments, drawn with the given half-width.
         */
        static void hexEdges(Mesh m, Vec3 c, Vec3 n, float size, float turn, float halfW, int argb) {
            Vec3[] b = EpicA.basis(n.normalize());
            Vec3 prev = null, first = null;
            // Runs to k = 6, whose angle equals k = 0's, so the last segment closes the loop.
            for (int k = 0; k <= 6; k++) {
                float a = turn + k * Mth.PI / 3f;
                Vec3 p = c.add(b[0].scale(Mth.cos(a) * size)).add(b[1].scale(Mth.sin(a) * size));
                if (prev != null) m.line(prev, p, halfW, Tex.FULL, false, argb, argb);
                prev = p;
            }
        }

        /**
         * Everything is driven by age and time; the constructor adds nothing.
         */
        Barrier(Vfx.CueS2C c) { super(c); }

        /**
         * The shell fades out on an ending rather than disappearing at once.
         */
        @Override
        protected boolean fadesOnEnd() { return true; }

        @Override
        protected void update() {
            // After tick 2, a missing or dead entity ends the effect on the next check.
            Entity e = entity();
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            // The smaller kicks match plates locking at ticks 5 and 7.
            if (age == 5 || age == 7) Shake.kick(pos, EpicA.DOWN, 0.3f, 3);
            // Tick 9 locks the last third of the plates, so it gets the strongest kick, a one-tick
            // freeze and a burst.
            if (age == 9) {
                HitStop.freeze(entityId, 1);
                Shake.kick(pos, EpicA.DOWN, 0.9f, 4);
                Screen.burst(0xE8F8FF).at(pos, 20).strength(0.35f).time(0, 1, 3).play();
                LocalPlayer player = Minecraft.getInstance().player;
                // The direct screen flash is only for the local player who owns the barrier.
                if (player != null && player.getId() == entityId)
                    Screen.flash(0xE8F8FF).strength(0.25f).time(0, 1, 3).play();
            }
        }

        @Override
        protected void render(Draw d) {
            // Without an entity there is no shell to place.
            Entity e = entity();
            if (e == null) return;
            // a rises over 2 ticks, falls over the last 10 ticks of life, and is scaled by the
            // ending fade.
            float time = time(d), a = Draw.window(time, 0, 2, life - 10, life) * ending(d);
            Vec3 feet = feet(e, d, pos);
            float r = radius(e), ps = plateSize(r);
            // The camera counts as inside when it is within 112% of the radius of the feet.
            boolean inside = d.dist(feet) < r * 1.12f;
            // peel grows as the shell fades; it pushes plates outward, drops them and spins them.
            float peel = 1 - a;
            // Drives a highlight band that climbs the shell from tick 9 to 13.
            float sweep = Draw.ramp(time, 9, 13);

            // Shaded interiors, separate self-lit edges.
            Mesh fill = d.alpha(Tex.BEAM_CORE);
            Mesh glint = d.add(Tex.BEAM);
            // All plates use the shared fill and glint meshes; the dark seam outline gets its own
            // alpha mesh each call.
            for (int i = 0; i < PLATES; i++) {
                float lock = lockAt(i);
                // Each plate flies in over about 1.5 to 2 ticks ending at its lock tick, with a
                // random start per plate. Example: plate 12 locks at 7 and starts between 5 and
                // 5.5.
                float fly = Draw.easeIn(Draw.ramp(time, lock - 2 + 0.5f * rand(i, 1), lock));
                if (fly <= 0) continue;
                Vec3 n = SLOTS[i];
                // Before locking, a plate sits up to 2.2 further out; even plates sit 0.05 further
                // out than odd ones, and peel adds up to 1.4 more.
                float dist = r + (i % 2 == 0 ? 0.05f : 0) + 2.2f * (1 - fly) + 1.4f * Draw.easeOut(peel);
                // Peeling plates also drop, by 0.8 times peel squared.
                Vec3 c = feet.add(n.scale(dist)).add(0, -0.8 * peel * peel, 0);
                // Plates spin by up to 2.5 rad while flying in and by 1.5 rad while peeling.
                float turn = TURN[i] + 2.5f * (1 - fly) + peel * 1.5f;
                float near = inside ? nearFade(d, c, 1.0f, 2.2f) : 1;
                float fa = Math.min(1f, fly * 2f) * a * near;
                if (fa <= 0.01f) continue;
                float since = time - lock;
                // snap is 1 at the moment of locking, falls to 0 three ticks later, and is 0
                // before the lock.
                float snap = since >= 0 ? 1 - Draw.ramp(since, 0, 3) : 0;
                // Between ticks 12 and 22 the shell settles into dimmer fills and edges.
                float settle = Draw.ramp(time, 12f, 22f);
                // Plates within 0.2 of the band's height light up, peaking where n.y equals sweep.
                // Example: sweep 0.5 fully lights y = 0.5 and half lights y = 0.4.
                float band = sweep > 0 && sweep < 1
                    ? Math.max(0, 1 - Math.abs((float) n.y - sweep) * 5f) : 0;
                // From inside, the fills are halved so the view through the shell stays clear.
                float body = Mth.lerp(settle, 0.25f, 0.16f) * (inside ? 0.5f : 1f);
                // Three layers per plate: a shrunken fill, a dark seam outline slightly larger,
                // and a thin bright rim slightly smaller.
                hex(fill, c, n, ps - 0.06f, turn, Draw.argb(body * fa, FROST));
                // Each layer is pushed a little further out along the normal (0.005, then 0.01),
                // so the layers do not fight for depth.
                hexEdges(d.alpha(Tex.BEAM), c.add(n.scale(0.005)), n, ps - 0.03f, turn,
                    0.035f, Draw.argb(0.8f * fa * (inside ? 0.5f : 1f), SEAM));
                // The rim brightens on lock and in the sweep band; it is capped at 0.75 below.
                float edge = Mth.lerp(settle, 0.35f, 0.20f) + 0.30f * snap + 0.30f * band;
                hexEdges(glint, c.add(n.scale(0.01)), n, ps - 0.07f, turn,
                    0.018f, Draw.argb(Math.min(0.75f, edge) * fa, EDGE));
                // A spinning sparkle marks each plate as it locks.
                if (snap > 0) d.add(Tex.SPARKLE).sprite(c, 0.35f * snap, time * 0.2f + i,
                    Draw.argb(snap * fa, 0xFFFFFF));
            }
            // A faint ground ring drawn last.
            float ring = a * Draw.ramp(time, 4, 9);
            // The ring fades in between ticks 4 and 9 and sits just outside the shell radius.
            d.add(Tex.RING_SOFT).ground(feet.add(0, 0.04, 0), r + 0.15f, 0, Draw.argb(0.3f * ring, RIPPLE));
        }
    }

    /**
     * Marks a blow on the barrier: the plate facing the hit flares amber and cracks, its
     * neighbours light, and shards fly off.
     */
    static final class BarrierHit extends Effect {
        BarrierHit(Vfx.CueS2C c) { super(c); }

        @Override
        protected void update() {
            // The landing point is recomputed every tick, although it is only used on tick 1.
            Vec3 hitAt = landing().clear(pos, 0.6f);
            // Side effects happen once, on tick 1.
            if (age != 1) return;
            // Freezes nearby entities around the hit point, excluding the barrier's owner.
            EpicA.freezeNear(level, hitAt, 1.2, 2, entityId);
            Entity e = entity();
            // The kick points from the hit toward the entity.
            if (e != null) Shake.kick(hitAt, e.position().subtract(hitAt), 1.2f, 5);
            Screen.burst(0xFFD080).at(hitAt, 20).strength(0.4f).time(0, 1, 2).play();
        }

        @Override
        protected void render(Draw d) {
            // Plate choice is redone every frame from the hit point and the current feet, so the
            // struck plate follows the entity.
            Vec3 hitAt = landing().clear(pos, 0.6f);
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            Vec3 feet = feet(e, d, hitAt);
            float r = Barrier.radius(e), ps = Barrier.plateSize(r);
            Vec3 u = hitAt.subtract(feet);
            // A hit exactly at the feet falls back to straight up.
            u = u.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : u.normalize();
            // Starting below any possible dot product makes the first plate win until a closer one
            // appears.
            int best = 0;
            double bestDot = -2;
            for (int i = 0; i < Barrier.PLATES; i++) {
                // The largest dot with the unit direction picks the plate whose centre direction
                // is closest to the hit.
                double dot = Barrier.SLOTS[i].dot(u);
                if (dot > bestDot) { bestDot = dot; best = i; }
            }
            Vec3 n = Barrier.SLOTS[best];
            Vec3 c = feet.add(n.scale(r));
            // Unlike Barrier, inside here is measured against the bare radius.
            boolean inside = d.dist(feet) < r;
            // k fades from tick 1 to the end of life and is further faded near the camera from
            // inside; below 0.01 nothing is drawn.
            float k = (1 - Draw.ramp(time, 1, life)) * (inside ? nearFade(d, c, 1.0f, 2.2f) : 1);
            if (k <= 0.01f) return;
            // The struck plate flares amber and cracks.
            Barrier.hex(d.alpha(Tex.BEAM_CORE), c.add(n.scale(0.005)), n, ps - 0.06f, Barrier.TURN[best],
                Draw.argb(0.45f * k, Barrier.AMBER));
            // The amber outline uses the full plate size, so it sits outside the fill.
            Barrier.hexEdges(d.add(Tex.BEAM), c.add(n.scale(0.015)), n, ps, Barrier.TURN[best], 0.04f,
                Draw.argb(k, Barrier.AMBER));
            // The rotation is a fixed random value for this effect, so the crack pattern does not
            // spin.
            d.add(Tex.CRACK_GLOW).disc(c.add(n.scale(0.02)), n, ps * 0.9f, rand(0, 3) * 6f,
                Tex.FULL, Draw.argb(0.8f * k, Barrier.AMBER));
            Paint.flash(d, c, 0.6f, Barrier.AMBER, 1 - Draw.ramp(time, 0, 4));
            EpicB.peak(d, c, time, 0.25f, Barrier.AMBER, inside ? nearFade(d, c, 1.0f, 2.2f) : 1);
            // Neighbouring plates briefly light their edges.
            for (int i = 0; i < Barrier.PLATES; i++) {
                // Neighbours are plates whose direction is within about 37 degrees (dot ≥ 0.8) of
                // the struck one.
                if (i == best || Barrier.SLOTS[i].dot(n) < 0.8) continue;
                Vec3 cc = feet.add(Barrier.SLOTS[i].scale(r));
                Barrier.hexEdges(d.add(Tex.BEAM), cc, Barrier.SLOTS[i], ps, Barrier.TURN[i],
                    0.025f, Draw.argb(0.5f * k * (1 - Draw.ramp(time, 0, 5)), Barrier.EDGE));
            }
            // Shards flung along the plate's tangent plane.
            Vec3 tan = n.cross(Draw.UP);
            // For a vertical plate the cross with UP vanishes, so a fixed X axis stands in.
            tan = tan.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : tan.normalize();
            // A second axis perpendicular to both; together with tan it spans the plate's plane.
            Vec3 tan2 = tan.cross(n);
            // Copies into names that are never reassigned, since the lambda can only capture
            // effectively final locals and tan is reassigned above.
            Vec3 hit = c, normal = n, t1 = tan, t2 = tan2;
            Paint.burst(time, 9, 7f, 0.3f, seed, (i1, f, age) -> {
                float ang = rand(i1, 1) * Mth.TWO_PI;
                // Each shard moves 0.16 per tick in a random direction within the plate's plane
                // plus 0.06 outward along the normal, and is drawn at hit + vel*age.
                Vec3 vel = t1.scale(Mth.cos(ang) * 0.16).add(t2.scale(Mth.sin(ang) * 0.16)).add(normal.scale(0.06));
                Paint.along(d, Tex.STREAK, true, hit.add(vel.scale(age)), vel, 0.14f, 0.03f,
                    i1 % 2 == 0 ? Barrier.AMBER : 0xFFF0D0, 0.9f * (1 - f));
            });
        }
    }

    // ── STORM DRAGON ──
    static final class StormDragon extends Effect {
        /**
         * Number of body samples from head (index 0) to tail.
         */
        private static final int SEGMENTS = 26;
        static final int CLOUD = 0x5A6A80;
        static final int CLOUD_LIGHT = 0xA8B8CC;
        static final int WIND = 0xD8E8F8;
        static final int BOLT = 0xBFEFFF;
        static final int BOLT_GLOW = 0x5AB8E8;
        static final int EYE = 0xE8FFFF;
        static final int CEILING = 0x14182A;
        static final int CEILING_GLOW = 0x2A4A7A;

        /**
         * One live dragon per caster id, so StormLash can start its bolt on the dragon's body.
         */
        private static final Map<Integer, StormDragon> BY_CASTER = new HashMap<>();

        /**
         * Tick of the last strike; starting far in the past keeps the ceiling flash at zero until
         * a first strike.
         */
        private int struckAt = -100;

        /**
         * Starts the darkening at once: vignette and gloom ramp in over 16 ticks, hold, then fade
         * over 12.
         */
        StormDragon(Vfx.CueS2C c) {
            super(c);
            Shake.add(pos, 0.5f, 18);
            // A newer dragon from the same caster replaces the older entry.
            BY_CASTER.put(entityId, this);
            // For life ≥ 38, 16 + hold + 12 equals life. Example: life 100 gives hold 72. Shorter
            // lives keep a 10-tick hold.
            int hold = Math.max(10, life - 16 - 12);
            Screen.vignette(0x000000).at(pos, 48).strength(0.4f).time(16, hold, 12).play();
            Screen.gloom(0x05070F).at(pos, 48).strength(0.55f).time(16, hold, 12).play();
        }

        /** The live dragon cast by {@code caster}; null once it is gone. */
        static @Nullable StormDragon of(int caster, @Nullable ClientLevel level) {
            // Returns null when there is no entry, the effect has finished or run past life +
            // tail(), or it belongs to another level.
            StormDragon s = BY_CASTER.get(caster);
            if (s == null || s.finished || s.age >= s.life + s.tail()) return null;
            // The level check only applies when both levels are known; passing null skips it.
            if (level != null && s.level != null && s.level != level) return null;
            return s;
        }

        /** Marks a strike, which briefly lights the cloud ceiling. */
        void struck() { struckAt = age; }

        /**
         * The scorch and smoke aftermath runs 90 ticks past life; erupt's scorch fade ends at
         * exactly life + 90.
         */
        @Override protected int tail() { return 90; }

        @Override
        protected boolean fadesOnEnd() { return true; }

        @Override
        protected void update() {
            // Tick 16 is the eruption: the strike and a freeze of nearby entities within 6.
            if (age == 16) {
                EpicB.strike(pos, 3, 0xE8E4FF, EpicA.DOWN, true);
                EpicA.freezeNear(level, pos, 6.0, 3, entityId);
            }
            // Damage visuals repeat every tick from 16 to 20.
            if (age >= 16 && age <= 20) EpicB.whiteHurt(level, pos, 7.0, 4.0, entityId, 3);
            // Climax 12 ticks before the end of life, matching the second roar in render.
            if (age == life - 12) {
                Shake.add(pos, 1.8f, 18);
                EpicA.freezeNear(level, pos, 9.0, 2, -1);
                Screen.flash(0xE8E4FF).at(pos, 48).strength(0.6f).time(0, 1, 4).play();
                Screen.burst(0xFFFFFF).at(pos, 48).strength(0.5f).time(0, 1, 3).play();
                Screen.fov(9).at(pos, 48).time(2, 4, 10).play();
                Screen.lines(0xFFFFFF).at(pos, 48).strength(0.75f).time(0, 3, 5).play();
                Screen.radial(0.4f).at(pos, 40).time(0, 3, 8).play();
            }
            // A small field-of-view pulse every 25 ticks while the dragon holds.
            if (age > 26 && age < life - 12 && age % 25 == 0)
                Screen.fov(-2).at(pos, 12).time(1, 0, 4).play();
            Entity e = entity();
            // When the caster is gone, the ending starts once; endedAt guards against restarting
            // it.
            if (age > 2 && (e == null || !e.isAlive()) && endedAt < 0) {
                // The caster is gone: start ending.
                endedAt = age;
            }
            // remove(key, value) only drops the entry if it still maps to this dragon, so a newer
            // dragon from the same caster is left in place.
            if (age >= life + tail() - 1 || (endedAt >= 0 && age - endedAt >= 7))
                BY_CASTER.remove(entityId, this);
        }

        /** Eased rise of the body out of the ceiling between ticks 14 and 30. */
        private static float rise(float time) { return Draw.easeOut(Draw.ramp(time, 14, 30)); }

        /** Position of body segment {@code i}; {@link #segment} reads the same path. */
        private Vec3 body(Vec3 c, float time, int i, float rise) {
            // The body turns 0.055 rad per tick around the centre, and each segment trails the one
            // before by 0.13 rad, giving a coiled spiral.
            float ang = time * 0.055f - i * 0.13f;
            // Orbit radius follows the cue size and swells by ±0.5 along the body.
            float r = size * 0.62f + 0.5f * Mth.sin(i * 0.45f + time * 0.07f);
            // Height bobs between 1.6 and 4.8 above the centre in a wave travelling down the body.
            float y = 3.2f + 1.6f * Mth.sin(time * 0.045f - i * 0.3f);
            // At the end the body lifts away, the head further than the tail.
            float leave = Draw.easeIn(Draw.ramp(time, life - 6f, life + 10f));
            // At rise 0 every segment sits 1.5 below the centre. While leaving, the head lifts 4.5
            // and the tail about half that (about 2.3 at index 25).
            return c.add(Mth.cos(ang) * r,
                y * rise - (1 - rise) * 1.5f + 4.5f * leave * (1 - 0.5f * i / (float) SEGMENTS),
                Mth.sin(ang) * r);
        }

        /**
         * Same position the render path computes, used by StormLash to start bolts on the visible
         * body.
         */
        Vec3 segment(Draw d, int i) {
            float time = time(d);
            // Uses the same feet anchor as render, so the point matches the drawn body.
            return body(feet(entity(), d, pos), time, i, rise(time));
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // All layers anchor to the caster's feet, or the cue position when no entity is found.
            Vec3 c = feet(e, d, pos);
            float time = time(d), rise = rise(time);
            // Body alpha rises over 8 ticks, falls from life - 6 to life + 10, and is scaled by
            // the ending fade.
            float a = Draw.window(time, 0, 8, life - 6, life + 10) * ending(d);
            // The body is gone; only the ground aftermath remains.
            if (time >= life + 10) { erupt(d, c, time, ending(d)); return; }
            // Sky, funnel and eruption are drawn even while the body is still hidden.
            sky(d, c, time, a);
            gather(d, c, time, ending(d));
            erupt(d, c, time, ending(d));
            // The circle turns slowly, then spins faster toward tick 16.
            float circleSpin = Math.min(time, 16) * 0.02f + 1.2f * Draw.easeIn(Draw.ramp(time, 4, 16));
            // The ground circle shatters at the eruption.
            if (time < 16) {
                // Before the eruption the circle opens and closes through Paint.openClose, which
                // gives a size and an alpha factor.
                float[] oc = Paint.openClose(time, life, 8, 14);
                Paint.groundCircle(d, Tex.CIRCLE_STORM, c.add(0, 0.05, 0), 5.5f * oc[0],
                    circleSpin, BOLT_GLOW, 0.5f * oc[1] * ending(d));
            } else {
                // From tick 16 the same circle shatters, with the fragment time counted from the
                // eruption.
                EpicA.shatter(d, Tex.CIRCLE_STORM, c.add(0, 0.05, 0), 5.5f,
                    circleSpin, BOLT_GLOW, time - 16, seed, 0.5f * ending(d));
            }
            if (rise <= 0.02f) return;  // still hidden in the ceiling: sky and circle only

            // Body samples and widths are rebuilt every frame from time alone.
            Vec3[] pts = new Vec3[SEGMENTS];
            float[] w = new float[SEGMENTS];
            for (int i = 0; i < SEGMENTS; i++) {
                pts[i] = body(c, time, i, rise);
                float k = i / (float) (SEGMENTS - 1);
                // Narrow neck, widest just behind the head, thinning to the tail.
                float neck = 0.32f + 0.68f * Draw.easeInOut(Draw.ramp(i, 0, 4));
                // The last 12% of the body narrows to a quarter width.
                float tip = 1 - 0.75f * Draw.ramp(k, 0.88f, 1.0f);
                // Example widths: index 0 gives 1.45 × 0.32 ≈ 0.46 (narrow neck), index 4 about
                // 1.33 (widest), index 25 gives 0.2 × 0.25 = 0.05.
                w[i] = (1.25f * (float) Math.pow(1 - k, 0.6f) + 0.20f) * neck * tip;
            }
            // Head direction from the first two segments.
            Vec3 f = pts[0].subtract(pts[1]).normalize();

            // Order matters for blending: fins, then cloud puffs, wind, spine bolts, and the head
            // last on top.
            fins(d, pts, w, time, a);
            cloud(d, pts, w, time, a);
            wind(d, pts, w, time, a);
            spine(d, pts, w, time, a);
            wyrmHead(d, pts[0], f, time, a);

            // A roar ring from the mouth early on ...
            roar(d, pts, f, c, Draw.ramp(time, 22, 32), false);
            // ... and another with a ground dust ring at the climax.
            roar(d, pts, f, c, Draw.ramp(time, life - 12, life), true);
        }

        /**
         * k is the progress of one roar; outside 0..1 exclusive nothing is drawn.
         */
        private void roar(Draw d, Vec3[] pts, Vec3 f, Vec3 c, float k, boolean ground) {
            if (k <= 0 || k >= 1) return;
            // The mouth sits 1.9 ahead of the first segment along the head direction.
            Vec3 mouth = pts[0].add(f.scale(1.9));
            Paint.flash(d, mouth, 1.2f, BOLT_GLOW, 1 - k);
            // The ring travels from 0.5 to 2.5 ahead of the mouth and widens while fading.
            d.add(Tex.RING_SOFT).disc(mouth.add(f.scale(0.5 + 2.0 * k)),
                f, 0.5f + 1.1f * Draw.easeOut(k), 0, Tex.FULL, Draw.argb(0.35f * (1 - k), BOLT));
            // Only the climax roar adds a dust ring on the ground, timed by k scaled to 12 ticks.
            if (ground) EpicA.dustRing(d, seed + 31L, c, k * 12f, 18,
                size * 1.2f, 12f, 0x4A5468, 0.6f);
        }

        private void sky(Draw d, Vec3 c, float time, float a) {
            // The ceiling follows the body alpha but fades in over its own first 10 ticks.
            float ceil = a * Draw.ramp(time, 0, 10);
            if (ceil <= 0.01f) return;
            // The ceiling hangs 6.5 above the feet.
            Vec3 sky = c.add(0, 6.5, 0);
            // A strike brightens the ceiling for two ticks.
            float flash = 1 - Draw.clamp01((time - struckAt) / 2f);
            // churn turns the cloud patches slowly, plus an eased extra 0.9 rad over the gather.
            float churn = time * 0.004f + 0.9f * Draw.easeOut(Draw.ramp(time, 0, 16));
            // A dark base disc sits just above the cloud layers.
            d.alpha(Tex.GLOW).flat(sky.add(0, 0.1, 0), 12f, 0, Draw.argb(0.45f * ceil, CEILING));
            // Dark alpha layers, then an additive layer relit by strikes.
            d.alpha(Tex.ENERGY).patch(sky, Draw.UP, 11f, 2f, churn,
                Draw.argb(0.55f * ceil, CEILING));
            d.alpha(Tex.ENERGY).patch(sky.add(0, -0.4, 0), Draw.UP, 8f, 1.5f, -churn * 1.3f,
                Draw.argb(0.35f * ceil, CEILING));
            // The additive layer brightens and shifts toward white during a strike flash.
            d.add(Tex.ENERGY).patch(sky.add(0, -0.1, 0), Draw.UP, 11f, 2f, -time * 0.006f,
                Draw.argb((0.20f + 0.25f * flash) * ceil,
                    Draw.lerpRgb(CEILING_GLOW, 0xFFFFFF, flash)));
            if (flash > 0) d.add(Tex.GLOW).flat(sky.add(0, -0.2, 0), 9f, 0, Draw.argb(0.3f * flash * ceil, 0xE8E4FF));
            // Smoke puffs in two rings under the ceiling.
            for (int k = 0; k < 14; k++) {
                // 14 puffs spaced evenly around the axis, with up to 0.4 rad of jitter and a slow
                // drift.
                float ang = k * Mth.TWO_PI / 14 + rand(k, 41) * 0.4f + time * 0.006f;
                // Even puffs form an outer ring at 8.5 to 10.5, odd puffs an inner ring at 4.5 to
                // 6.5.
                float rr = (k % 2 == 0 ? 8.5f : 4.5f) + 2f * rand(k, 42);
                Vec3 p = sky.add(Mth.cos(ang) * rr, -0.5 - 0.9 * rand(k, 43), Mth.sin(ang) * rr);
                // The smoke frame is an index from 0 to 15 that each puff walks through out of
                // phase with the others.
                int fr = (int) ((time * 0.3f + k * 3.1f) % 16);
                Paint.sprite(d, Tex.SMOKE, false, p,
                    2.2f + 1.2f * rand(k, 44), time * 0.01f + k, fr, CEILING, 0.5f * ceil * nearFade(d, p, 1.5f, 4.0f));
                if (flash > 0) d.add(Tex.GLOW).sprite(p, 2.4f, 0, Draw.argb(0.18f * flash * ceil, 0xE8E4FF));
            }
            // Forked bolts across the ceiling: every 2 ticks while gathering, every 5 after.
            int every = time < 16 ? 2 : 5;
            // Example: time 17.5 uses every = 5, cycle 3 and local 0.5.
            int cycle = (int) (time / every);
            float local = (time - cycle * every) / every;
            // A bolt shows during the first 60% of each cycle and fades over it; at local 0.5 it
            // is at 1 - 0.5/0.6 ≈ 0.17 strength.
            if (local < 0.6f) {
                // The seed changes with the cycle, so each cycle gets a new bolt shape and
                // position.
                long s = seed * 77L + cycle;
                float a0 = Draw.rand(s, 1, 3) * Mth.TWO_PI;
                float r0 = 3f + 6f * Draw.rand(s, 2, 3), r1 = 3f + 6f * Draw.rand(s, 3, 3);
                Vec3 p0 = sky.add(Mth.cos(a0) * r0, -0.3, Mth.sin(a0) * r0);
                Vec3 p1 = sky.add(Mth.cos(a0 + 1.4f) * r1, -0.5, Mth.sin(a0 + 1.4f) * r1);
                EpicA.forkedBolt(d, s, p0, p1, 4, 0.22f, 2, 0.12f, BOLT_GLOW,
                    0.8f * ceil * (1 - local / 0.6f), false);
            }
        }

        private void gather(Draw d, Vec3 c, float time, float end) {
            // The funnel rises until tick 9.6 and fades from 16 to 26, overlapping the eruption.
            float g = Draw.window(time, 0, 9.6f, 16, 26) * end;
            if (g <= 0.01f) return;
            // The funnel's reach down from the ceiling grows between ticks 3 and 16.
            float reach = Draw.easeOut(Draw.ramp(time, 3, 16));
            Vec3 top = c.add(0, 6.4, 0);
            // Two counter-rotating funnel layers reaching down from the ceiling.
            d.alpha(Tex.TORNADO).tube(top, new Vec3(0, -1, 0), 6.2f * reach, 3.4f, 0.7f,
                28, 6, time * 0.06f, 2.0f, time * 0.05f, 1.5f,
                Draw.argb(0.55f * g, CEILING), Draw.argb(0.2f * g, CEILING), 1.2f);
            d.add(Tex.TORNADO).tube(top, new Vec3(0, -1, 0), 6.2f * reach, 3.2f, 0.6f,
                28, 6, -time * 0.08f, 2.0f, time * 0.07f, 1.5f,
                Draw.argb(0.25f * g, CEILING_GLOW), Draw.argb(0.12f * g, BOLT_GLOW), -1.2f);
            // Three wind helices spaced 120 degrees apart turning at 0.22 rad per tick.
            for (int k = 0; k < 3; k++)
                EpicA.helix(d.add(Tex.WIND), c.add(0, 0.2, 0), Draw.UP, 5.5f, 4.6f, 2.2f, 1.3f,
                    k * Mth.TWO_PI / 3 + time * 0.22f, 24, 0.22f, 0.12f, 0xB8C8FF, 0.45f * g, time * 0.3f);
            // Three tilted glyph rings rising with the gather.
            float lift = Draw.easeOut(Draw.ramp(time, 2, 12));
            // Three glyph rings of decreasing radius (4.6, 3.6, 2.5), each slightly tilted and
            // turning at its own speed and direction, lift to 1.2, 2.2 and 3.2 above the feet.
            EpicA.glyphRing(d, c.add(0, 0.6 + 0.6 * lift, 0),
                new Vec3(0.12, 1, 0), 4.6f, 0.22f, time * 0.05f, BOLT_GLOW, 0.75f * g);
            EpicA.glyphRing(d, c.add(0, 0.6 + 1.6 * lift, 0),
                new Vec3(-0.10, 1, 0.08), 3.6f, 0.18f, -time * 0.07f, CEILING_GLOW, 0.65f * g);
            EpicA.glyphRing(d, c.add(0, 0.6 + 2.6 * lift, 0),
                new Vec3(0.05, 1, -0.12), 2.5f, 0.14f, time * 0.10f, BOLT_GLOW, 0.55f * g);
        }

        /**
         * Both are created on the first erupt call and reused, so the ground is sampled once,
         * around the cue position.
         */
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;
        /**
         * Tick of the eruption, shared with update's tick-16 strike.
         */
        private static final float ERUPT = 16;

        /**
         * Everything drawn here is timed from the eruption, using t = time - ERUPT.
         */
        private void erupt(Draw d, Vec3 c, float time, float end) {
            float t = time - ERUPT;
            // Starts one tick early, so the ground and debris exist before the strike.
            if (t < -1) return;
            // Samples the ground around the cue position, not the current feet.
            if (ground == null) ground = Ground.sample(level, pos, 12f, 24);
            if (debris == null) debris = new Debris(level, pos, seed, 40, 0.35f, 0.6f, 0.24f);

            // Three bolts strike the centre.
            if (t >= 0 && t < 7) {
                // Bolts hold full strength for 3 ticks, then fade out by t = 7.
                float strike = (1 - Draw.ramp(t, 3, 7)) * end;
                // The integer tick passed in lets each bolt change shape from tick to tick; three
                // different seeds keep the three bolts apart.
                Bolt.strike(d, seed * 13L, (int) t, c.add(0, 6.3, 0), c.add(0, 0.1, 0),
                    1.0f, 0.42f, BOLT_GLOW, strike, false);
                Bolt.strike(d, seed * 17L, (int) t, c.add(3, 6.3, -2), c.add(0, 0.1, 0),
                    1.0f, 0.22f, BOLT_GLOW, 0.8f * strike, false);
                Bolt.strike(d, seed * 19L, (int) t, c.add(-3, 6.3, 2.5), c.add(0, 0.1, 0),
                    1.0f, 0.18f, BOLT_GLOW, 0.7f * strike, false);
                Paint.flash(d, c.add(0, 0.3, 0), 3.4f, BOLT, strike);
            }
            EpicB.peak(d, c.add(0, 0.6, 0), t, 2.2f, BOLT, end);
            EpicB.aftershock(d, ground, seed, pos, t, 11f, BOLT_GLOW, 0.8f * end);
            // An expanding ground ring.
            float w = Draw.ramp(t, 0, 12);
            if (w > 0 && w < 1) {
                // The ring's outer radius grows from 2 to 11 with easing, with a band 1.6 wide
                // inside it.
                float rr = 2f + 9f * Draw.easeOut(w);
                // Inner edge transparent, outer edge coloured, fading as the ring grows.
                ground.ring(d.add(Tex.RING_SOFT), pos, Math.max(0, rr - 1.6f), rr, 64, 0, 1,
                    Draw.argb(0, BOLT_GLOW), Draw.argb(0.8f * (1 - w) * end, BOLT_GLOW));
            }
            // The dust ring is timed from the eruption and does not depend on the body.
            EpicA.dustRing(d, seed + 5L, c, t, 20, 9f, 22f, 0x2A2638, 0.7f * end);
            debris.draw(d, t, end);
            // The scorch mark outlasts the effect and fades over its tail.
            float scorch = Draw.ramp(t, 0, 1) * (1 - Draw.ramp(time, life + 50, life + 90)) * end;
            if (scorch > 0) {
                ground.decal(d.alpha(Tex.SCORCH), pos, 4.6f,
                    rand(0, 9) * 6f, Tex.FULL, Draw.argb(0.85f * scorch, 0x15121E));
                ground.decal(d.add(Tex.CRACK_GLOW), pos, 4.2f, rand(0, 8) * 6f,
                    Tex.FULL, Draw.argb(0.7f * scorch * (1 - Draw.ramp(t, 2, 40)), BOLT_GLOW));
                EpicB.embers(d, seed + 61L, pos, time, ERUPT + 4, life + 70, 3.5f, 1.2f, 0.06f,
                    BOLT, 0.7f * scorch);
                EpicB.smoke(d, seed + 63L, pos, time, life - 20, life + 70, 2.5f, 3f,
                    0x2A2638, 0.35f * scorch);
                // Occasional small bolts crawling over the scorch after the body is gone.
                if ((int) time % 9 < 2 && time > life) {
                    // A new seed every 9 ticks gives each crawl burst a different direction; a
                    // burst shows for 2 of every 9 ticks once time passes life.
                    long s = seed * 31L + (int) time / 9;
                    float ang = Draw.rand(s, 1, 4) * Mth.TWO_PI;
                    Vec3 p0 = pos.add(Mth.cos(ang) * 1.2, 0.1, Mth.sin(ang) * 1.2);
                    Vec3 p1 = pos.add(Mth.cos(ang + 0.9f) * 3.2, 0.1, Mth.sin(ang + 0.9f) * 3.2);
                    Bolt.crawl(d, s, (int) time, ground.on(p0.x, p0.z, 0.1), ground.on(p1.x, p1.z, 0.1),
                        1.0f, 0.03f, BOLT_GLOW, 0.7f * scorch, false);
                }
            }
        }

        /** Upward normal of the body at segment {@code i}, perpendicular to its direction. */
        private static Vec3 dorsal(Vec3[] pts, int i) {
            // Points from the next segment toward the previous one, i.e. toward the head.
            Vec3 along = pts[Math.max(0, i - 1)].subtract(pts[Math.min(pts.length - 1, i + 1)]);
            // Horizontal axis perpendicular to the body.
            Vec3 lat = along.cross(Draw.UP);
            // A vertical or degenerate body direction has no unique up, so world UP is used.
            if (lat.lengthSqr() < 1.0e-6 || along.lengthSqr() < 1.0e-6) return Draw.UP;
            // The cross of the lateral axis with the body direction is the part of world up
            // perpendicular to the body.
            return lat.normalize().cross(along.normalize()).normalize();
        }

        // ── CLOUD: smoke puffs forming the body ─────────
        private void cloud(Draw d, Vec3[] pts, float[] w, float time, float a) {
            // Two smoke sprites per segment: a large dark one on the axis and a smaller light one
            // raised along the dorsal normal.
            for (int i = 0; i < SEGMENTS; i++) {
                float k = i / (float) (SEGMENTS - 1);
                // The last fifth of the body fades to half strength.
                float fade = a * (1 - 0.5f * Draw.ramp(k, 0.8f, 1));
                Vec3 up = dorsal(pts, i);
                // Frame index 0 to 15, offset per segment so neighbouring puffs animate out of
                // step.
                int fr = (int) ((time * 0.4f + i * 2.3f) % 16);
                Paint.sprite(d, Tex.SMOKE, false, pts[i], w[i] * 1.5f + 0.2f, time * 0.02f + i,
                    fr, CLOUD, 0.85f * fade);
                // The light puff turns the other way and runs 5 frames ahead of the dark one.
                Paint.sprite(d, Tex.SMOKE, false, pts[i].add(up.scale(w[i] * 0.35)), w[i] * 1.1f + 0.1f,
                    -time * 0.03f + i * 1.7f, fr + 5, CLOUD_LIGHT, 0.6f * fade);
            }
        }

        private void wind(Draw d, Vec3[] pts, float[] w, float time, float a) {
            // Two wind strands half a turn apart wrapped around the body.
            for (int k = 0; k < 2; k++) {
                Vec3[] p = new Vec3[SEGMENTS];
                float[] hw = new float[SEGMENTS];
                float[] along = new float[SEGMENTS];
                int[] col = new int[SEGMENTS];
                for (int i = 0; i < SEGMENTS; i++) {
                    Vec3 up = dorsal(pts, i);
                    // Same direction as dorsal's, so up, lat and the axis form a frame around each
                    // segment.
                    Vec3 axis = pts[Math.max(0, i - 1)].subtract(pts[Math.min(SEGMENTS - 1, i + 1)]);
                    // If axis and up are parallel the cross vanishes; a fixed X axis stands in.
                    Vec3 lat = axis.cross(up);
                    lat = lat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : lat.normalize();
                    // The angle advances 0.9 rad per segment and 0.25 rad per tick, so each strand
                    // spirals along the body and rotates over time.
                    float ang = i * 0.9f + time * 0.25f + k * Mth.PI;
                    // The strand circles each segment at 85% of its width in the plane of up and
                    // lat.
                    p[i] = pts[i].add(up.scale(Mth.cos(ang) * w[i] * 0.85))
                        .add(lat.scale(Mth.sin(ang) * w[i] * 0.85));
                    // Strand width grows slightly with body width.
                    hw[i] = 0.10f + 0.08f * w[i];
                    // along scrolls backward over time, moving the wind texture along the strand.
                    along[i] = i * 0.3f - time * 0.12f;
                    // Alpha falls to about a third by the tail.
                    col[i] = Draw.argb(0.55f * a * (1 - 0.7f * i / (float) SEGMENTS), WIND);
                }
                d.add(Tex.WIND).ribbon(p, SEGMENTS, hw, col, along, true);
            }
        }

        private void spine(Draw d, Vec3[] pts, float[] w, float time, float a) {
            // Runs s = 1, 5, 9, 13, 17: five bolts linking segments 1 through 21 along the back,
            // stopping before the tail.
            for (int s = 1; s + 4 < SEGMENTS - 2; s += 4) {
                Vec3 p0 = pts[s].add(dorsal(pts, s).scale(w[s] * 0.45));
                Vec3 p1 = pts[s + 4].add(dorsal(pts, s + 4).scale(w[s + 4] * 0.45));
                // Seed and frame differ per bolt, so the bolts flicker independently.
                Bolt.strike(d, seed + s * 31L, (int) time + s, p0, p1,
                    1.0f, 0.05f, BOLT_GLOW, 0.9f * a, false);
            }
        }

        // ── FINS along the back ────────────
        private void fins(Draw d, Vec3[] pts, float[] w, float time, float a) {
            // Integer tick used to pick the fin flicker.
            int tick = (int) time;
            // Fins on odd segments 1 to 19: ten in all, ending before the tail.
            for (int i = 1; i < SEGMENTS - 6; i += 2) {
                Vec3 up = dorsal(pts, i);
                // Points toward the tail, so the fin tips sweep backward.
                Vec3 back = pts[i + 1].subtract(pts[i]);
                back = back.lengthSqr() < 1e-6 ? Vec3.ZERO : back.normalize();
                Vec3 root = pts[i].add(up.scale(w[i] * 0.5));
                // The tip rises from a root half a width up, climbing 1.1 widths plus 0.15 and
                // leaning back 0.9 widths.
                Vec3 tip = root.add(up.scale(w[i] * 1.1 + 0.15))
                    .add(back.scale(w[i] * 0.9));
                // Roughly a quarter of fins flash bright on a given tick; the choice changes every
                // tick and differs per fin.
                float crackle = Draw.rand(seed + i, tick, 3) < 0.25f ? 1 : 0.45f;
                // A dark alpha fang underneath and an additive glow fang slightly wider on top.
                EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.12f + 0.10f * w[i],
                    Draw.argb(0.85f * a, CLOUD), Draw.argb(0.5f * a, CLOUD_LIGHT));
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.16f + 0.12f * w[i],
                    Draw.argb(0.15f * a, BOLT_GLOW), Draw.argb(0.7f * a * crackle, BOLT));
            }
        }

        // ── HEAD: smoke mass, horns, eyes and snout bolts ────
        private void wyrmHead(Draw d, Vec3 neck, Vec3 f, float time, float a) {
            // Head frame: lateral from the head direction and world up, with a fixed X axis when
            // the head points straight up or down.
            Vec3 lat = f.cross(Draw.UP);
            lat = lat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : lat.normalize();
            // up is perpendicular to both, so the horns and eyes keep their layout as the head
            // pitches.
            Vec3 up = lat.cross(f).normalize();
            // Overlapping puffs form the head.
            for (int k = 0; k < 3; k++) {
                // Three puffs step forward 0.4, 1.0 and 1.6 and shrink (1.05, 0.8, 0.55).
                Vec3 p = neck.add(f.scale(0.4 + 0.6 * k));
                float sz = 1.05f - 0.25f * k;
                Paint.sprite(d, Tex.SMOKE, false, p, sz, time * 0.02f + k,
                    (int) ((time * 0.4f + k * 4) % 16), CLOUD, 0.9f * a);
                Paint.sprite(d, Tex.SMOKE, false, p.add(up.scale(0.18)), sz * 0.75f,
                    -time * 0.02f + k, (int) ((time * 0.4f + k * 4 + 7) % 16), CLOUD_LIGHT, 0.6f * a);
            }
            // Three horns sweeping back over the head.
            for (int k = -1; k <= 1; k++) {
                // Horns root on top of the head, with the outer two 0.22 to each side.
                Vec3 root = neck.add(f.scale(0.6)).add(up.scale(0.35)).add(lat.scale(k * 0.22));
                // Tips sweep back and up and flare outward. The middle horn is longest (1.7 back,
                // 0.9 up); the outer two are 1.4 back, 0.65 up and 0.5 out.
                Vec3 tip = root.subtract(f.scale(1.7 - 0.3 * Math.abs(k))).add(up.scale(0.9 - 0.25 * Math.abs(k))).add(lat.scale(k * 0.5));
                EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.14f, Draw.argb(0.85f * a, CLOUD),
                    Draw.argb(0.4f * a, CLOUD_LIGHT));
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.18f, Draw.argb(0.2f * a, BOLT_GLOW),
                    Draw.argb(0.75f * a, BOLT));
            }
            // Glowing eyes on both sides of the head.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                // Eyes sit 0.95 ahead, 0.42 to each side and 0.2 up.
                Vec3 e = neck.add(f.scale(0.95)).add(lat.scale(sgn * 0.42)).add(up.scale(0.2));
                d.add(Tex.GLOW).sprite(e, 0.45f, 0, Draw.argb(0.5f * a, BOLT_GLOW));
                // A small elongated core on the top layer.
                d.top(Tex.GLOW_CORE).sprite(e.x, e.y, e.z, 0.20f, 0.08f, 0, Tex.FULL, Draw.argb(a, EYE));
            }
            // Small bolts forking from the snout.
            Vec3 snout = neck.add(f.scale(1.6));
            int tick = (int) time;
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                // One bolt angles up and one down from the snout, each reaching 0.9 further
                // forward.
                Vec3 tip = snout.add(f.scale(0.9)).add(up.scale(sgn * 0.35));
                Bolt.strike(d, seed + 900L + sgn, tick, snout.add(up.scale(sgn * 0.08)),
                    tip, 1.0f, 0.04f, BOLT_GLOW, 0.85f * a, false);
            }
        }
    }

    // ── STORM LASH: a bolt from the dragon's body to the target ────────
    static final class StormLash extends Effect {
        /**
         * Body segment the bolt starts from, fixed for the effect; it is 2 to 7 when rand(0, 1)
         * lies in [0, 1).
         */
        private final int from = 2 + (int) (rand(0, 1) * 6);
        /**
         * Ground patch for the lingering scorch, sampled once on first render.
         */
        private Ground.@Nullable Patch patch;

        StormLash(Vfx.CueS2C c) {
            super(c);
            // No level filter here, so the dragon is found as soon as the lash is created.
            StormDragon dragon = StormDragon.of(entityId, null);
            // Lights the dragon's cloud ceiling for the next two ticks.
            if (dragon != null) dragon.struck();
            Shake.add(pos, 0.6f, 6);
            EpicB.whiteOne(targetId, 2);
            EpicB.strike(pos, 1, 0xE8E4FF, EpicA.DOWN);
        }

        @Override protected int tail() { return 60; }

        @Override
        protected void render(Draw d) {
            // The bolt follows the target every frame and falls back to the cue position without
            // one.
            float time = time(d);
            Entity foe = target();
            Vec3 to = middle(foe, d, pos);
            StormDragon dragon = StormDragon.of(entityId, level);
            // Start at a body segment of the live dragon, else high above the target.
            Vec3 origin = dragon != null ? dragon.segment(d, from)
                : to.add(signed(0, 2) * 3f, 14f, signed(0, 3) * 3f);
            // The bolt keeps full strength for 4 ticks, then fades over the rest of life.
            float a = 1 - Draw.ramp(time, 4, life);
            // The progress passed in reaches 1 after 1.5 ticks.
            Bolt.crawl(d, seed, (int) time, origin, to, Draw.ramp(time, 0, 1.5f), 0.21f, StormDragon.BOLT_GLOW, 0.95f * a, false);
            EpicB.peak(d, to, time, 0.6f, StormDragon.BOLT, 1.0f);
            // A glow at the origin fades over 5 ticks.
            d.top(Tex.GLOW).sprite(origin, 1.1f, 0, Draw.argb(0.55f * (1 - Draw.ramp(time, 0, 5)), StormDragon.BOLT_GLOW));

            Paint.flash(d, to, 1.6f, StormDragon.BOLT, 1 - Draw.ramp(time, 0, 5));
            // Without a target, the landing point decides where the scorch goes.
            Ending hit = foe == null ? landing() : null;
            // With a target, the scorch goes under its feet.
            Vec3 ground = hit == null ? foe.getPosition(d.partialTick) : hit.point();
            // The patch is sampled once, and only when there is a target or the landing point is
            // on a floor.
            if (patch == null && level != null && (hit == null || hit.floor()))
                patch = Ground.sample(level, ground, 2.5f, 8);
            // Sparks spray only from a landing point, not from a target.
            if (hit != null) hit.spray(d, Tex.SPARK, true, seed + 13L, time,
                10f, 14, 1.4f, 0.05f, StormDragon.BOLT, 1.0f);
            // The linger lasts until life + 60, matching the 60-tick tail.
            EpicB.linger(d, patch, seed + 9L, ground, time, life + 60f,
                1.5f, 0x15121E, StormDragon.BOLT_GLOW, StormDragon.BOLT, 0x3A3848, 0.85f);

            // Sparks burst from the struck point.
            Paint.burst(time, 8, 8f, 0.4f, seed, (i, f, age) -> {
                // Each streak flies in a seeded direction at 0.25 per tick from the struck point.
                Vec3 v = Draw.dir(seed, i).scale(0.25);
                Paint.along(d, Tex.STREAK, true, to.add(v.scale(age)), v, 0.2f, 0.04f, StormDragon.BOLT, 0.9f * (1 - f));
            });
        }
    }

    // ── CRUSH: a cleaver swung down into a ground fissure ─────────────
    static final class Crush extends Effect {
        /**
         * Two debris fields and the crack patch, created on the first fissure frame and reused.
         */
        private @Nullable Debris debris;
        private @Nullable Debris debris2;
        private Ground.@Nullable Patch cracks;
        /**
         * Tick of the downswing's impact; update, blade motion and fissure timing all key off it.
         */
        private static final float IMPACT = 7;
        /**
         * Cleaver length for an entity 1.8 tall; cleaver scales it with height.
         */
        private static final float LENGTH = 2.6f;
        private static final int STEEL = 0xE0D8D0;
        /**
         * Blade tint right after the impact; steel() blends toward it over one tick.
         */
        private static final int STEEL_SET = 0x8A8378;

        Crush(Vfx.CueS2C c) { super(c); }

        /**
         * The scar, smoke and sparks run up to 100 ticks past life.
         */
        @Override protected int tail() { return 100; }

        @Override
        protected void update() {
            // The landing point is recomputed every tick, so damage tracks it.
            Vec3 hitAt = landing().clear(pos, 1.0f);
            // int age compares with the float IMPACT, so this fires at tick 7 exactly.
            if (age == IMPACT) {
                EpicB.strike(hitAt, 2, 0xFF7A4A, EpicA.DOWN);
                Shake.add(hitAt, 1.6f, 16);
                HitStop.freeze(entityId, 3);
                EpicA.freezeNear(level, hitAt, 3.2, 3, entityId);
            }
            // Four ticks of damage (7 to 10) centred 2.5 ahead along the horizontal direction.
            if (age >= IMPACT && age <= IMPACT + 3) {
                // Damage ahead of the impact point for a few ticks.
                EpicB.whiteHurt(level, hitAt.add(horizontal(dir).scale(2.5)),
                    4.0, 2.5, entityId, 0);
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 f = horizontal(dir);
            // The cleaver is drawn until tick 15, when the sunk blade has fully shrunk.
            if (time < 15) {
                Entity e = entity();
                // First person gets a blade held in front of the eyes; third person a full swing
                // from the shoulder.
                if (viewedFromInside(d, e)) ownCleaver(d, e, time);
                else cleaver(d, f, time);
            }
            // The fissure runs on its own clock starting at impact.
            if (time >= IMPACT) fissure(d, f, time - IMPACT);
        }

        // First-person view: the blade is held in front of the eyes and swung down.
        private void ownCleaver(Draw d, Entity e, float time) {
            // The blade fades in between ticks 2.5 and 4.
            float a = 0.85f * Draw.ramp(time, 2.5f, 4.0f);
            if (a <= 0.01f) return;
            Vec3 look = e.getViewVector(d.partialTick);
            // Camera-relative frame; looking straight up or down falls back to X for right.
            Vec3 right = look.cross(Draw.UP);
            right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
            // up is perpendicular to look and right, completing the frame.
            Vec3 up = right.cross(look).normalize();
            // The grip sits 0.7 ahead of the eyes, 0.35 below and 0.1 to the right.
            Vec3 grip = e.getEyePosition(d.partialTick).add(look.scale(0.7))
                .subtract(up.scale(0.35)).add(right.scale(0.1));
            ownBlade(d, grip, look, up, right, time, a, true);
            // Up to three ghosts trail the swing by 0.12 ticks each, while the swing runs from 4.2
            // to 7.6.
            if (time > 4.2f && time < 7.6f) for (int k = 1; k <= 3; k++) {
                float tk = time - 0.12f * k;
                if (tk < 4.2f) break;
                // Dividing by 0.85 removes the factor already in a, so the ghosts get 0.25, 0.16
                // and 0.07 times the fade-in.
                ownBlade(d, grip, look, up, right, tk, (0.34f - 0.09f * k) * a / 0.85f, false);
            }
        }
        private void ownBlade(Draw d, Vec3 grip, Vec3 look, Vec3 up, Vec3 right, float t,
                              float alpha, boolean main) {
            // The blade swings from 1.31 rad above the look to 0.61 rad below it between ticks 4.2
            // and 7, easing in.
            float angle = Mth.lerp(Draw.easeIn(Draw.ramp(t, 4.2f, 7.0f)), 1.31f, -0.61f);
            // After impact a 0.035 rad tremble dies out over 3 ticks.
            if (t > IMPACT) angle += 0.035f * Mth.sin(t * 9f) * (1 - Draw.ramp(t, IMPACT, IMPACT + 3f));
            // After the swing the blade turns up to 0.52 rad toward the right.
            float turn = 0.52f * Draw.easeOut(Draw.ramp(t, 7.0f, 8.5f));
            Vec3 ahead = turn > 0 ? look.scale(Mth.cos(turn)).add(right.scale(Mth.sin(turn))) : look;
            // Blade direction in the plane of ahead and up. Example: angle 0 points straight
            // ahead.
            Vec3 b = ahead.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
            // Perpendicular to b in the same plane (b·edge = 0); at angle 0 the edge points
            // straight down.
            Vec3 edge = ahead.scale(Mth.sin(angle)).subtract(up.scale(Mth.cos(angle)));
            // No near-camera fade here, since the first-person blade is meant to be close.
            blade(d, grip, b, edge, right, 1.8f, alpha, main, false, sunk(t), steel(t));
        }
        /**
         * Full size until 5 ticks after impact, then shrinking to nothing by 8 ticks after, i.e.
         * tick 15.
         */
        private static float sunk(float t) {
            return 1 - Draw.easeIn(Draw.ramp(t, IMPACT + 5.0f, IMPACT + 8.0f));
        }
        /**
         * The tint blends toward STEEL_SET over the tick after impact.
         */
        private static int steel(float t) {
            return Draw.lerpRgb(STEEL, STEEL_SET, Draw.ramp(t, IMPACT, IMPACT + 1.0f));
        }

        // Arm angle: raised back, then brought down to the strike.
        private static float arm(float t) {
            // p is time normalized to 16 ticks; the raise covers p 0 to 0.3 (ticks 0 to 4.8) and
            // the downswing p 0.3 to 0.44 (ticks 4.8 to about 7.04).
            float p = t / 16, up = Draw.easeOut(Draw.ramp(p, 0, 0.3f));
            float down = Draw.easeIn(Draw.ramp(p, 0.3f, 0.44f));
            // Raised fully, the arm is at -2.9 rad; the downswing ends at -0.7 rad.
            return Mth.lerp(down, -2.9f * up, -0.7f);
        }
        /**
         * Hands on a circle of radius 0.62·s around the shoulder in the vertical plane of f.
         */
        private static Vec3 grip(Vec3 shoulder, Vec3 f, float s, float t) {
            float alpha = arm(t);
            // Example with s = 1: arm angle -0.7 puts the hands 0.40 ahead and 0.47 below the
            // shoulder; -2.9 puts them 0.24 ahead and 0.60 above.
            return shoulder.add(f.scale(-Mth.sin(alpha) * 0.62 * s))
                .add(0, -Mth.cos(alpha) * 0.62 * s, 0);
        }
        private static float bladeAngle(float t, float end) {
            float p = t / 16, up = Draw.easeOut(Draw.ramp(p, 0, 0.3f));
            float down = Draw.easeIn(Draw.ramp(p, 0.3f, 0.44f));
            // The blade lifts from 1.05 to 2.62 rad during the raise, then comes down to the
            // supplied end angle.
            float angle = p < 0.3f ? Mth.lerp(up, 1.05f, 2.62f) : Mth.lerp(down, 2.62f, end);
            // Same post-impact tremble as the first-person blade.
            if (t > IMPACT) angle += 0.035f * Mth.sin(t * 9f) * (1 - Draw.ramp(t, IMPACT, IMPACT + 3f));
            return angle;
        }

        private void cleaver(Draw d, Vec3 f, float time) {
            Entity e = entity();
            // All swing dimensions scale with height relative to 1.8.
            float s = e == null ? 1 : e.getBbHeight() / 1.8f;
            // Without an entity, the swing is placed 2.4 behind the cue position.
            Vec3 feet = e == null ? pos.subtract(f.scale(2.4)) : feet(e, d, pos);
            Vec3 shoulder = feet.add(0, 1.4 * s, 0);
            float len = LENGTH * s;
            // Hand position at tick 8, after the downswing has ended, used as the fixed grip for
            // solving the final angle.
            Vec3 hit = grip(shoulder, f, s, 8f);

            // Final blade angle so that it meets the ground at the hit point,
            // blended between the edge-on and side-on solutions by the view.
            float along = 0.765625f * len;
            float across = 0.546875f * len / 2f;
            // Vertical drop from the grip to 0.15·s below the cue position.
            double height = hit.y - pos.y + 0.15 * s;
            // Solves along·sin θ - across·cos θ = -height, so the blade point offset along and
            // across reaches that depth. The clamp keeps asin defined when the target is out of
            // reach.
            float edgeDown = (float) (Math.atan2(across, along)
                + Math.asin(Mth.clamp(-height / Math.hypot(along, across), -1, 1)));
            // Same solve for a point on the blade line alone.
            float lineDown = (float) Math.asin(Mth.clamp(-height / along, -1, 1));
            Vec3 toCam = d.cam.subtract(hit);
            // 1 when the camera looks across the swing from the side, 0 when it looks along it.
            float sideOn = toCam.lengthSqr() < 1e-6 ? 0
                : (float) Math.abs(toCam.normalize().dot(new Vec3(-f.z, 0, f.x)));
            // Side-on views use the offset solution and edge-on views the line solution, blending
            // linearly between them.
            float end = Mth.lerp(sideOn, lineDown, edgeDown);

            // The blade fades in over the first two ticks.
            float a = Draw.ramp(time, 0, 2.0f);
            if (a <= 0.01f) return;

            Vec3 lateral = new Vec3(-f.z, 0, f.x);
            // After impact the blade turns toward the camera's side.
            float turn = 0.52f * Draw.easeOut(Draw.ramp(time, IMPACT, IMPACT + 1.5f));
            Vec3 fb = f;
            // The turn goes toward whichever side the camera is on.
            if (turn > 0) fb = f.scale(Mth.cos(turn))
                .add(lateral.scale((toCam.dot(lateral) >= 0 ? 1 : -1) * Mth.sin(turn)));

            Vec3 hands = grip(shoulder, f, s, time);
            // Sparks gather into the hands only before impact.
            if (time < IMPACT) gathering(d, hands, feet, f, time, s);
            // Only the main blade uses the turned direction and the sinking and tint changes.
            blade(d, hands, fb, bladeAngle(time, end), lateral, len, 0.9f * a, true, sunk(time), steel(time));
            float form = 1 - Draw.ramp(time, 0, 4);
            if (form > 0) d.add(Tex.GLOW).sprite(hands, 0.7f * s, 0, Draw.argb(0.5f * form, 0xFF7A4A));

            // Fading afterimages of the downswing.
            if (time > IMPACT - 2.2f && time < IMPACT + 0.6f) for (int k = 1; k <= 3; k++) {
                float tk = time - 0.12f * k;
                if (tk < IMPACT - 2.2f) break;
                // Ghosts use the unturned direction, full size and the plain steel tint.
                blade(d, grip(shoulder, f, s, tk), f, bladeAngle(tk, end), lateral, len,
                    (0.34f - 0.09f * k) * a, false, 1, STEEL);
            }
        }

        /**
         * Converts an angle in the vertical plane of f into blade and edge directions, with the
         * near-camera fade turned on.
         */
        private void blade(Draw d, Vec3 grip, Vec3 f, float angle, Vec3 lateral, float len, float alpha,
                           boolean main, float shrink, int tint) {
            // Same construction as ownBlade but against world up.
            Vec3 b = f.scale(Mth.cos(angle)).add(0, Mth.sin(angle), 0);
            Vec3 edge = f.scale(Mth.sin(angle)).add(0, -Mth.cos(angle), 0);
            blade(d, grip, b, edge, lateral, len, alpha, main, true, shrink, tint);
        }

        /**
         * Draws the cleaver as a camera-facing textured plate along the blade direction, plus an
         * additive glow copy for the main blade.
         */
        private static void blade(Draw d, Vec3 grip, Vec3 b, Vec3 edge, Vec3 tie, float len, float alpha,
                                  boolean main, boolean nearFade, float shrink, int tint) {
            // A fully sunk blade draws nothing.
            if (shrink <= 0.02f) return;
            // The plate is twice as long as it is wide.
            float halfLen = len / 2f, halfW = len / 4f;
            Vec3 mid = grip.add(b.scale(halfLen));
            // Width axis perpendicular to the blade and the view line, so the plate faces the
            // camera.
            Vec3 across = d.cam.subtract(mid).cross(b);
            // When the view runs along the blade, the edge direction stands in.
            across = across.lengthSqr() < 1e-8 ? edge : across.normalize();
            // Keeps the width axis on the edge side (biased slightly by tie), so the texture's
            // cutting edge stays on the same side of the blade from any view.
            if (across.dot(edge.add(tie.scale(0.3f))) < 0) across = across.scale(-1);
            Vec3 spine = across.scale(-1);
            // Panel centre placed so the texture's grip point lies on the hands.
            Vec3 anchor = grip.subtract(b.scale(-0.375f * 1.75f * halfLen))
                .subtract(spine.scale(0.359375f * halfW));
            if (nearFade) {
                // Fades by the closest distance from the camera to the blade, hiding it within
                // 0.35 and reaching full at 0.9.
                float cameraDistance = (float) segmentDistance(d.cam, grip, grip.add(b.scale(len)));
                alpha *= Draw.ramp(cameraDistance, 0.35f, 0.9f);
            }
            if (alpha <= 0.004f) return;
            // Sinking shrinks the panel toward the blade's toe.
            Vec3 ax = b.scale(halfLen), ay = spine.scale(halfW);
            if (shrink < 1) {
                // The toe is a fixed point of the texture image in the plate's frame.
                Vec3 toe = imagePoint(anchor, new Vec3[]{b, spine}, halfLen, halfW, 0.9375f, 0.8671875f);
                // Scaling the anchor's offset from the toe and both half-axes by shrink keeps the
                // toe fixed. Example: shrink 0.5 moves the centre halfway to the toe and halves
                // the plate.
                anchor = toe.add(anchor.subtract(toe).scale(shrink));
                ax = ax.scale(shrink); ay = ay.scale(shrink);
            }
            // The solid plate uses the tint passed in; the glow copy is only for the main blade.
            panel(d.solid(Tex.QUAKE_CLEAVER), anchor, ax, ay, Draw.argb(alpha, tint));
            if (main) panel(d.add(Tex.QUAKE_CLEAVER_GLOW), anchor, ax, ay, Draw.argb(0.8f * alpha, 0xFF7A4A));
        }

        /**
         * Pre-impact charge: sparks drawn from the ground into the hands, a hand glow and a
         * pulsing ground crack.
         */
        private void gathering(Draw d, Vec3 hands, Vec3 feet, Vec3 f, float time, float s) {
            // Rises over 2 ticks and is gone by impact.
            float g = Draw.ramp(time, 0, 2) * (1 - Draw.ramp(time, IMPACT - 0.5f, IMPACT));
            if (g <= 0.01f) return;
            // Sparks drawn from the ground into the hands.
            Paint.stream(time, 0.25f, 6f, IMPACT, (i, k, age) -> {
                // Sparks start on a ring 1.2 to 2.6 times s around the feet.
                float ang = rand(i, 71) * Mth.TWO_PI, r = (1.2f + 1.4f * rand(i, 72)) * s;
                Vec3 from = feet.add(Mth.cos(ang) * r, 0.1, Mth.sin(ang) * r);
                // Each spark eases toward the hands while arcing up by as much as 0.6 mid-flight.
                Vec3 p = from.lerp(hands, Draw.easeIn(k)).add(0, 0.6 * Draw.hump(k), 0);
                d.add(Tex.SPARK).sprite(p, 0.09f, 0, Draw.argb(0.9f * g * Draw.hump(k), 0xFF7A4A));
            });
            d.add(Tex.GLOW).sprite(hands, 0.6f * s, 0, Draw.argb(0.35f * g, 0xFF7A4A));
            // The crack's size pulses ±25%.
            float pulse = 0.75f + 0.25f * Mth.sin(time * 2.4f);
            // The crack grows from 0.4 to 1.2 by impact, with a fixed rotation per effect.
            d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.05, 0),
                (0.4f + 0.8f * Draw.ramp(time, 0, IMPACT)) * pulse, rand(0, 1) * 6f, Draw.argb(0.45f * g, 0xFF7A4A));
        }

        /**
         * Impact aftermath, timed by t from the impact: cracks, rock spikes, dust, sparks and a
         * shockwave along the swing line.
         */
        private void fissure(Draw d, Vec3 f, float t) {
            Vec3 side = new Vec3(-f.z, 0, f.x);
            // Spikes, dust and early sparks fade over the last 10 ticks before life.
            float fade = 1 - Draw.ramp(t, life - IMPACT - 10, life - IMPACT);
            // The scar and its smoke fade from life + 55 to life + 95 on the effect clock.
            float scarFade = 1 - Draw.ramp(t, life - IMPACT + 55, life - IMPACT + 95);
            EpicB.peak(d, pos.add(0, 0.5, 0), t, 1.1f, 0xFF7A4A, 1.0f);
            EpicB.aftershock(d, cracks, seed, pos.add(f.scale(1.5)), t, 5.5f, 0xFF7A4A, 0.8f);
            EpicB.smoke(d, seed + 19, pos.add(f.scale(1.8)), t, 6f, life - IMPACT + 70,
                1.6f, 2.6f, 0x2A2420, 0.35f * scarFade);

            // Both debris fields are created together; the second sits 3 ahead on its own seed.
            if (debris == null) {
                debris = new Debris(level, pos, seed, 18, 0.22f, 0.45f, 0.22f);
                debris2 = new Debris(level, pos.add(f.scale(3.0)), seed + 1, 12, 0.16f, 0.4f, 0.18f);
            }
            // The second field is drawn 2 ticks later, so it bursts after the first.
            debris.draw(d, t, 1); debris2.draw(d, t - 2, 1);

            // Crack decals opening one after another along the swing line.
            if (cracks == null) cracks = Ground.sample(level, pos.add(f.scale(2.6)), 4.5f, 18);
            float spin = (float) Math.atan2(f.x, f.z);
            // Five cracks spaced 1.3 apart from -0.1 to 5.1 along the swing line.
            for (int k = 0; k < 5; k++) {
                // Each crack opens 0.8 ticks after the previous one, over 1.6 ticks.
                float open = Draw.easeOut(Draw.ramp(t, k * 0.8f, k * 0.8f + 1.6f));
                if (open <= 0) continue;
                Vec3 c = pos.add(f.scale(-0.1 + 1.3 * k));
                float[] uv = k == 1 ? FLIP_U : k == 2 ? FLIP_V : Tex.FULL;  // mirrored so neighbours differ
                // Radius grows from 0.575 to 1.15 as it opens.
                float rr = 1.15f * (0.5f + 0.5f * open);
                cracks.decal(d.alpha(Tex.CRACK), c, rr, spin + 0.3f * signed(k, 75),
                    uv, Draw.argb(0.95f * scarFade, 0x1A1008));
                // The glow dims to a quarter between ticks 2 and 30, then fades fully by life + 60
                // on the effect clock.
                cracks.decal(d.add(Tex.CRACK_GLOW), c, rr, spin + 0.3f * signed(k, 75),
                    uv, Draw.argb(0.9f * open * (0.25f + 0.75f * (1 - Draw.ramp(t, 2, 30)))
                        * (1 - Draw.ramp(t, 30, life - IMPACT + 60)), 0xFF7A4A));
            }
            Paint.flash(d, pos.add(0, 0.3, 0), 2.3f, 0xFF7A4A, 1 - Draw.ramp(t, 0, 4));

            // Rock spikes push up alternately on both sides of the fissure.
            for (int k = 0; k < 7; k++) {
                // Each spike rises 0.6 ticks after the previous one with overshoot, and sinks over
                // the last 12 ticks before life.
                float up = Draw.easeOutBack(Draw.ramp(t, k * 0.6f, k * 0.6f + 2.5f))
                    * (1 - Draw.easeIn(Draw.ramp(t, life - IMPACT - 12, life - IMPACT)));
                if (up <= 0.01f) continue;
                // Even spikes go on one side of the line, odd spikes on the other, 0.55 out.
                int sd = k % 2 == 0 ? 1 : -1;
                // Bases step 0.85 along the line from 0.6 and sit 0.15 into the sampled ground.
                Vec3 base = cracks.on(pos.x + f.x * (0.6 + 0.85 * k) + side.x * sd * 0.55,
                    pos.z + f.z * (0.6 + 0.85 * k) + side.z * sd * 0.55, -0.15);
                // Height is 0.7 to 1.2, shrinking 8% per spike further out.
                float h = (0.7f + 0.5f * rand(k, 77)) * up * (1 - 0.08f * k);
                d.solid(Tex.ROCK_FACE).pyramid(base, 0.42f + 0.10f * rand(k, 78), h,
                    4, rand(k, 79) * 3f, 1, rand(k, 80), 0, Draw.argb(0.97f * fade, 0x8A8278), 0);
                d.add(Tex.CRACK_GLOW).ground(base.add(0, 0.17, 0), 0.6f, rand(k, 81) * 6f,
                    Draw.argb(0.5f * up * (1 - Draw.ramp(t, 4, 18)), 0xFF7A4A));
            }

            // Sixteen streaks thrown outward and upward, with a little gravity.
            Paint.burst(t, 16, 9f, 0.5f, seed + 3, (i, g, age) -> {
                Vec3 dir = Draw.dir(seed + 3, i);
                // Forcing y positive and halving it keeps every streak rising from the ground at a
                // shallow angle.
                Vec3 v = new Vec3(dir.x, Math.abs(dir.y) * 0.5 + 0.1, dir.z).normalize().scale(0.35);
                // The drop grows with age squared, so each streak arcs back down.
                Vec3 p = pos.add(0, 0.2, 0).add(v.scale(age)).add(0, -0.02 * age * age, 0);
                Paint.along(d, Tex.STREAK, true, p, v, 0.32f, 0.06f, i % 3 == 0 ? 0xFFE0C0 : 0xFF7A4A, 1 - g);
            });
            EpicA.dustRing(d, seed + 11L, pos, t, 14, 3.6f, 14f, 0x5A4636, 0.55f * fade);

            // Sparks rising from the fissure, then a slower trickle from the scar.
            Paint.stream(t, 0.5f, 14f, 22f, (i, g, age) -> {
                // Sparks spread along the first 3.8 of the line, up to 0.3 to either side, rising
                // 1.2 over their life.
                Vec3 p = pos.add(f.scale(-0.4 + 3.8 * rand(i, 73))).add(side.scale(0.3 * signed(i, 74)))
                    .add(0, 0.1 + 1.2 * g, 0);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(0.85f * Draw.hump(g) * fade, i % 2 == 0 ? 0xFF7A4A : 0xFFB070));
            });
            // The slow trickle starts 22 ticks after impact, covers 5.2 of the line, and fades
            // near the camera.
            Paint.stream(t - 22, 1.2f, 22f, life - IMPACT + 50, (i, g, age) -> {
                Vec3 p = pos.add(f.scale(-0.4 + 5.2 * rand(i, 83))).add(side.scale(0.3 * signed(i, 84)))
                    .add(0, 0.1 + 1.6 * g, 0);
                d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(0.75f * Draw.hump(g) * scarFade * nearFade(d, p, 0.8f, 2.0f), i % 2 == 0 ? 0xFF7A4A : 0xFFB070));
            });
            // The shockwave grows over 8 ticks while fading.
            float w = Draw.ramp(t, 0, 8);
            // Both half-axes are horizontal, so the plate lies flat 0.06 above the ground and
            // stretches along the swing.
            panel(d.add(Tex.SHOCKWAVE), pos.add(f.scale(1.2)).add(0, 0.06, 0),
                f.scale(0.8f + 2.4f * Draw.easeOut(w)),
                side.scale(0.5f + 1.3f * Draw.easeOut(w)),
                Draw.argb(0.7f * (1 - w), 0xFFB080));

            // Dust thrown out to both sides, and rock chunks arcing up and back down.
            Paint.burst(t, 30, 16f, 2.5f, seed, (i, g, age) -> {
                // Even puffs go to one side and odd to the other, spread along 6.2 of the line.
                int s = i % 2 == 0 ? 1 : -1;
                float along = -0.4f + 6.2f * rand(i, 31);
                float out = 0.3f + 1.5f * Draw.easeOut(g);
                Vec3 p = pos.add(f.scale(along)).add(side.scale(s * out))
                    .add(0, 0.2 + 1.2 * Draw.hump(Math.min(1, g * 1.4f)), 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.55f + 0.55f * g, rand(i, 32) * 6f,
                    (int) (g * 15), 0x5A4636, 0.75f * (1 - g) * fade);
            });
            // Rocks fly out to both sides, drifting forward and rising on a ballistic arc.
            Paint.burst(t, 12, 18f, 1.5f, seed + 7, (i, g, age) -> {
                int s = i % 2 == 0 ? 1 : -1;
                float along = 3.4f * rand(i, 33);
                // Example with rand 0: height 0.28·age - 0.035·age² peaks at 0.56 at age 4.
                Vec3 p = pos.add(f.scale(along + 0.03 * age)).add(side.scale(s * (0.2 + 0.09 * age)))
                    .add(0, (0.28 + 0.12 * rand(i, 34)) * age - 0.035 * age * age, 0);
                // With rand 0, the rock drops below the cutoff at about age 8.3 and is no longer
                // drawn.
                if (p.y < pos.y - 0.1) return;
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12f + 0.12f * rand(i, 35),
                    age * 0.3f * s, GiantFx.bareRock(i), 0xFFFFFF, 1 - Draw.ramp(g, 0.8f, 1));
            });
        }
    }

    // ── DRAGON BODY: water coils, a spirit head and a lasting aura ─────
    static final class DragonBody extends Effect {
        /**
         * ROAR is the tick where coils burst, the spirit roars and the lasting aura takes over.
         */
        private static final int SCALES = 0x3A4652;   // body tint while the form lasts
        private static final float ROAR = 24;
        private static final int SPIRIT = 0x0E1A24, SPIRIT_RIM = 0x3FA8E0;
        private static final int MIST = 0x9AE8FF;

        // The effect that set each entity's tint, so only that effect clears it.
        private static final Map<Integer, DragonBody> TINTED = new HashMap<>();

        /**
         * Tints the body for the effect's life and records this effect as the owner of the tint.
         */
        DragonBody(Vfx.CueS2C c) {
            super(c);
            Shake.add(pos, 0.5f, 10);
            // A negative entity id gets neither a tint nor a map entry.
            if (entityId >= 0) {
                BodyTints.set(entityId, SCALES, life);
                TINTED.put(entityId, this);
            }
        }

        @Override protected boolean fadesOnEnd() { return true; }
        @Override protected int tail() { return 10; }

        /**
         * Ending the effect also clears the tint, but only if this effect still owns it.
         */
        @Override
        protected void end(Vec3 at) {
            super.end(at);
            untint();
        }
        private void untint() {
            // remove(key, value) succeeds only when the map still points at this effect, so a
            // newer DragonBody's tint is never cleared by an older one.
            if (TINTED.remove(entityId, this)) BodyTints.clear(entityId);
        }

        @Override
        protected void update() {
            // The roar tick: shake, FOV punch, lines, flash, burst and a short freeze.
            if (age == ROAR) {
                Shake.add(pos, 1.4f, 14);
                Screen.fov(7).at(pos, 32).time(1, 3, 8).play();
                Screen.lines(0xFFFFFF).at(pos, 32).strength(0.75f).time(0, 2, 5).play();
                Screen.flash(0xD8F4FF).at(pos, 32).strength(0.5f).time(0, 1, 4).play();
                Screen.burst(0xFFFFFF).at(pos, 32).strength(0.55f).time(0, 1, 3).play();
                HitStop.freeze(entityId, 2);
            }
            Entity e = entity();
            // A dead entity starts the ending once and clears the tint right away.
            if (age > 2 && e != null && !e.isAlive() && endedAt < 0) {
                endedAt = age; untint();
            }
            // On the last tick only the map entry is dropped; BodyTints is left untouched.
            if (age >= life + tail() - 1) TINTED.remove(entityId, this);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            Vec3 at = feet(e, d, pos);
            float time = time(d), h = e == null ? 2 : e.getBbHeight(), w = e == null ? 0.6f : e.getBbWidth();
            // Rises over 3 ticks, fades over the last 12 ticks of life, and is scaled by the
            // ending fade.
            float fade = Draw.window(time, 0, 3, life - 12, life) * ending(d);
            boolean inside = viewedFromInside(d, e);
            // Without an entity the eyes are taken as 90% of the default height.
            double eyeY = at.y + (e == null ? h * 0.9 : e.getEyeHeight());
            // Forward follows the view yaw, so the spirit faces where the entity looks.
            Vec3 fwd = e == null ? horizontal(dir)
                : Vec3.directionFromRotation(0, e.getViewYRot(d.partialTick));

            // The transformation runs until ROAR + 14 = 38.
            if (time < ROAR + 14) transform(d, at, h, w, time, fade, inside, eyeY, fwd);
            // The lasting aura fades in from 28 to 38, overlapping the end of the transformation.
            float settle = Draw.ramp(time, ROAR + 4, ROAR + 14);
            if (settle > 0) lasting(d, at, h, w, time, fade * settle);
        }

        /** The transformation: water coils climb the body and burst outward at the roar. */
        private void transform(Draw d, Vec3 at, float h, float w, float time, float fade,
                               boolean inside, double eyeY, Vec3 fwd) {
            // Paint.openClose gives the circle's size and alpha factors.
            float[] oc = Paint.openClose(time, ROAR + 14, 5, 8);
            Paint.groundCircle(d, Tex.CIRCLE_DRAGON, at, 2.4f * oc[0], time * 0.05f,
                0x5AC8FF, 0.65f * oc[1] * fade);
            // A ring of water at the feet with ripples spreading outward.
            float well = Draw.window(time, 0, 6, ROAR, ROAR + 4) * fade;
            if (well > 0.01f) {
                // The ring widens for bodies wider than 0.6; width 0.6 gives 1.15.
                float wr = Math.max(1, w / 0.6f) * 1.15f;
                d.alpha(Tex.WAVE).tube(at.add(0, 0.02, 0), Draw.UP,
                    0.9f * Draw.easeOut(Draw.ramp(time, 0, 8)), wr, wr * 0.92f, 24, 2,
                    time * 0.04f, 3f, 0, 1, Draw.argb(0.7f * well, 0xFFFFFF),
                    Draw.argb(0.25f * well, 0xD8F4FF), 0.4f);
                // Two ripples half a cycle apart.
                for (int k = 0; k < 2; k++) {
                    // Each ripple cycles about every 16.7 ticks, growing 2.5 beyond the ring while
                    // fading.
                    float q = (time * 0.06f + k * 0.5f) % 1;
                    d.add(Tex.RIPPLE).ground(at.add(0, 0.05, 0), wr + 2.5f * q, 0,
                        Draw.argb(0.45f * well * (1 - q), 0x5AC8FF));
                }
            }
            // The coils climb the body until tick 18.
            float climb = Draw.easeOut(Draw.ramp(time, 0, ROAR - 6));      // rise up the body
            float fling = Draw.easeOut(Draw.ramp(time, ROAR, ROAR + 8));   // fling out at the roar
            // The water is gone 8 ticks after the roar.
            float water = fade * (1 - Draw.ramp(time, ROAR + 2, ROAR + 8));
            // Wider bodies get wider coils; the minimum factor is 1.
            float wide = Math.max(1, w / 0.6f);
            // Two coils half a turn apart; both are skipped once the water has faded.
            for (int s = 0; s < 2 && water > 0.01f; s++) {
                int n = 18, m = 0;
                Vec3[] pts = new Vec3[n];
                float[] ww = new float[n];
                float[] hi = new float[n];
                float[] along = new float[n];
                int[] col = new int[n];
                int[] hot = new int[n];
                for (int i = 0; i < n; i++) {
                    float k = i / (float) (n - 1);
                    // About 7 rad from bottom to top, i.e. just over one turn per coil, rotating
                    // 0.3 rad per tick.
                    float ang = k * 7.0f + time * 0.3f + s * Mth.PI;         // coil up the body
                    float r = (0.9f - 0.3f * k) * wide + 2.2f * fling;       // tighten, then blast out
                    Vec3 p = at.add(Mth.cos(ang) * r, k * (h + 1.2f) * climb, Mth.sin(ang) * r);
                    // In first person, stop the coil below the eyes.
                    if (inside && p.y > eyeY - 0.35) break;
                    float near = 1.0f;
                    // In first person, points within 1 to 2 of the camera fade, and points more
                    // than about 53 degrees off the look (cosine below 0.6) are hidden.
                    if (inside) {
                        Vec3 toP = p.subtract(d.cam); double dist = toP.length();
                        Vec3 look = new Vec3(d.look.x(), d.look.y(), d.look.z());
                        // The zero-distance check comes first, so the division by dist never
                        // happens at zero.
                        near = Draw.ramp((float) dist, 1.0f, 2.0f)
                            * (dist < 1e-6 || look.dot(toP) / dist < 0.6 ? 0 : 1);
                    }
                    pts[m] = p;
                    ww[m] = 0.28f * (1 - 0.6f * k);
                    hi[m] = 0.06f * (1 - 0.5f * k);
                    along[m] = k * 4 - time * 0.15f;
                    col[m] = Draw.argb(0.75f * water * near * (1 - 0.4f * k), s == 0 ? 0xFFFFFF : 0xD8F4FF);
                    hot[m] = Draw.argb(0.6f * water * near * (1 - 0.5f * k), 0xE8FFFF);
                    m++;
                }
                // m counts only the points kept before the eye cutoff; fewer than two cannot form
                // a ribbon.
                if (m < 2) continue;
                d.alpha(Tex.WAVE).ribbon(pts, m, ww, col, along, true);      // the water body
                d.add(Tex.STREAM).ribbon(pts, m, hi, hot, along, true);      // a bright highlight
            }
            // The opening splash, glow and spirit head are third-person only.
            if (!inside) {
                Paint.sprite(d, Tex.SPLASH, false, at.add(0, 0.8, 0), 1.6f, 0,
                    Paint.frame(Tex.SPLASH, time, 20, false), 0xFFFFFF,
                    fade * (1 - Draw.ramp(time, 10, 18)));
                d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.9f, 0,
                    Draw.argb(0.16f * fade * (1 - Draw.ramp(time, ROAR, ROAR + 10)), 0x5AC8FF));
                spirit(d, at, h, fwd, time, fade);
            }

            // The roar: shockwave, splash, dust ring, mist and droplets.
            float burst = Draw.ramp(time, ROAR, ROAR + 10);
            if (burst > 0 && burst < 1)
                Paint.shockwave(d, at, 5.8f * Draw.easeOut(burst), 0, 0x5AC8FF, 0.9f * (1 - burst) * fade);
            // In first person the peak's strength is zero.
            EpicB.peak(d, at.add(0, h * 0.6, 0), time - ROAR, 1.0f, 0x5AC8FF, inside ? 0 : fade);
            EpicB.aftershock(d, null, seed, at, time - ROAR, 6.5f, 0x5AC8FF, 0.7f * fade);
            if (!inside && burst > 0 && burst < 1) {
                Paint.sprite(d, Tex.SPLASH, false, at.add(0, 1.1, 0), 2.2f, 0,
                    Paint.frame(Tex.SPLASH, time - ROAR, 26, false), 0xFFFFFF,
                    fade * (1 - Draw.ramp(burst, 0.6f, 1)));
            }
            EpicA.dustRing(d, seed + 31L, at, time - ROAR, 14, 4.2f, 14f, 0xC8E8F0, 0.5f * fade);
            // Mist puffs rise from around the body.
            Paint.stream(time, 0.6f, 20f, ROAR + 12, (i1, f, age) -> {
                // time - age is the tick a mote was born.
                if (time - age < ROAR) return;   // only motes born after the roar
                float ang1 = rand(i1, 91) * Mth.TWO_PI;
                Vec3 p1 = at.add(Mth.cos(ang1) * w * 0.5, h * (0.3 + 0.5 * rand(i1, 92)) + f * 1.2,
                    Mth.sin(ang1) * w * 0.5);
                // First person drops puffs within 1.5 of the camera.
                if (inside && d.dist(p1) < 1.5) return;
                Paint.sprite(d, Tex.SMOKE, false, p1, 0.25f + 0.5f * f, i1, (int) (f * 15), 0xE0F0F4,
                    0.4f * Draw.hump(f) * fade);
            });
            // Droplets thrown out at the roar, each from a random height on the body.
            Paint.burst(time - ROAR, 18, 14f, 1.0f, seed, (i1, f, age) -> {
                Vec3 v = Draw.dir(seed, i1);
                // Vertical motion is halved and made upward, so droplets spray outward before
                // gravity pulls them down.
                v = new Vec3(v.x, Math.abs(v.y) * 0.5, v.z).normalize().scale(0.22);
                Vec3 p1 = at.add(0, h * (0.3 + 0.6 * rand(i1, 6)), 0).add(v.scale(age))
                    .add(0, -0.02 * age * age, 0);
                // Droplets below the feet are no longer drawn.
                if (p1.y < at.y) return;
                Paint.sprite(d, Tex.DROPLET, false, p1, 0.1f, 0, 0, 0xFFFFFF,
                    0.9f * (1 - f) * fade * nearFade(d, p1, 1.0f, 2.5f));
            });
        }

        /** The spirit head above the body: a side profile when seen from the side,
         *  a back view when seen along its facing. */
        private void spirit(Draw d, Vec3 at, float h, Vec3 fwd, float time, float fade) {
            // Rises 4 to 20, roars 24 to 28, and fades out 28 to 38.
            float up = Draw.easeOut(Draw.ramp(time, 4, 20));
            float roar = Draw.easeOut(Draw.ramp(time, ROAR, ROAR + 4));
            float after = Draw.ramp(time, ROAR + 4, ROAR + 14);
            float a = up * (1 - after) * fade;
            if (a <= 0.01f) return;
            // The head tilts from 0.5 rad upward to slightly downward as it roars.
            float pitch = Mth.lerp(roar, 0.5f, -0.05f);
            Vec3 f = fwd.scale(Mth.cos(pitch)).add(0, Mth.sin(pitch), 0);
            // Grows from 0.8 to 1.0, swelling by up to 12% during the roar.
            float s = (0.8f + 0.2f * up) * (1 + 0.12f * Draw.hump(Draw.ramp(time, ROAR, ROAR + 8)));
            float hl = 1.6f * s, hh = 1.3f * s;
            // Starts above the head, 1.0 behind, and lunges forward to 0.1 ahead at the roar.
            Vec3 c = at.add(0, h + 0.7 + 0.5 * up, 0).add(fwd.scale(-1.0 + 1.1 * roar));
            // Same crossfade as the melt crescent: a side profile when viewed across the head, a
            // back view when viewed along it.
            float sideK = 1 - Draw.ramp(axial(d, c, f), 0.55f, 0.80f);
            // sideFrame is null only when looking straight along f, where sideK is already 0 and
            // the back view carries the head.
            Vec3[] fr = sideFrame(d, c, f);
            d.add(Tex.GLOW).sprite(c, hl * 1.1f, 0, Draw.argb(0.22f * a, SPIRIT_RIM));
            // The side profile is skipped when there is no frame or when the side weight is
            // negligible.
            if (fr != null && sideK > 0.01f) {
                // Offset 0.16·s across the panel, giving two dim copies in front and behind that
                // suggest depth.
                Vec3 depth = f.cross(fr[1]).normalize().scale(0.16 * s);
                panel(d.alpha(Tex.WATER_DRAGON_HEAD), c.add(depth), f.scale(hl * 0.97f),
                    fr[1].scale(hh * 0.97f), Draw.argb(0.3f * a * sideK, 0xFFFFFF));
                panel(d.alpha(Tex.WATER_DRAGON_HEAD), c.subtract(depth), f.scale(hl * 0.97f),
                    fr[1].scale(hh * 0.97f), Draw.argb(0.3f * a * sideK, 0xFFFFFF));
                // The main alpha plate, then an additive copy 4% larger for a rim glow.
                panel(d.alpha(Tex.WATER_DRAGON_HEAD), c, f.scale(hl), fr[1].scale(hh),
                    Draw.argb(0.6f * a * sideK, 0xFFFFFF));
                // Eye glow at a fixed image coordinate on the side panel.
                panel(d.add(Tex.WATER_DRAGON_HEAD), c, f.scale(hl * 1.04f), fr[1].scale(hh * 1.04f),
                    Draw.argb(0.3f * a * sideK, 0xFFFFFF));
                d.add(Tex.GLOW_CORE).sprite(imagePoint(c, fr, hl, hh, 0.6640625f, 0.3359375f),
                    0.2f, 0, Draw.argb(0.9f * a * sideK, 0xFFD060));
            }
            // The back view appears as soon as the view leaves pure side-on.
            if (sideK < 0.99f) {
                d.alpha(Tex.WATER_DRAGON_HEAD_BACK).sprite(c, 1.3f * s, 0,
                    Draw.argb(0.6f * a * (1 - sideK), 0xFFFFFF));
                d.add(Tex.WATER_DRAGON_HEAD_BACK).sprite(c, 1.35f * s, 0,
                    Draw.argb(0.3f * a * (1 - sideK), 0xFFFFFF));
            }
            // Mouth rings run for 9 ticks from the roar.
            float rr = Draw.ramp(time, ROAR, ROAR + 9);
            if (rr > 0 && rr < 1) {                           // rings from the mouth at the roar
                // The mouth is at a fixed image coordinate on the side panel, or hl ahead of the
                // centre without one.
                Vec3 mouth = fr == null ? c.add(f.scale(hl))
                    : imagePoint(c, fr, hl, hh, 0.93f, 0.54f);
                for (int k = 0; k < 2; k++) {
                    // The second ring starts 0.3 later and both run 1.3 times faster than rr, each
                    // skipped outside 0..1.
                    float q = Draw.clamp01(rr * 1.3f - k * 0.3f);
                    if (q <= 0 || q >= 1) continue;
                    d.add(Tex.RING_SOFT).disc(mouth.add(fwd.scale(0.4 + 2.2 * q)), fwd,
                        0.3f + 1.3f * Draw.easeOut(q), 0, Tex.FULL,
                        Draw.argb((k == 0 ? 0.35f : 0.2f) * (1 - q) * fade, MIST));
                }
            }
        }

        /** The lasting form: wisps around the feet and droplets running down the body. */
        private void lasting(Draw d, Vec3 at, float h, float w, float time, float a) {
            // a already carries the settle ramp and fade.
            if (a <= 0.01f) return;
            // Four wisps spaced 90 degrees apart around the feet, turning slowly.
            for (int i = 0; i < 4; i++) {
                float ang = i * Mth.PI / 2 + time * 0.03f;
                // Just outside the body width.
                float r = w * 0.55f + 0.1f;
                Vec3 base = at.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
                int frame = Paint.frame(Tex.WISP, time + i * 4.1f, 20, true);
                Paint.flame(d, Tex.WISP, false, base, 0.26f, h * 0.5f, frame, 0x1A4A7A, 0.5f * a);
                Paint.flame(d, Tex.WISP, true, base, 0.18f, h * 0.42f, frame + 5, 0x5AC8FF, 0.45f * a);
            }
            // Droplets appear across the whole life.
            Paint.stream(time, 3.0f, 24f, life, (i1, f, age) -> {
                float ang1 = rand(i1, 21) * Mth.TWO_PI, r = w * 0.5f + 0.05f;
                // Each droplet slides down 0.05 per tick from a random height and is dropped below
                // 0.05.
                double y = h * (0.35 + 0.55 * rand(i1, 22)) - 0.05 * age;
                if (y < 0.05) return;
                Vec3 p = at.add(Mth.cos(ang1) * r, y, Mth.sin(ang1) * r);
                Paint.sprite(d, Tex.DROPLET, false, p, 0.07f, 0, 0, 0xFFFFFF,
                    0.85f * a * (1 - Draw.ramp(f, 0.85f, 1)) * nearFade(d, p, 1, 2.5f));
            });
        }
    }

    // ── DRACONIC BLAST: a charged fist released as a spiralling blast ──
    static final class DraconicBlast extends Effect {
        private static final int BODY = 0x7A3A08;
        private static final int HEART = 0xFF5A2A;
        private static final int IMPACT = 5;
        /**
         * Hit point and blast direction; both stay null until tick IMPACT and gate burst().
         */
        private @Nullable Vec3 hit;
        private @Nullable Vec3 n;
        /**
         * Ground height under the blast, for the crack decals.
         */
        private double groundY;
        /**
         * Keeps up to 8 recorded poses of the caster for the charge afterimages.
         */
        private final Afterimages trail = new Afterimages(8);
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;

        DraconicBlast(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 85; }

        @Override
        protected void update() {
            // Fallback origin when there is no entity.
            Vec3 hitAt = landing().clear(pos, 1.0f);
            Entity e = entity();
            // Poses are recorded until one tick past the release.
            if (e != null && age <= IMPACT + 1) trail.record(e);
            // Damage repeats at the hit point for the ticks after release; on the release tick hit
            // is still null here, which is why the call below exists.
            if (hit != null && age <= IMPACT + 3) EpicB.whiteHurt(level, hit, 3.5, 2.5, entityId, 0);
            // Everything below runs once, on the release tick.
            if (age != IMPACT) return;
            // Uses the caster's look, or the cue direction, or +Z if both are missing.
            Vec3 look = e != null ? e.getLookAngle()
                : dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            n = look;
            // The hit point is 2.2 along the look from the eyes; without an entity it is built
            // from the landing point instead.
            hit = (e != null ? e.getEyePosition() : hitAt.add(horizontal(dir).scale(3.3)))
                .add(look.scale(2.2));
            // Feet height, or an estimate below the landing point.
            groundY = e != null ? e.getY() : hitAt.y - 1.62;
            Shake.add(hit, 1.4f, 12);
            Screen.flash(0xFFE8B8).at(hit, 40).strength(0.68f).time(0, 1, 4).play();
            Screen.burst(0xFFF0C0).at(hit, 40).strength(0.6f).time(0, 1, 2).play();
            Screen.lines(0x000000).at(hit, 36).strength(0.8f).time(0, 3, 5).play();
            Screen.chroma(0.35f).at(hit, 32).time(0, 1, 4).play();
            Screen.fov(7).at(hit, 36).time(1, 1, 7).play();
            Shake.kick(hit, look, 2.2f, 8);
            // Covers the release tick itself, which the earlier damage call missed.
            EpicB.whiteHurt(level, hit, 3.5, 2.5, entityId, 0);
            HitStop.freeze(entityId, 3);
            EpicA.freezeNear(level, hit, 3.5, 3, entityId);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity caster = entity();
            boolean inside = viewedFromInside(d, caster);
            // The fist is drawn until two ticks after release.
            if (caster != null && time < IMPACT + 2) fist(d, caster, time, inside);
            // The blast only draws after update() has set both hit and n.
            if (hit != null && n != null) burst(d, time - IMPACT, hit, n, inside);
        }

        // The charging fist before the release.
        private void fist(Draw d, Entity caster, float time, boolean inside) {
            // In over the first tick, out between ticks 5 and 7.
            float w = Draw.window(time, 0, 1, 5, 7);
            if (w <= 0.004f) return;
            // Same hand placement as the melt blade.
            Vec3 at = fistAt(caster, d.partialTick, inside);
            // Smaller and dimmer in first person.
            float s = inside ? 0.32f : 0.68f;
            float k = inside ? 0.7f : 1.0f;
            if (!inside) EpicB.gather(d, seed + 41L, at, caster.position(), time, 0, 5, 1.8f, HEART, w);
            // The phase 0.3·t + 0.1·t² speeds up over time, so the heartbeat quickens. Example: at
            // t = 1 the phase is 0.4; at t = 4 it is 2.8.
            float beat = Draw.hump(time * (0.3f + 0.1f * time) % 1);
            d.add(Tex.GLOW).sprite(at, s * (1.4f + 0.4f * beat), 0, Draw.argb(0.55f * w * k, HEART));
            d.top(Tex.GLOW_CORE).sprite(at, s * (0.35f + 0.2f * beat), 0, Draw.argb(0.95f * w * k, 0xFFE8C0));
            // Four sparkles orbit the fist, bobbing on a different frequency.
            for (int i = 0; i < 4; i++) {
                float ang = i * Mth.HALF_PI + time * 0.6f;
                Vec3 sc = at.add(Mth.cos(ang) * s * 0.7, Mth.sin(ang * 1.3f) * s * 0.3, Mth.sin(ang) * s * 0.7);
                d.add(Tex.SPARKLE).sprite(sc, s * 0.35f, ang,
                    Draw.argb(0.9f * w * k * (inside ? nearFade(d, sc, 0.5f, 1.2f) : 1), 0xFFB43A));
            }
            // Five flame wisps ring the underside of the fist.
            for (int i = 0; i < 5; i++) {
                float ang = i * Mth.TWO_PI / 5 + time * 0.5f;
                Vec3 base = at.add(Mth.cos(ang) * s * 0.5, -s * 0.4, Mth.sin(ang) * s * 0.5);
                Paint.flame(d, Tex.WISP, true, base, s * 0.3f, s * 1.1f,
                    Paint.frame(Tex.WISP, time + i * 3.1f, 24, true), HEART, 0.55f * w);
            }
            // The afterimage trail and dust ring are skipped in first person.
            if (inside) return;
            trail.draw(d, caster, 3, 1, 0xFFB43A, 0.45f * w);
            // The dust ring is placed one eye height below the cue position.
            EpicA.dustRing(d, seed + 21L, pos.subtract(0, caster.getEyeHeight(), 0), time, 10, 2.2f, 12f,
                0x8A7A60, 0.5f);
        }

        // The released blast and its ground aftermath.
        private void burst(Draw d, float t, Vec3 at, Vec3 n, boolean inside) {
            // Nothing draws before release.
            if (t < 0) return;
            // The blast reaches full length in 3 ticks.
            float out = Draw.easeOut(Draw.ramp(t, 0, 3));
            // The blast body fades between 6 and 16 ticks after release.
            float fade = 1 - Draw.ramp(t, 6, 16);
            // Starts behind the hit point, closer in first person.
            Vec3 fist = at.subtract(n.scale(inside ? 0.8 : 1.5));
            // Grows to 6.3 long.
            float len = 6.3f * out;
            if (len > 0.1f) {
                // Two helix groups half a turn apart, each with three layers: a dark alpha body,
                // an additive mid layer, and a thin hot core at slightly larger radius.
                for (int k = 0; k < 2; k++) {
                    float ph = k * Mth.PI + t * 0.9f;
                    Volume.helix(d, d.alpha(Tex.STREAM), fist, n, len, 0.4f, 1.8f, 1.6f, ph, 30, 0.3f, 0.55f, BODY,
                        0.75f * fade, t * 0.3f);
                    Volume.helix(d, d.add(Tex.STREAM), fist, n, len, 0.43f, 1.86f, 1.6f, ph, 30, 0.17f, 0.3f, 0xFFB43A,
                        0.85f * fade, t * 0.5f);
                    Volume.helix(d, d.add(Tex.STREAM), fist, n, len, 0.44f, 1.88f, 1.6f, ph, 30, 0.05f, 0.08f, 0xFFF6E0,
                        0.8f * fade, t * 0.5f);
                }
                // The leading end of the blast gets a glow, a core and an energy torus.
                Vec3 lead = fist.add(n.scale(len));
                d.add(Tex.GLOW).sprite(lead, 2.3f * out, 0, Draw.argb(0.45f * fade, 0xFFB43A));
                EpicB.core(d, lead, 0.35f * out, 0xFFB43A, fade);
                EpicA.torus(d, d.add(Tex.ENERGY), lead, n, 0.8f + 1.7f * out, 0.1f, 24, 4, t * 0.05f, 3f,
                    Draw.argb(0.55f * fade, 0xFFB43A), 0.7f);
            }
            EpicB.peak(d, at, t, inside ? 0.4f : 0.9f, 0xFFB43A, inside ? 0.4f : 1);
            // Rays and flash are weaker when viewed along the blast.
            float behind = Draw.ramp(axial(d, at, n), 0.6f, 0.9f);
            // The cone widens over 4 ticks.
            float cone = Draw.easeOut(Draw.ramp(t, 0, 4));
            // Rays are up to 60% weaker when viewed along the blast and gone 12 ticks after
            // release.
            float rays = 0.5f * (1 - 0.6f * behind) * (1 - Draw.ramp(t, 4, 12));
            if (rays > 0.004f) d.add(Tex.RAYS).tube(fist, n, 3f * cone, 0.4f, 0.4f + 1.8f * cone, 24, 1,
                t * 0.03f, 3f, 0, 1, Draw.argb(rays, 0xFFB43A), Draw.argb(rays, 0xFFB43A), 0);
            d.add(Tex.CRACK_GLOW).disc(fist.add(n.scale(0.7)), n, 1.6f, rand(0, 3) * 6f, Tex.FULL,
                Draw.argb(0.35f * (1 - Draw.ramp(t, 0, 8)), 0xFFB43A));
            // First person uses a small fixed flash strength instead of the view-based one.
            Paint.flash(d, at, inside ? 1.0f : 1.2f, 0xFFE0A0,
                (inside ? 0.3f : 1 - 0.6f * behind) * (1 - Draw.ramp(t, 0, 6)));
            float wave = Draw.ramp(t, 0, 10);
            // The shockwave radius grows with the cue size.
            d.add(Tex.SHOCKWAVE).disc(at.add(n.scale(1.0)), n, 0.4f + size * 0.3f * Draw.easeOut(wave), 0,
                Tex.FULL, Draw.argb(0.35f * (1 - wave), 0xFFB43A));
            Paint.burst(t, 16, 14f, 1.0f, seed, (i, f, age) -> {
                // Streaks fly in seeded directions biased forward along the blast.
                Vec3 dv = Draw.dir(seed, i).scale(0.35).add(n.scale(0.5));
                Paint.along(d, Tex.STREAK, true, at.add(dv.scale(age)), dv, 0.35f, 0.07f,
                    i % 2 == 0 ? 0xFFB43A : 0xFFF0C0, 1 - f);
            });
            // A second torus travels forward from 0.4 to 2.6 and grows while fading.
            float bend = Draw.ramp(t, 0, 7);
            if (bend < 1) EpicA.torus(d, d.add(Tex.ENERGY), at.add(n.scale(0.4 + 2.2 * bend)), n,
                0.5f + 1.3f * Draw.easeOut(bend), 0.12f + 0.1f * bend, 24, 6, t * 0.05f, 3f,
                Draw.argb(0.45f * (1 - bend), 0xFFB43A), 0.8f);

            // Cracked ground below the blast.
            Vec3 ground = new Vec3(at.x, groundY, at.z);
            // The ground and debris are sampled once, under the hit point at the recorded ground
            // height.
            if (this.ground == null) this.ground = Ground.sample(level, ground, 4f, 12);
            if (debris == null) debris = new Debris(level, ground, seed, 16, 0.25f, 0.45f, 0.2f);
            // Cracks appear in one tick and fade between ticks 50 and 85 after release.
            float crack = Draw.ramp(t, 0, 1) * (1 - Draw.ramp(t, 50, 85));
            if (crack > 0) {
                this.ground.decal(d.alpha(Tex.CRACK), ground, 2.4f, rand(0, 7) * 6f, Tex.FULL,
                    Draw.argb(0.85f * crack, 0xFFFFFF));
                this.ground.decal(d.add(Tex.CRACK_GLOW), ground, 2.4f, rand(0, 7) * 6f, Tex.FULL,
                    Draw.argb(0.7f * crack * (1 - Draw.ramp(t, 2, 40)), 0xFFB43A));
            }
            EpicB.aftershock(d, this.ground, seed, ground, t, 4.5f, 0xFFB43A, 0.7f);
            EpicB.smoke(d, seed + 27L, ground, t, 6f, 70f, 1.2f, 2.4f, 0x4A3A2A, 0.3f * crack);
            EpicA.dustRing(d, seed + 23L, ground, t, 14, 3.4f, 16f, 0x8A7A60, 0.55f);
            debris.draw(d, t, 1);
            // Sparks around the forward part of the blast, spread ±1.2 sideways and rising as they
            // age.
            Paint.stream(t, 0.6f, 16f, 10f, (i, f, age) -> {
                Vec3 p = at.add(n.scale(0.6 + 2.0 * rand(i, 82)))
                    .add(signed(i, 83) * 1.2, signed(i, 84) * 0.8 + 0.6 * f, signed(i, 85) * 1.2);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0,
                    Draw.argb(0.85f * Draw.hump(f) * nearFade(d, p, 1.0f, 2.5f), i % 2 == 0 ? 0xFFB43A : 0xFFF0C0));
            });
            // A later trickle from the ground starting 10 ticks after release.
            Paint.stream(t - 10, 1.4f, 24f, 50f, (i, f, age) -> {
                Vec3 p = ground.add(signed(i, 86) * 1.6, 0.1 + 1.8 * f, signed(i, 87) * 1.6);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0,
                    Draw.argb(0.85f * Draw.hump(f) * nearFade(d, p, 1.0f, 2.5f), i % 2 == 0 ? 0xFFB43A : 0xFFF0C0));
            });
        }
    }
}
