/*
 * Draws client-side visual cues for the goblin and orc species, one nested Effect subclass per
 * cue, each built from a Vfx.CueS2C. update() runs once per tick for gameplay-feel beats such as
 * hit-stop, camera shake and screen overlays, and render(Draw) draws sprites, ground decals,
 * ribbons and particle streams each frame. Timing comes from time(d) measured in ticks against
 * life, and positions follow the cue entity through feet() or middle(), with the cue position pos
 * as the fallback. Aura keeps its stone-skin and hurtTime state across calls, and ChaosEater keeps
 * a ground patch it samples once. Starved and ChaosEater refill a prey id array in update() that
 * render() then reads.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.client.species.BodyTints;
import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Cue effects for the goblin and orc species. */
final class GoblinOrcFx {
    /**
     * RGB colours without alpha, shared by the nested effects; each use passes through Draw.argb
     * with its own opacity.
     */
    static final int SHADOW = 0x6A4AB8;
    static final int STEEL = 0x9AB8E8;
    static final int HUNGER = 0xC0503A;
    static final int ROT = 0x8AB04A;

    /**
     * A holder for the nested effect classes only; it is never instantiated.
     */
    private GoblinOrcFx() {
    }

    /** Vanishing into smoke: a dark ground pool, a shadow column, a sinking afterimage and
     *  leaves shed off the body. Seen from inside, the near parts fade out. */
    static final class SmokeVanish extends Effect {
        /**
         * Leaf colours: FLAKE is the dark alpha-blended leaf body and FLAKE_EDGE the faint
         * additive edge drawn over it.
         */
        static final int FLAKE = 0x1A2A10;
        static final int FLAKE_EDGE = 0x8DC05A;
        static final int POOL = 0x05030A;
        private static final float SINK = 5.0f;

        SmokeVanish(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected void render(Draw d) {
            // t is effect time in ticks and may be fractional within a tick; every ramp below is
            // keyed to it.
            float t = time(d);
            Entity e = entity();
            // With no entity, the effect anchors at the cue position and falls back to a 1.2 by
            // 0.6 body size.
            Vec3 at = e == null ? pos : feet(e, d, pos);        // live feet while he's still standing
            float h = e == null ? 1.2f : e.getBbHeight();
            float w = e == null ? 0.6f : e.getBbWidth();
            // When the camera sits in the body, the column and the ghost are dropped and the
            // leaves near the camera fade out.
            boolean inside = viewedFromInside(d, e);

            // ground bloom: a dark disc that blooms under the spot and dissolves
            float pool = Draw.easeOut(Draw.ramp(t, 0, 3)) * (1 - Draw.easeIn(Draw.ramp(t, 9, life)));
            // The pool eases in over ticks 0 to 3 and dissolves from tick 9 to the end, so a 0.6
            // wide body gets a dark disc 1.5 across at full strength; the swirl sits 0.01 higher
            // so the two ground quads don't share a plane.
            d.dark(Tex.VOID_DISC).ground(at.add(0, 0.04, 0), (w + 0.9f) * pool, 0, Draw.argb(0.9f * pool, POOL));
            d.add(Tex.VOID_SWIRL).ground(at.add(0, 0.05, 0), (w + 1.1f) * pool, t * 0.15f, Draw.argb(0.35f * pool, GoblinOrcFx.SHADOW));

            // the smoke column: climbs over the first ticks, then collapses
            float rise = Draw.easeIn(Draw.ramp(t, 0, 5)) * (1 - Draw.ramp(t, 5, 8));
            // The rise factor climbs over ticks 0 to 5 and collapses by tick 8, so the column
            // exists only in that window and is never drawn from inside.
            if (rise > 0.01f && !inside) {
                // Three helices are offset by a third of a turn in phase, so their strands
                // interleave around the body instead of overlapping.
                for (int k = 0; k < 3; k++) {
                    EpicA.helix(d.alpha(Tex.TENDRIL), at.add(0, 0.02, 0), Draw.UP,
                            h * 1.05f * rise, w * 0.65f, w * 0.5f, 1.6f, t * 0.5f + k * Mth.TWO_PI / 3, 16,
                            0.2f, 0.12f, 0x0C0912, 0.9f, t * 0.3f);
                }
                // The glow is centred at half the column's current height and scales with it, so
                // it sinks as the column collapses.
                d.alpha(Tex.GLOW).sprite(at.add(0, h * 0.5 * rise, 0), h * 0.55f * rise, 0, Draw.argb(0.5f * rise, POOL));
            }
            // sinking shadow ghost of the body (not seen from inside)
            float ghost = Draw.ramp(t, 4, 10);
            // ghost ramps over ticks 4 to 10; the strict bounds skip the afterimage before and
            // after, and it sinks by the eased ghost times the body height while its alpha drops
            // from 0.6 to 0.
            if (e != null && ghost > 0 && ghost < 1 && !inside) {
                // Living entities use the body yaw so the afterimage matches the rendered torso;
                // other entities use their plain yaw.
                float yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
                Afterimages.ghost(d, e, at.subtract(0, h * Draw.easeIn(ghost), 0), yaw, GoblinOrcFx.SHADOW,
                        0.6f * (1 - ghost));
            }
            // the shed: leaves peeling off the form as it dissolves; from inside, they fade
            // out close to the camera
            Paint.burst(t - 5 + 1, 22, 22, 4, seed, (i, rr, age) -> {
                // The burst clock is t minus 4, so the leaves start at tick 4 together with the
                // ghost; rr is each leaf's 0 to 1 progress, and the radius grows from 0.45w to
                // 1.125w, 0.27 to 0.675 for a 0.6 wide body.
                float a = rand(i, 1) * Mth.TWO_PI;
                float rad = w * 0.45f * (1 + rr * 1.5f);
                // Each leaf starts at a random height within the body, drifts sideways by up to
                // half a block and climbs 1.3 blocks over its life.
                Vec3 p = at.add(Mth.cos(a) * rad + signed(i, 2) * rr * 0.5,
                        h * rand(i, 3) + rr * 1.3,
                        Mth.sin(a) * rad + signed(i, 4) * rr * 0.5);
                // The leaf alpha fades in over the first 8 percent of rr and then out linearly;
                // from inside, EvolvedFxA.nearFade between 0.8 and 1.8 blocks dims leaves close to
                // the camera.
                float fa = (1 - rr) * Draw.ramp(rr, 0, 0.08f)
                        * (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1);
                // Two passes per leaf: the dark alpha body, then a slightly larger additive pass
                // in the edge colour at a quarter of the opacity.
                EpicA.flutter(d, Tex.LEAF, false, p, 0.12f + 0.05f * rand(i, 5), age, i, FLAKE, 0.95f * fa);
                EpicA.flutter(d, Tex.LEAF, true, p, 0.13f + 0.05f * rand(i, 5), age, i, FLAKE_EDGE, 0.25f * fa);
            });
        }
    }

    /** The summoned shadow wolf. Everything anchors at the wolf's feet: a dark pool under his
     *  paws, two eyes lighting, shadow tendrils seething up, arrival and howl rings. When the
     *  wolf is dying the eyes and rings stop and the pool dissolves. */
    static final class ShadowSummon extends Effect {
        /**
         * Dark violet used for the tendril cores and the arrival ring.
         */
        static final int TENDRIL_VIOLET = 0x3A2A5A;
        static final int POOL = 0x05030A;
        static final int EYES = 0xD8C8FF;
        private static final float RISE = 4;
        private static final float HOWL = 20;

        ShadowSummon(Vfx.CueS2C cue) {
            super(cue);
        }

        /**
         * True only for a living entity that is dead or dying; a missing or non-living entity
         * counts as not sinking.
         */
        private boolean sinking() {
            return entity() instanceof LivingEntity le && le.isDeadOrDying();
        }

