/** Stand-in for Minecraft's SkyRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.level;

import org.joml.Vector3f;
import org.joml.Vector4f;

public class SkyRenderState {
    public Vector3f skyColor = new Vector3f(0.47F, 0.65F, 1.0F);
    public Vector4f sunriseAndSunsetColor;
    public float rainBrightness = 1.0F;
    public float starBrightness;
}
