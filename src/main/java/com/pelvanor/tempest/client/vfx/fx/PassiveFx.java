/*
 * Builds client-side visuals for passive-skill cues: create turns the cue's numeric param into one
 * of the nested effect classes, and each class redraws itself every frame in render from the cue's
 * time, life, color, seed and entity. Body-anchored effects extend OnBody, which fixes the cue
 * position's offset from the entity middle on the first frame so later frames follow the entity.
 * Many effects scale their alpha by EpicC.near so they thin out close to the camera, and several
 * skip drawing when the view is inside the entity. Tunnel draws nothing itself and starts screen
 * effects when built, while Trails reads trail points from PassiveClient on every frame.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.skill.PassiveClient;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Passive skill cues, each its own class. */
final class PassiveFx {

    /**
     * No instances; only the static factory and the nested classes are used.
     */
    private PassiveFx() {}

    /**
     * The param is cast to int and switched on: 0 and 11 share Regen and differ only in the regrow
     * flag, and any value outside 0 to 12 returns null, so no effect is made.
     */
    static @Nullable Effect create(Vfx.CueS2C c) {
        return switch ((int) c.param()) {
            case 0  -> new Regen(c, false);
            case 1  -> new SpellBreak(c);
            case 2  -> new Scales(c);
            case 3  -> new Corrode(c);
            case 4  -> new Seams(c);
            case 5  -> new Sonar(c);
            case 6  -> new Thread(c);
            case 7  -> new Glyph(c);
            case 8  -> new Tunnel(c);
            case 9  -> new Flex(c);
            case 10 -> new Trails(c);
            case 11 -> new Regen(c, true);
            case 12 -> new Sheen(c);
            default -> null;
        };
    }

    /** An effect placed on its entity's body, or at the cue position when there is no entity. */
    private abstract static class OnBody extends Effect {
        /**
         * Null until at() first runs with an entity; after that it is never recomputed, so the
         * spot keeps its first-frame offset in world axes as the entity moves.
         */
        private @Nullable Vec3 offset;

        OnBody(Vfx.CueS2C c) { super(c); }

        /** World spot; for an entity the offset from its middle at first render is re-applied
            so the spot moves with it. */
        Vec3 at(Draw d) {
            var e = entity();
            // Without an entity the fixed cue position is used and no offset is stored.
            if (e == null) return pos;
            var mid = middle(e, d, pos);
            // Taken from the first frame's middle only.
            if (offset == null) offset = pos.subtract(mid);
            return mid.add(offset);
        }

        /** Outward normal from the entity's middle, or toward the camera when too close to it. */
        Vec3 outward(Draw d, Vec3 at) {
            var e = entity();
            var mid = middle(e, d, pos);
            var n = at.subtract(mid);
            // A squared length under 1e-4 means the spot is within 0.01 of the middle, too short a
            // vector to normalize reliably, so the direction to the camera is used instead.
            return n.lengthSqr() < 1e-4 ? EpicC.toCam(d, at) : n.normalize();
        }
    }

    // Steady recovery and regrowth share one effect; regrowth is stronger and ends in a flash.
    static final class Regen extends Effect {
        /**
         * When set, draws three bands instead of two, with stronger alpha, a gloss sphere that
         * grows and a closing flash.
         */
        private final boolean regrow;

        Regen(Vfx.CueS2C c, boolean regrow) { super(c); this.regrow = regrow; }

