/** Stand-in for Better Combat's PlayerAttackProperties: only what this mod uses; not the real library. */
package net.bettercombat.logic;

/** The combo state Better Combat adds to players. */
public interface PlayerAttackProperties {
    int getComboCount();
}
