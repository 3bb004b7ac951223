/** Stand-in for GeckoLib's AnimatableInstanceCache: only what this mod uses; not the real library. */
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import java.util.HashMap;
import java.util.Map;

/** Holds the animation managers of one animatable, one per instance id, made on first use. */
public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public GeoAnimatable getAnimatable() {
        return animatable;
    }

    public synchronized AnimatableManager<?> getManagerForId(long id) {
        return managers.computeIfAbsent(id, k -> new AnimatableManager<>(animatable));
    }
}
