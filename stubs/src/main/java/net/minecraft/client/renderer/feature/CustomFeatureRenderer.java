/** Stand-in for Minecraft's CustomFeatureRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Draws submitted custom geometry. */
public class CustomFeatureRenderer {
    /** One custom geometry submit: pose, render type and the vertex writer. */
    public record Submit(PoseStack.Pose pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
    }

    /** The custom geometry submitted for one stage of a frame. */
    public static class Storage {
        private final List<Submit> submits = new ArrayList<>();

        public void submit(Submit submit) { submits.add(submit); }
        public List<Submit> submits() { return submits; }
        public void clear() { submits.clear(); }
    }
}
