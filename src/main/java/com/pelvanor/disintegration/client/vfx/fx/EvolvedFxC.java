/*
 * Draws the client-side visuals for eight skill cues, each a nested Effect subclass built from a
 * Vfx.CueS2C. Each effect has two halves. update() runs on integer ticks (age) and fires one-off
 * hit-stop, screen, shake and tint events at fixed ticks, sometimes storing state such as a
 * Debris, a sampled ground patch or a pulse time. render(Draw) rebuilds positions every frame from
 * time(d), the entity and the target, and reads stored state only behind null or time checks, so
 * frames before the storing tick simply leave that part out. The static helpers at the top are
 * shared across the effects, and InvisibleCut.slit and BARE_ROCK are reused between classes.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.species.BodyTints;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Glyphs;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Mesh;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client renders for the evolved skill cues.
 */
final class EvolvedFxC {
    private static final int NECRO = 9429184;
    /**
     * Frame indices into the Tex.ROCKS sprite sheet (13 entries), passed as the frame argument of
     * Paint.sprite. Callers pick one with index % BARE_ROCK.length, so particle 14 wraps to entry
     * 1, which is frame 1.
     */
    static final int[] BARE_ROCK = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};
    /**
     * Palette stops for prism(), walked in order and wrapping from the last stop back to the
     * first.
     */
    private static final int[] PRISM = {11569919, 8050943, 10158040, 16765562, 16743128};
    private static final float[] FLAT = {0.46f, 0f, 0.54f, 1f};

    private EvolvedFxC() {
    }

    /** Unit vector from the point towards the camera, or +Z when the camera sits on it. */
    private static Vec3 toCam(Draw d, Vec3 p) {
        // The squared-length test of 1e-8 (a distance of 1e-4) keeps normalize() away from a
        // near-zero vector when the camera sits on the point.
        var v = d.cam.subtract(p);
        return v.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : v.normalize();
    }

    /** A unit vector perpendicular to {@code n}, preferring the horizontal one. */
    private static Vec3 across(Vec3 n) {
        // Crossing with world up gives a horizontal perpendicular for any non-vertical n. For a
        // vertical n that cross is near zero, so the X axis is used instead: n = UP gives (0, 0,
        // -1), and n = (1, 0, 0) takes the first branch and gives (0, 0, 1).
        var s = n.cross(Draw.UP);
        if (s.lengthSqr() < 1e-6) {
            s = n.cross(new Vec3(1, 0, 0));
        }
        return s.normalize();
    }

    /**
     * Cubic Bézier through a and e, with b and c as control points, using the Bernstein weights.
     * At t = 0.5 the weights are 1/8, 3/8, 3/8 and 1/8, so the midpoint leans towards the two
     * control points.
     */
    private static Vec3 cubic(Vec3 a, Vec3 b, Vec3 c, Vec3 e, float t) {
        float u = 1 - t;
        return a.scale(u * u * u).add(b.scale(3f * u * u * t)).add(c.scale(3f * u * t * t)).add(e.scale(t * t * t));
    }

    /** Fades things out as they come close to the camera. */
    private static float near(Draw d, Vec3 p, float from, float to) {
        // Callers pass a smaller from and a larger to, such as 1 and 2.5, and multiply the result
        // into alpha, so the fade is driven only by the point's distance from the camera.
        return Draw.ramp((float) p.distanceTo(d.cam), from, to);
    }

    /** Cycles through the prism palette; {@code t} wraps every whole unit. */
    private static int prism(float t) {
        // Only the fractional part of t is used, scaled to the five stops. For t = 1.3: frac 0.3 ×
        // 5 = 1.5, so i = 1 and the colour is halfway between PRISM[1] and PRISM[2]. The Math.min
        // guards the case where rounding makes s reach 5, and the modulo blends the last stop back
        // into the first.
        float s = (t - Mth.floor(t)) * PRISM.length;
        int i = Math.min(PRISM.length - 1, (int) s);
        return Draw.lerpRgb(PRISM[i], PRISM[(i + 1) % PRISM.length], s - i);
    }

    /** Screen-space rotation that makes a sprite trail behind the given motion. */
    private static float trailing(Draw d, Vec3 v) {
        // Projects the motion onto the camera's right and up axes with dot products. atan2(vx,
        // -vy) gives 0 for motion straight down the screen (vx 0, vy -1) and π for motion straight
        // up, which is the rotation fed to the sprite.
        float vx = (float) (v.x * d.right.x + v.y * d.right.y + v.z * d.right.z);
        float vy = (float) (v.x * d.up.x + v.y * d.up.y + v.z * d.up.z);
        return (float) Math.atan2(vx, -vy);
    }

    /**
     * Alpha is first cut by the near-camera fade, so a skull within about a block of the lens
     * vanishes, and below 0.004 nothing is drawn at all.
     */
    private static void skull(Draw d, Vec3 p, float r, float alpha, int rim) {
        alpha *= near(d, p, 1f, 2.5f);
        if (alpha <= 0.004f) {
            return;
        }
        // The dark pass is stacked three times so the skull reads as solid black.
        Mesh dark = d.alpha(Tex.SKULL);
        dark.sprite(p, r, 0, Draw.argb(0.95f * alpha, 328458));
        dark.sprite(p, r, 0, Draw.argb(0.95f * alpha, 328458));
        dark.sprite(p, r, 0, Draw.argb(0.95f * alpha, 328458));
        // The additive rim pass is 5% larger than the dark passes, so the rim colour shows only as
        // a thin halo around the black shape.
        d.add(Tex.SKULL).sprite(p, r * 1.05f, 0, Draw.argb(0.3f * alpha, rim));
    }

    /** A four-point diamond shard along {@code along}, {@code wid} wide across {@code side}. */
    private static void shard(Mesh m, Vec3 c, Vec3 along, Vec3 side, float len, float wid, int argb) {
        // The top byte is the alpha of the packed colour; a fully transparent shard is skipped
        // before any vertices are emitted.
        if (argb >>> 24 == 0) {
            return;
        }
        // The diamond is asymmetric: the tip sits 0.6 of len ahead of c and the tail 0.4 behind,
        // with the left corner nudged forward and the right one back. For len 0.2 the tip is 0.12
        // ahead, the tail 0.08 behind, left 0.016 forward and right 0.01 back.
        var tip = c.add(along.scale(len * 0.6f));
        var tail = c.subtract(along.scale(len * 0.4f));
        var l = c.subtract(side.scale(wid)).add(along.scale(len * 0.08f));
        var r = c.add(side.scale(wid)).subtract(along.scale(len * 0.05f));
        // Four vertices in the order tail, left, tip, right. The UVs run from v = 1 at the tail to
        // v = 0 at the tip, and from u 0.12 to 0.88 across, so the texture's centre column runs
        // along the shard.
        m.vertex(tail.x, tail.y, tail.z, 0.5f, 1f, argb);
        m.vertex(l.x, l.y, l.z, 0.12f, 0.5f, argb);
        m.vertex(tip.x, tip.y, tip.z, 0.5f, 0f, argb);
        m.vertex(r.x, r.y, r.z, 0.88f, 0.5f, argb);
    }

    /**
     * Dead hands rise from a necrotic circle around the bound entity, coils tighten over its body,
     * and each new hurt drains life down the arms towards the caster's palm. update() tracks hurts
     * and lifetime; render() draws everything from time(d) plus pulseAt.
     */
    static final class CurseBind extends Effect {
        /**
         * Grip heights as fractions of the body height, one per arm, so the array length sets ARMS
         * (8). HOLD is the tick the coils finish climbing, and ART is the arm length at which the
         * arm texture is no longer compressed.
         */
        private static final float[] GRIP = {0.12f, 0.2f, 0.28f, 0.36f, 0.44f, 0.52f, 0.6f, 0.7f};
        private static final int ARMS = GRIP.length;
        private static final int HANDS = 3;
        private static final int COILS = 3;
        private static final int THORNS = 6;
        private static final int BONE_DARK = 1714724;
        private static final int SMOKE_BLACK = 1182224;
        private static final int CRIMSON = 14692442;
        private static final int ORB = 9067775;
        private static final int LIFE = 16730714;
        private static final int SKY = 2754086;
        private static final float HOLD = 8f;
        private static final float ART = 1.3f;

        /**
         * Written by update() and read by render(). pulseAt starts at -100 so time - pulseAt is
         * far above the 16-tick pulse window until a real hurt is seen.
         */
        private int lastHurt;
        private float pulseAt = -100f;

        CurseBind(Vfx.CueS2C c) {
            super(c);
            // The gloom is queued once at construction, holding for life - 20 ticks but never less
            // than 1, so a very short effect still plays a valid gloom.
            Screen.gloom(SKY).at(pos, 16).strength(0.3f).time(8, Math.max(1, life - 20), 14).play();
        }

        @Override
        protected void update() {
            var e = entity();
            // The first two ticks are exempt, so the effect only ends once it is past age 2 and
            // the entity is missing or no longer alive.
            if (age > 2 && (e == null || !e.isAlive())) {
                finished = true;
            }
            if (age == 8) {
                // Tick 8 matches the snap drawn in render, which starts at time 8.
                HitStop.freeze(entityId, 1);
            }
            // Every fresh hurt after the bind has closed sends a pulse of life down the arms.
            if (e instanceof LivingEntity le) {
                // Only a rising hurtTime counts: a jump from 0 to 10 sets the pulse, while the
                // later countdown 9, 8, 7 does not retrigger it. Hurts before age 6 are ignored.
                // lastHurt is updated every tick, whether or not a pulse fires.
                if (le.hurtTime > lastHurt && age >= 6) {
                    pulseAt = age;
                }
                lastHurt = le.hurtTime;
            }
        }

        @Override
        protected void render(Draw d) {
            var e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            // a fades in over ticks 0 to 4 and out over the last 8. letGo ramps from 14 to 3 ticks
            // before the end and is multiplied into every rise, so arms, coils and the orb sink
            // away before the overall fade finishes.
            float a = Draw.window(time, 0, 4, life - 8, life);
            float letGo = Draw.easeIn(Draw.ramp(time, life - 14, life - 3));
            var feet = feet(e, d, pos);
            float h = e.getBbHeight();
            // The width is floored at 0.6, so thin entities still get room for the arms and coils.
            // hw is half of it.
            float w = Math.max(0.6f, e.getBbWidth());
            float hw = w * 0.5f;
            // From inside (first person) the cone, coils, smoke and souls are skipped, and the
            // arms fade near the lens, so the body's own view is not filled with geometry.
            boolean inside = viewedFromInside(d, e);
            d.alpha(Tex.GLOW).ground(feet.add(0, 0.03, 0), Math.max(2.4f, w + 1.6f), 0, Draw.argb(0.85f * a, 397324));
            d.alpha(Tex.SCORCH).ground(feet.add(0, 0.025, 0), 2f, rand(0, 4) * 6f, Draw.argb(0.7f * a, 656904));
            Paint.groundCircle(d, Tex.CIRCLE_NECRO, feet.add(0, 0.04, 0), w + 1.2f, time * 0.03f, NECRO, 0.85f * a);
            if (!inside) {
                // A downward cone starting 1.3 body heights above the feet, with the far end given
                // zero alpha, fading out with letGo.
                EpicC.cone(d.add(Tex.BEAM), feet.add(0, h * 1.3, 0), new Vec3(0, -1, 0), h * 1.3f, w + 0.9f,
                        20, 0f, 1f, 0f, Draw.argb(0f, NECRO), Draw.argb(0.22f * a * (1 - letGo), NECRO));
            }

            // The arms: rising out of the ground around the body and gripping it at staggered heights.
            var roots = new Vec3[ARMS];
            var elbows = new Vec3[ARMS];
            var grips = new Vec3[ARMS];
            var rises = new float[ARMS];
            for (int k = 0; k < ARMS; k++) {
                // The eight arms start 45° apart and are jittered by rand(k, 1). Each arm's grip
                // angle ga is further offset by signed(k, 3), so arms reach around the body rather
                // than straight in.
                float ang = k * Mth.TWO_PI / ARMS + 0.7f * rand(k, 1);
                float rr = hw + 0.55f + 0.3f * rand(k, 2);
                float ga = ang + 0.35f * signed(k, 3);
                float tug = 0.035f * Mth.sin(time * 0.4f + k * 1.9f);
                var out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                roots[k] = feet.add(out.scale(rr));
                // The grip sits on the body surface (hw + 0.05 from the axis) at GRIP[k] of the
                // height, lowered by a tug that oscillates within ±0.035 so the hands appear to
                // pull.
                grips[k] = feet.add(Mth.cos(ga) * (hw + 0.05f), h * GRIP[k] - tug, Mth.sin(ga) * (hw + 0.05f));
                // The elbow starts at the midpoint of root and grip, then is pushed 0.22 outward
                // and 0.06 up, so the arm bows away from the body instead of cutting through it.
                elbows[k] = roots[k].lerp(grips[k], 0.5).add(out.scale(0.22)).add(0, 0.06, 0);
                // Arm k starts rising at 0.5k ticks and is fully up 8 ticks later: arm 0 from 0 to
                // 8, arm 7 from 3.5 to 11.5. These rises are kept in an array because drain() only
                // uses arms whose rise has reached 0.95.
                rises[k] = Draw.easeOut(Draw.ramp(time, k * 0.5f, k * 0.5f + 8f)) * (1 - letGo);
                arm(d, roots[k], elbows[k], grips[k], rises[k], a, inside);
            }
            // Outer hands clawing at the air.
            for (int k = 0; k < HANDS; k++) {
                // The (k + 0.5) step puts the three outer hands between the 120° marks, farther
                // out (hw + 0.95) than the gripping arms, and they start rising at 3, 5 and 7
                // ticks.
                float ang = (k + 0.5f) * Mth.TWO_PI / HANDS + 0.6f * rand(k, 7);
                float rr = hw + 0.95f + 0.25f * rand(k, 8);
                float rise = Draw.easeOut(Draw.ramp(time, 3f + 2f * k, 10f + 2f * k)) * (1 - letGo);
                var out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                var root = feet.add(out.scale(rr));
                float claw = 0.08f * Mth.sin(time * 0.3f + k * 2.3f);
                // The tip leans inward by 0.15, modulated by claw (±0.08), and stands 0.5 to 0.65
                // high depending on rand(k, 9).
                var tip = root.add(out.scale(-0.15f + claw)).add(0, 0.5 + 0.15 * rand(k, 9), 0);
                arm(d, root, root.lerp(tip, 0.5).add(out.scale(0.06)), tip, rise, a, inside);
            }

            // Thorned coils climbing the body and cinching tight.
            float climb = Draw.easeOut(Draw.ramp(time, 0.5f, HOLD)) * (1 - letGo);
            float cinch = Draw.easeOutBack(Draw.ramp(time, 6.5f, 9f));
            if (climb > 0.01f && !inside) {
                for (int k = 0; k < COILS; k++) {
                    // The coil radius shrinks from loose to tight as cinch goes from 0 to 1; for
                    // hw 0.3 that is 0.75 down to 0.37, plus a ±0.03 wobble per coil.
                    float rad = Mth.lerp(cinch, hw + 0.45f, hw + 0.07f) + 0.03f * Mth.sin(time * 0.5f + k * 2f);
                    // Coils are spaced 120° apart and even and odd coils drift in opposite
                    // directions.
                    float phase = k * Mth.TWO_PI / COILS + time * 0.05f * (k % 2 == 0 ? 1 : -1);
                    float height = h * 1.5f * climb;
                    float turns = 0.3f + 2.8f * climb;
                    var base = feet.add(0, -0.05, 0);
                    // Each coil is drawn twice on the same path: a slightly wider additive crimson
                    // helix under a dark one, so a red edge shows around the black body. Both
                    // taper to 0.6 of the radius at the top.
                    EpicC.helix(d.add(Tex.TENDRIL), base, Draw.UP, rad + 0.04f, rad * 0.6f + 0.04f, height, turns,
                            phase, 32, 0.18f, Draw.argb(0.7f * a, CRIMSON), time * 0.15f);
                    EpicC.helix(d.dark(Tex.TENDRIL), base, Draw.UP, rad, rad * 0.6f, height, turns, phase, 32, 0.13f,
                            Draw.argb(0.92f * a, SMOKE_BLACK), time * 0.15f);
                    for (int j = 0; j < THORNS; j++) {
                        // Thorns sit at q = 1/12, 3/12, …, 11/12 of the coil, with angle, height
                        // and radius taken from the same phase, turns, height and taper passed to
                        // the helix calls, so they ride on the coil.
                        float q = (j + 0.5f) / THORNS;
                        float ang = phase + turns * Mth.TWO_PI * q;
                        float r = Mth.lerp(q, rad, rad * 0.6f);
                        // The outward direction is tilted upward by 0.25 before normalising, so
                        // thorns angle slightly skyward.
                        var out = new Vec3(Mth.cos(ang), 0.25, Mth.sin(ang)).normalize();
                        var p = base.add(0, height * q, 0).add(Mth.cos(ang) * r, 0, Mth.sin(ang) * r);
                        // Thorns pop out one after another, 0.3 ticks apart from tick 8, each over
                        // 1.5 ticks; a thorn not yet out skips both the shard and its glow.
                        float pop = Draw.easeOutBack(Draw.ramp(time, 8f + 0.3f * j, 8f + 0.3f * j + 1.5f))
                                * (1 - letGo);
                        if (pop <= 0.01f) continue;
                        // The shard's width axis is perpendicular to both its direction and the
                        // view, so the flat diamond faces the camera. When those two are parallel
                        // the cross is near zero and the thorn is skipped.
                        var sd = out.cross(toCam(d, p));
                        if (sd.lengthSqr() < 1e-6) continue;
                        shard(d.dark(Tex.BEAM_CORE), p.add(out.scale(0.08 * pop)), out, sd.normalize(), 0.2f * pop,
                                0.04f, Draw.argb(0.95f * a, SMOKE_BLACK));
                        // Each thorn's red glow is strongest when it pops and fades out over the
                        // following 4 ticks.
                        float bite = 1 - Draw.ramp(time, 8f + 0.3f * j, 8f + 0.3f * j + 4f);
                        if (bite > 0) {
                            d.add(Tex.GLOW).sprite(p, 0.18f, 0, Draw.argb(0.7f * bite * a, LIFE));
                        }
                    }
                }
                // Smoke seeps from the body surface from tick 0.6 until 10 ticks before the end,
                // rising 0.6 over each particle's life and fading near the camera.
                Paint.stream(time, 0.6f, 14f, life - 10f, (i, f, age) -> {
                    var p = feet.add(signed(i, 41) * (hw + 0.1), h * rand(i, 42) + f * 0.6, signed(i, 43) * (hw + 0.1));
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.2f + 0.3f * f, i, (int) (f * 15), SMOKE_BLACK,
                            0.45f * Draw.hump(f) * a * near(d, p, 1f, 2.5f));
                });
            }

            // The snap as the bind closes.
            float snap = 1 - Draw.ramp(time, 8f, 13f);
            if (time >= 8f && snap > 0) {
                var chest = feet.add(0, h * 0.55, 0);
                Paint.flash(d, chest, inside ? 0.4f : 0.8f, CRIMSON, snap * near(d, chest, 1f, 2.5f));
                d.add(Tex.RING_SHARP).ground(feet.add(0, 0.07, 0), w + 0.6f + 1.6f * Draw.easeOut(1 - snap), 0,
                        Draw.argb(0.7f * snap, NECRO));
            }

            // Souls circling the bound body.
            if (!inside) {
                for (int k = 0; k < 3; k++) {
                    float show = Draw.ramp(time, 6f + 2f * k, 12f + 2f * k) * a * (1 - letGo);
                    if (show <= 0.01f) continue;
                    // Three souls orbit at hw + 0.6, 120° apart, each appearing 2 ticks after the
                    // last, bobbing around half height.
                    float ang = time * 0.11f + k * Mth.TWO_PI / 3;
                    float r = hw + 0.6f;
                    var p = feet.add(Mth.cos(ang) * r, h * (0.5f + 0.18f * Mth.sin(time * 0.09f + k * 2.1f)),
                            Mth.sin(ang) * r);
                    // (-sin, 0, cos) is the direction the orbit moves as the angle grows, so the
                    // soul sprite is turned to trail behind its motion on screen.
                    float rot = trailing(d, new Vec3(-Mth.sin(ang), 0, Mth.cos(ang)));
                    Paint.sprite(d, Tex.SOUL, true, p, 0.7f, rot, Paint.frame(Tex.SOUL, time + k * 5f, 16f, true),
                            NECRO, 0.85f * show);
                    d.alpha(Tex.SKULL).sprite(p, 0.22f, 0, Draw.argb(0.7f * show, 14221292));
                }
            }

            // Life drained down the arms into the ground, with a heavier pulse on every hurt.
            var chest = feet.add(0, h * 0.6, 0);
            // The steady drain starts once the bind has closed at tick 8 and stops 14 ticks before
            // the end.
            if (time > 8f) {
                Paint.stream(time, 2f, 14f, life - 14f,
                        (i, f, age) -> drain(d, chest, roots, elbows, grips, rises, i, f, a));
            }
            float pt = time - pulseAt;
            if (pt >= 0 && pt < 16f) {
                // Each pulse gets its own particle index base and burst seed from the tick it
                // started, so two hurts produce different drain particles. pulseAt is always a
                // whole tick because it is copied from age.
                int base = (int) pulseAt * 7;
                Paint.burst(pt, 8, 14f, 3f, seed + (long) pulseAt * 31L,
                        (i, f, age) -> drain(d, chest, roots, elbows, grips, rises, base + i, f, a));
                d.add(Tex.GLOW).ground(feet.add(0, 0.06, 0), w + 1.1f, 0,
                        Draw.argb(0.45f * a * Draw.hump(pt / 16f), NECRO));
            }

            // The caster's palm, where the drained life arrives.
            var caster = target();
            // The caster branch only runs within 32 blocks (1024 is 32 squared) of the bound
            // entity.
            if (caster != null && caster.distanceToSqr(e) < 1024) {
                boolean own = viewedFromInside(d, caster);
                var look = caster.getViewVector(d.partialTick);
                // In first person the palm is placed in front of the camera, 1.1 along the view,
                // 0.35 to the side and 0.35 down, so it stays on screen. Otherwise it sits at 0.55
                // of the caster's height, 0.6 ahead along the flattened view and 0.3 to the side.
                var palm = own
                        ? caster.getEyePosition(d.partialTick).add(look.scale(1.1))
                                .add(across(look).scale(0.35)).add(0, -0.35, 0)
                        : caster.getPosition(d.partialTick).add(0, caster.getBbHeight() * 0.55, 0)
                                .add(look.multiply(1, 0, 1).scale(0.6)).add(across(look).scale(0.3));
                // The orb grows over the first 8 ticks. Its radius moves between about 0.1 and 0.2
                // and pulses by ±0.02, and it is drawn as a wide glow, the orb texture and a small
                // bright core.
                float orb = Draw.easeOut(Draw.ramp(time, 0, 8f)) * (1 - letGo) * a;
                float r = 0.1f + 0.1f * orb + 0.02f * Mth.sin(time * 0.6f);
                if (orb > 0.01f) {
                    d.add(Tex.GLOW).sprite(palm, r * 4f, 0, Draw.argb(0.4f * orb, ORB));
                    d.add(Tex.ORB).sprite(palm, r * 1.6f, time * 0.1f, Draw.argb(0.9f * orb, ORB));
                    d.top(Tex.GLOW_CORE).sprite(palm, r * 0.6f, 0, Draw.argb(0.8f * orb, 15259903));
                }
                if (time > 9f) {
                    // Life particles arc from the chest to the palm through a point 1.5 above
                    // their midpoint, starting after tick 9 and ending 20 ticks before the effect
                    // ends.
                    var mid = chest.lerp(palm, 0.5).add(0, 1.5, 0);
                    Paint.stream(time - 8f, 1.5f, 16f, life - 8f - 12f, (i, f, age) -> {
                        var p = Paint.curve(chest, mid, palm, Draw.easeInOut(f));
                        float on = Draw.hump(f) * a * near(d, p, 0.8f, 2f);
                        d.add(Tex.GLOW).sprite(p, 0.2f, 0, Draw.argb(0.4f * on, LIFE));
                        d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(on, 16761024));
                    });
                }
            }
            // Debris is thrown from the feet once the release window (the last 14 ticks) begins.
            float release = time - (life - 14f);
            if (release >= 0) {
                EpicC.debris(d, seed + 13L, feet, release, 8, 0.12f, 0.3f, 0.06f, 0.12f, 6f);
            }
        }

        private static void arm(Draw d, Vec3 root, Vec3 elbow, Vec3 grip, float rise, float a, boolean inside) {
            // A hidden or not-yet-risen arm costs nothing: both ribbon passes are skipped.
            if (rise <= 0.01f || a <= 0.004f) {
                return;
            }
            int n = 8;
            var pts = new Vec3[n];
            var wRim = new float[n];
            var wBody = new float[n];
            var along = new float[n];
            var cRim = new int[n];
            var cBody = new int[n];
            // len is the length of the root–elbow–grip polyline. reach scales the texture
            // coordinate so arms shorter than ART are not stretched. halfW never drops below 0.4 ×
            // ART = 0.52. For len 1.0, reach is 0.77 and halfW 0.52; for len 2.0, reach is 1 and
            // halfW 0.8.
            float len = (float) (root.distanceTo(elbow) + elbow.distanceTo(grip));
            float reach = Math.min(1f, len / ART);
            float halfW = Math.max(ART, len) * 0.4f;
            for (int i = 0; i < n; i++) {
                // The eight samples cover the curve only from 0 to rise, so a half-risen arm is
                // drawn as its lower half rather than as a shrunken whole arm.
                float t = rise * i / (n - 1);
                pts[i] = Paint.curve(root, elbow, grip, t);
                // along is zero at the current tip and largest at the root, so the texture stays
                // anchored at the hand as the arm grows. With rise 1 and reach 1, the root is at 1
                // and the tip at 0.
                along[i] = reach * (rise - t);
                float fade = inside ? near(d, pts[i], 0.6f, 1.4f) : 1f;
                wBody[i] = halfW;
                wRim[i] = halfW * 1.35f;
                cBody[i] = Draw.argb(0.82f * a * fade, BONE_DARK);
                cRim[i] = Draw.argb(0.8f * a * fade, NECRO);
            }
            // The additive rim is 1.35 times wider and drawn under the dark body ribbon, leaving a
            // coloured edge on both sides.
            d.add(Tex.DEAD_GRASP).ribbon(pts, n, wRim, cRim, along, false);
            d.dark(Tex.DEAD_GRASP).ribbon(pts, n, wBody, cBody, along, false);
        }

        private static void drain(Draw d, Vec3 chest, Vec3[] roots, Vec3[] elbows, Vec3[] grips, float[] rises, int i,
                float f, float a) {
            // Maps a particle index to an arm, cycling through the eight in a fixed scattered
            // order: i = 0 gives arm 1, i = 1 arm 6, i = 2 arm 3, i = 3 arm 0. floorMod keeps
            // negative indices in range.
            int k = Math.floorMod(i * 5 + 1, ARMS);
            // Particles on an arm that is not fully up are dropped, so drain never runs along a
            // half-grown arm.
            if (rises[k] < 0.95f) {
                return;
            }
            // Fades in over the first tenth of the particle's life and out over its last 15%.
            float fa = a * Math.min(Draw.ramp(f, 0, 0.1f), 1 - Draw.ramp(f, 0.85f, 1f));
            if (fa <= 0.004f) {
                return;
            }
            var p = drainAt(chest, roots[k], elbows[k], grips[k], f);
            // The direction is taken from a point a little further along (f + 0.03, capped at 1),
            // so each streak lies along its path, with a straight-down fallback when the two
            // points coincide.
            var ahead = drainAt(chest, roots[k], elbows[k], grips[k], Math.min(1f, f + 0.03f));
            var run = ahead.subtract(p);
            var n = run.lengthSqr() < 1e-8 ? new Vec3(0, -1, 0) : run.normalize();
            // The colour shifts from the starting tint to NECRO as the particle travels from the
            // chest to the ground.
            int rgb = Draw.lerpRgb(13172704, NECRO, f);
            d.top(Tex.GLOW).sprite(p, 0.2f, 0, Draw.argb(0.3f * fa, NECRO));
            d.top(Tex.STREAK).line(p.subtract(n.scale(0.15)), p.add(n.scale(0.15)), 0.05f, Tex.FULL, true,
                    Draw.argb(0.95f * fa, rgb), Draw.argb(0.95f * fa, rgb));
        }

        /** Chest to grip, back down the arm to its root, then into the ground. */
        private static Vec3 drainAt(Vec3 chest, Vec3 root, Vec3 elbow, Vec3 grip, float f) {
            // Phase one (f below 0.3): slides from the grip's column at chest height to the grip
            // itself.
            if (f < 0.3f) {
                return new Vec3(grip.x, chest.y, grip.z).lerp(grip, f / 0.3f);
            }
            if (f < 0.9f) {
                // Phase two (f 0.3 to 0.9) runs the arm curve backward from parameter 1 to 0. For
                // example f = 0.6 gives curve parameter 0.5.
                return Paint.curve(root, elbow, grip, 1 - (f - 0.3f) / 0.6f);
            }
            // Phase three sinks from the root to 0.15 below it by f = 1.
            return root.add(0, -0.15 * (f - 0.9f) / 0.1f, 0);
        }
    }

    /**
     * Wind strands fly from the caster's hand to the target, then the body is cut by a burst of
     * slits that open, hang and close, leaving ground marks and split leaves. update() fires all
     * impact feedback on tick 3, which matches CUT.
     */
    static final class InvisibleCut extends Effect {
        private static final float CUT = 3f;
        private static final int AIR = 14221288;
        private static final int LIP = 12124144;
        private static final int SLIT = 660496;
        private static final int LEAF_GREEN = 9096282;
        private static final int LEAVES = 6;
        private static final int MICRO = 10;

        /**
         * Left and right halves of the leaf texture, in the same four-float form as Tex.FULL, so
         * each leaf is drawn as two separately moving pieces.
         */
        private static final float[] LEFT = {0f, 0f, 0.5f, 1f};
        private static final float[] RIGHT = {0.5f, 0f, 1f, 1f};

        InvisibleCut(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // Tick 3 is the CUT tick: both entities freeze for 2 ticks, and the hit entity also
            // gets a white flash, a screen flash and an FOV pulse.
            if (age == 3) {
                HitStop.freeze(entityId, 2);
                HitStop.freeze(targetId, 2);
                HitStop.white(entityId, 1);
                Screen.flash(15269872).at(pos, 24).strength(0.25f).time(0, 1, 3).play();
                Screen.fov(-3f).at(pos, 24).time(1, 0, 5).play();
            }
        }

        @Override
        protected int tail() {
            // Keeps the effect alive 18 extra ticks for the closing slits, ground marks and
            // falling leaves.
            return 18;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // t is time since the cut. Everything after the early return below is drawn only once
            // t ≥ 0.
            float t = time - CUT;
            var e = entity();
            var caster = target();
            var c = middle(e, d, pos);
            // Falls back to 0.8 height and 0.6 width when no entity is present, and floors real
            // sizes at 0.8 and 0.4.
            float h = Math.max(0.8f, size);
            float w = e == null ? 0.6f : Math.max(0.4f, e.getBbWidth());
            // The cut axis is the cue direction, or the direction away from the camera when none
            // is given. side and up complete a basis around it.
            var axis = dir.lengthSqr() < 1e-6 ? toCam(d, c).scale(-1) : dir.normalize();
            var side = across(axis);
            var up = side.cross(axis).normalize();

            // Three wind strands from the caster's hand to the target before the cut lands.
            if (caster != null && time < 5f) {
                var look = caster.getViewVector(d.partialTick);
                var hand = caster.getEyePosition(d.partialTick).add(look.scale(0.55))
                        .add(across(look).scale(0.3)).add(0, -0.4, 0);
                // In first person the hand point is pushed 1.3 further along the view, so the
                // strands start in front of the lens rather than inside it.
                if (viewedFromInside(d, caster)) {
                    hand = hand.add(look.scale(1.3));
                }
                // The strands fade out from CUT to tick 5.
                float fade = 1 - Draw.ramp(time, CUT, 5f);
                float dist = (float) hand.distanceTo(c);
                var path = c.subtract(hand);
                var lat = across(path.lengthSqr() < 1e-6 ? axis : path.normalize());
                for (int st = -1; st <= 1 && fade > 0; st++) {
                    // k is how far along the hand-to-target path the strand's head has travelled.
                    // The outer strands (st = ±1) lag the middle one by 0.06, and tail trails the
                    // head by up to 0.5, so a strand never covers more than half the path. Strands
                    // shorter than 0.01 are skipped.
                    float k = Draw.ramp(time, 0, CUT) - 0.06f * Math.abs(st);
                    float tail = Math.max(0f, k - 0.5f);
                    if (k <= tail + 0.01f) continue;
                    int n = 10;
                    var pts = new Vec3[n];
                    var wd = new float[n];
                    var al = new float[n];
                    var col = new int[n];
                    for (int i = 0; i < n; i++) {
                        float q = (float) i / (n - 1);
                        float s = Mth.lerp(q, tail, k);
                        // The sway is multiplied by sin(s·π), which is zero at both ends, so all
                        // three strands leave the same hand point and meet at the target; only
                        // their middles spread apart.
                        float sway = 0.14f * st + 0.05f * Mth.sin(s * 9f + st * 2.1f);
                        pts[i] = hand.lerp(c, s).add(lat.scale(sway * Mth.sin(s * Mth.PI)));
                        // Width grows from 0.048 at the tail to 0.16 at the head, and alpha rises
                        // from 0 at the tail.
                        wd[i] = 0.16f * (0.3f + 0.7f * q);
                        // The texture coordinate advances with distance and scrolls with time;
                        // each strand is offset by st so the three do not scroll in step.
                        al[i] = s * dist * 0.25f - time * 0.4f + st;
                        col[i] = Draw.argb(0.45f * fade * q, AIR);
                    }
                    d.add(Tex.WIND).ribbon(pts, n, wd, col, al, true);
                }
            }
            if (t < 0) {
                // Before the cut a ripple shrinks onto the target while strengthening. The method
                // then returns, so no cut geometry is built early.
                float k = Draw.ramp(time, 0, CUT);
                d.add(Tex.RIPPLE).sprite(c, (1.8f - 1.2f * Draw.easeIn(k)) * Math.max(1f, h * 0.6f), 0,
                        Draw.argb(0.3f * k * near(d, c, 1f, 2.5f), AIR));
                return;
            }

            // The cuts: a handful of long slits through the body, then small ones around it.
            int cuts = 9 + (int) (rand(0, 20) * 5.99f);
            for (int k = 0; k < cuts + MICRO; k++) {
                boolean micro = k >= cuts;
                // Each cut starts up to half a tick late, so they do not all appear on one frame.
                float age = t - 0.5f * rand(k, 6);
                if (age < 0) continue;
                // Cuts close in index order: cut 0 closes between ages 8 and 11, and each later
                // cut closes proportionally later, up to 6 ticks more for the last. Fully closed
                // cuts are skipped.
                float close = Draw.ramp(age, 8f + 6f * k / (cuts + MICRO), 11f + 6f * k / (cuts + MICRO));
                if (close >= 1) continue;
                // th tilts the slit away from the up axis within the up–side plane; a rand of 0.75
                // gives 0.55 rad. The axis term adds some depth before normalising.
                float th = (rand(k, 1) - 0.5f) * 2.2f;
                var cd = up.scale(Mth.cos(th)).add(side.scale(Mth.sin(th)))
                        .add(axis.scale((rand(k, 2) - 0.5f) * 1.1f)).normalize();
                float spread = micro ? 1.6f : 1f;
                // Cut centres scatter through the body volume. Micro cuts use a 1.6 times larger
                // spread, so they land around the body rather than inside it.
                var mid = c.add(side.scale(signed(k, 3) * w * 0.6f * spread))
                        .add(up.scale(signed(k, 4) * h * 0.35f * spread))
                        .add(axis.scale(signed(k, 5) * w * 0.3f * spread));
                // Long cuts span 0.5 to 0.8 of the height; micro cuts are a fixed 0.2 to 0.45
                // long.
                float len = micro ? 0.2f + 0.25f * rand(k, 7) : h * (0.5f + 0.3f * rand(k, 7));
                var a0 = mid.subtract(cd.scale(len * 0.5f));
                // Each slit is drawn from a0 outward, reaching full length 0.6 ticks after it
                // starts.
                var a1 = a0.add(cd.scale(len * Draw.easeOut(Draw.clamp01(age / 0.6f))));
                float open = 1 - Draw.easeIn(close);
                slit(d, a0, a1, open * (micro ? 0.6f : 1f), LIP);
                // A white line traces each cut during its first 2 ticks. Only long cuts also get a
                // faint wind line that lasts as long as the slit is open.
                float pass = 1 - Draw.ramp(age, 0, 2f);
                if (pass > 0) {
                    d.add(Tex.BEAM).line(a0, a1, micro ? 0.03f : 0.06f, Tex.FULL, false,
                            Draw.argb(0.7f * pass, 16777215), Draw.argb(0.7f * pass, 16777215));
                }
                if (!micro) {
                    d.add(Tex.WIND).line(a0, a1, 0.15f, Tex.FULL, true, Draw.argb(0.15f * open, AIR),
                            Draw.argb(0.15f * open, AIR));
                }
            }
            // Lip-coloured shards spray out from the centre and fall under a quadratic drop.
            Paint.burst(t, 12, 12f, 1f, seed + 9L, (i, f, age) -> {
                var dv = Draw.dir(seed + 9L, i);
                var p = c.add(dv.scale(0.3 + age * 0.2)).add(0, -0.01 * age * age, 0);
                // The direction index steps by one every 2 ticks of age, so each shard flips
                // orientation in jumps.
                var al = Draw.dir(seed + 19L, i + (int) (age * 0.5f));
                shard(d.add(Tex.BEAM), p, al, al.cross(toCam(d, p)).normalize(), 0.16f, 0.04f,
                        Draw.argb(0.8f * (1 - f) * near(d, p, 1f, 2.5f), LIP));
            });
            Paint.burst(t, 6, 8f, 2f, seed, (i, f, age) -> {
                var dv = Draw.dir(seed, i).scale(0.22);
                Paint.along(d, Tex.STREAK, true, c.add(dv.scale(age)), dv, 0.22f, 0.035f, 15794164, 0.7f * (1 - f));
            });

            // Cut marks left on the ground.
            var feet = e == null ? c.subtract(0, h * 0.5, 0) : feet(e, d, pos);
            // The ground marks fade in over the first tick after the cut and out between 16 and
            // 30.
            float mark = Draw.ramp(t, 0, 1f) * (1 - Draw.ramp(t, 16f, 30f));
            for (int k = 0; k < 2; k++) {
                d.alpha(Tex.CUT_MARK).ground(feet.add(signed(k, 81) * 0.4, 0.03 + 0.005 * k, signed(k, 82) * 0.4),
                        1.1f, rand(k, 83) * 6f, Draw.argb(0.7f * mark, 1714720));
            }

            // Leaves caught in the cut, each split into two halves drifting apart as they fall.
            for (int k = 0; k < LEAVES; k++) {
                // Each leaf appears half a tick to a tick and a half after the cut and is gone
                // after 28 ticks.
                float age = t - 0.5f - rand(k, 91);
                if (age < 0 || age > 28f) continue;
                var at = c.add(side.scale(signed(k, 92) * w)).add(up.scale(signed(k, 93) * h * 0.4))
                        .add(axis.scale(signed(k, 94) * 0.4));
                float fall = 0.06f * age;
                float sway = 0.25f * Mth.sin(age * 0.25f + k);
                float a = (1 - Draw.ramp(age, 20f, 28f)) * near(d, at, 1f, 2.5f);
                for (int half = 0; half < 2; half++) {
                    float sgn = half == 0 ? -1f : 1f;
                    // The two halves move apart along side by 0.04 + 0.03 per tick, while both
                    // sway and fall 0.06 per tick, and they spin in opposite directions.
                    var p = at.add(side.scale(sgn * (0.04 + 0.03 * age) + sway)).add(0, -fall, 0);
                    float rot = rand(k, 95) * 6f + sgn * age * 0.15f;
                    d.alpha(Tex.LEAF).sprite(p.x, p.y, p.z, 0.08f, 0.16f, rot, half == 0 ? LEFT : RIGHT,
                            Draw.argb(a, LEAF_GREEN));
                }
            }
        }

        /** A dark slit with a coloured lip, tapered at both ends. */
        static void slit(Draw d, Vec3 a, Vec3 b, float open, int lip) {
            // Nothing is drawn once the opening falls to 0.01. Package-private and static so
            // VoidFist can reuse it for its tears.
            if (open <= 0.01f) {
                return;
            }
            int n = 7;
            var pts = new Vec3[n];
            var wEdge = new float[n];
            var wCore = new float[n];
            var along = new float[n];
            var cEdge = new int[n];
            var cCore = new int[n];
            for (int i = 0; i < n; i++) {
                float t = (float) i / (n - 1);
                pts[i] = a.lerp(b, t);
                // sqrt(sin(t·π)) is zero at both ends and 1 in the middle. At t = 1/6 it gives
                // sqrt(0.5) ≈ 0.71, so the ends pinch quickly and the body stays wide.
                float taper = Mth.sqrt(Mth.sin(t * Mth.PI));
                wEdge[i] = 0.06f * taper * open;
                wCore[i] = 0.032f * taper * open;
                along[i] = t;
                cEdge[i] = Draw.argb(0.75f, lip);
                cCore[i] = Draw.argb(0.85f, SLIT);
            }
            // The additive lip ribbon is about twice as wide as the dark core drawn over it, so
            // the lip colour shows on each side of the slit.
            d.add(Tex.BEAM).ribbon(pts, n, wEdge, cEdge, along, false);
            d.dark(Tex.BEAM_CORE).ribbon(pts, n, wCore, cCore, along, false);
        }
    }

    /**
     * Maze tiles race from the caster to the target, the ground circle shatters, four walls and
     * corner posts rise, and a two-slab lid slides shut with a gold seam and glyph band. update()
     * ends the effect when the target dies and creates debris at tick 7.
     */
    static final class LabyrinthCage extends Effect {
        /**
         * SLAM is when the walls start rising and the tile path reaches the target; UP is when
         * they are done and the floor circle shatters.
         */
        private static final float SLAM = 4f;
        private static final float UP = 7f;
        private static final int STONE = 16777215;
        private static final int GOLD = 16769370;
        private static final int CYAN = 9433343;
        private static final int PINK = 16759020;

        /**
         * Created on tick 7 in update(); until then render() skips it.
         */
        private @Nullable Debris debris;

        LabyrinthCage(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            var e = entity();
            // As in CurseBind, a missing or dead entity ends the effect only after age 2.
            if (age > 2 && (e == null || !e.isAlive())) {
                finished = true;
            }
            // Tick 7 equals UP, so freeze, shake and debris coincide with the walls reaching full
            // height.
            if (age == 7) {
                HitStop.freeze(entityId, 1);
                Shake.add(pos, 0.35f, 5);
                debris = new Debris(level, pos, seed, 10, 0.12f, 0.35f, 0.14f);
            }
        }

        @Override
        protected int tail() {
            return 2;
        }

        @Override
        protected void render(Draw d) {
            var e = entity();
            var caster = target();
            float time = time(d);
            float a = Draw.window(time, 0, 3f, life - 4f, life);
            // rise runs from SLAM to UP and is undone from 10 ticks to 1 tick before the end. lid
            // closes between ticks 10 and 13 and reopens from 14 to 10 ticks before the end.
            float rise = Draw.easeOutBack(Draw.ramp(time, SLAM, UP))
                    * (1 - Draw.easeIn(Draw.ramp(time, life - 10f, life - 1f)));
            float lid = Draw.easeOut(Draw.ramp(time, 10f, 13f))
                    * (1 - Draw.easeIn(Draw.ramp(time, life - 14f, life - 10f)));
            var feet = pos;
            // The cage half-width is half the entity width plus 0.45, floored at 0.6. A 0.6-wide
            // entity gives 0.75.
            float half = Math.max(0.6f, (e == null ? 1f : e.getBbWidth()) * 0.5f + 0.45f);
            float height = (e == null ? 1.8f : e.getBbHeight()) + 0.4f;
            boolean inside = viewedFromInside(d, e);
            // From inside the cage, walls, posts and lid are drawn at 35% so the player can still
            // see out.
            float view = inside ? 0.35f : 1f;
            float top = height * Math.max(0f, rise);

            // A path of maze tiles laid from the caster to the target.
            if (caster != null && time < 13f) {
                var from = caster.getPosition(d.partialTick);
                // The path is flattened to XZ; heights are handled per tile below. Paths of a
                // block or less are not drawn.
                var path = new Vec3(feet.x - from.x, 0, feet.z - from.z);
                float dist = (float) path.length();
                if (dist > 1f) {
                    var n = path.scale(1.0 / dist);
                    // One tile per 0.6 blocks, at most 40. A 6-block path gives 10 tiles, centred
                    // at 0.3, 0.9, …, 5.7. Since dist is above 1, there is always at least one
                    // tile.
                    int tiles = Math.min(40, (int) (dist / 0.6f));
                    // The path head advances from the caster over 0 to SLAM, and the loop stops at
                    // the first tile beyond it.
                    float head = Draw.easeIn(Draw.ramp(time, 0, SLAM)) * dist;
                    for (int k = 0; k < tiles; k++) {
                        float s = (k + 0.5f) * dist / tiles;
                        if (s > head) {
                            break;
                        }
                        // Tiles fade in order, each 0.05 ticks after the previous one, all gone by
                        // tick 13.
                        float fade = 1 - Draw.ramp(time, SLAM + k * 0.05f, 13f);
                        var p = from.add(n.scale(s)).add(0, 0.04, 0);
                        // Each tile's height is interpolated between the caster's and target's
                        // feet, so the path follows a slope.
                        p = new Vec3(p.x, Mth.lerp(s / dist, (float) from.y, (float) feet.y) + 0.04, p.z);
                        d.add(k % 2 == 0 ? Tex.MAZE_PANEL : Tex.MAZE_PANEL_B)
                                .ground(p, 0.32f, (float) Math.atan2(n.z, n.x), Draw.argb(0.8f * fade, 16751328));
                    }
                }
            }
            // The circle spins at 0.08 per tick, so at UP its angle is 0.56. That is the angle
            // passed to shatter, so the pieces break from where the circle stood.
            float spin = time * 0.08f;
            if (time < UP) {
                float sa = Draw.ramp(time, 0, 2f);
                Paint.groundCircle(d, Tex.CIRCLE_MAZE, feet.add(0, 0.03, 0), half * 2.4f, spin, 16751328, 0.75f * sa);
            } else {
                EpicC.shatter(d, seed, Tex.CIRCLE_MAZE, feet.add(0, 0.07, 0), Draw.UP, half * 2.4f, 0.56f, 16751328,
                        0.75f, time - UP);
            }

            // Four walls rising around the target, with gold edges at the corners.
            if (top > 0.02f) {
                // Each outward normal is paired with the direction its wall runs along; walls 0
                // and 2 use the first panel texture and 1 and 3 the second.
                Vec3[] outs = {new Vec3(0, 0, 1), new Vec3(0, 0, -1), new Vec3(1, 0, 0), new Vec3(-1, 0, 0)};
                Vec3[] alongs = {new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1)};
                for (int k = 0; k < 4; k++) {
                    wall(d, k % 2 == 0 ? Tex.MAZE_PANEL : Tex.MAZE_PANEL_B, feet, outs[k], alongs[k], half, top,
                            a * view, time);
                }
                // Gold posts at the four corners, 0.12 outside the walls, as tall as the walls
                // currently are.
                for (int cx = -1; cx <= 1; cx += 2) {
                    for (int cz = -1; cz <= 1; cz += 2) {
                        var b0 = feet.add(cx * (half + 0.12), 0, cz * (half + 0.12));
                        d.add(Tex.BEAM).line(b0, b0.add(0, top, 0), 0.06f, Tex.FULL, false,
                                Draw.argb(0.6f * a * view, GOLD), Draw.argb(0.4f * a * view, GOLD));
                    }
                }
                // A gold ring sweeps up the walls from SLAM to tick 10, fading as it climbs.
                float sweep = Draw.ramp(time, SLAM, 10f);
                if (sweep < 1) {
                    d.add(Tex.RING_SOFT).ground(feet.add(0, top * sweep, 0), half * 1.55f, 0,
                            Draw.argb(0.7f * (1 - sweep) * view, GOLD));
                }
            }
            if (debris != null) {
                debris.draw(d, time - UP, 1f);
            }

            // The lid: two slabs sliding shut over the top.
            if (lid > 0.01f && rise > 0.95f) {
                double y = feet.y + height + 0.06;
                // The lid is 0.35 opaque when the camera is level with it or above, rising to full
                // when the camera is straight below, so it reads most strongly from inside the
                // cage.
                float see = (0.35f + 0.65f * Draw.clamp01((float) -toCam(d, feet.add(0, height, 0)).y)) * a * view;
                float leaf = half * lid;
                // Each slab keeps its outer edge fixed half + 0.12 from the centre while its inner
                // edge moves in by leaf, taking the size argument as a half extent. At lid 1 the
                // two inner edges meet at feet.x.
                EpicC.slab(d.alpha(Tex.MAZE_BRICK), new Vec3(feet.x - half - 0.12 + leaf * 0.5 + 0.06, y, feet.z),
                        new Vec3(1, 0, 0), Draw.UP, leaf * 0.5f + 0.06f, 0.06f, half + 0.12f, STONE, see);
                EpicC.slab(d.alpha(Tex.MAZE_BRICK), new Vec3(feet.x + half + 0.12 - leaf * 0.5 - 0.06, y, feet.z),
                        new Vec3(1, 0, 0), Draw.UP, leaf * 0.5f + 0.06f, 0.06f, half + 0.12f, STONE, see);
                // The gold seam and flash show once the lid has shut, fading in from 12.5 to 13
                // and out by tick 18.
                float shut = Draw.window(time, 12.5f, 13f, 14f, 18f);
                if (shut > 0) {
                    var s0 = new Vec3(feet.x, y + 0.08, feet.z - half);
                    var s1 = new Vec3(feet.x, y + 0.08, feet.z + half);
                    d.add(Tex.BEAM).line(s0, s1, 0.12f, Tex.FULL, false, Draw.argb(0.9f * shut, GOLD),
                            Draw.argb(0.9f * shut, GOLD));
                    Paint.flash(d, new Vec3(feet.x, y + 0.2, feet.z), 0.9f, GOLD, shut * near(d, feet, 1.5f, 3f));
                }
            }
            // The glyph band appears only once the walls are fully up, and only from outside.
            if (rise > 0.95f && !inside) {
                float band = Draw.window(time, 11f, 15f, life - 12f, life - 6f);
                Glyphs.band(d, feet.add(0, height + 0.5, 0), Draw.UP, half * 1.5f, 0.3f, time * 0.04f, GOLD,
                        0.8f * band, 0.6f);
            }
            // Sparkles rise along the walls from UP until 10 ticks before the end, every third one
            // pink.
            Paint.stream(time - UP, 0.6f, 18f, life - UP - 10f, (i, f, age) -> {
                var p = feet.add(signed(i, 1) * (half + 0.2), f * height * 1.3, signed(i, 2) * (half + 0.2));
                d.add(Tex.SPARKLE).sprite(p, 0.1f, i,
                        Draw.argb(Draw.hump(f) * a * near(d, p, 1f, 2.5f), i % 3 == 0 ? PINK : GOLD));
            });
        }

        private static void wall(Draw d, Tex maze, Vec3 feet, Vec3 out, Vec3 along, float half, float top, float alpha,
                float time) {
            // Walls below 0.02 high or nearly transparent are skipped.
            if (top <= 0.02f || alpha <= 0.004f) {
                return;
            }
            var base = feet.add(out.scale(half));
            // Walls facing away from the camera are kept faint so the target stays visible.
            float facing = Draw.clamp01((float) -out.dot(toCam(d, base.add(0, top * 0.5, 0))));
            // If the camera is straight out past this wall, the dot is 1, facing is 0 and see
            // drops to 0.22 of alpha; for the opposite wall facing is 1 and see is full alpha.
            float see = alpha * (0.22f + 0.78f * facing);
            EpicC.slab(d.alpha(Tex.MAZE_BRICK), base.add(0, top * 0.5, 0), along, Draw.UP, half + 0.12f,
                    top * 0.5f, 0.12f, STONE, see);
            var face = base.add(out.scale(0.125));
            // Panels are square with side 2 × half, so their width matches the wall.
            float tile = 2f * half;
            float ax = (float) along.x * half;
            float az = (float) along.z * half;
            // Square maze panels stacked from the top down; the last one is cropped.
            for (float s = 0; s < top - 0.001f; s += tile) {
                // seg crops the final panel. With half 0.75 (tile 1.5) and top 2.2, the first
                // panel is full and centred at feet.y + 1.45, and the second is 0.7 tall, centred
                // at feet.y + 0.35, with its v range cut to 0.7 / 1.5.
                float seg = Math.min(tile, top - s);
                float hh = seg * 0.5f;
                double cy = feet.y + top - s - hh;
                float[] uv = {0f, 0f, 1f, seg / tile};
                d.add(maze).panel(face.x, cy, face.z, ax, 0, az, 0, hh, 0, uv,
                        Draw.argb(0.35f * see * facing * (0.8f + 0.2f * Mth.sin(time * 0.15f)), 16751328));
            }
            // A gold line runs along the top edge of the wall, just outside the panel face.
            var t0 = base.add(out.scale(0.13)).add(along.scale(-half)).add(0, top, 0);
            var t1 = t0.add(along.scale(2f * half));
            d.add(Tex.BEAM).line(t0, t1, 0.07f, Tex.FULL, false, Draw.argb(0.7f * see, GOLD),
                    Draw.argb(0.7f * see, GOLD));
        }
    }

    /**
     * A needle runs from the caster's eyes to the target's head, glyph rings tighten around it,
     * and an eye opens above. At CRACK the head cracks with lightning fissures, the rings fly
     * outward, and shards and sparks burst off. update() fires the hit-stop and screen effects on
     * tick 8 to match.
     */
    static final class MindCrush extends Effect {
        private static final float CRACK = 8f;

        private static final int RING_DARK = 2755130;
        private static final int EYE_DARK = 1706538;
        private static final int EYE_HOT = 14708991;
        private static final int CRACK_LIGHT = 14725375;
        private static final int NEEDLE = 656402;

        MindCrush(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            if (age == 8) {
                HitStop.freeze(entityId, 2);
                Screen.vignette(RING_DARK).at(pos, 3f).strength(0.4f).time(1, 16, 10).play();
                Screen.chroma(0.3f).at(pos, 3f).time(0, 2, 6).play();
            }
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            var e = entity();
            var caster = target();
            // Without an entity the cue position is used as the head.
            var head = e == null ? pos : e.getEyePosition(d.partialTick);
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            var tc = toCam(d, head);
            // ax is the cue direction, or away from the camera when none is given; s1 and s2
            // complete a basis used to tilt the rings.
            var ax = dir.lengthSqr() < 1e-6 ? tc.scale(-1) : dir.normalize();
            var s1 = across(ax);
            var s2 = s1.cross(ax).normalize();

            // The needle from the caster's eyes to the target's head.
            float needle = Draw.ramp(time, 0, 2) * (1 - Draw.ramp(time, CRACK, CRACK + 3));
            if (caster != null && needle > 0) {
                var from = caster.getEyePosition(d.partialTick);
                // In first person the needle starts 1.2 ahead of the eyes and slightly lower, so
                // it leaves from in front of the lens.
                if (viewedFromInside(d, caster)) {
                    from = from.add(caster.getViewVector(d.partialTick).scale(1.2)).add(0, -0.15, 0);
                }
                // The needle's far end travels from the caster to the head over the first 2 ticks.
                var to = from.lerp(head, Draw.easeOut(Draw.ramp(time, 0, 2)));
                // Drawn twice: a dark core inside a coloured beam.
                float pulse = 0.7f + 0.3f * Mth.sin(time * 2.5f);
                d.add(Tex.BEAM).line(from, to, 0.1f, Tex.FULL, false, Draw.argb(0.2f * needle, 11557600),
                        Draw.argb(0.6f * needle * pulse, 11557600));
                d.dark(Tex.BEAM_CORE).line(from, to, 0.025f, Tex.FULL, false,
                        Draw.argb(0.5f * needle, NEEDLE), Draw.argb(0.95f * needle, NEEDLE));
            }

            if (!inside) {
                // Three glyph rings closing in on the head, flung outward again by the crack.
                float burst = Draw.ramp(time, CRACK, CRACK + 4);
                for (int k = 0; k < 3; k++) {
                    float phase = k * 1.2f;
                    // The three rings start 1.2 ticks apart and all vanish as burst completes.
                    float sg = Draw.ramp(time, phase, phase + 2f) * (1 - burst);
                    if (sg <= 0.01f) continue;
                    // Each ring closes from radius 1.2 to 0.35 between its start tick and CRACK,
                    // then is pushed up to 0.7 further out as burst rises.
                    float radius = Mth.lerp(Draw.easeIn(Draw.ramp(time, phase, CRACK)), 1.2f, 0.35f)
                            + 0.7f * Draw.easeOut(burst);
                    float a = k * Mth.PI / 3 + time * 0.05f;
                    // Each ring's axis is tilted 0.96 rad away from ax, with azimuths π/3 apart
                    // and slowly turning, so the rings cross each other around the head.
                    var ring = ax.scale(Mth.cos(0.96f)).add(s1.scale(Mth.cos(a) * Mth.sin(0.96f)))
                            .add(s2.scale(Mth.sin(a) * Mth.sin(0.96f)));
                    EpicC.glyphRing(d, head, ring, radius, 0.07f, time * 0.09f * (k % 2 == 0 ? 1 : -1),
                            RING_DARK, 11557600, sg);
                }
                // The eye above the head, opening and flaring at the crack.
                float pressure = Draw.easeOutBack(Draw.ramp(time, 2, 5))
                        * (1 - Draw.easeIn(Draw.ramp(time, life - 5, life)));
                if (pressure > 0.01f) {
                    // cr peaks midway through the 4 ticks after CRACK, briefly widening the eye by
                    // up to 0.3 and adding the hot glow.
                    float cr = Draw.hump(Draw.ramp(time, CRACK, CRACK + 4));
                    float r = 1.8f + 0.3f * cr;
                    var at = head.add(0, 1.6, 0);
                    // The dark pass is drawn twice to deepen it.
                    d.alpha(Tex.EYE).sprite(at.x, at.y, at.z, r * 1.05f, r * pressure * 1.05f, 0, Tex.FULL,
                            Draw.argb(0.9f, EYE_DARK));
                    d.alpha(Tex.EYE).sprite(at.x, at.y, at.z, r * 1.05f, r * pressure * 1.05f, 0, Tex.FULL,
                            Draw.argb(0.9f, EYE_DARK));
                    d.add(Tex.EYE).sprite(at.x, at.y, at.z, r, r * pressure, 0, Tex.FULL,
                            Draw.argb(0.75f, 11557600));
                    if (cr > 0) d.add(Tex.GLOW).sprite(at, 1.2f, 0, Draw.argb(0.3f * cr, EYE_HOT));
                }
                d.add(Tex.GLOW).sprite(head, 0.9f, 0, Draw.argb(0.2f * (1 - t(d)), 11557600));
            }

            // The crack across the head, with fissures running out of it.
            float crack = Draw.window(time, CRACK, CRACK + 1, CRACK + 3, CRACK + 6);
            // The crack is placed 0.35 in front of the head towards the camera, so the decal sits
            // on the face the viewer sees.
            var at = head.add(tc.scale(0.35));
            if (crack > 0 && !inside) {
                // The rotation comes from rand(0, 3), so it stays fixed across frames.
                float rot = rand(0, 3) * Mth.TWO_PI;
                d.add(Tex.CRACK_GLOW).sprite(at, 0.7f, rot, Draw.argb(0.9f * crack, CRACK_LIGHT));
                d.dark(Tex.CRACK).sprite(at, 0.7f, rot, Draw.argb(0.7f * crack, 9072800));
                float r = Math.max(0.5f, size);
                for (int k = 0; k < 5; k++) {
                    // Five fixed directions from the seed, each a bolt 1.1 times the entity size
                    // (floored at 0.5) long.
                    var out = Draw.dir(seed, k).scale(r * 1.1);
                    var bolt = Paint.bolt(seed + k, at, at.add(out), 3, 0.3f);
                    Paint.lightning(d, bolt, 0.04f, 11557600, 0.8f * crack, false);
                }
            }

            // A flash that fades over 5 ticks from CRACK, smaller in first person.
            if (time >= CRACK) Paint.flash(d, at, inside ? 0.5f : 0.9f, CRACK_LIGHT,
                    1 - Draw.ramp(time, CRACK, CRACK + 5));

            float t = time - CRACK;
            if (t < 0) return;
            if (!inside) {
                // The shatter: angular shards thrown off the head.
                Paint.burst(t, 14, 12, 0.5f, seed + 4, (k, a, age) -> {
                    var out = Draw.dir(seed + 4, k);
                    var p = head.add(out.scale(0.25 + age * 0.16)).add(0, -0.006 * age * age, 0);
                    var dir = EpicC.turn(Draw.dir(seed + 14, k), out, age * 0.3f);
                    var across = dir.cross(toCam(d, p));
                    if (across.lengthSqr() < 1.0e-6) return;
                    // A dark shard under a lit one.
                    float fade = (1 - a) * near(d, p, 1f, 2.5f);
                    shard(d.dark(Tex.BEAM), p, dir, across.normalize(), 0.24f, 0.07f,
                            Draw.argb(0.6f * fade, RING_DARK));
                    shard(d.add(Tex.BEAM), p, dir, across.normalize(), 0.25f, 0.075f,
                            Draw.argb(0.8f * fade, CRACK_LIGHT));
                });
                // Sparks rise from just below the head to 0.9 above it.
                Paint.stream(t, 0.5f, 14, 10, (k, a, age) -> {
                    var p = head.add(signed(k, 31) * 0.4, -0.3 + a * 1.2, signed(k, 32) * 0.4);
                    float fade = Draw.hump(a) * near(d, p, 1f, 2.5f);
                    d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(fade, 11557600));
                });
            }
        }
    }

    /**
     * Nine fox tails fan out behind the caster and sweep forward to points ahead, leaving two
     * fading afterimages. When the cue param is 0.5 or more, the effect instead draws only a small
     * impact burst (struck) on the hit entity.
     */
    static final class NineTails extends Effect {
        private static final float REACH = 4.5f;
        private static final int SILVER = 14541802;
        private static final int GOLD = 16107594;
        private static final int SILVER_UNDER = 3554378;
        private static final int GOLD_UNDER = 5913104;
        // Outer tails first so the centre one is drawn on top.
        private static final int[] ORDER = {-4, 4, -3, 3, -2, 2, -1, 1, 0};

        /**
         * Fixed at construction from the cue param; it picks the impact or the sweep path in every
         * later method.
         */
        private final boolean hit;

        NineTails(Vfx.CueS2C c) {
            super(c);
            hit = c.param() >= 0.5f;
            if (hit) {
                HitStop.freeze(entityId, 1);
                Screen.flash(16771248).at(pos, 16).strength(0.2f).time(0, 0, 2).play();
            }
        }

        @Override
        protected void update() {
            // The sweep's feedback fires only on the casting side, at tick 4, which falls within
            // the 1.5 to 4.5 window in which the tails sweep forward.
            if (hit || age != 4) return;
            var d = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // Speed lines focus on the point size blocks ahead along the cast direction, where the
            // tail tips land.
            Screen.lines(16777215).at(pos, 12).focus(pos.add(d.scale(size))).strength(0.5f).time(0, 3, 4).play();
            Screen.fov(-3f).at(pos, 16).time(1, 0, 5).play();
            Shake.kick(pos, d, 1.5f, 6);
        }

        @Override
        protected int tail() {
            // The impact lingers 4 ticks and the sweep 10.
            return hit ? 4 : 10;
        }

        @Override
        protected void render(Draw d) {
            if (hit) {
                struck(d);
                return;
            }
            float time = time(d);
            // Two fainter, delayed copies trail the tails once they have swept forward.
            if (time > 9.5f) {
                // The afterimages are the same tails 1.5 and 3 ticks in the past at 0.35 and 0.18
                // alpha, drawn before the main tails.
                tails(d, time - 1.5f, 0.35f);
                tails(d, time - 3.0f, 0.18f);
            }
            tails(d, time, 1f);
            var e = entity();
            var base = e == null ? pos : feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            // A warm glow at head height fades in over 1.5 ticks and is gone by tick 6; it is
            // hidden in first person.
            float glow = Draw.window(time, 0, 1.5f, 3, 6);
            if (glow > 0 && !viewedFromInside(d, e)) {
                d.add(Tex.GLOW).sprite(base.add(0, h * 0.9, 0), 2.2f, 0, Draw.argb(0.3f * glow, 16771248));
            }
            var look = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // Sparks scattered along the sweep path from tick 5, one in nine gold.
            Paint.stream(time - 5, 0.5f, 18, 8, (k, a, age) -> {
                var p = base.add(0, h * 0.5, 0)
                        .add(look.scale(size * rand(k, 51))).add(signed(k, 52) * 0.8, 0.6 * signed(k, 53) + a * 0.6, signed(k, 54) * 0.8);
                float fade = Draw.hump(a) * near(d, p, 1f, 2.5f);
                d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(fade, (k % 9 == 0) ? GOLD : SILVER));
            });
        }

        /** The nine tails at the given time, with all alphas scaled by {@code k}. */
        private void tails(Draw d, float time, float k) {
            Entity e = entity();

            // Fanned out behind, then swept forward towards the target, then withdrawn.
            float fan = Draw.easeOut(Draw.ramp(time, 0, 2.5f));
            float sweep = Draw.easeOut(Draw.ramp(time, 1.5f, 4.5f));
            float trail = Draw.easeIn(Draw.ramp(time, 10, 17));
            // The fan alone can bring a tail to at most 0.3 of its length; the sweep supplies the
            // other 0.7, and trail withdraws both from tick 10 to 17.
            float grown = (0.3f * fan + 0.7f * sweep) * (1 - trail);
            if (grown <= 0.01f) return;

            // The direction is flattened for placing roots and fan controls, with +Z as the
            // fallback when the cue direction is zero or vertical.
            var look = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            var flat = new Vec3(look.x, 0, look.z);
            flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            var right = across(flat);
            float h = e == null ? 1.8f : e.getBbHeight();
            var base = e == null ? pos.subtract(0, h * 0.5, 0) : feet(e, d, pos);
            var waist = base.add(0, h * 0.5, 0);
            // Tail roots sit 0.22 behind the body at 0.42 of its height, spread sideways by up to
            // ±0.35.
            var root0 = base.add(0, h * 0.42, 0).subtract(flat.scale(0.22));

            boolean inside = viewedFromInside(d, e);
            for (int i : ORDER) {
                // u runs from -1 to 1 across the tails; i = 0 is the centre tail, gold, and 30%
                // wider.
                float u = i / 4f;
                float au = Math.abs(u);
                int fur = i == 0 ? GOLD : SILVER;
                int under = i == 0 ? GOLD_UNDER : SILVER_UNDER;

                // Each tail bows up through the fan, over the head, and down to its own point ahead.
                double yaw = i * 0.1;
                // Rotates the look direction about the vertical axis by 0.1 rad per tail index, so
                // the outer tails (i = ±4) point 0.4 rad to each side.
                var out = new Vec3(look.x * Math.cos(yaw) - look.z * Math.sin(yaw), look.y,
                        look.x * Math.sin(yaw) + look.z * Math.cos(yaw));
                var root = root0.add(right.scale(u * 0.35f));
                // The first control point lifts the tails behind and above the body, highest for
                // the centre tail (2.4 above the root) and lowest for the outer ones (1.0).
                var fanCtl = root.add(right.scale(u * 2)).add(0, 1.0 + 1.4 * (1 - au * au), 0)
                        .subtract(flat.scale(0.6));
                // The second control point arcs 2.4 ahead, with a per-tail height offset from
                // signed(i + 4, 5), and is raised by 1 in first person so the tails pass above the
                // view.
                var ctl = root.add(out.scale(2.4)).add(right.scale(u * 0.8)).add(0, 1.5 + 0.3 * (1 - au)
                        + 0.975 * signed(i + 4, 5) + (inside ? 1.0 : 0), 0);
                // Every tip ends size blocks ahead of the waist along its own rotated direction.
                var tip = waist.add(out.scale(size));

                int seg = 22;
                var p = new Vec3[seg];
                var wBody = new float[seg];
                var wUnder = new float[seg];
                var wRim = new float[seg];
                var tt = new float[seg];
                var cBody = new int[seg];
                var cUnder = new int[seg];
                var cRim = new int[seg];
                for (int s = 0; s < seg; s++) {
                    float x = (float) s / (seg - 1);
                    // Only the grown part of the curve is drawn, so the tail extends along it.
                    p[s] = cubic(root, fanCtl, ctl, tip, x * grown);
                    // Width tapers from 0.16 at the root to 0.12 at the tip; the underside and rim
                    // ribbons are 15% and 22% (+0.02) wider.
                    float w = (0.16f - 0.04f * x) * (i == 0 ? 1.3f : 1);
                    wBody[s] = w;
                    wUnder[s] = w * 1.15f;
                    wRim[s] = w * 1.22f + 0.02f;
                    // The texture coordinate stays inside 0.002 to 0.998.
                    tt[s] = 0.002f + 0.996f * x;
                    // In first person each point fades near the camera between 1.5 and 4 blocks; k
                    // scales all alphas for the afterimages.
                    float fade = (inside ? near(d, p[s], 1.5f, 4) : 1) * k;
                    cBody[s] = Draw.argb(0.85f * fade, fur);
                    cUnder[s] = Draw.argb(0.5f * fade, under);
                    cRim[s] = Draw.argb(0.5f * fade, 16771248);
                }
                // Rim, then under-belly, then fur.
                d.add(Tex.FOX_TAIL).ribbon(p, seg, wRim, cRim, tt, true);
                var pelt = d.dark(Tex.FOX_TAIL);
                pelt.ribbon(p, seg, wUnder, cUnder, tt, true);
                pelt.ribbon(p, seg, wBody, cBody, tt, true);
                // A bright point at each tip once the sweep has arrived.
                float after = Draw.ramp(sweep, 0.3f, 0.8f) * (1 - trail) * k;
                if (after <= 0) continue;
                var tp = p[seg - 1];
                // The tangent at the tip comes from the last two samples; a zero-length tangent
                // skips the flare.
                var tg = tp.subtract(p[seg - 2]);
                if (tg.lengthSqr() <= 1.0e-8) continue;
                // The streaks are centred 0.54 behind the tip, back along the tangent.
                var aft = tp.subtract(tg.normalize().scale(0.54));
                Paint.along(d, Tex.STREAK, true, aft, tg, 0.9f, 0.2f, 16771248, 0.9f * after);
                Paint.along(d, Tex.STREAK, true, aft, tg, 0.9f, 0.08f, 16774876, after);
                d.add(Tex.FLARE).sprite(tp, i == 0 ? 0.7f : 0.5f, tp.x > 0 ? 0.3f : -0.3f,
                        Draw.argb(0.8f * after * near(d, tp, 1.2f, 3), i == 0 ? GOLD : 16054527));
            }
        }

        private void struck(Draw d) {
            Entity e = entity();
            float time = time(d);
            var c = middle(e, d, pos);
            // The impact normal falls back to facing the camera when the cue has no direction.
            var n = dir.lengthSqr() < 1.0e-6 ? toCam(d, c) : dir.normalize();
            float on = near(d, c, 1, 2.5f);

            Paint.flash(d, c, 0.55f, 16771248, (1 - Draw.ramp(time, 0, 5)) * on);

            // One ring on the impact normal.
            float ring = Draw.ramp(time, 0, 6);
            // The ring grows from 0.3 towards 1.4, capped at 1.6, and fades over 6 ticks.
            d.add(Tex.RING_SOFT).disc(c.add(n.scale(0.3)), n, Math.min(1.6f, 0.3f + 1.1f * Draw.easeOut(ring)),
                    0, Tex.FULL, Draw.argb(0.35f * (1 - ring) * on, 16771248));

            // Streaks and chips thrown along the impact direction.
            Paint.burst(time, 9, 8, 1, seed, (k, a, age) -> {
                // Streak directions are the impact normal plus a random offset of length 0.6, so
                // they spray in a cone around it.
                var out = n.add(Draw.dir(seed, k).scale(0.6)).normalize();
                var p = c.add(out.scale(0.25 + age * 0.22)).add(0, -0.015 * age * age, 0);
                Paint.along(d, Tex.STREAK, true, p, out, 0.22f, 0.05f,
                        k % 2 == 0 ? 16771248 : 16752704, 1 - a);
            });
            Paint.burst(time, 5, 10, 1, seed + 3, (k, a, age) -> {
                var out = n.add(Draw.dir(seed + 3, k).scale(0.8)).normalize();
                var p = c.add(out.scale(0.3 + age * 0.15)).add(0, -0.02 * age * age, 0);
                // Rock chips use the same cone idea with a wider offset and a stronger drop,
                // picking frames from BARE_ROCK.
                Paint.sprite(d, Tex.ROCKS, false, p, 0.06f, age * 0.4f,
                        BARE_ROCK[k % BARE_ROCK.length], 16777215, (1 - a) * near(d, p, 1, 2.5f));
            });
        }
    }

    /**
     * A death strike with two roles picked by the cue param: the caster's side builds a turning
     * seal and an orb for STRIKE ticks, then bursts 40 streaks outward; the victim's side (marked)
     * shows the hit beam, a rising skull, seeping smoke and, when doomed, souls tearing apart.
     */
    static final class DeathStreak extends Effect {
        private static final float STRIKE = 14f;

        private static final int NIGHT = 459788;
        private static final int RIM = 4098650;
        private static final int RIM_DEEP = 1985072;
        private static final int EDGE = 14217440;

        private static final int WHITE = 16054516;

        private static final int ASH = 9078916;
        private static final int STREAKS = 40;

        // Each streak is a dark ribbon with two coloured rims along its sides.
        private static final int RAY_PTS = 8;
        private static final int RAY_BODY = 726032;
        private static final int RAY_RIM_IN = 3037756;
        private static final int RAY_RIM_OUT = 8052896;
        /**
         * Scratch buffers shared by every streak() call; each call fills all RAY_PTS entries
         * before drawing, so nothing carries over from one streak to the next.
         */
        private final Vec3[] rayPts = new Vec3[RAY_PTS];
        private final Vec3[] rimA = new Vec3[RAY_PTS];
        private final Vec3[] rimB = new Vec3[RAY_PTS];
        private final float[] rayW = new float[RAY_PTS];
        private final float[] rimW = new float[RAY_PTS];
        private final float[] rayAlong = new float[RAY_PTS];
        private final int[] rayC = new int[RAY_PTS];
        private final int[] rimC = new int[RAY_PTS];

        private static final Vec3 DOWN = new Vec3(0, -1, 0);

        /**
         * victim is param ≥ 0.5 and doomed is param ≥ 1.5, so 0 is the caster, 1 a surviving
         * victim and 2 a killed one.
         */
        private final boolean victim;

        private final boolean doomed;

        DeathStreak(Vfx.CueS2C c) {
            super(c);
            victim = c.param() >= 0.5f;
            doomed = c.param() >= 1.5f;
            // Only the caster's side queues the vignette and gloom, delayed to start at the
            // strike.
            if (!victim) {
                Screen.vignette(0).at(pos, 48).strength(0.45f).time(14, 8, 20).play();
                Screen.gloom(328458).at(pos, 48).strength(0.55f).time(14, 24, 30).play();
            }
        }

        @Override
        protected void update() {
            if (victim) {
                var e = entity();
                if (age == 1) HitStop.white(entityId, 1);
                // Tint the struck body ash grey, unless something else already tints it.
                if (age == 2 && e != null && BodyTints.get(e.getId()) == -1) {
                    BodyTints.set(e.getId(), ASH, doomed ? life : 30);
                }
                return;
            }
            // A tremor that builds through the wind-up.
            if (age < STRIKE && age % 4 == 0) {
                Shake.add(pos, 0.12f + 0.2f * age / STRIKE, 5);
            }
            // The strike itself.
            if (age == STRIKE) {
                HitStop.freezeAll(4);
                Screen.invert().at(pos, 48).play();
                Screen.fov(-8f).at(pos, 64).time(1, 0, 10).play();
                Shake.add(pos, 1.6f, 18);
                Shake.kick(pos, DOWN, 3f, 10);
                Screen.desaturate(0.5f).at(pos, 48).time(3, 14, 12).play();
            }
        }

        @Override
        protected int tail() {
            // The victim's side ends with its life; the caster's lingers 24 ticks for the
            // aftermath.
            return victim ? 0 : 24;
        }

        // The seal's rotation, accelerating until the strike and then holding.
        private static float sealSpin(float time) {
            // Angle grows quadratically until the strike, then holds. At time 14 it is 0.28 +
            // 0.882 = 1.162, and any later time returns the same value, which the shatter uses as
            // its starting angle.
            float t = Math.min(time, STRIKE);
            return 0.02f * t + 0.0045f * t * t;
        }

        // Where the orb hangs: in front of the caster at chest height, or in front of the camera in first person.
        private Vec3 orbAt(Draw d) {
            var e = entity();
            // Without an entity the orb hangs 1.2 above the cue position.
            if (e == null) return pos.add(0, 1.2, 0);
            if (viewedFromInside(d, e)) {
                // In first person the orb is placed 1.4 along the camera's look and 0.4 down, so
                // it stays in view.
                return d.cam.add(d.look.x * 1.4, d.look.y * 1.4 - 0.4, d.look.z * 1.4);
            }
            var v = e.getViewVector(d.partialTick);
            var flat = new Vec3(v.x, 0, v.z);
            flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            // Otherwise it sits at 0.62 of the caster's height, in front along the flattened view
            // by 0.35 plus a quarter of the body width.
            return feet(e, d, pos).add(0, e.getBbHeight() * 0.62, 0)
                    .add(flat.scale(0.35 + e.getBbWidth() * 0.25));
        }

        @Override
        protected void render(Draw d) {
            if (victim) {
                marked(d);
                return;
            }
            var e = entity();
            var c = pos;
            float time = time(d);
            float t = time - STRIKE;
            boolean inside = viewedFromInside(d, e);

            // open ramps over the first 6 ticks, gather over the whole wind-up, and after from
            // tick 18 to 20 past the end, fading the darkness and the pool.
            float open = Draw.easeOut(Draw.ramp(time, 0, 6));
            float gather = Draw.ramp(time, 0, STRIKE);
            float after = Draw.ramp(time, 18, life + 20);
            // Darkness builds to 0.55 over 10 ticks, with an extra 0.2 pulse around the strike.
            float dark = 0.55f * Draw.easeIn(Draw.ramp(time, 0, 10))
                    + 0.2f * Draw.window(time, STRIKE, STRIKE + 1, STRIKE + 3, STRIKE + 8);
            EpicC.darkenWorld(d, c, dark * (1 - after), NIGHT);

            // The pool widens to 0.75 of size with the gather and shrinks by up to 30% in the
            // aftermath.
            float pool = size * 0.75f * Draw.easeOut(gather) * (1 - 0.3f * after);
            d.alpha(Tex.VOID_CORE).ground(c.add(0, 0.03, 0), pool, 0, Draw.argb(0.6f * open * (1 - after), NIGHT));

            if (!inside) {
                EpicC.eyes(d, seed, c, size * 0.8f, 2.4f, time, 3, STRIKE + 18, 9, RIM, 0.9f * open);
            }

            var orb = orbAt(d);

            if (t < 0) {
                // The wind-up: a turning seal on the ground and everything drawn into the orb.
                float sa = open * (0.6f + 0.4f * gather);
                float spin = sealSpin(time);
                d.alpha(Tex.CIRCLE_DEMON).disc(c.add(0, 0.05, 0), Draw.UP, 3.4f * open, spin, Tex.FULL, Draw.argb(0.65f * sa, NIGHT));
                Paint.groundCircle(d, Tex.CIRCLE_DEMON, c.add(0, 0.05, 0), 3.4f * open, spin, RIM, 0.9f * sa);
                d.add(Tex.RUNE_BAND).ring(c.add(0, 0.1, 0), Draw.UP, 3.5f * open, 4f * open, 48, 0, 6,
                        -spin * 0.5f, Draw.argb(0.8f * sa, RIM), Draw.argb(0.8f * sa, RIM));
                // During the wind-up the rings rise with gather at normal size.
                rings(d, c, time, gather, 1, open);
                // Fast streaks pull into the orb from 2.2 to 3.2 blocks out; the head q runs 0.15
                // ahead of p so each streak points inward.
                Paint.stream(time, 0.2f, 7, 14, (k, a, age) -> {
                    var from = orb.add(Draw.dir(seed, k).scale(2.2 + rand(k, 33)));
                    var p = from.lerp(orb, Draw.easeIn(a));
                    var q = from.lerp(orb, Draw.easeIn(Math.min(1, a + 0.15f)));
                    // Streaks closer than 1.2 blocks to the camera are dropped so they do not
                    // smear across the lens.
                    if (p.distanceTo(d.cam) < 1.2) return;
                    d.add(Tex.STREAK).line(p, q, 0.025f, Tex.FULL, true,
                            Draw.argb(0, EDGE), Draw.argb(0.7f * Draw.hump(a), EDGE));
                });
                Paint.stream(time, 0.15f, 10, 14, (k, a, age) -> {
                    // Motes are drawn from a flattened ring at 1.5 height towards the orb; every
                    // third is a sparkle, the rest dark glows.
                    var from = c.add(Draw.dir(seed, k).multiply(1, 0.5, 1).scale(size * 0.5)).add(0, 1.5, 0);
                    var p = from.lerp(orb, Draw.easeIn(a));
                    if (p.distanceTo(d.cam) < 2) return;
                    if (k % 3 == 0) {
                        d.add(Tex.SPARKLE).sprite(p, 0.1f, 0, Draw.argb(Draw.hump(a), RIM));
                    } else {
                        d.alpha(Tex.GLOW).sprite(p, 0.16f, 0, Draw.argb(0.8f * Draw.hump(a), NIGHT));
                    }
                });
                // Black tendrils reaching in from the ground to the orb, one after another.
                if (!inside) for (int k = 0; k < 5; k++) {
                    float ang = k * (Mth.TWO_PI / 5) + time * 0.04f;
                    float r = 2.4f + 1.2f * rand(k, 31);
                    var root = c.add(Mth.cos(ang) * r, 0.05, Mth.sin(ang) * r);
                    var bend = root.lerp(orb, 0.5).add(Mth.cos(ang + 1.3f) * 1.2, 0.4, Mth.sin(ang + 1.3f) * 1.2);
                    // Tendril k starts reaching at tick 1 + k and reaches the orb 6 ticks later;
                    // below 0.02 it is skipped.
                    float reach = Draw.easeOut(Draw.ramp(time, 1 + k, 7 + k));
                    if (reach > 0.02f) {
                        Paint.strand(d, Tex.TENDRIL, false, root, bend, Paint.curve(root, bend, orb, reach), 14, 0.22f,
                                NIGHT, 0.8f * open, time * 0.2f, 0.3f, 0.2f);
                    }
                }
                // squeeze scales the orb by 1 - 0.6 × an eased ramp over the 2.5 ticks before the
                // strike; with that ramp at 1 the orb is 0.4 of its size.
                float squeeze = 1 - 0.6f * Draw.easeIn(Draw.ramp(time, STRIKE - 2.5f, STRIKE));
                float r = (0.12f + 0.3f * Draw.easeIn(gather)) * squeeze * (inside ? 0.6f : 1);
                // In first person the orb sits in front of the lens and must not fade.
                float on = inside ? 1 : near(d, orb, 1, 2.5f);
                d.alpha(Tex.GLOW).sprite(orb, r * 3.5f, 0, Draw.argb(0.75f * on, NIGHT));
                d.add(Tex.RING_SOFT).sprite(orb, r * 1.5f, time * 0.2f, Draw.argb(0.85f * on, RIM));
                d.dark(Tex.VOID_DISC).sprite(orb, r, 0, Draw.argb(0.97f * on, 0));
                d.top(Tex.GLOW_CORE).sprite(orb, r * 0.16f * (0.7f + 0.3f * Mth.sin(time * 2.3f)), 0,
                        Draw.argb(0.85f * on, WHITE));
                return;
            }

            // The strike: the seal shatters and the streaks burst out of the orb.
            float w = Draw.ramp(t, 0, 18);
            // w drives the shockwave and ground ring over 18 ticks after the strike; strike drives
            // the central flash over 6.
            float strike = 1 - Draw.ramp(t, 0, 6);
            // The shatter starts from sealSpin(STRIKE), the angle the seal held at the strike.
            EpicC.shatter(d, seed, Tex.CIRCLE_DEMON, c.add(0, 0.09, 0), Draw.UP, 3.4f,
                    sealSpin(STRIKE), RIM, 0.9f, t);

            // After the strike the rings sit fully risen, grow to 3.5 times their size and fade
            // over 5 ticks.
            rings(d, c, time, 1, 1 + 2.5f * Draw.easeOut(Draw.ramp(t, 0, 5)), 1 - Draw.ramp(t, 0, 5));

            float burst = Draw.ramp(t, 0, 5);
            if (burst < 1) {
                // The orb's burst ring and void disc expand over 5 ticks, kept at 0.4 in first
                // person.
                float on = inside ? 0.4f : near(d, orb, 1, 2.5f);
                d.dark(Tex.VOID_DISC).sprite(orb, 0.9f + 3.5f * Draw.easeOut(burst), 0,
                        Draw.argb(0.9f * (1 - burst) * on, 0));
                d.add(Tex.RING_SOFT).sprite(orb, 1.2f + 4.5f * Draw.easeOut(burst), 0,
                        Draw.argb(0.6f * (1 - burst) * on, RIM));
            }

            for (int k = 0; k < STREAKS; k++) streak(d, orb, c, time, k, inside);

            var heart = c.add(0, 1, 0);
            // The central flash is hidden entirely in first person.
            float hs = strike * (inside ? 0 : near(d, heart, 1, 2.5f));
            d.alpha(Tex.GLOW).sprite(heart, 5f, 0, Draw.argb(0.85f * hs, NIGHT));
            d.add(Tex.GLOW_CORE).sprite(heart, 0.6f, 0, Draw.argb(hs, WHITE));
            d.alpha(Tex.RING_SOFT).ground(c.add(0, 0.10, 0), size * 1.02f * Draw.easeOut(w), 0,
                    Draw.argb(0.7f * (1 - w), NIGHT));
            Paint.shockwave(d, c, size * Draw.easeOut(w), 0, RIM, 0.9f * (1 - w));
            // The scorch fades in from 2 to 10 ticks after the strike and fades out over the 22
            // ticks after the end.
            float scar = Draw.ramp(t, 2f, 10f) * (1 - Draw.ramp(time, life, life + 22));
            d.alpha(Tex.SCORCH).ground(c.add(0, 0.04, 0), size * 0.7f, rand(0, 9) * 6f, Draw.argb(0.65f * scar, 657932));

            // Motes rising off the struck ground.
            Paint.stream(t, 0.25f, 30, life - STRIKE + 6, (k, a, age) -> {
                float ang = rand(k, 41) * Mth.TWO_PI;
                float r = size * 0.9f * Mth.sqrt(rand(k, 42));
                var p = c.add(Mth.cos(ang) * r + Draw.noise(seed + k, age * 0.05f) * 0.4,
                        0.1 + age * 0.09, Mth.sin(ang) * r);
                float fade = Draw.hump(a) * near(d, p, 1, 2.5f);
                if (k % 4 == 0) {
                    d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(fade, RIM));
                } else {
                    d.alpha(Tex.GLOW).sprite(p, 0.14f, 0, Draw.argb(0.7f * fade, NIGHT));
                }
            });
            // A few skulls rising around the clearing.
            Paint.burst(t, 4, 26, 3, seed + 3, (k, a, age) -> {
                float ang = k * (Mth.TWO_PI / 4) + rand(k, 4) * 0.8f;
                var p = c.add(Mth.cos(ang) * (2.2f + rand(k, 5) * 0.8f), 1.2 + a * 2.2, Mth.sin(ang) * (2.2f + rand(k, 5) * 0.8f));
                skull(d, p, 0.45f, 0.85f * Draw.hump(a), RIM);
            });
        }

        // Two tilted glyph rings above the seal.
        private void rings(Draw d, Vec3 c, float time, float climb, float grow, float alpha) {
            // Rings are skipped once nearly transparent.
            if (alpha <= 0.01f) return;
            // Rings turn at 0.06 per tick before the strike and 0.02 after.
            float spin = time * (time < STRIKE ? 0.06f : 0.02f);
            for (int k = 0; k < 2; k++) {
                // Each ring's axis leans outward (y component 0.55 before normalising); the second
                // ring faces the opposite way and is turned a further 1.1 about up.
                var ring = EpicC.turn(new Vec3(Mth.cos(spin + k * Mth.PI), 0.55, Mth.sin(spin + k * Mth.PI)).normalize(),
                        Draw.UP, k * 1.1f);
                // Rings climb from 0.8 to 2.2 above the centre with climb, the second 0.5 higher.
                var at = c.add(0, 0.8 + 1.4 * Draw.easeOut(climb) + k * 0.5, 0);
                EpicC.glyphRing(d, at, ring, (1.5f + 0.3f * k) * grow, 0.09f, time * (k == 0 ? 0.08f : -0.08f),
                        NIGHT, RIM, alpha);
            }
        }

        // One streak shooting out of the orb.
        private void streak(Draw d, Vec3 orb, Vec3 c, float time, int k, boolean inside) {
            // Streaks launch up to 0.3 ticks after the strike and live 8 ticks.
            float t0 = STRIKE + rand(k, 51) * 0.3f;
            float age = time - t0;
            if (age < 0 || age > 8) return;

            var dir = Draw.dir(seed + 3, k);
            // The vertical part of the direction is scaled by 0.7 before normalising, so streaks
            // lean towards the horizontal.
            dir = new Vec3(dir.x, dir.y * 0.7, dir.z).normalize();
            // Lengths fall between 4 and about 17.8 blocks depending on two rands.
            float len = 4f + 12f * rand(k, 53) * (0.85f + 0.3f * rand(k, 54));
            // The head reaches its full length 2 ticks after launch; the streak fades from age 2
            // to 8.
            float head = Draw.easeOut(Draw.clamp01(age / 2f));
            float fade = 1 - Draw.ramp(age, 2f, 8f);
            // In first person the streak starts further out so it does not cover the lens.
            float start = inside ? 1.5f : 0.15f;
            // A streak whose visible length does not yet exceed its start gap by 0.05 is skipped.
            if (head * len <= start + 0.05f || fade <= 0.01f) return;

            // The across vector faces the camera from the streak's midpoint, falling back to the
            // plain perpendicular when the streak points at the camera.
            var across = dir.cross(toCam(d, orb.add(dir.scale(len * 0.5f))));
            across = across.lengthSqr() < 1.0e-6 ? across(dir) : across.normalize();
            for (int i = 0; i < RAY_PTS; i++) {
                float u = i / (float) (RAY_PTS - 1);
                float s = Mth.lerp(u, start, head * len);
                var pt = orb.add(dir.scale(s));
                rayPts[i] = pt;
                rayW[i] = Mth.lerp(u, 0.25f, 0.02f); // thick at the orb, hairline at the tip
                // Rim width is 22% of the body width, floored at 0.015 so the rims never vanish at
                // the tip.
                rimW[i] = Math.max(0.015f, rayW[i] * 0.22f);
                rayAlong[i] = u;
                // The rims run 0.8 of the body width out on each side, tracing the streak's two
                // edges.
                var off = across.scale(rayW[i] * 0.8f);
                rimA[i] = pt.add(off);
                rimB[i] = pt.subtract(off);
                float on = fade * near(d, pt, 1, 2.5f);
                rayC[i] = Draw.argb(0.9f * on, RAY_BODY);
                // Rim colour blends from the inner to the outer tint along the streak.
                rimC[i] = Draw.argb(0.5f * on, Draw.lerpRgb(RAY_RIM_IN, RAY_RIM_OUT, u));
            }
            // Dark body first, coloured rims over it.
            d.alpha(Tex.BEAM).ribbon(rayPts, RAY_PTS, rayW, rayC, rayAlong, false);
            d.add(Tex.BEAM).ribbon(rimA, RAY_PTS, rimW, rimC, rayAlong, false);
            d.add(Tex.BEAM).ribbon(rimB, RAY_PTS, rimW, rimC, rayAlong, false);
            // A glow where a low streak meets the ground.
            var tip2 = rayPts[RAY_PTS - 1];
            // The glow is placed only once the head is fully out and the tip is within 0.6 of
            // ground height.
            if (head >= 1 && tip2.y < c.y + 0.6) {
                d.add(Tex.GLOW).ground(new Vec3(tip2.x, c.y + 0.05, tip2.z), 0.9f, 0, Draw.argb(0.5f * fade, RIM));
            }
        }

        // The victim's side: the streak hitting the body, a skull above the head, and the soul leaving.
        private void marked(Draw d) {
            var e = entity();
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            var c = middle(e, d, pos);

            // The incoming beam needs a cue direction longer than 0.01 and is gone by tick 8.
            if (dir.lengthSqr() > 1.0e-4 && time < 8) {
                var from = c.add(dir);
                float head = Draw.easeOut(Draw.clamp01(time / 1.5f));
                float fade = 1 - Draw.ramp(time, 3, 8);
                // The beam runs from c + dir to the body; its back end starts moving once the head
                // is halfway, so a segment at most half the path long travels in.
                var a = from.lerp(c, Math.max(0, head - 0.5f));
                var b = from.lerp(c, head);
                // In first person the back end is pulled halfway to the front.
                if (inside) a = a.lerp(b, 0.5);
                d.add(Tex.BEAM).line(a, b, 0.3f, Tex.FULL, false,
                        Draw.argb(0.3f * fade, RIM_DEEP), Draw.argb(0.6f * fade, RIM));
                d.dark(Tex.BEAM_CORE).line(a, b, 0.1f, Tex.FULL, false,
                        Draw.argb(0.92f * fade, NIGHT), Draw.argb(0.97f * fade, NIGHT));
            }
            // The hit glow fades over 3 ticks.
            float hit = (1 - Draw.ramp(time, 0, 3)) * near(d, c, 1, 2.5f);
            // Smaller from inside so it does not fill the view.
            d.alpha(Tex.GLOW).sprite(c, inside ? 0.5f : 1.2f, 0, Draw.argb(0.85f * hit, NIGHT));
            d.add(Tex.RING_SOFT).sprite(c, inside ? 0.4f : 0.8f, 0, Draw.argb(0.6f * hit, RIM));

            // The skull rises slowly above the head over the whole life of the mark.
            float rise = Draw.easeOut(Draw.ramp(time, 0, life));
            var top = e == null ? pos.add(0, size * 0.5, 0) : e.getPosition(d.partialTick).add(0, e.getBbHeight(), 0);
            skull(d, top.add(0, 0.5 + 0.6 * rise, 0), doomed ? 0.55f : 0.4f,
                    Draw.window(time, 0, 3, life - 8, life), RIM);

            // Smoke and dark sparks seeping out of the body.
            float h = e == null ? size : e.getBbHeight();
            float wd = e == null ? 0.6f : e.getBbWidth();
            var base = e == null ? pos.subtract(0, h * 0.5, 0) : e.getPosition(d.partialTick);
            // A doomed victim smokes more densely (every 0.35 ticks) until 4 ticks before the end;
            // a survivor only for 10 ticks.
            Paint.stream(time - 1, doomed ? 0.35f : 0.8f, 16, doomed ? life - 4 : 10, (k, a, age) -> {
                var p = base.add(signed(k, 63) * wd * 0.6 + 0.2 * a * signed(k, 64),
                        h * (0.9 - 0.85 * a * rand(k, 65)), signed(k, 66) * wd * 0.6);
                float fade = Draw.hump(a) * near(d, p, 1, 2.5f);
                if (k % 2 == 0) {
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.18f + 0.2f * a, k, (int) (a * 15), 5920852, 0.6f * fade);
                } else {
                    d.alpha(Tex.SPARK).sprite(p, 0.05f, 0, Draw.argb(0.9f * fade, 2762790));
                }
            });

            // When the strike kills, souls rise out of the body and tear apart.
            if (!inside && doomed) {
                // Three souls rise 2.4 blocks from tick 2 in a doomed victim; hidden in first
                // person.
                Paint.burst(time - 2, 3, 20, 3, seed + 7, (k, a, age) -> {
                    var p = c.add(signed(k, 61) * 0.3, a * 2.4, signed(k, 62) * 0.3);
                    // The whole soul fades out between 0.45 and 0.6 of its life while the torn
                    // pieces take over from 0.45.
                    float whole = 1 - Draw.ramp(a, 0.45f, 0.6f);
                    float in = Draw.ramp(a, 0, 0.15f);
                    // The animation frame advances with age and is offset 3 per soul; each torn
                    // piece steps one more frame.
                    int f = Paint.frame(Tex.SOUL, age + k * 3, 20, true);
                    if (whole > 0) {
                        Paint.sprite(d, Tex.SOUL, false, p, 0.42f, 0, f, 656912, 0.85f * whole * in);
                        Paint.sprite(d, Tex.SOUL, true, p, 0.36f, 0, f, RIM, 0.55f * whole * in);
                    }
                    // Torn: the soul breaks into three pieces that drift apart and fade.
                    float torn = Draw.ramp(a, 0.45f, 1);
                    if (torn <= 0) return;
                    for (int s = 0; s < 3; s++) {
                        var q = p.add(Draw.dir(seed + k, s + 70).scale(0.15 + 0.9 * torn));
                        Paint.sprite(d, Tex.SOUL, false, q, 0.2f * (1 - 0.5f * torn), s * 2.1f, f + s, 656912, 0.7f * (1 - torn));
                        Paint.sprite(d, Tex.SOUL, true, q, 0.17f * (1 - 0.5f * torn), s * 2.1f, f + s, RIM, 0.5f * (1 - torn));
                    }
                });
            }
        }
    }

    /**
     * A vortex grinds the ground for BURST ticks, pulling in ripples, dust arms and rocks around a
     * void disc at the waist, cracking an air dome on each grind beat, then bursts outward with
     * shards, debris and smoke. update() samples the ground patch and builds the debris that
     * render() draws.
     */
    static final class Maelstrom extends Effect {
        private static final float BURST = 36f;
        /**
         * Grind beats at ticks 12, 22 and 32; each adds three dome cracks, a jolt and a glow
         * surge.
         */
        private static final int[] GRINDS = {12, 22, 32};
        private static final int DUST_LIGHT = 9074264;
        private static final int VOID_LIGHT = 10119935;
        private static final int VOID_DEEP = 787988;
        private static final int DARK_SKIN = 2761776;
        private static final int GLASS = 14209279;
        private static final int CRACKS = 9;

        /**
         * ground is sampled on tick 1 and debris created at BURST; both are null until then, and
         * render checks them.
         */
        private @Nullable Debris debris;
        private Ground.@Nullable Patch ground;

        Maelstrom(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(1315354).at(pos, 32).strength(0.4f).time(14, 22, 24).play();
            Screen.fov(-5f).at(pos, 24).time(34, 0, 3).play();
        }

        @Override
        protected void update() {
            var e = entity();
            // Darkens the entity for 40 ticks, unless it already has a tint.
            if (age == 1 && e != null && BodyTints.get(e.getId()) == -1) {
                BodyTints.set(e.getId(), DARK_SKIN, 40);
            }
            if (age == 1 && level != null) {
                ground = Ground.sample(level, pos, size * 1.3f, 16);
            }
            // Before the burst a tremor every 3 ticks grows from 0.25 at age 0 to about 0.57 at
            // age 33.
            if (age < BURST && age % 3 == 0) {
                Shake.add(pos, 0.25f + 0.35f * age / BURST, 5);
            }
            // A heavier jolt on every grind beat.
            for (int g : GRINDS) {
                if (age == g) {
                    Shake.add(pos, 0.7f, 6);
                    HitStop.freeze(entityId, 1);
                }
            }
            if (age == BURST) {
                Shake.add(pos, 2.2f, 18);
                Shake.kick(pos, Draw.UP, 2.5f, 10);
                HitStop.freeze(entityId, 3);
                Screen.flash(13150463).at(pos, 48).strength(0.3f).time(0, 1, 5).play();
                Screen.fov(10f).at(pos, 48).time(1, 3, 10).play();
                Screen.radial(0.4f).at(pos, 32).time(0, 2, 8).play();
                debris = new Debris(level, pos, seed, 40, 0.32f, 0.62f, 0.24f);
            }
        }

        @Override
        protected int tail() {
            return 28;
        }

        @Override
        protected void render(Draw d) {
            var e = entity();
            float time = time(d);
            var g = pos;
            float R = size;
            float h = e == null ? 3f : e.getBbHeight();
            float w = e == null ? 1.1f : e.getBbWidth();
            boolean inside = viewedFromInside(d, e);
            float open = Draw.easeOut(Draw.ramp(time, 0, 10f));
            float after = Draw.ramp(time, BURST, 52f);
            float a = open * (1 - after);
            float pull = open * (1 - Draw.ramp(time, 34f, 37f));
            // How hard the latest grind beat still rings, and how many beats have passed.
            float grind = 0;
            int grinds = 0;
            for (int gt : GRINDS) {
                if (time >= gt) {
                    grind = Math.max(grind, 1 - Draw.ramp(time, gt, gt + 5f));
                    grinds++;
                }
            }
            float breakFlash = Draw.window(time, BURST, 37f, 38f, 46f);
            // The dome radius is 1.5 times the vortex radius.
            float Rd = R * 1.5f;

            // Cracks in the air dome, three more with every grind.
            if (time < BURST) {
                // flare is like grind but each beat fades over 6 ticks, and it lights the cracks.
                float flare = 0;
                for (int gt : GRINDS) {
                    if (time >= gt) {
                        flare = Math.max(flare, 1 - Draw.ramp(time, gt, gt + 6f));
                    }
                }
                if (flare > 0.01f) {
                    // Three cracks per beat passed, at most CRACKS (9). After two beats
                    // domePoint(0) to domePoint(5) are lit.
                    for (int k = 0; k < Math.min(CRACKS, grinds * 3); k++) {
                        var u = domePoint(k);
                        var p = g.add(u.scale(Rd));
                        // Cracks within 2 blocks of the camera are skipped.
                        if (p.distanceTo(d.cam) < 2) continue;
                        var bb = EpicC.basis(u);
                        float cs = 0.9f + 0.7f * rand(k, 33);
                        d.add(Tex.CRACK_GLOW).panel(p.x, p.y, p.z, (float) bb[0].x * cs, (float) bb[0].y * cs,
                                (float) bb[0].z * cs, (float) bb[1].x * cs, (float) bb[1].y * cs,
                                (float) bb[1].z * cs, Tex.FULL, Draw.argb(0.5f * flare, 13150463));
                    }
                }
            }

            // Cracked, glowing ground under the vortex.
            float crackR = R * 0.95f * (0.3f + 0.7f * open);
            float rot = rand(0, 1) * 6f;
            float ca = open * (1 - Draw.ramp(time, 46f, 64f));
            // lit can exceed 1, since pulse, grind and breakFlash add up, so the glow decals clamp
            // it.
            float lit = (0.35f + 0.2f * Mth.sin(time * 1.7f) + 0.45f * grind) * a + breakFlash;
            // All ground decals need the sampled patch and are skipped before tick 1 or when no
            // level was present.
            if (ground != null) {
                ground.decal(d.alpha(Tex.CRACK), g, crackR, rot, Tex.FULL, Draw.argb(0.9f * ca, 16777215));
                ground.decal(d.alpha(Tex.CRACK), g, crackR * 0.62f, rot + 2.1f, Tex.FULL,
                        Draw.argb(0.8f * ca, 16777215));
                ground.decal(d.add(Tex.CRACK_GLOW), g, crackR, rot, Tex.FULL,
                        Draw.argb(Math.min(1f, 0.75f * lit), VOID_LIGHT));
                ground.decal(d.add(Tex.CRACK_GLOW), g, crackR * 0.62f, rot + 2.1f, Tex.FULL,
                        Draw.argb(Math.min(1f, 0.65f * lit), VOID_LIGHT));
                ground.decal(d.alpha(Tex.VOID_CORE), g, (w * 0.5f + 1f + 0.3f * grind) * a, 0, Tex.FULL,
                        Draw.argb(0.75f * a, VOID_DEEP));
            }

            // Ripples contracting into the centre.
            Paint.stream(time, 5f, 11f, 32f, (i, f, age) -> {
                // Ripples contract from 1.25 R to 0.19 R over their life, with a slight shimmer.
                float r = R * 1.25f * (1 - 0.85f * Draw.easeIn(f)) * (1 + 0.02f * Mth.sin(time * 9f + i));
                float al = Draw.hump(f) * pull;
                d.alpha(Tex.RIPPLE).ground(g.add(0, 0.06, 0), r, i * 0.7f, Draw.argb(0.45f * al, 2365970));
                d.add(Tex.RIPPLE).ground(g.add(0, 0.065, 0), r * 1.01f, i * 0.7f, Draw.argb(0.3f * al, VOID_LIGHT));
            });
            // Four dust arms spiralling inward.
            for (int s = 0; s < 4; s++) {
                int n = 16;
                var pts = new Vec3[n];
                var wd = new float[n];
                var al = new float[n];
                var col = new int[n];
                for (int i = 0; i < n; i++) {
                    float k = (float) i / (n - 1);
                    // Each arm winds 4.2 rad from outside in and rotates with time; the four arms
                    // start 90° apart.
                    float ang = s * Mth.HALF_PI - k * 4.2f - time * 0.28f;
                    // The radius shrinks from 1.15 R plus a body margin towards the centre, while
                    // the arm rises quadratically to 0.65 above the ground.
                    float rr = R * (1.15f - 0.95f * k) + w * 0.3f;
                    pts[i] = g.add(Mth.cos(ang) * rr, 0.15 + 0.5 * k * k, Mth.sin(ang) * rr);
                    wd[i] = 0.55f * (1 - 0.55f * k);
                    al[i] = k * 3f - time * 0.25f;
                    col[i] = Draw.argb(0.7f * pull * Draw.hump(k), s % 2 == 0 ? 5916214 : DUST_LIGHT);
                }
                d.alpha(Tex.TENDRIL).ribbon(pts, n, wd, col, al, true);
            }
            // Rocks dragged in and up towards the body.
            Paint.stream(time, 0.4f, 16f, 33f, (i, f, age) -> {
                // Rocks spiral inward and climb towards 0.4 of the body height, shrinking to
                // nothing as they arrive.
                float k = Draw.easeIn(f);
                float ang = rand(i, 1) * Mth.TWO_PI - f * 3.5f;
                float r = (w * 0.5f + 1.2f + (R - 1.5f) * rand(i, 2)) * (1 - 0.8f * k);
                var p = g.add(Mth.cos(ang) * r, 0.05 + h * 0.4f * k + 0.5f * Draw.hump(f) * rand(i, 3),
                        Mth.sin(ang) * r);
                // In first person rocks within 1.5 blocks of the camera are dropped.
                if (inside && p.distanceTo(d.cam) < 1.5) {
                    return;
                }
                float sz = (0.1f + 0.14f * rand(i, 4)) * (1 - k * k);
                Paint.sprite(d, Tex.ROCKS, false, p, sz, age * 0.3f * (i % 2 == 0 ? 1 : -1),
                        BARE_ROCK[i % BARE_ROCK.length], 16777215, Draw.ramp(f, 0, 0.12f));
            });

            // The void disc spinning around the waist.
            var waist = (e == null ? g : feet(e, d, g)).add(0, h * 0.42, 0);
            // The void disc lives until the burst, fading from tick 35 to 37.
            float disc = open * (1 - Draw.ramp(time, 35f, 37f));
            if (disc > 0.01f) {
                float dv = inside ? 0.4f : 1f;
                float quiver = 1 + 0.04f * Mth.sin(time * 3.1f);
                // A fixed small tilt so the disc does not lie flat; three layers turn at different
                // speeds.
                var tilt = new Vec3(0.12, 1, 0.08).normalize();
                d.alpha(Tex.VOID_SWIRL).disc(waist.add(0, -0.04, 0), tilt, (w + 2f) * quiver, -time * 0.35f, Tex.FULL,
                        Draw.argb(0.55f * disc * dv, 1708068));
                d.add(Tex.VOID_SWIRL).disc(waist, tilt, (w + 1.8f) * quiver, -time * 0.45f, Tex.FULL,
                        Draw.argb(Math.min(1f, (0.7f + 0.3f * grind) * disc * dv), 12618495));
                d.add(Tex.VOID_SWIRL).disc(waist.add(0, 0.04, 0), tilt, (w + 1.2f) * quiver, -time * 0.7f + 1f,
                        Tex.FULL, Draw.argb(0.45f * disc * dv, 15259903));
                if (!inside) {
                    d.add(Tex.RING_SOFT).sprite(waist.x, waist.y + h * 0.08, waist.z, w * 0.75f + 0.25f, h * 0.62f,
                            0, Tex.FULL, Draw.argb(0.4f * disc, GLASS));
                    Paint.flash(d, waist, 1.1f, 12618495, 0.6f * grind);
                }
            }
            if (time < BURST) {
                return;
            }

            // The burst.
            float bt = time - BURST;
            // b and up time the shockwave and rays, over 14 and 10 ticks after the burst.
            float b = Draw.ramp(time, BURST, 50f);
            float up = Draw.ramp(time, BURST, 46f);
            if (!inside) {
                Paint.flash(d, waist, 2.4f, 12618495,
                        (1 - Draw.ramp(time, BURST, 42f)) * near(d, waist, 1.5f, 4f));
            }
            // The dome cracks fly apart as shards.
            float fly = Draw.easeOut(Draw.ramp(bt, 0, 12f));
            float fa = 1 - Draw.ramp(bt, 5f, 14f);
            // Uses the same domePoint(k) as the cracks, so each shard flies out from where its
            // crack was, 0.8 R further by the end.
            for (int k = 0; k < Math.min(CRACKS, grinds * 3) && fa > 0; k++) {
                var u = domePoint(k);
                var p = g.add(u.scale(Rd + R * 0.8f * fly));
                if (p.distanceTo(d.cam) < 1.5) continue;
                var bb = EpicC.basis(u);
                float spin = bt * 0.25f + k;
                var along = bb[0].scale(Mth.cos(spin)).add(bb[1].scale(Mth.sin(spin)));
                // u × along gives the width axis, so each shard lies flat on the dome's surface.
                shard(d.add(Tex.BEAM), p, along, u.cross(along), 0.5f, 0.08f, Draw.argb(0.5f * fa, 13150463));
            }
            GiantFx.heave(d, seed + 11L, g, bt, R * 1.15f, 2, 1.1f, 8f, VOID_LIGHT);
            Paint.shockwave(d, g, R * 1.5f * Draw.easeOut(b), 0, 13150463, 0.8f * (1 - b));
            if (ground != null) {
                // A ring band 1.2 wide expands to 1.3 R over the burst.
                ground.ring(d.alpha(Tex.RING_SOFT), g, Math.max(0f, R * 1.3f * Draw.easeOut(b) - 1.2f),
                        R * 1.3f * Draw.easeOut(b), 48, 0f, 1f, Draw.argb(0f, 5916214),
                        Draw.argb(0.5f * (1 - b), 5916214));
                float scar = 1 - Draw.ramp(bt, 20f, 30f);
                ground.decal(d.alpha(Tex.SCORCH), g, 5f, rot + 1f, Tex.FULL, Draw.argb(0.6f * scar, 1709088));
            }
            // A ring of rays rises from 3 to 10 high and fades over 10 ticks.
            d.add(Tex.RAYS).tube(g, Draw.UP, 3f + 7f * Draw.easeOut(up), R * 0.45f, R * 0.6f, 32, 1, time * 0.01f, 3f,
                    0f, 1f, Draw.argb(0.5f * (1 - up), 11569919), Draw.argb(0f, 11569919), 0f);
            if (debris != null) {
                debris.draw(d, bt, 1f);
            }
            // Rocks thrown up and falling back.
            Paint.burst(bt, 22, 24f, 2f, seed + 7L, (i, f, age) -> {
                float ang = rand(i, 11) * Mth.TWO_PI;
                float r = 0.8f + (R - 0.5f) * Mth.sqrt(rand(i, 12));
                float vy = 0.55f + 0.35f * rand(i, 13);
                float y = vy * age - 0.04f * age * age;
                // Each rock follows y = vy·age − 0.04·age², landing when age reaches vy / 0.04; vy
                // 0.55 lands at 13.75. Landed rocks past age 3 are dropped, and height is clamped
                // at ground level.
                if (y < 0 && age > 3f) {
                    return;
                }
                var p = g.add(Mth.cos(ang) * (r + age * 0.03f), Math.max(0f, y), Mth.sin(ang) * (r + age * 0.03f));
                if (inside && p.distanceTo(d.cam) < 1.2) {
                    return;
                }
                Paint.sprite(d, Tex.ROCKS, false, p, 0.14f + 0.16f * rand(i, 14), age * 0.3f + i,
                        BARE_ROCK[i % BARE_ROCK.length], 16777215, 1f);
            });
            EpicC.dustRing(d, seed + 9L, g, bt, 0f, 22f, 1.5f, R * 1.8f, 20, 5916214, 0.6f);
            // Fourteen smoke puffs at evenly spaced angles rise 3.5 over their life and grow from
            // 0.7 to 2.0.
            Paint.burst(bt, 14, 26f, 3f, seed + 9L, (i, f, age) -> {
                float ang = i * Mth.TWO_PI / 14 + 0.4f * rand(i, 15);
                float r = R * (0.3f + 0.6f * rand(i, 16));
                var p = g.add(Mth.cos(ang) * r, 0.3 + 3.5 * Draw.easeOut(f), Mth.sin(ang) * r);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 1.3f * f, ang, (int) (f * 15),
                        i % 2 == 0 ? 5916214 : DUST_LIGHT, 0.5f * Draw.hump(f));
            });
        }

        /** A fixed random point on the upper part of the unit dome. */
        private Vec3 domePoint(int k) {
            // y falls between 0.2 and 0.95, and r = sqrt(1 − y²) makes the point unit length; y =
            // 0.6 gives r = 0.8. The rands are fixed per k, so the same k always gives the same
            // point.
            float y = 0.2f + 0.75f * rand(k, 31);
            float r = Mth.sqrt(1 - y * y);
            float ang = rand(k, 32) * Mth.TWO_PI;
            return new Vec3(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
        }
    }

    /**
     * A rift tears open facing the camera with a void core, colour-split copies, tears, prismatic
     * bands and orbiting glass shards drawn inward during the charge; at BURST a shell of shards,
     * streaks and a snap ring are thrown out. update() fires all feedback on tick 12, matching
     * BURST.
     */
    static final class VoidFist extends Effect {
        private static final float BURST = 12f;
        private static final int TEARS = 8;
        private static final int SHELL = 12;

        VoidFist(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(459788).at(pos, 40).strength(0.4f).time(12, 6, 20).play();
            Screen.vignette(0).at(pos, 32).strength(0.3f).time(12, 2, 12).play();
        }

        @Override
        protected void update() {
            if (age == 12) {
                HitStop.freeze(entityId, 3);
                Screen.chroma(0.7f).at(pos, 32).time(0, 2, 6).play();
                Screen.radial(0.4f).at(pos, 32).time(0, 2, 6).play();
                Screen.fov(-5f).at(pos, 32).time(1, 0, 6).play();
                Shake.add(pos, 1.1f, 12);
                // The kick goes along the cue direction, or up when there is none.
                Shake.kick(pos, dir.lengthSqr() < 1e-6 ? Draw.UP : dir, 1.5f, 6);
            }
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = time - BURST;
            var e = entity();
            boolean inside = viewedFromInside(d, e);
            var c = pos;
            // n is the punch direction, with +Z as the fallback.
            var n = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // The rift faces halfway between the punch direction and the camera.
            var tc = toCam(d, c);
            var mix = n.add(tc);
            // face is the bisector of the punch and the camera direction. When the two nearly
            // oppose each other (their sum shorter than 0.3) it falls back to facing the camera.
            var face = mix.lengthSqr() < 0.09 ? tc : mix.normalize();
            var f1 = across(face);
            var f2 = f1.cross(face).normalize();
            // grow runs over ticks 0–8 and die over BURST–16. The core radius grows from 0.2 to
            // 0.75 and collapses after the burst.
            float grow = Draw.easeOut(Draw.ramp(time, 0, 8f));
            float die = Draw.easeIn(Draw.ramp(time, BURST, 16f));
            float core = (0.2f + 0.55f * grow) * (1 - die);
            float view = inside ? 0.5f : 1f;
            // tear opens the rift's width over the first 5 ticks.
            float tear = Draw.easeOut(Draw.ramp(time, 0, 5f)) * (1 - die);
            if (core > 0.02f) {
                float sw = core * (inside ? 0.6f : 1f);
                // Three swirl discs: a dark layer just behind, a coloured one, and a wider
                // counter-rotating one tinted from prism().
                d.alpha(Tex.VOID_SWIRL).disc(c.subtract(face.scale(0.03)), face, sw * 3f, time * 0.4f, Tex.FULL,
                        Draw.argb(0.55f * view, 459788));
                d.add(Tex.VOID_SWIRL).disc(c, face, sw * 2.8f, time * 0.4f, Tex.FULL, Draw.argb(0.6f * view, 12618495));
                d.add(Tex.VOID_SWIRL).disc(c, face, sw * 3.4f, -time * 0.55f + 1.3f, Tex.FULL,
                        Draw.argb(0.3f * view, prism(time * 0.05f)));
            }
            // The rift, with two colour-split copies offset sideways on screen.
            if (tear > 0.01f) {
                float hh = (0.7f + grow) * (1 - die) * (inside ? 0.6f : 1f);
                float hw = hh * 1.03f * tear;
                float rot = 0.3f * signed(0, 21);
                // The two colour copies shift 0.07 × hh along the camera's right axis, one each
                // way, so the split stays horizontal on screen.
                double ox = d.right.x * 0.07 * hh;
                double oy = d.right.y * 0.07 * hh;
                double oz = d.right.z * 0.07 * hh;
                d.alpha(Tex.RIFT).sprite(c.x, c.y, c.z, hw * 1.05f, hh * 1.05f, rot, Tex.FULL,
                        Draw.argb(0.6f * view, 459788));
                d.add(Tex.RIFT).sprite(c.x + ox, c.y + oy, c.z + oz, hw, hh, rot, Tex.FULL,
                        Draw.argb(0.45f * view, 7006463));
                d.add(Tex.RIFT).sprite(c.x - ox, c.y - oy, c.z - oz, hw, hh, rot, Tex.FULL,
                        Draw.argb(0.45f * view, 16739032));
                d.add(Tex.RIFT).sprite(c.x, c.y, c.z, hw, hh, rot, Tex.FULL, Draw.argb(0.8f * view, 12618495));
            }
            if (core > 0.02f) {
                d.dark(Tex.VOID_DISC).sprite(c, core, 0, Draw.argb(inside ? 0.7f : 0.97f, 0));
            }
            // Tears running out from the core.
            float run = Draw.easeOut(Draw.ramp(time, 2f, BURST)) * (1 - Draw.ramp(time, BURST, 15f));
            if (run > 0.01f && !inside) {
                for (int k = 0; k < TEARS; k++) {
                    // Eight tears spaced 45° in the rift plane with angle jitter, starting just
                    // outside the core and reaching 0.35 to 0.6 of size.
                    float ang = k * Mth.TWO_PI / TEARS + 0.4f * signed(k, 61);
                    var out = f1.scale(Mth.cos(ang)).add(f2.scale(Mth.sin(ang)));
                    var a0 = c.add(out.scale(core * 1.1f));
                    var a1 = a0.add(out.scale(size * (0.35f + 0.25f * rand(k, 62)) * run))
                            .add(face.scale(0.2f * signed(k, 63)));
                    InvisibleCut.slit(d, a0, a1, run, 16052479);
                }
            }
            // Prismatic bands spiralling into the core.
            float band = grow * (1 - Draw.ramp(time, 11f, 13f));
            if (band > 0.01f) {
                for (int s = 0; s < 3; s++) {
                    int m = 14;
                    var pts = new Vec3[m];
                    var wd = new float[m];
                    var al = new float[m];
                    var col = new int[m];
                    for (int i = 0; i < m; i++) {
                        float k = (float) i / (m - 1);
                        float ang = s * Mth.TWO_PI / 3 + k * 3.4f + time * 0.33f;
                        // Each band spirals 3.4 rad from 0.75 size down to the core, rising in and
                        // out of the rift plane.
                        float rr = size * 0.75f * (1 - 0.8f * k) + core;
                        var lift = face.scale(0.35f * Mth.sin(k * 3f + s + time * 0.1f));
                        pts[i] = c.add(f1.scale(Mth.cos(ang) * rr)).add(f2.scale(Mth.sin(ang) * rr)).add(lift);
                        wd[i] = 0.16f * (1 - 0.6f * k);
                        al[i] = k * 2.5f - time * 0.3f;
                        col[i] = Draw.argb(0.6f * band * view * Draw.hump(k),
                                prism(s * 0.33f + k * 0.4f + time * 0.02f));
                    }
                    d.add(Tex.WIND).ribbon(pts, m, wd, col, al, true);
                }
            }
            // Glass shards orbiting the core: pulled in until the burst, then thrown out.
            float in = Draw.easeIn(Draw.ramp(time, 0, BURST));
            float out = Draw.ramp(time, BURST, 22f);
            for (int i = 0; i < 16; i++) {
                // Shards appear at staggered times over the first 4 ticks, each over 2 ticks, and
                // fade quadratically as out grows.
                float t0 = 4f * rand(i, 4);
                float alpha = Draw.ramp(time, t0, t0 + 2f) * (1 - out * out) * view;
                if (alpha <= 0.01f) continue;
                float ph = rand(i, 2) * Mth.TWO_PI;
                float ang = ph + time * (0.2f + 0.15f * rand(i, 3));
                // The orbit radius shrinks to 30% as they are drawn in, then grows by 0.6 size
                // after the burst.
                float rr = size * (0.45f + 0.5f * rand(i, 1)) * (1 - 0.7f * in) + size * 0.6f * out;
                var p = c.add(f1.scale(Mth.cos(ang) * rr)).add(f2.scale(Mth.sin(ang) * rr))
                        .add(face.scale(0.5f * signed(i, 5)));
                if (inside && p.distanceTo(d.cam) < 1.2) continue;
                var tangent = f1.scale(-Mth.sin(ang)).add(f2.scale(Mth.cos(ang)));
                float tumble = time * (0.3f + 0.3f * rand(i, 6)) + ph;
                // sd is perpendicular to tangent and spins about it, so the shard tumbles as it
                // orbits.
                var sd = face.scale(Mth.cos(tumble)).add(tangent.cross(face).scale(Mth.sin(tumble)));
                // Brighter when the shard's face turns towards the camera.
                float glint = (float) Math.abs(tangent.cross(sd).dot(toCam(d, p)));
                float len = 0.35f + 0.35f * rand(i, 7);
                float wid = 0.06f + 0.06f * rand(i, 8);
                // Every third shard is dark; the others use prism colours whose alpha rises with
                // the square of glint.
                if (i % 3 == 0) {
                    shard(d.dark(Tex.BEAM), p, tangent, sd, len, wid, Draw.argb(0.85f * alpha, 656914));
                } else {
                    shard(d.add(Tex.BEAM), p, tangent, sd, len, wid,
                            Draw.argb((0.35f + 0.6f * glint * glint) * alpha, prism(rand(i, 9) + time * 0.03f)));
                }
            }
            if (t < 0) {
                // Streaks sucked into the core during the charge.
                Paint.stream(time, 0.1f, 8f, BURST, (i, f, age) -> {
                    var from = c.add(Draw.dir(seed, i).scale(size));
                    var p = from.lerp(c, Draw.easeIn(f));
                    var next = from.lerp(c, Draw.easeIn(Math.min(1f, f + 0.1f)));
                    if (inside && p.distanceTo(d.cam) < 1.2) {
                        return;
                    }
                    Paint.along(d, Tex.STREAK, true, p, next.subtract(p), 0.3f, 0.05f,
                            i % 4 == 0 ? 16777215 : prism(rand(i, 3)), Draw.hump(f) * view);
                });
                return;
            }

            // The burst.
            float b = Draw.ramp(t, 0, 12f);
            Paint.flash(d, c, (inside ? 0.5f : 0.7f) * (1 - 0.5f * b), 12618495,
                    0.8f * (1 - Draw.ramp(t, 0, 4f)) * near(d, c, 1f, 2.5f));
            float fly = Draw.easeOut(Draw.ramp(t, 0, 10f));
            float fa = 1 - Draw.ramp(t, 4f, 14f);
            if (fa > 0) {
                // A shell of shards on a spiral over the sphere, flying outward.
                for (int k = 0; k < SHELL; k++) {
                    // Twelve directions on a spiral from y = 11/12 down to −11/12, with r = sqrt(1
                    // − y²) keeping each unit length and a fixed angle step between them.
                    float y = 1 - 2f * (k + 0.5f) / SHELL;
                    float rr = Mth.sqrt(1 - y * y);
                    float ang = k * 2.39996f;
                    var u = new Vec3(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                    // Each shell shard starts 1.8 to 3 blocks out and flies a further 0.6 size;
                    // within 1.5 blocks of the camera it is skipped.
                    var p = c.add(u.scale(1.8 + 1.2 * rand(k, 75) + size * 0.6 * fly));
                    if (p.distanceTo(d.cam) < 1.5) continue;
                    var bb = EpicC.basis(u);
                    float spin = t * (0.15f + 0.2f * rand(k, 71)) + k;
                    var along = bb[0].scale(Mth.cos(spin)).add(bb[1].scale(Mth.sin(spin)));
                    var side = u.cross(along);
                    float len = 0.35f + 0.3f * rand(k, 72);
                    float wid = 0.1f + 0.08f * rand(k, 73);
                    // The shard lies across u, so |u · toCam| is 1 when it faces the camera and
                    // brightens the lit layer.
                    float glint = (float) Math.abs(u.dot(toCam(d, p)));
                    shard(d.dark(Tex.BEAM), p, along, side, len, wid, Draw.argb(0.55f * fa * view, 656914));
                    shard(d.add(Tex.BEAM), p, along, side, len * 1.05f, wid * 1.05f,
                            Draw.argb((0.12f + 0.5f * glint) * fa * view, prism(rand(k, 74) + t * 0.05f)));
                }
            }
            // A dark ring collapses from 1.8 to 0.2 over 7 ticks.
            float snap = Draw.ramp(t, 0, 7f);
            if (snap < 1) {
                d.dark(Tex.RING_SOFT).sprite(c, 0.2f + 1.6f * (1 - Draw.easeIn(snap)), 0,
                        Draw.argb(0.7f * (1 - snap) * view, 1706538));
            }
            // Sixteen streaks burst outward from the centre, with white on every fourth.
            Paint.burst(t, 16, 10f, 1f, seed + 5L, (i, f, age) -> {
                var dv = Draw.dir(seed + 5L, i);
                var p = c.add(dv.scale(0.4 + age * 0.45));
                if (inside && p.distanceTo(d.cam) < 1.2) {
                    return;
                }
                Paint.along(d, Tex.STREAK, true, p, dv, 0.45f, 0.07f, i % 4 == 0 ? 16777215 : 12618495, 1 - f);
            });
        }
    }
}
