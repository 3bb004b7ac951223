/** Stand-in for Minecraft's LightmapRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

public class LightmapRenderState {
    public boolean needsUpdate;
    public float nightVisionEffectIntensity;
    public float skyFactor = 1.0F;
    public Vector3f skyLightColor = new Vector3f(1.0F, 1.0F, 1.0F);
}
