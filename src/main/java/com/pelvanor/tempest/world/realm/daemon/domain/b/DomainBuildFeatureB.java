/*
 * Finds the domain model for the generator's biome source and, when there is one, calls each
 * domain's build step in index order on the 16x16 chunk that holds the origin.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.b;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Runs every domain's build step on the chunk being generated.
 */
public final class DomainBuildFeatureB implements Feature {
    public static final DomainBuildFeatureB INSTANCE = new DomainBuildFeatureB();
    public static final MapCodec<DomainBuildFeatureB> CODEC = MapCodec.unit(INSTANCE);

    public MapCodec<DomainBuildFeatureB> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        DomainsB.Model m = DomainsB.model(generator.getBiomeSource());
        if (m == null) {
            return false;
        }
        // Masking with ~15 rounds each coordinate down to its chunk corner, so x = 37 becomes 32
        // and x = -3 becomes -16, which makes the slice always start on a chunk boundary.
        Slice s = new Slice(level, generator, origin.getX() & ~15, origin.getZ() & ~15);
        // Every domain, in a fixed order.
        for (int k = 0; k < DomainsB.COUNT; k++) {
            DomainsB.DOMAINS[k].build(m, k, s);
        }
        return true;
    }
}
