/** Stand-in for Minecraft's PlaceOnWaterBlockItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

public class PlaceOnWaterBlockItem {
}
