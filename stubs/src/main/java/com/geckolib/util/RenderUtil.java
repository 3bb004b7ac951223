/** Stand-in for GeckoLib's RenderUtil: only what this mod uses; not the real library. */
package com.geckolib.util;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Matrix4f;

/** Pose helpers for GeckoLib models. */
public final class RenderUtil {
    private RenderUtil() {
    }

    /** The pose relative to the root: {@code inverse(root) * pose}. */
    public static Matrix4f extractPoseFromRoot(Matrix4f pose, Matrix4f root) {
        return new Matrix4f(root).invert().mul(pose);
    }

    /**
     * Moves the pose from the model root to the bone's pivot, posed: each ancestor from the root
     * down is translated, rotated and scaled about its pivot, and the bone itself likewise, leaving
     * the pose at the bone's pivot.
     */
    public static void transformToBone(PoseStack poseStack, GeoBone bone) {
        GeoBone parent = bone.parent();
        if (parent != null) {
            transformToBone(poseStack, parent);
            parent.translateAwayFromPivotPoint(poseStack);
        }
        bone.translate(poseStack);
        bone.translateToPivotPoint(poseStack);
        bone.rotateAndScale(poseStack);
    }
}
