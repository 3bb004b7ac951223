package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Erase;
import com.pelvanor.tempest.client.vfx.Glyphs;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Arrays;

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

/** The disintegration family: the cast chant, the column of light, and the target dissolving. */
final class DisintegrationFx {
    private DisintegrationFx() {
    }

    /** Warm near-white. */
    static final int HOLY_WHITE = 0xFFFBD6;
    /** Hot pale gold. */
    static final int PALE_GOLD = 0xFCE39A;
    static final int WHITE = 0xFFFFFF;
    /** Light colour of the circle glow and the cage; the same value as {@link #PALE_GOLD}. */
    static final int CIRCLE_LIGHT = 0xFCE39A;
    /** Warm wash laid over the strokes at night. */
    static final int RICH = 0xFFE7A8;
    /** Deep amber. */
    static final int AMBER = 0x5A3806;
    /** The wide pillar wall by day - dark gold, so it reads against the sky. */
    static final int BRONZE = 0x7A4C0C;

    // -- the gold stroke, and the dark under-stroke that holds its shape against a bright sky ---------
    static final int GOLD_LINE = 0xCCA657;
    static final int GOLD_UNDER = 0x2A1800;

    // -- the most recent erase: when it began, when it last ran, and the height span it covered; the
    // pillar dips around that span while it lasts.
    static long lastErase;
    static long eraseSince;
    static double eraseLo, eraseHi;

    /** Column brightness left inside the erased span. */
    private static final float DIP = 0.25F;
    /** Padding added around the erased span. */
    private static final float DIP_PAD = 0.5F;
    /** Fade length at either edge of the dip. */
    private static final float DIP_EDGE = 0.75F;
    private static final float LAYERS[] = { 1.2F, 4.0F, 7.0F, 10.0F };
    private static final float LAYER_R = 6F;
    private static final float SKY_R = 22F;
    /** Screen darkening colour for the chant and the pillar. */
    private static final int GLOOM = 0x0B1430;

    private static final float TAU = Mth.TWO_PI;

    // -- shared pieces ------------------------------------------------------------------------------

    /** How bright the sky is right now, 0 = black night .. 1 = midday. */
    static float daylight(@Nullable ClientLevel level) {
        // getSkyDarken is scaled so 11 or more gives full night (0). With no level the sky counts
        // as midday.
        return level == null ? 1 : 1 - Mth.clamp(level.getSkyDarken() / 11F, 0, 1);
    }

    private static float smooth(float t) {
        t = Draw.clamp01(t);
        // Smoothstep on the clamped input: 0 → 0, 0.5 → 0.5, 1 → 1, with flat ends.
        return t * t * (3 - 2 * t);
    }

    /**
     * One disc stroked gold, with a warm wash added at night and a hot white copy once {@code alpha}
     * passes 1.
     */
    private static void goldDisc(Draw d, Tex tex, Vec3 c, Vec3 n, float r, float spin, float alpha,
            float day) {
        Mesh m = d.add(tex);
        m.disc(c, n, r, spin, Tex.FULL, Draw.argb(Math.min(1, alpha), GOLD_LINE));
        if (day < 0.99F) {
            m.disc(c, n, r, spin, Tex.FULL,
                    Draw.argb(0.4F * (1 - day) * Math.min(1, alpha), RICH));
        }
        // Alpha above 1 drives the white copy. For example, 1.5 draws the gold at full and the
        // white at 0.5.
        if (alpha > 1) {
            m.disc(c, n, r, spin, Tex.FULL, Draw.argb(Math.min(1, alpha - 1), HOLY_WHITE));
        }
    }

    /**
     * The laid casting circle: a daylight under-stroke, the gold stroke, and a soft glow that takes over
     * at night.
     */
    static void holyCircle(Draw d, Vec3 c, Vec3 n, float r, float spin, float alpha, float day) {
        // Near-zero alpha or radius draws nothing. Callers pass raw easing results, which may be
        // zero or negative.
        if (alpha <= 0.004F || r <= 0.01F) {
            return;
        }
        if (day > 0.01F) {
            d.alpha(Tex.CIRCLE_HOLY).disc(c, n, r, spin, Tex.FULL,
                    Draw.argb(0.9F * day * Math.min(1, alpha), GOLD_UNDER));
        }
        goldDisc(d, Tex.CIRCLE_HOLY, c, n, r, spin, alpha, day);
        if (day < 0.99F) {
            d.add(Tex.GLOW).disc(c, n, r * 1.05F, 0, Tex.FULL,
                    Draw.argb(0.12F * (1 - day) * Math.min(1, alpha), CIRCLE_LIGHT));
        }
    }

    /** The halo sigil, laid like {@link #holyCircle}: a daylight under-stroke, then the gold stroke. */
    static void halo(Draw d, Vec3 c, Vec3 n, float r, float spin, float alpha, float day) {
        if (alpha <= 0.004F || r <= 0.01F) {
            return;
        }
        if (day > 0.01F) {
            d.alpha(Tex.HALO).disc(c, n, r, spin, Tex.FULL,
                    Draw.argb(0.9F * day * Math.min(1, alpha), GOLD_UNDER));
        }
        goldDisc(d, Tex.HALO, c, n, r, spin, alpha, day);
    }

    /**
     * A rune band laid as a flat ring between {@code r0} and {@code r1}, repeated so the runes keep their
     * proportions. Daylight gets the under-stroke, night a warm wash over the gold.
     */
    static void runeRing(Draw d, Vec3 c, Vec3 n, float r0, float r1, float spin, float alpha,
            float day) {
        if (alpha <= 0.004F || r1 - r0 <= 0.01F) {
            return;
        }
        alpha = Math.min(1, alpha);
        // The repeat count is the mean circumference divided by 8 band widths, with at least 3.
        // For example, r0 = 11.22 and r1 = 12.1 give π × 23.32 / 7.04 ≈ 10.4, rounded to 10.
        float rep = Math.max(3, Math.round(Mth.PI * (r0 + r1) / (8F * (r1 - r0))));
        if (day > 0.01F) {
            int under = Draw.argb(0.9F * day * alpha, GOLD_UNDER);
            d.alpha(Tex.RUNE_BAND).ring(c, n, r0, r1, 96, 0, rep, spin, under, under);
        }
        Mesh m = d.add(Tex.RUNE_BAND);
        int light = Draw.argb(alpha, GOLD_LINE);
        m.ring(c, n, r0, r1, 96, 0, rep, spin, light, light);
        if (day < 0.99F) {
            // night: a warm wash over the stroke
            int rich = Draw.argb(0.4F * (1 - day) * alpha, RICH);
            m.ring(c, n, r0, r1, 96, 0, rep, spin, rich, rich);
        }
    }

