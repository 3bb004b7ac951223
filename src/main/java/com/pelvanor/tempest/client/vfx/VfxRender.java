/*
 * Builds the VFX render pipelines once, at class initialisation, and hands out render types for a
 * texture on demand. The base() snippet heads the plain pipelines (ADD, ALPHA, SOLID), composite()
 * heads the scene-composite ones (ADD_C, ALPHA_C, SOLID_C), and oit() builds the OIT sets. Each
 * factory method does the same steps: it lazily registers the texture, picks a pipeline and an
 * address mode, binds Sampler0, and adds the five scene textures for composite variants. It then
 * creates a RenderType named after the texture. Types from type() and solidBehind() are recorded
 * in AFTER_TERRAIN for afterTerrain() to query, but types from solid() are not.
 */
package com.pelvanor.tempest.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Render pipelines and render types for VFX: additive, translucent and solid layers, each with an
 * optional scene-composite variant and an OIT pipeline set.
 */
public final class VfxRender {

    private VfxRender() {
    }

    /**
     * Pairs base() with the LIGHTNING blend for the additive layer. base() tests depth but does
     * not write it, so these quads never occlude one another.
     */
    private static final RenderPipeline ADD = RenderPipeline
            .builder(base())
            .withLocation(PelvanorTempest.id("pipeline/vfx_additive"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .build();
    /**
     * Translucent blend over base(); since depth is not written, draw order decides the result,
     * which is why type() sorts non-additive types on upload.
     */
    private static final RenderPipeline ALPHA = RenderPipeline
            .builder(base())
            .withLocation(PelvanorTempest.id("pipeline/vfx_translucent"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /** Translucent-blended pipeline that writes depth and cuts out low-alpha fragments. */
    private static final RenderPipeline SOLID = RenderPipeline
            .builder(base())
            .withLocation(PelvanorTempest.id("pipeline/vfx_solid"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true, -1f, -10f))
            .withShaderDefine("ALPHA_CUTOUT", 0.3f)
            .build();

    /** Scene depth and colour textures sampled by the composite pipelines. */
    private static final BindGroupLayout SCENE = BindGroupLayout.builder()
            .withUniform("TempestOpaqueDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("TempestSceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("TempestBeforeColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("TempestAfterColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("TempestSkyDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * composite() depth-tests with ALWAYS_PASS, so no depth test hides these fragments; any
     * occlusion has to come from the composite fragment shader and the SCENE textures. SCENE is
     * declared above this field on purpose: static fields initialise in textual order, and
     * composite() would otherwise read it while still null.
     */
    private static final RenderPipeline ADD_C = RenderPipeline.builder(composite())
            .withLocation(PelvanorTempest.id("pipeline/vfx_additive_composite"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .build();
    private static final RenderPipeline ALPHA_C = RenderPipeline.builder(composite())
            .withLocation(PelvanorTempest.id("pipeline/vfx_translucent_composite"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();
    /** Solid cutout composite that only draws where it is behind the scene ({@code BEHIND_ONLY}). */
    private static final RenderPipeline SOLID_C = RenderPipeline.builder(composite())
            .withLocation(PelvanorTempest.id("pipeline/vfx_solid_behind_translucent"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withShaderDefine("ALPHA_CUTOUT", 0.3f)
            .withShaderDefine("BEHIND_ONLY")
            .build();

    /** Render types reported by {@link #afterTerrain}. */
    private static final Set<RenderType> AFTER_TERRAIN = ConcurrentHashMap.newKeySet();

    /** Order-independent transparency variants of the layers. */
    private static final OitPipelineSet ADD_OIT = oit("tempest_vfx_additive", true);
    /**
     * ALPHA_OIT and SOLID_OIT are built identically apart from the name; only ADD_OIT gets the
     * OIT_ADDITIVE define.
     */
    private static final OitPipelineSet ALPHA_OIT = oit("tempest_vfx_translucent", false);
    private static final OitPipelineSet SOLID_OIT = oit("tempest_vfx_solid", false);

    /**
     * Common head of ADD, ALPHA and SOLID; SOLID replaces the depth state with one that writes
     * depth. Culling is off, so both faces of every quad are drawn.
     */
    private static RenderPipeline.Snippet base() {
        return RenderPipeline
                .builder()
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
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .buildSnippet();
    }

    /** Shared head of the composite pipelines: entity vertex shader, composite fragment shader and scene textures. */
    private static RenderPipeline.Snippet composite() {
        return RenderPipeline
                .builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withVertexShader("core/entity")
                .withFragmentShader(PelvanorTempest.id("core/vfx_composite"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withBindGroupLayout(SCENE)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                .withCull(false)
                .buildSnippet();
    }

    /**
     * This builder declares LIGHTING too, unlike base(). Layout edits here do not follow base()
     * automatically.
     */
    private static OitPipelineSet oit(String name, boolean additive) {
        // Returns a full builder instead of a snippet, because OitPipelineSet.builder takes the
        // builder itself.
        RenderPipeline.Builder builder = RenderPipeline
                .builder()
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
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withShaderDefine("EMISSIVE")
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withCull(false);
        // The additive flag only adds this define; blend and depth state stay the same for all
        // three sets.
        if (additive) builder.withShaderDefine("OIT_ADDITIVE");
        return OitPipelineSet.builder(name, builder).build();
    }

    /**
     * Uses SOLID with SOLID_OIT and always sorts on upload. The result is not added to
     * AFTER_TERRAIN, so afterTerrain() returns false for it.
     */
    static RenderType solid(Tex tex) {
        ensureLoaded(tex);
        // A repeating texture gets REPEAT on both axes, any other gets CLAMP_TO_EDGE; the sampler
        // supplier captures this choice.
        AddressMode address = tex.repeat ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE;
        var setup = RenderSetup.builder(SOLID)
                .setOitPipelines(SOLID_OIT)
                .withTexture("Sampler0", tex.id, () -> RenderSystem.getSamplerCache().getSampler(address, address, FilterMode.LINEAR, FilterMode.LINEAR, true));
        setup.sortOnUpload();
        // Each call builds a new RenderType and nothing here reuses an earlier one. For Tex.GLOW
        // the name is "tempest_vfx_glow_solid".
        return RenderType.create("tempest_vfx_" + tex.name().toLowerCase() + "_solid", setup.createRenderSetup());
    }

    /** Solid layer drawn only behind the scene, see {@link #SOLID_C}; registered as an after-terrain type. */
    static RenderType solidBehind(Tex tex) {
        ensureLoaded(tex);
        AddressMode address = tex.repeat ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE;
        var setup = RenderSetup.builder(SOLID_C)
                .withTexture("Sampler0", tex.id, () -> RenderSystem.getSamplerCache().getSampler(address, address, FilterMode.LINEAR, FilterMode.LINEAR, true));
        // No OIT set is given for this type, unlike solid().
        scene(setup);
        setup.sortOnUpload();
        RenderType type = RenderType.create("tempest_vfx_" + tex.name().toLowerCase() + "_solid_behind", setup.createRenderSetup());
        // The set grows by one entry on each call, since every call creates a new type.
        AFTER_TERRAIN.add(type);
        return type;
    }

    /** Binds the scene textures with clamped NEAREST samplers. */
    private static void scene(RenderSetup.RenderSetupBuilder setup) {
        // Clamped NEAREST sampling reads each scene texel as stored, with no filtering between
        // neighbours.
        Supplier<GpuSampler> nearest = () -> RenderSystem.getSamplerCache()
                .getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, false);
        setup.withTexture("TempestOpaqueDepth", VfxComposite.OPAQUE_DEPTH, nearest)
                .withTexture("TempestSceneDepth", VfxComposite.SCENE_DEPTH, nearest)
                .withTexture("TempestBeforeColor", VfxComposite.BEFORE_COLOR, nearest)
                .withTexture("TempestAfterColor", VfxComposite.AFTER_COLOR, nearest)
                .withTexture("TempestSkyDepth", VfxComposite.SKY_DEPTH, nearest);
    }

    /** Whether the type was created here as an after-terrain VFX type. */
    public static boolean afterTerrain(RenderType type) {
        // The set is concurrent, so lookups can run alongside additions made on other threads.
        return AFTER_TERRAIN.contains(type);
    }

    /**
     * Pipeline choice: composite and additive gives ADD_C, composite only gives ALPHA_C, additive
     * only gives ADD, and neither gives ALPHA.
     */
    static RenderType type(Tex tex, boolean additive, String layer, boolean composite) {
        ensureLoaded(tex);
        AddressMode address = tex.repeat ? AddressMode.REPEAT : AddressMode.CLAMP_TO_EDGE;
        var setup = RenderSetup.builder(composite ? (additive ? ADD_C : ALPHA_C) : (additive ? ADD : ALPHA))
                .setOitPipelines(additive ? ADD_OIT : ALPHA_OIT)
                .withTexture("Sampler0", tex.id, () -> RenderSystem.getSamplerCache().getSampler(address, address, FilterMode.LINEAR, FilterMode.LINEAR, true));
        if (composite) scene(setup);
        // Additive results do not depend on draw order because the blended contributions simply
        // add up, so only translucent types are sorted.
        if (!additive) setup.sortOnUpload();
        // For Tex.GLOW, layer "spark" and composite true, the name is "tempest_vfx_glow_spark_c";
        // the layer string is used as given.
        RenderType type = RenderType.create("tempest_vfx_" + tex.name().toLowerCase() + "_" + layer + (composite ? "_c" : ""), setup.createRenderSetup());
        // Every type from this method is recorded, composite or not.
        AFTER_TERRAIN.add(type);
        return type;
    }

    private static void ensureLoaded(Tex tex) {
        // The flag is set before registering, so a failed registerAndLoad is not retried on later
        // calls.
        if (tex.loaded) return;
        tex.loaded = true;
        Minecraft.getInstance().getTextureManager().registerAndLoad(tex.id, new VfxTexture(tex.id));
    }
}
