/*
 * Takes over HumanoidModel.setupAttackAnimation when the chosen arm holds a katana. It poses the
 * arms for the technique stored in the Fabric render state data, or else for an ordinary swing
 * treated as a kesa cut. A snapshot of the arm pose is saved under BASE_POSE_KEY before KatanaPose
 * rewrites the arms, then vanilla is cancelled so its attack pose cannot overwrite the result.
 * With no move, no swing, or no katana in that hand, vanilla runs unchanged.
 */
package com.pelvanor.tempest.mixin.client;

import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.KatanaPose;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses the arms for katana techniques and plain katana swings in third person. */
@Mixin(HumanoidModel.class)
public class ThirdPersonKatanaMixin {

    @Inject(method = "setupAttackAnimation", at = @At("HEAD"), cancellable = true)
    private void tempest$technique(HumanoidRenderState state, CallbackInfo ci) {
        FabricRenderState data = (FabricRenderState) state;
        // The move is read from render state data, and null means no technique is active.
        ClientKatana.ActiveMove move = (ClientKatana.ActiveMove) data.getData(ClientKatana.MOVE_KEY);
        HumanoidArm arm;
        if (move != null) {
            // A technique always poses the main arm.
            arm = state.mainArm;
        } else {
            // With neither a technique nor a swing in progress, vanilla handles the frame.
            if (state.swingAnimation <= 0.0F || state.currentSwing == null) return;
            // A plain swing poses the arm of the hand that swung, mapped to left or right through
            // the main arm.
            arm = state.currentSwing.hand().asArm(state.mainArm);
            // a plain swing is posed as a kesa cut
            move = new ClientKatana.ActiveMove(KatanaMove.KESA, state.swingAnimation);
        }

        ItemStack weapon = arm == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack;
        // A non-katana item returns before anything is changed, so vanilla still runs.
        if (!KatanaSwing.isKatana(weapon)) return;
        HumanoidModel<?> me = (HumanoidModel<?>) (Object) this;
        // The snapshot is taken before applyArms moves the arms and is stored in the render state
        // beside the move.
        float[] base = KatanaPose.snapshot(me, arm);
        data.setData(ClientKatana.BASE_POSE_KEY, base);
        KatanaPose.applyArms(me, arm, move.move(), move.progress(), base);

        // Scabbard motions also aim both arms through the saya frame built from the body: the
        // sword arm's grip at a point on the blade sliding inside it, and the other arm's palm at
        // a point on the sheath.
        if (move.move().isScabbardMotion()) {
            KatanaPose.Plan stance = KatanaPose.plan(move.move(), move.progress());
            Matrix4f sheath = KatanaPose.sayaFrame(me.body, stance.receive());
            Matrix4f blade = KatanaPose.bladeInSaya(sheath, stance.slide());
            KatanaPose.aim(me.getArm(arm), KatanaPose.gripInArm(arm), KatanaPose.point(blade, -2.7f), stance.ikRight());
            KatanaPose.aim(me.getArm(arm.getOpposite()), KatanaPose.palmInArm(), KatanaPose.point(sheath, 8.4f), stance.ikLeft());
        }
        // Every path that reaches here, technique or plain swing, skips vanilla's attack
        // animation.
        ci.cancel();
    }
}
