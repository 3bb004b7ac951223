/*
 * Grows a tapering spike of one block state up from a floor or, when hanging, down from a ceiling,
 * optionally capped by a tip block. place measures the open run ahead and picks a length that
 * fits. It then stacks shrinking, slightly leaning discs, using root to anchor base cells to solid
 * ground and set to do the writes. The open test is shared with the frozen waterfall feature.
 */
package com.pelvanor.tempest.world.gen.caves.cold;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.HangingMossBlock;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Cave stalagmites/stalactites; hanging ones can end in an optional tip block. */
public record CaveSpikeFeature(
        BlockState block, Optional<BlockState> tip, boolean hanging, int minLength, int maxLength
) implements Feature {

    /**
     * If max_length is below min_length, nextInt gets 1 and the length is always min_length.
     */
    public static final MapCodec<CaveSpikeFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockState.CODEC.fieldOf("block").forGetter(CaveSpikeFeature::block),
            BlockState.CODEC.optionalFieldOf("tip").forGetter(CaveSpikeFeature::tip),
            Codec.BOOL.optionalFieldOf("hanging", false).forGetter(CaveSpikeFeature::hanging),
            Codec.intRange(1, 24).optionalFieldOf("min_length", 3).forGetter(CaveSpikeFeature::minLength),
            Codec.intRange(1, 32).optionalFieldOf("max_length", 9).forGetter(CaveSpikeFeature::maxLength)
    ).apply(i, CaveSpikeFeature::new));

    public MapCodec<CaveSpikeFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        Direction grow = hanging ? Direction.DOWN : Direction.UP;
        if (!open(level.getBlockState(pos)) || !level.getBlockState(pos.relative(grow.getOpposite())).isSolid()) {
            return false;
        }
        int space = 0;
        // The scan stops at 2*maxLength+2 open cells, which is enough for the 0.55 cap below to
        // still allow maxLength.
        while (space < maxLength * 2 + 2 && open(level.getBlockState(pos.relative(grow, space)))) {
            space++;
        }
        int length = minLength + random.nextInt(Math.max(1, maxLength - minLength + 1));
        // With minLength 3, a 10-cell gap caps length at 5, while a 5-cell gap caps it at 2 and
        // the placement fails.
        length = Math.min(length, (int) (space * 0.55));
        if (length < minLength) {
            return false;
        }
        double r0 = length >= 8 ? 1.9 : (length >= 5 ? 1.3 : 0.75);
        double leanX = (random.nextDouble() - 0.5) * 0.3;
        double leanZ = (random.nextDouble() - 0.5) * 0.3;
        BlockPos end = null;
        for (int i = 0; i < length; i++) {
            // Radius shrinks linearly from r0+0.35 toward 0.35. With length 5 and r0 1.3, layer 0
            // (r 1.65) fills a 3x3 square and layer 4 (r 0.61) fills only its centre.
            double r = r0 * (1.0 - (double) i / length) + 0.35;
            int cx = (int) Math.round(leanX * i);
            int cz = (int) Math.round(leanZ * i);
            int reach = (int) Math.ceil(r);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    BlockPos p = pos.relative(grow, i).offset(cx + dx, 0, cz + dz);
                    if (!open(level.getBlockState(p))) {
                        continue;
                    }
                    // Base cells are kept only when root finds solid ground within three cells
                    // behind them.
                    if (i == 0 && !root(level, p, grow)) {
                        continue;
                    }
                    set(level, p, block);
                    if (dx == 0 && dz == 0) {
                        end = p;
                    }
                }
            }
        }
        // end is the last layer centre written. The tip goes one block below it, only into air,
        // with TIP set when the state has that property.
        if (hanging && end != null && tip.isPresent()) {
            BlockPos t = end.below();
            BlockState tipState = tip.get();
            if (tipState.hasProperty(HangingMossBlock.TIP)) {
                tipState = tipState.setValue(HangingMossBlock.TIP, Boolean.TRUE);
            }
            if (level.getBlockState(t).isAir()) {
                set(level, t, tipState);
            }
        }
        return true;
    }

    /** Within 3 blocks opposite grow there must be a solid block to grow from. */
    private boolean root(WorldGenLevel level, BlockPos p, Direction grow) {
        Direction back = grow.getOpposite();
        for (int k = 1; k <= 3; k++) {
            BlockState s = level.getBlockState(p.relative(back, k));
            if (s.isSolid()) {
                // Bridge the gap to the solid block so the spike never floats.
                for (int j = 1; j < k; j++) {
                    set(level, p.relative(back, j), block);
                }
                return true;
            }
            // A non-solid block that cannot be replaced, or three open cells in a row, drops the
            // cell.
            if (!open(s)) {
                return false;
            }
        }
        return false;
    }

    private static void set(WorldGenLevel level, BlockPos p, BlockState state) {
        if (level.ensureCanWrite(p)) {
            level.setBlock(p, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Cells holding any fluid are never open, even when they are replaceable.
     */
    static boolean open(BlockState s) {
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty());
    }
}
