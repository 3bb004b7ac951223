package com.pelvanor.tempest.world.realm.daemon.domain.blanc;

import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Sites;
import com.pelvanor.tempest.world.realm.daemon.domain.b.Slice;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The Claw's castle: a hanging bowl-shaped hull high above the ground, ringed
 * by curved spines, crowned with spires, with trails of loose stone spiralling
 * down around it.
 */
final class ClawCastle {

    private ClawCastle() {}

    /** {centreX, centreY, centreZ, radius}. */
    static double[] centre(Sites.Site site) {
        double r = 15 + site.r(10) * 7;
        // These are the same formulas as build, with the height truncated to int as there, so both
        // give one centre.
        return new double[]{site.x(), (int) Math.min(186, site.col().ground + 58 + site.r(11) * 20),
                            site.z(), r};
    }

    /**
     * Each slice draws only its own part of the castle. Every shape value comes from site.r, not a
     * RandomSource, so all slices the castle crosses agree on its shape.
     */
    static void build(Slice s, Sites.Site site) {
        BlockState wall = DaemonDomainBlocksB.BLANC_MASONRY.defaultBlockState();
        BlockState gilt = DaemonDomainBlocksB.BLANC_GILT_STONE.defaultBlockState();
        BlockState lamp = DaemonDomainBlocksB.BLANC_LAMP.defaultBlockState();
        BlockState stone = DaemonDomainBlocksB.BLANC_PALE_STONE.defaultBlockState();
        BlockState rubble = DaemonDomainBlocksB.BLANC_RUBBLE.defaultBlockState();

        double cx = site.x(), cz = site.z();
        double r = 15 + site.r(10) * 7;
        // How far the hull hangs below its flat top.
        double depth = r * 0.8;
        // The cap keeps the hull top at most 186, so a spire of up to 52 stays well below 250.
        int cy = (int) Math.min(186, site.col().ground + 58 + site.r(11) * 20);

        // ---------------- the hull ----------------
        int ri = (int) Math.ceil(r) + 1;
        // The square reaches one block past the radius, and the distance test trims it to a disc.
        for (int x = (int) cx - ri; x <= (int) cx + ri; x++)
            for (int z = (int) cz - ri; z <= (int) cz + ri; z++) {
                // Cells outside this slice are left to the slices that hold them.
                if (!s.in(x, z)) continue;
                // The distance is measured from the block's centre.
                double d = Math.hypot(x + 0.5 - cx, z + 0.5 - cz);
                if (d > r) continue;
                // Underside profile of the hanging bowl.
                double q = d / r;
                // The depth follows (1 - q²)^0.6: full at the centre and 0 at the rim. Example: r
                // 20, depth 16 and q 0.5 give 16 * 0.84, about 13.5, so the bottom is cy - 13.
                int bottom = (int) Math.round(cy - depth * Math.pow(1.0 - q * q, 0.6));
                for (int y = bottom; y <= cy; y++) {
                    s.set(x, y, z, (y == cy && d > r - 2.5) ? gilt : wall);
                }
                // Ring of lamps at 60% radius, in every third angular bucket.
                int bucket = (int) Math.floor((Math.atan2(z + 0.5 - cz, x + 0.5 - cx) + Math.PI) * r / 2);
                if (Math.abs(d - r * 0.6) < 0.5 && bucket % 3 == 0) {
                    s.set(x, cy, z, lamp);
                }
                // Rim: lamps and gilt along the edge, crenellations above.
                if (d > r - 1.5) {
                    s.set(x, cy + 1, z, bucket % 3 == 0 ? lamp : gilt);
                    // Crenels alternate every two blocks of arc. Java's % keeps the sign, but odd
                    // negatives give -1 and still fail the test, so the pattern holds at negative
                    // angles.
                    if (((int) Math.floor(Math.atan2(z - cz, x - cx) * r / 2)) % 2 == 0) {
                        s.set(x, cy + 2, z, wall);
                    }
                }
            }

        // ---------------- the spines ----------------
        int n = 7 + (int) (site.r(12) * 3);
        double a0 = site.r(13) * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            // The spines are evenly spaced, each nudged by at most 0.125 radians either way.
            double a = a0 + i * Math.PI * 2 / n + (site.r(20 + i) - 0.5) * 0.25;
            double ca = Math.cos(a), sa = Math.sin(a);
            // Height of the spine above the rim and how far it reaches below the hull.
            double rise = 9 + site.r(30 + i) * 9;
            double drop = 14 + site.r(40 + i) * 12;
            // Spine profile as (reach from centre, height, radius) per point.
            double[][] spine = {
                    {r + 5, cy + rise, 0.5},        // tip above the rim
                    {r + 2.5, cy + rise * 0.5, 1.6},
                    {r + 1, cy + 1, 2.3},           // at its fullest
                    {r - 0.5, cy - depth * 0.5, 2.1}, // curving back under the hull
                    {r * 0.75, cy - depth - drop * 0.4, 1.5},
                    {r * 0.55, cy - depth - drop, 0.3}};
            // Six profile points make five segments.
            for (int j = 0; j + 1 < spine.length; j++) {
                double[] p = spine[j], q = spine[j + 1];
                // Each segment as two parallel capsules; the top segment is gilt.
                for (int side = -1; side <= 1; side += 2) {
                    // The offset is an angle worth 0.9 blocks of arc at radius r, such as 0.045
                    // rad for r 20, so the twins sit about 1.8 blocks apart near the rim.
                    double off = 0.9 * side / r;
                    double pa = a + off, qa = a + off;
                    s.capsule(cx + Math.cos(pa) * p[0], p[1], cz + Math.sin(pa) * p[0],
                            cx + Math.cos(qa) * q[0], q[1], cz + Math.sin(qa) * q[0],
                            p[2], q[2], j == 0 ? gilt : wall);
                }
            }
            // A thin lamp bar along the outside of the spine.
            double mr = r * 0.6, mh = cy - depth * 0.4;
            s.capsule(cx + ca * (r + 3.6), cy + rise * 0.5, cz + sa * (r + 3.6),
                    cx + ca * (r + 2.2), mh, cz + sa * (r + 2.2), 0.6, 0.6, lamp);
            // A lamp near the spine's lower tip.
            s.ball(cx + ca * mr, cy - depth - drop * 0.85, cz + sa * mr, 0.7, lamp);
        }

