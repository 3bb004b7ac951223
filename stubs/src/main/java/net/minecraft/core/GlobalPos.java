/** Stand-in for Minecraft's GlobalPos: only what this mod uses; not the real library. */
package net.minecraft.core;

public class GlobalPos {
}
