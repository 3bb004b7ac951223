/** Stand-in for Minecraft's NonNullList: only what this mod uses; not the real library. */
package net.minecraft.core;

public class NonNullList<T> {
}
