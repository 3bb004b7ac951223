package com.pelvanor.tempest.world.realm.daemon.domain.jaune;

import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;
import com.pelvanor.tempest.world.realm.daemon.HellGates;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Interval;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Shared helpers for the domains: CPU noise helpers, domain weights, the
 * column-cached density {@link Shape}, a chunk-bounded block {@link Writer}
 * and gate proximity checks.
 */
public final class DomainKitA {

    private DomainKitA() {
    }

    // --- CPU noise ---------------------------------------------------------

    public static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    public static double smooth(double t) {
        t = clamp01(t);
        // Smoothstep: 0 for t ≤ 0, 1 for t ≥ 1, with flat ends.
        return t * t * (3 - 2 * t);
    }

    public static double step(double a, double b, double v) {
        // a must differ from b. With a > b the ramp runs downward.
        return smooth((v - a) / (b - a));
    }

    /** A cheap deterministic per-column hash in [0,1). */
    public static double hash(int x, int z, int salt) {
        // Int multiplications wrap, and the shifts and multiplies mix the bits.
        int h = x * 0x27d4eb2d ^ z * 0x165667b1 ^ salt * 0x9e3779b9;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        // The low 24 bits over 2^24, so the result lies in [0,1). For example, 0x800000 gives 0.5.
        return (h & 0xffffff) / 16777216.0;
    }

    static double wrap(double deg) {
        // % keeps the dividend's sign, so d starts in (-360, 360) and is folded into [-180, 180].
        // For example, 350 gives -10 and -190 gives 170.
        double d = deg % 360;
        if (d > 180) {
            d -= 360;
        }
        if (d < -180) {
            d += 360;
        }
        return d;
    }

    /**
     * A domain's blend weight at a column: 0 more than 100° off its bearing,
     * faded in past the abyss rim, and reduced by the abyss share.
     */
    public static double weight(DaemonLayout layout, int idx, double x, double z) {
        // A negative index gives zero weight everywhere.
        if (idx < 0) {
            return 0;
        }
        double bearing = layout.domains().get(idx).bearing();
        // Angle measured from +x toward +z.
        double theta = Math.toDegrees(Math.atan2(z, x));
        if (Math.abs(wrap(theta - bearing)) > 100.0) {
            return 0;
        }
        double r = Math.hypot(x, z);
        double rimOut = layout.abyssRadius() + layout.rimWidth();
        // Ramps from 0.4 rim widths inside the rim's outer edge to 70 blocks beyond it.
        double fade = step(rimOut - 0.4 * layout.rimWidth(), rimOut + 70, r);
        if (fade <= 0) {
            return 0;
        }
        DaemonLayout.Pick p = layout.pick(x, z);
        // The first pick gets weight() and the second gets the remainder; any other domain gets 0.
        double w = p.first() == idx ? p.weight() : p.second() == idx ? 1 - p.weight() : 0;
        return w * fade * (1 - p.abyss());
    }

    /**
     * 1 far from every calm point, easing to 0 inside one; the list holds
     * (x, z, radius) triples.
     */
    public static double calm(List<Float> calm, double x, double z) {
        double c = 1;
        // i + 2 < size drops a trailing partial triple. An empty list gives 1.
        for (int i = 0; i + 2 < calm.size(); i += 3) {
            double d = Math.hypot(x - calm.get(i), z - calm.get(i + 1));
            // Eases over the 40 blocks past the radius. With radius 20 and d = 40: smooth(0.5) =
            // 0.5.
            c = Math.min(c, step(calm.get(i + 2), calm.get(i + 2) + 40, d));
        }
        return c;
    }

    // --- the density shell -------------------------------------------------

    /**
     * A density function that computes per-column fields once per (x,z) on each
     * thread, then samples each depth from them, clamped to [min, max].
     */
    public abstract static class Shape implements DensityFunction {

        protected final DaemonLayout layout;
        protected final List<Float> calm;
        protected final int idx;
        /**
         * Per thread, so concurrent generation threads don't overwrite each other's column.
         */
        private final ThreadLocal<double[]> cache;

        protected static final int O = 3; // slots 0..2 hold x, z and weight

        protected Shape(DaemonLayout layout, List<Float> calm, String colour, int columnSize) {
            this.layout = layout;
            this.calm = calm;
            this.idx = layout.indexOf(colour);
            this.cache = ThreadLocal.withInitial(() -> {
                double[] c = new double[columnSize + O];
                // NaN marks the cache as empty, so the first value() call always fills it.
                c[0] = Double.NaN;
                return c;
            });
        }

        public DaemonLayout layout() {
            return layout;
        }

        public List<Float> calm() {
            return calm;
        }

        /** Write the column fields (slots from {@code O}) for one (x,z). */
        protected abstract void column(int x, int z, double w, double[] c);

        /** The density at one depth, cached column fields in hand. */
        protected abstract double sample(double[] c, int x, int y, int z);

        protected abstract double min();

        protected abstract double max();

