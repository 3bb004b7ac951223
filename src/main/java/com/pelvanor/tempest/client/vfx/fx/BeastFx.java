/*
 * Renders the two beast cues: create maps BEAST_LOVE to Love and BEAST_FEED to Feed, and returns
 * null for any other kind. Each effect reads the cue's param once in its constructor to choose a
 * variant. On every frame it then rebuilds each sprite from time(d) and per-index rand/signed
 * values, so no particle state is kept between frames. Positions follow the cue's entity through
 * head or muzzle, which both fall back to a given position when the entity is absent.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The beast cues: hearts for love and crumbs for feeding.
 */
public final class BeastFx {
    private BeastFx() {
    }

    /**
     * RGB colours without an alpha byte; Draw.argb adds the per-frame alpha when each sprite is
     * drawn.
     */
    private static final int ROSE = 0xFF6F92;
    private static final int ROSE_DEEP = 0x9C2448;
    private static final int CORE = 0xFFE6EE;
    private static final int MOTE = 0xFFE7A0;

    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C s) {
        return switch (kind) {
            case BEAST_LOVE -> new Love(s);
            case BEAST_FEED -> new Feed(s);
            default -> null;
        };
    }

    /**
     * The point ahead of the top of the body. It pushes 0.55 box widths along the body yaw, with
     * pitch zero so the push stays level, then rises 0.95 box heights. For a 0.9 wide, 1.4 tall
     * entity that is 0.495 forward and 1.33 up.
     */
    private static Vec3 head(@Nullable Entity e, Draw d, Vec3 fallback) {
        if (e == null) {
            return fallback;
        }
        Vec3 look = Vec3.directionFromRotation(0, e.getYRot());
        return e.getPosition(d.partialTick).add(look.scale(e.getBbWidth() * 0.55))
                .add(0, e.getBbHeight() * 0.95, 0);
    }

    private static Vec3 muzzle(@Nullable Entity e, Draw d, Vec3 fallback) {
        if (e == null) {
            return fallback;
        }
        // The pitch is clamped at zero, so the muzzle tilts with the head when it looks down but
        // never when it looks up; yaw is the head's, not the body's.
        Vec3 look = Vec3.directionFromRotation(Math.max(0, e.getXRot()), e.getYHeadRot());
        // From the eye, 0.7 widths along the look direction, then a quarter of the height lower.
        return e.getEyePosition(d.partialTick).add(look.scale(e.getBbWidth() * 0.7))
                .add(0, -0.25 * e.getBbHeight(), 0);
    }

    /**
     * Hearts. A param of at least 0.5 is a birth: nine hearts spread out in a ring above the start
     * position. Otherwise five hearts rise from the head at staggered times. Each heart pops in,
     * rises and fades over 28 ticks.
     */
    static final class Love extends Effect {
        private final boolean birth;
        private final Vec3 start;

        Love(Vfx.CueS2C s) {
            super(s);
            this.birth = s.param() >= 0.5f;
            // The cue position is kept here: birth hearts stay fixed above it, and head falls back
            // to it.
            this.start = pos;
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Entity e = entity();
            // Birth hearts stay 0.6 above the fixed start, while other hearts track the head on
            // each frame.
            Vec3 base = birth ? start.add(0, 0.6, 0) : head(e, d, start);
            // The size is floored at 0.4, so hearts stay visible on small beasts.
            float s = Math.max(0.4f, this.size);
            int n = this.birth ? 9 : 5;
            for (int i = 0; i < n; i++) {
                // Birth hearts start almost together. Other hearts are staggered about 6 ticks
                // apart plus jitter, so heart 4 starts near tick 24 and, with a 28-tick life, ends
                // near tick 52.
                float delay = this.birth ? 2f * rand(i, 1) : i * 6f + 3f * rand(i, 1);
                float a = t - delay;
                if (a < 0) {
                    continue;
                }
                // q is each heart's own progress, from 0 to 1 over 28 ticks; a heart is skipped
                // before it starts and once q reaches 1.
                float q = a / 28f;
                if (q >= 1) {
                    continue;
                }
                Vec3 p;
                if (this.birth) {
                    // Nine evenly spaced angles (2π/9 apart), each jittered by up to 0.3 rad so
                    // the ring is not rigid.
                    float ang = (float) (i * Math.PI * 2 / n) + signed(i, 2) * 0.3f;
                    // The ring radius eases out to 0.9·s over the heart's first 10 ticks.
                    float r = s * 0.9f * Draw.easeOut(Math.min(1, a / 10f));
                    p = base.add(Mth.cos(ang) * r, 0.9 * q * s + 0.1 * Mth.sin(a * 0.25f + i), Mth.sin(ang) * r);
                } else {
                    // Scattered sideways by up to 0.35·s, with a slow 0.12 sway on x, rising
                    // 0.75·s over the heart's life.
                    p = base.add(signed(i, 3) * 0.35 * s + 0.12 * Mth.sin(a * 0.22f + i * 1.7f), 0.75 * q * s,
                            signed(i, 4) * 0.35 * s);
                }
                // An overshooting pop over the first 5 ticks; it also scales the size from 70% to
                // full.
                float pop = Draw.easeOutBack(Math.min(1, a / 5f));
                // Fades out only across q 0.65 to 1, after the pop has settled.
                float alpha = pop * (1 - Draw.ramp(q, 0.65f, 1));
                float size = (0.13f + 0.04f * rand(i, 5)) * s * (0.7f + 0.3f * pop)
                        * (1 + 0.08f * Mth.sin(a * 0.6f + i)); // heartbeat
                float rot = 0.25f * Mth.sin(a * 0.18f + i);
                // A darker, slightly larger heart underneath as a shadow.
                d.alpha(Tex.HEART).sprite(p, size * 1.15f, rot, Draw.argb(alpha * 0.55f, ROSE_DEEP));
                d.add(Tex.HEART).sprite(p, size, rot, Draw.argb(alpha * 0.9f, ROSE));
                // A pale heart inside as a highlight.
                d.add(Tex.HEART).sprite(p, size * 0.45f, rot, Draw.argb(alpha * 0.6f, CORE));
                // Every other heart gets a small sparkle.
                if (i % 2 == 0) {
                    d.add(Tex.SPARKLE).sprite(p.add(0.09 * s, 0.08 * s, 0), 0.06f * s * alpha,
                            a * 0.3f, Draw.argb(alpha * 0.7f, CORE));
                }
            }
        }
    }

    /**
     * Feeding: crumbs burst from the muzzle and fall away. With a param of at least 0.5 (the beast
     * grew) a spiral of motes and sparkles also rises around the body.
     */
    static final class Feed extends Effect {
        private final boolean grow;

        Feed(Vfx.CueS2C s) {
            super(s);
            this.grow = s.param() >= 0.5f;
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Entity e = entity();
            Vec3 m = muzzle(e, d, pos);
            float s = Math.max(0.4f, this.size);
            for (int i = 0; i < 9; i++) {
                // Each of the nine crumbs starts after a random delay of up to 4 ticks and is
                // shown for 22 ticks of its own age.
                float delay = 4f * rand(i, 1);
                float a = t - delay;
                if (a < 0 || a > 22) {
                    continue;
                }
                float q = a / 22f;
                // Only the x and z of the per-crumb direction are used, so the spread is
                // horizontal and gravity handles y.
                Vec3 dv = Draw.dir(this.seed, i);
                // A hop of 0.12·s over 3 ticks, then a fall of 0.9·s·q². At q = 1 a crumb sits
                // 0.78·s below the muzzle.
                Vec3 p = m.add(dv.x * 0.35 * s * Draw.easeOut(Math.min(1, a / 6f)),
                        0.12 * s * Math.min(1, a / 3f) - 0.9 * s * q * q, // up, then falling
                        dv.z * 0.35 * s * Draw.easeOut(Math.min(1, a / 6f)));
                float alpha = 1 - Draw.ramp(q, 0.7f, 1);
                // The spin direction is chosen per crumb from rand(i, 3), and adding i gives each
                // crumb a different starting angle.
                d.alpha(Tex.CHAFF).sprite(p, (0.07f + 0.04f * rand(i, 2)) * s,
                        a * 0.35f * (rand(i, 3) > 0.5f ? 1 : -1) + i, Draw.argb(alpha, 0xFFFFFF));
            }
            // Non-growth cues draw crumbs only.
            if (!this.grow) {
                return;
            }
            // Growth flourish: a rising spiral of motes with sparkles around the body.
            Vec3 body = e == null ? pos : e.getPosition(d.partialTick);
            // Without an entity the spiral centres on the cue position with a default width of
            // 0.6.
            float w = e == null ? 0.6f : e.getBbWidth();
            for (int i = 0; i < 10; i++) {
                // Motes begin about 2 ticks apart, with up to 2 ticks of jitter each.
                float delay = 2f * i + 2f * rand(i, 6);
                float a = t - delay;
                if (a < 0 || a > 20) {
                    continue;
                }
                float q = a / 20f;
                // A 2.4 rad step per mote spreads the ten motes around the body without them
                // lining up.
                float ang = (float) (i * 2.4);
                Vec3 p = body.add(Mth.cos(ang) * w * 0.7, 0.2 + 1.0 * q * s, Mth.sin(ang) * w * 0.7);
                // Alpha follows sin(πq): zero at both ends and full at q = 0.5, halfway through
                // the 20 ticks.
                float alpha = Mth.sin((float) Math.PI * q);
                d.add(Tex.GLOW).sprite(p, 0.12f * s, 0, Draw.argb(0.35f * alpha, MOTE));
                d.add(Tex.SPARKLE).sprite(p, 0.08f * s, a * 0.2f, Draw.argb(0.9f * alpha, 0xFFFFFF));
            }
        }
    }
}
