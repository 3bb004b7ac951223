/** Stand-in for GeckoLib's AnimationTest: only what this mod uses; not the real library. */
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import org.jspecify.annotations.Nullable;

/** What a controller's state handler is asked with: the animatable, the frame's render state and the controller. */
public class AnimationTest<T extends GeoAnimatable> {
    private final T animatable;
    private final @Nullable GeoRenderState renderState;
    private final AnimationController<T> controller;
    private final boolean moving;

    public AnimationTest(T animatable, @Nullable GeoRenderState renderState, AnimationController<T> controller, boolean moving) {
        this.animatable = animatable;
        this.renderState = renderState;
        this.controller = controller;
        this.moving = moving;
    }

    public T animatable() {
        return animatable;
    }

    public AnimationController<T> controller() {
        return controller;
    }

    public @Nullable GeoRenderState renderState() {
        return renderState;
    }

    public boolean isMoving() {
        return moving;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }

    public void setControllerSpeed(float speed) {
        controller.setAnimationSpeed(speed);
    }

    public <D> @Nullable D getData(DataTicket<D> ticket) {
        return renderState == null ? null : renderState.getGeckolibData(ticket);
    }

    public <D> D getDataOrDefault(DataTicket<D> ticket, D defaultValue) {
        D value = getData(ticket);
        return value != null ? value : defaultValue;
    }
}
