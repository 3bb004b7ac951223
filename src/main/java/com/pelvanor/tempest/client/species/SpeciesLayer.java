/*
 * Draws a species body model on player avatars in place of, or over, the vanilla player look. Each
 * avatar passes a chain of checks in submit: hidden from this player, no species look, a look that
 * draws no race model, or no registered model all stop rendering early. Otherwise poseOf copies
 * the vanilla part poses and animation values into a species pose, and the model is submitted
 * tinted, faint when invisible, with an optional translucent skin pass.
 */
package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.SlimeClient;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpeciesLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public SpeciesLayer(RenderLayerParent<?, ?> parent) {
        // The unchecked cast assumes the parent really renders avatars with a PlayerModel; a
        // parent of another type would fail later, when its model is used.
        super((RenderLayerParent<AvatarRenderState, PlayerModel>) parent);
        // The parent model is handed to StatureSolver each time a layer is constructed.
        StatureSolver.registerMain(getParentModel());
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot,
            float xRot) {
        // Only avatars that are invisible and also hidden from this player are skipped; invisible
        // avatars this player can still see fall through to the faint path.
        if (state.isInvisible && state.isInvisibleToPlayer) return;
        var look = state.getData(SpeciesClient.LOOK_KEY);
        if (look == null || !SpeciesClient.drawsRaceModel(look, state.getData(SlimeClient.INFO_KEY))) return;
        var model = SpeciesModels.get(look);
        if (model == null) return;
        var modelPose = poseOf(getParentModel(), state, look);
        // The overlay is built with a white-flash progress of zero.
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        // Invisible but still seen by this player: full-body models are drawn faintly at low alpha
        if (state.isInvisible) {
            // The alpha byte 0x26 is 38 of 255, about 15 percent opacity; models that are not
            // full-body draw nothing while invisible.
            if (model.fullBody()) model.submitTinted(collector, pose, modelPose, light, overlay, 0x26FFFFFF);
        } else {
            model.submit(
                    collector, pose, modelPose, light, overlay,
                    state.outlineColor, BodyTints.get(state.id));
            // Optional translucent skin layered over the tinted body
            var skin = BodyTints.overlay(state.id);
            if (skin != null) collector.submitModel(
                    model, modelPose, pose, RenderTypes.entityTranslucent(skin), light, overlay,
                    BodyTints.overlayColor(state.id), null, 0);
        }
    }

    /** Copy the vanilla player pose (head, body, arms and legs) and the render
     *  state's animation values into a species model pose. */
    public static SpeciesModel.Pose poseOf(PlayerModel parent, AvatarRenderState state, SpeciesClient.Look look) {
        // The limbs are stored in a fixed order: right arm, left arm, right leg, left leg.
        var limbs = new net.minecraft.client.model.geom.PartPose[] {
                parent.rightArm.storePose(), parent.leftArm.storePose(),
                parent.rightLeg.storePose(), parent.leftLeg.storePose() };
        // katana presence is read from the render state's sheath data
        return new SpeciesModel.Pose(
                0, parent.head.storePose(), parent.body.storePose(),
                limbs, state.ageInTicks,
                state.walkAnimationPos, state.walkAnimationSpeed, look.spread(), look.flap(),
                state.capeFlap, state.capeLean, state.capeLean2, 0.0F, 0.0F,
                state.isCrouching, look.airborne(), -1,
                carriesKatana(state), state);
    }

    /** Whether bit 0 of the sheath flags marks a carried katana. */
    static boolean carriesKatana(AvatarRenderState state) {
        Byte flags = state.getData(ClientKatana.SHEATH_KEY);
        // A missing entry gives null and counts as no katana; for example flags 3 gives true and
        // flags 2 gives false.
        return flags != null && (flags & 0x1) != 0;
    }
}
