/** Stand-in for Minecraft's ARGB: only what this mod uses; not the real library. */
package net.minecraft.util;

public class ARGB {
}
