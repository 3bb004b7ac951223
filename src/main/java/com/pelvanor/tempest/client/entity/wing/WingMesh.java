package com.pelvanor.tempest.client.entity.wing;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The Coons blend, the gap check, and a GeckoLib pose application usable with caller-supplied
 * snapshots.
 */
public final class WingMesh {

    /**
     * Static helpers only; never instantiated.
     */
    private WingMesh() {}

    /** A panel's surface grid in model space, row-major {@code cols x rows}. */
    public static final class Grid {
        public final int cols;
        public final int rows;
        public final float[] x;
        public final float[] y;
        public final float[] z;
        /** uv as fractions of spanU/spanV. */
        public final float[] u;

        public final float[] v;

        Grid(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            int n = cols * rows;
            x = new float[n];
            y = new float[n];
            z = new float[n];
            u = new float[n];
            v = new float[n];
        }

        /**
         * Row-major index: with cols = 4, col 2 of row 1 is 1 * 4 + 2 = 6.
         */
        public int at(int col, int row) {
            return row * cols + col;
        }

        public Vector3f pos(int col, int row) {
            int k = at(col, row);
            return new Vector3f(x[k], y[k], z[k]);
        }
    }

    /**
     * Reusable buffers for the meshing path, so the Coons blend and {@link #anchors} allocate
     * only on first use. An instance is not shareable across threads or nested calls. Every
     * entry point still offers a convenience form that allocates its own.
     */
    public static final class Scratch {
        /**
         * Keyed by anchor name; it becomes the map returned by the scratch form of anchors.
         */
        final java.util.Map<String, Vector3f> at = new java.util.HashMap<>();
        final com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();
        /**
         * Identity-keyed, so two panels whose record fields compare equal still get their own
         * buffers.
         */
        final java.util.Map<WingSpec.Panel, Panel> panels = new java.util.IdentityHashMap<>();
        final float[] av3 = new float[3], bv3 = new float[3], ru3 = new float[3],
                pos = new float[3], in3 = new float[3];
        final float[] av2 = new float[2], bv2 = new float[2], ru2 = new float[2],
                uv = new float[2], in2 = new float[2];

        /** Spare vectors for callers. */
        public final Vector3f du = new Vector3f(), dv = new Vector3f(), t = new Vector3f();

        /**
         * Everything {@link #grid} needs for one panel: the coordinate arrays and the grid
         * itself, allocated once and rewritten in place.
         */
        public static final class Panel {
            final Grid grid;
            final float[][] a3, b3, r3, a2, b2, r2;
            /** Per-vertex position and normal buffers, row-major like {@link Grid}. */
            public final float[] px, py, pz, nx, ny, nz;

            /**
             * UV corner arrays are fixed here from the wing and spec seen on first use; later
             * calls for the same panel reuse them.
             */
            Panel(WingSpec spec, WingSpec.Wing wing, WingSpec.Panel p) {
                grid = new Grid(p.us().length, p.vs().length);
                a3 = new float[p.a().anchors().size()][3];
                b3 = new float[p.b().anchors().size()][3];
                r3 = new float[p.root().anchors().size()][3];
                a2 = uvs(p.a(), wing, spec);
                b2 = uvs(p.b(), wing, spec);
                r2 = uvs(p.root(), wing, spec);
                int n = grid.cols * grid.rows;
                px = new float[n];
                py = new float[n];
                pz = new float[n];
                nx = new float[n];
                ny = new float[n];
                nz = new float[n];
            }
        }

        /**
         * Returns the same Panel, and so the same Grid, on every call for this panel; a caller
         * holding an earlier grid sees it rewritten.
         */
        public Panel panel(WingSpec spec, WingSpec.Wing wing, WingSpec.Panel p) {
            return panels.computeIfAbsent(p, k -> new Panel(spec, wing, k));
        }
    }

