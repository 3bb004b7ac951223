package com.pelvanor.tempest.client.vfx.fx;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.entity.insect.InsectoidMob;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ZelanusFx {

    static final int SOUL = 0xDDF2A6;

    // Soul threads drawn from nearby insectoids to the queen, rainbow rings
    // along her spine and a twin rainbow helix from tip to mouth.
    static final class PeliodRestore extends Effect {

        private final Queen queen = new Queen();
        private final List<Integer> sources = new ArrayList<>();

        PeliodRestore(Vfx.CueS2C cue) {
            super(cue);
            Screen.vignette(0xFFE0A0).at(pos, 40F).strength(0.2F).time(6, 40, 14).play();
        }

        @Override protected int tail() { return 10; }

        @Override
        protected void update() {
            // Refresh the living insectoids that feed the threads (at most 12).
            if (level != null && (age == 1 || age % 6 == 0)) {
                sources.clear();
                for (InsectoidMob m : level.getEntitiesOfClass(InsectoidMob.class,
                        new AABB(pos, pos).inflate(40), e -> e.isAlive())) {
                    // The list is capped at 12, so any extra insectoids found in range feed no
                    // thread.
                    if (sources.size() >= 12) break;
                    sources.add(m.getId());
                }
            }
        }

        @Override
        protected void render(Draw draw) {
            if (level == null) return;
            float time = time(draw);
            Entity e = entity();
            queen.at(e, draw.partialTick, pos.add(0, -1.6, 0));
            Vec3 centre = e != null ? queen.mid : pos;
            // Fades in over 12 ticks and out over 20, from life - 10 to life + tail(). With a life
            // of 100, the fade-out runs from 90 to 110.
            float alpha = Draw.ramp(time, 0, 12) * (1F - Draw.ramp(time, life - 10, life + tail()));

            // A thread from each source to the centre, with souls flowing along it.
            int count = sources.size();
            for (int s = 0; s < count; s++) {
                // Sources hold entity ids, so an entity that unloaded or died since the last
                // refresh is skipped here.
                Entity src = level.getEntity(sources.get(s));
                if (src == null || !src.isAlive()) continue;
                Vec3 from = src.getPosition(draw.partialTick).add(0, src.getBbHeight() * 0.6, 0);
                // The arch lifts the midpoint by 3 plus a tenth of the span. Two points 20 apart
                // bend 5 above their midpoint.
                Vec3 bend = from.lerp(centre, 0.5).add(0, 3 + from.distanceTo(centre) * 0.1, 0);
                Paint.strand(draw, Tex.THREAD, true, from, bend, centre, 14, 0.07F,
                        SOUL, 0.35F * alpha, time * 0.3F, 0.1F, 0.1F);
                draw.add(Tex.GLOW).sprite(from, 1.4F, 0, Draw.argb(0.3F * alpha, SOUL));

                // Lambdas need an effectively final copy. Offsetting the random key by 50 per
                // source gives each thread's souls their own rotations.
                int slot = s;
                Paint.stream(time, 1.4F, 22, life - 12, (i, frac, ag) -> {
                    Vec3 p = Paint.curve(from, bend, centre, Draw.easeIn(frac));
                    Paint.sprite(draw, Tex.SOUL, true, p, 0.5F, Draw.rand(seed, i + slot * 50, 7) * 6,
                            Paint.frame(Tex.SOUL, ag, 16, true), i % 3 == 0 ? 0xFFFFFF : SOUL,
                            0.8F * Draw.hump(frac));
                });
            }
            // Without sources, souls rise from a ring around the centre instead.
            if (count == 0 && param > 0) {
                Paint.stream(time, 0.8F, 26, life - 14, (i, frac, ag) -> {
                    float ang = rand(i, 8) * Mth.TWO_PI;
                    float r1 = 14 + rand(i, 9) * 10;
                    Vec3 start = centre.add(Mth.cos(ang) * r1, -1.2, Mth.sin(ang) * r1);
                    Vec3 p = Paint.curve(start, start.lerp(centre, 0.5).add(0, 4, 0), centre,
                            Draw.easeIn(frac));
                    Paint.sprite(draw, Tex.SOUL, true, p, 0.5F, ang,
                            Paint.frame(Tex.SOUL, ag, 16, true), SOUL, 0.8F * Draw.hump(frac));
                });
            }
            // The souls above do not scale with alpha, so they still draw after this cut-off.
            // Everything below is skipped once faded.
            if (alpha <= 0.01F) return;

            // Rainbow rings along the spine, widest in the middle.
            for (int i = 0; i < 6; i++) {
                // Six rings run from u = 0.12 to 0.88 in steps of 0.152.
                float u = 0.12F + 0.76F * i / 5F;
                Vec3 p = queen.spine(u);
                // The axis is a central difference over ±0.05, clamped to the spine's 0..1 range.
                Vec3 axis = queen.spine(Math.min(1F, u + 0.05F))
                        .subtract(queen.spine(Math.max(0F, u - 0.05F)));
                // This falls back to the facing direction when the spine collapses to a point and
                // the difference has no length.
                axis = axis.lengthSqr() < 1e-6 ? queen.fwd : axis.normalize();
                // At u = 0.5 the radius is 3.0, and at the end rings it is about 2.1.
                float r = 1.6F + 1.4F * Mth.sin(Mth.PI * u);
                int rgb = rainbow(i / 6F + time * 0.015F);
                draw.add(Tex.RING_SOFT).flatRing(p, axis, r - 0.35F, r, 40,
                        time * 0.02F, 1, 0, Draw.argb(0, rgb), Draw.argb(0.75F * alpha, rgb));
            }
            // Twin rainbow helix from the tip to the mouth.
            Vec3 axis = queen.mouth.subtract(queen.tip);
            float len = (float) axis.length();
            // Below 0.5 the tip and mouth nearly coincide, so the helix is skipped rather than
            // normalising a tiny vector.
            if (len > 0.5F) {
                Volume.helix(draw, draw.add(Tex.BEAM), queen.tip, axis.normalize(), len,
                        2.2F, 2.2F, 3F, time * 0.06F, 48, 0.14F, 0.14F,
                        rainbow(time * 0.01F), 0.7F * alpha, time * 0.1F);
                // The second strand runs half a turn out of phase with a hue shifted by half, so
                // it sits opposite the first.
                Volume.helix(draw, draw.add(Tex.BEAM), queen.tip, axis.normalize(), len,
                        2.2F, 2.2F, 3F, time * 0.06F + Mth.PI, 48, 0.14F, 0.14F,
                        rainbow(time * 0.01F + 0.5F), 0.7F * alpha, time * 0.1F);
            }

            // A pulsing warm glow at the centre and rainbow glints over the body.
            draw.add(Tex.GLOW).sprite(centre, 9, 0,
                    Draw.argb(0.25F * alpha * (0.8F + 0.2F * Mth.sin(time * 0.3F)), 0xFFA530));
            for (int i = 0; i < 28; i++) {
                Vec3 p = queen.point(seed, i).add(Draw.dir(seed, i + 200).scale(1.2));
                glint(draw, p, 0.3F, time * 0.05F + i, rainbow(rand(i, 4) + time * 0.01F),
                        alpha * CharybdisFx.twinkle(time, i, 0.4F));
            }
        }
    }

    // Death: the body falls with a ground impact, then the wings shatter into
    // facet shards that drift down to the ground.
    static final class PeliodDeath extends Effect {

        /**
         * FALL and SHATTER are in ticks since the effect started.
         */
        private static final float FALL = 14;
        private static final float SHATTER = 22;
        private static final int SHARDS = 64;

        private final Queen queen = new Queen();
        private final Vec3[] origin = new Vec3[SHARDS];
        private boolean shattered;
        /**
         * This holds the cue position until the floor is found on the first tick.
         */
        private Vec3 ground = pos;
        private @Nullable Debris debris;

        PeliodDeath(Vfx.CueS2C cue) {
            super(cue);
            Screen.flash(0xFFDC96).at(pos, 60F).strength(0.3F).time(0, 2, 6).play();
        }

        @Override protected int tail() { return 40; }

        @Override
        protected void update() {
            Entity e = entity();
            // The pose follows the entity while it exists. Without an entity it is set only once,
            // on the first tick, from the cue position lowered by 1.6.
            if (e != null && !e.isRemoved()) queen.at(e, 1, pos.add(0, -1.6, 0));
            else if (age == 1) queen.at(null, 1, pos.add(0, -1.6, 0));
            // This must follow the queen.at call above, because the ground is found below
            // queen.feet as placed on the first tick.
            if (age == 1) ground = onFloor(level, queen.feet, 0);
            if (age == FALL) {
                CharybdisFx.quake(ground, 40F, 1.4F, 20);
                Screen.fov(-3F).at(ground, 40F).time(1, 0, 8).play();
            }
            if (age == SHATTER) {
                shattered = true;
                // Shard origins are captured once on the wing pose at the shatter, so the shards
                // stay put however the body moves afterwards.
                for (int i = 0; i < SHARDS; i++) {
                    origin[i] = queen.wing(i % 2 == 0, 0.1F + 0.9F * rand(i, 1), rand(i, 2));
                }
                Screen.burst(0xFFF4E4).at(queen.top, 50F).strength(0.3F).time(0, 1, 5).play();
            }
        }

        @Override
        protected void render(Draw draw) {
            if (level == null) return;
            float time = time(draw);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            // Tracking stops at the shatter so that queen.top and queen.mid stay where the shards
            // began.
            if (e != null && !e.isRemoved() && !shattered) {
                queen.at(e, draw.partialTick, pos.add(0, -1.6, 0));
            }

            // Glints spreading over the wings until the shatter.
            if (!shattered) {
                // The share of visible glints grows from none at tick 4 to all at the shatter. A
                // glint shows once its random value is at or below cr.
                float cr = Draw.ramp(time, 4, SHATTER);
                for (int i = 0; i < 24; i++) {
                    if (rand(i, 3) > cr) continue;
                    Vec3 p = queen.wing(i % 2 == 0, 0.1F + 0.9F * rand(i, 4), rand(i, 5));
                    glint(draw, p, 0.5F, time * 0.1F + i, rainbow(rand(i, 6)),
                            0.9F * (0.6F + 0.4F * Mth.sin(time * 1.3F + i)));
                }
            }

            // The fall: debris and dust puffs on the ground.
            float t = time - FALL;
            if (t >= 0) {
                // Debris is built lazily on the first frame after the fall, using the ground found
                // on the first tick.
                if (debris == null) debris = new Debris(level, ground, seed, 20, 0.35F, 0.5F, 0.35F);
                debris.draw(draw, t, 1);
                GroundBurst.puffs(draw, seed, ground, t, 0, 30, 2, 12, 24, 0x8E806A, 0.7F);
                GroundBurst.puffs(draw, seed + 1, ground, t, 4, 34, 1, 8, 16, 0x9C8662, 0.5F);
            }

            // The shatter: facet shards drifting outward and settling above the ground.
            float s = time - SHATTER;
            if (s >= 0 && shattered) {
                EpicB.peak(draw, queen.top, s, 3, 0xFFFFFF, 0.8F);
                for (int i = 0; i < SHARDS; i++) {
                    float born = rand(i, 7) * 6;
                    // This local shadows the effect's age and counts from each shard's own birth,
                    // which is staggered by up to 6 ticks.
                    float age = s - born;
                    if (age < 0) continue;
                    float fa = 1 - Draw.ramp(age, 25, 60);
                    if (fa <= 0.01F) continue;
                    Vec3 v = Draw.dir(seed, i + 400);
                    // Shards drift outward 0.06 per tick, sway by up to 0.4 and sink 0.035 per
                    // tick.
                    Vec3 p = origin[i].add(v.scale(age * 0.06))
                            .add(Mth.sin(age * 0.15F + i) * 0.4, -0.035 * age, Mth.cos(age * 0.13F + i) * 0.4);
                    // Shards settle 0.1 above the ground instead of passing through it.
                    if (p.y < ground.y + 0.1) p = new Vec3(p.x, ground.y + 0.1, p.z);
                    int col = rainbow(rand(i, 8) + age * 0.004F);
                    float spin = age * 0.12F * (0.5F + rand(i, 9)) + i;
                    // A dark backing keeps the shards readable in daylight.
                    if (day > 0.01F) {
                        // The backing is alpha-blended and a little larger than the facet, so it
                        // shows as a dark rim behind the additive sprite.
                        draw.alpha(Tex.HOLY_FACET).sprite(p, 0.62F, spin,
                                Draw.argb(0.35F * day * fa, 0x3E1E06));
                    }
                    draw.add(Tex.HOLY_FACET).sprite(p, 0.55F, spin, Draw.argb(0.9F * fa
                            * (0.6F + 0.4F * CharybdisFx.twinkle(time, i, 0.7F)), col));
                }
            }

            // Fading glow at the body.
            float bg = 1 - Draw.ramp(time, 10, life + 20);
            draw.add(Tex.GLOW).sprite(queen.mid, 7, 0, Draw.argb(0.3F * bg, 0xFFA530));
        }
    }

    // Transformation: cells and smoke spiral into a dark growing core, a flare
    // marks the reveal, then the full burst.
    static final class ZelanusForm extends Effect {

        private static final float REVEAL = 90;
        private static final float BURST = 110;

        private final float k;

        ZelanusForm(Vfx.CueS2C cue) {
            super(cue);
            // This scales the form to its size, with 3.2 as the unit. A size of zero or less keeps
            // scale 1.
            this.k = size > 0 ? size / 3.2F : 1;
            Screen.gloom(0x07040C).at(pos, 80F).strength(0.55F).time(30, 110, 40).play();
            Screen.vignette(0).at(pos, 60F).strength(0.42F).time(40, 60, 30).play();
            Screen.desaturate(0.35F).at(pos, 60F).time(30, 80, 30).play();
        }

        @Override protected int tail() { return 20; }

        @Override
        protected void update() {
            // Light quakes while forming, a flash at the reveal, then the burst.
            if (age > 20 && age < REVEAL && age % 10 == 0) CharybdisFx.quake(pos, 60F, 0.3F, 10);
            if (age == 90) {
                Screen.flash(0xFFEAA8).at(pos, 60F).strength(0.25F).time(0, 1, 6).play();
                CharybdisFx.quake(pos, 60F, 0.6F, 10);
            }
            if (age == BURST) {
                Screen.invert().at(pos, 60F).time(0, 1, 0).play();
                // The flash plays one tick after the single-tick inversion.
                Screen.flash(0xFFEAA8).at(pos, 60F).strength(0.6F).after(1).time(0, 1, 6).play();
                Screen.fov(-6F).at(pos, 60F).time(1, 0, 8).play();
                Screen.lines(0).at(pos, 48F).strength(0.7F).time(0, 3, 6).play();
                CharybdisFx.quake(pos, 60F, 1.8F, 20);
                Vec3 v = CharybdisFx.viewer();
                // The kick applies only within 40 blocks and pushes from the cue position toward
                // the viewer.
                if (v != null && v.distanceTo(pos) < 40) Shake.kick(v, v.subtract(pos), 2.2F, 9);
            }
        }

        @Override
        protected void render(Draw draw) {
            if (level == null) return;
            float time = time(draw);
            Entity e = entity();
            // The centre stays fixed at the cue position while forming and follows the entity only
            // from the burst on.
            Vec3 centre = e != null && time >= BURST ? middle(e, draw, pos) : pos;

            // Cells and streaks spiralling inward from a wide ring.
            float sw = Draw.ramp(time, 0, 10) * (1 - Draw.ramp(time, 84, 94));
            if (sw > 0.01F) {
                Paint.stream(time, 0.22F, 36, 86, (i, frac, ag) -> {
                    float a0 = rand(i, 1) * Mth.TWO_PI;
                    float r0 = 30 + rand(i, 2) * 14;
                    float y0 = -5 + rand(i, 3) * 16;
                    float kk = Draw.easeIn(frac);
                    float ang = a0 + 3.2F * kk;
                    // The radius shrinks toward 0.4, never to zero.
                    float r = r0 * (1 - kk) + 0.4F;
                    Vec3 p = centre.add(Mth.cos(ang) * r, y0 * (1 - kk), Mth.sin(ang) * r);
                    float a = Draw.ramp(frac, 0, 0.15F) * (1 - Draw.ramp(frac, 0.9F, 1));
                    // Every third particle is a dark streak with a violet edge.
                    if (i % 3 == 0) {
                        // The tail point sits 0.03 earlier along the same spiral, so the streak
                        // trails its particle.
                        float kb = Draw.easeIn(Math.max(0, frac - 0.03F));
                        float angb = a0 + 3.2F * kb;
                        float rb = r0 * (1 - kb) + 0.4F;
                        Vec3 b = centre.add(Mth.cos(angb) * rb, y0 * (1 - kb), Mth.sin(angb) * rb);
                        // The dark core is drawn first and the additive violet edge on top of it.
                        draw.dark(Tex.STREAK).line(b, p, 0.12F, Tex.FULL, true,
                                Draw.argb(0.2F * a, 0x07040C), Draw.argb(0.9F * a, 0x07040C));
                        draw.add(Tex.STREAK).line(b, p, 0.2F, Tex.FULL, true,
                                Draw.argb(0, 0x8A2BE2), Draw.argb(0.35F * a, 0x8A2BE2));
                    } else {
                        cell(draw, p, 0.2F + rand(i, 4) * 0.14F, a);
                    }
                });
                // A three-armed smoke spiral that tightens as the form grows.
                for (int arm = 0; arm < 3; arm++) {
                    for (int j = 0; j < 10; j++) {
                        int i = arm * 10 + j;
                        float along = j / 9F;
                        // Between ticks 40 and 90 the spiral tightens to half. The outermost puff
                        // goes from radius 26 to 13.
                        float rr = (4 + along * 22) * (1 - 0.5F * Draw.ramp(time, 40, 90));
                        float ang = arm * Mth.TWO_PI / 3 + along * 2.4F - time * 0.035F;
                        Vec3 p = centre.add(Mth.cos(ang) * rr, (signed(i, 5) * 2 - 1) * along * 2,
                                Mth.sin(ang) * rr);
                        Paint.sprite(draw, Tex.SMOKE, false, p, 3 + along * 4, ang + i, 5 + i % 6,
                                i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.5F * sw * Draw.ramp(time, 6, 30));
                    }
                }
            }

            // The growing core: violet glow, smoke and a dark orb.
            float grow = Draw.easeOut(Draw.ramp(time, 10, 85));
            // The core fades in over ticks 10 to 20, dims to 45% over 90 to 98, and is gone by
            // tick 112.
            float ma = Draw.ramp(time, 10, 20) * (1 - 0.55F * Draw.ramp(time, 90, 98))
                    * (1 - Draw.ramp(time, 110, 112));
            // The core radius grows from 0.4 * k to 2.0 * k.
            float radius = (0.4F + grow * 1.6F) * k;
            if (ma > 0.01F) {
                draw.add(Tex.GLOW).sprite(centre, radius * 3, 0, Draw.argb(0.4F * ma, 0x8A2BE2));
                for (int i = 0; i < 9; i++) {
                    Vec3 p = centre.add(Draw.dir(seed, i).scale(radius * 0.45));
                    Paint.sprite(draw, Tex.SMOKE, false, p, radius * 1.3F, time * 0.04F * (i % 2 == 0 ? 1 : -1) + i,
                            4 + i % 8, i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.75F * ma);
                }
                draw.dark(Tex.ORB).sprite(centre, radius * 1.7F, 0, Draw.argb(0.85F * ma, 0x07040C));
                // Cells circling over the core's surface.
                for (int i = 0; i < 48; i++) {
                    Vec3 v = Draw.dir(seed, i + 60);
                    Vec3 p = centre.add(EpicB.turn(v, Draw.UP, time * 0.05F * (0.5F + rand(i, 6)))
                            .scale(radius * (0.85 + 0.1 * Mth.sin(time * 0.3F + i))));
                    cell(draw, p, 0.16F * k, ma);
                }
            }

            // The reveal: a golden flare with glints around the core.
            float gl = Draw.ramp(time, 88, 91) * (1 - Draw.ramp(time, 114, 130));
            if (gl > 0.01F) {
                // The flare shrinks from 5 * k to 2 * k over ticks 90 to 98 as it dims.
                float fl = 1 - Draw.ramp(time, 90, 98);
                draw.add(Tex.FLARE).sprite(centre, (2 + fl * 3) * k, time * 0.03F,
                        Draw.argb((0.4F + 0.5F * fl) * gl, 0xFFC23A));
                for (int i = 0; i < 16; i++) {
                    Vec3 p = centre.add(Draw.dir(seed, i + 120).scale(radius * 0.6));
                    glint(draw, p, 0.4F * k, time * 0.1F + i, i % 3 == 0 ? 0xFFEAA8 : 0xFFC23A,
                            gl * (0.4F + 0.6F * CharybdisFx.twinkle(time, i, 0.8F)));
                }
            }

            // The burst: ground blast and cells flung outward.
            float t = time - BURST;
            if (t >= 0) {
                EpicB.peak(draw, centre, t, 3 * k, 0xFFEAA8, 1);
                GroundBurst.burst(draw, seed + 5, onFloor(level, centre, 0.05), 7 * k, t, 50,
                        0x8E806A, 0.75F, true);
                Paint.burst(t, 140, 46, 2, seed + 7, (i, frac, ag) -> {
                    Vec3 v = Draw.dir(seed + 7, i);
                    float dist = radius + 14 * k * Draw.easeOut(frac) * (0.5F + 0.6F * Draw.rand(seed, i, 8));
                    // Cells drop by up to 1.5 as they fly.
                    Vec3 p = centre.add(v.scale(dist)).add(0, -1.5 * frac * frac, 0);
                    cell(draw, p, 0.2F * k * (1 - 0.5F * frac), 1 - Draw.ramp(frac, 0.5F, 1));
                });
            }
        }
    }

    // Aura that follows the entity. `param` selects the mode: 1 adds a warm
    // glow and rising sparks, 2 is dimmer with cells drifting off.
    static final class ZelanusAura extends Effect {

        private final int mode;
        private final Lord lord = new Lord();

        ZelanusAura(Vfx.CueS2C cue) {
            super(cue);
            // The mode is param rounded to the nearest whole number.
            this.mode = Math.round(param);
        }

        @Override protected boolean fadesOnEnd() { return true; }
        @Override protected int tail() { return 2; }

        @Override
        protected void update() {
            // Ends as soon as the entity is gone.
            Entity e = entity();
            // Setting finished ends the effect as soon as the entity is missing or removed.
            if (e == null || e.isRemoved()) finished = true;
        }

        @Override
        protected void render(Draw draw) {
            Entity e = entity();
            if (e == null || level == null) return;
            float time = time(draw);
            // This fades in over 5 ticks and out over the last 5 of life, then scales by the end
            // fade.
            float alpha = Draw.ramp(time, 0, 5) * (1 - Draw.ramp(time, life - 5, life)) * ending(draw);
            if (alpha <= 0.004F) return;
            lord.at(e, draw.partialTick, pos);

            // Cells over the body, fewer in mode 2.
            int cells = mode == 2 ? 16 : 28;
            for (int i = 0; i < cells; i++) {
                Vec3 p = lord.point(seed, i, time * 0.03F);
                cell(draw, p, 0.08F, 0.8F * alpha * (0.6F + 0.4F * Mth.sin(time * 0.2F + i)));
            }

            // Dark smoke stacked up the body.
            for (int i = 0; i < 4; i++) {
                Vec3 p = lord.feet.add(0, lord.h * (0.25 + 0.2 * i), 0);
                Paint.sprite(draw, Tex.SMOKE, false, p, 1.6F, time * 0.02F + i, 4 + i,
                        i % 2 == 0 ? 0x4A2280 : 0x07040C, (mode == 2 ? 0.08F : 0.13F) * alpha);
            }

            // Glints on the ornaments, dulled and darker in mode 2.
            float dull = mode == 2 ? 0.4F : 1;
            for (int i = 0; i < 6; i++) {
                glint(draw, lord.ornament(i), 0.3F, time * 0.06F + i,
                        mode == 2 ? Draw.lerpRgb(0xFFC23A, 0x5E5034, 0.5F) : 0xFFC23A,
                        alpha * dull * (0.3F + 0.7F * CharybdisFx.twinkle(time, i, 0.25F)));
            }

            // Modes other than 1 and 2 draw only the shared layers above.
            if (mode == 1) {
                // A pulsing glow at the chest, a ground halo and sparks rising
                // around the body.
                float pulse = 0.75F + 0.25F * Mth.sin(time * 0.2F);
                draw.add(Tex.GLOW).sprite(lord.chest, 3.4F * pulse, 0,
                        Draw.argb(0.28F * alpha, 0xE6F0A0));
                draw.add(Tex.GLOW).ground(lord.feet.add(0, 0.05, 0), 2.2F, 0,
                        Draw.argb(0.22F * alpha * pulse, 0x9EC85A));
                Paint.stream(time, 0.5F, 24, life, (i, frac, ag) -> {
                    Vec3 p = lord.point(seed + 9, i, 0).add(0, frac * 1.6, 0);
                    draw.add(Tex.SPARK).sprite(p, 0.1F, 0,
                            Draw.argb(alpha * Draw.hump(frac), i % 2 == 0 ? 0xE6F0A0 : 0xFFEAA8));
                });
            } else if (mode == 2) {
                // Cells drifting up and away from the body.
                Paint.stream(time, 0.25F, 30, life, (i, frac, ag) -> {
                    Vec3 o = lord.point(seed + 13, i, 0);
                    Vec3 p = o.add(Draw.signed(seed, i, 14) * frac * 1.2, frac * 2.2,
                            Draw.signed(seed, i, 15) * frac * 1.2);
                    cell(draw, p, 0.08F * (1 - 0.5F * frac), alpha * (1 - frac));
                });
            }
        }
    }

}
