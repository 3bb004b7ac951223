/*
 * Registers client renderers for the two cave lizards, both built on the shared beast renderer
 * with a "head" bone and a look picked per entity: RulerLook.look gives "ruler" for a lair ruler,
 * otherwise the lizard's own look.
 */
package com.pelvanor.tempest.client.entity.cave;

import com.pelvanor.tempest.client.entity.beast.JuraBeastRenderer;
import com.pelvanor.tempest.entity.cave.CaveLizards;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/** Cave lizard tier: Armorsaurus, Grave Lizard. */
public final class CaveLizardRenderers {
    private CaveLizardRenderers() {}

    public static void register() {
        // The two entries differ only in model name, fallback look, pitch and yaw limits and
        // cullInflate amount; the fallback string goes both into the look function and as a
        // separate argument.
        EntityRendererRegistry.register(CaveLizards.ARMORSAURUS,
                ctx -> new JuraBeastRenderer<>(ctx, "armorsaurus",
                        e -> com.pelvanor.tempest.client.entity.cave.RulerLook.look(e, "sealed_cave"), "sealed_cave", 2.0F,
                        "head", 25.0F, 40.0F)
                        .cullInflate(3.5).glowing());
        EntityRendererRegistry.register(CaveLizards.GRAVE_LIZARD,
                ctx -> new JuraBeastRenderer<>(ctx, "grave_lizard",
                        e -> com.pelvanor.tempest.client.entity.cave.RulerLook.look(e, "jura"), "jura", 2.0F, "head", 20.0F,
                        35.0F)
                        .cullInflate(4.5).glowing());
    }
}
