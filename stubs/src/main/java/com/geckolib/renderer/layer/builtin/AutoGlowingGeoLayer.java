/** Stand-in for GeckoLib's AutoGlowingGeoLayer: only what this mod uses; not the real library. */
package com.geckolib.renderer.layer.builtin;

public class AutoGlowingGeoLayer {
}
