/*
 * World-generation feature that places an Underworld gate. `place` walks down from the origin, at
 * most 24 blocks and never below the world's minimum height, until the block beneath is solid. It
 * then calls `placeAt` with a random span axis. `placeAt` builds the gate through
 * `UnderworldGate.build` and fills phantom stone bricks beneath each apron block that sits one
 * level below the base, so the apron does not hang over gaps or fluid.
 */
package com.pelvanor.tempest.world.realm.other;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.art.OtherworldBlocks;
import com.pelvanor.tempest.art.OtherworldBuildBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Worldgen feature placing an Underworld gate on the first solid ground found up to 24 blocks
 * below the origin, then filling phantom-stone footing under its apron.
 */
public record UnderworldGateFeature() implements Feature {

    /**
     * The feature has no configuration, so the codec encodes a single shared instance.
     */
    public static final MapCodec<UnderworldGateFeature> CODEC = MapCodec.unit(new UnderworldGateFeature());

    public MapCodec<UnderworldGateFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        BlockPos.MutableBlockPos p = pos.mutable();
        // walk down until standing on solid ground
        int floor = Math.max(level.getMinY(), pos.getY() - 24);
        while (p.getY() > floor && !solid(level, p.below())) {
            p.move(Direction.DOWN);
        }
        // The loop can also stop at the depth limit with nothing solid below; the gate is then not
        // placed.
        if (!solid(level, p.below())) {
            return false;
        }
        // X or Z span, with equal odds from the worldgen random.
        return placeAt(level, p.immutable(), random.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z);
    }

    /** Builds the gate at {@code base} and fills up to 8 blocks of footing below its apron blocks. */
    public static boolean placeAt(WorldGenLevel level, BlockPos base, Direction.Axis axis) {
        // A missing template means nothing was placed, and no footing is added either.
        if (!UnderworldGate.build(level, base, axis)) {
            return false;
        }
        BlockState foot = OtherworldBlocks.PHANTOM_STONE_BRICKS.defaultBlockState();
        // Scans a 19 by 19 square centred on the base, one block below base height.
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                BlockPos top = base.offset(dx, -1, dz);
                if (apron(level.getBlockState(top))) {
                    BlockPos q = top.below();
                    // Fills downward from just below the apron block until a solid block is
                    // reached or 8 blocks are set. An apron tile over 3 blocks of air above stone
                    // gets 3 bricks.
                    for (int d = 0; d < 8 && !solid(level, q); d++, q = q.below()) {
                        level.setBlock(q, foot, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        return true;
    }

    private static boolean apron(BlockState s) {
        return s.is(OtherworldBuildBlocks.PHANTOM_STONE_TILES) || s.is(OtherworldBlocks.PHANTOM_STONE_BRICKS)
                || s.is(OtherworldBlocks.CRACKED_PHANTOM_STONE_BRICKS) || s.is(OtherworldBlocks.UNDERWORLD_GATE_FRAME);
    }

    private static boolean solid(WorldGenLevel level, BlockPos p) {
        // Solid means a non-empty collision shape with no fluid, so water and waterlogged blocks
        // are treated as gaps and get filled.
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty() && level.getFluidState(p).isEmpty();
    }
}
