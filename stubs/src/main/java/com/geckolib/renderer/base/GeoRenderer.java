/** Stand-in for GeckoLib's GeoRenderer: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

public class GeoRenderer<T, U, V> {
}
