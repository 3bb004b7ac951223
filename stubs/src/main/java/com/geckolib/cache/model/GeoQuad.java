/** Stand-in for GeckoLib's GeoQuad: only what this mod uses; not the real library. */
package com.geckolib.cache.model;

/** One face of a cube. */
public record GeoQuad(GeoVertex[] vertices) {
}
