/** Stand-in for Minecraft's LightmapRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
}
