package com.pelvanor.tempest.world.realm.daemon.domain.b;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Prop shapes for domain-b sites: columns, drums, colonnades, spikes, shards
 * and boulders. Every shape is an analytic test per block and only writes
 * through the slice, so nothing outside the current tile is touched.
 */
public final class Pieces {
    /**
     * Private: only static shape methods, no instances.
     */
    private Pieces() {}

    /**
     * The palette a piece is carved and dressed from.
     *
     * @param glow optional emissive block mixed into the flutes and set on
     *             top of whole columns
     */
    public record Stone(BlockState body, BlockState flute, BlockState cap, @Nullable BlockState moss,
                        @Nullable BlockState glow) {
        /**
         * Palette without an emissive block; groove() then always returns the flute.
         */
        public Stone(BlockState body, BlockState flute, BlockState cap, @Nullable BlockState moss) {
            this(body, flute, cap, moss, null);
        }

        /**
         * The block for a flute groove: the flute material, with a rare
         * position-stable glow block where the palette has one.
         */
        BlockState groove(int x, int y, int z, int salt) {
            // Keyed only on position and salt, so a block makes the same choice from every tile; a
            // hash below 0.07 takes the glow.
            return glow != null && NoiseB.hash01(x * 7 + y, z * 13 - y, salt + 77) < 0.07 ? glow : flute;
        }
    }

    /** A fallen column: a row of drums lying along angle a, plus a broken standing stub at the base. */
    public static void fallenColumn(Slice s, Sites.Site site, double x, double z, int ground, double a, double r,
                                    double len, Stone st) {
        double ux = Math.cos(a);
        double uz = Math.sin(a);
        // Two to four drums, for r() in [0, 1).
        int drums = 2 + (int) (site.r(20) * 3);
        // the first drum starts a few blocks past the stub
        double at = 3;
        for (int d = 0; d < drums; d++) {
            // Each drum gets len/drums scaled by 0.7 to 1.3, so the row only averages len: len 24
            // over 3 drums gives 5.6 to 10.4 per drum, plus gaps.
            double dl = len / drums * (0.7 + 0.6 * site.r(21 + d));
            double gap = 1 + site.r(30 + d) * 2.5;
            double skew = (site.r(40 + d) - 0.5) * 0.25;
            // The axis sits r - sink above ground, so a quarter to half of the radius is buried
            // and the drum rests in the soil.
            double sink = r * (0.25 + 0.25 * site.r(50 + d));
            // Offset by r past the stub's centre so the first drum does not start inside the stub.
            double ax = x + ux * (r + at);
            double az = z + uz * (r + at);
            // Only the last drum carries a capital; salt + d gives each drum its own broken ends.
            drum(s, ax, ground + r - sink, az, a + skew, r, dl, d == drums - 1, site.salt() + d, st);
            at += dl + gap;
        }
        // Stub height 2 to 6; whole is false, so the stub gets a ragged top.
        int h = 2 + (int) (site.r(60) * 5);
        standing(s, x, z, ground, r, h, site.salt() + 9, st, false);
    }

