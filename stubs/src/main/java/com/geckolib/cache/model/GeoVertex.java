/** Stand-in for GeckoLib's GeoVertex: only what this mod uses; not the real library. */
package com.geckolib.cache.model;

/** One corner of a model quad: position in model pixels and texture coordinates. */
public record GeoVertex(float posX, float posY, float posZ, float texU, float texV) {
}
