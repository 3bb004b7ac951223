/** Stand-in for Minecraft's BiomeTags: only what this mod uses; not the real library. */
package net.minecraft.tags;

public class BiomeTags {
}
