/** Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Places the first-person hands and their items; draws nothing. */
public class FirstPersonHandsAndItemsRenderer {
    /**
     * Unlike the game's renderer, which submits both hands with the items they hold and their
     * swing, this stub submits only the main hand, empty and at rest.
     */
    public void submitHandsWithItems(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
                                     float partialTicks, PoseStack pose, SubmitNodeCollector collector, int light) {
        HumanoidArm main = playerState.avatarRenderState == null ? HumanoidArm.RIGHT : playerState.avatarRenderState.mainArm;
        submitArmWithItem(playerState, state, partialTicks, 0.0F, InteractionHand.MAIN_HAND, 0.0F, ItemStack.EMPTY,
                state.mainHandHeight, pose, collector, light);
    }

    private void submitArmWithItem(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state,
                                   float partialTicks, float xRot, InteractionHand hand, float attack, ItemStack stack,
                                   float inverseArmHeight, PoseStack pose, SubmitNodeCollector collector, int light) {
        HumanoidArm main = playerState.avatarRenderState == null ? HumanoidArm.RIGHT : playerState.avatarRenderState.mainArm;
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? main : main.getOpposite();
        pose.pushPose();
        if (stack.isEmpty()) {
            renderPlayerArm(pose, collector, light, inverseArmHeight, attack, arm, playerState);
        } else {
            applyItemArmTransform(pose, arm, inverseArmHeight);
            // The game's attack transform goes on to further turns of the arm; this stub stops
            // after this first turn about the vertical axis.
            applyItemArmAttackTransform(pose, arm, attack);
        }
        pose.popPose();
    }

    private void applyItemArmTransform(PoseStack pose, HumanoidArm arm, float inverseArmHeight) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        pose.translate(side * 0.56F, -0.52F + inverseArmHeight * -0.6F, -0.72F);
    }

    private void applyItemArmAttackTransform(PoseStack pose, HumanoidArm arm, float attack) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float s = (float) Math.sin(attack * attack * Math.PI);
        pose.rotateDegrees(com.mojang.math.Axis.YP, side * (45.0F + s * -20.0F));
    }

    private void renderPlayerArm(PoseStack pose, SubmitNodeCollector collector, int light, float inverseArmHeight,
                                 float attack, HumanoidArm arm, PlayerRenderState playerState) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Only the arm's place is set here; the game's renderer also turns and draws the arm,
        // while this stub draws nothing.
        pose.translate(side * 0.64F, -0.6F + inverseArmHeight * -0.6F, -0.72F);
    }
}