    /** One lying drum: a fluted cylinder segment with noisy broken ends and an optional capital. */
    static void drum(Slice s, double ax, double ay, double az, double a, double r, double len, boolean capital,
                     int salt, Stone st) {
        double ux = Math.cos(a);
        double uz = Math.sin(a);
        // (hx, hz) is the horizontal normal to the axis; with u along the axis and dy vertical it
        // is the drum's local frame in drumAt.
        double hx = -uz;
        double hz = ux;
        // A margin of 1.5 covers the capital band, which reaches r + 1.3.
        double rr = r + 1.5;
        double bx = ax + ux * len;
        double bz = az + uz * len;
        int minX = (int) Math.floor(Math.min(ax, bx) - rr);
        int maxX = (int) Math.ceil(Math.max(ax, bx) + rr);
        int minZ = (int) Math.floor(Math.min(az, bz) - rr);
        int maxZ = (int) Math.ceil(Math.max(az, bz) + rr);
        if (!s.touches(minX, minZ, maxX, maxZ)) {
            return;
        }
        for (int x = Math.max(minX, s.x0); x <= Math.min(maxX, s.x0 + 15); x++) {
            for (int z = Math.max(minZ, s.z0); z <= Math.min(maxZ, s.z0 + 15); z++) {
                // Y is not clipped here; set drops anything outside MIN_Y..MAX_Y.
                for (int y = (int) Math.floor(ay - rr); y <= (int) Math.ceil(ay + rr); y++) {
                    int kind = drumAt(x + 0.5, y + 0.5, z + 0.5, ax, ay, az, ux, uz, hx, hz, r, len, capital, salt);
                    if (kind == 0) {
                        continue;
                    }
                    BlockState b = kind == 2 ? st.groove(x, y, z, salt) : kind == 3 ? st.cap() : st.body();
                    // Moss only on exposed tops: the centre of the block above must lie outside
                    // the drum, and noise above -0.2 groups it into patches.
                    if (st.moss() != null && drumAt(x + 0.5, y + 1.5, z + 0.5, ax, ay, az, ux, uz, hx, hz, r, len,
                            capital, salt) == 0 && NoiseB.noise(x / 3.0, z / 3.0, salt) > -0.2) {
                        b = st.moss();
                    }
                    s.set(x, y, z, b);
                }
            }
        }
    }

    /** 0 outside, 1 shaft, 2 flute groove bottom, 3 capital band. */
    private static int drumAt(double px, double py, double pz, double ax, double ay, double az, double ux, double uz,
                              double hx, double hz, double r, double len, boolean capital, int salt) {
        double dx = px - ax;
        double dy = py - ay;
        double dz = pz - az;
        double u = dx * ux + dz * uz;
        double v = dx * hx + dz * hz;
        // the broken ends vary with the angle around the drum's axis
        double phi = Math.atan2(dy, v);
        double brk = 1.4 * NoiseB.noise(phi * 1.3, salt * 0.37, salt);
        // brk depends on phi, so each end is ragged around the axis; the capital end is cut flat
        // at len instead.
        if (u < brk || u > len - (capital ? 0 : brk)) {
            return 0;
        }
        double d = Math.sqrt(v * v + dy * dy);
        // The last 2.2 blocks of a capital drum are an unfluted disc of radius r + 1.3, wider than
        // the shaft.
        if (capital && u > len - 2.2) {
            return d <= r + 1.3 ? 3 : 0;
        }
        // cos(12 phi) gives twelve grooves around the axis; the 0.55 threshold covers about 31% of
        // the circumference.
        boolean groove = Math.cos(phi * 12) > 0.55;
        double edge = groove ? r - 0.7 : r;
        if (d > edge) {
            return 0;
        }
        // Kind 2 is only the groove's outer shell, r - 1.7 < d <= r - 0.7, so the groove material
        // lines the cut and body fills the core.
        return groove && d > r - 1.7 ? 2 : 1;
    }

    /**
     * A standing fluted column on a plinth; {@code whole} raises it to h
     * with a cap instead of a broken, noisy top. One shape serves lone sites
     * and colonnade rows.
     */
    public static void standing(Slice s, double x, double z, int ground, double r, int h, int salt, Stone st,
                                boolean whole) {
        // Covers the cap radius r + 1.2, the widest part.
        int ri = (int) Math.ceil(r + 1.3);
        for (int ix = (int) Math.floor(x) - ri; ix <= (int) Math.floor(x) + ri; ix++) {
            for (int iz = (int) Math.floor(z) - ri; iz <= (int) Math.floor(z) + ri; iz++) {
                if (!s.in(ix, iz)) {
                    continue;
                }
                double v = ix + 0.5 - x;
                double w = iz + 0.5 - z;
                double d = Math.sqrt(v * v + w * w);
                double phi = Math.atan2(w, v);
                boolean groove = Math.cos(phi * 12) > 0.55;
                // A broken top varies with angle by round(1.6 * noise) around h, so the rim is
                // jagged; a whole column stops flat at h.
                int top = whole ? h : h + (int) Math.round(1.6 * NoiseB.noise(phi * 1.2, salt * 0.41, salt));
                // The cap layer sits directly on the shaft top, at ground + h + 1.
                if (d <= r + 1.2 && whole) {
                    s.set(ix, ground + h + 1, iz, st.cap());
                }
                // plinth base: wider than the shaft and filled down into the ground
                if (d <= r + 1) {
                    // down writes body at ground + 1 too; the set after it must stay second so the
                    // plinth's top face is cap.
                    s.down(ix, ground + 1, iz, 6, st.body());
                    s.set(ix, ground + 1, iz, st.cap());
                }
                double edge = groove ? r - 0.7 : r;
                if (d > edge) {
                    continue;
                }
                // The shaft starts above the plinth, at ground + 2.
                for (int y = ground + 2; y <= ground + top; y++) {
                    s.set(ix, y, iz, groove && d > r - 1.7 ? st.groove(ix, y, iz, salt) : st.body());
                }
                // Glow crowns only the centre, on top of the cap.
                if (whole && st.glow() != null && d < 0.8) {
                    s.set(ix, ground + h + 2, iz, st.glow());
                }
                // Only broken columns get moss, replacing their topmost shaft block.
                if (st.moss() != null && !whole && NoiseB.noise(ix / 3.0, iz / 3.0, salt) > 0) {
                    s.set(ix, ground + top, iz, st.moss());
                }
            }
        }
    }

