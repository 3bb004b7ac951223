/** Stand-in for Better Combat's BetterCombatClientEvents: only what this mod uses; not the real library. */
package net.bettercombat.api.client;

public class BetterCombatClientEvents {
}
