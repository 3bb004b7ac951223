package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Impact;
import com.pelvanor.tempest.client.vfx.Linger;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ZelanusFx {

    /**
     * Peliod Domain: two tears open, then a rainbow wireframe dome swells and holds over the area,
     * and at the end of its life it collapses into a flash and a ground burst.
     */
    static final class PeliodDomain extends Effect {
        private static final int MER = 10;
        private static final int PAR = 3;
        private static final int SEG = 16;
        /**
         * Ticks before the dome starts to open, 16 by default. The dome is fully open 20 ticks
         * later at held, so the default gives 16 and 36.
         */
        private final float step = param > 0 ? param : 16;
        private final float R = size > 1 ? size : 12;
        private final float held = step + 20;
        private @Nullable Vec3 leftAt; // the floor point in front of the cast, taken once

        PeliodDomain(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 16; }

        @Override protected void update() {
            // Taken on the first update that has a level and never moved afterwards, so the tear
            // stays put if the caster turns.
            if (leftAt == null && level != null) leftAt = onFloor(level, pos.add(dir), 0.05);
            var v = CharybdisFx.viewer();
            // Inside means within R horizontally and less than 10 above the centre. There is no
            // lower bound on the viewer's height.
            boolean in = v != null && Math.hypot(v.x - pos.x, v.z - pos.z) < R && v.y - pos.y < 10;
            // The cast to int truncates a fractional step, so a step of 16.5 flashes at tick 16
            // while the opening ramp starts at 16.5.
            if (age == (int) step) { // the flash as the dome starts to open
                Screen.flash(0xEDE6FF).at(pos, 28).strength(0.3f).time(0, 1, 3).play();
                Shake.kick(pos, new Vec3(0, -1, 0), 0.8f, 5);
            }
            if (age == (int) held) Shake.add(pos, 0.5f, 8);
            // a vignette every 20 ticks while the viewer stands inside the held dome, stronger near the end
            if (in && age > held && age < life - 4 && (age - (int) held) % 20 == 0)
                Screen.vignette(0x1A0A30).strength(age > life - 30 ? 0.35f : 0.22f).time(3, 12, 5).play();
            // Fires once at the end of life. The 16-tick tail keeps the effect drawing while the
            // collapse plays out.
            if (age == life) { // the collapse
                Screen.burst(0xFF6E9A).at(pos, R + 8).strength(0.45f).time(0, 1, 3).play();
                if (in) Shake.add(v, 1.4f, 12);
                CharybdisFx.quake(pos, R + 6, 0.9f, 10); // the dome comes down with weight
            }
        }

        /**
         * A small vertical tear drawn as layered billboarded sprites: a dark body, a pale rim and a
         * bright core, with a soft glow around it. {@code open} scales its size and opacity.
         */
        private void tear(Draw d, Vec3 c, float open) {
            if (open <= 0.01f) return;
            float hh = 2.6f * open;
            float hw = hh * 0.55f;

            d.alpha(Tex.RIFT).sprite(c.x, c.y, c.z, hw * 1.05f, hh * 1.05f, 0, Tex.FULL, Draw.argb(0.7f * open, 0x07040C));
            d.add(Tex.RIFT).sprite(c.x, c.y, c.z, hw * 1.1f, hh * 1.1f, 0, Tex.FULL, Draw.argb(0.35f * open, 0xCDB0FF));
            d.add(Tex.RIFT).sprite(c.x, c.y, c.z, hw, hh, 0, Tex.FULL, Draw.argb(0.95f * open, 0xEDE6FF));
            d.add(Tex.GLOW).sprite(c, hh * 2.2f, 0, Draw.argb(0.18f * open * EvolvedFxA.nearFade(d, c, 1f, 3f), 0xCDB0FF));
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 g = pos.add(0, 0.05, 0);
            Vec3 from = leftAt != null ? leftAt : pos.add(dir); // the first tear stays where it was cast
            // With step 16, the tear reaches full size at tick 11.2 and is gone by tick 22.
            float to = Draw.ramp(time, 0, step * 0.7f) * (1f - Draw.ramp(time, step, step + 6f)); // gone soon after the dome starts to open
            Entity e = entity();
            // The upper tear sits at least 2.5 above the centre and rises with the caster if the
            // caster stands higher.
            double lift = e != null ? Math.max(2.5, e.getY() - pos.y + 2.5) : 2.5;
            tear(d, from.add(0, 2.5, 0), to); // the tear at the cast point
            tear(d, pos.add(0, lift, 0), to * Draw.ramp(time, 3, step)); // the tear above the caster, a little later

            if (time < step + 2) {
                d.alpha(Tex.GLOW).ground(g, 2.4f * Draw.ramp(time, 0, step), 0, Draw.argb(0.4f * to, 0x140A26));
                GroundBurst.puffs(d, seed + 3, pos, time, 0, step, 0.3f, 2.4f, 6, 0x8E806A, 0.5f * to); // dust pools at the centre
            }
            float open = Draw.easeOut(Draw.ramp(time, step, held));
            float collapse = Draw.easeIn(Draw.ramp(time, life, life + 5));
            // Fades between 3 ticks and 16 ticks after the end of life, matching the tail.
            float gone = 1f - Draw.ramp(time, life + 3, life + tail());
            // This return also skips the collapse section below once the fade has finished.
            if (open <= 0.01f || gone <= 0.01f) return;
            float warn = Draw.ramp(time, life - 30, life); // the last 30 ticks before the collapse
            // The pulse stays between 0.3 and 1. Its rate climbs from 0.15 to 0.75 radians per
            // tick as the warning builds.
            float pulse = 0.65f + 0.35f * Mth.sin(time * (0.15f + 0.6f * warn)); // beats faster as the end nears
            int rimC = Draw.lerpRgb(0xEDE6FF, 0xFF6E9A, warn); // the warning shifts the rim colour
            // The radius shrinks to zero over the 5 ticks after the end of life.
            float r = R * open * (1f - collapse);

            // sparkles rising along the rim
            for (int i = 0; i < 40; i++) {
                float ang = (i + 0.6f * rand(i, 20)) * Mth.TWO_PI / 40f;
                float f = ((time * 0.03f) + rand(i, 21)) % 1f;
                Vec3 p = g.add(Mth.cos(ang) * r, 0.15 + 1.4 * f, Mth.sin(ang) * r);
                float near = EvolvedFxA.nearFade(d, p, 1f, 2.5f); // fade out close to the camera
                if (near <= 0f) continue;
                d.add(Tex.SPARKLE).sprite(p, 0.3f + 0.15f * pulse, time * 0.1f + i, Draw.argb((0.55f + 0.4f * pulse) * gone * Draw.hump(f) * near, rimC));
            }
            // hex pattern over the floor
            d.add(Tex.HEX).ground(g.add(0, 0.01, 0), r, time * 0.004f, Draw.argb(0.22f * gone * (0.7f + 0.3f * pulse), 0xCDB0FF));
            // a dark wash inside the dome in daylight
            if (day > 0.01f) d.alpha(Tex.GLOW).ground(g, r, 0, Draw.argb(0.25f * day * gone, 0x140A26));

            // smoke drawn inward toward the centre during the hold
            if (time >= held) {
                for (int i = 0; i < 18; i++) {
                    float f = ((time - held) / 30f + rand(i, 22)) % 1f;
                    float ang = rand(i, 23) * Mth.TWO_PI;
                    // Smoke closes in from the rim to the centre over each 30-tick cycle. Puffs
                    // nearer than 0.6 are dropped rather than piled on the centre.
                    float rr = r * (1f - Draw.easeIn(f));
                    if (rr < 0.6f) continue;
                    Vec3 p = g.add(Mth.cos(ang) * rr, 0.15 + 0.3 * rand(i, 24), Mth.sin(ang) * rr);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.4f * (1f - f), ang + i, 3 + i % 6, Draw.lerpRgb(0x8E806A, rimC, 0.4f), 0.35f * Draw.hump(f) * gone);
                }
            }

            // the dome's wireframe: meridians and latitude rings over the hemisphere, reddening with the warning
            double h = R * 0.55 * open * (1f - collapse);
            Mesh wire = d.add(Tex.BEAM);
            for (int m = 0; m < 10; m++) {
                float ang = m * Mth.TWO_PI / 10f + time * 0.003f;
                Vec3 prev = null;
                // Seventeen points give 16 segments from the ground up to the apex. The first
                // point only seeds prev.
                for (int s = 0; s <= 16; s++) {
                    float u = s / 16f;
                    float th = u * Mth.HALF_PI;
                    double wob = 1 + 0.03 * Mth.sin(time * 0.2f + m + s * 0.7f);
                    Vec3 p = g.add(Mth.cos(ang) * Mth.cos(th) * r * wob, Mth.sin(th) * h, Mth.sin(ang) * Mth.cos(th) * r * wob);
                    if (prev != null) {
                        int cc = Draw.argb(0.3f * gone * (0.6f + 0.4f * pulse) * EvolvedFxA.nearFade(d, p, 1.2f, 3f),
                                Draw.lerpRgb(rainbow(m / 10f + time * 0.01f), rimC, 0.5f + 0.5f * warn));
                        wire.line(prev, p, 0.045f, Tex.FULL, true, cc, cc);
                    }
                    prev = p;
                }
            }
            for (int q = 1; q <= 3; q++) { // latitude rings
                // Latitude rings at 22.5, 45 and 67.5 degrees, leaving out the ground and the
                // apex.
                float th = q / 4f * Mth.HALF_PI;
                Vec3 prev = null;
                // Point 40 lands back on point 0, which closes the ring.
                for (int s = 0; s <= 40; s++) {
                    float ang = s * Mth.TWO_PI / 40f - time * 0.004f * q;
                    Vec3 p = g.add(Mth.cos(ang) * Mth.cos(th) * r, Mth.sin(th) * h, Mth.sin(ang) * Mth.cos(th) * r);
                    if (prev != null) {
                        int cc = Draw.argb(0.22f * gone * pulse * EvolvedFxA.nearFade(d, p, 1.2f, 3f), Draw.lerpRgb(0xCDB0FF, rimC, warn));
                        wire.line(prev, p, 0.035f, Tex.FULL, true, cc, cc);
                    }
                    prev = p;
                }
            }

            // the collapse: a dark core that shrinks, a flash and a ground burst
            float since = time - life;
            if (since >= 0) {
                // The core shrinks from size 3 to nothing between 3 and 10 ticks after the end of
                // life.
                d.dark(Tex.VOID_CORE).sprite(g.add(0, 1.2, 0), 3f * (1f - Draw.ramp(since, 3, 10)), 0, Draw.argb(0.9f * gone, 0x07040C));
                EpicB.peak(d, g.add(0, 1.2, 0), since - 3, 2.5f, 0xFF6E9A, 1f);
                // The ground burst starts 3 ticks after the collapse begins, in step with the peak
                // flash.
                if (since > 3) GroundBurst.burst(d, seed + 9, g, R * 0.6f, since - 3, 30, 0x8E806A, 0.8f, true);
            }
        }
    }

    /**
     * The sky portal the meteors fall from: a dark spinning disc with rainbow rings and rocks hanging
     * under it, opening over {@code call} ticks and closing after its life.
     */
    static final class PeliodMeteorSky extends Effect {
        private final float call = param > 0 ? param : 24;
        private final float R = size > 1 ? size : 10;

        PeliodMeteorSky(Vfx.CueS2C c) {
            super(c);
            // The middle timing value is clamped to at least 1, so a life no longer than call
            // still gives a valid hold.
            Screen.gloom(0x120A1E).at(pos, 72).strength(0.15f).time((int) call, Math.max(1, life - (int) call), 20).play();
        }

        @Override protected int tail() { return 20; }

        @Override protected void update() {
            // Centred 28 below the portal so it is felt on the ground rather than at the disc.
            if (age == (int) call) CharybdisFx.quake(pos.subtract(0, 28, 0), 60f, 0.4f, 12); // felt on the ground below
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            // Opens with an ease over call ticks and closes over the 20-tick tail after its life.
            float open = Draw.easeOut(Draw.ramp(time, 0, call)) * (1f - Draw.ramp(time, life, life + tail()));
            if (open <= 0.01f) return;
            float r = R * open;
            float spin = time * 0.01f;
            // stacked discs turning at different speeds and directions
            d.alpha(Tex.VOID_DISC).flat(pos, Draw.UP, r * 1.1f, spin, Tex.FULL, Draw.argb(0.75f * open, 0x07040C));
            d.dark(Tex.VOID_CORE).flat(pos.add(0, -0.05, 0), Draw.UP, r * 0.8f, -spin, Tex.FULL, Draw.argb(0.9f * open, 0x07040C));
            d.add(Tex.VOID_SWIRL).flat(pos.add(0, -0.1, 0), Draw.UP, r, spin * 2, Tex.FULL, Draw.argb(0.45f * open, 0x4A2280));
            // The rotation comes from the seed, so each portal's cracks keep a fixed angle.
            d.add(Tex.CRACK_GLOW).flat(pos.add(0, -0.12, 0), Draw.UP, r * 1.5f, rand(0, 1) * 6f, Tex.FULL, Draw.argb(0.5f * open, 0xFF7A2E));
            // two rings whose colours march through the rainbow
            for (int k = 0; k < 2; k++) {
                int col = rainbow(k * 0.5f + time * 0.01f);
                d.add(Tex.RING_SOFT).flatRing(pos.add(0, -0.15, 0), Draw.UP, r * (0.92f + 0.12f * k), r * (1.05f + 0.12f * k), 48, 0, 2, spin * 3, Draw.argb(0, col), Draw.argb(0.6f * open, col));
            }
            d.add(Tex.GLOW).sprite(pos, r * 2.2f, 0, Draw.argb(0.2f * open, 0xFF7A2E));
            // rocks hanging under the disc
            for (int i = 0; i < 8; i++) {
                float ang = i * Mth.TWO_PI / 8f + rand(i, 2) + spin;
                float rr = r * (0.3f + 0.5f * rand(i, 3));
                Vec3 p = pos.add(Mth.cos(ang) * rr, -0.6 - 1.2 * rand(i, 4), Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.6f + 0.5f * rand(i, 5), time * 0.02f + i, GiantFx.bareRock(i), 0x9A8A7A, open);
            }
        }
    }

    /**
     * A single falling meteor: a warning glow grows on the ground for {@code warn} ticks, the stone
     * falls over the last 14 of them, then it strikes with a crater, a flash and debris.
     */
    public static final class PeliodMeteor extends Effect {
        private static final int FALL = 14;
        /**
         * Ticks from the cue to impact, 30 by default. The stone falls during the last 14 of them,
         * so with 30 it is in the air for ages 16 to 29.
         */
        private final float warn = param > 0 ? param : 30;
        private final float r = size > 0.5f ? size : 3;
        private @Nullable Debris debris;
        private boolean struck;

        PeliodMeteor(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 14; }

        /** the impact point */
        private Vec3 hitAt() {
            return pos;
        }

        // the highest falling Peliod meteor this tick, relative to its impact point
        private static long fallingTick = Long.MIN_VALUE;
        private static double fallingHeight = -1;
        private static Vec3 fallingAt = Vec3.ZERO;

        /** Height the stone is above the drop point this tick, or -1 if none is falling. */
        public static double fallingHeight(@Nullable ClientLevel level) {
            // Allows a one-tick lag, so a reading taken before this tick's meteors have updated
            // still sees last tick's height. Otherwise it returns -1.
            return (level != null && level.getGameTime() - fallingTick <= 1) ? fallingHeight : -1;
        }

        /** Where the highest falling stone was last seen mid-fall. */
        public static Vec3 fallingAt() {
            // This is never reset, so it keeps the last stone's position after every fall has
            // ended.
            return fallingAt;
        }

        @Override protected void update() {
            // the stone falls in the last 14 ticks of the warning
            if (level != null && age >= warn - 14 && age < warn) {
                // Offset from the impact point: dir when it is at least 1 long, otherwise 4, 22,
                // 2. This start must match the one in render so the published height matches the
                // drawn stone.
                Vec3 start = pos.add(dir.lengthSqr() < 1 ? new Vec3(4, 22, 2) : dir);
                Vec3 c = start.lerp(pos.add(0, 1, 0), Draw.easeIn(Draw.ramp(age, warn - 14, warn)));
                long now = level.getGameTime();
                if (now != fallingTick) { fallingTick = now; fallingHeight = -1; }
                if (c.y - pos.y > fallingHeight) { fallingHeight = c.y - pos.y; fallingAt = c; } // the highest one wins
            }
            // The struck flag keeps the debris, flash, shake and lingering cracks to a single
            // trigger on the first tick at or after the warning.
            if (age >= warn && !struck) {
                struck = true;
                Vec3 h = hitAt();
                debris = new Debris(level, h, seed, 22, 0.3f, 0.6f, 0.26f);
                Impact.art(h.add(0, 0.6, 0), 0xFF7A2E);
                Shake.add(h, 0.9f, 8);
                Linger.at(h, r).cracks(0xFF7A2E).smoke(0x8E806A).seconds(4).seed(seed).play();
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Vec3 h = hitAt();
            Vec3 g = h.add(0, 0.06, 0);
            float k = Draw.ramp(time, 0, warn); // the warning swells over the whole wait
            // Fades in over 3 ticks and out over the 3 ticks after landing.
            float wa = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, warn, warn + 3)); // fades out as the stone lands
            if (wa > 0.01f) {
                // the growing glow marks where it will hit
                d.alpha(Tex.GLOW).ground(g, r * (0.3f + 0.7f * k), 0, Draw.argb((0.3f + 0.4f * k) * wa, 0x0A0604));
                GroundBurst.puffs(d, seed + 2, h, time, warn * 0.3f, warn * 0.7f, r * 0.2f, r, 8, 0x8E806A,
                        (0.25f + 0.35f * k) * wa);
            }
            // the falling stone
            Vec3 start = pos.add(dir.lengthSqr() < 1 ? new Vec3(4, 22, 2) : dir);
            float u = Draw.easeIn(Draw.ramp(time, warn - 14, warn));
            if (time >= warn - 14 && time < warn) {
                Vec3 c = start.lerp(g.add(0, 1, 0), u);
                // the stone tumbles as it heads for its mark
                Vec3 way = g.subtract(start).normalize();
                // When the path is straight down, the cross product with UP is zero, so a fixed X
                // axis stands in for the tumble axis.
                Vec3 ax = EpicC.turn(way.cross(Draw.UP).lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : way.cross(Draw.UP).normalize(), way, time * 0.3f);
                Vec3 ay = EpicC.turn(Draw.UP, ax, time * 0.4f);
                float s = 0.75f + 0.25f * rand(0, 2);
                // the stone's body, skipped when it is right at the camera
                if (c.distanceTo(d.cam) > 2) {
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c, ax, ay, 1.0f * s, 0.8f * s, 0.9f * s, 0xFFFFFF, 1f);
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c.add(ay.scale(0.45 * s)), ay, ax, 0.75f * s, 0.6f * s, 0.7f * s, 0xE8DCCC, 1f);
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c.subtract(ax.scale(0.5 * s)), ax.add(ay), ay, 0.6f * s, 0.5f * s, 0.65f * s, 0xD8CCBC, 1f);
                }
                Vec3 face = c.add(way.scale(0.9 * s));
                d.add(Tex.GLOW).sprite(face, 2.2f * s, 0, Draw.argb(0.65f, 0xFF7A2E));
                d.add(Tex.BEAM_CORE).line(face, c.subtract(way.scale(5)), 0.9f * s, Tex.FULL, true, Draw.argb(0.55f, 0xFF7A2E), Draw.argb(0, 0x2A0C04));
                for (int j = 1; j < 8; j++) { // the smoke it leaves behind it
                    // Each trail puff sits 0.05 of the path further back per step, clamped to the
                    // start point early in the fall.
                    float uj = Math.max(0, u - j * 0.05f);
                    Vec3 p = start.lerp(g.add(0, 1, 0), uj);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.9f + 0.25f * j, j + time * 0.05f, Math.min(15, j * 2), 0x8E806A, 0.5f * (1 - j / 8f));
                }
            }
            // the impact: a crater, an orange flash and the debris settling
            float t = time - warn;
            // Nothing below this point draws before impact.
            if (t < 0) return;
            // Runs for the rest of the effect plus its tail. For example, life 60, warn 30 and
            // tail 14 give 44 ticks.
            GroundBurst.burst(d, seed, h, r, t, life - (int) warn + tail(), 0x8E806A, 0.9f, false);
            d.add(Tex.CRACK_GLOW).ground(h.add(0, 0.05, 0), r * 0.95f, rand(0, 1) * 6f, Draw.argb(0.8f * (1 - Draw.ramp(t, 0, 16)), 0xFF7A2E));
            Paint.flash(d, h.add(0, 0.4, 0), r * 0.45f, 0xFF7A2E, 1 - Draw.ramp(t, 0, 5));
            EpicB.peak(d, h.add(0, 0.8, 0), t, 1.8f, 0xFFDC96, 1f);
            if (debris != null) debris.draw(d, t, 1f); // chunks settle where they fell
        }
    }
}
