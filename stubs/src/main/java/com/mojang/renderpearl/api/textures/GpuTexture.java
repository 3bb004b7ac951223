/** Stand-in for Minecraft's GpuTexture: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.textures;

/** A texture's size and format; no GPU memory behind it. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, TextureFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public TextureFormat getFormat() { return format; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
