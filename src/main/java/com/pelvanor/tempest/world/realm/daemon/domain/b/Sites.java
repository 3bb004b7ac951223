package com.pelvanor.tempest.world.realm.daemon.domain.b;

import java.util.function.Predicate;

/**
 * Prop sites on a jittered lattice of cells. Whether and where a cell holds a
 * site is keyed on the cell alone, and each site carries its own copy of the
 * column sampled at its position, independent of the model's scratch reuse.
 */
public final class Sites {
    private Sites() {}

    /** One placed site. Random channels are lattice-keyed, so they agree across tiles. */
    public record Site(int i, int j, double x, double z, int salt, ColumnB col) {
        /**
         * Channels 0 to 2 also decide presence and position in each and find; props draw from
         * other channels to stay independent of placement.
         */
        public double r(int k) {
            return NoiseB.hash01(i, j, salt, k);
        }

        public int ix() {
            return (int) Math.floor(x);
        }

        public int iz() {
            return (int) Math.floor(z);
        }
    }

    public interface Builder {
        void build(Site s);
    }

    /**
     * Runs {@code b} for every site of the given domain whose prop could
     * touch this tile. A cell resolves to the same site from any tile that
     * reaches it.
     *
     * @param reach how far beyond its site a prop can write, in blocks
     */
    public static void each(Slice s, DomainsB.Model m, int k, int cell, int salt, double chance, double reach,
                            double minShare, Builder b) {
        // Cells whose sites could reach the tile; floorDiv keeps negative coordinates in the right
        // cell.
        int i0 = Math.floorDiv((int) Math.floor(s.x0 - reach), cell);
        int i1 = Math.floorDiv((int) Math.ceil(s.x0 + 15 + reach), cell);
        int j0 = Math.floorDiv((int) Math.floor(s.z0 - reach), cell);
        int j1 = Math.floorDiv((int) Math.ceil(s.z0 + 15 + reach), cell);
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                if (NoiseB.hash01(i, j, salt, 0) >= chance) {
                    continue;
                }
                // For a hash in [0, 1) the site stays within 0.15 to 0.85 of its cell on each
                // axis, so sites in adjacent cells keep a gap.
                double x = i * cell + cell * (0.15 + 0.7 * NoiseB.hash01(i, j, salt, 1));
                double z = j * cell + cell * (0.15 + 0.7 * NoiseB.hash01(i, j, salt, 2));
                // Exact test on the reach square around the jittered site, finer than the cell
                // range.
                if (!s.touches(x - reach, z - reach, x + reach, z + reach)) {
                    continue;
                }
                ColumnB c = m.column((int) Math.floor(x), (int) Math.floor(z));
                if (c.w[k] < minShare) {
                    continue;
                }
                b.build(new Site(i, j, x, z, salt, copy(c)));
            }
        }
    }

    /**
     * The nearest site of the domain to a point, searched within four cells
     * in each direction, or null if there is none. Selection mirrors
     * {@link #each}. Sites for which {@code skip} is true are passed over;
     * given the build pass's own skip test, the result is a site it builds on.
     */
    public static Site find(DomainsB.Model m, int k, int cell, int salt, double chance, double minShare,
                            double x, double z, Predicate<Site> skip) {
        int ci = Math.floorDiv((int) Math.floor(x), cell);
        int cj = Math.floorDiv((int) Math.floor(z), cell);
        Site best = null;
        double bd = Double.MAX_VALUE;
        // Only four cells each way: a qualifying site further out is never returned, and null
        // comes back when none qualifies in the 9x9 block. There is no tile test here.
        for (int i = ci - 4; i <= ci + 4; i++) {
            for (int j = cj - 4; j <= cj + 4; j++) {
                if (NoiseB.hash01(i, j, salt, 0) >= chance) {
                    continue;
                }
                double sx = i * cell + cell * (0.15 + 0.7 * NoiseB.hash01(i, j, salt, 1));
                double sz = j * cell + cell * (0.15 + 0.7 * NoiseB.hash01(i, j, salt, 2));
                ColumnB c = m.column((int) Math.floor(sx), (int) Math.floor(sz));
                if (c.w[k] < minShare) {
                    continue;
                }
                double d = Math.hypot(sx - x, sz - z);
                // Strict < keeps the first site found on ties, lowest i, then lowest j.
                if (d < bd) {
                    Site site = new Site(i, j, sx, sz, salt, copy(c));
                    if (!skip.test(site)) {
                        bd = d;
                        best = site;
                    }
                }
            }
        }
        return best;
    }

    static ColumnB copy(ColumnB c) {
        ColumnB o = new ColumnB();
        o.x = c.x;
        o.z = c.z;
        o.base = c.base;
        o.ground = c.ground;
        o.main = c.main;
        // Copies into the new column's own arrays, which must be at least as long as the source's.
        System.arraycopy(c.w, 0, o.w, 0, c.w.length);
        System.arraycopy(c.off, 0, o.off, 0, c.off.length);
        return o;
    }
}
