/*
 * A world-gen feature that grows a Gloomwillow tree on ground that passes the daemon-ground check.
 * Inside the daemon realm it also refuses positions that the gate test flags. When both checks
 * pass, it grows the tree at a random size between the configured bounds.
 */
package com.pelvanor.tempest.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.treesd.Gloomwillow;
import com.pelvanor.tempest.art.treesd.TreesD;
import com.pelvanor.tempest.world.realm.daemon.DaemonRealm;
import com.pelvanor.tempest.world.realm.daemon.domain.jaune.DomainKitA;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Plants a Gloomwillow on daemon ground, sized between {@code min_size} and {@code max_size}. */
public record GloomwillowFeature(float minSize, float maxSize) implements Feature {

    /**
     * Both bounds accept 0.3–1.0. When omitted, they default to the full range.
     */
    public static final MapCodec<GloomwillowFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.3f, 1.0f).optionalFieldOf("min_size", 0.3f).forGetter(GloomwillowFeature::minSize),
            Codec.floatRange(0.3f, 1.0f).optionalFieldOf("max_size", 1.0f).forGetter(GloomwillowFeature::maxSize))
            .apply(i, GloomwillowFeature::new));

    public MapCodec<GloomwillowFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // The ground check runs first, so the dimension and gate lookups happen only on suitable
        // ground.
        if (!TreesD.daemonGround(level.getBlockState(pos.below()))) return false;
        // In the daemon realm, keep the ground near a gate clear.
        if (level.getLevel().dimension() == DaemonRealm.LEVEL
                && DomainKitA.nearGate(level, pos.getX(), pos.getZ(), 24)) return false;
        // The size is drawn only after both rejections, so a refused spot consumes no random
        // value. For example, min 0.5 and max 0.9 with a roll of 0.5 give 0.7.
        float size = minSize + random.nextFloat() * Math.max(0.0f, maxSize - minSize);
        // Whether the tree was actually placed is left to the grower.
        return Gloomwillow.grow(level, pos, random, size);
    }
}
