/** Stand-in for Minecraft's BlockAndTintGetter: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter {
}
