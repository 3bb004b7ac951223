/*
 * Draws the client-side visuals for human and priest spells: healing light and leaves, a
 * holy-field pyramid, and a smite beam. The static helpers place motes, leaves and a light cone
 * from a seed, a time and a per-particle fraction, so a given seed gives the same layout on every
 * render call. Each nested Effect splits its work. update() fires one-shot side effects such as
 * screen flashes, shakes, hit-stop and lingering effects when the integer age reaches a set tick.
 * render() rebuilds the whole picture from time(d) using ramps and eases. HolyField keeps state
 * between ticks: a cached centre and screen-pulse handles that are refreshed with keep(2) on each
 * tick while active, and released and nulled otherwise.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Human / priest magic: soft gold blessings, green light, holy-field rings. */
final class HumanFx {
    /**
     * Colours are plain 0xRRGGBB values with no alpha. Every use adds the opacity through
     * Draw.argb(alpha, rgb).
     */
    static final int GOLD = 0xFFCF5A;
    static final int WARM = 0xFFF0C8;
    static final int WHITE = 0xFFFFFF;
    static final int LIFE = 0xD8EC8A;
    static final int LIFE_PALE = 0xF4FFD8;
    static final int LIFE_DEEP = 0x8ACB5A;

    private HumanFx() {}

    /** Rising gold motes around a body. */
    static void motes(Draw d, long seed, Vec3 at, float time, float until, float radius, float height, int count, float alpha) {
        // The second argument, until / count, spaces out emission across the window until. Each
        // callback gets the index i, a life fraction f and an age. The angle starts random and
        // turns 3.2 radians over a mote's life, while the radius shrinks to 65% as it rises: with
        // radius 1.0 and a random of 0.5, it starts at 0.675 and ends at about 0.44.
        Paint.stream(time, until / count, 20f, until, (i, f, age) -> {
            float a0 = Draw.rand(seed, i, 1) * Mth.TWO_PI + f * 3.2f;
            float r = radius * (0.35f + 0.65f * Draw.rand(seed, i, 2)) * (1f - 0.35f * f);
            float y = height * f * (0.55f + 0.45f * Draw.rand(seed, i, 3));
            Vec3 p = at.add(Mth.cos(a0) * r, y, Mth.sin(a0) * r);
            float k = Draw.hump(f) * alpha;
            // Colour cycles white, gold, warm by index. Even indices are 0.13 sparkles and odd
            // ones 0.09 glows, and both shrink to 60% of their size by the end of life.
            int rgb = i % 3 == 0 ? WHITE : i % 3 == 1 ? GOLD : WARM;
            d.add(i % 2 == 0 ? Tex.SPARKLE : Tex.GLOW).sprite(p, (i % 2 == 0 ? 0.13f : 0.09f) * (1f - 0.4f * f), age * 0.05f, Draw.argb(k, rgb));
        });
    }

    /** Leaves carried on a slow spiral updraft. */
    static void leaves(Draw d, long seed, Vec3 feet, float time, float start, float radius, float height, int count, float alpha) {
        for (int i = 0; i < count; i++) {
            // Each leaf starts after a random delay of up to 10 time units past start and lives 26
            // units. For example, with time - start = 18 and a random of 0.3, the delay is 3 and f
            // = 15/26 ≈ 0.58. A leaf with f outside (0, 1) is not yet born or already gone, so it
            // is skipped.
            float f = (time - start - Draw.rand(seed, i, 21) * 10f) / 26f;
            if (f <= 0 || f >= 1) continue;
            float ang = Draw.rand(seed, i, 22) * Mth.TWO_PI + f * 3.0f;
            float r = radius * (0.5f + 0.6f * Draw.rand(seed, i, 23));
            // In the first half of its life the leaf eases up to the full height; in the second
            // half it sinks by up to 70%, ending at 30% of height.
            float y = height * (f < 0.5f ? Draw.easeOut(f * 2) : 1f - 0.7f * Draw.easeIn((f - 0.5f) * 2));
            // The 0.2 sideways sway is driven by absolute time plus the index, so leaves sway out
            // of step; the extra 0.1 lifts them off the ground.
            Vec3 p = feet.add(Mth.cos(ang) * r + Mth.sin(time * 0.15f + i) * 0.2f, y + 0.1, Mth.sin(ang) * r);
            d.add(Tex.LEAF).sprite(p, 0.11f, time * 0.07f + i, Draw.argb(Draw.hump(f) * alpha, i % 3 == 0 ? LIFE_PALE : LIFE));
        }
    }

