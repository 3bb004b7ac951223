/** Stand-in for Minecraft's TextureMetadataSection: only what this mod uses; not the real library. */
package net.minecraft.client.resources.metadata.texture;

public class TextureMetadataSection {
}
