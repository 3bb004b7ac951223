/** Stand-in for Minecraft's FluidModel: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;

/** A fluid's sprites. */
public class FluidModel {
    /** The sprites before baking: still, flowing, overlay (may be null) and a tint (may be null). */
    public record Unbaked(Material stillMaterial, Material flowMaterial, Material overlayMaterial, Object tintSource) {
    }
}
