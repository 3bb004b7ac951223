/** Stand-in for GeckoLib's Animation: only what this mod uses; not the real library. */
package com.geckolib.cache.animation;

public class Animation {
}