    /** Faint green cone of light shining down on a healed body. */
    static void blessing(Draw d, Vec3 feet, float h, float time, float alpha) {
        // Near-zero alpha draws nothing. The apex sits 3 above the body height and the downward
        // cone is h + 3 long, so its far end reaches the feet: for h = 1.8 the apex is 4.8 above
        // the feet. One end colour is transparent and the other is 0.30 of alpha.
        if (alpha <= 0.004f) return;
        Vec3 apex = feet.add(0, h + 3f, 0);
        Volume.cone(d.add(Tex.GLOW), apex, new Vec3(0, -1, 0), h + 3f, 0.9f, 24, 0f, 1f,
                Draw.argb(0, LIFE_PALE), Draw.argb(0.30f * alpha, LIFE));
        d.add(Tex.GLOW).sprite(apex, 0.6f, 0f, Draw.argb(0.35f * alpha, LIFE_PALE));
    }

    /** Green requiem: holy light gathers, a leaf storm swirls, a green bless rings out. */
    static final class Heal extends Effect {
        /**
         * RELEASE is the moment the gathered light bursts. update() compares it as the integer
         * tick 6, while render() uses it as a float time.
         */
        private static final float RELEASE = 6f;
        private static final int GATHER = 16, LEAVES = 16;

        Heal(Vfx.CueS2C c) { super(c); }

        /**
         * The 20 matches the fade in render(), which runs from life + 4 to life + 20.
         */
        @Override
        protected int tail() { return 20; }

        @Override
        protected void update() {
            Entity viewer = Minecraft.getInstance().getCameraEntity();
            // The screen flash plays only when the camera entity is the caster itself, and only
            // once, on tick 6.
            if (age == (int) RELEASE && viewer != null && viewer.getId() == entityId) {
                Screen.flash(LIFE_PALE).strength(0.18f).time(0, 1, 4).play();
            }
            // The lingering cracks and leaf motes are spawned for every viewer, not only the
            // caster.
            if (age == (int) RELEASE) {
                EpicA.linger(pos, 1.3f, 4f, seed).cracks(Tex.GLOW, LIFE, 0.25f)
                        .motes(Tex.LEAF, true, LIFE, 6, 0.10f, 0.04f, 0.7f).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 at = feet(e, d, pos);
            float fade = 1f - Draw.ramp(time, life + 4, life + 20);
            boolean inside = viewedFromInside(d, e);
            // When there is no entity, a default height of 1.8 stands in for the bounding box.
            float h = e != null ? e.getBbHeight() : 1.8f;
            // From inside, the gather point sits 0.7 along the look vector and 0.35 down the
            // camera's up vector, so it stays in view. Otherwise it is 0.55 below the eyes and
            // 0.45 ahead along the view vector, or 1.1 above the feet when there is no entity.
            Vec3 hands = inside
                    ? d.cam.add(d.look.x() * 0.7 - d.up.x() * 0.35,
                            d.look.y() * 0.7 - d.up.y() * 0.35,
                            d.look.z() * 0.7 - d.up.z() * 0.35)
                    : e != null ? e.getEyePosition(d.partialTick).add(0, -0.55, 0)
                            .add(e.getViewVector(d.partialTick).scale(0.45)) : at.add(0, 1.1, 0);
            // The gathering fades from 1 to 0 between time 5 and 7, so it is half gone at the
            // release moment of 6.
            float gather = 1f - Draw.ramp(time, 5, 7);
            if (gather > 0.004f) {
                for (int i = 0; i < GATHER; i++) {
                    // Each particle waits a random delay of up to 3, then takes 4 units to arrive;
                    // with a random of 0.5 at time 3.5, f = 0.5. The radius eases in from 1.4 to
                    // 0, so particles spiral into the hands.
                    float f = Draw.clamp01((time - rand(i, 1) * 3f) / 4f);
                    if (f <= 0) continue;
                    float ang = rand(i, 2) * Mth.TWO_PI + f * 2f;
                    float r = 1.4f * (1f - Draw.easeIn(f));
                    Vec3 p = hands.add(Mth.cos(ang) * r, (rand(i, 3) - 0.3f) * r, Mth.sin(ang) * r);
                    d.add(i % 2 == 0 ? Tex.SPARKLE : Tex.GLOW).sprite(p, 0.08f + 0.05f * f, time * 0.1f,
                            Draw.argb(gather * Draw.ramp(f, 0, 0.2f), i % 2 == 0 ? LIFE_PALE : LIFE));
                }
                // The central glow grows from 0.15 to 0.40 between time 0 and RELEASE.
                d.add(Tex.GLOW).sprite(hands, 0.15f + 0.25f * Draw.ramp(time, 0, RELEASE), 0f, Draw.argb(0.7f * gather, LIFE));
            }
            // The cone fades in from time 5 to 8 and fades out from life - 6 to life + 6.
            float cone = Draw.ramp(time, RELEASE - 1f, RELEASE + 2f) * (1f - Draw.ramp(time, life - 6f, life + 6f));
            // The cone is not drawn when the body is viewed from inside.
            if (!inside) blessing(d, at, h, time, cone);
            // The flash at 60% of body height rises from time 5 to 6, then decays over the next 7
            // units.
            Paint.flash(d, at.add(0, h * 0.6, 0), 0.8f, LIFE_PALE, (1f - Draw.ramp(time, RELEASE, RELEASE + 7)) * Draw.ramp(time, RELEASE - 1f, RELEASE));
            // Motes run on time measured from the release, over a window of life - 6.
            if (time > RELEASE) motes(d, seed, at, time - RELEASE, life - (int) RELEASE, 1.0f, 2.6f, 30, fade);
            leaves(d, seed, at, time, RELEASE, 1.1f, h + 0.8f, LEAVES, fade);
            // The ground wave expands for 14 units after the release, with a radius easing from
            // 0.5 out towards 0.5 + size. It is drawn only while strictly between its start and
            // end.
            float wave = Draw.ramp(time, RELEASE, RELEASE + 14);
            if (wave > 0 && wave < 1) {
                float wr = 0.5f + size * Draw.easeOut(wave);
                for (int i = 0; i < 18; i++) {
                    // Eighteen leaves are spaced evenly around the circle, each with up to 0.3
                    // radians of jitter.
                    float ang = i * Mth.TWO_PI / 18f + rand(i, 31) * 0.3f;
                    Vec3 p = at.add(Mth.cos(ang) * wr, 0.15 + 0.1 * rand(i, 32), Mth.sin(ang) * wr);
                    d.add(Tex.LEAF).sprite(p, 0.10f, ang + time * 0.10f, Draw.argb(0.8f * (1f - wave), LIFE));
                }
                d.add(Tex.RING_SOFT).ground(at.add(0, 0.1, 0), wr, 0f, Draw.argb(0.35f * (1f - wave), LIFE));
            }
        }
    }

