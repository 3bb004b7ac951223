/** Stand-in for Combat Roll's ServerSideRollEvents: only what this mod uses; not the real library. */
package net.combat_roll.api.event;

public class ServerSideRollEvents {
}
