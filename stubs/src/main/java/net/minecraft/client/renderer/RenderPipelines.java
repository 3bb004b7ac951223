/** Stand-in for Minecraft's RenderPipelines: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

/** The game's pipelines (described, not compiled). */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build();
    public static final RenderPipeline GUI = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui")).build();
    public static final RenderPipeline ENTITY = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity")).build();

    private RenderPipelines() {}
}
