/** Stand-in for Minecraft's BlockAndTintGetter: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

/** Blocks, light and tints a mesher reads. */
public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);
    int getHeight();
    int getMinY();
    LevelLightEngine getLightEngine();
    int getBrightness(LightLayer layer, BlockPos pos);
    CardinalLighting cardinalLighting();
    int getBlockTint(BlockPos pos, ColorResolver resolver);
}
