/** Stand-in for Better Combat's WeaponRegistry: only what this mod uses; not the real library. */
package net.bettercombat.logic;

public class WeaponRegistry {
}
