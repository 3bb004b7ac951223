/** Stand-in for GeckoLib's BoneSnapshots: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

public class BoneSnapshots {
}
