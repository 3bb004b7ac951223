/** Stand-in for the player animation library's EasingType: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.easing;

/** How a fade or transition eases. */
public enum EasingType {
    LINEAR,
    EASE_IN_OUT_SINE
}
