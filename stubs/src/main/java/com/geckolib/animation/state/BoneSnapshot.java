/** Stand-in for GeckoLib's BoneSnapshot: only what this mod uses; not the real library. */
package com.geckolib.animation.state;

import com.geckolib.cache.model.GeoBone;

/** A bone's pose for one frame: rotation (radians), translation and scale. */
public class BoneSnapshot {
    private final GeoBone bone;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float translateX;
    private float translateY;
    private float translateZ;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private boolean skipRender;

    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
        this.rotX = bone.rotX();
        this.rotY = bone.rotY();
        this.rotZ = bone.rotZ();
    }

    public GeoBone getBone() {
        return bone;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotX(float v) {
        rotX = v;
    }

    public void setRotY(float v) {
        rotY = v;
    }

    public void setRotZ(float v) {
        rotZ = v;
    }

    public void setRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public float getTranslateZ() {
        return translateZ;
    }

    public void setTranslation(float x, float y, float z) {
        translateX = x;
        translateY = y;
        translateZ = z;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    /** Hides (or shows again) the bone this frame. */
    public void skipRender(boolean skip) {
        skipRender = skip;
    }

    public boolean isSkippingRender() {
        return skipRender;
    }

    /** Releases the snapshot: the bone no longer points at it. */
    public void cleanup() {
        if (bone.frameSnapshot == this) bone.frameSnapshot = null;
    }
}
