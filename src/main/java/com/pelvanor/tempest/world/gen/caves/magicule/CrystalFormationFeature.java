package com.pelvanor.tempest.world.gen.caves.magicule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.art.CaveBlocksMagicule;
import com.pelvanor.tempest.world.magicule.MagiculeDensity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Magicule crystal formation: a charged spire rooted to a cave ceiling or floor,
 * a few side spikes, veined slate around the root, and small clusters on the
 * surrounding walls. Every crystal is charged to the density at its root; thick
 * spires get a wider base.
 */
public record CrystalFormationFeature(int minLength, int maxLength, boolean spires, int clusters, int spacing)
        implements Feature {

    public static final MapCodec<CrystalFormationFeature> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.intRange(1, 12).optionalFieldOf("min_length", 2).forGetter(CrystalFormationFeature::minLength),
            Codec.intRange(1, 12).optionalFieldOf("max_length", 9).forGetter(CrystalFormationFeature::maxLength),
            Codec.BOOL.optionalFieldOf("spires", true).forGetter(CrystalFormationFeature::spires),
            Codec.intRange(0, 24).optionalFieldOf("clusters", 6).forGetter(CrystalFormationFeature::clusters),
            Codec.intRange(0, 8).optionalFieldOf("spacing", 6).forGetter(CrystalFormationFeature::spacing)
    ).apply(inst, CrystalFormationFeature::new));

    /** Density at which the length and cluster scaling starts, and the span over which it reaches full. */
    private static final double FROM = 0.55;
    /**
     * t = (d - 0.55) / 0.45, clamped to 0..1: d = 0.775 gives t = 0.5, and d at or below 0.55
     * gives 0.
     */
    private static final double SPAN = 0.45;

    public MapCodec<CrystalFormationFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        if (!open(level.getBlockState(pos))) return false;

        // Orientation from the host rock: grow down from a ceiling or up from a floor.
        Direction dir;
        // A floor wins when both the floor and the ceiling are rock.
        if (rock(level.getBlockState(pos.below())))      dir = Direction.UP;
        else if (rock(level.getBlockState(pos.above()))) dir = Direction.DOWN;
        else return false;

        double d = MagiculeDensity.density(level.getLevel(), pos);
        int charge = CaveBlocksMagicule.chargeFor(d);
        double t = Math.max(0, Math.min(1, (d - FROM) / SPAN));
        // The crystal, charged to the density at its root.
        BlockState crystal = CaveBlocksMagicule.MAGICULE_CRYSTAL_BLOCK.defaultBlockState()
                .setValue(CaveBlocksMagicule.CHARGE, charge);
        boolean placed = false;

        if (spires) {
            // Spacing gate: a spire won't root near existing crystal blocks.
            if (spacing > 0 && crowded(level, pos)) return false;
            // Length jitter (0.6–1.0 x the scaled span) so spires vary; richer magicule makes them longer.
            int length = minLength + (int) Math.round((maxLength - minLength) * t * (0.6 + 0.4 * random.nextDouble()));
            // Spires of length 5 or more get the wider base.
            placed = spire(level, random, pos, dir, length, length >= 5, crystal, charge);
            // Small side spikes rooted within ±2 blocks of the main spire.
            int sides = 1 + random.nextInt(3);
            for (int s = 0; s < sides; s++) {
                // When no open, rock-backed cell lies within three blocks either way, foot returns
                // null and that spike is skipped.
                BlockPos foot = foot(level, pos.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2), dir);
                // Side spikes run from 1 to length / 2 blocks; max(1, ...) keeps nextInt's bound
                // positive, so spires of length 3 or less get one-block spikes.
                if (foot != null) spire(level, random, foot, dir, 1 + random.nextInt(Math.max(1, length / 2)), false, crystal, charge);
            }
            veinSlate(level, random, pos, dir);
        }

        // Surrounding clusters, with up to twice as many attempts as clusters wanted.
        int n = (int) Math.round(clusters * (0.4 + 0.6 * t));
        // n counts down as clusters land, so the attempt bound k < n * 2 shrinks too; the loop
        // ends once the last wanted cluster is placed.
        for (int k = 0; k < n * 2 && n > 0; k++) {
            // Cluster spots lie within 4 blocks horizontally and 3 vertically of the root.
            BlockPos p = pos.offset(random.nextInt(9) - 4, random.nextInt(7) - 3, random.nextInt(9) - 4);
            if (cluster(level, p, charge)) {
                placed = true;
                if (--n <= 0) break;
            }
        }
        // True if the spire or at least one cluster was placed; side spikes and veined slate alone
        // don't count.
        return placed;
    }

    /** A column of crystal growing {@code dir} from {@code start}, leaning sideways every few blocks, with a cluster at its tip. */
    private static boolean spire(WorldGenLevel level, RandomSource random, BlockPos start, Direction dir,
                          int length, boolean thick, BlockState crystal, int charge) {
        int lx = random.nextInt(3) - 1, lz = random.nextInt(3) - 1; // lean (grows toward dir + lean)
        int leanEvery = 3 + random.nextInt(2);                      // shift the axis every 3-4 blocks
        BlockPos.MutableBlockPos p = start.mutable();
        int done = 0;
        // Growth stops at the first cell that isn't open, so a spire meeting rock or fluid ends
        // short.
        for (int i = 0; i < length && open(level.getBlockState(p)); i++) {
            setIf(level, p, crystal); done++;
            if (thick && i < length / 3) { // near the base, widen the spire
                // Widening goes toward the lean side; a zero lean counts as +1.
                for (int[] o : new int[][]{{lx >= 0 ? 1 : -1, 0}, {0, lz >= 0 ? 1 : -1}, {lx >= 0 ? 1 : -1, lz >= 0 ? 1 : -1}}) {
                    BlockPos q = p.offset(o[0], 0, o[1]);
                    if (open(level.getBlockState(q))) setIf(level, q, crystal);
                }
            }
            p.move(dir);
            // With leanEvery = 3 the axis shifts after blocks 2, 5, 8 (counting from 0).
            if (i % leanEvery == leanEvery - 1) p.move(lx, 0, lz);
        }
        // p is one step past the last crystal, so the tip cluster sits beyond it and can lean on
        // it.
        if (done > 0) cluster(level, p.immutable(), charge); // the tip ends in a cluster
        return done > 0;
    }

    /** Finds a spot to root a side spike near {@code p}: scans back against {@code dir} for the first open cell backed by rock. */
    private static BlockPos foot(WorldGenLevel level, BlockPos p, Direction dir) {
        // The scan runs from 3 blocks along dir to 3 blocks against it, seven cells in all.
        BlockPos.MutableBlockPos q = p.mutable().move(dir, 3);
        for (int i = 0; i < 7; i++) {
            BlockPos back = q.relative(dir.getOpposite());
            if (open(level.getBlockState(q)) && rock(level.getBlockState(back))) return q.immutable();
            q.move(dir.getOpposite());
        }
        return null;
    }

    /** A small cluster facing out from a sturdy neighbour of {@code p}, charged like its spire. */
    private static boolean cluster(WorldGenLevel level, BlockPos p, int charge) {
        BlockState at = level.getBlockState(p);
        // Air or a water source can take a cluster; a water source makes it waterlogged.
        boolean water = at.getFluidState().is(FluidTags.WATER) && at.getFluidState().isSource();
        if (!at.isAir() && !water) return false;
        // Direction.values() starts DOWN, UP, then the horizontals, so a ceiling support wins,
        // then a floor, then a wall.
        for (Direction f : Direction.values()) {
            BlockPos support = p.relative(f.getOpposite());
            BlockState s = level.getBlockState(support);
            // Never root a cluster on another cluster.
            if (!s.is(CaveBlocksMagicule.MAGICULE_CRYSTAL_CLUSTER) && s.isFaceSturdy(level, support, f)) {
                setIf(level, p, CaveBlocksMagicule.MAGICULE_CRYSTAL_CLUSTER.defaultBlockState()
                        .setValue(AmethystClusterBlock.FACING, f)
                        .setValue(AmethystClusterBlock.WATERLOGGED, water)
                        .setValue(CaveBlocksMagicule.CHARGE, charge));
                return true;
            }
        }
        return false;
    }

    /**
     * Turns ore-replaceable host rock around the spire's root into crystal-veined
     * slate, ragged: only about 60% of the reachable host rock is converted.
     */
    private static void veinSlate(WorldGenLevel level, RandomSource random, BlockPos root, Direction dir) {
        // host is the rock the spire roots on; the 5x3x5 box trimmed to Manhattan distance 3
        // bounds the veined area.
        BlockPos host = root.relative(dir.getOpposite());
        for (BlockPos p : BlockPos.betweenClosed(host.offset(-2, -1, -2), host.offset(2, 1, 2))) {
            if (p.distManhattan(host) > 3 || random.nextFloat() >= 0.6f) continue;
            BlockState s = level.getBlockState(p);
            if (s.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES) || s.is(BlockTags.STONE_ORE_REPLACEABLES)) {
                setIf(level, p, CaveBlocksMagicule.CRYSTAL_VEINED_SLATE.defaultBlockState());
            }
        }
    }

    /**
     * Whether there is already a magicule crystal block within {@link #spacing}
     * blocks horizontally, on the layers two below, level with and two above {@code pos}.
     */
    private boolean crowded(WorldGenLevel level, BlockPos pos) {
        // Only three layers are read, each (2 x spacing + 1)^2 cells: spacing 6 means 169 per
        // layer. Only solid crystal blocks count, not clusters.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int dy = -2; dy <= 2; dy += 2) {
            for (int dx = -spacing; dx <= spacing; dx++) {
                for (int dz = -spacing; dz <= spacing; dz++) {
                    if (level.getBlockState(q.setWithOffset(pos, dx, dy, dz)).is(CaveBlocksMagicule.MAGICULE_CRYSTAL_BLOCK))
                        return true;
                }
            }
        }
        return false;
    }

    private static void setIf(WorldGenLevel level, BlockPos p, BlockState state) {
        if (level.ensureCanWrite(p)) level.setBlock(p, state, Block.UPDATE_CLIENTS);
    }
    private static boolean open(BlockState s) {
        // Water may be replaceable but carries a fluid, so it never counts as open and spires stop
        // at it.
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty());
    }
    private static boolean rock(BlockState s) {
        // Crystal and veined slate count as rock, so formations can root on earlier ones.
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(CaveBlocksMagicule.CRYSTAL_VEINED_SLATE)
                || s.is(CaveBlocksMagicule.MAGICULE_CRYSTAL_BLOCK);
    }
}
