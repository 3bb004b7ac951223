/** Stand-in for Better Combat's WeaponAttributes: only what this mod uses; not the real library. */
package net.bettercombat.api;

import org.jspecify.annotations.Nullable;

/** A weapon's Better Combat attacks. */
public record WeaponAttributes(Attack @Nullable [] attacks) {
    /** One attack of the combo, with the animation it plays. */
    public record Attack(@Nullable String animation) {
    }
}
