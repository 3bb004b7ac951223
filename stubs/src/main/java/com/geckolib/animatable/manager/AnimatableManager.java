/** Stand-in for GeckoLib's AnimatableManager: only what this mod uses; not the real library. */
package com.geckolib.animatable.manager;

public class AnimatableManager {
    public static class ControllerRegistrar {
    }
}
