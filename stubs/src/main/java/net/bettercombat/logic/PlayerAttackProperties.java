/** Stand-in for Better Combat's PlayerAttackProperties: only what this mod uses; not the real library. */
package net.bettercombat.logic;

public class PlayerAttackProperties {
}
