/** Stand-in for GeckoLib's AnimationProcessor: only what this mod uses; not the real library. */
package com.geckolib.animation;

import com.geckolib.animation.state.ControllerState;
import com.geckolib.renderer.base.BoneSnapshots;

/** Turns controller states into bone poses. */
public final class AnimationProcessor {
    private AnimationProcessor() {
    }

    /**
     * Poses the snapshots from the controller state's animation. Baked clips here carry no
     * keyframes (no animation files are loaded), so the snapshots keep the pose they have.
     */
    public static void createBoneSnapshots(ControllerState state, BoneSnapshots snapshots) {
    }
}
