/** Stand-in for Minecraft's DensityFunction: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.Interval;

/** A value over block positions, compiled to a sampler before use. */
public interface DensityFunction {
    DensitySampler compileSampler(CompileContext context);

    DensityFunction rewriteChildren(DfRewriteRule rule);

    /** Bounds the values stay within. */
    Interval range();

    /** Which axes the value depends on, as bits (1 = x, 2 = y, 4 = z). */
    int domainAxes();

    MapCodec<? extends DensityFunction> codec();

    /** What a function is compiled against (the stand-in's compile needs nothing from it). */
    interface CompileContext {
        CompileContext EMPTY = new CompileContext() {
        };
    }
}
