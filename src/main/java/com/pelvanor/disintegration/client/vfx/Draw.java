package com.pelvanor.disintegration.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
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

/**
 * Collects one frame's effect geometry, one Mesh per render type within each layer. submit() sends
 * the layers in a fixed order: lit, then afterimages, then alpha, additive, over and top.
 */
public final class Draw {
    public static final Vec3 UP = new Vec3(0, 1, 0);

    public final double camX, camY, camZ;
    public final Vec3 cam;
    public final Vector3f right, up, look;
    public final float partialTick;
    public final boolean firstPerson;
    public final int viewerId;

    /**
     * Insertion-ordered maps, so the meshes within a layer are submitted in the order they were
     * first requested this frame.
     */
    private final Map<RenderType, Mesh> lit = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> alpha = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> additive = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> over = new LinkedHashMap<>();
    private final Map<RenderType, Mesh> top = new LinkedHashMap<>();
    private final List<Afterimages.Ghost> ghosts = new ArrayList<>();

    Draw(Vec3 cam, Quaternionf orientation, float partialTick, boolean firstPerson, int viewerId) {
        this.cam = cam;
        this.camX = cam.x;
        this.camY = cam.y;
        this.camZ = cam.z;
        // The camera basis is found by rotating +X, +Y and -Z by the orientation, so look points
        // away from the viewer.
        this.right = new Vector3f(1, 0, 0).rotate(orientation);
        this.up = new Vector3f(0, 1, 0).rotate(orientation);
        this.look = new Vector3f(0, 0, -1).rotate(orientation);
        this.partialTick = partialTick;
        this.firstPerson = firstPerson;
        this.viewerId = viewerId;
    }

    public Mesh add(Tex tex) {
        RenderType type = tex.additive();
        return additive.computeIfAbsent(type, t -> new Mesh(t, this));
    }

    public Mesh alpha(Tex tex) {
        RenderType type = tex.translucent();
        return alpha.computeIfAbsent(type, t -> new Mesh(t, this));
    }

    public Mesh dark(Tex tex) {
        RenderType type = tex.over();
        return over.computeIfAbsent(type, t -> new Mesh(t, this));
    }

    /** A layer submitted after all the others, so it is drawn above the rest of the effect. */
    public Mesh top(Tex tex) {
        RenderType type = tex.top();
        return top.computeIfAbsent(type, t -> new Mesh(t, this));
    }

    /** Geometry for the given render type, submitted before every other layer. */
    public Mesh lit(RenderType type) {
        return lit.computeIfAbsent(type, t -> new Mesh(t, this));
    }

    void ghost(Afterimages.Ghost ghost) {
        // At most 32 afterimages per frame; any past that are dropped without notice.
        if (ghosts.size() < 32) ghosts.add(ghost);
    }

    void submit(SubmitNodeCollector collector, PoseStack pose, CameraRenderState camera) {
        for (Mesh m : lit.values()) {
            if (!m.isEmpty()) collector.submitCustomGeometry(pose, m.type, m::emit);
        }
        // Afterimages go after the lit geometry and before every blended layer.
        if (!ghosts.isEmpty()) Afterimages.submit(this, ghosts, collector, pose, camera);
        for (Map<RenderType, Mesh> layer : List.of(alpha, additive, over, top)) {
            for (Mesh m : layer.values()) {
                if (!m.isEmpty()) collector.submitCustomGeometry(pose, m.type, m::emit);
            }
        }
    }

    /** Side vector of length `halfW` for a strip at (px,py,pz) running along (dx,dy,dz), facing the camera. */
    @Nullable
    Vector3f side(double px, double py, double pz, double dx, double dy, double dz, float halfW) {
        float tx = (float) (px - camX), ty = (float) (py - camY), tz = (float) (pz - camZ);
        // s = dir × (cam − p). It is perpendicular to both the strip and the view ray, so the
        // strip's width always faces the camera.
        float sx = (float) (dy * -tz - dz * -ty);
        float sy = (float) (dz * -tx - dx * -tz);
        float sz = (float) (dx * -ty - dy * -tx);
        float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
        // Null when the strip runs along the view ray or has no direction. Callers must skip the
        // segment.
        if (len < 1.0e-6f) return null;
        return new Vector3f(sx / len * halfW, sy / len * halfW, sz / len * halfW);
    }

