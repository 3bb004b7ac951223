/** Stand-in for Minecraft's DensityFunction: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensityFunction {
    public static class CompileContext {
    }
}
