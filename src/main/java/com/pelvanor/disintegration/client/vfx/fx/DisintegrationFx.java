package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Erase;
import com.pelvanor.disintegration.client.vfx.Glyphs;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Mesh;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client visuals of Disintegration: the chant, the pillar and the dissolve.
 *
 * <p>Everything here draws in a holy gold palette and adapts to daylight:
 * by day a dark underlay keeps the gold readable, at night a warm layer
 * brightens it.
 */
final class DisintegrationFx {
    private DisintegrationFx() {}

    /* palette */
    static final int HOLY_WHITE = 0xFFFBD6,  // bright white-gold highlights
            PALE_GOLD = 0xFCE39A,   // glows, beams and motes
            WHITE = 0xFFFFFF,
            CIRCLE_LIGHT = 0xFCE39A,
            RICH = 0xFFE7A8,        // warm layer drawn at night
            AMBER = 0x5A3806,
            BRONZE = 0x7A4C0C,      // dark backstop of the pillar walls
            GOLD_LINE = 0xCCA657,   // core tone of circles and rune bands
            GOLD_UNDER = 0x2A1800;  // dark underlay drawn in daylight

    /** Heights of the stacked layers above the target. */
    private static final float[] LAYERS = {1.2f, 4f, 7f, 10f};
    private static final int GLOOM = 0x0B1430;

    /** {@link System#nanoTime()} of the last frame a dissolve shell was drawn. */
    static long lastErase;

    /** Sky visibility 0..1, 1 when there is no level. */
    static float daylight(@Nullable ClientLevel level) {
        // A sky darkening of 11 or more counts as full night. The clamp keeps the result within
        // 0..1.
        return level == null ? 1 : 1 - Mth.clamp(level.getSkyDarken() / 11f, 0f, 1f);
    }

    /** Smoothstep 0..1. */
    private static float smooth(float x) {
        x = Draw.clamp01(x);
        // For example, x = 0.5 gives 0.5 and x = 0.25 gives 0.15625. Inputs outside 0..1 are
        // clamped first.
        return x * x * (3 - 2 * x);
    }

    /**
     * Gold disc, plus a warm layer when it is not full day and a white
     * overlay for the part of alpha above 1.
     */
    private static void goldDisc(Draw d, Tex tex, Vec3 c, Vec3 normal, float radius,
            float spin, float alpha, float day) {
        Mesh m = d.add(tex);
        m.disc(c, normal, radius, spin, Tex.FULL,
                Draw.argb(Math.min(1f, alpha), GOLD_LINE));
        if (day < 0.99f)
            m.disc(c, normal, radius, spin, Tex.FULL,
                    Draw.argb(0.4f * (1f - day) * Math.min(1f, alpha), RICH));
        if (alpha > 1f)
            m.disc(c, normal, radius, spin, Tex.FULL,
                    Draw.argb(Math.min(1f, alpha - 1f), HOLY_WHITE));
    }

    /* ==================== shared vocabulary ==================== */

    /** A holy circle: dark underlay by day, gold disc, and a soft glow when not full day. */
    static void holyCircle(Draw d, Vec3 c, Vec3 normal, float radius, float spin,
            float alpha, float day) {
        if (alpha <= 0.004f || radius <= 0.01f) return;
        if (day > 0.01f)
            d.alpha(Tex.CIRCLE_HOLY)
                    .disc(c, normal, radius, spin, Tex.FULL,
                            Draw.argb(0.9f * day * Math.min(1f, alpha), GOLD_UNDER));
        goldDisc(d, Tex.CIRCLE_HOLY, c, normal, radius, spin, alpha, day);
        if (day < 0.99f)
            d.add(Tex.GLOW).disc(c, normal, radius * 1.05f, 0f, Tex.FULL,
                    Draw.argb(0.12f * (1f - day) * Math.min(1f, alpha), PALE_GOLD));
    }

    /** The halo texture, drawn like a holy circle without the glow. */
    static void halo(Draw d, Vec3 c, Vec3 normal, float radius, float spin,
            float alpha, float day) {
        if (alpha <= 0.004f || radius <= 0.01f) return;
        if (day > 0.01f)
            d.alpha(Tex.HALO)
                    .disc(c, normal, radius, spin, Tex.FULL,
                            Draw.argb(0.9f * day * Math.min(1f, alpha), GOLD_UNDER));
        goldDisc(d, Tex.HALO, c, normal, radius, spin, alpha, day);
    }

    /** Carved rune glyphs on a band — dark sub-layer for backdrops. */
    static void runeRing(Draw d, Vec3 c, Vec3 normal, float r0, float r1,
            float spin, float alpha, float day) {
        // Requiring a band wider than 0.01 also keeps the division in rep away from zero.
        if (alpha <= 0.004f || r1 - r0 <= 0.01f) return;
        alpha = Math.min(1f, alpha);
        // glyph repeats scale with circumference so letters keep their proportions
        float rep = Math.max(3f, Math.round(Mth.PI * (r0 + r1) / (8f * (r1 - r0))));
        if (day > 0.01f)
            d.alpha(Tex.RUNE_BAND).ring(c, normal, r0, r1, 96, 0f, rep, spin,
                    Draw.argb(0.9f * day * alpha, GOLD_UNDER),
                    Draw.argb(0.9f * day * alpha, GOLD_UNDER));
        Mesh m = d.add(Tex.RUNE_BAND);
        int light = Draw.argb(alpha, GOLD_LINE);
        m.ring(c, normal, r0, r1, 96, 0f, rep, spin, light, light);
        if (day < 0.99f) {
            // brightness underlay: glyphs read on dark backdrops
            int rich = Draw.argb(0.4f * (1f - day) * alpha, RICH);
            m.ring(c, normal, r0, r1, 96, 0f, rep, spin, rich, rich);
        }
    }