    /**
     * One of the four layer circles, at layer height {@code i}. The plane tilts slightly toward the
     * camera, alternating direction and spin per layer, with a glyph band around it.
     */
    static void layer(Draw d, Vec3 target, int i, float r, float spin, float alpha, float day) {
        if (r <= 0.01F || alpha <= 0.004F) {
            return;
        }
        Vec3 at = target.add(0, LAYERS[i], 0);
        // Each layer turns 25% faster than the one below, and alternate layers turn the other way.
        float sp = spin * (1 + 0.25F * i) * (i % 2 == 0 ? 1 : -1);
        double hx = d.camX - at.x, hz = d.camZ - at.z;
        double hl = Math.sqrt(hx * hx + hz * hz);
        float tilt = 0.14F * (i % 2 == 0 ? 1 : -1);
        // The normal leans toward the camera horizontally. When the camera is right above the
        // centre, hx and hz cannot be normalised, so the layer lies flat.
        Vec3 n = hl < 1.0e-3 ? Draw.UP : new Vec3(hx / hl * tilt, 1, hz / hl * tilt).normalize();
        holyCircle(d, at, n, r, sp, alpha, day);
        // The glyph band counter-turns at half the circle's speed.
        Glyphs.band(d, at, n, r * 1.03F, 0.4F, -sp * 0.5F, GOLD_LINE, 0.8F * Math.min(1, alpha), day);
    }

    /** Six stroked uprights joining the layers, a touch wide of them so they frame the column. */
    static void cage(Draw d, Vec3 target, float r, float spin, float alpha) {
        if (alpha <= 0.004F || r <= 0.01F) {
            return;
        }
        for (int k = 0; k < 6; k++) {
            float ang = spin * 0.5F + k * TAU / 6;
            double x = Mth.cos(ang) * r * 1.03, z = Mth.sin(ang) * r * 1.03;
            Vec3 lo = target.add(x, LAYERS[0], z);
            Vec3 hi = target.add(x, LAYERS[LAYERS.length - 1], z);
            d.add(Tex.BEAM_GLOW).line(lo, hi, 0.1F, Tex.FULL, false,
                    Draw.argb(0.35F * alpha, CIRCLE_LIGHT), Draw.argb(0.35F * alpha, CIRCLE_LIGHT));
            d.add(Tex.BEAM_CORE).line(lo, hi, 0.02F, Tex.FULL, false,
                    Draw.argb(0.9F * alpha, HOLY_WHITE), Draw.argb(0.9F * alpha, HOLY_WHITE));
        }
    }

    /**
     * The circle high above the target, flat to the sky: the daylight under-stroke and the gold
     * stroke, as in {@link #holyCircle}.
     */
    static void skyCircle(Draw d, Vec3 at, float r, float spin, float alpha, float day) {
        if (r <= 0.01F || alpha <= 0.004F) {
            return;
        }
        if (day > 0.01F) {
            d.alpha(Tex.CIRCLE_HOLY).disc(at, Draw.UP, r, spin, Tex.FULL,
                    Draw.argb(0.9F * day * Math.min(1, alpha), GOLD_UNDER));
        }
        goldDisc(d, Tex.CIRCLE_HOLY, at, Draw.UP, r, spin, alpha, day);
    }

