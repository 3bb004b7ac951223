/** Stand-in for GeckoLib's GeoAnimatable: only what this mod uses; not the real library. */
package com.geckolib.animatable;

public class GeoAnimatable {
}
