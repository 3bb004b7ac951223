package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.ToIntFunction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Wing membranes ("skins") drawn in their own pass: each skin quad is split into strips near the
 * tip joint, and corners inside that band blend from the wing bone's frame toward the tip's frame,
 * by how far the tip has folded open.
 *
 * <p>
 * The blend moves the rendered corner positions, never the parts' poses, so animators that read the
 * parts' rotations back see them unchanged.
 */
public final class SpeciesWingSkin {
    /** Width in pixels, inward from the tip joint, over which skin corners blend toward the tip. */
    static final float BAND = 3.0F;
    /** Tip turn away from its rest orientation (radians) up to which the weld stays full. */
    static final float WELD_FULL = 0.65F;
    /** Tip turn away from its rest orientation (radians) at which the weld is gone. */
    static final float WELD_NONE = 1.0F;
    /** Cut planes across the band, so each strip carries its own blend weight. */
    private static final int BAND_STEPS = 4;
    static final float THIN = 1.25F;

    /**
     * Four corners of six floats each: x, y and z in blocks (pixels / 16), then u, v and the blend
     * weight.
     */
    record Quad(float[] corners, float nx, float ny, float nz) {
    }

    /**
     * tipRestInv undoes the tip's rest transform. sign is +1 for a tip at or right of x 0 and -1
     * otherwise. weldPoints holds x, y, z triples in blocks.
     */
    record Side(ModelPart[] chain, ModelPart tip, ModelPart skin, int pass,
            Matrix4f tipRestInv, Quaternionf tipRest, float tipRestZ, float sign,
            List<Quad> quads, float[] weldPoints) {
    }
    /** Render-thread scratch. */
    private final PoseStack ps = new PoseStack();
    private final Matrix4f inner = new Matrix4f();
    private final Matrix4f tipNow = new Matrix4f();
    private final Matrix3f normalM = new Matrix3f();
    private final Quaternionf qNow = new Quaternionf();
    private final Vector3f posA = new Vector3f();
    private final Vector3f posB = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private final Vector3f ref = new Vector3f();
    private final float[] qx = new float[4];
    private final float[] qy = new float[4];
    private final float[] qz = new float[4];
    /**
     * Set per side in draw before that side's quads are emitted, and read by quad.
     */
    private float weld;
    final List<Side> sides;

    private SpeciesWingSkin(final List<Side> sides) {
        this.sides = sides;
    }

    /**
     * Builds a side for every wing path whose last part has {@code <wing>_tip} and
     * {@code <wing>_skin} children; {@code passOf} gives the render pass of each skin part. Null when
     * no side was found.
     */
    static @Nullable SpeciesWingSkin of(final ModelPart root, final List<String> skinPaths,
            final ToIntFunction<String> passOf) {
        final List<Side> sides = new ArrayList<>();
        for (final String path : skinPaths) {
            final String[] names = path.split("/");
            final ModelPart[] chain = new ModelPart[names.length];
            ModelPart at = root;
            // A missing link leaves at null, and the path is then skipped below.
            for (int i = 0; i < names.length && at != null; i++) {
                at = at.hasChild(names[i]) ? at.getChild(names[i]) : null;
                chain[i] = at;
            }
            // The last path segment names the wing, so "wings/left" expects "left_tip" and
            // "left_skin" under the part named "left".
            final String wing = names[names.length - 1];
            if (at == null || !at.hasChild(wing + "_tip") || !at.hasChild(wing + "_skin")) {
                continue;
            }
            final ModelPart tip = at.getChild(wing + "_tip");
            final ModelPart skin = at.getChild(wing + "_skin");
            final PartPose tp = tip.getInitialPose();
            // Built the way ModelPart.translateAndRotate applies a pose: pixels / 16, then Z-Y-X
            // rotation, then scale. tipNow further down then equals inner while the tip is at
            // rest.
            final Matrix4f rest = new Matrix4f()
                    .translate(tp.x() / 16F, tp.y() / 16F, tp.z() / 16F)
                    .rotate(new Quaternionf().rotationZYX(tp.zRot(), tp.yRot(), tp.xRot()))
                    .scale(tp.xScale(), tp.yScale(), tp.zScale());
            final float joint = tp.x();
            final float sign = joint >= 0 ? 1F : -1F;
            final List<Quad> quads = new ArrayList<>();
            final List<Float> welds = new ArrayList<>();
            // The visitor's pose is ignored; corners are read as the polygons' own pixel
            // coordinates.
            skin.visit(new PoseStack(), (pose, partPath, index, cube) -> {
                for (ModelPart.Polygon poly : cube.polygons) {
                    quads(poly, joint, sign, quads, welds);
                }
            });
            if (quads.isEmpty()) {
                continue;
            }
            final float[] weldPoints = new float[welds.size()];
            for (int i = 0; i < weldPoints.length; i++) {
                weldPoints[i] = welds.get(i);
            }
            sides.add(new Side(chain, tip, skin, passOf.applyAsInt(wing + "_skin"),
                    rest.invert(), new Quaternionf().rotationZYX(tp.zRot(), tp.yRot(), tp.xRot()),
                    tp.zRot(), sign, quads, weldPoints));
        }
        return sides.isEmpty() ? null : new SpeciesWingSkin(sides);
    }

