/** Stand-in for Minecraft's LootTable: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