    /** Tangent basis (u, v) perpendicular to the normal, orthonormal. */
    static Vector3f[] basis(Vec3 normal) {
        Vector3f n = new Vector3f((float) normal.x, (float) normal.y, (float) normal.z);
        // A zero normal falls back to straight up instead of normalising to NaN.
        if (n.lengthSquared() < 1.0e-8f) n.set(0, 1, 0);
        n.normalize();
        // The helper axis must not be near-parallel to n, or the cross product collapses. Use X
        // when n is mostly vertical.
        Vector3f a = Math.abs(n.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f e1 = new Vector3f(a).cross(n).normalize();
        Vector3f e2 = new Vector3f(n).cross(e1).normalize();
        return new Vector3f[]{e1, e2};
    }

    public double dist(Vec3 p) { return p.distanceTo(cam); }

    /** Pack alpha + rgb (0xRRGGBB) into vertex color ARGB. */
    public static int argb(float alpha, int rgb) {
        // Rounds to nearest: alpha 0.5 gives 128. Alpha outside [0,1] saturates at 0 or 255.
        int a = Mth.clamp((int) (alpha * 255f + 0.5f), 0, 255);
        return a << 24 | (rgb & 0xFFFFFF);
    }

    /** Multiply a packed ARGB's alpha by a factor, leaving rgb intact. */
    public static int scaleAlpha(int argb, float k) {
        // Unsigned shift reads alpha 0xFF as 255. Example: alpha 200 with k = 0.5 gives 100.
        int a = Mth.clamp((int) ((argb >>> 24) * k + 0.5f), 0, 255);
        return a << 24 | (argb & 0xFFFFFF);
    }

    /** Interpolate two 0xRRGGBB colours, channel by channel. t is clamped to [0,1]. */
    public static int lerpRgb(int a, int b, float t) {
        t = Mth.clamp(t, 0, 1);
        // The cast truncates: halfway between 0 and 255 gives 127.
        int r = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | bl;
    }

    /** Interpolate two full ARGB colours, alpha included: 0 gives a, 1 gives b. */
    public static int lerpArgb(int a, int b, float t) {
        // t is clamped here as well as in lerpRgb, so alpha and colour stay in step for t outside
        // [0,1].
        int alpha = (int) Mth.lerp(Mth.clamp(t, 0, 1), a >>> 24, b >>> 24);
        return alpha << 24 | lerpRgb(a, b, t);
    }

    /** Blend an 0xRRGGBB colour toward white. */
    public static int whiter(int rgb, float t) {
        return lerpRgb(rgb, 0xFFFFFF, t);
    }

    // Shaped time, smooth noise, and seeded variation.

    public static float clamp01(float x) { return x < 0f ? 0f : x > 1f ? 1f : x; }

    /** Linear ramp: 0 at or before a, 1 at or after b. */
    public static float ramp(float x, float a, float b) {
        // a must differ from b. When b < a the ramp runs downward.
        return clamp01((x - a) / (b - a));
    }

    /** A window that opens up over [a0,a1], holds, and closes again over [b0,b1]. */
    public static float window(float x, float a0, float a1, float b0, float b1) {
        // The lower of rising and falling edge wins, so overlapping spans peak below 1.
        return Math.min(ramp(x, a0, a1), 1f - ramp(x, b0, b1));
    }

    /** Fast attack, slow tail. */
    public static float easeOut(float x) {
        x = clamp01(x);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    public static float easeIn(float x) {
        x = clamp01(x);
        return x * x * x;
    }

    public static float easeInOut(float x) {
        x = clamp01(x);
        // Cubic in both halves, meeting at 0.5 when x = 0.5.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2 * x + 2, 3) / 2f;
    }

    /** Overshoots then settles. */
    public static float easeOutBack(float x) {
        x = clamp01(x);
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        // Gives 0 at x = 0 and 1 at x = 1, passing above 1 on the way.
        return 1f + c3 * (float) Math.pow(x - 1, 3) + c1 * (float) Math.pow(x - 1, 2);
    }

    /** Up for the first half, down for the second; peaks at the midpoint. */
    public static float hump(float x) {
        x = clamp01(x);
        return Mth.sin(x * (float) Math.PI);
    }

    /** 64-bit hash mixer behind the seeded variation keyed by index. */
    public static long mix(long z) {
        // Same input always gives the same output, so a seed replays identically on every client.
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    public static float rand(long seed, int i, int salt) {
        // The top 24 bits over 2^24 give [0,1), never 1. Separate multipliers keep seed, index and
        // salt from cancelling one another.
        return (mix(seed * 0x9E3779B97F4A7C15L + i * 7146057691288625177L + salt * 0x85EBCA77C2B2AE63L) >>> 40) / 16777216f;
    }

    /**
     * Range [-1,1).
     */
    public static float signed(long seed, int i, int salt) { return rand(seed, i, salt) * 2f - 1f; }

    /** Smooth value noise in [-1,1]. */
    public static float noise(long seed, float x) {
        int i = Mth.floor(x);
        float f = x - i;
        // Smoothstep weight, flat at whole x. Example: x = 2.5 gives f = 0.5, u = 0.5.
        float u = f * f * (3f - 2f * f);
        // Salt 7 keeps noise independent of dir(), which uses salts 11 and 12.
        return Mth.lerp(u, signed(seed, i, 7), signed(seed, i + 1, 7));
    }

    /** Seeded direction on the unit sphere, keyed by index. */
    public static Vec3 dir(long seed, int i) {
        // A uniform height with a uniform angle spreads points evenly over the sphere.
        float z = signed(seed, i, 11);
        float a = rand(seed, i, 12) * (float) (Math.PI * 2);
        // max() guards against a tiny negative from rounding.
        float r = Mth.sqrt(Math.max(0f, 1f - z * z));
        return new Vec3(r * Mth.cos(a), z, r * Mth.sin(a));
    }

}
