/** Stand-in for GeckoLib's CuboidGeoBone: only what this mod uses; not the real library. */
package com.geckolib.cache.model.cuboid;

public class CuboidGeoBone {
}
