/** Stand-in for Minecraft's ItemStack: only what this mod uses; not the real library. */
package net.minecraft.world.item;

public class ItemStack {
    public static class EMPTY {
    }
}
