package com.pelvanor.tempest.client.vfx.fx;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Effects of Zelanus.
 */
public final class ZelanusFx {

    /**
     * The soul's hue.
     */
    static final int SOUL = 0xDDF2A6;

    /**
     * A dark bolt charged in the hand, then fired along a lane towards {@code pos + dir}.
     * Size is the beam radius, param the charge time.
     */
    static final class ZelanusBolt extends Effect {
        private final float charge;
        private final float R;
        private final Vec3 end;
        private final CharybdisFx.Lane lane;
        private final Vec3 way;
        private Vec3 from;
        private boolean released;
        private final Lord L = new Lord();

        ZelanusBolt(Vfx.CueS2C c) {
            super(c);
            this.charge = param > 0 ? param : 20F;
            this.R = size > 0 ? size : 1.2F;
            this.end = pos.add(dir);
            this.from = pos;
            this.way = ZelanusFx.flat(dir);
            this.lane = new CharybdisFx.Lane(pos.add(0, -1.5, 0), end, 16, false);
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void update() {
            lane.lay(level);
            // the bolt follows the caster's hand until it is released
            if (!released) {
                Entity e = entity();
                if (e != null) from = L.at(e, 1F, pos).handR;
                // After release, from keeps the last hand position, so the beam origin stays put
                // even if the caster moves.
                if (age >= charge) released = true;
            }
            // This fires on the single tick where age equals (int) charge + 3. For example, a
            // charge of 20.5 fires at tick 23.
            if (age == (int) charge + 3) {
                Screen.burst(0xCDB0FF).at(end, 24).strength(0.3F).time(0, 1, 4).play();
                Shake.kick(end, dir, 1.2F, 6);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            lane.lay(level);
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 hand = from;
            if (!released) {
                Entity e = entity();
                if (e != null) hand = L.at(e, d.partialTick, pos).handR;
            }
            Vec3 h = hand;
            float k = Draw.ramp(time, 0, charge);

            // charging: cells gathering into the hand
            if (time < charge + 1) {
                Paint.stream(time, 0.15F, 10, charge, (i, u, age) -> {
                    Vec3 v = Draw.dir(seed, i);
                    Vec3 o = h.add(v.scale(2.6));
                    Vec3 p = o.lerp(h, Draw.easeIn(u)).add(EpicB.turn(v, Draw.UP, u * 2).scale(0.3 * (1 - u)));
                    ZelanusFx.cell(d, p, 0.12F, Draw.hump(u));
                });
                d.add(Tex.GLOW).sprite(h, 1 + 1.6F * k, 0, Draw.argb(0.45F, 0x8A2BE2));
                d.dark(Tex.ORB).sprite(h, 0.25F + 0.5F * k, 0, Draw.argb(0.95F, 0x07040C));
                ZelanusFx.glint(d, h, 0.3F + 0.3F * k, time * 0.2F, 0xFFC23A, CharybdisFx.twinkle(time, 0, 1.2F));
            }

            // the lane warning, pulsing harder as the release nears
            float ta = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, charge + 2, charge + 8));
            // urge holds at 0.65 and pulses between 0.65 and 1 only over the last 8 ticks of the
            // charge.
            float urge = 0.65F + 0.35F * Draw.ramp(time, charge - 8, charge) * (0.5F + 0.5F * Mth.sin(time * 1.5F));
            ZelanusFx.laneTell(d, lane, way, R * 0.9F, Draw.easeOut(Draw.ramp(time, 0, charge * 0.6F)), ta, urge,
                    time, 0xCDB0FF, 0xFFC23A, 0x07040C, day);
            d.alpha(Tex.GLOW).ground(lane.at(1F, 0.08), R * 1.6F, 0, Draw.argb(0.35F * ta * urge, 0x07040C));
            // Puffs run in 28-tick cycles. The seed steps by 13 each cycle, so each cycle scatters
            // differently. For example, time 30 uses seed + 20 at local time 2.
            GroundBurst.puffs(d, seed + 7 + 13L * (long) (time / 28), lane.at(1F, 0.0), time % 28, 0, 20,
                    0.3F, R * 1.6F, 6, 0xA89C8C, 0.4F * ta * urge);

            float t = time - charge;
            // Nothing of the beam or the impact is drawn before the charge ends.
            if (t < 0) return;

            // the beam, from the hand to the end
            float head = Draw.easeOut(Draw.ramp(t, 0, 3));
            // Full fade falls at an absolute time of life + tail(), since t already has charge
            // subtracted.
            float la = 1 - Draw.ramp(t, 6, life - charge + tail());
            Vec3 tip = h.lerp(end, head);
            // At t = 0, head is 0 and tip equals h, so a zero-length beam is never drawn.
            if (la > 0.01F && tip.distanceToSqr(h) > 0.01) {
                d.add(Tex.BEAM_GLOW).line(h, tip, R * 1.6F, Tex.FULL, true, Draw.argb(0.5F * la, 0x8A2BE2),
                        Draw.argb(0.6F * la, 0x8A2BE2));
                d.dark(Tex.BEAM_CORE).line(h, tip, R * 0.5F, Tex.FULL, true, Draw.argb(0.95F * la, 0x07040C),
                        Draw.argb(0.95F * la, 0x07040C));
                Volume.twist(d, d.add(Tex.BEAM_ENERGY), h, tip, R * 0.55F, 3, 4F, time * 0.3F, 24, 0.06F, 0xFFC23A,
                        0.7F * la, time * 0.2F);

                // cells circling along the beam
                Vec3 ax = tip.subtract(h);
                Vec3[] b = Volume.basis(ax.normalize());
                for (int i = 0; i < 40; i++) {
                    // u stays within the drawn part of the beam, [0, head), and wraps so the cells
                    // keep cycling.
                    float u = (rand(i, 1) + t * 0.12F) % 1 * head;
                    float a = rand(i, 2) * Mth.TWO_PI + t * 0.4F;
                    // ax is already scaled by head, so dividing u by head maps it back onto the
                    // current beam. The max guards head near 0.
                    Vec3 p = h.add(ax.scale(u / Math.max(0.01F, head))).add(b[0].scale(Mth.cos(a) * R * 0.7))
                            .add(b[1].scale(Mth.sin(a) * R * 0.7));
                    ZelanusFx.cell(d, p, 0.14F, la);
                }
            }

            // impact, on the ground if the end is close above it
            float it = t - 3;
            // The impact starts 3 ticks after release, when head has just reached the end.
            if (it >= 0) {
                Vec3 g = lane.at(1F, 0.0);
                // The impact snaps to the lane point g only when end is less than 1.5 above it.
                EpicB.darkImpact(d, end.y - g.y < 1.5 ? g : end, it, 3.5F, 0x8A2BE2, 0xCDB0FF, 1);
                Paint.burst(it, 30, 18F, 2, seed + 5, (i, u, age) -> {
                    Vec3 v = Draw.dir(seed + 5, i);
                    // Cells move out 0.15 per tick and drop 0.01·age². At age 10 that is 1.5 out
                    // and 1.0 down.
                    Vec3 p = end.add(v.scale(0.15 * age)).add(0, -0.01 * age * age, 0);
                    ZelanusFx.cell(d, p, 0.14F, 1 - u);
                });
            }
        }
    }

