package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.client.vfx.Volume;
import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holy and healing effects.
 */
final class HumanFx {

    private HumanFx() {}

    /**
     * Colours are 0xRRGGBB with no alpha; alpha is supplied separately through Draw.argb.
     */
    static final int GOLD = 0xFFCF5A, WARM = 0xFFF0C8, WHITE = 0xFFFFFF;
    static final int LIFE = 0xD8EC8A, LIFE_PALE = 0xF4FFD8, LIFE_DEEP = 0x8ACB5A;

    /**
     * Motes spiralling upward around a point: sparkle/glow cycling white, gold and warm, narrowing
     * slightly as they rise and fading in and out over their life.
     */
    static void motes(Draw d, long seed, Vec3 at, float time, float until,
                      float radius, float height, int count, float alpha) {
        Paint.stream(time, until / count, 20f, until, (i, age, from) -> {
            float ang = Draw.rand(seed, i, 1) * Mth.TWO_PI + age * 3.2f;
            // The orbit is 35–100% of radius and shrinks to 65% of that by the end of each mote's
            // life.
            float r = radius * (0.35f + 0.65f * Draw.rand(seed, i, 2)) * (1f - 0.35f * age);
            float rise = height * age * (0.55f + 0.45f * Draw.rand(seed, i, 3));
            Vec3 p = at.add(Mth.cos(ang) * r, rise, Mth.sin(ang) * r);
            float a = Draw.hump(age) * alpha;
            // Colour cycles every three motes and texture every two, so the pattern repeats every
            // six.
            int hue = i % 3 == 0 ? WHITE : i % 3 == 1 ? GOLD : WARM;
            d.add(i % 2 == 0 ? Tex.SPARKLE : Tex.GLOW)
                    .sprite(p, (i % 2 == 0 ? 0.13f : 0.09f) * (1f - 0.4f * age),
                            from * 0.05f, Draw.argb(a, hue));
        });
    }

    /**
     * Leaves spiralling around the feet: each one, starting somewhat after {@code start}, rises to
     * {@code height} over the first half of its life and sinks back part of the way in the second,
     * swaying as it goes.
     */
    static void leaves(Draw d, long seed, Vec3 feet, float time, float start,
                       float radius, float height, int count, float alpha) {
        for (int i = 0; i < count; i++) {
            float born = start + Draw.rand(seed, i, 21) * 10f;
            // Every leaf lives 26 ticks and is born within 10 ticks after start. With start = 6,
            // the last leaves are gone by 42t.
            float age = (time - born) / 26f;
            // Leaves not yet born or already finished are skipped, and none is drawn at exactly
            // age 0 or 1.
            if (age <= 0f || age >= 1f) continue;
            float ang = Draw.rand(seed, i, 22) * Mth.TWO_PI + age * 3.0f;
            float r = radius * (0.5f + 0.6f * Draw.rand(seed, i, 23));
            // A leaf rises to height over the first half of its life, then sinks to 30% of height
            // by the end.
            float rise = height * (age < 0.5f ? Draw.easeOut(age * 2f) : 1f - 0.7f * Draw.easeIn((age - 0.5f) * 2f));
            Vec3 p = feet.add(Mth.cos(ang) * r + Mth.sin(time * 0.15f + i) * 0.2f, rise + 0.1,
                    Mth.sin(ang) * r);
            d.add(Tex.LEAF).sprite(p, 0.11f, time * 0.07f + i,
                    Draw.argb(Draw.hump(age) * alpha, i % 3 == 0 ? LIFE_PALE : LIFE));
        }
    }

    /**
     * The blessing column: a soft cone of pale light hanging down from above onto the feet, with a
     * glow at its apex.
     */
    static void blessing(Draw d, Vec3 feet, float height, float time, float alpha) {
        if (alpha <= 0.004f) return;
        Vec3 top = feet.add(0, height + 3.0f, 0);
        // The cone's length equals the offset of top above the feet, so it spans from top down to
        // the feet.
        Volume.cone(d.add(Tex.GLOW), top, new Vec3(0, -1, 0), height + 3.0f, 0.9f, 24,
                0f, 1f, Draw.argb(0f, LIFE_PALE), Draw.argb(0.3f * alpha, LIFE));
        d.add(Tex.GLOW).sprite(top, 0.6f, 0f, Draw.argb(0.35f * alpha, LIFE_PALE));
    }

