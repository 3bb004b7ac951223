/** Stand-in for Minecraft's DynamicTexture: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
