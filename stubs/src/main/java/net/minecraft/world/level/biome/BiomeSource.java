/** Stand-in for Minecraft's BiomeSource: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

public class BiomeSource {
}
