package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ZelanusFx {

    /** A tell before an attack; {@code param} picks the kind: 0 arms, 1 tail, 2 ghost, 3 the Queen's mandibles. */
    static final class ZelanusTell extends Effect {

        private final int kind;
        private final Lord L = new Lord();
        private final Queen q = new Queen();

        ZelanusTell(Vfx.CueS2C c) {
            super(c);
            // Any kind other than 0, 1 or 3 falls through to the ghost branch below, including 2,
            // negatives and anything above 3.
            kind = Math.round(param);
        }

        @Override
        protected int tail() { return 4; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null || level == null) {
                return;
            }
            float time = time(d);
            float k = Draw.ramp(time, 0, life);
            // Fades in over the first 2 ticks and out over the tail() ticks after life.
            float a = Draw.ramp(time, 0, 2) * (1 - Draw.ramp(time, life, life + tail()));
            if (a <= 0.004F) {
                return;
            }

            // The mandibles follow the Queen's pose, so they return before the Lord is posed.
            if (kind == 3) {
                mandibles(d, e, time, k, a);
                return;
            }
            L.at(e, d.partialTick, pos);
            switch (kind) {
                case 0 -> { // streaks along both forearms, flaring at the end
                    for (int s = 0; s < 2; s++) {
                        Vec3 hand = s == 0 ? L.handR : L.handL;
                        Vec3 elbow = hand.lerp(L.chest, 0.45);
                        Vec3 tip = hand.add(hand.subtract(elbow).scale(0.7));
                        d.add(Tex.STREAK).line(elbow, tip, 0.14F + 0.12F * k, Tex.FULL, true,
                                Draw.argb(0.4F * a, 0xFFC23A), Draw.argb(0.95F * a, 0xFFEAA8));
                        d.add(Tex.GLOW).sprite(hand, 1.2F + 1.4F * k, 0, Draw.argb(0.5F * a, 0xFFC23A));
                        // u loops from 0 to 1 about every 5.6 ticks; the 0.5 offset keeps the two
                        // arms' sparkles half a loop apart.
                        float u = (time * 0.18F + s * 0.5F) % 1;
                        d.add(Tex.SPARKLE).sprite(elbow.lerp(tip, u), 0.4F + 0.4F * k, time * 0.2F,
                                Draw.argb(a, 0xFFFFFF));
                        // The flare shows only in the last 3 ticks before life.
                        if (time > life - 3) {
                            d.add(Tex.FLARE).sprite(tip, 2.4F, s, Draw.argb(0.8F * a * Draw.ramp(time, life - 3, life - 1), 0xFFEAA8));
                        }
                    }
                    d.add(Tex.GLOW).ground(L.feet.add(0, 0.05, 0), 2.4F, 0, Draw.argb(0.3F * a * k, 0xFFC23A));
                }
                case 1 -> { // cells circling the tail
                    Vec3 t = L.tail;
                    float jit = 0.06F * Mth.sin(time * 3.1F);
                    for (int i = 0; i < 12; i++) {
                        float ang = i * 0.9F + time * 0.3F;
                        // The radius shrinks by 0.04 per cell while the height rises by 0.08,
                        // giving a spiral from 0.7 down to 0.26.
                        float r = 0.7F - 0.04F * i;
                        Vec3 p = t.add(Mth.cos(ang) * r + jit, 0.08 * i, Mth.sin(ang) * r - jit);
                        cell(d, p, 0.24F, a);
                        // Glints go on cells 0, 3, 6 and 9; the even ones are gold and the odd
                        // ones violet.
                        if (i % 3 == 0) {
                            glint(d, p, 0.25F, time * 0.2F + i,
                                    i % 2 == 0 ? 0xFFC23A : 0xCDB0FF,
                                    a * CharybdisFx.twinkle(time, i, 1.4F));
                        }
                    }
                    // Puffs restart every 14 ticks, with the seed moved on by 17 per cycle so each
                    // round scatters differently; time 30 is cycle 2, local time 2.
                    long cyc = (long) (time / 14);
                    GroundBurst.puffs(d, seed + cyc * 17, t, time - cyc * 14, 0, 10, 0.3F, 1.6F, 5, 0x6A6070, 0.5F * a);
                    d.add(Tex.GLOW).sprite(t, 2.2F + k, 0, Draw.argb(0.4F * a, 0x8A2BE2));
                }
                default -> { // the Lord's silhouette flickers in smoke
                    // Flips every 2/3 tick, so the silhouette flickers with a 4/3 tick period.
                    boolean on = (int) (time * 1.5F) % 2 == 0;
                    Vec3 off = L.left.scale(0.35 * Mth.sin(time * 2.3F)).add(L.fwd.scale(0.25 * k));
                    Afterimages.ghost(d, e, L.feet.add(off), L.yaw, 0x3A1A66, (on ? 0.45F : 0.2F) * a);
                    for (int i = 0; i < 8; i++) {
                        Vec3 p = L.feet.add(signed(i, 1) * 0.7, 0.2 + 0.3 * rand(i, 2), signed(i, 3) * 0.7);
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.8F, time * 0.1F + i, 3 + i % 6, 0x8E806A, 0.35F * a * k);
                    }
                    d.add(Tex.GLOW).ground(L.feet.add(0, 0.05, 0), 2.0F, 0, Draw.argb(0.35F * a * k, 0x8A2BE2));
                    d.add(Tex.GLOW).sprite(L.mid, 3.0F, 0, Draw.argb(0.25F * a * (on ? 1 : 0.4F), 0x8A2BE2));
                }
            }
        }

        /** The Queen's mandibles flaring. */
        private void mandibles(Draw d, Entity e, float time, float k, float a) {
            q.at(e, d.partialTick, pos);
            Vec3 m = q.mouth;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 hinge = m.subtract(q.fwd.scale(0.6)).add(q.left.scale(s * 0.9));
                Vec3 tip = m.add(q.fwd.scale(1.1)).add(q.left.scale(s * 0.2));
                Vec3 bend = hinge.lerp(tip, 0.5).add(q.left.scale(s * 0.6));
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 8, 0.12F + 0.08F * k,
                        0xFFA530, 0.85F * a, 0, 0, 0);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 8, 0.05F,
                        0xFFEAA8, a, 0, 0, 0);
                d.add(Tex.SPARKLE).sprite(tip, 0.5F + 0.6F * k, time * 0.2F + s, Draw.argb(a, 0xFFFFFF));
            }
            d.add(Tex.GLOW).sprite(m, 2.0F + 2.0F * k, 0, Draw.argb(0.5F * a, 0xFFA530));
            if (time > life - 3) {
                d.add(Tex.FLARE).sprite(m, 3.2F, 0, Draw.argb(0.8F * a * Draw.ramp(time, life - 3, life - 1), 0xFFEAA8));
            }
        }
    }

    /**
     * A blade wave along the facing.
     * 0 and 1 sweep in opposite directions · 2 is a closing snap.
     * {@code size} is the reach.
     */
    static final class ZelanusSlash extends Effect {

        /**
         * These initializers read fields of Effect, so they run only after super(c) has returned.
         */
        private final int combo = Math.round(param);
        /**
         * A positive size overrides the default reach: 5.2 for the snap, 4.2 for the sweeps.
         */
        private final float reach = size > 0 ? size : combo == 2 ? 5.2F : 4.2F;
        private final Vec3 f = flat(dir);
        /**
         * The facing turned 90° in the horizontal plane; f = (1, 0, 0) gives (0, 0, 1).
         */
        private final Vec3 side = new Vec3(-f.z, 0, f.x);

        ZelanusSlash(Vfx.CueS2C c) {
            super(c);
            // Shakes once per cue, when the effect is built; the snap hits harder.
            Shake.kick(pos, f, combo == 2 ? 1.2F : 0.9F, 5);
        }

        @Override
        protected int tail() { return 6; }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);

            if (combo == 2) {
                snap(d, time);
                return;
            }

            // The wave is a slice of a ring on the tilted plane.
            boolean mirror = combo == 1;
            float tilt = mirror ? -0.45F : 0.45F;
            // The sweep plane is tilted 0.45 rad off horizontal, and combo 1 tilts it the other
            // way.
            Vec3 e2 = side.scale(Mth.cos(tilt)).add(Draw.UP.scale(Mth.sin(tilt)));
            Vec3 c = pos.subtract(f.scale(0.4));

            // the head sweeps first; the tail follows once the head is past 0.65
            float head = Draw.easeOut(Draw.ramp(time, 0, 3));
            float from = mirror ? -1.7F : 1.7F;
            float to = -from;
            float aHead = Mth.lerp(head, from, to);
            // The tail stays at `from` until the head is past 0.65, then catches up; head 0.8
            // gives 0.15 / 0.35 ≈ 0.43, scaled by the 1..6 tick ramp.
            float aTail = Mth.lerp(Math.max(0, head - 0.65F) / 0.35F * Draw.ramp(time, 1, 6), from, to);
            float fade = 1 - Draw.ramp(time, 4, life + tail());
            if (fade <= 0.01F) {
                return;
            }
            // a0 is always the larger angle in both directions, and each colour pair swaps with
            // it, so the head end always gets the opaque colour and the tail end the clear one.
            float a0 = mirror ? aHead : aTail;
            float a1 = mirror ? aTail : aHead;
            int tailC = Draw.argb(0, 0x07040C);
            int headC = Draw.argb(0.9F * fade, 0x07040C);
            int gTail = Draw.argb(0, 0xFFC23A);
            int gHead = Draw.argb(0.95F * fade, 0xFFC23A);

            // a wide smear, brightest at the leading edge
            d.add(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.3F, reach * 1.05F, 0.12F, a0, a1, 32, 0, 1,
                    mirror ? Draw.argb(0.35F * fade, 0x8A2BE2) : Draw.argb(0, 0x8A2BE2),
                    mirror ? Draw.argb(0, 0x8A2BE2) : Draw.argb(0.35F * fade, 0x8A2BE2));
            // a dark band, then a bright rim at the outer edge
            d.dark(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.35F, reach * 0.92F, 0.12F, a0, a1, 32, 0, 1,
                    mirror ? headC : tailC, mirror ? tailC : headC);
            d.add(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.9F, reach * 1.02F, 0.12F, a0, a1, 32, 0, 1,
                    mirror ? gHead : gTail, mirror ? gTail : gHead);

            // the light catching the lit edge
            Vec3 tip = c.add(f.scale(Mth.cos(aHead) * reach)).add(e2.scale(Mth.sin(aHead) * reach));
            if (time < 5) {
                glint(d, tip, 0.6F, time, 0xFFEAA8, 1 - Draw.ramp(time, 3, 5));
            }
            // a few cells drifting down along the path
            Paint.burst(time, 14, 12, 3, seed, (i, mf, ag) -> {
                // Cells land anywhere on the full ±1.7 rad path at 0.8 of the reach, sinking 0.05
                // per tick of age.
                float ang = Mth.lerp(Draw.rand(seed, i, 2), from, to);
                Vec3 p = c.add(f.scale(Mth.cos(ang) * reach * 0.8)).add(e2.scale(Mth.sin(ang) * reach * 0.8))
                        .add(0, -0.05 * ag, 0);
                cell(d, p, 0.12F, 1 - mf);
            });
        }

        /** The snap — two curved edges close on a point ahead, which then bursts. */
        private void snap(Draw d, float time) {
            // The edges close over 3 ticks, and the burst follows from tick 3 on.
            float close = Draw.easeIn(Draw.clamp01(time / 3));
            float fade = 1 - Draw.ramp(time, 3, life + tail());
            Vec3 at = pos.add(f.scale(reach * 0.7));
            // Scales the snap to its reach; the default 5.2 gives s = 2.
            float s = reach / 2.6F;
            // the edges, closing toward the point ahead
            for (int k = -1; k <= 1; k += 2) {
                Vec3 hinge = pos.add(side.scale(k * 0.7 * s * (1 - 0.5 * close)));
                // At close = 1 both tips meet at `at`, while the hinges pull in only halfway.
                Vec3 tip = at.add(side.scale(k * 0.9 * s * (1 - close)));
                Vec3 bend = hinge.lerp(tip, 0.5).add(side.scale(k * 0.8 * s));
                Paint.strand(d, Tex.STREAK, false, hinge, bend, tip, 10, 0.2F * s, 0x3E1E06, 0.6F * fade, 0, 0, 0);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 10, 0.14F * s, 0xFFA530, 0.95F * fade, 0, 0, 0);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 10, 0.05F * s, 0xFFEAA8, fade, 0, 0, 0);
            }
            float hit = time - 3;
            if (hit < 0) {
                return;
            }
            // the impact at the closing point
            EpicB.peak(d, at, hit, 0.9F, 0xFFDC96, 1);
            // rocks thrown up by the impact
            Paint.burst(hit, 14, 12, 1, seed, (i, l, ag) -> {
                Vec3 v = Draw.dir(seed, i);
                // The -0.01 * ag² term makes the rocks fall back; at ag = 10 it cancels a v.y of
                // 1.
                Vec3 p = at.add(v.x * 0.12 * ag, v.y * 0.08 * ag - 0.01 * ag * ag, v.z * 0.12 * ag);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.1F, ag * 0.4F + i, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length],
                        0xC8A878, 1 - l);
            });
        }
    }

    /** The tail sweeping a full circle around {@code pos} after a tell of {@code param} ticks. */
    static final class ZelanusTail extends Effect {

        private static final int SEGS = 16;
        private static final float SWEEP = 6.0F;
        private final float r = size > 0 ? size : 5.5F;
        private final float tell = param > 0 ? param : 14;
        private float start;
        private boolean aimed;
        private Ground.@Nullable Patch patch;

        ZelanusTail(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() { return 14; }

        private void aim() {
            Entity e = entity();
            Vec3 back = e != null ? Vec3.directionFromRotation(0, e.getYRot()).scale(-1) : new Vec3(0, 0, -1);
            // The start angle points behind the entity in the x-z plane; with no entity it points
            // toward -z, so start is -π/2.
            start = (float) Mth.atan2(back.z, back.x);
            aimed = true;
        }

        @Override
        protected void update() {
            // Aims once on the first update, then again on the tick the tell ends, so the sweep
            // starts behind wherever the entity faces at that moment.
            if (!aimed || age == (int) tell) {
                aim();
            }
            // The quake fires once, on the tick the tell ends; a fractional tell is truncated, so
            // 14.7 fires at age 14.
            if (age == (int) tell) {
                CharybdisFx.quake(pos, 16, 0.6F, 6);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            // render can run before the first update, so the sweep angle is aimed on demand.
            if (!aimed) {
                aim();
            }
            if (patch == null) {
                patch = Ground.sample(level, pos, r + 1.2F, 24);
            }
            float time = time(d);
            DisintegrationFx.daylight(level);

            // — the tell: dust rising in a ring around the sweep
            float k = Draw.ramp(time, 0, tell);
            float ta = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, tell, tell + 6));
            if (ta > 0.01F) {
                GroundBurst.puffs(d, seed, pos, time, 0, tell + 2, r, 0.8F, 14,
                        0x6A6070, (0.35F + 0.25F * k) * ta);
            }

            float st = time - tell;
            if (st < 0) {
                return;
            }
            float turn = Draw.easeInOut(Draw.ramp(st, 0, 6));
            // One full turn over 6 ticks, eased, starting behind the entity.
            float a = start + 6.2831855F * turn;
            float fade = 1 - Draw.ramp(st, 6, 16);
            if (fade <= 0.01F) {
                return;
            }
            Vec3 e1 = new Vec3(1, 0, 0);
            Vec3 e2 = new Vec3(0, 0, 1);
            Vec3 c = pos.add(0, 0.5, 0);

            // the travelling arc, faded toward its trailing end
            float trailA = Math.max(start, a - 2.2F);
            // Skips the near-zero arc on the first instants of the sweep.
            if (a - trailA > 0.02F) {
                d.dark(Tex.BLADE_ARC).arc(c, e1, e2, 0.9F, r * 0.95F, 0.05F, trailA, a, 40, 0, 1,
                        Draw.argb(0, 0x07040C), Draw.argb(0.75F * fade, 0x07040C));
                d.add(Tex.BLADE_ARC).arc(c, e1, e2, r * 0.9F, r * 1.04F, 0.05F, trailA, a, 40, 0, 1,
                        Draw.argb(0, 0xFFC23A), Draw.argb(0.9F * fade, 0xFFC23A));
            }
            // the tail itself — a chain of cells laid behind the sweep
            if (st <= 8) {
                for (int j = 0; j < SEGS; j++) {
                    // u runs from 1/16 to 1, so the outermost cell sits at the full radius and
                    // lags 0.35 rad behind the sweep.
                    float u = (j + 1F) / SEGS;
                    float ang = a - 0.35F * u;
                    float rr = 0.8F + (r - 0.8F) * u;
                    Vec3 p = c.add(Mth.cos(ang) * rr, 0.25 * Mth.sin(u * 9 + time), Mth.sin(ang) * rr);
                    Vec3 tan = new Vec3(-Mth.sin(ang), 0, Mth.cos(ang));
                    float sz = 0.5F - 0.2F * u;
                    cell(d, p, sz, fade);
                    Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                    d.dark(Tex.STREAK).line(p.add(tan.scale(-sz * 0.4)).add(out.scale(0.1)), p.add(tan.scale(sz * 1.1))
                            .add(0, -0.3, 0), 0.05F, Tex.FULL, true, Draw.argb(0.9F * fade, 0x07040C),
                            Draw.argb(0.5F * fade, 0x07040C));
                    if (j % 3 == 0) {
                        glint(d, p.add(0, sz * 0.4, 0), 0.25F, time + j, 0xFFC23A, fade);
                    }
                }
            }
            // smoke drawn up where the tail passed
            GroundBurst.puffs(d, seed, pos, st, 0, 16, r * 0.6F, r * 1.25F, 18, 0x8E806A, 0.6F);
        }
    }

    /** A dash from {@code pos} to {@code pos + dir}. */
    static final class ZelanusDash extends Effect {

        private final Vec3 end = pos.add(dir);
        private final Vec3 f = flat(dir);
        private final Vec3 side = new Vec3(-f.z, 0, f.x);
        /**
         * Converts radians to degrees, then subtracts 90 to get entity yaw, where 0 faces +z; f =
         * (0, 0, 1) gives 90 - 90 = 0.
         */
        private final float yaw = (float) (Mth.atan2(f.z, f.x) * 57.2957763671875) - 90;

        ZelanusDash(Vfx.CueS2C c) {
            super(c);
            // a brief FOV kick
            Screen.fov(4).at(pos, 24).time(1, 2, 6).play();
        }

        @Override
        protected int tail() { return 8; }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            Entity e = entity();
            // the head crosses the gap fast, then holds its mark
            float head = Draw.easeOut(Draw.ramp(time, 0, 4));

            // motion blur — he is drawn at several points along the path already covered
            if (e != null) {
                for (int g = 0; g < 4; g++) {
                    float u = 0.15F + 0.2F * g;
                    // Afterimages sit at 0.15, 0.35, 0.55 and 0.75 of the path and appear only
                    // once the head has passed them; each then fades from tick 2 + 4u to tick 10 +
                    // 4u.
                    if (u > head) {
                        continue;
                    }
                    float ga = 0.5F * (1 - Draw.ramp(time, 2 + u * 4, 10 + u * 4));
                    Afterimages.ghost(d, e, pos.lerp(end, u), yaw, 0x2A1048, ga);
                }
            }

            float fa = 1 - Draw.ramp(time, 4, life + tail());
            if (fa <= 0.01F) {
                return;
            }
            Vec3 tip = pos.lerp(end, head);
            // streaks along the line of the dash — dark core,
            // bright edge, stacked at three heights
            for (int s = 0; s < 3; s++) {
                // Three streaks, at -0.45, 0 and 0.45 sideways and at heights 0.7, 1.6 and 2.5.
                Vec3 o = side.scale((s - 1) * 0.45).add(0, 0.7 + 0.9 * s, 0);
                d.alpha(Tex.BEAM_CORE).line(pos.add(o), tip.add(o), 0.28F, Tex.FULL, true,
                        Draw.argb(0, 0x07040C), Draw.argb(0.6F * fa, 0x07040C));
                d.add(Tex.STREAK).line(pos.add(o), tip.add(o), 0.12F, Tex.FULL, true,
                        Draw.argb(0, 0xFFC23A), Draw.argb(0.95F * fa, 0xFFEAA8));
            }
            // cells scattered along the travelled line, and smoke at the start
            Paint.burst(time, 30, 14, 4, seed, (i, mf, ag) -> {
                // Cells are spread only along the part of the dash already covered.
                float u1 = Draw.rand(seed, i, 1) * head;
                Vec3 p = pos.lerp(end, u1).add(side.scale(Draw.signed(seed, i, 2) * 0.7))
                        .add(0, 0.3 + 2.4 * Draw.rand(seed, i, 3) + 0.05 * ag, 0);
                cell(d, p, 0.12F, 1 - mf);
            });
            GroundBurst.puffs(d, seed, pos, time, 0, 12, 0.4F, 1.8F, 8, 0x8E806A, 0.5F);
        }
    }

}
