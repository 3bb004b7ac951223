/** Stand-in for Minecraft's ItemStackRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
