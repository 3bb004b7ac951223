/** Stand-in for Minecraft's SubmitNodeCollection: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Keeps one frame's submits; nothing is drawn from them. */
public class SubmitNodeCollection implements SubmitNodeCollector {
    public final CustomFeatureRenderer.Storage customGeometry = new CustomFeatureRenderer.Storage();
    public final CustomFeatureRenderer.Storage afterTerrain = new CustomFeatureRenderer.Storage();
    private final List<ModelSubmit<?>> models = new ArrayList<>();
    private final List<ItemStackRenderState> items = new ArrayList<>();

    /** One model submit. */
    public record ModelSubmit<S>(Model<? super S> model, S state, PoseStack.Pose pose, RenderType type,
                                 int lightCoords, int overlayCoords, int tintedColor, int outlineColor) {
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int lightCoords,
                                int overlayCoords, int tintedColor, TextureAtlasSprite sprite, int outlineColor) {
        // The sprite argument is dropped here.
        models.add(new ModelSubmit<>(model, state, pose.last().copy(), type, lightCoords, overlayCoords, tintedColor,
                outlineColor));
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        customGeometry.submit(new CustomFeatureRenderer.Submit(pose.last().copy(), type, renderer));
    }

    @Override
    public void submitItem(PoseStack pose, ItemStackRenderState item, int lightCoords, int overlayCoords, int outlineColor) {
        // Only the item state is kept; the pose, light, overlay and outline colour passed in are
        // dropped, unlike the game, which keeps them to draw the item.
        items.add(item);
    }

    public List<ModelSubmit<?>> models() { return models; }
    public List<ItemStackRenderState> items() { return items; }

    public void clear() {
        models.clear();
        items.clear();
        customGeometry.clear();
        afterTerrain.clear();
    }
}
