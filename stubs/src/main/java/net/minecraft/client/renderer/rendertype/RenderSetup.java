/** Stand-in for Minecraft's RenderSetup: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

/** How a render type draws: its pipeline, textures and sorting. */
public record RenderSetup(RenderPipeline pipeline, OitPipelineSet oitPipelines, Map<String, Identifier> textures,
                          boolean sortOnUpload) {
    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private OitPipelineSet oit;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean sortOnUpload;

        RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder setOitPipelines(OitPipelineSet oit) {
            this.oit = oit;
            return this;
        }

        /**
         * The sampler supplier is ignored in this stub and only the texture id is kept, unlike
         * Minecraft, which keeps the sampler to bind with that texture.
         */
        public RenderSetupBuilder withTexture(String name, Identifier texture, Supplier<GpuSampler> sampler) {
            textures.put(name, texture);
            return this;
        }

        public RenderSetupBuilder withTexture(String name, Identifier texture) {
            textures.put(name, texture);
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, oit, Map.copyOf(textures), sortOnUpload);
        }
    }
}
