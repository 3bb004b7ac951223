/*
 * Slime-themed visual effects, each built from a server cue as a nested subclass of Effect or
 * Flyer. In these classes, update() fires one-shot camera shake, screen filters, smites and
 * lingering ground marks when age hits set ticks. render(Draw) redraws the geometry every frame
 * from the interpolated time(d). Fixed ticks such as SNAP, strike, release, JUMP and BLAST split
 * each effect into before and after phases, with time minus that tick as the local clock. Data
 * that must stay stable across frames is cached on the instance the first time it is needed:
 * ground patches, debris, the landing spot, rift ends, leftYaw and the dragged-prey ids.
 * BlackLightning's lastVolley is static, so one value is shared by every instance. The palette and
 * the two clearance helpers at the top are reused across the classes.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Bolt;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Slime-themed finisher effects. */
final class SlimeFx {
    // Shared palette.
    static final int JELLY = 0x5EC8FF, JELLY_LIGHT = 0xA8E6FF, VIOLET = 0x7A5CFF, VOID_BLUE = 0x4A5CFF, WATER = 0x7FD0FF;
    /**
     * Thread colour shared by StickyThread's strands and WebWrap's wraps and anchor lines.
     */
    static final int SILK = 0xF2F2FF;
    /**
     * Spark colour for the departure end of SpatialRift, set against PAD at the arrival end.
     */
    static final int SPACE = 0xB06CFF;
    /**
     * Ultrasound's tint for its charge rings, screen burst and ring glow.
     */
    static final int SOUND = 0xCFE4F5;

    /**
     * Only static members and nested classes; no instance is ever made.
     */
    private SlimeFx() {}

    /** Where an effect at {@code at} meets the world, pushed clear of the surface by {@code r}. */
    static Vec3 offFace(@Nullable Level level, Vec3 at, float r) { return Ending.find(level, at, null).clear(at, r); }

    /** Head-on clearance toward a traveller's wall — keeps it out of a tangent face. */
    static Vec3 headClear(@Nullable Level level, Vec3 head, Vec3 travel, float r) {
        // Unlike offFace, passes the travel direction to Ending.find rather than null, so the
        // surface lookup can take the heading into account; WaterBlade uses it to hold the
        // crescent head off the face it is flying at.
        return Ending.find(level, head, travel).clear(head, r);
    }

    // === Devour — a pit opens at the eater's feet and a ring of fangs bites shut ===
    static final class Devour extends Effect {
        /**
         * These colours are reused outside Devour: PIT tints Beelzebub's gloom and TEAL colours
         * Gulp's ripples and pulse, so changing them changes those effects too.
         */
        static final int PIT = 0x030806, TEAL = 0x1E6A6A, BILE = 0xA8D050, BILE_GLOW = 0x8AB43A;
        /**
         * SHEEN also colours Gulp's bloom and rising bubbles.
         */
        static final int SHEEN = 0x6AD8C0;
        /**
         * Fangs sit evenly round the pit rim, 2π / 12 = 30° apart before their small random
         * jitter.
         */
        private static final int TEETH = 12;
        /**
         * Compared with the integer age in update(), so the bite effects fire on tick 8; pit()
         * also ends the fangs' lean-in ramp here, starting it 0.8 ticks earlier.
         */
        private static final float SNAP = 8f;   // the bite: the fangs lean in and close (absolute tick)
        Devour(Vfx.CueS2C c) { super(c); }
        /**
         * render() fades the effect out between life + 1 and life + 6, the same six-tick span
         * returned here.
         */
        @Override protected int tail() { return 6; }

        @Override protected void update() {
            // The seize effects are centred on pos, while the bite effects below follow the
            // target's live position.
            if (age == 4) {                                     // the prey is seized
                Shake.add(pos, 0.6f, 8); EpicA.smite(entityId, 2);
                Screen.burst(SHEEN).at(pos, 20).strength(0.36f).time(0, 1, 0).play();
                Screen.fov(-3).at(pos, 24).time(0, 0, 4).play();
                // Only the player being eaten by gets the radial squeeze.
                LocalPlayer lp = Minecraft.getInstance().player;
                // Only the local player whose id equals targetId gets this full-screen squeeze;
                // everyone else sees only the positional effects above.
                if (lp != null && lp.getId() == targetId)
                    Screen.radial(0.25f).at(pos, 16).time(0, 1, 4).play();
            }
            // Fired once; if the target entity is gone, the shake, burst and scar fall back to
            // pos.
            if (age == SNAP) {
                Entity e = target();
                Vec3 at = e == null ? pos : e.position();
                Shake.kick(at, EpicA.DOWN, 1.6f, 6);
                Screen.burst(BILE).at(at, 18).strength(0.4f).time(0, 1, 0).play();
                // The scar below has a radius of half the target's width plus 1, so a 0.6-wide
                // target gives 1.3; with no target it uses 0.6 + 1 = 1.6.
                Screen.fov(-3).at(at, 16).time(0, 0, 4).play();
                // A lingering scar at the eater's feet, sized to the eater.
                EpicA.linger(at, (e == null ? 0.6f : e.getBbWidth() * 0.5f) + 1f, 5f, seed)
                        .decal(Tex.VOID_SWIRL, PIT, 0.55f, 4).cracks(Tex.GLOW, BILE_GLOW, 0.25f)
                        .motes(Tex.SPARK, true, BILE, 8, 0.07f, 0.03f, 0.7f).smoke(0x0A1A12, 3, 0.3f).play();
            }
        }

        /**
         * entity() is the prey, whose vein is drawn, and target() is the eater, whose feet host
         * the pit; nothing at all is drawn without the eater.
         */
        @Override protected void render(Draw d) {
            Entity prey = entity();
            Entity eater = target();
            if (eater == null) return;
            float time = time(d);
            // Fades in over the first 1.5 ticks and out between life + 1 and life + 6, scaling
            // every layer below.
            float a = Draw.window(time, 0, 1.5f, life + 1, life + 6);
            // feet() falls back to pos when it cannot use the entity, so the pit still has an
            // anchor.
            Vec3 home = feet(eater, d, pos);          // the eater's feet
            // True when the camera is in the eater's own view; pit() then fades fangs close to the
            // camera.
            boolean inside = viewedFromInside(d, eater);

            // The pit: opens at the start, seals after the bite.
            float open = Draw.easeOut(Draw.ramp(time, 0, 2))
                    * (1f - Draw.easeIn(Draw.ramp(time, 9, life + 5)));
            // The pit radius is the eater's half-width plus 0.9, enlarged by 30% and scaled by
            // open; a 0.6-wide eater gives (0.3 + 0.9) × 1.3 = 1.56 at full opening.
            float bud = (eater.getBbWidth() * 0.5f + 0.9f) * 1.3f * open;
            // Skips the whole pit while it is too small to see, both early in the opening and
            // after it seals.
            if (bud > 0.02f) pit(d, home, bud, time, a, inside);

            // A dark vein drawn along the ground from the pit out to the prey, until the bite.
            if (prey != null && time < 9) {
                // The vein ends at the prey's feet, using pos as the fallback like the eater's
                // anchor.
                Vec3 at = feet(prey, d, pos);
                // The vein grows from the pit to the prey over the first 2.5 ticks; reach scales
                // both its tip and the prey's opening.
                float reach = Draw.easeOut(Draw.ramp(time, 0, 2.5f));
                Vec3 tip = home.lerp(new Vec3(at.x, home.y + (at.y - home.y), at.z), reach);
                double len = home.distanceTo(tip);
                // Roughly three stamps per block of vein length, with at least 2 segments; a
                // 4-block vein gives 12 segments, and the inclusive loop draws 13 stamps.
                int n = Math.max(2, (int) (len * 3));
                for (int i = 0; i <= n; i++) {
                    // q runs 0 to 1 along the vein; it positions each stamp and phases the width
                    // wobble.
                    float q = (float) i / n;
                    // Lifted 0.04 above the lerped point, with the glint a further 0.01 up so it
                    // layers over the dark stamp.
                    Vec3 p = home.lerp(tip, q).add(0, 0.04, 0);
                    float wd = 0.35f + 0.15f * Mth.sin(q * 9 - time * 1.2f);   // a wobbling width
                    d.dark(Tex.GLOW).ground(p, wd, 0, Draw.argb(0.7f * a, PIT));            // the dark vein
                    d.add(Tex.GLOW).ground(p.add(0, 0.01, 0), wd * 0.6f, 0, Draw.argb(0.12f * a, SHEEN)); // glint
                }
                // The prey's own opening, sized from its half-width plus 0.4 and scaled by reach,
                // turns slowly with time.
                d.dark(Tex.VOID_SWIRL).ground(at.add(0, 0.05, 0), (prey.getBbWidth() * 0.5f + 0.4f) * reach,
                        time * 0.2f, Draw.argb(0.6f * a, PIT));                        // the prey's pit opening
            }
        }

