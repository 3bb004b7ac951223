/** Stand-in for the player animation library's FirstPersonMode: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.api.firstPerson;

/** How a layer shows in first person. */
public enum FirstPersonMode {
    NONE,
    VANILLA,
    THIRD_PERSON_MODEL
}
