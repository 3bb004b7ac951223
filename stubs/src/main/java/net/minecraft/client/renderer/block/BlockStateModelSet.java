/** Stand-in for Minecraft's BlockStateModelSet: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

public class BlockStateModelSet {
}
