/** Stand-in for Minecraft's OitPipelineSet: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** The order-independent-transparency variants of a pipeline. */
public record OitPipelineSet(String name, RenderPipeline accumulate) {
    public static Builder builder(String name, RenderPipeline.Builder pipeline) {
        return new Builder(name, pipeline);
    }

    public static final class Builder {
        private final String name;
        private final RenderPipeline.Builder pipeline;

        Builder(String name, RenderPipeline.Builder pipeline) {
            this.name = name;
            this.pipeline = pipeline;
        }

        public OitPipelineSet build() {
            return new OitPipelineSet(name, pipeline.build());
        }
    }
}
