/** Stand-in for Minecraft's LootContextParams: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
