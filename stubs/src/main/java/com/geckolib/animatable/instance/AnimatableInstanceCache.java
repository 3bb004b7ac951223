/** Stand-in for GeckoLib's AnimatableInstanceCache: only what this mod uses; not the real library. */
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
