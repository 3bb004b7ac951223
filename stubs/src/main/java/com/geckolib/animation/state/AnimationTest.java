/** Stand-in for GeckoLib's AnimationTest: only what this mod uses; not the real library. */
package com.geckolib.animation.state;

public class AnimationTest<T> {
}
