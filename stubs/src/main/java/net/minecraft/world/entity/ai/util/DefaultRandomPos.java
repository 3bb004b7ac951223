/** Stand-in for Minecraft's DefaultRandomPos: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** A random nearby spot for a mob to walk to. */
public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    public static @Nullable Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        net.minecraft.util.RandomSource r = mob.getRandom();
        return mob.position().add(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical,
                r.nextInt(2 * horizontal + 1) - horizontal);
    }

    /** A spot up to `horizontal` blocks from the mob, on the side away from the given point. */
    public static @Nullable Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 dir = mob.position().subtract(awayFrom);
        return towards(mob, horizontal, vertical, dir);
    }

    public static @Nullable Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards, double maxAngle) {
        return towards(mob, horizontal, vertical, towards.subtract(mob.position()));
    }

    static @Nullable Vec3 towards(PathfinderMob mob, int horizontal, int vertical, Vec3 dir) {
        net.minecraft.util.RandomSource r = mob.getRandom();
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        if (flat.lengthSqr() < 1.0E-6) return getPos(mob, horizontal, vertical);
        double dist = 1 + r.nextInt(Math.max(1, horizontal));
        double angle = (r.nextDouble() - 0.5) * Math.PI / 2.0;
        Vec3 step = flat.normalize().yRot((float) angle).scale(dist);
        return mob.position().add(step.x, r.nextInt(2 * vertical + 1) - vertical, step.z);
    }
}
