/** Stand-in for Minecraft's HolderLookup: only what this mod uses; not the real library. */
package net.minecraft.core;

public class HolderLookup {
    public static class Provider {
    }
}
