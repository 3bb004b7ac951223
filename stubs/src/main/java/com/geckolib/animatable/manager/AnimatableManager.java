/** Stand-in for GeckoLib's AnimatableManager: only what this mod uses; not the real library. */
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The controllers of one animatable instance, registered by the animatable when the manager is made. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    public AnimationController<T> getController(String name) {
        return controllers.get(name);
    }

    /** Starts a triggerable animation on the named controller, or on every controller when the name is null. */
    public boolean tryTriggerAnimation(String controllerName, String animName) {
        if (controllerName == null) {
            boolean any = false;
            for (AnimationController<T> c : controllers.values()) any |= c.tryTriggerAnimation(animName);
            return any;
        }
        AnimationController<T> c = controllers.get(controllerName);
        return c != null && c.tryTriggerAnimation(animName);
    }

    /** Stops {@code animName} (any triggered animation when null) on the named controller, or on every controller when the name is null. */
    public void stopTriggeredAnimation(String controllerName, String animName) {
        for (AnimationController<T> c : controllers.values()) {
            if (controllerName != null && !controllerName.equals(c.getName())) continue;
            if (animName == null || animName.equals(c.getTriggeredAnimationName())) c.stopTriggeredAnimation();
        }
    }

    /** Takes the controllers an animatable registers. */
    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> c : controllers) {
                if (manager.controllers.containsKey(c.getName())) {
                    throw new IllegalArgumentException("duplicate animation controller " + c.getName());
                }
                ((Map) manager.controllers).put(c.getName(), c);
            }
            return this;
        }
    }
}