        /** The pit itself: a dark disc with rim rings and a ring of fangs that rise, lean in and bite. */
        private void pit(Draw d, Vec3 c, float R, float time, float a, boolean inside) {
            // The pit is built in layers from the same centre: a dark disc at 0.95 R, a bile glow
            // at half R, then two rim rings.
            d.dark(Tex.VOID_DISC).ground(c.add(0, 0.04, 0), R * 0.95f, 0, Draw.argb(0.95f * a, PIT));
            d.top(Tex.GLOW).ground(c.add(0, 0.05, 0), R * 0.5f, 0, Draw.argb(0.22f * a, BILE_GLOW));
            // Two rim tori turn in opposite directions at different rates (time × 0.05 and −time ×
            // 0.08): a wide teal band and a thin sheen band 0.04 higher.
            EpicA.torus(d, d.alpha(Tex.STREAM), c.add(0, 0.05, 0), Draw.UP, R, 0.12f, 32, 6,
                    time * 0.05f, 4, Draw.argb(0.85f * a, TEAL), 0);
            EpicA.torus(d, d.add(Tex.STREAM), c.add(0, 0.09, 0), Draw.UP, R, 0.05f, 32, 4,
                    -time * 0.08f, 4, Draw.argb(0.4f * a, SHEEN), 0);

            // rise brings the fangs up between ticks 0.5 and 3, snap leans them in during the 0.8
            // ticks before SNAP, and sink lowers them from tick 9 to 13.
            float rise = Draw.easeOutBack(Draw.ramp(time, 0.5f, 3));
            float snap = Draw.easeIn(Draw.ramp(time, SNAP - 0.8f, SNAP));
            float sink = Draw.easeIn(Draw.ramp(time, 9, 13));
            // No fangs before they have risen or once they have fully sunk.
            if (rise <= 0.01f || sink >= 0.99f) return;
            float spin = time * 0.03f;
            for (int i = 0; i < TEETH; i++) {
                // Evenly spaced angle plus a slow spin and a per-fang jitter of rand × 0.2, seeded
                // by index so each fang keeps its offset.
                float ang = i * Mth.TWO_PI / TEETH + spin + rand(i, 61) * 0.2f;
                float cs = Mth.cos(ang), sn = Mth.sin(ang);
                Vec3 root = c.add(cs * R, 0.05, sn * R);
                // Fang height varies per fang and follows rise up and sink down.
                float len = (0.95f + 0.45f * rand(i, 62)) * rise * (1 - sink);
                // Lean goes from 0.25 before the bite to 1.1 at full snap.
                float lean = 0.25f + 0.85f * snap;
                // The root sits R from the centre, and the tip moves R × lean back toward it; at
                // full snap the tip passes 0.1 R beyond the centre and the height drops to 45%, so
                // opposite fangs cross as they close.
                Vec3 tip = root.add(-cs * R * lean, len * (1 - 0.55f * snap), -sn * R * lean);
                // Only when viewed from inside the eater, each fang fades by its midpoint's
                // distance to the camera.
                float fa = a * (inside ? EvolvedFxA.nearFade(d, root.lerp(tip, 0.5), 0.9f, 2) : 1f);
                // Skips fangs faded to nothing, including their drips.
                if (fa <= 0.01f) continue;
                // A solid core fang from teal at the root to bile at the tip, then a wider
                // additive glow whose root is fully transparent.
                EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.16f, Draw.argb(0.95f * fa, TEAL), Draw.argb(0.95f * fa, BILE));
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.21f, Draw.argb(0, SHEEN), Draw.argb(0.45f * fa, BILE_GLOW));
                // a bile drip sliding down from each fang tip
                float q = (time * 0.12f + rand(i, 63)) % 1f;
                // Each drip slides down up to 80% of its fang's length, repeating about every 8.3
                // ticks (1 / 0.12) with a per-fang phase from rand(i, 63).
                Vec3 drip = tip.add(0, -q * len * 0.8, 0);
                // Alpha falls as the drip descends, so each cycle ends invisible before q wraps
                // back to 0.
                d.alpha(Tex.DROPLET).sprite(drip, 0.06f, 0, Draw.argb(0.8f * fa * (1 - q), BILE));
            }
        }
    }

    // === Devour (water) — three spiralling water arms rising from the landing into the slime ===
    static final class DevourWater extends Effect {
        DevourWater(Vfx.CueS2C c) { super(c); }
        /**
         * A second visual for Devour: three arms spiralling from the landing up into the slime,
         * plus a splash, ripple and spray at the base.
         */
        @Override protected void render(Draw d) {
            Entity slime = target();
            float time = time(d);
            // Fades in over two ticks and out over the last five of life.
            float a = Draw.window(time, 0, 2, life - 5, life);
            Ending e = landing();
            // Base point pushed 0.3 clear of the landing surface.
            Vec3 at = e.clear(pos, 0.3f);
            // With no slime, the arms aim one block above the base.
            Vec3 to = middle(slime, d, at.add(0, 1, 0));
            // Every arm point is placed along this base-to-target axis.
            Vec3 axis = to.subtract(at);
            // Arms are offset by a third of a turn, so three arms sit 120° apart.
            for (int k = 0; k < 3; k++) {                        // three arms
                // Fresh arrays for each arm hold the 20 ribbon samples: position, width, colour
                // and texture offset.
                int n = 20; Vec3[] pts = new Vec3[n]; float[] w = new float[n], along = new float[n]; int[] c = new int[n];
                for (int i = 0; i < n; i++) {
                    float s = (float) i / (n - 1);
                    // s × 7 radians winds each arm about 1.1 turns along its length, and time ×
                    // 0.5 rotates the whole set.
                    float ang = s * 7f + time * 0.5f + k * Mth.TWO_PI / 3f;   // winds as it rises
                    // The spiral radius narrows from 0.45 at the base to 0.09 at the top (factor 1
                    // − 0.8).
                    float r = 0.45f * (1 - s * 0.8f);
                    // A sine hump adds up to 0.15 of vertical bulge at mid-arm and none at either
                    // end.
                    pts[i] = at.add(axis.scale(s)).add(Mth.cos(ang) * r, 0.15 * Mth.sin(s * Mth.PI), Mth.sin(ang) * r);
                    // Width tapers from 0.14 at the base to 0.07 at the top.
                    w[i] = 0.14f * (1 - 0.5f * s);
                    // The hump input starts at 0.2 and reaches 0.5, the hump's peak, by s = 0.5.
                    // With the clamp, the upper half of each arm is held at that value.
                    c[i] = Draw.argb(0.8f * a * Draw.hump(Math.min(0.5f, s * 0.6f + 0.2f)), WATER);
                    // Texture coordinate scrolls with time, so the water appears to flow along the
                    // arm.
                    along[i] = s * 3 - time * 0.3f;
                }
                // One ribbon call per arm uses all 20 samples.
                d.add(Tex.STREAM).ribbon(pts, n, w, c, along, true);
            }
            // The splash sprite sits 0.62 along the surface's up vector from the base and plays
            // its animation frames over time.
            Paint.sprite(d, Tex.SPLASH, false, at.add(e.up(at, 0.5f).scale(0.62)), 0.9f, 0, Paint.frame(Tex.SPLASH, time, 26, false), 0xFFFFFF, a);
            // a widening ripple where the column plants + spray from the surface
            float ripple = (time * 0.08f) % 1;
            // ripple wraps every 12.5 ticks (1 / 0.08), growing from 0.4 to nearly 2.0 while
            // fading to zero, then restarting.
            e.decal(d.add(Tex.RIPPLE), 0.4f + 1.6f * ripple, 0, Draw.argb(0.7f * (1 - ripple) * a, WATER));
            // Droplet spray from the surface, seeded apart from the other random parts by seed +
            // 3.
            e.spray(d, Tex.DROPLET, false, seed + 3, time, 14, 10, 1.2f, 0.06f, 0xFFFFFF, 0.8f * a);
        }
    }

    // === Gulp — the consumed mass folding back into the body ===
    static final class Gulp extends Effect {
        Gulp(Vfx.CueS2C c) { super(c); }
        /**
         * Drawn around entity(), with pos as the fallback anchor for both its middle and its feet.
         */
        @Override protected void render(Draw d) {
            Entity slime = entity();
            float time = time(d);
            // t is progress over the whole life, driving the density pulse.
            float t = Draw.ramp(time, 0, life);
            Vec3 c = middle(slime, d, pos);
            Vec3 at = feet(slime, d, pos);

            // two ripples spreading at the feet
            for (int k = 0; k < 2; k++) {
                // The second ripple starts 2.5 ticks after the first; both end at life, each
                // expanding and fading on its own progress.
                float q = Draw.ramp(time, k * 2.5f, life);
                if (q > 0 && q < 1) d.add(Tex.RIPPLE).ground(at.add(0, 0.05, 0), 0.4f + 1.8f * Draw.easeOut(q),
                        0, Draw.argb(0.3f * (1 - q), Devour.TEAL));
            }

            // Everything in this block is centred on the body, so it is skipped when the camera is
            // inside the slime; the ripples and droplets still draw.
            if (!viewedFromInside(d, slime)) {                  // body-centred parts are hidden from inside
            // The pulse ring grows from 0.4 to 1.5 as t eases out while its alpha falls with 1 −
            // t.
            d.add(Tex.RING_SOFT).sprite(c, 0.4f + 1.1f * Draw.easeOut(t), 0, Draw.argb(0.35f * (1 - t), Devour.TEAL));   // density pulse
            // Flash fades over the first 5 ticks and the bloom over the first 4.
            Paint.flash(d, c, 0.8f, Devour.TEAL, 0.8f * (1 - Draw.ramp(time, 0, 5)));
            EpicA.bloom(d, c, 0.3f, Devour.SHEEN, 0.7f * (1 - Draw.ramp(time, 0, 4)));
            // Three bubbles, staggered 1.5 ticks apart, each with its own seven-tick window: 1 to
            // 8, 2.5 to 9.5 and 4 to 11.
            for (int k = 0; k < 3; k++) {                        // bubbles rising through the body
                float q = Draw.ramp(time, 1 + k * 1.5f, 8 + k * 1.5f);
                // Skips a bubble outside its window so it is not drawn at rest.
                if (q <= 0 || q >= 1) continue;
                // Horizontal offset is fixed per bubble by signed(k, …), and the height rises 1.1
                // from 0.2 above the middle.
                Vec3 p = c.add(signed(k, 21) * 0.25, 0.2 + q * 1.1, signed(k, 22) * 0.25);
                d.add(Tex.RING_SOFT).sprite(p, 0.07f + 0.05f * q, 0, Draw.argb(0.8f * Draw.hump(q), Devour.SHEEN));
            }
            }

            // a few droplets thrown out and falling back
            Paint.burst(time, 8, 10, 1f, seed, (i, f, age) -> {
                // One seeded direction per droplet index keeps each droplet's path the same every
                // frame.
                Vec3 dir = Draw.dir(seed, i);
                // A parabola in f: out horizontally by 1.1 f along dir, up by |dir.y| × 0.9 f,
                // minus 0.6 f², so droplets rise and then fall back.
                Vec3 p = c.add(dir.x * f * 1.1, Math.abs(dir.y) * f * 0.9 - f * f * 0.6, dir.z * f * 1.1);
                // Alpha fades with 1 − f and also near the camera.
                d.alpha(Tex.DROPLET).sprite(p, 0.1f, 0,
                        Draw.argb((1 - f) * EvolvedFxA.nearFade(d, p, 0.8f, 1.8f), 0xFFFFFF));
            });
        }
    }

    // === Black Lightning — an optional charged gather, then a bolt from the sky and its aftermath ===
    static final class BlackLightning extends Effect {
        /**
         * Set once from the cue: GATHER for a charged strike, 0 otherwise; render's local clock is
         * time minus this.
         */
        private final float strike;                  // tick the bolt lands (0 for an uncharged strike)
        /**
         * Sampled on the first render after the strike lands; the blast ring, floor arcs and floor
         * scorch read it.
         */
        private Ground.@Nullable Patch ground;
        /**
         * Built on the same frame as ground and drawn on every post-strike frame after.
         */
        private @Nullable Debris debris;
        /**
         * nanoTime of the last uncharged strike that played its flash; being static, it throttles
         * all instances together.
         */
        private static long lastVolley;              // shared across instances: only the first strike of a volley flashes
        /**
         * Length of the charged gather in ticks.
         */
        static final float GATHER = 6f;
        /**
         * Glow colour for every bolt, crawl arc and lower column glow.
         */
        private static final int BOLT_GLOW = 0x2E2068;

        /**
         * Screen and shake effects here play once, when the effect is constructed from the cue,
         * before any update tick.
         */
        BlackLightning(Vfx.CueS2C c) {
            super(c);
            strike = c.param() > 0 ? GATHER : 0;     // param > 0: a charged strike with a gather phase
            // A charged cast starts with a light shake plus a vignette and gloom, leaving the
            // heavy impact for the strike tick.
            if (strike > 0) {
                Shake.add(pos, 0.35f, 8);
                Screen.vignette(0).at(pos, 48).strength(0.3f).time(6, 10, 14).play();
                Screen.gloom(0x0A0814).at(pos, 48).strength(0.35f).time(6, 16, 24).play();
            } else {
                // An uncharged strike takes its main shake at once, since it has no gather phase.
                Shake.add(pos, 1.3f, 10);
            }
        }

        /**
         * Both branches hang off fixed ages: age 6 for a charged strike, age 1 for an uncharged
         * one.
         */
        @Override protected void update() {
            // The impact point is pushed 0.5 clear of the landing surface and recomputed every
            // tick.
            Vec3 hitAt = landing().clear(pos, 0.5f);
            // Casting strike to int gives 6, so this runs on the single tick the bolt lands.
            if (strike > 0 && age == (int) strike) {
                Shake.add(hitAt, 2f, 16);
                Screen.flash(0xFFFFFF).at(hitAt, 48).strength(0.85f).time(0, 1, 0).play();
                Screen.invert().at(hitAt, 48).after(1).time(0, 1, 0).play();
                Screen.tint(0x120A24).at(hitAt, 48).strength(0.45f).after(2).time(1, 2, 6).play();
                Screen.lines(0).at(hitAt, 48).strength(0.8f).time(0, 3, 5).play();
                Screen.chroma(0.45f).at(hitAt, 48).time(0, 2, 4).play();
                Screen.fov(6).at(hitAt, 48).time(1, 0, 7).play();
                Shake.kick(hitAt, new Vec3(0, -1, 0), 2.6f, 9);
                // Freezes all for 3, pairing the hit-stop with the flash, inversion and kick
                // above.
                HitStop.freezeAll(3);
                EpicA.smite(level, hitAt, size, 3, entityId);
                // Charged strikes leave the longer scar at full strength (k = 1).
                leaveScar(hitAt, 8f, 1f);
            }
            // Uncharged strikes resolve on the first tick.
            if (strike <= 0 && age == 1) {
                EpicA.smite(level, hitAt, size, 2, entityId);
                // Throttle screen effects so a volley of strikes doesn't strobe.
                long now = System.nanoTime();
                // Within 120 ms (120,000,000 ns) of the last flashing strike, a second strike
                // still smites and scars but skips the burst, flash and kick.
                if (now - lastVolley > 120_000_000L) {
                    // Updated only when the flash plays, so a steady volley flashes at most once
                    // per 120 ms window.
                    lastVolley = now;
                    Screen.burst(0xE8E0FF).at(hitAt, 32).strength(0.45f).time(0, 1, 0).play();
                    Screen.flash(0xFFFFFF).at(hitAt, 32).strength(0.3f).time(0, 0, 3).play();
                    Shake.kick(hitAt, EpicA.DOWN, 1.6f, 6);
                }
                // Uncharged scars are shorter and scaled by 0.7.
                leaveScar(hitAt, 5f, 0.7f);
            }
        }
        /** A lingering scorch scar at the strike point. */
        private void leaveScar(Vec3 at, float seconds, float k) {
            // Scar radius tracks the strike size at 90%.
            EpicA.Linger l = EpicA.linger(at, size * 0.9f, seconds, seed);
            // Scorch decal and glowing cracks go down only on a floor landing; walls, ceilings and
            // air get just the motes and smoke.
            if (landing().floor()) l.decal(Tex.SCORCH, 0x0A0614, 0.8f, 16).cracks(Tex.CRACK_GLOW, VIOLET, 0.75f * k);
            // Counts scale with k and round: k = 0.7 gives round(8.4) = 8 motes and round(4.2) = 4
            // smoke puffs.
            l.motes(Tex.SPARK, true, 0xD8D0FF, Math.round(12 * k), 0.08f, 0.03f, 0.9f).crackle()
                    .smoke(0x15101C, Math.round(6 * k), 0.4f).play();
        }

        /**
         * The gather and charge draw first, then everything after the strike keys off t.
         */
        @Override protected void render(Draw d) {
            float time = time(d);
            float t = time - strike;                             // < 0 while gathering, >= 0 after the strike

            Ending e = landing();                       // the surface this is happening on
            Vec3 at = e.clear(pos, 0.5f);
            // A floor or an airborne landing takes the floor path; any other surface draws rings,
            // arcs and scorch on its face.
            boolean onFace = !e.floor() && !e.air();    // walls and ceilings take the impact on their face
            float radius = size;
            // The bolt origin is 14 blocks up, offset up to 3 sideways by seeded values with fixed
            // indices, so it stays put from frame to frame.
            Vec3 top = at.add(signed(0, 1) * 3, 14, signed(0, 2) * 3);

            // Only charged strikes have a gather, since strike is 0 otherwise.
            if (strike > 0) gather(d, at, top, time);

            Entity caster = entity();
            // The caster's flames are drawn whenever the caster is loaded; charge() times itself
            // out.
            if (caster != null) charge(d, caster, time);

            // Nothing below draws while t < 0, so ground and debris are never built during the
            // gather.
            if (t < 0) return;

            // The strike column: a wide violet glow and a white core that snaps out first.
            float land = Draw.ramp(t, 0, 7);
            // The strike column lasts 7 ticks; k shrinks the violet glow as land rises.
            if (land < 1) {
                float k = 1 - land;
                // The white core fades out within 2 ticks, faster than the violet glow.
                float white = 1 - Draw.ramp(t, 0, 2);
                // Both columns run from 14 blocks above down to the strike point.
                d.add(Tex.BEAM).line(at.add(0, 14, 0), at, 1.65f * k, Tex.FULL, false,
                        Draw.argb(0.12f * k, VIOLET), Draw.argb(0.4f * k, VIOLET));
                d.add(Tex.BEAM).line(at.add(0, 14, 0), at, 0.85f * white, Tex.FULL, false,
                        Draw.argb(0.6f * white, 0xFFFFFF), Draw.argb(1f * white, 0xFFFFFF));
                // The energy sphere grows from 0.45 × size to 1.9 × size as land eases out.
                d.add(Tex.ENERGY).sphere(at, radius * (0.45f + 1.45f * Draw.easeOut(land)), 8, 24, true,
                        t * 0.02f, 2, 0f, 1f, Draw.argb(0.32f * k, 0xD8D0FF), 0.97f, true);
                Paint.flash(d, at.add(0, 0.3, 0), 3.5f * k, 0xC8C0FF, k);
                EpicA.bloom(d, at.add(0, 0.5, 0), 1f, 0xC8C0FF, white);
            }

            // Built lazily once the landing is known.
            if (ground == null) ground = Ground.sample(level, at, radius * 2.4f + 1, 16);
            // Sampled once, here rather than in the constructor, because level and the landing are
            // read on the first frame past the strike; the debris count is 22 when param > 0 and
            // 12 otherwise.
            if (debris == null) debris = new Debris(level, at, seed, param > 0 ? 22 : 12, 0.3f, 0.5f, 0.2f);

            // The bolts themselves, flickering out over a few ticks.
            if (t < 9) {
                // Bolts hold full strength until t = 6, then fade out by t = 9.
                float flicker = 1 - Draw.ramp(t, 6, 9);
                // The tick number goes in with the seed, so the bolt shape changes each tick while
                // staying steady within a tick.
                Bolt.strike(d, seed, (int) t, top, at, 1.0f, 0.40f, BOLT_GLOW, flicker, true);
                // After t > 3, a second, thinner bolt with its own seed starts up to 2 blocks
                // aside from the first origin.
                if (t > 3) Bolt.strike(d, seed + 77, (int) t, top.add(signed(1, 3) * 2, 0, signed(1, 4) * 2), at, 1.0f, 0.24f, BOLT_GLOW, flicker, true);   // a second, thinner bolt
                // A glow over the lowest 7 blocks of the column.
                d.add(Tex.BEAM).line(at.add(0, 7, 0), at, 1.4f * flicker, Tex.FULL, false,
                        Draw.argb(0, VIOLET), Draw.argb(0.3f * flicker, BOLT_GLOW));
                // a dark core along the lower column
                d.dark(Tex.BEAM_CORE).line(at.add(0, 5, 0), at, 0.6f * flicker, Tex.FULL, false,
                        Draw.argb(0f, 0x07030F), Draw.argb(0.8f * flicker, 0x07030F));
                // Flash at the bolt origin, fading with the bolts.
                Paint.flash(d, top, 1.2f, VIOLET, 0.5f * flicker);
            }

            // The blast: a dark glow, a flash and an expanding ring on the floor or the face.
            float blast = Draw.ramp(t, 0, 10);
            // The blast lasts 10 ticks.
            if (blast < 1) {
                d.alpha(Tex.GLOW).sprite(at.add(0, 0.8, 0), radius * (0.6f + 0.8f * blast), 0,
                        Draw.argb(0.8f * (1 - blast), 0x05030A));
                Paint.flash(d, at.add(0, 0.4, 0), 2.4f * (1 - blast * 0.5f), VIOLET, 1 - blast);
                // The ring's outer radius grows from 0.5 × size to 2.6 × size; its inner edge
                // trails 1.2 behind, clamped at 0 so the ring starts as a filled disc.
                float rr = radius * (0.5f + 2.1f * Draw.easeOut(blast));
                // On a wall or ceiling the ring is laid on that face; otherwise it follows the
                // sampled ground patch.
                if (onFace) e.ring(d.add(Tex.RING_SOFT), Math.max(0, rr - 1.2f), rr, 48,
                        Draw.argb(0, VIOLET), Draw.argb(0.8f * (1 - blast), VIOLET));
                else ground.ring(d.add(Tex.RING_SOFT), at, Math.max(0, rr - 1.2f), rr, 48, 0f, 1f,
                        Draw.argb(0, VIOLET), Draw.argb(0.8f * (1 - blast), VIOLET));
            }

            // Shell and spray are seeded apart (seed + 31, seed + 37) so their random layouts
            // differ.
            e.shell(d, seed + 31, t, 9, 18, radius * 0.9f, 0xD8D0FF, 1);

            e.spray(d, Tex.SPARK, true, seed + 37, t, 12, 16, radius * 0.8f, 0.07f, 0xC8C0FF, 0.9f);

            // Relies on the lazy construction above.
            debris.draw(d, t, 1f);
            // Dust ring out to 2.2 × size.
            EpicA.dustRing(d, seed + 5, at, t, 14, radius * 2.2f, 18, 0x2A2236, 0.6f);

            // Arcs crawling out from the strike point along the surface.
            if (t < 12) {
                // Arcs crawl for 12 ticks, fading over the last 6.
                float fade = 1 - Draw.ramp(t, 6, 12);
                // Five arcs; each one's direction and length come from fixed rand(k, …) values, so
                // they hold still across frames.
                for (int k = 0; k < 5; k++) {
                    // Used only on the floor path.
                    float ang = rand(k, 7) * Mth.TWO_PI;                      // floor direction
                    float len = radius * (0.6f + 0.5f * rand(k, 8));          // arc length
                    // Every arc starts at the strike point, lifted 0.1 off the surface.
                    Vec3 from = onFace ? e.on(0.1) : ground.on(at.x, at.z, 0.1);
                    // On a face the direction comes from e.along(seed, k); on the floor it comes
                    // from ang, with the end projected onto the ground patch.
                    Vec3 end = onFace ? from.add(e.along(seed, k).scale(len))
                            : ground.on(at.x + Mth.cos(ang) * len, at.z + Mth.sin(ang) * len, 0.1);
                    // The crawl extends over the first 4 ticks via the progress argument.
                    Bolt.crawl(d, seed + k * 13, (int) t, from, end, Draw.ramp(t, 0, 4), 0.06f, BOLT_GLOW, 0.9f * fade, true);
                }
            }

            // Scorch + glowing cracks, held until the effect ends.
            float scorch = Draw.ramp(t, 0, 1) * (1 - Draw.ramp(time, life - 14, life));
            // scorch comes in over t 0..1 and fades over the last 14 ticks of life; the cracks
            // also fade over t 2..20, so the glow dies before the scorch.
            if (onFace) {
                // seed % 7 and seed % 5 give the two layers different per-seed values for the same
                // parameter.
                e.decal(d.alpha(Tex.SCORCH), radius * 0.9f, seed % 7, Draw.argb(0.8f * scorch, 0xFFFFFF));
                e.decal(d.add(Tex.CRACK_GLOW), radius * 0.8f, seed % 5,
                        Draw.argb(0.7f * scorch * (1 - Draw.ramp(t, 2, 20)), VIOLET));
            } else {
                ground.decal(d.alpha(Tex.SCORCH), at, radius * 0.9f, seed % 7, Tex.FULL,
                        Draw.argb(0.8f * scorch, 0xFFFFFF));
                ground.decal(d.add(Tex.CRACK_GLOW), at, radius * 0.8f, seed % 5, Tex.FULL,
                        Draw.argb(0.7f * scorch * (1 - Draw.ramp(t, 2, 20)), VIOLET));
            }

            // Rising smoke over the strike point.
            Paint.stream(t, 1.2f, 22, 10, (i, f, age) -> {
                // Each puff keeps a fixed ±0.8 horizontal offset and rises from 0.3 to 2.5 as f
                // grows.
                Vec3 p = at.add(signed(i, 9) * 0.8, 0.3 + f * 2.2, signed(i, 10) * 0.8);
                // Sprite grows and fades with f, stepping through 15 smoke frames.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.9f * f, age * 0.03f,
                        (int) (f * 15), 0x15101C, 0.55f * (1 - f));
            });
        }

        /** Violet flames around the caster while charging, plus sparks from a point above the head
         *  until the bolt lands. */
        private void charge(Draw d, Entity caster, float time) {
            // For a charged cast the flames fade out from strike + 2 to strike + 10; with strike =
            // 0 they fade from tick 2 to 10.
            float burn = Draw.window(time, 0, 2, strike + 2, strike + 10);
            // Exits early once the burn has faded to nothing.
            if (burn <= 0.004f) return;
            // Interpolated position for smooth motion between ticks.
            Vec3 at = caster.getPosition(d.partialTick);
            float w = caster.getBbWidth();
            float h = caster.getBbHeight();
            boolean inside = viewedFromInside(d, caster);
            // Seven flames round the caster, each with its own jitter from rand(i, 41).
            for (int i = 0; i < 7; i++) {
                float ang = i * Mth.TWO_PI / 7 + rand(i, 41) + time * 0.03f;
                // Flame bases sit 0.12 outside the half-width, just below the feet.
                Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.12), -0.05, Mth.sin(ang) * (w * 0.5 + 0.12));
                if (inside && base.distanceTo(d.cam) < 1.2) continue;   // skip flames right in front of a first-person camera
                // Frame offset of 2.9 ticks per flame so neighbours are out of step; the inner
                // flame is five frames further on.
                int fr = Paint.frame(Tex.WISP, time + i * 2.9f, 24, true);
                // A tall violet outer flame and a shorter pale inner flame share each base.
                Paint.flame(d, Tex.WISP, true, base, 0.32f, h * (0.85f + 0.4f * rand(i, 42)), fr, VIOLET, 0.6f * burn);
                Paint.flame(d, Tex.WISP, true, base, 0.2f, h * 0.7f, fr + 5, 0xC8B8FF, 0.45f * burn);
            }
            // The ground glow is hidden in first person.
            if (!inside) d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.1f, 0, Draw.argb(0.35f * burn, VIOLET));
            // Everything below is pre-strike only; for an uncharged cast strike is 0, so it is
            // never drawn.
            if (time >= strike) return;
            // The spark point sits 0.85 above the eye.
            Vec3 hand = caster.getEyePosition(d.partialTick).add(0, 0.85, 0);
            float near = Draw.ramp(time, 0, strike);                 // grows toward the strike
            // Halved in first person so the point above the camera is less intrusive.
            float fade = inside ? 0.5f : 1f;
            Paint.flash(d, hand, 0.35f + 0.3f * near, VIOLET, 0.9f * fade);
            d.add(Tex.SPARKLE).sprite(hand, 0.5f + 0.3f * near, time * 0.3f, Draw.argb(0.9f * fade, 0xE8E0FF));
            // a small fork reaching upward, taller as the strike nears
            int tick = (int) time;
            // Fork end reseeded per integer tick, rising 3 blocks early to 6 just before the
            // strike with up to 1.2 sideways.
            Vec3 a0 = hand, b0 = hand.add(signed(tick, 43) * 1.2, 3 + 3 * near, signed(tick, 44) * 1.2);
            // Bolt shape seeded by tick, so it jumps to a new shape each tick.
            Paint.lightning(d, Paint.bolt(seed + tick * 7, a0, b0, 3, 0.3f), 0.05f, VIOLET, 0.8f * fade, true);
        }

        /** The charged gather: a spinning storm cloud overhead, a storm circle on the ground and
         *  arcs reaching up from the floor until the strike. */
        private void gather(Draw d, Vec3 at, Vec3 top, float time) {
            // Opens over 2 ticks and lingers past the strike, fading from strike + 8 to strike +
            // 20.
            float g = Draw.ramp(time, 0, 2) * (1 - Draw.ramp(time, strike + 8, strike + 20));
            if (g <= 0.01f) return;
            // The cloud centre sits half a block above the bolt origin.
            Vec3 cloud = top.add(0, 0.5, 0);

            // 0 at cast, 1 at the strike; drives the spin-up and the contraction.
            float near0 = Draw.ramp(time, 0, strike);
            // The added eased term gives 1.2 extra radians by the strike, so the cloud visibly
            // speeds up.
            float spin = time * 0.03f + 1.2f * Draw.easeOut(near0);         // spins faster as the strike nears
            // Dark base, dark swirl, then an additive violet layer spinning the other way at 1.4×
            // rate.
            d.alpha(Tex.GLOW).flat(cloud, 6, 0, Draw.argb(0.7f * g, 0x0A0812));
            d.alpha(Tex.ENERGY).patch(cloud.add(0, -0.2, 0), Draw.UP, 4.5f, 1.5f, spin, Draw.argb(0.75f * g, 0x0E0A18));
            d.add(Tex.ENERGY).patch(cloud.add(0, -0.4, 0), Draw.UP, 4.5f, 1.5f, -spin * 1.4f, Draw.argb(0.18f * g, VIOLET));  // a counter-turning violet layer
            // Twelve puffs at fixed per-index radii and depths under the cloud.
            for (int i = 0; i < 12; i++) {                           // dark smoke swirling under the cloud
                float ang = i * Mth.TWO_PI / 12 + spin * (1.2f + 0.3f * rand(i, 17));
                // The puff ring contracts to 80% of its radius by the strike.
                float rr = 4.2f * (0.35f + 0.65f * rand(i, 18)) * (0.8f + 0.2f * (1 - near0));   // the ring contracts
                Vec3 p = cloud.add(Mth.cos(ang) * rr, -0.6 - 0.8 * rand(i, 19), Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.SMOKE, false, p, 1.6f + 0.8f * rand(i, 20), ang, (int) (rand(i, 21) * 15), 0x0C0A14, 0.75f * g);
            }

            // The storm circle: opens during the gather, shatters on the strike.
            float circleSpin = Math.min(time, strike) * 0.12f + 1.5f * Draw.easeIn(Draw.ramp(time, 0, strike));
            // Before the strike the circle opens via openClose; from the strike on, shatter runs
            // on the time since the strike.
            if (time < strike) {
                // oc[0] scales the circle radius and oc[1] its alpha.
                float[] oc = Paint.openClose(time, strike + 26f, 4f, 10f);
                Paint.groundCircle(d, Tex.CIRCLE_STORM, at, 3.5f * oc[0], circleSpin, VIOLET, 0.45f * oc[1]);
            } else EpicA.shatter(d, Tex.CIRCLE_STORM, at, 3.5f, circleSpin, VIOLET, time - strike, seed, 0.45f);

            // Arcs reaching up from the floor, taller as the strike nears.
            if (time >= strike) return;
            float near = Draw.ramp(time, 0, strike);
            // Integer tick reseeds the arcs, so their positions jump once per tick.
            int tick = (int) time;
            for (int k = 0; k < 4; k++) {
                // A quarter turn apart with per-tick jitter, on a 1.6-block radius.
                float ang = k * Mth.HALF_PI + rand(k + tick, 11) * 0.8f;
                Vec3 foot = at.add(Mth.cos(ang) * 1.6, 0.05, Mth.sin(ang) * 1.6);
                // Height from 0.6 up to 4.0 blocks as near and the per-tick rand grow.
                Vec3 tip = foot.add(signed(k + tick, 12) * 0.5, 0.6 + 3.4 * near * rand(k + tick, 13), signed(k + tick, 14) * 0.5);
                // Seed mixes k and tick so each arc on each tick gets its own shape.
                Bolt.strike(d, seed + k * 7 + tick * 53, tick, foot, tip, 1f, 0.05f, BOLT_GLOW, 0.85f * g, true);
            }
            // flashes inside the cloud on even ticks
            if ((tick & 1) == 0) {
                // Also scaled by near, so the flashes are faint early and bright just before the
                // strike.
                Paint.flash(d, cloud.add(signed(tick, 15) * 2.5, -1, signed(tick, 16) * 2.5), 1.4f, VIOLET, 0.6f * g * near);
            }
            // an arc jumping across the underside of the cloud
            if (tick % 3 == 1) Bolt.strike(d, seed + 300 + tick, tick,
                    cloud.add(signed(tick, 23) * 3, -0.8, signed(tick, 24) * 3),
                    cloud.add(signed(tick, 25) * 3, -1.4, signed(tick, 26) * 3), 1f, 0.06f, BOLT_GLOW, 0.8f * g * near, true);
        }
    }

    // === Beelzebub — a maw hanging over a void field that drags nearby prey into it ===
    static final class Beelzebub extends Effect {
        /**
         * ABYSS and CYAN are reused by DarkTendril.
         */
        static final int ABYSS = 0x2AE08A;
        static final int CYAN = 0x7AF0B8;
        static final int MAGENTA = 0xA8D050;
        static final int EMBER = 0xE8FFE0;
        /**
         * Tint of the afterimages drawn in swallowed().
         */
        static final int PREY_GHOST = 0x1A6A4A;     // tint of a dragged prey's afterimages
        static final int LIP = 0x0A1A12;            // the maw's lips
        static final int FANG_ROOT = 0x2A3A32;
        static final int FANG_TIP = 0xC8D8C0;
        static final int FANG_LIT = 0x76CFA3;
        /**
         * The interior quads read FLAT[0] and FLAT[2] as their u coordinates.
         */
        private static final float[] FLAT = {0.46f, 0f, 0.54f, 1f};   // u coordinates for the maw's dark fill
        private static final float OPEN = 2.2f;
        private static final float HANG = 3.1f;    // height of the maw above the landed spot
        private static final float CIRCLE = 5f;    // radius of the ground circle

        /**
         * Equals the length of the prey array; the scan stops once it is full.
         */
        private static final int PREY = 6;        // how many the maw can drag at once
        /**
         * The tick when the maw opens, set from the cue param and clamped to 0 or more.
         */
        private final float release;              // absolute tick the maw opens
        private Ground.@Nullable Patch ground;
        /**
         * Ids of the dragged entities; -1 marks an empty slot, and every rescan clears all slots
         * first.
         */
        private final int[] prey = {-1, -1, -1, -1, -1, -1};   // ids of the entities currently being dragged
        /**
         * Cached after the first lookup where level is available.
         */
        private @Nullable Vec3 spot;              // the landing off the face, cached

        /** The landing spot, off whatever face the cast point sits on. */
        private Vec3 spot() {
            // While level is null nothing is cached, so later calls try again and return pos in
            // the meantime.
            if (spot == null && level != null) spot = SlimeFx.offFace(level, pos, 1f);
            return spot == null ? pos : spot;
        }

        /**
         * The screen darkening is queued once, at construction, from release through the end.
         */
        Beelzebub(Vfx.CueS2C c) {
            super(c);
            // A zero or negative param opens the maw at once, so the before-release branches in
            // render() draw nothing from time 0 on.
            release = Math.max(0, c.param());
            // A delayed opening starts with a light rumble (0.4); an instant one shakes at 1.2.
            Shake.add(pos, release > 0 ? 0.4f : 1.2f, 12);
            // Darken the screen from the release through the end.
            int hold = Math.max(4, life - (int) release);
            // The hold is the ticks from release to life, at least 4; for life 40 and release 10
            // it is 30. Both filters start no earlier than tick 2.
            Screen.vignette(0).at(pos, 48).strength(0.45f).time(Math.max(2, (int) release), hold, 14).play();
            // Gloom reuses Devour's PIT colour and fades out more slowly than the vignette (30
            // against 14).
            Screen.gloom(Devour.PIT).at(pos, 48).strength(0.55f).time(Math.max(2, (int) release), hold, 30).play();
        }

        /**
         * The final burst in render() runs up to 12 ticks past life.
         */
        @Override protected int tail() { return 14; }

        @Override protected void update() {
            // The maw-opening impact fires on the single tick where age equals release.
            if (age == (int) release) {     // the maw opens
                Shake.add(spot(), 2.2f, 20); HitStop.freezeAll(4);
                Screen.invert().at(spot(), 48).play();
                // Burst centred at maw height, one tick after the inversion.
                Screen.burst(0xD8FFE8).at(spot().add(0, HANG, 0), 48).strength(0.55f).after(1).time(0, 1, 0).play();
                Screen.lines(0).at(spot(), 48).strength(0.85f).time(0, 4, 6).play();
                Screen.radial(0.45f).at(spot(), 14).time(0, 3, 8).play();
                Screen.chroma(0.4f).at(spot(), 32).time(0, 2, 6).play();
                Screen.fov(-9).at(spot(), 48).time(1, 0, 10).play();
                Shake.kick(spot(), new Vec3(0, -1, 0), 3.0f, 10);
                // Smite at the landing spot with the strike size as radius.
                EpicA.smite(level, spot(), size, 0, entityId);
            }
            // Every 4 ticks while open, re-scan for living entities in range (up to PREY).
            if (age >= (int) release && age < life && (age - (int) release) % 4 == 0 && level != null) {
                // The scan runs every 4 ticks from release while age < life; with release 10 that
                // is ages 10, 14, 18 and so on.
                Arrays.fill(prey, -1);
                int n = 0;
                // The box is size wide on each horizontal side and spans 3 below to 4 above pos;
                // the distance test below trims it to a sphere.
                AABB box = new AABB(pos.x - size, pos.y - 3, pos.z - size, pos.x + size, pos.y + 4, pos.z + size);
                for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box)) {
                    // Skips the caster and any entity no longer alive.
                    if (le.getId() == entityId || !le.isAlive()) continue;
                    // Squared distance against size², keeping entities within size of pos.
                    if (le.position().distanceToSqr(pos) > size * size) continue;
                    // Order follows the entity query, so when more than PREY qualify, only the
                    // first six are kept.
                    prey[n++] = le.getId();
                    if (n == PREY) break;
                }
            }
            // The collapse at the end.
            if (age == life - 1) {
                // Collapse effects fire on the last tick before life.
                Shake.add(spot(), 1.4f, 12);
                Shake.kick(spot(), EpicA.DOWN, 2.0f, 8);
                Screen.tint(0x04140C).at(spot(), 48).strength(0.4f).time(0, 2, 6).play();
                Screen.burst(0x5AF0A0).at(spot().add(0, HANG, 0), 40).strength(0.6f).time(0, 1, 0).play();
                Screen.fov(7).at(spot(), 48).time(1, 0, 8).play();
                // A lingering void scar where the maw fed.
                EpicA.linger(spot(), 3.2f, 8f, seed)
                        .decal(Tex.VOID_SWIRL, 0x04050C, 0.6f, 6).cracks(Tex.CRACK_GLOW, ABYSS, 0.45f)
                        .motes(Tex.SPARK, true, ABYSS, 16, 0.08f, 0.04f, 0.8f).smoke(0x040806, 6, 0.42f)
                        .aftershock(ABYSS, 0.55f).play();
            }
        }

        /** The maw's centre, hanging above the landed spot. */
        private Vec3 core(Draw d, @Nullable Entity caster, float t) {
            // Every layer of the maw and the final burst centres on this point.
            return spot().add(0, HANG, 0);
        }

        /**
         * Draws the ground void, the circle and the maw throughout; arms, shards, rocks and prey
         * ghosts only after release.
         */
        @Override protected void render(Draw d) {
            float time = time(d);
            // Negative before the maw opens; the after-release parts key off it.
            float t = time - release;                     // < 0 before the maw opens
            float r = size;
            Entity caster = entity();
            // Checked against the caster: from inside, the shards move out and fade near the
            // camera.
            boolean inside = viewedFromInside(d, caster);
            Vec3 c = spot();
            Vec3 core = core(d, caster, t);
            // Collapse eases in over the last 6 ticks of life.
            float collapse = Draw.easeIn(Draw.ramp(time, life - 6, life));
            // Fades in over 3 ticks and out over the 12 ticks after life, matching the burst
            // window.
            float a = Draw.window(time, 0, 3, life, life + 12);

            // The void on the ground: a swirl with a dark core, growing at the release and closing with the collapse.
            if (ground == null) ground = Ground.sample(level, c, 6.5f, 16);
            // Before release the void grows from 0.25 toward 0.6; after release it overshoots from
            // 0.6 toward 1.0 within 4 ticks.
            float s = t < 0 ? 0.25f + 0.35f * Draw.easeIn(Draw.ramp(time, 0, release))
                    : 0.6f + 0.4f * Draw.easeOutBack(Draw.ramp(t, 0, 4));
            // The collapse shrinks the whole void to nothing by life.
            s *= 1 - collapse;
            // Turns steadily and gains up to 0.8 extra radians over the 6 ticks after release.
            float spin = -time * 0.22f - 0.8f * Draw.easeOut(Draw.ramp(t, 0, 6));
            // Three nested layers: swirl at 5 s, dark glow at 3.2 s and core disc at 1.3 s.
            ground.decal(d.alpha(Tex.VOID_SWIRL), c, 5 * s, spin, Tex.FULL, Draw.argb(0.55f * a, 0x04050C));
            // Before release the darker layers reach only 35%, ramping with time; after release
            // they are full.
            float shade = t<0 ? 0.35f*Draw.ramp(time,0,release) : 1f;
            ground.decal(d.dark(Tex.GLOW), c, 3.2f * s, 0, Tex.FULL, Draw.argb(0.85f * a*shade, 0x010104));
            ground.decal(d.dark(Tex.VOID_DISC), c, 1.3f * s, 0, Tex.FULL, Draw.argb(0.90f * a*shade, 0x010104));

            // The ground circle: opens before the release, shatters after.
            float circleSpin = Math.min(time, release) * 0.05f + 1.2f * Draw.easeIn(Draw.ramp(time, 0, release));
            // Before release the circle opens via openClose; after it, shatter runs on t.
            if (t < 0) {
                float[] oc = Paint.openClose(time, life + 6f, Math.max(4f, release), 10f);
                Paint.groundCircle(d, Tex.CIRCLE_GLUTTONY, c, Beelzebub.CIRCLE * oc[0], circleSpin, ABYSS, 0.45f * oc[1]);
            } else EpicA.shatter(d, Tex.CIRCLE_GLUTTONY, c, Beelzebub.CIRCLE, circleSpin, ABYSS, t, seed, 0.45f);

            // The maw is drawn in every phase; before release it is a closed seam.
            maw(d, core, time, t, a);
            // These parts all run on the after-release clock t.
            if (t >= 0) {
                arms(d, c, core, 5f * s, t, collapse, a);
                // Shards need the caster's position, so they are skipped if the caster is not
                // loaded.
                if (caster != null) shards(d, middle(caster, d, c), t, inside);
                dragged(d, c, core, r, t, a);
                swallowed(d, core, t, a * (1 - collapse));
            }

            // Dark motes spiralling in over the field.
            Paint.stream(time, 0.18f, 16, life - 2, (i, f, age) -> {
                // The angle tightens with f², so motes spiral faster as they near the centre.
                float ang = rand(i, 1) * Mth.TWO_PI + f * f * 4f;
                float dist = r * (0.8f + 0.3f * rand(i, 2)) * (1 - Draw.easeIn(f));
                // Distance shrinks to 0 as f eases in; height starts at up to 1.4 and falls with
                // f.
                Vec3 p = c.add(Mth.cos(ang) * dist, 0.2 + rand(i, 3) * 1.4 * (1 - f), Mth.sin(ang) * dist);
                d.alpha(Tex.GLOW).sprite(p, 0.22f, 0, Draw.argb(0.7f * Draw.hump(f), 0x040A06));
                d.add(Tex.SPARK).sprite(p, 0.14f, 0, Draw.argb(0.9f * Draw.hump(f), ABYSS));
            });

            // Sparks drawn into the maw.
            Paint.stream(time, 0.3f, 14, life - 4, (i, f, age) -> {
                float ang = rand(i, 11) * Mth.TWO_PI + f * 5f;
                // Radius goes from 3.9 at f = 0 down to 0.5 as f eases in.
                float rr = 0.5f + 3.4f * (1 - Draw.easeIn(f));
                Vec3 p = core.add(Mth.cos(ang) * rr, signed(i, 12) * 0.7 * (1 - f), Mth.sin(ang) * rr);
                // i % 3 cycles the three colours in turn: ember, then MAGENTA, then a pale green.
                int col = i % 3 == 0 ? EMBER : (i % 3 == 1 ? MAGENTA : 0xD8FFE8);
                d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(0.9f * Draw.hump(f) * a * EvolvedFxA.nearFade(d, p, 1.0f, 2.5f), col));
            });

            // The final burst at the maw as the effect ends.
            float burst = time - life;
            // The burst window spans one tick before life through 12 ticks after.
            if (burst >= -1 && burst < 12) {
                // k goes 0 to 1 across burst −1 to 10; flash, flare and torus all shrink and fade
                // with it.
                float k = Draw.ramp(burst, -1, 10);
                Paint.flash(d, core, 1.8f * (1 - k), 0x5AF0A0, 1 - k);
                EpicA.bloom(d, core, 0.7f, 0x5AF0A0, 1 - Draw.ramp(burst, -1, 4));
                Paint.flare(d, core, 4.4f * (1 - 0.6f * k), burst * 0.04f, 0xB8FFD8, 0.95f * (1 - k));
                // The ring expands from 0.4 to 5.2 as k eases out, with its tube thinning to 0.02.
                EpicA.torus(d, d.add(Tex.ENERGY), core, Draw.UP, 0.4f + 4.8f * Draw.easeOut(k),
                        0.16f * (1 - k) + 0.02f, 32, 6, 0, 4, Draw.argb(0.6f * (1 - k), ABYSS), 0.8f);
                // Clamped at 0 so the particle burst starts only once life is reached.
                Paint.burst(Math.max(0, burst), 18, 12, 1f, seed + 9, (i, f, age) -> {
                    // Each particle moves straight along a seeded direction at 0.3 per tick.
                    Vec3 v = Draw.dir(seed + 9, i).scale(0.30);
                    // The −0.01 × age² term bends each path downward.
                    Vec3 p = core.add(v.scale(age)).add(0, -0.01 * age * age, 0);
                    int col = i % 3 == 0 ? EMBER : (i % 3 == 1 ? MAGENTA : ABYSS);
                    // Streaks are aligned along v with the same alternating colour cycle and a
                    // near-camera fade.
                    Paint.along(d, Tex.STREAK, true, p, v, 0.25f, 0.05f, col, (1 - f) * EvolvedFxA.nearFade(d, p, 1.0f, 2.5f));
                });
            }
        }

        /** The maw: a camera-facing mouth with dark lips, smoke at its corners and rows of fangs. */
        private void maw(Draw d, Vec3 hc, float time, float t, float a) {
            // Only the horizontal direction to the camera counts, so the mouth stays upright while
            // turning to face the viewer.
            Vec3 n = d.cam.subtract(hc);                                                // horizontal direction to the camera
            n = new Vec3(n.x, 0, n.z);
            // When the camera is straight above or below, the direction falls back to +Z instead
            // of normalising a zero vector.
            n = n.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : n.normalize();
            // Horizontal side axis, perpendicular to n, along which the lips are spread.
            Vec3 side = new Vec3(-n.z, 0, n.x);
            Vec3 up = Draw.UP;
            // k combines the effect alpha with the near-camera fade; the whole maw is skipped when
            // it is nearly invisible.
            float near = Volume.nearFade(d, hc, 3f);
            float k=a*near; if(k<=0.01f) return;
            // The seam widens over the first max(3, release) ticks, so it is already torn before
            // opening.
            float tear = Draw.easeOut(Draw.ramp(time, 0, Math.max(3f, release)));
            // Closed (0) before release; then it overshoots open within 3 ticks and wobbles by
            // ±6%.
            float open = t < 0 ? 0f : Draw.easeOutBack(Draw.ramp(t, 0, 3f)) * (1f + 0.06f * Mth.sin(t * 0.5f));
            // Shuts over ticks life − 6 to life − 1, ahead of the collapse burst.
            float shut = Draw.easeIn(Draw.ramp(time, life - 6f, life - 1f));
            // Half-width grows from 0.5 to 2.4 with tear and a further 15% when open; torn and
            // fully open it is 2.76.
            float W = (0.5f + 1.9f * tear) * (1f + 0.15f * open);     // half-width
            // Half-height follows open and shut, floored at 0.05 plus 0.04, so a closed mouth
            // still keeps a 0.09 seam.
            float H = Math.max(0.05f, 2.6f * open * (1f - shut)) + 0.04f;  // half-height
            // 18 segments, 19 sample points per lip.
            int N = 18;
            Vec3[] top = new Vec3[N + 1], bot = new Vec3[N + 1];
            for (int i = 0; i <= N; i++) {
                // x runs −1 to 1 across the mouth.
                float x = -1 + 2 * i / (float) N;
                // (1 − x²)^0.8 is 1 at the centre and 0 at the corners, so both lips meet at the
                // corners.
                float bulge = (float) Math.pow(Math.max(0, 1 - x * x), 0.8);
                top[i] = hc.add(side.scale(x * W)).add(up.scale(H * bulge));
                // The lower lip opens to 90% of the upper lip's height.
                bot[i] = hc.add(side.scale(x * W)).add(up.scale(-H * 0.9f * bulge));
            }
            // smoke spilling from the corners of the mouth
            for (int c = 0; c < 4; c++) {
                // Four smoke puffs: c < 2 on one side, c ≥ 2 on the other, even c above the seam
                // and odd c below.
                Vec3 p = hc.add(side.scale((c < 2 ? -1 : 1) * W * (0.8 + 0.3 * rand(c, 91))))
                        .add(up.scale((c % 2 == 0 ? 1 : -1) * H * 0.5));
                Paint.sprite(d, Tex.SMOKE, false, p, 1.2f + 0.6f * open, time * 0.02f + c,
                        (int) ((time * 0.3f + c * 4) % 16), 0x040806, 0.55f * k);
            }
            // the dark interior between the lips
            Mesh dark = d.dark(Tex.BEAM);
            // Near-opaque black fill drawn as one quad per segment between the lips.
            int black = Draw.argb(0.97f * k, 0x010302);
            // Each quad joins top[i], top[i+1], bot[i+1] and bot[i], with u from FLAT and v at 0
            // on top and 1 below.
            for (int i = 0; i < N; i++) {
                dark.vertex(top[i].x, top[i].y, top[i].z, FLAT[0], 0f, black)
                        .vertex(top[i + 1].x, top[i + 1].y, top[i + 1].z, FLAT[2], 0f, black)
                        .vertex(bot[i + 1].x, bot[i + 1].y, bot[i + 1].z, FLAT[2], 1f, black)
                        .vertex(bot[i].x, bot[i].y, bot[i].z, FLAT[0], 1f, black);
            }
            // A soft glow inside the mouth, only once it has opened.
            if (open > 0.05f) {
                d.top(Tex.GLOW).sprite(hc.x, hc.y, hc.z, W * 0.5f, H * 0.45f, 0, Tex.FULL,
                        Draw.argb(0.3f * k * Math.min(1f, open), ABYSS));
            }
            // the lips: a dark band with a thin glowing edge, thinner toward the corners
            float[] wl = new float[N + 1], wg = new float[N + 1], al = new float[N + 1];
            int[] cl = new int[N + 1], cg = new int[N + 1];
            for (int i = 0; i <= N; i++) {
                float x = -1 + 2 * i / (float) N;
                // edge is 1 at the centre and 0.4 at the corners, thinning both the lip band and
                // its glow.
                float edge = 1f - 0.6f * Math.abs(x);
                // Lip width goes from 0.23 at the centre to 0.11 at the corners; the glow edge
                // from 0.075 to 0.039.
                wl[i] = 0.2f * edge + 0.03f;
                wg[i] = 0.06f * edge + 0.015f;
                // Shared texture coordinate that scrolls with time along both lips.
                al[i] = (float) i / N * 3 - time * 0.1f;
                cl[i] = Draw.argb(0.95f * k, LIP);
                // The edge glow is brighter before the maw opens (0.9 against 0.75).
                cg[i] = Draw.argb((t < 0 ? 0.9f : 0.75f) * k, ABYSS);
            }
            // Both lips reuse the same width, colour and scroll arrays.
            for (Vec3[] lip : new Vec3[][]{top, bot}) {
                dark.ribbon(lip, N + 1, wl, cl, al, false);
                d.top(Tex.BEAM).ribbon(lip, N + 1, wg, cg, al, false);
            }
            // short curled extensions at the mouth corners
            if (open > 0.05f) {
                // sx = −1 and +1 pick the two corners.
                for (int sx = -1; sx <= 1; sx += 2) {
                    Vec3 corner = hc.add(side.scale(sx * W));
                    for (int lip = 0; lip < 2; lip++) {
                        int sy = lip == 0 ? 1 : -1;
                        // Three points: just inside the corner, the corner itself, and a curl out
                        // 0.45 sideways and up or down by 0.35 H.
                        Vec3[] ext = {corner.subtract(side.scale(sx * 0.25)).add(up.scale(sy * 0.12 * H)), corner,
                                corner.add(side.scale(sx * 0.45)).add(up.scale(sy * 0.35 * H))};
                        // Widths taper to a point at the curl tip, and the glow fades to zero
                        // alpha there.
                        float[] we = {0.18f, 0.16f, 0.02f};
                        float[] wge = {0.05f, 0.05f, 0.01f};
                        float[] ae = {0f, 0.5f, 1f};
                        dark.ribbon(ext, 3, we, new int[]{Draw.argb(0.95f * k, LIP), Draw.argb(0.95f * k, LIP),
                                Draw.argb(0.6f * k, LIP)}, ae, false);
                        d.top(Tex.BEAM).ribbon(ext, 3, wge, new int[]{Draw.argb(0.7f * k, ABYSS), Draw.argb(0.7f * k, ABYSS),
                                Draw.argb(0f, ABYSS)}, ae, false);
                    }
                }
            }
            // before it opens, an arc crackles across the closed seam
            if (t < 0) {
                // The seam arc is reseeded each tick and runs the full width between the corners.
                int tick = (int) time;
                Bolt.strike(d, seed + 400 + tick, tick, hc.add(side.scale(-W)), hc.add(side.scale(W)), 1f, 0.05f,
                        ABYSS, 0.8f * k, false);
            }
            // fangs along both lips, pointing into the mouth; two larger ones per lip
            if (open > 0.05f) {
                // Fangs are nudged 0.04 toward the camera to draw in front of the dark interior;
                // the glow layer is nudged twice that.
                Vec3 lift = n.scale(0.04);
                for (int lip = 0; lip < 2; lip++) {
                    // Top-lip fangs point down (−1) and bottom-lip fangs up (+1), into the mouth.
                    int sgn = lip == 0 ? -1 : 1;
                    // Nine fangs per lip; j = 3 and j = 7 are the big ones.
                    for (int j = 1; j < 10; j++) {
                        // Maps j onto the 18-segment lip: j = 3 gives round(5.4) = 5 and j = 7
                        // gives round(12.6) = 13.
                        int i = Math.round(j * N / 10f);
                        Vec3 root = (lip == 0 ? top[i] : bot[i]).add(lift);
                        float x = -1 + 2 * i / (float) N;
                        boolean big = j == 3 || j == 7;
                        // Length scales with H, so fangs shrink as the mouth shuts, and shortens
                        // toward the corners; big fangs are 30% longer.
                        float len = H * (0.39f + 0.39f * rand(lip * 10 + j, 92)) * (1f - 0.5f * Math.abs(x))
                                * (big ? 1.3f : 1f);
                        Vec3 tip = root.add(up.scale(sgn * len)).add(side.scale(signed(lip * 10 + j, 93) * 0.12));
                        // Width also narrows toward the corners and grows 30% for the big fangs.
                        float fw = (0.17f * (1f - 0.4f * Math.abs(x)) + 0.05f) * (big ? 1.3f : 1f);
                        // A dark fang with a lighter tip, then a narrower lit edge over it at 45%
                        // width.
                        EpicA.fang(dark, root, tip, fw, Draw.argb(0.97f * k, FANG_ROOT), Draw.argb(0.97f * k, FANG_TIP));
                        EpicA.fang(d.top(Tex.BEAM), root.add(lift), tip.add(lift), fw * 0.45f,
                                Draw.argb(0.2f * k, FANG_LIT), Draw.argb(0.85f * k, FANG_LIT));
                    }
                }
            }
        }

        /** Four tendril helices climbing from the field up to the maw. */
        private void arms(Draw d, Vec3 c, Vec3 core, float rim, float t, float collapse, float a) {
            // The arms appear between t = 1 and 4 and vanish with the collapse.
            float on = Draw.ramp(t, 1, 4) * (1 - collapse) * a;
            // Skipped while the void rim is too small to anchor them.
            if (on <= 0.01f || rim < 0.2f) return;
            float height = (float) (core.y - c.y);
            // No arms if the maw is less than half a block above the field.
            if (height < 0.5f) return;
            for (int k = 0; k < 4; k++) {
                // Quarter-turn phases give four evenly spaced helices turning together with t.
                float phase = k * Mth.HALF_PI - t * 0.35f;
                // A dark tendril helix and a thinner glowing stream share each path.
                EpicA.helix(d.dark(Tex.TENDRIL), c.add(0, 0.1, 0), Draw.UP, height, rim, 0.5f, 1.25f, phase, 28,
                        0.55f, 0.12f, 0x04100A, 0.85f * on, t * 0.3f);
                EpicA.helix(d.add(Tex.STREAM), c.add(0, 0.1, 0), Draw.UP, height, rim, 0.5f, 1.25f, phase, 28,
                        0.12f, 0.04f, CYAN, 0.6f * on, t * 0.6f);
            }
        }

        /** Dark spikes bursting upward out of the caster shortly after the release. */
        private void shards(Draw d, Vec3 mid, float t, boolean inside) {
            // Spikes grow over 2.5 ticks after release and retract between t = 6 and 12.
            float grow = Draw.easeOut(Draw.ramp(t, 0, 2.5f)) * (1 - Draw.easeIn(Draw.ramp(t, 6, 12)));
            if (grow <= 0.01f) return;
            for (int i = 0; i < 14; i++) {
                Vec3 dv = Draw.dir(seed + 5, i);
                // Seeded directions are forced upward (y at least 0.35) and renormalised, so no
                // spike points down.
                dv = new Vec3(dv.x, 0.35 + 0.6 * Math.abs(dv.y), dv.z).normalize();
                // In first person the roots start 1.2 out instead of 0.35, keeping them away from
                // the camera.
                Vec3 root = mid.add(dv.scale(inside ? 1.2 : 0.35));
                float fa = inside ? EvolvedFxA.nearFade(d, root, 1f, 2.5f) : 1f;
                if (fa <= 0.01f) continue;
                // Spike length is 1.6 plus up to a further 1.6 from rand(i, 51), scaled by grow.
                Vec3 tip = root.add(dv.scale((1.6 + 1.6 * rand(i, 51)) * grow));
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.26f, Draw.argb(0.3f * fa, ABYSS),
                        Draw.argb(0.1f * fa, MAGENTA));
                EpicA.fang(d.dark(Tex.BEAM_CORE), root, tip, 0.17f, Draw.argb(0.95f * fa, 0x020604),
                        Draw.argb(0.9f * fa, LIP));
            }
        }

        /** Rocks torn from the field, spiralling up into the maw. */
        private void dragged(Draw d, Vec3 c, Vec3 core, float r, float t, float a) {
            // Twelve rocks, each born at a seeded tick within the first 8 after release and living
            // 12 ticks.
            for (int i = 0; i < 12; i++) {
                float born = rand(i, 61) * 8;
                float age = t - born;
                // Skips rocks not yet born or already swallowed.
                if (age < 0 || age > 12) continue;
                float f = age / 12;
                float ang = rand(i, 62) * Mth.TWO_PI + Draw.easeIn(f) * 3;
                float rr = r * (0.5f + 0.4f * rand(i, 63)) * (1 - Draw.easeIn(f));
                // Height eases from 0.1 up to the maw's height, while the radius closes in.
                double y = Mth.lerp(Draw.easeIn(f), 0.1f, (float) (core.y - c.y));
                Vec3 p = c.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                // Rocks shrink to 30% and fade over the last 15% of their flight.
                Paint.sprite(d, Tex.ROCKS, false, p, 0.24f * (1 - 0.7f * f), age * 0.5f + i, GiantFx.bareRock(i),
                        0xFFFFFF, a * (1 - Draw.ramp(f, 0.85f, 1)));
            }
        }

        /** Afterimages of each dragged prey, stepping toward the maw. */
        private void swallowed(Draw d, Vec3 core, float t, float a) {
            // Ghosts fade in over 2 ticks after release and follow the collapse-scaled alpha.
            float on = Draw.ramp(t, 0, 2) * a;
            if (on <= 0.01f || level == null) return;
            // The pull grows from 0.6 to 1.0 over 6 ticks, stretching the ghost trail toward the
            // maw.
            float pull = 0.6f + 0.4f * Draw.easeOut(Draw.ramp(t, 0, 6));
            // Reads the ids stored by the last scan in update(); slots of −1 are empty.
            for (int id : prey) {
                if (id < 0) continue;
                Entity e = level.getEntity(id);
                // Skips entities that have unloaded and the one the camera is inside.
                if (e == null || viewedFromInside(d, e)) continue;
                Vec3 at = e.getPosition(d.partialTick);
                // The vector runs from mid-body to the maw, but ghosts step from the feet
                // position.
                Vec3 to = core.subtract(at.add(0, e.getBbHeight() * 0.5, 0));
                // Living entities use their body yaw so the ghosts match the body pose.
                float yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
                for (int k = 1; k <= 3; k++) {
                    // Ghosts sit at 22%, 44% and 66% of the way times the pull, with alpha 0.37,
                    // 0.24 and 0.11 of on.
                    Afterimages.ghost(d, e, at.add(to.scale(0.22f * k * pull)), yaw, PREY_GHOST,
                            on * (0.5f - 0.13f * k));
                }
            }
        }
    }

    // === Dark Tendril — tendrils reaching down from above and binding the target ===
    static final class DarkTendril extends Effect {
        DarkTendril(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            // Smites the caster's entity id once, on tick 4.
            if (age == 4) EpicA.smite(entityId, 1);
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            // Nothing is drawn without the bound entity.
            if (e == null) return;
            float time = time(d);
            // The tendrils reach the target over 4 ticks.
            float reach = Draw.easeOut(Draw.ramp(time, 0, 4));
            float a = Draw.window(time, 0, 2, life - 5, life);
            // The tendrils hang from a point 2.4 above pos.
            Vec3 from = pos.add(0, 2.4, 0);
            Vec3 target = middle(e, d, pos);
            // The end point slides from the source toward the target's middle as reach grows.
            Vec3 to = from.lerp(target, reach);
            // The two bend points use mirrored seeded offsets, so the strand pairs bow in opposite
            // directions.
            Vec3 bend = from.lerp(to, 0.5).add(signed(0, 1) * 0.8, 0.6, signed(0, 2) * 0.8);
            Vec3 bend2 = from.lerp(to, 0.5).add(-signed(0, 1) * 0.6, 0.3, -signed(0, 2) * 0.6);
            // Two dark tendrils and two glowing streams, each scrolling at its own rate and
            // direction.
            Paint.strand(d, Tex.TENDRIL, false, from, bend, to, 16, 0.32f, 0x05050B, 0.9f * a, time * 0.25f, 0.15f, 0f);
            Paint.strand(d, Tex.TENDRIL, false, from, bend2, to, 16, 0.22f, 0x140A26, 0.8f * a, -time * 0.3f, 0.15f, 0f);
            Paint.strand(d, Tex.STREAM, true, from, bend, to, 16, 0.14f, Beelzebub.ABYSS, 0.6f * a, time * 0.45f, 0.15f, 0f);
            Paint.strand(d, Tex.STREAM, true, from, bend2, to, 16, 0.06f, Beelzebub.CYAN, 0.55f * a, time * 0.6f, 0.15f, 0f);
            // once they arrive, helices wrap the target
            float grip = Draw.ramp(time, 3, 6) * a;
            // Wrapping helices show once the tendrils arrive (ticks 3 to 6), except when the
            // camera is inside the target.
            if (grip > 0.01f && !viewedFromInside(d, e)) {
                Vec3 at = feet(e, d, pos);
                // The wrap radius is half the width plus 0.18.
                float w = e.getBbWidth() * 0.5f + 0.18f;
                float h = e.getBbHeight();
                // A dark helix and a glowing one a hair wider, 0.02 out, both spanning 90% of the
                // height.
                EpicA.helix(d.alpha(Tex.TENDRIL), at, Draw.UP, h * 0.9f, w, w * 0.85f, 1.6f, time * 0.4f, 18, 0.13f,
                        0.08f, 0x0A0614, 0.85f * grip, time * 0.3f);
                EpicA.helix(d.add(Tex.STREAM), at, Draw.UP, h * 0.9f, w + 0.02f, w * 0.87f, 1.6f, time * 0.4f, 18,
                        0.06f, 0.04f, Beelzebub.ABYSS, 0.5f * grip, time * 0.5f);
            }
        }
    }

    // === Water Blade — a flying water crescent, with a wind-up at the caster's hand ===
    static final class WaterBlade extends Flyer {
        /**
         * The second argument is 8 here and 2 for StickyThread.
         */
        WaterBlade(Vfx.CueS2C c) { super(c, 8); }

        @Override protected void render(Draw d) {
            // alive(d) scales every layer drawn in flight.
            float a = alive(d);
            float time = time(d);
            // A speed of zero means it has not launched yet, so only the wind-up at the hand is
            // drawn.
            if (speed < 1e-6) {
                windUp(d, time);
                return;
            }
            Vec3 h = head(d);
            // Flight direction, falling back to +Z when v is zero.
            Vec3 n = v.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : v.normalize();
            // a ring flung off at launch
            float fling = Draw.ramp(time, 0, 5);
            // The launch ring moves out from 0.3 to 1.1 ahead of pos and widens over 5 ticks.
            if (fling < 1) {
                EpicA.torus(d, d.add(Tex.STREAM), pos.add(n.scale(0.3 + 0.8 * fling)), n,
                        0.25f + 0.6f * Draw.easeOut(fling), 0.05f, 20, 4, time * 0.3f, 3,
                        Draw.argb(0.6f * (1 - fling) * EvolvedFxA.nearFade(d, pos, 0.8f, 1.8f), JELLY_LIGHT), 0.6f);
            }
            // Three trailing ribbons: a wide water wind, a mid stream and a thin white core.
            ribbon(d, Tex.WIND, true, 8, 0.48f, WATER, 0.6f * a);
            ribbon(d, Tex.STREAM, true, 6, 0.17f, JELLY_LIGHT, 0.65f * a);
            ribbon(d, Tex.BEAM, true, 8, 0.06f, 0xFFFFFF, 0.9f * a, false, true);
            // The crescent head and its glow exist only while in flight.
            if (!landed) {
                // Pulls the head back 0.75 from the surface it is flying toward so the crescent
                // does not clip into it.
                h = SlimeFx.headClear(level, h, v, 0.75f);
                // Fades the head near the camera.
                float near = EvolvedFxA.nearFade(d, h, 0.9f, 2f);
                // A wider tinted crescent under a white one, both aligned to v.
                Paint.along(d, Tex.WATER_CRESCENT, true, h, v, 1.5f, 0.95f, 0xBFE8FF, 0.65f * a * near);
                Paint.along(d, Tex.WATER_CRESCENT, false, h, v, 1.4f, 0.86f, 0xFFFFFF, a * near);
                // A ring turning just behind the head, facing along the flight direction.
                EpicA.torus(d, d.add(Tex.STREAM), h.subtract(n.scale(0.25)), n, 0.58f, 0.065f, 20, 4, -time * 0.6f,
                        3, Draw.argb(0.55f * a * near, WATER), 0.7f);
                EpicA.bloom(d, h, 0.35f, WATER, 0.7f * a * near);
                // The flare pulses between 60% and 100% strength with a sine of time.
                Paint.flare(d, h.add(0, 0.35, 0), 0.65f, time * 0.4f, 0xFFFFFF,
                        0.9f * a * near * (0.6f + 0.4f * Mth.sin(time * 2.1f)));
            }
            // droplets shed along the path, falling away
            for (int i = 1; i < path.size(); i++) {
                // Droplets fade with their share of the way along the path.
                float k = (float) i / path.size();
                // The downward offset grows with the index squared: 0.03 at i = 1 and 0.75 at i =
                // 5.
                Vec3 p = path.get(i).add(0, -0.03 * i * i, 0);
                d.alpha(Tex.DROPLET).sprite(p.add(signed(i, 1) * 0.15, 0, signed(i, 2) * 0.15), 0.06f, 0,
                        Draw.argb(a * (1 - k), 0xFFFFFF));
            }
        }

        /** Before launch: a spinning water ring at the caster's fist with droplets drawn in. */
        private void windUp(Draw d, float time) {
            // Drawn only while the caster is loaded.
            Entity e = entity();
            if (e == null) return;
            boolean inside = viewedFromInside(d, e);
            // Fades in over 1 tick and out over the 1.5 ticks after life.
            float g = Draw.window(time, 0, 1, life, life + 1.5f);
            if (g <= 0.01f) return;
            // The ring faces the caster's look direction.
            Vec3 look = e.getViewVector(d.partialTick);
            // Hand position that depends on whether the camera is in first person.
            Vec3 hand = EvolvedFxA.fistAt(e, d.partialTick, inside);
            float near = inside ? 0.7f : 1f;
            // Spin accelerates over time, since the rate itself grows with time.
            float spin = time * (0.6f + 0.5f * time);
            // The ring radius grows from 0.18 to 0.30 across life.
            EpicA.torus(d, d.add(Tex.STREAM), hand, look, 0.18f + 0.12f * Draw.ramp(time, 0, life), 0.05f, 20, 4,
                    spin, 3, Draw.argb(0.8f * g * near, JELLY_LIGHT), 0.6f);
            d.add(Tex.GLOW).sprite(hand, 0.4f, 0, Draw.argb(0.35f * g * near, WATER));
            // Three droplets at a time, each converging on the hand from 1.1 blocks away.
            Paint.stream(time, 0.12f, 3, life, (i, f, age) -> {
                Vec3 p = hand.add(Draw.dir(seed + 1, i).scale(1.1 * (1 - Draw.easeIn(f))));
                d.alpha(Tex.DROPLET).sprite(p, 0.06f, 0,
                        Draw.argb(0.9f * Draw.hump(f) * g * EvolvedFxA.nearFade(d, p, 0.5f, 1.2f), 0xFFFFFF));
            });
        }
    }

    // === Water Impact — a splash where water hits ===
    static final class WaterImpact extends Effect {
        WaterImpact(Vfx.CueS2C c) { super(c); }

        /**
         * All one-shot effects fire on tick 1.
         */
        @Override protected void update() {
            if (age == 1) {
                // −1 is passed as the entity id here, unlike the other effects.
                EpicA.smite(level, pos, 0.9, 2, -1);
                // The impact direction falls back to straight down when dir is zero.
                EpicA.strike(pos, 1, WATER, dir.lengthSqr() < 1e-6 ? EpicA.DOWN : dir.normalize());
                Ending e = landing();
                // Floor and airborne impacts leave a linger: 4 on a floor at the landing point,
                // 1.5 in air at pos; walls and ceilings get none.
                if (e.floor() || e.air()) {
                    EpicA.linger(e.floor() ? e.point() : pos, 1.1f, e.air() ? 1.5f : 4f, seed)
                            .decal(Tex.GLOW, 0x1A3A5A, 0.35f, 4).smoke(0xD8F0FF, 3, 0.25f)
                            .motes(Tex.DROPLET, false, 0xFFFFFF, 5, 0.06f, 0.015f, 0.7f).play();
                }
            }
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            Ending e = landing();
            // The splash centre sits 0.9 clear of the surface.
            Vec3 c = e.clear(pos, 0.9f);
            // The up vector is used to orient the splash, jets and droplet mirroring.
            Vec3 up = e.up(pos, 1.2f);
            // The splash sprite sits 0.3 along up and fades over the last 30% of life.
            e.burstAt(d, c.add(up.scale(0.3)), Tex.SPLASH, false, 1.6f, 0,
                    Tex.SPLASH.frame(Paint.frame(Tex.SPLASH, time, 22, false)), 0xFFFFFF,
                    1 - Draw.ramp(t, 0.7f, 1));
            // Flash and bloom fade out within 3 ticks.
            Paint.flash(d, c, 0.7f, WATER, 0.8f * (1 - Draw.ramp(time, 0, 3)));
            EpicA.bloom(d, c, 0.3f, WATER, 1 - Draw.ramp(time, 0, 3));
            // tangent axes of the surface
            Vec3 t1 = new Vec3(1, 0, 0);
            // The X/Z default basis is kept for floors and ceilings; otherwise the axes are built
            // from the surface's up vector.
            Vec3 t2 = new Vec3(0, 0, 1);
            // Surfaces with |up.y| < 0.9 use cross products with world up; steeper ups keep the
            // defaults.
            if (Math.abs(up.y) < 0.9) {
                t1 = up.cross(Draw.UP).normalize();
                t2 = up.cross(t1).normalize();
            }
            // six jets of droplets arcing out from the surface
            for (int j = 0; j < 6; j++) {
                // Six jets spread round the surface with per-jet jitter.
                float ang = j * Mth.TWO_PI / 6 + rand(j, 31) * 0.6f;
                Vec3 out = t1.scale(Mth.cos(ang)).add(t2.scale(Mth.sin(ang)));
                float reach = 1.2f + 0.7f * rand(j, 32);
                float lift = 0.9f + 0.6f * rand(j, 33);
                for (int m = 0; m < 5; m++) {
                    // Five droplets per jet, released 0.5 ticks apart, each flying for 10 ticks.
                    float q = Draw.ramp(time, m * 0.5f, 10 + m * 0.5f);
                    // Skips droplets before launch or after landing.
                    if (q <= 0 || q >= 1) continue;
                    Vec3 p = c.add(out.scale(reach * q))
                            .add(up.scale(Math.max(0.05, lift * 4 * q * (1 - q) - (up.y > 0.9 ? 0.6f * q * q : 0))));
                    // Later droplets in a jet are smaller, shrinking by 0.012 each.
                    d.alpha(Tex.DROPLET).sprite(p, 0.1f - 0.012f * m, 0,
                            Draw.argb((1 - q) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), 0xFFFFFF));
                }
            }
            // No surface spray for a hit in mid-air.
            if (!e.air()) e.spray(d, Tex.DROPLET, false, seed + 5, time, 12, 12, 1.4f, 0.06f, 0xFFFFFF, 0.9f);
            // a short tilted cut line across the impact
            Vec3 n = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // The side axis is horizontal and perpendicular to the impact direction, falling back
            // to +X when hitting straight down or up.
            Vec3 side = n.cross(Draw.UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // Tipping the side axis upward by 0.35 before normalising slants the cut line.
            Vec3 tiltSide = side.add(0, 0.35, 0).normalize();
            // The cut appears within half a tick, holds to tick 4, fades by 10 and dims near the
            // camera.
            float seam = Draw.window(time, 0, 0.5f, 4, 10) * EvolvedFxA.nearFade(d, c, 0.8f, 1.8f);
            if (seam > 0.01f) {
                // The line is 1.1 long, centred on the splash.
                Vec3 a = c.subtract(tiltSide.scale(0.55));
                Vec3 b = c.add(tiltSide.scale(0.55));
                d.alpha(Tex.BEAM).line(a, b, 0.07f, Tex.FULL, false, Draw.argb(0.5f * seam, 0x1A3A5A),
                        Draw.argb(0.5f * seam, 0x1A3A5A));
                d.add(Tex.BEAM).line(a, b, 0.035f, Tex.FULL, false, Draw.argb(0.9f * seam, 0xBFE8FF),
                        Draw.argb(0.9f * seam, 0xFFFFFF));
            }
            // The dark water decal spreads from 0.6 to 1.3 and fades over the last 40% of life.
            e.decal(d.alpha(Tex.GLOW), 0.6f + 0.7f * Draw.easeOut(t), 0,
                    Draw.argb(0.35f * (1 - Draw.ramp(t, 0.6f, 1)), 0x1A3A5A));
            Paint.burst(time, 10, 12, 1f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Directions pointing into the surface are reflected, so every droplet leaves on
                // the open side.
                if (dv.dot(up) < 0) dv = dv.subtract(up.scale(2 * dv.dot(up)));   // mirror directions into the surface back out
                // Each droplet flies out 1.3 f and drops by 0.8 f².
                Vec3 p = c.add(dv.scale(f * 1.3)).add(0, -f * f * 0.8, 0);
                // Clamped 0.08 clear of the surface so droplets do not sink into it.
                p = e.clear(p, 0.08f);
                d.alpha(Tex.DROPLET).sprite(p, 0.08f, 0,
                        Draw.argb((1 - f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), 0xFFFFFF));
            });
        }
    }

    // === Sticky Thread — a fan of silk strands from the caster's hand to a flying knot ===
    static final class StickyThread extends Flyer {
        /**
         * See WaterBlade for the other value of this argument.
         */
        StickyThread(Vfx.CueS2C c) { super(c, 2); }

        /**
         * Returns 10 where the base effect uses its own value.
         */
        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Entity caster = entity();
            float a = alive(d);
            float time = time(d);
            Vec3 h = head(d);
            boolean inside = viewedFromInside(d, caster);
            // The hand falls back to pos when there is no caster.
            Vec3 hand = caster == null ? pos : EvolvedFxA.fistAt(caster, d.partialTick, inside);
            // len sizes the fan spread and the sag of every strand.
            double len = hand.distanceTo(h);
            Vec3 n = h.subtract(hand);
            // The side axis is perpendicular to the thread, falling back to +X for a vertical
            // thread.
            Vec3 side = n.cross(Draw.UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // The up axis is perpendicular to both the thread and its side.
            Vec3 up = side.cross(n).normalize();
            // Five strands, k = −2 to 2, fanned sideways about the centre strand.
            for (int k = -2; k <= 2; k++) {
                // The spread stops growing once the knot is 6 away, so the widest side offset is 2
                // × 0.12 × 6 = 1.44.
                double fan = Math.min(len, 6);
                // Each strand sags by 0.04 × len; even k lift 0.05 × fan and odd k drop 0.06 × fan
                // (k = −1 gives −1 % 2 = −1, so it drops too).
                Vec3 bend = hand.lerp(h, 0.5).add(0, -0.04 * len, 0).add(side.scale(k * 0.12 * fan))
                        .add(up.scale((k % 2 == 0 ? 0.05 : -0.06) * fan));
                // The centre strand is thicker and brighter than the four outer ones.
                Paint.strand(d, Tex.THREAD, true, hand, bend, h, 20, k == 0 ? 0.045f : 0.03f, SILK,
                        (k == 0 ? 0.9f : 0.65f) * a, 0, 0, 0);
                // a glint running along each strand
                float q = (time * 0.35f + rand(k + 2, 31)) % 1;
                // The glint follows the same curve as its strand, cycling about every 2.9 ticks
                // with a per-strand phase.
                Vec3 g = Paint.curve(hand, bend, h, q);
                d.add(Tex.SPARKLE).sprite(g, 0.12f, time * 0.3f,
                        Draw.argb(0.9f * a * Draw.hump(q) * EvolvedFxA.nearFade(d, g, 0.8f, 1.8f), 0xFFFFFF));
            }
            // The knot fades when close to the camera.
            float knot = EvolvedFxA.nearFade(d, h, 2f, 4f);
            if (knot > 0.01f) d.alpha(Tex.WEB).sprite(h, 0.28f, seed % 6, Draw.argb(a * knot, 0xFFFFFF));
        }
    }

    // === Web Wrap — silk binding the target, anchored to the ground ===
    static final class WebWrap extends Effect {
        WebWrap(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            // One-shot smite, burst and kick on tick 4.
            if (age == 4) {
                EpicA.smite(entityId, 1);
                Screen.burst(SILK).at(pos, 16).strength(0.3f).time(0, 1, 0).play();
                Shake.kick(pos, EpicA.DOWN, 0.8f, 5);
            }
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            // Fades in over 3 ticks and out over the last 15 of life.
            float a = Draw.window(time, 0, 3, life - 15, life);
            Vec3 at = feet(e, d, pos);
            float w = e.getBbWidth();
            float h = e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            // The wrap tightens over the first 4 ticks.
            float tight = Draw.easeIn(Draw.ramp(time, 0, 4));        // the wrap tightens onto the body
            // The radius shrinks from the loose wrap to the body; a 0.6-wide entity goes from 1.12
            // to 0.37.
            float r = Mth.lerp(tight, w * 1.2f + 0.4f, w * 0.55f + 0.04f);
            // Body wraps are hidden when the camera is inside the entity; the ground web and
            // anchor threads still draw.
            if (!inside) {
                // Two helices half a turn apart, stacked a quarter of the height apart, whose spin
                // stops once tight.
                for (int k = 0; k < 2; k++) {
                    EpicA.helix(d.add(Tex.THREAD), at.add(0, h * (0.2 + 0.25 * k), 0), Draw.UP, h * 0.45f, r,
                            r * 0.95f, 2.2f, k * Mth.PI + time * 0.6f * (1 - tight), 24, 0.035f, 0.03f, SILK,
                            0.95f * a, 0);
                }
                // A tight band appears once the wrap is more than half closed.
                if (tight > 0.5f) {
                    EpicA.helix(d.alpha(Tex.THREAD), at.add(0, h * 0.35, 0), Draw.UP, h * 0.3f, r, r, 4, 0,
                            30, 0.08f, 0.08f, 0xF0F0F8, 0.9f * a * tight, 0);
                    EpicA.helix(d.add(Tex.THREAD), at.add(0, h * 0.35, 0), Draw.UP, h * 0.3f, r + 0.01f, r + 0.01f,
                            4, 0, 30, 0.03f, 0.03f, 0xFFFFFF, 0.5f * a * tight, -time * 0.05f);
                }
                // A web sprite over the body grows with tight.
                d.alpha(Tex.WEB).sprite(at.add(0, h * 0.55, 0), w * 0.95f + 0.2f, rand(0, 1) * 6,
                        Draw.argb(0.7f * a * tight, 0xFFFFFF));
            }
            // The ground web is always drawn, slightly wider than the entity.
            d.alpha(Tex.WEB).ground(at.add(0, 0.04, 0), w + 0.6f, rand(2, 1) * 6, Draw.argb(0.8f * a, 0xFFFFFF));
            // four threads shot from the body out to ground anchors
            for (int k = 0; k < 4; k++) {
                // Four anchors a quarter turn apart, with seeded jitter.
                float ang = k * Mth.HALF_PI + rand(k, 2);
                // Anchors sit width + 0.9 out from the feet.
                Vec3 anchor = at.add(Mth.cos(ang) * (w + 0.9), 0.02, Mth.sin(ang) * (w + 0.9));
                // Each thread starts on the body at a seeded height between 35% and 65%.
                Vec3 on = at.add(Mth.cos(ang) * w * 0.4, h * (0.35 + 0.3 * rand(k, 3)), Mth.sin(ang) * w * 0.4);
                // Threads shoot out one after another, 0.5 ticks apart, each taking 2 ticks.
                float shot = Draw.easeOut(Draw.ramp(time, 1 + k * 0.5f, 3 + k * 0.5f));
                // Threads that have not started are skipped.
                if (shot <= 0) continue;
                d.add(Tex.THREAD).line(on, on.lerp(anchor, shot), 0.035f, Tex.FULL, true, Draw.argb(0.8f * a, SILK),
                        Draw.argb(0.8f * a, SILK));
            }
        }
    }

    // === Spatial Rift — circles at both ends of a short teleport, then the arrival ===
    static final class SpatialRift extends Effect {
        /**
         * Colour of the arrival pad, shockwave, rings and afterimage.
         */
        static final int PAD = 0xA8E0FF;
        /**
         * Also the tick on which update() fires the screen effects, so both stay in step.
         */
        private static final float JUMP = 4f;      // tick of the jump
        /**
         * NaN until tick 3 records the yaw; the departure ghost is skipped while it is unset.
         */
        private float leftYaw = Float.NaN;
        /**
         * Both ends, resolved once and then reused every frame.
         */
        private Vec3 @Nullable [] ends;

        SpatialRift(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            Entity e = entity();
            // Yaw is captured on tick 3, one tick before the jump, for the ghost left behind.
            if (age == 3 && e != null) {
                leftYaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();   // remembered for the departure ghost
            }
            if (age == 4) {
                LocalPlayer player = Minecraft.getInstance().player;
                // The caster gets an unbounded flash and FOV change; others get a faint flash
                // limited to 16 from pos.
                if (player != null && player.getId() == entityId) {
                    Screen.flash(0xBFE8FF).strength(0.3f).time(0, 1, 3).play();
                    Screen.fov(-5).time(0, 0, 5).play();
                } else {
                    Screen.flash(0xBFE8FF).at(pos, 16).strength(0.15f).time(0, 0, 2).play();
                }
                // The haze plays for everyone, centred on pos with range 6.
                Screen.haze(0.5f).at(pos, 6).time(0, 4, 8).play();
            }
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            // Negative before the jump; the after-jump parts key off it.
            float t = time - JUMP;
            if (ends == null) {
                // The departure is pos and the arrival is pos + dir, each pushed 0.3 off its
                // surface.
                ends = new Vec3[]{SlimeFx.offFace(level, pos, 0.3f), SlimeFx.offFace(level, pos.add(dir), 0.3f)};
            }
            Vec3 from = ends[0];
            Vec3 to = ends[1];
            boolean inside = viewedFromInside(d, entity());
            // In first person nothing is drawn at either end before the jump.
            for (int end = 0; end < 2 && (!inside || t >= 0); end++) {
                // Copy of end for the lambda below, since end changes in the loop and cannot be
                // captured.
                int which = end;
                Vec3 at = end == 0 ? from : to;
                // Spins up toward the jump; adding end gives the two circles different angles.
                float spin = Math.min(time, JUMP) * 0.15f + 1.5f * Draw.easeIn(Draw.ramp(time, 0, JUMP)) + end;
                if (t < 0) {
                    // oc[0] scales the circle radius and oc[1] its alpha.
                    float[] oc = Paint.openClose(time, 14f, 3f, 6f);
                    Paint.groundCircle(d, Tex.CIRCLE_ARCANE, at, 1.3f * oc[0], spin, PAD, 0.85f * oc[1]);
                    // The glyph ring lifts from 0.2 to 1.8 over 4 ticks, turning opposite ways at
                    // the two ends.
                    float lift = Draw.easeOut(Draw.ramp(time, 0, 4));
                    if (!inside) {
                        EpicA.glyphRing(d, at.add(0, 0.2 + 1.6 * lift, 0), Draw.UP, 0.85f, 0.1f,
                                time * 0.2f * (end == 0 ? 1 : -1), PAD, 0.7f * oc[1]);
                    }
                    // Sparks converge on a point 1 above each end; the departure uses SPACE and
                    // the arrival PAD.
                    Paint.stream(time, 0.2f, 4, 4, (i, f, age) -> {
                        Vec3 p = at.add(0, 1, 0).add(Draw.dir(seed + which, i).scale(1.8 * (1 - Draw.easeIn(f))));
                        d.add(Tex.SPARK).sprite(p, 0.08f, 0,
                                Draw.argb(Draw.hump(f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), which == 0 ? SPACE : PAD));
                    });
                } else if (!inside) {
                    // After the jump, in third person, both circles shatter.
                    EpicA.shatter(d, Tex.CIRCLE_ARCANE, at, 1.3f, spin, PAD, t, seed + end, 0.85f);
                } else if (end == 1) {
                    // In first person only the arrival gets a faint fading circle.
                    Paint.groundCircle(d, Tex.CIRCLE_ARCANE, at, 1.5f, spin, PAD, 0.3f * (1 - Draw.ramp(t, 0, 6)));
                }
            }
            // Everything below is post-jump.
            if (t < 0) return;
            // a fading afterimage left at the departure point
            Entity e = entity();
            // The ghost fades over 6 ticks.
            float echo = Draw.ramp(t, 0, 6);
            if (e != null && !Float.isNaN(leftYaw) && echo < 1 && !viewedFromInside(d, e)) {
                Afterimages.ghost(d, e, from, leftYaw, PAD, 0.55f * (1 - echo));
            }
            // Zero in first person, hiding the departure glow.
            float shimmer = (1 - Draw.ramp(t, 4, life - 4)) * (inside ? 0 : 1);
            d.add(Tex.GLOW).ground(from.add(0, 0.05, 0), 1.2f, 0, Draw.argb(0.4f * shimmer, PAD));
            // Sparkles rise 1.6 from the departure point until life − JUMP − 6.
            Paint.stream(t, 0.5f, 14, life - JUMP - 6, (i, f, age) -> {
                Vec3 p = from.add(signed(i, 3) * 0.6, 0.1 + f * 1.6, signed(i, 4) * 0.6);
                d.add(Tex.SPARKLE).sprite(p, 0.08f, age * 0.2f, Draw.argb(0.8f * Draw.hump(f), PAD));
            });
            // the arrival
            float pad = 1 - Draw.ramp(t, 2, life - 4);
            // The arrival pad fades between t = 2 and life − 4.
            d.add(Tex.GLOW).ground(to.add(0, 0.05, 0), 1.4f, 0, Draw.argb(0.5f * pad, PAD));
            // The shockwave expands over 8 ticks.
            float ring = Draw.ramp(t, 0, 8);
            if (ring < 1) {
                // Radius grows from 0.8 to 3.8; it is dimmer in first person.
                Paint.shockwave(d, to, 0.8f + 3 * Draw.easeOut(ring), 0, PAD, (inside ? 0.25f : 0.8f) * (1 - ring));
            }
            // A bloom at chest height, fading linearly over the first 4 ticks, in third person
            // only.
            if (!inside && t < 4) EpicA.bloom(d, to.add(0, 1, 0), 0.5f, PAD, 1 - t / 4);
        }
    }

    // === Ultrasound — sound rings travelling forward from the caster ===
    static final class Ultrasound extends Effect {
        /**
         * Tick the rings start; update() fires its one-shot effects on the same tick.
         */
        private static final float BLAST = 5f;     // tick the blast fires
        /**
         * Bright colour of the travelling rings, over a darker backing ring.
         */
        private static final int RING = 0x9FB4C8;

        Ultrasound(Vfx.CueS2C c) { super(c); }

        /**
         * Returns 8 where the base effect uses its own value.
         */
        @Override protected int tail() { return 8; }

        @Override protected void update() {
            if (age == 5) {
                // Midpoint of the blast, half the range ahead.
                Vec3 mid = pos.add(dir.scale(size * 0.5));
                LocalPlayer player = Minecraft.getInstance().player;
                // The caster gets a small FOV change; others get radial and chroma at the
                // midpoint.
                if (player != null && player.getId() == entityId) {
                    Screen.fov(-2).time(0, 2, 4).play();
                } else {
                    Screen.radial(0.35f).at(mid, 14).time(0, 2, 6).play();
                    Screen.chroma(0.4f).at(mid, 14).time(0, 2, 8).play();
                }
                // The kick points along the blast direction for everyone.
                Shake.kick(pos, dir, 1.5f, 6);
                // The burst plays only for viewers other than the caster.
                if (player == null || player.getId() != entityId) {
                    Screen.burst(SOUND).at(mid, 18).strength(0.35f).time(0, 1, 0).play();
                }
                // Smites at a quarter, a half and three quarters of the range, with radii of
                // size/8, size/4 and 3·size/8.
                for (int k = 1; k <= 3; k++) {
                    EpicA.smite(level, pos.add(dir.scale(size * k / 4.0)), size * k / 8.0, 2, entityId);
                }
                // Smoke lingers 1.3 below the midpoint.
                EpicA.linger(mid.add(0, -1.3, 0), size * 0.3f, 3.5f, seed).smoke(0x9A9080, 6, 0.3f).play();
            }
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            // The ring clock; negative before the blast.
            float t = time - BLAST;
            // Rings stop at this distance and fade as they approach it.
            float range = size;
            // The forward direction falls back to +Z when dir is zero.
            Vec3 n = dir.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : dir.normalize();
            // charging: small rings contracting at the mouth
            if (t < 0.5f) {
                // Two rings half a cycle apart, repeating every 2.5 ticks (1 / 0.4), continuing
                // until half a tick after the blast.
                for (int k = 0; k < 2; k++) {
                    float q = (time * 0.4f + k * 0.5f) % 1;
                    // Each charge ring contracts from 0.8 to 0.1.
                    float rr = 0.7f * (1 - q) + 0.1f;
                    EpicA.torus(d, d.add(Tex.ENERGY), pos.add(n.scale(0.3)), n, rr, 0.025f, 20, 4, 0, 2,
                            Draw.argb(0.5f * Draw.hump(q) * EvolvedFxA.nearFade(d, pos, 0.6f, 1.4f), SOUND), 0.8f);
                }
            }
            // Nothing further is drawn before the blast.
            if (t < 0) return;
            // three rings travelling out to the range, widening as they go
            for (int k = 0; k < 3; k++) {
                // Rings are launched 0.5 ticks apart; the first is already 0.3 ticks along at the
                // blast.
                float age = t + 0.3f - k * 0.5f;
                if (age <= 0) continue;
                // Rings move at 1.6 per tick; with range 8 the first disappears at age 5.
                float dist = age * 1.6f;
                // Rings past the range are dropped.
                if (dist > range) continue;
                // Fades with distance and fades in over its first 0.4 ticks.
                float fade = (1 - dist / range) * Draw.ramp(age, 0, 0.4f);
                // The radius widens by 0.85 per block travelled.
                float radius = 0.45f + dist * 0.85f;
                Vec3 at = pos.add(n.scale(dist));
                float near = EvolvedFxA.nearFade(d, at, 1f, 2.5f);
                // A darker alpha ring under an additive bright ring of the same size.
                EpicA.torus(d, d.alpha(Tex.ENERGY), at, n, radius, 0.1f, 32, 6, k * 0.3f, 4,
                        Draw.argb(0.25f * fade * near, 0x2A3644), 0.6f);
                EpicA.torus(d, d.add(Tex.ENERGY), at, n, radius, 0.08f, 32, 6, k * 0.3f, 4,
                        Draw.argb(0.45f * fade * near, RING), 0.6f);
                // A faint glow sits 0.4 behind each ring.
                d.add(Tex.GLOW).sprite(at.subtract(n.scale(0.4)), radius * 0.5f, 0,
                        Draw.argb(0.05f * fade * near, SOUND));
            }
            // dust kicked up along the path
            Paint.burst(t, 14, 14, 4, seed, (i, f, age) -> {
                // Dust starts at least 1.5 along the blast and spreads over a span of range − 2.
                float along = 1.5f + (range - 2) * rand(i, 5);
                Vec3 side = new Vec3(-n.z, 0, n.x);
                // Sideways offset is proportional to distance along, so the dust fills a widening
                // cone.
                Vec3 base = pos.add(n.scale(along)).add(side.scale(signed(i, 6) * along * 0.5));
                // The base is 1.3 below pos, the same height as the lingering smoke; each puff
                // rises 0.6 and drifts forward 1.2.
                Vec3 p = new Vec3(base.x, pos.y - 1.3 + f * 0.6, base.z).add(n.scale(f * 1.2));
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.4f * f, i, (int) (f * 15), 0x9A9080,
                        0.35f * Draw.hump(f));
            });
        }
    }
}
