/** Stand-in for Minecraft's ItemLike: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item, or a block through its block item). */
public interface ItemLike {
    Item asItem();
}
