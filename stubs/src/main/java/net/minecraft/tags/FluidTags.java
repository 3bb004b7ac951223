/** Stand-in for Minecraft's FluidTags: only what this mod uses; not the real library. */
package net.minecraft.tags;

public class FluidTags {
    public static class WATER {
    }
}
