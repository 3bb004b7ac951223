/*
 * Registers the Giant Bat and Tempest Serpent renderers, then calls RulerFx.register. The bat
 * renderer switches between its cave texture and a sibling ruler.png on every frame. It decides
 * using a ruler flag that extractRenderState stores in the render state. adjustModelBonesForRender
 * reads the same flag to show the crest and track the crown bone, then applies the flight pose and
 * head look. A bat with a positive deathTime skips those last two steps.
 */
package com.pelvanor.tempest.client.entity.cave;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.vfx.fx.RulerFx;
import com.pelvanor.tempest.entity.cave.CaveBeasts;
import com.pelvanor.tempest.entity.cave.GiantBat;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Cave beast renderers: the Giant Bat and the Tempest Serpent. */
public final class CaveRenderers {
    private CaveRenderers() {}

    public static void register() {
        EntityRendererRegistry.register(CaveBeasts.GIANT_BAT, BatRenderer::new);
        EntityRendererRegistry.register(CaveBeasts.TEMPEST_SERPENT, TempestSerpentRenderer::new);
        RulerFx.register();
    }

    /** Giant Bat: own model/texture with a ruler skin, glow and wing membranes. */
    static final class BatRenderer extends GeoEntityRenderer<GiantBat, LivingEntityRenderState> {
        private static final float DEG = (float) Math.PI / 180F;

        BatRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<>(PelvanorTempest.id("giant_bat")) {
                private final net.minecraft.resources.Identifier tex =
                        PelvanorTempest.id("textures/entity/giant_bat/cave.png");

                // Resolved once per model: textures/entity/giant_bat/cave.png becomes
                // textures/entity/giant_bat/ruler.png in the same namespace.
                private final net.minecraft.resources.Identifier ruler =
                        com.pelvanor.tempest.client.entity.cave.RulerLook.rulerTexture(tex);

                @Override
                public net.minecraft.resources.Identifier getTextureResource(GeoRenderState state) {
                    // Reads the flag stored by RulerLook.extract; if the flag is absent it
                    // defaults to false, so the cave texture is used.
                    return com.pelvanor.tempest.client.entity.cave.RulerLook.texture(state, tex, ruler);
                }
            });
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
            // Membrane layer for the wing webs.
            withRenderLayer(new com.pelvanor.tempest.client.entity.wing.WingMembraneLayer<>(this));
            this.shadowRadius = 0.35F;
        }

        @Override
        public int getPackedOverlay(GiantBat animatable, Void relatedObject, float u, float partialTick) {
            // The red hurt tint shows only while hurtTime is positive and the bat is not dead or
            // dying, so a dying bat loses the flash.
            return OverlayTexture.pack(OverlayTexture.u(u),
                    OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
        }

        @Override
        protected float getDeathMaxRotation(GeoRenderState state) {
            // Returning 0 stops the base renderer's sideways roll on death.
            return 0F;
        }

        /**
         * One Crown per renderer caches the fx_crown bone for the last model seen and looks it up
         * again only when the model instance changes.
         */
        private final com.pelvanor.tempest.client.entity.cave.RulerLook.Crown crown =
                new com.pelvanor.tempest.client.entity.cave.RulerLook.Crown();

        @Override
        public void extractRenderState(GiantBat entity, LivingEntityRenderState state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            // Runs after super so the ruler flag lands in the state that has already been filled;
            // getTextureResource and the bone pass read it later.
            com.pelvanor.tempest.client.entity.cave.RulerLook.extract(entity, state);
        }

        @Override
        public void adjustModelBonesForRender(com.geckolib.renderer.base.RenderPassInfo<LivingEntityRenderState> info,
                com.geckolib.renderer.base.BoneSnapshots snapshots) {
            // Crown tracking and the crest toggle come before the death check, so a dying ruler
            // still shows its crest and reports its crown anchor.
            crown.track(info);
            com.pelvanor.tempest.client.entity.cave.RulerLook.crest(info, snapshots);
            LivingEntityRenderState state = info.renderState();
            if (state.deathTime > 0F) {
                return;
            }
            // Each wing chain is listed from shoulder to hand, left side first, then right.
            com.pelvanor.tempest.client.entity.FlightPose.apply(info, snapshots, "body",
                    new String[]{"left_arm", "left_forearm", "left_hand"},
                    new String[]{"right_arm", "right_forearm", "right_hand"});
            com.pelvanor.tempest.client.entity.HeadLook.apply(info, snapshots, "head", 40F, 50F);
        }
    }

}
