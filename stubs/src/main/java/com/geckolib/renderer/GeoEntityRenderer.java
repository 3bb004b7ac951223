/** Stand-in for GeckoLib's GeoEntityRenderer: only what this mod uses; not the real library. */
package com.geckolib.renderer;

public class GeoEntityRenderer<T, U> {
}
