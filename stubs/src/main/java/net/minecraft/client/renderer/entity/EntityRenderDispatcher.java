/** Stand-in for Minecraft's EntityRenderDispatcher: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * The renderer for each entity type, made from the registered providers on first use; players
 * get the avatar renderer, types without a provider one that draws nothing.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private AvatarRenderer<AbstractClientPlayer> playerRenderer;
    private EntityRenderer<Entity, ?> fallback;

    /** Registers (or replaces) the provider for a type; its renderer is made on first use. */
    public synchronized <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            if (playerRenderer == null) {
                EntityRendererProvider.Context context = new EntityRendererProvider.Context();
                playerRenderer = new AvatarRenderer<>(context, false);
                addModLayers(entity.getType(), playerRenderer, context);
            }
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) playerRenderer;
        }
        EntityType<?> type = entity.getType();
        EntityRenderer<?, ?> r = renderers.get(type);
        if (r == null) {
            EntityRendererProvider<?> provider = providers.get(type);
            if (provider == null) provider = EntityRendererRegistry.get(type);
            if (provider != null) {
                EntityRendererProvider.Context context = new EntityRendererProvider.Context();
                r = provider.create(context);
                if (r instanceof LivingEntityRenderer<?, ?, ?> living) addModLayers(type, living, context);
                renderers.put(type, r);
            }
        }
        if (r == null) {
            if (fallback == null) fallback = new NoopRenderer<>(new EntityRendererProvider.Context());
            r = fallback;
        }
        return (EntityRenderer<? super T, ?>) r;
    }

    /** Lets the mods add their layers to a living renderer as it is built. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addModLayers(EntityType<?> type, LivingEntityRenderer<?, ?, ?> renderer,
                                     EntityRendererProvider.Context context) {
        LivingEntityRenderer raw = renderer;
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker()
                .registerRenderers(type, raw, layer -> raw.addLayer((RenderLayer) layer), context);
    }

    /** The entity's render state at this partial tick. */
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ,
                                                   float partialTick) {
        return getRenderer(entity).shouldRender(entity, frustum, camX, camY, camZ, partialTick);
    }

    /** Submits a render state through the renderer of its entity type, at the offset from the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                       PoseStack pose, SubmitNodeCollector collector) {
        EntityRenderer renderer = state.entityType == null ? null : renderers.get(state.entityType);
        if (renderer == null && state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState) {
            renderer = playerRenderer;
        }
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }
}
