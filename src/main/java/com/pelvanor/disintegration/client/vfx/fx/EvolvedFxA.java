/*
 * Draws the client-side visuals for several evolved-form abilities, each an Effect subclass built
 * from a server cue, plus static helpers they share for placing painted art that only reads well
 * from the side. The helpers measure how end-on the camera sees an axis, build a camera-facing
 * frame around that axis, map texture coordinates onto the frame, and draw panels and ribbons; the
 * effects call them on every render with the current Draw. Effects fire one-shot camera cues
 * (shake, screen overlays, hit-stop) from constructors or from update at fixed ages, then render
 * everything from the elapsed time within their life. StormDragon and DragonBody keep static maps
 * keyed by caster id, so StormLash can find the live dragon and so only the current DragonBody
 * instance clears a body tint.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.client.species.BodyTints;
import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Bolt;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Mesh;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Effects of the evolved forms and the shared projection helpers for painted art that reads from one side.
 */
final class EvolvedFxA {
    /** Mirrored texture coordinates for the crack panels. */
    private static final float[] FLIP_U = {1.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Vertically mirrored counterpart to FLIP_U; fissure gives panel 1 FLIP_U and panel 2 FLIP_V,
     * so neighbouring crack panels don't show identical copies of one texture.
     */
    private static final float[] FLIP_V = {0.0f, 1.0f, 1.0f, 0.0f};

    private EvolvedFxA() {}

    // -- projection ---------------------------------------------------------------------------------------------

    /**
     * How end-on we are to a face with normal {@code n} held at {@code at}: 1 = looking straight along
     * the normal, 0 = exactly edge on.
     */
    static float axial(Draw d, Vec3 at, Vec3 n) {
        // The vector from the face to the camera is divided by its own length, so the dot product
        // with n is the cosine of the viewing angle; this assumes n is already unit length,
        // otherwise the result is scaled by its length.
        Vec3 toCam = d.cam.subtract(at);
        double len = toCam.length();
        // With the camera sitting on the point there is no direction, so the face counts as fully
        // end-on (1). Example: the camera straight above with n pointing up gives 1; the camera
        // level with the point and n pointing up gives 0.
        return len < 1.0e-6 ? 1 : (float) Math.abs(toCam.dot(n) / len);
    }

    /**
     * A frame for standing art: {@code forward} and an {@code up} perpendicular to it and to the view.
     * {@code null} when the camera looks straight along {@code forward}.
     */
    static Vec3 @Nullable [] sideFrame(Draw d, Vec3 c, Vec3 forward) {
        // A zero forward has no direction, so +X stands in rather than normalizing a zero vector.
        Vec3 f = forward.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : forward.normalize();
        // The cross product of the view direction and forward is perpendicular to both, so the
        // card lies in the plane the camera sees face-on while still running along forward.
        Vec3 up = d.cam.subtract(c).cross(f);
        // When the camera looks along forward the cross product collapses; callers treat null as
        // "seen end-on" and switch to a head-on sprite or skip the side card.
        if (up.lengthSqr() < 1.0e-8) return null;
        up = up.normalize();
        if (up.y < 0) up = up.scale(-1);   // keep the card the right way up both sides of the look-line
        return new Vec3[]{f, up};
    }

    /**
     * A spot on a standing card given in its texture coordinates: {@code u} runs along {@code frame[0]},
     * {@code v} runs down {@code frame[1]}.
     */
    static Vec3 imagePoint(Vec3 c, Vec3[] frame, float halfLen, float halfHigh, float localX, float localY) {
        // u and v in 0..1 map to -1..1 across the card, and v runs downward because 1 - 2v is
        // positive near the top. Example: u 0.75, v 0.25 with halfLen 1.6 and halfHigh 1.3 lands
        // 0.8 along frame[0] and 0.65 up frame[1] from the centre.
        return c.add(frame[0].scale((2f * localX - 1f) * halfLen))
                .add(frame[1].scale((1f - 2f * localY) * halfHigh));
    }

    /** A panel with the full texture. */
    static void panel(Mesh m, Vec3 c, Vec3 ax, Vec3 ay, int argb) {
        // ax and ay are half-extents from the centre, as the cleaver code shows by passing halfLen
        // and halfW scaled axes.
        panel(m, c, ax, ay, Tex.FULL, argb);
    }

    /** {@link #panel} with explicit texture coordinates, for mirrored art. */
    static void panel(Mesh m, Vec3 c, Vec3 ax, Vec3 ay, float[] u, int argb) {
        // The centre stays in double precision while the axes are narrowed to float, since only
        // the small offsets lose precision there.
        m.panel(c.x, c.y, c.z, (float) ax.x, (float) ax.y, (float) ax.z,
                (float) ay.x, (float) ay.y, (float) ay.z, u, argb);
    }

    /** Horizontal part of a look direction, falling back when it points straight up or down. */
    static Vec3 horizontal(Vec3 v) {
        // Dropping y and renormalizing keeps only the compass heading of a look or motion vector.
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A vector that is almost vertical has no usable heading, so +Z is used instead of
        // normalizing a near-zero vector.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /**
     * The anchor where an entity's fist sits, in first person ahead of the eye and in third person
     * in front of the body.
     */
    static Vec3 fistAt(Entity e, float partial, boolean inside) {
        // inside selects the first-person placement, which follows the eye and the full look
        // direction, including pitch.
        if (inside) {
            Vec3 look = e.getViewVector(partial);
            Vec3 f = horizontal(look);
            // 1.25 ahead along the look, 0.28 sideways along the horizontal perpendicular (-f.z,
            // 0, f.x), and 0.30 down from the eye; for a level look due +Z the sideways step is
            // toward -X.
            return e.getEyePosition(partial)
                    .add(look.scale(1.25)).add(new Vec3(-f.z, 0, f.x).scale(0.28))
                    .add(0, -0.30, 0);
        }
        // Body facing, not head, so the fist does not turn with a glance.
        float yaw = e instanceof LivingEntity body
                ? Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot) : e.getYRot();
        // Pitch 0 gives a level direction from the body yaw, so looking up or down does not raise
        // or lower the third-person anchor.
        Vec3 fwd = Vec3.directionFromRotation(0.0f, yaw);
        // k scales every offset by entity height relative to 1.8, so a 1.8-high body gets the
        // offsets as written and a 0.9-high one gets half of each.
        float k = e.getBbHeight() / 1.8f;
        // For a 1.8-high body this is 1.38 above the feet, 0.72 forward and 0.34 to the side of
        // the facing.
        return e.getPosition(partial).add(0, 1.38 * k, 0)
                .add(fwd.scale(0.72 * k)).add(new Vec3(-fwd.z, 0, fwd.x).scale(0.34 * k));
    }

    /** Fades out things that come close to the camera. */
    static float nearFade(Draw d, Vec3 p, float near, float far) {
        // The ramp runs over the camera distance, so anything closer than near is hidden and
        // anything beyond far is drawn at full strength.
        return Draw.ramp((float) d.dist(p), near, far);
    }

    /** Distance from {@code p} to the segment {@code a}–{@code b}. */
    static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto the line through a and b and clamps the parameter to the segment, so
        // points beyond either end measure to that end.
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A zero-length segment would divide by zero, so t falls back to 0 and the distance
        // becomes the distance to a. Example: a=(0,0,0), b=(2,0,0), p=(3,1,0) gives t clamped from
        // 1.5 to 1 and a distance of 1.
        double t = len2 < 1.0e-9 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // -- texture availability -----------------------------------------------------------------------------------

    /** Whether a texture file is present in the resources; cached per file name. */
    private static final Map<String, Boolean> PAINTED = new HashMap<>();

    /**
     * Looks the file up once under textures/vfx/<name>.png through the game's resource manager and
     * keeps both present and absent answers in the map for its whole life, so later calls with the
     * same name do not query resources again.
     */
    static boolean painted(String file) {
        return PAINTED.computeIfAbsent(file, f -> Minecraft.getInstance()
                .getResourceManager().getResource(DisintegrationMod
                        .id("textures/vfx/" + f + ".png")).isPresent());
    }

    /** A texture constant looked up by name; {@code null} when no such constant exists. */
    static @Nullable Tex texture(String name) {
        // Enum valueOf throws IllegalArgumentException for an unknown name; catching it lets
        // optional art be declared by name and left out of builds that lack the constant.
        try { return Tex.valueOf(name); } catch (IllegalArgumentException ignored) { return null; }
    }

    // -- lateral ribbons ----------------------------------------------------------------------------------------

    /**
     * A camera-facing ribbon whose texture rows are flipped as a whole depending on whether the
     * strip's side points up or down, so the dorsal key does not flip at every bend.
     */
    static void dorsalRibbon(Draw d, Mesh m, Vec3[] pts, int n, float[] halfW, int[] argb, float[] along) {
        // A strip needs at least two samples to form a quad.
        if (n < 2) return;

        Vec3[] sides = new Vec3[n];
        float[] broad = new float[n];
        Vec3 prev = null;
        for (int i = 0; i < n; i++) {
            // The tangent at each sample spans its neighbours, clamped at both ends, so the first
            // and last samples use a one-sided difference.
            Vec3 p = pts[i], q0 = pts[Math.max(0, i - 1)], q1 = pts[Math.min(n - 1, i + 1)];
            Vec3 along0 = q1.subtract(q0);
            Vec3 toCam = d.cam.subtract(p);
            // The side direction is perpendicular to the strip and to the line of sight, which
            // makes the strip face the camera about its own axis.
            Vec3 side = along0.cross(toCam);
            double len = side.length();
            double norm = along0.length() * toCam.length();
            // |along x toCam| / (|along| |toCam|) is the sine of the angle between strip and view:
            // 1 seen from the side, 0 seen along the strip. It drives the end-on fade below.
            broad[i] = norm < 1.0e-9 ? 0 : (float) (len / norm);
            // A degenerate sample inherits the previous side.
            side = len < 1.0e-6 ? (prev == null ? Vec3.ZERO : prev) : side.scale(1.0 / len);
            // Zero stays as the side when even the first sample is degenerate, which collapses
            // that end of the strip to a line.
            sides[i] = side;
            prev = side;
        }

        // The orientation only changes where the side clearly points up or down.
        boolean over = false;
        // The starting orientation comes from the first sample whose side clearly points up or
        // down; if none does, the whole strip keeps over = false.
        for (Vec3 s : sides) if (Math.abs(s.y) > 0.2) { over = s.y > 0; break; }
        boolean[] flip = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Hysteresis: samples whose side is nearly horizontal (|y| within 0.2) keep the last
            // decided orientation, so a strip that twists through horizontal does not flicker
            // between the two textures.
            if (Math.abs(sides[i].y) > 0.2) over = sides[i].y > 0;
            flip[i] = over;
        }

        float[] v = new float[n], shade = new float[n];
        for (int i = 0; i < n; i++) {
            // v 0 or 1 picks which texture edge goes on the minus side; stripQuad puts 1 - v on
            // the plus side, so a flip swaps the two edges and keeps the dorsal row on top.
            v[i] = flip[i] ? 1.0f : 0.0f;
            // A piece seen nearly end-on fades.
            shade[i] = Draw.ramp(broad[i], 0.15f, 0.40f);
        }
        // Where the orientation flips, both ends meet in the middle row and are dimmed.
        for (int i = 0; i + 1 < n; i++) {
            // Meeting at row 0.5 squeezes the boundary quad to the middle row of the texture
            // instead of showing one edge jump to the other; capping shade at 0.6 dims that seam.
            if (flip[i] != flip[i + 1]) {
                v[i + 1] = 0.5f; v[i] = 0.5f; shade[i] = Math.min(shade[i], 0.6f); shade[i + 1] = Math.min(shade[i + 1], 0.6f);
            }
        }

        for (int i = 0; i < n - 1; i++) {
            // argb >>> 24 is the alpha byte, so a segment is skipped only when both of its ends
            // are fully transparent.
            if (argb[i] >>> 24 == 0 && argb[i + 1] >>> 24 == 0) continue;
            stripQuad(m, pts[i], sides[i], halfW[i], along[i], v[i], Draw.scaleAlpha(argb[i], shade[i]),
                    pts[i + 1], sides[i + 1], halfW[i + 1], along[i + 1], v[i + 1], Draw.scaleAlpha(argb[i + 1], shade[i + 1]));
        }
    }

    private static void stripQuad(Mesh m, Vec3 p0, Vec3 s0, float w0, float u0, float v0, int c0,
                                  Vec3 p1, Vec3 s1, float w1, float u1, float v1, int c1) {
        // a is the minus-side edge and b the plus-side edge, each offset by the half width along
        // its sample's side vector.
        Vec3 a0 = p0.subtract(s0.scale(w0)), a1 = p1.subtract(s1.scale(w1));
        Vec3 b0 = p0.add(s0.scale(w0)), b1 = p1.add(s1.scale(w1));
        m.vertex(a0.x, a0.y, a0.z, u0, v0, c0);
        m.vertex(a1.x, a1.y, a1.z, u1, v1, c1);
        // Vertices go a0, a1, b1, b0 so the quad winds around its edge; the plus side samples the
        // opposite texture row, 1 - v.
        m.vertex(b1.x, b1.y, b1.z, u1, 1 - v1, c1);
        m.vertex(b0.x, b0.y, b0.z, u0, 1 - v0, c0);
    }

    // -- lightning ----------------------------------------------------------------------------------------------

    /** A bolt drawn on top of everything: a wide glow and a white-hot core, both tapering toward the end. */
    static void topBolt(Draw d, Vec3[] pts, float width, int rgb, float alpha) {
        // Needs at least two points: k divides by n - 1.
        int n = pts.length;
        float[] wGlow = new float[n], wHot = new float[n], along = new float[n];
        int[] cGlow = new int[n], cHot = new int[n];
        for (int i = 0; i < n; i++) {
            // k runs 0..1 from first to last point; taper falls from 1 to 0.5, so with width 0.06
            // the glow goes from 0.144 to 0.072 wide and the core from 0.03 to 0.015.
            float k = (float) i / (n - 1), taper = 1f - 0.5f * k;
            // along grows to 4 at the end, so the beam texture repeats about four times over the
            // bolt regardless of its length.
            along[i] = k * 4f;
            wGlow[i] = width * 2.4f * taper; wHot[i] = width * 0.5f * taper;
            cGlow[i] = Draw.argb(alpha * 0.45f, rgb);
            cHot[i] = Draw.argb(alpha, Draw.whiter(rgb, 0.6f));
        }
        // Both layers go through the top pass; the glow is drawn first at 45% alpha and the hot
        // core, whitened by 0.6, goes after it.
        d.top(Tex.BEAM).ribbon(pts, n, wGlow, cGlow, along, false);
        d.top(Tex.BEAM_CORE).ribbon(pts, n, wHot, cHot, along, false);
    }

    // -- Meltdown -----------------------------------------------------------------------------------------------

    /** The Meltdown crescent: charged at the hand, then thrown as a flying slash. */
    static final class MeltSlash extends Flyer {
        /**
         * Also the ribbon length below: trail and ribbon are both asked for KEEP samples.
         */
        private static final int KEEP = 10;   // the crescent's trail, in ticks

        private static final int STEEL = 0xFFFAEC, GOLD = 0xFFE7A8;

        MeltSlash(Vfx.CueS2C c) {
            super(c, KEEP);
            // Zero speed is the charging cue, which gets a soft gold vignette; a moving cue is the
            // throw and gets a white flash, speed lines and a field-of-view kick instead.
            if (speed < 1.0e-6) {
                Screen.vignette(0xFCE39A).at(pos, 24f).strength(0.25f).time(1, 2, 6).play();
            } else {
                Screen.flash(0xFFFFFF).at(pos, 32f).strength(0.25f).time(0, 1, 2).play();
                Screen.lines(0xFFFFFF).at(pos, 24f).strength(0.6f).time(0, 2, 3).play();
                Screen.fov(4f).at(pos, 24f).time(1, 1, 5).play();
            }
        }

