/*
 * Turns fire-themed cues from the server into client-side visual effects. `create` maps each cue
 * kind to one `Effect` subclass. Each subclass reads the position, direction, size, param and seed
 * its base constructor takes from the cue. Per-tick `update` methods fire one-shot flashes,
 * shakes, haze and decals at fixed ages, and may record state such as trails or mouth positions.
 * `render` rebuilds every sprite each frame from the interpolated `time(d)` and that recorded
 * state. Most rigs draw through two shared helpers, `fire` and `ball`, which stack additive layers
 * in the palette colours and add an alpha-blended shell weighted by a daylight factor so the fire
 * still shows in bright scenes.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Glyphs;
import com.pelvanor.tempest.client.vfx.Impact;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client visual effects for the Ifrit fire demon and its fire spells.
 *
 * Palette: the flame has three stops (glow amber -> hot orange -> near-white core).
 */
public final class IfritFx {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private IfritFx() {}

    //---------------------------------------------------------------
    // Palette
    //---------------------------------------------------------------

    static final int ASH = 0x3A332E;
    /**
     * Outer flame stop; `fire` paints the full-size body in this colour.
     */
    static final int GLOW = 0xFF7A20;
    /**
     * Middle stop, used for the 60%-wide inner flame layer and for most hot highlights.
     */
    static final int HOT = 0xFFD070;
    /**
     * Innermost near-white stop, used for the 30%-wide core layer and the brightest glow cores.
     */
    static final int CORE = 0xFFF6D8;
    static final int UNDER = 0x4A1204;

    static final int EMBER = 0xFFB040;
    static final int SMOKE = 0x2A2018;
    static final int RED = 0xE8401A;

    /**
     * Animation rate handed to every `Paint.frame` call, so all flame and fireball textures in
     * this file cycle frames at the same speed.
     */
    private static final float FPS = 18.0f;

