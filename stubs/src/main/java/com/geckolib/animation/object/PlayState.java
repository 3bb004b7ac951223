/** Stand-in for GeckoLib's PlayState: only what this mod uses; not the real library. */
package com.geckolib.animation.object;

public class PlayState {
}
