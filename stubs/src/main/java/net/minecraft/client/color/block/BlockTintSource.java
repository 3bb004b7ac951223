/** Stand-in for Minecraft's BlockTintSource: only what this mod uses; not the real library. */
package net.minecraft.client.color.block;

public interface BlockTintSource {
}