        @Override
        protected void render(Draw d) {
            var e = entity();
            if (e == null || viewedFromInside(d, e)) return;
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            var feet = feet(e, d, pos);
            float h = e.getBbHeight();
            float r = e.getBbWidth() * 0.62f;
            // The closeness fade is measured at the body's middle, so every layer below fades
            // together.
            float on = EpicC.near(d, feet.add(0, h * 0.5, 0), 1f, 2.5f);

            // Bands of light rising from feet to crown.
            int tubes = regrow ? 3 : 2;
            for (int k = 0; k < tubes; k++) {
                // Each band starts later and runs faster than life: band 0 spans t 0 to 0.8 and
                // band 1 spans 0.144 to 0.944, while band 2 starts at 0.288 and is cut off at bt
                // 0.89 when t reaches 1.
                float bt = Draw.clamp01(t * 1.25f - k * 0.18f);
                // Bands outside their own span are skipped, so no zero-alpha geometry is drawn.
                if (bt <= 0 || bt >= 1) continue;
                float a = Draw.hump(bt) * (regrow ? 0.7f : 0.45f) * on;
                // The band centre climbs from 8% to 92% of the body height.
                var c = feet.add(0, h * (0.08 + 0.84 * Draw.easeInOut(bt)), 0);
                // Half-height of a band, never below 0.12 so bands stay visible on short entities.
                float bh = Math.max(0.12f, h * 0.09f);
                var lo = c.add(0, -bh, 0);
                // Two tubes meet at c, the lower fading in upward and the upper fading out, which
                // gives one soft band 2 * bh tall centred on c.
                d.add(Tex.STREAM).tube(lo, Draw.UP, bh, r * 1.02f, r * 1.04f, 24,
                    1, time * 0.04f, 2f, 0, 1, Draw.argb(0, color),
                    Draw.argb(0.8f * a, color), 0);
                d.add(Tex.STREAM).tube(c, Draw.UP, bh, r * 1.04f, r * 1.02f, 24,
                    1, time * 0.04f, 2f, 0, 1, Draw.argb(0.8f * a, color),
                    Draw.argb(0, color), 0);
                // A faint shell around each band.
                d.alpha(Tex.STREAM).tube(lo, Draw.UP, bh * 2, r, r, 24, 1,
                    0, 2f, 0, 1, Draw.argb(a * 0.25f, 0x0A3A2A),
                    Draw.argb(a * 0.25f, 0x0A3A2A), 0);
                // A thin glowing ring marks the band's centre line.
                EpicA.torus(d, d.add(Tex.ENERGY), c, Draw.UP, r * 1.05f, 0.03f,
                    24, 3, time * 0.04f, 2f,
                    Draw.argb(a, Draw.whiter(color, 0.3f)), 0.5f);
            }

            // Gloss over the body.
            float glossA = (regrow ? 0.5f : 0.22f) * Draw.hump(t) * on;
            // Radius is the larger of r and 0.45 of the height; for regrowth it scales from 0.85
            // toward 1.05 of that, otherwise it stays at 0.8.
            d.add(Tex.ENERGY).sphere(feet.add(0, h * 0.5, 0),
                Math.max(r, h * 0.45f) * (regrow ? 0.85f + 0.2f * Draw.easeOut(t) : 0.8f),
                10, 20, false, time * 0.02f, 2f, time * 0.015f, 1.5f,
                Draw.argb(glossA, Draw.whiter(color, 0.25f)), 0.97f);

            // The flash fades to nothing once time reaches 6.
            if (regrow) Paint.flash(d, feet.add(0, h * 0.5, 0), h * 0.7f,
                Draw.whiter(color, 0.5f),
                0.5f * (1f - Draw.ramp(time, 0, 6)) * on);
        }
    }

    /**
     * A hex ward patch at the hit spot, facing out from the body, growing from radius 0.25 toward
     * 0.6 while it fades, with shards sprayed outward.
     */
    static final class SpellBreak extends OnBody {
        SpellBreak(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            if (viewedFromInside(d, entity())) return;
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            var at = at(d);
            var n = outward(d, at);
            float on = EpicC.near(d, at, 1f, 2.5f);

            // The ward face blooms, then fades out.
            d.add(Tex.HEX).patch(at, n, 0.25f + 0.35f * Draw.easeOut(t), 2f, 0,
                Draw.argb(0.7f * (1 - t) * on, color));
            // The glow is gone once time reaches 4.
            d.add(Tex.GLOW).sprite(at, 0.35f, 0,
                Draw.argb(0.4f * (1f - Draw.ramp(time, 0, 4)) * on,
                    Draw.whiter(color, 0.5f)));

            // Shards thrown off the broken ward.
            Paint.burst(time, 6, 8f, 0.5f, seed, (i, f, age) -> {
                // Each shard's direction is the outward normal plus 0.8 of a direction drawn from
                // seed and index, then renormalized, so shards spray roughly outward and each
                // keeps its direction from frame to frame.
                var v = n.add(Draw.dir(seed, i).scale(0.8)).normalize();
                Paint.along(d, Tex.STREAK, true, at.add(v.scale(0.08 + 0.12 * age)), v,
                    0.08f, 0.02f, Draw.whiter(color, 0.4f), (1f - f) * on);
            });
        }
    }