    /**
     * The healing cast: the hands gather life-motes, a flash of pale light at the release, a
     * blessing cone, motes and leaves rising around the caster, and a leaf ring spreading on the
     * ground.
     */
    static final class Heal extends Effect {
        private static final float RELEASE = 6f;
        private static final int GATHER = 16, LEAVES = 16;
        Heal(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 20; }

        @Override protected void update() {
            // A faint screen flash for the caster's own view at the release.
            var cam = Minecraft.getInstance().getCameraEntity();
            // This is an equality test, so the flash can fire only on the tick when age is 6, and
            // only for the caster's own view.
            if (age == (int) RELEASE && cam != null && cam.getId() == entityId) {
                Screen.flash(LIFE_PALE).strength(0.12f).time(0, 1, 4).play();
            }
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 feet = feet(e, d, pos);
            // Fade is full until life + 4 and zero at life + 20, matching the 20 returned by
            // tail().
            float fade = 1f - Draw.ramp(time, life + 4f, life + 20f);
            // Whether the camera sits inside the caster (first person).
            boolean inside = viewedFromInside(d, e);
            float height = e != null ? e.getBbHeight() : 1.8f;
            // The open palms: a point just in front at chest level, facing where the caster looks.
            Vec3 palms;
            if (inside) {
                // First person: in front of and below the camera, in the camera's own frame.
                palms = d.cam.add(d.look.x() * 0.7 - d.up.x() * 0.35, d.look.y() * 0.7 - d.up.y() * 0.35,
                        d.look.z() * 0.7 - d.up.z() * 0.35);
            } else {
                // In third person they sit 0.55 below the eyes and 0.45 forward along the view, or
                // 1.1 above the feet without an entity.
                palms = e != null
                        ? e.getEyePosition(d.partialTick).add(0, -0.55, 0)
                                .add(e.getViewVector(d.partialTick).scale(0.45))
                        : feet.add(0, 1.1, 0);
            }

            // 1. gathering (until 7t): motes drawn in from the air around the palms
            float gather = 1f - Draw.ramp(time, RELEASE - 1f, RELEASE + 1f);
            if (gather > 0.004f) {
                for (int i = 0; i < GATHER; i++) {
                    // Each mote starts after a random 0–3 ticks and takes 4 ticks to arrive, so
                    // all have arrived by 7t, when gather reaches zero.
                    float f = Draw.clamp01((time - rand(i, 1) * 3f) / 4f);
                    if (f <= 0f) continue;
                    float ang = rand(i, 2) * Mth.TWO_PI + f * 2.0f;
                    float r = 1.4f * (1f - Draw.easeIn(f));
                    Vec3 p = palms.add(Mth.cos(ang) * r, (rand(i, 3) - 0.3f) * r, Mth.sin(ang) * r);
                    d.add(i % 2 == 0 ? Tex.SPARKLE : Tex.GLOW)
                            .sprite(p, 0.08f + 0.05f * f, time * 0.1f,
                                    Draw.argb(gather * Draw.ramp(f, 0f, 0.2f),
                                            i % 2 == 0 ? LIFE_PALE : LIFE));
                }
                d.add(Tex.GLOW).sprite(palms, 0.15f + 0.25f * Draw.ramp(time, 0, RELEASE), 0f,
                        Draw.argb(0.7f * gather, LIFE));
            }

            // 2. the release (around 6t): a flash on the body and the blessing cone
            float flash = Draw.ramp(time, RELEASE - 1f, RELEASE);
            // Linger fades in over 5–8t and out from life − 6 to life + 6.
            float linger = Draw.ramp(time, RELEASE - 1f, RELEASE + 2f)
                    * (1f - Draw.ramp(time, life - 6f, life + 6f));
            // Seen from inside the caster, the cone would fill the view.
            if (!inside) {
                blessing(d, feet, height, time, linger);
            }
            // The flash peaks at 6t and is gone by 13t.
            Paint.flash(d, feet.add(0, height * 0.6, 0), 0.8f, LIFE_PALE,
                    flash * (1f - Draw.ramp(time, RELEASE, RELEASE + 7f)));

            // 3. motes rising around the caster after the release
            if (time > RELEASE) {
                // Time restarts at the release, so these motes are timed from 6t and last until
                // life − 6.
                motes(d, seed, feet, time - RELEASE, life - (int) RELEASE, 1.0f, 2.6f, 30, fade);
            }

            // 4. leaves rising around the caster (from 6t)
            leaves(d, seed, feet, time, RELEASE, 1.1f, height + 0.8f, 16, fade);

            // 5. a thin leaf ring spreading on the ground after the release
            float seal = Draw.ramp(time, RELEASE, RELEASE + 14f);
            if (seal > 0f && seal < 1f) {
                // The ring grows from 0.5 to 0.5 + size over 14 ticks. Nothing is drawn at the
                // exact start or end.
                float r = 0.5f + size * Draw.easeOut(seal);
                for (int i = 0; i < 18; i++) {
                    // The 18 leaves are spaced about 0.35 rad apart. The jitter is at most 0.3 rad
                    // and only forward, so neighbouring leaves never swap order.
                    float ang = i * Mth.TWO_PI / 18 + rand(i, 31) * 0.3f;
                    Vec3 p = feet.add(Mth.cos(ang) * r, 0.15 + 0.1 * rand(i, 32), Mth.sin(ang) * r);
                    d.add(Tex.LEAF).sprite(p, 0.1f, ang + time * 0.1f,
                            Draw.argb(0.8f * (1f - seal), LIFE));
                }
                d.add(Tex.RING_SOFT).ground(feet.add(0, 0.1, 0), r, 0f,
                        Draw.argb(0.35f * (1f - seal), LIFE));
            }
        }
    }

