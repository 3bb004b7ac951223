package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.species.SpeciesModel;
import com.pelvanor.tempest.client.species.StatureSolver;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person arm swap. When the local player has a species body with a limb on that side, the
 * player's arm is replaced by that limb, plus the body's overlay texture if there is one.
 */
@Mixin(AvatarRenderer.class)
public abstract class FirstPersonSpeciesArmMixin {

    /** Scratch buffer for the stature's first-person offset, reused every call. */
    @Unique private static final float[] tempest$offset = new float[3];

    /**
     * Any early return below keeps the vanilla hand; the cancel comes only after the limb has been
     * submitted.
     */
    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void tempest$speciesArm(PoseStack pose, SubmitNodeCollector collector, int light,
                                    Identifier skin, ModelPart arm, boolean sleeve, CallbackInfo ci) {
        SpeciesModel body = SpeciesClient.localBody();
        if (body == null) return;
        // The casts through Object are needed because the mixin class is not an AvatarRenderer at
        // compile time.
        PlayerModel model = (PlayerModel) (Object) ((AvatarRenderer<?>) (Object) this).getModel();
        // Any part other than the model's right arm is treated as the left side, index 1.
        int which = arm == model.rightArm ? 0 : 1;
        if (body.limb(which) == null) return;           // no limb this side: keep the vanilla hand

        // Read the arm's rest pose, tilt it slightly outward, and shift it by the stature offset.
        arm.resetPose();
        PartPose held = arm.storePose();
        // The 0.1-radian tilt is mirrored per side and replaces the rest z rotation rather than
        // adding to it.
        float zRot = which == 0 ? 0.1f : -0.1f;
        float x = held.x(), y = held.y(), z = held.z();
        if (body.rig() != null) {
            float[] o = tempest$offset;
            StatureSolver.firstPersonOffset(body.rig(), which == 0 ? 0 : 1,
                    held.xRot(), held.yRot(), zRot, o);
            x += o[0]; y += o[1]; z += o[2];
        }
        held = PartPose.offsetAndRotation(x, y, z, held.xRot(), held.yRot(), zRot);

        LocalPlayer self = Minecraft.getInstance().player;
        // The player's body tint, or untinted without a player.
        int tint = self != null ? BodyTints.get(self.getId()) : 0xFFFFFFFF;
        // The tick count drives the limb's animation time; without a player it stays at 0.
        SpeciesModel.Pose limb = SpeciesModel.Pose.limb(which, held,
                self != null ? self.tickCount : 0.0f);
        body.submit(collector, pose, limb, light, OverlayTexture.NO_OVERLAY, 0, tint);
        // The body's overlay texture, drawn translucent over the limb.
        Identifier over = self != null ? BodyTints.overlay(self.getId()) : null;
        // over is non-null only when a player exists, so self is non-null inside this branch.
        if (over != null) {
            collector.submitModel(body, limb, pose,
                    RenderTypes.entityTranslucent(over), light, OverlayTexture.NO_OVERLAY,
                    BodyTints.overlayColor(self.getId()), null, 0);
        }
        ci.cancel();    // replaces the vanilla hand and sleeve
    }

}
