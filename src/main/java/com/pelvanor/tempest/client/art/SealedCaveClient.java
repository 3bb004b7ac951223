package com.pelvanor.tempest.client.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.SealedCaveBlocks;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;

/** The magiwater's client side: a fluid render model with its still, flow and overlay sprites. */
public final class SealedCaveClient {
    private SealedCaveClient() {}

    public static void register() {
        // The still and flowing magiwater share one model. Sprite names go through
        // PelvanorTempest.id, so they resolve under the mod's namespace.
        FluidRenderingRegistry.register(SealedCaveBlocks.MAGIWATER, SealedCaveBlocks.FLOWING_MAGIWATER,
                new FluidModel.Unbaked(
                        new Material(PelvanorTempest.id("block/magiwater_still")),
                        new Material(PelvanorTempest.id("block/magiwater_flow")),
                        new Material(PelvanorTempest.id("block/magiwater_overlay")),
                        null));
    }
}