    /**
     * Two parallel rows of n columns, five blocks apart along a row and gapW apart across, on a
     * broken floor; alongX picks the orientation.
     */
    public static void colonnade(Slice s, Sites.Site site, int ground, Stone st, BlockState floor) {
        boolean alongX = site.r(70) < 0.5;
        // Three to six columns per row and rows six to eight blocks apart, for r() in [0, 1).
        int n = 3 + (int) (site.r(71) * 4);
        int gapW = 6 + (int) (site.r(72) * 3);
        int x0 = site.ix();
        int z0 = site.iz();
        // floor footprint: both rows plus a three-block border
        int lenL = (n - 1) * 5 + 6;
        int lenW = gapW + 6;
        for (int u = -3; u <= lenL - 3; u++) {
            for (int v = -3; v <= lenW - 3; v++) {
                int x = alongX ? x0 + u : x0 + v;
                int z = alongX ? z0 + v : z0 + u;
                if (!s.in(x, z)) {
                    continue;
                }
                // noise breaks the floor up, more often along its outer edge
                double broken = NoiseB.noise(x / 4.0, z / 4.0, site.salt() + 3)
                        + 0.3 * NoiseB.noise(x / 1.7, z / 1.7, site.salt() + 4);
                boolean edge = u == -3 || v == -3 || u == lenL - 3 || v == lenW - 3;
                // Holes where broken < -0.25; the border needs at least 0.1 to survive, so it
                // crumbles sooner.
                if (broken < -0.25 || (edge && broken < 0.1)) {
                    continue;
                }
                s.down(x, ground, z, 8, floor);
                // A raised second layer, only inside the border.
                if (broken > 0.45 && !edge) {
                    s.set(x, ground + 1, z, floor);
                }
            }
        }
        int beamY = -1;
        for (int row = 0; row < 2; row++) {
            for (int c = 0; c < n; c++) {
                // The +0.5 puts each column on a block centre.
                double cx = (alongX ? x0 + c * 5 : x0 + row * gapW) + 0.5;
                double cz = (alongX ? z0 + row * gapW : z0 + c * 5) + 0.5;
                double q = site.r(80 + row * 10 + c);
                // Keyed on r(79), not per column, so all whole columns share one height and their
                // beams line up.
                int full = 9 + (int) (site.r(79) * 4);
                // each column is either fallen, a broken stub, or whole
                if (q < 0.15) {
                    // Fallen columns point away from the other row: row 0 toward the negative side
                    // across the rows, row 1 toward the positive, jittered by up to 0.4 rad.
                    double a = (alongX ? (row == 0 ? -Math.PI / 2 : Math.PI / 2) : (row == 0 ? Math.PI : 0))
                            + (site.r(95 + c) - 0.5) * 0.8;
                    // The axis lies one radius (1.6) above ground so the drum rests on the floor;
                    // it starts two blocks out from the column centre.
                    drum(s, cx + Math.cos(a) * 2, ground + 1.6, cz + Math.sin(a) * 2, a, 1.6, full * 0.8,
                            true, site.salt() + c, st);
                } else if (q < 0.7) {
                    // Stub height is 3 to 7, since q is in [0.15, 0.7) here.
                    standing(s, cx, cz, ground, 1.5, 2 + (int) (q * 8), site.salt() + row * 10 + c, st, false);
                } else {
                    standing(s, cx, cz, ground, 1.5, full, site.salt() + row * 10 + c, st, true);
                    beamY = ground + full + 2;
                    // a beam to the next column in the row when that one is whole too
                    if (c + 1 < n && site.r(80 + row * 10 + c + 1) >= 0.7) {
                        // k runs 0..5 to reach the next column five blocks on; the beam is three
                        // wide, cap under body, one above the cap layer.
                        for (int k = 0; k <= 5; k++) {
                            for (int t = -1; t <= 1; t++) {
                                int bx = (int) Math.floor(cx) + (alongX ? k : t);
                                int bz = (int) Math.floor(cz) + (alongX ? t : k);
                                s.set(bx, beamY, bz, st.glow() != null && t == 0 && (k == 0 || k == 5)
                                        ? st.glow() : st.cap());
                                s.set(bx, beamY + 1, bz, st.body());
                            }
                        }
                    }
                }
            }
        }
    }

