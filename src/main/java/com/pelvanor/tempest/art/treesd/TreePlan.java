package com.pelvanor.tempest.art.treesd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A tree as pieces at coordinates relative to its base. Wood already in the
 * plan is never overwritten, and leaves or strands never replace another piece.
 */
final class TreePlan {

    /**
     * Pieces more than 13 blocks from the base in x or z are dropped silently. y is not limited.
     */
    static final int REACH = 13;

    enum Kind { LOG, WOOD, LEAF, STRAND }

    record Piece(Kind kind, Direction.Axis axis, boolean flag) {
    }

    final Map<BlockPos, Piece> blocks = new HashMap<>();
    final long seed;

    TreePlan(long seed) {
        this.seed = seed;
    }

    /**
     * Gives a repeatable value in [0, 1) for each position and seed, in steps of 1/65536.
     */
    static double hash(int x, int y, int z, long seed) {
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ seed * 2654435761L;
        h &= 0xFFFFFFFFL;
        h = (h ^ (h >>> 13)) * 1274126177L & 0xFFFFFFFFL;
        return ((h ^ (h >>> 16)) & 0xFFFFL) / 65536.0;
    }

    /**
     * Rounds half up, e.g. fl(-0.5) = 0 and fl(1.5) = 2.
     */
    static int fl(double v) {
        return (int) Math.floor(v + 0.5);
    }

    static Direction.Axis axisOf(double dx, double dy, double dz) {
        // Ties go to Y first, then to Z.
        return Math.abs(dy) >= Math.max(Math.abs(dx), Math.abs(dz)) ? Direction.Axis.Y
                : Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z;
    }

    void put(int x, int y, int z, Kind kind, Direction.Axis axis, double glow) {
        if (Math.abs(x) > REACH || Math.abs(z) > REACH) {
            return;
        }
        BlockPos p = new BlockPos(x, y, z);
        Piece old = blocks.get(p);
        // Log or wood may replace a leaf or strand, but nothing replaces wood.
        if (old != null && (old.kind() == Kind.LOG || old.kind() == Kind.WOOD)) {
            return;
        }
        switch (kind) {
            case LOG, WOOD -> blocks.put(p, new Piece(kind, axis,
                    hash(x, y, z, seed + 7) < glow));
            default -> {
                if (old == null) {
                    // For leaves and strands, the flag is simply glow > 0.
                    blocks.put(p, new Piece(kind, Direction.Axis.Y, glow > 0));
                }
            }
        }
    }

    /** Stick of wood from a float point; returns the last point placed. */
    double[] line(double x, double y, double z, double dx, double dy, double dz, int n, double glow) {
        Direction.Axis ax = axisOf(dx, dy, dz);
        for (int i = 0; i < n; i++) {
            put(fl(x), fl(y), fl(z), Kind.WOOD, ax, glow);
            x += dx;
            y += dy;
            z += dz;
        }
        // This is the last point placed, before rounding. With n 0 it is one step before the
        // start.
        return new double[]{x - dx, y - dy, z - dz};
    }

    /**
     * Solid leaf ellipsoid. Only a *wisp* of each surface is cut, so a crown is
     * a full cluster that thins at the rim instead of a hollow egg.
     */
    void clump(double cx, double cy, double cz, double rx, double ry, double flat) {
        int nx = (int) Math.ceil(rx) + 1, ny = (int) Math.ceil(ry) + 1;
        int bx = fl(cx), by = fl(cy), bz = fl(cz);
        for (int dx = -nx; dx <= nx; dx++) {
            for (int dy = -ny; dy <= ny; dy++) {
                // flat cuts off the bottom of the clump. With flat 0.35 and ry 2, rows below -0.7
                // are skipped.
                if (dy < -ry * flat) {
                    continue;
                }
                for (int dz = -nx; dz <= nx; dz++) {
                    int x = bx + dx, y = by + dy, z = bz + dz;
                    double d = sq(dx / rx) + sq(dy / ry) + sq(dz / rx);
                    // The hash shrinks the limit to between 0.62 and 1, so only the rim thins.
                    if (d <= 1.0 - 0.38 * hash(x, y, z, seed)) {
                        put(x, y, z, Kind.LEAF, null, 0.0);
                    }
                }
            }
        }
    }

    /** Hollow upper half of a leaf ellipsoid, between an inner and the outer radius. */
    void shell(double cx, double cy, double cz, double rx, double ry, double inner) {
        int nx = (int) Math.ceil(rx) + 1, ny = (int) Math.ceil(ry) + 1;
        int bx = fl(cx), by = fl(cy), bz = fl(cz);
        for (int dx = -nx; dx <= nx; dx++) {
            for (int dy = 0; dy <= ny; dy++) {
                for (int dz = -nx; dz <= nx; dz++) {
                    int x = bx + dx, y = by + dy, z = bz + dz;
                    double d = sq(dx / rx) + sq(dy / ry) + sq(dz / rx);
                    // inner is compared with the squared scaled distance, not with a radius.
                    if (d >= inner && d <= 1.0 - 0.3 * hash(x, y, z, seed + 3)) {
                        put(x, y, z, Kind.LEAF, null, 0.0);
                    }
                }
            }
        }
    }

    /** Turns logs with no log or wood above them into upright wood pieces. */
    void capLogs() {
        for (Map.Entry<BlockPos, Piece> e : new ArrayList<>(blocks.entrySet())) {
            if (e.getValue().kind() != Kind.LOG) {
                continue;
            }
            Piece up = blocks.get(e.getKey().above());
            // Only the block directly above counts. A log with leaves or nothing above becomes
            // upright wood.
            if (up == null || (up.kind() != Kind.LOG && up.kind() != Kind.WOOD)) {
                e.setValue(new Piece(Kind.WOOD, Direction.Axis.Y, e.getValue().flag()));
            }
        }
    }

    private static double sq(double v) {
        return v * v;
    }
}
