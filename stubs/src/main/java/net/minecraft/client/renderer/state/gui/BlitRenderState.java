/** Stand-in for Minecraft's BlitRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.gui;

public class BlitRenderState {
}
