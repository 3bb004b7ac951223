package com.pelvanor.tempest.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.KatanaAura;
import com.pelvanor.tempest.client.KatanaGeometry;
import com.pelvanor.tempest.client.KatanaPose;
import com.pelvanor.tempest.client.KatanaTrail;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The first-person katana:
 *
 * <ol>
 *   <li>hide the item while the katana is sheathed;</li>
 *   <li>drop vanilla's cooldown dip on katana arms unless a swing or technique is running;</li>
 *   <li>apply the active move's technique to the main arm.</li>
 * </ol>
 *
 * The aura and trail are submitted from {@link #tempest$trail}, in the arm-local hand frame captured by
 * {@link #tempest$technique}, so they anchor to the blade.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class FirstPersonKatanaMixin {

    /** The arm-local hand frame captured from {@link #tempest$technique}, picked up by the trail injection below. */
    @Unique private Matrix4f tempest$handFrame;
    /** The hand side ({@code +1} right, {@code -1} left) the frame was captured for. */
    @Unique private int tempest$k;

    /** Whether a katana is in the given hand. */
    private static boolean tempest$katanaIn(HumanoidArm arm) {
        // With no local player there is no hand to inspect, so no arm counts as holding a katana.
        LocalPlayer self = Minecraft.getInstance().player;
        if (self == null) return false;
        // The arm maps to a hand through the player's main arm, so on a left-handed player the
        // left arm is the main hand.
        InteractionHand hand = arm == self.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        return KatanaSwing.isKatana(self.getItemInHand(hand));
    }

    /** Skip drawing a katana in first person while it is sheathed. */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void tempest$hideSheathed(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState handsState,
                                      float equipProgress, float swingProgress, InteractionHand hand, float handHeight,
                                      ItemStack stack, float handPitch, PoseStack pose, SubmitNodeCollector collector,
                                      int light, CallbackInfo ci) {
        // Cancelling at the head skips the whole arm-and-item draw for this hand while the
        // player's katana is sheathed.
        LocalPlayer self = Minecraft.getInstance().player;
        if (self != null && KatanaSwing.isKatana(stack) && ClientKatana.sheathed(self.getId())) ci.cancel();
    }

    /**
     * On a katana arm, keep the equip progress only while idle; during a swing, an attack cooldown or an
     * active technique it is forced to zero.
     */
    @ModifyVariable(method = "applyItemArmTransform", at = @At("HEAD"), argsOnly = true)
    private float tempest$noCooldownDip(float equipProgress, PoseStack pose, HumanoidArm arm) {
        LocalPlayer self = Minecraft.getInstance().player;
        if (self == null || !tempest$katanaIn(arm)) return equipProgress;
        // An attack strength below 1 means the cooldown is still recharging; zeroing the progress
        // then keeps the blade from dipping between strikes.
        if (self.isSwinging() || self.getAttackStrengthScale(0f) < 1f
                || ClientKatana.active(self.getId()) != null) return 0f;
        return equipProgress;
    }

    /**
     * Apply the active move's arm-local technique to the main arm, and capture the hand frame so the trail
     * can be drawn in the same frame.
     */
    @Inject(method = "applyItemArmTransform", at = @At("TAIL"))
    private void tempest$technique(PoseStack pose, HumanoidArm arm, float equip, CallbackInfo ci) {
        LocalPlayer self = Minecraft.getInstance().player;
        // Only the main arm runs the technique; the off arm keeps vanilla's transform.
        if (self == null || arm != self.getMainArm() || !tempest$katanaIn(arm)) return;
        // k mirrors the technique for the left arm: +1 on the right, -1 on the left.
        int k = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Copied because mulPose below changes the same matrix; the trail reapplies the technique
        // itself, so the frame must not already contain it.
        tempest$handFrame = new Matrix4f(pose.last().pose()); // arm-local, captured BEFORE the technique
        tempest$k = k;
        ClientKatana.ActiveMove move = ClientKatana.active(self.getId());
        // With no active move the arm keeps the vanilla transform, but the frame is still captured
        // for the aura.
        if (move != null) pose.mulPose(technique(move.move(), move.progress(), k));
    }

    /** The first-person technique transform, shared by the arm and the aura/trail frame. */
    @Unique
    private static Matrix4f technique(KatanaMove move, float p, int k) {
        return KatanaPose.firstPersonTechnique(move, p, k);
    }

    /** Overlay the aura and the trail on the same arm-local frame the technique was driven in, so they anchor to the blade. */
    @Inject(method = "submitArmWithItem", at = @At("TAIL"))
    private void tempest$trail(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState handsState, float equipProgress,
                               float swingProgress, InteractionHand hand, float handHeight, ItemStack stack, float handPitch,
                               PoseStack pose, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        // A frame exists only if the technique injection ran for the main katana arm, so the off
        // arm and non-katana hands never get an overlay.
        Matrix4f frame = tempest$handFrame;
        tempest$handFrame = null;             // consume, so the next pass re-captures cleanly
        LocalPlayer self = Minecraft.getInstance().player;
        if (frame == null || self == null || !KatanaSwing.isKatana(stack)) return;

        ClientKatana.ActiveMove move = ClientKatana.active(self.getId());
        // The side comes from the capture, not from the hand argument, so it matches the frame
        // exactly.
        int k = tempest$k;
        // The arm-local frame, then exactly what the technique applied, so the trail tracks the blade.
        PoseStack at = new PoseStack();
        // A fresh stack seeded with the frame leaves the vanilla pose passed in untouched.
        at.last().pose().set(frame);

        // The held blade's display transform in the same frame; the aura follows it.
        Matrix4f display = KatanaPose.display(KatanaGeometry.FP_ROTATION, KatanaGeometry.FP_TRANSLATION,
                0.42f, k);
        // The display transform is applied first and the technique on top of it; when idle the
        // aura follows the display transform alone.
        Matrix4f now = move == null ? new Matrix4f(display) : technique(move.move(), move.progress(), k).mul(display);
        KatanaAura.submit(at, collector, now, 0.35f);

        // The aura is drawn for every katana frame, the trail only during attack moves.
        if (move == null || !move.move().isAttack()) return;
        // Draw the ribbon along the same technique the hand was driven by, so it anchors to the blade.
        KatanaTrail.submit(at, collector, move.move(), move.progress(),
                p -> technique(move.move(), p, k).mul(display), true);
    }

    // Replaces vanilla's attack transform on a katana arm with a translation-only swing offset.
    @Inject(method = "applyItemArmAttackTransform", at = @At("HEAD"), cancellable = true)
    private void tempest$noVanillaSwing(PoseStack pose, HumanoidArm arm, float attack, CallbackInfo ci) {
        if (!tempest$katanaIn(arm)) return; // other arms keep vanilla's swing
        int k = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Worked example: attack 0.25 gives sq 0.5, so x = 0.4k, y = -0.2·sin(π) ≈ 0 and z =
        // 0.2·sin(π/4) ≈ 0.141.
        float sq = Mth.sqrt(attack);
        // The x term is scaled by k, so the left arm sweeps opposite to the right.
        pose.translate(-k * (-0.4f * Mth.sin(sq * (float) Math.PI)),
                -(0.2f * Mth.sin(sq * ((float) Math.PI * 2f))),
                -(-0.2f * Mth.sin(attack * (float) Math.PI)));
        ci.cancel(); // vanilla's swing is replaced; at attack 0 the offset is zero
    }
}
