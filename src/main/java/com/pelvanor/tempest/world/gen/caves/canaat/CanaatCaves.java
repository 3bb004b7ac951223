package com.pelvanor.tempest.world.gen.caves.canaat;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.CaveBlocksCanaat;
import com.pelvanor.tempest.world.gen.RegionMapBiomeSource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The canaat worldgen repertoire, parallel to the shared
 * {@link com.pelvanor.tempest.world.gen.caves.Caves}: the mine tunnels, the
 * lava river, the crystal veins, and the {@link #DEEPS} biome key.
 */
public final class CanaatCaves {

    private CanaatCaves() {
    }

    public static final ResourceKey<Biome> DEEPS = ResourceKey.create(Registries.BIOME,
            PelvanorTempest.id("canaat_deeps"));

    public static void register() {
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("mine_tunnels"),
                MineTunnelsFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("lava_river"),
                LavaRiverFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("crystal_vein"),
                CrystalVeinFeature.CODEC);
    }

    /** True if the source is a region-map source whose biome at the given
     *  position is the canaat deeps. */
    static boolean inDeeps(BiomeSource source, int x, int y, int z) {
        // Any other biome source type never matches the deeps.
        return source instanceof RegionMapBiomeSource src && src.biomeAt(x, y, z).is(DEEPS);
    }

    /** Deterministic hash of seed, coordinates and salt to a double in [0, 1). */
    static double hash(long seed, int a, int b, int c, int salt) {
        // Using salt + 1 means salt 0 still mixes a non-zero constant into the seed. Salt -1
        // leaves the seed unchanged.
        long h = seed ^ (-7046029254386353131L * (salt + 1));
        h ^= a * -4417276706812531889L;
        h = Long.rotateLeft(h, 31) * 1609587929392839161L;
        h ^= b * 2870177450012600261L;
        h = Long.rotateLeft(h, 29) * -8796714831421723037L;
        h ^= c * -7723592293110705685L;
        h ^= h >>> 32;
        h *= -2960836687051489901L;
        h ^= h >>> 29;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1). The same inputs always yield the
        // same value.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** Solid, replaceable rock without block entities that the canaat
     *  features may overwrite. */
    static boolean rock(net.minecraft.world.level.block.state.BlockState s) {
        // The exclusions run first. Air, anything holding fluid, blocks tagged as not replaceable
        // by features, and block entities are rejected even if they are stone or render solid.
        if (s.isAir() || !s.getFluidState().isEmpty() || s.is(BlockTags.FEATURES_CANNOT_REPLACE)
                || s.hasBlockEntity()) {
            return false;
        }
        // isSolidRender admits any solid-rendering block beyond the listed tags.
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT)
                || s.is(BlockTags.STONE_ORE_REPLACEABLES) || s.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                || s.isSolidRender() || s.is(CaveBlocksCanaat.CANAAT_RUBBLE);
    }
}
