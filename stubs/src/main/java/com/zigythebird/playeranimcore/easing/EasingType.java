/** Stand-in for the player animation library's EasingType: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.easing;

public class EasingType {
}
