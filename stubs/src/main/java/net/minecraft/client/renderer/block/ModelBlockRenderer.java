/** Stand-in for Minecraft's ModelBlockRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Emits a block model's quads at an offset. */
public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors colors;

    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.colors = colors;
    }

    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
                               BlockState state, BlockStateModel model, long seed) {
        for (BakedQuad quad : model.quads()) output.put(x, y, z, quad, new QuadInstance());
    }
}
