/** Stand-in for Minecraft's BlockPlaceContext: only what this mod uses; not the real library. */
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
