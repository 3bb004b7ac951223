/** Stand-in for Minecraft's Util: only what this mod uses; not the real library. */
package net.minecraft.util;

public class Util {
}
