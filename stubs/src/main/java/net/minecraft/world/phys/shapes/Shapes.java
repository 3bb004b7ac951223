/** Stand-in for Minecraft's Shapes: only what this mod uses; not the real library. */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Factories and unions for {@link VoxelShape}. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * The shape as given for NORTH and turned about the block's vertical centre line for the other
     * horizontal facings (a quarter turn clockwise, seen from above, per step).
     */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        out.put(Direction.NORTH, north);
        VoxelShape turned = north;
        for (Direction d : new Direction[] {Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            List<AABB> next = new ArrayList<>();
            for (AABB b : turned.toAabbs()) next.add(new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX));
            turned = new VoxelShape(next);
            out.put(d, turned);
        }
        return out;
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : rest) all.addAll(s.toAabbs());
        return new VoxelShape(all);
    }
}
