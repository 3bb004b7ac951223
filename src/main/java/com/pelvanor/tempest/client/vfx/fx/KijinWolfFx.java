/*
 * Draws the client-side effects for one creature's abilities: a black fireball charged in the hand
 * and then thrown, its landing burst, a dash and an eight-hit cut, a flame dome, a howl and a wind
 * storm. Each nested class builds on Effect (the fireball on Flyer). Its constructor starts
 * one-shot screen and shake cues, update fires events when age equals a fixed tick, and render
 * redraws the whole scene every frame from time(d), seed and the cue's fields. Apart from ground
 * patches and debris created once on first use, what is drawn follows only from those inputs. Two
 * shared helpers stack a dark pass under a glow for black flame, and two others place the hand and
 * palm from the entity's eye and view.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Bolt;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The Kijin wolf's effects: black flame, the Oboro dash and cut, the flare dome, the howl and the storm. */
final class KijinWolfFx {

    private KijinWolfFx() {
    }

    /** Its palette. */
    static final int BLACK = 0x0B0406;
    static final int EMBER = 0xC8A8FF;
    static final int SILVER = 0xF0EEFF;
    static final int HAZE = 0xDCD6F0;
    static final int STORM = 0x5A48E8;
    static final int STORM_LIGHT = 0x8A7AE8;
    static final int EDGE = 0x8A5AFF;
    static final int DOME_BODY = 0x1A1040;
    static final int DOME_LIGHT = 0x6A5AFF;
    static final int DOME_RIM = 0xF4F0FF;
    static final int LAVENDER = 0xB8A8FF;
    static final int UNDER = 0x140A2A;
    static final int SMOKE_DARK = 0x0C0A12;
    static final int HOT = 0xF4E8FF;
    static final int STEEL = 0x3A4458;
    static final int CYAN_FLASH = 0xC8F4FF;
    static final int SAKURA = 0xFFFFFF;
    static final int SAKURA_DEEP = 0xF4B8C8;
    static final int STORM_SKY = 0x0C1018;
    static final int STORM_CLOUD = 0x1C2028;
    static final int ASH = 0x8A8A90;
    static final int BOLT_GLOW = 0x7A9AFF;
    static final int HORN = 0xCFE6FF;
    static final int SQUALL = 0xCFEFFF;
    static final int PRESSURE = 0xE4E6EE;

    /** Frame rate of the black flame sprite animations. */
    static final float FLAME_FPS = 18F;

    /** A ball of black flame: a dark pass that darkens what is behind it, with the glow drawn on top. */
    static void blackFlame(Draw d, Vec3 p, float size, float yaw, int frame, float alpha) {
        // Nearly invisible or zero-sized balls return here, so callers can pass alphas that fade
        // to 0 or sizes scaled by 0 without extra checks.
        if (alpha <= 0.004F || size <= 0.001F) {
            return;
        }
        // The dark pass goes first and the glow second, with the same position, size, yaw and
        // frame, so the glow lines up with the dark shape under it. The dark layer is held at 95%
        // of the given alpha.
        d.dark(Tex.BLACK_FLAME_BALL)
                .sprite(p.x, p.y, p.z, size, size, yaw, Tex.BLACK_FLAME_BALL.frame(frame), Draw.argb(0.95F * alpha, 0xFFFFFF));

        d.top(Tex.BLACK_FLAME_BALL_GLOW)
                .sprite(p.x, p.y, p.z, size, size, yaw, Tex.BLACK_FLAME_BALL_GLOW.frame(frame), Draw.argb(alpha, 0xFFFFFF));
    }

    /** A standing tongue of black fire, base at {@code base}. */
    static void blackFlameUp(Draw d, Vec3 base, float width, float height, int frame, float alpha) {
        // Only alpha is checked here; a zero width or height still goes on to both draw calls.
        if (alpha <= 0.004F) {
            return;
        }
        d.dark(Tex.BLACK_FLAME)
                .upright(base.x, base.y, base.z, width, height, Tex.BLACK_FLAME.frame(frame), Draw.argb(0.95F * alpha, 0xFFFFFF));

        d.top(Tex.BLACK_FLAME_GLOW)
                .upright(base.x, base.y, base.z, width, height, Tex.BLACK_FLAME_GLOW.frame(frame), Draw.argb(alpha, 0xFFFFFF));
    }

    /** Where its hand is, held up by its head - pushed further in front of the camera when viewed from inside. */
    static Vec3 raisedHand(Draw d, Entity e, boolean inside) {
        // The hand is placed in a frame built from the eye, the view direction and a right vector
        // taken from the cross product of look and UP.
        Vec3 eye = e.getEyePosition(d.partialTick);
        Vec3 look = e.getViewVector(d.partialTick);
        Vec3 right = look.cross(Draw.UP);

        // When the entity looks almost straight up or down, look x UP is near zero and cannot be
        // normalized, so +X is used as the right vector instead.
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        // In first person the hand is pushed 1.10 forward, 0.55 right and 0.45 up so it stays in
        // front of the camera. From outside the offsets are 0.15 forward, 0.40 right and 0.60 up,
        // which keeps it close to the head.
        return eye.add(0.0, inside ? 0.45 : 0.60, 0.0).add(right.scale(inside ? 0.55 : 0.40)).add(look.scale(inside ? 1.10 : 0.15));
    }

    /** Where a spell leaves from - the palm, below the eyes, reaching where it aims. */
    static Vec3 palm(Draw d, Entity e, boolean inside) {
        Vec3 eye = e.getEyePosition(d.partialTick);
        Vec3 look = e.getViewVector(d.partialTick);
        Vec3 right = look.cross(Draw.UP);

        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        // Same frame as raisedHand, but below the eyes: in first person 0.35 down, 0.45 right and
        // 1.0 forward; from outside 0.30 down, 0.35 right and 0.55 forward.
        return eye.add(0.0, inside ? -0.35 : -0.30, 0.0).add(right.scale(inside ? 0.45 : 0.35)).add(look.scale(inside ? 1.0 : 0.55));
    }

    /** The black fireball: charged in the palm while {@code param} is negative, otherwise in flight. */
    static final class BlackFlame extends Flyer {

        BlackFlame(Vfx.CueS2C c) {
            super(c, 10);
        }

        @Override
        protected void render(Draw d) {
            // The cue's param selects the phase: a negative value draws the charge at the palm,
            // and zero or more draws the projectile in flight.
            if (param < 0) {
                charge(d);
                return;
            }
            flight(d);
        }

        private void charge(Draw d) {
            Entity e = entity();
            // The charge is drawn at the caster's palm, so nothing is drawn without an entity.
            if (e == null) {
                return;
            }
            float time = time(d);
            // Holds full strength until life, then fades to zero over the next 1.5 ticks; after
            // that the early return stops all drawing.
            float a = 1.0F - Draw.ramp(time, life, life + 1.5F);
            if (a <= 0.0F) {
                return;
            }
            boolean inside = viewedFromInside(d, e);
            Vec3 hand = palm(d, e, inside);
            float grow = Draw.easeOut(Draw.ramp(time, 0, life));
            float near = EvolvedFxB.nearFade(d, hand, 0.5F, 1.4F) * a * (inside ? 0.7F : 1.0F);
            // The ternary binds loosest, so in first person the size is a fixed 0.18. From outside
            // it grows from 0.25 to 0.70 as grow goes from 0 to 1.
            float s = inside ? 0.18F : 0.25F + 0.45F * grow;

            // Three overlapping balls with small seeded offsets, each 20% smaller than the one
            // before. The middle ball (k == 1) spins the other way so the cluster doesn't turn as
            // one.
            for (int k = 0; k < 3; k++) {
                Vec3 o = hand.add(signed(k, 1) * 0.08, 0.05 * k + signed(k, 2) * 0.08, signed(k, 3) * 0.08);
                blackFlame(d, o, s * (1.0F - 0.2F * k), rand(k, 4) * 6.0F + time * 0.2F * (k == 1 ? -1 : 1),
                        Paint.frame(Tex.BLACK_FLAME_BALL, time + k * 4, FLAME_FPS, true), near);
            }

            // Seven flame balls start 1.1 out along seeded directions and are pulled into the
            // hand, shrinking from 0.24 to 0.10 as f runs from 0 to 1.
            Paint.burst(time, 7, life, 1.5F, seed + 3, (i, f, age) -> {
                Vec3 q = hand.add(Draw.dir(seed + 3, i).scale(1.1 * (1.0F - Draw.easeIn(f))));
                blackFlame(d, q, 0.10F + 0.14F * (1.0F - f), rand(i, 5) * 6.0F, Paint.frame(Tex.BLACK_FLAME_BALL, age + i * 2, FLAME_FPS, true), Draw.hump(f) * EvolvedFxB.nearFade(d, q, 0.5F, 1.4F));
            });

            // Bolts are drawn only on even whole ticks. The end direction is seeded with seed +
            // (int) time, so each new even tick picks a new branch and the arc flickers instead of
            // sliding.
            if ((int) time % 2 == 0) {
                Vec3 to = hand.add(Draw.dir(seed + (int) time, 1).scale(0.45 + 0.30 * grow));
                EpicB.branchBolt(d, seed, (int) time, hand, to, 0.02F, EDGE, 0.7F * grow * near, true, 0, 0.3F);
            }

            // A wide soft glow at 1.8x the charge size, then a small hot core on top that grows
            // with the charge.
            d.add(Tex.GLOW).sprite(hand, s * 1.8F, 0, Draw.argb(0.3F * near, EDGE));
            d.top(Tex.GLOW_CORE).sprite(hand, s * 0.3F * grow, 0, Draw.argb(0.6F * grow * near, HOT));
        }

