/** Stand-in for GeckoLib's AnimationController: only what this mod uses; not the real library. */
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import java.util.HashMap;
import java.util.Map;
import org.jspecify.annotations.Nullable;

/**
 * One animation layer of an animatable: it holds its state handler (asked each frame which
 * animation to play), its triggerable animations, the animation it is playing and its clock.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private int transitionTicks;
    private @Nullable RawAnimation currentAnimation;
    private @Nullable String triggeredAnimation;
    private double animationTime = -1;
    private double speed = 1;
    private boolean transitioning;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public AnimationController(String name, AnimationStateHandler stateHandler) {
        this(name, 0, stateHandler);
    }

    public String getName() {
        return name;
    }

    public AnimationStateHandler getStateHandler() {
        return stateHandler;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> setTransitionTicks(int ticks) {
        this.transitionTicks = ticks;
        return this;
    }

    public int getTransitionTicks() {
        return transitionTicks;
    }

    /** Starts a registered triggerable animation; false if this controller has none of that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = animName;
        setAnimation(anim);
        return true;
    }

    public @Nullable String getTriggeredAnimationName() {
        return triggeredAnimation;
    }

    /** Plays {@code animation}; a different animation than the current one restarts the clock. */
    public void setAnimation(@Nullable RawAnimation animation) {
        if (animation == null || !animation.equals(currentAnimation)) {
            transitioning = animation != null && currentAnimation != null && transitionTicks > 0;
            animationTime = animation == null ? -1 : 0;
        }
        currentAnimation = animation;
    }

    public @Nullable RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    /** Seconds into the current animation, or -1 before one starts. */
    public double getCurrentAnimationTime() {
        return animationTime;
    }

    public void setAnimationTime(double time) {
        this.animationTime = time;
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    public double getAnimationSpeed() {
        return speed;
    }

    public void setAnimationSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * Asks the state handler what to play and advances the clock by {@code seconds} (scaled by the
     * speed). A triggered animation plays over the handler's choice until stopped.
     */
    public PlayState process(AnimationTest<T> test, double seconds) {
        PlayState state = stateHandler.handle(test);
        if (triggeredAnimation != null) state = PlayState.CONTINUE;
        if (state == PlayState.STOP) {
            currentAnimation = null;
            animationTime = -1;
            transitioning = false;
        } else if (animationTime >= 0) {
            animationTime += seconds * speed;
            transitioning = false;
        }
        return state;
    }

    /** Stops a triggered animation, handing the controller back to its state handler. */
    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
    }

    /**
     * Decides, each frame, what the controller plays. The test comes untyped: the mod's handlers
     * hand it on to helpers typed for their own animatable.
     */
    @FunctionalInterface
    @SuppressWarnings("rawtypes")
    public interface AnimationStateHandler {
        PlayState handle(AnimationTest test);
    }
}
