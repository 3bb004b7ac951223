/** Stand-in for GeckoLib's GeoCube: only what this mod uses; not the real library. */
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoQuad;
import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

/** A cube of a bone: its faces, pivot and rotation (radians). */
public record GeoCube(GeoQuad[] quads, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
    /** Moves the pose onto the cube's pivot (model pixels, 16 to a block). */
    public void translateToPivotPoint(PoseStack poseStack) {
        poseStack.translate(pivotX / 16F, pivotY / 16F, pivotZ / 16F);
    }

    /** Applies the cube's rotation: about Z, then Y, then X. */
    public void rotate(PoseStack poseStack) {
        if (rotX != 0 || rotY != 0 || rotZ != 0) poseStack.mulPose(new Quaternionf().rotationZYX(rotZ, rotY, rotX));
    }

    /** Moves the pose back off the cube's pivot. */
    public void translateAwayFromPivotPoint(PoseStack poseStack) {
        poseStack.translate(-pivotX / 16F, -pivotY / 16F, -pivotZ / 16F);
    }
}