        @Override
        protected void render(Draw d) {
            // a is the fade from alive(d); every layer below multiplies its alpha by it.
            float a = alive(d);
            float time = time(d);

            // Not yet thrown: the blade charges in the hand.
            if (speed < 1.0e-6) { ignite(d, time); return; }

            Vec3 h = head(d);
            // The flight direction from velocity is used for facing; with no velocity the
            // horizontal part of dir stands in.
            Vec3 n = v.lengthSqr() < 1.0e-8 ? horizontal(dir) : v.normalize();

            // Called every frame after the throw; it returns on its own after time 6 or when seen
            // from inside.
            bladeAtRelease(d, time);

            // The cut in the air it left along the way, brightest at the head.
            Vec3[] pts = trail(d, KEEP);
            // trail may hold fewer than two points early in the flight, and a ribbon needs two.
            if (pts.length >= 2) {
                int m = pts.length;
                float[] w = new float[m], along = new float[m];
                int[] col = new int[m];
                for (int i = 0; i < m; i++) {
                    float k = 1f - (float) i / (m - 1);   // 1 at the head, 0 at the oldest
                    // Width tapers from 0.30 at the head to 0.09 at the oldest point, while alpha
                    // falls from 0.22·a to zero.
                    w[i] = 0.30f * (0.3f + 0.7f * k);
                    col[i] = Draw.argb(0.22f * a * k, STEEL);
                    // Texture coordinate along the trail advances half a repeat per sample.
                    along[i] = i * 0.5f;
                }
                d.add(Tex.BEAM).ribbon(pts, m, w, col, along, false);
            }

            // A gold stream ribbon over the same KEEP samples layers colour over the steel cut.
            ribbon(d, Tex.STREAM, true, KEEP, 0.35f, GOLD, 0.4f * a);
            // A thin line from the cue position to the current head, fading from 10% at the start
            // to 70% at the head.
            d.add(Tex.BEAM).line(pos, h, 0.05f, Tex.FULL, false,
                    Draw.argb(0.10f * a, STEEL), Draw.argb(0.7f * a, STEEL));

            // Once the flyer has landed only the trail, ribbons and motes remain; the crescent and
            // its glow disappear.
            if (!landed) {
                // Painted art vanishes edge-on, so the side view and the head-on sprite crossfade.
                float front = Draw.ramp(axial(d, h, n), 0.55f, 0.80f), side = 1f - front;
                // side is 1 when the flight axis is seen across and drops to 0 as axial passes
                // 0.80, when the painted crescent would be edge-on.
                if (side > 0f) {
                    Paint.along(d, Tex.MELT_CRESCENT, true, h, v, 0.95f, 1.5f, STEEL, a * side);
                    Paint.along(d, Tex.MELT_CRESCENT, true, h, v, 0.80f, 1.25f, GOLD, 0.6f * a * side);
                }

                // The head-on sprite is hidden within 0.9 of the camera and reaches full strength
                // at 1.8, so a slash flying at the viewer doesn't fill the screen.
                float near = Draw.ramp((float) d.dist(h), 0.9f, 1.8f);
                if (front * near > 0f) {
                    // Two stacked sprites: steel at full size, then gold at about 84% size, giving
                    // the crescent a coloured inner edge.
                    d.add(Tex.MELT_CRESCENT).sprite(h.x, h.y, h.z, 0.95f, 1.5f, 0f, Tex.FULL, Draw.argb(0.8f * a * front * near, STEEL));
                    d.add(Tex.MELT_CRESCENT).sprite(h.x, h.y, h.z, 0.80f, 1.25f, 0f, Tex.FULL, Draw.argb(0.5f * a * front * near, GOLD));
                }
                // A wide gold glow around the head, also faded when it nears the camera.
                d.add(Tex.GLOW).sprite(h, 1.7f, 0f, Draw.argb(0.30f * a * nearFade(d, h, 1.0f, 2.5f), GOLD));
            }

            // Motes left along each segment of the path, rising and fading.
            for (int j = 0; j + 1 < path.size(); j++) {
                // path holds one point per tick; segment j is treated as laid down at tick age - 1
                // - j, so motes keep their birth time while the path grows.
                int born = age - 1 - j;
                Vec3 p0 = path.get(j), p1 = path.get(j + 1);
                for (int m = 0; m < 4; m++) {
                    // Four motes per segment with an index unique to the birth tick, so each keeps
                    // the same random offsets every frame.
                    int i = born * 4 + m;
                    // Motes rise 0.05 per tick of their own age and fade out over 10 ticks.
                    float moteAge = time - born;
                    float f = Draw.clamp01(moteAge / 10f);
                    // Each mote sits at a random point between the segment's ends, scattered ±0.8
                    // sideways and ±0.55 vertically.
                    Vec3 p = p1.lerp(p0, rand(i, 5)).add(signed(i, 1) * 0.8, signed(i, 2) * 0.55 + 0.05 * moteAge, signed(i, 3) * 0.8);
                    float near = Draw.ramp((float) d.dist(p), 1.2f, 3.0f);
                    // Motes near the camera are dropped rather than drawn at zero alpha.
                    if (near <= 0f) continue;
                    d.add(Tex.SPARKLE).sprite(p, 0.14f + 0.08f * rand(i, 4), 0f,
                            Draw.argb(0.9f * a * (1f - f) * near, m % 2 == 0 ? STEEL : GOLD));
                }
            }
        }

        /** The blade lighting up in the caster's hand before the throw. */
        private void ignite(Draw d, float time) {
            // Without a caster entity there is no hand to charge, so nothing is drawn.
            Entity e = entity();
            if (e == null) return;
            boolean inside = viewedFromInside(d, e);
            // ign grows over the first 2.5 ticks and is cut off between life + 1 and life + 3, so
            // the charge ends shortly after the effect's life.
            float ign = Draw.easeOut(Draw.ramp(time, 0, 2.5f)) * (1f - Draw.ramp(time, life + 1f, life + 3f));
            if (ign <= 0.01f) return;

            Vec3 look = e.getViewVector(d.partialTick);
            Vec3 hand = fistAt(e, d.partialTick, inside);
            // Adding 0.9 upward before normalizing tilts the blade well above the look direction,
            // like a raised sword.
            Vec3 bladeDir = look.add(0, 0.90, 0).normalize();
            // The blade is shorter in first person (0.80) so its tip stays in view.
            Vec3 tip = hand.add(bladeDir.scale(inside ? 0.80 : 1.10));
            // The lit part grows from the hand toward the tip as ign rises, so the blade appears
            // to extend.
            Vec3 lit = hand.lerp(tip, ign);
            // First-person layers are drawn at 60% so the blade does not wash out the view.
            float near = inside ? 0.60f : 1f;
            // Two widths: a glowing body and a white core.
            d.add(Tex.BEAM).line(hand, lit, 0.16f, Tex.FULL, false, Draw.argb(0.5f * ign * near, GOLD), Draw.argb(0.7f * ign * near, GOLD));
            d.add(Tex.BEAM).line(hand, lit, 0.06f, Tex.FULL, false, Draw.argb(0.9f * ign * near, STEEL), Draw.argb(ign * near, STEEL));

            // Sparks drawn in toward the blade.
            Paint.stream(time, 0.15f, 4f, life, (i, f, age) -> {
                // Each spark targets a random point on the blade and starts up to 1.8 away in a
                // seeded direction, then eases in toward it.
                Vec3 at = hand.lerp(tip, rand(i, 21));
                Vec3 from = at.add(Draw.dir(seed + 2, i).scale(1.2 + 0.6 * rand(i, 22)));
                Vec3 p = from.lerp(at, Draw.easeIn(f));
                float fa = inside ? nearFade(d, p, 0.7f, 1.6f) : 1f;
                d.add(Tex.SPARKLE).sprite(p, 0.10f, 0f, Draw.argb(0.9f * Draw.hump(f) * fa, i % 2 == 0 ? STEEL : GOLD));
            });
            // The star on the tip flashes between ticks 1.5 and 4.5.
            float star = Draw.window(time, 1.5f, 2.5f, 3f, 4.5f);
            if (star > 0f) Paint.flare(d, tip, 0.90f * near, time * 0.2f, STEEL, star * (inside ? nearFade(d, tip, 0.6f, 1.4f) : 1f));
        }

