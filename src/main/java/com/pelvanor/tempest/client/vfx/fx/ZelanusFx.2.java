package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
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

public final class ZelanusFx {

    /**
     * Timeline: the ground charges until BURST (50), the wing flare comes at 110 and the screech
     * rings at 120.
     */
    static final class PeliodRise extends Effect {
        private static final float BURST = 50, FLARE = 110, SCREECH = 120;

        private final float k;
        private final Vec3[][] cracks = new Vec3[8][];
        private final Queen q = new Queen();
        @Nullable
        private Debris debris;
        private boolean laid;
        private Vec3 cry = Vec3.ZERO;
        private Vec3 cryDir = Draw.UP;

        PeliodRise(Vfx.CueS2C c) {
            super(c);
            // Scale factor for every size below: size 9 gives 1.0 and size 18 gives 2.0. A size of
            // zero or less falls back to 1.0.
            k = size > 0 ? size / 9.0F : 1.0F;
            for (int i = 0; i < cracks.length; i++) {
                // Eight cracks spaced TWO_PI/8 (45 degrees) apart, each turned by 0.35 rad times
                // signed(i, 1) so the star is not perfectly regular.
                float a = i * Mth.TWO_PI / cracks.length + 0.35F * signed(i, 1);
                float len = (8.0F + 6.0F * rand(i, 2)) * k;
                cracks[i] = Paint.bolt(seed + i * 37L, pos,
                        pos.add(Mth.cos(a) * len, 0, Mth.sin(a) * len), 3, 0.22F);
            }
            // Darken the screen for the build-up.
            Screen.gloom(0x140A04).at(pos, 70).strength(0.4F).time(10, 120, 40).play();
            Screen.vignette(0x0A0502).at(pos, 50).strength(0.3F).time(15, 30, 20).play();
        }

        @Override
        protected int tail() {
            return 30;
        }

