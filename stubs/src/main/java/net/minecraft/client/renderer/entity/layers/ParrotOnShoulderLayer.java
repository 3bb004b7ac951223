/** Stand-in for Minecraft's ParrotOnShoulderLayer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.animal.parrot.Parrot;

/** Draws the parrots sitting on a player's shoulders. */
public class ParrotOnShoulderLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public ParrotOnShoulderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state,
                       float yRot, float xRot) {
        if (state.parrotOnLeftShoulder != null) {
            submitOnShoulder(pose, collector, lightCoords, state, state.parrotOnLeftShoulder, yRot, xRot, true);
        }
        if (state.parrotOnRightShoulder != null) {
            submitOnShoulder(pose, collector, lightCoords, state, state.parrotOnRightShoulder, yRot, xRot, false);
        }
    }

    private void submitOnShoulder(PoseStack pose, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state,
                                  Parrot.Variant variant, float yRot, float xRot, boolean left) {
        // Only the pose is pushed, moved and popped: nothing is submitted, so no parrot is drawn,
        // whereas Minecraft submits the parrot model here.
        pose.pushPose();
        pose.translate(left ? 0.4F : -0.4F, state.isCrouching ? -1.3F : -1.5F, 0.0F);
        pose.popPose();
    }
}
