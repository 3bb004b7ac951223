/** Stand-in for Minecraft's Unit: only what this mod uses; not the real library. */
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
