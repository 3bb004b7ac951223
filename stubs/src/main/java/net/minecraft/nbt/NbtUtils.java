/** Stand-in for Minecraft's NbtUtils: only what this mod uses; not the real library. */
package net.minecraft.nbt;

public class NbtUtils {
}
