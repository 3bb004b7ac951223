package com.pelvanor.tempest.world.realm.daemon.domain.b;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A tile's writable window: the 16x16 columns starting at (x0, z0), from
 * Y 1 to 250. Writes outside it are dropped, so props can be drawn across
 * the tile edge and only their in-tile part lands.
 */
public final class Slice {
    public final WorldGenLevel level;
    public final ChunkGenerator generator;
    public final int x0;
    public final int z0;
    /**
     * One shared position: soft and clear pass p to setBlock after getBlockState, relying on
     * nothing moving it in between.
     */
    private final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    private RandomState randomState;

    public static final int MIN_Y = 1;
    public static final int MAX_Y = 250;

    public Slice(WorldGenLevel level, ChunkGenerator generator, int x0, int z0) {
        this.level = level;
        this.generator = generator;
        this.x0 = x0;
        this.z0 = z0;
    }

    public boolean in(int x, int z) {
        // Checks columns only; each writer enforces the Y limits itself.
        return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16;
    }

    /** Rect overlaps this tile. */
    public boolean touches(double ax, double az, double bx, double bz) {
        // Closed rect [ax, bx] against the half-open tile [x0, x0 + 16).
        return bx >= x0 && ax < x0 + 16 && bz >= z0 && az < z0 + 16;
    }

    public BlockState get(int x, int y, int z) {
        // No bounds check: reads outside the tile go straight to the level.
        return level.getBlockState(p.set(x, y, z));
    }

    public void set(int x, int y, int z, BlockState s) {
        if (!in(x, z) || y < MIN_Y || y > MAX_Y) {
            return;
        }
        // Flag 2 sends the change to clients without neighbour updates.
        level.setBlock(p.set(x, y, z), s, Block.UPDATE_CLIENTS);
    }

    /** Fill only what is air or replaceable. */
    public void soft(int x, int y, int z, BlockState s) {
        if (!in(x, z) || y < MIN_Y || y > MAX_Y) {
            return;
        }
        BlockState at = level.getBlockState(p.set(x, y, z));
        if (at.isAir() || at.canBeReplaced()) {
            level.setBlock(p, s, Block.UPDATE_CLIENTS);
        }
    }

    /** Sets the block to air unless it already is. */
    public void clear(int x, int y, int z) {
        if (!in(x, z) || y < MIN_Y || y > MAX_Y) {
            return;
        }
        if (!level.getBlockState(p.set(x, y, z)).isAir()) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Writes downward from y for at most {@code depth} blocks, stopping at
     * the first solid block below the starting one. The starting block is
     * always overwritten.
     */
    public void down(int x, int y, int z, int depth, BlockState s) {
        if (!in(x, z)) {
            return;
        }
        for (int d = 0; d < depth && y - d >= MIN_Y; d++) {
            BlockState at = level.getBlockState(p.set(x, y - d, z));
            // d > 0 lets the starting block be replaced even when it is solid.
            if (at.isSolid() && d > 0) {
                return;
            }
            level.setBlock(p, s, Block.UPDATE_CLIENTS);
        }
    }

    /** Analytic ball (capsule with ra=rb). */
    public void ball(double cx, double cy, double cz, double r, BlockState s) {
        capsule(cx, cy, cz, cx, cy, cz, r, r, s);
    }

    /**
     * Analytic capsule between two points with linear radius. Iterates the
     * bounding box clipped to the tile, so only in-slice blocks are visited.
     */
    public void capsule(double ax, double ay, double az, double bx, double by, double bz, double ra,
                        double rb, BlockState s) {
        double rm = Math.max(ra, rb);
        int minX = (int) Math.floor(Math.min(ax, bx) - rm);
        int maxX = (int) Math.ceil(Math.max(ax, bx) + rm);
        int minZ = (int) Math.floor(Math.min(az, bz) - rm);
        int maxZ = (int) Math.ceil(Math.max(az, bz) + rm);
        // Skip all work when the box misses the tile; clipping to the tile follows.
        if (!touches(minX, minZ, maxX, maxZ)) {
            return;
        }
        int minY = Math.max(MIN_Y, (int) Math.floor(Math.min(ay, by) - rm));
        int maxY = Math.min(MAX_Y, (int) Math.ceil(Math.max(ay, by) + rm));
        minX = Math.max(minX, x0);
        maxX = Math.min(maxX, x0 + 15);
        minZ = Math.max(minZ, z0);
        maxZ = Math.min(maxZ, z0 + 15);
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double len2 = dx * dx + dy * dy + dz * dz;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    double px = x + 0.5 - ax;
                    double py = y + 0.5 - ay;
                    double pz = z + 0.5 - az;
                    // Projection onto the segment, clamped to its ends; a near-zero length is
                    // treated as a ball instead of dividing by zero.
                    double t = len2 < 1.0e-6 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy + pz * dz) / len2));
                    double qx = px - t * dx;
                    double qy = py - t * dy;
                    double qz = pz - t * dz;
                    // Radius at the projected point: ra 2 and rb 0.4 give 1.2 at the midpoint.
                    double r = ra + (rb - ra) * t;
                    if (qx * qx + qy * qy + qz * qz <= r * r) {
                        level.setBlock(p.set(x, y, z), s, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * Surface height from the generator's base column. Starts a little above
     * the estimate: if that is buried, climbs to the first open block above;
     * otherwise descends to the first solid block with open space above it.
     * Falls back to the estimate when nothing is found.
     */
    public int ground(int x, int z, double est) {
        // Fetched once per slice, then cached.
        if (randomState == null) {
            randomState = level.getLevel().getChunkSource().randomState();
        }
        NoiseColumn c = generator.getBaseColumn(x, z, level, randomState);
        // Starts 30 above the estimate, capped at MAX_Y: est 64 starts at 94.
        int top = (int) Math.min(MAX_Y, est + 30);
        if (c.getBlock(top).isSolid()) {
            // Climbs at most 59 blocks and stays below MAX_Y; if still solid, the start height is
            // returned.
            for (int y = top + 1; y < Math.min(MAX_Y, top + 60); y++) {
                if (!c.getBlock(y).isSolid()) {
                    return y - 1;
                }
            }
            return top;
        }
        for (int y = top; y > MIN_Y; y--) {
            if (c.getBlock(y).isSolid() && !c.getBlock(y + 1).isSolid()) {
                return y;
            }
        }
        return (int) est;
    }

    /**
     * Highest solid Y of the placed blocks, scanning from a little above the
     * estimate: up through solid blocks, or down through open ones.
     */
    public int top(int x, int z, double est) {
        // Capped at MAX_Y - 1 so the y + 1 read stays in range. Reads placed blocks, unlike
        // ground, which reads the generator's base column.
        int y = (int) Math.min(MAX_Y - 1, est + 25);
        if (get(x, y, z).isSolid()) {
            while (y < MAX_Y - 1 && get(x, y + 1, z).isSolid()) {
                y++;
            }
            return y;
        }
        // Returns MIN_Y when nothing solid is found.
        while (y > MIN_Y && !get(x, y, z).isSolid()) {
            y--;
        }
        return y;
    }

}
