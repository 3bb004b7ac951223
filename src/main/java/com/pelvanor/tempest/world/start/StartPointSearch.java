package com.pelvanor.tempest.world.start;

import com.pelvanor.tempest.world.gen.CanonContinent;
import com.pelvanor.tempest.world.gen.ContinentLayout;
import com.pelvanor.tempest.world.gen.SpikeContinent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

/**
 * Turns a continent-relative kilometre coordinate into somewhere a player can stand,
 * then confirms the place by looking at the generated terrain.
 */
public final class StartPointSearch {

    /**
     * The ratio used when the caller passes none that is positive; a kilometre then
     * spans {@code 1000 / ratio} blocks.
     */
    public static final double DEFAULT_RATIO = 150.0;

    /** The ratio used to turn kilometres into raw blocks on the spike layout. */
    static final double SPIKE_REFERENCE_RATIO = 200.0;
    /** The distance in blocks that spike positions approach but never exceed. */
    static final double SPIKE_MAX_RADIUS = 1_150.0;

    /**
     * On the spike the raw distance is squeezed exponentially toward
     * {@link #SPIKE_MAX_RADIUS}; this is the distance scale of that squeeze.
     */
    static final double SPIKE_FALLOFF = 4_000.0;
    /** Land fraction a landing point has to be. */
    static final float MIN_LAND = 0.85F;
    /** The grid cell, in blocks. */
    static final int STEP = 6;
    /** How many landing points to hand back. */
    static final int KEEP = 6;
    /** The slope check reaches this far out from each candidate. */
    static final int SLOPE_REACH = 3;

    /**
     * Static helpers only.
     */
    private StartPointSearch() {}

    /**
     * Where the kilometre coordinate sits on the current continent, in absolute block
     * coordinates (origin 0,0). Y is left at 0; the search finds the real height.
     *
     * <ul>
     *   <li><b>Spike</b> - the point's bearing is kept and its distance is squeezed
     *       toward {@link #SPIKE_MAX_RADIUS} with falloff {@link #SPIKE_FALLOFF}.
     *   <li><b>Canon</b> - {@code km * blocksPerKm}.
     *   <li><b>Anything else</b> - {@code km * 1000 / ratio}, with {@link #DEFAULT_RATIO}
     *       when the ratio is not positive.
     * </ul>
     */
    public static BlockPos target(StartPoint point, @Nullable ContinentLayout layout, double ratio) {
        double x;
        double z;
        if (layout == SpikeContinent.INSTANCE) {
            double bx = point.kmX() * 1_000.0 / SPIKE_REFERENCE_RATIO;
            double bz = point.kmZ() * 1_000.0 / SPIKE_REFERENCE_RATIO;
            double r = Math.hypot(bx, bz);
            // 1 km is 5 raw blocks. Near the centre the squeeze is about 0.29× (1150/4000). For
            // example, 10 km gives r 50, which becomes about 14.3 blocks. At r 4000 the result is
            // about 727, and no r reaches 1150.
            double squeezed = SPIKE_MAX_RADIUS * (1.0 - Math.exp(-r / SPIKE_FALLOFF));
            // Guards the division at the centre, where the point simply stays at the origin.
            double k = r < 1.0e-6 ? 0.0 : squeezed / r;
            x = bx * k;
            z = bz * k;
        } else {
            // Canon has its own scale; anything else uses the caller's ratio.
            double perKm = layout instanceof CanonContinent canon
                    ? canon.blocksPerKm() : 1_000.0 / (ratio > 0 ? ratio : DEFAULT_RATIO);
            // With the default ratio, 1 km is about 6.67 blocks, so 30 km lands 200 blocks out.
            x = point.kmX() * perKm;
            z = point.kmZ() * perKm;
        }
        return new BlockPos((int) Math.round(x), 0, (int) Math.round(z));
    }

    /** Reads worldgen heights from a chunk generator. */
    public record Ground(ChunkGenerator generator, RandomState random, LevelHeightAccessor heights, int seaLevel) {

        int floor(int x, int z) {
            return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
        }

