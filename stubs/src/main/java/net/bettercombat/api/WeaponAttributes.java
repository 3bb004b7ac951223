/** Stand-in for Better Combat's WeaponAttributes: only what this mod uses; not the real library. */
package net.bettercombat.api;

public class WeaponAttributes {
}
