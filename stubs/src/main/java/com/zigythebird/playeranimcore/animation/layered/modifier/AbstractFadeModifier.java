/** Stand-in for the player animation library's AbstractFadeModifier: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.easing.EasingType;

/** A fade between animations over a number of ticks. */
public class AbstractFadeModifier extends AbstractModifier {
    private final int length;
    private final EasingType easing;

    protected AbstractFadeModifier(int length, EasingType easing) {
        this.length = length;
        this.easing = easing;
    }

    public static AbstractFadeModifier standardFadeIn(int length, EasingType easing) {
        return new AbstractFadeModifier(length, easing);
    }

    public int getLength() {
        return length;
    }

    public EasingType getEasing() {
        return easing;
    }
}
