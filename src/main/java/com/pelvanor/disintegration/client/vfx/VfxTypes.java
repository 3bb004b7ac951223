package com.pelvanor.disintegration.client.vfx;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Shorthand accessors for a texture's additive and translucent render types.
 *
 * <p>The pipelines themselves live in {@link VfxRender}.
 */
public final class VfxTypes {
    private VfxTypes() {}

    /**
     * Both delegate to the Tex; this class keeps no render types itself.
     */
    public static RenderType add(Tex tex) { return tex.additive(); }

    public static RenderType alpha(Tex tex) { return tex.translucent(); }
}
