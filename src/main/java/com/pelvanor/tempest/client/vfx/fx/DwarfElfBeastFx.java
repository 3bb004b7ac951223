/*
 * Client-side visual effects for a group of dwarf, elf and beastkin skills: each nested class
 * takes a Vfx.CueS2C cue and becomes an Effect, Flyer or Follow. A constructor fires one-shot
 * screen, shake and hit-stop cues, and update() fires timed cues on the integer tick whose age
 * equals a keyframe constant. render(Draw) then redraws every frame from time(d), fading parts in
 * and out with Draw.ramp and Draw.window against those same keyframes. Ground patches, debris and
 * floor heights are looked up lazily on the first frame where level is non-null and cached in
 * fields. Shared colour constants and the bladePlane, cutLanding, horizontal and i3 helpers are
 * used across the effect classes.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Effects for the dwarf, elf and beastkin skills, with their shared helpers. */
final class DwarfElfBeastFx {
    /**
     * Only holds static helpers and nested effect classes, so it is never instantiated.
     */
    private DwarfElfBeastFx() {
    }

    /**
     * Packed 0xRRGGBB colours. Effects that honour the cue colour use one of these as their
     * default when color is 0, and the dark alpha-blended backings elsewhere are separate literal
     * colours.
     */
    static final int SENSE = 0x7FE0FF;        // sense cyan
    static final int FORGE = 0xFFB050;        // forge ember
    static final int ROYAL = 0xFFD24A;        // royal gold
    static final int SPIRIT = 0xB8F0A0;       // pale spirit green
    static final int BREEZE = 0xC8F0E0;       // pale wind aqua
    static final int BEAST = 0xF0C050;        // beastkin tawny
    static final int CLAW_ORANGE = 0xFF9A3A;  // claw orange
    static final int ANVIL = 0xD08A3A;        // anvil bronze
    static final int CHERRY = 0xFF3A1A;       // start of the hammer heat ramp
    static final int GOLD_HOT = 0xFFD050;     // hot gold of the heat ramp
    static final int SKY_GLYPH = 0x7FC870;    // sky sigil green
    static final int MANE = 0xE8A030;         // beastkin mane amber

    /** Blade plane for a flight direction: [0] is the plane normal, [1].x the blade heading angle. */
    static Vec3[] bladePlane(Vec3 f, float bank) {
        // side is perpendicular to both f and Draw.UP. It vanishes when f points along Draw.UP or
        // against it, which the squared-length test below catches.
        Vec3 side = f.cross(Draw.UP);
        if (side.lengthSqr() < 1.0e-4) {
            // Fallback for a flight straight along the up axis: a fixed normal of (1, 0, 0) and a
            // heading taken from the horizontal components, plus a quarter turn.
            return new Vec3[]{new Vec3(1, 0, 0), new Vec3((float) Math.atan2(f.z, f.x) + Mth.HALF_PI, 0, 0)};
        }
        side = side.normalize();
        // level and side are both perpendicular to f, so the banked normal built from them is too,
        // and f always lies inside the blade plane.
        Vec3 level = f.cross(side).normalize();
        // bank turns the normal from level toward side. The callers here pass plus or minus 0.6
        // radians, which tilts the blade to one side of the flight.
        Vec3 n = level.scale(Mth.cos(bank)).add(side.scale(Mth.sin(bank))).normalize();
        // e1 and e2 are an orthonormal basis of the blade plane, both perpendicular to n. The
        // heading is the angle of f measured in that basis, so a disc drawn with this normal and
        // heading lines its texture up with the flight.
        Vec3 e1 = Draw.UP.cross(n).normalize();
        Vec3 e2 = n.cross(e1);
        return new Vec3[]{n, new Vec3(Math.atan2(f.dot(e2), f.dot(e1)), 0, 0)};
    }

    /** Slash mark left where a cut lands; in the air only the shell shows. */
    static void cutLanding(Draw d, Ending e, Vec3 at, long seed, float since, float size,
                           float spin, int body, int light, float alpha) {
        // Nothing is drawn once the alpha is negligible or before the landing tick; since < 0
        // means the cut has not landed yet.
        if (alpha <= 0.004f || since < 0) {
            return;
        }
        // t runs from 0 at the landing to 1 seven ticks later. It only fades the slash burst; the
        // decal has its own fade from tick 4 to 8.
        float t = Draw.ramp(since, 0, 7);
        // The full mark (decal, slash burst, spark spray and shell) only appears when the ending
        // is not in the air and its point is within 0.9 blocks of where the cut is drawn.
        // Otherwise only a smaller, dimmer shell is shown.
        if (!e.air() && e.point().distanceTo(at) < 0.9) {
            e.decal(d.alpha(Tex.CUT_MARK), size * 0.8f, spin,
                    Draw.argb(0.7f * alpha * (1 - Draw.ramp(since, 4, 8)), body));
            e.burst(d, Tex.SLASH, true, size, spin, Tex.FULL, light, alpha * (1 - t));
            e.spray(d, Tex.SPARK, true, seed, since, 7, 10, size * 0.9f, 0.05f, light, alpha);
            // seed + 1 keeps the shell's random pattern apart from the spark spray, which uses
            // seed itself.
            e.shell(d, seed + 1, since, 6, 8, size * 0.6f, light, 0.8f * alpha);
        } else {
            e.shell(d, seed + 1, since, 6, 8, size * 0.5f, light, 0.6f * alpha);
        }
    }

    // -- horizontal plane of a look vector ----------------------------

    private static Vec3 horizontal(Vec3 v) {
        // Drops the vertical component of a look vector. When the look is straight up or down, the
        // horizontal part is almost zero and +Z is used, so callers always get a unit vector.
        Vec3 h = new Vec3(v.x, 0, v.z);
        return h.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : h.normalize();
    }

    // -- Sonar (listen, then ground pulses) ---------------------------

    static final class Sonar extends Effect {
        /**
         * Ticks spent on the listening inhale before the first ground pulse.
         */
        private static final float LISTEN = 3;

        Sonar(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            // Six extra ticks after the cue's life for the last rings to finish fading.
            return 6;
        }

