/*
 * Registers a GeckoLib renderer for each Tempest summon entity type with Fabric's
 * EntityRendererRegistry, then sets up SummonBoneFx. Each SummonRenderer takes the name that picks
 * its model through PelvanorTempest.id, plus a render scale; the shadow double uses its own
 * renderer.
 */
package com.pelvanor.tempest.client.entity;

import com.pelvanor.tempest.client.vfx.SummonBoneFx;
import com.pelvanor.tempest.entity.ModEntities;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Client wiring for the Tempest summon entities.
 */
public final class SummonRenderers {
    private SummonRenderers() {
    }

    public static void register() {
        EntityRendererRegistry.register(ModEntities.BONE_SOLDIER, ctx -> new SummonRenderer<>(ctx, "bone_soldier", 0.88f));
        EntityRendererRegistry.register(ModEntities.SHADOW_DOUBLE, ShadowDoubleRenderer::new);
        EntityRendererRegistry.register(ModEntities.TEMPEST_WOLF, ctx -> new SummonRenderer<>(ctx, "tempest_wolf", 1.0f));
        EntityRendererRegistry.register(ModEntities.DEATH_PALADIN, ctx -> new SummonRenderer<>(ctx, "death_paladin", 0.82f));
        EntityRendererRegistry.register(ModEntities.THUNDER_TIGER, ctx -> new SummonRenderer<>(ctx, "thunder_tiger", 1.0f));
        // The serpent's cull box is widened 3.7 blocks on every axis, so parts that reach past its
        // hitbox are not culled early.
        EntityRendererRegistry.register(ModEntities.WINGED_SERPENT, ctx -> new SummonRenderer<>(ctx, "winged_serpent", 1.0f)
                .cullInflate(3.7D));
        EntityRendererRegistry.register(ModEntities.MOON_RABBIT, ctx -> new SummonRenderer<>(ctx, "moon_rabbit", 1.0f));
        // Wasps and sylphides draw with entityTranslucent so the alpha in their textures blends.
        EntityRendererRegistry.register(ModEntities.ARMY_WASP, ctx -> new SummonRenderer<>(ctx, "army_wasp", 0.333f).translucent());
        EntityRendererRegistry.register(ModEntities.SYLPHIDE, ctx -> new SummonRenderer<>(ctx, "sylphide", 0.8f).translucent());
        EntityRendererRegistry.register(ModEntities.WAR_GNOME, ctx -> new SummonRenderer<>(ctx, "war_gnome", 1.0f));
        EntityRendererRegistry.register(ModEntities.PEGASUS, ctx -> new SummonRenderer<>(ctx, "pegasus", 1.0f)
                .cullInflate(2.0D));
        // Runs after every renderer is registered.
        SummonBoneFx.register();
    }
}
