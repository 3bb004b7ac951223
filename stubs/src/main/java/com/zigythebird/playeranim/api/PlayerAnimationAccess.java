/** Stand-in for the player animation library's PlayerAnimationAccess: only what this mod uses; not the real library. */
package com.zigythebird.playeranim.api;

public class PlayerAnimationAccess {
}