    /** Builds the effect for a cue kind; null for kinds this class does not handle. */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        // The two breath kinds share one class and differ only in release tick and scale. The fire
        // demon releases at tick 24 with scale 0.8. The salamander releases at tick 15 with scale
        // 0.45, which is also below the 0.6 needed for the breath shake.
        return switch (kind) {
            case IFRIT_MANTLE -> new Mantle(c);
            case IFRIT_RISE -> new Rise(c);
            case IFRIT_BREATH -> new Breath(c, 24, 0.8f);
            case SALAMANDER_BREATH -> new Breath(c, 15, 0.45f);
            case IFRIT_CLAW -> new Claw(c);
            case IFRIT_STRIDE -> new Stride(c);
            case IFRIT_SUMMON -> new Summon(c);
            case IFRIT_SPLIT -> new Split(c);
            case IFRIT_FLARE_CIRCLE -> new FlareCircle(c);
            case IFRIT_FIRE_WALL -> new FireWall(c);
            case IFRIT_PILLAR -> new Pillar(c);
            case IFRIT_TELL -> new Tell(c);
            case IFRIT_STEAM -> new Steam(c);
            case IFRIT_DISPERSE -> new Disperse(c);
            case IFRIT_CIRCLE_CALL -> new CircleCall(c);
            // Any other kind yields null, so callers must handle kinds owned elsewhere.
            default -> null;
        };
    }

    //---------------------------------------------------------------
    // Shared pieces
    //---------------------------------------------------------------

    /**
     * One upright flame: a daylight alpha shell plus a three-stop bright body.
     */
    static void fire(Draw d, Vec3 base, float halfW, float height, int frame, float a, float day) {
        // A near-invisible or zero-height flame draws nothing, which spares callers from guarding
        // every fade that reaches zero.
        if (a <= 0.004f || height <= 0.01f) {
            return;
        }
        // Alpha-blended shell so the flame still reads in daylight
        if (day > 0.01f) {
            d.alpha(Tex.FIRE_COLOR).upright(base.x, base.y, base.z, halfW, height,
                    Tex.FIRE_COLOR.frame(frame), Draw.argb(0.8f * day * a, 0xFFFFFF));
        }
        // Three additive layers shrink inward and start at frame offsets 0, 3 and 7 so they do not
        // animate in lockstep. For halfW 1 and height 2, the layers are 1×2 in GLOW, 0.6×1.4 in
        // HOT and 0.3×0.8 in CORE.
        d.add(Tex.FIRE).upright(base.x, base.y, base.z, halfW, height,
                Tex.FIRE.frame(frame), Draw.argb(a, GLOW));
        d.add(Tex.FIRE).upright(base.x, base.y, base.z, halfW * 0.6f, height * 0.7f,
                Tex.FIRE.frame(frame + 3), Draw.argb(0.85f * a, HOT));
        d.add(Tex.FIRE).upright(base.x, base.y, base.z, halfW * 0.3f, height * 0.4f,
                Tex.FIRE.frame(frame + 7), Draw.argb(0.6f * a, CORE));
    }

    /**
     * The recipe's sphere form: a spinning fireball with a hot centre.
     * The alpha layer is scaled by daylight so it still reads by day.
     */
    static void ball(Draw d, Vec3 p, float size, float rot, int frame, float a, float day) {
        // Same cut-offs as `fire`: no draw for negligible alpha or size.
        if (a <= 0.004f || size <= 0.01f) {
            return;
        }
        // The daylight shell has the same size and rotation as the additive ball beneath it, so
        // the two line up.
        if (day > 0.01f) {
            d.alpha(Tex.FIREBALL).sprite(p.x, p.y, p.z, size, size, rot,
                    Tex.FIREBALL.frame(frame), Draw.argb(0.7f * day * a, 0xFF8A26));
        }
        d.add(Tex.FIREBALL).sprite(p.x, p.y, p.z, size, size, rot,
                Tex.FIREBALL.frame(frame), Draw.argb(a, 0xFFFFFF));
        // A `GLOW_CORE` sprite at 35% of the ball size, drawn with `top`, gives the hot centre.
        d.top(Tex.GLOW_CORE).sprite(p, size * 0.35f, 0, Draw.argb(0.55f * a, HOT));
    }

    //---------------------------------------------------------------
    // Rig: the mantle
    //---------------------------------------------------------------

    /**
     * Fire mantle worn on the body. Mode 0 is the full mantle with a running
     * trail, 1 the same with damped flames, 2 a ring of flames around the body,
     * 3 flames at the wing roots and a mouth glow.
     */
    static final class Mantle extends Effect {

        /** 0 full mantle with trail, 1 damped, 2 flame ring, 3 wing roots and mouth. */
        private final int mode;

        /**
         * The mode comes from rounding the cue param, so 0.4 becomes 0 and 2.6 becomes 3. Only 2
         * and 3 take their own branches, and 1 only changes the damping. Any other value draws the
         * full mantle, but without the haze or trail, which both require exactly 0.
         */
        Mantle(Vfx.CueS2C c) {
            super(c);
            mode = Math.round(param);
        }

        @Override
        protected boolean fadesOnEnd() {
            return true;
        }

        /**
         * Eight extra ticks, matching the `life + 8` fade-out windows used in `render`.
         */
        @Override
        protected int tail() {
            return 8;
        }

        /**
         * Recent body positions with the newest at index 0, pushed once per `update`. Entries stay
         * null until six updates have run.
         */
        private final Vec3[] trail = new Vec3[6];

        @Override
        protected void update() {
            Entity e = entity();
            // When the wearer is gone the effect marks itself finished instead of drawing at a
            // stale spot.
            if (e == null || e.isRemoved()) {
                finished = true;
                return;
            }
            // Periodic heat haze around the full mantle
            if (mode == 0 && age % 20 == 1) {
                Screen.haze(0.2f).at(e.position().add(0, 2.5, 0), 9)
                        .time(2, 16, 4).play();
            }
            // Shifts every entry one slot toward the end, dropping the oldest, before storing the
            // current position. After this, `trail[5]` is where the body stood five updates ago.
            System.arraycopy(trail, 0, trail, 1, trail.length - 1);
            trail[0] = e.position();
        }

        /** Bone anchor position, or the fallback when the bone is missing. */
        static Vec3 at(Entity e, String bone, Draw d, Vec3 fallback) {
            // When the bone anchor exists, its position is interpolated by the frame's partial
            // tick. Otherwise the caller's body-relative fallback is used, so rigs without fx
            // bones still get flames.
            BoneAnchors.Anchor an = BoneAnchors.get(e, bone);
            return an != null ? an.pos(d.partialTick) : fallback;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null || level == null) {
                return;
            }
            float time = time(d);
            // Fades in over the first 6 ticks and out over the 8 ticks after `life`, then
            // multiplies by the base class's ending factor. At time 3 with no ending the alpha is
            // 0.5.
            float a = Draw.ramp(time, 0, 6) * (1 - Draw.ramp(time, life, life + 8)) * ending(d);
            if (a <= 0.004f) {
                return;
            }
            float day = DisintegrationFx.daylight(level);
            // When the camera is inside the body, ring-mode flames are drawn at half height.
            boolean inside = viewedFromInside(d, e);
            float h = e.getBbHeight();
            float w = e.getBbWidth();
            Vec3 feet = e.getPosition(d.partialTick);

            // Ring of flames around the body
            if (mode == 2) {
                for (int i = 0; i < 6; i++) {
                    // Six flames spaced 60° apart turn 0.08 rad per tick. Their base heights cycle
                    // through 5%, 20% and 35% of body height by `i % 3`.
                    float ang = i * (float) (Math.PI * 2) / 6 + time * 0.08f;
                    Vec3 b = feet.add(Mth.cos(ang) * w * 0.45, h * (0.05 + 0.15 * (i % 3)),
                            Mth.sin(ang) * w * 0.45);
                    // Each flame's height is 55% of body height plus a per-index share from
                    // `rand(i, 1)`.
                    float hh = h * (0.55f + 0.2f * rand(i, 1)) * (inside ? 0.5f : 1.0f);
                    fire(d, b, w * 0.35f, hh, Paint.frame(Tex.FIRE, time + i * 3, FPS, true), 0.85f * a, day);
                }
                EpicB.embers(d, seed, feet, time, 0, life, w * 0.5f, h * 1.2f, 0.06f, EMBER, a);
                return;
            }
            // Flames at the wing roots plus a mouth glow
            if (mode == 3) {
                // The bone names differ in length (17 and 18 characters), and that length shifts
                // each root's flicker phase and animation frame so the two flames differ.
                for (String root : new String[]{"fx_left_wing_root", "fx_right_wing_root"}) {
                    Vec3 rp = at(e, root, d, feet.add(0, h * 0.8, 0));
                    fire(d, rp.add(0, -0.15, 0), 0.22f, 0.7f * (0.85f + 0.25f * Mth.sin(time * 0.8f + root.length())),
                            Paint.frame(Tex.FIRE, time + root.length() * 3, FPS, true), a, day);
                }
                // Falls back to 85% of body height when the entity has no mouth bone.
                Vec3 mouth = at(e, "fx_mouth", d, feet.add(0, h * 0.85, 0));
                d.add(Tex.GLOW).sprite(mouth, 0.45f, 0, Draw.argb(0.4f * a, GLOW));
                EpicB.embers(d, seed, feet.add(0, h * 0.5, 0), time, 0, life + 8, 0.6f, 1.6f, 0.06f, EMBER, a);
                return;
            }
            // Scale with body height; mode 1 damps the flames
            float s = Math.max(0.5f, h / 3.5f);
            // Mode 1 multiplies flame heights, ember alpha and the halo radius by 0.35, while
            // leaving their positions unchanged.
            float gutter = mode == 1 ? 0.35f : 1.0f;
            // Flicker from two incommensurate rates
            float flick = 0.88f + 0.12f * Mth.sin(time * 0.53f) + 0.06f * Mth.sin(time * 1.37f);
            // Horizontal axes from the body's yaw
            Vec3 side = Vec3.directionFromRotation(0, e.getYRot() - 90);
            Vec3 back = Vec3.directionFromRotation(0, e.getYRot()).scale(-1);

            // Halo behind the head, from the fx_halo bone when present
            Vec3 halo = at(e, "fx_halo", d, feet.add(0, h * 0.86, 0).add(back.scale(0.4)));
            // For s 1, no damping and flick 1, hr is 1.25, so the outer glow is 4.0 wide, the
            // daylight layer 2.75 and the two cores 2.0 and 1.0.
            float hr = 1.25f * s * gutter * flick;
            d.add(Tex.GLOW).sprite(halo, hr * 3.2f, 0, Draw.argb(0.45f * a, GLOW));
            // Alpha-blended layer so the halo reads in daylight
            if (day > 0.01f) {
                d.alpha(Tex.GLOW).sprite(halo, hr * 2.2f, 0, Draw.argb(0.55f * day * a, 0xFF9A2E));
            }
            d.top(Tex.GLOW_CORE).sprite(halo, hr * 1.6f, 0, Draw.argb(0.75f * a, HOT));
            d.top(Tex.GLOW_CORE).sprite(halo, hr * 0.8f, 0, Draw.argb(0.8f * a, CORE));

            // Ring of fireballs around the halo
            for (int k = 0; k < 9; k++) {
                // Nine fireballs 40° apart circle slowly at 0.012 rad per tick. Each has its own
                // radius from `rand(k, 6)` and its own size from `rand(k, 7)`.
                float ang = k * (float) (Math.PI * 2) / 9 + time * 0.012f;
                float rr = hr * (0.55f + 0.35f * rand(k, 6));
                // The ring lies in the vertical plane spanned by `side` and world up behind the
                // head. Height is squashed to 0.9 of the radius, lifted 0.15·s, and pushed 0.1
                // further back.
                Vec3 p = halo.add(side.scale(Mth.cos(ang) * rr))
                        .add(0, Mth.sin(ang) * rr * 0.9 + 0.15 * s, 0)
                        .add(back.scale(0.1));
                ball(d, p, hr * (0.75f + 0.3f * rand(k, 7)), time * 0.04f + k,
                        Paint.frame(Tex.FIREBALL, time + k * 2.3f, FPS, true), 0.85f * a, day);
            }

            // Fan of flames across the halo
            for (int k = 0; k < 7; k++) {
                // Spreads seven flames over -0.96 to +0.96 rad. Sine sets the sideways offset and
                // cosine the height, so the middle flame (k 3) sits highest, 0.6·hr above the halo
                // centre.
                float ang = (k - 3) * 0.32f;
                Vec3 b = halo.add(side.scale(Mth.sin(ang) * hr * 0.9))
                        .add(0, Mth.cos(ang) * hr * 0.6, 0);
                fire(d, b, 0.32f * s, (1.0f + 0.5f * rand(k, 8)) * s * gutter * flick,
                        Paint.frame(Tex.FIRE, time + k * 3.7f, FPS, true), 0.9f * a, day);
            }
            // Crown flame at the head
            Vec3 crown = at(e, "fx_head", d, feet.add(0, h * 0.95, 0));
            fire(d, crown.add(back.scale(0.15)), 0.45f * s, 1.3f * s * gutter * flick,
                    Paint.frame(Tex.FIRE, time, FPS, true), a, day);

            // Flames at both hands
            for (String hand : new String[]{"fx_left_hand", "fx_right_hand"}) {
                // Without hand bones, the left hand falls back 0.9 blocks along `side` and the
                // right 0.9 the other way, both at mid-body height. The names' lengths (12 and 13)
                // offset the two hands' flicker and frames.
                Vec3 hp = at(e, hand, d, feet.add(side.scale(hand.contains("left") ? 0.9 : -0.9))
                        .add(0, h * 0.45, 0));
                fire(d, hp, 0.3f * s, 0.85f * s * gutter * (0.85f + 0.3f * Mth.sin(time * 0.7f + hand.length())),
                        Paint.frame(Tex.FIRE, time + hand.length() * 2, FPS, true), a, day);
                // Glow above the palm and embers rising from it
                d.add(Tex.GLOW).sprite(hp.add(0, 0.3 * s, 0), 0.9f * s, 0, Draw.argb(0.35f * a * gutter, GLOW));
                EpicB.embers(d, seed + hand.length(), hp, time, 0, life + 8, 0.2f * s, 1.4f * s, 0.06f, EMBER,
                        a * gutter);
            }
            // Chest glow
            Vec3 chest = at(e, "fx_chest", d, feet.add(0, h * 0.7, 0));
            d.add(Tex.GLOW).sprite(chest, 0.8f * s, 0, Draw.argb(0.4f * a * flick, HOT));
            // Hem of flames on the ground around the core bone
            Vec3 hem = at(e, "fx_core", d, feet.add(0, 0.05, 0));
            for (int k = 0; k < 6; k++) {
                float ang = k * (float) (Math.PI * 2) / 6 + time * 0.03f;
                Vec3 b = new Vec3(hem.x + Mth.cos(ang) * w * 0.42, feet.y,
                        hem.z + Mth.sin(ang) * w * 0.42);
                fire(d, b, 0.25f * s, 0.55f * s * gutter * (0.7f + 0.3f * Mth.sin(time * 0.6f + k)),
                        Paint.frame(Tex.FIRE, time + k * 2.9f, FPS, true), 0.8f * a, day);
            }

            // Checking both ends of the trail means the streak only appears once all six positions
            // have been recorded.
            Vec3 last = trail[trail.length - 1];
            if (mode == 0 && last != null && trail[0] != null) {
                // Fire streak along recent movement when running fast
                double run = feet.distanceTo(last);
                float tr = Draw.ramp((float) run, 1.2f, 3.5f);
                if (tr > 0.01f) {
                    Vec3 waist = new Vec3(0, h * 0.4, 0);
                    d.add(Tex.FLAME_STREAK).line(last.add(waist), feet.add(waist), 0.55f * s,
                            Tex.FULL, true, Draw.argb(0, GLOW), Draw.argb(0.75f * a * tr, HOT));
                    // Uses trail slots 1, 3 and 5. Their sizes shrink to 1.05·s, 0.75·s and
                    // 0.45·s, and their alpha factors fall to 5/6, 1/2 and 1/6.
                    for (int k = 1; k < trail.length; k += 2) {
                        if (trail[k] == null) {
                            continue;
                        }
                        ball(d, trail[k].add(waist), (1.2f - k * 0.15f) * s, time * 0.1f + k,
                                Paint.frame(Tex.FIREBALL, time + k * 2, FPS, true),
                                0.6f * a * tr * (1 - (float) k / trail.length), day);
                    }
                }
            }
            EpicB.embers(d, seed, feet, time, 0, life + 8, w * 1.1f, h * 1.5f, 0.09f, EMBER, a * gutter);
            EpicB.embers(d, seed + 7, halo, time, 0, life + 8, hr * 0.9f, 2.2f * s, 0.08f, HOT, a * gutter);
        }

    }

    //---------------------------------------------------------------
    // Rig: Rise
    //---------------------------------------------------------------

    static final class Rise extends Effect {
        /**
         * Tick marks for the two beats of the rise: `update` fires screen effects at exactly these
         * ages, and `render` times the crack build-up and the ash heave from them.
         */
        private static final float BURST = 20, ROAR = 88;

        Rise(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            // Thirty extra ticks, matching the crack fade from `life` to `life + 30`.
            return 30;
        }

        @Override
        protected void update() {
            // The float constants are cast so they compare against the integer age.
            if (age == (int) BURST) {
                Screen.flash(0xFFC060).at(pos, 48).strength(0.55f).time(0, 2, 8).play();
                Screen.fov(4).at(pos, 48).time(1, 6, 10).play();
                Shake.add(pos, 1.4f, 20);
            }
            if (age == (int) ROAR) {
                Screen.burst(0xFFE0A0).at(pos, 48).strength(0.45f).time(0, 1, 4).play();
                Screen.vignette(0x3A0804).at(pos, 48).strength(0.35f).time(2, 30, 20).play();
                Shake.add(pos, 2, 24);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.2f, 8);
            }
            // The scorch decal is queued ten ticks before the effect's own life ends.
            if (age == life - 10) {
                EpicA.scorch(pos, 4.5f, 12, seed, RED).play();
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // The cracks reach full glow as the burst lands at tick 20, and fade during the tail.
            float crack = Draw.ramp(time, 0, BURST) * (1 - Draw.ramp(time, life, life + 30));

            // Glowing ground cracks
            d.add(Tex.CRACK_GLOW)
                    .ground(pos.add(0, 0.04, 0), 1.5f + 3.0f * Draw.easeOut(Draw.ramp(time, 0, 30)),
                            seed % 6, Draw.argb(0.85f * crack, RED));
            d.add(Tex.GLOW).ground(pos.add(0, 0.05, 0), 4.5f, 0, Draw.argb(0.5f * crack, GLOW));

            // The pillar: rises late, roars
            float pillar = Draw.window(time, 18, 24, 70, 110);
            if (pillar > 0.01f) {
                // Grows toward 9 blocks between ticks 18 and 28 with an overshooting ease, then is
                // scaled between 60% and 100% by the window value.
                float hgt = 9 * Draw.easeOutBack(Draw.ramp(time, 18, 28)) * (0.6f + 0.4f * pillar);
                // Ten flames about 1.4 blocks out, with radius breathing ±0.3, surround one
                // 1.3-wide central flame.
                for (int i = 0; i < 10; i++) {
                    float ang = i * (float) (Math.PI * 2) / 10 + time * 0.05f;
                    float r = 1.4f + 0.3f * Mth.sin(time * 0.3f + i);
                    fire(d, pos.add(Mth.cos(ang) * r, 0, Mth.sin(ang) * r), 0.9f,
                            hgt * (0.7f + 0.3f * rand(i, 2)),
                            Paint.frame(Tex.FIRE, time + i * 2.7f, FPS, true), pillar, day);
                }
                fire(d, pos, 1.3f, hgt * 1.1f, Paint.frame(Tex.FIRE, time, FPS, true), pillar, day);
                d.add(Tex.GLOW).sprite(pos.add(0, hgt * 0.5, 0), hgt * 0.9f, 0,
                        Draw.argb(0.35f * pillar, GLOW));
            }

            // The heave: ash punch, then smoke bloom
            GroundBurst.puffs(d, seed + 21, pos, time, ROAR, 16, 2.0f, 16, 18, ASH, 0.6f);
            GroundBurst.puffs(d, seed + 22, pos, time, ROAR, 12, 1.5f, 10, 8, SMOKE, 0.45f);
            // Offsetting time by ROAR starts the spark burst at the roar. Sparks fly from 2 blocks
            // out to as far as 14, fading as they age and near the camera.
            Paint.burst(time - ROAR, 16, 14, 2.0f, seed + 23, (i, f, age) -> {
                float ang = rand(i, 31) * (float) (Math.PI * 2);
                float rr = 2.0f + 12.0f * Draw.easeOut(f) * (0.5f + 0.5f * rand(i, 32));
                Vec3 p = pos.add(Mth.cos(ang) * rr, 0.3 + 1.2 * rand(i, 33) + 0.5 * f, Mth.sin(ang) * rr);
                d.add(Tex.SPARK).sprite(p, 0.1f, 0,
                        Draw.argb((1 - f) * EvolvedFxB.nearFade(d, p, 0.8f, 2.0f), i % 2 == 0 ? HOT : EMBER));
            });

            EpicB.embers(d, seed, pos, time, 16, life, 2.5f, 8, 0.1f, EMBER, 1);
            EpicB.smoke(d, seed + 5, pos, time, BURST, life, 2.0f, 9, SMOKE, 0.5f);
        }
    }

    //---------------------------------------------------------------
    // Rig: Breath
    //---------------------------------------------------------------

    static class Breath extends Effect {
        /**
         * Tick at which charging ends and the breath is released.
         */
        private final float release;
        /**
         * Scales every size, spread and haze strength; values above 0.6 also add a shake.
         */
        private final float scale;
        /**
         * One mouth position and one look direction are appended per `update` while the entity
         * exists. A launched fireball later looks up the pair from its birth tick.
         */
        private final List<Vec3> mouths = new ArrayList<>();
        private final List<Vec3> looks = new ArrayList<>();

        Breath(Vfx.CueS2C c, float release, float scale) {
            super(c);
            this.release = release;
            this.scale = scale;
        }

        @Override
        protected int tail() {
            return 20;
        }

        /** Breath origin just ahead of the eyes; overridable by subclasses. */
        Vec3 mouth(Entity e, float pt) {
            Vec3 look = e.getViewVector(pt);
            return e.getEyePosition(pt).add(look.scale(0.6 * e.getBbWidth() + 0.2))
                    .add(0, -0.18 * e.getBbHeight() * 0.3, 0);
        }

        /** The breath direction; overridable like {@link #mouth}. */
        Vec3 look(Entity e, float pt) {
            return e.getViewVector(pt);
        }

        @Override
        protected void update() {
            Entity e = entity();
            if (e == null) {
                return;
            }
            // Records with partial tick 1, the end-of-tick pose, so each stored sample matches one
            // whole tick.
            mouths.add(mouth(e, 1));
            looks.add(look(e, 1));
            if (age == (int) release) {
                // Haze and shake last from release to the end of life, `life - release` ticks.
                Screen.haze(0.3f * scale).at(pos, 14).time(2, (int) (life - release), 6).play();
                if (scale > 0.6f) {
                    Shake.add(pos, 0.7f, (int) (life - release));
                }
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null || level == null || mouths.isEmpty()) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 m = mouth(e, d.partialTick);
            Vec3 look = look(e, d.partialTick);

            // Before release, only the charge is drawn: a growing mouth flash and sparks pulled
            // inward.
            if (time < release) {
                // Charge: the mouth gathers light, sparks pull in
                float in = Draw.ramp(time, 0, release);
                Paint.flash(d, m, (0.3f + 0.4f * in) * scale * 1.4f, GLOW, 0.8f * in);
                // Sparks start 1.5 to 4 blocks ahead along the look with scattered offsets, and
                // ease toward the mouth with an accelerating curve.
                Paint.stream(time, 0.1f, 5, release, (i, f, ag) -> {
                    Vec3 from = m.add(look.scale(1.5 + 2.5 * rand(i, 21)))
                            .add(signed(i, 22) * 2.0 * scale, signed(i, 23) * 1.4 * scale,
                                    signed(i, 24) * 2.0 * scale);
                    d.add(Tex.SPARK).sprite(from.lerp(m, Draw.easeIn(f)), 0.08f * scale, 0,
                            Draw.argb(0.9f * Draw.hump(f), i % 2 == 0 ? GLOW : HOT));
                });
                return;
            }

            // Released: core beam, bloom, fireballs thrown forward
            float on = Draw.ramp(time, release, release + 1) * (1 - Draw.ramp(time, life - 4, life + 2));
            // Beam length comes from the cue size.
            float reach = size;
            if (on > 0.01f) {
                // Scrolling fire stream plus a hot inner core
                d.add(Tex.STREAM).tube(m, look, reach, 0.12f * scale,
                        1.9f * scale * reach / 9, 16, 3, time * 0.15f, 2,
                        time * 0.08f, 1, Draw.argb(0.5f * on, GLOW), Draw.argb(0, GLOW), -0.6f);
                d.add(Tex.BEAM_CORE).tube(m, look, reach * 0.35f, 0.06f, 0.4f * scale,
                        12, 2, time * 0.2f, 1, 0, 1, Draw.argb(0.6f * on, CORE),
                        Draw.argb(0, CORE), 0);
                EpicB.core(d, m, 0.25f * scale, HOT, on);
            }
            // Fireballs launched along the mouth and look recorded at their birth tick
            float speed = reach / 10;
            // Fireballs are emitted every 0.33 ticks after release. Each moves forward `ag * reach
            // / 10`, so at ag 10 it sits at full reach.
            Paint.stream(time - release, 0.33f, 12, life - release - 4, (i, f, ag) -> {
                // Maps a ball to the tick it was born. With release 24, ball 9 uses sample 26 (24
                // + 2.97 truncated). This keeps launched balls on their original line when the
                // head turns, and the clamp keeps the index inside the recorded samples.
                int born = Mth.clamp((int) (release + i * 0.33f), 0, mouths.size() - 1);
                Vec3 mo = mouths.get(born);
                Vec3 lk = looks.get(born);
                Vec3 side = lk.cross(Draw.UP);
                // A look straight up or down makes the cross product vanish, so x is used as the
                // side axis then.
                side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
                Vec3 up = side.cross(lk).normalize();
                float spread = ag * 0.1f * scale;
                // Sideways and vertical spread widen with age, and a small quadratic lift adds 0.4
                // blocks by ag 10.
                Vec3 p = mo.add(lk.scale(ag * speed))
                        .add(side.scale(signed(i, 1) * spread * 1.3))
                        .add(up.scale(signed(i, 2) * spread + ag * ag * 0.004));
                float s = (0.35f + ag * 0.17f) * scale * 1.4f;
                // Fades with age and near the camera
                float fade = Draw.ramp(f, 0, 0.08f) * (1 - Draw.ramp(f, 0.6f, 1))
                        * EvolvedFxB.nearFade(d, p, 0.8f, 2.2f);
                ball(d, p, s, rand(i, 3) * 6 + ag * 0.1f, (int) (f * 15), 0.9f * fade, day);
                // Smoke trails only the older balls, past 55% of their life.
                if (f > 0.55f) {
                    Paint.sprite(d, Tex.SMOKE, false, p.add(0, 0.3, 0), s * 1.1f,
                            rand(i, 4) * 6, (int) (f * 15), SMOKE, 0.35f * (1 - f));
                }
            });
        }
    }

    //---------------------------------------------------------------
    // Rig: Ember Claw
    //---------------------------------------------------------------

    static final class Claw extends Effect {
        Claw(Vfx.CueS2C c) {
            super(c);
            // Haze and impact sparks play once, when the effect is built.
            Screen.haze(0.2f).at(pos, 6).time(0, 4, 4).play();
            Impact.sparks(pos, dir, GLOW, 0.6f);
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // A zero cue direction falls back to +z, and a vertical one gives a fallback side
            // axis, so the normalisations never divide by zero.
            Vec3 fwd = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3 side = fwd.cross(Draw.UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();

            // Three claw marks start 0.8 ticks apart. Each sweeps out over 4 ticks and fades from
            // 3 to 10 ticks after its start.
            for (int k = 0; k < 3; k++) {
                float t0 = k * 0.8f;
                float sweep = Draw.easeOut(Draw.ramp(time, t0, t0 + 4));
                float fade = 1 - Draw.ramp(time, t0 + 3, t0 + 10);
                if (fade <= 0) {
                    continue;
                }
                int n = 10;
                Vec3[] pts = new Vec3[n];
                float[] hw = new float[n];
                int[] col = new int[n];
                float[] along = new float[n];
                for (int i = 0; i < n; i++) {
                    // `u` runs 0 to `sweep`, so a mark grows along its arc. The angle spans ±1.1
                    // rad across 1.9 blocks sideways, and the mark drops 1.6 blocks from 0.9 above
                    // pos. The three marks are stacked 0.35 apart in height.
                    float u = i / (n - 1.0f) * sweep;
                    float ang = -1.1f + 2.2f * u;
                    pts[i] = pos.add(side.scale(Math.sin(ang) * 1.9)).add(fwd.scale(Math.cos(ang) * 0.9))
                            .add(0, 0.9 - 1.6 * u + (k - 1) * 0.35, 0);
                    // Half-width follows a sine along the mark, tapering to 0.02 at the ends and
                    // peaking at 0.18 mid-stroke.
                    hw[i] = 0.16f * Mth.sin((float) Math.PI * i / (n - 1.0f)) + 0.02f;
                    // Alpha grows from 40% to full toward the tip, and the middle mark is drawn in
                    // HOT.
                    col[i] = Draw.argb(fade * (0.4f + 0.6f * i / (n - 1.0f)), k == 1 ? HOT : GLOW);
                    along[i] = i / (n - 1.0f);
                }
                d.add(Tex.FLAME_STREAK).ribbon(pts, n, hw, col, along, true);
            }
        }
    }

    //---------------------------------------------------------------
    // Rig: Stride
    //---------------------------------------------------------------

    static final class Stride extends Effect {
        private final float s;

        Stride(Vfx.CueS2C c) {
            super(c);
            // A param of 0.5 or more selects the smaller stride at 0.45 scale.
            s = c.param() >= 0.5f ? 0.45f : 1.0f;
        }

        @Override
        protected int tail() {
            return 40;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // The cue direction carries the whole path, so its length is the distance travelled.
            // Paths under 0.05 draw nothing.
            float len = (float) dir.length();
            if (len < 0.05f) {
                return;
            }
            Vec3 way = dir.scale(1.0f / len);

            // Leading streak with a fireball at its head
            float head = Draw.ramp(time, 0, 6) * len;
            Vec3 a = pos.add(0, 0.6 * s, 0);
            Vec3 b = pos.add(way.scale(head)).add(0, 0.6 * s, 0);
            float streak = 1 - Draw.ramp(time, 8, 18);
            if (streak > 0.01f && head > 0.1f) {
                d.add(Tex.FLAME_STREAK).line(a, b, 0.55f * s, Tex.FULL, true,
                        Draw.argb(0.2f * streak, GLOW), Draw.argb(0.95f * streak, HOT));
                ball(d, b, 1.4f * s, time * 0.2f,
                        Paint.frame(Tex.FIREBALL, time, FPS, true), streak, day);
            }
            // Flames left along the path, shrinking as they age
            int n = Math.max(3, (int) (len / 0.8f));
            for (int i = 0; i < n; i++) {
                float u = (i + 0.5f) / n;
                // Each flame is born when the head passes it: the head is at `len·time/6`, so it
                // reaches `u·len` at time `6u`. The distance test covers float rounding.
                float born = 6 * u;
                float ag = time - born;
                if (ag < 0 || u * len > head + 0.01f) {
                    continue;
                }
                // Each trail flame lives 34 ticks, shrinking and fading linearly.
                float f = ag / 34;
                if (f >= 1) {
                    continue;
                }
                Vec3 p = pos.add(way.scale(u * len)).add(signed(i, 1) * 0.3 * s, 0, signed(i, 2) * 0.3 * s);
                fire(d, p, 0.3f * s, (1.1f - 0.9f * f) * s * (0.7f + 0.3f * rand(i, 3)),
                        Paint.frame(Tex.FIRE, ag + i * 3, FPS, true), 1 - f, day);
            }
            // Scorch mark along the path
            d.add(Tex.SCORCH).ground(pos.add(way.scale(len * 0.5)).add(0, 0.03, 0),
                    len * 0.5f, 0, Draw.argb(0.5f * (1 - Draw.ramp(time, 30, 56)), 0x1A1008));
        }
    }

    //---------------------------------------------------------------
    // Rig: Summon (glowing crack ringed by small flames)
    //---------------------------------------------------------------

    static final class Summon extends Effect {
        Summon(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 16;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // The window sets the fade; flame heights also scale by it, so the flames sink as the
            // crack fades.
            float a = Draw.window(time, 0, 4, 26, 40);
            d.add(Tex.GLOW).ground(pos.add(0, 0.04, 0), 1.6f, 0, Draw.argb(0.7f * a, GLOW));
            d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.05, 0), 1.3f, rand(0, 3) * 6,
                    Draw.argb(0.8f * a, HOT));

            // Five flames stand 0.7 blocks from the centre and turn 0.1 rad per tick.
            for (int i = 0; i < 5; i++) {
                float ang = i * (float) (Math.PI * 2) / 5 + time * 0.1f;
                fire(d, pos.add(Mth.cos(ang) * 0.7, 0, Mth.sin(ang) * 0.7), 0.35f,
                        1.2f * a * (0.7f + 0.3f * Mth.sin(time * 0.4f + i)),
                        Paint.frame(Tex.FIRE, time + i * 3, FPS, true), a, day);
            }
            EpicB.embers(d, seed, pos, time, 0, 30, 0.8f, 2.5f, 0.07f, EMBER, a);
        }
    }

    //---------------------------------------------------------------
    // Rig: Split (fireballs flung outward in n directions)
    //---------------------------------------------------------------

    static final class Split extends Effect {
        Split(Vfx.CueS2C c) {
            super(c);
            // Flash and shake play once, at construction.
            Screen.flash(0xFFB050).at(pos, 32).strength(0.4f).time(0, 2, 6).play();
            Shake.add(pos, 0.8f, 10);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            Entity e = entity();
            // Fireballs burst from 55% up the entity. If it is absent, they burst from 2 blocks
            // above pos.
            Vec3 c = e == null ? pos.add(0, 2, 0)
                    : e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.55, 0);
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // The cue param is the number of directions, at least 2.
            int n = Math.max(2, Math.round(param));
            Paint.flash(d, c, 2.5f * (1 - Draw.ramp(time, 0, 10)), HOT, 0.8f * (1 - Draw.ramp(time, 0, 10)));
            // Three balls per direction, so n 3 gives 9. `k % n` picks a direction, rotated by the
            // entity's yaw with per-ball jitter. Launches are staggered 0.3 ticks apart.
            for (int k = 0; k < n * 3; k++) {
                float ang = k % n * (float) (Math.PI * 2) / n
                        + (float) Math.toRadians(e == null ? 0 : -e.getYRot()) + signed(k, 1) * 0.5f;
                float f = Draw.easeOut(Draw.ramp(time, k * 0.3f, 14 + k * 0.3f));
                // Over the flight, a ball moves 4 blocks out and 1 block down with a 0.4 arch. At
                // f 0.5 it is 2 out and 0.1 below the centre, and at f 1 it is 4 out and 1 below.
                Vec3 p = c.add(Mth.cos(ang) * 4 * f, -1 * f + 0.4 * Mth.sin((float) Math.PI * f),
                        Mth.sin(ang) * 4 * f);
                ball(d, p, 0.8f * (1 - 0.5f * f), time * 0.2f + k,
                        Paint.frame(Tex.FIREBALL, time + k, FPS, true), 1 - Draw.ramp(time, 12, 24), day);
            }
        }
    }

    //---------------------------------------------------------------
    // Rig: Flare Circle
    //---------------------------------------------------------------

    static final class FlareCircle extends Effect {
        /**
         * Reference length of the eruption in ticks after `warn`: it sets the column height, its
         * fade-out and the dome's timing.
         */
        private static final float PILLAR = 60f;

        /** Cue dir.x = follow ticks; dir.y = warn ticks (0 = 40). */
        private final float follow;
        private final float warn;
        private Vec3 at;
        private Vec3 prev;
        /**
         * One-shot latches for the warning, the position lock and the eruption.
         */
        private boolean announced, locked, erupted;

        FlareCircle(Vfx.CueS2C c) {
            super(c);
            at = pos;
            prev = pos;
            follow = Math.max(0, (float) dir.x);
            // Warn is kept at least one tick after the last follow tick, so the circle locks
            // before it erupts. Follow 10 with no dir.y gives warn 40, and follow 50 gives 51.
            warn = Math.max(follow + 1, dir.y > 0 ? (float) dir.y : 40.0f);
        }

        @Override
        protected int tail() {
            return 30;
        }

        /** Whether the local player stands inside the circle. */
        private boolean viewerInside() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return false;
            }
            Vec3 p = mc.player.position();
            double dx = p.x - at.x, dz = p.z - at.z;
            // Squared horizontal distance against the squared radius, plus a vertical band of 4
            // blocks either way.
            return dx * dx + dz * dz < size * size && Math.abs(p.y - at.y) < 4;
        }

        @Override
        protected void update() {
            // Saving the last position first lets `render` interpolate the moving circle between
            // ticks.
            prev = at;
            Entity e = entity();
            // The circle tracks the entity only through the follow ticks. After that `at` stays
            // where it was.
            if (age <= follow && e != null && !e.isRemoved()) {
                at = e.position();
            }
            // Warn a player standing inside the circle
            if (!announced && viewerInside()) {
                announced = true;
                Screen.vignette(0xC02008).at(at, 8).strength(0.35f).time(4, (int) warn - 4, 4).play();
                Screen.haze(0.25f).at(at, 8).time(4, (int) warn - 4, 4).play();
            }
            // Position locks: small flash and shake
            if (!locked && age >= (int) follow) {
                locked = true;
                // Setting prev equal to at removes any leftover motion from the last
                // interpolation.
                prev = at;
                Screen.flash(0xFF8A30).at(at, 20).strength(0.22f).time(0, 1, 4).play();
                Shake.add(at, 0.4f, 8);
            }
            if (!erupted && age >= (int) warn) {
                erupted = true;
                Screen.flash(0xFFE0A0).at(at, 64).strength(0.6f).time(0, 2, 8).play();
                Screen.fov(-5).at(at, 48).time(1, 0, 10).play();
                Shake.add(at, 1.6f, 22);
                Shake.kick(at, new Vec3(0, -1, 0), 2.0f, 8);
                // Player-side effects run only if the viewer is inside at the eruption tick
                // itself, and they last until the effect's life ends.
                if (viewerInside()) {
                    // Player inside the eruption: tint, vignette and heavy haze
                    Screen.tint(0xFF6A20).at(at, 8).strength(0.35f).time(4, life - (int) warn - 6, 6).play();
                    Screen.vignette(0x400800).at(at, 8).strength(0.55f).time(4, life - (int) warn - 6, 6).play();
                    Screen.haze(0.6f).at(at, 8).time(2, life - (int) warn - 4, 6).play();
                }
            }
            // On the final tick, a scorch, cracks, sparks and smoke decal 5% wider than the circle
            // are handed off, so the spot keeps burning after the effect ends.
            if (age == life - 1) {
                EpicA.linger(at, size * 1.05f, 12, seed)
                        .decal(Tex.SCORCH, 0x1A1008, 0.75f, 4)
                        .cracks(Tex.CRACK_GLOW, RED, 0.85f)
                        .motes(Tex.SPARK, true, Draw.whiter(RED, 0.3f), 10, 0.09f, 0.06f, 0.85f)
                        .smoke(0x3A3430, 1, 0.12f)
                        .play();
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            float R = size;
            // Interpolates only while following, plus one tick of margin; after that the fixed
            // spot is used.
            Vec3 c = time <= follow + 1 ? prev.lerp(at, d.partialTick) : at;
            float charge = Draw.ramp(time, 0, warn);
            float open = Draw.easeOutBack(Draw.ramp(time, 0, 10));
            // Spin speeds up with the cube of the charge, adding 1.2 rad by the eruption.
            float spin = 0.012f * time + 1.2f * charge * charge * charge;
            float ca = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, life - 10, life + 4));
            // After the eruption the sigil draws fully charged.
            FlareSigil.draw(d, c, R * open, spin, erupted ? 1 : charge, ca, time, day);

            // Embers rise while charging
            if (time < warn) {
                EpicB.embers(d, seed, c, time, 0, warn, R * 0.9f, 1.2f + 2.5f * charge,
                        0.07f, EMBER, ca * (0.35f + 0.65f * charge));
            }

            // Time since eruption; nothing below is drawn more than a tick before it.
            float t = time - warn;
            if (t < -1) {
                return;
            }
            float up = Draw.easeOut(Draw.ramp(t, -1, 6));
            // Fades in over two ticks around the eruption and out between `PILLAR + 2` and 80
            // ticks after it.
            float a = Draw.ramp(t, -1, 1) * (1 - Draw.ramp(t, PILLAR + 2, 80));
            // The column rises to 60 blocks in about 6 ticks, then shrinks by up to 25% between 40
            // and 80 ticks, ending at 45.
            float H = PILLAR * up * (1 - 0.25f * Draw.ramp(t, 40, 80));
            if (a > 0.01f) {
                d.add(Tex.STREAM).tube(c, Draw.UP, H, R * 0.95f, R * 1.4f, 20, 8,
                        t * 0.03f, 2, -t * 0.12f, 4, Draw.argb(0.9f * a, GLOW), Draw.argb(0.15f * a, HOT), 0.3f);
                d.add(Tex.BEAM_CORE).tube(c, Draw.UP, H * 0.95f, R * 0.45f, R * 0.65f, 14, 6,
                        t * 0.05f, 1, -t * 0.2f, 3, Draw.argb(0.85f * a, CORE), Draw.argb(0.1f * a, CORE), 0);
                // Tiered fire body: four bands of wrapped flames + growing balls
                fire(d, c, R * 0.95f, H * 1.02f, Paint.frame(Tex.FIRE, t, FPS, true), a, day);
                // Four bands at 0, 24%, 48% and 72% of the height, ten flames each. Each band is
                // turned 0.31 rad and drawn 12% fainter than the one below.
                for (int j = 0; j < 4; j++) {
                    for (int i = 0; i < 10; i++) {
                        float ang = i * (float) (Math.PI * 2) / 10 + j * 0.31f + t * 0.03f;
                        Vec3 b = c.add(Mth.cos(ang) * R * 0.8, j * H * 0.24, Mth.sin(ang) * R * 0.8);
                        fire(d, b, R * 0.55f, H * 0.34f * (0.85f + 0.3f * rand(i + 10 * j, 2)),
                                Paint.frame(Tex.FIRE, t + i * 2.7f + j * 5, FPS, true), a * (1 - 0.12f * j), day);
                    }
                }
                // Fireballs climb from base to top as they age, growing from 0.9R to 1.6R and
                // fading.
                Paint.stream(t, 0.5f, 22, 70, (i, f, ag) -> {
                    Vec3 p = c.add(signed(i, 11) * R * 0.55, f * H, signed(i, 12) * R * 0.55);
                    ball(d, p, R * (0.9f + 0.7f * f), rand(i, 13) * 6 + ag * 0.05f,
                            (int) (f * 15), 0.8f * (1 - f) * a, day);
                });
                d.add(Tex.GLOW).sprite(c.add(0, H * 0.5, 0), H * 0.8f, 0, Draw.argb(0.4f * a, GLOW));
                if (day > 0.01f) {
                    d.alpha(Tex.GLOW).sprite(c.add(0, H * 0.5, 0), H * 0.55f, 0,
                            Draw.argb(0.3f * day * a, 0xFF8A26));
                }
                d.add(Tex.GLOW).sprite(c.add(0, H, 0), R * 5, 0, Draw.argb(0.6f * a, HOT));
                ball(d, c.add(0, H, 0), R * 2.6f, t * 0.03f,
                        Paint.frame(Tex.FIREBALL, t, FPS, true), 0.9f * a, day);
                d.add(Tex.GLOW).ground(c.add(0, 0.03, 0), R * 2.4f, 0, Draw.argb(0.6f * a, GLOW));
                EpicB.smoke(d, seed + 3, c.add(0, H * 0.85, 0), t, 4, PILLAR + 20,
                        R * 1.6f, 16, SMOKE, 0.35f * a);
            }
            // Dome after the eruption: the circle becomes a cage
            float dome = Draw.ramp(t, PILLAR - 34, PILLAR - 24) * (1 - Draw.ramp(time, life - 6, life + 2));
            if (dome > 0.01f) {
                for (int i = 0; i < 24; i++) {
                    float ang = i * (float) (Math.PI * 2) / 24 + time * 0.01f;
                    fire(d, c.add(Mth.cos(ang) * R, 0, Mth.sin(ang) * R), 0.7f,
                            R * (0.9f + 0.3f * rand(i, 1)),
                            Paint.frame(Tex.FIRE, time + i * 1.7f, FPS, true), dome, day);
                }
                EpicB.shell(d.add(Tex.BEAM), c, R * 1.02f, true, Draw.argb(0.5f * dome, GLOW), 1);
                d.add(Tex.ENERGY).sphere(c, R, 10, 24, true, -time * 0.006f, 3,
                        time * 0.01f, 2, Draw.argb(0.25f * dome, HOT), 0.75f);
                for (int k = 0; k < 8; k++) {
                    float ang = rand(k, 4) * (float) (Math.PI * 2) + time * 0.02f;
                    // Taking the square root pushes points outward, so the inner flames spread
                    // over the disc instead of bunching at its centre.
                    float dist = R * 0.7f * Mth.sqrt(rand(k, 5));
                    fire(d, c.add(Mth.cos(ang) * dist, 0, Mth.sin(ang) * dist), 0.6f,
                            R * 0.7f, Paint.frame(Tex.FIRE, time + k * 3.1f, FPS, true), 0.8f * dome, day);
                }
            }

            // Embers follow whichever of column and dome is brighter.
            EpicB.embers(d, seed + 1, c, time, warn, life, R * 1.1f, 10, 0.1f, EMBER, Math.max(a, dome));
        }
    }

    //---------------------------------------------------------------
    // Rig: Fire Wall (a live line traveling through the world)
    //---------------------------------------------------------------

    /**
     * pos = line centre at cast; dir = travel per tick; size = half-length;
     * param = gap centre (lateral offset along the line); the colour's low 24
     * bits = gap half-width in thousandths of a block (at least 0.5).
     */
    static final class FireWall extends Effect {
        /**
         * TELL is the warning time in ticks before the wall moves; H is the base flame height in
         * blocks.
         */
        private static final float TELL = 20, H = 6;

        private final Vec3 way, side;
        private final float speed, half, gap, gapHalf;
        private boolean passed;

        FireWall(Vfx.CueS2C c) {
            super(c);
            // Speed is at least 0.05 per tick so the wall always advances. A near-zero direction
            // also falls back to +z.
            float len = (float) dir.length();
            speed = Math.max(0.05f, len);
            way = len < 1e-3f ? new Vec3(0, 0, 1) : dir.scale(1.0f / len);
            // Turns the travel axis 90° in the horizontal plane, so a way of (1, 0, 0) gives a
            // side of (0, 0, 1).
            side = new Vec3(-way.z, 0, way.x);
            half = size;
            gap = param;
            // A colour value of 1500 in the low 24 bits gives a gap half-width of 1.5 blocks.
            // Anything under 500 becomes 0.5.
            gapHalf = Math.max(0.5f, (c.color() & 0xFFFFFF) / 1000.0f);
        }

        @Override
        protected int tail() {
            return 14;
        }

        /** Travel front along the way axis. */
        private float front(float time) {
            // The front stays at pos until TELL, then advances at speed per tick. At speed 0.4 and
            // time 30 it is 4 blocks out.
            return Math.max(0, time - TELL) * speed;
        }

        @Override
        protected void update() {
            // A single shake 3 blocks ahead marks the wall starting to move.
            if (age == (int) TELL) {
                Shake.add(pos.add(way.scale(3)), 0.6f, 10);
            }
            // One-time screen effect when the wall front passes the player
            Minecraft mc = Minecraft.getInstance();
            if (!passed && mc.player != null && age >= TELL) {
                // Splits the player's offset into horizontal along-wall and lateral parts. The hit
                // fires once, when the player is within 2.5 blocks of the front and inside the
                // wall's length plus 2.
                Vec3 rel = mc.player.position().subtract(pos);
                double along = rel.x * way.x + rel.z * way.z;
                double lat = rel.x * side.x + rel.z * side.z;
                if (Math.abs(along - front(age)) < 2.5 && Math.abs(lat) < half + 2) {
                    passed = true;
                    Screen.haze(0.5f).at(mc.player.position(), 6).time(0, 6, 6).play();
                    Screen.tint(0xFF7A30).at(mc.player.position(), 6).strength(0.2f).time(0, 3, 6).play();
                    Shake.add(mc.player.position(), 0.7f, 10);
                }
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // Warning flames fade in over 5 ticks and out over the 6 ticks after the wall starts;
            // `k` grows across the tell.
            float tell = Draw.ramp(time, 0, 5) * (1 - Draw.ramp(time, TELL, TELL + 6));
            float k = Draw.ramp(time, 0, TELL);
            // Tell: low flames along the line, leaving the gap open
            if (tell > 0.01f) {
                int i = 0;
                // Flames sit every 0.8 blocks from one end to the other, skipping any whose offset
                // lies within gapHalf of the gap centre.
                for (float lat = -half; lat <= half; lat += 0.8f, i++) {
                    if (Math.abs(lat - gap) < gapHalf) {
                        continue;
                    }
                    fire(d, pos.add(side.scale(lat)), 0.25f,
                            (0.3f + 0.6f * k) * (0.7f + 0.3f * Mth.sin(time * 0.6f + i)),
                            Paint.frame(Tex.FIRE, time + i * 2.1f, FPS, true), tell, day);
                }
                // Sigils marking both edges of the gap
                for (int s = -1; s <= 1; s += 2) {
                    FlareSigil.draw(d, pos.add(side.scale(gap + s * (gapHalf + 0.4f))),
                            0.8f * Draw.easeOutBack(Draw.ramp(time, 0, 8)),
                            time * 0.05f * s, k, tell, time, day);
                }
            }

            // The moving wall fades in around TELL and out at the end of life.
            float a = Draw.ramp(time, TELL - 1, TELL + 2) * (1 - Draw.ramp(time, life - 6, life + 4));
            if (a <= 0.01f) {
                return;
            }
            float f = front(time);
            float rise = Draw.easeOutBack(Draw.ramp(time, TELL, TELL + 5));
            Vec3 fr = pos.add(way.scale(f));
            int i = 0;
            for (float lat = -half; lat <= half; lat += 0.9f, i++) {
                // The gap is widened by 0.2 here, leaving room for the ±0.2 lateral jitter applied
                // just below.
                if (Math.abs(lat - gap) < gapHalf + 0.2f) {
                    continue;
                }
                Vec3 b = fr.add(side.scale(lat + signed(i, 1) * 0.2f));
                float h = H * (0.75f + 0.35f * rand(i, 2)) * rise * (0.9f + 0.1f * Mth.sin(time * 0.4f + i));
                fire(d, b, 0.8f, h, Paint.frame(Tex.FIRE, time + i * 2.3f, FPS, true), a, day);
                // Low flames trailing behind the front
                fire(d, b.subtract(way.scale(1.6 + rand(i, 3))), 0.35f, 0.9f * (0.6f + 0.4f * rand(i, 4)),
                        Paint.frame(Tex.FIRE, time + i * 3.1f, FPS, true), 0.6f * a, day);
                // Every third column carries a fireball at three quarters of its height.
                if (i % 3 == 0) {
                    ball(d, b.add(0, h * 0.75, 0), 1.5f, time * 0.05f + i,
                            Paint.frame(Tex.FIREBALL, time + i, FPS, true), 0.8f * a, day);
                }
            }
            d.add(Tex.GLOW).ground(fr.add(0, 0.03, 0), half * 0.6f, 0, Draw.argb(0.4f * a, GLOW));
            EpicB.embers(d, seed, fr, time, TELL, life, half * 0.8f, H * 1.4f, 0.09f, EMBER, a);
            // Smoke rises 2 blocks behind the moving front.
            EpicB.smoke(d, seed + 2, fr.subtract(way.scale(2)), time, TELL, life + 10,
                    half * 0.6f, H * 1.6f, SMOKE, 0.25f * a);
        }
    }

    //---------------------------------------------------------------
    // Rig: Flare Pillar (single column, short warn)
    //---------------------------------------------------------------

    /** pos = feet at cast; size = radius; param = warn ticks (at least 4). */
    static final class Pillar extends Effect {
        /**
         * Field initialisers run after the super call, so param already holds the cue value. The
         * tell lasts at least 4 ticks.
         */
        private final float tell = Math.max(4, param);

        Pillar(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            // The flash and shake mark the eruption tick.
            if (age == (int) tell) {
                Screen.flash(0xFFB060).at(pos, 14).strength(0.2f).time(0, 1, 3).play();
                Shake.add(pos, 0.5f, 8);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            float R = size;
            float charge = Draw.ramp(time, 0, tell);
            float ca = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, life - 8, life));
            // The sigil opens over 6 ticks with an overshoot, and spins faster as the charge cubes
            // up, gaining 2 rad by the eruption.
            FlareSigil.draw(d, pos, R * Draw.easeOutBack(Draw.ramp(time, 0, 6)),
                    time * 0.02f + 2.0f * charge * charge * charge, charge, ca, time, day);

            float t = time - tell;
            // Only the sigil shows before the eruption.
            if (t < 0) {
                return;
            }
            float up = Draw.easeOut(Draw.ramp(t, 0, 3));
            // In absolute time this fades from `life - 8` to `life + 4`.
            float a = Draw.ramp(t, 0, 1) * (1 - Draw.ramp(t, life - tell - 8, life - tell + 4));
            // The column reaches its 9-block height within 3 ticks.
            float H = 9 * up;
            if (a <= 0.01f) {
                return;
            }
            d.add(Tex.STREAM).tube(pos, Draw.UP, H, R * 0.7f, R * 0.95f, 14, 3,
                    t * 0.04f, 1, -t * 0.15f, 2, Draw.argb(0.75f * a, GLOW), Draw.argb(0, HOT), 0.2f);
            for (int i = 0; i < 6; i++) {
                float ang = i * (float) (Math.PI * 2) / 6 + t * 0.05f;
                fire(d, pos.add(Mth.cos(ang) * R * 0.6, 0, Mth.sin(ang) * R * 0.6), 0.7f,
                        H * (0.75f + 0.35f * rand(i, 2)),
                        Paint.frame(Tex.FIRE, t + i * 2.9f, FPS, true), a, day);
            }
            fire(d, pos, R * 0.8f, H * 1.15f, Paint.frame(Tex.FIRE, t, FPS, true), a, day);
            ball(d, pos.add(0, H, 0), R * 1.3f, t * 0.06f,
                    Paint.frame(Tex.FIREBALL, t, FPS, true), 0.8f * a, day);
            d.add(Tex.GLOW).sprite(pos.add(0, H * 0.5, 0), H * 0.6f, 0, Draw.argb(0.3f * a, GLOW));
            EpicB.embers(d, seed, pos, time, tell, life, R, H, 0.08f, EMBER, a);
        }
    }

    //---------------------------------------------------------------
    // Rig: Tell (hands flare before an attack)
    //---------------------------------------------------------------

    /** pos = origin; the entity's hands flare when present; param 1 adds a ground line to pos + dir. */
    static final class Tell extends Effect {
        private final int mode;

        Tell(Vfx.CueS2C c) {
            super(c);
            mode = Math.round(param);
        }

        @Override
        protected int tail() {
            // Three extra ticks, matching the fade from `life` to `life + 3`.
            return 3;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            Entity e = entity();
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            float a = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, life, life + 3));
            // Grows across the whole life, so the flare peaks just as the attack lands.
            float k = Draw.ramp(time, 0, life);
            if (a <= 0.01f) {
                return;
            }

            if (e != null) {
                Vec3 feet = e.getPosition(d.partialTick);
                // Same body scale as the mantle: a 3.5-block body gives 1, with a floor of 0.5.
                float s = Math.max(0.5f, e.getBbHeight() / 3.5f);
                for (String hand : new String[]{"fx_left_hand", "fx_right_hand"}) {
                    Vec3 hp = Mantle.at(e, hand, d, feet.add(0, e.getBbHeight() * 0.5, 0));
                    // The flare sprite is turned 0.785 rad, about a quarter of pi.
                    d.add(Tex.FLARE).sprite(hp, (0.6f + 1.0f * k) * s, 0.785f,
                            Draw.argb(a * (0.6f + 0.4f * k), HOT));
                    d.top(Tex.GLOW_CORE).sprite(hp, (0.3f + 0.4f * k) * s, 0, Draw.argb(a, CORE));
                    fire(d, hp, 0.3f * s, (0.9f + 0.9f * k) * s,
                            Paint.frame(Tex.FIRE, time + hand.length(), FPS, true), a, day);
                }
            }
            if (mode == 1) {
                Vec3 g0 = pos.add(0, 0.12, 0);
                Vec3 g1 = pos.add(dir).add(0, 0.12, 0);
                // The start point is raised to the target's height so the ground line is level.
                // Its head reaches the target over the first 60% of life.
                Vec3 flat0 = new Vec3(g0.x, g1.y, g0.z);
                Vec3 head = flat0.lerp(g1, Draw.easeOut(Draw.ramp(time, 0, life * 0.6f)));
                d.add(Tex.FLAME_STREAK).line(flat0, head, 0.32f,
                        Tex.FULL, true, Draw.argb(0.25f * a, GLOW), Draw.argb(0.9f * a, HOT));
                FlareSigil.draw(d, g1, 1.3f * Draw.easeOutBack(Draw.ramp(time, 2, 10)),
                        time * 0.06f, k, a, time, day);
            }
        }
    }

    //---------------------------------------------------------------
    // Rig: Steam
    //---------------------------------------------------------------

    /** pos = at; param = smoke(0)/steaming-flame(1). */
    static final class Steam extends Effect {
        Steam(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // A param of 0.5 or more switches from grey smoke to small flashes.
            boolean fire = param >= 0.5f;
            for (int i = 0; i < 7; i++) {
                // Seven puffs start 0.6 ticks apart and each lives 20 ticks. Puffs at exactly 0 or
                // 1 are skipped.
                float f = Draw.clamp01((time - i * 0.6f) / 20);
                if (f <= 0 || f >= 1) {
                    continue;
                }
                // Puffs rise 1.3 blocks and drift up to half a block sideways as they age.
                Vec3 p = pos.add(signed(i, 1) * 0.5 * f, 0.2 + 1.3 * f, signed(i, 2) * 0.5 * f);
                if (fire) {
                    Paint.flash(d, p, 0.4f * (1 - f), GLOW, 0.7f * (1 - f));
                } else {
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.8f * f, i + time * 0.05f,
                            (int) (f * 15), 0xE8ECF0, 0.6f * Draw.hump(f));
                }
            }
        }
    }

    //---------------------------------------------------------------
    // Rig: Disperse (sparks and smoke as the demon fades)
    //---------------------------------------------------------------

    static final class Disperse extends Effect {
        private final boolean small;

        Disperse(Vfx.CueS2C c) {
            super(c);
            // Flash, shake and scorch play only for the full-size dispersal, once at construction.
            small = c.param() >= 0.5f;
            if (!small) {
                Screen.flash(0xFFC870).at(pos, 40).strength(0.5f).time(0, 2, 10).play();
                Shake.add(pos, 1.4f, 18);
                EpicA.scorch(pos, 3.5f, 16, c.seed(), RED).play();
            }
        }

        @Override
        protected int tail() {
            return 30;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // The height comes from the cue size but never drops below 1.
            float h = Math.max(1, size);
            // Small uses 14 sparks with an 18-tick life; full uses 40 with 34. All are born within
            // the first 6 ticks.
            int n = small ? 14 : 40;
            for (int i = 0; i < n; i++) {
                float born = 6 * rand(i, 1);
                float f = Draw.clamp01((time - born) / (small ? 18 : 34));
                if (f <= 0 || f >= 1) {
                    continue;
                }
                // Only the horizontal parts of the per-spark direction are used; height comes from
                // `rand(i, 2)` and the rise term.
                Vec3 dv = Draw.dir(seed, i);
                Vec3 p = pos.add(dv.x * h * 0.6 * f, h * (0.2 + 0.6 * rand(i, 2)) + h * 0.8 * f,
                        dv.z * h * 0.6 * f);
                d.add(Tex.SPARK).sprite(p, (small ? 0.07f : 0.12f) * (1 - f * 0.5f), 0,
                        Draw.argb(1 - f, i % 3 == 0 ? CORE : EMBER));
            }
            // Base flames shrinking away
            float flames = 1 - Draw.ramp(time, 0, small ? 14 : 26);
            for (int i = 0; i < (small ? 3 : 7); i++) {
                float ang = i * (float) (Math.PI * 2) / 7;
                fire(d, pos.add(Mth.cos(ang) * h * 0.2, 0, Mth.sin(ang) * h * 0.2),
                        0.3f * h / 2, h * 0.7f * flames,
                        Paint.frame(Tex.FIRE, time + i * 2, FPS, true), flames, day);
            }
            EpicB.smoke(d, seed + 2, pos, time, 4, life,
                    h * 0.3f, h * 1.2f, SMOKE, small ? 0.2f : 0.3f);
        }
    }

    //---------------------------------------------------------------
    // Rig: Demon Circle
    //---------------------------------------------------------------

    /** pos = circle centre at cast; size = radius. */
    static final class CircleCall extends Effect {
        CircleCall(Vfx.CueS2C c) {
            super(c);
            // The flash plays once, at construction.
            Screen.flash(0xFF8A30).at(pos, 24).strength(0.35f).time(0, 2, 8).play();
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            float a = Draw.window(time, 0, 4, life - 10, life + 6);
            float R = size;
            // The ring grows from 0.6R to R over 10 ticks and turns 0.05 rad per tick.
            d.add(Tex.CIRCLE_DEMON).ground(pos.add(0, 0.03, 0), R * (0.6f + 0.4f * Draw.easeOut(Draw.ramp(time, 0, 10))),
                    time * 0.05f, Draw.argb(0.9f * a, GLOW));
            // A sharp edge ring sits just outside the radius, at 1.05R.
            d.add(Tex.RING_SHARP).ground(pos.add(0, 0.04, 0), R * 1.05f, 0, Draw.argb(0.8f * a, HOT));
            // A glyph band in GLOW stands on the circle at 0.95R and rotates 0.04 rad per tick.
            Glyphs.band(d, pos, Draw.UP, R * 0.95f, 0.5f, time * 0.04f, GLOW,
                    0.8f * a, DisintegrationFx.daylight(level));
            EpicB.embers(d, seed, pos, time, 0, life, R, 2.5f, 0.07f, EMBER, a);
        }
    }
}
