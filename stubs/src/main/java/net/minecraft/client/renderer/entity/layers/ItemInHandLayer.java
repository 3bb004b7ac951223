/** Stand-in for Minecraft's ItemInHandLayer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
