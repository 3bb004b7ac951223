/** Stand-in for Minecraft's RandomSource: only what this mod uses; not the real library. */
package net.minecraft.util;

public class RandomSource {
}