    /** One stacked layer: a tilted holy circle with a glyph band around it. */
    static void layer(Draw d, Vec3 target, int i, float radius, float spin,
            float alpha, float day) {
        if (radius <= 0.01f || alpha <= 0.004f) return;

        Vec3 at = target.add(0, LAYERS[i], 0);
        float sp = spin * (1 + 0.25f * i) * (i % 2 == 0 ? 1 : -1);
        // tilt alternates per layer, leaning toward the camera
        double hx = d.camX - at.x, hz = d.camZ - at.z;
        double hl = Math.sqrt(hx * hx + hz * hz);
        float tilt = 0.14f * (i % 2 == 0 ? 1 : -1);
        // With the camera straight above the layer, hl is near zero and the lean direction is
        // undefined, so the layer lies flat.
        Vec3 n = hl < 1e-3 ? Draw.UP : new Vec3(hx / hl * tilt, 1, hz / hl * tilt).normalize();
        holyCircle(d, at, n, radius, sp, alpha, day);
        Glyphs.band(d, at, n, radius * 1.03f, 0.4f, -sp * 0.5f, GOLD_LINE,
                0.8f * Math.min(1, alpha), day);
    }

    /** Six vertical gold bars rising through the layers. */
    static void cage(Draw d, Vec3 target, float radius, float spin, float alpha) {
        if (alpha <= 0.004f || radius <= 0.01f) return;

        for (int k = 0; k < 6; k++) {
            float ang = spin * 0.5f + k * Mth.TWO_PI / 6f;
            double x = Mth.cos(ang) * radius * 1.03, z = Mth.sin(ang) * radius * 1.03;
            Vec3 lo = target.add(x, LAYERS[0], z), hi = target.add(x, LAYERS[LAYERS.length - 1], z);
            d.add(Tex.BEAM_GLOW).line(lo, hi, 0.1f, Tex.FULL, false,
                    Draw.argb(0.35f * alpha, PALE_GOLD), Draw.argb(0.35f * alpha, PALE_GOLD));
            d.add(Tex.BEAM_CORE).line(lo, hi, 0.02f, Tex.FULL, false,
                    Draw.argb(0.9f * alpha, HOLY_WHITE), Draw.argb(0.9f * alpha, HOLY_WHITE));
        }
    }

    /** A large horizontal circle hanging at {@code at}. */
    static void skyCircle(Draw d, Vec3 at, float radius, float spin, float alpha,
            float day) {
        if (radius <= 0.01f || alpha <= 0.004f) return;
        if (day > 0.01f)
            d.alpha(Tex.CIRCLE_HOLY)
                    .disc(at, Draw.UP, radius, spin, Tex.FULL,
                            Draw.argb(0.9f * day * Math.min(1f, alpha), GOLD_UNDER));
        goldDisc(d, Tex.CIRCLE_HOLY, at, Draw.UP, radius, spin, alpha, day);
    }

