/** Stand-in for Minecraft's TextureTarget: only what this mod uses; not the real library. */
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.TextureFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, TextureFormat color, TextureFormat depth) {
        super(label, width, height, color, depth);
    }

    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(label, width, height, TextureFormat.RGBA8, useDepth ? TextureFormat.DEPTH32 : null);
    }
}
