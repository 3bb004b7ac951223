/** Stand-in for the player animation library's FirstPersonMode: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.api.firstPerson;

public class FirstPersonMode {
}
