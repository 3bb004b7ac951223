/** Stand-in for GeckoLib's AnimationPoint: only what this mod uses; not the real library. */
package com.geckolib.animation.state;

import com.geckolib.cache.animation.Animation;
import org.jspecify.annotations.Nullable;

/** A point in an animation: the clip, how it loops and the time into it (seconds). */
public record AnimationPoint(Animation animation, @Nullable AnimationPoint previous, Animation.LoopType loopType, double time) {
    public static AnimationPoint createFor(Animation animation, @Nullable AnimationPoint previous, Animation.LoopType loopType, double time) {
        return new AnimationPoint(animation, previous, loopType, time);
    }
}
