/** Stand-in for GeckoLib's RenderUtil: only what this mod uses; not the real library. */
package com.geckolib.util;

public class RenderUtil {
}
