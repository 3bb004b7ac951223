/** Stand-in for GeckoLib's GeoCube: only what this mod uses; not the real library. */
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoQuad;
import com.mojang.blaze3d.vertex.PoseStack;

/** A cube of a bone: its faces, pivot and rotation (radians). */
public record GeoCube(GeoQuad[] quads, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
    /** Moves the pose onto the cube's pivot (the renderer draws nothing, so the pose is left as is). */
    public void translateToPivotPoint(PoseStack poseStack) {
    }

    /** Applies the cube's rotation (the renderer draws nothing, so the pose is left as is). */
    public void rotate(PoseStack poseStack) {
    }

    /** Moves the pose back off the cube's pivot (the renderer draws nothing, so the pose is left as is). */
    public void translateAwayFromPivotPoint(PoseStack poseStack) {
    }
}