    /** The passing bless: a green cone of light, a sparkle and a few leaves on the target. */
    static final class HealTarget extends Effect {
        HealTarget(Vfx.CueS2C c) { super(c); }

        @Override
        protected void update() {
            Entity viewer = Minecraft.getInstance().getCameraEntity();
            // The caster-only flash plays on tick 1, and the shared linger plays on that same
            // tick.
            if (age == 1 && viewer != null && viewer.getId() == entityId) {
                Screen.flash(LIFE_PALE).strength(0.18f).time(0, 1, 4).play();
            }
            if (age == 1) {
                EpicA.linger(pos, 0.9f, 3.5f, seed).cracks(Tex.GLOW, LIFE, 0.20f)
                        .motes(Tex.LEAF, true, LIFE, 4, 0.09f, 0.04f, 0.7f).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            // Unlike Heal, nothing is drawn without a live entity.
            if (e == null) return;
            Vec3 at = feet(e, d, pos);
            float h = e.getBbHeight();
            // The fade rises over time 0 to 3 and falls over the last 8 units of life.
            float fade = Draw.window(time, 0, 3, life - 8, life);
            if (!viewedFromInside(d, e)) {
                blessing(d, at, h, time, fade);
                // The sparkle's size humps over 10 units while its alpha falls linearly to zero.
                float pop = Draw.ramp(time, 0, 10);
                d.add(Tex.SPARKLE).sprite(at.add(0, h * 0.62, 0), 0.6f * Draw.hump(pop), time * 0.08f, Draw.argb(1f - pop, LIFE_PALE));
            }
            // Motes and leaves scale with the entity's bounding box, so larger bodies get wider
            // swirls.
            motes(d, seed, at, time, life - 4, e.getBbWidth() * 0.9f, h * 1.2f, 14, fade);
            leaves(d, seed, at, time, 0, e.getBbWidth() * 1.2f, h + 0.5f, 10, fade);
        }
    }

    /** Holy field: pillars rise at the corners, lines climb to the apex and join into a pyramid. */
    static final class HolyField extends Effect {
        /**
         * JOIN is the tick at which update() fires the impact; render() also uses it as the moment
         * the climbing lines meet.
         */
        private static final float PILLARS = 7f, CLIMB = 6f, JOIN = 15f;
        private static final int DARK = 0x3A2604;
        /**
         * These handles persist across ticks. A null handle means that pulse is not playing.
         */
        private Screen.Pulse inside, cold, warm;
        /**
         * The centre is computed once, on the first render, and reused after that.
         */
        private @Nullable Vec3 centre;

        HolyField(Vfx.CueS2C c) { super(c); }

        @Override
        protected void update() {
            // size is the field's radius, r, in blocks.
            float r = size;
            if (age == (int) JOIN) {
                Screen.flash(WARM).at(pos, r + 24).strength(0.6f).time(0, 1, 4).play();
                Screen.burst(WHITE).at(pos.add(0, r * 1.35, 0), r + 24).strength(0.45f).time(0, 1, 0).play();
                Screen.fov(-4f).at(pos, r + 24).time(1, 0, 6).play();
                Shake.add(pos, 1.3f, 12);
                Shake.kick(pos, new Vec3(0, -1, 0), 1.8f, 7);
                // Every living thing in the field except the caster freezes and flashes white for a moment.
                if (level != null) {
                    // The box reaches r sideways and 1.4 r up and down from pos. The caster is
                    // skipped by id.
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(pos, pos).inflate(r, r * 1.4, r))) {
                        if (e.getId() == entityId) continue;
                        HitStop.freeze(e.getId(), 2);
                        HitStop.white(e.getId(), 2);
                    }
                }
                EpicA.linger(pos, r * 0.7f, 2f, seed).aftershock(GOLD, 0.7f).play();
            }
            Entity viewer = Minecraft.getInstance().getCameraEntity();
            // The grading runs only from JOIN until 12 ticks before the end of life.
            boolean live = viewer != null && age >= JOIN && age < life - 12;
            // The distance is horizontal only, so the viewer's height does not matter.
            boolean within = live && Math.hypot(viewer.getX() - pos.x, viewer.getZ() - pos.z) < r;
            if (within) {
                // Pulses are created on entering the field and kept alive with keep(2) on each
                // tick. On leaving they are released and nulled, so re-entering starts fresh
                // pulses.
                if (inside == null) inside = Screen.gloom(0x1A2438).strength(0.30f).time(6, 4, 10).play();
                // A cool grade on top of the gloom while inside.
                if (cold == null) cold = Screen.grade(0x8A98B8).strength(0.25f).time(6, 4, 10).play();
                inside.keep(2);
                cold.keep(2);
            } else {
                if (inside != null) inside.release();
                if (cold != null) cold.release();
                inside = cold = null;
            }
            // Nearby but outside, a faint warm grade.
            boolean near = live && !within && Math.hypot(viewer.getX() - pos.x, viewer.getZ() - pos.z) < r + 32;
            if (near) {
                // near requires !within, so the warm grade never overlaps the inside pair.
                if (warm == null) warm = Screen.grade(0xA89C88).strength(0.15f).time(6, 4, 10).play();
                warm.keep(2);
            } else if (warm != null) {
                warm.release();
                warm = null;
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float r = size;
            // oc[0] scales the radius and oc[1] is the overall alpha for the opening and closing.
            float[] oc = Paint.openClose(time, life, 12, 24);
            float a = oc[1];
            if (centre == null) centre = SlimeFx.offFace(level, pos, 0.3f);
            Vec3 c = centre;
            // The daylight factor dims the glows and adds dark underlays so the gold stays
            // visible.
            float day = DisintegrationFx.daylight(level);
            // The ground seal: a slowly turning circle, a rune band around it and
            // a glow that fades in daylight.
            float circle = a * (1f - Draw.ramp(time, 10, 16));
            // The seal fades out between time 10 and 16, overlapping the faces, which start fading
            // in at 14.
            if (circle > 0.004f) {
                Paint.groundCircle(d, Tex.CIRCLE_HOLY, c, r * oc[0], time * 0.004f, GOLD, 0.9f * circle);
                // A rune band just outside the circle, turning the other way.
                d.add(Tex.RUNE_BAND).ring(c.add(0, 0.07, 0), Draw.UP,
                        r * 1.02f * oc[0], r * 1.12f * oc[0], 72, 0f, 10f, -time * 0.006f,
                        Draw.argb(0.8f * circle, GOLD), Draw.argb(0.8f * circle, GOLD));
                // In full daylight this glow drops to 30% of its night strength.
                d.add(Tex.GLOW).ground(c.add(0, 0.03, 0), r * 1.15f, 0f, Draw.argb(0.16f * circle * (1f - 0.7f * day), GOLD));
            }
            // Whether the camera stands within the field's radius.
            boolean within = Math.hypot(d.camX - c.x, d.camZ - c.z) < r;
            // The pyramid is 1.35 r tall, so r = 8 gives h = 10.8. The 45° spin puts the corners
            // on the diagonals.
            float h = r * 1.35f, spin = Mth.TWO_PI / 8f;
            Vec3 apex = c.add(0, h, 0);
            // Pillars rise first, the lines climb to the apex after, and join there.
            float pillars = Draw.easeOut(Draw.ramp(time, 1, PILLARS));
            float climb = Draw.easeInOut(Draw.ramp(time, PILLARS - 1, JOIN));
            float joined = Draw.ramp(time, JOIN, JOIN + 1);
            float after = Math.max(0, time - JOIN);
            // Four corner pillars, the base edges between them and the lines
            // climbing to the apex; in daylight each line gets a dark underlay.
            for (int k = 0; k < 4; k++) {
                // The corners lie r from the centre, so each base edge is r·√2, about 11.3 for r =
                // 8.
                float ang = spin + k * Mth.TWO_PI / 4f;
                float ang1 = ang + Mth.TWO_PI / 4f;
                Vec3 corner = c.add(Mth.cos(ang) * r, 0.05, Mth.sin(ang) * r);
                Vec3 next = c.add(Mth.cos(ang1) * r, 0.05, Mth.sin(ang1) * r);
                // Before the join, pillar alpha is 1.0 at any daylight. After the join it falls to
                // 0.25 - 0.1·day, which is 0.15 at full day. It is cut to 60% when the camera is
                // within the field.
                float pa = a * pillars * (0.25f - 0.1f * day + (0.75f + 0.1f * day) * (1f - joined)) * (within ? 0.6f : 1f);
                // The pillars grow to 0.9 of the pyramid height.
                line(d, corner, corner.add(0, h * 0.9f * pillars, 0), 0.5f, 0.11f, pa, day, false);
                // A flare at each pillar's foot, dimming once the lines join.
                Paint.flare(d, corner.add(0, 0.6, 0), 1.6f * pillars, time * 0.02f + k, GOLD, 0.7f * a * pillars * (1f - 0.5f * joined));
                line(d, corner, next, 0.32f, 0.07f, 0.7f * a * pillars, day, false);
                if (climb > 0) {
                    // The climbing lines lerp from each corner towards the apex; the ridge flag
                    // turns the far end of the core white.
                    line(d, corner, corner.lerp(apex, climb), 0.42f, 0.09f, a * (0.8f + 0.2f * joined), day, true);
                }
            }
            // The join flares white-gold, then settles into a softer glow.
            if (joined > 0) {
                // The burst decays over 8 units after the join, while hold keeps at least 70%. The
                // sharp ring grows by 1.6 per unit.
                float burst = 1f - Draw.ramp(after, 0, 8);
                float hold = 0.7f + 0.3f * burst;
                Paint.flash(d, apex, 1.4f + 3.4f * burst, WARM, a * hold);
                EpicA.bloom(d, apex, 0.6f + 0.8f * burst, GOLD, a * (0.5f + 0.5f * burst));
                // A slowly turning flare on the apex.
                Paint.flare(d, apex, 3.5f + 5.5f * burst, time * 0.01f, GOLD, a * (0.6f + 0.4f * burst));
                d.add(Tex.RING_SHARP).flat(apex, 2f + after * 1.6f, 0f, Draw.argb(0.85f * burst * a, WARM));
            }
            // The pyramid faces fade in once the lines have joined.
            float faces = Draw.easeOut(Draw.ramp(time, 14, 21));
            if (faces > 0.02f) {
                float inner = within ? 0.6f : 1f;
                // About one facet tile per six blocks of face width, at least one.
                float tiles = Math.max(1, Math.round(r * 1.414f / 6f));
                d.add(Tex.HOLY_FACET).pyramid(c, r, h, 4, spin, tiles, 0f, 0f,
                        Draw.argb(0.08f * a * inner * faces, WHITE), 0.9f);
                // A scrolling energy layer just outside the facets.
                d.add(Tex.ENERGY).pyramid(c, r * 1.003f, h * 1.003f, 4, spin,
                        tiles * 0.5f, time * 0.002f, time * 0.004f,
                        Draw.argb(0.05f * a * inner * faces, WARM), 0.9f);
            }
            // Rays rising from the field's edge.
            d.add(Tex.RAYS).tube(c, Draw.UP, within ? 4.5f : 6.5f, r, r * 0.97f, 64, 1,
                    time * 0.0025f, 9f, 0f, 1f,
                    Draw.argb((within ? 0.12f : 0.30f) * a * pillars * (1f - 0.6f * joined * day), GOLD), Draw.argb(0, WARM), 0f);
            // Slow motes rising inside the field.
            Paint.stream(time, 0.2f, 44f, life - 12, (i, f, age) -> {
                float ang = Draw.rand(seed, i, 1) * Mth.TWO_PI;
                // The square root of a uniform random spreads the motes evenly over the disc's
                // area instead of bunching them at the centre.
                float dist = r * Mth.sqrt(Draw.rand(seed, i, 2)) * 0.95f;
                float sway = Draw.noise(seed + i, age * 0.08f) * 0.3f;
                // Each mote climbs between 2.5 and 4.5 blocks over its life.
                Vec3 p = c.add(Mth.cos(ang) * dist + sway, 0.1 + f * (2.5f + 2f * Draw.rand(seed, i, 3)), Mth.sin(ang) * dist);
                d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW).sprite(p, i % 3 == 0 ? 0.16f : 0.10f, age * 0.04f,
                        Draw.argb(Draw.hump(f) * 0.9f * a, i % 2 == 0 ? GOLD : WARM));
            });
        }