    /** A curved spike as a chain of tapering capsules; returns the last tip. */
    public static double[] spike(Slice s, double x, double y, double z, double h, double r0, double a, double lean,
                                 double curve, BlockState st) {
        double dx = Math.cos(a);
        double dz = Math.sin(a);
        // start two blocks below y so the base is buried
        double px = x;
        double py = y - 2;
        double pz = z;
        double slope = lean;
        // At least two segments, about one per 2.5 blocks of height.
        int steps = Math.max(2, (int) Math.ceil(h / 2.5));
        for (int i = 0; i < steps; i++) {
            double t0 = (double) i / steps;
            double t1 = (double) (i + 1) / steps;
            // The total rise is h + 2, so the buried start at y - 2 ends at y + h.
            double step = (h + 2) / steps;
            double nx = px + dx * slope * step;
            double ny = py + step;
            double nz = pz + dz * slope * step;
            // Radius tapers linearly from r0 + 0.4 to 0.4; the 0.4 keeps the tip at least one
            // block thick.
            s.capsule(px, py, pz, nx, ny, nz, r0 * (1 - t0) + 0.4, r0 * (1 - t1) + 0.4, st);
            px = nx;
            py = ny;
            pz = nz;
            // Slope grows by curve per block of rise, so the bend gets stronger toward the tip.
            slope += curve * step;
        }
        return new double[]{px, py, pz};
    }

    /** One jagged shard: two capsules with a snubbed tip. */
    public static void shard(Slice s, double x, double y, double z, double dx, double dy, double dz, double len,
                             double r0, BlockState st) {
        // Splits at 0.55 of len: radius r0 to 0.75 r0, then down to 0.3 at the end point (x, y, z)
        // + len * (dx, dy, dz).
        s.capsule(x, y, z, x + dx * len * 0.55, y + dy * len * 0.55, z + dz * len * 0.55, r0, r0 * 0.75, st);
        s.capsule(x + dx * len * 0.55, y + dy * len * 0.55, z + dz * len * 0.55, x + dx * len, y + dy * len,
                z + dz * len, r0 * 0.75, 0.3, st);
    }

    public static void boulder(Slice s, double x, int ground, double z, double r, int salt, BlockState st) {
        // Centre 0.35 r above ground buries the lower part; the second ball of 0.7 r sits higher,
        // offset sideways up to 0.6 r by a salt-keyed hash.
        s.ball(x, ground + r * 0.35, z, r, st);
        s.ball(x + r * 0.6 * (NoiseB.hash01(salt, 1, 5) - 0.5) * 2, ground + r * 0.5,
                z + r * 0.6 * (NoiseB.hash01(salt, 2, 5) - 0.5) * 2, r * 0.7, st);
    }
}
