/** Stand-in for Minecraft's BiomeResolver: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

public class BiomeResolver {
}
