/** Stand-in for Minecraft's LootContext: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage.loot;

/** The context of one loot roll. */
public class LootContext {
}