    /**
     * Where the caster is aiming: the nearest living entity along the view
     * ray (bounding boxes inflated by 0.6), otherwise the ground below the
     * point where the ray ends, within 64 blocks.
     */
    static Vec3 aimPoint(Entity caster, float partialTick) {
        Level level = caster.level();
        double range = 64;
        Vec3 eye = caster.getEyePosition(partialTick);
        Vec3 far = eye.add(caster.getViewVector(partialTick).scale(range));
        BlockHitResult block = level.clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : level.getEntities(caster, new AABB(eye, end).inflate(1.6),
                x -> x instanceof LivingEntity living && living.isAlive()
                        && !(x instanceof ArmorStand) && !x.isSpectator()
                        && !(x instanceof Player pl && pl.isCreative()))) {
            AABB box = e.getBoundingBox().inflate(0.6);
            // An entity counts if the eye-to-end segment crosses its inflated box or the eye is
            // already inside it. The search box at 193 is inflated wider than 0.6 so those
            // entities are listed at all.
            if (box.clip(eye, end).isEmpty() && !box.contains(eye)) continue;
            // The ranking uses the entity's own distance from the eye, not the distance to the
            // point where the ray hits its box.
            double dd = e.distanceToSqr(eye);
            if (dd < bestDist) {
                bestDist = dd;
                best = e;
            }
        }
        if (best != null) return best.getPosition(partialTick);
        // The downward probe starts 0.2 above the end point so a surface the end point lies on is
        // still hit. If nothing lies within 64 blocks below, the end point itself is used.
        BlockHitResult down = level.clip(new ClipContext(end.add(0, 0.2, 0),
                end.add(0, -range, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return down.getType() == HitResult.Type.MISS ? end : down.getLocation();
    }

    /*
     * ============================================================
     *  ITEM EFFECTS
     * ============================================================
     */

    /** Timed cast: holy seal under the caster, then the whole field on the aim. */
    static final class Chant extends Effect {
        private final float length;
        private final float chanted;
        private Vec3 aim;
        private Vec3 aimPrev;
        private int missing;
        private Screen.Pulse gloom, glow;

        Chant(Vfx.CueS2C c) {
            super(c);
            // A length of at least 1 keeps the progress division finite.
            this.length = Math.max(1f, param);
            // chanted is added to age, so a cue can start the chant already partway through.
            this.chanted = size;
            this.aim = pos.add(dir);
            this.aimPrev = aim;
        }

        @Override
        protected boolean fadesOnEnd() { return true; }

        @Override
        protected void update() {
            Entity caster = entity();
            // the cast ends once the caster has been missing for more than 4 ticks
            if (caster == null) {
                // endedAt is set only once, after five consecutive ticks without the caster.
                if (++missing > 4 && endedAt < 0) endedAt = age;
            } else missing = 0;
            // The previous aim is kept so render can interpolate between ticks.
            aimPrev = aim;
            if (caster != null && endedAt < 0)
                aim = aim.lerp(aimPoint(caster, 1f), 0.5); // chase with lag
            float p = Draw.clamp01((chanted + age) / length);

            if (endedAt < 0) {
                if (gloom == null) {
                    // dim the world around the caster and the aim
                    Vec3 from = caster != null ? caster.position() : pos;
                    // For example, a distance of 20 gives a reach of 58 around the midpoint.
                    float reach = (float) from.distanceTo(aim) * 0.5f + 48;
                    gloom = Screen.gloom(GLOOM)
                            .at(from.lerp(aim, 0.5), reach).time(10, 4, 30).play();
                }
                float day = daylight(level);
                // The strength peaks at 0.6 by day and 0.45 at night, scaled by eased progress.
                // keep(4) is renewed every tick while the cast runs.
                gloom.strength((0.6f * day + 0.45f * (1 - day)) * Draw.easeInOut(p)).keep(4);
                // only the caster's own view gets a vignette growing with the chant
                Entity viewer = Minecraft.getInstance().getCameraEntity();
                if (viewer != null && viewer.getId() == entityId) {
                    if (glow == null)
                        glow = Screen.vignette(GLOOM).time(10, 4, 12).play();
                    glow.strength(0.35f * p).keep(4);
                }
            } else {
                // release both screen pulses once the cast has ended
                if (gloom != null) gloom.release();
                if (glow != null) glow.release();
            }
        }

        @Override
        protected void render(Draw d) {
            float fade = ending(d);
            if (fade <= 0.004f) return;
            float time = time(d);
            float ticks = chanted + time;
            float p = Draw.clamp01(ticks / length);
            float spin = ticks * 0.045f;
            float day = daylight(level);
            // once full, the sigils pulse
            float a = fade * (p >= 1 ? 0.85f + 0.15f * Mth.sin(ticks * 0.35f) : 1f);
            Entity caster = entity();
            Vec3 target = aimPrev.lerp(aim, d.partialTick);
            Vec3 feet = feet(caster, d, pos);

            // --- the seal under the caster's feet ---
            holyCircle(d, feet.add(0, 0.05, 0), Draw.UP,
                    2.5f * Draw.easeOutBack(p * 4f), spin, 0.85f * a, day);
            halo(d, feet.add(0, 0.08, 0), Draw.UP,
                    3.3f * Draw.easeOutBack(p * 3f), -spin * 2f, 0.75f * a, day);

            // --- the seal traced at the hands, early in the chant ---
            if (caster != null && p < 0.56f) seal(d, caster, target, p, ticks, a);

            // --- the whole field, unfolding over the middle of the chant ---
            float g = 11f * Draw.easeOut((p - 0.38f) * 1.8f);
            holyCircle(d, target.add(0, 0.05, 0), Draw.UP, g, -spin, 0.95f * a, day);
            runeRing(d, target.add(0, 0.07, 0), Draw.UP, g * 1.02f, g * 1.1f,
                    spin * 0.5f, 0.85f * a, day);
            halo(d, target.add(0, 0.1, 0), Draw.UP, 13.5f * Draw.easeOut((p - 0.45f) * 1.8f),
                    spin * 1.5f, 0.8f * a, day);
            for (int i = 0; i < LAYERS.length; i++)
                layer(d, target, i,
                        6f * Draw.easeOutBack((p - 0.42f - 0.1f * i) / 0.18f), spin, 0.95f * a, day);
            cage(d, target, 6f, spin, 0.8f * a * Draw.ramp(p, 0.75f, 0.95f));
            skyCircle(d, target.add(0, 38, 0), 22f * Draw.easeOut((p - 0.5f) / 0.4f),
                    spin * 0.5f, (0.35f * day + 0.6f * (1 - day)) * a, day);

            // --- motes rising over the field ---
            float gather = Draw.ramp(p, 0.4f, 1f) * fade;
            // Motes are skipped while the field is still under half a block wide.
            if (gather > 0.004f && g > 0.5f) {
                Paint.stream(time, 0.3f, 30f, life, (i, frac, age) -> {
                    float ang = rand(i, 1) * Mth.TWO_PI;
                    // Taking the square root of the random value spreads the motes evenly over the
                    // disc area instead of bunching them at the centre.
                    float dist = g * 0.9f * Mth.sqrt(rand(i, 2)) * (1 - 0.3f * frac);
                    Vec3 m = target.add(Mth.cos(ang) * dist,
                            0.2 + frac * frac * (8f + 10f * rand(i, 3)), Mth.sin(ang) * dist);
                    d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW)
                            .sprite(m, i % 3 == 0 ? 0.2f : 0.13f, age * 0.05f,
                                    Draw.argb(Draw.hump(frac) * gather,
                                            i % 2 == 0 ? PALE_GOLD : HOLY_WHITE));
                });
            }
        }

        /**
         * The casting seal: a circle and a hexagram traced in front of the
         * caster's hands, which then flies to the target while growing.
         */
        private void seal(Draw d, Entity caster, Vec3 target, float p, float ticks, float a) {
            Vec3 view = caster.getViewVector(d.partialTick);
            Vec3 toHand = view.cross(Draw.UP);
            // When looking straight up or down the cross product vanishes, and the hands are then
            // centred instead of offset sideways.
            toHand = toHand.lengthSqr() < 1e-6 ? Vec3.ZERO : toHand.normalize();
            Vec3 hands = caster.getEyePosition(d.partialTick)
                    .add(view.scale(1.6)).add(toHand.scale(0.35)).add(0, -0.55, 0);
            float trace = Draw.ramp(p, 0f, 0.4f); // drawing progress
            float fly = Draw.easeIn(Draw.ramp(p, 0.4f, 0.55f));
            Vec3 c = hands.lerp(target.add(0, LAYERS[1], 0), fly);
            // At fly = 1 the radius is 0.32 * 13 = 4.16 and alpha has reached 0.
            float r = 0.32f * (1 + 12 * fly);
            float alpha = a * (1 - fly);
            if (alpha <= 0.004f) return;
            Vec3 n = view.scale(-1); // faces the caster
            Vec3 e1 = n.cross(Draw.UP);
            // When n is vertical the cross product with UP vanishes, so the x axis serves as the
            // fallback.
            e1 = e1.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : e1.normalize();
            Vec3 e2 = e1.cross(n).normalize();
            float w = 0.006f * (1 + 12 * fly); // stroke half-width
            float round = Draw.ramp(trace, 0.00f, 0.35f);
            // outer circle drawn first
            final int SEGS = 32;
            // Segments start at the top of the circle, a quarter turn in.
            int shown = Mth.floor(SEGS * round);
            for (int k = 0; k < shown; k++)
                stroke(d,
                        onCircle(c, e1, e2, r, Mth.TWO_PI * k / SEGS + Mth.HALF_PI),
                        onCircle(c, e1, e2, r, Mth.TWO_PI * (k + 1) / SEGS + Mth.HALF_PI),
                        w, alpha);
            Vec3 fingertip = onCircle(c, e1, e2, r, Mth.TWO_PI * round + Mth.HALF_PI);
            // inner hexagram, two triangles in sequence
            float lines = Draw.ramp(trace, 0.35f, 0.8f) * 6f;
            // k < lines allows only the strokes begun so far. lines - k, capped at 1, is how far
            // the current stroke has been drawn.
            for (int k = 0; k < 6 && k < lines; k++) {
                int tri = k / 3, side = k % 3;
                // The second triangle is rotated by π/3, which turns the two triangles into a
                // hexagram.
                float a0 = Mth.HALF_PI + tri * Mth.PI / 3f + side * Mth.TWO_PI / 3f;
                float a1 = a0 + Mth.TWO_PI / 3f;
                Vec3 from = onCircle(c, e1, e2, r * 0.9f, a0);
                Vec3 to = onCircle(c, e1, e2, r * 0.9f, a1);
                // After the loop, fingertip sits at the end of the last drawn stroke. If no
                // hexagram stroke has started yet, it stays on the circle.
                fingertip = from.lerp(to, Math.min(1f, lines - k));
                stroke(d, from, fingertip, w, alpha);
            }
            // the finished sigil fills in and turns
            float fill = Draw.ramp(trace, 0.3f, 1f);
            if (fill > 0)
                d.add(Tex.CIRCLE_HOLY).disc(c, n, r, ticks * 0.02f, Tex.FULL,
                        Draw.argb(0.75f * fill * alpha, PALE_GOLD));
            // the brush tip: white, at the end of the current stroke
            if (trace < 0.8f && fly <= 0)
                d.add(Tex.GLOW).sprite(fingertip, 0.06f, 0, Draw.argb(0.8f * alpha, HOLY_WHITE));
        }

        private static Vec3 onCircle(Vec3 c, Vec3 e1, Vec3 e2, float r, float ang) {
            return c.add(e1.scale(Mth.cos(ang) * r)).add(e2.scale(Mth.sin(ang) * r));
        }

        private static void stroke(Draw d, Vec3 a, Vec3 b, float halfW, float alpha) {
            d.add(Tex.BEAM_CORE).line(a, b, halfW, Tex.FULL, false,
                    Draw.argb(alpha, PALE_GOLD), Draw.argb(alpha, PALE_GOLD));
            d.add(Tex.BEAM_GLOW).line(a, b, halfW * 5f, Tex.FULL, false,
                    Draw.argb(0.6f * alpha, PALE_GOLD), Draw.argb(0.6f * alpha, PALE_GOLD));
        }
    }

    /** Two nested holy circles with a rune ring around the outer one. */
    static void crown(Draw d, Vec3 at, float radius, float spin, float alpha, float day) {
        if (radius <= 0.01f || alpha <= 0.004f) return;
        holyCircle(d, at, Draw.UP, radius, spin, alpha, day);
        // The inner circle is 8/13 the size of the outer one and counter-rotates 1.6 times faster.
        holyCircle(d, at.add(0, 0.15, 0), Draw.UP, radius * 8f / 13f, -spin * 1.6f, 0.85f * alpha, day);
        runeRing(d, at.add(0, 0.05, 0), Draw.UP, radius * 1.015f, radius * 1.077f, spin * 0.5f,
                0.85f * alpha, day);
    }

    /**
     * The pillar: the field charges on the ground, a column of light falls
     * from the sky circle at {@link #DESCEND}, holds, then withdraws upward
     * while the layers shatter from {@link #FADE_START}.
     */
    static final class Pillar extends Effect {
        private final float radius, height;
        private float spin = 2.7f, spinPrev = 2.7f;
        private Screen.Pulse gloom;

        Pillar(Vfx.CueS2C c) {
            super(c);
            // size and param fall back to a radius of 4 and a height of 38 when they are not
            // positive.
            this.radius = size > 0 ? size : 4f;
            this.height = param > 0 ? param : 38f;
        }

        private static final int CHARGE = 14; // ticks until the charge peaks
        private static final int DESCEND = 16; // tick the column lands
        private static final int FADE_START = 90, DURATION = 170;
        private static final float[] BAND_OUT = {0.3f, 0.7f, 1.1f}, BAND_SPEED = {0.35f, 0.5f, 0.8f},
                BAND_PHASE = {0f, 0.37f, 0.71f}; // rune bands travelling along the pillar
        private static final int SHARDS = 10; // shards per layer
        private static final int RAIN = 26; // streaks falling at the strike
        /**
         * Hold is 1 up to FADE_START and reaches 0 at 170, which is DURATION. For example, t = 130
         * gives smooth(0.5) = 0.5.
         */
        private static float hold(float t) { return 1 - smooth((t - FADE_START) / 80f); }
        private static float charge(float t) {
            // Charge rises 0 to 1 over ticks 0 to 14, stays at 1 through tick 16, then drops to 0
            // by tick 24.
            return Draw.ramp(t, 0, CHARGE) * (1 - Draw.ramp(t, DESCEND, DESCEND + 8));
        }

        @Override
        protected void update() {
            spinPrev = spin;
            // The base rate is 0.045 per tick at full hold, falling toward 0.25 of that as hold
            // fades. At the charge peak it is tripled.
            spin += 0.045f * (0.25f + 0.75f * hold(age)) * (1 + 2 * charge(age)); // spins faster while charging
            if (gloom == null) {
                // dim the world between caster and pillar for the whole hold
                Entity caster = entity();
                Vec3 from = caster != null ? caster.position() : pos;
                float day = daylight(level);
                gloom = Screen.gloom(GLOOM).at(from.lerp(pos, 0.5),
                        (float) from.distanceTo(pos) * 0.5f + 48f)
                        .strength(0.6f * day + 0.45f * (1 - day))
                        .time(2, FADE_START, 40)
                        .play();
            }
            // the charge flash
            if (age == CHARGE) {
                Screen.flash(PALE_GOLD).at(pos, 48f).strength(0.25f).time(0, 1, 0).play();
                HitStop.freezeAll(1);
            }
            if (age == DESCEND) {
                // the strike lands: invert for a frame, then a white flash,
                // fov snap, chromatic and radial blur, a freeze and a shake
                Screen.invert().at(pos, 64f).time(0, 1, 0).play();
                // after(1) starts the white flash on the frame after the one-frame invert.
                Screen.flash(WHITE).at(pos, 64f).strength(0.85f).after(1).time(0, 1, 0).play();
                Screen.fov(-6f).at(pos, 64f).time(1, 0, 8).play();
                Screen.chroma(0.45f).at(pos, 64f).time(0, 2, 0).play();
                Screen.radial(0.30f).at(pos, 64f).time(0, 2, 0).play();
                HitStop.freezeAll(3);
                Shake.add(pos, 1.6f, 18);
                Shake.kick(pos, new Vec3(0, -1, 0), 2.5f, 10);
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            float s = Mth.lerp(d.partialTick, spinPrev, spin);
            float hold = hold(t);
            float gone = 1 - hold;
            if (hold <= 0.004f) return;

            float day = daylight(level);
            Vec3 c = pos;
            float charge = charge(t);
            boolean struck = t >= DESCEND;
            // the column's bottom falls from the sky to the ground, then rises
            // back up as it withdraws
            float fall = Draw.easeIn(Draw.ramp(t, CHARGE, DESCEND));
            float since = Math.max(0f, t - DESCEND);
            float withdraw = smooth((t - FADE_START) / 60f);
            // Before CHARGE, fall is 0 and bottom equals height, so the column is skipped. At
            // DESCEND, fall is 1 and bottom is 0. withdraw then lifts bottom back up, and min caps
            // it at height from t = 150 on.
            float bottom = Math.min(height, height * (1 - fall) + height * withdraw);
            // The column thins to 30% of its radius when the withdraw completes.
            float r = radius * (1 - 0.7f * withdraw); // the column thins while withdrawing
            float leave = struck ? Draw.easeOut(Draw.ramp(since, 0, 10)) : 0f;
            float flare = struck ? 1 - Draw.ramp(since, 0, 8) : 0f;

            // --- the sky circle at the top, widening and fading after the strike ---
            {
                float va = (0.35f * day + 0.6f * (1 - day)) * hold * (1 + 0.6f * charge)
                        * (1 - Draw.ramp(since, 0, 6));
                if (va > 0.004f)
                    skyCircle(d, c.add(0, height, 0), Mth.lerp(leave, 22f, 60f), s * 0.5f, va, day);
            }

            // --- the ground circles ---
            float g = 13f * (1 + 0.10f * gone) * (0.85f + 0.15f * Draw.easeOutBack(t / 6f));
            holyCircle(d, c.add(0, 0.05, 0), Draw.UP, g, -s, 0.95f * hold * (1 + 0.5f * flare + 0.2f * charge), day);
            runeRing(d, c.add(0, 0.07, 0), Draw.UP, g * 1.02f, g * 1.1f, s * 0.5f, 0.85f * hold, day);
            halo(d, c.add(0, 0.1, 0), Draw.UP, 15.5f * (1 + 0.2f * gone), s * 1.5f, 0.8f * hold, day);
            // stacked layers
            float lock = Draw.ramp(t, CHARGE - 3, CHARGE);
            float shatter = Draw.ramp(t, FADE_START, FADE_START + 2);
            for (int i = 0; i < LAYERS.length; i++) {
                // layers swell slightly while locking in before the strike
                float lr = 6f * (1 + 0.12f * (1 - Draw.easeOutBack(lock)) * lock);
                if (struck) // after the strike the layers widen to the column
                    lr = Mth.lerp(Draw.easeOut(Draw.ramp(since, 0, 4)), 6f, Math.max(r, radius) + 0.05f);
                // brief flash as the lock completes
                float flashUp = Draw.window(t, CHARGE - 1, CHARGE, CHARGE + 1, CHARGE + 2);
                layer(d, c, i, lr, s, hold * (1 - shatter) * (0.95f + 0.4f * charge)
                        * (struck ? 0.8f : 1f) * (1 + flashUp), day);
                float ring = Draw.window(t, CHARGE - 2.5f, CHARGE - 1.5f, CHARGE, CHARGE + 1);
                if (ring > 0.004f) { // a sharp ring closing in on each layer
                    float rr = Mth.lerp(Draw.easeIn(Draw.ramp(t, CHARGE - 2.5f, CHARGE)), 7.5f, 6f);
                    d.add(Tex.RING_SHARP).disc(c.add(0, LAYERS[i], 0), Draw.UP, rr, 0,
                            Tex.FULL, Draw.argb(0.9f * ring * hold, HOLY_WHITE));
                }
            }
            // The cage is drawn only until the strike.
            if (!struck) cage(d, c, 6f, s, 0.8f * hold);

            // --- the shatter: each layer breaks into arcs drifting outward and up ---
            if (t > FADE_START)
                shards(d, c, t - FADE_START, Math.max(r, radius) + 0.05f, s, day);
            // the rain: thin white streaks falling around the strike
            if (t >= CHARGE - 1 && since < 3) rain(d, c, t, since);

            // --- a flickering thread from the sky to the ground before the strike ---
            if (!struck && t > 4) {
                float flick = 0.4f + 0.3f * Draw.noise(seed, t * 2.5f);
                float k = Draw.ramp(t, 4, 8) * (1 - fall);
                d.add(Tex.BEAM_CORE).line(c.add(0, height, 0), c, 0.04f,
                        Tex.FULL, false, Draw.argb(flick * k, HOLY_WHITE), Draw.argb(flick * k, HOLY_WHITE));
                d.add(Tex.BEAM_GLOW).line(c.add(0, height, 0), c, 0.25f,
                        Tex.FULL, false, Draw.argb(0.3f * flick * k, PALE_GOLD), Draw.argb(0.3f * flick * k, PALE_GOLD));
            }

            // --- the column ---
            if (bottom < height - 0.05f) column(d, c, bottom, r, t, since, struck, hold, day);

            // --- impact flash and a ring closing in on the ground ---
            if (struck) contain(d, c, since, hold);

            // --- rune bands travelling down the column ---
            bands(d, c, t, s, bottom, r, hold, day);

            // --- motes rising inside the column ---
            if (struck) motes(d, c, since, r, hold);
        }

        /**
         * The column: outer and inner tube walls, a glow beam and a white
         * core beam, plus rays and a glow pooling at its foot.
         */
        private void column(Draw d, Vec3 c, float bottom, float r,
                float t, float since, boolean struck, float hold, float day) {
            float scroll = t * 0.02f;
            float heart = 1 - smooth((t - FADE_START) / 35f); // the core fades first
            // dimmer when the camera stands inside the column
            boolean tiny = Math.hypot(d.camX - c.x, d.camZ - c.z) < r + 0.8;
            float soft = tiny ? 0.3f : 1f;
            // Both scales use the base radius, not r, so the texture density stays the same as the
            // column thins.
            float vOuter = 1 / (Mth.TWO_PI * radius), vInner = 1 / (Mth.TWO_PI * radius * 0.6f);
            float night = 1 - day; // the walls brighten when the sky is dark
            float curtain = struck ? 1 - Draw.ramp(since, 4, 6) : 0f; // inner wall flares right after the strike
            if (day > 0.01f) // dark backstop in daylight
                wall(d, true, c, bottom, r, 0, vOuter, scroll, BRONZE, 0.6f * day * hold);
            wall(d, false, c, bottom, r, 0, vOuter, scroll, PALE_GOLD, (0.36f + 0.12f * night) * hold);
            wall(d, false, c, bottom, r * 0.6f, 0.37f, vInner, scroll * 1.7f, HOLY_WHITE,
                    Math.max(0.3f + 0.1f * night, 0.6f * curtain) * hold);
            float body = struck ? Draw.ramp(since, 0, 8) : 0;
            beam(d, c, bottom, r * 1.2f, scroll, PALE_GOLD, (0.1f + 0.05f * night) * body * hold * soft);
            // the white core dims while a dissolve is being drawn
            float erasing = System.nanoTime() - lastErase < 150_000_000L
                    ? 0.25f : 1;
            beam(d, c, bottom, r * 0.15f, scroll * 1.3f, WHITE, heart * hold * soft * erasing);
            // The pool fades as the bottom rises from 0 to 2.5 blocks.
            float foot = struck ? hold * (1 - Draw.ramp(bottom, 0, 2.5f)) : 0; // withdrawn columns don't pool
            if (foot > 0.004f) {
                d.add(Tex.RAYS).tube(c, Draw.UP, 6f, r * 1.02f, r, 48, 1,
                        t * 0.004f, 3f, 0, 1, Draw.argb(0.25f * foot, PALE_GOLD), Draw.argb(0, PALE_GOLD), 0);
                d.add(Tex.GLOW).ground(c.add(0, 0.12, 0), r * 1.2f, 0,
                        Draw.argb(0.15f * foot, PALE_GOLD));
            }
        }

        /** Tube wall over [bottom, height], fade-in / held / fade-out. */
        private void wall(Draw d, boolean under, Vec3 c, float bottom, float r, float u0,
                float vPerBlock, float scroll, int rgb, float alpha) {
            if (alpha <= 0.004f) return;
            float len = height - bottom;
            // For len = 38 this fades in over 0 to 1.5, holds from 1.5 to 19 and fades out over 19
            // to 38. e0 + e1 is at most 0.8 * len, so the middle section never inverts.
            float e0 = Math.min(1.5f, len * 0.3f), e1 = len * 0.5f;
            section(d, under, c, bottom, bottom + e0, r, u0, vPerBlock, scroll, rgb, 0, alpha);
            section(d, under, c, bottom + e0, height - e1, r, u0, vPerBlock, scroll, rgb, alpha, alpha);
            section(d, under, c, height - e1, height, r, u0, vPerBlock, scroll, rgb, alpha, 0);
        }

        /**
         * One tube section between two heights; v is measured down from the
         * top so the texture stays anchored while the bottom moves.
         */
        private void section(Draw d, boolean under, Vec3 c, float h0, float h1, float r,
                float u0, float vPerBlock, float scroll, int rgb, float a0, float a1) {
            // Sections thinner than 0.01 are skipped, which happens when the column is almost
            // fully withdrawn.
            if (h1 - h0 < 0.01f) return;
            // The example at 587 also applies here. Because v is counted down from the top, a
            // section reaching height starts at v = scroll whatever the bottom is.
            float v0 = (height - h1) * vPerBlock + scroll;
            (under ? d.alpha(Tex.DISINTEGRATION_PILLAR) : d.add(Tex.DISINTEGRATION_PILLAR))
                    .tube(c.add(0, h0, 0), Draw.UP, h1 - h0, r, r, 40, 1,
                            u0, 2f, v0, (h1 - h0) * vPerBlock,
                            Draw.argb(a0, rgb), Draw.argb(a1, rgb), 0);
        }

        /** A camera-facing beam over [bottom, height], fade-in / held / fade-out. */
        private void beam(Draw d, Vec3 c, float bottom, float halfW, float scroll,
                int rgb, float alpha) {
            if (alpha <= 0.004f || halfW <= 0.01f) return;
            float len = height - bottom;
            float e0 = Math.min(1.2f, len * 0.3f), e1 = len * 0.5f;
            band(d, c, bottom, bottom + e0, halfW, scroll, rgb, 0, alpha);
            band(d, c, bottom + e0, height - e1, halfW, scroll, rgb, alpha, alpha);
            band(d, c, height - e1, height, halfW, scroll, rgb, alpha, 0);
        }

        /** One beam segment; v advances 0.125 per block, measured down from the top. */
        private void band(Draw d, Vec3 c, float h0, float h1, float halfW, float scroll,
                int rgb, float a0, float a1) {
            if (h1 - h0 < 0.01f) return;
            float vPerBlock = 0.125f;
            float v0 = (height - h1) * vPerBlock + scroll;
            float[] uv = {0, v0, 1, v0 + (h1 - h0) * vPerBlock};
            d.add(Tex.DISINTEGRATION_BEAM).line(c.add(0, h0, 0), c.add(0, h1, 0),
                    halfW, uv, false, Draw.argb(a0, rgb), Draw.argb(a1, rgb));
        }

        /** White streaks falling from the sky inside the radius around the strike. */
        private void rain(Draw d, Vec3 c, float t, float since) {
            float a = 1 - Draw.ramp(since, 1, 3);
            if (a <= 0.004f) return;
            for (int i = 0; i < RAIN; i++) {
                float ang = rand(i, 41) * Mth.TWO_PI;
                float rr = radius * 0.95f * Mth.sqrt(rand(i, 42));
                // Start ticks are spread over CHARGE - 1 to CHARGE + 2. Each streak's head falls
                // the full height in 1.2 ticks.
                float start = CHARGE - 1 + rand(i, 43) * 3;
                float k = Draw.clamp01((t - start) / 1.2f);
                if (k <= 0) continue;
                float head = height * (1 - k); // the leading tip
                // The tail extends 25 to 75% of the height above the head, but never past the top.
                float tail = Math.min(height, head + height * (0.25f + 0.5f * rand(i, 44)));
                Vec3 top = c.add(Mth.cos(ang) * rr, tail, Mth.sin(ang) * rr);
                Vec3 bot = c.add(Mth.cos(ang) * rr, head, Mth.sin(ang) * rr);
                d.top(Tex.BEAM_CORE).line(top, bot, 0.02f, Tex.FULL, false,
                        Draw.argb(0, WHITE), Draw.argb(a, WHITE));
                d.add(Tex.BEAM_GLOW).line(top, bot, 0.12f, Tex.FULL, false,
                        Draw.argb(0, PALE_GOLD), Draw.argb(0.4f * a, PALE_GOLD));
            }
        }

        /** Impact flash above the ground and a ring shrinking toward the column. */
        private void contain(Draw d, Vec3 c, float since, float hold) {
            float flash = 1 - Draw.ramp(since, 0, 6);
            if (flash > 0) Paint.flash(d, c.add(0, 1.2, 0), 2.4f, HOLY_WHITE, flash * hold);
            float close = Draw.ramp(since, 0, 6);
            if (close < 1)
                d.add(Tex.RING_SHARP).ground(c.add(0, 0.15, 0),
                        radius * (1.6f - 0.6f * Draw.easeOut(close)), 0,
                        Draw.argb(0.9f * (1 - close) * hold, HOLY_WHITE));
        }

        private void shards(Draw d, Vec3 c, float since, float r, float s, float day) {
            float a = 1 - Draw.easeIn(Draw.ramp(since, 0, 20));
            if (a <= 0.004f) return;
            for (int i = 0; i < LAYERS.length; i++)
                for (int k = 0; k < SHARDS; k++) {
                    int n = i * SHARDS + k;
                    float a0 = ((k + 0.15f * rand(n, 51)) / SHARDS) * Mth.TWO_PI + s * 0.3f;
                    float span = (0.45f + 0.25f * rand(n, 52)) * Mth.TWO_PI / SHARDS;
                    float out = r + since * (0.05f + 0.06f * rand(n, 53)); // drift outward
                    Vec3 at = c.add(0, LAYERS[i] + since * (0.06f + 0.1f * rand(n, 54)), 0);
                    // Half of the shards turn clockwise and half counter-clockwise.
                    float turn = since * 0.03f * (rand(n, 55) < 0.5f ? 1 : -1); // each shard turns either way
                    int light = Draw.argb(0.9f * a, GOLD_LINE);
                    if (day > 0.01f) { // dark underlay in daylight
                        int under = Draw.argb(0.9f * day * a, GOLD_UNDER);
                        d.alpha(Tex.RUNE_BAND).arc(at, Draw.UP, out - 0.25f, out,
                                a0 + turn, a0 + span + turn, 6, 0, 1, under, under);
                    }
                    d.add(Tex.RUNE_BAND).arc(at, Draw.UP, out - 0.25f, out,
                            a0 + turn, a0 + span + turn, 6, 0, 1, light, light);
                }
        }

        private void bands(Draw d, Vec3 c, float t, float s,
                float bottom, float r, float hold, float day) {
            for (int i = 0; i < BAND_OUT.length; i++) {
                float rb = r + BAND_OUT[i];
                // A band covers the full height in height / speed ticks, for example 38 / 0.35 ≈
                // 109. The phases offset the bands by fractions of the height.
                float run = (t * BAND_SPEED[i] + BAND_PHASE[i] * height) % height / height;
                float y = height * (1 - run); // start at the top, descend
                // A band fades in over the first 6% of its run and out over the last 30%.
                float a = hold * Math.min(Draw.ramp(run, 0, 0.06f), 1 - Draw.ramp(run, 0.7f, 1))
                        * Draw.ramp(y, bottom + 0.5f, bottom + 2.5f); // fade out near the column's bottom
                if (a <= 0.004f) continue;
                float sp = s * (0.2f + 0.15f * i) * (i % 2 == 0 ? 1 : -1); // alternating direction, outer bands faster
                float h = 0.9f + 0.25f * i; // outer bands are taller
                // For example, rb = 4.3 and h = 0.9 give round(2π * 4.3 / 7.2) = 4 repeats. The
                // count never drops below 3.
                float rep = Math.max(3f, Math.round(Mth.TWO_PI * rb / (h * 8))); // glyph scale holds as radius grows
                Vec3 base = c.add(0, y - h * 0.5f, 0);
                if (day > 0.01f) { // dark underlay in daylight
                    int under = Draw.argb(0.9f * day * a, GOLD_UNDER);
                    d.alpha(Tex.RUNE_BAND).tube(base, Draw.UP, h, rb, rb,
                            48, 1, sp, rep, 0, 1, under, under, 0);
                }
                Mesh m = d.add(Tex.RUNE_BAND);
                int light = Draw.argb(0.9f * a, GOLD_LINE);
                m.tube(base, Draw.UP, h, rb, rb, 48, 1, sp, rep, 0, 1, light, light, 0);
                if (day < 0.99f) { // warm layer when not full day
                    int rich = Draw.argb(0.3f * (1 - day) * a, RICH);
                    m.tube(base, Draw.UP, h, rb, rb, 48, 1, sp, rep, 0, 1, rich, rich, 0);
                }
            }
        }

        /** Warm motes lifting along the column after the strike. */
        private void motes(Draw d, Vec3 c, float since, float r, float hold) {
            Paint.stream(since, 0.25f, 40f, 94f, (i, frac, age) -> {
                float y = 0.3f + (0.25f + 0.25f * rand(i, 5)) * age + 0.012f * age * age;
                // Motes that have risen past the top of the column are not drawn.
                if (y > height) return;
                float ang = rand(i, 3) * Mth.TWO_PI + age * 0.04f * (i % 2 == 0 ? 1 : -1);
                float rr = r * (0.15f + 0.8f * Mth.sqrt(rand(i, 4)));
                Vec3 p = c.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW)
                        .sprite(p, (i % 3 == 0 ? 0.28f : 0.16f) * (1 - 0.3f * frac),
                                age * 0.06f,
                                Draw.argb(Draw.hump(frac) * hold,
                                        i % 3 == 1 ? PALE_GOLD : HOLY_WHITE));
            });
        }
    }

    /**
     * The dissolve of a struck body: a short white flash, then a glowing
     * shell shrinking from the top down while a bright front sweeps down
     * and motes rise off the crumbled part. The shell follows the entity.
     */
    static final class Dissolve extends Effect {
        private static final int MOTES = 72, FLASH = 3;
        private static final float RISE = 16f;

        Dissolve(Vfx.CueS2C c) {
            super(c);
            // a non-negative param asks for the entity itself to be erased
            // after the flash, over the rest of the effect's life
            if (param >= 0 && entityId >= 0)
                Erase.mark(entityId, FLASH, Math.max(1, life - FLASH));
        }

        @Override
        protected int tail() { return (int) RISE; } // motes rise past the crumble's end

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 feet = feet(e, d, pos);
            float h = size > 0 ? size : 1.8f;
            float w = Math.abs(param) > 0 ? Math.abs(param) : 0.6f;
            // At least 1 so the crumble fraction below never divides by zero.
            float crumble = Math.max(1, life - FLASH);
            float flash = 1 - Draw.ramp(time, 0, FLASH);
            // For example, life 23 gives crumble 20, and at time 13 half the body is left.
            float left = 1 - Draw.clamp01((time - FLASH) / crumble); // fraction of the body left

            if (left > 0) { // the glowing shell
                // This stamp is shared by every effect, and Pillar.column reads it to dim its
                // white core while any dissolve shell is on screen.
                lastErase = System.nanoTime();
                // fades in over the first tick and out near the end
                float sil = 0.9f * Math.min(1, Draw.ramp(time, 0, 1))
                        * Draw.ramp(left, 0, 0.15f);
                d.add(Tex.GLOW).upright(feet.x, feet.y - 0.1 * h, feet.z,
                        (w * 0.65f + 0.2f) * 1.3f, h * 1.3f * Math.max(0.1f, left),
                        Tex.FULL, Draw.argb(sil, HOLY_WHITE));
            }
            if (flash > 0) { // opening flash
                d.add(Tex.GLOW).upright(feet.x, feet.y - 0.15 * h, feet.z,
                        w * 1.1f + 0.4f, h * 1.3f, Tex.FULL,
                        Draw.argb(0.85f * flash, HOLY_WHITE));
                d.top(Tex.FLARE).sprite(feet.add(0, h * 0.6, 0), (w + h) * 0.9f * flash,
                        0, Draw.argb(0.6f * flash, WHITE));
            }
            if (left > 0 && left < 1) { // the sweeping front
                Vec3 front = feet.add(0, h * left, 0);
                float r = w * 0.75f + 0.1f;
                float a = Draw.ramp(left, 0, 0.08f);
                d.add(Tex.RING_SOFT).disc(front, Draw.UP, r, time * 0.2f, Tex.FULL,
                        Draw.argb(0.8f * a, HOLY_WHITE));
                d.add(Tex.GLOW).disc(front, Draw.UP, r * 1.8f, 0, Tex.FULL,
                        Draw.argb(0.35f * a, PALE_GOLD));
                d.add(Tex.GLOW).sprite(front, r * 2.2f, 0, Draw.argb(0.3f * a, PALE_GOLD));
            }

            for (int i = 0; i < MOTES; i++) {
                // a mote appears when the front passes its height and lives for RISE ticks
                float yf = rand(i, 1);
                // A mote with height fraction yf is born when left equals yf, which is exactly
                // when the front at h * left passes its height. With yf = 1 it is born at FLASH,
                // and with yf = 0 at FLASH + crumble.
                float age = time - FLASH - (1 - yf) * crumble;
                if (age < 0 || age > RISE) continue;
                float f = age / RISE;
                float ang = rand(i, 2) * Mth.TWO_PI;
                float out = w * (0.2f + 0.35f * rand(i, 6)) ;
                float swirl = ang + age * 0.12f * (rand(i, 7) < 0.5f ? 1 : -1);
                Vec3 p = feet.add(Mth.cos(swirl) * out * (1 + 0.6f * f),
                        yf * h + age * 0.08f + age * age * 0.012f, // accelerating lift
                        Mth.sin(swirl) * out * (1 + 0.6f * f));
                float sz = (0.07f + 0.07f * rand(i, 5)) * (1 - 0.6f * f);
                // Motes fade in over 1.5 ticks and fade out quadratically toward the end of RISE.
                float alpha = Draw.ramp(age, 0, 1.5f) * (1 - f * f);
                d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW)
                        .sprite(p, sz, age * 0.1f,
                                Draw.argb(alpha, i % 2 == 0 ? HOLY_WHITE : PALE_GOLD));
            }
        }
    }
}
