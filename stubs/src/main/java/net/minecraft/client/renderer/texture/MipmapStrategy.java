/** Stand-in for Minecraft's MipmapStrategy: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

public class MipmapStrategy {
}
