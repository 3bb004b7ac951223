/** Stand-in for Minecraft's KeyMapping: only what this mod uses; not the real library. */
package net.minecraft.client;

public class KeyMapping {
    public static class Category {
    }
}
