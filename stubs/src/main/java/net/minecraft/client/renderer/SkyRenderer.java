/** Stand-in for Minecraft's SkyRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;

/** Fills the sky's render state; draws nothing. */
public class SkyRenderer {
    public void extractRenderState(ClientLevel level, float partialTick, Camera camera, SkyRenderState state) {
    }
}
