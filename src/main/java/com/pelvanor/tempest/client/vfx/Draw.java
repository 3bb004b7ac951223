package com.pelvanor.tempest.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Per-frame sink that batches effect quads into {@link SubmitNodeCollector#submitCustomGeometry} calls, one mesh per
 *  distinct RenderType in each bucket. */
public final class Draw {

    /* ----- mesh buckets ----- */

    // Lit meshes, keyed by the RenderType the caller supplies.
    private final Map<RenderType, Mesh> lit = new LinkedHashMap<>();
    // Texture-driven buckets; the RenderType for each comes from the matching {@link Tex} method.
    private final Map<RenderType, Mesh> solid = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> alpha = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> additive = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> over = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> top = new LinkedHashMap<>();
    // Translucent type used for the faded quads of each solid mesh.
    private final Map<RenderType, RenderType> solidFaded = new HashMap<>();
    // Extra pass drawn for each solid mesh after all solid meshes ({@link Tex#solidBehind}). Empty when not composite.
    private final Map<RenderType, RenderType> solidBehind = new HashMap<>();

    /**
     * Read once per Draw, so every bucket in a frame agrees on composite or non-composite types.
     */
    private final boolean composite = VfxComposite.available();

    // Afterimages to draw this frame; {@link #ghost} caps the count at 32.
    private final List<Afterimages.Ghost> ghosts = new ArrayList<>();

    void ghost(Afterimages.Ghost ghost) {
        // Afterimages past the 32nd in a frame are dropped without notice.
        if (ghosts.size() < 32) ghosts.add(ghost);
    }

    /* ----- frame ----- */

    public final Vec3 cam;
    public final double camX, camY, camZ;
    // Camera basis, for callers that orient things against the screen.
    public final Vector3f right, up, look;
    public final float partialTick;
    public final boolean firstPerson;
    public final int viewerId;

    Draw(Vec3 cam, Quaternionf camRot, float partialTick, boolean firstPerson, int viewerId) {
        this.cam = cam;
        this.camX = cam.x;
        this.camY = cam.y;
        this.camZ = cam.z;
        this.right = new Vector3f(1, 0, 0).rotate(camRot);
        this.up = new Vector3f(0, 1, 0).rotate(camRot);
        // Camera forward is -Z, so look is the rotated -Z axis.
        this.look = new Vector3f(0, 0, -1).rotate(camRot);
        this.partialTick = partialTick;
        this.firstPerson = firstPerson;
        this.viewerId = viewerId;
    }

    /* ----- buckets ----- */

    /** Solid mesh for {@code tex}. Also registers the translucent type for its faded quads and, when composite, the extra
     *  pass drawn behind it. */
    public Mesh solid(Tex tex) {
        RenderType t = tex.solid();
        // putIfAbsent keeps the faded and behind types from the first Tex seen for this solid
        // type. Later textures that map to the same type reuse them.
        solidFaded.putIfAbsent(t, tex.translucent(composite));
        if (composite) solidBehind.putIfAbsent(t, tex.solidBehind());
        // Meshes are keyed by RenderType, so textures sharing a type share one mesh. The mesh is
        // built with the first Tex that asked for it.
        return solid.computeIfAbsent(t, k -> new Mesh(k, this, tex, 's'));
    }

    /** Moves each of the first {@code n} points toward the camera by its radius plus 5%, but never more than half the way. */
    public Vec3[] front(Vec3[] pts, int n, float[] radius) {
        Vec3[] out = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 p = pts[i];
            double dx = camX - p.x, dy = camY - p.y, dz = camZ - p.z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Without the halfway cap, a radius larger than the distance would push the point past
            // the camera. Example: radius 2 at distance 10 gives min(2.1, 5) / 10 = 0.21, a shift
            // of 2.1 toward the camera. Radius 10 at the same distance is capped at 5. A point
            // within 1e-6 of the camera stays where it is.
            double k = len < 1e-6 ? 0.0 : Math.min(radius[i] * 1.05, len * 0.5) / len;
            out[i] = new Vec3(p.x + dx * k, p.y + dy * k, p.z + dz * k);
        }
        return out;
    }

    public Mesh add(Tex tex) {
        RenderType t = tex.additive(composite);
        return additive.computeIfAbsent(t, k -> new Mesh(k, this, tex, '+'));
    }
    public Mesh alpha(Tex tex) {
        RenderType t = tex.translucent(composite);
        return alpha.computeIfAbsent(t, k -> new Mesh(k, this, tex, 'a'));
    }

    /** Mesh using the texture's {@link Tex#over} type. */
    public Mesh dark(Tex tex) {
        RenderType t = tex.over(composite);
        return over.computeIfAbsent(t, k -> new Mesh(k, this, tex, 'd'));
    }

    /** Mesh using the texture's {@link Tex#top} type, submitted after every other bucket. */
    public Mesh top(Tex tex) {
        RenderType t = tex.top(composite);
        return top.computeIfAbsent(t, k -> new Mesh(k, this, tex, 't'));
    }
    public Mesh lit(RenderType rt)   { return lit.computeIfAbsent(rt, k -> new Mesh(k, this)); }

    void submit(SubmitNodeCollector submit,
                PoseStack pose,
                CameraRenderState cam) {
        // Submitted in order: lit, solid (plus faded and behind passes), ghosts, then alpha, additive, over and top.
        for (Mesh m : lit.values()) if (!m.isEmpty()) submit.submitCustomGeometry(pose, m.type, m::emit);
        for (Mesh m : solid.values()) {
            if (m.isEmpty()) continue;
            submit.submitCustomGeometry(pose, m.type, (e, c) -> m.emitQuads(e, c, true));
            // Faded quads go in a second call with the translucent type registered in solid(). A
            // type is always registered there before its mesh exists.
            if (m.anyFaded()) submit.submitCustomGeometry(pose, solidFaded.get(m.type), (e, c) -> m.emitQuads(e, c, false));
        }
        // This runs as a separate loop so every behind pass comes after all solid meshes. It
        // submits nothing when not composite, because solidBehind stays empty then.
        for (Mesh m : solid.values()) {
            RenderType t = solidBehind.get(m.type);
            if (t != null && !m.isEmpty()) submit.submitCustomGeometry(pose, t, (e, c) -> m.emitQuads(e, c, true));
        }
        if (!ghosts.isEmpty()) Afterimages.submit(this, ghosts, submit, pose, cam);
        // List order is submission order. Keep alpha, additive, over and top in this sequence so
        // top is always last.
        for (Map<RenderType, Mesh> layer : List.of(alpha, additive, over, top))
            for (Mesh m : layer.values()) if (!m.isEmpty()) submit.submitCustomGeometry(pose, m.type, m::emit);
    }

    /* ----- geometry helpers ----- */

    /** Offset of length {@code halfW} perpendicular to both the direction {@code (dx,dy,dz)} and the view ray to
     *  {@code (px,py,pz)}, for camera-facing ribbons. Returns null when the two are parallel. */
    @Nullable Vector3f side(double px, double py, double pz,
                             double dx, double dy, double dz, float halfW) {
        float tx = (float) (px - camX), ty = (float) (py - camY), tz = (float) (pz - camZ);
        // Cross product of (dx,dy,dz) with the vector from the point to the camera (-t). The
        // result lies sideways across the view.
        float sx = (float) (dy * -tz - dz * -ty);
        float sy = (float) (dz * -tx - dx * -tz);
        float sz = (float) (dx * -ty - dy * -tx);
        float l = Mth.sqrt(sx * sx + sy * sy + sz * sz);
        // Zero length happens when the direction is zero, parallel to the view ray, or when the
        // point sits at the camera.
        if (l < 1e-6f) return null;
        return new Vector3f(sx / l * halfW, sy / l * halfW, sz / l * halfW);
    }

    /** Orthonormal pair spanning the plane perpendicular to {@code n}. */
    static Vector3f[] basis(Vec3 n) {
        Vector3f nn = new Vector3f((float) n.x, (float) n.y, (float) n.z);
        // A zero normal falls back to +Y, so normalize never divides by zero.
        if (nn.lengthSquared() < 1.0e-8f) nn.set(0, 1, 0);
        nn.normalize();
        // The helper axis switches to X when the normal is within about 25 degrees of vertical.
        // This keeps the cross product well away from zero.
        Vector3f pick = Math.abs(nn.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f a = new Vector3f(pick).cross(nn).normalize();
        Vector3f b = new Vector3f(nn).cross(a).normalize();
        return new Vector3f[]{ a, b };
    }

    public double dist(Vec3 p) { return p.distanceTo(cam); }

    /* ----- small math that effects all want ----- */

    /** {@code 0xAARRGGBB} from a 0..1 alpha and our 24-bit colour. */
    public static int argb(float a, int rgb) {
        // Adding 0.5 rounds to nearest: a = 0.5 gives 128, a = 1 gives 255. Out-of-range alpha is
        // clamped, and the top byte of rgb is discarded.
        return (Mth.clamp((int) (a * 255.0f + 0.5f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Scale the alpha byte of a packed 32-bit {@code 0xAARRGGBB} colour by {@code k}. */
    public static int scaleAlpha(int color, float k) {
        // Unsigned shift reads the alpha as 0..255. Example: 0xFF with k = 0.5 gives 128.
        int a = Mth.clamp((int) (((color >>> 24) * k) + 0.5f), 0, 255);
        return (a << 24) | (color & 0xFFFFFF);
    }

    public static int lerpRgb(int a, int b, float t) {
        t = Mth.clamp(t, 0, 1);
        // The cast truncates, so a channel midway between 0 and 255 becomes 127. The result has a
        // zero alpha byte.
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /** Linear interpolation between two packed {@code 0xAARRGGBB} colours (alpha channel included). */
    public static int lerpArgb(int a, int b, float t) {
        // lerpRgb clamps t itself, so both halves use the same clamped value.
        int aa = (int) Mth.lerp(Mth.clamp(t, 0, 1), a >>> 24, b >>> 24);
        return (aa << 24) | lerpRgb(a, b, t);
    }

    /** Lift a 24-bit colour toward white. */
    public static int whiter(int rgb, float c) { return lerpRgb(rgb, 0xFFFFFF, c); }

    /* ----- timing / eases ----- */

    public static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** Normalised slice: 0 before {@code a}, 1 after {@code b}, linear between. */
    public static float ramp(float t, float a, float b) { return clamp01((t - a) / (b - a)); }

    /** Trapezoid: rises from {@code a0} to {@code a1}, holds, falls from {@code b0} to {@code b1}. */
    public static float window(float t, float a0, float a1, float b0, float b1) {
        // Taking the min means overlapping rises and falls peak below 1. Example: a1 = 0.6 and b0
        // = 0.4 with t = 0.5 gives at most 0.5.
        return Math.min(ramp(t, a0, a1), 1.0f - ramp(t, b0, b1));
    }

    /** Cubic ease-out. */
    public static float easeOut(float t) { t = clamp01(t); return 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t); }

    /** Cubic ease-in. */
    public static float easeIn(float t) { t = clamp01(t); return t * t * t; }

    /** Cubic ease-in-out. */
    public static float easeInOut(float t) {
        t = clamp01(t);
        // Both branches meet at 0.5 when t = 0.5.
        return t < 0.5f ? 4.0f * t * t * t : 1.0f - (float) Math.pow(-2.0f * t + 2.0f, 3) / 2.0f;
    }

    /** Ease-out with a small overshoot past 1. */
    public static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158f, c3 = c1 + 1.0f;
        // The result is 0 at t = 0 and 1 at t = 1, and rises above 1 in between.
        return 1.0f + c3 * (float) Math.pow(t - 1.0f, 3) + c1 * (float) Math.pow(t - 1.0f, 2);
    }

    /** Rises 0 to 1 then falls back to 0 across {@code t} in [0,1]. */
    public static float hump(float t) { return Mth.sin(clamp01(t) * Mth.PI); }

    /* ----- deterministic figures keyed by (seed, index) ----- */

    public static long mix(long z) {
        // Three xor-shift and multiply rounds spread each input bit over the whole result.
        // Changing a constant changes every seeded figure.
        z = (z ^ (z >>> 33)) * -49064778989728563L;
        z = (z ^ (z >>> 33)) * -4265267296055464877L;
        return z ^ (z >>> 33);
    }

    /** Deterministic 0..1 for (seed, index, salt). */
    public static float rand(long seed, int i, int salt) {
        // i and salt widen to long before multiplying, and all products wrap in 64 bits, so
        // results repeat on any machine.
        long h = mix(seed * -7046029254386353131L + i * 7146057691288625177L + salt * -8796714831421723037L);
        // The top 24 bits over 2^24 give [0, 1). 1 is never reached, because 24 bits fit a float
        // exactly.
        return (h >>> 40) / (float) (1 << 24);
    }

    /**
     * Range is [-1, 1).
     */
    public static float signed(long seed, int i, int salt) { return rand(seed, i, salt) * 2.0f - 1.0f; }

    /* ----- soft 1-D noise + uniform sphere points ----- */

    public static float noise(long seed, float v) {
        // floor (not a cast) keeps negative v continuous across zero.
        int i = Mth.floor(v);
        float f = v - i;
        // Smoothstep makes the blend flat at each integer, so adjacent segments join without a
        // kink. The result stays in [-1, 1).
        f = f * f * (3.0f - 2.0f * f);
        return Mth.lerp(f, signed(seed, i, 7), signed(seed, i + 1, 7));
    }

    public static Vec3 dir(long seed, int i) {
        float y = signed(seed, i, 11);
        float a = rand(seed, i, 12) * (Mth.PI * 2.0f);
        // A uniform y with a uniform angle gives points uniform on the unit sphere. max() absorbs
        // rounding below zero.
        float r = Mth.sqrt(Math.max(0.0f, 1.0f - y * y));
        return new Vec3(r * Mth.cos(a), y, r * Mth.sin(a));
    }

    public static final Vec3 UP = new Vec3(0, 1, 0);
}
