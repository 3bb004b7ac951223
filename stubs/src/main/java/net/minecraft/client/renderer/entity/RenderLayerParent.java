/** Stand-in for Minecraft's RenderLayerParent: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity;

public class RenderLayerParent<T, U> {
}
