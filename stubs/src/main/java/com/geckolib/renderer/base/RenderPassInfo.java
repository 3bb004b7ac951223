/** Stand-in for GeckoLib's RenderPassInfo: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/** One render pass of a GeckoLib model: state, model, pose and the listeners and updaters added to it. */
public class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;
    private final BakedGeoModel model;
    private final PoseStack poseStack;
    private final PoseStack.Pose modelRenderPose;
    private final Matrix4f preRenderMatrix;
    private final int packedLight;
    private final int packedOverlay;
    private final int renderColor;
    private final boolean willRender;
    private final Map<GeoBone, List<BonePositionListener>> positionListeners = new LinkedHashMap<>();
    private final List<BoneUpdater<R>> boneUpdaters = new ArrayList<>();

    public RenderPassInfo(R renderState, BakedGeoModel model, PoseStack poseStack, PoseStack.Pose modelRenderPose,
            Matrix4f preRenderMatrix, int packedLight, int packedOverlay, int renderColor, boolean willRender) {
        this.renderState = renderState;
        this.model = model;
        this.poseStack = poseStack;
        this.modelRenderPose = modelRenderPose;
        this.preRenderMatrix = new Matrix4f(preRenderMatrix);
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
        this.renderColor = renderColor;
        this.willRender = willRender;
    }

    public R renderState() {
        return renderState;
    }

    public BakedGeoModel model() {
        return model;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public int packedLight() {
        return packedLight;
    }

    public int packedOverlay() {
        return packedOverlay;
    }

    public int renderColor() {
        return renderColor;
    }

    public boolean willRender() {
        return willRender;
    }

    public <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    /** The pose before the model's own transforms were applied. */
    public Matrix4f getPreRenderMatrixState() {
        return preRenderMatrix;
    }

    /** The pose the model is drawn in. */
    public PoseStack.Pose getModelRenderMatrixPose() {
        return modelRenderPose;
    }

    public void addBonePositionListener(GeoBone bone, BonePositionListener listener) {
        positionListeners.computeIfAbsent(bone, b -> new ArrayList<>()).add(listener);
    }

    public Map<GeoBone, List<BonePositionListener>> getBonePositionListeners() {
        return positionListeners;
    }

    public void addBoneUpdater(BoneUpdater<R> updater) {
        boneUpdaters.add(updater);
    }

    public List<BoneUpdater<R>> getBoneUpdaters() {
        return boneUpdaters;
    }

    /** Runs {@code task} with the model's bones in their posed state. */
    public void renderPosed(Runnable task) {
        task.run();
    }

    /** Told where a bone is once posed: in the world, in the model and relative to the entity. */
    @FunctionalInterface
    public interface BonePositionListener {
        void onUpdate(Vector3d worldPos, Vector3d modelPos, Vector3d localPos);
    }

    /** Changes bone snapshots during the pass. */
    @FunctionalInterface
    public interface BoneUpdater<R extends GeoRenderState> {
        void update(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots);
    }
}
