/** Stand-in for GeckoLib's BoneSnapshot: only what this mod uses; not the real library. */
package com.geckolib.animation.state;

public class BoneSnapshot {
}
