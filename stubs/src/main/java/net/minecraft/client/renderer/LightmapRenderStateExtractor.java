/** Stand-in for Minecraft's LightmapRenderStateExtractor: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

/** Fills the lightmap's state each frame. */
public class LightmapRenderStateExtractor {
    public void extract(LightmapRenderState state, float partialTicks) {
        state.needsUpdate = true;
    }
}
