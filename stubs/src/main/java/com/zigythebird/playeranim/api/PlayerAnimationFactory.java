/** Stand-in for the player animation library's PlayerAnimationFactory: only what this mod uses; not the real library. */
package com.zigythebird.playeranim.api;

public class PlayerAnimationFactory {
}
