/** Stand-in for Minecraft's TextureMetadataSection: only what this mod uses; not the real library. */
package net.minecraft.client.resources.metadata.texture;

import net.minecraft.client.renderer.texture.MipmapStrategy;

/** A texture's blur, clamp and mipmap settings. */
public record TextureMetadataSection(boolean blur, boolean clamp, MipmapStrategy mipmapStrategy, float alphaCutoffBias) {
}
