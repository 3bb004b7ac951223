package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Impact;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tier helpers for the script API (Draw sinks, Shake/HitStop/Screen controllers).
 * Randomness is keyed on the emitter seed so all clients agree.
 */
final class EpicA {

    private EpicA() {}

    /** Two unit vectors completing {@code axis} into a basis (local x, y). */
    static Vec3[] basis(Vec3 axis) {
        // The helper axis is chosen away from the axis: a cross product of near-parallel vectors
        // is near zero and would normalize unstably.
        Vec3 a = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 e1 = a.cross(axis).normalize();
        return new Vec3[]{e1, axis.cross(e1).normalize()};
    }

    /**
     * A helix ribbon along {@code axis}, flowing base to tip. The radius lerps
     * from {@code r0} to {@code r1} and the width from {@code w0} to {@code w1};
     * both ends fade out.
     */
    static void helix(Mesh m, Vec3 base, Vec3 axis, float height, float r0, float r1, float turns,
                      float phase, int n, float w0, float w1, int rgb, float alpha, float flow) {
        // Fewer than two points would make the n - 1 divisor below zero.
        if (alpha <= 0.004f || n < 2) return;
        Vec3[] b = basis(axis);
        Vec3[] pts = new Vec3[n];
        float[] w = new float[n];
        float[] along = new float[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            float k = (float) i / (n - 1);
            float ang = phase + k * turns * Mth.TWO_PI;
            float r = Mth.lerp(k, r0, r1);
            pts[i] = base.add(axis.scale(height * k))
                    .add(b[0].scale(Mth.cos(ang) * r)).add(b[1].scale(Mth.sin(ang) * r));
            w[i] = Mth.lerp(k, w0, w1);
            // Alpha ramps in over the first 12% of the length and out over the last 15%.
            col[i] = Draw.argb(alpha * Draw.ramp(k, 0, 0.12f) * (1 - Draw.ramp(k, 0.85f, 1f)), rgb);
            // Texture coordinate advances 2 per turn, shifted back by flow. For example, turns 3
            // at k 0.5 gives 3 - flow.
            along[i] = k * turns * 2f - flow;
        }
        m.ribbon(pts, n, w, col, along, true);
    }