        @Override
        protected void update() {
            // Once the wolf is dying, none of the tick beats below fire.
            if (sinking()) {
                return;
            }
            // Tick 6 gives a one-tick freeze on the wolf and an upward shake kick as it arrives.
            if (age == 6) {
                HitStop.freeze(entityId, 1);
                Shake.kick(pos, new Vec3(0, 1, 0), 0.8f, 5);
            }
            // The tick 20 FOV pulse goes with the howl ring, which expands from tick 20 to tick 28
            // in render.
            if (age == 20) {
                Screen.fov(2f).at(pos, 16).time(1, 2, 5).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Entity wolf = entity();
            // pos is passed to feet() as the fallback anchor, so the effect follows the wolf's
            // body while it exists.
            Vec3 at = feet(wolf, d, pos);                    // follow the wolf body when alive
            boolean sinking = sinking();
            // With no wolf, a default 1.2 tall and 1 wide body sizes the pool, the tendrils and
            // the column.
            float h = wolf == null ? 1.2f : wolf.getBbHeight();
            float w = wolf == null ? 1f : wolf.getBbWidth();
            // open eases the pool in over ticks 0 to 4, and a fades everything from 1 to 0 over
            // the last 10 ticks of life.
            float open = Draw.easeOut(Draw.ramp(t, 0, 4));
            float a = 1 - Draw.ramp(t, life - 10, life);

            // the conjuring pool — grows under the paws, dissolves at the end
            float pr = (w * 0.5f + 1.3f) * open * (0.6f + 0.4f * a);
            // For a 1 wide wolf, pr is 0.5 + 1.3 = 1.8 once open; in the final ticks it shrinks to
            // 60 percent of that while the alpha goes to 0, and the swirl is drawn 15 percent
            // wider.
            d.dark(Tex.VOID_DISC).ground(at.add(0, 0.04, 0), pr, 0, Draw.argb(0.9f * a, POOL));
            d.add(Tex.VOID_SWIRL).ground(at.add(0, 0.06, 0), pr * 1.15f, t * 0.12f, Draw.argb(0.5f * a, GoblinOrcFx.SHADOW));

            // While the wolf is dying, the eyes and both rings are skipped and only the fading
            // pool, tendrils, column and leaves remain.
            if (!sinking) {
                // two eyes lighting up low at the front, beside the cue direction
                float eyes = Draw.window(t, 1, 2.5f, 5, 7);
                // The eye factor comes from Draw.window over ticks 1 to 7, and near-zero values
                // skip drawing.
                if (eyes > 0.01f) {
                    // The eyes sit across the horizontal perpendicular of the cue direction; a
                    // zero direction falls back to the x axis so normalize never sees a zero
                    // vector.
                    Vec3 side = dir.lengthSqr() > 1e-6 ? new Vec3(-dir.z, 0, dir.x).normalize() : new Vec3(1, 0, 0);
                    // s takes only the values -1 and 1, which places the two eyes 0.18 to either
                    // side and 0.12 above the feet.
                    for (int s = -1; s <= 1; s += 2) {
                        Vec3 p = at.add(side.scale(s * 0.18)).add(0, 0.12, 0);
                        d.add(Tex.GLOW).sprite(p, 0.12f, 0, Draw.argb(0.7f * eyes, EYES));
                        d.top(Tex.GLOW_CORE).sprite(p, 0.05f * eyes, 0, Draw.argb(eyes, 0xFFFFFF));
                    }
                }
                // arrival ring
                float ring = Draw.ramp(t, 4, 12);
                // The ring ramps over ticks 4 to 12; the strict bounds draw it only while it
                // expands, from radius pr outward by 2.2.
                if (ring > 0 && ring < 1) {
                    Paint.shockwave(d, at, pr + 2.2f * Draw.easeOut(ring), 0, TENDRIL_VIOLET, 0.8f * (1 - ring));
                }
                // howl ring
                float howl = Draw.ramp(t, 20, 28);
                // The howl ring ramps over ticks 20 to 28 and grows from radius 1 to 5 while it
                // fades.
                if (howl > 0 && howl < 1) {
                    Paint.shockwave(d, at, 1 + 4 * Draw.easeOut(howl), 0, 0xB8A8FF, 0.6f * (1 - howl));
                }
            }

            // tendrils seethe up around the body
            for (int k = 0; k < 7; k++) {
                // Each of the seven tendrils loops lift from 0 to 1 about every 14.3 ticks (1 /
                // 0.07), staggered by k/7 so they don't rise in step.
                float lift = (t * 0.07f + k / 7f) % 1f;
                // The base sits within 0.45w of the centre at 20 to 80 percent of the body height,
                // and the top lies 0.9 to 2.2 above it as lift grows.
                Vec3 base = at.add(signed(k, 1) * w * 0.45, h * (0.2 + 0.6 * rand(k, 2)), signed(k, 3) * w * 0.45);
                Vec3 top = base.add(signed(k, 4) * 0.4, 0.9 + lift * 1.3, signed(k, 5) * 0.4);
                // hump(lift) fades each tendril at both ends of its loop; the whole set fades in
                // over ticks 3 to 6 and out with a.
                float ta = 0.8f * a * Draw.hump(lift) * Draw.ramp(t, 3, 6);
                // Both strands share the same endpoints and bent midpoint: a dark alpha tendril,
                // then a thinner additive violet stream over it at 60 percent opacity.
                Paint.strand(d, Tex.TENDRIL, false, base, base.lerp(top, 0.5).add(signed(k, 6) * 0.5, 0, 0), top, 10, 0.2f, 0x0C0912, ta, t * 0.2f, 0.4f, 0.3f);
                Paint.strand(d, Tex.STREAM, true, base, base.lerp(top, 0.5).add(signed(k, 6) * 0.5, 0, 0), top, 10, 0.07f, TENDRIL_VIOLET, 0.6f * ta, t * 0.3f, 0.4f, 0.3f);
            }
            // a slow rising shadow column wrapping him
            EpicA.helix(d.alpha(Tex.TENDRIL), at.add(0, 0.02, 0), Draw.UP, h * 1.1f, w * 0.75f, w * 0.55f,
                    1.4f, t * 0.4f, 18, 0.2f, 0.1f, 0x0C0912, 0.7f * a * Draw.window(t, 3, 5, 10, 16), t * 0.3f);
            // leaves drifting up off the pool
            Paint.stream(t, 1.5f, 16, life - 8, (i, r, age) -> {
                // Leaves start on a ring at 0.8 of the pool radius and rise 0.6 blocks, fading
                // with hump(r) and the end fade a.
                float ang = rand(i, 7) * Mth.TWO_PI;
                Vec3 p = at.add(Mth.cos(ang) * pr * 0.8, 0.15 + r * 0.6, Mth.sin(ang) * pr * 0.8);
                EpicA.flutter(d, Tex.LEAF, false, p, 0.1f, age, i, 0x0C0912, 0.7f * Draw.hump(r) * a);
            });
        }
    }

    /** An aura anchored on an entity; the cue seed picks the style. Seeds 0–2 open with an
     *  ignition beat; 0 adds the berserk smoke, crack and eye glare, 2 the smoke column and
     *  rocks, 6 the stone skin, 7 the shadow flames, 8 the lightning, 9 the shimmer. The effect
     *  finishes when the entity is gone. */
    static final class Aura extends Effect {
        /**
         * Body tint and texture handed to BodyTints while the stone skin (seed 6) holds.
         */
        private static final int STONE_SKIN = 0x9A948A;
        private static final Identifier STONE_TEXTURE = DisintegrationMod.id("textures/entity/stone_skin.png");
        /** Rock sprite cells used for the stone chunks. */
        private static final int[] STONE_ROCKS = {0, 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15};

        /**
         * core and rim are fixed per seed in the constructor and tint every sub-style.
         */
        private final int core;
        private final int rim;
        /**
         * stone() moves this from 0 to 1 on its first frame and from 1 to 2 once endedAt is set;
         * update() also clears the tint if the aura finishes while it is still 1.
         */
        private int stoneSkin;                 // 0 none / 1 active / 2 cleared
        private int stoneHurt;                 // last seen hurtTime for the stone hit burst
        /**
         * Starting at -100 puts the last hit far in the past, so the ten-tick hit burst window in
         * stone() is closed until a real hit lands.
         */
        private float stoneHitAt = -100;       // effect-time of the last taken hit
        private float stoneHitYaw;             // direction the hit came from
        private int seenHurt;                  // last seen hurtTime for the stone hit-stop
        /**
         * Effect tick at which the ignition visuals start, the same tick as the ignition beat in
         * update().
         */
        private static final float IGNITE = 5;

        Aura(Vfx.CueS2C cue) {
            super(cue);
            // The seed picks the palette; seed 3, and any seed outside 0 to 9, falls through to
            // the default orange.
            switch (cue.seed()) {
                case 0 -> {
                    core = 0xFF3A20;
                    rim = 0x9A0A10;
                }
                case 1 -> {
                    core = 0xFFC040;
                    rim = 0xE07A20;
                }
                case 2 -> {
                    core = 0xF0B070;
                    rim = 0xA0602A;
                }
                case 4 -> {
                    core = 0x7AE0FF;
                    rim = 0x2A7AC8;
                }
                case 5 -> {
                    core = 0x9AE8FF;
                    rim = 0x2A7AD8;
                }
                case 6 -> {
                    core = 0xD8C8A8;
                    rim = 0x6A5A48;
                }
                case 7 -> {
                    core = 0x7A5AD8;
                    rim = 0x120A1E;
                }
                case 8 -> {
                    core = 0xE8F8FF;
                    rim = 0x7FD8FF;
                }
                case 9 -> {
                    core = 0xC8FFF4;
                    rim = 0x6AD8E8;
                }
                default -> {
                    core = 0xFF9A40;
                    rim = 0xE0402A;
                }
            }
        }

        @Override
        protected boolean fadesOnEnd() {
            return true;
        }

        @Override
        protected void update() {
            Entity e = entity();
            // The age > 2 guard keeps the first ticks from ending the aura on an entity not yet
            // found; after that, a missing or dead body ends it.
            if (age > 2 && (e == null || !e.isAlive())) {
                finished = true;                             // die when the body does
            }
            // Removes the body tint when the aura finishes with the skin still on, covering the
            // case where stone() never sees endedAt set.
            if (finished && stoneSkin == 1) {
                BodyTints.clear(entityId);
            }
            int style = cue.seed();
            // Only the wearer gets the berserk vignette and the stone flash; the other beats play
            // for everyone.
            boolean mine = isViewer();
            // ——— the ignition beat ———
            if (age == 5 && (style == 0 || style == 1 || style == 2)) {
                // The ignition beat at tick 5, for seeds 0 to 2 only: a one-tick freeze, a
                // downward kick and an FOV pinch, plus white speed lines for seed 1 or black ones
                // for seed 0.
                HitStop.freeze(entityId, 1);
                Shake.kick(pos, EpicA.DOWN, 1.2f, 6);
                Screen.fov(-3f).at(pos, 24).time(0, 0, 5).play();
                if (style == 1) {
                    Screen.lines(0xFFFFFF).at(pos, 24).strength(0.7f).time(0, 3, 5).play();
                }
                if (style == 0) {
                    Screen.lines(0x000000).at(pos, 24).strength(0.6f).time(0, 3, 5).play();
                }
            }
            // ——— berserk vignette, only for the wearer while the aura holds ———
            if (style == 0 && mine && endedAt < 0 && !finished) {
                // A 20-tick vignette starts at age 1 and every 20 ticks after it while more than
                // 20 ticks remain, chaining into a steady hold; with life 100 it plays at ages 1,
                // 21, 41 and 61, the first fading in over 4 ticks and the one at 61 (since 81 >=
                // 80) fading out over 12.
                if (age % 20 == 1 && age < life - 20) {
                    Screen.vignette(0x8A0A10).strength(0.2f).time(age == 1 ? 4 : 0, 20, age + 20 >= life - 20 ? 12 : 0).play();
                }
            }
            // ——— stone skin: closing beat, then a hit-stop on every hit taken ———
            if (style == 6 && e instanceof LivingEntity le) {
                // Tick 9 is the closing beat, as the chunks in stone() land between ticks 6.5 and
                // 9.
                if (age == 9) {
                    HitStop.freeze(entityId, 1);
                    Shake.kick(pos, EpicA.DOWN, 1, 6);
                    if (mine) {
                        Screen.flash(STONE_SKIN).strength(0.25f).time(0, 0, 3).play();
                    }
                }
                // Only a rising edge of hurtTime after tick 9 triggers the one-tick freeze;
                // seenHurt is updated every tick, so a held or falling hurtTime doesn't retrigger
                // it.
                if (le.hurtTime > seenHurt && age > 9) {
                    HitStop.freeze(entityId, 1);
                }
                seenHurt = le.hurtTime;
            }
        }

