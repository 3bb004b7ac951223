/** Stand-in for Minecraft's BlockAndTintGetter: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Blocks plus the light and tint a renderer reads. */
public interface BlockAndTintGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    CardinalLighting cardinalLighting();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return 0;
    }
}
