/** Stand-in for GeckoLib's Animation: only what this mod uses; not the real library. */
package com.geckolib.cache.animation;

/** A baked animation clip: its name, length in seconds and how it loops. */
public record Animation(String name, double length, LoopType loopType) {
    /** How a clip behaves at its end. */
    public enum LoopType {
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
