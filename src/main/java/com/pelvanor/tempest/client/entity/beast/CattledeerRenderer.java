/*
 * Renders the cattledeer with GeckoLib, and uses the entity's look string both to choose the
 * texture and to decide antler size. During extraction the model stores the look in the render
 * state. The texture lookup maps the look to a cached path, and the bone pass reads it again to
 * scale the antlers. Calf and bull scaling happen before the death check, so dying animals keep
 * these proportions, while the head look is applied only to living ones.
 */
package com.pelvanor.tempest.client.entity.beast;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.entity.HeadLook;
import com.pelvanor.tempest.entity.beast.Cattledeer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Cattledeer renderer. The look picks the texture; calves get an enlarged head and looks
 * starting with "bull" get enlarged antlers.
 */
public class CattledeerRenderer extends GeoEntityRenderer<Cattledeer, LivingEntityRenderState> {

    private static final float DEG = (float) (Math.PI / 180.0);

    /** Head scale applied to calves. */
    private static final float CALF_HEAD = 1.4f;

    /** Antler scale applied to bulls. */
    private static final float BULL_ANTLER = 1.2f;

    /**
     * Written during extraction and read twice afterwards: once for the texture and once for the
     * bull check in the bone pass.
     */
    static final DataTicket<String> LOOK = DataTicket.create(
            "pelvanor_tempest_cattledeer_look", String.class);

    public CattledeerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model());
        this.withScale(1.0f);
    }

    static final class Model extends GeoModel<Cattledeer> {

        /**
         * The same identifier serves as both model and animation resource.
         */
        private static final net.minecraft.resources.Identifier MODEL =
                PelvanorTempest.id("entity/cattledeer");
        /**
         * One identifier per distinct look, built on first use and kept for the renderer's
         * lifetime.
         */
        private final java.util.Map<String, net.minecraft.resources.Identifier> textures =
                new java.util.HashMap<>();

        @Override
        public net.minecraft.resources.Identifier getModelResource(GeoRenderState renderState) { return MODEL; }

        public net.minecraft.resources.Identifier getTextureResource(GeoRenderState renderState) {
            // cow_fawn is used when nothing was stored or the entity returned null, giving
            // textures/entity/cattledeer/cow_fawn.png.
            String v = renderState.getOrDefaultGeckolibData(LOOK, "cow_fawn");
            String key = v == null ? "cow_fawn" : v;
            return textures.computeIfAbsent(key,
                    k -> PelvanorTempest.id("textures/entity/cattledeer/" + k + ".png"));
        }

        @Override
        public net.minecraft.resources.Identifier getAnimationResource(Cattledeer animatable) { return MODEL; }

        @Override
        public void addAdditionalStateData(Cattledeer animatable, Object relatedObject, GeoRenderState renderState) {
            super.addAdditionalStateData(animatable, relatedObject, renderState);
            // Stored here because the bone pass sees only the render state, not the entity.
            renderState.addGeckolibData(LOOK, animatable.look());
        }
    }

    @Override
    public int getPackedOverlay(Cattledeer animatable, Void relatedObject, float u, float partialTick) {
        // The hurt tint shows only while hurtTime is positive and the animal is not dying.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /**
     * Zero turns off the sideways death roll.
     */
    protected float getDeathMaxRotation(GeoRenderState renderState) { return 0f; }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        var renderState = renderPassInfo.renderState();

        // Multiplies the bone's current scale, so it stacks with any scale from the animation: an
        // animated 1.0 becomes 1.4 on each axis.
        if (renderState.isBaby) {
            snapshots.ifPresent("head", head -> head.setScale(
                    head.getScaleX() * CALF_HEAD,
                    head.getScaleY() * CALF_HEAD,
                    head.getScaleZ() * CALF_HEAD));
        }

        // The empty default means a missing look gets no bull scaling; only the prefix is checked,
        // so every look beginning with bull qualifies.
        String look = renderState.getOrDefaultGeckolibData(LOOK, "");
        if (look != null && look.startsWith("bull")) {
            for (String antler : new String[]{"left_antler", "right_antler"}) {
                // ifPresent skips a missing antler bone, so models without one still render; each
                // antler that is present grows 1.2 times on every axis, on top of its animated
                // scale.
                snapshots.ifPresent(antler, bone -> bone.setScale(
                        bone.getScaleX() * BULL_ANTLER,
                        bone.getScaleY() * BULL_ANTLER,
                        bone.getScaleZ() * BULL_ANTLER));
            }
        }

        // Scaling above still applies to dying animals; only the head look stops once deathTime is
        // positive.
        if (renderState.deathTime > 0f) return;
        HeadLook.apply((RenderPassInfo<LivingEntityRenderState>) renderPassInfo, snapshots,
                "head", 35f, 50f);
    }
}