        @Override
        protected void update() {
            Entity c = entity();
            q.at(c, 1.0F, pos);
            cry = q.mouth;
            BoneAnchors.Anchor m = c == null ? null : BoneAnchors.get(c, "fx_mouth");
            // Without a mouth bone, aim the cry mostly upward, tilted along the facing.
            cryDir = m != null ? m.forward() : q.fwd.scale(0.4).add(0, 1, 0).normalize();
            // A quake every 8 ticks from 8 to 48, growing toward the burst. At age 24 the strength
            // is 0.25 + 0.5 * 24 / 50 = 0.49.
            if (age > 4 && age < BURST && age % 8 == 0)
                CharybdisFx.quake(pos, 30, 0.25F + 0.5F * age / BURST, 8);
            // One-shot cues fire only on the tick where age equals the truncated constant.
            if (age == (int) BURST) {
                Screen.flash(0xFFDC96).at(pos, 60).strength(0.45F).time(0, 2, 8).play();
                Screen.fov(5).at(pos, 50).time(1, 5, 10).play();
                CharybdisFx.quake(pos, 60, 1.8F, 26);
                Vec3 v = CharybdisFx.viewer();
                if (v != null && v.distanceTo(pos) < 30)
                    Shake.kick(v, new Vec3(0, -1, 0), 2.0F, 9);
            }
            if (age == (int) FLARE)
                Screen.burst(0xFFF2DC).at(q.top, 60).strength(0.32F).time(0, 1, 5).play();
            if (age == (int) SCREECH) {
                Screen.radial(0.35F).at(cry, 50).time(0, 3, 8).play();
                Screen.fov(-4).at(cry, 50).time(1, 0, 8).play();
                CharybdisFx.quake(cry, 50, 1.4F, 20);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // The cracks are snapped to the floor here, on the first render with a level, because
            // render returns early while level is null. The arrays are overwritten in place, so
            // the flag keeps them from being snapped twice.
            if (!laid) {
                laid = true;
                for (Vec3[] c : cracks)
                    for (int i = 0; i < c.length; i++) c[i] = ZelanusFx.onFloor(level, c[i], 0.1);
            }
            Entity e = entity();
            q.at(e, d.partialTick, pos);
            Vec3 g = pos.add(0, 0.06, 0);
            // Charge-up swirl grows until the burst, then fades out.
            float ch = Draw.ramp(time, 0, 12) * (1 - Draw.ramp(time, BURST, BURST + 10));
            if (ch > 0.01F) {
                float build = Draw.ramp(time, 0, BURST);
                d.alpha(Tex.VOID_SWIRL).ground(g, (2.4F + 1.4F * build) * k, -time * 0.08F,
                        Draw.argb(0.6F * ch, 0x3E1E06));
                d.add(Tex.VOID_SWIRL).ground(g.add(0, 0.01, 0), (1.8F + 1.2F * build) * k, -time * 0.12F + 1,
                        Draw.argb((0.25F + 0.35F * build) * ch, 0xFFA530));
                d.add(Tex.GLOW).ground(g, 5 * k, 0,
                        Draw.argb((0.15F + 0.3F * build) * ch * (0.8F + 0.2F * Mth.sin(time * 0.6F)), 0xFFA530));
                // Cracks spread outward along the ground, one segment at a time.
                for (int i = 0; i < cracks.length; i++) {
                    Vec3[] line = cracks[i];
                    // head is a fractional point index along the crack. Crack i starts growing at
                    // 8 + 2i and is full length at 40 + i, so the cracks fan out in turn.
                    float head = Draw.easeOut(Draw.ramp(time, 8 + i * 2, 40 + i)) * (line.length - 1);
                    for (int s = 0; s + 1 < line.length && s < head; s++) {
                        Vec3 a = line[s];
                        // The leading segment is drawn only in part. With head 2.4, segments 0 and
                        // 1 are drawn whole and segment 2 only to 40% of its length.
                        Vec3 b = s + 1 <= head ? line[s + 1] : line[s].lerp(line[s + 1], head - s);
                        EpicB.flatStreak(d.add(Tex.BEAM_GLOW), a, b, Draw.UP, 0.9F,
                                Draw.argb(0.45F * ch, 0xFFA530), Draw.argb(0.45F * ch, 0xFFA530));
                        EpicB.flatStreak(d.add(Tex.BEAM_CORE), a, b, Draw.UP, 0.3F,
                                Draw.argb(0.9F * ch, 0xFFDC96), Draw.argb(0.9F * ch, 0xFFDC96));
                    }
                }
                // Dust and rock chips thrown up from the charge area.
                Paint.stream(time, 0.3F, 16, BURST, (i, f, dt) -> {
                    float ang = rand(i, 3) * Mth.TWO_PI;
                    float r = 2.6F * k * Mth.sqrt(rand(i, 4));
                    // Later particles are thrown harder: the factor is 0.5 + 0.3 * i / 50, so i =
                    // 25 gives 0.65.
                    float up = (0.25F + 0.35F * rand(i, 5)) * (0.5F + i * 0.3F / BURST);
                    float out = 0.06F + 0.06F * rand(i, 6);
                    Vec3 p = pos.add(Mth.cos(ang) * (r + out * dt), 0.2 + up * dt - 0.04 * dt * dt,
                            Mth.sin(ang) * (r + out * dt));
                    // Once a particle's arc drops below the origin height it is skipped, not
                    // clamped.
                    if (p.y < pos.y) return;
                    if (i % 3 == 0)
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.8F + 1.4F * f, ang, (int) (f * 15),
                                i % 2 == 0 ? 0xC07A26 : 0x9C8662, 0.5F * Draw.hump(f));
                    else
                        Paint.sprite(d, Tex.ROCKS, false, p, 0.12F + 0.1F * rand(i, 7), dt * 0.4F + i,
                                EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xC8B48C, 1 - Draw.ramp(f, 0.7F, 1));
                });
                // Smoke spiralling inward and down toward the centre.
                for (int i = 0; i < 14; i++) {
                    // Each smoke puff cycles its phase from 0 to 1 about every 33 ticks (1 /
                    // 0.03).
                    float ph = ((time * 0.03F) + rand(i, 8)) % 1.0F;
                    float ang = rand(i, 9) * Mth.TWO_PI + ph * 1.2F;
                    // The radius shrinks from 7k to 1.5k over one cycle, and the height in the
                    // next line shrinks with it.
                    float r = (7.0F - 5.5F * ph) * k;
                    Vec3 p = pos.add(Mth.cos(ang) * r, 0.3 + 2.6 * (1 - ph) * (r / (7.0F * k)),
                            Mth.sin(ang) * r);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.9F, ang, 4 + i % 6, 0x9C8662,
                            0.35F * ch * Draw.hump(ph));
                }
            }
            // Burst: debris, dust and a rising smoke column.
            float t = time - BURST;
            if (t >= 0) {
                // Debris is built once at the burst and reused on every later frame.
                if (debris == null) debris = new Debris(level, pos, seed, 40, 0.5F, 0.9F, 0.5F * k);
                debris.draw(d, t, 1.0F);
                EpicB.debris(d, seed, pos, t, 28, 0.45F, 1.3F, 0.35F * k, 1.3F * k, 30);
                EpicB.peak(d, pos.add(0, 2, 0), t, 5 * k, 0xFFDC96, 1.0F);
                GroundBurst.burst(d, seed + 4, pos, 9 * k, t, 60, 0x8E806A, 0.85F, true);
                GroundBurst.puffs(d, seed + 5, pos, time, BURST, 34, 3 * k, 22 * k, 24, 0x8E806A, 0.75F);
                GroundBurst.puffs(d, seed + 6, pos, time, BURST + 6, 40, 2 * k, 14 * k, 18, 0x9C8662, 0.6F);
                if (t < 40) {
                    float f = t / 40.0F;
                    for (int i = 0; i < 14; i++) {
                        float ang = rand(i, 10) * Mth.TWO_PI;
                        float r = 1.5F * k * rand(i, 11);
                        Vec3 p = pos.add(Mth.cos(ang) * r, 1.0F + (2.0F + 8.0F * rand(i, 12)) * Draw.easeOut(f),
                                Mth.sin(ang) * r);
                        Paint.sprite(d, Tex.SMOKE, false, p, (2.5F + 4.0F * f) * k, ang + i, (int) (f * 15),
                                i % 3 == 0 ? 0xC07A26 : 0x8E806A, 0.6F * (1 - f));
                    }
                }
                // Lingering ground glow and embers until the effect ends.
                float bg = Draw.ramp(t, 0, 6) * (1 - Draw.ramp(time, life - 20, life + 20));
                d.add(Tex.GLOW).ground(g, 4.5F * k, 0, Draw.argb(0.35F * bg, 0xFFA530));
                EpicB.embers(d, seed + 3, pos, time, BURST, life, 3 * k, 5, 0.14F, 0xFFDC96, bg);
            }
            // Wing flare with rainbow glints.
            float ft = time - FLARE;
            if (ft >= 0 && ft < 50) {
                // Peaks 3 ticks after the flare and is gone by 18, although glints keep running up
                // to 50.
                float pk = Draw.easeOut(Draw.ramp(ft, 0, 3)) * (1 - Draw.ramp(ft, 3, 18));
                for (int s = 0; s < 2; s++) {
                    Vec3 w = s == 0 ? q.wingL : q.wingR;
                    d.add(Tex.FLARE).sprite(w, 7 * k * pk, ft * 0.04F + s,
                            Draw.argb(0.85F * pk, rainbow(time * 0.02F + s * 0.5F)));
                    d.add(Tex.RAYS).sprite(w, 9 * k * pk, -ft * 0.03F, Draw.argb(0.4F * pk, 0xFFFFFF));
                    if (day > 0.01F)
                        d.alpha(Tex.GLOW).sprite(w, 4 * k * pk, 0, Draw.argb(0.25F * day * pk, 0x3E1E06));
                }
                Paint.burst(ft, 60, 40, 4, seed + 9, (i, f, dt) -> {
                    boolean l = i % 2 == 0;
                    Vec3 o = q.wing(l, 0.2F + 0.8F * rand(i, 13), rand(i, 14));
                    Vec3 v = Draw.dir(seed, i + 300);
                    Vec3 p = o.add(v.scale(dt * 0.09)).add(0, -0.012 * dt, 0);
                    glint(d, p, 0.3F, dt * 0.1F + i, rainbow(rand(i, 15) + dt * 0.01F),
                            (1 - f) * (0.6F + 0.4F * CharybdisFx.twinkle(time, i, 0.6F)));
                });
            }
            // Screech: three expanding shockwave rings along the cry direction.
            for (int r = 0; r < 3; r++) {
                // The three rings start 4 ticks apart and each expands for 18 ticks.
                float f = Draw.ramp(time, SCREECH + r * 4, SCREECH + r * 4 + 18);
                // Skips a ring that has not started or has finished.
                if (f <= 0 || f >= 1) continue;
                float rad = 1 + 14 * Draw.easeOut(f);
                // The ring centre is pushed along the cry by 30% of its radius, so larger rings
                // sit farther out.
                Vec3 c = cry.add(cryDir.scale(rad * 0.3));
                float a = (1 - f) * (r == 0 ? 0.7F : 0.45F);
                if (day > 0.01F)
                    d.alpha(Tex.SHOCKWAVE).flat(c, cryDir, rad * 1.02F, r, Tex.FULL,
                            Draw.argb(0.3F * day * a, 0x3E1E06));
                d.add(Tex.SHOCKWAVE).flat(c, cryDir, rad, r, Tex.FULL, Draw.argb(a, 0xFFDC96));
            }
        }
    }

    static final class PeliodTether extends Effect {
        private final Queen q = new Queen();

        PeliodTether(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected boolean fadesOnEnd() {
            return true;
        }

        @Override
        protected int tail() {
            return 2;
        }

        @Override
        protected void update() {
            // Ends once either of the two linked entities is gone.
            Entity a = entity(), b = target();
            // endedAt is set only once, so the first tick an entity is missing stays the end
            // point.
            if ((a == null || a.isRemoved() || b == null || b.isRemoved()) && endedAt < 0) endedAt = age;
        }

        @Override
        protected void render(Draw d) {
            Entity cl = entity(), qe = target();
            if (cl == null || qe == null || level == null) return;
            float time = time(d);
            // Fades in over 5 ticks and out over the last 5 ticks of life, on top of the end fade.
            float a = Draw.ramp(time, 0, 5) * (1 - Draw.ramp(time, life - 5, life)) * ending(d);
            if (a <= 0.004F) return;
            float day = DisintegrationFx.daylight(level);
            Vec3 from = CharybdisFx.bone(cl, "fx_top", d.partialTick,
                    cl.getPosition(d.partialTick).add(0, cl.getBbHeight() * 0.95, 0));
            Vec3 to = q.at(qe, d.partialTick, qe.getPosition(d.partialTick)).tip;
            double dist = from.distanceTo(to);
            // The arc gets higher with distance. For dist 20 the midpoint rises 2 + 2.4 = 4.4
            // blocks, plus a 0.4 wobble.
            Vec3 bend = from.lerp(to, 0.5).add(0, 2.0 + dist * 0.12 + 0.4 * Mth.sin(time * 0.08F + seed % 7), 0);
            Vec3 side = to.subtract(from).cross(Draw.UP);
            // When the ends are vertically aligned the cross product with UP is zero. The x axis
            // is used so a zero vector is never normalised.
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // The second strand swings sideways and hangs 0.4 lower than the first.
            Vec3 bend2 = bend.add(side.scale(0.6 * Mth.sin(time * 0.13F))).add(0, -0.4, 0);
            // A darker alpha-blended copy, weighted by daylight, sits under the additive strand.
            // It is skipped when daylight is near zero.
            if (day > 0.01F)
                Paint.strand(d, Tex.THREAD, false, from, bend, to, 18, 0.30F, 0x3E1E06, 0.45F * day * a,
                        time * 0.25F, 0.08F, 0.08F);
            Paint.strand(d, Tex.THREAD, true, from, bend, to, 18, 0.22F, 0xFFA530, 0.75F * a,
                    time * 0.25F, 0.08F, 0.08F);
            Paint.strand(d, Tex.THREAD, true, from, bend2, to, 18, 0.14F, 0x9A5AE0, 0.6F * a,
                    time * 0.18F, 0.08F, 0.08F);
            // Motes travelling along both strands.
            for (int k = 0; k < 4; k++) {
                // Four motes a quarter-cycle apart, each looping about every 45 ticks. Even motes
                // ride the first strand and odd motes the second.
                float u = ((time * 0.022F + k / 4.0F)) % 1.0F;
                Vec3 p = Paint.curve(from, k % 2 == 0 ? bend : bend2, to, u);
                d.add(Tex.GLOW).sprite(p, 1.1F, 0, Draw.argb(0.55F * a * Draw.hump(u),
                        k % 2 == 0 ? 0xFFA530 : 0x9A5AE0));
                d.add(Tex.SPARKLE).sprite(p, 0.5F, time * 0.1F + k,
                        Draw.argb(0.9F * a * Draw.hump(u), 0xFFDC96));
            }
            // Pulsing glow at both ends.
            float pulse = 0.7F + 0.3F * Mth.sin(time * Mth.TWO_PI / 40);
            d.add(Tex.GLOW).sprite(from, 1.6F * pulse, 0, Draw.argb(0.5F * a, 0xFFA530));
            d.add(Tex.GLOW).sprite(to, 1.4F, 0, Draw.argb(0.4F * a * pulse, 0xFFA530));
        }
    }

    static final class BroodHatch extends Effect {
        private static final float SPLIT = 16;

        BroodHatch(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Entity e = entity();
            Vec3 top = CharybdisFx.bone(e, "fx_top", d.partialTick, pos);
            Vec3 feet = e != null ? e.getPosition(d.partialTick) : ZelanusFx.onFloor(level, pos, 0);
            // Without an entity the sparkles head 1.6 blocks along +x.
            Vec3 front = e != null ? feet.add(Vec3.directionFromRotation(0, e.getYRot()).scale(1.6))
                    : feet.add(1.6, 0, 0);
            // The sac offset comes from signed(0, ...), so it is fixed for the whole effect.
            Vec3 sac = top.add(signed(0, 1) * 0.35, -0.3, signed(0, 2) * 0.35);
            // Sac swelling and throbbing before it splits.
            float sw = Draw.ramp(time, 0, SPLIT);
            // The glow runs 2 ticks past SPLIT so it overlaps the start of the split flash.
            if (time < SPLIT + 2) {
                float throb = 0.75F + 0.25F * Mth.sin(time * (0.4F + 1.2F * sw));
                d.add(Tex.GLOW).sprite(sac, (0.8F + 1.2F * sw) * throb, 0, Draw.argb(0.6F, 0xFFA530));
                d.add(Tex.GLOW).sprite(sac, (0.4F + 0.5F * sw) * throb, 0, Draw.argb(0.7F, 0xFFDC96));
                for (int i = 0; i < 6; i++) {
                    Vec3 p = sac.add(Draw.dir(seed, i).scale(0.35 + 0.2 * sw));
                    d.add(Tex.SPARK).sprite(p, 0.1F, 0, Draw.argb(sw * CharybdisFx.twinkle(time, i, 0.9F), 0xFFDC96));
                }
            }
            float t = time - SPLIT;
            if (t < 0) return;
            EpicB.peak(d, sac, t, 0.9F, 0xFFDC96, 1.0F);
            // Droplets thrown from the split, kept above the feet.
            Paint.burst(t, 18, 18, 2, seed, (i, f, dt) -> {
                Vec3 v = Draw.dir(seed, i + 50);
                Vec3 p = sac.add(v.x * 0.07 * dt, Math.abs(v.y) * 0.08 * dt - 0.012 * dt * dt,
                        v.z * 0.07 * dt);
                // Droplets are clamped just above the feet instead of vanishing.
                if (p.y < feet.y + 0.05) p = new Vec3(p.x, feet.y + 0.05, p.z);
                d.add(Tex.DROPLET).sprite(p, 0.16F, dt * 0.2F,
                        Draw.argb(1 - Draw.ramp(f, 0.6F, 1), i % 3 == 0 ? 0xFFDC96 : 0xFFC860));
            });
            // Sparkles streaming from the sac toward the front.
            Paint.stream(t, 0.3F, 12, 12, (i, f, dt) -> {
                Vec3 o = sac.add(Draw.dir(seed, i + 90).scale(0.6));
                Vec3 p = o.lerp(front.add(0, 0.5, 0), Draw.easeIn(f));
                d.add(Tex.SPARKLE).sprite(p, 0.14F, dt * 0.2F,
                        Draw.argb(Draw.hump(f), i % 3 == 0 ? 0xFFFFFF : 0x9A5AE0));
            });
            // Fluid stain and glow on the ground under the feet.
            float st = 1 - Draw.ramp(time, life - 4, life + tail());
            d.alpha(Tex.BLOOD_DROP).ground(feet.add(0, 0.04, 0), 1.3F * Draw.easeOut(Draw.ramp(t, 0, 8)),
                    rand(0, 3) * 6.0F, Draw.argb(0.5F * st, 0xB06A24));
            d.add(Tex.GLOW).ground(feet.add(0, 0.05, 0), 1.8F, 0,
                    Draw.argb(0.3F * st * (1 - Draw.ramp(t, 0, 20)), 0xFFA530));
        }
    }

}
