package com.pelvanor.tempest.world.realm.daemon;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.world.realm.other.UnderworldGateFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * The way back from the island.
 *
 * <p>An arch built by {@link UnderworldGateFeature#placeAt} on top of the island's middle, with a
 * scatter of light crystals around it. Only built in the daemon realm, and only in the chunk at the
 * origin; everywhere else the feature places nothing.
 */
public record AbyssIslandGateFeature() implements Feature {

    public static final MapCodec<AbyssIslandGateFeature> CODEC = MapCodec.unit(AbyssIslandGateFeature::new);

    @Override
    public MapCodec<AbyssIslandGateFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // The level check runs before anything is read, so outside the daemon realm the feature
        // returns without touching a block.
        if (level.getLevel().dimension() != DaemonRealm.LEVEL) return false;
        // Shifting by 4 gives the chunk coordinate, rounded down for negatives (x = -1 gives -1),
        // so only block x and z from 0 to 15 pass.
        if (pos.getX() >> 4 != 0 || pos.getZ() >> 4 != 0) return false;

        BlockPos top = top(level);
        if (top == null) return false;
        // If the arch cannot be placed, the lights are skipped too and the feature reports
        // failure.
        if (!UnderworldGateFeature.placeAt(level, top, Direction.Axis.X)) return false;
        lights(level);
        return true;
    }

    /**
     * Two rings of bleu light crystals around the island's middle, each set on veined rock, the outer
     * ring's crystals raised on short pale stubs.
     */
    static void lights(WorldGenLevel level) {
        final BlockState cry = DaemonRealmBlocks.BLEU_CRYSTAL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
        final BlockState vein = DaemonRealmBlocks.VEINED_ABYSSAL_ROCK.defaultBlockState();
        final BlockState stub = DaemonRealmBlocks.PALE_ABYSSAL_ROCK.defaultBlockState();
        final int flags = 2;
        // This is the middle of the origin chunk, the same column top() searches.
        final int cx = 8;
        final int cz = 8;
        final int n = 22;
        for (int k = 0; k < n; k++) {
            // k from 0 to 9 makes the inner ring of 10 spots, and k from 10 to 21 the outer ring
            // of 12.
            boolean coast = k >= 10;
            int slots = coast ? 12 : 10;
            int slot = coast ? k - 10 : k;
            // The outer ring is turned a fixed 0.26 rad, and every spot gets up to ±0.25 rad of
            // jitter. Example: k = 0 gives angle 0 and radius 10, so the spot is x 18, z 8.
            double ang = slot * Math.PI * 2.0 / slots + (coast ? 0.26 : 0.0) + 0.25 * Math.sin(k * 2.1);
            // The inner radius runs 8.5 to 11.5, the outer 13.5 to 16.5.
            double rad = (coast ? 15 : 10) + 1.5 * Math.sin(k * 1.7);
            int x = cx + (int) Math.round(rad * Math.cos(ang));
            int z = cz + (int) Math.round(rad * Math.sin(ang));
            BlockPos ground = groundAt(level, x, z);
            if (ground == null) continue; // no ground at this spot
            // The top block that was found is itself replaced by veined rock.
            level.setBlock(ground, vein, flags);
            // That is k = 3, 7, 11, 15 and 19: two inner spots and three outer.
            if (k % 4 == 3) continue; // every fourth spot gets only the veined rock
            // Outer stubs are 1 to 3 high depending on k. Inner crystals sit straight on the vein
            // block.
            int stubH = coast ? 1 + k % 3 : 0;
            for (int i = 1; i <= stubH; i++) level.setBlock(ground.above(i), stub, flags); // the outer ring stands on pale stubs
            level.setBlock(ground.above(stubH + 1), cry, flags); // and the crystal sits on top
        }
    }

    /** The top solid block of this column with air above it, or null if there is none in range. */
    private static BlockPos groundAt(WorldGenLevel level, int x, int z) {
        for (int y = 60; y > 42; y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (level.getBlockState(p).isSolid() && level.getBlockState(p.above()).isAir()) return p; // p, the crystal goes on it
        }
        return null;
    }

    /** The first air block above the island's surface at its middle (the spot the gate is built on). */
    static BlockPos top(WorldGenLevel level) {
        // This band, y 76 down to 29, is wider than groundAt's 60 to 43, so the gate can stand on
        // ground the lights would not find.
        for (int y = 76; y > 28; y--) {
            BlockPos p = new BlockPos(8, y, 8);
            if (level.getBlockState(p).isSolid() && level.getBlockState(p.above()).isAir()) return p.above();
        }
        return null;
    }
}
