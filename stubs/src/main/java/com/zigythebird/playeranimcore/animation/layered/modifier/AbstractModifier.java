/** Stand-in for the player animation library's AbstractModifier: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.animation.layered.modifier;

/** Something that changes how an animation layer plays. */
public abstract class AbstractModifier {
}
