package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Visuals for the daemon mob's cues: smoke, claw, feed, fire lance and nuclear flame. */
public final class DaemonMobFx {

    private static final int ASH = 0x3A332E;
    private static final int SMOKE_DARK = 0x120E18;
    private static final int SMOKE_VIOLET = 0x3A2A4E;
    private static final int EMBER = 0xFF8A3A;
    private static final int FIRE_HOT = 0xFFF2C8;
    private static final int FIRE = 0xFF6A1E;
    private static final int NUCLEAR_HOT = 0xFFFBEA;
    private static final int NUCLEAR = 0xFFC860;
    private static final int HEAT = 0xFF9A50;
    private static final int SOUL_PALE = 0xE8E0F4;

    private DaemonMobFx() {}

    /** Builds the local effect for a daemon cue, or {@code null} if it is not one of ours. */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        // Kinds outside this set return null so another builder can handle them.
        return switch (kind) {
            case DAEMON_SMOKE -> new Smoke(c);
            case DAEMON_CLAW -> new Claw(c);
            case DAEMON_FEED -> new Feed(c);
            case FIRE_LANCE -> new Lance(c);
            case FIRE_LANCE_FORM -> new LanceForm(c);
            case FIRE_LANCE_HIT -> new LanceHit(c);
            case NUCLEAR_GATHER -> new Gather(c);
            case NUCLEAR_FLAME -> new NuclearFlame(c);
            default -> null;
        };
    }

    // ------------------------------------------------------------------ shared helpers

    /** How close the camera is to a point (0 ... 1) for fading out puffs parked on us. */
    private static float near(Draw d, Vec3 p, float from, float to) {
        // Multiplied into alpha so sprites near the camera fade out instead of filling the view.
        return Draw.ramp((float) d.dist(p), from, to);
    }

    private static int tint(int color) {
        // A colour of 0 falls back to a fixed tint, so an uncoloured cue still shows.
        return color == 0 ? 0x9A8CB0 : color;
    }

    /** A bone anchor of a model, or a fallback point when no model is attached. */
    private static Vec3 bone(@Nullable Entity e, String name, Draw d, Vec3 fallback) {
        // With no entity, or no anchor of that name, the fallback is used. The fallback is always
        // computed by the caller, even when the bone exists.
        if (e == null) return fallback;
        BoneAnchors.Anchor a = BoneAnchors.get(e, name);
        return a != null ? a.pos(d.partialTick) : fallback;
    }

    // =====================================================================================
    //  Daemon smoke.  param: 0 = possess, 1 = emerge, 2 = unravel, anything else = host.
    // =====================================================================================

    static final class Smoke extends Effect {
        private final int mode;

        Smoke(Vfx.CueS2C c) {
            super(c);
            // Rounded, so a param of 0.6 picks emerge and 2.4 picks unravel. Only 3 gets the short
            // tail and the fade on end; any other unlisted value still renders as host but keeps
            // the 24-tick tail.
            mode = Math.round(c.param());
            // Only emerge shakes, and only once, when the effect is built.
            if (mode == 1) Shake.add(pos, 0.6f, 10);
        }

        @Override
        protected int tail() {
            return mode == 3 ? 10 : 24;
        }

        @Override
        protected boolean fadesOnEnd() {
            return mode == 3;
        }

        @Override
        protected void render(Draw d) {
            switch (mode) {
                case 0 -> possess(d);
                case 1 -> emerge(d);
                case 2 -> unravel(d);
                default -> host(d);
            }
        }

        /** Smoke pours off the caster and is sucked up into the host in a long arc. */
        private void possess(Draw d) {
            float time = time(d);
            int col = tint(color);
            Entity e = entity();
            Entity host = target();
            float h = Math.max(1f, size);
            Vec3 from = middle(e, d, pos);
            // Without a host, the stream starts and ends at the caster. The bend still lifts it: h
            // = 1 and 4 blocks apart put the bend 1.15 above the midpoint.
            Vec3 to = host == null ? from : middle(host, d, from);
            // The stream arcs up over the two of them.
            Vec3 bend = from.lerp(to, 0.5)
                    .add(0, h * 0.35 + from.distanceTo(to) * 0.2, 0);
            Vec3 feet = feet(e, d, pos);
            // The body empties as the smoke streams off it.
            float off = Draw.ramp(time, 2, life);

            // Leaking off the body for the whole wind-up.
            Paint.stream(time, 0.25f, 12, life, (i, f, age) -> {
                // Early on, off is below 0.15, so puffs start in the top 15% of the body (h = 2
                // gives y 1.7 to 2). By the end of life off is 1 and they come from anywhere
                // between 0 and h.
                float y = h * (1f - rand(i, 1) * Math.max(0.15f, off));
                Vec3 p = feet.add(signed(i, 2) * 0.6, y + f * 0.8, signed(i, 3) * 0.6);
                float a = Draw.hump(f) * near(d, p, 1f, 2.5f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 0.6f * f, rand(i, 4) * 6, (int) (f * 15), SMOKE_DARK, 0.7f * a);
                if (i % 3 == 0)
                    Paint.sprite(d, Tex.WISP, true, p, 0.4f, rand(i, 5) * 6, (int) (f * 15), col, 0.5f * a);
            });

            // The stream being pulled into the host.
            Paint.stream(time, 0.18f, 10, life, (i, f, age) -> {
                float k = Draw.easeIn(f);
                // easeIn speeds the smoke up as it nears the host. The jitter shrinks with (1 - k)
                // so every puff meets exactly at the host.
                Vec3 p = Paint.curve(from, bend, to, k)
                        .add(signed(i, 6) * 0.3 * (1 - k), signed(i, 7) * 0.3 * (1 - k), signed(i, 8) * 0.3 * (1 - k));
                // Fades in over the first 10% of each puff's life and out over the last 15%.
                float a = Draw.ramp(f, 0, 0.1f) * (1f - Draw.ramp(f, 0.85f, 1f));
                a *= near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.9f - 0.4f * k, rand(i, 9) * 6, (int) (f * 15), SMOKE_VIOLET, 0.75f * a);
                Paint.sprite(d, Tex.WISP, true, p, 0.45f - 0.2f * k, rand(i, 10) * 6, (int) (f * 15), col, 0.6f * a);
            });
            // A flash on the host as the smoke sinks in.
            if (host != null && time > life * 0.5f) {
                Paint.flash(d, to, 1.2f, col, 0.4f * Draw.window(time, life * 0.5f, life * 0.8f, life, life + 6));
            }
        }

        /** A plume of smoke bursting up out of the ground. */
        private void emerge(Draw d) {
            float time = time(d);
            int col = tint(color);
            float h = Math.max(1f, size);
            Paint.flash(d, pos.add(0, 1, 0), 2.2f, col, 0.7f * (1f - Draw.ramp(time, 0f, 6f)));
            GroundBurst.puffs(d, seed + 5, pos, time, 0, 14f, 0.5f, 5f, 10, SMOKE_VIOLET, 0.55f);
            // The visible plume: a wide column that rises and thins out.
            Paint.burst(time, 28, 26f, 6f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                float up = h * Draw.easeOut(f) * (0.4f + 0.6f * rand(i, 1));
                // The plume widens from 0.4 to 2 blocks out over its life. Its height scales with
                // h, at 40 to 100% per puff.
                Vec3 p = pos.add(dv.x * (0.4 + 1.6 * f), 0.4 + up, dv.z * (0.4 + 1.6 * f));
                float a = Draw.hump(f) * near(d, p, 1f, 3f);
                Paint.sprite(d, Tex.SMOKE_PLUME, false, p, 1f + 1.4f * f, rand(i, 2) * 6, (int) (f * 15), SMOKE_DARK, 0.75f * a);
                if (i % 2 == 0)
                    Paint.sprite(d, Tex.WISP, true, p, 0.6f, rand(i, 3) * 6, (int) (f * 15), col, 0.55f * a);
            });
            // Sparks thrown out of the plume, falling back as they go.
            Paint.burst(time, 16, 14f, 2f, seed + 7, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed + 7, i);
                // A drop of 0.6*f² bends the sparks down. At the end they are 3.5 out and 0.6
                // lower.
                Vec3 p = pos.add(0, 1, 0).add(dv.scale(f * 3.5)).add(0, -0.6 * f * f, 0);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0,
                        Draw.argb((1f - f) * near(d, p, 0.6f, 1.5f), col));
            });
        }

        /** The body breaking up into rising smoke and embers. */
        private void unravel(Draw d) {
            float time = time(d);
            int col = tint(color);
            float h = Math.max(1f, size);
            Entity e = entity();
            Vec3 feet = feet(e, d, pos);
            Paint.flash(d, feet.add(0, h * 0.45, 0), h * 0.7f, col,
                    0.45f * (1f - Draw.ramp(time, 0f, 8f)));
            Paint.burst(time, 40, 30f, 8f, seed, (i, f, age) -> {
                // Rises off the body and pulls apart as it goes.
                float y = h * rand(i, 1);
                // Uses the same random as the height above, so the spread peaks mid-body: rand 0.5
                // gives w = 0.75, while rand 0 or 1 (feet or head) gives 0.25.
                float w = 0.25f + 0.5f * (1f - Math.abs(rand(i, 1) - 0.5f) * 2f);
                Vec3 p = feet.add(
                        signed(i, 2) * w + signed(i, 3) * f * 0.8,
                        y + f * 2.2,
                        signed(i, 4) * w + signed(i, 5) * f * 0.8);
                float a = Draw.hump(f) * near(d, p, 1f, 2.5f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + 1.2f * f, rand(i, 6) * 6, (int) (f * 15),
                        i % 3 == 0 ? SMOKE_VIOLET : SMOKE_DARK, 0.7f * a);
                // Every other puff carries a spark. Every fourth puff's spark is ember-coloured.
                if (i % 2 == 0)
                    d.add(Tex.SPARK).sprite(p.add(0, 0.3, 0), 0.07f, 0,
                            Draw.argb(a, i % 4 == 0 ? EMBER : col));
            });
        }

        /** Glowing eyes and smoke drifting off a possessed host while it lives. */
        private void host(Draw d) {
            Entity e = entity();
            // Stops as soon as the host is gone or dead.
            if (e == null || !e.isAlive()) return;
            float time = time(d);
            float a = Draw.ramp(time, 0, 6) * ending(d);
            // Nothing is drawn while the camera is inside the host.
            if (viewedFromInside(d, e)) return;
            int col = tint(color);
            Vec3 eye = e.getEyePosition(d.partialTick);
            Vec3 fwd = e.getViewVector(d.partialTick);
            Vec3 side = fwd.cross(Draw.UP);
            // The cross product vanishes when looking straight up or down, so a fixed x axis is
            // used instead of normalising a zero vector.
            side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // The eyes never sit closer than 0.08 to the centre line. A width of 0.6 gives 0.096.
            float span = Math.max(0.08f, e.getBbWidth() * 0.16f);
            for (int s = -1; s <= 1; s += 2) {
                // Pushed half a body width plus 0.02 forward so the eyes sit in front of the face.
                Vec3 p = eye.add(fwd.scale(e.getBbWidth() * 0.5 + 0.02)).add(side.scale(s * span));
                d.add(Tex.GLOW).sprite(p, 0.28f, 0, Draw.argb(0.8f * a, col));
                d.add(Tex.GLOW_CORE).sprite(p, 0.1f, 0, Draw.argb(0.95f * a, Draw.whiter(col, 0.6f)));
            }
            // Wisps blown off the body.
            Vec3 feet = e.getPosition(d.partialTick);
            float h = e.getBbHeight();
            Paint.stream(time, 1.2f, 22, life + 10, (i, f, age) -> {
                // Each wisp circles about two radians around the body over its life.
                float ang = rand(i, 1) * Mth.TWO_PI + f * 2f;
                Vec3 p = feet.add(Mth.cos(ang) * e.getBbWidth() * 0.6,
                        h * (0.2f + 0.7f * rand(i, 2)) + f * 0.7,
                        Mth.sin(ang) * e.getBbWidth() * 0.6);
                float k = Draw.hump(f) * a * near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.4f * f, rand(i, 3) * 6, (int) (f * 15), SMOKE_DARK, 0.55f * k);
                if (i % 2 == 0)
                    Paint.sprite(d, Tex.WISP, true, p, 0.22f, rand(i, 4) * 6, (int) (f * 15), col, 0.4f * k);
            });
        }
    }

    // =====================================================================================
    //  Daemon claw.  Three slanted gouges drawn downward.
    // =====================================================================================

    static final class Claw extends Effect {
        private final Vec3 way;
        private final Vec3 side;

        Claw(Vfx.CueS2C c) {
            super(c);
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // The direction is flattened to the ground plane. A vertical or zero direction falls
            // back to +Z rather than normalising nothing.
            way = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            // way turned a quarter turn about the vertical, so it is always horizontal and at
            // right angles to way.
            side = new Vec3(-way.z, 0, way.x);
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            float s = Math.max(0.6f, size);
            // The gouges are drawn down over a few ticks, not flashed on at once.
            float draw = Draw.easeOut(Draw.ramp(time, 0f, 3f));
            // Fading begins at tick 4, one tick after the gouges finish drawing.
            float fade = 1f - Draw.ramp(time, 4f, life + 6f);
            for (int k = -1; k <= 1; k++) {
                // The top of each gouge sits 0.45*s to one side and the bottom 0.45*s to the
                // other, so all three slant the same way. k spaces them 0.32*s apart, and the
                // ±0.1*k along way staggers them in depth.
                Vec3 top = pos.add(side.scale(k * 0.32 * s + 0.45 * s)).add(0, 0.85 * s, 0)
                        .add(way.scale(-0.1 * k));
                Vec3 bottom = pos.add(side.scale(k * 0.32 * s - 0.45 * s)).add(0, -0.75 * s, 0)
                        .add(way.scale(0.1 * k));
                // end slides from top to bottom as draw goes 0 to 1, so each strand is grown
                // rather than shown whole.
                Vec3 end = top.lerp(bottom, draw);
                // The control point is bowed 0.25*s forward along way, which curves each cut.
                Vec3 mid = top.lerp(end, 0.5).add(way.scale(0.25 * s));
                float a = fade * near(d, mid, 0.8f, 2f);
                // The cut: a dark slash with a thin sharp core running the length of it.
                Paint.strand(d, Tex.STREAM, false, top, mid, end, 8, 0.11f * s, SMOKE_DARK, 0.8f * a, 0, 0, 0.3f);
                // Drawn after the dark, wider underlay. The widths go 0.11, 0.06, 0.025 so each
                // layer shows inside the last.
                Paint.strand(d, Tex.STREAM, true, top, mid, end, 8, 0.06f * s, col, 0.9f * a, 0, 0, 0.3f);
                Paint.strand(d, Tex.STREAM, true, top, mid, end, 8, 0.025f * s, Draw.whiter(col, 0.6f), a, 0, 0, 0.3f);
            }
            // And the smoke bled out by the cut.
            Paint.stream(time, 0.5f, 10, 4, (i, f, age) -> {
                Vec3 p = pos.add(side.scale(signed(i, 1) * 0.6 * s))
                        .add(0, signed(i, 2) * 0.6 * s + f * 0.5, 0)
                        .add(way.scale(f * 0.8));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4f * s * (0.6f + f), rand(i, 3) * 6, (int) (f * 15),
                        SMOKE_VIOLET, 0.45f * Draw.hump(f) * fade);
            });
        }
    }

    // =====================================================================================
    //  Daemon feed.  Smoke pooled around the feet and souls drawn up into the chest,
    //  which glows while it feeds.
    // =====================================================================================

    static final class Feed extends Effect {

        Feed(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            Entity e = entity();
            // Where it all goes: the chest bone, or the middle of the body.
            Vec3 chest = bone(e, "fx_chest", d, middle(e, d, pos.add(0, 2, 0)));
            // Fades in over 4 ticks and out from 4 before life to 12 after.
            float a = Draw.window(time, 0, 4, life - 4, life + 12);

            // The feeding cloud itself, spread out around the body.
            Paint.stream(time, 0.6f, 18, life, (i, f, age) -> {
                Vec3 p = pos.add(signed(i, 1) * 0.9, -0.4 + f * 0.4, signed(i, 2) * 0.9);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.9f + 0.5f * f, rand(i, 3) * 6, (int) (f * 15),
                        SMOKE_DARK, 0.5f * Draw.hump(f) * a);
            });
            // The souls rising out of it, carried up an arc of their own into the chest.
            Vec3 bend = pos.lerp(chest, 0.5).add(0, 1.2, 0);
            Paint.stream(time, 0.2f, 14, life - 6, (i, f, age) -> {
                float k = Draw.easeInOut(f);
                // Each soul starts up to 0.5 off the centre but always ends exactly at the chest.
                Vec3 p = Paint.curve(pos.add(signed(i, 4) * 0.5, 0, signed(i, 5) * 0.5), bend, chest, k);
                float al = Draw.ramp(f, 0, 0.1f) * (1f - Draw.ramp(f, 0.9f, 1f)) * near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.SOUL, true, p, 0.35f, rand(i, 6) * 6, (int) (f * 15),
                        i % 3 == 0 ? col : SOUL_PALE, 0.7f * al);
            });
            // A pulsing glow in the chest while it feeds.
            Paint.flash(d, chest, 0.9f + 0.3f * Mth.sin(time * 0.6f), col, 0.35f * a);
        }
    }

    // =====================================================================================
    //  Daemon fire lance.  A flying blade of fire with a streak trailing behind it.
    // =====================================================================================

    static final class Lance extends Flyer {
        Lance(Vfx.CueS2C c) {
            super(c, 10);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            int col = tint(color);
            // The streak along the flight.
            ribbon(d, Tex.FLAME_STREAK, true, 10, 0.35f, FIRE, 0.7f * a);
            ribbon(d, Tex.STREAM, false, 8, 0.25f, SMOKE_DARK, 0.4f * a);
            // The ribbons above are still drawn after landing. Only the head and its glows stop.
            if (landed) return; // Only the trail is left once it has landed.

            Vec3 h = head(d);
            // The local v shadows the field of the same name; this.v is the one normalised. A
            // near-zero speed falls back to +Z so nothing zero-length is normalised.
            Vec3 v = speed < 1e-4 ? new Vec3(0, 0, 1) : this.v.normalize();
            float on = a * near(d, h, 0.8f, 2f);
            Paint.along(d, Tex.FLAME_STREAK, true, h.subtract(v.scale(1.1)), v, 1.3f, 0.32f, col, 0.85f * on);
            Paint.along(d, Tex.BEAM_CORE, true, h.subtract(v.scale(0.9)), v, 1.1f, 0.1f, FIRE_HOT, on);
            d.add(Tex.GLOW).sprite(h, 1.1f, 0, Draw.argb(0.55f * on, FIRE));
            d.add(Tex.GLOW_CORE).sprite(h, 0.35f, 0, Draw.argb(0.9f * on, FIRE_HOT));
        }
    }

    // =====================================================================================
    //  Forming a lance in hand.  The flame is lengthened out of the fist rather than popped.
    // =====================================================================================

    static final class LanceForm extends Effect {
        LanceForm(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 2;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            Entity e = entity();
            // The 0.7 lift applies to the bone position as well as the fallback. Without a model
            // the hand ends up 0.3 below pos.
            Vec3 hand = bone(e, "fx_hand_r", d, pos.add(0, -1, 0)).add(0, 0.7, 0);
            // Built from yaw only with pitch 0, so the shaft always points level. With no entity
            // it points along +Z.
            Vec3 fwd = e == null ? new Vec3(0, 0, 1) : Vec3.directionFromRotation(0, e.getYRot());
            float grow = Draw.easeOut(Draw.ramp(time, 0, life));
            // Fades over the 2 ticks after life, the same length as tail().
            float a = 1f - Draw.ramp(time, life, life + 2);

            Paint.along(d, Tex.FLAME_STREAK, true, hand, fwd,
                    0.3f + 1f * grow, 0.15f + 0.2f * grow, col, 0.85f * a);
            Paint.along(d, Tex.BEAM_CORE, true, hand, fwd,
                    0.2f + 0.8f * grow, 0.06f + 0.05f * grow, FIRE_HOT, a);
            // Flame drawn in toward the hand as the shaft takes shape.
            Paint.stream(time, 0.3f, 6, life, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Flame starts 1.4 out and closes on the hand, shrinking to no less than 0.08.
                Vec3 p = hand.add(dv.scale(1.4 * (1f - f)));
                Paint.sprite(d, Tex.FIRE, true, p, 0.25f * (1f - f) + 0.08f, rand(i, 2) * 6, (int) (f * 15),
                        i % 2 == 0 ? FIRE : col, 0.7f * a);
            });
        }
    }

    // =====================================================================================
    //  The lance landing.  A burst of flame and smoke, throwing embers wide.
    // =====================================================================================

    static final class LanceHit extends Effect {
        LanceHit(Vfx.CueS2C c) {
            super(c);
            Shake.add(pos, 0.5f, 8);
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            float r = Math.max(1f, size);
            Paint.flash(d, pos, r * 1.3f, FIRE_HOT, 0.8f * (1f - Draw.ramp(time, 0, 5)) * near(d, pos, 1f, 3f));
            // Flame rolling outward, with smoke above it.
            Paint.burst(time, 18, 16f, 2f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                Vec3 p = pos.add(dv.scale(r * Draw.easeOut(f))).add(0, f * 0.8, 0);
                float a = Draw.hump(f) * near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.FIRE, true, p, 0.6f + 0.6f * (1f - f), rand(i, 2) * 6, (int) (f * 15),
                        i % 3 == 0 ? col : FIRE, 0.8f * a);
                Paint.sprite(d, Tex.SMOKE, false, p.add(0, 0.4, 0), 0.5f + 0.8f * f, rand(i, 3) * 6, (int) (f * 15),
                        SMOKE_DARK, 0.4f * a);
            });
            // Embers thrown outward, falling as they go.
            Paint.burst(time, 14, 12f, 1f, seed + 3, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed + 3, i);
                // Embers reach twice r outward and have dropped 0.8 by the end.
                Vec3 p = pos.add(dv.scale(f * r * 2)).add(0, -0.8 * f * f, 0);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(1f - f, EMBER));
            });
        }
    }

    // =====================================================================================
    //  Daemon gather.  param: 0 = the fist charging, 1 = a nuclear circle being laid out.
    // =====================================================================================

    static final class Gather extends Effect {
        private final boolean ground;

        Gather(Vfx.CueS2C c) {
            super(c);
            // Anything under 0.5, negatives included, draws the charging fist.
            ground = c.param() >= 0.5f;
        }

        @Override
        protected int tail() {
            return 3;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float k = Draw.ramp(time, 0, life);
            // Fades over the 3 ticks after life, the same length as tail().
            float a = 1f - Draw.ramp(time, life, life + 3);

            if (ground) {
                // The nuclear circle laid out on the ground.
                float r = Math.max(2f, size);
                // Lifted a hundredth of a block so the circle doesn't sit exactly in the ground's
                // surface. Its first ramp completes by max(6, 0.4*life) ticks, for example 8 ticks
                // when life is 20.
                SpellCircle.draw(d, SpellCircle.Look.NUCLEAR, pos.add(0, 0.01, 0), r,
                        Draw.ramp(time, 0, Math.max(6, life * 0.4f)), k, a, time);
                // Heat rising off the seal as it warms.
                Paint.stream(time, 0.25f, 14, life, (i, f, age) -> {
                    float ang = rand(i, 1) * Mth.TWO_PI;
                    // The square root spreads points evenly over the disc's area instead of
                    // bunching them at the centre.
                    float rad = r * (float) Math.sqrt(rand(i, 2));
                    // Heat rises higher as the seal warms: 1.5 blocks at k = 0, up to 4 at k = 1.
                    Vec3 p = pos.add(Mth.cos(ang) * rad, 0.1 + f * (1.5 + 2.5 * k), Mth.sin(ang) * rad);
                    d.add(Tex.SPARK).sprite(p, 0.06f, 0,
                            Draw.argb(Draw.hump(f) * a * (0.4f + 0.6f * k), i % 3 == 0 ? NUCLEAR_HOT : HEAT));
                });
                return;
            }

            // The charge: a white ball growing at the hand.
            Entity e = entity();
            // As with the lance, the 0.55 lift applies to the bone too. The fallback lands 0.35
            // below pos.
            Vec3 c = bone(e, "fx_hand_r", d, pos.add(0, -0.9, 0)).add(0, 0.55, 0);
            // The ball grows from 0.15 to 0.7. easeIn puts most of the growth near the end of the
            // charge.
            float s = 0.15f + 0.55f * Draw.easeIn(k);
            float on = a * near(d, c, 0.7f, 1.8f);
            d.add(Tex.GLOW).sprite(c, s * 5f, 0, Draw.argb(0.35f * on, HEAT));
            d.add(Tex.GLOW).sprite(c, s * 2.6f, time * 0.05f, Draw.argb(0.6f * on, NUCLEAR));
            d.add(Tex.GLOW_CORE).sprite(c, s * 1.2f, 0, Draw.argb(on, NUCLEAR_HOT));
            EpicB.core(d, c, s * 0.7f, NUCLEAR_HOT, on);
            // Sparks drawn inward into the ball.
            Paint.stream(time, 0.15f, 8, life, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                Vec3 p = c.add(dv.scale(2.4 * (1f - Draw.easeIn(f))));
                d.add(Tex.SPARK).sprite(p, 0.07f, 0,
                        Draw.argb(on * Draw.ramp(f, 0, 0.3f), i % 2 == 0 ? NUCLEAR_HOT : NUCLEAR));
            });
        }
    }

    // =====================================================================================
    //  Daemon nuclear flame.  A white-hot pillar of fire rising out of the ground, with
    //  flames around its base, smoke and embers, a screen shake and a heat haze.
    // =====================================================================================

    static final class NuclearFlame extends Effect {

        // Pillar colours, from the core outward.
        private static final int WHITE = 0xFFFFF4;
        private static final int YELLOW = 0xFFE070;
        private static final int ORANGE = 0xFF8A20;
        private static final int RED = 0xE0401A;

        NuclearFlame(Vfx.CueS2C c) {
            // The shake is 0.4 per unit of size, capped at 2.2 from size 5.5 up. The haze's middle
            // timing never drops below 8 ticks, even for short lives.
            super(c);
            // Shake scaled by size.
            Shake.add(pos, Math.min(2.2f, 0.4f * size), 16);
            // Heat haze around the pillar.
            Screen.haze(0.7f).at(pos, 32f).time(1, Math.max(8, life - 8), 14).play();
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = Math.max(2f, size);
            // Rises over the first ticks and fades out toward the end.
            float rise = Draw.easeOut(Draw.ramp(time, 0, 8));
            // Fading starts 10 ticks before life ends and finishes 14 after.
            float fade = 1f - Draw.ramp(time, life - 10f, life + 14f);
            // The pillar height is 2.6 times r, for example 5.2 blocks at the minimum r of 2.
            float h = r * 2.6f * rise;
            // Widens by a quarter between tick 6 and life. At r = 2 that is 0.84 to 1.05.
            float w = r * 0.42f * (1f + 0.25f * Draw.ramp(time, 6, life));
            // This local float shares its name with the near(...) method; Java keeps the two
            // apart, so later near(d, p, ...) calls still reach the method while the bare near is
            // this value.
            float near = near(d, pos.add(0, h * 0.5, 0), 2f, 6f);

            // Ignition flash.
            Paint.flash(d, pos.add(0, 0.8, 0), r * 1.6f, WHITE, 0.9f * (1f - Draw.ramp(time, 0, 4))
                    * near(d, pos, 2f, 6f));

            // The pillar itself: a stack of fire layers, white at the core, orange at the
            // rim, rolling upward.
            int rows = 6;
            for (int k = 0; k < rows; k++) {
                float f = k / (float) rows;
                Vec3 base = pos.add(signed(k, 1) * w * 0.15, h * f * 0.85, signed(k, 2) * w * 0.15);
                // Narrows toward the top: the widest row is 1.05*w and the highest about 0.76*w.
                float ww = w * (1.05f - 0.35f * f);
                // Each layer is 2.2 row spacings tall, so neighbouring rows overlap with no gaps.
                float hh = (h / rows) * 2.2f;
                // Each row's frame is offset by 2.3 per row so the layers don't flicker in step.
                int frame = Paint.frame(Tex.FIRE, time + k * 2.3f, 24, true);
                float a = fade * near;
                d.add(Tex.FIRE).upright(base.x, base.y, base.z, ww, hh,
                        Tex.FIRE.frame(frame), Draw.argb(0.9f * a, ORANGE));
                d.add(Tex.FIRE).upright(base.x, base.y, base.z, ww * 0.7f, hh * 0.9f,
                        Tex.FIRE.frame(frame + 3), Draw.argb(0.9f * a, YELLOW));
                d.add(Tex.FIRE).upright(base.x, base.y, base.z, ww * 0.35f, hh * 0.8f,
                        Tex.FIRE.frame(frame + 6), Draw.argb(0.85f * a, WHITE));
            }
            // White-hot core along the axis, narrowing upward.
            for (int k = 0; k <= 5; k++) {
                // Core points run from 0.1*h up to 0.9*h, shrinking from 0.9*w to 0.5*w.
                Vec3 p = pos.add(0, h * (0.1 + 0.16 * k), 0);
                d.add(Tex.GLOW_CORE).sprite(p, w * (0.9f - 0.08f * k), 0,
                        Draw.argb(0.7f * fade * near(d, p, 1.5f, 4f), WHITE));
                d.add(Tex.GLOW).sprite(p, w * 2.4f, 0, Draw.argb(0.35f * fade * near(d, p, 1.5f, 4f), YELLOW));
            }
            // Flames ringing the base of the pillar.
            for (int k = 0; k < 10; k++) {
                // Evenly spaced around the base, each jittered by up to one radian.
                float ang = (k / 10f) * Mth.TWO_PI + rand(k, 3);
                float rr = w * (1f + 0.6f * rand(k, 4)) * rise;
                Vec3 b = pos.add(Mth.cos(ang) * rr, 0, Mth.sin(ang) * rr);
                // The flicker factor swings between 0.5 and 1.1.
                float flick = 0.8f + 0.3f * Mth.sin(time * 0.9f + k);
                IfritFx.fire(d, b, w * 0.35f, r * 0.55f * flick * rise,
                        Paint.frame(Tex.FIRE, time + k * 1.7f, 24, true), 0.85f * fade * near(d, b, 1.5f, 4f), 0.6f);
            }
            // Scorched ground around the pillar.
            GroundBurst.burst(d, seed, pos, r * 3f, time, life + 14, ASH, 0.8f, true);

            // Smoke and sparks swirling up around the column.
            Paint.burst(time, 18, 18f, 6f, seed + 9, (i, f, age) -> {
                float ang = rand(i, 11) * Mth.TWO_PI + f * 1.5f;
                float rr = w * (1.1f + 0.9f * f) * (0.8f + 0.4f * rand(i, 12));
                Vec3 p = pos.add(Mth.cos(ang) * rr, h * (0.15 + 0.7 * Draw.easeOut(f)) * (0.6 + 0.4 * rand(i, 13)),
                        Mth.sin(ang) * rr);
                float a = Draw.hump(f) * near(d, p, 1.5f, 4f);
                Paint.sprite(d, Tex.SMOKE, false, p, w * (0.5f + 0.6f * f), rand(i, 14) * 6, (int) (f * 15),
                        ASH, 0.55f * a);
                d.add(Tex.SPARK).sprite(p.add(0, 0.3, 0), 0.09f, 0, Draw.argb(a, i % 2 == 0 ? YELLOW : ORANGE));
            });

            // Embers thrown up and falling back.
            Paint.burst(time, 40, 34f, 10f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // The vertical part is made positive and given a 0.25 floor, so every ember is
                // thrown upward whatever Draw.dir returns.
                Vec3 vel = new Vec3(dv.x * 0.35, Math.abs(dv.y) * 0.55 + 0.25, dv.z * 0.35);
                // Plain ballistic arc in ticks, with gravity 0.018 per tick squared. The slowest
                // rise (vy 0.25) peaks about 0.87 up at age 7. The fastest (vy 0.8) peaks about
                // 8.9 up at age 22.
                Vec3 p = pos.add(0, h * 0.3, 0).add(vel.scale(age)).add(0, -0.018 * age * age, 0);
                d.add(Tex.SPARK).sprite(p, 0.1f, 0,
                        Draw.argb((1f - f) * near(d, p, 0.8f, 2f), i % 3 == 0 ? WHITE : i % 3 == 1 ? YELLOW : RED));
            });

            // A glow over the head of the pillar.
            d.add(Tex.GLOW).sprite(pos.add(0, h, 0), w * 3f, 0, Draw.argb(0.3f * fade * near, ORANGE));
        }
    }
}
