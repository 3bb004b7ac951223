/** Stand-in for Fabric API's ServerEntityCombatEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.entity.event.v1;

public class ServerEntityCombatEvents {
}
