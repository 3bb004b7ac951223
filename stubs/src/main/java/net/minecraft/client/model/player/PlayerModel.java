/** Stand-in for Minecraft's PlayerModel: only what this mod uses; not the real library. */
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** The player's biped model. */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderTypes::entityTranslucent);
        this.slim = slim;
    }

    public boolean slim() { return slim; }
}