    /**
     * The heal as received by its target: a blessing cone and a single sparkle pop, with motes and
     * leaves rising around them while the effect lasts.
     */
    static final class HealTarget extends Effect {
        HealTarget(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            // A faint screen flash when the healed entity is the one being viewed from.
            var cam = Minecraft.getInstance().getCameraEntity();
            if (age == 1 && cam != null && cam.getId() == entityId) {
                Screen.flash(LIFE_PALE).strength(0.12f).time(0, 1, 4).play();
            }
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            // Without the target entity, nothing is drawn at all.
            if (e == null) return;
            Vec3 feet = feet(e, d, pos);
            float width = e.getBbWidth();
            float height = e.getBbHeight();
            float fade = Draw.window(time, 0f, 3f, life - 8f, life);

            if (!viewedFromInside(d, e)) {
                blessing(d, feet, height, time, fade);
                float pop = Draw.ramp(time, 0f, 10f);
                d.add(Tex.SPARKLE).sprite(feet.add(0, height * 0.62, 0),
                        0.6f * Draw.hump(pop), time * 0.08f, Draw.argb(1f - pop, LIFE_PALE));
            }
            motes(d, seed, feet, time, life - 4, width * 0.9f, height * 1.2f, 14, fade);
            leaves(d, seed, feet, time, 0f, width * 1.2f, height + 0.5f, 10, fade);
        }
    }


    /**
     * The holy field: a ground sigil, four corner pillars whose edges climb to an apex, a burst when
     * they join, then translucent pyramid walls, a ring of rays and rising motes. Screen tints apply
     * to a viewer inside or near the field.
     */
    static final class HolyField extends Effect {
        private static final float PILLARS = 7f, CLIMB = 6f, JOIN = 15f;
        private static final int DARK = 0x3A2604;

        private Screen.Pulse inside, cold, warm;

        HolyField(Vfx.CueS2C c) { super(c); }

        @Override protected void update() {
            float r = size;
            // At the joining: a flash for nearby viewers and a short freeze on living entities in
            // the field, except the caster.
            if (age == (int) JOIN) {
                Screen.flash(WARM).at(pos, r + 24f).strength(0.35f).time(0, 1, 4).play();
                if (level != null) {
                    for (var mob : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(pos, pos).inflate(r, r * 1.4, r))) {
                        if (mob.getId() != entityId) {
                            HitStop.freeze(mob.getId(), 2);
                        }
                    }
                }
            }
            // While the field stands: a cold gloom inside it, a warm grade nearby.
            Entity p = Minecraft.getInstance().getCameraEntity();
            // Tints apply only from age 15 up to 12 ticks before the end of life.
            boolean live = p != null && age >= (int) JOIN && age < life - 12;
            // Only horizontal distance counts here; the viewer's height does not matter.
            boolean within = live && Math.hypot(p.getX() - pos.x, p.getZ() - pos.z) < r;
            if (within) {
                // Each pulse is started once and renewed every tick with keep(2) while the viewer
                // stays inside. On leaving it is released and cleared, so re-entering starts fresh
                // pulses.
                if (inside == null) inside = Screen.gloom(0x1A2438).strength(0.30f).time(6, 4, 10).play();
                if (cold == null) cold = Screen.grade(0x8A98B8).strength(0.25f).time(6, 4, 10).play();
                inside.keep(2);
                cold.keep(2);
            } else {
                if (inside != null) inside.release();
                if (cold != null) cold.release();
                inside = null;
                cold = null;
            }
            // Near is the band from r to r + 32 outside the field. It excludes within, so the warm
            // grade and the cold pulses never run together.
            boolean near = live && !within && Math.hypot(p.getX() - pos.x, p.getZ() - pos.z) < r + 32;
            if (near) {
                if (warm == null) warm = Screen.grade(0xA89C88).strength(0.15f).time(6, 4, 10).play();
                warm.keep(2);
            } else if (warm != null) {
                warm.release();
                warm = null;
            }
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            float r = size;
            float[] oc = Paint.openClose(time, life, 12f, 24f);
            float a = oc[1];
            Vec3 c = pos;
            // How much daylight there is; in daylight dark underlays keep the gold readable.
            float day = DisintegrationFx.daylight(level);

