/** Stand-in for Minecraft's DfRewriteRule: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

/** A rewrite applied to a density function tree. */
@FunctionalInterface
public interface DfRewriteRule {
    DensityFunction apply(DensityFunction function);
}