        /** The swing at the chest when the crescent is released, seen from outside only. */
        private void bladeAtRelease(Draw d, float time) {
            // The swing lasts six ticks; after that nothing is drawn.
            if (time > 6f) return;
            Entity e = entity();
            if (e == null || viewedFromInside(d, e)) return;
            // The window on time 0, 1, 3, 6 builds alpha in the first tick, holds, and fades out
            // by tick 6.
            float a = Draw.window(time, 0, 1, 3, 6);
            Vec3 f = horizontal(dir);
            Vec3 right = new Vec3(-f.z, 0, f.x);
            Vec3 chest = e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.72, 0);
            // A slash disc lying flat at chest height, 0.2 ahead, rotated by atan2(f.x, f.z) to
            // face the throw direction.
            d.add(Tex.SLASH).disc(chest.add(f.scale(0.20)), Draw.UP, 1.25f,
                    (float) Math.atan2(f.x, f.z), new float[]{0, 1, 1, 0}, Draw.argb(0.75f * a, STEEL));
            // The angle sweeps from -1.1 to 1.1 radians over the first 2.6 ticks.
            float ang = Mth.lerp(Draw.easeInOut(Draw.ramp(time, 0f, 2.6f)), -1.1f, 1.1f);
            // The glowing tip travels a horizontal arc of radius 1.1 around the chest: at angle 0
            // it sits straight ahead, at ±1.1 it swings about 63 degrees to either side.
            Vec3 tip = chest.add(f.scale(Mth.cos(ang) * 1.1)).add(right.scale(-Mth.sin(ang) * 1.1));
            d.add(Tex.GLOW).sprite(tip, 0.45f, 0f, Draw.argb(0.6f * a, GOLD));
            d.add(Tex.GLOW_CORE).sprite(tip, 0.18f, 0f, Draw.argb(0.9f * a, STEEL));
        }
    }

    /** The Meltdown hit on the target. */
    static final class MeltHit extends Effect {
        /**
         * On creation the hit freezes the caster for three frames of hit-stop and plays a blow
         * toward the cue direction, or straight down when the direction is zero.
         */
        MeltHit(Vfx.CueS2C c) { super(c); HitStop.freeze(entityId, 3); EpicA.blow(pos, 2, 0xFFF6E0, dir.lengthSqr() > 1.0e-6 ? dir : EpicA.DOWN); }

        /**
         * Four extra ticks past life let the sparks and glow finish fading.
         */
        @Override protected int tail() { return 4; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = t(d);

            Entity e = entity();
            // The body's height sets the sizes below but never less than 0.6; without an entity
            // the cue's size is used and the width is a third of the height.
            Vec3 c = middle(e, d, pos);
            float h = Math.max(0.6f, e == null ? size : e.getBbHeight());
            float w = e == null ? h / 3f : e.getBbWidth();
            Vec3 base = c.subtract(0, h * 0.5, 0);

            // The flash radius is half the height capped at 1.2, and it dies out over the first
            // five ticks.
            Paint.flash(d, c, Math.min(0.5f * h, 1.2f), MeltSlash.STEEL, 1f - Draw.ramp(time, 0f, 5f));

            // A vertical cut line across the body.
            float seam = Draw.window(time, 0f, 1f, 8f, 10f);
            // Only while the seam window is open, from tick 0 to 10.
            if (seam > 0f) {
                Vec3 top = c.add(0, 0.3 * h, 0), bottom = c.subtract(0, 0.3 * h, 0);
                // The seam runs over the middle 60% of the body's height.
                d.add(Tex.SLASH).line(bottom, top, 0.2f, new float[]{0.5f, 0, 1, 1}, false,
                        Draw.argb(seam, MeltSlash.STEEL), Draw.argb(seam, MeltSlash.STEEL));
                d.add(Tex.GLOW).sprite(c, 0.35f * h, 0f, Draw.argb(0.3f * seam, MeltSlash.GOLD));
            }

            // Sparks rising around the body.
            Paint.stream(time, 0.1f, 12f, 16f, (i, f, age) -> {
                // Sparks start on a ring at half the body width (±15%) around the base, spread
                // outward by up to 50% as they age, and climb 1.4 body heights over their life.
                float ang = rand(i, 1) * 6.2831855f;
                float r = w * 0.5f * (0.85f + 0.3f * rand(i, 3)) * (1f + 0.5f * f);
                Vec3 p = base.add(Mth.cos(ang) * r,
                        rand(i, 2) * h + f * 1.4f * h,
                        Mth.sin(ang) * r);
                d.add(Tex.SPARKLE).sprite(p, (0.12f + 0.08f * rand(i, 4)) * (1f - 0.4f * f), 0f,
                        Draw.argb(0.9f * Draw.hump(f), i % 3 == 0 ? MeltSlash.GOLD : MeltSlash.STEEL));
            });
            // A large gold glow, 0.8 of the body's height, that fades as t(d) approaches 1.
            d.add(Tex.GLOW).sprite(c, h * 0.8f, 0f, Draw.argb(0.2f * (1f - t), MeltSlash.GOLD));
        }
    }

    // -- Barrier ------------------------------------------------------------------------------------------------

    /** A layered spherical barrier around the caster that lasts while the caster is alive. */
    static final class Barrier extends Effect {
        /**
         * One tint and alpha per shell layer, indexed by k in render; layer 0 is innermost.
         */
        private static final int[] TINTS  = {0x9FE8FF, 0xE8F4FF, 0xB8A8FF};
        private static final float[] ALPHAS = {0.10f, 0.08f, 0.06f};   // outermost layer is the faintest
        /**
         * Package-visible so BarrierHit and weave use the same colour for ripples and rings.
         */
        static final int RIPPLE = 0x9FE8FF;

        Barrier(Vfx.CueS2C c) { super(c); }

        /** The shell's radius for an entity. */
        static float radius(Entity e) { return e.getBbHeight() * 0.75f + 0.6f; }

        @Override protected boolean fadesOnEnd() { return true; }

        @Override
        protected void update() {
            Entity e = entity();
            // The first two ticks are a grace period before the effect checks the caster; after
            // that a missing or dead caster finishes the barrier.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            // Tick 10 is when the first layer lands, so the pale flash marks the shell closing.
            if (age == 10) Screen.flash(0xBFF0FF).at(pos, 16).strength(0.2f).time(0, 0, 3).play();
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // The window on 0, 4, life - 10, life builds the barrier over four ticks and fades it
            // over its last ten, then ending(d) handles an early stop.
            float a = Draw.window(time, 0, 4, life - 10, life) * ending(d);
            Vec3 feet = feet(e, d, pos);
            // For a 1.8-high body r = 1.8 · 0.75 + 0.6 = 1.95.
            float r = radius(e);
            // Inside is judged against 1.12 r, the radius of the outer rings, so the camera counts
            // as inside slightly before it crosses the visible shell.
            boolean inside = d.dist(feet) < r * 1.12f;

            // Dimmed when the camera is inside the shell.
            float shell = inside ? 0.25f : 1f;

            // As it fades out the layers swell outward.
            float peel = 1f - a;

            // The glyph rings are drawn before the shells and dim with them from inside.
            weave(d, feet, r, time, shell);

            for (int k = 0; k < 3; k++) {
                // Each layer arrives on its own beat and overshoots as it lands.
                float grow = Draw.easeOutBack(Draw.ramp(time, k * 2f, k * 2f + 7f));
                // Each layer starts growing two ticks after the previous one and lands seven ticks
                // after it starts; easeOutBack gives the overshoot.
                if (grow <= 0f) continue;

                // form starts at 4 and settles to 1 between k·2 + 4 and k·2 + 14, so a fresh layer
                // is drawn up to four times brighter before it settles.
                float form = 1f + 3f * (1f - Draw.ramp(time, k * 2f + 4f, k * 2f + 14f));
                // Odd layers spin the other way and each starts at a different phase (k · 0.31).
                float spin = (k % 2 == 0 ? 0.004f : -0.004f) * time + k * 0.31f;
                // As peel rises toward 1 during the fade, outer layers swell more: up to 12% for
                // layer 0 and 32% for layer 2.
                float out  = 1f + (0.12f + 0.10f * k) * Draw.easeOut(peel);

                // Each layer is 6% larger than the one inside it, so they nest rather than
                // overlap.
                d.add(Tex.ENERGY).sphere(feet, r * (1f + 0.06f * k) * grow * out, 10, 28, true, spin, 2f, 0.1f * k, 1f,
                        Draw.argb(ALPHAS[k] * form * a * shell, TINTS[k]), 0.97f);

                // A brief hex lattice as each layer closes.
                float close = k * 2f + 5f;
                // The lattice rises in the tick before close and fades over the four after, so
                // layer 0 shows it around tick 5, layer 1 around 7 and layer 2 around 9.
                float lattice = Draw.ramp(time, close - 1f, close) * (1f - Draw.ramp(time, close, close + 4f));
                if (lattice > 0.01f) {
                    // The lattice and its white highlight sit 0.4% and 0.8% outside the layer so
                    // they draw just over it instead of coinciding with it.
                    d.add(Tex.HEX)   .sphere(feet, r * (1f + 0.06f * k) * grow * out * 1.004f, 10, 28, true, spin, 6f, 0f, 3f,
                            Draw.argb(0.6f * lattice * a * shell, TINTS[k]), 0.9f);
                    d.add(Tex.ENERGY).sphere(feet, r * (1f + 0.06f * k) * grow * out * 1.008f, 10, 28, true, -spin, 2f, 0f, 1f,
                            Draw.argb(0.5f * lattice * a * shell, 0xFFFFFF), 0.99f);
                }
            }

            // A ring sweeping up over the dome as it seals.
            float seal = Draw.ramp(time, 7f, 13f);
            if (seal > 0f && seal < 1f) {
                // The ring climbs from the ground to the top of a sphere of radius rr = 1.12 r
                // between ticks 7 and 13.
                float rr = r * 1.12f, y = rr * Draw.easeOut(seal);
                // At height y the sphere's cross-section has radius sqrt(rr² - y²): full rr at the
                // ground, zero at the top, so the ring follows the dome as it rises.
                float ring = Mth.sqrt(Math.max(0f, rr * rr - y * y));
                d.add(Tex.RING_SOFT).disc(feet.add(0, y, 0), Draw.UP, ring + 0.15f, 0f, Tex.FULL,
                        Draw.argb(0.55f * (1f - seal) * shell, RIPPLE));
                // The ground shockwave only plays during the first 40% of the seal and fades to
                // nothing at that point.
                if (seal < 0.4f) Paint.shockwave(d, feet, rr + 2.5f * seal, 0f, RIPPLE, 0.5f * (1f - seal / 0.4f));
            }

            // Rune band on the ground; the repeat count follows the radius.
            float ring = a * Draw.ramp(time, 0f, 6f), r1 = r + 0.12f;
            // One rune repeat per 0.96 of circumference, at least four. For r = 1.95: 2π · 1.95 /
            // 0.96 ≈ 12.76, rounded to 13.
            float repeat = Math.max(4, Math.round(6.2831855f * r / 0.96f));
            // The band sits 0.04 above the feet and spans r to r + 0.12, scrolling slowly with
            // time.
            d.add(Tex.RUNE_BAND).ring(feet.add(0, 0.04, 0), Draw.UP, r, r1, 64,
                    0.0f, repeat, time * 0.01f, Draw.argb(0.6f * ring, RIPPLE), Draw.argb(0.6f * ring, RIPPLE));
        }
    }

    /** Tilted glyph rings that gather in around the barrier as it forms. */
    private static void weave(Draw d, Vec3 feet, float r, float time, float shell) {
        // Visible from tick 0 to 11, peaking 2 to 7, and dimmed with the shells from inside.
        float w = Draw.window(time, 0, 2, 7, 11) * shell;
        if (w <= 0.01f) return;

        // starts wide, gathers in as the dome comes together
        float pull = Draw.easeIn(Draw.ramp(time, 0f, 9f));
        Vec3 c = feet.add(0, r * 0.45, 0);
        // Five rings with tilts from 0.5 to 1.5 radians off vertical, alternating spin direction
        // and spaced about 72 degrees apart in yaw.
        for (int k = 0; k < 5; k++) {
            float tilt = 0.5f + 0.25f * k, yaw = k * 1.26f + time * 0.06f * (k % 2 == 0 ? 1 : -1);
            Vec3 n = new Vec3(Mth.sin(tilt) * Mth.cos(yaw),
                    Mth.cos(tilt),
                    Mth.sin(tilt) * Mth.sin(yaw));
            // As pull goes from 0 to 1 the radius shrinks from (1.9 - 0.12k) r to r: ring 0 from
            // 1.9 r and ring 4 from 1.42 r.
            float rad = r * Mth.lerp(pull, 1.9f - 0.12f * k, 1f);
            EpicA.glyphRing(d, c, n, rad, 0.09f, time * (0.12f + 0.03f * k),
                    k % 2 == 0 ? Barrier.RIPPLE : 0xB8A8FF, 0.7f * w);
        }
    }

    /** A blow stopped by the barrier: a ripple on the shell where it landed. */
    static final class BarrierHit extends Effect {
        BarrierHit(Vfx.CueS2C c) { super(c); }

        @Override
        protected void update() {
            // The impact reactions run once, on the first update.
            if (age != 1) return;
            // Freezes nearby entities within 1.2 of the impact for two frames, leaving out the
            // barrier's own caster.
            EpicA.freezeNear(level, pos, 1.2, 2, entityId);
            Entity e = entity();
            // The shake pushes from the impact toward the caster, as if the shell absorbed the
            // blow.
            if (e != null) Shake.kick(pos, e.position().subtract(pos), 0.8f, 5);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            // t runs over the first eight ticks and drives the ripple's growth and fade.
            float time = time(d), t = Draw.ramp(time, 0, 8);
            Vec3 feet = feet(e, d, pos);
            // The ripple sits on the outer ring radius used by Barrier, 1.12 times the shell
            // radius.
            float r = Barrier.radius(e) * 1.12f;

            // The point on the shell under the impact, kept on the upper part of the dome.
            Vec3 u = pos.subtract(feet);
            // Raising y to at least 0.2 times the horizontal distance keeps the impact point on or
            // above a shallow slope of the dome. Example: an impact direction (1, -0.5, 0) becomes
            // (1, 0.2, 0) before normalizing.
            double flat = Math.sqrt(u.x * u.x + u.z * u.z);
            u = new Vec3(u.x, Math.max(u.y, 0.2 * flat), u.z);
            // An impact exactly at the feet has no direction, so the top of the dome is used.
            u = u.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : u.normalize();
            Vec3 at = feet.add(u.scale(r));
            d.add(Tex.RIPPLE).disc(at, u, 0.7f * (0.55f + 0.45f * Draw.easeOut(t)), time * 0.04f,
                    Tex.FULL, Draw.argb(0.8f * (1f - t), Barrier.RIPPLE));

            Paint.flash(d, at, 0.3f, 0xE8F4FF, 1f - Draw.ramp(time, 0, 4));

            // The whole shell flashes once, dimmer from inside.
            boolean inside = d.dist(feet) < r;
            // The full shell flash fades over six ticks and is drawn at 40% from inside.
            float rim = 1f - Draw.ramp(time, 0, 6);
            if (rim > 0f) d.add(Tex.ENERGY).sphere(feet, r, 10, 28, true, 0.2f, 2f, 0f, 1f,
                    Draw.argb(0.45f * rim * (inside ? 0.4f : 1f), Barrier.RIPPLE), 0.97f);

            // Streaks sprayed along the shell's surface.
            Vec3 h = u;
            // tan and tan2 span the shell's tangent plane at the impact; when the impact normal is
            // vertical the cross with UP vanishes and +X is used.
            Vec3 tan = h.cross(Draw.UP);
            tan = tan.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : tan.normalize();
            Vec3 tan2 = tan.cross(h);
            // Copies into effectively-final locals for the lambda below.
            Vec3 hit = at, normal = h; Vec3 t1 = tan, t2 = tan2;
            // Seven streaks, each moving 0.16 along a random tangent direction per tick plus 0.05
            // outward, so they skate along the shell surface.
            Paint.burst(time, 7, 7f, 0.3f, seed, (i, f, age) -> {
                float ang = rand(i, 1) * 6.2831855f;
                Vec3 vel = t1.scale(Mth.cos(ang) * 0.16)
                        .add(t2.scale(Mth.sin(ang) * 0.16)).add(normal.scale(0.05));
                Paint.along(d, Tex.STREAK, true, hit.add(vel.scale(age)), vel, 0.14f, 0.03f, 0xE8F4FF, 0.9f * (1f - f));
            });
        }
    }

    // -- Storm Dragon -------------------------------------------------------------------------------------------

    /**
     * The storm dragon: a gathering storm and ritual circle, an eruption, then a serpent body coiling
     * over the caster, built from a spine of segments.
     */
    static final class StormDragon extends Effect {
        /**
         * Ticks before the eruption; ERUPT reuses it so update (by age) and render (by time) agree
         * on when the eruption lands.
         */
        private static final int WINDUP = 16;
        /**
         * Spine samples from head (0) to tail (25).
         */
        private static final int SEGMENTS = 26;
        private static final int WING_AT = 4;   // the segment the wings attach to

        private static final float HEAD_LEN = 1.6f;
        private static final float HEAD_H   = 1.3f;

        /** Eye position on the head texture. */
        private static final float EYE_U = 0.66406250f;
        /**
         * Fractions of the head texture passed to imagePoint; DragonBody's spirit reuses these and
         * the mouth position for its own head card.
         */
        private static final float EYE_V = 0.33593750f;

        /** Mouth position on the head texture. */
        private static final float MOUTH_U = 0.930f, MOUTH_V = 0.540f;

        /**
         * WING_HALF sets the full span (twice it), WING_ROOT_V moves the root forward by that
         * fraction of the chord, and WING_FOLD_U is the span fraction where the inner panel ends
         * and the outer begins.
         */
        private static final float WING_HALF   = 2.5f, WING_ROOT_V = 0.10f, WING_FOLD_U = 0.45f;
        /**
         * Each bone point is (fraction of span, fraction of chord back from the root); the span
         * part is split at WING_FOLD_U between the inner and outer wing directions.
         */
        private static final float[][] WING_BONE = {   // (along the span, back along the chord)
            {0.03f, 0.12f}, {0.45f, 0.07f}, {0.96f, 0.17f}};

        private static final int EYE_GOLD = 0xFFC23A, HEAD_RIM = 0x3A2AE0, UNDERSIDE = 0x3A5AFF, CEILING = 0x14122A, CEILING_GLOW = 0x3A2A8A;
        private static final int STORM = 0x7A5AF0;

        /**
         * Resolved once when the class loads; null when the build has no such texture constant, in
         * which case head falls back to a painted file check.
         */
        private static final @Nullable Tex HEAD_BACK = texture("VELDORA_HEAD_BACK");

        /**
         * Caster id to its current dragon, so StormLash can find the dragon's body; a newer dragon
         * for the same caster replaces the entry.
         */
        private static final Map<Integer, StormDragon> BY_CASTER = new HashMap<>();
        /**
         * Age of the last strike; starting at -100 keeps the sky flash at zero until struck() is
         * called.
         */
        private int struckAt = -100;
        private Ground.@Nullable Patch ground;   // the sampled crater, built at eruption
        private @Nullable Debris debris;         // and what is raised out of it

        /** When the eruption lands within the attack. */
        private static final float ERUPT = WINDUP;

        /**
         * The windup shake and screen overlays are queued here; the vignette and gloom wait WINDUP
         * ticks, then hold for the computed span.
         */
        StormDragon(Vfx.CueS2C c) {
            super(c);
            Shake.add(pos, 0.5f, 18);
            BY_CASTER.put(entityId, this);
            // The hold lasts life minus the windup and a 30-tick margin, but never less than 10
            // ticks.
            int hold = Math.max(10, life - WINDUP - 30);
            Screen.vignette(0).at(pos, 48).strength(0.4f).time(WINDUP, hold, 20).play();
            Screen.gloom(0x05070F).at(pos, 48).strength(0.55f).time(WINDUP, hold, 30).play();
        }

        /** The dragon standing over {@code caster}, or null. */
        static @Nullable StormDragon of(int caster, @Nullable ClientLevel level) {
            StormDragon s = BY_CASTER.get(caster);
            // A dragon that has finished or outlived life + tail() is not returned, even though
            // its map entry may still be there.
            if (s == null || s.finished || s.age >= s.life + s.tail()) return null;
            // A level mismatch hides dragons from a previous world; passing null for level skips
            // this check.
            if (level != null && s.level != null && s.level != level) return null;
            return s;
        }

        /** The caster struck; the sky flashes. */
        void struck() { struckAt = age; }

        @Override
        protected int tail() { return 14; }

        @Override
        protected boolean fadesOnEnd() { return true; }

        @Override
        protected void update() {
            // The eruption blow fires on the same tick render starts erupt's strikes.
            if (age == WINDUP) EpicA.blow(pos, 3, 0xE8E4FF, EpicA.DOWN);
            // Twelve ticks before the end the final roar gets a heavy shake, FOV kick and speed
            // lines, matching the second roar in render.
            if (age == life - 12) {
                Shake.add(pos, 1.6f, 16);
                Screen.fov(8f).at(pos, 48).time(2, 4, 10).play();
                Screen.lines(0xFFFFFF).at(pos, 48).strength(0.6f).time(0, 3, 5).play();
            }
            Entity e = entity();
            // endedAt is set once, the first tick after the grace period on which the caster is
            // missing or dead.
            if (age > 2 && (e == null || !e.isAlive()) && endedAt < 0) endedAt = age;
            // remove(key, value) only drops this instance, so a dragon cast later by the same
            // caster keeps its entry; removal happens at the end of the tail or seven ticks after
            // the caster died.
            if (age >= life + tail() - 1 || (endedAt >= 0 && age - endedAt >= 7)) BY_CASTER.remove(entityId, this);
        }

        // -- the body --

        /** How far the dragon has risen out of the ground. */
        private static float rise(float time) {
            // Rise runs from tick 14 to 30, so the body starts coming up just before the eruption
            // at 16.
            return Draw.easeOut(Draw.ramp(time, 14f, 30f));
        }

        /** Segment {@code i} of the dragon at {@code time}; body and effects attached to it share this. */
        private Vec3 body(Vec3 c, float time, int i, float rise) {
            // Each segment trails the one ahead of it by 0.13 radians around the circle, so the
            // body coils around the caster as the angle advances with time.
            float ang = time * 0.055f - i * 0.13f;
            // The orbit radius follows the cue size and breathes by ±0.5 in a wave running down
            // the body.
            float r = size * 0.62f + 0.5f * Mth.sin(i * 0.45f + time * 0.07f);
            // Height 3.8 above the feet with a ±0.7 wave travelling along the spine.
            float y = 3.8f + 0.7f * Mth.sin(time * 0.09f - i * 0.3f);
            // At the end the dragon rises away, head first.
            float leave = Draw.easeIn(Draw.ramp(time, life - 6f, life + 10f));
            float x = Mth.cos(ang) * r, z = Mth.sin(ang) * r;
            // With rise 0 every segment sits 1.5 below the ground; with rise 1 at its wave height.
            // The exit lift adds 4.5 at the head and about 2.34 at the tail (4.5 · (1 - 0.5 ·
            // 25/26)), so the head leaves first.
            float lift = y * rise - (1f - rise) * 1.5f + 4.5f * leave * (1f - 0.5f * i / (float) SEGMENTS);
            return c.add(x, lift, z);
        }

        /** Where segment {@code i} is right now, for effects that attach to the dragon. */
        Vec3 segment(Draw d, int i) {
            // Uses the same time and rise as render, so a bolt aimed at segment i lands on the
            // drawn body.
            float time = time(d);
            return body(feet(entity(), d, pos), time, i, rise(time));
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            Vec3 c = feet(e, d, pos);
            float time = time(d);
            float rise = rise(time);
            // The whole body fades in over eight ticks and out between life - 6 and life + 10.
            float a = Draw.window(time, 0, 8, life - 6f, life + 10f) * ending(d);

            // Sky, gather and erupt get ending(d) rather than a, so they follow their own windows
            // and ignore the body's fade-in.
            sky(d, c, time, a);
            gather(d, c, time, ending(d));
            erupt(d, c, time, ending(d));

            // The circle spins slowly until the eruption, plus up to 1.2 radians of extra twist
            // building from tick 4.
            float circleSpin = Math.min(time, ERUPT) * 0.02f + 1.2f * Draw.easeIn(Draw.ramp(time, 4f, ERUPT));
            if (time < ERUPT) {
                // Before the eruption the ritual circle opens and closes by openClose; from ERUPT
                // on it is replaced by shatter pieces that keep the same spin.
                float[] oc = Paint.openClose(time, life, 8f, 14f);
                Paint.groundCircle(d, Tex.CIRCLE_DRAGON, c.add(0, 0.05, 0), 5.5f * oc[0], circleSpin, STORM, 0.5f * oc[1] * ending(d));
            } else {
                // The circle breaks apart at the eruption.
                EpicA.shatter(d, Tex.CIRCLE_DRAGON, c.add(0, 0.05, 0), 5.5f, circleSpin, STORM, time - ERUPT, seed, 0.5f * ending(d));
            }

            // Nothing of the body is drawn until it starts rising.
            if (rise <= 0.02f) return;

            // -- the spine --
            Vec3[] pts = new Vec3[SEGMENTS];
            float[] w = new float[SEGMENTS];
            for (int i = 0; i < SEGMENTS; i++) {
                pts[i] = body(c, time, i, rise);
                // Thin at the neck, full at the shoulder, narrowing to a point at the tail.
                float k = i / (float) (SEGMENTS - 1);
                // neck is 0.32 at the head and reaches 1 at segment 4, where the wings attach.
                float neck = 0.32f + 0.68f * Draw.easeInOut(Draw.ramp(i, 0, 4));
                // The last 12% of the spine narrows to a quarter width.
                float tip = 1f - 0.75f * Draw.ramp(k, 0.88f, 1f);
                // Example widths: segment 0 has k = 0, base 1.45, times neck 0.32 gives about
                // 0.46; the tail has k = 1, base 0.20, times tip 0.25 gives 0.05.
                w[i] = (1.25f * (float) Math.pow(1 - k, 0.6f) + 0.20f) * neck * tip;
            }
            // Direction from the second sample to the head, used as the head's facing.
            Vec3 f = pts[0].subtract(pts[1]).normalize();

            // Order matters for overlap within each pass: wings and leg first, then the dark
            // end-on tubes, then the scaled hide and the head on top.
            wings(d, pts, w, time, a);
            foreleg(d, pts, w, a);
            girth(d, pts, w, a);
            scales(d, pts, w, f, time, a);
            head(d, pts[0], f, a);

            // Lightning crawling along the body.
            for (int k = 0; k < 3; k++) {
                // SEGMENTS - 7 is 19, so s0 ranges over 2..20 and s0 + 3 stays within the 26
                // samples.
                int s0 = 2 + (int) ((time * 0.7f + k * 8) % (SEGMENTS - 7));
                // The three bolts alternate on and off in three-tick slots, so at any moment one
                // or two are visible.
                if (((int) (time / 3f) + k) % 2 == 0) {
                    // (long) time / 3 changes once every three ticks, so each bolt holds its shape
                    // through a slot and reshapes in the next.
                    Vec3[] bolt = Paint.bolt(seed + (long) time / 3 + k, pts[s0], pts[s0 + 3], 3, 0.3f);
                    EvolvedFxA.topBolt(d, bolt, 0.06f, STORM, 0.8f * a);
                }
            }

            // First roar between ticks 22 and 32; the second, with a ground shockwave, during the
            // last twelve ticks of life.
            roar(d, pts, f, c, Draw.ramp(time, 22f, 32f), false);
            roar(d, pts, f, c, Draw.ramp(time, life - 12f, life), true);
        }

        /** A ring of force out of the mouth, optionally with a shockwave on the ground. */
        private void roar(Draw d, Vec3[] pts, Vec3 f, Vec3 c, float k, boolean ground) {
            // Outside its window the roar draws nothing.
            if (k <= 0 || k >= 1) return;
            // The head centre is placed exactly as head places it, so the mouth tracks the drawn
            // card.
            float len = headLength(d, pts[0], f);
            Vec3 headC = pts[0].add(f.scale(len));
            Vec3[] fr = EvolvedFxA.sideFrame(d, headC, f);
            // Without a side frame (head seen straight on) the mouth is taken one head length
            // beyond the centre.
            Vec3 mouth = fr == null ? headC.add(f.scale(len)) : EvolvedFxA.imagePoint(headC, fr, len, HEAD_H, MOUTH_U, MOUTH_V);
            Paint.flash(d, mouth, 1.2f, STORM, 1f - k);
            // The ring is pushed from 0.5 to 2.5 ahead of the mouth and widens from 0.5 to 1.6
            // while fading.
            d.add(Tex.RING_SOFT).disc(mouth.add(f.scale(0.5 + 2.0 * k)), f, 0.5f + 1.1f * Draw.easeOut(k),
                    0f, Tex.FULL, Draw.argb(0.35f * (1f - k), STORM));
            // The ground shockwave reaches 1.2 times the cue size at the end of the roar.
            if (ground) Paint.shockwave(d, c, size * 1.2f * Draw.easeOut(k), 0f, STORM, 0.9f * (1f - k));
        }

        /** Dark tube segments that give the body depth where it is seen end-on. */
        private void girth(Draw d, Vec3[] pts, float[] w, float a) {
            // One tube per pair of neighbouring spine points.
            for (int i = 0; i < SEGMENTS - 1; i++) {
                Vec3 seg = pts[i + 1].subtract(pts[i]);
                double len = seg.length();
                if (len < 1.0e-4) continue;
                Vec3 n = seg.scale(1.0 / len);
                Vec3 view = pts[i].subtract(d.cam);
                double vl = view.length();
                if (vl < 1.0e-4) continue;
                // endOn is the |cosine| between segment and view: near 1 when looking along the
                // body, where the flat ribbon would vanish.
                float endOn = (float) Math.abs(n.dot(view) / vl);
                float k = Draw.ramp(endOn, 0.55f, 0.85f) * a;   // seen from the side the ribbon is enough
                if (k <= 0.02f) continue;
                int col = Draw.argb(0.92f * k, 0x16151F);
                // Each tube is 8% longer than its segment so consecutive tubes overlap, and its
                // radius is 45% of the ribbon width at each end.
                d.dark(Tex.BEAM).tube(pts[i], n, (float) len * 1.08f, w[i] * 0.45f, w[i + 1] * 0.45f,
                        10, 1, 0.46f, 0.08f, 0f, 1f, col, col, 0f);
            }
        }

        /** The head's length, shortened as it is seen more end-on. */
        private static float headLength(Draw d, Vec3 neck, Vec3 f) {
            // end is measured at the far end of a full-length head, the same point head() uses.
            float end = EvolvedFxA.axial(d, neck.add(f.scale(HEAD_LEN)), f);
            // Length is HEAD_LEN times the sine of the viewing angle, never below 35%: 1.6
            // side-on, down to 0.56 end-on.
            return HEAD_LEN * Math.max(0.35f, Mth.sqrt(Math.max(0f, 1f - end * end)));
        }

        /** The dark cloud ceiling over the dragon, lit by strikes and sheet lightning. */
        private void sky(Draw d, Vec3 c, float time, float a) {
            // The ceiling fades in over ten ticks on top of the body's window.
            float ceil = a * Draw.ramp(time, 0, 10);
            if (ceil <= 0.01f) return;

            Vec3 sky = c.add(0, 6.5, 0);
            // flash is 1 on the strike tick and falls to 0 two ticks later.
            float flash = 1f - Draw.clamp01((time - struckAt) / 2f);
            // churn turns both cloud layers, with a 0.9-radian twist during the windup.
            float churn = time * 0.004f + 0.9f * Draw.easeOut(Draw.ramp(time, 0, 16));
            // Three darkening layers build the cloud; the additive one after them brightens toward
            // white with the strike flash.
            d.alpha(Tex.GLOW).disc(sky.add(0, 0.1, 0), Draw.UP, 12f, 0f, Tex.FULL, Draw.argb(0.45f * ceil, CEILING));
            d.alpha(Tex.ENERGY).patch(sky, Draw.UP, 11f, 2f, churn, Draw.argb(0.55f * ceil, CEILING));
            d.alpha(Tex.ENERGY).patch(sky.add(0, -0.4, 0), Draw.UP, 8f, 1.5f, -churn * 1.3f, Draw.argb(0.35f * ceil, CEILING));
            d.add(Tex.ENERGY).patch(sky.add(0, -0.1, 0), Draw.UP, 11f, 2f, -time * 0.006f, Draw.argb((0.2f + 0.25f * flash) * ceil, Draw.lerpRgb(CEILING_GLOW, 0xFFFFFF, flash)));
            if (flash > 0f) {
                d.add(Tex.GLOW).disc(sky.add(0, -0.2, 0), Draw.UP, 9f, 0f, Tex.FULL, Draw.argb(0.3f * flash * ceil, 0xE8E4FF));
            }

            // Bolts across the cloud, more often during the windup.
            int every = time < WINDUP ? 2 : 5;
            // Bolts come every 2 ticks in the windup and every 5 after; local is the fraction of
            // the current slot. Example: time 7 in the windup gives slot 3 and local 0.5, so a
            // bolt is drawn at 1 - 0.5/0.6 of its alpha.
            int cycle = (int) (time / every);
            float local = (time - cycle * every) / every;
            // Each bolt shows only in the first 60% of its slot and fades out across it.
            if (local < 0.6f) {
                // The seed mixes in the slot number, so each slot's bolt has its own endpoints,
                // held for the whole slot.
                long s = seed * 77 + cycle;
                float a0 = Draw.rand(s, 1, 3) * 6.2831855f;
                // Both ends lie 3 to 9 from the centre, 1.4 radians apart around it, just under
                // the cloud.
                float r0 = 3 + 6 * Draw.rand(s, 2, 3), r1 = 3 + 6 * Draw.rand(s, 3, 3);
                Vec3 p0 = sky.add(Mth.cos(a0) * r0, -0.3, Mth.sin(a0) * r0);
                Vec3 p1 = sky.add(Mth.cos(a0 + 1.4f) * r1, -0.5, Mth.sin(a0 + 1.4f) * r1);
                EpicA.forkedBolt(d, s, p0, p1, 4, 0.22f, 2, 0.12f, STORM, 0.8f * ceil * (1f - local / 0.6f), false);
            }
        }

        /** The funnel, wind and glyph rings gathering before the eruption. */
        private void gather(Draw d, Vec3 c, float time, float end) {
            // Visible from tick 0, full from 9.6 to 16, gone by 26, so it outlasts the eruption by
            // ten ticks.
            float g = Draw.window(time, 0f, 9.6f, 16f, 26f) * end;
            if (g <= 0.01f) return;
            // reach extends the funnel down from the cloud between ticks 3 and 16.
            float reach = Draw.easeOut(Draw.ramp(time, 3f, 16f));

            // Two counter-rotating funnel layers.
            Vec3 top = c.add(0, 6.4, 0);
            // Both funnels hang from 6.4 above the feet and extend down to 6.2 at full reach; the
            // second turns the other way and is drawn additively.
            d.alpha(Tex.TORNADO).tube(top, new Vec3(0, -1, 0), 6.2f * reach, 3.4f, 0.7f, 28, 6, time * 0.060f, 2f, time * 0.050f, 1.5f, Draw.argb(0.55f * g, CEILING), Draw.argb(0.2f * g, CEILING), 1.2f);
            d.add(Tex.TORNADO).tube(top, new Vec3(0, -1, 0), 6.2f * reach, 3.2f, 0.6f, 28, 6, -time * 0.08f, 2f, time * 0.07f, 1.5f, Draw.argb(0.25f * g, CEILING_GLOW), Draw.argb(0.12f * g, STORM), -1.2f);

            // Three wind helices spaced a third of a turn apart, rotating together.
            for (int k = 0; k < 3; k++) {
                EpicA.helix(d.add(Tex.WIND), c.add(0, 0.2, 0), Draw.UP, 5.5f, 4.6f, 2.2f, 1.3f, k * 6.2831855f / 3 + time * 0.22f, 24, 0.22f, 0.12f, 0xB8C8FF, 0.45f * g, time * 0.3f);
            }

            // Glyph rings rising at different heights.
            float lift = Draw.easeOut(Draw.ramp(time, 2f, 12f));
            // Three glyph rings, each slightly tilted and spinning at its own rate, rise to 0.6,
            // 1.6 and 2.6 times lift above their start.
            EpicA.glyphRing(d, c.add(0, 0.6 + 0.6 * lift, 0), new Vec3(0.12, 1, 0), 4.6f, 0.22f, time * 0.05f, STORM, 0.75f * g);
            EpicA.glyphRing(d, c.add(0, 0.6 + 1.6 * lift, 0), new Vec3(-0.10, 1, 0.08), 3.6f, 0.18f, -time * 0.07f, CEILING_GLOW, 0.65f * g);
            EpicA.glyphRing(d, c.add(0, 0.6 + 2.6 * lift, 0), new Vec3(0.05, 1, -0.12), 2.5f, 0.14f, time * 0.10f, STORM, 0.55f * g);
        }

        /** The eruption: strikes, a ground ring, dust, debris and a scorch. */
        private void erupt(Draw d, Vec3 c, float time, float end) {
            float t = time - ERUPT;
            // Nothing happens until one tick before the eruption, so the ground is sampled just
            // before it is needed.
            if (t < -1) return;
            // The crater patch and the debris are built once and reused for the rest of the
            // effect.
            if (ground == null) ground = Ground.sample(level, pos, 12f, 24);
            if (debris == null) debris = new Debris(level, pos, seed, 40, 0.35f, 0.6f, 0.24f);

            // Strikes only during the first seven ticks after the eruption; (int) t picks the bolt
            // frame so each tick gets a new shape.
            if (t >= 0 && t < 7) {
                float strike = (1f - Draw.ramp(t, 3f, 7f)) * end;
                // A main strike from straight overhead and a thinner one from an offset point,
                // both ending at the feet.
                Bolt.strike(d, seed * 13L, (int) t, c.add(0, 6.3, 0), c.add(0, 0.1, 0), 1f, 0.3f, 0x5A8AFF, strike, true);
                Bolt.strike(d, seed * 17L, (int) t, c.add(3, 6.3, -2), c.add(0, 0.1, 0), 1f, 0.16f, 0x5A8AFF, 0.8f * strike, true);
                Paint.flash(d, c.add(0, 0.3, 0), 2.4f, STORM, strike);
            }

            float w = Draw.ramp(t, 0, 12);
            if (w > 0f && w < 1f) {
                // The ground ring grows from radius 2 to 11 over twelve ticks, with a 1.6-wide
                // band following the terrain patch.
                float rr = 2f + 9f * Draw.easeOut(w);
                ground.ring(d.add(Tex.RING_SOFT), pos, Math.max(0, rr - 1.6f), rr, 64, 0f, 1f,
                        Draw.argb(0f, STORM), Draw.argb(0.8f * (1f - w) * end, STORM));
            }
            // Drawn every frame from the eruption time; the dust ring uses its own seed offset.
            EpicA.dustRing(d, seed + 5, c, t, 20, 9f, 22f, 0x2A2638, 0.7f * end);

            debris.draw(d, t, end);

            // The scorch fades in over the first tick of the eruption and fades out between life -
            // 10 and life + 10.
            float scorch = Draw.ramp(t, 0f, 1f) * (1f - Draw.ramp(time, life - 10, life + 10)) * end;
            if (scorch > 0f) {
                ground.decal(d.alpha(Tex.SCORCH), pos, 3.6f, rand(0, 9) * 6f, Tex.FULL, Draw.argb(0.85f * scorch, 0x15121E));
                // The glowing cracks fade well before the scorch, between 2 and 24 ticks after the
                // eruption.
                ground.decal(d.add(Tex.CRACK_GLOW), pos, 3.2f, rand(0, 8) * 6f, Tex.FULL,
                        Draw.argb(0.7f * scorch * (1f - Draw.ramp(t, 2f, 24f)), 0x5A8AFF));
            }
        }

        /** The scaled hide along the spine, over a soft rim glow. */
        private void scales(Draw d, Vec3[] pts, float[] w, Vec3 f, float time, float a) {
            // One extra sample is prepended so the hide extends 0.45 past the neck into the head.
            int n = SEGMENTS + 1;
            Vec3[] p = new Vec3[n];
            float[] hw = new float[n];
            p[0] = pts[0].add(f.scale(0.45));
            hw[0] = w[0];
            // The rest of the samples shift down by one, copying the spine and its widths.
            for (int i = 1; i < n; i++) { p[i] = pts[i - 1]; hw[i] = w[i - 1]; }

            float[] along = new float[n], glowW = new float[n], flow = new float[n];
            int[] hide = new int[n], rim = new int[n];
            float u = 0;
            for (int i = 0; i < n; i++) {
                float k = i / (float) (n - 1);
                // Texture length follows the width so the scales keep their proportions.
                if (i > 0) u += (float) p[i].distanceTo(p[i - 1]) / (4f * (hw[i] + hw[i - 1]));
                // Example: two samples 1 apart with half widths 0.5 each add 1 / (4 · 1) = 0.25,
                // so one texture repeat spans four body widths.
                along[i] = u;
                // The hide fades to 40% over the last 15% of the body.
                hide[i] = Draw.argb(0.95f * a * (1f - 0.6f * Draw.ramp(k, 0.85f, 1f)), 0xFFFFFF);
                glowW[i] = hw[i] * 1.7f;
                // flow scrolls the rim glow backward along the body over time.
                flow[i] = i * 0.35f - time * 0.08f;
                rim[i] = Draw.argb(0.35f * a * (1f - 0.6f * k), UNDERSIDE);
            }
            // The soft rim glow is 1.7 times the hide width and goes first; the scaled hide is
            // drawn after it with dorsalRibbon so its back row stays on top.
            d.add(Tex.STREAM).ribbon(p, n, glowW, rim, flow, true);
            EvolvedFxA.dorsalRibbon(d, d.dark(Tex.DRAGON_SCALES), p, n, hw, hide, along);
        }

        /** Two flapping wings of two panels each, with a bone line along the leading edge. */
        private void wings(Draw d, Vec3[] pts, float[] w, float time, float a) {
            // Wings open between ticks 8 and 26; below 1% nothing is drawn.
            float open = Draw.easeOut(Draw.ramp(time, 8, 26));
            if (open <= 0.01f) return;

            Vec3 chest = pts[WING_AT];
            // Forward is taken over several segments (3 to 7) to steady the wing frame against the
            // body's bends.
            Vec3 fw = pts[WING_AT - 1].subtract(pts[WING_AT + 3]).normalize();
            Vec3 lat = fw.cross(Draw.UP);
            lat = lat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : lat.normalize();
            // lat points to the side and dorsal up from the back; if forward is vertical, +X
            // stands in for lat.
            Vec3 dorsal = lat.cross(fw).normalize();

            // The flap angle swings between about -0.16 and 1.06 radians above the sideways
            // direction.
            float flap = 0.45f + 0.61f * Mth.sin(time * 0.25f);
            // Span grows from 1.5 when closed to 5 when fully open; chord is two thirds of the
            // span.
            float span = 2f * WING_HALF * (0.30f + 0.70f * open);
            float chord = span * 0.66f;
            for (int s = -1; s <= 1; s += 2) {
                // The outer part lags the inner by 0.44 radians, so the tip trails the flap.
                Vec3 inner = lat.scale(s * Mth.cos(flap)).add(dorsal.scale(Mth.sin(flap)));
                Vec3 outer = lat.scale(s * Mth.cos(flap - 0.44f)).add(dorsal.scale(Mth.sin(flap - 0.44f)));
                // The hinge sits on the back, offset by 30% of the shoulder width sideways and 35%
                // up.
                Vec3 hinge = chest.add(lat.scale(s * w[WING_AT] * 0.3)).add(dorsal.scale(w[WING_AT] * 0.35));

                Vec3 root = hinge.add(fw.scale(chord * WING_ROOT_V));
                Vec3[] q = new Vec3[6];
                // Row 0 is the leading edge and row 1 one chord behind; each row has root, fold
                // and tip points.
                for (int r = 0; r < 2; r++) {
                    Vec3 base = root.subtract(fw.scale(chord * r));
                    q[r * 3] = base;
                    q[r * 3 + 1] = base.add(inner.scale(span * WING_FOLD_U));
                    q[r * 3 + 2] = q[r * 3 + 1].add(outer.scale(span * 0.55f));
                }
                // The inner panel's trailing root corner is pulled 35% toward row 1, which narrows
                // the panel where it meets the body.
                wingPart(d, q[0], q[1], q[4], q[0].lerp(q[3], 0.35), 0.00f, WING_FOLD_U, inner.cross(fw), a);   // inner panel
                // The outer panel uses texture u from the fold (0.45) to 1, continuing the inner
                // panel's 0 to 0.45.
                wingPart(d, q[1], q[2], q[5], q[4], WING_FOLD_U, 1.00f, outer.cross(fw), a);                 // outer panel
                Vec3 prev = null;
                for (float[] b : WING_BONE) {
                    // Example for the last bone point (0.96, 0.17): 0.45 of the span along the
                    // inner direction, 0.51 along the outer, and 0.17 chord back from the root.
                    Vec3 p = root.subtract(fw.scale(chord * b[1]))
                            .add(inner.scale(span * Math.min(b[0], WING_FOLD_U)))
                            .add(outer.scale(span * Math.max(0f, b[0] - WING_FOLD_U)));
                    if (prev != null) d.add(Tex.BEAM).line(prev, p, 0.05f, Tex.FULL, false, Draw.argb(0.6f * a, UNDERSIDE), Draw.argb(0.6f * a, UNDERSIDE));
                    prev = p;
                }
            }
        }

        /** One wing panel, faded out as it turns edge-on. */
        private static void wingPart(Draw d, Vec3 a0, Vec3 a1, Vec3 b1, Vec3 b0, float u0, float u1, Vec3 normal, float a) {
            Vec3 mid = a0.add(a1).add(b1).add(b0).scale(0.25);
            Vec3 toCam = d.cam.subtract(mid);
            double len = toCam.length() * normal.length();
            // normal is an unnormalized cross product, so its length is divided out with the view
            // distance; facing is the |cosine| between panel normal and view.
            float facing = len < 1.0e-6 ? 1f : (float) Math.abs(normal.dot(toCam) / len);
            // Panels fade between facing 0.20 and 0.45 and are skipped when edge-on.
            float k = Draw.ramp(facing, 0.20f, 0.45f);
            if (k <= 0f) return;
            d.dark(Tex.DRAGON_WING).quad(a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, b1.x, b1.y, b1.z, b0.x, b0.y, b0.z,
                    new float[]{u0, 0f, u1, 1f}, Draw.argb(0.9f * a * k, 0xFFFFFF));
        }

        // -- parts --

        /** One claw card hanging below the body near the shoulder. */
        private void foreleg(Draw d, Vec3[] pts, float[] w, float a) {
            // The claw hangs between segments 5 and 6, just behind the wing root, facing along the
            // same body axis the wings use.
            Vec3 at = pts[5].add(pts[6]).scale(0.5);
            Vec3[] fr = EvolvedFxA.sideFrame(d, at, pts[WING_AT].subtract(pts[WING_AT + 3]));
            if (fr == null) return;
            // The card fades out between axial 0.6 and 0.85 along the body axis.
            float k = 1f - Draw.ramp(EvolvedFxA.axial(d, at, fr[0]), 0.6f, 0.85f);   // gone end-on like the rest
            if (k <= 0.01f) return;
            // Dropped below the body by 45% of the local width plus 0.48.
            Vec3 c = at.subtract(fr[1].scale(w[5] * 0.45f + 0.48f));
            EvolvedFxA.panel(d.dark(Tex.DRAGON_CLAW), c, fr[0].scale(0.6), fr[1].scale(0.6),
                    Draw.argb(0.95f * a * k, 0xFFFFFF));
        }

        /** The head: the side card with a glowing eye, crossfading to the back view when seen end-on. */
        private void head(Draw d, Vec3 neck, Vec3 f, float a) {
            // The card length shrinks as the head turns end-on, matching headLength in roar.
            float len = headLength(d, neck, f);
            Vec3 headC = neck.add(f.scale(len));
            float end = EvolvedFxA.axial(d, neck.add(f.scale(HEAD_LEN)), f);
            // The side card fades out between axial 0.82 and 0.95 as the back view fades in.
            float sideK = 1f - Draw.ramp(end, 0.82f, 0.95f);
            Vec3[] fr = EvolvedFxA.sideFrame(d, headC, f);
            if (fr != null && sideK > 0.01f) {
                // An additive rim card 3% larger is drawn first, then the eye core, then the dark
                // card, then a top-pass glow so the eye shows through the card.
                EvolvedFxA.panel(d.add(Tex.VELDORA_HEAD), headC, f.scale(len * 1.03f), fr[1].scale(HEAD_H * 1.03f),
                        Draw.argb(0.35f * a * sideK, HEAD_RIM));
                // The eye is placed with the card's shortened length, so it moves with the
                // foreshortened head.
                Vec3 eye = EvolvedFxA.imagePoint(headC, fr, len, HEAD_H, EYE_U, EYE_V);
                d.add(Tex.GLOW_CORE).sprite(eye, 0.28f, 0f, Draw.argb(a * sideK, EYE_GOLD));
                EvolvedFxA.panel(d.dark(Tex.VELDORA_HEAD), headC, f.scale(len), fr[1].scale(HEAD_H),
                        Draw.argb(0.95f * a * sideK, 0xFFFFFF));
                d.top(Tex.GLOW).sprite(eye, 0.30f, 0f, Draw.argb(0.35f * a * sideK, EYE_GOLD));
            }

            float endK = 1f - sideK;
            if (endK > 0.01f) {
                float r = 1.35f;
                // Uses the named back-view constant when the build has one, otherwise a painted
                // file if present; with neither only the eyes are drawn.
                if (HEAD_BACK != null) {
                    d.add(HEAD_BACK).sprite(headC, r * 1.04f, 0f, Draw.argb(0.35f * a * endK, HEAD_RIM));
                    d.dark(HEAD_BACK).sprite(headC, r, 0f, Draw.argb(0.95f * a * endK, 0xFFFFFF));
                } else if (EvolvedFxA.painted("dragon_head_back")) {
                    d.add(Tex.DRAGON_HEAD_BACK).sprite(headC, r * 1.04f, 0f, Draw.argb(0.35f * a * endK, HEAD_RIM));
                    d.dark(Tex.DRAGON_HEAD_BACK).sprite(headC, r, 0f, Draw.argb(0.95f * a * endK, 0x0E0C1A));
                }
                // Two eyes in screen space, drawn on top.
                Vec3 right = new Vec3(d.right.x(), d.right.y(), d.right.z());
                // The eyes use the camera's right and up axes, so they sit side by side on screen
                // whatever the head's direction.
                Vec3 up = new Vec3(d.up.x(), d.up.y(), d.up.z());
                // Two eyes at ±0.32 sideways and 0.12 up from the head centre.
                for (int s = -1; s <= 1; s += 2) {
                    d.top(Tex.GLOW_CORE).sprite(headC.add(right.scale(s * 0.32)).add(up.scale(0.12)), 0.20f, 0f,
                            Draw.argb(a * endK, EYE_GOLD));
                }
            }
        }
    }

    // -- Storm Lash ---------------------------------------------------------------------------------------------

    /** A bolt from the storm dragon's body (or from the sky, without one) down to the target. */
    static final class StormLash extends Effect {
        /**
         * Evaluated once per effect after the superclass constructor, so the bolt keeps leaving
         * the same body segment, starting from segment 2.
         */
        private final int from = 2 + (int) (rand(0, 1) * 6f);

        StormLash(Vfx.CueS2C c) {
            super(c);
            // Null level skips the level check, so the strike flash reaches the dragon registered
            // for this caster.
            StormDragon dragon = StormDragon.of(entityId, null);
            if (dragon != null) dragon.struck();
            Shake.add(pos, 0.4f, 6);
            HitStop.freeze(targetId, 2);
            EpicA.blow(pos, 1, 0xE8E4FF, EpicA.DOWN);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);

            Entity foe = target();
            Vec3 to = middle(foe, d, pos);
            StormDragon dragon = StormDragon.of(entityId, level);
            // Without a live dragon the bolt comes from 14 above the target, offset up to ±3
            // sideways.
            Vec3 origin = dragon != null ? dragon.segment(d, from) : to.add(signed(0, 2) * 3.0f, 14, signed(0, 3) * 3.0f);
            // Alpha holds until tick 4 and fades to zero at the end of life.
            float a = 1f - Draw.ramp(time, 4f, life);

            // The ramp over 1.5 ticks feeds the crawl, so the bolt travels from origin to target
            // in its first ticks.
            Bolt.crawl(d, seed, (int) time, origin, to, Draw.ramp(time, 0, 1.5f),
                    0.15f, 0x5A8AFF, 0.95f * a, true);
            d.top(Tex.GLOW).sprite(origin, 1.1f, 0f, Draw.argb(0.55f * (1f - Draw.ramp(time, 0, 5f)), StormDragon.STORM));
            Paint.flash(d, to, 1.1f, StormDragon.STORM, 1f - Draw.ramp(time, 0, 5f));

            // A scorch on the ground under the target.
            Vec3 ground = foe == null ? pos.subtract(0, 1, 0) : foe.getPosition(d.partialTick);
            // The scorch sits 0.03 above the target's feet, or one block under the cue position
            // when there is no target.
            d.alpha(Tex.SCORCH).ground(ground.add(0, 0.03, 0), 1.3f, rand(0, 4) * 6f,
                    Draw.argb(0.6f * (1f - Draw.ramp(time, 3f, life)), 0xFFFFFF));

            // Eight streaks thrown in seeded directions at 0.25 per tick from the target.
            Paint.burst(time, 8, 8f, 0.4f, seed, (i, f, age) -> {
                Vec3 v = Draw.dir(seed, i).scale(0.25);
                Paint.along(d, Tex.STREAK, true, to.add(v.scale(age)), v, 0.2f, 0.04f, Draw.whiter(StormDragon.STORM, 0.5f), 0.9f * (1f - f));
            });
        }
    }

    // -- Crush --------------------------------------------------------------------------------------------------

    /** A giant cleaver raised overhead and brought down, splitting the ground ahead. */
    static final class Crush extends Effect {
        /**
         * Built on the first fissure frame; debris2 is offset three ahead along the swing.
         */
        private @Nullable Debris debris;
        private @Nullable Debris debris2;
        /**
         * IMPACT is the tick of the blow; CAST is the time scale of the arm's swing.
         */
        private static final float IMPACT = 7f;
        private static final float CAST = 16f;
        /** Grip and far edge corner on the cleaver texture. */
        private static final float GRIP_U = 0.171875f;
        /**
         * Grip corner on the cleaver texture; blade() places the card so this point sits at the
         * hands.
         */
        private static final float GRIP_V = 0.3203125f;
        private static final float EDGE_U1 = 0.9375f;
        private static final float EDGE_V1 = 0.8671875f;
        /**
         * Blade length seen from outside, scaled by body height; the first-person blade uses the
         * shorter OWN_LENGTH.
         */
        private static final float LENGTH = 2.6f;
        private static final float OWN_LENGTH = 1.8f;
        private static final int STEEL = 0xE0D8D0;
        private static final int STEEL_SET = 0x8A8378;
        private static final float HOLD = 5f;
        private static final int EMBER = 0xFF7A4A;

        Crush(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 8; }

        @Override
        protected void update() {
            // Tick 7 is IMPACT: shake, blow, hit-stop for the caster and a freeze for nearby
            // entities within 3.2.
            if (age == 7) {
                Shake.add(pos, 1.5f, 14);
                EpicA.blow(pos, 2, EMBER, EpicA.DOWN);
                HitStop.freeze(entityId, 3);
                EpicA.freezeNear(level, pos, 3.2, 3, entityId);
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 f = horizontal(dir);
            // The cleaver shows until tick 15, by which time sunk has taken it into the ground.
            if (time < 15f) {
                Entity e = entity();
                // First person draws the close-up blade; any other view uses the arm swing.
                if (viewedFromInside(d, e)) {
                    ownCleaver(d, e, time);
                } else {
                    cleaver(d, f, time);
                }
            }
            // Fissure time counts from impact.
            if (time >= IMPACT) fissure(d, f, time - IMPACT);
        }

        /** The cleaver as seen from the caster's own eyes. */
        private void ownCleaver(Draw d, Entity e, float time) {
            // The own blade fades in between ticks 2.5 and 4, later than the outside view, so it
            // appears as the swing starts.
            float a = 0.85f * Draw.ramp(time, 2.5f, 4f);
            if (a <= 0.01f) return;
            Vec3 look = e.getViewVector(d.partialTick);
            Vec3 right = look.cross(Draw.UP);
            right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
            // A camera-aligned frame from the look: right from look × UP (or +X when looking
            // straight up or down), up from right × look.
            Vec3 up = right.cross(look).normalize();
            // The grip is 0.7 ahead of the eye, 0.35 down and 0.1 to the right.
            Vec3 grip = e.getEyePosition(d.partialTick).add(look.scale(0.7)).subtract(up.scale(0.35))
                    .add(right.scale(0.1));
            // The main blade carries the glow layer; afterimages don't.
            ownBlade(d, grip, look, up, right, time, a, true);
            // Afterimages trailing the downswing.
            if (time > 4.2f && time < 7.6f) {
                // Three afterimages at 0.12-tick steps, alpha 0.25, 0.16 and 0.07 of the ramp
                // (dividing by 0.85 cancels the scale in a); the loop ends once a step falls
                // before the swing starts at 4.2.
                for (int k = 1; k <= 3; k++) {
                    float tk = time - 0.12f * k;
                    if (tk < 4.2f) return;
                    ownBlade(d, grip, look, up, right, tk, (0.34f - 0.09f * k) * a / 0.85f, false);
                }
            }
        }

        private void ownBlade(Draw d, Vec3 grip, Vec3 look, Vec3 up, Vec3 right, float t, float alpha, boolean main) {
            // The blade swings from 1.31 radians above the look down to -0.61 below it between
            // ticks 4.2 and 7.
            float angle = Mth.lerp(Draw.easeIn(Draw.ramp(t, 4.2f, IMPACT)), 1.31f, -0.61f);
            // A small decaying wobble after impact, fading out by tick 10.
            if (t > IMPACT) angle += 0.035f * Mth.sin(t * 9f) * (1f - Draw.ramp(t, IMPACT, 10f));
            float turn = 0.52f * Draw.easeOut(Draw.ramp(t, IMPACT, 8.5f));
            // After impact the blade turns up to 0.52 radians toward the right by tick 8.5.
            Vec3 ahead = turn > 0f ? look.scale(Mth.cos(turn)).add(right.scale(Mth.sin(turn))) : look;
            Vec3 b = ahead.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
            // b points along the blade and edge 90 degrees below it in the same plane, so the
            // cutting edge leads the downswing.
            Vec3 edge = ahead.scale(Mth.sin(angle)).subtract(up.scale(Mth.cos(angle)));
            blade(d, grip, b, edge, right, OWN_LENGTH, alpha, main, false, sunk(t), steel(t));
        }

        /** The blade sinks into the ground at the end. */
        private static float sunk(float t) {
            // 1 until tick 12, eased to 0 by 15; blade() skips drawing below 0.02.
            return 1f - Draw.easeIn(Draw.ramp(t, 12f, 15f));
        }

        /** The blade's tint, dimming after impact. */
        private static int steel(float t) {
            // The tint darkens from STEEL to STEEL_SET in the tick after impact.
            return Draw.lerpRgb(STEEL, STEEL_SET, Draw.ramp(t, IMPACT, 8f));
        }

        /** The arm's swing angle: raised, then brought down. */
        private static float arm(float t) {
            // p scales time by CAST: the raise spans p 0..0.3 (ticks 0 to 4.8), the downswing p
            // 0.3..0.44 (4.8 to about 7.04), so the arm lands at impact.
            float p = t / CAST;
            float up = Draw.easeOut(Draw.ramp(p, 0f, 0.3f));
            float down = Draw.easeIn(Draw.ramp(p, 0.3f, 0.44f));
            // Raising takes the arm from 0 to -2.9 radians (overhead); the downswing brings it to
            // -0.7.
            return Mth.lerp(down, -2.9f * up, -0.7f);
        }

        private static Vec3 grip(Vec3 shoulder, Vec3 f, float s, float t) {
            float alpha = arm(t);
            // The hand is 0.62·s from the shoulder at the arm angle. At angle 0 it hangs straight
            // down; at -2.9 it is about 0.15·s forward and 0.60·s above the shoulder; at -0.7
            // about 0.40·s forward and 0.47·s below.
            return shoulder.add(f.scale(-Mth.sin(alpha) * 0.62 * s)).add(0, -Mth.cos(alpha) * 0.62 * s, 0);
        }

        private static float bladeAngle(float t, float end) {
            float p = t / CAST;
            float up = Draw.easeOut(Draw.ramp(p, 0f, 0.3f));
            float down = Draw.easeIn(Draw.ramp(p, 0.3f, 0.44f));
            // The raise takes the blade from 1.05 to 2.62 radians (pointing back over the head);
            // the downswing carries it to the computed end angle.
            float angle = p < 0.3f ? Mth.lerp(up, 1.05f, 2.62f) : Mth.lerp(down, 2.62f, end);
            // The same post-impact wobble as the first-person blade.
            if (t > IMPACT) angle += 0.035f * Mth.sin(t * 9f) * (1f - Draw.ramp(t, IMPACT, 10f));
            return angle;
        }

        /** The cleaver seen from outside, swung by the caster's arm. */
        private void cleaver(Draw d, Vec3 f, float time) {
            Entity e = entity();
            // s scales everything to body height; without an entity the feet are placed 2.4 behind
            // the cue position.
            float s = e == null ? 1f : e.getBbHeight() / 1.8f;
            Vec3 feet = e == null ? pos.subtract(f.scale(2.4)) : feet(e, d, pos);
            Vec3 shoulder = feet.add(0, 1.4 * s, 0);
            float len = LENGTH * s;
            // Final angle: the edge (seen side-on) or the blade line (seen end-on) meets the ground at impact.
            Vec3 hit = grip(shoulder, f, s, 8f);
            // Offsets from grip to edge corner on the card. For s = 1, len 2.6: along = 0.765625 ·
            // 2.6 ≈ 1.99, across = 0.546875 · 1.3 ≈ 0.71 (the card is half as tall as long).
            float along = (EDGE_U1 - GRIP_U) * len;
            float across = (EDGE_V1 - GRIP_V) * len / 2f;
            // The height the blade must reach down from the grip at tick 8, to 0.15·s below the
            // cue position.
            double height = hit.y - pos.y + 0.15 * s;
            // The angle that brings the edge corner down to that height: the corner's own angle
            // off the blade line plus the drop angle over the grip-to-corner distance.
            float edgeDown = (float) (Math.atan2(across, along)
                    + Math.asin(Mth.clamp(-height / Math.hypot(along, across), -1.0, 1.0)));
            // The angle that brings the blade line alone to that height, used when the card is
            // seen end-on.
            float lineDown = (float) Math.asin(Mth.clamp(-height / along, -1.0, 1.0));
            Vec3 toCam = d.cam.subtract(hit);
            // sideOn is the |cosine| between the view and the swing's sideways axis: 1 when the
            // swing is seen from the side.
            float sideOn = toCam.lengthSqr() < 1.0e-6 ? 0f
                    : (float) Math.abs(toCam.normalize().dot(new Vec3(-f.z, 0, f.x)));
            // Blends so the edge meets the ground when seen side-on and the blade line when seen
            // end-on.
            float end = Mth.lerp(sideOn, lineDown, edgeDown);
            float a = Draw.ramp(time, 0f, 2f);
            if (a <= 0.01f) return;
            Vec3 lateral = new Vec3(-f.z, 0, f.x);
            // After impact the blade turns toward the camera's side.
            float turn = 0.52f * Draw.easeOut(Draw.ramp(time, IMPACT, 8.5f));
            Vec3 fb = f;
            if (turn > 0f) {
                // After impact the blade turns by up to 0.52 radians toward whichever side the
                // camera is on.
                fb = f.scale(Mth.cos(turn)).add(lateral.scale((toCam.dot(lateral) >= 0 ? 1 : -1) * Mth.sin(turn)));
            }
            Vec3 hands = grip(shoulder, f, s, time);
            // Sparks gather into the hands only before impact.
            if (time < IMPACT) gathering(d, hands, feet, f, time, s);
            // Only the main blade uses the turned direction; afterimages keep the unturned swing.
            blade(d, hands, fb, bladeAngle(time, end), lateral, len, 0.9f * a, true, sunk(time), steel(time));
            float form = 1f - Draw.ramp(time, 0f, 4f);
            if (form > 0f) d.add(Tex.GLOW).sprite(hands, 0.7f * s, 0f, Draw.argb(0.5f * form, EMBER));
            // Afterimages trailing the downswing.
            if (time > 4.8f && time < 7.6f) {
                // Afterimages appear between 4.8 and 7.6, stopping once a step would fall before
                // the downswing starts.
                for (int k = 1; k <= 3; k++) {
                    float tk = time - 0.12f * k;
                    if (tk < 4.8f) return;
                    // Afterimages stay full size and untinted.
                    blade(d, grip(shoulder, f, s, tk), f, bladeAngle(tk, end), lateral, len, (0.34f - 0.09f * k) * a,
                            false, 1f, STEEL);
                }
            }
        }

        private void blade(Draw d, Vec3 grip, Vec3 f, float angle, Vec3 lateral, float len, float alpha, boolean main,
                           float shrink, int tint) {
            Vec3 b = f.scale(Mth.cos(angle)).add(0, Mth.sin(angle), 0);
            // b and edge are perpendicular in the vertical plane through f: at angle 0 the blade
            // points along f and the edge straight down.
            Vec3 edge = f.scale(Mth.sin(angle)).add(0, -Mth.cos(angle), 0);
            blade(d, grip, b, edge, lateral, len, alpha, main, true, shrink, tint);
        }

        /** The cleaver card held at its grip, with {@code b} along the blade and {@code edge} toward the cutting edge. */
        private static void blade(Draw d, Vec3 grip, Vec3 b, Vec3 edge, Vec3 tie, float len, float alpha, boolean main,
                                  boolean nearFade, float shrink, int tint) {
            // A fully sunk blade is skipped.
            if (shrink <= 0.02f) return;
            float halfLen = len / 2f;
            // The card is half as tall as long: halfW is a quarter of len.
            float halfW = len / 4f;
            Vec3 mid = grip.add(b.scale(halfLen));
            // across is perpendicular to the blade and the view, so the card faces the camera
            // while turning about the blade line; when the camera looks along the blade, edge is
            // used instead.
            Vec3 across = d.cam.subtract(mid).cross(b);
            across = across.lengthSqr() < 1.0e-8 ? edge : across.normalize();
            // across is flipped to the side of the cutting edge (nudged by tie) so the card is not
            // drawn upside down from the far side.
            if (across.dot(edge.add(tie.scale(0.3))) < 0) across = across.scale(-1);
            Vec3 spine = across.scale(-1);
            // The card's centre, placed so that the grip point of the texture sits at the hands.
            Vec3 c = grip.subtract(b.scale(-0.65625f * halfLen)).subtract(spine.scale(0.359375f * halfW));
            // Fades the blade out when the camera comes within 0.35 to 0.9 of any point along it.
            if (nearFade) {
                alpha *= Draw.ramp((float) EvolvedFxA.segmentDistance(d.cam, grip, grip.add(b.scale(len))), 0.35f, 0.9f);
            }
            // A near-invisible blade is skipped entirely.
            if (alpha <= 0.004f) return;
            Vec3 ax = b.scale(halfLen);
            Vec3 ay = spine.scale(halfW);
            if (shrink < 1f) {
                // Shrink toward the edge corner, which stays in the ground.
                Vec3 toe = EvolvedFxA.imagePoint(c, new Vec3[]{b, spine}, halfLen, halfW, EDGE_U1, EDGE_V1);
                // Scaling about the edge corner keeps that corner fixed in the ground while the
                // rest of the card shrinks toward it. In c, b·0.65625·halfLen is 0.65625 = 1 - 2 ·
                // GRIP_U and 0.359375 = 1 - 2 · GRIP_V, which puts the grip texel at the hands.
                c = toe.add(c.subtract(toe).scale(shrink));
                ax = ax.scale(shrink);
                ay = ay.scale(shrink);
            }
            // A tinted alpha pass for the steel, then, on the main blade only, an additive ember
            // glow at 60%.
            EvolvedFxA.panel(d.alpha(Tex.MEAT_CRUSHER), c, ax, ay, Draw.argb(alpha, tint));
            if (main) EvolvedFxA.panel(d.add(Tex.MEAT_CRUSHER_GLOW), c, ax, ay, Draw.argb(0.6f * alpha, EMBER));
        }

        /** Sparks drawn from the ground into the hands while the cleaver forms. */
        private void gathering(Draw d, Vec3 hands, Vec3 feet, Vec3 f, float time, float s) {
            // Gathering is visible from tick 0 (full by 2) and fades out between 6.5 and impact.
            float g = Draw.ramp(time, 0f, 2f) * (1f - Draw.ramp(time, 6.5f, IMPACT));
            if (g <= 0.01f) return;
            Paint.stream(time, 0.25f, 6f, IMPACT, (i, k, age) -> {
                // Sparks start on a ring 1.2 to 2.6·s from the feet and ease into the hands,
                // arcing up to 0.6 above the straight path.
                float ang = rand(i, 71) * 6.2831855f;
                float r = (1.2f + 1.4f * rand(i, 72)) * s;
                Vec3 from = feet.add(Mth.cos(ang) * r, 0.1, Mth.sin(ang) * r);
                Vec3 p = from.lerp(hands, Draw.easeIn(k)).add(0, 0.6 * Draw.hump(k), 0);
                d.add(Tex.SPARK).sprite(p, 0.09f, 0f, Draw.argb(0.9f * g * Draw.hump(k), EMBER));
            });
            d.add(Tex.GLOW).sprite(hands, 0.6f * s, 0f, Draw.argb(0.35f * g, EMBER));
            // The crack glow under the target point grows from 0.4 to 1.2 toward impact and pulses
            // by ±25%.
            float pulse = 0.75f + 0.25f * Mth.sin(time * 2.4f);
            d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.05, 0), (0.4f + 0.8f * Draw.ramp(time, 0f, IMPACT)) * pulse,
                    rand(0, 1) * 6f, Draw.argb(0.45f * g, EMBER));
        }

        /** The split in the ground after impact: cracks opening ahead, sparks, smoke and rocks. */
        private void fissure(Draw d, Vec3 f, float t) {
            // side is the horizontal perpendicular to the swing; the crack field runs along f.
            Vec3 side = new Vec3(-f.z, 0, f.x);
            // fade ends the fissure over the last ten ticks of life, measured from impact.
            float fade = 1f - Draw.ramp(t, life - IMPACT - 10f, life - IMPACT);
            // Both debris sets are built on the first fissure frame; the second is three ahead
            // along the swing and starts two ticks later.
            if (debris == null) {
                debris = new Debris(level, pos, seed, 18, 0.22f, 0.45f, 0.22f);
                debris2 = new Debris(level, pos.add(f.scale(3.0)), seed + 1, 12, 0.16f, 0.4f, 0.18f);
            }
            debris.draw(d, t, 1f);
            debris2.draw(d, t - 2f, 1f);
            // Crack panels opening one after another along the swing.
            for (int k = 0; k < 5; k++) {
                // Five crack panels open one after another every 0.8 ticks, each taking two ticks;
                // centres sit at -0.1, 1.2, 2.5, 3.8 and 5.1 along the swing.
                float open = Draw.easeOut(Draw.ramp(t, k * 0.8f, k * 0.8f + 2f));
                if (open <= 0f) continue;
                Vec3 c = pos.add(f.scale(-0.1 + 1.3 * k));
                Vec3 ax = f.scale(0.85f * open);
                Vec3 ay = side.scale(0.6f * (0.5f + 0.5f * open));
                // Panels 1 and 2 use mirrored coordinate sets so neighbouring cracks are not
                // identical copies.
                float[] uv = k == 1 ? FLIP_U : k == 2 ? FLIP_V : Tex.FULL;
                EvolvedFxA.panel(d.alpha(Tex.CRACK), c.add(0, 0.03, 0), ax, ay, uv,
                        Draw.argb(0.95f * fade, 0xFFFFFF));
                EvolvedFxA.panel(d.add(Tex.CRACK_GLOW), c.add(0, 0.05, 0), ax, ay, uv,
                        Draw.argb(0.85f * open * (1f - Draw.ramp(t, 2f, 18f)), EMBER));
            }
            // An ember flash at impact fading over four ticks.
            Paint.flash(d, pos.add(0, 0.3, 0), 1.6f, EMBER, 1f - Draw.ramp(t, 0f, 4f));
            Paint.burst(t, 16, 9f, 0.5f, seed + 3, (i, g, age) -> {
                Vec3 dir = Draw.dir(seed + 3, i);
                // Sparks fly in seeded directions flattened to a shallow upward angle at speed
                // 0.35 and fall with a -0.02·age² drop.
                Vec3 v = new Vec3(dir.x, Math.abs(dir.y) * 0.5 + 0.1, dir.z).normalize().scale(0.35);
                Vec3 p = pos.add(0, 0.2, 0).add(v.scale(age)).add(0, -0.02 * age * age, 0);
                Paint.along(d, Tex.STREAK, true, p, v, 0.32f, 0.06f, i % 3 == 0 ? 0xFFE0C0 : EMBER, 1f - g);
            });
            // The dust ring fades with the fissure.
            EpicA.dustRing(d, seed + 11, pos, t, 14, 3.6f, 14f, 0x5A4636, 0.55f * fade);
            Paint.stream(t, 0.5f, 14f, 22f, (i, g, age) -> {
                // Embers rise 0.1 to 1.3 high along the first 3.8 of the split, within ±0.3 of it.
                Vec3 p = pos.add(f.scale(-0.4 + 3.8 * rand(i, 73))).add(side.scale(0.3 * signed(i, 74)))
                        .add(0, 0.1 + 1.2 * g, 0);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0f,
                        Draw.argb(0.85f * Draw.hump(g) * fade, i % 2 == 0 ? EMBER : 0xFFB070));
            });
            // A shockwave panel 1.2 ahead stretches along the swing over eight ticks.
            float w = Draw.ramp(t, 0f, 8f);
            EvolvedFxA.panel(d.add(Tex.SHOCKWAVE), pos.add(f.scale(1.2)).add(0, 0.06, 0),
                    f.scale(0.8f + 2.4f * Draw.easeOut(w)), side.scale(0.5f + 1.3f * Draw.easeOut(w)),
                    Draw.argb(0.7f * (1f - w), 0xFFB080));
            // Smoke rolling out to both sides of the split.
            Paint.burst(t, 30, 16f, 2.5f, seed, (i, g, age) -> {
                // Even-indexed puffs roll out to one side and odd ones to the other, spread along
                // 6.2 of the split.
                int s = i % 2 == 0 ? 1 : -1;
                float along = -0.4f + 6.2f * rand(i, 31);
                float out = 0.3f + 1.5f * Draw.easeOut(g);
                Vec3 p = pos.add(f.scale(along)).add(side.scale(s * out))
                        .add(0, 0.2 + 1.2 * Draw.hump(Math.min(1f, g * 1.4f)), 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.55f + 0.55f * g, rand(i, 32) * 6f, (int) (g * 15f), 0x5A4636,
                        0.75f * (1f - g) * fade);
            });
            // Rocks thrown out, hidden once they fall below the ground.
            Paint.burst(t, 12, 18f, 1.5f, seed + 7, (i, g, age) -> {
                int s = i % 2 == 0 ? 1 : -1;
                float along = 3.4f * rand(i, 33);
                // Rocks follow a parabola: with the random factor at 0 the height peaks at 0.56 at
                // age 4 and returns to zero at age 8, then they are hidden 0.1 below the cue
                // height.
                Vec3 p = pos.add(f.scale(along + 0.03 * age)).add(side.scale(s * (0.2 + 0.09 * age)))
                        .add(0, (0.28 + 0.12 * rand(i, 34)) * age - 0.035 * age * age, 0);
                if (p.y < pos.y - 0.1) return;
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12f + 0.12f * rand(i, 35), age * 0.3f * s, GiantFx.bareRock(i),
                        0xFFFFFF, 1f - Draw.ramp(g, 0.8f, 1f));
            });
        }
    }

    // -- Dragon Body --------------------------------------------------------------------------------------------

    /**
     * The dragon body transformation: water climbing around the caster, a water dragon's head roaring
     * above, then lasting wisps and droplets. Tints the body while it lasts.
     */
    static final class DragonBody extends Effect {
        /**
         * Tint applied to the caster's body while the transformation lasts.
         */
        private static final int SCALES = 0x3A4652;
        private static final float ROAR = 24f;
        private static final int SPIRIT = 0x0E1A24, SPIRIT_RIM = 0x3FA8E0, MIST = 0x9AE8FF;
        private static final int WATER = 0x5AC8FF;
        /**
         * Caster id to the instance that set the tint, so a finishing instance clears the tint
         * only if no newer cast took it over.
         */
        private static final Map<Integer, DragonBody> TINTED = new HashMap<>();

        DragonBody(Vfx.CueS2C c) {
            super(c);
            Shake.add(pos, 0.5f, 10);
            // A negative id has no body to tint, so neither the tint nor the map entry is set.
            if (entityId >= 0) {
                BodyTints.set(entityId, SCALES, life);
                TINTED.put(entityId, this);
            }
        }

        @Override protected boolean fadesOnEnd() { return true; }

        @Override protected int tail() { return 10; }

        /**
         * Ending the effect also clears the tint, after the base end handling.
         */
        @Override protected void end(Vec3 at) { super.end(at); untint(); }

        private void untint() {
            // remove(key, value) only succeeds for this instance, so a newer DragonBody's tint is
            // left alone.
            if (TINTED.remove(entityId, this)) BodyTints.clear(entityId);
        }

        @Override
        protected void update() {
            // Tick 24 is ROAR: shake, FOV kick, speed lines and a two-frame hit-stop.
            if (age == 24) {
                Shake.add(pos, 0.9f, 12);
                Screen.fov(6f).at(pos, 32).time(1, 3, 8).play();
                Screen.lines(0xFFFFFF).at(pos, 32).strength(0.6f).time(0, 2, 5).play();
                HitStop.freeze(entityId, 2);
            }
            Entity e = entity();
            // Once the caster dies after the grace period the effect records when it ended and
            // drops the tint right away.
            if (age > 2 && e != null && !e.isAlive() && endedAt < 0) { endedAt = age; untint(); }
            // At the end of the tail the map entry goes without clearing the tint; the tint was
            // set for life ticks.
            if (age >= life + tail() - 1) TINTED.remove(entityId, this);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            Vec3 at = feet(e, d, pos);
            float time = time(d);
            // Without an entity a 2-high, 0.6-wide body is assumed.
            float h = e == null ? 2f : e.getBbHeight(), w = e == null ? 0.6f : e.getBbWidth();
            // Fades in over three ticks and out over the last twelve of life.
            float fade = Draw.window(time, 0f, 3f, life - 12f, life) * ending(d);
            boolean inside = viewedFromInside(d, e);
            // The eye height bounds the water streams when seen from inside; without an entity it
            // is taken at 90% of height.
            double eyeY = at.y + (e == null ? h * 0.9 : e.getEyeHeight());
            Vec3 fwd = e == null ? horizontal(dir)
                    : Vec3.directionFromRotation(0f, e.getViewYRot(d.partialTick));
            // The transformation runs until tick 38 while the lasting form fades in from 28, so
            // the two overlap for ten ticks.
            if (time < 38f) transform(d, at, h, w, time, fade, inside, eyeY, fwd);
            float settle = Draw.ramp(time, 28f, 38f);
            if (settle > 0f) lasting(d, at, h, w, time, fade * settle);
        }

        private void transform(Draw d, Vec3 at, float h, float w, float time, float fade, boolean inside, double eyeY,
                               Vec3 fwd) {
            // The ground circle opens and closes over 38 ticks, the length of the transformation.
            float[] oc = Paint.openClose(time, 38f, 5f, 8f);
            Paint.groundCircle(d, Tex.CIRCLE_DRAGON, at, 2.4f * oc[0], time * 0.05f, WATER, 0.65f * oc[1] * fade);

            // A ring of water rising at the feet, with ripples spreading out.
            float well = Draw.window(time, 0f, 6f, ROAR, 28f) * fade;
            if (well > 0.01f) {
                // The water ring's radius scales with body width: 1.15 for a 0.6-wide body, never
                // smaller.
                float wr = Math.max(1f, w / 0.6f) * 1.15f;
                d.alpha(Tex.WAVE).tube(at.add(0, 0.02, 0), Draw.UP, 0.9f * Draw.easeOut(Draw.ramp(time, 0f, 8f)), wr,
                        wr * 0.92f, 24, 2, time * 0.04f, 3f, 0f, 1f, Draw.argb(0.7f * well, 0xFFFFFF),
                        Draw.argb(0.25f * well, 0xD8F4FF), 0.4f);
                for (int k = 0; k < 2; k++) {
                    // Two ripples half a cycle apart, each expanding from the ring to 2.5 beyond
                    // it over about 16.7 ticks.
                    float q = (time * 0.06f + k * 0.5f) % 1f;
                    d.add(Tex.RIPPLE).ground(at.add(0, 0.05, 0), wr + 2.5f * q, 0f,
                            Draw.argb(0.45f * well * (1f - q), WATER));
                }
            }

            // Two streams of water spiralling up the body, flung outward at the roar.
            float climb = Draw.easeOut(Draw.ramp(time, 0f, 18f));
            float fling = Draw.easeOut(Draw.ramp(time, ROAR, 32f));
            // The water streams vanish between ticks 26 and 32, after the fling.
            float water = fade * (1f - Draw.ramp(time, 26f, 32f));
            float wide = Math.max(1f, w / 0.6f);
            for (int s = 0; s < 2 && water > 0.01f; s++) {
                // m counts kept samples; from inside the loop stops at the first one above the
                // eyes, so arrays may be partly filled.
                int n = 18;
                int m = 0;
                Vec3[] pts = new Vec3[n];
                float[] ww = new float[n];
                float[] hi = new float[n];
                float[] along = new float[n];
                int[] col = new int[n];
                int[] hot = new int[n];
                for (int i = 0; i < n; i++) {
                    float k = (float) i / (n - 1);
                    // Each stream winds about 7 radians (just over one turn) from bottom to top;
                    // the second is half a turn behind the first.
                    float ang = k * 7f + time * 0.3f + s * 3.1415927f;
                    // The radius narrows by 30% toward the top and the fling pushes it out by up
                    // to 2.2.
                    float r = (0.9f - 0.3f * k) * wide + 2.2f * fling;
                    // Height spans the body plus 1.2, scaled by climb over the first 18 ticks.
                    Vec3 p = at.add(Mth.cos(ang) * r, k * (h + 1.2f) * climb, Mth.sin(ang) * r);
                    // From inside, stop below the eyes and hide what is close or behind the view.
                    if (inside && p.y > eyeY - 0.35) break;
                    // From inside, samples within 1 of the camera or outside a forward cone
                    // (cosine 0.6) are given zero alpha; the negated tests also cover a sample on
                    // the camera itself.
                    float near = 1f;
                    if (inside) {
                        Vec3 toP = p.subtract(d.cam);
                        double dist = toP.length();
                        Vec3 look = new Vec3(d.look.x(), d.look.y(), d.look.z());
                        near = Draw.ramp((float) dist, 1f, 2f)
                                * (!(dist < 1.0e-6) && !(look.dot(toP) / dist < 0.6) ? 1f : 0f);
                    }
                    // Only kept samples are written, compacted to the front of the arrays.
                    pts[m] = p;
                    ww[m] = 0.28f * (1f - 0.6f * k);
                    hi[m] = 0.06f * (1f - 0.5f * k);
                    along[m] = k * 4f - time * 0.15f;
                    col[m] = Draw.argb(0.75f * water * near * (1f - 0.4f * k), s == 0 ? 0xFFFFFF : 0xD8F4FF);
                    hot[m] = Draw.argb(0.6f * water * near * (1f - 0.5f * k), 0xE8FFFF);
                    m++;
                }
                // A stream cut to fewer than two samples is skipped.
                if (m >= 2) {
                    d.alpha(Tex.WAVE).ribbon(pts, m, ww, col, along, true);
                    d.add(Tex.STREAM).ribbon(pts, m, hi, hot, along, true);
                }
            }
            // The splash, body glow and spirit head are third-person only.
            if (!inside) {
                Paint.sprite(d, Tex.SPLASH, false, at.add(0, 0.8, 0), 1.6f, 0f,
                        Paint.frame(Tex.SPLASH, time, 20f, false), 0xFFFFFF,
                        fade * (1f - Draw.ramp(time, 10f, 18f)));
                d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.9f, 0f,
                        Draw.argb(0.16f * fade * (1f - Draw.ramp(time, ROAR, 34f)), WATER));
                spirit(d, at, h, fwd, time, fade);
            }
            // The roar shockwave expands to radius 4 over ten ticks from ROAR.
            float burst = Draw.ramp(time, ROAR, 34f);
            if (burst > 0f && burst < 1f) {
                Paint.shockwave(d, at, 4f * Draw.easeOut(burst), 0f, WATER, 0.9f * (1f - burst) * fade);
            }
            if (!inside && burst > 0f && burst < 1f) {
                Paint.sprite(d, Tex.SPLASH, false, at.add(0, 1.1, 0), 2.2f, 0f,
                        Paint.frame(Tex.SPLASH, time - ROAR, 26f, false), 0xFFFFFF,
                        fade * (1f - Draw.ramp(burst, 0.6f, 1f)));
            }
            // The dust ring starts at the roar because its time is offset by ROAR.
            EpicA.dustRing(d, seed + 31, at, time - ROAR, 14, 4.2f, 14f, 0xC8E8F0, 0.5f * fade);

            // Steam rising off the body after the roar.
            Paint.stream(time, 0.6f, 20f, 36f, (i, f, age) -> {
                // time - age is a puff's birth time, so only steam born after the roar is drawn.
                if (time - age < ROAR) return;
                float ang = rand(i, 91) * 6.2831855f;
                Vec3 p = at.add(Mth.cos(ang) * w * 0.5, h * (0.3 + 0.5 * rand(i, 92)) + f * 1.2,
                        Mth.sin(ang) * w * 0.5);
                // From inside, steam within 1.5 of the camera is skipped.
                if (inside && d.dist(p) < 1.5) return;
                Paint.sprite(d, Tex.SMOKE, false, p, 0.25f + 0.5f * f, i, (int) (f * 15f), 0xE0F0F4,
                        0.4f * Draw.hump(f) * fade);
            });

            // Droplets thrown off at the roar.
            Paint.burst(time - ROAR, 18, 14f, 1f, seed, (i, f, age) -> {
                // Droplets fly on a shallow upward angle at 0.22 per tick and fall with
                // -0.02·age²; any below the feet are dropped.
                Vec3 v = Draw.dir(seed, i);
                v = new Vec3(v.x, Math.abs(v.y) * 0.5, v.z).normalize().scale(0.22);
                Vec3 p = at.add(0, h * (0.3 + 0.6 * rand(i, 6)), 0).add(v.scale(age))
                        .add(0, -0.02 * age * age, 0);
                if (p.y < at.y) return;
                Paint.sprite(d, Tex.DROPLET, false, p, 0.10f, 0f, 0, 0xFFFFFF,
                        0.9f * (1f - f) * fade * nearFade(d, p, 1f, 2.5f));
            });
        }

        /** The water dragon's head rising over the caster and roaring forward. */
        private void spirit(Draw d, Vec3 at, float h, Vec3 fwd, float time, float fade) {
            // The head rises between ticks 4 and 20, roars from 24 to 28 and fades out from 28 to
            // 38.
            float up = Draw.easeOut(Draw.ramp(time, 4f, 20f));
            float roar = Draw.easeOut(Draw.ramp(time, ROAR, 28f));
            float after = Draw.ramp(time, 28f, 38f);
            float a = up * (1f - after) * fade;
            if (a <= 0.01f) return;
            // The head pitches up 0.5 radians while rising and comes level (slightly down) as it
            // roars.
            float pitch = Mth.lerp(roar, 0.5f, -0.05f);
            Vec3 f = fwd.scale(Mth.cos(pitch)).add(0, Mth.sin(pitch), 0);
            // s grows to 1 as the head rises and swells up to 12% during the roar.
            float s = (0.8f + 0.2f * up) * (1f + 0.12f * Draw.hump(Draw.ramp(time, ROAR, 32f)));
            float hl = 1.6f * s;
            float hh = 1.3f * s;
            // The head sits above the body and moves from 1 behind to 0.1 ahead of the caster as
            // it roars.
            Vec3 c = at.add(0, h + 0.7 + 0.5 * up, 0).add(fwd.scale(-1.0 + 1.1 * roar));
            // The side card fades out between axial 0.55 and 0.8.
            float sideK = 1f - Draw.ramp(EvolvedFxA.axial(d, c, f), 0.55f, 0.8f);
            Vec3[] fr = EvolvedFxA.sideFrame(d, c, f);
            d.add(Tex.GLOW).sprite(c, hl * 1.1f, 0f, Draw.argb(0.22f * a, SPIRIT_RIM));
            if (fr != null && sideK > 0.01f) {
                // Two offset copies give the side card some depth.
                Vec3 depth = f.cross(fr[1]).normalize().scale(0.16 * s);
                // Two slightly smaller copies offset ±0.16·s across the card's plane give it
                // thickness, then the main card and an additive rim 4% larger.
                EvolvedFxA.panel(d.alpha(Tex.WATER_DRAGON_HEAD), c.add(depth), f.scale(hl * 0.97f),
                        fr[1].scale(hh * 0.97f), Draw.argb(0.3f * a * sideK, 0xFFFFFF));
                EvolvedFxA.panel(d.alpha(Tex.WATER_DRAGON_HEAD), c.subtract(depth), f.scale(hl * 0.97f),
                        fr[1].scale(hh * 0.97f), Draw.argb(0.3f * a * sideK, 0xFFFFFF));
                EvolvedFxA.panel(d.alpha(Tex.WATER_DRAGON_HEAD), c, f.scale(hl), fr[1].scale(hh),
                        Draw.argb(0.6f * a * sideK, 0xFFFFFF));
                EvolvedFxA.panel(d.add(Tex.WATER_DRAGON_HEAD), c, f.scale(hl * 1.04f), fr[1].scale(hh * 1.04f),
                        Draw.argb(0.3f * a * sideK, 0xFFFFFF));
                // The eye uses the storm dragon's texture coordinates on this head.
                d.add(Tex.GLOW_CORE).sprite(EvolvedFxA.imagePoint(c, fr, hl, hh, StormDragon.EYE_U, StormDragon.EYE_V), 0.2f, 0f,
                        Draw.argb(0.9f * a * sideK, 0xFFD060));
            }
            // The back view fades in as the side card fades out.
            if (sideK < 0.99f) {
                d.alpha(Tex.WATER_DRAGON_HEAD_BACK).sprite(c, 1.3f * s, 0f, Draw.argb(0.6f * a * (1f - sideK), 0xFFFFFF));
                d.add(Tex.WATER_DRAGON_HEAD_BACK).sprite(c, 1.35f * s, 0f, Draw.argb(0.3f * a * (1f - sideK), 0xFFFFFF));
            }
            // Rings pushed out of the mouth by the roar.
            float rr = Draw.ramp(time, ROAR, 33f);
            if (rr > 0f && rr < 1f) {
                // Without a side frame the mouth is taken one head length ahead.
                Vec3 mouth = fr == null ? c.add(f.scale(hl)) : EvolvedFxA.imagePoint(c, fr, hl, hh, StormDragon.MOUTH_U, StormDragon.MOUTH_V);
                for (int k = 0; k < 2; k++) {
                    // Two rings, the second 0.3 behind the first in its progress; each pushes 0.4
                    // to 2.6 forward and widens from 0.3 to 1.6.
                    float q = Draw.clamp01(rr * 1.3f - k * 0.3f);
                    if (q <= 0f || q >= 1f) continue;
                    d.add(Tex.RING_SOFT).disc(mouth.add(fwd.scale(0.4 + 2.2 * q)), fwd, 0.3f + 1.3f * Draw.easeOut(q), 0f,
                            Tex.FULL, Draw.argb((k == 0 ? 0.35f : 0.2f) * (1f - q) * fade, MIST));
                }
            }
        }

        /** The settled form: wisps at the feet and droplets running down the body. */
        private void lasting(Draw d, Vec3 at, float h, float w, float time, float a) {
            if (a <= 0.01f) return;
            // Four wisps a quarter turn apart circle the feet, each a dark and a bright flame
            // layer with their frames five apart.
            for (int i = 0; i < 4; i++) {
                float ang = i * 1.5707964f + time * 0.03f;
                float r = w * 0.55f + 0.1f;
                Vec3 base = at.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
                int frame = Paint.frame(Tex.WISP, time + i * 4.1f, 20f, true);
                Paint.flame(d, Tex.WISP, false, base, 0.26f, h * 0.5f, frame, 0x1A4A7A, 0.5f * a);
                Paint.flame(d, Tex.WISP, true, base, 0.18f, h * 0.42f, frame + 5, WATER, 0.45f * a);
            }
            Paint.stream(time, 3f, 24f, life, (i, f, age) -> {
                float ang = rand(i, 21) * 6.2831855f;
                float r = w * 0.5f + 0.05f;
                // Droplets start at 35% to 90% of body height and slide down 0.05 per tick; they
                // are dropped once below 0.05.
                double y = h * (0.35 + 0.55 * rand(i, 22)) - 0.05 * age;
                if (y < 0.05) return;
                Vec3 p = at.add(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
                Paint.sprite(d, Tex.DROPLET, false, p, 0.07f, 0f, 0, 0xFFFFFF,
                        0.85f * a * (1f - Draw.ramp(f, 0.85f, 1f)) * nearFade(d, p, 1f, 2.5f));
            });
        }
    }

    // -- Draconic Blast -----------------------------------------------------------------------------------------

    /** A punch that looses a dragon's head of force ahead of the caster. */
    static final class DraconicBlast extends Effect {
        private static final int BODY = 0x7A3A08;
        private static final int IMPACT = 5;
        private static final int FIRE = 0xFFB43A;
        private static final int FIRE_PALE = 0xFFF0C0;
        private static final int DUST = 0x8A7A60;
        /**
         * hit, n and groundY are set at IMPACT in update; until then render draws only the
         * charging fist.
         */
        private @Nullable Vec3 hit;
        private @Nullable Vec3 n;
        private double groundY;
        /**
         * Afterimages of the caster are recorded each tick up to IMPACT + 1.
         */
        private final Afterimages trail = new Afterimages(8);
        /**
         * Built on the first burst frame under the hit point.
         */
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;

        DraconicBlast(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 8; }

        @Override
        protected void update() {
            Entity e = entity();
            if (e != null && age <= IMPACT + 1) trail.record(e);
            // The blast is placed once, on the impact tick.
            if (age != IMPACT) return;
            Vec3 look = e != null ? e.getLookAngle()
                    : dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            n = look;
            // The blast centre is 2.2 along the look from the eyes; without an entity it is 3.3
            // out horizontally from the cue position, then 2.2 along the look.
            hit = (e != null ? e.getEyePosition() : pos.add(horizontal(dir).scale(3.3))).add(look.scale(2.2));
            // groundY is the caster's feet, so the ground decal is placed under the blast even
            // when aiming up or down.
            groundY = e != null ? e.getY() : pos.y - 1.62;
            Shake.add(hit, 0.9f, 10);
            EpicA.blow(hit, 2, 0xFFE0A0, look);
            HitStop.freeze(entityId, 3);
            EpicA.freezeNear(level, hit, 3.5, 3, entityId);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity caster = entity();
            boolean inside = viewedFromInside(d, caster);
            // The fist shows for the first seven ticks; the burst starts once hit and n are set.
            if (caster != null && time < 7f) fist(d, caster, time, inside);
            if (hit != null && n != null) burst(d, time - IMPACT, hit, n, inside);
        }

        /** The charging fist: a small dragon head and flames, with afterimages seen from outside. */
        private void fist(Draw d, Entity caster, float time, boolean inside) {
            // The fist builds in one tick, holds until 5 and fades by 7.
            float w = Draw.window(time, 0f, 1f, 5f, 7f);
            if (w <= 0.004f) return;
            Vec3 at = fistAt(caster, d.partialTick, inside);
            // First person uses a smaller head (0.28 against 0.5) and draws the head at 70%.
            float s = inside ? 0.28f : 0.5f;
            float k = inside ? 0.7f : 1f;
            float pulse = 0.9f + 0.1f * Mth.sin(time * 2.2f);
            // The dragon head appears only if the painted file is present; the flames draw either
            // way.
            if (painted("dragon_head_back")) {
                d.alpha(Tex.DRAGON_HEAD_BACK).sprite(at, s * pulse, 0f, Draw.argb(0.8f * w * k, BODY));
                d.add(Tex.DRAGON_HEAD_BACK).sprite(at, s * pulse, 0f, Draw.argb(0.55f * w * k, FIRE));
            }
            for (int i = 0; i < 5; i++) {
                float ang = i * 6.2831855f / 5f + time * 0.5f;
                Vec3 base = at.add(Mth.cos(ang) * s * 0.5, -s * 0.4, Mth.sin(ang) * s * 0.5);
                Paint.flame(d, Tex.WISP, true, base, s * 0.3f, s * 1.1f,
                        Paint.frame(Tex.WISP, time + i * 3.1f, 24f, true), FIRE, 0.65f * w);
            }
            // Afterimages and dust are third-person only.
            if (inside) return;
            trail.draw(d, caster, 3, 1, FIRE, 0.45f * w);
            // The dust ring sits the caster's eye height below the cue position.
            EpicA.dustRing(d, seed + 21, pos.subtract(0, caster.getEyeHeight(), 0), time, 10, 2.2f, 12f, DUST, 0.5f);
        }

        /** The blast: a dragon's head thrown forward, rays, a shockwave and a cracked ground below. */
        private void burst(Draw d, float t, Vec3 at, Vec3 n, boolean inside) {
            // Nothing until impact.
            if (t < 0f) return;
            float out = Draw.easeOut(Draw.ramp(t, 0f, 3f));
            float fade = 1f - Draw.ramp(t, 6f, 16f);
            // The head is thrown from 0.4 to 1.6 ahead of the hit point over three ticks and grows
            // from 70% to full size.
            Vec3 head = at.add(n.scale(0.4 + 1.2 * out));
            float grow = 0.7f + 0.3f * out;
            float jaw = Mth.lerp(Draw.ramp(t, 0f, 4f), 0.9f, 1.1f);
            // The head turns a little toward the camera's side.
            Vec3 across = new Vec3(-n.z, 0, n.x);
            // toss turns the head up to 0.44 radians around the vertical toward the camera's side
            // of the blast axis.
            float toss = 0.44f * Draw.easeOut(Draw.ramp(t, 0f, 3f))
                    * (d.cam.subtract(head).dot(across) >= 0 ? 1 : -1);
            // A rotation of n about the vertical by toss, leaving its height unchanged.
            Vec3 hn = new Vec3(n.x * Mth.cos(toss) - n.z * Mth.sin(toss), n.y,
                    n.z * Mth.cos(toss) + n.x * Mth.sin(toss));
            // The back view takes over between axial 0.78 and 0.92.
            float backK = Draw.ramp(EvolvedFxA.axial(d, head, hn), 0.78f, 0.92f);
            float sideK = 1f - backK;
            Vec3[] fr = EvolvedFxA.sideFrame(d, head, hn);
            if (fr != null && sideK > 0.01f) {
                float r = 2.4f * grow;
                EvolvedFxA.panel(d.alpha(Tex.DRAGON_HEAD), head, fr[0].scale(r), fr[1].scale(r * jaw),
                        Draw.argb(0.8f * fade * sideK, BODY));
                EvolvedFxA.panel(d.add(Tex.DRAGON_HEAD), head, fr[0].scale(r), fr[1].scale(r * jaw),
                        Draw.argb(0.55f * fade * sideK, FIRE));
                // A glow core at a fixed texture coordinate on the side card.
                d.add(Tex.GLOW_CORE).sprite(EvolvedFxA.imagePoint(head, fr, r, r * jaw, 0.6816406f, 0.39453125f), 0.12f * r, 0f,
                        Draw.argb(0.9f * fade * sideK, 0xFFE08A));
            }
            if (backK > 0.01f) {
                // Without the back-view file the side texture is drawn as a camera-facing sprite.
                Tex back = painted("dragon_head_back") ? Tex.DRAGON_HEAD_BACK : Tex.DRAGON_HEAD;
                float r = 2f * grow;
                d.alpha(back).sprite(head.x, head.y, head.z, r, r * jaw, 0f, Tex.FULL,
                        Draw.argb(0.8f * fade * backK, BODY));
                d.add(back).sprite(head.x, head.y, head.z, r, r * jaw, 0f, Tex.FULL,
                        Draw.argb(0.55f * fade * backK, FIRE));
            }
            // The rays start behind the hit point: 0.8 in first person, 1.5 outside.
            Vec3 fist = at.subtract(n.scale(inside ? 0.8 : 1.5));
            float cone = Draw.easeOut(Draw.ramp(t, 0f, 4f));
            float rays = 0.5f * (1f - Draw.ramp(t, 4f, 12f));
            if (rays > 0.004f) {
                // The ray cone extends to 3 and opens from radius 0.4 to 2.2 over four ticks,
                // fading from 4 to 12.
                d.add(Tex.RAYS).tube(fist, n, 3f * cone, 0.4f, 0.4f + 1.8f * cone, 24, 1, t * 0.03f, 3f, 0f, 1f,
                        Draw.argb(rays, FIRE), Draw.argb(rays, FIRE), 0f);
            }
            d.add(Tex.CRACK_GLOW).disc(fist.add(n.scale(0.7)), n, 1.6f, rand(0, 3) * 6f, Tex.FULL,
                    Draw.argb(0.35f * (1f - Draw.ramp(t, 0f, 8f)), FIRE));
            // The flash is smaller and at 30% from inside so it does not blind the caster.
            Paint.flash(d, at, inside ? 1f : 1.2f, 0xFFE0A0,
                    (inside ? 0.3f : 1f) * (1f - Draw.ramp(t, 0f, 6f)));
            float wave = Draw.ramp(t, 0f, 10f);
            // The shockwave disc grows to 0.4 plus 0.3 times the cue size over ten ticks.
            d.add(Tex.SHOCKWAVE).disc(at.add(n.scale(1.0)), n, 0.4f + size * 0.3f * Draw.easeOut(wave), 0f, Tex.FULL,
                    Draw.argb(0.35f * (1f - wave), FIRE));
            Paint.burst(t, 16, 14f, 1f, seed, (i, f, age) -> {
                // Streaks fly outward in seeded directions with a forward push of 0.5 along the
                // blast.
                Vec3 dv = Draw.dir(seed, i).scale(0.35).add(n.scale(0.5));
                Paint.along(d, Tex.STREAK, true, at.add(dv.scale(age)), dv, 0.35f, 0.07f,
                        i % 2 == 0 ? FIRE : FIRE_PALE, 1f - f);
            });
            // A ring of energy rides forward from 0.4 to 2.6 and widens over seven ticks.
            float bend = Draw.ramp(t, 0f, 7f);
            if (bend < 1f) {
                EpicA.torus(d, d.add(Tex.ENERGY), at.add(n.scale(0.4 + 2.2 * bend)), n,
                        0.5f + 1.3f * Draw.easeOut(bend), 0.12f + 0.1f * bend, 24, 6, t * 0.05f, 3f,
                        Draw.argb(0.45f * (1f - bend), FIRE), 0.8f);
            }
            // The ground under the blast.
            Vec3 ground = new Vec3(at.x, groundY, at.z);
            // The ground patch and debris are built once, on the first burst frame.
            if (this.ground == null) this.ground = Ground.sample(level, ground, 4f, 12);
            if (debris == null) debris = new Debris(level, ground, seed, 16, 0.25f, 0.45f, 0.2f);
            // Cracks appear in the first tick and fade between 16 and 26; their glow fades from 2
            // to 12.
            float crack = Draw.ramp(t, 0f, 1f) * (1f - Draw.ramp(t, 16f, 26f));
            if (crack > 0f) {
                this.ground.decal(d.alpha(Tex.CRACK), ground, 1.8f, rand(0, 7) * 6f, Tex.FULL,
                        Draw.argb(0.85f * crack, 0xFFFFFF));
                this.ground.decal(d.add(Tex.CRACK_GLOW), ground, 1.8f, rand(0, 7) * 6f, Tex.FULL,
                        Draw.argb(0.6f * crack * (1f - Draw.ramp(t, 2f, 12f)), FIRE));
            }
            // Dust, debris and sparks continue from the impact time without a fade of their own.
            EpicA.dustRing(d, seed + 23, ground, t, 14, 3.4f, 16f, DUST, 0.55f);
            debris.draw(d, t, 1f);
            Paint.stream(t, 0.6f, 16f, 10f, (i, f, age) -> {
                Vec3 p = at.add(n.scale(0.6 + 2.0 * rand(i, 82)))
                        .add(signed(i, 83) * 1.2, signed(i, 84) * 0.8 + 0.6 * f, signed(i, 85) * 1.2);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0f,
                        Draw.argb(0.85f * Draw.hump(f) * nearFade(d, p, 1f, 2.5f),
                                i % 2 == 0 ? FIRE : FIRE_PALE));
            });
        }
    }
}
