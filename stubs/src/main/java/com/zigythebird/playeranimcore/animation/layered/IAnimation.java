/** Stand-in for the player animation library's IAnimation: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.animation.layered;

public class IAnimation {
}
