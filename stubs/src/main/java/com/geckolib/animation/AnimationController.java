/** Stand-in for GeckoLib's AnimationController: only what this mod uses; not the real library. */
package com.geckolib.animation;

public class AnimationController<T> {
}
