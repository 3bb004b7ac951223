/** Stand-in for Minecraft's FogRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
