/** Stand-in for Minecraft's BlockQuadOutput: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

public interface BlockQuadOutput {
}
