/** Stand-in for GeckoLib's GeoCube: only what this mod uses; not the real library. */
package com.geckolib.cache.model.cuboid;

public class GeoCube {
}