    /**
     * The spot the caster is looking at: the nearest living entity along the view ray, otherwise the
     * ground under the point where the ray ends.
     */
    static Vec3 aimPoint(Entity caster, float partialTick) {
        Level level = caster.level();
        // Both the view ray and the drop to the ground reach at most 64 blocks.
        double range = 64.0D;
        Vec3 eye = caster.getEyePosition(partialTick);
        Vec3 far = eye.add(caster.getViewVector(partialTick).scale(range));
        BlockHitResult block = level.clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        // the nearest living entity whose slightly grown box the ray passes through
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        // The search box is grown by 1.6 so it still holds entities whose 0.6-grown box reaches
        // the ray from outside the eye-to-end box.
        for (Entity e : level.getEntities(caster, new AABB(eye, end).inflate(1.6), x ->
                x instanceof LivingEntity living && living.isAlive()
                        && !(x instanceof ArmorStand)
                        && !x.isSpectator()
                        && !(x instanceof Player pl && pl.isCreative()))) {
            AABB box = e.getBoundingBox().inflate(0.6);
            // An entity counts if the ray crosses its grown box, or if the eye is already inside
            // that box. In that case clip finds no entry point.
            if (!box.clip(eye, end).isEmpty() || box.contains(eye)) {
                // Nearest by squared distance from the eye; the square keeps the same order
                // without a root.
                double dd = e.distanceToSqr(eye);
                if (dd < bestDist) { bestDist = dd; best = e; }
            }
        }
        if (best != null) {
            return best.getPosition(partialTick);
        }
        // With no entity hit, drops from 0.2 above the ray end by up to 64 blocks to land on the
        // ground. A miss keeps the ray end, which may be in the air.
        BlockHitResult down = level.clip(new ClipContext(end.add(0, 0.2, 0), end.add(0, -range, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return down.getType() == HitResult.Type.MISS ? end : down.getLocation();
    }

    /**
     * The chant: circles under the caster and at the aim, a seal traced at the caster's hands, then the
     * four layers, the cage and the sky circle building up as the cast completes.
     */
    static final class Chant extends Effect {
        /** Total chant length in ticks. */
        private final float length;
        /** Ticks already chanted when the cue arrived. */
        private final float chanted;
        private Vec3 aim, aimPrev;
        /** Consecutive ticks the caster entity has been gone - the owner-gone check needs a debounce. */
        private int missing;
        /** The darkened air around the chant, and the caster's own vignette. */
        private Screen.Pulse gloom, glow;

        Chant(Vfx.CueS2C c) {
            super(c);
            // At least 1, so the progress division in update and render never divides by zero.
            this.length = Math.max(1, param);
            this.chanted = size;
            // start the aim one step along the cue's direction
            this.aim = pos.add(dir);
            this.aimPrev = aim;
        }

        @Override
        protected boolean fadesOnEnd() {
            return true;
        }

        @Override
        protected void update() {
            Entity caster = entity();
            if (caster == null) {
                // a few missing ticks are tolerated before the caster counts as gone
                if (++missing > 4 && endedAt < 0) {
                    endedAt = age;
                }
            } else {
                missing = 0;
            }
            // aimPrev must take the old aim before it moves, so render can interpolate between the
            // two.
            aimPrev = aim;
            Entity foe = target();
            if (foe != null && endedAt < 0) {
                // follow the target
                aim = aim.lerp(foe.position(), 0.5D);
            } else if (caster != null && endedAt < 0) {
                // hand-cast: aim at whatever the caster is looking at
                aim = aim.lerp(aimPoint(caster, 1F), 0.5D);
            }
            float p = Draw.clamp01((chanted + age) / length);
            if (endedAt < 0) {
                // Built once per chant. Its strength is refreshed every tick with keep(4), and it
                // is released once the chant ends.
                if (gloom == null) {
                    Vec3 from = caster != null ? caster.position() : pos;
                    float reach = (float) from.distanceTo(aim) * 0.5F + 48F;
                    // darken the air between the caster and the aim for the whole chant
                    gloom = Screen.gloom(GLOOM).at(from.lerp(aim, 0.5D), reach)
                            .time(10, 4, 30).play();
                }
                // stronger by day, eased in with the chant
                float day = DisintegrationFx.daylight(level);
                gloom.strength((0.6F * day + 0.45F * (1F - day)) * Draw.easeInOut(p))
                        .keep(4);
                // the caster also gets a vignette, growing with the chant
                Entity viewer = Minecraft.getInstance().getCameraEntity();
                // The vignette is only for the player whose camera is on the caster.
                if (viewer != null && viewer.getId() == entityId) {
                    if (glow == null) {
                        glow = Screen.vignette(GLOOM).time(10, 4, 12).play();
                    }
                    glow.strength((0.35F * p)).keep(4);
                }
            } else {
                if (gloom != null) gloom.release();
                if (glow != null) { glow.release(); }
            }
        }

        @Override
        protected void render(Draw d) {
            float fade = ending(d);
            if (fade <= 0.004F) {
                return;
            }
            float time = time(d);
            float ticks = chanted + time;
            float p = Draw.clamp01(ticks / length);
            // turn per tick
            float spin = ticks * 0.045F;
            float day = daylight(level);
            // once the chant is full, the circles pulse while they wait
            float a = fade * (p >= 1 ? 0.85F + 0.15F * Mth.sin(ticks * 0.35F) : 1);
            Entity caster = entity();
            Vec3 target = aimPrev.lerp(aim, d.partialTick);
            Vec3 feet = feet(caster, d, pos);
            // -- the ground under the caster ------------------------------------------------------------
            holyCircle(d, feet.add(0, 0.05, 0), Draw.UP, 2.5F * Draw.easeOutBack(p * 4F), spin, 0.85F * a, day);
            halo(d, feet.add(0, 0.08, 0), Draw.UP, 3.3F * Draw.easeOutBack(p * 3F), -spin * 2F, 0.75F * a, day);
            // -- the seal, traced at the caster's hands early in the chant -------------------------------
            if (caster != null && p < 0.56F) {
                seal(d, caster, target, p, ticks, a);
            }
            // -- the field at the aim: the ground circle, its rune ring and the halo ---------------------
            float g = 11F * Draw.easeOut((p - 0.38F) * 1.8F);
            holyCircle(d, target.add(0, 0.05, 0), Draw.UP, g, -spin, 0.95F * a, day);
            runeRing(d, target.add(0, 0.07, 0), Draw.UP, g * 1.02F, g * 1.1F, spin * 0.5F, 0.85F * a, day);
            halo(d, target.add(0, 0.1, 0), Draw.UP, 13.5F * Draw.easeOut((p - 0.45F) * 1.8F), spin * 1.5F, 0.8F * a, day);
            // -- the four layers, the cage, and the sky circle ------------------------------------------
            for (int i = 0; i < LAYERS.length; i++) {
                // Staggered: layer i's easing argument runs from 0 at p = 0.42 + 0.1 i to 1 just
                // 0.18 later. Layer 0 grows over 0.42..0.60 and layer 3 over 0.72..0.90.
                layer(d, target, i, LAYER_R * Draw.easeOutBack((p - 0.42F - 0.1F * i) / 0.18F), spin,
                        0.95F * a, day);
            }
            cage(d, target, LAYER_R, spin, 0.8F * a * Draw.ramp(p, 0.75F, 0.95F));
            skyCircle(d, target.add(0, 38, 0), SKY_R * Draw.easeOut((p - 0.5F) / 0.4F),
                    spin * 0.5F, (0.35F * day + 0.6F * (1F - day)) * a, day);
            // -- motes rising off the field as the chant completes --------------------------------------
            float gather = Draw.ramp(p, 0.4F, 1F) * fade;
            if (gather > 0.004F && g > 0.5F) {
                Paint.stream(time, 0.3F, 30F, life, (i, f, age) -> {
                    float ang = rand(i, 1) * TAU;
                    // spawned across the field, drawing in toward the centre as they rise
                    float dist = g * 0.9F * Mth.sqrt(rand(i, 2)) * (1F - 0.3F * f);
                    Vec3 m = target.add(Mth.cos(ang) * dist, 0.2 + f * f * (8 + 10 * rand(i, 3)),
                            Mth.sin(ang) * dist);
                    d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW).sprite(m,
                            i % 3 == 0 ? 0.2F : 0.13F, age * 0.05F,
                            Draw.argb(Draw.hump(f) * gather, i % 2 == 0 ? PALE_GOLD : HOLY_WHITE));
                });
            }
        }

        /**
         * A seal held out in front of the caster's hands: a circle traced round, then two triangles, then
         * a fill; afterwards it grows and flies to the second layer over the aim, fading as it goes.
         */
        private void seal(Draw d, Entity caster, Vec3 target, float p, float ticks, float a) {
            Vec3 view = caster.getViewVector(d.partialTick);
            Vec3 toHand = view.cross(Draw.UP);
            // Looking straight up or down makes the cross product vanish. The hands then get no
            // sideways offset.
            toHand = toHand.lengthSqr() < 1.0e-6 ? Vec3.ZERO : toHand.normalize();
            Vec3 hands = caster.getEyePosition(d.partialTick).add(view.scale(1.6)).add(toHand.scale(0.35))
                    .add(0, -0.55, 0);
            float trace = Draw.ramp(p, 0F, 0.4F);
            // then the seal flies to the aim
            float fly = Draw.easeIn(Draw.ramp(p, 0.4F, 0.55F));
            Vec3 c = hands.lerp(target.add(0, LAYERS[1], 0), fly);
            // Grows from 0.32 to 13 times that, 4.16, by the end of the flight. The stroke width
            // grows by the same factor.
            float r = 0.32F * (1 + 12F * fly);
            // fades out as it flies
            float alpha = a * (1 - fly);
            if (alpha <= 0.004F) {
                return;
            }
            Vec3 n = view.scale(-1);
            Vec3 e1 = n.cross(Draw.UP);
            // Falls back to the x axis when the seal faces straight up or down and the cross
            // product vanishes.
            e1 = e1.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : e1.normalize();
            Vec3 e2 = e1.cross(n).normalize();
            float w = 0.006F * (1 + 12F * fly);
            // The circle is traced over the first 35% of the trace, starting at the top (HALF_PI),
            // in 32 segments.
            float round = Draw.ramp(trace, 0F, 0.35F);
            int segs = 32;
            int shown = Mth.floor(segs * round);
            for (int k = 0; k < shown; k++) {
                stroke(d, onCircle(c, e1, e2, r, TAU * k / segs + Mth.HALF_PI),
                        onCircle(c, e1, e2, r, TAU * (k + 1) / segs + Mth.HALF_PI), w, alpha);
            }
            // then the two triangles, one side after another
            Vec3 fingertip = onCircle(c, e1, e2, r, TAU * round + Mth.HALF_PI);
            // Six sides over trace 0.35..0.8. The side at index floor(lines) is drawn part way,
            // and its end is the fingertip.
            float lines = Draw.ramp(trace, 0.35F, 0.8F) * 6;
            for (int k = 0; k < 6 && k < lines; k++) {
                int tri = k / 3;
                int side = k % 3;
                // The second triangle is turned by a sixth of a turn; each side spans a third of a
                // turn.
                float a0 = Mth.HALF_PI + tri * Mth.PI / 3 + side * TAU / 3;
                float a1 = a0 + 2F * Mth.PI / 3;
                Vec3 from = onCircle(c, e1, e2, r * 0.9F, a0);
                Vec3 to = onCircle(c, e1, e2, r * 0.9F, a1);
                fingertip = from.lerp(to, Math.min(1F, lines - k));
                stroke(d, from, fingertip, w, alpha);
            }
            // the disc fills in behind the lines; the fingertip glows while it is still tracing
            float fill = Draw.ramp(trace, 0.3F, 1F);
            if (fill > 0) {
                d.add(Tex.CIRCLE_HOLY).disc(c, n, r, ticks * 0.02F, Tex.FULL,
                        Draw.argb(0.75F * fill * alpha, PALE_GOLD));
            }
            // The fingertip glows only while still tracing and before the flight begins.
            if (trace < 0.8F && fly <= 0f) {
                d.add(Tex.GLOW).sprite(fingertip, 0.06F, 0,
                        Draw.argb(0.8F * alpha, HOLY_WHITE));
            }
        }

        private static Vec3 onCircle(Vec3 c, Vec3 e1, Vec3 e2, float r, float ang) {
            return c.add(e1.scale(Mth.cos(ang) * r)).add(e2.scale(Mth.sin(ang) * r));
        }

        private static void stroke(Draw d, Vec3 a, Vec3 b, float halfW, float alpha) {
            d.add(Tex.BEAM_CORE).line(a, b, halfW, Tex.FULL, false,
                    Draw.argb(alpha, PALE_GOLD), Draw.argb(alpha, PALE_GOLD));
            d.add(Tex.BEAM_GLOW).line(a, b, halfW * 5F, Tex.FULL, false,
                    Draw.argb(0.6F * alpha, PALE_GOLD), Draw.argb(0.6F * alpha, PALE_GOLD));
        }
    }

    /** Two stacked holy circles, the upper one smaller and counter-turning, with a rune ring just outside. */
    static void crown(Draw d, Vec3 at, float r, float spin, float alpha, float day) {
        if (r <= 0.01F || alpha <= 0.004F) {
            return;
        }
        holyCircle(d, at, Draw.UP, r, spin, alpha, day);
        // The upper circle is 8/13 of the lower one's radius.
        holyCircle(d, at.add(0, 0.15, 0), Draw.UP, r * 8F / 13F, -spin * 1.6F, 0.85F * alpha, day);
        // the rune ring, just outside
        runeRing(d, at.add(0, 0.05, 0), Draw.UP, r * 1.015F, r * 1.077F, spin * 0.5F, 0.85F * alpha, day);
    }

    // =================================================================================================
    // THE PILLAR - light descending, the target erased, the light departing upward
    // =================================================================================================

    /**
     * The column. It charges until {@link #CHARGE}, strikes at {@link #DESCEND}, holds until
     * {@link #FADE_START}, then withdraws upward and fades out by {@link #DURATION}.
     */
    static final class Pillar extends Effect {
        private static final int CHARGE = 14;
        private static final int DESCEND = 16;
        private static final int FADE_START = 90;
        private static final int DURATION = 170;
        // -- the rune bands scrolling up the column: offset outward, speed, and starting phase ---------
        private static final float[] BAND_OUT = { 0.3F, 0.7F, 1.1F };
        private static final float[] BAND_SPEED = { 0.35F, 0.5F, 0.8F };
        private static final float[] BAND_PHASE = { 0.0F, 0.37F, 0.71F };

        private final float radius;
        private final float height;
        /**
         * spin and spinPrev start equal, so the first interpolated frame does not jump.
         */
        private float spin = 2.7F;
        private float spinPrev = 2.7F;
        private Screen.Pulse gloom;
        private static final int SHARDS = 10;
        private static final int RAIN = 26;

        Pillar(Vfx.CueS2C c) {
            super(c);
            // A non-positive size or param falls back to a 4-block radius and a 38-block height.
            radius = size > 0 ? size : 4F;
            height = param > 0 ? param : 38F;
        }

        /** Full until {@link #FADE_START}, then eased out to nothing by {@link #DURATION}. */
        private static float hold(float t) {
            // The literals are FADE_START (90) and DURATION - FADE_START (80). They must be
            // changed together with those constants. For example, t = 130 gives 1 - smooth(0.5) =
            // 0.5.
            return 1 - DisintegrationFx.smooth((t - 90F) / 80F);
        }

        private static float charge(float t) {
            // Rises from 0 at t = 0 to 1 at CHARGE (14), holds until DESCEND (16), and falls back
            // to 0 by tick 24.
            return Draw.ramp(t, 0, 14F) * (1 - Draw.ramp(t, 16F, 24F));
        }

        @Override
        protected void update() {
            spinPrev = spin;
            // The base turn of 0.045 per tick slows to a quarter as the column fades and triples
            // at the charge peak.
            spin += 0.045F * (0.25F + 0.75F * hold(age)) * (1 + 2F * charge(age));
            if (gloom == null) {
                Entity caster = entity();
                Vec3 from = caster != null ? caster.position() : pos;
                float day = DisintegrationFx.daylight(level);
                // Built once. Its strength is fixed from the daylight at that moment.
                gloom = Screen.gloom(GLOOM).at(from.lerp(foot(), 0.5D),
                                (float) from.distanceTo(foot()) * 0.5F + 48F)
                        .strength(0.6F * day + 0.45F * (1F - day)).time(2, 90, 40).play();
            }
            // These fire on the single tick age equals CHARGE. The strike effects below fire
            // likewise on the single tick at DESCEND.
            if (age == CHARGE) {
                Screen.flash(PALE_GOLD).at(foot(), 48F).strength(0.35F).time(0, 1, 0).play();
                Shake.add(foot(), 0.6F, 6);
                HitStop.freezeAll(1);
            }
            if (age == DESCEND) {
                // the strike: invert, white flash, a short zoom, chroma, radial blur, speed lines, a burst
                Screen.invert().at(foot(), 64F).time(0, 1, 0).play();
                Screen.flash(WHITE).at(foot(), 64F).strength(0.85F).after(1).time(0, 1, 0).play();
                Screen.fov(-6F).at(foot(), 64F).time(1, 0, 8).play();
                Screen.chroma(0.45F).at(foot(), 64F).time(0, 2, 0).play();
                Screen.radial(0.35F).at(foot(), 64F).time(0, 2, 0).play();
                Screen.lines(0).at(foot(), 64F).strength(0.8F).time(0, 4, 6).play();
                Screen.burst(HOLY_WHITE).at(foot(), 64F).strength(0.6F).after(2).time(0, 1, 0).play();
                HitStop.freezeAll(4);
                Shake.add(foot(), 2.2F, 22);
                Shake.kick(foot(), new Vec3(0, -1, 0), 3F, 10);
                EpicA.linger(foot(), radius, 2F, seed).aftershock(PALE_GOLD, 0.75F).play();
            }
            // Fires 20 ticks after FADE_START, while the column withdraws.
            if (age == 110) {
                // lingering cracks and motes while the column withdraws
                EpicA.linger(foot(), radius * 0.9F, 8F, seed + 1).cracks(Tex.GLOW, PALE_GOLD, 0.35F)
                        .motes(Tex.SPARKLE, true, HOLY_WHITE, 18, 0.10F, 0.07F, 0.85F).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            float s = Mth.lerp(d.partialTick, spinPrev, spin);
            float hold = hold(t);
            float gone = 1 - hold;
            if (hold <= 0.004F) {
                return;
            }
            float day = DisintegrationFx.daylight(level);
            Vec3 c = foot();
            float charge = charge(t);
            boolean struck = t >= DESCEND;
            float fall = Draw.easeIn(Draw.ramp(t, CHARGE, DESCEND));
            float since = Math.max(0, t - DESCEND);
            // the column falls from the sky to the foot at the strike, then withdraws upward and narrows
            float withdraw = DisintegrationFx.smooth((t - 90F) / 60F);
            // Before the strike fall is 0, so bottom equals height and the column is not drawn. At
            // DESCEND fall is 1 and bottom is 0. For example, at t = 120 with height 38, withdraw
            // is 0.5 and bottom is 19.
            float bottom = Math.min(height, height * (1 - fall) + height * withdraw);
            float r = radius * (1 - 0.7F * withdraw);
            // -- how far the sky circle has opened out after the strike --------------------------------
            float leave = struck ? Draw.easeOut(Draw.ramp(since, 0, 10F)) : 0;

            // -- the sky circle, widening and fading once the light has left it ------------------------
            float skyA = (0.35F * day + 0.6F * (1 - day)) * hold * (1 + 0.6F * charge)
                    * (1 - Draw.ramp(since, 0F, 6F));
            if (skyA > 0.004F) {
                skyCircle(d, c.add(0, height, 0), Mth.lerp(leave, SKY_R, 60F), s * 0.5F, skyA, day);
            }

            // -- the field at the foot: the ground circle, its rune ring and the halo. The flare is a
            // short beat answering the strike, gone within eight ticks
            float flare = struck ? 1F - Draw.ramp(since, 0F, 8F) : 0;
            // Grows slightly once the fade begins (gone) and settles from 85% to full size over
            // the first 6 ticks.
            float g = 13F * (1 + 0.1F * gone) * (0.85F + 0.15F * Draw.easeOutBack(t / 6F));
            holyCircle(d, c.add(0, 0.05, 0), Draw.UP, g, -s,
                    0.95F * hold * (1 + 0.5F * flare + 0.2F * charge), day);
            runeRing(d, c.add(0, 0.07, 0), Draw.UP, g * 1.02F, g * 1.1F, s * 0.5F, 0.85F * hold, day);
            halo(d, c.add(0, 0.1, 0), Draw.UP, 15.5F * (1 + 0.2F * gone), s * 1.5F, 0.8F * hold, day);

            // -- the four layer circles: they settle in just before the charge peaks, widen to the
            // column at the strike, and shatter once the fade begins
            float lock = Draw.ramp(t, CHARGE - 3F, CHARGE);
            float shatter = Draw.ramp(t, FADE_START, FADE_START + 2F);
            for (int i = 0; i < LAYERS.length; i++) {
                // Equals LAYER_R both before the lock (0) and once it is complete (1). Only the
                // easing's overshoot changes the size in between.
                float lr = LAYER_R * (1 + 0.12F * (1 - Draw.easeOutBack(lock)) * lock);
                if (struck) {
                    // after the strike the layers widen out to the column
                    lr = Mth.lerp(Draw.easeOut(Draw.ramp(since, 0F, 4F)), LAYER_R, Math.max(r, radius) + 0.05F);
                }
                // a brief flash across the charge peak
                float flashUp = Draw.window(t, CHARGE - 1F, CHARGE, CHARGE + 1F, CHARGE + 2F);
                layer(d, c, i, lr, s, hold * (1 - shatter) * (0.95F + 0.4F * charge)
                        * (struck ? 0.8F : 1) * (1 + flashUp), day);
                // a sharp ring closing in on each layer as the charge locks
                float ring = Draw.window(t, CHARGE - 2.5F, CHARGE - 1.5F, CHARGE, CHARGE + 1F);
                if (ring > 0.004F) {
                    // The ring closes from 7.5 blocks onto the layer radius over the 2.5 ticks
                    // before CHARGE.
                    float rr = Mth.lerp(Draw.easeIn(Draw.ramp(t, CHARGE - 2.5F, CHARGE)), 7.5F, LAYER_R);
                    d.add(Tex.RING_SHARP).flat(c.add(0, LAYERS[i], 0), rr, 0, Draw.argb(0.9F * ring * hold, HOLY_WHITE));
                }
            }
            // The cage is drawn only before the strike.
            if (!struck) {
                cage(d, c, LAYER_R, s, 0.8F * hold);
            }

            // -- the layers breaking into drifting shards once the fade begins -------------------------
            if (t > 90F) {
                shards(d, c, t - 90F, Math.max(r, radius) + 0.05F, s, day);
            }

            // -- light raining down the column around the strike ---------------------------------------
            if (t >= CHARGE - 1F && since < 3F) {
                rain(d, c, t, since);
            }

            // -- a thin flickering guide beam from the sky circle to the foot while it charges ---------
            if (!struck && t > CHARGE - 10F) {
                float flick = 0.4F + 0.3F * Draw.noise(seed, t * 2.5F);
                float k = Draw.ramp(t, CHARGE - 10F, CHARGE - 6F) * (1 - fall);
                d.add(Tex.BEAM_CORE).line(c.add(0, height, 0), c, 0.04F, Tex.FULL, false,
                        Draw.argb(flick * k, HOLY_WHITE), Draw.argb(flick * k, HOLY_WHITE));
                d.add(Tex.BEAM_GLOW).line(c.add(0, height, 0), c, 0.25F, Tex.FULL, false,
                        Draw.argb(0.3F * flick * k, PALE_GOLD), Draw.argb(0.3F * flick * k, PALE_GOLD));
            }

            // -- the column itself, dipping around the most recent erase --------------------------------
            updateDip(c);
            // Skipped while the column sits at the top, before the strike and at the end of the
            // withdrawal.
            if (bottom < height - 0.05F) {
                column(d, c, bottom, r, t, since, struck, hold, day);
            }

            // -- the strike at the foot: flash, closing ring, shell and spray --------------------------
            if (struck) {
                contain(d, c, since, hold);
            }

            // -- the rune bands scrolling up the column -------------------------------------------------
            bands(d, c, t, s, bottom, r, hold, day);

            // -- motes rising up the column after the strike --------------------------------------------
            if (struck) {
                motes(d, c, since, r, hold);
            }
        }

        // -- the erase dip: the column dims around the span the latest erase covered ------------------

        /** 0..1, how strongly the column dips around the erased span. */
        private float dipK;
        /** The padded erased span, relative to the foot. */
        private float dipLo, dipHi;
        /** The foot of the column, moved off the face it sits on; resolved once the level is known. */
        private @Nullable Vec3 foot;
        private @Nullable Ending footEnd;

        private Vec3 foot() {
            // Computed once, when the level is first present. Until then the cue position is used.
            if (foot == null && level != null) {
                foot = SlimeFx.offFace(level, pos, 0.5F);
            }
            return foot == null ? pos : foot;
        }

        private Ending footEnd() {
            if (footEnd == null) {
                footEnd = level == null ? Ending.air(foot()) : Ending.find(level, foot(), null);
            }
            return footEnd;
        }

        /**
         * Reads the shared erase state: the dip eases in after the erase starts and eases out shortly after
         * it stops, over the erased span padded on both sides.
         */
        private void updateDip(Vec3 c) {
            // Timing is measured in real nanoseconds, not game ticks, so it matches what Dissolve
            // records from its render calls.
            long now = System.nanoTime();
            // The dip eases in over 100 ms from the start of the erase span.
            float in = Draw.clamp01((now - DisintegrationFx.eraseSince) / 100_000_000F);
            // Holds for 50 ms after the latest erase, then eases out over 150 ms.
            float out = 1 - Draw.clamp01((now - DisintegrationFx.lastErase - 50_000_000L) / 150_000_000F);
            // A lastErase of 0 means no erase has been recorded, so there is no dip.
            dipK = DisintegrationFx.lastErase == 0 ? 0 : in * out;
            // Stored relative to the foot, padded by DIP_PAD, because the column and the motes
            // pass heights above the foot into dip.
            dipLo = (float) (DisintegrationFx.eraseLo - c.y) - DIP_PAD;
            dipHi = (float) (DisintegrationFx.eraseHi - c.y) + DIP_PAD;
        }

        /** 1 = solid, {@link #DIP} = inside the cleared span at full strength. */
        private float dip(float h) {
            if (dipK <= 0) {
                return 1;
            }
            // w is 1 inside the padded span and ramps to 0 over DIP_EDGE outside it. At full dipK
            // the result is DIP, 0.25.
            float w = Math.min(Draw.ramp(h, dipLo - DIP_EDGE, dipLo),
                    1 - Draw.ramp(h, dipHi, dipHi + DIP_EDGE));
            return 1 - (1 - DIP) * dipK * w;
        }

        private interface Stretch {
            void draw(float h0, float h1, float a0, float a1);
        }

        /** Splits the column into runs at its end fades and the dip edges, handing each run its end alphas. */
        private void run(float bottom, float e0, float e1, float alpha, Stretch out) {
            float[] at = { bottom, bottom + e0, height - e1, height, dipLo - DIP_EDGE, dipLo,
                    dipHi, dipHi + DIP_EDGE };
            int n = dipK > 0 ? at.length : 4;
            float[] hs = Arrays.copyOf(at, n);
            Arrays.sort(hs);
            float prev = bottom;
            for (float h : hs) {
                // Breakpoints outside the column, such as a dip below the foot, are clamped to its
                // ends. They then produce runs shorter than 0.01, which are skipped.
                h = Mth.clamp(h, bottom, height);
                if (h - prev >= 0.01F) {
                    out.draw(prev, h, runAlpha(prev, bottom, e0, e1, alpha), runAlpha(h, bottom, e0, e1, alpha));
                }
                // Keeps the run start from moving backwards when clamped breakpoints coincide.
                prev = Math.max(prev, h);
            }
        }

        private float runAlpha(float h, float bottom, float e0, float e1, float alpha) {
            // A fade length at or below 0.001 disables that end's fade instead of dividing by it.
            float base = alpha * Math.min(e0 > 0.001F ? Draw.clamp01((h - bottom) / e0) : 1,
                    e1 > 0.001F ? Draw.clamp01((height - h) / e1) : 1);
            return base * dip(h);
        }

        private void column(Draw d, Vec3 c, float bottom, float r, float t, float since, boolean struck,
                float hold, float day) {
            float scroll = t * 0.02F;
            // The white core fades out over ticks 90..125, ahead of the withdrawal.
            float heart = 1 - DisintegrationFx.smooth((t - 90F) / 35F);
            // with the camera inside the column the beams are toned down
            float soft = Math.hypot(d.camX - c.x, d.camZ - c.z) < r + 0.8 ? 0.3F : 1;
            // Texture v per block is the reciprocal of the full radius's circumference, not of r.
            // The texture scale therefore stays the same while the column narrows.
            float vOuter = 1f / (TAU * radius);
            float vInner = 1f / (TAU * radius * 0.6F);
            float night = 1 - day;

            // the walls: a bronze under-wall by day, the gold wall, and an inner white wall that is
            // briefly brighter right after the strike
            float curtain = struck ? 1 - Draw.ramp(since, 4, 6) : 0;
            if (day > 0.01F) {
                wall(d, true, c, bottom, r, 0f, vOuter, scroll, BRONZE, 0.6F * day * hold, false);
            }
            wall(d, false, c, bottom, r, 0f, vOuter, scroll, PALE_GOLD,
                    (0.36F + 0.12F * night) * hold, true);
            wall(d, false, c, bottom, r * 0.6F, 0.37f, vInner, scroll * 1.7F, HOLY_WHITE,
                    Math.max(0.3F + 0.1F * night, 0.6F * curtain) * hold, true);

            // the beams: a wide faint gold one building after the strike, and a white core that fades
            // out with the withdrawal
            float body = struck ? Draw.ramp(since, 0F, 8F) : 0;
            beam(d, c, bottom, r * 1.2F, scroll, PALE_GOLD, (0.10F + 0.05F * night) * body * hold * soft);
            beam(d, c, bottom, r * 0.15F, scroll * 1.3F, WHITE, heart * hold * soft);

            // the foot: rays and a ground glow while the column still reaches the ground
            float foot = struck ? hold * (1 - Draw.ramp(bottom, 0F, 2.5F)) : 0;
            if (foot > 0.004F) {
                float rr = r * 1.02F;
                d.add(Tex.RAYS).tube(c, Draw.UP, 6F, rr, r, 48, 1,
                        t * 0.004F, 3F, 0f, 1f, Draw.argb(0.25F * foot, PALE_GOLD),
                        Draw.argb(0, PALE_GOLD), 0F);
                d.add(Tex.GLOW).ground(c.add(0, 0.06, 0), r * 1.2F, 0,
                        Draw.argb(0.15F * foot, PALE_GOLD));
            }
        }

        /**
         * One textured wall cylinder from {@code bottom} to the top, drawn in runs so it fades at both
         * ends and, if {@code dips}, around the erased span.
         */
        private void wall(Draw d, boolean under, Vec3 c, float bottom, float r, float u0, float vPerBlock,
                float scroll, int rgb, float alpha, boolean dips) {
            if (alpha <= 0.004F) {
                return;
            }
            float len = height - bottom;
            // The bottom fade is at most 1.5 blocks; the top fade covers the upper half of the
            // wall.
            float e0 = Math.min(1.5F, len * 0.3F), e1 = len * 0.5F;
            // walls that should not dip draw with the dip switched off for the call
            float k = dipK;
            if (!dips) {
                dipK = 0;
            }
            run(bottom, e0, e1, alpha, (h0, h1, a0, a1) -> section(d, under, c, h0, h1, r, u0, vPerBlock,
                    scroll, rgb, a0, a1));
            dipK = k;
        }

        private void section(Draw d, boolean under, Vec3 c, float h0, float h1, float r, float u0,
                float vPerBlock, float scroll, int rgb, float a0, float a1) {
            if (h1 - h0 < 0.01F) {
                return;
            }
            // v is measured down from the top. Raising bottom during the withdrawal shortens the
            // wall without sliding its texture.
            float v0 = (height - h1) * vPerBlock + scroll;
            (under ? d.alpha(Tex.DISINTEGRATION_PILLAR) : d.add(Tex.DISINTEGRATION_PILLAR))
                    .tube(c.add(0, h0, 0), Draw.UP, h1 - h0, r, r, 40, 1, u0, 2f, v0,
                            (h1 - h0) * vPerBlock, Draw.argb(a0, rgb), Draw.argb(a1, rgb), 0f);
        }

        /** A beam strip up the column, drawn in runs like the walls. */
        private void beam(Draw d, Vec3 c, float bottom, float halfW, float scroll, int rgb, float alpha) {
            if (alpha <= 0.004F || halfW <= 0.01F) {
                return;
            }
            float len = height - bottom;
            float e0 = Math.min(1.2F, len * 0.3F), e1 = len * 0.5F;
            run(bottom, e0, e1, alpha, (h0, h1, a0, a1) -> band(d, c, h0, h1, halfW, scroll, rgb, a0, a1));
        }

        private void band(Draw d, Vec3 c, float h0, float h1, float halfW, float scroll, int rgb, float a0,
                float a1) {
            if (h1 - h0 < 0.01F) {
                return;
            }
            // One texture repeat per 8 blocks of beam.
            float vPerBlock = 0.125F;
            float v0 = (height - h1) * vPerBlock + scroll;
            float[] uv = { 0f, v0, 1f, v0 + (h1 - h0) * vPerBlock };
            // colours per run, so each run fades with its ends
            d.add(Tex.DISINTEGRATION_BEAM).line(c.add(0, h0, 0), c.add(0, h1, 0), halfW,
                    uv, false, Draw.argb(a0, rgb), Draw.argb(a1, rgb));
        }

        /** The light coming down: short strands falling from the sky circle to the foot around the strike. */
        private void rain(Draw d, Vec3 c, float t, float since) {
            float a = 1 - Draw.ramp(since, 1F, 3F);
            if (a <= 0.004F) {
                return;
            }
            for (int i = 0; i < RAIN; i++) {
                float ang = rand(i, 41) * TAU;
                float rr = radius * 0.95F * Mth.sqrt(rand(i, 42));
                float start = CHARGE - 1F + rand(i, 43) * 3F;
                // Each strand starts at a random point in CHARGE - 1..CHARGE + 2. Its head then
                // falls from the top to the foot in 1.2 ticks.
                float k = Draw.clamp01((t - start) / 1.2F);
                if (k <= 0) {
                    continue;
                }
                float head = height * (1 - k);
                // The tail trails 25%..75% of the height behind the head, capped at the top.
                float tail = Math.min(height, head + height * (0.25F + 0.5F * rand(i, 44)));
                Vec3 top = c.add(Mth.cos(ang) * rr, tail, Mth.sin(ang) * rr);
                Vec3 bot = c.add(Mth.cos(ang) * rr, head, Mth.sin(ang) * rr);
                d.top(Tex.BEAM_CORE).line(top, bot, 0.02F, Tex.FULL, false,
                        Draw.argb(0, WHITE), Draw.argb(a, WHITE));
                d.add(Tex.BEAM_GLOW).line(top, bot, 0.12F, Tex.FULL, false,
                        Draw.argb(0, PALE_GOLD), Draw.argb(0.4F * a, PALE_GOLD));
            }
        }

        /**
         * The layers breaking apart: each layer splits into rune-band arcs that drift outward and upward,
         * turning either way as they fade.
         */
        private void shards(Draw d, Vec3 c, float since, float r, float s, float day) {
            float a = 1 - Draw.easeIn(Draw.ramp(since, 0, 20F));
            if (a <= 0.004F) {
                return;
            }
            for (int i = 0; i < LAYERS.length; i++) {
                for (int k = 0; k < SHARDS; k++) {
                    // A distinct index per shard across all layers, so every shard gets its own
                    // randoms.
                    int n = i * SHARDS + k;
                    // Ten slots per layer, each jittered by up to 15% of a slot. Each arc covers
                    // 45%..70% of its slot.
                    float a0 = (k + 0.15F * rand(n, 51)) / 10f * TAU + s * 0.3F;
                    float span = (0.45F + 0.25F * rand(n, 52)) * TAU / 10f;
                    // drifting out and up from the layer
                    float out = r + since * (0.05F + 0.06F * rand(n, 53));
                    Vec3 at = c.add(0, LAYERS[i] + since * (0.06F + 0.1F * rand(n, 54)), 0);
                    float turn = since * 0.03F * (rand(n, 55) < 0.5F ? 1 : -1);
                    int light = Draw.argb(0.9F * a, GOLD_LINE);
                    if (day > 0.01F) {
                        int under = Draw.argb(0.9F * day * a, GOLD_UNDER);
                        d.alpha(Tex.RUNE_BAND).arc(at, Draw.UP, out - 0.25F, out, a0 + turn,
                                a0 + span + turn, 6, 0, 1, under, under);
                    }
                    d.add(Tex.RUNE_BAND).arc(at, Draw.UP, out - 0.25F, out, a0 + turn,
                            a0 + span + turn, 6, 0, 1, light, light);
                }
            }
        }

        /**
         * The strike at the foot: a flash, a ground ring closing in, and the ending shell and spray of
         * the ground there.
         */
        private void contain(Draw d, Vec3 c, float since, float hold) {
            float flash = 1 - Draw.ramp(since, 0F, 6F);
            if (flash > 0) {
                Paint.flash(d, c.add(0, 1.2, 0), 2.4F, HOLY_WHITE, flash * hold);
            }
            float close = Draw.ramp(since, 0F, 6F);
            if (close < 1) {
                d.add(Tex.RING_SHARP).ground(c.add(0, 0.08, 0),
                        radius * (1.6F - 0.6F * Draw.easeOut(close)), 0,
                        Draw.argb(0.9F * (1 - close) * hold, HOLY_WHITE));
            }
            Ending e = footEnd();
            e.shell(d, seed + 11L, since, 10f, 22, Math.min(radius, 2.4F),
                    PALE_GOLD, 0.9F * hold);
            e.spray(d, Tex.SPARKLE, true, seed + 13L, since, 14f, 18, radius * 0.95F,
                    0.08F, HOLY_WHITE, 0.8F * hold);
        }

        /**
         * The rune bands on the column: three bands at different offsets and speeds, scrolling up its
         * face and wrapping round from the top.
         */
        private void bands(Draw d, Vec3 c, float t, float s, float bottom, float r, float hold, float day) {
            for (int i = 0; i < BAND_OUT.length; i++) {
                float rb = r + BAND_OUT[i];
                // Phase is a fraction of the column height, so each band starts at a different
                // point of its wrap. run is 0..1 along one cycle.
                float run = ((t * BAND_SPEED[i] + BAND_PHASE[i] * height) % height) / height;
                float y = height * (1 - run);
                // fade in and out along the run, and near the column's bottom
                float a = hold * Math.min(Draw.ramp(run, 0F, 0.06F), 1 - Draw.ramp(run, 0.7F, 1F))
                        * Draw.ramp(y, bottom + 0.5F, bottom + 2.5F);
                if (a <= 0.004F) {
                    continue;
                }
                float sp = s * (0.2F + 0.15F * i) * (i % 2 == 0 ? 1 : -1);
                // the repeat count keeps the runes in proportion to the band's height
                float h = 0.9F + 0.25F * i;
                // The repeat count is the circumference divided by 8 band heights, so the runes
                // keep their proportions. For example, rb = 4.3 and h = 0.9 give 27.02 / 7.2 ≈
                // 3.75, rounded to 4.
                float rep = Math.max(3, Math.round(TAU * rb / (h * 8F)));
                Vec3 base = c.add(0, y - h * 0.5F, 0);
                if (day > 0.01F) {
                    int under = Draw.argb(0.9F * day * a, GOLD_UNDER);
                    d.alpha(Tex.RUNE_BAND).tube(base, Draw.UP, h, rb, rb, 48, 1, sp,
                            rep, 0f, 1f, under, under, 0F);
                }
                Mesh m = d.add(Tex.RUNE_BAND);
                int light = Draw.argb(0.9F * a, GOLD_LINE);
                m.tube(base, Draw.UP, h, rb, rb, 48, 1, sp, rep, 0f, 1f, light, light, 0F);
                if (day < 0.99F) {
                    int rich = Draw.argb(0.3F * (1 - day) * a, RICH);
                    m.tube(base, Draw.UP, h, rb, rb, 48, 1, sp, rep, 0f, 1f, rich, rich, 0F);
                }
            }
        }

        /** Motes spiralling up inside the column, dimmed by the erase dip, gone above the top. */
        private void motes(Draw d, Vec3 c, float since, float r, float hold) {
            Paint.stream(since, 0.25F, 40F, FADE_START + 4F, (i, f, age) -> {
                // Each mote rises with its own speed plus a constant acceleration, and is dropped
                // once above the column top.
                float y = 0.3F + (0.25F + 0.25F * rand(i, 5)) * age + 0.012F * age * age;
                if (y > height) {
                    return;
                }
                float ang = rand(i, 3) * TAU + age * 0.04F * (i % 2 == 0 ? 1 : -1);
                // The square root spreads the motes evenly over the column's cross-section.
                float rr = r * (0.15F + 0.8F * Mth.sqrt(rand(i, 4)));
                Vec3 p = c.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW).sprite(p,
                        (i % 3 == 0 ? 0.28F : 0.16F) * (1 - 0.3F * f), age * 0.06F,
                        Draw.argb(Draw.hump(f) * hold * dip(y),
                                i % 3 == 1 ? PALE_GOLD : HOLY_WHITE));
            });
        }
    }

    // =================================================================================================
    // DISSOLVE - the target crumbling upward
    // =================================================================================================

    /**
     * The target crumbling away: a flash, then a glowing silhouette shrinking from the top down while
     * motes spiral up off the body. {@code size} is the height and the magnitude of {@code param} the
     * width; a non-negative {@code param} also marks the entity for {@link Erase}.
     */
    static final class Dissolve extends Effect {
        private static final int MOTES = 72;

        private static final int FLASH = 3;
        private static final float RISE = 16F;
        Dissolve(Vfx.CueS2C c) {
            super(c);
            // have Erase fade the entity out over the crumble
            if (param >= 0 && entityId >= 0) {
                // The fade length is at least one tick, even when life is no longer than FLASH.
                Erase.mark(entityId, FLASH, Math.max(1, life - FLASH), HOLY_WHITE);
            }
        }

        /** Extra ticks after the crumble so the last motes can finish rising. */
        @Override protected int tail() { return 16; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            Vec3 feet = feet(e, d, pos);
            float h = size > 0 ? size : 1.8F;
            // The width comes from the magnitude of param, so a negative param still sets it. Zero
            // falls back to 0.6.
            float w = Math.abs(param) > 0 ? Math.abs(param) : 0.6F;
            // At least 1, so the divisions by crumble never divide by zero.
            float crumble = Math.max(1, life - FLASH);
            float flash = 1 - Draw.ramp(time, 0F, FLASH);
            // share of the body still left, shrinking from the top down after the flash
            float left = 1 - Draw.clamp01((time - FLASH) / crumble);
            if (left > 0) {
                // record this erase's timing and height span for the pillar's dip; erases within
                // 150 ms of each other merge into one span
                long now = System.nanoTime();
                // Erases more than 150 ms apart start a new span and restart the ease-in. Closer
                // ones widen the current span to the union of both bodies. Every render call while
                // the body remains refreshes lastErase, so the pillar's dip holds for as long as
                // any body is crumbling.
                if (now - DisintegrationFx.lastErase > 150_000_000L) {
                    DisintegrationFx.eraseSince = now;
                    DisintegrationFx.eraseLo = feet.y;
                    DisintegrationFx.eraseHi = feet.y + h;
                } else {
                    DisintegrationFx.eraseLo = Math.min(DisintegrationFx.eraseLo, feet.y);
                    DisintegrationFx.eraseHi = Math.max(DisintegrationFx.eraseHi, feet.y + h);
                }
                DisintegrationFx.lastErase = now;
                // The silhouette fades in over the first tick and fades out over the last 15% of
                // the body. Its height never drops below 10%.
                float sil = 0.6F * Math.min(1, Draw.ramp(time, 0F, 1F)) * Draw.ramp(left, 0F, 0.15F);
                d.add(Tex.GLOW).upright(feet.x, feet.y - 0.1 * h, feet.z,
                        (w * 0.65F + 0.2F) * 1.3F, h * 1.3F * Math.max(0.1F, left), Tex.FULL,
                        Draw.argb(sil, HOLY_WHITE));
            }
            if (flash > 0) {
                // the opening flash: an upright glow over the body and a flare at the chest
                d.add(Tex.GLOW).upright(feet.x, feet.y - 0.15 * h, feet.z, w * 1.1F + 0.4F, h * 1.3F,
                        Tex.FULL, Draw.argb(0.85F * flash, HOLY_WHITE));
                d.top(Tex.FLARE).sprite(feet.add(0, h * 0.6, 0), (w + h) * 0.9F * flash, 0,
                        Draw.argb(0.6F * flash, WHITE));
            }
            // The front ring is drawn only while the crumble is under way.
            if (left > 0 && left < 1) {
                // a glowing ring marking the crumble front as it moves down the body
                Vec3 front = feet.add(0, h * left, 0);
                float r = w * 0.75F + 0.1F;
                float a = Draw.ramp(left, 0F, 0.08F);
                d.add(Tex.RING_SOFT).disc(front, Draw.UP, r, time * 0.2F, Tex.FULL,
                        Draw.argb(0.8F * a, HOLY_WHITE));
                d.add(Tex.GLOW).disc(front, Draw.UP, r * 1.8F, 0, Tex.FULL,
                        Draw.argb(0.35F * a, PALE_GOLD));
                d.add(Tex.GLOW).sprite(front, r * 2.2F, 0, Draw.argb(0.3F * a, PALE_GOLD));
            }
            for (int i = 0; i < MOTES; i++) {
                // each mote leaves its height on the body as the crumble front passes it, then spirals
                // outward and up for RISE ticks
                float yf = rand(i, 1);
                // The front starts at the top, so a mote at height share yf leaves at FLASH + (1 -
                // yf) × crumble. For example, with crumble 20 and yf 0.25, it leaves at tick 18
                // and is gone by tick 34.
                float age = time - FLASH - (1 - yf) * crumble;
                if (age < 0 || age > RISE) {
                    continue;
                }
                float f = age / RISE;
                float ang = rand(i, 2) * TAU;
                float out = w * 0.55F + 0.08F + 0.2F * rand(i, 6);
                float swirl = ang + age * 0.12F * (rand(i, 7) < 0.5F ? 1 : -1);
                Vec3 p = feet.add(Mth.cos(swirl) * out * (1 + 0.6F * f),
                        yf * h + age * 0.08F + age * age * 0.012F, Mth.sin(swirl) * out * (1 + 0.6F * f));
                float sz = (0.05F + 0.05F * rand(i, 5)) * (1 - 0.6F * f);
                // Each mote fades in over 1.5 ticks and fades out quadratically toward the end of
                // its rise.
                float alpha = Draw.ramp(age, 0F, 1.5F) * (1 - f * f);
                d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW).sprite(p, sz, age * 0.10F,
                        Draw.argb(alpha, i % 2 == 0 ? HOLY_WHITE : PALE_GOLD));
            }
        }
    }
}
