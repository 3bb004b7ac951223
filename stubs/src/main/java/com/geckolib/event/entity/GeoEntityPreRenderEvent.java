/** Stand-in for GeckoLib's GeoEntityPreRenderEvent: only what this mod uses; not the real library. */
package com.geckolib.event.entity;

public class GeoEntityPreRenderEvent {
}
