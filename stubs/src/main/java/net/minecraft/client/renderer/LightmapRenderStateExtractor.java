/** Stand-in for Minecraft's LightmapRenderStateExtractor: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class LightmapRenderStateExtractor {
}
