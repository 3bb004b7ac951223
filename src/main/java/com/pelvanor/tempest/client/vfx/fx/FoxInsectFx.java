/*
 * Client-side visual effects for the fox-fire and insect skills, one nested class per cue, built
 * from a Vfx.CueS2C and extending Effect, Flyer or Follow. Each constructor fires its one-shot
 * extras once, when the cue is built: screen haze, lingering marks, rises. update() runs per tick
 * and handles tick-exact events such as a slam at age 4, finishing once the caster dies, tinting,
 * or scanning for nearby entities. render(Draw) redraws every frame from time(d), which lets the
 * animation interpolate between ticks. The colour constants are shared by all the classes and
 * carry no alpha.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects for the fox-fire and insect skills.
 */
final class FoxInsectFx {

    // === palette === fox fire
    static final int FOX = 0xFF9A3C;
    /**
     * Colours are plain 0xRRGGBB values. Alpha is supplied at draw time through Draw.argb, for
     * example Draw.argb(0.45f * on, FOX).
     */
    static final int FOX_HOT = 0xFFD36A;
    static final int FOX_WHITE = 0xFFF4D8;
    static final int FOX_RIM = 0x9AC8FF;

    // === insect colours ===
    static final int VENOM = 0x3CC8B4;
    static final int POISON = 0x9AE05A;
    static final int MORPHO = 0x4A8AFF;
    static final int BLOOM_TEAL = 0x4AC7A0;
    static final int FRINGE = 0x164C38;
    static final int CHITIN = 0x5A9A8A;
    static final int CHITIN_DARK = 0x0E2420;
    static final int DISTORT = 0x6AA8FF;
    static final int AMBER = 0xB8741A;
    static final int AMBER_HOT = 0xF0A030;
    static final int HIVE_BLACK = 0x2A1A08;
    static final int GOLD_LINE = 0xC8901A;
    static final int SENSE = 0x7FE6FF;
    static final int SENSE_WHITE = 0xE8F8FF;
    static final int SENSE_DEEP = 0x1A3A6A;

    /**
     * The class only holds constants and nested effect classes, so it is never instantiated.
     */
    private FoxInsectFx() {}

    /**
     * A travelling fireball. Embers are drawn along the recorded path, and a wobbling, layered
     * head is drawn until it lands. The constructor passes 12 to the Flyer constructor.
     */
    static final class FoxFire extends Flyer {
        FoxFire(Vfx.CueS2C c) {
            super(c, 12);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // a scales every layer below, so the whole effect fades together through alive(d).
            float a = alive(d);
            // the billow — rim-blue skirt behind the orange body
            ribbon(d, Tex.STREAM, true, 12, 0.34f, 0x9AC8FF, 0.22f * a);
            ribbon(d, Tex.STREAM, true, 10, 0.20f, 0xFF9A3C, 0.55f * a);
            // embers left along the path
            for (int i = 1; i < path.size(); i++) {
                // k = i / size rises toward 1 but never reaches it, so size and alpha taper along
                // the path. For example, with a size of 10 and i = 5, k is 0.5: the ember is
                // lifted 0.09 and drawn at scale 0.325.
                float k = i / (float) path.size();
                Vec3 p = path.get(i).add(0, k * 0.18, 0);
                // The ember is also scaled by EpicC.near at its own point, the same factor the
                // head and the burst effects use.
                float on = a * (1f - k) * EpicC.near(d, p, 0.8f, 2f);
                Paint.sprite(d, Tex.FIREBALL, true, p, 0.65f * (1f - k), rand(i, 1) * 6f,
                        Paint.frame(Tex.FIREBALL, time + i * 2f, 30f, true), 0xFFFFFF, 0.8f * on);
                // Only even indices get the extra flame, drawn 0.1 below the ember.
                if (i % 2 == 0)
                    Paint.flame(d, Tex.FIRE_COLOR, true, p.add(0, -0.1, 0), 0.16f, 0.4f * (1f - k),
                            Paint.frame(Tex.FIRE_COLOR, time + i * 3f, 30f, true), 0xFFFFFF, 0.6f * on);
            }
            // After landing, the ember trail keeps drawing but the head does not.
            if (landed) return;
            // The head wobbles up to 0.08 on each axis. Three different sine rates keep the motion
            // from looking periodic, and seed shifts the x and z phases for each instance.
            Vec3 h = head(d).add(0.08 * Mth.sin(time * 1.3f + seed), 0.08 * Mth.sin(time * 1.7f),
                    0.08 * Mth.cos(time * 1.1f + seed));
            float on = a * EpicC.near(d, h, 0.8f, 2f);
            // The dark alpha-blended backing is drawn before the additive layers, so the glows
            // brighten over it rather than being dimmed by it.
            d.alpha(Tex.GLOW).sprite(h, 1.5f, 0, Draw.argb(0.35f * on, 0x3A1404));
            d.add(Tex.GLOW).sprite(h, 1.8f, 0, Draw.argb(0.24f * on, 0x9AC8FF)); // rim-blue halo
            // the ball itself — a flipbook over the later fireball frames
            Paint.sprite(d, Tex.FIREBALL, true, h, 1f, time * 0.2f,
                    4 + Math.floorMod(Paint.frame(Tex.FIREBALL, time, 34f, true), 8),
                    0xFFFFFF, on);
            // The flipbook frame above is 4 + floorMod(frame, 8), so it stays within 4..11
            // whatever the raw frame count is. Additive glows and the top-layer kernel then stack
            // over the ball.
            d.add(Tex.GLOW).sprite(h, 1f, 0, Draw.argb(0.45f * on, FOX));
            d.add(Tex.GLOW_CORE).sprite(h, 0.28f, 0, Draw.argb(on, FOX_HOT));
            d.top(Tex.GLOW_CORE).sprite(h, 0.11f, 0, Draw.argb(on, FOX_WHITE)); // white-hot kernel
        }
    }

    /**
     * An impact burst at pos: flames, two growing rings, a ballistic spark pop and a slow stream
     * of rising sparks.
     */
    static final class FoxFireBurst extends Effect {
        FoxFireBurst(Vfx.CueS2C c) {
            super(c);
            // These calls run in the constructor, not in render, so they fire once per burst
            // instead of every frame.
            EpicC.strikeNear(null, pos, 1f, -1, 2);
            EpicC.art(pos, -1, -1, new Vec3(0, -1, 0), FOX_HOT);
            Screen.haze(0.3f).at(pos, 10f).time(0, 3, 8).play();
            // The scorch mark is placed 0.4 below pos. It takes seed, so repeated bursts can vary.
            EpicC.linger(pos.add(0, -0.4, 0), EpicC.Mark.SCORCH, 1f, 120, FOX, seed);
        }

