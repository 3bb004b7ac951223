/** Stand-in for GeckoLib's GeckoLibUtil: only what this mod uses; not the real library. */
package com.geckolib.util;

public class GeckoLibUtil {
}
