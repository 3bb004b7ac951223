/** Stand-in for Minecraft's GenerationStep: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

/** The steps of chunk generation. */
public class GenerationStep {
    /** The feature decoration stages, in the order they run. */
    public enum Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION
    }
}
