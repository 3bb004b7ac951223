/** Stand-in for Minecraft's TextureSetup: only what this mod uses; not the real library. */
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** The texture and sampler a GUI element uses. */
public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
