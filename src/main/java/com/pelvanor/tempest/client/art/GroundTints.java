/*
 * Gives the grass slab and grass stairs the same grass-block tint source as the vanilla grass
 * block, so their tinted faces follow the grass colour.
 */
package com.pelvanor.tempest.client.art;

import com.pelvanor.tempest.art.GroundBlocks;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.minecraft.client.color.block.BlockTintSources;

/** Grass tint for the grass slab and stairs. */
public final class GroundTints {
    private GroundTints() {}

    public static void register() {
        BlockColorRegistry.register(List.of(BlockTintSources.grassBlock()),
                GroundBlocks.GRASS_SLAB, GroundBlocks.GRASS_STAIRS);
    }
}
