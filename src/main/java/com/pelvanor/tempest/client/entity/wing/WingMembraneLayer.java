package com.pelvanor.tempest.client.entity.wing;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A GeckoLib render layer that draws a model's procedural wing membranes ({@link WingMesh}) as
 * double-sided quad grids, following the model's {@link WingSpec}.
 */
public class WingMembraneLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {

    private static final Map<BakedGeoModel, Optional<WingSpec>> SPECS = new HashMap<>();

    /** Forced poses by model file name: animation and time. */
    private static final Map<String, Forced> FORCED = new HashMap<>();

    private record Forced(String animation, double time) {}

    /** Running count of membrane quads drawn. */
    public static final AtomicInteger quadsDrawn = new AtomicInteger();

    /** Wing texture per base texture. */
    private final Map<Identifier, Identifier> textures = new HashMap<>();
    private final WingMesh.Scratch scratch = new WingMesh.Scratch();

    public WingMembraneLayer(GeoRenderer<T, O, R> renderRef) {
        super(renderRef);
    }

    /** Pins the given model's wings to one animation at a fixed time. */
    public static void forcePose(String model, String animation, double tick) {
        FORCED.put(model, new Forced(animation, tick));
    }

    public static void clearForced() {
        FORCED.clear();
    }

    public static Optional<WingSpec> spec(BakedGeoModel model, Identifier modelId) {
        return SPECS.computeIfAbsent(model, m -> WingSpec.load(Minecraft.getInstance().getResourceManager(), modelId));
    }

    private Identifier modelId(R renderState) {
        return getGeoModel().getModelResource(renderState);
    }

    /**
     * If a pose is forced for this model, registers a bone updater that applies the named animation
     * at the forced time. A lookup miss is ignored.
     */
    public void preRender(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector nodeCollector) {
        if (FORCED.isEmpty()) return;
        var modelId = modelId(renderPassInfo.renderState());
        String path = modelId.getPath();
        Forced forced = FORCED.get(path.substring(path.lastIndexOf('/') + 1));
        if (forced == null) return;
        Animation anim = animation(modelId, forced.animation);
        if (anim == null) return;
        renderPassInfo.addBoneUpdater((pass, snapshots) ->
                WingMesh.apply(pass.model(), anim, forced.time, pass.renderState(), snapshots));
    }

    /**
     * Finds the named animation in the baked animation files of the model's namespace whose path
     * matches the model's file name, or {@code null} if none has it.
     */
    public static @Nullable Animation animation(Identifier modelId, String name) {
        String path = modelId.getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        for (var e : GeckoLibResources.getBakedAnimations().cache().entrySet()) {
            Identifier k = e.getKey();
            String kp = k.getPath();
            if (k.getNamespace().equals(modelId.getNamespace())
                    && (kp.equals(file) || kp.endsWith("/" + file))) {
                Animation a = e.getValue().getAnimation(name);
                if (a != null) return a;
            }
        }
        return null;
    }

    public void submitRenderTask(
            RenderPassInfo<R> renderPassInfo,
            SubmitNodeCollector nodeCollector
    ) {
        if (!renderPassInfo.willRender() || renderPassInfo.model().isMissingno()) return;

        R renderState = renderPassInfo.renderState();
        BakedGeoModel bakedModel = renderPassInfo.model();
        Optional<WingSpec> maybeSpec = spec(bakedModel, modelId(renderState));
        if (maybeSpec.isEmpty()) return;
        WingSpec spec = maybeSpec.get();

        // The wing texture is the base texture with the spec's suffix.
        Identifier baseTexture = getTextureResource(renderState);
        Identifier texture = textures.computeIfAbsent(baseTexture, base -> {
            String p = base.getPath();
            if (p.endsWith(".png")) p = p.substring(0, p.length() - 4);
            return Identifier.fromNamespaceAndPath(base.getNamespace(), p + spec.textureSuffix() + ".png");
        });

        int packedLight = renderPassInfo.packedLight();
        int packedOverlay = renderPassInfo.packedOverlay();
        int color = renderPassInfo.renderColor();
        PoseStack poseStack = renderPassInfo.poseStack();

        poseStack.pushPose();
        // Start from the model's render pose.
        poseStack.last().set(renderPassInfo.getModelRenderMatrixPose());

        nodeCollector.submitCustomGeometry(poseStack, RenderTypes.entityCutoutCull(texture),
                (entry, vc) -> renderPassInfo.renderPosed(() -> {
                    // Build into the reused scratch buffers.
                    WingMesh.Scratch s = scratch;
                    Map<String, Vector3f> at = WingMesh.anchors(renderPassInfo.model(), spec.anchorBones(), s);
                    for (WingSpec.Wing wing : spec.wings()) {
                        for (WingSpec.Panel panel : wing.panels()) {
                            WingMesh.Grid grid = WingMesh.grid(spec, wing, panel, at, s);
                            if (grid == null) continue;
                            draw(grid, s.panel(spec, wing, panel), s, entry.pose(), vc,
                                    packedLight, packedOverlay, color);
                        }
                    }
                }));

        poseStack.popPose();
    }

