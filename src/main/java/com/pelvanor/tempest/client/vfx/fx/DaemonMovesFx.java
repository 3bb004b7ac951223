/*
 * Builds and draws the client-side visuals for the daemon's moves, one Effect subclass per move.
 * create turns an incoming cue into the right effect: the shard kind becomes a Flyer, and every
 * other kind is chosen by the cue's param rounded to a whole sub-id. Each effect reads its
 * position, direction, size, color, life and seed from the cue through the Effect base class. Each
 * effect redraws from its elapsed time every frame through Paint and Draw. The few that keep state
 * across ticks fill it in update or lazily in render: Stoop records a trail and Land builds its
 * debris once. The shared helpers below supply distance fading, a default tint, a flattened
 * heading and bone lookups.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Effects for the daemon's moves. {@link Vfx.Kind#DAEMON_SHARD} is the shard
 * in flight; every other kind picks its reading by the sub-id in {@code param}:
 *
 * <ul>
 *   <li>0 lash: a sweeping arc along the ground.</li>
 *   <li>1 downbeat: dust and grit blown out from the blow.</li>
 *   <li>2 land: a ground scar, debris and dust.</li>
 *   <li>3 forge: bars formed one by one over the casting hand.</li>
 *   <li>4 blade: grows from the hand, a flash as it forms, dissolves when
 *       spent.</li>
 *   <li>5 stoop: a wake drawn along the daemon's recorded path.</li>
 *   <li>6 shard hit: a flash, fragments and smoke.</li>
 *   <li>7 arrive: smoke spiralling in, sparks gathering, then dust.</li>
 * </ul>
 */
public final class DaemonMovesFx {

    private DaemonMovesFx() {
    }

    // The daemon palette, as packed RGB colors.
    private static final int DARK = 0x07040C;
    private static final int SMOKE_DARK = 0x120E18;
    private static final int SMOKE_VIOLET = 0x3A2A4E;
    private static final int DUST = 0x7A6C58;
    private static final int GRIT = 0x4A3E30;
    private static final int EDGE = 0xEAE0FF;
    private static final int IRON = 0x2A2430;
    private static final int SPARK = 0xFFD8A8;