        @Override
        protected void update() {
            // Pulse ticks 3, 7 and 11: LISTEN plus steps of 4. They match the ring start times
            // used in render().
            float[] echo = {
                    3 + 0 * 4,
                    3 + 1 * 4,
                    3 + 2 * 4
            };
            for (float e : echo) {
                // age is compared with the truncated pulse time, so each haze fires once, on the
                // exact tick.
                if (age == (int) e) {
                    Screen.haze(0.3f).at(pos, 12).time(1, 2, 5).play();
                }
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // A cue colour of 0 means no colour was given, and sense cyan is used instead.
            int c = color == 0 ? SENSE : color;
            // The head glow and the converging sparks fade in over the first 1.5 ticks and out
            // between LISTEN and LISTEN + 2, just as the first pulse starts.
            float inhale = Draw.window(t, 0, LISTEN * 0.5f, LISTEN, LISTEN + 2);
            if (inhale > 0) {
                Vec3 head = pos.add(0, 1.75, 0);
                float a = EvolvedFxB.nearFade(d, head, 1.0f, 2.5f);
                d.add(Tex.GLOW).sprite(head, 0.5f, 0, Draw.argb(0.5f * inhale * a, c));
                // Eight sparks start 1.6 blocks out along seeded directions and are pulled into
                // the head with an ease-in, so they speed up as they arrive; hump(f) fades each
                // one in and out.
                Paint.burst(t, 8, 4, 0.5f, seed + 1, (i, f, age) -> {
                    Vec3 from = head.add(Draw.dir(seed + 1, i).scale(1.6));
                    Vec3 p = from.lerp(head, Draw.easeIn(f));
                    d.add(Tex.SPARK).sprite(p, 0.06f, 0,
                            Draw.argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f), c));
                });
            }
            // One ring per pulse, starting at ticks 3, 7 and 11. Each grows for 12 ticks to the
            // cue's size with an ease-out and fades as it grows.
            for (float e : new float[]{LISTEN, LISTEN + 4, LISTEN + 8}) {
                float w = Draw.ramp(t, e, e + 12);
                // Skipping w at 0 and at 1 leaves out rings that have not started or have
                // finished, so no zero-radius or fully faded quad is drawn.
                if (w <= 0 || w >= 1) {
                    continue;
                }
                float r = size * Draw.easeOut(w);
                // The sharp and soft rings sit 0.08 and 0.07 above pos, so the two ground quads do
                // not share a plane.
                d.add(Tex.RING_SHARP).ground(pos.add(0, 0.08, 0), r, 0,
                        Draw.argb(0.9f * (1 - w), c));
                d.add(Tex.RING_SOFT).ground(pos.add(0, 0.07, 0), r * 0.92f, 0,
                        Draw.argb(0.3f * (1 - w), c));
            }
            // A short flash at the feet as the first pulse goes out; its window runs from LISTEN
            // to LISTEN + 6.
            Paint.flash(d, pos.add(0, 0.2, 0), 0.8f, c, 0.8f * Draw.window(t, LISTEN, LISTEN + 0.5f, LISTEN + 1, LISTEN + 6));
        }
    }

    // -- Forge (three hammer blows) -----------------------------------

    static final class Forge extends Effect {
        /**
         * Ticks of the three hammer blows. update() uses them for hit-stop and shake, and render()
         * starts a spark burst and a flash at each.
         */
        private static final float[] BLOWS = {4, 9, 13};

        Forge(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            // Sixteen extra ticks cover the cooling colour and the embers that run past life.
            return 16;
        }

        @Override
        protected void update() {
            for (float blow : BLOWS) {
                if (age == (int) blow) {
                    // Each blow freezes the caster for one tick and kicks the camera downward,
                    // matching the downward swing of a hammer.
                    HitStop.freeze(entityId, 1);
                    Shake.kick(pos, new Vec3(0, -1, 0), 0.6f, 4);
                }
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float t = time(d);
            // Working point in front of the chest: 0.7 forward along the horizontal look and 0.65
            // below the eyes. Without an entity, one block above pos is used.
            Vec3 hands = e == null ? pos.add(0, 1, 0)
                    : e.getEyePosition(d.partialTick)
                    .add(horizontal(e.getViewVector(d.partialTick)).scale(0.7))
                    .add(0, -0.65, 0);
            float near = EvolvedFxB.nearFade(d, hands, 0.8f, 2.0f);
            // The anvil sigil fades in over 2 ticks and stays until life, then fades out over 6
            // more.
            float sigil = Draw.window(t, 0, 2, life, life + 6);
            EpicB.glyphRing(d, hands.add(0, -0.18, 0), Draw.UP, 0.5f, 0.07f,
                    t * 0.04f, 0x2A1404, ANVIL, 0.85f * sigil * near);
            d.add(Tex.GLOW).flat(hands.add(0, -0.2, 0), 0.7f, 0,
                    Draw.argb(0.25f * sigil * near, ANVIL));
            for (int b = 0; b < BLOWS.length; b++) {
                // Time since this blow. Blows that have not happened yet are skipped, so at tick
                // 10 only the first two bursts are drawn.
                float since = t - BLOWS[b];
                if (since < 0) {
                    continue;
                }
                Paint.flash(d, hands, 0.8f, FORGE, (1 - Draw.ramp(since, 0, 4)) * near);
                Paint.flare(d, hands, 1.6f * (1 - Draw.ramp(since, 0, 3)), b,
                        0xFFF0C0, (1 - Draw.ramp(since, 0, 3)) * near);
                d.add(Tex.RING_SOFT).sprite(hands, 0.2f + 1.1f * Draw.easeOut(Draw.ramp(since, 0, 5)),
                        0, Draw.argb(0.35f * (1 - Draw.ramp(since, 0, 5)) * near, FORGE));
                // Each blow's sparks get a different seed (17 apart), so the three sprays do not
                // repeat each other.
                long s = seed + b * 17L;
                Paint.burst(since, 40, 14, 1, s, (i, f, age) -> {
                    Vec3 dir = Draw.dir(s, i);
                    // abs(dir.y) plus 0.12 keeps every spark starting upward, at least 0.12 per
                    // tick, whatever the seeded direction.
                    Vec3 vel = new Vec3(dir.x * 0.34, Math.abs(dir.y) * 0.42 + 0.12, dir.z * 0.34);
                    // Ballistic path: constant velocity plus a drop of 0.02 times age squared.
                    // motion below is the derivative of this path, with y speed vel.y − 0.04·age,
                    // so each streak points along its own arc.
                    Vec3 p = hands.add(vel.scale(age)).add(0, -0.02 * age * age, 0);
                    Vec3 motion = vel.add(0, -0.04 * age, 0);
                    Paint.along(d, Tex.STREAK, true, p, motion, 0.26f,
                            0.06f, i % 2 == 0 ? FORGE : 0xFFE0A0,
                            (1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f));
                });
            }
            // Forging heat: white-hot on the hammer, cooling after the last blow.
            float heat = Draw.ramp(t, BLOWS[0], BLOWS[2] + 1);
            // Heat builds from the first blow to one tick after the last (ticks 4 to 14). Cooling
            // runs from tick 16 to life + 14.
            float cool = Draw.ramp(t, BLOWS[2] + 3, life + 14);
            // The colour goes from cherry to hot gold as heat rises, then blends toward dark red
            // as it cools.
            int hot = Draw.lerpRgb(Draw.lerpRgb(CHERRY, GOLD_HOT, heat), 0x6A1408, cool);
            // The glow rises until the first blow, drops to 30% of its strength as it cools, and
            // is gone by life + 16.
            float glow = Draw.ramp(t, 0, BLOWS[0]) * (1 - 0.7f * cool)
                    * (1 - Draw.ramp(t, life + 8, life + 16));
            d.add(Tex.GLOW).sprite(hands, 0.9f, 0, Draw.argb(0.55f * glow * near, hot));
            d.add(Tex.GLOW_CORE).sprite(hands, 0.25f, 0,
                    Draw.argb(0.8f * glow * (1 - cool) * near, Draw.whiter(hot, 0.4f)));
            // The hot bar lies across the view, 0.28 to each side of the hands. With no entity it
            // lies along X.
            Vec3 across = e == null ? new Vec3(1, 0, 0)
                    : EvolvedFxB.rightOf(horizontal(e.getViewVector(d.partialTick)));
            Vec3 b0 = hands.subtract(across.scale(0.28));
            Vec3 b1 = hands.add(across.scale(0.28));
            // The dark backing bar keeps a faint presence (35% of a window) even before the glow
            // builds, so it is visible from the first tick. The bright layers follow glow only.
            float bar = Math.max(glow, 0.35f * Draw.window(t, 0, 1, life, life + 8)) * near;
            if (bar > 0.004f) {
                // A dark alpha-blended bar 0.13 wide is drawn under an additive hot bar 0.11 wide
                // and a whiter core 0.04 wide. The core also dims with cool, so the white-hot
                // centre goes first.
                d.alpha(Tex.BEAM).line(b0, b1, 0.13f, Tex.FULL, false,
                        Draw.argb(0.9f * bar, 0x2A1008), Draw.argb(0.9f * bar, 0x2A1008));
                d.add(Tex.BEAM).line(b0, b1, 0.11f, Tex.FULL, false,
                        Draw.argb(0.9f * glow * near, hot), Draw.argb(0.9f * glow * near, hot));
                d.add(Tex.BEAM_CORE).line(b0, b1, 0.04f, Tex.FULL, false,
                        Draw.argb(0.8f * glow * (1 - cool) * near, Draw.whiter(hot, 0.5f)),
                        Draw.argb(0.8f * glow * (1 - cool) * near, Draw.whiter(hot, 0.5f)));
            }
            EpicB.embers(d, seed + 5, hands.add(0, -0.1, 0), t, BLOWS[0],
                    life + 8, 0.25f, 1.1f, 0.05f, FORGE, 0.8f * near);
        }
    }

    // -- Majesty (circle lifts into a crown, then a royal shockwave) --

    static final class Majesty extends Effect {
        /**
         * Tick of the fall: the screen cues, the hit-stop on nearby creatures, the impact and the
         * shockwave rings all key off it.
         */
        private static final float FALL = 8;
        /**
         * The arcane circle starts rising at tick 5 and reaches the crown at tick 8, at the fall.
         */
        private static final float LIFT = 5;
        /**
         * Radius in blocks of the hit-stop area and of the shockwave rings.
         */
        private static final float REACH = 10;
        /**
         * Terrain patch sampled once around the feet for the shockwave rings; it stays null until
         * sampling succeeds.
         */
        private Ground.@Nullable Patch ground;

        Majesty(Vfx.CueS2C c) {
            super(c);
            // A dark gloom and a colour grade run for the whole cast: 3 ticks in, life − 15 held,
            // 15 out.
            Screen.gloom(0x14100A).at(pos, 24).strength(0.3f).time(3, life - 15, 15).play();
            Screen.grade(0xB0A288).at(pos.add(0, 1.6, 0), 4).strength(0.4f).time(3, life - 15, 15).play();
        }

        @Override
        protected void update() {
            // All of the fall's cues fire on the single tick where age equals 8.
            if (age == (int) FALL) {
                Screen.vignette(0xFCE39A).at(pos, 20).strength(0.35f).time(1, 8, 12).play();
                Screen.haze(0.5f).at(pos, 12).time(0, 4, 8).play();
                Screen.fov(-5).at(pos, 12).time(1, 0, 8).play();
                Screen.burst(0xFFF0C0).at(pos, 18).strength(0.5f).time(0, 1, 3).play();
                Screen.flash(0xFCE39A).at(pos, 18).strength(0.45f).time(0, 1, 4).play();
                Screen.lines(0).at(pos, 18).strength(0.7f).time(0, 3, 5).play();
                Shake.add(pos, 1.1f, 12);
                if (level != null) {
                    // The box is 10 blocks wide on each side horizontally and 4 vertically. The
                    // predicate then narrows it to a true sphere (distance squared under 100),
                    // leaves out the caster, and freezes every living creature inside for 3 ticks.
                    for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(pos, pos).inflate(REACH, 4, REACH),
                            v -> v.isAlive() && v.getId() != entityId && v.distanceToSqr(pos) < REACH * REACH)) {
                        HitStop.freeze(v.getId(), 3);
                    }
                }
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float t = time(d);
            Vec3 at = feet(e, d, pos);
            // 1.8 blocks is used as the body height when the entity is not loaded.
            float h = e == null ? 1.8f : e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            // The overall alpha for the crown and the rain: in over 5 ticks, out over the last 12.
            float a = Draw.window(t, 0, 5, life - 12, life);
            // Crown point 0.75 above the head, bobbing by 0.06 on a sine of time.
            Vec3 crown = at.add(0, h + 0.75 + 0.06 * Mth.sin(t * 0.2f), 0);
            // 1. Arcane circle at the feet, lifting up to the crown.
            float lift = Draw.easeInOut(Draw.ramp(t, LIFT, LIFT + 3));
            // The circle fades in over 3 ticks and is gone between 7.5 and 8.5, right at the fall,
            // just as the lift ends.
            float circ = Draw.ramp(t, 0, 3) * (1 - Draw.ramp(t, FALL - 0.5f, FALL + 0.5f));
            if (circ > 0.004f) {
                Vec3 cc = at.add(0, 0.06, 0).lerp(crown, lift);
                // The radius shrinks from 4.5 at the feet to 0.5 at the crown as lift goes from 0
                // to 1. The spin also gains 3 radians over the lift.
                float cr = Mth.lerp(lift, 4.5f, 0.5f);
                // In first person, the circle is hidden once it has lifted past 30% of the way up,
                // so it does not cover the camera.
                float cn = inside && lift > 0.3f ? 0 : 1;
                Paint.circle(d, Tex.CIRCLE_ARCANE, cc, Draw.UP, cr,
                        t * 0.06f + lift * 3.0f, ROYAL, 0.75f * circ * cn);
            }
            // 2. Streaks drawn in to the body.
            if (t < FALL + 1) {
                // Fourteen streaks spread over the 8 ticks before the fall. Each travels 4 blocks
                // into mid-body and points at its target.
                Paint.burst(t, 14, FALL, 1, seed + 2, (i, f, age) -> {
                    Vec3 to = at.add(0, h * 0.6, 0);
                    Vec3 from = to.add(Draw.dir(seed + 2, i).scale(4.0));
                    Vec3 p = from.lerp(to, Draw.easeIn(f));
                    Paint.along(d, Tex.STREAK, true, p, to.subtract(from), 0.3f, 0.05f, ROYAL,
                            Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f));
                });
            }
            // 3. Impact and ground shockwave rings.
            float since = t - FALL;
            // Sampled with radius REACH + 1 = 11, so the rings out to 10 blocks stay on the patch.
            // A null result leaves the field null, and sampling is tried again next frame.
            if (ground == null && level != null) {
                ground = Ground.sample(level, at, (REACH + 1), 24);
            }
            if (since >= 0) {
                // Everything in this block starts at the fall. The peak flare is hidden in first
                // person, where it would sit on the camera.
                EpicB.impact(d, at, since, 4.2f, ROYAL, 0.7f);
                EpicB.peak(d, at.add(0, h * 0.6, 0), since, 0.8f, ROYAL,
                        inside ? 0 : 1);
                EpicB.dustRing(d, seed + 3, at, t, FALL, 14, 1.0f, 8.0f, 18,
                        0xA89878, 0.45f);
                for (int k = 0; k < 3; k++) {
                    // Three rings start at 0, 7 and 14 ticks after the fall and each lasts 12. For
                    // example, at since = 10 ring 0 has w ≈ 0.83, ring 1 has w = 0.25, and ring 2
                    // has not started.
                    float w = Draw.ramp(since, k * 7, k * 7 + 12);
                    if (w <= 0 || w >= 1) {
                        continue;
                    }
                    // The radius grows from 0.8 to REACH with an ease-out. The first ring is at
                    // full strength and the later two at 60%.
                    float r = 0.8f + (REACH - 0.8f) * Draw.easeOut(w);
                    float fade = (1 - w) * (k == 0 ? 1 : 0.6f);
                    if (ground != null) {
                        // On terrain, each ring is a band following the ground: a dark alpha band
                        // 1.4 wide under an additive gold band 1.0 wide, clear at the inner edge
                        // and strong at the outer. On a failed sample, the flat shockwave is drawn
                        // instead.
                        ground.ring(d.alpha(Tex.RING_SOFT), at, Math.max(0, r - 1.4f), r, 64,
                                0, 1, Draw.argb(0, 0x2A1800), Draw.argb(0.45f * fade, 0x2A1800));
                        ground.ring(d.add(Tex.RING_SOFT), at, Math.max(0, r - 1.0f), r, 64,
                                0, 1, Draw.argb(0, ROYAL), Draw.argb(0.8f * fade, ROYAL));
                    } else {
                        Paint.shockwave(d, at, r, k, ROYAL, 0.8f * fade);
                    }
                }
            }
            // 4. The crown over the head.
            if (!inside && since >= -0.5f) {
                // easeOutBack makes the crown overshoot its size as it pops in, from half a tick
                // before the fall to 4 ticks after.
                float grow = Draw.easeOutBack(Draw.ramp(since, -0.5f, 4));
                // A dark glow and a dark crown sit behind the additive flare and the gold crown,
                // so the crown still reads against bright skies.
                d.alpha(Tex.GLOW).sprite(crown, 0.95f * grow, 0,
                        Draw.argb(0.45f * a, 0x2A1800));
                d.add(Tex.FLARE).sprite(crown, (0.45f + 0.6f * (1 - Draw.ramp(since, 0, 4))) * grow,
                        t * 0.02f, Draw.argb(0.35f * a, ROYAL));
                d.alpha(Tex.CROWN).sprite(crown, 0.32f * grow, 0,
                        Draw.argb(0.8f * a, 0x5A3A00));
                d.add(Tex.CROWN).sprite(crown, 0.3f * grow, 0,
                        Draw.argb(a, ROYAL));
            }
            // 5. Golden rain for the rest.
            Paint.stream(t - FALL, 0.2f, 30, life - 10 - FALL, (i, f, age) -> {
                // Each drop has its own random angle and a distance of 6 times the square root of
                // a random value, which spreads the drops evenly over the disc. The drops fall
                // from 5 blocks up to the feet over their life.
                float ang = rand(i, 1) * Mth.TWO_PI;
                float dist = 6.0f * Mth.sqrt(rand(i, 2));
                Vec3 p = at.add(Mth.cos(ang) * dist, 5 - f * 5, Mth.sin(ang) * dist);
                d.add(Tex.SPARKLE).sprite(p, 0.13f, age * 0.05f,
                        Draw.argb(Draw.hump(f) * a * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f),
                                i % 2 == 0 ? ROYAL : 0xFFF4D0));
            });
        }
    }

    // -- Light Arrow (bow sigil, then the radiant shot) ---------------

    static final class LightArrow extends Flyer {
        LightArrow(Vfx.CueS2C c) {
            // The 9 is passed to Flyer's constructor; its meaning is set there.
            super(c, 9);
        }

        @Override
        protected void render(Draw d) {
            // A negative param selects the charging bow sigil instead of the shot.
            if (param < 0) {
                draw(d);
                return;
            }
            float t = time(d);
            float a = alive(d);
            int c = color == 0 ? SPIRIT : color;
            // Widths are scaled by EpicB.range, capped at 2.5, so the shot grows with viewing
            // distance. The range is taken at the launch point once the arrow has landed or has no
            // velocity.
            float far = Math.min(2.5f, EpicB.range(d, landed || v.lengthSqr() < 1.0e-8 ? pos : head(d)));
            ribbon(d, Tex.BEAM, true, 12, 0.45f * far, Draw.lerpRgb(c, SKY_GLYPH, 0.5f), 0.8f * a);
            ribbon(d, Tex.BEAM, true, 6, 0.12f * far, 0xFFFFFF, 0.4f * a);
            // Release flash at the muzzle.
            float muzzle = 1 - Draw.ramp(t, 0, 4);
            // A ring at the launch point, opening along the shot direction, fades over the first 4
            // ticks. It is skipped when dir is zero, since the disc needs a direction.
            if (muzzle > 0 && dir.lengthSqr() > 1.0e-8) {
                d.add(Tex.RING_SOFT).disc(pos, dir.normalize(),
                        0.2f + 0.9f * (1 - muzzle), 0, Tex.FULL,
                        Draw.argb(0.3f * muzzle * EvolvedFxB.nearFade(d, pos, 0.9f, 2.0f), c));
            }
            // The head, helix, arrow sprites and orbiting sparks are only drawn while in flight
            // with a nonzero velocity, because they all need v.normalize().
            if (!landed && v.lengthSqr() > 1.0e-8) {
                Vec3 h = head(d);
                Vec3 n = v.normalize();
                // The wind helix spans the 2.6 blocks behind the head, along the flight axis.
                EpicB.helix(d.add(Tex.WIND), h.subtract(n.scale(2.6)), n, 0.28f, 0.06f, 2.6f, 1.6f, t * 0.9f, 12, 0.06f, Draw.argb(0.5f * a, c), t * 0.4f);
                // Two arrow sprites 0.6 behind the head: a wide tinted one under a thinner white
                // core.
                Paint.along(d, Tex.LIGHT_ARROW, true, h.subtract(n.scale(0.6)), v, 1.45f * far, 0.4f * far, c, a);
                Paint.along(d, Tex.LIGHT_ARROW, true, h.subtract(n.scale(0.6)), v, 1.30f * far, 0.14f * far, 0xFFFFFF, 0.45f * a);
                d.add(Tex.GLOW).sprite(h, 0.85f * far, 0, Draw.argb(0.42f * a, SKY_GLYPH));
                d.top(Tex.GLOW_CORE).sprite(h, 0.08f * far, 0, Draw.argb(0.8f * a * EvolvedFxB.nearFade(d, h, 1.0f, 2.5f), 0xFFFFFF));
                d.add(Tex.FLARE).sprite(h, 0.3f * far, t * 0.2f, Draw.argb(0.6f * a * EvolvedFxB.nearFade(d, h, 1.0f, 2.5f), 0xC8F0B0));
                // Six sparks circle the shaft at 0.4 to 2.65 blocks behind the head, each 1.3
                // radians round from the last. Each is dimmer than the one before, and i3 gives
                // sparks 0 and 3 the pale highlight.
                for (int k = 0; k < 6; k++) {
                    float back = 0.4f + k * 0.45f;
                    float ang = t * 1.2f + k * 1.3f;
                    Vec3[] b = EpicB.basis(n);
                    Vec3 p = h.subtract(n.scale(back))
                            .add(b[0].scale(Mth.cos(ang) * 0.22 * far))
                            .add(b[1].scale(Mth.sin(ang) * 0.22 * far));
                    d.add(Tex.SPARK).sprite(p, 0.07f * far, 0,
                            Draw.argb(a * (1 - k / 6.0f) * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f), i3(k, c)));
                }
            }
            // Sparkles on every second recorded path point from index 2. Both size and alpha fall
            // with i / path.size(), so points later in the list fade out.
            for (int i = 2; i < path.size(); i += 2) {
                float k = i / (float) path.size();
                d.add(Tex.SPARKLE).sprite(path.get(i).add(signed(i, 1) * 0.1, signed(i, 2) * 0.1, 0), 0.1f * (1 - k), i,
                        Draw.argb(a * (1 - k), c));
            }
        }

        private void draw(Draw d) {
            Entity e = entity();
            if (e == null) {
                return;
            }
            float t = time(d);
            // out fades the sigil over 1.5 ticks once life is reached.
            float out = 1 - Draw.ramp(t, life, life + 1.5f);
            if (out <= 0) {
                return;
            }
            boolean inside = viewedFromInside(d, e);
            Vec3 look = e.getViewVector(d.partialTick);
            // The bow sigil floats in front of the eyes: 1.4 ahead when viewed from inside the
            // body, so it clears the near plane, and 0.9 otherwise, always 0.2 below eye level.
            Vec3 bow = e.getEyePosition(d.partialTick).add(look.scale(inside ? 1.4 : 0.9))
                    .add(0, -0.2, 0);
            float form = Draw.easeOutBack(Draw.ramp(t, 0, 4));
            float near = EvolvedFxB.nearFade(d, bow, 0.6f, 1.6f) * out;
            // Two glyph rings face along the look and turn in opposite directions. The inner one
            // is smaller and set 0.25 further forward.
            EpicB.glyphRing(d, bow, look, 0.5f * form, 0.06f, t * 0.08f, 0x0A2A10, SPIRIT, 0.8f * near);
            EpicB.glyphRing(d, bow.add(look.scale(0.25)), look, 0.32f * form, 0.04f, -t * 0.1f, 0x0A2A10, 0xE8FFE0, 0.6f * near);
            // Sparks are pulled in from 1.4 blocks away across the whole charge; every third one
            // takes the pale colour.
            Paint.burst(t, 12, life, 2, seed + 4, (i, f, age) -> {
                Vec3 from = bow.add(Draw.dir(seed + 4, i).scale(1.4));
                Vec3 p = from.lerp(bow, Draw.easeIn(f));
                d.add(Tex.SPARK).sprite(p, 0.06f, 0,
                        Draw.argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.6f, 1.6f) * out,
                                i % 3 == 0 ? 0xE8FFE0 : SPIRIT));
            });
            d.add(Tex.GLOW).sprite(bow, 0.35f + 0.3f * form, 0, Draw.argb(0.45f * near, SPIRIT));
        }
    }

    // Every third spark takes the pale highlight.
    private static int i3(int k, int tint) {
        // Returns the pale highlight when k is a multiple of 3, and the given tint otherwise.
        return k % 3 == 0 ? 0xE8FFE0 : tint;
    }

    // -- Arrow Hit ----------------------------------------------------

    static final class ArrowHit extends Effect {
        /**
         * Patch sampled under the hit point on the first frame where level exists. It decides
         * whether ground marks are drawn.
         */
        private Ground.@Nullable Patch ground;

        ArrowHit(Vfx.CueS2C c) {
            super(c);
            // A non-negative entityId means a creature was hit. The strike then runs along the
            // shot direction, or along Draw.UP reversed when dir is zero. A miss gets only a small
            // screen burst.
            if (entityId >= 0) {
                EpicB.strike(pos, 0, 0xE8FFE0, dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Draw.UP.reverse());
            } else {
                Screen.burst(0xE8FFE0).at(pos, 12).strength(0.2f).time(0, 1, 2).play();
            }
            // The struck target flashes white and gets a hit-stop.
            if (entityId >= 0) {
                // Whitens the struck creature for one tick and applies a quiet hit-stop of 12.
                EpicB.whiteOne(entityId, 1);
                HitStop.quiet(entityId, 12);
            }
        }

        @Override
        protected int tail() {
            // Linger for the ground crack and embers.
            return 60;
        }

        @Override
        protected void render(Draw d) {
            // The ending point, cleared from pos by 0.5, is looked up again each frame instead of
            // being cached.
            Vec3 hitAt = landing().clear(pos, 0.5f);
            float t = time(d);
            float punch = Draw.ramp(t, 0, life);
            int c = color == 0 ? SPIRIT : color;
            float near = EvolvedFxB.nearFade(d, hitAt, 0.9f, 2.0f);
            Paint.flash(d, hitAt, 0.7f, c, (1 - Draw.ramp(t, 0, 8)) * near);
            EpicB.peak(d, hitAt, t, 0.18f, c, near);
            d.add(Tex.RING_SOFT).sprite(hitAt, 0.2f + 0.9f * Draw.easeOut(punch),
                    0, Draw.argb(0.35f * (1 - punch) * near, c));
            // A camera-facing glyph ring flashes on entity hits.
            float mark = 1 - Draw.ramp(t, 0, 4);
            // The glyph ring needs a target, so it is drawn only on creature hits. It faces the
            // camera and fades over 4 ticks.
            if (mark > 0 && entityId >= 0) {
                EpicB.glyphRing(d, hitAt, EvolvedFxB.toCam(d, hitAt), 0.28f, 0.04f,
                        t * 0.2f, 0x0A2A10, SKY_GLYPH, 0.9f * mark * near);
            }
            // Ground marks when the hit is close to the floor.
            if (ground == null && level != null) {
                // A small patch (radius 0.8) is sampled once; if it returns null, it is tried
                // again on later frames.
                ground = Ground.sample(level, hitAt, 0.8f, 4);
            }
            if (ground != null) {
                double gy = ground.height(hitAt.x, hitAt.z);
                // Marks appear only when the hit is less than 1.6 blocks above the sampled ground
                // height. A hit high on a wall or a flying creature leaves no floor marks.
                if (hitAt.y - gy < 1.6) {
                    // The crack glow and the embers fade from tick 10 to life + 50, and the soot
                    // from life + 30 to life + 60. Both fit inside the 60-tick tail.
                    float sp = 1 - Draw.ramp(t, 10, life + 50);
                    Vec3 g = new Vec3(hitAt.x, gy, hitAt.z);
                    // Soot halo.
                    ground.decal(d.alpha(Tex.SCORCH), g, 0.7f,
                            rand(0, 8) * 6.0f, Tex.FULL,
                            Draw.argb(0.5f * (1 - Draw.ramp(t, life + 30, life + 60)), 0x1A2414));
                    // Glowing crack, dying out over the linger.
                    ground.decal(d.add(Tex.CRACK_GLOW), g, 0.6f, rand(0, 7) * 6.0f, Tex.FULL,
                            Draw.argb(0.8f * sp, c));
                    // Slow bouncing embers out of the split.
                    EpicB.embers(d, seed + 9, g, t, 4, life + 40, 0.3f, 1.0f, 0.04f, c, 0.6f * sp);
                    // Shrinking flare on the ground at the hit.
                    ground.decal(d.add(Tex.FLARE), g, 0.7f * (1 - 0.5f * punch),
                            t * 0.05f, Tex.FULL,
                            Draw.argb(0.6f * (1 - punch), 0xF0FFE8));
                }
            }
            Paint.burst(t, 5, 9, 1, seed, (i, f, age) -> {
                Vec3 p = hitAt.add(Draw.dir(seed, i).scale(0.2 + f * 0.8));
                d.add(Tex.SPARKLE).sprite(p, 0.1f * (1 - f), 0,
                        Draw.argb((1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f), c));
            });
            // Leaves thrown out of the hit.
            Paint.burst(t, 3, 14, 1, seed + 1, (i, f, age) -> {
                // Leaf paths rise and fall: height 0.3f − 0.4f², which peaks at f = 0.375 and ends
                // 0.1 below the hit. They move out 0.8 horizontally.
                Vec3 dir = Draw.dir(seed + 1, i);
                Vec3 p = hitAt.add(dir.x * f * 0.8, 0.3 * f - 0.4 * f * f,
                        dir.z * f * 0.8);
                EpicB.flutter(d, Tex.LEAF, true, p, 0.09f, age, i, c,
                        (1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f));
            });
            // A wisp of smoke rising from the hit.
            Paint.burst(t - 2, 2, 16, 2, seed + 2, (i, f, age) -> {
                // The smoke starts 2 ticks late and rises 1.1 blocks over its life, with a small
                // seeded sideways offset.
                Vec3 p = hitAt.add(signed(i, 3) * 0.1, f * 1.1, signed(i, 4) * 0.1);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.2f + 0.3f * f, i,
                        (int) (f * 15), 0x9AA890,
                        0.35f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 0.9f, 2.0f));
            });
        }
    }

    // -- Wind Dash ----------------------------------------------------

    static final class WindDash extends Follow {
        /**
         * Keeps the last 8 recorded poses of the caster for the afterimage trail.
         */
        private final Afterimages after = new Afterimages(8);

        WindDash(Vfx.CueS2C c) {
            super(c, 10);
            // Opening whoosh: radial blur and a brief FOV kick.
            Screen.radial(0.3f).at(pos, 6).time(0, 4, 5).play();
            // Together with the radial blur above, this gives the dash its opening whoosh; both
            // are centred on pos with radius 6.
            Screen.fov(4).at(pos, 6).time(1, 3, 5).play();
        }

        @Override
        protected void update() {
            super.update();
            // Runs after Follow's own update, so a pose is recorded on every tick.
            after.record(entity());
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            float a = alive(d);
            Draw.ramp(t, 0, 10);
            // 1. Wind torus around the feet, rising and widening as it fades.
            float tg = Draw.ramp(t, 0, 7);
            // The foot torus plays for 7 ticks. Its ring radius grows from 0.6 to 2.2, its tube
            // from 0.22 to 0.40, and it rises from 0.25 to 0.40 while fading out.
            if (tg < 1) {
                float R = 0.6f + 1.6f * Draw.easeOut(tg);
                float rr = 0.22f + 0.18f * tg;
                Vec3 tc = pos.add(0, 0.25 + 0.15 * tg, 0);
                // A dark alpha torus, 5% thicker, sits under the additive one so the pale wind
                // shows over bright ground.
                Volume.torus(d.alpha(Tex.WIND), tc, Draw.UP, R, rr * 1.05f, 32, 6,
                        -t * 0.1f, 4, Draw.argb(0.3f * (1 - tg), 0x5A7A70));
                Volume.torus(d.add(Tex.WIND), tc, Draw.UP, R, rr, 32, 6,
                        -t * 0.12f, 4, Draw.argb(0.85f * (1 - tg), BREEZE));
            }
            EpicB.dustRing(d, seed + 3, pos, t, 0, 10, 0.4f, 2.2f, 10, 0xC8C0A8, 0.4f);
            Entity e = entity();
            // The trail and the rest are skipped when viewed from inside the body.
            if (viewedFromInside(d, e)) {
                // The dust ring above is still drawn in first person; the trail, helices, leaves
                // and dust puffs are not.
                return;
            }
            if (e != null) {
                after.draw(d, e, 3, 2, BREEZE, 0.35f * a);
            }
            for (float lift : new float[]{-0.6f, 0, 0.55f}) {
                // Three wind streaks follow the dash at 0.6 below, level with and 0.55 above the
                // trail's base height.
                streak(d, trail(d, lift), Tex.WIND, 0.45f, BREEZE, 0.95f * a);
            }
            // Twin helices along the dash path.
            if (path.size() >= 2) {
                // The helices run from the last path point to the first, both raised 0.9 blocks,
                // and are skipped when that span is half a block or less.
                Vec3 tail = path.get(path.size() - 1).add(0, 0.9, 0);
                Vec3 head = path.get(0).add(0, 0.9, 0);
                Vec3 axis = head.subtract(tail);
                float len = (float) axis.length();
                if (len > 0.5f) {
                    for (int k = 0; k < 2; k++) {
                        // The two helices are half a turn (π) apart and spin with time.
                        EpicB.helix(d.add(Tex.WIND), tail, axis, 0.7f, 0.3f, len, len * 0.35f,
                                k * Mth.PI + t * 0.5f, 18, 0.12f, Draw.argb(0.6f * a, BREEZE), t * 0.4f);
                    }
                }
            }
            // Leaves swirling along the path.
            Paint.stream(t, 0.8f, 16, life, (i, f, age) -> {
                // Each leaf walks down the path at 0.6 points per tick, clamped to the last point.
                // An empty path gives index −1, and the leaf is skipped.
                int idx = Math.min(path.size() - 1, (int) (age * 0.6f));
                if (idx < 0) {
                    return;
                }
                Vec3 p = path.get(idx).add(Mth.cos(age * 0.5f + i) * 0.6, -0.4 + f * 0.8,
                        Mth.sin(age * 0.5f + i) * 0.6);
                EpicB.flutter(d, Tex.LEAF, false, p, 0.11f, age, i,
                        0xFFFFFF, a * (1 - f));
            });
            // Dust puffs trailing behind.
            Paint.stream(t, 1.2f, 14, life, (i, f, age) -> {
                // Dust puffs use the same walk one point further along the path, so they trail the
                // leaves.
                int idx = Math.min(path.size() - 1, (int) (age * 0.6f) + 1);
                if (idx < 0) {
                    return;
                }
                Vec3 p = path.get(idx).add(signed(i, 5) * 0.4, 0.15 + f * 0.4, signed(i, 6) * 0.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.5f * f, i, (int) (f * 15), 0xC8C0A8, 0.35f * (1 - f) * a);
            });
        }
    }

    // -- Arrow Rain (sky circle over the target area) -----------------

    static final class ArrowRain extends Effect {
        /**
         * Tick of the loose, when the rain starts and the screen cues fire.
         */
        private static final float LOOSE = 6;

        ArrowRain(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // The target point, cleared from pos by 1 block. render() computes it the same way.
            Vec3 hitAt = landing().clear(pos, 1);
            if (age == (int) LOOSE) {
                // The loose: a flash overhead, a vignette and a shake.
                Screen.burst(0xE8FFE0).at(hitAt.add(0, 6, 0), 32).strength(0.4f).time(0, 1, 3).play();
                // The vignette holds for at least 2 ticks even when life − 14 is smaller.
                Screen.vignette(0x0A2A10).at(hitAt, 24).strength(0.2f).time(2, Math.max(2, life - 14), 10).play();
                Shake.add(hitAt, 0.5f, 8);
            }
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 1);
            float t = time(d);
            // oc is used with oc[0] scaling every radius and oc[1] scaling every alpha, over 7
            // ticks to open and 10 to close.
            float[] oc = Paint.openClose(t, life, 7, 10);
            // Dark backing disc and the nature circle high above the target.
            Vec3 sky = hitAt.add(0, 14, 0);
            // After the loose, the sky circle's brightness pulses between 0.5 and 1.0. Before it,
            // the circle is steady.
            float pulse = t >= LOOSE ? 0.75f + 0.25f * Mth.sin(t * 1.6f) : 1.0f;
            // An alpha-blended dark disc, larger than the circle and 0.15 above it, keeps the
            // green glyphs readable against the sky.
            d.alpha(Tex.GLOW).disc(sky.add(0, 0.15, 0), Draw.UP, 6.2f * oc[0],
                    0, Tex.FULL, Draw.argb(0.6f * oc[1], 0x0A2A10));
            Paint.circle(d, Tex.CIRCLE_NATURE, sky, Draw.UP, 4.6f * oc[0],
                    -t * 0.08f, SKY_GLYPH, 0.95f * oc[1] * pulse);
            // 1. Glyph rings around and under the circle.
            EpicB.glyphRing(d, sky, Draw.UP, 5.0f * oc[0], 0.25f, t * 0.05f,
                    0x0A2A10, SKY_GLYPH, 0.85f * oc[1]);
            // A second, smaller glyph ring hangs 0.6 below the first and turns the other way.
            EpicB.glyphRing(d, sky.add(0, -0.6, 0), Draw.UP, 3.2f * oc[0], 0.16f,
                    -t * 0.07f, 0x0A2A10, 0xE8FFE0, 0.6f * oc[1]);
            EpicB.circleShatter(d, Tex.CIRCLE_SPIRIT, seed + 40, hitAt, 4.4f, t, 5, 6,
                    SPIRIT, 0.7f);
            // 2. Rising spark column from the ground.
            Paint.stream(t, 0.25f, 14, LOOSE + 2, (i, f, age) -> {
                // Sparks rise from random points on a 4.2-block disc up to 13.8 blocks, just under
                // the sky circle 14 blocks up. They are emitted until two ticks after the loose.
                float ang = rand(i, 1) * Mth.TWO_PI;
                float dist = 4.2f * Mth.sqrt(rand(i, 2));
                Vec3 p = hitAt.add(Mth.cos(ang) * dist, 0.3 + f * 13.5, Mth.sin(ang) * dist);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0,
                        Draw.argb(Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f),
                                SPIRIT));
            });
            // 3. Faint glow on the ground while the rain falls.
            float fall = Draw.window(t, LOOSE, LOOSE + 4, life - 8, life);
            if (fall > 0) {
                d.add(Tex.GLOW).ground(hitAt.add(0, 0.06, 0), 5.0f, 0,
                        Draw.argb(0.18f * fall * pulse, SPIRIT));
            }
        }
    }

    // -- Beastkin: Beast Surge (gather, then the roar) ----------------

    static final class BeastSurge extends Effect {
        /**
         * Tick of the roar; update() fires its cues then, and render() starts the impact at it.
         */
        private static final float ROAR = 6;
        /**
         * Debris chips, created on the first post-roar frame where level exists.
         */
        private @Nullable Debris chips;

        BeastSurge(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected void update() {
            // Freezes the caster for 2 ticks and stacks screen flash, burst, speed lines, FOV and
            // haze cues with a shake, all on the roar tick.
            if (age == (int) ROAR) {
                HitStop.freeze(entityId, 2);
                Screen.flash(0xFFE0A0).at(pos, 28).strength(0.5f).time(0, 1, 4).play();
                Screen.burst(0xFFF0C0).at(pos, 28).strength(0.5f).time(0, 1, 3).play();
                Screen.lines(0).at(pos, 24).strength(0.6f).time(0, 2, 4).play();
                Screen.fov(-5).at(pos, 24).time(1, 0, 6).play();
                Screen.haze(0.35f).at(pos, 12).time(0, 3, 5).play();
                Shake.add(pos, 1.0f, 10);
            }
        }

        @Override
        protected int tail() {
            // Twenty extra ticks after life for the smoke, which runs until life + 14.
            return 20;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float t = time(d);
            Vec3 at = feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            // 1. Streaks drawn in to the body.
            if (t < ROAR + 1) {
                // Fourteen streaks converge on mid-body from 2.5 blocks away during the 6 ticks
                // before the roar.
                Paint.burst(t, 14, ROAR, 1, seed + 1, (i, f, age) -> {
                    Vec3 to = at.add(0, h * 0.5, 0);
                    Vec3 from = to.add(Draw.dir(seed + 1, i).scale(2.5));
                    Vec3 p = from.lerp(to, Draw.easeIn(f));
                    Paint.along(d, Tex.STREAK, true, p, to.subtract(from), 0.25f, 0.045f, BEAST,
                            Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f));
                });
                if (!inside) {
                    // 2. Sparks along the body.
                    Paint.stream(t, 0.3f, 3, ROAR, (i, f, age) -> {
                        // Body sparks at random heights up to the full height, within 0.35
                        // sideways. They are hidden in first person.
                        Vec3 p = at.add(signed(i, 2) * 0.35, rand(i, 3) * h, signed(i, 4) * 0.35);
                        d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(Draw.hump(f), BEAST));
                    });
                }
                EpicB.dustRing(d, seed + 5, at, t, 0, 8, 1.2f, 0.6f, 8,
                        0xA8906A, 0.35f);
            }
            // 3. Heavy surge impact at the roar.
            float since = t - ROAR;
            // Nothing of the impact exists before the roar.
            if (since < 0) {
                return;
            }
            // t2 runs from the roar to 4 ticks past life. It grows the shockwave to 6.5 blocks and
            // fades it, and it also shrinks and fades the wisps below.
            float t2 = Draw.ramp(since, 0, life - ROAR + 4);
            Paint.shockwave(d, at, 6.5f * Draw.easeOut(t2), 0, BEAST, 0.9f * (1 - t2));
            EpicB.aftershock(d, null, seed, at, since, 6, BEAST, 0.7f);
            if (!inside) {
                EpicB.peak(d, at.add(0, h * 0.6, 0), since, 0.9f, BEAST, 1);
            }
            EpicB.dustRing(d, seed + 6, at, t, ROAR, 12, 0.8f, 3.5f, 14, 0xA8906A, 0.5f);
            if (chips == null && level != null) {
                // Eight chips are built once at the feet; if level is null, construction waits for
                // a later frame.
                chips = new Debris(level, at, seed + 8, 8, 0.15f, 0.35f, 0.13f);
            }
            if (chips != null) {
                chips.draw(d, since, 1.0f);
            }
            if (!inside) {
                // 4. Flash, a flaming mane around the head and wisps rising from the feet.
                Paint.flash(d, at.add(0, h * 0.55, 0), 1.2f, BEAST, 1 - Draw.ramp(since, 0, 6));
                // The mane fades in over 1 tick after the roar, holds until tick 6 and fades out
                // by tick 14.
                float mane = Draw.window(since, 0, 1, 6, 14);
                Vec3 head = at.add(0, h * 0.78, 0);
                if (mane > 0.004f) {
                    // Mane spikes fanned around the head, facing the camera.
                    Vec3 toCam = EvolvedFxB.toCam(d, head);
                    // pl gives two axes across the view, so the 16 spikes fan out in a ring facing
                    // the camera.
                    Vec3[] pl = EvolvedFxB.plane(toCam);
                    for (int i = 0; i < 16; i++) {
                        // Each spike sits 1/16 of a turn from the last, plus a small sine wobble
                        // of 0.12 radians.
                        float ang = i * Mth.TWO_PI / 16 + 0.12f * Mth.sin(t * 0.3f + i);
                        // The outward direction is tilted 0.35 away from the camera before it is
                        // normalised, so the spikes lean back behind the head.
                        Vec3 out = pl[0].scale(Mth.cos(ang)).add(pl[1].scale(Mth.sin(ang)))
                                .add(toCam.scale(-0.35)).normalize();
                        // Length is 0.3 to 0.6 with a small wobble, and scales from 60% to 100%
                        // with mane.
                        float len = (0.3f + 0.3f * rand(i, 6) + 0.08f * Mth.sin(t * 0.7f + i * 1.7f))
                                * (0.6f + 0.4f * mane);
                        Vec3 root = head.add(out.scale(0.32));
                        Vec3 tip = root.add(out.scale(len));
                        Vec3 back = out.reverse();
                        // Both cones point from the tip back toward the root: a dark alpha cone
                        // under an additive flame cone that is 5% longer.
                        Volume.cone(d.alpha(Tex.BEAM), tip, back, len, 0.13f, 8, 0.46f, 0.08f,
                                Draw.argb(0, 0x7A3A00), Draw.argb(0.65f * mane, 0x7A3A00));
                        Volume.cone(d.add(Tex.FLAME_STREAK), tip, back, len * 1.05f, 0.16f, 8,
                                t * 0.1f + i, 1.0f,
                                Draw.argb(0.2f * mane, MANE), Draw.argb(0.85f * mane, MANE));
                    }
                }
                // Twelve wisps ring the feet at radius 0.5. Their height is 1.3 to 1.8 times the
                // body height and shrinks by up to 40% as t2 rises.
                for (int i = 0; i < 12; i++) {
                    float ang = i * Mth.TWO_PI / 12;
                    Vec3 base = at.add(Mth.cos(ang) * 0.5, -0.1, Mth.sin(ang) * 0.5);
                    Paint.flame(d, Tex.WISP, true, base, 0.45f, h * (1.3f + 0.5f * rand(i, 1)) * (1 - 0.4f * t2),
                            Paint.frame(Tex.WISP, t + i * 2.0f, 24, true), BEAST, 0.8f * (1 - t2));
                }
            }
            // 5. Smoke rising off the body.
            Paint.stream(since, 0.6f, 16, life - ROAR + 14, (i, f, age) -> {
                // Smoke rises 1.2 blocks from random heights on the body and fades out between
                // life + 6 and life + 18, measured from the cue start.
                Vec3 p = at.add(signed(i, 7) * 0.4, h * (0.3f + 0.6f * rand(i, 8)) + f * 1.2, signed(i, 9) * 0.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.5f * f, i, (int) (f * 15), 0xD8B060, 0.35f * Draw.hump(f) * (1 - Draw.ramp(since, life - ROAR + 6, life - ROAR + 18)) * EvolvedFxB.nearFade(d, p, 1.2f, 2.5f));
            });
        }
    }

    // -- Beastkin: Roar (sound rings rolling forward) -----------------

    static final class Roar extends Effect {
        Roar(Vfx.CueS2C c) {
            super(c);
            // Burst, radial blur and shake fire once, when the effect is constructed.
            Screen.burst(0xFFE8B0).at(pos, 24).strength(0.35f).time(0, 1, 3).play();
            Screen.radial(0.3f).at(pos, 20).time(0, 3, 5).play();
            Shake.add(pos, 0.9f, 10);
        }

        @Override
        protected void update() {
            // Hurts what stands in front, along the blast direction.
            if (age <= life && dir.lengthSqr() > 1.0e-6) {
                // Each tick of life, it calls EpicB.whiteHurt on a sphere centred half the cue
                // size ahead along dir, with radius size × 0.55. A zero dir skips this, because
                // there is no forward.
                EpicB.whiteHurt(level, pos.add(dir.normalize().scale(size * 0.5)), size * 0.55, 2.5, entityId, 1);
            }
        }

        @Override
        protected int tail() {
            // Forty extra ticks so the last rings and the dust can finish.
            return 40;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            int c = color == 0 ? BEAST : color;
            // +Z is used when the cue has no direction.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // Expanding sound rings.
            for (int k = 0; k < 4; k++) {
                // Four rings leave 1.6 ticks apart and travel 1.4 blocks per tick. A ring is
                // dropped once it passes size. For example, with size 8, ring 0 at t = 3 is 4.2
                // out with radius 4.59 and fade 0.475.
                float age = t - k * 1.6f;
                if (age <= 0) {
                    continue;
                }
                float dist = age * 1.4f;
                if (dist > size) {
                    continue;
                }
                // Fades with distance travelled and fades in over its first 1.5 ticks.
                float fade = (1 - dist / size) * Draw.ramp(age, 0, 1.5f);
                Vec3 at = pos.add(n.scale(dist));
                float r = 0.6f + dist * 0.95f;
                // The shockwave, a larger soft ring and a whiter sharp ring share the plane
                // perpendicular to the blast.
                d.add(Tex.SHOCKWAVE).disc(at, n, r, k, Tex.FULL, Draw.argb(0.85f * fade, c));
                d.add(Tex.RING_SOFT).disc(at, n, r * 1.1f, 0, Tex.FULL, Draw.argb(0.45f * fade, c));
                d.add(Tex.RING_SHARP).disc(at, n, r * 0.97f, k, Tex.FULL,
                        Draw.argb(0.5f * fade, Draw.whiter(c, 0.6f)));
            }
            // Dust kicked up ahead of the blast.
            Paint.burst(t, 14, 40, 4, seed, (i, f, age) -> {
                // side is perpendicular to the blast; for a vertical blast (zero cross product), X
                // is used instead.
                Vec3 side = n.cross(Draw.UP);
                side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
                // g saturates at f ≈ 0.36 (1 / 2.8), so each puff shoots out fast and then hangs.
                // It spreads up to 0.8 × size forward and 3 blocks to the side, starting 1.4 below
                // pos.
                float g = Draw.easeOut(Math.min(1.0f, f * 2.8f));
                Vec3 p = pos.add(n.scale(1.5 + g * size * 0.8))
                        .add(side.scale(signed(i, 1) * (0.5 + g * 2.5)))
                        .add(0, -1.4 + g * 0.6 - 0.3 * f, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + g * 1.2f, i, (int) (f * 15),
                        0xB09A78, 0.5f * Draw.hump(f) * EvolvedFxB.nearFade(d, p, 1.0f, 2.5f));
            });
        }
    }

    // -- Beastkin: Beast Claw (flying claw, kick, hit) ----------------

    static final class BeastClaw extends Flyer {
        private static final int BODY = 0x26303C;   // dark body of the cut
        private static final int LIGHT = 0xE4EEFA;  // light of the cut
        private static final int GLINT = 0x9FD8FF;  // glint on the hit

        // Kick (mode 1): a spinning claw arc around the body, then scars in the floor.
        private static final float CAST = 16;
        // 300 degrees of sweep.
        private static final float SWEEP = 5.2359877f;
        /**
         * Tick at which the kick's landing point is taken and the floor scars begin.
         */
        private static final float SCARS = 8;

        /**
         * Rounded from param: 1 is the spinning kick, 2 is the hit on a target, and any other
         * value is the flying crescent.
         */
        private final int mode;
        /**
         * Where the scars go: pos until the kick records the entity position at tick SCARS.
         */
        private Vec3 landing;
        private final Afterimages after = new Afterimages(8);
        private @Nullable Debris chips;
        /**
         * NaN until the floor under landing has been found. The NaN checks in scars() depend on
         * this starting value.
         */
        private double scarFloor = Double.NaN;

        BeastClaw(Vfx.CueS2C c) {
            super(c, 6);
            mode = Math.round(param);
            landing = pos;
            // Only the hit mode whitens the target and plays a strike on construction. The strike
            // runs along dir, or along Draw.UP when dir is zero.
            if (mode == 2) {
                EpicB.whiteOne(entityId, 2);
                EpicB.strike(pos, 1, 0xE8F4FF, dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Draw.UP);
            }
        }

        @Override
        protected int tail() {
            // The kick lingers for the floor scars.
            return mode == 1 ? 70 : super.tail();
        }

        @Override
        protected void update() {
            // Only the kick takes over update; the crescent and the hit use the Flyer update.
            if (mode != 1) {
                super.update();
                return;
            }
            Entity e = entity();
            if (e != null) {
                after.record(e);
            }
            // Remember where the kick lands for the scars.
            if (age == (int) SCARS && e != null) {
                // The position is taken once, on tick 8, so the scars stay where the kick ended
                // even if the caster moves afterward.
                landing = e.position();
            }
        }

        @Override
        protected void render(Draw d) {
            switch (mode) {
                case 1 -> kick(d);
                case 2 -> hit(d);
                default -> crescent(d);
            }
        }

        /** Three parallel slash discs stacked along the blade normal. */
        private static void tripleClaw(Draw d, Vec3 c, Vec3 normal, float heading, float r,
                                       float alpha) {
            if (alpha <= 0.004f) {
                return;
            }
            // The three discs are 0.2 apart along the normal, and the two outer ones are 80% of
            // the radius. Each is a dark disc 4% larger under the light slash.
            for (int k = -1; k <= 1; k++) {
                Vec3 at = c.add(normal.scale(0.2 * k));
                float rk = r * (k == 0 ? 1 : 0.8f);
                d.alpha(Tex.SLASH).disc(at, normal, rk * 1.04f, heading, Tex.FULL,
                        Draw.argb(0.7f * alpha, BODY));
                d.add(Tex.SLASH).disc(at, normal, rk, heading, Tex.FULL,
                        Draw.argb(0.9f * alpha, LIGHT));
            }
        }

        private void crescent(Draw d) {
            float a = alive(d);
            // Wind ribbon behind the flying claw.
            ribbon(d, Tex.WIND, true, 6, 0.35f, LIGHT, 0.4f * a);
            if (landed) {
                // Cut mark where it lands.
                Vec3 f = v.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : v.normalize();
                // Once landed, the cut mark is drawn at the landed point. since counts from the
                // landing, including the partial tick. Faster claws (speed over 1.3) leave a
                // bigger mark, and the spin follows the last horizontal heading.
                cutLanding(d, landedAt(), head(d), seed, landedAge + d.partialTick,
                        speed > 1.3 ? 1.2f : 0.9f, (float) Math.atan2(f.z, f.x),
                        BODY, LIGHT, 1.0f);
                return;
            }
            if (v.lengthSqr() < 1.0e-8) {
                return;
            }
            Vec3 f = v.normalize();
            // Blade plane banked to a random side.
            Vec3[] plane = bladePlane(f, (rand(0, 21) < 0.5f ? -1f : 1f) * 0.6f);
            // The blade plane is banked 0.6 radians to one side, chosen by rand(0, 21).
            Vec3 normal = plane[0];
            float heading = (float) plane[1].x;
            Vec3 h = head(d);
            tripleClaw(d, h, normal, heading,
                    (speed > 1.3 ? 2.0f : 1.5f) * Math.min(2.0f, EpicB.range(d, h)), a);
            EpicB.core(d, h, 0.12f, GLINT, a * EvolvedFxB.nearFade(d, h, 1.0f, 2.5f));
        }

        private void kick(Draw d) {
            Entity e = entity();
            float t = time(d);
            // Scars are drawn before the entity check, so they stay when the caster is gone.
            scars(d, t);
            if (e == null) {
                return;
            }
            // Progress through the 16-tick cast. The turn and the reach thresholds below are
            // fractions of it.
            float p = t / CAST;
            // Afterimages while the kick spins.
            if (t < 9 && !viewedFromInside(d, e)) {
                // Afterimages are drawn for the first 9 ticks, fading from 6, and are hidden in
                // first person.
                after.draw(d, e, 3, 1, LIGHT, 0.35f * (1 - Draw.ramp(t, 6, 9)));
            }
            // The claw arc sweeps once around the hip, reaching out and then pulling back.
            float turn = Draw.easeInOut(Draw.ramp(p, 0.06f, 0.42f));
            // The claw reaches out between p 0.08 and 0.2 (ticks ≈ 1.3 to 3.2) and pulls back
            // between 0.42 and 0.56 (≈ 6.7 to 9).
            float out = Draw.easeOut(Draw.ramp(p, 0.08f, 0.2f))
                    * (1 - Draw.easeInOut(Draw.ramp(p, 0.42f, 0.56f)));
            float k = e.getBbHeight() / 1.8f;    // scale with the avatar
            Vec3 hip = feet(e, d, pos).add(0, 0.75 * k, 0);
            Vec3 f = new Vec3(dir.x, 0, dir.z);
            f = f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
            Vec3 left = new Vec3(f.z, 0, -f.x);
            // The sweep angle goes from −π/2 to 3π/2, one full turn, measured in the plane of the
            // horizontal facing f and its left.
            float head = -Mth.HALF_PI + Mth.TWO_PI * turn;
            // The claw arc: a bright blade sweep trailing behind its head.
            float tail = Math.max(-Mth.HALF_PI, head - SWEEP);
            // The arc's tail never goes behind the start angle. With turn 0.5 the head is π/2, the
            // tail −π/2 and the arc spans π. With turn 1 the head is 4.71, the tail −0.52 and the
            // arc spans the full 300 degrees.
            float fade = 1 - Draw.ramp(t, 7, 10);
            if (head - tail > 0.05f && fade > 0) {
                int body = Draw.argb(0.85f * fade, BODY);
                int light = Draw.argb(fade, LIGHT);
                d.alpha(Tex.BLADE_ARC).arc(hip, f, left, 0.55f * k, 1.25f * k, 0.15f,
                        tail, head, 48, 0, 1, body, body);
                d.add(Tex.BLADE_ARC).arc(hip, f, left, 0.55f * k, 1.25f * k, 0.15f,
                        tail, head, 48, 0, 1, light, light);
                d.add(Tex.BEAM).arc(hip, f, left, 1.1f * k, 1.3f * k, 0.15f,
                        tail, head, 48, 0, 1,
                        Draw.argb(0, LIGHT), Draw.argb(0.5f * fade, LIGHT));
            }
            // Claw sprite at the head of the sweep.
            float claws = Draw.window(t, 0, 1.5f, 7, 9);
            // The claw sprite fades in over 1.5 ticks and out between 7 and 9.
            if (claws <= 0.004f) {
                return;
            }
            // Points from the hip along the sweep head. The foot reaches 35% to 100% of 1.15
            // scaled blocks as out grows, and is pulled 0.3 toward the camera.
            Vec3 radial = f.scale(Mth.cos(head)).add(left.scale(Mth.sin(head)));
            Vec3 foot = hip.add(radial.scale(1.15 * k * (0.35f + 0.65f * out)))
                    .add(EvolvedFxB.toCam(d, hip).scale(0.3));
            // Turn the sprite to the sweep direction on screen.
            float sx = (float) (radial.x * d.right.x + radial.y * d.right.y + radial.z * d.right.z);
            // sx and sy are the sweep direction projected onto the camera's right and up axes. The
            // sprite's rotation is that screen angle minus a quarter of π.
            float sy = (float) (radial.x * d.up.x + radial.y * d.up.y + radial.z * d.up.z);
            float rot = (float) Math.atan2(sy, sx) - 0.7853982f;
            d.alpha(Tex.CLAW).sprite(foot.x, foot.y, foot.z, 0.53f * k, 0.53f * k, rot, Tex.FULL, Draw.argb(0.7f * claws, BODY));
            (t < 3 ? d.top(Tex.CLAW) : d.add(Tex.CLAW))
                    .sprite(foot.x, foot.y, foot.z, 0.5f * k, 0.5f * k, rot, Tex.FULL, Draw.argb(0.9f * claws, LIGHT));
            // The three fangs are spread across the sweep on screen. When the cross product is
            // near zero, Draw.UP is used.
            Vec3 across = radial.cross(EvolvedFxB.toCam(d, foot));
            across = across.lengthSqr() < 1.0e-6 ? Draw.UP : across.normalize();
            for (int j = -1; j <= 1; j++) {
                Vec3 root = foot.add(across.scale(0.07 * j * k));
                Vec3 tip = root.add(radial.scale(0.32 * k)).add(across.scale(0.06 * j * k));
                EpicA.fang(d.alpha(Tex.BEAM), root, tip, 0.06f * k, Draw.argb(0.85f * claws, BODY), Draw.argb(0.85f * claws, BODY));
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.04f * k, Draw.argb(0.5f * claws, LIGHT), Draw.argb(claws, 0xFFFFFF));
            }
        }

        /** Scratches into the floor where the kick landed: four sets of three grooves,
         *  glowing at first, then dark, with a few chips of debris. */
        private void scars(Draw d, float t) {
            // Scars start on tick SCARS, the same tick update() stores the landing.
            float since = t - SCARS;
            if (since < 0) {
                return;
            }
            // Fades in over 1 tick. The fade-out bounds are shifted by SCARS, so it runs from life
            // + 30 to life + 70 of the effect's time, matching the 70-tick tail.
            float a = (1 - Draw.ramp(since, life + 30 - SCARS, life + 70 - SCARS))
                    * Draw.ramp(since, 0, 1);
            if (a <= 0) {
                return;
            }
            if (Double.isNaN(scarFloor) && level != null) {
                // The floor is searched once, from 0.1 above the landing. While level is null or
                // no floor is found it stays NaN, and nothing is drawn that frame.
                scarFloor = Ground.floorAt(level, landing.x, landing.y + 0.1, landing.z);
            }
            if (Double.isNaN(scarFloor)) {
                return;
            }
            // The scars are lifted 0.035 above the floor.
            Vec3 g = new Vec3(landing.x, scarFloor + 0.035f, landing.z);
            for (int k = 0; k < 4; k++) {
                // Four scratches, roughly a quarter turn apart, each with a random extra angle
                // from rand(k, 11).
                float ang = k * Mth.HALF_PI + 0.4f + rand(k, 11);
                Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                Vec3 side = new Vec3(-out.z, 0, out.x);
                // Each scratch is three parallel grooves.
                for (int j = -1; j <= 1; j++) {
                    // Each groove runs from 1.0 to 2.1 blocks out, with the outer grooves 0.2
                    // shorter. The sideways offset widens from 0.18 to 0.25, so the three grooves
                    // fan slightly.
                    Vec3 a0 = g.add(out.scale(1.0)).add(side.scale(0.18 * j)),
                            a1 = g.add(out.scale(2.1 - 0.2 * Math.abs(j))).add(side.scale(0.25 * j));
                    // A dark groove with a thinner light line on top. The light line fades over 8
                    // ticks, so the scar cools to dark.
                    EpicB.flatStreak(d.alpha(Tex.SLASH), a0, a1, Draw.UP, 0.08f,
                            Draw.argb(0.75f * a, 0x2A1A0A), Draw.argb(0.75f * a, 0x2A1A0A));
                    EpicB.flatStreak(d.add(Tex.SLASH), a0, a1, Draw.UP, 0.05f,
                            Draw.argb(0.5f * a * (1 - Draw.ramp(since, 0, 8)), LIGHT),
                            Draw.argb(0.5f * a * (1 - Draw.ramp(since, 0, 8)), LIGHT));
                }
            }
            if (chips == null && level != null) {
                chips = new Debris(level, landing, seed + 10, 8, 0.12f, 0.3f, 0.12f);
            }
            if (chips != null) {
                chips.draw(d, since, 1.0f);
            }
        }

        /** Mode 2: three parallel slashes across the struck target, a flash and streaks. */
        private void hit(Draw d) {
            Entity e = entity();
            float t = time(d);
            Vec3 c = middle(e, d, pos);
            // X is used when the cue has no direction.
            Vec3 along = dir.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : dir.normalize();
            float in = Draw.easeOut(Draw.ramp(t, 0, 1.5f));
            float fade = 1 - Draw.ramp(t, 3, 11);
            // Three slashes stacked 0.2 apart in height grow in over 1.5 ticks and fade from tick
            // 3 to 11; the middle one is longest.
            if (fade > 0) {
                for (int k = -1; k <= 1; k++) {
                    Vec3 at = c.add(0, 0.2 * k, 0);
                    float len = (k == 0 ? 1.1f : 0.9f) * in;
                    Paint.along(d, Tex.SLASH, false, at, along, len * 1.05f, 0.4f, BODY, 0.7f * fade);
                    Paint.along(d, Tex.SLASH, true, at, along, len, 0.38f, LIGHT, 0.9f * fade);
                    Paint.along(d, Tex.BEAM_CORE, true, at, along, len * 0.8f, 0.05f, 0xFFFFFF,
                            0.8f * fade);
                }
            }
            Paint.flash(d, c, 0.75f, GLINT, 0.8f * (1 - Draw.ramp(t, 0, 4)));
            EpicB.peak(d, c, t, 0.25f, GLINT, EvolvedFxB.nearFade(d, c, 0.9f, 2.0f));
            Paint.burst(t, 8, 8, 1, seed, (i, f, age) -> {
                // Streak directions are dir plus half a seeded random vector, normalised, so the
                // sparks spray mostly along the cut.
                Vec3 v = along.add(Draw.dir(seed, i).scale(0.5)).normalize();
                Paint.along(d, Tex.STREAK, true, c.add(v.scale(0.2 + f)), v, 0.14f, 0.035f, i % 2 == 0 ? LIGHT : GLINT, 1 - f);
            });
        }
    }

    static final class ClawHit extends Effect {
        ClawHit(Vfx.CueS2C c) {
            super(c);
            // Whitens the struck creature for 2 ticks. The burst uses the cue colour, whitened,
            // when one is given, and the shake kicks along dir, or along Draw.UP reversed when dir
            // is zero.
            EpicB.whiteOne(entityId, 2);
            Screen.burst(color != 0 && color != 0xFFFFFF ? Draw.whiter(color, 0.5f) : 0xFFB090).at(pos, 20).strength(0.4f).time(0, 1, 2).play();
            Shake.kick(pos, dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Draw.UP.reverse(), 1.5f, 5);
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.6f);
            Entity e = entity();
            float t = time(d);
            float punch = Draw.ramp(t, 0, life);
            Vec3 c = middle(e, d, hitAt);
            // A cue colour tints the hit; otherwise it stays orange.
            boolean tinted = color != 0 && color != 0xFFFFFF;
            // The claw and flash take the cue colour when one is given. A colour of 0 or pure
            // white falls back to the default orange and red set.
            int tint = tinted ? color : 0xFF6A3A, glow = tinted ? color : 0xFF3A2A,
                    spark = tinted ? Draw.whiter(color, 0.3f) : 0xFF7A4A;
            // Both claw sprites sit at 0.6 radians. The tinted one fades over the whole life, and
            // the white one over the first 4 ticks.
            d.add(Tex.CLAW).sprite(c.x, c.y, c.z, 1.1f, 1.1f, 0.6f, Tex.FULL, Draw.argb(1 - punch, tint));
            d.add(Tex.CLAW).sprite(c.x, c.y, c.z, 0.95f, 0.95f, 0.6f, Tex.FULL,
                    Draw.argb(0.6f * (1 - Draw.ramp(t, 0, 4)), 0xFFFFFF));
            Paint.flash(d, c, 0.7f, glow, 0.85f * (1 - punch));
            // Sparks thrown out of the hit.
            Paint.burst(t, 6, 8, 1, seed, (i, f, age) -> {
                // Six short streaks fly out 0.2 to 1.2 blocks from the body middle along seeded
                // directions, fading as they go.
                Vec3 dir = Draw.dir(seed, i);
                Paint.along(d, Tex.STREAK, true, c.add(dir.scale(0.2 + f)), dir, 0.12f,
                        0.03f, spark, 1 - f);
            });
        }
    }

}
