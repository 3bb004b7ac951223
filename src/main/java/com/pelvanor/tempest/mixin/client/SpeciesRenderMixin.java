/*
 * Hooks several stages of LivingEntityRenderer around the body it draws. The render-type and layer
 * hooks stop vanilla from drawing a body that BodyRender reports as replaced or hidden. The tint
 * hook multiplies extra tints into vanilla's model tint. The submit tail draws the slime and wolf
 * bodies and the rebirth, evolution and illusion effects. It reads data that the extraction hooks
 * stored in the render state, such as `SlimeClient.INFO_KEY`.
 */
package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.SlimeRenderer;
import com.pelvanor.tempest.client.species.BodyRender;
import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.species.SpeciesClient;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Draws what an entity wears in place of or on top of its own body: the slime body, the
/// wolf body, species skin tints, and the rebirth, evolution and illusion effects.
@Mixin(LivingEntityRenderer.class)
public abstract class SpeciesRenderMixin {

    /**
     * The shadowed model and transform methods let the illusion copies rerun vanilla's pose chain
     * on their own pose stack.
     */
    @Shadow protected EntityModel model;
    @Shadow protected abstract void setupRotations(LivingEntityRenderState state, PoseStack pose, float bodyRot, float scale);
    @Shadow protected abstract void scale(LivingEntityRenderState state, PoseStack pose);
    /// The entity's own skin, used by the illusions.
    @Shadow public abstract net.minecraft.resources.Identifier getTextureLocation(LivingEntityRenderState state);

    /// A replaced or hidden body gets no render type, so vanilla draws nothing for it.
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void tempest$hideHuman(LivingEntityRenderState state, boolean visible,
                                   boolean translucent, boolean glowing,
                                   CallbackInfoReturnable<RenderType> cir) {
        // A hidden skin also loses its render type here. Its layers can still draw, because
        // shouldRenderLayers below checks only `replacesHuman`.
        if (BodyRender.replacesHuman(state) || BodyRender.hidesSkin(state)) cir.setReturnValue(null);
    }

    /// A replaced body draws none of vanilla's layers.
    @Inject(method = "shouldRenderLayers", at = @At("HEAD"), cancellable = true)
    private void tempest$hideLayers(LivingEntityRenderState state, CallbackInfoReturnable<Boolean> cir) {
        if (BodyRender.replacesHuman(state)) cir.setReturnValue(false);
    }

    /// Multiplies the species' skin tint and the entity's body tint into vanilla's model tint.
    @Inject(method = "getModelTint", at = @At("RETURN"), cancellable = true)
    private void tempest$skinTint(LivingEntityRenderState state,
                                  CallbackInfoReturnable<Integer> cir) {
        // The two tints apply one after the other to the running return value: the species tint
        // first, then the body tint. A value of -1 means no tint, and `ARGB.multiply` combines
        // them per channel.
        SpeciesClient.Look look = BodyRender.look(state);
        if (look != null && look.species() != null && look.species().skinTint != -1) {
            cir.setReturnValue(ARGB.multiply(cir.getReturnValueI(), look.species().skinTint));
        }
        // Body tints are looked up by entity id, which only AvatarRenderState carries here.
        if (state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar) {
            int tint = BodyTints.get(avatar.id);
            if (tint != -1) cir.setReturnValue(ARGB.multiply(cir.getReturnValueI(), tint));
        }
    }