            // The ground sigil, fading out as the pillars join.
            float sigil = a * (1f - Draw.ramp(time, 10f, 16f));
            if (sigil > 0.004f) {
                Paint.groundCircle(d, Tex.CIRCLE_HOLY, c, r * oc[0], time * 0.004f, GOLD, 0.9f * sigil);
                d.add(Tex.RUNE_BAND).ring(c.add(0, 0.07, 0), Draw.UP, r * 1.02f * oc[0], r * 1.12f * oc[0],
                        72, 0f, 10f, -time * 0.006f, Draw.argb(0.8f * sigil, GOLD), Draw.argb(0.8f * sigil, GOLD));
                d.add(Tex.GLOW).ground(c.add(0, 0.03, 0), r * 1.15f, 0f,
                        Draw.argb(0.16f * sigil * (1f - 0.7f * day), GOLD));
            }
            // Seen from inside the field, pillars and walls are toned down.
            boolean within = Math.hypot(d.camX - c.x, d.camZ - c.z) < r;
            float apex = r * 1.35f;
            // Corners sit on the diagonals, at (±r/√2, ±r/√2) from the centre, so the square's
            // side is r·√2. The pyramid walls below use the same azimuth so that they meet the
            // pillars.
            float azimuth = (float) (Math.PI / 4);
            Vec3 top = c.add(0, apex, 0);
            float ready = Draw.easeOut(Draw.ramp(time, 1f, 7f));
            // The edges climb over 6–15t, so they reach the apex exactly at JOIN, the tick on
            // which update() fires the flash and the freeze.
            float climb = Draw.easeInOut(Draw.ramp(time, 6f, 15f));
            float joined = Draw.ramp(time, JOIN, JOIN + 1f);
            float aftermath = Math.max(0f, time - JOIN);

            for (int i = 0; i < 4; i++) {
                float az = azimuth + i * Mth.HALF_PI, az1 = az + Mth.HALF_PI;
                Vec3 base = c.add(Mth.cos(az) * r, 0.05, Mth.sin(az) * r);
                Vec3 next = c.add(Mth.cos(az1) * r, 0.05, Mth.sin(az1) * r);
                // pillar: rises, then dims once the edges have joined at the apex
                float trunk = a * ready * (0.25f - 0.10f * day + (0.75f + 0.10f * day) * (1f - joined)) * (within ? 0.6f : 1f);
                line(d, base, base.add(0, apex * 0.9f * ready, 0), 0.50f, 0.11f, trunk, day, false);
                Paint.flare(d, base.add(0, 0.6, 0), 1.6f * ready, time * 0.02f + i, GOLD,
                        0.7f * a * ready * (1f - 0.5f * joined));
                // the ground line to the next corner
                line(d, base, next, 0.32f, 0.07f, 0.7f * a * ready, day, false);
                // the edge climbing from the corner to the apex
                if (climb > 0f) {
                    line(d, base, base.lerp(top, climb), 0.42f, 0.09f,
                            a * (0.8f + 0.2f * joined), day, true);
                }
            }
            // the edges meet: a burst of light at the apex and an expanding ring
            if (joined > 0f) {
                // At the join the flash has size 3.7, shrinking to 1.2 over the next 8 ticks.
                Paint.flash(d, top, 1.2f + 2.5f * (1f - Draw.ramp(aftermath, 0f, 8f)), WARM,
                        a * (0.7f + 0.3f * (1f - Draw.ramp(aftermath, 0f, 8f))));
                Paint.flare(d, top, 3f + 4f * (1f - Draw.ramp(aftermath, 0f, 8f)), time * 0.01f, GOLD,
                        a * (0.6f + 0.4f * (1f - Draw.ramp(aftermath, 0f, 8f))));
                d.add(Tex.RING_SHARP).disc(top, Draw.UP, 2f + aftermath * 1.2f, 0f, Tex.FULL,
                        Draw.argb(0.8f * (1f - Draw.ramp(aftermath, 0f, 8f)) * a, WARM));
            }
            // the translucent pyramid walls between the pillars
            float walls = Draw.easeOut(Draw.ramp(time, 14f, 21f));
            if (walls > 0.02f) {
                float fade = within ? 0.6f : 1f;
                // texture tiling scales with the field's size
                float breadth = Math.max(1f, Math.round(r * 1.414f / 6f));
                d.add(Tex.HOLY_FACET).pyramid(c, r, apex, 4, azimuth, breadth, 0f, 0f,
                        Draw.argb(0.08f * a * fade * walls, WHITE), 0.9f);
                d.add(Tex.ENERGY).pyramid(c, r * 1.003f, apex * 1.003f, 4, azimuth, breadth * 0.5f,
                        time * 0.002f, time * 0.004f, Draw.argb(0.05f * a * fade * walls, WARM), 0.9f);
            }

