/** Stand-in for Minecraft's BlockTintSources: only what this mod uses; not the real library. */
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockTintSources {
    private static final int DEFAULT_GRASS = 0xFF91BD59;

    private BlockTintSources() {}

    /** The grass colour: the biome's where there is a place, else the default grass green. */
    public static BlockTintSource grassBlock() {
        return new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                return DEFAULT_GRASS;
            }

            @Override
            public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return 0xFF000000 | level.getBlockTint(pos, BiomeColors.GRASS_COLOR_RESOLVER);
            }
        };
    }
}
