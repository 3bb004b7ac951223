/*
 * Records positions newest first and at least 0.25 blocks apart, clearing them after a jump beyond
 * TELEPORT and keeping (int)(length * 6.4) + 8 points, while the odometer sums the distance moved.
 */
package com.pelvanor.tempest.entity.cave;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class Trail {
    public static final double TELEPORT = 3.0;

    public final List<Vec3> points = new ArrayList<>();
    public double odometer;

    public void record(Vec3 p, double length) {
        if (!points.isEmpty() && points.get(0).distanceToSqr(p) > TELEPORT * TELEPORT) points.clear();
        if (points.isEmpty()) points.add(p);
        else if (points.get(0).distanceToSqr(p) > 0.25 * 0.25) {
            odometer += Math.sqrt(points.get(0).distanceToSqr(p));
            points.add(0, p);
            int keep = (int) (length * 1.6 * 4) + 8;
            while (points.size() > keep) points.remove(points.size() - 1);
        }
    }
}