        private void flight(Draw d) {
            float time = time(d);
            float a = alive(d);
            Vec3 h = head(d);
            // The heading prefers the velocity, falls back to the cue's dir, and finally to +Z, so
            // a stopped or direction-less projectile still has a frame to orient the muzzle, swirl
            // and helix.
            Vec3 n = v.lengthSqr() > 1.0E-8 ? v.normalize()
                    : dir.lengthSqr() > 1.0E-8 ? dir.normalize() : new Vec3(0.0, 0.0, 1.0);
            Vec3[] pl = EpicB.basis(n);

            /* The muzzle: a ring of flames and a soft ring spreading from the launch point for the first ticks. */
            float muzzle = 1.0F - Draw.ramp(time, 0, 4);
            // The muzzle plays only for the first 4 ticks of flight. Its ring widens from 0.2 to
            // 0.9 while its flames shrink from 0.32 to 0.
            if (muzzle > 0.0F) {
                float near = EvolvedFxB.nearFade(d, pos, 0.9F, 2.0F);
                for (int k = 0; k < 5; k++) {
                    // Five flames are spaced a fifth of a full turn (2π) apart, each jittered by a
                    // seeded angle.
                    Vec3 o = EpicB.round(pos, pl[0], pl[1], 0.2F + 0.7F * (1.0F - muzzle), k * 6.2831855F / 5 + rand(k, 9));
                    blackFlame(d, o, 0.32F * muzzle, rand(k, 10) * 6.0F, Paint.frame(Tex.BLACK_FLAME_BALL, time + k * 3, FLAME_FPS, true), muzzle * near);
                }

                d.add(Tex.RING_SOFT).disc(pos, n, 0.3F + 1.2F * (1.0F - muzzle), 0, Tex.FULL, Draw.argb(0.35F * muzzle * near, EDGE));
            }

            // The same nine trail points are drawn twice: a dark streak 0.68 wide, then a wider
            // 0.84 additive one in EDGE. The scroll offsets differ so the two layers move against
            // each other.
            Vec3[] pts = trail(d, 9);
            EvolvedFxB.flameTrail(d, d.dark(Tex.FLAME_STREAK), pts, 0.68F, BLACK, 0.78F * a, -time * 0.4F);
            EvolvedFxB.flameTrail(d, d.add(Tex.FLAME_STREAK), pts, 0.84F, EDGE, 0.5F * a, -time * 0.55F + 0.4F);
            // After landing, the head, swirl, helix and halo are all skipped, and only the trail
            // and the fading path are left.
            if (!landed) {
                // The head is moved through SlimeFx.headClear before use, and every head-attached
                // element below uses this adjusted point.
                h = SlimeFx.headClear(level, h, v, 1.0F);

                for (int k = 0; k < 3; k++) {
                    Vec3 off = new Vec3(signed(k, 1) * 0.12, signed(k, 2) * 0.12, signed(k, 3) * 0.12);
                    blackFlame(d, h.add(off), 1.3F - k * 0.2F, rand(k, 4) * 6.0F + time * 0.1F * (k == 1 ? -1 : 1), Paint.frame(Tex.BLACK_FLAME_BALL, time + k * 5, FLAME_FPS, true), a);
                }

                /* The swirl: flames orbiting the head. */
                for (int k = 0; k < 3; k++) {
                    // Three flames a third of a turn apart orbit at radius 1 and 0.55 radians per
                    // tick. Each also bobs up to 0.25 back along the heading at half the orbit
                    // rate.
                    float ang = time * 0.55F + k * 6.2831855F / 3;
                    Vec3 o = EpicB.round(h, pl[0], pl[1], 1.0F, ang).add(n.scale(-0.25 * Mth.sin(ang * 0.5F)));
                    blackFlame(d, o, 0.4F, ang, Paint.frame(Tex.BLACK_FLAME_BALL, time * 1.3F + k * 4, FLAME_FPS, true), 0.9F * a);
                }

                /* The helix trailing behind it. */
                Vec3 tail = h.subtract(n.scale(2.6));
                // The two helices are half a turn apart (k * PI). Each is drawn as a dark strand
                // and then a slightly wider additive EDGE strand, starting 2.6 behind the head.
                for (int k = 0; k < 2; k++) {
                    float phase = k * Mth.PI - time * 0.6F;
                    EpicB.helix(d.dark(Tex.FLAME_STREAK), tail, n, 0.45F, 0.12F, 2.6F, 1.3F, phase, 14, 0.2F, Draw.argb(0.8F * a, BLACK), time * 0.5F);
                    EpicB.helix(d.add(Tex.FLAME_STREAK), tail, n, 0.45F, 0.12F, 2.6F, 1.3F, phase, 14, 0.26F, Draw.argb(0.35F * a, EDGE), time * 0.5F);
                }

                /* A dark halo and a glow around the head, with a hot core. */
                d.alpha(Tex.GLOW).sprite(h, 2.0F, 0, Draw.argb(0.38F * a, UNDER));
                // The additive glow (2.4) is drawn after the 2.0 alpha-blended dark halo, so it
                // lies over it as a lighter rim.
                d.add(Tex.GLOW).sprite(h, 2.4F, 0, Draw.argb(0.45F * a, EDGE));
                // The hot core is faded by nearFade, so it dims when the camera is close to the
                // head.
                d.top(Tex.GLOW_CORE).sprite(h, 0.4F, 0, Draw.argb(0.85F * a * EvolvedFxB.nearFade(d, h, 0.9F, 2.0F), HOT));
            }

            /* The path: a thinning string of flames and sparks. */
            for (int i = 1; i < path.size(); i++) {
                // k is the fraction along the recorded path. With a 10-point path, i = 5 gives k =
                // 0.5: a ball of size 0.35 at half alpha, raised 0.125. The raise grows toward the
                // end of the path.
                float k = (float) i / path.size();
                Vec3 p = path.get(i).add(0, k * 0.25, 0);
                blackFlame(d, p, 0.7F * (1.0F - k), rand(i, 5) * 6.0F, Paint.frame(Tex.BLACK_FLAME_BALL, time + i * 3, FLAME_FPS, true), a * (1.0F - k));

                // Sparks go only at even path indices, scattered up to 0.3 sideways and lifted 0.3
                // to 1.1 as k grows.
                if (i % 2 == 0) {
                    Vec3 e = p.add(signed(i, 6) * 0.3, 0.3 + k * 0.8, signed(i, 7) * 0.3);
                    d.add(Tex.SPARK).sprite(e, 0.07F, 0, Draw.argb(a * (1.0F - k) * EvolvedFxB.nearFade(d, e, 0.8F, 2.0F), EMBER));
                }
            }
        }
    }

    /** Where the fireball lands: a column of black flame, flames left burning, scorch, smoke, embers and ash. */
    static final class BlackFlameBurst extends Effect {

        /**
         * Ground sample under the burst, filled on the first render that has a level and then
         * reused, so the surface is sampled only once.
         */
        private Ground.@Nullable Patch patch;
        @Nullable
        private Debris chips;

        BlackFlameBurst(Vfx.CueS2C c) {
            super(c);
            // These screen, shake and linger cues start once, when the effect is built, rather
            // than once per frame.
            Screen.burst(HOT).at(pos, 24).strength(0.42F).time(0, 1, 0).play();
            Screen.flash(0xE8E0FF).at(pos, 12).strength(0.25F).time(0, 1, 3).play();
            Screen.fov(-3).at(pos, 24).time(0, 0, 5).play();
            Screen.gloom(0x07040C).at(pos, 24).strength(0.35F).time(2, 18, 14).play();
            Shake.add(pos, 0.8F, 10);
            Shake.kick(pos, new Vec3(0, -1, 0), 1.7F, 6);
            EpicA.linger(pos.add(0, -0.35, 0), size * 0.9F, 7, seed)
                    .decal(Tex.SCORCH, 0x0A0612, 0.8F, 8)
                    .cracks(Tex.CRACK_GLOW, EDGE, 0.6F)
                    .motes(Tex.SPARK, true, EMBER, 12, 0.08F, 0.05F, 0.9F)
                    .smoke(0x2A1A40, 6, 0.4F)
                    .play();
        }

        @Override
        protected void update() {
            // The impact point is recomputed each tick from the landing, and damage-like smite
            // runs only on tick 1. Passing -1 as the last argument where other effects pass their
            // entityId means no entity is set apart here.
            Vec3 hitAt = landing().clear(pos, 0.8F);
            if (age == 1) {
                EpicA.smite(level, hitAt, 1.5, 2, -1);
            }
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.8F);
            float time = time(d);
            float r = size * 1.3F;
            Vec3 ground = hitAt.add(0.0, -0.35, 0.0);
            // patch and chips are created together in this one branch, so chips stays null exactly
            // as long as patch does.
            if (patch == null && level != null) {
                patch = Ground.sample(level, ground, r * 1.3F, 12);
                chips = new Debris(level, ground, seed, 18, 0.22F, 0.46F, 0.17F);
            }

            // The impact and the short bloom use the ground point, 0.35 below the hit point. The
            // bloom fades linearly over the first 3 ticks.
            EpicB.darkImpact(d, ground, time, r * 1.4F, EDGE, HOT, 1.0F);
            if (time < 3) {
                EpicA.bloom(d, ground.add(0, 0.6, 0), 0.6F, EDGE, 1.0F - time / 3);
            }

            /* The column: dark flame rising where the ball hit. */
            float erupt = Draw.easeOut(Draw.ramp(time, 0, 2)) * (1.0F - Draw.easeIn(Draw.ramp(time, 6, 12)));
            if (erupt > 0.01F) {
                // Sizes are scaled by r / 2.6, so a size of 2 (r = 2.6) gives the base numbers:
                // column height up to 1.8 and radius 0.55. The extra 0.3 keeps a stub as erupt
                // goes to zero.
                float ch = 1.5F * r / 2.6F * erupt + 0.3F;
                float cr = 0.55F * r / 2.6F;
                d.alpha(Tex.BEAM).tube(ground, Draw.UP, ch, cr, cr * 0.35F, 16, 3, 0.46F, 0.08F, 0.0F, 1.0F, Draw.argb(0.85F * erupt, 0x0A0612), Draw.argb(0.5F * erupt, 0x0A0612), 0.0F);
                d.add(Tex.FLAME_STREAK).tube(ground, Draw.UP, ch * 1.05F, cr * 1.15F, cr * 0.4F, 16, 3, time * 0.1F, 2.0F, -time * 0.15F, 1.0F, Draw.argb(0.5F * erupt, 0x8A6CFF), Draw.argb(0.2F * erupt, 0x8A6CFF), 0.6F);
            }

            // Three tall tongues at small seeded offsets, each narrower and shorter than the last.
            // Their height follows erupt, so they rise and sink with the column.
            for (int k = 0; k < 3; k++) {
                Vec3 base = ground.add(signed(k, 20) * 0.25, 0, signed(k, 21) * 0.25);
                blackFlameUp(d, base, (0.7F - k * 0.12F) * r / 2.6F, (3.4F - k * 0.6F) * r / 2.6F * erupt,
                        Paint.frame(Tex.BLACK_FLAME, time + k * 5, FLAME_FPS, true), erupt);
            }

            // Nine balls fly out to 0.45 r and rise 0.6 while growing from 0.5 to 1.4 times the
            // size scale. Their alpha falls as 1 - f.
            Paint.burst(time, 9, 18, 2, seed, (i, f, age) -> {
                Vec3 p = hitAt.add(Draw.dir(seed, i).scale(r * 0.45 * Draw.easeOut(f))).add(0, f * 0.6, 0);
                blackFlame(d, p, (0.5F + 0.9F * Draw.easeOut(f)) * r / 2.6F, rand(i, 1) * 6.0F,
                        Paint.frame(Tex.BLACK_FLAME_BALL, age, FLAME_FPS, true), 1.0F - f);
            });

            if (chips != null) {
                chips.draw(d, time, 1.0F);
            }