    /**
     * Runs at TAIL, after vanilla's own submit has finished with the pose stack, so the extra
     * bodies draw in the same frame on top of it.
     */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                    + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("TAIL"))
    private void tempest$drawBodies(LivingEntityRenderState state, PoseStack pose,
                                    SubmitNodeCollector collector, CameraRenderState camera,
                                    CallbackInfo ci) {
        // Slime info is non-null only for players, because the extraction hook stores null for
        // every other entity.
        SlimeClient.Info slime = ((FabricRenderState) state).getData(SlimeClient.INFO_KEY);
        SpeciesClient.Look look = BodyRender.look(state);
        // No body is drawn while the entity is invisible.
        if (!state.isInvisible) {
            if (slime != null) {
                // A crouching humanoid's model is lowered, so the slime body is lifted to match.
                float crouchLift = state instanceof net.minecraft.client.renderer.entity.state.HumanoidRenderState h
                        && h.isCrouching ? state.scale * (2.0f / 16.0f) : 0f;
                // Variant 0 is used when the entity has no look.
                SlimeRenderer.submit(slime, look == null ? 0 : look.variant(), pose,
                        collector, state.lightCoords,
                        net.minecraft.client.renderer.entity.LivingEntityRenderer
                                .getOverlayCoords(state, 0),
                        crouchLift, state.deathTime);
            }
            // The wolf body draws only for the TEMPEST_WOLF species.
            if (look != null && look.species() == com.pelvanor.tempest.species.Species.TEMPEST_WOLF) {
                BodyRender.submitWolf(state, look, pose, collector);
            }
        }
        // Effects are skipped for previews.
        if (look == null || look.preview()) return;
        // A negative rebirth, evolve or illusion value means that effect is off. Rebirth and
        // evolution still draw on invisible entities, and evolution falls back to 0xFFE08A when no
        // species is set.
        if (look.rebirth() >= 0) BodyRender.submitRebirth(look.rebirth(), pose, collector,
                camera.orientation);
        if (look.evolve() >= 0) BodyRender.submitEvolution(look.evolve(),
                look.species() == null ? 0xFFE08A : look.species().color, state.boundingBoxHeight,
                pose, collector, camera.orientation);
        // Illusions need a visible, non-replaced body to copy.
        if (look.illusion() >= 0 && !state.isInvisible && !BodyRender.replacesHuman(state)) {
            tempest$illusions(state, look.illusion(), pose, collector);
        }
    }

    private void tempest$illusions(LivingEntityRenderState state, float p, PoseStack pose,
                                   SubmitNodeCollector collector) {
        net.minecraft.client.renderer.rendertype.RenderType type =
                net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(getTextureLocation(state));
        // Two faint copies that fade out as they spread to either side.
        int color = ARGB.color((int) (150 * (1 - p) * (1 - p)), 0xFFB060);
        // `yaw` turns body rotation into a facing angle. Translating by (cos, -sin) moves each
        // copy sideways from that facing.
        float yaw = (180 - state.bodyRot) * Mth.DEG_TO_RAD;
        SpeciesClient.Look look = BodyRender.look(state);
        // The species model is used only when the skin is hidden and a species is known. Otherwise
        // the renderer's own model is drawn.
        com.pelvanor.tempest.client.species.SpeciesModel body = look != null
                && look.species() != null && BodyRender.hidesSkin(state)
                ? com.pelvanor.tempest.client.species.SpeciesModels.get(look) : null;
        for (int side = -1; side <= 1; side += 2) {
            // Copies spread from ±0.30 at p = 0 to ±1.0 at p = 1. Their alpha from the line above
            // falls from 150, to 37 at p = 0.5, to 0 at p = 1.
            float offset = side * (0.30f + 0.70f * p);
            // Push and pop give each copy its own transforms, so the second copy starts from the
            // same origin as the first.
            pose.pushPose();
            pose.translate(Math.cos(yaw) * offset, 0, -Math.sin(yaw) * offset);
            pose.scale(state.scale, state.scale, state.scale);
            // This call goes through the mixed-in setupRotations, so the cast and spin rotations
            // added there also turn the copies. The extra ±12·p degrees then angle them outward.
            setupRotations(state, pose, state.bodyRot, state.scale);
            pose.rotateDegrees(Axis.YP, side * 12.0f * p);
            // The flip, scale and -1.501 shift follow the order vanilla uses for the body, so each
            // copy lines up with the real model.
            pose.scale(-1, -1, 1);
            scale(state, pose);
            pose.translate(0, -1.501f, 0);
            // The PlayerModel and AvatarRenderState are needed by `SpeciesLayer.poseOf` to pose
            // the species model like the player.
            if (body != null && model instanceof net.minecraft.client.model.player.PlayerModel player
                    && state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar) {
                // A hidden skin is drawn in the species model, posed like the player.
                body.submitTinted(collector, pose, com.pelvanor.tempest.client.species.SpeciesLayer
                                .poseOf(player, avatar, look), state.lightCoords,
                        net.minecraft.client.renderer.entity.LivingEntityRenderer.getOverlayCoords(state, 0),
                        color);
            } else {
                // Otherwise the renderer's own model.
                collector.submitModel(model, state, pose, type, state.lightCoords,
                        net.minecraft.client.renderer.entity.LivingEntityRenderer
                                .getOverlayCoords(state, 0), color, null, 0);
            }
            pose.popPose();
        }
    }
}