        int surface(int x, int z) {
            return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, random);
        }
    }

    /**
     * Finds landing points near the target, nearest first, widening the radius from the
     * declared {@code point.radius()} by factors of two until something fits or the
     * radius has quadrupled. Empty means nothing within that reach fits.
     */
    public static List<BlockPos> search(StartPoint point, BlockPos target, @Nullable ContinentLayout layout, Ground ground) {
        List<BlockPos> found = new ArrayList<>();
        // The index of the last ring already tested, so that each widening scans only the new
        // outer rings. Starting at -1 makes ring 0, the target itself, come first.
        int inner = -1;

        // The radius goes r, 2r, 4r. A radius of 48 tries 48, 96 and 192, and the loop stops after
        // any pass that found something.
        for (int radius = point.radius(); radius <= point.radius() * 4 && found.isEmpty(); radius *= 2) {
            // For example, 48 / 6 gives 8 rings, reaching 48 blocks out in Chebyshev distance.
            int rings = radius / STEP;
            // A ring that has started is always finished, so found can grow past KEEP. It is
            // trimmed after sorting.
            for (int ring = inner + 1; ring <= rings && found.size() < KEEP; ring++) {
                for (int[] c : ring(ring)) {
                    int x = target.getX() + c[0] * STEP;
                    int z = target.getZ() + c[1] * STEP;
                    int y = fits(point.terrain(), x, z, layout, ground);
                    if (y != Integer.MIN_VALUE) found.add(new BlockPos(x, y, z));
                }
            }
            inner = rings;
        }

        // Ring order is not distance order; put the closest points first.
        BlockPos t = target;
        // List.sort is stable, so equal distances keep their ring order.
        found.sort((a, b) -> Long.compare(dist2(a, t), dist2(b, t)));
        return found.size() > KEEP ? List.copyOf(found.subList(0, KEEP)) : List.copyOf(found);
    }

    /** The landing Y, or {@code MIN_VALUE} when the point does not fit. */
    static int fits(StartPoint.Terrain t, int x, int z, @Nullable ContinentLayout layout, Ground g) {
        // Skip cells the layout does not count as land.
        if (layout != null && layout.sample(x, z).land() < MIN_LAND) return Integer.MIN_VALUE;

        // The heightmap gives the first free Y above the top block. It is the standing height
        // returned, and floor - 1 is the top block. With sea 63 and minAboveSea 1, the floor must
        // be at least 64.
        int floor = g.floor(x, z);
        if (floor < g.seaLevel() + t.minAboveSea()) return Integer.MIN_VALUE;
        if (floor - 1 > t.maxY()) return Integer.MIN_VALUE;
        // Dry: the surface map, which counts fluids, must end at the same height as the floor.
        if (t.dry() && g.surface(x, z) != floor) return Integer.MIN_VALUE;

        // The four axis probes are 3 blocks out; diagonals are not checked. A neighbour must stay
        // within maxSlope and may not dip below sea level.
        int[][] around = {{SLOPE_REACH, 0}, {-SLOPE_REACH, 0}, {0, SLOPE_REACH}, {0, -SLOPE_REACH}};
        for (int[] d : around) {
            int h = g.floor(x + d[0], z + d[1]);
            if (Math.abs(h - floor) > t.maxSlope() || h < g.seaLevel()) return Integer.MIN_VALUE;
        }
        return floor;
    }

    /** The square ring at Chebyshev distance {@code n} from the centre. */
    static List<int[]> ring(int n) {
        // For n > 0 the ring holds 8n cells: full top and bottom rows plus the side columns
        // without their corners.
        List<int[]> cells = new ArrayList<>();
        if (n == 0) {
            cells.add(new int[] {0, 0});
            return cells;
        }
        for (int i = -n; i <= n; i++) {
            cells.add(new int[] {i, -n});
            cells.add(new int[] {i, n});
        }
        for (int i = -n + 1; i <= n - 1; i++) {
            cells.add(new int[] {-n, i});
            cells.add(new int[] {n, i});
        }
        return cells;
    }

    static long dist2(BlockPos a, BlockPos b) {
        // The squares are taken in long, so distant pairs cannot overflow int.
        long dx = a.getX() - b.getX();
        long dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
}
