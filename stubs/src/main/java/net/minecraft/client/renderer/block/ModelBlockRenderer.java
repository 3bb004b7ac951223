/** Stand-in for Minecraft's ModelBlockRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
}
