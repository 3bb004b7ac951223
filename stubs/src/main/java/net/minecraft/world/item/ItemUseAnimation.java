/** Stand-in for Minecraft's ItemUseAnimation: only what this mod uses; not the real library. */
package net.minecraft.world.item;

/** The pose while an item is in use. */
public enum ItemUseAnimation { NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE }
