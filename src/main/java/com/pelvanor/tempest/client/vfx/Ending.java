package com.pelvanor.tempest.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// The surface under an effect's origin, resolved once and reused by every decal the effect draws.
public final class Ending {

    /// How far decals sit off the surface they lie on.
    public static final float LIFT = 0.035f;

    public enum Face {
        FLOOR,
        WALL,
        CEILING,
        AIR
    }

    /**
     * The order matters for ties in `find`.
     */
    private static final Direction[] PROBES = {Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST,
            Direction.WEST, Direction.UP};
    private static final float NEAR = 0.6f;
    private final @Nullable Level level;
    private final Vec3 point;
    private final Vec3 normal;
    private final Face face;
    private final Vector3f e1;
    private final Vector3f e2;

    /// Maps a height above the floor into the decal lift range; anything outside the range gets
    /// the standard lift.
    static float stackLift(double given) {
        if (given < 0.015 || given > 0.15) return LIFT;
        // This maps heights of 0.015..0.15 linearly onto 0.02..0.095, which is the range `decal`
        // clamps to. For example, 0.06 gives 0.02 + 0.045 * 0.5556 ≈ 0.045, and 0.15 gives exactly
        // MAX_LIFT.
        return 0.02f + (float) (given - 0.015) * 0.5555556f;
    }

    /// A flat decal seen from any side: one camera-facing sprite plus three crossed discs that fade
    /// in as they turn toward the camera.
    public static void airDecal(Mesh m, Vec3 c, float radius, float spin, float[] uv, int argb) {
        // This skips fully transparent colours (alpha byte 0) and radii of 0.01 or less.
        if (argb >>> 24 == 0 || radius <= 0.01f) return;
        // Marks are never drawn floating in the air.
        if (mark(m)) { note(m, "skip", c, Double.NaN, Face.AIR); return; }
        Draw d = m.draw();
        Vec3 view = view(d, c);
        m.sprite(c.x, c.y, c.z, radius * .8f, radius * .8f, spin, uv, Draw.scaleAlpha(argb, .7f));
        float cs = Mth.cos(spin), sn = Mth.sin(spin);
        Vec3[] n = {new Vec3(cs, 0, sn), Draw.UP, new Vec3(-sn, 0, cs)};
        for (Vec3 a : n) {
            // The weight is 0 below |cos| 0.2, so discs seen nearly edge-on are not drawn. It is
            // full from 0.7.
            float k = Draw.ramp((float) Math.abs(a.dot(view)), .2f, .7f);
            if (k > 0) m.quadDisc(c, a, radius, spin, uv, Draw.scaleAlpha(argb, .42f * k));
        }
        note(m, "air3d", c, Double.NaN, Face.AIR);
    }

    /// The same, for rings.
    public static void airRing(Mesh m, Vec3 c, float r0, float r1, int segs,
                               float u0, float uRepeat, int argbInner, int argbOuter) {
        // This returns only when both colours have alpha 0.
        if ((argbInner | argbOuter) >>> 24 == 0 || r1 <= 0.01f) return;
        Draw d = m.draw();
        Vec3 view = view(d, c);
        // A ring facing the camera, then three axis-aligned rings faded in by how much they face it.
        m.quadRing(c, view, r0, r1, segs, u0, uRepeat, 0f,
                Draw.scaleAlpha(argbInner, .75f), Draw.scaleAlpha(argbOuter, .75f));
        Vec3[] n = {new Vec3(1, 0, 0), Draw.UP, new Vec3(0, 0, 1)};
        for (Vec3 a : n) {
            float k = Draw.ramp((float) Math.abs(a.dot(view)), .2f, .7f);
            if (k > 0) m.quadRing(c, a, r0, r1, segs, u0, uRepeat, 0f, Draw.scaleAlpha(argbInner, .45f * k), Draw.scaleAlpha(argbOuter, .45f * k));
        }
        note(m, "air3d", c, Double.NaN, Face.AIR);
    }

