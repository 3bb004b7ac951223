/** Stand-in for Minecraft's FogRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Vector4f;

/** Works out the fog colour; draws nothing. */
public class FogRenderer {
    protected void computeFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                   float darkenWorld, Vector4f fogColor) {
    }
}
