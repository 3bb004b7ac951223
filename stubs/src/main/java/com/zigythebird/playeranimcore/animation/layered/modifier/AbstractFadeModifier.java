/** Stand-in for the player animation library's AbstractFadeModifier: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.animation.layered.modifier;

public class AbstractFadeModifier {
}
