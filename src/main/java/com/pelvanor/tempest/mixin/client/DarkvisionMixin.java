/*
 * Gives players whose species has the darkvision perk partial night vision. After the lightmap
 * state is extracted, its night-vision intensity is raised to at least a fixed floor.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.species.Species;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
public class DarkvisionMixin {

    /**
     * Floor intensity. For example, 0.25 from a fading effect becomes 0.6, while a full 1.0 stays
     * 1.0.
     */
    private static final float DARKVISION = 0.6F;

    @Inject(method = "extract", at = @At("TAIL"))
    private void tempest$darkvision(LightmapRenderState state, float partialTicks, CallbackInfo ci) {
        // Only states flagged for update are touched, and only for a local player with the perk.
        if (!state.needsUpdate || !SpeciesClient.localHas(Species.Perk.DARKVISION)) return;
        state.nightVisionEffectIntensity = Math.max(state.nightVisionEffectIntensity, DARKVISION);
    }
}
