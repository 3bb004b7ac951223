/** Stand-in for Minecraft's NbtOps: only what this mod uses; not the real library. */
package net.minecraft.nbt;

public class NbtOps {
}
