/** Stand-in for Minecraft's FluidRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Meshes fluids; no fluid models are loaded here, so nothing is emitted. */
public class FluidRenderer {
    private final FluidStateModelSet models;

    public FluidRenderer(FluidStateModelSet models) {
        this.models = models;
    }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState, FluidState fluidState) {}

    /** Hands out the vertex consumer for a layer. */
    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }
}