    /**
     * Returns null for any rounded param outside 0 to 7, so callers must handle a missing effect.
     * The param is rounded first, so a float such as 3.4 still selects Forge.
     */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        if (kind == Vfx.Kind.DAEMON_SHARD) {
            return new Shard(c);
        }
        return switch (Math.round(c.param())) {
            case 0 -> new Lash(c);
            case 1 -> new Downbeat(c);
            case 2 -> new Land(c);
            case 3 -> new Forge(c);
            case 4 -> new Blade(c);
            case 5 -> new Stoop(c);
            case 6 -> new ShardHit(c);
            case 7 -> new Arrive(c);
            default -> null;
        };
    }

    /**
     * Alpha factor used by every effect: Draw.ramp applied to the distance that d reports to p,
     * between from and to.
     */
    private static float near(Draw d, Vec3 p, float from, float to) {
        return Draw.ramp((float) d.dist(p), from, to);
    }

    /** A color of 0 means none was sent; fall back to a default. */
    private static int tint(int color) {
        return color == 0 ? 0x9A8CB0 : color;
    }

    /**
     * Drops the vertical part of v and normalizes the rest. A direction with almost no horizontal
     * part, such as (0, 1, 0), has a squared length under 1e-6 and falls back to +Z, which avoids
     * normalizing a zero vector.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /**
     * A null entity short-circuits to null without asking BoneAnchors.
     */
    private static BoneAnchors.@Nullable Anchor bone(@Nullable Entity e, String name) {
        return e == null ? null : BoneAnchors.get(e, name);
    }

    // ===================================================== 0 Lash

    static final class Lash extends Effect {
        /**
         * Horizontal heading of the lash, fixed at construction from the cue direction.
         */
        private final Vec3 way;

        Lash(Vfx.CueS2C c) {
            super(c);
            way = flat(dir);
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            Entity e = entity();
            // Drawn under this frame's interpolated body position, at the
            // cue's height.
            Vec3 c = e == null ? pos
                    : e.getPosition(d.partialTick).add(0, pos.y - e.position().y, 0);
            float r = Math.max(2, size);
            // Horizontal perpendicular to the heading; for way (0, 0, 1) it is (-1, 0, 0).
            Vec3 side = new Vec3(-way.z, 0, way.x);
            // The arc sweeps across in a fan.
            float sweep = Draw.easeOut(Draw.ramp(time, 0, 4));
            float fade = 1.0f - Draw.ramp(time, 3, life + tail());
            final int n = 10;
            Vec3[] pts = new Vec3[n + 1];
            for (int k = 0; k <= n; k++) {
                // The angle runs from -1.9 rad toward +1.9 rad as k grows, scaled by sweep. With
                // sweep 1, k = 0 gives -1.9, k = 5 gives 0 (straight ahead at distance r) and k =
                // 10 gives +1.9. The last offset adds a small vertical wobble of up to 0.3 around
                // 0.5 below center.
                float a = Mth.lerp((float) k / n * sweep, -1.9f, 1.9f);
                pts[k] = c.add(way.scale(Mth.cos(a) * r))
                        .add(side.scale(-Mth.sin(a) * r))
                        .add(0, -0.5 + 0.3 * Mth.sin(k * 0.6f), 0);
            }
            for (int k = 0; k < n; k++) {
                // Segments past the current sweep fraction are not drawn yet.
                if ((float) k / n > sweep) break;
                // Alpha rises from 0.4 at the first segment to 1.0 at the last, so the leading end
                // of the arc is brightest.
                float a = fade * near(d, pts[k], 0.8f, 2.0f) * (0.4f + 0.6f * k / n);
                Vec3 mid = pts[k].lerp(pts[k + 1], 0.5);
                Vec3 dv = pts[k + 1].subtract(pts[k]);
                float half = (float) dv.length() * 0.55f;
                // Dark body, a colored stream, a whiter line in the middle.
                Paint.along(d, Tex.STREAM, false, mid, dv, half, 0.16f, SMOKE_DARK, 0.75f * a);
                Paint.along(d, Tex.STREAM, true, mid, dv, half, 0.07f, col, 0.85f * a);
                Paint.along(d, Tex.STREAM, true, mid, dv, half, 0.025f, Draw.whiter(col, 0.6f), a);
            }
            // Smoke rising off the arc.
            Paint.burst(time, 8, 12.0f, 3.0f, seed, (i, f, age) -> {
                // Puffs start at arc point 2 and move one point per particle index; the index is
                // clamped to n so it never reads past the array.
                Vec3 p = pts[Math.min(n, 2 + i)].add(0, f * 0.5, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.6f * f,
                        rand(i, 2) * 6.0f, (int) (f * 15), SMOKE_VIOLET, 0.4f * Draw.hump(f) * fade);
            });
        }
    }

    // ==================================================== 1 Downbeat

    static final class Downbeat extends Effect {
        private final Vec3 at;

        Downbeat(Vfx.CueS2C c) {
            super(c);
            at = pos;
            // Shake is queued once, when the cue is built, not on every frame.
            Shake.add(pos, 0.3f, 6);
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = Math.max(1.5f, size);

            int col = tint(color);
            // Smoke spreads out from 0.2 r to 1.3 r as the particle ages, rising from 0.15 to 0.5.
            // Every third particle is violet and the rest are dust.
            Paint.burst(time, 18, 18.0f, 2.0f, seed, (i, f, age) -> {
                float ang = rand(i, 1) * (float) (Math.PI * 2);
                float out = r * (0.2f + 1.1f * Draw.easeOut(f));
                Vec3 p = at.add(Mth.cos(ang) * out, 0.15 + 0.35 * f, Mth.sin(ang) * out);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.8f * f,
                        rand(i, 2) * 6.0f, (int) (f * 15), i % 3 == 0 ? SMOKE_VIOLET : DUST,
                        0.5f * Draw.hump(f) * near(d, p, 0.8f, 2.0f));
            });
            // Grit thrown flat along the ground, out to the rim.
            Paint.burst(time, 8, 10.0f, 1.0f, seed + 2, (i, f, age) -> {
                float ang = rand(i, 3) * (float) (Math.PI * 2);
                Vec3 dv = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                // Grit travels from 0.3 r to 1.2 r along its own angle, 0.3 above the cue point.
                // It fades linearly to nothing at the end of the particle.
                Vec3 p = at.add(dv.scale(r * (0.3 + 0.9 * f))).add(0, 0.3, 0);
                Paint.along(d, Tex.WIND, true, p, dv, 0.4f, 0.05f, col, 0.35f * (1.0f - f)
                        * near(d, p, 0.8f, 2.0f));
            });
        }
    }

    // ======================================================= 2 Land

    static final class Land extends Effect {
        private final Vec3 at;
        /**
         * Created on the first frame that a level is available, then reused so the same chunks
         * keep animating.
         */
        private @Nullable Debris chunks;

        Land(Vfx.CueS2C c) {
            super(c);
            at = pos;
            Shake.add(pos, 0.5f, 8);
        }

        @Override
        protected int tail() {
            return 22;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Radius floor of 1.2 keeps a small or zero cue size visible.
            float r = Math.max(1.2f, size);

            // The scar on the ground.
            EpicB.scar(d, Tex.CRACK, false, at, r * 0.8f * Draw.easeOut(Draw.ramp(time, 0, 3)), rand(0, 1)
                    * (float) (Math.PI * 2), time, 0, 2.0f, life + 18, 0x1E1812, 0.85f);

            // Debris chunks, made once the level is known.
            if (chunks == null && level != null) {
                chunks = new Debris(level, at, seed + 3, 9, 0.10f, 0.32f, 0.14f);
            }
            if (chunks != null) chunks.draw(d, time, 1.0f);

            Paint.burst(time, 14, 20.0f, 2.0f, seed, (i, f, age) -> {
                float ang = rand(i, 1) * (float) (Math.PI * 2);
                // Dust rings out from 0.3 r to 1.1 r while rising 0.5; every fourth puff uses the
                // grit color.
                Vec3 p = at.add(Mth.cos(ang) * r * (0.3 + 0.8 * f), 0.2 + 0.5 * f,
                        Mth.sin(ang) * r * (0.3 + 0.8 * f));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.7f * f,
                        rand(i, 2) * 6.0f, (int) (f * 15), i % 4 == 0 ? GRIT : DUST,
                        0.5f * Draw.hump(f) * near(d, p, 0.8f, 2.0f));
            });
        }
    }

    // ========================================================= 3 Forge

    static final class Forge extends Effect {
        Forge(Vfx.CueS2C c) {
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
            BoneAnchors.Anchor a = bone(e, "fx_hand_r");
            // Position fallback chain: the right-hand bone, then 0.9 of the entity's height above
            // its interpolated position, then the cue position.
            Vec3 hand = a != null ? a.pos(d.partialTick)
                    : (e != null ? e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.9, 0) : pos);
            // Yaw-only heading with pitch 0, so the bars stay level regardless of where the entity
            // looks.
            Vec3 fwd = e == null ? new Vec3(0, 0, 1) : Vec3.directionFromRotation(0, e.getYRot());
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            // The anvil hangs over the hand.
            Vec3 over = hand.add(0, 0.6, 0);

            // One bar per unit of size, each appearing in turn across the
            // effect's life and spread side to side in a shallow arch.
            int n = Math.max(1, Math.round(size));
            // Fades everything out over the two ticks after life, matching tail() of 2.
            float end = 1.0f - Draw.ramp(time, life, life + 2);
            for (int k = 0; k < n; k++) {
                // Bars appear at evenly spaced times after a 2-tick delay. For life 20 and n 4,
                // the step is (20 - 4) / 4 = 4, giving birth times 2, 6, 10 and 14. The step never
                // drops below one tick.
                float born = 2 + k * Math.max(1.0f, (life - 4.0f) / n);
                float g = Draw.easeOutBack(Draw.ramp(time, born, born + 4));
                // Bars not yet born are skipped entirely rather than drawn at zero size.
                if (g <= 0.01f) continue;
                // Spread maps bar indices onto -1 to 1. For n 4, the bars sit at -1, -1/3, 1/3 and
                // 1. The arch lifts them by 0.25 times (1 - spread squared): 0 at the ends and
                // about 0.22 for the two middle bars. With n 1, spread is 0.
                float spread = (k - (n - 1) / 2.0f) / Math.max(1.0f, (n - 1) / 2.0f);
                Vec3 c = over.add(side.scale(spread * 0.9)).add(0, 0.25 * (1 - spread * spread), 0);
                // Bars: dark body, colored core, one pale seam.
                Vec3 axis = fwd.add(side.scale(spread * 0.25)).add(0, 0.1, 0).normalize();
                float on = end * near(d, c, 0.6f, 1.5f);
                Paint.along(d, Tex.STREAK, false, c, axis, 0.42f * g, 0.09f * g, DARK, 0.95f * on);
                Paint.along(d, Tex.STREAK, true, c, axis, 0.44f * g, 0.05f * g, col, 0.8f * on);
                Paint.along(d, Tex.STREAK, true, c.add(axis.scale(0.3 * g)), axis, 0.12f * g, 0.02f, EDGE, on);
            }

            // Soul motes drawn in toward the anvil.
            Paint.stream(time, 0.35f, 7.0f, life, (i, f, age) -> {
                // Motes start 1.5 from the anvil in a per-index direction and close in as the
                // eased age rises.
                Vec3 p = over.add(Draw.dir(seed, i).scale(1.5 * (1 - Draw.easeIn(f))));
                Paint.sprite(d, Tex.SOUL, true, p, 0.14f, 0.0f, (int) (f * 15), col, 0.7f
                        * Draw.ramp(f, 0.0f, 0.2f) * end * near(d, p, 0.6f, 1.5f));
            });
            // A dark halo behind the anvil.
            d.dark(Tex.GLOW).sprite(over, 1.0f, 0.0f, Draw.argb(0.4f * end, DARK));
        }
    }

    // ======================================================= 4 Blade

    static final class Blade extends Effect {
        private static final float FORM = 8.0f, LENGTH = 1.4f;

        Blade(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            // Ends once its owner is gone or dead.
            Entity e = entity();
            // Removal is held off for the first two ticks of age even without a live entity; after
            // that, a missing or dead owner finishes the effect.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            Entity e = entity();
            // With no entity there is nothing to attach to, so nothing is drawn this frame.
            if (e == null) return;
            BoneAnchors.Anchor a = bone(e, "fx_blade");
            Vec3 hilt;
            Vec3 axis;
            if (a != null) {
                hilt = a.pos(d.partialTick);
                axis = a.forward();
            } else {
                // Unrigged fallback: out from the casting hand, up and forward.
                BoneAnchors.Anchor h = bone(e, "fx_hand_r");
                hilt = h != null ? h.pos(d.partialTick)
                        : e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.55, 0);
                // Fallback axis is the entity's yaw with a fixed 20-degree pitch.
                axis = Vec3.directionFromRotation(20.0f, e.getYRot());
            }

            // Grows over FORM ticks and unmakes across the end of its life.
            float grow = Draw.easeOut(Draw.ramp(time, 0, FORM));
            // Unmaking runs from two ticks before life to six ticks after it, inside the 10-tick
            // tail.
            float unmake = Draw.ramp(time, life - 2, life + 6);
            // One length drives both growing and unmaking.
            float len = LENGTH * grow * (1.0f - unmake);
            // Skips drawing when the blade is too short to show, both before it grows and after it
            // has unmade.
            if (len > 0.02f) {
                Vec3 mid = hilt.add(axis.scale(len * 0.5));
                float on = near(d, mid, 0.6f, 1.5f);
                Paint.along(d, Tex.STREAK, false, mid, axis, len * 0.5f, 0.10f, DARK, 0.95f * on);
                Paint.along(d, Tex.STREAM, true, mid, axis, len * 0.5f, 0.06f, col, 0.7f * on);
                Paint.along(d, Tex.BEAM_CORE, true, mid.add(axis.scale(len * 0.05)), axis,
                        len * 0.45f, 0.015f, EDGE, 0.85f * on);
                // Glow sits at the current tip, so it moves as the blade grows and shrinks.
                d.add(Tex.GLOW).sprite(hilt.add(axis.scale(len)), 0.25f, 0.0f, Draw.argb(0.4f * on, col));
            }

            // Forming: motes pulled in along the blade.
            if (time < FORM + 2) {
                Paint.burst(time, 12, FORM, 2.0f, seed, (i, f, age) -> {
                    // Each mote targets a random point along the full-length blade, not the
                    // current grown length.
                    Vec3 along = hilt.add(axis.scale(LENGTH * rand(i, 1)));
                    Vec3 p = along.add(Draw.dir(seed, i).scale(0.8 * (1 - Draw.easeIn(f))));
                    Paint.sprite(d, Tex.SOUL, true, p, 0.12f, 0.0f, (int) (f * 15), col,
                            0.7f * near(d, p, 0.6f, 1.5f));
                });
                // A flash partway along the blade as it finishes forming.
                Paint.flash(d, hilt.add(axis.scale(0.7f)), 0.6f, col,
                        0.5f * Draw.window(time, FORM - 1, FORM, FORM + 1, FORM + 3));
            }
            // Unmaking: the edge dissolves out along the blade and up.
            if (unmake > 0) {
                // Time is shifted so this burst starts when unmaking begins, at life - 2.
                Paint.burst(time - (life - 2), 14, 12.0f, 3.0f, seed + 5, (i, f, age) -> {
                    // Particles leave from points spread along the blade, drift outward and rise
                    // 0.3 as they age, and shrink to nothing.
                    Vec3 p = hilt.add(axis.scale(LENGTH * (1 - rand(i, 2) * 0.9f)))
                            .add(Draw.dir(seed + 5L, i).scale(0.4 * f)).add(0, 0.3 * f, 0);
                    Paint.sprite(d, Tex.SOUL, true, p, 0.12f * (1 - f), 0.0f, (int) (f * 15), col, 0.8f * (1 - f));
                });
            }
        }
    }

    // ========================================================= 5 Stoop

    static final class Stoop extends Effect {
        // Positions recorded each tick, drawn as the wake.
        private final Vec3[] trail = new Vec3[Math.max(1, life) + 1];

        Stoop(Vfx.CueS2C c) {
            super(c);
            trail[0] = pos;
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            // Without an entity, repeat the last sample.
            Entity e = entity();
            // Age 0 is the cue position set in the constructor; samples past the array end are
            // dropped.
            if (age > 0 && age < trail.length) {
                // Samples the entity's tick position at half its height, not the interpolated one.
                trail[age] = e != null ? e.position().add(0, e.getBbHeight() * 0.5, 0) : trail[age - 1];
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            // Draw up to the last recorded sample.
            int last = Math.min(trail.length - 1, Math.max(0, age));
            float fade = 1.0f - Draw.ramp(time, life, life + tail());
            // The wake it carves through the air it falls through.
            for (int k = Math.max(1, last - 8); k <= last; k++) {
                // Skips segments whose ends have not been recorded.
                if (trail[k] == null || trail[k - 1] == null) continue;
                Vec3 a = trail[k - 1], b = trail[k];
                float w = (k - (last - 8)) / 8.0f;
                Vec3 mid = a.lerp(b, 0.5);
                Vec3 dv = b.subtract(a);
                float half = (float) dv.length() * 0.55f;
                Paint.along(d, Tex.STREAM, false, mid, dv, half, 0.35f * w, SMOKE_DARK, 0.6f * w
                        * fade * near(d, mid, 0.8f, 2.0f));
                Paint.along(d, Tex.WIND, true, mid, dv, half, 0.2f * w, col, 0.45f * w
                        * fade * near(d, mid, 0.8f, 2.0f));
            }
            // The passing throws smoke up into its own slipstream.
            Paint.stream(time, 1.0f, 12.0f, life, (i, f, age) -> {
                // Particle i rises from trail sample i, clamped to the array, and waits until that
                // sample exists.
                int at = Mth.clamp(i, 0, trail.length - 1);
                if (trail[at] == null) return;
                Vec3 p = trail[at].add(signed(i, 1) * 0.3, f * 0.4, signed(i, 2) * 0.3);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.6f * f, rand(i, 3)
                        * 6.0f, (int) (f * 15), SMOKE_VIOLET, 0.4f * Draw.hump(f) * near(d, p, 0.8f, 2.0f));
            });
        }
    }

    // ===================================================== DAEMON_SHARD

    static final class Shard extends Flyer {
        Shard(Vfx.CueS2C c) {
            // The 6 passed to Flyer matches the 6 segments the ribbon is drawn with below.
            super(c, 6);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            int col = tint(color);
            // The ribbon keeps drawing after landing; only the head streaks stop.
            ribbon(d, Tex.STREAM, true, 6, 0.06f, col, 0.45f * a);
            if (landed) return;
            Vec3 h = head(d);
            // The local v shadows the field, so this.v is read here. Near-zero speed falls back to
            // +Z to avoid normalizing a zero vector.
            Vec3 v = speed < 1.0e-4 ? new Vec3(0, 0, 1) : this.v.normalize();
            float on = a * near(d, h, 0.6f, 1.5f);
            Paint.along(d, Tex.STREAK, false, h.subtract(v.scale(0.3)), v, 0.4f, 0.09f, DARK, 0.95f * on);
            Paint.along(d, Tex.STREAK, true, h.subtract(v.scale(0.3)), v, 0.42f, 0.05f, col, 0.8f * on);
            // A short bright edge sits just behind the head, ahead of the longer body streaks
            // centered 0.3 back.
            Paint.along(d, Tex.STREAK, true, h.subtract(v.scale(0.05)), v, 0.12f, 0.02f, EDGE, on);
        }
    }

    // ==================================================== 6 ShardHit

    static final class ShardHit extends Effect {
        ShardHit(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            float r = Math.max(0.5f, size);
            // The flash scales with size, minimum 0.5, and fades out over the first four ticks.
            Paint.flash(d, pos, 0.5f * r, col, 0.5f * (1 - Draw.ramp(time, 0, 4))
                    * near(d, pos, 0.6f, 1.5f));
            // Angular fragments thrown off the impact point.
            Paint.burst(time, 10, 10.0f, 1.0f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Fragments fly straight out to 1.2 r and drop by 0.5 times f squared, giving a
                // falling arc. Even indices glow spark-colored and odd ones take the tint.
                Vec3 p = pos.add(dv.scale(r * 1.2 * f)).add(0, -0.5 * f * f, 0);
                Paint.along(d, Tex.STREAK, false, p, dv, 0.1f * (1 - f), 0.03f, IRON, (1 - f)
                        * near(d, p, 0.5f, 1.2f));
                Paint.along(d, Tex.STREAK, true, p, dv, 0.08f * (1 - f), 0.012f, i % 2 == 0 ? SPARK : col, 1 - f);
            });
            Paint.burst(time, 4, 14.0f, 2.0f, seed + 1, (i, f, age) -> {
                // Four small dark puffs start 0.2 out and rise 0.3.
                Vec3 p = pos.add(Draw.dir(seed + 1L, i).scale(0.2)).add(0, 0.3 * f, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.25f + 0.35f * f, rand(i, 2)
                        * 6.0f, (int) (f * 15), SMOKE_DARK, 0.35f * Draw.hump(f));
            });
        }
    }

    // ========================================================= 7 Arrive

    static final class Arrive extends Effect {
        private final Vec3 at;

        Arrive(Vfx.CueS2C c) {
            super(c);
            at = pos;
        }

        @Override
        protected int tail() {
            return 18;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int col = tint(color);
            float h = Math.max(1.5f, size);
            // Smoke gathers first, spiralling in, then lets go toward the end.
            float gather = 1 - Draw.ramp(time, life * 0.7f, life + tail());
            Paint.stream(time, 0.4f, 16.0f, life, (i, f, age) -> {
                // Each puff keeps its random start angle and turns another 3 rad over its life.
                // Its radius is 1.4 times (1 - easeOut(f)) plus 0.25.
                float ang = rand(i, 1) * (float) (Math.PI * 2) + f * 3.0f;
                float r = 1.4f * (1 - Draw.easeOut(f)) + 0.25f;
                Vec3 p = at.add(Mth.cos(ang) * r, h * (0.1f + 0.8f * rand(i, 2) * f + 0.1f * f),
                        Mth.sin(ang) * r);
                float a = Draw.hump(f) * gather * near(d, p, 0.8f, 2.0f);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.4f * (1 - f), rand(i, 3)
                        * 6.0f, (int) (f * 15), i % 3 == 0 ? SMOKE_VIOLET : SMOKE_DARK, 0.6f * a);
            });
            // Sparks coming together as it condenses.
            Paint.stream(time, 0.5f, 10.0f, life, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Sparks start on an ellipsoid of horizontal radius 1.6 and vertical radius h / 2
                // around mid-height, and reach that center exactly when f is 1.
                Vec3 p = at.add(0, h * 0.5, 0).add(dv.x * 1.6 * (1 - f), dv.y * h * 0.5
                        * (1 - f), dv.z * 1.6 * (1 - f));
                d.add(Tex.SPARK).sprite(p, 0.06f, 0.0f, Draw.argb(0.9f * Draw.ramp(f, 0.0f, 0.2f) * gather, col));
            });
            // Dust thrown out late in its life.
            Paint.burst(time - life * 0.8f, 10, 14.0f, 2.0f, seed + 4, (i, f, age) -> {
                Vec3 p = at.add(0, h * (0.3 + 0.5 * rand(i, 5)), 0).add(Draw.dir(seed + 4L, i).scale(0.6 + 1.2 * f));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.6f * f, rand(i, 6)
                        * 6.0f, (int) (f * 15), SMOKE_DARK, 0.45f * (1 - f) * near(d, p, 0.8f, 2.0f));
            });
        }
    }
}
