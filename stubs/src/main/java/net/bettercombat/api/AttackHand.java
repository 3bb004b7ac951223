/** Stand-in for Better Combat's AttackHand: only what this mod uses; not the real library. */
package net.bettercombat.api;

public class AttackHand {
}