    /**
     * A moving sheen over the whole body plus a flare at the anchored spot.
     */
    static final class Sheen extends OnBody {
        Sheen(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            var e = entity();
            if (e == null || viewedFromInside(d, e)) return;
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            var at = at(d);
            var mid = middle(e, d, pos);
            float on = EpicC.near(d, at, 1f, 2.5f);
            // Radius is 0.58 of the larger bounding-box side, so the sphere wraps the body.
            float r = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.58f;

            // Shifting sheen over the body and a flare at the spot.
            d.add(Tex.ENERGY).sphere(mid, r, 10, 20, false, 0, 1, -time * 0.12f,
                0.6f, Draw.argb(0.35f * Draw.hump(t) * on, 0xE8F0F4), 0.995f);
            // The flare scales from 0.3 toward 0.5 while fading out over life.
            d.add(Tex.FLARE).sprite(at, 0.5f * (0.6f + 0.4f * Draw.easeOut(t)),
                time * 0.1f, Draw.argb(0.55f * (1 - t) * on, 0xF4F8FF));
        }
    }

    static final class Scales extends OnBody {
        Scales(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            var e = entity();
            if (e == null || viewedFromInside(d, e)) return;
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            // size selects the mode: 1 or more covers the whole body, anything smaller draws a
            // small patch at the hit spot.
            if (size >= 1f) {
                // Full size: scales cover the whole body and flash where the hit landed.
                var mid = middle(e, d, pos);
                float r = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.6f;
                float on = EpicC.near(d, mid, 1f, 2.5f);
                d.add(Tex.DRAGON_SCALES).sphere(mid, r, 12, 24, false, 0, 3, 0, 3,
                    Draw.argb(0.55f * Draw.hump(t) * on, color), 0.9f);
                var from = pos.subtract(mid);
                // The cue position is projected onto the sphere along its direction from the
                // middle; with mid (0,1,0), pos (1,1,0) and r 0.6 the flash lands at (0.6,1,0),
                // and a cue within 0.01 of the middle flashes at the middle itself.
                var hit = from.lengthSqr() < 1e-4 ? mid : mid.add(from.normalize().scale(r));
                Paint.flash(d, hit, 0.6f, Draw.whiter(color, 0.6f),
                    0.6f * (1f - Draw.ramp(time, 0, 4)) * on);
                return;
            }
            // The small mode uses the OnBody anchor so the patch follows the entity.
            var at = at(d);
            var n = outward(d, at);
            float on = EpicC.near(d, at, 1f, 2.5f);
            d.add(Tex.DRAGON_SCALES).patch(at, n, 0.3f, 1.5f, 0,
                Draw.argb(0.6f * (1 - t) * on, color));
            // Lifted 0.05 along the normal so the sparkle sits off the patch.
            d.add(Tex.SPARKLE).sprite(at.add(n.scale(0.05)), 0.22f, time * 0.2f,
                Draw.argb(0.8f * (1 - t) * on, Draw.whiter(color, 0.7f)));
        }
    }

    /** Lingers past its life while the mark fades. */
    static final class Corrode extends OnBody {
        /**
         * A dark crack with a glowing rim at the spot, with smoke rising from it.
         */
        Corrode(Vfx.CueS2C c) { super(c); }

