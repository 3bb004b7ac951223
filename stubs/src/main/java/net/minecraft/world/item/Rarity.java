/** Stand-in for Minecraft's Rarity: only what this mod uses; not the real library. */
package net.minecraft.world.item;

/** How rare an item is (its name colour). */
public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }
