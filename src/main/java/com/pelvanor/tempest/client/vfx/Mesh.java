package com.pelvanor.tempest.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Collects vertex geometry for one render type. Each vertex is stored as
 * position, UV, colour and packed light, with the position made relative to the
 * camera so callers pass world coordinates directly.
 *
 * <p>Most geometry is a <em>panel</em>: a quad whose corners are
 * {@code centre +/- a +/- b}. {@link #sphere}, {@link #tube} and {@link #pyramid}
 * build true 3-D shapes, and the ground-parallel shapes are reported to
 * {@link Ending} when its audit is on.</p>
 */
public final class Mesh {
    final RenderType type;
    private final Draw d;
    /**
     * 1280 floats is 256 vertices at 5 floats each, matching the 256 slots of colors and lights.
     */
    private float[] data = new float[1280];   // 5 floats per vertex: x, y, z, u, v
    private int[] colors = new int[256];
    private int[] lights = new int[256];
    private int floats;
    private int vertices;

    /** Packed light written with every subsequent vertex; fullbright until set via {@link #light}. */
    private int light = 0x00F000F0;

    /** The texture this mesh samples; null when built without one. */
    final @Nullable Tex tex;
    final char layer;

    /** When set, ground-parallel ring-family discs are counted into {@link #rings}. */
    public static volatile boolean countRings;
    /**
     * This counter is shared by all meshes and only grows while countRings is set. Nothing in this
     * class resets it.
     */
    public static volatile int rings;

    Mesh(RenderType type, Draw d) { this(type, d, null, 'l'); }

    Mesh(RenderType type, Draw d, @Nullable Tex tex, char layer) {
        this.type = type;
        this.d = d;
        this.tex = tex;
        this.layer = layer;
    }

    Draw draw() { return d; }

    boolean isEmpty() { return vertices == 0; }

    void emit(PoseStack.Pose pose, VertexConsumer vc) {
        for (int v = 0, i = 0; v < vertices; v++, i += 5) {
            // Every vertex gets the same upward normal and no overlay. Unlike emitQuads, this
            // emits every stored vertex, including any partial quad.
            vc.addVertex(pose, data[i], data[i + 1], data[i + 2])
                .setColor(colors[v])
                .setUv(data[i + 3], data[i + 4])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(lights[v])
                .setNormal(pose, 0f, 1f, 0f);
        }
    }

    /** Alpha below which a vertex counts as faded. */
    private static final int FADED = 0xF0;

    /** Emit only the quads whose lowest vertex alpha is at least {@link #FADED}
     *  ({@code opaque == true}) or only those below it ({@code opaque == false}),
     *  so two passes together draw every quad exactly once. */
    void emitQuads(PoseStack.Pose pose, VertexConsumer vc, boolean opaque) {
        // Only whole quads are considered. A trailing group of fewer than 4 vertices is never
        // emitted here, unlike in emit.
        for (int q = 0; q + 4 <= vertices; q += 4) {
            int a = 0xFF;
            // A quad's opacity is its lowest corner alpha, so one faded corner moves the whole
            // quad to the faded pass. For example, alphas FF, FF, FF, E0 give 0xE0 < 0xF0, so the
            // quad is drawn only when opaque is false.
            for (int k = 0; k < 4; k++) a = Math.min(a, colors[q + k] >>> 24);
            if ((a >= FADED) != opaque) continue;
            for (int v = q, i = q * 5; v < q + 4; v++, i += 5) {
                vc.addVertex(pose, data[i], data[i + 1], data[i + 2])
                    .setColor(colors[v])
                    .setUv(data[i + 3], data[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(lights[v])
                    .setNormal(pose, 0f, 1f, 0f);
            }
        }
    }

    /** Whether any vertex has an alpha below {@link #FADED}. */
    boolean anyFaded() {
        for (int v = 0; v < vertices; v++) {
            if ((colors[v] >>> 24) < FADED) return true;
        }
        return false;
    }

    /** Set the packed light every subsequent vertex is written with. */
    public Mesh light(int packedLight) { this.light = packedLight; return this; }

    /** World-space vertex, stored camera-relative. */
    public Mesh vertex(double x, double y, double z, float u, float v, int argb) {
        // data stays exactly 5 times the length of colors because both start that way and both
        // double. They therefore grow on the same call, though each is checked on its own.
        if (floats + 5 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        if (vertices + 1 > colors.length) {
            colors = Arrays.copyOf(colors, colors.length * 2);
            lights = Arrays.copyOf(lights, lights.length * 2);
        }
        // Light is captured per vertex, so a later call to light() does not change vertices
        // already added.
        lights[vertices] = light;
        // Positions are stored as floats relative to the camera. Subtracting in double first keeps
        // precision at large world coordinates that a float could not hold exactly.
        data[floats++] = (float) (x - d.camX);
        data[floats++] = (float) (y - d.camY);
        data[floats++] = (float) (z - d.camZ);
        data[floats++] = u;
        data[floats++] = v;
        colors[vertices++] = argb;
        return this;
    }

    /** A quad emitted in explicit corner order (a,b,c,e winding); skipped when fully transparent. */
    public void quad(double ax, double ay, double az,
                     double bx, double by, double bz,
                     double cx, double cy, double cz,
                     double ex, double ey, double ez,
                     float[] uv, int argb) {
        // The whole quad is skipped, never part of it, so this method never leaves a partial quad.
        if ((argb >>> 24) == 0) return;
        vertex(ax, ay, az, uv[0], uv[1], argb);
        // uv is {u0, v0, u1, v1}: corners a, b, c and e get (u0,v0), (u1,v0), (u1,v1) and (u0,v1).
        vertex(bx, by, bz, uv[2], uv[1], argb);
        vertex(cx, cy, cz, uv[2], uv[3], argb);
        vertex(ex, ey, ez, uv[0], uv[3], argb);
    }

    /** An arbitrary-plane quad: {@code c +/- ax +/- ay}. The primitive other methods build on. */
    public void panel(double cx, double cy, double cz,
                      float axX, float axY, float axZ,
                      float ayX, float ayY, float ayZ,
                      float[] uv, int argb) {
        // Corner a is c - ax + ay, so the +ay side of the panel gets v0 and the -ax side gets u0.
        quad(cx - axX + ayX, cy - axY + ayY, cz - axZ + ayZ,
             cx + axX + ayX, cy + axY + ayY, cz + axZ + ayZ,
             cx + axX - ayX, cy + axY - ayY, cz + axZ - ayZ,
             cx - axX - ayX, cy - axY - ayY, cz - axZ - ayZ, uv, argb);
    }

    /** A square camera-facing sprite of half-size {@code size}, rotated {@code rot} radians about the view axis. */
    public void sprite(Vec3 p, float size, float rot, int argb) {
        sprite(p.x, p.y, p.z, size, size, rot, Tex.FULL, argb);
    }

    public void sprite(double x, double y, double z, float size, float rot, int argb) {
        sprite(x, y, z, size, size, rot, Tex.FULL, argb);
    }

    /** A rectangular camera-facing sprite with its own half-width, half-height and UV window. */
    public void sprite(double x, double y, double z, float halfW, float halfH,
                       float rot, float[] uv, int argb) {
        float c = Mth.cos(rot);
        float s = Mth.sin(rot);
        Vector3f r = d.right;
        Vector3f u = d.up;
        // rot turns the right axis toward up. A rot of 0 gives right * halfW and up * halfH.
        float rx = (r.x * c + u.x * s) * halfW;
        float ry = (r.y * c + u.y * s) * halfW;
        float rz = (r.z * c + u.z * s) * halfW;
        float ux = (u.x * c - r.x * s) * halfH;
        float uy = (u.y * c - r.y * s) * halfH;
        float uz = (u.z * c - r.z * s) * halfH;
        panel(x, y, z, rx, ry, rz, ux, uy, uz, uv, argb);
    }

    /**
     * A camera-facing panel standing on {@code (x, y, z)} and kept upright: its up
     * axis is world up with the view direction projected out, falling back to the
     * camera's up when looking nearly straight up or down.
     */
    public void upright(double x, double y, double z, float halfW, float height,
                        float[] uv, int argb) {
        Vector3f look = d.look;
        float ux = -look.x * look.y;
        // For a unit look vector, this is world up minus its component along look, with length
        // sqrt(1 - look.y^2).
        float uy = 1 - look.y * look.y;
        float uz = -look.z * look.y;
        float len = Mth.sqrt(ux * ux + uy * uy + uz * uz);
        // len below 0.2 means |look.y| is above about 0.98. There the projected up is too short to
        // normalise, so the camera's up is used as is.
        if (len < 0.2f) { ux = d.up.x; uy = d.up.y; uz = d.up.z; len = 1f; }
        ux /= len; uy /= len; uz /= len;
        float rx = uy * look.z - uz * look.y;
        float ry = uz * look.x - ux * look.z;
        float rz = ux * look.y - uy * look.x;
        float rl = Mth.sqrt(rx * rx + ry * ry + rz * rz);
        // A near-zero right axis means up and look are parallel, and nothing is drawn.
        if (rl < 1e-4f) return;
        rx = -rx / rl * halfW;
        ry = -ry / rl * halfW;
        rz = -rz / rl * halfW;
        // The centre sits half the height up the up axis, so the bottom edge rests on (x, y, z).
        // The up half-extent h then makes the full height equal to height.
        float h = height * 0.5f;
        panel(x + ux * h, y + uy * h, z + uz * h,
            rx, ry, rz, ux * h, uy * h, uz * h, uv, argb);
    }

    /**
     * A camera-facing strip from {@code a} to {@code b} of the given half-width,
     * coloured {@code argbA} at {@code a} and {@code argbB} at {@code b}.
     *
     * @param uAlong {@code true} maps the strip's length along the texture's U axis,
     *               otherwise along V.
     */
    public void line(Vec3 a, Vec3 b, float halfW, float[] uv, boolean uAlong, int argbA, int argbB) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        Vector3f side = d.side(a.x, a.y, a.z, dx, dy, dz, halfW);
        // Without a usable side vector, nothing is drawn.
        if (side == null) return;
        if ((argbA >>> 24) == 0 && (argbB >>> 24) == 0) return;

        if (uAlong) {
            vertex(a.x + side.x, a.y + side.y, a.z + side.z, uv[0], uv[1], argbA);
            vertex(b.x + side.x, b.y + side.y, b.z + side.z, uv[2], uv[1], argbB);
            vertex(b.x - side.x, b.y - side.y, b.z - side.z, uv[2], uv[3], argbB);
            vertex(a.x - side.x, a.y - side.y, a.z - side.z, uv[0], uv[3], argbA);
        } else {
            vertex(a.x - side.x, a.y - side.y, a.z - side.z, uv[0], uv[3], argbA);
            vertex(a.x + side.x, a.y + side.y, a.z + side.z, uv[2], uv[3], argbA);
            vertex(b.x + side.x, b.y + side.y, b.z + side.z, uv[2], uv[1], argbB);
            vertex(b.x - side.x, b.y - side.y, b.z - side.z, uv[0], uv[1], argbB);
        }
    }

    /**
     * A camera-facing strip following the first {@code n} points, with per-point
     * half-width, colour and texture coordinate {@code along}.
     */
    public void ribbon(Vec3[] pts, int n, float[] halfW, int[] argb, float[] along, boolean uAlong) {
        if (n < 2) return;
        Vector3f prev = null;
        double[] lx = new double[n], ly = new double[n], lz = new double[n];
        double[] rx = new double[n], ry = new double[n], rz = new double[n];
        for (int i = 0; i < n; i++) {
            Vec3 p = pts[i];
            // The direction at each point is the central difference of its neighbours. At the two
            // ends it falls back to a one-sided difference.
            Vec3 q0 = pts[Math.max(0, i - 1)], q1 = pts[Math.min(n - 1, i + 1)];
            Vector3f side = d.side(p.x, p.y, p.z, q1.x - q0.x, q1.y - q0.y, q1.z - q0.z, halfW[i]);
            if (side == null) {
                // No usable side here: keep the previous direction, or collapse to a point.
                side = (prev == null || prev.lengthSquared() < 1.0e-12f)
                    ? new Vector3f() : new Vector3f(prev).normalize().mul(halfW[i]);
            }
            prev = side;
            lx[i] = p.x - side.x; ly[i] = p.y - side.y; lz[i] = p.z - side.z;
            rx[i] = p.x + side.x; ry[i] = p.y + side.y; rz[i] = p.z + side.z;
        }
        for (int i = 0; i < n - 1; i++) {
            // A segment is skipped only when both of its ends are fully transparent. Skipping
            // whole segments keeps the output in quads.
            if ((argb[i] >>> 24) == 0 && (argb[i + 1] >>> 24) == 0) continue;
            if (uAlong) {
                vertex(lx[i], ly[i], lz[i], along[i], 0f, argb[i]);
                vertex(lx[i + 1], ly[i + 1], lz[i + 1], along[i + 1], 0f, argb[i + 1]);
                vertex(rx[i + 1], ry[i + 1], rz[i + 1], along[i + 1], 1f, argb[i + 1]);
                vertex(rx[i], ry[i], rz[i], along[i], 1f, argb[i]);
            } else {
                vertex(lx[i], ly[i], lz[i], 0f, along[i], argb[i]);
                vertex(lx[i + 1], ly[i + 1], lz[i + 1], 0f, along[i + 1], argb[i + 1]);
                vertex(rx[i + 1], ry[i + 1], rz[i + 1], 1f, along[i + 1], argb[i + 1]);
                vertex(rx[i], ry[i], rz[i], 1f, along[i], argb[i]);
            }
        }
    }

    /**
     * Counts a ground-parallel disc of the ring family ({@link Tex#SHOCKWAVE},
     * {@link Tex#RING_SOFT}, {@link Tex#RING_SHARP}) into {@link #rings} while
     * {@link #countRings} is set.
     */
    void noteRing(Vec3 normal) {
        if (!countRings) return;
        // The texture is matched by reference against the three ring textures.
        if (tex == Tex.SHOCKWAVE || tex == Tex.RING_SOFT || tex == Tex.RING_SHARP) {
            // Ground-parallel means |normal.y| > 0.9 * |normal|, which is within about 25.8
            // degrees of vertical. The normal need not be unit length.
            if (Math.abs(normal.y) > 0.9 * normal.length()) rings++;
        }
    }

    /** A textured disc on the plane with {@code normal}, drawn as one quad. */
    public void disc(Vec3 c, Vec3 normal, float radius, float spin, float[] uv, int argb) {
        noteRing(normal);
        // Only near-horizontal discs are reported to the audit.
        if (Ending.audit && Math.abs(normal.y) > 0.9 * normal.length()) Ending.noteFlat(this, c, false);
        quadDisc(c, normal, radius, spin, uv, argb);
    }

    /** The disc geometry itself, without ring counting or audit. */
    void quadDisc(Vec3 c, Vec3 normal, float radius, float spin, float[] uv, int argb) {
        Vector3f[] b = Draw.basis(normal);
        // Each panel axis has length radius, so the quad is 2 * radius across and its corners lie
        // radius * sqrt(2) from c.
        float cs = Mth.cos(spin) * radius, sn = Mth.sin(spin) * radius;
        Vector3f e1 = b[0], e2 = b[1];
        float ax = e1.x * cs + e2.x * sn, ay = e1.y * cs + e2.y * sn, az = e1.z * cs + e2.z * sn;
        float bx = e2.x * cs - e1.x * sn, by = e2.y * cs - e1.y * sn, bz = e2.z * cs - e1.z * sn;
        panel(c.x, c.y, c.z, ax, ay, az, bx, by, bz, uv, argb);
    }

    /**
     * A round disc on the plane with {@code normal}, built from rings and segments,
     * fading out toward its rim; the texture is tiled {@code tiles} times across it
     * and turned by {@code spin}.
     */
    public void patch(Vec3 c, Vec3 normal, float radius, float tiles, float spin, int argb) {
        Vector3f[] b = Draw.basis(normal);
        // The local rings hides the static counter inside this method. Six rings of 32 segments
        // emit 192 quads, or 768 vertices.
        int rings = 6, segs = 32;
        float cs = Mth.cos(spin), sn = Mth.sin(spin);
        for (int j = 0; j < rings; j++) {
            // radius must be non-zero, because r0 / radius here and the UV scale in patchPoint
            // divide by it.
            float r0 = radius * j / rings;
            float r1 = radius * (j + 1) / rings;
            // Alpha eases out toward the rim, one value per ring edge.
            int c0 = Draw.scaleAlpha(argb, 1f - Draw.easeIn(r0 / radius));
            int c1 = Draw.scaleAlpha(argb, 1f - Draw.easeIn(r1 / radius));
            for (int i = 0; i < segs; i++) {
                float a0 = 6.2831855F * i / segs, a1 = 6.2831855F * (i + 1) / segs;
                // On the innermost ring r0 is 0, so the first two corners meet at the centre and
                // the quad becomes a triangle.
                patchPoint(c, b, a0, r0, radius, tiles, cs, sn, c0);
                patchPoint(c, b, a1, r0, radius, tiles, cs, sn, c0);
                patchPoint(c, b, a1, r1, radius, tiles, cs, sn, c1);
                patchPoint(c, b, a0, r1, radius, tiles, cs, sn, c1);
            }
        }
    }

    private void patchPoint(Vec3 c, Vector3f[] b, float a, float r,
                            float radius, float tiles, float cs, float sn, int argb) {
        float x = Mth.cos(a) * r, y = Mth.sin(a) * r;
        // UVs are the in-plane position rotated by the spin, scaled to the diameter.
        float u = (x * cs - y * sn) / (2 * radius) * tiles;
        float v = (x * sn + y * cs) / (2 * radius) * tiles;
        vertex(c.x + b[0].x * x + b[1].x * y, c.y + b[0].y * x + b[1].y * y,
            c.z + b[0].z * x + b[1].z * y, u, v, argb);
    }

    /** A ground-parallel disc, drawn by {@link Ending#ground} with the full texture. */
    public void ground(Vec3 c, float radius, float spin, int argb) {
        noteRing(Draw.UP);
        Ending.ground(this, c, radius, spin, Tex.FULL, argb);
    }

    /** Like {@link #disc}, but reported to the audit as a flat. */
    public void flat(Vec3 c, Vec3 normal, float radius, float spin, float[] uv, int argb) {
        noteRing(normal);
        if (Ending.audit && Math.abs(normal.y) > 0.9 * normal.length()) Ending.noteFlat(this, c, true);
        quadDisc(c, normal, radius, spin, uv, argb);
    }

    /** Like {@link #ring}, but counted as a ring and reported to the audit as a flat. */
    public void flatRing(Vec3 c, Vec3 normal, float r0, float r1, int segs,
                         float u0, float uRepeat, float spin,
                         int argbInner, int argbOuter) {
        noteRing(normal);
        if (Ending.audit && Math.abs(normal.y) > 0.9 * normal.length()) Ending.noteFlat(this, c, true);
        quadRing(c, normal, r0, r1, segs, u0, uRepeat, spin, argbInner, argbOuter);
    }

    /** {@link #flat} on the ground plane with the full texture. */
    public void flat(Vec3 c, float radius, float spin, int argb) {
        noteRing(Draw.UP);
        // The up normal is vertical, so the audit needs no slope check here.
        if (Ending.audit) Ending.noteFlat(this, c, true);
        quadDisc(c, Draw.UP, radius, spin, Tex.FULL, argb);
    }

    /**
     * A textured annulus on the plane with {@code normal}, spanning radii
     * {@code r0..r1}, starting at angle {@code spin}.
     */
    public void ring(Vec3 c, Vec3 normal, float r0, float r1, int segs, float u0, float uRepeat,
                     float spin, int argbInner, int argbOuter) {
        if (Ending.audit && Math.abs(normal.y) > 0.9 * normal.length()) Ending.noteFlat(this, c, false);
        quadRing(c, normal, r0, r1, segs, u0, uRepeat, spin, argbInner, argbOuter);
    }

    /** The annulus geometry itself, without ring counting or audit. */
    void quadRing(Vec3 c, Vec3 normal, float r0, float r1, int segs, float u0, float uRepeat,
                  float spin, int argbInner, int argbOuter) {
        Vector3f[] b = Draw.basis(normal);
        // A segs of 0 or less emits nothing.
        for (int i = 0; i < segs; i++) {
            float a0 = spin + 6.2831855F * i / segs, a1 = spin + 6.2831855F * (i + 1) / segs;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each segment advances U by uRepeat / segs, so 16 segments with uRepeat 4 step it by
            // 0.25. V is 0 on the outer edge r1 and 1 on the inner edge r0.
            float ua = u0 + uRepeat * i / segs, ub = u0 + uRepeat * (i + 1) / segs;
            vertex(c.x + (b[0].x * c0 + b[1].x * s0) * r1, c.y + (b[0].y * c0 + b[1].y * s0) * r1,
                c.z + (b[0].z * c0 + b[1].z * s0) * r1, ua, 0f, argbOuter);
            vertex(c.x + (b[0].x * c1 + b[1].x * s1) * r1, c.y + (b[0].y * c1 + b[1].y * s1) * r1,
                c.z + (b[0].z * c1 + b[1].z * s1) * r1, ub, 0f, argbOuter);
            vertex(c.x + (b[0].x * c1 + b[1].x * s1) * r0, c.y + (b[0].y * c1 + b[1].y * s1) * r0,
                c.z + (b[0].z * c1 + b[1].z * s1) * r0, ub, 1f, argbInner);
            vertex(c.x + (b[0].x * c0 + b[1].x * s0) * r0, c.y + (b[0].y * c0 + b[1].y * s0) * r0,
                c.z + (b[0].z * c0 + b[1].z * s0) * r0, ua, 1f, argbInner);
        }
    }

    /** A ring arc on the plane with {@code normal}, using the basis derived from it. */
    public void arc(Vec3 c, Vec3 normal, float r0, float r1, float a0, float a1, int segs,
                    float u0, float u1, int argbA, int argbB) {
        Vector3f[] b = Draw.basis(normal);
        // Lift is 0 here, so the arc stays flat in the plane.
        arc(c, new Vec3(b[0].x, b[0].y, b[0].z), new Vec3(b[1].x, b[1].y, b[1].z), r0, r1, 0f, a0, a1, segs, u0, u1, argbA, argbB);
    }

    /**
     * A ring arc in the plane spanned by {@code e1} and {@code e2}, from angle
     * {@code a0} to {@code a1}; the outer edge is offset by {@code lift} along
     * {@code e1 x e2}. Colour and U are interpolated along the arc.
     */
    public void arc(Vec3 c, Vec3 e1, Vec3 e2, float r0, float r1, float lift, float a0, float a1,
                    int segs, float u0, float u1, int argbA, int argbB) {
        if (segs < 1 || ((argbA >>> 24) == 0 && (argbB >>> 24) == 0)) return;
        // e1 x e2 is not normalised, so lift is a true distance only when e1 and e2 are
        // perpendicular unit vectors.
        double nx = e1.y * e2.z - e1.z * e2.y;
        double ny = e1.z * e2.x - e1.x * e2.z;
        double nz = e1.x * e2.y - e1.y * e2.x;
        double lx = nx * lift, ly = ny * lift, lz = nz * lift;
        for (int i = 0; i < segs; i++) {
            float ta = (float) i / segs, tb = (float) (i + 1) / segs;
            int ca = Draw.lerpArgb(argbA, argbB, ta), cb = Draw.lerpArgb(argbA, argbB, tb);
            // Colour is interpolated per segment, so segments that reach zero alpha partway along
            // the arc are dropped one by one.
            if ((ca >>> 24) == 0 && (cb >>> 24) == 0) continue;
            float angA = Mth.lerp(ta, a0, a1), angB = Mth.lerp(tb, a0, a1);
            float ua = Mth.lerp(ta, u0, u1), ub = Mth.lerp(tb, u0, u1);
            double cA = Mth.cos(angA), sA = Mth.sin(angA), cB = Mth.cos(angB), sB = Mth.sin(angB);
            double ax = e1.x * cA + e2.x * sA, ay = e1.y * cA + e2.y * sA, az = e1.z * cA + e2.z * sA;
            double bx = e1.x * cB + e2.x * sB, by = e1.y * cB + e2.y * sB, bz = e1.z * cB + e2.z * sB;
            // Only the outer edge at r1 is lifted; the inner edge at r0 stays in the plane.
            vertex(c.x + ax * r1 + lx, c.y + ay * r1 + ly, c.z + az * r1 + lz, ua, 0f, ca);
            vertex(c.x + bx * r1 + lx, c.y + by * r1 + ly, c.z + bz * r1 + lz, ub, 0f, cb);
            vertex(c.x + bx * r0, c.y + by * r0, c.z + bz * r0, ub, 1f, cb);
            vertex(c.x + ax * r0, c.y + ay * r0, c.z + az * r0, ua, 1f, ca);
        }
    }

    /**
     * A truncated cone along {@code axis} from radius {@code r0} to {@code r1}, in
     * {@code rows} bands; colour runs from bottom to top and each band is turned by
     * {@code twist} times its height fraction.
     */
    public void tube(Vec3 base, Vec3 axis, float height, float r0, float r1, int segs, int rows,
                     float u0, float uRepeat, float v0, float vRepeat,
                     int argbBottom, int argbTop, float twist) {
        Vector3f[] b = Draw.basis(axis);
        for (int j = 0; j < rows; j++) {
            float t0 = (float) j / rows, t1 = (float) (j + 1) / rows;
            float h0 = height * t0, h1 = height * t1;
            float ra = Mth.lerp(t0, r0, r1), rb = Mth.lerp(t1, r0, r1);
            int ca = Draw.lerpArgb(argbBottom, argbTop, t0), cb = Draw.lerpArgb(argbBottom, argbTop, t1);
            if ((ca >>> 24) == 0 && (cb >>> 24) == 0) continue;
            // V is flipped: the bottom edge is at v0 + vRepeat and the top at v0. With vRepeat 1,
            // the bottom is v0 + 1.
            float va = v0 + vRepeat * (1f - t0), vb = v0 + vRepeat * (1f - t1);
            for (int i = 0; i < segs; i++) {
                float a0 = 6.2831855F * i / segs, a1 = 6.2831855F * (i + 1) / segs;
                // Each band edge is turned by twist times its height fraction. Neighbouring bands
                // therefore share edges, and the turn builds up to the full twist at the top.
                float w0 = twist * t0, w1 = twist * t1;
                float ua = u0 + uRepeat * i / segs, ub = u0 + uRepeat * (i + 1) / segs;
                // The top-edge angles go a1 then a0, so the four corners run around the quad.
                ring4(base, axis, b, a0 + w0, a1 + w0, ra, h0, ua, ub, va, ca,
                    a1 + w1, a0 + w1, rb, h1, vb, cb);
            }
        }
    }

    private void ring4(Vec3 base, Vec3 axis, Vector3f[] b, float a0, float a1,
                       float r0, float h0, float ua, float ub, float va, int ca,
                       float a2, float a3, float r1, float h1, float vb, int cb) {
        point(base, axis, b, a0, r0, h0, ua, va, ca);
        point(base, axis, b, a1, r0, h0, ub, va, ca);
        point(base, axis, b, a2, r1, h1, ub, vb, cb);
        point(base, axis, b, a3, r1, h1, ua, vb, cb);
    }

    private void point(Vec3 base, Vec3 axis, Vector3f[] b, float a, float r, float h,
                       float u, float v, int argb) {
        float c = Mth.cos(a) * r, s = Mth.sin(a) * r;
        // axis is used unnormalised here, so its length scales the height.
        vertex(base.x + axis.x * h + b[0].x * c + b[1].x * s,
            base.y + axis.y * h + b[0].y * c + b[1].y * s,
            base.z + axis.z * h + b[0].z * c + b[1].z * s, u, v, argb);
    }

    /**
     * A textured sphere, or with {@code dome} only its upper half. A positive
     * {@code rim} fades the faces turned toward the camera, leaving the edges brighter.
     */
    public void sphere(Vec3 c, float r, int rings, int segs, boolean dome,
                       float u0, float uRepeat, float v0, float vRepeat, int argb, float rim) {
        sphere(c, r, rings, segs, dome, u0, uRepeat, v0, vRepeat, argb, rim, false);
    }

    /** {@link #sphere}, optionally emitting only the segments facing the camera. */
    public void sphere(Vec3 c, float r, int rings, int segs, boolean dome,
                       float u0, float uRepeat, float v0, float vRepeat, int argb, float rim,
                       boolean frontOnly) {
        // Half of pi stops at the equator; cos(polar) stays non-negative, so the dome is the half
        // on the +y side.
        float polar = dome ? 1.5707964F : (float) Math.PI;
        for (int j = 0; j < rings; j++) {
            float p0 = polar * j / rings, p1 = polar * (j + 1) / rings;
            for (int i = 0; i < segs; i++) {
                float a0 = 6.2831855F * i / segs, a1 = 6.2831855F * (i + 1) / segs;
                if (frontOnly) {
                    // The facing test uses the outward normal at the middle of the segment.
                    // Segments seen exactly edge-on are dropped too.
                    float pm = (p0 + p1) * 0.5f, am = (a0 + a1) * 0.5f;
                    float sp = Mth.sin(pm);
                    double nx = sp * Mth.cos(am), ny = Mth.cos(pm), nz = sp * Mth.sin(am);
                    double tx = d.camX - (c.x + nx * r), ty = d.camY - (c.y + ny * r), tz = d.camZ - (c.z + nz * r);
                    if (nx * tx + ny * ty + nz * tz <= 0) continue;   // segment faces away from the camera
                }
                float ua = u0 + uRepeat * i / segs, ub = u0 + uRepeat * (i + 1) / segs;
                // V is always divided by pi, so a dome spans only half of vRepeat.
                float va = v0 + vRepeat * p0 / (float) Math.PI, vb = v0 + vRepeat * p1 / (float) Math.PI;
                spherePoint(c, r, p0, a0, ua, va, argb, rim);
                spherePoint(c, r, p0, a1, ub, va, argb, rim);
                spherePoint(c, r, p1, a1, ub, vb, argb, rim);
                spherePoint(c, r, p1, a0, ua, vb, argb, rim);
            }
        }
    }

    private void spherePoint(Vec3 c, float r, float polar, float azimuth,
                             float u, float v, int argb, float rim) {
        float sp = Mth.sin(polar);
        float nx = sp * Mth.cos(azimuth), ny = Mth.cos(polar), nz = sp * Mth.sin(azimuth);
        double x = c.x + nx * r, y = c.y + ny * r, z = c.z + nz * r;
        int color = argb;
        if (rim > 0f) {
            double vx = d.camX - x, vy = d.camY - y, vz = d.camZ - z;   // vertex to camera
            double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // facing is the absolute cosine between the normal and the view direction, so the
            // inner and outer sides fade alike. A camera at the vertex counts as head-on.
            float facing = len < 1.0e-4 ? 1f
                : (float) Math.abs((nx * vx + ny * vy + nz * vz) / len);
            float edge = 1f - facing;
            // Fade factor: with rim 1, a face seen head-on (facing 1, edge 0) keeps 15% of its
            // alpha and an edge-on face keeps all of it. With rim 0.5 the head-on face keeps 0.5 +
            // 0.5 * 0.15 = 57.5%. Rim 0 would give k = 1, which is why the block is skipped for
            // it.
            float k = 1f - rim + rim * (0.15f + 0.85f * edge * edge);
            color = Draw.scaleAlpha(argb, k);
        }
        vertex(x, y, z, u, v, color);
    }

    /**
     * A pyramid: {@code sides} walls rising from a regular polygon of circumradius
     * {@code radius} around {@code base} to an apex {@code height} above it, turned
     * by {@code spin}. Each wall is split into rows up its slope; U is tiled
     * {@code tiles} times across a wall and V scaled to keep texels square. A
     * positive {@code rim} fades the walls turned toward the camera.
     */
    public void pyramid(Vec3 base, float radius, float height, int sides,
                        float spin, float tiles, float u0, float v0, int argb, float rim) {
        // Fewer than 3 sides, a non-positive radius or height, or a fully transparent colour draws
        // nothing.
        if (sides < 3 || radius <= 0f || height <= 0f || (argb >>> 24) == 0) return;
        double px = base.x, py = base.y + height, pz = base.z;
        float edge = 2f * radius * Mth.sin((float) Math.PI / sides);
        // Slant is the wall's height from the midpoint of its base edge to the apex, using the
        // polygon's apothem radius * cos(pi / sides).
        float slant = Mth.sqrt(height * height + radius * radius * Mth.cos((float) Math.PI / sides) * Mth.cos((float) Math.PI / sides));
        // vTiles keeps texels square: U covers tiles across a base edge, and V covers the same
        // tiles per edge length up the slant. For 4 sides, radius 1 and height 1: edge = 1.414,
        // slant = sqrt(1 + 0.5) = 1.225, so vTiles = 0.866 * tiles.
        float vTiles = tiles * slant / edge;
        int rows = 4;
        for (int i = 0; i < sides; i++) {
            float a0 = spin + 6.2831855F * i / sides, a1 = spin + 6.2831855F * (i + 1) / sides;
            double ax = base.x + Mth.cos(a0) * radius, az = base.z + Mth.sin(a0) * radius;
            double bx = base.x + Mth.cos(a1) * radius, bz = base.z + Mth.sin(a1) * radius;
            double ex = bx - ax, ez = bz - az, fx = px - ax, fy = height, fz = pz - az;
            // The wall normal is the base edge crossed with the edge to the apex. The base edge
            // has no y part, which drops terms. The normal is used only for rim fading.
            double nx = -ez * fy, ny = ez * fx - ex * fz, nz = ex * fy;
            // Orient the wall normal away from the pyramid's axis.
            if (nx * ((ax + bx) * 0.5 - base.x) + nz * ((az + bz) * 0.5 - base.z) < 0) { nx = -nx; ny = -ny; nz = -nz; }
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate wall is skipped.
            if (nl < 1.0e-9) continue;
            nx /= nl; ny /= nl; nz /= nl;
            for (int j = 0; j < rows; j++) {
                float t0 = (float) j / rows, t1 = (float) (j + 1) / rows;
                // Each wall has 4 rows. At t = 1 both top corners meet at the apex, so the top row
                // is a triangle.
                pyramidPoint(base.y, ax, az, bx, bz, px, py, pz, 0f, t0, nx, ny, nz, tiles, vTiles, u0, v0, argb, rim);
                pyramidPoint(base.y, ax, az, bx, bz, px, py, pz, 1f, t0, nx, ny, nz, tiles, vTiles, u0, v0, argb, rim);
                pyramidPoint(base.y, ax, az, bx, bz, px, py, pz, 1f, t1, nx, ny, nz, tiles, vTiles, u0, v0, argb, rim);
                pyramidPoint(base.y, ax, az, bx, bz, px, py, pz, 0f, t1, nx, ny, nz, tiles, vTiles, u0, v0, argb, rim);
            }
        }
    }

    private void pyramidPoint(double by, double ax, double az, double bx, double bz,
                              double px, double py, double pz, float s, float t,
                              double nx, double ny, double nz,
                              float tiles, float vTiles, float u0, float v0, int argb, float rim) {
        double lx = ax + (bx - ax) * s, lz = az + (bz - az) * s;
        // s runs along the base edge and t runs toward the apex.
        double x = lx + (px - lx) * t, y = by + (py - by) * t, z = lz + (pz - lz) * t;
        // U narrows toward the wall's centre as the point climbs to the apex.
        float u = u0 + ((s - 0.5f) * (1f - t) + 0.5f) * tiles;
        // V goes from v0 + vTiles at the base to v0 at the apex. U spans u0 to u0 + tiles along
        // the base and reaches u0 + tiles/2 at the apex.
        float v = v0 + (1f - t) * vTiles;
        int color = argb;
        if (rim > 0f) {
            double vx = d.camX - x, vy = d.camY - y, vz = d.camZ - z;
            double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
            float facing = len < 1.0e-4 ? 1f : (float) Math.abs((nx * vx + ny * vy + nz * vz) / len);
            float edge = 1f - facing;
            color = Draw.scaleAlpha(argb, 1f - rim + rim * (0.15f + 0.85f * edge * edge));
        }
        vertex(x, y, z, u, v, color);
    }

}
