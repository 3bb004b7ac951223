/** Stand-in for the player animation library's PlayState: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.enums;

/** Whether a controller keeps playing. */
public enum PlayState {
    CONTINUE,
    STOP
}
