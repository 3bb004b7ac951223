/** Stand-in for GeckoLib's GeoBone: only what this mod uses; not the real library. */
package com.geckolib.cache.model;

public class GeoBone {
}
