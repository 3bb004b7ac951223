/** Stand-in for GeckoLib's BakedAnimations: only what this mod uses; not the real library. */
package com.geckolib.cache.animation;

import java.util.Map;
import org.jspecify.annotations.Nullable;

/** The clips of one animation file, by name. */
public record BakedAnimations(Map<String, Animation> animations) {
    public @Nullable Animation getAnimation(String name) {
        return animations.get(name);
    }
}