            /* Flames left burning on the ground. */
            float burn = Draw.window(time, 3, 7, life - 10, life);
            // Ten fires stay burning, fading in over ticks 3 to 7 and out over the last 10 ticks
            // of life. Taking the square root of the seeded fraction spreads them across the disc
            // of radius 0.75 r instead of bunching them at the centre.
            for (int k = 0; k < 10; k++) {
                float ang = rand(k, 2) * 6.2831855F;
                float dist = r * 0.75F * Mth.sqrt(rand(k, 3));
                double bx = ground.x + Mth.cos(ang) * dist, bz = ground.z + Mth.sin(ang) * dist;
                // With a ground patch, each fire sits on the sampled surface at (bx, bz). Without
                // one, it sits on a flat plane 0.05 above the ground point.
                Vec3 base = patch != null ? patch.on(bx, bz, 0.02) : new Vec3(bx, ground.y + 0.05, bz);
                blackFlameUp(d, base, 0.35F + 0.15F * rand(k, 4), 0.9F + 0.7F * rand(k, 5),
                        Paint.frame(Tex.BLACK_FLAME, time + k * 4, FLAME_FPS, true), burn);
            }

            // The scorch lasts the whole life, while the glowing cracks run to 60% of life in
            // EDGE. Both use the same rand(0, 6) rotation so they overlap.
            EpicB.scar(d, patch, Tex.SCORCH, false, ground, size * 0.95F, rand(0, 6) * 6, time, 0, 3, life, 0xFFFFFF, 0.8F);
            EpicB.scar(d, patch, Tex.CRACK_GLOW, true, ground, size * 0.8F, rand(0, 6) * 6, time, 1, 2, life * 0.6F, EDGE, 0.55F);
            EpicB.smoke(d, seed + 5, ground, time, 3, life - 8, r * 0.5F, 2.6F, 0x2A1A40, 0.5F);
            EpicB.embers(d, seed + 6, ground, time, 2, life - 6, r * 0.7F, 2.4F, 0.07F, EMBER, 0.9F);
            EpicB.ash(d, seed + 7, ground, time, 4, life, r * 0.7F, 2.2F, 0.7F, false);
        }
    }

    /** The Oboro dash: after-images along the path, a cut line and petals. */
    static final class OboroDash extends Effect {

        OboroDash(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            // Both ends are lifted 1 block, so the beam, cut and petals run at about body height
            // from the start to pos + dir.
            Vec3 a = pos.add(0, 1, 0), b = pos.add(dir).add(0, 1, 0);
            Entity e = entity();

            /* After-images along the dash, facing the dash direction. */
            if (e != null && dir.lengthSqr() > 0.25) {
                // Converts the dash direction into a yaw in degrees with atan2(-x, z), so the
                // after-images face along the dash.
                float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
                for (int k = 1; k <= 3; k++) {
                    // Images at a quarter, half and three quarters of the way start at alpha 0.25,
                    // 0.1875 and 0.125 and all fade out over the first 3 ticks. Dashes shorter
                    // than 0.5 (lengthSqr <= 0.25) draw none.
                    float al = 0.25F * (1.0F - Draw.ramp(time, 0, 3)) * (1.0F - 0.25F * (k - 1));
                    Afterimages.ghost(d, e, pos.add(dir.scale(k / 4.0)), yaw, 0xE8E4F0, al);
                }
            }

            /* The body of the dash: a beam between the points that fades over the life. */
            d.add(Tex.BEAM).line(a, b, 0.4F * (1.0F - t), Tex.FULL, false, Draw.argb(0.2F * (1.0F - t), HAZE), Draw.argb(0.35F * (1.0F - t), HAZE));

            /* The cut line: a dark edge under a silver one. */
            float line = 1.0F - Draw.ramp(time, 0, 4);
            // The dark steel edge is 0.12 wide, under a 0.09 silver line. Both fade out over the
            // first 4 ticks, well before the beam finishes fading over the full life.
            d.alpha(Tex.CUT_MARK).line(a, b, 0.12F, Tex.FULL, true, Draw.argb(0.6F * line, STEEL), Draw.argb(0.6F * line, STEEL));
            d.add(Tex.CUT_MARK).line(a, b, 0.09F, Tex.FULL, true, Draw.argb(line, SILVER), Draw.argb(line, SILVER));

            /* Petals along the line. */
            Paint.burst(time, 10, 14, 1.5F, seed, (i, f, age) -> {
                // Each petal starts at a seeded point along the line, circles out to radius 0.5 as
                // f grows, and sinks by 0.3 over its life.
                Vec3 p = a.lerp(b, rand(i, 2)).add(Mth.cos(age * 0.4F + i) * 0.5 * f, -0.4 + 0.9 * rand(i, 3) - 0.3 * f, Mth.sin(age * 0.4F + i) * 0.5 * f);
                EpicB.flutter(d, Tex.PETAL, false, p, 0.1F, age, i, i % 3 == 0 ? SAKURA_DEEP : SAKURA, (1.0F - f) * EvolvedFxB.nearFade(d, p, 0.8F, 2.0F));
            });
        }
    }

    /** One hit of the Oboro cut; hit index {@code param}, and the last hit (7 or more) reveals every cut at once. */
    static final class OboroCut extends Effect {

        /** Where hit i's blade appears: height along the body, offset across it, and angle. */
        private static final float[] HEIGHT = {0.90F, 0.80F, 0.70F, 0.66F, 0.66F, 0.55F, 0.55F, 0.45F};
        /**
         * Offsets across are multiplied by twice the body width in spot, so 0.20 on a 0.6-wide
         * body gives 0.24.
         */
        private static final float[] ACROSS = {0.0F, 0.0F, -0.15F, 0.20F, -0.20F, 0.20F, -0.20F, 0.0F};
        /**
         * The angles are also used, indexed by cut number, to orient the eight cuts shown together
         * on the last hit.
         */
        private static final float[] ANGLE = {0.10F, -0.35F, 0.80F, -0.90F, 1.05F, 2.60F, 0.50F, 1.45F};

        /** Where cut i shows on the last hit: height along the body and offset across it. */
        private static final float[] REVEAL_H = {0.95F, 0.82F, 0.70F, 0.68F, 0.55F, 0.52F, 0.40F, 0.36F};
        /**
         * Scaled by the body width, but never less than 0.6, so thin bodies still spread the cuts
         * apart.
         */
        private static final float[] REVEAL_X = {0.0F, 0.15F, -0.45F, 0.45F, -0.40F, 0.40F, -0.30F, 0.30F};

        private final boolean last;

        OboroCut(Vfx.CueS2C c) {
            super(c);
            // param is rounded, so 6.6 already counts as the last hit, while 6.4 is hit 6.
            last = Math.round(param) >= 7;
            if (last) {
                // Only the last hit freezes and silences the target and plays the flash, lines,
                // FOV and petal linger. Ordinary hits set none of these cues.
                HitStop.freeze(entityId, 3);
                Screen.flash(0xE8F8FF).at(pos, 24).strength(0.65F).time(0, 1, 3).play();
                Screen.burst(CYAN_FLASH).at(pos, 24).strength(0.55F).time(0, 1, 0).play();
                HitStop.quiet(entityId, 8);
                Screen.lines(0).at(pos, 24).strength(0.75F).time(0, 3, 4).play();
                Screen.fov(-5).at(pos, 24).time(1, 0, 7).play();
                Shake.add(pos, 1.3F, 10);
                Shake.kick(pos, new Vec3(0, -1, 0), 2, 8);
                EpicA.linger(pos.add(0, -0.9, 0), 1.8F, 6, seed)
                        .motes(Tex.PETAL, false, SAKURA_DEEP, 12, 0.11F, 0.003F, 0.9F)
                        .play();
            }
        }

        @Override
        protected int tail() {
            // The last hit keeps drawing 26 extra ticks, the same figure at which its blood seam
            // finishes fading. Other hits keep only 2.
            return last ? 26 : 2;
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.5F);
            Entity e = entity();
            float time = time(d);
            // Without an entity, the body is taken as 1.8 tall and 0.6 wide, with its feet 0.9
            // below the hit point.
            Vec3 feet = e == null ? hitAt.add(0, -0.9, 0) : feet(e, d, hitAt);
            float h = e == null ? 1.8F : e.getBbHeight();
            float w = e == null ? 0.6F : e.getBbWidth();
            // The index is clamped to 0..7 to match the eight-entry tables. For example, param 3.4
            // rounds to 3: height 0.66 h, across +0.20, angle -0.90.
            int index = Mth.clamp(Math.round(param), 0, 7);
            Vec3 mid = feet.add(0, h * 0.6, 0);
            Vec3 toCam = EvolvedFxB.toCam(d, mid);
            Vec3[] pl = EpicB.basis(toCam);
            // The cut frame comes from basis(toCam), so every cut line is laid out facing the
            // camera.
            Vec3 at = spot(feet, pl, h, w, index);

            if (!last) {
                // The sparkle and cut mark fade over 3 ticks. The sparkle keeps a minimum size of
                // 0.05 through the fade.
                float glint = 1.0F - Draw.ramp(time, 0, 3);
                d.top(Tex.SPARKLE).sprite(at, 0.25F * glint + 0.05F, ANGLE[index], Draw.argb(0.8F * glint * EvolvedFxB.nearFade(d, at, 0.8F, 2.0F), SILVER));
                // Half length is 10% of body height but at least 0.2, so a 1.8-tall body uses 0.2
                // and a 4-tall one uses 0.4.
                cut(d, at, pl, ANGLE[index], Math.max(0.2F, h * 0.1F), 0.06F, 0.5F * glint);

                Paint.burst(time, 3, 6, 0.5F, seed, (i, f, age) -> {
                    Vec3 p = at.add(Draw.dir(seed, i).scale(0.15 + f * 0.6));
                    d.add(Tex.SPARK).sprite(p, 0.05F, 0, Draw.argb((1.0F - f) * EvolvedFxB.nearFade(d, p, 0.8F, 2.0F), SILVER));
                });
                return;
            }

            /* The last hit: every cut shows at once in front of the body, then turns into a blood seam. */
            float show = Draw.window(time, 0, 0.3F, 5, 9);
            // The seam fades in over ticks 4 to 6 while the clean cuts are still fading out (5 to
            // 9), so each cut turns into a seam instead of blinking off.
            float seam = Draw.window(time, 4, 6, 18, 26);
            // The reveal is moved toward the camera by 0.6 of the body width plus 0.15 (0.51 for a
            // 0.6-wide body), so it draws in front of the model.
            Vec3 front = toCam.scale(w * 0.6 + 0.15);
            Vec3 side = pl[0].multiply(1, 0, 1);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();

            // Cut k uses reveal position k and hit k's own angle, so the reveal repeats each
            // blade's slant.
            for (int k = 0; k < 8; k++) {
                Vec3 c = feet.add(0, h * REVEAL_H[k], 0).add(side.scale(REVEAL_X[k] * Math.max(0.6F, w))).add(front);
                cleanCut(d, c, pl, ANGLE[k], 0.3F, show);
                bloodSeam(d, c, pl, ANGLE[k], 0.3F, seam);
            }

            d.add(Tex.GLOW).sprite(mid.add(front), 0.5F, 0, Draw.argb(0.25F * Draw.window(time, 0, 0.3F, 1, 4), 0x9FE8FF));
            Paint.burst(time, 14, 9, 1, seed, (i, f, age) -> {
                Vec3 p = mid.add(Draw.dir(seed, i).scale(0.3 + f * 1.4));
                d.add(Tex.SPARK).sprite(p, 0.07F, 0, Draw.argb((1.0F - f) * EvolvedFxB.nearFade(d, p, 0.8F, 2.0F), SILVER));
            });
            petals(d, mid, time, 0.5F, 40, 2.6F);
        }

        /** Hit k's blade position, in the camera-facing frame of the body. */
        private static Vec3 spot(Vec3 feet, Vec3[] pl, float h, float w, int k) {
            // The camera-facing side axis is flattened to horizontal so cuts spread level across
            // the body. It falls back to +X when the camera looks straight down.
            Vec3 side = pl[0].multiply(1, 0, 1);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();

            // Example: h = 1.8, w = 0.6, k = 4 gives 1.19 above the feet and 0.24 to the negative
            // side.
            return feet.add(0, h * HEIGHT[k], 0).add(side.scale(ACROSS[k] * w * 2));
        }

        /** The clean edge the blade left: a dark seam with a light lip. */
        private static void cleanCut(Draw d, Vec3 c, Vec3[] pl, float ang, float halfLen, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            // The cut direction is a point on the unit circle in the camera plane: cos(ang) along
            // pl[0] plus sin(ang) along pl[1].
            Vec3 along = pl[0].scale(Mth.cos(ang)).add(pl[1].scale(Mth.sin(ang)));
            Vec3 a = c.subtract(along.scale(halfLen)), b = c.add(along.scale(halfLen));
            // Three layers: a dark alpha-blended seam (0.11), a wider additive blue-white glow
            // (0.13), and a thin bright core drawn on top (0.06).
            d.alpha(Tex.BEAM).line(a, b, 0.11F, Tex.FULL, false, Draw.argb(0.8F * alpha, 0x101828), Draw.argb(0.8F * alpha, 0x101828));
            d.add(Tex.BEAM).line(a, b, 0.13F, Tex.FULL, false, Draw.argb(0.4F * alpha, 0x9FE8FF), Draw.argb(0.4F * alpha, 0x9FE8FF));
            d.top(Tex.BEAM_CORE).line(a, b, 0.06F, Tex.FULL, false, Draw.argb(alpha, SAKURA), Draw.argb(alpha, SAKURA));
        }

        /** The red seam the cut leaves, with a drop of blood under it. */
        private void bloodSeam(Draw d, Vec3 c, Vec3[] pl, float ang, float halfLen, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            Vec3 along = pl[0].scale(Mth.cos(ang)).add(pl[1].scale(Mth.sin(ang)));
            // The seam spans 90% of the clean cut's length, so it stays inside the cut it
            // replaces.
            Vec3 a = c.subtract(along.scale(halfLen * 0.9)), b = c.add(along.scale(halfLen * 0.9));
            d.alpha(Tex.BEAM).line(a, b, 0.05F, Tex.FULL, false, Draw.argb(0.9F * alpha, 0x6A0010), Draw.argb(0.9F * alpha, 0x6A0010));
            // The drop hangs 0.12 to 0.16 below the cut's centre, and the extra drop varies with
            // |sin(3 ang)|, so each cut's drop sits at its own height.
            d.alpha(Tex.BLOOD_DROP).sprite(c.add(0, -0.12 - 0.04 * Math.abs(Mth.sin(ang * 3)), 0), 0.06F, 0, Draw.argb(alpha, SAKURA));
        }

        /** A single hit's cut mark: a dark edge under a silver one. */
        private static void cut(Draw d, Vec3 c, Vec3[] pl, float ang, float halfLen, float halfW, float alpha) {
            // Marks shorter than 0.02 each way are skipped along with near-invisible ones. The
            // lower limit of 0.2 in the caller keeps ordinary hits above this.
            if (alpha <= 0.004F || halfLen <= 0.02F) {
                return;
            }
            Vec3 along = pl[0].scale(Mth.cos(ang)).add(pl[1].scale(Mth.sin(ang)));
            Vec3 a = c.subtract(along.scale(halfLen)), b = c.add(along.scale(halfLen));
            d.alpha(Tex.CUT_MARK).line(a, b, halfW * 1.25F, Tex.FULL, true, Draw.argb(0.7F * alpha, STEEL), Draw.argb(0.7F * alpha, STEEL));
            d.add(Tex.CUT_MARK).line(a, b, halfW, Tex.FULL, true, Draw.argb(alpha, SILVER), Draw.argb(alpha, SILVER));
        }

        /** A burst of petals from a point, drifting and falling. */
        private void petals(Draw d, Vec3 c, float time, float start, int count, float reach) {
            // The burst starts start ticks late (0.5 for the last hit). Its seed includes count,
            // so bursts of different sizes don't share directions.
            Paint.burst(time - start, count, 30, 2, seed + 31 + count, (i, f, age) -> {
                Vec3 out = Draw.dir(seed + 31 + count, i);
                // Petals reach their full distance by f = 0.4 (f * 2.5 is capped at 1), then sway
                // sideways and fall by 1.4 f², so 1.4 blocks at the end.
                Vec3 p = c.add(out.scale(reach * Draw.easeOut(Math.min(1.0F, f * 2.5F))))
                        .add(Mth.sin(age * 0.25F + i) * 0.35, -1.4 * f * f, Mth.cos(age * 0.22F + i) * 0.35);
                // Alpha stays full until f = 0.7 and then falls to zero by the end of the petal's
                // life.
                EpicB.flutter(d, Tex.PETAL, false, p, 0.15F, age, i, i % 3 == 0 ? SAKURA_DEEP : SAKURA, (1.0F - Draw.ramp(f, 0.7F, 1.0F)) * EvolvedFxB.nearFade(d, p, 0.9F, 2.0F));
            });
        }
    }

    /** The hell flare: an orb raised in the hand, thrown at 7, a dome of black flame from 12, collapsing at 66 and
     *  blasting at 70, followed by smoke, ash and scorch. */
    static final class HellFlare extends Effect {

        /**
         * Phase ticks: the orb leaves the hand at 7, the dome forms at 12, shrinks from 66 and
         * blasts at 70. render and update both key off these numbers.
         */
        private static final float THROW = 7;
        private static final float DOME = 12;
        private static final float COLLAPSE = 66;
        private static final float BLAST = 70;

        private Ground.@Nullable Patch patch;

        HellFlare(Vfx.CueS2C c) {
            super(c);
            // Both cues are given a start of 12 ticks (the first time argument), matching when the
            // dome forms.
            Screen.vignette(0).at(pos, 48).strength(0.42F).time(12, 50, 20).play();
            Screen.gloom(0x05040C).at(pos, 48).strength(0.5F).time(12, 54, 30).play();
        }

        @Override
        protected void update() {

            /* A heat haze around the caster as it raises the orb. */
            if (age == 1) {
                Entity caster = entity();
                if (caster != null) {
                    Screen.haze(0.25F).at(caster.position(), 8).time(1, 5, 2).play();
                }
            }

            if (age == THROW) {
                Screen.fov(3).at(pos, 40).time(1, 0, 5).play();
            }

            /* The dome forms: a freeze, a flash, and every living thing inside it flashes white. */
            if (age == 12) {
                // Everything freezes for 4 ticks at the moment the dome forms. update tests the
                // literal 12 here, which is the value of DOME.
                HitStop.freezeAll(4);
                Screen.flash(0xE8E0FF).at(pos, 48).strength(0.82F).time(0, 2, 5).play();
                Screen.burst(0xFFFFFF).at(pos, 48).strength(0.6F).time(0, 1, 0).play();
                Screen.lines(0).at(pos, 48).strength(0.8F).time(0, 3, 5).play();

                if (level != null) {
                    // The query box is a cube of half-size size around pos, and the filter cuts it
                    // down to a sphere of radius size. The caster (entityId) and dead entities are
                    // left out.
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(size, size, size),
                            e -> e.isAlive() && e.getId() != entityId && e.position().distanceTo(pos) <= size)) {
                        HitStop.white(e.getId(), 2);
                    }
                }
                Screen.fov(7).at(pos, 48).time(1, 2, 8).play();
                Shake.add(pos, 1.8F, 16);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.8F, 9);
            }

            /* The blast. */
            if (age == BLAST) {
                Screen.invert().at(pos, 48).play();
                Screen.burst(HOT).at(pos.add(0, 1, 0), 48).strength(0.6F).after(1).time(0, 1, 0).play();
                Screen.fov(-8).at(pos, 48).time(0, 1, 9).play();
                Shake.add(pos, 2.2F, 18);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.5F, 9);
                // The lasting scorch is placed at the landing point when the landing is on a
                // floor, and otherwise at the effect's position.
                EpicA.linger(landing().floor() ? landing().point() : pos, size, 9, seed)
                        .decal(Tex.SCORCH, 0x07040C, 0.85F, 20)
                        .cracks(Tex.CRACK_GLOW, EDGE, 0.7F)
                        .motes(Tex.SPARK, true, EMBER, 18, 0.09F, 0.06F, 0.9F)
                        .smoke(0x0C0A12, 8, 0.45F)
                        .play();
            }
        }

        @Override
        protected int tail() {
            return 26;
        }

        /** Whether the dome is cut off at the floor. */
        private boolean domed() {
            // The same floor test as the blast linger. Its result is passed to every shell and
            // sphere call.
            return landing().floor();
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Vec3 c = pos;
            float R = size;
            Vec3 heart = c.add(0, 1, 0);

            /* The world darkens while the orb charges, and further while the dome stands. */
            EpicB.darkenWorld(d, c, 0.45F * Draw.ramp(time, 0, DOME) + 0.30F * Draw.window(time, DOME, DOME + 4, COLLAPSE, COLLAPSE + 14), 0x06040C);

            // The orb is drawn up to one tick past DOME, so it overlaps the swelling shells for a
            // tick.
            if (time < DOME + 1) {
                orb(d, entity(), heart, time);
            }

            /* The bright shells and ring swelling out as the dome forms. */
            float swell = Draw.ramp(time, DOME - 0.5F, DOME + 3);
            // The swell runs from 11.5 to 15 and is drawn only while strictly between 0 and 1: two
            // fading shells, a flash and a ground ring growing to R as swell rises.
            if (swell > 0.0F && swell < 1.0F) {
                float k = Draw.easeOut(swell);
                EpicB.shell(d.add(Tex.BEAM), c, R * k * 1.05F, domed(), Draw.argb(0.55F * (1.0F - swell), 0xF0E8FF), 0.6F);
                EpicB.shell(d.add(Tex.BEAM), c, R * k * 1.06F, domed(), Draw.argb(0.7F * (1.0F - swell), DOME_RIM), 1.0F);
                Paint.flash(d, heart, 1.2F, 0xF0E8FF, 0.9F * (1.0F - swell));
                d.add(Tex.RING_SOFT).ground(c.add(0, 0.06, 0), R * k, 0, Draw.argb(0.6F * (1.0F - swell), LAVENDER));
            }

            // The dome is drawn from 12 until just before 70; its own shrink from 66 brings the
            // radius down to zero by then.
            if (time >= DOME && time < BLAST) {
                dome(d, c, R, time);
            }

            /* Collapse: a ring closing in and streaks drawn into the centre. */
            float in = Draw.ramp(time, COLLAPSE - 2, COLLAPSE + 6);
            // The collapse runs from 64 to 72. The ground ring closes from 1.1 R to zero, and its
            // alpha rises and falls over that span.
            if (in > 0.0F && in < 1.0F) {
                d.add(Tex.RING_SHARP).ground(c.add(0, 0.08, 0), R * 1.1F * (1.0F - Draw.easeIn(in)), 0, Draw.argb(0.85F * Draw.hump(in), EDGE));

                // Thirty streaks start on a slightly flattened shell of radius 1.05 R (y is scaled
                // by 0.6) and are pulled into the heart, each pointing toward the centre.
                Paint.burst(time - (COLLAPSE - 2), 30, 6, 2, seed + 7, (i, f, age) -> {
                    Vec3 from = heart.add(Draw.dir(seed + 7, i).multiply(1, 0.6, 1).scale(R * 1.05));
                    Vec3 p = from.lerp(heart, Draw.easeIn(f));
                    Paint.along(d, Tex.STREAK, true, p, heart.subtract(from), 0.8F * (1.0F - 0.6F * f), 0.14F, LAVENDER, Draw.hump(f));
                });
            }

            // Everything from here on starts at 68, two ticks before the blast, and keeps drawing
            // after it.
            if (time >= BLAST - 2) {
                float pinch = Draw.window(time, BLAST - 2, BLAST, BLAST + 1, BLAST + 7);
                // The collapsed point starts shrinking at 68, 1.4 across. By 76 it and its flame
                // are gone.
                float last = 1.0F - Draw.ramp(time, BLAST - 2, BLAST + 6);

                /* The point everything collapsed into, with a dark pull around it and a flash. */
                blackFlame(d, heart, 1.4F * last, time * 0.3F, Paint.frame(Tex.BLACK_FLAME_BALL, time, FLAME_FPS, true), last);
                float pull = 1.0F - Draw.ramp(time, BLAST - 2, BLAST + 4);
                if (pull > 0.0F) {
                    d.alpha(Tex.GLOW).sprite(heart, R * 1.6F * pull + 0.4F, 0, Draw.argb(0.75F * pull, 0x07040C));
                }

                Paint.flash(d, heart, 0.4F + 0.8F * pinch, HOT, pinch);

                /* The aftermath: smoke, ash and embers. */
                EpicB.smoke(d, seed + 9, c, time, BLAST, BLAST + 14, R * 0.6F, 3.4F, 0x0C0A12, 0.6F);
                EpicB.ash(d, seed + 13, c, time, BLAST, BLAST + 22, R * 1.1F, 6.0F, 0.9F, true);
                EpicB.embers(d, seed + 10, c, time, BLAST - 1, BLAST + 16, R * 0.8F, 3.5F, 0.08F, EMBER, 1.0F);

                // Sampled lazily, only once the blast part is reached, at radius 1.2 R around the
                // centre.
                if (patch == null && level != null) {
                    patch = Ground.sample(level, c, R * 1.2F, 14);
                }
                // The scorch fades in from 68 and stays until life + 26, while the glowing cracks
                // fade out over the 22 ticks after the blast.
                EpicB.scar(d, patch, Tex.SCORCH, false, c, R * 1.1F, 0, time, BLAST - 2, 2, life + 26, 0xFFFFFF, 0.85F);
                EpicB.scar(d, patch, Tex.CRACK_GLOW, true, c, R * 0.9F, rand(0, 11) * 6, time, BLAST, 1, BLAST + 22, EDGE, 0.8F * (1.0F - Draw.ramp(time, BLAST, BLAST + 22)));
            }
        }

        /** The orb: grown in the raised hand, then thrown in an arc to the dome's centre. */
        private void orb(Draw d, @Nullable Entity caster, Vec3 heart, float time) {
            // In first person the held orb is drawn smaller (see s and core below) and the release
            // flash is 0.6 instead of 1.0.
            boolean inside = viewedFromInside(d, caster);
            /* Without a caster, the orb starts above the centre. */
            Vec3 hand = caster == null ? heart.add(0, 4, 0) : raisedHand(d, caster, inside);
            // grow rises over ticks 0 to 7 while the orb is held. fly runs from 0 at 7 to 1 at 12,
            // the flight to the heart.
            float grow = Draw.easeOut(Draw.ramp(time, 0, THROW));
            float fly = Draw.ramp(time, THROW, THROW + 5);
            // The arc is 1.2 × sin(π·fly) above the straight line: 0 at both ends and 1.2 at fly =
            // 0.5. easeIn makes the orb start slowly from the hand.
            Vec3 p = hand.lerp(heart, Draw.easeIn(fly)).add(0, Mth.sin(fly * Mth.PI) * 1.2, 0); /* an arc on the way down */
            // The 0.45 shrink applies only in first person and only while held (fly <= 0); once
            // thrown, the full size is used.
            float s = (0.6F + 1.15F * grow) * (inside && fly <= 0 ? 0.45F : 1.0F);
            float core = (0.30F + 0.32F * grow) * (inside && fly <= 0 ? 0.45F : 1.0F);
            float near = EvolvedFxB.nearFade(d, p, 0.5F, 1.4F);
            int frame = Paint.frame(Tex.BLACK_FLAME_BALL, time, FLAME_FPS, true);

            // fly is exactly 0 until THROW, so this branch covers the whole hold.
            if (fly <= 0) {
                /* Held: flames drawn into the orb and small bolts around it. */
                Paint.burst(time, 8, THROW, 2, seed + 3, (i, f, age) -> {
                    Vec3 q = p.add(Draw.dir(seed + 3, i).scale(1.6 * (1.0F - Draw.easeIn(f))));
                    blackFlame(d, q, 0.12F + 0.20F * (1.0F - f), rand(i, 4) * 6.0F, Paint.frame(Tex.BLACK_FLAME_BALL, age + i * 2, FLAME_FPS, true), Draw.hump(f) * EvolvedFxB.nearFade(d, q, 0.5F, 1.4F));
                });

                // Two bolts on even ticks, with the seed advancing per tick so the branches
                // change. Their length follows the orb size (0.9 s + 0.2).
                if ((int) time % 2 == 0) {
                    for (int k = 0; k < 2; k++) {
                        Vec3 to = p.add(Draw.dir(seed + (int) time, k).scale(0.9 * s + 0.2));
                        EpicB.branchBolt(d, seed + k, (int) time, p, to, 0.025F, EDGE, 0.7F * grow * near, true, 0, 0.3F);
                    }
                }
            } else {
                /* In flight: a short trail of flames behind the orb along the arc. */
                for (int k = 1; k <= 5; k++) {
                    // Trail samples lag the orb by 0.06 of the flight each. At fly = 0.1, only the
                    // first sample (0.04) is drawn; the second would be at -0.02 and stops the
                    // loop.
                    float back = fly - k * 0.06F;

                    if (back <= 0) {
                        break;
                    }
                    Vec3 q = hand.lerp(heart, Draw.easeIn(back)).add(0, Mth.sin(back * Mth.PI) * 1.2, 0);
                    blackFlame(d, q, s * (1.0F - k * 0.15F), rand(k, 5) * 6.0F, frame + k, (1.0F - k * 0.17F) * EvolvedFxB.nearFade(d, q, 0.5F, 1.4F));
                }
            }

            /* The orb itself: a dark core under black flame, a glow and a hot centre. */
            EpicB.shell(d.dark(Tex.BEAM), p, core, false, Draw.argb(0.95F * near, 0x07040C), 0.0F);
            // The flame ball goes over the dark shell, whose radius (core) is about half the flame
            // size, so the centre reads as solid black.
            blackFlame(d, p, s, time * 0.25F, frame, near);
            d.add(Tex.GLOW).sprite(p, s * 1.9F, 0, Draw.argb(0.4F * near, EDGE));
            d.top(Tex.GLOW_CORE).sprite(p, s * 0.32F, 0, Draw.argb(0.8F * near, HOT));

            /* A flash at the hand on release. */
            float rel = 1.0F - Draw.ramp(time, THROW, THROW + 3);
            // rel is 1 at THROW and 0 by THROW + 3. The time check stops this flash from showing
            // while rel is 1 before the throw.
            if (time >= THROW && rel > 0.0F) {
                Paint.flash(d, hand, inside ? 0.6F : 1.0F, HOT, 0.8F * rel * EvolvedFxB.nearFade(d, hand, 0.6F, 1.6F));
            }
        }

        /** The dome: flames and helices inside, rising sparks and ash, a dark shell, a flame wall and a bright rim,
         *  with bolts crawling over it. */
        private void dome(Draw d, Vec3 c, float R, float time) {
            // easeOutBack is used so the dome can overshoot a little before settling at R. The
            // radius is multiplied by (1 - shrink) during the collapse.
            float grow = Draw.easeOutBack(Draw.ramp(time, DOME, DOME + 5));
            float shrink = Draw.easeIn(Draw.ramp(time, COLLAPSE, COLLAPSE + 4));
            float r = R * grow * (1.0F - shrink);
            // heat pulses between 0.5 and 1.0 and climbs up to 2.0 as shrink goes to 1. Alphas
            // that could pass 1 because of it are capped with Math.min.
            float heat = 0.75F + 0.25F * Mth.sin(time * 0.5F) + shrink;
            // Skips the whole dome while the radius is tiny, both at the very start and at the end
            // of the collapse.
            if (r <= 0.05F) {
                return;
            }

            /* Glow on the floor and inside, and flames standing on the floor. */
            d.add(Tex.GLOW).ground(c.add(0, 0.05, 0), r * 1.05F, 0, Draw.argb(0.3F * heat, LAVENDER));
            d.add(Tex.GLOW).sprite(c.add(0, r * 0.35, 0), r * 1.4F, 0, Draw.argb(0.22F * heat, LAVENDER));
            // Nine flames turn slowly (0.02 rad per tick). The square root of the seeded value
            // spreads them over the floor disc within 0.75 r rather than near the centre.
            for (int k = 0; k < 9; k++) {
                float ang = rand(k, 2) * 6.2831855F + time * 0.02F, dist = r * 0.75F * Mth.sqrt(rand(k, 3));
                Vec3 base = c.add(Mth.cos(ang) * dist, -0.1, Mth.sin(ang) * dist);
                // Flames get shorter toward the edge: at dist = 0.75 r the factor is 0.625, so a
                // flame is at most about 0.47 r tall there.
                float hgt = (0.35F + 0.4F * rand(k, 4)) * r * (1 - dist / r * 0.5F);
                blackFlameUp(d, base, 0.18F * r + 0.15F, hgt, Paint.frame(Tex.BLACK_FLAME, time + k * 3.3F, FLAME_FPS, true), 0.95F);
            }

            /* Three helices of dark flame turning inside the shell. */
            for (int k = 0; k < 3; k++) {
                // The three helices are a third of a turn apart. Their strand width (0.35 r / R +
                // 0.1) thins as the dome shrinks.
                float phase = k * Mth.TWO_PI / 3 + time * 0.15F;
                EpicB.helix(d.dark(Tex.FLAME_STREAK), c, Draw.UP, r * 0.75F, r * 0.2F, r * 0.9F, 1.2F, phase, 16, 0.35F * r / R + 0.1F, Draw.argb(0.8F, BLACK), time * 0.3F);
                EpicB.helix(d.add(Tex.FLAME_STREAK), c, Draw.UP, r * 0.75F, r * 0.2F, r * 0.9F, 1.2F, phase, 16, 0.42F * r / R + 0.1F, Draw.argb(0.45F * heat, EDGE), time * 0.3F);
            }

            /* Ash and sparks rising inside. */
            EpicB.ash(d, seed + 12, c, time, DOME, COLLAPSE, r * 0.7F, r * 0.9F, 0.8F, false);

            // A steady stream of sparks from DOME + 4 until COLLAPSE. They rise to 0.7 r as f goes
            // from 0 to 1, lower toward the wall, and drift around as f adds to their angle.
            Paint.stream(time, 0.5F, DOME + 4, COLLAPSE, (i, f, age) -> {
                float az = rand(i, 5) * 6.2831855F + f * 2, rr = r * (0.3F + 0.5F * rand(i, 6));
                Vec3 p = c.add(Mth.cos(az) * rr, r * (0.1F + 0.6F * f) * (1 - rr / r * 0.6F), Mth.sin(az) * rr);
                d.add(Tex.SPARK).sprite(p, 0.08F, 0, Draw.argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.8F, 2.0F), EMBER));
            });

            /* The dark shell, the flame wall with its glow, an energy layer and the bright rim. */
            EpicB.shell(d.alpha(Tex.BEAM), c, r, domed(), Draw.argb(0.3F + 0.55F * shrink, DOME_BODY), 0.5F * (1 - shrink));
            // Layers sit at r × 1.005, 1.01, 1.02 and 1.03 so the flame wall, its glow, the energy
            // layer and the rim stack outward without overlapping the dark shell.
            d.dark(Tex.FLAME_WALL).sphere(c, r * 1.005F, 10, 28, domed(), 0.0F, 4.0F, time * 0.02F, 2.0F, Draw.argb(0.45F, 0xFFFFFF), 0.0F);
            d.top(Tex.FLAME_WALL_GLOW).sphere(c, r * 1.01F, 10, 28, domed(), 0.0F, 4.0F, time * 0.02F, 2.0F, Draw.argb(Math.min(1, 0.45F * heat), 0xFFFFFF), 0.0F, true);
            d.add(Tex.ENERGY).sphere(c, r * 1.02F, 10, 28, domed(), -time * 0.005F, 3, time * 0.004F, 2.0F, Draw.argb(0.3F * heat, DOME_LIGHT), 0.75F);
            EpicB.shell(d.add(Tex.BEAM), c, r * 1.03F, domed(), Draw.argb(Math.min(1, 0.6F + 0.4F * shrink), DOME_RIM), 1.0F);

            /* Bolts from the rim up the inside of the shell, in two of every three ticks. */
            if (r > 0.8F && (int) time % 3 < 2) {
                // Bolts are skipped while the dome is under 0.8 across, and on one tick out of
                // every three.
                for (int k = 0; k < 3; k++) {
                    // The seed changes only every 3 ticks (time / 3), so a bolt's ends stay in
                    // place within each group of ticks, while the bolt call gets the tick itself.
                    long s = seed + (long) (time / 3) * 7 + k;
                    // Each bolt starts on the rim (r × 1.01, up to 0.25 r high) and ends further
                    // in and higher (0.85 r out, 0.4 r to 0.85 r up). Both ends come from
                    // horizontal seeded directions.
                    Vec3 a0 = c.add(Draw.dir(s, 1).multiply(1, 0, 1).normalize().scale(r * 1.01).add(0, r * 0.25 * Draw.rand(s, 2, 1), 0));
                    Vec3 a1 = c.add(Draw.dir(s, 3).multiply(1, 0, 1).normalize().scale(r * 0.85).add(0, r * (0.4 + 0.45 * Draw.rand(s, 4, 1)), 0));
                    EpicB.branchBolt(d, s, (int) time, a0, a1, 0.035F, LAVENDER, 0.7F, false, 2, 0.25F);
                }
            }
        }
    }

    /** The howl: air drawn into the mouth, then a pressure wave out from it at tick 4, rings, a shockwave and
     *  streaks pressed into the ground. */
    static final class Howl extends Effect {

        /**
         * The tick on which the wave goes out; update fires its cues on it and render times every
         * phase from it.
         */
        private static final float HOWL = 4;
        private static final int RING_EDGE = 0x6A58C8;

        Howl(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // All screen, shake, smite and linger cues fire once on tick 4. Smite passes entityId,
            // which the other effects use to refer to the caster.
            if (age == HOWL) {
                Screen.burst(PRESSURE).at(pos, 24).strength(0.36F).time(0, 1, 0).play();
                Screen.fov(-3).at(pos, 20).time(1, 1, 6).play();
                Screen.vignette(0x000000).at(pos, 20).strength(0.25F).time(1, 4, 8).play();
                Screen.radial(0.25F).at(pos, 20).time(0, 2, 5).play();
                Shake.add(pos, 1.1F, 12);
                Shake.kick(pos, EpicA.DOWN, 1.5F, 6);
                EpicA.smite(level, pos, size, 2, entityId);
                EpicA.linger(pos, size * 0.6F, 4, seed)
                        .smoke(0x8A8478, 8, 0.3F)
                        .aftershock(PRESSURE, 0.4F)
                        .play();
            }
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // feet(e, d, pos) gives the ground point. Without an entity, the head is put at 0.85
            // of a 1.5 height.
            Vec3 at = feet(e, d, pos);
            float h = e == null ? 1.5F : e.getBbHeight();

            boolean inside = viewedFromInside(d, e);
            Vec3 head = e == null ? at.add(0, h * 0.85, 0) : e.getEyePosition(d.partialTick);
            Vec3 look = e == null ? new Vec3(0, 0, 1) : e.getViewVector(d.partialTick);
            // In first person the mouth is 1.2 ahead of the eyes instead of 0.5, so the streaks
            // gathering into it land in front of the camera.
            Vec3 mouth = inside ? head.add(look.scale(1.2)) : head.add(look.scale(0.5));

            /* The world darkens around the howl; before it, air streaks into the mouth and dust gathers. */
            EpicB.darkenWorld(d, at, 0.3F * Draw.window(time, HOWL - 1, HOWL + 1, 10, life + 8), 0x0A0A12);
            // The gathering is drawn until HOWL + 2 and fades from HOWL, overlapping the first
            // wave for two ticks.
            float go = 1.0F - Draw.ramp(time, HOWL, HOWL + 2);
            if (go > 0.0F) {
                Paint.burst(time, 12, 5, 0.5F, seed + 2, (i, f, age) -> {
                    Vec3 from = mouth.add(Draw.dir(seed + 2, i).scale(3));
                    Vec3 p = from.lerp(mouth, Draw.easeIn(f));
                    Paint.along(d, Tex.STREAK, true, p, mouth.subtract(from), 0.3F, 0.05F, PRESSURE, 0.7F * Draw.hump(f) * go * EvolvedFxB.nearFade(d, p, 1, 2.5F));
                });

                EpicB.dustRing(d, seed + 3, at, time, 0, HOWL + 1, size * 0.5F, 1.2F, 10, 0x8A8478, 0.35F);
            }

            // Everything after this is timed from the howl; before tick 4 only the gathering is
            // drawn.
            float since = time - (HOWL);
            if (since < 0) {
                return;
            }

            /* Two waves of streaks out from the mouth, flattened toward the horizontal. */
            for (int wave = 0; wave < 2; wave++) {
                // Two bursts of 24 streaks, the second 4 ticks after the first, each with its own
                // seed.
                long ws = seed + 10 + wave;
                Paint.burst(since - wave * 4, 24, 9, 1.5F, ws, (i, f, age) -> {
                    // Scaling y by 0.45 flattens the spread. A direction that becomes too short is
                    // skipped before normalizing, which avoids dividing by a near-zero length.
                    Vec3 out = Draw.dir(ws, i).multiply(1, 0.45, 1);

                    if (out.lengthSqr() < 1.0E-4) {
                        return;
                    }
                    out = out.normalize();
                    Vec3 p = mouth.add(out.scale(0.8 + size * Draw.easeOut(f)));
                    Paint.along(d, Tex.STREAK, true, p, out, 1.5F, 0.07F, PRESSURE, 0.8F * (1 - f) * EvolvedFxB.nearFade(d, p, 1.2F, 2.8F));
                });
            }
            // Three flat rings start 2 ticks apart, each 0.1 lower than the last, and spread from
            // 0.6 to 0.6 + 0.8 size over 9 ticks. Rings are skipped before they start and after
            // they end.
            for (int k = 0; k < 3; k++) {
                float wv = Draw.ramp(since, k * 2, k * 2 + 9);

                if (wv <= 0.0F || wv >= 1.0F) {
                    continue;
                }
                float r = 0.6F + size * 0.8F * Draw.easeOut(wv);
                d.add(Tex.RING_SOFT).flat(mouth.add(0, -0.1 * k, 0), r, 0, Draw.argb(0.45F * (1 - wv), PRESSURE));
                d.add(Tex.RING_SHARP).flat(mouth.add(0, -0.1 * k, 0), r, 0, Draw.argb(0.3F * (1 - wv), RING_EDGE));
            }

            /* The wave's front as an upright half-arc, drawn only while the camera is outside it. */
            float sh = Draw.easeOut(Draw.ramp(since, 0, 10));
            // This subtracts HOWL from since as well, so the arc fades between since 4 and 11,
            // which is time 8 to 15.
            float shA = 1.0F - Draw.ramp(since, HOWL, HOWL + 7);
            float rr = size * sh;
            // Drawn only while the arc is over 0.5 and the camera is more than 5% outside its
            // radius, so the camera never sits inside the half-arc.
            if (shA > 0.0F && rr > 0.5F && d.cam.distanceTo(at) > rr * 1.05) {
                Vec3 tc = EvolvedFxB.toCam(d, at);
                Vec3 side = EvolvedFxB.flat(tc.cross(Draw.UP).lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : tc.cross(Draw.UP));
                Vec3 upr = side.cross(tc).normalize();
                // up is flipped to point upward, so the arc from 0 to π always draws the upper
                // half of the front.
                if (upr.y < 0) {
                    upr = upr.reverse();
                }

                float al = 0.5F * shA * EvolvedFxB.nearFade(d, at, rr * 1.05F, rr * 1.4F);
                d.add(Tex.BEAM).arc(at, side, upr, rr - 0.12F, rr, 0.0F, 0.0F, Mth.PI, 48, 0.46F, 0.54F, Draw.argb(al, PRESSURE), Draw.argb(al, PRESSURE));
            }

            /* The shockwave on the ground and the dust it pushes out. */
            float g = Draw.ramp(since, 0, 12);
            Paint.shockwave(d, at, size * Draw.easeOut(g), 0, PRESSURE, 0.75F * (1 - g));
            EpicB.dustRing(d, seed + 6, at, time, HOWL, HOWL + 8, 1.0F, size * 0.85F, 16, 0x8A8478, 0.5F);

            /* Streaks pressed into the ground around it. */
            float flat = Draw.window(time, HOWL, HOWL + 6, life, life + 14);
            if (flat > 0.0F) {
                // reach starts at 1 and grows to 1 + 0.8 size over 8 ticks.
                float reach = 1 + size * 0.8F * Draw.easeOut(Draw.ramp(since, 0, 8));
                for (int k = 0; k < 28; k++) {
                    float ang = k * Mth.TWO_PI / 28 + 0.1F * signed(k, 7);
                    Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                    float r0 = 0.8F + 0.6F * rand(k, 8), r1 = reach * (0.6F + 0.4F * rand(k, 9));

                    // A streak whose outer end hasn't passed its inner one is skipped. At since =
                    // 0, reach is 1, so r1 is at most 1.0 against r0 of at least 0.8, and most
                    // streaks wait until the front has spread.
                    if (r1 <= r0) {
                        continue;
                    }
                    Vec3 a0 = at.add(out.scale(r0)).add(0, 0.03, 0), a1 = at.add(out.scale(r1)).add(0, 0.03, 0);
                    EpicB.flatStreak(d.alpha(Tex.STREAK), a0, a1, Draw.UP, 0.12F, Draw.argb(0.4F * flat, 0x2A3418), Draw.argb(0.0F, 0x2A3418));
                }
            }
        }
    }

    /** The death storm: a howl, then from tick 10 three wind wolves circling, a sleet wall, lightning striking every
     *  9 ticks and the scorches it leaves. */
    static final class DeathStorm extends Effect {

        /**
         * FORM is the tick the storm forms and the first strike falls. FUNNELS sets how many
         * circling funnels and wind wolves there are. SCORCHES sets how many past strikes keep a
         * visible mark.
         */
        private static final float FORM = 10;
        private static final int FUNNELS = 3;
        private static final int WIND_LIGHT = 0xBCE7E8;
        private static final int WIND_SHADOW = 0x688D9B;
        private static final int SCORCHES = 6;

        /**
         * One debris set per funnel, created lazily in render once the storm has formed.
         */
        private final Debris[] torn = new Debris[FUNNELS];

        DeathStorm(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(0x3A4652).at(pos, 56).strength(0.3F).time(10, 50, 30).play();
            Screen.vignette(0x1A2430).at(pos, 48).strength(0.25F).time(10, 48, 20).play();
        }

        @Override
        protected void update() {
            // At FORM, everything freezes for 3 ticks, with a squall flash and a strong kick.
            if (age == FORM) {
                HitStop.freezeAll(3);
                Screen.burst(SQUALL).at(pos, 48).strength(0.5F).time(0, 1, 0).play();
                Screen.lines(SAKURA).at(pos, 40).strength(0.7F).time(0, 3, 5).play();
                Screen.fov(7).at(pos, 48).time(2, 4, 8).play();
                Shake.add(pos, 1.8F, 16);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.6F, 9);
            }
            // A small shake every 6 ticks while the storm runs.
            if (age > FORM && age < life && age % 6 == 0) {
                Shake.add(pos, 0.6F, 6);
            }
            /* A lightning strike every 9 ticks, at the point the render draws the bolt. */
            if (age >= FORM && age < life && (age - FORM) % 9 == 0) {
                Entity e = entity();
                // The strike index is (age - FORM) / 9: ticks 10, 19, 28 give strikes 0, 1, 2. The
                // centre is the entity's position if there is one.
                Vec3 g = strikePoint(e != null ? e.position() : pos, (int) (age - FORM) / 9);

                Screen.burst(SQUALL).at(g, 28).strength(0.4F).time(0, 1, 0).play();
                Shake.kick(g, EpicA.DOWN, 1.5F, 5);
                EpicA.smite(level, g, 1.6, 2, entityId);
                EpicA.scorch(g, 1.2F, 5, seed + age, SQUALL)
                        .motes(Tex.SPARK, true, SQUALL, 6, 0.07F, 0.03F, 0.9F)
                        .crackle()
                        .play();
            }
            // The closing crack and smoke play once, on the tick equal to life.
            if (age == life) {
                EpicA.linger(pos, size * 0.6F, 6, seed + 3)
                        .decal(Tex.CRACK, 0x2A2638, 0.55F, 10)
                        .smoke(0x2A2638, 8, 0.3F)
                        .play();
            }
        }

        @Override
        protected int tail() {
            return 24;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            boolean inside = viewedFromInside(d, e);
            // mass darkens the world from tick 0 through formation. a brings the storm's own
            // elements in from FORM - 2 to FORM + 6, and both fade after life.
            float mass = Draw.window(time, 0, FORM, life, life + 18);
            float a = Draw.window(time, FORM - 2, FORM + 6, life, life + 12);
            EpicB.darkenWorld(d, at, 0.35F * mass, 0x3A4652);

            howl(d, e, time, inside);
            sleetWall(d, at, time, a);

            /* Dust gathering while the storm forms. */
            if (time < FORM + 4) {
                EpicB.dustRing(d, seed + 1, at, time, 0, FORM + 4, size * 0.9F, 1.5F, 16, 0x2A2638, 0.55F);
            }
            d.add(Tex.GUST).ground(at.add(0, 0.1, 0), 3.5F * a, time * 0.3F, Draw.argb(0.4F * a, WIND_LIGHT));

            // Funnel k's wolf is drawn first, then its debris, which is created on the first frame
            // at or after FORM using that funnel's position at FORM.
            for (int k = 0; k < FUNNELS; k++) {
                windWolf(d, at, k, time, a);

                /* Each funnel starts carrying debris once the storm has formed. */
                if (time >= FORM && torn[k] == null && level != null) {
                    torn[k] = new Debris(level, funnelBase(at, k, FORM), seed + 60 + k, 7, 0.16F, 0.5F, 0.17F);
                }
                if (torn[k] != null) {
                    // Each funnel's debris clock starts k ticks after FORM, so the three sets
                    // don't lift in step.
                    torn[k].draw(d, time - FORM - k, 1);
                }
            }

            lightning(d, at, time, a);
            scorches(d, at, time);
            sleet(d, at, time, a);

            /* Debris and dust when the storm ends, and the crack it leaves. */
            EpicB.debris(d, seed + 20, at, time - life, 14, 0.18F, 0.25F, 0.1F, 0.2F, 16);
            // The end dust and debris are timed from life, so they appear as the storm stops.
            EpicB.dustRing(d, seed + 21, at, time, life, 16, 2, size * 0.7F, 16, 0x2A2638, 0.45F);
            // The crack fades in from FORM and lasts until life + 24, matching the lasting crack
            // decal played at the end.
            EpicB.scar(d, Tex.CRACK, false, at, size * 0.55F, rand(0, 22) * 6, time, FORM, 6, life + 24, 0xFFFFFF, 0.7F);
        }

        /** The howl: three rings spreading out from the head. */
        private void howl(Draw d, @Nullable Entity e, float time, boolean inside) {
            // The rings start at the entity's eye, so there is no howl without an entity.
            if (e == null) {
                return;
            }
            Vec3 head = e.getEyePosition(d.partialTick);
            for (int k = 0; k < 3; k++) {
                // Three ground rings start 2.2 ticks apart, each 0.3 lower, and spread from 0.6 to
                // 9.6 over 8 ticks. They are half as strong in first person.
                float w = Draw.ramp(time, 1 + k * 2.2F, 9 + k * 2.2F);
                if (w <= 0.0F || w >= 1.0F) {
                    continue;
                }
                float r = 0.6F + 9.0F * Draw.easeOut(w);
                float al = 0.5F * (1.0F - w) * (inside ? 0.5F : 1.0F);
                Vec3 c = head.add(0, -0.3 * k, 0);
                d.alpha(Tex.RING_SOFT).ground(c, r * 1.02F, 0, Draw.argb(0.4F * al, STORM_SKY));
                d.add(Tex.RING_SOFT).ground(c, r, 0, Draw.argb(al, ASH));
            }
        }

        /** Funnel k's ground position at {@code time}, circling the centre. */
        private Vec3 funnelBase(Vec3 at, int k, float time) {
            // Funnels start a third of a turn apart, plus a seeded angle, and circle at 0.11 rad
            // per tick. Passing an earlier time gives an earlier point on the same path.
            float ang = k * Mth.TWO_PI / FUNNELS + rand(k, 30) + time * 0.11F;
            // The radius is a seeded 4.5 to 7, with a slow wobble of ±0.6.
            float r = 4.5F + 2.5F * rand(k, 31) + 0.6F * Mth.sin(time * 0.07F + k);
            return at.add(Mth.cos(ang) * r, 0, Mth.sin(ang) * r);
        }

        /** One wind wolf: a bounding ribbon following the funnel's past path, with a glowing head and eyes. */
        private void windWolf(Draw d, Vec3 at, int k, float time, float a) {
            // Each wolf fades in 0.6 ticks after the one before it, using the same FORM - 2 to
            // FORM + 4 window.
            float grow = Draw.easeOut(Draw.ramp(time, FORM - 2 + k * 0.6F, FORM + 4 + k * 0.6F));
            float al = a * grow;
            if (al <= 0.004F) {
                return;
            }

            // The ribbon is sampled at 22 points, from the head (s = 0) to the tail (s = 1).
            int n = 22;
            Vec3[] pts = new Vec3[n], under = new Vec3[n];
            float[] w = new float[n], along = new float[n];
            int[] body = new int[n], light = new int[n];
            for (int i = 0; i < n; i++) {
                // Each point is where the funnel was at an earlier time, up to 12 ticks back once
                // grown, so the body follows the funnel's own path.
                float s = (float) i / (n - 1), back = time - s * 12 * grow;
                Vec3 p = funnelBase(at, k, back);
                float bound = Mth.sin(back * 0.35F + k * 2.1F);
                pts[i] = p.add(0, 1.2 + 0.5 * bound * (1 - 0.5F * s), 0);
                under[i] = pts[i].add(0, -0.12, 0);
                // Width swells from the head to a peak and thins to a tip. s = 0 gives about 0.45,
                // s = 1/3 gives about 0.74, and from s = 0.75 on only the 0.05 floor is left.
                w[i] = 0.80F * (float) Math.pow(Mth.sin(Math.min(1.0F, s * 1.2F + 0.1F) * Mth.PI), 0.6) * (1 - 0.4F * s) + 0.05F;
                along[i] = s * 3 - time * 0.3F;
                float f = al * EvolvedFxB.nearFade(d, pts[i], 1.5F, 4.0F);
                body[i] = Draw.argb(0.55F * f, WIND_SHADOW);
                light[i] = Draw.argb(0.85F * f * (1 - 0.4F * s), WIND_LIGHT);
            }
            // The shadow ribbon, 0.12 lower, gets its own copy of the widths, so the two ribbon
            // calls don't share one width array.
            d.alpha(Tex.WIND).ribbon(under, n, Arrays.copyOf(w, n), body, along, true);
            d.add(Tex.WIND).ribbon(pts, n, w, light, along, true);

            // The head is pushed ahead of the first point by 0.6 of the first segment. pts[0] -
            // pts[1] points forward, since pts[0] is the newest position.
            Vec3 head = pts[0].add(pts[0].subtract(pts[1]).scale(0.6));
            float ha = al * EvolvedFxB.nearFade(d, head, 1.5F, 4.0F);
            d.alpha(Tex.GLOW).sprite(head, 0.8F, 0, Draw.argb(0.4F * ha, WIND_SHADOW));
            d.add(Tex.GLOW).sprite(head, 0.7F, 0, Draw.argb(0.45F * ha, WIND_LIGHT));
            /* Two eyes at the head. */
            EpicB.eyePair(d, head.add(0, 0.08, 0), 0.12F, 1.0F, 0xE8FCFF, 0.9F * ha);
        }

        /** The sleet wall around the storm: a dark curtain and a light sheet. */
        private void sleetWall(Draw d, Vec3 at, float time, float a) {
            if (a <= 0.004F) {
                return;
            }

            // The wall's radius grows from 5.6 to 8 as the storm forms. The sleet below is spread
            // over the same 8-block radius.
            float g = Draw.easeOut(Draw.ramp(time, FORM - 2, FORM + 6));
            float r = 8.0F * (0.7F + 0.3F * g);
            // Faded by the camera's distance from a point 2 above the centre, so the wall thins as
            // the camera comes inside it.
            float al = a * g * EvolvedFxB.nearFade(d, at.add(0, 2, 0), r * 0.9F, r * 1.2F);
            if (al <= 0.004F) {
                return;
            }

            d.alpha(Tex.WIND).tube(at, Draw.UP, 7, r, r + 1, 48, 4, time * 0.06F, 5.0F, -time * 0.2F, 2.0F, Draw.argb(0.3F * al, 0x2A323E), Draw.argb(0.1F * al, 0x2A323E), 1.2F);
            d.add(Tex.WIND).tube(at, Draw.UP, 7, r + 0.1F, r + 1.1F, 48, 4, time * 0.08F + 0.4F, 5.0F, -time * 0.25F, 2.0F, Draw.argb(0.3F * al, 0xDCE8F4), Draw.argb(0.05F * al, 0xDCE8F4), 1.2F);
        }

        /** Sleet driven at one shared slant, and rocks lifted around the funnels. */
        private void sleet(Draw d, Vec3 at, float time, float a) {
            // One slant for all sleet. Its length is about 1.146, so falling 8.5 along it drops
            // about 7.4, taking streaks from 7.5 up to near the ground.
            Vec3 drive = new Vec3(0.5, -1.0, 0.25).normalize();
            Paint.stream(time - FORM, 0.12F, FORM + 2, life - FORM, (i, f, age) -> {
                float ang = rand(i, 2) * 6.2831855F, dist = 8 * Mth.sqrt(rand(i, 3));
                // The square root of the seeded value spreads the sleet over the 8-block disc.
                Vec3 p = at.add(Mth.cos(ang) * dist, 7.5, Mth.sin(ang) * dist).add(drive.scale(f * 8.5));
                float al = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5F);
                if (al > 0.004F) {
                    Paint.along(d, Tex.STREAK, true, p, drive, 0.6F, 0.03F, 0xDCE8F4, 0.6F * al);
                }
            });
            Paint.stream(time - FORM, 0.5F, 30, life - FORM, (i, f, age) -> {
                // Rocks cycle through the funnels by i % FUNNELS, using each funnel's position 1.5
                // ticks ago. They are lifted up to 1.4 and fall back as f hump-shapes.
                Vec3 base = funnelBase(at, i % FUNNELS, time - 1.5F), p = base.add(signed(i, 5) * 0.8, 0.2 + 1.2 * Draw.hump(f), signed(i, 6) * 0.8);
                float al = a * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1, 2.5F);
                if (al > 0.004F) {
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.12F + 0.08F * rand(i, 4), age * 0.2F, EpicB.BARE_ROCK[i % EpicB.BARE_ROCK.length], 0xFFFFFF, al);
                }
            });
        }

        /** One strike per 9 ticks from above a funnel to its strike point, then a small branch on another funnel. */
        private void lightning(Draw d, Vec3 at, float time, float a) {
            if (a <= 0.004F || time < FORM) {
                return;
            }

            // strike is the current strike index and phase is the tick within its 9-tick cycle.
            // Both are measured from FORM, like the scheduling in update.
            int strike = (int) ((time - FORM) / 9);
            float phase = time - FORM - strike * 9;
            long s = seed + strike * 17;
            // The funnel for each strike comes from a seed tied to that strike, so strikePoint
            // makes the same choice for the same strike.
            int k = (int) (Draw.rand(s, 0, 1) * FUNNELS);
            Vec3 near = funnelBase(at, k, time);

            // The main bolt is drawn only for the first 1.2 ticks of each cycle, fading linearly
            // from 0.8 a to zero.
            if (phase <= 1.2F) {
                Vec3 ground = strikePoint(at, strike);
                // The bolt starts 9 above the chosen funnel's current position, jittered up to 2
                // sideways, and ends at the strike point fixed for this strike.
                Vec3 top = near.add(0, 9, 0).add(Draw.signed(s, 3, 1) * 2.0F, 0, Draw.signed(s, 4, 1) * 2.0F);
                float ang = Draw.rand(s, 1, 1) * 6.2831855F;
                float f = 0.8F * a * (1 - phase / 1.2F);
                Bolt.strike(d, s, strike * 2, top, ground, 1.0F, 0.09F, SQUALL, f, false);
                Paint.flash(d, ground.add(0, 0.4, 0), 1.5F, SQUALL, 0.8F * f);
                EpicA.bloom(d, ground.add(0, 0.4, 0), 0.5F, SQUALL, f);
                d.add(Tex.CRACK_GLOW).ground(ground.add(0, 0.05, 0), 1.6F, ang, Draw.argb(0.75F * f, SQUALL));
            } else if (phase < 3.0F) {
                /* A small branch on a different funnel. */
                int j = (k + 2) % FUNNELS;
                // With three funnels, (k + 2) % 3 is never k: funnel 0 branches on 2, 1 on 0, and
                // 2 on 1. The branch is shown between phase 1.2 and 3.
                Vec3 b = funnelBase(at, j, time);
                float y0 = 1.5F + 5 * Draw.rand(s, 5, 1);
                EpicB.branchBolt(d, s + 3, (int) time, b.add(0.5, y0, 0), b.add(-0.6, y0 + 1.6, 0.4), 0.03F, SQUALL, 0.7F * a, false, 1, 0.35F);
            }
        }

        /** The ground point strike {@code strike} hits - shared by the bolt, the scorch and the damage. */
        private Vec3 strikePoint(Vec3 at, int strike) {
            // The seed and funnel choice match lightning(), so the same strike index always picks
            // the same funnel and offset.
            long s = seed + strike * 17;
            int k = (int) (Draw.rand(s, 0, 1) * FUNNELS);
            // The funnel is sampled at the strike's own tick, not the current time, so the point
            // stays fixed while the scorch lingers. It depends only on seed, strike and centre, so
            // update and render agree when given the same centre.
            Vec3 near = funnelBase(at, k, FORM + strike * 9);
            float ang = Draw.rand(s, 1, 1) * 6.2831855F, off = 0.8F + 1.5F * Draw.rand(s, 2, 1);
            return near.add(Mth.cos(ang) * off, 0, Mth.sin(ang) * off);
        }

        /** Scorch marks of the last few strikes, each fading on its own. */
        private void scorches(Draw d, Vec3 at, float time) {
            if (time < FORM) {
                return;
            }
            // The newest strike index; the loop walks back through up to six strikes.
            int last = (int) ((time - FORM) / 9);

            for (int j = 0; j < SCORCHES; j++) {
                // Strikes before the first, or whose tick is after life, are skipped.
                int strike = last - j;
                /* Only strikes that have fired within the storm's life. */
                if (strike < 0 || FORM + strike * 9 > life) {
                    continue;
                }
                // Each mark starts fading 8 ticks after its strike. Older entries get longer
                // windows: 8 to 18 for the newest (j = 0), 8 to 48 for j = 5.
                float since = time - (FORM + strike * 9), a = 1.0F - Draw.ramp(since, 8, 18 + 6 * j);
                if (a <= 0.0F) {
                    continue;
                }
                Vec3 g = strikePoint(at, strike).add(0, 0.04, 0);
                // The rotation is seeded by the strike, so each mark keeps its own spin from frame
                // to frame. The crack glow shares it and fades sooner, from 2 to 12 ticks.
                float spin = Draw.rand(seed + strike, 0, 9) * 6;
                d.alpha(Tex.SCORCH).ground(g, 1.3F, spin, Draw.argb(0.8F * a, 0xFFFFFF));
                d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.01, 0), 1.0F, spin, Draw.argb(0.4F * a * (1 - Draw.ramp(since, 2, 12)), SQUALL));
            }
        }
    }
}