        /** Whether the local player is the aura's entity. */
        private boolean isViewer() {
            // No local player, as outside a world, counts as not the viewer.
            LocalPlayer player = Minecraft.getInstance().player;
            return player != null && player.getId() == entityId;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // Without its entity the aura draws nothing; update() ends the effect soon after.
            if (e == null) {
                return;
            }
            float t = time(d);
            // strong at ignition, settling to a pulsing hold
            float ignite = 1f - Draw.ramp(t, 0, 18);
            // ignite falls from 1 to 0 over ticks 0 to 18, so the strength starts at 1.0 and
            // settles to 0.4, multiplied by a window that fades in over ticks 0 to 2 and out over
            // the last 20.
            float s = (0.4f + 0.6f * ignite) * Draw.window(t, 0, 2, life - 20, life);
            // A ±15 percent pulse with a period of about 21 ticks (2π / 0.3), then ending(d) for
            // the end fade.
            s *= (0.85f + 0.15f * Mth.sin(t * 0.3f)) * ending(d);
            Vec3 at = feet(e, d, pos);
            float w = e.getBbWidth(), h = e.getBbHeight();

            // Stone skin is checked before the inside test because stone() handles the inside view
            // itself.
            if (cue.seed() == 6) {
                stone(d, e, at, w, h, t, s);
                return;
            }

            // seen from inside: only a glow at the feet and the embers
            if (viewedFromInside(d, e)) {
                // From inside, every seed other than 6, including 7, 8 and 9, falls back to the
                // feet glow and the dimmed embers.
                d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.2f, 0, Draw.argb(0.3f * s, core));
                embers(d, at, w, h, t, s * 0.6f);
                return;
            }

            if (cue.seed() == 7) {
                shadow(d, at, w, h, t, s);
                return;
            }

            if (cue.seed() == 8) {
                thunder(d, at, w, h, t, s);
                return;
            }

            if (cue.seed() == 9) {
                shimmer(d, at, w, h, t);
                return;
            }

            int style = cue.seed();
            // Seeds 0 to 2 also get the ignition ring, flash and dust at tick 5.
            if (style == 0 || style == 1 || style == 2) {
                ignition(d, at, w, h, t);
            }

            // Seed 2 replaces the fire ring with smoke and rocks.
            if (style == 2) {
                titan(d, at, w, h, t, s);
                return;
            }

            // fire ring — wisps rising around the body
            int n = style == 0 ? 8 : 10;
            // The fire ring serves seeds 0, 1, 3, 4, 5 and any other seed: eight wisps for berserk
            // (seed 0), ten otherwise.
            for (int i = 0; i < n; i++) {
                // The angles are evenly spaced, drift slowly and get a per-wisp jitter, so the
                // ring is not perfectly regular.
                float ang = i * Mth.TWO_PI / n + t * 0.04f + rand(i, 1);
                float r = w * 0.55f + 0.12f;
                Vec3 base = at.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
                // Height is 0.75 to 1.2 times the body height, raised by up to 50 percent during
                // ignition.
                float height = h * (0.75f + 0.45f * rand(i, 2)) * (1 + 0.5f * ignite);
                // Each wisp's animation frame is shifted by 3.7 ticks so neighbouring flames don't
                // flicker in sync.
                int frame = Paint.frame(Tex.WISP, t + i * 3.7f, 22, true);
                // back sheet darker, front sheets brighter
                Paint.flame(d, Tex.WISP, false, base, 0.36f + 0.1f * ignite, height * 0.9f, frame + 2,
                        Draw.lerpRgb(rim, 0, 0.6f), 0.35f * s);
                // The front sheets go on top of the darkened back sheet: a rim-coloured flame,
                // then a narrower and shorter core flame five frames ahead.
                Paint.flame(d, Tex.WISP, true, base, 0.32f + 0.1f * ignite, height, frame, rim, 0.55f * s);
                Paint.flame(d, Tex.WISP, true, base, 0.22f, height * 0.8f, frame + 5, core, 0.75f * s);
            }
            if (style == 0) {
                berserk(d, e, at, w, h, t, s);
            }
            // A soft body glow at mid height and a ground glow under the feet, both scaled by s.
            d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.75f, 0, Draw.argb(0.22f * s, core));
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.1f, 0, Draw.argb(0.35f * s, core));
            embers(d, at, w, h, t, s);
        }

        private void ignition(Draw d, Vec3 at, float w, float h, float t) {
            // since counts from tick 5, and the ignition draws for 16 ticks after that.
            float since = t - IGNITE;
            if (since < 0 || since >= 16) {
                return;
            }
            // The ring expands over 10 ticks, from 0.5w + 0.4 out to 3.6 more, while fading.
            float k = Draw.ramp(since, 0, 10);
            if (k < 1) {
                Paint.shockwave(d, at, w * 0.5f + 0.4f + 3.6f * Draw.easeOut(k), 0, rim, 0.8f * (1 - k));
            }
            // The flash at chest height fades over the first 4 ticks after ignition.
            Paint.flash(d, at.add(0, h * 0.55, 0), 1f, core, 1 - Draw.ramp(since, 0, 4));
            // The dust ring is sandier for the titan style (seed 2) and brown for the others.
            EpicA.dustRing(d, seed + 3, at, since, 12, 3.6f, 14, cue.seed() == 2 ? 0x8A7A60 : 0x5A4A40, 0.5f);
        }

