package com.pelvanor.tempest.client.vfx;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Shortcuts for the additive and translucent VFX render types of a texture.
 */
public final class VfxTypes {

    private VfxTypes() {
    }

    /** Additive, non-composite render type of the texture. */
    public static RenderType add(Tex tex) {
        // Passing false selects the non-composite variant.
        return tex.additive(false);
    }

    /** Translucent, non-composite render type of the texture. */
    public static RenderType alpha(Tex tex) {
        // Passing false selects the non-composite variant.
        return tex.translucent(false);
    }
}
