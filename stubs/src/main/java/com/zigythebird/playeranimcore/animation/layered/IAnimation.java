/** Stand-in for the player animation library's IAnimation: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.animation.layered;

/** An animation layer of a player. */
public interface IAnimation {
    boolean isActive();
}
