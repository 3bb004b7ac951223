/** Stand-in for Minecraft's BlockPos: only what this mod uses; not the real library. Integer block coordinates. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /** Written as a list of three whole numbers. */
    public static final com.mojang.serialization.Codec<BlockPos> CODEC = com.mojang.serialization.Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? com.mojang.serialization.DataResult.success(new BlockPos(l.get(0), l.get(1), l.get(2)))
                    : com.mojang.serialization.DataResult.error(() -> "Block position needs 3 coordinates, got " + l),
            p -> List.of(p.getX(), p.getY(), p.getZ()));

    private static final int PACKED_XZ = 26;
    private static final int PACKED_Y = 12;
    private static final long MASK_XZ = (1L << PACKED_XZ) - 1L;
    private static final long MASK_Y = (1L << PACKED_Y) - 1L;
    private static final int Z_OFFSET = PACKED_Y;
    private static final int X_OFFSET = PACKED_Y + PACKED_XZ;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    public static long asLong(int x, int y, int z) {
        return ((x & MASK_XZ) << X_OFFSET) | ((y & MASK_Y)) | ((z & MASK_XZ) << Z_OFFSET);
    }

    public static int getX(long packed) {
        return (int) (packed << (64 - X_OFFSET - PACKED_XZ) >> (64 - PACKED_XZ));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - PACKED_Y) >> (64 - PACKED_Y));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - Z_OFFSET - PACKED_XZ) >> (64 - PACKED_XZ));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    /** Every position in the box between two corners (inclusive), x fastest, then z... as fresh positions. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        return () -> new java.util.Iterator<>() {
            int i = 0;
            final int w = x1 - x0 + 1, d = z1 - z0 + 1;
            final long total = (long) w * (y1 - y0 + 1) * d;

            @Override
            public boolean hasNext() {
                return i < total;
            }

            @Override
            public BlockPos next() {
                if (i >= total) throw new java.util.NoSuchElementException();
                // Order here is x, then z, then y: a 2x2x2 box from (0,0,0) gives (0,0,0),
                // (1,0,0), (0,0,1), (1,0,1) before reaching (0,1,0). Minecraft's version runs x,
                // then y, then z, and hands back one reused mutable position at each step, where
                // this stub makes a new one.
                int dx = i % w, dz = (i / w) % d, dy = i / w / d;
                i++;
                return new BlockPos(x0 + dx, y0 + dy, z0 + dz);
            }
        };
    }

    public static java.util.stream.Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        // Every position is collected into a list before streaming, so a large box is held in
        // memory all at once. Minecraft streams lazily over its reused mutable position instead.
        List<BlockPos> all = new ArrayList<>();
        betweenClosed(a, b).forEach(all::add);
        return all.stream();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? immutable() : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(BlockPos o) {
        return offset(o.getX(), o.getY(), o.getZ());
    }

    public BlockPos subtract(BlockPos o) {
        return offset(-o.getX(), -o.getY(), -o.getZ());
    }

    public BlockPos multiply(int f) {
        return new BlockPos(getX() * f, getY() * f, getZ() * f);
    }

    public BlockPos above() {
        return relative(Direction.UP);
    }

    public BlockPos above(int n) {
        return relative(Direction.UP, n);
    }

    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    public BlockPos below(int n) {
        return relative(Direction.DOWN, n);
    }

    public BlockPos north() {
        return relative(Direction.NORTH);
    }

    public BlockPos north(int n) {
        return relative(Direction.NORTH, n);
    }

    public BlockPos south() {
        return relative(Direction.SOUTH);
    }

    public BlockPos south(int n) {
        return relative(Direction.SOUTH, n);
    }

    public BlockPos east() {
        return relative(Direction.EAST);
    }

    public BlockPos east(int n) {
        return relative(Direction.EAST, n);
    }

    public BlockPos west() {
        return relative(Direction.WEST);
    }

    public BlockPos west(int n) {
        return relative(Direction.WEST, n);
    }

    public BlockPos relative(Direction d) {
        return new BlockPos(getX() + d.getStepX(), getY() + d.getStepY(), getZ() + d.getStepZ());
    }

    public BlockPos relative(Direction d, int n) {
        return new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
    }

    public BlockPos relative(Direction.Axis axis, int n) {
        return new BlockPos(getX() + axis.choose(n, 0, 0), getY() + axis.choose(0, n, 0), getZ() + axis.choose(0, 0, n));
    }

    public BlockPos atY(int newY) {
        return new BlockPos(getX(), newY, getZ());
    }

    public int get(Direction.Axis axis) {
        return axis.choose(getX(), getY(), getZ());
    }

    public BlockPos immutable() {
        return this;
    }

    public MutableBlockPos mutable() {
        return new MutableBlockPos(getX(), getY(), getZ());
    }

    public Vec3 getCenter() {
        return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5);
    }

    public Vec3 getBottomCenter() {
        return new Vec3(getX() + 0.5, getY(), getZ() + 0.5);
    }

    public double distSqr(BlockPos o) {
        double dx = getX() - o.getX(), dy = getY() - o.getY(), dz = getZ() - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = getX() + 0.5 - px, dy = getY() + 0.5 - py, dz = getZ() + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Vec3 p) {
        return distToCenterSqr(p.x, p.y, p.z);
    }

    public int distManhattan(BlockPos o) {
        return Math.abs(getX() - o.getX()) + Math.abs(getY() - o.getY()) + Math.abs(getZ() - o.getZ());
    }

    public int distChessboard(BlockPos o) {
        return Math.max(Math.max(Math.abs(getX() - o.getX()), Math.abs(getY() - o.getY())), Math.abs(getZ() - o.getZ()));
    }

    public boolean closerThan(BlockPos o, double distance) {
        return distSqr(o) < distance * distance;
    }

    public boolean closerToCenterThan(Vec3 p, double distance) {
        return distToCenterSqr(p) < distance * distance;
    }

    public String toShortString() {
        return getX() + ", " + getY() + ", " + getZ();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.getX() == getX() && p.getY() == getY() && p.getZ() == getZ();
    }

    @Override
    public int hashCode() {
        return (getY() + getZ() * 31) * 31 + getX();
    }

    @Override
    public int compareTo(BlockPos o) {
        if (getY() != o.getY()) return Integer.compare(getY(), o.getY());
        if (getZ() != o.getZ()) return Integer.compare(getZ(), o.getZ());
        return Integer.compare(getX(), o.getX());
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}";
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        public MutableBlockPos set(BlockPos p) {
            return set(p.getX(), p.getY(), p.getZ());
        }

        public MutableBlockPos set(long packed) {
            return set(getX(packed), getY(packed), getZ(packed));
        }

        public MutableBlockPos setX(int x) {
            this.x = x;
            return this;
        }

        public MutableBlockPos setY(int y) {
            this.y = y;
            return this;
        }

        public MutableBlockPos setZ(int z) {
            this.z = z;
            return this;
        }

        public MutableBlockPos setWithOffset(BlockPos p, int dx, int dy, int dz) {
            return set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
        }

        public MutableBlockPos setWithOffset(BlockPos p, Direction d) {
            return set(p.getX() + d.getStepX(), p.getY() + d.getStepY(), p.getZ() + d.getStepZ());
        }

        public MutableBlockPos move(Direction d) {
            return move(d, 1);
        }

        public MutableBlockPos move(Direction d, int n) {
            return set(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
        }

        public MutableBlockPos move(int dx, int dy, int dz) {
            return set(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos offset(int dx, int dy, int dz) {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }
}
