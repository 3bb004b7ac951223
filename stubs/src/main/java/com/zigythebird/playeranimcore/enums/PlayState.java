/** Stand-in for the player animation library's PlayState: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.enums;

public class PlayState {
}