    /**
     * A spreading, scorched mark on the ground. It grows over the warning time, then comes alive with
     * glowing cracks, drifting cells and rising smoke.
     * Size is the radius, param the warning.
     */
    static final class ZelanusVirus extends Effect {
        private static final int CELLS = 24;
        /**
         * These initializers run after super(c) returns, so they see size and param as the base
         * constructor left them. A size or param of zero or below falls back to 2.6 and 16.
         */
        private final float r = size > 0 ? size : 2.6F;
        private final float warn = param > 0 ? param : 16F;

        private Ground.@Nullable Patch patch;

        ZelanusVirus(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            // The ground is sampled once, on the first render with a level, and later terrain
            // changes are not followed.
            if (patch == null) patch = Ground.sample(level, pos, r + 0.8F, 16);
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            float spread = Draw.easeOut(Draw.ramp(t, 0, warn));
            float live = Draw.ramp(t, warn, warn + 3);
            // CELLS also sets the fade-out length: the mark starts fading 24 ticks before life and
            // is gone at life + tail(). Changing the cell count moves the fade.
            float out = Draw.ramp(t, 0, 2) * (1 - Draw.ramp(t, life - CELLS, life + tail()));
            if (out <= 0.004F) return;

            // The scar grows from 30% to 100% of r, so r = 2.6 goes from 0.78 to 2.6.
            float rr = r * (0.30F + 0.70F * spread);
            float spin = rand(0, 1) * 6F;

            // rotted ground, with a glow while it spreads
            patch.decal(d.alpha(Tex.SCORCH), pos, rr, spin, Tex.FULL,
                    Draw.argb((0.30F + 0.25F * day + 0.40F * live) * out, 0x07040C));
            patch.decal(d.add(Tex.GLOW), pos, rr, 0, Tex.FULL, Draw.argb(0.30F * (1 - live) * out, 0xCDB0FF));

            // RING
            float edge = (1 - 0.6F * live) * out * (0.75F + 0.25F * Mth.sin(t * 1.3F));
            // The ring turns violet once live passes 0.5, which is 1.5 ticks after warn.
            patch.ring(d.add(Tex.BEAM_CORE), pos, rr - 0.16F, rr + 0.16F, 40, 0, 1,
                    Draw.argb(0.9F * edge, live > 0.5F ? 0x8A2BE2 : 0xCDB0FF),
                    Draw.argb(0.9F * edge, live > 0.5F ? 0x8A2BE2 : 0xCDB0FF));
            if (live <= 0.01F) return;
            float pulse = 0.7F + 0.3F * Mth.sin(t * 0.35F);

            // once live, glowing cracks over the scar
            patch.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.95F, spin + t * 0.004F, Tex.FULL,
                    Draw.argb(0.7F * live * out * pulse, 0x8A2BE2));
            patch.decal(d.alpha(Tex.CRACK), pos, r * 0.8F, spin + 1, Tex.FULL,
                    Draw.argb(0.6F * live * out, 0x07040C), 0.05F);

