/** Stand-in for GeckoLib's GeoModel: only what this mod uses; not the real library. */
package com.geckolib.model;

public class GeoModel<T> {
}