        @Override
        protected int tail() {
            // Returns a fixed 10 for Effect's tail() hook. Mirage and Carapace return the same
            // value, Hive 6 and MagicSense 14.
            return 10;
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.8f);
            float s = 1f;
            // t is the progress over the full life and drives the two rings. on is computed once
            // at hitAt and scales most layers.
            float time = time(d), t = Draw.ramp(time, 0, life), on = EpicC.near(d, hitAt, 1f, 2.5f);
            // head falls from 1 toward 0 as time moves from 1 to 8 through Draw.ramp. The whole
            // camera-facing flame block is skipped once it reaches 0.
            float head = 1f - Draw.ramp(time, 1, s * 8f);
            // easeOutBack makes the pop overshoot before settling. It is scaled by 1.4 and reaches
            // its end by time 2.
            float pop = 1.4f * Draw.easeOutBack(Draw.ramp(time, 0, s * 2f));
            EpicC.peak(d, hitAt, time, 0.55f, FOX_HOT, on);
            if (head > 0) {
                // the flame burst facing the camera
                Vec3 across = EpicC.toCam(d, hitAt).cross(Draw.UP);
                // Camera direction crossed with up is near zero when the camera is straight above
                // or below hitAt. The fallback x axis avoids normalizing a zero vector.
                Vec3 side = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
                d.alpha(Tex.GLOW).sprite(hitAt, 1.4f * pop, 0, Draw.argb(0.45f * head * on, 0x3A1404));
                // There are three flames at sideways offsets of -0.22, 0 and 0.22 (times pop). The
                // middle one (k == 1) is 0.2 taller, giving a peaked silhouette.
                for (int k = 0; k < 3; k++) {
                    Vec3 fb = hitAt.add(side.scale((k - 1) * 0.22 * pop)).add(0, -0.35 * pop, 0);
                    Paint.flame(d, Tex.FIRE_COLOR, true, fb, 0.32f * pop, (0.75f + (k == 1 ? 0.2f : 0)) * pop,
                            Paint.frame(Tex.FIRE_COLOR, time + k * 4f, 30f, true), 0xFFFFFF, head * on);
                }
                d.add(Tex.FLARE).sprite(hitAt, 0.8f * pop, rand(0, 1) * 0.4f,
                        Draw.argb(0.6f * head * on, FOX));
                // k takes only -1 and 1, so the tongues mirror each other: they start 0.25 out at
                // the base and reach 0.5 out and 1.0 up at the tip.
                for (int k = -1; k <= 1; k += 2) { // two short tongues, one to each side
                    Vec3 base = hitAt.add(side.scale(0.25 * k * pop)).add(0, 0.15 * pop, 0);
                    Vec3 tip = hitAt.add(side.scale(0.5 * k * pop)).add(0, 1.0 * pop, 0);
                    // Each tongue has three passes: a dark alpha underlay, an additive FOX body
                    // and a thin hot core. Each pass fades from its base colour to a weaker tip
                    // colour.
                    d.alpha(Tex.BEAM).line(base, tip, 0.17f * pop, Tex.FULL, false,
                            Draw.argb(0.5f * head * on, 0x5A2004), Draw.argb(0.1f * head * on, 0x5A2004));
                    d.add(Tex.BEAM).line(base, tip, 0.14f * pop, Tex.FULL, false,
                            Draw.argb(0.95f * head * on, FOX), Draw.argb(0.3f * head * on, FOX));
                    d.add(Tex.BEAM_CORE).line(base, tip, 0.035f * pop, Tex.FULL, false,
                            Draw.argb(0.8f * head * on, FOX_HOT), Draw.argb(0.2f * head * on, FOX_HOT));
                }
                d.top(Tex.SPARK).sprite(hitAt, 0.15f * pop, 0, Draw.argb(head * on, FOX_WHITE));
            }
            // Both rings grow with easeOut(t) and fade with 1 - t, so they are gone when t reaches
            // 1. The second ring is slightly smaller and tinted rim blue.
            d.add(Tex.RING_SOFT).sprite(hitAt, 0.3f + 1.4f * Draw.easeOut(t), 0,
                    Draw.argb(0.45f * (1f - t) * on, FOX));
            d.add(Tex.RING_SOFT).sprite(hitAt, 0.25f + 1.3f * Draw.easeOut(t), 0,
                    Draw.argb(0.3f * (1f - t) * on, FOX_RIM));
            // burn fades in over ticks 0 to 2, holds until 8, then fades out by 14. This gives the
            // ring of flames a short life inside the burst.
            float burn = Draw.window(time, 0, 2f, 8f, 14f);
            for (int i = 0; i < 5; i++) {
                // Five flames sit 72 degrees apart, with rand(i, 2) jitter. They are 0.5 out and
                // 0.3 below hitAt, each with a height between 1.1 and 1.6.
                float ang = i * Mth.TWO_PI / 5f + rand(i, 2);
                Vec3 b = hitAt.add(Mth.cos(ang) * 0.5, -0.3, Mth.sin(ang) * 0.5);
                Paint.flame(d, Tex.FIRE_COLOR, true, b, 0.38f, 1.1f + 0.5f * rand(i, 3),
                        Paint.frame(Tex.FIRE_COLOR, time + i * 2f, 30f, true), 0xFFFFFF,
                        burn * EpicC.near(d, b, 1f, 2.5f));
            }
            // The lambda receives the spark index, a fraction f and the age from Paint.burst.
            // Horizontal travel is dir * f * 2. Vertical travel is |dir.y| * f * 1.5 - f² * 0.6, a
            // parabola. For example, with dir.y = 0.2 and f = 1, the spark ends 0.3 below its
            // start.
            Paint.burst(time, 10, life, 1f, seed, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed, i);
                Vec3 p = hitAt.add(dir.x * f * 2, Math.abs(dir.y) * f * 1.5 - f * f * 0.6, dir.z * f * 2);
                // Every third spark is rim blue, the rest FOX_HOT. All fade with 1 - f.
                d.add(Tex.SPARK).sprite(p, 0.1f, 0, Draw.argb(1f - f, i % 3 == 0 ? FOX_RIM : FOX_HOT));
            });
            // The rising sparks climb 1.6 over their life. hump(f) sets their alpha, and each is
            // scaled by EpicC.near at its own point.
            Paint.stream(time, 0.4f, 14f, 10f, (i, f, age) -> {
                Vec3 p = hitAt.add(signed(i, 5) * 0.6, f * 1.6, signed(i, 6) * 0.6);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1f, 2.5f),
                        i % 4 == 0 ? FOX_RIM : FOX_HOT));
            });
        }
    }

    /**
     * A split illusion: two glowing ghosts of the caster slide apart, then five fox fires orbit
     * the caster until the effect ends and scatters sparks.
     */
    static final class Mirage extends Effect {
        Mirage(Vfx.CueS2C c) {
            super(c);
            // One-shot screen haze, rise and lingering embers, fired when the cue is built.
            Screen.haze(0.3f).at(pos, 8f).time(0, 4, 8).play();
            EpicC.rise(pos.add(0, 1, 0), FOX_HOT, 0.7f);
            EpicC.linger(pos, EpicC.Mark.EMBERS, 1.2f, 80, FOX_HOT, seed);
        }

        @Override
        protected boolean fadesOnEnd() {
            // Returning true opts this effect into Effect's end fade. render reads that fade
            // through ending(d) and endedAt.
            return true;
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            Entity e = entity();
            // The effect finishes when the caster is missing or dead, but not before age 3. The
            // first ticks therefore always render.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d), s = 1f;
            boolean inside = viewedFromInside(d, e);
            // If no entity is resolved, 1.8 stands in for the body height.
            float h = e == null ? 1.8f : e.getBbHeight();
            // split runs over the first 10 ticks. The ghost block is skipped once it reaches 1,
            // and is never drawn when viewed from the caster's own eyes.
            float split = Draw.ramp(time, 0, 10f);
            if (split < 1f && !inside) {
                Vec3 across = EpicC.toCam(d, pos).cross(Draw.UP);
                // This uses the same zero-vector fallback as the burst, for a camera directly
                // above or below pos.
                Vec3 side = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
                // Living entities use their body rotation for the ghost pose, other entities their
                // yaw, and 0 is used when there is no entity.
                float yaw = e instanceof LivingEntity le ? le.yBodyRot : e == null ? 0 : e.getYRot();
                for (int k = -1; k <= 1; k += 2) {
                    // Each ghost moves 0.2 + 1.5 * easeOut(split) to its side, ending 1.7 from the
                    // caster.
                    Vec3 base = pos.add(side.scale(k * (0.2 + 1.5 * Draw.easeOut(split))));
                    Vec3 c = base.add(0, h * 0.5, 0);
                    // Alpha flickers between 0.6 and 1.0 through the sine. Each side is offset by
                    // k so the two ghosts do not flicker together. The whole value fades out with
                    // easeIn(split).
                    float a = (1f - Draw.easeIn(split)) * (0.8f + 0.2f * Mth.sin(time * 3f + k));
                    // w is a ±0.04 sway along world x, not along side.
                    float w = 0.04f * Mth.sin(time * 2.2f + k * 1.3f);
                    // two ghosts slipping apart to either side, each with a glowing core
                    if (e != null) Afterimages.ghost(d, e, base.add(w, 0, 0), yaw, FOX_HOT, 0.5f * a);
                    d.add(Tex.GLOW).sprite(c.x + w, c.y, c.z, 0.5f * s, h * 0.62f * s, 0, Tex.FULL,
                            Draw.argb(0.22f * a, FOX_HOT));
                    d.add(Tex.RING_SOFT).sprite(c.x + w, c.y, c.z, 0.45f * s, h * 0.6f * s, 0,
                            Tex.FULL, Draw.argb(0.4f * a, FOX_HOT));
                }
                // time - 6 delays this burst of 24 sparks until tick 6. Even and odd indices
                // alternate sides, 1.5 to 1.9 from pos at a random height up the body.
                Paint.burst(time - 6f, 24, 14f, 3f, seed + 2, (i, f, age) -> {
                    Vec3 p = pos.add(side.scale((i % 2 == 0 ? 1 : -1) * (1.5 + 0.4 * rand(i, 21))))
                            .add(signed(i, 22) * 0.3, h * rand(i, 23) + f * 0.8, signed(i, 24) * 0.3);
                    d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(1f - f, i % 3 == 0 ? FOX_RIM : FOX_HOT));
                });
            }
            // The orbiting fires need the caster's feet, so nothing more is drawn without an
            // entity.
            if (e == null) return;
            // The fires fade in over 5 ticks and fade out from life - 4. They are also multiplied
            // by ending(d) so they dim with the end fade.
            float a = Draw.window(time, 0, 5f, life - 4f, life + 8f) * ending(d);
            Vec3 at = feet(e, d, pos);
            for (int k = 0; k < 5; k++) { // fox fires circling the caster
                // The five fires are 72 degrees apart and turn 0.12 radians per tick.
                float ang = time * 0.12f + k * Mth.TWO_PI / 5f;
                // The radius widens to 1.5 when viewed from inside, keeping the fires out of the
                // caster's face. The fires are staggered in height from 0.5 to 1.7.
                float r = (inside ? 1.5f : 1f) + 0.2f * Mth.sin(time * 0.1f + k);
                Vec3 p = at.add(Mth.cos(ang) * r, 0.5 + k * 0.3 + 0.12 * Mth.sin(time * 0.2f + k),
                        Mth.sin(ang) * r);
                Paint.sprite(d, Tex.FIRE_COLOR, true, p, 0.32f * s, 0,
                        Paint.frame(Tex.FIRE_COLOR, time + k * 3f, 30f, true), 0xFFFFFF, 0.9f * a);
                d.add(Tex.GLOW).sprite(p, 0.7f * s, 0, Draw.argb(0.32f * a, 0x9AC8FF));
                d.add(Tex.GLOW_CORE).sprite(p, 0.1f * s, 0, Draw.argb(0.8f * a, FOX_WHITE));
            }
            // endedAt stays negative until the effect ends. et then counts ticks since that point,
            // with partialTick added for smooth motion between ticks.
            if (endedAt >= 0) {
                float et = age - endedAt + d.partialTick;
                Paint.burst(et, 15, 12f, 1f, seed + 5, (i, f, age) -> { // sparks scatter as it ends
                    Vec3 p = at.add(Draw.dir(seed + 5, i).scale(0.6 + 1.2 * f)).add(0, 1 + 0.5 * f, 0);
                    d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(1f - f, FOX_HOT));
                });
            }
        }
    }

    /**
     * A summoning circle with a ring of flames, a brief flash and a stream of sparks.
     */
    static final class FireSummon extends Effect {
        FireSummon(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d), s = 1f;
            // oc[0] scales the circle's radius and oc[1] its alpha, both from Paint.openClose over
            // the life.
            float[] oc = Paint.openClose(time, life, 5f, 10f);
            Paint.groundCircle(d, Tex.CIRCLE_ARCANE, pos, 1.2f * s * oc[0], time * 0.2f, FOX, 0.95f * oc[1]);
            float burn = Draw.window(time, 0, 3f, 10f, 22f); // ring of flames
            // Eight flames sit 45 degrees apart at radius 0.45, with random heights between 1.7
            // and 2.4.
            for (int i = 0; i < 8; i++) {
                float ang = i * Mth.TWO_PI / 8f + rand(i, 1);
                Vec3 base = pos.add(Mth.cos(ang) * 0.45, -0.1, Mth.sin(ang) * 0.45);
                Paint.flame(d, Tex.FIRE_COLOR, true, base, 0.4f, 1.7f + 0.7f * rand(i, 2),
                        Paint.frame(Tex.FIRE_COLOR, time + i * 2f, 30f, true), 0xFFFFFF, burn);
            }
            // The flash is raised 0.8 and fades out over the first 8 ticks.
            Paint.flash(d, pos.add(0, 0.8, 0), 0.9f * s, FOX, 1f - Draw.ramp(time, 0, 8f));
            // The spark stream stops at life - 8, so no new sparks start during the final 8 ticks.
            Paint.stream(time, 0.5f, 16f, life - 8f, (i, f, age) -> {
                Vec3 p = pos.add(signed(i, 3) * 0.6, f * 2.4, signed(i, 4) * 0.6);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(Draw.hump(f), FOX_HOT));
            });
        }
    }

    /**
     * A lunging sting: a dark dash line toward the target, three jittering strands at the tip,
     * afterimages of the attacker and a flare at the impact point.
     */
    static final class Sting extends Effect {
        /**
         * Holds 8 recorded poses of the attacker for trail.draw.
         */
        private final Afterimages trail = new Afterimages(8);

        Sting(Vfx.CueS2C c) {
            super(c);
            // The art is placed one dir step beyond pos and raised 1 block.
            EpicC.art(pos.add(dir).add(0, 1, 0), targetId, entityId, dir, VENOM);
            Screen.lines(0).at(pos.add(dir), 20f).strength(0.5f).time(0, 2, 3).play();
        }

        @Override
        protected void update() {
            Entity e = entity();
            // A pose is recorded only on ticks when the attacker entity is present.
            if (e != null) trail.record(e);
        }

        @Override
        protected void render(Draw d) {
            Entity victim = target();
            float time = time(d), s = 1f;
            float t = Draw.ramp(time, 0, life);
            // When the victim is absent, the mark falls back to pos + dir.
            Vec3 to = middle(victim, d, pos.add(dir)); // the mark travels with the target
            Vec3 from = pos.add(0, 1, 0);
            // the track — a dash line fading in toward the target
            float fade = 1f - t;
            Vec3 run = to.subtract(from);
            // The dash covers only the first 80% of the run. The strands below cover the remaining
            // stretch, from 1.4 before the target to 0.3 past it.
            Vec3 dashEnd = from.add(run.scale(0.8));
            // The start colour has zero alpha and the end colour full, so each line brightens
            // toward the target. Both shrink and fade with 1 - t.
            d.add(Tex.BEAM).line(from, dashEnd, 0.42f * fade, Tex.FULL, false,
                    Draw.argb(0f, MORPHO), Draw.argb(0.55f * fade, MORPHO));
            d.dark(Tex.BEAM_CORE).line(from, dashEnd, 0.13f * fade, Tex.FULL, false,
                    Draw.argb(0f, 0x081018), Draw.argb(0.8f * fade, 0x081018));
            // the tip — three jittering strands, the middle one white
            Vec3 n = run.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : run.normalize();
            // EpicC.basis(n) supplies two vectors, b[0] and b[1], which the strands use as their
            // jitter axes.
            Vec3[] b = EpicC.basis(n);
            Vec3 tip0 = to.subtract(n.scale(1.4));
            for (int k = -1; k <= 1; k++) {
                // j is 0.035 * k * sin, so the middle strand (k = 0) gets no b[0] jitter and only
                // the smaller b[1] wobble.
                float j = 0.035f * k * Mth.sin(time * 9f + k * 2f);
                Vec3 off = b[0].scale(j).add(b[1].scale(0.03f * Mth.cos(time * 7f + k)));
                d.add(Tex.BEAM).line(tip0.add(off), to.add(n.scale(0.3)).add(off), 0.035f * fade, Tex.FULL,
                        false, Draw.argb(0.2f * fade, VENOM),
                        Draw.argb((k == 0 ? 1f : 0.5f) * fade, k == 0 ? 0xFFFFFF : VENOM));
            }
            // the strike
            Entity self = entity();
            // The afterimage trail is hidden in the attacker's own view. Its alpha never drops
            // below 0.35 * 0.5.
            if (self != null && !viewedFromInside(d, self))
                trail.draw(d, self, 1, 2, MORPHO, 0.35f * Math.max(fade, 0.5f));
            // The impact flare and core fade out over the first 5 ticks.
            float hit = 1f - Draw.ramp(time, 0, s * 5f);
            Paint.flare(d, to, 1.3f * hit, 0.4f, VENOM, hit * EpicC.near(d, to, 1f, 2.5f));
            d.add(Tex.GLOW_CORE).sprite(to, 0.36f * s, 0, Draw.argb(hit, 0xE8FFF8));
            // EpicC.peak receives the raw time and no hit factor, so it is not cut off by the
            // 5-tick fade.
            EpicC.peak(d, to, time, 0.4f, VENOM, EpicC.near(d, to, 1f, 2.5f));
        }
    }

    /**
     * A venom impact: a camera-facing six-rayed burst, droplets, rising bubbles and a one-time
     * body tint.
     */
    static final class VenomHit extends Effect {
        VenomHit(Vfx.CueS2C c) {
            super(c);
            // Hits with a life of 10 or less skip both the hit-pause and the stain.
            if (c.life() > 10) { // only longer hits get the hit-pause and the stain
                EpicC.struck(entityId, 2);
                EpicC.linger(pos, EpicC.Mark.STAIN, 0.9f, 110, VENOM, seed);
            }
        }

        @Override
        protected void update() {
            // tint the body once, unless it already carries a tint
            Entity e = entity();
            // Runs only at age 1, so the tint is set at most once. A value of -1 from BodyTints
            // means no tint is present; an existing tint is left untouched. The new tint lasts for
            // life.
            if (age == 1 && e != null && BodyTints.get(e.getId()) == -1)
                BodyTints.set(e.getId(), 0xB0DCA8, life);
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.5f);
            Entity e = entity();
            // Without the hit entity, nothing at all is drawn, not even the droplets.
            if (e == null) return;
            float time = time(d), s = 1;
            Vec3 c = middle(e, d, hitAt);
            float w = e.getBbWidth(), h = e.getBbHeight();
            float on = EpicC.near(d, c, 1f, 2.5f);
            float open = Draw.easeOutBack(Draw.ramp(time, 0, s * 2f));
            // pa is full until tick 5 and gone by tick 8. The 0.01 threshold skips the ray block
            // once it is invisible.
            float pa = (1f - Draw.ramp(time, 5f, 8f)) * on;
            if (pa > 0.01f) { // a six-rayed burst on the side facing the camera
                Vec3 tc = EpicC.toCam(d, c);
                // The burst centre is pushed toward the camera by w * 0.5 + 0.1, capped at 0.6.
                // For example, a 0.6-wide body gives 0.4, so the burst sits on the near side of
                // the body.
                Vec3 bc = c.add(tc.scale(Math.min(0.6, w * 0.5 + 0.1)));
                // A camera at the centre falls back to UP as the burst normal.
                Vec3[] pb = EpicC.basis(tc.lengthSqr() < 1e-6 ? Draw.UP : tc.normalize());
                // open is scaled only after the first ramp. Only the ray block reads it.
                open *= 1.35f;
                d.alpha(Tex.GLOW).sprite(bc, 1.5f * open, 0, Draw.argb(0.75f * pa, FRINGE)); // the blast core
                for (int k = 0; k < 6; k++) {
                    // The six rays are 60 degrees apart. seed % 7 adds a rotation offset for each
                    // instance, and 0.1 * time spins them slowly.
                    float ang = k * Mth.TWO_PI / 6f + seed % 7L + 0.1f * time;
                    Vec3 dirk = pb[0].scale(Mth.cos(ang)).add(pb[1].scale(Mth.sin(ang)));
                    Vec3 tip = bc.add(dirk.scale(0.6 * open));
                    d.alpha(Tex.BEAM).line(bc, tip, 0.26f * open, Tex.FULL, false,
                            Draw.argb(0.8f * pa, FRINGE), Draw.argb(0.3f * pa, FRINGE));
                    d.add(Tex.BEAM).line(bc, tip, 0.2f * open, Tex.FULL, false,
                            Draw.argb(pa, BLOOM_TEAL), Draw.argb(0.25f * pa, BLOOM_TEAL));
                }
                d.add(Tex.GLOW).sprite(bc, 1.2f * open, 0, Draw.argb(0.7f * pa, BLOOM_TEAL));
                d.add(Tex.RING_SOFT).sprite(bc, 0.5f + 0.8f * Draw.easeOut(Draw.ramp(time, 0, s * 6f)),
                        0, Draw.argb(0.8f * pa, BLOOM_TEAL));
                d.top(Tex.GLOW_CORE).sprite(bc, 0.3f * open, 0, Draw.argb(0.8f * pa, 0xD8FFF0));
            }
            // the droplets — a ballistic pop
            Paint.burst(time, 12, 14f, 1f, seed, (i, f, age) -> {
                Vec3 dir = Draw.dir(seed, i);
                // The droplets use the same ballistic shape as the fire sparks, but with a
                // stronger fall (f² * 0.9) and a shorter reach.
                Vec3 p = c.add(dir.x * f * 1.0, Math.abs(dir.y) * f * 0.8 - f * f * 0.9, dir.z * f * 1.0);
                Paint.sprite(d, Tex.DROPLET, true, p, 0.1f, 0, 0,
                        i % 2 == 0 ? VENOM : POISON, (1f - f) * EpicC.near(d, p, 1f, 2.5f));
            });
            // poison bubbles rising off the body
            Paint.stream(time, 1.2f, 14f, life - 6f, (i, f, age) -> {
                // Bubbles start within 0.7 body widths of the feet, between 20% and 90% of the
                // body height, and rise 0.6 over their life.
                Vec3 p = feet(e, d, hitAt).add(signed(i, 1) * w * 0.7, h * (0.2 + 0.7 * rand(i, 2)) + f * 0.6,
                        signed(i, 3) * w * 0.7);
                float s2 = 0.06f + 0.05f * f;
                float a = EpicC.near(d, p, 1f, 2.5f);
                // The ring stays near full alpha until f reaches 0.8 and then drops to zero. The
                // glow fades steadily with 1 - f.
                d.add(Tex.RING_SOFT).sprite(p, s2, 0, Draw.argb(0.9f * (1f - Draw.ramp(f, 0.8f, 1f)) * a, POISON));
                d.add(Tex.GLOW).sprite(p, s2 * 0.8f, 0, Draw.argb(0.4f * (1f - f) * a, POISON));
            });
        }
    }

    /**
     * Chitin plates fly in and bind around the body, lock with a slam, then sweep away.
     */
    static final class Carapace extends Effect {
        /**
         * The slam tick. update() compares age == 4 against it, and render measures the shockwave
         * and the sweep from it.
         */
        private static final float SLAM = 4f;
        private static final int PLATES = 40;
        /**
         * These hold the unit direction of each plate, filled once in the constructor and reused
         * every frame.
         */
        private final float[] ux = new float[PLATES], uy = new float[PLATES], uz = new float[PLATES];

        Carapace(Vfx.CueS2C c) {
            super(c);
            // y steps evenly from 0.975 to -0.975. r is the matching circle radius; for example, k
            // = 0 gives r ≈ 0.222. 2.39996 is the golden angle in radians, which keeps
            // neighbouring plates from lining up in columns.
            for (int k = 0; k < PLATES; k++) { // fibonacci sphere directions — evenly spread plates
                float y = 1 - 2f * (k + 0.5f) / PLATES;
                float r = Mth.sqrt(1 - y * y);
                float ang = k * 2.39996f;
                ux[k] = Mth.cos(ang) * r;
                uy[k] = y;
                uz[k] = Mth.sin(ang) * r;
            }
        }

        @Override
        protected boolean fadesOnEnd() {
            return true;
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            Entity e = entity();
            // This uses the same end rule as Mirage: the effect finishes once the caster is
            // missing or dead, from age 3 onward.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            // The slam fires exactly once, at age 4, with a hit-stop, a camera shake and a rise
            // from the body's centre. It falls back to 1 block above pos if the body is gone.
            if (age == 4) { // the slam
                HitStop.freeze(entityId, 1);
                Shake.add(pos, 0.5f, 6);
                Entity body = entity();
                EpicC.rise(body == null ? pos.add(0, 1, 0) : body.getBoundingBox().getCenter(), VENOM, 1f);
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d), s = 1f;
            boolean inside = viewedFromInside(d, e);
            Vec3 c = middle(e, d, pos);
            float h = e.getBbHeight(), w = e.getBbWidth();
            // rx and ry are the radii of the ellipsoid wrapped around the body. lock is 1 until
            // tick 4 and reaches 0 by tick 8.
            float rx = w * 0.5f + 0.1f, ry = h * 0.5f + 0.02f, lock = 1f - Draw.ramp(time, 4f, 8f);
            float settle = 1f - Draw.ramp(time, 30f, 38f); // the plates fade out
            // The whole plate loop is skipped once settle reaches 0, after tick 38.
            if (settle > 0) for (int k = 0; k < PLATES; k++) {
                float t0 = 2.2f * rand(k, 1); // staggered start — plates arrive out of order
                // Each plate starts flying at t0 - 2 but arrives at tick 4, so late starters move
                // faster. For example, t0 = 2 flies from tick 0 to tick 4, while t0 = 0 is already
                // half-way along its ramp at tick 0.
                float go = Draw.easeIn(Draw.ramp(time, t0 - 2f, 4f));
                Vec3 u = new Vec3(ux[k], uy[k], uz[k]);
                // The plate sits on the ellipsoid, pushed out along its direction by 2.4 * (1 -
                // go). It lands exactly on the surface when go reaches 1.
                Vec3 p = c.add(ux[k] * rx, uy[k] * ry, uz[k] * rx).add(u.scale(2.4 * (1f - go)));
                // When viewed from inside, plates are also scaled by EpicC.near at their own
                // point, so plates in the camera's face fade.
                float a = Draw.ramp(time, t0 - 2f, t0) * settle * (inside ? EpicC.near(d, p, 0.6f, 1.6f) : 1);
                if (a <= 0.01f) continue;
                // The plate spins by (1 - go) * 3 radians while travelling. It settles at a fixed
                // twist of k once bound.
                Vec3 t1 = EpicC.turn(EpicC.basis(u)[0], u, (1f - go) * 3f + k);
                Vec3 t2 = u.cross(t1);
                // The plate half-sizes grow with body width: 0.17 + 0.08w by 0.15 + 0.07w, with a
                // thickness of 0.04.
                float hx = 0.17f + 0.08f * w, hz = 0.15f + 0.07f * w, ht = 0.04f;
                // the plate face in CHITIN_DARK
                EpicC.slab(d.alpha(Tex.IRON_PLATE), p, t1, u, hx, ht, hz, CHITIN_DARK, 0.95f * a);
                // the rim — VENOM while it travels, CHITIN once bound
                Vec3 fc = p.add(u.scale(0.045));
                // The four corners are offset 0.045 outward from the plate centre, so the rim
                // lines sit on the outer face.
                Vec3 c0 = fc.add(t1.scale(hx)).add(t2.scale(hz)), c1 = fc.subtract(t1.scale(hx)).add(t2.scale(hz));
                Vec3 c2 = fc.subtract(t1.scale(hx)).subtract(t2.scale(hz)), c3 = fc.add(t1.scale(hx)).subtract(t2.scale(hz));
                // Rim alpha and colour both follow lock: VENOM at 0.95a until tick 4, blending to
                // CHITIN at 0.45a by tick 8.
                int rim = Draw.argb((0.45f + 0.5f * lock) * a, Draw.lerpRgb(CHITIN, VENOM, lock));
                d.add(Tex.BEAM).line(c0, c1, 0.018f, Tex.FULL, false, rim, rim);
                d.add(Tex.BEAM).line(c1, c2, 0.018f, Tex.FULL, false, rim, rim);
                d.add(Tex.BEAM).line(c2, c3, 0.018f, Tex.FULL, false, rim, rim);
                d.add(Tex.BEAM).line(c3, c0, 0.018f, Tex.FULL, false, rim, rim);
                // The spark shows only for time in [4, 8), while lock is still positive after the
                // slam.
                if (time >= SLAM && lock > 0) // one spark per plate as it locks
                    d.add(Tex.SPARK).sprite(fc, 0.14f * s, 0, Draw.argb(lock * a, 0xE0FFF8));
            }
            // the slam — one shockwave ring around the body and one on the ground
            float snap = Draw.ramp(time, SLAM, 10f);
            // The shockwave rings draw only while snap is strictly between 0 and 1, which is ticks
            // 4 to 10. They are not drawn when viewed from inside.
            if (snap > 0 && snap < 1 && !inside) {
                d.add(Tex.RING_SHARP).sprite(c, Math.max(rx, ry) * (1.1f + 2f * Draw.easeOut(snap)), 0,
                        Draw.argb(0.85f * (1f - snap), VENOM));
                d.add(Tex.RING_SOFT).ground(feet(e, d, pos).add(0, 0.05, 0), rx * (1.2f + 3.6f * Draw.easeOut(snap)), 0,
                        Draw.argb(0.6f * (1f - snap), VENOM));
                // The time is shifted by SLAM so the peak starts at the slam, not at the start of
                // the effect.
                EpicC.peak(d, c, time - SLAM, 0.6f, VENOM, 1f);
            }
            // a band sweeping up the body, repeating
            float last = Draw.window(time, 12f, 18f, life - 10f, life) * ending(d);
            // Each pass takes 12 ticks, followed by a 28-tick gap. For example, at tick 12 sweep
            // is 8/12 ≈ 0.67, so the first visible pass starts part-way up. The next full pass
            // runs from tick 44 to 56. Before tick 12, last is 0, so negative values never draw.
            float sweep = ((time - SLAM) % 40f) / 12f;
            if (last > 0 && sweep < 1 && !inside) {
                Vec3 band = feet(e, d, pos).add(0, h * sweep, 0);
                d.add(Tex.RING_SOFT).flat(band, rx * 1.15f, 0, Draw.argb(0.4f * last * Draw.hump(sweep),
                        0xC8FFF0));
            }
        }
    }

    /**
     * A honeycomb blooms behind the caster's shoulder, then cracks and releases a volley of bees.
     */
    static final class Hive extends Effect {
        /**
         * The crack tick. update() fires at age 6, and render switches from the bloom to the
         * volley when t turns non-negative.
         */
        private static final float OPEN = 6f;
        private static final int STREAMS = 16;

        Hive(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // This fires exactly once, at age 6, with a shake and a rise 2 blocks above pos.
            if (age == (int) OPEN) { // lift-off
                Shake.add(pos, 0.5f, 6);
                EpicC.rise(pos.add(0, 2, 0), AMBER_HOT, 0.9f);
            }
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d), s = 1f;
            // t is negative during the bloom. Afterwards it is the time since the comb cracked.
            float t = time - OPEN;
            Vec3 feet = feet(e, d, pos);
            Vec3 look = e == null ? new Vec3(0, 0, 1) : e.getViewVector(d.partialTick);
            Vec3 fwd = new Vec3(look.x, 0, look.z);
            // The look vector is flattened to the horizontal. Looking straight up or down leaves a
            // near-zero vector, so the fallback +z keeps normalize valid.
            fwd = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
            boolean inside = viewedFromInside(d, e);
            // the comb sits behind and above the shoulder
            Vec3 comb = feet.add(0, (e == null ? 1.8 : e.getBbHeight()) * 0.85, 0).subtract(fwd.scale(inside ? 0.2 : 0.9));
            if (inside) comb = comb.add(0, 1.6, 0);
            // grow overshoots through easeOutBack over 4 ticks, so the comb briefly swells past
            // its 1.5 radius.
            float grow = Draw.easeOutBack(Draw.ramp(time, 0, s * 4f));
            float r = 1.5f * grow;
            Vec3[] b = EpicC.basis(fwd);
            if (t < 0) { // the bloom — a glowing honeycomb
                // hot climbs from 0.6 to 1.0 between ticks 2 and 6, with a ±0.15 pulse. It can
                // exceed 1, which is why the rim alpha is clamped with Math.min.
                float hot = 0.6f + 0.4f * Draw.ramp(time, s * 2f, s * 6f) + 0.15f * Mth.sin(time * 2.5f);
                d.alpha(Tex.GLOW).disc(comb.subtract(fwd.scale(0.03)), fwd, r * 1.2f, 0, Tex.FULL,
                        Draw.argb(0.55f, HIVE_BLACK)); // dark backing
                d.add(Tex.GLOW).disc(comb, fwd, r * 1.15f, 0, Tex.FULL,
                        Draw.argb(Math.min(1f, 0.7f * hot), AMBER_HOT)); // heat rim
                d.add(Tex.HEX).patch(comb, fwd, r, 3f, 0, Draw.argb(0.5f * hot, AMBER)); // the combs
                d.dark(Tex.HEX).patch(comb.add(fwd.scale(0.02)), fwd, r, 3f, 0,
                        Draw.argb(0.95f, HIVE_BLACK)); // dark in the cells
                for (int k = 0; k < 7; k++) { // dark specks wriggling in the comb
                    // The seven specks are placed within 0.7 of the radius on both axes and
                    // wriggle ±0.06 along b[0].
                    Vec3 p = comb.add(b[0].scale(r * 0.7 * signed(k, 31))).add(b[1].scale(r * 0.7 * signed(k, 32)))
                            .add(b[0].scale(0.06 * Mth.sin(time * 4f + k)));
                    d.alpha(Tex.GLOW).sprite(p, 0.14f * s, 0, Draw.argb(0.8f * grow, 0));
                }
                // The early return keeps the bloom and the volley from drawing in the same frame.
                return;
            }
            // the wax cracks, the volley leaves
            EpicC.shatter(d, seed, Tex.HEX, comb, fwd, 1.5f * s, 0, 0xE0901A, 0.4f * (1f - Draw.ramp(t, s * 2f, s * 6f)), t * 1.4f);
            Paint.flash(d, comb, 1.3f * s, AMBER_HOT, (1f - Draw.ramp(t, 0, s * 4f)) * EpicC.near(d, comb, 1.2f, 3f));
            EpicC.peak(d, comb, t, 0.6f, AMBER_HOT, EpicC.near(d, comb, 1.2f, 3f));
            for (int k = 0; k < STREAMS; k++) {
                // Launches are 0.25 ticks apart, so stream 15 leaves at t = 3.75. Each stream then
                // lives for 16 ticks, fading over the last 6.
                float t0 = 0.25f * k; // staggered launch
                float age = t - t0;
                if (age < 0 || age > s * 16f) continue;
                float fade = 1f - Draw.ramp(age, s * 10f, s * 16f);
                Vec3 start = comb.add(b[0].scale(r * 0.6 * signed(k, 41))).add(b[1].scale(r * 0.6 * signed(k, 42)));
                Vec3 head = dart(start, fwd, b, k, age);
                // back lags 1.5 ticks behind the head along the same path, so each streak is as
                // long as 1.5 ticks of travel. It is clamped at 0 right after launch.
                Vec3 back = dart(start, fwd, b, k, Math.max(0, age - s * 1.5f));
                // Streaks whose head is within 1 block of the camera are skipped.
                if (head.distanceTo(d.cam) < 1.0) continue; // too close to the camera
                d.add(Tex.BEAM).line(back, head, 0.06f * s, Tex.FULL, false,
                        Draw.argb(0f, AMBER_HOT), Draw.argb(0.8f * fade, AMBER_HOT));
                d.dark(Tex.BEAM_CORE).line(back.lerp(head, 0.6), head, 0.035f * s, Tex.FULL, false,
                        Draw.argb(0.4f * fade, HIVE_BLACK), Draw.argb(0.95f * fade, HIVE_BLACK));
            }
        }

        /**
         * Gives the position of stream k at a given age. Each stream moves 0.55 forward and rises
         * 0.06 per tick. For example, at age 10 it is 5.5 out and 0.6 up before any weave.
         */
        private Vec3 dart(Vec3 start, Vec3 fwd, Vec3[] b, int k, float age) {
            float s = 0.55f * age;
            Vec3 p = start.add(fwd.scale(s)).add(0, 0.06 * age, 0);
            // Indices 0, 3, 6, 9, 12 and 15 circle at radius 0.8, which grows in over the first 4
            // ticks. The other streams drift sideways 0.08 per tick, in either direction.
            if (k % 3 == 0) { // every third stream weaves in a circle
                float ang = age * 0.6f + k;
                p = p.add(b[0].scale(Mth.cos(ang) * 0.8 * Draw.ramp(age, 0, 4f)))
                        .add(b[1].scale(Mth.sin(ang) * 0.8 * Draw.ramp(age, 0, 4f)));
            } else p = p.add(b[0].scale(signed(k, 43) * 0.08 * age)); // the rest drift slightly sideways
            return p;
        }
    }

    /**
     * A dart trail drawn as a tapered ribbon with three gold streaks around its head. The
     * constructor passes 6 to the Follow constructor.
     */
    static final class WaspDart extends Follow {
        WaspDart(Vfx.CueS2C c) {
            super(c, 6);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            Vec3[] t = trail(d, 0f);
            int n = t.length;
            // A ribbon needs at least two points. The early exit also skips work once the dart has
            // faded.
            if (n < 2 || a <= 0.01f) return;
            // tapered ribbon: amber glow outside, dark core inside
            float[] wd = new float[n], wa = new float[n], along = new float[n];
            int[] cd = new int[n], ca = new int[n];
            for (int i = 0; i < n; i++) {
                // k is 1 at t[0] and 0 at the last point. For example, with n = 5, i = 2 gives k =
                // 0.5 and a dark width of 0.039.
                float k = 1f - (float) i / (n - 1);
                wd[i] = 0.06f * (0.3f + 0.7f * k);
                wa[i] = 0.12f * (0.3f + 0.7f * k);
                // Texture distance along the ribbon advances 0.3 per point.
                along[i] = i * 0.3f;
                float near = EpicC.near(d, t[i], 0.8f, 2f);
                cd[i] = Draw.argb(0.9f * a * k * near, HIVE_BLACK);
                ca[i] = Draw.argb(0.75f * a * k * near, AMBER_HOT);
            }
            // The wider additive amber ribbon goes down first, then the narrower dark core over
            // it.
            d.add(Tex.BEAM).ribbon(t, n, wa, ca, along, false);
            d.dark(Tex.BEAM_CORE).ribbon(t, n, wd, cd, along, false);
            Vec3 v = t[0].subtract(t[1]);
            // The streaks need a head direction. A first segment shorter than 0.1 is too short to
            // normalize reliably, so they are skipped.
            if (v.lengthSqr() < 0.01) return;
            Vec3 nv = v.normalize();
            Vec3[] b = EpicC.basis(nv);
            // The three streaks are 120 degrees apart at radius 0.3, set 0.6 back from the head
            // and pointing along its direction.
            for (int k = 0; k < 3; k++) { // three streaks around the head
                float ang = k * Mth.TWO_PI / 3f + seed;
                Vec3 off = b[0].scale(Mth.cos(ang) * 0.3).add(b[1].scale(Mth.sin(ang) * 0.3));
                Paint.along(d, Tex.STREAK, false, t[0].add(off).subtract(nv.scale(0.6)), nv, 0.4f, 0.02f, GOLD_LINE,
                        0.6f * a);
            }
        }
    }

    static final class MagicSense extends Effect {
        /**
         * RANGE is the final radius of the wave. The same value bounds the entity scan and the
         * drawn rings and sphere.
         */
        private static final float RANGE = 24f;
        private static final int MAX = 24;
        /**
         * sensed and sensedAt are parallel arrays, filled in order up to count. Entries are never
         * removed, so MAX caps how many entities can be marked.
         */
        private final int[] sensed = new int[MAX];
        private final float[] sensedAt = new float[MAX];
        private int count;

        MagicSense(Vfx.CueS2C c) {
            super(c);
            Screen.vignette(SENSE_DEEP).at(pos.add(0, 1.6, 0), 5f)
                    .strength(0.3f).time(2, 6, 10).play();
        }

        @Override
        protected void update() { // every other tick, record each living entity the widening radius reaches
            // The scan only runs with a level, while there is room left, and on even ages.
            if (level == null || count >= MAX || age % 2 != 0) return;
            // The radius follows the same easeOut(ramp(…, 2, life)) curve as the drawn wave.
            // Entities are recorded when the visible ring reaches them.
            float r = RANGE * Draw.easeOut(Draw.ramp(age, 2f, life));
            Entity self = entity();
            // The box query can return entities in its corners beyond r, so the distance check
            // below trims the result to a sphere. The caster itself is also excluded.
            for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(r))) {
                if (count >= MAX) return;
                if (le == self || le.position().distanceTo(pos) > r) continue;
                boolean seen = false;
                // This is a linear search over the ids already recorded, so an entity is marked
                // only once even though it stays inside the radius on later scans.
                for (int i = 0; i < count; i++) seen |= sensed[i] == le.getId();
                if (seen) continue;
                sensed[count] = le.getId();
                // The tick of discovery is stored so that render can time each marker from that
                // moment.
                sensedAt[count++] = age;
            }
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float s = 1f;
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            // a fades in over 3 ticks and fades out over the last 8 ticks of life, driving the
            // sigil.
            float a = Draw.window(time, 0, 3f, life - 8f, life);
            // the sigil over the caster's head, hidden from the caster's own view
            if (!viewedFromInside(d, e)) {
                float open = Draw.easeOutBack(Draw.ramp(time, s * 1f, s * 6f));
                Vec3 c = at.add(0, h + 0.85, 0);
                Vec3 n = EpicC.toCam(d, c);
                Vec3[] b = EpicC.basis(n);
                float r = 0.5f * open;
                d.alpha(Tex.GLOW).sprite(c, 0.95f * open, 0, Draw.argb(0.45f * a, SENSE_DEEP)); // dark backing
                // Two triangles offset by 60 degrees form a six-pointed star. Each inner pass
                // draws one edge from a0 to a0 + 120 degrees. The star turns 0.03 radians per
                // tick.
                for (int tri = 0; tri < 2; tri++) for (int k = 0; k < 3; k++) { // two interlaced triangles
                    float a0 = time * 0.03f + tri * Mth.PI / 3f + k * Mth.TWO_PI / 3f;
                    float a1 = a0 + Mth.TWO_PI / 3f;
                    Vec3 p0 = c.add(b[0].scale(Mth.cos(a0) * r)).add(b[1].scale(Mth.sin(a0) * r));
                    Vec3 p1 = c.add(b[0].scale(Mth.cos(a1) * r)).add(b[1].scale(Mth.sin(a1) * r));
                    d.add(Tex.BEAM).line(p0, p1, 0.035f * s, Tex.FULL, false,
                            Draw.argb(0.9f * a, SENSE_WHITE), Draw.argb(0.9f * a, SENSE_WHITE));
                }
                // The glyph ring is given -time, so it turns the opposite way to the star.
                EpicC.glyphRing(d, c, n, 0.72f * open, 0.07f * s, -time * 0.05f, SENSE_DEEP, SENSE, a);
                d.add(Tex.GLOW).sprite(c, 1.1f * open, 0, Draw.argb(0.25f * a, SENSE));
            }
            // the sense wave — two expanding ground rings and a sphere out to RANGE
            float w = Draw.ramp(time, s * 2f, life);
            // The ground rings and the sphere all share radius r and fade out with 1 - w.
            float r = RANGE * Draw.easeOut(w);
            d.add(Tex.RING_SHARP).ground(at.add(0, 0.07, 0), r, 0, Draw.argb(0.85f * (1f - w), SENSE));
            d.add(Tex.RING_SOFT).ground(at.add(0, 0.08, 0), r * 0.99f, 0, Draw.argb(0.4f * (1f - w), SENSE_WHITE));
            d.add(Tex.ENERGY).sphere(at, r, 8, 32, true, 0, 6f, 0, 2f,
                    Draw.argb(0.25f * (1f - w), SENSE), 1f);
            // Markers need to look up entities by id, which is impossible without a level.
            if (level == null) return;
            // mark each sensed entity for a moment after it was found
            for (int i = 0; i < count; i++) {
                // st is the time since the entity was found. Its marker fades in over 2 ticks,
                // holds until 8, and is gone by 14.
                float st = time - sensedAt[i];
                float on = Draw.window(st, 0, 2f * s, 8f * s, 14f * s);
                if (on <= 0) continue;
                // Ids are resolved again every frame. Entities that have since left the level
                // return null and are skipped.
                Entity s2 = level.getEntity(sensed[i]);
                if (s2 == null) continue;
                Vec3 m = middle(s2, d, s2.position());
                // The marker ellipse is 0.62 of the larger body dimension tall, and at least 0.4
                // wide.
                float sz = Math.max(s2.getBbHeight(), s2.getBbWidth()) * 0.62f;
                float k = on * EpicC.near(d, m, 1f, 2.5f);
                d.add(Tex.RING_SOFT).sprite(m.x, m.y, m.z, Math.max(0.4f, s2.getBbWidth() * 0.75f),
                        sz, 0, Tex.FULL, Draw.argb(0.7f * k, SENSE_WHITE));
                d.add(Tex.GLOW).sprite(m, sz * 1.2f, 0, Draw.argb(0.18f * k, SENSE));
            }
        }
    }

}
