/*
 * Client-side visuals for eight spell cues, each a nested Effect subclass built from a Vfx.CueS2C.
 * Each constructor may start a screen effect. update() checks the effect's age against fixed
 * values to fire one-shot events such as art, lingering marks, shakes, hit-stop and tints.
 * render(Draw) turns time(d) into eased phase values and issues sprites, ribbons, lines and ground
 * decals through the meshes that Draw hands out. The private static helpers at the top give
 * camera-facing vectors, curve sampling and a four-vertex shard that several effects share. Some
 * effects compute a value once and keep it in a field for later frames: a floor height, ray and
 * spear end points, and reusable point buffers. DeathStreak and NineTails switch to a separate
 * per-target mode when the cue's param is at least 0.5.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Erase;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

final class EvolvedFxC {
    private static final int NECRO = 0x8FE0C0;

    // rock atlas frames that show bare stone
    static final int[] BARE_ROCK = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};

    private static final int[] PRISM = {0xB08AFF, 0x7AD8FF, 0x9AFFD8, 0xFFD27A, 0xFF7AD8};

    private static final float[] FLAT = {0.46f, 0f, 0.54f, 1f};

    private EvolvedFxC() {}

    /**
     * Unit vector from p toward the camera. When p sits on the camera (squared length under 1e-8)
     * it returns +Z, so callers that cross or normalize it never get a zero vector.
     */
    private static Vec3 toCam(Draw d, Vec3 p) {
        Vec3 v = d.cam.subtract(p);
        return v.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : v.normalize();
    }

    /**
     * Unit side vector perpendicular to n and Draw.UP. When n is nearly vertical the first cross
     * product collapses (squared length under 1e-6), so the X axis is used in its place; the
     * result is still perpendicular to n.
     */
    private static Vec3 across(Vec3 n) {
        Vec3 s = n.cross(Draw.UP);
        if (s.lengthSqr() < 1.0e-6) s = n.cross(new Vec3(1, 0, 0));
        return s.normalize();
    }

    /**
     * Cubic Bezier point for control points a, b, c, e using the Bernstein weights. At t = 0.5 the
     * weights are 0.125, 0.375, 0.375 and 0.125, so the middle control points pull hardest on the
     * midpoint.
     */
    private static Vec3 cubic(Vec3 a, Vec3 b, Vec3 c, Vec3 e, float t) {
        float u = 1 - t;
        return a.scale(u * u * u).add(b.scale(3 * u * u * t)).add(c.scale(3 * u * t * t)).add(e.scale(t * t * t));
    }

    /**
     * Fade factor from the camera distance to p, run through Draw.ramp between from and to.
     * Callers multiply alpha by it so that pieces right in front of the lens drop out.
     */
    private static float near(Draw d, Vec3 p, float from, float to) {
        return Draw.ramp((float) p.distanceTo(d.cam), from, to);
    }

    /**
     * Cycles through the five PRISM colours once per whole unit of t, blending each colour into
     * the next. For t = 1.3 the fraction 0.3 times 5 gives s = 1.5, so i = 1 and the result is
     * halfway from PRISM[1] to PRISM[2]; at i = 4 the modulo wraps the blend back to PRISM[0].
     */
    private static int prism(float t) {
        float s = (t - Mth.floor(t)) * PRISM.length;
        int i = Math.min(PRISM.length - 1, (int) s);
        return Draw.lerpRgb(PRISM[i], PRISM[(i + 1) % PRISM.length], s - i);
    }

    /** screen angle of v, for rotating a sprite to trail the motion */
    private static float trailing(Draw d, Vec3 v) {
        // v is projected onto the camera's right and up axes, and atan2(vx, -vy) turns that screen
        // direction into a rotation. Motion straight up the screen (vx 0, vy 1) gives pi; motion
        // to the right (vx 1, vy 0) gives pi/2.
        float vx = (float) (v.x * d.right.x + v.y * d.right.y + v.z * d.right.z);
        float vy = (float) (v.x * d.up.x + v.y * d.up.y + v.z * d.up.z);
        return (float) Math.atan2(vx, -vy);
    }

    /**
     * A dark skull with a faint additive rim. The alpha is faded near the camera and the method
     * returns when little is left. The three identical dark sprites stack to deepen the black, and
     * the rim is drawn 5% larger so it shows around the edge.
     */
    private static void skull(Draw d, Vec3 p, float r, float alpha, int rim) {
        alpha *= near(d, p, 1f, 2.5f);
        if (alpha <= 0.004f) return;
        Mesh dark = d.alpha(Tex.SKULL);
        dark.sprite(p, r, 0, Draw.argb(0.95f * alpha, 0x05030A));
        dark.sprite(p, r, 0, Draw.argb(0.95f * alpha, 0x05030A));
        dark.sprite(p, r, 0, Draw.argb(0.95f * alpha, 0x05030A));
        d.add(Tex.SKULL).sprite(p, r * 1.05f, 0, Draw.argb(0.30f * alpha, rim));
    }

    /** a four-corner sliver pointing along {@code along} */
    private static void shard(Mesh m, Vec3 c, Vec3 along, Vec3 side, float len, float wid, int argb) {
        // A colour with zero alpha byte draws nothing, so the four vertices are skipped.
        if (argb >>> 24 == 0) return;
        Vec3 tip = c.add(along.scale(len * 0.6f));
        Vec3 tail = c.subtract(along.scale(len * 0.4f));
        Vec3 l = c.subtract(side.scale(wid)).add(along.scale(len * 0.08f));
        Vec3 r = c.add(side.scale(wid)).subtract(along.scale(len * 0.05f));
        // Four vertices in order tail, left, tip, right form one quad. The tip sits 0.6 of len
        // ahead of c and the tail 0.4 behind, so the whole sliver spans len. The side points sit a
        // little off-centre along the axis (+0.08 and -0.05), which gives a slight skew. The UVs
        // run from v = 1 at the tail to v = 0 at the tip.
        m.vertex(tail.x, tail.y, tail.z, 0.5f, 1f, argb);
        m.vertex(l.x, l.y, l.z, 0.12f, 0.5f, argb);
        m.vertex(tip.x, tip.y, tip.z, 0.5f, 0f, argb);
        m.vertex(r.x, r.y, r.z, 0.88f, 0.5f, argb);
    }

    // ---------------------------------------------------------------------
    // CURSE BIND: dead arms rise from the ground and grip the target, coils
    // climb it, and its life drains along the arms toward the caster's palm.
    // ---------------------------------------------------------------------
    static final class CurseBind extends Effect {
        // grip heights (fraction of body height), one per arm
        private static final float[] GRIP = {0.12f, 0.20f, 0.28f, 0.36f, 0.44f, 0.52f, 0.60f, 0.70f};
        /**
         * Arm count comes from GRIP, so adding a grip height adds an arm. drain() also uses ARMS
         * as its modulus.
         */
        private static final int ARMS = GRIP.length;
        private static final int HANDS = 3, COILS = 3, THORNS = 6;
        private static final int BONE_DARK = 0x1A2A24, SMOKE_BLACK = 0x120A10, CRIMSON = 0xE0305A;
        private static final int ORB = 0x8A5CFF, LIFE = 0xFF4A5A, SKY = 0x2A0626;
        /**
         * ART is the arm length used as a yardstick in arm(): shorter arms get a compressed
         * texture coordinate, and the ribbon width never drops below ART * 0.4.
         */
        private static final float HOLD = 8f, ART = 1.3f;
        private static final int FRINGE = 0x8A1030;

        private static final int COIL_PTS = 28;
        /**
         * Point buffers reused for every coil in render(). Each coil is filled and drawn before
         * the next loop iteration overwrites the buffers.
         */
        private final Vec3[] coil = new Vec3[COIL_PTS];
        private final float[] coilR = new float[COIL_PTS];
        private final float[] coilW = new float[COIL_PTS];
        private final float[] coilU = new float[COIL_PTS];
        private final int[] coilC = new int[COIL_PTS];

        /**
         * lastHurt holds the target's hurtTime from the previous update so that a rise can be
         * detected. pulseAt is the age of the latest drain pulse; starting at -100 keeps time -
         * pulseAt at 16 or more, so no pulse shows at spawn.
         */
        private int lastHurt;
        private float pulseAt = -100f;

        /**
         * The gloom fades in over 8, holds for life - 20 (never less than 1) and fades out over
         * 14.
         */
        CurseBind(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(SKY).at(pos, 16f).strength(0.30f)
                    .time(8, Math.max(1, life - 20), 14).play();
        }

        /**
         * Sets finished when the bound target is missing or dead after age 2; the grace period
         * gives the entity time to resolve. The art and the shock mark fire at age 8, the same
         * moment render() shows the snap. The dark mark fires 14 before the end, when the arms
         * start letting go.
         */
        @Override protected void update() {
            Entity e = entity();
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            if (age == 8 && e != null) {
                Entity caster = target();
                Vec3 at = e.position().add(0, e.getBbHeight() * 0.55, 0);
                // The art direction runs from the caster's eyes to the target's chest, or is null
                // when the caster is missing.
                EpicC.art(at, entityId, targetId,
                        caster == null ? null : at.subtract(caster.getEyePosition()), CRIMSON);
                EpicC.linger(e.position(), EpicC.Mark.SHOCK, Math.max(2.4f, e.getBbWidth() + 1.9f),
                        16, NECRO, seed);
            }
            if (age == life - 14 && e != null) {
                EpicC.linger(e.position(), EpicC.Mark.DARK, Math.max(1.4f, e.getBbWidth() + 0.9f),
                        120, CRIMSON, seed + 1);
            }
            // a fresh hit on the target fires a drain pulse
            if (e instanceof LivingEntity le) {
                // hurtTime is raised again when the entity takes damage, so any rise over the last
                // seen value marks a fresh hit. Pulses are ignored before age 6 so that the cast
                // itself does not fire one.
                if (le.hurtTime > lastHurt && age >= 6) pulseAt = age;
                lastHurt = le.hurtTime;
            }
        }

        /**
         * Draws the ground seal, the arms, the hands, the coils, the snap, the circling souls, the
         * drain motes, the caster's orb and the closing debris, all timed from time(d). Most
         * alphas are multiplied by a (overall fade) and by 1 - letGo (release during the last 14
         * ticks).
         */
        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // Overall visibility: Draw.window from 0 to 4 and from life - 8 to life.
            float a = Draw.window(time, 0f, 4f, life - 8f, life);
            // Release factor, eased from life - 14 to life - 3. The arms, hands, coils, thorns and
            // orb all shrink by 1 - letGo.
            float letGo = Draw.easeIn(Draw.ramp(time, life - 14f, life - 3f));
            Vec3 feet = feet(e, d, pos);
            float h = e.getBbHeight();
            float w = Math.max(0.6f, e.getBbWidth());
            float hw = w * 0.5f;
            // When the camera is inside the target, the effect drops the cone, the coils and the
            // souls, and fades arm segments near the lens.
            boolean inside = viewedFromInside(d, e);

            d.alpha(Tex.GLOW).ground(feet.add(0, 0.03, 0), Math.max(3.2f, w + 2.2f), 0,
                    Draw.argb(0.85f * a, 397324));
            d.alpha(Tex.SCORCH).ground(feet.add(0, 0.025, 0), 2.7f, rand(0, 4) * 6f,
                    Draw.argb(0.70f * a, 656904));
            Paint.groundCircle(d, Tex.CIRCLE_NECRO, feet.add(0, 0.04, 0), w + 1.8f, time * 0.03f,
                    NECRO, 0.50f * a);
            // The cone is a vertical column from 1.6 body heights down to the feet, fading toward
            // the top.
            if (!inside) {
                EpicC.cone(d.add(Tex.BEAM), feet.add(0, h * 1.6, 0), new Vec3(0, -1, 0), h * 1.6f,
                        w + 1.3f, 20, 0f, 1f, 0f, Draw.argb(0f, NECRO), Draw.argb(0.14f * a * (1 - letGo), NECRO));
            }

            // the gripping arms, rising one after another
            Vec3[] roots = new Vec3[ARMS];
            Vec3[] elbows = new Vec3[ARMS];
            Vec3[] grips = new Vec3[ARMS];
            float[] rises = new float[ARMS];
            // The root, elbow, grip and rise of each arm are kept in arrays because the drain
            // lambdas below move motes along the same arms.
            for (int k = 0; k < ARMS; k++) {
                // Arms are spread evenly around the body with a seeded angle jitter of up to 0.7
                // rad. The grip angle is skewed a further ±0.35 rad from the root, so the arms
                // reach in at a slant.
                float ang = k * Mth.TWO_PI / ARMS + 0.7f * rand(k, 1);
                float rr = hw + 0.55f + 0.30f * rand(k, 2);
                float ga = ang + 0.35f * signed(k, 3);
                float tug = 0.035f * Mth.sin(time * 0.4f + k * 1.9f);
                Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                roots[k] = feet.add(out.scale(rr));
                // The grip lies just outside the body's half-width, at the arm's GRIP height
                // fraction. It is pulled down by a small sine tug so the grip appears to strain.
                grips[k] = feet.add(Mth.cos(ga) * (hw + 0.05f), h * GRIP[k] - tug, Mth.sin(ga) * (hw + 0.05f));
                // The elbow is the root-grip midpoint pushed 0.22 outward and 0.06 up, which bows
                // the arm away from the body.
                elbows[k] = roots[k].lerp(grips[k], 0.5).add(out.scale(0.22)).add(0, 0.06, 0);
                // Each arm starts half a tick after the previous one and takes 8 ticks to rise.
                // Arm 3 rises over times 1.5 to 9.5, and the last arm finishes at 11.5.
                rises[k] = Draw.easeOut(Draw.ramp(time, k * 0.5f, k * 0.5f + 8f)) * (1 - letGo);
                arm(d, roots[k], elbows[k], grips[k], rises[k], a, inside);
            }

            // short clawing hands out on the ring
            for (int k = 0; k < HANDS; k++) {
                // The three hands sit half a step off the arm angles, farther out (hw + 0.95).
                // They rise later, from 3 + 2k to 10 + 2k, and claw with a small sine sway.
                float ang = (k + 0.5f) * Mth.TWO_PI / HANDS + 0.6f * rand(k, 7);
                float rr = hw + 0.95f + 0.25f * rand(k, 8);
                float rise = Draw.easeOut(Draw.ramp(time, 3f + 2f * k, 10f + 2f * k)) * (1 - letGo);
                Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                Vec3 root = feet.add(out.scale(rr));
                float claw = 0.08f * Mth.sin(time * 0.3f + k * 2.3f);
                Vec3 tip = root.add(out.scale(-0.15f + claw)).add(0, 0.5 + 0.15 * rand(k, 9), 0);
                arm(d, root, root.lerp(tip, 0.5).add(out.scale(0.06)), tip, rise, a, inside);
            }

            // the coils climb the body and cinch tight
            float climb = Draw.easeOut(Draw.ramp(time, 0.5f, 8f)) * (1 - letGo);
            float cinch = Draw.easeOutBack(Draw.ramp(time, 6.5f, 9f));
            // Coils show once they have climbed past 0.01 and the camera is outside the target.
            if (climb > 0.01f && !inside) {
                for (int k = 0; k < COILS; k++) {
                    // Coil radius starts loose at hw + 0.45 and tightens to hw + 0.07 as cinch
                    // goes from 0 to 1 between times 6.5 and 9.
                    float rad = Mth.lerp(cinch, hw + 0.45f, hw + 0.07f) + 0.03f * Mth.sin(time * 0.5f + k * 2f);
                    // Even coils spin one way and odd coils the other, each offset by a third of a
                    // turn.
                    float phase = k * Mth.TWO_PI / COILS + time * 0.05f * (k % 2 == 0 ? 1 : -1);
                    float height = h * 1.5f * climb;
                    float turns = 0.3f + 2.8f * climb;
                    Vec3 base = feet.add(0, -0.05, 0);
                    // Each point climbs to height * q and goes round turns * q full turns. The
                    // radius tapers to 60% at the top, so the coil narrows as it rises.
                    for (int i = 0; i < COIL_PTS; i++) {
                        float q = i / (float) (COIL_PTS - 1);
                        float ang = phase + turns * Mth.TWO_PI * q;
                        float r = Mth.lerp(q, rad, rad * 0.6f);
                        coil[i] = base.add(Mth.cos(ang) * r, height * q, Mth.sin(ang) * r);
                        // Tube radius is 0.16 at the base and 0.16 * 0.35 = 0.056 at the top. The
                        // ribbon width is 1.9 times that, and alpha falls by 40% toward the top.
                        coilR[i] = 0.16f * (1 - 0.65f * q);
                        coilW[i] = coilR[i] * 1.9f;
                        coilC[i] = Draw.argb(0.75f * a * (1 - 0.4f * q), FRINGE);
                        coilU[i] = q * 3f + time * 0.15f;
                    }
                    // Three layers per coil: a tendril helix just outside the tube, a dark solid
                    // pipe, and an additive ribbon built from d.front of the same points.
                    EpicC.helix(d.add(Tex.TENDRIL), base, Draw.UP, rad + 0.04f, rad * 0.6f + 0.04f, height, turns,
                            phase, 32, 0.2f, Draw.argb(0.55f * a, FRINGE), time * 0.15f);
                    EpicC.pipe(d, d.solid(Tex.BEAM), coil, COIL_PTS, coilR, 7, SMOKE_BLACK, 0.97f * a);
                    d.add(Tex.TENDRIL).ribbon(d.front(coil, COIL_PTS, coilR), COIL_PTS, coilW, coilC, coilU, true);
                    // thorns pop out of the coil once it has cinched
                    for (int j = 0; j < THORNS; j++) {
                        // Thorns sit at q = 1/12, 3/12 … 11/12 on the same helix formula as the
                        // coil points. They pop one by one 0.3 ticks apart from time 8, after the
                        // cinch.
                        float q = (j + 0.5f) / THORNS;
                        float ang = phase + turns * Mth.TWO_PI * q;
                        float r = Mth.lerp(q, rad, rad * 0.6f);
                        Vec3 out = new Vec3(Mth.cos(ang), 0.25, Mth.sin(ang)).normalize();
                        Vec3 p = base.add(0, height * q, 0).add(Mth.cos(ang) * r, 0, Mth.sin(ang) * r);
                        float pop = Draw.easeOutBack(Draw.ramp(time, 8f + 0.3f * j, 8f + 0.3f * j + 1.5f))
                                * (1 - letGo);
                        if (pop <= 0.01f) continue;
                        // The shard's side is outward × toward-camera, so the sliver faces the
                        // viewer. When the two are parallel no side exists and the thorn is
                        // skipped.
                        Vec3 sd = out.cross(EvolvedFxC.toCam(d, p));
                        if (sd.lengthSqr() < 1.0e-6) continue;
                        EvolvedFxC.shard(d.dark(Tex.BEAM_CORE), p.add(out.scale(0.1 * pop)), out,
                                sd.normalize(), 0.27f * pop, 0.055f, Draw.argb(0.95f * a, SMOKE_BLACK));
                        // A red glow marks each fresh thorn for 4 ticks after its pop starts.
                        float bite = 1 - Draw.ramp(time, 8f + 0.3f * j, 8f + 0.3f * j + 4f);
                        if (bite > 0f)
                            d.add(Tex.GLOW).sprite(p, 0.26f, 0, Draw.argb(0.8f * bite * a, LIFE));
                    }
                }
                // Smoke rises around the coils from 0.6 until 10 before the end, spread over the
                // body's height and faded near the camera.
                Paint.stream(time, 0.6f, 14f, life - 10f, (i, f, age) -> {
                    Vec3 p = feet.add(signed(i, 41) * (hw + 0.1), h * rand(i, 42) + f * 0.6,
                            signed(i, 43) * (hw + 0.1));
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.2f + 0.3f * f, i, (int) (f * 15f), SMOKE_BLACK,
                            0.45f * Draw.hump(f) * a * EvolvedFxC.near(d, p, 1f, 2.5f));
                });
            }

            // the snap as the bind takes hold
            float snap = 1 - Draw.ramp(time, 8f, 13f);
            // The snap shows from time 8 and fades over 5 ticks. Its flash is smaller in first
            // person, and its ground ring grows outward as snap falls.
            if (time >= 8f && snap > 0f) {
                Vec3 chest = feet.add(0, h * 0.55, 0);
                Paint.flash(d, chest, inside ? 0.45f : 1.1f, CRIMSON, snap * EvolvedFxC.near(d, chest, 1f, 2.5f));
                if (!inside)
                    EpicC.peak(d, chest, time - 8f, 0.45f, CRIMSON, 0.75f * EvolvedFxC.near(d, chest, 1f, 2.5f));
                d.add(Tex.RING_SHARP).ground(feet.add(0, 0.07, 0), w + 0.8f + 2.3f * Draw.easeOut(1 - snap),
                        0, Draw.argb(0.45f * snap, NECRO));
            }

            // souls circling the bound target
            if (!inside) {
                // Three souls circle at hw + 0.85, each appearing 2 ticks after the previous one,
                // and bob around half body height.
                for (int k = 0; k < 3; k++) {
                    float show = Draw.ramp(time, 6f + 2f * k, 12f + 2f * k) * a * (1 - letGo);
                    if (show <= 0.01f) continue;
                    float ang = time * 0.11f + k * Mth.TWO_PI / 3f;
                    float r = hw + 0.85f;
                    Vec3 p = feet.add(Mth.cos(ang) * r, h * (0.5f + 0.18f * Mth.sin(time * 0.09f + k * 2.1f)),
                            Mth.sin(ang) * r);
                    // (-sin, 0, cos) is the orbit's tangent for increasing ang, so the soul sprite
                    // is turned along its path on screen.
                    float rot = EvolvedFxC.trailing(d, new Vec3(-Mth.sin(ang), 0, Mth.cos(ang)));
                    Paint.sprite(d, Tex.SOUL, true, p, 0.95f, rot,
                            Paint.frame(Tex.SOUL, time + k * 5f, 16f, true), NECRO, 0.5f * show);
                    d.alpha(Tex.SKULL).sprite(p, 0.3f, 0, Draw.argb(0.7f * show, 14221292));
                }
            }

            // life drains down the arms
            Vec3 chest = feet.add(0, h * 0.6, 0);
            // A steady drain stream runs only after the bind has taken hold at time 8.
            if (time > 8f) {
                Paint.stream(time, 2f, 14f, life - 14f,
                        (i, f, age) -> drain(d, chest, roots, elbows, grips, rises, i, f, a));
            }
            float pt = time - pulseAt;
            if (pt >= 0f && pt < 16f) {
                // Offsetting the particle index by pulse age × 7 lets each pulse start on
                // different arms (see drain()), and the seed is offset by pulse age too. Each
                // pulse also pulses a ground glow over 16 ticks.
                int base = (int) pulseAt * 7;
                Paint.burst(pt, 8, 14f, 3f, seed + (long) pulseAt * 31L,
                        (i, f, age) -> drain(d, chest, roots, elbows, grips, rises, base + i, f, a));
                d.add(Tex.GLOW).ground(feet.add(0, 0.06, 0), w + 1.1f, 0,
                        Draw.argb(0.22f * a * Draw.hump(pt / 16f), NECRO));
            }

            // the caster's palm holds an orb the stolen life flows into
            Entity caster = target();
            // The caster's orb and the life stream are drawn only when the caster is within 32
            // blocks (squared distance under 1024).
            if (caster != null && caster.distanceToSqr(e) < 32 * 32) {
                boolean own = viewedFromInside(d, caster);
                Vec3 look = caster.getViewVector(d.partialTick);
                // In first person the palm is 1.1 along the look, 0.35 to the side and 0.35 down
                // from the eye. Otherwise it is at 55% of body height, pushed along the horizontal
                // part of the look. That part is not normalized, so the palm moves closer to the
                // body as the caster looks up or down.
                Vec3 palm = own
                        ? caster.getEyePosition(d.partialTick).add(look.scale(1.1))
                                .add(EvolvedFxC.across(look).scale(0.35)).add(0, -0.35, 0)
                        : caster.getPosition(d.partialTick).add(0, caster.getBbHeight() * 0.55, 0)
                                .add(look.multiply(1, 0, 1).scale(0.6)).add(EvolvedFxC.across(look).scale(0.3));
                // The orb grows over the first 8 ticks and shrinks with letGo. Its radius breathes
                // ±0.025 on a sine.
                float orb = Draw.easeOut(Draw.ramp(time, 0f, 8f)) * (1 - letGo) * a;
                float r = 0.13f + 0.14f * orb + 0.025f * Mth.sin(time * 0.6f);
                if (orb > 0.01f) {
                    d.add(Tex.GLOW).sprite(palm, r * 4f, 0, Draw.argb(0.40f * orb, ORB));
                    d.add(Tex.ORB).sprite(palm, r * 1.6f, time * 0.1f, Draw.argb(0.9f * orb, ORB));
                    d.top(Tex.GLOW_CORE).sprite(palm, r * 0.7f, 0, Draw.argb(0.95f * orb, 16051455));
                }
                if (time > 9f) {
                    // The life stream arcs from chest to palm through a control point 1.5 above
                    // their midpoint. It starts after time 9 and stops 12 ticks before the arms
                    // let go.
                    Vec3 mid = chest.lerp(palm, 0.5).add(0, 1.5, 0);
                    Paint.stream(time - 8f, 1.5f, 16f, life - 8f - 12f, (i, f, age) -> {
                        Vec3 p = Paint.curve(chest, mid, palm, Draw.easeInOut(f));
                        float on = Draw.hump(f) * a * EvolvedFxC.near(d, p, 0.8f, 2f);
                        d.add(Tex.GLOW).sprite(p, 0.20f, 0, Draw.argb(0.4f * on, LIFE));
                        d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(on, 16761024));
                    });
                }
            }

            // Debris is thrown for the last 14 ticks, from the moment the arms start letting go.
            float release = time - (life - 14f);
            if (release >= 0f) {
                EpicC.debris(d, seed + 13L, feet, release, 8, 0.12f, 0.3f, 0.06f, 0.12f, 6f);
            }
        }

        /** one dead arm from root to grip, grown to {@code rise} of its length */
        private static void arm(Draw d, Vec3 root, Vec3 elbow, Vec3 grip, float rise, float a, boolean inside) {
            // Nothing is drawn for a barely risen arm or an invisible effect.
            if (rise <= 0.01f || a <= 0.004f) return;
            int n = 8;
            Vec3[] pts = new Vec3[n];
            float[] wRim = new float[n];
            float[] wBody = new float[n];
            float[] along = new float[n];
            int[] cRim = new int[n];
            int[] cBody = new int[n];
            // len is the length of the two legs, root-elbow and elbow-grip. reach compresses the
            // texture on arms shorter than ART, and halfW widens long arms, never going below ART
            // * 0.4 = 0.52. For len 2.6, reach is 1 and halfW is 1.04; for len 0.65, reach is 0.5
            // and halfW is 0.52.
            float len = (float) (root.distanceTo(elbow) + elbow.distanceTo(grip));
            float reach = Math.min(1f, len / ART);
            float halfW = Math.max(ART, len) * 0.4f;
            for (int i = 0; i < n; i++) {
                // Samples only the first rise of the root-elbow-grip curve, so a half-risen arm is
                // the lower half of its full path.
                float t = rise * i / (n - 1);
                pts[i] = Paint.curve(root, elbow, grip, t);
                // The texture coordinate counts back from the growing tip: it is reach × rise at
                // the root and 0 at the tip. The hand end of the texture therefore stays at the
                // tip as the arm rises.
                along[i] = reach * (rise - t);
                // In first person, points close to the camera fade out so an arm does not fill the
                // screen.
                float fade = inside ? EvolvedFxC.near(d, pts[i], 0.6f, 1.4f) : 1f;
                wBody[i] = halfW;
                wRim[i] = halfW * 1.35f;
                cBody[i] = Draw.argb(0.82f * a * fade, BONE_DARK);
                cRim[i] = Draw.argb(0.45f * a * fade, NECRO);
            }
            // The wider additive rim is drawn first and the dark body over it, leaving a faint
            // outline.
            d.add(Tex.DEAD_GRASP).ribbon(pts, n, wRim, cRim, along, false);
            d.dark(Tex.DEAD_GRASP).ribbon(pts, n, wBody, cBody, along, false);
        }

        /** one mote of drained life travelling along a fully risen arm */
        private static void drain(Draw d, Vec3 chest, Vec3[] roots, Vec3[] elbows, Vec3[] grips,
                                  float[] rises, int i, float f, float a) {
            // Maps a mote index to an arm. Since 5 and 8 share no factor, eight consecutive
            // indices visit every arm; i = 0, 1, 2, 3 give arms 1, 6, 3, 0.
            int k = Math.floorMod(i * 5 + 1, ARMS);
            // Motes travel only along arms that have almost fully risen.
            if (rises[k] < 0.95f) return;
            // Fades in over the first 10% of the path and out over the last 15%.
            float fa = a * Math.min(Draw.ramp(f, 0f, 0.1f), 1f - Draw.ramp(f, 0.85f, 1f));
            if (fa <= 0.004f) return;
            // A second sample 0.03 further on gives the direction of travel, so the short streak
            // lies along the path. When the two samples coincide the streak points straight down.
            Vec3 p = drainAt(chest, roots[k], elbows[k], grips[k], f);
            Vec3 ahead = drainAt(chest, roots[k], elbows[k], grips[k], Math.min(1f, f + 0.03f));
            Vec3 run = ahead.subtract(p);
            Vec3 n = run.lengthSqr() < 1.0e-8 ? new Vec3(0, -1, 0) : run.normalize();
            int rgb = Draw.lerpRgb(13172704, NECRO, f);
            d.top(Tex.GLOW).sprite(p, 0.2f, 0, Draw.argb(0.3f * fa, NECRO));
            d.top(Tex.STREAK).line(p.subtract(n.scale(0.15)), p.add(n.scale(0.15)), 0.05f,
                    Tex.FULL, true, Draw.argb(0.95f * fa, rgb), Draw.argb(0.95f * fa, rgb));
        }

        /** the drain path: from chest height to the grip, down the arm, then into the ground */
        private static Vec3 drainAt(Vec3 chest, Vec3 root, Vec3 elbow, Vec3 grip, float f) {
            // The path has three legs. For f below 0.3 the mote moves from chest height straight
            // to the grip. From 0.3 to 0.9 it goes back down the arm curve, grip to root; at f =
            // 0.6 the curve parameter is 0.5, the middle of the arm. After 0.9 it sinks below the
            // root, 0.15 deep at f = 1.
            if (f < 0.3f) return new Vec3(grip.x, chest.y, grip.z).lerp(grip, f / 0.3f);
            if (f < 0.9f) return Paint.curve(root, elbow, grip, 1 - (f - 0.3f) / 0.6f);
            return root.add(0, -0.15 * (f - 0.9f) / 0.10000000149011612, 0);
        }
    }

    // ---------------------------------------------------------------------
    // INVISIBLE CUT: air flies from the caster's hand, then a flurry of
    // slits opens around the target and leaves fall cut in half.
    // ---------------------------------------------------------------------
    static final class InvisibleCut extends Effect {
        /**
         * The tick at which the slits open; render() counts t from here.
         */
        private static final float CUT = 3.0f;
        private static final int AIR = 0xD8FFE8;
        private static final int LIP = 0xB8FFF0, SLIT = 0x0A1410;
        private static final int LEAF_GREEN = 0x8ACC5A;
        private static final int LEAVES = 6;
        private static final int MICRO = 10;

        InvisibleCut(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected void update() {
            // Both update() and render() take the landing point cleared 0.5 from pos, so the
            // one-shot effects and the drawing line up.
            Vec3 hitAt = landing().clear(pos, 0.5f);
            if (age == 3) {
                EpicC.finisher(hitAt, entityId, targetId, dir, LIP);
                EpicC.aftermath(hitAt, EpicC.Mark.LEAVES, 1.6f, 120, LEAF_GREEN, seed, false);
            }
        }

        /**
         * 18 extra ticks after the effect ends, so closing slits and falling leaves finish.
         */
        @Override protected int tail() { return 18; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.5f);
            float time = time(d);
            float t = time - CUT;
            Entity e = entity();
            Entity caster = target();
            Vec3 c = middle(e, d, hitAt);
            float h = Math.max(0.8f, size);
            float w = e == null ? 0.6f : Math.max(0.4f, e.getBbWidth());
            // The cut axis follows the cue direction, or points away from the camera when the cue
            // has none. side and up then complete a basis around it.
            Vec3 axis = dir.lengthSqr() < 1.0e-6 ? EvolvedFxC.toCam(d, c).scale(-1) : dir.normalize();
            Vec3 side = EvolvedFxC.across(axis);
            Vec3 up = side.cross(axis).normalize();

            // the air sheets flying from the caster's hand to the target
            if (caster != null && time < 5f) {
                // Hand position: in front of the caster's eye, off to one side and 0.4 down.
                Vec3 look = caster.getViewVector(d.partialTick);
                Vec3 hand = caster.getEyePosition(d.partialTick).add(look.scale(0.55))
                        .add(EvolvedFxC.across(look).scale(0.30)).add(0, -0.4, 0);
                // In first person the sheets start 1.3 further along the look so they do not begin
                // inside the camera.
                if (viewedFromInside(d, caster)) hand = hand.add(look.scale(1.3));
                // The sheets fade between times 3 and 5; the loop stops once fade reaches 0.
                float fade = 1f - Draw.ramp(time, 3f, 5f);
                float dist = (float) hand.distanceTo(c);
                Vec3 path = c.subtract(hand);
                // lat is the sideways direction for the sheets' spread and sway. It falls back to
                // the cut axis when the hand and target coincide.
                Vec3 lat = EvolvedFxC.across(path.lengthSqr() < 1.0e-6 ? axis : path.normalize());
                for (int sheet = -1; sheet <= 1 && fade > 0f; sheet++) {
                    // Three sheets: the nose runs from hand (0) to target (1) over 3 ticks, and
                    // the outer sheets lag 0.06 behind. The tail follows 0.5 behind the nose, so
                    // each sheet covers half the path; a sheet whose span is under 0.01 is
                    // skipped.
                    float nose = Draw.ramp(time, 0f, 3f) - 0.06f * Math.abs(sheet);
                    float tail = Math.max(0f, nose - 0.5f);
                    if (nose <= tail + 0.01f) continue;
                    int n = 10;
                    Vec3[] pts = new Vec3[n];
                    float[] wd = new float[n];
                    float[] al = new float[n];
                    int[] col = new int[n];
                    for (int i = 0; i < n; i++) {
                        float q = i / (float) (n - 1);
                        float s = Mth.lerp(q, tail, nose);
                        float sway = 0.14f * sheet + 0.05f * Mth.sin(s * 9f + sheet * 2.1f);
                        // The sway is scaled by sin(pi·s), so it is zero at the hand and the
                        // target and widest halfway.
                        pts[i] = hand.lerp(c, s).add(lat.scale(sway * Mth.sin(s * Mth.PI)));
                        wd[i] = 0.16f * (0.3f + 0.7f * q);
                        // The texture coordinate scrolls with the distance flown and with time,
                        // and differs per sheet.
                        al[i] = s * dist * 0.25f - time * 0.4f + sheet;
                        col[i] = Draw.argb(0.45f * fade * q, AIR);
                    }
                    d.add(Tex.WIND).ribbon(pts, n, wd, col, al, true);
                }
            }

            // before the cut: only a ripple closing in on the target
            if (t < 0f) {
                // Until the cut, only a ripple shows: it shrinks from 2.5 to 0.8 times max(1, 0.6
                // h) and brightens as k grows. The return skips everything else.
                float k = Draw.ramp(time, 0f, 3f);
                d.add(Tex.RIPPLE).sprite(c, (2.5f - 1.7f * Draw.easeIn(k)) * Math.max(1f, h * 0.6f),
                        0, Draw.argb(0.38f * k * EvolvedFxC.near(d, c, 1f, 2.5f), AIR));
                return;
            }

            // the cuts: full slits around the body plus small ones scattered wider
            int cuts = 9 + (int) (rand(0, 20) * 5.99f);
            // Full cuts number 9 plus up to 5 (a rand of 0 gives 9; one just under 1 gives 14).
            // MICRO smaller cuts follow them in the loop.
            for (int k = 0; k < cuts + MICRO; k++) {
                boolean micro = k >= cuts;
                // Each cut starts up to half a tick late, so the slits do not all open at once.
                float age = t - 0.5f * rand(k, 6);
                if (age < 0f) continue;
                // Slits close one after another: cut k closes over ages 8 + 6k/N to 11 + 6k/N,
                // with N the total. With N = 20, cut 10 closes over ages 11 to 14. A closed cut is
                // skipped.
                float close = Draw.ramp(age, 8f + 6f * k / (cuts + MICRO), 11f + 6f * k / (cuts + MICRO));
                if (close >= 1f) continue;
                // The cut direction leans up to ±1.1 rad from up toward side and tilts ±0.55 along
                // the axis before normalizing.
                float th = (rand(k, 1) - 0.5f) * 2.2f;
                Vec3 cd = up.scale(Mth.cos(th)).add(side.scale(Mth.sin(th)))
                        .add(axis.scale((rand(k, 2) - 0.5f) * 1.1f)).normalize();
                // Micro cuts scatter 2.1 times as far from the body as full cuts, which use 1.35.
                float spread = micro ? 2.1f : 1.35f;
                Vec3 mid = c.add(side.scale(signed(k, 3) * w * 0.6f * spread))
                        .add(up.scale(signed(k, 4) * h * 0.35f * spread))
                        .add(axis.scale(signed(k, 5) * w * 0.3f * spread));
                // Micro cuts are 0.28 to 0.62 long. Full cuts are 0.7 to 1.12 times the height,
                // which is never under 0.8.
                float len = micro ? 0.28f + 0.34f * rand(k, 7) : h * (0.7f + 0.42f * rand(k, 7));
                Vec3 a0 = mid.subtract(cd.scale(len * 0.5f));
                // The slit opens from a0 toward its far end over 0.6 ticks.
                Vec3 a1 = a0.add(cd.scale(len * Draw.easeOut(Draw.clamp01(age / 0.6f))));
                // Width shrinks by the eased close value; micro slits are also drawn at 60% width.
                float open = 1f - Draw.easeIn(close);
                slit(d, a0, a1, open * (micro ? 0.6f : 1f), LIP, 1.4f);
                // a white blade lights each cut for a moment
                float pass = 1f - Draw.ramp(age, 0f, 2f);
                // A white line lights each cut for its first 2 ticks. Full cuts also get a wider
                // tinted halo and a faint wind line that lasts while the slit is open.
                if (pass > 0f) {
                    d.add(Tex.BEAM).line(a0, a1, micro ? 0.045f : 0.09f, Tex.FULL, false,
                            Draw.argb(0.9f * pass, 0xFFFFFF), Draw.argb(0.9f * pass, 0xFFFFFF));
                    if (!micro)
                        d.add(Tex.BEAM).line(a0, a1, 0.3f, Tex.FULL, false,
                                Draw.argb(0.35f * pass, LIP), Draw.argb(0.35f * pass, LIP));
                }
                if (!micro)
                    d.add(Tex.WIND).line(a0, a1, 0.2f, Tex.FULL, true,
                            Draw.argb(0.18f * open, AIR), Draw.argb(0.18f * open, AIR));
            }
            // Shards and streaks burst outward from the cut at t = 0.
            EpicC.peak(d, c, t, 0.8f, LIP, EvolvedFxC.near(d, c, 1f, 2.5f));
            // Shards fly out 0.28 per tick and drop slightly. Their long axis follows a second
            // seeded direction that changes every two ticks, so they appear to tumble.
            Paint.burst(t, 12, 12f, 1f, seed + 9L, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed + 9L, i);
                Vec3 p = c.add(dv.scale(0.4 + age * 0.28)).add(0, -0.01 * age * age, 0);
                Vec3 along = Draw.dir(seed + 19L, i + (int) (age * 0.5f));
                Vec3 sd = along.cross(EvolvedFxC.toCam(d, p));
                if (sd.lengthSqr() < 1.0e-6) return;
                EvolvedFxC.shard(d.add(Tex.BEAM), p, along, sd.normalize(), 0.22f, 0.055f,
                        Draw.argb(0.85f * (1f - f) * EvolvedFxC.near(d, p, 1f, 2.5f), LIP));
            });
            Paint.burst(t, 6, 8f, 2f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i).scale(0.3);
                Paint.along(d, Tex.STREAK, true, c.add(dv.scale(age)), dv, 0.32f, 0.05f,
                        15794164, 0.8f * (1f - f));
            });

            // cut marks on the ground and leaves falling in halves
            Vec3 feet = e == null ? c.subtract(0, h * 0.5, 0) : feet(e, d, hitAt);
            // The two ground marks appear over the first tick after the cut and fade between ticks
            // 16 and 30.
            float mark = Draw.ramp(t, 0f, 1f) * (1f - Draw.ramp(t, 16f, 30f));
            for (int k = 0; k < 2; k++)
                d.alpha(Tex.CUT_MARK).ground(feet.add(signed(k, 81) * 0.5, 0.03 + 0.005 * k,
                        signed(k, 82) * 0.5), 1.5f, rand(k, 83) * 6f, Draw.argb(0.7f * mark, 1714720));
            // Each leaf appears up to 1.5 ticks after the cut, falls 0.06 per tick and lasts 28
            // ticks, fading over the last 8.
            for (int k = 0; k < LEAVES; k++) {
                float age = t - 0.5f - rand(k, 91);
                if (age < 0f || age > 28f) continue;
                Vec3 at = c.add(side.scale(signed(k, 92) * w)).add(up.scale(signed(k, 93) * h * 0.4))
                        .add(axis.scale(signed(k, 94) * 0.4));
                float fall = 0.06f * age;
                float sway = 0.25f * Mth.sin(age * 0.25f + k);
                float a = (1f - Draw.ramp(age, 20f, 28f)) * EvolvedFxC.near(d, at, 1f, 2.5f);
                for (int half = 0; half < 2; half++) {
                    float sgn = half == 0 ? -1f : 1f;
                    // The two halves drift apart sideways, 0.04 plus 0.03 per tick, and spin in
                    // opposite directions. Each is drawn with its half of the leaf texture.
                    Vec3 p = at.add(side.scale(sgn * (0.04 + 0.03 * age) + sway)).add(0, -fall, 0);
                    float rot = rand(k, 95) * 6f + sgn * age * 0.15f;
                    d.alpha(Tex.LEAF).sprite(p.x, p.y, p.z, 0.08f, 0.16f, rot,
                            half == 0 ? LEFT : RIGHT, Draw.argb(a, LEAF_GREEN));
                }
            }
        }

        /** uv halves of the leaf texture, one per cut half */
        private static final float[] LEFT = {0f, 0f, 0.5f, 1f};
        /**
         * LEFT and RIGHT are static arrays, so they are set before any render() runs, even though
         * they are declared after it.
         */
        private static final float[] RIGHT = {0.5f, 0f, 1f, 1f};

        /** a hanging wound: a lit edge around a dark core, widest at the middle */
        static void slit(Draw d, Vec3 a, Vec3 b, float open, int lip) {
            // Same slit at the default width scale of 1.
            slit(d, a, b, open, lip, 1f);
        }

        /** {@code wide} scales the width of the whole slit */
        static void slit(Draw d, Vec3 a, Vec3 b, float open, int lip, float wide) {
            // A slit that is nearly shut draws nothing.
            if (open <= 0.01f) return;
            int n = 7;
            Vec3[] pts = new Vec3[n];
            float[] wEdge = new float[n];
            float[] wCore = new float[n];
            float[] along = new float[n];
            int[] cEdge = new int[n];
            int[] cCore = new int[n];
            for (int i = 0; i < n; i++) {
                float t = i / (float) (n - 1);
                pts[i] = a.lerp(b, t);
                // sqrt(sin(pi·t)) is 0 at both ends and 1 at the middle; at t = 1/6 it is
                // sqrt(0.5) ≈ 0.71. This gives the lens-shaped outline.
                float taper = Mth.sqrt(Mth.sin(t * Mth.PI));
                wEdge[i] = 0.06f * wide * taper * open;
                wCore[i] = 0.032f * wide * taper * open;
                along[i] = t;
                cEdge[i] = Draw.argb(0.75f, lip);
                cCore[i] = Draw.argb(0.85f, SLIT);
            }
            // The additive lit edge goes down first and the narrower dark core over it, so the
            // edge only shows around the rim.
            d.add(Tex.BEAM).ribbon(pts, n, wEdge, cEdge, along, false);
            d.dark(Tex.BEAM_CORE).ribbon(pts, n, wCore, cCore, along, false);
        }
    }

    // ---------------------------------------------------------------------
    // LABYRINTH CAGE: a spiral of leafy walls rises around the target from
    // the floor, crowned with briar and flowers, with a wisp circling inside.
    // ---------------------------------------------------------------------
    static final class LabyrinthCage extends Effect {
        /**
         * The walls start rising at SLAM (time 4) and reach full height at UP (time 7). The vine,
         * the circle shatter and the flowers are timed from these values.
         */
        private static final float SLAM = 4.0f, UP = 7.0f;
        /**
         * The spiral is split into 18 wall segments and makes 1.85 turns from inner end to outer
         * end.
         */
        private static final int SEGS = 18;
        private static final float TURNS = 1.85f;
        private static final int FLOWER_PINK = 0xFF9AD8, FLOWER_WHITE = 0xFFF4FA, WISP = 0xBFE8FF;
        /**
         * debris is created at age 7, and floor on the first render. Both stay null until then.
         */
        private @Nullable Debris debris;
        private @Nullable Vec3 floor;

        LabyrinthCage(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * Sets finished when the target is gone after age 2. At age 7 the walls go up: hit-stop,
         * shake, a rise, a shock mark and debris. Ten ticks before the end the leaf and petal
         * marks are left.
         */
        @Override protected void update() {
            Entity e = entity();
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            if (age == 7) {
                HitStop.freeze(entityId, 1);
                Shake.add(pos, 0.5f, 6);
                EpicC.rise(pos, 5220426, 0.9f);
                EpicC.linger(pos, EpicC.Mark.SHOCK, 3.2f, 16, 5220426, seed);
                debris = new Debris(level, pos, seed, 14, 0.16f, 0.45f, 0.18f);
            }
            if (age == life - 10) {
                EpicC.linger(pos, EpicC.Mark.LEAVES, 2.6f, 120, 5220426, seed + 1);
                EpicC.linger(pos, EpicC.Mark.PETALS, 1.8f, 100, FLOWER_PINK, seed + 2);
            }
        }

        /**
         * Only 2 extra ticks, since the walls have already sunk by the end of the effect's life.
         */
        @Override protected int tail() { return 2; }

        /**
         * Point on the cage spiral at fraction q. The radius grows from half + 0.4 to half + 1.9
         * over 1.85 turns. With half 0.55 and q 0.5, the radius is 1.7 and the angle is phase +
         * 0.925 turns.
         */
        private static Vec3 spiral(Vec3 feet, float half, float q, float phase) {
            float ang = phase + q * TURNS * Mth.TWO_PI;
            float r = half + 0.4f + 1.5f * q;
            return feet.add(Mth.cos(ang) * r, 0, Mth.sin(ang) * r);
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            Entity caster = target();
            float time = time(d);
            // a fades in over 3 ticks and out over the last 4. rise lifts the walls from SLAM to
            // UP and sinks them over the last 10 ticks.
            float a = Draw.window(time, 0f, 3f, life - 4f, life);
            float rise = Draw.easeOutBack(Draw.ramp(time, SLAM, UP))
                    * (1 - Draw.easeIn(Draw.ramp(time, life - 10f, life - 1f)));
            // The floor under pos is looked up once from 0.3 above it and kept for later frames;
            // when the lookup gives NaN, pos itself is used.
            if (floor == null) {
                double fl = Ground.floorAt(level, pos.x, pos.y + 0.3, pos.z);
                floor = Double.isNaN(fl) ? pos : new Vec3(pos.x, fl, pos.z);
            }
            Vec3 feet = floor;
            // Wall radius starts at half the target width plus 0.25, never under 0.5. Wall height
            // is 1.2 times the target height plus 0.5. A missing target counts as 1.0 wide and 1.8
            // tall.
            float half = Math.max(0.5f, (e == null ? 1.0f : e.getBbWidth()) * 0.5f + 0.25f);
            float height = (e == null ? 1.8f : e.getBbHeight()) * 1.2f + 0.5f;
            boolean inside = viewedFromInside(d, e);
            // In first person the walls, leaves and flowers are drawn at 35% so the view stays
            // clear.
            float view = inside ? 0.35f : 1f;
            // The spiral's start angle is seeded, so it stays the same every frame.
            float phase = rand(0, 9) * Mth.TWO_PI;

            // a vine grows from the caster to the target's feet
            if (caster != null && time < 13f) {
                // The vine runs along the ground from the caster to the cage floor. It is skipped
                // when they are within 1 block, grows until SLAM and fades from 7 to 13.
                Vec3 from = caster.getPosition(d.partialTick).add(0, 0.06, 0);
                Vec3 to = feet.add(0, 0.06, 0);
                if (from.distanceTo(to) > 1.0) {
                    float grow = Draw.easeIn(Draw.ramp(time, 0f, SLAM));
                    float fade = 1f - Draw.ramp(time, 7f, 13f);
                    // The bend point is the midpoint pushed up to 0.6 on x and z by a seeded
                    // amount.
                    Vec3 bend = from.lerp(to, 0.5).add(0.6 * signed(0, 11), 0, 0.6 * signed(0, 12));
                    NatureFairyFx.vine(d, from, bend, to, grow, 0.09f, 0.9f * fade, 0f);
                }
            }

            // the ground circle shatters when the walls go up
            float spin = time * 0.08f;
            // Before time 7 a spinning ground circle fades in. From 7 it shatters, starting at the
            // same spin angle and radius, and a peak marks the moment.
            if (time < 7f) {
                Paint.groundCircle(d, Tex.CIRCLE_NATURE, feet.add(0, 0.03, 0), half * 3.5f,
                        spin, 5220426, 0.7f * Draw.ramp(time, 0f, 2f));
            } else {
                EpicC.shatter(d, seed, Tex.CIRCLE_NATURE, feet.add(0, 0.07, 0), Draw.UP,
                        half * 3.5f, 0.56f, 5220426, 0.7f, time - 7f);
                EpicC.peak(d, feet.add(0, 0.5, 0), time - 7f, 0.9f, 5220426,
                        0.8f * view * EvolvedFxC.near(d, feet, 1f, 2.5f));
            }

            // the walls: one slab per spiral segment, hung with leaves and topped with briar
            float top = height * Math.max(0f, rise);
            // Walls are drawn only once they stand above 0.02.
            if (top > 0.02f) {
                for (int k = 0; k < SEGS; k++) {
                    float q0 = k / (float) SEGS, q1 = (k + 1) / (float) SEGS;
                    // Each segment starts 0.1 ticks after the previous one, so the wall rises
                    // around the spiral.
                    float grow = Draw.easeOut(Draw.ramp(time, SLAM + 0.1f * k, UP + 0.1f * k));
                    // Walls lose up to 35% of their height toward the outer end; segment 9 (q0 =
                    // 0.5) stands at 82.5%.
                    float hk = top * (1f - 0.35f * q0) * grow;
                    if (hk <= 0.02f) continue;
                    Vec3 p0 = spiral(feet, half, q0, phase), p1 = spiral(feet, half, q1, phase);
                    Vec3 mid = p0.lerp(p1, 0.5);
                    Vec3 alongV = p1.subtract(p0);
                    float len = (float) alongV.length();
                    // Unit direction along the segment, guarded against a zero length.
                    Vec3 along = alongV.scale(1.0 / Math.max(1.0e-4, len));
                    // walls facing away from the camera are drawn fainter
                    Vec3 out = new Vec3(mid.x - feet.x, 0, mid.z - feet.z).normalize();
                    // out points away from the centre. When it points toward the camera the dot is
                    // positive, which clamps facing to 0 and keeps the wall at full strength. A
                    // wall straight behind the centre gives a dot of -1, facing 1, and only 30%
                    // strength.
                    float facing = Draw.clamp01((float) -out.dot(EvolvedFxC.toCam(d, mid.add(0, hk * 0.5, 0))));
                    float see = a * view * (0.3f + 0.7f * (1f - facing));
                    EpicC.slab(d.alpha(Tex.ENERGY), mid.add(0, hk * 0.5 - 0.05, 0), along, Draw.UP,
                            len * 0.6f, hk * 0.5f, 0.20f, 3037732, see);
                    // Five leaves per segment: four at seeded heights, alternating 0.21 out and in
                    // from the wall, and the fifth sitting on top. Leaf alpha never drops below
                    // half the overall level, so leaves on back walls still show.
                    for (int j = 0; j < 5; j++) {
                        Vec3 lp = mid.add(along.scale(len * 0.5 * signed(k * 5 + j, 21)))
                                .add(0, j == 4 ? hk + 0.02 : hk * (0.15 + 0.8 * rand(k * 5 + j, 22)), 0)
                                .add(out.scale(j == 4 ? 0.0 : (j % 2 == 0 ? 1 : -1) * 0.21));
                        float stir = 0.15f * Mth.sin(time * 0.2f + k + j);
                        d.alpha(Tex.LEAF).sprite(lp, 0.26f, k + j * 2.1f + stir,
                                Draw.argb(Math.max(see, 0.5f * a * view) * EvolvedFxC.near(d, lp, 0.8f, 2f), 0xFFFFFF));
                    }
                    Vec3 t0 = p0.add(0, hk, 0), t1 = p1.add(0, hk * 0.98055553f, 0);
                    // Briar along the top edge grows in from UP, 0.2 ticks later per segment, over
                    // 3 ticks.
                    float briar = Draw.easeOut(Draw.ramp(time, UP + 0.2f * k, UP + 3f + 0.2f * k)) * a * view;
                    NatureFairyFx.thickVine(d, seed + k * 7L, t0, t0.lerp(t1, 0.5).add(0, 0.12, 0), t1, briar, 0.06f, briar);
                    // A flower opens at the middle of each wall top from time 11, 0.3 ticks apart,
                    // alternating the two flower colours.
                    float bloom = Draw.easeOutBack(Draw.ramp(time, 11f + 0.3f * k, 14f + 0.3f * k)) * a * view;
                    if (bloom > 0.01f) {
                        Vec3 fp = t0.lerp(t1, 0.5).add(0, 0.14, 0);
                        float fo = bloom * EvolvedFxC.near(d, fp, 0.8f, 2f);
                        d.alpha(Tex.PETAL).sprite(fp, 0.19f * bloom, k * 1.3f,
                                Draw.argb(fo, k % 2 == 0 ? FLOWER_PINK : FLOWER_WHITE));
                        d.add(Tex.GLOW).sprite(fp, 0.32f, 0, Draw.argb(0.4f * fo, FLOWER_PINK));
                    }
                }
            }

            // Debris timing starts at 7, the age at which update() creates it.
            if (debris != null) debris.draw(d, time - 7f, 1f);

            // the wisp circling inside the cage, trailing sparks
            float wisp = Draw.window(time, 9f, 13f, life - 10f, life - 4f) * a;
            // The wisp fades in from 9 to 13 and out from life - 10 to life - 4. It circles just
            // inside the wall radius, at about 45% of height, with a slow bob.
            if (wisp > 0.01f) {
                float ang = time * 0.09f;
                Vec3 wp = feet.add(Mth.cos(ang) * (half + 0.05), height * (0.45 + 0.12 * Mth.sin(time * 0.13f)),
                        Mth.sin(ang) * (half + 0.05));
                float on = wisp * EvolvedFxC.near(d, wp, 0.8f, 2f);
                d.add(Tex.GLOW).sprite(wp, 0.95f, 0, Draw.argb(0.5f * on, WISP));
                d.add(Tex.ORB).sprite(wp, 0.21f, time * 0.1f, Draw.argb(0.9f * on, 15792895));
                d.add(Tex.GLOW_CORE).sprite(wp, 0.09f, 0, Draw.argb(on, 0xFFFFFF));
                Paint.stream(time, 0.5f, 10f, life - 6f, (i, f, age) -> {
                    // each spark stays where the wisp was when it was born
                    float pa = ang - 0.09f * age;
                    // A spark born age ticks ago is placed where the wisp was at that moment:
                    // angle 0.09 × age back, bob at time - age. The sparks trail behind the wisp
                    // and rise 0.2 as they fade.
                    Vec3 p = feet.add(Mth.cos(pa) * (half + 0.05),
                            height * (0.45 + 0.12 * Mth.sin((time - age) * 0.13f)) + f * 0.2,
                            Mth.sin(pa) * (half + 0.05));
                    d.add(Tex.SPARK).sprite(p, 0.05f, 0,
                            Draw.argb((1 - f) * wisp * EvolvedFxC.near(d, p, 0.8f, 2f), WISP));
                });
            }

            // leaves fall as the walls sink
            float sink = Draw.ramp(time, life - 10f, life);
            // As the walls sink, 14 leaves fall from seeded points on the spiral, down from 80% of
            // wall height.
            if (sink > 0f) {
                Paint.burst(time - (life - 10f), 14, 14f, 3f, seed + 5L, (i, f, age) -> {
                    Vec3 p = spiral(feet, half, rand(i, 31), phase)
                            .add(Mth.sin(age * 0.3f + i) * 0.2, height * 0.8 * (1 - f), 0);
                    d.alpha(Tex.LEAF).sprite(p, 0.12f, age * 0.3f + i,
                            Draw.argb((1 - f) * EvolvedFxC.near(d, p, 0.8f, 2f), 0xFFFFFF));
                });
            }
        }
    }

    // ---------------------------------------------------------------------
    // MIND CRUSH: a needle from the caster's eye to the target's head, glyph
    // rings closing in, an eye opening above, then the head cracks.
    // ---------------------------------------------------------------------
    static final class MindCrush extends Effect {
        /**
         * The crack moment. The needle, the rings and the eye are all timed to meet here.
         */
        private static final float CRACK = 8f;
        private static final int RING_DARK = 0x2A0A3A;
        private static final int EYE_DARK = 0x1A0A2A, EYE_HOT = 0xE070FF;
        private static final int CRACK_LIGHT = 0xE0B0FF;
        private static final int NEEDLE = 0x0A0412;

        MindCrush(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * At age 8, the same tick as CRACK, fire the art, a vignette, a brief chroma and motes at
         * the target's feet.
         */
        @Override protected void update() {
            if (age == 8) {
                EpicC.art(pos, entityId, targetId, dir, CRACK_LIGHT);
                Screen.vignette(RING_DARK).at(pos, 3f).strength(0.45f).time(1, 16, 12).play();
                Screen.chroma(0.4f).at(pos, 3f).time(0, 2, 6).play();
                Entity e = entity();
                EpicC.linger(e == null ? pos : e.position(), EpicC.Mark.MOTES, 1.1f, 100, 11557600, seed);
            }
        }

        /**
         * 10 extra ticks, so the shards and sparks after the crack can finish.
         */
        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            Entity caster = target();
            // The effect is centred on the target's eye position, or on pos when the target is
            // gone.
            Vec3 head = e == null ? pos : e.getEyePosition(d.partialTick);
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            Vec3 tc = EvolvedFxC.toCam(d, head);
            // ax follows the cue direction, or points away from the camera when there is none. s1
            // and s2 complete a basis around it for the ring tilts.
            Vec3 ax = dir.lengthSqr() < 1.0e-6 ? tc.scale(-1) : dir.normalize();
            Vec3 s1 = EvolvedFxC.across(ax);
            Vec3 s2 = s1.cross(ax).normalize();

            // the needle from the caster's eye to the target's head
            float needle = Draw.ramp(time, 0f, 2f) * (1f - Draw.ramp(time, 8f, 11f));
            // The needle extends over 2 ticks and fades from 8 to 11.
            if (caster != null && needle > 0f) {
                Vec3 from = caster.getEyePosition(d.partialTick);
                // In first person the needle starts 1.2 ahead of the caster's eye and 0.15 lower,
                // so it does not come out of the camera.
                if (viewedFromInside(d, caster))
                    from = from.add(caster.getViewVector(d.partialTick).scale(1.2)).add(0, -0.15, 0);
                // The tip travels from the eye to the head as the eased ramp goes from 0 to 1.
                Vec3 to = from.lerp(head, Draw.easeOut(Draw.ramp(time, 0f, 2f)));
                // Brightness pulses between 0.4 and 1.0. The glow line and the dark core both fade
                // in toward the head end.
                float pulse = 0.7f + 0.3f * Mth.sin(time * 2.5f);
                d.add(Tex.BEAM).line(from, to, 0.1f, Tex.FULL, false,
                        Draw.argb(0.2f * needle, 11557600), Draw.argb(0.6f * needle * pulse, 11557600));
                d.dark(Tex.BEAM_CORE).line(from, to, 0.025f, Tex.FULL, false,
                        Draw.argb(0.5f * needle, NEEDLE), Draw.argb(0.95f * needle, NEEDLE));
            }

            if (!inside) {
                // glyph rings closing in on the head, then bursting at the crack
                float burst = Draw.ramp(time, 8f, 12f);
                for (int k = 0; k < 3; k++) {
                    // Three rings start at times 0, 1.2 and 2.4. Each shrinks from radius 1.6 to
                    // 0.47 by CRACK, then the burst adds up to 1.0 while it fades out over ticks 8
                    // to 12.
                    float start = k * 1.2f;
                    float al = Draw.ramp(time, start, start + 2f) * (1f - burst);
                    if (al <= 0.01f) continue;
                    float r = Mth.lerp(Draw.easeIn(Draw.ramp(time, start, CRACK)), 1.6f, 0.47f)
                            + 1.0f * Draw.easeOut(burst);
                    // Ring normals tilt 0.96 rad from ax, with azimuths spaced pi/3 apart and
                    // drifting over time. Alternate rings spin their glyphs in opposite
                    // directions.
                    float az = k * Mth.PI / 3f + time * 0.05f;
                    float tilt = 0.96f;
                    Vec3 nrm = ax.scale(Mth.cos(tilt)).add(s1.scale(Mth.cos(az) * Mth.sin(tilt)))
                            .add(s2.scale(Mth.sin(az) * Mth.sin(tilt)));
                    EpicC.glyphRing(d, head, nrm, r, 0.09f, time * 0.09f * (k % 2 == 0 ? 1f : -1f), RING_DARK,
                            11557600, al);
                }
                // the eye opening above the head
                float open = Draw.easeOutBack(Draw.ramp(time, 2f, 5f))
                        * (1f - Draw.easeIn(Draw.ramp(time, life - 5f, life)));
                // The eye opens from time 2 to 5 and closes over the last 5 ticks. open scales its
                // height only, like an eyelid.
                if (open > 0.01f) {
                    float flare = Draw.hump(Draw.ramp(time, 8f, 12f));
                    float r = 2.4f + 0.45f * flare;
                    // The eye sits 2 blocks above the head and flares larger around the crack (a
                    // hump over ticks 8 to 12).
                    Vec3 at = head.add(0, 2.0, 0);
                    // Two identical dark passes stack a deeper shadow under the additive eye.
                    d.alpha(Tex.EYE).sprite(at.x, at.y, at.z,
                            r * 1.05f, r * open * 1.05f, 0f, Tex.FULL, Draw.argb(0.9f, EYE_DARK));
                    d.alpha(Tex.EYE).sprite(at.x, at.y, at.z,
                            r * 1.05f, r * open * 1.05f, 0f, Tex.FULL, Draw.argb(0.9f, EYE_DARK));
                    d.add(Tex.EYE).sprite(at.x, at.y, at.z, r, r * open, 0f, Tex.FULL, Draw.argb(0.75f, 11557600));
                    if (flare > 0f) {
                        d.add(Tex.GLOW).sprite(at, 2f, 0, Draw.argb(0.4f * flare, EYE_HOT));
                        d.add(Tex.GLOW_CORE).sprite(at, 0.5f, 0, Draw.argb(0.8f * flare, 16773375));
                    }
                }
                d.add(Tex.GLOW).sprite(head, 0.9f, 0, Draw.argb(0.2f * (1f - t(d)), 11557600));
            }

            // the crack across the head, with bolts running out of it
            float crack = Draw.window(time, 8f, 9f, 11f, 14f);
            // The crack is drawn 0.35 toward the camera so it sits in front of the head's centre.
            Vec3 at = head.add(tc.scale(0.35));
            if (crack > 0f && !inside) {
                // The crack rotation is seeded, so it stays the same across frames.
                float rot = rand(0, 3) * Mth.TWO_PI;
                d.add(Tex.CRACK_GLOW).sprite(at, 1f, rot, Draw.argb(0.95f * crack, CRACK_LIGHT));
                d.dark(Tex.CRACK).sprite(at, 1f, rot, Draw.argb(0.7f * crack, 9072800));
                // Five bolts run out 1.5 times the effect size (size never counts as less than
                // 0.5).
                float r = Math.max(0.5f, size);
                for (int k = 0; k < 5; k++) {
                    Vec3 out = Draw.dir(seed, k).scale(r * 1.5);
                    Paint.lightning(d, Paint.bolt(seed + k, at, at.add(out), 3, 0.3f), 0.04f, 11557600,
                            0.8f * crack, false);
                }
            }
            // The flash and peak start at CRACK; the flash is smaller in first person.
            if (time >= CRACK) {
                Paint.flash(d, at, inside ? 0.6f : 1.25f, CRACK_LIGHT, 1f - Draw.ramp(time, 8f, 13f));
                if (!inside)
                    EpicC.peak(d, at, time - CRACK, 0.6f, 11557600, EvolvedFxC.near(d, at, 1f, 2.5f));
            }

            // shards fly off the cracked head
            float t = time - CRACK;
            if (t >= 0f && !inside) {
                // Shards fly out from 0.3 around the head, falling slightly, and turn with age.
                // Each is a dark sliver under a slightly larger additive one.
                Paint.burst(t, 14, 12f, 0.5f, seed + 4L, (i, f, age) -> {
                    Vec3 dv = Draw.dir(seed + 4L, i);
                    Vec3 p = head.add(dv.scale(0.3 + 0.22 * age)).add(0, -0.006 * age * age, 0);
                    Vec3 along = EpicC.turn(Draw.dir(seed + 14L, i), dv, age * 0.3f);
                    Vec3 sd = along.cross(EvolvedFxC.toCam(d, p));
                    if (sd.lengthSqr() < 1.0e-6) return;
                    float a = (1f - f) * EvolvedFxC.near(d, p, 1f, 2.5f);
                    EvolvedFxC.shard(d.dark(Tex.BEAM), p, along, sd.normalize(), 0.33f, 0.095f,
                            Draw.argb(0.6f * a, RING_DARK));
                    EvolvedFxC.shard(d.add(Tex.BEAM), p, along, sd.normalize(), 0.34f, 0.1f,
                            Draw.argb(0.85f * a, CRACK_LIGHT));
                });
                // Sparks rise past the head for 10 ticks after the crack.
                Paint.stream(t, 0.5f, 14f, 10f, (i, f, age) -> {
                    Vec3 p = head.add(signed(i, 31) * 0.4, -0.3 + f * 1.2, signed(i, 32) * 0.4);
                    d.add(Tex.SPARK).sprite(p, 0.06f, 0,
                            Draw.argb(Draw.hump(f) * EvolvedFxC.near(d, p, 1f, 2.5f), 11557600));
                });
            }
        }
    }

    // ---------------------------------------------------------------------
    // DEATH STREAK: a seal and a dark orb gather for the strike, then black
    // rays burst outward. The victim copy marks each struck target.
    // ---------------------------------------------------------------------
    static final class DeathStreak extends Effect {
        /**
         * STRIKE is the tick the rays fire. SEAL is the radius of the ground seal while it opens.
         */
        private static final float STRIKE = 14.0f;
        private static final float SEAL = 4.6f;
        private static final int NIGHT = 0x07040C;
        private static final int RIM = 0x3E8A5A;
        private static final int RIM_DEEP = 0x1E4A30;
        private static final int EDGE = 0xD8F0E0;
        private static final int WHITE = 0xF4F8F4;
        private static final int ASH = 0x8A8884;
        private static final int ASH_GREY = 0x777E75;
        private static final int STREAKS = 32;
        private static final int RAY_PTS = 8;
        private static final int RAY_BODY = 0x0B1410;
        private static final int RAY_RIM_IN = 0x2E5A3C;
        private static final int RAY_RIM_OUT = 0x7AE0A0;
        private final Vec3[] rayPts = new Vec3[RAY_PTS];
        private final Vec3[] rimA = new Vec3[RAY_PTS];
        private final Vec3[] rimB = new Vec3[RAY_PTS];
        private final float[] rayW = new float[RAY_PTS];
        private final float[] rimW = new float[RAY_PTS];
        private final float[] rayAlong = new float[RAY_PTS];
        private final int[] rayC = new int[RAY_PTS];
        private final int[] rimC = new int[RAY_PTS];
        private static final Vec3 DOWN = new Vec3(0, -1, 0);
        private final boolean victim;
        private final boolean doomed;
        private static final int ROT = 11;

        DeathStreak(Vfx.CueS2C c) {
            super(c);
            // param of 0.5 or more makes this the per-target copy; 1.5 or more also makes it
            // doomed. doomed therefore always implies victim.
            victim = c.param() >= 0.5f;
            doomed = c.param() >= 1.5f;
            // Only the caster copy darkens the screen edges. The vignette waits 14 ticks to match
            // the strike.
            if (!victim) {
                Screen.vignette(0).at(pos, 48f).strength(0.5f).time(14, 8, 24).play();
            }
        }

        /**
         * The victim copy marks its target once: at age 1 an erase mark when doomed (and the id is
         * valid), otherwise a white hit-stop. At age 2 it tints the body with ASH only if no tint
         * is already set (get returns -1), for the whole life when doomed and 30 otherwise.
         */
        @Override protected void update() {
            if (victim) {
                Entity e = entity();
                if (age == 1) {
                    if (doomed && entityId >= 0) {
                        Erase.mark(entityId, 1, ROT, ASH_GREY);
                    } else {
                        HitStop.white(entityId, 2);
                    }
                    if (doomed) {
                        EpicC.linger(e == null ? pos : e.position(), EpicC.Mark.DARK, 0.9f, 90, RIM, seed);
                    }
                }
                if (age == 2 && e != null && BodyTints.get(e.getId()) == -1) {
                    BodyTints.set(e.getId(), ASH, doomed ? life : 30);
                }
                return;
            }
            // Before the strike the caster copy shakes every 4 ticks. Strength grows from 0.12
            // toward 0.32 as age nears STRIKE.
            if (age < STRIKE && age % 4 == 0) {
                Shake.add(pos, 0.12f + 0.2f * age / STRIKE, 5);
            }
            // 14 equals STRIKE, so the ultimate, the desaturation and the aftermath land on the
            // strike tick.
            if (age == 14) {
                EpicC.ultimate(pos, DOWN, RIM, true, 328458);
                Screen.desaturate(0.55f).at(pos, 48f).time(3, 14, 14).play();
                EpicC.aftermath(pos, EpicC.Mark.DARK, size * 0.45f, 160, RIM, seed, false);
            }
        }

        /**
         * The victim copy keeps no extra ticks; the caster copy keeps 24 for the falling streaks
         * and ash.
         */
        @Override protected int tail() { return victim ? 0 : 24; }

        private static float sealSpin(float time) {
            // Seal angle accelerates with time and stops at STRIKE. sealSpin(14) = 0.28 + 0.882 =
            // 1.162, the angle at which the shatter then starts.
            float t = Math.min(time, STRIKE);
            return 0.02f * t + 0.0045f * t * t;
        }

        /** where the orb is held: in front of the caster, or in front of the camera in first person */
        private Vec3 orbAt(Draw d) {
            // With no entity the orb floats 1.2 above pos.
            Entity e = entity();
            if (e == null) return pos.add(0, 1.2, 0);
            // In first person the orb sits 1.4 ahead of the camera and 0.4 below the look line, so
            // it stays in view.
            if (viewedFromInside(d, e)) {
                return d.cam.add(d.look.x * 1.4, d.look.y * 1.4 - 0.4, d.look.z * 1.4);
            }
            // Otherwise it sits at 62% body height, pushed forward along the horizontal look by
            // 0.35 plus a quarter of the width. A look straight up or down falls back to +Z.
            Vec3 v = e.getViewVector(d.partialTick);
            Vec3 flat = new Vec3(v.x, 0, v.z);
            flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            return feet(e, d, pos).add(0, e.getBbHeight() * 0.62, 0).add(flat.scale(0.35 + e.getBbWidth() * 0.25));
        }

        @Override protected void render(Draw d) {
            // The victim copy only draws the per-target mark.
            if (victim) {
                marked(d);
                return;
            }
            Entity e = entity();
            Vec3 c = pos;
            float time = time(d);
            float t = time - STRIKE;
            boolean inside = viewedFromInside(d, e);
            // open eases in over 6 ticks; gather runs from 0 to 1 up to STRIKE; after fades the
            // aftermath from tick 18 to life + 20.
            float open = Draw.easeOut(Draw.ramp(time, 0f, 6f));
            float gather = Draw.ramp(time, 0f, STRIKE);
            float after = Draw.ramp(time, 18f, life + 20f);
            // The world darkens up to 0.55 over the first 10 ticks, with a further 0.2 pulse
            // around the strike, and brightens again as after rises.
            float dark = 0.55f * Draw.easeIn(Draw.ramp(time, 0f, 10f))
                    + 0.2f * Draw.window(time, 14f, 15f, 17f, 22f);
            EpicC.darkenWorld(d, c, dark * (1f - after), NIGHT);
            // The dark pool widens with the gather and shrinks by 30% in the aftermath.
            float pool = size * 0.75f * Draw.easeOut(gather) * (1f - 0.3f * after);
            d.alpha(Tex.VOID_CORE).ground(c.add(0, 0.03, 0), pool, 0,
                    Draw.argb(0.6f * open * (1f - after), NIGHT));
            if (!inside) {
                EpicC.eyes(d, seed, c, size * 0.8f, 2.4f, time, 3f, 32f, 9, RIM, 0.9f * open);
            }
            // The orb position is computed once per frame and shared by the gathering streams, the
            // strike and every ray.
            Vec3 orb = orbAt(d);

            // the gathering: seal, rings, motes and tendrils feeding the orb
            if (t < 0f) {
                // Seal strength rises from 60% to 100% of open during the gather. The seal is a
                // dark disc under a spinning circle, with a counter-spinning rune band between
                // radii 4.75 and 5.4.
                float sa = open * (0.6f + 0.4f * gather);
                float spin = sealSpin(time);
                d.alpha(Tex.CIRCLE_DEMON).disc(c.add(0, 0.05, 0), Draw.UP, SEAL * open, spin, Tex.FULL,
                        Draw.argb(0.65f * sa, NIGHT));
                Paint.groundCircle(d, Tex.CIRCLE_DEMON, c.add(0, 0.05, 0), SEAL * open, spin, RIM, 0.9f * sa);
                d.add(Tex.RUNE_BAND).ring(c.add(0, 0.1, 0), Draw.UP, 4.75f * open, 5.4f * open, 48, 0f, 6f,
                        -spin * 0.5f, Draw.argb(0.8f * sa, RIM), Draw.argb(0.8f * sa, RIM));
                rings(d, c, time, gather, 1f, open);
                // Streaks converge on the orb from up to 3.2 away until STRIKE. A streak closer
                // than 1.2 to the camera is skipped.
                Paint.stream(time, 0.2f, 7f, STRIKE, (i, f, age) -> {
                    Vec3 from = orb.add(Draw.dir(seed, i).scale(2.2 + rand(i, 33)));
                    Vec3 p = from.lerp(orb, Draw.easeIn(f));
                    Vec3 q = from.lerp(orb, Draw.easeIn(Math.min(1f, f + 0.15f)));
                    // The line runs from the current point to a point 0.15 further on, so it
                    // points at the orb.
                    if (p.distanceTo(d.cam) < 1.2) return;
                    d.add(Tex.STREAK).line(p, q, 0.025f, Tex.FULL, true,
                            Draw.argb(0f, EDGE), Draw.argb(0.7f * Draw.hump(f), EDGE));
                });
                // Motes drift from a flattened sphere 1.5 above the ground into the orb. Every
                // third mote is a sparkle, the rest dark glows, and any within 2 of the camera is
                // skipped.
                Paint.stream(time, 0.15f, 10f, STRIKE, (i, f, age) -> {
                    Vec3 from = c.add(Draw.dir(seed, i).multiply(1, 0.5, 1).scale(size * 0.5)).add(0, 1.5, 0);
                    Vec3 p = from.lerp(orb, Draw.easeIn(f));
                    if (p.distanceTo(d.cam) < 2.0) return;
                    if (i % 3 == 0) {
                        d.add(Tex.SPARKLE).sprite(p, 0.1f, 0, Draw.argb(Draw.hump(f), RIM));
                    } else {
                        d.alpha(Tex.GLOW).sprite(p, 0.16f, 0, Draw.argb(0.8f * Draw.hump(f), NIGHT));
                    }
                });
                if (!inside) {
                    // Five tendrils slowly orbit at radius 2.4 to 3.6. Each grows toward the orb
                    // over 6 ticks, starting one tick after the previous one, with a sideways
                    // bend.
                    for (int k = 0; k < 5; k++) {
                        float ang = k * Mth.TWO_PI / 5f + time * 0.04f;
                        float r = 2.4f + 1.2f * rand(k, 31);
                        Vec3 root = c.add(Mth.cos(ang) * r, 0.05, Mth.sin(ang) * r);
                        Vec3 bend = root.lerp(orb, 0.5).add(Mth.cos(ang + 1.3f) * 1.2, 0.4, Mth.sin(ang + 1.3f) * 1.2);
                        float reach = Draw.easeOut(Draw.ramp(time, 1f + k, 7f + k));
                        if (reach > 0.02f) {
                            Paint.strand(d, Tex.TENDRIL, false, root, bend, Paint.curve(root, bend, orb, reach), 14,
                                    0.22f, NIGHT, 0.8f * open, time * 0.2f, 0.3f, 0.2f);
                        }
                    }
                }
                // The orb swells with the gather, then squeezes to 40% over the last 2.5 ticks. In
                // first person it is drawn at 60% and not faded by distance.
                float squeeze = 1f - 0.6f * Draw.easeIn(Draw.ramp(time, 11.5f, STRIKE));
                float r = (0.12f + 0.3f * Draw.easeIn(gather)) * squeeze * (inside ? 0.6f : 1f);
                float on = inside ? 1f : EvolvedFxC.near(d, orb, 1f, 2.5f);
                d.alpha(Tex.GLOW).sprite(orb, r * 3.5f, 0, Draw.argb(0.75f * on, NIGHT));
                d.add(Tex.RING_SOFT).sprite(orb, r * 1.5f, time * 0.2f, Draw.argb(0.85f * on, RIM));
                d.dark(Tex.VOID_DISC).sprite(orb, r, 0, Draw.argb(0.97f * on, 0));
                d.top(Tex.GLOW_CORE).sprite(orb, r * 0.16f * (0.7f + 0.3f * Mth.sin(time * 2.3f)), 0,
                        Draw.argb(0.85f * on, WHITE));
                // The gathering phase ends the frame here; the strike code below runs only from
                // STRIKE on.
                return;
            }

            // the strike
            float w = Draw.ramp(t, 0f, 18f);
            // w drives the ground ring and shockwave over 18 ticks; strike fades the central flash
            // over 6.
            float strike = 1f - Draw.ramp(t, 0f, 6f);
            // The seal shatters from its final spin, sealSpin(STRIKE), so the pieces line up with
            // the last gathering frame.
            EpicC.shatter(d, seed, Tex.CIRCLE_DEMON, c.add(0, 0.09, 0), Draw.UP, SEAL, sealSpin(STRIKE), RIM,
                    0.9f, t);
            // The rings expand to 3.5 times their size and fade over 5 ticks.
            rings(d, c, time, 1f, 1f + 2.5f * Draw.easeOut(Draw.ramp(t, 0f, 5f)),
                    1f - Draw.ramp(t, 0f, 5f));
            // The orb bursts into an expanding void disc and two rings over 5 ticks, drawn dimmer
            // in first person.
            float burst = Draw.ramp(t, 0f, 5f);
            if (burst < 1f) {
                float on = inside ? 0.4f : EvolvedFxC.near(d, orb, 1f, 2.5f);
                d.dark(Tex.VOID_DISC).sprite(orb, 1.2f + 4.8f * Draw.easeOut(burst), 0,
                        Draw.argb(0.9f * (1f - burst) * on, 0));
                d.add(Tex.RING_SOFT).sprite(orb, 1.6f + 6.2f * Draw.easeOut(burst), 0,
                        Draw.argb(0.75f * (1f - burst) * on, RIM));
                d.add(Tex.RING_SOFT).sprite(orb, 1.2f + 5.8f * Draw.easeOut(burst), 0,
                        Draw.argb(0.4f * (1f - burst) * on, EDGE));
            }
            if (!inside) {
                EpicC.peak(d, orb, t, 0.9f, RIM, 0.55f * EvolvedFxC.near(d, orb, 1f, 2.5f));
            }
            // Each streak keeps its own timing and cached end point; see streak().
            for (int k = 0; k < STREAKS; k++) {
                streak(d, orb, c, time, k, inside);
            }
            Vec3 heart = c.add(0, 1.0, 0);
            // The heart flash is hidden in first person (factor 0).
            float hs = strike * (inside ? 0f : EvolvedFxC.near(d, heart, 1f, 2.5f));
            d.alpha(Tex.GLOW).sprite(heart, 7f, 0, Draw.argb(0.88f * hs, NIGHT));
            d.add(Tex.GLOW).sprite(heart, 2.2f, 0, Draw.argb(0.35f * hs, RIM));
            d.add(Tex.GLOW_CORE).sprite(heart, 0.85f, 0, Draw.argb(hs, WHITE));
            d.alpha(Tex.RING_SOFT).ground(c.add(0, 0.1, 0), size * 1.02f * Draw.easeOut(w), 0,
                    Draw.argb(0.7f * (1f - w), NIGHT));
            Paint.shockwave(d, c, size * Draw.easeOut(w), 0f, RIM, 0.9f * (1f - w));
            // The scorch appears from tick 2 to 10 after the strike and fades over the 22 ticks
            // after life.
            float scar = Draw.ramp(t, 2f, 10f) * (1f - Draw.ramp(time, life, life + 22f));
            d.alpha(Tex.SCORCH).ground(c.add(0, 0.04, 0), size * 0.7f, rand(0, 9) * 6f,
                    Draw.argb(0.65f * scar, 657932));
            // Motes rise from a disc of radius 0.9 × size, 0.09 per tick with noise. The square
            // root spreads them evenly over the area, and every fourth one is a spark.
            Paint.stream(t, 0.25f, 30f, life - STRIKE + 6f, (i, f, age) -> {
                float ang = rand(i, 41) * Mth.TWO_PI;
                float r = size * 0.9f * Mth.sqrt(rand(i, 42));
                Vec3 p = c.add(Mth.cos(ang) * r + Draw.noise(seed + i, age * 0.05f) * 0.4, 0.1 + age * 0.09,
                        Mth.sin(ang) * r);
                float a = Draw.hump(f) * EvolvedFxC.near(d, p, 1f, 2.5f);
                if (i % 4 == 0) {
                    d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(a, RIM));
                } else {
                    d.alpha(Tex.GLOW).sprite(p, 0.14f, 0, Draw.argb(0.7f * a, NIGHT));
                }
            });
            // Four skulls rise around the centre, one per quarter turn, each fading with a hump
            // over its life.
            Paint.burst(t, 4, 26f, 3f, seed + 3L, (i, f, age) -> {
                float ang = i * Mth.HALF_PI + 0.8f * rand(i, 4);
                float r = 2.2f + 0.8f * rand(i, 5);
                Vec3 p = c.add(Mth.cos(ang) * r * 1.3, 1.4 + f * 3.0, Mth.sin(ang) * r * 1.3);
                EvolvedFxC.skull(d, p, 0.62f, 0.85f * Draw.hump(f), RIM);
            });
        }

        /**
         * Two glyph rings above the seal. Their normals are tilted to opposite sides by the spin,
         * and the second ring is turned 1.1 rad more about the vertical.
         */
        private void rings(Draw d, Vec3 c, float time, float climb, float grow, float alpha) {
            if (alpha <= 0.01f) return;
            // The rings spin at 0.06 per tick before the strike and 0.02 after.
            float spin = time * (time < STRIKE ? 0.06f : 0.02f);
            for (int k = 0; k < 2; k++) {
                Vec3 nrm = EpicC.turn(new Vec3(Mth.cos(spin + k * Mth.PI), 0.55, Mth.sin(spin + k * Mth.PI))
                        .normalize(), Draw.UP, k * 1.1f);
                // Height climbs from 0.9 to 2.7 with the eased climb, the second ring 0.6 higher.
                // Radii are 2 and 2.4 times grow.
                Vec3 at = c.add(0, 0.9 + 1.8 * Draw.easeOut(climb) + k * 0.6, 0);
                EpicC.glyphRing(d, at, nrm, (2f + 0.4f * k) * grow, 0.11f, time * (k == 0 ? 0.08f : -0.08f), NIGHT,
                        RIM, alpha);
            }
        }

        /** one black ray from the orb, stopped at the first block it hits */
        private void streak(Draw d, Vec3 orb, Vec3 c, float time, int k, boolean inside) {
            // Each ray fires up to 0.3 ticks after STRIKE and lives 8 ticks.
            float t0 = STRIKE + 0.3f * rand(k, 51);
            float age = time - t0;
            if (age < 0f || age > 8f) return;
            Vec3 dv = Draw.dir(seed + 3L, k);
            // Vertical spread is squashed to 70% so rays fan out more than up or down.
            dv = new Vec3(dv.x, dv.y * 0.7, dv.z).normalize();
            // Nominal length is 5.5 plus up to about 17, capped at 1.05 × size. With both rands at
            // 0.5 it is 5.5 + 15 × 0.5 × 1.0 = 13.
            float len = Math.min(size * 1.05f, 5.5f + 15f * rand(k, 53) * (0.85f + 0.3f * rand(k, 54)));
            // The end and length are worked out on the ray's first visible frame and cached per
            // ray index, so the block clip runs once.
            if (rayEnd[k] == null) {
                rayEnd[k] = Ending.air(orb.add(dv.scale(len)));
                rayLen[k] = len;
                if (level != null) {
                    // Clip from the orb against block colliders and any fluid.
                    BlockHitResult bh = level.clip(new ClipContext(orb, orb.add(dv.scale(len)),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
                    // A hit that starts inside a block is ignored and the ray runs its full length
                    // in air. Otherwise it stops 0.02 short of the hit, never under 0.3, and the
                    // hit face becomes its Ending.
                    if (bh.getType() != HitResult.Type.MISS && !bh.isInside()) {
                        rayLen[k] = Math.max(0.3f, (float) bh.getLocation().distanceTo(orb) - 0.02f);
                        rayEnd[k] = Ending.find(level, bh.getLocation(), dv);
                    }
                }
            }
            len = rayLen[k];
            // The head runs out over 2 ticks; the ray fades from 1.5 to 6.
            float head = Draw.easeOut(Draw.clamp01(age / 2f));
            float fade = 1f - Draw.ramp(age, 1.5f, 6f);
            // In first person the ray starts 1.5 out from the orb instead of 0.15, and a ray
            // shorter than its start plus 0.05 is skipped.
            float start = inside ? 1.5f : 0.15f;
            if (head * len <= start + 0.05f || fade <= 0.01f) return;
            // The rims are offset along the direction that faces the camera from the ray's middle,
            // falling back to across() when that is parallel to the ray.
            Vec3 side = dv.cross(EvolvedFxC.toCam(d, orb.add(dv.scale(len * 0.5f))));
            side = side.lengthSqr() < 1.0e-6 ? EvolvedFxC.across(dv) : side.normalize();
            for (int i = 0; i < RAY_PTS; i++) {
                float q = i / (float) (RAY_PTS - 1);
                float s = Mth.lerp(q, start, head * len);
                rayPts[i] = orb.add(dv.scale(s));
                // Width eases from 0.17 at the orb to 0.014 at the tip along q·(2 - q). At q = 0.5
                // that is 0.75 of the way, about 0.053.
                rayW[i] = Mth.lerp(q * (2f - q), 0.17f, 0.014f);
                rimW[i] = Math.max(0.01f, rayW[i] * 0.3f);
                rayAlong[i] = q;
                // The two rims run 0.8 of the body width to each side, with their colour shifting
                // outward along the ray.
                Vec3 off = side.scale(rayW[i] * 0.8f);
                rimA[i] = rayPts[i].add(off);
                rimB[i] = rayPts[i].subtract(off);
                float on = fade * EvolvedFxC.near(d, rayPts[i], 1f, 2.5f);
                rayC[i] = Draw.argb(0.85f * on * (1f - 0.5f * q), RAY_BODY);
                rimC[i] = Draw.argb(0.45f * on * (1f - 0.6f * q), Draw.lerpRgb(RAY_RIM_IN, RAY_RIM_OUT, q));
            }
            d.alpha(Tex.BEAM).ribbon(rayPts, RAY_PTS, rayW, rayC, rayAlong, false);
            d.add(Tex.BEAM).ribbon(rimA, RAY_PTS, rimW, rimC, rayAlong, false);
            d.add(Tex.BEAM).ribbon(rimB, RAY_PTS, rimW, rimC, rayAlong, false);
            Ending end = rayEnd[k];
            // The glow decal and spark spray at the end appear only once the head has arrived, and
            // only when the ray ended on a block.
            if (head >= 1f && !end.air()) {
                end.decal(d.add(Tex.GLOW), 1.3f, 0f, Draw.argb(0.55f * fade, RIM));
                end.spray(d, Tex.SPARK, true, seed + 80L + k, age - 2f, 8f, 6, 0.9f, 0.04f, RIM, 0.9f);
            }
        }

        /**
         * Per-instance caches filled lazily by streak(), one slot per ray.
         */
        private final Ending[] rayEnd = new Ending[STREAKS];
        private final float[] rayLen = new float[STREAKS];

        /** the struck target: the hit, a skull above it, and ash drifting off the body */
        private void marked(Draw d) {
            Entity e = entity();
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            Vec3 body = middle(e, d, pos);
            // A short dark line flies in from body + dir over 1.5 ticks, trailing half the path,
            // and fades from 3 to 8. In first person its back end is pulled halfway to the front.
            if (dir.lengthSqr() > 1.0e-4 && time < 8f) {
                Vec3 from = body.add(dir);
                float head = Draw.easeOut(Draw.clamp01(time / 1.5f));
                float fade = 1f - Draw.ramp(time, 3f, 8f);
                Vec3 a = from.lerp(body, Math.max(0f, head - 0.5f));
                Vec3 b = from.lerp(body, head);
                if (inside) a = a.lerp(b, 0.5);
                d.add(Tex.BEAM).line(a, b, 0.3f, Tex.FULL, false,
                        Draw.argb(0.3f * fade, RIM_DEEP), Draw.argb(0.6f * fade, RIM));
                d.dark(Tex.BEAM_CORE).line(a, b, 0.1f, Tex.FULL, false,
                        Draw.argb(0.92f * fade, NIGHT), Draw.argb(0.97f * fade, NIGHT));
            }
            // The hit glow and ring fade over 3 ticks; in first person both are drawn small.
            float hit = (1f - Draw.ramp(time, 0f, 3f)) * EvolvedFxC.near(d, body, 1f, 2.5f);
            d.alpha(Tex.GLOW).sprite(body, inside ? 0.5f : 1.7f, 0, Draw.argb(0.88f * hit, NIGHT));
            d.add(Tex.RING_SOFT).sprite(body, inside ? 0.4f : 0.6f + 0.7f * Draw.easeOut(Draw.ramp(time, 0f, 3f)),
                    0, Draw.argb(0.75f * hit, RIM));
            // The skull rises 0.6 over the whole life above the head, and is larger when doomed.
            float rise = Draw.easeOut(Draw.ramp(time, 0f, life));
            Vec3 top = e == null ? pos.add(0, size * 0.5, 0)
                    : e.getPosition(d.partialTick).add(0, e.getBbHeight(), 0);
            EvolvedFxC.skull(d, top.add(0, 0.5 + 0.6 * rise, 0), doomed ? 0.55f : 0.4f,
                    Draw.window(time, 0f, 3f, life - 8f, life), RIM);
            float h = e == null ? size : e.getBbHeight();
            float wd = e == null ? 0.6f : e.getBbWidth();
            Vec3 feet = e == null ? pos.subtract(0, h * 0.5, 0) : e.getPosition(d.partialTick);
            if (doomed && e != null) {
                // Ash spills only while the erase front is active (0 or more).
                float front = Erase.front(e.getId(), d.partialTick);
                if (front >= 0f) {
                    Paint.stream(time - 1f, 0.12f, 14f, 12f, (i, f, age) -> {
                        // born sets the start height as a fraction of h. It is 1 while i × 0.12 is
                        // at most 1, then falls to 0 at i = 100. For i = 50 it is 1 - 5/11 ≈ 0.55,
                        // so later particles start lower on the body. Each then drifts out and
                        // falls 0.9 × f².
                        float born = 1f - Mth.clamp((i * 0.12f - 1f) / 11f, 0f, 1f);
                        Vec3 p = feet.add(signed(i, 71) * wd * 0.55 + 0.35 * f * signed(i, 72), h * born - 0.9 * f * f,
                                signed(i, 73) * wd * 0.55 + 0.35 * f * signed(i, 74));
                        float alpha = (1f - f) * EvolvedFxC.near(d, p, 1f, 2.5f);
                        if (i % 3 == 0) {
                            d.alpha(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(alpha, 2763816));
                        } else {
                            Paint.sprite(d, Tex.SMOKE, false, p, 0.16f + 0.25f * f, i, (int) (f * 15f), ASH_GREY,
                                    0.75f * alpha);
                        }
                    });
                }
            }
            // Smoke and sparks drift off the body: a sparser, long stream when doomed, a short
            // 10-tick one otherwise.
            Paint.stream(time - 1f, doomed ? 0.35f : 0.8f, 16f, doomed ? life - 4f : 10f, (i, f, age) -> {
                Vec3 p = feet.add(signed(i, 63) * wd * 0.6 + 0.2 * f * signed(i, 64),
                        h * (0.9 - 0.85 * f * rand(i, 65)), signed(i, 66) * wd * 0.6);
                float alpha = Draw.hump(f) * EvolvedFxC.near(d, p, 1f, 2.5f);
                if (i % 2 == 0) {
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.18f + 0.2f * f, i, (int) (f * 15f), 5920852, 0.6f * alpha);
                } else {
                    d.alpha(Tex.SPARK).sprite(p, 0.05f, 0, Draw.argb(0.9f * alpha, 2762790));
                }
            });
            // souls rise from a doomed target and tear apart
            if (!inside && doomed) {
                // Three souls rise 2.4 from the body. Between f 0.45 and 0.6 the whole soul fades,
                // and from 0.45 it tears into three pieces that spread up to 1.05 and shrink.
                Paint.burst(time - 2f, 3, 20f, 3f, seed + 7L, (i, f, age) -> {
                    Vec3 p = body.add(signed(i, 61) * 0.3, f * 2.4, signed(i, 62) * 0.3);
                    float whole = 1f - Draw.ramp(f, 0.45f, 0.6f);
                    float in = Draw.ramp(f, 0f, 0.15f);
                    int fr = Paint.frame(Tex.SOUL, age + i * 3, 20f, true);
                    if (whole > 0f) {
                        Paint.sprite(d, Tex.SOUL, false, p, 0.42f, 0f, fr, 656912, 0.85f * whole * in);
                        Paint.sprite(d, Tex.SOUL, true, p, 0.36f, 0f, fr, RIM, 0.55f * whole * in);
                    }
                    float torn = Draw.ramp(f, 0.45f, 1f);
                    if (torn > 0f) {
                        for (int s = 0; s < 3; s++) {
                            Vec3 q = p.add(Draw.dir(seed + i, s + 70).scale(0.15 + 0.9 * torn));
                            Paint.sprite(d, Tex.SOUL, false, q, 0.2f * (1f - 0.5f * torn), s * 2.1f, fr + s, 656912,
                                    0.7f * (1f - torn));
                            Paint.sprite(d, Tex.SOUL, true, q, 0.17f * (1f - 0.5f * torn), s * 2.1f, fr + s, RIM,
                                    0.5f * (1f - torn));
                        }
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------------
    // MAELSTROM: two rings of rock plates grind around the caster in three
    // lurches while the ground is dragged inward, then everything bursts.
    // ---------------------------------------------------------------------
    static final class Maelstrom extends Effect {
        /**
         * BURST is the tick everything flies apart. The three grinds before it are the lurches.
         */
        private static final float BURST = 36.0f;
        private static final int[] GRINDS = {12, 22, 32};
        private static final int DUST_LIGHT = 0x8A7658;
        private static final int SEISMIC = 0x9FD8FF;
        private static final int SEISMIC_HOT = 0xE8F6FF;
        private static final int BASALT = 0x101418;
        /**
         * Plate indices below INNER form the inner ring; the rest form the outer ring.
         */
        private static final int INNER = 6;
        private static final int OUTER = 9;
        private static final int PLATES = 15;
        private @Nullable Debris debris;
        /**
         * Sampled once at age 1. Decals and plate heights use it when present and fall back to
         * flat drawing otherwise.
         */
        private Ground.@Nullable Patch ground;

        /**
         * The gloom waits 14 ticks; the fov pull-in lands at 34, just before the burst.
         */
        Maelstrom(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(1317406).at(pos, 32f).strength(0.35f).time(14, 22, 24).play();
            Screen.fov(-5f).at(pos, 24f).time(34, 0, 3).play();
        }

        @Override protected void update() {
            // Ground is sampled over max(1.3 × size, 9), with 16 as the last argument.
            if (age == 1 && level != null) {
                ground = Ground.sample(level, pos, Math.max(size * 1.3f, 9f), 16);
            }
            // Rumble every 3 ticks, growing from 0.25 toward 0.6 until the burst.
            if (age < BURST && age % 3 == 0) {
                Shake.add(pos, 0.25f + 0.35f * age / BURST, 5);
            }
            // Each grind tick adds a hard shake, strikes near the caster and fires the art.
            for (int g : GRINDS) {
                if (age == g) {
                    Shake.add(pos, 0.8f, 6);
                    EpicC.strikeNear(level, pos, 4f, entityId, 2);
                    EpicC.art(pos, -1, entityId, Draw.UP, SEISMIC);
                }
            }
            // 36 equals BURST. The debris created here is drawn by render() from the same tick.
            if (age == 36) {
                EpicC.strikeNear(level, pos, 5f, entityId, 3);
                EpicC.ultimate(pos, Draw.UP, SEISMIC, false, 1317406);
                Screen.fov(12f).at(pos, 48f).after(3).time(2, 3, 10).play();
                debris = new Debris(level, pos, seed, 40, 0.42f, 0.8f, 0.3f);
                EpicC.aftermath(pos, EpicC.Mark.CRACKS, size * 0.85f, 160, SEISMIC, seed, false);
                EpicC.linger(pos, EpicC.Mark.MIST, size, 120, DUST_LIGHT, seed + 5L);
            }
        }

        /**
         * 28 extra ticks for the flung plates, debris and smoke to settle.
         */
        @Override protected int tail() { return 28; }

        /** the heave of the plates after each grind */
        private static float jolt(float time) {
            float j = 0f;
            // Each grind gives a 5-tick hump. Grinds are 10 ticks apart, so the humps never
            // overlap and the max is just the current one.
            for (int gt : GRINDS) {
                if (time >= gt) j = Math.max(j, Draw.hump(Draw.ramp(time, gt, gt + 5f)));
            }
            return j;
        }

        /** ring rotation: a slow drift plus a lurch at each grind; the rings turn opposite ways */
        private static float turn(int k, float time) {
            // Angle is slow drift plus a count of lurches, frozen at BURST. steps is the number of
            // earlier grinds plus the eased progress of the latest one. At t = 26 that is 1 +
            // easeOut(ramp(26, 22, 25)). The inner ring turns positive and the outer negative.
            boolean inner = k < INNER;
            float t = Math.min(time, BURST);
            int lurches = 0;
            for (int gt : GRINDS) {
                if (t >= gt) lurches++;
            }
            float lurch = 0f;
            for (int gt : GRINDS) {
                if (t >= gt) lurch = Draw.easeOut(Draw.ramp(t, gt, gt + 3f));
            }
            float steps = Math.max(0, lurches - 1) + lurch;
            return (inner ? 1f : -1f) * (0.006f * t + 0.16f * steps);
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 g = pos;
            float R = size;
            float h = e == null ? 3f : e.getBbHeight();
            float w = e == null ? 1.1f : e.getBbWidth();
            boolean inside = viewedFromInside(d, e);
            // open eases in over 10 ticks and after fades from BURST to 52. pull, which drives the
            // inward drag, stops between 34 and 37.
            float open = Draw.easeOut(Draw.ramp(time, 0f, 10f));
            float after = Draw.ramp(time, BURST, 52f);
            float a = open * (1f - after);
            float pull = open * (1f - Draw.ramp(time, 34f, 37f));
            // grind is 1 at each grind tick and falls over 5 ticks. It brightens the cracks, the
            // seams and the stance flash.
            float grind = 0f;
            for (int gt : GRINDS) {
                if (time >= gt) grind = Math.max(grind, 1f - Draw.ramp(time, gt, gt + 5f));
            }
            // The flash of the ground breaking: in from 36 to 37, out from 38 to 46. It is added
            // on top of lit, so the crack glow peaks at the burst; min(1, …) keeps alpha in range.
            float breakFlash = Draw.window(time, 36f, 37f, 38f, 46f);
            float crackR = R * 0.95f * (0.3f + 0.7f * open);
            float rot = rand(0, 1) * 6f;
            float ca = open * (1f - Draw.ramp(time, 46f, 64f));
            float lit = (0.35f + 0.2f * Mth.sin(time * 1.7f) + 0.45f * grind) * a + breakFlash;
            // Ground decals are drawn only once the patch has been sampled.
            if (ground != null) {
                ground.decal(d.alpha(Tex.CRACK), g, crackR, rot, Tex.FULL, Draw.argb(0.9f * ca, 0xFFFFFF));
                ground.decal(d.alpha(Tex.CRACK), g, crackR * 0.62f, rot + 2.1f, Tex.FULL,
                        Draw.argb(0.8f * ca, 0xFFFFFF));
                ground.decal(d.add(Tex.CRACK_GLOW), g, crackR, rot, Tex.FULL,
                        Draw.argb(Math.min(1f, 0.75f * lit), SEISMIC));
                ground.decal(d.add(Tex.CRACK_GLOW), g, crackR * 0.62f, rot + 2.1f, Tex.FULL,
                        Draw.argb(Math.min(1f, 0.65f * lit), SEISMIC));
                ground.decal(d.alpha(Tex.SCORCH), g, (w * 0.5f + 1.2f) * a, rot, Tex.FULL, Draw.argb(0.6f * a, BASALT));
            }
            // ripples dragged inward
            Paint.stream(time, 5f, 11f, 32f, (i, f, age) -> {
                // Ripples close in from 1.25 × R to 15% of that and wobble slightly.
                float r = R * 1.25f * (1f - 0.85f * Draw.easeIn(f)) * (1f + 0.02f * Mth.sin(time * 9f + i));
                float fade = Draw.hump(f) * pull;
                d.alpha(Tex.RIPPLE).ground(g.add(0, 0.06, 0), r, i * 0.7f, Draw.argb(0.45f * fade, 2365970));
                d.add(Tex.RIPPLE).ground(g.add(0, 0.065, 0), r * 1.01f, i * 0.7f, Draw.argb(0.25f * fade, SEISMIC));
            });

            // the rock plates, flung up at the burst
            float jolt = jolt(time);
            float bt = time - BURST;
            // Fifteen plates: the first six on the inner ring and nine on the outer, each spaced
            // evenly around its own ring by idx and cnt.
            for (int k = 0; k < PLATES; k++) {
                boolean inner = k < INNER;
                int idx = inner ? k : k - INNER;
                int cnt = inner ? INNER : OUTER;
                // Plates rise one after another, 0.4 ticks apart.
                float rise = Draw.easeOutBack(Draw.ramp(time, 2f + 0.4f * k, 7f + 0.4f * k));
                if (rise <= 0.01f) continue;
                // Inner ring at half width + 1.9. The outer ring is a further max(2.2, 0.45R) out;
                // for R = 10 that is 4.5 more.
                float rr = inner ? w * 0.5f + 1.9f : w * 0.5f + 1.9f + Math.max(2.2f, R * 0.45f);
                float ang = idx * Mth.TWO_PI / cnt + rand(k, 81) * 0.3f + turn(k, time);
                Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                float hx = inner ? 1.15f : 1.5f;
                float hz = inner ? 0.88f : 1.08f;
                float hy = 0.3f;
                Vec3 at = g.add(out.scale(rr));
                // Plates sit on the sampled ground height when the patch is grounded, otherwise on
                // the caster's y.
                double base = ground != null && ground.grounded() ? ground.height(at.x, at.z) : g.y;
                // The centre starts 0.25 below the ground and rises 0.3. Each grind's jolt heaves
                // it a further 0.35 to 0.55.
                Vec3 c = new Vec3(at.x, base - 0.25 + 0.3 * rise + (0.35 + 0.2 * rand(k, 82)) * jolt, at.z);
                float tilt = 0.12f + 0.1f * rand(k, 83) + 0.15f * jolt;
                // Plates tilt outward and inward alternately by parity, 0.12 to 0.22 rad plus
                // extra during a jolt.
                Vec3 normal = Draw.UP.scale(Mth.cos(tilt)).add(out.scale(Mth.sin(tilt) * (k % 2 == 0 ? 1 : -1)));
                Vec3 ax = out.cross(Draw.UP);
                float pa = 1f;
                // After the burst each plate flies on a parabola, drifts outward, tumbles about
                // its tangent axis and fades from 14 to 22.
                if (bt > 0f) {
                    float v = 0.9f + 0.5f * rand(k, 84);
                    // With v = 1.15 the height peaks near bt = 12.8 at about 7.35. Falling is
                    // stopped at 0.5 below the start.
                    float y = v * bt - 0.045f * bt * bt;
                    c = c.add(out.scale(0.08 * bt)).add(0, Math.max(-0.5, y), 0);
                    float spin = bt * (0.18f + 0.12f * rand(k, 85));
                    normal = EpicC.turn(normal, ax, spin);
                    pa = 1f - Draw.ramp(bt, 14f, 22f);
                }
                // Faded plates are skipped, and so are plates within 1.6 of the camera in first
                // person.
                if (pa <= 0.01f || (inside && c.distanceTo(d.cam) < 1.6)) continue;
                EpicC.slab(d.solid(Tex.ROCK_FACE), c, ax, normal, hx, hy, hz, 0xFFFFFF, pa);
                // Seams glow under the plates until 2 ticks after the burst, brighter at grinds
                // and jolts. The glow follows the ground patch when there is one.
                if (bt < 2f) {
                    float seam = (0.4f + 0.6f * Math.max(grind, jolt)) * a * EvolvedFxC.near(d, c, 1.5f, 3f);
                    if (ground != null) {
                        ground.decal(d.add(Tex.GLOW), new Vec3(at.x, base, at.z), hx * 1.9f, 0f, Tex.FULL,
                                Draw.argb(0.5f * seam, SEISMIC), 0.07f);
                    } else {
                        d.add(Tex.GLOW).ground(new Vec3(at.x, g.y + 0.07, at.z), hx * 1.9f, 0,
                                Draw.argb(0.5f * seam, SEISMIC));
                    }
                }
            }

            // dust arms spiralling in
            for (int s = 0; s < 4; s++) {
                // Four dust arms. Each 16-point ribbon spirals 4.2 rad inward from 1.15R to 0.2R
                // (plus 0.3w), rises slightly at the inner end and rotates over time.
                int n = 16;
                Vec3[] pts = new Vec3[n];
                float[] wd = new float[n];
                float[] al = new float[n];
                int[] col = new int[n];
                for (int i = 0; i < n; i++) {
                    float k = i / (float) (n - 1);
                    float ang = s * Mth.HALF_PI - k * 4.2f - time * 0.28f;
                    float rr = R * (1.15f - 0.95f * k) + w * 0.3f;
                    pts[i] = g.add(Mth.cos(ang) * rr, 0.15 + 0.4 * k * k, Mth.sin(ang) * rr);
                    wd[i] = 0.55f * (1f - 0.55f * k);
                    al[i] = k * 3f - time * 0.25f;
                    col[i] = Draw.argb(0.6f * pull * Draw.hump(k), s % 2 == 0 ? 5916214 : DUST_LIGHT);
                }
                d.alpha(Tex.TENDRIL).ribbon(pts, n, wd, col, al, true);
            }
            // gravel sucked toward the centre
            Paint.stream(time, 0.4f, 16f, 33f, (i, f, age) -> {
                // Gravel is drawn to 30% of its start radius with an eased pull, swirling 3.5 rad.
                // It shrinks to nothing as it arrives, and the stream stops at tick 33.
                float drawIn = Draw.easeIn(f);
                float ang = rand(i, 1) * Mth.TWO_PI - f * 3.5f;
                float r = (w * 0.5f + 1.2f + (R - 1.5f) * rand(i, 2)) * (1f - 0.7f * drawIn);
                Vec3 p = g.add(Mth.cos(ang) * r, 0.05 + 0.6f * Draw.hump(f) * rand(i, 3), Mth.sin(ang) * r);
                if (inside && p.distanceTo(d.cam) < 1.5) return;
                float sz = (0.1f + 0.14f * rand(i, 4)) * (1f - drawIn * drawIn);
                Paint.sprite(d, Tex.ROCKS, false, p, sz, age * 0.3f * (i % 2 == 0 ? 1 : -1),
                        BARE_ROCK[i % BARE_ROCK.length], 0xFFFFFF, Draw.ramp(f, 0f, 0.12f));
            });

            // The stance glow sits just above the caster's feet, or above pos without an entity.
            Vec3 stance = (e == null ? g : feet(e, d, g)).add(0, 0.08, 0);
            // Before the burst: a glow under the caster that brightens on grinds, a flash on each
            // grind and a gather over the last 6 ticks; the return skips the burst code.
            if (time < BURST) {
                d.add(Tex.GLOW).ground(stance, (w + 1.4f) * open, 0, Draw.argb((0.25f + 0.5f * grind) * a, SEISMIC));
                if (!inside) {
                    Paint.flash(d, stance.add(0, 0.3, 0), 1.7f, SEISMIC_HOT,
                            0.7f * grind * EvolvedFxC.near(d, stance, 1.5f, 3.5f));
                }
                if (!inside) {
                    EpicC.gather(d, seed + 21L, stance.add(0, 0.8, 0), stance, time, 30f, 36f, 3.2f, SEISMIC,
                            0.8f * EvolvedFxC.near(d, stance, 1.5f, 3.5f));
                }
                return;
            }

            // the burst
            float b = Draw.ramp(time, BURST, 50f);
            // The burst flash fades over 6 ticks, and the flash and peak are both faded near the
            // camera. Neither is drawn in first person.
            if (!inside) {
                Paint.flash(d, stance.add(0, 0.6, 0), 3.4f, SEISMIC_HOT,
                        (1f - Draw.ramp(time, 36f, 42f)) * EvolvedFxC.near(d, stance, 1.5f, 4f));
                EpicC.peak(d, stance.add(0, 1.0, 0), bt, 1.8f, SEISMIC, EvolvedFxC.near(d, stance, 1.5f, 4f));
            }
            // Heave, shockwave, ground ring and scorch all spread over the 14 ticks after the
            // burst.
            GiantFx.heave(d, seed + 11L, g, bt, R * 1.15f, 2, 1.1f, 8f, SEISMIC);
            Paint.shockwave(d, g, R * 1.5f * Draw.easeOut(b), 0f, 14216959, 0.8f * (1f - b));
            if (ground != null) {
                ground.ring(d.alpha(Tex.RING_SOFT), g, Math.max(0f, R * 1.3f * Draw.easeOut(b) - 1.2f),
                        R * 1.3f * Draw.easeOut(b), 48, 0f, 1f, Draw.argb(0f, 5916214),
                        Draw.argb(0.5f * (1f - b), 5916214));
                float scar = 1f - Draw.ramp(bt, 20f, 30f);
                ground.decal(d.alpha(Tex.SCORCH), g, 5f, rot + 1f, Tex.FULL, Draw.argb(0.6f * scar, BASALT));
            }
            if (debris != null) debris.draw(d, bt, 1f);
            // Rocks fly on parabolas from a disc of radius up to R, spreading slightly. A rock
            // that has fallen below the ground after 3 ticks is dropped instead of drawn.
            Paint.burst(bt, 22, 24f, 2f, seed + 7L, (i, f, age) -> {
                float ang = rand(i, 11) * Mth.TWO_PI;
                float r = 0.8f + (R - 0.5f) * Mth.sqrt(rand(i, 12));
                float vy = 0.55f + 0.35f * rand(i, 13);
                float y = vy * age - 0.04f * age * age;
                if (y < 0f && age > 3f) return;
                Vec3 p = g.add(Mth.cos(ang) * (r + age * 0.03f), Math.max(0f, y), Mth.sin(ang) * (r + age * 0.03f));
                if (inside && p.distanceTo(d.cam) < 1.2) return;
                Paint.sprite(d, Tex.ROCKS, false, p, 0.19f + 0.22f * rand(i, 14), age * 0.3f + i,
                        BARE_ROCK[i % BARE_ROCK.length], 0xFFFFFF, 1f);
            });
            EpicC.dustRing(d, seed + 9L, g, bt, 0f, 22f, 1.5f, R * 1.8f, 20, 5916214, 0.6f);
            // Fourteen smoke columns rise 4.8 around the centre and grow as they fade.
            Paint.burst(bt, 14, 26f, 3f, seed + 9L, (i, f, age) -> {
                float ang = i * Mth.TWO_PI / 14f + 0.4f * rand(i, 15);
                float r = R * (0.3f + 0.6f * rand(i, 16));
                Vec3 p = g.add(Mth.cos(ang) * r, 0.3 + 4.8 * Draw.easeOut(f), Mth.sin(ang) * r);
                Paint.sprite(d, Tex.SMOKE, false, p, 1f + 1.8f * f, ang, (int) (f * 15f),
                        i % 2 == 0 ? 5916214 : DUST_LIGHT, 0.55f * Draw.hump(f));
            });
        }
    }

    // ---------------------------------------------------------------------
    // NINE TAILS: nine spears form in three groups around the caster and
    // launch in a fan; the hit copy shows the impact on a struck target.
    // ---------------------------------------------------------------------
    static final class NineTails extends Effect {
        /**
         * Spears launch no later than REACH, so the last ones fly in a shorter time.
         */
        private static final float REACH = 4.5f;
        private static final int HEAD = 0x36B8A8;
        private static final int SHAFT = 0x173F59;
        private static final int EDGE = 0xBFF5EC;
        private static final int UNDER = 0x0A1C24;
        /**
         * The caster copy keeps one cached stop point and distance per spear, nine in all, filled
         * on first render.
         */
        private final boolean hit;
        private final Ending[] stop = new Ending[9];
        private final float[] stopAt = new float[9];

        NineTails(Vfx.CueS2C c) {
            super(c);
            // param of 0.5 or more makes this the struck-target copy, which fires its art and
            // motes at once.
            hit = c.param() >= 0.5f;
            if (hit) {
                EpicC.art(pos, entityId, -1, dir, HEAD);
                EpicC.linger(pos, EpicC.Mark.MOTES, 0.8f, 60, HEAD, seed);
            }
        }

        @Override protected void update() {
            // At age 4 the caster copy adds speed lines toward size ahead and a kick along the
            // throw.
            if (!hit && age == 4) {
                Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
                Screen.lines(0xFFFFFF).at(pos, 12f).focus(pos.add(n.scale(size))).strength(0.4f).time(0, 2, 4).play();
                Shake.kick(pos, n, 1.5f, 6);
            }
        }

        /**
         * The hit copy keeps 4 extra ticks, the caster copy 10.
         */
        @Override protected int tail() { return hit ? 4 : 10; }

        @Override protected void render(Draw d) {
            if (hit) {
                struck(d);
                return;
            }
            float time = time(d);
            Entity e = entity();
            boolean inside = viewedFromInside(d, e);
            // look follows the cue direction, or +Z without one. flat is its horizontal part,
            // which gives the left-right axis for the spear homes.
            Vec3 look = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            Vec3 right = EvolvedFxC.across(flat);
            float h = e == null ? 1.8f : e.getBbHeight();
            // Without an entity, the base sits half a height below pos.
            Vec3 base = e == null ? pos.subtract(0, h * 0.5, 0) : feet(e, d, pos);
            Vec3 centre = base.add(0, h * 0.5, 0);
            // Nine spears, kk from -4 to 4.
            for (int kk = -4; kk <= 4; kk++) {
                // three groups of three: left shoulder, chest, right shoulder
                int group = kk < -1 ? 0 : kk > 1 ? 2 : 1;
                // Slot is 0 to 2 within each group; kk = -4 gives group 0, slot 0, and kk = 2
                // gives group 2, slot 0.
                int slot = kk + 4 - group * 3;
                // Each spear's direction is the look turned 0.1 rad per step about the vertical, a
                // fan of ±0.4 rad; the y component is kept.
                double ang = kk * 0.1;
                Vec3 dv = new Vec3(look.x * Math.cos(ang) - look.z * Math.sin(ang), look.y,
                        look.x * Math.sin(ang) + look.z * Math.cos(ang));
                // The centre group forms at 35% height, 0.7 in front. The side groups form at
                // shoulder height (higher in first person), 1.1 to the left or right.
                Vec3 home = group == 1 ? base.add(0, h * 0.35, 0).add(flat.scale(0.7))
                        : base.add(0, h * 0.95 + (inside ? 0.6 : 0.2), 0).add(right.scale(group == 0 ? -1.1 : 1.1))
                                .add(flat.scale(0.15));
                // Within a group the slots spread 0.28 apart; the middle slot is raised 0.22 and
                // the outer two pulled back 0.15.
                Vec3 at = home.add(right.scale(0.28 * (slot - 1))).add(0, 0.22 * (slot == 1 ? 1 : 0), 0)
                        .subtract(flat.scale(0.15 * (slot == 1 ? 0 : 1)));
                // The target point is size along the spear's direction from the body centre.
                Vec3 mark = centre.add(dv.scale(size));
                int hk = kk + 4;
                // each spear stops at the first block along its line
                if (stop[hk] == null) {
                    // The stop point is cached on first render. The clip runs from the body
                    // centre, not from the spear's forming point.
                    stop[hk] = Ending.air(mark);
                    stopAt[hk] = size;
                    if (level != null) {
                        BlockHitResult bh = level.clip(new ClipContext(centre, mark, ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.ANY, CollisionContext.empty()));
                        if (bh.getType() != HitResult.Type.MISS && !bh.isInside()) {
                            // On a block hit the spear stops 0.04 short, never under 0.5. A hit
                            // that starts inside a block is ignored.
                            stopAt[hk] = Math.max(0.5f, (float) bh.getLocation().distanceTo(centre) - 0.04f);
                            stop[hk] = Ending.find(level, bh.getLocation(), dv);
                        }
                    }
                }
                mark = centre.add(dv.scale(stopAt[hk]));
                // Groups form 0.6 ticks apart and slots 0.15 apart, each over 1.2 ticks.
                float t0 = 0.5f + 0.6f * group;
                float form = Draw.easeOutBack(Draw.ramp(time, t0 + 0.15f * slot, t0 + 1.2f + 0.15f * slot));
                // Launch comes 0.35 later per group and 0.08 per slot. For group 2, slot 2 the
                // launch is 3.26, and its flight ends at REACH (4.5) instead of 4.86.
                float launch = 2.4f + 0.35f * group + 0.08f * slot;
                float go = Draw.easeIn(Draw.ramp(time, launch, Math.min(REACH, launch + 1.6f)));
                // All spears burn out from 6.5 to 10.5.
                float burn = 1f - Draw.ramp(time, 6.5f, 10.5f);
                float vis = form * burn;
                if (vis <= 0.01f) continue;
                Vec3 head = at.lerp(mark, go);
                Vec3 an = mark.subtract(at);
                an = an.lengthSqr() < 1.0e-8 ? dv : an.normalize();
                // In first person spears near the camera fade out.
                float on = vis * (inside ? EvolvedFxC.near(d, head, 1.5f, 4f) : 1f);
                if (on <= 0.01f) continue;
                // A fading three-layer trail follows a flying spear, reaching 0.35 back along the
                // path and dying out over 2.4 ticks after arrival.
                if (go > 0.02f) {
                    float sf = (1f - Draw.ramp(time, launch + 1.6f, launch + 4f)) * on;
                    Vec3 back = at.lerp(mark, Math.max(0f, go - 0.35f));
                    d.alpha(Tex.BEAM).line(back, head, 0.09f, Tex.FULL, false,
                            Draw.argb(0f, UNDER), Draw.argb(0.45f * sf, UNDER));
                    d.add(Tex.BEAM).line(back, head, 0.07f, Tex.FULL, false,
                            Draw.argb(0f, HEAD), Draw.argb(0.85f * sf, HEAD));
                    d.add(Tex.BEAM).line(back, head, 0.025f, Tex.FULL, false,
                            Draw.argb(0f, 0xFFFFFF), Draw.argb(0.8f * sf, 0xFFFFFF));
                }
                // The head is at the tip, the heel 0.85 behind it, and the dark shaft a further
                // 0.6 back.
                Vec3 tip = head;
                Vec3 heel = head.subtract(an.scale(0.85));
                Vec3 shaftEnd = heel.subtract(an.scale(0.6));
                d.dark(Tex.BEAM_CORE).line(shaftEnd, heel, 0.05f, Tex.FULL, false,
                        Draw.argb(0.4f * on, SHAFT), Draw.argb(0.95f * on, SHAFT));
                Vec3 sd = an.cross(EvolvedFxC.toCam(d, heel));
                if (sd.lengthSqr() > 1.0e-6) {
                    Vec3 sn = sd.normalize();
                    Vec3 mid = heel.lerp(tip, 0.35);
                    // Blade layers: dark underside, coloured body, then a thin whitened edge
                    // nudged 0.08 forward.
                    EvolvedFxC.shard(d.dark(Tex.BEAM), mid, an, sn, 0.88f, 0.2f, Draw.argb(0.85f * on, UNDER));
                    EvolvedFxC.shard(d.add(Tex.BEAM), mid, an, sn, 0.85f, 0.17f, Draw.argb(0.95f * on, HEAD));
                    EvolvedFxC.shard(d.add(Tex.BEAM), mid.add(an.scale(0.08)), an, sn, 0.6f, 0.055f,
                            Draw.argb(on, Draw.whiter(EDGE, 0.5f)));
                    d.add(Tex.GLOW).sprite(mid, 0.9f, 0, Draw.argb(0.3f * on, HEAD));
                }
                float since = time - Math.min(REACH, launch + 1.6f);
                // Once a spear arrives it shows a peak at its stop point and a shell. Sparks spray
                // only when it stopped on a block.
                if (go >= 1f) {
                    EpicC.peak(d, stop[hk].clear(tip, 0.35f), since, 0.35f, HEAD, on);
                    stop[hk].shell(d, seed + 90L + hk, since, 7f, 7, 0.8f, HEAD, burn);
                    if (!stop[hk].air()) {
                        stop[hk].spray(d, Tex.SPARK, true, seed + 100L + hk, since, 8f, 8, 0.9f, 0.04f,
                                EDGE, burn);
                    }
                }
                // A flare glints on each tip while it forms.
                float glint = Draw.window(time, t0 + 0.15f * slot, t0 + 0.6f + 0.15f * slot,
                        t0 + 0.8f + 0.15f * slot, t0 + 1.6f + 0.15f * slot);
                if (glint > 0f) {
                    d.add(Tex.FLARE).sprite(tip, 0.55f, kk * 0.4f,
                            Draw.argb(0.8f * glint * EvolvedFxC.near(d, tip, 1.2f, 3f), EDGE));
                }
            }
            // Sparks drift along the throw line from time 5, after the spears land.
            Paint.stream(time - 5f, 0.5f, 18f, 8f, (i, f, age) -> {
                Vec3 p = centre.add(look.scale(size * rand(i, 51)))
                        .add(signed(i, 52) * 0.8, 0.6 * signed(i, 53) + f * 0.6, signed(i, 54) * 0.8);
                d.add(Tex.SPARK).sprite(p, 0.06f, 0,
                        Draw.argb(Draw.hump(f) * EvolvedFxC.near(d, p, 1f, 2.5f), i % 3 == 0 ? EDGE : HEAD));
            });
        }

        /** the impact on a struck target */
        private void struck(Draw d) {
            // Impact on a struck target: a flash, a ring tilted between the hit direction and the
            // camera, streaks and rock chips.
            Entity e = entity();
            float time = time(d);
            Vec3 c = middle(e, d, pos);
            // The hit normal follows the cue direction, or faces the camera without one.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? EvolvedFxC.toCam(d, c) : dir.normalize();
            float on = EvolvedFxC.near(d, c, 1f, 2.5f);
            Paint.flash(d, c, 0.8f, HEAD, (1f - Draw.ramp(time, 0f, 5f)) * on);
            EpicC.peak(d, c, time, 0.45f, HEAD, on);
            float ring = Draw.ramp(time, 0f, 6f);
            // The ring normal is 75% hit direction and 25% camera, so the ring stays visible from
            // the side.
            Vec3 rn = n.scale(0.75).add(EvolvedFxC.toCam(d, c).scale(0.25)).normalize();
            // The ring grows from 0.4 to 2.0 over 6 ticks and is capped at 2.2.
            d.add(Tex.RING_SOFT).disc(c.add(n.scale(0.3)), rn, Math.min(2.2f, 0.4f + 1.6f * Draw.easeOut(ring)),
                    0f, Tex.FULL, Draw.argb(0.5f * (1f - ring) * on, HEAD));
            // Streaks spray forward along the hit normal with seeded spread, falling slightly.
            Paint.burst(time, 9, 8f, 1f, seed, (i, f, age) -> {
                Vec3 dv = n.add(Draw.dir(seed, i).scale(0.6)).normalize();
                Vec3 p = c.add(dv.scale(0.3 + age * 0.3)).add(0, -0.015 * age * age, 0);
                Paint.along(d, Tex.STREAK, true, p, dv, 0.32f, 0.065f, i % 2 == 0 ? EDGE : HEAD, 1f - f);
            });
            Paint.burst(time, 5, 10f, 1f, seed + 3L, (i, f, age) -> {
                Vec3 dv = n.add(Draw.dir(seed + 3L, i).scale(0.8)).normalize();
                Vec3 p = c.add(dv.scale(0.3 + age * 0.15)).add(0, -0.02 * age * age, 0);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.06f, age * 0.4f,
                        BARE_ROCK[i % BARE_ROCK.length], 0xFFFFFF,
                        (1f - f) * EvolvedFxC.near(d, p, 1f, 2.5f));
            });
        }
    }

    // ---------------------------------------------------------------------
    // VOID FIST: a rift tears open at the point of impact, space cracks
    // around it and glassy shards orbit in, then it bursts outward.
    // ---------------------------------------------------------------------
    static final class VoidFist extends Effect {
        /**
         * BURST is the tick the rift bursts. TEARS and SHELL count the cracks and the burst
         * fragments.
         */
        private static final float BURST = 12.0f;
        private static final int TEARS = 12;
        private static final int SHELL = 14;
        private static final int EDGE_WHITE = 0xF4F8FF;
        private static final int STEEL = 0x9AA8C0;
        private static final int SPACE_BLACK = 0x05060A;

        /**
         * The vignette waits 12 ticks to match the burst.
         */
        VoidFist(Vfx.CueS2C c) {
            super(c);
            Screen.vignette(0).at(pos, 32f).strength(0.4f).time(12, 2, 14).play();
        }

        @Override protected void update() {
            // The landing point is cleared 1 from pos, the same as in render(), so the burst
            // effects match the rift.
            Vec3 hitAt = landing().clear(pos, 1f);
            if (age == 12) {
                EpicC.strikeNear(level, hitAt, 3.2f, entityId, 3);
                EpicC.ultimate(hitAt, dir, STEEL, true, 459788);
                Screen.desaturate(0.65f).at(hitAt, 32f).time(0, 2, 10).play();
                EpicC.aftermath(hitAt, EpicC.Mark.DARK, 2.6f, 120, STEEL, seed, false);
            }
        }

        /**
         * 14 extra ticks for the flung fragments and streaks.
         */
        @Override protected int tail() { return 14; }

        @Override protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 1f);
            float time = time(d);
            float t = time - BURST;
            Entity e = entity();
            boolean inside = viewedFromInside(d, e);
            Vec3 c = hitAt;
            // Strike direction, or +Z without one.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3 tc = EvolvedFxC.toCam(d, c);
            // the rift faces halfway between the strike direction and the camera
            Vec3 mix = n.add(tc);
            // When the strike points almost straight at the camera's opposite (|n + tc| under
            // 0.3), the half-way vector is unstable, so the rift faces the camera. If n = -tc,
            // face is tc.
            Vec3 face = mix.lengthSqr() < 0.09 ? tc : mix.normalize();
            Vec3 f1 = EvolvedFxC.across(face);
            Vec3 f2 = f1.cross(face).normalize();
            float grow = Draw.easeOut(Draw.ramp(time, 0f, 8f));
            float die = Draw.easeIn(Draw.ramp(time, 12f, 16f));
            // The core grows from 0.28 to 1.05 over 8 ticks and collapses from 12 to 16.
            float core = (0.28f + 0.77f * grow) * (1f - die);
            float view = inside ? 0.5f : 1f;
            // The tear opens over 5 ticks and collapses with the core.
            float tear = Draw.easeOut(Draw.ramp(time, 0f, 5f)) * (1f - die);
            if (core > 0.02f) {
                // Swirl discs sit just behind and at the core, smaller in first person.
                float sw = core * (inside ? 0.6f : 1f);
                d.alpha(Tex.VOID_SWIRL).disc(c.subtract(face.scale(0.03)), face, sw * 4.2f, time * 0.4f, Tex.FULL,
                        Draw.argb(0.6f * view, 459788));
                d.add(Tex.VOID_SWIRL).disc(c, face, sw * 3.9f, time * 0.4f, Tex.FULL, Draw.argb(0.4f * view, STEEL));
            }
            if (tear > 0.01f) {
                float hh = (1f + 1.4f * grow) * (1f - die) * (inside ? 0.6f : 1f);
                float hw = hh * 1.03f * tear;
                float rot = 0.3f * signed(0, 21);
                // The middle rift pass is offset along the camera's right by 7% of its height,
                // which gives a shifted ghost beside the white edge.
                double ox = d.right.x * 0.07 * hh;
                double oy = d.right.y * 0.07 * hh;
                double oz = d.right.z * 0.07 * hh;
                d.alpha(Tex.RIFT).sprite(c.x, c.y, c.z, hw * 1.05f, hh * 1.05f, rot, Tex.FULL,
                        Draw.argb(0.6f * view, 459788));
                d.add(Tex.RIFT).sprite(c.x + ox, c.y + oy, c.z + oz, hw, hh, rot, Tex.FULL,
                        Draw.argb(0.3f * view, STEEL));
                d.add(Tex.RIFT).sprite(c.x, c.y, c.z, hw, hh, rot, Tex.FULL, Draw.argb(0.95f * view, EDGE_WHITE));
                if (!inside) {
                    d.add(Tex.GLOW).sprite(c, hh * 2.6f, 0,
                            Draw.argb(0.16f * tear * EvolvedFxC.near(d, c, 1f, 2.5f), STEEL));
                }
            }
            // The void disc is drawn after the rift so its black covers the centre.
            if (core > 0.02f) {
                d.dark(Tex.VOID_DISC).sprite(c, core, 0, Draw.argb(inside ? 0.7f : 0.97f, 0));
            }

            // cracks running out through space, each with a fork
            float run = Draw.easeOut(Draw.ramp(time, 2f, 12f)) * (1f - Draw.ramp(time, 12f, 15f));
            // Twelve cracks spread evenly in the rift plane with seeded jitter. They start at the
            // core's edge and run out to 0.48 to 0.82 of size as run grows. Cracks are not drawn
            // in first person.
            if (run > 0.01f && !inside) {
                for (int k = 0; k < TEARS; k++) {
                    float ang = k * Mth.TWO_PI / TEARS + 0.4f * signed(k, 61);
                    Vec3 out = f1.scale(Mth.cos(ang)).add(f2.scale(Mth.sin(ang)));
                    Vec3 a0 = c.add(out.scale(core * 1.1f));
                    Vec3 a1 = a0.add(out.scale(size * (0.48f + 0.34f * rand(k, 62)) * run))
                            .add(face.scale(0.2f * signed(k, 63)));
                    InvisibleCut.slit(d, a0, a1, run, EDGE_WHITE, 1.35f);
                    // Each crack forks at 55% of its length, leaning out of the plane, at 80% of
                    // the crack's width.
                    Vec3 fork = a0.lerp(a1, 0.55);
                    Vec3 forkTo = fork.add(out.add(face.scale(0.6 * signed(k, 64))).normalize()
                            .scale(size * 0.34f * run));
                    InvisibleCut.slit(d, fork, forkTo, run * 0.8f, EDGE_WHITE, 1.35f);
                }
            }

            // swirling bands drawn into the rift
            float band = grow * (1f - Draw.ramp(time, 11f, 13f));
            // Three spiral bands, each 14 points, wind 3.4 rad inward toward the core and bob out
            // of the plane. The first is additive steel, the other two darken.
            if (band > 0.01f) {
                for (int s = 0; s < 3; s++) {
                    int m = 14;
                    Vec3[] pts = new Vec3[m];
                    float[] wd = new float[m];
                    float[] al = new float[m];
                    int[] col = new int[m];
                    for (int i = 0; i < m; i++) {
                        float k = i / (float) (m - 1);
                        float ang = s * Mth.TWO_PI / 3f + k * 3.4f + time * 0.33f;
                        float rr = size * 1.0f * (1f - 0.8f * k) + core;
                        Vec3 lift = face.scale(0.35f * Mth.sin(k * 3f + s + time * 0.1f));
                        pts[i] = c.add(f1.scale(Mth.cos(ang) * rr)).add(f2.scale(Mth.sin(ang) * rr)).add(lift);
                        wd[i] = 0.22f * (1f - 0.6f * k);
                        al[i] = k * 2.5f - time * 0.3f;
                        col[i] = Draw.argb(0.7f * band * view * Draw.hump(k), s == 0 ? STEEL : SPACE_BLACK);
                    }
                    if (s == 0) {
                        d.add(Tex.WIND).ribbon(pts, m, wd, col, al, true);
                    } else {
                        d.alpha(Tex.WIND).ribbon(pts, m, wd, col, al, true);
                    }
                }
            }

            // glassy shards orbiting inward, then flung out after the burst
            float in = Draw.easeIn(Draw.ramp(time, 0f, 12f));
            float out = Draw.ramp(time, 12f, 22f);
            // Sixteen shards orbit the rift, each appearing at a seeded time in the first 4 ticks.
            for (int i = 0; i < 16; i++) {
                float t0 = 4f * rand(i, 4);
                // Alpha fades as 1 - out² after the burst.
                float alpha = Draw.ramp(time, t0, t0 + 2f) * (1f - out * out) * view;
                if (alpha <= 0.01f) continue;
                float ph = rand(i, 2) * Mth.TWO_PI;
                float ang = ph + time * (0.2f + 0.15f * rand(i, 3));
                // The orbit radius shrinks to 30% by the burst, then grows by 0.75 × size over
                // ticks 12 to 22.
                float rr = size * (0.6f + 0.65f * rand(i, 1)) * (1f - 0.7f * in) + size * 0.75f * out;
                Vec3 p = c.add(f1.scale(Mth.cos(ang) * rr)).add(f2.scale(Mth.sin(ang) * rr))
                        .add(face.scale(0.5f * signed(i, 5)));
                if (inside && p.distanceTo(d.cam) < 1.2) continue;
                // Shards point along their orbit tangent. Their flat side tumbles in the plane
                // spanned by face and tangent × face.
                Vec3 tangent = f1.scale(-Mth.sin(ang)).add(f2.scale(Mth.cos(ang)));
                float tumble = time * (0.3f + 0.3f * rand(i, 6)) + ph;
                Vec3 sd = face.scale(Mth.cos(tumble)).add(tangent.cross(face).scale(Mth.sin(tumble)));
                // Glint is strongest when the shard's face turns toward the camera.
                float glint = (float) Math.abs(tangent.cross(sd).dot(EvolvedFxC.toCam(d, p)));
                float len = 0.48f + 0.48f * rand(i, 7);
                float wid = 0.08f + 0.08f * rand(i, 8);
                // Every third shard is dark only; the rest add a bright edge that scales with
                // glint squared.
                if (i % 3 == 0) {
                    EvolvedFxC.shard(d.dark(Tex.BEAM), p, tangent, sd, len, wid,
                            Draw.argb(0.85f * alpha, 656914));
                } else {
                    EvolvedFxC.shard(d.dark(Tex.BEAM), p, tangent, sd, len, wid,
                            Draw.argb(0.75f * alpha, SPACE_BLACK));
                    EvolvedFxC.shard(d.add(Tex.BEAM), p, tangent, sd, len * 1.06f, wid * 1.2f,
                            Draw.argb((0.15f + 0.7f * glint * glint) * alpha, EDGE_WHITE));
                }
            }

            // before the burst: streaks pulled into the centre
            if (t < 0f) {
                // Before the burst, streaks fall into the centre from size away. A second point
                // 0.1 further on gives their direction.
                Paint.stream(time, 0.1f, 8f, 12f, (i, f, age) -> {
                    Vec3 from = c.add(Draw.dir(seed, i).scale(size));
                    float now = Draw.easeIn(f);
                    float ahead = Draw.easeIn(Math.min(1f, f + 0.1f));
                    Vec3 p = from.lerp(c, now);
                    Vec3 next = from.lerp(c, ahead);
                    if (inside && p.distanceTo(d.cam) < 1.2) return;
                    Paint.along(d, Tex.STREAK, true, p, next.subtract(p), 0.3f, 0.04f,
                            i % 3 == 0 ? STEEL : EDGE_WHITE, Draw.hump(f) * view);
                });
                // The pre-burst phase ends the frame here.
                return;
            }

            // the burst
            float b = Draw.ramp(t, 0f, 12f);
            // The flash shrinks over the burst, is smaller in first person and fades over 4 ticks.
            Paint.flash(d, c, (inside ? 0.6f : 1f) * (1f - 0.5f * b), EDGE_WHITE,
                    0.9f * (1f - Draw.ramp(t, 0f, 4f)) * EvolvedFxC.near(d, c, 1f, 2.5f));
            if (!inside) {
                EpicC.peak(d, c, t, 1.3f, STEEL, EvolvedFxC.near(d, c, 1f, 2.5f));
            }
            // Fragments fly out over 10 ticks and fade from 4 to 14.
            float fly = Draw.easeOut(Draw.ramp(t, 0f, 10f));
            float fa = 1f - Draw.ramp(t, 4f, 14f);
            if (fa > 0f) {
                // shell fragments spread evenly on a sphere (golden-angle spiral)
                for (int k = 0; k < SHELL; k++) {
                    // Fourteen fragment directions spread over a sphere by height and golden
                    // angle. Fragment 0 has y = 1 - 1/14 ≈ 0.93 and ring radius sqrt(1 - 0.86) ≈
                    // 0.37.
                    float y = 1f - 2f * (k + 0.5f) / SHELL;
                    float rr = Mth.sqrt(1f - y * y);
                    float ang = k * 2.39996f;
                    Vec3 u = new Vec3(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                    // Fragments start 2.4 to 3.9 out and move a further 0.7 × size. Any within 1.5
                    // of the camera is skipped.
                    Vec3 p = c.add(u.scale(2.4 + 1.5 * rand(k, 75) + size * 0.7 * fly));
                    if (p.distanceTo(d.cam) < 1.5) continue;
                    Vec3[] bb = EpicC.basis(u);
                    float spin = t * (0.15f + 0.2f * rand(k, 71)) + k;
                    // Each fragment spins in the plane perpendicular to its direction, using the
                    // basis from EpicC.basis.
                    Vec3 along = bb[0].scale(Mth.cos(spin)).add(bb[1].scale(Mth.sin(spin)));
                    Vec3 side = u.cross(along);
                    float len = 0.48f + 0.4f * rand(k, 72);
                    float wid = 0.14f + 0.1f * rand(k, 73);
                    // Glint follows how squarely the direction faces the camera.
                    float glint = (float) Math.abs(u.dot(EvolvedFxC.toCam(d, p)));
                    EvolvedFxC.shard(d.dark(Tex.BEAM), p, along, side, len, wid,
                            Draw.argb(0.85f * fa * view, SPACE_BLACK));
                    EvolvedFxC.shard(d.add(Tex.BEAM), p, along, side, len * 1.05f, wid * 1.05f,
                            Draw.argb((0.12f + 0.5f * glint) * fa * view, EDGE_WHITE));
                }
            }
            // A dark ring shrinks from 2.6 to 0.3 over 7 ticks after the burst.
            float snap = Draw.ramp(t, 0f, 7f);
            if (snap < 1f) {
                d.dark(Tex.RING_SOFT).sprite(c, 0.3f + 2.3f * (1f - Draw.easeIn(snap)), 0,
                        Draw.argb(0.75f * (1f - snap) * view, SPACE_BLACK));
            }
            // Sixteen streaks shoot outward 0.6 per tick. In first person any within 1.2 of the
            // camera is skipped.
            Paint.burst(t, 16, 10f, 1f, seed + 5L, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed + 5L, i);
                Vec3 p = c.add(dv.scale(0.5 + age * 0.6));
                if (inside && p.distanceTo(d.cam) < 1.2) return;
                Paint.along(d, Tex.STREAK, true, p, dv, 0.65f, 0.08f, i % 4 == 0 ? STEEL : EDGE_WHITE, 1f - f);
            });
        }
    }
}
