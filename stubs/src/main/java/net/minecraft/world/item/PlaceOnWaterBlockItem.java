/** Stand-in for Minecraft's PlaceOnWaterBlockItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** A block item for blocks that sit on a water surface. */
public class PlaceOnWaterBlockItem extends BlockItem {
    public PlaceOnWaterBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
