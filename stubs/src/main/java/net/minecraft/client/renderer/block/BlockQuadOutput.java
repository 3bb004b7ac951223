/** Stand-in for Minecraft's BlockQuadOutput: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/** Takes the quads a block model emits, at an offset. */
@FunctionalInterface
public interface BlockQuadOutput {
    void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
}
