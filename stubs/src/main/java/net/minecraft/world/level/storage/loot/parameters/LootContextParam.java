/** Stand-in for Minecraft's loot context parameter key: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage.loot.parameters;

/** A named, typed value a loot roll may carry. */
public record LootContextParam<T>(String name) {
}
