/*
 * Lays a bone skeleton on a floor cell that has open space above. place picks a random heading and
 * length, draws an arched spine centred on pos, hangs paired ribs off middle vertebrae through
 * rib, and ends with a skull past the spine's front. Every write goes through set, which fills
 * only open cells, so bones never replace terrain or earlier bones.
 */
package com.pelvanor.tempest.world.gen.caves.dragon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksWild;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** An ancient-dragon skeleton: sagging spine, arcing ribs, skull on a raised neck. */
public record DragonSkeletonFeature(int minLength, int maxLength) implements Feature {

    /**
     * If max_length is below min_length, the length is min_length. The lower bound of 4 keeps
     * length-1 in the spine maths positive.
     */
    public static final MapCodec<DragonSkeletonFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(4, 40).optionalFieldOf("min_length", 10).forGetter(DragonSkeletonFeature::minLength),
            Codec.intRange(4, 48).optionalFieldOf("max_length", 20).forGetter(DragonSkeletonFeature::maxLength)
    ).apply(i, DragonSkeletonFeature::new));

    public MapCodec<DragonSkeletonFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        if (!open(level.getBlockState(pos)) || !level.getBlockState(pos.below()).isSolid()) {
            return false;
        }
        // Only this five-cell column is checked for headroom. Elsewhere, parts that hit terrain
        // are skipped by set.
        for (int up = 1; up <= 5; up++) {
            if (!open(level.getBlockState(pos.above(up)))) {
                return false;
            }
        }
        // along = forward (skull) direction; side = rib axis.
        Direction along = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        Direction side = along.getClockWise();
        int length = minLength + random.nextInt(Math.max(1, maxLength - minLength + 1));
        // Backing up half the length, truncated, centres the spine on pos: length 15 puts the tail
        // 7 cells behind.
        BlockPos tail = pos.relative(along, -length / 2);

        BlockState spine = CaveBlocksWild.ANCIENT_DRAGON_BONE.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, along.getAxis());
        BlockState upright = CaveBlocksWild.ANCIENT_DRAGON_BONE.defaultBlockState(); // Y pillar
        BlockState across = CaveBlocksWild.ANCIENT_DRAGON_BONE.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, side.getAxis());

        // sag, from 0.6 to 1.4, scales a hump that lifts mid-spine. The last quarter also rises by
        // up to one block toward the head.
        double sag = 0.6 + random.nextDouble() * 0.8;
        for (int i = 0; i < length; i++) {
            double u = (double) i / (length - 1);
            // With sag 1.0, u 0.5 gives y 1, u 0.1 gives round(0.31) = 0, and u 1 gives round(0 +
            // 1.0) = 1.
            int y = (int) Math.round(Math.sin(u * Math.PI) * sag + (u > 0.75 ? (u - 0.75) * 4.0 : 0.0));
            BlockPos s = tail.relative(along, i).above(y);
            set(level, s, spine);
            // Ribs on every other vertebra of the middle section, widest at the chest.
            if (u > 0.2 && u < 0.8 && i % 2 == 0) {
                // chest goes 0, then 1, then 0 across the rib section. For length 16 at i 8, u is
                // 0.533, chest is 0.985, and r is 2 + round(0.985 * 4) = 6.
                double chest = Math.sin(((u - 0.2) / 0.6) * Math.PI);
                int r = 2 + (int) Math.round(chest * (2.0 + length / 8.0));
                for (int sign = -1; sign <= 1; sign += 2) {
                    rib(level, s, sign > 0 ? side : side.getOpposite(), r, upright, across);
                }
            }
        }

        // Skull: a 3x3x2 block missing the upper front corners, plus a jaw tip below its front.
        BlockPos head = tail.relative(along, length).above(2);
        // head sits one step past the last vertebra, two above tail height. a runs forward, b
        // across and h up.
        for (int a = 0; a < 3; a++) {
            for (int b = -1; b <= 1; b++) {
                for (int h = 0; h < 2; h++) {
                    if (a == 2 && h == 1 && b != 0) {
                        continue;
                    }
                    set(level, head.relative(along, a).relative(side, b).above(h), spine);
                }
            }
        }
        set(level, head.relative(along, 3).below(), spine);
        return true;
    }

    /** One rib: arcs outward and up from the spine, bending back inward at the top. */
    private static void rib(WorldGenLevel level, BlockPos spine, Direction out, int r,
                            BlockState upright, BlockState across) {
        BlockPos prev = null;
        // The angle sweeps from 0 to 135 degrees. dx peaks at r near 90 degrees and falls back to
        // 0.71r, pulling the top inward, while dy climbs to about 2.05r.
        for (int k = 0; k <= 8; k++) {
            double a = (double) k / 8 * Math.PI * 0.75;
            int dx = (int) Math.round(Math.sin(a) * r);
            int dy = (int) Math.round((1.0 - Math.cos(a)) * r * 1.2);
            BlockPos p = spine.relative(out, dx).above(dy);
            // k 0 lands on the vertebra itself, which set skips once it is filled. Rounded points
            // that repeat are skipped here.
            if (p.equals(prev)) {
                continue;
            }
            set(level, p, k < 3 ? across : upright);
            // A step may move several blocks or touch only at an edge; the cells walked
            // from prev to p keep it face-connected.
            if (prev != null) {
                BlockPos q = prev;
                while (!q.equals(p)) {
                    // h is the remaining offset along out. The walk moves sideways first and then
                    // vertically, so going from (1,0) to (2,1) fills (2,0).
                    int h = (p.getX() - q.getX()) * out.getStepX() + (p.getZ() - q.getZ()) * out.getStepZ();
                    q = h != 0 ? q.relative(out, Integer.signum(h))
                            : q.relative(Direction.UP, Integer.signum(p.getY() - q.getY()));
                    if (!q.equals(p)) {
                        set(level, q, upright); // close the gap so the rib stays connected
                    }
                }
            }
            prev = p;
        }
    }

    private static void set(WorldGenLevel level, BlockPos p, BlockState state) {
        if (open(level.getBlockState(p)) && level.ensureCanWrite(p)) {
            level.setBlock(p, state, Block.UPDATE_CLIENTS);
        }
    }

    private static boolean open(BlockState s) {
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty());
    }
}
