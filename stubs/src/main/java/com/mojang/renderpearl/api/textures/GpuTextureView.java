/** Stand-in for Minecraft's GpuTextureView: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.textures;

/** A view of a texture. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }
    public int getWidth(int mip) { return texture.getWidth(mip); }
    public int getHeight(int mip) { return texture.getHeight(mip); }

    @Override
    public void close() {}
}