        @Override
        protected int tail() { return 10; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            var at = at(d);
            var n = outward(d, at);
            float on = EpicC.near(d, at, 1f, 2.5f);
            // Fades from mid-life to the end of the tail.
            float fade = 1f - Draw.ramp(time, life * 0.5f, life + tail());
            float rot = rand(0, 1) * Mth.TWO_PI;

            // A dark crack with a glowing rim.
            d.dark(Tex.CRACK).sprite(at, 0.32f, rot, Draw.argb(0.75f * fade * on, 0x3A2A08));
            d.add(Tex.CRACK_GLOW).sprite(at, 0.32f, rot,
                Draw.argb(0.55f * fade * Draw.hump(Math.min(1, t * 2)) * on, color));

            // Smoke rising off the mark.
            Paint.stream(time, 3f, 14f, life, (i, f, age) -> {
                // Smoke moves out along the normal and upward with age, scattered sideways by up
                // to 0.12 from seeded per-index values.
                var p = at.add(n.scale(0.04 + 0.03 * age))
                    .add(Draw.signed(seed, i, 2) * 0.12, 0.04 * age, Draw.signed(seed, i, 3) * 0.12);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.12f + 0.02f * age,
                    rand(i, 4) * 6f, (int) (f * 15), 0x8A7A3A, 0.35f * (1f - f) * on);
            });
        }
    }

    /**
     * Covers the whole body with glowing cracks under a darker shell; it needs an entity and draws
     * nothing without one.
     */
    static final class Seams extends Effect {
        Seams(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            var e = entity();
            if (e == null || viewedFromInside(d, e)) return;
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            var mid = middle(e, d, pos);
            float on = EpicC.near(d, mid, 1f, 2.5f);
            float r = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.56f;

            // Glowing cracks over the whole body under a dark layer.
            d.add(Tex.CRACK_GLOW).sphere(mid, r, 10, 18, false, rand(0, 1), 2, 0,
                2f, Draw.argb(0.4f * Draw.hump(t) * on, 0xE0603A), 0.98f);
            // The dark shell is 1% larger so it sits over the crack layer rather than crossing it.
            d.dark(Tex.ENERGY).sphere(mid, r * 1.01f, 10, 18, false, 0, 1, time * 0.02f,
                1f, Draw.argb(0.2f * Draw.hump(t) * on, 0x2A0A04), 0.99f);
        }
    }

    /** Rings expanding outward from the entity. */
    static final class Sonar extends Effect {
        Sonar(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            var e = entity();
            var c = middle(e, d, pos);
            float time = time(d);
            float on = EpicC.near(d, c, 1f, 2.5f);

            // Two rings, the second starting a little later.
            for (int k = 0; k < 2; k++) {
                // Each ring runs for life - 5: with life 20, ring 0 spans time 0 to 15 and ring 1
                // spans 5 to 20.
                float t = Draw.clamp01((time - k * 5) / (life - 5));
                if (t <= 0 || t >= 1) continue;
                // The radius grows from 0.4 to 2.0.
                float r = 0.4f + 1.6f * Draw.easeOut(t);
                d.add(Tex.RING_SHARP).sprite(c, r, 0,
                    Draw.argb(0.55f * (1 - t) * on, color));
            }
        }
    }

    /** A thread from the entity to its target. */
    static final class Thread extends Effect {
        Thread(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            var a = entity();
            var b = target();
            // Both ends are needed; with either missing nothing is drawn.
            if (a == null || b == null) return;
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            var from = middle(a, d, pos);
            var to = middle(b, d, pos);
            // In first person the near end is dropped 0.4 so the strand does not start at the
            // viewer's eye.
            if (viewedFromInside(d, a)) from = from.add(0, -0.4, 0);
            // Arcs upward at the middle, a little more for longer threads.
            var bend = from.lerp(to, 0.5).add(0, 0.25 + 0.1 * from.distanceTo(to) * 0.1, 0);
            float alpha = Draw.window(t, 0, 0.15f, 0.6f, 1) * 0.6f;
            // Animated strand along the curve.
            Paint.strand(d, Tex.BEAM, true, from, bend, to, 16,
                0.025f, color, alpha, time * 0.3f, 0.15f, 0.15f);
            // Glow at the target end.
            Paint.sprite(d, Tex.GLOW, true, to, 0.3f, 0, 0, color, alpha * 0.6f);
        }
    }

    static final class Glyph extends Effect {
        Glyph(Vfx.CueS2C c) { super(c); }

        /**
         * Makes ending(d) usable as a fade-out factor in render.
         */
        @Override
        protected boolean fadesOnEnd() { return true; }

        @Override
        protected void render(Draw d) {
            var e = entity();
            if (e == null) return;
            float time = time(d);
            // Opens over the first 8 time units and is scaled down again by ending(d).
            float open = Draw.easeOut(Draw.ramp(time, 0, 8)) * ending(d);
            // Yaw is blended between last and current rotation by partialTick so the glyph turns
            // smoothly between ticks.
            float yaw = Mth.lerp(d.partialTick, e.yRotO, e.getYRot()) * Mth.DEG_TO_RAD;
            // At yaw 0 this gives fwd (0,0,1) and right (-1,0,0).
            var right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            var fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            // First person: in front of the eye, off to the side and below; otherwise beside
            // the shoulder.
            Vec3 c;
            float r;
            if (viewedFromInside(d, e)) {
                c = e.getEyePosition(d.partialTick)
                    .add(fwd.scale(0.9)).add(right.scale(0.55)).add(0, -0.45, 0);
                // Smaller in first person because it sits much closer to the eye.
                r = 0.16f;
            } else {
                c = feet(e, d, pos).add(right.scale(e.getBbWidth() * 0.9))
                    .add(fwd.scale(0.25)).add(0, e.getBbHeight() * 0.62, 0);
                r = 0.28f;
            }
            var n = fwd.add(right.scale(0.3)).normalize(); // facing forward, tilted slightly to the side
            Paint.circle(d, Tex.CIRCLE_ARCANE, c, n, r * open, time * 0.06f, color, 0.65f * open);
            Paint.circle(d, Tex.CIRCLE_ARCANE, c, n, r * 0.6f * open, -time * 0.09f,
                Draw.whiter(color, 0.4f), 0.4f * open);
        }
    }

    /** Screen-space only: vignette and desaturation for the local player. */
    static final class Tunnel extends Effect {
        Tunnel(Vfx.CueS2C c) {
            super(c);
            // The screen effects run on their own timers.
            var mc = Minecraft.getInstance();
            // Screen effects start only when the cue's entity id matches the local player.
            if (mc.player != null && mc.player.getId() == c.entity()) {
                Screen.vignette(0x5A8AE0)
                    .strength(0.4f).time(1, 5, 10).play();
                Screen.desaturate(0.35f)
                    .time(1, 5, 10).play();
            }
        }

        /**
         * Left empty: all visible output comes from the screen effects started in the constructor.
         */
        @Override
        protected void render(Draw d) {}
    }

    /** A brief glow and ring on the body. */
    static final class Flex extends OnBody {
        /**
         * A soft glow at the anchored spot with a ring widening from 0.3 toward 0.9 while both
         * fade.
         */
        Flex(Vfx.CueS2C c) { super(c); }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            var at = at(d);
            float on = EpicC.near(d, at, 1f, 2.5f);

            d.add(Tex.GLOW).sprite(at, 0.45f + 0.35f * Draw.easeOut(t), 0,
                Draw.argb(0.35f * (1 - t) * on, color));
            d.add(Tex.RING_SOFT).sprite(at, 0.3f + 0.6f * Draw.easeOut(t), 0,
                Draw.argb(0.3f * (1 - t) * on, Draw.whiter(color, 0.3f)));
        }
    }

    /** Wisps and smoke along the trails kept by PassiveClient. */
    static final class Trails extends Effect {
        /**
         * Approximate cap on trail points drawn per frame across all trails.
         */
        private static final int BUDGET = 280;

        Trails(Vfx.CueS2C c) { super(c); }

        @Override
        protected boolean fadesOnEnd() { return true; }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float open = Draw.ramp(time, 0, 6) * ending(d);
            if (open <= 0) return;
            // One point budget over all trails, thinned by a shared stride.
            int total = 0;
            for (var t : PassiveClient.trails()) total += t.size();
            // Ceiling division: 600 points give a stride of (600 + 279) / 280 = 3, about 200
            // drawn, and with no points the stride stays 1.
            int stride = Math.max(1, (total + BUDGET - 1) / BUDGET);
            // Counts across all trails, so the stride keeps one phase instead of restarting in
            // each trail.
            int index = 0;
            for (var trail : PassiveClient.trails()) {
                int n = trail.size();
                int i = 0;
                Vec3 last = null;
                for (var pt : trail) {
                    i++;
                    if (index++ % stride != 0) continue;
                    // Points within 0.2 of the last drawn point are skipped; last moves only when
                    // a point is drawn.
                    if (last != null && last.distanceToSqr(pt) < 0.04) continue;
                    last = pt;
                    // With n 10, point 1 has age 0.9 and alpha 0.32 * 0.01 * open, while point 10
                    // has age 0 and full alpha 0.32 * open.
                    float age = 1f - i / (float) n; // near 1 at the front of the trail
                    float alpha = 0.32f * (1f - age) * (1f - age) * open;
                    // Seeded per point index, so each point sways on its own path.
                    float drift = Draw.noise(seed + i, time * 0.03f) * 0.08f;
                    var at = pt.add(drift, 0.12 + 0.04 * Mth.sin(time * 0.08f + i), -drift);
                    // The frame index cycles through 0 to 15 with time, offset by the point index.
                    Paint.sprite(d, Tex.WISP, true, at, 0.32f, i * 0.7f + time * 0.01f,
                        (int) (time * 0.15f + i) & 15, color, alpha * EpicC.near(d, at, 0.8f, 2f));
                    // A dimmer smoke puff 0.06 below each wisp, its frame fixed per index.
                    Paint.sprite(d, Tex.SMOKE, false, at.add(0, -0.06, 0), 0.26f, i * 1.3f,
                        (i * 3) & 15, 0x5A5040, alpha * 0.6f);
                }
            }
        }
    }
}
