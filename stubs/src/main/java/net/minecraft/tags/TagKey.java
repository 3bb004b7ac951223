/** Stand-in for Minecraft's TagKey: only what this mod uses; not the real library. */
package net.minecraft.tags;

public class TagKey<T> {
}
