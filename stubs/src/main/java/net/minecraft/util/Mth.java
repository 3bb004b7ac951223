/** Stand-in for Minecraft's Mth: only what this mod uses; not the real library. */
package net.minecraft.util;

public class Mth {
}