    /** 0 a band's width inside the tip joint, rising to 1 at the joint and beyond. */
    private static float weight(final float x, final float joint, final float sign) {
        // With joint 10 the weight is 0 at x 7, 0.5 at x 8.5 and 1 at x 10. With sign -1 the same
        // values fall at x -7, -8.5 and -10.
        return Math.clamp(((x * sign - (Math.abs(joint) - BAND)) / BAND), 0F, 1F);
    }

    /**
     * Splits a quad into strips at the band's cut planes and gives each corner its blend weight;
     * fully welded corners are recorded for {@link #weldGap}. Degenerate and non-quad faces are
     * skipped.
     */
    private static void quads(final ModelPart.Polygon poly, final float joint, final float sign,
            final List<Quad> out, final List<Float> welds) {
        final ModelPart.Vertex[] v = poly.vertices();
        if (v.length != 4) {
            return;
        }
        // Area of the parallelogram on the edges from corner 0, in square pixels.
        final float area = new Vector3f(v[1].x() - v[0].x(), v[1].y() - v[0].y(), v[1].z() - v[0].z())
                .cross(v[3].x() - v[0].x(), v[3].y() - v[0].y(), v[3].z() - v[0].z()).length();
        if (area < 1e-4F) {
            return;
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (ModelPart.Vertex q : v) {
            minX = Math.min(minX, q.x());
            maxX = Math.max(maxX, q.x());
        }
        // A sorted set, so equal cut positions merge and strips come out in ascending X.
        final TreeSet<Float> cuts = new TreeSet<>();
        cuts.add(minX);
        cuts.add(maxX);
        // A quad with no width in X gets no cuts and becomes a single strip with xa equal to xb.
        if (maxX - minX > 1e-4F) {
            for (int k = 0; k <= BAND_STEPS; k++) {
                // With joint 10 the cuts are 7, 7.75, 8.5, 9.25 and 10. Only cuts strictly inside
                // the quad are kept.
                final float x = sign * (Math.abs(joint) - BAND + BAND * k / BAND_STEPS);
                if (x > minX && x < maxX) {
                    cuts.add(x);
                }
            }
        }
        final Float[] xs = cuts.toArray(Float[]::new);
        final int strips = Math.max(1, xs.length - 1);
        for (int s = 0; s < strips; s++) {
            final float xa = xs[s];
            final float xb = xs.length > 1 ? xs[s + 1] : xs[s];
            final float[] c = new float[4 * 6];
            for (int i = 0; i < 4; i++) {
                final ModelPart.Vertex q = v[i];
                final ModelPart.Vertex nb = v[(i + 1) % 4];
                final ModelPart.Vertex pv = v[(i + 3) % 4];
                // The partner is the neighbour across the longer X span, so each corner slides
                // along its X-running edge.
                final ModelPart.Vertex partner = Math.abs(nb.x() - q.x()) > Math.abs(pv.x() - q.x()) ? nb : pv;
                // Corners on the low-X half move to the strip's left cut, the others to its right
                // cut.
                final float x = q.x() <= (minX + maxX) / 2F ? xa : xb;
                final float d = partner.x() - q.x();
                // A partner at the same X gives t 0, leaving the corner where it is.
                final float t = Math.abs(d) < 1e-6F ? 0F : (x - q.x()) / d;
                final int o = i * 6;
                c[o] = (q.x() + (partner.x() - q.x()) * t) / 16F;
                c[o + 1] = (q.y() + (partner.y() - q.y()) * t) / 16F;
                c[o + 2] = (q.z() + (partner.z() - q.z()) * t) / 16F;
                c[o + 3] = q.u() + (partner.u() - q.u()) * t;
                c[o + 4] = q.v() + (partner.v() - q.v()) * t;
                // The weight is taken in pixels, so the corner's block position is scaled back by
                // 16.
                c[o + 5] = weight(c[o] * 16F, joint, sign);
                if (c[o + 5] >= 1F) {
                    welds.add(c[o]);
                    welds.add(c[o + 1]);
                    welds.add(c[o + 2]);
                }
            }
            out.add(new Quad(c, poly.normal().x(), poly.normal().y(), poly.normal().z()));
        }
    }

    public int wings() {
        return sides.size();
    }

    /** Hides the skin parts. */
    void hide() {
        for (Side s : sides) {
            s.skin.visible = false;
        }
    }

    /** Whether any skin renders in {@code pass}. */
    boolean has(final int pass) {
        for (Side s : sides) {
            if (s.pass == pass) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws this pass's skins whose whole bone chain is visible, posed along the chain and blended
     * toward the tip.
     */
    void draw(final PoseStack.Pose base, final VertexConsumer vc, final int pass,
            final int light, final int overlay, final int color) {
        for (Side s : sides) {
            if (s.pass != pass || !visible(s)) {
                continue;
            }
            ps.pushPose();
            // Starts from the caller's pose, so the chain is posed in the same space as the model.
            ps.last().set(base);
            for (ModelPart part : s.chain) {
                part.translateAndRotate(ps);
            }
            // The bone frame is captured before the tip is applied. The normal matrix is taken
            // from this same frame.
            inner.set(ps.last().pose());
            normalM.set(ps.last().normal());
            s.tip.translateAndRotate(ps);
            // This is the tip's current transform relative to its rest. At rest it equals inner,
            // so blending moves nothing.
            tipNow.set(ps.last().pose()).mul(s.tipRestInv);
            // Popped so the shared stack is empty for the next side.
            ps.popPose();
            weld = weld(s);
            for (Quad q : s.quads) {
                quad(q, vc, light, overlay, color);
            }
        }
    }

    /**
     * How strongly the skin is welded to its tip: 0 unless the tip has opened past its rest Z
     * rotation, easing in over {@link #OPEN_EASE}, and fading from {@link #WELD_FULL} to
     * {@link #WELD_NONE} of turn away from the tip's rest orientation.
     */
    float weld(final Side s) {
        final ModelPart t = s.tip;
        // The sign mirrors the two sides, so opening is positive on both. Zero or a turn the other
        // way gives no weld.
        final float open = -(t.zRot - s.tipRestZ) * s.sign;
        if (open <= 0F) {
            return 0F;
        }
        // Angle between the tip's current and rest orientations.
        qNow.rotationZYX(t.zRot, t.yRot, t.xRot);
        // abs treats q and -q as the same rotation. min(1) keeps rounding from pushing acos past
        // 1.
        final float turn = 2F * (float) Math.acos(Math.min(1F, Math.abs(qNow.dot(s.tipRest))));
        // With the current constants the fade is 1 up to a turn of 0.65, 0.5 at 0.825 and 0 from
        // 1.0. An opening of 0.03 halves the result.
        return Math.min(1F, open / OPEN_EASE) * Math.clamp((1F - turn) / (WELD_NONE - WELD_FULL), 0F, 1F);
    }
    /** Opening (radians) over which the weld eases in. */
    static final float OPEN_EASE = 0.06F;

    private static boolean visible(final Side s) {
        for (ModelPart part : s.chain) {
            if (!part.visible) {
                return false;
            }
        }
        return true;
    }

    /** Emits one skin quad, each corner blended between the bone and the tip by its weight. */
    private void quad(final Quad q, final VertexConsumer vc, final int light, final int overlay,
            final int color) {
        final float[] c = q.corners;
        for (int i = 0; i < 4; i++) {
            final int o = i * 6;
            inner.transformPosition(c[o], c[o + 1], c[o + 2], posA);
            // A corner weight of 0, or no weld, skips the tip transform.
            final float w = c[o + 5] * weld;
            if (w > 0F) {
                tipNow.transformPosition(c[o], c[o + 1], c[o + 2], posB);
                posA.lerp(posB, w);
            }
            qx[i] = posA.x;
            qy[i] = posA.y;
            qz[i] = posA.z;
        }
        // The normal follows the deformed quad, kept on the side of the transformed original normal,
        // which also stands in when the quad has collapsed.
        normalM.transform(ref.set(q.nx, q.ny, q.nz));
        // The cross product of the diagonals 0→2 and 1→3 gives the normal of a quad that is no
        // longer flat.
        posA.set(qx[2] - qx[0], qy[2] - qy[0], qz[2] - qz[0]);
        posB.set(qx[3] - qx[1], qy[3] - qy[1], qz[3] - qz[1]);
        posA.cross(posB, normal);
        if (normal.lengthSquared() < 1e-14F) {
            normal.set(ref);
        }
        normal.normalize();
        if (normal.dot(ref) < 0F) {
            normal.negate();
        }
        for (int i = 0; i < 4; i++) {
            final int o = i * 6;
            vc.addVertex(qx[i], qy[i], qz[i], color, c[o + 3], c[o + 4], overlay, light,
                    normal.x, normal.y, normal.z);
        }
    }

    /**
     * The largest XZ distance, in pixels, from a fully welded skin corner to the tip's own cubes,
     * measured in the tip's rest frame; 999 when the tip has no cubes of its own.
     */
    public float weldGap() {
        float worst = 0F;
        for (Side s : sides) {
            // Only cubes on the tip part itself count, not its children.
            final List<ModelPart.Cube> tipCubes = new ArrayList<>();
            s.tip.visit(new PoseStack(), (pose, path, index, cube) -> {
                if (path.isEmpty()) {
                    tipCubes.add(cube);
                }
            });
            final float[] w = s.weldPoints;
            for (int i = 0; i + 2 < w.length; i += 3) {
                final Vector3f q = s.tipRestInv.transformPosition(w[i], w[i + 1], w[i + 2], new Vector3f());
                // The transform works in blocks, so this scales the point back to pixels.
                q.mul(16F);
                float best = Float.MAX_VALUE;
                for (ModelPart.Cube c : tipCubes) {
                    // Distance to the cube's footprint in X and Z only; a point over the cube
                    // gives 0.
                    final float dx = Math.max(Math.max(c.minX - q.x, q.x - c.maxX), 0F);
                    final float dz = Math.max(Math.max(c.minZ - q.z, q.z - c.maxZ), 0F);
                    best = Math.min(best, (float) Math.sqrt(dx * dx + dz * dz));
                }
                worst = Math.max(worst, best == Float.MAX_VALUE ? 999F : best);
            }
        }
        return worst;
    }
}
