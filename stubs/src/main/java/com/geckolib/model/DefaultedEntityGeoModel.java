/** Stand-in for GeckoLib's DefaultedEntityGeoModel: only what this mod uses; not the real library. */
package com.geckolib.model;

public class DefaultedEntityGeoModel<T> {
}
