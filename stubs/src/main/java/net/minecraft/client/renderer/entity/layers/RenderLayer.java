/** Stand-in for Minecraft's RenderLayer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
