/** Stand-in for GeckoLib's GeoRenderState: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

public class GeoRenderState {
}
