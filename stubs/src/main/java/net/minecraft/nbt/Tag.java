/** Stand-in for Minecraft's Tag: only what this mod uses; not the real library. */
package net.minecraft.nbt;

public class Tag {
}
