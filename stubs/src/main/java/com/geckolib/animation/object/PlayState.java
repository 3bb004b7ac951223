/** Stand-in for GeckoLib's PlayState: only what this mod uses; not the real library. */
package com.geckolib.animation.object;

/** Whether a controller keeps playing its animation this frame. */
public enum PlayState {
    CONTINUE,
    STOP
}
