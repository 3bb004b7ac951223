/** Stand-in for Minecraft's RenderPipelines: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

public class RenderPipelines {
}
