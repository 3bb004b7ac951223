/** Stand-in for Better Combat's PlayerAttackHelper: only what this mod uses; not the real library. */
package net.bettercombat.logic;

public class PlayerAttackHelper {
}
