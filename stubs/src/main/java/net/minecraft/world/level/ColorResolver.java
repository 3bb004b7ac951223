/** Stand-in for Minecraft's ColorResolver: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

/** Picks a tint colour from a biome at a column. */
@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
