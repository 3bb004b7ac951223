/** Stand-in for Fabric API's LootTableEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.loot.v3;

public class LootTableEvents {
}
