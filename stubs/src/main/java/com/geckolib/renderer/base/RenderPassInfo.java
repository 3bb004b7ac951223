/** Stand-in for GeckoLib's RenderPassInfo: only what this mod uses; not the real library. */
package com.geckolib.renderer.base;

public class RenderPassInfo<T> {
}