    /** Model-space positions of the named bones; bones missing from the model are skipped. */
    public static Map<String, Vector3f> anchors(BakedGeoModel model, List<String> names) {
        Map<String, Vector3f> out = new HashMap<>();
        PoseStack ps = new PoseStack();
        for (String n : names) {
            GeoBone bone = model.getBone(n).orElse(null);
            if (bone == null) {
                continue;
            }
            // Push and pop per bone so one bone's transform never leaks into the next.
            ps.pushPose();
            RenderUtil.transformToBone(ps, bone);
            out.put(n, ps.last().pose().transformPosition(new Vector3f()));
            ps.popPose();
        }
        return out;
    }

    /**
     * {@link #anchors(BakedGeoModel, List)} into caller-held buffers. The returned map is the
     * scratch's own; hold positions out of it before the next call.
     */
    public static Map<String, Vector3f> anchors(BakedGeoModel model, List<String> names, Scratch s) {
        Map<String, Vector3f> out = s.at;
        PoseStack ps = s.poseStack;
        for (int i = 0; i < names.size(); i++) {
            String n = names.get(i);
            GeoBone bone = model.getBone(n).orElse(null);
            if (bone == null) {
                // Drops a position left from an earlier call, so a bone that has gone missing
                // reads as unresolved. Names not in this list keep whatever they held.
                out.remove(n);
                continue;
            }
            ps.pushPose();
            // Start each anchor from identity so the reused stack carries nothing over.
            ps.last().pose().identity();
            ps.last().normal().identity();
            RenderUtil.transformToBone(ps, bone);
            Vector3f v = out.computeIfAbsent(n, k -> new Vector3f());
            // The vector is reused, so it is zeroed before being transformed in place.
            ps.last().pose().transformPosition(v.set(0, 0, 0));
            ps.popPose();
        }
        return out;
    }

    /** The panel's surface grid on the Coons blend, or null if any anchor is unresolved. */
    public static @Nullable Grid grid(WingSpec spec, WingSpec.Wing wing, WingSpec.Panel p, Map<String, Vector3f> at) {
        // Allocates fresh buffers on every call; the returned grid belongs to the caller.
        return grid(spec, p, at, new Scratch.Panel(spec, wing, p), new Scratch());
    }

    /** {@link #grid(WingSpec, WingSpec.Wing, WingSpec.Panel, Map)} into caller-held scratch. */
    public static @Nullable Grid grid(WingSpec spec, WingSpec.Wing wing, WingSpec.Panel p, Map<String, Vector3f> at, Scratch s) {
        return grid(spec, p, at, s.panel(spec, wing, p), s);
    }

    private static @Nullable Grid grid(WingSpec spec, WingSpec.Panel p, Map<String, Vector3f> at, Scratch.Panel b, Scratch s) {
        // Any unresolved anchor on any edge gives null.
        if (!points(p.a(), at, b.a3) || !points(p.b(), at, b.b3) || !points(p.root(), at, b.r3)) {
            return null;
        }
        Grid g = b.grid;
        // Bow direction and depth once per panel. The offset bulges the tip edge and vanishes
        // at the root and at the a/b edges.
        float bow3 = bow(b.a3, b.b3, b.r3, p.root().s(), p.bow(), s.ru3, s.in3);
        // UVs are blended in span units rather than fractions, so the uv bow depth scales with the
        // tip chord as measured in texture units when spanU and spanV differ.
        float bow2 = bow(b.a2, b.b2, b.r2, p.root().s(), p.bow(), s.ru2, s.in2);
        for (int j = 0; j < g.rows; j++) {
            float v = p.vs()[j];
            for (int i = 0; i < g.cols; i++) {
                float u = p.us()[i];
                coons(b.a3, b.b3, b.r3, p, s.in3, bow3, u, v, s.pos, s.av3, s.bv3, s.ru3);
                coons(b.a2, b.b2, b.r2, p, s.in2, bow2, u, v, s.uv, s.av2, s.bv2, s.ru2);
                int k = g.at(i, j);
                g.x[k] = s.pos[0];
                g.y[k] = s.pos[1];
                g.z[k] = s.pos[2];
                // Back to fractions: an anchor u of 0.25 with spanU 64 blends at 16 and is stored
                // as 0.25.
                g.u[k] = s.uv[0] / spec.spanU();
                g.v[k] = s.uv[1] / spec.spanV();
            }
        }
        return g;
    }

