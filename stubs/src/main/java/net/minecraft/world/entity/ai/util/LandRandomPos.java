/** Stand-in for Minecraft's LandRandomPos: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** A random spot on land for a mob to walk to. */
public final class LandRandomPos {
    private LandRandomPos() {
    }

    public static @Nullable Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        Vec3 p = DefaultRandomPos.getPos(mob, horizontal, vertical);
        return p == null ? null : new Vec3(p.x, mob.getY(), p.z);
    }

    public static @Nullable Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards) {
        Vec3 p = DefaultRandomPos.towards(mob, horizontal, vertical, towards.subtract(mob.position()));
        return p == null ? null : new Vec3(p.x, mob.getY(), p.z);
    }

    public static @Nullable Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 p = DefaultRandomPos.getPosAway(mob, horizontal, vertical, awayFrom);
        return p == null ? null : new Vec3(p.x, mob.getY(), p.z);
    }
}
