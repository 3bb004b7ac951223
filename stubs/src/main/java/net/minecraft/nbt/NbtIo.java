/** Stand-in for Minecraft's NbtIo: only what this mod uses; not the real library. */
package net.minecraft.nbt;

public class NbtIo {
}