    /**
     * Draws one membrane panel as double-sided quads: grid points are transformed by {@code pose},
     * normals are smoothed over the grid, and each cell is emitted once per side.
     */
    private static void draw(WingMesh.Grid g, WingMesh.Scratch.Panel b, WingMesh.Scratch s,
                             Matrix4f pose, VertexConsumer vc,
                             int packedLight, int packedOverlay, int color) {
        int n = g.cols * g.rows;
        float[] px = b.px, py = b.py, pz = b.pz;
        Vector3f t = s.t;
        for (int k = 0; k < n; k++) {
            pose.transformPosition(g.x[k], g.y[k], g.z[k], t);
            px[k] = t.x;
            py[k] = t.y;
            pz[k] = t.z;
        }

        // Per-vertex normals, smoothed over the grid; a degenerate one borrows from the neighbouring
        // row, and failing that points up.
        float[] nx = b.nx, ny = b.ny, nz = b.nz;
        for (int j = 0; j < g.rows; j++) {
            for (int i = 0; i < g.cols; i++) {
                int k = g.at(i, j);
                Vector3f fn = normal(g, px, py, pz, i, j, s);
                if (fn.lengthSquared() < 1e-14f) fn = normal(g, px, py, pz, i, j == 0 ? Math.min(1, g.rows - 1) : j - 1, s);
                if (fn.lengthSquared() < 1e-14f) fn.set(0, 1, 0);
                fn.normalize();
                nx[k] = fn.x; ny[k] = fn.y; nz[k] = fn.z;
            }
        }

        for (int j = 0; j < g.rows - 1; j++) {
            for (int i = 0; i < g.cols - 1; i++) {
                int k00 = g.at(i, j), k10 = g.at(i + 1, j);
                int k11 = g.at(i + 1, j + 1), k01 = g.at(i, j + 1);
                vertex(vc, b, g, k00, color, packedOverlay, packedLight, +1f);
                vertex(vc, b, g, k10, color, packedOverlay, packedLight, +1f);
                vertex(vc, b, g, k11, color, packedOverlay, packedLight, +1f);
                vertex(vc, b, g, k01, color, packedOverlay, packedLight, +1f);
                vertex(vc, b, g, k00, color, packedOverlay, packedLight, -1f);
                vertex(vc, b, g, k01, color, packedOverlay, packedLight, -1f);
                vertex(vc, b, g, k11, color, packedOverlay, packedLight, -1f);
                vertex(vc, b, g, k10, color, packedOverlay, packedLight, -1f);
                quadsDrawn.incrementAndGet();
            }
        }
    }

    private static void vertex(VertexConsumer vc, WingMesh.Scratch.Panel b, WingMesh.Grid g, int k, int color,
                               int packedOverlay, int packedLight, float side) {
        vc.addVertex(b.px[k], b.py[k], b.pz[k], color, g.u[k], g.v[k],
                packedOverlay, packedLight, side * b.nx[k], side * b.ny[k], side * b.nz[k]);
    }

    /**
     * Central-difference normal of the grid at (i, j), written into the scratch vector; it may be
     * near zero where the grid is degenerate.
     */
    private static Vector3f normal(WingMesh.Grid g, float[] px, float[] py, float[] pz, int i, int j, WingMesh.Scratch s) {
        int i0 = g.at(Math.max(0, i - 1), j), i1 = g.at(Math.min(g.cols - 1, i + 1), j);
        int j0 = g.at(i, Math.max(0, j - 1)), j1 = g.at(i, Math.min(g.rows - 1, j + 1));
        Vector3f du = s.du.set(px[i1] - px[i0], py[i1] - py[i0], pz[i1] - pz[i0]);
        Vector3f dv = s.dv.set(px[j1] - px[j0], py[j1] - py[j0], pz[j1] - pz[j0]);
        return du.cross(dv);    // result is stored in s.du
    }
}
