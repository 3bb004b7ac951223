/** Stand-in for Minecraft's Interval: only what this mod uses; not the real library. */
package net.minecraft.util;

public class Interval {
}
