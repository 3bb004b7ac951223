/** Stand-in for Minecraft's ResourceKey: only what this mod uses; not the real library. */
package net.minecraft.resources;

public class ResourceKey<T> {
}
