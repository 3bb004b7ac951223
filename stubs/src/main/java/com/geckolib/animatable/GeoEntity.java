/** Stand-in for GeckoLib's GeoEntity: only what this mod uses; not the real library. */
package com.geckolib.animatable;

public interface GeoEntity {
}
