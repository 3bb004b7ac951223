/** Stand-in for Minecraft's RenderPipeline: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** A described shader pipeline; nothing is compiled. */
public class RenderPipeline {
    private final Identifier location;
    private final Snippet settings;

    RenderPipeline(Identifier location, Snippet settings) {
        this.location = location;
        this.settings = settings;
    }

    public Identifier getLocation() { return location; }
    public Snippet settings() { return settings; }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s);
        return b;
    }

    /** A reusable part of a pipeline description. */
    public record Snippet(List<BindGroupLayout> bindGroupLayouts, String vertexShader, Object fragmentShader,
                          Map<Integer, VertexFormat> vertexBindings, PrimitiveTopology topology,
                          Map<String, Object> defines, ColorTargetState colorTargetState,
                          DepthStencilState depthStencilState, boolean cull) {
    }

    public static class Builder {
        private Identifier location;
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private String vertexShader;
        private Object fragmentShader;
        private final Map<Integer, VertexFormat> bindings = new LinkedHashMap<>();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private final Map<String, Object> defines = new LinkedHashMap<>();
        private ColorTargetState color;
        private DepthStencilState depth;
        private boolean cull = true;

        void apply(Snippet s) {
            layouts.addAll(s.bindGroupLayouts());
            if (s.vertexShader() != null) vertexShader = s.vertexShader();
            if (s.fragmentShader() != null) fragmentShader = s.fragmentShader();
            bindings.putAll(s.vertexBindings());
            if (s.topology() != null) topology = s.topology();
            defines.putAll(s.defines());
            if (s.colorTargetState() != null) color = s.colorTargetState();
            if (s.depthStencilState() != null) depth = s.depthStencilState();
            cull = s.cull();
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withVertexShader(String shader) { this.vertexShader = shader; return this; }
        public Builder withVertexShader(Identifier shader) { this.vertexShader = String.valueOf(shader); return this; }
        public Builder withFragmentShader(String shader) { this.fragmentShader = shader; return this; }
        public Builder withFragmentShader(Identifier shader) { this.fragmentShader = shader; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { bindings.put(slot, format); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }
        public Builder withShaderDefine(String name) { defines.put(name, Boolean.TRUE); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }
        public Builder withShaderDefine(String name, int value) { defines.put(name, value); return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.color = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depth = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }

        public Snippet buildSnippet() {
            return new Snippet(List.copyOf(layouts), vertexShader, fragmentShader, Map.copyOf(bindings), topology,
                    Map.copyOf(defines), color, depth, cull);
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, buildSnippet());
        }
    }
}
