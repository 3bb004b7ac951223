package com.pelvanor.tempest.world.realm.daemon.domain.b;

import net.minecraft.util.RandomSource;

/**
 * One daemon domain.
 *
 * <p>A domain shapes ground ({@link #offset}), builds into a chunk
 * ({@link #build}) and dresses the surface ({@link #detail}). Everything is
 * read from the shared {@link DomainsB.Model}.
 */
public abstract class DomainB {

    /** Colour name this domain is looked up by in the layout. */
    public abstract String colour();

    /**
     * How far above the base height this domain's ground wants to rise at
     * {@code (x, z)}. Weighted by ownership and summed across domains to give
     * the column's ground height.
     */
    public abstract double offset(double x, double z, double base);

    /** Extra ground shape at a point. Defaults to none. */
    public double extra(double x, double y, double z, double ground) {
        return 0.0;
    }

    /** Solid floating rock for this domain; positive where there is rock. Defaults to none. */
    public double floaters(double x, double y, double z) {
        // Negative rather than zero, since only positive values count as rock.
        return -1.0;
    }

    /** River strength at a column. Positive means river. Defaults to none. */
    public double river(double x, double z) {
        // Zero is not positive, so by default no column is river.
        return 0.0;
    }

    /** A marked spot in the domain's own colour. Defaults to none. */
    public Sites.Site landmark(DomainsB.Model m, int k, double x, double z) {
        // Null means this domain has no landmark at that spot.
        return null;
    }

    /** Build the domain's structures into a chunk slice. */
    public void build(DomainsB.Model m, int k, Slice s) {
    }

    /** Lay the surface recipe once the ground is final. */
    public void detail(DomainsB.Model m, int k, Slice s, RandomSource random) {
    }
}
