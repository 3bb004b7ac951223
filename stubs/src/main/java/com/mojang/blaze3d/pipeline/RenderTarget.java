/** Stand-in for Minecraft's RenderTarget: only what this mod uses; not the real library. */
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.textures.TextureFormat;

/** A colour and depth target of a size; nothing is drawn into it. */
public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, int width, int height, TextureFormat color, TextureFormat depth) {
        this.label = label;
        resize(width, height, color, depth);
    }

    private void resize(int width, int height, TextureFormat color, TextureFormat depth) {
        this.width = width;
        this.height = height;
        if (color != null) {
            colorTexture = new GpuTexture(label + " / Color", color, width, height);
            colorTextureView = new GpuTextureView(colorTexture);
        }
        if (depth != null) {
            depthTexture = new GpuTexture(label + " / Depth", depth, width, height);
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    /**
     * Unlike Minecraft, which frees the old buffers before it makes new ones, this stub replaces
     * both textures without closing the old ones.
     */
    public void resize(int width, int height) {
        resize(width, height, colorTexture == null ? null : colorTexture.getFormat(),
                depthTexture == null ? null : depthTexture.getFormat());
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }

    /**
     * Both copies are empty in this stub, so the target keeps its own content; in Minecraft they
     * copy the other target's colour or depth on the GPU.
     */
    public void copyColorFrom(RenderTarget other) {}
    public void copyDepthFrom(RenderTarget other) {}

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
    }
}