        // ---------------- the spires ----------------
        int sp = 4 + (int) (site.r(14) * 4);
        spire(s, cx, cy, cz, 3.6, 40 + site.r(15) * 12, wall, gilt, lamp); // the central spire
        for (int i = 0; i < sp; i++) {
            double a = site.r(50 + i) * Math.PI * 2;
            // Spires stand from 4 to 4 + 0.45r blocks from the centre, inside the hull.
            double d = 4 + site.r(60 + i) * (r * 0.45);
            spire(s, cx + Math.cos(a) * d, cy, cz + Math.sin(a) * d,
                    1.6 + site.r(70 + i) * 1.4, 12 + site.r(80 + i) * 22, wall, gilt, lamp);
        }

        // ---------------- trails of loose stone ----------------
        // Each trail spirals outward and downward from beside the rim.
        int trails = 2 + (int) (site.r(16) * 2);
        for (int t = 0; t < trails; t++) {
            double ta = site.r(90 + t) * Math.PI * 2;
            // The direction is picked at random, and the sweep is 1.2π to 2.2π radians if site.r
            // is below 1.
            double turn = (site.r(95 + t) < 0.5 ? -1 : 1) * (1.2 + site.r(97 + t)) * Math.PI;
            int stones = 40;
            for (int i = 0; i < stones; i++) {
                // f runs from 0 to 0.975. The radius grows from r + 7 to about r + 19 with a
                // wobble of up to 2 either way. The height falls from cy + 4 by up to depth + 30.
                double f = i / (double) stones;
                double a = ta + turn * f;
                double rad = r + 7 + f * 12 + Math.sin(f * 9 + t) * 2;
                double y = cy + 4 - f * (depth + 30);
                // Slots 100 + t*50 + i stay separate per trail because i is below 50.
                double jitter = site.r(100 + t * 50 + i);
                // Leave gaps in the trail.
                if (jitter < 0.2) continue;
                // The jitter part of the size shrinks towards half its value at the trail's lower
                // end.
                double size = 0.6 + jitter * 1.3 * (1 - f * 0.5);
                s.ball(cx + Math.cos(a) * rad, y + (jitter - 0.5) * 2,
                        cz + Math.sin(a) * rad, size,
                        jitter > 0.93 ? lamp : jitter > 0.6 ? stone : rubble);
            }
        }
    }

    /** A tapering pinnacle with a finial. */
    private static void spire(Slice s, double x, int y, double z, double r, double h,
                              BlockState wall, BlockState gilt, BlockState lamp) {
        // Shaft, lamp band, tapering cap and gilt finial; the top is kept at or below y 250.
        s.capsule(x, y, z, x, y + h * 0.7, z, r, r * 0.6, wall);
        // The band is 0.6 wider than the shaft top, so it shows as a ring.
        s.capsule(x, y + h * 0.7, z, x, y + h * 0.74, z, r * 0.6 + 0.6, r * 0.6 + 0.6, lamp);
        s.capsule(x, y + h * 0.74, z, x, Math.min(250, y + h), z, r * 0.55, 0.3, wall);
        // The finial starts at 0.93h, overlapping the cap.
        s.capsule(x, y + h * 0.93, z, x, Math.min(250, y + h), z, 0.7, 0.3, gilt);
    }
}