            // A ring of rays standing on the field's edge.
            d.add(Tex.RAYS).tube(c, Draw.UP, within ? 4.5f : 6.5f, r, r * 0.97f, 64, 1, time * 0.0025f,
                    9f, 0f, 1f, Draw.argb((within ? 0.12f : 0.30f) * a * ready * (1f - 0.6f * joined * day), GOLD),
                    Draw.argb(0f, WARM), 0f);

            // Motes rising from random points across the field.
            Paint.stream(time, 0.2f, 44f, life - 12f, (i, age, from) -> {
                float ang = Draw.rand(seed, i, 1) * Mth.TWO_PI;
                float t = Mth.sqrt(Draw.rand(seed, i, 2)); // uniform over the disc
                float rr = r * t * 0.95f;
                float slip = Draw.noise(seed + i, from * 0.08f) * 0.3f;
                Vec3 p = c.add(Mth.cos(ang) * rr + slip, 0.1 + age * (2.5f + 2.0f * Draw.rand(seed, i, 3)),
                        Mth.sin(ang) * rr);
                d.add(i % 3 == 0 ? Tex.SPARKLE : Tex.GLOW)
                        .sprite(p, i % 3 == 0 ? 0.16f : 0.10f, from * 0.04f,
                                Draw.argb(Draw.hump(age) * 0.9f * a, i % 2 == 0 ? GOLD : WARM));
            });
        }

