package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Erase;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ZelanusFx {

    // ------------------------------------------------------------------
    // Jam: a rainbow hex seal flaring open, with rings and sparks
    // ------------------------------------------------------------------

    static final class ZelanusJam extends Effect {
        /**
         * A non-positive size counts as 1, and a param of 0.5 or more enlarges the whole seal 1.8
         * times.
         */
        private final float s = (size > 0 ? size : 1f) * (param >= 0.5f ? 1.8f : 1f);
        private final float hue = rand(0, 1);
        ZelanusJam(Vfx.CueS2C c) { super(c); Screen.burst(0xF0E8FF).at(pos, 24).strength(0.12f).time(0, 1, 3).play(); }
        @Override protected int tail() { return 6; }
        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            Vec3 n = e != null ? pos.subtract(middle(e, d, pos)) : d.cam.subtract(pos);
            // The body's middle can sit on pos, or the camera on the effect, so a near-zero vector
            // falls back to UP rather than normalizing to NaN.
            n = n.lengthSqr() < 1e-4 ? Draw.UP : n.normalize();
            // Fades in over the first tick and out from tick 5 to life + 4, so it is still fading
            // during the tail.
            float a = Draw.ramp(time, 0, 1) * (1f - Draw.ramp(time, 5, life + 4));
            float spin = hue * 6 + time * 0.03f;
            float open = Draw.easeOut(Draw.ramp(time, 0, 10));
            float rr = (0.5f + 2.4f * open) * s;
            if (day > 0.01f) d.alpha(Tex.HEX).flat(pos.add(n.scale(0.2)), n, rr * 1.02f, spin, Tex.FULL, Draw.argb(0.4f * day * a, 0x10081A));
            d.add(Tex.HEX).flat(pos.add(n.scale(0.25)), n, rr, spin, Tex.FULL, Draw.argb(0.55f * a, rainbow(hue + time * 0.05f)));
            for (int k = 0; k < 3; k++) {                       // three sub-rings pass outward
                // Ring k runs from tick 2k to 2k + 10, so the rings start two ticks apart. Outside
                // that span it draws nothing.
                float f = Draw.ramp(time, k * 2, k * 2 + 10);
                if (f <= 0 || f >= 1) continue;
                float r = (0.3f + 3.0f * Draw.easeOut(f)) * s;
                int col = rainbow(hue + k * 0.33f + time * 0.04f);
                d.add(Tex.RING_SOFT).flatRing(pos.add(n.scale(0.3)), n, r * 0.75f, r, 32, 0, 1,
                        0, Draw.argb(0, col), Draw.argb(0.85f * (1 - f), col));
            }
            // Both the flash's size and its alpha drop to zero over the first 5 ticks.
            Paint.flash(d, pos, 1.6f * s * (1f - Draw.ramp(time, 0, 5)), 0xFFFFFF, 0.8f * (1f - Draw.ramp(time, 0, 5)));
            // n is reassigned above, so the lambda needs this effectively-final copy.
            Vec3 nn = n;
            Paint.burst(time, 20, 14, 2, seed, (i, f, ag) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Mirroring across the plane square to n keeps the length, so a spark that would
                // fly into the back half lands in the front half at the same distance instead of
                // being dropped.
                if (dv.dot(nn) < 0) dv = dv.subtract(nn.scale(2 * dv.dot(nn)));   // half-sphere
                Vec3 p = pos.add(dv.scale((0.3 + ag * 0.35) * s)).add(0, -0.008 * ag * ag, 0);
                d.add(Tex.SPARK).sprite(p, 0.22f * (1f - 0.5f * f), 0, Draw.argb(1 - f, rainbow(hue + i * 0.07f)));
            });
        }
    }

    // ------------------------------------------------------------------
    // Sense: a flickering after-image of the caster, streaks along the cue
    // direction and a small burst of cells overhead
    // ------------------------------------------------------------------

    static final class ZelanusSense extends Effect {
        private final float yaw;                    // fallback yaw until the body is seen
        private boolean aimed;
        private float bodyYaw;                      // caster's body yaw
        ZelanusSense(Vfx.CueS2C c) {
            super(c);
            this.yaw = 0f;
        }
        @Override protected int tail() { return 6; }
        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Entity e = entity();
            // The body yaw is taken once, on the first frame the entity is seen, and then held
            // even if the caster turns.
            if (!aimed && e != null) { bodyYaw = ZelanusFx.yaw(e, d.partialTick); aimed = true; }
            float a = 1f - Draw.ramp(time, 0, life + tail());
            // Flips every half tick: alpha alternates between 0.5 and 0.25 of a.
            boolean on = (int) (time * 2) % 2 == 0;
            //the after-image: the same pose flickering
            if (e != null) Afterimages.ghost(d, e, pos, aimed ? bodyYaw : yaw, 0x3A1A66,
                    (on ? 0.5f : 0.25f) * a);
            //short streaks along the cue direction
            Vec3 to = pos.add(dir);
            float sa = 1f - Draw.ramp(time, 1, 6);
            for (int s = 0; s < 2; s++) {
                // Two streaks, at heights 0.9 and 2.1 above pos.
                Vec3 o = new Vec3(0, 0.9 + 1.2 * s, 0);
                d.add(Tex.STREAK).line(pos.add(o), to.add(o), 0.1f, Tex.FULL, true,
                        Draw.argb(0.2f * sa, 0xFFC23A), Draw.argb(0.9f * sa, 0xFFEAA8));
            }
            Paint.burst(time, 14, 12, 2, seed, (i, f, ag) -> {
                Vec3 v = Draw.dir(seed, i);
                Vec3 p = pos.add(v.x * 0.5, 1.6 + v.y * 1.2 + 0.04 * ag, v.z * 0.5).add(v.scale(0.04 * ag));
                cell(d, p, 0.12f, 1f - f);
            });
        }
    }

    // ------------------------------------------------------------------
    // Death: the body sheds cells from top to bottom, its ornaments fall to
    // the floor and fade, and dark smoke rises from it
    // ------------------------------------------------------------------

    static final class ZelanusDeath extends Effect {
        private static final float CRUMBLE = 46f;   // tick by which the crumbling wave reaches the feet
        private final Lord L = new Lord();
        private final Vec3[] orn = new Vec3[6];     // ornament positions captured on the first tick
        private boolean seen; private double floorY;

        ZelanusDeath(Vfx.CueS2C c) {
            super(c);
            // Only when the cue names an entity. The mark lasts as long as the crumble.
            if (entityId >= 0) Erase.mark(entityId, 2, (int) CRUMBLE, 0x241634);
            Screen.vignette(0).at(pos, 40).strength(0.3f).time(4, 30, 20).play();
            Screen.gloom(0x07040C).at(pos, 48).strength(0.35f).time(6, 40, 30).play();
        }

        @Override protected int tail() { return 30; }

        @Override protected void update() {
            Entity e = entity();
            if (!seen) {
                // A removed entity counts as absent, and the body is then placed 1.6 below pos.
                L.at(e != null && !e.isRemoved() ? e : null, 1f, pos.add(0, -1.6, 0));
                // Ornament positions are captured once here and never refreshed, so they stay
                // where the body was on the first tick.
                for (int k = 0; k < 6; k++) orn[k] = L.ornament(k);
                floorY = floor(level, L.feet.x, L.feet.y, L.feet.z);
                seen = true;
            } else if (e != null && !e.isRemoved()) {
                L.at(e, 1f, pos.add(0, -1.6, 0));   // follow the body while it exists
            }
            // These tests compare age exactly, so each event fires only on that one tick.
            if (age == 2) CharybdisFx.quake(pos, 40, 0.8f, 12);
            if (age == (int) CRUMBLE) {
                Screen.burst(0xCDB0FF).at(pos, 40).strength(0.25f).time(0, 1, 6).play();
                CharybdisFx.quake(pos, 40, 1.2f, 16);
            }
        }

        @Override protected void render(Draw d) {
            // Nothing draws until update has filled orn and floorY. Before that, orn holds nulls.
            if (level == null || !seen) return;
            float time = time(d);

            float front = 1f - Draw.ramp(time, 2, CRUMBLE);   // the downward wave
            //cells shed from the body at the wave's height, drifting outward and up
            Paint.stream(time, 0.16f, 30, 48, (i, f, ag) -> {
                // Reads i * 0.16 as a tick and maps ticks 2..46 (the wave's span, CRUMBLE) to
                // heights 1..0. For example, i = 150 gives 22 / 44, so it emits at half height.
                float hb = 1f - Draw.clamp01((i * 0.16f - 2f) / 44f);   // emission height along the body
                Vec3 axis = L.feet.add(0, L.h * hb, 0);
                Vec3 v = Draw.dir(seed, i);
                Vec3 o = axis.add(v.x * 0.45, v.y * 0.15, v.z * 0.45);
                Vec3 out = new Vec3(v.x, 0.4 + Math.abs(v.y), v.z).normalize();
                Vec3 p = o.add(EpicB.turn(out, Draw.UP, ag * 0.03f).scale(ag * 0.07))
                        .add(0, ag * 0.02, 0);
                cell(d, p, 0.15f * (1f - 0.4f * f), 1f - Draw.ramp(f, 0.4f, 1f));
            });

            for (int k = 0; k < 6; k++) {
                Vec3 o = orn[k];
                float hk = (float) Mth.clamp((o.y - L.feet.y) / L.h, 0, 1);
                int col = Draw.lerpRgb(0xFFC23A, 0x5E5034, Draw.ramp(time, 0, 40));
                //once the wave passes this ornament's height it falls under gravity
                float passT = 2f + (1f - hk) * (CRUMBLE - 2f);
                float fall = Math.max(0, time - passT);
                // Falls a distance of 0.02 · fall² but never sinks below 0.08 above the floor.
                // After 10 ticks it has dropped 2 blocks.
                double y = Math.max(floorY + 0.08, o.y - 0.02 * fall * fall);
                float a = 1f - Draw.ramp(time, passT + 20, passT + 40);
                // The sideways sway grows to full width over the first 5 ticks of the fall.
                Vec3 p = new Vec3(o.x + Mth.sin(fall * 0.3f + k) * 0.1 * Math.min(1f, fall / 5f), y, o.z);
                glint(d, p, 0.3f * (1f - 0.5f * Draw.ramp(time, 0, 40)),
                        time * 0.05f + k, col, a * (fall > 0 ? 0.6f : 0.9f));
                if (fall > 0) d.alpha(Tex.SPARK).sprite(p, 0.14f, 0, Draw.argb(0.8f * a, col));
            }

            //dark smoke rising and spreading from the body
            float cl = Draw.ramp(time, 10, 30) * (1f - Draw.ramp(time, life, life + tail()));
            if (cl > 0.01f) {
                for (int i = 0; i < 10; i++) {
                    Vec3 v = Draw.dir(seed, i + 500);
                    float sp = 0.5f + 0.5f * rand(i, 2);
                    // Each puff spreads outward by 0.05 · sp per tick and rises 0.03 per tick.
                    Vec3 p = L.mid.add(v.x * (0.6 + time * 0.05 * sp), 0.4 + v.y * 0.6 + time * 0.03,
                            v.z * (0.6 + time * 0.05 * sp));
                    Paint.sprite(d, Tex.SMOKE, false, p, 1.4f + time * 0.03f, time * 0.02f + i, 4 + i % 8,
                            i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.4f * cl);
                }
            }

            //a ground glow at the feet while the wave runs
            if (front > 0) {
                d.add(Tex.GLOW).ground(new Vec3(L.feet.x, floorY + 0.05, L.feet.z), 2f,
                        0, Draw.argb(0.3f * front, 0x8A2BE2));
            }
        }
    }

    // ------------------------------------------------------------------
    // Scent: sparkles pour out from the eyes along the aim, with a wavering
    // thread laid along the same line
    // ------------------------------------------------------------------

    static final class BroodScent extends Effect {
        private final Vec3 way;
        BroodScent(Vfx.CueS2C c) {
            super(c);
            // A zero direction falls back to -z so that normalize never sees a zero vector.
            way = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, -1) : dir.normalize();
        }
        @Override protected int tail() { return 30; }
        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Entity e = entity();
            //the sense leaves the eyes
            Vec3 eyes = e != null ? e.getEyePosition(d.partialTick) : pos;
            Vec3 start = eyes.add(way.scale(1.4)).add(0, -0.35, 0);
            // Aiming straight up or down makes this cross product zero, so the x axis stands in.
            Vec3 side = way.cross(Draw.UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            float a = Draw.ramp(time, 0, 6) * (1f - Draw.ramp(time, life - 10, life + tail()));
            // Fully faded: the stream and the thread are both skipped.
            if (a <= 0.004f) return;
            // side is reassigned above, so the lambda needs this effectively-final copy.
            Vec3 sd = side;
            Paint.stream(time, 0.4f, 36, life, (i, f, ag) -> {
                // At f = 1 the sparkle is 14 blocks out along the aim.
                float dist = 14f * f;                       // the sweep pours outward
                float wob = Mth.sin(ag * 0.22f + i) * 0.4f * f;
                Vec3 p = start.add(way.scale(dist)).add(sd.scale(wob))
                        .add(0, Mth.cos(ag * 0.17f + i) * 0.25 * f, 0);
                // Each sparkle fades in over the first 8% of its life and out over the last 45%.
                float al = a * Draw.ramp(f, 0, 0.08f) * (1f - Draw.ramp(f, 0.55f, 1f));
                d.add(Tex.GLOW).sprite(p, 0.5f, 0.0f, Draw.argb(0.3f * al, 0xFFA530));
                d.add(Tex.SPARKLE).sprite(p, 0.14f, ag * 0.15f, Draw.argb(al, i % 3 == 0 ? 0xFFDC96 : 0xFFA530));
            });
            //a wavering thread along the aim
            Vec3 mid = start.add(way.scale(4)).add(side.scale(0.3 * Mth.sin(time * 0.1f))).add(0, 0.2, 0);
            Paint.strand(d, Tex.THREAD, true, start, mid, start.add(way.scale(8)),
                    12, 0.05f, 0xFFA530, 0.35f * a, time * 0.2f, 0.6f, 0.15f);
        }
    }

    // ------------------------------------------------------------------
    // Peliod: a faceted prism (a subdivided icosahedron) whose facets fly in
    // and lock into place, top first, around the caster, then hold until the
    // effect ends or its owner dies
    // ------------------------------------------------------------------

    /** The prism: facets flying in and locking, with seams, glints and a ground glow */
    static final class PeliodPrism extends Effect {
        private final float raise;                      // ticks until the prism is complete
        private final Facets sh = new Facets();
        private final float[] lockAt;                   // per-facet lock moment (top first)
        PeliodPrism(Vfx.CueS2C c) {
            super(c);
            // A non-positive param means the prism takes 20 ticks.
            this.raise = param > 0 ? param : 20f;
            this.lockAt = new float[Facets.TRI.length];
            //facets lock by height, top to bottom, with a little jitter
            for (int i = 0; i < Facets.TRI.length; i++) {
                Vec3[] t = Facets.TRI[i];
                double y = (t[0].y + t[1].y + t[2].y) / 3.0;
                lockAt[i] = raise * (0.35f + 0.6f * (float) ((y + 1) / 2)) + 1.5f * rand(i, 1);
            }
        }
        @Override protected boolean fadesOnEnd() { return true; }
        @Override protected int tail() { return 8; }
        @Override protected void update() {
            Entity e = entity();
            //the followed owner is gone or dead: end at once. Skipped for the first
            //ticks, before the entity may be loaded, and for un-followed sources.
            if (age > 2 && entityId >= 0 && (e == null || !e.isAlive())) finished = true;
            //a downward kick and a flash the moment the prism completes
            if (age == (int) raise) {
                Shake.kick(pos, new Vec3(0, -1, 0), 0.9f, 5);
                Screen.burst(0xEDE6FF).at(pos, 28).strength(0.35f).time(0, 1, 3).play();
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            float a = Draw.window(time, 0, 2, life - 6f, life + tail()) * ending(d);
            if (a <= 0.01f) return;
            // size 6.2 gives scale 1. A non-positive size also gives 1.
            sh.at(entity(), d.partialTick, pos, size > 0 ? size / 6.2f : 1f, level);
            //the camera's direction from the prism: a facet square to the eye
            //shines, a facet in profile reads as a lit edge
            Vec3 view = d.cam.subtract(sh.centre);
            double vd = view.length();
            Vec3 vn = vd < 1e-4 ? Draw.UP : view.scale(1.0 / vd);
            // Compares the distance against the smaller radius, so the inside test is conservative
            // along the long axis.
            boolean inside = vd < sh.az * 0.95;
            float sweep = Draw.ramp(time, raise, raise + 8);   // a bright band sweeping up once complete
            Mesh fill = d.add(Tex.BEAM_CORE);
            Mesh under = d.alpha(Tex.BEAM_CORE);            // dark underlayer in daylight
            Mesh seam = d.add(Tex.BEAM);
            for (int i = 0; i < Facets.TRI.length; i++) {
                Vec3[] t = Facets.TRI[i];
                if (sh.underFloor(t)) continue;             // wholly under the floor
                // Each facet flies in over the 6 ticks before its lock moment.
                float fly = Draw.easeIn(Draw.ramp(time, lockAt[i] - 6, lockAt[i]));
                if (fly <= 0) continue;
                // The scale shrinks from 2.3 at the start of the flight to 1.0 once locked.
                double out = 1.0 + 1.3 * (1f - fly);        // flying in from further out
                Vec3 p0 = sh.on(t[0], out), p1 = sh.on(t[1], out), p2 = sh.on(t[2], out);
                // The facet's direction from the centre on the unit sphere. It does not change
                // with the fly-in scale, so normal and band stay steady during flight.
                Vec3 uc = t[0].add(t[1]).add(t[2]).normalize();
                Vec3 n = sh.normal(uc);                     // the ellipsoid's outward normal here
                float facing = (float) Math.abs(n.dot(vn)); // 1 head-on, 0 at the rim
                float rim = 1f - facing;
                float snap = 1f - Draw.ramp(time, lockAt[i], lockAt[i] + 4);   // locking flash
                // Maps the facet height to 0..1 and lights facets within 0.2 of the sweep. The
                // band climbs over the 8 ticks after raise and then stops.
                float band = sweep > 0 && sweep < 1
                        ? Math.max(0, 1f - Math.abs((float) (uc.y + 1) / 2f - sweep) * 5f) : 0;
                //dimmer when the camera is inside
                float fa = a * Math.min(1f, fly * 1.5f) * (inside ? 0.45f : 1f);
                int hue = rainbow(0.37f * i + 1.6f * facing + time * 0.006f);
                if (day > 0.01f) Facets.tri(under, p0, p1, p2, Draw.argb(0.14f * day * fa, 0x101830));
                //translucent fill, brighter toward the rim, on locking and in the band
                Facets.tri(fill, p0, p1, p2, Draw.argb((0.08f + 0.22f * rim * rim
                        + 0.35f * snap + 0.3f * band) * fa, hue));
                //seams: brighter toward the rim, on locking and in the band
                float ew = 0.035f + 0.02f * snap;
                // The sum of these terms can exceed 1, so the alpha is capped.
                int ec = Draw.argb(Math.min(1f, (0.35f + 0.4f * rim + 0.5f * snap + 0.4f * band) * fa),
                        Draw.whiter(hue, 0.6f));
                seam.line(p0, p1, ew, Tex.FULL, true, ec, ec);
                seam.line(p1, p2, ew, Tex.FULL, true, ec, ec);
                seam.line(p2, p0, ew, Tex.FULL, true, ec, ec);
                //a twinkling glint on facets nearly square to the eye, only from outside
                float shine = Math.max(0, (facing - 0.93f) / 0.07f) * (0.5f + 0.5f * Mth.sin(time * 0.2f + i));
                Vec3 mid = p0.add(p1).add(p2).scale(1.0 / 3.0);
                if (shine > 0.02f && !inside) glint(d, mid, 0.4f, time * 0.04f + i, 0xFFFFFF, shine * fa);
                if (snap > 0.05f) d.add(Tex.SPARKLE).sprite(mid, 0.5f * snap, time * 0.2f + i,
                        Draw.argb(snap * fa, 0xFFFFFF));
            }
            //a ground glow under the prism when a floor is near
            if (sh.floorY > -1e8) {
                Vec3 g = new Vec3(sh.centre.x, sh.floorY + 0.05, sh.centre.z);
                d.add(Tex.GLOW).ground(g, (float) (sh.ax * 0.9), 0,
                        Draw.argb(0.2f * a * Draw.ramp(time, raise * 0.4f, raise), 0xEDE6FF));
            }
        }
    }

    // ------------------------------------------------------------------
    // Shared machinery
    // ------------------------------------------------------------------

    /**
     * A faceted ellipsoid (subdivided icosahedron) placed behind and above an
     * entity, facing its yaw; points are clamped just above the floor below it.
     */
    static final class Facets {
        /** unit icosphere: each icosahedron face split into four, vertices on the unit sphere */
        static final Vec3[][] TRI;
        static {
            // The golden ratio: these 12 points are the icosahedron's vertices, and the 20 faces
            // split four ways give 80 facets.
            double t = (1 + Math.sqrt(5)) / 2;
            Vec3[] v = {new Vec3(-1, t, 0), new Vec3(1, t, 0), new Vec3(-1, -t, 0), new Vec3(1, -t, 0),
                    new Vec3(0, -1, t), new Vec3(0, 1, t), new Vec3(0, -1, -t), new Vec3(0, 1, -t),
                    new Vec3(t, 0, -1), new Vec3(t, 0, 1), new Vec3(-t, 0, -1), new Vec3(-t, 0, 1)};
            int[][] f = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9},
                    {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2},
                    {3, 2, 6}, {3, 6, 8}, {3, 8, 9}, {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
            List<Vec3[]> out = new ArrayList<>();
            for (int[] tri : f) {
                Vec3 a = v[tri[0]].normalize(), b = v[tri[1]].normalize(), c = v[tri[2]].normalize();
                // Edge midpoints lie inside the sphere until normalized back onto it.
                Vec3 ab = a.add(b).normalize(), bc = b.add(c).normalize(), ca = c.add(a).normalize();
                out.add(new Vec3[]{a, ab, ca});
                out.add(new Vec3[]{ab, b, bc});
                out.add(new Vec3[]{ca, bc, c});
                // The order of TRI fixes each facet's index, which drives its lock jitter and hue.
                // Reordering changes both.
                out.add(new Vec3[]{ab, bc, ca});
            }
            TRI = out.toArray(new Vec3[0][]);
        }
        Vec3 centre = Vec3.ZERO, fwd = new Vec3(0, 0, 1), left = new Vec3(1, 0, 0);
        double ax = 6, ay = 3.2, az = 3.2;
        double floorY = -1e9;

        Facets at(@Nullable Entity e, float pt, Vec3 fallback, float scale, @Nullable ClientLevel level) {
            if (e != null) {
                Vec3 feet = e.getPosition(pt);
                float yaw = yaw(e, pt);
                fwd = Vec3.directionFromRotation(0, yaw);
                left = Vec3.directionFromRotation(0, yaw - 90);
                // The centre sits 0.6 · scale behind the feet and 2.5 · scale above them.
                centre = feet.add(fwd.scale(-0.6 * scale)).add(0, 2.5 * scale, 0);
                floorY = floor(level, feet.x, feet.y + 0.5, feet.z);
                //the floor is far below the feet: no floor cut
                if (feet.y - floorY > 2.5) floorY = -1e9;
            } else {
                centre = fallback;
                floorY = -1e9;
            }
            // The long axis (6) runs along fwd. Across (az) and up (ay) are both 3.3.
            ax = 6 * scale;
            ay = 3.3 * scale;
            az = 3.3 * scale;
            return this;
        }

        /** point at unit-coords u scaled about the live centre by out */
        Vec3 on(Vec3 u, double out) {
            // u.z goes along fwd and u.x along left, so the ellipsoid's long radius faces the
            // entity's yaw.
            Vec3 p = centre.add(fwd.scale(u.z * ax * out)).add(left.scale(u.x * az * out))
                    .add(0, u.y * ay * out, 0);
            //clamp to just above the floor instead of burying the vertex
            return p.y < floorY + 0.05 ? new Vec3(p.x, floorY + 0.05, p.z) : p;
        }
        /** a facet entirely under the ground never draws */
        boolean underFloor(Vec3[] tri) {
            // The margin 0.06 sits just above the 0.05 clamp in on, so a fully clamped facet still
            // counts as under the floor.
            return floorY > -1e8 && on(tri[0], 1).y <= floorY + 0.06 && on(tri[1], 1).y <= floorY + 0.06
                    && on(tri[2], 1).y <= floorY + 0.06;
        }
        /** the ellipsoid's outward normal at unit-direction u (on a squashed radius this is
         *  (u.x/rx, u.y/ry, u.z/rz), not u: the gradient, not the direction from origin) */
        Vec3 normal(Vec3 u) {
            Vec3 n = fwd.scale(u.z / ax).add(left.scale(u.x / az)).add(0, u.y / ay, 0);
            return n.lengthSqr() < 1e-9 ? Draw.UP : n.normalize();
        }
        /** fills one facet as a single flat colour (three verts, degenerate quad) */
        static void tri(Mesh m, Vec3 a, Vec3 b, Vec3 c, int argb) {
            // An alpha byte of zero means invisible, so no vertices are emitted.
            if ((argb >>> 24) == 0) return;         // a fully faded facet draws nothing
            // The fourth vertex repeats c so that a quad mesh draws a triangle. The fixed UVs
            // sample one strip of the texture.
            m.vertex(a.x, a.y, a.z, 0.5f, 0.45f, argb).vertex(b.x, b.y, b.z, 0.5f, 0.50f, argb)
                    .vertex(c.x, c.y, c.z, 0.5f, 0.55f, argb).vertex(c.x, c.y, c.z, 0.5f, 0.55f, argb);
        }
    }
}
