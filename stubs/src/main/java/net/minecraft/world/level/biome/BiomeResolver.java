/** Stand-in for Minecraft's BiomeResolver: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at quart coordinates. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
