/** Stand-in for Minecraft's BiomeColors: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

/**
 * The biome colour resolvers: grass, foliage, dry foliage and water. The stand-in's biomes
 * carry no colour settings, so each resolver gives the default colour of its kind.
 */
public final class BiomeColors {
    public static final int DEFAULT_GRASS = 0x91BD59;
    public static final int DEFAULT_FOLIAGE = 0x48B518;
    public static final int DEFAULT_DRY_FOLIAGE = 0x8A7A5C;
    public static final int DEFAULT_WATER = 0x3F76E4;

    public static final ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> DEFAULT_GRASS;
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> DEFAULT_FOLIAGE;
    public static final ColorResolver DRY_FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> DEFAULT_DRY_FOLIAGE;
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> DEFAULT_WATER;

    private BiomeColors() {}
}
