/** Stand-in for Fabric API's LivingEntityRenderLayerRegistrationCallback: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;

/** Adds layers to living entity renderers as the host builds them. */
@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = Event.create(LivingEntityRenderLayerRegistrationCallback.class,
            ls -> (type, renderer, helper, context) -> {
                for (LivingEntityRenderLayerRegistrationCallback l : ls) l.registerRenderers(type, renderer, helper, context);
            });

    void registerRenderers(EntityType<?> entityType, LivingEntityRenderer entityRenderer, RegistrationHelper registrationHelper,
            EntityRendererProvider.Context context);

    /** Takes the layers a listener adds; the host hands them to the renderer being built. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> layer);
    }
}
