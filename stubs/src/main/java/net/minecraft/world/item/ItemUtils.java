/** Stand-in for Minecraft's ItemUtils: only what this mod uses; not the real library. */
package net.minecraft.world.item;

public class ItemUtils {
}
