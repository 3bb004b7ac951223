/** Stand-in for Minecraft's RenderType: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
