/** Stand-in for GeckoLib's GeoEntity: only what this mod uses; not the real library. */
package com.geckolib.animatable;

/** An animated entity. */
public interface GeoEntity extends GeoAnimatable {
    /** Starts the triggerable animation {@code animName} on the controller {@code controllerName}. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }

    /** Stops the triggered animation {@code animName} on the controller {@code controllerName}, if it is playing. */
    default void stopTriggeredAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName, animName);
    }
}
