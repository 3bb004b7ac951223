/** Stand-in for GeckoLib's GeoRenderLayer: only what this mod uses; not the real library. */
package com.geckolib.renderer.layer;

public class GeoRenderLayer<T, U, V> {
}
