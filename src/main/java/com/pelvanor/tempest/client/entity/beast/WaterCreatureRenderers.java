package com.pelvanor.tempest.client.entity.beast;

import com.pelvanor.tempest.entity.beast.AzureSprat;
import com.pelvanor.tempest.entity.beast.LanternJelly;
import com.pelvanor.tempest.entity.beast.MarshCrab;
import com.pelvanor.tempest.entity.beast.SissCarp;
import com.pelvanor.tempest.entity.beast.WaterCreatures;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Client-side registration for the Jura Tempest water creatures, all drawn with
 * {@link JuraBeastRenderer}, plus the lantern jelly glow effect.
 */
public final class WaterCreatureRenderers {
    /**
     * Holds only static registration and is never instantiated.
     */
    private WaterCreatureRenderers() {
    }

    /**
     * A null head bone with zero clamps means no head tracking for these creatures.
     */
    public static void register() {
        // Siss carp: small, no head tracking.
        EntityRendererRegistry.register(WaterCreatures.SISS_CARP,
                ctx -> new JuraBeastRenderer<>(ctx, "siss_carp", SissCarp::look,
                        "bronze", 0.25F, null, 0.0F, 0.0F).cullInflate(0.4));
        // Azure sprat: small, no head tracking.
        EntityRendererRegistry.register(WaterCreatures.AZURE_SPRAT,
                ctx -> new JuraBeastRenderer<>(ctx, "azure_sprat", AzureSprat::look,
                        "azure", 0.25F, null, 0.0F, 0.0F).cullInflate(0.3));
        // Lantern jelly: translucent, glowing amber bell.
        EntityRendererRegistry.register(WaterCreatures.LANTERN_JELLY,
                ctx -> new JuraBeastRenderer<>(ctx, "lantern_jelly", LanternJelly::look,
                        "amber", 0.5F, null, 0.0F, 0.0F).cullInflate(0.6).translucent().glowing());
        // Marsh crab: small, no head tracking.
        EntityRendererRegistry.register(WaterCreatures.MARSH_CRAB,
                ctx -> new JuraBeastRenderer<>(ctx, "marsh_crab", MarshCrab::look,
                        "mud", 0.25F, null, 0.0F, 0.0F).cullInflate(0.3));
        // This is where the glow's tick listener is registered. Each call adds another listener,
        // so this method must run only once.
        LanternJellyGlow.register();
    }
}
