package com.pelvanor.tempest.client.vfx;

import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.Identifier;

/**
 * A VFX sheet, read from its PNG like any texture and loaded once per {@link Tex} on first use.
 * Its filtering and wrap come from the render type's sampler, not from here.
 */
public class VfxTexture extends SimpleTexture {

    public VfxTexture(Identifier id) {
        super(id);
    }
}
