/** Stand-in for Combat Roll's RollInvulnerable: only what this mod uses; not the real library. */
package net.combat_roll.api;

public class RollInvulnerable {
}
