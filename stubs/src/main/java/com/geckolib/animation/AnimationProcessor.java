/** Stand-in for GeckoLib's AnimationProcessor: only what this mod uses; not the real library. */
package com.geckolib.animation;

public class AnimationProcessor {
}
