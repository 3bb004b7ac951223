/*
 * Turns a column's four domain weights into two clamped density terms: land sums each weighted
 * domain's offset and extra shape, while floaters keeps the strongest weighted floating shape.
 * Both fall back to constants when the column has no main domain.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.b;

/**
 * Density contributions for domain-b: the land offset and the floating
 * shapes, each blended from the per-domain weights of the column.
 */
public final class TerrainB {
    public static final float LAND_MIN = -6;
    public static final float LAND_MAX = 8;
    public static final float FLOAT_MIN = -2;
    public static final float FLOAT_MAX = 2;

    private TerrainB() {}

    public static float land(DomainsB.Model model, int x, int y, int z) {
        ColumnB col = model.column(x, z);
        if (col.main < 0) {
            return 0;
        }
        double v = 0;
        for (int k = 0; k < 4; k++) {
            double w = col.w[k];
            if (w <= 0) {
                continue;
            }
            // Offsets are scaled by 1/24, so an offset of 48 at weight 0.5 adds 1.0 before the
            // extra shape.
            v += w * (col.off[k] / 24.0 + DomainsB.DOMAINS[k].extra(x, y, z, col.ground));
        }
        return (float) Math.max(LAND_MIN, Math.min(LAND_MAX, v));
    }

    public static float floaters(DomainsB.Model model, int x, int y, int z) {
        ColumnB col = model.column(x, z);
        if (col.main < 0) {
            return FLOAT_MIN;
        }
        double f = FLOAT_MIN;
        for (int k = 0; k < 4; k++) {
            double w = col.w[k];
            if (w <= 0.02) {
                continue;
            }
            // Weaker domains are pushed down: weight 0.5 lowers the shape by 1.5, while weight 1
            // leaves it unchanged.
            f = Math.max(f, DomainsB.DOMAINS[k].floaters(x, y, z) - 3 * (1 - w));
        }
        return (float) Math.max(FLOAT_MIN, Math.min(FLOAT_MAX, f));
    }
}