    private static Vec3 view(Draw d, Vec3 c) {
        Vec3 v = c.subtract(d.cam);
        // When the point is on the camera (within 0.001), normalizing would fail, so the look
        // direction stands in.
        return v.lengthSqr() < 1e-6 ? new Vec3(d.look.x, d.look.y, d.look.z) : v.normalize();
    }

    /// One recorded decal placement. `gap` is the lift above the surface, NaN where no surface was
    /// found; `effect` is the name of the effect being drawn.
    public record Mark(String effect, String tex, String mode, Vec3 at, double gap,
                       Ending.Face face, Vec3 normal) {}
    public static final List<Mark> LOG = new ArrayList<>();
    static String current = "?";

    /// Records a placement while auditing; the normal defaults from the face.
    static void note(Mesh m, String mode, Vec3 at, double gap, Ending.Face face) {
        // Only ceilings get a down normal. Walls are recorded with up.
        note(m, mode, at, gap, face, face == Ending.Face.CEILING ? new Vec3(0, -1, 0) : Draw.UP);
    }

    static void note(Mesh m, String mode, Vec3 at, double gap, Ending.Face face, Vec3 normal) {
        if (!audit) return;
        // The log stops at 200,000 marks, and later marks are dropped without notice.
        synchronized (LOG) { if (LOG.size() < 200_000) LOG.add(new Mark(current, m.tex == null ? "?" : m.tex.name(), mode, at, gap, face, normal)); }
    }

    static final float MAX_LIFT = 0.095f;

    static @Nullable Ending drawing;
    public static volatile boolean audit;

    static void ground(Mesh m, Vec3 c, float radius, float spin, float[] uv, int argb) {
        if (argb >>> 24 == 0 || radius <= 0.01f) return;
        // Near the wall or ceiling currently being drawn, the decal goes onto that surface.
        Ending ctx = drawing;
        // Only points within 1.6 of that surface's point are redirected, compared squared.
        if (ctx != null && (ctx.face == Face.WALL || ctx.face == Face.CEILING) && c.distanceToSqr(ctx.point) < 1.6 * 1.6) {
            ctx.decal(m, radius, spin, uv, argb, LIFT);
            return;
        }
        Level level = Minecraft.getInstance().level;
        // If the exact column has no usable floor, try small nudges around it.
        double h = Ground.floorAt(level, c.x, c.y, c.z);
        // A floor more than 0.3 above the point is treated as unusable. This includes ground found
        // inside a block the point sits under.
        if (Double.isNaN(h) || h > c.y + 0.3) {
            for (double[] o : new double[][]{{-0.08, 0}, {0.08, 0}, {0, -0.08}, {0, 0.08}}) {
                double hn = Ground.floorAt(level, c.x + o[0], c.y, c.z + o[1]);
                // The first nudge that finds a usable floor wins, and the decal moves with it by
                // 0.08 on x or z.
                if (!Double.isNaN(hn) && hn <= c.y + 0.3) { c = new Vec3(c.x + o[0], c.y, c.z + o[1]); h = hn; break; }
            }
        }
        if (Double.isNaN(h) || h > c.y + 0.3) { airDecal(m, c, radius, spin, uv, argb); return; }
        float lift = stackLift(c.y - h);
        // Decals of radius 0.6 or more try the terrain patch. Smaller ones, or ones where the
        // patch is not grounded, get a flat disc.
        if (radius >= 0.6f) {
            // Larger decals follow the sampled terrain when it is available.
            Ground.Patch p = Ground.cached(level, new Vec3(c.x, h, c.z), radius);
            if (p.grounded()) { p.decal(m, new Vec3(c.x, h, c.z), radius, spin, uv, argb, lift); return; }
        }
        Vec3 at = new Vec3(c.x, h + lift, c.z);
        m.quadDisc(at, Draw.UP, radius, spin, uv, argb);
        note(m, "floor", at, lift, Face.FLOOR);
    }

