/** Stand-in for Minecraft's Item: only what this mod uses; not the real library. */
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
}