    /**
     * Fills {@code inward} with the unit direction from the tip chord's midpoint to the root's
     * midpoint and returns the bow depth: {@code bow} times the tip chord length.
     */
    private static float bow(float[][] a, float[][] b, float[][] r, float[] sr, float bow, float[] tmp, float[] inward) {
        int d = inward.length;
        float[] a1 = a[a.length - 1], b1 = b[b.length - 1];
        float[] rm = poly(r, sr, 0.5f, tmp);
        float len = 0f, chord = 0f;
        for (int c = 0; c < d; c++) {
            inward[c] = rm[c] - (a1[c] + b1[c]) * 0.5f;
            len += inward[c] * inward[c];
            chord += (b1[c] - a1[c]) * (b1[c] - a1[c]);
        }
        len = (float) Math.sqrt(len);
        for (int c = 0; c < d; c++) {
            inward[c] = len > 1e-9f ? inward[c] / len : 0f;
        }
        return bow * (float) Math.sqrt(chord);
    }

    /** Standard Coons: ruled a->b, ruled root->tips, minus the bilinear of the four corners. */
    private static void coons(float[][] a, float[][] b, float[][] r, WingSpec.Panel p, float[] inward, float depth, float u, float v, float[] out, float[] avBuf, float[] bvBuf, float[] ruBuf) {
        int d = out.length;
        float[] av = poly(a, p.a().s(), v, avBuf);
        float[] bv = poly(b, p.b().s(), v, bvBuf);
        float[] ru = poly(r, p.root().s(), u, ruBuf);
        float[] a0 = a[0], b0 = b[0], a1 = a[a.length - 1], b1 = b[b.length - 1];
        // The tip edge is bowed along inward, zero at both of its ends.
        float sin = (float) Math.sin(Math.PI * u);
        for (int c = 0; c < d; c++) {
            float t = a1[c] * (1 - u) + b1[c] * u + inward[c] * depth * sin;
            out[c] = (1 - v) * ru[c] + v * t + (1 - u) * av[c] + u * bv[c]
                    - ((1 - u) * (1 - v) * a0[c] + u * (1 - v) * b0[c] + (1 - u) * v * a1[c] + u * v * b1[c]);
        }
    }

    /** Piecewise-linear through the anchors at their stations; the endpoints clamp. */
    private static float[] poly(float[][] pts, float[] s, float t, float[] out) {
        if (pts.length == 1) {
            System.arraycopy(pts[0], 0, out, 0, out.length);
            return out;
        }
        int i = 0;
        while (i < s.length - 1) {
            // <= takes the left segment on a station, so a station shared by two anchors
            // reproduces the left one.
            if (t <= s[i + 1] || i == s.length - 2) {
                float d = s[i + 1] - s[i];
                // A zero-length segment yields its left anchor instead of dividing by zero.
                float k = d <= 0 ? 0 : Math.clamp((t - s[i]) / d, 0f, 1f);
                for (int c = 0; c < out.length; c++) {
                    out[c] = pts[i][c] * (1 - k) + pts[i + 1][c] * k;
                }
                return out;
            }
            ++i;
        }
        // Reached only when fewer than two stations are given.
        System.arraycopy(pts[pts.length - 1], 0, out, 0, out.length);
        return out;
    }

    /**
     * Copies the edge's anchor positions in edge order; false on the first name absent from the
     * map.
     */
    private static boolean points(WingSpec.Edge e, Map<String, Vector3f> at, float[][] out) {
        for (int i = 0; i < out.length; i++) {
            Vector3f v = at.get(e.anchors().get(i));
            if (v == null) {
                return false;
            }
            out[i][0] = v.x;
            out[i][1] = v.y;
            out[i][2] = v.z;
        }
        return true;
    }

