/** Stand-in for Minecraft's ItemTags: only what this mod uses; not the real library. */
package net.minecraft.tags;

public class ItemTags {
}