    static void noteFlat(Mesh m, Vec3 c, boolean deliberate) {
        if (!audit) return;
        double h = Ground.floorAt(Minecraft.getInstance().level, c.x, c.y, c.z);
        double gap = c.y - h;
        boolean on = !Double.isNaN(h) && gap >= -0.01 && gap <= 0.1;
        // A mark counts as on the floor when its gap is within -0.01..0.1.
        note(m, on ? "flatOn" : deliberate ? "flat" : "flatAir", c, Double.isNaN(h) ? Double.NaN : gap, on ? Face.FLOOR : Face.AIR);
    }

    /// A copy of the log taken under its lock.
    public static List<Mark> log() {
        // Callers get a copy so they can iterate without holding the lock.
        synchronized (LOG) { return new ArrayList<>(LOG); }
    }

    public static void clearLog() { synchronized (LOG) { LOG.clear(); } }

    /// An open-air Ending with no level behind it.
    public static Ending air(Vec3 at) { return new Ending(null, at, Draw.UP, Face.AIR); }

    private Ending(@Nullable Level level, Vec3 point, Vec3 normal, Face face) {
        this.level = level;
        this.point = point;
        this.normal = normal;
        this.face = face;
        Vector3f[] b = Draw.basis(normal);
        e1 = b[0];
        e2 = b[1];
    }

    public static Ending find(@Nullable Level level, Vec3 at, @Nullable Vec3 travel) {
        if (level == null) return air(at);
        // Travel shorter than 0.001 cannot be normalized reliably and falls through to the probes.
        if (travel != null && travel.lengthSqr() > 1e-6) {
            Vec3 t = travel.normalize();
            // The ray runs from 0.75 behind the point to 1.0 ahead of it along the travel, so a
            // surface just passed is still found.
            BlockHitResult h = clip(level, at.subtract(t.scale(.75)), at.add(t.scale(1.0)));
            if (h != null) return of(level, h);
        }
        // No travel direction: take the nearest surface among the probe directions.
        BlockHitResult best = null;
        // Only hits closer than NEAR (0.6), the probe length, can be chosen.
        double bestD = NEAR;
        for (Direction dir : PROBES) {
            BlockHitResult h = clip(level, at, at.add(dir.getUnitVec3().scale(NEAR)));
            if (h == null) continue;
            double dd = h.getLocation().distanceTo(at);
            // The new hit must be closer by more than 1e-4, so on a tie the earlier probe wins.
            // DOWN is listed first, so the floor wins ties.
            if (dd < bestD - 1e-4) { best = h; bestD = dd; }
        }
        if (best != null) return of(level, best);
        // Otherwise fall back to the floor below, if any.
        double f = Ground.floorAt(level, at.x, at.y, at.z);
        if (!Double.isNaN(f)) return new Ending(level, new Vec3(at.x, f, at.z), Draw.UP, Face.FLOOR);
        return new Ending(level, at, Draw.UP, Face.AIR);
    }

