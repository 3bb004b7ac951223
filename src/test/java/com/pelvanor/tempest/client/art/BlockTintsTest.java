/*
 * Checks two client art registrations. The grass slab and grass stairs must colour exactly as a
 * vanilla grass block would at the same spot. Still and flowing magiwater must resolve to one
 * fluid model whose still, flow and overlay textures are the mod's own.
 */
package com.pelvanor.tempest.client.art;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.art.GroundBlocks;
import com.pelvanor.tempest.art.SealedCaveBlocks;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** C20: the grass slab and stairs take the grass block's tint, and magiwater renders with its own sprites. */
class BlockTintsTest {
    @Test
    void grassSlabAndStairsTakeTheGrassBlocksTintWhereTheyStand() {
        ClientLevel level = Game.get().client().level;
        BlockPos pos = new BlockPos(3, 64, 5);
        // The vanilla grass tint is the reference. It is read at a fixed position in the live
        // client level, so both blocks are compared against the colour of the same biome.
        int grass = BlockTintSources.grassBlock().colorInWorld(Blocks.GRASS_BLOCK.defaultBlockState(), level, pos);
        // Only the first tint source registered for each block is checked. That source is fed the
        // block's own default state, with the same level and position used for the reference.
        assertEquals(grass, BlockColorRegistry.get(GroundBlocks.GRASS_SLAB).getFirst()
                .colorInWorld(GroundBlocks.GRASS_SLAB.defaultBlockState(), level, pos));
        assertEquals(grass, BlockColorRegistry.get(GroundBlocks.GRASS_STAIRS).getFirst()
                .colorInWorld(GroundBlocks.GRASS_STAIRS.defaultBlockState(), level, pos));
    }

    @Test
    void stillAndFlowingMagiwaterShareOneModelOfTheModsSprites() {
        // The fluid model is registered against the still fluid. The asserts that follow need it
        // to be present and to be the very same model as the flowing fluid's.
        FluidModel.Unbaked still = FluidRenderingRegistry.get(SealedCaveBlocks.MAGIWATER);
        assertNotNull(still);
        assertEquals(still, FluidRenderingRegistry.get(SealedCaveBlocks.FLOWING_MAGIWATER));
        // Texture identifiers are compared as strings. Their namespace must be the mod's, which
        // shows the model uses the mod's own sprites and not vanilla water's.
        assertEquals("pelvanor_tempest:block/magiwater_still", still.stillMaterial().texture().toString());
        assertEquals("pelvanor_tempest:block/magiwater_flow", still.flowMaterial().texture().toString());
        assertEquals("pelvanor_tempest:block/magiwater_overlay", still.overlayMaterial().texture().toString());
    }
}
