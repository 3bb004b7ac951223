/** Stand-in for Minecraft's ItemInHandLayer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Draws the items held in the hands. */
public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {
        ItemStack right = state instanceof HumanoidRenderState h ? h.rightHandItemStack : ItemStack.EMPTY;
        ItemStack left = state instanceof HumanoidRenderState h ? h.leftHandItemStack : ItemStack.EMPTY;
        submitArmWithItem(state, state.rightHandItemState, right, HumanoidArm.RIGHT, pose, collector, lightCoords);
        submitArmWithItem(state, state.leftHandItemState, left, HumanoidArm.LEFT, pose, collector, lightCoords);
    }

    protected void submitArmWithItem(ArmedEntityRenderState state, ItemStackRenderState item, ItemStack stack,
                                     HumanoidArm arm, PoseStack pose, SubmitNodeCollector collector, int lightCoords) {
        // The item is submitted at the current pose with no move to the hand, unlike Minecraft,
        // which first places and turns it at the arm.
        if (item.isEmpty()) return;
        pose.pushPose();
        item.submit(pose, collector, lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();
    }
}