    /**
     * Textured torus around {@code normal}. {@code u0}/{@code uRepeat} drive the
     * UV flow along the ring. {@code rim} (0..1) brightens grazing surfaces so
     * the tube's silhouette glows; 0 = no shading.
     */
    static void torus(Draw d, Mesh m, Vec3 c, Vec3 normal, float R, float r, int segs, int sides,
                      float u0, float uRepeat, int argb, float rim) {
        // A zero top byte means zero alpha, so nothing would show.
        if (argb >>> 24 == 0 || R <= 0 || r <= 0) return;
        Vec3[] b = basis(normal.normalize());
        Vec3 n = normal.normalize();
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            for (int j = 0; j < sides; j++) {
                float s0 = Mth.TWO_PI * j / sides, s1 = Mth.TWO_PI * (j + 1) / sides;
                // Four corners per quad, in the order (a0,s0), (a1,s0), (a1,s1), (a0,s1). u covers
                // uRepeat across the whole ring and v covers 0..1 around the tube.
                torusPoint(d, m, c, b, n, R, r, a0, s0, u0 + uRepeat * i / segs, (float) j / sides, argb, rim);
                torusPoint(d, m, c, b, n, R, r, a1, s0, u0 + uRepeat * (i + 1) / segs, (float) j / sides, argb, rim);
                torusPoint(d, m, c, b, n, R, r, a1, s1, u0 + uRepeat * (i + 1) / segs, (float) (j + 1) / sides, argb, rim);
                torusPoint(d, m, c, b, n, R, r, a0, s1, u0 + uRepeat * i / segs, (float) (j + 1) / sides, argb, rim);
            }
        }
    }

    /**
     * {@link #torus} split into two meshes by view: segments on the camera
     * side of the ring centre go to {@code front}, the rest to {@code back}.
     */
    static void torusSplit(Draw d, Mesh back, Mesh front, Vec3 c, Vec3 normal, float R, float r,
                           int segs, int sides, float u0, float uRepeat, int argb, float rim) {
        if (argb >>> 24 == 0 || R <= 0 || r <= 0) return;
        Vec3 n = normal.normalize();
        Vec3[] b = basis(n);
        double vx = d.camX - c.x, vy = d.camY - c.y, vz = d.camZ - c.z;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            float am = (a0 + a1) * 0.5f;
            double ox = b[0].x * Mth.cos(am) + b[1].x * Mth.sin(am);
            double oy = b[0].y * Mth.cos(am) + b[1].y * Mth.sin(am);
            double oz = b[0].z * Mth.cos(am) + b[1].z * Mth.sin(am);
            // The outward direction at the segment's middle angle is dotted with the
            // centre-to-camera vector. A positive result means the segment faces the camera and
            // goes to front.
            Mesh m = ox * vx + oy * vy + oz * vz > 0 ? front : back;
            for (int j = 0; j < sides; j++) {
                float s0 = Mth.TWO_PI * j / sides, s1 = Mth.TWO_PI * (j + 1) / sides;
                torusPoint(d, m, c, b, n, R, r, a0, s0, u0 + uRepeat * i / segs, (float) j / sides, argb, rim);
                torusPoint(d, m, c, b, n, R, r, a1, s0, u0 + uRepeat * (i + 1) / segs, (float) j / sides, argb, rim);
                torusPoint(d, m, c, b, n, R, r, a1, s1, u0 + uRepeat * (i + 1) / segs, (float) (j + 1) / sides, argb, rim);
                torusPoint(d, m, c, b, n, R, r, a0, s1, u0 + uRepeat * i / segs, (float) (j + 1) / sides, argb, rim);
            }
        }
    }

    private static void torusPoint(Draw d, Mesh m, Vec3 c, Vec3[] b, Vec3 n, float R, float r, float a, float s,
                                   float u, float v, int argb, float rim) {
        double ca = Mth.cos(a), sa = Mth.sin(a), cs = Mth.cos(s), ss = Mth.sin(s);
        // This is the ring's radial direction at angle a. Line 120 mixes it with the ring normal
        // by s to get the tube's surface normal.
        double ox = b[0].x * ca + b[1].x * sa, oy = b[0].y * ca + b[1].y * sa, oz = b[0].z * ca + b[1].z * sa;
        double nx = ox * cs + n.x * ss, ny = oy * cs + n.y * ss, nz = oz * cs + n.z * ss;
        double x = c.x + ox * R + nx * r, y = c.y + oy * R + ny * r, z = c.z + oz * R + nz * r;
        int col = argb;
        if (rim > 0) {
            double vx = d.camX - x, vy = d.camY - y, vz = d.camZ - z;
            double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Facing is |cos| between the tube normal and the view ray. When the camera sits on
            // the vertex there is no direction, so it counts as face-on.
            float facing = len < 1e-4 ? 1f : (float) Math.abs((nx * vx + ny * vy + nz * vz) / len);
            float edge = 1f - facing;
            // Alpha factor is 1 - rim + rim·(0.2 + 0.8·edge²). With rim 1, a face-on point gets
            // 0.2 and a grazing one 1.0. With rim 0.5, face-on gives 0.6. With rim 0 the colour is
            // unchanged.
            col = Draw.scaleAlpha(argb, 1f - rim + rim * (0.2f + 0.8f * edge * edge));
        }
        m.vertex(x, y, z, u, v, col);
    }

    /**
     * A jagged bolt with forks: the main arc plus {@code branches} thinner
     * arcs forking off points along it, bending downward.
     */
    static void forkedBolt(Draw d, long seed, Vec3 a, Vec3 b, int depth, float jag, int branches,
                           float width, int rgb, float alpha, boolean dark) {
        if (alpha <= 0.01f) return;
        Vec3[] main = Paint.bolt(seed, a, b, depth, jag);
        Paint.lightning(d, main, width, rgb, alpha, dark);
        double len = a.distanceTo(b);
        for (int k = 0; k < branches; k++) {
            // With a rand value in [0,1), this picks an index from 2 up to main.length - 4, so
            // forks stay off both ends of the main arc.
            int from = 2 + (int) (Draw.rand(seed, k, 41) * (main.length - 5));
            Vec3 start = main[from];
            Vec3 out = Draw.dir(seed, k * 7 + 3).scale(len * (0.15 + 0.2 * Draw.rand(seed, k, 42)));
            // Forks always bend down: the vertical part of the random direction is forced negative
            // and scaled by 0.6, with a further drop of 5% of the bolt length.
            Vec3 end = start.add(out.x, -Math.abs(out.y) * 0.6 - len * 0.05, out.z);
            // Each fork gets its own seed, a shallower depth (never below 2) and 1.4 times the
            // jag, so it looks thinner and rougher than the main arc.
            Paint.lightning(d, Paint.bolt(seed * 31 + k, start, end, Math.max(2, depth - 2), jag * 1.4f),
                    width * 0.45f, rgb, alpha * 0.8f, dark);
        }
    }

    /**
     * Tapered claw: a three-point ribbon from root to tip, coloured from
     * {@code rootArgb} to {@code tipArgb}.
     */
    static void fang(Mesh m, Vec3 root, Vec3 tip, float halfW, int rootArgb, int tipArgb) {
        Vec3[] pts = {root, root.lerp(tip, 0.45), tip};
        // The tip width is almost zero so the claw ends in a point. The middle point sits at 45%
        // of the length with 62% of the root width.
        m.ribbon(pts, 3, new float[]{halfW, halfW * 0.62f, 0.004f},
                new int[]{rootArgb, Draw.lerpArgb(rootArgb, tipArgb, 0.5f), tipArgb},
                new float[]{0f, 0.45f, 1f}, false);
    }

    /**
     * Ground debris: chunks kicked from a point, arcing outward on a short
     * ballistic and coming to rest. Textured with {@link Tex#ROCKS}, spinning
     * in flight.
     */
    static void debris(Draw d, long seed, Vec3 at, float time, int count, float speed,
                       float up, float size, float fade) {
        if (fade <= 0.004f || time < 0) return;
        for (int i = 0; i < count; i++) {
            // Spawns are staggered over the first 1.5 units of time.
            float born = Draw.rand(seed, i, 51) * 1.5f;
            float age = time - born;
            if (age < 0) continue;
            Vec3 dir = Draw.dir(seed, i * 3 + 1);
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // A near-vertical direction has no horizontal part to normalize, so it falls back to
            // +x.
            flat = flat.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : flat.normalize();
            float sp = speed * (0.5f + 0.7f * Draw.rand(seed, i, 52));
            float vy = up * (0.6f + 0.7f * Draw.rand(seed, i, 53));
            // Height is vy·t - 0.04·t², which returns to zero at t = vy / 0.04. For example, vy
            // 0.2 lands at t = 5. After that, t is held so the chunk stays where it landed.
            float land = 2f * vy / 0.08f;
            float t = Math.min(age, land);
            // The clamp keeps float error at the landing instant from dipping below the ground.
            float y = Math.max(0f, vy * t - 0.04f * t * t);
            Vec3 p = at.add(flat.scale(0.3 + sp * t)).add(0, y + 0.06, 0);
            float s = size * (0.5f + 0.8f * Draw.rand(seed, i, 54));
            float spin = (age < land ? age : land) * 0.4f * (i % 2 == 0 ? 1 : -1);
            // Each chunk fades in over its first 0.5 of age.
            Paint.sprite(d, Tex.ROCKS, false, p, s, spin, GiantFx.bareRock(i), 0xFFFFFF,
                    fade * Draw.ramp(age, 0, 0.5f));
        }
    }

    /**
     * A puff ring at an impact: {@code count} dust puffs expanding outward
     * along a ring, rising and thinning over {@code lifetime}.
     */
    static void dustRing(Draw d, long seed, Vec3 at, float time, int count, float radius,
                         float lifetime, int rgb, float alpha) {
        if (alpha <= 0.004f || time < 0 || time > lifetime) return;
        float f = time / lifetime;
        for (int i = 0; i < count; i++) {
            // Puffs are evenly spaced around the ring, each nudged by up to half a slot.
            float ang = (i + 0.5f * Draw.rand(seed, i, 61)) * Mth.TWO_PI / count;
            float r = radius * Draw.easeOut(f) * (0.75f + 0.35f * Draw.rand(seed, i, 62));
            Vec3 p = at.add(Mth.cos(ang) * r, 0.25 + 0.5 * f * Draw.rand(seed, i, 63), Mth.sin(ang) * r);
            // The smoke frame index runs 0..15 over the puff's life.
            Paint.sprite(d, Tex.SMOKE, false, p, 0.45f + 0.9f * f, ang + time * 0.02f, (int) (f * 15),
                    rgb, alpha * (1 - f) * Draw.ramp(f, 0, 0.1f));
        }
    }

    // shared constant vector, so callers don't allocate
    static final Vec3 DOWN = new Vec3(0, -1, 0);

    /**
     * A screen/world impact "blow" scaled to {@code tier}: 1 a coloured flash,
     * zoom and small kick; 2 adds speed lines and a stronger kick; any other
     * tier a wide flash, speed lines, zoom, shake, kick and a global hit-stop.
     */
    static void blow(Vec3 at, int tier, int rgb, Vec3 kick) {
        switch (tier) {
            case 1 -> {
                Screen.flash(rgb).at(at, 24f).strength(0.3f).time(0, 0, 2).play();
                Screen.fov(-3f).at(at, 24f).time(0, 0, 4).play();
                Shake.kick(at, kick, 1.2f, 5);
            }
            case 2 -> {
                Screen.flash(rgb).at(at, 32f).strength(0.4f).time(0, 1, 3).play();
                Screen.lines(0).at(at, 32f).strength(0.7f).time(0, 2, 4).play();
                Screen.fov(-5f).at(at, 32f).time(1, 0, 6).play();
                Shake.kick(at, kick, 2.0f, 8);
            }
            // Every tier other than 1 and 2 lands here, including 0, negative values and values
            // above 3.
            default -> {
                Screen.flash(rgb).at(at, 64f).strength(0.85f).time(0, 2, 6).play();
                Screen.lines(0).at(at, 64f).strength(0.8f).time(0, 3, 6).play();
                Screen.fov(-8f).at(at, 64f).time(1, 0, 10).play();
                Shake.add(at, 1.8f, 18);
                Shake.kick(at, kick, 3.0f, 10);
                HitStop.freezeAll(3);
            }
        }
    }

    /** Freeze living entities within {@code radius} of {@code at} for {@code ticks},
     *  skipping the entity with id {@code except}. */
    static void freezeNear(net.minecraft.client.multiplayer.@Nullable ClientLevel level, Vec3 at,
                           double radius, int ticks, int except) {
        if (level == null) return;
        // The box reaches one block lower than it does upward. The sphere test below then trims it
        // to radius + 1 around at; for example, radius 3 gives a 6-wide box and a 4-block sphere.
        AABB box = new AABB(at.x - radius, at.y - radius - 1, at.z - radius,
                at.x + radius, at.y + radius, at.z + radius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (e.getId() != except && e.isAlive()
                    && e.position().distanceToSqr(at) <= (radius + 1) * (radius + 1)) {
                HitStop.freeze(e.getId(), ticks);
            }
        }
    }

    /** UV span sampled by the {@link #darkenWorld} spheres. */
    private static final float[] FLAT = {0.46f, 0.0f, 0.54f, 1.0f};

    /** Tier ids. */
    static final int ART = 1;
    static final int FINISHER = 2;
    /**
     * ULTIMATE has no case of its own in blow or strike; it reaches their default branch.
     */
    static final int ULTIMATE = 3;

    /**
     * Two tinted spheres around {@code c} that darken the surroundings. Fades
     * out as the camera moves away from the centre.
     */
    static void darkenWorld(Draw d, Vec3 c, float strength, int rgb) {
        if (strength <= 0.01f) return;
        // Full strength near the camera, easing out as the camera gets 18 to 30 blocks from the
        // centre.
        float k = strength * (1 - Draw.ramp((float) d.cam.distanceTo(c), 18, 30));
        if (k <= 0.01f) return;
        // Only the U band 0.46 to 0.54 of the beam texture is sampled, on an outer sphere of 44
        // and an inner one of 26.
        d.alpha(Tex.BEAM).sphere(c, 44f, 12, 24, false, FLAT[0], FLAT[2] - FLAT[0],
                0f, 1f, Draw.argb(0.6f * k, rgb), 0);
        d.alpha(Tex.BEAM).sphere(c, 26f, 12, 24, false, FLAT[0], FLAT[2] - FLAT[0],
                0f, 1f, Draw.argb(0.26f * k, rgb), 0);
    }

    /**
     * Crack-and-shatter: a short glow flash on the ground, then a textured disc
     * breaks into two rings of shards that drift outward, rise and tilt.
     *
     * @param c     ground-contact centre
     * @param since ticks since the crack instant
     */
    static void shatter(Draw d, Tex tex, Vec3 c, float radius, float spin, int rgb,
                        float since, long seed, float alpha) {
        // The whole effect lasts 14 ticks after the crack.
        if (since < 0 || since > 14 || alpha <= 0.004f || radius <= 0.05f) return;
        final int sectors = 10;
        float f = since / 14f;
        float fade = alpha * (1 - Draw.easeIn(f));
        Vec3 o = c.add(0, 0.04, 0);
        // The ground flash lasts only the first 3 ticks and fades linearly.
        if (since < 3) {
            d.add(Tex.GLOW).flat(o.add(0, 0.02, 0), Draw.UP, radius * 1.15f, 0, Tex.FULL,
                    Draw.argb(0.5f * alpha * (1 - since / 3f), rgb));
        }
        Mesh m = d.add(tex);
        int argb = Draw.argb(fade, rgb);
        float sx = Mth.sin(spin), cx = Mth.cos(spin);
        // corner buffers reused for every quad
        double[] p = new double[12];
        float[] uv = new float[8], as = new float[4], rs = new float[4];
        for (int ring = 0; ring < 2; ring++) { // inner and outer ring of shards
            float r0 = radius * (ring == 0 ? 0.12f : 0.56f);
            float r1 = radius * (ring == 0 ? 0.56f : 1f);
            for (int i = 0; i < sectors; i++) {
                int k = ring * sectors + i;
                float a0 = (i + 0.5f * ring) * Mth.TWO_PI / sectors; // outer ring staggered by half a sector
                float a1 = a0 + Mth.TWO_PI / sectors;
                float am = (a0 + a1) * 0.5f, rm = (r0 + r1) * 0.5f;
                // each shard moves outward along its mid-angle; the inner ring moves less
                float out = (0.04f + 0.07f * Draw.rand(seed, k, 71)) * since
                        * (ring == 0 ? 0.6f : 1f) * radius / 3f;
                // Vertical lift is ballistic: with a zero random draw it is 0.1·since -
                // 0.01·since², peaking at 0.25 at tick 5 and back to 0 at tick 10. The floor of
                // -0.03 stops late shards from sinking far below the ground.
                float up = Math.max(-0.03f, (0.1f + 0.1f * Draw.rand(seed, k, 72)) * since
                        - 0.01f * since * since);
                // Tilt grows with time but is capped at 1.3 radians, so shards never flip over.
                float tilt = Math.min(1.3f, (0.4f + 1.0f * Draw.rand(seed, k, 73)) * since * 0.09f);
                float ct = Mth.cos(tilt), st = Mth.sin(tilt);
                float rx = Mth.cos(am), rz = Mth.sin(am); // radial direction of the shard
                // corners: angles and radii of the sector quad
                as[0] = a0; as[1] = a1; as[2] = a1; as[3] = a0;
                rs[0] = r0; rs[1] = r0; rs[2] = r1; rs[3] = r1;
                for (int j = 0; j < 4; j++) {
                    float qx = Mth.cos(as[j]) * rs[j], qz = Mth.sin(as[j]) * rs[j];
                    float mx = rx * rm, mz = rz * rm;
                    float dr = (qx - mx) * rx + (qz - mz) * rz; // radial offset from the shard centre
                    float tx = qx - mx - dr * rx, tz = qz - mz - dr * rz;
                    // The shard's radial half-extent is tilted about its tangent axis. The cos
                    // part shortens it in the plane, and the sin part (used for y below) lifts its
                    // outer edge, so each shard tips up as it flies.
                    float rad = rm + out + dr * ct;
                    p[j * 3] = o.x + rx * rad + tx;
                    p[j * 3 + 1] = o.y + 0.03 + up + dr * st;
                    p[j * 3 + 2] = o.z + rz * rad + tz;
                    // UVs from the unbroken disc position, rotated by spin
                    float s = (qx * sx + qz * cx) / radius;
                    float t = (qx * cx - qz * sx) / radius;
                    uv[j * 2] = (s + 1f) * 0.5f;
                    uv[j * 2 + 1] = (1f - t) * 0.5f;
                }
                // Corners are emitted in the as/rs order: inner a0, inner a1, outer a1, outer a0.
                m.vertex(p[0], p[1], p[2], uv[0], uv[1], argb);
                m.vertex(p[3], p[4], p[5], uv[2], uv[3], argb);
                m.vertex(p[6], p[7], p[8], uv[4], uv[5], argb);
                m.vertex(p[9], p[10], p[11], uv[6], uv[7], argb);
            }
        }
    }

    /**
     * A fluttering sprite: its width swings with one sine and its rotation
     * with another, phased by {@code i}.
     */
    static void flutter(Draw d, Tex tex, boolean additive, Vec3 p, float size, float age,
                        int i, int rgb, float alpha) {
        if (alpha <= 0.004f || size <= 0.001f) return;
        float hw = size * (0.2f + 0.8f * Math.abs(Mth.cos(age * 0.35f + i))); // edge-on -> face-on turn
        (additive ? d.add(tex) : d.alpha(tex)).sprite(p.x, p.y, p.z, hw, size,
                Mth.sin(age * 0.3f + i) * 0.9f + i, Tex.FULL, Draw.argb(alpha, rgb));
    }

    /**
     * A spinning rune band ring around {@code c}, {@code width} either side of
     * {@code radius}.
     */
    static void glyphRing(Draw d, Vec3 c, Vec3 normal, float radius, float width, float spin,
                          int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        // texture repeats follow the circumference so glyphs keep their aspect, at least 4
        float repeat = Math.max(4, Math.round(Mth.TWO_PI * radius / (8f * width * 2f)));
        d.add(Tex.RUNE_BAND).ring(c, normal, radius - width, radius + width, 48, 0f,
                repeat, spin, Draw.argb(alpha, rgb), Draw.argb(alpha, rgb));
    }

    /**
     * An impact "strike" scaled to {@code tier}: sparks plus screen effects.
     *
     * <ul>
     *   <li>tier 1: burst + coloured flash + light zoom + kick</li>
     *   <li>tier 2: white-hot flash + white burst + speed lines + zoom + shake + kick</li>
     *   <li>other tiers: flash (or a screen invert followed by a white flash when
     *       {@code invert} is set) + burst + speed lines + zoom + chroma + gloom
     *       + heavy shake + kick + a global hit-stop</li>
     * </ul>
     */
    static void strike(Vec3 at, int tier, int rgb, Vec3 kick, boolean invert) {
        Impact.sparks(at, kick, rgb, tier == 1 ? 0.6f : tier == 2 ? 1.0f : 1.6f);
        // The core colour is pushed 55% toward white for the hot flash and burst.
        int hot = Draw.whiter(rgb, 0.55f);
        switch (tier) {
            case 1 -> {
                Screen.burst(hot).at(at, 24f).strength(0.42f).time(0, 1, 0).play();
                Screen.flash(rgb).at(at, 20f).strength(0.18f).time(0, 0, 3).play();
                Screen.fov(-3f).at(at, 24f).time(0, 0, 5).play();
                Shake.kick(at, kick, 1.7f, 6);
            }
            case 2 -> {
                Screen.flash(hot).at(at, 32f).strength(0.68f).time(0, 1, 4).play();
                Screen.burst(0xFFFFFF).at(at, 28f).strength(0.5f).time(0, 1, 0).play();
                Screen.lines(0).at(at, 32f).strength(0.75f).time(0, 3, 4).play();
                Screen.fov(-5f).at(at, 32f).time(1, 0, 7).play();
                Shake.add(at, 1.4f, 12);
                Shake.kick(at, kick, 2.0f, 8);
            }
            // As in blow, every tier other than 1 and 2 takes this heaviest branch.
            default -> {
                if (invert) {
                    Screen.invert().at(at, 64f).time(0, 1, 0).play();
                    // The white flash is delayed one tick with after(1), so it follows the
                    // single-tick invert instead of overlapping it.
                    Screen.flash(0xFFFFFF).at(at, 64f).strength(0.85f).after(1).time(0, 1, 5).play();
                } else {
                    Screen.flash(hot).at(at, 64f).strength(0.85f).time(0, 2, 6).play();
                }
                Screen.burst(0xFFFFFF).at(at, 48f).strength(0.6f).time(0, 1, 0).play();
                Screen.lines(0).at(at, 64f).strength(0.85f).time(0, 4, 6).play();
                Screen.fov(-8f).at(at, 64f).time(1, 0, 10).play();
                // brief chromatic split after the flash
                Screen.chroma(0.4f).at(at, 48f).time(0, 2, 4).play();
                // a dark tint that eases out slowly
                Screen.gloom(0x05060C).at(at, 56f).strength(0.35f).time(0, 8, 24).play();
                Shake.add(at, 2.3f, 20);
                Shake.kick(at, kick, 3.0f, 10);
                HitStop.freezeAll(4);
            }
        }
    }

    /** {@link #strike} with no inversion. */
    static void strike(Vec3 at, int tier, int rgb, Vec3 kick) {
        strike(at, tier, rgb, kick, false);
    }

    /**
     * Marks living entities within {@code radius} of {@code at} with a white
     * hit flash and, if {@code stop > 0}, freezes them for {@code stop} ticks.
     * The entity with id {@code except} is skipped.
     */
    static void smite(@Nullable ClientLevel level, Vec3 at, double radius, int stop, int except) {
        if (level == null) return;
        // The bounds and the radius + 1 sphere filter match freezeNear.
        AABB box = new AABB(at.x - radius, at.y - radius - 1, at.z - radius,
                at.x + radius, at.y + radius, at.z + radius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (e.getId() == except || !e.isAlive()) continue;
            if (e.position().distanceToSqr(at) > (radius + 1) * (radius + 1)) continue;
            // The white flash always lasts 2 ticks; the freeze only happens for a positive stop.
            HitStop.white(e.getId(), 2);
            if (stop > 0) HitStop.freeze(e.getId(), stop);
        }
    }

    /** {@link #smite} on a known entity id; negative ids are ignored. */
    static void smite(int victimId, int stop) {
        if (victimId < 0) return;
        HitStop.white(victimId, 2);
        if (stop > 0) HitStop.freeze(victimId, stop);
    }

    /**
     * A contact bloom: two coloured glow layers around a white-hot core.
     */
    static void bloom(Draw d, Vec3 p, float size, int rgb, float alpha) {
        if (alpha <= 0.004f || size <= 0.001f) return;
        d.add(Tex.GLOW).sprite(p, size * 3.2f, 0f, Draw.argb(alpha * 0.22f, rgb));
        d.add(Tex.GLOW).sprite(p, size * 1.7f, 0f, Draw.argb(alpha * 0.5f, rgb));
        d.add(Tex.GLOW_CORE).sprite(p, size, 0f, Draw.argb(alpha, Draw.whiter(rgb, 0.75f)));
    }

    /**
     * Energy converging into {@code c}: streaks fly in from radial offsets,
     * smoke gathers along the ground when a patch is given, and a bloom swells
     * at the centre.
     *
     * @param dur ticks until the gather completes
     */
    static void gather(Draw d, long seed, Vec3 c, float time, float dur, float radius,
                       int rgb, float alpha, Ground.@Nullable Patch g) {
        // This runs one tick past dur so the completed state still draws.
        if (time < 0 || time > dur + 1 || alpha <= 0.004f) return;
        float k = Draw.clamp01(time / dur);
        for (int i = 0; i < 14; i++) { // convergent streaks, staggered arrivals
            float born = Draw.rand(seed, i, 301) * 0.45f;
            // Each streak's progress is rescaled to its own window from born to 1, so late
            // starters still arrive exactly when k reaches 1. For example, born 0.2 at k 0.6 gives
            // f 0.5.
            float f = Draw.clamp01((k - born) / (1f - born));
            // Streaks that have not started yet, or have already arrived, are not drawn.
            if (f <= 0 || f >= 1) continue;
            Vec3 out = Draw.dir(seed, i * 5 + 301).scale(radius * (0.7f + 0.3f * Draw.rand(seed, i, 302)));
            float e = Draw.easeIn(f);
            Vec3 p = c.add(out.scale(1f - e));
            // The tail lags the head by 0.18 of eased progress. Once e is below 0.18, the tail
            // sits at the full offset.
            Vec3 tail = c.add(out.scale(1f - Math.max(0f, e - 0.18f))); // trailing end of the streak
            float a = alpha * Draw.hump(f);
            Paint.along(d, Tex.STREAK, true, p.lerp(tail, 0.5), tail.subtract(p),
                    (float) p.distanceTo(tail) * 0.5f + 0.15f, 0.07f, Draw.whiter(rgb, 0.4f), a);
        }
        if (g != null) {
            for (int i = 0; i < 10; i++) { // gathering smoke hugs the ground
                float ang = i * Mth.TWO_PI / 10f + Draw.rand(seed, i, 303);
                // The smoke circle shrinks from 1.1 times the radius plus 0.4 down to 0.4 as the
                // gather completes.
                float r = radius * 1.1f * (1f - Draw.easeIn(k)) + 0.4f;
                Vec3 p = g.on(c.x + Mth.cos(ang) * r, c.z + Mth.sin(ang) * r, 0.25);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.4f * k, ang, (int) (k * 10), 0x8A8070,
                        alpha * 0.35f * Draw.hump(k));
            }
        }
        // The bloom grows from 0.25 to 0.8 in size and from 30% to full alpha over the gather.
        bloom(d, c, 0.25f + 0.55f * Draw.easeIn(k), rgb, alpha * (0.3f + 0.7f * k));
    }

    /**
     * An area-lingering residue effect: optional ground decal, glowing cracks,
     * aftershock rings, debris, drifting motes and smoke, all projected onto
     * the floor sampled around the effect's position. Configured by chaining,
     * then started with {@link #play}.
     */
    static final class Linger extends Effect {
        private final float radius;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;
        // layers are enabled by setting their texture (or colour / count)
        private @Nullable Tex decal, cracks, mote;
        private int decalRgb, crackRgb, moteRgb;
        private int smokeRgb = -1, ringRgb = -1;
        private int motes, smokes, debrisCount;
        private float decalA = 0.80f, crackA = 0.90f;
        private float moteA = 0.80f, moteSize = 0.12f, moteRise = 0.05f;
        private float smokeA = 0.35f, ringA = 0.70f;
        private float debrisSpeed, debrisUp, debrisSize;
        private boolean moteAdd = true, sparkle;
        private int decalIn = 6;

        Linger(Vec3 at, float radius, int ticks, long seed) {
            // Life is never shorter than 20 ticks, and the seed is mixed with a constant and
            // truncated to an int.
            super(new Vfx.CueS2C(0, at.x, at.y, at.z, 0, 0, 0, radius, 0,
                    Math.max(20, ticks), 0, -1, -1, 0, (int) (seed ^ 0x5EEDL)));
            this.radius = radius;
        }

        /** A decal on the sampled floor, fading in over {@code in} ticks. */
        Linger decal(Tex tex, int rgb, float alpha, int in) {
            // decalIn is kept at 1 or more so the fade-in ramp never has zero length.
            decal = tex; decalRgb = rgb; decalA = alpha; decalIn = Math.max(1, in);
            return this;
        }

        /** Glowing cracks that start white-hot and cool over the effect's life. */
        Linger cracks(Tex tex, int rgb, float alpha) {
            cracks = tex; crackRgb = rgb; crackA = alpha;
            return this;
        }

        /** Drifting particles over the zone: up to 28 {@code count}, rising
         *  by {@code rise} per tick of age. */
        Linger motes(Tex tex, boolean additive, int rgb, int count, float size, float rise, float alpha) {
            mote = tex; moteAdd = additive; moteRgb = rgb;
            motes = Math.min(28, count); moteSize = size; moteRise = rise; moteA = alpha;
            return this;
        }

        /** Makes the motes twinkle. */
        Linger crackle() { sparkle = true; return this; }

        /** Slow smoke rising from the zone (up to 12 puffs). */
        Linger smoke(int rgb, int count, float alpha) {
            smokeRgb = rgb; smokes = Math.min(12, count); smokeA = alpha;
            return this;
        }

        /** Two expanding rings on the ground, the second weaker and later. */
        Linger aftershock(int rgb, float alpha) {
            ringRgb = rgb; ringA = alpha;
            return this;
        }

        /** Ground debris kicked from the zone (up to 48 pieces). */
        Linger debris(int count, float speed, float up, float size) {
            debrisCount = Math.min(48, count);
            debrisSpeed = speed; debrisUp = up; debrisSize = size;
            return this;
        }

        /** Spawns the residue (skipped without a level). */
        void play() {
            if (Minecraft.getInstance().level == null) return;
            VfxClient.spawn(this);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Fade-out starts at 55% of the life and reaches zero at the end.
            float fade = 1f - Draw.easeIn(Draw.ramp(time, life * 0.55f, life));
            if (fade <= 0.004f) return;
            // the floor is sampled once, on the first frame
            if (ground == null) ground = Ground.sample(level, pos, radius * 2.2f + 1.5f, 12);
            float spin = Draw.rand(seed, 0, 311) * Mth.TWO_PI; // stable per zone
            // the decal grows slightly while fading in
            if (decal != null && ground.grounded()) {
                ground.decal(d.alpha(decal), pos, radius * (0.88f + 0.12f * Draw.easeOut(Draw.ramp(time, 0, 10))),
                        spin, Tex.FULL, Draw.argb(decalA * fade * Draw.ramp(time, 0, decalIn), decalRgb));
            }
            // cracks: white-hot at first, cooling and flickering slightly
            if (cracks != null) {
                float cool = 1f - Draw.ramp(time, 0, life * 0.7f);
                float flick = 0.85f + 0.15f * Draw.noise(seed, time * 0.2f);
                // Crack colour starts 60% whiter and blends back to crackRgb over the first 12
                // ticks.
                int col = Draw.lerpRgb(crackRgb, Draw.whiter(crackRgb, 0.6f),
                        Math.max(0f, 1f - time / 12f));
                ground.decal(d.add(cracks), pos, radius * 0.8f, spin + 0.7f, Tex.FULL,
                        Draw.argb(crackA * cool * flick * fade * Draw.ramp(time, 0, 2), col));
            }
            // two aftershock rings, five ticks apart, the second at half strength
            if (ringRgb >= 0 && ground.grounded()) {
                for (int k = 0; k < 2; k++) {
                    // The first ring runs from tick 1 to 17, the second from tick 6 to 22.
                    float f = Draw.ramp(time, 1 + k * 5, 17 + k * 5);
                    if (f <= 0 || f >= 1) continue;
                    // Ring radius grows from 0.5·radius + 0.6 to 2.5·radius + 0.6. Each band is
                    // 0.9 wide and fades from transparent inside to the tinted colour at its outer
                    // edge.
                    float r = radius * (0.5f + 2f * Draw.easeOut(f)) + 0.6f;
                    float a = ringA * (k == 0 ? 1f : 0.5f) * (1f - f);
                    ground.ring(d.add(Tex.RING_SOFT), pos, r - 0.9f, r, 40, 0, 1f,
                            Draw.argb(0f, ringRgb), Draw.argb(a, Draw.whiter(ringRgb, 0.3f)));
                }
            }
            if (debrisCount > 0) {
                // Debris is built lazily on the first frame that needs it, from the effect's level
                // and seed.
                if (debris == null) debris = new Debris(level, pos, seed, debrisCount, debrisSpeed, debrisUp, debrisSize);
                debris.draw(d, time, 1f);
            }
            // particle streams stop spawning after 80% of the life
            float until = life * 0.8f;
            if (mote != null && motes > 0) {
                // Spawns are spaced so one lifetime spans exactly motes intervals. For example, 10
                // motes spawn every 3.4 ticks.
                float lifetime = 34f, interval = lifetime / motes;
                Ground.Patch g = ground;
                Paint.stream(time, interval, lifetime, until,
                        (i, f, a) -> {
                            float ang = Draw.rand(seed, i, 321) * Mth.TWO_PI;
                            // The square root spreads motes evenly over the disc's area instead of
                            // crowding the centre.
                            float rr = radius * Mth.sqrt(Draw.rand(seed, i, 322));
                            double x = pos.x + Mth.cos(ang) * rr + Draw.signed(seed, i, 323) * a * 0.02f;
                            double z = pos.z + Mth.sin(ang) * rr + Draw.signed(seed, i, 324) * a * 0.02f;
                            Vec3 p = g.on(x, z, 0.1 + moteRise * a * (0.6f + 0.6f * Draw.rand(seed, i, 325)));
                            float tw = sparkle
                                    ? (Draw.rand(seed, i * 31 + (int) (a * 0.5f), 326) > 0.4f ? 1f : 0.2f)
                                    : 1f;
                            Paint.sprite(d, mote, moteAdd, p,
                                    moteSize * (1f - 0.45f * f), ang + a * 0.05f, 0,
                                    moteRgb, moteA * fade * Draw.hump(f) * tw);
                        });
            }
            if (smokeRgb >= 0 && smokes > 0) {
                // Same spacing rule as the motes: a 48-tick lifetime split into smokes intervals.
                float lifetime = 48f, interval = lifetime / smokes;
                Ground.Patch g = ground;
                Paint.stream(time, interval, lifetime, until, (i, f, a) -> {
                    float ang = Draw.rand(seed, i, 331) * Mth.TWO_PI;
                    float rr = radius * 0.8f * Mth.sqrt(Draw.rand(seed, i, 332));
                    Vec3 p = g.on(pos.x + Mth.cos(ang) * rr, pos.z + Mth.sin(ang) * rr, 0.3 + 0.03 * a);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.55f + 1.1f * f,
                            ang + a * 0.02f, (int) (f * 15), smokeRgb, smokeA * fade * Draw.hump(f));
                });
            }
        }
    }

    /** A new, unconfigured {@link Linger} lasting {@code seconds}. */
    static Linger linger(Vec3 at, float radius, float seconds, long seed) {
        // Seconds become ticks at 20 per second, so 2.5 seconds gives 50 ticks; the constructor
        // then enforces the 20-tick minimum.
        return new Linger(at, radius, Math.round(seconds * 20f), seed);
    }

    /**
     * A scorch preset: a dark decal, glowing cracks that cool, sparks drifting
     * over it and a little smoke.
     */
    static Linger scorch(Vec3 at, float radius, float seconds, long seed, int glowRgb) {
        return linger(at, radius, seconds, seed)
                .decal(Tex.SCORCH, 0x1A1008, 0.75f, 4)
                .cracks(Tex.CRACK_GLOW, glowRgb, 0.85f)
                .motes(Tex.SPARK, true, Draw.whiter(glowRgb, 0.3f), 10, 0.09f, 0.06f, 0.85f)
                .smoke(0x2A2622, 4, 0.3f);
    }

}
