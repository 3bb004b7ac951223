/** Stand-in for GeckoLib's ControllerState: only what this mod uses; not the real library. */
package com.geckolib.animation.state;

import com.geckolib.renderer.base.GeoRenderState;
import it.unimi.dsi.fastutil.objects.Reference2DoubleMap;
import org.jspecify.annotations.Nullable;

/** A controller's state for one frame, as handed to the animation processor. */
public record ControllerState(AnimationPoint animationPoint, @Nullable AnimationPoint transitionFrom, double transitionTicks,
        double transitionTime, boolean transitioning, @Nullable Object easingOverride, GeoRenderState renderState,
        Reference2DoubleMap<?> queryValues) {
}
