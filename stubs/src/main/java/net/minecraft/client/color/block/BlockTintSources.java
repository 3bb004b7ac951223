/** Stand-in for Minecraft's BlockTintSources: only what this mod uses; not the real library. */
package net.minecraft.client.color.block;

public class BlockTintSources {
}
