/** Stand-in for Fabric API's FluidRenderingRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;
import org.jspecify.annotations.Nullable;

/** How fluids are drawn, by fluid (the renderer draws nothing, but the models are kept). */
public final class FluidRenderingRegistry {
    private static final Map<Fluid, FluidModel.Unbaked> MODELS = new ConcurrentHashMap<>();

    private FluidRenderingRegistry() {
    }

    /** The still and flowing forms of a fluid share {@code model}. */
    public static void register(Fluid still, Fluid flowing, FluidModel.Unbaked model) {
        MODELS.put(still, model);
        MODELS.put(flowing, model);
    }

    public static FluidModel.@Nullable Unbaked get(Fluid fluid) {
        return MODELS.get(fluid);
    }
}
