/** Stand-in for GeckoLib's RawAnimation: only what this mod uses; not the real library. */
package com.geckolib.animation;

public class RawAnimation {
}