        /**
         * Draws one beam in up to three passes. In daylight, a dark underlay goes through d.alpha
         * first; then a glow and a core go through d.add. Beams with near-zero alpha are skipped
         * entirely.
         */
        private static void line(Draw d, Vec3 a, Vec3 b, float glowW, float coreW, float alpha, float day, boolean ridge) {
            if (alpha <= 0.004f) return;
            // In daylight, a dark underlay keeps the beam readable.
            if (day > 0.01f) {
                d.alpha(Tex.BEAM_GLOW).line(a, b, glowW * 0.8f, Tex.FULL, false,
                        Draw.argb(0.55f * day * alpha, DARK), Draw.argb(0.55f * day * alpha, DARK));
            }
            d.add(Tex.BEAM_GLOW).line(a, b, glowW, Tex.FULL, false, Draw.argb(0.6f * alpha, GOLD), Draw.argb(0.75f * alpha, GOLD));
            d.add(Tex.BEAM_CORE).line(a, b, coreW, Tex.FULL, false, Draw.argb(0.85f * alpha, WARM), Draw.argb(alpha, ridge ? WHITE : WARM));
        }
    }

    /** Holy smite: a beam of light strikes the target from a point above it. */
    static final class HolySmite extends Effect {
        /**
         * STRIKE is tick 2: the hit-stop flash fires then, and the beam starts then in render().
         */
        private static final float STRIKE = 2f;
        private static final int DARK = 0x3A2604;

