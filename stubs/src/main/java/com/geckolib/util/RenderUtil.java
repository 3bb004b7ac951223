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

    /** Moves the pose from the model root to the bone, parents first (the renderer draws nothing, so only the bones' own steps run). */
    public static void transformToBone(PoseStack poseStack, GeoBone bone) {
        if (bone.parent() != null) transformToBone(poseStack, bone.parent());
        bone.translateToPivotPoint(poseStack);
        bone.translateAwayFromPivotPoint(poseStack);
    }
}
