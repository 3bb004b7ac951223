/** Stand-in for the player animation library's MirrorModifier: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.animation.layered.modifier;

/** Mirrors a layer left to right while enabled. */
public class MirrorModifier extends AbstractModifier {
    public boolean enabled = true;
}
