package com.pelvanor.tempest.client.cutscene;

import com.pelvanor.tempest.cutscene.CutsceneScript;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The camera side of a {@link CutsceneScript}: mapping the model to this world's coordinates and sampling
 * the lens state at any moment. The clock it throttles against is handed in through {@link #tick(int)}.
 */
final class CutsceneCamera {

    private final CutsceneScript script;
    private final Vec3 anchor, fwd, xAxis;

    /** Resolved entity ids, remembered; a resolved entity that has since been removed is searched for again. */
    private final Map<CutsceneScript.Point, Integer> found = new IdentityHashMap<>();
    /** The `now` of the last search per target, so a target with no match is not re-scanned every frame. */
    private final Map<CutsceneScript.Point, Integer> lastSearch = new IdentityHashMap<>();
    /** The current game tick — the time base for search throttling only. */
    private int now;

    CutsceneCamera(CutsceneScript script, Vec3 anchor, float yaw) {
        this.script = script;
        this.anchor = anchor;
        float r = yaw * Mth.DEG_TO_RAD;
        this.fwd = new Vec3(-Mth.sin(r), 0, Mth.cos(r));
        // For example, yaw 0 gives fwd (0,0,1) and xAxis (1,0,0), and yaw 90 gives fwd (-1,0,0)
        // and xAxis (0,0,1).
        this.xAxis = new Vec3(fwd.z, 0, -fwd.x);
    }

    /** Advance the clock the entity search throttles against. */
    void tick(int ticks) {
        this.now = ticks;
    }

    boolean hasPath() {
        return !script.camera.isEmpty();
    }

    // ===================================================================
    //  MODEL ↔ WORLD
    // ===================================================================

    /** Model coordinates, multiplied by the script's scale → a world point. */
    Vec3 world(double x, double y, double z) {
        // Only this path applies the scale. Spots and point offsets go through `frame`/`offset`
        // unscaled.
        double k = script.scale();
        return frame(x * k, y * k, z * k);
    }

    /** A model-space position `(x, y, z)` → a world point, anchored at the anchor: x along the anchor
     *  frame's right, y up, z along its forward. `world`, `spot` and every resolved point go through it. */
    Vec3 frame(double x, double y, double z) {
        return anchor.add(xAxis.scale(x)).add(0, y, 0).add(fwd.scale(z));
    }

    /** A named place resolved to a world point, or null when there's no such spot. */
    @Nullable Vec3 spot(@Nullable String name) {
        double[] v = name == null ? null : script.spots.get(name);
        return v == null ? null : frame(v[0], v[1], v[2]);
    }

    // ===================================================================
    //  SOLVING
    // ===================================================================

    /** The lens state at time `t`: {x, y, z, yaw, pitch} in world space, or null on an empty track.
     *  Partial ticks feed the moving anchors, so the lens follows a moving body smoothly.
     *
     *  Position and look follow a Catmull-Rom curve through the keys; at the ends of a run the missing
     *  neighbour is the end key's partner mirrored about it. Cut keys split the track into runs, each its
     *  own curve. Eases re-time the travel within a run. */
    double @Nullable [] at(float t, float partialTick) {
        List<CutsceneScript.Key> keys = script.camera;
        if (keys.isEmpty()) return null;
        final int n = keys.size();

        // The run [start..end] that t sits in. Runs open at the first key, at a cut, and wherever a key
        // does not strictly advance time.
        int i = 0;
        // i becomes the last key at or before t; before the first key it stays 0.
        while (i + 1 < n && keys.get(i + 1).at() <= t) { i++; }
        int start = i, end = i;
        while (start > 0 && !startsRun(start)) { start--; }
        // end stops short of the key that opens the next run, so one run's curve never bends
        // toward another's keys.
        while (end + 1 < n && !startsRun(end + 1)) { end++; }

        Vec3 pos;
        Vec3 look;
        if (t <= keys.get(0).at() || start == end) {
            // Before the track, or a single-key run: hold that key.
            CutsceneScript.Key k = keys.get(t <= keys.get(0).at() ? 0 : i);
            pos = resolve(k.pos(), partialTick);
            look = resolve(k.look(), partialTick);
        } else {
            // Within the run, ease the clock between the run's own endpoints.
            float a = keys.get(start).at(), b = keys.get(end).at();
            CutsceneScript.Ease ease = keys.get(start).ease();
            // b > a here because a run's keys strictly advance time. The ease re-times the whole
            // run, not each segment, and defaults to IN_OUT. Past the run's last key the clock
            // holds at b.
            float tw = t >= b ? b : a + (ease == null ? CutsceneScript.Ease.IN_OUT : ease).apply((t - a) / (b - a)) * (b - a);
            int seg = start;
            while (seg + 1 < end && keys.get(seg + 1).at() <= tw) { seg++; }
            // k2 is capped at end, so the last segment of a run ends on its own end key.
            CutsceneScript.Key k1 = keys.get(seg), k2 = keys.get(Math.min(seg + 1, end));
            float span = k2.at() - k1.at();
            float u = span <= 0 ? 1 : Mth.clamp((tw - k1.at()) / span, 0, 1);
            CutsceneScript.Key k0 = seg > start ? keys.get(seg - 1) : k1;
            CutsceneScript.Key k3 = seg + 2 <= end ? keys.get(seg + 2) : k2;
            Vec3 p1 = resolve(k1.pos(), partialTick), p2 = resolve(k2.pos(), partialTick);
            // Only the position orbits; the look target below still follows the spline.
            if (k1.around() != null) {
                // A circular span: sweep around the centre instead of following the spline.
                pos = orbit(resolve(k1.around(), partialTick), p1, p2, u, k1.turn());
            } else {
                // At a run end the missing neighbour is the other key mirrored about the end key.
                Vec3 p0 = k0 == k1 ? p1.scale(2).subtract(p2) : resolve(k0.pos(), partialTick);
                Vec3 p3 = k3 == k2 ? p2.scale(2).subtract(p1) : resolve(k3.pos(), partialTick);
                pos = spline(p0, p1, p2, p3, u);
            }
            // The look target follows the same kind of curve.
            Vec3 l1 = resolve(k1.look(), partialTick), l2 = resolve(k2.look(), partialTick);
            Vec3 q0 = k0 == k1 ? l1.scale(2).subtract(l2) : resolve(k0.look(), partialTick);
            Vec3 q3 = k3 == k2 ? l2.scale(2).subtract(l1) : resolve(k3.look(), partialTick);
            look = spline(q0, l1, l2, q3, u);
        }

        float[] rot = lookAt(pos, look);
        return new double[]{pos.x, pos.y, pos.z, rot[0], rot[1]};
    }

    /** Whether key `k` opens a run: the first key, a cut, or a key that does not advance time. */
    private boolean startsRun(int k) {
        List<CutsceneScript.Key> keys = script.camera;
        return k == 0 || keys.get(k).cut() || keys.get(k).at() <= keys.get(k - 1).at();
    }

    /** Resolve a point to world space, in the frame of its kind. */
    Vec3 resolve(CutsceneScript.Point p, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        return switch (p.kind()) {
            case FIXED -> world(p.x(), p.y(), p.z());
            case SPOT -> {
                Vec3 at = spot(p.spot());
                // An unknown spot falls back to the scaled model point, and in that case no offset
                // is added.
                yield at == null ? world(p.fallback()[0], p.fallback()[1], p.fallback()[2]) : at.add(offset(p, Float.NaN));
            }
            case PLAYER -> {
                LocalPlayer me = mc.player;
                if (me == null) yield world(p.fallback()[0], p.fallback()[1], p.fallback()[2]);
                // The height is a fraction of the bounding-box height; 0.5 on a 1.8-tall body
                // lifts 0.9.
                Vec3 base = me.getPosition(partialTick).add(0, me.getBbHeight() * p.height(), 0);
                yield base.add(offset(p, p.entityFrame() ? me.getVisualRotationYInDegrees() : Float.NaN));
            }
            default -> {
                Entity e = entity(p, mc.level);
                if (e == null) {
                    // Not found → the `near` spot, then the model-space fallback point.
                    Vec3 at = spot(p.nearSpot());
                    // With no body found, 1.2 stands in for a body height.
                    if (at != null) yield at.add(0, 1.2 * p.height(), 0).add(offset(p, Float.NaN));
                    yield world(p.fallback()[0], p.fallback()[1], p.fallback()[2]);
                }
                Vec3 base = e.getPosition(partialTick).add(0, e.getBbHeight() * p.height(), 0);
                yield base.add(offset(p, p.entityFrame() ? e.getVisualRotationYInDegrees() : Float.NaN));
            }
        };
    }

    /** The point's model offset in the anchor frame — or, when a yaw is given, in that body's frame. */
    private Vec3 offset(CutsceneScript.Point p, float yaw) {
        // A NaN yaw selects the anchor frame.
        if (Float.isNaN(yaw)) {
            return xAxis.scale(p.x()).add(0, p.y(), 0).add(fwd.scale(p.z()));
        }
        float r = yaw * Mth.DEG_TO_RAD;
        Vec3 f = new Vec3(-Mth.sin(r), 0, Mth.cos(r));
        Vec3 xa = new Vec3(f.z, 0, -f.x);
        return xa.scale(p.x()).add(0, p.y(), 0).add(f.scale(p.z()));
    }

    /** Find (and remember) the nearest live entity matching the point. Searches are throttled per target;
     *  a hit keeps resolving by id until the entity is removed. */
    @Nullable Entity entity(CutsceneScript.Point p, @Nullable ClientLevel level) {
        // A null level or an empty type list returns null without stamping the search time.
        if (level == null || p.entity().isEmpty()) return null;
        Integer id = found.get(p);
        if (id != null) {
            Entity e = level.getEntity(id);
            if (e != null && !e.isRemoved()) return e;
            found.remove(p);
        }
        // One search per 10 ticks per target.
        Integer last = lastSearch.get(p);
        // A miss blocks searches for 10 ticks, even if a match spawns meanwhile. After a
        // remembered entity is removed, the next search also waits out this interval.
        if (last != null && now - last < 10) return null;
        lastSearch.put(p, now);
        Set<EntityType<?>> types = new HashSet<>();
        for (String name : p.entity()) {
            Identifier type = Identifier.tryParse(name);
            if (type != null) BuiltInRegistries.ENTITY_TYPE.getOptional(type).ifPresent(types::add);
        }
        // Names that do not parse or are not registered are dropped. If none remain, the time is
        // already stamped, so the next search waits 10 ticks.
        if (types.isEmpty()) return null;
        Vec3 near = spot(p.nearSpot());
        if (near == null) near = world(p.near()[0], p.near()[1], p.near()[2]);
        Entity best = null;
        // The box is a cube; the radius² test trims it to a sphere. With `<=`, a later entity at
        // equal distance wins.
        double bestD = p.radius() * p.radius();
        for (Entity e : level.getEntities((Entity) null, new AABB(near, near).inflate(p.radius()),
                e -> types.contains(e.getType()))) {
            double d = e.distanceToSqr(near);
            if (d <= bestD) { bestD = d; best = e; }
        }
        if (best != null) found.put(p, best.getId());
        return best;
    }

    // ===================================================================
    //  MATH
    // ===================================================================

    /** Uniform Catmull-Rom through p1→p2, shaped by the neighbours p0/p3. Passes through both end points. */
    static Vec3 spline(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float u) {
        double u2 = u * u, u3 = u2 * u;
        return new Vec3(
                catmullRom(p0.x, p1.x, p2.x, p3.x, u, u2, u3),
                catmullRom(p0.y, p1.y, p2.y, p3.y, u, u2, u3),
                catmullRom(p0.z, p1.z, p2.z, p3.z, u, u2, u3));
    }

    private static double catmullRom(double a, double b, double c, double d, double u, double u2, double u3) {
        // At u = 0 this gives b, and at u = 1 it gives c, so the curve passes through both keys.
        return 0.5 * (2 * b + (c - a) * u
                + (2 * a - 5 * b + 4 * c - d) * u2
                + (3 * b - a - 3 * c + d) * u3);
    }

    /** An arc around a center from `a` to `b`: radius and height lerp across the span, and the angle sweeps
     *  by the given turn (degrees) or — when unset (NaN) — the shortest way from the start angle to the end. */
    static Vec3 orbit(Vec3 c, Vec3 a, Vec3 b, float u, float turn) {
        double ax = a.x - c.x, az = a.z - c.z, bx = b.x - c.x, bz = b.z - c.z;
        double ra = Math.sqrt(ax * ax + az * az), rb = Math.sqrt(bx * bx + bz * bz);
        // With no radius, the angle is undefined, so the point moves on a straight lerp instead.
        if (ra < 1e-4 || rb < 1e-4) return a.lerp(b, u); // dead center: the angle is undefined
        double angA = Math.atan2(az, ax);
        // wrapDegrees limits the auto sweep to at most 180° either way, while an explicit turn is
        // used as given, so it can exceed a full circle.
        double d = Float.isNaN(turn)
                ? Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(bz, bx) - angA)) * Mth.DEG_TO_RAD
                : turn * Mth.DEG_TO_RAD;
        double ang = angA + d * u;
        double r = Mth.lerp(u, ra, rb);
        return new Vec3(c.x + Math.cos(ang) * r, Mth.lerp(u, a.y, b.y), c.z + Math.sin(ang) * r);
    }

    /** Yaw (Minecraft convention: 0 = +z, 90 = -x) and pitch (down positive) pointing `eye` at `at`. */
    static float[] lookAt(Vec3 eye, Vec3 at) {
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        // For example, a target at +z gives yaw 0 and one at -x gives 90. A target below gives a
        // positive pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new float[]{yaw, Mth.clamp(pitch, -90, 90)};
    }
}
