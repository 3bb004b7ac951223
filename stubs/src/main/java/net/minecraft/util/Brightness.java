/** Stand-in for Minecraft's Brightness: only what this mod uses; not the real library. */
package net.minecraft.util;

public class Brightness {
}
