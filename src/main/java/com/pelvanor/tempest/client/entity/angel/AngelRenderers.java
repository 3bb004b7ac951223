/*
 * Registers the three angel renderers; each passes its model name, default look and cull reach,
 * which grows from 2.0 to 2.4 to 2.8 blocks down the list.
 */
package com.pelvanor.tempest.client.entity.angel;

import com.pelvanor.tempest.entity.angel.Angels;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public final class AngelRenderers {
    private AngelRenderers() {
    }

    public static void register() {
        EntityRendererRegistry.register(Angels.ANGEL, ctx -> new AngelRenderer<>(ctx, "angel", "white", 2.0D));
        EntityRendererRegistry.register(Angels.ARCHANGEL, ctx -> new AngelRenderer<>(ctx, "archangel", "silver", 2.4D));
        EntityRendererRegistry.register(Angels.SERAPH, ctx -> new AngelRenderer<>(ctx, "seraph", "radiant", 2.8D));
    }
}
