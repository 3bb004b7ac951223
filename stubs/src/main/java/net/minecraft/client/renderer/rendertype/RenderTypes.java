/** Stand-in for Minecraft's RenderTypes: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The game's render types, one per kind and texture. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private RenderTypes() {}

    private static RenderType of(String kind, Object... args) {
        StringBuilder key = new StringBuilder(kind);
        for (Object a : args) key.append('|').append(a);
        // Every kind gets the ENTITY pipeline and no textures in this stub, unlike Minecraft,
        // where each kind has its own pipeline and binds the given texture.
        return CACHE.computeIfAbsent(key.toString(), k -> RenderType.create(kind,
                RenderSetup.builder(RenderPipelines.ENTITY).createRenderSetup()));
    }

    public static RenderType entityCutout(Identifier texture) { return of("entity_cutout", texture); }
    public static RenderType entityCutoutCull(Identifier texture) { return of("entity_cutout_cull", texture); }
    public static RenderType entityCutoutNoCull(Identifier texture) { return of("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return of("entity_translucent", texture); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return of("entity_translucent_emissive", texture); }
    public static RenderType entityCutoutDissolve(Identifier texture, Identifier mask) { return of("entity_cutout_dissolve", texture, mask); }
    public static RenderType eyes(Identifier texture) { return of("eyes", texture); }
    public static RenderType energySwirl(Identifier texture, float u, float v) { return of("energy_swirl", texture, u, v); }
}
