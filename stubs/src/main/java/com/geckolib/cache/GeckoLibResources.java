/** Stand-in for GeckoLib's GeckoLibResources: only what this mod uses; not the real library. */
package com.geckolib.cache;

public class GeckoLibResources {
}
