package com.pelvanor.tempest.world.realm.daemon.domain.b;

/** What a vertical line of the world is made of: up to four domains and how much of each. */
public final class ColumnB {
    public int x;
    public int z;
    /** Layout height at this column, passed to every domain offset. */
    public double base;
    public final double[] w = new double[DomainsB.COUNT];
    public final double[] off = new double[DomainsB.COUNT];
    /** Base height plus the weighted blend of every domain's ground offset. */
    public double ground;
    /**
     * Index of the domain with the largest weight, or -1 when no domain has a positive weight
     * here.
     */
    public int main = -1;

    public double share(int k) {
        // Indexed by domain, as in DomainsB.DOMAINS; a value of zero or less means the domain does
        // not own this column.
        return w[k];
    }
}
