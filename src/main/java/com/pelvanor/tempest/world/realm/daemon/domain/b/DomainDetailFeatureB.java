/*
 * Finds the chunk's domain model and works out which domains hold a meaningful share of the chunk
 * by sampling five columns. It then runs the detail step of only those domains, passing the
 * feature's random source, so a domain absent from the chunk does no surface work.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.b;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Surface dressing: runs the detail step of each domain present in the chunk.
 */
public final class DomainDetailFeatureB implements Feature {
    public static final DomainDetailFeatureB INSTANCE = new DomainDetailFeatureB();
    public static final MapCodec<DomainDetailFeatureB> CODEC = MapCodec.unit(INSTANCE);

    public MapCodec<DomainDetailFeatureB> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        DomainsB.Model m = DomainsB.model(generator.getBiomeSource());
        if (m == null) {
            return false;
        }
        Slice s = new Slice(level, generator, origin.getX() & ~15, origin.getZ() & ~15);
        // Only the domains that own some of this chunk, sampled at the four
        // corners and the centre.
        boolean[] seen = new boolean[DomainsB.COUNT];
        for (int i = 0; i < 4; i++) {
            // i runs from 0 to 3. Bit 0 picks an x offset of 0 or 15 and bit 1 picks a z offset of
            // 0 or 15, so i = 3 samples the corner (x0 + 15, z0 + 15).
            ColumnB c = m.column(s.x0 + (i & 1) * 15, s.z0 + (i >> 1) * 15);
            for (int k = 0; k < DomainsB.COUNT; k++) {
                // A share above 0.05 at any sample marks the domain as present. A domain that owns
                // only part of the chunk's inside, away from all five samples, gets no detail
                // step.
                seen[k] |= c.w[k] > 0.05;
            }
        }
        ColumnB mid = m.column(s.x0 + 8, s.z0 + 8);
        for (int k = 0; k < DomainsB.COUNT; k++) {
            seen[k] |= mid.w[k] > 0.05;
        }
        for (int k = 0; k < DomainsB.COUNT; k++) {
            if (seen[k]) {
                DomainsB.DOMAINS[k].detail(m, k, s, random);
            }
        }
        return true;
    }
}
