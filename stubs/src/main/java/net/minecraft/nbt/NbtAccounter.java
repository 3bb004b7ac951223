/** Stand-in for Minecraft's NbtAccounter: only what this mod uses; not the real library. */
package net.minecraft.nbt;

public class NbtAccounter {
}
