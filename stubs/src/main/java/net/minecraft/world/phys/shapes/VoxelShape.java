/** Stand-in for Minecraft's VoxelShape: only what this mod uses; not the real library. */
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A block-local shape held as a list of boxes (coordinates 0..1 for a full block). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape optimize() {
        return this;
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    public VoxelShape move(net.minecraft.world.phys.Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    /** The highest coordinate along the axis (negative infinity for an empty shape). */
    public double max(net.minecraft.core.Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        return m;
    }

    /** The lowest coordinate along the axis (positive infinity for an empty shape). */
    public double min(net.minecraft.core.Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, axis.choose(b.minX, b.minY, b.minZ));
        return m;
    }

    /** The box around all parts; a shape with no parts has no bounds, so this asks for a non-empty one. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }
}
