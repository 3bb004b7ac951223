/** Stand-in for Minecraft's HolderSet: only what this mod uses; not the real library. */
package net.minecraft.core;

public class HolderSet {
}
