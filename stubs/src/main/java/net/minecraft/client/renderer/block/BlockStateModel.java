/** Stand-in for Minecraft's BlockStateModel: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;

/** A block state's baked model: its quads and particle material. */
public record BlockStateModel(List<BakedQuad> quads, Material particleMaterial) {
}
