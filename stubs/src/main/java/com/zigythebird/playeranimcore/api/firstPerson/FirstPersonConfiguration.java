/** Stand-in for the player animation library's FirstPersonConfiguration: only what this mod uses; not the real library. */
package com.zigythebird.playeranimcore.api.firstPerson;

/** Which parts show in first person: right arm, left arm, right item, left item. */
public record FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem, boolean showLeftItem) {
}
