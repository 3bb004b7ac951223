/** Stand-in for GeckoLib's GeoEntityRenderer: only what this mod uses; not the real library. */
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Renders a GeckoLib entity (this stand-in draws nothing): holds the model, the scale and the extra layers. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    /** A fresh state; GeckoLib entities here are living, so it is a living entity's state. */
    @Override
    @SuppressWarnings("unchecked")
    public R createRenderState() {
        return (R) new LivingEntityRenderState();
    }

    /** The game's state, then the animatable's id, the partial tick and what the model adds. */
    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.addGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID, (long) entity.getId());
        state.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
        model.addAdditionalStateData(entity, null, state);
    }

    public RenderType getRenderType(R renderState, Identifier texture) {
        return RenderTypes.entityCutoutNoCull(texture);
    }

    /** The hurt-flash overlay: {@code u} is the white flash, the red tint shows while hurt. */
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        boolean hurt = animatable instanceof net.minecraft.world.entity.LivingEntity l && l.hurtTime > 0;
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(hurt));
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoEntityRenderer<T, R> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T, R> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        renderLayers.add(layer);
        return this;
    }

    public List<GeoRenderLayer<T, Void, R>> getRenderLayers() {
        return Collections.unmodifiableList(renderLayers);
    }

    /** How far (degrees) the body tips over while dying. */
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90F;
    }
}
