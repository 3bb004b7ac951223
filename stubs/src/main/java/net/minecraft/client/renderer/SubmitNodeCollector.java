/** Stand-in for Minecraft's SubmitNodeCollector: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Takes what a frame draws: models, items and custom geometry. */
public interface SubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int lightCoords,
                         int overlayCoords, int tintedColor, TextureAtlasSprite sprite, int outlineColor);

    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    void submitItem(PoseStack pose, ItemStackRenderState item, int lightCoords, int overlayCoords, int outlineColor);

    /** Writes vertices for one pose when the frame is drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