        HolySmite(Vfx.CueS2C c) { super(c); }

        @Override
        protected int tail() { return 6; }

        @Override
        protected void update() {
            // The hit point is recomputed in every update and render call rather than stored.
            Vec3 hitAt = landing().clear(pos, 0.8f);
            if (age == (int) STRIKE) {
                HitStop.white(entityId, 2);
                // The linger sits 0.9 below the hit point, the same offset render() uses for the
                // feet when there is no entity.
                EpicA.linger(hitAt.add(0, -0.9, 0), 0.8f, 3f, seed).cracks(Tex.GLOW, GOLD, 0.25f)
                        .motes(Tex.SPARKLE, true, WARM, 4, 0.09f, 0.05f, 0.8f).play();
            }
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.8f);
            float time = time(d);
            Entity e = entity();
            Vec3 mid = e != null ? middle(e, d, hitAt) : hitAt;
            Vec3 feet = e != null ? feet(e, d, hitAt) : hitAt.add(0, -0.9, 0);
            // With a direction given, the beam starts at that offset from the hit
            // point and no sigil is drawn; otherwise a sigil hangs above the target.
            boolean lance = dir.lengthSqr() > 0.0001;
            Vec3 sigil = lance ? hitAt.add(dir) : mid.add(0, 3.5, 0);
            float day = DisintegrationFx.daylight(level);
            // The sigil fades in, then out after the strike.
            float sa = Draw.ramp(time, 0, 1.5f) * (1f - Draw.ramp(time, STRIKE + 1f, STRIKE + 6f));
            if (sa > 0.004f && !lance) {
                // easeOutBack overshoots and then settles, so the sigil pops open to a radius of
                // 0.9 by the strike.
                float sr = 0.9f * Draw.easeOutBack(Draw.ramp(time, 0, STRIKE));
                Vec3 down = new Vec3(0, -1, 0);
                if (day > 0.01f) d.alpha(Tex.CIRCLE_HOLY).disc(sigil, down, sr, time * 0.2f, Tex.FULL, Draw.argb(0.6f * day * sa, DARK));
                d.add(Tex.CIRCLE_HOLY).disc(sigil, down, sr, time * 0.2f, Tex.FULL, Draw.argb(sa, GOLD));
                d.add(Tex.GLOW).sprite(sigil, sr * 1.2f, 0f, Draw.argb(0.3f * sa, WARM));
            }
            float t = time - STRIKE;
            // Before the strike, only the sigil is drawn.
            if (t < 0) return;
            // The beam strikes from the sigil down to the feet.
            float beam = 1f - Draw.ramp(t, 1, 7);
            if (beam > 0.004f) {
                float w = 1f + 0.6f * (1f - Draw.ramp(t, 0, 2));
                if (day > 0.01f) d.alpha(Tex.BEAM_GLOW).line(sigil, feet, 0.35f * w, Tex.FULL, false, Draw.argb(0.5f * day * beam, DARK), Draw.argb(0.5f * day * beam, DARK));
                d.add(Tex.BEAM_GLOW).line(sigil, feet, 0.75f * w, Tex.FULL, false, Draw.argb(0.65f * beam, GOLD), Draw.argb(0.85f * beam, GOLD));
                // Unlike the glow, the white-tipped core is drawn through d.top.
                d.top(Tex.BEAM_CORE).line(sigil, feet, 0.13f * w, Tex.FULL, false, Draw.argb(0.85f * beam, WARM), Draw.argb(beam, WHITE));
            }
            // Impact: a snap of light at the struck middle and a ring on the ground.
            float hit = 1f - Draw.ramp(t, 0, 6);
            if (hit > 0) {
                Paint.flash(d, mid, 1.5f, WARM, hit);
                EpicA.bloom(d, mid, 0.4f, GOLD, hit);
                Paint.flare(d, mid, 2.4f * hit + 0.5f, 0, GOLD, 0.9f * hit);
                Paint.flare(d, mid, 1.2f * hit + 0.3f, Mth.TWO_PI / 4f, WARM, 0.7f * hit);
                float ring = Draw.easeOut(Draw.ramp(t, 0, 6));
                // The ground ring eases out from a radius of 0.4 to 2.6 while fading.
                d.add(Tex.RING_SHARP).ground(feet.add(0, 0.06, 0), 0.4f + 2.2f * ring, 0f, Draw.argb(0.85f * (1f - ring), WARM));
            }
            // Motes rise around the struck body after the hit.
            float bh = e != null ? e.getBbHeight() : 1.8f;
            float bw = e != null ? e.getBbWidth() : 0.6f;
            // Driven by t, the burst begins at the strike. Motes are placed around the feet within
            // 0.6 of the body width, between 15% and 95% of the body height, and rise 0.08 per
            // unit of age.
            Paint.burst(t, 12, 12f, 2f, seed, (i, f, age) -> {
                Vec3 p = feet.add(signed(i, 1) * bw * 0.6, bh * (0.15f + 0.8f * rand(i, 2)) + age * 0.08f, signed(i, 3) * bw * 0.6);
                d.add(i % 2 == 0 ? Tex.SPARKLE : Tex.GLOW).sprite(p, 0.12f * (1f - f) + 0.03f, age * 0.1f, Draw.argb(Draw.hump(f), i % 3 == 0 ? WHITE : GOLD));
            });
        }
    }
}
