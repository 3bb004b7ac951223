/** Stand-in for Minecraft's DynamicTexture: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.textures.TextureFormat;
import java.util.function.Supplier;

/** A texture made from an image in memory. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.texture = new GpuTexture(label.get(), TextureFormat.RGBA8, pixels.getWidth(), pixels.getHeight());
        this.textureView = new GpuTextureView(texture);
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this(label, new NativeImage(width, height, clear));
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage pixels) { this.pixels = pixels; }

    /** Sends the pixels to the texture; counted, as there is no GPU. */
    public void upload() { uploads++; }

    public int uploads() { return uploads; }

    @Override
    public void close() {
        super.close();
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
