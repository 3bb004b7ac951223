/** Stand-in for Minecraft's LivingEntityRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Renders a living entity's model and its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public List<RenderLayer<S, M>> layers() {
        return layers;
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Body and head angles are copied as they stand this tick, not interpolated by partialTick
        // as in Minecraft, so they can step between frames.
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYHeadRot() - entity.yBodyRot;
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.walkAnimationPos = entity.walkAnimation.position(partialTick);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        state.scale = entity.getScale();
        state.isBaby = entity.isBaby();
        state.isInWater = entity.isInWater();
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        state.isInvisibleToPlayer = state.isInvisible;
        state.pose = entity.getPose();
        state.shadowRadius = getShadowRadius(state);
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.scale(state.scale, state.scale, state.scale);
        setupRotations(state, pose, state.bodyRot, state.scale);
        pose.scale(-1.0F, -1.0F, 1.0F);
        scale(state, pose);
        pose.translate(0.0F, -1.501F, 0.0F);
        RenderType type = getRenderType(state, !state.isInvisible, false, state.appearsGlowing());
        if (type != null) {
            collector.submitModel(model, state, pose, type, state.lightCoords,
                    getOverlayCoords(state, getWhiteOverlayProgress(state)), getModelTint(state), null, state.outlineColor);
        }
        if (shouldRenderLayers(state)) {
            for (RenderLayer<S, M> layer : layers) {
                layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
            }
        }
        pose.popPose();
    }

    protected float getShadowRadius(S state) {
        return shadowRadius * state.scale;
    }

    protected boolean shouldRenderLayers(S state) {
        return true;
    }

    protected int getModelTint(S state) {
        return -1;
    }

    protected float getWhiteOverlayProgress(S state) {
        return 0.0F;
    }

    /**
     * Unlike Minecraft, translucent is ignored, and a glowing-only entity gets the normal model
     * type rather than an outline type.
     */
    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        if (!bodyVisible && !translucent && !glowing) return null;
        return model.renderType(getTextureLocation(state));
    }

    protected void scale(S state, PoseStack pose) {
    }

    /**
     * Only the body yaw is applied; Minecraft also tips dying, sleeping and upside-down entities
     * here.
     */
    protected void setupRotations(S state, PoseStack pose, float bodyRot, float entityScale) {
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
    }

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(state.hasRedOverlay));
    }
}
