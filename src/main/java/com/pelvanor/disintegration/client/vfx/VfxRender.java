/*
 * Builds the render types that skill visuals draw through. Two static pipelines, additive and
 * translucent, share the snippet from base(), and each has a matching OIT pipeline set from oit().
 * type() picks one pipeline and its OIT set by the additive flag, binds the texture to Sampler0
 * with a linear sampler, and names the result from the texture and layer. A texture is registered
 * with the texture manager the first time type() is called for it, guarded by the loaded flag on
 * the Tex.
 */
package com.pelvanor.disintegration.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.pelvanor.disintegration.DisintegrationMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/** The two render pipelines every skill visual draws through, shared by every {@link Tex}
 *  render type. Both use the vanilla entity shader with EMISSIVE, NO_OVERLAY and
 *  NO_CARDINAL_LIGHTING; the additive one blends with LIGHTNING, the other with TRANSLUCENT. */
final class VfxRender {
    private VfxRender() {}

    /**
     * Shares every setting from base() and differs from ALPHA only in its location and blend
     * function.
     */
    private static final RenderPipeline ADD = RenderPipeline.builder(base())
            .withLocation(DisintegrationMod.id("pipeline/vfx_additive"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .build();
    private static final RenderPipeline ALPHA = RenderPipeline.builder(base())
            .withLocation(DisintegrationMod.id("pipeline/vfx_translucent"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /** Variants used when order-independent transparency is on. */
    private static final OitPipelineSet ADD_OIT = oit("disintegration_vfx_additive", true);
    /**
     * Built with additive false, so it gets no OIT_ADDITIVE define.
     */
    private static final OitPipelineSet ALPHA_OIT = oit("disintegration_vfx_translucent", false);

    private static RenderPipeline.Snippet base() {
        return RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                // Depth-tested but not depth-written, so overlapping layers all draw.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .buildSnippet();
    }

    /** Builds an OIT pipeline set for the vanilla `core/entity` shader; additive sets get the
     *  OIT_ADDITIVE define. */
    private static OitPipelineSet oit(String name, boolean additive) {
        // Repeats the base() setup but also binds the LIGHTING layout, which base() does not, so
        // an edit to one setup usually has to be copied to the other.
        RenderPipeline.Builder b = RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.LIGHTING)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                // Same depth setup as the base path: tested, not written.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withCull(false);
        // Apart from the set name, this define is the only difference between the additive and
        // translucent OIT sets.
        if (additive) b.withShaderDefine("OIT_ADDITIVE");
        return OitPipelineSet.builder(name, b).build();
    }

    /**
     * Every call builds a new RenderType. The name joins the lower-cased texture name and the
     * layer, so Tex.GLOW with a layer of "top" gives "disintegration_vfx_glow_top".
     */
    static RenderType type(Tex tex, boolean additive, String layer) {
        // Runs first, so the texture id is already registered by the time the render type samples
        // it.
        ensureLoaded(tex);
        // Repeating textures wrap for scrolling or tiled UVs; the others clamp so UVs at the edge
        // do not pick up texels from the opposite side.
        AddressMode address = tex.repeat ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE;
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(additive ? ADD : ALPHA)
                .setOitPipelines(additive ? ADD_OIT : ALPHA_OIT)
                .withTexture("Sampler0", tex.id,
                        () -> RenderSystem.getSamplerCache()
                                .getSampler(address, address, FilterMode.LINEAR, FilterMode.LINEAR, true));
        // Additive blending gives the same sum in any draw order, so only the translucent layers
        // need their quads sorted.
        if (!additive) setup.sortOnUpload();  // only translucent layers are sorted
        return RenderType.create("disintegration_vfx_" + tex.name().toLowerCase() + "_" + layer, setup.createRenderSetup());
    }

    /** Textures register lazily, on first use. */
    private static void ensureLoaded(Tex tex) {
        // The flag is set before the load call, so if registerAndLoad throws, later calls will not
        // try to register that texture again.
        if (tex.loaded) return;
        tex.loaded = true;
        // The texture is registered under the same id that VfxTexture is built with and that
        // type() binds to Sampler0.
        Minecraft.getInstance().getTextureManager()
                .registerAndLoad(tex.id, new VfxTexture(tex.id));
    }
}
