package com.pelvanor.tempest.world.gen.caverns;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * One procedural lair as a signed distance field composed of analytic shapes and noise.
 *
 * <p>Two shapes share the record (selected by {@code kind.shape()}): a {@code DOME} is a noise-wobbled
 * elliptical chamber; a {@code CHASM} is a rift along a bent centreline. {@code tubes}/{@code chambers}
 * are unioned into the body and {@code pillars} are cut out of it; {@code way} is the ordered list of
 * approach segments.
 */
public record Lair(
        LairKind kind,
        long id,
        int x,
        int z,
        int floorY,      // bottom of the chamber (dome) / the rift floor baseline (chasm)
        int height,      // rise from floorY to the ceiling
        double a,        // semi-major axis
        double b,        // semi-minor (dome) / half-width of the rift (chasm)
        double angle,    // major-axis angle around Y: u=(x-cx)cos(θ)+(z-cz)sin(θ), v=-(x-cx)sin(θ)+(z-cz)cos(θ)
        double heartR,   // radius of the well sunk into a serpent den's floor (0 = none)
        List<double[]> chambers,
        List<double[]> tubes,
        List<double[]> pillars,
        List<double[]> strands,
        /** The chasm centreline's bend: {@code {amplitude, frequency, phase}}. */
        double[] bend,
        /** The approach: ordered tube segments {@code {ax, ay, az, bx, by, bz, r, rv, ...}}. Empty if none. */
        List<double[]> way
) {

    // Noise channel ids.
    private static final int WOBBLE = 11;
    private static final int FLOOR = 12;
    private static final int CEIL = 13;

    /** The ceiling's nominal top, {@code floorY + height}. */
    public int topY() {
        return floorY + height;
    }

    public BlockPos heart() {
        if (kind.shape() == LairKind.Shape.CHASM) {
            double v = bendAt(0.0);
            // This rotates (u = 0, v = bend at mid-span) back to world coordinates: x = cx + u·cos
            // − v·sin, z = cz + u·sin + v·cos.
            int px = (int) Math.floor(x - v * Math.sin(angle));
            int pz = (int) Math.floor(z + v * Math.cos(angle));
            return new BlockPos(px, floorAt(px, pz) + 1, pz);
        }
        return new BlockPos(x, floorAt(x, z) + 1, z);
    }

    /** The lair's bounds with a small margin. */
    public AABB bounds() {
        int r = kind.reach();
        // The +1 on the max side keeps the last block's centre (x + r + 0.5) inside the box,
        // because lairAt tests block centres.
        return new AABB(x - r, floorY - 8, z - r, x + r + 1, topY() + 4, z + r + 1);
    }

    /** True if this block lies inside the carved shape (body or approach). */
    public boolean contains(BlockPos p) {
        return sd(p.getX(), p.getY(), p.getZ()) < 0.0;
    }

    /**
     * Up to {@code n} deterministic spawn spots on the floor, each with open space above. Pure of
     * {@code id}, so client and server agree.
     */
    public List<BlockPos> spawnSpots(int n) {
        List<BlockPos> out = new ArrayList<>();
        // Attempts are capped at n·8, so fewer than n spots can come back. When n ≤ 0 the result
        // is empty.
        for (int i = 0, tries = 0; out.size() < n && tries < n * 8; i++, tries++) {
            double t = Noise.hash(id, i, 0, 0, 91);
            // The square root spreads spots evenly by area instead of bunching them at the centre.
            // r ranges over 0.15..0.70 of the ellipse radius.
            double r = 0.15 + 0.55 * Math.sqrt(Noise.hash(id, i, 0, 0, 92));
            double ang = t * Math.PI * 2;
            // Sample through a coordinate map matching each shape, so a chasm spawns along its bent
            // centreline and the dome stays inside its ellipse.
            int px, pz;
            if (kind.shape() == LairKind.Shape.CHASM) {
                // Staying within ±0.85 of the span keeps spots away from the end caps, where the
                // rift tapers shut.
                double s = (t * 2 - 1) * 0.85;                       // along the rift ±~a
                double u = s * a;
                // This jitters the spot up to ±1.5 blocks across the bent centreline.
                double v = bendAt(s) + (Noise.hash(id, i, 0, 0, 93) - 0.5) * 3.0;
                px = (int) Math.floor(x + u * Math.cos(angle) - v * Math.sin(angle));
                pz = (int) Math.floor(z + u * Math.sin(angle) + v * Math.cos(angle));
            } else {
                double u = Math.cos(ang) * a * r;
                double v = Math.sin(ang) * b * r;
                px = (int) Math.floor(x + u * Math.cos(angle) - v * Math.sin(angle));
                pz = (int) Math.floor(z + u * Math.sin(angle) + v * Math.cos(angle));
            }
            int fy = floorAt(px, pz) + 1;
            // A spot is kept only if the block above it is more than 1 unit inside the carved
            // space.
            if (sd(px, fy + 1, pz) < -1.0) out.add(new BlockPos(px, fy, pz));
        }
        return out;
    }

    // ---------------------------------------------------------------- footprint queries

    public int floorAt(int px, int pz) {
        if (kind.shape() == LairKind.Shape.CHASM) {
            // Broken floor: noise relief of up to 3 blocks over the baseline.
            return (int) Math.floor(floorY + 1.5 * (Noise.n2(id, px / 7.0, pz / 7.0, FLOOR) + 1.0));
        }
        double r = radial(px, pz);
        return (int) Math.floor(domeFloor(px, pz, r));
    }

    /** Normalised elliptical radius around the lair centre in the rotated frame — 1.0 on the rim. */
    double radial(double px, double pz) {
        double dx = px + 0.5 - x, dz = pz + 0.5 - z;
        // rotate displacement into the field's (u,v) frame.
        double u = dx * Math.cos(angle) + dz * Math.sin(angle);
        double v = -dx * Math.sin(angle) + dz * Math.cos(angle);
        // A point at u = a, v = 0 gives exactly 1. The +0.5 measures from the block's centre.
        return Math.sqrt(u / a * (u / a) + v / b * (v / b));
    }

    /** The dome's floor height at radial coord {@code r}: lowest at the centre, rising towards the rim, plus relief. */
    private double domeFloor(int px, int pz, double r) {
        // Rises by 0.2·height at the rim, with the 4th power of the radius.
        double f = floorY + height * 0.2 * (r * r * r * r)
                + 1.6 * (Noise.n2(id, px / 13.0, pz / 13.0, FLOOR) + 1.0);
        if (kind == LairKind.SERPENT_DEN && heartR > 0) {
            // A shallow well sunk into the floor under the lair's centre.
            double dh = Math.hypot(px + 0.5 - x, pz + 0.5 - z) / heartR;
            // The well is 2.5 blocks deep at its centre and eases to 0 at heartR. At dh = 0.5 it
            // lowers the floor by 0.625.
            if (dh < 1.0) f -= 2.5 * (1 - dh) * (1 - dh);
        }
        return f;
    }

    /** Normalised position along the rift span: −1..+1 between the end caps. */
    double chasmS(int px, int pz) {
        double dx = px + 0.5 - x, dz = pz + 0.5 - z;
        return (dx * Math.cos(angle) + dz * Math.sin(angle)) / a;
    }

    /** The rift centreline's bend at along-span parameter {@code s}. */
    double bendAt(double s) {
        // At s = 0 the offset is bend[0]·sin(phase), which is the offset heart() uses.
        return bend[0] * Math.sin(bend[2] + s * bend[1] * Math.PI);
    }

    // ---------------------------------------------------------------- signed distance field

    /**
     * Signed distance to the carved shape at this block's centre: negative inside the body or any
     * approach segment.
     */
    public double sd(int px, int py, int pz) {
        double d = sd(px, py, pz, tubes, chambers, pillars);
        // Approach segments are unioned after the pillars are cut, so pillars never block the way
        // in. bodySd leaves them out.
        for (double[] t : way) d = Math.min(d, tube(t, px + 0.5, py + 0.5, pz + 0.5));
        return d;
    }

    /** The body's signed distance alone, without the approach segments. */
    public double bodySd(int px, int py, int pz) {
        return sd(px, py, pz, tubes, chambers, pillars);
    }

    /** The end of the last approach segment, or null if there is no approach. */
    public BlockPos mouth() {
        if (way.isEmpty()) return null;
        double[] t = way.get(way.size() - 1);
        // BlockPos.containing floors each coordinate.
        return BlockPos.containing(t[3], t[4], t[5]);
    }

    /** The start of the first approach segment, or null if there is no approach. */
    public BlockPos opening() {
        if (way.isEmpty()) return null;
        double[] t = way.get(0);
        return BlockPos.containing(t[0], t[1], t[2]);
    }

    public static double tubeDistanceOf(double[] t, int px, int py, int pz) {
        return tubeDistance(t, px, py, pz);
    }

    static double tubeDistance(double[] t, int px, int py, int pz) {
        return tube(t, px + 0.5, py + 0.5, pz + 0.5);
    }

    double sd(int px, int py, int pz, List<double[]> tubes, List<double[]> chambers, List<double[]> pillars) {
        double d = kind.shape() == LairKind.Shape.CHASM ? chasm(px, py, pz) : dome(px, py, pz);
        // Union the body with every tube and chamber (+0.5 centres the block in its cell).
        for (double[] t : tubes) d = Math.min(d, tube(t, px + 0.5, py + 0.5, pz + 0.5));
        for (double[] c : chambers) d = Math.min(d, chamber(c, px + 0.5, py + 0.5, pz + 0.5));
        // Pillars: subtract columns that are thinnest at mid-height.
        if (d < 0 && !pillars.isEmpty()) {
            // The column radius is p[2] at the floor and ceiling and 0.55·p[2] at mid-height (t =
            // 0.5).
            double t = Math.max(0, Math.min(1, (py - floorY) / (double) height));
            for (double[] p : pillars) {
                double rp = p[2] * (0.55 + 0.45 * Math.abs(2 * t - 1));
                double dp = Math.hypot(px + 0.5 - p[0], pz + 0.5 - p[1]) - rp;
                d = Math.max(d, -dp);
            }
        }
        return d;
    }

    /**
     * The dome body: a noise-wobbled elliptical wall, the relief floor, and a ceiling that falls off
     * towards the rim as {@code (1 − r²)^dome}.
     */
    private double dome(int px, int py, int pz) {
        double r = radial(px, pz);
        double minR = Math.min(a, b);
        // Any r > 1.35 returns at least 0.35·minR, so this early exit always reports outside.
        if (r > 1.35) return (r - 1.0) * minR;                        // fast far-away rejection
        if (py < floorY - 4 || py > topY() + 2) {                    // vertical search limit
            // The +1 keeps the result at 1 or more, so blocks beyond the vertical limits are
            // always outside.
            return Math.max((floorY - 4) - py, py - (topY() + 2)) + 1.0;
        }
        double w = 1.0 + 0.13 * Noise.n3(id, px / 22.0, py / 15.0, pz / 22.0, WOBBLE);
        // Dividing by the wobble factor pushes the wall, floor and ceiling outward where w > 1 and
        // inward where w < 1.
        double rw = r / w;
        double wall = (rw - 1.0) * minR;
        double floor = domeFloor(px, pz, rw);
        // Clamping the base to 0 avoids NaN from a fractional power of a negative number past the
        // rim. At rw = 0 the ceiling is floorY + height, less up to 2.5 of noise.
        double ceil = floorY + height * Math.pow(Math.max(0, 1 - rw * rw), kind.dome())
                - 2.5 * Math.abs(Noise.n2(id, px / 8.0, pz / 8.0, CEIL));
        // Taking the max intersects the wall, floor and ceiling conditions: a point is carved only
        // when all three are negative.
        return Math.max(wall, Math.max(floor - py, py - ceil));
    }

    /**
     * A chasm: a rift along a bent centreline, tapering to nothing at the end caps, between a noisy
     * floor and a noisy top, with a vertical profile widest around mid-height.
     */
    private double chasm(int px, int py, int pz) {
        double dx = px + 0.5 - x, dz = pz + 0.5 - z;
        double u = dx * Math.cos(angle) + dz * Math.sin(angle);
        double v = -dx * Math.sin(angle) + dz * Math.cos(angle);
        double s = u / a;
        // The +1 keeps s = ±1 itself outside.
        if (Math.abs(s) >= 1.0) return Math.abs(u) - a + 1.0;        // beyond the end caps
        double vb = Math.abs(v - bendAt(s));                         // distance to the bent centreline
        // This returns at least 2 whenever it fires, so the early exit never marks a point inside.
        if (vb > b + 6.0) return vb - (b + 4.0);                     // fast far-away rejection
        double floor = floorY + 1.5 * (Noise.n2(id, px / 7.0, pz / 7.0, FLOOR) + 1.0);
        double top = topY() - 3.0 * Math.abs(Noise.n2(id, px / 9.0, pz / 9.0, CEIL));
        // The +0.5 keeps py == floor outside.
        if (py <= floor) return floor - py + 0.5;                    // below the floor
        if (py >= top) return py - top + 0.5;                        // above the top
        double t = (py - floorY) / (double) height;                  // vertical 0..1
        // At s = 0.9, the taper is 0.19^0.35 ≈ 0.56.
        double taper = Math.pow(1 - s * s, 0.35);                    // ~1 mid-span → 0 at the end cap
        double prof = 0.85 * Math.pow(Math.sin(Math.PI * t), 0.6) + 0.15 * (1 - t); // widest near mid-height, a little wider at the bottom
        // At the end caps the taper is 0, so the half-width there is exactly 1.
        double hw = b * taper * prof * (1.0 + 0.22 * Noise.n3(id, px / 9.0, py / 6.0, pz / 9.0, WOBBLE)) + 1.0;
        return Math.max(vb - hw, Math.max(floor - py, py - top));
    }

    /** Distance to a capsule with radius {@code t[6]} and vertical radius {@code t[7]} (Y is rescaled by
     *  their ratio). A zero-length segment is an ellipsoid. */
    private static double tube(double[] t, double px, double py, double pz) {
        // Scaling y by r/rv turns the elliptical cross-section into a circle of radius t[6]. The
        // returned distance is measured in that scaled space.
        double k = t[6] / t[7];                                     // scale y so the test is isotropic
        double ax = t[0], ay = t[1] * k, az = t[2];
        double bx = t[3], by = t[4] * k, bz = t[5];
        double qx = px, qy = py * k, qz = pz;
        double vx = bx - ax, vy = by - ay, vz = bz - az;
        double len2 = vx * vx + vy * vy + vz * vz;
        // h is the projection onto the segment, clamped to 0..1. len2 == 0 skips the division and
        // measures from the single point.
        double h = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((qx - ax) * vx + (qy - ay) * vy + (qz - az) * vz) / len2));
        double ex = qx - ax - vx * h, ey = qy - ay - vy * h, ez = qz - az - vz * h;
        return Math.sqrt(ex * ex + ey * ey + ez * ez) - t[6];
    }

    /** A squashed ellipsoid {@code {cx, cy, cz, r}} with half-height {@code 0.7·r}, cut flat below its centre. */
    private static double chamber(double[] c, double px, double py, double pz) {
        double r = c[3];
        double rv = r * 0.7;                                        // half-height
        double dx = px - c[0], dy = py - c[1], dz = pz - c[2];
        double e = (Math.sqrt((dx * dx + dz * dz) / (r * r) + (dy * dy) / (rv * rv)) - 1) * rv;
        // The flat floor sits 0.42·r below the centre. For r = 10 that is 4.2 blocks below.
        return Math.max(e, c[1] - rv * 0.6 - py); // flat floor
    }

    // ---------------------------------------------------------------- per-chunk filter

    /**
     * Cheap conservative test: could a shape ({@code kindOf}: 0 tube, 1 chamber, 2 pillar, otherwise a
     * plain segment) touch the 16x16 chunk at {@code (x0,z0)} within a margin {@code m}?
     */
    static boolean touches(double[] s, int kindOf, int x0, int z0, double m) {
        double minX, maxX, minZ, maxZ;
        switch (kindOf) {
            case 0 -> { // tube  {ax,ay,az, bx,by,bz, r, rv}
                minX = Math.min(s[0], s[3]) - s[6];
                maxX = Math.max(s[0], s[3]) + s[6];
                minZ = Math.min(s[2], s[5]) - s[6];
                maxZ = Math.max(s[2], s[5]) + s[6];
            }
            case 1 -> { // chamber {cx, cy, cz, r}
                minX = s[0] - s[3];
                maxX = s[0] + s[3];
                minZ = s[2] - s[3];
                maxZ = s[2] + s[3];
            }
            case 2 -> { // pillar {cx, cz, r}
                minX = s[0] - s[2];
                maxX = s[0] + s[2];
                minZ = s[1] - s[2];
                maxZ = s[1] + s[2];
            }
            default -> { // segment {ax, ay, az, bx, by, bz}
                minX = Math.min(s[0], s[3]);
                maxX = Math.max(s[0], s[3]);
                minZ = Math.min(s[2], s[5]);
                maxZ = Math.max(s[2], s[5]);
            }
        }
        // The chunk spans the half-open range [x0, x0 + 16). The margin m widens both sides.
        return maxX + m >= x0 && minX - m < x0 + 16
                && maxZ + m >= z0 && minZ - m < z0 + 16;
    }
}
