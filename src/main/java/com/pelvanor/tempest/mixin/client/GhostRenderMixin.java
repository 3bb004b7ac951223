package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.species.BodyRender;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.species.SpeciesLayer;
import com.pelvanor.tempest.client.species.SpeciesModel;
import com.pelvanor.tempest.client.species.SpeciesModels;
import com.pelvanor.tempest.client.vfx.Afterimages;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ghost rendering for entities carrying {@link Afterimages#GHOST_KEY}: the regular model and its layers
 * are skipped, and the body is drawn again, tinted and full-bright, either as the species body or as the
 * renderer's own model with a translucent emissive texture.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class GhostRenderMixin {

    @Shadow protected EntityModel model;

    @Shadow protected abstract void setupRotations(LivingEntityRenderState state, PoseStack pose, float yBodyRot, float entityScale);
    @Shadow protected abstract void scale(LivingEntityRenderState state, PoseStack pose);
    @Shadow public abstract Identifier getTextureLocation(LivingEntityRenderState state);

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** A ghost gets no regular model render. */
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void tempest$ghostNoModel(LivingEntityRenderState state, boolean bodyVisible,
                                      boolean translucent, boolean glowing,
                                      CallbackInfoReturnable<RenderType> cir) {
        // Any non-null ghost value marks a ghost; the value itself is the tint used by
        // tempest$ghostBody.
        if (((FabricRenderState) state).getData(Afterimages.GHOST_KEY) != null) cir.setReturnValue(null);
    }

    /** A ghost gets no render layers. */
    @Inject(method = "shouldRenderLayers", at = @At("HEAD"), cancellable = true)
    private void tempest$ghostNoLayers(LivingEntityRenderState state, CallbackInfoReturnable<Boolean> cir) {
        if (((FabricRenderState) state).getData(Afterimages.GHOST_KEY) != null) cir.setReturnValue(false);
    }

    /** Draw the ghost body with the ghost tint, unless a species body already replaces the human one. */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("TAIL"))
    private void tempest$ghostBody(LivingEntityRenderState state, PoseStack pose,
                                   SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        // The ghost value is the tint passed to either draw below.
        Integer tint = ((FabricRenderState) state).getData(Afterimages.GHOST_KEY);
        if (tint == null || BodyRender.replacesHuman(state)) return;

        // The push is balanced by the pop at the end, so the caller's pose is unchanged
        // afterwards.
        pose.pushPose();
        // These steps mirror the living renderer's order; matrix operations compose, so reordering
        // them moves or flips the ghost away from the body.
        pose.scale(state.scale, state.scale, state.scale);
        this.setupRotations(state, pose, state.bodyRot, state.scale);
        // Model space is upside down and mirrored, so x and y are flipped before the model's own
        // scale.
        pose.scale(-1.0f, -1.0f, 1.0f);
        this.scale(state, pose);
        // The model's resting offset, as the living renderer applies it.
        pose.translate(0.0f, -1.501f, 0.0f);

        int overlay = LivingEntityRenderer.getOverlayCoords(state, 1.0f);
        SpeciesModel body = null;
        SpeciesClient.Look species = BodyRender.look(state);
        // Only a body that hides the skin swaps shape; otherwise the renderer's own model is drawn.
        if (species != null && species.species() != null && BodyRender.hidesSkin(state)) body = SpeciesModels.get(species);
        // Both the player model and the avatar state are needed to build the species pose; if
        // either is missing, the renderer's own model is drawn even when a species body was found.
        if (body != null && (Object) this.model instanceof PlayerModel pm
                && state instanceof AvatarRenderState av) {
            body.submitTinted(collector, pose,
                    SpeciesLayer.poseOf(pm, av, species),
                    FULL_BRIGHT, overlay, tint);
        } else {
            // The cast is needed because the shadowed field is a raw EntityModel.
            collector.submitModel((Model) this.model, state, pose,
                    RenderTypes.entityTranslucentEmissive(this.getTextureLocation(state)),
                    FULL_BRIGHT, overlay, tint, null, 0);
        }
        pose.popPose();
    }

}
