/** Stand-in for Minecraft's BlockGetter: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

/** Anything blocks can be read from. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /** The first block (or fluid, as the context says) the ray meets, else a miss at its end. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tmx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double tmy = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tmz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        // The walk stops after 4096 cells and falls through to a miss at the ray's end, so a
        // longer ray is cut short; Minecraft's walk has no such cap and runs until every boundary
        // lies past the end.
        for (int guard = 0; guard < 4096; guard++) {
            BlockHitResult hit = clipIn(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (tmx > 1.0 && tmy > 1.0 && tmz > 1.0) break;
            if (tmx < tmy && tmx < tmz) {
                x += sx;
                tmx += tdx;
            } else if (tmy < tmz) {
                y += sy;
                tmy += tdy;
            } else {
                z += sz;
                tmz += tdz;
            }
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(-dx, -dy, -dz), BlockPos.containing(to));
    }

    private @Nullable BlockHitResult clipIn(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        if (isOutsideBuildHeight(pos)) return null;
        BlockState state = getBlockState(pos);
        BlockHitResult best = nearest(context.getBlockShape(state, this, pos), pos, from, to, null);
        return nearest(context.getFluidShape(state.getFluidState(), this, pos), pos, from, to, best);
    }

    private static @Nullable BlockHitResult nearest(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to,
            @Nullable BlockHitResult best) {
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            var at = box.clip(from, to);
            if (at.isEmpty()) continue;
            Vec3 p = at.get();
            if (best != null && best.getLocation().distanceToSqr(from) <= p.distanceToSqr(from)) continue;
            boolean inside = box.contains(from);
            best = new BlockHitResult(p, faceOf(box, p, from, to), pos, inside);
        }
        return best;
    }

    /** The face of the box the point lies on, preferring the one the ray enters through. */
    private static Direction faceOf(AABB box, Vec3 p, Vec3 from, Vec3 to) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e && to.x > from.x) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e && to.x < from.x) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e && to.y > from.y) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e && to.y < from.y) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e && to.z > from.z) return Direction.NORTH;
        if (Math.abs(p.z - box.maxZ) < e && to.z < from.z) return Direction.SOUTH;
        return Direction.getApproximateNearest(from.x - to.x, from.y - to.y, from.z - to.z);
    }
}
