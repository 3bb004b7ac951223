/** Stand-in for Minecraft's QuartPos: only what this mod uses; not the real library. */
package net.minecraft.core;

public class QuartPos {
}
