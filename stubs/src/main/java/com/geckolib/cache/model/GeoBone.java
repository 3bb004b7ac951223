/** Stand-in for GeckoLib's GeoBone: only what this mod uses; not the real library. */
package com.geckolib.cache.model;

import com.geckolib.animation.state.BoneSnapshot;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/** A bone of a baked model: name, parent, children, pivot and rest rotation (radians). */
public class GeoBone {
    private final String name;
    private final @Nullable GeoBone parent;
    private final List<GeoBone> children = new ArrayList<>();
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private final float rotX;
    private final float rotY;
    private final float rotZ;
    /** The pose the bone was given this frame, if it has been posed. */
    public @Nullable BoneSnapshot frameSnapshot;

    public GeoBone(String name, @Nullable GeoBone parent, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        this.name = name;
        this.parent = parent;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        if (parent != null) parent.children.add(this);
    }

    public String name() {
        return name;
    }

    public @Nullable GeoBone parent() {
        return parent;
    }

    public List<GeoBone> children() {
        return children;
    }

    public float pivotX() {
        return pivotX;
    }

    public float pivotY() {
        return pivotY;
    }

    public float pivotZ() {
        return pivotZ;
    }

    public float rotX() {
        return rotX;
    }

    public float rotY() {
        return rotY;
    }

    public float rotZ() {
        return rotZ;
    }

    /** Moves the pose back off this bone's pivot (pivots are in model pixels, 16 to a block). */
    public void translateAwayFromPivotPoint(PoseStack poseStack) {
        poseStack.translate(-pivotX / 16F, -pivotY / 16F, -pivotZ / 16F);
    }

    /** Moves the pose onto this bone's pivot. */
    public void translateToPivotPoint(PoseStack poseStack) {
        poseStack.translate(pivotX / 16F, pivotY / 16F, pivotZ / 16F);
    }

    /** Applies this frame's pose (or the rest pose): rotation about Z, then Y, then X, and scale. */
    public void rotateAndScale(PoseStack poseStack) {
        BoneSnapshot s = frameSnapshot;
        float rx = s != null ? s.getRotX() : rotX;
        float ry = s != null ? s.getRotY() : rotY;
        float rz = s != null ? s.getRotZ() : rotZ;
        if (rx != 0 || ry != 0 || rz != 0) poseStack.mulPose(new Quaternionf().rotationZYX(rz, ry, rx));
        if (s != null) poseStack.scale(s.getScaleX(), s.getScaleY(), s.getScaleZ());
    }

    /** Moves the pose by this frame's translation (model pixels). */
    public void translate(PoseStack poseStack) {
        BoneSnapshot s = frameSnapshot;
        if (s != null) poseStack.translate(s.getTranslateX() / 16F, s.getTranslateY() / 16F, s.getTranslateZ() / 16F);
    }
}
