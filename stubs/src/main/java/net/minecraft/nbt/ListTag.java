/** Stand-in for Minecraft's ListTag: only what this mod uses; not the real library. */
package net.minecraft.nbt;

public class ListTag {
}