            // cells drifting over the scar
            for (int i = 0; i < CELLS; i++) {
                float a = rand(i, 2) * Mth.TWO_PI + Draw.noise(seed + i, t * 0.03F) * 1.6F;
                // The square root spreads cells evenly over the disc's area rather than crowding
                // the centre.
                float rad = r * 0.85F * Mth.sqrt(rand(i, 3)) * (0.8F + 0.2F * Mth.sin(t * 0.2F + i));
                Vec3 p = patch.on(pos.x + Mth.cos(a) * rad, pos.z + Mth.sin(a) * rad,
                        0.12 + 0.08 * Mth.sin(t * 0.5F + i * 1.3F));
                ZelanusFx.cell(d, p, 0.14F + 0.06F * rand(i, 4), live * out);
            }

            // smoke rising off it
            Paint.stream(t - warn, 0.6F, 20, life - warn - 20, (i, u, age) -> {
                float a = rand(i, 5) * Mth.TWO_PI;
                float rad = r * 0.8F * Mth.sqrt(rand(i, 6));
                Vec3 p = patch.on(pos.x + Mth.cos(a) * rad, pos.z + Mth.sin(a) * rad, 0.2 + u * 1.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.6F + 0.8F * u, a, (int) (u * 15),
                        i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.4F * out * Draw.hump(u));
            });
        }
    }

    /**
     * Restoration around the body.
     * <p>
     * A {@code param} below zero means it was broken: a shatter burst instead of the restore. Otherwise
     * souls are drawn in from all around while threads wind up the body; a larger {@code param} streams
     * them in more often.
     */
    static final class ZelanusRestore extends Effect {
        private final boolean broken;
        private final Lord L = new Lord();

        ZelanusRestore(Vfx.CueS2C c) {
            super(c);
            // broken is fixed at creation. The flash, quake or vignette below play once, when the
            // effect is built.
            this.broken = param < 0;
            if (this.broken) {
                Screen.burst(0xE6F0A0).at(pos, 30).strength(0.4F).time(0, 1, 5).play();
                CharybdisFx.quake(pos, 24, 1.2F, 10);
            }
            else {
                Screen.vignette(0xC8E08A).at(pos, 40).strength(0.2F).time(6, 40, 14).play();
            }
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float t = time(d);
            Entity e = entity();
            // L is updated even when e is null, with the fallback pos lowered by 1.6. L.feet,
            // L.chest and L.h are read either way, while c uses pos itself.
            L.at(e, d.partialTick, pos.add(0, -1.6, 0));
            Vec3 c = e != null ? L.mid : pos;

            if (broken) {
                shatter(d, t, c);
                return;
            }

            // souls drawn in from all around towards the body
            float ca = Draw.ramp(t, 0, 12) * (1 - Draw.ramp(t, life - 8, life + tail()));
            float souls = Math.max(1, param);
            // Interval examples: param 10 gives 0.3, and param 14 or more hits the floor of 0.18.
            float interval = Mth.clamp(0.6F - souls * 0.03F, 0.18F, 0.6F);
            Paint.stream(t, interval, 28, life - 14, (i, u, age) -> {
                float a = rand(i, 1) * Mth.TWO_PI;
                // Souls start 32 to 42 out and between 1 below and 9 above c. They curve through a
                // point raised 6 halfway in.
                float r = 32 + 10 * rand(i, 2);
                Vec3 start = c.add(Mth.cos(a) * r, -1 + 10 * rand(i, 3), Mth.sin(a) * r);
                Vec3 bend = start.lerp(c, 0.5).add(0, 6, 0);
                Vec3 p = Paint.curve(start, bend, c, Draw.easeIn(u));
                // q trails p by 0.04 along the curve to form the streak. The max keeps it from
                // going before the start.
                Vec3 q = Paint.curve(start, bend, c, Draw.easeIn(Math.max(0, u - 0.04F)));
                float al = Draw.hump(u);

                d.add(Tex.STREAK).line(q, p, 0.08F, Tex.FULL, true, Draw.argb(0, SOUL),
                        Draw.argb(0.6F * al, SOUL));
                Paint.sprite(d, Tex.SOUL, true, p, 0.55F, a, Paint.frame(Tex.SOUL, age, 16, true),
                        i % 3 == 0 ? 0xFFFFFF : SOUL, 0.85F * al);
            });

            // This check comes after the soul stream, so souls still in flight keep drawing once
            // the glow has faded.
            if (ca <= 0.01F) return;

            // glow around the body
            float hh = L.h * 1.15F;
            Vec3 base = L.feet.add(0, -0.1, 0);
            float pulse = 0.85F + 0.15F * Mth.sin(t * 0.3F);
            d.add(Tex.GLOW).sprite(c.x, c.y, c.z, 1.6F * pulse, 2.6F * pulse, 0, Tex.FULL,
                    Draw.argb(0.45F * ca, 0xE6F0A0));
            d.top(Tex.GLOW_CORE).sprite(L.chest, 0.6F * pulse, 0, Draw.argb(0.6F * ca, 0xFFFFFF));

            // two pairs of helices, gold and soul, winding up the body in opposite directions
            Volume.helix(d, d.add(Tex.BEAM), base, Draw.UP, hh * 0.5F, 0.35F, 1.15F, 1.2F,
                    t * 0.08F, 24, 0.09F, 0.12F, 0xFFC23A, 0.8F * ca, t * 0.1F);
            // The upper half of each pair starts at half height and narrows back to the head. The
            // second pair spins the other way.
            Volume.helix(d, d.add(Tex.BEAM), base.add(0, hh * 0.5, 0), Draw.UP, hh * 0.5F, 1.15F, 0.3F,
                    1.2F, t * 0.08F + Mth.PI * 2.4F, 24, 0.12F, 0.09F, 0xFFC23A, 0.8F * ca, t * 0.1F);
            Volume.helix(d, d.add(Tex.BEAM), base, Draw.UP, hh * 0.5F, 0.35F, 1.15F, -1.2F,
                    -t * 0.06F, 24, 0.09F, 0.12F, SOUL, 0.7F * ca, t * 0.1F);
            Volume.helix(d, d.add(Tex.BEAM), base.add(0, hh * 0.5, 0), Draw.UP, hh * 0.5F, 1.15F, 0.3F,
                    -1.2F, -t * 0.06F - Mth.PI * 2.4F, 24, 0.12F, 0.09F, SOUL, 0.7F * ca, t * 0.1F);

            // strands bowing out from the feet to the head
            for (int i = 0; i < 6; i++) {
                float a = i * Mth.TWO_PI / 6 + t * 0.02F;
                Vec3 ah = base.add(Mth.cos(a) * 0.3, 0, Mth.sin(a) * 0.3);
                Vec3 sh = base.add(Mth.cos(a) * 1.2, hh * 0.5, Mth.sin(a) * 1.2);
                Vec3 ph = base.add(Mth.cos(a) * 0.25, hh, Mth.sin(a) * 0.25);

                Paint.strand(d, Tex.STREAK, true, ah, sh.add(Mth.cos(a) * 0.3, 0, Mth.sin(a) * 0.3),
                        ph, 10, 0.06F, 0xE6F0A0, 0.5F * ca, t * 0.2F, 0.2F, 0.2F);
            }
            d.add(Tex.GLOW).ground(L.feet.add(0, 0.05, 0), 2.6F, 0, Draw.argb(0.35F * ca, 0x9EC85A));

            // glints scattered up the body
            for (int i = 0; i < 18; i++) {
                float u = rand(i, 4);
                float a = rand(i, 5) * Mth.TWO_PI + t * 0.05F;
                // The glint radius is 0.3 at the feet and head and 1.2 at mid height.
                float rad = 0.3F + 0.9F * Mth.sin(u * Mth.PI);
                Vec3 p = base.add(Mth.cos(a) * rad, hh * u, Mth.sin(a) * rad);
                ZelanusFx.glint(d, p, 0.25F, t * 0.1F + i, i % 2 == 0 ? 0xFFEAA8 : SOUL,
                        ca * CharybdisFx.twinkle(t, i, 0.6F));
            }
        }

        private void shatter(Draw d, float t, Vec3 c) {
            EpicB.peak(d, c, t, 2.2F, 0xE6F0A0, 1);
            // fragments in two pale hues
            Paint.burst(t, 40, 22F, 1, seed, (i, u, age) -> {
                Vec3 v = Draw.dir(seed, i);
                // Fragments spread wider upwards than sideways and fall by 0.008·age².
                Vec3 p = c.add(v.x * (1.1 + 0.25 * age), v.y * (1.6 + 0.2 * age) - 0.008 * age * age,
                        v.z * (1.1 + 0.25 * age));
                d.add(Tex.HOLY_FACET).sprite(p, 0.45F, age * 0.3F + i, Draw.argb(1 - u, i % 2 == 0 ? 0xE6F0A0 : 0xFFEAA8));
            });
            // souls scattering and rising
            Paint.burst(t, 20, 26F, 3, seed + 3, (i, u, age) -> {
                Vec3 v = Draw.dir(seed + 3, i);
                Vec3 p = c.add(v.scale(0.5 + 0.35 * age)).add(0, 0.04 * age, 0);
                Paint.sprite(d, Tex.SOUL, true, p, 0.5F, i, Paint.frame(Tex.SOUL, age, 16, true),
                        SOUL, 0.8F * (1 - u));
            });
            // dust puffs on the floor
            GroundBurst.puffs(d, seed + 5, ZelanusFx.onFloor(level, c, 0.05), t, 0, 14, 0.4F, 3.5F, 8, 0x8E806A, 0.5F);
        }
    }

    /**
     * A draining circle. After the tell, threads run from every living body in range to the caster's chest,
     * with souls travelling along them.
     * Size is the radius, param the tell.
     */
    static final class ZelanusDrain extends Effect {
        private final float R;
        private final float tell;
        private final Lord L = new Lord();
        private final List<Integer> bodies = new ArrayList<>();

        private Ground.@Nullable Patch patch;

        ZelanusDrain(Vfx.CueS2C c) {
            super(c);
            this.R = size > 0 ? size : 12F;
            this.tell = param > 0 ? param : 30F;
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            // Refreshes start on the first multiple of 4 at or after tell - 1. With tell 30 that
            // is tick 32, so the threads that fade in from tick 30 have no bodies for the first
            // two ticks.
            if (level == null || age < tell - 1) return;
            if (age % 4 != 0) return;

            // living entities in range other than the caster, at most 12, refreshed every 4 ticks
            bodies.clear();
            for (LivingEntity b : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(R, 6, R), e -> e.isAlive() && e.getId() != entityId)) {
                double dx = b.getX() - pos.x, dz = b.getZ() - pos.z;
                // Only the first 12 bodies in the order returned are kept, and the rest are
                // dropped.
                if (dx * dx + dz * dz <= R * R && bodies.size() < 12) bodies.add(b.getId());
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            if (patch == null) patch = Ground.sample(level, pos, R + 1.2F, 40);
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            L.at(e, d.partialTick, pos);

            float ra = Draw.ramp(t, 0, 6) * (1 - Draw.ramp(t, life - 8, life + tail()));
            // Before the tell, charge ramps over its second half. After the tell, it pulses
            // between 0.55 and 0.75.
            float charge = t < tell ? Draw.ramp(t, tell * 0.5F, tell) : 0.65F + 0.10F * Mth.sin(t * 0.4F);
            SpellCircle.draw(d, SpellCircle.Look.DRAIN, pos.add(0, 0.01, 0), R, Draw.ramp(t, 0, tell * 0.6F),
                    charge, ra, t);

            // the threads, from each body to his chest, once the tell is over
            float da = Draw.ramp(t, tell, tell + 6) * (1 - Draw.ramp(t, life - 8, life + tail()));
            if (da <= 0.01F) return;
            Vec3 to = L.chest;

            float pulse = 0.75F + 0.25F * Mth.sin(t * 0.35F);
            d.add(Tex.GLOW).sprite(to, 2.6F * pulse, 0, Draw.argb(0.4F * da, 0xE6F0A0));
            for (int i = 0; i < bodies.size(); i++) {
                // Ids are resolved every frame. A body that has left or died is skipped until the
                // next refresh removes it.
                Entity b = level.getEntity(bodies.get(i));
                if (b == null || !b.isAlive()) continue;
                Vec3 a = b.getPosition(d.partialTick).add(0, b.getBbHeight() * 0.55, 0);
                // The bend rises 1.5 plus 8% of the distance, so a body 20 away bends 3.1 above
                // the midpoint.
                Vec3 bend = a.lerp(to, 0.5).add(0, 1.5 + a.distanceTo(to) * 0.08, 0);

                // a dark underlay so the thread still reads in daylight
                if (day > 0.01F) Paint.strand(d, Tex.THREAD, false, a, bend, to, 16, 0.16F, 0x1A0828,
                        0.4F * day * da, t * 0.3F, 0.1F, 0.1F);
                // the thread itself, a pale and a violet strand
                Paint.strand(d, Tex.THREAD, true, a, bend, to, 16, 0.13F, 0xE6F0A0, 0.8F * da, t * 0.3F, 0.1F, 0.1F);
                Paint.strand(d, Tex.THREAD, true, a, bend.add(0, -0.5, 0), to, 16, 0.07F, 0x8A2BE2, 0.5F * da, t * 0.22F, 0.1F, 0.1F);

                // a glow where the thread leaves the body
                d.add(Tex.GLOW).sprite(a, 1.6F, 0, Draw.argb(0.3F * da * pulse, 0xE6F0A0));

                // souls travelling along the curve towards him
                for (int m = 0; m < 3; m++) {
                    // Three souls ride each thread, spaced a third apart. Each body is offset by
                    // 0.17 so the threads do not pulse in step.
                    float u = (t * 0.04F + m / 3F + i * 0.17F) % 1;
                    Vec3 p = Paint.curve(a, bend, to, u);

                    Paint.sprite(d, Tex.SOUL, true, p, 0.45F, i + m, Paint.frame(Tex.SOUL, t + m * 5, 16, true),
                            SOUL, 0.85F * da * Draw.hump(u));
                }
            }
        }
    }
}
