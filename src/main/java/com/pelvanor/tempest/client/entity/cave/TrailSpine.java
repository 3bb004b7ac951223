package com.pelvanor.tempest.client.entity.cave;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Fits a chain of equal-length segments to a trail of positions and bakes it
 * into per-segment bone poses. Geometry is in world blocks.
 */
public final class TrailSpine {

    public record Shape(double neckBack, int segments, double segment,
                        double sway, double wave, double swayIn) {
    }

    private static final float DEG = (float) (Math.PI / 180);
    /**
     * Resampling resolution in blocks.
     */
    private static final double STEP = 0.25D;

    private TrailSpine() {}

    /**
     * Resamples the trail into {@code segments+1} equally spaced points,
     * starting {@code neckBack} behind the given position, with a sideways
     * swimming sway driven by the odometer.
     */
    public static List<Vec3> spine(Shape s, Vec3 shadowPos, float shadowYRotDeg, List<Vec3> trail, double odometer) {
        int n = s.segments();
        // Object-space forward = -sin(yaw), +cos(yaw).
        Vec3 fwd = new Vec3(
                -Mth.sin(shadowYRotDeg * DEG),
                0D,
                Mth.cos(shadowYRotDeg * DEG));
        Vec3 base = shadowPos.subtract(fwd.scale(s.neckBack()));

        // Raw polyline: the neck base, then the trail points past the neck.
        List<Vec3> path = new ArrayList<>();
        path.add(base);
        double arc = 0D;
        // Arc is measured from the entity position, so trail points within neckBack + 0.3 are
        // skipped and do not fold back over the neck.
        Vec3 prev = shadowPos;
        for (Vec3 p : trail) {
            arc += p.distanceTo(prev);
            prev = p;
            if (arc > s.neckBack() + 0.3D) {
                path.add(p);
            }
        }
        // Extend the path in its end direction so it can hold the whole body.
        Vec3 dir = path.size() > 1
                ? path.get(path.size() - 1).subtract(path.get(path.size() - 2))
                : fwd.reverse();
        dir = dir.horizontalDistanceSqr() < 1.0E-6D ? fwd.reverse() : new Vec3(dir.x, 0D, dir.z).normalize();
        Vec3 end = path.get(path.size() - 1);
        // The extension alone covers the whole body even with an empty trail: 14 + 8 = 22 blocks.
        path.add(end.add(dir.scale(n * s.segment() + 8.0D)));

        // Arc-length retessellation.
        double step = STEP;
        List<Vec3> dense = new ArrayList<>();
        List<Double> along = new ArrayList<>();
        dense.add(path.get(0));
        along.add(0D);
        for (int i = 1; i < path.size(); i++) {
            Vec3 a = path.get(i - 1);
            Vec3 b = path.get(i);
            double len = a.distanceTo(b);
            // At least one step, so zero-length pieces still add a point. A 1.1-block piece gives
            // 5 steps of 0.22.
            int k = Math.max(1, (int) Math.ceil(len / step));
            for (int j = 1; j <= k; j++) {
                dense.add(a.add(b.subtract(a).scale(j / (double) k)));
                along.add(along.get(along.size() - 1) + len / k);
            }
        }

        // Sideways sway, blended in over the first swayIn of arc.
        List<Vec3> curve = new ArrayList<>(dense.size());
        for (int i = 0; i < dense.size(); i++) {
            Vec3 a = dense.get(Math.max(0, i - 1));
            Vec3 b = dense.get(Math.min(dense.size() - 1, i + 1));
            Vec3 t = new Vec3(b.x - a.x, 0D, b.z - a.z);
            t = t.lengthSqr() < 1.0E-8D ? fwd.reverse() : t.normalize();
            Vec3 side = new Vec3(-t.z, 0D, t.x);
            double sg = along.get(i);
            // Smoothstep ramp: no sway at the neck base, full sway from swayIn onward.
            double ramp = Mth.clamp(sg / s.swayIn(), 0D, 1D);
            ramp = ramp * ramp * (3D - 2D * ramp);
            // The phase uses odometer − arc, so the wave travels toward the tail as the odometer
            // grows. It has amplitude sway and wavelength wave.
            double off = s.sway() * ramp * Math.sin(2D * Math.PI * (odometer - sg) / s.wave());
            curve.add(dense.get(i).add(side.scale(off)));
        }

        // Equidistant stride along the curve from the neck base.
        List<Vec3> out = new ArrayList<>(n + 1);
        Vec3 q = curve.get(0);
        Vec3 lastDir = fwd.reverse();
        out.add(q);
        int i = 1;
        for (int k = 0; k < n; k++) {
            // Finds the first curve point at least one segment from q. The point before it is
            // closer.
            while (i < curve.size() && curve.get(i).distanceTo(q) < s.segment()) {
                i++;
            }
            Vec3 next;
            if (i >= curve.size()) {
                // When the curve runs out, the chain continues straight in its last direction.
                next = q.add(lastDir.scale(s.segment()));
            } else {
                Vec3 a = curve.get(i - 1);
                Vec3 b = curve.get(i);
                double da = a.distanceTo(q);
                double db = b.distanceTo(q);
                // Linear in distance, so the chord is about one segment long. If b is not farther
                // than a, it takes b.
                double f = db > da + 1.0E-9D ? (s.segment() - da) / (db - da) : 1D;
                next = a.add(b.subtract(a).scale(Mth.clamp(f, 0D, 1D)));
            }
            Vec3 d = next.subtract(q);
            if (d.lengthSqr() > 1.0E-8D) {
                lastDir = d.normalize();
            }
            out.add(next);
            q = next;
        }
        // Always n+1 points, with the neck base first.
        return out;
    }

    /** Bakes the spine into five floats per segment: the bone translation in
     *  pixels relative to its rest position, then pitch and yaw in radians. */
    public static float[] pose(Shape s, Vec3 shadowPos, float shadowYRotDeg, List<Vec3> spine) {
        int n = s.segments();
        float[] out = new float[n * 5];
        Vec3 fwd = new Vec3(-Mth.sin(shadowYRotDeg * DEG), 0D, Mth.cos(shadowYRotDeg * DEG));
        // Perpendicular to fwd in the horizontal plane.
        Vec3 left = new Vec3(Mth.cos(shadowYRotDeg * DEG), 0D, Mth.sin(shadowYRotDeg * DEG));
        for (int k = 0; k < n; k++) {
            Vec3 q = spine.get(k);
            Vec3 d = spine.get(k + 1).subtract(q);
            Vec3 r = q.subtract(shadowPos);
            // Sixteen pixels per block. Model z grows backward, hence the negated dot products.
            float bx = (float) r.dot(left) * 16F;
            float by = (float) r.y * 16F;
            float bz = (float) -r.dot(fwd) * 16F;
            float dx = (float) d.dot(left);
            float dy = (float) d.y;
            float dz = (float) -d.dot(fwd);
            // Rest offset of segment k behind the entity, in pixels.
            float restZ = (float) (s.neckBack() + k * s.segment()) * 16F;
            out[k * 5] = bx;
            out[k * 5 + 1] = by;
            // A segment at rest lies neckBack + k blocks straight behind, so its translation is
            // zero. For k = 2 that is 80 pixels.
            out[k * 5 + 2] = bz - restZ;
            // Both angles are zero for a level segment pointing straight back (dx 0, dz 1).
            out[k * 5 + 3] = (float) Math.atan2(-dy,
                    Math.sqrt(dx * dx + dz * dz));
            out[k * 5 + 4] = (float) Math.atan2(-dx, dz);
        }
        return out;
    }
}
