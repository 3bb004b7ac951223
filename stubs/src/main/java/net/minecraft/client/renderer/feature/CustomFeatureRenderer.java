/** Stand-in for Minecraft's CustomFeatureRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.feature;

public class CustomFeatureRenderer {
}
