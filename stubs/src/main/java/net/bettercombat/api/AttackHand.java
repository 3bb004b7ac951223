/** Stand-in for Better Combat's AttackHand: only what this mod uses; not the real library. */
package net.bettercombat.api;

/** The attack a hand is doing: the combo's attack, whether it is the off hand, and the weapon's attributes. */
public record AttackHand(WeaponAttributes.Attack attack, boolean isOffHand, WeaponAttributes attributes) {
}
