/** Stand-in for Minecraft's CompoundTag: only what this mod uses; not the real library. */
package net.minecraft.nbt;

public class CompoundTag {
}
