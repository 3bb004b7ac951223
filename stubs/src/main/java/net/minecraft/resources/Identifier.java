/** Stand-in for Minecraft's Identifier: only what this mod uses; not the real library. */
package net.minecraft.resources;

public class Identifier {
    public static class CODEC {
    }
}
