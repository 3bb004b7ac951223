/** Stand-in for GeckoLib's GeoBone: only what this mod uses; not the real library. */
package com.geckolib.cache.model;

import com.geckolib.animation.state.BoneSnapshot;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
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

    /** Moves the pose back off this bone's pivot (the renderer draws nothing, so the pose is left as is). */
    public void translateAwayFromPivotPoint(PoseStack poseStack) {
    }

    /** Moves the pose onto this bone's pivot (the renderer draws nothing, so the pose is left as is). */
    public void translateToPivotPoint(PoseStack poseStack) {
    }
}