        /** The cached value at one cell. */
        final float value(int x, int y, int z) {
            double[] c = cache.get();
            if (c[0] != x || c[1] != z || Double.isNaN(c[0])) {
                c[0] = x;
                c[1] = z;
                double w = DomainKitA.weight(layout, idx, x, z);
                c[2] = w;
                // Fields are written only for a positive weight. Stale slots are never read
                // because of the check below.
                if (w > 0) {
                    column(x, z, w, c);
                }
            }
            if (c[2] <= 0) {
                return 0;
            }
            // Clamped so every result lies inside range().
            return (float) Math.max(min(), Math.min(max(), sample(c, x, y, z)));
        }

        // --- boilerplate every shape would otherwise repeat ----------------

        @Override
        public DensitySampler compileSampler(DensityFunction.CompileContext context) {
            Shape self = this;
            return new DensitySampler() {
                @Override
                public float sampleValue(SamplerContext ctx, int x, int y, int z) {
                    // The context is ignored: the value depends only on the cell.
                    return self.value(x, y, z);
                }

                @Override
                public void sampleVolume(SamplerContext ctx, DensityBuffer buffer, DensityVolume volume) {
                    DensitySampler.sampleVolumeNaive(ctx, buffer, volume, this);
                }
            };
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            // There are no child functions to rewrite.
            return this;
        }

        @Override
        public Interval range() {
            // Matches the clamp in value().
            return Interval.of((float) min(), (float) max());
        }

        @Override
        public int domainAxes() {
            return 7;
        }
    }

    // --- the block writer --------------------------------------------------

    /**
     * Block writes confined to the chunk at the origin and its eight neighbours,
     * strictly inside the level's height range.
     */
    public static final class Writer {

        public final WorldGenLevel level;
        private final int cx, cz;

        public static final int DEEP = 60;

        public Writer(WorldGenLevel level, BlockPos origin) {
            this.level = level;
            // An arithmetic shift floors negative values: -1 >> 4 = -1, chunk -1.
            this.cx = origin.getX() >> 4;
            this.cz = origin.getZ() >> 4;
        }

        public boolean can(int x, int y, int z) {
            // The 3×3 chunks around the origin, with y strictly inside the level, so the bottom
            // and top layers are never touched.
            return Math.abs((x >> 4) - cx) <= 1 && Math.abs((z >> 4) - cz) <= 1
                    && y > level.getMinY() && y < level.getMaxY();
        }

        public void set(int x, int y, int z, BlockState s) {
            if (can(x, y, z)) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(new BlockPos(x, y, z), s, Block.UPDATE_CLIENTS);
            }
        }

        /** Places only into air or replaceable blocks. */
        public void soft(int x, int y, int z, BlockState s) {
            if (!can(x, y, z)) {
                return;
            }
            BlockPos p = new BlockPos(x, y, z);
            BlockState at = level.getBlockState(p);
            if (at.isAir() || at.canBeReplaced()) {
                level.setBlock(p, s, Block.UPDATE_CLIENTS);
            }
        }

        public BlockState get(int x, int y, int z) {
            // Outside reach, the block reads as stone, so callers see it as solid.
            return can(x, y, z) ? level.getBlockState(new BlockPos(x, y, z)) : Blocks.STONE.defaultBlockState();
        }

        /**
         * The top of the highest solid run that reaches down to {@link #DEEP},
         * skipping floating rock; the surface height if there is none.
         */
        public int top(int x, int z) {
            // Integer.MIN_VALUE marks a column out of reach; callers must check for it.
            if (!can(x, 64, z)) {
                return Integer.MIN_VALUE;
            }
            int h = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Finds each solid run from the top down and walks to its bottom. A run that starts or
            // ends at DEEP or lower counts as ground; higher runs are floaters and are skipped.
            // For example, a floater at 150..140 over ground topped at 90 gives 91.
            for (int y = h - 1; y > level.getMinY() + 1; y--) {
                if (!level.getBlockState(p.set(x, y, z)).isAir()) {
                    int s = y;
                    while (y > level.getMinY() + 1 && !level.getBlockState(p.set(x, y, z)).isAir()) {
                        y--;
                    }
                    if (y <= DEEP || s <= DEEP) {
                        return s + 1;
                    }
                }
            }
            // No run reaches DEEP, so the surface height is returned.
            return h;
        }
    }

    // --- leash predicates --------------------------------------------------

    /** The detail of the last refusal stored on this thread. */
    public static final ThreadLocal<String> REASON = ThreadLocal.withInitial(() -> "");

    /** Stores a refusal detail and returns {@code false}: {@code return refuse("…")}. */
    public static boolean refuse(String why) {
        // The detail stays set until the next refusal on this thread.
        REASON.set(why);
        return false;
    }

    /** Whether a column is within {@code r} blocks, on both axes, of any gate's realm position. */
    public static boolean nearGate(WorldGenLevel level, int x, int z, int r) {
        ServerLevel server = level.getLevel();
        for (HellGates.Site s : HellGates.sites(server.getServer())) {
            BlockPos g = s.realm();
            // A square test with strict bounds: exactly r blocks away is not near.
            if (Math.abs(g.getX() - x) < r && Math.abs(g.getZ() - z) < r) {
                return true;
            }
        }
        return false;
    }
}
