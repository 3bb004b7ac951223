/** Stand-in for GeckoLib's GeckoLibResources: only what this mod uses; not the real library. */
package com.geckolib.cache;

import com.geckolib.cache.animation.BakedAnimations;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** The loaded GeckoLib resources; this stand-in loads no animation files, so the cache starts empty. */
public final class GeckoLibResources {
    private static final Cache<BakedAnimations> ANIMATIONS = new Cache<>(new ConcurrentHashMap<>());

    private GeckoLibResources() {
    }

    public static Cache<BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    /** Loaded resources by id. */
    public record Cache<V>(Map<Identifier, V> cache) {
    }
}
