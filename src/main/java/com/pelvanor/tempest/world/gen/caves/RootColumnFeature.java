package com.pelvanor.tempest.world.gen.caves;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocks;
import com.pelvanor.tempest.art.HangingMossBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * A jura-root column: twisted root strands spanning a gap from floor to
 * ceiling, flaring out at both ends, with roots spreading through the floor
 * and ceiling rock and hanging roots dropping below the ceiling. Skipped
 * where the gap is shorter than {@code minHeight}, not closed by rock within
 * {@code maxHeight}, or another column stands within {@code spacing}.
 */
public record RootColumnFeature(int minHeight, int maxHeight, int spacing) implements Feature {

    public static final MapCodec<RootColumnFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(2, 24).optionalFieldOf("min_height", 3).forGetter(RootColumnFeature::minHeight),
            Codec.intRange(3, 32).optionalFieldOf("max_height", 14).forGetter(RootColumnFeature::maxHeight),
            Codec.intRange(0, 12).optionalFieldOf("spacing", 6).forGetter(RootColumnFeature::spacing)
    ).apply(i, RootColumnFeature::new));

    public MapCodec<RootColumnFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // The origin must be open with rock directly beneath it, and the gap is measured upward
        // from here.
        if (!open(level.getBlockState(pos)) || !rock(level.getBlockState(pos.below()))) {
            return false;
        }
        int h = 0;
        // h counts open blocks from pos upward and stops at maxHeight. Because pos itself passed
        // the open check, h is at least 1.
        while (h < maxHeight && open(level.getBlockState(pos.above(h)))) {
            h++;
        }
        // the gap must be at least minHeight, below maxHeight, and closed by rock above
        if (h < minHeight || h >= maxHeight || !rock(level.getBlockState(pos.above(h)))) {
            return false;
        }
        // require open space four blocks out on each side
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Only four points are sampled: one block above the floor and exactly four blocks out
            // in each horizontal direction. The blocks in between are never checked.
            if (!open(level.getBlockState(pos.above(1).relative(d, 4)))) {
                return false;
            }
        }
        // A spacing of 0 skips the search. Otherwise one layer is scanned as a (2*spacing+1)²
        // square, e.g. spacing 6 gives 13×13 = 169 reads.
        if (spacing > 0) {
            for (int dx = -spacing; dx <= spacing; dx++) {
                for (int dz = -spacing; dz <= spacing; dz++) {
                    if (level.getBlockState(pos.offset(dx, 1, dz)).is(CaveBlocks.JURA_ROOT)) {
                        return false;
                    }
                }
            }
        }

        BlockState root = CaveBlocks.JURA_ROOT.defaultBlockState();

        // -- the trunk: strands winding around the column axis
        int strands = h >= 7 ? 3 : 2;
        // per-layer twist, in a random direction
        double twist = (random.nextBoolean() ? 1 : -1) * (0.28 + random.nextDouble() * 0.20);
        double phase0 = random.nextDouble() * Math.PI * 2.0;
        for (int s = 0; s < strands; s++) {
            // Strands are evenly spaced around the axis, e.g. three strands sit 120° apart.
            double phase = phase0 + s * Math.PI * 2.0 / strands;
            double radius = 0.75 + random.nextDouble() * 0.35;
            // MIN_VALUE marks that there is no previous layer yet, so the first layer never gets a
            // diagonal fill.
            int px = Integer.MIN_VALUE;
            int pz = 0;
            for (int y = 0; y < h; y++) {
                // strands flare out near the floor and the roof
                double flare = 1.0 + 1.4 * (Math.max(0.0, 1.0 - y / 2.2)
                        + Math.max(0.0, 1.0 - (h - 1 - y) / 2.2));
                // With h ≥ 4, flare is 2.4 at y=0 and about 1.13 at y=2. A radius of 0.75–1.1
                // therefore reaches up to 3 blocks out at the ends. In short gaps both ends
                // overlap, e.g. h=3, y=1 gives about 2.53.
                double a = phase + twist * y;
                int x = (int) Math.round(radius * flare * Math.cos(a));
                int z = (int) Math.round(radius * flare * Math.sin(a));
                put(level, pos.offset(x, y, z), root);
                // fill diagonal steps so the strand stays connected
                if (px != Integer.MIN_VALUE && (px != x) && (pz != z)) {
                    // The extra block uses the previous layer's x and this layer's z on the
                    // current layer.
                    put(level, pos.offset(px, y, z), root);
                }
                px = x;
                pz = z;
            }
        }

        BlockPos floor = pos.below();
        // The floor and ceiling are both rock: the floor passed the check at the start and the
        // ceiling the one after the gap scan.
        BlockPos ceiling = pos.above(h);
        // -- roots spreading through the floor and ceiling rock
        int floorRoots = 3 + random.nextInt(3);
        int ceilingRoots = 3 + random.nextInt(3);
        for (int i = 0; i < floorRoots; i++) {
            spread(level, random, floor, 2 + random.nextInt(4), false);
        }
        for (int i = 0; i < ceilingRoots; i++) {
            spread(level, random, ceiling, 3 + random.nextInt(5), true);
        }
        return true;
    }

    /** A straight root running from {@code from} through rock in a random
     *  horizontal direction, wrapping neighbouring stone, and — from the
     *  ceiling — dropping hanging roots into the room. */
    private static void spread(WorldGenLevel level, RandomSource random, BlockPos from, int length, boolean ceiling) {
        double a = random.nextDouble() * Math.PI * 2.0;
        double dx = Math.cos(a);
        double dz = Math.sin(a);
        RotatedPillarBlock roots = (RotatedPillarBlock) CaveBlocks.JURA_ROOT;
        // The block axis follows the dominant horizontal component, and a tie gives Z.
        BlockState along = roots.defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z);
        for (int i = 1; i <= length; i++) {
            // floor(v + 0.5) rounds half up, e.g. -0.5 becomes 0.
            BlockPos p = from.offset(Mth.floor(dx * i + 0.5), 0, Mth.floor(dz * i + 0.5));
            if (!rock(level.getBlockState(p))) {
                break; // the root stops where the rock ends
            }
            setIf(level, p, along);
            for (Direction flank : Direction.Plane.HORIZONTAL) {
                // The wrap chance drops 0.06 per step, from 0.49 at i=1 to 0.13 at i=7. The random
                // draw happens before the rock test, so every flank consumes one.
                if (random.nextFloat() < 0.55f - i * 0.06f && rock(level.getBlockState(p.relative(flank)))) {
                    setIf(level, p.relative(flank), CaveBlocks.ROOT_WRAPPED_STONE.defaultBlockState());
                }
            }
            // p sits in the ceiling rock layer, so hanging roots start in the first block below
            // it. Each root block gets a 40% chance.
            if (ceiling && random.nextFloat() < 0.40f) {
                // hanging roots below the ceiling
                hang(level, random, p.below(), 1 + random.nextInt(4));
            }
        }
    }

    /** Hangs up to {@code length} hanging roots down from {@code top} through
     *  air, marking the lowest one as the tip. */
    static void hang(WorldGenLevel level, RandomSource random, BlockPos top, int length) {
        int n = 0;
        // n counts the consecutive air below top, capped at length. If top is not air, nothing is
        // hung.
        while (n < length && level.getBlockState(top.below(n)).isAir()) {
            n++;
        }
        for (int i = 0; i < n; i++) {
            setIf(level, top.below(i), CaveBlocks.HANGING_JURA_ROOTS.defaultBlockState()
                    .setValue(HangingMossBlock.TIP, i == n - 1));
        }
    }

    /** Writes a trunk block, only over open space or rock. */
    private void put(WorldGenLevel level, BlockPos p, BlockState state) {
        BlockState at = level.getBlockState(p);
        if (open(at) || rock(at)) {
            setIf(level, p, state);
        }
    }

    private static void setIf(WorldGenLevel level, BlockPos p, BlockState state) {
        // Positions outside the writable region are skipped silently. Flag 2 updates clients
        // without notifying neighbours.
        if (level.ensureCanWrite(p)) {
            level.setBlock(p, state, Block.UPDATE_CLIENTS);
        }
    }

    private static boolean open(BlockState s) {
        // Replaceable blocks holding fluid, such as water, do not count as open.
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty());
    }

    private static boolean rock(BlockState s) {
        // Glowing root moss and root-wrapped stone count as rock, so later roots can run through
        // earlier ones.
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT)
                || s.is(CaveBlocks.GLOWING_ROOT_MOSS) || s.is(CaveBlocks.ROOT_WRAPPED_STONE);
    }

}
