/** Stand-in for Better Combat's OrientedBoundingBox: only what this mod uses; not the real library. */
package net.bettercombat.client.collision;

import net.minecraft.world.phys.Vec3;

/** Better Combat's weapon reach box; the mod only patches its separating-axis test. */
public class OrientedBoundingBox {
    /** True if the two vertex sets do not overlap when projected on {@code axis}. */
    public static boolean Separated(Vec3[] vertsA, Vec3[] vertsB, Vec3 axis) {
        double aMin = Double.MAX_VALUE, aMax = -Double.MAX_VALUE, bMin = Double.MAX_VALUE, bMax = -Double.MAX_VALUE;
        for (Vec3 v : vertsA) {
            double d = v.dot(axis);
            aMin = Math.min(aMin, d);
            aMax = Math.max(aMax, d);
        }
        for (Vec3 v : vertsB) {
            double d = v.dot(axis);
            bMin = Math.min(bMin, d);
            bMax = Math.max(bMax, d);
        }
        return aMax < bMin || bMax < aMin;
    }
}
