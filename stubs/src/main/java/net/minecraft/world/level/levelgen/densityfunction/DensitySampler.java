/** Stand-in for Minecraft's DensitySampler: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
}