    private static @Nullable BlockHitResult clip(Level level, Vec3 from, Vec3 to) {
        BlockHitResult h = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, CollisionContext.empty()));
        // A clip that starts inside a block counts as a miss, so no surface is reported from
        // within solid ground.
        return h.getType() == HitResult.Type.MISS || h.isInside() ? null : h;
    }

    private static Ending of(Level level, BlockHitResult h) {
        Direction d = h.getDirection();
        // Up-facing hits are floors, down-facing hits are ceilings, and every horizontal side is a
        // wall.
        Face face = d == Direction.UP ? Face.FLOOR : d == Direction.DOWN ? Face.CEILING : Face.WALL;
        return new Ending(level, h.getLocation(), d.getUnitVec3(), face);
    }

    boolean levelMissing() { return level == null && face == Face.AIR; }

    public Face face() { return face; }
    public boolean air() { return face == Face.AIR; }
    public boolean floor() { return face == Face.FLOOR; }
    public Vec3 point() { return point; }

    /// The surface normal.
    public Vec3 normal() { return normal; }

    /// The surface point moved out along the normal by `lift`; unchanged in open air.
    public Vec3 on(double lift) { return air() ? point : point.add(normal.scale(lift)); }

    /// The surface point pushed clear of the surface for something of radius `r`.
    public Vec3 out(float r) { return push(point, r); }

    /// Like [#push], but on a floor only the standard lift is kept.
    public Vec3 clear(Vec3 at, float r) {
        if (air()) return at;
        double dist = at.subtract(point).dot(normal);
        // On a floor only LIFT is kept. Elsewhere the clearance grows with size, for example r = 1
        // needs 0.735.
        double want = floor() ? LIFT : LIFT + 0.7 * r;
        // Points are only ever pushed outward, never pulled toward the surface.
        return dist >= want ? at : at.add(normal.scale(want - dist));
    }

    private Vec3 push(Vec3 at, float r) {
        if (air()) return at;
        double dist = at.subtract(point).dot(normal);
        double want = LIFT + 0.7 * r;
        return dist >= want ? at : at.add(normal.scale(want - dist));
    }

    /// Whether something of radius `r` at `at` reaches the surface.
    public boolean touches(Vec3 at, float r) {
        // This is a signed distance along the normal, so points behind the surface always count as
        // touching.
        return !air() && at.subtract(point).dot(normal) < r + LIFT;
    }

    /// The surface normal when `at` touches the surface, world up otherwise.
    public Vec3 up(Vec3 at, float r) {
        return touches(at, r) ? normal : Draw.UP;
    }

    /// A seeded direction inside the surface plane.
    public Vec3 along(long seed, int i) {
        float a = Draw.rand(seed, i, 401) * (float) (Math.PI * 2);
        float c = Mth.cos(a), s = Mth.sin(a);
        return new Vec3(e1.x * c + e2.x * s, e1.y * c + e2.y * s, e1.z * c + e2.z * s);
    }

    private Ground.@Nullable Patch patch;
    private float patchR;

    private Ground.Patch patch(float r) {
        // Resample only when a larger radius is asked for.
        if (patch == null || r > patchR) {
            // The patch is sampled at 1.25x the asked radius, at least 1.5, so small increases
            // reuse it. For example, r = 2 gives patchR 2.5, a sample radius of 3.0 and ceil(6.25)
            // = 7 steps, kept within 6..40.
            patchR = Math.max(r * 1.25f, 1.5f);
            patch = Ground.sample(level, point, patchR + .5f, Mth.clamp(Mth.ceil(patchR * 2.5f), 6, 40));
        }
        return patch;
    }

    /// A decal on this surface: following the sampled ground on floors, laid flat on walls and
    /// ceilings, crossed in open air.
    public void decal(Mesh m, float radius, float spin, int argb) {
        decal(m, radius, spin, Tex.FULL, argb, LIFT);
    }

    public void decal(Mesh m, float radius, float spin, float[] uv, int argb, float lift) {
        if (argb >>> 24 == 0 || radius <= 0.01f) return;
        // Any requested lift is forced into 0.02..MAX_LIFT.
        lift = Mth.clamp(lift, 0.02f, MAX_LIFT);
        switch (face) {
            case FLOOR -> { var p = patch(radius); if (p.grounded()) p.decal(m, point, radius, spin, uv, argb, lift); else faceDecal(m, radius, spin, uv, argb, lift); }
            case WALL, CEILING -> faceDecal(m, radius, spin, uv, argb, lift);
            case AIR -> airDecal(m, point, radius, spin, uv, argb);
        }
    }

    /// A ring on this surface, handled per face like [#decal].
    public void ring(Mesh m, float r0, float r1, int segs, int argbInner, int argbOuter) {
        ring(m, r0, r1, segs, 0f, 1f, argbInner, argbOuter);
    }

    /// [#ring] with the texture's u running `u0` to `u0 + uRepeat` around the ring and v from
    /// 0 on the outer edge to 1 on the inner edge.
    public void ring(Mesh m, float r0, float r1, int segs,
                     float u0, float uRepeat, int argbInner, int argbOuter) {
        if ((argbInner | argbOuter) >>> 24 == 0 || r1 <= 0.01f) return;
        if (face == Face.AIR) { airRing(m, point, r0, r1, segs, u0, uRepeat, argbInner, argbOuter); return; }
        if (face == Face.FLOOR) {
            var p = patch(r1);
            if (p.grounded()) { p.ring(m, point, r0, r1, segs, u0, uRepeat, argbInner, argbOuter); return; }
        }
        // Wall and ceiling rings always use LIFT, whatever the floor stacking would give.
        Vec3 c = point.add(normal.scale(LIFT));
        for (int i = 0; i < segs; i++) {
            // 6.2831855 is 2π as a float.
            float a0 = 6.2831855f * i / segs;
            float a1 = 6.2831855f * (i + 1) / segs;
            Vec3 o0 = round(c, r1, a0);
            Vec3 o1 = round(c, r1, a1);
            // Segments whose outer edge has no solid backing are skipped.
            if (!backed(o0) || !backed(o1)) continue;
            float ua = u0 + uRepeat * i / segs, ub = u0 + uRepeat * (i + 1) / segs;
            Vec3 i0 = round(c, Math.max(0f, r0), a0);
            Vec3 i1 = round(c, Math.max(0f, r0), a1);
            // Vertex order is outer a0, outer a1, inner a1, inner a0, giving one quad per segment
            // with v = 0 outside and 1 inside.
            m.vertex(o0.x, o0.y, o0.z, ua, 0, argbOuter);
            m.vertex(o1.x, o1.y, o1.z, ub, 0, argbOuter);
            m.vertex(i1.x, i1.y, i1.z, ub, 1, argbInner);
            m.vertex(i0.x, i0.y, i0.z, ua, 1, argbInner);
        }
        note(m, "face", c, LIFT, face, normal);
    }

    public void burst(Draw d, Tex tex, boolean additive, float radius, float spin, float[] uv, int rgb, float alpha) {
        burstAt(d, point, tex, additive, radius, spin, uv, rgb, alpha);
    }

    /// A burst at `at`: crossed in the air, or a faded decal plus a sprite pushed off the surface
    /// when it touches one.
    public void burstAt(Draw d, Vec3 at, Tex tex, boolean additive, float radius, float spin, float[] uv, int rgb,
                        float alpha) {
        if (alpha <= 0.004f || radius <= 0.01f) return;
        Mesh m = additive ? d.add(tex) : d.alpha(tex);
        int argb = Draw.argb(Math.min(1f, alpha), rgb);
        if (!touches(at, radius)) { airDecal(m, at, radius, spin, uv, argb); return; }
        // The decal is drawn at 0.9 radius and 0.55 alpha, lifted 0.045, beneath the sprite.
        faceDecalAny(m, radius * .9f, spin, uv, Draw.scaleAlpha(argb, .55f), 0.045f);
        // This pushes the sprite out to LIFT + 0.385 * radius from the surface.
        Vec3 c = push(at, radius * .55f);
        m.sprite(c.x, c.y, c.z, radius * .75f, radius * .75f, spin, uv, Draw.scaleAlpha(argb, .8f));
        note(m, "burst", c, LIFT, face);
    }

    /// Seeded particles thrown out from the point: falling in open air, arcing along the surface
    /// otherwise. Each draws as a short streak from its slightly earlier position.
    public void spray(Draw d, Tex tex, boolean additive, long seed, float since, float dur, int count, float reach,
                      float size, int rgb, float alpha) {
        // Particles are born up to 0.25 dur late and live up to 1.0 dur, so the last one ends by
        // 1.25 dur. The 1.3 bound lets them finish without cutting any off.
        if (since < 0f || since > dur * 1.3f || alpha <= 0.004f) return;
        Mesh m = additive ? d.add(tex) : d.alpha(tex);
        for (int i = 0; i < count; i++) {
            float born = Draw.rand(seed, i, 411) * dur * .25f;
            float life = dur * (.6f + .4f * Draw.rand(seed, i, 412));
            float f = (since - born) / life;
            if (f <= 0f || f >= 1f) continue;
            float r = reach * (.5f + .5f * Draw.rand(seed, i, 413));
            float g = Draw.easeOut(f);
            // The streak tail is where the particle was 0.12 of its life earlier.
            float f0 = Math.max(0f, f - .12f);
            float g0 = Draw.easeOut(f0);
            Vec3 p, q;
            if (air()) {
                Vec3 dir = Draw.dir(seed, i * 7 + 411);
                // The drop grows as 0.35 f², so falling particles curve downward.
                p = point.add(dir.scale(r * g)).add(0, -0.35 * f * f, 0);
                q = point.add(dir.scale(r * g0)).add(0, -0.35 * f0 * f0, 0);
            } else {
                Vec3 t = along(seed, i);
                float up = .25f + .5f * Draw.rand(seed, i, 414);
                p = point.add(t.scale(r * g)).add(normal.scale(LIFT + size + r * up * Draw.hump(f) * .5f));
                q = point.add(t.scale(r * g0)).add(normal.scale(LIFT + size + r * up * Draw.hump(f0) * .5f));
            }
            // Alpha fades as 1 - f², holding brightness early and dropping fast late.
            int c = Draw.argb(alpha * (1f - f * f), rgb);
            // When head and tail are under about 0.003 apart, the line would be degenerate, so a
            // sprite is drawn instead.
            if (p.distanceToSqr(q) < 1e-5) m.sprite(p, size, 0f, c);
            else m.line(q, p, size, Tex.FULL, true, Draw.scaleAlpha(c, .4f), c);
        }
    }

    /// Sparks flying out from just off the surface; directions pointing into the surface are
    /// mirrored back out.
    public void shell(Draw d, long seed, float since, float dur, int count, float radius, int rgb, float alpha) {
        if (since < 0f || since > dur || alpha <= 0.004f) return;
        float f = since / dur;
        float g = Draw.easeOut(f);
        float g0 = Draw.easeOut(Math.max(0f, f - .15f));
        Mesh streak = d.add(Tex.STREAK);
        Mesh core = d.add(Tex.SPARK);
        Vec3 c = out(.1f);
        for (int i = 0; i < count; i++) {
            Vec3 dir = Draw.dir(seed, i * 5 + 421);
            // This reflects the direction across the surface plane (d - 2(d·n)n), so no spark
            // flies into the block.
            if (!air() && dir.dot(normal) < 0) dir = dir.subtract(normal.scale(2 * dir.dot(normal)));
            float r = radius * (.6f + .4f * Draw.rand(seed, i, 422));
            Vec3 p = c.add(dir.scale(r * g));
            Vec3 q = c.add(dir.scale(r * g0));
            float a = alpha * (1f - f);
            streak.line(q, p, .05f + .03f * (1f - f), Tex.FULL, true, Draw.argb(.2f * a, rgb),
                    Draw.argb(a, Draw.whiter(rgb, .4f)));
            core.sprite(p, .07f, 0f, Draw.argb(a, Draw.whiter(rgb, .7f)));
        }
    }

    private void faceDecal(Mesh m, float radius, float spin, float[] uv, int argb, float lift) {
        if (face == Face.AIR) { airDecal(m, point, radius, spin, uv, argb); return; }
        faceDecalAny(m, radius, spin, uv, argb, lift);
    }

    private void faceDecalAny(Mesh m, float radius, float spin, float[] uv, int argb, float lift) {
        // Cells per side are ceil(2.5 * radius) clamped to 2..16. For example, r = 1 gives a 3x3
        // grid and r = 0.3 gives 2x2.
        int k = Mth.clamp(Mth.ceil(radius * 2.5f), 2, 16);
        float cs = Mth.cos(spin), sn = Mth.sin(spin);
        Vec3 c = point.add(normal.scale(lift));
        // Grid of cells over the surface; cells without solid backing are not drawn.
        for (int b = 0; b < k; b++) for (int a = 0; a < k; a++) {
            // Backing is tested at the cell centre (+.5). A cell is drawn whole or not at all.
            if (!backed(cell(c, radius, cs, sn, a + .5f, b + .5f, k))) continue;
            facePoint(m, c, radius, cs, sn, uv, a, b, k, argb);
            facePoint(m, c, radius, cs, sn, uv, a + 1, b, k, argb);
            facePoint(m, c, radius, cs, sn, uv, a + 1, b + 1, k, argb);
            facePoint(m, c, radius, cs, sn, uv, a, b + 1, k, argb);
        }
        note(m, "face", c, lift, face, normal);
    }

    private Vec3 cell(Vec3 c, float radius, float cs, float sn, float a, float b, int k) {
        // Cell coordinates 0..k map to -radius..radius, a square of side 2r rotated by spin.
        float lx = (a / k * 2 - 1) * radius, lz = (b / k * 2 - 1) * radius;
        float x = lx * cs - lz * sn, z = lx * sn + lz * cs;
        return new Vec3(c.x + e1.x * x + e2.x * z, c.y + e1.y * x + e2.y * z, c.z + e1.z * x + e2.z * z);
    }

    private void facePoint(Mesh m, Vec3 c, float radius, float cs, float sn, float[] uv,
                           int a, int b, int k, int argb) {
        Vec3 p = cell(c, radius, cs, sn, a, b, k);
        // uv holds u0, v0, u1, v1, interpolated across the grid.
        float s = (float) a / k, t = (float) b / k;
        m.vertex(p.x, p.y, p.z, Mth.lerp(s, uv[0], uv[2]), Mth.lerp(t, uv[1], uv[3]), argb);
    }

    // A point at angle `a` on the circle of radius `r` around `c`, in the surface plane.
    private Vec3 round(Vec3 c, float r, float a) {
        float x = Mth.cos(a) * r, z = Mth.sin(a) * r;
        return new Vec3(c.x + e1.x * x + e2.x * z, c.y + e1.y * x + e2.y * z, c.z + e1.z * x + e2.z * z);
    }

    /// Solid 0.12 behind the surface and not solid 0.06 in front of it. Without a level every
    /// point counts as backed.
    private boolean backed(Vec3 p) {
        if (level == null) return true;
        // A point is backed only if it has solid ground 0.12 behind it and free space 0.06 in
        // front. This drops cells that overhang an edge or are buried in a neighbouring block.
        return solidAt(p.subtract(normal.scale(.12))) && !solidAt(p.add(normal.scale(.06)));
    }

    private boolean solidAt(Vec3 p) {
        BlockPos bp = BlockPos.containing(p);
        // Shapes are cached per block for this Ending's lifetime, so a block that changes after
        // its first lookup is still seen as it was.
        List<AABB> boxes = shapes.computeIfAbsent(bp.asLong(), k -> {
            BlockState s = level.getBlockState(bp);
            if (s.isAir()) return List.of();
            // This is checked before the collision shape, so a waterlogged block counts as a full
            // cube.
            if (!s.getFluidState().isEmpty()) return FULL; // water IS a wall here
            return s.getCollisionShape(level, bp).toAabbs();
        });
        // The boxes are block-relative. The 0.001 margin counts points lying on a box face as
        // inside.
        double x = p.x - bp.getX(), y = p.y - bp.getY(), z = p.z - bp.getZ();
        for (AABB a : boxes)
            if (x >= a.minX - .001 && x <= a.maxX + .001 && y >= a.minY - .001 && y <= a.maxY + .001
                    && z >= a.minZ - .001 && z <= a.maxZ + .001) return true;
        return false;
    }

    private final Map<Long, List<AABB>> shapes = new HashMap<>();
    private static final List<AABB> FULL = List.of(new AABB(0, 0, 0, 1, 1, 1));

    /// Whether the mesh draws surface marks, which must never be drawn floating in the air.
    static boolean mark(Mesh m) {
        return m.tex != null && switch (m.tex) {
            case SCORCH, CRACK, CRACK_GLOW, CUT_MARK, BLOOD_DROP, WEB, PETAL, LEAF -> true;
            // Glow counts only on the 'a' layer.
            case GLOW -> m.layer == 'a';
            default -> false;
        };
    }
}
