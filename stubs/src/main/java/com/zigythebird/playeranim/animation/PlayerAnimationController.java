/** Stand-in for the player animation library's PlayerAnimationController: only what this mod uses; not the real library. */
package com.zigythebird.playeranim.animation;

public class PlayerAnimationController {
}