    /**
     * Converts anchor uv fractions to span units; a name not among the wing's anchors maps to (0,
     * 0).
     */
    private static float[][] uvs(WingSpec.Edge e, WingSpec.Wing wing, WingSpec spec) {
        float[][] out = new float[e.anchors().size()][];
        for (int i = 0; i < out.length; i++) {
            WingSpec.Anchor a = wing.anchors().get(e.anchors().get(i));
            out[i] = a == null ? new float[2] : new float[] {a.u() * spec.spanU(), a.v() * spec.spanV()};
        }
        return out;
    }

    /** Worst separation in px, with what it is separating. */
    public record Gap(float px, String what) {
    }

    /**
     * Worst distance in px from any anchor or panel edge to the cubes of the bones it should
     * sit on.
     */
    public static Gap gap(BakedGeoModel model, WingSpec spec) {
        Map<String, Vector3f> at = anchors(model, spec.anchorBones());
        Map<String, Matrix4f[]> boxes = new HashMap<>();
        float worst = 0f;
        String what = "";
        for (WingSpec.Wing w : spec.wings()) {
            for (WingSpec.Anchor a : w.anchors().values()) {
                Vector3f p = at.get(a.bone());
                if (p == null) {
                    // 999 marks a missing bone and ends the check at once.
                    return new Gap(999f, "anchor bone " + a.bone() + " missing");
                }
                float d = dist(model, a.on(), p, boxes);
                if (d > worst) {
                    worst = d;
                    what = "anchor " + a.bone() + " off " + a.on();
                }
            }
            for (int k = 0; k < w.panels().size(); k++) {
                WingSpec.Panel p = w.panels().get(k);
                Grid g = grid(spec, w, p, at);
                if (g == null) {
                    return new Gap(999f, w.side() + " panel " + k + ": an anchor is missing");
                }
                // Edge a is column 0, edge b the last column, the root row 0; the tip row has no
                // bones to sit on and is not checked. Edges with an empty on list are skipped.
                for (int e = 0; e < 3; e++) {
                    WingSpec.Edge edge = e == 0 ? p.a() : e == 1 ? p.b() : p.root();
                    if (edge.on().isEmpty()) {
                        continue;
                    }
                    int n = e == 2 ? g.cols : g.rows;
                    for (int i = 0; i < n; i++) {
                        Vector3f q = e == 0 ? g.pos(0, i) : e == 1 ? g.pos(g.cols - 1, i) : g.pos(i, 0);
                        float d = dist(model, edge.on(), q, boxes);
                        if (d > worst) {
                            worst = d;
                            what = w.side() + " panel " + k + " edge " + (e == 0 ? "a" : e == 1 ? "b" : "root") + " off " + edge.on();
                        }
                    }
                }
            }
        }
        return new Gap(worst, what);
    }

    /** Distance in px from a model-space point to the nearest cube on any of the bones. */
    private static float dist(BakedGeoModel model, List<String> bones, Vector3f p, Map<String, Matrix4f[]> cache) {
        float best = Float.MAX_VALUE;
        for (String name : bones) {
            Matrix4f[] mats = cache.computeIfAbsent(name, n -> cubeMatrices(model, n));
            GeoBone bone = model.getBone(name).orElse(null);
            if (bone instanceof CuboidGeoBone cb) {
                for (int c = 0; c < cb.cubes.length && c < mats.length; c++) {
                    best = Math.min(best, boxDist(cb.cubes[c], mats[c], p));
                }
            }
        }
        // Model space is 16 px per unit. 999 also stands for no cubes found on any listed bone.
        return best == Float.MAX_VALUE ? 999f : best * 16f;
    }

