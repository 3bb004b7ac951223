/** Stand-in for Combat Roll's RollInvulnerable: only what this mod uses; not the real library. */
package net.combat_roll.api;

/** The roll invulnerability Combat Roll adds to players. */
public interface RollInvulnerable {
    void setRollInvulnerableTicks(int ticks);
}