        /** Berserk extras: a ground crack, smoke rising off the body and two glowing eyes. */
        private void berserk(Draw d, Entity e, Vec3 at, float w, float h, float t, float s) {
            // The crack appears over ticks 5 to 7 and fades over ticks 30 to 70; it is anchored at
            // the cue position pos, not the live feet, so it stays where the aura was cast.
            float crack = Draw.ramp(t, 5, 7) * (1 - Draw.ramp(t, 30, 70));
            if (crack > 0) {
                // The rotation comes from rand(0, 5), so it is fixed for the whole effect.
                d.alpha(Tex.CRACK).ground(pos.add(0, 0.03, 0), w + 1.2f, rand(0, 5) * 6, Draw.argb(0.75f * crack, 0xFFFFFF));
                // The crack glow fades sooner, over ticks 9 to 40, leaving the bare crack behind.
                d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.05, 0), w + 1.2f, rand(0, 5) * 6,
                        Draw.argb(0.6f * crack * (1 - Draw.ramp(t, 9, 40)), core));
            }
            // smoke seeping up from the body
            Paint.stream(t, 1.4f, 20, life, (i, r, a) -> {
                // Smoke puffs leave the upper body, at 55 to 95 percent of its height, and rise
                // one block over their life.
                float ang = rand(i, 31) * Mth.TWO_PI;
                Vec3 p = at.add(Mth.cos(ang) * w * 0.35, h * (0.55 + 0.4 * rand(i, 32)) + r * 1.0,
                        Mth.sin(ang) * w * 0.35);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.25f + 0.45f * r, i + a * 0.03f, (int) (r * 15),
                        0x9A3A30, 0.4f * Draw.hump(r) * s);
            });
            // two eye lights in front of the face
            Vec3 eye = e.getEyePosition(d.partialTick);
            Vec3 look = e.getViewVector(d.partialTick);
            Vec3 side = new Vec3(-look.z, 0, look.x);
            // When looking straight up or down the perpendicular vanishes, so the x axis stands in
            // to keep the eyes apart.
            side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // The eyes sit 0.45w ahead of the eye point and ±0.16w to the sides.
            Vec3 front = eye.add(look.scale(w * 0.45));
            // The glare saturates once s reaches two thirds, so it stays at full strength through
            // the pulse.
            float burn = Math.min(1f, s * 1.5f);
            for (int k = -1; k <= 1; k += 2) {
                Vec3 p = front.add(side.scale(k * w * 0.16));
                d.add(Tex.GLOW).sprite(p, 0.13f, 0, Draw.argb(0.75f * burn, 0xFF3A20));
                d.top(Tex.GLOW_CORE).sprite(p, 0.045f, 0, Draw.argb(0.95f * burn, 0xFFD0B0));
            }
        }

        private void titan(Draw d, Vec3 at, float w, float h, float t, float s) {
            // smoke spiralling up around the body
            Paint.stream(t, 0.5f, 26, life, (i, r, a) -> {
                // Each puff's angle advances 3.2 radians over its life, which turns the rising
                // smoke into a spiral.
                float ang = rand(i, 41) * Mth.TWO_PI + r * 3.2f;
                float rad = w * 0.55f + 0.3f + 0.4f * rand(i, 42);
                Vec3 p = at.add(Mth.cos(ang) * rad, r * h * 1.3, Mth.sin(ang) * rad);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.6f * r, a * 0.03f, (int) (r * 15),
                        0x8A7A60, 0.45f * Draw.hump(r) * s);
            });
            // rocks tumbling up around him
            for (int i = 0; i < 6; i++) {
                // The six rocks loop from the feet to 1.2 times the body height about every 83
                // ticks (1 / 0.012), staggered by a sixth and swinging 4 radians as they climb.
                float r = (t * 0.012f + i / 6f) % 1f;
                float ang = i * Mth.TWO_PI / 6f + r * 4f;
                float rad = w * 0.55f + 0.5f;
                Vec3 p = at.add(Mth.cos(ang) * rad, r * h * 1.2, Mth.sin(ang) * rad);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12f + 0.06f * rand(i, 43), t * 0.2f + i, GiantFx.bareRock(i), 0xFFFFFF, s * Draw.hump(r));
            }
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.1f, 0, Draw.argb(0.3f * s, core));
        }

        /** Short lightning arcs crawling over the body surface, each on its own uneven cycle
         *  with a per-tick flicker. */
        private void thunder(Draw d, Vec3 at, float w, float h, float t, float s) {
            // The arcs lie on a cylinder of radius 0.55w, just outside the body.
            float r = w * 0.55f;
            int tick = Mth.floor(t);
            for (int k = 0; k < 5; k++) {
                // Each arc gets its own 3 to 5 tick period and phase offset, so the five arcs
                // never cycle together.
                float period = 3 + 2 * rand(k, 11);
                float phase = (t / period + rand(k, 12));
                // The cycle number feeds the seed s0, so each new cycle places the arc somewhere
                // else; k * 131 keeps the arcs apart.
                int cycle = Mth.floor(phase);
                float local = phase - cycle;                       // 0..1 within this arc's cycle
                long s0 = seed * 31L + cycle * 7L + k * 131L;
                float a0 = Draw.rand(s0, 1, 1) * Mth.TWO_PI;
                // An arc spans up to ±0.8 radians around the body and crawls up to ±0.45 radians
                // over its cycle.
                float span = (Draw.rand(s0, 2, 1) - 0.5f) * 1.6f;
                float crawl = (Draw.rand(s0, 6, 1) - 0.5f) * 0.9f * local;   // the arc rotates as it lives
                // The start height is 25 to 85 percent of the body height, and the end lies within
                // ±0.2 body heights of it.
                float y0 = h * (0.25f + 0.6f * Draw.rand(s0, 3, 1));
                float y1 = y0 + (Draw.rand(s0, 4, 1) - 0.5f) * h * 0.4f;
                Vec3 p0 = at.add(Mth.cos(a0 + crawl) * r, y0, Mth.sin(a0 + crawl) * r);
                Vec3 p1 = at.add(Mth.cos(a0 + span + crawl) * r, y1, Mth.sin(a0 + span + crawl) * r);
                // The roll is keyed to the whole tick, so one tick in five on average drops the
                // arc to 35 percent.
                float flick = Draw.rand(s0, tick, 5) < 0.2f ? 0.35f : 1f;    // occasional dim tick
                // The arc fades over the last 15 percent of its cycle before the next one jumps
                // elsewhere.
                float alpha = 0.9f * s * flick * (1 - Draw.ramp(local, 0.85f, 1f));   // fades at the end of the cycle
                if (alpha <= 0.01f) {
                    continue;
                }
                // The bolt is reseeded every tick, so its jagged shape changes each tick while its
                // endpoints move smoothly.
                Paint.lightning(d, Paint.bolt(s0 * 17 + tick, p0, p1, 2, 0.3f), 0.03f, rim, alpha, false);
            }
            d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.7f, 0, Draw.argb(0.08f * s, rim));
        }

        /** Faint wind ribbons circling the body, a soft glow and sparkles. */
        private void shimmer(Draw d, Vec3 at, float w, float h, float t) {
            // The shimmer has its own fade, 12 ticks in and 20 out, and ignores the pulsing
            // strength s.
            float a = Draw.window(t, 0, 12, life - 20, life) * ending(d);
            if (a <= 0.004f) {
                return;
            }
            Vec3 c = at.add(0, h * 0.55, 0);
            float r = w * 0.5f + 0.35f;
            // three tilted ribbons, fading to nothing at both ends
            for (int k = 0; k < 3; k++) {
                // Twelve points per ribbon.
                int n = 12;
                Vec3[] pts = new Vec3[n];
                float[] wd = new float[n];
                float[] al = new float[n];
                int[] col = new int[n];
                // The tilts are -0.5, 0 and 0.5 for k = 0, 1 and 2, so the middle ribbon stays
                // level.
                float tilt = (k - 1) * 0.5f;
                for (int i = 0; i < n; i++) {
                    float v = i / (float) (n - 1);
                    // Each ribbon covers 2.4 radians of arc, starts a third of a turn from the
                    // next, and all three turn at 0.07 radians per tick.
                    float ang = k * Mth.TWO_PI / 3 + v * 2.4f + t * 0.07f;
                    float y = h * (v - 0.5f) * 0.5f * tilt + 0.08f * Mth.sin(t * 0.1f + k + v * 3);
                    pts[i] = c.add(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
                    // sin(vπ) gives a width of 0.01 at the ends and 0.15 in the middle, and the
                    // same factor fades the colour at both ends.
                    wd[i] = 0.14f * Mth.sin(v * Mth.PI) + 0.01f;
                    // The texture coordinate scrolls with time, so the wind texture runs along the
                    // ribbon.
                    al[i] = v * 2.0f - t * 0.06f;
                    col[i] = Draw.argb(0.3f * a * Mth.sin(v * Mth.PI), rim);
                }
                d.add(Tex.WIND).ribbon(pts, n, wd, col, al, true);
            }
            d.add(Tex.GLOW).sprite(c, Math.max(w, h) * 0.6f, 0, Draw.argb(0.07f * a, rim));

            Paint.stream(t, 2.5f, 14, life, (i, f, age) -> {
                // Each sparkle takes a fixed direction from Draw.dir(seed, i), sits at 1.1 times
                // the ribbon radius and lifts 0.3 over its life.
                Vec3 p = c.add(Draw.dir(seed, i).scale(r * 1.1f)).add(0, 0.3f * f, 0);
                d.add(Tex.SPARKLE).sprite(p, 0.07f, i, Draw.argb(0.7f * a * Draw.hump(f), core));
            });
        }

        /** Dark ground glow, low shadow flames and rising smoke. */
        private void shadow(Draw d, Vec3 at, float w, float h, float t, float s) {
            // A dark alpha glow under the feet darkens the ground, with a faint additive
            // core-colour glow over it.
            d.alpha(Tex.GLOW).ground(at.add(0, 0.04, 0), w + 1.3f, 0, Draw.argb(0.55f * s, rim));
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 0.8f, 0, Draw.argb(0.12f * s, core));
            int n = 8;
            for (int i = 0; i < n; i++) {
                float ang = i * Mth.TWO_PI / n + t * 0.03f + rand(i, 1);
                float r = w * 0.45f + 0.08f;
                Vec3 base = at.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
                // Frames are offset by 3.1 ticks per wisp and use a 26-tick cycle, slower than the
                // fire ring.
                int frame = Paint.frame(Tex.WISP, t + i * 3.1f, 26, true);
                Paint.flame(d, Tex.WISP, false, base, 0.3f, h * (0.55f + 0.35f * rand(i, 2)), frame, rim,
                        0.5f * s);
            }
            Paint.stream(t, 1.1f, 22, life, (i, r, a) -> {
                float ang = rand(i, 3) * Mth.TWO_PI;
                float rr = w * 0.4f + 0.2f * rand(i, 4);
                // Noise keyed to each puff's index sways the smoke sideways along x as it rises.
                Vec3 p = at.add(Mth.cos(ang) * rr + Draw.noise(seed + i, a * 0.08f) * 0.25, r * h * 1.3,
                        Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.18f + 0.22f * r, i, (int) (r * 15), rim,
                        0.45f * Draw.hump(r) * s);
            });
        }

        /** Stone skin: a body tint, rock chunks flying onto the body and melting in, a thud
         *  ring, a ground crack, grit, and a rock burst on every hit taken. */
        private void stone(Draw d, Entity e, Vec3 at, float w, float h, float t, float s) {
            // skin on once, off when the effect ends
            if (stoneSkin == 0) {
                // The tint is set once, lasting the remaining ticks of life and at least 1.
                stoneSkin = 1;
                BodyTints.set(e.getId(), STONE_SKIN, Math.max(1, life - age), STONE_TEXTURE, true);
            }
            // Once the effect ends, the tint is cleared exactly once by moving the state to 2.
            if (endedAt >= 0 && stoneSkin == 1) {
                stoneSkin = 2;
                BodyTints.clear(e.getId());
            }
            boolean inside = viewedFromInside(d, e);
            float hw = w * 0.5f;
            float end = ending(d);

            // chunks fly in from around him and cling to the body, then melt away
            for (int i = 0; i < 12; i++) {
                // Each of the 12 chunks leaves between tick 0 and 3 and lands between 6.5 and 9.
                float t0 = 3 * rand(i, 1);
                float t1 = 6.5f + 2.5f * rand(i, 2);
                float fly = Draw.ramp(t, t0, t1);
                if (fly <= 0) continue;
                // The melt starts at tick 11 to 16 and ends at tick 18 to 24; both bounds use
                // rand(i, 5), so a chunk that starts late also ends late.
                float melt = Draw.ramp(t, 11 + 5 * rand(i, 5), 18 + 6 * rand(i, 5));
                // The radius shrinks to zero with the eased melt, and chunks below 0.01 are
                // skipped.
                float r = (0.14f + 0.08f * rand(i, 6)) * (1 - Draw.easeIn(melt));
                if (r < 0.01f) continue;
                // The chunks spread over 12 even slots around the body with up to 0.4 radians of
                // jitter.
                float ang = i * Mth.TWO_PI / 12 + 0.4f * rand(i, 3);
                float cs = Mth.cos(ang), sn = Mth.sin(ang);
                float y = h * (0.1f + 0.82f * rand(i, 4));
                // onto lies just outside the body surface (hw + 0.04); from lies 1.5 out and lower
                // down.
                Vec3 onto = at.add(cs * (hw + 0.04f), y, sn * (hw + 0.04f));
                Vec3 from = at.add(cs * 1.5f, 0.15f + 0.3f * y, sn * 1.5f);
                // An eased lerp, plus a hump that lifts the chunk by up to 0.4 in mid-flight.
                Vec3 p = from.lerp(onto, Draw.easeIn(fly)).add(0, 0.4f * Draw.hump(fly), 0);
                if (inside && p.distanceTo(d.cam) < 0.8) continue;        // keep chunks out of the camera
                // The sprite turns with t only while flying; after landing it uses t1, so a seated
                // chunk stops spinning.
                Paint.sprite(d, Tex.ROCKS, false, p, r, (fly < 1 ? t : t1) * 0.6f + i, STONE_ROCKS[i % STONE_ROCKS.length], 0xFFFFFF, 1);
                // a bit of grit popping off each chunk as it lands
                float since = t - t1;
                // Grit shows for 7 ticks after landing: two pieces at ±0.9 radians following y =
                // 0.05s − 0.012s², which peaks near s = 2.1 and is about 0.24 below the landing
                // point by s = 7.
                if (since > 0 && since < 7) {
                    for (int j = 0; j < 2; j++) {
                        float ca = ang + (j == 0 ? 0.9f : -0.9f);
                        Vec3 q = onto.add(Mth.cos(ca) * since * 0.07f, 0.05f * since - 0.012f * since * since, Mth.sin(ca) * since * 0.07f);
                        Paint.sprite(d, Tex.ROCKS, false, q, 0.04f, since + j, STONE_ROCKS[(i + j + 3) % STONE_ROCKS.length], 0xFFFFFF, 1 - since / 7f);
                    }
                }
            }
            // a low ring as the chunks land
            float thud = Draw.ramp(t, 7, 17);
            // A soft ring expands from hw + 0.3 by 1.4 over ticks 7 to 17 while fading.
            if (thud > 0 && thud < 1) {
                d.alpha(Tex.RING_SOFT).ground(at.add(0, 0.05, 0), hw + 0.3f + 1.4f * Draw.easeOut(thud), 0, Draw.argb(0.45f * (1 - thud), 0x6A5E50));
            }
            // The crack appears over ticks 6 to 9, fades over ticks 50 to 80 and follows the end
            // fade; like the berserk crack it stays at pos.
            float crack = Draw.ramp(t, 6, 9) * (1 - Draw.ramp(t, 50, 80)) * end;
            if (crack > 0) {
                d.alpha(Tex.CRACK).ground(pos.add(0, 0.03, 0), w + 0.9f, rand(0, 4) * 6, Draw.argb(0.7f * crack, 0xFFFFFF));
            }

            // fine dust around the feet
            Paint.stream(t, 4, 16, life, (i, r, a) -> {
                // Dust stays within a half-width square around the feet and rises 0.25.
                Vec3 p = at.add(signed(i, 5) * hw, 0.05 + r * 0.25, signed(i, 6) * hw);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.12f + 0.08f * r, i, (int) (r * 15), rim, 0.35f * Draw.hump(r) * s);
            });
            // small grit falling off the body
            Paint.stream(t, 6, 14, life, (i, r, a) -> {
                // The first three indices are skipped, which thins the grit.
                if (i < 3) return;
                float ga = rand(i, 7) * Mth.TWO_PI;
                float y0 = h * (0.2f + 0.7f * rand(i, 8));
                // Grit slides down by 0.04 a² and is clamped 0.04 above the feet, so it settles
                // instead of sinking into the ground.
                Vec3 p = at.add(Mth.cos(ga) * (hw + 0.05f), Math.max(0.04f, y0 - 0.04f * a * a), Mth.sin(ga) * (hw + 0.05f));
                if (inside && p.distanceTo(d.cam) < 0.8) return;
                Paint.sprite(d, Tex.ROCKS, false, p, 0.035f, a * 0.3f, STONE_ROCKS[i % STONE_ROCKS.length], 0xFFFFFF, (1 - Draw.ramp(r, 0.75f, 1f)) * end);
            });

            // every hit taken knocks a burst of rock off the struck side (rising edge of hurtTime)
            if (e instanceof LivingEntity le) {
                // t > 2 skips a hurtTime that is already running when the effect starts, since
                // stoneHurt starts at 0.
                if (le.hurtTime > stoneHurt && t > 2) {
                    stoneHitAt = t;
                    // The hit direction plus the body yaw, in radians, gives the struck side as
                    // (cos, 0, sin).
                    stoneHitYaw = (le.getHurtDir() + le.getYRot()) * Mth.DEG_TO_RAD;
                }
                stoneHurt = le.hurtTime;
            }
            // hit is the time since the last hit; the burst and puff run for 10 ticks.
            float hit = t - stoneHitAt;
            if (hit >= 0 && hit < 10) {
                Vec3 side = new Vec3(Mth.cos(stoneHitYaw), 0, Mth.sin(stoneHitYaw));
                Vec3 c = at.add(0, h * 0.6, 0).add(side.scale(hw + 0.05f));
                // Each hit's time goes into the seed, so successive hits scatter rocks
                // differently.
                long hs = seed + (long) (stoneHitAt * 13);
                Paint.burst(hit, 14, 10, 1, hs, (i, r, a) -> {
                    // The velocity points mostly out from the struck side, with a random spread
                    // and a small upward push.
                    Vec3 v = side.scale(0.12 + 0.08 * Draw.rand(hs, i, 3)).add(Draw.dir(hs, i).scale(0.08)).add(0, 0.07, 0);
                    Vec3 p = c.add(v.scale(a)).add(0, -0.02 * a * a, 0);     // heavy, short arcs
                    if (inside && p.distanceTo(d.cam) < 0.8) return;
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.08f, a * 0.5f + i, STONE_ROCKS[i % STONE_ROCKS.length], 0xFFFFFF, 1 - Draw.ramp(r, 0.7f, 1f));
                });
                if (!inside) {
                    // A dust puff at the impact grows and fades over the same 10 ticks; it is
                    // skipped from inside.
                    Paint.sprite(d, Tex.SMOKE, false, c, 0.4f + 0.03f * hit, 0, (int) (hit * 1.5f), 0x8A8274, 0.5f * (1 - hit / 10f));
                }
            }
        }


        private void embers(Draw d, Vec3 at, float w, float h, float t, float s) {
            // Embers start on a ring from 0.5w to 0.5w + 0.25 and rise to 1.5 times the body
            // height.
            Paint.stream(t, 0.8f, 18, life, (i, r, a) -> {
                float ang = rand(i, 3) * Mth.TWO_PI;
                float rr = w * 0.5f + 0.25f * rand(i, 4);
                Vec3 p = at.add(Mth.cos(ang) * rr + Draw.noise(seed + i, a * 0.1f) * 0.2,
                        r * h * 1.5, Mth.sin(ang) * rr);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(s * Draw.hump(r), core));
            });
        }
    }

    /** Iron wall: a gold flare, then plates fly in from outside and lock into a shell around
     *  the entity's middle; after the lock they turn see-through. At the end the plates drift
     *  out and fall away. */
    static final class IronWall extends Effect {
        static final int PLATE = 0x4A525E;
        static final int RIVETS = 0xD8E0EA;
        static final int GOLD = 0xE8C040;
        /**
         * Shell plates, one per lattice slot.
         */
        private static final int PLATES = 14;
        /**
         * The tick at which the plates are seated; render's lock ramp ends here and update fires
         * the lock beat.
         */
        private static final float LOCK = 5;
        /** UV rects for the plate face and the flat backing */
        private static final float[] CELL = {0, 0, 0.25f, 0.25f};
        /**
         * UV rect for the backing: a narrow vertical strip of the beam texture.
         */
        private static final float[] FLAT = {0.46f, 0, 0.54f, 1};
        /** Fibonacci lattice: near-even slot per plate */
        private static final Vec3[] SLOTS = new Vec3[PLATES];

        static {
            // y runs from about 0.89 at i = 0 down to about -0.55 at i = 13, so the slots cover
            // the upper part of a unit sphere more than the lower.
            for (int i = 0; i < PLATES; i++) {
                float y = 0.95f - 1.55f * (i + 0.5f) / PLATES;
                // rr is the horizontal radius at height y, which keeps each slot vector at unit
                // length.
                float rr = Mth.sqrt(Math.max(0, 1 - y * y));
                // 2.39996 radians is the golden angle, about 137.5 degrees, which spreads
                // consecutive slots evenly in azimuth.
                float ang = i * 2.39996f;
                SLOTS[i] = new Vec3(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
            }
        }

        IronWall(Vfx.CueS2C cue) { super(cue); }

        @Override
        protected boolean fadesOnEnd() { return true; }

        @Override
        protected void update() {
            Entity e = entity();
            // The same grace rule as Aura: after tick 2, a missing or dead entity ends the wall.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
            // Tick 5, when the last plates seat: a freeze, a downward kick and a faint warm flash.
            if (age == LOCK) {             // the lock hit
                HitStop.freeze(entityId, 1);
                Shake.kick(pos, EpicA.DOWN, 0.8f, 5);
                Screen.flash(0xFFF4D8).at(pos, 16).strength(0.15f).time(0, 0, 2).play();
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float t = time(d);
            // r is at least the cue size, or 0.62 of the body height if larger, so 1.116 for a 1.8
            // tall body.
            Vec3 c = middle(e, d, pos);                     // the shell centres on his middle
            Vec3 at = feet(e, d, pos);
            float r = Math.max(size, e.getBbHeight() * 0.62f);
            // seen from inside: no flare, plates dimmed and faded near the camera
            boolean inside = viewedFromInside(d, e);

            // end combines ending(d) with a fade over the last 10 ticks of life.
            float end = ending(d) * (1 - Draw.ramp(t, life - 10, life));

            // gold flames flaring up at the start
            float flare = Draw.window(t, 0, 2, 7, 19);
            // The flare comes from a window over ticks 0 to 19 and is skipped from inside.
            if (flare > 0.01f && !inside) {
                for (int i = 0; i < 6; i++) {
                    float ang = i * Mth.TWO_PI / 6 + rand(i, 1);
                    // Six gold flames stand on a circle 0.2 outside the half width.
                    Vec3 base = at.add(Mth.cos(ang) * (e.getBbWidth() * 0.5 + 0.2), -0.05, Mth.sin(ang) * (e.getBbWidth() * 0.5 + 0.2));
                    Paint.flame(d, Tex.WISP, true, base, 0.35f, e.getBbHeight() * 0.9f,
                            Paint.frame(Tex.WISP, t + i * 3, 22, true), GOLD, 0.6f * flare);
                }
                d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), r + 0.8f, 0, Draw.argb(0.35f * flare, GOLD));
            }

            float lock = Draw.ramp(t, 0, 5);           // 0 = flying in, 1 = seated
            // plates land solid, then settle to a faint ghost for the rest of the effect
            float ghost = Mth.lerp(Draw.ramp(t, 7, 19), 1f, 0.12f) * (inside ? 0.5f : 1f);
            // drop is 0 while the wall holds and grows toward 1 as end falls, driving the drift
            // out and the fall.
            float drop = 1 - end;                     // the plates falling away at the end
            for (int i = 0; i < PLATES; i++) {
                // Each plate launches between tick 0 and 1.2 and seats by tick 5, with an ease-in
                // so it arrives hard.
                float k = Draw.easeIn(Draw.ramp(t, rand(i, 2) * 1.2f, 5));
                if (k <= 0) continue;
                Vec3 dir = SLOTS[i];
                // Example: at k = 0 a plate sits at r + 2.6; seated at k = 1 it sits at r; at the
                // very end it sits at r + 1.2 and 1.5 lower.
                float dist = r + 2.6f * (1 - k) + 1.2f * drop;      // fly in from outside, drift out at the end
                Vec3 p = c.add(dir.scale(dist)).add(0, -1.5 * drop * drop, 0); // and fall away
                // The spin has a fixed random part, tumbles an extra 4 radians in flight and turns
                // 2 more as the plate falls away.
                float spin = rand(i, 3) * 6f + 4f * (1 - k) + drop * 2f;   // tumbling in, steady once seated
                float half = r * 0.5f;
                // The alpha reaches full at a third of the flight, follows end, and from inside
                // fades near the camera.
                float fa = Math.min(1f, k * 3) * end
                        * (inside ? EvolvedFxA.nearFade(d, p, 0.9f, 2f) : 1f);
                if (fa <= 0.01f) continue;
                // the plate: backing disc under, riveted face on top
                d.alpha(Tex.BEAM_CORE).disc(p, dir, half * 0.98f, spin, FLAT, Draw.argb(0.85f * ghost * fa, PLATE));
                // Each disc faces outward along its slot direction; the face and the gold rim pass
                // sit 0.01 and 0.02 out from the backing so the layers stack.
                d.alpha(Tex.IRON_PLATE).disc(p.add(dir.scale(0.01)), dir, half, spin, CELL, Draw.argb(0.95f * ghost * fa, RIVETS));
                // gold rim: strong while flying in, then a slow glint
                float glint = Draw.hump((t * 0.05f + rand(i, 4)) % 1f);
                // The gold rim is 0.5 while in flight; once seated it glints between 0.15 and 0.4
                // with about a 20-tick period per plate.
                float rim = (lock < 1 ? 0.5f : 0.15f + 0.25f * glint) * fa;
                d.add(Tex.IRON_PLATE).disc(p.add(dir.scale(0.02)), dir, half, spin, CELL, Draw.argb(rim, GOLD));
            }

            // lock beat: flash, sparks flung off the shell, dust ring at the feet
            float since = t - LOCK;
            // The lock beat runs for 12 ticks from tick 5.
            if (since >= 0 && since < 12) {
                if (!inside) {
                    Paint.flash(d, c, 1f, 0xFFF0C8, 1 - Draw.ramp(since, 0, 4));
                }
                // Eighteen sparks each leave from a plate slot on the shell surface, head out
                // along the slot with a random spread, and drop 0.015 aa².
                Paint.burst(since, 18, 8, 0.5f, seed + 7, (i, r2, aa) -> {
                    Vec3 dd = SLOTS[i % PLATES];
                    Vec3 v = dd.add(Draw.dir(seed + 7, i).scale(0.6)).normalize().scale(0.25);
                    Vec3 p = c.add(dd.scale(r)).add(v.scale(aa)).add(0, -0.015 * aa * aa, 0);
                    Paint.along(d, Tex.STREAK, true, p, v, 0.18f, 0.035f, i % 2 == 0 ? 0xFFE8A0 : 0xFFFFFF,
                            (1 - r2) * (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1f));
                });
                // A dust ring at the feet, reaching 1.6 beyond the shell radius.
                EpicA.dustRing(d, seed + 9, at, since, 10, r + 1.6f, 12, 0x7A6E60, 0.45f);
            }
        }
    }

    /** Starvation field: a withered, cracked patch with smoke, a hunger flame and eye glare on
     *  the caster, and ring jaws rising and snapping shut under each nearby living entity. */
    static final class Starved extends Effect {
        static final int BLIGHT = 0x2A1A10;
        static final int MURK = 0xB89A3A;
        static final int BONE = 0xD8C8A8;
        static final int GUM = 0x5A1410;
        /**
         * At most six prey get jaws; this also sizes prey.
         */
        private static final int MOUTHS = 6;

        /**
         * Entity ids of the current prey; -1 marks an empty slot, and jaws() skips those.
         */
        private final int[] prey = {-1, -1, -1, -1, -1, -1};

        Starved(Vfx.CueS2C cue) {
            // The shake, vignette and gloom start once at creation; the overlays fade in over 10
            // ticks, hold for life − 24 ticks (at least 10) and fade out over 20.
            super(cue);
            Shake.add(pos, 0.4f, 10);
            Screen.vignette(0x140806).at(pos, 32).strength(0.25f).time(10, Math.max(10, life - 24), 20).play();
            Screen.gloom(0x120A06).at(pos, 32).strength(0.25f).time(10, Math.max(10, life - 24), 20).play();
        }

        @Override
        protected int tail() {
            // The 8 extra ticks match render's alpha window, which runs to life + 8.
            return 8;
        }

        @Override
        protected void update() {
            // Prey are refreshed at ages 1, 11, 21 and so on, in step with the jaw cycle in
            // jaws(), which restarts at t = 1 and every 10 ticks after.
            if (age % 10 == 1 && age < life && level != null) {
                // refresh the living entities within reach of the caster
                Entity e = entity();
                // The search centres on the caster, or on pos when the caster is missing.
                Vec3 c = e == null ? pos : e.position();
                // Clearing first means slots past the new count stay -1.
                Arrays.fill(prey, -1);
                int n = 0;
                // The box reaches size horizontally and 3 vertically; the distance check below
                // then applies a full 3D radius of size.
                AABB box = new AABB(c.x - size, c.y - 3, c.z - size, c.x + size, c.y + 3, c.z + size);
                for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box)) {
                    // The caster, dead entities and anything outside the radius are skipped.
                    if (le.getId() == entityId || !le.isAlive() || le.position().distanceToSqr(c) > size * size) {
                        continue;
                    }
                    prey[n++] = le.getId();
                    // The search stops once all six slots are filled.
                    if (n == MOUTHS) {
                        break;
                    }
                }
                // The ground jolts only when at least one prey was found.
                if (n > 0) {
                    Shake.add(c, 0.3f, 5);
                }
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float t = time(d);
            Vec3 at = feet(e, d, pos);
            // The field radius is the cue size.
            float r = size;
            float a = Draw.window(t, 0, 6, life - 14, life + 8);
            // The scorch and crack spread out over ticks 0 to 10.
            float wither = Draw.easeOut(Draw.ramp(t, 0, 10));
            d.alpha(Tex.SCORCH).ground(at.add(0, 0.02, 0), r * 1.05f * wither, rand(0, 1) * 6, Draw.argb(0.6f * a, BLIGHT));
            d.alpha(Tex.CRACK).ground(at.add(0, 0.035, 0), r * 0.9f * wither, rand(0, 2) * 6, Draw.argb(0.8f * a, 0xFFFFFF));
            // The square root of the random draw spreads the smoke evenly by area across the disc
            // instead of bunching it at the centre.
            Paint.stream(t, 0.5f, 22, life - 10, (i, f, age) -> {
                float ang = rand(i, 3) * Mth.TWO_PI;
                float dist = r * wither * Mth.sqrt(rand(i, 4));
                Vec3 p = at.add(Mth.cos(ang) * dist, 0.1 + f * 0.9, Mth.sin(ang) * dist);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.5f * f, age * 0.02f, (int) (f * 15), 0x6A5A44,
                        0.35f * Draw.hump(f) * a);
            });
            if (e != null) {
                // The flames and eyes need the caster's body.
                hunger(d, e, at, t, a);
            }
            // Every jaw slot is visited; empty or vanished prey return early.
            for (int k = 0; k < MOUTHS; k++) {
                jaws(d, k, t, a);
            }
        }

        /** Flames around the caster and two glowing eyes in front of the face. */
        private void hunger(Draw d, Entity e, Vec3 at, float t, float a) {
            float w = e.getBbWidth(), h = e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            // The burn pulses between 80 and 100 percent of the field alpha.
            float burn = a * (0.8f + 0.2f * Mth.sin(t * 0.4f));
            for (int i = 0; i < 6; i++) {
                float ang = i * Mth.TWO_PI / 6 + rand(i, 11) + t * 0.02f;
                Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.15), -0.05, Mth.sin(ang) * (w * 0.5 + 0.15));
                // From inside, flames within 1.2 blocks of the camera are skipped.
                if (inside && base.distanceTo(d.cam) < 1.2) continue;
                int fr = Paint.frame(Tex.WISP, t + i * 3.1f, 20, true);
                // A dark back sheet and a murk-coloured front sheet six frames ahead.
                Paint.flame(d, Tex.WISP, false, base, 0.4f, h * (0.6f + 0.3f * rand(i, 12)), fr, 0x2A2010, 0.5f * burn);
                Paint.flame(d, Tex.WISP, true, base, 0.3f, h * (0.5f + 0.3f * rand(i, 13)), fr + 6, MURK, 0.4f * burn);
            }
            // From inside, the eyes are not drawn.
            if (inside) {
                return;
            }
            Vec3 eye = e.getEyePosition(d.partialTick);
            Vec3 look = e.getViewVector(d.partialTick);
            Vec3 side = new Vec3(-look.z, 0, look.x);
            side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 front = eye.add(look.scale(w * 0.45));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 p = front.add(side.scale(s * w * 0.16));
                d.add(Tex.GLOW).sprite(p, 0.14f, 0, Draw.argb(0.7f * burn, MURK));
                d.top(Tex.GLOW_CORE).sprite(p, 0.05f, 0, Draw.argb(0.95f * burn, 0xFFF0A0));
            }
        }

        /** A ring of fangs rising around prey k and closing over it, once every 10 ticks. */
        private void jaws(Draw d, int k, float t, float a) {
            // Jaws wait for t >= 1, when the first 10-tick cycle begins.
            if (prey[k] < 0 || level == null || t < 1) {
                return;
            }
            Entity v = level.getEntity(prey[k]);
            if (v == null) {
                return;
            }
            // q is the position within the current 10-tick cycle.
            float q = (t - 1) % 10;
            // The fangs shoot up with an overshoot over q from 0 to 2.5, sink over 5 to 8, and
            // stay hidden from 8 to 10.
            float rise = Draw.easeOutBack(Draw.ramp(q, 0, 2.5f)) * (1 - Draw.easeIn(Draw.ramp(q, 5, 8)));
            if (rise <= 0.01f) {
                return;
            }
            // The jaws close over q from 1 to 3, partly during the rise.
            float close = Draw.easeIn(Draw.ramp(q, 1, 3));
            Vec3 at = feet(v, d, pos);
            // The fangs ring the prey 0.55 outside its half width.
            float rad = v.getBbWidth() * 0.5f + 0.55f;
            float h = v.getBbHeight();
            d.dark(Tex.VOID_DISC).ground(at.add(0, 0.05, 0), rad * 1.1f * Math.min(1f, rise), 0,
                    Draw.argb(0.8f * a * Math.min(1f, rise), 0x0A0404));
            int fangs = 9;
            for (int i = 0; i < fangs; i++) {
                // Nine fangs are spaced evenly with jitter keyed by k * 11 + i, so each prey's
                // ring looks different.
                float ang = i * Mth.TWO_PI / fangs + rand(k * 11 + i, 21) * 0.3f;
                float cs = Mth.cos(ang), sn = Mth.sin(ang);
                Vec3 root = at.add(cs * rad, 0.02, sn * rad);
                // Fang length is 55 to 90 percent of the prey's height, times rise.
                float len = h * (0.55f + 0.35f * rand(k * 11 + i, 22)) * rise;
                // The tips lean in by 0.15 of the radius when open and by 0.9 when shut, ending 10
                // percent of the radius from the centre.
                float lean = 0.15f + 0.75f * close;            // fangs tilt inward as the jaws close
                Vec3 tip = root.add(-cs * rad * lean, len, -sn * rad * lean);
                // nearFade applies to every fang, not only from inside, since the jaws can close
                // around the viewer.
                float fa = a * EvolvedFxA.nearFade(d, root.lerp(tip, 0.5), 0.8f, 1.8f);
                if (fa <= 0.01f) continue;
                // Two layers per fang: a gum-to-bone gradient, then a wider additive hunger glow
                // whose second colour has zero alpha.
                EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.12f, Draw.argb(0.95f * fa, GUM),
                        Draw.argb(0.95f * fa, BONE));
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.18f, Draw.argb(0.3f * fa, GoblinOrcFx.HUNGER),
                        Draw.argb(0, GoblinOrcFx.HUNGER));
            }
            // A dust ring marks the snap over q from 2.5 to 4; the cycle number is in the seed, so
            // each snap scatters differently.
            if (q >= 2.5f && q < 4) {
                EpicA.dustRing(d, seed + k * 7L + (long) ((t - 1) / 10), at, q - 2.5f, 8, rad + 1.2f, 10,
                        0x6A5A44, 0.5f * a);
            }
        }
    }

    /** A twisting double stream drawn from the victim (the cue entity) to just in front of the
     *  feeder's eyes (the cue target), with sparks running along it. */
    static final class LifeDrain extends Effect {

        LifeDrain(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected void render(Draw d) {
            // Both ends of the stream are needed; if either entity is missing, nothing is drawn.
            Entity victim = entity(), feeder = target();
            if (victim == null || feeder == null) return;
            float t = time(d);
            // The stream fades in over 2 ticks and out over the last 5.
            float a = Draw.window(t, 0, 2, life - 5, life);
            Vec3 from = middle(victim, d, pos);
            // The stream ends 0.25 ahead of the feeder's eyes and 0.2 below them.
            Vec3 to = feeder.getEyePosition(d.partialTick).add(feeder.getViewVector(d.partialTick).scale(0.25))
                    .add(0, -0.2, 0);
            // The control point lifts the curve 0.8 to 1.2 above the midpoint.
            Vec3 bend = from.lerp(to, 0.5).add(0, 0.8 + 0.4 * rand(0, 1), 0);   // one lifted arc
            // A colour of 0 in the cue means the default hunger red.
            int tint = color == 0 ? GoblinOrcFx.HUNGER : color;
            // the feeder seen from inside: parts near the camera fade out
            boolean inside = viewedFromInside(d, feeder);

            // two strands twisting around the arc
            int n = 16;
            Vec3 axis = to.subtract(from);
            // side is perpendicular to the stream and to UP; a vertical stream falls back to the x
            // axis.
            Vec3 side = axis.cross(Draw.UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // up completes the frame, perpendicular to both side and the stream.
            Vec3 up = side.cross(axis).normalize();
            for (int s = 0; s < 2; s++) {
                Vec3[] pts = new Vec3[n];
                float[] w = new float[n];
                float[] along = new float[n];
                int[] col = new int[n];
                for (int i = 0; i < n; i++) {
                    float q = i / (float) (n - 1);
                    // The phase winds 9 radians along the curve and scrolls at 0.6 per tick; the
                    // second strand is π behind, so the two stay on opposite sides.
                    float ph = q * 9 - t * 0.6f + s * Mth.PI;
                    // The twist radius is 0 at both ends and 0.14 in the middle, so the strands
                    // meet at the victim and at the feeder.
                    float off = 0.14f * Mth.sin(q * Mth.PI);
                    pts[i] = Paint.curve(from, bend, to, q).add(side.scale(Mth.cos(ph) * off)).add(up.scale(Mth.sin(ph) * off));
                    w[i] = 0.08f + 0.05f * Mth.sin(q * Mth.PI);
                    along[i] = q * 3 - t * 0.4f;
                    float near = inside ? EvolvedFxA.nearFade(d, pts[i], 0.8f, 2f) : 1;
                    // The alpha climbs from 0.1 at the victim end to full by q of about 0.11; the
                    // second strand is whitened.
                    col[i] = Draw.argb(0.85f * a * Math.min(1f, q * 8f + 0.1f) * near, s == 0 ? tint : Draw.whiter(tint, 0.25f));
                }
                d.add(Tex.STREAM).ribbon(pts, n, w, col, along, true);
            }

            // sparks running along the stream toward the feeder
            for (int i = 0; i < 6; i++) {
                // Six sparks loop along the curve about every 11 ticks, fading at both ends.
                float k = (t * 0.09f + i / 6f) % 1f;
                Vec3 p = Paint.curve(from, bend, to, k);
                float near = inside ? EvolvedFxA.nearFade(d, p, 0.8f, 2f) : 1;
                d.add(Tex.SPARK).sprite(p, 0.1f, 0, Draw.argb(a * Draw.hump(k) * near, Draw.whiter(tint, 0.3f)));
            }
            // a flash at the victim at the start, and at the feeder a little later (not from inside)
            Paint.flash(d, from, 0.45f, tint, 0.7f * (1 - Draw.ramp(t, 0, 6)));
            if (!inside) {
                Paint.flash(d, to, 0.3f, tint, 0.5f * Draw.window(t, 4, 6, 8, 12));
            }
        }
    }

    /** Chaos eater: a scorched field with a demon circle that shatters, smoke, wisps and
     *  wailing faces, flames and three faces above the caster, and five serpents that rise
     *  from the ground and coil around living entities in the radius, biting every 10 ticks. */
    static final class ChaosEater extends Effect {
        static final int CRIMSON = 0xC0182A;
        static final int BLOOD_DARK = 0x2A0608;
        /**
         * At most five serpents, one per prey slot.
         */
        private static final int SERPENTS = 5;

        /**
         * Prey entity ids; -1 marks an empty slot, which leaves that serpent swaying over its
         * root.
         */
        private final int[] prey = {-1, -1, -1, -1, -1};
        /**
         * Sampled on the first render and reused for every decal after that.
         */
        private Ground.@Nullable Patch ground;

        /**
         * The shake and screen overlays start once at creation; the gloom holds for life − 20
         * ticks (at least 10).
         */
        ChaosEater(Vfx.CueS2C cue) {
            super(cue);
            Shake.add(pos, 0.45f, 12);
            Screen.vignette(0x1A0204).at(pos, 40).strength(0.4f).time(6, 20, 16).play();
            Screen.gloom(0x100406).at(pos, 40).strength(0.4f).time(8, Math.max(10, life - 20), 30).play();
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            // A shake at ages 10, 20, 30 and so on, the same beats as the bite pulse in render.
            if (age % 10 == 0 && age >= 10 && age < life) {
                Shake.add(pos, 0.25f, 5);                    // each bite jolts the ground
            }
            // The first bite at age 10 freezes every id in prey, as filled by the refresh at age
            // 9.
            if (age == 10) {
                for (int id : prey) {
                    HitStop.freeze(id, 1);                   // the first bite
                }
                Screen.fov(-3f).at(pos, 24).time(0, 0, 4).play();
            }
            // Without a level, the prey list is not refreshed.
            if (level == null) {
                return;
            }
            // Prey are refreshed at ages 1, 5, 9 and so on.
            if (age % 4 == 1) {                              // refresh the prey in the radius
                Arrays.fill(prey, -1);
                int n = 0;
                // The box spans 2 below to 3 above; unlike Starved, the radius check is horizontal
                // only, which makes a cylinder around pos.
                AABB box = new AABB(pos.x - size, pos.y - 2, pos.z - size, pos.x + size, pos.y + 3, pos.z + size);
                for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box)) {
                    if (le.getId() == entityId || !le.isAlive()) {
                        continue;
                    }
                    double dx = le.getX() - pos.x, dz = le.getZ() - pos.z;
                    if (dx * dx + dz * dz > size * size) {
                        continue;
                    }
                    prey[n++] = le.getId();
                    if (n == SERPENTS) {
                        break;
                    }
                }
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            float r = size;
            // The field fades in over 8 ticks and out through life + 10.
            float a = Draw.window(t, 0, 8, life - 6, life + 10);
            Vec3 c = pos;
            Entity caster = entity();
            if (caster != null) {
                // The caster's flames and faces are drawn only while the caster exists.
                callOut(d, caster, t);
            }
            // The decals spread out over ticks 2 to 12.
            float spread = Draw.easeOut(Draw.ramp(t, 2, 12));

            if (ground == null) {
                // The patch covers 1.5 beyond the field radius so the decals fit inside it.
                ground = Ground.sample(level, c, r + 1.5f, 16);
            }
            // decals laid over the sampled ground
            ground.decal(d.alpha(Tex.SCORCH), c, r * 1.05f * spread, rand(0, 1) * 6,
                    Tex.FULL, Draw.argb(0.85f * a, 0x3A1012));
            ground.decal(d.alpha(Tex.VOID_SWIRL), c, r * 0.95f * spread, t * 0.02f,
                    Tex.FULL, Draw.argb(0.55f * a, BLOOD_DARK));

            // the circle turns while it opens, then shatters at tick 10
            float circleSpin = Math.min(t, 10) * 0.02f + 1.2f * Draw.easeIn(Draw.ramp(t, 0, 10));
            // Before tick 10 the circle opens, with oc[0] scaling its radius and oc[1] its alpha;
            // from tick 10 it shatters at the spin it had reached, 10 × 0.02 + 1.2 = 1.4 radians,
            // since min(t, 10) freezes the spin.
            if (t < 10) {
                float[] oc = Paint.openClose(t, life, 8, 16);
                Paint.groundCircle(d, Tex.CIRCLE_DEMON, c, r * 1.05f * oc[0],
                        circleSpin, CRIMSON, 0.75f * oc[1]);
            } else {
                EpicA.shatter(d, Tex.CIRCLE_DEMON, c, r * 1.05f, circleSpin,
                        CRIMSON, t - 10, seed, 0.75f);
            }
            // the crack glow pulses with each bite, every 10 ticks
            float bite = t >= 10 && t < life ? 1 - Draw.ramp(t % 10, 0, 4) : 0;
            // bite is 1 on each multiple of 10 ticks and falls to 0 four ticks later, so t = 12
            // gives 0.5 and a crack alpha of 0.25 + 0.225.
            ground.decal(d.add(Tex.CRACK_GLOW), c, r * 0.8f * spread, rand(0, 2) * 6,
                    Tex.FULL, Draw.argb((0.25f + 0.45f * bite) * a, CRIMSON));

            // dark smoke over the field
            Paint.stream(t, 0.35f, 36, life - 8, (i, r2, age) -> {
                // Smoke spreads evenly by area over the field, and every third puff is a redder
                // shade.
                float ang = rand(i, 1) * Mth.TWO_PI;
                float rad = r * Mth.sqrt(rand(i, 2));
                Vec3 p = c.add(Mth.cos(ang) * rad, 0.15 + r2 * 1.8, Mth.sin(ang) * rad);
                // r2 × 15.9 picks frames 0 to 15 as the puff ages.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 1.2f * r2, age * 0.02f, (int) (r2 * 15.9f),
                        i % 3 == 0 ? 0x5A0E16 : BLOOD_DARK, 0.6f * Draw.hump(r2) * a);
            });
            // crimson wisps
            Paint.stream(t, 0.6f, 14, life - 8, (i, r2, age) -> {
                float ang = rand(i, 3) * Mth.TWO_PI;
                float rad = r * Mth.sqrt(rand(i, 4));
                Vec3 p = c.add(Mth.cos(ang) * rad, 0.1 + r2 * 1.2, Mth.sin(ang) * rad);
                Paint.sprite(d, Tex.WISP, true, p, 0.35f + 0.3f * r2, 0,
                        Paint.frame(Tex.WISP, age + i, 20, true), CRIMSON,
                        0.45f * Draw.hump(r2) * a);
            });
            // wailing faces drifting up over the field
            Paint.stream(t, 9, 18, life - 12, (i, r3, age) -> {
                // Faces stay within 0.7 of the radius, start 0.9 up and fade near the camera
                // between 1.5 and 3 blocks.
                float ang = rand(i, 5) * Mth.TWO_PI;
                float rad = r * 0.7f * Mth.sqrt(rand(i, 6));
                Vec3 p = c.add(Mth.cos(ang) * rad, 0.9 + r3 * 1.1, Mth.sin(ang) * rad);
                float fa = 0.6f * Draw.hump(r3) * a * EvolvedFxA.nearFade(d, p, 1.5f, 3f);
                d.alpha(Tex.WAIL_FACE).sprite(p, 0.55f, 0, Draw.argb(fa, 0xFFFFFF));
                d.add(Tex.WAIL_FACE_GLOW).sprite(p, 0.55f, 0, Draw.argb(0.6f * fa, 0xFFE8EC));
            });

            // Each serpent reads its own prey slot k.
            for (int k = 0; k < SERPENTS; k++) {
                serpent(d, k, t, bite);
            }
        }

        /** Flames around the caster and three large faces rising behind him, on the side away
         *  from the field centre. */
        private void callOut(Draw d, Entity caster, float t) {
            // The caster's interpolated position at this frame's partial tick.
            Vec3 at = caster.getPosition(d.partialTick);
            float h = caster.getBbHeight(), w = caster.getBbWidth();
            // The flames and faces burn through a window over ticks 0 to 40 and stop once faded.
            float burn = Draw.window(t, 0, 3, 24, 40);
            if (burn <= 0.004f) {
                return;
            }
            boolean inside = viewedFromInside(d, caster);
            for (int i = 0; i < 8; i++) {
                float ang = i * Mth.TWO_PI / 8 + rand(i, 21);
                Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.15), -0.05, Mth.sin(ang) * (w * 0.5 + 0.15));
                // From inside, flames within 1.2 blocks of the camera are skipped.
                if (inside && base.distanceTo(d.cam) < 1.2) continue;
                int fr = Paint.frame(Tex.WISP, t + i * 3.3f, 22, true);
                Paint.flame(d, Tex.WISP, true, base, 0.4f, h * (1.0f + 0.4f * rand(i, 22)), fr, CRIMSON, 0.6f * burn);
                Paint.flame(d, Tex.WISP, false, base, 0.45f, h * (0.8f + 0.3f * rand(i, 23)), fr + 7, BLOOD_DARK, 0.45f * burn);
            }
            // away is the horizontal direction from the field centre to the caster; a caster
            // standing on the centre falls back to +z.
            Vec3 away = at.subtract(pos);
            away = new Vec3(away.x, 0, away.z);
            Vec3 back = away.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : away.normalize();
            // side is perpendicular to back in the horizontal plane and spreads the three faces
            // apart.
            Vec3 side = new Vec3(-back.z, 0, back.x);
            float rise = Draw.easeOut(Draw.ramp(t, 0, 7));
            float drift = Draw.easeIn(Draw.ramp(t, 22, 40));
            // k = -1, 0 and 1: the centre face is larger (2.3 against 1.75), higher and 0.6
            // farther back, and the side faces sit 2.6 to either side.
            for (int k = -1; k <= 1; k++) {
                float big = k == 0 ? 2.3f : 1.75f;
                Vec3 p = at.add(back.scale(1.6 + (k == 0 ? 0.6 : 0.0))).add(side.scale(k * 2.6))
                        .add(0, h + (k == 0 ? 2.3 : 1.4) - 2.2 * (1 - rise) + 1.5 * drift, 0);
                float fa = burn * (1 - drift) * EvolvedFxA.nearFade(d, p, 2f, 4f);
                if (fa <= 0.004f) continue;
                // A quick flicker of ±15 percent on the glow layer.
                float flick = 0.85f + 0.15f * Mth.sin(t * 1.7f + k * 2);
                d.alpha(Tex.SMOKE).sprite(p, big * 1.5f, k + t * 0.01f, Draw.argb(0.55f * fa, BLOOD_DARK));
                d.add(Tex.GLOW).sprite(p, big * 1.4f, 0, Draw.argb(0.3f * fa, CRIMSON));
                // The face stretches up to 6 percent vertically and is tilted 0.05 × k, so the
                // side faces lean in opposite directions.
                d.alpha(Tex.WAIL_FACE).sprite(p.x, p.y, p.z, big, big * (1 + 0.06f * Mth.sin(t * 0.5f + k)), 0.05f * k,
                        Tex.FULL, Draw.argb(0.9f * fa, 0xFFFFFF));
                d.add(Tex.WAIL_FACE_GLOW).sprite(p.x, p.y, p.z, big, big * (1 + 0.06f * Mth.sin(t * 0.5f + k)), 0.05f * k,
                        Tex.FULL, Draw.argb(0.85f * fa * flick, 0xFFF0F2));
            }
        }

        private void serpent(Draw d, int k, float t, float bite) {
            // The serpents rise one after another, 1.3 ticks apart (k = 0 over ticks 4 to 12, k =
            // 4 over 9.2 to 17.2), and all sink over life − 10 to life + 4.
            float rise = Draw.easeOut(Draw.ramp(t, 4 + k * 1.3f, 12 + k * 1.3f))
                    * (1 - Draw.easeIn(Draw.ramp(t, life - 10, life + 4)));
            if (rise <= 0.01f) {
                return;
            }
            // The roots are spread evenly around the field with ±0.5 radians of jitter, at 35 to
            // 75 percent of the radius.
            float rootAng = k * Mth.TWO_PI / SERPENTS + signed(k, 31) * 0.5f;
            float rootDist = size * (0.35f + 0.4f * rand(k, 32));
            Vec3 root = pos.add(Mth.cos(rootAng) * rootDist, 0.02, Mth.sin(rootAng) * rootDist);
            // An empty slot, a vanished entity or a missing level leaves the serpent without prey.
            Entity victim = prey[k] >= 0 && level != null ? level.getEntity(prey[k]) : null;

            int n = 22;
            Vec3[] pts = new Vec3[n];
            if (victim != null) {
                Vec3 mid = middle(victim, d, root);
                float vh = victim.getBbHeight();
                // The coil sits 0.25 outside the prey's half width and tightens to 0.125 at the
                // peak of a bite.
                float coilR = victim.getBbWidth() * 0.5f + 0.25f * (1 - 0.5f * bite);  // tightens on the bite
                float spin = t * 0.22f + k;
                // the body arcs from the root to the victim, then coils 1.5 turns up around him
                int body = 12;
                // entry is the bottom of the coil, at the spin angle and 0.35 body heights below
                // the middle, which is exactly the coil's v = 0 point, so the arc joins the coil
                // without a gap.
                Vec3 entry = mid.add(Mth.cos(spin) * coilR, -vh * 0.35, Mth.sin(spin) * coilR);
                Vec3 bend = root.lerp(entry, 0.5).add(0, 1.4, 0);
                for (int i = 0; i < body; i++) {
                    pts[i] = Paint.curve(root, bend, entry, i / (float) body);
                }
                for (int i = body; i < n; i++) {
                    // The ten coil points run v from 0 to 1 through 1.5 turns, climbing from −0.35
                    // to +0.3 body heights around the middle.
                    float v = (i - body) / (float) (n - 1 - body);
                    float ang = spin + v * 1.5f * Mth.TWO_PI;
                    pts[i] = mid.add(Mth.cos(ang) * coilR, -vh * 0.35 + v * vh * 0.65, Mth.sin(ang) * coilR);
                }
                for (int i = 0; i < n; i++) {
                    // Every point is pulled toward the root by rise, so the serpent grows up out
                    // of the ground and sinks back into it.
                    pts[i] = root.lerp(pts[i], rise);
                }
            } else {
                // no prey: the serpent sways above its root
                float sway = Mth.sin(t * 0.12f + k * 1.7f);
                // With no prey, the head sways half a block around a point 1.6 to 2.4 above the
                // root.
                Vec3 top = root.add(sway * 0.5, 2.0 + 0.4 * Mth.sin(t * 0.09f + k), Mth.cos(t * 0.1f + k) * 0.5);
                Vec3 bend = root.add(-sway * 0.6, 1.1, 0.3 * signed(k, 33));
                for (int i = 0; i < n; i++) {
                    pts[i] = root.lerp(Paint.curve(root, bend, top, i / (float) (n - 1)), rise);
                }
            }
            // The last point is the head, where the wraith head sprite and the bite flash go.
            Vec3 head = pts[n - 1];

            float[] w = new float[n];
            float[] along = new float[n];
            float[] wa = new float[n];
            int[] col = new int[n];
            int[] aura = new int[n];
            for (int i = 0; i < n; i++) {
                float v = i / (float) (n - 1);
                // The width tapers from 0.20 at the root to 0.12 at the head.
                w[i] = 0.20f - 0.08f * v;                    // tapers toward the head
                wa[i] = w[i] * 2.2f;                         // crimson aura around the dark body
                along[i] = v * 3 - t * 0.1f;
                // The body alpha starts at 0.2 at the root and is full from a sixth of the way
                // along; the aura starts at zero and brightens during a bite.
                col[i] = Draw.argb(0.92f * Math.min(1f, v * 6 + 0.2f), 0x1A100C);
                aura[i] = Draw.argb(0.4f * (0.6f + 0.4f * bite) * Math.min(1f, v * 4), CRIMSON);
            }
            // The wider additive crimson aura goes down first, then the dark body over it.
            d.add(Tex.TENDRIL).ribbon(pts, n, wa, aura, along, true);
            d.alpha(Tex.TENDRIL).ribbon(pts, n, w, col, along, true);

            // The head grows from 0.16 to 0.32 with rise and swells 25 percent on a bite.
            float hs = 0.32f * (0.5f + 0.5f * rise) * (1f + 0.25f * bite);
            float fa = EvolvedFxA.nearFade(d, head, 1f, 2.5f);  // the head fades near the camera
            d.alpha(Tex.WRAITH_HEAD).sprite(head, hs, 0, Draw.argb(fa, 0xFFFFFF));
            d.add(Tex.WRAITH_HEAD_GLOW).sprite(head, hs, 0, Draw.argb((0.75f + 0.25f * bite) * fa, 0xFFFFFF));
            // A crimson flash on the victim's middle while a bite pulse lasts.
            if (victim != null && bite > 0) {
                Paint.flash(d, middle(victim, d, head), 0.6f, CRIMSON, 0.8f * bite * fa);
            }
        }
    }

}