        private static void line(Draw d, Vec3 a, Vec3 b, float glow, float core, float alpha,
                                 float day, boolean solid) {
            if (alpha <= 0.004f) return;
            if (day > 0.01f) { // a dark underlay so the gold reads in daylight
                d.alpha(Tex.BEAM_GLOW).line(a, b, glow * 0.8f, Tex.FULL, false,
                        Draw.argb(0.55f * day * alpha, DARK), Draw.argb(0.55f * day * alpha, DARK));
            }
            d.add(Tex.BEAM_GLOW).line(a, b, glow, Tex.FULL, false,
                    Draw.argb(0.6f * alpha, GOLD), Draw.argb(0.75f * alpha, GOLD));
            d.add(Tex.BEAM_CORE).line(a, b, core, Tex.FULL, false,
                    Draw.argb(0.85f * alpha, WARM), Draw.argb(alpha, solid ? WHITE : WARM));
        }
    }

    /**
     * The holy smite: a gold circle fades in overhead, a bright column pours down, a flash and
     * cross-burst land on the target, and sparks scatter upward.
     */
    static final class HolySmite extends Effect {
        private static final float STRIKE = 2f;
        private static final int DARK = 0x3A2604; // daylight underlay

        HolySmite(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 6; }

        @Override protected void update() {
            // One white frame on the target as the beam lands.
            if (age == (int) STRIKE) HitStop.white(entityId, 1);
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            // Without the entity, pos serves as the torso and the feet are taken 0.9 below it.
            Vec3 torso = e != null ? middle(e, d, pos) : pos;
            Vec3 feet = e != null ? feet(e, d, pos) : pos.add(0, -0.9, 0);
            // With a direction the beam starts at pos + dir and no circle is drawn; otherwise it
            // starts from a circle above the target.
            boolean commanded = dir.lengthSqr() > 1e-4;
            Vec3 sigil = commanded ? pos.add(dir) : torso.add(0, 3.5, 0);

            // 1. the circle (in over 0–1.5t, out over 3–8t)
            float sigil_ = Draw.ramp(time, 0f, 1.5f) * (1f - Draw.ramp(time, 3f, 8f));
            // In daylight a dark underlay keeps the gold readable.
            float day = DisintegrationFx.daylight(level);
            if (sigil_ > 0.004f && !commanded) {
                float radius = 0.9f * Draw.easeOutBack(Draw.ramp(time, 0f, 2f));
                Vec3 down = new Vec3(0, -1, 0);
                if (day > 0.01f) {
                    d.alpha(Tex.CIRCLE_HOLY).disc(sigil, down, radius, time * 0.2f,
                            Tex.FULL, Draw.argb(0.6f * day * sigil_, DARK));
                }
                d.add(Tex.CIRCLE_HOLY).disc(sigil, down, radius, time * 0.2f, Tex.FULL,
                        Draw.argb(sigil_, GOLD));
                d.add(Tex.GLOW).sprite(sigil, radius * 1.2f, 0f, Draw.argb(0.3f * sigil_, WARM));
            }

            // 2. the pillar (2–9t)
            float t = time - STRIKE;
            // Before the strike only the circle is drawn; the pillar, flash and sparks wait until
            // 2t.
            if (t < 0f) return;
            float pillar = 1f - Draw.ramp(t, 1f, 7f);
            if (pillar > 0.004f) {
                // The beam starts 1.6 times as wide and narrows to 1.0 over 2 ticks.
                float w = 1.0f + 0.6f * (1f - Draw.ramp(t, 0f, 2f));
                if (day > 0.01f) {
                    d.alpha(Tex.BEAM_GLOW).line(sigil, feet, 0.35f * w, Tex.FULL, false,
                            Draw.argb(0.5f * day * pillar, DARK), Draw.argb(0.5f * day * pillar, DARK));
                }
                d.add(Tex.BEAM_GLOW).line(sigil, feet, 0.55f * w, Tex.FULL, false,
                        Draw.argb(0.6f * pillar, GOLD), Draw.argb(0.8f * pillar, GOLD));
                d.top(Tex.BEAM_CORE).line(sigil, feet, 0.09f * w, Tex.FULL, false,
                        Draw.argb(0.8f * pillar, WARM), Draw.argb(pillar, WHITE));
            }

            // 3. the flash + cross burst at the impact and a ground ring (2–8t)
            float flash = 1f - Draw.ramp(t, 0f, 6f);
            if (flash > 0f) {
                Paint.flash(d, torso, 1.1f, WARM, flash);
                Paint.flare(d, torso, 1.8f * flash + 0.4f, 0f, GOLD, 0.9f * flash);
                // This flare is rotated a quarter turn from the first, so the two form a cross.
                Paint.flare(d, torso, 1.2f * flash + 0.3f, Mth.HALF_PI, WARM, 0.7f * flash);
                float expand = Draw.easeOut(Draw.ramp(t, 0f, 6f));
                d.add(Tex.RING_SHARP).ground(feet.add(0, 0.06, 0), 0.4f + 2.2f * expand, 0f,
                        Draw.argb(0.85f * (1f - expand), WARM));
            }

            // 4. sparks rising off the body (from 2t)
            float height = e != null ? e.getBbHeight() : 1.8f;
            float width = e != null ? e.getBbWidth() : 0.6f;
            Paint.burst(t, 12, 12f, STRIKE, seed, (i, age, from) -> {
                Vec3 p = feet.add(signed(i, 1) * width * 0.6,
                        height * (0.15f + 0.8f * rand(i, 2)) + from * 0.08f,
                        signed(i, 3) * width * 0.6);
                d.add(i % 2 == 0 ? Tex.SPARKLE : Tex.GLOW)
                        .sprite(p, 0.12f * (1f - age) + 0.03f, from * 0.1f,
                                Draw.argb(Draw.hump(age), i % 3 == 0 ? WHITE : GOLD));
            });
        }
    }
}
