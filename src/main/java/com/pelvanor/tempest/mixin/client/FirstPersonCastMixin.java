/*
 * Two hooks on the first-person arm draw share the cast lookup in active, which yields a cast only
 * on the local player's main-hand pass. Right after vanilla pushes its pose, the main arm is moved
 * into the cast pose, so the arm and item draw transformed. At TAIL, the hook reapplies that
 * transform inside its own push and pop for the palm glow. It then draws the empty off hand
 * through FirstPersonHandsAccessor. Arm side is +1 for a right main arm and -1 for a left one,
 * negated for the off hand.
 */
package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.vfx.CastPoses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses the first-person main arm while casting, adds the palm glow, and draws the empty off
 * hand a second time with the cast transform.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class FirstPersonCastMixin {

    /**
     * Shifting after pushPose places the transform inside the pose vanilla has just pushed.
     */
    @Inject(method = "submitArmWithItem",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", shift = At.Shift.AFTER))
    private void tempest$castHand(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
                                  float partialTicks, float xRot, InteractionHand hand, float attack,
                                  ItemStack stack, float inverseArmHeight, PoseStack pose,
                                  SubmitNodeCollector collector, int light, CallbackInfo ci) {
        CastPoses.Active cast = active(hand, partialTicks);
        if (cast != null) CastPoses.firstPerson(pose, cast, side(playerState));
    }

    @Inject(method = "submitArmWithItem", at = @At("TAIL"))
    private void tempest$palmGlow(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
                                  float partialTicks, float xRot, InteractionHand hand, float attack,
                                  ItemStack stack, float inverseArmHeight, PoseStack pose,
                                  SubmitNodeCollector collector, int light, CallbackInfo ci) {
        CastPoses.Active cast = active(hand, partialTicks);
        if (cast == null) return;
        int armSide = side(playerState);
        boolean glows = CastPoses.glows(cast.style());
        if (glows) {
            pose.pushPose();
            CastPoses.firstPerson(pose, cast, armSide);
            CastPoses.palm(pose, collector, cast, armSide);
            pose.popPose();
        }
        // The off hand is only drawn while it holds nothing.
        AvatarRenderState avatar = playerState.avatarRenderState;
        LocalPlayer player = Minecraft.getInstance().player;
        // Skips the off hand when the avatar is missing or invisible, when there is no local
        // player, or when the off hand holds an item.
        if (avatar == null || avatar.isInvisible || player == null || !player.getOffhandItem().isEmpty()) return;
        pose.pushPose();
        // The transform is applied whether or not offHand returns true; the popPose below discards
        // it either way.
        if (CastPoses.offHand(pose, cast, -armSide)) {
            ((FirstPersonHandsAccessor) this).tempest$renderPlayerArm(pose, collector, light,
                0f, 0f, avatar.mainArm.getOpposite(), playerState);
            if (glows) CastPoses.palm(pose, collector, cast, -armSide);
        }
        pose.popPose();
    }

    private static CastPoses.Active active(InteractionHand hand, float partialTicks) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Off-hand passes yield null, so both hooks act only on the main-hand pass. That pass also
        // draws the off hand.
        if (player == null || hand != InteractionHand.MAIN_HAND) return null;
        return CastPoses.active(player.getId(), partialTicks);
    }

    private static int side(PlayerRenderState playerState) {
        AvatarRenderState avatar = playerState.avatarRenderState;
        // A missing avatar defaults to the right side.
        return avatar == null || avatar.mainArm == HumanoidArm.RIGHT ? 1 : -1;
    }
}