    /** Model-space transform of a bone to each of its cubes. */
    private static Matrix4f[] cubeMatrices(BakedGeoModel model, String name) {
        GeoBone bone = model.getBone(name).orElse(null);
        if (!(bone instanceof CuboidGeoBone cb)) {
            return new Matrix4f[0];
        }
        Matrix4f[] out = new Matrix4f[cb.cubes.length];
        PoseStack ps = new PoseStack();
        RenderUtil.transformToBone(ps, bone);
        // Same order GeckoLib uses to render a cube: bone transform, off the bone pivot, then each
        // cube's own pivot and rotation.
        bone.translateAwayFromPivotPoint(ps);
        for (int i = 0; i < out.length; i++) {
            // Push and pop per cube so one cube's rotation does not carry into the next.
            ps.pushPose();
            var cube = cb.cubes[i];
            cube.translateToPivotPoint(ps);
            cube.rotate(ps);
            cube.translateAwayFromPivotPoint(ps);
            // Copied because the stack entry is reused.
            out[i] = new Matrix4f(ps.last().pose());
            ps.popPose();
        }
        return out;
    }

    private static float boxDist(com.geckolib.cache.model.cuboid.GeoCube cube, Matrix4f m, Vector3f p) {
        // Cube-local bounds from its quad vertices; null quads are faces with no geometry. No
        // vertices at all gives MAX_VALUE, so the cube never wins.
        float x0 = Float.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = x1, z1 = x1;
        for (com.geckolib.cache.model.GeoQuad q : cube.quads()) {
            if (q == null) {
                continue;
            }
            for (com.geckolib.cache.model.GeoVertex v : q.vertices()) {
                x0 = Math.min(x0, v.posX());
                x1 = Math.max(x1, v.posX());
                y0 = Math.min(y0, v.posY());
                y1 = Math.max(y1, v.posY());
                z0 = Math.min(z0, v.posZ());
                z1 = Math.max(z1, v.posZ());
            }
        }
        if (x0 > x1) {
            return Float.MAX_VALUE;
        }
        Matrix4f inv = new Matrix4f(m);
        // A cube transform that cannot be inverted is skipped.
        if (Math.abs(inv.determinant()) < 1e-12f) {
            return Float.MAX_VALUE;
        }
        inv.invert();
        // Clamp in cube-local space, map the nearest box point back and measure in model space; a
        // point inside the box gives 0.
        Vector3f local = inv.transformPosition(new Vector3f(p));
        Vector3f q = new Vector3f(Math.clamp(local.x, x0, x1), Math.clamp(local.y, y0, y1), Math.clamp(local.z, z0, z1));
        return m.transformPosition(q).distance(p);
    }

    // ------------------------------------------------------------------------------------------
    // Pose
    // ------------------------------------------------------------------------------------------

    /** Pose a model at a time and return the snapshots made for it. */
    public static List<BoneSnapshot> pose(BakedGeoModel model, com.geckolib.cache.animation.Animation animation, double time, GeoRenderState state) {
        // Collects every snapshot created for this pose; hand the list to unpose when done.
        List<BoneSnapshot> made = new ArrayList<>();
        BoneSnapshots snaps = BoneSnapshots.createForModel(model, made);
        apply(model, animation, time, state, snaps);
        return made;
    }

    /**
     * Reset rotation, translation and scale and apply the animation at a time into
     * caller-supplied snapshots, which are reused in place.
     */
    public static void apply(BakedGeoModel model, com.geckolib.cache.animation.Animation animation, double time, GeoRenderState state, BoneSnapshots snaps) {
        // Reset first so a channel the animation does not key falls back to the rest pose instead
        // of keeping the previous pose.
        for (GeoBone bone : model.boneLookup().get().values()) {
            BoneSnapshot s = snaps.get(bone);
            s.setRotation(0, 0, 0);
            s.setTranslation(0, 0, 0);
            s.setScale(1, 1, 1);
        }
        com.geckolib.animation.state.AnimationPoint point =
                com.geckolib.animation.state.AnimationPoint.createFor(animation, null, animation.loopType(), time);
        com.geckolib.animation.state.ControllerState cs = new com.geckolib.animation.state.ControllerState(point, null, -1, 0, false, null, state, new it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap<>());
        com.geckolib.animation.AnimationProcessor.createBoneSnapshots(cs, snaps);
    }

    /** Release the snapshots made by {@link #pose}. */
    public static void unpose(List<BoneSnapshot> made) {
        for (BoneSnapshot s : made) {
            s.cleanup();
        }
    }
}
