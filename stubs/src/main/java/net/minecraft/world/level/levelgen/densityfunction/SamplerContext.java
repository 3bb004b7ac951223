/** Stand-in for Minecraft's SamplerContext: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

/** What a sampler is run in (the stand-in's samplers need nothing from it). */
public interface SamplerContext {
    SamplerContext EMPTY = new SamplerContext() {
    };
}
